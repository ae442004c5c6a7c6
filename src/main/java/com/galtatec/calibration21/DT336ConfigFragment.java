package com.galtatec.calibration21;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.util.Locale;

/**
 * DT336ConfigFragment class:
 * Manages the DT336 configuration fragment.
 */
public class DT336ConfigFragment extends Fragment {

    /**
     * Edits the DT336 settings held in the application's shared property map and writes them to
     * the device through the static configurator. Op mode 0 shows every channel 2 control. Op mode
     * 1 hides all of them. Op mode 2 hides the input 2 type and filter and keeps input 2 on the
     * input 1 type and scale.
     */
    private static final ChannelConfig configurator = new ChannelConfig();
    private ConnectionManager connectionManager;

    /**
     * These flags are static like configurator, so every instance shares them. isPaused stops
     * focus listeners from rebuilding views between onPause() and onResume(). suppressFocusUpdate stops them
     * from writing to the device.
     */
    private static boolean isPaused = false;
    private static boolean suppressFocusUpdate = false;

    /**
     * Each type field is an index into its string array in refreshViews. A stored value beyond the
     * array length makes the label lookup throw.
     */
    private byte inputType, inputType2, iOutType1, vOutType1, iOutType2, vOutType2, opMode;
    private byte filterLevel, filterLevel2;
    private float scaleLow, scaleHigh, scaleLow2, scaleHigh2, scaleOutLow, scaleOutHigh, scaleOutLow2, scaleOutHigh2;
    private EditText inputZeroLabel, inputFullLabel, inputZeroLabel2, inputFullLabel2;
    private EditText outputZeroLabel, outputFullLabel, outputZeroLabel2, outputFullLabel2;
    private String[] optionLabels;

    /**
     * Stores the current user defined scale low/high input/output settings to our global
     * fragment variables.
     */
    private void storeScaleSettings() {

        inputZeroLabel = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        inputFullLabel = (EditText) getView().findViewById(R.id.Input_Full_Label);
        inputZeroLabel2 = (EditText) getView().findViewById(R.id.Input_Zero_Label2);
        inputFullLabel2 = (EditText) getView().findViewById(R.id.Input_Full_Label2);
        outputZeroLabel = (EditText) getView().findViewById(R.id.Output_Zero_Label);
        outputFullLabel = (EditText) getView().findViewById(R.id.Output_Full_Label);
        outputZeroLabel2 = (EditText) getView().findViewById(R.id.Output_Zero_Label2);
        outputFullLabel2 = (EditText) getView().findViewById(R.id.Output_Full_Label2);

        // Get the settings values from the screen editable labels.
        scaleLow = readValue(inputZeroLabel);
        scaleHigh = readValue(inputFullLabel);
        scaleLow2 = readValue(inputZeroLabel2);
        scaleHigh2 = readValue(inputFullLabel2);
        scaleOutLow = readValue(outputZeroLabel);
        scaleOutHigh = readValue(outputFullLabel);
        scaleOutLow2 = readValue(outputZeroLabel2);
        scaleOutHigh2 = readValue(outputFullLabel2);

        /*
         * Store the changes to the global connection manager properties.
         */
        connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
        connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
        connectionManager.deviceProperties.put("SCALE_LOW2", scaleLow2);
        connectionManager.deviceProperties.put("SCALE_HIGH2", scaleHigh2);
        connectionManager.deviceProperties.put("SCALE_OUT_LOW", scaleOutLow);
        connectionManager.deviceProperties.put("SCALE_OUT_HIGH", scaleOutHigh);
        connectionManager.deviceProperties.put("SCALE_OUT_LOW2", scaleOutLow2);
        connectionManager.deviceProperties.put("SCALE_OUT_HIGH2", scaleOutHigh2);

        // Any current range above 0 sends the output scale to the current keys, otherwise to the
        // voltage keys. refreshViews reads the output scale back from these mode-specific keys,
        // not from SCALE_OUT_*.
        if (iOutType1 > 0 || (iOutType1 > 0 && vOutType1 < 4)) {
            connectionManager.deviceProperties.put("SCALE_IOUT_LOW", scaleOutLow);
            connectionManager.deviceProperties.put("SCALE_IOUT_HIGH", scaleOutHigh);
        } else {
            connectionManager.deviceProperties.put("SCALE_VOUT_LOW", scaleOutLow);
            connectionManager.deviceProperties.put("SCALE_VOUT_HIGH", scaleOutHigh);
        }

        if (iOutType2 > 0 || (iOutType2 > 0 && vOutType2 < 4)) {
            connectionManager.deviceProperties.put("SCALE_IOUT_LOW2", scaleOutLow2);
            connectionManager.deviceProperties.put("SCALE_IOUT_HIGH2", scaleOutHigh2);
        } else {
            connectionManager.deviceProperties.put("SCALE_VOUT_LOW2", scaleOutLow2);
            connectionManager.deviceProperties.put("SCALE_VOUT_HIGH2", scaleOutHigh2);
        }
    }

    /**
     * Checks whether the device settings properties were already initialized.
     *
     * @return true if there are existing settings values, false if we need to set up defaults.
     */
    private boolean isInitialized() {
        // This also assigns connectionManager as a side effect of the check.
        connectionManager = (ConnectionManager) getActivity().getApplication();
        return connectionManager.deviceProperties.get("INITIALIZED") != null;
    }

    /**
     * Reads the value entered in the provided configuration editable text.
     *
     * @param textView Editable text field.
     * @return The float value from the field, or default if a number parse error occurs.
     */
    private float readValue(EditText textView) {
        // Empty or non-numeric text yields 0. The focus listener then clamps it like any other
        // value, so with limits 2.4 to 21.6 an emptied field becomes 2.4.
        float value = 0;
        try {
            value = Float.valueOf(textView.getText().toString().replace(',', '.'));
        } catch (NumberFormatException nfe) {
        }
        return value;
    }

    /**
     * Controls the information that is shown on the screen.
     *
     * @param thisView View instance to get text fields.
     */
    private void refreshViews(View thisView) {

        // First get all the settings variables from the settings map.
        opMode = (byte) connectionManager.deviceProperties.get("OP_MODE");
        inputType = (byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        filterLevel = (byte) connectionManager.deviceProperties.get("FILTER_LEVEL");
        inputType2 = (byte) connectionManager.deviceProperties.get("INPUT_TYPE2");
        filterLevel2 = (byte) connectionManager.deviceProperties.get("FILTER_LEVEL2");
        iOutType1 = (byte) connectionManager.deviceProperties.get("IOUT_TYPE_CH1");
        vOutType1 = (byte) connectionManager.deviceProperties.get("VOUT_TYPE_CH1");
        iOutType2 = (byte) connectionManager.deviceProperties.get("IOUT_TYPE_CH2");
        vOutType2 = (byte) connectionManager.deviceProperties.get("VOUT_TYPE_CH2");

        scaleLow = (float) connectionManager.deviceProperties.get("SCALE_LOW");
        scaleHigh = (float) connectionManager.deviceProperties.get("SCALE_HIGH");
        scaleLow2 = (float) connectionManager.deviceProperties.get("SCALE_LOW2");
        scaleHigh2 = (float) connectionManager.deviceProperties.get("SCALE_HIGH2");

        // Unless the op mode is 0, hide the input 2 button and line.
        RelativeLayout in2Button = (RelativeLayout) thisView.findViewById(R.id.Input2_Type_Button);
        View thickLine = thisView.findViewById(R.id.ThickLine1);
        if (opMode != 0) {
            in2Button.setVisibility(View.GONE);
            thickLine.setVisibility(View.GONE);
        } else {
            in2Button.setVisibility(View.VISIBLE);
            thickLine.setVisibility(View.VISIBLE);
        }

        View thickLine2 = thisView.findViewById(R.id.ThickLine2);
        if (opMode == 1) {
            thickLine2.setVisibility(View.GONE);
        } else {
            thickLine2.setVisibility(View.VISIBLE);
        }

        RelativeLayout in2Button2 = (RelativeLayout) thisView.findViewById(R.id.Input2_Filter_Button);
        if (opMode != 0) {
            in2Button2.setVisibility(View.GONE);
        } else {
            in2Button2.setVisibility(View.VISIBLE);
        }

        RelativeLayout out2Button3 = (RelativeLayout) thisView.findViewById(R.id.iOUT2_Range_Button);
        if (opMode == 1) {
            out2Button3.setVisibility(View.GONE);
        } else {
            out2Button3.setVisibility(View.VISIBLE);
        }

        RelativeLayout out2Button4 = (RelativeLayout) thisView.findViewById(R.id.vOUT2_Range_Button);
        if (opMode == 1) {
            out2Button4.setVisibility(View.GONE);
        } else {
            out2Button4.setVisibility(View.VISIBLE);
        }

        // If we are in current output mode.
        if (iOutType1 > 0 || (iOutType1 > 0 && vOutType1 < 4)) {
            scaleOutLow = (float) connectionManager.deviceProperties.get("SCALE_IOUT_LOW");
            scaleOutHigh = (float) connectionManager.deviceProperties.get("SCALE_IOUT_HIGH");
        }
        // We are in voltage output mode.
        else {
            scaleOutLow = (float) connectionManager.deviceProperties.get("SCALE_VOUT_LOW");
            scaleOutHigh = (float) connectionManager.deviceProperties.get("SCALE_VOUT_HIGH");
        }

        // If we are in current output mode.
        if (iOutType2 > 0 || (iOutType2 > 0 && vOutType2 < 4)) {
            scaleOutLow2 = (float) connectionManager.deviceProperties.get("SCALE_IOUT_LOW2");
            scaleOutHigh2 = (float) connectionManager.deviceProperties.get("SCALE_IOUT_HIGH2");
        }
        // We are in voltage output mode.
        else {
            scaleOutLow2 = (float) connectionManager.deviceProperties.get("SCALE_VOUT_LOW2");
            scaleOutHigh2 = (float) connectionManager.deviceProperties.get("SCALE_VOUT_HIGH2");
        }

        // Get the string arrays from the resource file and other objects we need.
        Resources resources = getResources();
        TextView headerText1 = (TextView) thisView.findViewById(R.id.HeaderInput2Options);
        if (opMode != 0) {
            headerText1.setVisibility(View.GONE);
        } else {
            headerText1.setVisibility(View.VISIBLE);
        }

        TextView headerText3 = (TextView) thisView.findViewById(R.id.HeaderCh2OutputOptions);
        if (opMode == 1) {
            headerText3.setVisibility(View.GONE);
        } else {
            headerText3.setVisibility(View.VISIBLE);
        }

        TextView textViewHolder;

        // Input Type label
        optionLabels = resources.getStringArray(R.array.Input_Type_TTx36);
        textViewHolder = (TextView) thisView.findViewById(R.id.Input_Type_TextView);
        textViewHolder.setText(optionLabels[inputType]);

        // Input Type label 2
        textViewHolder = (TextView) thisView.findViewById(R.id.Input2_Type_TextView);
        textViewHolder.setText(optionLabels[inputType2]);

        // Filter Label
        optionLabels = resources.getStringArray(R.array.Input_Filt_SP23x);
        textViewHolder = (TextView) thisView.findViewById(R.id.Input_Filter_TextView);
        textViewHolder.setText(optionLabels[filterLevel]);

        // Filter Label 2
        textViewHolder = (TextView) thisView.findViewById(R.id.Input2_Filter_TextView);
        textViewHolder.setText(optionLabels[filterLevel2]);

        // iOUT Label
        optionLabels = resources.getStringArray(R.array.uBSP_IOUT_Options);
        textViewHolder = (TextView) thisView.findViewById(R.id.iOUT_Range_TextView);
        textViewHolder.setText(optionLabels[iOutType1]);

        // vOUT Label
        optionLabels = resources.getStringArray(R.array.uBSP_VOUT_Options);
        textViewHolder = (TextView) thisView.findViewById(R.id.vOUT_Range_TextView);
        textViewHolder.setText(optionLabels[vOutType1]);

        // iOUT Label 2
        optionLabels = resources.getStringArray(R.array.uBSP_IOUT_Options);
        textViewHolder = (TextView) thisView.findViewById(R.id.iOUT2_Range_TextView);
        textViewHolder.setText(optionLabels[iOutType2]);

        // vOUT Label 2
        optionLabels = resources.getStringArray(R.array.uBSP_VOUT_Options);
        textViewHolder = (TextView) thisView.findViewById(R.id.vOUT2_Range_TextView);
        textViewHolder.setText(optionLabels[vOutType2]);

        // Op Mode Label
        optionLabels = resources.getStringArray(R.array.OpMode_DT);
        textViewHolder = (TextView) thisView.findViewById(R.id.OpMode_TextView);
        textViewHolder.setText(optionLabels[opMode]);

        // Get units based on the selected analog input range.
        optionLabels = resources.getStringArray(R.array.Poll_Units_TTx36);
        // Two zero/full unit labels.
        for (int i = 0; i < 2; i++) {
            if (i == 0) {
                textViewHolder = (TextView) thisView.findViewById(R.id.Input_Zero_Unit_Label);
            } else if (i == 1) {
                textViewHolder = (TextView) thisView.findViewById(R.id.Input_Full_Unit_Label);
            }
            switch (inputType) { // Case statement based on the input type.
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    textViewHolder.setText(optionLabels[0]);
                    break;
                case 5:
                case 6:
                    textViewHolder.setText(optionLabels[1]);
                    break;
            }
        }

        // Units for the second input.
        for (int i = 0; i < 2; i++) {
            if (i == 0) {
                textViewHolder = (TextView) thisView.findViewById(R.id.Input_Zero_Unit_Label2);
            } else if (i == 1) {
                textViewHolder = (TextView) thisView.findViewById(R.id.Input_Full_Unit_Label2);
            }
            if (opMode == 1) {
                textViewHolder.setVisibility(View.GONE);
            } else {
                textViewHolder.setVisibility(View.VISIBLE);

                byte tempInput;
                if (opMode == 2) {  // In op mode 2, same type as input 1.
                    tempInput = inputType;
                } else {
                    tempInput = inputType2;
                }
                switch (tempInput) { // Case statement based on the input type.
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        textViewHolder.setText(optionLabels[0]);
                        break;
                    case 5:
                    case 6:
                        textViewHolder.setText(optionLabels[1]);
                        break;
                }
            }
        }

        // Get units based on the selected analog output range.
        for (int i = 0; i < 2; i++) {
            if (i == 0) {
                textViewHolder = (TextView) thisView.findViewById(R.id.Output_Zero_Unit_Label);
            } else if (i == 1) {
                textViewHolder = (TextView) thisView.findViewById(R.id.Output_Full_Unit_Label);
            }
            // The unit is mA only when a current range above 0 is selected. With both outputs off
            // it shows V.
            if (iOutType1 > 0 || (iOutType1 > 0 && vOutType1 < 4)) {
                // If we are in mA range.
                textViewHolder.setText("mA");
            } else {  // We are in Volt range.
                textViewHolder.setText("V");
            }
        }

        for (int i = 0; i < 2; i++) { // Do the same for the second output range.
            if (i == 0) {
                textViewHolder = (TextView) thisView.findViewById(R.id.Output_Zero_Unit_Label2);
            } else if (i == 1) {
                textViewHolder = (TextView) thisView.findViewById(R.id.Output_Full_Unit_Label2);
            }
            if (opMode == 1) {
                textViewHolder.setVisibility(View.GONE);
            } else {
                textViewHolder.setVisibility(View.VISIBLE);
            }

            // The channel 2 output unit is set even in op mode 1 while hidden, so it is already
            // right when the mode changes back.
            if (iOutType2 > 0 || (iOutType2 > 0 && vOutType2 < 4)) { // If we are in mA range.
                textViewHolder.setText("mA");
            } else {  // We are in Volt range.
                textViewHolder.setText("V");
            }
        }

        // Input zero label
        String scaleLabelText;
        scaleLabelText = String.format(Locale.getDefault(), "%.2f", scaleLow);
        inputZeroLabel = (EditText) thisView.findViewById(R.id.Input_Zero_Label);
        inputZeroLabel.setText("" + scaleLabelText);

        // Input zero label 2
        scaleLabelText = String.format(Locale.getDefault(), "%.2f", scaleLow2);
        inputZeroLabel2 = (EditText) thisView.findViewById(R.id.Input_Zero_Label2);
        inputZeroLabel2.setText("" + scaleLabelText);
        if (opMode == 1) {
            inputZeroLabel2.setVisibility(View.GONE);
        } else {
            inputZeroLabel2.setVisibility(View.VISIBLE);
        }

        // Input full label
        scaleLabelText = String.format(Locale.getDefault(), "%.2f", scaleHigh);
        inputFullLabel = (EditText) thisView.findViewById(R.id.Input_Full_Label);
        inputFullLabel.setText("" + scaleLabelText);

        // Input full label 2
        scaleLabelText = String.format(Locale.getDefault(), "%.2f", scaleHigh2);
        inputFullLabel2 = (EditText) thisView.findViewById(R.id.Input_Full_Label2);
        inputFullLabel2.setText("" + scaleLabelText);
        if (opMode == 1) {
            inputFullLabel2.setVisibility(View.GONE);
        } else {
            inputFullLabel2.setVisibility(View.VISIBLE);
        }

        // Output zero label
        scaleLabelText = String.format(Locale.getDefault(), "%.2f", scaleOutLow);
        outputZeroLabel = (EditText) thisView.findViewById(R.id.Output_Zero_Label);
        outputZeroLabel.setText("" + scaleLabelText);

        // Output full label
        scaleLabelText = String.format(Locale.getDefault(), "%.2f", scaleOutHigh);
        outputFullLabel = (EditText) thisView.findViewById(R.id.Output_Full_Label);
        outputFullLabel.setText("" + scaleLabelText);

        // Output zero label 2
        scaleLabelText = String.format(Locale.getDefault(), "%.2f", scaleOutLow2);
        outputZeroLabel2 = (EditText) thisView.findViewById(R.id.Output_Zero_Label2);
        outputZeroLabel2.setText("" + scaleLabelText);
        if (opMode == 1) {
            outputZeroLabel2.setVisibility(View.GONE);
        } else {
            outputZeroLabel2.setVisibility(View.VISIBLE);
        }

        // Output full label 2
        scaleLabelText = String.format(Locale.getDefault(), "%.2f", scaleOutHigh2);
        outputFullLabel2 = (EditText) thisView.findViewById(R.id.Output_Full_Label2);
        outputFullLabel2.setText("" + scaleLabelText);
        if (opMode == 1) {
            outputFullLabel2.setVisibility(View.GONE);
        } else {
            outputFullLabel2.setVisibility(View.VISIBLE);
        }

        // Channel 2 labels are hidden in op mode 1.
        for (int i = 0; i < 5; i++) {
            if (i == 0) {
                textViewHolder = (TextView) thisView.findViewById(R.id.Zero_Unit_Equals2);
            } else if (i == 1) {
                textViewHolder = (TextView) thisView.findViewById(R.id.Full_Unit_Equals2);
            } else if (i == 2) {
                textViewHolder = (TextView) thisView.findViewById(R.id.OutCh2IO_Label);
            } else if (i == 3) {
                textViewHolder = (TextView) thisView.findViewById(R.id.In2_IO_Label);
            } else if (i == 4) {
                textViewHolder = (TextView) thisView.findViewById(R.id.Out2_IO_Label);
            }
            if (opMode == 1) {
                textViewHolder.setVisibility(View.GONE);
            } else {
                textViewHolder.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Listens for focus loss on the scale low and high values edit texts.
     * Limits the value to the given range, stores the settings and writes the configuration.
     *
     * @param textView The edit text label to listen for.
     */
    private void attachFocusValidator(final EditText textView, final float min, final float max) {

        final float minValue = min;
        final float maxValue = max;

        final EditText editText = textView;

        textView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Only focus loss validates, so any text is allowed while the field has focus.
                if (!hasFocus) {
                    float value = readValue(editText);
                    // Both checks use the parsed value, so at most one rewrite happens. The
                    // rewritten text is unformatted (for example "-24.0") until refreshViews shows
                    // it with two decimals.
                    if (value < minValue) {
                        editText.setText(Float.toString(minValue));
                    }
                    if (value > maxValue) {
                        editText.setText(Float.toString(maxValue));
                    }

                    // The field is clamped before this call, so the stored property holds the
                    // clamped value and not the raw entry. Example: with limits 2.4 to 21.6, an
                    // entry of 30 is rewritten as "21.6" and 21.6 is stored.
                    storeScaleSettings();

                    // If we are not in demo mode and the focus change didn't originate from another changing view.
                    if (!suppressFocusUpdate && connectionManager.deviceProperties.get("DEVICE_NAME") != null &&
                            connectionManager.deviceProperties.get("DEMO_MODE") == null) {
                        // Reached on every validated focus loss, so leaving a field writes the
                        // whole configuration immediately.
                        if (configurator.saveConfig()) {
                            broadcastStatus(getResources().getString(R.string.Config_Success));
                        } else {
                            broadcastStatus(getResources().getString(R.string.Config_Fail));
                        }
                    }

                    // While paused, values are still stored and may be written, but the views are
                    // neither rebuilt nor given new limits.
                    if (!isPaused) {
                        refreshViews(getView());
                        updateRanges(getView());
                    }
                }
            }
        });
    }

    /**
     * Clears the focus of all scale edit text labels.
     *
     * @param suppress true to skip writing the configuration while focus is cleared.
     */
    private void clearEditFocus(boolean suppress) {
        inputZeroLabel = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        inputFullLabel = (EditText) getView().findViewById(R.id.Input_Full_Label);
        inputZeroLabel2 = (EditText) getView().findViewById(R.id.Input_Zero_Label2);
        inputFullLabel2 = (EditText) getView().findViewById(R.id.Input_Full_Label2);

        outputZeroLabel = (EditText) getView().findViewById(R.id.Output_Zero_Label);
        outputFullLabel = (EditText) getView().findViewById(R.id.Output_Full_Label);
        outputZeroLabel2 = (EditText) getView().findViewById(R.id.Output_Zero_Label2);
        outputFullLabel2 = (EditText) getView().findViewById(R.id.Output_Full_Label2);

        // Optionally suppress the configuration write triggered by the focus loss.
        suppressFocusUpdate = suppress;
        // The focus listeners read suppressFocusUpdate while these clearFocus calls run, so the
        // flag must be set before the first call and reset only after the last one. Moving either
        // line would let a focus loss write the configuration when the caller asked it not to.
        inputZeroLabel.clearFocus();
        inputFullLabel.clearFocus();
        inputZeroLabel2.clearFocus();
        inputFullLabel2.clearFocus();
        outputZeroLabel.clearFocus();
        outputFullLabel.clearFocus();
        outputZeroLabel2.clearFocus();
        outputFullLabel2.clearFocus();
        suppressFocusUpdate = false;
    }

    /**
     * Changes color when a button is touched
     *
     * @param v     the view to make the color change on.
     * @param event the motion event (what we are actually doing).
     * @return true if the touch was released within the view.
     */
    private boolean highlightOnTouch(View v, MotionEvent event) {

        // Every touch event on a button first commits any edited scale value, clamped by its focus
        // listener, to the properties without writing to the device. An accepted selection from
        // the list then triggers the write.
        clearEditFocus(true);

        boolean buttonClicked = false;
        switch (event.getActionMasked()) {
            // Check every new touch (primary and secondary).
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Any new finger highlights the view. The color is restored on cancel, on lift, or
                // once a move leaves the view.
                v.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_MOVE:
                int left = v.getLeft();
                int top = v.getTop();
                // If we are still in the view.
                Rect rectangleCheck = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                // getX and getY are relative to the view, so adding left and top puts the point in
                // the parent coordinates used by the rectangle. Example: a view spanning left 100
                // to right 300 with x 150 gives 250, which is inside, while x 250 gives 350, which
                // is outside. Rect.contains excludes the right and bottom edges.
                if (!rectangleCheck.contains(left + (int) event.getX(), top + (int) event.getY())) {
                    // If we moved out of the view, restore the background color.
                    v.setBackgroundColor(0xFFFFFFFF);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Touch cancelled, restore the background color.
                v.setBackgroundColor(0xFFFFFFFF);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                v.setBackgroundColor(0xFFFFFFFF);
                break;
            case MotionEvent.ACTION_UP:
                // When a finger is lifted.
                v.setBackgroundColor(0xFFFFFFFF);
                // Only want to invoke button actions if the touch is released within the
                // button boundary.
                Rect liftRectangleCheck = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                // Only a lift inside the view counts as a click. Down and move events return
                // false, so dragging off a button before lifting cancels it.
                buttonClicked = liftRectangleCheck.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY());
                break;
        }

        return buttonClicked;
    }

    /**
     * Attaches focus validators that limit each scale label to its range plus a 10% margin.
     */
    private void updateRanges(View thisView) {
        float inMin = 0, inMax = 0;

        // An input type outside 0-6 leaves both limits at 0, so the margin is 0 and the fields
        // clamp to exactly 0.
        switch (inputType) { // Case statement based on the input type.
            case 0: // Input range is +- 20.
                inMax = 20;
                inMin = -20;
                break;
            case 1: // Input range is 0-20.
                inMax = 20;
                inMin = 0;
                break;
            case 2: // Input range is 4-20.
                inMax = 20;
                inMin = 4;
                break;
            case 3: // Input range is 0-11.17.
                inMax = (float) 11.17;
                inMin = 0;
                break;
            case 4: // Input range is +- 1.
                inMax = 1;
                inMin = -1;
                break;
            case 5: // Input range is +- 500.
                inMax = 500;
                inMin = -500;
                break;
            case 6: // Input range is 0-500.
                inMax = 500;
                inMin = 0;
                break;
        }

        // The accepted band is the nominal range widened by 10% of its span on each side. Example:
        // type 0 (-20 to 20) gives a margin of 4 and limits of -24 to 24. Type 3 (0 to 11.17)
        // gives -1.117 to 12.287.
        float marginValue = (inMax - inMin) * 0.1f;
        float maxMargin = inMax + marginValue;
        float minMargin = inMin - marginValue;

        // A view keeps only one focus listener, so each call replaces the limits attached by the
        // previous call. This is why every type change runs this method again.
        attachFocusValidator((EditText) thisView.findViewById(R.id.Input_Zero_Label), minMargin, maxMargin);
        attachFocusValidator((EditText) thisView.findViewById(R.id.Input_Full_Label), minMargin, maxMargin);

        if (opMode == 2) { // Input 2 uses the input 1 range.
            attachFocusValidator((EditText) thisView.findViewById(R.id.Input_Zero_Label2), minMargin, maxMargin);
            attachFocusValidator((EditText) thisView.findViewById(R.id.Input_Full_Label2), minMargin, maxMargin);
        } else {
            // Unknown input types keep the input 1 limits.
            inMin = minMargin;
            inMax = maxMargin;
            switch (inputType2) { // Case statement based on the input type.
                case 0: // Input range is +- 20.
                    inMax = 20;
                    inMin = -20;
                    break;
                case 1: // Input range is 0-20.
                    inMax = 20;
                    inMin = 0;
                    break;
                case 2: // Input range is 4-20.
                    inMax = 20;
                    inMin = 4;
                    break;
                case 3: // Input range is 0-11.17.
                    inMax = (float) 11.17;
                    inMin = 0;
                    break;
                case 4: // Input range is +- 1.
                    inMax = 1;
                    inMin = -1;
                    break;
                case 5: // Input range is +- 500.
                    inMax = 500;
                    inMin = -500;
                    break;
                case 6: // Input range is 0-500.
                    inMax = 500;
                    inMin = 0;
                    break;
            }
            marginValue = (inMax - inMin) * 0.1f;
            maxMargin = inMax + marginValue;
            minMargin = inMin - marginValue;
            attachFocusValidator((EditText) thisView.findViewById(R.id.Input_Zero_Label2), minMargin, maxMargin);
            attachFocusValidator((EditText) thisView.findViewById(R.id.Input_Full_Label2), minMargin, maxMargin);
        }

        // Unknown output types keep the input 2 limits.
        float outMin = minMargin, outMax = maxMargin;

        if (iOutType1 > 0 || (iOutType1 > 0 && vOutType1 < 4)) {
            switch (iOutType1) { // Case statement based on the output type.
                case 0: // No current output, must be voltage output.
                    break;
                case 1: // Current range is 4-20mA.
                    outMin = 4;
                    outMax = 20;
                    break;
                case 2: // Current range is 0-20mA.
                    outMin = 0;
                    outMax = 20;
                    break;
            }
        } else {
            switch (vOutType1) { // Case statement based on the output type.
                case 0: // Voltage range is 0-5V.
                    outMin = 0;
                    outMax = 5;
                    break;
                case 1: // Voltage range is 0-10V.
                    outMin = 0;
                    outMax = 10;
                    break;
                case 2: // Voltage range is +- 5V.
                    outMin = -5;
                    outMax = 5;
                    break;
                case 3: // Voltage range is +- 10V.
                    outMin = -10;
                    outMax = 10;
                    break;
            }
        }
        // Example: 4-20 mA gives a margin of 1.6 and limits of 2.4 to 21.6. +-10 V gives a margin
        // of 2 and limits of -12 to 12.
        float marginOutMax = (outMax - outMin) * 0.1f;
        float maxOutMargin = outMax + marginOutMax;
        float minOutMargin = outMin - marginOutMax;

        attachFocusValidator((EditText) thisView.findViewById(R.id.Output_Zero_Label), minOutMargin, maxOutMargin);
        attachFocusValidator((EditText) thisView.findViewById(R.id.Output_Full_Label), minOutMargin, maxOutMargin);


        if (iOutType2 > 0 || (iOutType2 > 0 && vOutType2 < 4)) {
            switch (iOutType2) { // Case statement based on the output type.
                case 1: // Current range is 4-20mA.
                    outMin = 4;
                    outMax = 20;
                    break;
                case 2: // Current range is 0-20mA.
                    outMin = 0;
                    outMax = 20;
                    break;
                default: // Keep the output 1 limits.
                    outMin = minOutMargin;
                    outMax = maxOutMargin;
                    break;
            }
        } else {
            switch (vOutType2) { // Case statement based on the output type.
                case 0: // Voltage range is 0-5V.
                    outMin = 0;
                    outMax = 5;
                    break;
                case 1: // Voltage range is 0-10V.
                    outMin = 0;
                    outMax = 10;
                    break;
                case 2: // Voltage range is +- 5V.
                    outMin = -5;
                    outMax = 5;
                    break;
                case 3: // Voltage range is +- 10V.
                    outMin = -10;
                    outMax = 10;
                    break;
                default: // Keep the output 1 limits.
                    outMin = minOutMargin;
                    outMax = maxOutMargin;
                    break;
            }
        }
        marginOutMax = (outMax - outMin) * 0.1f;
        maxOutMargin = outMax + marginOutMax;
        minOutMargin = outMin - marginOutMax;

        attachFocusValidator((EditText) thisView.findViewById(R.id.Output_Zero_Label2), minOutMargin, maxOutMargin);
        attachFocusValidator((EditText) thisView.findViewById(R.id.Output_Full_Label2), minOutMargin, maxOutMargin);
    }

    /**
     * The status text goes out as the "STATUS" extra on the "com.galtatec.intent.STATUS" action, so
     * receivers must use both names unchanged.
     */
    private void broadcastStatus(String message) {

        Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", message);
        getActivity().sendBroadcast(intent);
    }

    // Inflates the layout, fills the views and wires the buttons.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_dt336_config, container, false);
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
            refreshViews(rootView);
            updateRanges(rootView);
        }

        // The listener returns true for every event so the button keeps receiving the move and
        // lift events that highlightOnTouch needs.
        rootView.findViewById(R.id.OpMode_Button).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (highlightOnTouch(v, event)) {
                    // The touch is consumed here, so performClick keeps the view's normal click
                    // and accessibility handling running.
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.OpMode_DT);
                    intent.putExtra("SelectedItem", (int) opMode);
                    intent.putExtra("Header", "Input Type Options");
                    // Request codes 0-8 must match the branches in the result handler. Code 8
                    // selects the op mode branch.
                    startActivityForResult(intent, 8);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        rootView.findViewById(R.id.Input_Type_Button).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (highlightOnTouch(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Type_TTx36);
                    intent.putExtra("SelectedItem", (int) inputType);
                    intent.putExtra("Header", "Input Type Options");
                    startActivityForResult(intent, 0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        rootView.findViewById(R.id.Input_Filter_Button).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (highlightOnTouch(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Filt_SP23x);
                    intent.putExtra("SelectedItem", (int) filterLevel);
                    intent.putExtra("Header", "Filter Options");
                    startActivityForResult(intent, 1);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        rootView.findViewById(R.id.Input2_Type_Button).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (highlightOnTouch(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Type_TTx36);
                    intent.putExtra("SelectedItem", (int) inputType2);
                    intent.putExtra("Header", "Input Type Options");
                    startActivityForResult(intent, 2);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        rootView.findViewById(R.id.Input2_Filter_Button).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (highlightOnTouch(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Filt_SP23x);
                    intent.putExtra("SelectedItem", (int) filterLevel2);
                    intent.putExtra("Header", "Filter Options");
                    startActivityForResult(intent, 3);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        rootView.findViewById(R.id.iOUT_Range_Button).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (highlightOnTouch(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.uBSP_IOUT_Options);
                    intent.putExtra("SelectedItem", (int) iOutType1);
                    intent.putExtra("Header", "Current Output Range Options");
                    startActivityForResult(intent, 4);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        rootView.findViewById(R.id.vOUT_Range_Button).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (highlightOnTouch(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.uBSP_VOUT_Options);
                    intent.putExtra("SelectedItem", (int) vOutType1);
                    intent.putExtra("Header", "Voltage Output Range Options");
                    startActivityForResult(intent, 5);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        rootView.findViewById(R.id.iOUT2_Range_Button).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (highlightOnTouch(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.uBSP_IOUT_Options);
                    intent.putExtra("SelectedItem", (int) iOutType2);
                    intent.putExtra("Header", "Current Output Range Options");
                    startActivityForResult(intent, 6);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        rootView.findViewById(R.id.vOUT2_Range_Button).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (highlightOnTouch(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.uBSP_VOUT_Options);
                    intent.putExtra("SelectedItem", (int) vOutType2);
                    intent.putExtra("Header", "Voltage Output Range Options");
                    startActivityForResult(intent, 7);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        rootView.findViewById(R.id.Read_Config).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                configurator.loadConfig();
                refreshViews(rootView);
                updateRanges(rootView);
                broadcastStatus(getResources().getString(R.string.Read_Success));
            }
        });

        rootView.findViewById(R.id.Write_Config).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clearing focus first clamps and stores a field still being edited before this
                // single write. Suppression keeps its listener from writing a second time.
                clearEditFocus(true);
                if (configurator.saveConfig()) {
                    broadcastStatus(getResources().getString(R.string.Config_Success));
                } else {
                    broadcastStatus(getResources().getString(R.string.Config_Fail));
                }
            }
        });

        return rootView;
    }

    // Handles the option selected in the list activity.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Let the result handlers set global variables and items in the connection manager properties.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 8) {
                // Stored as a byte so the (byte) cast in refreshViews finds a Byte, since an int
                // would be boxed as Integer.
                opMode = (byte) data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("OP_MODE", opMode);
                // In op mode 2 the second channel uses the first channel's scale values.
                if (opMode == 2) {
                    connectionManager.deviceProperties.put("SCALE_LOW2", scaleLow);
                    connectionManager.deviceProperties.put("SCALE_HIGH2", scaleHigh);
                } else { // Otherwise restore the default values for the second input type.
                    // An input type outside 0-6 keeps the current scaleLow2 and scaleHigh2 field
                    // values.
                    switch (inputType2) { // Case statement based on the input type.
                        case 0: // Input range is +- 20.
                            scaleLow2 = -20;
                            scaleHigh2 = 20;
                            break;
                        case 1: // Input range is 0-20.
                            scaleLow2 = 0;
                            scaleHigh2 = 20;
                            break;
                        case 2: // Input range is 4-20.
                            scaleLow2 = 4;
                            scaleHigh2 = 20;
                            break;
                        case 3: // Input range is 0-11.17.
                            scaleLow2 = 0;
                            scaleHigh2 = (float) 11.17;
                            break;
                        case 4: // Input range is +- 1.
                            scaleLow2 = -1;
                            scaleHigh2 = 1;
                            break;
                        case 5: // Input range is +- 500.
                            scaleLow2 = -500;
                            scaleHigh2 = 500;
                            break;
                        case 6: // Input range is 0-500.
                            scaleLow2 = 0;
                            scaleHigh2 = 500;
                            break;
                    }
                    connectionManager.deviceProperties.put("SCALE_LOW2", scaleLow2);
                    connectionManager.deviceProperties.put("SCALE_HIGH2", scaleHigh2);
                }
            }

            if (requestCode == 0) {
                inputType = (byte) data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("INPUT_TYPE", inputType);
                // The limits depend only on the types, so they can be rebound before the default
                // scale is chosen. A type change resets the scale to the new type's full nominal
                // range, and an unknown type keeps the previous scale.
                updateRanges(getView());
                switch (inputType) { // Case statement based on the input type.
                    case 0: // Input range is +- 20.
                        scaleLow = -20;
                        scaleHigh = 20;
                        break;
                    case 1: // Input range is 0-20.
                        scaleLow = 0;
                        scaleHigh = 20;
                        break;
                    case 2: // Input range is 4-20.
                        scaleLow = 4;
                        scaleHigh = 20;
                        break;
                    case 3: // Input range is 0-11.17.
                        scaleLow = 0;
                        scaleHigh = (float) 11.17;
                        break;
                    case 4: // Input range is +- 1.
                        scaleLow = -1;
                        scaleHigh = 1;
                        break;
                    case 5: // Input range is +- 500.
                        scaleLow = -500;
                        scaleHigh = 500;
                        break;
                    case 6: // Input range is 0-500.
                        scaleLow = 0;
                        scaleHigh = 500;
                        break;
                }
                connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
                connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);

                // In op mode 2 the second channel uses the first channel's scale values.
                if (opMode == 2) {
                    connectionManager.deviceProperties.put("SCALE_LOW2", scaleLow);
                    connectionManager.deviceProperties.put("SCALE_HIGH2", scaleHigh);
                }
            }
            if (requestCode == 1) { // Filter selection
                filterLevel = (byte) data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("FILTER_LEVEL", filterLevel);
            }
            if (requestCode == 2) {
                inputType2 = (byte) data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("INPUT_TYPE2", inputType2);
                updateRanges(getView());
                switch (inputType2) { // Case statement based on the input type.
                    case 0: // Input range is +- 20.
                        scaleLow2 = -20;
                        scaleHigh2 = 20;
                        break;
                    case 1: // Input range is 0-20.
                        scaleLow2 = 0;
                        scaleHigh2 = 20;
                        break;
                    case 2: // Input range is 4-20.
                        scaleLow2 = 4;
                        scaleHigh2 = 20;
                        break;
                    case 3: // Input range is 0-11.17.
                        scaleLow2 = 0;
                        scaleHigh2 = (float) 11.17;
                        break;
                    case 4: // Input range is +- 1.
                        scaleLow2 = -1;
                        scaleHigh2 = 1;
                        break;
                    case 5: // Input range is +- 500.
                        scaleLow2 = -500;
                        scaleHigh2 = 500;
                        break;
                    case 6: // Input range is 0-500.
                        scaleLow2 = 0;
                        scaleHigh2 = 500;
                        break;
                }
                connectionManager.deviceProperties.put("SCALE_LOW2", scaleLow2);
                connectionManager.deviceProperties.put("SCALE_HIGH2", scaleHigh2);
            }
            if (requestCode == 3) { // Filter selection 2
                filterLevel2 = (byte) data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("FILTER_LEVEL2", filterLevel2);
            }
            if (requestCode == 4) {
                iOutType1 = (byte) data.getIntExtra("ReturnSelected", 0);
                switch (iOutType1) { // Case statement based on the output type.
                    case 0: // No current output.
                        scaleOutLow = 0;
                        scaleOutHigh = 0;
                        break;
                    case 1: // Current range is 4-20mA.
                        scaleOutLow = 4;
                        scaleOutHigh = 20;
                        break;
                    case 2: // Current range is 0-20mA.
                        scaleOutLow = 0;
                        scaleOutHigh = 20;
                        break;
                }
                // Current and voltage outputs of a channel exclude each other. Choosing any
                // current range sets the voltage type to 4 and zeros the voltage scale. Choosing 0
                // leaves the voltage setting as it was.
                if (iOutType1 != 0) {
                    vOutType1 = 4;
                    connectionManager.deviceProperties.put("VOUT_TYPE_CH1", vOutType1);
                    // Restore default voltage scaling to none
                    connectionManager.deviceProperties.put("SCALE_VOUT_LOW", (float) 0);
                    connectionManager.deviceProperties.put("SCALE_VOUT_HIGH", (float) 0);
                }


                connectionManager.deviceProperties.put("IOUT_TYPE_CH1", iOutType1);
                connectionManager.deviceProperties.put("SCALE_IOUT_LOW", scaleOutLow);
                connectionManager.deviceProperties.put("SCALE_IOUT_HIGH", scaleOutHigh);
                // Rebound after the type changes so the output fields clamp to the new range plus
                // 10%.
                updateRanges(getView());
            }
            if (requestCode == 5) {
                vOutType1 = (byte) data.getIntExtra("ReturnSelected", 0);
                switch (vOutType1) { // Case statement based on the output type.
                    case 0: // Voltage range is 0-5V.
                        scaleOutLow = 0;
                        scaleOutHigh = 5;
                        break;
                    case 1: // Voltage range is 0-10V.
                        scaleOutLow = 0;
                        scaleOutHigh = 10;
                        break;
                    case 2: // Voltage range is +- 5V.
                        scaleOutLow = -5;
                        scaleOutHigh = 5;
                        break;
                    case 3: // Voltage range is +- 10V.
                        scaleOutLow = -10;
                        scaleOutHigh = 10;
                        break;
                    case 4: // No voltage output.
                        scaleOutLow = 0;
                        scaleOutHigh = 0;
                        break;
                }
                // This mirrors the current selection: any voltage type other than 4 clears the
                // current type to 0 and zeros its scale. Choosing 4 while the current type is 0
                // leaves both off, and refreshViews then reads the voltage keys, now 0 to 0.
                if (vOutType1 != 4) {
                    iOutType1 = 0;
                    connectionManager.deviceProperties.put("IOUT_TYPE_CH1", iOutType1);
                    // Restore default current scaling to none
                    connectionManager.deviceProperties.put("SCALE_IOUT_LOW", (float) 0);
                    connectionManager.deviceProperties.put("SCALE_IOUT_HIGH", (float) 0);
                }

                connectionManager.deviceProperties.put("VOUT_TYPE_CH1", vOutType1);
                connectionManager.deviceProperties.put("SCALE_VOUT_LOW", scaleOutLow);
                connectionManager.deviceProperties.put("SCALE_VOUT_HIGH", scaleOutHigh);
                updateRanges(getView());
            }
            if (requestCode == 6) { // Current output selection 2
                iOutType2 = (byte) data.getIntExtra("ReturnSelected", 0);
                switch (iOutType2) { // Case statement based on the output type.
                    case 0: // No current output.
                        scaleOutLow2 = 0;
                        scaleOutHigh2 = 0;
                        break;
                    case 1: // Current range is 4-20mA.
                        scaleOutLow2 = 4;
                        scaleOutHigh2 = 20;
                        break;
                    case 2: // Current range is 0-20mA.
                        scaleOutLow2 = 0;
                        scaleOutHigh2 = 20;
                        break;
                }
                // Channel 2 keeps the same exclusion between current and voltage output as channel
                // 1.
                if (iOutType2 != 0) {
                    vOutType2 = 4;
                    connectionManager.deviceProperties.put("VOUT_TYPE_CH2", vOutType2);
                    // Restore default voltage scaling to none
                    connectionManager.deviceProperties.put("SCALE_VOUT_LOW2", (float) 0);
                    connectionManager.deviceProperties.put("SCALE_VOUT_HIGH2", (float) 0);
                }

                connectionManager.deviceProperties.put("IOUT_TYPE_CH2", iOutType2);
                connectionManager.deviceProperties.put("SCALE_IOUT_LOW2", scaleOutLow2);
                connectionManager.deviceProperties.put("SCALE_IOUT_HIGH2", scaleOutHigh2);
                updateRanges(getView());
            }
            if (requestCode == 7) {
                vOutType2 = (byte) data.getIntExtra("ReturnSelected", 0);
                switch (vOutType2) { // Case statement based on the output type.
                    case 0: // Voltage range is 0-5V.
                        scaleOutLow2 = 0;
                        scaleOutHigh2 = 5;
                        break;
                    case 1: // Voltage range is 0-10V.
                        scaleOutLow2 = 0;
                        scaleOutHigh2 = 10;
                        break;
                    case 2: // Voltage range is +- 5V.
                        scaleOutLow2 = -5;
                        scaleOutHigh2 = 5;
                        break;
                    case 3: // Voltage range is +- 10V.
                        scaleOutLow2 = -10;
                        scaleOutHigh2 = 10;
                        break;
                    case 4: // No voltage output.
                        scaleOutLow2 = 0;
                        scaleOutHigh2 = 0;
                        break;
                }
                // Any voltage type other than 4 clears the channel 2 current type, as on channel
                // 1.
                if (vOutType2 != 4) {
                    iOutType2 = 0;
                    connectionManager.deviceProperties.put("IOUT_TYPE_CH2", iOutType2);
                    // Restore default current scaling to none
                    connectionManager.deviceProperties.put("SCALE_IOUT_LOW2", (float) 0);
                    connectionManager.deviceProperties.put("SCALE_IOUT_HIGH2", (float) 0);
                }
                connectionManager.deviceProperties.put("VOUT_TYPE_CH2", vOutType2);
                connectionManager.deviceProperties.put("SCALE_VOUT_LOW2", scaleOutLow2);
                connectionManager.deviceProperties.put("SCALE_VOUT_HIGH2", scaleOutHigh2);
                updateRanges(getView());
            }

            // Update all of the views for new options they could have selected and write the configuration.
            refreshViews(getView());
            if (configurator.saveConfig()) {
                broadcastStatus(getResources().getString(R.string.Config_Success));
            } else {
                broadcastStatus(getResources().getString(R.string.Config_Fail));
            }
        }
    }

    // Loads the configuration the first time the settings are used.
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        connectionManager = (ConnectionManager) getActivity().getApplication();

        // INITIALIZED lives in the application's shared property map. The device is therefore read
        // only when the first instance is created, not each time the fragment is recreated.
        if (!isInitialized()) {
            configurator.loadConfig();
            connectionManager.deviceProperties.put("INITIALIZED", true);
        }

    }

    // Hides the soft keyboard.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Clear the edit focus when the fragment is hidden.
        if (isResumed() && !isVisibleToUser) {
            clearEditFocus(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the flag lets focus listeners rebuild the views again.
        isPaused = false;

        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null) {
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            // Suppression keeps any focus loss during the rebuild from writing to the device. The
            // listeners are rebound to the limits of the stored types.
            suppressFocusUpdate = true;
            // Refresh the labels from the stored properties.
            refreshViews(getView());
            updateRanges(getView());
            suppressFocusUpdate = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // After this, focus listeners still store and may write values, but they skip rebuilding
        // the views.
        isPaused = true;
    }
}
