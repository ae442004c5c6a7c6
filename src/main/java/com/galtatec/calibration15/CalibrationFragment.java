package com.galtatec.calibration15;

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
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * Fragment for displaying the Calibration Screen content to the user. The user is able to
 * calibrate the input and output channels for Model TTx35-D and choose the channel for which the
 * calibration will be applied to. The instructions shown depend on the configured input types.
 *
 * @see ConnectionManager
 */
public class CalibrationFragment extends Fragment {

    /**
     * Writes output values for the selected output channel.
     *
     * @see ChannelSettings
     */
    public static final ChannelSettings outputCalibrator = new ChannelSettings();

    /**
     * Contains the device name and operating mode of the connected Agility Module.
     */
    private ConnectionManager connection;

    /**
     * Input type of channel 1, read from the device properties.
     *
     * @see #refreshLabels(View)
     */
    private byte inputType = 0;
    /**
     * Input type of channel 2, read from the device properties.
     *
     * @see #refreshLabels(View)
     */
    private byte inputType2 = 0;

    /**
     * Input range of channel 1, read from the device properties.
     *
     * @see #refreshLabels(View)
     */
    private byte inputRange = 0;

    /**
     * Input range of channel 2, read from the device properties.
     *
     * @see #refreshLabels(View)
     */
    private byte inputRange2 = 0;

    /**
     * Operating mode of the device, read from the device properties.
     *
     * @see #refreshLabels(View)
     */
    private byte opMode;

    /**
     * Equal to 0 when input channel 1 is selected for calibration, 1 when input channel 2 is
     * selected and 2 when both input channels are selected.
     */
    private int inputChannel = 0;

    /**
     * Equal to 0 if the user would like to calibrate output channel 1 or 1 if the user would like
     * to calibrate output channel 2.
     */
    private int outputChannel = 0;

    /**
     * Used to release the slider lock 100 ms after a value was sent to the Agility Module.
     *
     * @see #sliderBusy
     * @see #onCreateView(LayoutInflater, ViewGroup, Bundle)
     */
    private final Handler handler = new Handler();

    /**
     * Limits the rate of slider values sent to the Agility Module. While true, further slider
     * changes are ignored; it is cleared 100 ms after a value was sent from the slider.
     *
     * @see #onCreateView(LayoutInflater, ViewGroup, Bundle)
     * @see #handler
     */
    private boolean sliderBusy = false;

    /**
     * Allows user input to instruct the Agility Module to begin a calibration procedure. Also
     * allows selection of which input and output channel to target for calibration. An output
     * value can be set with a slider and fine and coarse buttons.
     *
     * @param inflater           Translates XML layout to visible items in window.
     * @param container          Contains the fragment being inflated and returned by this method.
     * @param savedInstanceState Used to reinitialize this fragment to a previously saved state.
     * @return inflated R.layout.fragment_dt_calibration
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_dt_calibration, container, false);

        // Fill in the labels
        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
            refreshLabels(view);
        }

        // Repeatedly called when the user touches the input channel text box image
        view.findViewById(R.id.Input_Select_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Apply the background color and check context
                boolean inside = highlightOnTouch(v, event);

                // Launch the selection list when the user touched within view-bounds
                if (inside) {
                    // The list opens only on a release inside the bounds; a drag that ends outside
                    // does nothing.
                    v.performClick();
                    Intent launchNewIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    // These extra keys must match the ones ActivityCustomList reads. Request code
                    // 0 is matched in the result handler to update inputChannel.
                    launchNewIntent.putExtra("StringListId", R.array.Input_Channel_Selection_DT);
                    launchNewIntent.putExtra("SelectedItem", inputChannel);
                    launchNewIntent.putExtra("Header", "Input Channel Options");
                    startActivityForResult(launchNewIntent, 0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }

                // Returning true consumes every touch event, so the view's own click handling
                // never runs. The performClick above is the only click this view receives.
                return true;
            }
        });

        // Repeatedly called when the user touches the output channel text box
        view.findViewById(R.id.Output_Select_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                boolean inside = highlightOnTouch(v, event);

                if (inside) {
                    v.performClick();
                    Intent launchNewIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    launchNewIntent.putExtra("StringListId", R.array.Output_Channel_Selection);
                    launchNewIntent.putExtra("SelectedItem", outputChannel);
                    launchNewIntent.putExtra("Header", "Output Channel Options");
                    // Request code 1 routes the returned index to outputChannel.
                    startActivityForResult(launchNewIntent, 1);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }

                // Consumes the event for the same reason as the input selector, with performClick
                // as the only click.
                return true;
            }
        });

        // Allow SeekBar movement to update the output values
        final SeekBar outputSlider = (SeekBar) view.findViewById(R.id.OutputSlider);
        // This listener also fires for the setProgress calls made by the fine and coarse buttons,
        // not only for user drags, because fromUser is never checked.
        outputSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Skip while a recently sent value is still pending
                if (sliderBusy) {
                    return;
                }

                // Change the output value based on the output channel
                if (outputChannel == 0) {
                    outputCalibrator.writeValue(0, outputSlider.getProgress());
                    sliderBusy = true;
                } else {
                    outputCalibrator.writeValue(1, outputSlider.getProgress());
                    sliderBusy = true;
                }

                // Allow the next value after 100 ms
                handler.postDelayed(new Runnable() {
                    public void run() {
                        sliderBusy = false;
                    }
                }, (100));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // intentionally unused
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (outputChannel == 0) {
                    outputCalibrator.writeValue(0, outputSlider.getProgress());
                } else {
                    outputCalibrator.writeValue(1, outputSlider.getProgress());
                }
            }
        });

        // Disable interface click sounds
        view.findViewById(R.id.finePositive).setSoundEffectsEnabled(false);
        view.findViewById(R.id.fineNegative).setSoundEffectsEnabled(false);
        view.findViewById(R.id.coarsePositive).setSoundEffectsEnabled(false);
        view.findViewById(R.id.coarseNegative).setSoundEffectsEnabled(false);

        // Allow coarse adjustments with negative sign using a touch listener
        view.findViewById(R.id.coarseNegative).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Provide haptic feedback on touch down
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }

                // Apply slider changes on touch up
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // setProgress clamps the value to the slider's range, which is why the
                    // progress is read back before writing. When the value actually changes,
                    // onProgressChanged runs during this call and may already send the value and
                    // schedule the 100 ms release.
                    outputSlider.setProgress(outputSlider.getProgress() - 25);
                    if (outputChannel == 0) {
                        outputCalibrator.writeValue(0, outputSlider.getProgress());
                        sliderBusy = true;
                    } else {
                        outputCalibrator.writeValue(1, outputSlider.getProgress());
                        sliderBusy = true;
                    }
                    scheduleSliderRelease();
                }

                // Enable event to continue processing
                return false;
            }
        });

        // Allow fine adjustments with negative sign using a touch listener
        view.findViewById(R.id.fineNegative).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Provide haptic feedback on touch down
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }

                // Apply slider changes on touch up
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Follows the same clamping and listener re-entry as the coarse step, with a
                    // step of 1 instead of 25.
                    outputSlider.setProgress(outputSlider.getProgress() - 1);
                    if (outputChannel == 0) {
                        outputCalibrator.writeValue(0, outputSlider.getProgress());
                        sliderBusy = true;
                    } else {
                        outputCalibrator.writeValue(1, outputSlider.getProgress());
                        sliderBusy = true;
                    }
                    scheduleSliderRelease();
                }

                // Enable event to continue processing
                return false;
            }
        });

        // Allow coarse adjustments with positive sign using a touch listener
        view.findViewById(R.id.coarsePositive).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Provide haptic feedback on touch down
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }

                // Apply slider changes on touch up
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Follows the same clamping and listener re-entry as the negative coarse step.
                    outputSlider.setProgress(outputSlider.getProgress() + 25);
                    if (outputChannel == 0) {
                        outputCalibrator.writeValue(0, outputSlider.getProgress());
                        sliderBusy = true;
                    } else {
                        outputCalibrator.writeValue(1, outputSlider.getProgress());
                        sliderBusy = true;
                    }
                    scheduleSliderRelease();
                }

                // Enable event to continue processing
                return false;
            }
        });

        // Allow fine adjustments with positive sign using a touch listener
        view.findViewById(R.id.finePositive).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Provide haptic feedback on touch down
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }

                // Apply slider changes on touch up
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Follows the same clamping and listener re-entry as the other steps, with a
                    // step of 1.
                    outputSlider.setProgress(outputSlider.getProgress() + 1);
                    if (outputChannel == 0) {
                        outputCalibrator.writeValue(0, outputSlider.getProgress());
                        sliderBusy = true;
                    } else {
                        outputCalibrator.writeValue(1, outputSlider.getProgress());
                        sliderBusy = true;
                    }
                    scheduleSliderRelease();
                }

                // Enable event to continue processing
                return false;
            }
        });

        // Calibrates the zero point of the selected input channel
        view.findViewById(R.id.Cal_Input_Zero).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Calibrate for min value of the selected input range
                ByteBuffer transactionResult;

                // Both channels together use a separate command
                if (inputChannel == 0) {
                    // The first argument selects the point: false for zero, true for full scale.
                    // Any inputChannel other than 0 or 1 takes the combined command.
                    transactionResult = connection.calInputChannelCommand(false, (byte) 0);
                } else if (inputChannel == 1) {
                    transactionResult = connection.calInputChannelCommand(false, (byte) 1);
                } else {
                    transactionResult = connection.calDtInputsCommand(false, (byte) 0);
                }

                // Read the result as little endian
                transactionResult.order(ByteOrder.LITTLE_ENDIAN);

                // Check to see if the calibration worked and report the status
                if (transactionResult.get(2) == 1) {
                    sendStatus(getResources().getString(R.string.Cal_Success));
                } else {
                    sendStatus(getResources().getString(R.string.Cal_Fail));
                }
            }
        });

        // Calibrates the full scale point of the selected input channel
        view.findViewById(R.id.Cal_Input_Full).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Calibrate for max value of the selected input range
                ByteBuffer transactionResult;

                // Both channels together use a separate command
                if (inputChannel == 0) {
                    // true requests the full scale point. The channel routing is the same as for
                    // the zero point.
                    transactionResult = connection.calInputChannelCommand(true, (byte) 0);
                } else if (inputChannel == 1) {
                    transactionResult = connection.calInputChannelCommand(true, (byte) 1);
                } else {
                    transactionResult = connection.calDtInputsCommand(true, (byte) 0);
                }

                // Read the result as little endian
                transactionResult.order(ByteOrder.LITTLE_ENDIAN);

                // Check to see if the calibration worked and report the status
                if (transactionResult.get(2) == 1) {
                    sendStatus(getResources().getString(R.string.Cal_Success));
                } else {
                    sendStatus(getResources().getString(R.string.Cal_Fail));
                }
            }
        });

        // Calibrates the zero point of the selected output channel
        view.findViewById(R.id.Cal_Output_Zero).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Calibrate for min value of the selected output range
                // and first output channel is selected
                if (outputChannel == 0) {
                    // Any outputChannel other than 0 targets output channel 2 in the else branch
                    // below.
                    ByteBuffer transactionResult = connection.calOutputChannelCommand(false, (byte) 0);

                    // Read the result as little endian
                    transactionResult.order(ByteOrder.LITTLE_ENDIAN);

                    // Check to see if the calibration worked and report the status
                    if (transactionResult.get(2) == 1) {
                        sendStatus(getResources().getString(R.string.Cal_Success));
                    } else {
                        sendStatus(getResources().getString(R.string.Cal_Fail));
                    }

                    // Calibrate for min value of the selected output range
                    // and second output channel is selected
                } else {
                    ByteBuffer transactionResult = connection.calOutputChannelCommand(false, (byte) 1);

                    // Read the result as little endian
                    transactionResult.order(ByteOrder.LITTLE_ENDIAN);

                    // Check to see if the calibration worked and report the status
                    if (transactionResult.get(2) == 1) {
                        sendStatus(getResources().getString(R.string.Cal_Success));
                    } else {
                        sendStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }
            }
        });

        // Calibrates the full scale point of the selected output channel
        view.findViewById(R.id.Cal_Output_Full).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Calibrate for max value of the selected output range
                // and first output channel is selected
                if (outputChannel == 0) {
                    ByteBuffer transactionResult = connection.calOutputChannelCommand(true, (byte) 0);

                    // Read the result as little endian
                    transactionResult.order(ByteOrder.LITTLE_ENDIAN);

                    // Check to see if the calibration worked and report the status
                    if (transactionResult.get(2) == 1) {
                        sendStatus(getResources().getString(R.string.Cal_Success));
                    } else {
                        sendStatus(getResources().getString(R.string.Cal_Fail));
                    }

                } else {
                    ByteBuffer transactionResult = connection.calOutputChannelCommand(true, (byte) 1);

                    // Read the result as little endian
                    transactionResult.order(ByteOrder.LITTLE_ENDIAN);

                    // Check to see if the calibration worked and report the status
                    if (transactionResult.get(2) == 1) {
                        sendStatus(getResources().getString(R.string.Cal_Success));
                    } else {
                        sendStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }
            }
        });

        return view;
    }

    /**
     * Updates channel names when child-activities return with data when they were launched using
     * startActivityForResult(). The ReturnSelected parameter must be returned from the child
     * activity in order to update an items value.
     *
     * @param requestCode Used to indicate which child-activity returned with data.
     * @param resultCode  Indicates success of intent transaction.
     * @param data        Contains data from the child-activity which must not be null.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Check result
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == 0) {
                // A missing ReturnSelected extra falls back to 0, which is channel 1. The value
                // passes through a byte cast, so only indexes from -128 to 127 come through
                // unchanged.
                inputChannel = (byte) data.getIntExtra("ReturnSelected", 0);
                // The refresh re-applies the operating mode rules, which can reset the new choice
                // to 0.
                refreshLabels(getView());
            }

            if (requestCode == 1) {
                // As with the input choice, the refresh that follows can reset this to 0 in
                // operating mode 1.
                outputChannel = (byte) data.getIntExtra("ReturnSelected", 0);
                refreshLabels(getView());
            }
        }
    }

    /**
     * Called when this fragment is created. Links the connection via getApplication().
     *
     * @param savedInstanceState Used to re-initialize this fragment with a previously saved state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Link connection with the application
        connection = (ConnectionManager) getActivity().getApplication();
    }

    /**
     * Hides the virtual keyboard.
     *
     * @param savedInstanceState Used to re-initialize this fragment with a previously saved state.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        hideKeyboard();
    }

    /**
     * Returns to the parent screen when no device is known, otherwise refreshes the labels.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Return to the parent screen when no device name is stored
        if (connection.deviceProperties.get("DEVICE_NAME") == null) {
            NavUtils.navigateUpFromSameTask(getActivity());

        } else {
            refreshLabels(getView());
        }
    }

    /**
     * Hide the virtual keyboard.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Updates all text boxes on the calibration screen.
     *
     * @param view The current view which must contain all items contained in
     *             R.layout.fragment_dt_calibration.
     */
    private void refreshLabels(View view) {

        // Update local variables
        opMode = (Byte) connection.deviceProperties.get("OP_MODE");
        inputType = (Byte) connection.deviceProperties.get("INPUT_TYPE");
        inputType2 = (Byte) connection.deviceProperties.get("INPUT_TYPE2");
        inputRange = (Byte) connection.deviceProperties.get("INPUT_RANGE");
        inputRange2 = (Byte) connection.deviceProperties.get("INPUT_RANGE2");

        // Load the input type names
        Resources res = getResources();
        String[] theInputs = res.getStringArray(R.array.Input_Type_TTx35_D);

        // Find select boxes for input data
        TextView inputTextView = (TextView) view.findViewById(R.id.CalInputType);
        RelativeLayout Input_Select = (RelativeLayout) view.findViewById(R.id.Input_Select_Button);

        // Disable (gray out) the input select text box unless the operating mode is 0
        if (opMode != 0) {
            inputChannel = 0;
            Input_Select.setEnabled(false);
        } else {
            Input_Select.setEnabled(true);
        }

        // Find select boxes for output data
        RelativeLayout Output_Select = (RelativeLayout) view.findViewById(R.id.Output_Select_Button);

        // Disable (gray out) the output select text box when the operating mode is 1
        if (opMode == 1) {
            outputChannel = 0;
            Output_Select.setEnabled(false);
        } else {
            Output_Select.setEnabled(true);
        }

        // Update strings based on the input channel selected
        if (inputChannel == 0) {
            // inputType and inputType2 index the string array directly, so each must lie between 0
            // and the array length minus 1. A negative byte or a larger value throws
            // ArrayIndexOutOfBoundsException.
            inputTextView.setText(theInputs[inputType]);
        } else if (inputChannel == 1) {
            inputTextView.setText(theInputs[inputType2]);
        } else {
            inputTextView.setText("Ch. 1: " + theInputs[inputType] + "\n" + "Ch. 2: " + theInputs[inputType2]);
        }

        // Find calibration text boxes
        TextView Cal_Input_Zero_TextView = (TextView) view.findViewById(R.id.Cal_Input_Zero_TextView);
        TextView Cal_Input_Full_TextView = (TextView) view.findViewById(R.id.Cal_Input_Full_TextView);

        // Prepare text contents for the calibration instructions
        byte channelType;
        byte channelRange;
        // baseResistance starts at 0 so that it has a value when the range selector is outside 0 to 3.
        int baseResistance = 0;
        String channelName;

        // Locate the correct information by channel to display to the user
        if (inputChannel == 0) {
            channelType = inputType;
            channelRange = inputRange;
            channelName = "input channel 1 (TB1)";
        } else {
            channelType = inputType2;
            channelRange = inputRange2;
            channelName = "input channel 2 (TB3)";
        }

        // A single input channel is selected
        if (inputChannel != 2) {

            String zeroText;
            String fullText;

            // Pick the precision resistances for the zero and full scale points
            switch (channelType) {
                case 4:
                    zeroText = String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to %s.", 100F, channelName);
                    fullText = String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to %s.", 400F, channelName);
                    break;

                case 5:
                    zeroText = String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to %s.", 10F, channelName);
                    fullText = String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to %s.", 20F, channelName);
                    break;

                case 6:
                    zeroText = String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to %s.", 100F, channelName);
                    fullText = String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to %s.", 400F, channelName);
                    break;

                case 7:
                    zeroText = String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to %s.", 10F, channelName);
                    fullText = String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to %s.", 20F, channelName);
                    break;

                default:
                    zeroText = String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to %s.", 100F, channelName);
                    fullText = String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to %s.", 400F, channelName);
                    break;
            }

            // Input types below 4 select the RTD base resistance directly, others use the range
            switch (channelType < 4 ? channelType : channelRange) {
                case 0:
                    baseResistance = 100;
                    break;

                case 1:
                    baseResistance = 200;
                    break;

                case 2:
                    baseResistance = 500;
                    break;

                case 3:
                    baseResistance = 1000;
                    break;

                default:
                    break;
            }

            // Add a note about the ranges that are calibrated together
            switch (channelType) {

                case 0:
                case 1:
                case 2:
                case 3:
                case 6:
                    zeroText += " Note: ";
                    fullText += " Note: ";
                    // The nickel note is added only for range 0, and never for type 6 even when
                    // its range is 0.
                    if (channelRange == 0 && channelType != 6) {
                        zeroText += "RTD Nickel, ";
                        fullText += "RTD Nickel, ";
                    }
                    // The upper end of the resistance range is 4.5 times the base value, truncated
                    // to int: 100 gives 450, 200 gives 900, 500 gives 2250 and 1000 gives 4500
                    // ohms. Example: type 6 with range 2 reads "0 to 2250 Ohms" and "Pt500".
                    zeroText += String.format(Locale.getDefault(), "Resistance range (0 to %d Ohms) and all RTD Pt%d Input Ranges will be automatically calibrated.", (int) (4.5 * baseResistance), baseResistance);
                    fullText += String.format(Locale.getDefault(), "Resistance range (0 to %d Ohms) and all RTD Pt%d Input Ranges will be automatically calibrated.", (int) (4.5 * baseResistance), baseResistance);
                    break;

                case 5:
                case 7:
                    zeroText += " Note: RTD Copper and Low Resistance (0 to 25 Ohms) will be automatically calibrated.";
                    fullText += " Note: RTD Copper and Low Resistance (0 to 25 Ohms) will be automatically calibrated.";
                    break;

                case 4:
                    break;

                default:
                    break;
            }

            // Update the values with type info
            Cal_Input_Zero_TextView.setText(zeroText);
            Cal_Input_Full_TextView.setText(fullText);

            // Otherwise, show the instructions for both input channels
        } else {

            String resultText0 = "";
            String resultText1 = "";

            // Loop through both channels
            for (int y = 0; y < 2; y++) {

                // Use the type and terminal name of the current channel
                if (y == 0) {
                    channelType = inputType;
                    channelName = "input channel 1 (TB1)";

                } else if (y == 1) {
                    channelType = inputType2;
                    channelName = "input channel 2 (TB3)";
                }

                // Set the text boxes based on input selection
                switch (channelType) {
                    case 0:
                        resultText0 += String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to %s.\n", 100F, channelName);
                        resultText1 += String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to %s.\n", 400F, channelName);
                        break;

                    case 1:
                        resultText0 += String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to %s.\n", 100F, channelName);
                        resultText1 += String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to %s.\n", 400F, channelName);
                        break;

                    case 2:
                        resultText0 += String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to %s.\n", 100F, channelName);
                        resultText1 += String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to %s.\n", 400F, channelName);
                        break;

                    case 3:
                        resultText0 += String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to %s.\n", 100F, channelName);
                        resultText1 += String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to %s.\n", 400F, channelName);
                        break;

                    case 4:
                        resultText0 += String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to %s.\n", 100F, channelName);
                        resultText1 += String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to %s.\n", 400F, channelName);
                        break;

                    case 5:
                        resultText0 += String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to %s.\n", 10F, channelName);
                        resultText1 += String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to %s.\n", 20F, channelName);
                        break;

                    case 6:
                        resultText0 += String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to %s.\n", 100F, channelName);
                        resultText1 += String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to %s.\n", 400F, channelName);
                        break;

                    case 7:
                        resultText0 += String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to %s.\n", 10F, channelName);
                        resultText1 += String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to %s.\n", 20F, channelName);
                        break;

                    default:
                        resultText0 += String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to %s.\n", 100F, channelName);
                        resultText1 += String.format(Locale.getDefault(), "Connect a precision resistance of %.2f ohms to %s.\n", 400F, channelName);
                }
            }

            Cal_Input_Zero_TextView.setText(resultText0);
            Cal_Input_Full_TextView.setText(resultText1);
        }

        // Find TextViews of the output info
        TextView Cal_Output_Zero_TextView = (TextView) view.findViewById(R.id.Cal_Output_Zero_TextView);
        TextView Cal_Output_Full_TextView = (TextView) view.findViewById(R.id.Cal_Output_Full_TextView);

        // Updated labels for the channel selection boxes
        TextView Input_Select_TextView = (TextView) view.findViewById(R.id.Input_Select_TextView);
        TextView Output_Select_TextView = (TextView) view.findViewById(R.id.Output_Select_TextView);
        String[] theChannels = res.getStringArray(R.array.Input_Channel_Selection_DT);

        // Set to the appropriate language
        Input_Select_TextView.setText(theChannels[inputChannel]);
        Output_Select_TextView.setText(theChannels[outputChannel]);
    }

    /**
     * Handles touch events for the select-buttons. The background is highlighted while the button
     * is pressed and cleared when the touch ends, is cancelled or moves outside the view bounds.
     *
     * @param button The input box the user is touching.
     * @param event  The motion event type so that the switch statement can handle it.
     * @return True if the touch was released inside the view bounds, else false.
     */
    private boolean highlightOnTouch(View button, MotionEvent event) {

        // First check to see if it is the right type of event
        boolean inside = false;
        // getActionMasked strips the pointer index, so the pointer down and pointer up cases below
        // match for any finger.
        int action = event.getActionMasked();

        // Define the regions that are considered inside the view bounds
        Rect rect = new Rect(button.getLeft(), button.getTop(), button.getRight(), button.getBottom());

        // Switch statement for all touch events enables highlight feature
        switch (action) {

            // If the user starts the touch keep it highlighted until they let go
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // The colors are opaque ARGB. Release, cancel and moving outside always restore
                // plain white, not whatever background the layout set.
                button.setBackgroundColor(0xff33ccff);
                break;

            // Turn off the highlight and check whether the touch ended inside the view
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                button.setBackgroundColor(0xffffffff);
                // The rect is in the parent's coordinates (left, top, right, bottom), while getX
                // and getY are relative to the view itself, so the view's left and top are added
                // before the test. Example: a view at left 20, top 50, 200 wide and 40 high gives
                // the rect 20,50 to 220,90. A release at x 190, y 30 tests the point 210,80 and
                // counts as inside. A point on the right or bottom edge counts as outside.
                if (rect.contains(button.getLeft() + (int) event.getX(), button.getTop() + (int) event.getY())) {inside = true;}
                break;

            // Keep turning of the background if the user drags their finger outside view bounds
            case MotionEvent.ACTION_MOVE:
                // Uses the same conversion as on release. Moving outside only clears the
                // highlight; moving back in does not restore it until the next down event.
                if (!rect.contains(button.getLeft() + (int) event.getX(), button.getTop() + (int) event.getY())) {
                    button.setBackgroundColor(0xffffffff);
                }

                break;

            // Turn off the background when the touch is cancelled
            case MotionEvent.ACTION_CANCEL:
                button.setBackgroundColor(0xffffffff);
                break;

            default:
                break;
        }

        return inside;
    }

    /**
     * Clears the slider lock 100 ms after a value was sent.
     */
    private void scheduleSliderRelease() {
        handler.postDelayed(new Runnable() {
            public void run() {
                sliderBusy = false;
            }
        }, (100));
    }

    /**
     * Broadcasts a status message about calibration errors or successes.
     *
     * @param status The string which will be sent as the status.
     */
    private void sendStatus(String status) {

        // Build the status broadcast
        Intent statusIntent = new Intent("com.galtatec.intent.STATUS");
        statusIntent.putExtra("STATUS", status);

        // (UI feedback for user after method call).
        getActivity().sendBroadcast(statusIntent);
    }

}
