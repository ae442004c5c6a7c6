/*
 * Edits the settings of a two-channel device: operating mode, each channel's input type and
 * filter, input-to-output scaling and output limits. Every value comes from the application-wide
 * connection.deviceProperties map. refreshValues copies the map into fields and views.
 * updateValidators attaches focus-loss validators that clamp entries, and bindViews copies every
 * field back into the map before scaler.writeConfig() is called. Touch listeners open chooser
 * screens, whose picks arrive in onActivityResult, which updates the map, refreshes the views and
 * writes. Two static flags shared by all instances, suppressListeners and suppressWrites, keep
 * programmatic switch changes and focus clears from starting writes or nested refreshes; onResume,
 * onPause and clearAllFocus set and clear them.
 */
package com.galtatec.calibration17;

import android.app.Activity;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.util.Locale;

//
// Fragment that shows and edits the DT236 configuration: operating mode,
//    input types, filters, input/output scaling and output limits.
//
public class Dt236ConfigFragment extends Fragment {
    /**
     * The Application object cast to ConnectionManager. Its deviceProperties map holds every value
     * this screen shows and edits. onCreate sets it before any view work, because refreshValues
     * and the span methods read through it.
     */
    private ConnectionManager connection;               // connection manager
    /**
     * One instance shared by every fragment instance. The fragment passes it no configuration
     * values; it only calls loadConfig, writeConfig, computeSlope and the three scaleOutput
     * variants on it.
     */
    private static final ChannelConfigurator scaler = new ChannelConfigurator();
    /**
     * Shared by every instance. Besides governing the switch listeners, it makes
     * attachRangeValidator skip its refreshValues and updateValidators calls. refreshValues sets
     * it around each programmatic setChecked.
     */
    private static boolean suppressListeners = false;
    /**
     * Shared by every instance. While set, the focus-loss validators still clamp and store values
     * but skip the device write. It is set only for the duration of clearAllFocus and of the
     * refresh in onResume().
     */
    private static boolean suppressWrites = false;

    /**
     * Held so their change listeners can be attached in onCreateView; refreshValues looks the same
     * switches up again by id rather than using these fields.
     */
    private Switch namurSwitch;
    private Switch ch1MinSwitch;
    private Switch ch1MaxSwitch;
    private Switch ch2MinSwitch;
    private Switch ch2MaxSwitch;
    /**
     * Limits shown beside the output limit fields. The minimums are set to 3.5 on every refresh,
     * and the maximums to the absolute channel span from computeCh1Span or computeCh2Span.
     */
    private float ch1MinAllowed;
    private float ch1MaxAllowed;
    private float ch2MinAllowed;
    private float ch2MaxAllowed;
    /**
     * Bit mask stored under EN_OUT_LIMITS: 0x0001 channel 1 minimum, 0x0002 channel 1 maximum,
     * 0x0004 channel 2 minimum, 0x0008 channel 2 maximum, 0x0010 NAMUR. Every listener rereads it
     * from the map before changing it, so this field is only a working copy.
     */
    private short outLimitFlags;
    /**
     * Mirrors of the four limit bits. updateValidators passes them by value to
     * attachPairValidator, so a change reaches the pair checks only at the next updateValidators
     * call.
     */
    private boolean ch1MinEnabled;
    private boolean ch2MinEnabled;
    private boolean ch1MaxEnabled;
    private boolean ch2MaxEnabled;
    /**
     * Indexes into the OpMode_DT, Input_Type_TTx37 and Input_Filt_SP23x string arrays, and the
     * selectors for the range switches. opMode 0 shows channel 2's own input options. Mode 1 also
     * hides channel 2's scaling. Mode 2 keeps channel 2's scaling but scales it by channel 1's
     * input type.
     */
    private byte opMode;
    private byte inputType;
    private byte inputType2;
    private byte filterLevel;
    private byte filterLevel2;
    /**
     * Working copies of the SCALE_*, SCALE_OUT_* and OUT_MIN/OUT_MAX map entries: refreshValues
     * loads them from the map and bindViews stores them back.
     */
    private float scaleLow, scaleHigh, scaleLow2, scaleHigh2;
    private float scaleOutLow, scaleOutHigh, scaleOutLow2, scaleOutHigh2;
    private float outMin1, outMax1, outMin2, outMax2;
    private EditText inputZeroLabel, inputFullLabel;
    private EditText inputZeroLabel2, inputFullLabel2;
    private EditText outputZeroLabel, outputFullLabel;
    private EditText outputZeroLabel2, outputFullLabel2;
    private EditText outputMin1Label, outputMax1Label;
    private EditText outputMin2Label, outputMax2Label;
    /**
     * Scratch array, reassigned for each string-array lookup in refreshValues.
     */
    private String[] labels;

    // Extract user inputs to update device parameters for scaling
    private void bindViews() {
        // Uses getView(), so it works only after onCreateView has returned. The focus-loss
        // validators call it after clamping a field, so the clamped text is what gets parsed.
        View view = getView();
        inputZeroLabel = view.findViewById(R.id.Input_Zero_Label);
        inputFullLabel = view.findViewById(R.id.Input_Full_Label);
        inputZeroLabel2 = view.findViewById(R.id.Input_Zero_Label2);
        inputFullLabel2 = view.findViewById(R.id.Input_Full_Label2);
        outputZeroLabel = view.findViewById(R.id.Output_Zero_Label);
        outputFullLabel = view.findViewById(R.id.Output_Full_Label);
        outputZeroLabel2 = view.findViewById(R.id.Output_Zero_Label2);
        outputFullLabel2 = view.findViewById(R.id.Output_Full_Label2);
        outputMin1Label = view.findViewById(R.id.Output_Min1_Label);
        outputMax1Label = view.findViewById(R.id.Output_Max1_Label);
        outputMin2Label = view.findViewById(R.id.Output_Min2_Label);
        outputMax2Label = view.findViewById(R.id.Output_Max2_Label);
        // Every field is reparsed, not just the one that lost focus, so a single focus loss stores
        // all twelve values. Empty or unparsable text becomes 0 through readFloat.
        scaleLow = readFloat(inputZeroLabel);
        scaleHigh = readFloat(inputFullLabel);
        scaleLow2 = readFloat(inputZeroLabel2);
        scaleHigh2 = readFloat(inputFullLabel2);
        scaleOutLow = readFloat(outputZeroLabel);
        scaleOutHigh = readFloat(outputFullLabel);
        scaleOutLow2 = readFloat(outputZeroLabel2);
        scaleOutHigh2 = readFloat(outputFullLabel2);
        outMin1 = readFloat(outputMin1Label);
        outMax1 = readFloat(outputMax1Label);
        outMin2 = readFloat(outputMin2Label);
        outMax2 = readFloat(outputMax2Label);
        // Values go into the shared map as boxed Float. refreshValues and the span methods cast
        // them back with (float), so any other type under these keys would fail there.
        connection.deviceProperties.put("SCALE_LOW", scaleLow);
        connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
        connection.deviceProperties.put("SCALE_LOW2", scaleLow2);
        connection.deviceProperties.put("SCALE_HIGH2", scaleHigh2);
        connection.deviceProperties.put("SCALE_OUT_LOW", scaleOutLow);
        connection.deviceProperties.put("SCALE_OUT_HIGH", scaleOutHigh);
        connection.deviceProperties.put("SCALE_OUT_LOW2", scaleOutLow2);
        connection.deviceProperties.put("SCALE_OUT_HIGH2", scaleOutHigh2);
        connection.deviceProperties.put("OUT_MIN_1", outMin1);
        connection.deviceProperties.put("OUT_MAX_1", outMax1);
        connection.deviceProperties.put("OUT_MIN_2", outMin2);
        connection.deviceProperties.put("OUT_MAX_2", outMax2);
    }

    // Returns true if the device properties already hold the "INITIALIZED" entry
    private boolean isInitialized(){
        // Assigns connection itself, so the check does not depend on an earlier assignment.
        connection = (ConnectionManager) getActivity().getApplication();
        // Only the presence of the key counts; the stored value is ignored.
        return (connection.deviceProperties.get("INITIALIZED") != null);
    }

    // Maximum allowed output for channel 1, derived from its scaling and input type (capped at 24)
    private float computeCh1Span() {
        float slope;
        float sca_High, sca_Low, sca_OutH, sca_OutL;
        // Returned as is when inputType is outside 0..5, since the switch then matches no case.
        float outSpan = 20.0f;
        // Channel index passed to the scaleOutput variants; channel 1 is 0 and channel 2 is 1.
        int ch1 = 0;

        // Reads the map, not the fields, so it sees whatever bindViews or onActivityResult last
        // stored.
        sca_High = (float) connection.deviceProperties.get("SCALE_HIGH");
        sca_Low = (float) connection.deviceProperties.get("SCALE_LOW");
        sca_OutH = (float) connection.deviceProperties.get("SCALE_OUT_HIGH");
        sca_OutL = (float) connection.deviceProperties.get("SCALE_OUT_LOW");
        slope = scaler.computeSlope(sca_High, sca_Low, sca_OutH, sca_OutL);

        // Types 0 and 1 use scaleOutput, 2 and 3 use scaleOutputAlt, and 4 and 5 use
        // scaleOutputFine, so each pair of types shares one method.
        switch (inputType) {
            case 0:
                outSpan = (float) scaler.scaleOutput(ch1, slope);
                break;
            case 1:
                outSpan = (float) scaler.scaleOutput(ch1, slope);
                break;
            case 2:
                outSpan = (float) scaler.scaleOutputAlt(ch1, slope);
                break;
            case 3:
                outSpan = (float) scaler.scaleOutputAlt(ch1, slope);
                break;
            case 4:
                outSpan = (float) scaler.scaleOutputFine(ch1, slope);
                break;
            case 5:
                outSpan = (float) scaler.scaleOutputFine(ch1, slope);
                break;
        }
        // Only results above 24 are capped. A negative result passes through and callers apply
        // Math.abs. NaN also passes, since any comparison with NaN is false.
        if(outSpan > 24.0){
            outSpan = 24.0f;
        }
        return outSpan;
    }

    // Maximum allowed output for channel 2; uses the channel 1 input type in operating mode 2
    private float computeCh2Span() {
        float slope;
        float sca_High, sca_Low, sca_OutH, sca_OutL;
        float outSpan = 20.0f;
        int ch2 = 1;
        // In opMode 2 channel 2 is scaled by channel 1's input type. This matches updateValidators
        // and onActivityResult, which give channel 2 channel 1's ranges in that mode.
        int ch2Type = opMode == 2 ? inputType : inputType2;

        // Channel 2's own SCALE_*2 entries are read in every mode; only the input type switches to
        // channel 1's in mode 2.
        sca_High = (float) connection.deviceProperties.get("SCALE_HIGH2");
        sca_Low = (float) connection.deviceProperties.get("SCALE_LOW2");
        sca_OutH = (float) connection.deviceProperties.get("SCALE_OUT_HIGH2");
        sca_OutL = (float) connection.deviceProperties.get("SCALE_OUT_LOW2");
        slope = scaler.computeSlope(sca_High, sca_Low, sca_OutH, sca_OutL);

        switch (ch2Type) {
            case 0:
                outSpan = (float) scaler.scaleOutput(ch2, slope);
                break;
            case 1:
                outSpan = (float) scaler.scaleOutput(ch2, slope);
                break;
            case 2:
                outSpan = (float) scaler.scaleOutputAlt(ch2, slope);
                break;
            case 3:
                outSpan = (float) scaler.scaleOutputAlt(ch2, slope);
                break;
            case 4:
                outSpan = (float) scaler.scaleOutputFine(ch2, slope);
                break;
            case 5:
                outSpan = (float) scaler.scaleOutputFine(ch2, slope);
                break;
        }
        if(outSpan > 24.0){
            outSpan = 24.0f;
        }
        return outSpan;
    }

    // Safe float conversion helper
    private float readFloat(EditText input) {
        float value;
        try {
            // The comma is replaced because refreshValues formats with Locale.getDefault(), which
            // writes a decimal comma in some locales: "3,70" becomes "3.70" and parses as 3.7.
            value = Float.valueOf(input.getText().toString().replace(',', '.'));
        } catch (NumberFormatException nfe) {
            // Empty or unparsable text yields 0 instead of an exception, so a cleared field stores
            // 0 before the validator clamps it.
            value = 0;
        }
        return value;
    }

    // Update displayed configuration values from the device properties
    private void refreshValues(final View view) {
        // Pull configuration values from Hashmap
        opMode = (byte) connection.deviceProperties.get("OP_MODE");
        // A (byte) cast on an Object unboxes a Byte, so these entries must be stored as Byte;
        // onActivityResult stores byte values under the same keys.
        inputType = (byte) connection.deviceProperties.get("INPUT_TYPE");
        filterLevel = (byte) connection.deviceProperties.get("FILTER_LEVEL");
        inputType2 = (byte) connection.deviceProperties.get("INPUT_TYPE2");
        filterLevel2 = (byte) connection.deviceProperties.get("FILTER_LEVEL2");
        scaleLow = (float) connection.deviceProperties.get("SCALE_LOW");
        scaleHigh = (float) connection.deviceProperties.get("SCALE_HIGH");
        scaleLow2 = (float) connection.deviceProperties.get("SCALE_LOW2");
        scaleHigh2 = (float) connection.deviceProperties.get("SCALE_HIGH2");
        scaleOutLow = (float) connection.deviceProperties.get("SCALE_OUT_LOW");
        scaleOutHigh = (float) connection.deviceProperties.get("SCALE_OUT_HIGH");
        scaleOutLow2 = (float) connection.deviceProperties.get("SCALE_OUT_LOW2");
        scaleOutHigh2 = (float) connection.deviceProperties.get("SCALE_OUT_HIGH2");
        outMin1 = (float) connection.deviceProperties.get("OUT_MIN_1");
        outMax1 = (float) connection.deviceProperties.get("OUT_MAX_1");
        outMin2 = (float) connection.deviceProperties.get("OUT_MIN_2");
        outMax2 = (float) connection.deviceProperties.get("OUT_MAX_2");
        // Hide channel 2 input config buttons for operating modes other than 0
        RelativeLayout input2TypeButton = view.findViewById(R.id.Input2_Type_Button);
        View thickLine1 = view.findViewById(R.id.ThickLine1);
        // Only opMode 0 shows channel 2's input type and filter choosers, their header and the
        // separating line; modes 1 and 2 hide them.
        if(opMode != 0){
            input2TypeButton.setVisibility(View.GONE);
            thickLine1.setVisibility(View.GONE);
        }
        else{
            input2TypeButton.setVisibility(View.VISIBLE);
            thickLine1.setVisibility(View.VISIBLE);
        }
        RelativeLayout input2FilterButton = view.findViewById(R.id.Input2_Filter_Button);
        if(opMode != 0){
            input2FilterButton.setVisibility(View.GONE);
        }
        else{
            input2FilterButton.setVisibility(View.VISIBLE);
        }
        Resources res = getResources();
        TextView ch2TypeHeader = view.findViewById(R.id.HeaderInput2Options);
        if(opMode != 0){
            ch2TypeHeader.setVisibility(View.GONE);
        }
        else{
            ch2TypeHeader.setVisibility(View.VISIBLE);
        }
        // Extract text label values as string to show selected filters/input types
        labels = res.getStringArray(R.array.Input_Type_TTx37);
        // The byte values index the arrays directly, so a value outside an array's bounds, or a
        // negative byte, throws ArrayIndexOutOfBoundsException here. The local TextViews reuse the
        // field names, so the fields are reached through this.
        TextView inputType = view.findViewById(R.id.Input_Type_TextView);
        inputType.setText(labels[this.inputType]);
        TextView inputType2 = view.findViewById(R.id.Input2_Type_TextView);
        inputType2.setText(labels[this.inputType2]);
        labels = res.getStringArray(R.array.Input_Filt_SP23x);
        TextView filterLevel = view.findViewById(R.id.Input_Filter_TextView);
        filterLevel.setText(labels[this.filterLevel]);
        TextView filterLevel2 = view.findViewById(R.id.Input2_Filter_TextView);
        filterLevel2.setText(labels[this.filterLevel2]);
        labels = res.getStringArray(R.array.OpMode_DT);
        TextView opMode = view.findViewById(R.id.OpMode_TextView);
        opMode.setText(labels[this.opMode]);
        // Now update text views for units
        labels = res.getStringArray(R.array.Poll_Units_TTx37);
        // Input unit labels show element 0 of Poll_Units_TTx37 whatever the input type; channel
        // 2's labels get that text only when they are shown.
        int i;
        for (i = 0; i < 2; i++) {
            TextView unit_label = null;
            if (i == 0) {
                unit_label = view.findViewById(R.id.Input_Zero_Unit_Label);
            } else if (i == 1) {
                unit_label = view.findViewById(R.id.Input_Full_Unit_Label);
            }
            unit_label.setText(labels[0]);
        }
        for (i = 0; i < 2; i++) {
            TextView unit_label2 = null;
            if (i == 0) {
                unit_label2 = view.findViewById(R.id.Input_Zero_Unit_Label2);
            } else if (i == 1) {
                unit_label2 = view.findViewById(R.id.Input_Full_Unit_Label2);
            }
            // Mode 1 hides channel 2's scaling rows; modes 0 and 2 show them.
            if(this.opMode == 1){
                unit_label2.setVisibility(View.GONE);
            }
            else{
                unit_label2.setVisibility(View.VISIBLE);
                unit_label2.setText(labels[0]);
            }
        }
        for (i = 0; i < 2; i++) {
            TextView unit_label3 = null;
            if (i == 0) {
                unit_label3 = view.findViewById(R.id.Output_Zero_Unit_Label);
            } else if (i == 1) {
                unit_label3 = view.findViewById(R.id.Output_Full_Unit_Label);
            }
            // Output scaling units are fixed at mA for both channels.
            unit_label3.setText("mA");
        }
        for (i = 0; i < 2; i++) {
            TextView unit_label4 = null;
            if (i == 0) {
                unit_label4 = view.findViewById(R.id.Output_Zero_Unit_Label2);
            } else if (i == 1) {
                unit_label4 = view.findViewById(R.id.Output_Full_Unit_Label2);
            }
            if(this.opMode == 1){
                unit_label4.setVisibility(View.GONE);
            }
            else{
                unit_label4.setVisibility(View.VISIBLE);
            }
                // Set even while hidden, so the text is already in place when a later refresh
                // shows the label.
                unit_label4.setText("mA");
        }
        // Update displayed scaling values and input unit labels
        String zero = String.format(Locale.getDefault(), "%.2f", scaleLow);
        // Shown with two decimals in the default locale. readFloat turns a decimal comma back into
        // a point, so 3.7 round-trips whether it appears as "3.70" or "3,70".
        inputZeroLabel = view.findViewById(R.id.Input_Zero_Label);
        inputZeroLabel.setText(zero + "");
        String zero2 = String.format(Locale.getDefault(), "%.2f", scaleLow2);
        inputZeroLabel2 = view.findViewById(R.id.Input_Zero_Label2);
        inputZeroLabel2.setText(zero2 + "");
        if(this.opMode == 1){
            inputZeroLabel2.setVisibility(View.GONE);
        }
        else{
            inputZeroLabel2.setVisibility(View.VISIBLE);
        }
        String full = String.format(Locale.getDefault(), "%.2f", scaleHigh);
        inputFullLabel = view.findViewById(R.id.Input_Full_Label);
        inputFullLabel.setText(full + "");
        String full2 = String.format(Locale.getDefault(), "%.2f", scaleHigh2);
        inputFullLabel2 = view.findViewById(R.id.Input_Full_Label2);
        inputFullLabel2.setText(full2 + "");
        if(this.opMode == 1){
            inputFullLabel2.setVisibility(View.GONE);
        }
        else{
            inputFullLabel2.setVisibility(View.VISIBLE);
        }
        String zeroOut = String.format(Locale.getDefault(), "%.2f", scaleOutLow);
        outputZeroLabel = view.findViewById(R.id.Output_Zero_Label);
        outputZeroLabel.setText(zeroOut + "");
        String fullOut = String.format(Locale.getDefault(), "%.2f", scaleOutHigh);
        outputFullLabel = view.findViewById(R.id.Output_Full_Label);
        outputFullLabel.setText(fullOut + "");
        String zeroOut2 = String.format(Locale.getDefault(), "%.2f", scaleOutLow2);
        outputZeroLabel2 = view.findViewById(R.id.Output_Zero_Label2);
        outputZeroLabel2.setText(zeroOut2 + "");
        // These local strings reuse the field names, so the float fields must be reached through
        // this.
        String outMin1 = String.format(Locale.getDefault(), "%.2f", this.outMin1);
        this.outputMin1Label = view.findViewById(R.id.Output_Min1_Label);
        this.outputMin1Label.setText(outMin1 + "");
        String outMax1 = String.format(Locale.getDefault(), "%.2f", this.outMax1);
        this.outputMax1Label = view.findViewById(R.id.Output_Max1_Label);
        this.outputMax1Label.setText(outMax1 + "");
        String outMin2 = String.format(Locale.getDefault(), "%.2f", this.outMin2);
        this.outputMin2Label = view.findViewById(R.id.Output_Min2_Label);
        this.outputMin2Label.setText(outMin2 + "");
        String outMax2 = String.format(Locale.getDefault(), "%.2f", this.outMax2);
        this.outputMax2Label = view.findViewById(R.id.Output_Max2_Label);
        TextView minAllowed1 = view.findViewById(R.id.Ch1MinAllowed);
        TextView maxAllowed1 = view.findViewById(R.id.Ch1MaxAllowed);
        TextView minAllowed2 = view.findViewById(R.id.Ch2MinAllowed);
        TextView maxAllowed2 = view.findViewById(R.id.Ch2MaxAllowed);
        // The minimum allowed is fixed at 3.5 for both channels. The maximum is the absolute
        // channel span, so a span of -22.5 shows as 22.50.
        ch1MinAllowed = 3.5f;
        ch1MaxAllowed = Math.abs(computeCh1Span());
        ch2MinAllowed =  3.5f;
        ch2MaxAllowed = Math.abs(computeCh2Span());
        this.outputMax2Label.setText(outMax2 + "");
        String minLimit1 = String.format(Locale.getDefault(), "%.2f", ch1MinAllowed);
        String maxLimit1 = "";
        // A NaN span leaves the maximum label empty instead of showing "NaN".
        if(!(Float.isNaN(ch1MaxAllowed))){
             maxLimit1 = String.format(Locale.getDefault(), "%.2f", ch1MaxAllowed);
        }
        minAllowed1.setText(minLimit1);
        maxAllowed1.setText(maxLimit1);
        String minLimit2 = String.format(Locale.getDefault(), "%.2f", ch2MinAllowed);
        String maxLimit2 = "";
        if(!(Float.isNaN(ch2MaxAllowed))){
            maxLimit2 = String.format(Locale.getDefault(), "%.2f", ch2MaxAllowed);
        }
        minAllowed2.setText(minLimit2);
        maxAllowed2.setText(maxLimit2);
        if(this.opMode == 1){
            outputZeroLabel2.setVisibility(View.GONE);
        }
        else{
            outputZeroLabel2.setVisibility(View.VISIBLE);
        }
        String fullOut2 = String.format(Locale.getDefault(), "%.2f", scaleOutHigh2);
        outputFullLabel2 = view.findViewById(R.id.Output_Full_Label2);
        outputFullLabel2.setText(fullOut2 + "");
        if(this.opMode == 1){
            outputFullLabel2.setVisibility(View.GONE);
        }
        else{
            outputFullLabel2.setVisibility(View.VISIBLE);
        }
        // Display enabled output limit config settings. If User has configured Output Limit for
        // NAMUR compliance, show NAMUR limits and disable custom limits unless deselected
        outLimitFlags = (short) connection.deviceProperties.get("EN_OUT_LIMITS");
        // Each enabled field mirrors one bit, so these are current before updateValidators reads
        // them.
        ch1MinEnabled = (outLimitFlags & 0x0001) == 0x0001;
        ch1MaxEnabled = (outLimitFlags & 0x0002) == 0x0002;
        ch2MinEnabled = (outLimitFlags & 0x0004) == 0x0004;
        ch2MaxEnabled = (outLimitFlags & 0x0008) == 0x0008;
        Switch namurCheck = view.findViewById(R.id.SetNamur_Check);
        // With the NAMUR bit set, all four output limits are forced to 3.7 and 20.7 in the fields,
        // the views and the map, and the switches and limit fields are disabled. The map entries
        // are overwritten, so custom limits stored there are replaced while NAMUR is on.
        if((outLimitFlags & 0x0010) == 0x0010){
            // setChecked fires the listener only when the state actually changes. The flag makes
            // the NAMUR listener return at once and the limit listeners skip writeConfig and
            // refreshValues.
            suppressListeners = true;
            namurCheck.setChecked(true);
            suppressListeners = false;
            this.outMin1 = 3.7f;
            this.outMax1 = 20.7f;
            this.outMin2 = 3.7f;
            this.outMax2 = 20.7f;
            outMin1 = String.format(Locale.getDefault(), "%.2f", this.outMin1);
            this.outputMin1Label = view.findViewById(R.id.Output_Min1_Label);
            this.outputMin1Label.setText(outMin1 + "");
            outMax1 = String.format(Locale.getDefault(), "%.2f", this.outMax1);
            this.outputMax1Label = view.findViewById(R.id.Output_Max1_Label);
            this.outputMax1Label.setText(outMax1 + "");
            outMin2 = String.format(Locale.getDefault(), "%.2f", this.outMin2);
            this.outputMin2Label = view.findViewById(R.id.Output_Min2_Label);
            this.outputMin2Label.setText(outMin2 + "");
            outMax2 = String.format(Locale.getDefault(), "%.2f", this.outMax2);
            this.outputMax2Label = view.findViewById(R.id.Output_Max2_Label);
            this.outputMax2Label.setText(outMax2 + "");
            connection.deviceProperties.put("OUT_MIN_1", this.outMin1);
            connection.deviceProperties.put("OUT_MAX_1", this.outMax1);
            connection.deviceProperties.put("OUT_MIN_2", this.outMin2);
            connection.deviceProperties.put("OUT_MAX_2", this.outMax2);
            TextView outputParam = view.findViewById(R.id.Output_Min1_Label);
            Switch limitCh1Min = view.findViewById(R.id.Ch1_Min_Limit);
            Switch limitCh1Max = view.findViewById(R.id.Ch1_Max_Limit);
            Switch limitCh2Min = view.findViewById(R.id.Ch2_Min_Limit);
            Switch limitCh2Max = view.findViewById(R.id.Ch2_Max_Limit);
            limitCh1Min.setEnabled(false);
            limitCh1Max.setEnabled(false);
            limitCh2Min.setEnabled(false);
            limitCh2Max.setEnabled(false);
            // Disables the four limit fields. The per-switch block below then sets each field's
            // enabled state again.
            for(i = 0; i < 4; i++) {
                if (i == 0) {
                    outputParam = view.findViewById(R.id.Output_Min1_Label);
                }
                if (i == 1) {
                    outputParam = view.findViewById(R.id.Output_Max1_Label);
                }
                if (i == 2) {
                    outputParam = view.findViewById(R.id.Output_Min2_Label);
                }
                if (i == 3) {
                    outputParam = view.findViewById(R.id.Output_Max2_Label);
                }
                outputParam.setEnabled(false);
            }
        }
        else{
            // Without NAMUR the switches are enabled again. The fields enabled here are narrowed
            // again below to those whose limit bit is set.
            suppressListeners = true;
            namurCheck.setChecked(false);
            suppressListeners = false;
            TextView outputParam = null;
            Switch limitCh1Min = view.findViewById(R.id.Ch1_Min_Limit);
            Switch limitCh1Max = view.findViewById(R.id.Ch1_Max_Limit);
            Switch limitCh2Min = view.findViewById(R.id.Ch2_Min_Limit);
            Switch limitCh2Max = view.findViewById(R.id.Ch2_Max_Limit);
            limitCh1Min.setEnabled(true);
            limitCh1Max.setEnabled(true);
            limitCh2Min.setEnabled(true);
            limitCh2Max.setEnabled(true);
            for(i = 0; i < 4; i++) {
                if (i == 0) {
                    outputParam = view.findViewById(R.id.Output_Min1_Label);
                }
                if (i == 1) {
                    outputParam = view.findViewById(R.id.Output_Max1_Label);
                }
                if (i == 2) {
                    outputParam = view.findViewById(R.id.Output_Min2_Label);
                }
                if (i == 3) {
                    outputParam = view.findViewById(R.id.Output_Max2_Label);
                }
                outputParam.setEnabled(true);
            }
        }
        // Update output limit switches
        Switch limitCh1Min = view.findViewById(R.id.Ch1_Min_Limit);
        // A limit field is editable only when its own bit is set and the NAMUR bit is clear. For
        // flags 0x0005 both minimum fields are editable and both maximum fields are disabled; for
        // 0x0015 the NAMUR bit disables all four.
        if((outLimitFlags & 0x0001) == 0x0001){
            suppressListeners = true;
            limitCh1Min.setChecked(true);
            suppressListeners = false;
            TextView outputParam = view.findViewById(R.id.Output_Min1_Label);
            if((outLimitFlags & 0x0010) != 0x0010){
                outputParam.setEnabled(true);
            }
            else{
                outputParam.setEnabled(false);
            }
        }
        else{
            suppressListeners = true;
            limitCh1Min.setChecked(false);
            suppressListeners = false;
            TextView outputParam = view.findViewById(R.id.Output_Min1_Label);
            outputParam.setEnabled(false);
        }
        Switch limitCh1Max = view.findViewById(R.id.Ch1_Max_Limit);
        if((outLimitFlags & 0x0002) == 0x0002){
            suppressListeners = true;
            limitCh1Max.setChecked(true);
            suppressListeners = false;
            TextView outputParam = view.findViewById(R.id.Output_Max1_Label);
            if((outLimitFlags & 0x0010) != 0x0010){
                outputParam.setEnabled(true);
            }
            else{
                outputParam.setEnabled(false);
            }
        }
        else{
            suppressListeners = true;
            limitCh1Max.setChecked(false);
            suppressListeners = false;
            TextView outputParam = view.findViewById(R.id.Output_Max1_Label);
            outputParam.setEnabled(false);
        }
        Switch limitCh2Min = view.findViewById(R.id.Ch2_Min_Limit);
        if((outLimitFlags & 0x0004) == 0x0004){
            suppressListeners = true;
            limitCh2Min.setChecked(true);
            suppressListeners = false;
            TextView outputParam = view.findViewById(R.id.Output_Min2_Label);
            if((outLimitFlags & 0x0010) != 0x0010){
                outputParam.setEnabled(true);
            }
            else{
                outputParam.setEnabled(false);
            }
        }
        else{
            suppressListeners = true;
            limitCh2Min.setChecked(false);
            suppressListeners = false;
            TextView outputParam = view.findViewById(R.id.Output_Min2_Label);
            outputParam.setEnabled(false);
        }
        Switch limitCh2Max = view.findViewById(R.id.Ch2_Max_Limit);
        if((outLimitFlags & 0x0008) == 0x0008){
            suppressListeners = true;
            limitCh2Max.setChecked(true);
            suppressListeners = false;
            TextView outputParam = view.findViewById(R.id.Output_Max2_Label);
            if((outLimitFlags & 0x0010) != 0x0010){
                outputParam.setEnabled(true);
            }
            else{
                outputParam.setEnabled(false);
            }
        }
        else{
            suppressListeners = true;
            limitCh2Max.setChecked(false);
            suppressListeners = false;
            TextView outputParam = view.findViewById(R.id.Output_Max2_Label);
            outputParam.setEnabled(false);
        }
        // In mode 1 five more channel 2 labels are hidden; i picks which view each pass handles.
        for(i = 0;  i < 5; i++){
            TextView hideLine = null;
            if(i == 0){
                hideLine = view.findViewById(R.id.Zero_Unit_Equals2);
            }
            else if(i == 1){
                hideLine = view.findViewById(R.id.Full_Unit_Equals2);
            }
            else if(i == 2){
                hideLine = view.findViewById(R.id.OutCh2IO_Label);
            }
            else if(i == 3){
                hideLine = view.findViewById(R.id.In2_IO_Label);
            }
            else if(i == 4){
                hideLine = view.findViewById(R.id.Out2_IO_Label);
            }
            if(this.opMode == 1){
                hideLine.setVisibility(View.GONE);
            }
            else{
                hideLine.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Replaces the field's focus listener, since a View holds one OnFocusChangeListener, so
     * calling it again from updateValidators swaps in new bounds instead of stacking checks. On
     * focus loss the text is clamped to [min, max] and bindViews stores all fields. A device write
     * follows unless writes are suppressed, DEVICE_NAME is missing, or DEMO_MODE is present.
     */
    private void attachRangeValidator(final EditText input, final float min, final float max) {
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    float value = readFloat(input);
                    // Clamping rewrites the text with Float.toString. For input type 1 the range
                    // is -1 to 11, so typing 12 leaves "11.0", and bindViews then parses that
                    // clamped text.
                    if (value < min) {
                        input.setText(Float.toString(min));
                    }
                    if (value > max) {
                        input.setText(Float.toString(max));
                    }
                    // Must follow the clamp so the map receives the corrected value rather than
                    // the typed one.
                    bindViews();
                    if(!suppressWrites) {
                        if(connection.deviceProperties.get("DEVICE_NAME") != null) {
                            if (connection.deviceProperties.get("DEMO_MODE") == null) {
                                if (scaler.writeConfig()) {
                                    broadcastStatus(getResources().getString(R.string.Config_Success));
                                } else {
                                    broadcastStatus(getResources().getString(R.string.Config_Fail));
                                }
                            }
                        }
                    }
                    // refreshValues reformats the fields to two decimals. updateValidators then
                    // reattaches every listener with bounds from the current input types and
                    // spans.
                    if(!suppressListeners) {
                        refreshValues(getView());
                        updateValidators(getView());
                    }
                }
            }
        });
    }

    /**
     * Guards one output limit pair. Each field is clamped to [lo, hi], and when both limits are
     * enabled the minimum must stay below the maximum. Unlike the range validator, it does not
     * check DEMO_MODE and does not refresh or reattach afterwards, so the field keeps
     * Float.toString formatting.
     */
    private void attachPairValidator(final EditText lowInput, final EditText highInput, final float lo, final float hi, final boolean lowEnabled, final boolean highEnabled) {
        lowInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    float low = readFloat(lowInput);
                    float high = readFloat(highInput);
                    // The clamp checks and the ordering check all use the value read before any
                    // setText, so the last rewrite wins. With lo 3.5, hi 20 and a maximum of 18,
                    // typing 25 gives "20.0" first, then "3.5", because 25 >= 18.
                    if (low < lo) {
                        lowInput.setText(Float.toString(lo));
                    }
                    if (low > hi) {
                        lowInput.setText(Float.toString(hi));
                    }
                    // The enabled flags were captured when the listener was attached. They are set
                    // by refreshValues and by the NAMUR and limit switch listeners.
                    if(lowEnabled && highEnabled) {
                        // A minimum at or above the maximum is reset to the lower bound lo; it is
                        // not rejected.
                        if (low >= high) {
                            lowInput.setText(Float.toString(lo));
                        }
                    }
                    bindViews();
                    if(!suppressWrites) {
                        if(connection.deviceProperties.get("DEVICE_NAME") != null) {
                            if (scaler.writeConfig()) {
                                broadcastStatus(getResources().getString(R.string.Config_Success));
                            } else {
                                broadcastStatus(getResources().getString(R.string.Config_Fail));
                            }
                        }
                    }
                }
            }
        });
        highInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    float low = readFloat(lowInput);
                    float high = readFloat(highInput);
                    if (high < lo) {
                        highInput.setText(Float.toString(lo));
                    }
                    if (high > hi) {
                        highInput.setText(Float.toString(hi));
                    }
                    if(lowEnabled && highEnabled) {
                        // A maximum at or below the minimum is reset to the upper bound hi. With
                        // lo 3.5 and hi 20, a maximum of 4 against a minimum of 5 becomes "20.0".
                        if (high <= low) {
                            highInput.setText(Float.toString(hi));
                        }
                    }
                    bindViews();
                    if(!suppressWrites) {
                        if(connection.deviceProperties.get("DEVICE_NAME") != null) {
                            if (scaler.writeConfig()) {
                                broadcastStatus(getResources().getString(R.string.Config_Success));
                            } else {
                                broadcastStatus(getResources().getString(R.string.Config_Fail));
                            }
                        }
                    }
                }
            }
        });
    }

    // Force all views to release focus and apply updated values
    private void clearAllFocus(boolean returnPositive) {
        // Looks every field up again, so the references match the current view before focus is
        // cleared.
        View view = getView();
        inputZeroLabel = view.findViewById(R.id.Input_Zero_Label);
        inputFullLabel = view.findViewById(R.id.Input_Full_Label);
        inputZeroLabel2 = view.findViewById(R.id.Input_Zero_Label2);
        inputFullLabel2 = view.findViewById(R.id.Input_Full_Label2);
        outputZeroLabel = view.findViewById(R.id.Output_Zero_Label);
        outputFullLabel = view.findViewById(R.id.Output_Full_Label);
        outputZeroLabel2 = view.findViewById(R.id.Output_Zero_Label2);
        outputFullLabel2 = view.findViewById(R.id.Output_Full_Label2);
        outputMin1Label = view.findViewById(R.id.Output_Min1_Label);
        outputMax1Label = view.findViewById(R.id.Output_Max1_Label);
        outputMin2Label = view.findViewById(R.id.Output_Min2_Label);
        outputMax2Label = view.findViewById(R.id.Output_Max2_Label);
        // clearFocus fires the focus-loss listener only on the field that holds focus, and it
        // fires inside this window, so at most one validator runs while the flag is set. With
        // returnPositive true that validator stores its value without writing to the device; with
        // false it may write.
        suppressWrites = returnPositive;
        inputZeroLabel.clearFocus();
        inputFullLabel.clearFocus();
        inputZeroLabel2.clearFocus();
        inputFullLabel2.clearFocus();
        outputZeroLabel.clearFocus();
        outputFullLabel.clearFocus();
        outputZeroLabel2.clearFocus();
        outputFullLabel2.clearFocus();
        outputMin1Label.clearFocus();
        outputMax1Label.clearFocus();
        outputMin2Label.clearFocus();
        outputMax2Label.clearFocus();
        // Reset to false unconditionally, so a caller that set suppressWrites earlier, such as
        // onResume, loses that setting after this call.
        suppressWrites = false;
    }

    //  Update background color of selected configuration options.
    //  Also release focus from the input fields. Returns true when a touch ends inside the view.
    private boolean onTouchHighlight(View view, MotionEvent ev) {
        // Every touch event, including each move, first releases field focus. An edit in progress
        // is therefore validated and stored before a chooser opens.
        boolean returnPositive = false;

        clearAllFocus(true);
        int action = ev.getActionMasked();
        // Bounds of the touched view
        Rect viewRect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        switch (action) {
            case (MotionEvent.ACTION_DOWN):
                view.setBackgroundColor(0xFF33CCFF);
                break;
            case (MotionEvent.ACTION_MOVE):
                // Dragging outside the bounds drops the highlight; moving back inside does not
                // restore it.
                if (!viewRect.contains(view.getLeft() + (int) ev.getX(), view.getTop() + (int) ev.getY())) {
                    view.setBackgroundColor(0xFFFFFFFF);
                }
                break;
            case (MotionEvent.ACTION_POINTER_DOWN):
                view.setBackgroundColor(0xFF33CCFF);
                break;
            case (MotionEvent.ACTION_UP):
                view.setBackgroundColor(0xFFFFFFFF);
                // Only a release inside the bounds counts as a press, so sliding off the view
                // before release cancels it.
                returnPositive = viewRect.contains(view.getLeft() + (int) ev.getX(), view.getTop() + (int) ev.getY());
                break;
            case (MotionEvent.ACTION_POINTER_UP):
                view.setBackgroundColor(0xFFFFFFFF);
                returnPositive = viewRect.contains(view.getLeft() + (int) ev.getX(), view.getTop() + (int) ev.getY());
                break;
            case (MotionEvent.ACTION_CANCEL):
                view.setBackgroundColor(0xFFFFFFFF);
                break;
        }
        return returnPositive;
    }

    /**
     * Recomputes every field's bounds from the current input types, operating mode and channel
     * spans, and reattaches all validators. Input ranges are the type's nominal range, widened on
     * each side by 10% of its width.
     */
    private void updateValidators(View view) {
        float maxScale = 0.0f;
        float minScale = 0.0f;
        switch (inputType) {
            case 0:
                maxScale = 10.0f;
                minScale = -10.0f;
                break;
            case 1:
                maxScale = 10.0f;
                minScale = 0.0f;
                break;
            case 2:
                maxScale = 5.0f;
                minScale = -5.0f;
                break;
            case 3:
                maxScale = 5.0f;
                minScale = 0.0f;
                break;
            case 4:
                maxScale = 1.0f;
                minScale = -1.0f;
                break;
            case 5:
                maxScale = 1.0f;
                minScale = 0.0f;
                break;
        }
        // For input type 0 (-10 to 10) the offset is 2, giving -12 to 12. For type 3 (0 to 5) it
        // is 0.5, giving -0.5 to 5.5. A type outside 0..5 leaves both bounds at 0, so the range
        // collapses to 0..0.
        float offset = (maxScale - minScale) * 0.1f;
        float minScale_SB = minScale - offset;
        float maxScale_SB = maxScale + offset;
        attachRangeValidator(view.findViewById(R.id.Input_Zero_Label), minScale_SB, maxScale_SB);
        attachRangeValidator(view.findViewById(R.id.Input_Full_Label), minScale_SB, maxScale_SB);
        // In mode 2 channel 2 reuses channel 1's widened range unchanged.
        if(this.opMode == 2) {
            attachRangeValidator(view.findViewById(R.id.Input_Zero_Label2), minScale_SB, maxScale_SB);
            attachRangeValidator(view.findViewById(R.id.Input_Full_Label2), minScale_SB, maxScale_SB);
        }
        else{
            switch (this.inputType2) {
                case 0:
                    maxScale = 10.0f;
                    minScale = -10.0f;
                    break;
                case 1:
                    maxScale = 10.0f;
                    minScale = 0.0f;
                    break;
                case 2:
                    maxScale = 5.0f;
                    minScale = -5.0f;
                    break;
                case 3:
                    maxScale = 5.0f;
                    minScale = 0.0f;
                    break;
                case 4:
                    maxScale = 1.0f;
                    minScale = -1.0f;
                    break;
                case 5:
                    maxScale = 1.0f;
                    minScale = 0.0f;
                    break;
                default:
                    // Falls back to channel 1's already widened range, which is then widened
                    // again. Channel 1 type 0 gives -12 to 12, so channel 2 gets -14.4 to 14.4.
                    maxScale = maxScale_SB;
                    minScale = minScale_SB;
                    break;
            }
            offset = (maxScale - minScale) * 0.1f;
            minScale_SB = minScale - offset;
            maxScale_SB = maxScale + offset;
            attachRangeValidator(view.findViewById(R.id.Input_Zero_Label2), minScale_SB, maxScale_SB);
            attachRangeValidator(view.findViewById(R.id.Input_Full_Label2), minScale_SB, maxScale_SB);
        }
        // Output scaling spans 4 to 20, and the upper bound is widened by 1.6 to 21.6. The lower
        // bound is fixed at 3.5 instead of the widened 2.4.
        maxScale = 20.0f;
        minScale = 4.0f;
        offset = (maxScale - minScale) * 0.1f;
        maxScale_SB = maxScale + offset;
        minScale_SB = 3.5f;
        attachRangeValidator(view.findViewById(R.id.Output_Zero_Label), minScale_SB, maxScale_SB);
        attachRangeValidator(view.findViewById(R.id.Output_Full_Label), minScale_SB, maxScale_SB);
        attachRangeValidator(view.findViewById(R.id.Output_Zero_Label2), minScale_SB, maxScale_SB);
        attachRangeValidator(view.findViewById(R.id.Output_Full_Label2), minScale_SB, maxScale_SB);
        // Capped again after Math.abs, because computeCh1Span caps only positive spans: a span of
        // -30 becomes 30 here and then 24.
        float ch1Diff = Math.abs(computeCh1Span());
        if(ch1Diff > 24.0f){
            ch1Diff = 24.0f;
        }
        float ch2Diff = Math.abs(computeCh2Span());
        if(ch2Diff > 24.0f){
            ch2Diff = 24.0f;
        }
        // The enabled flags are passed by value, so these validators apply the ordering check as
        // the flags stand at this call.
        attachPairValidator(view.findViewById(R.id.Output_Min1_Label), view.findViewById(R.id.Output_Max1_Label), 3.5f, ch1Diff, this.ch1MinEnabled, this.ch1MaxEnabled);
        attachPairValidator(view.findViewById(R.id.Output_Min2_Label), view.findViewById(R.id.Output_Max2_Label), 3.5f, ch2Diff, this.ch2MinEnabled, this.ch2MaxEnabled);
    }

    // Broadcasts an intent to update the status string
    private void broadcastStatus(String status){
        // Sent as an app-wide broadcast with the text in the STATUS extra. This fragment only
        // sends it; it registers no receiver for it.
        Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", status);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Builds the screen and wires every listener. refreshValues and updateValidators receive the
     * new view directly, since getView() returns null until this method has returned; onCreate has
     * already set connection.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_dt236_config, container, false);

        // Update views
        refreshValues(view);

        // Apply range validation to the input fields
        updateValidators(view);

        View opModeButton = view.findViewById(R.id.OpMode_Button);
        // The listener returns true for every event and so consumes the whole gesture. That is why
        // performClick is called explicitly when onTouchHighlight reports a release inside the
        // button.
        opModeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if (onTouchHighlight(v, e)) {
                    // Call performClick to mark this as an accessibility aware view
                    v.performClick();
                    // Built from the application context returned by ActivityMain.getAppContext().
                    // Starting it through the fragment's startActivityForResult still routes the
                    // result to this fragment's onActivityResult.
                    Intent dialogIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    dialogIntent.putExtra("StringListId", R.array.OpMode_DT);
                    dialogIntent.putExtra("SelectedItem", (int) opMode);
                    dialogIntent.putExtra("Header", "Operating Mode Options");
                    // Request codes are 8 operating mode, 0 input type, 1 filter, 2 channel 2
                    // input type, 3 channel 2 filter; onActivityResult dispatches on them. The
                    // chooser gets the array id, the current index and a header, and returns the
                    // pick in ReturnSelected.
                    startActivityForResult(dialogIntent, 8);
                    // Applies the slide animation to the chooser's entry; it has to follow the
                    // start call to take effect.
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        View inputTypeButton = view.findViewById(R.id.Input_Type_Button);
        inputTypeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if (onTouchHighlight(v, e)) {
                    // Call performClick to mark this as an accessibility aware view
                    v.performClick();
                    Intent dialogIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    dialogIntent.putExtra("StringListId", R.array.Input_Type_TTx37);
                    dialogIntent.putExtra("SelectedItem", (int) inputType);
                    dialogIntent.putExtra("Header", "Input Type Options");
                    startActivityForResult(dialogIntent, 0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        View inputFilterButton = view.findViewById(R.id.Input_Filter_Button);
        inputFilterButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if (onTouchHighlight(v, e)) {
                    // Call performClick to mark this as an accessibility aware view
                    v.performClick();
                    Intent dialogIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    dialogIntent.putExtra("StringListId", R.array.Input_Filt_SP23x);
                    dialogIntent.putExtra("SelectedItem", (int) filterLevel);
                    dialogIntent.putExtra("Header", "Filter Options");
                    startActivityForResult(dialogIntent, 1);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        View input2TypeButton = view.findViewById(R.id.Input2_Type_Button);
        input2TypeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if (onTouchHighlight(v, e)) {
                    // Call performClick to mark this as an accessibility aware view
                    v.performClick();
                    Intent dialogIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    dialogIntent.putExtra("StringListId", R.array.Input_Type_TTx37);
                    dialogIntent.putExtra("SelectedItem", (int) inputType2);
                    dialogIntent.putExtra("Header", "Input Type Options");
                    // Code 2 marks channel 2's input type, so onActivityResult updates INPUT_TYPE2
                    // and the SCALE_*2 entries.
                    startActivityForResult(dialogIntent, 2);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        View input2FilterButton = view.findViewById(R.id.Input2_Filter_Button);
        input2FilterButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if (onTouchHighlight(v, e)) {
                    // Call performClick to mark this as an accessibility aware view
                    v.performClick();
                    Intent dialogIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    dialogIntent.putExtra("StringListId", R.array.Input_Filt_SP23x);
                    dialogIntent.putExtra("SelectedItem", (int) filterLevel2);
                    dialogIntent.putExtra("Header", "Filter Options");
                    startActivityForResult(dialogIntent, 3);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        namurSwitch = view.findViewById(R.id.SetNamur_Check);
        namurSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (suppressListeners) {
                    return;
                }
                if (isChecked) {
                    // Turning NAMUR on ORs in 0x003F, which sets the four limit bits, the NAMUR
                    // bit 0x0010 and bit 0x0020. It also forces the limits to 3.7 and 20.7 on both
                    // channels.
                    outLimitFlags = (short) connection.deviceProperties.get("EN_OUT_LIMITS");
                    outLimitFlags = (short) (outLimitFlags | 0x003F);         // Enable all limits
                    connection.deviceProperties.put("EN_OUT_LIMITS", outLimitFlags);
                    ch1MinEnabled = true;
                    ch1MaxEnabled = true;
                    ch2MinEnabled = true;
                    ch2MaxEnabled = true;
                    outMin1 = 3.7f;
                    outMax1 = 20.7f;
                    outMin2 = 3.7f;
                    outMax2 = 20.7f;
                    connection.deviceProperties.put("OUT_MIN_1", outMin1);
                    connection.deviceProperties.put("OUT_MAX_1", outMax1);
                    connection.deviceProperties.put("OUT_MIN_2", outMin2);
                    connection.deviceProperties.put("OUT_MAX_2", outMax2);
                }
                else {
                    outLimitFlags = (short) connection.deviceProperties.get("EN_OUT_LIMITS");
                    // Turning NAMUR off clears only 0x0010, so 0x001F becomes 0x000F: the four
                    // limits stay enabled at 3.7 and 20.7 until edited. The int result of the mask
                    // is cast back to short to keep the stored type.
                    outLimitFlags = (short) (outLimitFlags & 0xFFEF);         // Disable namur limit
                    connection.deviceProperties.put("EN_OUT_LIMITS", outLimitFlags);
                }
                // Runs only while listeners are not suppressed, and its result is not broadcast.
                scaler.writeConfig();
                if(!suppressListeners) {
                    // Redraws with the new flags. Inside refreshValues the limit switches are set
                    // under suppression, so their listeners do not write a second time.
                    refreshValues(view);
                }
            }
        });

        ch1MinSwitch = view.findViewById(R.id.Ch1_Min_Limit);
        ch1MinSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag and field are updated even while listeners are suppressed. During
                // refreshValues this only stores back the bit the map already holds, since the
                // switch was set from that bit.
                if (isChecked) {
                    outLimitFlags = (short) connection.deviceProperties.get("EN_OUT_LIMITS");
                    outLimitFlags = (short) (outLimitFlags | 0x0001);         // Enable limit
                    connection.deviceProperties.put("EN_OUT_LIMITS", outLimitFlags);
                    ch1MinEnabled = true;
                } else {
                    outLimitFlags = (short) connection.deviceProperties.get("EN_OUT_LIMITS");
                    outLimitFlags = (short) (outLimitFlags & 0xFFFE);         // Disable limit
                    connection.deviceProperties.put("EN_OUT_LIMITS", outLimitFlags);
                    ch1MinEnabled = false;
                }
                // Skipped while suppressed, which stops the refresh inside refreshValues from
                // recursing and stops writes between onPause and onResume.
                if(!suppressListeners) {
                    scaler.writeConfig();
                    // Only views are refreshed here. updateValidators is not called, so the pair
                    // validators keep the enabled flags from their last attachment.
                    refreshValues(getView());
                }
            }
        });

        ch1MaxSwitch = view.findViewById(R.id.Ch1_Max_Limit);
        ch1MaxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    outLimitFlags = (short) connection.deviceProperties.get("EN_OUT_LIMITS");
                    outLimitFlags = (short) (outLimitFlags | 0x0002);      // Enable limit
                    connection.deviceProperties.put("EN_OUT_LIMITS", outLimitFlags);
                    ch1MaxEnabled = true;
                } else {
                    outLimitFlags = (short) connection.deviceProperties.get("EN_OUT_LIMITS");
                    outLimitFlags = (short) (outLimitFlags & 0xFFFD);     // Disable limit
                    connection.deviceProperties.put("EN_OUT_LIMITS", outLimitFlags);
                    ch1MaxEnabled = false;
                }
                if(!suppressListeners) {
                    scaler.writeConfig();
                    refreshValues(getView());
                }
            }
        });

        ch2MinSwitch = view.findViewById(R.id.Ch2_Min_Limit);
        ch2MinSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    outLimitFlags = (short) connection.deviceProperties.get("EN_OUT_LIMITS");
                    outLimitFlags = (short) (outLimitFlags | 0x0004);         // Enable limit
                    connection.deviceProperties.put("EN_OUT_LIMITS", outLimitFlags);
                    ch2MinEnabled = true;
                } else {
                    outLimitFlags = (short) connection.deviceProperties.get("EN_OUT_LIMITS");
                    outLimitFlags = (short) (outLimitFlags & 0xFFFB);         // Disable limit
                    connection.deviceProperties.put("EN_OUT_LIMITS", outLimitFlags);
                    ch2MinEnabled = false;
                }
                if(!suppressListeners) {
                    scaler.writeConfig();
                    refreshValues(getView());
                }
            }
        });

        ch2MaxSwitch = view.findViewById(R.id.Ch2_Max_Limit);
        ch2MaxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    outLimitFlags = (short) connection.deviceProperties.get("EN_OUT_LIMITS");
                    outLimitFlags = (short) (outLimitFlags | 0x0008);         // Enable limit
                    connection.deviceProperties.put("EN_OUT_LIMITS", outLimitFlags);
                    ch2MaxEnabled = true;
                } else {
                    outLimitFlags = (short) connection.deviceProperties.get("EN_OUT_LIMITS");
                    // 0xFFF7 clears only bit 0x0008: 0x001F becomes 0x0017.
                    outLimitFlags = (short) (outLimitFlags & 0xFFF7);         // Disable limit
                    connection.deviceProperties.put("EN_OUT_LIMITS", outLimitFlags);
                    ch2MaxEnabled = false;
                }
                if(!suppressListeners) {
                    scaler.writeConfig();
                    refreshValues(getView());
                }
            }
        });

        View readButton = view.findViewById(R.id.Read_Config);
        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads through the shared ChannelConfigurator, then rebuilds views and
                // validators from the map. Read_Success is broadcast without any check of the
                // load.
                scaler.loadConfig();
                refreshValues(view);
                updateValidators(view);
                broadcastStatus(getResources().getString(R.string.Read_Success));
            }
        });

        View writeButton = view.findViewById(R.id.Write_Config);
        writeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focus is released first with writes suppressed, so a pending field edit reaches
                // the map without its own write. Then one write runs and its result is reported.
                clearAllFocus(true);
                if (scaler.writeConfig()) {
                    broadcastStatus(getResources().getString(R.string.Config_Success));
                } else {
                    broadcastStatus(getResources().getString(R.string.Config_Fail));
                }
            }
        });

        // Return inflated view
        return view;
    }

    // Update device properties if user selected different config setting
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled chooser changes nothing. A missing ReturnSelected extra reads as 0.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 8) {
                opMode = (byte) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("OP_MODE", opMode);
                // Outside mode 2, channel 2's scaling is reset to the full range of its own input
                // type, e.g. type 2 gives -5 to 5. An input type outside 0..5 keeps the current
                // scaleLow2 and scaleHigh2.
                if(opMode != 2) {
                    switch (inputType2) {
                        case 0:
                            scaleLow2 = -10.0f;
                            scaleHigh2 = 10.0f;
                            break;
                        case 1:
                            scaleLow2 = 0.0f;
                            scaleHigh2 = 10.0f;
                            break;
                        case 2:
                            scaleLow2 = -5.0f;
                            scaleHigh2 = 5.0f;
                            break;
                        case 3:
                            scaleLow2 = 0.0f;
                            scaleHigh2 = 5.0f;
                            break;
                        case 4:
                            scaleLow2 = -1.0f;
                            scaleHigh2 = 1.0f;
                            break;
                        case 5:
                            scaleLow2 = 0.0f;
                            scaleHigh2 = 1.0f;
                            break;
                    }
                    connection.deviceProperties.put("SCALE_LOW2", scaleLow2);
                    connection.deviceProperties.put("SCALE_HIGH2", scaleHigh2);
                }
                else{
                    // In mode 2 channel 2 takes channel 1's input scaling in the map only. The
                    // scaleLow2 and scaleHigh2 fields catch up when refreshValues reloads them
                    // below.
                    connection.deviceProperties.put("SCALE_LOW2", scaleLow);
                    connection.deviceProperties.put("SCALE_HIGH2", scaleHigh);
                }
            }
            if (requestCode == 0) {
                inputType = (byte) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("INPUT_TYPE", inputType);
                updateValidators(getView());
                // A new input type resets channel 1's input scaling to that type's full range,
                // e.g. type 5 gives 0 to 1. A value outside 0..5 keeps the previous scaling.
                switch (this.inputType) {
                    case 0:
                        scaleLow = -10.0f;
                        scaleHigh = 10.0f;
                        break;
                    case 1:
                        scaleLow = 0.0f;
                        scaleHigh = 10.0f;
                        break;
                    case 2:
                        scaleLow = -5.0f;
                        scaleHigh = 5.0f;
                        break;
                    case 3:
                        scaleLow = 0.0f;
                        scaleHigh = 5.0f;
                        break;
                    case 4:
                        scaleLow = -1.0f;
                        scaleHigh = 1.0f;
                        break;
                    case 5:
                        scaleLow = 0.0f;
                        scaleHigh = 1.0f;
                        break;
                }
                connection.deviceProperties.put("SCALE_LOW", scaleLow);
                connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
                // Mode 2 mirrors channel 1's new scaling into channel 2's entries, so both
                // channels stay on the same range.
                if(this.opMode == 2){
                    connection.deviceProperties.put("SCALE_LOW2", scaleLow);
                    connection.deviceProperties.put("SCALE_HIGH2", scaleHigh);
                }
            }
            if (requestCode == 1) {
                filterLevel = (byte) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("FILTER_LEVEL", filterLevel);
            }
            if (requestCode == 2) {
                inputType2 = (byte) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("INPUT_TYPE2", inputType2);
                updateValidators(getView());
                switch (this.inputType2) {
                    case 0:
                        scaleLow2 = -10.0f;
                        scaleHigh2 = 10.0f;
                        break;
                    case 1:
                        scaleLow2 = 0.0f;
                        scaleHigh2 = 10.0f;
                        break;
                    case 2:
                        scaleLow2 = -5.0f;
                        scaleHigh2 = 5.0f;
                        break;
                    case 3:
                        scaleLow2 = 0.0f;
                        scaleHigh2 = 5.0f;
                        break;
                    case 4:
                        scaleLow2 = -1.0f;
                        scaleHigh2 = 1.0f;
                        break;
                    case 5:
                        scaleLow2 = 0.0f;
                        scaleHigh2 = 1.0f;
                        break;
                }
                connection.deviceProperties.put("SCALE_LOW2", scaleLow2);
                connection.deviceProperties.put("SCALE_HIGH2", scaleHigh2);
            }
            if (requestCode == 3) {
                filterLevel2 = (byte) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("FILTER_LEVEL2", filterLevel2);
            }
            // Every accepted pick ends here: the views are redrawn from the map and the whole
            // configuration is written, with the result broadcast as status.
            refreshValues(getView());
            if (scaler.writeConfig()) {
                broadcastStatus(getResources().getString(R.string.Config_Success));
            } else {
                broadcastStatus(getResources().getString(R.string.Config_Fail));
            }
        }
    }

    // Initialize fragment and load the device configuration on first use
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        // Must be set here, because onCreateView and onResume read through it before any other
        // method assigns it.
        connection = (ConnectionManager) getActivity().getApplication();
        // The INITIALIZED marker lives in the application-wide map. The load therefore runs only
        // while that key is absent, and later instances reuse the values already stored.
        if (!isInitialized()) {
            scaler.loadConfig();
            connection.deviceProperties.put("INITIALIZED", true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hides any soft keyboard shown for this window, using the token of the fragment's view.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    // Release focus from all input fields, applying entered values, when the flag is cleared
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // Acts only when the fragment is resumed and leaving view. isResumed() also keeps
        // getView() from being null inside clearAllFocus, since the hint can arrive before the
        // view exists. Passing false lets the focused field's validator write to the device.
        if (isResumed() && !visible) {
            clearAllFocus(false);
        }
    }

    // Refresh views and validators when a device is connected
    @Override
    public void onResume() {
        super.onResume();
        // Cleared here and set again in onPause(), so listener-driven refreshes run only between the
        // two.
        suppressListeners = false;
        // Without DEVICE_NAME in the map the screen navigates up to its parent activity instead of
        // drawing.
        if(connection.deviceProperties.get("DEVICE_NAME") == null){
            NavUtils.navigateUpFromSameTask(getActivity());
        }
        else {
            // Any focus-loss validator triggered during this refresh only stores values and does
            // not write.
            suppressWrites = true;
            refreshValues(getView());
            updateValidators(getView());
            suppressWrites = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Static, so it stops listener-driven writes and refreshes in every instance until the
        // next onResume.
        suppressListeners = true;
    }
}
