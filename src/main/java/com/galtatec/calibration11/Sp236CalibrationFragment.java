/*
 * Drives a calibration screen for a device reached through the app's ConnectionManager. It reads
 * type codes from the shared deviceProperties map to show which zero and full-scale signals to
 * apply, sends input and output calibration commands, and reports each reply through a status
 * broadcast. A SeekBar and four step buttons write the output level through the static
 * outputCalibrator, to a register chosen by selectedChannel. onCreate must fetch connectionManager
 * before onCreateView or onResume read it. The channel chooser answers through onActivityResult,
 * which stores the new channel and redraws the texts; onResume leaves the screen when no
 * DEVICE_NAME is present.
 */
package com.galtatec.calibration11;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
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
     * Static, so every instance of this fragment shares one DeviceConfig; every slider and
     * step-button write goes through it.
     */
    public final static DeviceConfig outputCalibrator = new DeviceConfig();
    /**
     * Type codes filled in by updateCalibrationViews; each one is used as an index into a string
     * array, so it must lie between zero and that array's length minus one.
     */
    private byte inputType = 0;
    private byte outputType;
    private byte ioutTypeCh1;
    private byte voutTypeCh1;
    private byte ioutTypeCh2;
    private byte voutTypeCh2;
    /**
     * 0 selects Output 1, 1 selects Output 2 and any other value the remaining output. It decides
     * both the texts shown and the register or channel number used by every write;
     * onActivityResult sets it from the chooser's result.
     */
    private int selectedChannel = 0;
    /**
     * Fetched from the Application in onCreate and null until then, so any lifecycle step that
     * runs earlier cannot use it.
     */
    private ConnectionManager connectionManager;

    // States of output slider
    private final Handler handler = new Handler();
    /**
     * Set for 100 ms after a drag write so onProgressChanged sends at most one write per 100 ms
     * window; a runnable posted to the Handler clears it again.
     */
    private boolean sliderUpdating = false;


    /**
     * The method that hides the virtual keyboard.
     */
    private void hideKeyboard()
    {   InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getView() returns the layout only after onCreateView has returned, which is why this is
        // called from onActivityCreated.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Fills the calibration text fields for the input and the selected output channel.
     */
    private void updateCalibrationViews(View view)
    {
        // Read the type codes stored in the device properties.
        inputType = (byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        // Each value is cast from the map's Object and unboxed, so every key must hold a Byte; a
        // missing key yields null and the unboxing throws a NullPointerException.
        ioutTypeCh1 = (byte) connectionManager.deviceProperties.get("IOUT_TYPE_CH1");
        voutTypeCh1 = (byte) connectionManager.deviceProperties.get("VOUT_TYPE_CH1");
        ioutTypeCh2 = (byte) connectionManager.deviceProperties.get("IOUT_TYPE_CH2");
        voutTypeCh2 = (byte) connectionManager.deviceProperties.get("VOUT_TYPE_CH2");
        outputType = (byte) connectionManager.deviceProperties.get("OUTPUT_TYPE");

        // The string arrays below are looked up on every call, so a change of channel or device
        // type shows up on the next refresh.
        Resources resources =  getResources();

        // Array of strings for populating input value text fields.
        String[] inputArr =  resources.getStringArray(R.array.Input_Type_uB32);
        ((TextView) view.findViewById(R.id.CalInputType )).setText(inputArr[inputType]);

        // Set text descriptions for the calibration procedure controls.
        TextView inputZero     = (TextView) view.findViewById(R.id.Cal_Input_Zero_TextView);
        TextView inputFull     = (TextView) view.findViewById(R.id.Cal_Input_Full_TextView);
        TextView outputZero    = (TextView) view.findViewById(R.id.Cal_Output_Zero_TextView);
        TextView outputFull    = (TextView) view.findViewById(R.id.Cal_Output_Full_TextView);
        // The output zero text keeps the input zero text unless an output type below sets it.
        String outputZeroText;
        String outputFullText = "";

        // Input type 1 asks for a 4 mA zero point, while 0 and every other code ask for 0 mA. For
        // example, inputType 1 shows the 4 mA text and inputType 2 the 0 mA text.
        switch (inputType)
        {
            case 0:
                outputZeroText = "Connect a precise current of 0 milliamps to the Field (Fxx) terminal block before starting calibration."; break;
            case 1:
                outputZeroText = "Connect a precise current of 4 milliamps to the Field (Fxx) terminal block before starting calibration."; break;
            default:
                outputZeroText = "Connect a precise current of 0 milliamps to the Field (Fxx) terminal block before starting calibration.";
        }
        inputZero.setText(outputZeroText);

        // The input full-scale point is 20 mA for every input type.
        inputFull.setText("Connect a precise current of 20 milliamps to the Field (Fxx) terminal block before starting calibration.");



        if (selectedChannel == 0) // If user selects Output 1 channel
        {
            // This branch is taken whenever the Output 1 current type code is above zero, whatever
            // the voltage code is. A current code of zero falls through to the voltage switch.
            if ((ioutTypeCh1 > 0)||(ioutTypeCh1 > 0)&&(voutTypeCh1 < 4)) // if a current output type is selected
            {
                outputZeroText = resources.getString(R.string.Cal_Adj_Output_Text_ZERO_4mA);
                outputFullText = resources.getString(R.string.Cal_Adj_Output_Text_FULL_20mA);

                // The current type code picks the label here, so it must be inside the bounds of
                // this array.
                String[] ioutArr = resources.getStringArray(R.array.uBSP_IOUT_Options);
                ((TextView) view.findViewById(R.id.CalOutputType)).setText(ioutArr[ioutTypeCh1]);
            }  else
            {
                // Voltage codes 0 to 3 each set both texts. Any other code changes only the full
                // text and leaves the zero text from the input switch. Example: voutTypeCh1 = 3
                // shows the negative 10 V zero text and the 10 V full text.
                switch (voutTypeCh1) {
                    case 0:
                        outputZeroText = resources.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        outputFullText = resources.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case 1:
                        outputZeroText = resources.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        outputFullText = resources.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                    case 2:
                        outputZeroText = resources.getString(R.string.Cal_Adj_Output_Text_ZERO);
                        outputFullText = resources.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case 3:
                        outputZeroText = resources.getString(R.string.Cal_Adj_Output_Text_ZERO_Neg10V);
                        outputFullText = resources.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                    default:
                        outputFullText = "Connect a precise current of 20 milliamps to the Field (Fxx) terminal block before starting calibration.";
                }

                // Array of strings for populating output value text fields.
                String[] voutArr = resources.getStringArray(R.array.uBSP_VOUT_Options);
                ((TextView) view.findViewById(R.id.CalOutputType)).setText(voutArr[voutTypeCh1]);
            }
            (view.findViewById(R.id.CalOutputNote)).setVisibility(View.INVISIBLE);
        }
        else
        {
            if (selectedChannel == 1) // If user selects Output 2 channel
            {
                // Same choice as for Output 1, made on the Output 2 current and voltage codes.
                if ((ioutTypeCh2 > 0)||(ioutTypeCh2 > 0)&&(voutTypeCh2 < 4)) // if a current output type is selected
                {
                    outputZeroText = resources.getString(R.string.Cal_Adj_Output_Text_ZERO_4mA);
                    outputFullText = resources.getString(R.string.Cal_Adj_Output_Text_FULL_20mA);

                    String[] ioutArr = resources.getStringArray(R.array.uBSP_IOUT_Options);
                    ((TextView) view.findViewById(R.id.CalOutputType)).setText(ioutArr[ioutTypeCh2]);
                }  else
                {
                switch (voutTypeCh2) {
                    case 0:
                        outputZeroText = resources.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        outputFullText = resources.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case 1:
                        outputZeroText = resources.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        outputFullText = resources.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                    case 2:
                        outputZeroText = resources.getString(R.string.Cal_Adj_Output_Text_ZERO);
                        outputFullText = resources.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case 3:
                        outputZeroText = resources.getString(R.string.Cal_Adj_Output_Text_ZERO_Neg10V);
                        outputFullText = resources.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                    default:
                        outputFullText = "Connect a precise current of 20 milliamps to the Field (Fxx) terminal block before starting calibration.";
                }

                // Array of strings for populating output value text fields.
                String[] voutArr = resources.getStringArray(R.array.uBSP_VOUT_Options);
                ((TextView) view.findViewById(R.id.CalOutputType)).setText(voutArr[voutTypeCh2]);
                }
                (view.findViewById(R.id.CalOutputNote)).setVisibility(View.INVISIBLE);
            }
            else // Any other output selection
            {
                // Output types 0 and 1 set both texts; any other code keeps the zero text from the
                // input switch. This is the only path that makes the output note visible.
                switch (outputType) {
                    case 0:
                        outputZeroText = resources.getString(R.string.Cal_Adj_Output_Text_ZERO);
                        outputFullText = resources.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case 1:
                        outputZeroText = resources.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        outputFullText = resources.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                    default:
                        outputFullText = "Connect a precise current of 20 milliamps to the Field (Fxx) terminal block before starting calibration.";
                }

                // Array of strings for populating output value text fields.
                String[] outputArr = resources.getStringArray(R.array.Output_Type_UB);
                ((TextView) view.findViewById(R.id.CalOutputType)).setText(outputArr[outputType]);
                (view.findViewById(R.id.CalOutputNote)).setVisibility(View.VISIBLE);
            }
        }
        // Both texts are written once, after all branches, so every path reaches the screen,
        // including those that kept outputZeroText from the input switch.
        outputZero.setText(outputZeroText);
        outputFull.setText(outputFullText);

        // Array to populate the channel selector option
        String[] selection = resources.getStringArray(R.array.Output_Channel_Selection_UBSP);
        ((TextView) view.findViewById(R.id.Output_Select_TextView )).setText(selection[selectedChannel]);
    }

    /**
     * Draws the press highlight for a touch and returns true only for an up event that lands
     * inside the button's bounds; the caller treats that as a click. The rect is in parent
     * coordinates, so the view-relative X and Y of the event are shifted by left and top before
     * the contains test. Example: for a button spanning left 50 to right 150, a release at x 120
     * tests 170, which is outside, so the method returns false.
     */
    private boolean handleTouchFeedback(View button, MotionEvent event) {
        boolean returnValue = false;
        int action = event.getActionMasked();
        // Rebuilt from the button's current position on each event, so the test stays correct if
        // the layout moves the button.
        Rect rect = new Rect(button.getLeft(), button.getTop(), button.getRight(), button.getBottom());

        switch (action) {

            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                button.setBackgroundColor(0xFF33CCFF);
                break;

            case MotionEvent.ACTION_CANCEL:
                button.setBackgroundColor(Color.WHITE);
                break;

            // Dragging out of the bounds clears the highlight; moving back in does not restore it.
            case MotionEvent.ACTION_MOVE:
                if (!rect.contains(button.getLeft() + (int) event.getX(),
                        button.getTop() + (int) event.getY()))
                    button.setBackgroundColor(Color.WHITE);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                button.setBackgroundColor(Color.WHITE);

                // Lifting outside the button still clears the highlight but reports no click.
                returnValue = rect.contains(button.getLeft() + (int) event.getX(),
                        button.getTop() + (int) event.getY());
                break;
        }

        return returnValue;
    }

    /**
     * Sends the text as the STATUS extra of a broadcast with this action; receivers registered for
     * that action get the calibration result.
     */
    private void broadcastStatus(String status)
    {
        Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", status);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Inflates the layout, fills the calibration texts when a device is connected and wires every
     * control.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_sp236_calibration, container, false);

        // The texts are filled only when a device name is present. Otherwise the layout defaults
        // stay, and onResume then leaves the screen.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null)
            updateCalibrationViews(view);

        // Set the OnTouchListener for the Output channel selector option.
        View getOutputSelect = view.findViewById(R.id.Output_Select_Button);
        getOutputSelect.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // This listener returns true for every event, so the button does no click handling
                // of its own; performClick is called by hand only when handleTouchFeedback reports
                // a release inside the bounds.
                if (handleTouchFeedback(view, event)) {
                    view.performClick();


                    // When user clicks the output select button, bring up custom list.
                    // Required info is "selected item and string list".
                    final Intent channelSelectionIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    // The chooser is given the same array that updateCalibrationViews uses for the
                    // label, so the index it returns matches that label.
                    channelSelectionIntent.putExtra("StringListId", R.array.Output_Channel_Selection_UBSP);
                    channelSelectionIntent.putExtra("SelectedItem", selectedChannel);
                    channelSelectionIntent.putExtra("Header", "Output Channel Options");
                    // Request code 0 is the value onActivityResult checks to recognise this
                    // chooser's answer.
                    startActivityForResult(channelSelectionIntent, 0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true; // Boolean consumes the touch event
            }
        });



        // Sends the output slider value to the selected output channel.
        final SeekBar outputSlider = ((SeekBar)view.findViewById(R.id.OutputSlider));
        // Slider progress goes straight to the device as the register value, with no scaling on
        // this side.
        outputSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Throttle: only the first change in each 100 ms window writes, so a fast drag
                // does not send a write for every step. The final value still goes out in
                // onStopTrackingTouch.
                if (!sliderUpdating) {
                    if (selectedChannel == 0)
                    {
                        // Register 0x0000 serves Output 1, 0x0001 Output 2 and 0x0004 any other
                        // channel; the step buttons use the same mapping.
                        outputCalibrator.writeRegister(0x0000, outputSlider.getProgress());
                        sliderUpdating = true;
                    } else if (selectedChannel == 1) {
                        outputCalibrator.writeRegister(0x0001, outputSlider.getProgress());
                        sliderUpdating = true;
                    } else {
                        outputCalibrator.writeRegister(0x0004, outputSlider.getProgress());
                        sliderUpdating = true;
                    }
                    // After 100 ms the flag is cleared on the Handler's thread, which opens the
                    // throttle again.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            sliderUpdating = false;
                        }
                    }, 100);
                }
            }

            // Nothing needs to happen when a drag starts; writes begin with the first progress
            // change.
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Writes the final value without checking the throttle, so the device ends at the last
            // slider position even if the throttle dropped the last drag updates.
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (selectedChannel == 0) {
                    outputCalibrator.writeRegister(0x0000, outputSlider.getProgress());
                } else if (selectedChannel == 1) {
                    outputCalibrator.writeRegister(0x0001, outputSlider.getProgress());
                } else {
                    outputCalibrator.writeRegister(0x0004, outputSlider.getProgress());
                }
            }
        });


        // Change button behavior to be more like a slider touch
        view.findViewById(R.id.finePositive).setSoundEffectsEnabled(false);
        // Without the click sound, the buttons give only the haptic tick, like a slider.
        view.findViewById(R.id.fineNegative).setSoundEffectsEnabled(false);
        view.findViewById(R.id.coarsePositive).setSoundEffectsEnabled(false);
        view.findViewById(R.id.coarseNegative).setSoundEffectsEnabled(false);
        // Coarse slider negative steps
        view.findViewById(R.id.coarseNegative).setOnTouchListener(new View.OnTouchListener()
        {
            // A haptic tick on press, and the step is applied on release. SeekBar.setProgress
            // clamps to the bar's range, so stepping 25 down from 10 lands on 0.
            public boolean onTouch(View v, MotionEvent event)
            {
                // Add a tick every time button is pressed.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

                // Send write slider node command
                if(event.getAction()== MotionEvent.ACTION_UP) {
                    // setProgress calls onProgressChanged when the value changes, which may write
                    // once if the throttle is open. The write below then sends the new value
                    // whatever the throttle state.
                    outputSlider.setProgress(outputSlider.getProgress() - 25);
                    if (selectedChannel == 0) {
                        outputCalibrator.writeRegister(0x0000, outputSlider.getProgress());
                    } else if (selectedChannel == 1) {
                        outputCalibrator.writeRegister(0x0001, outputSlider.getProgress());
                    } else {
                        outputCalibrator.writeRegister(0x0004, outputSlider.getProgress());
                    }
                }
                // Returning false leaves the rest of the touch handling to the view itself.
                return false;
            }
        });

        // Fine slider negative steps
        view.findViewById(R.id.fineNegative).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Add a tick every time button is pressed.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP );

                // Send write slider node command
                if(event.getAction()== MotionEvent.ACTION_UP) {
                    // A fine step of 1, against the coarse step of 25.
                    outputSlider.setProgress(outputSlider.getProgress() - 1);
                    if (selectedChannel == 0) {
                        outputCalibrator.writeRegister(0x0000, outputSlider.getProgress());
                    } else if (selectedChannel == 1) {
                        outputCalibrator.writeRegister(0x0001, outputSlider.getProgress());
                    } else {
                        outputCalibrator.writeRegister(0x0004, outputSlider.getProgress());
                    }
                }
                // As with the coarse button, false leaves the remaining handling to the view.
                return false;
            }
        });

        // Coarse slider positive steps
        view.findViewById(R.id.coarsePositive).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Add a tick every time button is pressed.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP );

                // Send write slider node command
                if(event.getAction()== MotionEvent.ACTION_UP) {
                    // A coarse step up of 25; setProgress stops at the bar's maximum, so the value
                    // written never passes it.
                    outputSlider.setProgress(outputSlider.getProgress() + 25);
                    if (selectedChannel == 0) {
                        outputCalibrator.writeRegister(0x0000, outputSlider.getProgress());
                    } else if (selectedChannel == 1) {
                        outputCalibrator.writeRegister(0x0001, outputSlider.getProgress());
                    } else {
                        outputCalibrator.writeRegister(0x0004, outputSlider.getProgress());
                    }
                }
                return false;
            }
        });

        // Fine slider positive steps
        view.findViewById(R.id.finePositive).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Add a tick every time button is pressed.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP );

                // Send write slider node command
                if(event.getAction()== MotionEvent.ACTION_UP) {
                    // A fine step up of 1, written to the register that matches the selected
                    // channel.
                    outputSlider.setProgress(outputSlider.getProgress() + 1);
                    if (selectedChannel == 0) {
                        outputCalibrator.writeRegister(0x0000, outputSlider.getProgress());
                    } else if (selectedChannel == 1) {
                        outputCalibrator.writeRegister(0x0001, outputSlider.getProgress());
                    } else {
                        outputCalibrator.writeRegister(0x0004, outputSlider.getProgress());
                    }
                }
                return false;
            }
        });


        // Set the OnButtonClickListener for the Input Zero button.
        View getInputZero = view.findViewById(R.id.Cal_Input_Zero);
        // The calibration commands run inside the click handler, and the reply is read right after
        // the call returns.
        getInputZero.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Call the command from the connection manager to set calibration input to zero (coef 0)
                ByteBuffer statusBytes;
                // false asks for the zero point and true, in the Full handler, the full-scale
                // point; the call returns the device's reply as a ByteBuffer.
                statusBytes = connectionManager.calInputStateCommand(false);
                statusBytes.order(ByteOrder.LITTLE_ENDIAN);
                // The byte at absolute index 2 of the reply is the status; 1 reports success and
                // any other value reports failure.
                byte status = statusBytes.get(2);

                if (status == 1) {
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                }
                else broadcastStatus(getResources().getString(R.string.Cal_Fail));
            }});

        // Set the OnButtonClickListener for the Input Full button.
        View getInputFull = view.findViewById(R.id.Cal_Input_Full);
        getInputFull.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Call the command from the connection manager to set calibration input to full (coef 1)

                ByteBuffer statusBytes;
                // Same command as the Zero button but for the full-scale point; the reply is
                // judged the same way.
                statusBytes = connectionManager.calInputStateCommand(true);
                statusBytes.order(ByteOrder.LITTLE_ENDIAN);
                byte status = statusBytes.get(2);

                if (status == 1) {
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                }
                else broadcastStatus(getResources().getString(R.string.Cal_Fail));
            }});

        // Set the OnButtonClickListener for the Output Zero button.
        View getOutputZero = view.findViewById(R.id.Cal_Output_Zero);
        // The output commands carry a channel number as well as the zero/full flag.
        getOutputZero.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Call the command from the connection manager to set calibration of the selected output to zero (coef 0)
                ByteBuffer statusBytes;
                if (selectedChannel == 0) {
                    // The channel number sent follows selectedChannel: 0 and 1 map directly, and
                    // any other selection sends 2.
                    statusBytes = connectionManager.calOutputChannelCommand(false, (byte) 0);
                    statusBytes.order(ByteOrder.LITTLE_ENDIAN);
                    byte status = statusBytes.get(2);
                    if (status == 1) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    } else broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }
                else if (selectedChannel == 1) {
                    statusBytes = connectionManager.calOutputChannelCommand(false, (byte) 1);
                    statusBytes.order(ByteOrder.LITTLE_ENDIAN);
                    byte status = statusBytes.get(2);
                    if (status == 1) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    } else broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }
                else {
                    statusBytes = connectionManager.calOutputChannelCommand(false, (byte) 2);
                    statusBytes.order(ByteOrder.LITTLE_ENDIAN);
                    byte status = statusBytes.get(2);

                    if (status == 1) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    } else broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }

            }});

        // Set the OnButtonClickListener for the Output Full button.
        View getOutputFull = view.findViewById(R.id.Cal_Output_Full);
        // Mirrors the Output Zero handler with true, which asks for the full-scale point of the
        // selected output.
        getOutputFull.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Call the command from the connection manager to set calibration of the selected output to full (coef 1)
                ByteBuffer statusBytes;
                if (selectedChannel == 0) {
                    // Channel 0 is Output 1; the status check is the same as in the other
                    // handlers.
                    statusBytes = connectionManager.calOutputChannelCommand(true, (byte) 0);
                    statusBytes.order(ByteOrder.LITTLE_ENDIAN);
                    byte status = statusBytes.get(2);
                    if (status == 1) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    } else broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }
                else if (selectedChannel == 1) {
                    statusBytes = connectionManager.calOutputChannelCommand(true, (byte) 1);
                    statusBytes.order(ByteOrder.LITTLE_ENDIAN);
                    byte status = statusBytes.get(2);
                    if (status == 1) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    } else broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }
                else {
                    statusBytes = connectionManager.calOutputChannelCommand(true, (byte) 2);
                    statusBytes.order(ByteOrder.LITTLE_ENDIAN);
                    byte status = statusBytes.get(2);

                    if (status == 1) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    } else broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }


            }});

        return view;
    }

    /**
     * Receives the chooser's answer started from the channel selector button.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // A cancelled chooser leaves the current channel unchanged.
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == 0)
            {
                // The returned index replaces the channel, and a missing extra gives 0, Output 1.
                // It then indexes the channel selection array, so it must fall inside it.
                selectedChannel= (byte)intent.getIntExtra("ReturnSelected", 0);
                // Redrawn at once because every text on the screen depends on the channel.
                updateCalibrationViews(getView());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Declares that this fragment takes part in the options menu.
        setHasOptionsMenu(true);
        // The application object is cast to ConnectionManager, so the app must run with that
        // Application class. This runs before onCreateView, which reads deviceProperties.
        connectionManager = (ConnectionManager)getActivity().getApplication();
    }

    /*
    * Hides the keyboard once the activity has been created.
    * */

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view exists by this point, so hideKeyboard can get its window token.
        hideKeyboard();
    }

    @Override
    public void onResume()
    {
        // Runs on every return to the screen, so the texts follow any device change made
        // elsewhere.
        super.onResume();

        // Check to see if the DEVICE_NAME property has been set.
        // If not, then there is no connection.
        if(connectionManager.deviceProperties.get("DEVICE_NAME") == null )
        {
            // With no device name, the fragment returns to the parent screen instead of showing
            // the calibration controls.
            NavUtils.navigateUpFromSameTask(getActivity());
        }
        else
            updateCalibrationViews(getView());
    }
}
