/*
 * Drives calibration of a connected device's input and output from an Android screen: the fragment
 * fills instruction and type labels from byte codes held in the application's ConnectionManager
 * property map, and sends calibration commands or slider values to the device. One channel field
 * decides which register the slider and step buttons write (0, 1 or 4) and which channel byte the
 * output calibration commands carry (0, 1 or 2). That field changes only in onActivityResult, when
 * the list activity returns a choice. Each slider write goes through the shared static
 * DeviceConfigCodec, and each calibration reply becomes a success or failure text that is sent out
 * as a broadcast.
 */
package com.galtatec.calibration10;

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

/**
 * Lifecycle order matters: onCreate stores the connection, onCreateView reads it and binds labels,
 * onActivityCreated hides the keyboard once the view exists, and onResume binds again or leaves
 * the screen when no device name is present. Every listener reads the channel field when its event
 * arrives, so a new selection applies to the next write without registering the listeners again.
 */
public class CalibrationFragment extends Fragment {

    /**
     * Static, so one instance is shared by every CalibrationFragment; the handlers call
     * writeRegister with register 0 for channel 0, 1 for channel 1 and 4 for any other channel.
     */
    public static final DeviceConfigCodec outputController = new DeviceConfigCodec();

    /**
     * Set in onCreate(Bundle) and read by every handler and by bindCalibrationViews, so it must be
     * assigned before any of them run.
     */
    private ConnectionManager connection;

    // Input and output types read from the device properties.
    private byte inputType = 0;
    /**
     * These codes are used directly as indexes into string arrays in bindCalibrationViews, so a
     * code outside an array's range throws ArrayIndexOutOfBoundsException there.
     */
    private byte ioutType1;
    private byte ioutType2;
    private byte voutType1;
    private byte voutType2;
    private byte outputType;

    // Index of the output channel selected from the Output_Channel_Selection_UBSP list.
    private int channel = 0;

    /**
     * Created without an explicit Looper, so its Runnables run on the thread that constructed the
     * fragment; that is where sliderBusy is cleared.
     */
    private final Handler handler = new Handler();  // 100 ms debouncer

    /**
     * True for 100 ms after onProgressChanged writes a value; while it is true, further progress
     * changes send nothing.
     */
    private boolean sliderBusy = false;  // debounce boolean

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Asks the host to call this fragment's options menu callbacks.
        setHasOptionsMenu(true);

        // The Application object must be a ConnectionManager, otherwise this cast throws
        // ClassCastException and the fragment cannot start.
        connection = (ConnectionManager) getActivity().getApplication();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        hideKeyboard();

    }

    @Override
    public void onResume() {

        super.onResume();
        // Without a DEVICE_NAME entry the screen navigates up to its parent activity and skips
        // binding, since binding needs the type codes from the same map.
        if (connection.deviceProperties.get("DEVICE_NAME") == null) {
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            // Binding on every resume refreshes the labels from the current properties and
            // channel; on first display the labels are bound both here and in onCreateView.
            bindCalibrationViews(getView());
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_sp236_calibration, container, false);

        // As in onResume(), the views are bound only when a DEVICE_NAME is present.
        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
            bindCalibrationViews(view);
        }

        // The listener always returns true, so it receives the whole gesture and highlightOnTouch
        // can track the press colour; the list opens only when the finger is released inside the
        // button.
        view.findViewById(R.id.Output_Select_Button).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (highlightOnTouch(v, event)) {
                    // performClick keeps accessibility click events working, since this touch
                    // listener consumes the event.
                    v.performClick();
                    // The current channel is passed as SelectedItem; onActivityResult reads the
                    // chosen index back from the ReturnSelected extra.
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Output_Channel_Selection_UBSP);
                    intent.putExtra("SelectedItem", channel);
                    intent.putExtra("Header", "Output Channel Options");
                    // Request code 0 is the only one handled in onActivityResult(int, int, Intent).
                    startActivityForResult(intent, 0);
                    // Replaces the default activity transition with slide animations; it has to
                    // follow startActivityForResult to apply to that launch.
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }

        });

        // Declared final so the anonymous listeners below can capture it; they all read and set
        // the same bar.
        final SeekBar outputSlider = (SeekBar) view.findViewById(R.id.OutputSlider);

        outputSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Nothing is sent when a drag begins; the first write comes from onProgressChanged.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Uses the same channel-to-register mapping as onProgressChanged: channel 0 to
            // register 0, channel 1 to register 1, any other to register 4.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Send the final position so a release inside the 100 ms window is not lost.
                if (channel == 0) {
                    outputController.writeRegister(0, outputSlider.getProgress());
                } else if (channel == 1) {
                    outputController.writeRegister(1, outputSlider.getProgress());
                } else {
                    outputController.writeRegister(4, outputSlider.getProgress());
                }
            }

            // fromUser is not checked, so setProgress calls from the step buttons can also reach
            // this method and write a value, in addition to the write each button makes itself.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!sliderBusy) {
                    if (channel == 0) {
                        outputController.writeRegister(0, outputSlider.getProgress());
                        sliderBusy = true;
                    } else if (channel == 1) {
                        outputController.writeRegister(1, outputSlider.getProgress());
                        sliderBusy = true;
                    } else {
                        outputController.writeRegister(4, outputSlider.getProgress());
                        sliderBusy = true;
                    }
                    // Throttle: the first change writes at once and sets sliderBusy, and changes
                    // in the next 100 ms are dropped until the posted Runnable clears the flag.
                    // Example: changes at 0, 40, 80 and 130 ms write only at 0 and 130 ms.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sliderBusy = false;
                        }
                    }, 100 /*delay in ms*/);

                }
            }

        });

        // The system click sound is turned off on the four step buttons; their handlers give
        // haptic feedback on press instead.
        view.findViewById(R.id.finePositive).setSoundEffectsEnabled(false);
        view.findViewById(R.id.fineNegative).setSoundEffectsEnabled(false);
        view.findViewById(R.id.coarsePositive).setSoundEffectsEnabled(false);
        view.findViewById(R.id.coarseNegative).setSoundEffectsEnabled(false);


        // Coarse down step of 25. SeekBar.setProgress clamps to the range 0..max, so near an end
        // the step is cut short: from 10 the bar goes to 0 and 0 is written. Feedback comes on the
        // press; the change and the write come on the release.
        view.findViewById(R.id.coarseNegative).setOnTouchListener(
                new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                        }
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // Touch is now removed.

                            outputSlider.setProgress(outputSlider.getProgress() - 25);
                            if (channel == 0) {
                                outputController.writeRegister(0, outputSlider.getProgress());
                            } else if (channel == 1) {
                                outputController.writeRegister(1, outputSlider.getProgress());
                            } else {
                                outputController.writeRegister(4, outputSlider.getProgress());
                            }
                        }
                        // Returning false leaves the event to the button's own touch handling.
                        return false;
                    }
                }
        );

        // Fine down step of 1, with the same clamping, feedback and register mapping as the coarse
        // button.
        view.findViewById(R.id.fineNegative).setOnTouchListener(
                new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                        }
                        if (event.getAction() == MotionEvent.ACTION_UP) { // Touch is now removed.
                            outputSlider.setProgress(outputSlider.getProgress() - 1);
                            if (channel == 0) {
                                outputController.writeRegister(0, outputSlider.getProgress());
                            } else if (channel == 1) {
                                outputController.writeRegister(1, outputSlider.getProgress());
                            } else {
                                outputController.writeRegister(4, outputSlider.getProgress());
                            }
                        }
                        return false;
                    }
                }
        );

        // Coarse up step of 25; setProgress stops at the bar's maximum, so the written value never
        // goes past it.
        view.findViewById(R.id.coarsePositive).setOnTouchListener(
                new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) { // Touch is now on
                            v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                        }
                        if (event.getAction() == MotionEvent.ACTION_UP) {

                            // Touch is now removed.
                            outputSlider.setProgress(outputSlider.getProgress() + 25);
                            if (channel == 0) {
                                outputController.writeRegister(0, outputSlider.getProgress());
                            } else if (channel == 1) {
                                outputController.writeRegister(1, outputSlider.getProgress());
                            } else {
                                outputController.writeRegister(4, outputSlider.getProgress());
                            }
                        }
                        return false;
                    }
                }
        );

        // Fine up step of 1, written to the register for the current channel.
        view.findViewById(R.id.finePositive).setOnTouchListener(
                new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                        }
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // Touch is now removed.
                            outputSlider.setProgress(outputSlider.getProgress() + 1);
                            if (channel == 0) {
                                outputController.writeRegister(0, outputSlider.getProgress());
                            } else if (channel == 1) {
                                outputController.writeRegister(1, outputSlider.getProgress());
                            } else {
                                outputController.writeRegister(4, outputSlider.getProgress());
                            }
                        }
                        return false;
                    }
                }
        );

        // The Cal_Input_Zero button passes false to calInputStateCommand and Cal_Input_Full passes
        // true; the reply is judged the same way for both.
        view.findViewById(R.id.Cal_Input_Zero).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ByteBuffer recvBuff;

                recvBuff = connection.calInputStateCommand(false);
                recvBuff.order(ByteOrder.LITTLE_ENDIAN);
                // The byte at absolute index 2 of the reply decides the result: 1 reports
                // Cal_Success, any other value Cal_Fail. An absolute get ignores the buffer's
                // position.
                if (recvBuff.get(2) == 1) {
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                } else {
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }

            }

        });

        view.findViewById(R.id.Cal_Input_Full).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ByteBuffer recvBuff;

                recvBuff = connection.calInputStateCommand(true);
                recvBuff.order(ByteOrder.LITTLE_ENDIAN);
                if (recvBuff.get(2) == 1) {
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                } else {
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }

            }

        });

        // Channel byte for the command: channel 0 sends 0, channel 1 sends 1 and any other channel
        // sends 2, whereas the slider writes use register 4 for that case.
        view.findViewById(R.id.Cal_Output_Zero).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ByteBuffer recvBuff;
                if (channel == 0) {
                    recvBuff = connection.calOutputChannelCommand(false, (byte) 0);
                    recvBuff.order(ByteOrder.LITTLE_ENDIAN);
                    if (recvBuff.get(2) == 1) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    } else {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                } else if (channel == 1) {
                    recvBuff = connection.calOutputChannelCommand(false, (byte) 1);
                    recvBuff.order(ByteOrder.LITTLE_ENDIAN);
                    if (recvBuff.get(2) == 1) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    } else {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                } else {
                    recvBuff = connection.calOutputChannelCommand(false, (byte) 2);
                    recvBuff.order(ByteOrder.LITTLE_ENDIAN);
                    if (recvBuff.get(2) == 1) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    } else {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }

            }

        });

        // Same channel byte mapping as the zero handler but with true; the reply is checked at
        // index 2 in the same way.
        view.findViewById(R.id.Cal_Output_Full).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ByteBuffer recvBuff;
                if (channel == 0) {
                    recvBuff = connection.calOutputChannelCommand(true, (byte) 0);
                    recvBuff.order(ByteOrder.LITTLE_ENDIAN);
                    if (recvBuff.get(2) == 1) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    } else {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                } else if (channel == 1) {
                    recvBuff = connection.calOutputChannelCommand(true, (byte) 1);
                    recvBuff.order(ByteOrder.LITTLE_ENDIAN);
                    if (recvBuff.get(2) == 1) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    } else {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                } else {
                    recvBuff = connection.calOutputChannelCommand(true, (byte) 2);
                    recvBuff.order(ByteOrder.LITTLE_ENDIAN);
                    if (recvBuff.get(2) == 1) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    } else {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }

            }

        });

        return view;

    }

    /**
     * Reads six type codes and fills the input, output and channel labels of the given view. Each
     * map value is cast to Byte and unboxed into a byte field, so a missing key throws
     * NullPointerException and a value of another type throws ClassCastException. Called from
     * onCreateView, onResume and onActivityResult.
     */
    private void bindCalibrationViews(View view) {

        inputType = (Byte) connection.deviceProperties.get("INPUT_TYPE");
        ioutType1 = (Byte) connection.deviceProperties.get("IOUT_TYPE_CH1");
        voutType1 = (Byte) connection.deviceProperties.get("VOUT_TYPE_CH1");
        ioutType2 = (Byte) connection.deviceProperties.get("IOUT_TYPE_CH2");
        voutType2 = (Byte) connection.deviceProperties.get("VOUT_TYPE_CH2");
        outputType = (Byte) connection.deviceProperties.get("OUTPUT_TYPE");

        /* Show the input type and the input calibration instructions. */
        Resources res = getResources();
        // inputType indexes this array directly, so its code must be a valid position in
        // Input_Type_uB30.
        String[] inputOptions = res.getStringArray(R.array.Input_Type_uB30);
        ((TextView) view.findViewById(R.id.CalInputType)).setText(inputOptions[inputType]);
        TextView inputZeroTextView = (TextView) view.findViewById(R.id.Cal_Input_Zero_TextView);
        TextView inputFullTextView = (TextView) view.findViewById(R.id.Cal_Input_Full_TextView);

        // Any code other than 1 or 2, including 0, takes the default ±10 mV text; 1 gives ±50 mV
        // and 2 gives ±100 mV.
        switch (inputType) {
            default:
                inputZeroTextView.setText("Connect a precise voltage of \u221210 millivolts to the Field (Fxx) terminal block before starting calibration.");
                inputFullTextView.setText("Connect a precise voltage of 10 millivolts to the Field (Fxx) terminal block before starting calibration.");
                break;

            case 1:
                inputZeroTextView.setText("Connect a precise voltage of \u221250 millivolts to the Field (Fxx) terminal block before starting calibration.");
                inputFullTextView.setText("Connect a precise voltage of 50 millivolts to the Field (Fxx) terminal block before starting calibration.");
                break;
            case 2:
                inputZeroTextView.setText("Connect a precise voltage of \u2212100 millivolts to the Field (Fxx) terminal block before starting calibration.");
                inputFullTextView.setText("Connect a precise voltage of 100 millivolts to the Field (Fxx) terminal block before starting calibration.");
                break;
        }

        /* Same for the outputs, which depend on the selected channel and on the
            voutType1/2, ioutType1/2 and outputType values. */

        TextView outputZeroTextView = (TextView) view.findViewById(R.id.Cal_Output_Zero_TextView);
        TextView outputFullTextView = (TextView) view.findViewById(R.id.Cal_Output_Full_TextView);
        // Without a matching output case the input texts are shown.
        String outputZeroText = inputZeroTextView.getText().toString();
        String outputFullText = inputFullTextView.getText().toString();
        /* Set the resources for each output type, write the correct zero text and full text for each case. */
        if (channel == 0) { // first output channel selected.
            // Because && binds before ||, this test is true exactly when ioutType1 is positive,
            // whatever voutType1 holds; a positive current code selects the 4 mA and 20 mA texts.
            if (ioutType1 > 0 || ioutType1 > 0 && voutType1 < 4) { // output is a current type.
                outputZeroText = res.getString(R.string.Cal_Adj_Output_Text_ZERO_4mA);
                outputFullText = res.getString(R.string.Cal_Adj_Output_Text_FULL_20mA);
                String[] ioutOptions1 = res.getStringArray(R.array.uBSP_IOUT_Options);
                ((TextView) view.findViewById(R.id.CalOutputType)).setText(ioutOptions1[ioutType1]);
            } else { // output is a voltage type.
                // Voltage codes: 0 gives ZERO_0V with FULL, 1 gives ZERO_0V with FULL_10V, 2 gives
                // ZERO with FULL, 3 gives ZERO_Neg10V with FULL_10V. Other codes keep the fallback
                // texts but still index uBSP_VOUT_Options.
                switch (voutType1) {
                    case 0:
                        outputZeroText = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        outputFullText = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case 1:
                        outputZeroText = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        outputFullText = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                    case 2:
                        outputZeroText = res.getString(R.string.Cal_Adj_Output_Text_ZERO);
                        outputFullText = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case 3:
                        outputZeroText = res.getString(R.string.Cal_Adj_Output_Text_ZERO_Neg10V);
                        outputFullText = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                }
                String[] voutOptions1 = res.getStringArray(R.array.uBSP_VOUT_Options);
                ((TextView) view.findViewById(R.id.CalOutputType)).setText(voutOptions1[voutType1]);
            }
            TextView outputTypeNote = (TextView) view.findViewById(R.id.CalOutputNote);
            // The note is hidden for channels 0 and 1 and shown only in the final branch.
            outputTypeNote.setVisibility(View.INVISIBLE);
        } else if (channel == 1) { // second output channel selected.
            // Same precedence as for channel 0: true exactly when ioutType2 is positive.
            if (ioutType2 > 0 || ioutType2 > 0 && voutType2 < 4) { // output type is a current type.
                outputZeroText = res.getString(R.string.Cal_Adj_Output_Text_ZERO_4mA);
                outputFullText = res.getString(R.string.Cal_Adj_Output_Text_FULL_20mA);
                String[] ioutOptions2 = res.getStringArray(R.array.uBSP_IOUT_Options);
                ((TextView) view.findViewById(R.id.CalOutputType)).setText(ioutOptions2[ioutType2]);
            } else {
                // Same voltage-code table as for channel 0, read from voutType2.
                switch (voutType2) {
                    case 0:
                        outputZeroText = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        outputFullText = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case 1:
                        outputZeroText = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                        outputFullText = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                    case 2:
                        outputZeroText = res.getString(R.string.Cal_Adj_Output_Text_ZERO);
                        outputFullText = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                        break;
                    case 3:
                        outputZeroText = res.getString(R.string.Cal_Adj_Output_Text_ZERO_Neg10V);
                        outputFullText = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                        break;
                }
                String[] voutOptions2 = res.getStringArray(R.array.uBSP_VOUT_Options);
                ((TextView) view.findViewById(R.id.CalOutputType)).setText(voutOptions2[voutType2]);
            }
            TextView outputTypeNote = (TextView) view.findViewById(R.id.CalOutputNote);
            outputTypeNote.setVisibility(View.INVISIBLE);
        } else { // any other selection uses the device output type
            // outputType 0 gives ZERO with FULL and 1 gives ZERO_0V with FULL_10V; other codes
            // keep the fallback texts.
            switch (outputType) {
                case 0:
                    outputZeroText = res.getString(R.string.Cal_Adj_Output_Text_ZERO);
                    outputFullText = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                    break;
                case 1:
                    outputZeroText = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                    outputFullText = res.getString(R.string.Cal_Adj_Output_Text_FULL_10V);
                    break;
            }
            // outputType indexes Output_Type_UB directly, so it must be a valid position there.
            String[] outputOptions = res.getStringArray(R.array.Output_Type_UB);
            ((TextView) view.findViewById(R.id.CalOutputType)).setText(outputOptions[outputType]);
            TextView outputTypeNote = (TextView) view.findViewById(R.id.CalOutputNote);
            outputTypeNote.setVisibility(View.VISIBLE);
        }
        outputZeroTextView.setText(outputZeroText);
        outputFullTextView.setText(outputFullText);
        // channel indexes the list shown by the selection activity, so it must be a valid position
        // in Output_Channel_Selection_UBSP.
        String[] channelOptions = res.getStringArray(R.array.Output_Channel_Selection_UBSP);
        TextView channel_select_text = (TextView) view.findViewById(R.id.Output_Select_TextView);
        channel_select_text.setText(channelOptions[channel]);

    }

    /**
     * Returns true only for an up event that ends inside the view, and sets the pressed colour on
     * down and white on release, cancel or a move outside. The rect is in parent coordinates while
     * getX and getY are relative to the view, so left and top are added before the test. Example:
     * a view at left 100, top 50, 200 wide and 80 high gives rect (100,50,300,130); a release at
     * (30,20) checks (130,70) and returns true, a release at (-10,20) checks (90,70) and returns
     * false.
     */
    private boolean highlightOnTouch(View v, MotionEvent event) {
        boolean clicked = false;
        final int action = event.getActionMasked();
        Rect rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

        switch (action) { // pre-press colors
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                v.setBackgroundColor(0xFF33CCFF);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                v.setBackgroundColor(0xFFFFFFFF);

                // Rect.contains includes the left and top edges but not the right and bottom, so a
                // release exactly at x equal to the width counts as outside.
                if (rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                    clicked = true;
                } else clicked = false;
                break;

            case MotionEvent.ACTION_MOVE:
                // Moving outside only clears the colour; moving back in does not restore it,
                // though a later release inside still returns true.
                if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                    // User moved outside bounds
                    v.setBackgroundColor(0xFFFFFFFF);
                    clicked = false;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                v.setBackgroundColor(0xFFFFFFFF);
                clicked = false;
                break;
        }
        return clicked;
    }

    /**
     * Sends an implicit broadcast with the action com.galtatec.intent.STATUS and the text in the
     * STATUS extra; the fragment must be attached, or getActivity() returns null and this throws.
     */
    private void broadcastStatus(String result) {
        Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", result);
        getActivity().sendBroadcast(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {

        super.onActivityResult(requestCode, resultCode, result);
        // Only RESULT_OK with request code 0 changes state; a cancelled list leaves the channel
        // and labels as they were.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case 0:
                        // The value is cast to byte before it is stored in the int field: 0 to 127
                        // pass unchanged, while 200 would become −56. A missing extra gives 0, the
                        // first channel. Rebinding refreshes the labels, and later slider and
                        // calibration events use the new channel.
                        channel = (byte) result.getIntExtra("ReturnSelected", 0);
                        bindCalibrationViews(getView());
                        break;
                }
        }
    }

    /**
     * Called from onActivityCreated(Bundle). getView() must return a non-null view at that point, or getWindowToken
     * throws.
     */
    private void hideKeyboard() {

        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getView().getWindowToken(), 0);

    }
}
