/*
 * Shows calibration instructions for the connected device's input type and sends input and output
 * zero or full-scale calibration commands when the four buttons are pressed. It shares device
 * state through the ConnectionManager that onCreate takes from the Application, and reads
 * INPUT_TYPE, OUTPUT_TYPE and DEVICE_NAME from its deviceProperties map. Each command reply is
 * checked at byte index 2, and the outcome is sent as a status broadcast. onResume leaves the
 * screen when no device name is stored; otherwise it rebuilds the labels.
 */
package com.galtatec.diagnostic2;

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

/**
 * CalibrationFragment
 * <p>
 * This fragment sends input and output calibration commands to the connected device
 * and updates the fragment to show the calibration steps for the selected input type.
 */

public class CalibrationFragment extends Fragment {

    /**
     * Both type fields are overwritten from deviceProperties each time updateCalibrationLabels
     * runs, so they only hold the last values read.
     */
    private int inputType = 0;
    private int outputType = 0;
    private ConnectionManager connection;

    /**
     * Called from onActivityCreated, after onCreateView has returned the view, so getView() is not
     * null here.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * INPUT_TYPE and OUTPUT_TYPE must be stored as Byte. Both index string arrays, so values
     * outside the arrays throw. connection must already be set, which onCreate(Bundle) does.
     */
    private void updateCalibrationLabels(View view) {

        inputType = (byte) connection.deviceProperties.get("INPUT_TYPE");
        outputType = (byte) connection.deviceProperties.get("OUTPUT_TYPE");

        String[] options;
        Resources resources = getResources();

        // update the input type and output type labels
        options = resources.getStringArray(R.array.Input_Type_TTx37);
        ((TextView) view.findViewById(R.id.CalInputType)).setText(options[inputType]);
        options = resources.getStringArray(R.array.Output_Type);
        ((TextView) view.findViewById(R.id.CalOutputType)).setText(options[outputType]);

        // get reference to the calibration scaling labels
        TextView zeroInputLabel = (TextView) view.findViewById(R.id.Cal_Input_Zero_TextView);
        TextView fullInputLabel = (TextView) view.findViewById(R.id.Cal_Input_Full_TextView);

        String zeroString;
        String fullString;

        // Types 4 and 5 point the user to TB1, and the other cases point to TB2. Type 0 and any
        // type without its own case, such as 6, fall to the default −10 to 10 volt text.
        switch(inputType){
            case 1:
                zeroString = "Connect a precise voltage of 0 Volts to TB2 before starting calibration.";
                fullString = "Connect a precise voltage of 10 Volts to TB2 before starting calibration.";
                break;
            case 2:
                zeroString = "Connect a precise voltage of \u22125 Volts to TB2 before starting calibration.";
                fullString = "Connect a precise voltage of 5 Volts to TB2 before starting calibration.";
                break;
            case 3:
                zeroString = "Connect a precise voltage of 0 Volts to TB2 before starting calibration.";
                fullString = "Connect a precise voltage of 5 Volts to TB2 before starting calibration.";
                break;
            case 4:
                zeroString = "Connect a precise voltage of \u22121 Volt to TB1 before starting calibration.";
                fullString = "Connect a precise voltage of 1 Volt to TB1 before starting calibration.";
                break;
            case 5:
                zeroString = "Connect a precise voltage of 0 Volts to TB1 before starting calibration.";
                fullString = "Connect a precise voltage of 1 Volt to TB1 before starting calibration.";
                break;
            default:
                zeroString = "Connect a precise voltage of \u221210 Volts to TB2 before starting calibration.";
                fullString = "Connect a precise voltage of 10 Volts to TB2 before starting calibration.";
        }

        zeroInputLabel.setText(zeroString);
        fullInputLabel.setText(fullString);

    }

    /**
     * Sends the text as the STATUS extra of a broadcast with the com.galtatec.intent.STATUS
     * action. getActivity() must be attached, or this throws.
     */
    private void broadcastStatus(String message) {

        Intent messageIntent = new Intent("com.galtatec.intent.STATUS");
        messageIntent.putExtra("STATUS", message);
        getActivity().sendBroadcast(messageIntent);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_ttx36_calibration, container, false);

        // Uses connection, so onCreate(Bundle) must already have assigned it.
        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
            // With no device name stored, the layout keeps its default text, and onResume then
            // navigates away.
            updateCalibrationLabels(rootView);
        }

        rootView.findViewById(R.id.Cal_Input_Zero).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ByteBuffer response;
                // Passing false asks the device to capture the zero point, and the full-scale
                // button passes true. A reply byte of 0x01 at index 2 counts as success, and any
                // other value reports failure. The byte order set above does not change a
                // single-byte absolute get.
                response = connection.calInputStateCommand(false);
                response.order(ByteOrder.LITTLE_ENDIAN);
                if(response.get(2) == 0x01) {
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                }
                else {
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }
            }
        });

        rootView.findViewById(R.id.Cal_Input_Full).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ByteBuffer response;
                // Same reply check as the zero button, but for the full-scale input point.
                response = connection.calInputStateCommand(true);
                response.order(ByteOrder.LITTLE_ENDIAN);
                if(response.get(2) == 0x01) {
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                }
                else {
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }
            }
        });

        rootView.findViewById(R.id.Cal_Output_Zero).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ByteBuffer response;
                // Output calibration uses its own command and follows the same false for zero,
                // true for full pattern.
                response = connection.calOutputStateCommand(false);
                response.order(ByteOrder.LITTLE_ENDIAN);
                if(response.get(2) == 0x01) {
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                }
                else {
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }
            }
        });

        rootView.findViewById(R.id.Cal_Output_Full).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ByteBuffer response;
                // Full-scale output point. The reply is checked the same way as the other three
                // buttons.
                response = connection.calOutputStateCommand(true);
                response.order(ByteOrder.LITTLE_ENDIAN);
                if(response.get(2) == 0x01) {
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                }
                else {
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }
            }
        });

        return rootView;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Tells the host activity that this fragment takes part in the options menu.
        setHasOptionsMenu(true);

        // Must run before onCreateView, which reads connection.deviceProperties at once. The cast
        // requires the Application to be a ConnectionManager.
        this.connection = (ConnectionManager) getActivity().getApplication();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        hideKeyboard();

    }

    @Override
    public void onResume() {

        super.onResume();

        // check if we are connected to a device
        if(connection.deviceProperties.get("DEVICE_NAME") == null) {
            // With no device name stored, the user is sent up to the parent activity and the
            // labels are not updated.
            NavUtils.navigateUpFromSameTask(getActivity());
        }
        else {
            // Refreshing on every resume shows INPUT_TYPE or OUTPUT_TYPE changes made while this
            // fragment was not in the foreground.
            updateCalibrationLabels(getView());
        }

    }

}
