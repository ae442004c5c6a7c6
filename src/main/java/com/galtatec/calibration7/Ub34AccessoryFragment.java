/*
 * Presents one temperature channel's input scaling, voltage and current output scaling, tag name
 * and two carrier alarms, all backed by the deviceProperties map on the ConnectionManager
 * application object. populateViews copies the map into fields and widgets. The focus-loss
 * listeners built by updateRangesForView clamp a box, copy every box back into the map through
 * collectFormValues, and then redraw. List buttons open ActivityCustomList, and onActivityResult
 * writes each choice to the map by request code. The Read and Write buttons call the static
 * converter and arm a 1.5 second timeout; the DATAUPDATE receiver, registered only between
 * onResume and onPause, cancels that timeout and reports the outcome as a STATUS broadcast.
 */
package com.galtatec.calibration7;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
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

/**
 * Fields mirror map entries so that dialogs and validators can work on plain values. populateViews
 * is the step that refreshes them from the map, and most handlers first write to the map and then
 * call it, so the map is the value that survives.
 */
public class Ub34AccessoryFragment extends Fragment
{
    /**
     * Posts and cancels timeoutRunnable. It is built with the no-argument constructor, so
     * callbacks run on the looper of the thread that constructs the fragment.
     */
    private final Handler handler = new Handler();
    /**
     * Set in onResume only after the receiver is registered, so onPause unregisters only what was
     * registered; unregistering a receiver that was never registered throws.
     */
    private boolean receiverRegistered = false;
    /**
     * Set in onCreate and again by isInitialized. Its deviceProperties map is the store that every
     * handler here reads and writes, and anything else holding the application object shares it.
     */
    private ConnectionManager connectionManager;
    /**
     * Index into the Input_Type list. It picks the base range in updateRangesForView and in
     * onActivityResult, where only 0 and 1 have ranges; populateViews also uses it as an index
     * into the label array.
     */
    private byte   inputType         = 0;          // Selected value showing input type drop down list value.
    private byte   filterLevel       = 0;          // Selected value showing filter drop down list value.
    private int    auxIndexA         = 0;
    private int    auxIndexB         = 0;          // Spare.
    /**
     * Loaded from SETPOINT by populateViews. The unit-change branch converts the map entry
     * directly, not this field.
     */
    private float  setpoint          = 0;          // Setpoint value.
    private float  deadband          = 0;          // Deadband value.
    private float  scaleLow          = 0;          // Scale low setting float number from EditBox.
    private float  scaleHigh         = 0;          // Scale high setting float number from EditBox.
    private float  scaleOutLow       = 0;          // Scale output low setting float number from EditBox.
    private float  scaleOutHigh      = 0;          // Scale output high setting float number from EditBox.
    /**
     * Unit code, compared against 0 and 1 in the dialog branches. It serves both as the conversion
     * target and as an index into the unit label arrays, so it must stay within the bounds of
     * those arrays.
     */
    private short  temperatureUnit   = 0;          // Temperature units, degrees.
    /**
     * Index into Output_Break_uB34 when shown, and stored as a Short under BREAK_DIRECTION.
     */
    private short  breakDirection    = 0;          // Break direction.
    private String tagName           = "";         // User description of the channel.

    /**
     * Selects the voltage range in updateRangesForView and onActivityResult. It is kept under
     * OUTPUT_TYPE_UBTA, which is a different key from the OUTPUT_TYPE value that the Write button
     * stores.
     */
    private byte    outputType = 0;                 // Output type selection.
    /**
     * Mirrors the Carrier_Attached switch and the CARRIER_ATTACHED entry, and drives
     * setAlarmAreaEnabled.
     */
    private boolean carrierAttached = false;
    /**
     * The map stores the dialog index plus one, so 0 means no type chosen yet and 1 to 4 select a
     * field layout in updateAlarmFieldStates. Right after a dialog result this field briefly holds
     * the raw index, until populateViews reloads it from the map.
     */
    private byte    alarm1Type = 0;
    /**
     * 1 when the Alarm1_Break switch is on, otherwise 0. It is stored as a Byte under TA1_REVERSE.
     */
    private byte    alarm1Reverse = 0;
    private float   setpoint1Lo = 0;
    private float   setpoint1Hi = 0;
    private float   deadband1Lo = 0;
    private float   deadband1Hi = 0;
    private byte    alarm2Type = 0;
    private byte    alarm2Reverse = 0;
    private float   setpoint2Lo = 0;
    private float   setpoint2Hi = 0;
    private float   deadband2Lo = 0;
    private float   deadband2Hi = 0;

    /**
     * Reused for each label lookup in populateViews, so it holds only the last array loaded there.
     */
    private String[] optionLabels;                  // String array holding drop down menu options for a dialog box.

    // EditBox items ...
    private EditText inputZeroEdit;
    private EditText inputFullEdit;
    private EditText outputZeroEdit;
    private EditText outputFullEdit;
    private EditText outputZeroCurrentEdit;
    private EditText outputFullCurrentEdit;
    private EditText tagNameEdit;

    /**
     * These are fetched again by collectFormValues, clearAllFocus and populateViews.
     * updateAlarmFieldStates uses the references, so one of those methods must have run against
     * the current view first.
     */
    private EditText setpoint1LoEdit;
    private EditText setpoint1HiEdit;
    private EditText deadband1LoEdit;
    private EditText deadband1HiEdit;
    private EditText setpoint2LoEdit;
    private EditText setpoint2HiEdit;
    private EditText deadband2LoEdit;
    private EditText deadband2HiEdit;

    /**
     * Assigned in onCreateView. populateViews sets the switch it finds in the view it is given.
     */
    private Switch carrierAttachedSwitch;
    /**
     * Disabled together with both alarm 1 boxes when the alarm type is 4.
     */
    private Switch alarm1BreakSwitch;
    private Switch alarm2BreakSwitch;

    /**
     * Static, so every instance shares it. clearAllFocus and onResume set it around work that can
     * trigger focus listeners.
     */
    private static boolean isUpdating = false;
    /**
     * Static and shared across instances. It is true from onPause until onResume, and while it is
     * true the focus listeners skip populateViews.
     */
    private static boolean isPaused = false;

    /**
     * One static instance serves every fragment. It is called to load defaults, request and write
     * the configuration, convert temperatures and parse reply bytes.
     */
    public static final TemperatureConfig converter = new TemperatureConfig();

    /**
     * Replaces a comma with a period before parsing, so text that populateViews formatted in a
     * comma locale, such as "-130,000", reads back as -130.0. Text that does not parse yields 0,
     * and no exception reaches the caller.
     */
    private float readFloat (EditText editField) {

        float tempVal = 0;

        try {
            // Store value as a float number...
            tempVal = Float.parseFloat(editField.getText().toString().replace(',', '.'));
        } catch(NumberFormatException nfe) {
            // Invalid input reads as zero...
        }

        return tempVal;

    }

    /**
     * Copies the input and output voltage boxes, the tag name and the eight alarm boxes into both
     * the fields and the map. The current boxes are not read, so a current edit reaches the map
     * only after a focus listener has rewritten the matching voltage box. getView() must exist,
     * because every box is looked up in it.
     */
    private void collectFormValues (){

        // Acquire object references...
        inputZeroEdit       = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        inputFullEdit       = (EditText) getView().findViewById(R.id.Input_Full_Label);
        outputZeroEdit      = (EditText) getView().findViewById(R.id.Output_Zero_Label);
        outputFullEdit      = (EditText) getView().findViewById(R.id.Output_Full_Label);
        outputZeroCurrentEdit      = (EditText) getView().findViewById(R.id.Output_Zero_Current);
        outputFullCurrentEdit      = (EditText) getView().findViewById(R.id.Output_Full_Current);
        tagNameEdit         = (EditText) getView().findViewById(R.id.TagName_EditBox);

        scaleLow       = readFloat (inputZeroEdit);
        scaleHigh      = readFloat (inputFullEdit);
        scaleOutLow    = readFloat (outputZeroEdit);
        scaleOutHigh   = readFloat (outputFullEdit);
        tagName        = tagNameEdit.getText().toString();

        // Values are boxed as Float and String, matching the casts that populateViews applies when
        // it reads them back.
        connectionManager.deviceProperties.put("SCALE_LOW",scaleLow);
        connectionManager.deviceProperties.put("SCALE_HIGH",scaleHigh);
        connectionManager.deviceProperties.put("SCALE_OUT_LOW",scaleOutLow);
        connectionManager.deviceProperties.put("SCALE_OUT_HIGH",scaleOutHigh);
        connectionManager.deviceProperties.put("TAGNAME",tagName);

        setpoint1LoEdit    = (EditText) getView().findViewById(R.id.Setpoint1Lo_EditBox);
        setpoint1HiEdit    = (EditText) getView().findViewById(R.id.Setpoint1Hi_EditBox);
        deadband1LoEdit    = (EditText) getView().findViewById(R.id.Deadband1Lo_EditBox);
        deadband1HiEdit    = (EditText) getView().findViewById(R.id.Deadband1Hi_EditBox);
        setpoint2LoEdit    = (EditText) getView().findViewById(R.id.Setpoint2Lo_EditBox);
        setpoint2HiEdit    = (EditText) getView().findViewById(R.id.Setpoint2Hi_EditBox);
        deadband2LoEdit    = (EditText) getView().findViewById(R.id.Deadband2Lo_EditBox);
        deadband2HiEdit    = (EditText) getView().findViewById(R.id.Deadband2Hi_EditBox);

        setpoint1Lo = readFloat(setpoint1LoEdit);
        setpoint1Hi = readFloat(setpoint1HiEdit);
        deadband1Lo = readFloat(deadband1LoEdit);
        deadband1Hi = readFloat(deadband1HiEdit);
        setpoint2Lo = readFloat(setpoint2LoEdit);
        setpoint2Hi = readFloat(setpoint2HiEdit);
        deadband2Lo = readFloat(deadband2LoEdit);
        deadband2Hi = readFloat(deadband2HiEdit);

        connectionManager.deviceProperties.put("TA1_SETPOINT_LO",setpoint1Lo);
        connectionManager.deviceProperties.put("TA1_SETPOINT_HI",setpoint1Hi);
        connectionManager.deviceProperties.put("TA1_DEADBAND_LO",deadband1Lo);
        connectionManager.deviceProperties.put("TA1_DEADBAND_HI",deadband1Hi);
        connectionManager.deviceProperties.put("TA2_SETPOINT_LO",setpoint2Lo);
        connectionManager.deviceProperties.put("TA2_SETPOINT_HI",setpoint2Hi);
        connectionManager.deviceProperties.put("TA2_DEADBAND_LO",deadband2Lo);
        connectionManager.deviceProperties.put("TA2_DEADBAND_HI",deadband2Hi);

    }

    /**
     * Also refreshes connectionManager as a side effect, then tests for the INITIALIZED key. Only
     * the key's presence matters, so a stored false would still count as initialized.
     */
    private boolean isInitialized (){

        connectionManager = (ConnectionManager) getActivity().getApplication();

        // Check for initialization...
        return connectionManager.deviceProperties.get("INITIALIZED") != null;

    }

    /**
     * which chooses alarm 1 or alarm 2, and alarm chooses the layout. Type 1 enables only the Hi
     * pair, type 2 only the Lo pair, type 3 both pairs, and type 4 neither pair. Enabled controls
     * get alpha 1 and disabled ones get 0.5. Any other value, including 0 before a type is chosen,
     * leaves the controls as they were. For example, type 2 on alarm 1 enables Setpoint1Lo and
     * Deadband1Lo and dims Setpoint1Hi and Deadband1Hi.
     */
    private void updateAlarmFieldStates(int alarm, int which) {

        switch (which) {
            case 1:
                switch (alarm) {
                    case 1:
                        setpoint1LoEdit.setEnabled(false);
                        deadband1LoEdit.setEnabled(false);
                        setpoint1HiEdit.setEnabled(true);
                        deadband1HiEdit.setEnabled(true);
                        alarm1BreakSwitch.setEnabled(true);
                        setpoint1LoEdit.setAlpha(0.5f);
                        deadband1LoEdit.setAlpha(0.5f);
                        setpoint1HiEdit.setAlpha(1.0f);
                        deadband1HiEdit.setAlpha(1.0f);
                        alarm1BreakSwitch.setAlpha(1.0f);
                        break;
                    case 2:
                        setpoint1LoEdit.setEnabled(true);
                        deadband1LoEdit.setEnabled(true);
                        setpoint1HiEdit.setEnabled(false);
                        deadband1HiEdit.setEnabled(false);
                        alarm1BreakSwitch.setEnabled(true);
                        setpoint1LoEdit.setAlpha(1.0f);
                        deadband1LoEdit.setAlpha(1.0f);
                        setpoint1HiEdit.setAlpha(0.5f);
                        deadband1HiEdit.setAlpha(0.5f);
                        alarm1BreakSwitch.setAlpha(1.0f);
                        break;
                    case 3:
                        setpoint1LoEdit.setEnabled(true);
                        deadband1LoEdit.setEnabled(true);
                        setpoint1HiEdit.setEnabled(true);
                        deadband1HiEdit.setEnabled(true);
                        alarm1BreakSwitch.setEnabled(true);
                        setpoint1LoEdit.setAlpha(1.0f);
                        deadband1LoEdit.setAlpha(1.0f);
                        setpoint1HiEdit.setAlpha(1.0f);
                        deadband1HiEdit.setAlpha(1.0f);
                        alarm1BreakSwitch.setAlpha(1.0f);
                        break;
                    // Type 4 is the only case that also disables and dims the break switch.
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
                switch (alarm) {
                    case 1:
                        setpoint2LoEdit.setEnabled(false);
                        deadband2LoEdit.setEnabled(false);
                        setpoint2HiEdit.setEnabled(true);
                        deadband2HiEdit.setEnabled(true);
                        alarm2BreakSwitch.setEnabled(true);
                        setpoint2LoEdit.setAlpha(0.5f);
                        deadband2LoEdit.setAlpha(0.5f);
                        setpoint2HiEdit.setAlpha(1.0f);
                        deadband2HiEdit.setAlpha(1.0f);
                        alarm2BreakSwitch.setAlpha(1.0f);
                        break;
                    case 2:
                        setpoint2LoEdit.setEnabled(true);
                        deadband2LoEdit.setEnabled(true);
                        setpoint2HiEdit.setEnabled(false);
                        deadband2HiEdit.setEnabled(false);
                        alarm2BreakSwitch.setEnabled(true);
                        setpoint2LoEdit.setAlpha(1.0f);
                        deadband2LoEdit.setAlpha(1.0f);
                        setpoint2HiEdit.setAlpha(0.5f);
                        deadband2HiEdit.setAlpha(0.5f);
                        alarm2BreakSwitch.setAlpha(1.0f);
                        break;
                    case 3:
                        setpoint2LoEdit.setEnabled(true);
                        deadband2LoEdit.setEnabled(true);
                        setpoint2HiEdit.setEnabled(true);
                        deadband2HiEdit.setEnabled(true);
                        alarm2BreakSwitch.setEnabled(true);
                        setpoint2LoEdit.setAlpha(1.0f);
                        deadband2LoEdit.setAlpha(1.0f);
                        setpoint2HiEdit.setAlpha(1.0f);
                        deadband2HiEdit.setAlpha(1.0f);
                        alarm2BreakSwitch.setAlpha(1.0f);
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

    /**
     * Builds a focus-loss validator for every numeric box from inputType, temperatureUnit and
     * outputType, so those fields must hold current values. With changeLimits true it also
     * replaces the stored input scale with the extended limits. Example for type 1, assuming the
     * conversion returns its value unchanged: base range -200 to 850, span 1050, extension 105,
     * box limits -305 to 955, and deadband limits 0 to 1155.
     */
    private void updateRangesForView(View v, boolean changeLimits) {

        float temp_low = 0f;
        float temp_high = 0f;
        float temp_out_low = 0f;
        float temp_out_high = 0f;

        // Keep track of the valid input range...
        switch (inputType) {
            // Any inputType other than 0 or 1 leaves both base values at 0 before conversion.
            case 0:
                temp_low = -100f;
                temp_high = 200f;
                break;
            case 1:
                temp_low = -200f;
                temp_high = 850f;
                break;
        }

        // The conversion helper gets unit 0 as its second argument and the selected unit as its
        // third. This is the same argument order the unit-change branch uses for the previous unit
        // and the new unit.
        float temp_low_c = (float)converter.convertTemperature(temp_low, 0, temperatureUnit);
        float temp_high_c = (float)converter.convertTemperature(temp_high, 0, temperatureUnit);

        // Extend range temporarily to be off-scale...
        float rangeSize = temp_high_c - temp_low_c;
        rangeSize = rangeSize*0.1f;      // 10 percent range extension...
        // The extension is applied at both ends, so the accepted span is 120 percent of the base
        // span. For type 0 with unchanged values, the limits are -130 to 230.
        float temp_low_ex = temp_low_c - rangeSize;
        float temp_high_ex = temp_high_c + rangeSize;

        // Deadbands are limited to the range from 0 up to the base span plus one extension, not
        // two. For type 0 with unchanged values that is 300 + 30 = 330.
        float requestedSize_ex = (float)(temp_high_c - temp_low_c + rangeSize);

        // Apply to UI...
        setRangeValidator((EditText) v.findViewById(R.id.Input_Zero_Label),temp_low_ex,temp_high_ex);
        setRangeValidator((EditText) v.findViewById(R.id.Input_Full_Label),temp_low_ex,temp_high_ex);

        // Save to Device Properties...
        if (changeLimits) {
            // Only the input scale is stored here; the output scale values in the map are left as
            // they were.
            scaleLow        = temp_low_ex;
            scaleHigh       = temp_high_ex;

            connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
            connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
        }

        // Apply to UI...
        setRangeValidator((EditText) v.findViewById(R.id.Input_Zero_Label),temp_low_ex,temp_high_ex);
        setRangeValidator((EditText) v.findViewById(R.id.Input_Full_Label),temp_low_ex,temp_high_ex);

        // Alarm setpoints and deadbands...

        setRangeValidator((EditText) v.findViewById(R.id.Setpoint1Lo_EditBox), temp_low_ex, temp_high_ex);
        setRangeValidator((EditText) v.findViewById(R.id.Setpoint1Hi_EditBox), temp_low_ex, temp_high_ex);
        setRangeValidator((EditText) v.findViewById(R.id.Deadband1Lo_EditBox), 0, requestedSize_ex);
        setRangeValidator((EditText) v.findViewById(R.id.Deadband1Hi_EditBox), 0, requestedSize_ex);

        setRangeValidator((EditText) v.findViewById(R.id.Setpoint2Lo_EditBox), temp_low_ex, temp_high_ex);
        setRangeValidator((EditText) v.findViewById(R.id.Setpoint2Hi_EditBox), temp_low_ex, temp_high_ex);
        setRangeValidator((EditText) v.findViewById(R.id.Deadband2Lo_EditBox), 0, requestedSize_ex);
        setRangeValidator((EditText) v.findViewById(R.id.Deadband2Hi_EditBox), 0, requestedSize_ex);

        // Keep track of valid output ranges...
        switch (outputType) {
            // Types 0 and 1 share the range 0 to 5. Any other type falls to the default branch and
            // reuses the extended input limits.
            case 0:
                temp_out_low = 0f;
                temp_out_high = 5f;
                break;
            case 1:
                temp_out_low = 0f;
                temp_out_high = 5f;
                break;
            case 2:
                // 1-5V...
                temp_out_low = 1f;
                temp_out_high = 5f;
                break;
            default:
                // Other types keep the extended input range...
                temp_out_low = temp_low_ex;
                temp_out_high = temp_high_ex;
                break;
        }

        // Extend range temporarily to be off-scale...
        rangeSize = temp_out_high - temp_out_low;
        // The extension comes from the output span: 0.5 for 0 to 5, and 0.4 for 1 to 5.
        rangeSize = rangeSize*0.1f;      // 10 percent range extension...

        // Types 0 and 1 extend only the top, giving 0 to 5.5. Type 2 extends both ends, giving 0.6
        // to 5.4. The default case has no branch here, so it keeps the extended input limits
        // unchanged.
        switch (outputType) {
            case 0:
                temp_out_low = temp_out_low;
                temp_out_high = temp_out_high + rangeSize;
                break;
            case 1:
                temp_out_low = temp_out_low;
                temp_out_high = temp_out_high + rangeSize;
                break;
            case 2:
                temp_out_low = temp_out_low - rangeSize;
                temp_out_high = temp_out_high + rangeSize;
                break;
        }

        // Apply to UI...
        setRangeValidator((EditText) v.findViewById(R.id.Output_Zero_Label),temp_out_low,temp_out_high);
        setRangeValidator((EditText) v.findViewById(R.id.Output_Full_Label),temp_out_low,temp_out_high);
        // Both current limits are scaled by four, so for type 0 the current boxes accept 0
        // to 22.
        setRangeValidator((EditText) v.findViewById(R.id.Output_Zero_Current),temp_out_low*4,temp_out_high*4);
        setRangeValidator((EditText) v.findViewById(R.id.Output_Full_Current),temp_out_low*4,temp_out_high*4);

        // Tag name is not clamped...
        attachClampingValidator((EditText) v.findViewById(R.id.TagName_EditBox),0f,0f, false);

    }

    /**
     * Installs a listener that acts only when the box loses focus. It clamps the text to min..max,
     * links the voltage and current boxes by a factor of 4, copies every box into the map with
     * collectFormValues, and redraws from the map unless paused. Example on Output_Zero_Label for
     * type 0: typing 7 becomes "5.5", and the zero current box becomes "22.0".
     */
    private void setRangeValidator (final EditText editText, final float min, final float max) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus is the commit point. Changes to a box reach the map only here,
                // either when the user moves focus or when clearAllFocus clears it.
                if (!hasFocus) {
                    // code to execute when EditText loses focus
                    final float min_value = min;
                    final float max_value = max;
                    float value;

                    // Read the value from the text box
                    value = readFloat(editText);

                    // Replace with proper value if out of bounds.
                    if (value < min_value) {
                        // After clamping, value still holds the typed number, but the linking
                        // steps below call readFloat again and so see the clamped text.
                        // Float.toString gives text such as "-305.0", which parses back unchanged.
                        editText.setText(Float.toString(min_value));
                    }

                    if (value > max_value) {
                        editText.setText(Float.toString(max_value));
                    }

                    // Link the output range to output current
                    if (editText == outputZeroEdit || editText == outputFullEdit){
                        // The test above compares references, so outputZeroEdit and the other
                        // fields must already point at the boxes in this view, as
                        // collectFormValues, clearAllFocus or populateViews set them.
                        outputZeroCurrentEdit.setText(Float.toString(readFloat(outputZeroEdit)*4));
                        outputFullCurrentEdit.setText(Float.toString(readFloat(outputFullEdit)*4));
                    }

                    // Current to voltage divides by 4: typing 10 in the zero current box sets the
                    // zero voltage box to 2.5. This must run before collectFormValues, which reads
                    // only the voltage boxes, and before populateViews rebuilds the current boxes
                    // from the stored voltage times 4.
                    if (editText == outputZeroCurrentEdit || editText == outputFullCurrentEdit){
                        outputZeroEdit.setText(Float.toString(readFloat(outputZeroCurrentEdit)/4));
                        outputFullEdit.setText(Float.toString(readFloat(outputFullCurrentEdit)/4));
                    }

                    // Every box is copied, not only this one, so another box whose text does not
                    // parse is stored as 0 at the same moment.
                    collectFormValues();
                    if (!isUpdating && connectionManager.deviceProperties.get("DEVICE_NAME") != null){
                    }
                    // The redraw reformats every box to three decimals from the map and reapplies
                    // the alarm field states and the carrier setting.
                    if (!isPaused) {
                        populateViews(getView());
                    }


                }
            }
        });
    }

    /**
     * Runs the same steps as setRangeValidator, but clamps only when clampIt is true.
     * updateRangesForView passes false for the tag name, so that box only triggers the copy into
     * the map and the redraw.
     */
    private void attachClampingValidator (final EditText editText, final float min, final float max, boolean clampIt) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // code to execute when EditText loses focus
                    final float min_value = min;
                    final float max_value = max;
                    float value;

                    // Read the value from the text box
                    value = readFloat(editText);

                    // Replace with proper value if out of bounds.
                    if (clampIt) {
                        if (value < min_value) {
                            editText.setText(Float.toString(min_value));
                        }

                        if (value > max_value) {
                            editText.setText(Float.toString(max_value));
                        }
                    }

                    // Link the output range to output current
                    if (editText == outputZeroEdit || editText == outputFullEdit){
                        outputZeroCurrentEdit.setText(Float.toString(readFloat(outputZeroEdit)*4));
                        outputFullCurrentEdit.setText(Float.toString(readFloat(outputFullEdit)*4));
                    }

                    if (editText == outputZeroCurrentEdit || editText == outputFullCurrentEdit){
                        outputZeroEdit.setText(Float.toString(readFloat(outputZeroCurrentEdit)/4));
                        outputFullEdit.setText(Float.toString(readFloat(outputFullCurrentEdit)/4));
                    }

                    collectFormValues();
                    if (!isUpdating && connectionManager.deviceProperties.get("DEVICE_NAME") != null){
                    }
                    if (!isPaused) {
                        populateViews(getView());
                    }
                }
            }
        });
    }

    // Method to adjust fragment to indicate focus no longer inside numeric EditBox objects
    private void clearAllFocus(boolean doingInitialization){

        // Acquire object references...
        inputZeroEdit = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        // References are refreshed here because this method can run from a touch handler before
        // populateViews has set them for the current view.
        inputFullEdit = (EditText) getView().findViewById(R.id.Input_Full_Label);
        outputZeroEdit = (EditText) getView().findViewById(R.id.Output_Zero_Label);
        outputFullEdit = (EditText) getView().findViewById(R.id.Output_Full_Label);
        outputZeroCurrentEdit = (EditText) getView().findViewById(R.id.Output_Zero_Current);
        outputFullCurrentEdit = (EditText) getView().findViewById(R.id.Output_Full_Current);
        tagNameEdit = (EditText) getView().findViewById(R.id.TagName_EditBox);

        // isUpdating holds the argument while the boxes lose focus. Clearing focus on the box that
        // has it runs that box's focus listener, which commits its value to the map and may
        // redraw.
        isUpdating = doingInitialization;

        // Clear focus...
        inputZeroEdit.clearFocus();
        inputFullEdit.clearFocus();
        outputZeroEdit.clearFocus();
        outputFullEdit.clearFocus();
        outputZeroCurrentEdit.clearFocus();
        outputFullCurrentEdit.clearFocus();
        tagNameEdit.clearFocus();

        // Acquire object references...
        setpoint1LoEdit    = (EditText) getView().findViewById(R.id.Setpoint1Lo_EditBox);
        setpoint1HiEdit    = (EditText) getView().findViewById(R.id.Setpoint1Hi_EditBox);
        deadband1LoEdit    = (EditText) getView().findViewById(R.id.Deadband1Lo_EditBox);
        deadband1HiEdit    = (EditText) getView().findViewById(R.id.Deadband1Hi_EditBox);
        setpoint2LoEdit    = (EditText) getView().findViewById(R.id.Setpoint2Lo_EditBox);
        setpoint2HiEdit    = (EditText) getView().findViewById(R.id.Setpoint2Hi_EditBox);
        deadband2LoEdit    = (EditText) getView().findViewById(R.id.Deadband2Lo_EditBox);
        deadband2HiEdit    = (EditText) getView().findViewById(R.id.Deadband2Hi_EditBox);

        // Clear focus...
        setpoint1LoEdit.clearFocus();
        setpoint1HiEdit.clearFocus();
        deadband1LoEdit.clearFocus();
        deadband1HiEdit.clearFocus();
        setpoint2LoEdit.clearFocus();
        setpoint2HiEdit.clearFocus();
        deadband2LoEdit.clearFocus();
        deadband2HiEdit.clearFocus();

        // Reset to false whatever the argument was.
        isUpdating = false;

    }

    /**
     * The enabled state is set on the container and all of its children. Alpha 0 makes
     * the whole area fully transparent, unlike the 0.5 dimming used on single alarm fields.
     */
    private void setAlarmAreaEnabled (boolean enabled, View v) {

        setViewTreeEnabled(v.findViewById(R.id.Alarm_Area), enabled);
        // Enabling the whole tree turns on every alarm control, so the per-type states are applied
        // afterwards to disable the pairs that the type leaves out. When disabling, the tree is
        // already fully off, so no per-type states are applied.
        if (enabled) {
            updateAlarmFieldStates(alarm1Type, 1);
            updateAlarmFieldStates(alarm2Type, 2);
        }

        // Controls display darkness doesn't physically disable...
        float alpha = 0f;
        if (enabled){
           alpha = 1f;
        }

        v.findViewById(R.id.Alarm_Area).setAlpha(alpha);

    }

    private void setViewTreeEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        // Recurses depth first through ViewGroup children, so nested layouts inside the alarm area
        // are covered as well; a plain view ends the recursion.
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                setViewTreeEnabled(((ViewGroup) view).getChildAt(index), enabled);
            }
        }
    }

    /**
     * Gives the custom buttons pressed feedback through the background colour, and returns true
     * only for an up or pointer-up event that ends inside the button. Every event first commits
     * any focused box through clearAllFocus(true), so a dialog opened on success sees current
     * values in the map.
     */
    private boolean handleButtonTouch(View v, MotionEvent event){

        // Boolean field for operation success...
        boolean success = false;

        // Clear all focus items...
        clearAllFocus(true);

        // Any other action, such as a hover event, changes nothing and returns false.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                v.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_MOVE:
                // Determine if touch rests on the button...
                Rect outRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                // The Rect is in parent coordinates, while getX and getY are relative to the view,
                // so getLeft and getTop are added. Example: for a button spanning left 100 to 300
                // and top 50 to 110, a touch at local (20, 30) tests (120, 80) and is inside,
                // while local (-5, 10) tests (95, 60) and is outside.
                if (!outRect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                    // Moving off the button restores the released colour; moving back onto it does
                    // not set the pressed colour again.
                    v.setBackgroundColor(0xFFFFFFFF);
                }
                break;
            case MotionEvent.ACTION_UP:
                // The colour resets whether or not the release counts as a tap.
                v.setBackgroundColor(0xFFFFFFFF);
                // Determine if touch rests on the button...
                outRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                if (outRect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                    success = true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                v.setBackgroundColor(0xFFFFFFFF);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                v.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Pointer-up is tested like up with getX() and getY(), which report the first
                // pointer of the event.
                v.setBackgroundColor(0xFFFFFFFF);
                // Determine if touch rests on the button...
                outRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                if (outRect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                    success = true;
                }
                break;
        }

        return success;

    }

    /* This runnable will be called when the device hasn't responded within defined period,
     * indicating a communications issue. */
    Runnable timeoutRunnable = new Runnable() {
        // Posted 1500 ms after each Read or Write click, and removed when any DATAUPDATE arrives.
        // isAdded is checked first because getResources fails once the fragment is detached.
        @Override
        public void run() {
            // The device has not responded, so alert the user...
            if (isAdded()) {
                sendStatus(getResources().getString(R.string.Error));
            }
        }
    };

    /**
     * The status text goes out as a broadcast under com.galtatec.intent.STATUS with extra STATUS.
     * This class does not display it itself.
     */
    private void sendStatus(String message){

        // Update latest network status...
        Intent statusIntent = new Intent("com.galtatec.intent.STATUS");
        statusIntent.putExtra("STATUS", message);
        // Callers reach this while the fragment is attached: the timeout checks isAdded, and the
        // receiver is registered only while the fragment is resumed.
        getActivity().sendBroadcast(statusIntent);

    }

    /**
     * Relies on onCreate having already set connectionManager. Validators are built before
     * populateViews, so they use whatever inputType, temperatureUnit and outputType the fields
     * hold at that point, which is 0 for a new instance, until onResume rebuilds them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_ub34_accessory,container,false);

        // Apply valid ranges to the edit boxes...
        updateRangesForView(rootView, false);

        // populateViews runs here only when a device is selected. It sets the carrier switch
        // before that switch's change listener is attached below, so this first setChecked does
        // not run the listener.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
            populateViews(rootView);
        }

        // Handle event when button is pushed for launching Input Type choices dialog box...
        rootView.findViewById(R.id.Input_Type_Button).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // onTouch returns true for every event, so this listener receives the whole
                // gesture. handleButtonTouch decides whether the gesture counts as a tap.
                if (handleButtonTouch (v, event) ) {

                    // No click listener is attached, so performClick only produces the standard
                    // click side effects, such as accessibility events.
                    v.performClick();

                    // Inform application to launch a popup dialog and give custom list choices...
                    Intent dialogIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    if (temperatureUnit == 0) {               // 0=celsius, 1=fahrenheit
                        dialogIntent.putExtra("StringListId", R.array.Input_Type_uB34_C);
                    }
                    else {
                        dialogIntent.putExtra("StringListId", R.array.Input_Type_uB34_F);
                    }
                    // Request code 0 returns to the input-type branch of onActivityResult. The
                    // list offered depends on the stored unit, matching the array that
                    // populateViews uses for the label.
                    dialogIntent.putExtra("SelectedItem", (int) inputType);
                    dialogIntent.putExtra("Header", "Input Type Options");

                    // Popup intent dialog box...
                    startActivityForResult(dialogIntent, 0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);

                }

                return true;

            }

        });

        // Handle event when button is pushed for launching Break Direction choices dialog box...
        rootView.findViewById(R.id.Output_Break_Button).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (handleButtonTouch (v, event) ) {

                    v.performClick();

                    // Inform application to launch a popup dialog and give custom list choices...
                    Intent dialogIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    // Request code 3 returns to the break-direction branch, which stores the index
                    // as a Short.
                    dialogIntent.putExtra("StringListId", R.array.Output_Break_uB34);
                    dialogIntent.putExtra("SelectedItem", (int) breakDirection);
                    dialogIntent.putExtra("Header", "Break Direction Options");

                    // Popup intent dialog box...
                    startActivityForResult(dialogIntent, 3);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);

                }

                return true;

            }

        });

        // Handle event when button is pushed for launching Temp Units choices dialog box...
        rootView.findViewById(R.id.Unit_Button).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (handleButtonTouch (v, event) ) {

                    v.performClick();

                    // Inform application to launch a popup dialog and give custom list choices...
                    Intent dialogIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    // Request code 4 returns to the unit branch, which converts every stored
                    // temperature from the old unit to the new one.
                    dialogIntent.putExtra("StringListId", R.array.Temp_Units_uB34);
                    dialogIntent.putExtra("SelectedItem", (int)temperatureUnit);
                    dialogIntent.putExtra("Header", "Temperature Unit Options");

                    // Popup intent dialog box...
                    startActivityForResult(dialogIntent, 4);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);

                }

                return true;

            }

        });

        // Handle event when button is pushed for Requesting a read from the module...
        rootView.findViewById(R.id.Read_Config).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Requests a read. The reply arrives as a DATAUPDATE broadcast, and the timeout
                // posts an error status if no reply comes within 1500 ms.
                converter.requestConfig();
                // Removing before posting leaves only one pending timeout, however often the
                // button is pressed.
                handler.removeCallbacks(timeoutRunnable);
                handler.postDelayed(timeoutRunnable, 1500);

            }

        });

        rootView.findViewById(R.id.Write_Config).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Commits any box still being edited into the map before the write reads it.
                clearAllFocus(true);

                // These fixed values are put into the map just before writeConfig, replacing
                // whatever was stored under these keys.
                connectionManager.deviceProperties.put("ALARM_ENABLE",0);
                connectionManager.deviceProperties.put("ALARM_REVERSE",0);
                connectionManager.deviceProperties.put("OUTPUT_TYPE", (byte) 1);

                // Uses the same 1500 ms timeout as the Read button; a type 1 DATAUPDATE reports
                // the outcome.
                converter.writeConfig();

                handler.removeCallbacks(timeoutRunnable);
                handler.postDelayed(timeoutRunnable, 1500);

            }

        });

        // Handle event when button is pushed for launching output range choices dialog box...
        rootView.findViewById(R.id.Output_Range_Button).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (handleButtonTouch (v, event) ) {

                    v.performClick();

                    // Inform application to launch a popup dialog and give custom list choices...
                    Intent dialogIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    // Request code 2 returns to the output branch, which also sets the voltage
                    // scale for the chosen type.
                    dialogIntent.putExtra("StringListId", R.array.Output_Type_UBTA);
                    dialogIntent.putExtra("SelectedItem", (int)outputType);
                    dialogIntent.putExtra("Header", "Output Type Options");

                    // Popup intent dialog box...
                    startActivityForResult(dialogIntent, 2);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);

                }

                return true;

            }

        });

        // Carrier Attached switch handler...
        carrierAttachedSwitch = (Switch) rootView.findViewById(R.id.Carrier_Attached);

        // Runs only when the checked state changes, including when populateViews calls setChecked
        // after this listener is attached.
        carrierAttachedSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Update UI to enable/disable the alarm area of the view...
                carrierAttached = isChecked;
                connectionManager.deviceProperties.put("CARRIER_ATTACHED", carrierAttached);
                setAlarmAreaEnabled(isChecked, rootView);

            }
        });

        rootView.findViewById(R.id.Alarm1_Enable_Button).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (handleButtonTouch (v, event) ) {

                    v.performClick();

                    // Inform application to launch a popup dialog and give custom list choices...
                    Intent dialogIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    dialogIntent.putExtra("StringListId", R.array.Alarm_Carrier_Type);
                    // Stored types start at 1 and list indexes start at 0, so a stored 0, meaning
                    // no type yet, opens the dialog with the first item marked.
                    int choiceIndex = alarm1Type - 1;
                    if ( choiceIndex < 0 ){
                        choiceIndex = 0;
                    }
                    dialogIntent.putExtra("SelectedItem", choiceIndex);
                    dialogIntent.putExtra("Header", "Carrier Alarm 1 Options");

                    // Popup intent dialog box...
                    startActivityForResult(dialogIntent, 5);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);

                }

                return true;

            }

        });

        rootView.findViewById(R.id.Alarm2_Enable_Button).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (handleButtonTouch (v, event) ) {

                    v.performClick();

                    // Inform application to launch a popup dialog and give custom list choices...
                    Intent dialogIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    dialogIntent.putExtra("StringListId", R.array.Alarm_Carrier_Type);
                    // Same offset as for alarm 1: a stored type of 3 opens the list at index 2.
                    int choiceIndex = alarm2Type - 1;
                    if (choiceIndex < 0) {
                        choiceIndex = 0;
                    }
                    dialogIntent.putExtra("SelectedItem", choiceIndex);
                    dialogIntent.putExtra("Header", "Carrier Alarm 2 Options");

                    // Popup intent dialog box...
                    startActivityForResult(dialogIntent, 6);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);

                }

                return true;

            }

        });

        // Alarm switch handlers...
        alarm1BreakSwitch = (Switch) rootView.findViewById(R.id.Alarm1_Break);

        // Only the field and the map entry change here. populateViews sets this switch from
        // TA1_REVERSE, which runs this listener again whenever the state differs.
        alarm1BreakSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    alarm1Reverse = 1;
                    connectionManager.deviceProperties.put("TA1_REVERSE", alarm1Reverse);
                }
                else
                {
                    alarm1Reverse = 0;
                    connectionManager.deviceProperties.put("TA1_REVERSE", alarm1Reverse);
                }

            }
        });

        alarm2BreakSwitch = (Switch) rootView.findViewById(R.id.Alarm2_Break);

        alarm2BreakSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    alarm2Reverse = 1;
                    connectionManager.deviceProperties.put("TA2_REVERSE", alarm2Reverse);
                }
                else
                {
                    alarm2Reverse = 0;
                    connectionManager.deviceProperties.put("TA2_REVERSE", alarm2Reverse);
                }

            }
        });

        return rootView;

    }

    /**
     * Only RESULT_OK results are applied, and each request code selects one branch: 0 input type,
     * 1 filter, 2 output type, 3 break direction, 4 unit, 5 and 6 the carrier alarm types. Every
     * accepted result ends with populateViews, which reloads all fields from the map.
     */
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {

        // Pass on to parent...
        super.onActivityResult(requestCode, resultCode, data);

        // Check if result is defined and that there is data package. Must convert to integer value
        // from double value; requestCode used when multiple drop downs...
        if (resultCode == android.app.Activity.RESULT_OK) {

            // The returned index is cast to byte, so the map holds a Byte that matches the cast in
            // populateViews.
            if (requestCode == 0) {
                // Input Type
                inputType = (byte)data.getIntExtra("ReturnSelected", 0);

                // Update Device Properties with new selected item...
                connectionManager.deviceProperties.put("INPUT_TYPE", inputType);

                // Rebuilds the validators for the new type and stores the extended limits; the
                // switch below then narrows the stored limits.
                updateRangesForView(getView(),true);

                // This runs after updateRangesForView stored the extended, unit-converted limits,
                // and it replaces them with the plain range for the type in the selected unit, such
                // as -100 and 200 for type 0 in unit 0. The edit-box validators keep the extended
                // limits. For any other type this switch leaves what updateRangesForView stored.
                switch (inputType) {
                    case 0:
                        scaleLow        = (float)converter.convertTemperature(-100f, 0, temperatureUnit);
                        scaleHigh       = (float)converter.convertTemperature(200f, 0, temperatureUnit);
                        break;
                    case 1:
                        scaleLow        = (float)converter.convertTemperature(-200f, 0, temperatureUnit);
                        scaleHigh       = (float)converter.convertTemperature(850f, 0, temperatureUnit);
                        break;
                }

                connectionManager.deviceProperties.put("SCALE_LOW",scaleLow);
                connectionManager.deviceProperties.put("SCALE_HIGH",scaleHigh);

            }

            // The filter index is stored as a Byte; populateViews reads it back into filterLevel.
            if (requestCode == 1) {
                // Filter
                filterLevel = (byte)data.getIntExtra("ReturnSelected", 0);

                // Update Device Properties with new selected item...
                connectionManager.deviceProperties.put("FILTER_LEVEL", filterLevel);

            }

            if (requestCode == 2) {
                // Output range
                outputType = (byte)data.getIntExtra("ReturnSelected", 0);

                // Any other type leaves the previous output scale in place. Output validators are
                // rebuilt by updateRangesForView in onResume and after a successful read, not in
                // this branch.
                switch (outputType) {
                    case 0:
                        scaleOutLow         = 0f;
                        scaleOutHigh        = 5f;
                        break;
                    case 1:
                        scaleOutLow         = 0f;
                        scaleOutHigh        = 5f;
                        break;
                    case 2:
                        // 1-5V
                        scaleOutLow         = 1f;
                        scaleOutHigh        = 5f;
                        break;
                }

                // populateViews reads this entry back as a Byte and uses it as an index into
                // Output_Type_UBTA, so the value must fit that array.
                connectionManager.deviceProperties.put("OUTPUT_TYPE_UBTA", outputType);
                connectionManager.deviceProperties.put("SCALE_OUT_LOW",scaleOutLow);
                connectionManager.deviceProperties.put("SCALE_OUT_HIGH",scaleOutHigh);

            }

            // The cast to short makes the map hold a Short, which populateViews requires when it
            // reads BREAK_DIRECTION.
            if (requestCode == 3){
                // Break direction
                breakDirection = (short)data.getIntExtra("ReturnSelected",0);

                // Update Device Properties with new selected item...
                connectionManager.deviceProperties.put("BREAK_DIRECTION",breakDirection);

            }

            if (requestCode == 4){
                // Temperature units
                short previousTemperatureUnit = temperatureUnit;
                temperatureUnit = (short)data.getIntExtra("ReturnSelected",0);

                // Update Device Properties with new selected item...
                connectionManager.deviceProperties.put("TEMPERATURE_UNIT",(short)temperatureUnit);

                // Stores extended limits in the new unit; the converted box values written just
                // below replace them.
                updateRangesForView(getView(),true);

                // Acquire object references...
                inputZeroEdit       = (EditText) getView().findViewById(R.id.Input_Zero_Label);
                inputFullEdit       = (EditText) getView().findViewById(R.id.Input_Full_Label);

                // The boxes still show old-unit text because populateViews has not run yet. They
                // are therefore converted from previousTemperatureUnit to temperatureUnit, which
                // keeps a user's custom scale rather than resetting it.
                double convertedValue = converter.convertTemperature(readFloat(inputZeroEdit), previousTemperatureUnit, temperatureUnit);
                double convertedValue2 = converter.convertTemperature(readFloat(inputFullEdit), previousTemperatureUnit, temperatureUnit);

                scaleLow       = (float)convertedValue;
                scaleHigh      = (float)convertedValue2;
                connectionManager.deviceProperties.put("SCALE_LOW",scaleLow);
                connectionManager.deviceProperties.put("SCALE_HIGH",scaleHigh);

                // Alarm levels...
                double setpoint1LoD = converter.convertTemperature(readFloat(setpoint1LoEdit), previousTemperatureUnit, temperatureUnit);
                double setpoint1HiD = converter.convertTemperature(readFloat(setpoint1HiEdit), previousTemperatureUnit, temperatureUnit);
                double setpoint2LoD = converter.convertTemperature(readFloat(setpoint2LoEdit), previousTemperatureUnit, temperatureUnit);
                double setpoint2HiD = converter.convertTemperature(readFloat(setpoint2HiEdit), previousTemperatureUnit, temperatureUnit);

                // The deadbands are simple temperature adjustments...
                double deadband1LoD = readFloat(deadband1LoEdit);
                double deadband1HiD = readFloat(deadband1HiEdit);
                double deadband2LoD = readFloat(deadband2LoEdit);
                double deadband2HiD = readFloat(deadband2HiEdit);

                // Deadbands are differences, so only a scale factor applies, with no offset.
                // Example: 10 in unit 0 becomes 18 when switching to unit 1, and 18 in unit 1
                // becomes 10 when switching back. Picking unit 1 again while already in unit 1
                // applies both factors and leaves 18.
                if (temperatureUnit == 1){
                    deadband1LoD = deadband1LoD * 9.0 / 5.0;
                    deadband1HiD = deadband1HiD * 9.0 / 5.0;
                    deadband2LoD = deadband2LoD * 9.0 / 5.0;
                    deadband2HiD = deadband2HiD * 9.0 / 5.0;
                }

                if (previousTemperatureUnit == 1){
                    deadband1LoD = deadband1LoD * 5.0 / 9.0;
                    deadband1HiD = deadband1HiD * 5.0 / 9.0;
                    deadband2LoD = deadband2LoD * 5.0 / 9.0;
                    deadband2HiD = deadband2HiD * 5.0 / 9.0;
                }

                // Narrowed to float before storing, so the map keeps Float values for the casts in
                // populateViews.
                setpoint1Lo = (float)setpoint1LoD;
                setpoint1Hi = (float)setpoint1HiD;
                setpoint2Lo = (float)setpoint2LoD;
                setpoint2Hi = (float)setpoint2HiD;

                deadband1Lo = (float)deadband1LoD;
                deadband1Hi = (float)deadband1HiD;
                deadband2Lo = (float)deadband2LoD;
                deadband2Hi = (float)deadband2HiD;

                connectionManager.deviceProperties.put("TA1_SETPOINT_LO",setpoint1Lo);
                connectionManager.deviceProperties.put("TA1_SETPOINT_HI",setpoint1Hi);
                connectionManager.deviceProperties.put("TA1_DEADBAND_LO",deadband1Lo);
                connectionManager.deviceProperties.put("TA1_DEADBAND_HI",deadband1Hi);
                connectionManager.deviceProperties.put("TA2_SETPOINT_LO",setpoint2Lo);
                connectionManager.deviceProperties.put("TA2_SETPOINT_HI",setpoint2Hi);
                connectionManager.deviceProperties.put("TA2_DEADBAND_LO",deadband2Lo);
                connectionManager.deviceProperties.put("TA2_DEADBAND_HI",deadband2Hi);

                // The Configuration tab's alarm setpoint and deadband are held in the shown unit too...
                double setpointD = converter.convertTemperature((Float)connectionManager.deviceProperties.get("SETPOINT"), previousTemperatureUnit, temperatureUnit);
                // The deadband follows the same factor rules as the alarm deadbands: times 9/5
                // into unit 1, and times 5/9 out of it.
                double deadbandD = (Float)connectionManager.deviceProperties.get("DEADBAND");
                if (temperatureUnit == 1){
                    deadbandD = deadbandD * 9.0 / 5.0;
                }
                if (previousTemperatureUnit == 1){
                    deadbandD = deadbandD * 5.0 / 9.0;
                }
                connectionManager.deviceProperties.put("SETPOINT",(float)setpointD);
                connectionManager.deviceProperties.put("DEADBAND",(float)deadbandD);

            }

            // alarm1Type keeps the raw list index until populateViews below reloads TA1_TYPE,
            // which is the index plus one. Example: picking the third item stores 3, which
            // updateAlarmFieldStates treats as both pairs enabled.
            if (requestCode == 5) {
                // Carrier Alarm 1 type
                alarm1Type = (byte)data.getIntExtra("ReturnSelected", 0);

                // Update Device Properties with new selected item...
                connectionManager.deviceProperties.put("TA1_TYPE", (byte)(alarm1Type + 1) );

            }

            // Same offset as alarm 1: the list index plus one goes under TA2_TYPE.
            if (requestCode == 6) {
                // Carrier Alarm 2 type
                alarm2Type = (byte)data.getIntExtra("ReturnSelected", 0);

                // Update Device Properties with new selected item...
                connectionManager.deviceProperties.put("TA2_TYPE", (byte)(alarm2Type + 1) );

            }

            // Update views...
            populateViews(getView());
        }
    }

    /**
     * Runs before onCreateView, so connectionManager is set before the view code uses it.
     * INITIALIZED lives in the application's map, so defaults are loaded and a read is requested
     * only while that key is absent.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {

        // Pass on to parent...
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Acquire application controller...
        connectionManager = (ConnectionManager) getActivity().getApplication();

        // Check initialization...
        if (!isInitialized()){

            converter.loadDefaults();

            converter.requestConfig();

            connectionManager.deviceProperties.put("INITIALIZED",true);

        }

    }

    /**
     * Copies every map entry this screen uses into fields and widgets. Each cast requires a
     * present key of the exact boxed type (Byte, Short, Float, Boolean or String), and each index
     * into a label array must fit that array. Numbers are formatted in the default locale with
     * three decimals, so -130 shows as "-130.000" or "-130,000".
     */
    public void populateViews (View v) {

        inputType = (Byte)connectionManager.deviceProperties.get("INPUT_TYPE");
        filterLevel = (Byte)connectionManager.deviceProperties.get("FILTER_LEVEL");
        auxIndexA = 0;
        auxIndexB = 0;
        setpoint = (Float)connectionManager.deviceProperties.get("SETPOINT");
        deadband = (Float)connectionManager.deviceProperties.get("DEADBAND");

        tagName = (String)connectionManager.deviceProperties.get("TAGNAME");

        scaleLow = (Float)connectionManager.deviceProperties.get("SCALE_LOW");
        scaleHigh = (Float)connectionManager.deviceProperties.get("SCALE_HIGH");
        temperatureUnit = (Short)connectionManager.deviceProperties.get("TEMPERATURE_UNIT");

        scaleOutLow = (Float)connectionManager.deviceProperties.get("SCALE_OUT_LOW");
        // A negative stored output low is held as 0 in the field and shown as 0.000. The map keeps
        // the negative value until the next collectFormValues reads the box.
        if ( scaleOutLow < 0f ){
            scaleOutLow = 0f;       // In case
        }
        scaleOutHigh = (Float)connectionManager.deviceProperties.get("SCALE_OUT_HIGH");
        outputType = (Byte)connectionManager.deviceProperties.get("OUTPUT_TYPE_UBTA");
        breakDirection = (Short)connectionManager.deviceProperties.get("BREAK_DIRECTION");

        // Resource object...
        Resources resources = getResources();

        // This memory block of option labels is available to all objects...
        if (temperatureUnit == 0) {                 // 0=celsius, 1=fahrenheit
            optionLabels = resources.getStringArray(R.array.Input_Type_uB34_C);
        }
        else {
            optionLabels = resources.getStringArray(R.array.Input_Type_uB34_F);
        }

        TextView inputTypeButton = (TextView) v.findViewById(R.id.Input_Type_TextView);
        inputTypeButton.setText(optionLabels[inputType]);

        // Update output range...
        optionLabels = resources.getStringArray(R.array.Output_Type_UBTA);
        TextView outputRangeButton = (TextView) v.findViewById(R.id.Output_Range_TextView);
        outputRangeButton.setText(optionLabels[outputType]);

        // Update break direction...
        optionLabels = resources.getStringArray(R.array.Output_Break_uB34);
        TextView breakDirectionButton = (TextView) v.findViewById(R.id.Output_Break_TextView);
        breakDirectionButton.setText(optionLabels[breakDirection]);

        optionLabels = resources.getStringArray(R.array.Temp_Units_uB34);
        TextView temperatureUnitButton = (TextView) v.findViewById(R.id.Temp_Units_TextView);
        temperatureUnitButton.setText(optionLabels[temperatureUnit]);

        int temp_unit = 0;
        TextView temp_label;
        optionLabels = resources.getStringArray(R.array.Poll_Units_uB34);
        // Both unit labels beside the input boxes get the same entry, chosen by the unit code.
        for (int i = 0; i<2; i++) {

            if (i == 0) {
                temp_label = (TextView) v.findViewById(R.id.Input_Zero_Unit_Label);     // Left side label
            }
            else {
                temp_label = (TextView) v.findViewById(R.id.Input_Full_Unit_Label);     // Right side control
            }

            temp_label.setText(optionLabels[temperatureUnit]);
        }

        // The output unit labels always use entry 0 of Poll_Units_uB31, whatever the output type.
        optionLabels = resources.getStringArray(R.array.Poll_Units_uB31);
        temp_unit = 0;

        temp_label = (TextView) v.findViewById(R.id.Output_Full_Unit_Label);
        temp_label.setText(optionLabels[temp_unit]);
        temp_label = (TextView) v.findViewById(R.id.Output_Zero_Unit_Label);
        temp_label.setText(optionLabels[temp_unit]);
        // These two boxes get " V" first; the formatted numbers set further down replace it.
        temp_label = (TextView) v.findViewById(R.id.Output_Zero_Label);
        temp_label.setText(" V");
        temp_label = (TextView) v.findViewById(R.id.Output_Full_Label);
        temp_label.setText(" V");

        // Third, update values in EditBox fields...
        String scaleLowStr = String.format(Locale.getDefault(), "%.3f", scaleLow);
        inputZeroEdit = (EditText) v.findViewById(R.id.Input_Zero_Label);
        inputZeroEdit.setText("" + scaleLowStr);

        String scaleHighStr = String.format(Locale.getDefault(), "%.3f", scaleHigh);
        inputFullEdit = (EditText) v.findViewById(R.id.Input_Full_Label);
        inputFullEdit.setText("" + scaleHighStr);

        String scaleLowOutStr = String.format(Locale.getDefault(), "%.3f", scaleOutLow);
        outputZeroEdit = (EditText) v.findViewById(R.id.Output_Zero_Label);
        outputZeroEdit.setText("" + scaleLowOutStr);

        String scaleHighOutStr = String.format(Locale.getDefault(), "%.3f", scaleOutHigh);
        outputFullEdit = (EditText) v.findViewById(R.id.Output_Full_Label);
        outputFullEdit.setText("" + scaleHighOutStr);

        // The current boxes always show the voltage values times 4, so a stored range of 1 to 5
        // shows as 4.000 to 20.000.
        String scaleLowCurrent = String.format(Locale.getDefault(), "%.3f", scaleOutLow*4);
        outputZeroCurrentEdit = (EditText) v.findViewById(R.id.Output_Zero_Current);
        outputZeroCurrentEdit.setText("" + scaleLowCurrent);

        String scaleHighCurrent = String.format(Locale.getDefault(), "%.3f", scaleOutHigh*4);
        outputFullCurrentEdit = (EditText) v.findViewById(R.id.Output_Full_Current);
        outputFullCurrentEdit.setText("" + scaleHighCurrent);

        // The tag name is user text, not a format pattern...
        String tagNameStr = tagName;
        tagNameEdit = (EditText) v.findViewById(R.id.TagName_EditBox);
        tagNameEdit.setText("" + tagNameStr);

        // Carrier alarm stuff...
        carrierAttached = (Boolean)connectionManager.deviceProperties.get("CARRIER_ATTACHED");

        // setChecked here runs the change listener only if the state differs and onCreateView has
        // already attached the listener.
        Switch carrierAttachedSwitch = (Switch) v.findViewById(R.id.Carrier_Attached);
        carrierAttachedSwitch.setChecked(carrierAttached);

        alarm1Type = (Byte)connectionManager.deviceProperties.get("TA1_TYPE");
        alarm1Reverse = (Byte)connectionManager.deviceProperties.get("TA1_REVERSE");
        setpoint1Lo = (Float)connectionManager.deviceProperties.get("TA1_SETPOINT_LO");
        setpoint1Hi = (Float)connectionManager.deviceProperties.get("TA1_SETPOINT_HI");
        deadband1Lo = (Float)connectionManager.deviceProperties.get("TA1_DEADBAND_LO");
        deadband1Hi = (Float)connectionManager.deviceProperties.get("TA1_DEADBAND_HI");
        alarm2Type = (Byte)connectionManager.deviceProperties.get("TA2_TYPE");
        alarm2Reverse = (Byte)connectionManager.deviceProperties.get("TA2_REVERSE");
        setpoint2Lo = (Float)connectionManager.deviceProperties.get("TA2_SETPOINT_LO");
        setpoint2Hi = (Float)connectionManager.deviceProperties.get("TA2_SETPOINT_HI");
        deadband2Lo = (Float)connectionManager.deviceProperties.get("TA2_DEADBAND_LO");
        deadband2Hi = (Float)connectionManager.deviceProperties.get("TA2_DEADBAND_HI");

        optionLabels = resources.getStringArray(R.array.Alarm_Carrier_Type);
        // Stored types start at 1, so a type of 0 or below shows "Select" instead of a label.
        int alarmIndex = alarm1Type - 1;

        TextView alarmEnableButton = (TextView) v.findViewById(R.id.Alarm1_Enable_TextView);
        if ( alarmIndex < 0 ){
            alarmEnableButton.setText ("Select");
        }
        else {
            alarmEnableButton.setText(optionLabels[alarmIndex]);
        }

        alarmIndex = alarm2Type - 1;
        alarmEnableButton = (TextView) v.findViewById(R.id.Alarm2_Enable_TextView);
        if ( alarmIndex < 0 ){
            alarmEnableButton.setText ("Select");
        }
        else {
            alarmEnableButton.setText(optionLabels[alarmIndex]);
        }

        Switch alarm1BreakSwitch = (Switch) v.findViewById(R.id.Alarm1_Break);
        // Any value other than 1 shows the switch off.
        if (alarm1Reverse == 1){
            alarm1BreakSwitch.setChecked(true);
        }
        else {
            alarm1BreakSwitch.setChecked(false);
        }

        Switch alarm2BreakSwitch = (Switch) v.findViewById(R.id.Alarm2_Break);
        if (alarm2Reverse == 1){
            alarm2BreakSwitch.setChecked(true);
        }
        else {
            alarm2BreakSwitch.setChecked(false);
        }

        optionLabels = resources.getStringArray(R.array.Poll_Units_uB34);
        TextView temp_label_setpoint1Lo = (TextView) v.findViewById(R.id.Setpoint1_Unit_Label);
        temp_label_setpoint1Lo.setText(optionLabels[temperatureUnit]);
        TextView temp_label_deadband1Lo = (TextView) v.findViewById(R.id.Deadband1_Unit_Label);
        temp_label_deadband1Lo.setText(optionLabels[temperatureUnit]);

        TextView temp_label_setpoint2Lo = (TextView) v.findViewById(R.id.Setpoint2_Unit_Label);
        temp_label_setpoint2Lo.setText(optionLabels[temperatureUnit]);
        TextView temp_label_deadband2Lo = (TextView) v.findViewById(R.id.Deadband2_Unit_Label);
        temp_label_deadband2Lo.setText(optionLabels[temperatureUnit]);

        setpoint1LoEdit = (EditText) v.findViewById(R.id.Setpoint1Lo_EditBox);
        setpoint1HiEdit = (EditText) v.findViewById(R.id.Setpoint1Hi_EditBox);
        deadband1LoEdit = (EditText) v.findViewById(R.id.Deadband1Lo_EditBox);
        deadband1HiEdit = (EditText) v.findViewById(R.id.Deadband1Hi_EditBox);
        setpoint2LoEdit = (EditText) v.findViewById(R.id.Setpoint2Lo_EditBox);
        setpoint2HiEdit = (EditText) v.findViewById(R.id.Setpoint2Hi_EditBox);
        deadband2LoEdit = (EditText) v.findViewById(R.id.Deadband2Lo_EditBox);
        deadband2HiEdit = (EditText) v.findViewById(R.id.Deadband2Hi_EditBox);

        // Refreshes the fields that updateAlarmFieldStates uses, so the calls below act on this
        // view's switches.
        this.alarm1BreakSwitch = (Switch) v.findViewById(R.id.Alarm1_Break);
        this.alarm2BreakSwitch = (Switch) v.findViewById(R.id.Alarm2_Break);

        String setpoint1LoStr = String.format(Locale.getDefault(), "%.3f", setpoint1Lo);
        setpoint1LoEdit.setText(setpoint1LoStr);

        String setpoint1HiStr = String.format(Locale.getDefault(), "%.3f", setpoint1Hi);
        setpoint1HiEdit.setText(setpoint1HiStr);

        String deadband1LoStr = String.format(Locale.getDefault(), "%.3f", deadband1Lo);
        deadband1LoEdit.setText(deadband1LoStr);

        String deadband1HiStr = String.format(Locale.getDefault(), "%.3f", deadband1Hi);
        deadband1HiEdit.setText(deadband1HiStr);

        String setpoint2LoStr = String.format(Locale.getDefault(), "%.3f", setpoint2Lo);
        setpoint2LoEdit.setText(setpoint2LoStr);

        String setpoint2HiStr = String.format(Locale.getDefault(), "%.3f", setpoint2Hi);
        setpoint2HiEdit.setText(setpoint2HiStr);

        String deadband2LoStr = String.format(Locale.getDefault(), "%.3f", deadband2Lo);
        deadband2LoEdit.setText(deadband2LoStr);

        String deadband2HiStr = String.format(Locale.getDefault(), "%.3f", deadband2Hi);
        deadband2HiEdit.setText(deadband2HiStr);

        carrierAttachedSwitch = (Switch) v.findViewById(R.id.Carrier_Attached);
        // The per-type states are applied first. setAlarmAreaEnabled then applies the carrier
        // setting over them, and reapplies them when the area is enabled.
        updateAlarmFieldStates(alarm1Type, 1);
        updateAlarmFieldStates(alarm2Type, 2);
        carrierAttachedSwitch.setChecked(carrierAttached);
        setAlarmAreaEnabled(carrierAttached, v);


    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Keep keyboard from pushing up screen when a user sees focus on a control...
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides any keyboard shown for this view's window once the activity exists; the view has
        // been created by this point.
        mgr.hideSoftInputFromWindow(getView().getWindowToken(), 0);

    }

    /**
     * When the fragment stops being visible, clearing focus commits any box still being edited.
     * The isResumed check means getView() exists, and passing false leaves isUpdating off during
     * the commit.
     */
    @Override
    public void setUserVisibleHint (final boolean visible) {

        // Pass on to parent...
        super.setUserVisibleHint(visible);

        // When the fragment stops being visible, clear focus from the edit boxes...
        if (isResumed() && visible == false) {
            clearAllFocus(false);
        }

    }

    @Override
    public void onResume() {

        // Pass on to superclass...
        super.onResume();

        // Reset first, so focus listeners that fire during the reload may redraw.
        isPaused = false;

        // Without a selected device the screen returns to its parent and never registers the
        // receiver, so onPause finds receiverRegistered false.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null) {
            // Device deselected, exit configure activity...
            NavUtils.navigateUpFromSameTask(getActivity());
        }
        else {
            // Register for configuration changes...
            getActivity().registerReceiver(statusReceiver, new IntentFilter("com.galtatec.intent.DATAUPDATE"));
            receiverRegistered = true;
            // populateViews must run before updateRangesForView, because it loads the inputType,
            // temperatureUnit and outputType fields that the validators are built from.
            isUpdating = true;
            // Reloads the boxes, then rebuilds the validators for the stored input type, unit and
            // output type without changing the stored scale.
            populateViews(getView());
            updateRangesForView(getView(), false);
            isUpdating = false;
        }

    }

    @Override
    public void onPause () {

        // Pass on to superclass...
        super.onPause();

        // Set before unregistering, so focus changes during the pause do not redraw.
        isPaused = true;

        // Disconnect receiver...
        if (receiverRegistered) {
            // receiverRegistered is cleared right away, so a second pause does not unregister
            // again.
            getActivity().unregisterReceiver(statusReceiver);
            receiverRegistered = false;
        }

    }

    /* The status receiver handles data update broadcasts
     * about read and configuration results...*/
    BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action is ignored, including the timeout cancellation below.
            if ("com.galtatec.intent.DATAUPDATE".equals(intent.getAction())) {

                // Get data from intent object...
                byte[] returnValue = intent.getByteArrayExtra("VALUE");

                // Convert to object for our use ...
                CalibrationResult response = converter.parseConfig(returnValue);

                // Any parsed reply cancels the pending timeout, whatever its type or result.
                handler.removeCallbacks(timeoutRunnable);

                // Type 0 reports with the read messages and type 1 with the config messages. A
                // result of 1 counts as success and any other value as failure. Other types only
                // cancel the timeout.
                switch (response.getType()) {
                    case 0:
                        // The result could have failed or succeeded...

                        if (response.getResult() == 1) {
                            sendStatus(getResources().getString(R.string.Read_Success));
                            // A successful read reloads the widgets before rebuilding the
                            // validators, since updateRangesForView depends on the freshly loaded
                            // type, unit and output fields.
                            populateViews(getView());
                            updateRangesForView(getView(), false);
                        }
                        else
                        {
                            sendStatus(getResources().getString(R.string.Read_Fail));
                        }

                        break;
                    case 1:

                        // The result could have failed or succeeded...

                        if (response.getResult() == 1) {
                            sendStatus(getResources().getString(R.string.Config_Success));
                        }
                        else {
                            sendStatus(getResources().getString(R.string.Config_Fail));
                        }

                        break;
                    default:
                        break;
                }

            }
        }
    };

}
