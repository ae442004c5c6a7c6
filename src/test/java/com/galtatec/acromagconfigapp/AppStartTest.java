package com.galtatec.acromagconfigapp;

import static com.galtatec.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.galtatec.acromagagilityconfigtool.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashHandsOverToTheConnectScreen() {
        ActivityConnect connect = start().get();
        assertFalse(connect.isFinishing());
        assertEquals("Search for Devices", text(connect, R.id.Connect_Device_TextView));
    }
}
