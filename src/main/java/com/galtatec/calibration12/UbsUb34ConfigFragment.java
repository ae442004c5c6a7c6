package com.galtatec.calibration12;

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

public class UbsUb34ConfigFragment extends Fragment {

    private static boolean paused = false;
    private static boolean refreshing = false;
    private static final DeviceConfig deviceConfig = new DeviceConfig();

    private String tagName = "";
    private float outputLow, outputHigh, output2Low, output2High;
    private float scaleLow, scaleHigh, scaleLow2, scaleHigh2;
    private float auxInputLow, auxInputHigh, auxOutputLow, auxOutputHigh;
    private short tempUnit = 0, breakDirection = 0;
    private String[] options;
    private byte inputType, outputType;
    private byte iOutType1, vOutType1, iOutType2, vOutType2;
    private boolean auxOutEnabled;
    private EditText inputZeroLabel, inputFullLabel, inputZeroLabel2, inputFullLabel2, auxInputZeroLabel, auxInputFullLabel;
    private EditText outputZeroLabel, outputFullLabel, outputZeroLabel2, outputFullLabel2, auxOutputZeroLabel, auxOutputFullLabel, tagNameBox;
    private Switch auxOutSwitch;
    private ConnectionManager connection;

    private void storeValues() {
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

        scaleLow = readFloat(inputZeroLabel);
        scaleHigh = readFloat(inputFullLabel);
        auxInputLow = readFloat(auxInputZeroLabel);
        auxInputHigh = readFloat(auxInputFullLabel);
        scaleLow2 = readFloat(inputZeroLabel2);
        scaleHigh2 = readFloat(inputFullLabel2);
        outputLow = readFloat(outputZeroLabel);
        outputHigh = readFloat(outputFullLabel);
        auxOutputLow = readFloat(auxOutputZeroLabel);
        auxOutputHigh = readFloat(auxOutputFullLabel);
        output2Low = readFloat(outputZeroLabel2);
        output2High = readFloat(outputFullLabel2);

        tagName = tagNameBox.getText().toString();

        connection.deviceProperties.put("TAGNAME", tagName);
        if (!auxOutEnabled) {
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
        if ((iOutType1 > 0) || ((iOutType1 > 0) && (vOutType1 >= 4))) {
            connection.deviceProperties.put("SCALE_IOUT_LOW", outputLow);
            connection.deviceProperties.put("SCALE_IOUT_HIGH", outputHigh);
        } else {
            connection.deviceProperties.put("SCALE_VOUT_LOW", outputLow);
            connection.deviceProperties.put("SCALE_VOUT_HIGH", outputHigh);
        }
        if ((iOutType2 > 0) || ((iOutType2 > 0) && (vOutType2 >= 4))) {
            connection.deviceProperties.put("SCALE_IOUT_LOW2", output2Low);
            connection.deviceProperties.put("SCALE_IOUT_HIGH2", output2High);
        } else {
            connection.deviceProperties.put("SCALE_VOUT_LOW2", output2Low);
            connection.deviceProperties.put("SCALE_VOUT_HIGH2", output2High);
        }
    }

    private boolean isInitialized() {
        connection = (ConnectionManager) getActivity().getApplication();
        return connection.deviceProperties.get("INITIALIZED") != null;
    }

    private float readFloat(EditText editText) {
        float value = 0;
        try {
            value = Float.valueOf(editText.getText().toString().replace(',', '.'));
        } catch (NumberFormatException ignored) {
        }
        return value;
    }

    private void loadConfig(final View rootView) {

        TextView Label;

        inputType = (Byte) connection.deviceProperties.get("INPUT_TYPE");
        iOutType1 = (Byte) connection.deviceProperties.get("IOUT_TYPE_CH1");
        vOutType1 = (Byte) connection.deviceProperties.get("VOUT_TYPE_CH1");
        iOutType2 = (Byte) connection.deviceProperties.get("IOUT_TYPE_CH2");
        vOutType2 = (Byte) connection.deviceProperties.get("VOUT_TYPE_CH2");
        outputType = (Byte) connection.deviceProperties.get("OUTPUT_TYPE");
        scaleLow = (Float) connection.deviceProperties.get("SCALE_LOW");
        scaleHigh = (Float) connection.deviceProperties.get("SCALE_HIGH");
        scaleLow2 = (Float) connection.deviceProperties.get("SCALE_LOW2");
        scaleHigh2 = (Float) connection.deviceProperties.get("SCALE_HIGH2");
        tagName = (String) connection.deviceProperties.get("TAGNAME");
        auxOutputLow = (Float) connection.deviceProperties.get("SCALE_OUT_LOW");
        auxOutputHigh = (Float) connection.deviceProperties.get("SCALE_OUT_HIGH");
        tempUnit = (Short) connection.deviceProperties.get("TEMPERATURE_UNIT");
        breakDirection = (Short) connection.deviceProperties.get("BREAK_DIRECTION");

        Switch auxOut = (Switch) rootView.findViewById(R.id.Aux_Out_En);
        if (auxOut.isChecked()) {
            auxOutEnabled = true;
        } else {
            auxOutEnabled = false;
        }

        if (auxOutEnabled) {
            Label = (TextView) rootView.findViewById(R.id.AuxInput_Zero_Label);
            for (int i = 0; i < 4; i++) {
                if (i == 0) {
                    Label = (TextView) rootView.findViewById(R.id.AuxInput_Zero_Label);
                }
                if (i == 1) {
                    Label = (TextView) rootView.findViewById(R.id.AuxInput_Full_Label);
                }
                if (i == 2) {
                    Label = (TextView) rootView.findViewById(R.id.AuxOutput_Zero_Label);
                }
                if (i == 3) {
                    Label = (TextView) rootView.findViewById(R.id.AuxOutput_Full_Label);
                }
                Label.setEnabled(true);
            }
            for (int i = 0; i < 2; i++) {
                if (i == 0) {
                    Label = (TextView) rootView.findViewById(R.id.Input_Zero_Label);
                }
                if (i == 1) {
                    Label = (TextView) rootView.findViewById(R.id.Input_Full_Label);
                }
                Label.setEnabled(false);
            }
            RelativeLayout AuxOutButton = (RelativeLayout) rootView.findViewById(R.id.Aux_Out_Button);
            AuxOutButton.setEnabled(true);
        } else {
            Label = (TextView) rootView.findViewById(R.id.AuxInput_Zero_Label);
            for (int i = 0; i < 4; i++) {
                if (i == 0) {
                    Label = (TextView) rootView.findViewById(R.id.AuxInput_Zero_Label);
                }
                if (i == 1) {
                    Label = (TextView) rootView.findViewById(R.id.AuxInput_Full_Label);
                }
                if (i == 2) {
                    Label = (TextView) rootView.findViewById(R.id.AuxOutput_Zero_Label);
                }
                if (i == 3) {
                    Label = (TextView) rootView.findViewById(R.id.AuxOutput_Full_Label);
                }
                Label.setEnabled(false);
            }
            for (int i = 0; i < 2; i++) {
                if (i == 0) {
                    Label = (TextView) rootView.findViewById(R.id.Input_Zero_Label);
                }
                if (i == 1) {
                    Label = (TextView) rootView.findViewById(R.id.Input_Full_Label);
                }
                Label.setEnabled(true);
            }
            RelativeLayout AuxOutButton = (RelativeLayout) rootView.findViewById(R.id.Aux_Out_Button);
            AuxOutButton.setEnabled(false);
        }

        if ((iOutType1 > 0) || ((iOutType1 > 0) && (vOutType1 >= 4))) {
            outputLow = (Float) connection.deviceProperties.get("SCALE_IOUT_LOW");
            outputHigh = (Float) connection.deviceProperties.get("SCALE_IOUT_HIGH");
        } else {
            outputLow = (Float) connection.deviceProperties.get("SCALE_VOUT_LOW");
            outputHigh = (Float) connection.deviceProperties.get("SCALE_VOUT_HIGH");
        }
        if ((iOutType2 > 0) || ((iOutType2 > 0) && (vOutType2 >= 4))) {
            output2Low = (Float) connection.deviceProperties.get("SCALE_IOUT_LOW2");
            output2High = (Float) connection.deviceProperties.get("SCALE_IOUT_HIGH2");
        } else {
            output2Low = (Float) connection.deviceProperties.get("SCALE_VOUT_LOW2");
            output2High = (Float) connection.deviceProperties.get("SCALE_VOUT_HIGH2");
        }

        Resources resources = getResources();

        if (tempUnit == 0) {
            options = resources.getStringArray(R.array.Input_Type_uB34_C);
        } else {
            options = resources.getStringArray(R.array.Input_Type_uB34_F);
        }
        TextView inputText = (TextView) rootView.findViewById(R.id.Input_Type_TextView);
        inputText.setText(options[inputType]);

        options = resources.getStringArray(R.array.Output_Break_uB34);
        TextView breakText = (TextView) rootView.findViewById(R.id.Output_Break_TextView);
        breakText.setText(options[breakDirection]);

        options = resources.getStringArray(R.array.Temp_Units_uB34);
        TextView tempUnitText = (TextView) rootView.findViewById(R.id.Temp_Units_TextView);
        tempUnitText.setText(options[tempUnit]);

        options = resources.getStringArray(R.array.uBSP_IOUT_Options);
        TextView iOutText = (TextView) rootView.findViewById(R.id.iOUT_Range_TextView);
        iOutText.setText(options[iOutType1]);

        options = resources.getStringArray(R.array.uBSP_VOUT_Options);
        TextView vOutText = (TextView) rootView.findViewById(R.id.vOUT_Range_TextView);
        vOutText.setText(options[vOutType1]);

        options = resources.getStringArray(R.array.uBSP_IOUT_Options);
        iOutText = (TextView) rootView.findViewById(R.id.iOUT2_Range_TextView);
        iOutText.setText(options[iOutType2]);

        options = resources.getStringArray(R.array.uBSP_VOUT_Options);
        vOutText = (TextView) rootView.findViewById(R.id.vOUT2_Range_TextView);
        vOutText.setText(options[vOutType2]);

        options = resources.getStringArray(R.array.Output_Type_UB);
        TextView auxOutText = (TextView) rootView.findViewById(R.id.AuxOut_Range_TextView);
        auxOutText.setText(options[outputType]);

        options = resources.getStringArray(R.array.Poll_Units_uB34);
        for (int i = 0; i < 6; i++) {
            if (i == 0) {
                Label = (TextView) rootView.findViewById(R.id.Input_Zero_Unit_Label);
            } else if (i == 1) {
                Label = (TextView) rootView.findViewById(R.id.Input_Full_Unit_Label);
            } else if (i == 2) {
                Label = (TextView) rootView.findViewById(R.id.Input_Zero_Unit_Label2);
            } else if (i == 3) {
                Label = (TextView) rootView.findViewById(R.id.Input_Full_Unit_Label2);
            } else if (i == 4) {
                Label = (TextView) rootView.findViewById(R.id.AuxInput_Zero_Unit_Label);
            } else if (i == 5) {
                Label = (TextView) rootView.findViewById(R.id.AuxInput_Full_Unit_Label);
            }
            Label.setText(options[tempUnit]);
        }

        options = resources.getStringArray(R.array.Output_Units_uBSP);
        for (int i = 0; i < 2; i++) {
            if (i == 0) {
                Label = (TextView) rootView.findViewById(R.id.AuxOutput_Zero_Unit_Label);
            } else if (i == 1) {
                Label = (TextView) rootView.findViewById(R.id.AuxOutput_Full_Unit_Label);
            }
            Label.setText(options[1]);
        }

        for (int i = 0; i < 2; i++) {
            if (i == 0) {
                Label = (TextView) rootView.findViewById(R.id.Output_Zero_Unit_Label);
            } else if (i == 1) {
                Label = (TextView) rootView.findViewById(R.id.Output_Full_Unit_Label);
            }
            if ((iOutType1 > 0) || ((iOutType1 > 0) && (vOutType1 >= 4))) {
                Label.setText(options[0]);
            } else {
                Label.setText(options[1]);
            }
        }

        for (int i = 0; i < 2; i++) {
            if (i == 0) {
                Label = (TextView) rootView.findViewById(R.id.Output_Zero_Unit_Label2);
            } else if (i == 1) {
                Label = (TextView) rootView.findViewById(R.id.Output_Full_Unit_Label2);
            }
            if ((iOutType2 > 0) || ((iOutType2 > 0) && (vOutType2 >= 4))) {
                Label.setText(options[0]);
            } else {
                Label.setText(options[1]);
            }
        }

        String textEntry = String.format(Locale.getDefault(), "%.3f", scaleLow);
        inputZeroLabel = (EditText) rootView.findViewById(R.id.Input_Zero_Label);
        inputZeroLabel.setText(textEntry + "");

        textEntry = String.format(Locale.getDefault(), "%.3f", scaleLow);
        auxInputZeroLabel = (EditText) rootView.findViewById(R.id.AuxInput_Zero_Label);
        auxInputZeroLabel.setText(textEntry + "");

        textEntry = String.format(Locale.getDefault(), "%.3f", scaleHigh);
        inputFullLabel = (EditText) rootView.findViewById(R.id.Input_Full_Label);
        inputFullLabel.setText(textEntry + "");

        textEntry = String.format(Locale.getDefault(), "%.3f", scaleHigh);
        auxInputFullLabel = (EditText) rootView.findViewById(R.id.AuxInput_Full_Label);
        auxInputFullLabel.setText(textEntry + "");

        textEntry = String.format(Locale.getDefault(), "%.3f", scaleLow2);
        inputZeroLabel2 = (EditText) rootView.findViewById(R.id.Input_Zero_Label2);
        inputZeroLabel2.setText(textEntry + "");

        textEntry = String.format(Locale.getDefault(), "%.3f", scaleHigh2);
        inputFullLabel2 = (EditText) rootView.findViewById(R.id.Input_Full_Label2);
        inputFullLabel2.setText(textEntry + "");

        textEntry = String.format(Locale.getDefault(), "%.3f", outputLow);
        outputZeroLabel = (EditText) rootView.findViewById(R.id.Output_Zero_Label);
        outputZeroLabel.setText(textEntry + "");

        textEntry = String.format(Locale.getDefault(), "%.3f", outputHigh);
        outputFullLabel = (EditText) rootView.findViewById(R.id.Output_Full_Label);
        outputFullLabel.setText(textEntry + "");

        textEntry = String.format(Locale.getDefault(), "%.3f", output2Low);
        outputZeroLabel2 = (EditText) rootView.findViewById(R.id.Output_Zero_Label2);
        outputZeroLabel2.setText(textEntry + "");

        textEntry = String.format(Locale.getDefault(), "%.3f", output2High);
        outputFullLabel2 = (EditText) rootView.findViewById(R.id.Output_Full_Label2);
        outputFullLabel2.setText(textEntry + "");

        textEntry = String.format(Locale.getDefault(), "%.3f", auxOutputLow);
        auxOutputZeroLabel = (EditText) rootView.findViewById(R.id.AuxOutput_Zero_Label);
        auxOutputZeroLabel.setText(textEntry + "");

        textEntry = String.format(Locale.getDefault(), "%.3f", auxOutputHigh);
        auxOutputFullLabel = (EditText) rootView.findViewById(R.id.AuxOutput_Full_Label);
        auxOutputFullLabel.setText(textEntry + "");

        textEntry = String.format(Locale.getDefault(), "%s", tagName);
        tagNameBox = (EditText) rootView.findViewById(R.id.TagName_EditBox);
        tagNameBox.setText(textEntry + "");
    }

    // Installs focus listeners that clamp each field to its range widened by 10%.
    // A range not set by a switch below carries over from the previous group.
    private void applyRanges(final View rootView, boolean doUpdate) {

        EditText Text;
        float min = 0, max = 0, low, high, margin;

        switch (inputType) {
            case 0:
                min = -100;
                max = 200;
                break;
            case 1:
                min = -200;
                max = 850;
                break;
        }
        low = (float) deviceConfig.convertTemperature(min, 0, tempUnit);
        high = (float) deviceConfig.convertTemperature(max, 0, tempUnit);
        margin = (high - low) * (float) 0.1;
        low = low - margin;
        high = high + margin;
        if (doUpdate) {
            scaleLow = low;
            scaleHigh = high;
            scaleLow2 = low;
            scaleHigh2 = high;
            connection.deviceProperties.put("SCALE_LOW", scaleLow);
            connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
            connection.deviceProperties.put("SCALE_LOW", scaleLow2);
            connection.deviceProperties.put("SCALE_HIGH", scaleHigh2);
        }
        Text = (EditText) rootView.findViewById(R.id.Input_Zero_Label);
        setRangeListener(Text, low, high);
        Text = (EditText) rootView.findViewById(R.id.Input_Full_Label);
        setRangeListener(Text, low, high);
        Text = (EditText) rootView.findViewById(R.id.Input_Zero_Label2);
        setRangeListener(Text, low, high);
        Text = (EditText) rootView.findViewById(R.id.Input_Full_Label2);
        setRangeListener(Text, low, high);
        Text = (EditText) rootView.findViewById(R.id.AuxInput_Zero_Label);
        setRangeListener(Text, low, high);
        Text = (EditText) rootView.findViewById(R.id.AuxInput_Full_Label);
        setRangeListener(Text, low, high);

        if ((iOutType1 > 0) || ((iOutType1 > 0) && (vOutType1 >= 4))) {
            switch (iOutType1) {
                case 1:
                    low = 4;
                    high = 20;
                    break;
                case 2:
                    low = 0;
                    high = 20;
                    break;
            }
        } else {
            switch (vOutType1) {
                case 0:
                    low = 0;
                    high = 5;
                    break;
                case 1:
                    low = 0;
                    high = 10;
                    break;
                case 2:
                    low = -5;
                    high = 5;
                    break;
                case 3:
                    low = -10;
                    high = 10;
                    break;
            }
        }
        margin = (high - low) * (float) 0.1;
        low = low - margin;
        high = high + margin;
        Text = (EditText) rootView.findViewById(R.id.Output_Zero_Label);
        setRangeListener(Text, low, high);
        Text = (EditText) rootView.findViewById(R.id.Output_Full_Label);
        setRangeListener(Text, low, high);

        if ((iOutType2 > 0) || ((iOutType2 > 0) && (vOutType2 >= 4))) {
            switch (iOutType2) {
                case 1:
                    low = 4;
                    high = 20;
                    break;
                case 2:
                    low = 0;
                    high = 20;
                    break;
            }
        } else {
            switch (vOutType2) {
                case 0:
                    low = 0;
                    high = 5;
                    break;
                case 1:
                    low = 0;
                    high = 10;
                    break;
                case 2:
                    low = -5;
                    high = 5;
                    break;
                case 3:
                    low = -10;
                    high = 10;
                    break;
            }
        }
        margin = (high - low) * (float) 0.1;
        low = low - margin;
        high = high + margin;
        Text = (EditText) rootView.findViewById(R.id.Output_Zero_Label2);
        setRangeListener(Text, low, high);
        Text = (EditText) rootView.findViewById(R.id.Output_Full_Label2);
        setRangeListener(Text, low, high);

        switch (outputType) {
            case 0:
                low = -5;
                high = 5;
                break;
            case 1:
                low = 0;
                high = 5;
                break;
        }
        margin = (high - low) * (float) 0.1;
        low = low - margin;
        high = high + margin;
        Text = (EditText) rootView.findViewById(R.id.AuxOutput_Zero_Label);
        setRangeListener(Text, low, high);
        Text = (EditText) rootView.findViewById(R.id.AuxOutput_Full_Label);
        setRangeListener(Text, low, high);


        Text = (EditText) rootView.findViewById(R.id.TagName_EditBox);
        setOptionalRangeListener(Text, 0, 0, false);
    }

    private void setRangeListener(final EditText editText, final float low, final float high) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                final float minimum = low;
                final float maximum = high;
                if (!hasFocus) {
                    float value = readFloat(editText);
                    if (value < minimum) {
                        editText.setText(Float.toString(minimum));
                    }
                    if (value > maximum) {
                        editText.setText(Float.toString(maximum));
                    }
                    storeValues();
                    if (!paused) {
                        loadConfig(getView());
                    }
                }
            }
        });
    }

    private void setOptionalRangeListener(final EditText editText, final float low, final float high, final boolean apply) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                final float minimum = low;
                final float maximum = high;
                final boolean isActive = apply;
                if (!hasFocus) {
                    float value = readFloat(editText);
                    if (isActive) {
                        if (value < minimum) {
                            editText.setText(Float.toString(minimum));
                        }
                        if (value > maximum) {
                            editText.setText(Float.toString(maximum));
                        }
                    }
                    storeValues();
                    if (!refreshing && connection.deviceProperties.get("DEVICE_NAME") != null) {
                    }
                    if (!paused) {
                        loadConfig(getView());
                    }
                }
            }
        });
    }

    private void clearAllFocus(boolean status) {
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

        refreshing = status;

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

    // Highlights the pressed view and reports a release inside its bounds.
    private boolean handleButtonTouch(final View rootView, MotionEvent event) {
        boolean trigger = false;

        clearAllFocus(true);

        int motionEventAction = event.getActionMasked();
        int x, y;
        final Rect touchBound = new Rect(rootView.getLeft(), rootView.getTop(), rootView.getRight(), rootView.getBottom());
        switch (motionEventAction) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                rootView.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                rootView.setBackgroundColor(0xFFFFFFFF);
                x = rootView.getLeft() + (int) event.getX();
                y = rootView.getTop() + (int) event.getY();
                trigger = touchBound.contains(x, y);
                break;
            case MotionEvent.ACTION_CANCEL:
                rootView.setBackgroundColor(0xFFFFFFFF);
                break;
            case MotionEvent.ACTION_MOVE:
                x = rootView.getLeft() + (int) event.getX();
                y = rootView.getTop() + (int) event.getY();
                if (!touchBound.contains(x, y)) {
                    rootView.setBackgroundColor(0xFFFFFFFF);
                }
                break;
        }
        return trigger;
    }

    private void broadcastStatus(String message) {
        Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", message);
        getActivity().sendBroadcast(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_ubsp_ub34_config, container, false);

        if (connection.deviceProperties.get("DEVICE_NAME") != null)
            loadConfig(rootView);
        applyRanges(rootView, false);

        View Input_Type_Button = rootView.findViewById(R.id.Input_Type_Button);
        Input_Type_Button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleButtonTouch(v, event)) {
                    v.performClick();
                    Intent listIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    if (tempUnit == 0) {
                        listIntent.putExtra("StringListId", R.array.Input_Type_uB34_C);
                    } else {
                        listIntent.putExtra("StringListId", R.array.Input_Type_uB34_F);
                    }
                    listIntent.putExtra("SelectedItem", (int) inputType);
                    listIntent.putExtra("Header", "Input Type Options");
                    startActivityForResult(listIntent, 0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        View Output_Break_Button = rootView.findViewById(R.id.Output_Break_Button);
        Output_Break_Button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleButtonTouch(v, event)) {
                    v.performClick();
                    Intent listIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    listIntent.putExtra("StringListId", R.array.Output_Break_uB34);
                    listIntent.putExtra("SelectedItem", (int) breakDirection);
                    listIntent.putExtra("Header", "Break Direction Options");
                    startActivityForResult(listIntent, 6);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        View Unit_Button = rootView.findViewById(R.id.Unit_Button);
        Unit_Button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleButtonTouch(v, event)) {
                    v.performClick();
                    Intent listIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    listIntent.putExtra("StringListId", R.array.Temp_Units_uB34);
                    listIntent.putExtra("SelectedItem", (int) tempUnit);
                    listIntent.putExtra("Header", "Temperature Unit Options");
                    startActivityForResult(listIntent, 7);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        View iOUT_Range_Button = rootView.findViewById(R.id.iOUT_Range_Button);
        iOUT_Range_Button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleButtonTouch(v, event)) {
                    v.performClick();
                    Intent listIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    listIntent.putExtra("StringListId", R.array.uBSP_IOUT_Options);
                    listIntent.putExtra("SelectedItem", (int) iOutType1);
                    listIntent.putExtra("Header", "Current Output Range Options");
                    startActivityForResult(listIntent, 2);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        View vOUT_Range_Button = rootView.findViewById(R.id.vOUT_Range_Button);
        vOUT_Range_Button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleButtonTouch(v, event)) {
                    v.performClick();
                    Intent listIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    listIntent.putExtra("StringListId", R.array.uBSP_VOUT_Options);
                    listIntent.putExtra("SelectedItem", (int) vOutType1);
                    listIntent.putExtra("Header", "Voltage Output Range Options");
                    startActivityForResult(listIntent, 3);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        View iOUT2_Range_Button = rootView.findViewById(R.id.iOUT2_Range_Button);
        iOUT2_Range_Button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleButtonTouch(v, event)) {
                    v.performClick();
                    Intent listIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    listIntent.putExtra("StringListId", R.array.uBSP_IOUT_Options);
                    listIntent.putExtra("SelectedItem", (int) iOutType2);
                    listIntent.putExtra("Header", "Current Output Range Options");
                    startActivityForResult(listIntent, 4);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        View vOUT2_Range_Button = rootView.findViewById(R.id.vOUT2_Range_Button);
        vOUT2_Range_Button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleButtonTouch(v, event)) {
                    v.performClick();
                    Intent listIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    listIntent.putExtra("StringListId", R.array.uBSP_VOUT_Options);
                    listIntent.putExtra("SelectedItem", (int) vOutType2);
                    listIntent.putExtra("Header", "Voltage Output Range Options");
                    startActivityForResult(listIntent, 5);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        auxOutSwitch = (Switch) rootView.findViewById(R.id.Aux_Out_En);
        auxOutSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TextView Label;
                if (isChecked) {
                    auxOutEnabled = true;
                    Label = (TextView) rootView.findViewById(R.id.AuxInput_Zero_Label);
                    for (int i = 0; i < 4; i++) {
                        if (i == 0) {
                            Label = (TextView) rootView.findViewById(R.id.AuxInput_Zero_Label);
                        }
                        if (i == 1) {
                            Label = (TextView) rootView.findViewById(R.id.AuxInput_Full_Label);
                        }
                        if (i == 2) {
                            Label = (TextView) rootView.findViewById(R.id.AuxOutput_Zero_Label);
                        }
                        if (i == 3) {
                            Label = (TextView) rootView.findViewById(R.id.AuxOutput_Full_Label);
                        }
                        Label.setEnabled(true);
                    }
                    for (int i = 0; i < 2; i++) {
                        if (i == 0) {
                            Label = (TextView) rootView.findViewById(R.id.Input_Zero_Label);
                        }
                        if (i == 1) {
                            Label = (TextView) rootView.findViewById(R.id.Input_Full_Label);
                        }
                        Label.setEnabled(false);
                    }
                } else {
                    auxOutEnabled = false;
                    Label = (TextView) rootView.findViewById(R.id.AuxInput_Zero_Label);
                    for (int i = 0; i < 4; i++) {
                        if (i == 0) {
                            Label = (TextView) rootView.findViewById(R.id.AuxInput_Zero_Label);
                        }
                        if (i == 1) {
                            Label = (TextView) rootView.findViewById(R.id.AuxInput_Full_Label);
                        }
                        if (i == 2) {
                            Label = (TextView) rootView.findViewById(R.id.AuxOutput_Zero_Label);
                        }
                        if (i == 3) {
                            Label = (TextView) rootView.findViewById(R.id.AuxOutput_Full_Label);
                        }
                        Label.setEnabled(false);
                    }
                    for (int i = 0; i < 2; i++) {
                        if (i == 0) {
                            Label = (TextView) rootView.findViewById(R.id.Input_Zero_Label);
                        }
                        if (i == 1) {
                            Label = (TextView) rootView.findViewById(R.id.Input_Full_Label);
                        }
                        Label.setEnabled(true);
                    }
                }
                loadConfig(rootView);
            }
        });

        View Aux_Out_Button = rootView.findViewById(R.id.Aux_Out_Button);
        Aux_Out_Button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleButtonTouch(v, event)) {
                    v.performClick();
                    Intent listIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    listIntent.putExtra("StringListId", R.array.Output_Type_UB);
                    listIntent.putExtra("SelectedItem", (int) outputType);
                    listIntent.putExtra("Header", "Auxiliary Output Range Options");
                    startActivityForResult(listIntent, 8);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        View Read_Config = rootView.findViewById(R.id.Read_Config);
        Read_Config.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deviceConfig.readConfig();
                loadConfig(rootView);
                applyRanges(rootView, false);
                broadcastStatus(getResources().getString(R.string.Read_Success));
            }
        });

        View WriteConfig = rootView.findViewById(R.id.Write_Config);
        WriteConfig.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearAllFocus(true);
                boolean success = deviceConfig.writeConfig();
                if (success) {
                    broadcastStatus(getResources().getString(R.string.Config_Success));
                } else {
                    broadcastStatus(getResources().getString(R.string.Config_Fail));
                }
            }
        });

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                inputType = (byte) returnedIntent.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("INPUT_TYPE", inputType);
                applyRanges(getView(), true);
                switch (inputType) {
                    case 0:
                        scaleLow = -100;
                        scaleHigh = 200;
                        scaleLow2 = -100;
                        scaleHigh2 = 200;
                        break;
                    case 1:
                        scaleLow = -200;
                        scaleHigh = 850;
                        scaleLow2 = -200;
                        scaleHigh2 = 850;
                        break;
                }
                tempUnit = (Short) connection.deviceProperties.get("TEMPERATURE_UNIT");
                if (tempUnit == 1) {
                    scaleLow = (float) deviceConfig.convertTemperature(scaleLow, 0, tempUnit);
                    scaleHigh = (float) deviceConfig.convertTemperature(scaleHigh, 0, tempUnit);
                    scaleLow2 = (float) deviceConfig.convertTemperature(scaleLow2, 0, tempUnit);
                    scaleHigh2 = (float) deviceConfig.convertTemperature(scaleHigh2, 0, tempUnit);
                }
                connection.deviceProperties.put("SCALE_LOW", scaleLow);
                connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
                connection.deviceProperties.put("SCALE_LOW2", scaleLow2);
                connection.deviceProperties.put("SCALE_HIGH2", scaleHigh2);
            }
            if (requestCode == 6) {
                breakDirection = (short) returnedIntent.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("BREAK_DIRECTION", breakDirection);
            }
            if (requestCode == 7) {
                short oldUnit = tempUnit;
                tempUnit = (short) returnedIntent.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("TEMPERATURE_UNIT", tempUnit);
                applyRanges(getView(), true);
                inputZeroLabel = (EditText) getView().findViewById(R.id.Input_Zero_Label);
                inputFullLabel = (EditText) getView().findViewById(R.id.Input_Full_Label);
                inputZeroLabel2 = (EditText) getView().findViewById(R.id.Input_Zero_Label2);
                inputFullLabel2 = (EditText) getView().findViewById(R.id.Input_Full_Label2);
                double low = deviceConfig.convertTemperature(readFloat(inputZeroLabel), oldUnit, tempUnit);
                double high = deviceConfig.convertTemperature(readFloat(inputFullLabel), oldUnit, tempUnit);
                double low2 = deviceConfig.convertTemperature(readFloat(inputZeroLabel2), oldUnit, tempUnit);
                double high2 = deviceConfig.convertTemperature(readFloat(inputFullLabel2), oldUnit, tempUnit);
                scaleLow = (float) low;
                scaleHigh = (float) high;
                scaleLow2 = (float) low2;
                scaleHigh2 = (float) high2;
                connection.deviceProperties.put("SCALE_LOW", scaleLow);
                connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
                connection.deviceProperties.put("SCALE_LOW2", scaleLow2);
                connection.deviceProperties.put("SCALE_HIGH2", scaleHigh2);
                connection.deviceProperties.put("SETPOINT", (float) deviceConfig.convertTemperature((Float) connection.deviceProperties.get("SETPOINT"), oldUnit, tempUnit));
                float deadband = (Float) connection.deviceProperties.get("DEADBAND");
                if (tempUnit == 1)
                    deadband = 9 * deadband / 5;
                if (oldUnit == 1)
                    deadband = 5 * deadband / 9;
                connection.deviceProperties.put("DEADBAND", deadband);
            }
            if (requestCode == 2) {
                iOutType1 = (byte) returnedIntent.getIntExtra("ReturnSelected", 0);
                switch (iOutType1) {
                    case 0:
                        outputLow = 0;
                        outputHigh = 0;
                        break;
                    case 1:
                        outputLow = 4;
                        outputHigh = 20;
                        break;
                    case 2:
                        outputLow = 0;
                        outputHigh = 20;
                        break;
                }
                if (iOutType1 != 0) {
                    vOutType1 = 4;
                    connection.deviceProperties.put("VOUT_TYPE_CH1", vOutType1);
                    connection.deviceProperties.put("SCALE_VOUT_LOW", (float) 0.0);
                    connection.deviceProperties.put("SCALE_VOUT_HIGH", (float) 0.0);
                }
                connection.deviceProperties.put("IOUT_TYPE_CH1", iOutType1);
                connection.deviceProperties.put("SCALE_IOUT_LOW", outputLow);
                connection.deviceProperties.put("SCALE_IOUT_HIGH", outputHigh);
                applyRanges(getView(), false);
            }
            if (requestCode == 3) {
                vOutType1 = (byte) returnedIntent.getIntExtra("ReturnSelected", 0);
                switch (vOutType1) {
                    case 0:
                        outputLow = 0;
                        outputHigh = 5;
                        break;
                    case 1:
                        outputLow = 0;
                        outputHigh = 10;
                        break;
                    case 2:
                        outputLow = -5;
                        outputHigh = 5;
                        break;
                    case 3:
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
                    connection.deviceProperties.put("SCALE_IOUT_LOW", (float) 0.0);
                    connection.deviceProperties.put("SCALE_IOUT_HIGH", (float) 0.0);
                }
                connection.deviceProperties.put("VOUT_TYPE_CH1", vOutType1);
                connection.deviceProperties.put("SCALE_VOUT_LOW", outputLow);
                connection.deviceProperties.put("SCALE_VOUT_HIGH", outputHigh);
                applyRanges(getView(), false);
            }
            if (requestCode == 4) {
                iOutType2 = (byte) returnedIntent.getIntExtra("ReturnSelected", 0);
                switch (iOutType2) {
                    case 0:
                        output2Low = 0;
                        output2High = 0;
                        break;
                    case 1:
                        output2Low = 4;
                        output2High = 20;
                        break;
                    case 2:
                        output2Low = 0;
                        output2High = 20;
                        break;
                }
                if (iOutType2 != 0) {
                    vOutType2 = 4;
                    connection.deviceProperties.put("VOUT_TYPE_CH2", vOutType2);
                    connection.deviceProperties.put("SCALE_VOUT_LOW2", (float) 0.0);
                    connection.deviceProperties.put("SCALE_VOUT_HIGH2", (float) 0.0);
                }
                connection.deviceProperties.put("IOUT_TYPE_CH2", iOutType2);
                connection.deviceProperties.put("SCALE_IOUT_LOW2", output2Low);
                connection.deviceProperties.put("SCALE_IOUT_HIGH2", output2High);
                applyRanges(getView(), false);
            }
            if (requestCode == 5) {
                vOutType2 = (byte) returnedIntent.getIntExtra("ReturnSelected", 0);
                switch (vOutType2) {
                    case 0:
                        output2Low = 0;
                        output2High = 5;
                        break;
                    case 1:
                        output2Low = 0;
                        output2High = 10;
                        break;
                    case 2:
                        output2Low = -5;
                        output2High = 5;
                        break;
                    case 3:
                        output2Low = -10;
                        output2High = 10;
                        break;
                    case 4:
                        output2Low = 0;
                        output2High = 0;
                        break;
                }
                if (vOutType2 != 4) {
                    iOutType2 = 0;
                    connection.deviceProperties.put("IOUT_TYPE_CH2", iOutType2);
                    connection.deviceProperties.put("SCALE_IOUT_LOW2", (float) 0.0);
                    connection.deviceProperties.put("SCALE_IOUT_HIGH2", (float) 0.0);
                }
                connection.deviceProperties.put("VOUT_TYPE_CH2", vOutType2);
                connection.deviceProperties.put("SCALE_VOUT_LOW2", output2Low);
                connection.deviceProperties.put("SCALE_VOUT_HIGH2", output2High);
                applyRanges(getView(), false);
            }
            if (requestCode == 8) {
                outputType = (byte) returnedIntent.getIntExtra("ReturnSelected", 0);
                switch (outputType) {
                    case 0:
                        outputLow = -5;
                        outputHigh = 5;
                        break;
                    case 1:
                        outputLow = 0;
                        outputHigh = 5;
                        break;
                }
                connection.deviceProperties.put("OUTPUT_TYPE", outputType);
                connection.deviceProperties.put("SCALE_OUT_LOW", outputLow);
                connection.deviceProperties.put("SCALE_OUT_HIGH", outputHigh);
            }
        }
        loadConfig(getView());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        connection = (ConnectionManager) getActivity().getApplication();
        if (!isInitialized()) {
            if (connection.deviceProperties.get("DEMO_MODE") == null) {
                // Firmware strings: 9 bytes at offset 3 and 9 bytes at offset 12
                ByteBuffer responseBuffer = connection.readFirmwareNumberCommand();
                responseBuffer.order(ByteOrder.LITTLE_ENDIAN);
                byte[] byteArray = new byte[9];
                String firmwareText = "";
                responseBuffer.position(3);
                for (int i = 0; i < 9; i++) {
                    byteArray[i] = responseBuffer.get();
                }
                try {
                    firmwareText = new String(byteArray, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                String fStr = firmwareText.toString().replaceAll("\\u0000", "");
                connection.deviceProperties.put("FIRMWARE", fStr);
                responseBuffer.position(12);
                for (int i = 0; i < 9; i++) {
                    byteArray[i] = responseBuffer.get();
                }
                try {
                    firmwareText = new String(byteArray, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                String uBStr = firmwareText.toString().replaceAll("\\u0000", "");
                connection.deviceProperties.put("uBFIRMWARE", uBStr);
            }
            deviceConfig.readConfig();
            connection.deviceProperties.put("INITIALIZED", true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isResumed()) {
            if (!isVisibleToUser) {
                clearAllFocus(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        if (connection.deviceProperties.get("DEVICE_NAME") == null) {
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            refreshing = true;
            loadConfig(getView());
            applyRanges(getView(), false);
            refreshing = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

}
