/*
 * Runs a calibration screen for a connected device: it prompts the user to apply reference
 * voltages to the input, and it drives and calibrates two output channels. onCreate takes the
 * ConnectionManager from the Application, and onCreateView inflates the layout and wires every
 * control. The output slider and the four fine/coarse buttons pass the SeekBar progress to the
 * shared calibrationSender, tagged with channel 0 or 1. The sliderBusy flag and a 100 ms delayed
 * reset limit how fast slider changes are sent. The four calibration buttons call
 * ConnectionManager commands and broadcast a success or failure string based on byte 2 of the
 * reply. The channel picker is a separate list activity whose answer comes back through
 * onActivityResult into outputChannel, which all later sends read.
 */
package com.galtatec.calibration27;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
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
import com.galtatec.calibration25.ScaleConverter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Sp236CalibrationFragment extends Fragment {

    /**
     * Index into the Input_Type_TTx38 string array, read from the device's INPUT_TYPE property in
     * refreshLabels; it also picks which voltage prompts are shown.
     */
    private int inputType = 0;
    /**
     * Selected output channel. 0 sends channel 0 and any other value sends channel 1, both to the
     * slider converter and to calOutputChannelCommand. It also indexes the
     * Output_Channel_Selection array, so it must stay within that array's length.
     */
    private int outputChannel = 0;
    /**
     * Assigned in onCreate, which the fragment lifecycle runs before onCreateView, so every
     * listener created there can use it.
     */
    private ConnectionManager connectionManager;
    /**
     * Created when the fragment object is constructed, so it posts to the Looper of that thread;
     * the sliderBusy resets run there.
     */
    private final Handler handler = new Handler();
    /**
     * Throttle flag: set to true after a slider-driven send and set back to false by a runnable
     * posted 100 ms later; while true, onProgressChanged sends nothing.
     */
    private boolean sliderBusy = false;

    // Clears sliderBusy within 100 ms.
    private void scheduleSliderReset() {
        // The reset fires after the delay on the handler's looper. The button handlers call this
        // before they set sliderBusy to true, and the flag still ends up cleared afterwards.
        handler.postDelayed(new Runnable() {
            public void run() {
                sliderBusy = false;
            }
        }, 100);
    }
    /**
     * Static and final, so every instance of this fragment shares one converter. Each send passes
     * a channel number (0 or 1) and the current SeekBar progress.
     */
    public static final ScaleConverter calibrationSender = new ScaleConverter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Declares that this fragment takes part in the host activity's options menu.
        setHasOptionsMenu(true);

        // The cast requires the app's Application class to be a ConnectionManager; any other
        // Application class throws ClassCastException here.
        connectionManager = (ConnectionManager) getActivity().getApplication();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is already set here because onActivityCreated runs after onCreateView, which
        // hideKeyboard relies on.
        hideKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();
        //Redraw the labels whenever the screen is shown; without a device name, navigate up.
        if(connectionManager.deviceProperties.get("DEVICE_NAME") == null){
            // With no device name stored, the screen is left and the label refresh, which reads
            // INPUT_TYPE from the same properties map, is skipped.
            NavUtils.navigateUpFromSameTask(getActivity());
        }
        else {
            // Runs every time the screen comes back, for example after the channel picker closes,
            // so the labels show the current properties.
            refreshLabels(getView());
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_sp236_calibration, container, false);

        // Uses the freshly inflated view, because getView() is still null until this method
        // returns.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null)
            refreshLabels(view);

        //---Output Select---------------------------------------------------------------------------
        //create the onTouchListener for the Output_Select_Button, a button
        view.findViewById(R.id.Output_Select_Button).setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // handleButtonTouch is true only for a release that lands inside the
                        // button, so a drag that ends outside opens nothing.
                        if (handleButtonTouch(v, event)) {
                            v.performClick();
                            //start a new activity that will display options from array of strings
                            Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                            // The picker gets the list resource to show, the current channel to
                            // highlight and a header; it hands the choice back as the
                            // ReturnSelected extra.
                            intent.putExtra("StringListId", R.array.Output_Channel_Selection);
                            intent.putExtra("SelectedItem", outputChannel);
                            intent.putExtra("Header", "Output Channel Options");
                            // Request code 0 is what onActivityResult(int, int, Intent) matches to read the
                            // chosen channel back.
                            startActivityForResult(intent, 0);
                            // Called right after starting the activity so the slide animation
                            // replaces the default transition.
                            getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                        }
                        // Always consuming the event keeps this listener receiving MOVE and UP
                        // after DOWN, which the press highlight and the click test need.
                        return true;
                    }
                }
        );//end of  onTouchListener
        //-------------------------------------------------------------------------------------------

        //---CalOutputSlider-------------------------------------------------------------------------
        // Create the listener for the slider
        final SeekBar seekBar = (SeekBar) view.findViewById(R.id.OutputSlider);
        // The slider sends values in two ways: throttled sends while it moves, and one
        // unconditional send when the drag ends.
        seekBar.setOnSeekBarChangeListener
                (
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                                          boolean fromUser) {
                                // Send command to device based on progress value if the handler is not busy.
                                // This filter should prevent flooding the board with commands as the
                                // SeekBar progress changes frequently.
                                if (!sliderBusy) {
                                    // The channel maps to 0 or 1 only: outputChannel 0 sends 0,
                                    // and any other value, such as 1 or 2, sends 1.
                                    if (outputChannel == 0) {
                                        calibrationSender.sendCommand(0,seekBar.getProgress());
                                        sliderBusy = true;
                                    } else {
                                        calibrationSender.sendCommand(1,seekBar.getProgress());
                                        sliderBusy = true;
                                    }

                                    // Each accepted send schedules its own reset. Changes inside
                                    // the 100 ms window are dropped: if progress goes 10, 11, 12
                                    // within that time, only 10 is sent from here.
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            //reinitialize the busy state within 100 ms
                                            sliderBusy = false;
                                        }
                                    }, 100);
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                // Sent regardless of sliderBusy and without setting it, so the
                                // final resting position reaches the device even when the last
                                // onProgressChanged was dropped by the throttle.
                                calibrationSender.sendCommand(outputChannel == 0 ? 0 : 1, seekBar.getProgress());
                            }
                        }
                );

        //Fine and coarse adjustment buttons
        view.findViewById(R.id.finePositive).setSoundEffectsEnabled(false);
        // Click sounds are turned off on all four step buttons; each gives haptic feedback on
        // ACTION_DOWN instead.
        view.findViewById(R.id.fineNegative).setSoundEffectsEnabled(false);
        view.findViewById(R.id.coarsePositive).setSoundEffectsEnabled(false);
        view.findViewById(R.id.coarseNegative).setSoundEffectsEnabled(false);

        //Coarse decrease button control
        view.findViewById(R.id.coarseNegative).setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        // Feedback on press; the value only changes when the finger is released.
                        if(event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            v.performHapticFeedback(
                                    android.view.HapticFeedbackConstants.KEYBOARD_TAP);
                        }

                        if(event.getAction() == MotionEvent.ACTION_UP)
                        {
                            //change the UI and send command to device
                            seekBar.setProgress(seekBar.getProgress() - 25);
                            scheduleSliderReset();
                            // This send ignores sliderBusy, so every release sends the clamped
                            // value, even when it is unchanged at a limit.
                            if (outputChannel == 0) {
                                calibrationSender.sendCommand(0,seekBar.getProgress());
                                sliderBusy = true;
                            } else {
                                calibrationSender.sendCommand(1,seekBar.getProgress());
                                sliderBusy = true;
                            }
                        }
                        // Returning false leaves the event unconsumed, so the view's own touch
                        // handling still runs after this listener.
                        return false;
                    }

                });

        //Fine decrease button control
        view.findViewById(R.id.fineNegative).setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        if(event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            v.performHapticFeedback(
                                    android.view.HapticFeedbackConstants.KEYBOARD_TAP);
                        }

                        if(event.getAction() == MotionEvent.ACTION_UP)
                        {
                            //change the UI and send command to device
                            seekBar.setProgress(seekBar.getProgress() - 1);
                            scheduleSliderReset();
                            if (outputChannel == 0) {
                                calibrationSender.sendCommand(0,seekBar.getProgress());
                                sliderBusy = true;
                            } else {
                                calibrationSender.sendCommand(1,seekBar.getProgress());
                                sliderBusy = true;
                            }
                        }
                        return false;
                    }

                });

        //Coarse increase button control
        view.findViewById(R.id.coarsePositive).setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        if(event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            v.performHapticFeedback(
                                    android.view.HapticFeedbackConstants.KEYBOARD_TAP);

                        }

                        if(event.getAction() == MotionEvent.ACTION_UP)
                        {
                            //change the UI and send command to device
                            seekBar.setProgress(seekBar.getProgress() + 25);
                            scheduleSliderReset();
                            if (outputChannel == 0) {
                                calibrationSender.sendCommand(0,seekBar.getProgress());
                                sliderBusy = true;
                            } else {
                                calibrationSender.sendCommand(1,seekBar.getProgress());
                                sliderBusy = true;
                            }
                        }
                        return false;
                    }

                });

        //Fine increase button control
        view.findViewById(R.id.finePositive).setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        if(event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            v.performHapticFeedback(
                                    android.view.HapticFeedbackConstants.KEYBOARD_TAP);
                        }

                        if(event.getAction() == MotionEvent.ACTION_UP)
                        {
                            //change the UI and send command to device
                            seekBar.setProgress(seekBar.getProgress() + 1);
                            scheduleSliderReset();
                            if (outputChannel == 0) {
                                calibrationSender.sendCommand(0,seekBar.getProgress());
                                sliderBusy = true;
                            } else {
                                calibrationSender.sendCommand(1,seekBar.getProgress());
                                sliderBusy = true;
                            }
                        }
                        return false;
                    }

                });

        //---Calibration Command Buttons -------------------------------------------------------------------------

        //Start input zero calibration
        view.findViewById(R.id.Cal_Input_Zero).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // false requests the zero-point input calibration; the full-scale handler
                        // passes true. The device reports success with 0x01 at index 2 of the
                        // reply.
                        ByteBuffer response = connectionManager.calInputStateCommand(false);
                        // Byte order does not change single-byte reads such as get(2); it would
                        // only matter for multi-byte reads of this reply.
                        response.order(ByteOrder.LITTLE_ENDIAN);
                        if(response.get(2) == 0x01) {
                            // Any value other than 0x01 at index 2 counts as failure and is
                            // reported with the Cal_Fail string.
                            broadcastStatus(getResources().getString(R.string.Cal_Success));
                        } else {
                            broadcastStatus(getResources().getString(R.string.Cal_Fail));
                        }
                    }
                }
        );

        //Start input full scale calibration
        view.findViewById(R.id.Cal_Input_Full).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // true requests the full-scale input calibration, checked the same way as
                        // the zero-point reply.
                        ByteBuffer response = connectionManager.calInputStateCommand(true);
                        response.order(ByteOrder.LITTLE_ENDIAN);
                        if(response.get(2) == 0x01) {
                            broadcastStatus(getResources().getString(R.string.Cal_Success));
                        } else {
                            broadcastStatus(getResources().getString(R.string.Cal_Fail));
                        }
                    }
                }
        );

        //Start output zero calibration for the selected channel
        view.findViewById(R.id.Cal_Output_Zero).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The channel byte follows the same 0 or 1 mapping as the slider, so any
                        // non-zero selection calibrates channel 1.
                        if(outputChannel == 0) {
                            ByteBuffer response = connectionManager.calOutputChannelCommand(false,(byte)0);
                            response.order(ByteOrder.LITTLE_ENDIAN);
                            if(response.get(2) == 0x01) {
                                broadcastStatus(getResources().getString(R.string.Cal_Success));
                            } else {
                                broadcastStatus(getResources().getString(R.string.Cal_Fail));
                            }
                        } else {
                            ByteBuffer response = connectionManager.calOutputChannelCommand(false,(byte)1);
                            response.order(ByteOrder.LITTLE_ENDIAN);
                            if(response.get(2) == 0x01) {
                                broadcastStatus(getResources().getString(R.string.Cal_Success));
                            } else {
                                broadcastStatus(getResources().getString(R.string.Cal_Fail));
                            }
                        }
                    }
                }
        );

        //Start output full scale calibration for the selected channel
        view.findViewById(R.id.Cal_Output_Full).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(outputChannel == 0) {
                            // true selects full-scale output calibration for the chosen channel;
                            // the reply is judged by byte 2 as above.
                            ByteBuffer response = connectionManager.calOutputChannelCommand(true,(byte)0);
                            response.order(ByteOrder.LITTLE_ENDIAN);
                            if(response.get(2) == 0x01) {
                                broadcastStatus(getResources().getString(R.string.Cal_Success));
                            } else {
                                broadcastStatus(getResources().getString(R.string.Cal_Fail));
                            }
                        } else {
                            ByteBuffer response = connectionManager.calOutputChannelCommand(true,(byte)1);
                            response.order(ByteOrder.LITTLE_ENDIAN);
                            if(response.get(2) == 0x01) {
                                broadcastStatus(getResources().getString(R.string.Cal_Success));
                            } else {
                                broadcastStatus(getResources().getString(R.string.Cal_Fail));
                            }
                        }
                    }
                }
        );

        return view;
    }

    //called when ActivityCustomList child returns to this fragment
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 0 with RESULT_OK is handled, so cancelling the picker leaves
        // outputChannel and the labels as they were.
        if(resultCode == Activity.RESULT_OK && requestCode == 0){
            // A missing extra gives 0. The byte cast leaves small indices such as 0 or 1 unchanged
            // before they are widened back to int.
            outputChannel = (byte)data.getIntExtra("ReturnSelected",0);
            refreshLabels(getView());
        }
    }

    //---Helper Methods------------------------------------------------------------------

    //Inputs: the layout as a view
    //Outputs: updates the input type, calibration prompt and output channel text views
    //with the latest values from the device properties
    private void refreshLabels(View view){
        // INPUT_TYPE is stored as a Byte and unboxed to int. It must be a valid index into the
        // Input_Type_TTx38 array, because it indexes that array below.
        inputType = (Byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        String calButtonTextLow;
        String calButtonTextFull;
        Resources res = getResources();
        String[] inputTypes = res.getStringArray(R.array.Input_Type_TTx38);

        //Set the TextView labels
        TextView inputTypeLabel = (TextView) view.findViewById(R.id.CalInputType);
        inputTypeLabel.setText(inputTypes[inputType]);

        TextView zeroButtonLabel = (TextView) view.findViewById(R.id.Cal_Input_Zero_TextView);
        TextView fullButtonLabel = (TextView) view.findViewById(R.id.Cal_Input_Full_TextView);


        // Types 0 to 5 each have their own terminal and voltage prompts. Any other value falls to
        // default, which repeats the case 0 text, for example type 7 shows the ±95 V prompts.
        switch (inputType){
            case 0:
                calButtonTextLow = "Connect a precise voltage of \u221295 Volts to TB2 before starting calibration.";
                calButtonTextFull = "Connect a precise voltage of 95 Volts to TB2 before starting calibration.";
                break;
            case 1:
                calButtonTextLow = "Connect a precise voltage of 0 Volts to TB2 before starting calibration.";
                calButtonTextFull = "Connect a precise voltage of 95 Volts to TB2 before starting calibration.";
                break;
            case 2:
                calButtonTextLow = "Connect a precise voltage of \u221275 Volts to TB2 before starting calibration.";
                calButtonTextFull = "Connect a precise voltage of 75 Volts to TB2 before starting calibration.";
                break;
            case 3:
                calButtonTextLow = "Connect a precise voltage of 0 Volts to TB2 before starting calibration.";
                calButtonTextFull = "Connect a precise voltage of 75 Volts to TB2 before starting calibration.";
                break;
            case 4:
                calButtonTextLow = "Connect a precise voltage of \u221215 Volt to TB1 before starting calibration.";
                calButtonTextFull = "Connect a precise voltage of 15 Volt to TB1 before starting calibration.";
                break;
            case 5:
                calButtonTextLow = "Connect a precise voltage of 0 Volts to TB1 before starting calibration.";
                calButtonTextFull = "Connect a precise voltage of 15 Volt to TB1 before starting calibration.";
                break;
            default:
                calButtonTextLow = "Connect a precise voltage of \u221295 Volts to TB2 before starting calibration.";
                calButtonTextFull = "Connect a precise voltage of 95 Volts to TB2 before starting calibration.";
                break;
        }

        //Set the user prompts
        zeroButtonLabel.setText(calButtonTextLow);
        fullButtonLabel.setText(calButtonTextFull);

        //---Update Output Channel View------------------------------------------------------------------
        String[] outputTypes = res.getStringArray(R.array.Output_Channel_Selection);
        //Set the TextView label.
        TextView outputChannelLabel = (TextView) view.findViewById(R.id.Output_Select_TextView);
        // Reads the current outputChannel, so after the picker returns, for example with 1, the
        // label shows entry 1 of Output_Channel_Selection.
        outputChannelLabel.setText(outputTypes[outputChannel]);
    }


    //Helper method to change the color of an input View when pressed by the user.
    private boolean handleButtonTouch(View view, MotionEvent event) {
        // getActionMasked removes the pointer index bits, so the POINTER_DOWN and POINTER_UP cases
        // below can match on multi-touch events.
        int action = event.getActionMasked();
        boolean clicked = false;//be sure to return true for onTouch method if clicked = true
        // The Rect uses the parent's coordinates, while event X and Y are relative to the view, so
        // the checks add left and top. For a view at left 100 and width 50, a touch at x 20 tests
        // 120, which is inside 100 to 150.
        Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Opaque light blue while pressed; every path that ends or leaves the press
                // restores opaque white.
                view.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                view.setBackgroundColor(0xFFFFFFFF);
                // A click is reported only when the release point falls inside the view's bounds.
                clicked = rect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging outside only removes the highlight; the gesture goes on, and a release
                // outside returns false.
                if (!rect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY())) {
                    view.setBackgroundColor(0xFFFFFFFF);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                view.setBackgroundColor(0xFFFFFFFF);
                break;
        }
        return clicked;
    }

    private void broadcastStatus(String status) {
        // Any receiver registered for this action gets the status text in the STATUS extra; this
        // fragment does not show the result itself.
        Intent broadcast = new Intent("com.galtatec.intent.STATUS");
        broadcast.putExtra("STATUS", status);
        getActivity().sendBroadcast(broadcast);
    }

    private void hideKeyboard(){//hides the keyboard when this screen starts
        // getView() must be non-null here, which holds because this is called from
        // onActivityCreated.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token is taken from the fragment's view.
        imm.hideSoftInputFromWindow(getView().getWindowToken(),0);
    }

}
