/*
 * Lets the user view and change a device configuration kept in the application's shared
 * deviceProperties map: an input type, a filter level, a current range and a voltage range for
 * each of two output channels, and eight scale endpoints. loadConfigIntoViews copies the map into
 * the screen's labels and fields, and updateScaleRanges gives each of the eight fields a focus
 * listener that clamps the entry to limits derived from the selected types. Option buttons open a
 * list activity, and onActivityResult writes the pick and its default scales back into the map,
 * then sends the configuration through the shared SignalConfig. Edited fields are stored by
 * storeScaleValues and sent when a field loses focus, unless the static loadingConfig flag is set.
 */
package com.galtatec.calibration31;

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

public class Sp336ConfigFragment extends Fragment{
    /**
     * Static, so every instance of this fragment shares one SignalConfig; its loadConfig and
     * sendConfig calls are what move the map's values to and from the device, and sendConfig's
     * boolean picks the success or failure status message.
     */
    private static final SignalConfig configTransfer = new SignalConfig();
    /**
     * Static and set by onPause and onResume; while true, the focus listener stores and sends a
     * field but skips redrawing the views.
     */
    private static boolean paused = false;
    /**
     * Static flag read by the focus listener: while true, a field that loses focus is still stored
     * in the map but not sent to the device. clearAllFocus and onResume set it around their work
     * and reset it to false afterwards.
     */
    private static boolean loadingConfig = false;

    /**
     * Scratch holder reused for each string array looked up in loadConfigIntoViews; the type bytes
     * below index into it, so each must be a valid position in its array.
     */
    private String[] optionLabels;
    /**
     * Local copies of the map's type bytes; they choose the option labels, the scale limits and
     * whether each output channel is treated as current or voltage.
     */
    private byte inputType, filterLevel;
    private byte iOutType, vOutType, iOut2Type, vOut2Type;
    /**
     * Scale endpoints for the two input fields and the two output channels, mirrored to and from
     * the eight EditText fields below.
     */
    private float scaleLow, scaleHigh, scaleLow2, scaleHigh2;
    private float scaleOutLow, scaleOutHigh, scaleOutLow2, scaleOutHigh2;
    private EditText inputZeroLabel;
    private EditText inputFullLabel;
    private EditText inputZeroLabel2;
    private EditText inputFullLabel2;
    private EditText outputZeroLabel;
    private EditText outputFullLabel;
    private EditText outputZeroLabel2;
    private EditText outputFullLabel2;

    /**
     * The Application object cast to ConnectionManager; its deviceProperties map is the single
     * store every method here reads from and writes to. It is assigned in onCreate, which must run
     * before any other method uses it.
     */
    private ConnectionManager connectionManager;

    /**
     * Reads all eight fields and writes them to the map, so one field losing focus also saves the
     * current text of the other seven. Each field goes through parseScaleValue, so empty or
     * unreadable text is stored as 0.
     */
    private void storeScaleValues() {
        inputZeroLabel = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        inputFullLabel = (EditText) getView().findViewById(R.id.Input_Full_Label);
        inputZeroLabel2 = (EditText) getView().findViewById(R.id.Input_Zero_Label2);
        inputFullLabel2 = (EditText) getView().findViewById(R.id.Input_Full_Label2);
        outputZeroLabel = (EditText) getView().findViewById(R.id.Output_Zero_Label);
        outputFullLabel = (EditText) getView().findViewById(R.id.Output_Full_Label);
        outputZeroLabel2 = (EditText) getView().findViewById(R.id.Output_Zero_Label2);
        outputFullLabel2 = (EditText) getView().findViewById(R.id.Output_Full_Label2);

        scaleLow = parseScaleValue(inputZeroLabel);
        scaleHigh = parseScaleValue(inputFullLabel);
        scaleLow2 = parseScaleValue(inputZeroLabel2);
        scaleHigh2 = parseScaleValue(inputFullLabel2);

        scaleOutLow = parseScaleValue(outputZeroLabel);
        scaleOutHigh = parseScaleValue(outputFullLabel);
        scaleOutLow2 = parseScaleValue(outputZeroLabel2);
        scaleOutHigh2 = parseScaleValue(outputFullLabel2);

        connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
        connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
        connectionManager.deviceProperties.put("SCALE_LOW2", scaleLow2);
        connectionManager.deviceProperties.put("SCALE_HIGH2", scaleHigh2);

        connectionManager.deviceProperties.put("SCALE_OUT_LOW", scaleOutLow);
        connectionManager.deviceProperties.put("SCALE_OUT_HIGH", scaleOutHigh);
        connectionManager.deviceProperties.put("SCALE_OUT_LOW2", scaleOutLow2);
        connectionManager.deviceProperties.put("SCALE_OUT_HIGH2", scaleOutHigh2);

        //also store the output scale under the keys of the active output range
        if (iOutType > 0 || (iOutType > 0 && vOutType < 4)) {
            // Output channel 1 is treated as a current output whenever iOutType is above 0;
            // otherwise its scale goes under the voltage keys. loadConfigIntoViews reads back
            // through the same test, so a value stored here is the one it shows next time.
            connectionManager.deviceProperties.put("SCALE_IOUT_LOW", scaleOutLow);
            connectionManager.deviceProperties.put("SCALE_IOUT_HIGH", scaleOutHigh);
        } else {
            connectionManager.deviceProperties.put("SCALE_VOUT_LOW", scaleOutLow);
            connectionManager.deviceProperties.put("SCALE_VOUT_HIGH", scaleOutHigh);
        }
        // Same current-or-voltage choice for output channel 2, keyed on iOut2Type.
        if (iOut2Type > 0 || (iOut2Type > 0 && vOut2Type < 4)) {
            connectionManager.deviceProperties.put("SCALE_IOUT_LOW2", scaleOutLow2);
            connectionManager.deviceProperties.put("SCALE_IOUT_HIGH2", scaleOutHigh2);
        } else {
            connectionManager.deviceProperties.put("SCALE_VOUT_LOW2", scaleOutLow2);
            connectionManager.deviceProperties.put("SCALE_VOUT_HIGH2", scaleOutHigh2);
        }
    }

    /**
     * Re-reads the ConnectionManager from the activity and reports whether the INITIALIZED key has
     * been set; onCreate sets it after the first load, so the device config is loaded only once
     * while that key stays in the map.
     */
    private boolean isInitialized() {
        connectionManager = (ConnectionManager)getActivity().getApplication();
        return (connectionManager.deviceProperties.get("INITIALIZED") != null);
    }

    /**
     * Accepts a comma as the decimal mark, so text such as "1,5" parses as 1.5; this matters
     * because loadConfigIntoViews formats with the default locale, which may write a comma. Empty
     * or unparseable text yields 0 instead of an exception.
     */
    private float parseScaleValue(EditText input) {
        float value = 0;
        try {
            value = Float.valueOf(input.getText().toString().replace(',', '.'));
        } catch (NumberFormatException ignored){}

        return value;
    }

    /**
     * Copies the map into the screen: type labels, unit labels, the eight scale fields and the
     * active-input caption. Every key read here must already hold a value of the cast type, Byte
     * for the types and Float for the scales, or the cast fails.
     */
    private void loadConfigIntoViews(View RootView) {
        String strTemp;
        Resources resources = getResources();

        //read device config data from connectionManager's hashmap
        inputType = (byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        // The type values are used below as array indexes into string resources, so an
        // out-of-range byte from the device would fail the lookup.
        filterLevel = (byte) connectionManager.deviceProperties.get("FILTER_LEVEL");
        iOutType = (byte) connectionManager.deviceProperties.get("IOUT_TYPE_CH1");
        vOutType = (byte) connectionManager.deviceProperties.get("VOUT_TYPE_CH1");
        iOut2Type = (byte) connectionManager.deviceProperties.get("IOUT_TYPE_CH2");
        vOut2Type = (byte) connectionManager.deviceProperties.get("VOUT_TYPE_CH2");

        scaleLow = (float) connectionManager.deviceProperties.get("SCALE_LOW");
        scaleHigh = (float) connectionManager.deviceProperties.get("SCALE_HIGH");
        scaleLow2 = (float) connectionManager.deviceProperties.get("SCALE_LOW2");
        scaleHigh2 = (float) connectionManager.deviceProperties.get("SCALE_HIGH2");

        // The output scale is taken from the current keys when the channel's current type is above
        // 0, and from the voltage keys otherwise, matching where storeScaleValues and
        // onActivityResult put it.
        if (iOutType > 0 || (iOutType > 0 && vOutType < 4)) {
            scaleOutLow = (float) connectionManager.deviceProperties.get("SCALE_IOUT_LOW");
            scaleOutHigh = (float) connectionManager.deviceProperties.get("SCALE_IOUT_HIGH");
        } else {
            scaleOutLow = (float) connectionManager.deviceProperties.get("SCALE_VOUT_LOW");
            scaleOutHigh = (float) connectionManager.deviceProperties.get("SCALE_VOUT_HIGH");
        }
        if (iOut2Type > 0 || (iOut2Type > 0 && vOut2Type < 4)) {
            scaleOutLow2 = (float) connectionManager.deviceProperties.get("SCALE_IOUT_LOW2");
            scaleOutHigh2 = (float) connectionManager.deviceProperties.get("SCALE_IOUT_HIGH2");
        } else {
            scaleOutLow2 = (float) connectionManager.deviceProperties.get("SCALE_VOUT_LOW2");
            scaleOutHigh2 = (float) connectionManager.deviceProperties.get("SCALE_VOUT_HIGH2");
        }


        //set custom screen input type name
        optionLabels = resources.getStringArray(R.array.Input_Type_TTx38);
        // The same TextView variable is reused for each label lookup below.
        TextView inputTypeLabel = (TextView) RootView.findViewById(R.id.Input_Type_TextView);
        inputTypeLabel.setText(optionLabels[inputType]);

        //set custom screen filter level name
        optionLabels = resources.getStringArray(R.array.Input_Filt_SP23x);
        inputTypeLabel = (TextView) RootView.findViewById(R.id.Input_Filter_TextView);
        inputTypeLabel.setText(optionLabels[filterLevel]);

        //set custom screen output #1
        optionLabels = resources.getStringArray(R.array.uBSP_IOUT_Options);
        inputTypeLabel = (TextView) RootView.findViewById(R.id.iOUT_Range_TextView);
        inputTypeLabel.setText(optionLabels[iOutType]);
        optionLabels = resources.getStringArray(R.array.uBSP_VOUT_Options);
        inputTypeLabel = (TextView) RootView.findViewById(R.id.vOUT_Range_TextView);
        inputTypeLabel.setText(optionLabels[vOutType]);

        //set custom screen output #2
        optionLabels = resources.getStringArray(R.array.uBSP_IOUT_Options);
        inputTypeLabel = (TextView) RootView.findViewById(R.id.iOUT2_Range_TextView);
        inputTypeLabel.setText(optionLabels[iOut2Type]);
        optionLabels = resources.getStringArray(R.array.uBSP_VOUT_Options);
        inputTypeLabel = (TextView) RootView.findViewById(R.id.vOUT2_Range_TextView);
        inputTypeLabel.setText(optionLabels[vOut2Type]);

        //set input units
        optionLabels = resources.getStringArray(R.array.Poll_Units_TTx37);
        // All four input unit labels get the first entry of the units array, whatever the input
        // type.
        for (int UnitIndex = 0; UnitIndex < 4; UnitIndex++)
        {
            if (UnitIndex == 0)
                inputTypeLabel = (TextView) RootView.findViewById(R.id.Input_Zero_Unit_Label);
            else if (UnitIndex == 1)
                inputTypeLabel = (TextView) RootView.findViewById(R.id.Input_Full_Unit_Label);
            else if (UnitIndex == 2)
                inputTypeLabel = (TextView) RootView.findViewById(R.id.Input_Zero_Unit_Label2);
            else if (UnitIndex == 3)
                inputTypeLabel = (TextView) RootView.findViewById(R.id.Input_Full_Unit_Label2);

            inputTypeLabel.setText(optionLabels[0]);
        }

        //set output units
        for (int UnitIndex = 0; UnitIndex < 2; UnitIndex++)
        {
            // The channel 1 output units follow the same test as the scale keys: "V" when iOutType
            // is 0 or below, "mA" otherwise.
            if (UnitIndex == 0)
                inputTypeLabel = (TextView) RootView.findViewById(R.id.Output_Zero_Unit_Label);
            else if (UnitIndex == 1)
                inputTypeLabel = (TextView) RootView.findViewById(R.id.Output_Full_Unit_Label);

            if (iOutType <= 0 && (iOutType <= 0 || vOutType >= 4))
                inputTypeLabel.setText("V");
            else
                inputTypeLabel.setText("mA");
        }
        // Same unit choice for output channel 2, keyed on iOut2Type.
        for (int UnitIndex = 0; UnitIndex < 2; UnitIndex++)
        {
            if (UnitIndex == 0)
                inputTypeLabel = (TextView) RootView.findViewById(R.id.Output_Zero_Unit_Label2);
            else if (UnitIndex == 1)
                inputTypeLabel = (TextView) RootView.findViewById(R.id.Output_Full_Unit_Label2);

            if (iOut2Type <= 0 && (iOut2Type <= 0 || vOut2Type >= 4))
                inputTypeLabel.setText("V");
            else
                inputTypeLabel.setText("mA");
        }

        //set input scaling
        strTemp = String.format(Locale.getDefault(), "%.2f", scaleLow);
        // Scales are shown with two decimals in the default locale, so 1.5f becomes "1.50" or
        // "1,50"; parseScaleValue reads either form back.
        inputZeroLabel = (EditText) RootView.findViewById(R.id.Input_Zero_Label);
        inputZeroLabel.setText("" + strTemp);
        strTemp = String.format(Locale.getDefault(), "%.2f", scaleLow2);
        inputZeroLabel2 = (EditText) RootView.findViewById(R.id.Input_Zero_Label2);
        inputZeroLabel2.setText("" + strTemp);
        strTemp = String.format(Locale.getDefault(), "%.2f", scaleHigh);
        inputFullLabel = (EditText) RootView.findViewById(R.id.Input_Full_Label);
        inputFullLabel.setText("" + strTemp);
        strTemp = String.format(Locale.getDefault(), "%.2f", scaleHigh2);
        inputFullLabel2 = (EditText) RootView.findViewById(R.id.Input_Full_Label2);
        inputFullLabel2.setText("" + strTemp);

        //set output scaling
        strTemp = String.format(Locale.getDefault(),"%.2f", scaleOutLow);
        outputZeroLabel = (EditText) RootView.findViewById(R.id.Output_Zero_Label);
        outputZeroLabel.setText("" + strTemp);
        strTemp = String.format(Locale.getDefault(), "%.2f", scaleOutHigh);
        outputFullLabel = (EditText) RootView.findViewById(R.id.Output_Full_Label);
        outputFullLabel.setText("" + strTemp);
        strTemp = String.format(Locale.getDefault(), "%.2f", scaleOutLow2);
        outputZeroLabel2 = (EditText) RootView.findViewById(R.id.Output_Zero_Label2);
        outputZeroLabel2.setText("" + strTemp);
        strTemp = String.format(Locale.getDefault(), "%.2f", scaleOutHigh2);
        outputFullLabel2 = (EditText) RootView.findViewById(R.id.Output_Full_Label2);
        outputFullLabel2.setText("" + strTemp);

        //set text for active input channel
        TextView labelView = (TextView) RootView.findViewById(R.id.ActiveInputCh);
        // Types 4 and 5 show the first scaling caption and types 0 to 3 the second; any other type
        // leaves the caption as it was.
        String strInput1 = resources.getString(R.string.ScalingInput1);
        String strInput2 = resources.getString(R.string.ScalingInput2);

        switch (inputType)
        {
            case 4:
            case 5:
                labelView.setText(strInput1);
                break;
            case 0:
            case 1:
            case 2:
            case 3:
                labelView.setText(strInput2);
                break;
            default:
                break;
        }
    }

    /**
     * Installs a focus listener that clamps, stores, sends and redraws when editText loses focus.
     * Setting a new listener replaces the earlier one, so each updateScaleRanges call leaves only
     * the latest limits on the field. Example: with limits -180 to 180, typing -200 is rewritten
     * to "-180.0" before storing.
     */
    private void attachRangeValidator(final EditText editText, final float min, final float max) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The limits are captured when the listener is made, so they stay fixed until
                // updateScaleRanges attaches a new listener.
                final float MIN = min;
                final float MAX = max;

                // Only focus loss matters; gaining focus does nothing.
                if (!hasFocus) {
                    float value = parseScaleValue(editText);

                    if (value < MIN) {
                        editText.setText(Float.toString(MIN));
                    }
                    if (value > MAX) {
                        editText.setText(Float.toString(MAX));
                    }

                    // Stores after clamping, so the map gets the clamped number rather than the
                    // typed one.
                    storeScaleValues();
                    //send configuration to device as soon as a device label loses focus
                    if (!loadingConfig && connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
                        // A device must be named and demo mode absent before anything is sent;
                        // otherwise the edit lives only in the map.
                        if (connectionManager.deviceProperties.get("DEMO_MODE") == null) {
                            if (configTransfer.sendConfig()) {
                                broadcastStatus(getResources().getString(R.string.Config_Success));
                            } else {
                                broadcastStatus(getResources().getString(R.string.Config_Fail));
                            }
                        }
                    }
                    //Refresh screen
                    if (!paused) {
                        // Redrawing reformats every field to two decimals and rebuilds the
                        // validators from the current types.
                        loadConfigIntoViews(getView());
                        updateScaleRanges(getView());
                    }
                }
            }
        });
    }

    /**
     * Takes focus off all eight scale fields so any field being edited fires its focus-loss
     * listener and commits its value. The loading argument decides whether those listeners may
     * send: true stores only, false also sends when a device is named.
     */
    private void clearAllFocus(boolean loading){
        inputZeroLabel = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        inputFullLabel = (EditText) getView().findViewById(R.id.Input_Full_Label);
        inputZeroLabel2 = (EditText) getView().findViewById(R.id.Input_Zero_Label2);
        inputFullLabel2 = (EditText) getView().findViewById(R.id.Input_Full_Label2);
        outputZeroLabel = (EditText) getView().findViewById(R.id.Output_Zero_Label);
        outputFullLabel = (EditText) getView().findViewById(R.id.Output_Full_Label);
        outputZeroLabel2 = (EditText) getView().findViewById(R.id.Output_Zero_Label2);
        outputFullLabel2 = (EditText) getView().findViewById(R.id.Output_Full_Label2);

        // Set before the clearFocus calls and reset right after, so it only affects listeners that
        // run while focus is being cleared.
        loadingConfig = loading;

        inputZeroLabel.clearFocus();
        inputFullLabel.clearFocus();
        inputZeroLabel2.clearFocus();
        inputFullLabel2.clearFocus();

        outputZeroLabel.clearFocus();
        outputFullLabel.clearFocus();
        outputZeroLabel2.clearFocus();
        outputFullLabel2.clearFocus();

        loadingConfig = false;
    }

    /**
     * Gives a view a pressed look and returns true only when the finger is lifted inside the view,
     * which callers treat as a click. Every touch event first clears focus from the fields with
     * sending held back, so pending edits are saved to the map before an option list opens.
     */
    private boolean highlightOnTouch(View v, MotionEvent event) {
        boolean result = false;

        clearAllFocus(true);

        int eventAction = event.getActionMasked();
        // The view's bounds in its parent's coordinates; event x and y are relative to the view,
        // so the checks below add left and top to compare in the same space.
        Rect outRect = new Rect(v.getLeft(), v.getTop(),
                                v.getRight(), v.getBottom());
        switch (eventAction) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                v.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                v.setBackgroundColor(0xFFFFFFFF);
                break;
            case MotionEvent.ACTION_UP:
                v.setBackgroundColor(0xFFFFFFFF);
                // Example: bounds left 10, top 20, right 110, bottom 60; a release at x 50, y 30
                // tests the point 60, 50, which is inside, so the touch counts as a click.
                result = outRect.contains(
                        v.getLeft() + (int) event.getX(),
                        v.getTop() + (int) event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // A move outside the bounds only resets the color; the click is still decided on
                // release.
                if (!outRect.contains(
                        v.getLeft() + (int) event.getX(),
                        v.getTop() + (int) event.getY())) {
                    // User moved outside button.  Reset color.
                    v.setBackgroundColor(0xFFFFFFFF);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Reset color when the event is canceled.
                v.setBackgroundColor(0xFFFFFFFF);
                break;
        }
        return result;
    }

    /**
     * Recomputes the allowed range for each of the eight fields from the selected types, widens it
     * by 10% of its span on both sides and attaches a validator with those limits. Inputs share
     * one range; each output channel gets its own.
     */
    private void updateScaleRanges(View RootView) {
        EditText fieldA;
        float MIN, MAX;
        float diff, minSize, maxSize;

        //VARIABLE RANGES FOR FIELD ENTRY
        float INPUT_MAXIMUM = 0.0f;
        // An input type outside 0 to 5 leaves both limits at 0, so the input fields would be
        // clamped to exactly 0.
        float INPUT_MINIMUM = 0.0f;

        switch (inputType) {
            case 0:
                INPUT_MINIMUM = -150;
                INPUT_MAXIMUM = 150;
                break;
            case 1:
                INPUT_MINIMUM = 0;
                INPUT_MAXIMUM = 150;
                break;
            case 2:
                INPUT_MINIMUM = -75;
                INPUT_MAXIMUM = 75;
                break;
            case 3:
                INPUT_MINIMUM = 0;
                INPUT_MAXIMUM = 75;
                break;
            case 4:
                INPUT_MINIMUM = -15;
                INPUT_MAXIMUM = 15;
                break;
            case 5:
                INPUT_MINIMUM = 0;
                INPUT_MAXIMUM = 15;
                break;
            default:
                break;
        }

        // Example: type 0 gives -150 to 150, span 300, diff 30, so the input fields accept -180 to
        // 180.
        diff = (INPUT_MAXIMUM - INPUT_MINIMUM) * .1f;
        minSize = (INPUT_MINIMUM - diff);
        maxSize = (INPUT_MAXIMUM + diff);

        // MIN and MAX are copied from minSize and maxSize before each call, so after the input
        // fields they hold the widened input limits.
        fieldA = (EditText) RootView.findViewById(R.id.Input_Zero_Label);
        MIN = minSize;
        MAX = maxSize;
        attachRangeValidator(fieldA, MIN, MAX);

        fieldA = (EditText) RootView.findViewById(R.id.Input_Full_Label);
        MIN = minSize;
        MAX = maxSize;
        attachRangeValidator(fieldA, MIN, MAX);

        fieldA = (EditText) RootView.findViewById(R.id.Input_Zero_Label2);
        MIN = minSize;
        MAX = maxSize;
        attachRangeValidator(fieldA, MIN, MAX);

        fieldA = (EditText) RootView.findViewById(R.id.Input_Full_Label2);
        MIN = minSize;
        MAX = maxSize;
        attachRangeValidator(fieldA, MIN, MAX);

        // unknown ranges keep the previous limits
        if (iOutType > 0 || (iOutType > 0 && vOutType < 4)) {
            // A current type of 1 gives 4 to 20, widened to 2.4 to 21.6; type 0 or any other value
            // matches no setting, so MIN and MAX keep whatever the previous fields were given.
            switch (iOutType) {
                case 0:
                    break;
                case 1:
                    MIN = 4;
                    MAX = 20;
                    break;
                case 2:
                    MIN = 0;
                    MAX = 20;
                    break;
                default:
                    break;
            }
        } else {
            switch (vOutType) {
                case 0:
                    MIN = 0;
                    MAX = 5;
                    break;
                case 1:
                    MIN = 0;
                    MAX = 10;
                    break;
                case 2:
                    MIN = -5;
                    MAX = 5;
                    break;
                case 3:
                    MIN = -10;
                    MAX = 10;
                    break;
                default:
                    break;
            }
        }

        // When neither switch set a range, for example voltage type 4, MIN and MAX still hold the
        // input limits, so with input type 0 the span 360 widens again to -216 to 216.
        diff = (MAX - MIN) * .1f;
        minSize = (MIN - diff);
        maxSize = (MAX + diff);

        fieldA = (EditText) RootView.findViewById(R.id.Output_Zero_Label);
        MIN = minSize;
        MAX = maxSize;
        attachRangeValidator(fieldA, MIN, MAX);

        fieldA = (EditText) RootView.findViewById(R.id.Output_Full_Label);
        MIN = minSize;
        MAX = maxSize;
        attachRangeValidator(fieldA, MIN, MAX);

        // Channel 2 starts from the limits just given to channel 1's fields, so an unmatched type
        // here inherits those already widened values and widens them once more.
        if (iOut2Type > 0 || (iOut2Type > 0 && vOut2Type < 4)) {
            switch (iOut2Type) {
                case 0:
                    break;
                case 1:
                    MIN = 4;
                    MAX = 20;
                    break;
                case 2:
                    MIN = 0;
                    MAX = 20;
                    break;
                default:
                    break;
            }
        } else {
            switch (vOut2Type){
                case 0:
                    MIN = 0;
                    MAX = 5;
                    break;
                case 1:
                    MIN = 0;
                    MAX = 10;
                    break;
                case 2:
                    MIN = -5;
                    MAX = 5;
                    break;
                case 3:
                    MIN = -10;
                    MAX = 10;
                    break;
                default:
                    break;
            }
        }

        // Example: voltage type 3 gives -10 to 10, span 20, diff 2, so channel 2's fields accept
        // -12 to 12.
        diff = (MAX - MIN) * .1f;
        minSize = (MIN - diff);
        maxSize = (MAX + diff);

        fieldA = (EditText) RootView.findViewById(R.id.Output_Zero_Label2);
        MIN = minSize;
        MAX = maxSize;
        attachRangeValidator(fieldA, MIN, MAX);

        fieldA = (EditText) RootView.findViewById(R.id.Output_Full_Label2);
        MIN = minSize;
        MAX = maxSize;
        attachRangeValidator(fieldA, MIN, MAX);
    }

    /**
     * Status text is broadcast with the action com.galtatec.intent.STATUS under the extra "STATUS".
     * Only receivers registered for that action see it.
     */
    private void broadcastStatus(String statusMessage){
        // Sent from the hosting activity, so this needs the fragment to be attached.
        Intent intent = new Intent ("com.galtatec.intent.STATUS");
        intent.putExtra ("STATUS", statusMessage);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Inflates the layout, fills it only when a device is named, and wires the six option buttons
     * and the read and write buttons. It relies on onCreate having set connectionManager.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        final View RootView = inflater.inflate(R.layout.fragment_sp336_config, container, false);
        // Without a device name the fields keep their layout defaults and get no validators until
        // a later refresh.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
            loadConfigIntoViews(RootView);
            updateScaleRanges(RootView);
        }
        View button;

        // Each option button opens the list activity with its string array, the current selection
        // and a header; its request code, 0 to 5, tells onActivityResult which value the returned
        // index belongs to.
        button = RootView.findViewById(R.id.Input_Type_Button);
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The listener always returns true, so it takes every touch event itself and calls
                // performClick only when highlightOnTouch reports a release inside the button.
                if (highlightOnTouch(v, event)) {
                    v.performClick();
                    //send to the CustomListActivity
                    Intent listIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    // The same array id is used by loadConfigIntoViews for the label, so the
                    // returned index lines up with the shown text.
                    listIntent.putExtra("StringListId", R.array.Input_Type_TTx38);
                    listIntent.putExtra("SelectedItem", (int) inputType);
                    listIntent.putExtra("Header", "Input Type Options");
                    startActivityForResult(listIntent, 0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        button = RootView.findViewById(R.id.Input_Filter_Button);
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (highlightOnTouch(v, event)) {
                    v.performClick();
                    //send to the CustomListActivity
                    Intent listIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    listIntent.putExtra("StringListId", R.array.Input_Filt_SP23x);
                    listIntent.putExtra("SelectedItem", (int) filterLevel);
                    listIntent.putExtra("Header", "Filter Options");
                    startActivityForResult(listIntent, 1);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        button = RootView.findViewById(R.id.iOUT_Range_Button);
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (highlightOnTouch(v, event)) {
                    v.performClick();
                    //send to the CustomListActivity
                    Intent listIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    listIntent.putExtra("StringListId", R.array.uBSP_IOUT_Options);
                    listIntent.putExtra("SelectedItem", (int) iOutType);
                    listIntent.putExtra("Header", "Current Output Range Options");
                    startActivityForResult(listIntent, 2);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        button = RootView.findViewById(R.id.vOUT_Range_Button);
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (highlightOnTouch(v, event)) {
                    v.performClick();
                    //send to the CustomListActivity
                    Intent listIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    listIntent.putExtra("StringListId", R.array.uBSP_VOUT_Options);
                    listIntent.putExtra("SelectedItem", (int) vOutType);
                    listIntent.putExtra("Header", "Voltage Output Range Options");
                    startActivityForResult(listIntent, 3);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        button = RootView.findViewById(R.id.iOUT2_Range_Button);
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (highlightOnTouch(v, event)) {
                    v.performClick();
                    //send to the CustomListActivity
                    Intent listIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    listIntent.putExtra("StringListId", R.array.uBSP_IOUT_Options);
                    listIntent.putExtra("SelectedItem", (int) iOut2Type);
                    listIntent.putExtra("Header", "Current Output Range Options");
                    startActivityForResult(listIntent, 4);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        button = RootView.findViewById(R.id.vOUT2_Range_Button);
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (highlightOnTouch(v, event)) {
                    v.performClick();
                    //send to the CustomListActivity
                    Intent listIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    listIntent.putExtra("StringListId", R.array.uBSP_VOUT_Options);
                    listIntent.putExtra("SelectedItem", (int) vOut2Type);
                    listIntent.putExtra("Header", "Voltage Output Range Options");
                    startActivityForResult(listIntent, 5);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        View btnRead = RootView.findViewById(R.id.Read_Config);
        btnRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the shown values with the device's config and re-attaches the range
                // validators for it.
                configTransfer.loadConfig();
                // Read_Success is broadcast regardless of what loadConfig did.
                loadConfigIntoViews(RootView);
                updateScaleRanges(RootView);
                broadcastStatus(getResources().getString(R.string.Read_Success));
            }
        });

        View btnWrite = RootView.findViewById(R.id.Write_Config);
        btnWrite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Commits any field still being edited into the map without a per-field send, so
                // the single sendConfig below carries the latest values.
                clearAllFocus(true);
                if (configTransfer.sendConfig()) {
                    broadcastStatus(getResources().getString(R.string.Config_Success));
                }
                else {
                    broadcastStatus(getResources().getString(R.string.Config_Fail));
                }
            }
        });

        return RootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not RESULT_OK change nothing; an accepted result stores the pick,
        // refreshes the view and always sends the whole configuration, whichever request it was.
        super.onActivityResult (requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if(requestCode == 0) {
                // A missing extra falls back to index 0.
                inputType = (byte)data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("INPUT_TYPE", inputType);
                // The new limits are attached before the default scales are set, so the fields are
                // validated against the new input type from here on.
                updateScaleRanges(getView());  //Work in limit changes first

                switch (inputType)
                {
                    case 0:
                        scaleLow = -150;
                        scaleHigh = 150;
                        scaleLow2 = -150;
                        scaleHigh2 = 150;
                        break;
                    case 1:
                        scaleLow = 0;
                        scaleHigh = 150;
                        scaleLow2 = 0;
                        scaleHigh2 = 150;
                        break;
                    case 2:
                        scaleLow = -75;
                        scaleHigh = 75;
                        scaleLow2 = -75;
                        scaleHigh2 = 75;
                        break;
                    case 3:
                        scaleLow = 0;
                        scaleHigh = 75;
                        scaleLow2 = 0;
                        scaleHigh2 = 75;
                        break;
                    case 4:
                        scaleLow = -15;
                        scaleHigh = 15;
                        scaleLow2 = -15;
                        scaleHigh2 = 15;
                        break;
                    case 5:
                        scaleLow = 0;
                        scaleHigh = 15;
                        scaleLow2 = 0;
                        scaleHigh2 = 15;
                        break;
                }
                //Store back values in hashmap
                connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
                connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
                connectionManager.deviceProperties.put("SCALE_LOW2", scaleLow2);
                connectionManager.deviceProperties.put("SCALE_HIGH2", scaleHigh2);
            }
            if(requestCode == 1) {
                // Only the filter level changes; the scales and limits are left as they were.
                filterLevel = (byte)data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("FILTER_LEVEL", filterLevel);
            }
            if(requestCode == 2) {
                // Each request handler below sets defaults only for the values its switch lists;
                // any other returned index leaves the previous scale values in place.
                iOutType = (byte)data.getIntExtra("ReturnSelected", 0);

                switch (iOutType)
                {
                    case 0://Unused
                        scaleOutLow = 0;
                        scaleOutHigh = 0;
                        break;
                    case 1://4-20
                        scaleOutLow = 4;
                        scaleOutHigh = 20;
                        break;
                    case 2://0-20
                        scaleOutLow = 0;
                        scaleOutHigh = 20;
                        break;
                }
                // A nonzero current type turns off channel 1's voltage output by setting it to 4
                // and zeroing its voltage scale keys, so only one of the two ranges is active at a
                // time.
                if (iOutType != 0) { //Set to Unused
                    vOutType = 4;
                    connectionManager.deviceProperties.put("VOUT_TYPE_CH1", vOutType);
                    connectionManager.deviceProperties.put("SCALE_VOUT_LOW", 0.0f);
                    connectionManager.deviceProperties.put("SCALE_VOUT_HIGH", 0.0f);
                }
                //Store back values in hashmap
                connectionManager.deviceProperties.put("IOUT_TYPE_CH1", iOutType);
                connectionManager.deviceProperties.put("SCALE_IOUT_LOW", scaleOutLow);
                connectionManager.deviceProperties.put("SCALE_IOUT_HIGH", scaleOutHigh);

                updateScaleRanges(getView());
            }
            if(requestCode == 3) {
                // Indexes 0 to 3 are voltage ranges and 4 is the off state, matching the fields'
                // unit and limit choices elsewhere.
                vOutType = (byte)data.getIntExtra("ReturnSelected", 0);
                switch (vOutType)
                {
                    case 0://0-5
                        scaleOutLow = 0;
                        scaleOutHigh = 5;
                        break;
                    case 1://0-10
                        scaleOutLow = 0;
                        scaleOutHigh = 10;
                        break;
                    case 2://+/-5
                        scaleOutLow = -5;
                        scaleOutHigh = 5;
                        break;
                    case 3://+/-10
                        scaleOutLow = -10;
                        scaleOutHigh = 10;
                        break;
                    case 4://Unused
                        scaleOutLow = 0;
                        scaleOutHigh = 0;
                        break;
                }
                // Choosing any voltage range other than 4 turns off the current output by setting
                // it to 0 and zeroing its current scale keys, the mirror of the rule above.
                if (vOutType != 4) { //Set to Unused
                    iOutType = 0;
                    connectionManager.deviceProperties.put("IOUT_TYPE_CH1", iOutType);
                    connectionManager.deviceProperties.put("SCALE_IOUT_LOW", 0.0f);
                    connectionManager.deviceProperties.put("SCALE_IOUT_HIGH", 0.0f);
                }
                //Store back values in hashmap
                connectionManager.deviceProperties.put("VOUT_TYPE_CH1", vOutType);
                connectionManager.deviceProperties.put("SCALE_VOUT_LOW", scaleOutLow);
                connectionManager.deviceProperties.put("SCALE_VOUT_HIGH", scaleOutHigh);

                updateScaleRanges(getView());
            }

            if(requestCode == 4) {
                // Channel 2 follows the same rules as channel 1, with its own keys.
                iOut2Type = (byte)data.getIntExtra("ReturnSelected", 0);

                switch (iOut2Type)
                {
                    case 0://Unused
                        scaleOutLow2 = 0;
                        scaleOutHigh2 = 0;
                        break;
                    case 1://4-20
                        scaleOutLow2 = 4;
                        scaleOutHigh2 = 20;
                        break;
                    case 2://0-20
                        scaleOutLow2 = 0;
                        scaleOutHigh2 = 20;
                        break;
                }
                // Same exclusion for channel 2: a nonzero current type forces the voltage type to
                // 4.
                if (iOut2Type != 0) { //Set to Unused
                    vOut2Type = 4;
                    connectionManager.deviceProperties.put("VOUT_TYPE_CH2", vOut2Type);
                    connectionManager.deviceProperties.put("SCALE_VOUT_LOW2", 0.0f);
                    connectionManager.deviceProperties.put("SCALE_VOUT_HIGH2", 0.0f);
                }
                //Store back values in hashmap
                connectionManager.deviceProperties.put("IOUT_TYPE_CH2", iOut2Type);
                connectionManager.deviceProperties.put("SCALE_IOUT_LOW2", scaleOutLow2);
                connectionManager.deviceProperties.put("SCALE_IOUT_HIGH2", scaleOutHigh2);

                updateScaleRanges(getView());
            }
            if(requestCode == 5) {
                // Channel 2 voltage pick; index 4 is the off state as on channel 1.
                vOut2Type = (byte)data.getIntExtra("ReturnSelected", 0);
                switch (vOut2Type)
                {
                    case 0://0-5
                        scaleOutLow2 = 0;
                        scaleOutHigh2 = 5;
                        break;
                    case 1://0-10
                        scaleOutLow2 = 0;
                        scaleOutHigh2 = 10;
                        break;
                    case 2://+/-5
                        scaleOutLow2 = -5;
                        scaleOutHigh2 = 5;
                        break;
                    case 3://+/-10
                        scaleOutLow2 = -10;
                        scaleOutHigh2 = 10;
                        break;
                    case 4://Unused
                        scaleOutLow2 = 0;
                        scaleOutHigh2 = 0;
                        break;
                }
                // Any voltage type other than 4 forces channel 2's current type to 0.
                if (vOut2Type != 4) { //Set to Unused
                    iOut2Type = 0;
                    connectionManager.deviceProperties.put("IOUT_TYPE_CH2", iOut2Type);
                    connectionManager.deviceProperties.put("SCALE_IOUT_LOW2", 0.0f);
                    connectionManager.deviceProperties.put("SCALE_IOUT_HIGH2", 0.0f);
                }
                //Store back values in hashmap
                connectionManager.deviceProperties.put("VOUT_TYPE_CH2", vOut2Type);
                connectionManager.deviceProperties.put("SCALE_VOUT_LOW2", scaleOutLow2);
                connectionManager.deviceProperties.put("SCALE_VOUT_HIGH2", scaleOutHigh2);

                updateScaleRanges(getView());
            }
            // The views are redrawn from the map after every accepted result, then the whole
            // configuration is sent once.
            loadConfigIntoViews(getView());
            if (configTransfer.sendConfig()) {
                broadcastStatus(getResources().getString(R.string.Config_Success));
            }
            else {
                broadcastStatus(getResources().getString(R.string.Config_Fail));
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Runs before onCreateView, so connectionManager is ready when the view is built.
        setHasOptionsMenu(true);
        connectionManager = (ConnectionManager)getActivity().getApplication();

        // The device configuration is loaded only for the first fragment created while INITIALIZED
        // is absent from the map; later instances reuse what is already stored.
        if (!isInitialized()) {
            configTransfer.loadConfig();
            connectionManager.deviceProperties.put("INITIALIZED", true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        InputMethodManager imm = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard once the view exists, so an EditText does not open it on
        // arrival.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // When the fragment is hidden while resumed, pending field edits are committed and, with
        // loadingConfig false, may be sent to the device.
        if (isResumed() && !isVisibleToUser) {
            clearAllFocus(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared here so focus-loss listeners may redraw the views again.
        paused = false;

        // Without a device name the screen leaves for its parent activity instead of showing an
        // empty configuration.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null){
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            // Held true during the reload so a focus listener firing meanwhile stores but does not
            // send.
            loadingConfig = true;
            loadConfigIntoViews(getView());
            updateScaleRanges(getView());
            loadingConfig = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // While true, focus-loss listeners skip redrawing the views.
        paused = true;
    }
}
