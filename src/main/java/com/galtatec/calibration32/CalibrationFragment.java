/*
 * Runs the calibration steps of a connected module and shows their status. Each of the five
 * buttons disables all of them, calls a ConnectionManager command on a background thread, and arms
 * timeoutRunnable on the fragment's handler. Replies arrive as DATAUPDATE broadcasts.
 * ChannelConfig.parseStatus decodes them, and the receiver cancels the timeout, then either
 * re-enables the buttons and broadcasts a STATUS message or, for type 0x12, schedules the next
 * offset step. The labels come from INPUT_TYPE in connectionManager.deviceProperties, and onResume
 * relies on connectionManager having been assigned in onCreateView.
 */
package com.galtatec.calibration32;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ConnectionManager;
import com.galtatec.accessory2.DataPacket;

public class CalibrationFragment extends Fragment {

    protected ConnectionManager connectionManager;

    private FragmentActivity hostActivity;
    private int inputType = 0;
    private int outputType = 0;
    /**
     * Static, so every instance of the fragment shares one decoder; here it is used only to turn
     * the raw status bytes into a DataPacket.
     */
    private static final ChannelConfig decoder = new ChannelConfig();
    private boolean busy = false;
    /**
     * Set to 15 by the CJC button and passed to each runOffsetCal call. A successful 0x12 status
     * lowers it by one, but never below zero.
     */
    private int remainingCalSteps;
    /**
     * Reset to 0 by the CJC button and raised by one on each successful 0x12 status.
     */
    private int calStepCount;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment, so the
     * timeout and its view changes run there.
     */
    private final Handler handler = new Handler();

    //Re-enables the buttons and reports an error when no response arrives in time.
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Once the view is destroyed, getView() returns null and a late timeout does nothing.
            if (getView() == null) return;
            setButtonsEnabled(true, getView());
            broadcastStatus(getResources().getString(R.string.Error));
        }
    };

    BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.galtatec.intent.DATAUPDATE".equals(intent.getAction())) {
                //cancel the timeout before it expires.
                handler.removeCallbacks(timeoutRunnable);
                // The raw status bytes come from the "VALUE" extra. The decoded packet supplies a
                // type that selects the branch and a value that tells success from failure.
                byte[] status = intent.getByteArrayExtra("VALUE");
                DataPacket statusInfo = decoder.parseStatus(status);
                switch (statusInfo.getType()) {
                    case 0x12:    //Calibration in progress.
                        // A value of 0 means this offset step worked and the chain continues. Any
                        // other value ends the chain with Cal_Fail.
                        if (statusInfo.getValue() == 0) {
                            Log.i("TT233 Cal", "Cal working");
                            // Decremented before the next call, so the first reply to runTcalStart
                            // leads to runOffsetCal(14). After fifteen successes the count stays
                            // at 0 for every later step.
                            if (remainingCalSteps > 0) remainingCalSteps--;
                            calStepCount++;
                            //pause a bit and start the next step
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs 1000 ms after the status arrives. The delay uses its
                                    // own Handler, so handler.removeCallbacks cannot cancel it.
                                    // The 450 ms timeout is armed just before runOffsetCal is called.
                                    // Posting from the background thread works because the handler
                                    // delivers on its own thread.
                                    if (getView() == null) return;
                                    AsyncTask.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            //restart the timeout.
                                            handler.postDelayed(timeoutRunnable, 450);
                                            connectionManager.runOffsetCal(remainingCalSteps);
                                        }
                                    });
                                }
                            }, 1000);
                        } else {
                            //error, give up
                            setButtonsEnabled(true, getView());
                            broadcastStatus(getResources().getString(R.string.Cal_Fail));
                        }
                        break;
                    // For 0x13, value 1 means success and 69 means failure. Any other value is
                    // reported as out of range.
                    case 0x13:  //Calibration complete, report the result.
                        setButtonsEnabled(true, getView());
                        Log.i("TT233 Cal", "Cal complete");
                        Log.i("TT233 Cal", String.format("%d", statusInfo.getValue()));
                        if (statusInfo.getValue() == 1) {
                            broadcastStatus(getResources().getString(R.string.Cal_Success));
                        } else if (statusInfo.getValue() == 69) {
                            broadcastStatus(getResources().getString(R.string.Cal_Fail));
                        } else {
                            broadcastStatus("Calibration Out of Range!");
                        }
                        break;
                    // Types 0x05 and 0x06 share one branch, and their codes differ from 0x13: 0
                    // means success and -1 means failure.
                    case 0x05: //Calibration result
                    case 0x06:
                        setButtonsEnabled(true, getView());
                        if (statusInfo.getValue() == 0) {
                            broadcastStatus(getResources().getString(R.string.Cal_Success));
                        } else if (statusInfo.getValue() == -1) {
                            broadcastStatus(getResources().getString(R.string.Cal_Fail));
                        } else {
                            broadcastStatus("Calibration Out of Range!");
                        }
                        break;
                    // After 500 ms the labels are rebuilt. setupLabels calls loadTypes, so a
                    // changed INPUT_TYPE in deviceProperties shows up on screen.
                    case 0x00:    //Trigger a screen update
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getView() != null) setupLabels(getView());
                            }
                        }, 500);
                        break;
                    // The timeout was already cancelled before the switch, so any other type
                    // leaves the buttons as they are, with no status message.
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Needs a view for its window token, which is why it is called only after onCreateView has
     * returned one.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    private void loadTypes() {
        // The click handlers and onResume() depend on connectionManager being assigned during view
        // creation.
        connectionManager = (ConnectionManager) getActivity().getApplication();
        // The properties hold Byte objects. Each is cast back to byte and widened to int.
        // inputType later indexes a string array, so it must lie within that array.
        inputType = (byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        outputType = (byte) connectionManager.deviceProperties.get("OUTPUT_TYPE");
    }

    private void setupLabels(View rootView) {
        loadTypes();
        String[] inputTypes;
        String[] outputTypes;
        Resources res = getResources();

        //display current selected input type.
        inputTypes = res.getStringArray(R.array.Input_Type_TTx33);
        TextView label = (TextView) rootView.findViewById(R.id.CalInputType);
        // The input type picks its entry from Input_Type_TTx33. A value past the end of that array
        // throws.
        label.setText(inputTypes[inputType]);

        //display current selected output type.
        outputTypes = res.getStringArray(R.array.Output_Type);
        label = (TextView) rootView.findViewById(R.id.CalOutputType);
        // Entry 2 of Output_Type is always shown, whatever outputType holds.
        label.setText(outputTypes[2]);

        TextView inZeroLabel = (TextView) rootView.findViewById(R.id.Cal_Input_Zero_TextView);
        TextView inFullLabel = (TextView) rootView.findViewById(R.id.Cal_Input_Full_TextView);
        TextView outZeroLabel = (TextView) rootView.findViewById(R.id.Cal_Output_Zero_TextView);
        TextView outFullLabel = (TextView) rootView.findViewById(R.id.Cal_Output_Full_TextView);

        // These defaults equal the type 0 text, so an input type outside 0 to 9 gets the same
        // instructions as type 0.
        String zeroTemp = "Connect a precise voltage of 0 millivolts to TB1 before starting calibration.";
        String fullTemp = "Connect a precise voltage of 39.132 millivolts to TB1 before starting calibration.";
        // Each input type sets the two reference voltages the user must apply for the zero and
        // full input steps. Type 6 uses a nonzero zero point, and types 8 and 9 use equal negative
        // and positive levels.
        switch (inputType) {
            case 0x00:
                zeroTemp = "Connect a precise voltage of 0 millivolts to TB1 before starting calibration.";
                fullTemp = "Connect a precise voltage of 39.132 millivolts to TB1 before starting calibration.";
                break;
            case 0x01:
                zeroTemp = "Connect a precise voltage of 0 millivolts to TB1 before starting calibration.";
                fullTemp = "Connect a precise voltage of 52.410 millivolts to TB1 before starting calibration.";
                break;
            case 0x02:
                zeroTemp = "Connect a precise voltage of 0 millivolts to TB1 before starting calibration.";
                fullTemp = "Connect a precise voltage of 20.255 millivolts to TB1 before starting calibration.";
                break;
            case 0x03:
                zeroTemp = "Connect a precise voltage of 0 millivolts to TB1 before starting calibration.";
                fullTemp = "Connect a precise voltage of 20.222 millivolts to TB1 before starting calibration.";
                break;
            case 0x04:
                zeroTemp = "Connect a precise voltage of 0 millivolts to TB1 before starting calibration.";
                fullTemp = "Connect a precise voltage of 17.947 millivolts to TB1 before starting calibration.";
                break;
            case 0x05:
                zeroTemp = "Connect a precise voltage of 0 millivolts to TB1 before starting calibration.";
                fullTemp = "Connect a precise voltage of 72.603 millivolts to TB1 before starting calibration.";
                break;
            case 0x06:
                zeroTemp = "Connect a precise voltage of 0.317 millivolts to TB1 before starting calibration.";
                fullTemp = "Connect a precise voltage of 12.433 millivolts to TB1 before starting calibration.";
                break;
            case 0x07:
                zeroTemp = "Connect a precise voltage of 0 millivolts to TB1 before starting calibration.";
                fullTemp = "Connect a precise voltage of 43.846 millivolts to TB1 before starting calibration.";
                break;
            case 0x08:
                zeroTemp = "Connect a precise voltage of −100 millivolts to TB1 before starting calibration.";
                fullTemp = "Connect a precise voltage of 100 millivolts to TB1 before starting calibration.";
                break;
            case 0x09:
                zeroTemp = "Connect a precise voltage of −500 millivolts to TB1 before starting calibration.";
                fullTemp = "Connect a precise voltage of 500 millivolts to TB1 before starting calibration.";
                break;
        }
        inZeroLabel.setText(zeroTemp);
        inFullLabel.setText(fullTemp);

        // The output labels are fixed resource strings, whatever the input type.
        String zeroOut = res.getString(R.string.Cal_4_20_min_mA);
        String fullOut = res.getString(R.string.Cal_20_max_mA);
        outZeroLabel.setText(zeroOut);
        outFullLabel.setText(fullOut);
    }

    /**
     * Disabled buttons are also drawn at half opacity (alpha 0.5) and restored to 1.0 when
     * enabled. The same five buttons are switched together.
     */
    private void setButtonsEnabled(boolean enabled, View rootView) {
        rootView.findViewById(R.id.Cal_Input_Zero).setEnabled(enabled);
        rootView.findViewById(R.id.Cal_Input_Full).setEnabled(enabled);
        rootView.findViewById(R.id.Cal_Output_Zero).setEnabled(enabled);
        rootView.findViewById(R.id.Cal_Output_Full).setEnabled(enabled);
        rootView.findViewById(R.id.Cal_Input_CJC).setEnabled(enabled);
        float enabledFade = enabled ? 1.0f : 0.5f;
        rootView.findViewById(R.id.Cal_Input_Zero).setAlpha(enabledFade);
        rootView.findViewById(R.id.Cal_Input_Full).setAlpha(enabledFade);
        rootView.findViewById(R.id.Cal_Output_Zero).setAlpha(enabledFade);
        rootView.findViewById(R.id.Cal_Output_Full).setAlpha(enabledFade);
        rootView.findViewById(R.id.Cal_Input_CJC).setAlpha(enabledFade);
    }

    /**
     * Broadcast a status message to the rest of the app.
     * @param message The message to send.
     */
    private void broadcastStatus(String message) {
        // Results go out as a separate STATUS broadcast carrying the text in the "STATUS" extra,
        // not as direct view updates.
        Intent statusIntent = new Intent("com.galtatec.intent.STATUS");
        statusIntent.putExtra("STATUS", message);
        getActivity().sendBroadcast(statusIntent);
    }

    /**
     * The framework re-creates fragments through a public no-argument constructor, so this
     * constructor must stay empty and public.
     */
    public CalibrationFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_tt333_calibration, container, false);
        connectionManager = (ConnectionManager) getActivity().getApplication();
        // Labels are filled only when a device name is known. onResume handles the other case by
        // navigating away.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null)
            setupLabels(rootView);
        TextView label = (TextView) rootView.findViewById(R.id.CalOutText);
        label.setText("");

        rootView.findViewById(R.id.Cal_Input_Zero).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setButtonsEnabled(false, rootView);

                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Stage 0x00 of the two-stage calibration is sent with the current
                        // CJC_CONTROL setting. It runs through AsyncTask.execute, so the command
                        // does not block the UI thread.
                        connectionManager.runTwoStageCal((byte)0x00, (byte) connectionManager.deviceProperties.get("CJC_CONTROL"));
                    }
                });

                // Any pending timeout is removed first, so a second press restarts the 4.5 second
                // window rather than leaving two timeouts queued.
                handler.removeCallbacks(timeoutRunnable);
                handler.postDelayed(timeoutRunnable, 4500);    // 4.5 seconds
            }
        });

        rootView.findViewById(R.id.Cal_Input_Full).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setButtonsEnabled(false, rootView);
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Same flow as the zero button, with stage 0x01.
                        connectionManager.runTwoStageCal((byte)0x01, (byte) connectionManager.deviceProperties.get("CJC_CONTROL"));
                    }
                });

                handler.removeCallbacks(timeoutRunnable);
                handler.postDelayed(timeoutRunnable, 4500);    // 4.5 seconds
            }
        });

        rootView.findViewById(R.id.Cal_Input_CJC).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setButtonsEnabled(false, rootView);

                // The counters are reset before the start command. Its reply drives the first
                // runOffsetCal, which gets a 450 ms timeout, while this first step gets 700 ms.
                calStepCount = 0;
                remainingCalSteps = 15;
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        connectionManager.runTcalStart();
                    }
                });

                handler.removeCallbacks(timeoutRunnable);
                handler.postDelayed(timeoutRunnable, 700);
            }
        });

        rootView.findViewById(R.id.Cal_Output_Zero).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setButtonsEnabled(false, rootView);
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Sends runInputCal with 0x00. The reply is handled by the receiver, and
                        // without one the timeout reports Error after 700 ms.
                        connectionManager.runInputCal((byte)0x00);
                    }
                });

                handler.removeCallbacks(timeoutRunnable);
                handler.postDelayed(timeoutRunnable, 700);
            }
        });

        rootView.findViewById(R.id.Cal_Output_Full).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setButtonsEnabled(false, rootView);
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Same as the button above, but sends 0x01.
                        connectionManager.runInputCal((byte)0x01);
                    }
                });

                handler.removeCallbacks(timeoutRunnable);
                handler.postDelayed(timeoutRunnable, 700);
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws if the activity is not a FragmentActivity.
        hostActivity =  (FragmentActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Called here because the view from onCreateView exists by now, and hideKeyboard needs its
        // window token.
        hideKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause(), so status is handled only between the two
        // calls.
        getActivity().registerReceiver(statusReceiver, new IntentFilter("com.galtatec.intent.DATAUPDATE"));
        // Uses connectionManager as assigned during view creation. Without DEVICE_NAME the labels
        // are not set up.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null) {
            // Without a connected device the fragment leaves for its parent screen instead of
            // showing calibration labels.
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            setupLabels(getView());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume. Timeouts already posted on the handler are not
        // removed here and can still fire while paused.
        getActivity().unregisterReceiver(statusReceiver);
    }
}
