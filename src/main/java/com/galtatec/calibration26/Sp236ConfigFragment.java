package com.galtatec.calibration26;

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
 * Configuration page for two scaled channels and their output limits. Values live in the
 * application's ConnectionManager deviceProperties map and are sent to the device through one
 * ChannelConfig shared by every instance of this class.
 */
public class Sp236ConfigFragment extends Fragment {
    // This member variable is a reference to the ChannelConfig class.
    private static final ChannelConfig device = new ChannelConfig();
    // The connectionManager saves device properties in a dictionary.
    private ConnectionManager connectionManager;
    // These variables hold property values that are brought in from the
    // connectionManager.
    private byte inputType, filterLevel;
    /**
     * EN_OUT_LIMITS bit layout used by this class: 0x1 channel 1 min, 0x2 channel 1 max, 0x4
     * channel 2 min, 0x8 channel 2 max, 0x10 NAMUR. Enabling NAMUR also sets 0x20, which nothing
     * here reads.
     */
    private short enOutLimits;
    private float scaleLow, scaleHigh, scaleLow2, scaleHigh2;
    private float scaleOutLow, scaleOutHigh, scaleOutLow2, scaleOutHigh2;
    private float outMin1, outMax1, outMin2, outMax2;
    // The labels are dynamic and will change based on the input type
    private String[] unitLabels;
    // Layout elements that will be referenced after they are created
    private EditText inputZeroLabel, inputFullLabel, inputZeroLabel2;
    private EditText inputFullLabel2, outputZeroLabel, outputFullLabel;
    private EditText outputZeroLabel2, outputFullLabel2, outputMin1Label;
    private EditText outputMax1Label, outputMin2Label, outputMax2Label;
    private float ch1MinAllowed,ch1MaxAllowed,ch2MinAllowed,ch2MaxAllowed;
    private Switch namurSwitch,ch1MinSwitch,ch1MaxSwitch,ch2MinSwitch,ch2MaxSwitch;
    // Output limit enable flags
    private boolean ch1OutLimitEnabled;
    /**
     * These are loaded in populateLabels and changed when a limit switch listener runs.
     * attachPairValidator copies them at the time it is attached.
     */
    private boolean ch2OutLimitEnabled;
    private boolean ch1OutMaxEnabled;
    private boolean ch2OutMaxEnabled;
    // Control flags
    private static boolean suppressListeners = false;
    /**
     * Both flags are static, so every instance of this page reads and sets the same pair.
     */
    private static boolean clearingFocus = false;

    /**
     * Fields are looked up again on each call, so the values come from the view that is current.
     * Unparseable text is stored as 0. In NAMUR mode the limit fields hold 3.7 and 20.7, so those
     * are what get stored.
     */
    private void saveScaleValues() {
        // This function reads the edit fields of the fragment view and
        // stores their values in the connectionManager's deviceProperties.
        inputZeroLabel = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        inputFullLabel = (EditText) getView().findViewById(R.id.Input_Full_Label);
        inputZeroLabel2 = (EditText) getView().findViewById(R.id.Input_Zero_Label2);
        inputFullLabel2 = (EditText) getView().findViewById(R.id.Input_Full_Label2);
        outputZeroLabel = (EditText) getView().findViewById(R.id.Output_Zero_Label);
        outputFullLabel = (EditText) getView().findViewById(R.id.Output_Full_Label);
        outputZeroLabel2 = (EditText) getView().findViewById(R.id.Output_Zero_Label2);
        outputFullLabel2 = (EditText) getView().findViewById(R.id.Output_Full_Label2);
        outputMin1Label = (EditText) getView().findViewById(R.id.Output_Min1_Label);
        outputMax1Label = (EditText) getView().findViewById(R.id.Output_Max1_Label);
        outputMin2Label = (EditText) getView().findViewById(R.id.Output_Min2_Label);
        outputMax2Label = (EditText) getView().findViewById(R.id.Output_Max2_Label);
        // Read values from the edit fields.

        scaleLow = parseValue(inputZeroLabel);
        scaleHigh = parseValue(inputFullLabel);
        scaleLow2 = parseValue(inputZeroLabel2);
        scaleHigh2 = parseValue(inputFullLabel2);
        scaleOutLow = parseValue(outputZeroLabel);
        scaleOutHigh = parseValue(outputFullLabel);
        scaleOutLow2 = parseValue(outputZeroLabel2);
        scaleOutHigh2 = parseValue(outputFullLabel2);
        outMin1 = parseValue(outputMin1Label);
        outMax1 = parseValue(outputMax1Label);
        outMin2 = parseValue(outputMin2Label);
        outMax2 = parseValue(outputMax2Label);
        // modify ConnectionManager's device properties
        connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
        connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
        connectionManager.deviceProperties.put("SCALE_LOW2", scaleLow2);
        connectionManager.deviceProperties.put("SCALE_HIGH2", scaleHigh2);
        connectionManager.deviceProperties.put("SCALE_OUT_LOW", scaleOutLow);
        connectionManager.deviceProperties.put("SCALE_OUT_HIGH", scaleOutHigh);
        connectionManager.deviceProperties.put("SCALE_OUT_LOW2", scaleOutLow2);
        connectionManager.deviceProperties.put("SCALE_OUT_HIGH2", scaleOutHigh2);
        connectionManager.deviceProperties.put("OUT_MIN_1", outMin1);
        connectionManager.deviceProperties.put("OUT_MAX_1", outMax1);
        connectionManager.deviceProperties.put("OUT_MIN_2", outMin2);
        connectionManager.deviceProperties.put("OUT_MAX_2", outMax2);
    }

    /**
     * This also sets connectionManager as a side effect. INITIALIZED lives in the application's
     * map, so it is shared by every instance.
     */
    private boolean isInitialized() {
        // This is for checking if the fragment has been initialized.
        connectionManager = (ConnectionManager)getActivity().getApplication();
        return connectionManager.deviceProperties.get("INITIALIZED") != null;
    }

    /**
     * Reads channel 1 scaling from deviceProperties rather than the fields, so values typed but
     * not yet saved are ignored.
     */
    private float computeChannel1Span() {
        // This function computes the span limit for output limit 1.
        float tempHigh, tempLow, outHigh, outLow, retSpan;
        tempHigh = (float) connectionManager.deviceProperties.get("SCALE_HIGH");
        tempLow = (float) connectionManager.deviceProperties.get("SCALE_LOW");
        outHigh = (float) connectionManager.deviceProperties.get("SCALE_OUT_HIGH");
        outLow = (float) connectionManager.deviceProperties.get("SCALE_OUT_LOW");
        retSpan = device.computeSlope(tempHigh, tempLow, outHigh, outLow);

        // Types 0 and 1, 2 and 3, and 4 and 5 each share one ChannelConfig scaling method. Any
        // other type gives a fixed span of 20. The cap below only limits positive values above 24.
        switch (inputType) {
            case 0:
                retSpan = (float) device.scaleOutput(0, retSpan);
                break;
            case 1:
                retSpan = (float) device.scaleOutput(0, retSpan);
                break;
            case 2:
                retSpan = (float) device.scaleOutputCoarse(0, retSpan);
                break;
            case 3:
                retSpan = (float) device.scaleOutputCoarse(0, retSpan);
                break;
            case 4:
                retSpan = (float) device.scaleOutputFine(0, retSpan);
                break;
            case 5:
                retSpan = (float) device.scaleOutputFine(0, retSpan);
                break;
            default:
                retSpan = 20;
                break;
        }

        // Make sure span isn't too big.
        if (retSpan > 24) retSpan = 24;
        // Return the span.
        return retSpan;
    }

    private float computeChannel2Span() {
        // This function computes the span limit for output limit 2.
        float tempHigh, tempLow, outHigh2, outLow2, retSpan;
        tempHigh = (float) connectionManager.deviceProperties.get("SCALE_HIGH2");
        tempLow = (float) connectionManager.deviceProperties.get("SCALE_LOW2");
        outHigh2 = (float) connectionManager.deviceProperties.get("SCALE_OUT_HIGH2");
        outLow2 = (float) connectionManager.deviceProperties.get("SCALE_OUT_LOW2");
        retSpan = device.computeSlope(tempHigh, tempLow, outHigh2, outLow2);

        switch (inputType) {
            case 0: // -10V to +10V
                retSpan = (float) device.scaleOutput(1, retSpan);
                break;
            case 1: // 0V to 10V
                retSpan = (float) device.scaleOutput(1, retSpan);
                break;
            case 2: // -5V to +5V
                retSpan = (float) device.scaleOutputCoarse(1, retSpan);
                break;
            case 3: // 0V to 5V
                retSpan = (float) device.scaleOutputCoarse(1, retSpan);
                break;
            case 4: // -1V to +1V
                retSpan = (float) device.scaleOutputFine(1, retSpan);
                break;
            case 5: // 0V to 1V
                retSpan = (float) device.scaleOutputFine(1, retSpan);
                break;
            default:
                retSpan = 20;
                break;
        }
        // Make sure retSpan isn't too big.
        if (retSpan>24) retSpan = 24;
        // Return the span.
        return retSpan;
    }

    /**
     * Empty or non-numeric text gives 0, which the validators then clamp. For example, an output
     * field left blank becomes 3.5. A comma written by the locale-dependent String.format is read
     * as a period. Text such as "NaN" parses, and every comparison with NaN is false, so no clamp
     * applies to it.
     */
    private float parseValue(EditText txt) {
        float temp = 0;
        try {
            temp = Float.valueOf(txt.getText().toString().replace(',', '.'));
        } catch (NumberFormatException e) {
            // If value isn't a number return zero.
        }
        return temp;
    }

    private void populateLabels(View view) {
        // This function pulls the specific property values and
        // stores them in this class for future reference.
        inputType = (byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        filterLevel = (byte) connectionManager.deviceProperties.get("FILTER_LEVEL");
        // Each key is read back with the same boxed type this class stores it with, Byte, Short or
        // Float. A missing key or a different type makes these casts throw.
        scaleLow = (float) connectionManager.deviceProperties.get("SCALE_LOW");
        scaleHigh = (float) connectionManager.deviceProperties.get("SCALE_HIGH");
        scaleLow2 = (float) connectionManager.deviceProperties.get("SCALE_LOW2");
        scaleHigh2 = (float) connectionManager.deviceProperties.get("SCALE_HIGH2");
        scaleOutLow = (float) connectionManager.deviceProperties.get("SCALE_OUT_LOW");
        scaleOutHigh = (float) connectionManager.deviceProperties.get("SCALE_OUT_HIGH");
        scaleOutLow2 = (float) connectionManager.deviceProperties.get("SCALE_OUT_LOW2");
        scaleOutHigh2 = (float) connectionManager.deviceProperties.get("SCALE_OUT_HIGH2");
        outMin1 = (float) connectionManager.deviceProperties.get("OUT_MIN_1");
        outMax1 = (float) connectionManager.deviceProperties.get("OUT_MAX_1");
        outMin2 = (float) connectionManager.deviceProperties.get("OUT_MIN_2");
        outMax2 = (float) connectionManager.deviceProperties.get("OUT_MAX_2");
        // This pulls labels from the resources.
        Resources res = getResources();
        // Label for the Input Type button.
        unitLabels = res.getStringArray(R.array.Input_Type_TTx37);
        TextView label = (TextView) view.findViewById(R.id.Input_Type_TextView);
        // inputType and filterLevel index the resource arrays directly, so a stored value outside
        // an array's length throws here.
        label.setText(unitLabels[inputType]);
        // Label for the Input Filter button.
        unitLabels = res.getStringArray(R.array.Input_Filt_SP23x);
        label = (TextView) view.findViewById(R.id.Input_Filter_TextView);
        label.setText(unitLabels[filterLevel]);
        // Units for the input labels.
        unitLabels = res.getStringArray(R.array.Poll_Units_TTx37);
        // Labels for the zero and full scale input units.
        for (int i=0; i<4; i++) {
            // All four input unit labels use the first entry of Poll_Units_TTx37 whatever the
            // input type.
            if (i==0) label = (TextView) view.findViewById(R.id.Input_Zero_Unit_Label);
            else if (i==1) label = (TextView) view.findViewById(R.id.Input_Full_Unit_Label);
            else if (i==2) label = (TextView) view.findViewById(R.id.Input_Zero_Unit_Label2);
            else if (i==3) label = (TextView) view.findViewById(R.id.Input_Full_Unit_Label2);
            label.setText(unitLabels[0]);
        }
        // Label for the zero scale output units.
        label = (TextView) view.findViewById(R.id.Output_Zero_Unit_Label);
        label.setText("mA");
        // Label for the full scale output units.
        label = (TextView) view.findViewById(R.id.Output_Full_Unit_Label);
        label.setText("mA");
        // Label for the zero scale output units.
        label = (TextView) view.findViewById(R.id.Output_Zero_Unit_Label2);
        label.setText("mA");
        // Label for the full scale output units.
        label = (TextView) view.findViewById(R.id.Output_Full_Unit_Label2);
        label.setText("mA");
        // Input zero scale.
        String valueString = String.format(Locale.getDefault(),"%.2f",scaleLow);
        inputZeroLabel = (EditText)view.findViewById(R.id.Input_Zero_Label);
        inputZeroLabel.setText(valueString+"");
        // Input 2 zero scale.
        valueString = String.format(Locale.getDefault(),"%.2f",scaleLow2);
        inputZeroLabel2 = (EditText)view.findViewById(R.id.Input_Zero_Label2);
        inputZeroLabel2.setText(valueString+"");
        // Input full scale.
        valueString = String.format(Locale.getDefault(),"%.2f",scaleHigh);
        inputFullLabel = (EditText)view.findViewById(R.id.Input_Full_Label);
        inputFullLabel.setText(valueString+"");
        // Input 2 full scale.
        valueString = String.format(Locale.getDefault(),"%.2f",scaleHigh2);
        inputFullLabel2 = (EditText)view.findViewById(R.id.Input_Full_Label2);
        inputFullLabel2.setText(valueString+"");
        // Output zero scale.
        valueString = String.format(Locale.getDefault(),"%.2f",scaleOutLow);
        outputZeroLabel = (EditText)view.findViewById(R.id.Output_Zero_Label);
        outputZeroLabel.setText(valueString+"");
        // Output full scale.
        valueString = String.format(Locale.getDefault(),"%.2f",scaleOutHigh);
        outputFullLabel = (EditText)view.findViewById(R.id.Output_Full_Label);
        outputFullLabel.setText(valueString+"");
        // Output 2 zero scale.
        valueString = String.format(Locale.getDefault(),"%.2f",scaleOutLow2);
        outputZeroLabel2 = (EditText)view.findViewById(R.id.Output_Zero_Label2);
        outputZeroLabel2.setText(valueString+"");
        // Output 2 full scale.
        valueString = String.format(Locale.getDefault(),"%.2f",scaleOutHigh2);
        outputFullLabel2 = (EditText)view.findViewById(R.id.Output_Full_Label2);
        outputFullLabel2.setText(valueString+"");
        // Label for Output Min.
        valueString = String.format(Locale.getDefault(),"%.2f",outMin1);
        outputMin1Label = (EditText)view.findViewById(R.id.Output_Min1_Label);
        outputMin1Label.setText(valueString+"");
        // Label for Output Max.
        valueString = String.format(Locale.getDefault(),"%.2f",outMax1);
        outputMax1Label = (EditText)view.findViewById(R.id.Output_Max1_Label);
        outputMax1Label.setText(valueString+"");
        // Label for Output Min.
        valueString = String.format(Locale.getDefault(),"%.2f",outMin2);
        outputMin2Label = (EditText)view.findViewById(R.id.Output_Min2_Label);
        outputMin2Label.setText(valueString+"");
        // Label for Output Max.
        valueString = String.format(Locale.getDefault(),"%.2f",outMax2);
        outputMax2Label = (EditText)view.findViewById(R.id.Output_Max2_Label);
        outputMax2Label.setText(valueString+"");

        // This code is for populating  the allowable range of the NAMUR
        // current output limiting used on output limit 1 and 2.

        TextView tempLabel1 = (TextView)view.findViewById(R.id.Ch1MinAllowed);
        TextView tempLabel2 = (TextView)view.findViewById(R.id.Ch1MaxAllowed);
        TextView tempLabel3 = (TextView)view.findViewById(R.id.Ch2MinAllowed);
        TextView tempLabel4 = (TextView)view.findViewById(R.id.Ch2MaxAllowed);
        // The minimum allowed for all is 3.5mA.
        ch1MinAllowed = (float) 3.5;
        // The minimum is fixed at 3.5 mA, while the maximum follows the channel's scaling. A NaN
        // span leaves the maximum label blank.
        ch1MaxAllowed = Math.min(24.0f, Math.abs(computeChannel1Span()));
        ch2MinAllowed = (float) 3.5;
        ch2MaxAllowed = Math.min(24.0f, Math.abs(computeChannel2Span()));
        // At this point the Min and Max should be correct but need to
        // be converted to text and then applied to the application.
        String minString1 = String.format(Locale.getDefault(),"%.2f",ch1MinAllowed);
        String maxString1;
        // NaN passes the cap in computeChannel1Span, because NaN > 24 is false, so it is caught
        // here.
        if (!Float.isNaN(ch1MaxAllowed))
            maxString1 = String.format(Locale.getDefault(),"%.2f",ch1MaxAllowed);
        else maxString1 ="";
        tempLabel1.setText(minString1); tempLabel2.setText(maxString1);
        String minString2 = String.format(Locale.getDefault(),"%.2f",ch2MinAllowed);
        String maxString2;
        if (!Float.isNaN(ch2MaxAllowed))
            maxString2 = String.format(Locale.getDefault(),"%.2f",ch2MaxAllowed);
        else maxString2 = "";
        tempLabel3.setText(minString2); tempLabel4.setText(maxString2);


        // This textview.setText code identifies the active scaling input
        // for the selected input type.

        String overrideStr1 = res.getString(R.string.ScalingInput1);
        String overrideStr2 = res.getString(R.string.ScalingInput2);
        TextView activeInput = (TextView)view.findViewById(R.id.ActiveInputCh);
        // Types 0 to 3 name scaling input 2 and types 4 and 5 name scaling input 1. Any other type
        // leaves the text as it was.
        switch (inputType) {
            case 0:
                activeInput.setText(overrideStr2);
                break;
            case 1:
                activeInput.setText(overrideStr2);
                break;
            case 2:
                activeInput.setText(overrideStr2);
                break;
            case 3:
                activeInput.setText(overrideStr2);
                break;
            case 4:
                activeInput.setText(overrideStr1);
                break;
            case 5:
                activeInput.setText(overrideStr1);
                break;
        }

        // This code is for populating the switches that control the
        // NAMUR current output limit functions, clipping and enabling.

        enOutLimits = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
        ch1OutLimitEnabled = (enOutLimits & 0x1) == 0x1;
        ch1OutMaxEnabled = (enOutLimits & 0x2) == 0x2;
        ch2OutLimitEnabled = (enOutLimits & 0x4) == 0x4;
        ch2OutMaxEnabled = (enOutLimits & 0x8) == 0x8;
        Switch namurSwitch = (Switch) view.findViewById(R.id.SetNamur_Check);

        // With NAMUR on, the stored user limits are overwritten with 3.7 and 20.7 mA and all limit
        // switches and fields are disabled. With NAMUR off, they are re-enabled, and the per-limit
        // blocks below then disable each field whose bit is clear.
        if ((enOutLimits & 0x10) == 0x10) {

            // Set the state on this switch.
            suppressListeners = true;
            // With suppressListeners set, the switch listener still updates EN_OUT_LIMITS, sets
            // its enable flag and writes the configuration. It only skips calling populateLabels
            // again, which would otherwise re-enter this method.
            namurSwitch.setChecked(true); // Trigger listener.
            suppressListeners = false;

            // Also manually update the output limits for NAMUR.
            outMin1 = (float) (4.0-0.30); outMax1 = (float) (20+0.70);
            // 4.0 - 0.30 = 3.7 mA and 20 + 0.70 = 20.7 mA for both channels.
            outMin2 = (float) (4.0-0.30); outMax2 = (float) (20+0.70);
            // Update labels to match as the user set values get ignored.
            valueString = String.format(Locale.getDefault(),"%.2f",outMin1);
            outputMin1Label = (EditText)view.findViewById(R.id.Output_Min1_Label);
            outputMin1Label.setText(valueString+"");
            // Label for Output Max.
            valueString = String.format(Locale.getDefault(),"%.2f",outMax1);
            outputMax1Label = (EditText)view.findViewById(R.id.Output_Max1_Label);
            outputMax1Label.setText(valueString+"");
            // Label for Output Min.
            valueString = String.format(Locale.getDefault(),"%.2f",outMin2);
            outputMin2Label = (EditText)view.findViewById(R.id.Output_Min2_Label);
            outputMin2Label.setText(valueString+"");
            // Label for Output Max.
            valueString = String.format(Locale.getDefault(),"%.2f",outMax2);
            outputMax2Label = (EditText)view.findViewById(R.id.Output_Max2_Label);
            outputMax2Label.setText(valueString+"");
            // Stored again so that deviceProperties matches the fixed NAMUR limits shown in the
            // fields.
            connectionManager.deviceProperties.put("OUT_MIN_1",outMin1);
            connectionManager.deviceProperties.put("OUT_MAX_1",outMax1);
            connectionManager.deviceProperties.put("OUT_MIN_2",outMin2);
            connectionManager.deviceProperties.put("OUT_MAX_2",outMax2);

            // Lastly disable the switches and labels.
            TextView lbl = (TextView)view.findViewById(R.id.Output_Min1_Label);
            Switch sw = (Switch)view.findViewById(R.id.Ch1_Min_Limit);
            sw.setEnabled(false);
            sw = (Switch)view.findViewById(R.id.Ch1_Max_Limit);
            sw.setEnabled(false);
            sw = (Switch)view.findViewById(R.id.Ch2_Min_Limit);
            sw.setEnabled(false);
            sw = (Switch)view.findViewById(R.id.Ch2_Max_Limit);
            sw.setEnabled(false);

            for (int i = 0; i<4; i++) {
                if (i==0) lbl = (TextView)view.findViewById(R.id.Output_Min1_Label);
                if (i==1) lbl = (TextView)view.findViewById(R.id.Output_Max1_Label);
                if (i==2) lbl = (TextView)view.findViewById(R.id.Output_Min2_Label);
                if (i==3) lbl = (TextView)view.findViewById(R.id.Output_Max2_Label);
                lbl.setEnabled(false);
            }

        } else {

            // Set the state on this switch.
            suppressListeners = true;
            namurSwitch.setChecked(false);
            suppressListeners = false;

            // Enable the labels and limit switches.
            Switch sw = (Switch)view.findViewById(R.id.Ch1_Min_Limit);
            sw.setEnabled(true);
            sw = (Switch)view.findViewById(R.id.Ch1_Max_Limit);
            sw.setEnabled(true);
            sw = (Switch)view.findViewById(R.id.Ch2_Min_Limit);
            sw.setEnabled(true);
            sw = (Switch)view.findViewById(R.id.Ch2_Max_Limit);
            sw.setEnabled(true);

            for (int i = 0; i<4; i++) {
                if (i==0) label = (TextView)view.findViewById(R.id.Output_Min1_Label);
                if (i==1) label = (TextView)view.findViewById(R.id.Output_Max1_Label);
                if (i==2) label = (TextView)view.findViewById(R.id.Output_Min2_Label);
                if (i==3) label = (TextView)view.findViewById(R.id.Output_Max2_Label);
                label.setEnabled(true);
            }

        }


        Switch minSwitch1 = (Switch)view.findViewById(R.id.Ch1_Min_Limit);
        // A limit field is editable only when its own bit is set and the NAMUR bit 0x10 is clear.
        if ((enOutLimits & 0x1) == 0x1) {
            suppressListeners = true;
            minSwitch1.setChecked(true); // Trigger listener.
            suppressListeners = false;
            TextView minLbl1 = (TextView)view.findViewById(R.id.Output_Min1_Label);
            if ((enOutLimits & 0x10) != 0x10) {
                minLbl1.setEnabled(true);
            } else minLbl1.setEnabled(false);
        } else {
            suppressListeners = true;
            minSwitch1.setChecked(false);
            suppressListeners = false;
            TextView minLbl1 = (TextView)view.findViewById(R.id.Output_Min1_Label);
            minLbl1.setEnabled(false);
        }

        Switch maxSwitch1 = (Switch)view.findViewById(R.id.Ch1_Max_Limit);
        if ((enOutLimits & 0x2) == 0x2) {
            suppressListeners = true;
            maxSwitch1.setChecked(true); // Trigger the listener also.
            suppressListeners = false;
            TextView maxLbl1 = (TextView)view.findViewById(R.id.Output_Max1_Label);
            if ((enOutLimits & 0x10) != 0x10) {
                maxLbl1.setEnabled(true);
            } else maxLbl1.setEnabled(false);
        } else {
            suppressListeners = true;
            maxSwitch1.setChecked(false);
            suppressListeners = false;
            TextView maxLbl1 = (TextView)view.findViewById(R.id.Output_Max1_Label);
            maxLbl1.setEnabled(false);
        }

        Switch minSwitch2 = (Switch)view.findViewById(R.id.Ch2_Min_Limit);
        if ((enOutLimits & 0x4) == 0x4) {
            suppressListeners = true;
            minSwitch2.setChecked(true); // Trigger listener.
            suppressListeners = false;
            TextView minLbl2 = (TextView)view.findViewById(R.id.Output_Min2_Label);
            if ((enOutLimits & 0x10) != 0x10) {
                minLbl2.setEnabled(true);
            } else minLbl2.setEnabled(false);
        } else {
            suppressListeners = true;
            minSwitch2.setChecked(false);
            suppressListeners = false;
            TextView minLbl2 = (TextView)view.findViewById(R.id.Output_Min2_Label);
            minLbl2.setEnabled(false);
        }

        Switch maxSwitch2 = (Switch)view.findViewById(R.id.Ch2_Max_Limit);
        if ((enOutLimits & 0x8) == 0x8) {
            suppressListeners = true;
            maxSwitch2.setChecked(true); // Trigger listener.
            suppressListeners = false;
            TextView maxLbl2 = (TextView)view.findViewById(R.id.Output_Max2_Label);
            if ((enOutLimits & 0x10) != 0x10) {
                maxLbl2.setEnabled(true);
            } else maxLbl2.setEnabled(false);
        } else {
            suppressListeners = true;
            maxSwitch2.setChecked(false);
            suppressListeners = false;
            TextView maxLbl2 = (TextView)view.findViewById(R.id.Output_Max2_Label);
            maxLbl2.setEnabled(false);
        }

    }

    /**
     * Clamps the field into min..max when it loses focus, saves all fields, writes to the device
     * if allowed, and then refreshes the page unless listeners are suppressed.
     */
    private void attachRangeValidator(final EditText field, // EditText to validate
                                      final float min,      // minimum allowed value
                                      final float max)      // maximum allowed value
    {
        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) { // On losing focus

                    // Float.toString writes values such as "12.0". populateLabels later reformats
                    // them with two decimals.
                    final float maxRange = max;
                    final float minRange = min;

                    float value = parseValue (field);

                    if (value < minRange) field.setText(Float.toString(minRange));
                    if (value > maxRange) field.setText(Float.toString(maxRange));

                    // Can now call a function to get the number in the fields
                    saveScaleValues();

                    // Values are saved to deviceProperties even while focus is being cleared. Only
                    // the device write is skipped, and it is also skipped when no DEVICE_NAME has
                    // been stored.
                    if (!clearingFocus) {
                        // Check if device has been programmed for writing.
                        Object deviceName = connectionManager.deviceProperties.get("DEVICE_NAME");
                        if (deviceName!=null) {
                            if (device.writeConfig()) { // Write config values.
                                // Broadcast response message.
                                broadcastStatus(getResources().getString(R.string.Config_Success));
                            } else {
                                // Broadcast response message
                                broadcastStatus(getResources().getString(R.string.Config_Fail));
                            }
                        }
                    }

                    // Refilling the page and reattaching validators replaces this listener on
                    // every field. setOnFocusChangeListener keeps only one listener per view.
                    if (!suppressListeners) {
                        populateLabels(getView());
                        attachValidators(getView());
                    }

                }
            }
        });
    }

    /**
     * Like attachRangeValidator, but for a min/max pair: field1 must stay below field2 when both
     * limits are enabled. It does not refresh the page afterwards.
     */
    private void attachPairValidator(final EditText field1, // first EditText to validate,  must be < field2
                                     final EditText field2, // second EditText to validate,  must be > field1
                                     final float min,       // minimum allowed value
                                     final float max,       // maximum allowed value
                                     final boolean writeField1,   // allowed to be set
                                     final boolean writeField2)   // allowed to be set
    {
        field1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) { // On losing focus

                    final float maxRange = max;
                    final float minRange = min;

                    float value1 = parseValue(field1);
                    float value2 = parseValue(field2);

                    // Both clamps and the order check below test the value parsed before any
                    // setText. Example: with bounds 3.5..20, an entry of 21 is set to 20, but the
                    // check still compares 21 against field2.
                    if (value1 < minRange) field1.setText(Float.toString(minRange));
                    if (value1 > maxRange) field1.setText(Float.toString(maxRange));

                    // The order check runs only when both flags were true at the time
                    // attachValidators ran. They are copied as final parameters, so a later switch
                    // change has no effect until attachValidators is called again. Example: with
                    // min 15 and max 10, the min field is reset to the lower bound 3.5.
                    if (writeField1) //if allowed to be set
                        if (writeField2) //if allowed to be set
                            if (value1 >= value2) field1.setText(Float.toString(minRange));

                    // Can now call a function to get the number in the fields, or
                    // wait until all edit boxes have the correct contents before getting
                    // them all at once

                    saveScaleValues();

                    if (!clearingFocus) {
                        // Check if device has been programmed for writing.
                        Object deviceName = connectionManager.deviceProperties.get("DEVICE_NAME");
                        if (deviceName!=null) {
                            if (device.writeConfig()) { // Write config values.
                                // Broadcast response message.
                                broadcastStatus(getResources().getString(R.string.Config_Success));
                            } else {
                                // Broadcast response message
                                broadcastStatus(getResources().getString(R.string.Config_Fail));
                            }
                        }
                    }

                }
            }
        });

        field2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) { // On losing focus

                    final float maxRange = max;
                    final float minRange = min;

                    float value1 = parseValue(field1);
                    float value2 = parseValue(field2);

                    if (value2 < minRange) field2.setText(Float.toString(minRange));
                    if (value2 > maxRange) field2.setText(Float.toString(maxRange));

                    if (writeField1) //if allowed to be set
                        if (writeField2) //if allowed to be set
                            if (value2 <= value1) field2.setText(Float.toString(maxRange));

                    // Can now call a function to get the number in the fields, or
                    // wait until all edit boxes have the correct contents before getting
                    // them all at once

                    saveScaleValues();

                    if (!clearingFocus) {
                        // Check if device has been programmed for writing.
                        Object deviceName = connectionManager.deviceProperties.get("DEVICE_NAME");
                        if (deviceName!=null) {
                            if (device.writeConfig()) { // Write config values.
                                // Broadcast response message.
                                broadcastStatus(getResources().getString(R.string.Config_Success));
                            } else {
                                // Broadcast response message.
                                broadcastStatus(getResources().getString(R.string.Config_Fail));
                            }
                        }
                    }

                }

            }
        });

    }

    /**
     * Focus listeners run while clearFocus executes. Passing true makes each listener save the
     * field values but skip its own device write. Passing false lets every listener that loses
     * focus write the configuration.
     */
    private void clearFieldFocus(boolean state) {
        // Used to clear focus from edit fields.

        inputZeroLabel = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        inputFullLabel = (EditText) getView().findViewById(R.id.Input_Full_Label);
        inputZeroLabel2 = (EditText) getView().findViewById(R.id.Input_Zero_Label2);
        inputFullLabel2 = (EditText) getView().findViewById(R.id.Input_Full_Label2);
        outputZeroLabel = (EditText) getView().findViewById(R.id.Output_Zero_Label);
        outputFullLabel = (EditText) getView().findViewById(R.id.Output_Full_Label);
        outputZeroLabel2 = (EditText) getView().findViewById(R.id.Output_Zero_Label2);
        outputFullLabel2 = (EditText) getView().findViewById(R.id.Output_Full_Label2);
        outputMin1Label = (EditText) getView().findViewById(R.id.Output_Min1_Label);
        outputMax1Label = (EditText) getView().findViewById(R.id.Output_Max1_Label);
        outputMin2Label = (EditText) getView().findViewById(R.id.Output_Min2_Label);
        outputMax2Label = (EditText) getView().findViewById(R.id.Output_Max2_Label);

        // The clearing focus flag is set while focus is cleared so the
        // focus listeners skip writing the configuration to the device.

        clearingFocus = state;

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

        // Reset right away so that later focus changes made by the user write to the device again.
        clearingFocus = false;

    }

    /**
     * Every event, including moves, clears field focus with device writes suppressed, so pending
     * edits are saved before a list opens.
     */
    private boolean handleTouchHighlight(View v, MotionEvent event) {

        // Returns true if touch was inside the bounds of the action button.

        boolean wasTouched = false;

        // Clear focus from any edit fields that have it.
        clearFieldFocus(true);

        int action = event.getActionMasked();
        Rect r = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

        switch (action) {
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                v.setBackgroundColor(0xFFFFFFFF);
                // getX and getY are relative to the view, while the Rect uses parent coordinates,
                // so left and top are added back. Only a release inside the view counts as a
                // touch, and a second finger lifting counts too.
                wasTouched = r.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
                v.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!r.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))
                    v.setBackgroundColor(0xFFFFFFFF);
                break;
            case MotionEvent.ACTION_CANCEL:
                v.setBackgroundColor(0xFFFFFFFF);
                break;
        }

        return wasTouched;

    }

    private void attachValidators(View view)
    {
        //  This function adds validators to each of the edit boxes on this screen,
        //  Each is given minimum and maximum values that depend on the input
        //  type.  Input and output limits are specified for each input type.

        float inMin, inMax, inSpanPadding, outSpanPadding;

        // First get the minimum and maximum values for the input type being used.

        inMin = 0.0f; inMax = 0.0f; // Initialize.

        switch (inputType) {
            case 0: inMin = -10.0f; inMax = 10.0f; break;
            case 1: inMin = 0.0f; inMax = 10.0f; break;
            case 2: inMin = -5.0f; inMax = 5.0f; break;
            case 3: inMin = 0.0f; inMax = 5.0f; break;
            case 4: inMin = -1.0f; inMax = 1.0f; break;
            case 5: inMin = 0.0f; inMax = 1.0f; break;
        }

        // The input range is widened by 10% of its span on each side. Type 0 gives -10..10 with
        // padding 2, so -12..12. Type 5 gives -0.1..1.1. An unknown type leaves 0..0, which clamps
        // every input field to 0.
        inSpanPadding = (inMax-inMin)*0.1f; // Align limits for 10% over scale.
        inMin = inMin - inSpanPadding; inMax = inMax + inSpanPadding;

        // This code is for attaching the validators to input and output range.
        // Full scales are calculated by adding the span to zero.

        attachRangeValidator((EditText)view.findViewById(R.id.Input_Zero_Label),
                inMin, inMax);

        attachRangeValidator((EditText)view.findViewById(R.id.Input_Full_Label),
                inMin, inMax);

        attachRangeValidator((EditText)view.findViewById(R.id.Input_Zero_Label2),
                inMin, inMax);

        attachRangeValidator((EditText)view.findViewById(R.id.Input_Full_Label2),
                inMin, inMax);

        // All channels have the same output limits so same padding is used.
        outSpanPadding = (20-4)*0.1f; // Align limits for 10% over scale.
        // inMin and inMax are reused for the outputs. The padding is (20-4)*0.1 = 1.6, so outputs
        // are kept to 3.5..21.6 mA.
        inMin = 3.5f; // Outputs go no lower than 3.5mA.
        inMax = 20 + outSpanPadding;

        attachRangeValidator((EditText)view.findViewById(R.id.Output_Zero_Label),
                inMin,inMax);

        attachRangeValidator((EditText)view.findViewById(R.id.Output_Full_Label),
                inMin,inMax);

        attachRangeValidator((EditText)view.findViewById(R.id.Output_Zero_Label2),
                inMin,inMax);

        attachRangeValidator((EditText)view.findViewById(R.id.Output_Full_Label2),
                inMin,inMax);

        float min,max;

        // This code is for attaching the validators (actually this does more
        // than just validate it also makes sure clipped outputs actually
        // clip instead of go over/under the range values.

        max = Math.abs(computeChannel1Span());
        // The cap is applied again after Math.abs because computeChannelNSpan only caps positive
        // spans. A span of -30 passes that cap, becomes 30 here, then 24.
        max = max>24?24:max; // cap max value to 24mA.

        // The min and max limit fields share one lower bound of 3.5 mA and an upper bound from the
        // channel span.
        attachPairValidator((EditText)view.findViewById(R.id.Output_Min1_Label),
                (EditText)view.findViewById(R.id.Output_Max1_Label),
                3.5f,max,ch1OutLimitEnabled,ch1OutMaxEnabled);

        max = Math.abs(computeChannel2Span());
        max = max>24?24:max; // cap max value to 24mA.

        attachPairValidator((EditText)view.findViewById(R.id.Output_Min2_Label),
                (EditText)view.findViewById(R.id.Output_Max2_Label),
                3.5f,max,ch2OutLimitEnabled,ch2OutMaxEnabled);

    }

    /**
     * Receivers must listen for this action and read the STATUS extra.
     */
    private void broadcastStatus(String message) {
        Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", message);
        getActivity().sendBroadcast(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // populateLabels runs before any switch listener is attached, so setting the switches here
        // writes nothing to the device.
        final View root = inflater.inflate(R.layout.fragment_sp236_config, container, false);

        // Populate the text views from the connectionManager's
        // deviceProperties dictionary and attach the validators.
        populateLabels(root);
        attachValidators(root);

        // Input Type button
        View view = root.findViewById(R.id.Input_Type_Button);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Request code 0 marks the input type list; the result handler relies on it.
                if (handleTouchHighlight(v,event)) {
                    // Call performClick for accessibility.
                    v.performClick();
                    Intent myIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    myIntent.putExtra("StringListId",R.array.Input_Type_TTx37);
                    // Indicate a selected item in the list view with a check mark.
                    myIntent.putExtra("SelectedItem",(int) inputType);
                    myIntent.putExtra("Header","Input Type Options"); // Display header.
                    startActivityForResult(myIntent, 0); // launch activity
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                // The event is always consumed, so the view gets no other click handling beyond
                // the performClick above.
                return true;
            }
        });

        // Input Filter button
        view = root.findViewById(R.id.Input_Filter_Button);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleTouchHighlight(v,event)) {
                    // Call performClick for accessibility.
                    v.performClick();
                    Intent myIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    myIntent.putExtra("StringListId",R.array.Input_Filt_SP23x);
                    // Indicate a selected item in the list view with a check mark.
                    myIntent.putExtra("SelectedItem",(int) filterLevel);
                    myIntent.putExtra("Header","Filter Options"); // Display header.
                    startActivityForResult(myIntent, 1); // launch activity
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        // NAMUR switch
        namurSwitch = (Switch)root.findViewById(R.id.SetNamur_Check);
        // Toggling NAMUR always writes the configuration, even while suppressListeners is set.
        // Only the label refresh is skipped then.
        namurSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) { // enable NAMUR limiting

                    enOutLimits = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    // Turning NAMUR on sets all four limit bits plus 0x10 and 0x20, so 0x00
                    // becomes 0x3F. The compound assignment narrows back to short without an
                    // explicit cast.
                    enOutLimits |= (0x0 | 0x1 | 0x2 | 0x4 | 0x8 | 0x10 | 0x20);
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", enOutLimits);

                    // Update the UI output limit enables.
                    ch1OutLimitEnabled = true; ch1OutMaxEnabled = true;
                    ch2OutLimitEnabled = true; ch2OutMaxEnabled = true;

                    // Set the output limits for NAMUR.
                    outMin1 = (float) (4.0-0.30); outMax1 = (float) (20+0.70);
                    outMin2 = (float) (4.0-0.30); outMax2 = (float) (20+0.70);
                    // Set the scaling in connection manager also.
                    connectionManager.deviceProperties.put("OUT_MIN_1",outMin1);
                    connectionManager.deviceProperties.put("OUT_MAX_1",outMax1);
                    connectionManager.deviceProperties.put("OUT_MIN_2",outMin2);
                    connectionManager.deviceProperties.put("OUT_MAX_2",outMax2);

                }
                else {  // disable NAMUR limiting

                    enOutLimits = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    // Turning NAMUR off clears only 0x10. The four per-limit bits and 0x20 stay as
                    // they were, so the limit switches keep their last state.
                    enOutLimits &= ~(0x10);
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", enOutLimits);

                }
                device.writeConfig(); // also update the card configuration
                if (!suppressListeners) populateLabels(root); // Refresh the labels.
            }
        });

        // CHANNEL 1 switches
        ch1MinSwitch = (Switch)root.findViewById(R.id.Ch1_Min_Limit);
        // Each limit switch sets or clears its own EN_OUT_LIMITS bit and mirrors it in the enable
        // flag that attachPairValidator uses for the order check.
        ch1MinSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    enOutLimits = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    enOutLimits |= 0x1;
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", enOutLimits);
                    ch1OutLimitEnabled = true; // Enable the limit flags.
                }
                else {
                    enOutLimits = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    // The cast is needed because the & operator yields an int.
                    enOutLimits = (short) (enOutLimits & ~0x1);
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", enOutLimits);
                    // Disable the limit flag.
                    ch1OutLimitEnabled = false;
                }
                // Write the configuration
                device.writeConfig();
                // Update the UI
                if (!suppressListeners) populateLabels(getView());
            }
        });

        ch1MaxSwitch = (Switch)root.findViewById(R.id.Ch1_Max_Limit);
        ch1MaxSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    enOutLimits = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    enOutLimits |= 0x2;
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", enOutLimits);
                    // Enable the max flag.
                    ch1OutMaxEnabled = true;
                }
                else {
                    enOutLimits = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    enOutLimits = (short) (enOutLimits & ~0x2);
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", enOutLimits);
                    // Disable the max flag.
                    ch1OutMaxEnabled = false;
                }
                // Write the configuration
                device.writeConfig();
                // Update the UI
                if (!suppressListeners) populateLabels(getView());
            }
        });

        // CHANNEL 2 switches
        ch2MinSwitch = (Switch)root.findViewById(R.id.Ch2_Min_Limit);
        ch2MinSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    enOutLimits = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    enOutLimits |= 0x4;
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", enOutLimits);
                    //Enable the limit.
                    ch2OutLimitEnabled = true;
                }
                else {
                    enOutLimits = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    enOutLimits = (short) (enOutLimits & ~0x4);
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", enOutLimits);
                    // Disable the limit.
                    ch2OutLimitEnabled = false;
                }
                // Write the configuration
                device.writeConfig();
                // Update the UI
                if (!suppressListeners) populateLabels(getView());
            }
        });

        ch2MaxSwitch = (Switch)root.findViewById(R.id.Ch2_Max_Limit);
        ch2MaxSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    enOutLimits = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    enOutLimits |= 0x8;
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", enOutLimits);
                    //Enable the max.
                    ch2OutMaxEnabled = true;
                }
                else {
                    enOutLimits = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    enOutLimits = (short) (enOutLimits & ~0x8);
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", enOutLimits);
                    //Disable the max.
                    ch2OutMaxEnabled = false;
                }
                // Write the configuration
                device.writeConfig();
                // Update the UI
                if (!suppressListeners) populateLabels(getView());
            }
        });

        // Read Config button
        view = root.findViewById(R.id.Read_Config);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Load new values from the card.
                device.readConfig();
                // Show new values.
                populateLabels(root);
                attachValidators(root);
                // Broadcast response message.
                broadcastStatus(getResources().getString(R.string.Read_Success));
            }
        });

        // Write Config button
        view = root.findViewById(R.id.Write_Config);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear focus from any edit fields that have it.
                clearFieldFocus(true);
                // Clearing focus first stores any pending edit through the focus listeners without
                // a write from each of them, so this single write sends the current field values.
                if (device.writeConfig()) {
                    // Broadcast response message.
                    broadcastStatus(getResources().getString(R.string.Config_Success));
                } else {
                    // Broadcast response message.
                    broadcastStatus(getResources().getString(R.string.Config_Fail));
                }
            }
        });

        return root;
    }

    @Override
    public void onActivityResult(int requestcode, int resultcode, Intent intent) {

        super.onActivityResult(requestcode, resultcode, intent);

        // A cancelled list leaves everything unchanged and writes nothing. Request code 0 is the
        // input type and 1 the filter, matching the values used when the lists were started.
        if (resultcode == Activity.RESULT_OK) {
            if (requestcode == 0) {
                // Get the value returned from the list activity input
                // type selection list view dialog box.
                inputType = (byte) intent.getIntExtra("ReturnSelected",0x00);
                // save program change to connection manager
                connectionManager.deviceProperties.put("INPUT_TYPE",inputType);
                // Reattach validators for the new input type.
                attachValidators(getView());
                // attachValidators above ran before the scale keys below were replaced. The
                // output-limit maximums it used come from the scaling that was in deviceProperties
                // at that moment.
                switch (inputType) {
                    case 0:
                        scaleLow = (float) -10.0; scaleHigh = (float) 10.0;
                        scaleLow2 = (float) -10.0; scaleHigh2 = (float) 10.0;
                    break;
                    case 1:
                        scaleLow = (float) 0.0; scaleHigh = (float) 10.0;
                        scaleLow2 = (float) 0.0; scaleHigh2 = (float) 10.0;
                    break;
                    case 2:
                        scaleLow = (float) -5.0; scaleHigh = (float) 5.0;
                        scaleLow2 = (float) -5.0; scaleHigh2 = (float) 5.0;
                    break;
                    case 3:
                        scaleLow = (float) 0.0; scaleHigh = (float) 5.0;
                        scaleLow2 = (float) 0.0; scaleHigh2 = (float) 5.0;
                    break;
                    case 4:
                        scaleLow = (float) -1.0; scaleHigh = (float) 1.0;
                        scaleLow2 = (float) -1.0; scaleHigh2 = (float) 1.0;
                    break;
                    case 5:
                        scaleLow = (float) 0.0; scaleHigh = (float) 1.0;
                        scaleLow2 = (float) 0.0; scaleHigh2 = (float) 1.0;
                    break;
                }
                // A new input type resets both channels to the full range of that type, 4 to 20 mA
                // outputs, and NAMUR output limits of 3.7 and 20.7. Unknown types keep the
                // previous input scales but still get these output values.
                scaleOutLow = (float)4.0; scaleOutHigh = (float)20.0;
                scaleOutLow2 = (float)4.0; scaleOutHigh2 = (float)20.0;
                connectionManager.deviceProperties.put("SCALE_LOW",scaleLow);
                connectionManager.deviceProperties.put("SCALE_HIGH",scaleHigh);
                connectionManager.deviceProperties.put("SCALE_LOW2",scaleLow2);
                connectionManager.deviceProperties.put("SCALE_HIGH2",scaleHigh2);
                connectionManager.deviceProperties.put("SCALE_OUT_LOW",scaleOutLow);
                connectionManager.deviceProperties.put("SCALE_OUT_HIGH",scaleOutHigh);
                connectionManager.deviceProperties.put("SCALE_OUT_LOW2",scaleOutLow2);
                connectionManager.deviceProperties.put("SCALE_OUT_HIGH2",scaleOutHigh2);

                // Set the limits for NAMUR.
                outMin1 = (float) (4.0-0.30); outMax1 = (float) (20+0.70);
                outMin2 = (float) (4.0-0.30); outMax2 = (float) (20+0.70);
                // Update the values.
                connectionManager.deviceProperties.put("OUT_MIN_1",outMin1);
                connectionManager.deviceProperties.put("OUT_MAX_1",outMax1);
                connectionManager.deviceProperties.put("OUT_MIN_2",outMin2);
                connectionManager.deviceProperties.put("OUT_MAX_2",outMax2);

            }
            // The filter index is stored as a byte and is used later as an index into
            // Input_Filt_SP23x, so it must be within that array.
            if (requestcode == 1) {
                // Get the value returned from the list activity filter
                // selection list view dialog box.
                filterLevel = (byte) intent.getIntExtra("ReturnSelected",0x00);
                // save program change to connection manager
                connectionManager.deviceProperties.put("FILTER_LEVEL",filterLevel);
            }
            // UI should be updating and showing selected item.
            populateLabels(getView());
            // Write config.
            if (device.writeConfig()) {
                // Broadcast response message.
                broadcastStatus(getResources().getString(R.string.Config_Success));
            } else {
                // Broadcast response message.
                broadcastStatus(getResources().getString(R.string.Config_Fail));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The device configuration is read only the first time any instance starts. Later
        // instances reuse the values already in deviceProperties.
        setHasOptionsMenu(true);
        // Use this place to initalize
        connectionManager = (ConnectionManager) getActivity().getApplication();

        // during startup also a good idea to ask the connectionManager to update the device
        // configurations if not already done i.e. the first time this tab is visted.

        if (!isInitialized()) {
            // read all connectionManager flags etc
            device.readConfig();
            // set flag
            connectionManager.deviceProperties.put("INITIALIZED", true);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hide keyboard if it is showing.
        InputMethodManager inputManager = (InputMethodManager)getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // Hides the soft keyboard for this page's window.
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * When the page is hidden, focus is cleared with writes allowed, so a field still being edited
     * is saved and written to the device.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Clear focus from edit fields when the fragment is no longer visible.

        if (isResumed() && !isVisibleToUser) clearFieldFocus(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared here and set again in the method below, so while suppressListeners is set the
        // switch listeners and range validators skip refreshing the page.
        suppressListeners = false;
        // check if device has been programmed.
        Object deviceName = connectionManager.deviceProperties.get("DEVICE_NAME");
        // Without a stored DEVICE_NAME the page is not refilled.
        if (deviceName==null) {
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            // Fill out the page.
            // Clear focus or else on first touch would give the first edit box focus.
            clearingFocus = true;
            // clearingFocus is set around the refill so that any focus listener fired meanwhile
            // saves values without writing to the device.
            populateLabels(getView());
            // Also reattach validators since their limits depend on the input type.
            attachValidators(getView());
            clearingFocus = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Suppress listeners.
        suppressListeners = true;
    }

}
