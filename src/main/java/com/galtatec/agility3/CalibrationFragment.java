/*
 * Runs the calibration screen for a connected device. It fills instruction labels from the shared
 * device properties, sends zero and full-scale calibration commands through the application's
 * ConnectionManager, and drives an output level from a slider and four step buttons through the
 * shared codec. Replies arrive as DATAUPDATE broadcasts and results leave as STATUS broadcasts.
 * Each calibration command starts a 1500 ms timer that reports an error unless a reply comes
 * first. The reply receiver is registered in onResume and removed in onPause, so replies are only
 * handled while the screen is in the foreground.
 */
package com.galtatec.agility3;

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

import com.galtatec.calibration8.BleResponse;
import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ConnectionManager;

public class CalibrationFragment extends Fragment {
    /**
     * One codec shared by every instance; it parses incoming reply bytes and sends output-level
     * requests.
     */
    public static final BleConfigCodec protocol = new BleConfigCodec();
    private ConnectionManager connectionManager;
    /**
     * Filled by bindLabels from the device properties, widened from byte to int.
     */
    private int inputType = 0, outputType = 0;
    private final Handler handler = new Handler();
    /**
     * Set for 100 ms after each slider-driven send, so rapid slider movement sends at most one
     * level per window.
     */
    private boolean ignoreSliderChange = false;
    /**
     * Posted 1500 ms after each calibration command and cancelled by any DATAUPDATE, so it only
     * reports an error when nothing arrives in that time.
     */
    Runnable errorTimeout = new Runnable() {
        @Override
        public void run() {
            showStatus(getResources().getString(R.string.Error));
        }
    };

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.galtatec.intent.DATAUPDATE".equals(intent.getAction())) {
                // Any update cancels the pending timeout, whatever its type, even one that is not
                // a calibration reply.
                handler.removeCallbacks(errorTimeout);
                BleResponse response = protocol.parseResponse(intent.getByteArrayExtra("VALUE"));
                // Type 0 refreshes the labels; types 5 and 6 carry a calibration result where
                // status 1 is success, 2 is failure and any other value is reported as out of
                // range; all other types are ignored.
                switch (response.getType()) {
                    case 0:
                        bindLabels(getView());
                        break;
                    case 5:
                    case 6:
                        if(response.getStatus() == 1)
                            showStatus(getResources().getString(R.string.Cal_Success));
                        else if(response.getStatus() == 2)
                            showStatus(getResources().getString(R.string.Cal_Fail));
                        else
                            showStatus("Calibration Out of Range!");
                }
            }
        }
    };
    /**
     * Both type labels always show element 0 of their string arrays, and the input instructions
     * are fixed text for -5 V and 5 V.
     */
    private void bindLabels(View view) {
        String[] inputTypes, outputTypes;
        // Casting the stored Object to byte unboxes it as a Byte, so a missing key throws
        // NullPointerException and a value of another type throws ClassCastException.
        inputType = (byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        outputType = (byte) connectionManager.deviceProperties.get("OUTPUT_TYPE");
        //Set Input Type Values
        Resources res = getResources();
        inputTypes = res.getStringArray(R.array.Input_Type_uB39);
        ((TextView)view.findViewById(R.id.CalInputType)).setText(inputTypes[0]);
        //Set Output Type Values
        outputTypes = res.getStringArray(R.array.Output_Type_uB39);
        ((TextView)view.findViewById(R.id.CalOutputType)).setText(outputTypes[0]);
        TextView input0 = (TextView)view.findViewById(R.id.Cal_Input_Zero_TextView);
        TextView inputFull = (TextView)view.findViewById(R.id.Cal_Input_Full_TextView);
        TextView output0 = (TextView)view.findViewById(R.id.Cal_Output_Zero_TextView);
        TextView outputFull = (TextView)view.findViewById(R.id.Cal_Output_Full_TextView);
        input0.setText("Connect a precise voltage of −5 Volts to the Host" +
                " (Hxx) terminal block before starting calibration.");
        inputFull.setText("Connect a precise voltage of 5 Volts to the Host" +
                " (Hxx) terminal block before starting calibration.");
        String zeroOutput = res.getString(R.string.Cal_Adj_Output_Text_ZERO_uB39);
        String fullScaleOutput = res.getString(R.string.Cal_Adj_Output_Text_FULL_uB39);
        output0.setText(zeroOutput);
        outputFull.setText(fullScaleOutput);
    }
    //Send message to status updater
    private void showStatus(String text){
        // Other components that listen for the STATUS action receive the text in the "STATUS"
        // extra.
        Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", text);
        getActivity().sendBroadcast(intent);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ub39_calibration, container, false);
        //Access and set hints in view
        if(connectionManager.deviceProperties.get("DEVICE_NAME") != null)
            bindLabels(view);
        final SeekBar seekBar = (SeekBar) view.findViewById(R.id.OutputSlider);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sending on release makes sure the final position goes out even when the last
                // move fell inside a throttle window.
                protocol.setOutputLevel(true, seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Throttle: moves at 0, 30, 80 and 120 ms send at 0 and 120 ms only. fromUser is
                // not checked, so setProgress calls from the step buttons also pass through here.
                if(!ignoreSliderChange) {
                    protocol.setOutputLevel(true, seekBar.getProgress());
                    ignoreSliderChange = true;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ignoreSliderChange = false;
                        }
                    }, 100);
                }
            }
        });
        view.findViewById(R.id.finePositive).setSoundEffectsEnabled(false);
        view.findViewById(R.id.fineNegative).setSoundEffectsEnabled(false);
        view.findViewById(R.id.coarsePositive).setSoundEffectsEnabled(false);
        view.findViewById(R.id.coarseNegative).setSoundEffectsEnabled(false);
        // Step buttons move the slider by 25 (coarse) or 1 (fine): haptic tap on press, step on
        // release. SeekBar clamps progress to its range, so from 10 a coarse decrease lands on 0
        // and 0 is sent. Returning false leaves the rest of the touch to the view's own handling.
        view.findViewById(R.id.coarseNegative).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    seekBar.setProgress(seekBar.getProgress() - 25);
                    protocol.setOutputLevel(true, seekBar.getProgress());
                }
                return false;
            }
        });
        view.findViewById(R.id.fineNegative).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    seekBar.setProgress(seekBar.getProgress() - 1);
                    protocol.setOutputLevel(true, seekBar.getProgress());
                }
                return false;
            }
        });
        view.findViewById(R.id.coarsePositive).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    seekBar.setProgress(seekBar.getProgress() + 25);
                    protocol.setOutputLevel(true, seekBar.getProgress());
                }
                return false;
            }
        });
        view.findViewById(R.id.finePositive).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    seekBar.setProgress(seekBar.getProgress() + 1);
                    protocol.setOutputLevel(true, seekBar.getProgress());
                }
                return false;
            }
        });
        // false asks for the zero point and true for full scale. Removing before posting restarts
        // the timer, so repeated taps leave one pending timeout rather than several.
        view.findViewById(R.id.Cal_Input_Zero).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectionManager.calInputStateCommand(false);
                handler.removeCallbacks(errorTimeout);
                handler.postDelayed(errorTimeout, 1500);
            }
        });
        view.findViewById(R.id.Cal_Input_Full).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectionManager.calInputStateCommand(true);
                handler.removeCallbacks(errorTimeout);
                handler.postDelayed(errorTimeout, 1500);
            }
        });
        view.findViewById(R.id.Cal_Output_Zero).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectionManager.calOutputStateCommand(false);
                handler.removeCallbacks(errorTimeout);
                handler.postDelayed(errorTimeout, 1500);
            }
        });
        view.findViewById(R.id.Cal_Output_Full).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectionManager.calOutputStateCommand(true);
                handler.removeCallbacks(errorTimeout);
                handler.postDelayed(errorTimeout, 1500);
            }
        });
        return view;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Must run before onCreateView, which reads deviceProperties through this field.
        connectionManager = ((ConnectionManager) getActivity().getApplication());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here because the view's window token is only available once onCreateView has
        // returned a view.
        hideKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.galtatec.intent.DATAUPDATE");
        // Pairs with unregisterReceiver in onPause; a reply that arrives while paused is not
        // delivered here and leaves the timeout to report an error.
        getActivity().registerReceiver(statusReceiver, filter);
        // With no device name the screen navigates up to its parent; otherwise the labels are
        // refreshed from the current properties.
        if(connectionManager.deviceProperties.get("DEVICE_NAME") == null)
            NavUtils.navigateUpFromSameTask(getActivity());
        else
            bindLabels(getView());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must stay paired with the registration in onResume(). Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(statusReceiver);
    }

    @Override
    public void onDestroy() {
        // Cancels a pending timeout so showStatus does not run once the fragment is gone and no
        // longer attached to its activity.
        handler.removeCallbacks(errorTimeout);
        super.onDestroy();
    }
}
