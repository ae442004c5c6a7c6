/*
 * Shows a calibration screen for a connected device and sends calibration commands for the input
 * and output zero and full points. onCreate takes the ConnectionManager from the application, and
 * onCreateView and onResume later read its deviceProperties map, so onCreate must run first.
 * populateLabels turns the INPUT_TYPE and OUTPUT_TYPE bytes from that map into type names and into
 * instructions for which reference signal to apply. Each of the four buttons sends a command and
 * checks byte 2 of the reply, then reports success or failure by status broadcast. onResume leaves
 * the screen when no DEVICE_NAME is stored and otherwise refreshes the labels.
 */
package com.galtatec.diagnostic;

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

public class CalibrationFragment extends Fragment
{
    // Member objects
    private ConnectionManager connectionManager;

    // Variables to support the application
    private int inputType = 0;
    /**
     * Both are indexes into string arrays. They stay 0 until populateLabels reloads them, which it
     * does on every call.
     */
    private int outputType = 0;

    /**
     * The (Byte) casts unbox, so INPUT_TYPE and OUTPUT_TYPE must both be present as Byte values or
     * this throws; callers only invoke it once DEVICE_NAME is set. Each byte is used directly as
     * an array index and must be below that array's length.
     */
    private void populateLabels(View v)
    {
        // Retrieve input and output types
        inputType = (Byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        outputType = (Byte) connectionManager.deviceProperties.get("OUTPUT_TYPE");

        // Get handle to context resources
        Resources mRes = getResources();

        // Configure the input type
        String[] optionNames = mRes.getStringArray(R.array.Input_Type_TTx37);
        TextView mInputType = (TextView) v.findViewById(R.id.CalInputType);
        // For example, inputType 2 shows the third entry of Input_Type_TTx37.
        mInputType.setText(optionNames[inputType]);

        // Configure the output type
        optionNames = mRes.getStringArray(R.array.Output_Type);
        TextView mOutputType = (TextView) v.findViewById(R.id.CalOutputType);
        mOutputType.setText(optionNames[outputType]);

        // Set handles to the text view objects
        TextView inputZero = (TextView) v.findViewById(R.id.Cal_Input_Zero_TextView);
        TextView inputFull = (TextView) v.findViewById(R.id.Cal_Input_Full_TextView);
        TextView outputZero = (TextView) v.findViewById(R.id.Cal_Output_Zero_TextView);
        TextView outputFull = (TextView) v.findViewById(R.id.Cal_Output_Full_TextView);

        // Declare strings for labels
        String InputMinLabel;
        String InputMaxLabel;
        String Out0Label;
        String Out100Label;

        // Setup the calibration text views
        switch (inputType)
        {
            case 1:
                InputMinLabel = "Connect a precise voltage of " + 0 + " Volts to TB2 before starting calibration.";
                InputMaxLabel = "Connect a precise voltage of " + 10 + " Volts to TB2 before starting calibration.";
                break;
            case 2:
                // The (char) cast makes concatenation append a single character instead of the
                // decimal digits of the int.
                InputMinLabel = "Connect a precise voltage of " + (char) (0x2212) + "5" + " Volts to TB2 before starting calibration.";
                InputMaxLabel = "Connect a precise voltage of " + 5 + " Volts to TB2 before starting calibration.";
                break;
            case 3:
                InputMinLabel = "Connect a precise voltage of " + 0 + " Volts to TB2 before starting calibration.";
                InputMaxLabel = "Connect a precise voltage of " + 5 + " Volts to TB2 before starting calibration.";
                break;
            case 4:
                InputMinLabel = "Connect a precise voltage of " + (char) (0x2212) + "1" + " Volt to TB1 before starting calibration.";
                InputMaxLabel = "Connect a precise voltage of " + 1 + " Volt to TB1 before starting calibration.";
                break;
            case 5:
                InputMinLabel = "Connect a precise voltage of " + 0 + " Volts to TB1 before starting calibration.";
                InputMaxLabel = "Connect a precise voltage of " + 1 + " Volt to TB1 before starting calibration.";
                break;
            default:
                InputMinLabel = "Connect a precise voltage of " + (char) (0x2212) + "10" + " Volts to TB2 before starting calibration.";
                InputMaxLabel = "Connect a precise voltage of " + 10 + " Volts to TB2 before starting calibration.";
                break;
        }

        inputZero.setText(InputMinLabel);
        inputFull.setText(InputMaxLabel);

        // Output labels come from string resources. outputType 0 and any value outside 1..6 use
        // the default pair. Cases 1 and 2 share the full-scale string and differ only in the zero
        // label, as do cases 4 and 6.
        switch (outputType)
        {
            case 1:
                Out0Label = mRes.getString(R.string.Cal_0_20_min_mA);
                Out100Label = mRes.getString(R.string.Cal_20_max_mA);
                break;
            case 2:
                Out0Label = mRes.getString(R.string.Cal_4_20_min_mA);
                Out100Label = mRes.getString(R.string.Cal_20_max_mA);
                break;
            case 3:
                Out0Label = mRes.getString(R.string.Cal_Neg_10_10_min_V);
                Out100Label = mRes.getString(R.string.Cal_10_max_V);
                break;
            case 4:
                Out0Label = mRes.getString(R.string.Cal_0_min_V);
                Out100Label = mRes.getString(R.string.Cal_10_max_V);
                break;
            case 5:
                Out0Label = mRes.getString(R.string.Cal_Neg_5_5_min_V);
                Out100Label = mRes.getString(R.string.Cal_5_max_V);
                break;
            case 6:
                Out0Label = mRes.getString(R.string.Cal_0_min_V);
                Out100Label = mRes.getString(R.string.Cal_5_max_V);
                break;
            default:
                Out0Label = mRes.getString(R.string.Cal_Neg_20_20_min_mA);
                Out100Label = mRes.getString(R.string.Cal_20_max_mA);
                break;
        }
        outputZero.setText(Out0Label);
        outputFull.setText(Out100Label);
    }

    /**
     * Sends the text as the STATUS extra of a com.galtatec.intent.STATUS broadcast. This fragment
     * does not display it itself.
     */
    private void sendStatus(String s)
    {
        Intent mStatus = new Intent("com.galtatec.intent.STATUS");
        mStatus.putExtra("STATUS", s);
        getActivity().sendBroadcast(mStatus);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Set base View
        View v = inflater.inflate(R.layout.fragment_ttx36_calibration, container, false);
        // Labels are filled only when a device name is stored; otherwise the layout's own text
        // stays until onResume, which then navigates away.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null)
        {
            populateLabels(v);  // modify attributes of the view
        }

        // Input Zero button
        v.findViewById(R.id.Cal_Input_Zero).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // false selects the input zero point and true the full point. Success means byte 2
                // of the reply equals 1; any other value reports Cal_Fail. Setting little-endian
                // order has no effect on a single-byte get.
                ByteBuffer bb = connectionManager.calInputStateCommand(false);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                if (bb.get(2) == 0x01)
                {
                    sendStatus(getResources().getString(R.string.Cal_Success));
                }
                else
                {
                    sendStatus(getResources().getString(R.string.Cal_Fail));
                }
            }
        });

        // Input Full button
        v.findViewById(R.id.Cal_Input_Full).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same check as the zero button, with true requesting the full-scale input point.
                ByteBuffer bb = connectionManager.calInputStateCommand(true);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                if (bb.get(2) == 0x01)
                {
                    sendStatus(getResources().getString(R.string.Cal_Success));
                }
                else
                {
                    sendStatus(getResources().getString(R.string.Cal_Fail));
                }
            }
        });

        // Output Zero button
        v.findViewById(R.id.Cal_Output_Zero).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Output calibration uses calOutputStateCommand with the same byte 2 success test.
                ByteBuffer bb = connectionManager.calOutputStateCommand(false);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                if (bb.get(2) == 0x01)
                {
                    sendStatus(getResources().getString(R.string.Cal_Success));
                }
                else
                {
                    sendStatus(getResources().getString(R.string.Cal_Fail));
                }
            }
        });

        // Output Full button
        v.findViewById(R.id.Cal_Output_Full).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // true requests the output full-scale point.
                ByteBuffer br = connectionManager.calOutputStateCommand(true);
                br.order(ByteOrder.LITTLE_ENDIAN);
                if (br.get(2) == 0x01)
                {
                    sendStatus(getResources().getString(R.string.Cal_Success));
                }
                else
                {
                    sendStatus(getResources().getString(R.string.Cal_Fail));
                }
            }
        });

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set to retain instance
        setHasOptionsMenu(true);

        // Set connection manager
        connectionManager = (ConnectionManager) getActivity().getApplication();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // hideKeyboard needs getView(), which exists here because onActivityCreated runs after
        // onCreateView.
        hideKeyboard();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Check to see if a device is connected
        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null)
        {
            // With no device stored, the user is sent to the parent activity instead of seeing
            // stale labels.
            NavUtils.navigateUpFromSameTask(getActivity());
        }
        else
        {
            // Relabelling on every resume shows any type change written to deviceProperties
            // meanwhile, such as ConfigFragment's input and output selections.
            populateLabels(getView());
        }
    }

    private void hideKeyboard()
    {
        // Hide the software keyboard
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

}
