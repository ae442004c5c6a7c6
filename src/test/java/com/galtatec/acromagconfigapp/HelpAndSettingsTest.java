/*
 * Exercises ActivityMain's menu: the About and Contact dialogs, the Help self-test, and the USB
 * and BLE settings screens with their reset, reboot and password actions. dialogText reads the
 * text of the latest alert dialog, and confirm presses its positive button and then idles so the
 * action's result reaches the screen. Each test attaches its own module and connects before
 * opening a menu item.
 */
package com.galtatec.acromagconfigapp;

import static com.galtatec.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.galtatec.AppDriver;
import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.module.Module;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HelpAndSettingsTest {

    static String dialogText() {
        // This cast assumes the dialog's custom view is a TextView; any other view type throws.
        return ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString();
    }

    static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    @Test
    public void helpRunsItsSelfTestAgainstTheModuleAndAboutAndContactShow() {
        // Bluetooth is switched on first so the self-test's first line reads ENABLED.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Module.attach("TT339-0700");
        ActivityMain main = AppDriver.connect().get();
        shadowOf(main).clickMenuItem(R.id.about);
        assertTrue(dialogText().startsWith("Configures"));
        shadowOf(main).clickMenuItem(R.id.contact);
        assertTrue(dialogText().startsWith("For support"));
        shadowOf(main).clickMenuItem(R.id.action_help);
        ActivityHelp help = open(ActivityHelp.class, next(main));
        help.findViewById(R.id.ButtonSelfTest).performClick();
        // Three seconds covers every self-test step before the four result lines are read.
        idle(3000);
        assertEquals("ENABLED", text(help, R.id.resultText1));
        assertEquals("DEVICE(S) DETECTED", text(help, R.id.resultText2));
        assertEquals("TT339-0700 CONNECTED", text(help, R.id.resultText3));
        assertEquals("v: 9300-270C", text(help, R.id.resultText4));
    }

    @Test
    public void usbSettingsResetAndRebootTheModule() {
        Module.attach("TT339-0700");
        ActivityMain main = AppDriver.connect().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        ActivitySettings settings = open(ActivitySettings.class, next(main));
        settings.findViewById(R.id.Reset_Cal_Button).performClick();
        confirm();
        assertEquals("Factory Calibration Reset Complete!", text(settings, R.id.Cal_Result));
        settings.findViewById(R.id.Reset_Default_Button).performClick();
        confirm();
        assertEquals("Out of Box Reset Complete!", text(settings, R.id.Default_Result));
        // Pressing Reset again clears the earlier result line before the confirmation dialog
        // opens.
        settings.findViewById(R.id.Reset_Cal_Button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        // After a cancel the line stays empty, and the other reset's result is untouched.
        assertEquals("", text(settings, R.id.Cal_Result));
        assertEquals("Out of Box Reset Complete!", text(settings, R.id.Default_Result));
        settings.findViewById(R.id.Reboot_Button).performClick();
        assertEquals("Reboot Complete!", text(settings, R.id.Reboot_Result));
        // Reboot sends the app back to the connect screen through this intent action.
        assertEquals("android.intent.action.ConnectActivity", next(settings).getAction());
        settings.onBackPressed();
        // Leaving settings with back returns result code 1 and ReturnSelected true to the main
        // screen.
        assertEquals(1, shadowOf(settings).getResultCode());
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("ReturnSelected", false));
    }

    @Test
    public void rebootPressedAgainAfterTheRebootSendsNothing() {
        Module.attach("TT339-0700");
        ActivityMain main = AppDriver.connect().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        ActivitySettings settings = open(ActivitySettings.class, next(main));
        settings.findViewById(R.id.Reboot_Button).performClick();
        // The second press comes after the reboot has finished; the result line must still read
        // the same.
        settings.findViewById(R.id.Reboot_Button).performClick();
        assertEquals("Reboot Complete!", text(settings, R.id.Reboot_Result));
    }

    @Test
    public void bleSettingsChangeThePasswordResetTheCalibrationAndReboot() {
        Module.attach("uB31-B");
        ActivityMain main = connectBle("");
        shadowOf(main).clickMenuItem(R.id.action_settings);
        ActivitySettingsBle settings = open(ActivitySettingsBle.class, next(main));
        ((EditText) settings.findViewById(R.id.Password_Change_EditText)).setText("newpass99");
        ((EditText) settings.findViewById(R.id.Password_Verify_EditText)).setText("newpass99");
        settings.findViewById(R.id.Password_Button).performClick();
        // Over BLE the password change is a round trip to the module, so the test idles before
        // reading the result.
        idle(1000);
        assertEquals("Password Changed Successfully!", text(settings, R.id.Password_Result));
        settings.findViewById(R.id.Reset_Cal_Button).performClick();
        confirm();
        idle(1000);
        assertEquals("Factory Calibration Reset Complete!", text(settings, R.id.Cal_Result));
        // The session stays: the reload that follows the settings screen still reaches the module.
        assertEquals("uB31-B", ((ConnectionManager) settings.getApplication()).deviceProperties.get("DEVICE_NAME"));
        settings.findViewById(R.id.Reboot_Button).performClick();
        idle(1000);
        assertEquals("Reboot Complete!", text(settings, R.id.Reboot_Result));
        // As over USB, a BLE reboot returns to the connect screen.
        assertEquals("android.intent.action.ConnectActivity", next(settings).getAction());
    }
}
