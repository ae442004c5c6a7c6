/*
 * Shows calibration instructions chosen from the input type, output type and carrier flag in the
 * shared connection's deviceProperties, and drives calibration from them. The four calibration
 * buttons send commands through the connection, and the slider and step buttons send output levels
 * through the static protocol. Each calibration command arms a 1.5 s error timeout. Any DATAUPDATE
 * broadcast that arrives while the fragment is resumed cancels that timeout and is parsed into a
 * CalResult, which becomes a status broadcast or a label refresh. onCreate must run before
 * onCreateView, because it sets the connection that every later step reads.
 */
package com.galtatec.accessory;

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

/***
 * Calibration fragment. Sends calibration commands to the AI carrier and shows
 * the status responses.
 */

public class CalibrationFragment extends Fragment {
    /**
     * Static, so every instance of this fragment shares it. The slider and the step buttons send
     * output levels through it, and the receiver parses responses with it.
     */
    public static final AiConfigurator protocol = new AiConfigurator();
    /**
     * Taken from the Application object in onCreate. onCreateView, onResume, updateLabels and the
     * calibration buttons all dereference it, so nothing here works before onCreate.
     */
    private ConnectionManager connection;
    /**
     * Cached by updateLabels and used as indexes into string arrays and switch cases. They stay 0
     * until the first updateLabels call.
     */
    private int inputType = 0, outputType = 0;
    private boolean carrierAttached = false;

    /* Handle and runnable to handle calibration error timeout */
    private final Handler handler = new Handler();
    /**
     * Set when a slider change is sent and cleared by a runnable posted 100 ms later. A change
     * that arrives in between is sent when the runnable runs.
     */
    private boolean adjusting = false;
    /**
     * Posted 1500 ms after each calibration button click and removed by any DATAUPDATE broadcast.
     * If no response arrives within that window, an Error status is broadcast.
     */
    Runnable errorTimeout = new Runnable() {
        @Override
        public void run() {
            // getResources() and broadcastStatus() both need an attached activity, and the
            // runnable can fire after the fragment has been detached.
            if (getActivity() == null) return;
            broadcastStatus(getResources().getString(R.string.Error));
        }
    };

    /**
     * Dismiss the soft keyboard.
     */
    private void hideKeyboard() {
        // getView() is non-null only after onCreateView has returned, which holds when this is
        // called from onActivityCreated.
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /*
     * Show carrier status and instructions on screen.
     */
    private void updateLabels(View viewContext){

        /* Read some info from connection manager */
        inputType = (byte) connection.deviceProperties.get("INPUT_TYPE");
        // The map values are cast to byte and widened to int, so each stored value must unbox to a
        // byte.
        outputType = (byte) connection.deviceProperties.get("OUTPUT_TYPE");
        // This flag selects both the output type label and which set of output instructions is
        // shown.
        carrierAttached = (boolean) connection.deviceProperties.get("CARRIER_ATTACHED");

        Resources res = getResources();

        /*****************************************************************
            IINPUT SETUP
         ****************************************************************/

        final String[] inputTypes = res.getStringArray(R.array.Input_Type_uB31);
        // This local TextView shadows the inputType field, so the field is reached as
        // this.inputType.
        TextView inputType = (TextView) viewContext.findViewById(R.id.CalInputType);
        // The type code is used directly as an array index, so it must be below the length of the
        // Input_Type_uB31 array.
        inputType.setText(inputTypes[this.inputType]);

        /*****************************************************************
         OUTPUT SETUP
         ****************************************************************/

        final String[] outputTypes = res.getStringArray(R.array.Output_Type_UB);
        TextView outputType = (TextView) viewContext.findViewById(R.id.CalOutputType);

        // Without a carrier the label comes from Output_Type_UB indexed by the output type.
        if(!carrierAttached){
            outputType.setText(outputTypes[this.outputType]);
        }else{
            // With a carrier attached, the label is fixed at 0-5V whatever the stored output type
            // is.
            outputType.setText("0-5V");
        }

        TextView inputZeroText = (TextView) viewContext.findViewById(R.id.Cal_Input_Zero_TextView);
        TextView inputFullText = (TextView) viewContext.findViewById(R.id.Cal_Input_Full_TextView);

        TextView outputZeroText = (TextView) viewContext.findViewById(R.id.Cal_Output_Zero_TextView);
        TextView outputFullText = (TextView) viewContext.findViewById(R.id.Cal_Output_Full_TextView);

        TextView outputNoteText = (TextView) viewContext.findViewById(R.id.CalOutputNote);

        String fullMsg;
        String zeroMsg;

        /* Zero messages use the unicode minus sign */
        switch(this.inputType){

            // Input codes 1 to 5 select ±40, ±20, ±10, ±5 and ±1 V. For example, inputType 3 gives
            // "−10 Volts" for zero and "10 Volts" for full.
            case 1:
                zeroMsg = "Connect a precise voltage of \u221240 Volts to the Field (Fxx) terminal block before starting calibration.";
                fullMsg = "Connect a precise voltage of 40 Volts to the Field (Fxx) terminal block before starting calibration.";
                break;
            case 2:
                zeroMsg = "Connect a precise voltage of \u221220 Volts to the Field (Fxx) terminal block before starting calibration.";
                fullMsg = "Connect a precise voltage of 20 Volts to the Field (Fxx) terminal block before starting calibration.";
                break;
            case 3:
                zeroMsg = "Connect a precise voltage of \u221210 Volts to the Field (Fxx) terminal block before starting calibration.";
                fullMsg = "Connect a precise voltage of 10 Volts to the Field (Fxx) terminal block before starting calibration.";
                break;
            case 4:
                zeroMsg = "Connect a precise voltage of \u22125 Volts to the Field (Fxx) terminal block before starting calibration.";
                fullMsg = "Connect a precise voltage of 5 Volts to the Field (Fxx) terminal block before starting calibration.";
                break;
            case 5:
                zeroMsg = "Connect a precise voltage of \u22121 Volt to the Field (Fxx) terminal block before starting calibration.";
                fullMsg = "Connect a precise voltage of 1 Volt to the Field (Fxx) terminal block before starting calibration.";
                break;
            // Code 0, and any code above 5, gets the ±60 V instructions.
            default:
                zeroMsg = "Connect a precise voltage of \u221260 Volts to the Field (Fxx) terminal block before starting calibration.";
                fullMsg = "Connect a precise voltage of 60 Volts to the Field (Fxx) terminal block before starting calibration.";
                break;
        }

        inputZeroText.setText(zeroMsg);
        inputFullText.setText(fullMsg);

        if(!carrierAttached){

            // Output type 0 gets the plain zero text. Every other output type gets the _0V zero
            // text, the same one the carrier case uses.
            switch(this.outputType) {
                case 0:
                    outputFullText.setText(res.getString(R.string.Cal_Adj_Output_Text_FULL));
                    outputZeroText.setText(res.getString(R.string.Cal_Adj_Output_Text_ZERO));
                    break;
                default:
                    outputFullText.setText(res.getString(R.string.Cal_Adj_Output_Text_FULL));
                    outputZeroText.setText(res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V));
                    break;
            }

            /* Generic instructions for using  external test equipment */
            outputNoteText.setText(res.getString(R.string.Cal_Output_Note_NoCarrier));

        }else {
            // The carrier case always uses the _0V zero text, which matches the fixed 0-5V label.
            outputFullText.setText(res.getString(R.string.Cal_Adj_Output_Text_FULL));
            outputZeroText.setText(res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V));

            /* Carrier text adds additional instructions for internal test equipment */
            outputNoteText.setText(res.getString(R.string.Cal_Output_Note_Carrier));
        }
    }

    /**
     * Broadcast calibration status updates
     * @param status - Status string to broadcast
     */
    private void broadcastStatus(String status){
        // This uses a STATUS action. The receiver in this fragment listens only for DATAUPDATE, so
        // these broadcasts do not loop back into it.
        Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", status);
        // Needs an attached activity. errorTimeout checks for that first, and the receiver only
        // runs between onResume and onPause.
        getActivity().sendBroadcast(intent);
    }


    /*
     * Inflate the fragment in the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        /*****************************************************************
         INFLATE SCREEN and UPATE LABELS
         ****************************************************************/

        View viewContext = inflater.inflate(R.layout.fragment_ub31_calibration, container, false);
        // Labels are filled only once a device is selected. With no device, onResume navigates up
        // instead.
        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
            updateLabels(viewContext);
        }

        /* Define slider seek bar event listener */
        final SeekBar slider = (SeekBar) viewContext.findViewById(R.id.OutputSlider);
        // fromUser is not checked, so setProgress calls from the step buttons also pass through
        // this listener.
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                /* Only allow one command every 100ms */
                if(!adjusting){
                    // Throttling step. The first change sends at once and records the value sent,
                    // and changes during the next 100 ms are dropped. When the runnable runs, it
                    // sends the latest progress if it differs from the recorded value. For
                    // example, a drag from 10 to 14 within 80 ms sends 10 immediately and 14 at
                    // 100 ms, and the values in between are never sent.
                    final int sent = slider.getProgress();
                    protocol.setOutputLevel(true, sent);
                    adjusting = true;
                    handler.postDelayed(new Runnable() {@Override public void run() {
                        adjusting = false;
                        if (slider.getProgress() != sent) protocol.setOutputLevel(true, slider.getProgress());
                    }}, 100);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // Button sound is turned off here. The touch listeners give haptic feedback instead.
        viewContext.findViewById(R.id.finePositive).setSoundEffectsEnabled(false);
        viewContext.findViewById(R.id.fineNegative).setSoundEffectsEnabled(false);
        viewContext.findViewById(R.id.coarsePositive).setSoundEffectsEnabled(false);
        viewContext.findViewById(R.id.coarseNegative).setSoundEffectsEnabled(false);

        /* Buttons increase/decrease output level */
        viewContext.findViewById(R.id.coarseNegative).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Feedback fires on touch down, and the level changes on touch up. Returning false
                // lets the view keep handling the event.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    // Coarse step of 25. SeekBar clamps progress to its range, so at 10 this gives
                    // 0, and getProgress() then reads the clamped value that is sent.
                    slider.setProgress(slider.getProgress()-25);
                    // Sent directly as well, even though the setProgress call above may already
                    // have sent a level through the slider listener.
                    protocol.setOutputLevel(true, slider.getProgress());
                }
                return false;
            }
        });
        viewContext.findViewById(R.id.fineNegative).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    // Fine step of 1, clamped by the SeekBar like the coarse steps.
                    slider.setProgress(slider.getProgress()-1);
                    protocol.setOutputLevel(true, slider.getProgress());
                }
                return false;
            }
        });
        viewContext.findViewById(R.id.coarsePositive).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    slider.setProgress(slider.getProgress()+25);
                    protocol.setOutputLevel(true, slider.getProgress());
                }
                return false;
            }
        });
        viewContext.findViewById(R.id.finePositive).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    slider.setProgress(slider.getProgress()+1);
                    protocol.setOutputLevel(true, slider.getProgress());
                }
                return false;
            }
        });

        /*****************************************************************
         Calibration Buttons
         ****************************************************************/

        viewContext.findViewById(R.id.Cal_Input_Zero).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The zero buttons pass false and the full buttons pass true, for both input and
                // output calibration.
                connection.calInputStateCommand(false);
                // Removing the pending timeout before posting leaves only one timeout pending. A
                // repeated click restarts the 1.5 s window rather than stacking a second error.
                handler.removeCallbacks(errorTimeout);
                handler.postDelayed(errorTimeout, 1500);
            }
        });

        viewContext.findViewById(R.id.Cal_Input_Full).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connection.calInputStateCommand(true);
                handler.removeCallbacks(errorTimeout);
                handler.postDelayed(errorTimeout, 1500);
            }
        });

        viewContext.findViewById(R.id.Cal_Output_Zero).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connection.calOutputStateCommand(false);
                handler.removeCallbacks(errorTimeout);
                handler.postDelayed(errorTimeout, 1500);
            }
        });

        viewContext.findViewById(R.id.Cal_Output_Full).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connection.calOutputStateCommand(true);
                handler.removeCallbacks(errorTimeout);
                handler.postDelayed(errorTimeout, 1500);
            }
        });

        return viewContext;

    }

    /**
     * Perform setup operations
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment takes part in the host activity's options menu.
        setHasOptionsMenu(true);

        /* Global variables are stored in the application object. Store the
           Connection manager in a local field for fast access */
        connection = (ConnectionManager)getActivity().getApplication();
    }


   /**
     * Immediately dismiss the soft keyboard
     * @param savedInstanceState
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // getView() is available here because onActivityCreated runs after onCreateView.
        hideKeyboard();
    }

    /*
     * Register the receiver to handle data updates.
     */
    @Override
    public void onResume(){
        super.onResume();
        // The action must match the check in onReceive. This registration is paired with the
        // unregister in onPause(), and unregistering a receiver that is not registered throws.
        getActivity().registerReceiver(dataReceiver, new IntentFilter("com.galtatec.intent.DATAUPDATE"));

        /* No device has been selected yet */
        if (connection.deviceProperties.get("DEVICE_NAME") == null) {
            // Leaves the screen when no device has been selected. Otherwise the labels are
            // refreshed on every resume, so changes made while the fragment was paused show up.
            NavUtils.navigateUpFromSameTask(getActivity());
        }
        else updateLabels(getView());
    }

    /*
     * Unregister the receiver to ignore data updates.
     */
    @Override
    public void onPause(){
        super.onPause();
        // Pairs with the registration in onResume, so updates are only handled while the fragment
        // is visible.
        getActivity().unregisterReceiver(dataReceiver);
    }

    /**
     * Broadcast receiver to handle input cal and output cal status responses
     */
    BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The same action string is used in the IntentFilter passed in onResume.
            if ("com.galtatec.intent.DATAUPDATE".equals(intent.getAction())) {

                /* Clear a pending timeout */
                handler.removeCallbacks(errorTimeout);

                /* Parse the response for input/output status codes */
                CalResult result = protocol.parseResponse(intent.getByteArrayExtra("VALUE"));

                // By this point any DATAUPDATE has already cancelled the timeout, whatever its
                // code. Codes 5 and 6 are calibration responses: value 1 means success, 2 means
                // failure, and anything else means out of range. Other codes produce no status.
                switch(result.getCode()){
                    case 5:
                    case 6:
                        if(result.getValue() == 1)
                            broadcastStatus(getResources().getString(R.string.Cal_Success));
                        else if(result.getValue() == 2)
                            broadcastStatus(getResources().getString(R.string.Cal_Fail));
                        else
                            broadcastStatus("Calibration Out of Range!");
                        break;

                    // Code 0 re-reads deviceProperties and redraws every instruction label.
                    case 0:
                        updateLabels(getView());
                        break;
                }
            }
        }
    };
}
