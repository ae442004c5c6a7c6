/*
 * Shows the calibration screen for the connected device and sends its four calibration commands.
 * onCreate takes the ConnectionManager from the application. onCreateView and onResume then read
 * its deviceProperties map to label the input and output types and to tell the user which zero and
 * full-scale signal to connect. Each button sends one input or output calibration command and
 * broadcasts a success or failure status based on the reply. When no DEVICE_NAME is stored,
 * onResume leaves the screen by navigating up.
 */
package com.galtatec.calibration35;

import android.content.Context;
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
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CalibrationFragment extends Fragment {
    private ConnectionManager connectionManager;
    /**
     * These hold the last values read by updateLabels, which use them as array indexes and to pick
     * the wiring hints.
     */
    private int inputType = 0;
    private int outputType = 0;

    /**
     * Called from onActivityCreated, after onCreateView has returned the root view, so getView
     * supplies a window token.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    private void updateLabels(View v) {
        // These casts expect INPUT_TYPE and OUTPUT_TYPE to be stored as Byte; a Short under either
        // key throws ClassCastException. Each value must also be a valid index into its string
        // array.
        inputType = (Byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        outputType = (Byte) connectionManager.deviceProperties.get("OUTPUT_TYPE");

        Resources res = getResources();
        String[] itypes = res.getStringArray(R.array.Input_Type_TTx36);
        String[] otypes = res.getStringArray(R.array.Output_Type);

        //Update labels
        ((TextView) v.findViewById(R.id.CalInputType)).setText(itypes[inputType]);
        ((TextView) v.findViewById(R.id.CalOutputType)).setText(otypes[outputType]);

        TextView inputZero = (TextView) v.findViewById(R.id.Cal_Input_Zero_TextView);
        TextView inputFull = (TextView) v.findViewById(R.id.Cal_Input_Full_TextView);

        String  lowString, highString;
        switch (inputType) {
            case 1:
                lowString = "Connect a precise current of 0 milliamps to TB1 before starting calibration.";
                highString = "Connect a precise current of 20 milliamps to TB1 before starting calibration.";
                break;
            case 2:
                lowString = "Connect a precise current of 4 milliamps to TB1 before starting calibration.";
                highString = "Connect a precise current of 20 milliamps to TB1 before starting calibration.";
                break;
            case 3:
                lowString = "Connect a precise current of 0 milliamps to TB1 before starting calibration.";
                highString = "Connect a precise current of 11.17 milliamps to TB1 before starting calibration.";
                break;
            case 4:
                lowString = "Connect a precise current of "+"\u2212"+"1 milliamp to TB1 before starting calibration.";
                highString = "Connect a precise current of 1 milliamp to TB1 before starting calibration.";
                break;
            case 5:
                lowString = "Connect a precise voltage of "+"\u2212"+"500 millivolts to TB2 before starting calibration.";
                highString = "Connect a precise voltage of 500 millivolts to TB2 before starting calibration.";
                break;
            case 6:
                lowString = "Connect a precise voltage of 0 millivolts to TB2 before starting calibration.";
                highString = "Connect a precise voltage of 500 millivolts to TB2 before starting calibration.";
                break;
            default:  // case 0:
                lowString = "Connect a precise current of "+"\u2212"+"20 milliamps to TB1 before starting calibration.";
                highString = "Connect a precise current of 20 milliamps to TB1 before starting calibration.";
                break;
        }
        inputZero.setText(lowString);
        inputFull.setText(highString);
    }

    private void broadcastStatus(String msg) {
        // Sends the status message as a broadcast
        Intent intent = new Intent("com.galtatec.intent.STATUS");
        // Any receiver registered for the com.galtatec.intent.STATUS action gets the text under
        // the STATUS extra.
        intent.putExtra("STATUS", msg);
        getActivity().sendBroadcast(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ttx36_calibration, container, false);
        // connectionManager is already set because onCreate runs before onCreateView. Labels are
        // filled only when a DEVICE_NAME is stored, the same check onResume uses to leave the
        // screen.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
            updateLabels(rootView);
        }

        // Wiring Set Input to Zero button
        rootView.findViewById(R.id.Cal_Input_Zero).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false selects the zero point and true the full-scale point. For all four buttons
                // a 1 in reply byte 2 reports Cal_Success and any other value Cal_Fail. Setting
                // the byte order does not affect this single-byte read.
                ByteBuffer calInputZero = connectionManager.calInputStateCommand(false);

                calInputZero.order(ByteOrder.LITTLE_ENDIAN);
                if (calInputZero.get(2) == 1)
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                else
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
            }
        });

        // Wiring Set Input to Full Scale button
        rootView.findViewById(R.id.Cal_Input_Full).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same status check as the zero button, with true selecting full scale.
                ByteBuffer calInputFull = connectionManager.calInputStateCommand(true);

                calInputFull.order(ByteOrder.LITTLE_ENDIAN);
                if (calInputFull.get(2) == 1)
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                else
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
            }
        });

        // Wiring Set Output to Zero button
        rootView.findViewById(R.id.Cal_Output_Zero).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Output counterpart of the input zero command, checked the same way.
                ByteBuffer calOutputZero = connectionManager.calOutputStateCommand(false);

                calOutputZero.order(ByteOrder.LITTLE_ENDIAN);
                if (calOutputZero.get(2) == 1)
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                else
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
            }
        });

        // Wiring Set Output to Full Scale button
        rootView.findViewById(R.id.Cal_Output_Full).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ByteBuffer calOutputFull = connectionManager.calOutputStateCommand(true);

                calOutputFull.order(ByteOrder.LITTLE_ENDIAN);
                if (calOutputFull.get(2) == 1)
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                else
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
            }
        });

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);    // fragment has an options menu
        // Stored before onCreateView, which dereferences it. The cast requires the application
        // object to be a ConnectionManager.
        connectionManager = (ConnectionManager) getActivity().getApplication();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        hideKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A missing DEVICE_NAME is taken as no device, and navigateUpFromSameTask finishes this
        // activity and returns to its parent. Otherwise the labels are rebuilt from the current
        // deviceProperties each time the fragment resumes.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null) {
            // Device isn't connected
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            updateLabels(getView());
        }
    }

}
