/*
 * Runs the calibration of a TTx34 device's input and output from four buttons, and talks to the
 * device through the app-wide ConnectionManager. bindCalibrationViews reads the device's input and
 * output type codes into fields and shows matching labels and wiring instructions; outputType then
 * selects the scaling in calculateOutputCode. Each input button sends one state command and
 * broadcasts success or failure. Each output button first drives an uncalibrated zero or full
 * code, then opens a CalibrationDialog for the measured value, writes a corrected code and stores
 * the state; closing the dialog leaves output calibration mode.
 */
package com.galtatec.calibration2;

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

/** This class handles control and display of the TTx34 calibration fragment. */


public class Ttx34CalibrationFragment extends Fragment
{
    /**
     * Set in onCreate from the Application object. onCreateView and onResume read its
     * deviceProperties map, so onCreate must run before them, as the fragment lifecycle ensures.
     */
    private ConnectionManager connectionManager;
    /**
     * Type codes copied from deviceProperties by bindCalibrationViews. They index the type string
     * arrays, and outputType picks the case in calculateOutputCode and is passed to
     * CalibrationDialog.
     */
    private int inputType=0;
    private int outputType=0;

    // Cal step states
    private final int zeroInputStep = 0, fullInputStep = 1, zeroOutputStep = 2, fullOutputStep = 3, defaultStep = zeroInputStep;

    /**
     * The framework re-creates fragments through this public no-argument constructor, so all setup
     * happens in the lifecycle methods.
     */
    public Ttx34CalibrationFragment()
    {
    }

    /**
     * Returns a 16-bit output code for a calibration step. Bit 0 of calStep picks the full point
     * (odd) or the zero point (even). Steps below zeroOutputStep return that point as it is and
     * ignore valueEntered. From zeroOutputStep up, the entered reading corrects the point.
     */
    private int calculateOutputCode(double valueEntered, int calStep)
    {
        double range;
        int zeroAO = 0, fullAO = 0, outputValue;

        // Uncalibrated zero and full codes and a scale divisor for each output type; unknown types
        // share case 2's values. For case 0, zeroAO = round(0.025*65535) = 1638 and fullAO =
        // round(0.975*65535) = 63897.
        switch (outputType)
        {
            case 0:
                zeroAO = (int) Math.round(.025*65535.0);
                fullAO = (int) Math.round((1 - .025)*65535.0);
                range = 0.042105263157894736;
                break;
            case 1:
                zeroAO = (int) Math.round(.05*65535.0);
                fullAO = (int) Math.round(61872.75000000001);
                range = 0.02236842105263158;
                break;
            case 2:
                zeroAO = (int) Math.round(14995.95);
                fullAO = (int) Math.round(61872.75000000001);
                range = 0.02236842105263158;
                break;
            case 3:
                zeroAO = (int) Math.round(1560.3571428571445);
                fullAO = (int) Math.round(63974.642857142855);
                range = 21.0;
                break;
            case 4:
                zeroAO = (int) Math.round(.05*65535.0);
                fullAO = (int) Math.round(62517.4279661017);
                range = 11.0625;
                break;
            case 5:
                zeroAO = (int) Math.round(17163.928571428572);
                fullAO = (int) Math.round(48371.071428571435);
                range = 21.0;
                break;
            case 6:
                zeroAO = (int) Math.round(.05*65535.0);
                fullAO = (int) Math.round(63538.81896551725);
                range = 5.4375;
                break;
            default:
                zeroAO = (int) Math.round(14995.95);
                fullAO = (int) Math.round(61872.75000000001);
                range = 0.02236842105263158;
                break;
        }

        // zeroInputStep and zeroOutputStep are even and select zeroAO; fullInputStep and
        // fullOutputStep are odd and select fullAO.
        if ((calStep&1) ==1)
            outputValue = fullAO;   // Full step
        else
            outputValue =zeroAO;   // Zero step

        // Turns the reading into the code it corresponds to and reflects that code about the
        // point, so the result is point minus the reading's error. For case 4 at step 2, zeroAO is
        // 3277 and a reading of 0 gives round(0.05*65535) = 3277, so the output is 2*3277-3277 =
        // 3277, which leaves the point unchanged.
        if (calStep >= zeroOutputStep)   // Calibrate with the value entered
        {
            switch (outputType)
            {
                case 0:
                    outputValue = 2 * outputValue - (int) Math.round((valueEntered/1000.0/range + .5) * 65535.0);
                    break;
                case 1:
                case 2:
                    outputValue = 2 * outputValue - (int) Math.round((valueEntered/1000.0/range + .05) * 65535.0);
                    break;
                case 3:
                case 5:
                    outputValue = 2 * outputValue - (int) Math.round((valueEntered/range + .5) * 65535.0);
                    break;
                case 4:
                    outputValue = 2 * outputValue - (int) Math.round((valueEntered/range + .05) * 65535.0);
                    break;
                case 6:
                    outputValue = 2 * outputValue - (int) Math.round((valueEntered/range + .05) * 65535.0);
                    break;
                default:
                    outputValue = 2 * outputValue - (int) Math.round((valueEntered/1000.0/range + .05) * 65535.0);
                    break;
            }
            // Keeps the result inside 0 to 65535. For case 3 at step 2 with a reading of 0, the
            // result is 2*1560-32768 = -29648, which is clamped to 0.
            if (outputValue > 65535)
                outputValue = 65535;
            else if (outputValue < 0)
                outputValue = 0;
        }
        return outputValue;
    }

    // Hide keyboard
    private void hideKeyboard()
    {
        // Needs an attached activity and a created view, because both getActivity() and getView()
        // are used without checks.
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    // Bind calibration views on create and resume
    private void bindCalibrationViews(View v)
    {
        // Expects both properties to be stored as Short and to hold valid indexes into
        // Input_Type_TTx34 and Output_Type; a missing entry would fail on the unboxing.
        inputType = ((Short) connectionManager.deviceProperties.get("INPUT_TYPE")).shortValue();
        outputType = ((Short) connectionManager.deviceProperties.get("OUTPUT_TYPE")).shortValue();

        Resources r = getResources();
        String[] inputTypes = r.getStringArray(R.array.Input_Type_TTx34);
        TextView calInputType = (TextView) v.findViewById(R.id.CalInputType);
        calInputType.setText(inputTypes[inputType]);

        String[] outputTypes = r.getStringArray(R.array.Output_Type);
        TextView calOutputType = (TextView) v.findViewById(R.id.CalOutputType);
        calOutputType.setText(outputTypes[outputType]);

        TextView zeroText = (TextView) v.findViewById(R.id.Cal_Input_Zero_TextView);
        TextView fullText = (TextView) v.findViewById(R.id.Cal_Input_Full_TextView);
        String zeroString, fullString;

        // Input types 1 and 2 get precision-resistor instructions, and type 1 adds the Rheostat
        // note. Every other type gets terminal jumper instructions.
        switch (inputType)
        {
            case 1:
                zeroString = "Connect a precision resistance of 250.0 ohms to the transmitter input before starting calibration. NOTE: Rheostat input type will be calibrated automatically when the Thermistor is being calibrated.";
                fullString = "Connect a precision resistance of 100000.0 ohms to the transmitter input before starting calibration. NOTE: Rheostat input type will be calibrated automatically when the Thermistor is being calibrated.";
                break;
            case 2:
                zeroString = "Connect a precision resistance of 250.0 ohms to the transmitter input before starting calibration.";
                fullString = "Connect a precision resistance of 100000.0 ohms to the transmitter input before starting calibration.";
                break;
            default:
                zeroString = "Connect terminal 2 [\u2212] to terminal 4 [W] before starting calibration.";
                fullString = "Connect terminal 5 [H] to terminal 4 [W] before starting calibration.";
                break;
        }
        zeroText.setText(zeroString);
        fullText.setText(fullString);
    }

    // Broadcast status to activity
    private void broadcastStatus(String status)
    {
        // The hosting activity is expected to receive this action and read the STATUS extra.
        Intent intent = new Intent("com.galtatec.intent.STATUS");

        intent.putExtra("STATUS", status);
        getActivity().sendBroadcast(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_ttx34_calibration, container, false);

        // Binding is skipped until a device is known; onResume navigates up in that case.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null)
            bindCalibrationViews(v);

        v.findViewById(R.id.Cal_Input_Zero).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Write input low command
                ByteBuffer b = connectionManager.calInputStateCommand(false);
                b.order(ByteOrder.LITTLE_ENDIAN);
                // The device's reply is judged only by the byte at index 2, and a value of 1
                // counts as success.
                int inputState = b.get(2);
                if (inputState == 1)
                    broadcastStatus(getResources().getString(R.string.Cal_Success));  // Success
                else
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));  // Fail
            }
        });

        v.findViewById(R.id.Cal_Input_Full).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Write input high command
                ByteBuffer b = connectionManager.calInputStateCommand(true);
                b.order(ByteOrder.LITTLE_ENDIAN);
                int inputState = b.get(2);
                if (inputState == 1)
                    broadcastStatus(getResources().getString(R.string.Cal_Success)); //  Success
                else
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));  // Fail
            }
        });

        v.findViewById(R.id.Cal_Output_Zero).setOnClickListener(new View.OnClickListener()
        {
            // zeroInputStep is passed only because it is even and below zeroOutputStep, so
            // calculateOutputCode returns zeroAO and ignores the 0.
            @Override
            public void onClick(View v)
            {
                // Go to zero output cal state and drive the uncalibrated low point
                connectionManager.writeOutputCommand(true, calculateOutputCode(0, zeroInputStep));
                // Open dialog to do the actual writing to the output
                CalibrationDialog cd = new CalibrationDialog(getActivity(), 0, outputType);

                cd.setOnValueSetListener(new CalibrationDialog.OnValueSetListener()
                {
                    @Override
                    public
                    void onValueSet(Float valueSet)
                    {
                        // The dialog's float is widened to double. zeroOutputStep applies the
                        // correction, and calOutputStateCommand(false) then stores the zero point
                        // and returns the reply that is checked.
                        connectionManager.writeOutputCommand(true, calculateOutputCode(valueSet.floatValue(), zeroOutputStep));
                        // Set zero command and check result
                        ByteBuffer b = connectionManager.calOutputStateCommand(false);
                        b.order(ByteOrder.LITTLE_ENDIAN);
                        int outputState =b.get(2);
                        if (outputState == 1)
                            broadcastStatus(getResources().getString(R.string.Cal_Success)); // Success
                        else
                            broadcastStatus(getResources().getString(R.string.Cal_Fail)); // Fail
                    }
                });
                cd.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        // Runs however the dialog closes, with or without a value set, and turns
                        // off output calibration mode.
                        connectionManager.writeOutputCommand(false, 0);
                        hideKeyboard();
                    }
                });
                cd.show();
            }
        });

        v.findViewById(R.id.Cal_Output_Full).setOnClickListener(new View.OnClickListener()
        {
            // Mirrors the zero handler. fullInputStep is odd and below zeroOutputStep, so the
            // first write drives fullAO as it is.
            @Override
            public void onClick(View v)
            {
                // Go to full output cal state and drive the uncalibrated high point
                connectionManager.writeOutputCommand(true, calculateOutputCode(0, fullInputStep));
                // Open dialog to do the actual writing to the output
                CalibrationDialog cd = new CalibrationDialog(getActivity(), 1, outputType);
                // fullOutputStep corrects fullAO with the entered reading before
                // calOutputStateCommand(true) stores the full point.
                cd.setOnValueSetListener(new CalibrationDialog.OnValueSetListener()
                {
                    @Override
                    public
                    void onValueSet(Float valueSet)
                    {
                        // Cal state and check result
                        connectionManager.writeOutputCommand(true, calculateOutputCode(valueSet.floatValue(), fullOutputStep));
                        // Set full command
                        ByteBuffer b = connectionManager.calOutputStateCommand(true);
                        b.order(ByteOrder.LITTLE_ENDIAN);
                        int outputState =b.get(2);
                        if (outputState == 1)
                            broadcastStatus(getResources().getString(R.string.Cal_Success)); // Success
                        else
                            broadcastStatus(getResources().getString(R.string.Cal_Fail)); // Fail
                    }
                });
                cd.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        // Leaves output calibration mode whether or not a value was accepted.
                        connectionManager.writeOutputCommand(false, 0);
                        hideKeyboard();
                    }
                });
                cd.show();
            }
        });

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The application class must be ConnectionManager, or this cast fails.
        connectionManager = (ConnectionManager) getActivity().getApplication();  // Get global application context
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The view exists by now, so hideKeyboard can read its window token.
        hideKeyboard();  // Hide keyboard
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Without a connected device there is nothing to calibrate, so the user is sent back to
        // the parent screen; otherwise the views are rebound to pick up any change in the device's
        // type codes.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null)  // No device name known yet
        {
            NavUtils.navigateUpFromSameTask(getActivity());
        }
        else
            bindCalibrationViews(getView());
    }
}
