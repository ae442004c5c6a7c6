package com.galtatec.analogoutput;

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
 * This class allows the user to calibrate the uB Field device both the input and the output. The inputs can be
 * adjusted using preset messages and outputs can be adjusted using on screen adjusters.
 */
public class CalibrationFragment extends Fragment {

    /**
     * Shared by every instance of this fragment; it sends output levels and parses every incoming
     * data update.
     */
    public static final TemperatureModuleCodec helper = new TemperatureModuleCodec();

    private ConnectionManager connection;
    private int inputType=0x00;
    private int outputType=0x00;
    private short temperatureUnit = 0;
    private boolean carrierAttached = false;
    private final Handler handler = new Handler();
    /**
     * True for 100 ms after a slider level is sent, which limits how often output levels go out.
     */
    private boolean sliderBusy = false;

    /*
     *  Message handlers
     */
    Runnable errorRunnable = new Runnable() {
        @Override
        public void run() {
            // Reports the error text through the same status broadcast used for calibration
            // results.
            broadcastStatus(getResources().getString(R.string.Error));
        }
    };

    // Used to hide the keyboard on fragment creation. Otherwise, EditTexts pull focus.
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    private void updateCalibrationText(View v)
    {
        // These casts throw when a key is missing or holds another boxed type, so INPUT_TYPE and
        // OUTPUT_TYPE must be stored as Byte, TEMPERATURE_UNIT as Short and CARRIER_ATTACHED as
        // Boolean.
        inputType = (Byte) connection.deviceProperties.get("INPUT_TYPE");

        outputType = (Byte) connection.deviceProperties.get("OUTPUT_TYPE");
        temperatureUnit = (Short) connection.deviceProperties.get("TEMPERATURE_UNIT");
        carrierAttached = (Boolean) connection.deviceProperties.get("CARRIER_ATTACHED");

        Resources res = getResources();
        String[] input = res.getStringArray(R.array.Input_Type_uB47);
        TextView textView = (TextView) v.findViewById(R.id.CalInputType);
        // The input type indexes the string array directly; a value past either end of the array
        // throws.
        textView.setText(input[inputType]);

        String[] output = res.getStringArray(R.array.Output_Type_UB);
        textView = (TextView) v.findViewById(R.id.CalOutputType);

        // With a carrier attached the output type is ignored and the range label is fixed.
        if(!carrierAttached) {
            textView.setText(output[outputType]);
        }else
            textView.setText("0-5V"); // Carrier Attached, just display range.

        //Update the text fields.
        TextView inputZeroText = (TextView) v.findViewById(R.id.Cal_Input_Zero_TextView);
        TextView inputFullText = (TextView) v.findViewById(R.id.Cal_Input_Full_TextView);
        TextView outputZeroText = (TextView) v.findViewById(R.id.Cal_Output_Zero_TextView);
        TextView outputFullText = (TextView) v.findViewById(R.id.Cal_Output_Full_TextView);
        TextView outputNote = (TextView) v.findViewById(R.id.CalOutputNote);

        String inputFull;
        // Only input types 1 to 5 have their own full-scale voltage; every other value, including
        // 0, gets the default text. The zero-scale text is the same for all types.
        switch (inputType){
            case 1:
                inputFull = "Connect a precise voltage of 52.410 millivolts to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                break;
            case 2:
                inputFull = "Connect a precise voltage of 20.255 millivolts to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                break;
            case 3:
                inputFull = "Connect a precise voltage of 20.222 millivolts to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                break;
            case 4:
                inputFull = "Connect a precise voltage of 17.947 millivolts to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                break;
            case 5:
                inputFull = "Connect a precise voltage of 72.603 millivolts to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                break;
            default:
                inputFull = "Connect a precise voltage of 39.132 millivolts to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                break;
        }
        inputZeroText.setText("Connect a precise voltage of 0.0 millivolts to the +/\u2212 Field (Fxx) terminal block before starting calibration.");
        inputFullText.setText(inputFull);

        String outputZero;
        String outputFull;
        String note;
        if(!carrierAttached) {
            // Output type 0 uses its own zero text; every other type uses the 0 V text, as the
            // carrier case does. The full-scale text is the same in all branches.
            switch (outputType) {
                case 0:
                    outputZero = res.getString(R.string.Cal_Adj_Output_Text_ZERO);
                    outputFull = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                    break;
                default:
                    outputZero = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                    outputFull = res.getString(R.string.Cal_Adj_Output_Text_FULL);
                    break;
            }
            note = res.getString(R.string.Cal_Output_Note_NoCarrier);
        } else {
            outputZero = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
            outputFull = res.getString(R.string.Cal_Adj_Output_Text_FULL);
            note = res.getString(R.string.Cal_Output_Note_Carrier);
        }

        outputZeroText.setText(outputZero);
        outputFullText.setText(outputFull);
        outputNote.setText(note);
    }

    private void broadcastStatus(String message){
        Intent status = new Intent("com.galtatec.intent.STATUS");
        // Listeners read the message text from the STATUS extra.
        status.putExtra("STATUS",message);
        getActivity().sendBroadcast(status);
    }



    /*
     * on create view, this view will be inflated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The connection field must already be set when this runs, or updateCalibrationText
        // throws.
        final View rootView = inflater.inflate(R.layout.fragment_ub47_calibration, container, false);
        if (connection.deviceProperties.get("DEVICE_NAME") != null)
            updateCalibrationText(rootView);

        final SeekBar outputSlider = (SeekBar) rootView.findViewById(R.id.OutputSlider); // make seekbar object
        outputSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { // seekbar listener
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Send at most one output level every 100 ms.
                if (!sliderBusy){
                    // Sends the slider's current progress. A change that arrives while busy is
                    // dropped, not queued. Calls to setProgress from the adjuster buttons also
                    // land here, so one press can send the same level twice.
                    helper.setOutputLevel(true,outputSlider.getProgress());
                    sliderBusy = true;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the handler's thread after 100 ms and reopens the slider for
                            // the next send.
                            sliderBusy = false;
                        }
                    },100);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                helper.setOutputLevel(true, outputSlider.getProgress());
            }
        });

        // Click sounds are off; the adjusters give haptic feedback on touch down instead.
        rootView.findViewById(R.id.finePositive).setSoundEffectsEnabled(false);
        rootView.findViewById(R.id.fineNegative).setSoundEffectsEnabled(false);
        rootView.findViewById(R.id.coarsePositive).setSoundEffectsEnabled(false);
        rootView.findViewById(R.id.coarseNegative).setSoundEffectsEnabled(false);

        /********************************************************************
         * This section of code will manage the touch listeners for the output adjusters.
         */
        rootView.findViewById(R.id.coarseNegative).setOnTouchListener(new View.OnTouchListener() { //coarse negative
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The level is sent on release, not on press. SeekBar clamps setProgress to
                    // its range, so a step past either end stops at the limit. Coarse steps are 25
                    // and fine steps are 1.
                    outputSlider.setProgress(outputSlider.getProgress() - 25);
                    helper.setOutputLevel(true, outputSlider.getProgress());
                }
                return false; //false allows click hook to be triggered as well
            }
        });


        rootView.findViewById(R.id.fineNegative).setOnTouchListener(new View.OnTouchListener() { //fine negative
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    outputSlider.setProgress(outputSlider.getProgress() - 1);
                    helper.setOutputLevel(true, outputSlider.getProgress());
                }
                return false; //false allows click hook to be triggered as well
            }
        });

        rootView.findViewById(R.id.coarsePositive).setOnTouchListener(new View.OnTouchListener() { //coarsePositive
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    outputSlider.setProgress(outputSlider.getProgress() + 25);
                    helper.setOutputLevel(true, outputSlider.getProgress());
                }
                return false; //false allows click hook to be triggered as well
            }
        });

        rootView.findViewById(R.id.finePositive).setOnTouchListener(new View.OnTouchListener() { //fine positive
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    outputSlider.setProgress(outputSlider.getProgress() + 1);
                    helper.setOutputLevel(true, outputSlider.getProgress());
                }
                return false; //false allows click hook to be triggered as well
            }
        });

        /*
         *  This section of code will manage the onclick listeners for the input buttons.
         */
        rootView.findViewById(R.id.Cal_Input_Zero).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false selects the zero-scale point and true the full-scale point; the outcome
                // comes back later through dataReceiver.
                connection.calInputStateCommand(false);
            }
        });

        rootView.findViewById(R.id.Cal_Input_Full).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connection.calInputStateCommand(true);
            }
        });

        /*
         *  This section of code will manage the onclick listeners for the output buttons.
         */
        rootView.findViewById(R.id.Cal_Output_Zero).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As with the input buttons, false is the zero-scale point and true the full-scale
                // point.
                connection.calOutputStateCommand(false);
            }
        });
        rootView.findViewById(R.id.Cal_Output_Full).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connection.calOutputStateCommand(true);
            }
        });
        return rootView;
    }


    // Keeps a reference to the application's connection manager.
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        connection = (ConnectionManager) getActivity().getApplication();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        hideKeyboard();
    }

    /*****************************************************************************************************
     * Registers the data receiver and shows the current configuration, or leaves the screen when no
     * device name is known.
     */
    @Override
    public void onResume(){
        super.onResume();
        // Must stay paired with the unregister in onPause().
        getActivity().registerReceiver(dataReceiver, new IntentFilter("com.galtatec.intent.DATAUPDATE"));
        // The text is only refreshed when a device name is present, since updateCalibrationText
        // casts properties that may be absent.
        if( connection.deviceProperties.get("DEVICE_NAME") == null){
            // We got a notification of a disconnect on another screen or a bug.
            NavUtils.navigateUpFromSameTask(getActivity());
        } else
             updateCalibrationText(getView()); // We have a connection, we can update this info.
    }

    @Override
    public void onPause(){
        super.onPause();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // relies on the registration in onResume().
        getActivity().unregisterReceiver(dataReceiver);
    }

    /*
     * This receiver takes data updates from the ConnectionManager, refreshes the screen after a
     * configuration read and reports calibration results to the user.
     */
    BroadcastReceiver dataReceiver = new BroadcastReceiver() { // Messages sent from connection handler
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.galtatec.intent.DATAUPDATE".equals(intent.getAction())) {

                // getByteArrayExtra returns null when the broadcast carries no VALUE extra.
                CalMessage response = helper.parseConfig(intent.getByteArrayExtra("VALUE")); //Parse the incoming message

                switch (response.getCommand()) { //Determine what type of response was received

                    // Command 0x00 rebuilds every label from the current device properties.
                    case 0x00:
                        updateCalibrationText(getView());
                        break;
                    // Both calibration responses share these status codes. A status other than
                    // 0x01, 0x02 or 0x03 leaves the status line unchanged.
                    case 0x05:
                    case 0x06:
                        //Last attempted calibration resulted in a success.
                        if (response.getStatus() == 0x01) {
                            broadcastStatus(getResources().getString(R.string.Cal_Success));
                        } else if (response.getStatus() == 0x02) {
                            broadcastStatus(getResources().getString(R.string.Cal_Fail)); //Failed!
                        } else if (response.getStatus() == 0x03) {
                            broadcastStatus("Calibration Out of Range!");
                        }
                        break;

                    // All other commands are ignored on this screen.
                    default:
                        break;
                }
            }
        }
    };
}
