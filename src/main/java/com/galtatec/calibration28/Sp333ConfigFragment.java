/*
 * Edits and shows the configuration of a two-channel device: an input type (codes 0 to 9 are
 * handled), filter level, break direction, temperature unit, and a current or voltage range plus
 * scaling for each channel. Every value lives in the application's shared deviceProperties map.
 * onCreate reads the configuration once per process, and refreshViews copies the map into fields
 * and widgets. applyRangeLimits binds focus listeners that clamp a typed number, store all scaling
 * through storeScaleSettings and call writeConfiguration. Option buttons open a list activity;
 * onActivityResult applies the chosen code to the map, rebinds limits and redraws before one
 * write, while the static flags isUpdatingUi and isPaused decide whether a focus change writes and
 * redraws.
 */
package com.galtatec.calibration28;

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
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.util.Locale;

/**
 * Keeps a cached copy of each device setting in fields, but the map in connection is what the
 * fields are reloaded from. Any field change must also be put into the map, or the next
 * refreshViews call overwrites it with the old value.
 */
public class Sp333ConfigFragment extends Fragment {

    /**
     * Input type code, used as an index into Input_Type_SPx33 and as a switch key. Codes 0 to 7
     * take temperature ranges converted to temperatureUnit, 8 and 9 take fixed ranges of ±100 and
     * ±1000, and any other code yields limits of 0 to 0 in applyRangeLimits.
     */
    private byte inputType;
    private byte filterLevel = 0;
    private byte breakDirection = 0;
    /**
     * Temperature unit code, used as an index into Temp_Units_TTx33 and Poll_Units_SPx33. Built-in
     * input ranges are written in unit 1 and passed to convertTemperature from 1 to this code, so
     * with the default of 1 the source and target codes are equal.
     */
    private byte temperatureUnit = (byte) 1;

    /**
     * Output type codes for each channel. A current code above zero puts the channel in current
     * mode, with mA labels, current limits and the SCALE_IOUT keys. Otherwise the voltage code
     * picks the range, and code 4 is the 0 to 0 V choice set when current is selected.
     */
    private byte iOutType1, vOutType1;
    private byte iOutType2, vOutType2;
    /**
     * Static, so every instance of this fragment shares one configurator; all reads, writes and
     * temperature conversions go through it.
     */
    private static final ChannelConfigurator configurator = new ChannelConfigurator();

    /**
     * Input scaling (low, high) and output scaling for channel 1, with channel 2 below. The
     * starting -210 to 760 equals the built-in range of input type 0 in unit 1, and refreshViews
     * replaces it from the map.
     */
    private float scaleLow1 = -210.0f, scaleHigh1 = 760.0f, outputLow1, outputHigh1;
    private float scaleLow2 = -210.0f, scaleHigh2 = 760.0f, outputLow2, outputHigh2;
    /**
     * Static flags shared by all instances. While isUpdatingUi is true a focus-loss listener
     * stores but does not write the device; while isPaused is true it neither redraws nor rebinds.
     */
    private static boolean isUpdatingUi = false;
    private static boolean isPaused = false;
    /**
     * References to the eight scaling fields. Several methods look them up again from getView
     * before use, so these always point into the view last searched.
     */
    private EditText inputZeroField, inputFullField,
            inputZero2Field, inputFull2Field;
    private EditText outputZeroField, outputFullField,
            outputZero2Field, outputFull2Field;
    /**
     * Scratch holder for whichever string array refreshViews is currently indexing; it is
     * reassigned before each use.
     */
    private String[] optionsList;
    /**
     * The application cast to ConnectionManager; its deviceProperties map is the store shared with
     * the rest of the app. It is set in onCreate, so every method that reads the map relies on
     * onCreate having run.
     */
    private ConnectionManager connection;

    /**
     * Reports whether INITIALIZED is present in the map; any non-null value counts. It also
     * refreshes the connection reference before reading.
     */
    private boolean isInitialized() {
        connection = (ConnectionManager) getActivity().getApplication();
        Object isInitialized = connection.deviceProperties.get("INITIALIZED");
        return isInitialized != null;
    }

    /**
     * Loads each setting from the map into the fields, then writes them into the views under the
     * given root: option names by index, unit labels and two-decimal text in the eight scaling
     * fields. Every key read here must already hold a Byte or Float, because the casts unbox the
     * stored object, and each code must be a valid index into its string array. It only sets text;
     * limits and listeners come from applyRangeLimits, which callers run next.
     */
    private void refreshViews(View view) {//Fill out read/write config views
        //Read device properties using Application context
        inputType = (byte) connection.deviceProperties.get("INPUT_TYPE");
        filterLevel = (byte) connection.deviceProperties.get("FILTER_LEVEL");
        breakDirection = (byte) connection.deviceProperties.get("BREAK_DIRECTION");
        iOutType1 = (byte) connection.deviceProperties.get("IOUT_TYPE_CH1");
        vOutType1 = (byte) connection.deviceProperties.get("VOUT_TYPE_CH1");
        iOutType2 = (byte) connection.deviceProperties.get("IOUT_TYPE_CH2");
        vOutType2 = (byte) connection.deviceProperties.get("VOUT_TYPE_CH2");

        scaleLow1 = (float) connection.deviceProperties.get("SCALE_LOW");
        scaleHigh1 = (float) connection.deviceProperties.get("SCALE_HIGH");
        scaleLow2 = (float) connection.deviceProperties.get("SCALE_LOW2");
        scaleHigh2 = (float) connection.deviceProperties.get("SCALE_HIGH2");

        // The condition holds exactly when iOutType1 is above zero. Then channel 1 reads the
        // current scale keys; otherwise it reads the voltage ones. The same test picks units,
        // limits and stored keys in the other methods, and all copies must agree.
        if((iOutType1 > 0) || ((iOutType1 > 0) && (vOutType1 < 4))) {
            outputLow1 = (float) connection.deviceProperties.get("SCALE_IOUT_LOW");
            outputHigh1 = (float) connection.deviceProperties.get("SCALE_IOUT_HIGH");
        } else {
            outputLow1 = (float) connection.deviceProperties.get("SCALE_VOUT_LOW");
            outputHigh1 = (float) connection.deviceProperties.get("SCALE_VOUT_HIGH");
        }

        // Channel 2 applies the same test to its own codes and reads the keys ending in 2.
        if((iOutType2 > 0) || ((iOutType2 > 0) && (vOutType2 < 4))) {
            outputLow2 = (float) connection.deviceProperties.get("SCALE_IOUT_LOW2");
            outputHigh2 = (float) connection.deviceProperties.get("SCALE_IOUT_HIGH2");
        } else {
            outputLow2 = (float) connection.deviceProperties.get("SCALE_VOUT_LOW2");
            outputHigh2 = (float) connection.deviceProperties.get("SCALE_VOUT_HIGH2");
        }

        // The temperature unit is loaded here, after the scaling, but before any label that
        // indexes by it.
        Resources res = getResources();
        TextView textView;
        temperatureUnit = (byte) connection.deviceProperties.get("TEMPERATURE_UNIT");

        // Each block reloads optionsList and indexes it with a stored code; for example, inputType
        // 3 shows the fourth entry of Input_Type_SPx33.
        optionsList = res.getStringArray(R.array.Input_Type_SPx33);
        textView = (TextView) view.findViewById(R.id.Input_Type_TextView);
        textView.setText(optionsList[inputType]);

        optionsList = res.getStringArray(R.array.Input_Filt_SP23x);
        textView = (TextView) view.findViewById(R.id.Input_Filter_TextView);
        textView.setText(optionsList[filterLevel]);

        optionsList = res.getStringArray(R.array.Output_Break_SPx3x);
        textView = (TextView) view.findViewById(R.id.Output_Break_TextView);
        textView.setText(optionsList[breakDirection]);

        optionsList = res.getStringArray(R.array.Temp_Units_TTx33);
        textView = (TextView) view.findViewById(R.id.Temp_Units_TextView);
        textView.setText(optionsList[temperatureUnit]);

        optionsList = res.getStringArray(R.array.uBSP_IOUT_Options);
        textView = (TextView) view.findViewById(R.id.iOUT_Range_TextView);
        textView.setText(optionsList[iOutType1]);

        optionsList = res.getStringArray(R.array.uBSP_VOUT_Options);
        textView = (TextView) view.findViewById(R.id.vOUT_Range_TextView);
        textView.setText(optionsList[vOutType1]);

        optionsList = res.getStringArray(R.array.uBSP_IOUT_Options);
        textView = (TextView) view.findViewById(R.id.iOUT2_Range_TextView);
        textView.setText(optionsList[iOutType2]);

        optionsList = res.getStringArray(R.array.uBSP_VOUT_Options);
        textView = (TextView) view.findViewById(R.id.vOUT2_Range_TextView);
        textView.setText(optionsList[vOutType2]);

        // The four input unit labels share one text. For temperature types 0 to 7 it is the
        // Poll_Units_SPx33 entry at temperatureUnit, and for types 8 and 9 it is the entry at
        // index 2. Any other type leaves the labels as they were.
        optionsList = res.getStringArray(R.array.Poll_Units_SPx33);
        for(int i = 0; i < 4; i++) {
            if(i == 0) {
                textView = (TextView) view.findViewById(R.id.Input_Zero_Unit_Label);
            } else if(i == 1) {
                textView = (TextView) view.findViewById(R.id.Input_Full_Unit_Label);
            } else if(i == 2) {
                textView = (TextView) view.findViewById(R.id.Input_Zero_Unit_Label2);
            } else if(i == 3) {
                textView = (TextView) view.findViewById(R.id.Input_Full_Unit_Label2);
            }
            switch(inputType){
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    textView.setText(optionsList[temperatureUnit]);
                    break;
                case 8:
                    textView.setText(optionsList[2]);
                    break;
                case 9:
                    textView.setText(optionsList[2]);
                    break;
            }
        }
        // Channel 1's two output unit labels read mA in current mode and V otherwise, using the
        // same test that chose the scale keys above.
        for(int i = 0; i < 2; i++) {
            if(i == 0) {
                textView = (TextView) view.findViewById(R.id.Output_Zero_Unit_Label);
            } else if(i == 1) {
                textView = (TextView) view.findViewById(R.id.Output_Full_Unit_Label);
            }
            if((iOutType1 > 0) || ((iOutType1 > 0) && (vOutType1 < 4))) {
                textView.setText("mA");
            } else {
                textView.setText("V");
            }
        }
        // Channel 2's labels follow its own mode test in the same way.
        for(int i = 0; i < 2; i++) {
            if(i == 0) {
                textView = (TextView) view.findViewById(R.id.Output_Zero_Unit_Label2);
            } else if(i == 1) {
                textView = (TextView) view.findViewById(R.id.Output_Full_Unit_Label2);
            }
            if((iOutType2 > 0) || ((iOutType2 > 0) && (vOutType2 < 4))) {
                textView.setText("mA");
            } else {
                textView.setText("V");
            }
        }
        // Values are formatted with two decimals in the default locale, so a locale with a decimal
        // comma shows "-210,00". parseFieldValue turns that comma back into a point when the text
        // is read.
        String inputZeroValue1 = String.format(Locale.getDefault(), "%.2f", scaleLow1);
        inputZeroField = (EditText) view.findViewById(R.id.Input_Zero_Label);
        inputZeroField.setText("" + inputZeroValue1);

        String inputZeroValue2 = String.format(Locale.getDefault(), "%.2f", scaleLow2);
        inputZero2Field = (EditText) view.findViewById(R.id.Input_Zero_Label2);
        inputZero2Field.setText("" + inputZeroValue2);

        String inputFullValue1 = String.format(Locale.getDefault(), "%.2f", scaleHigh1);
        inputFullField = (EditText) view.findViewById(R.id.Input_Full_Label);
        inputFullField.setText("" + inputFullValue1);

        String inputFullValue2 = String.format(Locale.getDefault(), "%.2f", scaleHigh2);
        inputFull2Field = (EditText) view.findViewById(R.id.Input_Full_Label2);
        inputFull2Field.setText("" + inputFullValue2);

        String outputZeroValue1 = String.format(Locale.getDefault(), "%.2f", outputLow1);
        outputZeroField = (EditText) view.findViewById(R.id.Output_Zero_Label);
        outputZeroField.setText("" + outputZeroValue1);

        String outputFullValue1 = String.format(Locale.getDefault(), "%.2f", outputHigh1);
        outputFullField = (EditText) view.findViewById(R.id.Output_Full_Label);
        outputFullField.setText("" + outputFullValue1);

        String outputZeroValue2 = String.format(Locale.getDefault(), "%.2f", outputLow2);
        outputZero2Field = (EditText) view.findViewById(R.id.Output_Zero_Label2);
        outputZero2Field.setText("" + outputZeroValue2);

        String outputFullValue2 = String.format(Locale.getDefault(), "%.2f", outputHigh2);
        outputFull2Field = (EditText) view.findViewById(R.id.Output_Full_Label2);
        outputFull2Field.setText("" + outputFullValue2);

        // The heading always shows the channel 1 scaling label.
        TextView labelCh = (TextView) view.findViewById(R.id.ActiveInputCh);
        String inputLabel1 = res.getString(R.string.ScalingInput1);
        res.getString(R.string.ScalingInput2);
        labelCh.setText(inputLabel1);
    }

    /**
     * Parses a field as a float after replacing every comma with a point, so "12,50" gives 12.5.
     * Text that still fails to parse, including an empty field, yields 0.0 instead of throwing, so
     * a cleared field is stored as zero.
     */
    private float parseFieldValue(EditText input) {
        float value = 0.0f;
        try {
            value = Float.valueOf(input.getText().toString().replace(',', '.'));
        } catch (NumberFormatException e) {

        }
        return(value);
    }

    /**
     * Reads all eight scaling fields from the current view and puts them into the map. Each output
     * pair goes under the SCALE_OUT keys and also under the current or voltage keys picked by the
     * channel's mode; the other mode's keys keep their old values. Every field is reparsed, not
     * only the one that lost focus, so unsaved text in another field is stored too. It needs
     * getView to be non-null.
     */
    private void storeScaleSettings() {
        inputZeroField = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        inputFullField = (EditText) getView().findViewById(R.id.Input_Full_Label);
        inputZero2Field = (EditText) getView().findViewById(R.id.Input_Zero_Label2);
        inputFull2Field = (EditText) getView().findViewById(R.id.Input_Full_Label2);
        outputZeroField = (EditText) getView().findViewById(R.id.Output_Zero_Label);
        outputFullField = (EditText) getView().findViewById(R.id.Output_Full_Label);
        outputZero2Field = (EditText) getView().findViewById(R.id.Output_Zero_Label2);
        outputFull2Field = (EditText) getView().findViewById(R.id.Output_Full_Label2);

        scaleLow1 = parseFieldValue(inputZeroField);
        scaleHigh1 = parseFieldValue(inputFullField);
        scaleLow2 = parseFieldValue(inputZero2Field);
        scaleHigh2 = parseFieldValue(inputFull2Field);
        outputLow1 = parseFieldValue(outputZeroField);
        outputHigh1 = parseFieldValue(outputFullField);
        outputLow2 = parseFieldValue(outputZero2Field);
        outputHigh2 = parseFieldValue(outputFull2Field);

        connection.deviceProperties.put("SCALE_LOW", scaleLow1);
        connection.deviceProperties.put("SCALE_HIGH", scaleHigh1);
        connection.deviceProperties.put("SCALE_LOW2", scaleLow2);
        connection.deviceProperties.put("SCALE_HIGH2", scaleHigh2);
        connection.deviceProperties.put("SCALE_OUT_LOW", outputLow1);
        connection.deviceProperties.put("SCALE_OUT_HIGH", outputHigh1);
        connection.deviceProperties.put("SCALE_OUT_LOW2", outputLow2);
        connection.deviceProperties.put("SCALE_OUT_HIGH2", outputHigh2);

        // This is the same mode test as in refreshViews, so the keys written here are the ones
        // read back there.
        if((iOutType1 > 0) || ((iOutType1 > 0) && (vOutType1 < 4))) {
            connection.deviceProperties.put("SCALE_IOUT_LOW", outputLow1);
            connection.deviceProperties.put("SCALE_IOUT_HIGH", outputHigh1);
        } else {
            connection.deviceProperties.put("SCALE_VOUT_LOW", outputLow1);
            connection.deviceProperties.put("SCALE_VOUT_HIGH", outputHigh1);
        }

        if((iOutType2 > 0) || ((iOutType2 > 0) && (vOutType2 < 4))) {
            connection.deviceProperties.put("SCALE_IOUT_LOW2", outputLow2);
            connection.deviceProperties.put("SCALE_IOUT_HIGH2", outputHigh2);
        } else {
            connection.deviceProperties.put("SCALE_VOUT_LOW2", outputLow2);
            connection.deviceProperties.put("SCALE_VOUT_HIGH2", outputHigh2);
        }
    }

    /**
     * Replaces the field's focus listener with one that acts when focus leaves the field. Each
     * call to applyRangeLimits binds again, discarding the earlier listener and its limits.
     */
    private void bindRangeValidator(final EditText editText, final float minValue, final float maxValue) {
        // Handle focus changes that clamp fields and persist scaling.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The limits are fixed when the listener is bound. A later change of type, unit or
                // output code takes effect only after applyRangeLimits binds again.
                float low = minValue;
                float high = maxValue;
                if (!hasFocus) {
                    // Validate the entered range
                    float value = parseFieldValue(editText);
                    // Clamping rewrites the text rather than the local value, because
                    // storeScaleSettings reparses the text. With limits of -307 to 857, typing 900
                    // leaves "857.0" in the field and stores 857. When both limits are 0, as for
                    // an unknown input type, any nonzero entry becomes "0.0".
                    if(value < low) {
                        editText.setText(Float.toString(low));
                    }
                    if(value > high) {
                        editText.setText(Float.toString(high));
                    }
                    // Storing comes first so that the write below and the redraw both read the new
                    // scaling from the map.
                    storeScaleSettings();
                    // The write is skipped while isUpdatingUi is set, when no device name is
                    // known, or when DEMO_MODE is present. In each of these cases the scaling has
                    // already been stored.
                    if ((!isUpdatingUi) && (connection.deviceProperties.get("DEVICE_NAME") != null) &&
                            (connection.deviceProperties.get("DEMO_MODE") == null)) {
                        // Write now if a UUT is connected
                        if (configurator.writeConfiguration()) {
                            sendStatus(getResources().getString(R.string.Config_Success));
                        } else {
                            sendStatus(getResources().getString(R.string.Config_Fail));
                        }
                    }
                    // While paused, views are not rebuilt or rebound. onResume() does both once
                    // DEVICE_NAME is set.
                    if (!isPaused) {
                        // Redrawing reformats the clamped text to two decimals, and rebinding
                        // attaches limits that match the current codes.
                        refreshViews(getView());
                        applyRangeLimits(getView());
                    }
                }
            }
        });
    }

    /**
     * Clears focus from all eight scaling fields so a focused field's listener runs now and stores
     * its text. With lock true the flag is raised during the clearing, so that listener skips its
     * device write; the flag is dropped afterward either way. This relies on clearFocus calling
     * the focus listener before it returns.
     */
    private void clearFieldFocus(boolean lock) {
        inputZeroField = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        inputFullField = (EditText) getView().findViewById(R.id.Input_Full_Label);
        inputZero2Field = (EditText) getView().findViewById(R.id.Input_Zero_Label2);
        inputFull2Field = (EditText) getView().findViewById(R.id.Input_Full_Label2);
        outputZeroField = (EditText) getView().findViewById(R.id.Output_Zero_Label);
        outputFullField = (EditText) getView().findViewById(R.id.Output_Full_Label);
        outputZero2Field = (EditText) getView().findViewById(R.id.Output_Zero_Label2);
        outputFull2Field = (EditText) getView().findViewById(R.id.Output_Full_Label2);
        isUpdatingUi = lock;
        inputZeroField.clearFocus(); inputFullField.clearFocus();
        inputZero2Field.clearFocus(); inputFull2Field.clearFocus();
        outputZeroField.clearFocus(); outputFullField.clearFocus();
        outputZero2Field.clearFocus(); outputFull2Field.clearFocus();
        // Allow the next programmatic update to notify listeners
        isUpdatingUi = false;
    }

    /**
     * Gives press feedback for a custom button and reports a completed tap. Every event first
     * clears field focus with the lock set, which stores pending edits without a write. It returns
     * true only for a release inside the button; every other event, including a release after
     * dragging off, returns false.
     */
    private boolean handleButtonTouch(View view, MotionEvent event) {
        boolean handled = false;
        int action = event.getActionMasked();
        clearFieldFocus(true);
        // The rectangle is in parent coordinates, while event coordinates are relative to the
        // view, hence left and top are added below. For a view from left 100 to right 300, a
        // release at getX 50 gives x 150 and counts; getX 250 gives 350 and does not.
        Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                view.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                view.setBackgroundColor(0xFFFFFFFF);
                int x = view.getLeft() + (int) event.getX();
                int y = view.getTop() + (int) event.getY();
                handled = rect.contains(x, y);
                break;
            case MotionEvent.ACTION_CANCEL:
                view.setBackgroundColor(0xFFFFFFFF);
                break;
            // Dragging outside drops the highlight, and sliding back in does not restore it.
            case MotionEvent.ACTION_MOVE:
                int cx = view.getLeft() + (int) event.getX();
                int cy = view.getTop() + (int) event.getY();
                if (!rect.contains(cx, cy)) {
                    view.setBackgroundColor(0xFFFFFFFF);
                }
                break;
        }
        return(handled);
    }

    /**
     * Computes clamping limits from the current type, unit and output codes and binds them to the
     * eight scaling fields through bindRangeValidator. It reads only fields, not the map, so the
     * fields must be current before it is called. Both channels' inputs share one pair of limits,
     * while each channel's outputs get their own.
     */
    private void applyRangeLimits(View rootView) {
        // Apply input ranges based on input type
        float inRangeLow, inRangeHigh;
        float outRangeLow, outRangeHigh;
        // Temperature types convert their unit-1 range into temperatureUnit, types 8 and 9 use
        // fixed values, and any other code gives 0 to 0.
        switch (inputType) {
            case 0:
                inRangeLow = (float) configurator.convertTemperature(-210.0, 1, temperatureUnit);
                inRangeHigh = (float) configurator.convertTemperature(760.0, 1, temperatureUnit);
                break;
            case 1:
                inRangeLow = (float) configurator.convertTemperature(-200.0, 1, temperatureUnit);
                inRangeHigh = (float) configurator.convertTemperature(1372.0, 1, temperatureUnit);
                break;
            case 2:
                inRangeLow = (float) configurator.convertTemperature(-260.0, 1, temperatureUnit);
                inRangeHigh = (float) configurator.convertTemperature(400.0, 1, temperatureUnit);
                break;
            case 3:
                inRangeLow = (float) configurator.convertTemperature(-50.0, 1, temperatureUnit);
                inRangeHigh = (float) configurator.convertTemperature(1768.0, 1, temperatureUnit);
                break;
            case 4:
                inRangeLow = (float) configurator.convertTemperature(-50.0, 1, temperatureUnit);
                inRangeHigh = (float) configurator.convertTemperature(1768.0, 1, temperatureUnit);
                break;
            case 5:
                inRangeLow = (float) configurator.convertTemperature(-200.0, 1, temperatureUnit);
                inRangeHigh = (float) configurator.convertTemperature(1000.0, 1, temperatureUnit);
                break;
            case 6:
                inRangeLow = (float) configurator.convertTemperature(260.0, 1, temperatureUnit);
                inRangeHigh = (float) configurator.convertTemperature(1820.0, 1, temperatureUnit);
                break;
            case 7:
                inRangeLow = (float) configurator.convertTemperature(-230.0, 1, temperatureUnit);
                inRangeHigh = (float) configurator.convertTemperature(1300.0, 1, temperatureUnit);
                break;
            case 8:
                inRangeLow = -100.0f;
                inRangeHigh = 100.0f;
                break;
            case 9:
                inRangeLow = -1000.0f;
                inRangeHigh = 1000.0f;
                break;
            default:
                inRangeLow = 0.0f;
                inRangeHigh = 0.0f;
                break;
        }

        // The limits extend 10% of the span beyond each end. For type 0 in unit 1 the span is 970,
        // the margin is 97, and the limits are -307 to 857.
        float lowLimit = inRangeLow - ((inRangeHigh - inRangeLow) * 0.1f);
        float highLimit = ((inRangeHigh - inRangeLow) * 0.1f) + inRangeHigh;

        View targetView = rootView.findViewById(R.id.Input_Zero_Label);
        EditText inputText = (EditText) targetView;
        bindRangeValidator(inputText, lowLimit, highLimit);
        targetView = rootView.findViewById(R.id.Input_Full_Label);
        inputText = (EditText) targetView;
        bindRangeValidator(inputText, lowLimit, highLimit);

        targetView = rootView.findViewById(R.id.Input_Zero_Label2);
        inputText = (EditText) targetView;
        bindRangeValidator(inputText, lowLimit, highLimit);
        targetView = rootView.findViewById(R.id.Input_Full_Label2);
        inputText = (EditText) targetView;
        bindRangeValidator(inputText, lowLimit, highLimit);

        // Apply output ranges based on output type
        if((iOutType1 > 0) || ((iOutType1 > 0) && (vOutType1 < 4))) {
            switch (iOutType1) {
                case 0: // Keep the previous limits
                    outRangeLow = lowLimit;
                    outRangeHigh = highLimit;
                    break;
                case 1: // 4 to 20 mA
                    outRangeLow = 4.0f;
                    outRangeHigh = 20.0f;
                    break;
                case 2: // 0 to 20 mA
                    outRangeLow = 0.0f;
                    outRangeHigh = 20.0f;
                    break;
                default:
                    outRangeLow = lowLimit;
                    outRangeHigh = highLimit;
                    break;
            }
            lowLimit = outRangeLow - ((outRangeHigh - outRangeLow) * 0.1f);
            highLimit = ((outRangeHigh - outRangeLow) * 0.1f) + outRangeHigh;

        } else {
            // Voltage codes 0 to 3 give -0.5 to 5.5, -1 to 11, -6 to 6 and -12 to 12 after the
            // margin. Any other code, such as 4, widens the input limits again: for type 0 in unit
            // 1, -307 to 857 becomes about -423.4 to 973.4.
            switch (vOutType1) {
                case 0: // 0 to 5 V
                    outRangeLow = 0.0f;
                    outRangeHigh = 5.0f;
                    break;
                case 1: // 0 to 10 V
                    outRangeLow = 0.0f;
                    outRangeHigh = 10.0f;
                    break;
                case 2: // -5 to 5 V
                    outRangeLow = -5.0f;
                    outRangeHigh = 5.0f;
                    break;
                case 3: // -10 to 10 V
                    outRangeLow = -10.0f;
                    outRangeHigh = 10.0f;
                    break;
                default: // Keep the previous limits
                    outRangeLow = lowLimit;
                    outRangeHigh = highLimit;
                    break;
            }
            lowLimit = outRangeLow - ((outRangeHigh - outRangeLow) * 0.1f);
            highLimit = ((outRangeHigh - outRangeLow) * 0.1f) + outRangeHigh;
        }

        targetView = rootView.findViewById(R.id.Output_Zero_Label);
        inputText = (EditText) targetView;
        bindRangeValidator(inputText, lowLimit, highLimit);
        targetView = rootView.findViewById(R.id.Output_Full_Label);
        inputText = (EditText) targetView;
        bindRangeValidator(inputText, lowLimit, highLimit);

        // Apply output range for channel 2
        if((iOutType2 > 0) || ((iOutType2 > 0) && (vOutType2 < 4))) {
            switch (iOutType2) {
                case 0: // Keep the channel 1 output limits
                    outRangeLow = lowLimit;
                    outRangeHigh = highLimit;
                    break;
                case 1: // 4 to 20 mA
                    outRangeLow = 4.0f;
                    outRangeHigh = 20.0f;
                    break;
                case 2: // 0 to 20 mA
                    outRangeLow = 0.0f;
                    outRangeHigh = 20.0f;
                    break;
                default:
                    outRangeLow = lowLimit;
                    outRangeHigh = highLimit;
                    break;
            }
            lowLimit = outRangeLow - ((outRangeHigh - outRangeLow) * 0.1f);
            highLimit = ((outRangeHigh - outRangeLow) * 0.1f) + outRangeHigh;

        } else {
            switch (vOutType2) {
                case 0: // 0 to 5 V
                    outRangeLow = 0.0f;
                    outRangeHigh = 5.0f;
                    break;
                case 1: // 0 to 10 V
                    outRangeLow = 0.0f;
                    outRangeHigh = 10.0f;
                    break;
                case 2: // -5 to 5 V
                    outRangeLow = -5.0f;
                    outRangeHigh = 5.0f;
                    break;
                case 3: // -10 to 10 V
                    outRangeLow = -10.0f;
                    outRangeHigh = 10.0f;
                    break;
                default: // Keep the channel 1 output limits
                    outRangeLow = lowLimit;
                    outRangeHigh = highLimit;
                    break;
            }
            lowLimit = outRangeLow - ((outRangeHigh - outRangeLow) * 0.1f);
            highLimit = ((outRangeHigh - outRangeLow) * 0.1f) + outRangeHigh;
        }

        targetView = rootView.findViewById(R.id.Output_Zero_Label2);
        inputText = (EditText) targetView;
        bindRangeValidator(inputText, lowLimit, highLimit);
        targetView = rootView.findViewById(R.id.Output_Full_Label2);
        inputText = (EditText) targetView;
        bindRangeValidator(inputText, lowLimit, highLimit);
    }

    /**
     * Uses the hosting activity as the sender, so it requires the fragment to be attached.
     */
    private void sendStatus(String status) {
        Context context = getActivity();
        // Status text is broadcast with action com.galtatec.intent.STATUS and extra STATUS for any
        // receiver of that action. Nothing is shown from here directly.
        Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", status);
        context.sendBroadcast(intent);
    }

    // Inflate the layout and wire up the controls
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // This relies on connection having been set in onCreate, which runs before this callback.
        // Without a device name the layout keeps its own texts, yet limits are still bound from
        // the field defaults: type 0, unit 1 and output codes 0, which gives channel voltage
        // limits of -0.5 to 5.5.
        final View rootView = inflater.inflate(R.layout.fragment_sp333_config, container, false);

        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
            refreshViews(rootView);
        }

        applyRangeLimits(rootView);

        // Each option button opens ActivityCustomList with the array to list, the current code as
        // the selected item, and a header. The request code tells onActivityResult which setting
        // came back: 0 input type, 1 filter, 6 break direction, 7 temperature unit, 2 and 3
        // channel 1 current and voltage, and 4 and 5 channel 2.
        rootView.findViewById(R.id.Input_Type_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if(handleButtonTouch(view, event)){
                    view.performClick();
                    Context context = ActivityMain.getAppContext();
                    Intent intent = new Intent(context, ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Type_SPx33);
                    intent.putExtra("SelectedItem", (int) inputType);
                    intent.putExtra("Header", "Input Type Options");
                    startActivityForResult(intent, 0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                // Returning true keeps every event of the gesture coming to this listener, which
                // handleButtonTouch needs in order to see the release.
                return true;
            }
        });

        rootView.findViewById(R.id.Input_Filter_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if(handleButtonTouch(view, event)){
                    view.performClick();
                    Context context = ActivityMain.getAppContext();
                    Intent intent = new Intent(context, ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Filt_SP23x);
                    intent.putExtra("SelectedItem", (int) filterLevel);
                    intent.putExtra("Header", "Filter Options");
                    startActivityForResult(intent, 1);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        rootView.findViewById(R.id.Output_Break_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if(handleButtonTouch(view, event)){
                    view.performClick();
                    Context context = ActivityMain.getAppContext();
                    Intent intent = new Intent(context, ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Output_Break_SPx3x);
                    intent.putExtra("SelectedItem", (int) breakDirection);
                    intent.putExtra("Header", "Break Direction Options");
                    startActivityForResult(intent, 6);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        rootView.findViewById(R.id.Unit_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if(handleButtonTouch(view, event)){
                    view.performClick();
                    Context context = ActivityMain.getAppContext();
                    Intent intent = new Intent(context, ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Temp_Units_TTx33);
                    intent.putExtra("SelectedItem", (int) temperatureUnit);
                    intent.putExtra("Header", "Temperature Unit Options");
                    startActivityForResult(intent, 7);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        // The four output buttons reuse two arrays; only their request codes tell channel and mode
        // apart.
        rootView.findViewById(R.id.iOUT_Range_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if(handleButtonTouch(view, event)){
                    view.performClick();
                    Context context = ActivityMain.getAppContext();
                    Intent intent = new Intent(context, ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.uBSP_IOUT_Options);
                    intent.putExtra("SelectedItem", (int) iOutType1);
                    intent.putExtra("Header", "Current Output Range Options");
                    startActivityForResult(intent, 2);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        rootView.findViewById(R.id.vOUT_Range_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if(handleButtonTouch(view, event)){
                    view.performClick();
                    Context context = ActivityMain.getAppContext();
                    Intent intent = new Intent(context, ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.uBSP_VOUT_Options);
                    intent.putExtra("SelectedItem", (int) vOutType1);
                    intent.putExtra("Header", "Voltage Output Range Options");
                    startActivityForResult(intent, 3);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        rootView.findViewById(R.id.iOUT2_Range_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if(handleButtonTouch(view, event)){
                    view.performClick();
                    Context context = ActivityMain.getAppContext();
                    Intent intent = new Intent(context, ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.uBSP_IOUT_Options);
                    intent.putExtra("SelectedItem", (int) iOutType2);
                    intent.putExtra("Header", "Current Output Range Options");
                    startActivityForResult(intent, 4);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        rootView.findViewById(R.id.vOUT2_Range_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if(handleButtonTouch(view, event)){
                    view.performClick();
                    Context context = ActivityMain.getAppContext();
                    Intent intent = new Intent(context, ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.uBSP_VOUT_Options);
                    intent.putExtra("SelectedItem", (int) vOutType2);
                    intent.putExtra("Header", "Voltage Output Range Options");
                    startActivityForResult(intent, 5);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        rootView.findViewById(R.id.Read_Config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the device into the map, then rebuilds the texts and rebinds the limits
                // from it. The read-success status is sent once the read call returns.
                configurator.readConfiguration();
                refreshViews(rootView);
                applyRangeLimits(rootView);
                sendStatus(getResources().getString(R.string.Read_Success));
            }
        });

        rootView.findViewById(R.id.Write_Config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing with the lock set stores a focused field's pending edit without its own
                // write, so the single write below includes it.
                clearFieldFocus(true);
                if(configurator.writeConfiguration()) {
                    sendStatus(getResources().getString(R.string.Config_Success));
                } else {
                    sendStatus(getResources().getString(R.string.Config_Fail));
                }
            }
        });

        return rootView;
    }

    //Called when a child activity returns its result
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are applied, so a cancelled list changes and writes nothing. Each
        // branch puts the new code and any derived scaling into the map, because the final
        // refreshViews reloads every field from there.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                // The list returns the chosen index under ReturnSelected; 0 is used if that extra
                // is missing.
                inputType = (byte) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("INPUT_TYPE", inputType);
                // The limits depend only on the type and unit codes, so they can be bound before
                // the scaling is reset below.
                applyRangeLimits(getView());
                // Set range limits based on ranges
                switch (inputType) {
                    case 0:
                        scaleLow1 = -210.0f; scaleHigh1 = 760.0f;
                        scaleLow2 = -210.0f; scaleHigh2 = 760.0f;
                        break;
                    case 1:
                        scaleLow1 = -200.0f; scaleHigh1 = 1372.0f;
                        scaleLow2 = -200.0f; scaleHigh2 = 1372.0f;
                        break;
                    case 2:
                        scaleLow1 = -260.0f; scaleHigh1 = 400.0f;
                        scaleLow2 = -260.0f; scaleHigh2 = 400.0f;
                        break;
                    case 3:
                        scaleLow1 = -50.0f; scaleHigh1 = 1768.0f;
                        scaleLow2 = -50.0f; scaleHigh2 = 1768.0f;
                        break;
                    case 4:
                        scaleLow1 = -50.0f; scaleHigh1 = 1768.0f;
                        scaleLow2 = -50.0f; scaleHigh2 = 1768.0f;
                        break;
                    case 5:
                        scaleLow1 = -200.0f; scaleHigh1 = 1000.0f;
                        scaleLow2 = -200.0f; scaleHigh2 = 1000.0f;
                        break;
                    case 6:
                        scaleLow1 = 260.0f; scaleHigh1 = 1820.0f;
                        scaleLow2 = 260.0f; scaleHigh2 = 1820.0f;
                        break;
                    case 7:
                        scaleLow1 = -230.0f; scaleHigh1 = 1300.0f;
                        scaleLow2 = -230.0f; scaleHigh2 = 1300.0f;
                        break;
                    case 8:
                        scaleLow1 = -100.0f; scaleHigh1 = 100.0f;
                        scaleLow2 = -100.0f; scaleHigh2 = 100.0f;
                        break;
                    case 9:
                        scaleLow1 = -1000.0f; scaleHigh1 = 1000.0f;
                        scaleLow2 = -1000.0f; scaleHigh2 = 1000.0f;
                        break;
                }
                // The built-in ranges are in unit 1, so they are converted only for temperature
                // types when another unit is selected. Types 8 and 9 keep their plain numbers.
                if((temperatureUnit != 1) && (inputType < 8)) {
                    scaleLow1 = (float) configurator.convertTemperature(scaleLow1, 1, temperatureUnit);
                    scaleHigh1 = (float) configurator.convertTemperature(scaleHigh1, 1, temperatureUnit);
                    scaleLow2 = (float) configurator.convertTemperature(scaleLow2, 1, temperatureUnit);
                    scaleHigh2 = (float) configurator.convertTemperature(scaleHigh2, 1, temperatureUnit);
                }
                connection.deviceProperties.put("SCALE_LOW", scaleLow1);
                connection.deviceProperties.put("SCALE_HIGH", scaleHigh1);
                connection.deviceProperties.put("SCALE_LOW2", scaleLow2);
                connection.deviceProperties.put("SCALE_HIGH2", scaleHigh2);
            }
            if (requestCode == 1) {
                filterLevel = (byte) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("FILTER_LEVEL", filterLevel);
            }
            if (requestCode == 6) {
                breakDirection = (byte) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("BREAK_DIRECTION", breakDirection);
            }
            if (requestCode == 7) {
                // The previous unit is kept so that the scaling already shown can be converted
                // from it into the new unit.
                byte prevUnits = temperatureUnit;
                temperatureUnit = (byte) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("TEMPERATURE_UNIT", temperatureUnit);
                applyRangeLimits(getView());
                // The conversion reads the field texts, so an edit not yet stored is converted
                // too. Types 8 and 9 are left as typed.
                if (inputType < 8) {
                    inputZeroField = (EditText) getView().findViewById(R.id.Input_Zero_Label);
                    inputFullField = (EditText) getView().findViewById(R.id.Input_Full_Label);
                    inputZero2Field = (EditText) getView().findViewById(R.id.Input_Zero_Label2);
                    inputFull2Field = (EditText) getView().findViewById(R.id.Input_Full_Label2);
                    scaleLow1 = (float) configurator.convertTemperature(parseFieldValue(inputZeroField), prevUnits, temperatureUnit);
                    scaleHigh1 = (float) configurator.convertTemperature(parseFieldValue(inputFullField), prevUnits, temperatureUnit);
                    scaleLow2 = (float) configurator.convertTemperature(parseFieldValue(inputZero2Field), prevUnits, temperatureUnit);
                    scaleHigh2 = (float) configurator.convertTemperature(parseFieldValue(inputFull2Field), prevUnits, temperatureUnit);
                    connection.deviceProperties.put("SCALE_LOW", scaleLow1);
                    connection.deviceProperties.put("SCALE_HIGH", scaleHigh1);
                    connection.deviceProperties.put("SCALE_LOW2", scaleLow2);
                    connection.deviceProperties.put("SCALE_HIGH2", scaleHigh2);
                }
            }
            if (requestCode == 2) {
                // A nonzero current range sets channel 1's voltage code to 4 and zeroes its
                // voltage scale, so the mode test treats the channel as current. Code 0 zeroes the
                // current scale and leaves the voltage settings alone. Codes above 2 keep
                // outputLow1 and outputHigh1 unchanged.
                iOutType1 = (byte) data.getIntExtra("ReturnSelected", 0);
                switch (iOutType1) {
                    case 0: // 0 to 0 mA
                        outputLow1 = 0.0f; outputHigh1 = 0.0f;
                        break;
                    case 1: // 4 to 20 mA
                        outputLow1 = 4.0f; outputHigh1 = 20.0f;
                        break;
                    case 2: // 0 to 20 mA
                        outputLow1 = 0.0f; outputHigh1 = 20.0f;
                        break;
                }
                if(iOutType1 != 0) {
                    vOutType1 = 4;
                    connection.deviceProperties.put("VOUT_TYPE_CH1", vOutType1);
                    connection.deviceProperties.put("SCALE_VOUT_LOW", 0.0f);
                    connection.deviceProperties.put("SCALE_VOUT_HIGH", 0.0f);
                }
                connection.deviceProperties.put("IOUT_TYPE_CH1", iOutType1);
                connection.deviceProperties.put("SCALE_IOUT_LOW", outputLow1);
                connection.deviceProperties.put("SCALE_IOUT_HIGH", outputHigh1);
                applyRangeLimits(getView());
            }
            if (requestCode == 3) {
                // Any voltage code other than 4 sets the current code to 0 and zeroes the current
                // scale, so the mode test switches the channel to voltage. Code 4 leaves the
                // current settings as they are.
                vOutType1 = (byte) data.getIntExtra("ReturnSelected", 0);
                switch (vOutType1) {
                    case 0: // 0 to 5 V
                        outputLow1 = 0.0f; outputHigh1 = 5.0f;
                        break;
                    case 1: // 0 to 10 V
                        outputLow1 = 0.0f; outputHigh1 = 10.0f;
                        break;
                    case 2: // -5 to 5 V
                        outputLow1 = -5.0f; outputHigh1 = 5.0f;
                        break;
                    case 3: // -10 to 10 V
                        outputLow1 = -10.0f; outputHigh1 = 10.0f;
                        break;
                    case 4: // 0 to 0 V
                        outputLow1 = 0.0f; outputHigh1 = 0.0f;
                        break;
                }
                if(vOutType1 != 4) {
                    iOutType1 = 0;
                    connection.deviceProperties.put("IOUT_TYPE_CH1", iOutType1);
                    connection.deviceProperties.put("SCALE_IOUT_LOW", 0.0f);
                    connection.deviceProperties.put("SCALE_IOUT_HIGH", 0.0f);
                }
                connection.deviceProperties.put("VOUT_TYPE_CH1", vOutType1);
                connection.deviceProperties.put("SCALE_VOUT_LOW", outputLow1);
                connection.deviceProperties.put("SCALE_VOUT_HIGH", outputHigh1);
                applyRangeLimits(getView());
            }
            if (requestCode == 4) {
                // Channel 2 follows the same rule as channel 1, using its own codes and the keys
                // ending in 2.
                iOutType2 = (byte) data.getIntExtra("ReturnSelected", 0);
                switch (iOutType2) {
                    case 0: // 0 to 0 mA
                        outputLow2 = 0.0f; outputHigh2 = 0.0f;
                        break;
                    case 1: // 4 to 20 mA
                        outputLow2 = 4.0f; outputHigh2 = 20.0f;
                        break;
                    case 2: // 0 to 20 mA
                        outputLow2 = 0.0f; outputHigh2 = 20.0f;
                        break;
                }
                if(iOutType2 != 0) {
                    vOutType2 = 4;
                    connection.deviceProperties.put("VOUT_TYPE_CH2", vOutType2);
                    connection.deviceProperties.put("SCALE_VOUT_LOW2", 0.0f);
                    connection.deviceProperties.put("SCALE_VOUT_HIGH2", 0.0f);
                }
                connection.deviceProperties.put("IOUT_TYPE_CH2", iOutType2);
                connection.deviceProperties.put("SCALE_IOUT_LOW2", outputLow2);
                connection.deviceProperties.put("SCALE_IOUT_HIGH2", outputHigh2);
                applyRangeLimits(getView());
            }
            if (requestCode == 5) {
                // As on channel 1, a voltage code other than 4 clears channel 2's current code and
                // current scale.
                vOutType2 = (byte) data.getIntExtra("ReturnSelected", 0);
                switch (vOutType2) {
                    case 0: // 0 to 5 V
                        outputLow2 = 0.0f; outputHigh2 = 5.0f;
                        break;
                    case 1: // 0 to 10 V
                        outputLow2 = 0.0f; outputHigh2 = 10.0f;
                        break;
                    case 2: // -5 to 5 V
                        outputLow2 = -5.0f; outputHigh2 = 5.0f;
                        break;
                    case 3: // -10 to 10 V
                        outputLow2 = -10.0f; outputHigh2 = 10.0f;
                        break;
                    case 4: // 0 to 0 V
                        outputLow2 = 0.0f; outputHigh2 = 0.0f;
                        break;
                }
                if(vOutType2 != 4) {
                    iOutType2 = 0;
                    connection.deviceProperties.put("IOUT_TYPE_CH2", iOutType2);
                    connection.deviceProperties.put("SCALE_IOUT_LOW2", 0.0f);
                    connection.deviceProperties.put("SCALE_IOUT_HIGH2", 0.0f);
                }
                connection.deviceProperties.put("VOUT_TYPE_CH2", vOutType2);
                connection.deviceProperties.put("SCALE_VOUT_LOW2", outputLow2);
                connection.deviceProperties.put("SCALE_VOUT_HIGH2", outputHigh2);
                applyRangeLimits(getView());
            }
            // Refresh views after any configuration change
            refreshViews(getView());
            // Write the updated configuration to the UUT
            if (configurator.writeConfiguration()) {
                // Every RESULT_OK result reaches this write, even one whose request code matched
                // no branch.
                sendStatus(getResources().getString(R.string.Config_Success));
            } else {
                sendStatus(getResources().getString(R.string.Config_Fail));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // connection must be set here, because onCreateView uses it without looking it up.
        connection = (ConnectionManager) getActivity().getApplication();
        //If not initialized, read configuration
        if(!isInitialized()) {
            //Read configuration from the UUT to update cached properties
            configurator.readConfiguration();
            // The flag lives in the shared map, so later instances of this fragment find it and
            // skip the read.
            connection.deviceProperties.put("INITIALIZED", true);
        }
    }

    //Hide keypad on startup
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hides the soft keyboard for the fragment's window. This needs the view from
        // onCreateView, which exists by the time this callback runs.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    // Clear field focus when the fragment is hidden
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Acts only when the fragment is resumed and becoming hidden. Focus is cleared with the
        // lock off, so a focused field's listener stores its text and may also write the device,
        // unlike the locked clearing done on button touches.
        if (isResumed() && !isVisibleToUser) {
            clearFieldFocus(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because isPaused is static, resuming any instance lets every instance's focus listeners
        // redraw again.
        isPaused = false;
        if(connection.deviceProperties.get("DEVICE_NAME") == null) {
            // Without a device name, the user is sent up to the parent activity instead of being
            // shown values.
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            // Guard range watchers until the UI is fully restored.
            isUpdatingUi = true;
            // Both calls run with isUpdatingUi raised and lower it afterward, so the texts and
            // limits are restored from the map before listeners may write again.
            refreshViews(getView());
            applyRangeLimits(getView());
            isUpdatingUi = false;
        }
    }

    //Called when the fragment is paused
    @Override
    public void onPause() {
        super.onPause();
        // A focus loss while paused still stores and may write, but it skips refreshViews and
        // applyRangeLimits; onResume runs both once a device name is set.
        isPaused = true;
    }
}
