package com.galtatec.calibration7;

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
 * Fragment used to calibrate uB34 modules.
 */
public class Ub34CalibrationFragment extends Fragment {
    // Codec for device messages.
    public final static TemperatureConfig codec = new TemperatureConfig();
    // Keep track of device properties.
    private ConnectionManager connection;
    // Keep track of input/output type for the device.
    private int inputType = 0;
    private int outputType = 0;
    /**
     * 0 selects the Celsius strings; any other value selects the Fahrenheit strings.
     */
    private short temperatureUnit = 0;
    /**
     * When true, the output label and output texts follow the carrier case, whatever outputType
     * holds.
     */
    private boolean carrierAttached = false;
    // Prevent excessive updates to device using a "deadband" timer.
    private final Handler handler = new Handler();
    /**
     * Set while a slider send is inside its 100 ms window. Slider changes arriving then are
     * dropped rather than queued, so only the first position in each window is sent. Only the
     * runnable posted on handler clears it.
     */
    private boolean seekBusy = false;

    /**
     * Hide the software keyboard.
     */
    private void hideKeyboard() {
        // Hide the keyboard, otherwise the user must manually close out the keyboard.
        InputMethodManager inputMgr = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputMgr.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Update the labels displayed on the calibration tab.
     * @param fragmentView the view whose labels need updated.
     */
    private void populateLabels(View fragmentView) {
        // Get the input type for calibration labels.
        inputType = (Byte) connection.deviceProperties.get("INPUT_TYPE");
        // Get the output type for calibration labels.
        outputType = (Byte) connection.deviceProperties.get("OUTPUT_TYPE");
        // get the temperature unit
        temperatureUnit = (Short) connection.deviceProperties.get("TEMPERATURE_UNIT");

        // Check for carriers.
        carrierAttached = (Boolean) connection.deviceProperties.get("CARRIER_ATTACHED");

        // The casts above require INPUT_TYPE and OUTPUT_TYPE stored as Byte, TEMPERATURE_UNIT as
        // Short and CARRIER_ATTACHED as Boolean. Another boxed type throws ClassCastException, and
        // a missing entry throws NullPointerException on unboxing.
        Resources resources = getResources();

        // Update the input type label.
        String inputTypeName[] = null;
        if (temperatureUnit == 0) {
            // celcius
            inputTypeName = resources.getStringArray(R.array.Input_Type_uB34_C);
        } else {
            // fahrenheit
            inputTypeName = resources.getStringArray(R.array.Input_Type_uB34_F);
        }

        TextView textView = (TextView) fragmentView.findViewById(R.id.CalInputType);
        // inputType is used directly as an index, so it must be in range for both the Celsius and
        // the Fahrenheit array, since either may be chosen.
        textView.setText(inputTypeName[inputType]);

        // Update the output type label.
        String outputTypeName[] = resources.getStringArray(R.array.Output_Type_UB);
        textView = (TextView) fragmentView.findViewById(R.id.CalOutputType);

        // A carrier overrides the device's own output type for this label.
        if (!carrierAttached) {
            textView.setText(outputTypeName[outputType]);
        } else {
            // with a carrier attached the output is shown as 0-5V
            textView.setText("0-5V");
        }

        // Update the calibration text on the input accordingly.
        textView = (TextView) fragmentView.findViewById(R.id.Cal_Input_Zero_TextView);
        TextView textView2 = (TextView) fragmentView.findViewById(R.id.Cal_Input_Full_TextView);
        // Update the calibration text on the output accordingly.
        TextView textView3 = (TextView) fragmentView.findViewById(R.id.Cal_Output_Zero_TextView);
        TextView textView4 = (TextView) fragmentView.findViewById(R.id.Cal_Output_Full_TextView);
        // Update the output calibration instructions.
        TextView textView5 = (TextView) fragmentView.findViewById(R.id.CalOutputNote);

        String inputZero, inputFull, outputZero, outputFull, outputNote;

        // Type 1 is calibrated from 100.00 to 390.48 Ohms and every other type from 100.00 to
        // 175.86 Ohms. All types share the same zero point.
        switch (inputType) {
            case 1:
                // Update the Input section.
                if (temperatureUnit == 0) {
                    // celcius
                    inputZero = "Connect a precise resistance of 100.00 Ohms (0\u00B0C) to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                    inputFull = "Connect a precise resistance of 390.48 Ohms (850\u00B0C) to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                } else{
                    // fahrenheit
                    inputZero = "Connect a precise resistance of 100.00 Ohms (32\u00B0F) to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                    // Keep each Fahrenheit text in step with its Celsius one: 850 x 9/5 + 32 =
                    // 1562, and 0 C is 32 F.
                    inputFull = "Connect a precise resistance of 390.48 Ohms (1562\u00B0F) to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                }
                break;

            default:
                // Update the Input section.
                if (temperatureUnit == 0) {
                    // celcius
                    inputZero = "Connect a precise resistance of 100.00 Ohms (0\u00B0C) to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                    inputFull = "Connect a precise resistance of 175.86 Ohms (200\u00B0C) to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                }
                else{
                    // fahrenheit
                    inputZero = "Connect a precise resistance of 100.00 Ohms (32\u00B0F) to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                    // 200 x 9/5 + 32 = 392, matching the Celsius full-scale text.
                    inputFull = "Connect a precise resistance of 175.86 Ohms (392\u00B0F) to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
                }

                break;
        }

        textView.setText(inputZero);
        textView2.setText(inputFull);

        // With a carrier, the zero text is always the 0V one and the carrier note is shown. The
        // full-scale text is the same on every path.
        if(!carrierAttached) {
            // Update the Output section.
            switch (outputType) {
                // Only output type 0 uses the plain zero text. Every other output type uses the 0V
                // version.
                case 0:
                    outputZero = resources.getString(R.string.Cal_Adj_Output_Text_ZERO);
                    outputFull = resources.getString(R.string.Cal_Adj_Output_Text_FULL);
                    break;

                default:
                    outputZero = resources.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
                    outputFull = resources.getString(R.string.Cal_Adj_Output_Text_FULL);
                    break;
            }

            outputNote = resources.getString(R.string.Cal_Output_Note_NoCarrier);
        } else {
            // With a carrier attached the 0V zero text is used
            outputZero = resources.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
            outputFull = resources.getString(R.string.Cal_Adj_Output_Text_FULL);
            outputNote = resources.getString(R.string.Cal_Output_Note_Carrier);
        }


        textView3.setText(outputZero);
        textView4.setText(outputFull);
        // Update the output note.
        textView5.setText(outputNote);
    }

    /**
     * Show the given status in the main status bar.
     * @param status A simple message to display.
     */
    private void showStatus(String status) {
        // The action and the extra key must match those used by the receiver that shows the status
        // text.
        Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", status);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Built in method required to create this {@code Fragment} instance.
     * @param inflater Standard requirement.
     * @param container Standard requirement.
     * @param savedInstanceState Standard requirement.
     * @return View representing this fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View fragmentView = inflater.inflate(R.layout.fragment_ub34_calibration, container,
                false);
        // populateLabels reads connection.deviceProperties, so connection has to be assigned
        // before this runs.
        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
            populateLabels(fragmentView);
        }

        // Sends the slider position through the codec.
        final SeekBar seekBar = (SeekBar) fragmentView.findViewById(R.id.OutputSlider);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Also fires when the step buttons call setProgress and the value changes (fromUser
            // false), so those changes pass through the same deadband as dragging.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // send at most one update per 100 ms
                if (!seekBusy) {
                    codec.setOutputLevel(true, seekBar.getProgress());
                    seekBusy = true;
                    // Clears seekBusy 100 ms after the send, which opens the next window.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            seekBusy = false;
                        }
                    }, 100);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                /* nothing to do. */
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                codec.setOutputLevel(true, seekBar.getProgress());
            }
        });

        // Disable sound effects for button clicks.
        fragmentView.findViewById(R.id.finePositive).setSoundEffectsEnabled(false);
        fragmentView.findViewById(R.id.fineNegative).setSoundEffectsEnabled(false);
        fragmentView.findViewById(R.id.coarsePositive).setSoundEffectsEnabled(false);
        fragmentView.findViewById(R.id.coarseNegative).setSoundEffectsEnabled(false);

        // Make the + and - buttons step the slider and send its position.
        fragmentView.findViewById(R.id.coarseNegative).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Haptic tap on press and step on release, so each tap moves the slider exactly
                // once; holding the button does not repeat.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Coarse step of 25. SeekBar clamps progress to 0..max, so a value of 10
                    // becomes 0, and the clamped value is what gets sent. This send does not check
                    // seekBusy.
                    seekBar.setProgress(seekBar.getProgress() - 25);
                    codec.setOutputLevel(true, seekBar.getProgress());
                }
                // Returning false leaves the event unconsumed, so the button's own press handling
                // still runs.
                return false;
            }
        });

        fragmentView.findViewById(R.id.fineNegative).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Fine step of 1, clamped and sent the same way as the coarse step.
                    seekBar.setProgress(seekBar.getProgress() - 1);
                    codec.setOutputLevel(true, seekBar.getProgress());
                }
                return false;
            }
        });

        fragmentView.findViewById(R.id.coarsePositive).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Coarse step of +25. At max the progress stays at max, and that value is sent
                    // again.
                    seekBar.setProgress(seekBar.getProgress() + 25);
                    codec.setOutputLevel(true, seekBar.getProgress());
                }
                return false;
            }
        });

        fragmentView.findViewById(R.id.finePositive).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Fine step of +1, clamped at max.
                    seekBar.setProgress(seekBar.getProgress() + 1);
                    codec.setOutputLevel(true, seekBar.getProgress());
                }
                return false;
            }
        });

        // Add click listener to Input Zero button.
        fragmentView.findViewById(R.id.Cal_Input_Zero).setOnClickListener(new View.OnClickListener() {
            // false selects the input zero point; the Input Full button below sends true for full
            // scale.
            @Override
            public void onClick(View view) {
                // Set the input state.
                connection.calInputStateCommand(false);
            }
        });

        // Add click listener to Input Full button.
        fragmentView.findViewById(R.id.Cal_Input_Full).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set the input state.
                connection.calInputStateCommand(true);
            }
        });

        // Add click listener to Output Zero button.
        fragmentView.findViewById(R.id.Cal_Output_Zero).setOnClickListener(new View.OnClickListener() {
            // false selects the output zero point; the Output Full button below sends true for
            // full scale.
            @Override
            public void onClick(View view) {
                // Set the output state.
                connection.calOutputStateCommand(false);
            }
        });

        // Add click listener to Output Full button.
        fragmentView.findViewById(R.id.Cal_Output_Full).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set the output state.
                connection.calOutputStateCommand(true);
            }
        });

        return fragmentView;
    }

    /**
     * Built in method called to create the fragment.
     * @param savedInstanceState Standard requirement.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // connection is assigned below, and populateLabels and the click handlers dereference it.
        // The application object must be a ConnectionManager, or the cast throws
        // ClassCastException.
        super.onCreate(savedInstanceState);
        // Associate menu items with this fragment.
        setHasOptionsMenu(true);
        // Get a reference to the connection manager.
        connection = (ConnectionManager) getActivity().getApplication();
    }

    /**
     * Built in method called when the activity hosting this fragment is created.
     * @param savedInstanceState Standard requirement.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        hideKeyboard();
    }

    /**
     * Built in method - called when the activity hosting this fragment is resumed
     */
    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregisterReceiver in onPause(). Unregistering a receiver that is not registered
        // throws IllegalArgumentException, so the two calls must stay balanced.
        getActivity().registerReceiver(dataReceiver, new IntentFilter("com.galtatec.intent.DATAUPDATE"));
        // Without DEVICE_NAME, populateLabels is skipped, because it unboxes device properties
        // that are required to be present.
        if(connection.deviceProperties.get("DEVICE_NAME") == null)
            NavUtils.navigateUpFromSameTask(getActivity());
        else
            populateLabels(getView());
    }

    /**
     * Built in method - called when the activity hosting this fragment is paused
     */
    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(dataReceiver);
    }

    /**
     * Monitors data update broadcasts and reports calibration results.
     */
    BroadcastReceiver dataReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this action is handled; any other action is ignored.
            if ("com.galtatec.intent.DATAUPDATE".equals(intent.getAction())) {
                // Get the codec response object and check for a successful transfer.
                CalibrationResult result;
                result = codec.parseConfig((byte[]) intent.getByteArrayExtra("VALUE"));

                // Handle the response for this fragment.
                switch (result.getType()) {
                    // Type 0 rebuilds the labels from the current device properties.
                    case 0:
                        // refresh the labels
                        populateLabels(getView());
                        break;
                    // Types 5 and 6 report a calibration command status: 1 success, 2 failure, 3
                    // out of range. Any other status value shows nothing.
                    case 5:
                    case 6:
                        // Check the resulting status for the calibration command.
                        if (result.getResult() == 1) {
                            showStatus(getResources().getString(R.string.Cal_Success));
                        } else if (result.getResult() == 2) {
                            showStatus(getResources().getString(R.string.Cal_Fail));
                        } else if (result.getResult() == 3) {
                            showStatus("Calibration Out of Range!");
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Reports an error in the main status bar.
     */
    Runnable errorNotifier = new Runnable() {
        public void run() {
            showStatus(getResources().getString(R.string.Error));
        }
    };
}
