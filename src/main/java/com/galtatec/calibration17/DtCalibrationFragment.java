/*
 * Drives a calibration screen for a device with two input channels and two output channels as this
 * code addresses them. It reads the operating mode and input types from the shared
 * ConnectionManager's deviceProperties and shows which reference voltage to apply to each input.
 * The user picks input and output channels through ActivityCustomList. Calibration buttons send
 * zero or full-scale commands through the connection and broadcast success or failure, judged from
 * byte 2 of the reply. An output slider and four step buttons send the slider value to the
 * selected output through the static sender, with sliderBusy and a 100 ms Handler post limiting
 * that traffic; connection must be set in onCreate before onCreateView or onResume reads
 * deviceProperties.
 */
package com.galtatec.calibration17;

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
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public class DtCalibrationFragment extends Fragment {

    /**
     * Static, so one ChannelConfigurator is shared by every instance of this fragment for as long
     * as the class is loaded. All slider and step-button commands go through it, addressed to
     * channel 0 or 1.
     */
    public static final ChannelConfigurator sender = new ChannelConfigurator();
    private ConnectionManager connection;                       //Used for device communications

    /**
     * Copied from deviceProperties in updateViews. A value of 0 leaves both channel selectors
     * enabled, 1 disables both, and any other nonzero value disables only the input selector.
     */
    private byte opMode;
    /**
     * Input types for channel 1 and channel 2. They index the Input_Type_TTx37 string array and
     * act as the switch keys that pick the reference voltages shown to the user.
     */
    private byte inputType = 0x00;
    private byte inputType2 = 0x00;
    /**
     * Selected output channel. A value of 0 addresses output 0, and any other value addresses
     * output 1 in every send and calibration call.
     */
    private int outputChannel = 0;
    /**
     * Selected input channel. A value of 0 means channel 1 and 1 means channel 2; any other value,
     * such as 2, lists both channels' instructions and switches zero and full calibration to
     * calDtInputsCommand.
     */
    private int inputChannel = 0;
    /**
     * Built with the no-argument constructor, so its runnables run on the Looper of the thread
     * that constructed the fragment.
     */
    private final Handler handler = new Handler();
    /**
     * Set after each slider or step-button command and cleared by a runnable posted for 100 ms
     * later; while it is set, onProgressChanged sends nothing.
     */
    private boolean sliderBusy = false;

    /**
     * Clears sliderBusy after 100 ms on this fragment's Handler.
     */
    private void scheduleSliderReset(){
        // Each call posts its own runnable, and earlier posts are never cancelled. The flag
        // therefore clears 100 ms after the oldest pending post: taps at 0 ms and 60 ms both see
        // it cleared at 100 ms.
        handler.postDelayed(new Runnable() {
            public void run() {
                sliderBusy = false;
            }
        }, 100);
    }


    /**
     * This is Used to hide the soft keyboard from being shown on screen
     */
    private void hideSoftInput(){
        // Needs both the activity and the fragment's view window token. onActivityCreated calls it
        // after onCreateView has returned the view.
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * This updates the views of the DT calibration fragment
     * @param rootView the fragment's root view
     */
    private void updateViews(View rootView){
        int choice;
        // The casts unbox Byte values, so OP_MODE, INPUT_TYPE and INPUT_TYPE2 must already be
        // present as Byte; a null or other type throws here. onCreateView and onResume check
        // DEVICE_NAME before calling.
        opMode = (Byte)this.connection.deviceProperties.get("OP_MODE");
        inputType = (Byte)this.connection.deviceProperties.get("INPUT_TYPE");
        inputType2 = (Byte)this.connection.deviceProperties.get("INPUT_TYPE2");
        Resources res = getResources();
        // inputType and inputType2 index this array directly, so it needs an entry for every input
        // type the device can report.
        String [] msgArray = res.getStringArray(R.array.Input_Type_TTx37);
        TextView calibrationView = (TextView) rootView.findViewById(R.id.CalInputType);
        RelativeLayout button = (RelativeLayout)rootView.findViewById(R.id.Input_Select_Button);
        // A nonzero mode forces the input selection back to channel 1 and locks its selector,
        // discarding any earlier choice of channel 2 or both.
        if(opMode != 0)
        {
            inputChannel = 0;
            button.setEnabled(false);
        }
        else
        {
            button.setEnabled(true);
        }
        button = (RelativeLayout)rootView.findViewById(R.id.Output_Select_Button);
        // Only mode 1 pins the output to channel 0 and locks the output selector. Mode 2, for
        // example, locks the input selector but leaves the output selector free.
        if(opMode == 1)
        {
            outputChannel = 0;
            button.setEnabled(false);
        }
        else
        {
            button.setEnabled(true);
        }
        // Example: inputChannel 2 with inputType 1 and inputType2 3 shows two lines, "Ch. 1:" with
        // array entry 1 and "Ch. 2:" with array entry 3.
        if(inputChannel == 0)
        {
            calibrationView.setText(msgArray[inputType]);
        }
        else if(inputChannel == 1)
        {
            calibrationView.setText(msgArray[inputType2]);
        }
        else
        {
            String newString;
            newString = "Ch. 1: " + msgArray[inputType]+"\nCh. 2: " + msgArray[inputType2];
            calibrationView.setText(newString);
        }
        calibrationView = (TextView) rootView.findViewById(R.id.Cal_Input_Zero_TextView);
        TextView calibrationViewFull = (TextView) rootView.findViewById(R.id.Cal_Input_Full_TextView);
        String channelMessage = "";
        // For any inputChannel other than 0, channel 2's type and name are chosen here. When
        // inputChannel is 2, the loop below replaces both anyway.
        if(inputChannel == 0)
        {
            choice = inputType;
            channelMessage = "input channel 1 (TB1)";
        }
        else
        {
            choice = inputType2;
            channelMessage = "input channel 2 (TB3)";
        }
        String calMsgZero = "";
        String calMsgFull = "";
        if(inputChannel != 2) {
            // Each input type maps to a zero and full reference voltage: type 1 is 0 to 10 V, 2 is
            // −5 to 5 V, 3 is 0 to 5 V, 4 is −1 to 1 V and 5 is 0 to 1 V. Type 0 or any other
            // value falls to the default of −10 to 10 V. For example, inputChannel 1 with
            // inputType2 4 asks for −1 Volt and then 1 Volt on input channel 2 (TB3).
            switch (choice) {
                case 1:
                    calMsgZero = String.format(Locale.getDefault(),"Connect a precise voltage of 0 Volts to %s before starting calibration.", channelMessage);
                    calMsgFull = String.format(Locale.getDefault(),"Connect a precise voltage of 10 Volts to %s before starting calibration.", channelMessage);
                    break;

                case 2:
                    calMsgZero = String.format(Locale.getDefault(),"Connect a precise voltage of −5 Volts to %s before starting calibration.", channelMessage);
                    calMsgFull = String.format(Locale.getDefault(),"Connect a precise voltage of 5 Volts to %s before starting calibration.", channelMessage);
                    break;

                case 3:
                    calMsgZero = String.format(Locale.getDefault(),"Connect a precise voltage of 0 Volts to %s before starting calibration.", channelMessage);
                    calMsgFull = String.format(Locale.getDefault(),"Connect a precise voltage of 5 Volts to %s before starting calibration.", channelMessage);
                    break;

                case 4:
                    calMsgZero = String.format(Locale.getDefault(),"Connect a precise voltage of −1 Volt to %s before starting calibration.", channelMessage);
                    calMsgFull = String.format(Locale.getDefault(),"Connect a precise voltage of 1 Volt to %s before starting calibration.", channelMessage);
                    break;

                case 5:
                    calMsgZero = String.format(Locale.getDefault(),"Connect a precise voltage of 0 Volts to %s before starting calibration.", channelMessage);
                    calMsgFull = String.format(Locale.getDefault(),"Connect a precise voltage of 1 Volt to %s before starting calibration.", channelMessage);
                    break;

                default:
                    calMsgZero = String.format(Locale.getDefault(),"Connect a precise voltage of −10 Volts to %s before starting calibration.", channelMessage);
                    calMsgFull = String.format(Locale.getDefault(),"Connect a precise voltage of 10 Volts to %s before starting calibration.", channelMessage);
            }
        }
        else
        {
            // Both-channels case: the same type-to-voltage table is applied to channel 1 and then
            // channel 2. Each pass appends one newline-terminated line to each message, so each
            // text view shows two instructions ending in a newline.
            for(int i  = 0; i < 2; i++)
            {
                if(i == 0)
                {
                    choice = inputType;
                    channelMessage = "input channel 1 (TB1)";
                }
                else if( i == 1)
                {
                    choice = inputType2;
                    channelMessage = "input channel 2 (TB3)";
                }
                switch (choice) {
                    case 1:
                        calMsgZero += String.format(Locale.getDefault(),"Connect a precise voltage of 0 Volts to %s before starting calibration.\n", channelMessage);
                        calMsgFull += String.format(Locale.getDefault(),"Connect a precise voltage of 10 Volts to %s before starting calibration.\n", channelMessage);
                        break;

                    case 2:
                        calMsgZero += String.format(Locale.getDefault(),"Connect a precise voltage of −5 Volts to %s before starting calibration.\n", channelMessage);
                        calMsgFull += String.format(Locale.getDefault(),"Connect a precise voltage of 5 Volts to %s before starting calibration.\n", channelMessage);
                        break;

                    case 3:
                        calMsgZero += String.format(Locale.getDefault(),"Connect a precise voltage of 0 Volts to %s before starting calibration.\n", channelMessage);
                        calMsgFull += String.format(Locale.getDefault(),"Connect a precise voltage of 5 Volts to %s before starting calibration.\n", channelMessage);
                        break;

                    case 4:
                        calMsgZero += String.format(Locale.getDefault(),"Connect a precise voltage of −1 Volt to %s before starting calibration.\n", channelMessage);
                        calMsgFull += String.format(Locale.getDefault(),"Connect a precise voltage of 1 Volt to %s before starting calibration.\n", channelMessage);
                        break;

                    case 5:
                        calMsgZero += String.format(Locale.getDefault(),"Connect a precise voltage of 0 Volts to %s before starting calibration.\n", channelMessage);
                        calMsgFull += String.format(Locale.getDefault(),"Connect a precise voltage of 1 Volt to %s before starting calibration.\n", channelMessage);
                        break;

                    default:
                        calMsgZero += String.format(Locale.getDefault(),"Connect a precise voltage of −10 Volts to %s before starting calibration.\n", channelMessage);
                        calMsgFull += String.format(Locale.getDefault(),"Connect a precise voltage of 10 Volts to %s before starting calibration.\n", channelMessage);
                }
            }
        }
        // calibrationView refers to Cal_Input_Zero_TextView at this point, having been reassigned
        // above.
        calibrationView.setText(calMsgZero);
        calibrationViewFull.setText(calMsgFull);


        // Both selector labels are read from Input_Channel_Selection_DT; the output label uses
        // outputChannel as its index.
        String[] inputChannelArray = res.getStringArray(R.array.Input_Channel_Selection_DT);
        calibrationView = (TextView) rootView.findViewById(R.id.Input_Select_TextView);
        calibrationView.setText(inputChannelArray[inputChannel]);
        calibrationView = (TextView) rootView.findViewById(R.id.Output_Select_TextView);
        calibrationView.setText(inputChannelArray[outputChannel]);
    }


    /**
     * Manages the highlight for the custom selector rows and returns true only on a finger-up that
     * lands inside the view. buttonRect holds the view's bounds in parent coordinates, and the
     * event's view-relative x and y are shifted by left and top into the same space. Rect.contains
     * excludes the right and bottom edges: for a row spanning left 0 to right 300, a release at x
     * 300 or 320 is outside, so no click.
     */
    private boolean handleButtonTouch(View v, MotionEvent event){
        boolean shouldPerformClick = false;
        // The mask is what lets ACTION_POINTER_DOWN and ACTION_POINTER_UP match.
        final int action = event.getActionMasked();
        Rect buttonRect = new Rect(v.getLeft(),v.getTop(),v.getRight(),v.getBottom());
        switch(action) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
                v.setBackgroundColor(0xFF33CCFF); //Blue highlight while finger is down
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                v.setBackgroundColor(0xFFFFFFFF); //White background if finger lifted
                shouldPerformClick= buttonRect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY());
                break;
            // Sliding off only clears the highlight. The click decision is still made from the up
            // position, so sliding back and releasing inside still counts as a click.
            case MotionEvent.ACTION_MOVE:
                if(!buttonRect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())){
                    v.setBackgroundColor(0xFFFFFFFF); //White background if finger slides off the button
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                v.setBackgroundColor(0xFFFFFFFF); //White background if finger lifted
                break;
        }
        return shouldPerformClick;
    }

    /**
     * Status text is sent as a broadcast with action "com.galtatec.intent.STATUS" and the text in
     * extra "STATUS", for whichever receiver displays it.
     */
    private void broadcastStatus(String message)
    {
        Intent broadcastStatus = new Intent("com.galtatec.intent.STATUS");
        broadcastStatus.putExtra("STATUS", message);
        getActivity().sendBroadcast(broadcastStatus);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_dt_calibration, container, false);
        // The layout is filled in only when a device is known. Otherwise onResume, which runs
        // after this, navigates up.
        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
            updateViews(rootView);
        }
        // Returning true consumes every event, so the row gets no built-in click handling.
        // performClick is called by hand on a release inside the row, and then the list activity
        // opens with request code 0 and the current selection passed as SelectedItem.
        rootView.findViewById(R.id.Input_Select_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(handleButtonTouch(v,event)){
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Channel_Selection_DT);
                    intent.putExtra("SelectedItem", inputChannel);
                    intent.putExtra("Header", "Input Channel Options");
                    startActivityForResult(intent, 0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        // Same flow as the input row, but with request code 1 and the Output_Channel_Selection
        // list. onActivityResult uses the request code to decide which field to set.
        rootView.findViewById(R.id.Output_Select_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(handleButtonTouch(v,event)){
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Output_Channel_Selection);
                    intent.putExtra("SelectedItem", outputChannel);
                    intent.putExtra("Header", "Output Channel Options");
                    startActivityForResult(intent, 1);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        // Final so the four step-button listeners below can read and move the same slider.
        final SeekBar seekBar = (SeekBar) rootView.findViewById(R.id.OutputSlider);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Limits slider traffic to one command per 100 ms while dragging. Progress changes
                // that arrive while sliderBusy is set are dropped, so the value the device last
                // received can lag the thumb position until the touch ends.
                if(!sliderBusy) {
                    if(outputChannel == 0) {
                        sender.sendCommand(0, seekBar.getProgress());
                        sliderBusy = true;
                    }
                    else
                    {
                        sender.sendCommand(1, seekBar.getProgress());
                        sliderBusy = true;
                    }
                    // The reset is posted only when a command was sent, so dropped changes do not
                    // extend the busy window.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            sliderBusy = false;
                        }
                    }, 100);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sends the release position regardless of sliderBusy. The device therefore ends
                // on the value where the thumb stopped, even if the last drag changes were
                // dropped.
                sender.sendCommand(outputChannel == 0 ? 0 : 1, seekBar.getProgress());
            }
        });

        // Click sounds are turned off on the four step buttons; their touch listeners play a
        // keyboard-tap haptic on press instead.
        rootView.findViewById(R.id.finePositive).setSoundEffectsEnabled(false);
        rootView.findViewById(R.id.fineNegative).setSoundEffectsEnabled(false);
        rootView.findViewById(R.id.coarsePositive).setSoundEffectsEnabled(false);
        rootView.findViewById(R.id.coarseNegative).setSoundEffectsEnabled(false);
        // Steps the slider down by 25 on release. SeekBar clamps progress at 0, so from 10 the
        // result is 0, and 0 is what gets sent. When the value changes, setProgress notifies
        // onProgressChanged; if sliderBusy is clear then, that listener sends the value, and this
        // handler sends the same value again. Returning false lets the view keep its normal press
        // and click handling.
        rootView.findViewById(R.id.coarseNegative).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    seekBar.setProgress(seekBar.getProgress() - 25);
                    // The reset is posted before sliderBusy is set, but its runnable fires no
                    // sooner than 100 ms later, after the flag has been set below.
                    scheduleSliderReset();
                    if(outputChannel == 0) {
                        sender.sendCommand(0, seekBar.getProgress());
                        sliderBusy = true;
                    }
                    else
                    {
                        sender.sendCommand(1, seekBar.getProgress());
                        sliderBusy = true;
                    }
                }
                return false;
            }
        });

        // Fine step of 1 down. From progress 0 the value stays 0 and the slider listener is not
        // notified, but this handler still sends 0.
        rootView.findViewById(R.id.fineNegative).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if(event.getAction() == MotionEvent.ACTION_UP){
                    seekBar.setProgress(seekBar.getProgress() - 1);
                    scheduleSliderReset();
                    if(outputChannel == 0)
                    {
                        sender.sendCommand(0, seekBar.getProgress());
                        sliderBusy = true;
                    }
                    else
                    {
                        sender.sendCommand(1, seekBar.getProgress());
                        sliderBusy = true;
                    }
                }
                return false;
            }
        });

        // Coarse step of 25 up, clamped at the slider maximum by SeekBar. The send path is the
        // same as for the coarse-down button.
        rootView.findViewById(R.id.coarsePositive).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if(event.getAction() == MotionEvent.ACTION_UP){
                    seekBar.setProgress(seekBar.getProgress() + 25);
                    scheduleSliderReset();
                    if(outputChannel == 0)
                    {
                        sender.sendCommand(0, seekBar.getProgress());
                        sliderBusy = true;
                    }
                    else
                    {
                        sender.sendCommand(1, seekBar.getProgress());
                        sliderBusy = true;
                    }
                }
                return false;
            }});

        // Fine step of 1 up, with the same clamping and send path as the other step buttons.
        rootView.findViewById(R.id.finePositive).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if(event.getAction() == MotionEvent.ACTION_UP){
                    seekBar.setProgress(seekBar.getProgress() + 1);
                    scheduleSliderReset();
                    if(outputChannel == 0)
                    {
                        sender.sendCommand(0, seekBar.getProgress());
                        sliderBusy = true;
                    }
                    else
                    {
                        sender.sendCommand(1, seekBar.getProgress());
                        sliderBusy = true;
                    }
                }
                return false;
            }
        });

        // Zero-point input calibration. The first argument is false here and true for the
        // full-scale button, and the byte names the channel. inputChannel 0 and 1 calibrate a
        // single channel, and any other value calls calDtInputsCommand for both.
        rootView.findViewById(R.id.Cal_Input_Zero).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ByteBuffer dt_reply;
                if(inputChannel == 0)
                {
                    dt_reply = connection.calInputChannelCommand(false, (byte) 0);
                }
                else if(inputChannel == 1)
                {
                    dt_reply = connection.calInputChannelCommand(false, (byte) 1);
                }
                else
                {
                    dt_reply = connection.calDtInputsCommand(false, (byte)0);
                }
                dt_reply.order(ByteOrder.LITTLE_ENDIAN);
                // The byte at absolute index 2 of the reply is the status: exactly 1 counts as
                // success, and any other value reports failure. An absolute get ignores the
                // buffer's position.
                if (dt_reply.get(2) == 1) {
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                } else {
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }
            }
        });

        // Full-scale counterpart of the zero button, passing true as the first argument; the
        // channel choice and the reply check are the same.
        rootView.findViewById(R.id.Cal_Input_Full).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ByteBuffer dt_reply;
                if(inputChannel == 0)
                {
                    dt_reply = connection.calInputChannelCommand(true, (byte) 0);
                }
                else if(inputChannel == 1)
                {
                    dt_reply = connection.calInputChannelCommand(true, (byte) 1);
                }
                else
                {
                    dt_reply = connection.calDtInputsCommand(true, (byte)0);
                }

                dt_reply.order(ByteOrder.LITTLE_ENDIAN);
                if (dt_reply.get(2) == 1) {
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                } else {
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }
            }
        });

        // Output zero calibration: outputChannel 0 addresses output 0, and any other value
        // addresses output 1. Both branches check reply byte 2 in the same way.
        rootView.findViewById(R.id.Cal_Output_Zero).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ByteBuffer dt_reply;
                if(outputChannel == 0) {
                    dt_reply = connection.calOutputChannelCommand(false, (byte) 0);
                    dt_reply.order(ByteOrder.LITTLE_ENDIAN);
                    if (dt_reply.get(2) == 1) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    } else {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }
                else
                {
                    dt_reply = connection.calOutputChannelCommand(false, (byte) 1);
                    dt_reply.order(ByteOrder.LITTLE_ENDIAN);
                    if (dt_reply.get(2) == 1) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    } else {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }
            }
        });


        // Full-scale output calibration, with the same branching as the zero button and true as
        // the first argument.
        rootView.findViewById(R.id.Cal_Output_Full).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ByteBuffer dt_reply;
                if(outputChannel == 0) {
                    dt_reply = connection.calOutputChannelCommand(true, (byte) 0);
                    dt_reply.order(ByteOrder.LITTLE_ENDIAN);
                    if (dt_reply.get(2) == 1) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    } else {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }
                else
                {
                    dt_reply = connection.calOutputChannelCommand(true, (byte) 1);
                    dt_reply.order(ByteOrder.LITTLE_ENDIAN);
                    if (dt_reply.get(2) == 1) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    } else {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }
            }
        });

        return rootView;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles results from ActivityCustomList. Request 0 sets inputChannel and request 1 sets
        // outputChannel, each from the ReturnSelected extra with a default of 0, and the labels
        // and voltage instructions are then refreshed. A result other than RESULT_OK leaves both
        // selections unchanged.
        super.onActivityResult(requestCode, resultCode,data);
        //Result is success from the list selection and requestcode matches with the request
        if (resultCode == ActivityCustomList.RESULT_OK) {
            if (requestCode == 0) {     //Return from the input channels selection
                // The value is narrowed to byte and widened back to int, so 0 to 127 pass
                // unchanged. updateViews may then reset it to 0 when opMode locks the input
                // selector.
                inputChannel = (byte)data.getIntExtra("ReturnSelected",0);
                updateViews(getView());
            }
            if (requestCode == 1) {     //Return from the output channels selection
                outputChannel = (byte)data.getIntExtra("ReturnSelected",0);
                updateViews(getView());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The Application object is cast to ConnectionManager, so the app must declare that class
        // as its application. Every later deviceProperties read depends on this assignment
        // happening here, before onCreateView.
        connection = (ConnectionManager)getActivity().getApplication();   //Grabs the app context to access the device manager
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        hideSoftInput();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a DEVICE_NAME, the user is sent to the parent activity. Otherwise the views are
        // refreshed, so the mode and input types reflect current deviceProperties each time the
        // screen returns.
        if(connection.deviceProperties.get("DEVICE_NAME") == null){
            NavUtils.navigateUpFromSameTask(getActivity());
        }
        else{
            updateViews(getView());
        }

    }
}
