package com.galtatec.calibration12;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Sp236CalibrationFragment extends Fragment
{
    /**
     * Static, so one DeviceConfig is shared by every instance of this fragment for the life of the
     * process.
     */
    public static final DeviceConfig deviceConfig = new DeviceConfig();
    private ConnectionManager connectionManager;
    private byte inputType = 0;
    //Selected output channel: 0 and 1 select a single channel, any other value uses the combined output settings.
    private int outputChannel = 0;
    private short temperatureUnit = 0;
    private byte ioutType1;
    private byte voutType1;
    private byte ioutType2;
    private byte voutType2;
    private byte outputType;
    private boolean initialized = false;
    /**
     * Created with the fragment, so it posts to the looper of the thread that constructed it.
     */
    private final Handler handler = new Handler();
    /**
     * Set after each slider command and cleared 100 ms later by the handler. While it is set,
     * slider moves send nothing.
     */
    private boolean sliderBusy = false;

    //This method is used to hide the keyboard when the fragment is first loaded.
    private void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    //This method is used to update the labels displayed by the fragment.
    private void updateLabels(View view)
    {
        // Every property read here must be present and boxed as the cast type. A missing value, or
        // a different box such as Integer, throws before any label changes.
        inputType = (Byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        ioutType1 = (Byte) connectionManager.deviceProperties.get("IOUT_TYPE_CH1");
        voutType1 = (Byte) connectionManager.deviceProperties.get("VOUT_TYPE_CH1");
        ioutType2 = (Byte) connectionManager.deviceProperties.get("IOUT_TYPE_CH2");
        voutType2 = (Byte) connectionManager.deviceProperties.get("VOUT_TYPE_CH2");
        temperatureUnit = (Short) connectionManager.deviceProperties.get("TEMPERATURE_UNIT");
        outputType = (Byte) connectionManager.deviceProperties.get("OUTPUT_TYPE");

        Resources res = this.getResources();
        String[] inputTypes;
        //Check which temperature unit is currently active.
        if (temperatureUnit == 0)
        {
            inputTypes = res.getStringArray(R.array.Input_Type_uB34_C);
        }
        else
        {
            inputTypes = res.getStringArray(R.array.Input_Type_uB34_F);
        }

        //Update the input type label.
        TextView lbltext = (TextView) view.findViewById(R.id.CalInputType);
        // inputType indexes the array directly, so it must lie from 0 to the array length minus
        // one. The same holds for the output type and channel lookups below.
        lbltext.setText(inputTypes[inputType]);


        //Modify the calibration directions depending on the currently set input type and unit.
        TextView InputZeroView = (TextView) view.findViewById(R.id.Cal_Input_Zero_TextView);
        TextView InputFullView = (TextView) view.findViewById(R.id.Cal_Input_Full_TextView);
        String Zero = "";
        String Full = "";
        // Only input type 1 uses the 390.48 Ohm full-scale point; type 0 and every other value use
        // 175.86 Ohms. The Fahrenheit texts are the Celsius points converted: 0°C is 32°F, 200°C
        // is 392°F (200 × 9/5 + 32), and 850°C is 1562°F.
        switch (inputType)
        {
            case 0:
                if (temperatureUnit == 0)
                {
                    Zero = "Connect a precise resistance of 100.00 Ohms (0\u00B0C) to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                    Full = "Connect a precise resistance of 175.86 Ohms (200\u00B0C) to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                }
                else
                {
                    Zero = "Connect a precise resistance of 100.00 Ohms (32\u00B0F) to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                    Full = "Connect a precise resistance of 175.86 Ohms (392\u00B0F) to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                }
                break;
            default:
                if (temperatureUnit == 0)
                {
                    Zero = "Connect a precise resistance of 100.00 Ohms (0\u00B0C) to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                    Full = "Connect a precise resistance of 175.86 Ohms (200\u00B0C) to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                }
                else
                {
                    Zero = "Connect a precise resistance of 100.00 Ohms (32\u00B0F) to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                    Full = "Connect a precise resistance of 175.86 Ohms (392\u00B0F) to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                }
                break;
            case 1:
                if (temperatureUnit == 0)
                {
                    Zero = "Connect a precise resistance of 100.00 Ohms (0\u00B0C) to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                    Full = "Connect a precise resistance of 390.48 Ohms (850\u00B0C) to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                }
                else
                {
                    Zero = "Connect a precise resistance of 100.00 Ohms (32\u00B0F) to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                    Full = "Connect a precise resistance of 390.48 Ohms (1562\u00B0F) to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                }
                break;
        }

        //Update the instructions on the calibration page.
        InputZeroView.setText(Zero);
        InputFullView.setText(Full);


        //Update the output information depending on which output channel is currently active.
        TextView OutputZeroView = (TextView) view.findViewById(R.id.Cal_Output_Zero_TextView);
        TextView OutputFullView = (TextView) view.findViewById(R.id.Cal_Output_Full_TextView);
        if (outputChannel == 0)
        {
            // Current output is shown whenever ioutType1 is positive; otherwise voutType1 picks
            // the voltage range. Bytes are signed, so a negative value also takes the voltage
            // branch.
            if (ioutType1 > 0 || (ioutType1 > 0 && voutType1 < 4))
            {
                Zero = res.getString(R.string.Cal_Adj_Output_Text_ZERO_4mA);
                Full = res.getString(R.string.Cal_Adj_Output_Text_FULL_20mA);

                String[] ioutStates = res.getStringArray(R.array.uBSP_IOUT_Options);
                lbltext = (TextView) view.findViewById(R.id.CalOutputType);
                // ioutType1 indexes uBSP_IOUT_Options and must be within that array.
                lbltext.setText(ioutStates[ioutType1]);
            }
            else
            {
                switch (voutType1)
                {
                    case 0:
                        Zero = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        Full = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case 1:
                        Zero = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        Full = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                    case 2:
                        Zero = res.getString(R.string.Cal_Adj_Output_Text_ZERO);
                        Full = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case 3:
                        Zero = res.getString(R.string.Cal_Adj_Output_Text_ZERO_Neg10V);
                        Full = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                }

                String[] voutStates = res.getStringArray(R.array.uBSP_VOUT_Options);
                lbltext = (TextView) view.findViewById(R.id.CalOutputType);
                // voutType1 indexes uBSP_VOUT_Options and must be within that array.
                lbltext.setText(voutStates[voutType1]);
            }
            lbltext = (TextView) view.findViewById(R.id.CalOutputNote);
            lbltext.setVisibility(View.INVISIBLE);
        }
        else if (outputChannel == 1)
        {
            // Same rule as channel one, using the channel two properties.
            if (ioutType2 > 0 || (ioutType2 > 0 && voutType2 < 4))
            {
                Zero = res.getString(R.string.Cal_Adj_Output_Text_ZERO_4mA);
                Full = res.getString(R.string.Cal_Adj_Output_Text_FULL_20mA);

                String[] outputStates = res.getStringArray(R.array.uBSP_IOUT_Options);
                lbltext = (TextView) view.findViewById(R.id.CalOutputType);
                lbltext.setText(outputStates[ioutType2]);
            }
            else
            {
                switch (voutType2)
                {
                    case 0:
                        Zero = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        Full = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case 1:
                        Zero = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        Full = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                    case 2:
                        Zero = res.getString(R.string.Cal_Adj_Output_Text_ZERO);
                        Full = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case 3:
                        Zero = res.getString(R.string.Cal_Adj_Output_Text_ZERO_Neg10V);
                        Full = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                }

                String[] outputStates = res.getStringArray(R.array.uBSP_VOUT_Options);
                lbltext = (TextView) view.findViewById(R.id.CalOutputType);
                lbltext.setText(outputStates[voutType2]);
            }
            lbltext = (TextView) view.findViewById(R.id.CalOutputNote);
            lbltext.setVisibility(View.INVISIBLE);
        }
        else
        {
            // Only output types 0 and 1 set output texts here. outputType also indexes
            // Output_Type_UB below and must be within it.
            switch (outputType)
            {
                case 0:
                    Zero = res.getString(R.string.Cal_Adj_Output_Text_ZERO);
                    Full = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                    break;
                case 1:
                    Zero = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                    Full = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                    break;
            }

            String[] outputStates = res.getStringArray(R.array.Output_Type_UB);
            lbltext = (TextView) view.findViewById(R.id.CalOutputType);
            lbltext.setText(outputStates[outputType]);
            lbltext = (TextView) view.findViewById(R.id.CalOutputNote);

            // The note is shown only for the combined selection and hidden for either single
            // channel.
            lbltext.setVisibility(View.VISIBLE);
        }
        OutputZeroView.setText(Zero);
        OutputFullView.setText(Full);

        String[] outputChannels = res.getStringArray(R.array.Output_Channel_Selection_UBSP);
        lbltext = (TextView) view.findViewById(R.id.Output_Select_TextView);
        // The channel label is refreshed last, using the same outputChannel value that chose the
        // branch above.
        lbltext.setText(outputChannels[outputChannel]);
    }

    //This method is used to animate the output select button when it is pressed or released.
    private boolean highlightTouch(View v, MotionEvent event)
    {
        boolean releasedInside = false;
        int action = event.getActionMasked();

        Rect bounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

        switch (action)
        {
            case (MotionEvent.ACTION_DOWN):
            case (MotionEvent.ACTION_POINTER_DOWN):
                v.setBackgroundColor(0xFF33CCFF);  //blue highlight
                break;
            case (MotionEvent.ACTION_UP):
            case (MotionEvent.ACTION_POINTER_UP):
                v.setBackgroundColor(0xFFFFFFFF);  //white (view color)
                // Both points are shifted by the view's left and top. This lets a touch given in
                // view coordinates be compared with bounds in the parent's coordinates: a view at
                // left 40 touched at x 10 tests x 50. A release inside the view is the only case
                // that returns true, and that is what opens the selection list.
                if (bounds.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))
                {
                    releasedInside = true;
                }
                break;
            case (MotionEvent.ACTION_CANCEL):
                v.setBackgroundColor(0xFFFFFFFF);  //white (view color)
                break;
            case (MotionEvent.ACTION_MOVE):
                // Leaving the view drops the highlight. Moving back in does not restore it until
                // the next press.
                if (!bounds.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))
                {
                    v.setBackgroundColor(0xFFFFFFFF);  //white (view color)
                }
                break;
        }
        return releasedInside;
    }

    //This method is used to broadcast a calibration status message.
    private void broadcastStatus(String status)
    {
        Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", status);
        getActivity().sendBroadcast(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View rootView = inflater.inflate(R.layout.fragment_sp236_calibration, container, false);

        // updateLabels reads connectionManager, so it must already be set when the view is built.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null)
            updateLabels(rootView);

        View button = rootView.findViewById(R.id.Output_Select_Button);
        button.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            //Override the default on touch listener.
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                //Highlight the button when pressed and released.
                boolean pressed = highlightTouch(view, motionEvent);

                //Start the output type selection activity when the button is pressed
                if (pressed)
                {
                    // The listener consumes every event, so performClick is the only click the
                    // view sees, and it keeps accessibility services informed of the press.
                    view.performClick();

                    Intent outputSelectionActivity = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    outputSelectionActivity.putExtra("StringListId", R.array.Output_Channel_Selection_UBSP);
                    outputSelectionActivity.putExtra("SelectedItem", outputChannel);
                    outputSelectionActivity.putExtra("Header", "Output Channel Options");

                    // Request code 0 must match the check in the result handler below, which reads
                    // the choice from ReturnSelected.
                    startActivityForResult(outputSelectionActivity, 0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                // Consuming the down event keeps the rest of the gesture coming to this listener,
                // which the release check depends on.
                return true; //Consume the touch event.
            }
        });

        //This sets up handling of the output slider.  Users can manipulate the slider value,
        //the fine and coarse decrease and increase buttons to adjust the values being sent to the output module.
        final SeekBar outputSlider = (SeekBar) rootView.findViewById(R.id.OutputSlider);
        outputSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                //Send a new command only when the delay after the previous command has elapsed.
                if (!sliderBusy)
                {
                    //Send a move to output channel one request.
                    if (outputChannel == 0)
                    {
                        deviceConfig.sendCommand(0, outputSlider.getProgress());
                        sliderBusy = true;
                    }
                    //Send a move to output channel two request.
                    else if (outputChannel == 1)
                    {
                        deviceConfig.sendCommand(1, outputSlider.getProgress());
                        sliderBusy = true;
                    }
                    //When neither output channel one or two is selected the command uses output code 4.
                    else
                    {
                        // The combined selection is sent as code 4 here and in the step buttons,
                        // but the output calibration buttons send code 2 for the same selection.
                        // Both follow outputChannel, so a new channel choice has to be mapped in
                        // both places.
                        deviceConfig.sendCommand(4, outputSlider.getProgress());
                        sliderBusy = true;
                    }

                    //Start a delay before the slider can move again to prevent spamming the device with commands.
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            //Enable slider moves.
                            sliderBusy = false;
                        }
                    }, 100);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                //Always send the final slider position when the slider is released.
                if (outputChannel == 0)
                {
                    deviceConfig.sendCommand(0, outputSlider.getProgress());
                }
                else if (outputChannel == 1)
                {
                    deviceConfig.sendCommand(1, outputSlider.getProgress());
                }
                else
                {
                    deviceConfig.sendCommand(4, outputSlider.getProgress());
                }
            }
        });

        //Disable the click sound on the output manipulation buttons.
        rootView.findViewById(R.id.finePositive).setSoundEffectsEnabled(false);
        // Sound is turned off on all four step buttons; haptic feedback in their listeners takes
        // its place.
        rootView.findViewById(R.id.fineNegative).setSoundEffectsEnabled(false);
        rootView.findViewById(R.id.coarsePositive).setSoundEffectsEnabled(false);
        rootView.findViewById(R.id.coarseNegative).setSoundEffectsEnabled(false);


        //Handle clicks for the coarse (decrease) button.
        rootView.findViewById(R.id.coarseNegative).setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View view, MotionEvent event)
            {
                //Vibrate when the button is first pressed.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }

                //When released update the slider by the coarse value (25).
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    // setProgress clamps to the slider's range. With progress 10, a coarse
                    // decrease asks for -15 and the slider stops at 0, which is the value then
                    // sent. setProgress also fires onProgressChanged when the value changes, so
                    // while the slider is not busy the new value goes out from there as well as
                    // from the command below.
                    outputSlider.setProgress(outputSlider.getProgress() - 25);

                    //Send a move to output channel one request.
                    if (outputChannel == 0)
                    {
                        deviceConfig.sendCommand(0, outputSlider.getProgress());
                    }
                    //Send a move to output channel two request.
                    else if (outputChannel == 1)
                    {
                        deviceConfig.sendCommand(1, outputSlider.getProgress());
                    }
                    //When neither output channel one or two is selected the command uses output code 4.
                    else
                    {
                        deviceConfig.sendCommand(4, outputSlider.getProgress());
                    }
                }

                return false;
            }
        });

        //Handle clicks for the fine negative (decrease) button.
        rootView.findViewById(R.id.fineNegative).setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View view, MotionEvent event)
            {
                //Vibrate when the button is first pressed.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }

                //When released update the slider by the fine value (1).
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    // A step below 0 leaves the progress at 0, and that unchanged value is still
                    // sent below.
                    outputSlider.setProgress(outputSlider.getProgress() - 1);

                    //Send a move to output channel one request.
                    if (outputChannel == 0)
                    {
                        deviceConfig.sendCommand(0, outputSlider.getProgress());
                    }
                    //Send a move to output channel two request.
                    else if (outputChannel == 1)
                    {
                        deviceConfig.sendCommand(1, outputSlider.getProgress());
                    }
                    //When neither output channel one or two is selected the command uses output code 4.
                    else
                    {
                        deviceConfig.sendCommand(4, outputSlider.getProgress());
                    }
                }

                return false;
            }
        });

        //Handle clicks for the coarse (increase) button.
        rootView.findViewById(R.id.coarsePositive).setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View view, MotionEvent event)
            {
                //Vibrate when the button is first pressed.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }

                //When released update the slider by the coarse value (25).
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    // Clamped at the slider maximum. At the maximum the progress does not change,
                    // but the same value is still sent below.
                    outputSlider.setProgress(outputSlider.getProgress() + 25);

                    //Send a move to output channel one request.
                    if (outputChannel == 0)
                    {
                        deviceConfig.sendCommand(0, outputSlider.getProgress());
                    }
                    //Send a move to output channel two request.
                    else if (outputChannel == 1)
                    {
                        deviceConfig.sendCommand(1, outputSlider.getProgress());
                    }
                    //When neither output channel one or two is selected the command uses output code 4.
                    else
                    {
                        deviceConfig.sendCommand(4, outputSlider.getProgress());
                    }
                }

                return false;
            }
        });

        //Handle clicks for the fine (increase) button.
        rootView.findViewById(R.id.finePositive).setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View view, MotionEvent event)
            {
                //Vibrate when the button is first pressed.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }

                //When released update the slider by the fine value (1).
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    // A step past the maximum leaves the progress unchanged, and that value is
                    // still sent below.
                    outputSlider.setProgress(outputSlider.getProgress() + 1);

                    //Send a move to output channel one request.
                    if (outputChannel == 0)
                    {
                        deviceConfig.sendCommand(0, outputSlider.getProgress());
                    }
                    //Send a move to output channel two request.
                    else if (outputChannel == 1)
                    {
                        deviceConfig.sendCommand(1, outputSlider.getProgress());
                    }
                    //When neither output channel one or two is selected the command uses output code 4.
                    else
                    {
                        deviceConfig.sendCommand(4, outputSlider.getProgress());
                    }
                }

                return false;
            }
        });

        //This button instructs the UBSP device to mark the current input value as the zero value for input calibration.
        View buttonCalibrate1 = rootView.findViewById(R.id.Cal_Input_Zero);
        buttonCalibrate1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ByteBuffer readBuffer = connectionManager.calInputStateCommand(false);
                readBuffer.order(ByteOrder.LITTLE_ENDIAN);

                // Byte 2 of the reply is the status: 1 means success and any other value means
                // failure. An absolute single-byte get ignores byte order, so the order set above
                // does not change this check. The reply must hold at least three bytes.
                if (readBuffer.get(2) == 1)
                {
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                }
                else
                {
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }
            }
        });

        //This button instructs the UBSP device to mark the current input value as the full value for input calibration.
        View buttonCalibrate2 = rootView.findViewById(R.id.Cal_Input_Full);
        buttonCalibrate2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // true marks the full-scale point and false the zero point, the same meaning as in
                // the output calibration calls.
                ByteBuffer readBuffer = connectionManager.calInputStateCommand(true);
                readBuffer.order(ByteOrder.LITTLE_ENDIAN);

                if (readBuffer.get(2) == 1)
                {
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                }
                else
                {
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }
            }
        });

        //This button instructs the UBSP device to mark the current output value as the zero value for output calibration.
        View buttonCalibrate3 = rootView.findViewById(R.id.Cal_Output_Zero);
        buttonCalibrate3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                //Send an output calibration command for channel one.
                if (outputChannel == 0)
                {
                    // Channel codes 0 and 1 follow outputChannel directly. The first argument is
                    // false for the zero point; the full button below passes true.
                    ByteBuffer readBuffer = connectionManager.calOutputChannelCommand(false, (byte) 0);
                    readBuffer.order(ByteOrder.LITTLE_ENDIAN);

                    if (readBuffer.get(2) == 1)
                    {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    }
                    else
                    {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }
                //Send an output calibration command for channel two.
                else if (outputChannel == 1)
                {
                    ByteBuffer readBuffer = connectionManager.calOutputChannelCommand(false, (byte) 1);
                    readBuffer.order(ByteOrder.LITTLE_ENDIAN);

                    if (readBuffer.get(2) == 1)
                    {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    }
                    else
                    {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }
                //Otherwise send an output calibration command with channel code 2.
                else
                {
                    // This combined selection is sent as code 2 here, but as code 4 in the slider
                    // and step button commands.
                    ByteBuffer readBuffer = connectionManager.calOutputChannelCommand(false, (byte) 2);
                    readBuffer.order(ByteOrder.LITTLE_ENDIAN);

                    if (readBuffer.get(2) == 1)
                    {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    }
                    else
                    {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }
            }
        });

        //This button instructs the UBSP device to mark the current output value as the full value for output calibration.
        View buttonCalibrate4 = rootView.findViewById(R.id.Cal_Output_Full);
        buttonCalibrate4.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                //Send an output calibration command for channel one.
                if (outputChannel == 0)
                {
                    ByteBuffer readBuffer = connectionManager.calOutputChannelCommand(true, (byte) 0);
                    readBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    if (readBuffer.get(2) == 1)
                    {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    }
                    else
                    {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }
                //Send an output calibration command for channel two.
                else if (outputChannel == 1)
                {
                    ByteBuffer readBuffer = connectionManager.calOutputChannelCommand(true, (byte) 1);
                    readBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    if (readBuffer.get(2) == 1)
                    {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    }
                    else
                    {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }
                //Otherwise send an output calibration command with channel code 2.
                else
                {
                    ByteBuffer readBuffer = connectionManager.calOutputChannelCommand(true, (byte) 2);
                    readBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    if (readBuffer.get(2) == 1)
                    {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    }
                    else
                    {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }
            }
        });

        return rootView;
    }

    //This method is used by the fragment when another activity fragment is closed in order to update the fragment.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Check which request we're responding to
        if (resultCode == Activity.RESULT_OK && requestCode == 0)
        {
            // The returned index is narrowed to a byte, and a missing extra gives 0, channel one.
            // The value then indexes Output_Channel_Selection_UBSP in updateLabels, so it must
            // stay within that array.
            outputChannel = (byte) data.getIntExtra("ReturnSelected", 0);
            updateLabels(getView());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        //Get the current instance of the connection manager.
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

        // updateLabels runs only while DEVICE_NAME is present.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null)
        {
            NavUtils.navigateUpFromSameTask(getActivity());
        }
        else
        {
            // Labels are re-read here, so property changes made elsewhere show up without
            // rebuilding the view.
            updateLabels(getView());
        }
    }
}
