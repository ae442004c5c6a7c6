package com.galtatec.calibration13;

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

public class Ub37ConfigFragment extends Fragment

{

    // Class level variables that can be used across multiple button references
    private EditText inputZeroLabel;

    private EditText inputFullLabel;

    private EditText inputZero2Label;
    private EditText inputFull2Label;

    private EditText outputZeroLabel;

    private EditText outputFullLabel;

    private EditText outputZero2Label;
    private EditText outputFull2Label;

    private EditText auxInputZeroLabel;

    private EditText auxInputFullLabel;

    private EditText auxOutputZeroLabel;

    private EditText auxOutputFullLabel;

    private EditText  tagNameBox;

    private Switch auxOutSwitch;

    private String[] unitNames;

    private ConnectionManager connection;

    private byte inputType;

    private byte outputType;
    private byte iOutType1;
    private byte vOutType1;
    private byte iOutType2;
    private byte vOutType2;

    private short breakDirection;

    private boolean auxOutEnabled;

    private float inputLow;
    private float inputHigh;
    private float inputLow2;
    private float inputHigh2;
    private float outputLow;
    private float outputHigh;
    private float outputLow2;
    private float outputHigh2;
    private float auxInputLow;
    private float auxInputHigh;
    private float auxOutputLow;
    private float auxOutputHigh;


    private String tagName = "";

    private static final ConfigSync configOps = new ConfigSync();
    private static boolean paused = false;
    private static boolean clearingFocus = false;

    // Broadcast a status message
    private void broadcastStatus(String string)
    {
        Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", string);
        getActivity().sendBroadcast(intent);
    }

    // This method collects the Fragment label values and applies them to the deviceProperties map but does not trigger device writes
    // This method also does not apply miniscule rounding, as that is just for display purposes only and the full value should be applied
    // Only values matching the current mode selections are applied
    private void storeEditedValues()

    {

        inputZeroLabel = (EditText) getView().findViewById(R.id.Input_Zero_Label);

        inputFullLabel = (EditText) getView().findViewById(R.id.Input_Full_Label);

        inputZero2Label = (EditText) getView().findViewById(R.id.Input_Zero_Label2);

        inputFull2Label = (EditText) getView().findViewById(R.id.Input_Full_Label2);

        outputZeroLabel = (EditText) getView().findViewById(R.id.Output_Zero_Label);

        outputFullLabel = (EditText) getView().findViewById(R.id.Output_Full_Label);

        outputZero2Label = (EditText) getView().findViewById(R.id.Output_Zero_Label2);

        outputFull2Label = (EditText) getView().findViewById(R.id.Output_Full_Label2);

        auxInputZeroLabel = (EditText) getView().findViewById(R.id.AuxInput_Zero_Label);

        auxInputFullLabel = (EditText) getView().findViewById(R.id.AuxInput_Full_Label);

        auxOutputZeroLabel = (EditText) getView().findViewById(R.id.AuxOutput_Zero_Label);

        auxOutputFullLabel = (EditText) getView().findViewById(R.id.AuxOutput_Full_Label);

        tagNameBox = (EditText) getView().findViewById(R.id.TagName_EditBox);



        // Read the entered values using a helper method that falls back to 0 for invalid numbers

        inputLow = readFloat(inputZeroLabel);

        inputHigh = readFloat(inputFullLabel);

        auxInputLow = readFloat(auxInputZeroLabel);

        auxInputHigh = readFloat(auxInputFullLabel);

        inputLow2 = readFloat(inputZero2Label);

        inputHigh2 = readFloat(inputFull2Label);

        outputLow = readFloat(outputZeroLabel);

        outputHigh = readFloat(outputFullLabel);

        auxOutputLow = readFloat(auxOutputZeroLabel);

        auxOutputHigh = readFloat(auxOutputFullLabel);

        outputLow2 = readFloat(outputZero2Label);

        outputHigh2 = readFloat(outputFull2Label);


        tagName = tagNameBox.getText().toString();
        connection.deviceProperties.put("TAGNAME", tagName);

        // Input and AuxInput share the same scale properties
        if (!auxOutEnabled) {
            connection.deviceProperties.put("SCALE_LOW", inputLow);
            connection.deviceProperties.put("SCALE_HIGH", inputHigh);
        }
        else {
            connection.deviceProperties.put("SCALE_LOW", auxInputLow);
            connection.deviceProperties.put("SCALE_HIGH", auxInputHigh);
        }


        connection.deviceProperties.put("SCALE_LOW2", inputLow2);
        connection.deviceProperties.put("SCALE_HIGH2", inputHigh2);

        connection.deviceProperties.put("SCALE_OUT_LOW", auxOutputLow);
        connection.deviceProperties.put("SCALE_OUT_HIGH", auxOutputHigh);

        if((iOutType1 > 0) || ((iOutType1 > 0 && vOutType1 < 4))){
            connection.deviceProperties.put("SCALE_IOUT_LOW", outputLow);
            connection.deviceProperties.put("SCALE_IOUT_HIGH", outputHigh);
        }
        else{
            connection.deviceProperties.put("SCALE_VOUT_LOW", outputLow);
            connection.deviceProperties.put("SCALE_VOUT_HIGH", outputHigh);
        }


        if((iOutType2 > 0) || ((iOutType2 > 0 && vOutType2 < 4))){
            connection.deviceProperties.put("SCALE_IOUT_LOW2", outputLow2);
            connection.deviceProperties.put("SCALE_IOUT_HIGH2", outputHigh2);
        }
        else{
            connection.deviceProperties.put("SCALE_VOUT_LOW2", outputLow2);
            connection.deviceProperties.put("SCALE_VOUT_HIGH2", outputHigh2);
        }


    }

    // Check if the device properties map has been initialized
    private boolean checkInitialized()

    {

        connection = (ConnectionManager) getActivity().getApplication();

        return connection.deviceProperties.get("INITIALIZED") != null;

    }

    // Convert text value to a float
    // Necessary for non-integer values and exception handling
    private float readFloat(EditText theLabel)

    {

        float transformed;

        try {

            transformed = Float.valueOf(theLabel.getText().toString().replace(',', '.'));

        } catch (NumberFormatException e) {

            transformed = 0;

        }

        return transformed;

    }

    // Updates the values of the mode selections
    private void refreshViews(View myView)

    {

        // Current configuration selections which dictate which input and outputs are valid
        inputType = (byte) connection.deviceProperties.get("INPUT_TYPE");

        iOutType1 = (byte) connection.deviceProperties.get("IOUT_TYPE_CH1");
        vOutType1 = (byte) connection.deviceProperties.get("VOUT_TYPE_CH1");
        iOutType2 = (byte) connection.deviceProperties.get("IOUT_TYPE_CH2");
        vOutType2 = (byte) connection.deviceProperties.get("VOUT_TYPE_CH2");

        outputType = (byte) connection.deviceProperties.get("OUTPUT_TYPE");

        // Programmed values
        inputLow = (float) connection.deviceProperties.get("SCALE_LOW");
        inputHigh = (float) connection.deviceProperties.get("SCALE_HIGH");
        inputLow2 = (float) connection.deviceProperties.get("SCALE_LOW2");
        inputHigh2 = (float) connection.deviceProperties.get("SCALE_HIGH2");
        auxOutputLow = (float) connection.deviceProperties.get("SCALE_OUT_LOW");
        auxOutputHigh = (float) connection.deviceProperties.get("SCALE_OUT_HIGH");
        breakDirection = (short) connection.deviceProperties.get("BREAK_DIRECTION");
        tagName = (String) connection.deviceProperties.get("TAGNAME");

        // Toggle aux output mode -> need to grey out false inputs/outputs
        Switch onOffSwitch = (Switch) myView.findViewById(R.id.Aux_Out_En);

        if (onOffSwitch.isChecked()) {
            auxOutEnabled = true;
        }
        else {
            auxOutEnabled = false;
        }

        TextView myTextView;
        // Aux on: enable aux labels, disable input labels
        if (auxOutEnabled) {
            // Begin looping through the aux label text views, which begin at 0 and end at 3
            myTextView = (TextView) myView.findViewById(R.id.AuxInput_Zero_Label);  // Just to initialize it
            for (int i = 0; i < 4; i++) {

                switch (i) {
                    case 0:
                        myTextView = (TextView) myView.findViewById(R.id.AuxInput_Zero_Label);
                        break;
                    case 1:
                        myTextView = (TextView) myView.findViewById(R.id.AuxInput_Full_Label);
                        break;
                    case 2:
                        myTextView = (TextView) myView.findViewById(R.id.AuxOutput_Zero_Label);
                        break;
                    case 3:
                        myTextView = (TextView) myView.findViewById(R.id.AuxOutput_Full_Label);
                        break;

                }
                myTextView.setEnabled(true);

            }

            for (int i = 0; i < 2; i++) {

                switch (i) {
                    case 0:
                        myTextView = (TextView) myView.findViewById(R.id.Input_Zero_Label);
                        break;
                    case 1:
                        myTextView = (TextView) myView.findViewById(R.id.Input_Full_Label);
                        break;
                }
                myTextView.setEnabled(false);

            }

            RelativeLayout auxOut = (RelativeLayout) myView.findViewById(R.id.Aux_Out_Button);

            auxOut.setEnabled(true);
        }
        // Aux off: disable aux labels, enable input labels
            else{
            myTextView = (TextView) myView.findViewById(R.id.AuxInput_Zero_Label);  // Just to initialize it
            for (int i = 0; i < 4; i++) {

                switch (i) {
                    case 0:
                        myTextView = (TextView) myView.findViewById(R.id.AuxInput_Zero_Label);
                        break;
                    case 1:
                        myTextView = (TextView) myView.findViewById(R.id.AuxInput_Full_Label);
                        break;
                    case 2:
                        myTextView = (TextView) myView.findViewById(R.id.AuxOutput_Zero_Label);
                        break;
                    case 3:
                        myTextView = (TextView) myView.findViewById(R.id.AuxOutput_Full_Label);
                        break;

                }
                myTextView.setEnabled(false);

            }

            for (int i = 0; i < 2; i++) {

                switch (i) {
                    case 0:
                        myTextView = (TextView) myView.findViewById(R.id.Input_Zero_Label);
                        break;
                    case 1:
                        myTextView = (TextView) myView.findViewById(R.id.Input_Full_Label);
                        break;
                }
                myTextView.setEnabled(true);

            }

            RelativeLayout auxOut = (RelativeLayout) myView.findViewById(R.id.Aux_Out_Button);

            auxOut.setEnabled(false);
        }



        // Grab the output high/lows based on current/voltage selection

        if((iOutType1 > 0) || ((iOutType1 > 0 && vOutType1 < 4))){
            outputLow = (float) connection.deviceProperties.get("SCALE_IOUT_LOW");
            outputHigh = (float) connection.deviceProperties.get("SCALE_IOUT_HIGH");
        }
        else{
            outputLow = (float) connection.deviceProperties.get("SCALE_VOUT_LOW");
            outputHigh = (float) connection.deviceProperties.get("SCALE_VOUT_HIGH");
        }

        // Grab channel 2 high/lows based on current/voltage selection

        if((iOutType2 > 0) || ((iOutType2 > 0 && vOutType2 < 4))){
            outputLow2 = (float) connection.deviceProperties.get("SCALE_IOUT_LOW2");
            outputHigh2 = (float) connection.deviceProperties.get("SCALE_IOUT_HIGH2");
        }
        else{
            outputLow2 = (float) connection.deviceProperties.get("SCALE_VOUT_LOW2");
            outputHigh2 = (float) connection.deviceProperties.get("SCALE_VOUT_HIGH2");
        }


        // Initialize resources referenced to pull the corresponding value strings from
        Resources res = getResources();

        // Update the button texts based on the current selections
        unitNames = res.getStringArray(R.array.Input_Type_uB47);

        myTextView = (TextView) myView.findViewById(R.id.Input_Type_TextView);

        myTextView.setText(unitNames[inputType]);

        unitNames = res.getStringArray(R.array.Output_Break_uB37);

        myTextView = (TextView) myView.findViewById(R.id.Output_Break_TextView);

        myTextView.setText(unitNames[breakDirection]);


        unitNames = res.getStringArray(R.array.uBSP_IOUT_Options);

        myTextView = (TextView) myView.findViewById(R.id.iOUT_Range_TextView);

        myTextView.setText(unitNames[iOutType1]);



        unitNames = res.getStringArray(R.array.uBSP_VOUT_Options);

        myTextView = (TextView) myView.findViewById(R.id.vOUT_Range_TextView);

        myTextView.setText(unitNames[vOutType1]);


        unitNames = res.getStringArray(R.array.uBSP_IOUT_Options);

        myTextView = (TextView) myView.findViewById(R.id.iOUT2_Range_TextView);

        myTextView.setText(unitNames[iOutType2]);



        unitNames = res.getStringArray(R.array.uBSP_VOUT_Options);

        myTextView = (TextView) myView.findViewById(R.id.vOUT2_Range_TextView);

        myTextView.setText(unitNames[vOutType2]);



        unitNames = res.getStringArray(R.array.Output_Type_UB);

        myTextView = (TextView) myView.findViewById(R.id.AuxOut_Range_TextView);

        myTextView.setText(unitNames[outputType]);


        // Update the unit labels
        unitNames = res.getStringArray(R.array.Poll_Units_uB30);

        for (int i = 0; i < 6; i++) {

            switch (i) {
                case 0:
                    myTextView = (TextView) myView.findViewById(R.id.Input_Zero_Unit_Label);
                    break;
                case 1:
                    myTextView = (TextView) myView.findViewById(R.id.Input_Full_Unit_Label);
                    break;
                case 2:
                    myTextView = (TextView) myView.findViewById(R.id.Input_Zero_Unit_Label2);
                    break;
                case 3:
                    myTextView = (TextView) myView.findViewById(R.id.Input_Full_Unit_Label2);
                    break;
                case 4:
                    myTextView = (TextView) myView.findViewById(R.id.AuxInput_Zero_Unit_Label);
                    break;
                case 5:
                    myTextView = (TextView) myView.findViewById(R.id.AuxInput_Full_Unit_Label);
                    break;
            }
            myTextView.setText(unitNames[0]);

        }

        unitNames = res.getStringArray(R.array.Output_Units_uBSP);

        for (int i = 0; i < 2; i++) {

            switch (i) {
                case 0:
                    myTextView = (TextView) myView.findViewById(R.id.AuxOutput_Zero_Unit_Label);
                    break;
                case 1:
                    myTextView = (TextView) myView.findViewById(R.id.AuxOutput_Full_Unit_Label);
                    break;
            }
            myTextView.setText(unitNames[1]);

        }

        for (int i = 0; i < 2; i++) {

            switch (i) {
                case 0:
                    myTextView = (TextView) myView.findViewById(R.id.Output_Zero_Unit_Label);
                    break;
                case 1:
                    myTextView = (TextView) myView.findViewById(R.id.Output_Full_Unit_Label);
                    break;

            }
            //These are always V or mA

            if((iOutType1 > 0) || ((iOutType1 > 0 && vOutType1 < 4))){
                myTextView.setText(unitNames[0]);
            }
            else{
                myTextView.setText(unitNames[1]);
            }



        }

        for (int i = 0; i < 2; i++) {

            switch (i) {
                case 0:
                    myTextView = (TextView) myView.findViewById(R.id.Output_Zero_Unit_Label2);
                    break;
                case 1:
                    myTextView = (TextView) myView.findViewById(R.id.Output_Full_Unit_Label2);
                    break;

            }
            //These are always V or mA

            if((iOutType2 > 0) || ((iOutType2 > 0 && vOutType2 < 4))){
                myTextView.setText(unitNames[0]);
            }
            else{
                myTextView.setText(unitNames[1]);
            }

        }

            String fString = String.format(Locale.getDefault(), "%.3f", inputLow);
            inputZeroLabel = (EditText) myView.findViewById(R.id.Input_Zero_Label);
            inputZeroLabel.setText("" + fString);

            fString = String.format(Locale.getDefault(), "%.3f", inputLow);
            auxInputZeroLabel = (EditText) myView.findViewById(R.id.AuxInput_Zero_Label);
            auxInputZeroLabel.setText("" + fString);

            fString = String.format(Locale.getDefault(), "%.3f", inputHigh);
            inputFullLabel = (EditText) myView.findViewById(R.id.Input_Full_Label);
            inputFullLabel.setText("" + fString);

            fString = String.format(Locale.getDefault(), "%.3f", inputHigh);
            auxInputFullLabel = (EditText) myView.findViewById(R.id.AuxInput_Full_Label);
            auxInputFullLabel.setText("" + fString);

            fString = String.format(Locale.getDefault(), "%.3f", inputLow2);
            inputZero2Label = (EditText) myView.findViewById(R.id.Input_Zero_Label2);
            inputZero2Label.setText("" + fString);

            fString = String.format(Locale.getDefault(), "%.3f", inputHigh2);
            inputFull2Label = (EditText) myView.findViewById(R.id.Input_Full_Label2);
            inputFull2Label.setText("" + fString);

            fString = String.format(Locale.getDefault(), "%.3f", outputLow);
            outputZeroLabel = (EditText) myView.findViewById(R.id.Output_Zero_Label);
            outputZeroLabel.setText("" + fString);

            fString = String.format(Locale.getDefault(), "%.3f", outputHigh);
            outputFullLabel = (EditText) myView.findViewById(R.id.Output_Full_Label);
            outputFullLabel.setText("" + fString);

            fString = String.format(Locale.getDefault(), "%.3f", outputLow2);
            outputZero2Label = (EditText) myView.findViewById(R.id.Output_Zero_Label2);
            outputZero2Label.setText("" + fString);

            fString = String.format(Locale.getDefault(), "%.3f", outputHigh2);
            outputFull2Label = (EditText) myView.findViewById(R.id.Output_Full_Label2);
            outputFull2Label.setText("" + fString);

            fString = String.format(Locale.getDefault(), "%.3f", auxOutputLow);
            auxOutputZeroLabel = (EditText) myView.findViewById(R.id.AuxOutput_Zero_Label);
            auxOutputZeroLabel.setText("" + fString);

            fString = String.format(Locale.getDefault(), "%.3f", auxOutputHigh);
            auxOutputFullLabel = (EditText) myView.findViewById(R.id.AuxOutput_Full_Label);
            auxOutputFullLabel.setText("" + fString);

        // The tag name is passed as an argument so that '%' in it is shown as typed
        fString = String.format(Locale.getDefault(), "%s", tagName);
        tagNameBox = (EditText) myView.findViewById(R.id.TagName_EditBox);
        tagNameBox.setText("" + fString);



    }


    // Check that the entered value is within the valid range -> otherwise clamp the entry when the label loses focus
    private void attachRangeValidator(final EditText editText, final float min, final float max)

    {



        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override

            public void onFocusChange(final View v, final boolean hasFocus)

            {

                final EditText label = editText;

                final float low = min;

                final float high = max;

                if (!hasFocus) {

                    float val = readFloat(label);

                    if (val < low)
                    {

                        label.setText(Float.toString(low));

                    }

                    if (val > high)
                    {

                        label.setText(Float.toString(high));

                    }


                    // Collect the latest entered values
                    storeEditedValues();

                    // Cheap way to trigger a refresh without restarting the activity, skipped while the fragment is paused
                    if(!paused) {
                        refreshViews(getView());
                    }

                }

            }

        });

    }

    // Clear focus from all the text labels so that their focus listeners store the entered values

    private void clearAllFocus(boolean writingConfig)

    {

        // Re-initialize all the main text labels
        inputZeroLabel = (EditText) getView().findViewById(R.id.Input_Zero_Label);

        inputFullLabel = (EditText) getView().findViewById(R.id.Input_Full_Label);


        inputZero2Label = (EditText) getView().findViewById(R.id.Input_Zero_Label2);

        inputFull2Label = (EditText) getView().findViewById(R.id.Input_Full_Label2);


        outputZeroLabel = (EditText) getView().findViewById(R.id.Output_Zero_Label);

        outputFullLabel = (EditText) getView().findViewById(R.id.Output_Full_Label);


        outputZero2Label = (EditText) getView().findViewById(R.id.Output_Zero_Label2);

        outputFull2Label = (EditText) getView().findViewById(R.id.Output_Full_Label2);


        auxInputZeroLabel = (EditText) getView().findViewById(R.id.AuxInput_Zero_Label);

        auxInputFullLabel = (EditText) getView().findViewById(R.id.AuxInput_Full_Label);


        auxOutputZeroLabel = (EditText) getView().findViewById(R.id.AuxOutput_Zero_Label);

        auxOutputFullLabel = (EditText) getView().findViewById(R.id.AuxOutput_Full_Label);

        tagNameBox = (EditText) getView().findViewById(R.id.TagName_EditBox);

        clearingFocus = writingConfig;

        inputZeroLabel.clearFocus();

        inputFullLabel.clearFocus();


        inputZero2Label.clearFocus();

        inputFull2Label.clearFocus();


        outputZeroLabel.clearFocus();

        outputFullLabel.clearFocus();


        outputZero2Label.clearFocus();

        outputFull2Label.clearFocus();


        auxInputZeroLabel.clearFocus();

        auxInputFullLabel.clearFocus();


        auxOutputZeroLabel.clearFocus();

        auxOutputFullLabel.clearFocus();

        tagNameBox.clearFocus();

        clearingFocus = false;

    }

    // This method is called whenever the user interacts with a menu button
    // Requirements are to check for when the button is touched, the finger remaining on the button, and the finger being lifted
    // Return true if the push finished on the button -> assume it is a click
    private boolean handleButtonTouch(View myButton, MotionEvent event) {

        // Not a click until the finger is lifted on the button
        boolean isClick = false;

        // Clear all the labels so that returning to this fragment will not trigger focus on any of them
        clearAllFocus(true);

        // Check the event being performed
        int eventAction = event.getActionMasked();

        // Create a rect object to check where the finger is relative to the pressed button
        Rect buttonRect = new Rect(myButton.getLeft(), myButton.getTop(), myButton.getRight(), myButton.getBottom());

        switch (eventAction) {

            case MotionEvent.ACTION_DOWN:

                myButton.setBackgroundColor(0xFF33CCFF);

                break;

            case MotionEvent.ACTION_POINTER_DOWN:

                myButton.setBackgroundColor(0xFF33CCFF);

                break;

            case MotionEvent.ACTION_MOVE:

                // Have the user's finger dropped off the button, it will unclick
                if (!buttonRect.contains(myButton.getLeft() + (int) event.getX(), myButton.getTop() + (int) event.getY()))

                {

                    myButton.setBackgroundColor(0xFFFFFFFF);


                }

                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:

                // Have the user's finger dropped off the button, it will unclick
                if (!buttonRect.contains(myButton.getLeft() + (int) event.getX(), myButton.getTop() + (int) event.getY()))

                {

                    myButton.setBackgroundColor(0xFFFFFFFF);

                }

                else

                {

                    isClick = true;

                    // Unclick the button once it is released
                     myButton.setBackgroundColor(0xFFFFFFFF);

                }

                break;

            case MotionEvent.ACTION_CANCEL:

                myButton.setBackgroundColor(0xFFFFFFFF);

                break;

        }

        return isClick;

    }

    // Updates the range of allowed values based on the selected types
    // A selection without its own range keeps the previously computed padded range
    private void computeRanges(View myView)

    {

        float inMax = 0;

        float inMin = 0;

        switch (inputType) {

            case 0:

                inMin = (float) -8.095;

                inMax = (float) 42.919;

                break;

            case 1:

                inMin = (float) -5.891;

                inMax = (float) 54.886;

                break;

            case 2:

                inMin = (float) -6.232;

                inMax = (float) 20.872;

                break;

            case 3:

                inMin = (float) -0.226;

                inMax = (float) 21.101;

                break;

            case 4:

                inMin = (float) -0.236;

                inMax = (float) 18.693;

                break;

            case 5:

                inMin = (float) -8.825;

                inMax = (float) 76.373;

                break;

            default:

                break;

        }

        // Add padding proportional to the range
        float padding = (inMax - inMin) * 0.1f;

        inMin = inMin - padding;

        inMax = inMax + padding;


        // Bind the range validator onto each of the labels to be checked
        attachRangeValidator((EditText) myView.findViewById(R.id.Input_Zero_Label), inMin, inMax);

        attachRangeValidator((EditText) myView.findViewById(R.id.Input_Full_Label), inMin, inMax);

        attachRangeValidator((EditText) myView.findViewById(R.id.Input_Zero_Label2), inMin, inMax);

        attachRangeValidator((EditText) myView.findViewById(R.id.Input_Full_Label2), inMin, inMax);

        attachRangeValidator((EditText) myView.findViewById(R.id.AuxInput_Zero_Label), inMin, inMax);

        attachRangeValidator((EditText) myView.findViewById(R.id.AuxInput_Full_Label), inMin, inMax);


        // Channel 1 output starts from the padded input range
        float outMax = inMax;

        float outMin = inMin;

        if((iOutType1 > 0) || ((iOutType1 > 0 && vOutType1 < 4))){
            // Update the ranges based on selected mode
            switch(iOutType1){

                case 1: // 4 to 20 mA

                    outMax = 20;

                    outMin = 4;

                    break;

                case 2: // 0 to 20 mA

                    outMax = 20;

                    outMin = 0;

                    break;

                default:

                    break;

            }
        }
        else{
            // Update the ranges based on selected mode
            switch(vOutType1){

                case 0: // 0-5

                    outMax = 5;

                    outMin = 0;

                    break;

                case 1: // 0-10

                    outMax = 10;

                    outMin = 0;

                    break;

                case 2: // -5 to 5

                    outMax = 5;

                    outMin = -5;

                    break;

                case 3: // -10 to 10

                    outMax = 10;

                    outMin = -10;

                    break;

                default:

                    break;

            }
        }


        // Add padding
        padding = (outMax - outMin) * 0.1f;

        outMin = outMin - padding;

        outMax = outMax + padding;

        // Bind the range validator onto each of the labels to be checked
        attachRangeValidator((EditText) myView.findViewById(R.id.Output_Zero_Label), outMin, outMax);

        attachRangeValidator((EditText) myView.findViewById(R.id.Output_Full_Label), outMin, outMax);

        // Channel 2 output starts from the padded input range
        outMax = inMax;

        outMin = inMin;

        if((iOutType2 > 0) || ((iOutType2 > 0 && vOutType2 < 4))){
            // Update the ranges based on selected mode
            switch(iOutType2){

                case 1: // 4 to 20 mA

                    outMax = 20;

                    outMin = 4;

                    break;

                case 2: // 0 to 20 mA

                    outMax = 20;

                    outMin = 0;

                    break;

                default:

                    break;

            }
        }
        else{
            // Update the ranges based on selected mode
            switch(vOutType2){

                case 0: // 0-5

                    outMax = 5;

                    outMin = 0;

                    break;

                case 1: // 0-10

                    outMax = 10;

                    outMin = 0;

                    break;

                case 2: // -5 to 5

                    outMax = 5;

                    outMin = -5;

                    break;

                case 3: // -10 to 10

                    outMax = 10;

                    outMin = -10;

                    break;

                default:

                    break;

            }
        }


        // Add padding
        padding = (outMax - outMin) * 0.1f;

        outMin = outMin - padding;

        outMax = outMax + padding;

        // Bind the range validator onto each of the labels to be checked
        attachRangeValidator((EditText) myView.findViewById(R.id.Output_Zero_Label2), outMin, outMax);

        attachRangeValidator((EditText) myView.findViewById(R.id.Output_Full_Label2), outMin, outMax);



        // Aux output starts from the padded channel 2 range
        switch (outputType) {


            case 0: // -5 to 5

                outMax = 5;

                outMin = -5;

                break;

            case 1: // 0-5

                outMax = 5;

                outMin = 0;

                break;

            default:

                break;

        }

        // Add padding
        padding = (outMax - outMin) * 0.1f;

        outMin = outMin - padding;

        outMax = outMax + padding;


        // Bind the range validator onto each of the labels to be checked
        attachRangeValidator((EditText) myView.findViewById(R.id.AuxOutput_Zero_Label), outMin, outMax);

        attachRangeValidator((EditText) myView.findViewById(R.id.AuxOutput_Full_Label), outMin, outMax);


    }

    @Override
    public void onCreate(Bundle savedInstanceState)

    {

        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Retrieve the connection manager from the application
        connection = (ConnectionManager) getActivity().getApplication();

        if (!checkInitialized()) {

            // Grab the firmware information
            if (connection.deviceProperties.get("DEMO_MODE") == null) {

                ByteBuffer temporaryBuffer = connection.readFirmwareNumberCommand();

                temporaryBuffer.order(ByteOrder.LITTLE_ENDIAN);

                int i = 0;

                byte[] stringBytes = new byte[9];

                temporaryBuffer.position(3);

                for (i = 0; i < 9; i++) {

                    stringBytes[i] = temporaryBuffer.get();

                }

                String stringPortion = "";

                try {

                    stringPortion = new String(stringBytes, "UTF-8");

                } catch (UnsupportedEncodingException e) {

                    e.printStackTrace();

                }

                // Remove null characters from the string
                stringPortion = stringPortion.toString().replaceAll("\\u0000", "");

                // Update the informational string values with the obtained strings equivalently
                connection.deviceProperties.put("FIRMWARE", stringPortion);

                temporaryBuffer.position(12);

                for (i = 0; i < 9; i++) {

                    stringBytes[i] = temporaryBuffer.get();

                }

                try {

                    stringPortion = new String(stringBytes, "UTF-8");

                } catch (UnsupportedEncodingException e) {

                    e.printStackTrace();

                }

                // Remove null characters from the string
                stringPortion = stringPortion.toString().replaceAll("\\u0000", "");

                connection.deviceProperties.put("uBFIRMWARE", stringPortion);

            }

            // Read the state from the module
            configOps.readConfig();

            connection.deviceProperties.put("INITIALIZED", true);

        }

    }

    @Override

    public void onActivityCreated(Bundle savedInstancState)

    {

        super.onActivityCreated(savedInstancState);

        // Force hide the keyboard
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(getView().getWindowToken(), 0);


    }

    // When the fragment is hidden without being torn down, clear the focus of the EditTexts
    @Override

    public void setUserVisibleHint(boolean visible)

    {

        super.setUserVisibleHint(visible);

        if (isResumed() && !visible)

        {

            clearAllFocus(false);

        }

    }

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstaceState)

    {

        // Initialize this view
        final View myView = inflater.inflate(R.layout.fragment_ubsp_ub37_config, container, false);

        // Initialize the whole configuration
        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
            refreshViews(myView);
        }

        // Collect the labels and add bounds checking when the user leaves focus
        computeRanges(myView);

        // Check to see if the user has selected the input type button
        myView.findViewById(R.id.Input_Type_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only act when the touch ended on the button
                if (handleButtonTouch(v, event)) {

                    v.performClick();

                    // Create an intent for the custom list activity to display from
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);

                    intent.putExtra("StringListId", R.array.Input_Type_uB47);

                    intent.putExtra("SelectedItem", (int) inputType);

                    intent.putExtra("Header", "Input Type Options");

                    // Start the new activity where the return will be a call to the activity result handler
                    startActivityForResult(intent, 0);

                    // Make the transition look like the new screen is sliding in
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);

                }

                // Consume every touch on the button
                return true;

            }
        });

        // Check to see if the user has selected the output break button
        myView.findViewById(R.id.Output_Break_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only act when the touch ended on the button
                if (handleButtonTouch(v, event)) {

                    v.performClick();

                    // Create an intent for the custom list activity to display from
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);

                    intent.putExtra("StringListId", R.array.Output_Break_uB37);

                    intent.putExtra("SelectedItem", (int) breakDirection);

                    intent.putExtra("Header", "Break Direction Options");

                    // Start the new activity where the return will be a call to the activity result handler
                    startActivityForResult(intent, 6);

                    // Make the transition look like the new screen is sliding in
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);

                }

                // Consume every touch on the button
                return true;

            }
        });

        // Check to see if the user has selected the ch1 current output range button
        myView.findViewById(R.id.iOUT_Range_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only act when the touch ended on the button
                if (handleButtonTouch(v, event)) {

                    v.performClick();

                    // Create an intent for the custom list activity to display from
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);

                    intent.putExtra("StringListId", R.array.uBSP_IOUT_Options);

                    intent.putExtra("SelectedItem", (int) iOutType1);

                    intent.putExtra("Header", "Current Output Range Options");

                    // Start the new activity where the return will be a call to the activity result handler
                    startActivityForResult(intent, 2);

                    // Make the transition look like the new screen is sliding in
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);

                }

                // Consume every touch on the button
                return true;

            }
        });

        // Check to see if the user has selected the ch1 voltage output range button
        myView.findViewById(R.id.vOUT_Range_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only act when the touch ended on the button
                if (handleButtonTouch(v, event)) {

                    v.performClick();

                    // Create an intent for the custom list activity to display from
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);

                    intent.putExtra("StringListId", R.array.uBSP_VOUT_Options);

                    intent.putExtra("SelectedItem", (int) vOutType1);

                    intent.putExtra("Header", "Voltage Output Range Options");

                    // Start the new activity where the return will be a call to the activity result handler
                    startActivityForResult(intent, 3);

                    // Make the transition look like the new screen is sliding in
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);

                }

                // Consume every touch on the button
                return true;

            }
        });

        // Check to see if the user has selected the ch2 current output range button
        myView.findViewById(R.id.iOUT2_Range_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only act when the touch ended on the button
                if (handleButtonTouch(v, event)) {

                    v.performClick();

                    // Create an intent for the custom list activity to display from
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);

                    intent.putExtra("StringListId", R.array.uBSP_IOUT_Options);

                    intent.putExtra("SelectedItem", (int) iOutType2);

                    intent.putExtra("Header", "Current Output Range Options");

                    // Start the new activity where the return will be a call to the activity result handler
                    startActivityForResult(intent, 4);

                    // Make the transition look like the new screen is sliding in
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);

                }

                // Consume every touch on the button
                return true;

            }
        });

        // Check to see if the user has selected the ch2 voltage output range button
        myView.findViewById(R.id.vOUT2_Range_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only act when the touch ended on the button
                if (handleButtonTouch(v, event)) {

                    v.performClick();

                    // Create an intent for the custom list activity to display from
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);

                    intent.putExtra("StringListId", R.array.uBSP_VOUT_Options);

                    intent.putExtra("SelectedItem", (int) vOutType2);

                    intent.putExtra("Header", "Voltage Output Range Options");

                    // Start the new activity where the return will be a call to the activity result handler
                    startActivityForResult(intent, 5);

                    // Make the transition look like the new screen is sliding in
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);

                }

                // Consume every touch on the button
                return true;

            }
        });

        // Check to see if the user has selected the Aux Out select
        auxOutSwitch = (Switch) myView.findViewById(R.id.Aux_Out_En);

        auxOutSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int i;
                TextView myTextView;
                if (isChecked) {
                    auxOutEnabled = true;
                    // Begin looping through the aux label text views, which begin at 0 and end at 3
                    myTextView = (TextView) myView.findViewById(R.id.AuxInput_Zero_Label);  // Just to initialize it
                    for (i = 0; i < 4; i++) {

                        switch (i) {
                            case 0:
                                myTextView = (TextView) myView.findViewById(R.id.AuxInput_Zero_Label);
                                break;
                            case 1:
                                myTextView = (TextView) myView.findViewById(R.id.AuxInput_Full_Label);
                                break;
                            case 2:
                                myTextView = (TextView) myView.findViewById(R.id.AuxOutput_Zero_Label);
                                break;
                            case 3:
                                myTextView = (TextView) myView.findViewById(R.id.AuxOutput_Full_Label);
                                break;

                        }
                        myTextView.setEnabled(true);

                    }

                    for (i = 0; i < 2; i++) {

                        switch (i) {
                            case 0:
                                myTextView = (TextView) myView.findViewById(R.id.Input_Zero_Label);
                                break;
                            case 1:
                                myTextView = (TextView) myView.findViewById(R.id.Input_Full_Label);
                                break;
                        }
                        myTextView.setEnabled(false);

                    }

                } else {
                    auxOutEnabled = false;
                    myTextView = (TextView) myView.findViewById(R.id.AuxInput_Zero_Label);  // Just to initialize it
                    for (i = 0; i < 4; i++) {

                        switch (i) {
                            case 0:
                                myTextView = (TextView) myView.findViewById(R.id.AuxInput_Zero_Label);
                                break;
                            case 1:
                                myTextView = (TextView) myView.findViewById(R.id.AuxInput_Full_Label);
                                break;
                            case 2:
                                myTextView = (TextView) myView.findViewById(R.id.AuxOutput_Zero_Label);
                                break;
                            case 3:
                                myTextView = (TextView) myView.findViewById(R.id.AuxOutput_Full_Label);
                                break;

                        }
                        myTextView.setEnabled(false);

                    }

                    for (i = 0; i < 2; i++) {

                        switch (i) {
                            case 0:
                                myTextView = (TextView) myView.findViewById(R.id.Input_Zero_Label);
                                break;
                            case 1:
                                myTextView = (TextView) myView.findViewById(R.id.Input_Full_Label);
                                break;
                        }
                        myTextView.setEnabled(true);

                    }

                }

                refreshViews(myView);

            }
        });

        myView.findViewById(R.id.Aux_Out_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only act when the touch ended on the button
                if (handleButtonTouch(v, event)) {

                    v.performClick();

                    // Create an intent for the custom list activity to display from
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);

                    intent.putExtra("StringListId", R.array.Output_Type_UB);

                    intent.putExtra("SelectedItem", (int) outputType);

                    intent.putExtra("Header", "Auxiliary Output Range Options");

                    // Start the new activity where the return will be a call to the activity result handler
                    startActivityForResult(intent, 7);

                    // Make the transition look like the new screen is sliding in
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);

                }

                // Consume every touch on the button
                return true;

            }
        });

        // Create a actionListener that will cause the read configuration button to do its thing when clicked
        View myButton = myView.findViewById(R.id.Read_Config);

        myButton.setOnClickListener(new View.OnClickListener()

        {

            @Override

            public void onClick(View v)

            {

                // Attempts to read from the module
                configOps.readConfig();

                // Will automatically update the fragment labels and other fragments via shared properties
                refreshViews(myView);

                computeRanges(myView);

                broadcastStatus(getResources().getString(R.string.Read_Success));

            }

        });

        // Create a actionListener that will cause the write configuration button to do its thing when clicked
        myButton = myView.findViewById(R.id.Write_Config);
        myButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)

            {

                // Push the current text values if they have not been pushed already
                clearAllFocus(true);

                // Attempts to write to the module
                if (configOps.writeConfig()){
                    broadcastStatus(getResources().getString(R.string.Config_Success));

                }
                else{
                    broadcastStatus(getResources().getString(R.string.Config_Fail));
                }

            }

        });

        return myView;

    }

    // Function where the menu has returned a value from the custom list activity
    @Override
    public void onActivityResult(int requesCode, int resultCode, Intent returnValues)

    {

        super.onActivityResult(requesCode, resultCode, returnValues);

        // If the custom list activity returned selected item, the resultCode will be okay, otherwise the operation was cancelled
        if (resultCode == Activity.RESULT_OK)

        {

            // Check the request code based on which menu returned a value
            if (requesCode == 0)

            {

                inputType = (byte) returnValues.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("INPUT_TYPE", inputType);
                computeRanges(getView());

                // Update the inputs fields to work with the new type
                switch(inputType){

                    case 0:

                        inputLow = (float) -8.095;
                        inputHigh = (float) 42.919;
                        inputLow2 = (float) -8.095;
                        inputHigh2 = (float) 42.919;
                        break;

                    case 1:

                        inputLow = (float) -5.891;
                        inputHigh = (float) 54.886;
                        inputLow2 = (float) -5.891;
                        inputHigh2 = (float) 54.886;
                        break;

                    case 2:

                        inputLow = (float) -6.232;
                        inputHigh = (float) 20.872;
                        inputLow2 = (float) -6.232;
                        inputHigh2 = (float) 20.872;
                        break;

                    case 3:

                        inputLow = (float) -0.226;
                        inputHigh = (float) 21.101;
                        inputLow2 = (float) -0.226;
                        inputHigh2 = (float) 21.101;
                        break;

                    case 4:

                        inputLow = (float) -0.236;
                        inputHigh = (float) 18.693;
                        inputLow2 = (float) -0.236;
                        inputHigh2 = (float) 18.693;
                        break;

                    case 5:

                        inputLow = (float) -8.825;
                        inputHigh = (float) 76.373;
                        inputLow2 = (float) -8.825;
                        inputHigh2 = (float) 76.373;
                        break;

                }

                connection.deviceProperties.put("SCALE_LOW", inputLow);
                connection.deviceProperties.put("SCALE_HIGH", inputHigh);
                connection.deviceProperties.put("SCALE_LOW2", inputLow2);
                connection.deviceProperties.put("SCALE_HIGH2", inputHigh2);


            }

            if (requesCode == 6)

            {

                breakDirection = (short) returnValues.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("BREAK_DIRECTION", breakDirection);

            }

            if (requesCode == 2)

            {

                iOutType1 = (byte) returnValues.getIntExtra("ReturnSelected", 0);

                // Set the high and low limits based on the new type
                switch(iOutType1){

                    case 0: // none

                        outputLow = (float) 0;
                        outputHigh = (float) 0;

                        break;

                    case 1: // 4 to 20 mA

                        outputLow = (float) 4;
                        outputHigh = (float) 20;

                        break;

                    case 2: // 0 to 20 mA

                        outputLow = (float) 0;
                        outputHigh = (float) 20;

                        break;

                }

                // If the user is setting any current type, the voltage outputs get reset to none and grey the menu out
                if(iOutType1 != 0) {
                    vOutType1 = 4;
                    connection.deviceProperties.put("VOUT_TYPE_CH1", vOutType1);
                    connection.deviceProperties.put("SCALE_VOUT_LOW", 0.0f);
                    connection.deviceProperties.put("SCALE_VOUT_HIGH", 0.0f);
                }

                connection.deviceProperties.put("IOUT_TYPE_CH1", iOutType1);
                connection.deviceProperties.put("SCALE_IOUT_LOW", outputLow);
                connection.deviceProperties.put("SCALE_IOUT_HIGH", outputHigh);

                computeRanges(getView());

            }

            if (requesCode == 3)

            {

                vOutType1 = (byte) returnValues.getIntExtra("ReturnSelected", 0);

                // Set the high and low limits based on the new type
                switch(vOutType1){

                    case 0: // 0-5V

                        outputLow = (float) 0;
                        outputHigh = (float) 5;

                        break;

                    case 1: // 0-10V

                        outputLow = (float) 0;
                        outputHigh = (float) 10;

                        break;

                    case 2: // -5 to 5V
                        outputLow = (float) -5;
                        outputHigh = (float) 5;

                        break;

                    case 3: // -10 to 10V

                        outputLow = (float) -10;
                        outputHigh = (float) 10;

                        break;

                    case 4: // none

                        outputLow = (float) 0;
                        outputHigh = (float) 0;

                        break;

                }

                // If the user is setting any corresponding voltage type, the campanion current output gets reset to none and grey the menu out
                if(vOutType1 != 4) {
                    iOutType1 = 0;
                    connection.deviceProperties.put("IOUT_TYPE_CH1", iOutType1);
                    connection.deviceProperties.put("SCALE_IOUT_LOW", 0.0f);
                    connection.deviceProperties.put("SCALE_IOUT_HIGH", 0.0f);
                }

                connection.deviceProperties.put("VOUT_TYPE_CH1", vOutType1);
                connection.deviceProperties.put("SCALE_VOUT_LOW", outputLow);
                connection.deviceProperties.put("SCALE_VOUT_HIGH", outputHigh);

                computeRanges(getView());

            }

            if (requesCode == 4)

            {

                iOutType2 = (byte) returnValues.getIntExtra("ReturnSelected", 0);

                // Set the high and low limits based on the new type
                switch(iOutType2){

                    case 0: // none

                        outputLow2 = (float) 0;
                        outputHigh2 = (float) 0;

                        break;

                    case 1: // 4 to 20 mA

                        outputLow2 = (float) 4;
                        outputHigh2 = (float) 20;

                        break;

                    case 2: // 0 to 20 mA

                        outputLow2 = (float) 0;
                        outputHigh2 = (float) 20;

                        break;

                }

                // If the user is setting any current type, the voltage outputs get reset to none and grey the menu out
                if(iOutType2 != 0) {
                    vOutType2 = 4;
                    connection.deviceProperties.put("VOUT_TYPE_CH2", vOutType2);
                    connection.deviceProperties.put("SCALE_VOUT_LOW2", 0.0f);
                    connection.deviceProperties.put("SCALE_VOUT_HIGH2", 0.0f);
                }

                connection.deviceProperties.put("IOUT_TYPE_CH2", iOutType2);
                connection.deviceProperties.put("SCALE_IOUT_LOW2", outputLow2);
                connection.deviceProperties.put("SCALE_IOUT_HIGH2", outputHigh2);

                computeRanges(getView());

            }

            if (requesCode == 5)

            {

                vOutType2 = (byte) returnValues.getIntExtra("ReturnSelected", 0);

                // Set the high and low limits based on the new type
                switch(vOutType2){

                    case 0: // 0-5V

                        outputLow2 = (float) 0;
                        outputHigh2 = (float) 5;

                        break;

                    case 1: // 0-10V

                        outputLow2 = (float) 0;
                        outputHigh2 = (float) 10;

                        break;

                    case 2: // -5 to 5V
                        outputLow2 = (float) -5;
                        outputHigh2 = (float) 5;

                        break;

                    case 3: // -10 to 10V

                        outputLow2 = (float) -10;
                        outputHigh2 = (float) 10;

                        break;

                    case 4: // none

                        outputLow2 = (float) 0;
                        outputHigh2 = (float) 0;

                        break;

                }

                // If the user is setting any voltage type, the current output gets reset to none and grey the menu out
                if(vOutType2 != 4) {
                    iOutType2 = 0;
                    connection.deviceProperties.put("IOUT_TYPE_CH2", iOutType2);
                    connection.deviceProperties.put("SCALE_IOUT_LOW2", 0.0f);
                    connection.deviceProperties.put("SCALE_IOUT_HIGH2", 0.0f);
                }

                connection.deviceProperties.put("VOUT_TYPE_CH2", vOutType2);
                connection.deviceProperties.put("SCALE_VOUT_LOW2", outputLow2);
                connection.deviceProperties.put("SCALE_VOUT_HIGH2", outputHigh2);

                computeRanges(getView());

            }

            if (requesCode == 7)

            {

                outputType = (byte) returnValues.getIntExtra("ReturnSelected", 0);

                //update the min and max according to which selection
                switch(outputType){

                    case 0: // -5 to 5

                        outputLow = (float) -5.0;
                        outputHigh = (float) 5.0;

                        break;


                    case 1: // 0-5

                        outputLow = (float) 0.00;
                        outputHigh = (float) 5.0;

                        break;


                }

                connection.deviceProperties.put("OUTPUT_TYPE", outputType);
                connection.deviceProperties.put("SCALE_OUT_LOW", outputLow);
                connection.deviceProperties.put("SCALE_OUT_HIGH", outputHigh);

                computeRanges(getView());

            }

        }

        refreshViews(getView());

    }

    @Override
    public void onResume()

    {

        super.onResume();

        paused = false;

        // Cheap way to track if the device is connected or disconnected when returning to this fragment
        // DEVICE_NAME does not exist here when nothing has been paired
        if (connection.deviceProperties.get("DEVICE_NAME") == null) {

            // Leave this screen since no device is connected
            NavUtils.navigateUpFromSameTask(getActivity());

        }

        else

        {

            // Cheap way to update the page with any stored initialized values
            clearingFocus = true;

            refreshViews(getView());

            computeRanges(getView());

            clearingFocus = false;

        }

    }

    @Override

    public void onPause()

    {

        super.onPause();

        paused = true;

    }
}
