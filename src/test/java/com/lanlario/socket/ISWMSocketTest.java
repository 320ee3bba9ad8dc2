package com.lanlario.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ISWMSocketTest {

    private ExampleActivity open(String host, String port) {
        Intent intent = new Intent().putExtra("host", host).putExtra("port", port);
        return Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
    }

    @Test
    public void startRefusesNullAndEmptyHost() {
        for (String host : new String[] {null, ""}) {
            try {
                open(host, "80");
                fail("no exception for " + host);
            } catch (NullPointerException e) {
                assertEquals(host == null ? "URL can not be null" : "URL can not be empty", e.getMessage());
            }
        }
    }
}
