/*
 * Edits a two-channel device configuration: operating mode, input type and filter per channel,
 * input-to-mA scaling and output current limits. Every value lives in the application-wide
 * connectionManager.deviceProperties map. refreshUi copies the map into fields and widgets,
 * bindLabels copies the edited boxes back, and the static ChannelConfig instance is called to load
 * or write the configuration, its boolean result choosing the status message. Focus listeners
 * clamp a box when it loses focus, then store, write and rebuild; switch listeners and picker
 * results change the map the same way. The static flags switchUpdating and suppressWrite keep
 * programmatic changes from re-entering refreshUi and let focus-driven writes be skipped.
 */
package com.galtatec.calibration18;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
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

/**
 * Lifecycle order matters here: onCreate sets connectionManager and, on first use, loads the
 * configuration before onCreateView calls refreshUi and applyRangeValidators on the freshly
 * inflated layout. Most later calls go through getView(), so they need the view to exist.
 */
public class Dt236ConfigFragment extends Fragment {
    /**
     * Static, so every instance of this fragment shares one ChannelConfig. Its slope and
     * scaleInput methods feed the maximum-current figures, and its loadConfig and writeConfig
     * calls are the only configuration transfers made from this class.
     */
    private static final ChannelConfig scaler = new ChannelConfig();

    /**
     * Set from the Application object in onCreate, and again in isInitialized. Every read and
     * write of deviceProperties goes through it, so it must be set before refreshUi runs.
     */
    private ConnectionManager connectionManager;
    /**
     * Twelve boxes in all: channel 1 and 2 input zero and full, output zero and full, and a
     * minimum and maximum output limit per channel. bindLabels, clearAllFocus and refreshUi each
     * look them up again, so after any of those runs they point at the widgets of the current
     * view.
     */
    private EditText inputZeroLabel;
    private EditText inputFullLabel;
    private EditText inputZeroLabel2;
    private EditText inputFullLabel2;
    private EditText outputZeroLabel;
    private EditText outputFullLabel;
    private EditText outputZeroLabel2;
    private EditText outputFullLabel2;
    private EditText outputMin1Label;
    private EditText outputMax1Label;
    private EditText outputMin2Label;
    private EditText outputMax2Label;

    /**
     * Static flag that refreshUi raises around each programmatic setChecked, and that stays raised
     * between onPause and onResume. While it is true, listeners skip refreshUi,
     * applyRangeValidators and validatePair. Without it, a setChecked inside refreshUi would fire
     * a switch listener that calls refreshUi again while the first call is still running.
     */
    private static boolean switchUpdating = false;
    /**
     * Also static. clearAllFocus(true) and onResume() set it for a short window so that focus listeners
     * firing in that window update deviceProperties but skip the device write. It must be reset to
     * false afterwards, or every later edit stops being written.
     */
    private static boolean suppressWrite = false;

    /**
     * Working copies of the map entries SCALE_LOW, SCALE_HIGH, their channel 2 and output
     * counterparts, and OUT_MIN and OUT_MAX. refreshUi loads them from the map and bindLabels
     * loads them from the boxes, so they are current only right after one of those runs.
     */
    private float scaleLow;
    private float scaleHigh;
    private float scaleLow2;
    private float scaleHigh2;
    private float scaleOutLow;
    private float scaleOutHigh;
    private float scaleOutLow2;
    private float scaleOutHigh2;
    private float outMin1;
    private float outMax1;
    private float outMin2;
    private float outMax2;

    /**
     * Allowed output current range shown beside the limit boxes. The minimum is fixed at 3.5. The
     * maximum comes from getChannel1Max or getChannel2Max and is made positive with Math.abs.
     */
    private float ch1MinAllowed;
    private float ch1MaxAllowed;
    private float ch2MinAllowed;
    private float ch2MaxAllowed;

    /**
     * Bit mask stored under EN_OUT_LIMITS: 0x0001 channel 1 minimum, 0x0002 channel 1 maximum,
     * 0x0004 channel 2 minimum, 0x0008 channel 2 maximum, 0x0010 the NAMUR switch. For example,
     * 0x0013 means both channel 1 limits are on and NAMUR is set.
     */
    private short outLimitsMask;

    /**
     * Kept as fields only so onCreateView can attach their listeners; refreshUi finds the same
     * widgets again by id.
     */
    private Switch ch1MinSwitch;
    private Switch ch1MaxSwitch;
    private Switch ch2MinSwitch;
    private Switch ch2MaxSwitch;
    private Switch namurSwitch;

    /**
     * Copies of the four limit bits, loaded in refreshUi and set by the switch listeners.
     * applyRangeValidators passes them by value into addPairValidator, so a pair listener sees a
     * changed flag only after the validators are attached again.
     */
    private boolean ch1MinLimitOn;
    private boolean ch2MinLimitOn;
    private boolean ch1MaxLimitOn;
    private boolean ch2MaxLimitOn;

    /**
     * Scratch holder for whichever string array refreshUi is labelling from; refreshUi reassigns
     * it four times.
     */
    private String[] strArray;
    /**
     * Indices into the OpMode_DT, Input_Type_TTx38 and Input_Filt_SP23x arrays. refreshUi uses
     * them directly as array positions, and the picker intents send them as SelectedItem. The code
     * treats the modes as follows: 0 shows the channel 2 type and filter, 1 hides channel 2
     * values, and 2 makes channel 2 follow channel 1's input type.
     */
    private byte opMode;
    private byte filterLevel;
    private byte filterLevel2;
    private byte inputType;
    private byte inputType2;

    /**
     * Looks the twelve boxes up in the current view, parses each with readFloat and stores the
     * result under its map key. After it runs the map holds what the screen shows, and any
     * unparsable box is stored as 0. Each focus listener and validatePair call it after clamping,
     * so the clamped text, not the typed text, reaches the map. It needs getView() to be non-null.
     */
    private void bindLabels() {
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

        // read current values
        scaleLow = readFloat(inputZeroLabel);
        // Each parse is independent, so one bad box becomes 0 without affecting the others.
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

        // store the values in the shared device properties
        connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
        // The keys written here are the same ones refreshUi, getChannel1Max and getChannel2Max
        // read back with (float) casts, so the values must stay floats.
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
     * As a side effect, reassigns connectionManager from the Application. It then reports whether
     * INITIALIZED is in the map. Because the map belongs to the application, the flag outlives
     * this fragment, so onCreate loads only while the flag is absent.
     */
    private boolean isInitialized() {
        connectionManager = (ConnectionManager) getActivity().getApplication();
        return connectionManager.deviceProperties.get("INITIALIZED") != null;
    }

    // calculate the max channel ranges of the card, based on the current output range and input types
    private float getChannel1Max() {
        // Computes a slope from channel 1's four scale entries and asks the scaler for the current
        // that the input type gives at channel index 0. Types pair up by range as in
        // applyRangeValidators: 0 and 1 use scaleInput, 2 and 3 use scaleInputHalf, 4 and 5 use
        // scaleInputTenth, and any other type yields 20. Only results above 24 are capped, so 31.5
        // returns 24 but -30 returns -30; callers apply Math.abs.
        float maxValue;
        // Reads the map, not the fields, so bindLabels or a picker result must have stored the
        // current scale first. The (float) cast unboxes the entry, so a missing key throws
        // NullPointerException.
        float assignedMax = (float) connectionManager.deviceProperties.get("SCALE_HIGH");
        float assignedMin = (float) connectionManager.deviceProperties.get("SCALE_LOW");
        float outputMax = (float) connectionManager.deviceProperties.get("SCALE_OUT_HIGH");
        float outputMin = (float) connectionManager.deviceProperties.get("SCALE_OUT_LOW");
        float m = scaler.slope(assignedMax, assignedMin, outputMax, outputMin);

        switch (inputType) {
            case 0:
                maxValue = (float) scaler.scaleInput(0, m);
                break;
            case 1:
                maxValue = (float) scaler.scaleInput(0, m);
                break;
            case 2:
                maxValue = (float) scaler.scaleInputHalf(0, m);
                break;
            case 3:
                maxValue = (float) scaler.scaleInputHalf(0, m);
                break;
            case 4:
                maxValue = (float) scaler.scaleInputTenth(0, m);
                break;
            case 5:
                maxValue = (float) scaler.scaleInputTenth(0, m);
                break;
            default:
                maxValue = 20;
                break;
        }
        if (maxValue > 24) {
            maxValue = 24;
        }
        return maxValue;
    }

    /**
     * Same computation for channel 2 at scaler index 1, using the scale entries with the 2 suffix.
     * In operating mode 2 the type is channel 1's, which matches how applyRangeValidators and
     * onActivityResult treat channel 2 in that mode.
     */
    private float getChannel2Max() {
        float maxValue;
        byte channel2Type;
        float assignedMax;
        float assignedMin;
        float outputMax;
        float outputMin;
        if (opMode == 2) {
            channel2Type = inputType;
        } else {
            channel2Type = inputType2;
        }

        assignedMax = (float) connectionManager.deviceProperties.get("SCALE_HIGH2");
        assignedMin = (float) connectionManager.deviceProperties.get("SCALE_LOW2");
        outputMax = (float) connectionManager.deviceProperties.get("SCALE_OUT_HIGH2");
        outputMin = (float) connectionManager.deviceProperties.get("SCALE_OUT_LOW2");
        float m = scaler.slope(assignedMax, assignedMin, outputMax, outputMin);

        switch (channel2Type) {
            case 0:
                maxValue = (float) scaler.scaleInput(1, m);
                break;
            case 1:
                maxValue = (float) scaler.scaleInput(1, m);
                break;
            case 2:
                maxValue = (float) scaler.scaleInputHalf(1, m);
                break;
            case 3:
                maxValue = (float) scaler.scaleInputHalf(1, m);
                break;
            case 4:
                maxValue = (float) scaler.scaleInputTenth(1, m);
                break;
            case 5:
                maxValue = (float) scaler.scaleInputTenth(1, m);
                break;
            default:
                maxValue = 20;
        }

        if (maxValue > 24) {
            maxValue = 24;
        }
        return maxValue;
    }

    // read entered number safely
    private float readFloat(EditText editText) {
        // Commas become dots first, so "3,5" parses as 3.5. Empty or otherwise unparsable text
        // throws NumberFormatException and leaves the 0.0 default. Float.valueOf also trims
        // surrounding spaces and accepts exponent forms such as "1e1", which reads as 10.
        float readValue = 0.0f;
        try {
            // The comma replacement matters because refreshUi formats every box with the default
            // locale, which in many locales writes "3,50". Without it, each such box would read
            // back as 0 the next time bindLabels runs.
            readValue = Float.valueOf(editText.getText().toString().replace(',', '.'));
        } catch (NumberFormatException e) {
            // invalid input reads as 0
        }
        return readValue;
    }

    /**
     * Rebuilds the whole screen from the map. It loads mode, type, filter, scale and limit entries
     * into fields; shows or hides channel 2 parts by operating mode; fills every box with two
     * decimals; recomputes the allowed current range; and decodes EN_OUT_LIMITS into the switches
     * and the enabled state of the limit boxes. The parent is passed in so onCreateView can call
     * it before getView() works. It is not read-only: with the NAMUR bit set it overwrites the
     * four OUT_MIN and OUT_MAX entries.
     */
    private void refreshUi(final View parent) {
        // The (byte), (float) and (short) casts unbox, so the stored objects must be Byte, Float
        // and Short. The puts in this class supply exactly those by passing byte, float and short
        // variables. A missing key throws NullPointerException here.
        opMode = (byte) connectionManager.deviceProperties.get("OP_MODE");
        inputType = (byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        filterLevel = (byte) connectionManager.deviceProperties.get("FILTER_LEVEL");
        inputType2 = (byte) connectionManager.deviceProperties.get("INPUT_TYPE2");
        filterLevel2 = (byte) connectionManager.deviceProperties.get("FILTER_LEVEL2");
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

        // Two visibility rules apply. The channel 2 type and filter buttons and their header are
        // visible only in mode 0. The channel 2 value boxes and unit labels further down are
        // hidden only in mode 1. So mode 2 shows channel 2 values without a separate type choice.
        final RelativeLayout input2TypeButton = (RelativeLayout) parent.findViewById(R.id.Input2_Type_Button);
        final View thickLine = parent.findViewById(R.id.ThickLine1);
        //Hide Input2 settings unless in operating mode 0
        if (opMode != 0) {
            input2TypeButton.setVisibility(View.GONE);
            thickLine.setVisibility(View.GONE);
        } else {
            input2TypeButton.setVisibility(View.VISIBLE);
            thickLine.setVisibility(View.VISIBLE);
        }
        final RelativeLayout input2FilterButton = (RelativeLayout) parent.findViewById(R.id.Input2_Filter_Button);
        //Hide Input2 settings unless in operating mode 0
        if (opMode != 0) {
            input2FilterButton.setVisibility(View.GONE);
        } else {
            input2FilterButton.setVisibility(View.VISIBLE);
        }

        Resources res = getResources();
        TextView header = parent.findViewById(R.id.HeaderInput2Options);
        if (opMode != 0) {
            header.setVisibility(View.GONE);
        } else {
            header.setVisibility(View.VISIBLE);
        }
        // The stored indices go straight into the arrays. INPUT_TYPE and INPUT_TYPE2 must be valid
        // positions in Input_Type_TTx38, the two filter levels in Input_Filt_SP23x, and OP_MODE in
        // OpMode_DT; otherwise the lookup throws ArrayIndexOutOfBoundsException.
        strArray = res.getStringArray(R.array.Input_Type_TTx38);
        TextView textView = parent.findViewById(R.id.Input_Type_TextView);
        textView.setText(strArray[inputType]);
        textView = parent.findViewById(R.id.Input2_Type_TextView);
        textView.setText(strArray[inputType2]);

        strArray = res.getStringArray(R.array.Input_Filt_SP23x);
        // this matches the list choices on the filter activity box
        textView = parent.findViewById(R.id.Input_Filter_TextView);
        textView.setText(strArray[filterLevel]);
        textView = parent.findViewById(R.id.Input2_Filter_TextView);
        textView.setText(strArray[filterLevel2]);

        strArray = res.getStringArray(R.array.OpMode_DT);
        // this matches the list choices on the operation mode activity box
        textView = parent.findViewById(R.id.OpMode_TextView);
        textView.setText(strArray[opMode]);

        // Only element 0 of this array is used, as the unit text on all four input labels.
        strArray = res.getStringArray(R.array.Poll_Units_TTx37);

        // Each two-pass loop here picks the zero label on pass 0 and the full label on pass 1,
        // then applies the same text or visibility to both.
        for (int i = 0; i < 2; i++) {
            //Set Input Channel 1 Labels
            if (i == 0)
                textView = parent.findViewById(R.id.Input_Zero_Unit_Label);
            else if (i == 1)
                textView = parent.findViewById(R.id.Input_Full_Unit_Label);
            // this matches the list choices on the temperature unit activity box
            textView.setText(strArray[0]);
        }

        for (int i = 0; i < 2; i++) {
            // Set Input Channel 2 Labels
            if (i == 0)
                textView = parent.findViewById(R.id.Input_Zero_Unit_Label2);
            else if (i == 1)
                textView = parent.findViewById(R.id.Input_Full_Unit_Label2);

            // Mode 1 hides the channel 2 unit labels; in modes 0 and 2 they are shown and
            // labelled.
            if (opMode == 1) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.VISIBLE);
                // this matches the list choices on the temperature unit activity box
                textView.setText(strArray[0]);
            }

        }
        for (int i = 0; i < 2; i++) {
            //Set Output Channel 1 Labels
            if (i == 0)
                textView = parent.findViewById(R.id.Output_Zero_Unit_Label);
            else if (i == 1)
                textView = parent.findViewById(R.id.Output_Full_Unit_Label);

            // Output units are fixed to "mA" for both channels whatever the mode.
            textView.setText("mA");
        }

        for (int i = 0; i < 2; i++) {
            //Set Output Channel 2 Labels
            if (i == 0)
                textView = parent.findViewById(R.id.Output_Zero_Unit_Label2);
            else if (i == 1)
                textView = parent.findViewById(R.id.Output_Full_Unit_Label2);

            if (opMode == 1) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.VISIBLE);
            }
            textView.setText("mA");
        }

        // Values are shown with two decimals in the default locale, so 4 becomes "4.00", or "4,00"
        // where a comma is the decimal mark. readFloat reads either form back as 4.
        String str = String.format(Locale.getDefault(), "%.2f", scaleLow);
        inputZeroLabel = parent.findViewById(R.id.Input_Zero_Label);
        inputZeroLabel.setText("" + str);

        str = String.format(Locale.getDefault(), "%.2f", scaleLow2);
        inputZeroLabel2 = parent.findViewById(R.id.Input_Zero_Label2);
        inputZeroLabel2.setText("" + str);
        // Channel 2 boxes follow the mode 1 rule from above, each set right after its text.
        if (opMode == 1) {
            inputZeroLabel2.setVisibility(View.GONE);
        } else {
            inputZeroLabel2.setVisibility(View.VISIBLE);
        }

        str = String.format(Locale.getDefault(), "%.2f", scaleHigh);
        inputFullLabel = parent.findViewById(R.id.Input_Full_Label);
        inputFullLabel.setText("" + str);

        str = String.format(Locale.getDefault(), "%.2f", scaleHigh2);
        inputFullLabel2 = parent.findViewById(R.id.Input_Full_Label2);
        inputFullLabel2.setText("" + str);
        if (opMode == 1) {
            inputFullLabel2.setVisibility(View.GONE);
        } else {
            inputFullLabel2.setVisibility(View.VISIBLE);
        }

        str = String.format(Locale.getDefault(), "%.2f", scaleOutLow);
        outputZeroLabel = parent.findViewById(R.id.Output_Zero_Label);
        outputZeroLabel.setText("" + str);

        str = String.format(Locale.getDefault(), "%.2f", scaleOutHigh);
        outputFullLabel = parent.findViewById(R.id.Output_Full_Label);
        outputFullLabel.setText("" + str);

        str = String.format(Locale.getDefault(), "%.2f", scaleOutLow2);
        outputZeroLabel2 = parent.findViewById(R.id.Output_Zero_Label2);
        outputZeroLabel2.setText("" + str);

        str = String.format(Locale.getDefault(), "%.2f", outMin1);
        outputMin1Label = parent.findViewById(R.id.Output_Min1_Label);
        outputMin1Label.setText("" + str);

        str = String.format(Locale.getDefault(), "%.2f", outMax1);
        outputMax1Label = parent.findViewById(R.id.Output_Max1_Label);
        outputMax1Label.setText("" + str);

        str = String.format(Locale.getDefault(), "%.2f", outMin2);
        outputMin2Label = parent.findViewById(R.id.Output_Min2_Label);
        outputMin2Label.setText("" + str);

        str = String.format(Locale.getDefault(), "%.2f", outMax2);
        outputMax2Label = parent.findViewById(R.id.Output_Max2_Label);

        final TextView ch1MinText = parent.findViewById(R.id.Ch1MinAllowed);
        final TextView ch1MaxText = parent.findViewById(R.id.Ch1MaxAllowed);
        final TextView ch2MinText = parent.findViewById(R.id.Ch2MinAllowed);
        final TextView ch2MaxText = parent.findViewById(R.id.Ch2MaxAllowed);
        // The minimum allowed current is the same fixed 3.5 that the pair validators use. The
        // maximum is the channel maximum made positive. getChannel1Max and getChannel2Max read the
        // map that was just loaded into these fields, so the figures match the boxes.
        ch1MinAllowed = 3.5f;
        ch1MaxAllowed = Math.abs(getChannel1Max());

        ch2MinAllowed = 3.5f;
        ch2MaxAllowed = Math.abs(getChannel2Max());

        outputMax2Label.setText("" + str);
        String minStr1 = String.format(Locale.getDefault(), "%.2f", ch1MinAllowed);
        String maxStr1 = "";
        // A NaN maximum leaves the label empty instead of printing "NaN".
        if (!Float.isNaN(ch1MaxAllowed)) {
            maxStr1 = String.format(Locale.getDefault(), "%.2f", ch1MaxAllowed);
        }
        ch1MinText.setText(minStr1);
        ch1MaxText.setText(maxStr1);
        String minStr2 = String.format(Locale.getDefault(), "%.2f", ch2MinAllowed);
        String maxStr2 = "";
        if (!Float.isNaN(ch2MaxAllowed)) {
            maxStr2 = String.format(Locale.getDefault(), "%.2f", ch2MaxAllowed);
        }
        ch2MinText.setText(minStr2);
        ch2MaxText.setText(maxStr2);

        // The visibility of the channel 2 output boxes is set here, after the allowed-range
        // labels, using the same mode 1 rule.
        if (opMode == 1) {
            outputZeroLabel2.setVisibility(View.GONE);
        } else {
            outputZeroLabel2.setVisibility(View.VISIBLE);
        }

        str = String.format(Locale.getDefault(), "%.2f", scaleOutHigh2);
        outputFullLabel2 = parent.findViewById(R.id.Output_Full_Label2);
        outputFullLabel2.setText("" + str);
        if (opMode == 1) {
            outputFullLabel2.setVisibility(View.GONE);
        } else {
            outputFullLabel2.setVisibility(View.VISIBLE);
        }

        // Decodes the limit mask into the four flags. For example, 0x000D sets channel 1 minimum
        // and both channel 2 flags, but not channel 1 maximum.
        outLimitsMask = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
        ch1MinLimitOn = (outLimitsMask & 0x0001) == 0x0001;
        ch1MaxLimitOn = (outLimitsMask & 0x0002) == 0x0002;
        ch2MinLimitOn = (outLimitsMask & 0x0004) == 0x0004;
        ch2MaxLimitOn = (outLimitsMask & 0x0008) == 0x0008;
        Switch switchCheck = parent.findViewById(R.id.SetNamur_Check);
        // With the NAMUR bit set, the four limits are forced to 3.7 and 20.7 mA in the fields,
        // boxes and map. Every limit switch and box is then disabled, so none can be changed until
        // the bit is cleared.
        if ((outLimitsMask & 0x0010) == 0x0010) {
            // switchUpdating is raised only around setChecked. If the state changes, the NAMUR
            // listener fires, and the flag keeps the listeners that check it from rebuilding the
            // screen in the middle of this method.
            switchUpdating = true;
            switchCheck.setChecked(true);
            switchUpdating = false;
            outMin1 = 3.7f;
            outMax1 = 20.7f;
            outMin2 = 3.7f;
            outMax2 = 20.7f;

            str = String.format(Locale.getDefault(), "%.2f", outMin1);
            outputMin1Label = parent.findViewById(R.id.Output_Min1_Label);
            outputMin1Label.setText("" + str);

            str = String.format(Locale.getDefault(), "%.2f", outMax1);
            outputMax1Label = parent.findViewById(R.id.Output_Max1_Label);
            outputMax1Label.setText("" + str);

            str = String.format(Locale.getDefault(), "%.2f", outMin2);
            outputMin2Label = parent.findViewById(R.id.Output_Min2_Label);
            outputMin2Label.setText("" + str);

            str = String.format(Locale.getDefault(), "%.2f", outMax2);
            outputMax2Label = parent.findViewById(R.id.Output_Max2_Label);
            outputMax2Label.setText("" + str);

            // Because of these puts, opening or refreshing the screen with NAMUR on replaces
            // whatever OUT_MIN and OUT_MAX held with the fixed values.
            connectionManager.deviceProperties.put("OUT_MIN_1", outMin1);
            connectionManager.deviceProperties.put("OUT_MAX_1", outMax1);
            connectionManager.deviceProperties.put("OUT_MIN_2", outMin2);
            connectionManager.deviceProperties.put("OUT_MAX_2", outMax2);

            // Only the enabled state is set here; whether each limit switch is checked comes from
            // its own bit in the per-limit pass below.
            TextView outputLimit = parent.findViewById(R.id.Output_Min1_Label);
            Switch Ch1_min_switch = parent.findViewById(R.id.Ch1_Min_Limit);
            Ch1_min_switch.setEnabled(false);

            Switch Ch1_max_switch = parent.findViewById(R.id.Ch1_Max_Limit);
            Ch1_max_switch.setEnabled(false);

            Switch Ch2_min_switch = parent.findViewById(R.id.Ch2_Min_Limit);
            Ch2_min_switch.setEnabled(false);

            Switch Ch2_max_switch = parent.findViewById(R.id.Ch2_Max_Limit);
            Ch2_max_switch.setEnabled(false);
            //Gray out limits when Namur is enabled
            for (int i = 0; i < 4; i++) {
                if (i == 0)
                    outputLimit = parent.findViewById(R.id.Output_Min1_Label);
                if (i == 1)
                    outputLimit = parent.findViewById(R.id.Output_Max1_Label);
                if (i == 2)
                    outputLimit = parent.findViewById(R.id.Output_Min2_Label);
                if (i == 3)
                    outputLimit = parent.findViewById(R.id.Output_Max2_Label);
                outputLimit.setEnabled(false);
            }

        } else {
            // Without NAMUR, every switch and box is enabled first. The per-limit pass that
            // follows then disables the boxes whose limit bit is clear.
            switchUpdating = true;
            switchCheck.setChecked(false);
            switchUpdating = false;

            Switch min_switch = parent.findViewById(R.id.Ch1_Min_Limit);
            min_switch.setEnabled(true);

            Switch max_switch = parent.findViewById(R.id.Ch1_Max_Limit);
            max_switch.setEnabled(true);


            Switch min_switch2 = parent.findViewById(R.id.Ch2_Min_Limit);
            min_switch2.setEnabled(true);

            Switch max_switch2 = parent.findViewById(R.id.Ch2_Max_Limit);
            max_switch2.setEnabled(true);

            TextView channel1Limit = parent.findViewById(R.id.Output_Min1_Label);
            //Enable all four limit boxes
            for (int i = 0; i < 4; i++) {
                if (i == 0)
                    channel1Limit = parent.findViewById(R.id.Output_Min1_Label);
                if (i == 1)
                    channel1Limit = parent.findViewById(R.id.Output_Max1_Label);
                if (i == 2)
                    channel1Limit = parent.findViewById(R.id.Output_Min2_Label);
                if (i == 3)
                    channel1Limit = parent.findViewById(R.id.Output_Max2_Label);
                channel1Limit.setEnabled(true);
            }

        }
        Switch minSwitch = parent.findViewById(R.id.Ch1_Min_Limit);

        // In the per-limit pass, a switch is checked when its bit is set, and its box is editable
        // only when that bit is set and bit 0x0010 is clear. With mask 0x0001 the channel 1
        // minimum box is enabled. With 0x0011 it stays disabled. With 0x0000 it is disabled even
        // though the branch above enabled it.
        if ((outLimitsMask & 0x0001) == 0x0001) {
            switchUpdating = true;
            minSwitch.setChecked(true);
            switchUpdating = false;
            //Gray out Channel 1 limits if enabled via NAMUR (switch)
            TextView channel1Limit = parent.findViewById(R.id.Output_Min1_Label);
            if ((outLimitsMask & 0x0010) != 0x0010) {
                channel1Limit.setEnabled(true);
            } else {
                channel1Limit.setEnabled(false);
            }
        } else {
            switchUpdating = true;
            minSwitch.setChecked(false);
            switchUpdating = false;
            TextView channel1Limit = parent.findViewById(R.id.Output_Min1_Label);
            channel1Limit.setEnabled(false);
        }

        Switch maxSwitch = parent.findViewById(R.id.Ch1_Max_Limit);

        // Same rule for bit 0x0002 and the channel 1 maximum box.
        if ((outLimitsMask & 0x0002) == 0x0002) {
            switchUpdating = true;
            maxSwitch.setChecked(true);
            switchUpdating = false;
            TextView channel1Limit = parent.findViewById(R.id.Output_Max1_Label);
            if ((outLimitsMask & 0x0010) != 0x0010) {
                channel1Limit.setEnabled(true);
            } else {
                channel1Limit.setEnabled(false);
            }
        } else {
            switchUpdating = true;
            maxSwitch.setChecked(false);
            switchUpdating = false;
            TextView channel1Limit = parent.findViewById(R.id.Output_Max1_Label);
            channel1Limit.setEnabled(false);
        }

        Switch minSwitch2 = parent.findViewById(R.id.Ch2_Min_Limit);
        // Same rule for bit 0x0004 and the channel 2 minimum box.
        if ((outLimitsMask & 0x0004) == 0x0004) {
            switchUpdating = true;
            minSwitch2.setChecked(true);
            switchUpdating = false;
            TextView channel1Limit = parent.findViewById(R.id.Output_Min2_Label);
            //Gray out channel 2 limits when enabled via NAMUR switch
            if ((outLimitsMask & 0x0010) != 0x0010) {
                channel1Limit.setEnabled(true);
            } else {
                channel1Limit.setEnabled(false);
            }
        } else {
            switchUpdating = true;
            minSwitch2.setChecked(false);
            switchUpdating = false;
            TextView channel1Limit = parent.findViewById(R.id.Output_Min2_Label);
            channel1Limit.setEnabled(false);
        }

        Switch maxSwitch2 = parent.findViewById(R.id.Ch2_Max_Limit);
        // Same rule for bit 0x0008 and the channel 2 maximum box.
        if ((outLimitsMask & 0x0008) == 0x0008) {
            switchUpdating = true;
            maxSwitch2.setChecked(true);
            switchUpdating = false;
            TextView channel1Limit = parent.findViewById(R.id.Output_Max2_Label);
            //Gray out channel 2 limits when enabled via NAMUR switch
            if ((outLimitsMask & 0x0010) != 0x0010) {
                channel1Limit.setEnabled(true);
            } else {
                channel1Limit.setEnabled(false);
            }
        } else {
            switchUpdating = true;
            maxSwitch2.setChecked(false);
            switchUpdating = false;
            TextView channel1Limit = parent.findViewById(R.id.Output_Max2_Label);
            channel1Limit.setEnabled(false);
        }
        TextView chEqualsLabel = null;
        //Hide the channel 2 labels in operating mode 1
        for (int i = 0; i < 5; i++) {
            if (i == 0)
                chEqualsLabel = parent.findViewById(R.id.Zero_Unit_Equals2);
            else if (i == 1)
                chEqualsLabel = parent.findViewById(R.id.Full_Unit_Equals2);
            else if (i == 2)
                chEqualsLabel = parent.findViewById(R.id.OutCh2IO_Label);
            else if (i ==3)
                chEqualsLabel = parent.findViewById(R.id.In2_IO_Label);
            else if (i == 4)
                chEqualsLabel = parent.findViewById(R.id.Out2_IO_Label);
            if (opMode == 1) {
                chEqualsLabel.setVisibility(View.GONE);
            } else {
                chEqualsLabel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Attaches a focus listener that acts when the box loses focus. It clamps the value to [min,
     * max] by rewriting the text and copies all boxes into the map with bindLabels. It writes the
     * configuration unless suppressWrite is set, DEVICE_NAME is absent or DEMO_MODE is present.
     * Unless switchUpdating is set, it then rebuilds the screen and reattaches the validators.
     * setOnFocusChangeListener replaces any earlier listener, so attaching again with new bounds
     * updates the limits instead of stacking listeners. min and max are captured when the listener
     * is attached.
     */
    private void addRangeValidator(EditText editbox, final float min, final float max) {
        final EditText field = editbox;
        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            //logic to set upper and lower limits for input
            public void onFocusChange(View v, boolean hasFocus) {
                float snapMin = min;
                float snapMax = max;
                if (!hasFocus) {
                    float fieldValue = readFloat(field);
                    // Example with bounds -180 and 180: typing 200 rewrites the box to "180.0".
                    // fieldValue still holds 200, but bindLabels rereads the text, so the map gets
                    // 180. An unparsable entry reads as 0 and is clamped only when 0 lies outside
                    // the bounds.
                    if (fieldValue < snapMin)
                        field.setText(Float.toString(snapMin));
                    if (fieldValue > snapMax) {
                        field.setText(Float.toString(snapMax));
                    }
                    // bindLabels must come after the clamp and before the write, so the map
                    // already holds the clamped text when the write happens.
                    bindLabels();
                    if (!suppressWrite) {
                        // The status broadcast reports the boolean that writeConfig returns.
                        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null && connectionManager.deviceProperties.get("DEMO_MODE") == null) {
                            if (scaler.writeConfig()) {
                                broadcastStatus(getResources().getString(R.string.Config_Success));
                            } else {
                                broadcastStatus(getResources().getString(R.string.Config_Fail));
                            }
                        }
                    }
                    // Rebuilding reformats every box and recomputes the current maximum from the
                    // new scaling. applyRangeValidators then reattaches all listeners, so their
                    // bounds and limit flags follow the change.
                    if (!switchUpdating) {
                        refreshUi(getView());
                        applyRangeValidators(getView());
                    }
                }
            }
        });
    }

    /**
     * Binds the minimum and maximum limit boxes of one channel. Each box is clamped to [min, max]
     * on losing focus. When both limits of the channel are on, the pair is also kept in order by
     * moving the box just edited to its end of the range. These listeners write under
     * suppressWrite and DEVICE_NAME only, and do not rebuild the screen. The two flags are
     * captured at attach time.
     */
    private void addPairValidator(EditText editbox1, EditText editbox2, final float min, final float max, boolean min_switch, boolean max_switch) {
        final EditText field1 = editbox1;
        final EditText field2 = editbox2;
        final boolean minSwitch = min_switch;
        final boolean maxSwitch = max_switch;
        field1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                float snapMin = min;
                float snapMax = max;
                if (!hasFocus) {
                    float fieldValue1 = readFloat(field1);
                    float fieldValue2 = readFloat(field2);
                    // Example with bounds 3.5 to 20, both limits on, and maximum 10: a minimum of
                    // 12 fails the order check and is reset to 3.5. A minimum of 25 is first
                    // clamped to "20.0"; because 25 ≥ 10 it then becomes 3.5.
                    if (fieldValue1 < snapMin)
                        field1.setText(Float.toString(snapMin));
                    if (fieldValue1 > snapMax) {
                        field1.setText(Float.toString(snapMax));
                    }
                    if (minSwitch == true && maxSwitch == true) {
                        if (fieldValue1 >= fieldValue2) {
                            field1.setText(Float.toString(snapMin));
                        }
                    }
                    bindLabels();
                    if (!suppressWrite) {
                        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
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
        // Mirror listener for the maximum box, with the order check reversed.
        field2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                float snapMin = min;
                float snapMax = max;
                if (!hasFocus) {
                    float fieldValue1 = readFloat(field1);
                    float fieldValue2 = readFloat(field2);
                    if (fieldValue2 < snapMin)
                        field2.setText(Float.toString(snapMin));
                    if (fieldValue2 > snapMax) {
                        field2.setText(Float.toString(snapMax));
                    }
                    if (minSwitch == true && maxSwitch == true) {
                        // If the maximum is not above the minimum, it jumps to the top bound. With
                        // bounds 3.5 to 20, a maximum of 10 against a minimum of 12 becomes 20.
                        if (fieldValue2 <= fieldValue1) {
                            field2.setText(Float.toString(snapMax));
                        }
                    }
                    bindLabels();
                    if (!suppressWrite) {
                        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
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

    /**
     * Looks the twelve boxes up again, sets suppressWrite to the given value, and clears focus on
     * each. Only the box that holds focus fires its focus listener, and it does so inside its
     * clearFocus call, so that listener clamps and stores the value while seeing the chosen flag.
     * Passing true commits a pending edit to the map without a device write; passing false lets
     * the listener write as well.
     */
    private void clearAllFocus(boolean suppress) {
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

        suppressWrite = suppress;

        // The order of these calls does not matter, since at most one box holds focus.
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

        suppressWrite = false;
    }

    // highlight the button while touched; true when released inside it
    private boolean handleButtonTouch(View buttonView, MotionEvent event) {
        // clearAllFocus(true) runs on every touch event, so touching any option button commits the
        // box being edited to the map without writing it. A write follows only if the picker later
        // returns RESULT_OK.
        int x;
        int y;
        boolean resultNeeded = false;
        clearAllFocus(true);

        // The highlight colour goes on at the first finger down and back to white on up or cancel.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                buttonView.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                buttonView.setBackgroundColor(Color.WHITE);
                // Event coordinates are relative to the button, and adding getLeft and getTop
                // moves them into the parent coordinates of the button's bounds. Example: a button
                // at left 0, top 100, right 300, bottom 160 released at event (50, 30) gives (50,
                // 130), which is inside, so the result is true. Released at (50, 80) it gives (50,
                // 180), which is outside, so the press is dropped.
                x = buttonView.getLeft() + (int) event.getX();
                y = buttonView.getTop() + (int) event.getY();
                Rect rect = new Rect(buttonView.getLeft(), buttonView.getTop(), buttonView.getRight(), buttonView.getBottom());
                if (rect.contains(x, y)) {
                    resultNeeded = true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                buttonView.setBackgroundColor(Color.WHITE);
                break;
            // Sliding off the button removes the highlight, but sliding back on does not restore
            // it. Only the final up event decides the result.
            case MotionEvent.ACTION_MOVE:
                x = buttonView.getLeft() + (int) event.getX();
                y = buttonView.getTop() + (int) event.getY();
                rect = new Rect(buttonView.getLeft(), buttonView.getTop(), buttonView.getRight(), buttonView.getBottom());
                if (!rect.contains(x, y)) {
                    buttonView.setBackgroundColor(Color.WHITE);
                }
                break;
        }
        return resultNeeded;
    }

    /**
     * Computes input bounds from the input type, widens them by 10% of the span on each side, and
     * attaches them to the input boxes. The output zero and full boxes get 3.5 to 21.6, and the
     * limit boxes get pair validators up to each channel's maximum current. It reads inputType,
     * inputType2, opMode and the four limit flags from fields, so refreshUi or the picker handlers
     * must have set them first.
     */
    private void applyRangeValidators(View parent) {
        float minValue1;
        float maxValue1;
        float minValue2;
        float maxValue2;

        float spreadFactor;
        float span;

        // Types pair up by span: 0 and 1 cover 150, 2 and 3 cover 75, 4 and 5 cover 15. The even
        // type runs from minus to plus, the odd type from zero. An unknown type gives 0 to 0,
        // which stays 0 to 0 after widening, so every entry is clamped to 0.
        switch (inputType) {
            case 0:
                minValue1 = -150;
                maxValue1 = 150;
                break;
            case 1:
                minValue1 = 0;
                maxValue1 = 150;
                break;
            case 2:
                minValue1 = -75;
                maxValue1 = 75;
                break;
            case 3:
                minValue1 = 0;
                maxValue1 = 75;
                break;
            case 4:
                minValue1 = -15;
                maxValue1 = 15;
                break;
            case 5:
                minValue1 = 0;
                maxValue1 = 15;
                break;
            default:
                minValue1 = 0;
                maxValue1 = 0;
                break;
        }


// add 10% of the total span on either end
        spreadFactor = 0.1f;
        // For type 0 the span is 300 × 0.1 = 30, giving -180 to 180. For type 2 it is 150 × 0.1 =
        // 15, giving -90 to 90. For type 3 it is 75 × 0.1 = 7.5, giving -7.5 to 82.5.
        span = (maxValue1 - minValue1) * spreadFactor;
        minValue1 = minValue1 - span;
        maxValue1 = maxValue1 + span;

        addRangeValidator((EditText) parent.findViewById(R.id.Input_Zero_Label), minValue1, maxValue1);
        addRangeValidator((EditText) parent.findViewById(R.id.Input_Full_Label), minValue1, maxValue1);

        // In operating mode 2 channel 2 uses the channel 1 input range
        if (opMode == 2) {
            addRangeValidator((EditText) parent.findViewById(R.id.Input_Zero_Label2), minValue1, maxValue1);
            addRangeValidator((EditText) parent.findViewById(R.id.Input_Full_Label2), minValue1, maxValue1);
        } else {

            // An unknown channel 2 type borrows the already widened channel 1 bounds, which are
            // then widened again. With channel 1 type 4, -18 to 18 becomes -21.6 to 21.6.
            switch (inputType2) {
                case 0:
                    minValue2 = -150;
                    maxValue2 = 150;
                    break;
                case 1:
                    minValue2 = 0;
                    maxValue2 = 150;
                    break;
                case 2:
                    minValue2 = -75;
                    maxValue2 = 75;
                    break;
                case 3:
                    minValue2 = 0;
                    maxValue2 = 75;
                    break;
                case 4:
                    minValue2 = -15;
                    maxValue2 = 15;
                    break;
                case 5:
                    minValue2 = 0;
                    maxValue2 = 15;
                    break;
                default:
                    minValue2 = minValue1;
                    maxValue2 = maxValue1;
                    break;
            }

            spreadFactor = 0.1f;
            span = (maxValue2 - minValue2) * spreadFactor;
            minValue2 = minValue2 - span;
            maxValue2 = maxValue2 + span;

            addRangeValidator((EditText) parent.findViewById(R.id.Input_Zero_Label2), minValue2, maxValue2);
            addRangeValidator((EditText) parent.findViewById(R.id.Input_Full_Label2), minValue2, maxValue2);
        }

        spreadFactor = 0.1f;
        // Output current bound: 20 + (20 - 4) × 0.1 = 21.6, with a fixed floor of 3.5, for all
        // four output zero and full boxes.
        maxValue1 = 20 + (20 - 4) * spreadFactor;
// limits for mA out ranges
        addRangeValidator((EditText) parent.findViewById(R.id.Output_Zero_Label), 3.5f, maxValue1);
        addRangeValidator((EditText) parent.findViewById(R.id.Output_Full_Label), 3.5f, maxValue1);
        addRangeValidator((EditText) parent.findViewById(R.id.Output_Zero_Label2), 3.5f, maxValue1);
        addRangeValidator((EditText) parent.findViewById(R.id.Output_Full_Label2), 3.5f, maxValue1);

        // Determine range of input and limit mA to selected options
        maxValue1 = Math.abs(getChannel1Max());
        maxValue2 = Math.abs(getChannel2Max());
        //clamp values at 24 maximum
        if (maxValue1 > 24) maxValue1 = 24;
        if (maxValue2 > 24) maxValue2 = 24;
        // The flags passed here are the current field values; the listeners keep these copies
        // until this method runs again.
        addPairValidator((EditText) parent.findViewById(R.id.Output_Min1_Label), (EditText) parent.findViewById(R.id.Output_Max1_Label), 3.5f, maxValue1, ch1MinLimitOn, ch1MaxLimitOn);
        addPairValidator((EditText) parent.findViewById(R.id.Output_Min2_Label), (EditText) parent.findViewById(R.id.Output_Max2_Label), 3.5f, maxValue2, ch2MinLimitOn, ch2MaxLimitOn);
    }

    /**
     * Runs both pair rules at once, using values read before either box is changed, then stores,
     * writes and rebuilds as a focus change does. The switch listeners call it after a limit is
     * turned on or off, so a pair that is out of order under the new flags is corrected straight
     * away. Example with bounds 3.5 to 20, both limits on, and both boxes at 15: both order checks
     * fire, so the minimum becomes 3.5 and the maximum 20.
     */
    private void validatePair(EditText editbox1, EditText editbox2, final float min, final float max, boolean min_switch, boolean max_switch) {
        float snapMin = min;
        float snapMax = max;
        final EditText field1 = editbox1;
        final EditText field2 = editbox2;
        final boolean minSwitch = min_switch;
        final boolean maxSwitch = max_switch;
        float fieldValue1 = readFloat(field1);
        float fieldValue2 = readFloat(field2);
        if (fieldValue1 < snapMin)
            field1.setText(Float.toString(snapMin));
        if (fieldValue1 > snapMax)
            field1.setText(Float.toString(snapMax));
        if (minSwitch == true && maxSwitch == true) {
            if (fieldValue1 >= fieldValue2)
                field1.setText(Float.toString(snapMin));
        }
        if (minSwitch == true && maxSwitch == true) {
            if (fieldValue2 <= fieldValue1)
                field2.setText(Float.toString(snapMax));
        }
        bindLabels();
        if (!suppressWrite) {
            if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
                if (scaler.writeConfig()) {
                    broadcastStatus(getResources().getString(R.string.Config_Success));
                } else {
                    broadcastStatus(getResources().getString(R.string.Config_Fail));
                }
            }
        }
        if (!switchUpdating) {
            refreshUi(getView());
            applyRangeValidators(getView());
        }
    }

    /**
     * Reports a result as a broadcast with action com.galtatec.intent.STATUS and the message in the
     * STATUS extra.
     */
    private void broadcastStatus(String status) {
        Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", status);
        // Needs getActivity() to be non-null, so status can only be sent while the fragment is
        // attached.
        getActivity().sendBroadcast(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onCreate has already set connectionManager and loaded the configuration if needed, so
        // refreshUi can read the map. parent is passed explicitly because getView() is still null
        // until this method returns.
        View parent = inflater.inflate(R.layout.fragment_dt236_config, container, false);

        refreshUi(parent);
        applyRangeValidators(parent);
        // Each option button consumes every touch event by returning true, and opens
        // ActivityCustomList only when handleButtonTouch reports a release inside the button. The
        // request code tells onActivityResult which setting changed: 8 operating mode, 0 input
        // type, 1 filter, 2 channel 2 input type, 3 channel 2 filter. StringListId names the array
        // to list and SelectedItem carries the current index.
        parent.findViewById(R.id.OpMode_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View buttonView, MotionEvent event) {
                boolean validDown = handleButtonTouch(buttonView, event);
                if (validDown) {
                    // performClick is called because this listener consumes the events that would
                    // otherwise produce a click, so the button still reports its click for
                    // accessibility.
                    buttonView.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.OpMode_DT);
                    intent.putExtra("SelectedItem", (int) opMode);
                    intent.putExtra("Header", "Operating Mode Options");
                    startActivityForResult(intent, 8);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        parent.findViewById(R.id.Input_Type_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View buttonView, MotionEvent event) {
                boolean validDown = handleButtonTouch(buttonView, event);
                if (validDown) {
                    buttonView.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Type_TTx38);
                    intent.putExtra("SelectedItem", (int) inputType);
                    intent.putExtra("Header", "Input Type Options");
                    startActivityForResult(intent, 0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        parent.findViewById(R.id.Input_Filter_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View buttonView, MotionEvent event) {
                boolean validDown = handleButtonTouch(buttonView, event);
                if (validDown) {
                    buttonView.performClick();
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

        // This button and the next are visible only in mode 0, so their listeners fire only there.
        parent.findViewById(R.id.Input2_Type_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View buttonView, MotionEvent event) {
                boolean validDown = handleButtonTouch(buttonView, event);
                if (validDown) {
                    buttonView.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Type_TTx38);
                    intent.putExtra("SelectedItem", (int) inputType2);
                    intent.putExtra("Header", "Input Type Options");
                    startActivityForResult(intent, 2);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        parent.findViewById(R.id.Input2_Filter_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean validDown = handleButtonTouch(v, event);
                if (validDown) {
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

        namurSwitch = parent.findViewById(R.id.SetNamur_Check);
        // Turning NAMUR on sets bit 0x0010 in the stored mask, forces all four limits to 3.7 and
        // 20.7 in the fields, boxes and map, writes, disables the boxes, and checks and disables
        // all four limit switches. The mask is stored before those setChecked calls, so each limit
        // listener that fires reads a mask with 0x0010 set, adds its own bit, writes again and
        // leaves its box disabled. This listener does not check switchUpdating, so it runs in full
        // when refreshUi moves the switch to a new state.
        namurSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Re-reading the mask from the map keeps bits that other listeners have
                    // changed since the last refresh. ORing with 0x0010 turns 0x0003 into 0x0013.
                    outLimitsMask = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    outLimitsMask = (short) (outLimitsMask | 0x0010);
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", outLimitsMask);

                    outMin1 = 3.7f;
                    outMax1 = 20.7f;
                    outMin2 = 3.7f;
                    outMax2 = 20.7f;

                    String str = String.format(Locale.getDefault(), "%.2f", outMin1);
                    outputMin1Label = parent.findViewById(R.id.Output_Min1_Label);
                    outputMin1Label.setText("" + str);

                    str = String.format(Locale.getDefault(), "%.2f", outMax1);
                    outputMax1Label = parent.findViewById(R.id.Output_Max1_Label);
                    outputMax1Label.setText("" + str);

                    str = String.format(Locale.getDefault(), "%.2f", outMin2);
                    outputMin2Label = parent.findViewById(R.id.Output_Min2_Label);
                    outputMin2Label.setText("" + str);

                    str = String.format(Locale.getDefault(), "%.2f", outMax2);
                    outputMax2Label = parent.findViewById(R.id.Output_Max2_Label);
                    outputMax2Label.setText("" + str);

                    // The map is updated before writeConfig, matching the order used by the focus
                    // listeners.
                    connectionManager.deviceProperties.put("OUT_MIN_1", outMin1);
                    connectionManager.deviceProperties.put("OUT_MAX_1", outMax1);
                    connectionManager.deviceProperties.put("OUT_MIN_2", outMin2);
                    connectionManager.deviceProperties.put("OUT_MAX_2", outMax2);
                    scaler.writeConfig();

                    TextView outputLimit = parent.findViewById(R.id.Output_Min1_Label);
                    for (int i = 0; i < 4; i++) {
                        if (i == 0)
                            outputLimit = parent.findViewById(R.id.Output_Min1_Label);
                        if (i == 1)
                            outputLimit = parent.findViewById(R.id.Output_Max1_Label);
                        if (i == 2)
                            outputLimit = parent.findViewById(R.id.Output_Min2_Label);
                        if (i == 3)
                            outputLimit = parent.findViewById(R.id.Output_Max2_Label);
                        outputLimit.setEnabled(false);
                    }

                    // setChecked(true) fires a limit listener only for a switch that was off; a
                    // switch already on keeps its bit as it is.
                    Switch Ch1_min_switch = parent.findViewById(R.id.Ch1_Min_Limit);
                    Ch1_min_switch.setChecked(true);
                    Ch1_min_switch.setEnabled(false);

                    Switch Ch1_max_switch = parent.findViewById(R.id.Ch1_Max_Limit);
                    Ch1_max_switch.setChecked(true);
                    Ch1_max_switch.setEnabled(false);

                    Switch Ch2_min_switch = parent.findViewById(R.id.Ch2_Min_Limit);
                    Ch2_min_switch.setChecked(true);
                    Ch2_min_switch.setEnabled(false);

                    Switch Ch2_max_switch = parent.findViewById(R.id.Ch2_Max_Limit);
                    Ch2_max_switch.setChecked(true);
                    Ch2_max_switch.setEnabled(false);
                } else {
                    outLimitsMask = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    // ANDing with 0xFFEF clears only bit 0x0010, so 0x0013 becomes 0x0003. The int
                    // result is cast back to short for storage.
                    outLimitsMask = (short) (outLimitsMask & 0xFFEF);
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", outLimitsMask);
                    scaler.writeConfig();

                    // Turning NAMUR off enables all four boxes and switches whatever their limit
                    // bits, and leaves the switches checked and the 3.7 and 20.7 values in place.
                    // The next refreshUi disables any box whose bit is clear.
                    TextView outputLimit = parent.findViewById(R.id.Output_Min1_Label);
                    for (int i = 0; i < 4; i++) {
                        if (i == 0)
                            outputLimit = parent.findViewById(R.id.Output_Min1_Label);
                        if (i == 1)
                            outputLimit = parent.findViewById(R.id.Output_Max1_Label);
                        if (i == 2)
                            outputLimit = parent.findViewById(R.id.Output_Min2_Label);
                        if (i == 3)
                            outputLimit = parent.findViewById(R.id.Output_Max2_Label);
                        outputLimit.setEnabled(true);
                    }

                    Switch Ch1_min_switch = parent.findViewById(R.id.Ch1_Min_Limit);
                    Ch1_min_switch.setEnabled(true);

                    Switch Ch1_max_switch = parent.findViewById(R.id.Ch1_Max_Limit);
                    Ch1_max_switch.setEnabled(true);

                    Switch Ch2_min_switch = parent.findViewById(R.id.Ch2_Min_Limit);
                    Ch2_min_switch.setEnabled(true);

                    Switch Ch2_max_switch = parent.findViewById(R.id.Ch2_Max_Limit);
                    Ch2_max_switch.setEnabled(true);
                }
            }
        });

        // Each limit switch owns one mask bit, which it sets or clears before writing the config.
        // ch1MinLimitOn and the other three flags are loaded from the mask in refreshUi and
        // updated in these listeners.
        ch1MinSwitch = parent.findViewById(R.id.Ch1_Min_Limit);
        // Checking sets bit 0x0001, so 0x0006 becomes 0x0007; unchecking ANDs with 0xFFFE, turning
        // 0x0007 back into 0x0006. The mask, ch1MinLimitOn and the write happen whether or not
        // switchUpdating is set. Only the rebuild and pair checks below depend on that flag.
        ch1MinSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    outLimitsMask = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    outLimitsMask = (short) (outLimitsMask | 0x0001);
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", outLimitsMask);
                    ch1MinLimitOn = true;
                    scaler.writeConfig();
                    TextView outputMin1Box = parent.findViewById(R.id.Output_Min1_Label);
                    // The box is editable only while NAMUR is off, matching the rule in refreshUi.
                    if ((outLimitsMask & 0x0010) != 0x0010) {
                        outputMin1Box.setEnabled(true);
                    } else {
                        outputMin1Box.setEnabled(false);
                    }
                } else {
                    outLimitsMask = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    outLimitsMask = (short) (outLimitsMask & 0xFFFE);
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", outLimitsMask);
                    ch1MinLimitOn = false;
                    scaler.writeConfig();

                    TextView outputMin1Box = parent.findViewById(R.id.Output_Min1_Label);
                    outputMin1Box.setEnabled(false);
                }

                // After the rebuild reloads the flags and reattaches the validators, both
                // channels' limit pairs are checked with the new flags. Turning on the second
                // limit of a reversed pair therefore corrects it immediately. Each validatePair
                // call rebuilds again and may write again.
                if (!switchUpdating) {
                    refreshUi(getView());
                    applyRangeValidators(getView());

                    float maxChannel1;
                    float maxChannel2;
                    maxChannel1 = Math.abs(getChannel1Max());
                    maxChannel2 = Math.abs(getChannel2Max());
                    //Limit Max Limit boxes Channel1 and Channel2
                    EditText Output_Min1_Label = parent.findViewById(R.id.Output_Min1_Label);
                    EditText Output_Max1_Label = parent.findViewById(R.id.Output_Max1_Label);
                    EditText Output_Min2_Label = parent.findViewById(R.id.Output_Min2_Label);
                    EditText Output_Max2_Label = parent.findViewById(R.id.Output_Max2_Label);
                    //Ch1
                    validatePair(Output_Min1_Label, Output_Max1_Label, 3.5f, maxChannel1, ch1MinLimitOn, ch1MaxLimitOn);
                    //Ch2
                    validatePair(Output_Min2_Label, Output_Max2_Label, 3.5f, maxChannel2, ch2MinLimitOn, ch2MaxLimitOn);

                }
            }
        });

        ch1MaxSwitch = parent.findViewById(R.id.Ch1_Max_Limit);
        // Same pattern for bit 0x0002, cleared with 0xFFFD. For example, 0x0001 becomes 0x0003
        // when checked and returns to 0x0001 when unchecked.
        ch1MaxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    outLimitsMask = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    outLimitsMask = (short) (outLimitsMask | 0x0002);
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", outLimitsMask);
                    ch1MaxLimitOn = true;

                    scaler.writeConfig();
                    TextView outputMax1Box = parent.findViewById(R.id.Output_Max1_Label);
                    if ((outLimitsMask & 0x0010) != 0x0010) {
                        outputMax1Box.setEnabled(true);
                    } else {
                        outputMax1Box.setEnabled(false);
                    }
                } else {
                    outLimitsMask = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    outLimitsMask = (short) (outLimitsMask & 0xFFFD);
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", outLimitsMask);
                    ch1MaxLimitOn = false;
                    scaler.writeConfig();

                    TextView outputMax1Box = parent.findViewById(R.id.Output_Max1_Label);
                    outputMax1Box.setEnabled(false);

                }
                // Same rebuild and pair checks as the channel 1 minimum listener, with
                // ch1MaxLimitOn now current.
                if (!switchUpdating) {
                    refreshUi(getView());
                    applyRangeValidators(getView());

                    float maxChannel1;
                    float maxChannel2;
                    maxChannel1 = Math.abs(getChannel1Max());
                    maxChannel2 = Math.abs(getChannel2Max());
                    //Limit Max Limit boxes Channel1 and Channel2
                    EditText Output_Min1_Label = parent.findViewById(R.id.Output_Min1_Label);
                    EditText Output_Max1_Label = parent.findViewById(R.id.Output_Max1_Label);
                    EditText Output_Min2_Label = parent.findViewById(R.id.Output_Min2_Label);
                    EditText Output_Max2_Label = parent.findViewById(R.id.Output_Max2_Label);
                    //Ch1
                    validatePair(Output_Min1_Label, Output_Max1_Label, 3.5f, maxChannel1, ch1MinLimitOn, ch1MaxLimitOn);
                    //Ch2
                    validatePair(Output_Min2_Label, Output_Max2_Label, 3.5f, maxChannel2, ch2MinLimitOn, ch2MaxLimitOn);
                }
            }
        });

        ch2MinSwitch = parent.findViewById(R.id.Ch2_Min_Limit);
        // Same pattern for bit 0x0004, cleared with 0xFFFB. For example, 0x0003 becomes 0x0007
        // when checked.
        ch2MinSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    outLimitsMask = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    outLimitsMask = (short) (outLimitsMask | 0x0004);
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", outLimitsMask);
                    ch2MinLimitOn = true;
                    scaler.writeConfig();
                    TextView outputMin2Box = parent.findViewById(R.id.Output_Min2_Label);
                    if ((outLimitsMask & 0x0010) != 0x0010) {
                        outputMin2Box.setEnabled(true);
                    } else {
                        outputMin2Box.setEnabled(false);
                    }
                } else {
                    outLimitsMask = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    outLimitsMask = (short) (outLimitsMask & 0xFFFB);
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", outLimitsMask);
                    ch2MinLimitOn = false;
                    scaler.writeConfig();

                    TextView outputMin2Box = parent.findViewById(R.id.Output_Min2_Label);
                    outputMin2Box.setEnabled(false);
                }

                // Same rebuild and pair checks, so the channel 2 pair is reordered right away if
                // both of its limits are now on.
                if (!switchUpdating) {
                    refreshUi(getView());
                    applyRangeValidators(getView());

                    float maxChannel1;
                    float maxChannel2;
                    maxChannel1 = Math.abs(getChannel1Max());
                    maxChannel2 = Math.abs(getChannel2Max());
                    //Limit Max Limit boxes Channel1 and Channel2
                    EditText Output_Min1_Label = parent.findViewById(R.id.Output_Min1_Label);
                    EditText Output_Max1_Label = parent.findViewById(R.id.Output_Max1_Label);
                    EditText Output_Min2_Label = parent.findViewById(R.id.Output_Min2_Label);
                    EditText Output_Max2_Label = parent.findViewById(R.id.Output_Max2_Label);
                    //Ch1
                    validatePair(Output_Min1_Label, Output_Max1_Label, 3.5f, maxChannel1, ch1MinLimitOn, ch1MaxLimitOn);
                    //Ch2
                    validatePair(Output_Min2_Label, Output_Max2_Label, 3.5f, maxChannel2, ch2MinLimitOn, ch2MaxLimitOn);
                }
            }
        });

        ch2MaxSwitch = parent.findViewById(R.id.Ch2_Max_Limit);
        // Same pattern for bit 0x0008, cleared with 0xFFF7. For example, 0x000F becomes 0x0007
        // when unchecked.
        ch2MaxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    outLimitsMask = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    outLimitsMask = (short) (outLimitsMask | 0x0008);
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", outLimitsMask);
                    ch2MaxLimitOn = true;
                    scaler.writeConfig();
                    TextView outputMax2Box = parent.findViewById(R.id.Output_Max2_Label);
                    if ((outLimitsMask & 0x0010) != 0x0010) {
                        outputMax2Box.setEnabled(true);
                    } else {
                        outputMax2Box.setEnabled(false);
                    }
                } else {
                    outLimitsMask = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    outLimitsMask = (short) (outLimitsMask & 0xFFF7);
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", outLimitsMask);
                    ch2MaxLimitOn = false;
                    scaler.writeConfig();
                    TextView outputMax2Box = parent.findViewById(R.id.Output_Max2_Label);
                    outputMax2Box.setEnabled(false);
                }

                // Same rebuild and pair checks as the other limit listeners.
                if (!switchUpdating) {
                    refreshUi(getView());
                    applyRangeValidators(getView());

                    float maxChannel1;
                    float maxChannel2;
                    maxChannel1 = Math.abs(getChannel1Max());
                    maxChannel2 = Math.abs(getChannel2Max());
                    //Limit Max Limit boxes Channel1 and Channel2
                    EditText Output_Min1_Label = parent.findViewById(R.id.Output_Min1_Label);
                    EditText Output_Max1_Label = parent.findViewById(R.id.Output_Max1_Label);
                    EditText Output_Min2_Label = parent.findViewById(R.id.Output_Min2_Label);
                    EditText Output_Max2_Label = parent.findViewById(R.id.Output_Max2_Label);
                    //Ch1
                    validatePair(Output_Min1_Label, Output_Max1_Label, 3.5f, maxChannel1, ch1MinLimitOn, ch1MaxLimitOn);
                    //Ch2
                    validatePair(Output_Min2_Label, Output_Max2_Label, 3.5f, maxChannel2, ch2MinLimitOn, ch2MaxLimitOn);
                }
            }
        });

        // Reloads from the device, redraws and rebinds the range checks.
        parent.findViewById(R.id.Read_Config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scaler.loadConfig();
                // Validators are rebound after the refresh, so their bounds follow the types just
                // read.
                refreshUi(parent);
                applyRangeValidators(parent);
                broadcastStatus(getResources().getString(R.string.Read_Success));
            }
        });

        parent.findViewById(R.id.Write_Config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clearAllFocus(true) first commits any box still being edited into the map
                // without its own write, so this single write comes after that edit is stored.
                clearAllFocus(true);
                if (scaler.writeConfig()) {
                    broadcastStatus(getResources().getString(R.string.Config_Success));
                } else {
                    broadcastStatus(getResources().getString(R.string.Config_Fail));
                }
            }
        });
        // return the form filled out completely
        return parent;
    }

    // respond to the Custom Lists that drop onto the screen from the side
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        // Only RESULT_OK is handled, so a cancelled list leaves everything unchanged. The request
        // code selects which setting the chosen index replaces; ReturnSelected defaults to 0 when
        // absent. Dependent scale entries are reset, then the screen is rebuilt from the map and
        // the configuration written with a status broadcast.
        super.onActivityResult(requestCode, resultCode, returnIntent);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 8) {
                opMode = (byte) returnIntent.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("OP_MODE", opMode);
                // In mode 2, channel 2 follows channel 1, so channel 1's input scale is copied
                // into the channel 2 entries. Otherwise the channel 2 scale is reset to the
                // nominal range of its input type; type 3, for example, gives 0 to 75. An unknown
                // type leaves scaleLow2 and scaleHigh2 as the last refreshUi loaded them.
                if (opMode == 2) {
                    connectionManager.deviceProperties.put("SCALE_LOW2", scaleLow);
                    connectionManager.deviceProperties.put("SCALE_HIGH2", scaleHigh);
                } else {
                    switch (inputType2) {
                        case 0:
                            scaleLow2 = -150;
                            scaleHigh2 = 150;
                            break;
                        case 1:
                            scaleLow2 = 0;
                            scaleHigh2 = 150;
                            break;
                        case 2:
                            scaleLow2 = -75;
                            scaleHigh2 = 75;
                            break;
                        case 3:
                            scaleLow2 = 0;
                            scaleHigh2 = 75;
                            break;
                        case 4:
                            scaleLow2 = -15;
                            scaleHigh2 = 15;
                            break;
                        case 5:
                            scaleLow2 = 0;
                            scaleHigh2 = 15;
                            break;
                    }
                    connectionManager.deviceProperties.put("SCALE_LOW2", scaleLow2);
                    connectionManager.deviceProperties.put("SCALE_HIGH2", scaleHigh2);
                }

            }
            if (requestCode == 0) {
                inputType = (byte) returnIntent.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("INPUT_TYPE", inputType);
                // The validators are rebound with the new inputType before the scale is reset.
                // Each type's default scale is its unwidened range, so type 2 gives -75 to 75,
                // inside the widened -90 to 90 bounds.
                applyRangeValidators(getView());
                switch (inputType) {
                    case 0:
                        scaleLow = -150;
                        scaleHigh = 150;
                        break;
                    case 1:
                        scaleLow = 0;
                        scaleHigh = 150;
                        break;
                    case 2:
                        scaleLow = -75;
                        scaleHigh = 75;
                        break;
                    case 3:
                        scaleLow = 0;
                        scaleHigh = 75;
                        break;
                    case 4:
                        scaleLow = -15;
                        scaleHigh = 15;
                        break;
                    case 5:
                        scaleLow = 0;
                        scaleHigh = 15;
                        break;
                }
                connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
                connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);

                // In mode 2, the channel 2 scale tracks the new channel 1 scale.
                if (opMode == 2) {
                    connectionManager.deviceProperties.put("SCALE_LOW2", scaleLow);
                    connectionManager.deviceProperties.put("SCALE_HIGH2", scaleHigh);
                }
            }
            if (requestCode == 1) {
                filterLevel = (byte) returnIntent.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("FILTER_LEVEL", filterLevel);
            }
            if (requestCode == 2) {
                inputType2 = (byte) returnIntent.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("INPUT_TYPE2", inputType2);
                // Same order as for channel 1: rebind with the new type, then reset the channel 2
                // scale to that type's nominal range, such as -15 to 15 for type 4.
                applyRangeValidators(getView());
                switch (inputType2) {
                    case 0:
                        scaleLow2 = -150;
                        scaleHigh2 = 150;
                        break;
                    case 1:
                        scaleLow2 = 0;
                        scaleHigh2 = 150;
                        break;
                    case 2:
                        scaleLow2 = -75;
                        scaleHigh2 = 75;
                        break;
                    case 3:
                        scaleLow2 = 0;
                        scaleHigh2 = 75;
                        break;
                    case 4:
                        scaleLow2 = -15;
                        scaleHigh2 = 15;
                        break;
                    case 5:
                        scaleLow2 = 0;
                        scaleHigh2 = 15;
                        break;
                }
                connectionManager.deviceProperties.put("SCALE_LOW2", scaleLow2);
                connectionManager.deviceProperties.put("SCALE_HIGH2", scaleHigh2);
            }
            if (requestCode == 3) {
                filterLevel2 = (byte) returnIntent.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("FILTER_LEVEL2", filterLevel2);
            }
            // refreshUi reloads every field from the map, so the values put above are what the
            // screen shows.
            refreshUi(getView());
            // then update the configuration now that the settings have changed
            if (scaler.writeConfig()) {
                broadcastStatus(getResources().getString(R.string.Config_Success));
            } else {
                broadcastStatus(getResources().getString(R.string.Config_Fail));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setHasOptionsMenu asks for options menu callbacks. connectionManager is set here, before
        // the view exists. The first fragment that finds INITIALIZED missing loads the
        // configuration and marks the map, so later instances and recreations reuse the loaded
        // values.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        connectionManager = (ConnectionManager) getActivity().getApplication();
        if (!isInitialized()) {
            scaler.loadConfig();
            connectionManager.deviceProperties.put("INITIALIZED", true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hides the soft keyboard using the fragment view's window token. getView() is non-null
        // here because onCreateView has returned.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // A pager may call this before the fragment is resumed, and the isResumed check keeps it
        // from touching getView() then. When the page goes out of view, clearAllFocus(false)
        // commits and writes any box still being edited.
        if (isResumed() && !isVisibleToUser) {
            clearAllFocus(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // onPause() sets switchUpdating, and this clears it again, so listeners rebuild the screen only
        // between these two calls.
        switchUpdating = false;
        // Without a DEVICE_NAME there is nothing to configure, so the activity navigates up to its
        // parent instead of rebuilding.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null) {
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            // The rebuild runs with suppressWrite raised, so focus handlers that fire during it
            // store values without writing.
            suppressWrite = true;
            refreshUi(getView());
            applyRangeValidators(getView());
            suppressWrite = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops focus and switch listeners from rebuilding the screen until onResume() clears the flag.
        switchUpdating = true;
    }
}
