/*
 * Edits one device's input scaling, output range, tag name and two carrier alarms, with the
 * deviceProperties map of the ConnectionManager application as the one store that fields are
 * loaded from and saved into. The Read and Write buttons call the shared ConfigProtocol and arm a
 * 1500 ms timeout. A DATAUPDATE broadcast cancels that timeout and is parsed into a result code
 * and value, which are reported as a STATUS broadcast; a successful read also redraws the screen.
 * Each edit box has a focus listener that, when focus leaves, clamps the number to limits derived
 * from the input and output types, stores every field into the map and redraws from it. Option
 * pickers run in ActivityCustomList and return through onActivityResult by request code, and the
 * receiver lives only between onResume and onPause.
 */
package com.galtatec.calibration6;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.util.Locale;

public class Ub31AccessoryFragment extends Fragment {

    /// Outgoing commands
    public static final ConfigProtocol commands = new ConfigProtocol();
    //Fields
    private static boolean paused = false; //Flag variable
    /**
     * Static like paused, so every instance of this fragment shares it. clearFieldFocus sets it to
     * its argument while it clears focus, and onResume holds it true while redrawing; both put it
     * back to false afterwards.
     */
    private static boolean loading = false; //Flag variable
    /**
     * Schedules and cancels timeoutRunnable. The no-argument constructor binds it to the looper of
     * the thread that creates the fragment, so the timeout runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Lets onPause unregister statusReceiver only after onResume has registered it. onResume skips
     * registration and navigates up when no DEVICE_NAME is stored.
     */
    private boolean receiverRegistered = false;
    /**
     * Scratch array that populateFields refills with each string resource in turn: input types,
     * output types, unit names and alarm types.
     */
    private String[] unitNames;
    /**
     * Index into the Input_Type_uB30 list, and the selector of the input span in applyRangeLimits:
     * 0 for ±10, 1 for ±50, 2 for ±100.
     */
    private byte inputType = 0;
    private byte filterLevel = 0;
    private int reserved1 = 0;
    private int reserved2 = 0;
    private float setpoint = 0;
    private float deadband = 0;
    private float scaleLow = 0;
    private float scaleHigh = 0;
    private float scaleOutLow = 0;
    private float scaleOutHigh = 0;
    private String tagName = "";
    /**
     * Index into Output_Type_UBTA, stored under OUTPUT_TYPE_UBTA. The separate OUTPUT_TYPE key is
     * set to 0x01 by the Write button whatever this value is.
     */
    private byte outputType = 0;
    private boolean carrierAttached = false;

    /**
     * After populateFields this holds TA1_TYPE from the map, which is the picker row plus one, so
     * 0 means no type has been chosen. onActivityResult briefly stores the raw picker row here
     * before populateFields reloads the one-based value.
     */
    private byte alarm1Type = 0;
    /**
     * 1 when the alarm 1 break switch is checked and 0 otherwise, mirrored into TA1_REVERSE.
     */
    private byte alarm1Reverse = 0;
    private float ta1SetpointLo = 0;
    private float ta1SetpointHi = 0;
    private float ta1DeadbandLo = 0;
    private float ta1DeadbandHi = 0;

    /**
     * Same encoding as alarm1Type and alarm1Reverse, for the second alarm under the TA2_ keys.
     */
    private byte alarm2Type = 0;
    private byte alarm2Reverse = 0;
    private float ta2SetpointLo = 0;
    private float ta2SetpointHi = 0;
    private float ta2DeadbandLo = 0;
    private float ta2DeadbandHi = 0;

    /**
     * Public no-argument constructor, so the framework can re-create the fragment.
     */
    public Ub31AccessoryFragment() {
    }

    /**
     * The Application object cast to ConnectionManager. Its deviceProperties map outlives this
     * fragment, so INITIALIZED and the loaded values survive when the fragment is re-created.
     */
    private ConnectionManager connection;
    /**
     * Cached widget references. storeFieldValues, clearFieldFocus and populateFields look them up
     * again from the current view. The validators compare the field they watch against these
     * references by identity, so the references must point at the widgets of the view being shown.
     */
    private EditText inputZeroEdit;
    private EditText inputFullEdit;
    private EditText outputZeroEdit;
    private EditText outputFullEdit;
    private EditText outputZeroCurrentEdit;
    private EditText outputFullCurrentEdit;
    private EditText tagNameEdit;
    private Switch carrierSwitch;
    private EditText setpoint1LoEdit;
    private EditText setpoint1HiEdit;
    private EditText deadband1LoEdit;
    private EditText deadband1HiEdit;
    private EditText setpoint2LoEdit;
    private EditText setpoint2HiEdit;
    private EditText deadband2LoEdit;
    private EditText deadband2HiEdit;
    private Switch alarm1BreakSwitch;
    private Switch alarm2BreakSwitch;

    /**
     * This fires 1500 ms after a read or write request unless a DATAUPDATE arrives first. The
     * receiver cancels it as soon as any update comes in. The error is reported only when isAdded()
     * holds.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAdded()) {
                broadcastStatus(getResources().getString(R.string.Error));
            }
        }
    };
    /**
     * Handles DATAUPDATE broadcasts. The VALUE bytes go through commands.parseResponse; result
     * code 0 answers a read, code 1 answers a write, and a value of 1 marks success. Any other
     * code is ignored, although the timeout has already been cancelled by then.
     */
    BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.galtatec.intent.DATAUPDATE".equals(intent.getAction())) {

                CalibrationResult myResponse = commands.parseResponse(intent.getByteArrayExtra("VALUE"));

                //Stop timer immediately after receiving value
                handler.removeCallbacks(timeoutRunnable);

                // Read the result code reported by the device
                switch (myResponse.getCode()) {
                    case 0:

                        if (myResponse.getValue() == 1) {
                            broadcastStatus(getResources().getString(R.string.Read_Success));
                            // populateFields runs before applyRangeLimits because it reloads
                            // inputType and outputType from the map, and the limits are computed
                            // from those fields. In the other order the validators would keep the
                            // bounds of the previous types.
                            populateFields(getView());

                            applyRangeLimits(getView());

                        } else {
                            broadcastStatus(getResources().getString(R.string.Read_Fail));
                        }
                        break;
                    case 1:

                        if (myResponse.getValue() == 1) {
                            broadcastStatus(getResources().getString(R.string.Config_Success));
                        } else {
                            broadcastStatus(getResources().getString(R.string.Config_Fail));
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    };
    /**
     * Looks up every range, tag and alarm edit box, parses the numbers with readFloat and writes
     * them, with the tag text, into the map under the keys populateFields reads. Text that cannot
     * be parsed is stored as 0. Needs a live view, because getView() is dereferenced for each
     * lookup.
     */
    private void storeFieldValues() {

        //Store input ranges
        inputZeroEdit = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        inputFullEdit = (EditText) getView().findViewById(R.id.Input_Full_Label);

        outputZeroEdit = (EditText) getView().findViewById(R.id.Output_Zero_Label);
        outputFullEdit = (EditText) getView().findViewById(R.id.Output_Full_Label);

        outputZeroCurrentEdit = (EditText) getView().findViewById(R.id.Output_Zero_Current);
        outputFullCurrentEdit = (EditText) getView().findViewById(R.id.Output_Full_Current);

        tagNameEdit = (EditText) getView().findViewById(R.id.TagName_EditBox);

        scaleLow = readFloat(inputZeroEdit);
        scaleHigh = readFloat(inputFullEdit);
        scaleOutLow = readFloat(outputZeroEdit);
        scaleOutHigh = readFloat(outputFullEdit);
        tagName = tagNameEdit.getText().toString();

        connection.deviceProperties.put("SCALE_LOW", scaleLow);
        connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
        connection.deviceProperties.put("SCALE_OUT_LOW", scaleOutLow);
        connection.deviceProperties.put("SCALE_OUT_HIGH", scaleOutHigh);
        connection.deviceProperties.put("TAGNAME", tagName);

        //Store alarm ranges
        // ***** Alarms 1 ******
        setpoint1LoEdit = (EditText) getView().findViewById(R.id.Setpoint1Lo_EditBox);
        setpoint1HiEdit = (EditText) getView().findViewById(R.id.Setpoint1Hi_EditBox);
        deadband1LoEdit = (EditText) getView().findViewById(R.id.Deadband1Lo_EditBox);
        deadband1HiEdit = (EditText) getView().findViewById(R.id.Deadband1Hi_EditBox);

        // ***** Alarms 2 ******
        setpoint2LoEdit = (EditText) getView().findViewById(R.id.Setpoint2Lo_EditBox);
        setpoint2HiEdit = (EditText) getView().findViewById(R.id.Setpoint2Hi_EditBox);
        deadband2LoEdit = (EditText) getView().findViewById(R.id.Deadband2Lo_EditBox);
        deadband2HiEdit = (EditText) getView().findViewById(R.id.Deadband2Hi_EditBox);

        ta1SetpointLo = readFloat(setpoint1LoEdit);
        ta1SetpointHi = readFloat(setpoint1HiEdit);
        ta1DeadbandLo = readFloat(deadband1LoEdit);
        ta1DeadbandHi = readFloat(deadband1HiEdit);

        ta2SetpointLo = readFloat(setpoint2LoEdit);
        ta2SetpointHi = readFloat(setpoint2HiEdit);
        ta2DeadbandLo = readFloat(deadband2LoEdit);
        ta2DeadbandHi = readFloat(deadband2HiEdit);

        connection.deviceProperties.put("TA1_SETPOINT_LO", ta1SetpointLo);
        connection.deviceProperties.put("TA1_SETPOINT_HI", ta1SetpointHi);
        connection.deviceProperties.put("TA1_DEADBAND_LO", ta1DeadbandLo);
        connection.deviceProperties.put("TA1_DEADBAND_HI", ta1DeadbandHi);

        connection.deviceProperties.put("TA2_SETPOINT_LO", ta2SetpointLo);
        connection.deviceProperties.put("TA2_SETPOINT_HI", ta2SetpointHi);
        connection.deviceProperties.put("TA2_DEADBAND_LO", ta2DeadbandLo);
        connection.deviceProperties.put("TA2_DEADBAND_HI", ta2DeadbandHi);

    }

    /**
     * Besides the check, this assigns connection from the application. A missing INITIALIZED key
     * means no instance has run the first-time setup in onCreate since the map was created.
     */
    private boolean isInitialized() {
        connection = (ConnectionManager) getActivity().getApplication();
        //Use a hashMap field to check if this fragment has been initialized yet
        if (connection.deviceProperties.get("INITIALIZED") == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Swaps a comma for a dot before parsing, so "1,5" gives 1.5. This matches populateFields,
     * which formats with the default locale and may write "1,500". Empty or non-numeric text makes
     * Float.valueOf throw NumberFormatException and yields 0. So does "1.234,5", which becomes
     * "1.234.5".
     */
    private float readFloat(EditText field) {
        float f = 0;

        try {
            f = Float.valueOf(field.getText().toString().replace(',', '.'));
        } catch (NumberFormatException nfe) {
        }
        return f;
    }

    /**
     * Enables and dims the fields of one alarm set (setNumber 1 or 2) according to its type. Type
     * 1 enables only the Hi setpoint and deadband, 2 only the Lo pair, 3 both, and 4 disables all
     * four plus the break switch. Disabled widgets get alpha 0.5. Any other type, including 0 for
     * no selection, or any other setNumber, changes nothing. The edit and switch fields must
     * already be looked up, as populateFields does before it calls this.
     */
    private void setAlarmFieldState(int alarmType, int setNumber) {
        switch (setNumber) {
            case 1:
                switch (alarmType) {
                    case 1:
                        setpoint1LoEdit.setEnabled(false);
                        deadband1LoEdit.setEnabled(false);
                        setpoint1HiEdit.setEnabled(true);
                        deadband1HiEdit.setEnabled(true);
                        alarm1BreakSwitch.setEnabled(true);
                        setpoint1LoEdit.setAlpha(0.5f);
                        deadband1LoEdit.setAlpha(0.5f);
                        setpoint1HiEdit.setAlpha(1f);
                        deadband1HiEdit.setAlpha(1f);
                        alarm1BreakSwitch.setAlpha(1f);
                        break;
                    case 2:
                        setpoint1LoEdit.setEnabled(true);
                        deadband1LoEdit.setEnabled(true);
                        setpoint1HiEdit.setEnabled(false);
                        deadband1HiEdit.setEnabled(false);
                        alarm1BreakSwitch.setEnabled(true);
                        setpoint1LoEdit.setAlpha(1f);
                        deadband1LoEdit.setAlpha(1f);
                        setpoint1HiEdit.setAlpha(0.5f);
                        deadband1HiEdit.setAlpha(0.5f);
                        alarm1BreakSwitch.setAlpha(1f);
                        break;
                    case 3:
                        setpoint1LoEdit.setEnabled(true);
                        deadband1LoEdit.setEnabled(true);
                        setpoint1HiEdit.setEnabled(true);
                        deadband1HiEdit.setEnabled(true);
                        alarm1BreakSwitch.setEnabled(true);
                        setpoint1LoEdit.setAlpha(1f);
                        deadband1LoEdit.setAlpha(1f);
                        setpoint1HiEdit.setAlpha(1f);
                        deadband1HiEdit.setAlpha(1f);
                        alarm1BreakSwitch.setAlpha(1f);
                        break;
                    case 4:
                        setpoint1LoEdit.setEnabled(false);
                        deadband1LoEdit.setEnabled(false);
                        setpoint1HiEdit.setEnabled(false);
                        deadband1HiEdit.setEnabled(false);
                        alarm1BreakSwitch.setEnabled(false);
                        setpoint1LoEdit.setAlpha(0.5f);
                        deadband1LoEdit.setAlpha(0.5f);
                        setpoint1HiEdit.setAlpha(0.5f);
                        deadband1HiEdit.setAlpha(0.5f);
                        alarm1BreakSwitch.setAlpha(0.5f);
                        break;
                }
                break;
            case 2:
                switch (alarmType) {
                    case 1:
                        setpoint2LoEdit.setEnabled(false);
                        deadband2LoEdit.setEnabled(false);
                        setpoint2HiEdit.setEnabled(true);
                        deadband2HiEdit.setEnabled(true);
                        alarm2BreakSwitch.setEnabled(true);
                        setpoint2LoEdit.setAlpha(0.5f);
                        deadband2LoEdit.setAlpha(0.5f);
                        setpoint2HiEdit.setAlpha(1f);
                        deadband2HiEdit.setAlpha(1f);
                        alarm2BreakSwitch.setAlpha(1f);
                        break;
                    case 2:
                        setpoint2LoEdit.setEnabled(true);
                        deadband2LoEdit.setEnabled(true);
                        setpoint2HiEdit.setEnabled(false);
                        deadband2HiEdit.setEnabled(false);
                        alarm2BreakSwitch.setEnabled(true);
                        setpoint2LoEdit.setAlpha(1f);
                        deadband2LoEdit.setAlpha(1f);
                        setpoint2HiEdit.setAlpha(0.5f);
                        deadband2HiEdit.setAlpha(0.5f);
                        alarm2BreakSwitch.setAlpha(1f);
                        break;
                    case 3:
                        setpoint2LoEdit.setEnabled(true);
                        deadband2LoEdit.setEnabled(true);
                        setpoint2HiEdit.setEnabled(true);
                        deadband2HiEdit.setEnabled(true);
                        alarm2BreakSwitch.setEnabled(true);
                        setpoint2LoEdit.setAlpha(1f);
                        deadband2LoEdit.setAlpha(1f);
                        setpoint2HiEdit.setAlpha(1f);
                        deadband2HiEdit.setAlpha(1f);
                        alarm2BreakSwitch.setAlpha(1f);
                        break;
                    case 4:
                        setpoint2LoEdit.setEnabled(false);
                        deadband2LoEdit.setEnabled(false);
                        setpoint2HiEdit.setEnabled(false);
                        deadband2HiEdit.setEnabled(false);
                        alarm2BreakSwitch.setEnabled(false);
                        setpoint2LoEdit.setAlpha(0.5f);
                        deadband2LoEdit.setAlpha(0.5f);
                        setpoint2HiEdit.setAlpha(0.5f);
                        deadband2HiEdit.setAlpha(0.5f);
                        alarm2BreakSwitch.setAlpha(0.5f);
                        break;
                }
                break;
        }
    }

    /***
     * Ensure fields don't get invalid values
     */
    private void attachRangeValidator(EditText field, final float min, final float max) {
        // Installs a focus listener that acts only when focus leaves the field. A view keeps one
        // focus listener, so a later call from applyRangeLimits replaces the earlier bounds.
        // Example with input type 0, whose bounds are -12 and 12: typing 15 and moving on rewrites
        // the text as "12.0", then every field is stored and the screen is redrawn.
        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                final float lo = min;
                final float hi = max;

                //This method is called whether the field gains or loses focus
                if (hasFocus == false) {
                    float f = readFloat(field);

                    // The two checks are separate, and with min at or below max at most one can
                    // fire. Float.toString renders the bound, e.g. 5.5f as "5.5".
                    if (f < lo) {
                        field.setText(Float.toString(lo));
                    }
                    if (f > hi) {
                        field.setText(Float.toString(hi));
                    }

                    // For output range auto current conversion
                    if (field == outputZeroEdit || field == outputFullEdit) {
                        // Keeps the voltage and current boxes at a 4:1 ratio. readFloat rereads
                        // the text after any clamp, so a voltage of 5 writes a current of "20.0".
                        // Both pairs are rewritten, not only the one edited.
                        outputZeroCurrentEdit.setText(Float.toString(readFloat(outputZeroEdit) * 4));
                        outputFullCurrentEdit.setText(Float.toString(readFloat(outputFullEdit) * 4));
                    }

                    // For output range auto voltage conversion
                    if (field == outputZeroCurrentEdit || field == outputFullCurrentEdit) {
                        outputZeroEdit.setText(Float.toString(readFloat(outputZeroCurrentEdit) / 4));
                        outputFullEdit.setText(Float.toString(readFloat(outputFullCurrentEdit) / 4));
                    }

                    //Set new values before sending the result
                    storeFieldValues();

                    if (loading == false) {
                        if(connection.deviceProperties.get("DEVICE_NAME") != null) {
                        }
                    }

                    // storeFieldValues above must come first, because this redraw reloads every
                    // box from the map; otherwise the value just typed would be replaced by the
                    // old map value. The redraw is skipped while paused, e.g. when focus is
                    // cleared during a pause.
                    if (paused == false) {
                        populateFields(getView());
                    }
                }
            }
        });
    }

    /**
     * Same flow as attachRangeValidator, but it clamps only when forceRange is true.
     * applyRangeLimits uses it for the tag name with forceRange false, so free text stays as typed
     * while the store, mirroring and redraw still run.
     */
    private void attachRangeValidatorOptional(EditText field, final float min, final float max, final boolean forceRange) {
        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                final float lo = min;
                final float hi = max;

                //This method is called whether the field gains or loses focus
                if (hasFocus == false) {
                    float f = readFloat(field);

                    if (forceRange == true) {
                        if (f < lo) {
                            field.setText(Float.toString(lo));
                        }
                        if (f > hi) {
                            field.setText(Float.toString(hi));
                        }
                    }

                    // For output range auto current conversion
                    if (field == outputZeroEdit || field == outputFullEdit) {
                        outputZeroCurrentEdit.setText(Float.toString(readFloat(outputZeroEdit) * 4));
                        outputFullCurrentEdit.setText(Float.toString(readFloat(outputFullEdit) * 4));
                    }

                    // For output range auto voltage conversion
                    if (field == outputZeroCurrentEdit || field == outputFullCurrentEdit) {
                        outputZeroEdit.setText(Float.toString(readFloat(outputZeroCurrentEdit) / 4));
                        outputFullEdit.setText(Float.toString(readFloat(outputFullCurrentEdit) / 4));
                    }

                    //Set new values before sending the result
                    storeFieldValues();

                    if (loading == false) {
                        if(connection.deviceProperties.get("DEVICE_NAME") != null) {
                        }
                    }

                    if (paused == false) {
                        populateFields(getView());
                    }
                }
            }
        });
    }

    /**
     * Clearing focus on the focused box makes its listener run with hasFocus false, so any pending
     * edit is validated and stored into the map. Called with true before a list picker opens and
     * before a write, and with false when the fragment stops being visible.
     */
    private void clearFieldFocus(boolean clearOnly) {

        // Input ranges
        inputZeroEdit = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        inputFullEdit = (EditText) getView().findViewById(R.id.Input_Full_Label);

        // Output ranges
        outputZeroEdit = (EditText) getView().findViewById(R.id.Output_Zero_Label);
        outputFullEdit = (EditText) getView().findViewById(R.id.Output_Full_Label);

        outputZeroCurrentEdit = (EditText) getView().findViewById(R.id.Output_Zero_Current);
        outputFullCurrentEdit = (EditText) getView().findViewById(R.id.Output_Full_Current);

        tagNameEdit = (EditText) getView().findViewById(R.id.TagName_EditBox);

        // loading carries clearOnly while the focus listeners fire, and the last line resets it to
        // false.
        loading = clearOnly;

        inputZeroEdit.clearFocus();
        inputFullEdit.clearFocus();
        outputZeroEdit.clearFocus();
        outputFullEdit.clearFocus();
        outputZeroCurrentEdit.clearFocus();
        outputFullCurrentEdit.clearFocus();
        tagNameEdit.clearFocus();

        // ***** Alarms 1 ******
        setpoint1LoEdit = (EditText) getView().findViewById(R.id.Setpoint1Lo_EditBox);
        setpoint1HiEdit = (EditText) getView().findViewById(R.id.Setpoint1Hi_EditBox);
        deadband1LoEdit = (EditText) getView().findViewById(R.id.Deadband1Lo_EditBox);
        deadband1HiEdit= (EditText) getView().findViewById(R.id.Deadband1Hi_EditBox);

        // ***** Alarms 2 ******
        setpoint2LoEdit = (EditText) getView().findViewById(R.id.Setpoint2Lo_EditBox);
        setpoint2HiEdit = (EditText) getView().findViewById(R.id.Setpoint2Hi_EditBox);
        deadband2LoEdit = (EditText) getView().findViewById(R.id.Deadband2Lo_EditBox);
        deadband2HiEdit = (EditText) getView().findViewById(R.id.Deadband2Hi_EditBox);

        setpoint1LoEdit.clearFocus();
        setpoint1HiEdit.clearFocus();
        deadband1LoEdit.clearFocus();
        deadband1HiEdit.clearFocus();

        setpoint2LoEdit.clearFocus();
        setpoint2HiEdit.clearFocus();
        deadband2LoEdit.clearFocus();
        deadband2HiEdit.clearFocus();

        loading = false;
    }

    /**
     * Enables or disables the whole Alarm_Area tree. When enabling, it then reapplies the per-type
     * states, because the recursive enable would otherwise leave every alarm field active. When
     * disabled, the area gets alpha 0, so it is invisible but still takes its space in the layout.
     */
    private void setAlarmAreaState(boolean enabled, View view){
        setViewTreeEnabled(view.findViewById(R.id.Alarm_Area), enabled);
        if (enabled) {
            setAlarmFieldState(alarm1Type, 1);
            setAlarmFieldState(alarm2Type, 2);
        }

        float alpha = enabled?1.0f:0;

        view.findViewById(R.id.Alarm_Area).setAlpha(alpha);
    }

    /**
     * Walks the subtree depth-first and gives every view the same enabled state.
     */
    private void setViewTreeEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                setViewTreeEnabled(((ViewGroup) view).getChildAt(index), enabled);
            }
        }
    }

    /**
     * Returns true only for an up event inside the view. It highlights on down and removes the
     * highlight on a move outside, on up or on cancel. The rect is in parent coordinates while
     * getX and getY are relative to the view, hence the added left and top. Example: a view at
     * left 100 that is 200 wide accepts an up at x 150, tested as 250 within 100 to 300. It first
     * clears field focus so pending edits are stored.
     */
    private boolean highlightOnTouch(View view, MotionEvent ev) {
        boolean success = false;

        clearFieldFocus(true);

        final int action = ev.getActionMasked();
        Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());

        switch (action) {

            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // first finger went down (ACTION_DOWN) or another went down afterwards (ACTION_POINTER_DOWN)
                view.setBackgroundColor(0xff33ccff);
                break;

            case MotionEvent.ACTION_MOVE:
                if (!rect.contains(view.getLeft() + (int) ev.getX(), view.getTop() + (int) ev.getY())) {
                    view.setBackgroundColor(Color.WHITE);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // last finger went up (ACTION_UP) or some other went up (ACTION_POINTER_UP)
                view.setBackgroundColor(Color.WHITE);

                success = (rect.contains(view.getLeft() + (int) ev.getX(), view.getTop() + (int) ev.getY()));
                break;

            case MotionEvent.ACTION_CANCEL:
                view.setBackgroundColor(Color.WHITE);
                break;

            default:
        }
        return success;
    }

    /**
     * Computes validator bounds from inputType and outputType and binds them to every range field
     * again. Each input span is widened by 10% of its width at each end. Type 0 spans 20, so its
     * bounds become -12 and 12; type 1 gives -60 and 60, and type 2 gives -120 and 120. An input
     * type outside 0 to 2 leaves both bounds at 0, so those fields clamp to 0.
     */
    private void applyRangeLimits(View view){

        //Limit input range to the selected input type
        //Plus 10% buffer
        float inLow = 0;
        float inHigh = 0;
        switch (inputType){
            case 0:
                inLow = -10;
                inHigh = 10;
                break;
            case 1:
                inLow = -50;
                inHigh = 50;
                break;
            case 2:
                inLow = -100;
                inHigh = 100;
                break;
        }
        // Deadbands run from 0 to the full span plus one buffer: 20 + 2 = 22 for type 0, 110 for
        // type 1, 220 for type 2.
        float inBuffer = (inHigh - inLow)*0.1f;
        float hysHigh = (inHigh - inLow)+inBuffer;
        inLow = inLow - inBuffer;
        inHigh = inHigh + inBuffer;

        attachRangeValidator((EditText) view.findViewById(R.id.Input_Zero_Label), inLow, inHigh);
        attachRangeValidator((EditText) view.findViewById(R.id.Input_Full_Label), inLow, inHigh);
        attachRangeValidator((EditText) view.findViewById(R.id.Setpoint1Lo_EditBox), inLow, inHigh);
        attachRangeValidator((EditText) view.findViewById(R.id.Setpoint1Hi_EditBox), inLow, inHigh);
        attachRangeValidator((EditText) view.findViewById(R.id.Deadband1Lo_EditBox), 0, hysHigh);
        attachRangeValidator((EditText) view.findViewById(R.id.Deadband1Hi_EditBox), 0, hysHigh);

        attachRangeValidator((EditText) view.findViewById(R.id.Setpoint2Lo_EditBox), inLow, inHigh);
        attachRangeValidator((EditText) view.findViewById(R.id.Setpoint2Hi_EditBox), inLow, inHigh);
        attachRangeValidator((EditText) view.findViewById(R.id.Deadband2Lo_EditBox), 0, hysHigh);
        attachRangeValidator((EditText) view.findViewById(R.id.Deadband2Hi_EditBox), 0, hysHigh);

        //Limit output range
        float outLow = inLow;
        float outHigh = inHigh;
        // Output types 0 and 1 span 0 to 5, and type 2 spans 1 to 5. Any other output type keeps
        // the widened input bounds computed above.
        switch (outputType){
            case 0:
                outLow=0;
                outHigh=5;
                break;
            case 1:
                outLow=0;
                outHigh=5;
                break;
            case 2:
                outLow=1;
                outHigh=5;
                break;
        }
        // Types 0 and 1 get the buffer only at the top: 5 × 0.1 = 0.5, giving 0 to 5.5. Type 2
        // gets it at both ends: 4 × 0.1 = 0.4, giving 0.6 to 5.4.
        float outBuffer = (outHigh - outLow)*0.1f;

        switch (outputType){
            case 0:
                outLow=0;
                outHigh=5+outBuffer;
                break;
            case 1:
                outLow=0;
                outHigh=5+outBuffer;
                break;
            case 2:
                outLow=1-outBuffer;
                outHigh=5+outBuffer;
                break;
        }

        attachRangeValidator((EditText) view.findViewById(R.id.Output_Zero_Label), outLow, outHigh);
        attachRangeValidator((EditText) view.findViewById(R.id.Output_Full_Label), outLow, outHigh);

        // Both bounds are scaled by the 4:1 current ratio. For example, 5.5 × 4 = 22 for
        // types 0 and 1.
        attachRangeValidator((EditText) view.findViewById(R.id.Output_Zero_Current), outLow*4,outHigh*4);
        attachRangeValidator((EditText) view.findViewById(R.id.Output_Full_Current), outLow*4, outHigh*4);

        //Tag name without forced range
        attachRangeValidatorOptional((EditText) view.findViewById(R.id.TagName_EditBox), 0, 0, false);
    }

    /**
     * Sends the message as a STATUS broadcast under the STATUS extra. It needs an attached
     * activity, which the timeout checks with isAdded() before calling.
     */
    private void broadcastStatus(String message) {
        Intent i = new Intent("com.galtatec.intent.STATUS");
        i.putExtra("STATUS", message);
        getActivity().sendBroadcast(i);
    }

    /**
     * *******************************************************
     * Overridden base class methods
     * *******************************************************
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs the first-time setup once per lifetime of the shared map: load defaults, request
        // the device configuration, mark INITIALIZED and start the timeout. connection is assigned
        // here so onCreateView can use it.
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        connection = (ConnectionManager) getActivity().getApplication();
        if (!isInitialized()) {

            //Set default values
            commands.loadDefaults();
            //Get values from device
            commands.requestConfig();
            connection.deviceProperties.put("INITIALIZED", true);

            handler.removeCallbacks(timeoutRunnable);
            handler.postDelayed(timeoutRunnable, 1500);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_ub31_accessory, container, false);

        // Validators are bound before any field is filled. populateFields runs only when a device
        // name is stored, because it unboxes every map entry it reads, so those entries must be
        // present.
        applyRangeLimits(rootView);

        // Update UI with default values
        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
            populateFields(rootView);
        }

        /**
         * Click Events
         */

        // ******************* Input Fields *******************
        rootView.findViewById(R.id.Input_Type_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                // Each option button's touch listener returns true, consuming every event. It
                // opens ActivityCustomList only when highlightOnTouch reports a release inside the
                // button, and request code 0 brings the chosen input type back to
                // onActivityResult.
                if (highlightOnTouch(view, ev)) {
                    // Issues the click explicitly, because the consumed touch events never become
                    // one by themselves.
                    view.performClick();

                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Type_uB30);
                    intent.putExtra("SelectedItem", (int) inputType);
                    intent.putExtra("Header", "Input Type Options");
                    startActivityForResult(intent, 0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        // Asks the device for its configuration and restarts the 1500 ms timeout. Removing the
        // pending callback first keeps only one timeout queued.
        rootView.findViewById(R.id.Read_Config).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                commands.requestConfig();

                handler.removeCallbacks(timeoutRunnable);
                handler.postDelayed(timeoutRunnable, 1500);

            }
        });

        rootView.findViewById(R.id.Write_Config).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Commits any field still being edited into the map before the configuration is
                // sent.
                clearFieldFocus(true);

                //Fixed values written along with the configuration
                connection.deviceProperties.put("ALARM_ENABLE", 0);
                connection.deviceProperties.put("ALARM_REVERSE", 0);
                connection.deviceProperties.put("OUTPUT_TYPE", (byte) 0x01);

                commands.sendConfig();

                handler.removeCallbacks(timeoutRunnable);
                handler.postDelayed(timeoutRunnable, 1500);
            }
        });

        // ******************* Output Ranges **************
        rootView.findViewById(R.id.Output_Range_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                if (highlightOnTouch(view, ev)) {
                    view.performClick();

                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Output_Type_UBTA);
                    intent.putExtra("SelectedItem", (int) outputType);
                    intent.putExtra("Header", "Output Type Options");
                    // Request code 2 brings the chosen output type back; SelectedItem preselects
                    // the current one.
                    startActivityForResult(intent, 2);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        // **************** Carrier Attached ****************
        carrierSwitch = (Switch) rootView.findViewById(R.id.Carrier_Attached);
        // Stores the carrier state and shows or hides the alarm area. If populateFields changes
        // this switch, the listener runs populateFields again. The nested call sets the same
        // state, which does not notify, so the chain stops after one round.
        carrierSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean Enabled) {

                carrierAttached = Enabled;
                connection.deviceProperties.put("CARRIER_ATTACHED", carrierAttached);

                setAlarmAreaState(carrierAttached,rootView);

                populateFields(getView());
            }
        });

        //****** For Alarm1 ************ *****************
        rootView.findViewById(R.id.Alarm1_Enable_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                if (highlightOnTouch(view, ev)) {
                    view.performClick();

                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Alarm_Carrier_Type);
                    // alarm1Type holds the one-based TA1_TYPE, so one is subtracted to preselect
                    // the list row, and an unset type 0 preselects row 0. Request code 5 brings
                    // the choice back.
                    int alarm1Display = alarm1Type-1;
                    if (alarm1Display < 0){
                        alarm1Display = 0;
                    }
                    intent.putExtra("SelectedItem", alarm1Display);
                    intent.putExtra("Header", "Carrier Alarm 1 Options");
                    startActivityForResult(intent, 5);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        //****** For Alarm2 ************ *****************
        rootView.findViewById(R.id.Alarm2_Enable_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                if (highlightOnTouch(view, ev)) {
                    view.performClick();

                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Alarm_Carrier_Type);
                    // Same as alarm 1, with alarm2Type and request code 6.
                    int alarm2Display = alarm2Type-1;
                    if (alarm2Display < 0){
                        alarm2Display = 0;
                    }
                    intent.putExtra("SelectedItem", alarm2Display);
                    intent.putExtra("Header", "Carrier Alarm 2 Options");
                    startActivityForResult(intent, 6);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        //Alarm1 break switch
        alarm1BreakSwitch = (Switch) rootView.findViewById(R.id.Alarm1_Break);
        // Stores 1 or 0 as a byte under TA1_REVERSE. populateFields sets this switch from the map,
        // and that fires the listener only when the checked state changes.
        alarm1BreakSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean Enabled) {

                if (Enabled == true) {
                    alarm1Reverse = 1;
                    connection.deviceProperties.put("TA1_REVERSE", alarm1Reverse);
                } else {
                    alarm1Reverse = 0;
                    connection.deviceProperties.put("TA1_REVERSE", alarm1Reverse);
                }
            }
        });

        //Alarm2 break switch
        alarm2BreakSwitch = (Switch) rootView.findViewById(R.id.Alarm2_Break);
        // Same as the alarm 1 switch, writing TA2_REVERSE.
        alarm2BreakSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean Enabled) {

                if (Enabled == true) {
                    alarm2Reverse = 1;
                    connection.deviceProperties.put("TA2_REVERSE", alarm2Reverse);
                } else {
                    alarm2Reverse = 0;
                    connection.deviceProperties.put("TA2_REVERSE", alarm2Reverse);
                }
            }
        });

        return rootView;
    }

    //Results of the option lists
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are applied, so a cancelled picker leaves the fields and the map
        // untouched. Each request code writes its selection to the map, and then populateFields
        // redraws everything from the map.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                //Input types
                inputType = (byte) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("INPUT_TYPE", inputType);
                // The limits are bound again for the new type at once. The default scale set next
                // is the nominal span without the 10% buffer. An input type other than 0 to 2
                // keeps the previous scale values and stores them again.
                applyRangeLimits(getView());
                //Default values
                switch (inputType) {
                    case 0x00: {
                        scaleLow = -10;
                        scaleHigh = 10;
                    }
                    break;
                    case 0x01: {
                        scaleLow = -50;
                        scaleHigh = 50;
                    }
                    break;
                    case 0x02: {
                        scaleLow = -100;
                        scaleHigh = 100;
                    }
                    break;
                }
                connection.deviceProperties.put("SCALE_LOW", scaleLow);
                connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
            }
            if (requestCode == 1) {
                //Filter type buffer
                filterLevel = (byte) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("FILTER_LEVEL", filterLevel);
            }
            if (requestCode == 2) {
                // Output defaults are 0 to 5 for types 0 and 1 and 1 to 5 for type 2. They are
                // written under OUTPUT_TYPE_UBTA and the SCALE_OUT keys.
                outputType = (byte) data.getIntExtra("ReturnSelected", 0);
                //Default values
                switch (outputType){
                    case 0x00: {
                        scaleOutLow = 0;
                        scaleOutHigh = 5;
                    }break;
                    case 0x01: {
                        scaleOutLow = 0;
                        scaleOutHigh = 5;
                    }break;
                    case 0x02: {
                        scaleOutLow = 1;
                        scaleOutHigh = 5;
                    }break;
                }

                connection.deviceProperties.put("OUTPUT_TYPE_UBTA", outputType);
                connection.deviceProperties.put("SCALE_OUT_LOW", scaleOutLow);
                connection.deviceProperties.put("SCALE_OUT_HIGH", scaleOutHigh);

            }
            //Alarm 1 dialog
            if (requestCode == 5) {
                // The map gets the picker row plus one. Row 0 stores TA1_TYPE 1, which enables
                // only the Hi fields in setAlarmFieldState; row 3 stores 4, which disables the
                // whole set.
                alarm1Type = (byte) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("TA1_TYPE", (byte) (alarm1Type+1));
            }
            //Alarm 2 dialog
            if (requestCode == 6) {
                alarm2Type = (byte) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("TA2_TYPE", (byte) (alarm2Type+1));
            }
            // The redraw reloads alarm1Type and alarm2Type from the map, replacing the raw picker
            // row with the stored one-based value.
            populateFields(getView());
        }
    }

    /**
     * Reloads every field from the map and writes it into the given view: type labels, unit
     * labels, formatted numbers, tag, switches and alarm enable states. Each map entry is cast and
     * unboxed, so every key read here must hold a value of the cast type. The type indexes must
     * also fit the string arrays they select from.
     */
    public void populateFields(View view) {

        inputType = (Byte) connection.deviceProperties.get("INPUT_TYPE");
        filterLevel = (Byte) connection.deviceProperties.get("FILTER_LEVEL");

        reserved1 = 0;
        reserved2 = 0;

        setpoint = (Float) connection.deviceProperties.get("SETPOINT");
        deadband = (Float) connection.deviceProperties.get("DEADBAND");
        tagName = (String) connection.deviceProperties.get("TAGNAME");
        scaleLow = (Float) connection.deviceProperties.get("SCALE_LOW");
        scaleHigh = (Float) connection.deviceProperties.get("SCALE_HIGH");

        scaleOutLow = (Float) connection.deviceProperties.get("SCALE_OUT_LOW");

        // A negative output low is shown as 0. The map keeps its own value until storeFieldValues
        // next reads the box.
        if (scaleOutLow < 0){scaleOutLow = 0;}

        scaleOutHigh = (Float) connection.deviceProperties.get("SCALE_OUT_HIGH");

        outputType = (Byte) connection.deviceProperties.get("OUTPUT_TYPE_UBTA");

        // Load results if look up dialog is closed
        unitNames = getResources().getStringArray(R.array.Input_Type_uB30);
        TextView inputTypesLabel = (TextView) view.findViewById(R.id.Input_Type_TextView);
        inputTypesLabel.setText(unitNames[inputType]);

        unitNames = getResources().getStringArray(R.array.Output_Type_UBTA);
        TextView outputTypesLabel = (TextView) view.findViewById(R.id.Output_Range_TextView);
        outputTypesLabel.setText(unitNames[outputType]);

        // Update the unit labels
        unitNames = getResources().getStringArray(R.array.Poll_Units_uB30);
        TextView inputZeroUnitsLabel = (TextView) view.findViewById(R.id.Input_Zero_Unit_Label);
        inputZeroUnitsLabel.setText(unitNames[0]);

        TextView outputFullUnitsLabel = (TextView) view.findViewById(R.id.Output_Full_Unit_Label);
        outputFullUnitsLabel.setText(unitNames[1]);

        TextView inputFullUnitsLabel = (TextView) view.findViewById(R.id.Input_Full_Unit_Label);
        inputFullUnitsLabel.setText(unitNames[0]);

        TextView outputZeroUnitsLabel = (TextView) view.findViewById(R.id.Output_Zero_Unit_Label);
        outputZeroUnitsLabel.setText(unitNames[1]);

        TextView outputZeroLabel = (TextView) view.findViewById(R.id.Output_Zero_Label);
        outputZeroLabel.setText(" V");

        TextView outputFullLabel = (TextView) view.findViewById(R.id.Output_Full_Label);
        outputFullLabel.setText(" V");

        // Input range values
        String inLowFormat = String.format(Locale.getDefault(), "%.3f", scaleLow);
        inputZeroEdit = (EditText) view.findViewById(R.id.Input_Zero_Label);
        // The numbers are formatted with three decimals in the default locale. 1.5 becomes
        // "1.500", or "1,500" where a comma is the decimal mark, which readFloat reads back as
        // 1.5.
        inputZeroEdit.setText("" + inLowFormat);

        String inHighFormat = String.format(Locale.getDefault(), "%.3f", scaleHigh);
        inputFullEdit = (EditText) view.findViewById(R.id.Input_Full_Label);
        inputFullEdit.setText("" + inHighFormat);

        // Output range values
        String outLowFormat = String.format(Locale.getDefault(), "%.3f", scaleOutLow);
        outputZeroEdit = (EditText) view.findViewById(R.id.Output_Zero_Label);
        outputZeroEdit.setText("" + outLowFormat);

        String outHighFormat = String.format(Locale.getDefault(), "%.3f", scaleOutHigh);
        outputFullEdit = (EditText) view.findViewById(R.id.Output_Full_Label);
        outputFullEdit.setText("" + outHighFormat);

        // Output currents
        String outLowCurrentFormat = String.format(Locale.getDefault(), "%.3f", scaleOutLow*4);
        // Currents are shown at four times the voltage: 5 gives "20.000".
        outputZeroCurrentEdit = (EditText) view.findViewById(R.id.Output_Zero_Current);
        outputZeroCurrentEdit.setText("" + outLowCurrentFormat);

        String outHighCurrentFormat = String.format(Locale.getDefault(), "%.3f", scaleOutHigh*4);
        outputFullCurrentEdit = (EditText) view.findViewById(R.id.Output_Full_Current);
        outputFullCurrentEdit.setText("" + outHighCurrentFormat);

        // Tag Name
        String tagNameFormat = String.format(Locale.getDefault(), "%s", tagName);
        tagNameEdit = (EditText) view.findViewById(R.id.TagName_EditBox);
        tagNameEdit.setText("" + tagNameFormat);

        // *** Alarm Carrier ***
        carrierAttached = (Boolean) connection.deviceProperties.get("CARRIER_ATTACHED");
        // setChecked notifies the carrier listener only when the state changes, and that listener
        // then calls populateFields once more.
        Switch carrierSwitch = (Switch) view.findViewById(R.id.Carrier_Attached);
        carrierSwitch.setChecked(carrierAttached);

        //Alarm Carrier properties
        alarm1Type = (Byte)connection.deviceProperties.get("TA1_TYPE");
        alarm1Reverse = (Byte)connection.deviceProperties.get("TA1_REVERSE");
        ta1SetpointLo = (Float)connection.deviceProperties.get("TA1_SETPOINT_LO");
        ta1SetpointHi = (Float)connection.deviceProperties.get("TA1_SETPOINT_HI");;
        ta1DeadbandLo = (Float)connection.deviceProperties.get("TA1_DEADBAND_LO");
        ta1DeadbandHi = (Float)connection.deviceProperties.get("TA1_DEADBAND_HI");

        alarm2Type = (Byte)connection.deviceProperties.get("TA2_TYPE");
        alarm2Reverse = (Byte)connection.deviceProperties.get("TA2_REVERSE");
        ta2SetpointLo = (Float)connection.deviceProperties.get("TA2_SETPOINT_LO");
        ta2SetpointHi = (Float)connection.deviceProperties.get("TA2_SETPOINT_HI");;
        ta2DeadbandLo = (Float)connection.deviceProperties.get("TA2_DEADBAND_LO");
        ta2DeadbandHi = (Float)connection.deviceProperties.get("TA2_DEADBAND_HI");

        unitNames = getResources().getStringArray(R.array.Alarm_Carrier_Type);
        // TA1_TYPE 0 shows "Select", and type n shows row n - 1 of Alarm_Carrier_Type.
        int alarm1Display = alarm1Type-1;
        TextView alarm1EnableLabel = (TextView) view.findViewById(R.id.Alarm1_Enable_TextView);
        if (alarm1Display < 0){
            alarm1EnableLabel.setText("Select");
        }else {
            alarm1EnableLabel.setText(unitNames[alarm1Display]);
        }

        int alarm2Display = alarm2Type-1;
        TextView alarm2EnableLabel = (TextView) view.findViewById(R.id.Alarm2_Enable_TextView);
        if (alarm2Display < 0){
            alarm2EnableLabel.setText("Select");
        }else {
            alarm2EnableLabel.setText(unitNames[alarm2Display]);
        }

        // Like the carrier switch, these setChecked calls reach the break-switch listeners only on
        // a change, which rewrites the same value into the map.
        Switch alarm1Switch = (Switch) view.findViewById(R.id.Alarm1_Break);
        if (alarm1Reverse == 1){
            alarm1Switch.setChecked(true);
        }else{
            alarm1Switch.setChecked(false);
        }
        Switch alarm2Switch = (Switch) view.findViewById(R.id.Alarm2_Break);
        if (alarm2Reverse == 1){
            alarm2Switch.setChecked(true);
        }else{
            alarm2Switch.setChecked(false);
        }

        //Load units into the alarm fields
        unitNames = getResources().getStringArray(R.array.Poll_Units_uB30);
        TextView setpoint1UnitLabel = (TextView) view.findViewById(R.id.Setpoint1_Unit_Label);
        setpoint1UnitLabel.setText(unitNames[0]);
        TextView deadband1UnitLabel = (TextView) view.findViewById(R.id.Deadband1_Unit_Label);
        deadband1UnitLabel.setText(unitNames[0]);

        TextView setpoint2UnitLabel = (TextView) view.findViewById(R.id.Setpoint2_Unit_Label);
        setpoint2UnitLabel.setText(unitNames[0]);
        TextView deadband2UnitLabel = (TextView) view.findViewById(R.id.Deadband2_Unit_Label);
        deadband2UnitLabel.setText(unitNames[0]);

        //Load alarm settings into editText fields
        setpoint1LoEdit = (EditText) view.findViewById(R.id.Setpoint1Lo_EditBox);
        setpoint1HiEdit = (EditText) view.findViewById(R.id.Setpoint1Hi_EditBox);
        deadband1LoEdit = (EditText) view.findViewById(R.id.Deadband1Lo_EditBox);
        deadband1HiEdit = (EditText) view.findViewById(R.id.Deadband1Hi_EditBox);

        setpoint2LoEdit = (EditText) view.findViewById(R.id.Setpoint2Lo_EditBox);
        setpoint2HiEdit = (EditText) view.findViewById(R.id.Setpoint2Hi_EditBox);
        deadband2LoEdit = (EditText) view.findViewById(R.id.Deadband2Lo_EditBox);
        deadband2HiEdit = (EditText) view.findViewById(R.id.Deadband2Hi_EditBox);
        // Looked up here because setAlarmFieldState below uses these references.
        alarm1BreakSwitch = (Switch) view.findViewById(R.id.Alarm1_Break);
        alarm2BreakSwitch = (Switch) view.findViewById(R.id.Alarm2_Break);

        String tempSetpoint1LoFormat = String.format(Locale.getDefault(), "%.3f",ta1SetpointLo);
        setpoint1LoEdit.setText(tempSetpoint1LoFormat);

        String tempSetpoint1HiFormat = String.format(Locale.getDefault(), "%.3f",ta1SetpointHi);
        setpoint1HiEdit.setText(tempSetpoint1HiFormat);

        String tempDeadband1LoFormat = String.format(Locale.getDefault(), "%.3f",ta1DeadbandLo);
        deadband1LoEdit.setText(tempDeadband1LoFormat);

        String tempDeadband1HiFormat = String.format(Locale.getDefault(), "%.3f",ta1DeadbandHi);
        deadband1HiEdit.setText(tempDeadband1HiFormat);

        String tempSetpoint2LoFormat = String.format(Locale.getDefault(), "%.3f",ta2SetpointLo);
        setpoint2LoEdit.setText(tempSetpoint2LoFormat);

        String tempSetpoint2HiFormat = String.format(Locale.getDefault(), "%.3f",ta2SetpointHi);
        setpoint2HiEdit.setText(tempSetpoint2HiFormat);

        String tempDeadband2LoFormat = String.format(Locale.getDefault(), "%.3f",ta2DeadbandLo);
        deadband2LoEdit.setText(tempDeadband2LoFormat);

        String tempDeadband2HiFormat = String.format(Locale.getDefault(), "%.3f",ta2DeadbandHi);
        deadband2HiEdit.setText(tempDeadband2HiFormat);

        Switch carrier = (Switch) view.findViewById(R.id.Carrier_Attached);
        setAlarmFieldState(alarm1Type, 1);
        setAlarmFieldState(alarm2Type, 2);
        carrier.setChecked(carrierAttached);

        // Applied last, so that with the carrier off the whole alarm area ends disabled and
        // hidden, overriding the per-type states set just above.
        setAlarmAreaState(carrierAttached,view);
    }

    /**
     * Hides the soft keyboard for this fragment's window once the activity has been created.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * When the fragment stops being visible while resumed, focus is cleared so a pending edit is
     * validated and stored. Being resumed also means the view exists for the lookups
     * clearFieldFocus makes.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isResumed() && !isVisibleToUser) {

            //Clear all edit field focus
            clearFieldFocus(false);

        }
    }

    /**
     * paused is cleared first so the validators redraw again. Without a stored device name the
     * user is sent up to the parent activity and no receiver is registered. Otherwise the receiver
     * is registered and the screen is redrawn from the map.
     */
    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        //Register broadcast listener here.
        if (connection.deviceProperties.get("DEVICE_NAME") == null) {

            NavUtils.navigateUpFromSameTask(getActivity());
        }
        else
        {
            getActivity().registerReceiver(statusReceiver, new IntentFilter("com.galtatec.intent.DATAUPDATE"));
            receiverRegistered = true;

            // loading is held true while the fields are redrawn from the map and the validators
            // are re-bound for the types loaded.
            loading = true;
            populateFields(getView());
            applyRangeLimits(getView());
            loading = false;
        }
    }

    /**
     * paused is set so any focus listener that fires afterwards skips the redraw. The receiver is
     * removed only if onResume registered it.
     */
    @Override
    public void onPause() {
        super.onPause();

        paused = true;
        //Remove broadcast listener here.
        if (receiverRegistered) {
            getActivity().unregisterReceiver(statusReceiver);
            receiverRegistered = false;
        }
    }
}
