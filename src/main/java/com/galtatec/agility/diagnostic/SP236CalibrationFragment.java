package com.galtatec.agility.diagnostic;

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

public class SP236CalibrationFragment extends Fragment
{
    /**
     * All six start at zero and are overwritten from deviceProperties in updateViews before any of
     * them is read.
     */
    private byte ioutTypeCh1, voutTypeCh1, ioutTypeCh2, voutTypeCh2, outputType,
                 inputType = 0;
    /**
     * 0 and 1 pick a single channel, and any other value is the combined option. The same value is
     * the position in the channel list.
     */
    private int selectedChannel = 0;
    private ConnectionManager connectionManager;

    /**
     * Used only to post the delayed reset of sliderUpdatePending.
     */
    private final Handler handler = new Handler();

    //
    // If a slider update was sent within a timeout period, the boolean
    // sliderUpdatePending will be TRUE. No further commands will be sent that
    // include the occurrence of the progress changed listener callback.
    //
    private boolean sliderUpdatePending = false;

    /**
     * Static, so one configurator is shared by every instance of this fragment and outlives any
     * single view.
     */
    public static final ModuleConfigurator state = new ModuleConfigurator();

    private void hideKeyboard( ) //used to hide soft keyboard
    {
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        //
        // Hide the keyboard.
        //
        inputManager.hideSoftInputFromWindow((null == getView().getWindowToken() ? null :
                getView().getWindowToken()), 0);

    }

    private void updateViews(View v)
    {
        // Each cast unboxes a Byte from deviceProperties. An absent key throws
        // NullPointerException, and a value of another type throws ClassCastException.
        inputType = (Byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        ioutTypeCh1 = (Byte) connectionManager.deviceProperties.get("IOUT_TYPE_CH1");
        voutTypeCh1 = (Byte) connectionManager.deviceProperties.get("VOUT_TYPE_CH1");
        ioutTypeCh2 = (Byte) connectionManager.deviceProperties.get("IOUT_TYPE_CH2");
        voutTypeCh2 = (Byte) connectionManager.deviceProperties.get("VOUT_TYPE_CH2");
        outputType = (Byte) connectionManager.deviceProperties.get("OUTPUT_TYPE");

        // Get the resources so they can be repeatedly used to set text.
        Resources resources = getResources();

        // Get array holding input type selections as in the string.xml file.
        String inputTypes[] = resources.getStringArray(R.array.Input_Type_uB31);

        // Get the text views that display input type.
        TextView inputTypeTextView = (TextView) v.findViewById(R.id.CalInputType);
        // inputType indexes the string array directly. A negative byte, or one at or past the
        // array length, throws ArrayIndexOutOfBoundsException.
        inputTypeTextView.setText(inputTypes[inputType]);
        TextView inputCalZero = (TextView) v.findViewById(R.id.Cal_Input_Zero_TextView);
        TextView inputCalFull =  (TextView) v.findViewById(R.id.Cal_Input_Full_TextView);

        String calZero = null, calFull = null;

        // Types 1 to 5 have their own range. Type 0 and every other value fall to the ±60 V text.
        switch(inputType)
        {
            case 1: //Input Type: -40/40 Volts
            {
                calZero = "Connect a precise voltage of \u221240 Volts to the Field (Fxx) terminal block before starting calibration.";
                calFull = "Connect a precise voltage of 40 Volts to the Field (Fxx) terminal block before starting calibration.";
                break;
            }

            case 2: //Input Type: -20/20 Volts
            {
                calZero = "Connect a precise voltage of \u221220 Volts to the Field (Fxx) terminal block before starting calibration.";
                calFull = "Connect a precise voltage of 20 Volts to the Field (Fxx) terminal block before starting calibration.";
                break;
            }

            case 3: //Input Type: -10/10 Volts
            {
                calZero = "Connect a precise voltage of \u221210 Volts to the Field (Fxx) terminal block before starting calibration.";
                calFull = "Connect a precise voltage of 10 Volts to the Field (Fxx) terminal block before starting calibration.";
                break;
            }

            case 4: //Input Type: -5/5 Volts
            {
                calZero = "Connect a precise voltage of \u22125 Volts to the Field (Fxx) terminal block before starting calibration.";
                calFull = "Connect a precise voltage of 5 Volts to the Field (Fxx) terminal block before starting calibration.";
                break;
            }

            case 5: //Input Type: -1/1 Volts
            {
                calZero = "Connect a precise voltage of \u22121 Volt to the Field (Fxx) terminal block before starting calibration.";
                calFull = "Connect a precise voltage of 1 Volt to the Field (Fxx) terminal block before starting calibration.";
                break;
            }

            default: //-60/60
            {
                calZero = "Connect a precise voltage of \u221260 Volts to the Field (Fxx) terminal block before starting calibration.";
                calFull = "Connect a precise voltage of 60 Volts to the Field (Fxx) terminal block before starting calibration.";
                break;
            }
        }

        // Set how we have labeled the input full scale/zero.
        inputCalZero.setText(calZero);
        inputCalFull.setText(calFull);

        //
        // Get the text views that display output calibration selection
        //
        TextView outputCalZero = (TextView) v.findViewById(R.id.Cal_Output_Zero_TextView);
        TextView outputCalFull = (TextView) v.findViewById(R.id.Cal_Output_Full_TextView);

        //
        // Set the text of the output slider zero and full. Figure out which
        // output method is being used (Channel 1, 2 or all) and show the
        // output type selection.
        //
        if(selectedChannel == 0)
        {
            // Current-output labels are used whenever ioutTypeCh1 is above zero, whatever
            // voutTypeCh1 holds. Only when it is zero or below does the voltage type pick the
            // labels.
            if((ioutTypeCh1 > 0) || ((ioutTypeCh1 > 0) && (voutTypeCh1 < 4)))
            {
                calZero = resources.getString(R.string.Cal_Adj_Output_Text_ZERO_4mA);
                calFull = resources.getString(R.string.Cal_Adj_Output_Text_FULL_20mA);
                String[] outputTypes = resources.getStringArray(R.array.uBSP_IOUT_Options);
                TextView CAL_textView = (TextView) v.findViewById(R.id.CalOutputType);
                CAL_textView.setText(outputTypes[ioutTypeCh1]);
            } else
            {
                // calZero and calFull are reused from the input section above, so each case here
                // has to set both before they are shown.
                switch(voutTypeCh1)
                {
                    case 0:
                    {
                        calZero = resources.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        calFull = resources.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    }

                    case 1: //0/10 Volts outputSlider output
                    {
                        calZero = resources.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        calFull = resources.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                    }

                    case 2:
                    {
                        calZero = resources.getString(R.string.Cal_Adj_Output_Text_ZERO);
                        calFull = resources.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    }

                    case 3: //-10/10 Volts outputSlider output
                    {
                        calZero = resources.getString(R.string.Cal_Adj_Output_Text_ZERO_Neg10V);
                        calFull = resources.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                    }
                }

                // voutTypeCh1 also indexes the voltage options array, so it has to stay within
                // that array's length.
                String[] outputTypes = resources.getStringArray(R.array.uBSP_VOUT_Options);
                TextView CAL_textView = (TextView) v.findViewById(R.id.CalOutputType);
                CAL_textView.setText(outputTypes[voutTypeCh1]);
            }

            // Set outputSlider Note visibility to false.
            TextView CAL_note = (TextView) v.findViewById(R.id.CalOutputNote);
            // The per-channel selections hide the note; only the combined selection shows it.
            CAL_note.setVisibility(View.INVISIBLE);

        } else if(selectedChannel == 1) {
            // Same rule as channel 1: a positive ioutTypeCh2 selects the current labels, whatever
            // voutTypeCh2 holds.
            if ((ioutTypeCh2 > 0) || ((ioutTypeCh2 > 0) && (voutTypeCh2 < 4))) {
                calZero = resources.getString(R.string.Cal_Adj_Output_Text_ZERO_4mA);
                calFull = resources.getString(R.string.Cal_Adj_Output_Text_FULL_20mA);
                String[] outputTypes = resources.getStringArray(R.array.uBSP_IOUT_Options);
                TextView CAL_textView = (TextView) v.findViewById(R.id.CalOutputType);
                CAL_textView.setText(outputTypes[ioutTypeCh2]);
            } else {
                switch (voutTypeCh2) {
                    case 0:
                    {
                        calZero = resources.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        calFull = resources.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    }

                    case 1: //0/10 Volts outputSlider output
                    {
                        calZero = resources.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        calFull = resources.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                    }

                    case 2:
                    {
                        calZero = resources.getString(R.string.Cal_Adj_Output_Text_ZERO);
                        calFull = resources.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    }

                    case 3: //-10/10 Volts outputSlider output
                    {
                        calZero = resources.getString(R.string.Cal_Adj_Output_Text_ZERO_Neg10V);
                        calFull = resources.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                    }
                }

                String[] outputTypes = resources.getStringArray(R.array.uBSP_VOUT_Options);
                TextView CAL_textView = (TextView) v.findViewById(R.id.CalOutputType);
                CAL_textView.setText(outputTypes[voutTypeCh2]);
            }

            // Set outputSlider Note visibility to false.
            TextView CAL_note = (TextView) v.findViewById(R.id.CalOutputNote);
            CAL_note.setVisibility(View.INVISIBLE);

        } else {
            // Only output types 0 and 1 set labels here. outputType also indexes Output_Type_UB
            // below.
            switch(outputType)
            {
                case 0:
                {
                    calZero = resources.getString(R.string.Cal_Adj_Output_Text_ZERO);
                    calFull = resources.getString(R.string.Cal_Adj_Output_Text_FULL);
                    break;
                }

                case 1: //0/10 Volts outputSlider output
                {
                    calZero = resources.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                    calFull = resources.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                    break;
                }
            }

            String[] outputTypes = resources.getStringArray(R.array.Output_Type_UB);
            TextView CAL_textView = (TextView) v.findViewById(R.id.CalOutputType);
            CAL_textView.setText(outputTypes[outputType]);

            // Set outputSlider Note visibility to true.
            TextView CAL_note = (TextView) v.findViewById(R.id.CalOutputNote);
            CAL_note.setVisibility(View.VISIBLE);
        }

        // Set how we have labeled the output full scale/zero.
        outputCalZero.setText(calZero);
        outputCalFull.setText(calFull);

        // Update the channel select text view.
        String[] channelSelect = resources.getStringArray(R.array.Output_Channel_Selection_UBSP);
        TextView channelSelectButton = (TextView) v.findViewById(R.id.Output_Select_TextView);
        // selectedChannel doubles as the index into the channel list, so it has to stay within
        // that array.
        channelSelectButton.setText(channelSelect[selectedChannel]);
    }

    //
    // For when the fragment view gets created.
    //
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // Inflate the calibration fragment and set value affected by device settings.
        final View v = inflater.inflate(R.layout.fragment_sp236_calibration,
                container, false);

        // Update the views.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null)
            updateViews(v);

        //
        // Select Channel Button
        //
        v.findViewById(R.id.Output_Select_Button).setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Returning true below consumes every event, so the view's own touch
                        // handling never runs. The list opens only when the release lands inside
                        // the button, and performClick keeps the click semantics, such as the
                        // accessibility event.
                        if (handleTouchHighlight(v, event)) {
                            // SelectedItem lets the list mark the current channel. The choice
                            // comes back with request code 0 to the result handler below.
                            v.performClick();

                            //
                            // Go to custom list activity with SP236 Configuration information.
                            //
                            Intent menuIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);

                            //Pass output channel list string identifier.
                            menuIntent.putExtra("StringListId", R.array.Output_Channel_Selection_UBSP);

                            //Pass selected channel position in list.
                            menuIntent.putExtra("SelectedItem", selectedChannel);

                            //Set header of custom list view.
                            menuIntent.putExtra("Header", "Output Channel Options");

                            //
                            // Give custom list activity a request code as it will be
                            // set when custom list finishes.
                            //
                            SP236CalibrationFragment.this.startActivityForResult(menuIntent, 0);

                            //
                            // Slide transition animation for channel selection clicked.
                            //
                            getActivity().overridePendingTransition(R.anim.right_slide_in,
                                    R.anim.right_slide_out);
                        }

                        return true;
                    }
                });

        //
        // Output slider
        //

        //
        // Get the output slider to set programmatic values to touch listener.
        //
        final SeekBar outputSlider = (SeekBar) v.findViewById(R.id.OutputSlider);

        // Create programmatic (crude) listener for output slider.
        SeekBar.OnSeekBarChangeListener SliderListener = new SeekBar.OnSeekBarChangeListener() {
            // Throttle: the first change is sent at once, and the flag then blocks further sends
            // for 100 ms. Changes inside that window are dropped, not queued; the value a drag
            // stops on is sent on release. The step buttons' setProgress calls also land here when
            // they change the value.
            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {

                //
                // Only send command to update value if no update is pending.
                //
                if (!sliderUpdatePending) {
                    //
                    // There is no command pending so send an update now. Set the
                    // update pending flag so another command is not sent too quickly.
                    // Pass the correct channel to send.
                    //
                    if (selectedChannel == 0) {
                        SP236CalibrationFragment.state.sendCommand(0, outputSlider.getProgress());
                        sliderUpdatePending = true;
                    } else if (selectedChannel == 1) {
                        SP236CalibrationFragment.state.sendCommand(1, outputSlider.getProgress());
                        sliderUpdatePending = true;
                    } else {
                        // The slider and step buttons use channel id 4 for the combined selection,
                        // while the output calibration commands use 2 for that same selection.
                        SP236CalibrationFragment.state.sendCommand(4, outputSlider.getProgress());
                        sliderUpdatePending = true;
                    }

                    //
                    // Post reset of updatePending boolean within the timeout period using a handler.
                    //
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sliderUpdatePending = false;
                        }
                    }, 100);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (selectedChannel == 0) {
                    SP236CalibrationFragment.state.sendCommand(0, outputSlider.getProgress());
                } else if (selectedChannel == 1) {
                    SP236CalibrationFragment.state.sendCommand(1, outputSlider.getProgress());
                } else {
                    SP236CalibrationFragment.state.sendCommand(4, outputSlider.getProgress());
                }
            }
        };

        outputSlider.setOnSeekBarChangeListener(SliderListener);

        // remove sound effects on touches for slider buttons
        v.findViewById(R.id.finePositive)
                .setSoundEffectsEnabled(false);
        v.findViewById(R.id.fineNegative)
                .setSoundEffectsEnabled(false);
        v.findViewById(R.id.coarsePositive)
                .setSoundEffectsEnabled(false);
        v.findViewById(R.id.coarseNegative)
                .setSoundEffectsEnabled(false);

        //
        // Set the button to do the same thing - Coarse:
        //
        v.findViewById(R.id.coarseNegative).setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View coarseNegative, MotionEvent event) {
                        // If the button is pressed, provide haptic feedback.
                        if (event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            coarseNegative.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                        }

                        // If the button is released, send the updated value.
                        if (event.getAction() == MotionEvent.ACTION_UP)
                        {
                            // setProgress clamps to the bar's range, so at progress 10 a coarse
                            // step down lands on 0, not -15, and at a limit the unchanged value is
                            // sent again. A real change also fires onProgressChanged, which may
                            // send the same value once before the explicit send below.
                            outputSlider.setProgress(outputSlider.getProgress() - 25);

                            // Update the channel as well.
                            if (selectedChannel == 0)
                            {
                                SP236CalibrationFragment.state.sendCommand(0, outputSlider.getProgress());
                            } else if (selectedChannel == 1)
                            {
                                SP236CalibrationFragment.state.sendCommand(1, outputSlider.getProgress());
                            } else
                            {
                                SP236CalibrationFragment.state.sendCommand(4, outputSlider.getProgress());
                            }
                        }
                        // Returning false leaves the event to the view's own handling, so pressed
                        // state still works. The send happens on every ACTION_UP, even when the
                        // finger has slid off the button.
                        return false;
                    }
                });

        //
        // Set the button to do the same thing - Fine:
        //
        v.findViewById(R.id.fineNegative).setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View fineNegative, MotionEvent event) {
                        // If the button is pressed, provide haptic feedback.
                        if (event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            fineNegative.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                        }

                        // If the button is released, send the updated value.
                        if (event.getAction() == MotionEvent.ACTION_UP)
                        {
                            // The fine step is 1 and the coarse step is 25, with the same clamping
                            // to the bar's range.
                            outputSlider.setProgress(outputSlider.getProgress() - 1);

                            // Update the channel as well.
                            if (selectedChannel == 0)
                            {
                                SP236CalibrationFragment.state.sendCommand(0, outputSlider.getProgress());
                            } else if (selectedChannel == 1)
                            {
                                SP236CalibrationFragment.state.sendCommand(1, outputSlider.getProgress());
                            } else
                            {
                                SP236CalibrationFragment.state.sendCommand(4, outputSlider.getProgress());
                            }
                        }
                        return false;
                    }
                });

        //
        // Set the button to do the same thing - Coarse:
        //
        v.findViewById(R.id.coarsePositive).setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View coarsePositive, MotionEvent event) {
                        // If the button is pressed, provide haptic feedback.
                        if (event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            coarsePositive.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                        }

                        // If the button is released, send the updated value.
                        if (event.getAction() == MotionEvent.ACTION_UP)
                        {
                            outputSlider.setProgress(outputSlider.getProgress() + 25);

                            // Update the channel as well.
                            if (selectedChannel == 0)
                            {
                                SP236CalibrationFragment.state.sendCommand(0, outputSlider.getProgress());
                            } else if (selectedChannel == 1)
                            {
                                SP236CalibrationFragment.state.sendCommand(1, outputSlider.getProgress());
                            } else {
                                SP236CalibrationFragment.state.sendCommand(4, outputSlider.getProgress());
                            }
                        }
                        return false;
                    }
                });

        //
        // Set the button to do the same thing - Fine:
        //
        v.findViewById(R.id.finePositive).setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View finePositive, MotionEvent event) {
                        // If the button is pressed, provide haptic feedback.
                        if (event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            finePositive.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                        }

                        // If the button is released, send the updated value.
                        if (event.getAction() == MotionEvent.ACTION_UP)
                        {
                            outputSlider.setProgress(outputSlider.getProgress() + 1);

                            // Update the channel as well.
                            if (selectedChannel == 0)
                            {
                                SP236CalibrationFragment.state.sendCommand(0, outputSlider.getProgress());
                            } else if (selectedChannel == 1)
                            {
                                SP236CalibrationFragment.state.sendCommand(1, outputSlider.getProgress());
                            } else
                            {
                                SP236CalibrationFragment.state.sendCommand(4, outputSlider.getProgress());
                            }
                        }
                        return false;
                    }
                });

        //
        // Calibration buttons
        //
        v.findViewById(R.id.Cal_Input_Zero).setOnClickListener(
                new TextView.OnClickListener()
                {
                    // Success means exactly that the byte at index 2 equals 1; any other value
                    // reports failure. The read is absolute, so the buffer position does not
                    // matter, and byte order has no effect on a single byte. A buffer shorter than
                    // three bytes throws IndexOutOfBoundsException, and a null one throws
                    // NullPointerException.
                    @Override
                    public void onClick(View textView)
                    {
                        // Get the status from the setting command.
                        ByteBuffer statusBuff = connectionManager.calInputStateCommand(false);

                        // Set the byte order.
                        statusBuff.order(ByteOrder.LITTLE_ENDIAN);

                        //
                        // Query the return status of the config command.  If it is a value "1"
                        // flash the status text view that the last command was successful. If
                        // not display the command fail text for a time.
                        //
                        if (statusBuff.get(2) == 1) {
                            showStatus(getResources().getString(R.string.Cal_Success));
                        } else {
                            showStatus(getResources().getString(R.string.Cal_Fail));
                        }
                    }
                });

        v.findViewById(R.id.Cal_Input_Full).setOnClickListener(
                new TextView.OnClickListener()
                {
                    @Override
                    public void onClick(View textView)
                    {
                        // Get the status from the setting command.
                        ByteBuffer statusBuff = connectionManager.calInputStateCommand(true);

                        // Set the byte order.
                        statusBuff.order(ByteOrder.LITTLE_ENDIAN);

                        //
                        // Query the return status of the config command.  If it is a value "1"
                        // flash the status text view that the last command was successful. If
                        // not display the command fail text for a time.
                        //
                        if (statusBuff.get(2) == 1)
                        {
                            showStatus(getResources().getString(R.string.Cal_Success));
                        } else
                        {
                            showStatus(getResources().getString(R.string.Cal_Fail));
                        }
                    }
                });

        v.findViewById(R.id.Cal_Output_Zero).setOnClickListener(
                new TextView.OnClickListener()
                {
                    // Channel ids sent here are 0, 1 and 2, with 2 for the combined selection.
                    // Each branch applies the same status check as the input buttons.
                    @Override
                    public void onClick(View textView)
                    {
                        if (selectedChannel == 0)
                        {

                            // Get the status from the setting command.
                            ByteBuffer statusBuff = connectionManager.calOutputChannelCommand(false, (byte) 0);

                            // Set the byte order.
                            statusBuff.order(ByteOrder.LITTLE_ENDIAN);

                            //
                            // Query the return status of the config command.  If it is a value "1"
                            // flash the status text view that the last command was successful. If
                            // not display the command fail text for a time.
                            //
                            if (statusBuff.get(2) == 1)
                            {
                                showStatus(getResources().getString(R.string.Cal_Success));
                            } else
                            {
                                showStatus(getResources().getString(R.string.Cal_Fail));
                            }
                        } else if (selectedChannel == 1)
                        {
                            // Get the status from the setting command.
                            ByteBuffer statusBuff = connectionManager.calOutputChannelCommand(false, (byte) 1);

                            // Set the byte order.
                            statusBuff.order(ByteOrder.LITTLE_ENDIAN);

                            //
                            // Query the return status of the config command.  If it is a value "1"
                            // flash the status text view that the last command was successful. If
                            // not display the command fail text for a time.
                            //
                            if (statusBuff.get(2) == 1)
                            {
                                showStatus(getResources().getString(R.string.Cal_Success));
                            } else
                            {
                                showStatus(getResources().getString(R.string.Cal_Fail));
                            }
                        } else
                        {
                            // Get the status from the setting command.
                            ByteBuffer statusBuff = connectionManager.calOutputChannelCommand(false, (byte) 2);

                            // Set the byte order.
                            statusBuff.order(ByteOrder.LITTLE_ENDIAN);

                            //
                            // Query the return status of the config command.  If it is a value "1"
                            // flash the status text view that the last command was successful. If
                            // not display the command fail text for a time.
                            //
                            if (statusBuff.get(2) == 1)
                            {
                                showStatus(getResources().getString(R.string.Cal_Success));
                            } else
                            {
                                showStatus(getResources().getString(R.string.Cal_Fail));
                            }
                        }
                    }
                });

        v.findViewById(R.id.Cal_Output_Full).setOnClickListener(
                new TextView.OnClickListener()
                {
                    // Mirrors the output zero handler, with true for full scale.
                    @Override
                    public void onClick(View textView)
                    {
                        if (selectedChannel == 0)
                        {

                            // Get the status from the setting command.
                            ByteBuffer statusBuff = connectionManager.calOutputChannelCommand(true, (byte) 0);

                            // Set the byte order.
                            statusBuff.order(ByteOrder.LITTLE_ENDIAN);

                            //
                            // Query the return status of the config command.  If it is a value "1"
                            // flash the status text view that the last command was successful. If
                            // not display the command fail text for a time.
                            //
                            if (statusBuff.get(2) == 1)
                            {
                                showStatus(getResources().getString(R.string.Cal_Success));
                            } else
                            {
                                showStatus(getResources().getString(R.string.Cal_Fail));
                            }

                        } else if (selectedChannel == 1)
                        {
                            // Get the status from the setting command.
                            ByteBuffer statusBuff = connectionManager.calOutputChannelCommand(true, (byte) 1);

                            // Set the byte order.
                            statusBuff.order(ByteOrder.LITTLE_ENDIAN);

                            //
                            // Query the return status of the config command.  If it is a value "1"
                            // flash the status text view that the last command was successful. If
                            // not display the command fail text for a time.
                            //
                            if (statusBuff.get(2) == 1)
                            {
                                showStatus(getResources().getString(R.string.Cal_Success));
                            } else
                            {
                                showStatus(getResources().getString(R.string.Cal_Fail));
                            }
                        } else
                        {
                            // Get the status from the setting command.
                            ByteBuffer statusBuff = connectionManager.calOutputChannelCommand(true, (byte) 2);

                            // Set the byte order.
                            statusBuff.order(ByteOrder.LITTLE_ENDIAN);

                            //
                            // Query the return status of the config command.  If it is a value "1"
                            // flash the status text view that the last command was successful. If
                            // not display the command fail text for a time.
                            //
                            if (statusBuff.get(2) == 1)
                            {
                                showStatus(getResources().getString(R.string.Cal_Success));
                            } else
                            {
                                showStatus(getResources().getString(R.string.Cal_Fail));
                            }
                        }
                    }
                });

        //Inflate view
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // A cancelled list leaves selectedChannel as it was. The
        // returned position is narrowed to byte and widened back, which keeps positions up to 127
        // unchanged. A missing extra falls back to channel 0.
        if(resultCode == Activity.RESULT_OK) { //If everything is okay with the intent and its results.
            //Make sure request code matches the custom list fragment.
            if(requestCode == 0) {

                // Get the selected item position.
                selectedChannel = (byte) intent.getIntExtra("ReturnSelected", 0);

                //
                // Now that the selected channel is updated, the
                // views can be set.
                //
                updateViews(getView());
            }
        }
    }

    //
    // Called when the fragment is created.
    //
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Every handler here reads connectionManager, which is set below. The cast throws
        // ClassCastException if the application object is not a ConnectionManager.
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        //
        // Attain an instance of the object derived from the Application
        // instance which holds information about the connection. There only
        // be one connection used with the application.
        //
        connectionManager = (ConnectionManager) getActivity().getApplication();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        //hide keyboard
        hideKeyboard();
    }

    //
    // Deal with things that need to be handled each time
    // the fragment is resumed.
    //
    @Override
    public void onResume() {
        // The check covers DEVICE_NAME only. updateViews still needs every key it reads to be
        // present as a Byte.
        super.onResume();

        //
        // If device name is null there is no connection; otherwise
        // update all of the views on the screen.
        //
        if(connectionManager.deviceProperties.get("DEVICE_NAME") == null)
        {
            NavUtils.navigateUpFromSameTask(getActivity());
        } else
        {
            updateViews(getView());
        }
    }

    //
    // Handle cases where the user has moved a finger on or off the button.
    // If it was on the button and then exited or event was cancelled, it
    // should return FALSE, otherwise (it was pressed on the button) return
    // TRUE. Also change the highlighting of the button to the appropriate
    // color.
    //
    private boolean handleTouchHighlight(View pushButton, MotionEvent event) {

        // getX and getY are relative to the view, while buttonRegion is in the parent's
        // coordinates, hence the offset by left and top. Rect.contains includes the left and top
        // edges and excludes the right and bottom. For left 100 and width 50, x 49 maps to 149 and
        // counts as inside; x 50 maps to 150 and does not.
        int action = event.getActionMasked();
        boolean buttonPress = false;

        //
        // Construct the region of the button so a test can be made later on
        // to see if the up event or motion event is in the area of the button.
        //
        Rect buttonRegion = new Rect(pushButton.getLeft(), pushButton.getTop(),
                pushButton.getRight(), pushButton.getBottom());

        switch (action) {

            case MotionEvent.ACTION_DOWN:
            // A second finger going down also highlights the button.
            case MotionEvent.ACTION_POINTER_DOWN:
                pushButton.setBackgroundColor(0xff33ccff); //lightblue
                break;
            // A second pointer lifting also ends the press and can report a click. getX and getY
            // here still read the first pointer, not necessarily the one lifted.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:

                pushButton.setBackgroundColor(0xffffffff); //white

                //
                // Only register a button press if the up motion is in the button
                // region. That assures that if a user moves off the button to avoid
                // a press that the event goes off. To figure it out the (X,Y) of the
                // up motion event is offset by the buttons upper left coordinate and
                // then a test is made for contains.
                //
                buttonPress = buttonRegion.contains( pushButton.getLeft() +
                        (int) event.getX(), pushButton.getTop() + (int) event.getY()
                );

                break;
            // Dragging off only restores white, and dragging back on does not re-highlight. A
            // release inside the button still counts as a press.
            case MotionEvent.ACTION_MOVE:

                //
                // If the user has dragged off the button under test, change
                // its color back to whatever its normal color is.
                //
                if (!buttonRegion.contains( pushButton.getLeft() +
                        (int) event.getX(), pushButton.getTop() + (int) event.getY()
                )) {
                    pushButton.setBackgroundColor(0xffffffff); //white
                }

                break;
            case MotionEvent.ACTION_CANCEL:
                pushButton.setBackgroundColor(0xffffffff); //white
                break;
        }

        //
        // Return true if the button was pressed.
        //
        return buttonPress;
    }

    //
    // Construct a little intent for handling information that needs to be
    // displayed in the status text area on the activity. It is implemented as
    // a broadcast, but it is NOT a sticky broadcast.
    //
    private void showStatus(String statusMessage) {
        // Any receiver registered for this action at send time gets the message; one registered
        // later does not see it.
        Intent broadcastIntent = new Intent("com.galtatec.intent.STATUS");
        broadcastIntent.putExtra("STATUS", statusMessage);
        getActivity().sendBroadcast(broadcastIntent);
    }
}
