package com.galtatec.calibration26;

import android.app.Activity;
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
import android.widget.SeekBar;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Calibration screen for the SP236 module.
 */
public class Sp236CalibrationFragment extends Fragment {

    /**
     * Static, so every instance of this screen shares the same ChannelConfig and the output values
     * it was last given.
     */
    public static final ChannelConfig calibrator = new ChannelConfig();

    private ConnectionManager connection;   // Stored device and communication settings.

    /**
     * Refreshed from deviceProperties on every populateLabels call. It indexes both the
     * Input_Type_TTx37 names and the instruction switch.
     */
    private int inputType = 0;              // Cached input type.
    /**
     * An index into Output_Channel_Selection. Zero addresses output 0 and any other value output 1
     * throughout this class.
     */
    private int outputChannel = 0;          // Cached output channel selection.

    // Set up Main Thread Handler.
    private final Handler handler = new Handler();

    // Set while slider updates are being throttled.
    private boolean seekIgnored = false;

    // Clears seekIgnored in .1 second.
    private void scheduleSeekReset() {
        handler.postDelayed(new Runnable() {
            public void run() {
                seekIgnored = false;
            }
        }, 100);
    }

    /**
     * Dismisses the software keyboard.
     */
    private void hideKeyboard() {

        // Needs a window token from the fragment's view, so it can only run after that view
        // exists.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

    }

    /**
     * Builds description labels.
     * @param rootView current view.
     */

    private void populateLabels(View rootView) {
        // Update cache settings.
        inputType = (Byte) connection.deviceProperties.get("INPUT_TYPE");
        // Load arrays from resources.
        Resources res = getResources();
        // Input type names.
        String[] channelArray = res.getStringArray(R.array.Input_Type_TTx37);
        // Build input range calibration labels.
        ((TextView) rootView.findViewById(R.id.CalInputType)).setText(
                channelArray[inputType]);
        // Update text in input calibration instruction area.
        TextView zeroCalText = (TextView) rootView.findViewById(R.id.Cal_Input_Zero_TextView);
        TextView fullCalText = (TextView) rootView.findViewById(R.id.Cal_Input_Full_TextView);
        // Update calibration instructions labels based on the input range.
        String zeroLabel;
        String fullLabel;

        // Cases 1 to 5 map to specific ranges and terminals. Type 0 and any other value fall to
        // the default ±10 V at TB2 instructions.
        switch (inputType) {
            // Update calibration instruction labels.
            case (1):
                zeroLabel = "Connect a precise voltage of 0 Volts to TB2 before starting calibration.";
                fullLabel = "Connect a precise voltage of 10 Volts to TB2 before starting calibration.";
                break;
            case (2):
                zeroLabel = "Connect a precise voltage of \u22125 Volts to TB2 before starting calibration.";
                fullLabel = "Connect a precise voltage of 5 Volts to TB2 before starting calibration.";
                break;
            case (3):
                zeroLabel = "Connect a precise voltage of 0 Volts to TB2 before starting calibration.";
                fullLabel = "Connect a precise voltage of 5 Volts to TB2 before starting calibration.";
                break;
            case (4):
                zeroLabel = "Connect a precise voltage of \u22121 Volt to TB1 before starting calibration.";
                fullLabel = "Connect a precise voltage of 1 Volt to TB1 before starting calibration.";
                break;
            case (5):
                zeroLabel = "Connect a precise voltage of 0 Volts to TB1 before starting calibration.";
                fullLabel = "Connect a precise voltage of 1 Volt to TB1 before starting calibration.";
                break;
            default:
                zeroLabel = "Connect a precise voltage of \u221210 Volts to TB2 before starting calibration.";
                fullLabel = "Connect a precise voltage of 10 Volts to TB2 before starting calibration.";
                break;
        }
        // Update calibration instructions labels in main calibrator layout.
        zeroCalText.setText(zeroLabel);
        fullCalText.setText(fullLabel);
        // Populate output channel selection list.
        channelArray = res.getStringArray(R.array.Output_Channel_Selection);

        ((TextView) rootView.findViewById(R.id.Output_Select_TextView)).setText(
                channelArray[outputChannel]);
    }

    /**
     * Tracks state of touch events and alters button background color to indicate when a
     * button is being pressed or released or if the finger slides to another area on the button.
     * @param v {@link View}
     * @param event {@link MotionEvent}
     * @return boolean
     */

    private boolean highlightOnTouch(View v, MotionEvent event) {

        // Stays false for every action except a lift inside the button.
        boolean output = false;

        //determine a touch event has occurred.
        int action = event.getActionMasked();

        // Save dimensions of button (does not change at runtime)
        Rect sensitiveArea = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: // Change background color. Touch down.
                // ARGB with full alpha. This light blue marks the pressed state, and white at 143,
                // 149 and 154 restores the idle look.
                v.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_MOVE: // Check if finger moved out of button area. If so, reset color.
                // The rect holds the button's bounds in its parent's coordinates, while getX and
                // getY are relative to the button, so left and top are added first. For example,
                // with left 40 and a touch at x 10, the test point is 50. Rect.contains excludes
                // the right and bottom edges.
                if (!sensitiveArea.contains(v.getLeft() + (int) event.getX(),
                        v.getTop() + (int) event.getY())) {
                    // Sliding back inside does not restore the highlight; only a new down event
                    // does.
                    v.setBackgroundColor(0xFFFFFFFF);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: // touch up
                // Check if finger moved off of button.
                v.setBackgroundColor(0xFFFFFFFF);
                // Reports a tap only when the finger lifts inside the button, so a press that
                // slides off and releases opens nothing.
                output = sensitiveArea.contains(v.getLeft() + (int) event.getX(),
                        v.getTop() + (int) event.getY());
                break;
            case MotionEvent.ACTION_CANCEL: // touch canceled.
                v.setBackgroundColor(0xFFFFFFFF);
                break;
        }

        return output;
    }

    /**
     * Broadcasts current status of I/O activity.
     * @param message status text.
     */

    private void broadcastStatus(String message) {

        // The action string and the "STATUS" extra key must match whatever receiver displays the
        // message.
        Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", message);
        getActivity().sendBroadcast(intent);

    }

    /**
     * Creates the view that will be shown.
     * @param savedInstanceState {@link Bundle}
     */

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the calibration layout.
        View rootView = inflater.inflate(R.layout.fragment_sp236_calibration, container, false);

        // Create channel range instruction labels.
        if (connection.deviceProperties.get("DEVICE_NAME") != null)
            populateLabels(rootView);

        // Set up drop down channel selection buttons.
        rootView.findViewById(R.id.Output_Select_Button).setOnTouchListener(new View.OnTouchListener() {

            // Always returns true, so this listener consumes every touch on the button.
            // performClick is called by hand because of that.
            public boolean onTouch(View v, MotionEvent event) {
                // Call helper method to evaluate finger position, set button color.
                if (highlightOnTouch(v, event)) {
                    // Simulates a click event if finger is on button after lift-off.
                    v.performClick();
                    // Open list.
                    Intent i = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);

                    // These extra keys and "ReturnSelected" are what ActivityCustomList reads and
                    // returns.
                    i.putExtra("StringListId", R.array.Output_Channel_Selection);
                    i.putExtra("SelectedItem", outputChannel); // currently selected channel.
                    i.putExtra("Header", "Output Channel Options");
                    // Request code 0 is what the result handler's case 0 matches. The two must
                    // change together.
                    startActivityForResult(i, 0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }

                return true;
            }
        });

        SeekBar seekBar = (SeekBar) rootView.findViewById(R.id.OutputSlider);

        // Enable sliding on the seek bar.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Throttles device writes to at most one every 100 ms. Progress changes that
                // arrive while the flag is set are dropped, not queued.
                if (!seekIgnored) {

                    // Channel 0 selects output 0; any other value selects output 1.
                    if (outputChannel == 0) {
                        calibrator.sendCommand(0, seekBar.getProgress());
                        seekIgnored = true;
                    }
                    else {
                        calibrator.sendCommand(1, seekBar.getProgress());
                        seekIgnored = true;
                    }

                    // Reset flag in .1 second.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            seekIgnored = false;
                        }
                    }, 100);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                calibrator.sendCommand(outputChannel == 0 ? 0 : 1, seekBar.getProgress());
            }
        });

        // Disable click sounds.
        rootView.findViewById(R.id.finePositive).setSoundEffectsEnabled(false);
        rootView.findViewById(R.id.fineNegative).setSoundEffectsEnabled(false);
        rootView.findViewById(R.id.coarsePositive).setSoundEffectsEnabled(false);
        rootView.findViewById(R.id.coarseNegative).setSoundEffectsEnabled(false);

        // "Large step decrement" button, applied on release.
        rootView.findViewById(R.id.coarseNegative).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                // getAction is compared unmasked, so only the first pointer's down and up trigger
                // haptics and steps.
                if (event.getAction() == android.view.MotionEvent.ACTION_DOWN)
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

                if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                    // SeekBar.setProgress clamps to the bar's range, so a step past either end
                    // stops at the limit. When the value actually changes, onProgressChanged runs
                    // first and may already send it before the explicit send below.
                    seekBar.setProgress(seekBar.getProgress() - 25);
                    scheduleSeekReset();
                    if (outputChannel == 0) {
                        calibrator.sendCommand(0, seekBar.getProgress());
                        seekIgnored = true;
                    } else {
                        calibrator.sendCommand(1, seekBar.getProgress());
                        seekIgnored = true;
                    }
                }

                // Returning false leaves the event to the view's own handling, so pressed state
                // and click processing still happen.
                return false;
            }
        });
        // "Small step decrement" button, applied on release.
        rootView.findViewById(R.id.fineNegative).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == android.view.MotionEvent.ACTION_DOWN)
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                    seekBar.setProgress(seekBar.getProgress() - 1);
                    scheduleSeekReset();
                    if (outputChannel == 0) {
                        calibrator.sendCommand(0, seekBar.getProgress());
                        seekIgnored = true;
                    } else {
                        calibrator.sendCommand(1, seekBar.getProgress());
                        seekIgnored = true;
                    }
                }

                return false;
            }
        });
        // "Large step increment" button, applied on release.
        rootView.findViewById(R.id.coarsePositive).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }

                if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                    seekBar.setProgress(seekBar.getProgress() + 25);
                    scheduleSeekReset();

                    if (outputChannel == 0) {
                        calibrator.sendCommand(0, seekBar.getProgress());
                        seekIgnored = true;
                    } else {
                        calibrator.sendCommand(1, seekBar.getProgress());
                        seekIgnored = true;
                    }
                }

                return false;
            }
        });
        // "Small step increment" button, applied on release.
        rootView.findViewById(R.id.finePositive).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }

                if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                    seekBar.setProgress(seekBar.getProgress() + 1);
                    scheduleSeekReset();
                    if (outputChannel == 0) {
                        calibrator.sendCommand(0, seekBar.getProgress());
                        seekIgnored = true;
                    } else {
                        calibrator.sendCommand(1, seekBar.getProgress());
                        seekIgnored = true;
                    }
                }

                return false;
            }
        });

        // Set up i/o calibration button for main Input-Range Zero.
        rootView.findViewById(R.id.Cal_Input_Zero).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false requests the zero point and true the full-scale point, matching the Zero
                // and Full buttons.
                ByteBuffer response = connection.calInputStateCommand(false);
                response.order(ByteOrder.LITTLE_ENDIAN);

                // Absolute get(2) ignores the buffer's position, and byte order has no effect on a
                // single byte. The value 1 counts as success, and anything else counts as failure.
                if (response.get(2) == 1)
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                else broadcastStatus(getResources().getString(R.string.Cal_Fail));
            }
        });

        // Set up i/o calibration button for main Input-Range Full.
        rootView.findViewById(R.id.Cal_Input_Full).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ByteBuffer response = connection.calInputStateCommand(true);
                response.order(ByteOrder.LITTLE_ENDIAN);

                if (response.get(2) == 1)
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                else broadcastStatus(getResources().getString(R.string.Cal_Fail));
            }
        });

        rootView.findViewById(R.id.Cal_Output_Zero).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ByteBuffer response;
                if (outputChannel == 0) {
                    // The first argument selects zero (false) or full scale (true). The byte is
                    // the output channel, 0 or 1.
                    response = connection.calOutputChannelCommand(false, (byte) 0);
                    response.order(ByteOrder.LITTLE_ENDIAN);
                    if (response.get(2) == 1)
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    else broadcastStatus(getResources().getString(R.string.Cal_Fail));
                } else {
                    response = connection.calOutputChannelCommand(false, (byte) 1);
                    response.order(ByteOrder.LITTLE_ENDIAN);
                    if (response.get(2) == 1)
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    else broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }
            }
        });

        rootView.findViewById(R.id.Cal_Output_Full).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ByteBuffer response;
                if (outputChannel == 0) {
                    response = connection.calOutputChannelCommand(true, (byte) 0);
                    response.order(ByteOrder.LITTLE_ENDIAN);
                    if (response.get(2) == 1)
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    else broadcastStatus(getResources().getString(R.string.Cal_Fail));
                } else {
                    response = connection.calOutputChannelCommand(true, (byte) 1);
                    response.order(ByteOrder.LITTLE_ENDIAN);
                    if (response.get(2) == 1)
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    else broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }
            }
        });


        return rootView;
    }

    /**
     * Updates the display following return of value from child options menu.
     *
     * @param requestCode {@link Integer}
     * @param resultCode  {@link Integer}
     * @param data        {@link Intent}
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Ensure result is valid.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Origin is the output channel list.
                case 0:
                    // Update selected channel.
                    outputChannel = (byte) data.getIntExtra("ReturnSelected", 0);
                    // Update label display.
                    populateLabels(getView());
                    break;
            }
        }

    }

    /**
     * Runs when fragment is first created.
     *
     * @param savedInstanceState {@link Bundle}
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before the view is built, so connection is set before populateLabels first reads
        // deviceProperties.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The application object is cast to ConnectionManager. Every command and property lookup
        // in this class goes through it.
        connection = (ConnectionManager) getActivity().getApplication();

    }

    /**
     * Hides the soft keyboard once the fragment is set up.
     *
     * @param savedInstanceState {@link Bundle}
     */

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Dismiss keyboard if necessary.
        hideKeyboard();

    }

    /**
     * Runs when the fragment is resumed.
     */

    @Override
    public void onResume() {
        super.onResume();

        // Check if a connection is established.
        if (connection.deviceProperties.get("DEVICE_NAME") == null)
            NavUtils.navigateUpFromSameTask(getActivity());
        else
            populateLabels(getView());
    }


}
