package com.galtatec.calibration37;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.galtatec.AppDriver;
import com.galtatec.acromagagilityconfigtool.R;

import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

/**
 * Test helper: AppDriver.recordAndShare for the diagnostic pages that share one file (ACTION_SEND
 * with a single stream) rather than a list: graphs, a second of recording, save, share.
 */
public final class SingleFileShare {

    private SingleFileShare() {
    }

    /** Returns what the shared file holds, read through the app's FileProvider. */
    public static String recordAndShare(Activity main, int tab) throws Exception {
        AppDriver.pick(main, tab, R.id.Indicator_Button, 1);
        AppDriver.click(main, tab, R.id.record);
        ((TextView) AppDriver.on(main, tab, R.id.pollFreq)).setText("500");
        AppDriver.click(main, tab, R.id.Start_Polling);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        AppDriver.click(main, tab, R.id.Start_Polling);
        AppDriver.click(main, tab, R.id.Clear_Data);
        AppDriver.click(main, tab, R.id.shareButton);
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.galtatec.file.provider", file.getAuthority());
        return new String(main.getContentResolver().openInputStream(file).readAllBytes());
    }
}
