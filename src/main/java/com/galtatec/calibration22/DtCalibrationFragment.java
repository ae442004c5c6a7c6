/*
 * Shows a calibration screen for a device with two input and two output channels. It reads the
 * device configuration from the application-wide ConnectionManager and turns it into wiring
 * instructions for each calibration step. refreshViews is the one place that loads the stored
 * properties and rewrites the labels. It runs when the view is built (if a device name is known),
 * on resume, and after a channel is picked in ActivityCustomList through startActivityForResult.
 * The chosen input and output channel indexes are fragment state read at event time by the
 * calibration buttons and slider writes. Calibration buttons send commands and report the outcome
 * as a status broadcast, while the slider and the step buttons push the slider position into the
 * shared channelConfig, with a 100 ms busy flag limiting writes.
 */
package com.galtatec.calibration22;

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

public class DtCalibrationFragment extends Fragment {

    /**
     * Static, so every instance of this fragment shares it; the slider and the step buttons write
     * register 0 or 1 of it, chosen by outputChannel.
     */
    public static final ChannelConfig channelConfig = new ChannelConfig();

    /**
     * Assigned in onCreate from the Application object; refreshViews, the calibration handlers and
     * onResume all dereference it, so they rely on onCreate having run first.
     */
    private ConnectionManager connectionManager;

    /**
     * Type codes cached by refreshViews from the device properties; they are used directly as
     * indexes into string arrays, so each must be a valid index for its array.
     */
    private byte inputType = (byte) 0;
    private byte inputType2 = (byte) 0;
    private byte ioutType1 = 0;
    private byte voutType1 = 0;
    private byte ioutType2 = 0;
    private byte voutType2 = 0;
    /**
     * Operating mode from the device; refreshViews uses it to lock the channel selectors.
     */
    private byte opMode;
    /**
     * 0 or 1 selects output channel 1 or 2; modes where opMode is 1 force it back to 0.
     */
    private int outputChannel = 0;
    /**
     * 0 and 1 select a single input channel, 2 calibrates both together; any opMode other than 0
     * forces it back to 0.
     */
    private int inputChannel = 0;

    /**
     * Created with the looper of the thread that constructs the fragment; it runs the delayed
     * tasks that clear sliderBusy.
     */
    private final Handler handler = new Handler();
    /**
     * Set after each register write and cleared 100 ms later; while set, slider changes are not
     * written at once.
     */
    private boolean sliderBusy = false;

    /**
     * Used by the four step buttons; unlike the slider's own delayed task, it only clears the flag
     * and never resends the position.
     */
    private final Runnable clearSliderBusy = new Runnable() {
        @Override
        public void run() {
            sliderBusy = false;
        }
    };


    /**
     * Uses the fragment view's window token, so it needs the view to exist; onActivityCreated
     * calls it after onCreateView has returned the view.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);
    }

    // Reads the device settings and updates the channel selections and calibration instructions.
    private void refreshViews(View v) {

        // Each key must hold a Byte; a missing key makes the unboxing throw, and callers only
        // check DEVICE_NAME before calling this method.
        opMode = ((Byte)connectionManager.deviceProperties.get("OP_MODE")).byteValue();
        inputType = ((Byte)connectionManager.deviceProperties.get("INPUT_TYPE")).byteValue();
        inputType2 = ((Byte)connectionManager.deviceProperties.get("INPUT_TYPE2")).byteValue();
        ioutType1 = ((Byte)connectionManager.deviceProperties.get("IOUT_TYPE_CH1")).byteValue();
        voutType1 = ((Byte)connectionManager.deviceProperties.get("VOUT_TYPE_CH1")).byteValue();
        ioutType2 = ((Byte)connectionManager.deviceProperties.get("IOUT_TYPE_CH2")).byteValue();
        voutType2 = ((Byte)connectionManager.deviceProperties.get("VOUT_TYPE_CH2")).byteValue();

        Resources res = this.getResources();
        // Indexed by the raw input type code, e.g. inputType 3 shows the fourth entry.
        String[] inputTypeList = res.getStringArray(R.array.Input_Type_TTx37);
        TextView inputTypeText = (TextView) v.findViewById(R.id.CalInputType);

        // Disable input channel select button unless the operating mode is 0.
        RelativeLayout inputSelectButton = (RelativeLayout) v.findViewById(R.id.Input_Select_Button);
        if(opMode != 0x00) {
            // Resetting the choice as well as disabling the button keeps the labels and the
            // calibration commands on input channel 1 (index 0) in these modes.
            inputChannel = 0;
            inputSelectButton.setEnabled(false);
        }
        else
            inputSelectButton.setEnabled(true);

        // Disable output channel select button when the operating mode is 1.
        RelativeLayout outputSelectButton = (RelativeLayout) v.findViewById(R.id.Output_Select_Button);
        if(opMode == 0x01) {
            // Same for the output side: the choice is reset so writes and commands go to output
            // channel 1 (index 0).
            outputChannel = 0;
            outputSelectButton.setEnabled(false);
        } else
            outputSelectButton.setEnabled(true);

        // Show the input type of the selected input channel.
        if(inputChannel == 0)
            inputTypeText.setText(inputTypeList[inputType]);
        else if(inputChannel == 1)
            inputTypeText.setText(inputTypeList[inputType2]);
        else
            inputTypeText.setText("Ch. 1: "+inputTypeList[inputType]+"\nCh. 2: "+inputTypeList[inputType2]);

        // Adjust input instruction based on currently selected input type.
        TextView zeroInputText = (TextView) v.findViewById(R.id.Cal_Input_Zero_TextView);
        TextView fullInputText = (TextView) v.findViewById(R.id.Cal_Input_Full_TextView);

        // Start empty because the both-channels branch appends to them.
        String zeroText = "";
        String fullText = "";
        String input = "";
        int inputMode = 0;

        // Any value other than 0 picks channel 2's code here; for the both-channels value 2 this
        // choice is replaced inside the loop below.
        if(inputChannel == 0) {
            inputMode = (int) inputType;
            input = "input channel 1 (TB1)";
        }
        else {
            inputMode = (int) inputType2;
            input = "input channel 2 (TB3)";
        }

        // Example: inputChannel 1 with inputType2 3 gives the text for 0 Volts to input channel 2
        // (TB3) and 5 Volts for full scale.
        if(inputChannel != 2) {
            switch(inputMode) {
                case 2: // -5 to 5 VDC
                    // The minus-sign escape in these formats prints a typographic minus rather
                    // than a hyphen.
                    zeroText = String.format(Locale.getDefault(), "Connect a precise voltage of \u22125 Volts to %s before starting calibration.", input);
                    fullText = String.format(Locale.getDefault(), "Connect a precise voltage of 5 Volts to %s before starting calibration.", input);
                    break;
                case 3: // 0 to 5 VDC
                    zeroText = String.format(Locale.getDefault(), "Connect a precise voltage of 0 Volts to %s before starting calibration.", input);
                    fullText = String.format(Locale.getDefault(), "Connect a precise voltage of 5 Volts to %s before starting calibration.", input);
                    break;
                case 4: // -1 to 1 VDC
                    zeroText = String.format(Locale.getDefault(), "Connect a precise voltage of \u22121 Volt to %s before starting calibration.", input);
                    fullText = String.format(Locale.getDefault(), "Connect a precise voltage of 1 Volt to %s before starting calibration.", input);
                    break;
                case 5: // 0 to 1 VDC
                    zeroText = String.format(Locale.getDefault(), "Connect a precise voltage of 0 Volts to %s before starting calibration.", input);
                    fullText = String.format(Locale.getDefault(), "Connect a precise voltage of 1 Volt to %s before starting calibration.", input);
                    break;
                case 1: // 0 to 10 VDC
                    zeroText = String.format(Locale.getDefault(), "Connect a precise voltage of 0 Volts to %s before starting calibration.", input);
                    fullText = String.format(Locale.getDefault(), "Connect a precise voltage of 10 Volts to %s before starting calibration.", input);
                    break;
                case 0: // -10 to 10 VDC
                // Codes outside 1 to 5 fall back to the −10 to 10 V wording, like code 0.
                default:
                    zeroText = String.format(Locale.getDefault(), "Connect a precise voltage of \u221210 Volts to %s before starting calibration.", input);
                    fullText = String.format(Locale.getDefault(), "Connect a precise voltage of 10 Volts to %s before starting calibration.", input);
                    break;
            }
        }
        else {
            // Builds one line per channel, each ending in a newline, so the label lists channel 1
            // then channel 2; e.g. types 1 and 4 give 0 V then −1 V for zero, 10 V then 1 V for
            // full.
            for(int i = 0; i < 2; i++) {
                if(i==0) {
                    inputMode = (int) inputType;
                    input = "input channel 1 (TB1)";
                }
                else if(i==1) {
                    inputMode = (int) inputType2;
                    input = "input channel 2 (TB3)";
                }

                switch(inputMode) {
                    case 2: // -5 to 5 VDC
                        zeroText += String.format(Locale.getDefault(), "Connect a precise voltage of \u22125 Volts to %s before starting calibration.\n", input);
                        fullText += String.format(Locale.getDefault(), "Connect a precise voltage of 5 Volts to %s before starting calibration.\n", input);
                        break;
                    case 3: // 0 to 5 VDC
                        zeroText += String.format(Locale.getDefault(), "Connect a precise voltage of 0 Volts to %s before starting calibration.\n", input);
                        fullText += String.format(Locale.getDefault(), "Connect a precise voltage of 5 Volts to %s before starting calibration.\n", input);
                        break;
                    case 4: // -1 to 1 VDC
                        zeroText += String.format(Locale.getDefault(), "Connect a precise voltage of \u22121 Volt to %s before starting calibration.\n", input);
                        fullText += String.format(Locale.getDefault(), "Connect a precise voltage of 1 Volt to %s before starting calibration.\n", input);
                        break;
                    case 5: // 0 to 1 VDC
                        zeroText += String.format(Locale.getDefault(), "Connect a precise voltage of 0 Volts to %s before starting calibration.\n", input);
                        fullText += String.format(Locale.getDefault(), "Connect a precise voltage of 1 Volt to %s before starting calibration.\n", input);
                        break;
                    case 1: // 0 to 10 VDC
                        zeroText += String.format(Locale.getDefault(), "Connect a precise voltage of 0 Volts to %s before starting calibration.\n", input);
                        fullText += String.format(Locale.getDefault(), "Connect a precise voltage of 10 Volts to %s before starting calibration.\n", input);
                        break;
                    case 0: // -10 to 10 VDC
                    default:
                        zeroText += String.format(Locale.getDefault(), "Connect a precise voltage of \u221210 Volts to %s before starting calibration.\n", input);
                        fullText += String.format(Locale.getDefault(), "Connect a precise voltage of 10 Volts to %s before starting calibration.\n", input);
                        break;
                }
            }
        }

        zeroInputText.setText(zeroText);
        fullInputText.setText(fullText);

        // Adjust output instruction based on output type.
        TextView zeroOutputInstructions = (TextView) v.findViewById(R.id.Cal_Output_Zero_TextView);
        TextView fullOutputInstructions = (TextView) v.findViewById(R.id.Cal_Output_Full_TextView);

        // Start as the input texts; they stay unless one of the output branches below replaces
        // them, e.g. when outputChannel is neither 0 nor 1.
        String zeroOut = zeroText;
        String fullOut = fullText;

        if(outputChannel == 0) {
            // Any positive ioutType1 selects the current-output texts and label, whatever
            // voutType1 holds; zero falls to the voltage switch below.
            if((ioutType1 > 0) || (ioutType1 > 0 && voutType1 < 4)) {
                zeroOut = res.getString(R.string.Cal_Adj_Output_Text_ZERO_4mA);
                fullOut = res.getString(R.string.Cal_Adj_Output_Text_FULL_20mA);

                String[] outType = res.getStringArray(R.array.uBSP_IOUT_Options);
                TextView outputTypeText = (TextView) v.findViewById(R.id.CalOutputType);
                // The output type label indexes the current-output option list with ioutType1.
                outputTypeText.setText(outType[ioutType1]);
            }
            else {
                // Unmatched codes, such as 4, leave zeroOut and fullOut holding the input texts
                // until the check below.
                switch(voutType1) {
                    case 1:
                        zeroOut = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        fullOut = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                    case 2:
                        zeroOut = res.getString(R.string.Cal_Adj_Output_Text_ZERO);
                        fullOut = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case 3:
                        zeroOut = res.getString(R.string.Cal_Adj_Output_Text_ZERO_Neg10V);
                        fullOut = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                    case 0:
                        zeroOut = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        fullOut = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    default:
                        break;
                }

                String[] outType = res.getStringArray(R.array.uBSP_VOUT_Options);
                TextView outputTypeText = (TextView) v.findViewById(R.id.CalOutputType);
                outputTypeText.setText(outType[voutType1]);
            }

            // Placed after both branches so it overrides them: ioutType1 0 with voutType1 4 shows
            // the disabled text in both fields instead of the input texts left by the switch.
            if(ioutType1 == 0x00 && voutType1 == 0x04) {
                zeroOut = res.getString(R.string.Cal_Adj_Output_Disabled);
                fullOut = res.getString(R.string.Cal_Adj_Output_Disabled);
            }

        }
        else if(outputChannel == 1){

            // Same rules as channel 1, using the channel 2 type codes.
            if((ioutType2 > 0) || (ioutType2 > 0 && voutType2 < 4)) {
                zeroOut = res.getString(R.string.Cal_Adj_Output_Text_ZERO_4mA);
                fullOut = res.getString(R.string.Cal_Adj_Output_Text_FULL_20mA);

                String[] outType = res.getStringArray(R.array.uBSP_IOUT_Options);
                TextView outputTypeText = (TextView) v.findViewById(R.id.CalOutputType);
                outputTypeText.setText(outType[ioutType2]);
            }
            else {
                switch(voutType2) {
                    case 1:
                        zeroOut = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        fullOut = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                    case 2:
                        zeroOut = res.getString(R.string.Cal_Adj_Output_Text_ZERO);
                        fullOut = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case 3:
                        zeroOut = res.getString(R.string.Cal_Adj_Output_Text_ZERO_Neg10V);
                        fullOut = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                    case 0:
                        zeroOut = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        fullOut = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    default:
                        break;
                }

                String[] outType = res.getStringArray(R.array.uBSP_VOUT_Options);
                TextView outputTypeText = (TextView) v.findViewById(R.id.CalOutputType);
                outputTypeText.setText(outType[voutType2]);
            }

            // Overrides channel 2's texts in the same way when its current type is 0 and voltage
            // type is 4.
            if(ioutType2 == 0x00 && voutType2 == 0x04) {
                zeroOut = res.getString(R.string.Cal_Adj_Output_Disabled);
                fullOut = res.getString(R.string.Cal_Adj_Output_Disabled);
            }
        }

        zeroOutputInstructions.setText(zeroOut);
        fullOutputInstructions.setText(fullOut);


        // Both selector labels index this input-channel list, so outputChannel 1 shows its second
        // entry.
        String[] inputChannels = res.getStringArray(R.array.Input_Channel_Selection_DT);
        TextView channelText = (TextView) v.findViewById(R.id.Input_Select_TextView);
        channelText.setText(inputChannels[inputChannel]);

        TextView channelText2 = (TextView) v.findViewById(R.id.Output_Select_TextView);
        channelText2.setText(inputChannels[outputChannel]);


    }

    // Highlights a button while pressed and reports whether the touch was released inside it.
    private boolean handleTouchHighlight(View buttonView, MotionEvent motionEvent) {

        boolean clicked = false;
        int action = motionEvent.getActionMasked();
        // Layout bounds are in the parent's coordinates while the event's X and Y are relative to
        // the view, hence the getLeft and getTop offsets below. Example: a button at left 100, top
        // 50, 200 by 80, touched at (150, 30) maps to (250, 80), inside the rect.
        Rect rect = new Rect(buttonView.getLeft(), buttonView.getTop(), buttonView.getRight(), buttonView.getBottom());
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Pressing with the first or an extra finger highlights the button.
                buttonView.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging outside clears the highlight; moving back in does not restore it, but a
                // release inside still counts as a click.
                if(!rect.contains(buttonView.getLeft() + (int) motionEvent.getX(),
                        buttonView.getTop() + (int) motionEvent.getY()))
                    buttonView.setBackgroundColor(0xFFFFFFFF);
                break;
            // Lifting a second finger only ends the highlight; the click comes with the final up.
            case MotionEvent.ACTION_POINTER_UP:
                buttonView.setBackgroundColor(0xFFFFFFFF);
                break;
            case MotionEvent.ACTION_UP:
                buttonView.setBackgroundColor(0xFFFFFFFF);
                // Only the final release inside the bounds reports a click; cancel and drags never
                // do.
                clicked = rect.contains(buttonView.getLeft() + (int) motionEvent.getX(),
                        buttonView.getTop() + (int) motionEvent.getY());
                break;
            case MotionEvent.ACTION_CANCEL:
                buttonView.setBackgroundColor(0xFFFFFFFF);
                break;
        }
        return clicked;
    }

    /**
     * Sends a broadcast with this action and the text in the STATUS extra; it uses getActivity, so
     * the fragment must be attached.
     */
    private void broadcastStatus(String s) {
        Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", s);
        this.getActivity().sendBroadcast(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View v = inflater.inflate(R.layout.fragment_dt_calibration, container, false);
        // Labels are filled only when a device name is known; otherwise onResume leaves the
        // screen.
        if(connectionManager.deviceProperties.get("DEVICE_NAME") != null)
            refreshViews(v);

        final RelativeLayout inputChannelButton = (RelativeLayout) v.findViewById(R.id.Input_Select_Button);
        // The listener returns true and so consumes every event of the gesture, which is why
        // performClick is called by hand when the helper reports a click.
        inputChannelButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(handleTouchHighlight(v, event)) {
                    v.performClick();

                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    // The list activity gets the array to show, the current choice and a header;
                    // request code 0 routes its answer to inputChannel in onActivityResult.
                    intent.putExtra("StringListId", R.array.Input_Channel_Selection_DT);
                    intent.putExtra("SelectedItem", inputChannel);
                    intent.putExtra("Header", "Input Channel Options");
                    startActivityForResult(intent,0);
                    // Applied right after launching so the list slides in from the right.
                    getActivity().overridePendingTransition(R.anim.right_slide_in,R.anim.right_slide_out);
                }
                return true;
            }
        });

        final RelativeLayout outputChannelButton = (RelativeLayout) v.findViewById(R.id.Output_Select_Button);
        outputChannelButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(handleTouchHighlight(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    // Request code 1 routes the answer to outputChannel; this list is a different
                    // array from the one used for the label.
                    intent.putExtra("StringListId", R.array.Output_Channel_Selection);
                    intent.putExtra("SelectedItem", outputChannel);
                    intent.putExtra("Header", "Output Channel Options");
                    startActivityForResult(intent,1);
                    getActivity().overridePendingTransition(R.anim.right_slide_in,R.anim.right_slide_out);
                }
                return true;
            }
        });

        final SeekBar seekBar = (SeekBar) v.findViewById(R.id.OutputSlider);
        // onProgressChanged runs for drags and also for setProgress calls made by the step buttons
        // below.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Throttles slider writes to at most one per 100 ms. Changes that arrive while the
                // flag is set are not sent at once; the delayed task below sends the last
                // position if it moved.
                if (!sliderBusy) {
                    if (outputChannel == 0) {
                        channelConfig.writeRegister(0, seekBar.getProgress());
                        sliderBusy = true;
                    } else {
                        channelConfig.writeRegister(1, seekBar.getProgress());
                        sliderBusy = true;
                    }
                    // The flag is cleared on the main-thread handler 100 ms after the write that
                    // set it. Until then, further slider changes are not sent.
                    final int sent = seekBar.getProgress();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sliderBusy = false;
                            // The register is chosen from outputChannel at the moment the task
                            // runs, not when the first write was made.
                            if (seekBar.getProgress() != sent)
                                channelConfig.writeRegister(outputChannel == 0 ? 0 : 1, seekBar.getProgress());
                        }
                    }, 100);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Key clicks are silenced on the step buttons; they give haptic feedback on press instead.
        v.findViewById(R.id.finePositive).setSoundEffectsEnabled(false);
        v.findViewById(R.id.fineNegative).setSoundEffectsEnabled(false);
        v.findViewById(R.id.coarsePositive).setSoundEffectsEnabled(false);
        v.findViewById(R.id.coarseNegative).setSoundEffectsEnabled(false);

        final View cNeg = v.findViewById(R.id.coarseNegative);
        cNeg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // setProgress clamps to the slider range, e.g. 10 minus 25 gives 0, and
                    // notifies the slider listener, which may also write this value if not busy;
                    // this handler then writes it and sets the busy flag.
                    seekBar.setProgress(seekBar.getProgress() - 25);

                    if (outputChannel == 0) {
                        channelConfig.writeRegister(0, seekBar.getProgress());
                        sliderBusy = true;
                    } else {
                        channelConfig.writeRegister(1, seekBar.getProgress());
                        sliderBusy = true;
                    }
                    // Clears the flag after 100 ms. Returning false lets the view's own touch
                    // handling run after this listener.
                    handler.postDelayed(clearSliderBusy, 100);
                }

                return false;
            }
        });

        final View fNeg = v.findViewById(R.id.fineNegative);
        fNeg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Fine step of one unit down, written the same way as the coarse step.
                    seekBar.setProgress(seekBar.getProgress() - 1);
                    if (outputChannel == 0) {
                        channelConfig.writeRegister(0, seekBar.getProgress());
                        sliderBusy = true;
                    } else {
                        channelConfig.writeRegister(1, seekBar.getProgress());
                        sliderBusy = true;
                    }
                    handler.postDelayed(clearSliderBusy, 100);
                }
                return false;
            }
        });

        final View cPos = v.findViewById(R.id.coarsePositive);
        cPos.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Coarse step of 25 up; setProgress stops at the slider maximum.
                    seekBar.setProgress(seekBar.getProgress() + 25);
                    if (outputChannel == 0) {
                        channelConfig.writeRegister(0, seekBar.getProgress());
                        sliderBusy = true;
                    } else {
                        channelConfig.writeRegister(1, seekBar.getProgress());
                        sliderBusy = true;
                    }
                    handler.postDelayed(clearSliderBusy, 100);
                }
                return false;
            }
        });

        final View fPos = v.findViewById(R.id.finePositive);
        fPos.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Fine step of one unit up; writes and throttling match the other step
                    // buttons.
                    seekBar.setProgress(seekBar.getProgress() + 1);

                    if (outputChannel == 0) {
                        channelConfig.writeRegister(0, seekBar.getProgress());
                        sliderBusy = true;
                    } else {
                        channelConfig.writeRegister(1, seekBar.getProgress());
                        sliderBusy = true;
                    }
                    handler.postDelayed(clearSliderBusy, 100);

                }

                return false;
            }
        });


        final View btnZeroInput = v.findViewById(R.id.Cal_Input_Zero);
        btnZeroInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ByteBuffer result;

                // false requests the zero point here and true requests full scale in the next
                // handler; inputChannel 2 calibrates both inputs with one command.
                if(inputChannel == 0)
                    result = connectionManager.calInputChannelCommand(false, (byte)0);
                else if(inputChannel == 1)
                    result = connectionManager.calInputChannelCommand(false, (byte)1);
                else
                    result = connectionManager.calDtInputsCommand(false, (byte)0);

                result.order(ByteOrder.LITTLE_ENDIAN);

                // The byte at absolute index 2 of the reply decides the outcome: 1 broadcasts
                // success, any other value broadcasts failure.
                if(result.get(2) == 1) {
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                }
                else {
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }

            }
        });

        final View btnFullInput = v.findViewById(R.id.Cal_Input_Full);
        btnFullInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ByteBuffer result;

                // Same channel routing as the zero handler, with true to request full scale.
                if(inputChannel == 0)
                    result = connectionManager.calInputChannelCommand(true, (byte)0);
                else if(inputChannel == 1)
                    result = connectionManager.calInputChannelCommand(true, (byte)1);
                else
                    result = connectionManager.calDtInputsCommand(true, (byte)0);

                result.order(ByteOrder.LITTLE_ENDIAN);

                if(result.get(2) == 1) {
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                }
                else {
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }
            }
        });

        final View btnZeroOutput = v.findViewById(R.id.Cal_Output_Zero);
        btnZeroOutput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // outputChannel 0 sends channel byte 0; any other value sends 1.
                if(outputChannel == 0) {
                    ByteBuffer result = connectionManager.calOutputChannelCommand(false, (byte)0);
                    result.order(ByteOrder.LITTLE_ENDIAN);

                    if(result.get(2) == 1) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    }
                    else {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                } else {
                    ByteBuffer result = connectionManager.calOutputChannelCommand(false, (byte)1);
                    result.order(ByteOrder.LITTLE_ENDIAN);

                    if(result.get(2) == 1) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    }
                    else {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }
            }
        });

        final View btnFullOutput = v.findViewById(R.id.Cal_Output_Full);
        btnFullOutput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Full-scale output calibration: same routing and reply check as the zero handler,
                // with true.
                if(outputChannel == 0) {
                    ByteBuffer result = connectionManager.calOutputChannelCommand(true, (byte)0);
                    result.order(ByteOrder.LITTLE_ENDIAN);

                    if(result.get(2) == 1) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    }
                    else {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }
                else {
                    ByteBuffer result = connectionManager.calOutputChannelCommand(true, (byte)1);
                    result.order(ByteOrder.LITTLE_ENDIAN);

                    if(result.get(2) == 1) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    }
                    else {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }
            }
        });

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only RESULT_OK changes a selection; a cancelled list leaves the current channel
        // unchanged.
        if(resultCode == Activity.RESULT_OK) {

            if(requestCode==0) {
                // refreshViews re-applies the opMode rules, so a pick of 1 or 2 can be reset to 0
                // in modes that lock the input selector.
                inputChannel = (byte)intent.getIntExtra("ReturnSelected", 0);
                refreshViews(this.getView());
            }

            if(requestCode==1) {
                // The output pick is likewise reset to 0 by refreshViews when opMode is 1.
                outputChannel = (byte)intent.getIntExtra("ReturnSelected", 0);
                refreshViews(this.getView());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Declares that this fragment takes part in the activity's options menu.
        this.setHasOptionsMenu(true);

        // The app's Application object must be a ConnectionManager, or this cast throws.
        connectionManager = (ConnectionManager) getActivity().getApplication();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs once the view and activity exist, which hideKeyboard needs for the window token.
        hideKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no device name, refreshViews could not read the properties, so the screen returns
        // to its parent; otherwise the labels are reloaded from the stored properties each time
        // the screen resumes.
        if(connectionManager.deviceProperties.get("DEVICE_NAME") == null)
            NavUtils.navigateUpFromSameTask(this.getActivity());
        else
            refreshViews(this.getView());
    }
}
