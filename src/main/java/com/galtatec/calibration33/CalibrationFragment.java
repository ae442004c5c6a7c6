/*
 * Shows calibration instructions for the connected transmitter and runs four calibration actions:
 * input zero, input full, output zero and output full. The connection is taken from the
 * Application in onCreate. showCalibrationInfo reads it to choose the labels, and the button
 * listeners use it to send commands. Every outcome is reported through a broadcast from sendStatus
 * rather than shown here. Output calibration has two stages: a nominal count is driven, a
 * CalibrationDialog collects the measured value, scaleToCounts corrects the count, and then the
 * state command is sent. onResume leaves the screen when no DEVICE_NAME is present.
 */
package com.galtatec.calibration33;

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

public class CalibrationFragment extends Fragment {
    /**
     * Set in onCreate, which runs before onCreateView and onResume use it.
     */
    private ConnectionManager connection;

    /**
     * Used directly as an index into a string array, so it must stay within that array's length.
     */
    private int inputType = 0;
    private int outputType = 0;

    private final int zeroInputStep = 0;
    private final int fullInputStep = 1;
    private final int zeroOutputStep = 2;
    private final int fullOutputStep = 3;
    private final int idleStep = 0;

    // Check points 0 and 1 give the zero and full counts; 2 and 3 correct them by the measured value
    private int scaleToCounts(double input, int checkPoint) {
        // Integer division is used: even check points give 65535 / 6 = 10922, and odd ones give
        // 65535 x 5 / 6 = 54612.
        int counts = 0xFFFF / 6;
        if ((checkPoint & 1) == 1)
            counts = 0xFFFF * 5 / 6;

        // The corrected count is 2 x nominal minus the measured value expressed in counts, so the
        // output moves by the gap between the measured and nominal values. Example: check point 2
        // with input 4.0 gives 21844 - round(10922.5) = 21844 - 10923 = 10921.
        if (checkPoint >= 2) {
            counts *= 2;

            counts -= Math.round(0xFFFF * input / 24.0);

            // Clamped to the unsigned 16-bit range; only check points 2 and 3 are clamped.
            if (counts > 0xFFFF)
                counts = 0xFFFF;
            if (counts < 0x0000)
                counts = 0x0000;
        }

        return counts;
    }

    /**
     * Called when a calibration dialog is dismissed and from onActivityCreated(Bundle).
     */
    private void hideKeyboard() {
        // Needs the fragment to be attached and its view created, since getView() supplies the
        // window token.
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService (Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow (getView().getWindowToken (), 0);
    }

    private void showCalibrationInfo(View rootView) {
        // Acquire input and output type from connected device
        inputType = (short) connection.deviceProperties.get("INPUT_TYPE");
        outputType = (short) connection.deviceProperties.get("OUTPUT_TYPE");

        Resources res = getResources();

        // Translate the input type to a string that the user can read and display it
        String s[] = res.getStringArray(R.array.Input_Type_TTx34);
        TextView v = (TextView) rootView.findViewById(R.id.CalInputType);
        v.setText(s[inputType]);

        // Translate the output type to a string that the user can read and display it
        s = res.getStringArray(R.array.Output_Type);
        v = (TextView) rootView.findViewById(R.id.CalOutputType);
        v.setText(s[outputType]);

        TextView zeroTxt = (TextView) rootView.findViewById(R.id.Cal_Input_Zero_TextView);
        TextView fullTxt = (TextView) rootView.findViewById(R.id.Cal_Input_Full_TextView);
        String zeroStr = null, fullStr = null;
        // Input types 1 and 2 call for precision resistors, and type 1 adds a rheostat note. Every
        // other type gets terminal jumper instructions.
        switch (inputType) {
            case 1:
                zeroStr = "Connect a precision resistance of 250.0 ohms to the transmitter input" +
                        " before starting calibration. NOTE: Rheostat input type will be calibrated " +
                        "automatically when the Thermistor is being calibrated.";
                fullStr = "Connect a precision resistance of 100000.0 ohms to the transmitter input" +
                        " before starting calibration. NOTE: Rheostat input type will be calibrated " +
                        "automatically when the Thermistor is being calibrated.";
                break;
            case 2:
                zeroStr = "Connect a precision resistance of 250.0 ohms to the transmitter input" +
                        " before starting calibration.";
                fullStr = "Connect a precision resistance of 100000.0 ohms to the transmitter input" +
                        " before starting calibration.";
                break;
            default:
                zeroStr = "Connect terminal 2 [\u2212] to terminal 3 [W] before starting calibration.";
                fullStr = "Connect terminal 4 [H] to terminal 3 [W] before starting calibration.";
                break;
        }
        zeroTxt.setText(zeroStr);
        fullTxt.setText(fullStr);
    }

    private void sendStatus(String message) {
        // Results leave this fragment only through this broadcast, with the message text under the
        // STATUS extra.
        Intent broadcastIntent = new Intent("com.galtatec.intent.STATUS");
        broadcastIntent.putExtra("STATUS", message);

        getActivity().sendBroadcast(broadcastIntent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                      Bundle savedInstanceState) {
        // Inflate our fragment view
        View rootView = inflater.inflate(R.layout.fragment_ttx34_calibration,
                container, false);

        // Without a connected device the labels keep their layout defaults; onResume handles
        // navigating away.
        if (connection.deviceProperties.get("DEVICE_NAME") != null)
            showCalibrationInfo(rootView);

        rootView.findViewById(R.id.Cal_Input_Zero)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The argument selects zero (false) or full scale (true), and a 1 in byte
                        // 2 of the reply marks success.
                        ByteBuffer buff = connection.calInputStateCommand(false);
                        buff.order(ByteOrder.LITTLE_ENDIAN);
                        if (buff.get(2) == 0x01) {
                            sendStatus(getResources().
                                    getString(R.string.Cal_Success));
                        } else {
                            sendStatus(getResources().
                                    getString(R.string.Cal_Fail));
                        }
                    }
                });

        rootView.findViewById(R.id.Cal_Input_Full)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same success check as the zero button, with true selecting the
                        // full-scale point.
                        ByteBuffer buff = connection.calInputStateCommand(true);
                        buff.order(ByteOrder.LITTLE_ENDIAN);
                        if (buff.get(2) == 0x01) {
                            sendStatus(getResources().
                                    getString(R.string.Cal_Success));
                        } else {
                            sendStatus(getResources().
                                    getString(R.string.Cal_Fail));
                        }
                    }
                });

        rootView.findViewById(R.id.Cal_Output_Zero)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Drives the nominal zero count of 10922 before the user enters the
                        // measured value.
                        connection.writeOutputCommand(true,
                                scaleToCounts(0.0, 0));

                        // The 0 matches the zero check point, and the current outputType is passed
                        // to the dialog.
                        CalibrationDialog calDialog = new CalibrationDialog(getActivity(), 0, outputType);
                        calDialog.setOnValueSetListener(new CalibrationDialog.OnValueSetListener() {
                            @Override
                            public void onValueSet(Float value) {
                                // The corrected count, from check point 2, is written before
                                // calOutputStateCommand(false) is sent.
                                connection.writeOutputCommand(true,
                                        scaleToCounts(value, 2));
                                ByteBuffer buff = connection.calOutputStateCommand(false);
                                buff.order(ByteOrder.LITTLE_ENDIAN);
                                if (buff.get(2) == 0x01) {
                                    sendStatus(getResources().
                                            getString(R.string.Cal_Success));
                                } else {
                                    sendStatus(getResources().
                                            getString(R.string.Cal_Fail));
                                }
                            }
                        });
                        calDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Runs on every dismissal, whether or not a value was set, so
                                // writeOutputCommand(false, 0) follows each output calibration
                                // attempt.
                                connection.writeOutputCommand(false, 0);
                                hideKeyboard();
                            }
                        });

                        calDialog.show();
                    }
                });

        rootView.findViewById(R.id.Cal_Output_Full)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Full-scale counterpart: drives 54612, and check point 3 then corrects
                        // it. For example, input 20.0 gives 109224 - 54613 = 54611.
                        connection.writeOutputCommand(true,
                                scaleToCounts(0.0, 1));

                        CalibrationDialog calDialog = new CalibrationDialog(getActivity(), 1, outputType);
                        calDialog.setOnValueSetListener(new CalibrationDialog.OnValueSetListener() {
                            @Override
                            public void onValueSet(Float value) {
                                connection.writeOutputCommand(true,
                                        scaleToCounts(value, 3));
                                // true selects the full-scale point, mirroring false in the zero
                                // handler.
                                ByteBuffer buff = connection.calOutputStateCommand(true);
                                buff.order(ByteOrder.LITTLE_ENDIAN);
                                if (buff.get(2) == 0x01) {
                                    sendStatus(getResources().
                                            getString(R.string.Cal_Success));
                                } else {
                                    sendStatus(getResources().
                                            getString(R.string.Cal_Fail));
                                }
                            }
                        });
                        calDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                connection.writeOutputCommand(false, 0);
                                hideKeyboard();
                            }
                        });

                        calDialog.show();
                    }
                });

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables this fragment's options menu.
        setHasOptionsMenu(true);

        // Get the connection object from the application
        connection = (ConnectionManager) getActivity().getApplication();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Dismisses any soft keyboard once the view exists.
        hideKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only refresh the info when a device is connected
        if (connection.deviceProperties.get("DEVICE_NAME") == null)
            NavUtils.navigateUpFromSameTask(getActivity());
        else
            showCalibrationInfo(getView());
    }
}
