/*
 * Runs a device calibration screen: it reads the operating mode and input types from the
 * application-wide ConnectionManager, shows which channels can be chosen and what voltages to
 * connect, and sends calibration commands. Channel choices come back from ActivityCustomList
 * through onActivityResult and take effect when updateView runs again. An output slider and four
 * step buttons write the slider value to the selected output through the shared static controller,
 * and a throttled flag cleared by a Handler limits slider writes to one per 100 ms. onCreate takes
 * the connection, so it must run before onCreateView and onResume read device properties.
 */
package com.galtatec.calibration18;

import android.app.Activity;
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

/**
 * Keeps the selected input and output channel in fields and rebuilds all displayed text from them
 * in updateView, so any change to a channel must be followed by updateView.
 */
public class CalibrationFragment extends Fragment {

    /**
     * Static, so one ChannelConfig is shared by every instance of this fragment; every output
     * write here goes through it with a channel index of 0 or 1.
     */
    public static final ChannelConfig controller = new ChannelConfig();
    /**
     * Taken from the Application in onCreate and null until then, so every read of
     * deviceProperties in view creation and resume depends on onCreate having run first.
     */
    private ConnectionManager connection;

    /**
     * Operating mode from device properties: 0 leaves both channel selectors enabled, 1 locks both
     * input and output to channel index 0, and any other nonzero value locks only the input.
     */
    private byte opMode;
    /**
     * Index into the Input_Type_TTx38 name array for channel 1, and the key for its calibration
     * voltages; inputType2 does the same for channel 2.
     */
    private byte inputType = 0;
    private byte inputType2 = 0;

    /**
     * Output writes and output calibration send channel index 0 when this is 0 and index 1 for any
     * other value.
     */
    private int outputChannel = 0;
    /**
     * 0 and 1 pick a single input channel and 2 means both; calibration sends calDtInputsCommand
     * for any value other than 0 and 1.
     */
    private int inputChannel = 0;

    /**
     * Bound to the looper of the thread that constructs the fragment, so the posted throttle
     * resets run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set after each slider or step-button write and cleared by a reset posted 100 ms later; while
     * set, onProgressChanged drops slider changes instead of writing them.
     */
    private boolean throttled = false;

    //Hide keyboard when started.
    private void hideKeyboard() {
        // Needs both the activity and the fragment's view, so it can only run once the view
        // exists, which is why onActivityCreated calls it.
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /** Updates View according to device properties  */
    private void updateView(View rootView) {

        //Get op mode and type.
        opMode = (Byte) connection.deviceProperties.get("OP_MODE");
        // Each property is cast to Byte and unboxed, so OP_MODE, INPUT_TYPE and INPUT_TYPE2 must
        // be present as Byte values; a missing key unboxes null and throws.
        inputType = (Byte) connection.deviceProperties.get("INPUT_TYPE");
        inputType2 = (Byte) connection.deviceProperties.get("INPUT_TYPE2");
        Resources res = getResources();
        // Indexed directly by the input type bytes, so each type must be a non-negative value
        // below the array's length or the lookup throws.
        String[] inputTypes = res.getStringArray(R.array.Input_Type_TTx38);

        //Display input type for user.
        TextView calibrationView = (TextView) rootView.findViewById(R.id.CalInputType);
        RelativeLayout inputButton = (RelativeLayout) rootView.findViewById(R.id.Input_Select_Button);


        // Any nonzero operating mode forces the input choice back to index 0 and disables its
        // selector, overriding a selection just made in onActivityResult.
        if(opMode!=0){
            inputChannel=0;
            inputButton.setEnabled(false);
        }else{
            inputButton.setEnabled(true);

        }

        RelativeLayout outputButton = (RelativeLayout) rootView.findViewById(R.id.Output_Select_Button);


        // Only operating mode 1 forces the output to index 0 and disables its selector; other
        // modes keep the chosen output.
        if(opMode==1){
            outputChannel=0;
            outputButton.setEnabled(false);
        }else{
            outputButton.setEnabled(true);

        }

        // Values 0 and 1 show one type name; 2 shows both on two lines, so inputType 1 and
        // inputType2 3 show array entries 1 and 3.
        if (inputChannel==0) {
            calibrationView.setText(inputTypes[inputType]);
        }else if(inputChannel==1){
            calibrationView.setText(inputTypes[inputType2]);
        }else{

            String msg = "Ch. 1: " + inputTypes[inputType]+ "\nCh. 2: " + inputTypes[inputType2];
            calibrationView.setText(msg);

        }

        //Prepare full scale strings according to code.
        calibrationView = (TextView) rootView.findViewById(R.id.Cal_Input_Zero_TextView);
        TextView calibrationViewFull = (TextView) rootView.findViewById(R.id.Cal_Input_Full_TextView);


        // In the combined case these are first set to channel 2 here, then overwritten inside the
        // loop below before use.
        String channelMessage;
        byte inputTypeSel;
        if(inputChannel==0){
            channelMessage = "input channel 1 (TB1)";
            inputTypeSel = inputType;
        }else{
            channelMessage = "input channel 2 (TB3)";
            inputTypeSel = inputType2;
        }

        String inZERO;
        String inMAX;

        // Single channel: the selected type picks a zero and a full-scale voltage, for example
        // type 2 asks for −75 V and 75 V and type 3 for 0 V and 75 V. Any type not listed,
        // including 0, falls to the ±95 V default.
        if(inputChannel!=2){

            switch (inputTypeSel) {
                case 1:
                    inZERO = String.format(Locale.getDefault(), "Connect a precise voltage of 0 Volts to %s before starting calibration.", channelMessage);
                    inMAX = String.format(Locale.getDefault(), "Connect a precise voltage of 95 Volts to %s before starting calibration.", channelMessage);
                    break;
                case 2:
                    inZERO = String.format(Locale.getDefault(), "Connect a precise voltage of \u221275 Volts to %s before starting calibration.", channelMessage);
                    inMAX = String.format(Locale.getDefault(), "Connect a precise voltage of 75 Volts to %s before starting calibration.", channelMessage);
                    break;
                case 3:
                    inZERO = String.format(Locale.getDefault(), "Connect a precise voltage of 0 Volts to %s before starting calibration.", channelMessage);
                    inMAX = String.format(Locale.getDefault(), "Connect a precise voltage of 75 Volts to %s before starting calibration.", channelMessage);
                    break;
                case 4:
                    inZERO = String.format(Locale.getDefault(), "Connect a precise voltage of \u221215 Volt to %s before starting calibration.", channelMessage);
                    inMAX = String.format(Locale.getDefault(), "Connect a precise voltage of 15 Volt to %s before starting calibration.", channelMessage);
                    break;
                case 5:
                    inZERO = String.format(Locale.getDefault(), "Connect a precise voltage of 0 Volts to %s before starting calibration.", channelMessage);
                    inMAX = String.format(Locale.getDefault(), "Connect a precise voltage of 15 Volt to %s before starting calibration.", channelMessage);
                    break;
                default:
                    inZERO = String.format(Locale.getDefault(), "Connect a precise voltage of \u221295 Volts to %s before starting calibration.", channelMessage);
                    inMAX = String.format(Locale.getDefault(), "Connect a precise voltage of 95 Volts to %s before starting calibration.", channelMessage);
                    break;
            }
        }else{
            // Both channels: one newline-ended line per channel is appended to each message,
            // channel 1 first, using the same voltage table as the single-channel switch.
            inZERO = "";
            inMAX = "";

            for(int i=0; i<2; i++){
                if(i==0){
                    channelMessage = "input channel 1 (TB1)";
                    inputTypeSel = inputType;
                }else if(i==1){
                    channelMessage = "input channel 2 (TB3)";
                    inputTypeSel = inputType2;
                }

                switch (inputTypeSel) {

                    case 1:
                        inZERO += String.format(Locale.getDefault(), "Connect a precise voltage of 0 Volts to %s before starting calibration.\n", channelMessage);
                        inMAX += String.format(Locale.getDefault(), "Connect a precise voltage of 95 Volts to %s before starting calibration.\n", channelMessage);
                        break;

                    case 2:
                        inZERO += String.format(Locale.getDefault(), "Connect a precise voltage of \u221275 Volts to %s before starting calibration.\n", channelMessage);
                        inMAX += String.format(Locale.getDefault(), "Connect a precise voltage of 75 Volts to %s before starting calibration.\n", channelMessage);
                        break;


                    case 3:
                        inZERO += String.format(Locale.getDefault(), "Connect a precise voltage of 0 Volts to %s before starting calibration.\n", channelMessage);
                        inMAX += String.format(Locale.getDefault(), "Connect a precise voltage of 75 Volts to %s before starting calibration.\n", channelMessage);
                        break;

                    case 4:
                        inZERO += String.format(Locale.getDefault(), "Connect a precise voltage of \u221215 Volt to %s before starting calibration.\n", channelMessage);
                        inMAX += String.format(Locale.getDefault(), "Connect a precise voltage of 15 Volt to %s before starting calibration.\n", channelMessage);
                        break;

                    case 5:
                        inZERO += String.format(Locale.getDefault(), "Connect a precise voltage of 0 Volts to %s before starting calibration.\n", channelMessage);
                        inMAX += String.format(Locale.getDefault(), "Connect a precise voltage of 15 Volt to %s before starting calibration.\n", channelMessage);
                        break;
                    default:
                        inZERO += String.format(Locale.getDefault(), "Connect a precise voltage of \u221295 Volts to %s before starting calibration.\n", channelMessage);
                        inMAX += String.format(Locale.getDefault(), "Connect a precise voltage of 95 Volts to %s before starting calibration.\n", channelMessage);
                        break;

                }

            }

        }



        // Whichever branch built them, the zero text fills the zero-calibration label and the
        // full-scale text the full label.
        calibrationView.setText(inZERO);
        calibrationViewFull.setText(inMAX);

        //Update Input Channel selection
        String[] channelSelectionNames = res.
                getStringArray(
                        R.array.Input_Channel_Selection_DT);

        ((TextView) rootView.findViewById(R.id.Input_Select_TextView)).setText(channelSelectionNames[inputChannel]);
        ((TextView) rootView.findViewById(R.id.Output_Select_TextView)).setText(channelSelectionNames[outputChannel]);

    }


    /**
     * Tracks a gesture on a select button: highlights it while pressed, restores white on release,
     * cancel or when the finger slides off, and returns true only for an up event inside the view.
     * getX and getY are relative to the view, so they are shifted by its left and top to compare
     * with its bounds in parent coordinates; for a view at left 40, a touch at x 10 tests 50.
     */
    private boolean highlightOnTouch(final View v, final MotionEvent event) {
        boolean clicked = false;
        final int action = event.getActionMasked();
        final Rect buttonRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
            // Any down, including a second finger, applies the pressed highlight.
            case MotionEvent.ACTION_DOWN:
                v.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                v.setBackgroundColor(0xFFFFFFFF);
                // Lifting the finger after sliding off the button returns false, so no list opens.
                clicked = buttonRect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Sliding outside clears the highlight, but sliding back in does not restore it;
                // only a new down event does.
                if (!buttonRect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                    v.setBackgroundColor(0xFFFFFFFF);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                v.setBackgroundColor(0xFFFFFFFF);
                break;
        }
        return clicked;
    }

    // Clears throttled after the same 100 ms hold-off the slider uses.
    private void releaseThrottleLater() {
        // Posts the reset without checking the flag, so each call schedules its own 100 ms
        // release; the step buttons call it just before they write and set throttled.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                throttled = false;
            }
        }, 100);
    }

    //Display calibration status message
    private void broadcastStatus(String message) {
        // Display of the message is left to any receiver registered for this action; the text
        // travels in the STATUS extra.
        final Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", message);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Builds the layout, fills it only when a device name is known, and wires every control; the
     * listeners read inputChannel and outputChannel at event time, so later selections apply
     * without rewiring.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the custom calibration fragment layout.
        View rootView = inflater.inflate(R.layout.fragment_dt_calibration, container, false);

        // Without a device name the view is left unfilled here; onResume then navigates up instead
        // of updating.
        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
            updateView(rootView);
        }

        // Returns true for every event so this view gets the whole gesture, which highlightOnTouch
        // needs to see the matching up event. Request code 0 tells onActivityResult the answer is
        // an input channel.
        rootView.findViewById(R.id.Input_Select_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(highlightOnTouch(v, event)){
                    v.performClick();
                    Intent i = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    i.putExtra("StringListId",
                            R.array.Input_Channel_Selection_DT);
                    // The current choice is passed so the list can mark it; the string array and
                    // header set the list's content.
                    i.putExtra("SelectedItem", inputChannel);
                    i.putExtra("Header", "Input Channel Options");


                    startActivityForResult(i, 0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }

        });

        // Same pattern as the input selector, with request code 1 routing the result to
        // outputChannel.
        rootView.findViewById(R.id.Output_Select_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(highlightOnTouch(v, event)){
                    v.performClick();
                    Intent i = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    i.putExtra("StringListId",
                            R.array.Output_Channel_Selection);
                    i.putExtra("SelectedItem", outputChannel);
                    i.putExtra("Header", "Output Channel Options");

                    startActivityForResult(i, 1);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }

        });

        //Handle Output slider
        final SeekBar outputSlider = (SeekBar) rootView.findViewById(R.id.OutputSlider);

        outputSlider.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    // Fires for user drags and also for setProgress calls from the step buttons,
                    // since fromUser is not checked.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        //Limit bus traffic using a delayed timer.
                        //Only sends data if there is a trigger and has not sent data in last delay period.
                        if (!throttled){

                            // Writes go to index 0 for output 0 and index 1 otherwise, then
                            // throttled blocks further writes until the posted reset runs. For
                            // example, changes at 0 ms and 120 ms are written, while one at 50 ms
                            // is dropped.
                            if(outputChannel==0){
                                CalibrationFragment.controller.writeValue(0, outputSlider.getProgress());
                                throttled = true;
                            }else{
                                CalibrationFragment.controller.writeValue(1, outputSlider.getProgress());
                                throttled = true;
                            }


                            //Wait some time before allowing another value to be sent.
                            handler.postDelayed(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            throttled = false;
                                        }
                                    }, 100);
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Writes the final position regardless of throttled when the drag ends, so
                        // a value dropped during the drag is still sent.
                        CalibrationFragment.controller.writeValue(outputChannel == 0 ? 0 : 1, outputSlider.getProgress());
                    }

                }
        );

        // Click sounds are turned off on the four step buttons; they give haptic feedback on touch
        // down instead.
        rootView.findViewById(R.id.finePositive).setSoundEffectsEnabled(false);
        rootView.findViewById(R.id.fineNegative).setSoundEffectsEnabled(false);
        rootView.findViewById(R.id.coarsePositive).setSoundEffectsEnabled(false);
        rootView.findViewById(R.id.coarseNegative).setSoundEffectsEnabled(false);


        // Program coarseNegative
        rootView.findViewById(R.id.coarseNegative).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The press only gives a haptic tap; the step is applied on release, so one tap
                // moves the slider once.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }

                int newValue;
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    // Steps down by 25. SeekBar clamps progress to its range, which is why the
                    // write below reads getProgress rather than newValue; with a minimum of 0,
                    // progress 10 becomes 0, not −15.
                    newValue = outputSlider.getProgress()-25;
                    // setProgress notifies onProgressChanged when the value changes, which writes
                    // there if not throttled; the write below then sends the clamped value
                    // regardless of the flag, and throttled stays set until the posted reset runs.
                    releaseThrottleLater();
                    outputSlider.setProgress(newValue);
                    if(outputChannel ==0){
                        CalibrationFragment.controller.writeValue(0, outputSlider.getProgress());
                        throttled = true;
                    }else{
                        CalibrationFragment.controller.writeValue(1, outputSlider.getProgress());
                        throttled = true;
                    }

                }

                // Returning false lets the view's own touch handling continue after this listener.
                return false;
            }

        });


        // Program fineNegative
        rootView.findViewById(R.id.fineNegative).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }


                int newValue;
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    // Steps down by 1; otherwise the same sequence as the coarse button.
                    newValue = outputSlider.getProgress() - 1;
                    releaseThrottleLater();
                    outputSlider.setProgress(newValue);
                    if(outputChannel ==0){
                        CalibrationFragment.controller.writeValue(0, outputSlider.getProgress());
                        throttled = true;
                    }else{
                        CalibrationFragment.controller.writeValue(1, outputSlider.getProgress());
                        throttled = true;
                    }
                }

                return false;
            }

        });


        // Program coarsePositive
        rootView.findViewById(R.id.coarsePositive).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int newValue;

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }


                if (event.getAction() == MotionEvent.ACTION_UP) {

                    // Steps up by 25; the clamp to the slider's maximum applies the same way.
                    newValue = outputSlider.getProgress() + 25;
                    releaseThrottleLater();
                    outputSlider.setProgress(newValue);
                    if(outputChannel ==0){
                        CalibrationFragment.controller.writeValue(0, outputSlider.getProgress());
                        throttled = true;
                    }else{
                        CalibrationFragment.controller.writeValue(1, outputSlider.getProgress());
                        throttled = true;
                    }

                }

                return false;
            }

        });


        // Program finePositive
        rootView.findViewById(R.id.finePositive).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }

                int newValue;

                if (event.getAction() == MotionEvent.ACTION_UP) {

                    // Steps up by 1; otherwise the same sequence as the coarse button.
                    newValue = outputSlider.getProgress() + 1;
                    releaseThrottleLater();
                    outputSlider.setProgress(newValue);
                    if(outputChannel ==0){
                        CalibrationFragment.controller.writeValue(0, outputSlider.getProgress());
                        throttled = true;
                    }else{
                        CalibrationFragment.controller.writeValue(1, outputSlider.getProgress());
                        throttled = true;
                    }

                }

                return false;
            }

        });


        // Send Zero Input Calibration Command
        rootView.findViewById(R.id.Cal_Input_Zero).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false selects the zero point here, and the Full handler passes true. Channels 0
                // and 1 use the single-channel command with that channel byte; any other value
                // (both channels) uses calDtInputsCommand with byte 0.
                ByteBuffer response;
                if(inputChannel==0){
                    response = connection.calInputChannelCommand(false,(byte) 0x00);
                }else if(inputChannel==1){
                    response = connection.calInputChannelCommand(false,(byte) 0x01);
                }else{
                    response = connection.calDtInputsCommand(false,(byte)0x00);
                }

                // The status check reads one byte at absolute index 2, independent of the buffer
                // position; 1 is reported as success and any other value as failure.
                response.order(ByteOrder.LITTLE_ENDIAN);

                //Broadcast the calibration result to the app.
                if (response.get(2) == 1) {
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                } else {

                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }

            }
        });

        // Send Full Input Calibration Command
        rootView.findViewById(R.id.Cal_Input_Full).setOnClickListener(new View.OnClickListener() {

            // Same routing as the zero handler, with true requesting the full-scale point shown in
            // the full-scale label.
            @Override
            public void onClick(View v) {
                ByteBuffer response;
                if(inputChannel==0){
                    response = connection.calInputChannelCommand(true,(byte) 0x00);
                }else if(inputChannel==1){
                    response = connection.calInputChannelCommand(true,(byte) 0x01);
                }else{
                    response = connection.calDtInputsCommand(true,(byte)0x00);
                }

                response.order(ByteOrder.LITTLE_ENDIAN);

                //Broadcast the calibration result to the app.
                if (response.get(2) == 1) {
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                } else {
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }
            }

        });

        // Send Zero Output Calibration Command
        rootView.findViewById(R.id.Cal_Output_Zero).setOnClickListener(new View.OnClickListener() {

            // Output zero calibration: outputChannel 0 sends channel byte 0 and any other value
            // byte 1; both branches judge byte 2 of the response the same way as the input
            // handlers.
            @Override
            public void onClick(View v) {
                ByteBuffer response;
                if(outputChannel ==0 ){
                    response = connection.calOutputChannelCommand(false,(byte) 0x00);
                    response.order(ByteOrder.LITTLE_ENDIAN);
                    if (response.get(2) == 1) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    } else {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }else{
                    response = connection.calOutputChannelCommand(false,(byte) 0x01);
                    response.order(ByteOrder.LITTLE_ENDIAN);
                    if (response.get(2) == 1) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    } else {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }

            }
        });

        // Send Full Output Calibration Command
        rootView.findViewById(R.id.Cal_Output_Full).setOnClickListener(new View.OnClickListener() {

            // Output full-scale calibration with the same channel routing and status check as the
            // zero handler, passing true.
            @Override
            public void onClick(View v) {
                ByteBuffer response;
                if(outputChannel ==0 ){
                    response = connection.calOutputChannelCommand(true,(byte) 0x00);
                    response.order(ByteOrder.LITTLE_ENDIAN);
                    if (response.get(2) == 1) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    } else {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }else{
                    response = connection.calOutputChannelCommand(true,(byte) 0x01);
                    response.order(ByteOrder.LITTLE_ENDIAN);
                    if (response.get(2) == 1) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    } else {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }


            }
        });

        return rootView;

    }
    /**
     * Request code 0 came from the input selector and 1 from the output selector; any result other
     * than RESULT_OK leaves both channels unchanged. A missing ReturnSelected extra yields 0, and
     * the value is narrowed through byte before being stored. updateView then runs and may reset
     * the new choice to 0 when the operating mode locks that selector.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (resultCode) {
            case (Activity.RESULT_OK): {

                if(requestCode==0) {
                    inputChannel = (byte) intent.getIntExtra("ReturnSelected", 0);
                    updateView(getView());
                }
                if(requestCode==1) {
                    outputChannel = (byte) intent.getIntExtra("ReturnSelected", 0);
                    updateView(getView());
                }


            }
        }
    }

    /**
     * The Application must be a ConnectionManager or the cast throws; every later read of
     * deviceProperties depends on this assignment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        connection = (ConnectionManager) getActivity().getApplication();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        hideKeyboard();

    }

    /**
     * Each resume re-reads device properties, so changes made while another screen was shown
     * appear here; with no device name the activity returns to its parent instead.
     */
    @Override
    public void onResume() {
        super.onResume();


        if (connection.deviceProperties.get("DEVICE_NAME") == null) {
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            updateView(getView());
        }
    }
}
