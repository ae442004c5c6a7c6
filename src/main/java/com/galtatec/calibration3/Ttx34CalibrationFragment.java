/*
 * Runs the calibration screen for a connected transmitter, using the application-wide
 * ConnectionManager for all device traffic. onCreateView fills the input/output type and
 * instruction labels from the manager's deviceProperties and wires four buttons. The two input
 * buttons send an input calibration command and read the reply. The two output buttons first drive
 * the output to an ideal point, then open a CalibrationDialog. The value entered there corrects
 * the output before the output calibration command is sent. Each calibration result goes out as a
 * status broadcast, and onResume leaves the screen when no device name is known.
 */
package com.galtatec.calibration3;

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

public class Ttx34CalibrationFragment extends Fragment {

    // Constants
    private final int calInputZeroMode = 0;
    /**
     * Modes 0 to 3 are passed to computeOutputValue. Bit 0 chooses the full point (modes 1 and 3)
     * over the zero point (modes 0 and 2). Only modes 2 and up apply the user-measured correction.
     */
    private final int calInputFullMode = 1;
    private final int calOutputZeroMode = 2;
    private final int calOutputFullMode = 3;
    private final int defaultMode = 0;

    // Member Variables
    private int inputType = 0;
    /**
     * These three stay 0 until updateCalibrationLabels reads them from deviceProperties. Output
     * handlers and computeOutputValue read outputType at click time, so they use the last
     * refreshed value.
     */
    private int outputType = 0;
    private int inputRange = 0;
    private ConnectionManager connectionManager;


    public Ttx34CalibrationFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The Application object is cast to ConnectionManager, so the app must register that class
        // as its Application or this cast throws.
        connectionManager = (ConnectionManager)getActivity().getApplication();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // getView() inside hideKeyboard is available here because onActivityCreated runs after
        // onCreateView has returned the view.
        hideKeyboard();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_ttx34_calibration, container, false);

        // Update calibration instructions labels
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null)
            updateCalibrationLabels(v);

        // Setup calibration device handlers
        View.OnClickListener calInputZero = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the input-zero command and judges the reply by the byte at index 2:
                // exactly 1 is reported as success, any other value as failure. The full handler
                // below does the same with true.
                ByteBuffer data_buf = connectionManager.calInputStateCommand(false);
                data_buf.order(ByteOrder.LITTLE_ENDIAN);
                if(data_buf.get(2) == 1) {
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                }
                else {
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }
            }
        };
        v.findViewById(R.id.Cal_Input_Zero).setOnClickListener(calInputZero);

        View.OnClickListener calInputFull = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ByteBuffer data_buf = connectionManager.calInputStateCommand(true);
                data_buf.order(ByteOrder.LITTLE_ENDIAN);
                if(data_buf.get(2) == 1) {
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                }
                else {
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }
            }
        };
        v.findViewById(R.id.Cal_Input_Full).setOnClickListener(calInputFull);

        View.OnClickListener calOutputZero = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 0 writes the uncorrected ideal zero point, so the output sits there before
                // the user is asked for a value.
                connectionManager.writeOutputCommand(true, computeOutputValue(0, 0));
                CalibrationDialog outputCalDialog = new CalibrationDialog(getActivity(), 0, outputType);
                outputCalDialog.setOnValueSetListener(new CalibrationDialog.OnValueSetListener() {
                    @Override
                    public void onValueSet(Float value) {
                        // Mode 2 rewrites the output as the ideal zero corrected by the entered
                        // value. Only after that write is the output-zero command sent and its
                        // reply byte 2 checked.
                        connectionManager.writeOutputCommand(true, computeOutputValue(value, calOutputZeroMode));
                        ByteBuffer data_buf = connectionManager.calOutputStateCommand(false);
                        data_buf.order(ByteOrder.LITTLE_ENDIAN);
                        if(data_buf.get(2) == 1) {
                            broadcastStatus(getResources().getString(R.string.Cal_Success));
                        }
                        else {
                            broadcastStatus(getResources().getString(R.string.Cal_Fail));
                        }
                    }
                });
                outputCalDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Runs on every dismissal, whether or not a value was set. It writes false
                        // with 0 to the output and hides the soft keyboard.
                        connectionManager.writeOutputCommand(false, 0);
                        hideKeyboard();
                    }
                });
                outputCalDialog.show();
            }
        };
        v.findViewById(R.id.Cal_Output_Zero).setOnClickListener(calOutputZero);

        View.OnClickListener calOutputFull = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the zero button, but mode 1 writes the uncorrected full point first
                // and mode 3 applies the correction when a value is set.
                connectionManager.writeOutputCommand(true, computeOutputValue(0, 1));
                CalibrationDialog outputCalDialog = new CalibrationDialog(getActivity(), 1, outputType);
                outputCalDialog.setOnValueSetListener(new CalibrationDialog.OnValueSetListener() {
                    @Override
                    public void onValueSet(Float value) {
                        connectionManager.writeOutputCommand(true, computeOutputValue(value, calOutputFullMode));
                        ByteBuffer data_buf = connectionManager.calOutputStateCommand(true);
                        data_buf.order(ByteOrder.LITTLE_ENDIAN);
                        if(data_buf.get(2) == 1) {
                            broadcastStatus(getResources().getString(R.string.Cal_Success));
                        }
                        else {
                            broadcastStatus(getResources().getString(R.string.Cal_Fail));
                        }
                    }
                });
                outputCalDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        connectionManager.writeOutputCommand(false, 0);
                        hideKeyboard();
                    }
                });
                outputCalDialog.show();
            }
        };
        v.findViewById(R.id.Cal_Output_Full).setOnClickListener(calOutputFull);

        return v;
    }

    @Override
    public void onResume(){
        super.onResume();
        // With no DEVICE_NAME there is no device data to show, so the screen navigates up instead
        // of refreshing labels.
        if(connectionManager.deviceProperties.get("DEVICE_NAME") == null){
            NavUtils.navigateUpFromSameTask(getActivity());
        }
        else {
            // Update calibration instructions labels
            updateCalibrationLabels(getView());
        }
    }

    /**
     * Rebuilds the type labels and both input instruction texts from deviceProperties. The base
     * text depends on inputType. Notes about automatic calibration are added based on inputType,
     * inputRange and the device VERSION character.
     */
    private void updateCalibrationLabels(View v){
        // Get device config properties
        inputType = (Short) connectionManager.deviceProperties.get("INPUT_TYPE");
        // INPUT_TYPE, INPUT_RANGE and OUTPUT_TYPE must be present as Short values. A missing key
        // fails on unboxing, and the DEVICE_NAME checks by the callers do not guard them.
        inputRange = (Short) connectionManager.deviceProperties.get("INPUT_RANGE");
        outputType = (Short) connectionManager.deviceProperties.get("OUTPUT_TYPE");

        // Populate input and output type TextView
        Resources res = getResources();
        String[] inputTypeString = res.getStringArray(R.array.Input_Type_TTx35_D);
        TextView inputTypeText = (TextView)v.findViewById(R.id.CalInputType);
        // inputType and outputType index straight into the string arrays, so a value past an
        // array's end throws.
        inputTypeText.setText(inputTypeString[inputType]);
        String[] outputTypeString = res.getStringArray(R.array.Output_Type);
        TextView outputTypeText = (TextView)v.findViewById(R.id.CalOutputType);
        outputTypeText.setText(outputTypeString[outputType]);

        // Populate calibration instruction labels
        TextView inputZeroText = (TextView)v.findViewById(R.id.Cal_Input_Zero_TextView);
        TextView inputFullText = (TextView)v.findViewById(R.id.Cal_Input_Full_TextView);
        String inputZeroString;
        String inputFullString;
        int pt = 0;
        // Types 5 and 7 ask for 10 and 20 ohm resistors. Every other type, including unknown ones,
        // asks for 100 and 400 ohms.
        switch(inputType){
            case 0:
                inputZeroString = String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to the transmitter input.", 100f);
                inputFullString = String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to the transmitter input.", 400f);
                break;
            case 1:
                inputZeroString = String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to the transmitter input.", 100f);
                inputFullString = String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to the transmitter input.", 400f);
                break;
            case 2:
                inputZeroString = String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to the transmitter input.", 100f);
                inputFullString = String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to the transmitter input.", 400f);
                break;
            case 3:
                inputZeroString = String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to the transmitter input.", 100f);
                inputFullString = String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to the transmitter input.", 400f);
                break;
            case 4:
                inputZeroString = String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to the transmitter input.", 100f);
                inputFullString = String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to the transmitter input.", 400f);
                break;
            case 5:
                inputZeroString = String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to the transmitter input.", 10f);
                inputFullString = String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to the transmitter input.", 20f);
                break;
            case 6:
                inputZeroString = String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to the transmitter input.", 100f);
                inputFullString = String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to the transmitter input.", 400f);
                break;
            case 7:
                inputZeroString = String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to the transmitter input.", 10f);
                inputFullString = String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to the transmitter input.", 20f);
                break;
            default:
                inputZeroString = String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to the transmitter input.", 100f);
                inputFullString = String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to the transmitter input.", 400f);
                break;
        }
        // Add detailed instructions based on actual input range
        if(inputType<4){
            // pt takes inputType for types 0 to 3 and inputRange otherwise. The next switch maps
            // 0, 1, 2, 3 to 100, 200, 500, 1000 and anything else to 0. For example, type 6 with
            // range 2 gives pt 500, while type 2 gives 500 whatever the range.
            pt = inputType;
        }
        else{
            pt = inputRange;
        }
        switch (pt) {
            case 0:
                pt = 100;
                break;
            case 1:
                pt = 200;
                break;
            case 2:
                pt = 500;
                break;
            case 3:
                pt = 1000;
                break;
            default:
                pt = 0;
                break;
        }
        // Only these input types get an auto-cal note
        switch(inputType){
            case 0:
            case 1:
            case 2:
            case 3:
            case 6:
                // Input type 6 only gets the note on rev E and later devices
                if(((Character) connectionManager.deviceProperties.get("VERSION") >= 'E') || (inputType != 6)){
                    inputZeroString = inputZeroString + " Note: ";
                    inputFullString = inputFullString + " Note: ";
                    // Add RTD Resistance dynamic range if applicable
                    if((inputRange == 0) && (inputType != 6)){
                        // Added when inputRange is 0 for types 0 to 3, before the range text below
                        // is appended.
                        inputZeroString = inputZeroString + "RTD Nickel, ";
                        inputFullString = inputFullString + "RTD Nickel, ";
                    }
                    // Before rev E, a nonzero range gets only the Pt note. Otherwise the
                    // resistance span is included as well.
                    if ((Character) connectionManager.deviceProperties.get("VERSION") < 'E' && inputRange != 0){
                        inputZeroString = inputZeroString + String.format(Locale.getDefault(), "All RTD Pt%d Input Ranges will be automatically calibrated.", pt);
                        inputFullString = inputFullString + String.format(Locale.getDefault(), "All RTD Pt%d Input Ranges will be automatically calibrated.", pt);
                    }
                    else{
                        // The span is pt times 4.5 truncated to int. For example, pt 200 gives 0
                        // to 900 ohms and pt 1000 gives 0 to 4500. A pt of 0 yields 0 to 0 and
                        // Pt0.
                        inputZeroString = inputZeroString + String.format(Locale.getDefault(), "Resistance range (0 to %d Ohms) and all RTD Pt%d Input Ranges will be automatically calibrated.", (int)(pt*4.5), pt);
                        inputFullString = inputFullString + String.format(Locale.getDefault(), "Resistance range (0 to %d Ohms) and all RTD Pt%d Input Ranges will be automatically calibrated.", (int)(pt*4.5), pt);
                    }
                 }
                break;
        }
        // Rev E and later devices calibrate low resistance automatically
        switch(inputType){
            case 5:
            case 7:
                // Only update calibration string for rev E and later devices
                if((Character) connectionManager.deviceProperties.get("VERSION") >= 'E'){
                    // Only types 5 and 7 reach this, and only on rev E or later. They get a fixed
                    // note instead of the pt-based one.
                    inputZeroString = inputZeroString + " Note: RTD Copper and Low Resistance (0 to 25 Ohms) will be automatically calibrated.";
                    inputFullString = inputFullString + " Note: RTD Copper and Low Resistance (0 to 25 Ohms) will be automatically calibrated.";
                }
                break;
        }

        inputZeroText.setText(inputZeroString);
        inputFullText.setText(inputFullString);
    }

    /**
     * Returns a 0 to 65535 output code for the current outputType. Modes 0 and 1 return the
     * rounded ideal zero or full point unchanged. Modes 2 and 3 reflect the entered value around
     * that point, computing twice the ideal minus the code the value maps to, then clamp the
     * result.
     */
    private int computeOutputValue(double value, int mode){
        // set ideal calibration points based on 0-65535 output
        int calZeroPt = 0;
        int calFullPt = 0;
        switch(outputType){
            case 0:
                // Each case rounds fixed ideal zero and full codes on the 0 to 65535 scale.
                // Unknown types fall back to the same pair as type 2.
                calZeroPt = (int)Math.round(1638.3749999999977);
                calFullPt = (int)Math.round(63896.62500000001);
                break;
            case 1:
                calZeroPt = (int)Math.round(3276.75);
                calFullPt = (int)Math.round(61872.75000000001);
                break;
            case 2:
                calZeroPt = (int)Math.round(14995.95);
                calFullPt = (int)Math.round(61872.75000000001);
                break;
            case 3:
                calZeroPt = (int)Math.round(1560.3571428571445);
                calFullPt = (int)Math.round(63974.642857142855);
                break;
            case 4:
                calZeroPt = (int)Math.round(3276.75);
                calFullPt = (int)Math.round(62517.4279661017);
                break;
            case 5:
                calZeroPt = (int)Math.round(17163.928571428572);
                calFullPt = (int)Math.round(48371.071428571435);
                break;
            case 6:
                calZeroPt = (int)Math.round(3276.75);
                calFullPt = (int)Math.round(63538.81896551725);
                break;
            default:
                calZeroPt = (int)Math.round(14995.95);
                calFullPt = (int)Math.round(61872.75000000001);
                break;
        }
        // choose if full or zero range is calibrated
        int outputValue = ((mode & 1) == 1) ? calFullPt : calZeroPt;
        // Correct the ideal point by the difference to the value measured by the user
        if(mode >= calOutputZeroMode){
            // The value is scaled per type into a code, so a reading equal to the ideal leaves the
            // output unchanged, and a higher reading lowers it by the same amount. Example, type 3
            // full: calFullPt is 63975, and value 10 gives (10/21+0.5)*65535 = 63974.64, rounded
            // to 63975, so the output stays 63975. Value 10.1 gives 64287, so the output is 127950
            // minus 64287, which is 63663.
            switch(outputType){
                case 0:
                    outputValue = outputValue*2 - (int)Math.round((value/1000.0/0.042105263157894736 + 0.5)*65535.0);
                    break;
                case 1:
                    outputValue = outputValue*2 - (int)Math.round((value/1000.0/0.02236842105263158 + 0.05)*65535.0);
                    break;
                case 2:
                    outputValue = outputValue*2 - (int)Math.round((value/1000.0/0.02236842105263158 + 0.05)*65535.0);
                    break;
                case 3:
                    outputValue = outputValue*2 - (int)Math.round((value/21.0 + 0.5)*65535.0);
                    break;
                case 4:
                    outputValue = outputValue*2 - (int)Math.round((value/11.0625 + 0.05)*65535.0);
                    break;
                case 5:
                    outputValue = outputValue*2 - (int)Math.round((value/21.0 + 0.5)*65535.0);
                    break;
                case 6:
                    outputValue = outputValue*2 - (int)Math.round((value/5.4375 + 0.05)*65535.0);
                    break;
                default:
                    outputValue = outputValue*2 - (int)Math.round((value/1000.0/0.02236842105263158 + 0.05)*65535.0);
                    break;
            }
            // Large misreadings can push the reflected code outside 16 bits. For example, type 3
            // zero with value 0 gives 3120 minus 32768, which is negative and becomes 0.
            outputValue = (outputValue > 65535) ? 65535 : outputValue; // Enforce upper limit
            outputValue = (outputValue < 0) ? 0 : outputValue; // Enforce lower limit
        }
        return outputValue;
    }

    private void broadcastStatus(String statusInfo){
        // Results go out as a broadcast with action com.galtatec.intent.STATUS and the text under
        // the STATUS extra, not shown directly in this fragment.
        Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", statusInfo);
        getActivity().sendBroadcast(intent);
    }

    private void hideKeyboard(){
        InputMethodManager inputMgr = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the fragment's own view token, so it needs getView() to be non-null when called.
        inputMgr.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }
}
