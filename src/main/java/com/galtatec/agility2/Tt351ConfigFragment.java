/*
 * Shows five device settings from the shared deviceProperties map of the ConnectionManager
 * application object, and lets the user change each one through a list screen. onCreate loads the
 * configuration once for the lifetime of that map, guarded by the INITIALIZED key. onCreateView
 * and onResume fill the labels from the map, and each button starts ActivityCustomList with a
 * request code from 0 to 4. onActivityResult stores the returned index under the key for that
 * code, keeps the current and voltage outputs exclusive, redraws the labels and writes the whole
 * configuration through BridgeConfig. connection must be set in onCreate before onCreateView or
 * onResume read it.
 */
package com.galtatec.agility2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

/**
 * Settings screen for five device parameters. Each button opens ActivityCustomList with request
 * code 0 to 4, and onActivityResult(int, int, Intent) maps that code back to the matching deviceProperties key.
 * Keep the two sides in step.
 */
public class Tt351ConfigFragment extends Fragment {
    /**
     * Static, so every instance of this fragment shares one BridgeConfig for loadConfig,
     * loadTables and writeConfig.
     */
    private static final BridgeConfig configurator = new BridgeConfig();
    /**
     * Reused scratch array: refreshLabels overwrites it with each resource string array in turn,
     * so after a refresh it holds only the last one.
     */
    private String[] options;
    /**
     * Cached option indices, each used directly as an index into its string array, so a stored
     * value outside that array's range throws ArrayIndexOutOfBoundsException in refreshLabels.
     */
    private byte inputType, filterLevel, numSamples;
    /**
     * For iOutType, 0 means current output off, and for vOutType, 4 means voltage output disabled,
     * as onActivityResult treats them.
     */
    private byte iOutType, vOutType;
    /**
     * Scale end points worked out in onActivityResult for the output just chosen, then stored as
     * the SCALE_IOUT_* or SCALE_VOUT_* keys.
     */
    private double scaleLow, scaleHigh;

    /**
     * Static, so every instance shares these flags. paused is true between onPause() and the next onResume().
     */
    private static boolean paused = false, refreshing = false;
    /**
     * Application object cast to ConnectionManager; assigned in onCreate and isInitialized, and
     * dereferenced by the other methods, so those must run after onCreate.
     */
    private ConnectionManager connection;

    /**
     * The framework recreates fragments through the public no-argument constructor.
     */
    public Tt351ConfigFragment() { /* default constructor */ }       // do not remove this default constructor

    // Check persistent data storage to see if parameters have already been initialized at least once.
    // Properties are instantiated in the main activity.  If the key does not exist, then it has not yet been initialized.
    private boolean isInitialized() {
        // Also sets the connection field as a side effect, so callers can use it afterwards.
        connection = (ConnectionManager) getActivity().getApplication();
        // Only the presence of the key matters; its stored value is never read.
        return connection.deviceProperties.get("INITIALIZED") != null;
    }

    // Function to update fragment dynamic labels
    private void refreshLabels(View rootView) {
        // Each value is unboxed from Byte, so a missing key throws NullPointerException and a
        // value stored with another boxed type throws ClassCastException; onCreateView and
        // onResume call this only when DEVICE_NAME is set.
        inputType = (Byte) connection.deviceProperties.get("INPUT_TYPE");
        filterLevel = (Byte) connection.deviceProperties.get("FILTER_LEVEL");
        numSamples = (Byte) connection.deviceProperties.get("NUM_SAMPLES");
        iOutType = (Byte) connection.deviceProperties.get("IOUT_TYPE_CH1");
        vOutType = (Byte) connection.deviceProperties.get("VOUT_TYPE_CH1");

        Resources res = getResources();

        // Each label shows the array entry at the stored index; for example, inputType 2 shows the
        // third string of Input_Type_TT351.
        options = res.getStringArray(R.array.Input_Type_TT351);
        ((TextView) rootView.findViewById(R.id.Input_Type_TextView)).setText(options[inputType]);
        options = res.getStringArray(R.array.Input_Filt_SP23x);
        ((TextView) rootView.findViewById(R.id.Input_Filter_TextView)).setText(options[filterLevel]);
        options = res.getStringArray(R.array.Input_Samples_TT351);
        ((TextView) rootView.findViewById(R.id.Input_Samples_TextView)).setText(options[numSamples]);
        options = res.getStringArray(R.array.uBSP_IOUT_Options);
        ((TextView) rootView.findViewById(R.id.iOUT_Range_TextView)).setText(options[iOutType]);
        options = res.getStringArray(R.array.uBSP_VOUT_Options);
        ((TextView) rootView.findViewById(R.id.vOUT_Range_TextView)).setText(options[vOutType]);
    }

    // Touch event handler boolean
    private boolean handleTouch(View v, MotionEvent event) {
        // Becomes true only when a finger lifts inside the view, which the callers treat as a
        // completed tap.
        boolean exec = false;
        setTouchActive(true);

        int action = event.getActionMasked();
        // The bounds are in the parent's coordinates, while event x and y are relative to the
        // view, so the cases below add getLeft and getTop before testing containment.
        Rect bounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

        switch (action) {
            case MotionEvent.ACTION_CANCEL:
                // White clears the highlight.
                v.setBackgroundColor(Color.WHITE);
                break;

            case MotionEvent.ACTION_DOWN:
                // Highlight shown while pressed; the other cases reset the view to white.
                v.setBackgroundColor(0xFF33CCFF); //touch is held down!
                break;

            case MotionEvent.ACTION_UP:
                v.setBackgroundColor(Color.WHITE);
                // Example: a view with left 100 and width 200 that gets an up event at x 250 gives
                // x 350, outside right edge 300, so the tap is not run.
                int x = v.getLeft() + (int) event.getX();
                int y = v.getTop() + (int) event.getY();

                if (bounds.contains(x, y)) {
                    exec = true;
                }
                break;

            // A second finger going down highlights the view the same way as the first.
            case MotionEvent.ACTION_POINTER_DOWN:
                v.setBackgroundColor(0xFF33CCFF);
                break;

            // Lifting a secondary finger inside the view also counts as a tap; getX and getY
            // without an index read pointer 0.
            case MotionEvent.ACTION_POINTER_UP:
                v.setBackgroundColor(Color.WHITE);
                x = v.getLeft() + (int) event.getX();
                y = v.getTop() + (int) event.getY();

                if (bounds.contains(x, y)) {
                    exec = true;
                }
                break;

            // Dragging outside only removes the highlight; the later up event is still tested
            // against the bounds on its own.
            case MotionEvent.ACTION_MOVE:
                x = v.getLeft() + (int) event.getX();
                y = v.getTop() + (int) event.getY();
                if (!bounds.contains(x, y)) {
                    v.setBackgroundColor(Color.WHITE);
                }
                break;
        }
        // Actions not listed above leave exec false.
        return exec;
    }

    private void setTouchActive(boolean b){
    }

    // Function to send status message
    private void broadcastStatus(String msg) {
        // The status goes out as a system broadcast with the message under the STATUS extra, so
        // any receiver registered for this action can show it.
        Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", msg);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Lifecycle methods
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_tt351_config, container, false);
        // DEVICE_NAME marks a connected device; without it the labels stay as inflated, and
        // onResume then navigates up.
        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
            refreshLabels(rootView);
        }

        View inputTypeButton = rootView.findViewById(R.id.Input_Type_Button);
        // A touch listener is used instead of a click listener so handleTouch can draw the pressed
        // highlight; returning true consumes every event, so the view keeps getting the rest of
        // the gesture.
        inputTypeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                boolean exec = handleTouch(view, event);
                if (exec){
                    // performClick reports the tap as a click for accessibility.
                    view.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Type_TT351);
                    // The current index is passed so the list can mark it; request code 0 must
                    // match the INPUT_TYPE branch in onActivityResult.
                    intent.putExtra("SelectedItem", (int) inputType);
                    intent.putExtra("Header", "Input Type Options");
                    startActivityForResult(intent, 0);
                    // Must come after startActivityForResult so that it sets the transition of the
                    // activity just started.
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        View filterButton = rootView.findViewById(R.id.Input_Filter_Button);
        filterButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean exec = handleTouch(view, event);
                if (exec){
                    view.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Filt_SP23x);
                    intent.putExtra("SelectedItem", (int) filterLevel);
                    intent.putExtra("Header", "Filter Options");
                    // Request code 1 maps to FILTER_LEVEL in onActivityResult.
                    startActivityForResult(intent, 1);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        View samplesButton = rootView.findViewById(R.id.Input_Samples_Button);
        samplesButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean exec = handleTouch(view, event);
                if (exec){
                    view.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Samples_TT351);
                    intent.putExtra("SelectedItem", (int) numSamples);
                    intent.putExtra("Header", "Input Sampling Options");
                    // Request code 2 maps to NUM_SAMPLES in onActivityResult.
                    startActivityForResult(intent, 2);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        View iOutRangeButton = rootView.findViewById(R.id.iOUT_Range_Button);
        iOutRangeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean exec = handleTouch(view, event);
                if (exec){
                    view.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.uBSP_IOUT_Options);
                    intent.putExtra("SelectedItem", (int) iOutType);
                    intent.putExtra("Header", "Current Output Range Options");
                    // Request code 3 maps to IOUT_TYPE_CH1 and its scale keys in onActivityResult.
                    startActivityForResult(intent, 3);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        View vOutRangeButton = rootView.findViewById(R.id.vOUT_Range_Button);
        vOutRangeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean exec = handleTouch(view, event);
                if (exec){
                    view.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.uBSP_VOUT_Options);
                    intent.putExtra("SelectedItem", (int) vOutType);
                    intent.putExtra("Header", "Voltage Output Range Options");
                    // Request code 4 maps to VOUT_TYPE_CH1 and its scale keys in onActivityResult.
                    startActivityForResult(intent, 4);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        rootView.findViewById(R.id.Read_Config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reloads the configuration through the shared BridgeConfig, then redraws the
                // labels from deviceProperties; Read_Success is broadcast in every case, since no
                // result of loadConfig is checked.
                configurator.loadConfig();
                refreshLabels(rootView);
                broadcastStatus(getResources().getString(R.string.Read_Success));
            }
        });

        rootView.findViewById(R.id.Write_Config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The boolean returned by writeConfig picks the status message.
                if (configurator.writeConfig()) {
                    broadcastStatus(getResources().getString(R.string.Config_Success));
                } else {
                    broadcastStatus(getResources().getString(R.string.Config_Fail));
                }
            }
        });
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result changes nothing and writes nothing to the device.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                // A missing ReturnSelected extra falls back to index 0; the int is narrowed to
                // byte, so only values 0 to 127 keep their value.
                inputType = (byte) data.getIntExtra("ReturnSelected", 0x00);
                connection.deviceProperties.put("INPUT_TYPE", inputType);
            }
            if (requestCode == 1) {
                filterLevel = (byte) data.getIntExtra("ReturnSelected", 0x00);
                connection.deviceProperties.put("FILTER_LEVEL", filterLevel);
            }
            if (requestCode == 2) {
                numSamples = (byte) data.getIntExtra("ReturnSelected", 0x00);
                connection.deviceProperties.put("NUM_SAMPLES", numSamples);
            }
            if (requestCode == 3) {
                iOutType = (byte) data.getIntExtra("ReturnSelected", 0x00);
                // Maps the chosen current range to scale end points: 0 gives 0 to 0 (off), 1 gives
                // 4 to 20, 2 gives 0 to 20; any other value keeps whatever scaleLow and scaleHigh
                // held before.
                switch(iOutType){
                    case 0:
                        scaleLow = 0;
                        scaleHigh = 0;
                        break;
                    case 1:
                        scaleLow = 4;
                        scaleHigh = 20;
                        break;
                    case 2:
                        scaleLow = 0;
                        scaleHigh = 20;
                    default:
                }
                // Choosing any current range, such as index 1 (4 to 20), forces vOutType to 4 with
                // a zero voltage scale before the current keys are stored.
                if(iOutType != 0){ // disable conflicting voltage output, if current output is enabled
                    vOutType = 4;
                    connection.deviceProperties.put("VOUT_TYPE_CH1", vOutType);
                    connection.deviceProperties.put("SCALE_VOUT_LOW", 0.0);
                    connection.deviceProperties.put("SCALE_VOUT_HIGH", 0.0);
                }
                connection.deviceProperties.put("IOUT_TYPE_CH1", iOutType);
                connection.deviceProperties.put("SCALE_IOUT_LOW", scaleLow);
                connection.deviceProperties.put("SCALE_IOUT_HIGH", scaleHigh);
            }
            if (requestCode == 4) {
                // Indices not handled by the switch below leave scaleLow and scaleHigh from the
                // previous selection.
                vOutType = (byte) data.getIntExtra("ReturnSelected", 0x00);
                switch(vOutType){ // Set scale options based on user output range selection
                    case 0: // 0 to 5V
                        scaleLow = 0.0;
                        scaleHigh = 5.0;
                        break;
                    case 1: // 0 to 10V
                        scaleLow = 0.0;
                        scaleHigh = 10.0;
                        break;
                    case 2: // +/- 5V
                        scaleLow = -5.0;
                        scaleHigh = 5.0;
                        break;
                    case 3: // +/- 10V
                        scaleLow = -10.0;
                        scaleHigh = 10.0;
                        break;
                    case 4: // disabled
                        scaleLow = 0.0;
                        scaleHigh = 0.0;
                    default:
                }
                if(vOutType != 4){ // disable conflicting current output, if voltage output is enabled
                    iOutType = 0;
                    connection.deviceProperties.put("IOUT_TYPE_CH1", iOutType);
                    connection.deviceProperties.put("SCALE_IOUT_LOW", 0.0);
                    connection.deviceProperties.put("SCALE_IOUT_HIGH", 0.0);
                }
                // The voltage keys are written after the current keys are cleared, so the single
                // write that follows sends a consistent pair.
                connection.deviceProperties.put("VOUT_TYPE_CH1", vOutType);
                connection.deviceProperties.put("SCALE_VOUT_LOW", scaleLow);
                connection.deviceProperties.put("SCALE_VOUT_HIGH", scaleHigh);
            }
            // Labels are redrawn from the map, then the whole configuration is written, so each
            // accepted selection reaches the device at once.
            refreshLabels(getView());

            if (configurator.writeConfig()) {
				broadcastStatus(getResources().getString(R.string.Config_Success));
			}
			else {
                broadcastStatus(getResources().getString(R.string.Config_Fail));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Load hardware parameters on first execution.
        connection = (ConnectionManager) getActivity().getApplication();
        // INITIALIZED is set only after loadConfig and loadTables, so later instances that share
        // the map skip both calls.
        if (!isInitialized()) {
            configurator.loadConfig();
            configurator.loadTables();
            connection.deviceProperties.put("INITIALIZED", true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hides any soft keyboard left open by an earlier screen once the view exists.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isResumed() && !isVisibleToUser) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        paused = false;

       // With no connected device the screen returns to its parent activity instead of showing
       // labels.
       if (connection.deviceProperties.get("DEVICE_NAME") == null) {
            NavUtils.navigateUpFromSameTask(getActivity());
        }
       else {
            refreshing = true;
            refreshLabels(getView());
            refreshing = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        paused = true;
    }
}
