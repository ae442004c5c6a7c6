package com.galtatec.diagnostic3;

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
 * Offers four buttons that send input and output zero or full-scale calibration commands and
 * report the outcome on the status bar.
 */
public class CalibrationFragment extends Fragment
{
    private int inputType = 0;
    private int outputType = 0;

    private ConnectionManager connectionManager;

    /**
     * Hide the soft keyboard.
     */
    private void hideKeyboard()
    {
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Update text views with current configuration settings using values stored in device properties
     */
    private void updateLabels(View rootView)
    {
        byte byteIn, byteOut; //Convert byte to integer
        // Update input/output type based on desired value
        byteIn = (byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        // The input type is used directly as an array index, so a value outside the
        // Input_Type_TTx38 array throws.
        inputType = byteIn;
        byteOut = (byte) connectionManager.deviceProperties.get("OUTPUT_TYPE");
        outputType = byteOut;

        // Set input/output type labels
        String[] options;
        // Get resources with current context
        Resources res = getResources();
        // Get first string array
        options = res.getStringArray(R.array.Input_Type_TTx38);
        TextView ChannelView = (TextView) rootView.findViewById(R.id.CalInputType);
        ChannelView.setText(options[inputType]);
        options = res.getStringArray(R.array.Output_Type);
        ChannelView = (TextView) rootView.findViewById(R.id.CalOutputType);
        // ScaleConverter.loadScaleSettings always stores 2 for OUTPUT_TYPE, so the Output_Type array must
        // have at least three entries.
        ChannelView.setText(options[outputType]);


        TextView zero_label = (TextView) rootView.findViewById(R.id.Cal_Input_Zero_TextView);
        TextView full_label = (TextView) rootView.findViewById(R.id.Cal_Input_Full_TextView);

        String LoText, HiText;

        // Determine calibration instructions using the input type.
        switch (inputType) {
            // These cases follow the input type codes 0-5 used by ScaleConverter. Any other code
            // falls back to the type 0 instructions.
            case 0:
                LoText = "Connect a precise voltage of −95 Volts to TB2 before starting calibration.";
                HiText = "Connect a precise voltage of 95 Volts to TB2 before starting calibration.";
                break;
            case 1:
                LoText = "Connect a precise voltage of 0 Volts to TB2 before starting calibration.";
                HiText = "Connect a precise voltage of 95 Volts to TB2 before starting calibration.";
                break;
            case 2:
                LoText = "Connect a precise voltage of −75 Volts to TB2 before starting calibration.";
                HiText = "Connect a precise voltage of 75 Volts to TB2 before starting calibration.";
                break;
            case 3:
                LoText = "Connect a precise voltage of 0 Volts to TB2 before starting calibration.";
                HiText = "Connect a precise voltage of 75 Volts to TB2 before starting calibration.";
                break;
            case 4:
                LoText = "Connect a precise voltage of −15 Volt to TB1 before starting calibration.";
                HiText = "Connect a precise voltage of 15 Volt to TB1 before starting calibration.";
                break;
            case 5:
                LoText = "Connect a precise voltage of 0 Volts to TB1 before starting calibration.";
                HiText = "Connect a precise voltage of 15 Volt to TB1 before starting calibration.";
                break;
            default:
                LoText = "Connect a precise voltage of −95 Volts to TB2 before starting calibration.";
                HiText = "Connect a precise voltage of 95 Volts to TB2 before starting calibration.";
                break;
        }

        // Set calibration instruction labels
        zero_label.setText(LoText);
        full_label.setText(HiText);
    }

    /**
     * Fires intents supplying GUI (status bar) with text to display.
     */
    private void broadcastStatus(String message)
    {
        // The status bar only shows messages whose receiver is registered for this exact action
        // string with a "STATUS" extra.
        final Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", message);
        getActivity().sendBroadcast(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_ttx36_calibration, container, false);

        // Update text views with current configuration settings
        // using values stored in device properties
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null)
            updateLabels(rootView);

        // Input zero calibration button
        View btn_config_button = rootView.findViewById(R.id.Cal_Input_Zero);
        btn_config_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Calibrate input zero using command
                ByteBuffer cmd = connectionManager.calInputStateCommand(false);
                // Byte order does not affect the single-byte read below. Byte 2 equal to 1 means
                // success, the same check ScaleConverter.saveScaleSettings uses.
                cmd.order(ByteOrder.LITTLE_ENDIAN);

                // Check successful
                if ((cmd.get(2) == 1))
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                else
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
            }
        });

        // Input full-scale calibration button
        btn_config_button = rootView.findViewById(R.id.Cal_Input_Full);
        btn_config_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Calibrate input full scale using command
                ByteBuffer cmd = connectionManager.calInputStateCommand(true);
                cmd.order(ByteOrder.LITTLE_ENDIAN);

                // Check successful
                if ((cmd.get(2) == 1))
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                else
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
            }

        });


        // Output zero calibration button
        btn_config_button = rootView.findViewById(R.id.Cal_Output_Zero);
        btn_config_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Calibrate output zero using command
                ByteBuffer cmd = connectionManager.calOutputStateCommand(false);
                cmd.order(ByteOrder.LITTLE_ENDIAN);

                // Check successful
                if ((cmd.get(2) == 1))
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                else
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
            }

        });

        // Output full-scale calibration button
        btn_config_button = rootView.findViewById(R.id.Cal_Output_Full);
        btn_config_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Calibrate output full scale using command
                ByteBuffer cmd = connectionManager.calOutputStateCommand(true);
                cmd.order(ByteOrder.LITTLE_ENDIAN);

                // Check successful
                if ((cmd.get(2) == 1))
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                else
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
            }

        });

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // access the global connection manager variable
        connectionManager = (ConnectionManager) getActivity().getApplication();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        hideKeyboard();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Labels are refreshed only while DEVICE_NAME is present.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null)
            NavUtils.navigateUpFromSameTask(getActivity());
        else
            updateLabels(getView());
    }
}
