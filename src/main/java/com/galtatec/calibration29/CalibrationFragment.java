/*
 * Android support fragment that walks a user through calibrating a connected device's input and
 * its two output channels. refreshLabels reads the input and output type codes from the
 * application's ConnectionManager deviceProperties map and uses them to fill the instruction and
 * type labels; it runs when the view is created, on every resume, and after the channel picker
 * returns. The output slider and four step buttons pass the slider progress to
 * calibrator.writeRegister for the selected channel, and a shared progressLocked flag with a 100
 * ms posted reset thins out writes during drags. The four calibration buttons call
 * ConnectionManager calibration commands and broadcast a success or failure message based on byte
 * 2 of each reply.
 */
package com.galtatec.calibration29;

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
import android.widget.SeekBar;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CalibrationFragment extends Fragment {
    // This fragment runs the input and output channel calibration procedures

    //declare system variables
    public static final ChannelConfig calibrator = new ChannelConfig();
    /**
     * Set in onCreate from the hosting activity's Application object, which the cast there
     * requires to be a ConnectionManager (otherwise ClassCastException); every later method reads
     * deviceProperties through it, so onCreate must have run first, as the fragment lifecycle
     * ensures.
     */
    private ConnectionManager connectionManager;
    private int inputType = 0x00; //store register values
    //output channel register values
    private byte iOutTypeCh1 = 0x00;
    /**
     * The current and voltage codes for both channels are reloaded together in refreshLabels; when
     * a channel's current code is above zero it takes precedence over the voltage code for
     * choosing labels.
     */
    private byte vOutTypeCh1 = 0x00;
    private byte iOutTypeCh2 = 0x00;
    private byte vOutTypeCh2 = 0x00;
    /**
     * 0 selects the first output channel and 1 the second; it also indexes
     * Output_Channel_Selection, and the write and calibration handlers send channel 1 for any
     * nonzero value.
     */
    private int selectedChannel = 0x00;
    /**
     * Bound to the Looper of the thread that constructs the fragment, so the posted unlock
     * runnables run on that thread, one at a time with the touch and seek callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Set after each slider or button write and cleared about 100 ms later by a posted runnable,
     * so onProgressChanged writes at most about once per interval while the lock is in effect.
     */
    private boolean progressLocked = false;

    // Clears progressLocked 100 ms from now.
    private void scheduleUnlock() {
        // Each call posts a separate runnable and none are ever removed, so several pending
        // unlocks can overlap and the earliest one to fire clears the flag.
        handler.postDelayed(new Runnable() {
            public void run() {
                progressLocked = false;
            }
        }, 100);
    }

    /**
     * Uses the fragment view's window token, so it can only run once onCreateView has returned a
     * view; onActivityCreated is called after that point.
     */
    private void hideKeyboard(){
        ((InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getView().getWindowToken(),0);
    }

    /**
     * Reloads all five type codes and rewrites every calibration label inside the given view,
     * which must be the inflated calibration layout since the TextViews are looked up by id in it.
     * Each (byte) cast on a map value unboxes a Byte, so a value of another type throws
     * ClassCastException and a missing key throws NullPointerException.
     */
    private void refreshLabels(View view){
        //update input type
        inputType = (byte)connectionManager.deviceProperties.get("INPUT_TYPE");

        //get output channel register values
        iOutTypeCh1 = (byte)connectionManager.deviceProperties.get("IOUT_TYPE_CH1");
        vOutTypeCh1 = (byte)connectionManager.deviceProperties.get("VOUT_TYPE_CH1");
        iOutTypeCh2 = (byte)connectionManager.deviceProperties.get("IOUT_TYPE_CH2");
        vOutTypeCh2 = (byte)connectionManager.deviceProperties.get("VOUT_TYPE_CH2");

        Resources res = getResources();
        //assign the appropriate name to type of voltage or current selected in this channel
        String[] sType = res.getStringArray(R.array.Input_Type_TTx36);
        TextView tvType = (TextView)view.findViewById(R.id.CalInputType);
        // The code indexes the string array directly, so the array order has to match the device's
        // input type codes; a code past the array's end throws ArrayIndexOutOfBoundsException.
        tvType.setText(sType[inputType]);

        //Set dynamic user cal instruction text
        TextView tvInZ = (TextView)view.findViewById(R.id.Cal_Input_Zero_TextView);
        TextView tvInF = (TextView)view.findViewById(R.id.Cal_Input_Full_TextView);
        String negFSNum; //string to hold negative full scale number
        String posFSNum; //string to hold positive full scale number

        // Codes 0x00 to 0x04 are current ranges connected at TB1 and 0x05 to 0x06 are millivolt
        // ranges at TB2. For example code 0x02 gives a 4 mA source for the zero step and 20 mA for
        // full scale; any unlisted code falls back to the 0x00 texts.
        switch (inputType){
            case 0x00:
                negFSNum = "Connect a precise current of −20 milliamps to TB1 before " +
                        "starting calibration.";
                posFSNum = "Connect a precise current of 20 milliamps to TB1 before " +
                        "starting calibration.";
                break;
            case 0x01:
                negFSNum = "Connect a precise current of 0 milliamps to TB1 before " +
                        "starting calibration.";
                posFSNum = "Connect a precise current of 20 milliamps to TB1 before " +
                        "starting calibration.";
                break;
            case 0x02:
                negFSNum = "Connect a precise current of 4 milliamps to TB1 before " +
                        "starting calibration.";
                posFSNum = "Connect a precise current of 20 milliamps to TB1 before " +
                        "starting calibration.";
                break;
            case 0x03:
                negFSNum = "Connect a precise current of 0 milliamps to TB1 before " +
                        "starting calibration.";
                posFSNum = "Connect a precise current of 11.17 milliamps to TB1 before " +
                        "starting calibration.";
                break;
            case 0x04:
                negFSNum = "Connect a precise current of −1 milliamp to TB1 " +
                        "before starting calibration.";
                posFSNum = "Connect a precise current of 1 milliamp to TB1 before " +
                        "starting calibration.";
                break;
            case 0x05:
                negFSNum = "Connect a precise voltage of −500 " + "" + "millivolts to TB2 " +
                        "before starting calibration.";
                posFSNum = "Connect a precise voltage of 500 " + "" + "millivolts to TB2 " +
                        "before starting calibration.";
                break;
            case 0x06:
                negFSNum = "Connect a precise voltage of 0 millivolts to TB2 " +
                        "before starting calibration.";
                posFSNum = "Connect a precise voltage of 500 millivolts to TB2 " +
                        "before starting calibration.";
                break;
            //default to first selection
            default:
                negFSNum = "Connect a precise current of −20 milliamps to TB1 before " +
                        "starting calibration.";
                posFSNum = "Connect a precise current of 20 milliamps to TB1 before " +
                        "starting calibration.";
                break;
        }
        tvInZ.setText(negFSNum);
        tvInF.setText(posFSNum);

        // negFSNum and posFSNum are reused for the output labels; when no branch below reassigns
        // them, for example a selectedChannel other than 0 or 1, the output labels show the input
        // texts chosen above.
        TextView tvOutZ = (TextView)view.findViewById(R.id.Cal_Output_Zero_TextView);
        TextView tvOutF = (TextView)view.findViewById(R.id.Cal_Output_Full_TextView);

        //complex switch routine to grab output label once
        if(selectedChannel == 0x00){
            //assign the appropriate name to type of voltage or current selected in this channel
            if(iOutTypeCh1 > 0x00){
                //Adjust labels according to output type
                negFSNum = res.getString(R.string.Cal_Adj_Output_Text_ZERO_4mA);
                posFSNum = res.getString(R.string.Cal_Adj_Output_Text_FULL_20mA);
                // This branch only runs for a current code above zero, so it never shows entry 0
                // of uBSP_IOUT_Options; the zero and full texts here are fixed at the 4 mA and 20
                // mA strings.
                String[] sType1 = res.getStringArray(R.array.uBSP_IOUT_Options);
                TextView tvType1 = (TextView)view.findViewById(R.id.CalOutputType);
                tvType1.setText(sType1[iOutTypeCh1]);
            }else{
                // Voltage codes 0x00 to 0x03 each pick a zero and full text pair; for example 0x03
                // yields the ZERO_Neg10V and FULL_10V strings, while other codes leave the earlier
                // texts in place.
                switch(vOutTypeCh1) {
                    case 0x00:
                        negFSNum = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        posFSNum = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case 0x01:
                        negFSNum = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        posFSNum = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                    case 0x02:
                        negFSNum = res.getString(R.string.Cal_Adj_Output_Text_ZERO);
                        posFSNum = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case 0x03:
                        negFSNum = res.getString(R.string.Cal_Adj_Output_Text_ZERO_Neg10V);
                        posFSNum = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                }
                //Adjust labels according to output type
                String[] sType1 = res.getStringArray(R.array.uBSP_VOUT_Options);
                TextView tvType1 = (TextView)view.findViewById(R.id.CalOutputType);
                tvType1.setText(sType1[vOutTypeCh1]);
            }
            //Check for the possibility of the user disabling output channel
            if(iOutTypeCh1 == 0x00 && vOutTypeCh1 == 0x04){
                // Current code 0 with voltage code 0x04 replaces both texts with the disabled
                // message; the type label has already been set from entry 4 of uBSP_VOUT_Options
                // above.
                negFSNum = res.getString(R.string.Cal_Adj_Output_Disabled);
                posFSNum = res.getString(R.string.Cal_Adj_Output_Disabled);
            }
        }else if(selectedChannel == 0x01){
            //assign the appropriate name to type of voltage or current selected in this channel
            if(iOutTypeCh2 > 0x00){
                //Adjust labels according to output type
                negFSNum = res.getString(R.string.Cal_Adj_Output_Text_ZERO_4mA);
                posFSNum = res.getString(R.string.Cal_Adj_Output_Text_FULL_20mA);
                // Same selection as for the first channel, reading the second channel's current
                // and voltage codes instead.
                String[] sType2 = res.getStringArray(R.array.uBSP_IOUT_Options);
                TextView tvType2 = (TextView)view.findViewById(R.id.CalOutputType);
                tvType2.setText(sType2[iOutTypeCh2]);
            }else{
                switch(vOutTypeCh2) {
                    case 0x00:
                        negFSNum = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        posFSNum = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case 0x01:
                        negFSNum = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        posFSNum = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                    case 0x02:
                        negFSNum = res.getString(R.string.Cal_Adj_Output_Text_ZERO);
                        posFSNum = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case 0x03:
                        negFSNum = res.getString(R.string.Cal_Adj_Output_Text_ZERO_Neg10V);
                        posFSNum = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                }
                //Adjust labels according to output type
                String[] sType2 = res.getStringArray(R.array.uBSP_VOUT_Options);
                TextView tvType2 = (TextView)view.findViewById(R.id.CalOutputType);
                tvType2.setText(sType2[vOutTypeCh2]);
            }
            //Check for the possibility of the user disabling output channel
            if(iOutTypeCh2 == 0x00 && vOutTypeCh2 == 0x04){
                negFSNum = res.getString(R.string.Cal_Adj_Output_Disabled);
                posFSNum = res.getString(R.string.Cal_Adj_Output_Disabled);
            }
        }
        //apply text
        tvOutZ.setText(negFSNum);
        tvOutF.setText(posFSNum);
        //Update channel selection label
        String[] sChannel = res.getStringArray(R.array.Output_Channel_Selection);
        // Output_Channel_Selection is the same array handed to the picker activity, so the index
        // it returns maps straight back to the label shown here.
        TextView tvCh = (TextView)view.findViewById(R.id.Output_Select_TextView);
        tvCh.setText(sChannel[selectedChannel]);
    }

    /**
     * Paints the view light blue while pressed and white otherwise, and returns true only for an
     * up event whose point lies inside the view. The rectangle is in parent coordinates while getX
     * and getY are relative to the view, so left and top are added first; for example a view at
     * left 100 and 50 wide, released at x 60, tests 160 against 100 to 150 and reports no click.
     */
    private boolean handleHighlightTouch(View v, MotionEvent event){
        boolean clickFlag = false;
        int action = event.getActionMasked();
        Rect myRectangle = new Rect(v.getLeft(),v.getTop(), v.getRight(),v.getBottom());
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                v.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                v.setBackgroundColor(0xFFFFFFFF);
                //register a click only if the touch is released inside the view
                if (myRectangle.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))
                    clickFlag = true;
                break;
            // Dragging outside drops the highlight, but moving back inside does not restore it;
            // only the final up position decides whether a click is reported.
            case MotionEvent.ACTION_MOVE:
                if (!myRectangle.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))
                    v.setBackgroundColor(0xFFFFFFFF);
                break;
            case MotionEvent.ACTION_CANCEL:
                v.setBackgroundColor(0xFFFFFFFF);
                break;
            // Any other action leaves the color unchanged and returns false.
            default:
                //Nothing is registered with unknown and hover touches
        }
        return clickFlag;
    }

    /**
     * Sends the text as the STATUS extra of a broadcast with action com.galtatec.intent.STATUS;
     * getActivity() is null once the fragment is detached, so this only works while attached.
     */
    private void broadcastStatus(String status){
        Intent alert = new Intent("com.galtatec.intent.STATUS");
        alert.putExtra("STATUS",status);
        getActivity().sendBroadcast(alert);
    }

    /**
     * Listeners created here read fields such as selectedChannel and connectionManager when each
     * event fires, not when they are wired, so later channel changes apply to all of them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v=inflater.inflate(R.layout.fragment_sp236_calibration, container, false);

        // With no device name the layout's default texts stay; onResume runs after this and
        // navigates away in that case.
        if(connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
            refreshLabels(v);
        }

        //This listener starts the custom channel selection list activity
        v.findViewById(R.id.Output_Select_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //pass touch event to custom function to highlight button
                if(handleHighlightTouch(v,event)){
                    // Calling performClick keeps the view's normal click handling and
                    // accessibility events, which would otherwise be skipped because this listener
                    // returns true and consumes every event.
                    v.performClick();
                    //open the output channel selection list
                    Intent i = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    i.putExtra("StringListId",R.array.Output_Channel_Selection);
                    i.putExtra("SelectedItem",selectedChannel);
                    i.putExtra("Header", "Output Channel Options");
                    startActivityForResult(i,0);
                    //animate from the right to the left
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                // Consuming every event keeps the whole down, move and up sequence with this
                // listener so the highlight logic sees each step.
                return true;
            }
        });

        //handle the output adjust slider
        final SeekBar outputSlider = (SeekBar)v.findViewById(R.id.OutputSlider);

        outputSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Changes that arrive while locked are not written, so the register keeps the last
                // written value until a later change comes in after the unlock or the touch ends.
                if(!progressLocked) {
                    // Channel 0 writes register index 0; any other selection writes index 1, the
                    // same mapping used by the step buttons and onStopTrackingTouch.
                    if (selectedChannel == 0) {
                        calibrator.writeRegister(0, outputSlider.getProgress());
                        progressLocked = true;
                    } else {
                        calibrator.writeRegister(1, outputSlider.getProgress());
                        progressLocked = true;
                    }

                    // This path posts its own 100 ms unlock rather than calling scheduleUnlock;
                    // for example progress changes arriving every 20 ms during a drag produce
                    // roughly one write per 100 ms.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            progressLocked = false;
                        }
                    }, 100);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Writes the final position when the finger lifts, without checking the lock, so
                // the last value reached in a drag is passed to writeRegister even if it arrived
                // while locked.
                calibrator.writeRegister(selectedChannel == 0 ? 0 : 1, outputSlider.getProgress());
            }
        });

        //Disable click sounds on the adjust buttons
        v.findViewById(R.id.finePositive).setSoundEffectsEnabled(false);
        v.findViewById(R.id.fineNegative).setSoundEffectsEnabled(false);
        v.findViewById(R.id.coarsePositive).setSoundEffectsEnabled(false);
        v.findViewById(R.id.coarseNegative).setSoundEffectsEnabled(false);

        //Refine output channel increment/decrement
        v.findViewById(R.id.coarseNegative).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The press gives a haptic tap instead of the click sound disabled above.
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    // setProgress can itself fire onProgressChanged, which writes if unlocked. The
                    // write below runs regardless and sets the lock, which the posted unlock clears.
                    outputSlider.setProgress(outputSlider.getProgress() - 25);
                    // The unlock is posted before the lock is set below, but the runnable runs
                    // later on the same looper, so it still clears the lock after this handler has
                    // finished.
                    scheduleUnlock();

                    // Progress is read back after setProgress, and SeekBar clamps to its range, so
                    // a step past an end writes the clamped value; for example at progress 10 the
                    // coarse minus step asks for -15 and 0 is written.
                    if(selectedChannel == 0){
                        calibrator.writeRegister(0, outputSlider.getProgress());
                        progressLocked = true;
                    }else{
                        calibrator.writeRegister(1, outputSlider.getProgress());
                        progressLocked = true;
                    }
                }
                // Returning false lets the button's own touch handling continue, so its pressed
                // state and click processing still take place.
                return false;
            }
        });

        //Refine output channel increment/decrement
        v.findViewById(R.id.fineNegative).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    // Steps by 1 instead of the coarse 25; the write and lock sequence is the
                    // same.
                    outputSlider.setProgress(outputSlider.getProgress() - 1);
                    scheduleUnlock();

                    if(selectedChannel == 0){
                        calibrator.writeRegister(0, outputSlider.getProgress());
                        progressLocked = true;
                    }else{
                        calibrator.writeRegister(1, outputSlider.getProgress());
                        progressLocked = true;
                    }
                }
                return false;
            }
        });

        //Refine output channel increment/decrement
        v.findViewById(R.id.coarsePositive).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    // At the top end the slider clamps to its maximum, so for example max minus 10
                    // plus 25 writes max.
                    outputSlider.setProgress(outputSlider.getProgress() + 25);
                    scheduleUnlock();

                    if(selectedChannel == 0){
                        calibrator.writeRegister(0, outputSlider.getProgress());
                        progressLocked = true;
                    }else{
                        calibrator.writeRegister(1, outputSlider.getProgress());
                        progressLocked = true;
                    }
                }
                return false;
            }
        });

        //Refine output channel increment/decrement
        v.findViewById(R.id.finePositive).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    // Fine step of 1 upward, with the same clamping at the maximum.
                    outputSlider.setProgress(outputSlider.getProgress() + 1);
                    scheduleUnlock();

                    if(selectedChannel == 0){
                        calibrator.writeRegister(0, outputSlider.getProgress());
                        progressLocked = true;
                    }else{
                        calibrator.writeRegister(1, outputSlider.getProgress());
                        progressLocked = true;
                    }
                }
                return false;
            }
        });

        //This listener starts the uBSP input zero calibration procedure
        v.findViewById(R.id.Cal_Input_Zero).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes false for this zero-point button; the full-scale button passes true.
                ByteBuffer responseBuffer = connectionManager.calInputStateCommand(false);

                // Byte order only affects multi-byte reads, so the single-byte absolute get at
                // index 2 reads the same either way; it ignores the buffer position, and a reply
                // shorter than three bytes throws IndexOutOfBoundsException.
                responseBuffer.order(ByteOrder.LITTLE_ENDIAN);

                // Only the value 0x01 at index 2 counts as success; any other value, including
                // 0x00, is reported as failure.
                if(responseBuffer.get(2)==0x01){
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                }else{
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }
            }
        });

        //This listener starts the uBSP input full scale calibration procedure
        v.findViewById(R.id.Cal_Input_Full).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ByteBuffer responseBuffer = connectionManager.calInputStateCommand(true);

                responseBuffer.order(ByteOrder.LITTLE_ENDIAN);

                if(responseBuffer.get(2)==0x01){
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                }else{
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }
            }
        });

        //This listener starts the uBSP output channel zero calibration procedure
        v.findViewById(R.id.Cal_Output_Zero).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The channel byte is 0 for the first channel and 1 for any other selection; false
                // marks the zero point.
                if(selectedChannel == 0){
                    ByteBuffer responseBuffer = connectionManager.calOutputChannelCommand(false, (byte) 0);

                    responseBuffer.order(ByteOrder.LITTLE_ENDIAN);

                    if(responseBuffer.get(2)==0x01) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    }else{
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }else{
                    ByteBuffer responseBuffer = connectionManager.calOutputChannelCommand(false, (byte) 1);

                    responseBuffer.order(ByteOrder.LITTLE_ENDIAN);

                    if(responseBuffer.get(2)==0x01) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    }else{
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }
            }
        });

        //This listener starts the uBSP output channel full scale calibration procedure
        v.findViewById(R.id.Cal_Output_Full).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the zero handler except that true requests the full-scale point.
                if(selectedChannel == 0){
                    ByteBuffer responseBuffer = connectionManager.calOutputChannelCommand(true, (byte) 0);

                    responseBuffer.order(ByteOrder.LITTLE_ENDIAN);

                    if(responseBuffer.get(2)==0x01) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    }else{
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }else{
                    ByteBuffer responseBuffer = connectionManager.calOutputChannelCommand(true, (byte) 1);

                    responseBuffer.order(ByteOrder.LITTLE_ENDIAN);

                    if(responseBuffer.get(2)==0x01) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    }else{
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }
            }
        });
        return v;
    }

    /**
     * Only request code 0 with RESULT_OK changes the channel, so a cancelled picker keeps the
     * previous selection; a missing ReturnSelected extra gives channel 0, and the byte cast keeps
     * only the low 8 bits of the returned int.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //make sure proper request and result codes are received
        if(resultCode == Activity.RESULT_OK && requestCode == 0x00){
            //Update settings based on custom selected list option
            selectedChannel = (byte)data.getIntExtra("ReturnSelected", 0x00);
            //Update labels based on available data
            refreshLabels(getView());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // onCreate runs after the fragment is attached, so getActivity() is available here, and
        // before onCreateView and onResume, which both need connectionManager.
        connectionManager = (ConnectionManager)getActivity().getApplication();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Closes any soft keyboard open on this window once the fragment's view and activity
        // exist.
        hideKeyboard();
    }

    @Override
    public void onResume(){
        super.onResume();

        // A missing DEVICE_NAME counts as no connected device, and the fragment leaves through the
        // parent activity declared for this one; otherwise the labels are reloaded so values that
        // changed in deviceProperties while the fragment was paused are shown.
        if(connectionManager.deviceProperties.get("DEVICE_NAME") == null){
            //no connected device, navigate away
            NavUtils.navigateUpFromSameTask(getActivity());
        }else{
            refreshLabels(getView());
        }
    }
}
