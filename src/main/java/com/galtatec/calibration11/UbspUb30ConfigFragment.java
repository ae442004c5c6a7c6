package com.galtatec.calibration11;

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

@SuppressWarnings("WeakerAccess")
public class UbspUb30ConfigFragment extends Fragment
{
    // Private variables.
    private ConnectionManager connectionManager;
    private byte inputType;
    private byte iOut1Type;
    private byte vOut1Type;
    private byte iOut2Type;
    private byte vOut2Type;
    private byte outputType;
    private String[] optionNames;
    private float inputLow;
    private float inputHigh;
    private float input2Low;
    private float input2High;
    private float auxInputLow;
    private float auxInputHigh;
    private float outputLow;
    private float outputHigh;
    private float output2Low;
    private float output2High;
    private float auxOutputLow;
    private float auxOutputHigh;
    private boolean auxOutEnabled;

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
    private Switch auxOutSwitch;
    private String tagName = "";

    private static final DeviceConfig deviceConfig = new DeviceConfig();
    private static boolean paused = false;
    private static boolean refreshing = false;



    /*****************************************************************
     ** Read the edit boxes and store their values in the properties.
     *****************************************************************/
    private void storeSettings()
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

        inputLow = readFloat(inputZeroLabel);
        inputHigh = readFloat(inputFullLabel);
        auxInputLow = readFloat(auxInputZeroLabel);
        auxInputHigh = readFloat(auxInputFullLabel);
        input2Low = readFloat(inputZeroLabel2);
        input2High = readFloat(inputFullLabel2);
        outputLow = readFloat(outputZeroLabel);
        outputHigh = readFloat(outputFullLabel);
        auxOutputLow = readFloat(auxOutputZeroLabel);
        auxOutputHigh = readFloat(auxOutputFullLabel);
        output2Low = readFloat(outputZeroLabel2);
        output2High = readFloat(outputFullLabel2);
        tagName = tagNameBox.getText().toString();

        connectionManager.deviceProperties.put("TAGNAME", tagName);
        if(!auxOutEnabled)
        {
            connectionManager.deviceProperties.put("SCALE_LOW", inputLow);
            connectionManager.deviceProperties.put("SCALE_HIGH", inputHigh);
        }
        else
        {
            connectionManager.deviceProperties.put("SCALE_LOW", auxInputLow);
            connectionManager.deviceProperties.put("SCALE_HIGH", auxInputHigh);
        }
        connectionManager.deviceProperties.put("SCALE_LOW2", input2Low);
        connectionManager.deviceProperties.put("SCALE_HIGH2", input2High);

        connectionManager.deviceProperties.put("SCALE_OUT_LOW", auxOutputLow);
        connectionManager.deviceProperties.put("SCALE_OUT_HIGH", auxOutputHigh);

        if(iOut1Type > 0 || (iOut1Type > 0 && vOut1Type < 4))
        {
            connectionManager.deviceProperties.put("SCALE_IOUT_LOW", outputLow);
            connectionManager.deviceProperties.put("SCALE_IOUT_HIGH", outputHigh);
        }
        else
        {
            connectionManager.deviceProperties.put("SCALE_VOUT_LOW", outputLow);
            connectionManager.deviceProperties.put("SCALE_VOUT_HIGH", outputHigh);
        }

        if(iOut2Type > 0 || (iOut2Type > 0 && vOut2Type < 4))
        {
            connectionManager.deviceProperties.put("SCALE_IOUT_LOW2", output2Low);
            connectionManager.deviceProperties.put("SCALE_IOUT_HIGH2", output2High);
        }
        else
        {
            connectionManager.deviceProperties.put("SCALE_VOUT_LOW2", output2Low);
            connectionManager.deviceProperties.put("SCALE_VOUT_HIGH2", output2High);
        }
    }

    /*************************************************
     ** Check if the config app has been initialized.
     *************************************************/
    private boolean isInitialized()
    {
        connectionManager = (ConnectionManager)getActivity().getApplication();
        return (connectionManager.deviceProperties.get("INITIALIZED") != null);
    }

    /***************************************
     ** Safely read float values from views.
     ***************************************/
    private float readFloat(EditText editText)
    {
        float value = 0;
        try
        {
            value = Float.valueOf(editText.getText().toString().replace(',', '.'));
        }
        catch (NumberFormatException ignored)
        {
        }
        return value;
    }

    /*********************************************************
     ** Load the values from the properties into the views.
     *********************************************************/
    private void refreshViews(View rootView)
    {
        TextView labelView;

        //Set the variable values read from properties.
        inputType = (byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        iOut1Type = (byte) connectionManager.deviceProperties.get("IOUT_TYPE_CH1");
        vOut1Type = (byte) connectionManager.deviceProperties.get("VOUT_TYPE_CH1");
        iOut2Type = (byte) connectionManager.deviceProperties.get("IOUT_TYPE_CH2");
        vOut2Type = (byte) connectionManager.deviceProperties.get("VOUT_TYPE_CH2");
        outputType = (byte) connectionManager.deviceProperties.get("OUTPUT_TYPE");
        inputLow = (float) connectionManager.deviceProperties.get("SCALE_LOW");
        inputHigh = (float) connectionManager.deviceProperties.get("SCALE_HIGH");
        input2Low = (float) connectionManager.deviceProperties.get("SCALE_LOW2");
        input2High = (float) connectionManager.deviceProperties.get("SCALE_HIGH2");
        auxOutputLow = (float) connectionManager.deviceProperties.get("SCALE_OUT_LOW");
        auxOutputHigh = (float) connectionManager.deviceProperties.get("SCALE_OUT_HIGH");
        tagName = (String) connectionManager.deviceProperties.get("TAGNAME");

        Switch auxOutEnSwitch = (Switch) rootView.findViewById(R.id.Aux_Out_En);
        if(auxOutEnSwitch.isChecked()) auxOutEnabled = true;
        else auxOutEnabled = false;
        if(auxOutEnabled)
        {
            labelView = (TextView) rootView.findViewById(R.id.AuxInput_Zero_Label);
            for(int count = 0; count < 4; count++)
            {
                if (count == 0) labelView = (TextView) rootView.findViewById(R.id.AuxInput_Zero_Label);
                if (count == 1) labelView = (TextView) rootView.findViewById(R.id.AuxInput_Full_Label);
                if (count == 2) labelView = (TextView) rootView.findViewById(R.id.AuxOutput_Zero_Label);
                if (count == 3) labelView = (TextView) rootView.findViewById(R.id.AuxOutput_Full_Label);
                labelView.setEnabled(true);
            }
            for(int count = 0; count < 2; count++)
            {
                if (count == 0) labelView = (TextView) rootView.findViewById(R.id.Input_Zero_Label);
                if (count == 1) labelView = (TextView) rootView.findViewById(R.id.Input_Full_Label);
                labelView.setEnabled(false);
            }

            RelativeLayout auxOutButton = (RelativeLayout) rootView.findViewById(R.id.Aux_Out_Button);
            auxOutButton.setEnabled(true);
        }
        else
        {
            labelView = (TextView) rootView.findViewById(R.id.AuxInput_Zero_Label);
            for(int count = 0; count < 4; count++)
            {
                if (count == 0) labelView = (TextView) rootView.findViewById(R.id.AuxInput_Zero_Label);
                if (count == 1) labelView = (TextView) rootView.findViewById(R.id.AuxInput_Full_Label);
                if (count == 2) labelView = (TextView) rootView.findViewById(R.id.AuxOutput_Zero_Label);
                if (count == 3) labelView = (TextView) rootView.findViewById(R.id.AuxOutput_Full_Label);
                labelView.setEnabled(false);
            }
            for(int count = 0; count < 2; count++)
            {
                if (count == 0) labelView = (TextView) rootView.findViewById(R.id.Input_Zero_Label);
                if (count == 1) labelView = (TextView) rootView.findViewById(R.id.Input_Full_Label);
                labelView.setEnabled(true);
            }

            RelativeLayout auxOutButton = (RelativeLayout) rootView.findViewById(R.id.Aux_Out_Button);
            auxOutButton.setEnabled(false);
        }

        if(iOut1Type > 0 || (iOut1Type > 0 && vOut1Type < 4))
        {
            outputLow = (float) connectionManager.deviceProperties.get("SCALE_IOUT_LOW");
            outputHigh = (float) connectionManager.deviceProperties.get("SCALE_IOUT_HIGH");
        }
        else
        {
            outputLow = (float) connectionManager.deviceProperties.get("SCALE_VOUT_LOW");
            outputHigh = (float) connectionManager.deviceProperties.get("SCALE_VOUT_HIGH");
        }

        if(iOut2Type > 0 || (iOut2Type > 0 && vOut2Type < 4))
        {
            output2Low = (float) connectionManager.deviceProperties.get("SCALE_IOUT_LOW2");
            output2High = (float) connectionManager.deviceProperties.get("SCALE_IOUT_HIGH2");
        }
        else
        {
            output2Low = (float) connectionManager.deviceProperties.get("SCALE_VOUT_LOW2");
            output2High = (float) connectionManager.deviceProperties.get("SCALE_VOUT_HIGH2");
        }

        Resources resources = getResources();
        optionNames = resources.getStringArray(R.array.Input_Type_uB32);
        TextView iTypeTextView = (TextView) rootView.findViewById(R.id.Input_Type_TextView);
        iTypeTextView.setText(optionNames[inputType]);

        optionNames = resources.getStringArray(R.array.uBSP_IOUT_Options);
        TextView iOutTextView = (TextView) rootView.findViewById(R.id.iOUT_Range_TextView);
        iOutTextView.setText(optionNames[iOut1Type]);

        optionNames = resources.getStringArray(R.array.uBSP_VOUT_Options);
        TextView vOutTextView = (TextView) rootView.findViewById(R.id.vOUT_Range_TextView);
        vOutTextView.setText(optionNames[vOut1Type]);

        optionNames = resources.getStringArray(R.array.uBSP_IOUT_Options);
        TextView iOutTextView2 = (TextView) rootView.findViewById(R.id.iOUT2_Range_TextView);
        iOutTextView2.setText(optionNames[iOut2Type]);

        optionNames = resources.getStringArray(R.array.uBSP_VOUT_Options);
        TextView vOutTextView2 = (TextView) rootView.findViewById(R.id.vOUT2_Range_TextView);
        vOutTextView2.setText(optionNames[vOut2Type]);

        optionNames = resources.getStringArray(R.array.Output_Type_UB);
        TextView oTypeTextView = (TextView) rootView.findViewById(R.id.AuxOut_Range_TextView);
        oTypeTextView.setText(optionNames[outputType]);

        //Update input unit text labels.
        optionNames = resources.getStringArray(R.array.Poll_Units_uB31);
        for(int count = 0; count < 6; count++)
        {
            if (count == 0) labelView = (TextView) rootView.findViewById(R.id.Input_Zero_Unit_Label);
            else if (count == 1) labelView  = (TextView) rootView.findViewById(R.id.Input_Full_Unit_Label);
            else if (count == 2) labelView = (TextView) rootView.findViewById(R.id.Input_Zero_Unit_Label2);
            else if (count == 3)labelView  = (TextView) rootView.findViewById(R.id.Input_Full_Unit_Label2);
            else if (count == 4) labelView = (TextView) rootView.findViewById(R.id.AuxInput_Zero_Unit_Label);
            else if (count == 5)labelView  = (TextView) rootView.findViewById(R.id.AuxInput_Full_Unit_Label);
            labelView.setText(optionNames[1]);
        }

        //Update output unit text labels.
        optionNames = resources.getStringArray(R.array.Output_Units_uBSP);
        for(int count = 0; count < 2; count++)
        {
            if (count == 0) labelView = (TextView) rootView.findViewById(R.id.AuxOutput_Zero_Unit_Label);
            else if (count == 1) labelView  = (TextView) rootView.findViewById(R.id.AuxOutput_Full_Unit_Label);
            labelView.setText(optionNames[1]);
        }

        for(int count = 0; count < 2; count++)
        {
            if (count == 0) labelView = (TextView) rootView.findViewById(R.id.Output_Zero_Unit_Label);
            else if (count == 1) labelView  = (TextView) rootView.findViewById(R.id.Output_Full_Unit_Label);
            if(iOut1Type > 0 || (iOut1Type > 0 && vOut1Type < 4)) labelView.setText(optionNames[0]);
            else labelView.setText(optionNames[1]);
        }

        for(int count = 0; count < 2; count++)
        {
            if (count == 0) labelView = (TextView) rootView.findViewById(R.id.Output_Zero_Unit_Label2);
            else if (count == 1) labelView  = (TextView) rootView.findViewById(R.id.Output_Full_Unit_Label2);
            if(iOut2Type > 0 || (iOut2Type > 0 && vOut2Type < 4)) labelView.setText(optionNames[0]);
            else labelView.setText(optionNames[1]);
        }

        String formattedText = String.format(Locale.getDefault(),"%.3f", inputLow);
        inputZeroLabel = (EditText) rootView.findViewById(R.id.Input_Zero_Label);
        inputZeroLabel.setText("" + formattedText);
        formattedText = String.format(Locale.getDefault(),"%.3f", inputLow);
        auxInputZeroLabel = (EditText) rootView.findViewById(R.id.AuxInput_Zero_Label);
        auxInputZeroLabel.setText("" + formattedText);
        formattedText = String.format(Locale.getDefault(),"%.3f", inputHigh);
        inputFullLabel = (EditText) rootView.findViewById(R.id.Input_Full_Label);
        inputFullLabel.setText("" + formattedText);
        formattedText = String.format(Locale.getDefault(),"%.3f", inputHigh);
        auxInputFullLabel = (EditText) rootView.findViewById(R.id.AuxInput_Full_Label);
        auxInputFullLabel.setText("" + formattedText);

        formattedText = String.format(Locale.getDefault(),"%.3f", input2Low);
        inputZeroLabel2 = (EditText) rootView.findViewById(R.id.Input_Zero_Label2);
        inputZeroLabel2.setText("" + formattedText);
        formattedText = String.format(Locale.getDefault(),"%.3f", input2High);
        inputFullLabel2 = (EditText) rootView.findViewById(R.id.Input_Full_Label2);
        inputFullLabel2.setText("" + formattedText);


        formattedText = String.format(Locale.getDefault(),"%.3f", outputLow);
        outputZeroLabel = (EditText) rootView.findViewById(R.id.Output_Zero_Label);
        outputZeroLabel.setText("" + formattedText);
        formattedText = String.format(Locale.getDefault(),"%.3f", outputHigh);
        outputFullLabel = (EditText) rootView.findViewById(R.id.Output_Full_Label);
        outputFullLabel.setText("" + formattedText);
        formattedText = String.format(Locale.getDefault(),"%.3f", output2Low);
        outputZeroLabel2 = (EditText) rootView.findViewById(R.id.Output_Zero_Label2);
        outputZeroLabel2.setText("" + formattedText);
        formattedText = String.format(Locale.getDefault(),"%.3f", output2High);
        outputFullLabel2 = (EditText) rootView.findViewById(R.id.Output_Full_Label2);
        outputFullLabel2.setText("" + formattedText);

        formattedText = String.format(Locale.getDefault(),"%.3f", auxOutputLow);
        auxOutputZeroLabel = (EditText) rootView.findViewById(R.id.AuxOutput_Zero_Label);
        auxOutputZeroLabel.setText("" + formattedText);
        formattedText = String.format(Locale.getDefault(),"%.3f", auxOutputHigh);
        auxOutputFullLabel = (EditText) rootView.findViewById(R.id.AuxOutput_Full_Label);
        auxOutputFullLabel.setText("" + formattedText);

        formattedText = String.format(Locale.getDefault(), "%s", tagName);
        tagNameBox = (EditText) rootView.findViewById(R.id.TagName_EditBox);
        tagNameBox.setText("" + formattedText);
    }

    private void addRangeValidator(final EditText editText, final float min, final float max)
    {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    // Check view's value when focus is lost.
                    float viewValue = readFloat(editText);
                    if(viewValue < min) editText.setText(Float.toString(min));
                    if(viewValue > max) editText.setText(Float.toString(max));
                    storeSettings();
                    if (!paused) refreshViews(getView());
                }
            }
        });
    }

    private void clearAllFocus(boolean check)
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

        refreshing = check;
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
        refreshing = false;
    }

    /*******************************************************************
     ** Highlight a touched button; true when it is released inside it.
     *******************************************************************/
    private boolean handleButtonTouch(View button, MotionEvent event)
    {
        boolean result = false;
        clearAllFocus(true);

        int eventAction = event.getActionMasked();
        Rect r = new Rect(button.getLeft(), button.getTop(), button.getRight(), button.getBottom());
        switch (eventAction)
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                button.setBackgroundColor(0xFF33CCFF);
                break;

            case MotionEvent.ACTION_CANCEL:
                button.setBackgroundColor(0xFFFFFFFF);
                break;

            case MotionEvent.ACTION_MOVE:
                if (!r.contains(button.getLeft() + (int) event.getX(), button.getTop() + (int) event.getY()))
                {
                    button.setBackgroundColor(0xFFFFFFFF);
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                button.setBackgroundColor(0xFFFFFFFF);
                result = (r.contains(button.getLeft() + (int) event.getX(), button.getTop() + (int) event.getY()));
                break;
        }
        return result;
    }

    /*********************************************************************
     ** Limit the edit boxes to the selected ranges plus a 10% margin.
     ** Unknown selections keep the limits of the previous range.
     *********************************************************************/
    private void applyRangeLimits(View rootView)
    {
        float inputMin = 0, inputMax = 0, outputMin, outputMax, inputRange, outputRange;

        /*********************
         *** Input range.  ***
         *********************/
        switch (inputType)
        {
            case 0:     //0 to 20 range.
                inputMin = 0;
                inputMax = 20;
                break;

            case 1:     //4 to 20 range.
                inputMin = 4;
                inputMax = 20;
                break;
        }

        inputRange = (inputMax - inputMin) * 0.1f;
        inputMin -= inputRange;
        inputMax += inputRange;
        addRangeValidator((EditText) rootView.findViewById(R.id.Input_Zero_Label), inputMin, inputMax);
        addRangeValidator((EditText) rootView.findViewById(R.id.Input_Full_Label), inputMin, inputMax);
        addRangeValidator((EditText) rootView.findViewById(R.id.Input_Zero_Label2), inputMin, inputMax);
        addRangeValidator((EditText) rootView.findViewById(R.id.Input_Full_Label2), inputMin, inputMax);
        addRangeValidator((EditText) rootView.findViewById(R.id.AuxInput_Zero_Label), inputMin, inputMax);
        addRangeValidator((EditText) rootView.findViewById(R.id.AuxInput_Full_Label), inputMin, inputMax);

        /***********************
         *** OUTPUT1 range.  ***
         ***********************/
        outputMin = inputMin;
        outputMax = inputMax;
        if(iOut1Type > 0 || (iOut1Type > 0 && vOut1Type < 4))
        {
            switch (iOut1Type)
            {
                case 0:     //No current range.
                    break;

                case 1:     //4-20mA current range.
                    outputMin = 4;
                    outputMax = 20;
                    break;

                case 2:     //0-20mA current range.
                    outputMin = 0;
                    outputMax = 20;
                    break;
            }
        }
        else
        {
            switch (vOut1Type)
            {
                case 0:     //0 to 5V range.
                    outputMin = 0;
                    outputMax = 5;
                    break;

                case 1:     //0 to 10V range.
                    outputMin = 0;
                    outputMax = 10;
                    break;

                case 2:     //-5 to +5V range.
                    outputMin = -5;
                    outputMax = 5;
                    break;

                case 3:     //-10 to +10V range.
                    outputMin = -10;
                    outputMax = 10;
                    break;
            }
        }

        outputRange = (outputMax - outputMin) * 0.1f;
        outputMin -= outputRange;
        outputMax += outputRange;
        addRangeValidator((EditText) rootView.findViewById(R.id.Output_Zero_Label), outputMin, outputMax);
        addRangeValidator((EditText) rootView.findViewById(R.id.Output_Full_Label), outputMin, outputMax);

        /***********************
         *** OUTPUT2 range.  ***
         ***********************/
        if(iOut2Type > 0 || (iOut2Type > 0 && vOut2Type < 4))
        {
            switch (iOut2Type)
            {
                case 0:     //No current range.
                    break;

                case 1:     //4-20mA current range.
                    outputMin = 4;
                    outputMax = 20;
                    break;

                case 2:     //0-20mA current range.
                    outputMin = 0;
                    outputMax = 20;
                    break;
            }
        }
        else
        {
            switch (vOut2Type)
            {
                case 0:     //0 to 5V range.
                    outputMin = 0;
                    outputMax = 5;
                    break;

                case 1:     //0 to 10V range.
                    outputMin = 0;
                    outputMax = 10;
                    break;

                case 2:     //-5 to +5V range.
                    outputMin = -5;
                    outputMax = 5;
                    break;

                case 3:     //-10 to +10V range.
                    outputMin = -10;
                    outputMax = 10;
                    break;
            }
        }

        outputRange = (outputMax - outputMin) * 0.1f;
        outputMin -= outputRange;
        outputMax += outputRange;
        addRangeValidator((EditText) rootView.findViewById(R.id.Output_Zero_Label2), outputMin, outputMax);
        addRangeValidator((EditText) rootView.findViewById(R.id.Output_Full_Label2), outputMin, outputMax);

        /********************************
         ***AUXILLIARY OUTPUT range.  ***
         ********************************/
        switch (outputType)
        {
            case 0:     //-5 to +5V range.
                outputMin = -5;
                outputMax = 5;
                break;

            case 1:     //0 to 5V range.
                outputMin = 0;
                outputMax = 5;
                break;
        }

        outputRange = (outputMax - outputMin) * 0.1f;
        outputMin -= outputRange;
        outputMax += outputRange;
        addRangeValidator((EditText) rootView.findViewById(R.id.AuxOutput_Zero_Label), outputMin, outputMax);
        addRangeValidator((EditText) rootView.findViewById(R.id.AuxOutput_Full_Label), outputMin, outputMax);
    }

    /*****************************************
     ** Broadcast message to the UI activity.
     *****************************************/
    private void broadcastStatus(String message)
    {
        final Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", message);
        getActivity().sendBroadcast(intent);
    }

    // Creates the view of this fragment.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment.
        final View rootView = inflater.inflate(R.layout.fragment_ubsp_ub30_config, container, false);
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null)
            refreshViews(rootView);
        applyRangeLimits(rootView);

        rootView.findViewById(R.id.Input_Type_Button).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (handleButtonTouch(v, event))
                {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Type_uB32);
                    intent.putExtra("SelectedItem", (int) inputType);
                    intent.putExtra("Header", "Input Type Options");
                    startActivityForResult(intent, 0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        rootView.findViewById(R.id.iOUT_Range_Button).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (handleButtonTouch(v, event))
                {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.uBSP_IOUT_Options);
                    intent.putExtra("SelectedItem", (int) iOut1Type);
                    intent.putExtra("Header", "Current Output Range Options");
                    startActivityForResult(intent, 2);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        rootView.findViewById(R.id.vOUT_Range_Button).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (handleButtonTouch(v, event))
                {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.uBSP_VOUT_Options);
                    intent.putExtra("SelectedItem", (int) vOut1Type);
                    intent.putExtra("Header", "Voltage Output Range Options");
                    startActivityForResult(intent, 3);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        rootView.findViewById(R.id.iOUT2_Range_Button).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (handleButtonTouch(v, event))
                {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.uBSP_IOUT_Options);
                    intent.putExtra("SelectedItem", (int) iOut2Type);
                    intent.putExtra("Header", "Current Output Range Options");
                    startActivityForResult(intent, 4);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        rootView.findViewById(R.id.vOUT2_Range_Button).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (handleButtonTouch(v, event))
                {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.uBSP_VOUT_Options);
                    intent.putExtra("SelectedItem", (int) vOut2Type);
                    intent.putExtra("Header", "Voltage Output Range Options");
                    startActivityForResult(intent, 5);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        auxOutSwitch = (Switch) rootView.findViewById(R.id.Aux_Out_En);
        auxOutSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                TextView labelView;
                if (isChecked)
                {
                    auxOutEnabled = true;
                    labelView = (TextView) rootView.findViewById(R.id.AuxInput_Zero_Label);
                    for(int count = 0; count < 4; count++)
                    {
                        if (count == 0) labelView = (TextView) rootView.findViewById(R.id.AuxInput_Zero_Label);
                        if (count == 1) labelView = (TextView) rootView.findViewById(R.id.AuxInput_Full_Label);
                        if (count == 2) labelView = (TextView) rootView.findViewById(R.id.AuxOutput_Zero_Label);
                        if (count == 3) labelView = (TextView) rootView.findViewById(R.id.AuxOutput_Full_Label);
                        labelView.setEnabled(true);
                    }
                    for(int count = 0; count < 2; count++)
                    {
                        if (count == 0) labelView = (TextView) rootView.findViewById(R.id.Input_Zero_Label);
                        if (count == 1) labelView = (TextView) rootView.findViewById(R.id.Input_Full_Label);
                        labelView.setEnabled(false);
                    }
                }
                else
                {
                    auxOutEnabled = false;
                    labelView = (TextView) rootView.findViewById(R.id.AuxInput_Zero_Label);
                    for(int count = 0; count < 4; count++)
                    {
                        if (count == 0) labelView = (TextView) rootView.findViewById(R.id.AuxInput_Zero_Label);
                        if (count == 1) labelView = (TextView) rootView.findViewById(R.id.AuxInput_Full_Label);
                        if (count == 2) labelView = (TextView) rootView.findViewById(R.id.AuxOutput_Zero_Label);
                        if (count == 3) labelView = (TextView) rootView.findViewById(R.id.AuxOutput_Full_Label);
                        labelView.setEnabled(false);
                    }
                    for(int count = 0; count < 2; count++)
                    {
                        if (count == 0) labelView = (TextView) rootView.findViewById(R.id.Input_Zero_Label);
                        if (count == 1) labelView = (TextView) rootView.findViewById(R.id.Input_Full_Label);
                        labelView.setEnabled(true);
                    }
                }
                refreshViews(rootView);
            }
        });

        rootView.findViewById(R.id.Aux_Out_Button).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (handleButtonTouch(v, event))
                {
                    v.performClick();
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

        rootView.findViewById(R.id.Read_Config).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                deviceConfig.loadConfig();
                refreshViews(rootView);
                applyRangeLimits(rootView);
                broadcastStatus(getResources().getString(R.string.Read_Success));
            }
        });

        rootView.findViewById(R.id.Write_Config).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clearAllFocus(true);
                if (deviceConfig.saveConfig()) broadcastStatus(getResources().getString(R.string.Config_Success));
                else broadcastStatus(getResources().getString(R.string.Config_Fail));
            }
        });

        return rootView;
    }

    // Handles the selection returned from the option list.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == 0)      //Get Input Type selection.
            {
                inputType = (byte) data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("INPUT_TYPE", inputType);
                applyRangeLimits(getView());
                switch (inputType)
                {
                    case 0:  //0 to 20 range.
                        inputLow = 0;
                        inputHigh = 20;
                        input2Low = 0;
                        input2High = 20;
                        break;

                    case 1:  //4 to 20 range.
                        inputLow = 4;
                        inputHigh = 20;
                        input2Low = 4;
                        input2High = 20;
                        break;
                }
                connectionManager.deviceProperties.put("SCALE_LOW", inputLow);
                connectionManager.deviceProperties.put("SCALE_HIGH", inputHigh);
                connectionManager.deviceProperties.put("SCALE_LOW2", input2Low);
                connectionManager.deviceProperties.put("SCALE_HIGH2", input2High);
            }

            if (requestCode == 2)      //Get iOut selection.
            {
                iOut1Type = (byte) data.getIntExtra("ReturnSelected", 0);
                switch (iOut1Type)
                {
                    case 0:  //No current range.
                        outputLow = 0;
                        outputHigh = 0;
                        break;

                    case 1:  //4-20mA current range.
                        outputLow = 4;
                        outputHigh = 20;
                        break;

                    case 2:  //0-20mA current range.
                        outputLow = 0;
                        outputHigh = 20;
                        break;
                }
                if(iOut1Type != 0)
                {
                    vOut1Type = 4;      //Set voltage type to "no voltage".
                    connectionManager.deviceProperties.put("VOUT_TYPE_CH1", vOut1Type);
                    connectionManager.deviceProperties.put("SCALE_VOUT_LOW", 0f);
                    connectionManager.deviceProperties.put("SCALE_VOUT_HIGH", 0f);
                }
                connectionManager.deviceProperties.put("IOUT_TYPE_CH1", iOut1Type);
                connectionManager.deviceProperties.put("SCALE_IOUT_LOW", outputLow);
                connectionManager.deviceProperties.put("SCALE_IOUT_HIGH", outputHigh);
                applyRangeLimits(getView());
            }

            if (requestCode == 3)      //Get vOut selection.
            {
                vOut1Type = (byte) data.getIntExtra("ReturnSelected", 0);
                switch (vOut1Type)
                {
                    case 0:  //0 to 5V range.
                        outputLow = 0;
                        outputHigh = 5;
                        break;

                    case 1:  //0 to 10V range.
                        outputLow = 0;
                        outputHigh = 10;
                        break;

                    case 2:  //-5 to +5V range.
                        outputLow = -5;
                        outputHigh = 5;
                        break;

                    case 3:  //-10 to +10V range.
                        outputLow = -10;
                        outputHigh = 10;
                        break;

                    case 4:  //No voltage range.
                        outputLow = 0;
                        outputHigh = 0;
                        break;
                }
                if(vOut1Type != 4)
                {
                    iOut1Type = 0;      //Set current type to "no current".
                    connectionManager.deviceProperties.put("IOUT_TYPE_CH1", iOut1Type);
                    connectionManager.deviceProperties.put("SCALE_IOUT_LOW", 0f);
                    connectionManager.deviceProperties.put("SCALE_IOUT_HIGH", 0f);
                }
                connectionManager.deviceProperties.put("VOUT_TYPE_CH1", vOut1Type);
                connectionManager.deviceProperties.put("SCALE_VOUT_LOW", outputLow);
                connectionManager.deviceProperties.put("SCALE_VOUT_HIGH", outputHigh);
                applyRangeLimits(getView());
            }

            if (requestCode == 4)      //Get iOut2 selection.
            {
                iOut2Type = (byte) data.getIntExtra("ReturnSelected", 0);
                switch (iOut2Type)
                {
                    case 0:  //No current range.
                        output2Low = 0;
                        output2High = 0;
                        break;

                    case 1:  //4-20mA current range.
                        output2Low = 4;
                        output2High = 20;
                        break;

                    case 2:  //0-20mA current range.
                        output2Low = 0;
                        output2High = 20;
                        break;
                }
                if(iOut2Type != 0)
                {
                    vOut2Type = 4;      //Set voltage type to "no voltage".
                    connectionManager.deviceProperties.put("VOUT_TYPE_CH2", vOut2Type);
                    connectionManager.deviceProperties.put("SCALE_VOUT_LOW2", 0f);
                    connectionManager.deviceProperties.put("SCALE_VOUT_HIGH2", 0f);
                }
                connectionManager.deviceProperties.put("IOUT_TYPE_CH2", iOut2Type);
                connectionManager.deviceProperties.put("SCALE_IOUT_LOW2", output2Low);
                connectionManager.deviceProperties.put("SCALE_IOUT_HIGH2", output2High);
                applyRangeLimits(getView());
            }

            if (requestCode == 5)      //Get vOut2 selection.
            {
                vOut2Type = (byte) data.getIntExtra("ReturnSelected", 0);
                switch (vOut2Type)
                {
                    case 0:  //0 to 5V range.
                        output2Low = 0;
                        output2High = 5;
                        break;

                    case 1:  //0 to 10V range.
                        output2Low = 0;
                        output2High = 10;
                        break;

                    case 2:  //-5 to +5V range.
                        output2Low = -5;
                        output2High = 5;
                        break;

                    case 3:  //-10 to +10V range.
                        output2Low = -10;
                        output2High = 10;
                        break;

                    case 4:  //No voltage range.
                        output2Low = 0;
                        output2High = 0;
                        break;
                }
                if(vOut2Type != 4)
                {
                    iOut2Type = 0;      //Set current type to "no current".
                    connectionManager.deviceProperties.put("IOUT_TYPE_CH2", iOut2Type);
                    connectionManager.deviceProperties.put("SCALE_IOUT_LOW2", 0f);
                    connectionManager.deviceProperties.put("SCALE_IOUT_HIGH2", 0f);
                }
                connectionManager.deviceProperties.put("VOUT_TYPE_CH2", vOut2Type);
                connectionManager.deviceProperties.put("SCALE_VOUT_LOW2", output2Low);
                connectionManager.deviceProperties.put("SCALE_VOUT_HIGH2", output2High);
                applyRangeLimits(getView());
            }

            if (requestCode == 6)      //Get Auxilliary Output Type selection.
            {
                outputType = (byte) data.getIntExtra("ReturnSelected", 0);
                switch (outputType)
                {
                    case 0:  //-5 to +5V range.
                        outputLow = -5;
                        outputHigh = 5;
                        break;

                    case 1:  //0 to 5V range.
                        outputLow = 0;
                        outputHigh = 5;
                        break;
                }
                connectionManager.deviceProperties.put("OUTPUT_TYPE", outputType);
                connectionManager.deviceProperties.put("SCALE_OUT_LOW", outputLow);
                connectionManager.deviceProperties.put("SCALE_OUT_HIGH", outputHigh);
                applyRangeLimits(getView());
            }
        }
        refreshViews(getView());
    }

    // Reads the firmware versions and the configuration on first use.
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        String firmware, ubFirmware;

        connectionManager = (ConnectionManager) getActivity().getApplication();

        if (!isInitialized())
        {
            // Query device for info if not using demo board.
            if (connectionManager.deviceProperties.get("DEMO_MODE") == null)
            {
                // Read module version.
                ByteBuffer version = connectionManager.readFirmwareNumberCommand();
                version.order(ByteOrder.LITTLE_ENDIAN);
                byte[] nameBytes = new byte[9];
                version.position(3);
                for (int count = 0; count < 9; count++)
                {
                    nameBytes[count] = version.get();
                }
                try
                {
                    firmware = new String(nameBytes, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                    firmware = "";
                }
                firmware = firmware.toString().replaceAll("\\u0000", "");
                connectionManager.deviceProperties.put("FIRMWARE", firmware);
                version.position(12);
                for (int count = 0; count < 9; count++)
                {
                    nameBytes[count] = version.get();
                }
                try
                {
                    ubFirmware = new String(nameBytes, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                    ubFirmware = firmware;
                }
                ubFirmware = ubFirmware.toString().replaceAll("\\u0000", "");
                connectionManager.deviceProperties.put("uBFIRMWARE", ubFirmware);
            }
            deviceConfig.loadConfig();
            connectionManager.deviceProperties.put("INITIALIZED", true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Hide the soft keyboard.
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    // Clears the focus when the fragment is hidden while resumed.
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        if (isResumed() && !isVisibleToUser)
        {
            clearAllFocus(false);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        paused = false;

        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null)
        {
            // No device connected: leave this screen.
            NavUtils.navigateUpFromSameTask(getActivity());
        }
        else
        {
            // Refresh views and range limits.
            refreshing = true;
            refreshViews(getView());
            applyRangeLimits(getView());
            refreshing = false;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        paused = true;
    }

}
