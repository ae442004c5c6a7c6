/*
 * Android fragment that guides transmitter input and output calibration. onCreate takes the
 * application's ConnectionManager. showCalibrationText reads INPUT_TYPE, INPUT_RANGE, OUTPUT_TYPE
 * and VERSION from its property map to fill the type labels and the resistor instructions. The
 * input buttons send one calibration command each. The output buttons first drive the output with
 * a fixed DAC code and open a CalibrationDialog for the measured value. They then convert that
 * value with toDacCode, send the output calibration command, and release the output on dismiss.
 * Outcomes go out as status broadcasts, and onResume leaves the screen when no device name is
 * known.
 */
package com.galtatec.calibration34;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.CalibrationDialog;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public class CalibrationFragment extends Fragment {

    private ConnectionManager connection;
    /**
     * Copies of map values, refreshed by each showCalibrationText call. outputType is also handed
     * to the dialogs.
     */
    private int inputType = 0x00, outputType = 0x00, inputRange = 0x00;

    /**
     * Bit 0 of a step picks the full-scale base over the zero base. Steps of 2 or more make
     * toDacCode compute from the entered value.
     */
    private final int zeroInputStep = 0x00, fullInputStep = 0x01, zeroOutputStep = 0x02, fullOutputStep = 0x03;
    private final int defaultStep = zeroInputStep;

    /**
     * Bit 0 of state picks the base: 0xD554 for odd states, 0x2AAA for even ones. States 0 and 1
     * return the base itself. Higher states return 2 * base - round(0xFFFF * value / 24), clamped
     * to 0..0xFFFF. Example: state 2 with value 4.0 gives 21844 - round(10922.5) = 10921. State 3
     * with value 0 gives 109224, which is clamped to 65535.
     */
    private int toDacCode(double value, int state){
        int zeroCal = 0xD554;
        int fullCal = 0xFFFF;
        int dac;
        if((state&0x01) != 0x01){
            zeroCal = 0x2AAA;
        }
        if(state < 0x02){ ///default behavior, code is zero calibration value
            dac = zeroCal;
        }else{ ///Behavior is variable, code will respond to the value provided
            dac = (int) ((2*zeroCal)-Math.round((((double)(fullCal*value))/24.0)));
            dac = dac > fullCal ? fullCal : dac;
            dac = dac < 0 ? 0 : dac;
        }
        return dac;
    }

    private void hideKeyboard(){
        // Uses the fragment's view window token, so it only works once the view exists.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * The string arrays are indexed directly by inputType and outputType, so those map values must
     * be valid positions in Input_Type_TTx35_D and Output_Type.
     */
    private void showCalibrationText(View rootView){

        inputType = ((Short)connection.deviceProperties.get("INPUT_TYPE")).shortValue();
        inputRange = ((Short)connection.deviceProperties.get("INPUT_RANGE")).shortValue();
        outputType = ((Short)connection.deviceProperties.get("OUTPUT_TYPE")).shortValue();

        Resources res = getResources();

        //type
        String[] inputTypes = res.getStringArray(R.array.Input_Type_TTx35_D);
        TextView typeTextView = (TextView) rootView.findViewById(R.id.CalInputType);
        typeTextView.setText(inputTypes[inputType]);

        //output
        String[] outputTypes = res.getStringArray(R.array.Output_Type);
        TextView outputTextView = (TextView) rootView.findViewById(R.id.CalOutputType);
        outputTextView.setText(outputTypes[outputType]);

        //steps
        TextView inZeroTextView = (TextView) rootView.findViewById(R.id.Cal_Input_Zero_TextView);
        TextView inFullTextView = (TextView) rootView.findViewById(R.id.Cal_Input_Full_TextView);


        String inZeroText = "";
        String inFullText = "";

        // Types 5 and 7 ask for 10 and 20 ohm resistors. Every other type asks for 100 and 400
        // ohms.
        switch(inputType){
            case 0x04:{
                inZeroText = String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to the transmitter input.", 100.0f);
                inFullText = String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to the transmitter input.", 400.0f);
            }break;
            case 0x05:{
                inZeroText = String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to the transmitter input.", 10.0f);
                inFullText = String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to the transmitter input.", 20.0f);
            }break;
            case 0x06:{
                inZeroText = String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to the transmitter input.", 100.0f);
                inFullText = String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to the transmitter input.", 400.0f);
            }break;
            case 0x07:{
                inZeroText = String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to the transmitter input.", 10.0f);
                inFullText = String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to the transmitter input.", 20.0f);
            }break;
            default:{
                inZeroText = String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to the transmitter input.", 100.0f);
                inFullText = String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to the transmitter input.", 400.0f);
            }break;
        }

        // Types 0..3 carry the RTD scale in the type code itself, while higher types use
        // INPUT_RANGE. Codes 0..3 map to 100, 200, 500 and 1000, and anything else maps to 0.
        int rtdScale;
        if(inputType<0x04){
            rtdScale = inputType;
        }else{
            rtdScale = inputRange;
        }
        switch (rtdScale) {
            case 0x00: { //100
                rtdScale = 100;
            } break;
            case 0x01: { //200
                rtdScale = 200;
            } break;
            case 0x02: { //500
                rtdScale = 500;
            } break;
            case 0x03: { //1000
                rtdScale = 1000;
            } break;
            default:{ //error
                rtdScale = 0;
            }break;
        }

        //special case for old revisions (Check version < 'D' handle pt automatically)
        switch(inputType) {
            case 0x00:
            case 0x01:
            case 0x02:
            case 0x03:
            case 0x06: {
                // Types 0..3 always get a note, and type 6 only on VERSION 'D' or later. VERSION
                // must be stored as a Character, or the cast throws.
                if(((Character)connection.deviceProperties.get("VERSION")).charValue() >= 'D' || inputType != 0x06){
                    inZeroText += " Note: ";
                    inFullText += " Note: ";
                    // The nickel prefix is added only for range 0 on types other than 6.
                    if(inputRange==0x00&&inputType!=0x06) {
                        inZeroText += "RTD Nickel, ";
                        inFullText += "RTD Nickel, ";
                    }
                    if(((Character)connection.deviceProperties.get("VERSION")).charValue() < 'D' && inputRange!=0x00){ //old version handles all pt scales automatically
                        inZeroText += String.format(Locale.getDefault(), "All RTD Pt%d Input Ranges will be automatically calibrated.", rtdScale);
                        inFullText += String.format(Locale.getDefault(), "All RTD Pt%d Input Ranges will be automatically calibrated.", rtdScale);
                    }else {
                        // The resistance span is 4.5 times the scale, truncated to int. Scale 100
                        // reads 0 to 450 Ohms, and scale 500 reads 0 to 2250.
                        inZeroText += String.format(Locale.getDefault(), "Resistance range (0 to %d Ohms) and all RTD Pt%d Input Ranges will be automatically calibrated.", (int) (4.5 * rtdScale), rtdScale);
                        inFullText += String.format(Locale.getDefault(), "Resistance range (0 to %d Ohms) and all RTD Pt%d Input Ranges will be automatically calibrated.", (int) (4.5 * rtdScale), rtdScale);
                    }
                }
            }break;
            case 0x05:
            case 0x07: {
                // Types 5 and 7 add the copper note only on VERSION 'D' or later.
                if(((Character)connection.deviceProperties.get("VERSION")).charValue() >= 'D') {
                    inZeroText += " Note: RTD Copper and Low Resistance (0 to 25 Ohms) will be automatically calibrated.";
                    inFullText += " Note: RTD Copper and Low Resistance (0 to 25 Ohms) will be automatically calibrated.";
                }
            }break;
        }

        inZeroTextView.setText(inZeroText);
        inFullTextView.setText(inFullText);
    }

    private void broadcastStatus(String msg) {
        // Delivered to any receiver registered for this action, with the text under the STATUS
        // extra. The fragment itself does not display it.
        Intent statusIntent = new Intent("com.galtatec.intent.STATUS");
        statusIntent.putExtra("STATUS", msg);
        getActivity().sendBroadcast(statusIntent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_ttx34_calibration, container, false);

        // connection is already set here because onCreate runs before onCreateView. Labels are
        // filled only when a device name is known, and onResume rebuilds them anyway.
        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
            showCalibrationText(rootView);
        }

        View inputZeroButton = rootView.findViewById(R.id.Cal_Input_Zero);
        inputZeroButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // false stores the zero input point and true (next button) the full point. A reply
                // with 1 at byte 2 means the device accepted it.
                ByteBuffer result = connection.calInputStateCommand(false);
                result.order(ByteOrder.LITTLE_ENDIAN);
                if (result.get(2) == 1) {
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                } else {
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }
            }
        });
        View inputFullButton = rootView.findViewById(R.id.Cal_Input_Full);
        inputFullButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                ByteBuffer result = connection.calInputStateCommand(true);
                result.order(ByteOrder.LITTLE_ENDIAN);
                if (result.get(2) == 1) {
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                } else {
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }
            }
        });
        View outputZeroButton = rootView.findViewById(R.id.Cal_Output_Zero);
        outputZeroButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // Enables the output at the fixed base for state 0 (0x2AAA) while the user
                // measures it. The dialog gets the same step and the output type.
                connection.writeOutputCommand(true, toDacCode(0.0, zeroInputStep));
                CalibrationDialog editDialog = new CalibrationDialog(getActivity(), zeroInputStep, outputType);

                editDialog.setOnValueSetListener(new CalibrationDialog.OnValueSetListener() {
                    @Override
                    public void onValueSet(Float value) {
                        // The entered reading becomes a correction code through state 2. The code
                        // is written before the zero output calibration is stored.
                        connection.writeOutputCommand(true, toDacCode(value.floatValue(), zeroOutputStep));
                        ByteBuffer result = connection.calOutputStateCommand(false);
                        result.order(ByteOrder.LITTLE_ENDIAN);
                        if (result.get(2) == 1) {
                            broadcastStatus(getResources().getString(R.string.Cal_Success));
                        } else {
                            broadcastStatus(getResources().getString(R.string.Cal_Fail));
                        }
                    }
                });
                editDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Runs on every dismissal, whether or not a value was entered. It disables
                        // the output and hides the keyboard.
                        connection.writeOutputCommand(false, 0);
                        hideKeyboard();
                    }
                });
                editDialog.show();
            }
        });
        View outputFullButton = rootView.findViewById(R.id.Cal_Output_Full);
        outputFullButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Same flow as the zero button, but starting from state 1 (base 0xD554) and
                // correcting with state 3.
                connection.writeOutputCommand(true, toDacCode(0.0, fullInputStep));
                CalibrationDialog editDialog = new CalibrationDialog(getActivity(), fullInputStep, outputType);

                editDialog.setOnValueSetListener(new CalibrationDialog.OnValueSetListener() {
                    @Override
                    public void onValueSet(Float value) {
                        connection.writeOutputCommand(true, toDacCode(value.floatValue(), fullOutputStep));
                        ByteBuffer result = connection.calOutputStateCommand(true);
                        result.order(ByteOrder.LITTLE_ENDIAN);
                        if (result.get(2) == 1) {
                            broadcastStatus(getResources().getString(R.string.Cal_Success));
                        } else {
                            broadcastStatus(getResources().getString(R.string.Cal_Fail));
                        }
                    }
                });
                editDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        connection.writeOutputCommand(false, 0);
                        hideKeyboard();
                    }
                });
                editDialog.show();
            }
        });

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The application object must be the ConnectionManager, or this cast throws.
        connection = (ConnectionManager) getActivity().getApplication(); //get the global connection object
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view exists by this point, so hideKeyboard has a valid window token.
        hideKeyboard(); //don't want the keyboard showing right away
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no device name the fragment returns to the parent activity instead of drawing.
        // Otherwise it rebuilds the text, so property changes made while paused appear.
        if(connection.deviceProperties.get("DEVICE_NAME") == null){
            NavUtils.navigateUpFromSameTask(getActivity());
        }else {
            showCalibrationText(getView());
        }
    }
}
