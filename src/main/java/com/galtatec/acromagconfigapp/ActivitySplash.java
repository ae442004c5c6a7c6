/*
 * Splash screen that plays a short slide-in and fade-in animation, then opens ActivityConnect
 * after splashDelay milliseconds and finishes itself. Navigation is scheduled through a single
 * Handler and Runnable. Each path that posts it removes any pending post first, so at most one
 * navigation is queued. Back and onPause remove the post, so it does not fire after the user
 * leaves.
 */
package com.galtatec.acromagconfigapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.galtatec.acromagagilityconfigtool.R;

public class ActivitySplash extends Activity {

    @Override
    public void onBackPressed(){
        handler.removeCallbacks(navigateRunnable);
        finish();
    }

    public void startAnimation(){
        ImageView img = (ImageView)findViewById(R.id.name);
        ImageView img1 = (ImageView)findViewById(R.id.t1);
        ImageView img2 = (ImageView)findViewById(R.id.t2);
        ImageView img3 = (ImageView)findViewById(R.id.t3);

        // Zero-duration requests set the starting state: each of the three images is offset 1400
        // px to the left and the name is fully transparent.
        img1.animate().translationXBy(-1400).setStartDelay(0).setDuration(0).start();
        img2.animate().translationXBy(-1400).setStartDelay(0).setDuration(0).start();
        img3.animate().translationXBy(-1400).setStartDelay(0).setDuration(0).start();
        img.animate().alpha(0.0f).setStartDelay(0).setDuration(0).start();

        // The images slide back in 100 ms apart over 800 ms each, and the name fades in from 750
        // ms for 500 ms, ending at 1250 ms.
        img1.animate().translationXBy(1400).setStartDelay(0).setDuration(800).start();
        img2.animate().translationXBy(1400).setStartDelay(100).setDuration(800).start();
        img3.animate().translationXBy(1400).setStartDelay(200).setDuration(800).start();
        img.animate().alpha(1.0f).setStartDelay(750).setDuration(500).start();
    }

    /**
     * Milliseconds before navigation; it equals the end of the name fade-in (750 + 500).
     */
    private final int splashDelay = 1250;

    Handler handler = new Handler();
    Runnable navigateRunnable = new Runnable() {
        @Override
        public void run() {
            // Finishing after starting the connect screen keeps the splash off the back stack.
            Intent mainIntent = new Intent(ActivitySplash.this, ActivityConnect.class);
            ActivitySplash.this.startActivity(mainIntent);
            ActivitySplash.this.finish();
        }
    };

    @Override
    public void onPause(){
        super.onPause();
        handler.removeCallbacks(navigateRunnable);
    }

    @Override
    public void onResume(){
        super.onResume();
        handler.removeCallbacks(navigateRunnable);
        // onPause removed the pending post, so returning from the background restarts the full
        // delay.
        handler.postDelayed(navigateRunnable, splashDelay);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        startAnimation();
        handler.removeCallbacks(navigateRunnable);
        handler.postDelayed(navigateRunnable, splashDelay);
    }
}
