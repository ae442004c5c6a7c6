/*
 * Drives a calibration screen for a connected module. It fills type and instruction labels from
 * the shared connection's device properties, sends input and output calibration commands through
 * the connection, and lets the user trim an output level with a slider and four step buttons. The
 * slider and buttons pass that level to a shared codec. Module replies arrive as DATAUPDATE
 * broadcasts, which the receiver decodes with the codec and turns into a status broadcast or a
 * label refresh. One Handler carries both the 1500 ms reply timeout and the 100 ms slider
 * throttle. The connection is set in onCreate, and the receiver is registered only while the
 * fragment is resumed.
 */
package com.galtatec.calibration9;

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
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ConnectionManager;

public class CalibrationFragment extends Fragment {
    /**
     * Static, so every instance of this fragment shares one codec for parsing replies and setting
     * output levels.
     */
    public static final ModuleConfigCodec codec = new ModuleConfigCodec();
    /**
     * Set from the Application in onCreate and null before that, so every method that uses it
     * relies on onCreate having run.
     */
    private ConnectionManager connection;
    /**
     * Holds the last type read from the device properties by populateLabels, and stays 0 until the
     * first call.
     */
    private int inputType = 0;
    private int outputType = 0;

    /**
     * Bound to the looper of the thread that constructs the fragment, so the timeout and the
     * throttle reset both run on that thread.
     */
    private final Handler handler = new Handler();
    // Limits slider updates sent to the module to one per 100 ms
    private boolean seekThrottled = false;

    // Reports an error when no response arrives in time
    Runnable errorTimeout = new Runnable() {
        @Override
        public void run() {
            sendStatus(getResources().getString(R.string.Error));
        }
    };

    BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.galtatec.intent.DATAUPDATE".equals(intent.getAction())) {
                // Cancelled before the command is inspected, so a reply of any command stops the
                // error timeout, even one the switch ignores.
                handler.removeCallbacks(errorTimeout);
                ResponseFrame response = codec.parseResponse(intent.getByteArrayExtra("VALUE"));
                switch (response.getCommand()) {
                    case 0:
                        // Command 0 re-reads the input and output types and rewrites every label
                        // on the current view.
                        populateLabels(getView());
                        break;
                    case 5:
                    case 6:
                        // Result 1 reports success and 2 reports failure; any other value, such as
                        // 0 or 3, is reported as out of range.
                        if (response.getResult() == 1)
                            sendStatus(getResources().getString(R.string.Cal_Success));
                        else if (response.getResult() == 2)
                            sendStatus(getResources().getString(R.string.Cal_Fail));
                        else
                            sendStatus("Calibration Out of Range!");
                        break;
                    default:
                        break;
                }
            }
        }
    };
    /**
     * Uses the window token of the fragment's root view, so it can only run after onCreateView has
     * returned a view, as it does in onActivityCreated.
     */
    private void hideKeyboard(){
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }
    private void populateLabels(View view) {
        Resources rsrc = getResources();
        int arrayResource;

        // Assumes both properties are present whenever DEVICE_NAME is; a null value fails when it
        // is unboxed for the byte cast.
        inputType = (byte) connection.deviceProperties.get("INPUT_TYPE");
        outputType = (byte) connection.deviceProperties.get("OUTPUT_TYPE");

        arrayResource = R.array.Input_Type_uB49;
        String[] Inputs = rsrc.getStringArray(arrayResource);
        TextView CalInputType = (TextView) view.findViewById(R.id.CalInputType);
        // Types 0 and 1 show the first entry of the input array, and every other type shows the
        // third, so the array needs at least three items.
        if (inputType == 0 ||
                inputType == 1)
            CalInputType.setText(Inputs[0]);
        else
            CalInputType.setText(Inputs[2]);

        arrayResource = R.array.Output_Type_uB49;
        String[] Outputs = rsrc.getStringArray(arrayResource);
        TextView CalOutputType = (TextView) view.findViewById(R.id.CalOutputType);
        // The output label always uses the first entry, whatever outputType holds.
        CalOutputType.setText(Outputs[0]);

        TextView InputZeroTextView = (TextView) view.findViewById(R.id.Cal_Input_Zero_TextView);
        TextView InputFullTextView = (TextView) view.findViewById(R.id.Cal_Input_Full_TextView);
        TextView OutputZeroTextView = (TextView) view.findViewById(R.id.Cal_Output_Zero_TextView);
        TextView OutputFullTextView = (TextView) view.findViewById(R.id.Cal_Output_Full_TextView);

        String InputZeroText, InputFullText;
        // default shares the 0/1 branch, so an unrecognised type such as 7 gets the ±10 V
        // instructions and both strings are always assigned.
        switch (inputType) {
            default:
            case 0:
            case 1:
                InputZeroText = "Connect a precise voltage of \u221210 Volts to the Host (Hxx) terminal block before starting calibration.";
                InputFullText = "Connect a precise voltage of 10 Volts to the Host (Hxx) terminal block before starting calibration.";
                break;
            case 2:
            case 3:
                InputZeroText = "Connect a precise voltage of \u22125 Volts to the Host (Hxx) terminal block before starting calibration.";
                InputFullText = "Connect a precise voltage of 5 Volts to the Host (Hxx) terminal block before starting calibration.";
                break;
        }
        InputZeroTextView.setText(InputZeroText);
        InputFullTextView.setText(InputFullText);

        String OutputZeroText, OutputFullText;
        // The output instructions come from fixed string resources and depend on neither type.
        OutputZeroText = rsrc.getString(R.string.Cal_Adj_Output_Text_ZERO_uB49);
        OutputFullText = rsrc.getString(R.string.Cal_Adj_Output_Text_FULL_uB49);
        OutputZeroTextView.setText(OutputZeroText);
        OutputFullTextView.setText(OutputFullText);
    }
    /**
     * The text leaves the fragment as a STATUS broadcast with the text in the STATUS extra, and
     * getActivity() must be non-null when this runs.
     */
    private void sendStatus(String status) {
        Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", status);
        getActivity().sendBroadcast(intent);
    }
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_ub49_calibration, container, false);
        // Labels are filled here only when a device is known; with no device, onResume navigates
        // up instead.
        if(connection.deviceProperties.get("DEVICE_NAME") != null)
            populateLabels(rootView);
        final SeekBar outputSlider = (SeekBar) rootView.findViewById(R.id.OutputSlider);
        outputSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser){
                // Only the first change in each 100 ms window is sent. Later changes in that
                // window are dropped, not queued; the final position is sent on release.
                if(!seekThrottled){
                    codec.setOutputLevel(true, outputSlider.getProgress());
                    seekThrottled = true;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Reopens the window 100 ms after the send that closed it.
                            seekThrottled = false;
                        }
                    },100);
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sends the final position unconditionally, so a value the throttle dropped during
                // the drag is still delivered.
                codec.setOutputLevel(true, outputSlider.getProgress());
            }
        });
        // Click sounds are disabled on the four step buttons, and each one gives haptic feedback
        // on touch-down instead.
        rootView.findViewById(R.id.finePositive).setSoundEffectsEnabled(false);
        rootView.findViewById(R.id.fineNegative).setSoundEffectsEnabled(false);
        rootView.findViewById(R.id.coarsePositive).setSoundEffectsEnabled(false);
        rootView.findViewById(R.id.coarseNegative).setSoundEffectsEnabled(false);
        rootView.findViewById(R.id.coarseNegative).setOnTouchListener( new View.OnTouchListener(){
            @Override public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    // SeekBar clamps the new value into 0..max, so from progress 10 this gives 0
                    // and sends 0. setProgress may already send through the throttled listener,
                    // and the explicit call makes sure the step is sent even inside a throttle
                    // window.
                    outputSlider.setProgress(outputSlider.getProgress() - 25);
                    codec.setOutputLevel(true, outputSlider.getProgress());
                }
                // Returning false leaves the event unconsumed, so the view's normal touch and
                // click handling still runs.
                return false;
            }
        });
        rootView.findViewById(R.id.fineNegative).setOnTouchListener( new View.OnTouchListener(){
            @Override public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    // Fine steps move one unit, with the same clamping and double send as the
                    // coarse buttons.
                    outputSlider.setProgress(outputSlider.getProgress() - 1);
                    codec.setOutputLevel(true, outputSlider.getProgress());
                }
                return false;
            }
        });
        rootView.findViewById(R.id.coarsePositive).setOnTouchListener( new View.OnTouchListener(){
            @Override public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    // Coarse steps move 25 units, and near the top the value is clamped to the
                    // bar's maximum.
                    outputSlider.setProgress(outputSlider.getProgress() + 25);
                    codec.setOutputLevel(true, outputSlider.getProgress());
                }
                return false;
            }
        });
        rootView.findViewById(R.id.finePositive).setOnTouchListener( new View.OnTouchListener(){
            @Override public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    outputSlider.setProgress(outputSlider.getProgress() + 1);
                    codec.setOutputLevel(true, outputSlider.getProgress());
                }
                return false;
            }
        });
        rootView.findViewById(R.id.Cal_Input_Zero).setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false starts the zero-point input calibration and true the full-scale one, and a
                // reply is expected within 1500 ms.
                connection.calInputStateCommand(false);
                // Removing the callback first means repeated presses restart a single 1500 ms
                // timer instead of stacking several error reports.
                handler.removeCallbacks(errorTimeout);
                handler.postDelayed(errorTimeout, 1500);
            }
        });
        rootView.findViewById(R.id.Cal_Input_Full).setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                connection.calInputStateCommand(true);
                handler.removeCallbacks(errorTimeout);
                handler.postDelayed(errorTimeout, 1500);
            }
        });
        rootView.findViewById(R.id.Cal_Output_Zero).setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Output calibration uses the same flag meaning and the same timeout pattern as
                // the input buttons.
                connection.calOutputStateCommand(false);
                handler.removeCallbacks(errorTimeout);
                handler.postDelayed(errorTimeout, 1500);
            }
        });
        rootView.findViewById(R.id.Cal_Output_Full).setOnClickListener(new Button.OnClickListener() {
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
        setHasOptionsMenu(true);
        // Runs before onCreateView in the fragment lifecycle, which is what makes the connection
        // usable there; the cast throws unless the Application is a ConnectionManager.
        connection = (ConnectionManager) this.getActivity().getApplication();
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view exists by this point, so hideKeyboard can take its window token.
        hideKeyboard();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Data updates are handled only between this registration and the unregistration in onPause().
        getActivity().registerReceiver(dataReceiver,
                new IntentFilter("com.galtatec.intent.DATAUPDATE"));
        // Checked on every resume, so the screen leaves when no device is known, and otherwise the
        // labels are refreshed from the current properties.
        if(connection.deviceProperties.get("DEVICE_NAME") == null)
            NavUtils.navigateUpFromSameTask(getActivity());
        else
            populateLabels(getView());
    }
    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws, so the two calls must stay balanced.
        getActivity().unregisterReceiver(dataReceiver);
    }
    @Override
    public void onDestroy() {
        // Drops a pending timeout so it cannot call getResources() or getActivity() after the
        // fragment is gone.
        handler.removeCallbacks(errorTimeout);
        super.onDestroy();
    }
}
