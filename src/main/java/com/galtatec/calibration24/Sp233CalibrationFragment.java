/*
 * Drives a device calibration screen: it shows the reference voltage to connect for the device's
 * input type, lets the user set an output level with a slider and four step buttons, and sends
 * input and output calibration commands, reporting each result by broadcasting a status intent.
 * onCreateView assigns connectionManager, fills the labels and wires every listener. onResume and
 * onActivityResult then refresh the labels, and onResume leaves the screen when no device is
 * connected. The slider and the step buttons share the seekBarBusy flag and the handler to space
 * out register writes. Cold-junction calibration hands off to CalibrationTask, which polls the
 * device off the main thread while a modal busy dialog is shown.
 */
package com.galtatec.calibration24;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v4.app.FragmentActivity;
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
import com.galtatec.acromagconfigapp.BusyDialog2;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Sp233CalibrationFragment extends Fragment {
    /**
     * Static, so every instance of this fragment uses this one object; all register and
     * configuration writes on this screen go through it.
     */
    private static final ChannelConfig helper = new ChannelConfig();
    /**
     * Holds the INPUT_TYPE device property. It indexes the Input_Type_SPx33 string array and
     * selects the reference-voltage text in populateLabels.
     */
    private int inputType = 0;
    private int spareCounter = 0;
    /**
     * Selection from the output channel picker. It indexes Output_Channel_Selection, and every
     * write or output command sends 0 when it is 0 and 1 for any other value.
     */
    private int outputChannel = 0;
    /**
     * Set in onAttach. CalibrationTask reads it when a task object is constructed, so a task can
     * only be built while the fragment is attached.
     */
    private FragmentActivity hostActivity; // Reference to the hosting activity.

    /**
     * Written by CalibrationTask on its background thread and read in onPostExecute on the main
     * thread.
     */
    private boolean calibrationPassed = false;
    /**
     * True for about 100 ms after a slider or step-button write. While it is set, slider changes
     * are not written at once.
     */
    private boolean seekBarBusy = false;
    /**
     * Posted by the step buttons. Unlike the slider's own delayed task, it only clears the flag
     * and never writes a trailing value.
     */
    private final Runnable clearSeekBarBusy = new Runnable() {
        @Override
        public void run() {
            seekBarBusy = false;
        }
    };

    protected ConnectionManager connectionManager;
    /**
     * Bound to the looper of the thread that constructs the fragment, so its delayed tasks run
     * there and may touch the slider.
     */
    private final Handler handler = new Handler();

    /**
     * Needs both the activity and the fragment's view, which is why it is called from
     * onActivityCreated after onCreateView has returned.
     */
    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    private void loadInputType() {
        // The click handlers and the resume refresh rely on connectionManager being assigned
        // during view creation.
        connectionManager = (ConnectionManager) getActivity().getApplication();
        // The stored value is unboxed from Byte to int, so a missing key fails here with a
        // NullPointerException, and a value of another type fails the cast.
        inputType = (Byte) connectionManager.deviceProperties.get("INPUT_TYPE");
    }


    /**
     * Reloads the input type on every call, so the labels always follow the current device
     * properties. It fills the input type name, the zero and full-scale instructions, and the
     * selected output channel.
     */
    private void populateLabels(View view) {
        String[] inputTypes;
        String zeroText;
        String fullText;

        loadInputType();
        Resources res = getResources();

        inputTypes = res.getStringArray(R.array.Input_Type_SPx33);
        TextView inputTypeLabel = (TextView) view.findViewById(R.id.CalInputType);
        // inputType must be a valid index into the string array, or this throws.
        inputTypeLabel.setText(inputTypes[inputType]);

        TextView zeroLabel = (TextView) view.findViewById(R.id.Cal_Input_Zero_TextView);
        TextView fullLabel = (TextView) view.findViewById(R.id.Cal_Input_Full_TextView);

        // Picks the zero-point and full-scale voltages for the input type. For example, type 8
        // gives −100 mV and 100 mV, and type 6 gives 0.317 mV and 12.433 mV. Any type not listed,
        // including 0, falls to the default of 0 mV and 39.132 mV.
        switch (inputType) {
            case 8:
                zeroText = "Connect a precise voltage of \u2212100 millivolts to TB1 " +
                        "before starting calibration.";
                fullText = "Connect a precise voltage of 100 millivolts " +
                        "to TB1 before starting calibration.";
                break;
            case 9:
                zeroText = "Connect a precise voltage of \u2212500 millivolts to TB1 " +
                        "before starting calibration.";
                fullText = "Connect a precise voltage of 500 millivolts " +
                        "to TB1 before starting calibration.";
                break;
            case 6:
                zeroText = "Connect a precise voltage of " + "0.317 millivolts to TB1 " +
                        "before starting calibration.";
                fullText = "Connect a precise voltage of " +
                        "12.433 millivolts to TB1 before starting calibration.";
                break;
            case 7:
                zeroText = "Connect a precise voltage of " + "0 millivolts to TB1 " +
                        "before starting calibration.";
                fullText = "Connect a precise voltage of " +
                        "43.846 millivolts to TB1 before starting calibration.";
                break;
            case 1:
                zeroText = "Connect a precise voltage of " + "0 millivolts to TB1 " +
                        "before starting calibration.";
                fullText = "Connect a precise voltage of " +
                        "52.410 millivolts to TB1 before starting calibration.";
                break;
            case 2:
                zeroText = "Connect a precise voltage of " + "0 millivolts to TB1 " +
                        "before starting calibration.";
                fullText = "Connect a precise voltage of " +
                        "20.255 millivolts to TB1 before starting calibration.";
                break;
            case 3:
                zeroText = "Connect a precise voltage of " + "0 millivolts to TB1 " +
                        "before starting calibration.";
                fullText = "Connect a precise voltage of " +
                        "20.222 millivolts to TB1 before starting calibration.";
                break;
            case 4:
                zeroText = "Connect a precise voltage of " + "0 millivolts to TB1 " +
                        "before starting calibration.";
                fullText = "Connect a precise voltage of " +
                        "17.947 millivolts to TB1 before starting calibration.";
                break;
            case 5:
                zeroText = "Connect a precise voltage of " + "0 millivolts to TB1 " +
                        "before starting calibration.";
                fullText = "Connect a precise voltage of " +
                        "72.603 millivolts to TB1 before starting calibration.";
                break;
            default:
                zeroText = "Connect a precise voltage of " + "0 millivolts to TB1 " +
                        "before starting calibration.";
                fullText = "Connect a precise voltage of " +
                        "39.132 millivolts to TB1 before starting calibration.";
                break;
        }
        zeroLabel.setText(zeroText);
        fullLabel.setText(fullText);

        // *** Load values in the selection lines that are not static.
        String[] outputChannels = res.getStringArray(R.array.Output_Channel_Selection);
        TextView outputSelect = (TextView) view.findViewById(R.id.Output_Select_TextView);
        // outputChannel comes from the picker result, so it must stay within the
        // Output_Channel_Selection array.
        outputSelect.setText(outputChannels[outputChannel]);
    }

    /**
     * Returns true only for an ACTION_UP that lands inside the view, and that is when the caller
     * fires its click. persistState starts false on every call, so leaving the view during a move
     * does not carry over. Returning and lifting inside still counts as a click. The method also
     * highlights the view on a press and restores white on release, cancel or moving out.
     */
    private boolean handleButtonTouch(View v, MotionEvent m) {
        boolean persistState = false;
        int action = m.getActionMasked();
        // Built from the view's left, top, right and bottom, so the rectangle is in the parent's
        // coordinates rather than the view's own.
        Rect bounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

        // Respond to single and multi touches.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            // A second finger coming down also highlights the view.
            case MotionEvent.ACTION_POINTER_DOWN:
                // finger down event
                persistState = false;
                v.setBackgroundColor(0xff33ccff);
                break;
            // A secondary finger lifting restores the colour but never counts as a click.
            case MotionEvent.ACTION_POINTER_UP:
                v.setBackgroundColor(Color.WHITE);
                break;
            case MotionEvent.ACTION_UP:
                // finger leave event
                v.setBackgroundColor(Color.WHITE);
                // getX and getY are relative to the view, but bounds is in parent coordinates, so
                // the view's left and top are added back. For example, with left 40 and width 100,
                // bounds spans 40 to 140. An up event at x 120 maps to 160, which is outside, so no
                // click is fired. Rect.contains excludes the right and bottom edges.
                if (bounds.contains(v.getLeft() + (int) m.getX(), v.getTop() + (int) m.getY())) {
                    persistState = true;
                } else {
                    persistState = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // finger move event
                if (!bounds.contains(v.getLeft() + (int) m.getX(), v.getTop() + (int) m.getY())) {
                    persistState = false;
                    v.setBackgroundColor(Color.WHITE);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // finger cancel event
                v.setBackgroundColor(Color.WHITE);
                persistState = false;
                break;
            default:
                break;
        }
        return persistState;
    }

    /**
     * Sends the status text under the STATUS extra with a fixed action string. It needs an
     * attached activity, so it fails if called after the fragment is detached.
     */
    private void broadcastStatus(String status) {
        Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", status);
        getActivity().sendBroadcast(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sp233_calibration, container, false);
        // Assigned here before any listener is wired, so the click handlers and onResume can use
        // it.
        connectionManager = (ConnectionManager) getActivity().getApplication();
        // Without DEVICE_NAME the labels keep their layout defaults; onResume then navigates away.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
            populateLabels(rootView);
        }

        // Returning true consumes every event, so the button's own click handling never runs.
        // performClick is called by hand only when handleButtonTouch reports a release inside the
        // button.
        rootView.findViewById(R.id.Output_Select_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent m) {
                if (handleButtonTouch(v, m)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Output_Channel_Selection);
                    intent.putExtra("SelectedItem", outputChannel);
                    intent.putExtra("Header", "Output Channel Options");
                    // Request code 0 is the one onActivityResult checks for. The current
                    // outputChannel is passed so the list opens on the present choice.
                    startActivityForResult(intent, 0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        // Declared final so the anonymous listeners below can capture it.
        final SeekBar outputSlider = (SeekBar) rootView.findViewById(R.id.OutputSlider);
        outputSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Throttles register writes to at most one every 100 ms. Changes that arrive while
                // busy are not written at once; the delayed task below writes the last slider
                // position if it moved.
                if (seekBarBusy == false) {
                    // Write the slider level to the selected output channel.
                    if (outputChannel == 0) {
                        // Channel selection maps to write target 0 or 1. Any outputChannel other
                        // than 0 sends 1.
                        helper.writeRegister(0, outputSlider.getProgress());
                        seekBarBusy = true;
                    } else {
                        helper.writeRegister(1, outputSlider.getProgress());
                        seekBarBusy = true;
                    }

                    // Post a delay before allowing the seek bar to be updated again.
                    final int sent = outputSlider.getProgress();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            seekBarBusy = false;
                            if (outputSlider.getProgress() != sent)
                                helper.writeRegister(outputChannel == 0 ? 0 : 1, outputSlider.getProgress());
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

        // Disable the sound feedback for the up/down buttons.
        rootView.findViewById(R.id.finePositive).setSoundEffectsEnabled(false);
        rootView.findViewById(R.id.fineNegative).setSoundEffectsEnabled(false);
        rootView.findViewById(R.id.coarsePositive).setSoundEffectsEnabled(false);
        rootView.findViewById(R.id.coarseNegative).setSoundEffectsEnabled(false);

        // Increment or decrement by output channel.
        rootView.findViewById(R.id.coarseNegative).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // Haptic tap on press, and the change on release. Returning false lets the view's
                // own touch handling run, and this listener gets the release only if that handling
                // consumed the press.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // Update the seekbar and trigger seekbar updates.
                    outputSlider.setProgress(outputSlider.getProgress() - 25);
                    if (outputChannel == 0) {
                        helper.writeRegister(0, outputSlider.getProgress());
                        seekBarBusy = true;
                    } else {
                        helper.writeRegister(1, outputSlider.getProgress());
                        seekBarBusy = true;
                    }
                    // Each press posts the shared runnable again without removing earlier posts,
                    // so the first pending one to run clears the flag.
                    handler.postDelayed(clearSeekBarBusy, 100);
                }
                return false;
            }
        });
        // Same flow as the coarse button, with a step of 1.
        rootView.findViewById(R.id.fineNegative).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // Update the seekbar and trigger seekbar updates.
                    outputSlider.setProgress(outputSlider.getProgress() - 1);
                    if (outputChannel == 0) {
                        helper.writeRegister(0, outputSlider.getProgress());
                        seekBarBusy = true;
                    } else {
                        helper.writeRegister(1, outputSlider.getProgress());
                        seekBarBusy = true;
                    }
                    handler.postDelayed(clearSeekBarBusy, 100);
                }
                return false;
            }
        });
        // Steps up by 25; setProgress clamps at the slider's maximum.
        rootView.findViewById(R.id.coarsePositive).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // Update the seekbar and trigger seekbar updates.
                    outputSlider.setProgress(outputSlider.getProgress() + 25);
                    if (outputChannel == 0) {
                        helper.writeRegister(0, outputSlider.getProgress());
                        seekBarBusy = true;
                    } else {
                        helper.writeRegister(1, outputSlider.getProgress());
                        seekBarBusy = true;
                    }
                    handler.postDelayed(clearSeekBarBusy, 100);
                }
                return false;
            }
        });
        // Steps up by 1, writing and throttling like the other step buttons.
        rootView.findViewById(R.id.finePositive).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // Update the seekbar and trigger seekbar updates.
                    outputSlider.setProgress(outputSlider.getProgress() + 1);
                    if (outputChannel == 0) {
                        helper.writeRegister(0, outputSlider.getProgress());
                        seekBarBusy = true;
                    } else {
                        helper.writeRegister(1, outputSlider.getProgress());
                        seekBarBusy = true;
                    }
                    handler.postDelayed(clearSeekBarBusy, 100);
                }
                return false;
            }
        });

        // Functionality for the input calibration buttons.
        rootView.findViewById(R.id.Cal_Input_Zero).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Check for 2-point zero calibration.
                // Disable CJC sensor for 2-point calibration.
                connectionManager.deviceProperties.put("CJC_CONTROL", (byte) 0);
                helper.writeConfigAndVerify();

                ByteBuffer response = connectionManager.calInputStateCommand(false);

                connectionManager.deviceProperties.put("CJC_CONTROL", (byte) 1);
                helper.writeConfigAndVerify();

                response.order(ByteOrder.LITTLE_ENDIAN);

                // Validate calibration.
                if (response.get(2) == 1) {
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                } else {
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }
            }
        });

        // Same sequence as the zero button, but passes true to request the full-scale point.
        rootView.findViewById(R.id.Cal_Input_Full).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disable CJC sensor for 2-point calibration.
                connectionManager.deviceProperties.put("CJC_CONTROL", (byte) 0);
                helper.writeConfigAndVerify();

                ByteBuffer response = connectionManager.calInputStateCommand(true);

                // Restores CJC_CONTROL before the result is examined, matching the zero-point
                // handler.
                connectionManager.deviceProperties.put("CJC_CONTROL", (byte) 1);
                helper.writeConfigAndVerify();

                response.order(ByteOrder.LITTLE_ENDIAN);

                // Validate calibration.
                if (response.get(2) == 1) {
                    broadcastStatus(getResources().getString(R.string.Cal_Success));
                } else {
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }
            }
        });

        // Leaves CJC_CONTROL on, with no restore step, and sends the channel command with channel
        // byte 255. A 1 in byte 2 starts the polling task, which reports the final status; any
        // other value reports failure at once.
        rootView.findViewById(R.id.Cal_Input_CJC).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Need to enable the CJC for cold junction compensation calibration.

                connectionManager.deviceProperties.put("CJC_CONTROL", (byte) 1);
                helper.writeConfigAndVerify();

                ByteBuffer response = connectionManager.calInputChannelCommand(false,
                        (byte) 255);    // CJC is 255

                response.order(ByteOrder.LITTLE_ENDIAN);

                // Validate calibration.
                if (response.get(2) == 1) {
                    // A new task is created on every click because an AsyncTask can run only once.
                    CalibrationTask calibrationTask = new CalibrationTask();
                    calibrationTask.execute();
                } else {
                    broadcastStatus(getResources().getString(R.string.Cal_Fail));
                }
            }
        });

        // Sends the zero-point output command for channel byte 0, or 1 for any other selection.
        // The two branches differ only in that byte.
        rootView.findViewById(R.id.Cal_Output_Zero).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (outputChannel == 0) {
                    ByteBuffer response = connectionManager.calOutputChannelCommand(false, (byte) 0);
                    response.order(ByteOrder.LITTLE_ENDIAN);

                    if (response.get(2) == 1) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    } else {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                } else {            // Output channel 2.
                    ByteBuffer response = connectionManager.calOutputChannelCommand(false, (byte) 1);
                    response.order(ByteOrder.LITTLE_ENDIAN);

                    if (response.get(2) == 1) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    } else {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }
            }
        });

        // Same as the output zero handler, but passes true to request the full-scale point.
        rootView.findViewById(R.id.Cal_Output_Full).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (outputChannel == 0) {
                    ByteBuffer response = connectionManager.calOutputChannelCommand(true, (byte) 0);
                    response.order(ByteOrder.LITTLE_ENDIAN);

                    if (response.get(2) == 1) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    } else {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                } else {            // Output channel 2.
                    ByteBuffer response = connectionManager.calOutputChannelCommand(true, (byte) 1);
                    response.order(ByteOrder.LITTLE_ENDIAN);

                    if (response.get(2) == 1) {
                        broadcastStatus(getResources().getString(R.string.Cal_Success));
                    } else {
                        broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                }
            }
        });


        return rootView;
    }

    /**
     * Handles only the output channel picker, request code 0 with RESULT_OK. A cancelled picker
     * leaves outputChannel unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        View view = getView();

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                // Defaults to channel 0 when the extra is absent. populateLabels then shows the
                // new choice.
                outputChannel = (byte) data.getIntExtra("ReturnSelected", 0);
                populateLabels(view);
            }
        }
    }

    // Store a reference to the hosting activity.
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a FragmentActivity, or this cast throws.
        hostActivity = (FragmentActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the fragment to take part in the activity's options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hides any soft keyboard left open when the screen appears, once both the activity and
        // the view exist.
        hideKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refresh the labels only while a device is connected.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null) {
            // With no device connected, the user is returned to the parent activity instead of
            // seeing stale labels.
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            // Refreshes the labels on every resume, so they reflect device properties that changed
            // while the fragment was paused.
            populateLabels(getView());
        }
    }

    // A task that checks for calibration loop completion and determines if everything passed.
    private class CalibrationTask extends AsyncTask<Void, Void, Void> {
        /**
         * A field initializer, so it runs on the main thread when the task is constructed. It uses
         * the framework FragmentManager to show BusyDialog2.
         */
        FragmentManager fragmentManager = hostActivity.getFragmentManager();
        BusyDialog2 busyDialog;

        @Override
        protected Void doInBackground(Void... params) {
            // There are a total of 5000 opportunities to validate the calibration values.
            for (int i = 5000; i > 0; i--) {
                // Polls up to 5000 times with no pause between polls. Byte 2 equal to 1 passes and
                // equal to 2 fails, and both stop the loop; any other value keeps polling. For
                // example, replies 0, 0, 1 pass on the third poll, while 5000 replies of 0 end
                // with calibrationPassed false.
                ByteBuffer response = connectionManager.calInputChannelCommand(false,
                        (byte) 255); //CJC

                if (response.get(2) == 1) {
                    calibrationPassed = true;
                    break;
                } else if (response.get(2) == 2) {
                    calibrationPassed = false;
                    break;
                } else {
                    calibrationPassed = false;
                }
            }

            // AsyncTask makes the background thread's write to calibrationPassed visible to
            // onPostExecute.
            return null;
        }

        /**
         *  Once the background thread completes, this runs on the main thread used by the activity.
         */
        @Override
        protected void onPostExecute(Void v) {
            // Dismiss the modal dialog when the calibration task finishes.
            busyDialog.dismissAllowingStateLoss();

            // Report calibration status.
            if (calibrationPassed) {
                // getResources and broadcastStatus need the fragment to still be attached when the
                // task finishes.
                broadcastStatus(getResources().getString(R.string.Cal_Success));
            } else {
                broadcastStatus(getResources().getString(R.string.Cal_Fail));
            }
        }

        /**
         *  Before creating the new thread, this launches the modal dialog.
         */
        @Override
        protected void onPreExecute() {
            // Created here and dismissed in onPostExecute. It cannot be cancelled, so it stays up
            // until polling ends.
            busyDialog = new BusyDialog2();
            busyDialog.setCancelable(false);
            // Shown on the main thread before doInBackground starts, under the tag dialogBusy.
            busyDialog.show(fragmentManager, "dialogBusy");
        }
    }
}
