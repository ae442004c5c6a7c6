/*
 * Lets the user calibrate a load cell by entering a reference load and measuring the indicated
 * load through BridgeConfig, then derives a software gain as reference divided by indicated and
 * stores it as SW_GAIN in the shared deviceProperties map. refreshViews fills the three edit
 * fields and the calibration element label from the map and the current fields, and enables the
 * panel only when INPUT_TYPE is 1. Each edit field gets a focus listener that, on losing focus,
 * clamps and rereads the values and can write the configuration to the device. The static flags
 * suppressFocus and paused make focus changes made by code skip those writes and redraws.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.util.Locale;

public class Tt351LoadCellCalFragment extends Fragment {
    /**
     * Static, so all instances share one BridgeConfig for loadConfig, readScaledValue and
     * writeConfig.
     */
    private static final BridgeConfig configurator = new BridgeConfig();

    /**
     * calElement is never read from the map: it starts at 0, changes only in onActivityResult, and
     * indexes Cal_Elements_TT351.
     */
    private byte inputType, bridgeType, calElement;
    private String[] calElements;

    /**
     * Looked up again from the view by readLabelValues, refreshViews and clearFocusAll, so they
     * follow the current view.
     */
    private EditText swGainLabel, refLoadLabel, indLoadLabel;
    /**
     * refLoad starts at 0.0 and is set only from the reference field; indLoad comes from
     * readScaledValue or the indicated field; swGain is mirrored into SW_GAIN.
     */
    private double swGain, refLoad, indLoad;
    private boolean enabled;
    /**
     * paused is true between onPause and onResume and stops refreshes on focus loss; suppressFocus
     * blocks device writes from the focus listeners while code moves focus or refreshes.
     */
    private static boolean paused = false, suppressFocus = false;

    private ConnectionManager connection;

    public Tt351LoadCellCalFragment() { /* default constructor */ }       // do not remove this default constructor

    // Read values in from the edit text boxes
    private void readLabelValues() {
        // Needs getView to return the view, so this works only after onCreateView.
        swGainLabel = (EditText) getView().findViewById(R.id.SW_Gain_Label);
        refLoadLabel = (EditText) getView().findViewById(R.id.Ref_Load_Label);
        indLoadLabel = (EditText) getView().findViewById(R.id.Ind_Load_Label);
        // read values from labels and update applicable variables
        swGain = readFloat(swGainLabel);
        refLoad = readFloat(refLoadLabel);
        indLoad = readFloat(indLoadLabel);

        // Only the gain goes into the map; the reference and indicated loads stay in fields.
        connection.deviceProperties.put("SW_GAIN", swGain);
    }

    // Check persistent data storage to see if parameters have already been initialized at least once.
    // Properties are instantiated in the main activity.  If the key does not exist, then it has not yet been initialized.
    private boolean isInitialized() {
        // Also sets connection as a side effect.
        connection = (ConnectionManager) getActivity().getApplication();
        return connection.deviceProperties.get("INITIALIZED") != null;
    }

    // Function to parse number from edit text box
    private float readFloat(EditText editLabel) {
        float floatRead;
        try {
            // The comma is swapped for a dot, so text typed with a comma decimal separator, such
            // as 1,5, parses as 1.5; anything that does not parse, including an empty field,
            // becomes 0.
            floatRead = Float.valueOf(editLabel.getText().toString().replace(',', '.'));
        }
        catch (NumberFormatException e) {
            floatRead = 0.0f;
        }
        return floatRead;
    }

    // Function to update fragment dynamic labels
    private void refreshViews(View rootView) {
        // Retrieve device settings
        inputType = (Byte) connection.deviceProperties.get("INPUT_TYPE");
        // These unboxing casts throw NullPointerException if INPUT_TYPE, BRIDGE_TYPE or SW_GAIN is
        // missing, and SW_GAIN must be stored as a Double.
        bridgeType = (Byte) connection.deviceProperties.get("BRIDGE_TYPE");
        swGain = (Double) connection.deviceProperties.get("SW_GAIN");
        // Each refresh reads a new indicated value from channel 0 through readScaledValue,
        // replacing whatever was typed into the indicated field.
        indLoad = configurator.readScaledValue((byte) 0);

        // Only input type 1 enables the load cell panel; other types show it disabled and faded.
        if(inputType == 1){
            enabled = true; // Enable load cell functions / panel
        }else {
            enabled = false;
        }

        Resources res = getResources();
        calElements = res.getStringArray(R.array.Cal_Elements_TT351);
        TextView calElementText = (TextView) rootView.findViewById(R.id.Cal_Element_TextView);
        calElementText.setText(calElements[calElement]);

        // Reference Load
        String item = String.format(Locale.getDefault(),"%.3f", refLoad);
        // Values are formatted to three decimals in the default locale; for example, 12.5 becomes
        // 12,500 in a locale that uses a comma, and readFloat turns that back into 12.5.
        refLoadLabel = (EditText) rootView.findViewById(R.id.Ref_Load_Label);
        refLoadLabel.setText("" + item);

        // Indicated Load
        item = String.format(Locale.getDefault(),"%.3f", indLoad);
        indLoadLabel = (EditText) rootView.findViewById(R.id.Ind_Load_Label);
        indLoadLabel.setText("" + item);

        // Software Gain
        item = String.format(Locale.getDefault(),"%.3f", swGain);
        swGainLabel = (EditText) rootView.findViewById(R.id.SW_Gain_Label);
        swGainLabel.setText("" + item);

        // Activate calculate ratio and measure input buttons
        Button button = ((Button) rootView.findViewById(R.id.Calc_Gain));
        // Calc_Gain and Meas_Load follow the same enabled flag as the fields.
        button.setEnabled(enabled);
        button = ((Button) rootView.findViewById(R.id.Meas_Load));
        button.setEnabled(enabled);

        // Activate text fields
        refLoadLabel.setEnabled(enabled);
        indLoadLabel.setEnabled(enabled);
        swGainLabel.setEnabled(enabled);
        calElementText.setEnabled(enabled);

        // Fade out text fields
        if(!enabled) {
            // Alpha 0.5 dims the disabled edit fields; calElementText is disabled but not dimmed.
            refLoadLabel.setAlpha(0.5f);
            indLoadLabel.setAlpha(0.5f);
            swGainLabel.setAlpha(0.5f);
        }
        else {
            refLoadLabel.setAlpha(1f);
            indLoadLabel.setAlpha(1f);
            swGainLabel.setAlpha(1f);
        }
    }

    // Function assigned to go into effect when edit text boxes lose focus
    private void addFocusListener(final EditText editLabel, final float minimum) {
        // Each call replaces the field's earlier focus listener, since a view holds only one focus
        // change listener.
        editLabel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // A value below minimum is replaced by the minimum's text before
                    // readLabelValues rereads all three fields; every caller passes 0, so a
                    // negative entry becomes 0.0.
                    float input = readFloat(editLabel);

                    if (input < minimum)
                        editLabel.setText(Float.toString(minimum));
                    readLabelValues();

                    // suppressFocus is true while clearFocusAll(true) or onResume moves focus, so
                    // those focus losses do not write to the device.
                    if (!suppressFocus) {
                        // Writes happen only with a connected device and outside demo mode.
                        if (connection.deviceProperties.get("DEVICE_NAME") != null && connection.deviceProperties.get("DEMO_MODE") == null) {
                            if (configurator.writeConfig()) {
                                broadcastStatus(getResources().getString(R.string.Config_Success));
                            } else {
                                broadcastStatus(getResources().getString(R.string.Config_Fail));
                            }
                        }
                    }
                    if (!paused) { // Only refresh while the fragment is not paused
                        // refreshViews reads the indicated load from the device again, and
                        // resetLabels attaches fresh listeners to the three fields.
                        refreshViews(getView());
                        resetLabels(getView());
                    }
                }
            }
        });
    }

    // Function to clear focus from edit text boxes
    private void clearFocusAll(boolean value) {
        // suppressFocus is set to value only while these clearFocus calls run and is reset to
        // false after them, so passing true blocks device writes from the focus listeners they
        // trigger.
        swGainLabel = (EditText) getView().findViewById(R.id.SW_Gain_Label);
        refLoadLabel = (EditText) getView().findViewById(R.id.Ref_Load_Label);
        indLoadLabel = (EditText) getView().findViewById(R.id.Ind_Load_Label);
        suppressFocus = value;
        swGainLabel.clearFocus();
        refLoadLabel.clearFocus();
        indLoadLabel.clearFocus();
        suppressFocus = false;
    }

    // Touch event handler boolean
    private boolean handleTouch(View v, MotionEvent event) {
        // A touch on any button first removes focus from the edit fields with writes suppressed,
        // so their values are reread but not sent to the device.
        clearFocusAll(true);
        boolean exec = false;

        int action = event.getActionMasked();
        // Same hit test as in Tt351ConfigFragment: the bounds are in parent coordinates, and the
        // event position is offset by getLeft and getTop.
        Rect bounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

        switch (action) {
            case MotionEvent.ACTION_CANCEL:
                v.setBackgroundColor(Color.WHITE);
                break;

            case MotionEvent.ACTION_DOWN:
                v.setBackgroundColor(0xFF33CCFF); //touch is held down!
                break;

            case MotionEvent.ACTION_UP:
                v.setBackgroundColor(Color.WHITE);
                int x = v.getLeft() + (int) event.getX();
                int y = v.getTop() + (int) event.getY();

                if (bounds.contains(x, y)) {
                    exec = true;
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                v.setBackgroundColor(0xFF33CCFF);
                break;

            case MotionEvent.ACTION_POINTER_UP:
                v.setBackgroundColor(Color.WHITE);
                x = v.getLeft() + (int) event.getX();
                y = v.getTop() + (int) event.getY();

                if (bounds.contains(x, y)) {
                    exec = true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                x = v.getLeft() + (int) event.getX();
                y = v.getTop() + (int) event.getY();
                if (!bounds.contains(x, y)) {
                    v.setBackgroundColor(Color.WHITE);
                }
                break;
        }
        return exec;
    }

    // Function to reassign focus listeners to text fields
    private void resetLabels(View view){
        // All three fields use a minimum of 0.
        this.addFocusListener((EditText) view.findViewById(R.id.Ref_Load_Label), 0);
        this.addFocusListener((EditText) view.findViewById(R.id.SW_Gain_Label), 0);
        this.addFocusListener((EditText) view.findViewById(R.id.Ind_Load_Label), 0);
    }

    // Function to send status message
    private void broadcastStatus (String msg) {
        Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", msg);
        getActivity().sendBroadcast(intent);
    }

    // Function to compute software gain to match displayed value with reference value
    double computeGainRatio() {
        // Example: a reference of 100 and an indicated value of 80 give a gain of 1.25; Calc_Gain
        // returns early when indLoad is 0, so that path never divides by zero.
        return refLoad / indLoad;
    }

    /**
     * Lifecycle methods
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        final View rootView = inflater.inflate(R.layout.fragment_tt351_loadcellcal, container, false);
        // The views are filled only when a device is connected; the focus listeners are attached
        // in either case.
        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
            refreshViews(rootView);
        }
        resetLabels(rootView);

        View calElementButton = rootView.findViewById(R.id.Cal_Element_Button);
        calElementButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean exec = handleTouch(view, event);
                if (exec){
                    view.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Cal_Elements_TT351);
                    // Request code 0 maps to calElement in onActivityResult.
                    intent.putExtra("SelectedItem", (int) calElement);
                    intent.putExtra("Header", "Filter Options");
                    startActivityForResult(intent, 0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        rootView.findViewById(R.id.Calc_Gain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the reference field is reread here; indLoad keeps its last measured or
                // refreshed value.
                refLoad = readFloat(refLoadLabel);
                if (indLoad == 0) {
                    return;
                }
                swGain = computeGainRatio();
                // Store the computed gain so the refresh shows it instead of the previous value
                connection.deviceProperties.put("SW_GAIN", swGain);
                // The refresh reads SW_GAIN back from the map and measures indLoad again.
                refreshViews(rootView);
            }
        });

        rootView.findViewById(R.id.Meas_Load).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Channel 0 is the only channel this class reads.
                indLoad = configurator.readScaledValue((byte) (0));
                refreshViews(rootView);
            }
        });

        return rootView;
    }

    // Results from previously loaded activity
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                // A missing extra selects element 0; this choice is not saved to deviceProperties
                // or written to the device.
                calElement = (byte) data.getIntExtra("ReturnSelected", 0x00);
            }
            refreshViews(getView());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Load hardware parameters on first execution.
        connection = (ConnectionManager) getActivity().getApplication();
        // Unlike Tt351ConfigFragment, only loadConfig runs here before INITIALIZED is set.
        if (!isInitialized()) {
            configurator.loadConfig();
            connection.deviceProperties.put("INITIALIZED", true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

    }

    /**
     * Clears focus from the edit text boxes when the fragment is hidden.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Leaving this page while resumed drops field focus with writes allowed, so a pending edit
        // is written if a device is connected and not in demo mode.
        if (isResumed() && !isVisibleToUser) {
            clearFocusAll(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        paused = false;

        if (connection.deviceProperties.get("DEVICE_NAME") == null) {
            NavUtils.navigateUpFromSameTask(getActivity());
        }
        else {
            // Writes from focus changes during the refresh are suppressed, and resetLabels
            // attaches the focus listeners again.
            suppressFocus = true;
            refreshViews(getView());
            resetLabels(getView());
            suppressFocus = false;
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        paused = true;
    }
}
