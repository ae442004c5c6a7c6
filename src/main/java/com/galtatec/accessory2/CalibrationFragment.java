/*
 * Shows a calibration screen for a connected transmitter. Its labels and instructions come from
 * the input type, output type and carrier flag held in the application's device properties. The
 * slider and the four step buttons send output levels through the shared static TransmitterConfig.
 * The four calibration buttons send commands through the ConnectionManager and start a 1.5 second
 * reply timer. Replies arrive as DATAUPDATE broadcasts: each one cancels the timer, is decoded
 * into a DataPacket, and either refreshes the views or is passed on as a STATUS broadcast.
 */
package com.galtatec.accessory2;

import android.app.Activity;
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
 * Keeps no copy of the device data; each call to bindCalibrationViews reads it again from
 * connectionManager.deviceProperties.
 */
public class CalibrationFragment extends Fragment {

    /* Instance variables */
    private ConnectionManager connectionManager;
    /**
     * Used as an index into R.array.Input_Type_uB32 and to choose the zero-current text; stays 0
     * until bindCalibrationViews reads INPUT_TYPE.
     */
    private int inputType = 0;
    /**
     * Used as an index into R.array.Output_Type_UB and to choose the output texts, but only when
     * no carrier is attached.
     */
    private int outputType = 0;
    /**
     * When true, the output label and instructions ignore outputType and use the fixed 0-5V texts.
     */
    private boolean carrierAttached = false;

    /* Packet parser/generator helper */
    public final static TransmitterConfig packetParser = new TransmitterConfig();

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        /* Keep a local reference to the ConnectionManager */
        connectionManager = ((ConnectionManager) getActivity().getApplication());
    }

    /*
    * Fills the calibration views from the loaded device properties
    * */
    private void bindCalibrationViews(View v){

        /*Get the input and output types from the device properties held by the ConnectionManager*/
        inputType = (Byte)connectionManager.deviceProperties.get("INPUT_TYPE");
        // Like INPUT_TYPE above, each Byte is auto-unboxed into an int field, so a missing key
        // throws NullPointerException; the callers first check that DEVICE_NAME is loaded.
        outputType = (Byte)connectionManager.deviceProperties.get("OUTPUT_TYPE");
        // Unboxing a missing CARRIER_ATTACHED value would throw in the same way.
        carrierAttached = (Boolean)connectionManager.deviceProperties.get("CARRIER_ATTACHED");
        Resources devres = getResources();

        // The byte values index straight into the resource arrays, so an INPUT_TYPE of 2 shows the
        // third entry; a value outside the array length throws ArrayIndexOutOfBoundsException.
        String input[] = devres.getStringArray(R.array.Input_Type_uB32);
        TextView CalInputType = (TextView) v.findViewById(R.id.CalInputType);
        CalInputType.setText(input[inputType]);
        String output[] = devres.getStringArray(R.array.Output_Type_UB);
        TextView CalOutputType = (TextView) v.findViewById(R.id.CalOutputType);
        if(!carrierAttached) {
            CalOutputType.setText(output[outputType]);
        } else {
            // With a carrier attached, the label is fixed at 0-5V whatever OUTPUT_TYPE holds.
            CalOutputType.setText("0-5V");
        }

        /*Alert the user to required external connections*/
        TextView Cal_Input_Zero_TextView = (TextView) v.findViewById(R.id.Cal_Input_Zero_TextView);
        TextView Cal_Input_Full_TextView = (TextView) v.findViewById(R.id.Cal_Input_Full_TextView);
        TextView Cal_Output_Zero_TextView = (TextView) v.findViewById(R.id.Cal_Output_Zero_TextView);
        TextView Cal_Output_Full_TextView = (TextView) v.findViewById(R.id.Cal_Output_Full_TextView);
        TextView noteView = (TextView) v.findViewById(R.id.CalOutputNote);

        // Input type 1 asks for a 4 mA zero point and every other type asks for 0 mA; the
        // full-scale text below is 20 mA for all types.
        switch (inputType) {
            case 1:
                Cal_Input_Zero_TextView.setText("Connect a precise current of 4 milliamps to the Field (Fxx) terminal block before starting calibration.");
                break;
            default:
                Cal_Input_Zero_TextView.setText("Connect a precise current of 0 milliamps to the Field (Fxx) terminal block before starting calibration.");
                break;
        }

        Cal_Input_Full_TextView.setText("Connect a precise current of 20 milliamps to the Field (Fxx) terminal block before starting calibration.");

        String zeroText;
        String fullText;
        String noteViewContent;

        // Without a carrier, output type 0 gets the plain zero text and any other type gets the 0V
        // variant, both with the no-carrier note. With a carrier, the 0V zero text and the carrier
        // note are used. The full-scale text is the same in all three cases.
        if(!carrierAttached) {
            switch (outputType) {
                case 0:
                    zeroText = devres.getString(R.string.Cal_Adj_Output_Text_ZERO);
                    fullText = devres.getString(R.string.Cal_Adj_Output_Text_FULL);
                    noteViewContent = devres.getString(R.string.Cal_Output_Note_NoCarrier);
                    break;
                default:
                    zeroText = devres.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                    fullText = devres.getString(R.string.Cal_Adj_Output_Text_FULL);
                    noteViewContent = devres.getString(R.string.Cal_Output_Note_NoCarrier);
                    break;
            }
        } else {
            zeroText = devres.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
            fullText = devres.getString(R.string.Cal_Adj_Output_Text_FULL);
            noteViewContent = devres.getString(R.string.Cal_Output_Note_Carrier);
        }

        Cal_Output_Zero_TextView.setText(zeroText);
        Cal_Output_Full_TextView.setText(fullText);
        noteView.setText(noteViewContent);
    }

    /**
     * Needs the fragment's view for its window token, so it can only run once onCreateView has
     * returned, as it does from onActivityCreated.
     */
    private void hideKeyboard(){
        InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /* Schedules the response timeout and the slider throttle */
    private final Handler handler = new Handler();

    /* Used for calibration slider control */
    private boolean adjusting = false;

    /* If no response from transmitter in 1.5 seconds then we can display an error for the transmitter */
    Runnable timeoutRunnable = new Runnable() {
        // Posted on handler 1.5 s after a calibration command and cancelled by any DATAUPDATE
        // broadcast. The activity check skips the error once the fragment is detached, since
        // getResources and sendStatus both need an activity.
        @Override
        public void run() {
            if(getActivity() == null) {
                return;
            }
            sendStatus(getResources().getString(R.string.Error));
        }
    };

    /**
     * Registered only while the fragment is resumed, so getView() is non-null when a type 0 packet
     * rebinds the views.
     */
    BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.galtatec.intent.DATAUPDATE".equals(intent.getAction())) {

                /* Kill timer */
                handler.removeCallbacks(timeoutRunnable);

                /* Grab the intent value as a byte array */
                byte[] intentValue = intent.getByteArrayExtra("VALUE");

                // The timer is cancelled before decoding, so every DATAUPDATE stops the error from
                // showing, including packets whose type falls to the default branch.
                DataPacket packet = packetParser.decodeConfig(intentValue);

                int dataPacketType = packet.getType();

                // Type 0 refreshes the views from the device properties. Types 5 and 6 report a
                // calibration result: value 1 is success, 2 is failure, and any other value is
                // shown as out of range. All other types are ignored.
                switch(dataPacketType){
                    case 0:
                        bindCalibrationViews(getView());
                        break;
                    case 5:
                    case 6:
                        if(packet.getValue() == 1) {
                            sendStatus(getResources().getString(R.string.Cal_Success));
                        } else if(packet.getValue() == 2) {
                            sendStatus(getResources().getString(R.string.Cal_Fail));
                        } else {
                            sendStatus("Calibration Out of Range!");
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Reports the message by broadcasting the STATUS action rather than updating a view here, and
     * requires getActivity() to be non-null when called.
     */
    private void sendStatus(String msg) {
        Intent i = new Intent("com.galtatec.intent.STATUS");
        i.putExtra("STATUS", msg);
        getActivity().sendBroadcast(i);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.fragment_ub31_calibration, container, false);

        // Binds only when the device properties are loaded, for the same unboxing reason as in the
        // refresh path.
        if(connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
            bindCalibrationViews(v);
        }


        // Declared final so the listeners below can read it and move it.
        final SeekBar outputSlider = (SeekBar)v.findViewById(R.id.OutputSlider);

        outputSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // fromUser is not checked, so progress set by the step buttons through setProgress
            // also passes through this throttle.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Sends at most one setting per 100 ms. A change inside the window is sent when the
                // window closes, if the slider moved since the last send.
                if(!adjusting) {
                    // For example, a drag to 40 at 0 ms sends 40. Moves to 43 and then 47 within
                    // the next 100 ms send nothing. When the delayed task runs, 47 differs from
                    // 40, so 47 is sent. A move after that task starts a new window.
                    final int sent = outputSlider.getProgress();
                    packetParser.setOutputLevel(true, sent);
                    // Set before posting, so every later change inside the window skips this
                    // branch until the delayed task clears it.
                    adjusting = true;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adjusting = false;
                            // Compares against the value sent when the window opened, so a slider
                            // that has returned to that value sends nothing.
                            if(outputSlider.getProgress() != sent) {
                                packetParser.setOutputLevel(true, outputSlider.getProgress());
                            }
                        }
                    }, 100);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        /*
        * Prevent buttons from making sounds
        * */
        v.findViewById(R.id.finePositive).setSoundEffectsEnabled(false);
        v.findViewById(R.id.fineNegative).setSoundEffectsEnabled(false);
        v.findViewById(R.id.coarsePositive).setSoundEffectsEnabled(false);

        /*
        * Coarse negative adjustment steps down by 25 counts
        * */
        v.findViewById(R.id.coarseNegative).setSoundEffectsEnabled(false);
        // Acts only on ACTION_UP, after a haptic tap on ACTION_DOWN. SeekBar clamps the new
        // progress into 0..max, so the value sent is the clamped one read back from getProgress.
        // Returning false leaves the event to the view's own handling.
        v.findViewById(R.id.coarseNegative).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    outputSlider.setProgress(outputSlider.getProgress()-25);
                    packetParser.setOutputLevel(true, outputSlider.getProgress());
                }
                return false;
            }
        });

        /*
        * Fine negative adjustment steps down by 1 count
        * */
        v.findViewById(R.id.fineNegative).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Follows the coarse step's pattern with a step of 1 count; at 0 the progress
                    // stays 0 and 0 is sent again.
                    outputSlider.setProgress(outputSlider.getProgress()-1);
                    packetParser.setOutputLevel(true, outputSlider.getProgress());
                }
                return false;
            }
        });

        /*
        * Set coarse adjustment to be 25 counts
        * */
        v.findViewById(R.id.coarsePositive).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Moving up by 25 stops at the slider's max; from max-10, for example, the
                    // progress lands on max.
                    outputSlider.setProgress(outputSlider.getProgress()+25);
                    packetParser.setOutputLevel(true, outputSlider.getProgress());
                }
                return false;
            }
        });

        /*
        * Set fine adjustment to be 1 count
        * */
        v.findViewById(R.id.finePositive).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Follows the same pattern, moving up by 1 count until it reaches max.
                    outputSlider.setProgress(outputSlider.getProgress()+1);
                    packetParser.setOutputLevel(true, outputSlider.getProgress());
                }
                return false;
            }
        });

        /*
        * Calibration button onclick handlers
        * */
        v.findViewById(R.id.Cal_Input_Zero).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Zero button passes false and the Full button passes true. Removing any
                // pending timeout before posting leaves a single 1.5 s timer, restarted by the
                // latest command.
                connectionManager.calInputStateCommand(false);
                handler.removeCallbacks(timeoutRunnable);
                handler.postDelayed(timeoutRunnable, 1500);
            }
        });

        v.findViewById(R.id.Cal_Input_Full).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connectionManager.calInputStateCommand(true);
                handler.removeCallbacks(timeoutRunnable);
                handler.postDelayed(timeoutRunnable, 1500);
            }
        });

        v.findViewById(R.id.Cal_Output_Zero).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The output commands follow the same false/true split and the same timer restart
                // as the input buttons.
                connectionManager.calOutputStateCommand(false);
                handler.removeCallbacks(timeoutRunnable);
                handler.postDelayed(timeoutRunnable, 1500);
            }
        });

        v.findViewById(R.id.Cal_Output_Full).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connectionManager.calOutputStateCommand(true);
                handler.removeCallbacks(timeoutRunnable);
                handler.postDelayed(timeoutRunnable, 1500);
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here because the view now exists to supply the window token hideKeyboard needs.
        hideKeyboard();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Registered here and unregistered in onPause(). Keep the two paired, since unregistering a
        // receiver that was never registered throws IllegalArgumentException.
        getActivity().registerReceiver(statusReceiver, new IntentFilter("com.galtatec.intent.DATAUPDATE"));

        /* Refresh the views only when a device is loaded */
        if(connectionManager.deviceProperties.get("DEVICE_NAME") == null){
            // Returns to the parent activity when no device is loaded. The receiver is already
            // registered at this point, so the unregister in onPause still has its matching
            // register.
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            bindCalibrationViews(getView());
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Pairs with the register in onResume, so no DATAUPDATE reaches the receiver while the
        // fragment is paused.
        getActivity().unregisterReceiver(statusReceiver);
    }
}
