package com.galtatec.agility.diagnostic;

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

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public class UbspUb30ConfigFragment extends Fragment {

    private static final ModuleConfigurator moduleConfigurator = new ModuleConfigurator();
    private static boolean paused = false, suppressFocusClear = false;

    /* MODULE PROPERTIES */
    private String[] optionNames;
    private byte inputType, outputType, iOutType1, vOutType1, iOutType2, vOutType2;
    private float scaleLow, scaleHigh, scaleLow2, scaleHigh2;
    private float outputLow, outputHigh, outputLow2, outputHigh2;
    private float auxInputLow, auxInputHigh, auxOutputLow, auxOutputHigh;
    private boolean auxOutputEnabled;
    private String tagName = "";

    private EditText inputZeroLabel, inputFullLabel, inputZeroLabel2, inputFullLabel2;
    private EditText outputZeroLabel, outputFullLabel, outputZeroLabel2, outputFullLabel2;
    private EditText auxInputZeroLabel, auxInputFullLabel, auxOutputZeroLabel, auxOutputFullLabel;
    private EditText tagNameBox;

    private Switch auxOutputSwitch;

    private ConnectionManager connection;


    // ------------------------------------------------------------------------
    // ---- PRIVATE METHODS
    // ------------------------------------------------------------------------


    // - Reads all edit fields and stores their values in the device properties.
    private void storeConfig() {

        inputZeroLabel = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        inputFullLabel = (EditText) getView().findViewById(R.id.Input_Full_Label);
        inputZeroLabel2 = (EditText) getView().findViewById(R.id.Input_Zero_Label2);
        inputFullLabel2 = (EditText) getView().findViewById(R.id.Input_Full_Label2);
        outputZeroLabel = (EditText) getView().findViewById(R.id.Output_Zero_Label);
        outputFullLabel = (EditText) getView().findViewById(R.id.Output_Full_Label);
        outputZeroLabel2 = (EditText) getView().findViewById(R.id.Output_Zero_Label2);
        outputFullLabel2 = (EditText) getView().findViewById(R.id.Output_Full_Label2);
        auxInputZeroLabel = (EditText) getView().findViewById(R.id.AuxInput_Zero_Label);
        auxInputFullLabel = (EditText) getView().findViewById(R.id.AuxInput_Full_Label);
        auxOutputZeroLabel = (EditText) getView().findViewById(R.id.AuxOutput_Zero_Label);
        auxOutputFullLabel = (EditText) getView().findViewById(R.id.AuxOutput_Full_Label);

        tagNameBox = (EditText) getView().findViewById(R.id.TagName_EditBox);

        scaleLow = parseEditFloat(inputZeroLabel);
        scaleHigh = parseEditFloat(inputFullLabel);
        auxInputLow = parseEditFloat(auxInputZeroLabel);
        auxInputHigh = parseEditFloat(auxInputFullLabel);
        scaleLow2 = parseEditFloat(inputZeroLabel2);
        scaleHigh2 = parseEditFloat(inputFullLabel2);
        outputLow = parseEditFloat(outputZeroLabel);
        outputHigh = parseEditFloat(outputFullLabel);
        auxOutputLow = parseEditFloat(auxOutputZeroLabel);
        auxOutputHigh = parseEditFloat(auxOutputFullLabel);
        outputLow2 = parseEditFloat(outputZeroLabel2);
        outputHigh2 = parseEditFloat(outputFullLabel2);
        tagName = tagNameBox.getText().toString();

        connection.deviceProperties.put("TAGNAME", tagName);

        if (!auxOutputEnabled) {
            connection.deviceProperties.put("SCALE_LOW", scaleLow);
            connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
        } else {
            connection.deviceProperties.put("SCALE_LOW", auxInputLow);
            connection.deviceProperties.put("SCALE_HIGH", auxInputHigh);
        }

        connection.deviceProperties.put("SCALE_LOW2", scaleLow2);
        connection.deviceProperties.put("SCALE_HIGH2", scaleHigh2);
        connection.deviceProperties.put("SCALE_OUT_LOW", auxOutputLow);
        connection.deviceProperties.put("SCALE_OUT_HIGH", auxOutputHigh);


        if (iOutType1 > 0 || (iOutType1 > 0 && vOutType1 < 4)) {
            connection.deviceProperties.put("SCALE_IOUT_LOW", outputLow);
            connection.deviceProperties.put("SCALE_IOUT_HIGH", outputHigh);
        } else {
            connection.deviceProperties.put("SCALE_VOUT_LOW", outputLow);
            connection.deviceProperties.put("SCALE_VOUT_HIGH", outputHigh);
        }

        if (iOutType2 > 0 || (iOutType2 > 0 && vOutType2 < 4)) {
            connection.deviceProperties.put("SCALE_IOUT_LOW2", outputLow2);
            connection.deviceProperties.put("SCALE_IOUT_HIGH2", outputHigh2);
        } else {
            connection.deviceProperties.put("SCALE_VOUT_LOW2", outputLow2);
            connection.deviceProperties.put("SCALE_VOUT_HIGH2", outputHigh2);
        }
    }


    // - Used to check if a device setup has been done
    // - returns true once the INITIALIZED property is set.
    private boolean isInitialized() {
        connection = (ConnectionManager) getActivity().getApplication();
        return connection.deviceProperties.get("INITIALIZED") != null;
    }


    // Parses the field's text as a float; 0 if it is not a number.
    private float parseEditFloat(EditText editText) {
        float number = 0f;
        try {
            number = java.lang.Float.valueOf(editText.getText().toString().replace(',', '.'));
        } catch (java.lang.NumberFormatException nfe) {
        }
        return number;
    }


    // - Loads the configuration from the device properties and shows it in the given view.
    private void loadConfig(View view) {

        inputType = (byte) connection.deviceProperties.get("INPUT_TYPE");
        iOutType1 = (byte) connection.deviceProperties.get("IOUT_TYPE_CH1");
        vOutType1 = (byte) connection.deviceProperties.get("VOUT_TYPE_CH1");
        iOutType2 = (byte) connection.deviceProperties.get("IOUT_TYPE_CH2");
        vOutType2 = (byte) connection.deviceProperties.get("VOUT_TYPE_CH2");
        outputType = (byte) connection.deviceProperties.get("OUTPUT_TYPE");
        scaleLow = (float) connection.deviceProperties.get("SCALE_LOW");
        scaleHigh = (float) connection.deviceProperties.get("SCALE_HIGH");
        scaleLow2 = (float) connection.deviceProperties.get("SCALE_LOW2");
        scaleHigh2 = (float) connection.deviceProperties.get("SCALE_HIGH2");
        auxOutputLow = (float) connection.deviceProperties.get("SCALE_OUT_LOW");
        auxOutputHigh = (float) connection.deviceProperties.get("SCALE_OUT_HIGH");
        tagName = (String) connection.deviceProperties.get("TAGNAME");


        //Aux Output Config
        Switch auxOutputSwitch = (Switch) view.findViewById(R.id.Aux_Out_En);
        if (auxOutputSwitch.isChecked()) {
            auxOutputEnabled = true;
        } else {
            auxOutputEnabled = false;
        }

        TextView changeTextView = (TextView) view.findViewById(R.id.AuxInput_Zero_Label);
        if (auxOutputEnabled) {
            for (int i = 0; i < 4; i++) {
                if (i == 0) {
                    changeTextView = (TextView) view.findViewById(R.id.AuxInput_Zero_Label);
                }
                if (i == 1) {
                    changeTextView = (TextView) view.findViewById(R.id.AuxInput_Full_Label);
                }
                if (i == 2) {
                    changeTextView = (TextView) view.findViewById(R.id.AuxOutput_Zero_Label);
                }
                if (i == 3) {
                    changeTextView = (TextView) view.findViewById(R.id.AuxOutput_Full_Label);
                }
                changeTextView.setEnabled(true);
            }
            for (int i = 0; i < 2; i++) {
                if (i == 0) {
                    changeTextView = (TextView) view.findViewById(R.id.Input_Zero_Label);
                }
                if (i == 1) {
                    changeTextView = (TextView) view.findViewById(R.id.Input_Full_Label);
                }
                changeTextView.setEnabled(false);
            }
            RelativeLayout auxOutputButton = (RelativeLayout) view.findViewById(R.id.Aux_Out_Button);
            auxOutputButton.setEnabled(true);
        } else {
            for (int i = 0; i < 4; i++) {
                if (i == 0) {
                    changeTextView = (TextView) view.findViewById(R.id.AuxInput_Zero_Label);
                }
                if (i == 1) {
                    changeTextView = (TextView) view.findViewById(R.id.AuxInput_Full_Label);
                }
                if (i == 2) {
                    changeTextView = (TextView) view.findViewById(R.id.AuxOutput_Zero_Label);
                }
                if (i == 3) {
                    changeTextView = (TextView) view.findViewById(R.id.AuxOutput_Full_Label);
                }
                changeTextView.setEnabled(false);
            }
            for (int i = 0; i < 2; i++) {
                if (i == 0) {
                    changeTextView = (TextView) view.findViewById(R.id.Input_Zero_Label);
                }
                if (i == 1) {
                    changeTextView = (TextView) view.findViewById(R.id.Input_Full_Label);
                }
                changeTextView.setEnabled(true);
            }
            RelativeLayout auxOutputButton = (RelativeLayout) view.findViewById(R.id.Aux_Out_Button);
            auxOutputButton.setEnabled(false);
        }
        //End Aux Output Config

        if (iOutType1 > 0 || (iOutType1 > 0 && vOutType1 < 4)) {
            outputLow = (float) connection.deviceProperties.get("SCALE_IOUT_LOW");
            outputHigh = (float) connection.deviceProperties.get("SCALE_IOUT_HIGH");
        } else {
            outputLow = (float) connection.deviceProperties.get("SCALE_VOUT_LOW");
            outputHigh = (float) connection.deviceProperties.get("SCALE_VOUT_HIGH");
        }

        if (iOutType2 > 0 || (iOutType2 > 0 && vOutType2 < 4)) {
            outputLow2 = (float) connection.deviceProperties.get("SCALE_IOUT_LOW2");
            outputHigh2 = (float) connection.deviceProperties.get("SCALE_IOUT_HIGH2");
        } else {
            outputLow2 = (float) connection.deviceProperties.get("SCALE_VOUT_LOW2");
            outputHigh2 = (float) connection.deviceProperties.get("SCALE_VOUT_HIGH2");
        }


        // Get input type list and set active item from connection
        Resources res = getResources();
        optionNames = res.getStringArray(R.array.Input_Type_uB31);
        TextView inputType_TextView = (TextView) view.findViewById(R.id.Input_Type_TextView);
        inputType_TextView.setText(optionNames[inputType]);

        //Output Range names

        optionNames = res.getStringArray(R.array.uBSP_IOUT_Options);
        TextView iOutRange_TextView = (TextView) view.findViewById(R.id.iOUT_Range_TextView);
        iOutRange_TextView.setText(optionNames[iOutType1]);

        optionNames = res.getStringArray(R.array.uBSP_VOUT_Options);
        TextView vOutRange_TextView = (TextView) view.findViewById(R.id.vOUT_Range_TextView);
        vOutRange_TextView.setText(optionNames[vOutType1]);

        optionNames = res.getStringArray(R.array.uBSP_IOUT_Options);
        TextView iOut2Range_TextView = (TextView) view.findViewById(R.id.iOUT2_Range_TextView);
        iOut2Range_TextView.setText(optionNames[iOutType2]);

        optionNames = res.getStringArray(R.array.uBSP_VOUT_Options);
        TextView vOut2Range_TextView = (TextView) view.findViewById(R.id.vOUT2_Range_TextView);
        vOut2Range_TextView.setText(optionNames[vOutType2]);

        //Aux Output Range name

        optionNames = res.getStringArray(R.array.Output_Type_UB);
        TextView outputRange_TextView = (TextView) view.findViewById(R.id.AuxOut_Range_TextView);
        outputRange_TextView.setText(optionNames[outputType]);


        optionNames = res.getStringArray(R.array.Poll_Units_uB31);
        for (int i = 0; i < 6; i++) {
            if (i == 0) {
                changeTextView = (TextView) view.findViewById(R.id.Input_Zero_Unit_Label);
            } else if (i == 1) {
                changeTextView = (TextView) view.findViewById(R.id.Input_Full_Unit_Label);
            } else if (i == 2) {
                changeTextView = (TextView) view.findViewById(R.id.Input_Zero_Unit_Label2);
            } else if (i == 3) {
                changeTextView = (TextView) view.findViewById(R.id.Input_Full_Unit_Label2);
            } else if (i == 4) {
                changeTextView = (TextView) view.findViewById(R.id.AuxInput_Zero_Unit_Label);
            } else if (i == 5) {
                changeTextView = (TextView) view.findViewById(R.id.AuxInput_Full_Unit_Label);
            }
            changeTextView.setText(optionNames[0]);
        }
        optionNames = res.getStringArray(R.array.Output_Units_uBSP);
        for (int i = 0; i < 2; i++) {
            if (i == 0) {
                changeTextView = (TextView) view.findViewById(R.id.AuxOutput_Zero_Unit_Label);
            } else if (i == 1) {
                changeTextView = (TextView) view.findViewById(R.id.AuxOutput_Full_Unit_Label);
            }
            changeTextView.setText(optionNames[1]);
        }
        for (int i = 0; i < 2; i++) {
            if (i == 0) {
                changeTextView = (TextView) view.findViewById(R.id.Output_Zero_Unit_Label);
            } else if (i == 1) {
                changeTextView = (TextView) view.findViewById(R.id.Output_Full_Unit_Label);
            }
            if (iOutType1 > 0 || (iOutType1 > 0 && vOutType1 < 4)) {
                changeTextView.setText(optionNames[0]);
            } else {
                changeTextView.setText(optionNames[1]);
            }
        }
        for (int i = 0; i < 2; i++) {
            if (i == 0) {
                changeTextView = (TextView) view.findViewById(R.id.Output_Zero_Unit_Label2);
            } else if (i == 1) {
                changeTextView = (TextView) view.findViewById(R.id.Output_Full_Unit_Label2);
            }
            if (iOutType2 > 0 || (iOutType2 > 0 && vOutType2 < 4)) {
                changeTextView.setText(optionNames[0]);
            } else {
                changeTextView.setText(optionNames[1]);
            }
        }


        String zlString = String.format(Locale.getDefault(), "%.3f", scaleLow);

        inputZeroLabel = (EditText) view.findViewById(R.id.Input_Zero_Label);
        inputZeroLabel.setText("" + zlString);

        String zlString2 = String.format(Locale.getDefault(), "%.3f", scaleLow);

        auxInputZeroLabel = (EditText) view.findViewById(R.id.AuxInput_Zero_Label);
        auxInputZeroLabel.setText("" + zlString2);

        String flString = String.format(Locale.getDefault(), "%.3f", scaleHigh);

        inputFullLabel = (EditText) view.findViewById(R.id.Input_Full_Label);
        inputFullLabel.setText("" + flString);

        String flString2 = String.format(Locale.getDefault(), "%.3f", scaleHigh);

        auxInputFullLabel = (EditText) view.findViewById(R.id.AuxInput_Full_Label);
        auxInputFullLabel.setText("" + flString2);

        String zlString3 = String.format(Locale.getDefault(), "%.3f", scaleLow2);

        inputZeroLabel2 = (EditText) view.findViewById(R.id.Input_Zero_Label2);
        inputZeroLabel2.setText("" + zlString3);

        String flString3 = String.format(Locale.getDefault(), "%.3f", scaleHigh2);

        inputFullLabel2 = (EditText) view.findViewById(R.id.Input_Full_Label2);
        inputFullLabel2.setText("" + flString3);

        String outzlString = String.format(Locale.getDefault(), "%.3f", outputLow);

        outputZeroLabel = (EditText) view.findViewById(R.id.Output_Zero_Label);
        outputZeroLabel.setText("" + outzlString);

        String outflString = String.format(Locale.getDefault(), "%.3f", outputHigh);

        outputFullLabel = (EditText) view.findViewById(R.id.Output_Full_Label);
        outputFullLabel.setText("" + outflString);

        String outzlString2 = String.format(Locale.getDefault(), "%.3f", outputLow2);

        outputZeroLabel2 = (EditText) view.findViewById(R.id.Output_Zero_Label2);
        outputZeroLabel2.setText("" + outzlString2);

        String outflString2 = String.format(Locale.getDefault(), "%.3f", outputHigh2);

        outputFullLabel2 = (EditText) view.findViewById(R.id.Output_Full_Label2);
        outputFullLabel2.setText("" + outflString2);


        String outAuxzlString = String.format(Locale.getDefault(), "%.3f", auxOutputLow);

        auxOutputZeroLabel = (EditText) view.findViewById(R.id.AuxOutput_Zero_Label);
        auxOutputZeroLabel.setText("" + outAuxzlString);


        String outAuxflString = String.format(Locale.getDefault(), "%.3f", auxOutputHigh);

        auxOutputFullLabel = (EditText) view.findViewById(R.id.AuxOutput_Full_Label);
        auxOutputFullLabel.setText("" + outAuxflString);

        String tagNameString = String.format(Locale.getDefault(), "%s", tagName);

        tagNameBox = (EditText) view.findViewById(R.id.TagName_EditBox);
        tagNameBox.setText("" + tagNameString);

    }


    // Listener to enforce range restrictions to the user interface;
    // Attaches listeners to the fields to check the min and max for accepting values.
    // Stores the configuration and reloads the view unless paused.
    private void attachRangeValidator(final EditText editText, final float minValue, final float maxValue) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                float mn = minValue;
                float mx = maxValue;
                if (!hasFocus) {
                    float value = parseEditFloat(editText);
                    if (value < mn) {
                        editText.setText(Float.toString(mn));
                    }
                    if (value > mx) {
                        editText.setText(Float.toString(mx));
                    }
                    storeConfig();
                    if (!paused) {
                        loadConfig(getView());
                    }
                }
            }
        });
    }


    // - Clears focus from all edit fields, holding the given flag in suppressFocusClear meanwhile.
    private void clearAllFocus(boolean clearing) {
        inputZeroLabel = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        inputFullLabel = (EditText) getView().findViewById(R.id.Input_Full_Label);
        inputZeroLabel2 = (EditText) getView().findViewById(R.id.Input_Zero_Label2);
        inputFullLabel2 = (EditText) getView().findViewById(R.id.Input_Full_Label2);
        outputZeroLabel = (EditText) getView().findViewById(R.id.Output_Zero_Label);
        outputFullLabel = (EditText) getView().findViewById(R.id.Output_Full_Label);
        outputZeroLabel2 = (EditText) getView().findViewById(R.id.Output_Zero_Label2);
        outputFullLabel2 = (EditText) getView().findViewById(R.id.Output_Full_Label2);
        auxInputZeroLabel = (EditText) getView().findViewById(R.id.AuxInput_Zero_Label);
        auxInputFullLabel = (EditText) getView().findViewById(R.id.AuxInput_Full_Label);
        auxOutputZeroLabel = (EditText) getView().findViewById(R.id.AuxOutput_Zero_Label);
        auxOutputFullLabel = (EditText) getView().findViewById(R.id.AuxOutput_Full_Label);
        tagNameBox = (EditText) getView().findViewById(R.id.TagName_EditBox);

        suppressFocusClear = clearing;


        // Clear all focused edit text fields; a focused field's listener then validates and stores it.
        inputZeroLabel.clearFocus();
        inputFullLabel.clearFocus();
        inputZeroLabel2.clearFocus();
        inputFullLabel2.clearFocus();
        outputZeroLabel.clearFocus();
        outputFullLabel.clearFocus();
        outputZeroLabel2.clearFocus();
        outputFullLabel2.clearFocus();
        auxInputZeroLabel.clearFocus();
        auxInputFullLabel.clearFocus();
        auxOutputZeroLabel.clearFocus();
        auxOutputFullLabel.clearFocus();
        tagNameBox.clearFocus();

        suppressFocusClear = false;
    }


    // Highlights a touched option row and clears field focus.
    // Returns true when the touch is released inside the row.
    private boolean handleButtonTouch(View view, MotionEvent event) {

        clearAllFocus(true);

        final int action = event.getActionMasked();

        Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(),
                view.getBottom());

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                view.setBackgroundColor(0xFF33CCFF);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                view.setBackgroundColor(Color.WHITE);
                if (rect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY())) {
                    return true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (!rect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY())) {
                    view.setBackgroundColor(Color.WHITE);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                view.setBackgroundColor(Color.WHITE);
                break;

            default:
                break;
        }
        return false;
    }


    // Sets the allowed value limits for the inputs and outputs.
    // Works with attachRangeValidator to restrict ranges of values.
    private void applyRangeLimits(View view) {
        float minRangeVal = 0;
        float maxRangeVal = 0;
        float minRangeVal2 = 0;
        float maxRangeVal2 = 0;
        float minOutputVal = 0;
        float maxOutputVal = 0;
        float spread;


        //Set input voltage limits to permit a 10% over range
        float multiplier = 0.1f;
        switch (inputType) {
            case 0:                            //+/- 60 VDC
                minRangeVal = -60;
                maxRangeVal = 60;
                break;
            case 1:                            //+/- 40 VDC
                minRangeVal = -40;
                maxRangeVal = 40;
                break;
            case 2:                            //+/- 20 VDC
                minRangeVal = -20;
                maxRangeVal = 20;
                break;
            case 3:                            //+/- 10 VDC
                minRangeVal = -10;
                maxRangeVal = 10;
                break;
            case 4:                            //+/- 5 VDC
                minRangeVal = -5;
                maxRangeVal = 5;
                break;
            case 5:                           //+/- 1 VDC
                minRangeVal = -1;
                maxRangeVal = 1;
                break;
        }
        spread = multiplier * (maxRangeVal - minRangeVal);
        minRangeVal = minRangeVal - spread;
        maxRangeVal = maxRangeVal + spread;

        EditText edZ = (EditText) view.findViewById(R.id.Input_Zero_Label);
        attachRangeValidator(edZ, minRangeVal, maxRangeVal);

        EditText edF = (EditText) view.findViewById(R.id.Input_Full_Label);
        attachRangeValidator(edF, minRangeVal, maxRangeVal);

        edZ = (EditText) view.findViewById(R.id.Input_Zero_Label2);
        attachRangeValidator(edZ, minRangeVal, maxRangeVal);

        edF = (EditText) view.findViewById(R.id.Input_Full_Label2);
        attachRangeValidator(edF, minRangeVal, maxRangeVal);

        edZ = (EditText) view.findViewById(R.id.AuxInput_Zero_Label);
        attachRangeValidator(edZ, minRangeVal, maxRangeVal);

        edF = (EditText) view.findViewById(R.id.AuxInput_Full_Label);
        attachRangeValidator(edF, minRangeVal, maxRangeVal);


        //Set output voltage limits to permit a 10% over range
        if (iOutType1 > 0 || (iOutType1 > 0 && vOutType1 < 4)) {         //Current output
            switch (iOutType1) {
                case 1:                        //4-20mA
                    minRangeVal = 4;
                    maxRangeVal = 20;
                    break;
                case 2:                        //0-20mA
                    minRangeVal = 0;
                    maxRangeVal = 20;
                    break;
                case 0:

                    break;
            }
            minOutputVal = minRangeVal;
            maxOutputVal = maxRangeVal;
        } else {                            //Voltage output
            switch (vOutType1) {
                case 0:                            //0-5V
                    minRangeVal = 0;
                    maxRangeVal = 5;
                    break;
                case 1:                            //0-10V
                    minRangeVal = 0;
                    maxRangeVal = 10;
                    break;
                case 2:                            //+/- 5V
                    minRangeVal = -5;
                    maxRangeVal = 5;
                    break;
                case 3:                            //+/- 10V
                    minRangeVal = -10;
                    maxRangeVal = 10;
                    break;
            }
            minOutputVal = minRangeVal;
            maxOutputVal = maxRangeVal;
        }

        spread = multiplier * (maxOutputVal - minOutputVal);
        minOutputVal = minOutputVal - spread;
        maxOutputVal = maxOutputVal + spread;

        edZ = (EditText) view.findViewById(R.id.Output_Zero_Label);
        attachRangeValidator(edZ, minOutputVal, maxOutputVal);

        edF = (EditText) view.findViewById(R.id.Output_Full_Label);
        attachRangeValidator(edF, minOutputVal, maxOutputVal);

        // Channel 2 falls back to the channel 1 output limits
        minRangeVal2 = minOutputVal;
        maxRangeVal2 = maxOutputVal;

        if (iOutType2 > 0 || (iOutType2 > 0 && vOutType2 < 4)) {         //Current output
            switch (iOutType2) {
                case 1:                        //4-20mA
                    minRangeVal2 = 4;
                    maxRangeVal2 = 20;
                    break;
                case 2:                        //0-20mA
                    minRangeVal2 = 0;
                    maxRangeVal2 = 20;
                    break;
                case 0:

                    break;
            }
            minOutputVal = minRangeVal2;
            maxOutputVal = maxRangeVal2;
        } else {                            //Voltage output
            switch (vOutType2) {
                case 0:                            //0-5V
                    minRangeVal2 = 0;
                    maxRangeVal2 = 5;
                    break;
                case 1:                            //0-10V
                    minRangeVal2 = 0;
                    maxRangeVal2 = 10;
                    break;
                case 2:                            //+/- 5V
                    minRangeVal2 = -5;
                    maxRangeVal2 = 5;
                    break;
                case 3:                            //+/- 10V
                    minRangeVal2 = -10;
                    maxRangeVal2 = 10;
                    break;
            }
            minOutputVal = minRangeVal2;
            maxOutputVal = maxRangeVal2;
        }

        spread = multiplier * (maxOutputVal - minOutputVal);
        minOutputVal = minOutputVal - spread;
        maxOutputVal = maxOutputVal + spread;

        edZ = (EditText) view.findViewById(R.id.Output_Zero_Label2);
        attachRangeValidator(edZ, minOutputVal, maxOutputVal);

        edF = (EditText) view.findViewById(R.id.Output_Full_Label2);
        attachRangeValidator(edF, minOutputVal, maxOutputVal);


        switch (outputType) {               //APPLY AUX OUTPUT LIMITS
            case 0:                        //-5 to 5V
                minRangeVal = -5;
                maxRangeVal = 5;
                break;
            case 1:                        //0 to 5V
                minRangeVal = 0;
                maxRangeVal = 5;
                break;
            default:
                minRangeVal = minOutputVal;
                maxRangeVal = maxOutputVal;
                break;
        }

        spread = multiplier * (maxRangeVal - minRangeVal);
        minRangeVal = minRangeVal - spread;
        maxRangeVal = maxRangeVal + spread;

        edZ = (EditText) view.findViewById(R.id.AuxOutput_Zero_Label);
        attachRangeValidator(edZ, minRangeVal, maxRangeVal);

        edF = (EditText) view.findViewById(R.id.AuxOutput_Full_Label);
        attachRangeValidator(edF, minRangeVal, maxRangeVal);

    }


    // Broadcasts a status message using an intent.
    private void broadcastStatus(String status) {
        Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", status);
        getActivity().sendBroadcast(intent);
    }


    // ------------------------------------------------------------------------
    // ---- SUPER METHODS
    // ------------------------------------------------------------------------


    // - Inflates the layout, shows the configuration and sets up the option buttons.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        // Inflate Layout
        final View root = inflater.inflate(R.layout.fragment_ubsp_ub30_config, parent, false);

        if (connection.deviceProperties.get("DEVICE_NAME") != null)
            loadConfig(root);

        applyRangeLimits(root);

        // Input Type Button
        root.findViewById(R.id.Input_Type_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (handleButtonTouch(view, event)) {

                    view.performClick();

                    // Launch Input Type activity
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Type_uB31);
                    intent.putExtra("SelectedItem", (int) inputType);
                    intent.putExtra("Header", "Input Type Options");
                    startActivityForResult(intent, 0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);

                }
                return true;
            }
        });

        // Current Output Range Button
        root.findViewById(R.id.iOUT_Range_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (handleButtonTouch(view, event)) {

                    view.performClick();

                    // Launch IOUT Range activity
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.uBSP_IOUT_Options);
                    intent.putExtra("SelectedItem", (int) iOutType1);
                    intent.putExtra("Header", "Current Output Range Options");
                    startActivityForResult(intent, 2);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);

                }
                return true;
            }
        });

        // Voltage Output Range Button
        root.findViewById(R.id.vOUT_Range_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (handleButtonTouch(view, event)) {

                    view.performClick();

                    // Launch VOUT Range activity
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.uBSP_VOUT_Options);
                    intent.putExtra("SelectedItem", (int) vOutType1);
                    intent.putExtra("Header", "Voltage Output Range Options");
                    startActivityForResult(intent, 3);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);

                }
                return true;
            }
        });

        // Current Output Range Button
        root.findViewById(R.id.iOUT2_Range_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (handleButtonTouch(view, event)) {

                    view.performClick();

                    // Launch IOUT Range activity
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.uBSP_IOUT_Options);
                    intent.putExtra("SelectedItem", (int) iOutType2);
                    intent.putExtra("Header", "Current Output Range Options");
                    startActivityForResult(intent, 4);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);

                }
                return true;
            }
        });

        // Voltage Output Range Button
        root.findViewById(R.id.vOUT2_Range_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (handleButtonTouch(view, event)) {

                    view.performClick();

                    // Launch VOUT Range activity
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.uBSP_VOUT_Options);
                    intent.putExtra("SelectedItem", (int) vOutType2);
                    intent.putExtra("Header", "Voltage Output Range Options");
                    startActivityForResult(intent, 5);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);

                }
                return true;
            }
        });

        //AuxOut Switch
        auxOutputSwitch = (Switch) root.findViewById(R.id.Aux_Out_En);
        auxOutputSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int i;
                TextView changeTextView = (TextView) root.findViewById(R.id.AuxInput_Zero_Label);
                if (isChecked) {
                    auxOutputEnabled = true;
                    for (i = 0; i < 4; i++) {
                        if (i == 0) {
                            changeTextView = (TextView) root.findViewById(R.id.AuxInput_Zero_Label);
                        }
                        if (i == 1) {
                            changeTextView = (TextView) root.findViewById(R.id.AuxInput_Full_Label);
                        }
                        if (i == 2) {
                            changeTextView = (TextView) root.findViewById(R.id.AuxOutput_Zero_Label);
                        }
                        if (i == 3) {
                            changeTextView = (TextView) root.findViewById(R.id.AuxOutput_Full_Label);
                        }
                        changeTextView.setEnabled(true);
                    }
                    for (i = 0; i < 2; i++) {
                        if (i == 0) {
                            changeTextView = (TextView) root.findViewById(R.id.Input_Zero_Label);
                        }
                        if (i == 1) {
                            changeTextView = (TextView) root.findViewById(R.id.Input_Full_Label);
                        }
                        changeTextView.setEnabled(false);
                    }
                } else {
                    auxOutputEnabled = false;
                    for (i = 0; i < 4; i++) {
                        if (i == 0) {
                            changeTextView = (TextView) root.findViewById(R.id.AuxInput_Zero_Label);
                        }
                        if (i == 1) {
                            changeTextView = (TextView) root.findViewById(R.id.AuxInput_Full_Label);
                        }
                        if (i == 2) {
                            changeTextView = (TextView) root.findViewById(R.id.AuxOutput_Zero_Label);
                        }
                        if (i == 3) {
                            changeTextView = (TextView) root.findViewById(R.id.AuxOutput_Full_Label);
                        }
                        changeTextView.setEnabled(false);
                    }
                    for (i = 0; i < 2; i++) {
                        if (i == 0) {
                            changeTextView = (TextView) root.findViewById(R.id.Input_Zero_Label);
                        }
                        if (i == 1) {
                            changeTextView = (TextView) root.findViewById(R.id.Input_Full_Label);
                        }
                        changeTextView.setEnabled(true);
                    }
                }
                loadConfig(root);
            }
        });

        root.findViewById(R.id.Aux_Out_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleButtonTouch(v, event)) {

                    v.performClick();

                    // Launch Output Type activity
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Output_Type_UB);
                    intent.putExtra("SelectedItem", (int) outputType);
                    intent.putExtra("Header", "Auxiliary Output Range Options");
                    startActivityForResult(intent, 6);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);

                }
                return true;
            }
        });


        // Read Configuration button
        root.findViewById(R.id.Read_Config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moduleConfigurator.loadConfig();
                loadConfig(root);
                applyRangeLimits(root);
                broadcastStatus(getResources().getString(R.string.Read_Success));
            }
        });


        // Write Configuration button
        root.findViewById(R.id.Write_Config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearAllFocus(true);
                if (moduleConfigurator.saveConfig()) {
                    broadcastStatus(getResources().getString(R.string.Config_Success));
                } else {
                    broadcastStatus(getResources().getString(R.string.Config_Fail));
                }
            }
        });

        return root;
    }


    // - Call back function for ActivityCustomList and the subsystem options.
    // - stores the selected option and its default scaling.
    // - refreshes the fragment view after choosing the option.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == 0) {  // Input Type changed

                // Get selected index and set active item
                inputType = (byte) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("INPUT_TYPE", inputType);

                applyRangeLimits(getView());

                switch (inputType) {

                    case 0:                             //+/- 60 VDC
                        scaleLow = -60;
                        scaleHigh = 60;
                        scaleLow2 = -60;
                        scaleHigh2 = 60;
                        break;
                    case 1:                             //+/- 40 VDC
                        scaleLow = -40;
                        scaleHigh = 40;
                        scaleLow2 = -40;
                        scaleHigh2 = 40;
                        break;
                    case 2:                             //+/- 20 VDC
                        scaleLow = -20;
                        scaleHigh = 20;
                        scaleLow2 = -20;
                        scaleHigh2 = 20;
                        break;
                    case 3:                             //+/- 10 VDC
                        scaleLow = -10;
                        scaleHigh = 10;
                        scaleLow2 = -10;
                        scaleHigh2 = 10;
                        break;
                    case 4:                             //+/- 5 VDC
                        scaleLow = -5;
                        scaleHigh = 5;
                        scaleLow2 = -5;
                        scaleHigh2 = 5;
                        break;
                    case 5:                            //+/- 1 VDC
                        scaleLow = -1;
                        scaleHigh = 1;
                        scaleLow2 = -1;
                        scaleHigh2 = 1;
                        break;
                }
                connection.deviceProperties.put("SCALE_LOW", scaleLow);
                connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
                connection.deviceProperties.put("SCALE_LOW2", scaleLow2);
                connection.deviceProperties.put("SCALE_HIGH2", scaleHigh2);
            }

            if (requestCode == 2) {  // iOut Type changed
                // Get selected index and set active item
                iOutType1 = (byte) data.getIntExtra("ReturnSelected", 0);

                switch (iOutType1) {

                    case 0:
                        outputLow = 0;
                        outputHigh = 0;
                        break;
                    case 1:                             //4 to 20mA
                        outputLow = 4;
                        outputHigh = 20;
                        break;
                    case 2:                             //0 to 20mA
                        outputLow = 0;
                        outputHigh = 20;
                        break;
                }
                if (iOutType1 != 0) {
                    vOutType1 = 4;
                    connection.deviceProperties.put("VOUT_TYPE_CH1", vOutType1);
                    connection.deviceProperties.put("SCALE_VOUT_LOW", (float) 0);
                    connection.deviceProperties.put("SCALE_VOUT_HIGH", (float) 0);
                }
                connection.deviceProperties.put("IOUT_TYPE_CH1", iOutType1);
                connection.deviceProperties.put("SCALE_IOUT_LOW", outputLow);
                connection.deviceProperties.put("SCALE_IOUT_HIGH", outputHigh);

                applyRangeLimits(getView());
            }

            if (requestCode == 3) {  // vOut Type changed
                // Get selected index and set active item
                vOutType1 = (byte) data.getIntExtra("ReturnSelected", 0);

                switch (vOutType1) {

                    case 0:                             //0 to 5V
                        outputLow = 0;
                        outputHigh = 5;
                        break;
                    case 1:                             //0 to 10V
                        outputLow = 0;
                        outputHigh = 10;
                        break;
                    case 2:                             //+-5V
                        outputLow = -5;
                        outputHigh = 5;
                        break;
                    case 3:                             //+-10V
                        outputLow = -10;
                        outputHigh = 10;
                        break;
                    case 4:
                        outputLow = 0;
                        outputHigh = 0;
                        break;
                }
                if (vOutType1 != 4) {
                    iOutType1 = 0;
                    connection.deviceProperties.put("IOUT_TYPE_CH1", iOutType1);
                    connection.deviceProperties.put("SCALE_IOUT_LOW", (float) 0);
                    connection.deviceProperties.put("SCALE_IOUT_HIGH", (float) 0);
                }
                connection.deviceProperties.put("VOUT_TYPE_CH1", vOutType1);
                connection.deviceProperties.put("SCALE_VOUT_LOW", outputLow);
                connection.deviceProperties.put("SCALE_VOUT_HIGH", outputHigh);

                applyRangeLimits(getView());
            }

            if (requestCode == 4) {  // iOut Type changed
                // Get selected index and set active item
                iOutType2 = (byte) data.getIntExtra("ReturnSelected", 0);

                switch (iOutType2) {

                    case 0:
                        outputLow2 = 0;
                        outputHigh2 = 0;
                        break;
                    case 1:                             //4 to 20mA
                        outputLow2 = 4;
                        outputHigh2 = 20;
                        break;
                    case 2:                             //0 to 20mA
                        outputLow2 = 0;
                        outputHigh2 = 20;
                        break;
                }
                if (iOutType2 != 0) {
                    vOutType2 = 4;
                    connection.deviceProperties.put("VOUT_TYPE_CH2", vOutType2);
                    connection.deviceProperties.put("SCALE_VOUT_LOW2", (float) 0);
                    connection.deviceProperties.put("SCALE_VOUT_HIGH2", (float) 0);
                }
                connection.deviceProperties.put("IOUT_TYPE_CH2", iOutType2);
                connection.deviceProperties.put("SCALE_IOUT_LOW2", outputLow2);
                connection.deviceProperties.put("SCALE_IOUT_HIGH2", outputHigh2);

                applyRangeLimits(getView());
            }

            if (requestCode == 5) {  // vOut Type changed
                // Get selected index and set active item
                vOutType2 = (byte) data.getIntExtra("ReturnSelected", 0);

                switch (vOutType2) {

                    case 0:                             //0 to 5V
                        outputLow2 = 0;
                        outputHigh2 = 5;
                        break;
                    case 1:                             //0 to 10V
                        outputLow2 = 0;
                        outputHigh2 = 10;
                        break;
                    case 2:                             //+-5V
                        outputLow2 = -5;
                        outputHigh2 = 5;
                        break;
                    case 3:                             //+-10V
                        outputLow2 = -10;
                        outputHigh2 = 10;
                        break;
                    case 4:
                        outputLow2 = 0;
                        outputHigh2 = 0;
                        break;
                }
                if (vOutType2 != 4) {
                    iOutType2 = 0;
                    connection.deviceProperties.put("IOUT_TYPE_CH2", iOutType2);
                    connection.deviceProperties.put("SCALE_IOUT_LOW2", (float) 0);
                    connection.deviceProperties.put("SCALE_IOUT_HIGH2", (float) 0);
                }
                connection.deviceProperties.put("VOUT_TYPE_CH2", vOutType2);
                connection.deviceProperties.put("SCALE_VOUT_LOW2", outputLow2);
                connection.deviceProperties.put("SCALE_VOUT_HIGH2", outputHigh2);

                applyRangeLimits(getView());
            }

            if (requestCode == 6) {  // Output Type changed
                // Get selected index and set active item
                outputType = (byte) data.getIntExtra("ReturnSelected", 0);

                switch (outputType) {

                    case 0:                             //-5 to 5V
                        outputLow = -5;
                        outputHigh = 5;
                        break;
                    case 1:                             //0 to 5V
                        outputLow = 0;
                        outputHigh = 5;
                        break;
                }

                connection.deviceProperties.put("OUTPUT_TYPE", outputType);
                connection.deviceProperties.put("SCALE_OUT_LOW", outputLow);
                connection.deviceProperties.put("SCALE_OUT_HIGH", outputHigh);

                applyRangeLimits(getView());
            }
        }
        loadConfig(getView());
    }


    // - Reads the firmware strings and the configuration unless already initialized.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        connection = (ConnectionManager) getActivity().getApplication();

        // If properties have not been retrieved from device, do so now
        // otherwise use previously retrieved device configuration
        if (!isInitialized()) {

            // Make sure not in simulation mode
            if (connection.deviceProperties.get("DEMO_MODE") == null) {

                // Read the firmware strings
                ByteBuffer buffer = connection.readFirmwareNumberCommand();
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                byte[] tempBuffer = new byte[9];
                String tempString = "";
                String firmwareString;

                buffer.position(3);
                for (int i = 0; i < 9; i++) {
                    tempBuffer[i] = buffer.get();
                }
                try {
                    tempString = new String(tempBuffer, "UTF-8");
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                }
                firmwareString = tempString.toString();
                firmwareString = firmwareString.replaceAll("\\u0000", "");
                connection.deviceProperties.put("FIRMWARE", firmwareString);

                buffer.position(12);
                for (int i = 0; i < 9; i++) {
                    tempBuffer[i] = buffer.get();
                }
                try {
                    tempString = new String(tempBuffer, "UTF-8");
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                }
                firmwareString = tempString.toString();
                firmwareString = firmwareString.replaceAll("\\u0000", "");
                connection.deviceProperties.put("uBFIRMWARE", firmwareString);

            }

            moduleConfigurator.loadConfig();
            connection.deviceProperties.put("INITIALIZED", true);
        }
    }


    // - Hides the soft keyboard once the activity is created.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Close keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

    }


    // Clears field focus when the fragment stops being visible to the user.
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isResumed() && !isVisibleToUser) {
            clearAllFocus(false);
        }
    }


    // Reloads the configuration on resume, or leaves when no device is connected.
    @Override
    public void onResume() {
        super.onResume();
        paused = false;

        if (connection.deviceProperties.get("DEVICE_NAME") == null) {
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            suppressFocusClear = true;
            loadConfig(getView());
            applyRangeLimits(getView());
            suppressFocusClear = false;
        }
    }


    // Marks the fragment as paused so focus listeners skip reloading the view.
    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

}
