/*
 * Drives a calibration screen for a device with two inputs and two outputs. updateCalibrationViews
 * reads the device settings from the application-wide connection manager and fills in the channel
 * names and the zero and full-scale instructions for the chosen input and output channels. It runs
 * when the view is built, on every resume and after a channel is picked in the list activity. A
 * slider and four step buttons write the output value to the shared calibrationDriver for the
 * chosen output channel, with sliderBusy and a Handler spacing out the writes. The zero and full
 * buttons send calibration commands and broadcast whether the device reported success.
 */
package com.galtatec.calibration21;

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
 * Depends on the hosting activity's Application being the connection manager, since onCreate casts
 * it to that type before any view work happens.
 */
public class DtCalibrationFragment extends Fragment {

    /**
     * Cached copies of the device settings, overwritten from connectionManager.deviceProperties
     * each time updateCalibrationViews runs. Any non-zero opMode locks the input selection to
     * index 0, and opMode 1 also locks the output selection to index 0.
     */
    private byte opMode;
    private byte inputType=0;
    private byte inputType2=0;
    private byte ioutTypeCh1=0;
    private byte voutTypeCh1 =0;
    private byte ioutTypeCh2 =0;
    private byte voutTypeCh2 =0;
    /**
     * Index of the output channel being adjusted. It picks the register index the slider and step
     * buttons write and the channel byte the output zero and full buttons send. It is set from the
     * list activity result and may be reset to 0 by the operating mode.
     */
    private int outputChannel=0;
    /**
     * Index of the input channel to calibrate: 0 and 1 pick a single channel, and 2 picks both,
     * which switches the calibration buttons to the combined command and the instructions to a
     * two-line form. It is also the index into the channel name array.
     */
    private int inputChannel=0;
    /**
     * Set in onCreate from the hosting Application, so every method that reads it relies on
     * onCreate having run first.
     */
    private ConnectionManager connectionManager;
    /**
     * Bound to the looper of the thread that constructs the fragment; the delayed tasks that clear
     * sliderBusy run there.
     */
    private final Handler handler = new Handler();
    //make globally accessable
    public static final ChannelConfig calibrationDriver = new ChannelConfig();
    /**
     * True while slider writes are paused. The slider listener and the four step buttons set it,
     * and it is cleared 100 ms later.
     */
    private boolean sliderBusy=false;
    /**
     * Posted by the four step buttons. Each press posts it again, so several copies can be pending
     * at once, and the first one to run clears the flag.
     */
    private final Runnable clearSliderBusy = new Runnable(){
        @Override
        public void run() {
            sliderBusy = false;
        }
    };

    /**
     * Uses the window token of the fragment's root view, so the view must already exist; that is
     * why it is called from onActivityCreated and not from onCreate.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Reads the device settings and rewrites every calibration label under v: the input type, the
     * input zero and full instructions, the output type, the output zero and full instructions and
     * both channel names. Depending on the operating mode it may also reset inputChannel or
     * outputChannel to 0 and enable or disable the channel selectors.
     */
    private void updateCalibrationViews(View v){
        // Each property is unboxed from Byte, so each of these keys must hold a non-null Byte
        // value or the unboxing throws a NullPointerException.
        opMode=(Byte)connectionManager.deviceProperties.get("OP_MODE");
        inputType=(Byte)connectionManager.deviceProperties.get("INPUT_TYPE");
        inputType2=(Byte)connectionManager.deviceProperties.get("INPUT_TYPE2");
        ioutTypeCh1=(Byte)connectionManager.deviceProperties.get("IOUT_TYPE_CH1");
        voutTypeCh1 =(Byte)connectionManager.deviceProperties.get("VOUT_TYPE_CH1");
        ioutTypeCh2=(Byte)connectionManager.deviceProperties.get("IOUT_TYPE_CH2");
        voutTypeCh2 =(Byte)connectionManager.deviceProperties.get("VOUT_TYPE_CH2");
        Resources res = getResources();
        String[] inputTextArray = res.getStringArray(R.array.Input_Type_TTx36);
        TextView CalInputType = (TextView) v.findViewById(R.id.CalInputType);
        RelativeLayout inputSelectButton=  (RelativeLayout) v.findViewById(R.id.Input_Select_Button);
        // This reset happens before the channel index is used below, so a stale choice of 1 or 2
        // does not reach the texts built in this method or the commands sent afterwards.
        if(opMode!=0){
            inputChannel=0;
            inputSelectButton.setEnabled(false);
        }
        else{
            inputSelectButton.setEnabled(true);
        }
        RelativeLayout outputSelectButton=  (RelativeLayout) v.findViewById(R.id.Output_Select_Button);
        // Only operating mode 1 locks the output selector; other non-zero modes still allow
        // choosing the second output while the input stays locked.
        if(opMode==1) {
            outputChannel=0;
            outputSelectButton.setEnabled(false);
        }
        else{
            outputSelectButton.setEnabled(true);
        }
        // Index 2 means both channels, so the type label then shows both types on two lines.
        if(inputChannel ==0) {
            CalInputType.setText(inputTextArray[inputType]);
        }
        else if(inputChannel ==1) {
            CalInputType.setText(inputTextArray[inputType2]);
        }
        else{
            CalInputType.setText("Ch. 1: " +inputTextArray[inputType] + "\nCh. 2: " + inputTextArray[inputType2]);
        }
        TextView zeroInputTV=(TextView) v.findViewById(R.id.Cal_Input_Zero_TextView);
        TextView fullInputTV=(TextView) v.findViewById(R.id.Cal_Input_Full_TextView);
        String zeroText=null;
        String fullText=null;
        String channel=null;
        Byte inputType_inUse=null;
        // For a single channel this picks the type and terminal label; when inputChannel is 2
        // these values are replaced inside the loop further down.
        if(inputChannel==0) {
            inputType_inUse=inputType;
            channel= "input channel 1 (TB1)";
        }
        else {
            inputType_inUse=inputType2;
            channel= "input channel 2 (TB3)";
        }

        if(inputChannel !=2) {
            // The switch unboxes the Byte. Types 1 to 6 have their own ranges, and the default
            // covers type 0 and any other value with the −20 to 20 mA range. For example, type 2
            // on index 0 gives the 4 mA zero text and the 20 mA full text for TB1.
            switch (inputType_inUse) {
                default:
                    zeroText = String.format(Locale.getDefault(), "Connect a precise current of −20 milliamps to %s before starting calibration.", channel);
                    fullText = String.format(Locale.getDefault(),  "Connect a precise current of 20 milliamps to %s before starting calibration.", channel);
                    break;
                case 1:
                    zeroText = String.format(Locale.getDefault(), "Connect a precise current of 0 milliamps to %s before starting calibration.", channel);
                    fullText = String.format(Locale.getDefault(), "Connect a precise current of 20 milliamps to %s before starting calibration.", channel);
                    break;
                case 2:
                    zeroText = String.format(Locale.getDefault(), "Connect a precise current of 4 milliamps to %s before starting calibration.", channel);
                    fullText = String.format(Locale.getDefault(), "Connect a precise current of 20 milliamps to %s before starting calibration.", channel);
                    break;
                case 3:
                    zeroText = String.format(Locale.getDefault(), "Connect a precise current of 0 milliamps to %s before starting calibration.", channel);
                    fullText = String.format(Locale.getDefault(), "Connect a precise current of 11.17 milliamps to %s before starting calibration.", channel);
                    break;
                case 4:
                    zeroText = String.format(Locale.getDefault(), "Connect a precise current of −1 milliamp to %s before starting calibration.", channel);
                    fullText = String.format(Locale.getDefault(), "Connect a precise current of 1 milliamp to %s before starting calibration.", channel);
                    break;
                case 5:
                    zeroText = String.format(Locale.getDefault(), "Connect a precise voltage of −500 millivolts to %s before starting calibration.", channel);
                    fullText = String.format(Locale.getDefault(), "Connect a precise voltage of 500 millivolts to %s before starting calibration.", channel);
                    break;
                case 6:
                    zeroText = String.format(Locale.getDefault(), "Connect a precise voltage of 0 millivolts to %s before starting calibration.", channel);
                    fullText = String.format(Locale.getDefault(), "Connect a precise voltage of 500 millivolts to %s before starting calibration.", channel);
                    break;

            }
        }
        else{
            // Both channels: the strings start empty and the loop appends one line per channel,
            // channel 1 first, each ending in a newline. With type 1 on channel 1 and type 5 on
            // channel 2, the zero text reads 0 milliamps for TB1 followed by −500 millivolts for
            // TB3.
            fullText = "";
            zeroText = "";
            for (int i = 0; i<2; i++) {
                if (i==0) {
                    inputType_inUse=inputType;
                    channel= "input channel 1 (TB1)";
                }
                else if (i==1) {
                    inputType_inUse=inputType2;
                    channel= "input channel 2 (TB3)";
                }
                switch (inputType_inUse) {
                    default:
                        zeroText += String.format(Locale.getDefault(), "Connect a precise current of −20 milliamps to %s before starting calibration.\n", channel);
                        fullText += String.format(Locale.getDefault(),  "Connect a precise current of 20 milliamps to %s before starting calibration.\n", channel);
                        break;
                    case 1:
                        zeroText += String.format(Locale.getDefault(), "Connect a precise current of 0 milliamps to %s before starting calibration.\n", channel);
                        fullText += String.format(Locale.getDefault(), "Connect a precise current of 20 milliamps to %s before starting calibration.\n", channel);
                        break;
                    case 2:
                        zeroText += String.format(Locale.getDefault(), "Connect a precise current of 4 milliamps to %s before starting calibration.\n", channel);
                        fullText += String.format(Locale.getDefault(), "Connect a precise current of 20 milliamps to %s before starting calibration.\n", channel);
                        break;
                    case 3:
                        zeroText += String.format(Locale.getDefault(), "Connect a precise current of 0 milliamps to %s before starting calibration.\n", channel);
                        fullText += String.format(Locale.getDefault(), "Connect a precise current of 11.17 milliamps to %s before starting calibration.\n", channel);
                        break;
                    case 4:
                        zeroText += String.format(Locale.getDefault(), "Connect a precise current of −1 milliamp to %s before starting calibration.\n", channel);
                        fullText += String.format(Locale.getDefault(), "Connect a precise current of 1 milliamp to %s before starting calibration.\n", channel);
                        break;
                    case 5:
                        zeroText += String.format(Locale.getDefault(), "Connect a precise voltage of −500 millivolts to %s before starting calibration.\n", channel);
                        fullText += String.format(Locale.getDefault(), "Connect a precise voltage of 500 millivolts to %s before starting calibration.\n", channel);
                        break;
                    case 6:
                        zeroText += String.format(Locale.getDefault(), "Connect a precise voltage of 0 millivolts to %s before starting calibration.\n", channel);
                        fullText += String.format(Locale.getDefault(), "Connect a precise voltage of 500 millivolts to %s before starting calibration.\n", channel);
                        break;

                }
            }
        }
        zeroInputTV.setText(zeroText);
        fullInputTV.setText(fullText);
        TextView zeroOutputTV=(TextView) v.findViewById(R.id.Cal_Output_Zero_TextView);
        TextView fullOutputTV=(TextView) v.findViewById(R.id.Cal_Output_Full_TextView);
        // Output index 0 reads the first channel's output types and index 1 the second's. A
        // positive current type takes precedence over the voltage type: the current labels are
        // used and the type label indexes the current options array by the raw current type.
        if(outputChannel==0) {
            if(ioutTypeCh1>0||(ioutTypeCh1 >0&&voutTypeCh1 <4)) {
                zeroText = res.getString(R.string.Cal_Adj_Output_Text_ZERO_4mA);
                fullText = res.getString(R.string.Cal_Adj_Output_Text_FULL_20mA);
                String[] outputTextArray = res.getStringArray(R.array.uBSP_IOUT_Options);
                TextView outputType = (TextView) v.findViewById(R.id.CalOutputType);
                outputType.setText(outputTextArray[ioutTypeCh1]);
            }
            else{
                // Voltage types 0 to 3 each set their own zero and full text; type 4 has no case
                // here and is handled by the disabled check after this branch.
                switch(voutTypeCh1) {
                    case 0:
                        zeroText = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        fullText = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case 1:
                        zeroText = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        fullText = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                    case 2:
                        zeroText = res.getString(R.string.Cal_Adj_Output_Text_ZERO);
                        fullText = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case 3:
                        zeroText = res.getString(R.string.Cal_Adj_Output_Text_ZERO_Neg10V);
                        fullText = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);

                        break;

                }
                // The type label indexes the voltage options by the raw voltage type, so the array
                // needs an entry for every type the device can report, including 4.
                String[] outputTextArray = res.getStringArray(R.array.uBSP_VOUT_Options);
                TextView outputType = (TextView) v.findViewById(R.id.CalOutputType);
                outputType.setText(outputTextArray[voutTypeCh1]);
            }
            // Current type 0 with voltage type 4 means the output is off; this check runs after
            // both branches, so it overrides whatever text they chose.
            if (ioutTypeCh1 ==0&&voutTypeCh1 ==4){
                zeroText  = res.getString(R.string.Cal_Adj_Output_Disabled);
                fullText  = res.getString(R.string.Cal_Adj_Output_Disabled);
            }
        }
        else if(outputChannel==1) {
            // Same selection as for output index 0, using the second channel's current and voltage
            // types.
            if(ioutTypeCh2>0||(ioutTypeCh2 >0&&voutTypeCh2 <4)) {
                zeroText = res.getString(R.string.Cal_Adj_Output_Text_ZERO_4mA);
                fullText = res.getString(R.string.Cal_Adj_Output_Text_FULL_20mA);
                String[] outputTextArray = res.getStringArray(R.array.uBSP_IOUT_Options);
                TextView outputType = (TextView) v.findViewById(R.id.CalOutputType);
                outputType.setText(outputTextArray[ioutTypeCh2]);
            }
            else{
                switch(voutTypeCh2) {
                    case 0:
                        zeroText = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        fullText = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case 1:
                        zeroText = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        fullText = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                    case 2:
                        zeroText = res.getString(R.string.Cal_Adj_Output_Text_ZERO);
                        fullText = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case 3:
                        zeroText = res.getString(R.string.Cal_Adj_Output_Text_ZERO_Neg10V);
                        fullText = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);

                        break;

                }
                String[] outputTextArray = res.getStringArray(R.array.uBSP_VOUT_Options);
                TextView outputType = (TextView) v.findViewById(R.id.CalOutputType);
                outputType.setText(outputTextArray[voutTypeCh2]);
            }
            if (ioutTypeCh2 ==0&&voutTypeCh2 ==4){
                zeroText  = res.getString(R.string.Cal_Adj_Output_Disabled);
                fullText  = res.getString(R.string.Cal_Adj_Output_Disabled);
            }
        }

        zeroOutputTV.setText(zeroText);
        fullOutputTV.setText(fullText);
        // Both channel labels index the same string array, so inputChannel and outputChannel must
        // each be a valid index into it.
        String[] channelOptions = res.getStringArray(R.array.Input_Channel_Selection_DT);
        TextView ChannelSelect = (TextView) v.findViewById(R.id.Input_Select_TextView);
        ChannelSelect.setText(channelOptions[inputChannel]);
        ChannelSelect = (TextView) v.findViewById(R.id.Output_Select_TextView);
        ChannelSelect.setText(channelOptions[outputChannel]);

}

    /**
     * Gives a touchable layout button-like feedback. It paints the highlight on press and white on
     * release, on moving out or on cancel, and returns true only for ACTION_UP when the finger
     * lifts inside the view, which the callers treat as a click. Every other action returns false.
     */
    private boolean handleTouchHighlight(View v,MotionEvent event){
        boolean returnVal=false;
        int action = event.getActionMasked();
        // Full alpha in the top byte, so the highlight is opaque.
        int buttonHighlightColor=0xFF33CCFF;
        switch(action) {
            case (MotionEvent.ACTION_DOWN) :

                    v.setBackgroundColor(buttonHighlightColor);
                return false;
            case (MotionEvent.ACTION_POINTER_DOWN):
                v.setBackgroundColor(buttonHighlightColor);
                return false;
            case (MotionEvent.ACTION_POINTER_UP):
                v.setBackgroundColor(Color.WHITE);
                return false;
            case (MotionEvent.ACTION_UP) :

                v.setBackgroundColor(Color.WHITE);
                // The bounds are in the parent's coordinates while getX and getY are relative to
                // the view, so adding getLeft and getTop puts the touch in the same space. For a
                // view at left 100 that is 200 wide, a lift at x 150 gives 250, inside 100 to 300;
                // a lift at x 250 gives 350, outside, so no click.
                Rect bounds = new Rect(v.getLeft(), v.getTop(), v.getRight(),
                        v.getBottom());
                int eventX = v.getLeft()+(int) event.getX();
                int eventY = v.getTop()+(int) event.getY();
                returnVal=bounds.contains(eventX, eventY);
                return returnVal;
                //End of touch, check to see if finger is still inside of the button. this is go back and unclick it like a button
            case (MotionEvent.ACTION_MOVE) :
                // Dragging outside only removes the highlight; moving back in does not restore it,
                // but the final ACTION_UP still counts if it lands inside.
                bounds = new Rect(v.getLeft(), v.getTop(), v.getRight(),
                        v.getBottom());
                eventX = v.getLeft()+(int) event.getX();
                eventY = v.getTop()+(int) event.getY();
                //if finger leaves the view, reverse the highlighting
                if(!bounds.contains(eventX, eventY)){
                    v.setBackgroundColor(Color.WHITE);
                }
                return false;
            case (MotionEvent.ACTION_CANCEL) :
                v.setBackgroundColor(Color.WHITE);
                return false;
            default :
                return false;
        }
    }

    /**
     * Receivers must listen for the action "com.galtatec.intent.STATUS" and read the text from the
     * "STATUS" extra.
     */
    private void broadcastStatus(String message){
        Intent intent;
        intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", message);
        // Goes out through the hosting activity, so getActivity must be non-null when this runs.
        getActivity().sendBroadcast(intent);
    }

    /**
     * Inflates the layout, fills the labels when a device is known and wires every control.
     * connectionManager must already be set by onCreate. When DEVICE_NAME is absent the labels
     * stay unfilled, and onResume then leaves the screen before they are needed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_dt_calibration, container, false);
        if(connectionManager.deviceProperties.get("DEVICE_NAME")!=null)
            updateCalibrationViews(v);
        RelativeLayout inputSelectButton=  (RelativeLayout) v.findViewById(R.id.Input_Select_Button);
        // The select buttons use the highlight helper instead of a click listener; returning true
        // from onTouch keeps the rest of the gesture coming to this listener, so ACTION_UP is
        // seen.
        inputSelectButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleTouchHighlight(v, event)) {
                    v.performClick();
                    Intent intent;
                    intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Channel_Selection_DT);
                    intent.putExtra("SelectedItem", inputChannel);
                    intent.putExtra("Header", ("Input Channel Options"));
                    // Request code 0 marks an input choice and 1 an output choice, and
                    // onActivityResult uses them to decide which field to update. The list
                    // activity receives the array to show and the current selection.
                    startActivityForResult(intent, 0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }

                return true;
            }
        });
        RelativeLayout outputSelectButton=  (RelativeLayout) v.findViewById(R.id.Output_Select_Button);
        outputSelectButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleTouchHighlight(v, event)) {
                    v.performClick();
                    Intent intent;
                    intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Output_Channel_Selection);
                    intent.putExtra("SelectedItem", outputChannel);
                    intent.putExtra("Header", ("Output Channel Options"));
                    startActivityForResult(intent, 1);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }

                return true;
            }
        });
        // Declared final so the inner listeners and the delayed tasks can read its progress.
        final SeekBar slider=(SeekBar)v.findViewById(R.id.OutputSlider);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser){
                // Throttles slider writes to at most one per 100 ms. The first change sends the
                // current progress and sets sliderBusy; the posted runnable clears the flag and
                // sends the latest progress if it moved in the meantime.
                if (!sliderBusy) {
                    // fromUser is not checked, so progress changes made by the step buttons
                    // through setProgress also arrive here.
                    if (outputChannel == 0) {
                        calibrationDriver.writeRegister(0, slider.getProgress());
                        sliderBusy = true;
                    } else {
                        calibrationDriver.writeRegister(1, slider.getProgress());
                        sliderBusy = true;
                    }
                    // The value sent now is remembered so the delayed task can tell whether the
                    // slider moved. For example, 500 is sent at 0 ms, moves to 520 and 530 within
                    // the next 100 ms are ignored, and at 100 ms the task clears the flag and
                    // sends 530.
                    final int sent = slider.getProgress();
                    // The task reads outputChannel when it runs, so a channel switch within those
                    // 100 ms sends the catch-up value to the newly chosen channel.
                    handler.postDelayed(new Runnable(){
                        @Override
                        public void run() {
                            sliderBusy = false;
                            if (slider.getProgress() != sent)
                                calibrationDriver.writeRegister(outputChannel == 0 ? 0 : 1, slider.getProgress());
                        }
                    },100);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar){

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar){

            }
        });

        // Button click sounds are turned off; the buttons give haptic feedback on press instead.
        v.findViewById(R.id.finePositive).setSoundEffectsEnabled(false);
        v.findViewById(R.id.fineNegative).setSoundEffectsEnabled(false);
        v.findViewById(R.id.coarsePositive).setSoundEffectsEnabled(false);
        v.findViewById(R.id.coarseNegative).setSoundEffectsEnabled(false);

        // Coarse step down by 25. The write happens on ACTION_UP, not on press, and it is made
        // whether or not sliderBusy is set; the flag is then set so that slider-driven writes
        // pause for 100 ms.
        v.findViewById(R.id.coarseNegative).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN ) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if (event.getAction() == MotionEvent.ACTION_UP ) {
                    // SeekBar clamps progress to its range and the write reads the progress back,
                    // so the clamped value is sent: from 10 this step gives 0, not −15.
                    slider.setProgress(slider.getProgress()-25);
                    if (outputChannel == 0) {
                        calibrationDriver.writeRegister(0, slider.getProgress());
                        sliderBusy = true;
                    } else {
                        calibrationDriver.writeRegister(1, slider.getProgress());
                        sliderBusy = true;
                    }
                    handler.postDelayed(clearSliderBusy, 100);
                }
                // Returning false leaves the event to the view's own handling as well.
                return false;
            }
        });
        // Fine step down by 1, otherwise the same as the coarse button above.
        v.findViewById(R.id.fineNegative).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN ) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if (event.getAction() == MotionEvent.ACTION_UP ) {
                    slider.setProgress(slider.getProgress()-1);
                    if (outputChannel == 0) {
                        calibrationDriver.writeRegister(0, slider.getProgress());
                        sliderBusy = true;
                    } else {
                        calibrationDriver.writeRegister(1, slider.getProgress());
                        sliderBusy = true;
                    }
                    handler.postDelayed(clearSliderBusy, 100);
                }
                return false;
            }
        });
        // Coarse step up by 25; the bar clamps the result at its maximum, and that value is the
        // one written.
        v.findViewById(R.id.coarsePositive).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN ) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if (event.getAction() == MotionEvent.ACTION_UP ) {
                    slider.setProgress(slider.getProgress()+25);
                    if (outputChannel == 0) {
                        calibrationDriver.writeRegister(0, slider.getProgress());
                        sliderBusy = true;
                    } else {
                        calibrationDriver.writeRegister(1, slider.getProgress());
                        sliderBusy = true;
                    }
                    handler.postDelayed(clearSliderBusy, 100);
                }
                return false;
            }
        });
        // Fine step up by 1, otherwise the same as the coarse up button.
        v.findViewById(R.id.finePositive).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN ) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if (event.getAction() == MotionEvent.ACTION_UP ) {
                    slider.setProgress(slider.getProgress()+1);
                    if (outputChannel == 0) {
                        calibrationDriver.writeRegister(0, slider.getProgress());
                        sliderBusy = true;
                    } else {
                        calibrationDriver.writeRegister(1, slider.getProgress());
                        sliderBusy = true;
                    }
                    handler.postDelayed(clearSliderBusy, 100);
                }
                return false;
            }
        });
        // Zero-point calibration of the chosen input. The zero button passes false and the full
        // button true; for a single channel the channel index goes in the second argument, and for
        // both channels the combined command is sent with 0. The returned buffer is used at once,
        // so a null return would throw when its byte order is set.
        View inputZero = v.findViewById(R.id.Cal_Input_Zero);
        inputZero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 ByteBuffer calResult;
                if(inputChannel ==0) {
                    calResult = connectionManager.calInputChannelCommand(false,(byte)0);
                }
                else if(inputChannel ==1) {
                    calResult = connectionManager.calInputChannelCommand(false,(byte)1);
                }
                else{
                    calResult =connectionManager.calDtInputsCommand(false,(byte)0);
                }
                calResult.order(ByteOrder.LITTLE_ENDIAN);//Be conscious of correct byte  order
                byte calResultValue=calResult.get(2);//the acknowledge byte of the reply tells success or failure.
                // Only a value of exactly 1 counts as success; any other value, including 0,
                // broadcasts the failure text.
                if(calResultValue ==1){
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                }
                else{
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }
           }
        });

        // Same as the zero calibration above, but passes true to the commands.
        View inputFull = v.findViewById(R.id.Cal_Input_Full);
        inputFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ByteBuffer calResult;
                if(inputChannel ==0) {
                    calResult = connectionManager.calInputChannelCommand(true,(byte)0);
                }
                else if(inputChannel ==1) {
                    calResult = connectionManager.calInputChannelCommand(true,(byte)1);
                }
                else{
                    calResult =connectionManager.calDtInputsCommand(true,(byte)0);
                }
                calResult.order(ByteOrder.LITTLE_ENDIAN);//Be conscious of correct byte  order
                byte calResultValue=calResult.get(2);//the acknowledge byte of the reply tells success or failure.
                if(calResultValue ==1){
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                }
                else{
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }
            }
        });


        // Output zero calibration. Only index 0 sends channel byte 0; any other outputChannel
        // value sends the command for channel byte 1.
        View outputZero = v.findViewById(R.id.Cal_Output_Zero);
        outputZero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ByteBuffer calResult;
                if(outputChannel ==0) {
                        calResult =connectionManager.calOutputChannelCommand(false,(byte)0);
                    calResult.order(ByteOrder.LITTLE_ENDIAN);//Be conscious of correct byte  order
                    byte calResultValue=calResult.get(2);//the acknowledge byte of the reply tells success or failure.
                    if(calResultValue ==1){
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    }
                    else{
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }
                else {
                    calResult =connectionManager.calOutputChannelCommand(false,(byte)1);
                    calResult.order(ByteOrder.LITTLE_ENDIAN);//Be conscious of correct byte  order
                    byte calResultValue=calResult.get(2);//the acknowledge byte of the reply tells success or failure.
                    if(calResultValue ==1){
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    }
                    else{
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }
            }
        });
        // Output full calibration, the same as the zero handler above but passing true.
        View outputFull = v.findViewById(R.id.Cal_Output_Full);
        outputFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ByteBuffer calResult;
                if(outputChannel ==0) {
                        calResult = connectionManager.calOutputChannelCommand(true,(byte)0);
                        calResult.order(ByteOrder.LITTLE_ENDIAN);//Be conscious of correct byte  order
                        byte calResultValue=calResult.get(2);//the acknowledge byte of the reply tells success or failure.
                        if(calResultValue ==1){
                            broadcastStatus(getResources().getString(R.string.Cal_Success));
                        }
                        else{
                            broadcastStatus(getResources().getString(R.string.Cal_Fail));
                        }
                }
                else {
                        calResult = connectionManager.calOutputChannelCommand(true,(byte)1);
                        calResult.order(ByteOrder.LITTLE_ENDIAN);//Be conscious of correct byte  order
                        byte calResultValue=calResult.get(2);//the acknowledge byte of the reply tells success or failure.
                        if(calResultValue ==1){
                            broadcastStatus(getResources().getString(R.string.Cal_Success));
                        }
                        else{
                            broadcastStatus(getResources().getString(R.string.Cal_Fail));
                        }
                }
            }
        });

        return v;
    }

    /**
     * Applies a choice returned by the list activity and redraws the labels. A cancelled result
     * leaves both channels as they were, and a missing extra counts as 0. updateCalibrationViews
     * may still reset the new choice when the operating mode locks that selector.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                // The returned position is narrowed to a byte before being stored in the int
                // field; list positions 0 to 2 pass through unchanged.
                inputChannel = (byte)data.getIntExtra("ReturnSelected", 0);
                updateCalibrationViews(getView());
            }
            if (requestCode == 1) {
                outputChannel = (byte)data.getIntExtra("ReturnSelected", 0);

                updateCalibrationViews(getView());
            }
        }
    }

    /**
     * Runs before onCreateView, so connectionManager is ready when the view is built. The cast
     * only succeeds if the app declares the connection manager as its Application class.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        connectionManager = (ConnectionManager) getActivity().getApplication();

    }
    /**
     * By this point the view exists, so hideKeyboard can read its window token.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        hideKeyboard();
    }
    /**
     * Checked on every return to the screen. With no device name the screen is left for its parent
     * activity; otherwise the labels are refreshed so that settings changed elsewhere show up.
     */
    @Override
    public void onResume() {


        super.onResume();
        if(connectionManager.deviceProperties.get("DEVICE_NAME")==null) {

            NavUtils.navigateUpFromSameTask(getActivity());
        }
        else {
            updateCalibrationViews(getView());
        }
    }
}
