package com.galtatec.calibration14;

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

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public class UbspUb34ConfigFragment extends Fragment {

    private ConnectionManager connection;
    private static final DeviceConfigSync tempConverter = new DeviceConfigSync();
    private static boolean paused = false;
    private static boolean updating = false;

    // device properties
    private EditText inputZeroLabel;
    private EditText inputFullLabel;
    private EditText inputZeroLabel2;
    private EditText inputFullLabel2;
    private EditText outputZeroLabel;
    private EditText outputFullLabel;
    private EditText outputZeroLabel2;
    private EditText outputFullLabel2;
    private EditText auxInputZeroLabel;
    private EditText auxInputFullLabel;
    private EditText auxOutputZeroLabel;
    private EditText auxOutputFullLabel;
    private EditText tagNameBox;
    private byte inputType;
    private byte outputType;
    private byte ioutType1;
    private byte voutType1;
    private byte ioutType2;
    private byte voutType2;
    private short breakDirection;
    private short temperatureUnit;
    private float scaleLow;
    private float scaleHigh;
    private float scaleLow2;
    private float scaleHigh2;
    private float outputLow1;
    private float outputHigh1;
    private float outputLow2;
    private float outputHigh2;
    private float auxInputHigh;
    private float auxInputLow;
    private float scaleOutLow;
    private float scaleOutHigh;
    private String tagName = "";
    private Switch auxOutSwitch;
    private boolean auxOutEnabled;
    private String[] options;
    private String ubFirmware = "";


    /**
     * Gets all edittext control values and updates the user configuration structure.
     */
    private void saveFields()
    {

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


        //floats
        scaleLow = readFloat(inputZeroLabel);
        scaleHigh = readFloat(inputFullLabel);
        auxInputLow = readFloat(auxInputZeroLabel);
        auxInputHigh = readFloat(auxInputFullLabel);
        scaleLow2 = readFloat(inputZeroLabel2);
        scaleHigh2 = readFloat(inputFullLabel2);
        outputLow1 = readFloat(outputZeroLabel);
        outputHigh1 = readFloat(outputFullLabel);
        scaleOutLow = readFloat(auxOutputZeroLabel);
        scaleOutHigh = readFloat(auxOutputFullLabel);
        outputLow2 = readFloat(outputZeroLabel2);
        outputHigh2 = readFloat(outputFullLabel2);

        //strings
        tagName = tagNameBox.getText().toString();
        connection.deviceProperties.put("TAGNAME", tagName);

        if(auxOutEnabled == false) {
            connection.deviceProperties.put("SCALE_LOW", scaleLow);
            connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
        }else{
            connection.deviceProperties.put("SCALE_LOW", auxInputLow);
            connection.deviceProperties.put("SCALE_HIGH", auxInputHigh);
        }

        connection.deviceProperties.put("SCALE_LOW2", scaleLow2);
        connection.deviceProperties.put("SCALE_HIGH2", scaleHigh2);
        connection.deviceProperties.put("SCALE_OUT_LOW", scaleOutLow);
        connection.deviceProperties.put("SCALE_OUT_HIGH", scaleOutHigh);
        if(ioutType1 > 0 || (ioutType1 > 0 && voutType1 < 4)){
            connection.deviceProperties.put("SCALE_IOUT_LOW", outputLow1);
            connection.deviceProperties.put("SCALE_IOUT_HIGH", outputHigh1);
        }else{
            connection.deviceProperties.put("SCALE_VOUT_LOW", outputLow1);
            connection.deviceProperties.put("SCALE_VOUT_HIGH", outputHigh1);
        }
        if(ioutType2 > 0 || (ioutType2 > 0 && voutType2 < 4)){
            connection.deviceProperties.put("SCALE_IOUT_LOW2", outputLow2);
            connection.deviceProperties.put("SCALE_IOUT_HIGH2", outputHigh2);
        }else{
            connection.deviceProperties.put("SCALE_VOUT_LOW2", outputLow2);
            connection.deviceProperties.put("SCALE_VOUT_HIGH2", outputHigh2);
        }
    }

    /**
     * Checks if the device configuration has been initialized.
     *
     * @return boolean
     */
    private boolean isInitialized() {
        connection = ((ConnectionManager) this.getActivity().getApplication());
        return connection.deviceProperties.get("INITIALIZED") != null;
    }

    /**
     * Parses out a floating point value from a specified edittext component.
     *
     * @param editText.
     * @return float
     */
    private float readFloat(EditText editText){
        float value = 0;
        try { value = Float.valueOf(editText.getText().toString().replace(',', '.')); }
        catch (NumberFormatException e) { };
        return value;
    }

    /**
     * Reloads the stored configuration values and refreshes all view components.
     *
     */
    private void refreshView(View rootView){

        //get latest config values stored into global parameter hashmap
        inputType = (byte) connection.deviceProperties.get("INPUT_TYPE");
        ioutType1 = (byte) connection.deviceProperties.get("IOUT_TYPE_CH1");
        voutType1 = (byte) connection.deviceProperties.get("VOUT_TYPE_CH1");
        ioutType2 = (byte) connection.deviceProperties.get("IOUT_TYPE_CH2");
        voutType2 = (byte) connection.deviceProperties.get("VOUT_TYPE_CH2");
        outputType = (byte) connection.deviceProperties.get("OUTPUT_TYPE");
        scaleLow = (float) connection.deviceProperties.get("SCALE_LOW");
        scaleHigh = (float) connection.deviceProperties.get("SCALE_HIGH");
        scaleLow2 = (float) connection.deviceProperties.get("SCALE_LOW2");
        scaleHigh2 = (float) connection.deviceProperties.get("SCALE_HIGH2");
        tagName = (String) connection.deviceProperties.get("TAGNAME");
        scaleOutLow = (float) connection.deviceProperties.get("SCALE_OUT_LOW");
        scaleOutHigh = (float) connection.deviceProperties.get("SCALE_OUT_HIGH");
        temperatureUnit = (short) connection.deviceProperties.get("TEMPERATURE_UNIT");
        breakDirection = (short) connection.deviceProperties.get("BREAK_DIRECTION");

        if(((Switch)rootView.findViewById(R.id.Aux_Out_En)).isChecked())
            auxOutEnabled = true;
        else
            auxOutEnabled = false;

        //enable either the aux fields or the input fields
        if(auxOutEnabled) {
            TextView textTemp = (TextView) rootView.findViewById(R.id.AuxInput_Zero_Label);
            for (int loop = 0; loop < 4; loop++) {
                if (loop == 0)
                    textTemp = (TextView) rootView.findViewById(R.id.AuxInput_Zero_Label);
                if (loop == 1)
                    textTemp = (TextView) rootView.findViewById(R.id.AuxInput_Full_Label);
                if (loop == 2)
                    textTemp = (TextView) rootView.findViewById(R.id.AuxOutput_Zero_Label);
                if (loop == 3)
                    textTemp = (TextView) rootView.findViewById(R.id.AuxOutput_Full_Label);
                textTemp.setEnabled(true);
            }

            for (int loop = 0; loop < 2; loop++) {
                if (loop == 0)
                    textTemp = (TextView) rootView.findViewById(R.id.Input_Zero_Label);
                if (loop == 1)
                    textTemp = (TextView) rootView.findViewById(R.id.Input_Full_Label);
                textTemp.setEnabled(false);
            }

            ((RelativeLayout) rootView.findViewById(R.id.Aux_Out_Button)).setEnabled(true);

        }else {
            TextView textTemp = (TextView) rootView.findViewById(R.id.AuxInput_Zero_Label);
            for (int loop = 0; loop < 4; loop++) {
                if (loop == 0)
                    textTemp = (TextView) rootView.findViewById(R.id.AuxInput_Zero_Label);
                if (loop == 1)
                    textTemp = (TextView) rootView.findViewById(R.id.AuxInput_Full_Label);
                if (loop == 2)
                    textTemp = (TextView) rootView.findViewById(R.id.AuxOutput_Zero_Label);
                if (loop == 3)
                    textTemp = (TextView) rootView.findViewById(R.id.AuxOutput_Full_Label);
                textTemp.setEnabled(false);
            }

            for (int loop = 0; loop < 2; loop++) {
                if (loop == 0)
                    textTemp = (TextView) rootView.findViewById(R.id.Input_Zero_Label);
                if (loop == 1)
                    textTemp = (TextView) rootView.findViewById(R.id.Input_Full_Label);
                textTemp.setEnabled(true);
            }

            ((RelativeLayout) rootView.findViewById(R.id.Aux_Out_Button)).setEnabled(false);
        }

        //load output scales of the active output type
        if(ioutType1 > 0 || (ioutType1 > 0 && voutType1 < 4)){
            outputLow1 = (float) connection.deviceProperties.get("SCALE_IOUT_LOW");
            outputHigh1 = (float) connection.deviceProperties.get("SCALE_IOUT_HIGH");
        }else{
            outputLow1 = (float) connection.deviceProperties.get("SCALE_VOUT_LOW");
            outputHigh1 = (float) connection.deviceProperties.get("SCALE_VOUT_HIGH");
        }
        if(ioutType2 > 0 || (ioutType2 > 0 && voutType2 < 4)){
            outputLow2 = (float) connection.deviceProperties.get("SCALE_IOUT_LOW2");
            outputHigh2 = (float) connection.deviceProperties.get("SCALE_IOUT_HIGH2");
        }else{
            outputLow2 = (float) connection.deviceProperties.get("SCALE_VOUT_LOW2");
            outputHigh2 = (float) connection.deviceProperties.get("SCALE_VOUT_HIGH2");
        }

        //set spinner selections list for string interpretation
        Resources res = this.getResources();
        if(connection.deviceProperties.get("uBFIRMWARE") != null) {
            ubFirmware = (String) connection.deviceProperties.get("uBFIRMWARE");
            if(ubFirmware.equals("9300-267A")) {
                options = res.getStringArray(R.array.Input_Type_uB47_RevA);
            }else{
                options = res.getStringArray(R.array.Input_Type_uB47);
            }

        }else{
            options = res.getStringArray(R.array.Input_Type_uB47);
        }

        //spinner selections
        TextView textTemp = (TextView) rootView.findViewById(R.id.Input_Type_TextView);
        textTemp.setText(options[inputType]);
        options = res.getStringArray(R.array.Output_Break_uB37);
        textTemp = (TextView) rootView.findViewById(R.id.Output_Break_TextView);
        textTemp.setText(options[breakDirection]);
        options = res.getStringArray(R.array.Temp_Units_uB34);
        textTemp = (TextView) rootView.findViewById(R.id.Temp_Units_TextView);
        textTemp.setText(options[temperatureUnit]);
        options = res.getStringArray(R.array.uBSP_IOUT_Options);
        textTemp = (TextView) rootView.findViewById(R.id.iOUT_Range_TextView);
        textTemp.setText(options[ioutType1]);
        options = res.getStringArray(R.array.uBSP_VOUT_Options);
        textTemp = (TextView) rootView.findViewById(R.id.vOUT_Range_TextView);
        textTemp.setText(options[voutType1]);
        options = res.getStringArray(R.array.uBSP_IOUT_Options);
        textTemp = (TextView) rootView.findViewById(R.id.iOUT2_Range_TextView);
        textTemp.setText(options[ioutType2]);
        options = res.getStringArray(R.array.uBSP_VOUT_Options);
        textTemp = (TextView) rootView.findViewById(R.id.vOUT2_Range_TextView);
        textTemp.setText(options[voutType2]);
        options = res.getStringArray(R.array.Output_Type_UB);
        textTemp = (TextView) rootView.findViewById(R.id.AuxOut_Range_TextView);
        textTemp.setText(options[outputType]);
        options = res.getStringArray(R.array.Poll_Units_uB34);

        //input unit labels
        for (int loop = 0; loop < 6; loop++) {
            if (loop == 0)
                textTemp = ((TextView) rootView.findViewById(R.id.Input_Zero_Unit_Label));
            else if (loop == 1)
                textTemp = ((TextView) rootView.findViewById(R.id.Input_Full_Unit_Label));
            else if (loop == 2)
                textTemp = ((TextView) rootView.findViewById(R.id.Input_Zero_Unit_Label2));
            else if (loop == 3)
                textTemp = ((TextView) rootView.findViewById(R.id.Input_Full_Unit_Label2));
            else if (loop == 4)
                textTemp = ((TextView) rootView.findViewById(R.id.AuxInput_Zero_Unit_Label));
            else if (loop == 5)
                textTemp = ((TextView) rootView.findViewById(R.id.AuxInput_Full_Unit_Label));
            textTemp.setText(options[temperatureUnit]);
        }

        //output unit labels
        options = res.getStringArray(R.array.Output_Units_uBSP);
        for (int loop = 0; loop < 2; loop++) {
            if (loop == 0)
                textTemp = ((TextView) rootView.findViewById(R.id.AuxOutput_Zero_Unit_Label));
            else if (loop == 1)
                textTemp = ((TextView) rootView.findViewById(R.id.AuxOutput_Full_Unit_Label));
            textTemp.setText(options[1]);
        }

        for (int loop = 0; loop < 2; loop++) {
            if (loop == 0)
                textTemp = ((TextView) rootView.findViewById(R.id.Output_Zero_Unit_Label));
            else if (loop == 1)
                textTemp = ((TextView) rootView.findViewById(R.id.Output_Full_Unit_Label));
            if(ioutType1 > 0 || (ioutType1 > 0 && voutType1 < 4))
                textTemp.setText(options[0]);
            else
                textTemp.setText(options[1]);

        }

        for (int loop = 0; loop < 2; loop++) {
            if (loop == 0)
                textTemp = ((TextView) rootView.findViewById(R.id.Output_Zero_Unit_Label2));
            else if (loop == 1)
                textTemp = ((TextView) rootView.findViewById(R.id.Output_Full_Unit_Label2));
            if(ioutType2 > 0 || (ioutType2 > 0 && voutType2 < 4))
                textTemp.setText(options[0]);
            else
                textTemp.setText(options[1]);
        }

        //edit boxes
        String num = String.format(Locale.getDefault(),"%.3f", scaleLow);
        inputZeroLabel = (EditText) rootView.findViewById(R.id.Input_Zero_Label);
        inputZeroLabel.setText("" + num);


        String num2 = String.format(Locale.getDefault(),"%.3f", scaleLow);
        auxInputZeroLabel = (EditText) rootView.findViewById(R.id.AuxInput_Zero_Label);
        auxInputZeroLabel.setText("" + num2);


        num = String.format(Locale.getDefault(),"%.3f", scaleHigh);
        inputFullLabel = (EditText) rootView.findViewById(R.id.Input_Full_Label);
        inputFullLabel.setText("" + num);

        num2 = String.format(Locale.getDefault(),"%.3f", scaleHigh);
        auxInputFullLabel = (EditText) rootView.findViewById(R.id.AuxInput_Full_Label);
        auxInputFullLabel.setText("" + num2);


        num = String.format(Locale.getDefault(),"%.3f", scaleLow2);
        inputZeroLabel2 = (EditText) rootView.findViewById(R.id.Input_Zero_Label2);
        inputZeroLabel2.setText("" + num);

        num = String.format(Locale.getDefault(),"%.3f", scaleHigh2);
        inputFullLabel2 = (EditText) rootView.findViewById(R.id.Input_Full_Label2);
        inputFullLabel2.setText("" + num);

        num = String.format(Locale.getDefault(),"%.3f", outputLow1);
        outputZeroLabel = (EditText) rootView.findViewById(R.id.Output_Zero_Label);
        outputZeroLabel.setText("" + num);

        num = String.format(Locale.getDefault(),"%.3f", outputHigh1);
        outputFullLabel = (EditText) rootView.findViewById(R.id.Output_Full_Label);
        outputFullLabel.setText("" + num);


        num = String.format(Locale.getDefault(),"%.3f", outputLow2);
        outputZeroLabel2 = (EditText) rootView.findViewById(R.id.Output_Zero_Label2);
        outputZeroLabel2.setText("" + num);

        num = String.format(Locale.getDefault(),"%.3f", outputHigh2);
        outputFullLabel2 = (EditText) rootView.findViewById(R.id.Output_Full_Label2);
        outputFullLabel2.setText("" + num);

        num = String.format(Locale.getDefault(),"%.3f", scaleOutLow);
        auxOutputZeroLabel = (EditText) rootView.findViewById(R.id.AuxOutput_Zero_Label);
        auxOutputZeroLabel.setText("" + num);

        num = String.format(Locale.getDefault(),"%.3f", scaleOutHigh);
        auxOutputFullLabel = (EditText) rootView.findViewById(R.id.AuxOutput_Full_Label);
        auxOutputFullLabel.setText("" + num);

        String tagString = String.format(Locale.getDefault(), "%s", tagName);
        tagNameBox = (EditText) rootView.findViewById(R.id.TagName_EditBox);
        tagNameBox.setText("" + tagString);

    }

    /**
     * Readjust minimum and maximum input/output scales based on current temperature units and range.
     *
     * @param View rootView - the currently visible view.
     * @param boolean rescale - should the recomputed input range be stored as the scales or not.
     */
    private void computeScales(View rootView, boolean rescale) {

        float inputMax = 0;
        float inputMin = 0;
        float outputMax = 0;
        float outputMin = 0;
        float delta = 0;

        // set input range
        switch (inputType) {
            case 0:
                inputMax = 760;
                inputMin = -210;
                break;
            case 1:
                inputMax = 1372;
                inputMin = -200;
                break;
            case 2:
                inputMax = 400;
                inputMin = -260;
                break;
            case 3:
                inputMax = 1768;
                inputMin = -50;
                break;
            case 4:
                inputMax = 1768;
                inputMin = -50;
                break;
            case 5:
                inputMax = 1000;
                inputMin = -200;
                break;
            default:
                break;
        }

        inputMax = (float) tempConverter.convertTemperature(inputMax, 0, temperatureUnit);
        inputMin = (float) tempConverter.convertTemperature(inputMin, 0, temperatureUnit);

        delta = (inputMax - inputMin) * .1f;
        inputMax = inputMax + delta;
        inputMin = inputMin - delta;

        if(rescale) {
            scaleHigh = inputMax;
            scaleLow = inputMin;
            scaleHigh2 = inputMax;
            scaleLow2 = inputMin;
            connection.deviceProperties.put("SCALE_LOW", scaleLow);
            connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
            connection.deviceProperties.put("SCALE_LOW", scaleLow2);
            connection.deviceProperties.put("SCALE_HIGH", scaleHigh2);
        }

        setRangeListener((EditText) rootView.findViewById(R.id.Input_Zero_Label), inputMin, inputMax);
        setRangeListener((EditText) rootView.findViewById(R.id.Input_Full_Label), inputMin, inputMax);

        setRangeListener((EditText) rootView.findViewById(R.id.Input_Zero_Label2), inputMin, inputMax);
        setRangeListener((EditText) rootView.findViewById(R.id.Input_Full_Label2), inputMin, inputMax);

        setRangeListener((EditText) rootView.findViewById(R.id.AuxInput_Zero_Label), inputMin, inputMax);
        setRangeListener((EditText) rootView.findViewById(R.id.AuxInput_Full_Label), inputMin, inputMax);

        // unmatched output ranges keep the input range
        outputMax = inputMax;
        outputMin = inputMin;

        if(ioutType1 > 0 || (ioutType1 > 0 && voutType1 < 4)) {  //current
            switch (ioutType1) {
                case 0:
                    break;
                case 1:
                    outputMax = 20;
                    outputMin = 4;
                    break;
                case 2:
                    outputMax = 20;
                    outputMin = 0;
                    break;
                default:
                    break;
            }
        }else{ //voltage
            switch (voutType1) {
                case 0:
                    outputMax = 5;
                    outputMin = 0;
                    break;
                case 1:
                    outputMax = 10;
                    outputMin = 0;
                    break;
                case 2:
                    outputMax = 5;
                    outputMin = -5;
                    break;
                case 3:
                    outputMax = 10;
                    outputMin = -10;
                    break;
                default:
                    break;
            }
        }

        delta = (outputMax - outputMin) * .1f;
        outputMax = outputMax + delta;
        outputMin = outputMin - delta;

        setRangeListener((EditText) rootView.findViewById(R.id.Output_Zero_Label), outputMin, outputMax);
        setRangeListener((EditText) rootView.findViewById(R.id.Output_Full_Label), outputMin, outputMax);

        if(ioutType2 > 0 || (ioutType2 > 0 && voutType2 < 4)) { //current
            switch (ioutType2) {
                case 0:
                    break;
                case 1:
                    outputMax = 20;
                    outputMin = 4;
                    break;
                case 2:
                    outputMax = 20;
                    outputMin = 0;
                    break;
                default:
                    break;
            }
        }else{ //voltage
            switch (voutType2) {
                case 0:
                    outputMax = 5;
                    outputMin = 0;
                    break;
                case 1:
                    outputMax = 10;
                    outputMin = 0;
                    break;
                case 2:
                    outputMax = 5;
                    outputMin = -5;
                    break;
                case 3:
                    outputMax = 10;
                    outputMin = -10;
                    break;
                default:
                    break;
            }
        }

        delta = (outputMax - outputMin) * .1f;
        outputMax = outputMax + delta;
        outputMin = outputMin - delta;

        setRangeListener((EditText) rootView.findViewById(R.id.Output_Zero_Label2), outputMin, outputMax);
        setRangeListener((EditText) rootView.findViewById(R.id.Output_Full_Label2), outputMin, outputMax);

        switch (outputType) {
            case 0:
                outputMax = 5;
                outputMin = -5;
                break;
            case 1:
                outputMax = 5;
                outputMin = 0;
                break;
            default:
                break;
        }

        delta = (outputMax - outputMin) * .1f;
        outputMax = outputMax + delta;
        outputMin = outputMin - delta;

        setRangeListener((EditText) rootView.findViewById(R.id.AuxOutput_Zero_Label), outputMin, outputMax);
        setRangeListener((EditText) rootView.findViewById(R.id.AuxOutput_Full_Label), outputMin, outputMax);

        setOptionalRangeListener((EditText) rootView.findViewById(R.id.TagName_EditBox), 0,0, false);

    }


    /**
     * Sets an on focus change listener for an edit box that will limit the scale to the max
     * and mins.
     *  @param EditText that is passed.
     * @param float low.
     * @param float high.

     */
    private void setRangeListener(final EditText editText, final float low, final float high) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean focused)
            {
                float value;
                String num;

                float scaleLow = low;
                float scaleHigh = high;

                if (!focused) {
                    value = readFloat(editText);
                    if (value < scaleLow) {
                        num = Float.toString(scaleLow);
                        editText.setText(num);
                    }

                    if (value > scaleHigh) {
                        num = Float.toString(scaleHigh);
                        editText.setText(num);

                    }
                    saveFields();
                    if (!paused)
                        refreshView(getView());
                }
            }
        });
    }

    /**
     * Sets an on focus change listener for an edit box that saves its value and, if indicated,
     * limits it to the given bounds.
     *
     * @param EditText that is passed.
     * @param float low.
     * @param float high.
     * @param should constraints be enforced.

     */
    private void setOptionalRangeListener(final EditText editText, final float low, final float high, final boolean limit) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean focused)
            {
                float value;
                String num;

                final float scaleLow = low;
                final float scaleHigh = high;

                if (!focused) {
                    value = readFloat(editText);

                    if(limit) {
                        if (value < scaleLow) {
                            num = Float.toString(scaleLow);
                            editText.setText(num);
                        }

                        if (value > scaleHigh) {
                            num = Float.toString(scaleHigh);
                            editText.setText(num);
                        }
                    }
                    saveFields();

                    if(!updating && connection.deviceProperties.get("DEVICE_NAME") != null) {

                    }

                    if (!paused)
                        refreshView(getView());
                }
            }
        });
    }

    /**
     * Clears focus from all edit boxes.  The parameter is held in the updating flag while the
     * focus is cleared.
     *
     * @param boolean threaded.

     */
    private void clearAllFocus(boolean threaded){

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

        updating = threaded;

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

        updating = false;

    }

    /**
     * When button transitions from not clicked to a clicked state, appropriate color is changed.
     *
     * @param view     active button view.
     * @param MotionEvent
     *
     * @return boolean, true if motion event ended inside view.
     */
    private boolean handleTouchHighlight(View v, MotionEvent event) {
        boolean releasedInside = false;

        //commit pending edit box values
        clearAllFocus(true);

        int action = event.getActionMasked();
        Rect r = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

        switch(action) {
            case (MotionEvent.ACTION_DOWN) :
            case (MotionEvent.ACTION_POINTER_DOWN) :
                v.setBackgroundColor(0xFF33CCFF);
                break;

            case (MotionEvent.ACTION_UP) :
            case (MotionEvent.ACTION_POINTER_UP) :
                v.setBackgroundColor(0xFFFFFFFF);
                if (r.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                    releasedInside = true;
                }else {
                    releasedInside = false;
                }
                break;

            case (MotionEvent.ACTION_MOVE) :
                if (!r.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                    v.setBackgroundColor(0xFFFFFFFF);
                }
                break;

            case (MotionEvent.ACTION_CANCEL) :
                v.setBackgroundColor(0xFFFFFFFF);
                break;

            default :
                break;
        }
        return releasedInside;
    }

    /**
     * Broadcasts a status message.
     *
     * @param String message.

     */
    private void sendStatus(String message)
    {
        Intent toastIntent = new Intent("com.galtatec.intent.STATUS");
        toastIntent.putExtra("STATUS", message);
        getActivity().sendBroadcast(toastIntent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_ubsp_ub34_config, container, false);


        if(connection.deviceProperties.get("DEVICE_NAME") != null)
            refreshView(rootView);

        computeScales(rootView, false);

        rootView.findViewById(R.id.Input_Type_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleTouchHighlight(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    if(connection.deviceProperties.get("uBFIRMWARE") != null) {
                        ubFirmware = (String) connection.deviceProperties.get("uBFIRMWARE");
                        if(ubFirmware.equals("9300-267A")) {
                            intent.putExtra("StringListId", R.array.Input_Type_uB47_RevA);
                        }else{
                            intent.putExtra("StringListId", R.array.Input_Type_uB47);
                        }

                    }else{
                        intent.putExtra("StringListId", R.array.Input_Type_uB47);
                    }
                    intent.putExtra("SelectedItem", (int) inputType);
                    intent.putExtra("Header", "Input Type Options");
                    startActivityForResult(intent, 0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        rootView.findViewById(R.id.Output_Break_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleTouchHighlight(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Output_Break_uB37);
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
            public boolean onTouch(View v, MotionEvent event) {
                if (handleTouchHighlight(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Temp_Units_uB34);
                    intent.putExtra("SelectedItem", (int) temperatureUnit);
                    intent.putExtra("Header", "Temperature Unit Options");
                    startActivityForResult(intent, 7);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        rootView.findViewById(R.id.iOUT_Range_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleTouchHighlight(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.uBSP_IOUT_Options);
                    intent.putExtra("SelectedItem", (int) ioutType1);
                    intent.putExtra("Header", "Current Output Range Options");
                    startActivityForResult(intent, 2);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        rootView.findViewById(R.id.vOUT_Range_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleTouchHighlight(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.uBSP_VOUT_Options);
                    intent.putExtra("SelectedItem", (int) voutType1);
                    intent.putExtra("Header", "Voltage Output Range Options");
                    startActivityForResult(intent, 3);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        rootView.findViewById(R.id.iOUT2_Range_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleTouchHighlight(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.uBSP_IOUT_Options);
                    intent.putExtra("SelectedItem", (int) ioutType2);
                    intent.putExtra("Header", "Current Output Range Options");
                    startActivityForResult(intent, 4);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        rootView.findViewById(R.id.vOUT2_Range_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleTouchHighlight(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.uBSP_VOUT_Options);
                    intent.putExtra("SelectedItem", (int) voutType2);
                    intent.putExtra("Header", "Voltage Output Range Options");
                    startActivityForResult(intent, 5);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        auxOutSwitch = (Switch) rootView.findViewById(R.id.Aux_Out_En);

        auxOutSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked) {

                    auxOutEnabled = true;
                    TextView textTemp = (TextView) rootView.findViewById(R.id.AuxInput_Zero_Label);
                    for (int loop = 0; loop < 4; loop++) {
                        if (loop == 0)
                            textTemp = (TextView) rootView.findViewById(R.id.AuxInput_Zero_Label);
                        if (loop == 1)
                            textTemp = (TextView) rootView.findViewById(R.id.AuxInput_Full_Label);
                        if (loop == 2)
                            textTemp = (TextView) rootView.findViewById(R.id.AuxOutput_Zero_Label);
                        if (loop == 3)
                            textTemp = (TextView) rootView.findViewById(R.id.AuxOutput_Full_Label);
                        textTemp.setEnabled(true);
                    }

                    for (int loop = 0; loop < 2; loop++) {
                        if (loop == 0)
                            textTemp = (TextView) rootView.findViewById(R.id.Input_Zero_Label);
                        if (loop == 1)
                            textTemp = (TextView) rootView.findViewById(R.id.Input_Full_Label);
                        textTemp.setEnabled(false);
                    }

                }else{

                    auxOutEnabled = false;
                    TextView textTemp = (TextView) rootView.findViewById(R.id.AuxInput_Zero_Label);
                    for (int loop = 0; loop < 4; loop++) {
                        if (loop == 0)
                            textTemp = (TextView) rootView.findViewById(R.id.AuxInput_Zero_Label);
                        if (loop == 1)
                            textTemp = (TextView) rootView.findViewById(R.id.AuxInput_Full_Label);
                        if (loop == 2)
                            textTemp = (TextView) rootView.findViewById(R.id.AuxOutput_Zero_Label);
                        if (loop == 3)
                            textTemp = (TextView) rootView.findViewById(R.id.AuxOutput_Full_Label);
                        textTemp.setEnabled(false);
                    }

                    for (int loop = 0; loop < 2; loop++) {
                        if (loop == 0)
                            textTemp = (TextView) rootView.findViewById(R.id.Input_Zero_Label);
                        if (loop == 1)
                            textTemp = (TextView) rootView.findViewById(R.id.Input_Full_Label);
                        textTemp.setEnabled(true);
                    }
                }
                refreshView(rootView);
            }
        });



        rootView.findViewById(R.id.Aux_Out_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleTouchHighlight(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Output_Type_UB);
                    intent.putExtra("SelectedItem", (int) outputType);
                    intent.putExtra("Header", "Auxiliary Output Range Options");
                    startActivityForResult(intent, 8);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        rootView.findViewById(R.id.Read_Config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tempConverter.loadConfig();
                refreshView(rootView);
                computeScales(rootView, false);
                sendStatus(getResources().getString(R.string.Read_Success));
            }
        });

        rootView.findViewById(R.id.Write_Config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAllFocus(true);
                if (tempConverter.saveConfig()) {
                    sendStatus(getResources().getString(R.string.Config_Success));
                } else {
                    sendStatus(getResources().getString(R.string.Config_Fail));
                }
            }
        });

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == 0) {
                inputType = (byte) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("INPUT_TYPE", inputType);
                computeScales(getView(), true);
                switch (inputType) {
                    case 0:
                        scaleLow = -210;
                        scaleHigh = 760;
                        scaleLow2 = -210;
                        scaleHigh2 = 760;
                        break;
                    case 1:
                        scaleLow = -200;
                        scaleHigh = 1372;
                        scaleLow2 = -200;
                        scaleHigh2 = 1372;
                        break;
                    case 2:
                        scaleLow = -260;
                        scaleHigh = 400;
                        scaleLow2 = -260;
                        scaleHigh2 = 400;
                        break;
                    case 3:
                        scaleLow = -50;
                        scaleHigh = 1768;
                        scaleLow2 = -50;
                        scaleHigh2 = 1768;
                        break;
                    case 4:
                        scaleLow = -50;
                        scaleHigh = 1768;
                        scaleLow2 = -50;
                        scaleHigh2 = 1768;
                        break;
                    case 5:
                        scaleLow = -200;
                        scaleHigh = 1000;
                        scaleLow2 = -200;
                        scaleHigh2 = 1000;
                        break;
                    default:
                        break;
                }

                temperatureUnit = (short) connection.deviceProperties.get("TEMPERATURE_UNIT");
                if (temperatureUnit == 1) {  //convert the default scale values from unit 0 to the selected unit
                    scaleLow = (float) tempConverter.convertTemperature(scaleLow, 0, temperatureUnit);
                    scaleHigh = (float) tempConverter.convertTemperature(scaleHigh, 0, temperatureUnit);
                    scaleLow2 = (float) tempConverter.convertTemperature(scaleLow2, 0, temperatureUnit);
                    scaleHigh2 = (float) tempConverter.convertTemperature(scaleHigh2, 0, temperatureUnit);
                }

                connection.deviceProperties.put("SCALE_LOW", scaleLow);
                connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
                connection.deviceProperties.put("SCALE_LOW2", scaleLow2);
                connection.deviceProperties.put("SCALE_HIGH2", scaleHigh2);

            }


            if (requestCode == 6) {
                breakDirection = (short) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("BREAK_DIRECTION", breakDirection);
            }

            if (requestCode == 7) {
                short oldUnit = temperatureUnit;
                temperatureUnit = (short) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("TEMPERATURE_UNIT", temperatureUnit);
                computeScales(getView(), true);
                inputZeroLabel = (EditText) getView().findViewById(R.id.Input_Zero_Label);
                inputFullLabel = (EditText) getView().findViewById(R.id.Input_Full_Label);
                inputZeroLabel2 = (EditText) getView().findViewById(R.id.Input_Zero_Label2);
                inputFullLabel2 = (EditText) getView().findViewById(R.id.Input_Full_Label2);

                double low = tempConverter.convertTemperature(readFloat(inputZeroLabel), oldUnit, temperatureUnit);
                double high = tempConverter.convertTemperature(readFloat(inputFullLabel), oldUnit, temperatureUnit);
                double low2 = tempConverter.convertTemperature(readFloat(inputZeroLabel2), oldUnit, temperatureUnit);
                double high2 = tempConverter.convertTemperature(readFloat(inputFullLabel2), oldUnit, temperatureUnit);
                scaleLow = (float) low;
                scaleHigh = (float) high;
                scaleLow2 = (float) low2;
                scaleHigh2 = (float) high2;
                connection.deviceProperties.put("SCALE_LOW", scaleLow);
                connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
                connection.deviceProperties.put("SCALE_LOW2", scaleLow2);
                connection.deviceProperties.put("SCALE_HIGH2", scaleHigh2);
                connection.deviceProperties.put("SETPOINT", (float) tempConverter.convertTemperature((Float) connection.deviceProperties.get("SETPOINT"), oldUnit, temperatureUnit));
                float deadband = (Float) connection.deviceProperties.get("DEADBAND");
                if (temperatureUnit == 1)
                    deadband = 9 * deadband / 5;
                if (oldUnit == 1)
                    deadband = 5 * deadband / 9;
                connection.deviceProperties.put("DEADBAND", deadband);
            }


            if (requestCode == 2) {
                ioutType1 = (byte) data.getIntExtra("ReturnSelected", 0);
                switch (ioutType1) {
                    case 0:
                        outputLow1 = 0;
                        outputHigh1 = 0;
                        break;
                    case 1:
                        outputLow1 = 4;
                        outputHigh1 = 20;
                        break;
                    case 2:
                        outputLow1 = 0;
                        outputHigh1 = 20;
                        break;
                    default:
                        break;
                }

                if (ioutType1 != 0) {
                    voutType1 = 4;
                    //voltage output unused while current output is selected
                    connection.deviceProperties.put("VOUT_TYPE_CH1", voutType1);
                    connection.deviceProperties.put("SCALE_VOUT_LOW", 0.0f);
                    connection.deviceProperties.put("SCALE_VOUT_HIGH", 0.0f);
                }

                connection.deviceProperties.put("IOUT_TYPE_CH1", ioutType1);
                connection.deviceProperties.put("SCALE_IOUT_LOW", outputLow1);
                connection.deviceProperties.put("SCALE_IOUT_HIGH", outputHigh1);

                computeScales(getView(), false);
            }

            if (requestCode == 3) {
                voutType1 = (byte) data.getIntExtra("ReturnSelected", 0);
                switch (voutType1) {
                    case 0:
                        outputLow1 = 0;
                        outputHigh1 = 5;
                        break;
                    case 1:
                        outputLow1 = 0;
                        outputHigh1 = 10;
                        break;
                    case 2:
                        outputLow1 = -5;
                        outputHigh1 = 5;
                        break;
                    case 3:
                        outputLow1 = -10;
                        outputHigh1 = 10;
                        break;
                    case 4:
                        outputLow1 = 0;
                        outputHigh1 = 0;
                        break;
                    default:
                        break;
                }

                if (voutType1 != 4) {
                    ioutType1 = 0;
                    //current output unused while voltage output is selected
                    connection.deviceProperties.put("IOUT_TYPE_CH1", ioutType1);
                    connection.deviceProperties.put("SCALE_IOUT_LOW", 0.0f);
                    connection.deviceProperties.put("SCALE_IOUT_HIGH", 0.0f);
                }

                connection.deviceProperties.put("VOUT_TYPE_CH1", voutType1);
                connection.deviceProperties.put("SCALE_VOUT_LOW", outputLow1);
                connection.deviceProperties.put("SCALE_VOUT_HIGH", outputHigh1);

                computeScales(getView(), false);

            }

            if (requestCode == 4) {
                ioutType2 = (byte) data.getIntExtra("ReturnSelected", 0);
                switch (ioutType2) {
                    case 0:
                        outputLow2 = 0;
                        outputHigh2 = 0;
                        break;
                    case 1:
                        outputLow2 = 4;
                        outputHigh2 = 20;
                        break;
                    case 2:
                        outputLow2 = 0;
                        outputHigh2 = 20;
                        break;
                    default:
                        break;
                }

                if (ioutType2 != 0) {
                    voutType2 = 4;
                    //voltage output unused while current output is selected
                    connection.deviceProperties.put("VOUT_TYPE_CH2", voutType2);
                    connection.deviceProperties.put("SCALE_VOUT_LOW2", 0.0f);
                    connection.deviceProperties.put("SCALE_VOUT_HIGH2", 0.0f);
                }

                connection.deviceProperties.put("IOUT_TYPE_CH2", ioutType2);
                connection.deviceProperties.put("SCALE_IOUT_LOW2", outputLow2);
                connection.deviceProperties.put("SCALE_IOUT_HIGH2", outputHigh2);

                computeScales(getView(), false);
            }

            if (requestCode == 5) {
                voutType2 = (byte) data.getIntExtra("ReturnSelected", 0);
                switch (voutType2) {
                    case 0:
                        outputLow2 = 0;
                        outputHigh2 = 5;
                        break;
                    case 1:
                        outputLow2 = 0;
                        outputHigh2 = 10;
                        break;
                    case 2:
                        outputLow2 = -5;
                        outputHigh2 = 5;
                        break;
                    case 3:
                        outputLow2 = -10;
                        outputHigh2 = 10;
                        break;
                    case 4:
                        outputLow2 = 0;
                        outputHigh2 = 0;
                    default:
                        break;
                }

                if (voutType2 != 4) {
                    ioutType2 = 0;
                    //current output unused while voltage output is selected
                    connection.deviceProperties.put("IOUT_TYPE_CH2", ioutType2);
                    connection.deviceProperties.put("SCALE_IOUT_LOW2", 0.0f);
                    connection.deviceProperties.put("SCALE_IOUT_HIGH2", 0.0f);
                }

                connection.deviceProperties.put("VOUT_TYPE_CH2", voutType2);
                connection.deviceProperties.put("SCALE_VOUT_LOW2", outputLow2);
                connection.deviceProperties.put("SCALE_VOUT_HIGH2", outputHigh2);

                computeScales(getView(), false);
            }


            if (requestCode == 8) {
                outputType = (byte) data.getIntExtra("ReturnSelected", 0);

                switch (outputType) {
                    case 0:
                        outputLow1 = -5;
                        outputHigh1 = 5;
                        break;
                    case 1:
                        outputLow1 = 0;
                        outputHigh1 = 5;
                        break;
                    default:
                        break;
                }

                connection.deviceProperties.put("OUTPUT_TYPE", outputType);
                connection.deviceProperties.put("SCALE_OUT_LOW", outputLow1);
                connection.deviceProperties.put("SCALE_OUT_HIGH", outputHigh1);
            }

        }

        refreshView(getView());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        connection = (ConnectionManager) this.getActivity().getApplication();

        if (!isInitialized()) {
            if (connection.deviceProperties.get("DEMO_MODE") == null) {//if not in demo mode get firmware revision from connected device
                ByteBuffer buffer = connection.readFirmwareNumberCommand();
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                byte[] bytes = new byte[9];
                ((Buffer) buffer).position(3);
                for (int i = 0; i < 9; i++)
                    bytes[i] = buffer.get();
                String firmware = null;
                try {
                    firmware = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    firmware = "";
                }
                firmware = firmware.toString().replaceAll("\u0000", "");
                connection.deviceProperties.put("FIRMWARE", firmware);

                ((Buffer) buffer).position(12);
                for (int i = 0; i < 9; i++)
                    bytes[i] = buffer.get();

                try {
                    firmware = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                firmware = firmware.toString().replaceAll("\u0000", "");
                connection.deviceProperties.put("uBFIRMWARE", firmware);

            }

            tempConverter.loadConfig();

            connection.deviceProperties.put("INITIALIZED", true);

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if(this.isResumed()) {
            if (!isVisibleToUser) {
                clearAllFocus (false);
            }
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;

        if(connection.deviceProperties.get("DEVICE_NAME") == null){
            NavUtils.navigateUpFromSameTask(getActivity());//no device connected
        }else{
            updating = true;
            refreshView(getView());
            computeScales(getView(), false); //adjust mins and maxs for current units
            updating = false;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

}
