/*
 * Drives a calibration screen for a connected device: it reads cached type codes from the
 * application-wide ConnectionManager to label the input and output calibration steps, lets the
 * user pick an output channel through a list activity, and sends output values and calibration
 * commands for that channel. The field selectedChannel routes every slider and button write and
 * picks which labels refreshLabels shows. onCreate must run before onCreateView and onResume,
 * because both read connectionManager. Calibration results are reported by broadcasting a status
 * string, not by changing this view.
 */
package com.galtatec.calibration13;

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

public class CalibrationFragment extends Fragment {

    /**
     * Static, so every instance of this fragment shares one writer; writeWord gets a target index
     * (0, 1 or 4 here, chosen from selectedChannel) and the slider value.
     */
    public static final ConfigSync outputWriter = new ConfigSync();
    /**
     * Set in onCreate from the Application object and null until then, so nothing that reads it
     * may run earlier.
     */
    private ConnectionManager connectionManager;
    /**
     * Input and output type codes are copied from deviceProperties by refreshLabels; they index
     * string arrays, so each must be a valid non-negative index into its array.
     */
    private byte inputType = 0;
    /**
     * Values 0 and 1 pick the two output channels; any other value picks the combined output path.
     * Only onActivityResult changes it.
     */
    private int selectedChannel = 0;
    private byte outputType, iOutTypeCh1, vOutTypeCh1,iOutTypeCh2, vOutTypeCh2;
    private short mode = 0;
    private boolean busy = false;
    /**
     * Created with no Looper argument, so its posted runnables run on the looper of the thread
     * that constructed the fragment.
     */
    private final Handler handler = new Handler();
    /**
     * True for the 100 ms after a slider write; while it is set, onProgressChanged sends nothing.
     */
    private boolean sliderBusy = false;

    /**
     * Needs the view to exist, since getView() supplies the window token; onActivityCreated meets
     * this because it follows onCreateView.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Reloads the type codes from the device properties and rewrites the type names and
     * instruction texts for the current selectedChannel; the root view is passed in so it also
     * works before getView() is set.
     */
    private void refreshLabels(View theView)
    {
        // Each cast unboxes a Byte, so a missing key throws NullPointerException and a value of
        // another type throws ClassCastException.
        inputType = (Byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        iOutTypeCh1 = (Byte) connectionManager.deviceProperties.get("IOUT_TYPE_CH1");
        vOutTypeCh1 = (Byte) connectionManager.deviceProperties.get("VOUT_TYPE_CH1");
        iOutTypeCh2 = (Byte) connectionManager.deviceProperties.get("IOUT_TYPE_CH2");
        vOutTypeCh2 = (Byte) connectionManager.deviceProperties.get("VOUT_TYPE_CH2");
        outputType = (Byte) connectionManager.deviceProperties.get("OUTPUT_TYPE");

        String[] inputOptionArray, outputOptionArray;
        Resources resources = getResources();
        String zeroText = "";
        String fullText = "";

        // inputType indexes this array directly, so a code outside the array's length throws
        // ArrayIndexOutOfBoundsException.
        inputOptionArray = resources.getStringArray(R.array.Input_Type_uB47);
        ((TextView) theView.findViewById(R.id.CalInputType)).setText(inputOptionArray[inputType]);
        TextView CalInputZero = (TextView) theView.findViewById(R.id.Cal_Input_Zero_TextView);
        TextView CalInputFull = (TextView) theView.findViewById(R.id.Cal_Input_Full_TextView);
        // Each of the six known input types gets its own full-scale voltage, and zero is 0.0
        // millivolts for all of them. An unknown code falls to default and leaves both instruction
        // texts empty.
        switch (inputType)
        {
            case (0):
                zeroText = "Connect a precise voltage of 0.0 millivolts to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                fullText = "Connect a precise voltage of 39.132 millivolts to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                break;
            case (1):
                zeroText = "Connect a precise voltage of 0.0 millivolts to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                fullText = "Connect a precise voltage of 52.410 millivolts to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                break;
            case (2):
                zeroText = "Connect a precise voltage of 0.0 millivolts to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                fullText = "Connect a precise voltage of 20.255 millivolts to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                break;
            case (3):
                zeroText = "Connect a precise voltage of 0.0 millivolts to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                fullText = "Connect a precise voltage of 20.222 millivolts to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                break;
            case (4):
                zeroText = "Connect a precise voltage of 0.0 millivolts to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                fullText = "Connect a precise voltage of 17.947 millivolts to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                break;
            case (5):
                zeroText = "Connect a precise voltage of 0.0 millivolts to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                fullText = "Connect a precise voltage of 72.603 millivolts to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                break;
            default:
                break;
        }

        CalInputZero.setText(zeroText);
        CalInputFull.setText(fullText);

        TextView CalOutputZero = (TextView) theView.findViewById(R.id.Cal_Output_Zero_TextView);
        TextView CalOutputFull = (TextView) theView.findViewById(R.id.Cal_Output_Full_TextView);

        // The channel 0 and channel 1 branches mirror each other, differing only in which pair of
        // type codes they read, and both hide the output note.
        if (selectedChannel == 0) {
            // Because && binds tighter than ||, this branch is taken whenever iOutTypeCh1 is above
            // zero, whatever vOutTypeCh1 holds. Example: iOutTypeCh1 = 0 and vOutTypeCh1 = 3 lands
            // in the else branch and picks the Cal_Adj_Output_Text_ZERO_Neg10V text.
            if (iOutTypeCh1 > 0 || iOutTypeCh1 > 0 && vOutTypeCh1 < 4)
            {

                zeroText = resources.getString(R.string.Cal_Adj_Output_Text_ZERO_4mA);
                fullText = resources.getString(R.string.Cal_Adj_Output_Text_FULL_20mA);
                outputOptionArray = resources.getStringArray(R.array.uBSP_IOUT_Options);
                ((TextView) theView.findViewById(R.id.CalOutputType)).setText(outputOptionArray[iOutTypeCh1]);
            }
            else
            {
                // A voltage code outside 0 to 3 leaves zeroText and fullText holding the input
                // texts set above.
                switch (vOutTypeCh1) {
                    case (0):
                        zeroText = resources.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        fullText = resources.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case (1):
                        zeroText = resources.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        fullText = resources.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                    case (2):
                        zeroText = resources.getString(R.string.Cal_Adj_Output_Text_ZERO);
                        fullText = resources.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case (3):
                        zeroText = resources.getString(R.string.Cal_Adj_Output_Text_ZERO_Neg10V);
                        fullText = resources.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                    default:
                        break;
                }
                outputOptionArray = resources.getStringArray(R.array.uBSP_VOUT_Options);
                ((TextView) theView.findViewById(R.id.CalOutputType)).setText(outputOptionArray[vOutTypeCh1]);
            }
            ((TextView) theView.findViewById(R.id.CalOutputNote)).setVisibility(View.INVISIBLE);
        }
        else if (selectedChannel == 1)
        {
            // Same rule as channel 0: any iOutTypeCh2 above zero selects the current labels.
            if (iOutTypeCh2 > 0 || iOutTypeCh2 > 0 && vOutTypeCh2 < 4)
            {
                zeroText = resources.getString(R.string.Cal_Adj_Output_Text_ZERO_4mA);
                fullText = resources.getString(R.string.Cal_Adj_Output_Text_FULL_20mA);
                outputOptionArray = resources.getStringArray(R.array.uBSP_IOUT_Options);
                ((TextView) theView.findViewById(R.id.CalOutputType)).setText(outputOptionArray[iOutTypeCh2]);
            }
            else
            {

                switch (vOutTypeCh2) {

                    case (0):
                        zeroText = resources.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        fullText = resources.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case (1):
                        zeroText = resources.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        fullText = resources.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                    case (2):
                        zeroText = resources.getString(R.string.Cal_Adj_Output_Text_ZERO);
                        fullText = resources.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case (3):
                        zeroText = resources.getString(R.string.Cal_Adj_Output_Text_ZERO_Neg10V);
                        fullText = resources.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                    default:
                        break;
                }

                outputOptionArray = resources.getStringArray(R.array.uBSP_VOUT_Options);
                ((TextView) theView.findViewById(R.id.CalOutputType)).setText(outputOptionArray[vOutTypeCh2]);
            }
            ((TextView) theView.findViewById(R.id.CalOutputNote)).setVisibility(View.INVISIBLE);
        }
        else
        {
            // Any channel other than 0 or 1 is labeled from OUTPUT_TYPE and shows the output note;
            // only codes 0 and 1 have their own texts.
            switch (outputType) {

                case (0):
                    zeroText = resources.getString(R.string.Cal_Adj_Output_Text_ZERO);
                    fullText = resources.getString(R.string.Cal_Adj_Output_Text_FULL);
                    break;
                case (1):
                    zeroText = resources.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                    fullText = resources.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                    break;
                default:
                    break;
            }
            outputOptionArray = resources.getStringArray(R.array.Output_Type_UB);
            ((TextView) theView.findViewById(R.id.CalOutputType)).setText(outputOptionArray[outputType]);
            ((TextView) theView.findViewById(R.id.CalOutputNote)).setVisibility(View.VISIBLE);
        }
        // Placed after all three branches so that one pair of setText calls covers every channel.
        CalOutputZero.setText(zeroText);
        CalOutputFull.setText(fullText);

        // selectedChannel indexes the same array the channel picker is launched with, so the
        // picker's positions and the channel numbers must stay aligned.
        outputOptionArray = resources.getStringArray(R.array.Output_Channel_Selection_UBSP);
        ((TextView) theView.findViewById(R.id.Output_Select_TextView)).setText(outputOptionArray[selectedChannel]);
    }

    /**
     * Tracks a press on a view used as a button. It highlights on down and clears on cancel or
     * when the finger leaves, and it returns true only for an up inside the view's bounds, which
     * callers treat as a click.
     */
    private boolean handleHighlightTouch(View view, MotionEvent event) {
        boolean returnValue = false;
        int x, y, action;
        action = event.getActionMasked();
        // The rectangle is in parent coordinates, while event coordinates are relative to the
        // view, so the checks below add getLeft() and getTop(). Example: left 100, top 50 and a
        // touch at (10, 5) give (110, 55), inside the rectangle.
        Rect hitRect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());

        switch(action){
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Any down sets the highlight; the cancel, move and up cases are the only ones
                // that restore white.
                view.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_CANCEL:
                view.setBackgroundColor(Color.WHITE);
                break;
            case MotionEvent.ACTION_MOVE:
                x = view.getLeft() + (int) event.getX();
                y = view.getTop() + (int) event.getY();
                // Leaving the bounds clears the highlight, and moving back in does not restore it;
                // the result still depends only on where the up lands.
                if(hitRect.contains(x,y) == false)
                    view.setBackgroundColor(Color.WHITE);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                view.setBackgroundColor(Color.WHITE);
                x = view.getLeft() + (int) event.getX();
                y = view.getTop() + (int) event.getY();
                // An up outside the bounds returns false, so sliding off the view cancels the
                // click.
                if(hitRect.contains(x,y))
                    returnValue = true;
                break;
        }
        return returnValue;
    }

    /**
     * Sends the message to any receiver registered for this action, with the text under the STATUS
     * extra; nothing in this class receives it.
     */
    private void broadcastStatus(String theString){
        final String ACTION = "com.galtatec.intent.STATUS";

        Intent intent = new Intent(ACTION);
        intent.putExtra("STATUS", theString);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Builds the view, fills the labels when a device is known, and wires the channel picker, the
     * slider, the four step buttons and the four calibration buttons. Every handler reads
     * selectedChannel when its event fires, not when it is wired.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // refreshLabels gets rootView because getView() still returns null until onCreateView returns.
        final View rootView = inflater.inflate(R.layout.fragment_sp236_calibration, container, false);
        // Without a DEVICE_NAME the properties are not read here; onResume then navigates up
        // instead.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
            refreshLabels(rootView);
        }
        rootView.findViewById(R.id.Output_Select_Button).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // Returning true below consumes every event, so the view never runs its own click
                // handling; performClick is called by hand once handleHighlightTouch confirms a
                // completed tap.
                if(handleHighlightTouch(view, event))
                {
                    view.performClick();
                    final Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Output_Channel_Selection_UBSP);
                    intent.putExtra("SelectedItem", selectedChannel);
                    intent.putExtra("Header", "Output Channel Options");
                    // Request code 0 is the one onActivityResult matches to read the chosen
                    // channel back.
                    startActivityForResult(intent, 0);
                    // Applies the slide animations to the activity switch just started.
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        final SeekBar seekBar = (SeekBar) rootView.findViewById(R.id.OutputSlider);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar slider) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar slider) {
                // Sends the final position even when the throttle skipped the last
                // onProgressChanged write, so the device ends at the value the user released on.
                if (selectedChannel == 0) {
                    outputWriter.writeWord(0, seekBar.getProgress());
                } else if (selectedChannel == 1) {
                    outputWriter.writeWord(1, seekBar.getProgress());
                } else {
                    outputWriter.writeWord(4, seekBar.getProgress());
                }
            }

            @Override
            public void onProgressChanged(SeekBar slider, int progress, boolean fromUser) {
                // Throttle slider writes to one every 100 ms
                if(sliderBusy == false) {
                    if (selectedChannel == 0) {
                        outputWriter.writeWord(0, seekBar.getProgress());
                        sliderBusy = true;
                    } else if (selectedChannel == 1) {
                        outputWriter.writeWord(1, seekBar.getProgress());
                        sliderBusy = true;
                    } else {
                        outputWriter.writeWord(4, seekBar.getProgress());
                        sliderBusy = true;
                    }
                    // Posted only after a write, so at most one reset is pending at a time.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sliderBusy = false;
                        }
                    }, 100);
                }
            }
        });

        // Click sounds are turned off on the four step buttons, which give a haptic tap on press
        // instead.
        rootView.findViewById(R.id.finePositive).setSoundEffectsEnabled(false);
        rootView.findViewById(R.id.fineNegative).setSoundEffectsEnabled(false);
        rootView.findViewById(R.id.coarsePositive).setSoundEffectsEnabled(false);
        rootView.findViewById(R.id.coarseNegative).setSoundEffectsEnabled(false);

        (rootView.findViewById(R.id.coarseNegative)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // The step buttons act on release: down only gives haptic feedback, and up moves
                // the slider by 25 and writes the new value.
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if(event.getAction() == MotionEvent.ACTION_UP){
                    // SeekBar.setProgress clamps to the slider's range, so a step near either end
                    // moves less or not at all, and the write uses the clamped value. setProgress
                    // also triggers onProgressChanged, which may write the same value if the
                    // throttle is open.
                    seekBar.setProgress(seekBar.getProgress() - 25);
                    if(selectedChannel == 0){
                        outputWriter.writeWord(0, seekBar.getProgress());
                    }else if(selectedChannel == 1){
                        outputWriter.writeWord(1, seekBar.getProgress());
                    }else{
                        outputWriter.writeWord(4, seekBar.getProgress());
                    }
                }
                // Returning false leaves the event to the view's own handling, such as its pressed
                // state.
                return false;
            }
        });

        (rootView.findViewById(R.id.fineNegative)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if(event.getAction() == MotionEvent.ACTION_UP){
                    // Same as the coarse negative button, with a step of 1.
                    seekBar.setProgress(seekBar.getProgress() - 1);
                    if(selectedChannel == 0){
                        outputWriter.writeWord(0, seekBar.getProgress());
                    }else if(selectedChannel == 1){
                        outputWriter.writeWord(1, seekBar.getProgress());
                    }else{
                        outputWriter.writeWord(4, seekBar.getProgress());
                    }
                }

                return false;
            }
        });

        (rootView.findViewById(R.id.coarsePositive)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

                }
                if(event.getAction() == MotionEvent.ACTION_UP){
                    // Coarse step of 25 upward, clamped at the slider's maximum.
                    seekBar.setProgress(seekBar.getProgress() + 25);
                    if(selectedChannel == 0){
                        outputWriter.writeWord(0, seekBar.getProgress());
                    }else if(selectedChannel == 1){
                        outputWriter.writeWord(1, seekBar.getProgress());
                    }else{
                        outputWriter.writeWord(4, seekBar.getProgress());
                    }
                }
                return false;
            }
        });

        (rootView.findViewById(R.id.finePositive)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if(event.getAction() == MotionEvent.ACTION_UP){
                    // Fine step of 1 upward, with the same clamping and write.
                    seekBar.setProgress(seekBar.getProgress() + 1);
                    if(selectedChannel == 0){
                        outputWriter.writeWord(0, seekBar.getProgress());
                    }else if(selectedChannel == 1){
                        outputWriter.writeWord(1, seekBar.getProgress());
                    }else{
                        outputWriter.writeWord(4, seekBar.getProgress());
                    }
                }
                return false;
            }
        });

        rootView.findViewById(R.id.Cal_Input_Zero).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {

                // Zero-scale input calibration: calInputStateCommand(false) returns a buffer whose
                // byte at index 2 decides the reported result.
                ByteBuffer configBytes = connectionManager.calInputStateCommand(false);
                // Byte order affects only multi-byte reads, and get(2) reads a single byte, so
                // success means exactly 1 there; any other value reports failure.
                configBytes.order(ByteOrder.LITTLE_ENDIAN);
                if(configBytes.get(2) == 1)
                {
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                }
                else
                {
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }
            }
        });
        rootView.findViewById(R.id.Cal_Input_Full).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {

                // Full-scale input calibration, judged by the same byte as the zero step.
                ByteBuffer configBytes = connectionManager.calInputStateCommand(true);
                configBytes.order(ByteOrder.LITTLE_ENDIAN);
                if(configBytes.get(2) == 1)
                {
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                }
                else
                {
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }
            }
        });
        rootView.findViewById(R.id.Cal_Output_Zero).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {

                // Zero-scale output calibration for the selected channel: channels 0 and 1 pass
                // their own number, and every other selection passes 2.
                if (selectedChannel == 0)
                {
                    ByteBuffer configBytes = connectionManager.calOutputChannelCommand(false, (byte)0);
                    configBytes.order(ByteOrder.LITTLE_ENDIAN);
                    if(configBytes.get(2) == 1)
                    {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    }
                    else
                    {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }
                else if(selectedChannel == 1)
                {
                    ByteBuffer configBytes = connectionManager.calOutputChannelCommand(false, (byte)1);
                    configBytes.order(ByteOrder.LITTLE_ENDIAN);
                    if(configBytes.get(2) == 1)
                    {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    }
                    else
                    {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }
                else
                {
                    ByteBuffer configBytes = connectionManager.calOutputChannelCommand(false, (byte)2);
                    configBytes.order(ByteOrder.LITTLE_ENDIAN);
                    if(configBytes.get(2) == 1)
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
        rootView.findViewById(R.id.Cal_Output_Full).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {

                // Full-scale counterpart of the zero handler, with the same channel mapping and
                // the same success test.
                if (selectedChannel == 0)
                {
                    ByteBuffer configBytes = connectionManager.calOutputChannelCommand(true, (byte)0);
                    configBytes.order(ByteOrder.LITTLE_ENDIAN);
                    if(configBytes.get(2) == 1)
                    {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    }
                    else
                    {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }
                else if(selectedChannel == 1)
                {
                    ByteBuffer configBytes = connectionManager.calOutputChannelCommand(true, (byte)1);
                    configBytes.order(ByteOrder.LITTLE_ENDIAN);
                    if(configBytes.get(2) == 1)
                    {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    }
                    else
                    {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }
                else
                {
                    ByteBuffer configBytes = connectionManager.calOutputChannelCommand(true, (byte)2);
                    configBytes.order(ByteOrder.LITTLE_ENDIAN);
                    if(configBytes.get(2) == 1)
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK reply is handled, so backing out of the picker keeps the current
        // channel.
        if (resultCode != Activity.RESULT_OK)   {

            return;
        }

        switch(requestCode) {

            case 0:
                // A missing extra gives channel 0. The view exists by now, so getView() gives
                // refreshLabels a root to update.
                selectedChannel = (byte)data.getIntExtra("ReturnSelected", 0);
                refreshLabels(getView());
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The Application object is cast to ConnectionManager, so the app must use that class as
        // its application, or the cast throws ClassCastException. This runs before onCreateView,
        // which needs the field.
        connectionManager = (ConnectionManager) getActivity().getApplication();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        hideKeyboard();
    }

    @Override
    public void onResume() {

        super.onResume();
        // Checked on every resume: with no DEVICE_NAME the screen leaves to its parent activity;
        // otherwise the labels are reloaded so that property changes made while it was paused show
        // up.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null) {

            NavUtils.navigateUpFromSameTask(getActivity());
        } else {

            refreshLabels(getView());
        }
    }
}
