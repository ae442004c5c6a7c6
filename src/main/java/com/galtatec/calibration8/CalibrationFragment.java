/*
 * Runs the device calibration screen: it shows setup instructions for the current input type and
 * turns button and slider actions into commands to the connected device. Slider and step-button
 * changes go out as output levels through the shared BleConfigCodec. The four calibration buttons
 * send commands through ConnectionManager and start a 1500 ms timeout. Replies arrive as
 * DATAUPDATE broadcasts, which cancel the timeout and are decoded by the codec. Results go back
 * out as STATUS broadcasts. The receiver is registered in onResume and unregistered in onPause,
 * and onCreate must set connection before onCreateView reads it.
 */
package com.galtatec.calibration8;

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
import com.galtatec.agility3.BleConfigCodec;

public class CalibrationFragment extends Fragment {

    private ConnectionManager connection;
    /**
     * Static, so every instance of this fragment decodes replies and sends output levels through
     * the same codec object.
     */
    public static final BleConfigCodec protocol = new BleConfigCodec();

    /**
     * Holds the INPUT_TYPE byte read in populateCalibrationLabels, and picks the instruction text
     * and the input label.
     */
    private int inputType = 0;
    private int outputType = 0;

    /**
     * Runs both the calibration timeout and the 100 ms slider throttle reset.
     */
    private final Handler handler = new Handler();
    /**
     * True for 100 ms after a slider-driven send; while set, onProgressChanged sends nothing.
     */
    private boolean sendPending = false;

    private void hideKeyboard(){
        InputMethodManager inputMethodManager = (InputMethodManager)  getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    //Reports an error when the device does not answer in time
    Runnable timeoutTask = new Runnable(){
        // Posted 1500 ms after each calibration command and cancelled by any DATAUPDATE or by
        // onDestroy, so it runs only when no reply arrives in that window.
        @Override
        public void run() {
            sendStatus(getResources().getString(R.string.Error));
        };
    };
    /**
     * Reads the stored input and output types and fills the two type labels and the four
     * instruction lines; the properties must already hold Byte values for INPUT_TYPE and
     * OUTPUT_TYPE.
     */
    private void populateCalibrationLabels(View calibrationView)
    {
        // The stored value is a boxed Byte, so the cast unboxes it; bytes above 127 come out
        // negative.
        inputType = (byte) connection.deviceProperties.get("INPUT_TYPE");
        outputType = (byte) connection.deviceProperties.get("OUTPUT_TYPE");
        //Fill the Sensor and Output Type Labels
        Resources res = getResources();
        String[] inputtypes = res.getStringArray(R.array.Input_Type_uB45);
        TextView inputTypeLabel = (TextView) calibrationView.findViewById(R.id.CalInputType);
        // A negative or too-large type leaves the input label as it was instead of indexing
        // outside the array.
        if (inputType >= 0 && inputType < inputtypes.length)
            inputTypeLabel.setText(inputtypes[inputType]);

        String[] outputtypes = res.getStringArray(R.array.Output_Type_UB);
        TextView outputTypeLabel = (TextView) calibrationView.findViewById(R.id.CalOutputType);
        // The output label always shows the first entry of the output array, whatever outputType
        // holds.
        outputTypeLabel.setText(outputtypes[0]);

        //Update the calibration instruction labels
        TextView line1 = (TextView) calibrationView.findViewById(R.id.Cal_Input_Zero_TextView);
        TextView line2 = (TextView) calibrationView.findViewById(R.id.Cal_Input_Full_TextView);
        TextView line3 = (TextView) calibrationView.findViewById(R.id.Cal_Output_Zero_TextView);
        TextView line4 = (TextView) calibrationView.findViewById(R.id.Cal_Output_Full_TextView);

        String defaultInput = "Connect a precise signal of 100 Hertz to the Field (Fxx) terminal block before starting calibration.";
        String fullInput = "Connect a precise signal of ";

        // Only the full-scale line depends on the type: for example inputType 3 gives "...5000
        // Hertz...", while 0 or any value outside 1 to 6 gives 500 Hertz. The zero line always
        // asks for 100 Hertz.
        switch (inputType)
        {
            case 1: //1000Hz
                fullInput = fullInput + "1000 Hertz to the Field (Fxx) terminal block before starting calibration.";
                break;

            case 2: //2500Hz
                fullInput = fullInput + "2500 Hertz to the Field (Fxx) terminal block before starting calibration.";
                break;

            case 3: //5000Hz
                fullInput = fullInput + "5000 Hertz to the Field (Fxx) terminal block before starting calibration.";
                break;

            case 4: //10000Hz
                fullInput = fullInput + "10000 Hertz to the Field (Fxx) terminal block before starting calibration.";
                break;

            case 5: //25000Hz
                fullInput = fullInput + "25000 Hertz to the Field (Fxx) terminal block before starting calibration.";
                break;

            case 6: //50000Hz
                fullInput = fullInput + "50000 Hertz to the Field (Fxx) terminal block before starting calibration.";
                break;

            case 0:
            default:
                fullInput = fullInput + "500 Hertz to the Field (Fxx) terminal block before starting calibration.";
                break;

        }
        line1.setText(defaultInput);
        line2.setText(fullInput);
        line3.setText(res.getString(R.string.Cal_Adj_Output_Text_ZERO));
        line4.setText(res.getString(R.string.Cal_Adj_Output_Text_FULL));
    }

    //Receive device response
    BroadcastReceiver statusReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.galtatec.intent.DATAUPDATE".equals(intent.getAction()))
            {
                // Every DATAUPDATE cancels the pending timeout, even one whose type is ignored
                // below.
                handler.removeCallbacks(timeoutTask);
                // parseResponse returns status 2 and type 0xff for a null or short array, which
                // the switch ignores.
                BleResponse message = protocol.parseResponse(intent.getByteArrayExtra("VALUE"));

                switch(message.getType())
                {
                    // Type 0 is a configuration read, so the labels are rebuilt from the newly
                    // stored properties.
                    case 0x00:
                        populateCalibrationLabels(getView());
                        break;
                    case 0x05:
                    case 0x06:
                        // Status is the third reply byte: 1 reports success, 2 failure, and any
                        // other value out of range.
                        if(message.getStatus() == 1)
                            sendStatus(getResources().getString(R.string.Cal_Success));
                        else if(message.getStatus() == 2)
                            sendStatus(getResources().getString(R.string.Cal_Fail));
                        else sendStatus("Calibration Out of Range!");
                        break;

                    default: break;
                }
            }
        }
    };

    /**
     * Sends the text as a STATUS broadcast for whatever component shows calibration results; it
     * needs an attached activity.
     */
    private void sendStatus(String status)
    {
        Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", status);
        getActivity().sendBroadcast(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ub45_calibration, container, false);

        // Labels are filled only once a device name is known; onResume makes the same check and
        // goes back up when none is set.
        if(connection.deviceProperties.get("DEVICE_NAME") != null)
            populateCalibrationLabels(view);

        final SeekBar slider = (SeekBar) view.findViewById(R.id.OutputSlider);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Throttle output level updates to one per 100 ms
                if(!sendPending) {
                    protocol.setOutputLevel(true, slider.getProgress());
                    sendPending = true;

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendPending = false;
                        }
                    }, 100);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sends the final position on release, since the throttle may have dropped the
                // last change made while dragging.
                protocol.setOutputLevel(true, slider.getProgress());
            }
        });

        // Click sounds are off because the step buttons give haptic feedback on touch-down
        // instead.
        view.findViewById(R.id.finePositive).setSoundEffectsEnabled(false);
        view.findViewById(R.id.fineNegative).setSoundEffectsEnabled(false);
        view.findViewById(R.id.coarsePositive).setSoundEffectsEnabled(false);
        view.findViewById(R.id.coarseNegative).setSoundEffectsEnabled(false);

        view.findViewById(R.id.coarseNegative).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Feedback comes on press, but the step is applied on release, so each tap moves
                // the level once.
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    // SeekBar clamps progress to its range, so at progress 10 a coarse step down
                    // gives 0. setProgress also fires onProgressChanged when the value changes,
                    // and the call below sends whatever the throttle state.
                    slider.setProgress(slider.getProgress() - 25);
                    protocol.setOutputLevel(true, slider.getProgress());
                }
                // Returning false leaves the event unconsumed, so the button's normal touch
                // handling still runs.
                return false;
            }
        });
        view.findViewById(R.id.fineNegative).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    slider.setProgress(slider.getProgress() - 1);
                    protocol.setOutputLevel(true, slider.getProgress());
                }
                return false;
            }
        });
        view.findViewById(R.id.coarsePositive).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    slider.setProgress(slider.getProgress() + 25);
                    protocol.setOutputLevel(true, slider.getProgress());
                }
                return false;
            }
        });
        view.findViewById(R.id.finePositive).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    slider.setProgress(slider.getProgress() + 1);
                    protocol.setOutputLevel(true, slider.getProgress());
                }
                return false;
            }
        });

        view.findViewById(R.id.Cal_Input_Zero).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                connection.calInputStateCommand(false);
                // Clearing before posting keeps one pending timeout at a time, so each press
                // restarts the 1500 ms window.
                handler.removeCallbacks(timeoutTask); //Remove previous checks
                handler.postDelayed(timeoutTask, 1500); //Hit the Runnable if no response
            }
        });
        view.findViewById(R.id.Cal_Input_Full).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                connection.calInputStateCommand(true);
                handler.removeCallbacks(timeoutTask);
                handler.postDelayed(timeoutTask, 1500);
            }
        });
        view.findViewById(R.id.Cal_Output_Zero).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                connection.calOutputStateCommand(false);
                handler.removeCallbacks(timeoutTask);
                handler.postDelayed(timeoutTask, 1500);
            }
        });
        view.findViewById(R.id.Cal_Output_Full).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                connection.calOutputStateCommand(true);
                handler.removeCallbacks(timeoutTask);
                handler.postDelayed(timeoutTask, 1500);
            }
        });
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Set here because onCreate runs before onCreateView, which reads connection.
        connection = (ConnectionManager)getActivity().getApplication();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Called here because the view exists by now, and hideKeyboard needs its window token.
        hideKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered before the device check, so the receiver is in place even when navigating up;
        // onPause always unregisters it.
        getActivity().registerReceiver(statusReceiver, new IntentFilter("com.galtatec.intent.DATAUPDATE"));

        if(connection.deviceProperties.get("DEVICE_NAME") == null)
        {
            // With no connected device name the screen has nothing to calibrate, so it returns to
            // the parent activity.
            NavUtils.navigateUpFromSameTask(getActivity());
        }
        else populateCalibrationLabels(getView());
    }

    @Override
    public void onPause(){
        super.onPause();

        // Pairs with the registration in onResume; calling it without a matching register throws
        // IllegalArgumentException.
        getActivity().unregisterReceiver(statusReceiver);
    }

    @Override
    public void onDestroy() {
        // Stops a pending timeout from running after the fragment is destroyed, when getResources
        // and getActivity no longer have a host.
        handler.removeCallbacks(timeoutTask);
        super.onDestroy();
    }
}
