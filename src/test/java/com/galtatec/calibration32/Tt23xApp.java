package com.galtatec.calibration32;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;

import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

/** Test helper for the TT233, on top of AppDriver: its background work runs on threads of its own. */
public final class Tt23xApp {

    private Tt23xApp() {
    }

    /** Lets work on other threads finish until the status line ends with the text. */
    public static void awaitStatus(Activity main, String text) throws InterruptedException {
        awaitStatus(main, text, 0);
    }

    /** As awaitStatus, moving the main looper's clock on by the step each turn, for paced steps. */
    public static void awaitStatus(Activity main, String text, long step) throws InterruptedException {
        TextView footer = main.findViewById(R.id.footer);
        long end = System.currentTimeMillis() + 30000;
        while (!footer.getText().toString().endsWith(text) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
        }
        assertTrue(footer.getText().toString(), footer.getText().toString().endsWith(text));
        footer.setText("");
    }
}
