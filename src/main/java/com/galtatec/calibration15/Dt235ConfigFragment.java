/*
 * Edits the settings of a device with two inputs and two output channels. The settings live in the
 * deviceProperties map of the application object, and the static ChannelSettings instance writes
 * them out. updateViews copies the map into fields and widgets. applyRanges binds focus-loss
 * listeners that clamp each numeric field, store the values through saveScaleValues and call
 * writeConfig. Each selector row opens ActivityCustomList, and the index chosen there comes back
 * in onActivityResult, which stores it, refreshes the screen from the map and writes once. Two
 * static flags, updatingSwitches and suppressStatus, stop programmatic switch changes from
 * re-entering updateViews and stop focus clearing from triggering writes.
 */
package com.galtatec.calibration15;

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
 * Keeps working copies of the device settings in instance fields, but updateViews reloads those
 * fields from deviceProperties on every refresh. A value that is set only in a field, and never
 * put into the map, is therefore lost at the next refresh. Handlers that change a setting store it
 * in the map before they refresh the views.
 */
public class Dt235ConfigFragment extends Fragment {

    /**
     * Static, so every instance of this fragment shares one ChannelSettings. The boolean returned
     * by writeConfig decides whether Config_Success or Config_Fail is broadcast, wherever the
     * result is checked.
     */
    private static final ChannelSettings configurator = new ChannelSettings();
    /**
     * The Application object, cast to ConnectionManager. Its deviceProperties map is the store
     * that every read and write of a setting in this class goes through. It is assigned in
     * onCreate and assigned again in isInitialized.
     */
    private ConnectionManager connectionManager;
    /**
     * Static flag raised around each programmatic setChecked in updateViews, and for the whole
     * time the fragment is paused. While it is true, the switch and focus listeners skip their
     * call to updateViews, which would otherwise re-enter the method that triggered them. The bit
     * update and writeConfig inside the switch listeners still run.
     */
    private static boolean updatingSwitches = false;
    /**
     * Static flag. While it is true, the focus listeners of all twelve numeric fields skip
     * writeConfig and the status broadcast, but they still clamp and store the value.
     * clearAllFocus(true) and onResume raise it around work that can move focus.
     */
    private static boolean suppressStatus = false;

    /**
     * These references are used only to attach listeners in onCreateView. updateViews finds the
     * same switches again by id whenever it needs them.
     */
    private Switch ch1MinLimit;
    private Switch ch1MaxLimit;
    private Switch ch2MinLimit;
    private Switch ch2MaxLimit;
    private Switch namurCheck;

    /**
     * Bit mask read from EN_OUT_LIMITS. Bits 1 and 2 enable channel one's minimum and maximum
     * limits, bits 4 and 8 do the same for channel two, and 0x10 is read as NAMUR mode. Example:
     * 0x15 enables channel one's minimum, channel two's minimum and NAMUR mode.
     */
    private short enOutLimits;
    /**
     * Mirrors of bits 1, 2, 4 and 8. The limit-field listeners only enforce a minimum below the
     * maximum when both flags of that channel are true.
     */
    private boolean outMin1Enabled;
    private boolean outMax1Enabled;
    private boolean outMin2Enabled;
    private boolean outMax2Enabled;
    /**
     * Output limit values as shown in the four limit fields. When bit 0x10 is set, updateViews
     * overwrites all four with 3.7 and 20.7.
     */
    private float outMin1;
    private float outMax1;
    private float outMin2;
    private float outMax2;
    /**
     * Bounds shown beside the limit fields. updateViews sets all four from constants and never
     * reads them from the map.
     */
    private float ch1MinAllowed;
    private float ch1MaxAllowed;
    private float ch2MinAllowed;
    private float ch2MaxAllowed;

    /**
     * Selection indexes read from deviceProperties. Each one indexes a string array in updateViews
     * and is sent as SELECTED_ITEM to ActivityCustomList, so it must stay inside its array or the
     * label lookup throws. opMode 0 shows the second input's rows, 1 also hides input two's scale
     * fields, and 2 makes input two take input one's bounds and scale.
     */
    private byte opMode;
    private byte inputType;
    private byte filterLevel = 0;
    private byte inputType2;
    private byte filterLevel2 = 0;
    private byte breakDirection = 0;
    private byte breakDirection2 = 0;
    private byte inputRange;
    private byte inputRange2;
    private byte inputConfiguration;
    private byte inputConfiguration2;
    /**
     * These defaults apply only until updateViews loads the map.
     */
    private byte temperatureUnit = 1;
    private byte outCh1Type;
    private byte outCh1Range;
    private byte outCh2Type;
    private byte outCh2Range;
    /**
     * Scale endpoints of inputs one and two. onActivityResult resets them to the full span of the
     * table when a type or range is chosen.
     */
    private float scaleLow = -210;
    private float scaleHigh = 760;
    private float scaleLow2 = -210;
    private float scaleHigh2 = 760;
    /**
     * Output scale endpoints. applyRanges clamps their fields to 3.5 through 24.
     */
    private float scaleOutLow;
    private float scaleOutHigh;
    private float scaleOutLow2;
    private float scaleOutHigh2;

    /**
     * Extra keys shared with ActivityCustomList. The string array id, the preselected index and
     * the header go out with the request, and the chosen index comes back under RETURN.
     */
    private static final String ARRAY_ITEM = "StringListId";
    private static final String SELECTED_ITEM = "SelectedItem";
    private static final String HEADER = "Header";
    private static final String RETURN = "ReturnSelected";
    /**
     * Key whose presence in deviceProperties marks that readConfig has already run while this
     * application object exists.
     */
    private static final String INIT = "INITIALIZED";

    /**
     * Broadcast action used by broadcastStatus. The message travels in an extra that is also named
     * STATUS.
     */
    private static final String STATUS = "com.galtatec.intent.STATUS";

    /**
     * Holds whichever string array updateViews is currently reading labels from. It is reassigned
     * before every lookup.
     */
    private String[] optionLabels;

    /**
     * Cached EditText references. They stay null until updateViews or clearAllFocus looks them up.
     * The focus listeners read them directly, and saveScaleValues looks up only the eight scale
     * fields again, so the four limit fields below must already be set when it runs.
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
     * Looks the fields up again from getView() and stores all eight scale values together. A
     * change in one field therefore also stores the current text of the other seven, along with
     * the text of the four limit fields.
     */
    private void saveScaleValues() {

        inputZeroLabel = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        inputFullLabel = (EditText) getView().findViewById(R.id.Input_Full_Label);
        inputZeroLabel2 = (EditText) getView().findViewById(R.id.Input_Zero_Label2);
        inputFullLabel2 = (EditText) getView().findViewById(R.id.Input_Full_Label2);
        outputZeroLabel = (EditText) getView().findViewById(R.id.Output_Zero_Label);
        outputFullLabel = (EditText) getView().findViewById(R.id.Output_Full_Label);
        outputZeroLabel2 = (EditText) getView().findViewById(R.id.Output_Zero_Label2);
        outputFullLabel2 = (EditText) getView().findViewById(R.id.Output_Full_Label2);

        // Text that cannot be parsed reads as 0, so a field left empty is stored as 0.0 and does
        // not keep its previous value.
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

        // Each value is put as a boxed Float, which is the type updateViews expects when it casts
        // these keys back to float.
        connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
        connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
        connectionManager.deviceProperties.put("SCALE_LOW2", scaleLow2);
        connectionManager.deviceProperties.put("SCALE_HIGH2", scaleHigh2);
        connectionManager.deviceProperties.put("SCALE_OUT_LOW", scaleOutLow);
        connectionManager.deviceProperties.put("SCALE_OUT_HIGH", scaleOutHigh);
        connectionManager.deviceProperties.put("SCALE_OUT_LOW2", scaleOutLow2);
        connectionManager.deviceProperties.put("SCALE_OUT_HIGH2", scaleOutHigh2);
        connectionManager.deviceProperties.put("SCALE_OUT_LOW", scaleOutLow);
        connectionManager.deviceProperties.put("SCALE_OUT_HIGH", scaleOutHigh);
        connectionManager.deviceProperties.put("SCALE_OUT_LOW2", scaleOutLow2);
        connectionManager.deviceProperties.put("SCALE_OUT_HIGH2", scaleOutHigh2);

        // The limit values are stored whatever the state of their enable bits in EN_OUT_LIMITS.
        connectionManager.deviceProperties.put("OUT_MIN_1", outMin1);
        connectionManager.deviceProperties.put("OUT_MAX_1", outMax1);
        connectionManager.deviceProperties.put("OUT_MIN_2", outMin2);
        connectionManager.deviceProperties.put("OUT_MAX_2", outMax2);

    }

    /**
     * Returns true once the INIT marker has been put. It also refreshes connectionManager from the
     * activity, so getActivity() must be non-null when it is called.
     */
    private boolean isInitialized() {
        /* check whether the device properties have been initialized */
        connectionManager = (ConnectionManager) getActivity().getApplication();
        // Only the presence of the key matters; the value stored under it is never read.
        Object check = connectionManager.deviceProperties.get(INIT);
        return (check != null);
    }

    /**
     * The listeners use this parser for every field, so its handling of commas and bad text
     * decides what gets stored.
     */
    private float readFloat(EditText editText) {
        /* convert data from the editText object into a
        float for easy handling and return new value */
        float value;
        try {
            // Commas become points, so text formatted in a locale with a comma decimal separator
            // parses back. Example: "12,50" becomes "12.50", which gives 12.5.
            value = Float.valueOf(editText.getText().toString().replace(',', '.'));
        } catch (NumberFormatException nfe) {
            // Any text that cannot be parsed, including an empty field, yields 0. The caller's
            // clamp then treats 0 as the entered value, so an emptied output field with minimum
            // 3.5 ends up holding "3.5".
            value = 0;
        }
        return value;
    }

    /**
     * Loads every setting from the map into the fields, then sets visibility, label text, field
     * text and switch state to match. It also decides which limit fields can be edited. Listeners
     * call it after each change, so it must not itself cause a change that calls it again; that is
     * why every setChecked here is wrapped in updatingSwitches.
     */
    private void updateViews(View view) {
        /* upate views with values stored in connectionManager object */
        opMode = (byte) connectionManager.deviceProperties.get("OP_MODE");
        // Each cast unboxes the stored object. A missing key throws NullPointerException, and a
        // value boxed as another type throws ClassCastException, for example an Integer under
        // INPUT_TYPE. Keys read as byte must hold Byte, scale and limit keys must hold Float, and
        // EN_OUT_LIMITS must hold Short.
        inputType = (byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        filterLevel = (byte) connectionManager.deviceProperties.get("FILTER_LEVEL");
        inputRange = (byte) connectionManager.deviceProperties.get("INPUT_RANGE");
        inputConfiguration = (byte) connectionManager.deviceProperties.get("INPUT_CONFIGURATION");
        breakDirection = (byte) connectionManager.deviceProperties.get("BREAK_DIRECTION");

        inputType2 = (byte) connectionManager.deviceProperties.get("INPUT_TYPE2");
        filterLevel2 = (byte) connectionManager.deviceProperties.get("FILTER_LEVEL2");
        inputRange2 = (byte) connectionManager.deviceProperties.get("INPUT_RANGE2");
        inputConfiguration2 = (byte) connectionManager.deviceProperties.get("INPUT_CONFIGURATION2");
        breakDirection2 = (byte) connectionManager.deviceProperties.get("BREAK_DIRECTION2");
        temperatureUnit = (byte) connectionManager.deviceProperties.get("TEMPERATURE_UNIT");

        temperatureUnit = (byte) connectionManager.deviceProperties.get("TEMPERATURE_UNIT");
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

        // In every mode other than 0, the second input's type row and its divider line are hidden.
        RelativeLayout button;
        View line = view.findViewById(R.id.ThickLine1);

        if (opMode != 0) {
            button = (RelativeLayout) view.findViewById(R.id.Input2_Type_Button);
            button.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
        } else {
            button = (RelativeLayout) view.findViewById(R.id.Input2_Type_Button);
            button.setVisibility(View.VISIBLE);
            line.setVisibility(View.VISIBLE);
        }

        // Each pass of the loop picks one of four more rows that belong to the second input and
        // applies the same rule to it.
        for (int i = 0; i < 4; i++) { // step through each button
            if (i == 0) { button = (RelativeLayout) view.findViewById(R.id.Input2_Filter_Button); }
            else if (i == 1) { button = (RelativeLayout) view.findViewById(R.id.Input_Range_Button2); }
            else if (i == 2) { button = (RelativeLayout) view.findViewById(R.id.Input_Configuration_Button2); }
            else if (i == 3) { button = (RelativeLayout) view.findViewById(R.id.Output_Break2_Button); }
            if (opMode != 0) {
                button.setVisibility(View.GONE);
            } else {
                button.setVisibility(View.VISIBLE);
            }

        }

        // The section header above those rows follows the same rule, so the whole section appears
        // or disappears together.
        TextView textView = (TextView) view.findViewById(R.id.HeaderInput2Options);
        if (opMode != 0) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
        }

        Resources res = getResources();
        /* update input type text views */
        optionLabels = res.getStringArray(R.array.Input_Type_TTx35_D);
        // Both inputs share one label array, so inputType and inputType2 must both be valid
        // indexes into Input_Type_TTx35_D.
        textView = (TextView) view.findViewById(R.id.Input_Type_TextView);
        textView.setText(optionLabels[inputType]);
        textView = (TextView) view.findViewById(R.id.Input2_Type_TextView);
        textView.setText(optionLabels[inputType2]);

        /* update input range text views */
        switch (inputType) {
            // The range labels depend on the type. Types 0 to 3 share one array, types 4, 5, 6 and
            // 7 each have their own, and inputRange indexes the chosen array. Example: inputType 6
            // with inputRange 2 shows the third entry of Input_Range_Ohms_TTx35_D.
            case 0:
            case 1:
            case 2:
            case 3:
                optionLabels = res.getStringArray(R.array.Input_Range_PT_TTx35);
                break;
            case 4:
                optionLabels = res.getStringArray(R.array.Input_Range_Nickel_TTx35);
                break;
            case 5:
                optionLabels = res.getStringArray(R.array.Input_Range_Copper_TTx35);
                break;
            case 6:
                optionLabels = res.getStringArray(R.array.Input_Range_Ohms_TTx35_D);
                break;
            case 7:
                optionLabels = res.getStringArray(R.array.Input_Range_MOhms_TTx35);
                break;
        }
        textView = (TextView) view.findViewById(R.id.Input_Range_TextView);
        textView.setText(optionLabels[inputRange]);

        // Same choice of array for input two, keyed on inputType2 and indexed by inputRange2.
        switch (inputType2) {
            case 0:
            case 1:
            case 2:
            case 3:
                optionLabels = res.getStringArray(R.array.Input_Range_PT_TTx35);
                break;
            case 4:
                optionLabels = res.getStringArray(R.array.Input_Range_Nickel_TTx35);
                break;
            case 5:
                optionLabels = res.getStringArray(R.array.Input_Range_Copper_TTx35);
                break;
            case 6:
                optionLabels = res.getStringArray(R.array.Input_Range_Ohms_TTx35_D);
                break;
            case 7:
                optionLabels = res.getStringArray(R.array.Input_Range_MOhms_TTx35);
                break;
        }
        textView = (TextView) view.findViewById(R.id.Input_Range_TextView2);
        textView.setText(optionLabels[inputRange2]);

        // The configuration, filter, break and unit arrays do not depend on the input type, so
        // both inputs index the same array with their own value.
        optionLabels = res.getStringArray(R.array.Input_Configuration_TTx35);
        textView = (TextView) view.findViewById(R.id.Input_Configuration_TextView);
        textView.setText(optionLabels[inputConfiguration]);

        textView = (TextView) view.findViewById(R.id.Input_Configuration_TextView2);
        textView.setText(optionLabels[inputConfiguration2]);

        optionLabels = res.getStringArray(R.array.Input_Filt_TTx3x);
        textView = (TextView) view.findViewById(R.id.Input_Filter_TextView);
        textView.setText(optionLabels[filterLevel]);

        optionLabels = res.getStringArray(R.array.Input_Filt_TTx3x);
        textView = (TextView) view.findViewById(R.id.Input2_Filter_TextView);
        textView.setText(optionLabels[filterLevel2]);

        optionLabels = res.getStringArray(R.array.Output_Break_SPx3x);
        textView = (TextView) view.findViewById(R.id.Output_Break_TextView);
        textView.setText(optionLabels[breakDirection]);

        textView = (TextView) view.findViewById(R.id.Output_Break2_TextView);
        textView.setText(optionLabels[breakDirection2]);

        optionLabels = res.getStringArray(R.array.Temp_Units_TTx3x);
        textView = (TextView) view.findViewById(R.id.Temp_Units_TextView);
        textView.setText(optionLabels[temperatureUnit]);

        // opMode indexes OpMode_DT, the same array the mode row sends to the list activity.
        optionLabels = res.getStringArray(R.array.OpMode_DT);
        textView = (TextView) view.findViewById(R.id.OpMode_TextView);
        textView.setText(optionLabels[opMode]);

        // Unit labels beside input one's scale fields. Temperature types 0 to 5 show the entry of
        // Poll_Units_TTx3x at temperatureUnit, and types 6 and 7 show the Ohms string. A type
        // outside 0 to 7 leaves the label text as it was.
        optionLabels = res.getStringArray(R.array.Poll_Units_TTx3x);
        for (int i = 0; i < 2; i++) {
            if (i == 0) { textView = (TextView) view.findViewById(R.id.Input_Zero_Unit_Label); }
            else if (i == 1) { textView = (TextView) view.findViewById(R.id.Input_Full_Unit_Label); }
            switch (inputType) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    textView.setText(optionLabels[temperatureUnit]);
                    break;
                case 6:
                case 7:
                    textView.setText(res.getString(R.string.Unit_Ohms));
                    break;
            }
        }
        // Input two's unit labels are hidden when opMode is 1. Otherwise, mode 2 takes the unit
        // from inputType, because applyRanges gives input two the first input's range in that
        // mode, and any other mode uses inputType2.
        for (int i = 0; i < 2; i++) {
            if (i == 0) { textView = (TextView) view.findViewById(R.id.Input_Zero_Unit_Label2); }
            else if (i == 1) { textView = (TextView) view.findViewById(R.id.Input_Full_Unit_Label2); }
            if (opMode == 1) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.VISIBLE);
                // Example: opMode 2 with inputType 6 shows the Ohms string under input two even if
                // inputType2 is a temperature type.
                switch (opMode == 2 ? inputType : inputType2) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        textView.setText(optionLabels[temperatureUnit]);
                        break;
                    case 6:
                    case 7:
                        textView.setText(res.getString(R.string.Unit_Ohms));
                        break;
                }
            }
        }
        for (int i = 0; i < 2; i++) {
            if (i == 0) { textView = (TextView) view.findViewById(R.id.Output_Zero_Unit_Label); }
            else if (i == 1) { textView = (TextView) view.findViewById(R.id.Output_Full_Unit_Label); }
            if ((outCh1Type > 0) || ((outCh1Type > 0) && (outCh1Range < 4))) {
                textView.setText("mA");
            } else {
                textView.setText("V");
            }
        }
        for (int i = 0; i < 2; i++) {
            if (i == 0) { textView = (TextView) view.findViewById(R.id.Output_Zero_Unit_Label2); }
            else if (i == 1) { textView = (TextView) view.findViewById(R.id.Output_Full_Unit_Label2); }
            if ((outCh2Type > 0) || ((outCh2Type > 0) && (outCh2Range < 4))) {
                textView.setText("mA");
            } else {
                textView.setText("V");
            }
        }

        /* update text from the model into the views (i.e. edit text fields) */
        String formattedText = String.format(Locale.getDefault(), "%.2f", scaleLow);
        // Values are shown with two decimals in the default locale. readFloat accepts the comma
        // that this format can produce, so the text parses back to the same value.
        inputZeroLabel = (EditText) view.findViewById(R.id.Input_Zero_Label);
        inputZeroLabel.setText("" + formattedText);

        formattedText = String.format(Locale.getDefault(), "%.2f", scaleLow2);
        inputZeroLabel2 = (EditText) view.findViewById(R.id.Input_Zero_Label2);
        inputZeroLabel2.setText("" + formattedText);
        // Only opMode 1 hides input two's scale fields. Mode 2 keeps them visible even though the
        // second input's type rows above are hidden.
        if (opMode == 1) {
            inputZeroLabel2.setVisibility(View.GONE);
        }else{
            inputZeroLabel2.setVisibility(View.VISIBLE);
        }

        formattedText = String.format(Locale.getDefault(), "%.2f", scaleHigh);
        inputFullLabel = (EditText) view.findViewById(R.id.Input_Full_Label);
        inputFullLabel.setText("" + formattedText);

        formattedText = String.format(Locale.getDefault(), "%.2f", scaleHigh2);
        inputFullLabel2 = (EditText) view.findViewById(R.id.Input_Full_Label2);
        inputFullLabel2.setText("" + formattedText);
        if (opMode == 1) {
            inputFullLabel2.setVisibility(View.GONE);
        }else{
            inputFullLabel2.setVisibility(View.VISIBLE);
        }

        formattedText = String.format(Locale.getDefault(), "%.2f", scaleOutLow);
        outputZeroLabel = (EditText) view.findViewById(R.id.Output_Zero_Label);
        outputZeroLabel.setText("" + formattedText);

        formattedText = String.format(Locale.getDefault(), "%.2f", scaleOutHigh);
        outputFullLabel = (EditText) view.findViewById(R.id.Output_Full_Label);
        outputFullLabel.setText("" + formattedText);

        formattedText = String.format(Locale.getDefault(), "%.2f", scaleOutLow2);
        outputZeroLabel2 = (EditText) view.findViewById(R.id.Output_Zero_Label2);
        outputZeroLabel2.setText("" + formattedText);

        formattedText = String.format(Locale.getDefault(), "%.2f", scaleOutHigh2);
        outputFullLabel2 = (EditText) view.findViewById(R.id.Output_Full_Label2);
        outputFullLabel2.setText("" + formattedText);

        formattedText = String.format(Locale.getDefault(), "%.2f", outMin1);
        outputMin1Label = (EditText) view.findViewById(R.id.Output_Min1_Label);
        outputMin1Label.setText("" + formattedText);

        formattedText = String.format(Locale.getDefault(), "%.2f", outMax1);
        outputMax1Label = (EditText) view.findViewById(R.id.Output_Max1_Label);
        outputMax1Label.setText("" + formattedText);

        formattedText = String.format(Locale.getDefault(), "%.2f", outMin2);
        outputMin2Label = (EditText) view.findViewById(R.id.Output_Min2_Label);
        outputMin2Label.setText("" + formattedText);

        formattedText = String.format(Locale.getDefault(), "%.2f", outMax2);
        outputMax2Label = (EditText) view.findViewById(R.id.Output_Max2_Label);

        // Labels that show the allowed limit range beside each channel's limit fields.
        TextView minOneAllowed = (TextView) view.findViewById(R.id.Ch1MinAllowed);
        TextView maxOneAllowed = (TextView) view.findViewById(R.id.Ch1MaxAllowed);
        TextView minTwoAllowed = (TextView) view.findViewById(R.id.Ch2MinAllowed);
        TextView maxTwoAllowed = (TextView) view.findViewById(R.id.Ch2MaxAllowed);

        // output limits are fixed to 3.5~24.0
        ch1MinAllowed = 3.5f;
        ch1MaxAllowed = 24.0f;
        ch2MinAllowed = 3.5f;
        ch2MaxAllowed = 24.0f;

        // formattedText still holds outMax2 as formatted above; nothing in between reassigns it.
        outputMax2Label.setText("" + formattedText);

        String min1 = String.format(Locale.getDefault(), "%.2f", ch1MinAllowed);
        String max1 = "";

        String min2 = String.format(Locale.getDefault(), "%.2f", ch2MinAllowed);
        String max2 = "";

        if (!Float.isNaN(ch1MaxAllowed)) { max1 = String.format(Locale.getDefault(), "%.2f", ch1MaxAllowed); }
        if (!Float.isNaN(ch2MaxAllowed)) { max2 = String.format(Locale.getDefault(), "%.2f", ch2MaxAllowed); }

        minOneAllowed.setText(min1);
        maxOneAllowed.setText(max1);
        minTwoAllowed.setText(min2);
        maxTwoAllowed.setText(max2);

        if (opMode == 1) {
            outputZeroLabel2.setVisibility(View.GONE);
        }else{
            outputZeroLabel2.setVisibility(View.VISIBLE);
        }

        formattedText = String.format(Locale.getDefault(), "%.2f", scaleOutHigh2);
        outputFullLabel2 = (EditText) view.findViewById(R.id.Output_Full_Label2);
        outputFullLabel2.setText("" + formattedText);
        if (opMode == 1) {
            outputFullLabel2.setVisibility(View.GONE);
        }else{
            outputFullLabel2.setVisibility(View.VISIBLE);
        }

        // The cast requires EN_OUT_LIMITS to be boxed as a Short. The four enable flags are
        // refreshed from it before any switch is touched, so the limit listeners see the current
        // bits.
        enOutLimits = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
        outMin1Enabled = (enOutLimits & 1) == 1;
        outMax1Enabled = (enOutLimits & 2) == 2;
        outMin2Enabled = (enOutLimits & 4) == 4;
        outMax2Enabled = (enOutLimits & 8) == 8;
        Switch namurSwitch = (Switch) view.findViewById(R.id.SetNamur_Check);
        // When bit 0x10 is set, NAMUR mode forces all four limits to 3.7 and 20.7, writes them
        // back to the map and locks the four switches and the four limit fields. Example: 0x1F has
        // bit 0x10 set, so every limit field shows 3.70 or 20.70 and is disabled.
        if ((enOutLimits & 0x10) == 16) { //NAMUR mode
            // The flag brackets setChecked. If the state changes, namurCheck's listener then runs
            // without calling updateViews again from inside updateViews.
            updatingSwitches = true;
            namurSwitch.setChecked(true);
            updatingSwitches = false;
            outMin1 = 3.7f;
            outMax1 = 20.7f;
            outMin2 = 3.7f;
            outMax2 = 20.7f;
            formattedText = String.format(Locale.getDefault(), "%.2f", outMin1);
            outputMin1Label = (EditText) view.findViewById(R.id.Output_Min1_Label);
            outputMin1Label.setText("" + formattedText);
            formattedText = String.format(Locale.getDefault(), "%.2f", outMax1);
            outputMax1Label = (EditText) view.findViewById(R.id.Output_Max1_Label);
            outputMax1Label.setText("" + formattedText);
            formattedText = String.format(Locale.getDefault(), "%.2f", outMin2);
            outputMin2Label = (EditText) view.findViewById(R.id.Output_Min2_Label);
            outputMin2Label.setText("" + formattedText);
            formattedText = String.format(Locale.getDefault(), "%.2f", outMax2);
            outputMax2Label = (EditText) view.findViewById(R.id.Output_Max2_Label);
            outputMax2Label.setText("" + formattedText);
            // The forced values are stored so that the next updateViews reads them back from the
            // map and does not restore the old limits.
            connectionManager.deviceProperties.put("OUT_MIN_1", outMin1);
            connectionManager.deviceProperties.put("OUT_MAX_1", outMax1);
            connectionManager.deviceProperties.put("OUT_MIN_2", outMin2);
            connectionManager.deviceProperties.put("OUT_MAX_2", outMax2);
            TextView editTextCh1 = (TextView) view.findViewById(R.id.Output_Min1_Label);
            Switch chLimit = (Switch) view.findViewById(R.id.Ch1_Min_Limit);
            chLimit.setEnabled(false);
            chLimit = (Switch) view.findViewById(R.id.Ch1_Max_Limit);
            chLimit.setEnabled(false);
            chLimit = (Switch) view.findViewById(R.id.Ch2_Min_Limit);
            chLimit.setEnabled(false);
            chLimit = (Switch) view.findViewById(R.id.Ch2_Max_Limit);
            chLimit.setEnabled(false);
            // Disables the four limit fields one per pass, so their values cannot be edited while
            // NAMUR mode holds them.
            for (int i = 0; i < 4; i++) {
                if (i == 0) { editTextCh1 = (TextView) view.findViewById(R.id.Output_Min1_Label); }
                if (i == 1) { editTextCh1 = (TextView) view.findViewById(R.id.Output_Max1_Label); }
                if (i == 2) { editTextCh1 = (TextView) view.findViewById(R.id.Output_Min2_Label); }
                if (i == 3) { editTextCh1 = (TextView) view.findViewById(R.id.Output_Max2_Label); }
                editTextCh1.setEnabled(false);
            }
        } else {
            // Outside NAMUR mode, this branch enables all four switches and fields. The per-limit
            // blocks below then disable the fields whose enable bit is clear, so they must run
            // after this branch.
            updatingSwitches = true;
            namurSwitch.setChecked(false);
            updatingSwitches = false;
            Switch chLimit = (Switch) view.findViewById(R.id.Ch1_Min_Limit);
            chLimit.setEnabled(true);
            chLimit = (Switch) view.findViewById(R.id.Ch1_Max_Limit);
            chLimit.setEnabled(true);
            chLimit = (Switch) view.findViewById(R.id.Ch2_Min_Limit);
            chLimit.setEnabled(true);
            chLimit = (Switch) view.findViewById(R.id.Ch2_Max_Limit);
            chLimit.setEnabled(true);
            for (int i = 0; i < 4; i++) {
                if (i == 0) { textView = (TextView) view.findViewById(R.id.Output_Min1_Label); }
                if (i == 1) { textView = (TextView) view.findViewById(R.id.Output_Max1_Label); }
                if (i == 2) { textView = (TextView) view.findViewById(R.id.Output_Min2_Label); }
                if (i == 3) { textView = (TextView) view.findViewById(R.id.Output_Max2_Label); }
                textView.setEnabled(true);
            }
        }
        // Each limit switch follows its bit, and its field can be edited only when that bit is set
        // and NAMUR mode is off. Example: enOutLimits 0x02 checks only channel one's maximum
        // switch; channel one's minimum field is disabled and its maximum field is enabled.
        Switch ch1MinSwitch = (Switch) view.findViewById(R.id.Ch1_Min_Limit);
        if ((enOutLimits & 1) == 1) {
            updatingSwitches = true;
            ch1MinSwitch.setChecked(true);
            updatingSwitches = false;
            textView = (TextView) view.findViewById(R.id.Output_Min1_Label);
            if ((enOutLimits & 0x10) != 16) { //!NAMUR mode
                textView.setEnabled(true);
            } else {
                textView.setEnabled(false);
            }
        } else {
            updatingSwitches = true;
            ch1MinSwitch.setChecked(false);
            updatingSwitches = false;
            textView = (TextView) view.findViewById(R.id.Output_Min1_Label);
            textView.setEnabled(false);
        }
        Switch ch1MaxSwitch = (Switch) view.findViewById(R.id.Ch1_Max_Limit);
        if ((enOutLimits & 2) == 2) {
            updatingSwitches = true;
            ch1MaxSwitch.setChecked(true);
            updatingSwitches = false;
            textView = (TextView) view.findViewById(R.id.Output_Max1_Label);
            if ((enOutLimits & 0x10) != 16) {
                textView.setEnabled(true);
            } else {
                textView.setEnabled(false);
            }
        } else {
            updatingSwitches = true;
            ch1MaxSwitch.setChecked(false);
            updatingSwitches = false;
            textView = (TextView) view.findViewById(R.id.Output_Max1_Label);
            textView.setEnabled(false);
        }
        Switch ch2MinSwitch = (Switch) view.findViewById(R.id.Ch2_Min_Limit);
        if ((enOutLimits & 4) == 4) {
            updatingSwitches = true;
            ch2MinSwitch.setChecked(true);
            updatingSwitches = false;
            textView = (TextView) view.findViewById(R.id.Output_Min2_Label);
            if ((enOutLimits & 0x10) != 16) {
                textView.setEnabled(true);
            } else {
                textView.setEnabled(false);
            }
        } else {
            updatingSwitches = true;
            ch2MinSwitch.setChecked(false);
            updatingSwitches = false;
            textView = (TextView) view.findViewById(R.id.Output_Min2_Label);
            textView.setEnabled(false);
        }
        Switch ch2MaxSwitch = (Switch) view.findViewById(R.id.Ch2_Max_Limit);
        if ((enOutLimits & 8) == 8) {
            updatingSwitches = true;
            ch2MaxSwitch.setChecked(true);
            updatingSwitches = false;
            textView = (TextView) view.findViewById(R.id.Output_Max2_Label);
            if ((enOutLimits & 0x10) != 16) {
                textView.setEnabled(true);
            } else {
                textView.setEnabled(false);
            }
        } else {
            updatingSwitches = true;
            ch2MaxSwitch.setChecked(false);
            updatingSwitches = false;
            textView = (TextView) view.findViewById(R.id.Output_Max2_Label);
            textView.setEnabled(false);
        }

        // Five more second-channel labels are hidden only in opMode 1, matching the scale fields
        // hidden above.
        for (int i = 0; i < 5; i++) {
            if (i == 0) { textView = (TextView) view.findViewById(R.id.Zero_Unit_Equals2); }
            else if (i == 1) { textView = (TextView) view.findViewById(R.id.Full_Unit_Equals2); }
            else if (i == 2) { textView = (TextView) view.findViewById(R.id.OutCh2IO_Label); }
            else if (i == 3) { textView = (TextView) view.findViewById(R.id.In2_IO_Label); }
            else if (i == 4) { textView = (TextView) view.findViewById(R.id.Out2_IO_Label); }

            if (opMode == 1) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Computes clamp bounds for all twelve numeric fields and replaces their focus listeners. Each
     * listener copies its bounds into final fields when it is created, so this method must run
     * again after any change of type, range, unit or mode, or the old bounds stay in force. When
     * writeConfig is true and opMode is 2, it also copies the scaleLow and scaleHigh fields into
     * the second input's keys.
     */
    private void applyRanges(View view, boolean writeConfig) {
        // Set the allowed value ranges of the edit text fields.
        // Input ranges depend on input type and range; temperature types
        // are converted to the selected temperature unit.

        float inputBaseLow = 0;
        float inputBaseHigh = 0;

        float inputBase2Low;
        float inputBase2High;

        // Table of input bounds: types 0 to 3 give -200 to 850, type 4 gives -80 to 320, type 5
        // gives -200 to 270, and type 7 gives 0 to 25. onActivityResult uses the same table when
        // it resets a scale, so a freshly reset scale matches its bounds.
        switch (inputType) {
            case 0:
            case 1:
            case 2:
            case 3:
                inputBaseLow = -200f;
                inputBaseHigh = 850f;
                break;
            case 4:
                /* Nickel */
                inputBaseLow = -80f;
                inputBaseHigh = 320f;
                break;
            case 5:
                /* Copper */
                inputBaseLow = -200f;
                inputBaseHigh = 270f;
                break;
            // For type 6, the range index picks 450, 900, 2250 or 4500 as the upper bound. A range
            // outside 0 to 3 leaves both bounds at their initial 0, so any entry in the field is
            // clamped to 0.
            case 6:
                /* Ohms */
                switch (inputRange) {
                    case 0:
                        inputBaseLow = 0f;
                        inputBaseHigh = 450f;
                        break;
                    case 1:
                        inputBaseLow = 0f;
                        inputBaseHigh = 900f;
                        break;
                    case 2:
                        inputBaseLow = 0f;
                        inputBaseHigh = 2250f;
                        break;
                    case 3:
                        inputBaseLow = 0f;
                        inputBaseHigh = 4500f;
                        break;
                }
                break;
            case 7:
                inputBaseLow = 0;
                inputBaseHigh = 25;
                break;
        }

        // Types 6 and 7 are used as they are. For temperature types, the table values pass through
        // convertTemperature with 0 and the selected unit, the same call onActivityResult makes
        // for the scales, so the bounds and the scales agree.
        if ((inputType != 6) && (inputType != 7)) {
            /* special range based on temperature unit (no change for Ohms types) */
            inputBaseLow = (float) configurator.convertTemperature(inputBaseLow, 0, temperatureUnit);
            inputBaseHigh = (float) configurator.convertTemperature(inputBaseHigh, 0, temperatureUnit);
        }

        /* 10% of the input span (not applied) */
        float buffer = 0.1f * (inputBaseHigh - inputBaseLow);

        // Copied into final locals so the anonymous listeners can capture them.
        final float inputMin = inputBaseLow;
        final float inputMax = inputBaseHigh;

        view.findViewById(R.id.Input_Zero_Label).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public final float min = inputMin;
            public final float max = inputMax;

            // Runs on every focus change but acts only when the field loses focus. It clamps the
            // text, stores all scale and limit fields, writes unless suppressed, disconnected or
            // in demo mode, and then refreshes. Example with inputType 6 and range 2: typing 3000
            // leaves "2250.0" in the field and 2250 in SCALE_LOW.
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    float fieldValue = readFloat(inputZeroLabel);
                    // The clamp only rewrites the text. saveScaleValues then reads the text back,
                    // so the value it stores is the clamped one.
                    if (fieldValue < min) { inputZeroLabel.setText(Float.toString(min)); }
                    if (fieldValue > max) { inputZeroLabel.setText(Float.toString(max)); }
                    // saveScaleValues stores all twelve fields, not just this one, so any other
                    // field's unsaved text is stored at the same time.
                    saveScaleValues();
                    if (!suppressStatus) {
                        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) { //skip if not connected
                            if (connectionManager.deviceProperties.get("DEMO_MODE") == null) { //skip if demo mode
                                if (configurator.writeConfig()) {
                                    broadcastStatus(getResources().getString(R.string.Config_Success));
                                } else {
                                    broadcastStatus(getResources().getString(R.string.Config_Fail));
                                }
                            }
                        }
                    }
                    // The refresh reformats every field from the map, so clamped text gets two
                    // decimals; for example "2250.0" becomes "2250.00". It is skipped while
                    // updatingSwitches is raised, which includes the time the fragment is paused.
                    if (!updatingSwitches) { updateViews(getView()); } //refresh text and switches
                }
            }

        });

        // Same steps for input one's full-scale field, whose value ends up in SCALE_HIGH.
        view.findViewById(R.id.Input_Full_Label).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public final float min = inputMin;
            public final float max = inputMax;

            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    float fieldValue = readFloat(inputFullLabel);
                    if (fieldValue < min) { inputFullLabel.setText(Float.toString(min)); }
                    if (fieldValue > max) { inputFullLabel.setText(Float.toString(max)); }
                    saveScaleValues();
                    if (!suppressStatus) {
                        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) { //skip if not connected
                            if (connectionManager.deviceProperties.get("DEMO_MODE") == null) { //skip if demo mode
                                if (configurator.writeConfig()) {
                                    broadcastStatus(getResources().getString(R.string.Config_Success));
                                } else {
                                    broadcastStatus(getResources().getString(R.string.Config_Fail));
                                }
                            }
                        }
                    }
                    if (!updatingSwitches) { updateViews(getView()); } //refresh text and switches
                }
            }

        });

        // In mode 2, input two takes input one's bounds. With writeConfig set, the current
        // scaleLow and scaleHigh fields, not the values in the map, are copied to the second
        // input's keys.
        if (opMode == 2) {
            // the second input uses the range of the first input
            inputBase2Low = inputBaseLow;
            inputBase2High = inputBaseHigh;
            if (writeConfig) {
                connectionManager.deviceProperties.put("SCALE_LOW2", scaleLow);
                connectionManager.deviceProperties.put("SCALE_HIGH2", scaleHigh);
            }
        } else {
            // range of the second input from its own type and range
            inputBase2Low = inputBaseLow;
            inputBase2High = inputBaseHigh;
            // Input two starts from input one's bounds. An inputType2 with no matching case, or a
            // type 6 range outside 0 to 3, therefore keeps input one's bounds instead of taking
            // values from the table.
            switch (inputType2) {
                case 0:
                case 1:
                case 2:
                case 3:
                    inputBase2Low = -200f;
                    inputBase2High = 850f;
                    break;
                case 4:
                    inputBase2Low = -80f;
                    inputBase2High = 320f;
                    break;
                case 5:
                    inputBase2Low = -200f;
                    inputBase2High = 270f;
                    break;
                case 6:
                    switch (inputRange2) {
                        case 0:
                            inputBase2Low = 0f;
                            inputBase2High = 450f;
                            break;
                        case 1:
                            inputBase2Low = 0f;
                            inputBase2High = 900f;
                            break;
                        case 2:
                            inputBase2Low = 0f;
                            inputBase2High = 2250f;
                            break;
                        case 3:
                            inputBase2Low = 0f;
                            inputBase2High = 4500f;
                            break;
                    }
                    break;
                case 7:
                    inputBase2Low = 0;
                    inputBase2High = 25;
                    break;
            }
            // Converted the same way as input one, using the temperatureUnit that both inputs
            // share.
            if (inputType2 != 6 && inputType2 != 7) {
                inputBase2Low = (float) configurator.convertTemperature(inputBase2Low, 0, temperatureUnit);
                inputBase2High = (float) configurator.convertTemperature(inputBase2High, 0, temperatureUnit);
            }
        }

        // These finals are captured by input two's two listeners, so in mode 2 those listeners
        // clamp to input one's range.
        final float input2Min = inputBase2Low;
        final float input2Max = inputBase2High;

        // Input two's zero field feeds SCALE_LOW2 and follows the same clamp, store, write and
        // refresh steps as input one's fields.
        view.findViewById(R.id.Input_Zero_Label2).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public final float min = input2Min;
            public final float max = input2Max;

            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    float fieldValue = readFloat(inputZeroLabel2);
                    if (fieldValue < min) { inputZeroLabel2.setText(Float.toString(min)); }
                    if (fieldValue > max) { inputZeroLabel2.setText(Float.toString(max)); }
                    saveScaleValues();
                    if (!suppressStatus) {
                        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) { //skip if not connected
                            if (connectionManager.deviceProperties.get("DEMO_MODE") == null) { //skip if demo mode
                                if (configurator.writeConfig()) {
                                    broadcastStatus(getResources().getString(R.string.Config_Success));
                                } else {
                                    broadcastStatus(getResources().getString(R.string.Config_Fail));
                                }
                            }
                        }
                    }
                    if (!updatingSwitches) { updateViews(getView()); } //refresh text and switches
                }
            }

        });

        // Input two's full-scale field, which feeds SCALE_HIGH2.
        view.findViewById(R.id.Input_Full_Label2).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public final float min = input2Min;
            public final float max = input2Max;

            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    float fieldValue = readFloat(inputFullLabel2);
                    if (fieldValue < min) { inputFullLabel2.setText(Float.toString(min)); }
                    if (fieldValue > max) { inputFullLabel2.setText(Float.toString(max)); }
                    saveScaleValues();
                    if (!suppressStatus) {
                        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) { //skip if not connected
                            if (connectionManager.deviceProperties.get("DEMO_MODE") == null) { //skip if demo mode
                                if (configurator.writeConfig()) {
                                    broadcastStatus(getResources().getString(R.string.Config_Success));
                                } else {
                                    broadcastStatus(getResources().getString(R.string.Config_Fail));
                                }
                            }
                        }
                    }
                    if (!updatingSwitches) { updateViews(getView()); } //refresh text and switches
                }
            }

        });

        final float minOut1;
        final float maxOut1;

        final float minOut2;
        final float maxOut2;

        // Every output field, scale and limit alike, is clamped to 3.5 through 24, the same
        // constants updateViews shows in the allowed-range labels.
        minOut1 = 3.5f;
        maxOut1 = 24f;

        minOut2 = 3.5f;
        maxOut2 = 24f;

        /* output channel one */
        view.findViewById(R.id.Output_Zero_Label).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Output channel one's zero field. Example: entering 2 leaves "3.5" and entering 30
            // leaves "24.0"; either way saveScaleValues stores the clamped value before the write.
            public final float min = minOut1;
            public final float max = maxOut1;

            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    float fieldValue = readFloat(outputZeroLabel);
                    if (fieldValue < min) { outputZeroLabel.setText(Float.toString(min)); }
                    if (fieldValue > max) { outputZeroLabel.setText(Float.toString(max)); }
                    saveScaleValues();
                    if (!suppressStatus) {
                        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) { //skip if not connected
                            if (connectionManager.deviceProperties.get("DEMO_MODE") == null) { //skip if demo mode
                                if (configurator.writeConfig()) {
                                    broadcastStatus(getResources().getString(R.string.Config_Success));
                                } else {
                                    broadcastStatus(getResources().getString(R.string.Config_Fail));
                                }
                            }
                        }
                    }
                    if (!updatingSwitches) { updateViews(getView()); } //refresh text and switches
                }
            }
        });

        view.findViewById(R.id.Output_Full_Label).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public final float min = minOut1;
            public final float max = maxOut1;

            // Feeds SCALE_OUT_HIGH through the same clamp and write steps.
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    float fieldValue = readFloat(outputFullLabel);
                    if (fieldValue < min) { outputFullLabel.setText(Float.toString(min)); }
                    if (fieldValue > max) { outputFullLabel.setText(Float.toString(max)); }
                    saveScaleValues();
                    if (!suppressStatus) {
                        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) { //skip if not connected
                            if (connectionManager.deviceProperties.get("DEMO_MODE") == null) { //skip if demo mode
                                if (configurator.writeConfig()) {
                                    broadcastStatus(getResources().getString(R.string.Config_Success));
                                } else {
                                    broadcastStatus(getResources().getString(R.string.Config_Fail));
                                }
                            }
                        }
                    }
                    if (!updatingSwitches) { updateViews(getView()); } //refresh text and switches
                }
            }

        });

        /* output channel two */
        view.findViewById(R.id.Output_Zero_Label2).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Channel two's output zero field, clamped with the same constants as channel one.
            public final float min = minOut2;
            public final float max = maxOut2;

            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    float fieldValue = readFloat(outputZeroLabel2);
                    if (fieldValue < min) { outputZeroLabel2.setText(Float.toString(min)); }
                    if (fieldValue > max) { outputZeroLabel2.setText(Float.toString(max)); }
                    saveScaleValues();
                    if (!suppressStatus) {
                        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) { //skip if not connected
                            if (connectionManager.deviceProperties.get("DEMO_MODE") == null) { //skip if demo mode
                                if (configurator.writeConfig()) {
                                    broadcastStatus(getResources().getString(R.string.Config_Success));
                                } else {
                                    broadcastStatus(getResources().getString(R.string.Config_Fail));
                                }
                            }
                        }
                    }
                    if (!updatingSwitches) { updateViews(getView()); } //refresh text and switches
                }
            }

        });

        // Feeds SCALE_OUT_HIGH2 after clamping.
        view.findViewById(R.id.Output_Full_Label2).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public final float min = minOut2;
            public final float max = maxOut2;

            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    float fieldValue = readFloat(outputFullLabel2);
                    if (fieldValue < min) { outputFullLabel2.setText(Float.toString(min)); }
                    if (fieldValue > max) { outputFullLabel2.setText(Float.toString(max)); }
                    saveScaleValues();
                    if (!suppressStatus) {
                        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) { //skip if not connected
                            if (connectionManager.deviceProperties.get("DEMO_MODE") == null) { //skip if demo mode
                                if (configurator.writeConfig()) {
                                    broadcastStatus(getResources().getString(R.string.Config_Success));
                                } else {
                                    broadcastStatus(getResources().getString(R.string.Config_Fail));
                                }
                            }
                        }
                    }
                    if (!updatingSwitches) { updateViews(getView()); } //refresh text and switches
                }
            }

        });

        /* output limits, channel one */
        view.findViewById(R.id.Output_Min1_Label).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // The limit listeners add one rule to the clamp: when both of a channel's limits are
            // enabled, a minimum at or above the current maximum is reset to 3.5. Unlike the scale
            // listeners, they do not check DEMO_MODE and do not call updateViews afterwards.
            public final float min = minOut1;
            public final float max = maxOut1;

            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // The maximum is read from its field at this moment, so the comparison uses
                    // whatever text that field currently shows.
                    float fieldValue = readFloat(outputMin1Label);
                    float maxValue = readFloat(outputMax1Label);
                    if (fieldValue < min) { outputMin1Label.setText(Float.toString(min)); }
                    if (fieldValue > max) { outputMin1Label.setText(Float.toString(max)); }
                    // The comparison uses the entered value, not the clamped one, and its setText
                    // comes last, so it wins. Example: maximum 20 with both limits enabled;
                    // entering 30 first clamps to "24.0", then 30 >= 20 resets the field to "3.5".
                    if ((outMin1Enabled) && (outMax1Enabled) && (fieldValue >= maxValue)) {
                        outputMin1Label.setText(Float.toString(min));
                    }
                    saveScaleValues();
                    if (!suppressStatus) {
                        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) { //skip if not connected
                            // Not gated on DEMO_MODE, so in demo mode this path still calls
                            // writeConfig when a device name is present.
                            if (configurator.writeConfig()) {
                                broadcastStatus(getResources().getString(R.string.Config_Success));
                            } else {
                                broadcastStatus(getResources().getString(R.string.Config_Fail));
                            }
                        }
                    }
                }
            }

        });

        // The matching rule for the maximum: when both limits are enabled, a maximum at or below
        // the current minimum is reset to 24.
        view.findViewById(R.id.Output_Max1_Label).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public final float min = minOut1;
            public final float max = maxOut1;

            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    float minValue = readFloat(outputMin1Label);
                    float fieldValue = readFloat(outputMax1Label);
                    if (fieldValue < min) { outputMax1Label.setText(Float.toString(min)); }
                    if (fieldValue > max) { outputMax1Label.setText(Float.toString(max)); }
                    // Example: minimum 10 with both limits enabled; entering 8 passes the clamp,
                    // then 8 <= 10 sets the field to "24.0".
                    if ((outMin1Enabled) && (outMax1Enabled) && (fieldValue <= minValue)) {
                        outputMax1Label.setText(Float.toString(max));
                    }
                    saveScaleValues();
                    if (!suppressStatus) {
                        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) { //skip if not connected
                            if (configurator.writeConfig()) {
                                broadcastStatus(getResources().getString(R.string.Config_Success));
                            } else {
                                broadcastStatus(getResources().getString(R.string.Config_Fail));
                            }
                        }
                    }
                }
            }

        });

        /* output limits, channel two */
        view.findViewById(R.id.Output_Min2_Label).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Channel two's limit fields follow the same rules, using outMin2Enabled and
            // outMax2Enabled and the same 3.5 to 24 bounds.
            public final float min = minOut2;
            public final float max = maxOut2;

            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    float fieldValue = readFloat(outputMin2Label);
                    float maxValue = readFloat(outputMax2Label);
                    if (fieldValue < min) { outputMin2Label.setText(Float.toString(min)); }
                    if (fieldValue > max) { outputMin2Label.setText(Float.toString(max)); }
                    if ((outMin2Enabled) && (outMax2Enabled) && (fieldValue >= maxValue)) {
                        outputMin2Label.setText(Float.toString(min));
                    }
                    saveScaleValues();
                    if (!suppressStatus) {
                        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) { //skip if not connected
                            if (configurator.writeConfig()) {
                                broadcastStatus(getResources().getString(R.string.Config_Success));
                            } else {
                                broadcastStatus(getResources().getString(R.string.Config_Fail));
                            }
                        }
                    }
                }
            }

        });

        view.findViewById(R.id.Output_Max2_Label).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public final float min = minOut2;
            public final float max = maxOut2;

            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    float minValue = readFloat(outputMin2Label);
                    float fieldValue = readFloat(outputMax2Label);
                    if (fieldValue < min) { outputMax2Label.setText(Float.toString(min)); }
                    if (fieldValue > max) { outputMax2Label.setText(Float.toString(max)); }
                    // Example: minimum 5 with both limits enabled; entering 5 is not above the
                    // minimum, so the field becomes "24.0".
                    if ((outMin2Enabled) && (outMax2Enabled) && (fieldValue <= minValue)) {
                        outputMax2Label.setText(Float.toString(max));
                    }
                    saveScaleValues();
                    if (!suppressStatus) {
                        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) { //skip if not connected
                            if (configurator.writeConfig()) {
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

    private void clearAllFocus(boolean suppress) {
        /* clear focus from all edit text fields; while suppress is set
        the focus listeners do not write the configuration. */

        inputZeroLabel = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        // Looking up all twelve fields again also fills the cached references that the focus
        // listeners and saveScaleValues read, so this must run on a view that exists.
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

        // Raised before the first clearFocus, because clearing focus from the focused field runs
        // its focus listener during the call. With suppress true, that listener still clamps and
        // stores the value but skips writeConfig.
        suppressStatus = suppress;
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
        // Always lowered afterwards, so later focus changes write again.
        suppressStatus = false;

    }

    /**
     * Clears field focus without writing, tints the row while it is pressed and reports whether
     * the finger was released inside the row. The selector rows open their list only on that
     * result.
     */
    private boolean highlightOnTouch(View v, MotionEvent event) {
        // Change background color on button press

        boolean outside = false;
        // Runs on every touch event, so an edit in progress is clamped and stored as soon as a row
        // is touched. The write is left to whatever action follows.
        clearAllFocus(true);

        int action = event.getActionMasked();
        // The Rect uses the parent's coordinates, while getX and getY are relative to the row, so
        // both are offset by left and top. Example: a row at left 0, top 100, 300 by 50 gives a
        // rect from 0,100 to 300,150; a release at 10,60 maps to 10,160 and lies outside.
        Rect rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        switch(action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                v.setBackgroundColor(0xFF33CCFF);
                break;
            // Leaving the row clears the tint; moving back in does not restore it.
            case MotionEvent.ACTION_MOVE:
                if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() +
                        (int) event.getY())) {
                    v.setBackgroundColor(Color.WHITE);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                v.setBackgroundColor(Color.WHITE);
                break;
            // Only a release sets the return value, to true when the release point lies within the
            // row. Every other action returns false.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                v.setBackgroundColor(Color.WHITE);
                //check for touch within view bounds
                outside = rect.contains(v.getLeft() + (int) event.getX(), v.getTop() +
                        (int) event.getY());
                break;

        }

        return outside;
    }

    /**
     * Sends the message as a broadcast with the STATUS action. The method does not wait for any
     * receiver.
     */
    private void broadcastStatus(String message) {
        Intent intent = new Intent(STATUS);
        intent.putExtra("STATUS", message);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Inflates the layout, fills it from the map and attaches every listener. Handlers that need
     * the root view capture rootView, while others call getView() when they run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The views are filled from the map only when a device name is present. applyRanges always
        // runs, so the field listeners exist even before any device data is shown.
        final View rootView = inflater.inflate(R.layout.fragment_dt235_config, container, false);
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
            updateViews(rootView);
        }
        applyRanges(rootView, false);

        View rl = rootView.findViewById(R.id.OpMode_Button);
        // Each selector row consumes every touch event. On a release inside the row, it opens
        // ActivityCustomList with the option array, the current index and a header. The request
        // code, 14 here, selects the branch in onActivityResult that stores the answer.
        rl.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // performClick is called directly because this listener consumes the events that
                // would otherwise produce the click.
                if (highlightOnTouch(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra(ARRAY_ITEM, R.array.OpMode_DT);
                    intent.putExtra(SELECTED_ITEM, (int) opMode);
                    intent.putExtra(HEADER, "Operating Mode Options");
                    startActivityForResult(intent, 14);
                    getActivity().overridePendingTransition(R.anim.right_slide_in,
                            R.anim.right_slide_out);
                }
                return true;
            }
        });

        // Request code 0 sets inputType. It resets the range when the type actually changes and
        // resets input one's scale.
        rl = rootView.findViewById(R.id.Input_Type_Button);
        rl.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (highlightOnTouch(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra(ARRAY_ITEM, R.array.Input_Type_TTx35_D);
                    intent.putExtra(SELECTED_ITEM, (int) inputType);
                    intent.putExtra(HEADER, "Input Type Options");
                    startActivityForResult(intent, 0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in,
                            R.anim.right_slide_out);
                }
                return true;
            }
        });

        rl = rootView.findViewById(R.id.Input_Range_Button);
        rl.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (highlightOnTouch(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    // The array sent matches the one updateViews uses for the current inputType. A
                    // type with no case sends resource id 0.
                    int resourceId = 0;
                    switch (inputType) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            resourceId = R.array.Input_Range_PT_TTx35;
                            break;
                        case 4:
                            resourceId = R.array.Input_Range_Nickel_TTx35;
                            break;
                        case 5:
                            resourceId = R.array.Input_Range_Copper_TTx35;
                            break;
                        case 6:
                            resourceId = R.array.Input_Range_Ohms_TTx35_D;
                            break;
                        case 7:
                            resourceId = R.array.Input_Range_MOhms_TTx35;
                            break;
                    }
                    intent.putExtra(ARRAY_ITEM, resourceId);
                    intent.putExtra(SELECTED_ITEM, (int) inputRange);
                    intent.putExtra(HEADER, "Input Range Options");
                    startActivityForResult(intent, 1);
                    getActivity().overridePendingTransition(R.anim.right_slide_in,
                            R.anim.right_slide_out);
                }
                return true;
            }
        });

        // Request code 2 sets input one's configuration.
        rl = rootView.findViewById(R.id.Input_Configuration_Button);
        rl.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (highlightOnTouch(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra(ARRAY_ITEM, R.array.Input_Configuration_TTx35);
                    intent.putExtra(SELECTED_ITEM, (int) inputConfiguration);
                    intent.putExtra(HEADER, "Input Configuration Options");
                    startActivityForResult(intent, 2);
                    getActivity().overridePendingTransition(R.anim.right_slide_in,
                            R.anim.right_slide_out);
                }
                return true;
            }
        });

        // Request code 3 sets input one's filter level.
        rl = rootView.findViewById(R.id.Input_Filter_Button);
        rl.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (highlightOnTouch(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra(ARRAY_ITEM, R.array.Input_Filt_TTx3x);
                    intent.putExtra(SELECTED_ITEM, (int) filterLevel);
                    intent.putExtra(HEADER, "Filter Options");
                    startActivityForResult(intent, 3);
                    getActivity().overridePendingTransition(R.anim.right_slide_in,
                            R.anim.right_slide_out);
                }
                return true;
            }
        });

        // Request code 5 sets input two's type. This row is hidden unless opMode is 0.
        rl = rootView.findViewById(R.id.Input2_Type_Button);
        rl.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (highlightOnTouch(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra(ARRAY_ITEM, R.array.Input_Type_TTx35_D);
                    intent.putExtra(SELECTED_ITEM, (int) inputType2);
                    intent.putExtra(HEADER, "Input Type Options");
                    startActivityForResult(intent, 5);
                    getActivity().overridePendingTransition(R.anim.right_slide_in,
                            R.anim.right_slide_out);
                }
                return true;
            }
        });

        // Request code 6. The range array follows inputType2 in the same way that input one's
        // follows inputType.
        rl = rootView.findViewById(R.id.Input_Range_Button2);
        rl.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (highlightOnTouch(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    int resourceId = 0;
                    switch (inputType2) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            resourceId = R.array.Input_Range_PT_TTx35;
                            break;
                        case 4:
                            resourceId = R.array.Input_Range_Nickel_TTx35;
                            break;
                        case 5:
                            resourceId = R.array.Input_Range_Copper_TTx35;
                            break;
                        case 6:
                            resourceId = R.array.Input_Range_Ohms_TTx35_D;
                            break;
                        case 7:
                            resourceId = R.array.Input_Range_MOhms_TTx35;
                            break;
                    }
                    intent.putExtra(ARRAY_ITEM, resourceId);
                    intent.putExtra(SELECTED_ITEM, (int) inputRange2);
                    intent.putExtra(HEADER, "Input Range Options");
                    startActivityForResult(intent, 6);
                    getActivity().overridePendingTransition(R.anim.right_slide_in,
                            R.anim.right_slide_out);
                }
                return true;
            }
        });

        // Request code 7 sets input two's configuration.
        rl = rootView.findViewById(R.id.Input_Configuration_Button2);
        rl.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (highlightOnTouch(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra(ARRAY_ITEM, R.array.Input_Configuration_TTx35);
                    intent.putExtra(SELECTED_ITEM, (int) inputConfiguration2);
                    intent.putExtra(HEADER, "Input Configuration Options");
                    startActivityForResult(intent, 7);
                    getActivity().overridePendingTransition(R.anim.right_slide_in,
                            R.anim.right_slide_out);
                }
                return true;
            }
        });

        // Request code 8 sets input two's filter level.
        rl = rootView.findViewById(R.id.Input2_Filter_Button);
        rl.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (highlightOnTouch(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra(ARRAY_ITEM, R.array.Input_Filt_TTx3x);
                    intent.putExtra(SELECTED_ITEM, (int) filterLevel2);
                    intent.putExtra(HEADER, "Filter Options");
                    startActivityForResult(intent, 8);
                    getActivity().overridePendingTransition(R.anim.right_slide_in,
                            R.anim.right_slide_out);
                }
                return true;
            }
        });

        // Request code 4 sets the first break direction.
        rl = rootView.findViewById(R.id.Output_Break_Button);
        rl.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (highlightOnTouch(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra(ARRAY_ITEM, R.array.Output_Break_SPx3x);
                    intent.putExtra(SELECTED_ITEM, (int) breakDirection);
                    intent.putExtra(HEADER, "Break Direction Options");
                    startActivityForResult(intent, 4);
                    getActivity().overridePendingTransition(R.anim.right_slide_in,
                            R.anim.right_slide_out);
                }
                return true;
            }
        });

        // Request code 9 sets the second break direction.
        rl = rootView.findViewById(R.id.Output_Break2_Button);
        rl.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (highlightOnTouch(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra(ARRAY_ITEM, R.array.Output_Break_SPx3x);
                    intent.putExtra(SELECTED_ITEM, (int) breakDirection2);
                    intent.putExtra(HEADER, "Break Direction Options");
                    startActivityForResult(intent, 9);
                    getActivity().overridePendingTransition(R.anim.right_slide_in,
                            R.anim.right_slide_out);
                }
                return true;
            }
        });

        // Request code 15. The answer converts the temperature scales from the old unit to the new
        // one.
        rl = rootView.findViewById(R.id.Unit_Button);
        rl.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (highlightOnTouch(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra(ARRAY_ITEM, R.array.Temp_Units_TTx3x);
                    intent.putExtra(SELECTED_ITEM, (int) temperatureUnit);
                    intent.putExtra(HEADER, "Temperature Unit Options");
                    startActivityForResult(intent, 15);
                    getActivity().overridePendingTransition(R.anim.right_slide_in,
                            R.anim.right_slide_out);
                }
                return true;
            }
        });

        // Turning NAMUR mode on ORs 0x3f into EN_OUT_LIMITS, which sets bit 0x10 and all four
        // limit enable bits, and stores 3.7 and 20.7 for both channels. Example: 0x05 becomes
        // 0x3F.
        namurCheck = (Switch) rootView.findViewById(R.id.SetNamur_Check);
        namurCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    enOutLimits = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    enOutLimits = (short) (enOutLimits | 0x3f); //set NAMUR enabled and limits bit.
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", enOutLimits);
                    outMin1Enabled = true;
                    outMax1Enabled = true;
                    outMin2Enabled = true;
                    outMax2Enabled = true;
                    outMin1 = 3.70f;
                    outMax1 = 20.70f;
                    outMin2 = 3.70f;
                    outMax2 = 20.70f;
                    connectionManager.deviceProperties.put("OUT_MIN_1", outMin1);
                    connectionManager.deviceProperties.put("OUT_MAX_1", outMax1);
                    connectionManager.deviceProperties.put("OUT_MIN_2", outMin2);
                    connectionManager.deviceProperties.put("OUT_MAX_2", outMax2);

                } else {
                    enOutLimits = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    // Turning it off clears only bit 0x10, so the limit enable bits stay set.
                    // Example: 0x3F becomes 0x2F, and updateViews then unlocks the switches and
                    // the limit fields.
                    enOutLimits = (short) (enOutLimits & 0xffef); //clear NAMUR bit.
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", enOutLimits);
                }
                // The result of writeConfig is not checked here, so no status is broadcast. The
                // refresh uses rootView, captured when the view was created.
                configurator.writeConfig(); //update configuration
                if (!updatingSwitches) { updateViews(rootView); } //loop thru text
            }
        });

        // Each limit switch sets or clears its own bit (1, 2, 4 or 8) and the matching flag that
        // the limit fields check. Changing a switch by code, as updateViews does, still runs this
        // bit update and the write.
        ch1MinLimit = (Switch) rootView.findViewById(R.id.Ch1_Min_Limit);
        ch1MinLimit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    enOutLimits = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    enOutLimits = (short) (enOutLimits | 1);
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", enOutLimits);
                    outMin1Enabled = true; //for check in output textviews
                } else {
                    enOutLimits = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    // enOutLimits is widened to int for the AND, and the cast back keeps the low
                    // 16 bits. Example: clearing channel one's minimum from 0x0F gives 0x0E.
                    enOutLimits = (short) (enOutLimits & 0xfffe);
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", enOutLimits);
                    outMin1Enabled = false;
                }
                configurator.writeConfig(); //update configuration
                if (!updatingSwitches) { updateViews(getView()); } //loop thru text
            }
        });

        // Bit 2 and outMax1Enabled; clearing masks with 0xFFFD and keeps every other bit.
        ch1MaxLimit = (Switch) rootView.findViewById(R.id.Ch1_Max_Limit);
        ch1MaxLimit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    enOutLimits = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    enOutLimits = (short) (enOutLimits | 2);
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", enOutLimits);
                    outMax1Enabled = true; //for check in output textviews
                } else {
                    enOutLimits = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    enOutLimits = (short) (enOutLimits & 0xfffd);
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", enOutLimits);
                    outMax1Enabled = false;
                }
                configurator.writeConfig(); //update configuration
                if (!updatingSwitches) { updateViews(getView()); } //loop thru text
            }
        });

        // Bit 4 and outMin2Enabled for channel two's minimum.
        ch2MinLimit = (Switch) rootView.findViewById(R.id.Ch2_Min_Limit);
        ch2MinLimit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    enOutLimits = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    enOutLimits = (short) (enOutLimits | 4);
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", enOutLimits);
                    outMin2Enabled = true; //for check in output textviews
                } else {
                    enOutLimits = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    enOutLimits = (short) (enOutLimits & 0xfffb);
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", enOutLimits);
                    outMin2Enabled = false;
                }
                configurator.writeConfig(); //update configuration
                if (!updatingSwitches) { updateViews(getView()); } //loop thru text
            }
        });

        // Bit 8 and outMax2Enabled. The clear mask 0xFFF7 keeps every other bit, including 0x10.
        ch2MaxLimit = (Switch) rootView.findViewById(R.id.Ch2_Max_Limit);
        ch2MaxLimit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    enOutLimits = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    enOutLimits = (short) (enOutLimits | 8);
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", enOutLimits);
                    outMax2Enabled = true; //for check in output textviews
                } else {
                    enOutLimits = (short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
                    enOutLimits = (short) (enOutLimits & 0xfff7);
                    connectionManager.deviceProperties.put("EN_OUT_LIMITS", enOutLimits);
                    outMax2Enabled = false;
                }
                configurator.writeConfig(); //update configuration
                if (!updatingSwitches) { updateViews(getView()); } //loop thru text
            }
        });

        // Refreshes the views and rebinds the clamp listeners to the bounds just read.
        rootView.findViewById(R.id.Read_Config).setOnClickListener(new View.OnClickListener() {
            // After readConfig, the screen is reloaded from the map and the clamp bounds are
            // rebuilt for the types and ranges just read.
            public void onClick(View v) {
                configurator.readConfig();
                updateViews(rootView);
                applyRanges(rootView, false);
                broadcastStatus(getResources().getString(R.string.Read_Success));
            }
        });

        rootView.findViewById(R.id.Write_Config).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // clearAllFocus(true) stores a field still being edited without its own write, so
                // the single writeConfig below includes it and only one status is broadcast.
                clearAllFocus(true);
                if (configurator.writeConfig()) {
                    broadcastStatus(getResources().getString(R.string.Config_Success));
                } else {
                    broadcastStatus(getResources().getString(R.string.Config_Fail));
                }
            }
        });

        return rootView;

    }

    /**
     * Stores the index chosen in ActivityCustomList under the key for the request code and
     * recomputes scales and bounds where the choice affects them. It then refreshes from the map
     * and writes once. Any OK result reaches that final refresh and write, even one with no
     * matching branch; a cancelled list changes nothing.
     */
    @Override //receives relavent data from activity with result
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // -1 is the return result for activities
        if (resultCode == -1) {
            // op mode
            if (requestCode == 14) {
                // The answer is read as an int and narrowed to a byte before it is stored, so the
                // map keeps the Byte type that updateViews casts back.
                opMode = (byte) intent.getIntExtra(RETURN, 0);
                connectionManager.deviceProperties.put("OP_MODE", opMode);
                applyRanges(getView(), true);
                // Mode 2 copies input one's scale to input two. Any other mode resets input two's
                // scale to the full span of its own type and range. The bounds do not depend on
                // scale values, so calling applyRanges before this step gives the same listeners.
                if (opMode == 2) {
                    //copy input 1 scaling to input 2
                    connectionManager.deviceProperties.put("SCALE_LOW2", scaleLow);
                    connectionManager.deviceProperties.put("SCALE_HIGH2", scaleHigh);
                } else {

                    //set scale range inputs (based on input type and range)
                    switch (inputType2) {
                        // Example: inputType2 4 gives -80 and 320 before conversion. inputType2 6
                        // with range 1 gives 0 and 900, which are left unconverted.
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            scaleLow2 = -200;
                            scaleHigh2 = 850;
                            break;
                        case 4:
                            scaleLow2 = -80;
                            scaleHigh2 = 320;
                            break;
                        case 5:
                            scaleLow2 = -200;
                            scaleHigh2 = 270;
                            break;
                        case 6:
                            switch (inputRange2) {
                                case 0:
                                    scaleLow2 = 0;
                                    scaleHigh2 = 450;
                                    break;
                                case 1:
                                    scaleLow2 = 0;
                                    scaleHigh2 = 900;
                                    break;
                                case 2:
                                    scaleLow2 = 0;
                                    scaleHigh2 = 2250;
                                    break;
                                case 3:
                                    scaleLow2 = 0;
                                    scaleHigh2 = 4500;
                                    break;
                            }
                            break;
                        case 7:
                            scaleLow2 = 0;
                            scaleHigh2 = 25;
                            break;
                    }
                    // Temperature types go through the same conversion that applyRanges uses for
                    // the bounds, so the reset scale matches them.
                    if ((inputType2 != 6) && (inputType2 != 7)) {
                        //convert temperature types to the temperature unit
                        scaleLow2 = (float) configurator.convertTemperature(scaleLow2, 0, temperatureUnit);
                        scaleHigh2 = (float) configurator.convertTemperature(scaleHigh2, 0, temperatureUnit);
                    }
                    connectionManager.deviceProperties.put("SCALE_LOW2", scaleLow2);
                    connectionManager.deviceProperties.put("SCALE_HIGH2", scaleHigh2);
                }
            }
            // input type
            if (requestCode == 0) {
                // The old type is kept so that choosing the same type keeps the current range.
                // Only a real change resets the range to 0, the first entry of the new type's
                // range array.
                short oldType = inputType;
                inputType = (byte) intent.getIntExtra(RETURN, 0);
                connectionManager.deviceProperties.put("INPUT_TYPE", inputType);
                if (oldType != inputType) {
                    inputRange = 0; //reset range to index 0
                    connectionManager.deviceProperties.put("INPUT_RANGE", inputRange);
                }
                //update scaling based on input type
                switch (inputType) {
                    // The scale is reset to the full table span of the new type, the same table
                    // applyRanges uses for the bounds. For the listed cases, the new scale
                    // therefore equals the new clamp range.
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        scaleLow = -200;
                        scaleHigh = 850;
                        break;
                    case 4:
                        //Nickel
                        scaleLow = -80;
                        scaleHigh = 320;
                        break;
                    case 5:
                        //Copper
                        scaleLow = -200;
                        scaleHigh = 270;
                        break;
                    case 6:
                        //Ohms
                        switch (inputRange) {
                            case 0:
                                scaleLow = 0;
                                scaleHigh = 450;
                                break;
                            case 1:
                                scaleLow = 0;
                                scaleHigh = 900;
                                break;
                            case 2:
                                scaleLow = 0;
                                scaleHigh = 2250;
                                break;
                            case 3:
                                scaleLow = 0;
                                scaleHigh = 4500;
                                break;
                        }
                        break;
                    case 7:
                        scaleLow = 0;
                        scaleHigh = 25;
                        break;
                }
                if ((inputType != 6) && (inputType != 7)) {
                    //convert temperature types to the temperature unit
                    scaleLow = (float) configurator.convertTemperature(scaleLow, 0, temperatureUnit);
                    scaleHigh = (float) configurator.convertTemperature(scaleHigh, 0, temperatureUnit);
                }
                connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
                connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
                // In mode 2, input two mirrors input one, so its keys follow input one's new
                // scale.
                if (opMode == 2) {
                    connectionManager.deviceProperties.put("SCALE_LOW2", scaleLow);
                    connectionManager.deviceProperties.put("SCALE_HIGH2", scaleHigh);
                }
                applyRanges(getView(), true);
            }
            // input range
            if (requestCode == 1) {
                // Same reset as after a type change, now driven by the new range; only type 6
                // reads the range. Example: type 6 with range 3 gives 0 and 4500.
                inputRange = (byte) intent.getIntExtra(RETURN, 0);
                connectionManager.deviceProperties.put("INPUT_RANGE", inputRange);
                //update scaling based on input range
                switch (inputType) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        scaleLow = -200;
                        scaleHigh = 850;
                        break;
                    case 4:
                        scaleLow = -80;
                        scaleHigh = 320;
                        break;
                    case 5:
                        scaleLow = -200;
                        scaleHigh = 270;
                        break;
                    case 6:
                        switch (inputRange) {
                            case 0:
                                scaleLow = 0;
                                scaleHigh = 450;
                                break;
                            case 1:
                                scaleLow = 0;
                                scaleHigh = 900;
                                break;
                            case 2:
                                scaleLow = 0;
                                scaleHigh = 2250;
                                break;
                            case 3:
                                scaleLow = 0;
                                scaleHigh = 4500;
                                break;
                        }
                        break;
                    case 7:
                        scaleLow = 0;
                        scaleHigh = 25;
                        break;

                }
                if ((inputType != 6) && (inputType != 7)) {
                    scaleLow = (float) configurator.convertTemperature(scaleLow, 0, temperatureUnit);
                    scaleHigh = (float) configurator.convertTemperature(scaleHigh, 0, temperatureUnit);
                }
                connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
                connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
                if (opMode == 2) {
                    connectionManager.deviceProperties.put("SCALE_LOW2", scaleLow);
                    connectionManager.deviceProperties.put("SCALE_HIGH2", scaleHigh);
                }
                applyRanges(getView(), true);
            }
            // input configuration
            if (requestCode == 2) {
                // Choices that do not affect scaling or bounds are only stored; the refresh and
                // write at the end apply them.
                inputConfiguration = (byte) intent.getIntExtra(RETURN, 0);
                connectionManager.deviceProperties.put("INPUT_CONFIGURATION", inputConfiguration);
            }
            // filter level
            if (requestCode == 3) {
                // Filter levels are stored in the same way, and the shared refresh updates their
                // labels.
                filterLevel = (byte) intent.getIntExtra(RETURN, 0);
                connectionManager.deviceProperties.put("FILTER_LEVEL", filterLevel);
            }
            if (requestCode == 4) {
                breakDirection = (byte) intent.getIntExtra(RETURN, 0);
                connectionManager.deviceProperties.put("BREAK_DIRECTION", breakDirection);
            }
            // input type 2
            if (requestCode == 5) {
                // The same steps as for input one's type, without the copy for mode 2, because
                // this choice belongs to input two itself.
                short oldType = inputType2;
                inputType2 = (byte) intent.getIntExtra(RETURN, 0);
                connectionManager.deviceProperties.put("INPUT_TYPE2", inputType2);
                if (oldType != inputType2) {
                    inputRange2 = 0; //reset range to index 0
                    connectionManager.deviceProperties.put("INPUT_RANGE2", inputRange2);
                }
                //update scaling based on input type
                switch (inputType2) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        scaleLow2 = -200;
                        scaleHigh2 = 850;
                        break;
                    case 4:
                        //Nickel
                        scaleLow2 = -80;
                        scaleHigh2 = 320;
                        break;
                    case 5:
                        //Copper
                        scaleLow2 = -200;
                        scaleHigh2 = 270;
                        break;
                    case 6:
                        //Ohms
                        switch (inputRange2) {
                            case 0:
                                scaleLow2 = 0;
                                scaleHigh2 = 450;
                                break;
                            case 1:
                                scaleLow2 = 0;
                                scaleHigh2 = 900;
                                break;
                            case 2:
                                scaleLow2 = 0;
                                scaleHigh2 = 2250;
                                break;
                            case 3:
                                scaleLow2 = 0;
                                scaleHigh2 = 4500;
                                break;
                        }
                        break;
                    case 7:
                        scaleLow2 = 0;
                        scaleHigh2 = 25;
                        break;
                }
                if ((inputType2 != 6) && (inputType2 != 7)) {
                    //convert temperature types to the temperature unit
                    scaleLow2 = (float) configurator.convertTemperature(scaleLow2, 0, temperatureUnit);
                    scaleHigh2 = (float) configurator.convertTemperature(scaleHigh2, 0, temperatureUnit);
                }
                connectionManager.deviceProperties.put("SCALE_LOW2", scaleLow2);
                connectionManager.deviceProperties.put("SCALE_HIGH2", scaleHigh2);
                applyRanges(getView(), true);
            }
            // input range 2
            if (requestCode == 6) {
                // Input two's range resets input two's scale in the same way that input one's
                // range resets input one's.
                inputRange2 = (byte) intent.getIntExtra(RETURN, 0);
                connectionManager.deviceProperties.put("INPUT_RANGE2", inputRange2);
                //update scaling based on input range
                switch (inputType2) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        scaleLow2 = -200;
                        scaleHigh2 = 850;
                        break;
                    case 4:
                        scaleLow2 = -80;
                        scaleHigh2 = 320;
                        break;
                    case 5:
                        scaleLow2 = -200;
                        scaleHigh2 = 270;
                        break;
                    case 6:
                        switch (inputRange2) {
                            case 0:
                                scaleLow2 = 0;
                                scaleHigh2 = 450;
                                break;
                            case 1:
                                scaleLow2 = 0;
                                scaleHigh2 = 900;
                                break;
                            case 2:
                                scaleLow2 = 0;
                                scaleHigh2 = 2250;
                                break;
                            case 3:
                                scaleLow2 = 0;
                                scaleHigh2 = 4500;
                                break;
                        }
                        break;
                    case 7:
                        scaleLow2 = 0;
                        scaleHigh2 = 25;
                        break;

                }
                if ((inputType2 != 6) && (inputType2 != 7)) {
                    scaleLow2 = (float) configurator.convertTemperature(scaleLow2, 0, temperatureUnit);
                    scaleHigh2 = (float) configurator.convertTemperature(scaleHigh2, 0, temperatureUnit);
                }
                connectionManager.deviceProperties.put("SCALE_LOW2", scaleLow2);
                connectionManager.deviceProperties.put("SCALE_HIGH2", scaleHigh2);
                applyRanges(getView(), true);
            }
            // input 2 configuration
            if (requestCode == 7) {
                inputConfiguration2 = (byte) intent.getIntExtra(RETURN, 0);
                connectionManager.deviceProperties.put("INPUT_CONFIGURATION2", inputConfiguration2);
            }
            // input 2 filter level
            if (requestCode == 8) {
                filterLevel2 = (byte) intent.getIntExtra(RETURN, 0);
                connectionManager.deviceProperties.put("FILTER_LEVEL2", filterLevel2);
            }
            if (requestCode == 9) {
                breakDirection2 = (byte) intent.getIntExtra(RETURN, 0);
                connectionManager.deviceProperties.put("BREAK_DIRECTION2", breakDirection2);
            }
            // temperature unit
            if (requestCode == 15) {
                // The old unit is kept so that each temperature scale can be converted from it to
                // the new one and keep its meaning.
                byte oldUnit = temperatureUnit;
                temperatureUnit = (byte) intent.getIntExtra(RETURN, 0);
                connectionManager.deviceProperties.put("TEMPERATURE_UNIT", temperatureUnit);
                // The temperature scales are converted from the old unit to the new one, so they
                // keep their meaning, and the clamp bounds follow the new unit.
                if (inputType < 6) {
                    // Only temperature types, 0 to 5, are converted. Example with inputType 6 and
                    // inputType2 0: input one's Ohms scale stays as it is, and only the second
                    // input's keys change.
                    scaleLow = (float) configurator.convertTemperature(scaleLow, oldUnit, temperatureUnit);
                    scaleHigh = (float) configurator.convertTemperature(scaleHigh, oldUnit, temperatureUnit);
                    connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
                    connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
                }
                if (inputType2 < 6) {
                    // The converted values go straight into the map. The scaleLow2 and scaleHigh2
                    // fields catch up when updateViews reads the map below.
                    connectionManager.deviceProperties.put("SCALE_LOW2", (float) configurator.convertTemperature(scaleLow2, oldUnit, temperatureUnit));
                    connectionManager.deviceProperties.put("SCALE_HIGH2", (float) configurator.convertTemperature(scaleHigh2, oldUnit, temperatureUnit));
                }
                applyRanges(getView(), true);
            }
            // Runs for any OK result. Fields and labels are reloaded from the map, and the whole
            // configuration is written once with a status broadcast.
            updateViews(getView());
            if (configurator.writeConfig()) {
                broadcastStatus(getResources().getString(R.string.Config_Success));
            } else {
                broadcastStatus(getResources().getString(R.string.Config_Fail));
            }
        }
    }

    /**
     * Runs before onCreateView, which depends on the connectionManager set here. Options menu
     * participation is turned on as well.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        connectionManager = (ConnectionManager) getActivity().getApplication();

        // The first instance created while the application object exists reads the configuration
        // and marks the map, so later instances reuse the stored values without reading again.
        if (!isInitialized()) {
            configurator.readConfig();
            connectionManager.deviceProperties.put("INITIALIZED", true);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // hide keyboard when view first starts
        InputMethodManager inputManager = (InputMethodManager)getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard using the root view's window token. getView() is non-null here
        // because onCreateView has already returned a view.
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);

    }

    /**
     * When the fragment stops being the visible page, any field in progress is committed. Because
     * suppress is false, that field's listener may also write the configuration. isAdded guards
     * getView, which clearAllFocus needs.
     */
    @Override //clear focus when screen is switched
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (isAdded() && !visible) { clearAllFocus(false); }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lowers the flag that onPause raised, so the switch and focus listeners refresh the views
        // again.
        updatingSwitches = false;
        // Without a device name, the screen goes up to its parent activity instead of showing
        // device values.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null) {
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            // Reloads from the map and rebinds the listeners on every return. suppressStatus stops
            // any focus listener that fires during the reload from writing.
            suppressStatus = true;
            updateViews(getView());
            applyRanges(getView(), false);
            suppressStatus = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, the listeners still update the map and may write, but they skip
        // updateViews.
        updatingSwitches = true;
    }

}
