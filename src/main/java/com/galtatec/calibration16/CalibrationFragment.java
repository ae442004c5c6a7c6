/*
 * Runs the calibration screen for a device reached through the app's ConnectionManager. It reads
 * the operating mode and both input types from the device properties, then shows the matching zero
 * and full-scale instructions. The user picks input and output channels in a list activity, drives
 * the output with a slider and step buttons, and sends zero or full calibration commands whose
 * result is broadcast as a status string. The selections inputSelected and outputSelected are set
 * by onActivityResult, may be reset by refreshViews, and are read by every click and slider
 * handler. The connection is assigned in onCreate, so onCreateView and onResume can rely on it.
 */
package com.galtatec.calibration16;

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

public class CalibrationFragment extends Fragment {

    /**
     * Obtained in onCreate by casting the hosting Application. It supplies the deviceProperties
     * map and the calibration commands used by the buttons.
     */
    private ConnectionManager connection;
    /**
     * Cached from the OP_MODE property on each refresh. Mode 0 leaves both channel pickers
     * enabled, mode 1 locks both to their first entry, and any other mode locks only the input
     * picker.
     */
    private byte opMode;
    /**
     * Index into the Input_Type_TTx36 string array and the type code that chooses the calibration
     * instruction for channel 1. It must be a valid non-negative index, or the label lookup
     * throws.
     */
    private byte inputType = 0x00;
    private byte inputType2 = 0x00;
    /**
     * Zero-based position chosen from the output list. Position 0 drives output channel 0, and
     * every other value drives channel 1.
     */
    private int outputSelected = 0;
    /**
     * Position chosen from the input list. 0 and 1 pick a single channel, and 2 (or anything
     * higher) is treated as both channels together in the instructions and calibration commands.
     */
    private int inputSelected = 0;
    /**
     * Static, so every instance of this fragment sends output values through the same
     * ChannelConfig.
     */
    public static final ChannelConfig sender = new ChannelConfig();
    /**
     * Bound to the looper of the thread that constructs the fragment. The delayed busy-flag resets
     * therefore run on that thread, alongside the UI callbacks that read the flag.
     */
    private final Handler handler = new Handler();
    /**
     * Throttle flag for output commands. It is set after a send and cleared by a runnable posted
     * 100 ms later, so the slider listener sends at most one value per window while the user
     * drags.
     */
    private boolean sliderBusy = false;

    /**
     * Called from onActivityCreated, after onCreateView has returned, so getView() already
     * supplies a window token for dismissing any open soft keyboard.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Each call posts its own reset without removing earlier ones, so the flag clears 100 ms after
     * the oldest pending call. For example, taps at 0 ms and 80 ms both see the flag cleared at
     * 100 ms.
     */
    private void scheduleSliderReset() {
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        sliderBusy = false;
                    }
                },
                100);
    }

    /**
     * Rebuilds every label from the current device properties and selections. It runs on view
     * creation, after a selection result, and from onResume(). Op-mode limits are applied before any text
     * is chosen, so a forced reset of a selection shows up in the same pass.
     */
    private void refreshViews(View view) {
        // Each property must already be present and hold a byte value. onCreateView and onResume
        // check DEVICE_NAME before calling here, while onActivityResult calls it directly.
        opMode = (byte) connection.deviceProperties.get("OP_MODE");
        inputType = (byte) connection.deviceProperties.get("INPUT_TYPE");
        inputType2 = (byte) connection.deviceProperties.get("INPUT_TYPE2");

        final Resources resource = getResources();
        // The type bytes double as indices into this array. Input type 3, for example, shows the
        // fourth string.
        final String[] inputTypes = resource.getStringArray(R.array.Input_Type_TTx36);

        // Write calibration message(s) to the user depending on user's selected input channel(s) and type(s).
        TextView textView = (TextView)view.findViewById(R.id.CalInputType);
        RelativeLayout inputButton = (RelativeLayout)view.findViewById(R.id.Input_Select_Button);
        // The op-mode limits run before any label is built, so a forced reset of inputSelected or
        // outputSelected is reflected in the text below. With op mode 2, for example, the input
        // resets to 0 while the output keeps its choice.
        if (opMode != 0) {
            inputButton.setEnabled(false); // Outside op mode 0, only the first input selection is available.
            inputSelected = 0;
        }
        else
            inputButton.setEnabled(true);

        RelativeLayout outputButton =
                (RelativeLayout)view.findViewById(R.id.Output_Select_Button);
        if (opMode == 1) {
            outputButton.setEnabled(false); // In op mode 1, only the first output selection is available.
            outputSelected = 0;
        }
        else
            outputButton.setEnabled(true);

        // Write to the user what TTx36 channel(s) and type(s) are available for calibration.
        if (inputSelected == 0)
            textView.setText(inputTypes[inputType]);

        else if (inputSelected == 1)
            textView.setText(inputTypes[inputType2]);

        else {
            // Any selection other than 0 or 1 shows both channels, each on its own line with its
            // own type label.
            textView.setText(
                    "Ch. 1: " + inputTypes[inputType] + "\n" +
                            "Ch. 2: " + inputTypes[inputType2]
            );
        }

        // Instruct the user on how to perform zero and full scale calibration (depending
        // on how many channels and channel types they've selected).
        TextView zeroText = (TextView)view.findViewById(R.id.Cal_Input_Zero_TextView);
        TextView fullText = (TextView)view.findViewById(R.id.Cal_Input_Full_TextView);

        // These defaults serve selections 0 and 1. Every value above 1 falls to the channel 2
        // branch here, but case 2 below overwrites type and channel for each channel in turn.
        String channel = null;
        byte type = 0x00;
        if (inputSelected == 0) {
            type = inputType;
            channel = "input channel 1 (TB1)";
        }
        else {
            type = inputType2;
            channel = "input channel 2 (TB3)";
        }

        String zeroCalString = "", fullCalString = "";
        // For 2, the loop appends one instruction per channel, each ending in a newline. Every
        // other value writes a single sentence for the channel chosen above.
        switch (inputSelected) {
            case 2:
                // The first pass describes channel 1 with inputType, and the second describes
                // channel 2 with inputType2, so the two sentences always appear in channel order.
                for (int i = 0; i < 2; i++) {
                    if (i == 0) {
                        type = inputType;
                        channel = "input channel 1 (TB1)";
                    }
                    else if (i == 1) {
                        type = inputType2;
                        channel = "input channel 2 (TB3)";
                    }
                    // The type code picks the zero and full-scale source values. With inputType 5
                    // and inputType2 2, for example, the zero text asks for −500 millivolts on TB1
                    // and then 4 milliamps on TB3.
                    switch (type) {
                        case 1:
                            zeroCalString += String.format(Locale.getDefault(),
                                    "Connect a precise current of 0 milliamps to %s " +
                                            "before starting calibration.\n", channel);

                            fullCalString += String.format(Locale.getDefault(),
                                    "Connect a precise current of 20 milliamps to %s " +
                                            "before starting calibration.\n", channel);
                            break;
                        case 2:
                            zeroCalString += String.format(Locale.getDefault(),
                                    "Connect a precise current of 4 milliamps to %s " +
                                            "before starting calibration.\n", channel);

                            fullCalString += String.format(Locale.getDefault(),
                                    "Connect a precise current of 20 milliamps to %s " +
                                            "before starting calibration.\n", channel);
                            break;
                        case 3:
                            zeroCalString += String.format(Locale.getDefault(),
                                    "Connect a precise current of 0 milliamps to %s " +
                                            "before starting calibration.\n", channel);

                            fullCalString += String.format(Locale.getDefault(),
                                    "Connect a precise current of 11.17 milliamps to %s " +
                                            "before starting calibration.\n", channel);
                            break;
                        case 4:
                            zeroCalString += String.format(Locale.getDefault(),
                                    "Connect a precise current of −1 milliamp to %s " +
                                            "before starting calibration.\n", channel);

                            fullCalString += String.format(Locale.getDefault(),
                                    "Connect a precise current of 1 milliamp to %s " +
                                            "before starting calibration.\n", channel);
                            break;
                        case 5:
                            zeroCalString += String.format(Locale.getDefault(),
                                    "Connect a precise voltage of −500 millivolts to %s " +
                                            "before starting calibration.\n", channel);

                            fullCalString += String.format(Locale.getDefault(),
                                    "Connect a precise voltage of 500 millivolts to %s " +
                                            "before starting calibration.\n", channel);
                            break;
                        case 6:
                            zeroCalString += String.format(Locale.getDefault(),
                                    "Connect a precise voltage of 0 millivolts to %s " +
                                            "before starting calibration.\n", channel);

                            fullCalString += String.format(Locale.getDefault(),
                                    "Connect a precise voltage of 500 millivolts to %s " +
                                            "before starting calibration.\n", channel);
                            break;
                        // Type 0, and any code outside 1 to 6, falls back to a −20 to 20 milliamp
                        // span.
                        default:
                            zeroCalString += String.format(Locale.getDefault(),
                                    "Connect a precise current of −20 milliamps to %s " +
                                            "before starting calibration.\n", channel);

                            fullCalString += String.format(Locale.getDefault(),
                                    "Connect a precise current of 20 milliamps to %s " +
                                            "before starting calibration.\n", channel);
                            break;
                    }
                }

                // The texts are set once, after both channels have been appended, so each view
                // shows two lines.
                zeroText.setText(zeroCalString);
                fullText.setText(fullCalString);
                break;
            // Here type and channel still hold the values chosen before the switch. With
            // inputSelected 1 and inputType2 3, for example, the texts ask for 0 and 11.17
            // milliamps on input channel 2 (TB3).
            default: // inputSelected = 0 or 1
                switch (type) {
                    case 1:
                        zeroText.setText(String.format(Locale.getDefault(),
                                "Connect a precise current of 0 milliamps to %s " +
                                        "before starting calibration.", channel));

                        fullText.setText(String.format(Locale.getDefault(),
                                "Connect a precise current of 20 milliamps to %s " +
                                        "before starting calibration.", channel));
                        break;
                    case 2:
                        zeroText.setText(String.format(Locale.getDefault(),
                                "Connect a precise current of 4 milliamps to %s " +
                                        "before starting calibration.", channel));

                        fullText.setText(String.format(Locale.getDefault(),
                                "Connect a precise current of 20 milliamps to %s " +
                                        "before starting calibration.", channel));
                        break;
                    case 3:
                        zeroText.setText(String.format(Locale.getDefault(),
                                "Connect a precise current of 0 milliamps to %s " +
                                        "before starting calibration.", channel));

                        fullText.setText(String.format(Locale.getDefault(),
                                "Connect a precise current of 11.17 milliamps to %s " +
                                        "before starting calibration.", channel));
                        break;
                    case 4:
                        zeroText.setText(String.format(Locale.getDefault(),
                                "Connect a precise current of −1 milliamp to %s " +
                                        "before starting calibration.", channel));

                        fullText.setText(String.format(Locale.getDefault(),
                                "Connect a precise current of 1 milliamp to %s " +
                                        "before starting calibration.", channel));
                        break;
                    case 5:
                        zeroText.setText(String.format(Locale.getDefault(),
                                "Connect a precise voltage of −500 millivolts to %s " +
                                        "before starting calibration.", channel));

                        fullText.setText(String.format(Locale.getDefault(),
                                "Connect a precise voltage of 500 millivolts to %s " +
                                        "before starting calibration.", channel));
                        break;
                    case 6:
                        zeroText.setText(String.format(Locale.getDefault(),
                                "Connect a precise voltage of 0 millivolts to %s " +
                                        "before starting calibration.", channel));

                        fullText.setText(String.format(Locale.getDefault(),
                                "Connect a precise voltage of 500 millivolts to %s " +
                                        "before starting calibration.", channel));
                        break;
                    default:
                        zeroText.setText(String.format(Locale.getDefault(),
                                "Connect a precise current of −20 milliamps to %s " +
                                        "before starting calibration.", channel));

                        fullText.setText(String.format(Locale.getDefault(),
                                "Connect a precise current of 20 milliamps to %s " +
                                        "before starting calibration.", channel));
                        break;
                }
                break;
        }

        // Initialize input/output channel selection buttons.
        final String[] channels =
                resource.getStringArray(R.array.Input_Channel_Selection_DT);
        final TextView inputSelectText =
                (TextView)view.findViewById(R.id.Input_Select_TextView);
        // Both selector labels are read from Input_Channel_Selection_DT, so inputSelected and
        // outputSelected must each be a valid index into that array.
        inputSelectText.setText(channels[inputSelected]);
        final TextView outputSelectText =
                (TextView)view.findViewById(R.id.Output_Select_TextView);
        outputSelectText.setText(channels[outputSelected]);
    }


    /**
     * Draws a press highlight on a custom button and reports whether the gesture ended with a
     * release inside the button. Only ACTION_UP or ACTION_POINTER_UP can return true. Down, move
     * and cancel events only change the background.
     */
    private boolean highlightOnTouch(View view, MotionEvent event) {
        int action = event.getActionMasked();
        boolean performClick = false;

        // Create a rect whose bounds are equal to the bounds of the view.
        Rect buttonRect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());

        // The bounds rectangle is in parent coordinates, because getLeft and getTop are measured
        // from the parent.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Sets the pressed highlight. Every other branch that clears it restores the same
                // resting background.
                view.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                view.setBackgroundColor(0xFFFFFFFF);

                // If the user raised his/her finger inside the view, we want to perform a click.
                int xPosition = (int) event.getX();
                int yPosition = (int) event.getY();

                // Adjust for view placement within its parent.
                xPosition   += view.getLeft();
                yPosition   += view.getTop();
                // Event coordinates are relative to the view, so adding its left and top moves
                // them into the rectangle's parent space. With left 10, top 50 and a touch at (5,
                // 5), the check tests (15, 55), which lies inside.
                performClick = buttonRect.contains(xPosition, yPosition);
                break;
            case MotionEvent.ACTION_MOVE:
                // If the pointer has moved outside the view, we remove the highlight.
                xPosition   = (int) event.getX();
                yPosition   = (int) event.getY();

                // Adjust for view placement within its parent.
                xPosition   += view.getLeft();
                yPosition   += view.getTop();
                // Leaving the bounds clears the highlight, and moving back inside does not restore
                // it. A release inside still returns true, because the up branch tests the
                // position on its own.
                if (!buttonRect.contains(xPosition, yPosition)){
                    view.setBackgroundColor(0xFFFFFFFF);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture clears the highlight and never reports a click.
                view.setBackgroundColor(0xFFFFFFFF);
                break;
        }

        // False for every event except an up inside the bounds, which the selector listeners use
        // to open their list.
        return performClick;
    }

    /**
     * Receivers must listen for the action "com.galtatec.intent.STATUS" and read the "STATUS"
     * extra. Changing either string breaks them.
     */
    private void broadcastStatus(String string) {
        // Broadcast an intent that contains this device's latest status.
        Intent statusIntent = new Intent("com.galtatec.intent.STATUS");
        statusIntent.putExtra("STATUS", string);
        getActivity().sendBroadcast(statusIntent);
    }

    /**
     * Inflated without attaching, as onCreateView requires, because the framework adds the
     * returned view to the container itself.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment without attaching it to the container.
        final View view = inflater.inflate(R.layout.fragment_dt_calibration,
                container,
                false);

        // Without a DEVICE_NAME the labels are left unfilled here, and onResume then navigates up
        // instead of refreshing.
        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
            refreshViews(view);
        }

        final View inputSelectButton = view.findViewById(R.id.Input_Select_Button);
        // The listener consumes every event by returning true, so no ordinary click is delivered.
        // It calls performClick itself once highlightOnTouch reports a completed tap.
        inputSelectButton.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {

                        // If the user has completed a touch..
                        if (highlightOnTouch(view, event)) {
                            // let the system know that *this* is the view that has been clicked.
                            view.performClick();
                            // The list activity receives the string array to show, the current
                            // index to preselect, and a header. It returns the choice as
                            // ReturnSelected.
                            final Intent intent = new Intent(ActivityMain.getAppContext(),
                                    ActivityCustomList.class);
                            intent.putExtra("StringListId", R.array.Input_Channel_Selection_DT);
                            intent.putExtra("SelectedItem", inputSelected);
                            intent.putExtra("Header", "Input Channel Options");
                            // Request code 0 marks an input choice and 1 marks an output choice,
                            // which onActivityResult uses to decide which selection to update.
                            startActivityForResult(intent, 0);
                            getActivity().overridePendingTransition(R.anim.right_slide_in,
                                    R.anim.right_slide_out);
                        }
                        return true;
                    }
                }
        );

        final View outputSelectButton = view.findViewById(R.id.Output_Select_Button);
        outputSelectButton.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {

                        // If the user has completed a touch..
                        if (highlightOnTouch(view, event)) {
                            // let the system know that *this* is the view that has been clicked.
                            view.performClick();
                            final Intent intent = new Intent(ActivityMain.getAppContext(),
                                    ActivityCustomList.class);
                            intent.putExtra("StringListId", R.array.Output_Channel_Selection);
                            intent.putExtra("SelectedItem", outputSelected);
                            intent.putExtra("Header", "Output Channel Options");
                            startActivityForResult(intent, 1);
                            getActivity().overridePendingTransition(R.anim.right_slide_in,
                                    R.anim.right_slide_out);
                        }

                        return true;
                    }
                }
        );

        // Slider values are sent as-is to the output channel picked by outputSelected, through the
        // shared static sender.
        final SeekBar slider =
                (SeekBar) view.findViewById(R.id.OutputSlider);
        slider.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // While busy, intermediate progress values are dropped. A drag that
                        // changes progress many times within 100 ms sends only the first value.
                        if(!sliderBusy) {
                            if(outputSelected == 0) {
                                sender.sendCommand(0, slider.getProgress());
                                sliderBusy = true;
                            }
                            else {
                                sender.sendCommand(1, slider.getProgress());
                                sliderBusy = true;
                            }

                            // Clears the throttle 100 ms after this send, opening the next window.
                            handler.postDelayed(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            sliderBusy = false;
                                        }
                                    },
                                    100);
                        }

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The final position is sent without checking sliderBusy, so the value
                        // where the drag stops reaches the device even if the last change was
                        // throttled.
                        if(outputSelected == 0) {
                            sender.sendCommand(0, slider.getProgress());
                        }
                        else {
                            sender.sendCommand(1, slider.getProgress());
                        }
                    }
                }
        );

        // The step buttons give haptic feedback on press instead of the click sound.
        view.findViewById(R.id.finePositive).setSoundEffectsEnabled(false);
        view.findViewById(R.id.fineNegative).setSoundEffectsEnabled(false);
        view.findViewById(R.id.coarsePositive).setSoundEffectsEnabled(false);
        view.findViewById(R.id.coarseNegative).setSoundEffectsEnabled(false);
        // Steps the slider up by 1 on release. The step buttons differ only in their increment,
        // +1, −1, +25 or −25.
        View.OnTouchListener finePositiveListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The haptic tap fires on press, and the value change happens on release.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);}
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    // setProgress clamps to the slider range and calls onProgressChanged if the
                    // value changes, which sends it unless throttled. With progress at its
                    // maximum, the value stays put and the send below repeats it.
                    slider.setProgress(slider.getProgress() + 1);
                    // The reset is posted before the busy flag is set below. The flag is still
                    // cleared about 100 ms after this tap.
                    scheduleSliderReset();
                    if(outputSelected == 0) {
                        sender.sendCommand(0, slider.getProgress());
                        sliderBusy = true;
                    }
                    else {
                        sender.sendCommand(1, slider.getProgress());
                        sliderBusy = true;
                    }

                }
                // Returning false leaves the event to the view's normal touch handling after the
                // step is applied.
                return false;
            }
        };

        view.findViewById(R.id.finePositive).setOnTouchListener(finePositiveListener);

        View.OnTouchListener fineNegativeListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);}

                if(event.getAction() == MotionEvent.ACTION_UP) {
                    slider.setProgress(slider.getProgress() - 1);
                    scheduleSliderReset();
                    if(outputSelected == 0) {
                        sender.sendCommand(0, slider.getProgress());
                        sliderBusy = true;
                    }
                    else {
                        sender.sendCommand(1, slider.getProgress());
                        sliderBusy = true;
                    }
                }
                return false;
            }
        };
        view.findViewById(R.id.fineNegative).setOnTouchListener(fineNegativeListener);

        View.OnTouchListener coarsePositiveListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);}
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    // A coarse step moves the slider 25 units, so progress 100 becomes 125,
                    // clamped at the slider maximum.
                    slider.setProgress(slider.getProgress() + 25);
                    scheduleSliderReset();
                    if(outputSelected == 0) {
                        sender.sendCommand(0, slider.getProgress());
                        sliderBusy = true;
                    }
                    else {
                        sender.sendCommand(1, slider.getProgress());
                        sliderBusy = true;
                    }
                }
                return false;
            }
        };
        view.findViewById(R.id.coarsePositive).setOnTouchListener(coarsePositiveListener);

        View.OnTouchListener coarseNegativeListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);}
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    slider.setProgress(slider.getProgress() - 25);
                    scheduleSliderReset();
                    if(outputSelected == 0) {
                        sender.sendCommand(0, slider.getProgress());
                        sliderBusy = true;
                    }
                    else {
                        sender.sendCommand(1, slider.getProgress());
                        sliderBusy = true;
                    }
                }
                return false;
            }
        };
        view.findViewById(R.id.coarseNegative).setOnTouchListener(coarseNegativeListener);


        // Zero-scale input calibration passes false to the command, and the full-scale button
        // below passes true. The selected input decides which command is sent.
        final View zeroInputButton = view.findViewById(R.id.Cal_Input_Zero);
        zeroInputButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        ByteBuffer commandResponse;

                        // Input 0 or 1 calibrates that single channel, and any other selection
                        // calibrates both inputs with the combined command.
                        if (inputSelected == 0)
                            commandResponse = connection.calInputChannelCommand(false, (byte) 0);

                        else if (inputSelected == 1)
                            commandResponse = connection.calInputChannelCommand(false, (byte) 1);

                        else
                            commandResponse = connection.calDtInputsCommand(false, (byte) 0);

                        commandResponse.order(ByteOrder.LITTLE_ENDIAN);

                        // Byte 2 of the response is the outcome, and 0x01 means success. Any other
                        // value is reported with the failure string through the status broadcast.
                        if (commandResponse.get(2) == (byte) 0x01)
                            broadcastStatus(getResources().getString(R.string.Cal_Success));

                        else
                            broadcastStatus(getResources().getString(R.string.Cal_Fail));

                    }
                }
        );

        final View fullInputButton = view.findViewById(R.id.Cal_Input_Full);
        fullInputButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        ByteBuffer commandResponse;

                        if (inputSelected == 0)
                            commandResponse = connection.calInputChannelCommand(true, (byte) 0);

                        else if (inputSelected == 1)
                            commandResponse = connection.calInputChannelCommand(true, (byte) 1);

                        else
                            commandResponse = connection.calDtInputsCommand(true, (byte) 0);

                        commandResponse.order(ByteOrder.LITTLE_ENDIAN);

                        if (commandResponse.get(2) == (byte) 0x01)
                            broadcastStatus(getResources().getString(R.string.Cal_Success));

                        else
                            broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }
        );

        // Zero-scale output calibration targets channel 0 for output selection 0 and channel 1 for
        // any other selection. It checks the response the same way as the input buttons.
        final View zeroOutputButton = view.findViewById(R.id.Cal_Output_Zero);
        zeroOutputButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ByteBuffer commandResponse;

                        // Each branch reads and reports its own response, and the two differ only
                        // in the channel byte.
                        if (outputSelected == 0) {
                            commandResponse = connection.calOutputChannelCommand(false, (byte) 0x00);

                            commandResponse.order(ByteOrder.LITTLE_ENDIAN);

                            if (commandResponse.get(2) == (byte) 0x01)
                                broadcastStatus(getResources().getString(R.string.Cal_Success));

                            else
                                broadcastStatus(getResources().getString(R.string.Cal_Fail));
                        }
                        else {
                            commandResponse = connection.calOutputChannelCommand(false, (byte) 0x01);

                            commandResponse.order(ByteOrder.LITTLE_ENDIAN);

                            if (commandResponse.get(2) == (byte) 0x01)
                                broadcastStatus(getResources().getString(R.string.Cal_Success));

                            else
                                broadcastStatus(getResources().getString(R.string.Cal_Fail));
                        }
                    }
                }
        );

        // Full-scale output calibration mirrors the zero button but passes true to the command.
        final View fullOutputButton = view.findViewById(R.id.Cal_Output_Full);
        fullOutputButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ByteBuffer commandResponse;

                        if (outputSelected == 0) {
                            commandResponse = connection.calOutputChannelCommand(true, (byte) 0x00);

                            commandResponse.order(ByteOrder.LITTLE_ENDIAN);

                            if (commandResponse.get(2) == (byte) 0x01)
                                broadcastStatus(getResources().getString(R.string.Cal_Success));

                            else
                                broadcastStatus(getResources().getString(R.string.Cal_Fail));
                        }
                        else {
                            commandResponse = connection.calOutputChannelCommand(true, (byte) 0x01);

                            commandResponse.order(ByteOrder.LITTLE_ENDIAN);

                            if (commandResponse.get(2) == (byte) 0x01)
                                broadcastStatus(getResources().getString(R.string.Cal_Success));

                            else
                                broadcastStatus(getResources().getString(R.string.Cal_Fail));
                        }

                    }
                }
        );
        return view;
    }

    /**
     * Applies a choice from the list activity. The request code tells an input pick (0) from an
     * output pick (1), and a cancelled pick leaves both selections unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                // A missing extra defaults to 0. refreshViews then applies the op-mode limits,
                // which may reset the choice just stored.
                inputSelected = (byte) intent.getIntExtra("ReturnSelected", 0);
                refreshViews(getView()); // re-initialize calibration textviews.
            }
            if (requestCode == 1) {
                outputSelected = (byte) intent.getIntExtra("ReturnSelected", 0);
                refreshViews(getView()); // re-initialize calibration textviews.
            }
        }
    }

    /**
     * Runs before onCreateView, so connection is set by the time the view is built and its
     * listeners are attached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The hosting Application must be a ConnectionManager, or this cast throws.
        connection = (ConnectionManager) getActivity().getApplication();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment's view exists at this point, which hideKeyboard needs for its window token.
        hideKeyboard();
    }

    /**
     * Runs on every return to the screen, so labels also pick up device property changes made
     * while another activity was in front.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Views are refreshed only when DEVICE_NAME is present; otherwise NavUtils.navigateUpFromSameTask is called instead.
        if (connection.deviceProperties.get("DEVICE_NAME") == null) {
            // Without a connected device name, the screen is left for its parent activity instead
            // of showing stale or missing properties.
            NavUtils.navigateUpFromSameTask(getActivity());
        }

        else
            refreshViews(getView());
    }
}
