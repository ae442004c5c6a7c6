package com.galtatec.acromagconfigapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtatec.AppDriver;
import com.galtatec.module.Module;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: starts the app in Robolectric from ActivitySplash with a stand-in module of
 * the model -Dmodel names attached (uB models over Bluetooth LE, the others over USB), waits on the
 * splash until it opens the Connect screen, prints the texts that screen shows and saves a PNG of it
 * (-Dscreenshot, default target/<model>.png).
 *
 *     mvn -B -q test -Dtest=Launcher -Dmodel=TT339-0700
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws IOException {
        String model = System.getProperty("model", "TT339-0700");
        Module.attach(model);

        Activity screen = AppDriver.start().get();
        AppDriver.idle(0);

        View root = screen.getWindow().getDecorView();
        System.out.println("Module " + model + " attached. " + screen.getClass().getSimpleName() + " shows:");
        printTexts(root);

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("screenshot", "target/" + model + ".png"));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
