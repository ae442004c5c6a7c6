/*
 * Runs a device calibration screen: it fills range names and instruction text from the
 * connection's device properties, sends input and output calibration commands from four buttons,
 * and moves an output level with a slider and four step buttons. Each calibration command arms a
 * 1500 ms timeout on the shared handler. A DATAUPDATE broadcast cancels that timeout, has the
 * shared protocol object parse the reply, and reports the outcome as a STATUS broadcast. If the
 * timeout fires first, it reports an error instead. The receiver is registered only between
 * onResume and onPause, and onCreate must run before onCreateView because it fetches the
 * connection that view setup reads.
 */
package com.galtatec.calibration6;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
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
import com.galtatec.acromagconfigapp.ConnectionManager;

/**
 * A simple {@link Fragment} subclass.
 */
public class CalibrationFragment extends Fragment {

    /**
     * Application object cast in onCreate; its deviceProperties map feeds the labels and it sends
     * the calibration commands. It stays null until onCreate runs.
     */
    private ConnectionManager connection;
    /**
     * Indices into the input and output string arrays, refreshed from deviceProperties on every
     * populateLabels call.
     */
    private int inputType = 0;
    private int outputType = 0;
    /**
     * When true, the output labels ignore outputType and show the carrier-board text.
     */
    private boolean carrierAttached = false;
    /**
     * Created with the fragment, so posted runnables run on that thread's looper, where the
     * timeout and throttle flag are also read and written.
     */
    private final Handler handler = new Handler();
    /**
     * Throttle flag for slider commands: set when a level is sent and cleared by a runnable posted
     * 100 ms later.
     */
    private boolean seekBusy = false;

    // Exposed as a public static.
    public static final ConfigProtocol protocol = new ConfigProtocol();

    /**
     * The framework recreates fragments through this no-argument constructor, so state is set up
     * in the lifecycle callbacks instead.
     */
    public CalibrationFragment() {
        // Required empty public constructor
    }

    // Send an error status if no response arrives in time.
    Runnable errorTimeout = new Runnable() {
        // Reached only when no DATAUPDATE arrives within 1500 ms of a calibration button press,
        // because the receiver and each button remove any pending copy first.
        @Override
        public void run() {
            sendStatus(getResources().getString(R.string.Error));
        }
    };

    /**
     * Handles device replies; the action check skips any intent whose action is not DATAUPDATE.
     */
    BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("com.galtatec.intent.DATAUPDATE".equals(intent.getAction())){

                // Any reply counts as a response, including one with an unhandled code, and
                // cancels the pending error status.
                handler.removeCallbacks(errorTimeout);

                CalibrationResult result;
                // The raw bytes in the VALUE extra become a code and a value; the code selects how
                // the reply is treated.
                result = protocol.parseResponse(intent.getByteArrayExtra("VALUE"));

                switch(result.getCode()){

                    // Code 0 re-reads the device properties and redraws the labels on the current
                    // view.
                    case 0:
                        populateLabels(getView());
                        break;

                    // Codes 5 and 6 carry a calibration outcome in value: 1 maps to the success
                    // string, 2 to the failure string, and any other number, such as 0, to the
                    // out-of-range message. For example, code 6 with value 1 broadcasts
                    // Cal_Success.
                    case 5:
                    case 6:
                        if(result.getValue() == 1) sendStatus(getResources().getString(R.string.Cal_Success));
                        else if(result.getValue() == 2) sendStatus(getResources().getString(R.string.Cal_Fail));
                        else sendStatus("Calibration Out of Range!");
                        break;

                    // Other codes change nothing beyond the timeout already cancelled above.
                    default:
                        break;

                }
            }
        }
    };

    /**
     * Hides the soft keyboard for the window that holds this fragment's view, so the view must
     * already exist.
     */
    private void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Callers check DEVICE_NAME first. The casts expect INPUT_TYPE and OUTPUT_TYPE to hold byte
     * values and CARRIER_ATTACHED to hold a boolean.
     */
    private void populateLabels(View rootView){

        // The cast unboxes a byte and widens it to int; the result indexes the string array
        // directly, so it must lie within that array's bounds.
        inputType = (byte) connection.deviceProperties.get("INPUT_TYPE");
        outputType = (byte) connection.deviceProperties.get("OUTPUT_TYPE");
        carrierAttached = (boolean) connection.deviceProperties.get("CARRIER_ATTACHED");

        Resources res = getResources();

        String inputTypes[] = res.getStringArray(R.array.Input_Type_uB30);
        TextView inputTextView = (TextView) rootView.findViewById(R.id.CalInputType);
        // For example, an inputType of 2 shows the third entry of the input range array.
        inputTextView.setText(inputTypes[inputType]);

        // Display the output range and the correct instructions.
        String outputTypes[] = res.getStringArray(R.array.Output_Type_UB);
        TextView outputTextView = (TextView) rootView.findViewById(R.id.CalOutputType);
        // With no carrier, outputType picks the range name the same way the input index does.
        if(!carrierAttached) outputTextView.setText(outputTypes[outputType]);
        else outputTextView.setText("0-5V");    // Always set to 0-5V when the carrier board is attached.

        TextView textCalInputZeroView = (TextView) rootView.findViewById(R.id.Cal_Input_Zero_TextView);
        TextView textCalInputFullView = (TextView) rootView.findViewById(R.id.Cal_Input_Full_TextView);

        TextView textCalOutputZeroView = (TextView) rootView.findViewById(R.id.Cal_Output_Zero_TextView);
        TextView textCalOutputFullView = (TextView) rootView.findViewById(R.id.Cal_Output_Full_TextView);
        TextView textCalOutputNoteView = (TextView) rootView.findViewById(R.id.CalOutputNote);

        String inputZeroDes, inputFullDes;   // Hold the instruction text.
        String outputZeroDes, outputFullDes, outputNote;

        // Set the input descriptions for the various ranges.
        switch (inputType){
            case 0:
                inputZeroDes = "Connect a precise voltage of \u221210 millivolts to the Field (Fxx) terminal block before starting calibration.";
                inputFullDes = "Connect a precise voltage of 10 millivolts to the Field (Fxx) terminal block before starting calibration.";
                break;

            case 1:
                inputZeroDes = "Connect a precise voltage of \u221250 millivolts to the Field (Fxx) terminal block before starting calibration.";
                inputFullDes = "Connect a precise voltage of 50 millivolts to the Field (Fxx) terminal block before starting calibration.";
                break;

            case 2:
                inputZeroDes = "Connect a precise voltage of \u2212100 millivolts to the Field (Fxx) terminal block before starting calibration.";
                inputFullDes = "Connect a precise voltage of 100 millivolts to the Field (Fxx) terminal block before starting calibration.";
                break;

            // Any other input type reuses the ±10 mV text of type 0.
            default:
                inputZeroDes = "Connect a precise voltage of \u221210 millivolts to the Field (Fxx) terminal block before starting calibration.";
                inputFullDes = "Connect a precise voltage of 10 millivolts to the Field (Fxx) terminal block before starting calibration.";
                break;
        }

        textCalInputZeroView.setText(inputZeroDes);
        textCalInputFullView.setText(inputFullDes);

        // Set the output range text.
        if(!carrierAttached){
            // outputType changes only the zero-step text. Type 0 uses the plain zero string, while
            // types 1 to 3 and any other value use the 0V variant; the full-step text is the same
            // in every case.
            switch (outputType){

                case 0:
                    outputZeroDes = res.getString(R.string.Cal_Adj_Output_Text_ZERO);
                    outputFullDes = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                    break;

                case 1:
                case 2:
                case 3:
                    outputZeroDes = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                    outputFullDes = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                    break;

                default:
                    outputZeroDes = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                    outputFullDes = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                    break;
            }

            outputNote = res.getString(R.string.Cal_Output_Note_NoCarrier);
        }
        else{
            // With the carrier attached, the 0V zero text and the carrier note are used whatever
            // outputType holds.
            outputZeroDes = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
            outputFullDes = res.getString(R.string.Cal_Adj_Output_Text_FULL);

            outputNote = res.getString(R.string.Cal_Output_Note_Carrier);
        }

        textCalOutputZeroView.setText(outputZeroDes);
        textCalOutputFullView.setText(outputFullDes);
        textCalOutputNoteView.setText(outputNote);

    }

    /**
     * Broadcasts the message under the STATUS action in the STATUS extra; getActivity must return
     * an attached activity.
     */
    private void sendStatus(String statusMessage){

        Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", statusMessage);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Labels are filled here only when DEVICE_NAME is set. onResume fills them again, or leaves
     * the screen when it is not set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        final View rootView = inflater.inflate(R.layout.fragment_ub31_calibration, container, false);

        if(connection.deviceProperties.get("DEVICE_NAME") != null){
            populateLabels(rootView);
        }

        // Declared final so the listeners below can read and move the slider.
        final SeekBar outputSlider = (SeekBar) rootView.findViewById(R.id.OutputSlider);
        outputSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // This also fires for setProgress calls from the step buttons. Within each 100 ms
            // window only the first change is sent, and later moves in that window are dropped
            // until the flag clears.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Limit the number of slider update commands.
                if(!seekBusy)
                {
                    protocol.setOutputLevel(true, outputSlider.getProgress());
                    seekBusy = true;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            seekBusy = false;
                        }
                    }, 100);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sends the resting position after a drag, since the throttle may have dropped the
                // last move.
                protocol.setOutputLevel(true, outputSlider.getProgress());
            }
        });

        // Disable sound for the adjustment buttons.
        rootView.findViewById(R.id.finePositive).setSoundEffectsEnabled(false);
        rootView.findViewById(R.id.fineNegative).setSoundEffectsEnabled(false);
        rootView.findViewById(R.id.coarsePositive).setSoundEffectsEnabled(false);
        rootView.findViewById(R.id.coarseNegative).setSoundEffectsEnabled(false);

        // Adjust the output with the coarse and fine adjustment buttons.

        rootView.findViewById(R.id.coarseNegative).setOnTouchListener(
                new View.OnTouchListener() {
                    // The coarse step moves the slider by 25 on release. SeekBar clamps
                    // setProgress to its range, so a progress of 10 becomes 0. The level is then
                    // sent directly, even if onProgressChanged already sent it.
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        // Haptic tap on press, but the level changes only on release, so holding
                        // the button gives one step.
                        if(event.getAction() == MotionEvent.ACTION_DOWN) {
                            v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                        }

                        if(event.getAction() == MotionEvent.ACTION_UP) {
                            outputSlider.setProgress(outputSlider.getProgress() - 25);
                            protocol.setOutputLevel(true, outputSlider.getProgress());
                        }
                        // Returning false leaves the touch unconsumed, so the view's own handling
                        // still sees it.
                        return false;
                    }
                });

        rootView.findViewById(R.id.fineNegative).setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        // The fine buttons work the same way with a step of 1.
                        if(event.getAction() == MotionEvent.ACTION_DOWN) {
                            v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                        }

                        if(event.getAction() == MotionEvent.ACTION_UP) {
                            outputSlider.setProgress(outputSlider.getProgress() - 1);
                            protocol.setOutputLevel(true, outputSlider.getProgress());
                        }
                        return false;
                    }
                });

        rootView.findViewById(R.id.coarsePositive).setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        if(event.getAction() == MotionEvent.ACTION_DOWN) {
                            v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                        }

                        if(event.getAction() == MotionEvent.ACTION_UP) {
                            // Clamping also applies at the top, so progress stops at the slider's
                            // maximum.
                            outputSlider.setProgress(outputSlider.getProgress() + 25);
                            protocol.setOutputLevel(true, outputSlider.getProgress());
                        }

                        return false;
                    }
                });

        rootView.findViewById(R.id.finePositive).setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        if(event.getAction() == MotionEvent.ACTION_DOWN) {
                            v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                        }

                        if(event.getAction() == MotionEvent.ACTION_UP) {
                            outputSlider.setProgress(outputSlider.getProgress() + 1);
                            protocol.setOutputLevel(true, outputSlider.getProgress());
                        }

                        return false;
                    }
                });

        // Removing before posting keeps a single pending timeout, and a repeated press restarts
        // the 1500 ms window. The zero step passes false to the command and the full step passes
        // true.
        rootView.findViewById(R.id.Cal_Input_Zero).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connection.calInputStateCommand(false);
                handler.removeCallbacks(errorTimeout);
                handler.postDelayed(errorTimeout, 1500);
            }
        });

        rootView.findViewById(R.id.Cal_Input_Full).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connection.calInputStateCommand(true);
                handler.removeCallbacks(errorTimeout);
                handler.postDelayed(errorTimeout, 1500);
            }
        });

        // The output steps follow the same timeout pattern, using the output command.
        rootView.findViewById(R.id.Cal_Output_Zero).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connection.calOutputStateCommand(false);
                handler.removeCallbacks(errorTimeout);
                handler.postDelayed(errorTimeout, 1500);
            }
        });

        rootView.findViewById(R.id.Cal_Output_Full).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connection.calOutputStateCommand(true);
                handler.removeCallbacks(errorTimeout);
                handler.postDelayed(errorTimeout, 1500);
            }
        });

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers this fragment as contributing to the options menu.
        setHasOptionsMenu(true);
        // onCreateView and onResume both read this connection, so it must be set here first.
        connection = (ConnectionManager) getActivity().getApplication();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Called here because the fragment's view exists only after onCreateView.
        hideKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with unregisterReceiver in onPause(); a second registration without that call would
        // deliver each broadcast twice.
        getActivity().registerReceiver(dataReceiver, new IntentFilter("com.galtatec.intent.DATAUPDATE"));

        // With no DEVICE_NAME, the screen navigates up to its parent activity instead of drawing
        // labels.
        if(connection.deviceProperties.get("DEVICE_NAME") == null){
            NavUtils.navigateUpFromSameTask(getActivity());
        }
        else{
            populateLabels(getView());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering while paused means replies that arrive meanwhile are not handled.
        getActivity().unregisterReceiver(dataReceiver);
    }

    @Override
    public void onDestroy() {
        // Drops any pending timeout so no error status is broadcast after the fragment is
        // destroyed.
        handler.removeCallbacks(errorTimeout);
        super.onDestroy();
    }
}
