/*
 * Calibration screen for one device family: it reads the device's input and output types from the
 * shared ConnectionManager property map and shows their names plus the reference signal to apply
 * for each zero and full-scale step. Four buttons each send one calibration command and broadcast
 * a success or failure status from the reply. onCreate must obtain the ConnectionManager before
 * onCreateView attaches the listeners. onResume either refreshes the labels or navigates up when
 * no device name is recorded.
 */
package com.galtatec.agility;

import android.app.Activity;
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

// Calibration screen for the TTx36.
public class Ttx36CalibrationFragment extends Fragment {

    /**
     * Set from the activity's application in onCreate(Bundle). The button listeners and
     * updateCalibrationLabels both dereference it.
     */
    private ConnectionManager connectionManager;

    /**
     * Cached by updateCalibrationLabels and used both as indexes into the type-name string arrays
     * and as switch selectors; 0 until the first update.
     */
    private int inputType = 0;
    private int outputType = 0;

    // hides the soft keyboard
    private void hideKeyboard()
    {
        ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    private void updateCalibrationLabels(View view)
    {
        // Unboxing a missing entry throws NullPointerException, which is why onCreateView checks
        // both keys before calling this method.
        inputType = (Byte)connectionManager.deviceProperties.get("INPUT_TYPE");
        outputType = (Byte)connectionManager.deviceProperties.get("OUTPUT_TYPE");

        Resources resources = getResources();
        String[] typeNames;

        // Main text area labels.

        // Input type.
        TextView mainTextView = (TextView)view.findViewById(R.id.CalInputType);

        typeNames = resources.getStringArray(R.array.Input_Type_TTx36);

        // The type is used directly as an array index, so a negative byte or a value past the end
        // of Input_Type_TTx36 throws ArrayIndexOutOfBoundsException.
        mainTextView.setText(typeNames[inputType]);

        // Output type.
        mainTextView = (TextView)view.findViewById(R.id.CalOutputType);

        typeNames = resources.getStringArray(R.array.Output_Type);

        // Same indexing rule as the input type, against the Output_Type array.
        mainTextView.setText(typeNames[outputType]);

        // Main button labels.

        TextView labelZeroInput = (TextView)view.findViewById(R.id.Cal_Input_Zero_TextView);
        TextView labelFullInput = (TextView)view.findViewById(R.id.Cal_Input_Full_TextView);
        TextView labelZeroOutput = (TextView)view.findViewById(R.id.Cal_Output_Zero_TextView);
        TextView labelFullOutput = (TextView)view.findViewById(R.id.Cal_Output_Full_TextView);

        String zeroInputText, fullInputText;

        // Types 1 to 6 have their own reference levels; 0 and any other value fall to the default
        // −20/20 mA pair. For example, type 2 asks for 4 mA at zero and 20 mA at full scale.
        switch (inputType)
        {
            case 1:
                zeroInputText = "Connect a precise current of 0 milliamps to TB1 before starting calibration.";
                fullInputText = "Connect a precise current of 20 milliamps to TB1 before starting calibration.";
                break;
            case 2:
                zeroInputText = "Connect a precise current of 4 milliamps to TB1 before starting calibration.";
                fullInputText = "Connect a precise current of 20 milliamps to TB1 before starting calibration.";
                break;
            case 3:
                zeroInputText = "Connect a precise current of 0 milliamps to TB1 before starting calibration.";
                fullInputText = "Connect a precise current of 11.17 milliamps to TB1 before starting calibration.";
                break;
            case 4:
                zeroInputText = "Connect a precise current of −1 milliamp to TB1 before starting calibration.";
                fullInputText = "Connect a precise current of 1 milliamp to TB1 before starting calibration.";
                break;
            case 5:
                // Only types 5 and 6 are voltage inputs on TB2; every other case uses a current on
                // TB1.
                zeroInputText = "Connect a precise voltage of −500 millivolts to TB2 before starting calibration.";
                fullInputText = "Connect a precise voltage of 500 millivolts to TB2 before starting calibration.";
                break;
            case 6:
                zeroInputText = "Connect a precise voltage of 0 millivolts to TB2 before starting calibration.";
                fullInputText = "Connect a precise voltage of 500 millivolts to TB2 before starting calibration.";
                break;
            default:
                zeroInputText = "Connect a precise current of −20 milliamps to TB1 before starting calibration.";
                fullInputText = "Connect a precise current of 20 milliamps to TB1 before starting calibration.";
                break;
        }

        labelZeroInput.setText(zeroInputText);
        labelFullInput.setText(fullInputText);

        String zeroOutputText, fullOutputText;

        // As with the input, types 1 to 6 are mapped and 0 or any unknown value uses the ±20 mA
        // default strings.
        switch(outputType)
        {
            case 1:
                zeroOutputText = resources.getString(R.string.Cal_0_20_min_mA);
                fullOutputText = resources.getString(R.string.Cal_20_max_mA);
                break;
            case 2:
                zeroOutputText = resources.getString(R.string.Cal_4_20_min_mA);
                fullOutputText = resources.getString(R.string.Cal_20_max_mA);
                break;
            case 3:
                zeroOutputText = resources.getString(R.string.Cal_Neg_10_10_min_V);
                fullOutputText = resources.getString(R.string.Cal_10_max_V);
                break;
            case 4:
                zeroOutputText = resources.getString(R.string.Cal_0_min_V);
                fullOutputText = resources.getString(R.string.Cal_10_max_V);
                break;
            case 5:
                zeroOutputText = resources.getString(R.string.Cal_Neg_5_5_min_V);
                fullOutputText = resources.getString(R.string.Cal_5_max_V);
                break;
            case 6:
                zeroOutputText = resources.getString(R.string.Cal_0_min_V);
                fullOutputText = resources.getString(R.string.Cal_5_max_V);
                break;
            default:
                zeroOutputText = resources.getString(R.string.Cal_Neg_20_20_min_mA);
                fullOutputText = resources.getString(R.string.Cal_20_max_mA);
                break;
        }

        // The two labels are independent, so the order they are set in does not matter.
        labelFullOutput.setText(fullOutputText);
        labelZeroOutput.setText(zeroOutputText);

    }

    // Broadcast a status message.
    private void broadcastStatus(String message)
    {
        // Any receiver registered for this action gets the message under the "STATUS" extra.
        Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", message);
        // getActivity() returns null once the fragment is detached, so this must only run while
        // attached.
        getActivity().sendBroadcast(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_ttx36_calibration, container, false);

        // Labels are filled here when both device types are known, and refreshed again in onResume() when a device name is known.
        if (connectionManager.deviceProperties.get("INPUT_TYPE") != null && connectionManager.deviceProperties.get("OUTPUT_TYPE") != null)
        {
            updateCalibrationLabels(view);
        }

        // Method Button Click Listeners

        view.findViewById(R.id.Cal_Input_Zero).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ByteBuffer reply;
                // false requests the zero point; the full-input listener below passes true for
                // full scale.
                reply = connectionManager.calInputStateCommand(false);

                // Byte order only affects multi-byte reads; the single-byte get(2) below gives the
                // same result either way.
                reply.order(ByteOrder.LITTLE_ENDIAN);

                // The absolute get reads byte 2 as the status without moving the buffer position;
                // exactly 1 means success and any other value reports failure.
                if (reply.get(2) == (byte)1)
                {
                    Ttx36CalibrationFragment.this.broadcastStatus(getResources().getString(R.string.Cal_Success));
                }
                else
                {
                    Ttx36CalibrationFragment.this.broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }
            }
        });

        view.findViewById(R.id.Cal_Input_Full).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ByteBuffer reply;
                // Same handling as the zero-input button, but requesting the full-scale point.
                reply = connectionManager.calInputStateCommand(true);

                reply.order(ByteOrder.LITTLE_ENDIAN);

                if (reply.get(2) == (byte)1)
                {
                    Ttx36CalibrationFragment.this.broadcastStatus(getResources().getString(R.string.Cal_Success));
                }
                else
                {
                    Ttx36CalibrationFragment.this.broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }
            }
        });

        view.findViewById(R.id.Cal_Output_Zero).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ByteBuffer reply;
                // Output calibration uses a separate command; false selects the zero point.
                reply = connectionManager.calOutputStateCommand(false);

                reply.order(ByteOrder.LITTLE_ENDIAN);

                if (reply.get(2) == (byte)1)
                {
                    Ttx36CalibrationFragment.this.broadcastStatus(getResources().getString(R.string.Cal_Success));
                }
                else
                {
                    Ttx36CalibrationFragment.this.broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }
            }
        });

        view.findViewById(R.id.Cal_Output_Full).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ByteBuffer reply;
                // true selects the full-scale output point; the reply is checked the same way as
                // the other three buttons.
                reply = connectionManager.calOutputStateCommand(true);

                reply.order(ByteOrder.LITTLE_ENDIAN);

                if (reply.get(2) == (byte)1)
                {
                    Ttx36CalibrationFragment.this.broadcastStatus(getResources().getString(R.string.Cal_Success));
                }
                else
                {
                    Ttx36CalibrationFragment.this.broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fragment has options for the action bar.
        setHasOptionsMenu(true);

        Activity activity = getActivity();

        // The cast requires the application object to be a ConnectionManager. Fragment lifecycle
        // runs onCreate before onCreateView, so the field is set before the listeners and the
        // label update use it.
        connectionManager = (ConnectionManager)activity.getApplication();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onCreateView has already returned by this point, so getView() supplies the window token
        // the keyboard hide needs.
        hideKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Labels are only refreshed when DEVICE_NAME is set. Otherwise NavUtils.navigateUpFromSameTask(getActivity()) runs and the view
        // is left as it is.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null)
        {
            // Leaves this screen for the parent activity declared for it, without touching the
            // labels.
            NavUtils.navigateUpFromSameTask(getActivity());
        }
        else
        {
            // The view exists by onResume, so this refreshes the labels each time the screen
            // returns to the foreground, picking up type changes made elsewhere.
            updateCalibrationLabels(getView());
        }
    }
}
