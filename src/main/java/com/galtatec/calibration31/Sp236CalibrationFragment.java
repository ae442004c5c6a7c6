/*
 * Drives a calibration screen that shows the input type and the reference levels to apply for zero
 * and full scale of the input and of one of two output channels, and sends calibration commands
 * through the application's ConnectionManager. The labels are built from Byte type values in
 * connectionManager.deviceProperties when the view is created, on each resume, and after a channel
 * is picked from a list activity. A SeekBar and four step buttons send the current position to the
 * shared SignalConfig instance through writeBlock, and a 100 ms busy flag throttles the slider's
 * writes. The calibration buttons send zero or full commands and broadcast a success or failure
 * status based on byte 2 of the reply. onCreate must run before onCreateView, because it fetches
 * the ConnectionManager that every other method reads.
 */
package com.galtatec.calibration31;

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

public class Sp236CalibrationFragment extends Fragment {

    /**
     * Set in onCreate from the Application object; it supplies deviceProperties and the
     * calibration commands, so it must be set before any view is built.
     */
    private ConnectionManager connectionManager;

    /**
     * Static, so every instance of this fragment shares one SignalConfig; all slider and
     * step-button writes go through its writeBlock with channel index 0 or 1.
     */
    public static final SignalConfig instance = new SignalConfig();

    /**
     * Copies of the device's type bytes, reread from deviceProperties on every label update;
     * inputType indexes Input_Type_TTx38, and the output types index the IOUT or VOUT option
     * arrays.
     */
    private int inputType = 0;
    private byte ioutTypeCh1 = 0;
    private byte voutTypeCh1 = 0;
    private byte ioutTypeCh2 = 0;
    private byte voutTypeCh2 = 0;
    /**
     * 0 selects the CH1 types and sends output channel byte 0; any other value sends channel byte
     * 1, but only the value 1 also updates the output labels.
     */
    private int selectedChannel = 0;

    /**
     * Bound to the looper of the thread that creates the fragment, so the delayed runnables run on
     * that thread alongside the touch handlers.
     */
    private final Handler handler = new Handler();
    /**
     * True for 100 ms after a write; while it is set, onProgressChanged skips its write. The step
     * buttons write regardless of it, but they set it too.
     */
    private boolean sliderBusy = false;
    /**
     * Posted by the step buttons; it only clears the flag and makes no trailing write, unlike the
     * slider's own runnable.
     */
    private final Runnable clearSliderBusy = new Runnable() {
        @Override
        public void run() {
            sliderBusy = false;
        }
    };

    /**
     * Needs an attached activity and a created view for the window token that tells the input
     * method which window's keyboard to close.
     */
    private void hideKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);
    }

    private void updateCalibrationLabels(View rootView) {
        // Unboxing a Byte throws NullPointerException if its key is missing; onCreateView and
        // onResume call this method only when DEVICE_NAME is set.
        inputType = (Byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        ioutTypeCh1 = (Byte) connectionManager.deviceProperties.get("IOUT_TYPE_CH1");
        voutTypeCh1 = (Byte) connectionManager.deviceProperties.get("VOUT_TYPE_CH1");
        ioutTypeCh2 = (Byte) connectionManager.deviceProperties.get("IOUT_TYPE_CH2");
        voutTypeCh2 = (Byte) connectionManager.deviceProperties.get("VOUT_TYPE_CH2");

        Resources res = getResources();

        String[] uBSPList = res.getStringArray(R.array.Input_Type_TTx38);
        TextView inputType_Text = (TextView) rootView.findViewById(R.id.CalInputType);
        // The type byte is used directly as an array index, so it must lie within the array; a
        // negative byte throws as well.
        inputType_Text.setText(uBSPList[inputType]);

        String inputZero, inputFull;
        TextView inputZero_TextView = (TextView) rootView.findViewById(R.id.Cal_Input_Zero_TextView);
        TextView inputFull_TextView = (TextView) rootView.findViewById(R.id.Cal_Input_Full_TextView);
        // Values 1 to 5 pick specific terminal and voltage prompts, while 0 and any other value
        // fall to the default of −95 V and 95 V on TB2. For example, inputType 4 gives −15 V and
        // 15 V on TB1.
        switch (inputType) {
            case 1:
                inputZero = "Connect a precise voltage of 0 Volts to TB2 before starting calibration.";
                inputFull = "Connect a precise voltage of 95 Volts to TB2 before starting calibration.";
                break;

            case 2:
                inputZero = "Connect a precise voltage of −75 Volts to TB2 before starting calibration.";
                inputFull = "Connect a precise voltage of 75 Volts to TB2 before starting calibration.";
                break;

            case 3:
                inputZero = "Connect a precise voltage of 0 Volts to TB2 before starting calibration.";
                inputFull = "Connect a precise voltage of 75 Volts to TB2 before starting calibration.";
                break;

            case 4:
                inputZero = "Connect a precise voltage of −15 Volt to TB1 before starting calibration.";
                inputFull = "Connect a precise voltage of 15 Volt to TB1 before starting calibration.";
                break;

            case 5:
                inputZero = "Connect a precise voltage of 0 Volts to TB1 before starting calibration.";
                inputFull = "Connect a precise voltage of 15 Volt to TB1 before starting calibration.";
                break;

            default:
                inputZero = "Connect a precise voltage of −95 Volts to TB2 before starting calibration.";
                inputFull = "Connect a precise voltage of 95 Volts to TB2 before starting calibration.";
        }

        inputZero_TextView.setText(inputZero);
        inputFull_TextView.setText(inputFull);

        // Output texts keep the input texts unless a case below replaces them
        String outputZero = inputZero, outputFull = inputFull;
        TextView outputZero_TextView = (TextView) rootView.findViewById(R.id.Cal_Output_Zero_TextView);
        TextView outputFull_TextView = (TextView) rootView.findViewById(R.id.Cal_Output_Full_TextView);
        // Channel 0 reads the CH1 types and channel 1 the CH2 types; for any other value both
        // output texts stay equal to the input texts and the output type label keeps its previous
        // text.
        if (selectedChannel == 0) {
            //Determine the output range and zero and full output levels for IOUT based on the current configuration
            if ((ioutTypeCh1 > 0) || ((ioutTypeCh1 > 0) && (voutTypeCh1 < 4))) {
                // This branch is taken whenever the IOUT type is above zero, since the second
                // operand of the condition requires that as well; current output then uses the 4
                // mA and 20 mA texts, and the label comes from the IOUT options.
                outputZero = res.getString(R.string.Cal_Adj_Output_Text_ZERO_4mA);
                outputFull = res.getString(R.string.Cal_Adj_Output_Text_FULL_20mA);

                String[] uBSPIList = res.getStringArray(R.array.uBSP_IOUT_Options);
                TextView outputType_Text = (TextView) rootView.findViewById(R.id.CalOutputType);
                outputType_Text.setText(uBSPIList[ioutTypeCh1]);
            } else { //Determine the output range and zero and full output levels for VOUT based on the current configuration
                // With IOUT type 0 the VOUT type picks the pair: 0 and 2 share the FULL text, and
                // 1 and 3 share the 10 V text. Example: voutTypeCh1 3 gives the −10 V zero and 10
                // V full texts and label index 3. A value outside 0 to 3 leaves the input texts in
                // place.
                switch (voutTypeCh1) {
                    case 0:
                        outputZero = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        outputFull = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;

                    case 1:
                        outputZero = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        outputFull = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;

                    case 2:
                        outputZero = res.getString(R.string.Cal_Adj_Output_Text_ZERO);
                        outputFull = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;

                    case 3:
                        outputZero = res.getString(R.string.Cal_Adj_Output_Text_ZERO_Neg10V);
                        outputFull = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;

                    default:
                        break;
                }
                String[] uBSPIList = res.getStringArray(R.array.uBSP_VOUT_Options);
                TextView outputType_Text = (TextView) rootView.findViewById(R.id.CalOutputType);
                outputType_Text.setText(uBSPIList[voutTypeCh1]);
            }

            // Overrides the VOUT choice: IOUT 0 with VOUT 4 shows the disabled text for both
            // levels, replacing the input texts that the switch default left in place.
            if ((ioutTypeCh1 == 0) && (voutTypeCh1 == 4)) {
                outputZero = res.getString(R.string.Cal_Adj_Output_Disabled);
                outputFull = res.getString(R.string.Cal_Adj_Output_Disabled);
            }
        } else if (selectedChannel == 1) {
            //Determine the output range and zero and full output levels for IOUT based on the current configuration
            if ((ioutTypeCh2 > 0) || ((ioutTypeCh2 > 0) && (voutTypeCh2 < 4))) {
                outputZero = res.getString(R.string.Cal_Adj_Output_Text_ZERO_4mA);
                outputFull = res.getString(R.string.Cal_Adj_Output_Text_FULL_20mA);

                String[] uBSPIList = res.getStringArray(R.array.uBSP_IOUT_Options);
                TextView outputType_Text = (TextView) rootView.findViewById(R.id.CalOutputType);
                outputType_Text.setText(uBSPIList[ioutTypeCh2]);
            } else { //Determine the output range and zero and full output levels for VOUT based on the current configuration
                // Same mapping as for CH1, applied to the CH2 bytes.
                switch (voutTypeCh2) {
                    case 0:
                        outputZero = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        outputFull = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;

                    case 1:
                        outputZero = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        outputFull = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;

                    case 2:
                        outputZero = res.getString(R.string.Cal_Adj_Output_Text_ZERO);
                        outputFull = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;

                    case 3:
                        outputZero = res.getString(R.string.Cal_Adj_Output_Text_ZERO_Neg10V);
                        outputFull = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;

                    default:
                        break;
                }
                String[] uBSPIList = res.getStringArray(R.array.uBSP_VOUT_Options);
                TextView outputType_Text = (TextView) rootView.findViewById(R.id.CalOutputType);
                outputType_Text.setText(uBSPIList[voutTypeCh2]);
            }

            if ((ioutTypeCh2 == 0) && (voutTypeCh2 == 4)) {
                outputZero = res.getString(R.string.Cal_Adj_Output_Disabled);
                outputFull = res.getString(R.string.Cal_Adj_Output_Disabled);
            }
        }

        outputZero_TextView.setText(outputZero);
        outputFull_TextView.setText(outputFull);

        String[] channelList = res.getStringArray(R.array.Output_Channel_Selection);
        TextView channelOption_Text = (TextView) rootView.findViewById(R.id.Output_Select_TextView);
        // Indexes the same array the channel list activity is opened with, so the label matches
        // the list entry that was picked.
        channelOption_Text.setText(channelList[selectedChannel]);
    }


    /**
     * Returns true only for ACTION_UP inside the view, giving button-like feedback: light blue
     * while pressed, white on release, cancel or drag-out. The bounds are in parent coordinates,
     * so the view-relative touch point is shifted by left and top. Example: a view from left 10,
     * top 20 to right 110, bottom 70, touched at x 50, y 30, tests point 60, 50, which is inside;
     * x 120 tests 130 and gives no click.
     */
    private boolean onHighlightTouch(View view, MotionEvent motion) {
        boolean doClick = false;
        int action = motion.getActionMasked();

        Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                view.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging outside clears the highlight, and moving back in does not restore it,
                // but ACTION_UP still tests the release point on its own.
                if (!rect.contains(view.getLeft() + (int) motion.getX(), view.getTop() + (int) motion.getY())) {
                    view.setBackgroundColor(0xFFFFFFFF);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                view.setBackgroundColor(0xFFFFFFFF);
                break;
            // A second finger lifting clears the highlight without producing a click.
            case MotionEvent.ACTION_POINTER_UP:
                view.setBackgroundColor(0xFFFFFFFF);
                break;
            case MotionEvent.ACTION_UP:
                view.setBackgroundColor(0xFFFFFFFF);
                if (rect.contains(view.getLeft() + (int) motion.getX(), view.getTop() + (int) motion.getY()))
                    doClick = true;
                break;
            default:
                break;
        }
        return doClick;
    }

    /**
     * The status text goes out as the "STATUS" extra of a "com.galtatec.intent.STATUS" broadcast,
     * so any receiver registered for that action can display it.
     */
    private void broadcastStatus(String status) {
        Intent updateUIIntent = new Intent("com.galtatec.intent.STATUS");
        updateUIIntent.putExtra("STATUS", status);
        getActivity().sendBroadcast(updateUIIntent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_sp236_calibration, container, false);
        // Labels are filled at inflation once a device is known, so the device properties must
        // then hold every type value.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
            updateCalibrationLabels(rootView);
        }

        // Output channel selection button
        rootView.findViewById(R.id.Output_Select_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motion) {
                // The listener returns true for every event, so the view never runs its own click
                // handling; performClick is called here so that click-side effects such as
                // accessibility events still happen.
                if (onHighlightTouch(view, motion)) {
                    view.performClick();

                    // Opens the list with the current channel preselected; request code 0 is what
                    // onActivityResult checks before it reads ReturnSelected.
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Output_Channel_Selection);
                    intent.putExtra("SelectedItem", selectedChannel);
                    intent.putExtra("Header", "Output Channel Options");

                    Sp236CalibrationFragment.this.startActivityForResult(intent, 0);
                    // Called right after startActivityForResult so that it replaces the transition
                    // of the activity just started.
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        final SeekBar slider = (SeekBar) rootView.findViewById(R.id.OutputSlider);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Don't allow more write commands until the delay has passed.
                if (!sliderBusy) {
                    // Writes the current position once per busy window and marks the bar busy; the
                    // two branches differ only in the channel index.
                    if (selectedChannel == 0) {
                        instance.writeBlock(0, slider.getProgress());
                        sliderBusy = true;
                    } else {
                        instance.writeBlock(1, slider.getProgress());
                        sliderBusy = true;
                    }

                    //Limit commands to 10 Hz; the last position is written if it moved meanwhile
                    final int sent = slider.getProgress();
                    // The runnable clears the flag after 100 ms and sends the latest position only
                    // if it differs from the one just sent. Example: 40 is written, the drag
                    // reaches 47 within the window and is skipped, then 47 is written when the
                    // runnable runs. That trailing write does not set the flag again.
                    handler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                sliderBusy = false;
                                if (slider.getProgress() != sent)
                                    instance.writeBlock(selectedChannel == 0 ? 0 : 1, slider.getProgress());
                            }
                        },
                        100
                    );
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Click sounds are off, so the step buttons give only the haptic tap on press.
        rootView.findViewById(R.id.finePositive).setSoundEffectsEnabled(false);
        rootView.findViewById(R.id.fineNegative).setSoundEffectsEnabled(false);
        rootView.findViewById(R.id.coarsePositive).setSoundEffectsEnabled(false);
        rootView.findViewById(R.id.coarseNegative).setSoundEffectsEnabled(false);

        // Coarse steps move by 25 and fine steps by 1, and setProgress clamps to the bar's range,
        // so 10 minus 25 becomes 0. The write happens on release, and false is returned so the
        // button keeps its normal touch handling.
        rootView.findViewById(R.id.coarseNegative).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A changed progress also reaches onProgressChanged, which writes as well if
                    // the bar is not busy at that moment.
                    slider.setProgress(slider.getProgress() - 25);
                    if (selectedChannel == 0) {
                        instance.writeBlock(0, slider.getProgress());
                        sliderBusy = true;
                    } else {
                        instance.writeBlock(1, slider.getProgress());
                        sliderBusy = true;
                    }
                    // Starts a 100 ms window that holds off slider writes; afterwards only the
                    // flag is cleared.
                    handler.postDelayed(clearSliderBusy, 100);
                }
                return false;
            }
        });

        // Same as the coarse step, moving the position down by 1.
        rootView.findViewById(R.id.fineNegative).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    slider.setProgress(slider.getProgress() - 1);
                    if (selectedChannel == 0) {
                        instance.writeBlock(0, slider.getProgress());
                        sliderBusy = true;
                    } else {
                        instance.writeBlock(1, slider.getProgress());
                        sliderBusy = true;
                    }
                    handler.postDelayed(clearSliderBusy, 100);
                }
                return false;
            }
        });

        // Same as the coarse negative step, moving the position up by 25.
        rootView.findViewById(R.id.coarsePositive).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    slider.setProgress(slider.getProgress() + 25);
                    if (selectedChannel == 0) {
                        instance.writeBlock(0, slider.getProgress());
                        sliderBusy = true;
                    } else {
                        instance.writeBlock(1, slider.getProgress());
                        sliderBusy = true;
                    }
                    handler.postDelayed(clearSliderBusy, 100);
                }
                return false;
            }
        });

        // Same as the coarse step, moving the position up by 1.
        rootView.findViewById(R.id.finePositive).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    slider.setProgress(slider.getProgress() + 1);
                    if (selectedChannel == 0) {
                        instance.writeBlock(0, slider.getProgress());
                        sliderBusy = true;
                    } else {
                        instance.writeBlock(1, slider.getProgress());
                        sliderBusy = true;
                    }
                    handler.postDelayed(clearSliderBusy, 100);
                }
                return false;
            }
        });

        rootView.findViewById(R.id.Cal_Input_Zero).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cal_Input_Zero passes false and Cal_Input_Full passes true. The reply is read at
                // absolute index 2: a value of 1 means success, and anything else means failure.
                // The byte order set above does not affect single-byte reads.
                ByteBuffer response = connectionManager.calInputStateCommand(false);
                response.order(ByteOrder.LITTLE_ENDIAN);
                if (response.get(2) == 1) {
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                } else {
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }
            }
        });

        rootView.findViewById(R.id.Cal_Input_Full).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ByteBuffer response = connectionManager.calInputStateCommand(true);
                response.order(ByteOrder.LITTLE_ENDIAN);
                if (response.get(2) == 1) {
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                } else {
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }
            }
        });

        rootView.findViewById(R.id.Cal_Output_Zero).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends channel byte 0 when selectedChannel is 0 and byte 1 for any other value;
                // the reply is judged the same way as for the input commands.
                if (selectedChannel == 0) {
                    ByteBuffer response = connectionManager.calOutputChannelCommand(false, (byte) 0);
                    response.order(ByteOrder.LITTLE_ENDIAN);
                    if (response.get(2) == 1) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    } else {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                } else {
                    ByteBuffer response = connectionManager.calOutputChannelCommand(false, (byte) 1);
                    response.order(ByteOrder.LITTLE_ENDIAN);
                    if (response.get(2) == 1) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    } else {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }
            }
        });

        rootView.findViewById(R.id.Cal_Output_Full).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same as Cal_Output_Zero, with true as the first argument.
                if (selectedChannel == 0) {
                    ByteBuffer response = connectionManager.calOutputChannelCommand(true, (byte) 0);
                    response.order(ByteOrder.LITTLE_ENDIAN);
                    if (response.get(2) == 1) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    } else {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                } else {
                    ByteBuffer response = connectionManager.calOutputChannelCommand(true, (byte) 1);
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0, from the channel button, is handled; a cancelled list leaves the
        // channel unchanged.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == 0)) {
            // The extra is narrowed to byte and widened back to int, and defaults to 0 when
            // absent; the relabelling that follows needs every type key present in
            // deviceProperties.
            selectedChannel = (byte) data.getIntExtra("ReturnSelected", 0);
            updateCalibrationLabels(getView());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        // The application object must be a ConnectionManager or the cast throws; onCreate runs
        // before onCreateView, so the field is set by the time the view is built.
        connectionManager = (ConnectionManager) getActivity().getApplication();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // By onActivityCreated the fragment's view exists, which hideKeyboard needs for its window
        // token.
        hideKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Labels are refreshed only while DEVICE_NAME is present. Otherwise NavUtils.navigateUpFromSameTask is called with
        // getActivity() instead.
        if(connectionManager.deviceProperties.get("DEVICE_NAME") == null) {
            //No device connected
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            // Refreshing on each resume rereads the type bytes, so the labels match
            // deviceProperties as it is at that moment.
            updateCalibrationLabels(getView());
        }
    }
}
