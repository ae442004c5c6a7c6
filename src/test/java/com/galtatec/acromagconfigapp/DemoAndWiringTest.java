/*
 * Covers the paths that need no module. Demo mode is opened by tapping home eight times on the
 * connect screen. The wiring-diagram viewer is reached from the Wiring button or, on a large
 * landscape screen, from a list beside the tabs. demo(row) is shared by two tests and returns the
 * ActivityMain started for that row of the device list.
 */
package com.galtatec.acromagconfigapp;

import static com.galtatec.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;

import com.galtatec.AppDriver;
import com.galtatec.acromagagilityconfigtool.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DemoAndWiringTest {

    /** Eight taps on home, then the demo model at the given row of the device list. */
    static ActivityMain demo(int model) {
        ActivityConnect connect = start().get();
        // The taps go to the home menu item through the shadow, so the menu handler runs as if it
        // were pressed.
        for (int i = 0; i < 8; i++) {
            shadowOf(connect).clickMenuItem(android.R.id.home);
        }
        AppDriver.tap(connect.findViewById(R.id.Device_List));
        pick(connect, ActivityDeviceList.class, model);
        connect.findViewById(R.id.Connect).performClick();
        // No module is attached, so the main screen opened here comes from demo mode alone.
        return open(ActivityMain.class, next(connect));
    }

    @Test
    public void eightTapsOnHomeOpenAModelsTabsWithNoModule() {
        // Row 32 of the demo list is TT351-0700; the title carries a leading space, as the USB
        // tests also expect.
        ActivityMain main = demo(32);
        assertEquals(" TT351-0700", main.getTitle().toString());
        assertEquals(Arrays.asList("Configuration", "Sensor Setup", "Scaling", "Calibration",
                "Diagnostic Center", "Shunt Calibration", "Load Cell Calibration"), tabs(main));
        assertEquals("Device status:  DEMO MODE", AppDriver.footer(main));
    }

    @Test
    public void swipesThroughTheWiringDiagramsOfAPickedModel() {
        ActivityConnect connect = start().get();
        AppDriver.tap(connect.findViewById(R.id.Wiring_Button));
        // Row 18 of the wiring list has two diagrams, so the pager below holds two pages.
        pick(connect, ActivityListWithoutImage.class, 18);
        ActivitySwipe swipe = open(ActivitySwipe.class, next(connect));
        ViewPager pager = swipe.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        idle(1000);
        // After moving to item 1 and idling, the test takes the pager's last child as the page now
        // shown.
        ImageView shown = (ImageView) pager.getChildAt(pager.getChildCount() - 1);
        assertEquals(R.drawable.wiring_tt233_2, shadowOf(shown.getDrawable()).getCreatedFromResId());
    }

    @Test
    @Config(qualifiers = "large-land")
    public void aLargeLandscapeScreenListsTheDiagramsBesideTheTabs() {
        // Row 18 in demo mode is the same model as row 18 of the wiring list, so the side list
        // holds the TT233 diagram names.
        ActivityMain main = demo(18);
        // Idling lets the side list fill before its adapter is read.
        idle(100);
        ListView diagrams = main.findViewById(android.R.id.list);
        assertEquals(Arrays.asList(main.getResources().getStringArray(R.array.TT233_Wiring)),
                Arrays.asList(diagrams.getAdapter().getItem(0), diagrams.getAdapter().getItem(1)));
        diagrams.performItemClick(diagrams.getAdapter().getView(1, null, diagrams), 1, 1);
        Intent swipe = next(main);
        assertEquals(ActivitySwipe.class.getName(), swipe.getComponent().getClassName());
        // Tapping row 1 starts ActivitySwipe with that index in the "ID" extra.
        assertEquals(1, swipe.getIntExtra("ID", -1));
    }
}
