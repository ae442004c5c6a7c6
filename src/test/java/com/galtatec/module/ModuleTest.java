package com.galtatec.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.galtatec.acromagconfigapp.ActivityConnect;
import com.galtatec.acromagconfigapp.ActivityDeviceList;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's ConnectionManager reaches a stand-in module over USB and over Bluetooth LE. */
@RunWith(RobolectricTestRunner.class)
public class ModuleTest {

    private final ConnectionManager connection = (ConnectionManager) RuntimeEnvironment.getApplication();
    private final byte[] settings = {1, 2, 3, 4, 5, 6, 7, 8};

    @Test
    public void usbModuleAnswersConnectionManager() {
        Module module = Module.attach("TT339-0700");

        assertEquals(Arrays.asList("TT339-0700"), connection.listDeviceNames());
        connection.openDevice("TT339-0700");
        assertEquals("TT339-0700", connection.deviceProperties.get("DEVICE_NAME"));
        // TT339 settings are written from 0 and read at 0x08080028.
        assertEquals(1, connection.writeEepromCommand(0, settings).get(2));
        ByteBuffer read = connection.readEepromCommand(0x08080028, settings.length);
        assertArrayEquals(settings, Arrays.copyOfRange(read.array(), 3, 3 + settings.length));
        ByteBuffer firmware = connection.readFirmwareNumberCommand();
        assertEquals(module.firmware, new String(firmware.array(), 3, 9, StandardCharsets.US_ASCII));
    }

    @Test
    public void bleModuleAnswersConnectionManager() {
        Module.attach("uB30-B");
        final List<byte[]> replies = new ArrayList<byte[]>();
        connection.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getByteArrayExtra("VALUE"));
            }
        }, new IntentFilter("com.galtatec.intent.DATAUPDATE"));
        // The BLE service finds the app through these two screens; the device list scans.
        Robolectric.buildActivity(ActivityConnect.class).setup();
        Robolectric.buildActivity(ActivityDeviceList.class,
                new Intent().putExtra("StringListId", new String[0])).setup();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("uB30-B"), connection.listDeviceNames());
        connection.openDevice("uB30-B");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, connection.connectionState);
        connection.writeEepromCommand(0x1F400, settings);
        // 40 bytes come back in three packets that end in a CRC.
        connection.readEepromCommand(0x1F400, 40);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, replies.size());
        assertArrayEquals(new byte[] {2, 0x56, 1}, replies.get(0));
        assertArrayEquals(settings, Arrays.copyOfRange(replies.get(1), 3, 3 + settings.length));
    }
}
