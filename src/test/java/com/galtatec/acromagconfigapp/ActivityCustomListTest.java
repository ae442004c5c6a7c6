/*
 * Opens ActivityCustomList with a string-array resource id, a preselected row and a header passed
 * as extras. It checks that the list shows exactly that array under the header, and that tapping a
 * row finishes with RESULT_OK and the row's index.
 */
package com.galtatec.acromagconfigapp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ActivityCustomListTest {

    @Test
    public void listsTheStringArrayAndReturnsThePickedRow() {
        // These extra keys are the ones the activity reads. SelectedItem 1 differs from the row
        // tapped later, so the returned index can only come from the tap.
        Intent intent = new Intent()
                .putExtra("StringListId", R.array.Wiring_List)
                .putExtra("SelectedItem", 1)
                .putExtra("Header", "Pick a model");
        ActivityController<ActivityCustomList> controller =
                Robolectric.buildActivity(ActivityCustomList.class, intent).setup();
        ActivityCustomList activity = controller.get();

        // The expected rows are read from the same resource, so the test does not depend on the
        // array's wording.
        String[] models = activity.getResources().getStringArray(R.array.Wiring_List);
        ListView list = activity.findViewById(R.id.mainListView);
        assertEquals(models.length, list.getAdapter().getCount());
        assertEquals(models[2], list.getAdapter().getItem(2));
        assertEquals("Pick a model", ((TextView) activity.findViewById(R.id.Header)).getText().toString());

        // performItemClick needs a row view, so getView builds one for row 2; position and id are
        // both 2.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        ShadowActivity shadow = Shadows.shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The default of -1 makes a missing ReturnSelected extra fail the check instead of passing
        // as 0.
        assertEquals(2, shadow.getResultIntent().getIntExtra("ReturnSelected", -1));
    }
}
