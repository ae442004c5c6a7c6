package com.galtatec.acromagconfigapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galtatec.AppDriver;
import com.galtatec.acromagagilityconfigtool.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helper: drives the shell (connect screen, its lists and dialogs) as a user does. */
class AppRun {

    /** Lets the app's queued work and delays of up to millis run. */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The next activity the app started (Robolectric lists it twice, with and without its request). */
    static Intent next(Activity activity) {
        shadowOf(activity).getNextStartedActivity();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the app at its launcher and follows it to the connect screen. */
    static ActivityConnect start() {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        idle(1250);
        return open(ActivityConnect.class, next(splash));
    }

    /** Opens the list the app started for a result, lets it fill, picks a row and hands the choice back. */
    static void pick(Activity from, Class<? extends Activity> listType, int position) {
        Intent request = next(from);
        Activity list = open(listType, request);
        idle(2000);
        ListView rows = list.findViewById(R.id.mainListView);
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        shadowOf(from).receiveResult(request, Activity.RESULT_OK, shadowOf(list).getResultIntent());
    }

    /** Types the password into the dialog the app shows and submits it. */
    static void enterPassword(String password) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
    }

    /** Picks the first module of the device list, connects to it over BLE and returns its tabs. */
    static ActivityMain connectBle(String password) {
        ActivityConnect connect = start();
        AppDriver.tap(connect.findViewById(R.id.Device_List));
        pick(connect, ActivityDeviceList.class, 0);
        connect.findViewById(R.id.Connect).performClick();
        idle(1000);
        enterPassword(password);
        return open(ActivityMain.class, next(connect));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static List<String> tabs(Activity activity) {
        ActionBar bar = activity.getActionBar();
        List<String> tabs = new ArrayList<String>();
        for (int i = 0; i < bar.getTabCount(); i++) {
            tabs.add(bar.getTabAt(i).getText().toString());
        }
        return tabs;
    }
}
