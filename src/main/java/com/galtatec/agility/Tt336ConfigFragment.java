package com.galtatec.agility;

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
import android.widget.EditText;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.util.Locale;

/**
 * Tt336 Configuration Screen handles the configuration of the ttx36 series of
 * modules.
 */
public class Tt336ConfigFragment extends Fragment {

    /**
     * These are static, so every instance of this fragment shares one ChannelConfig. The paused
     * and suppressFocusActions flags are shared the same way.
     */
    private static final ChannelConfig configSync = new ChannelConfig();
    private static boolean paused = false; //used to detect if activity is paused
    private static boolean suppressFocusActions = false;  //used to block saving the configuration on lost focus

    private byte inputType = 0;
    private byte filterLevel = 0;
    private String[] optionLabels;
    private float scaleLow = 0;
    private float scaleHigh = 0;
    private byte outputType = 0;
    private ConnectionManager connection;
    private EditText inputZeroField;
    private EditText inputFullField;

    /**
     * Reads both scale fields every time, whichever one lost focus, and overwrites SCALE_LOW and
     * SCALE_HIGH. The values are stored boxed as Float, which the (float) casts in populateViews
     * rely on.
     */
    private void storeScaleValues()   // read the text fields entered for scaling values
    {
        //find the text fields to be able to pull the data from them
        inputZeroField = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        inputFullField = (EditText) getView().findViewById(R.id.Input_Full_Label);

        scaleLow = readFloat(inputZeroField);
        scaleHigh = readFloat(inputFullField);

        connection.deviceProperties.put("SCALE_LOW", scaleLow);
        connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
    }

    /**
     * Helper method to determine if we have retrieved data from the device
     * before now.
     */
    private boolean isInitialized() {
        // Also assigns connection, so callers can use it after this returns.
        connection = (ConnectionManager) getActivity().getApplication(); //shared data between activities
        return (connection.deviceProperties.get("INITIALIZED") != null);
    }

    /**
     * Helper method used in parsing provided scaling inputs.
     */
    private float readFloat(EditText source) {
        // Empty or unparsable text yields 0 instead of an exception, so a cleared field is treated
        // as 0 and then range-checked.
        float value = Float.valueOf("0");
        try {
            value = Float.valueOf(source.getText().toString());
        } catch (NumberFormatException e) {
        }
        return value;
    }

    /**
     * Fills the views with the stored device settings.
     */
    private void populateViews(View rootView) {

        // Every key read here must already be present with the boxed type its cast expects (Byte
        // or Float); a missing key unboxes null and throws. Each byte is also used directly as an
        // array index, so it must lie within its label array.
        inputType = (byte) this.connection.deviceProperties.get("INPUT_TYPE");
        filterLevel = (byte) this.connection.deviceProperties.get("FILTER_LEVEL");
        scaleLow = (float) this.connection.deviceProperties.get("SCALE_LOW");
        scaleHigh = (float) this.connection.deviceProperties.get("SCALE_HIGH");
        outputType = (byte) this.connection.deviceProperties.get("OUTPUT_TYPE");

        Resources res = getResources(); //resources allow to pull label strings

        optionLabels = res.getStringArray(R.array.Input_Type_TTx36);  //primary option label array
        ((TextView) rootView.findViewById(R.id.Input_Type_TextView)).setText(optionLabels[inputType]);

        optionLabels = res.getStringArray(R.array.Input_Filt_TTx36);  //secondary option label array
        ((TextView) rootView.findViewById(R.id.Input_Filter_TextView)).setText(optionLabels[filterLevel]);

        optionLabels = res.getStringArray(R.array.Output_Type);
        ((TextView) rootView.findViewById(R.id.Output_Range_TextView)).setText(optionLabels[outputType]);

        TextView valueUnit;
        optionLabels = res.getStringArray(R.array.Poll_Units_TTx36);  //unit label array

        // Both unit labels get the same text. Input types 0 to 4 use the first unit and types 5
        // and 6 the second; any other type leaves the labels unchanged.
        for (int i = 0; i < 2; i++) {
            if (i == 0) {
                valueUnit = (TextView) rootView.findViewById(R.id.Input_Zero_Unit_Label);
            } else {
                valueUnit = (TextView) rootView.findViewById(R.id.Input_Full_Unit_Label);
            }
            switch (inputType) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    valueUnit.setText(optionLabels[0]);
                    break;
                case 5:
                case 6:
                    valueUnit.setText(optionLabels[1]);
                    break;
            }
        }

        String outputFull;
        String outputZero;
        switch (outputType)   // determine output text label printed on screen
        {
            case 0:  //bipolar current
                outputZero = " = -20mA";
                outputFull = " = 20mA";
                break;
            case 1:
                outputZero = " = 0mA";
                outputFull = " = 20mA";
                break;
            case 2:
                outputZero = " = 4mA";
                outputFull = " = 20mA";
                break;
            case 3:
                outputZero = " = -10V";
                outputFull = " = 10V";
                break;
            case 4:
                outputZero = " = 0V";
                outputFull = " = 10V";
                break;
            case 5:
                outputZero = " = -5V";
                outputFull = " = 5V";
                break;
            case 6:
                outputZero = " = 0V";
                outputFull = " = 5V";
                break;
            case 7:
                outputZero = " = N/A";
                outputFull = " = N/A";
                break;
            default:
                outputZero = "";
                outputFull = "";
                break;
        }
        ((TextView) rootView.findViewById(R.id.Output_Zero_Label)).setText(outputZero);
        ((TextView) rootView.findViewById(R.id.Output_Full_Label)).setText(outputFull);

        // start with scaling values printed to edit text field

        String value = String.format(Locale.US, "%.2f", scaleLow); //round scaling values to two decimals
        // Writing the rounded text back is what makes an entry such as 3.14159 show as 3.14 after
        // focus loss.
        inputZeroField = (EditText) rootView.findViewById(R.id.Input_Zero_Label);
        inputZeroField.setText("" + value);

        value = String.format(Locale.US, "%.2f", scaleHigh); //round scaling values to two decimals
        inputFullField = (EditText) rootView.findViewById(R.id.Input_Full_Label);
        inputFullField.setText("" + value);
    }

    /**
     * Provides range checking on edittext input fields.
     */
    private void attachRangeValidator(final EditText field, final float min, final float max) {
        field.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Order matters: the clamped text is written before storeScaleValues reads it
                // back, so the stored value always lies within min to max.
                if (!hasFocus) {
                    float value = readFloat(field);
                    if (value < min) {
                        field.setText(Float.toString(min));
                    }
                    if (value > max) {
                        field.setText(Float.toString(max));
                    }

                    storeScaleValues();

                    // Focus loss from clearFieldFocus(true), and from the refresh in onResume(), arrives
                    // with suppressFocusActions set. Those paths store the values but skip the
                    // save here, and the caller decides whether to save.
                    if (!suppressFocusActions) {
                        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
                            if (configSync.saveSettings()) {
                                broadcastStatus(getResources().getString(R.string.Config_Success));
                            } else {
                                broadcastStatus(getResources().getString(R.string.Config_Fail));
                            }
                        }
                    }

                    // Skipped while paused; onResume() clears the flag.
                    if (!paused) {
                        populateViews(getView());  // allows for edittext entries to return rounded value
                    }
                }
            }
        });
    }

    /**
     * Clear focus from validated fields to trigger range check.
     */
    private void clearFieldFocus(boolean cancelFocusActions) {
        inputZeroField = (EditText) getView().findViewById(R.id.Input_Zero_Label);  //used to support the loss of focus on EditText
        inputFullField = (EditText) getView().findViewById(R.id.Input_Full_Label);

        // clearFocus runs the focus listeners before it returns, so the flag must be set before
        // these calls and is seen only by them. It is reset right after so that later focus losses
        // save again.
        suppressFocusActions = cancelFocusActions;
        inputZeroField.clearFocus();
        inputFullField.clearFocus();
        suppressFocusActions = false;
    }

    /**
     * Highlights the selected button field if touched.
     *
     * @return True when the button was pressed and released within its bounds.
     */
    private boolean handleTouchHighlight(View caller, MotionEvent event) {
        // This runs on every touch event, so any pending scale entry is clamped and stored before
        // a button acts, without being saved.
        boolean pressedAndReleased = false;
        // clear EditText focus if user is interacting with a button
        clearFieldFocus(true);

        int actionCode = event.getActionMasked();
        // bounds is in the parent's coordinates, while the event X and Y are relative to the view,
        // so left and top are added. Example: with left 100 and width 200, a touch at x 30 tests
        // 130 against 100 to 300.
        Rect bounds = new Rect(caller.getLeft(), caller.getTop(),
                caller.getRight(), caller.getBottom());

        switch (actionCode) {
            // Highlight the button while pressed.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                caller.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                caller.setBackgroundColor(Color.WHITE);
                // return true if the user clicked and released the button with the context of its bounds
                pressedAndReleased = bounds.contains(caller.getLeft()
                                + (int) event.getX(),
                        caller.getTop() + (int) event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Fade the button if the user moves their finger outside of the bounds of the control
                // while pressed.
                if (!bounds.contains(caller.getLeft() + (int) event.getX(),
                        caller.getTop() + (int) event.getY())) {
                    caller.setBackgroundColor(Color.WHITE);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                caller.setBackgroundColor(Color.WHITE);
                break;
        }

        return pressedAndReleased;
    }

    /**
     * Attaches range validators to the input text fields.
     */
    private void attachValidators(View rootView) {
        // Input types outside 0 to 6 leave both limits at 0 and the padding at 0, so entries clamp
        // to 0.
        float min = 0f;
        float max = 0f;
        switch (inputType) {
            case 0:
                min = -20f;
                max = 20f;
                break;
            case 1:
                min = 0f;
                max = 20f;
                break;
            case 2:
                min = 4f;
                max = 20f;
                break;
            case 3:
                min = 0f;
                max = 11.17f;
                break;
            case 4:
                min = -1f;
                max = 1f;
                break;
            case 5:
                min = -500f;
                max = 500f;
                break;
            case 6:
                min = 0f;
                max = 500f;
                break;
        }

        // Allow extra padding for ranges.
        float padding = (max - min) * 0.1F;
        // Widens the range by 10% of its span on each side. Example: type 0 spans 40, giving -24
        // to 24; type 3 spans 11.17, giving -1.117 to 12.287.
        min -= padding;
        max += padding;

        // Setting the listener replaces the previous one, so calling this again after an input
        // type change swaps in the new limits.
        attachRangeValidator((EditText) rootView.findViewById(R.id.Input_Zero_Label), min, max);
        attachRangeValidator((EditText) rootView.findViewById(R.id.Input_Full_Label), min, max);
    }

    /**
     * Transmit an Intent containing the status message.
     */
    private void broadcastStatus(String message) {
        // Construct an Intent containing the status.
        Intent statusIntent = new Intent("com.galtatec.intent.STATUS");
        // Receivers must filter on this action and read the text under the "STATUS" extra.
        statusIntent.putExtra("STATUS", message);
        getActivity().sendBroadcast(statusIntent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_tt336_config, container, false); //inflate layout of config file

        // populateViews must run before attachValidators, because the limits come from the
        // inputType it assigns.
        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
            populateViews(root);
        }
        attachValidators(root);

        // setup listener for input type configuration button
        root.findViewById(R.id.Input_Type_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleTouchHighlight(v, event)) {
                    // launch custom list activity as result with options
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Type_TTx36);
                    intent.putExtra("SelectedItem", (int) inputType);
                    intent.putExtra("Header", "Input Type Options");
                    // Request code 0 is matched in onActivityResult(int, int, Intent) as the input type choice;
                    // codes 1 and 2 below are the filter and the output type.
                    startActivityForResult(intent, 0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                // Always consumes the event, so this view keeps receiving MOVE and UP for the
                // gesture. The list opens only on a release inside the bounds.
                return true;
            }
        }); // end configure button on click

        // setup listener for filter configuration button
        root.findViewById(R.id.Input_Filter_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleTouchHighlight(v, event)) {
                    // launch custom list activity as result with options
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Filt_TTx36);
                    intent.putExtra("SelectedItem", (int) filterLevel);
                    intent.putExtra("Header", "Filter Options");
                    startActivityForResult(intent, 1);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        }); // end configure button on click


        //read button
        root.findViewById(R.id.Read_Config).setOnClickListener(new View.OnClickListener() //start listener for read button
        {
            @Override
            public void onClick(View v) {
                configSync.loadSettings();
                populateViews(root);// load current values stored in tt336
                attachValidators(root);
                broadcastStatus(getResources().getString(R.string.Read_Success)); //update status bar with read message
            }
        }); //end read button on click

        //configuration button
        root.findViewById(R.id.Write_Config).setOnClickListener(new View.OnClickListener() //start listener for configuration button
        {
            @Override
            public void onClick(View v) {
                // Focus is cleared first so a pending scale entry is clamped and stored before
                // saving. The listener's own save is suppressed, so the settings are saved once.
                clearFieldFocus(true);
                if (configSync.saveSettings()) {
                    broadcastStatus(getResources().getString(R.string.Config_Success));
                } else {
                    broadcastStatus(getResources().getString(R.string.Config_Fail));
                }
            }
        }); // end configure button on click

        // setup listener for output range configuration button
        root.findViewById(R.id.Output_Range_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleTouchHighlight(v, event)) {
                    // launch custom list activity as result with options
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Output_Type);
                    intent.putExtra("SelectedItem", (int) outputType);
                    intent.putExtra("Header", "Output Type Options");
                    startActivityForResult(intent, 2);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        }); // end configure button on click

        return root; // return current view
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled list selection changes nothing and saves nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                // inputType must be assigned before attachValidators, which reads it to pick the
                // new limits.
                inputType = (byte) data.getIntExtra("ReturnSelected", 0); //index of the selected list item
                connection.deviceProperties.put("INPUT_TYPE", inputType);

                attachValidators(getView());

                // These values match the unpadded limits in attachValidators, so the scale starts
                // at the full input range. Types outside 0 to 6 keep the previous scale.
                switch (inputType)  //reset the scale to the range of the new input type
                {
                    case 0:
                        scaleLow = -20f;
                        scaleHigh = 20f;
                        break;
                    case 1:
                        scaleLow = 0;
                        scaleHigh = 20f;
                        break;
                    case 2:
                        scaleLow = 4f;
                        scaleHigh = 20f;
                        break;
                    case 3:
                        scaleLow = 0f;
                        scaleHigh = 11.17f;
                        break;
                    case 4:
                        scaleLow = -1f;
                        scaleHigh = 1f;
                        break;
                    case 5:
                        scaleLow = -500f;
                        scaleHigh = 500f;
                        break;
                    case 6:
                        scaleLow = 0f;
                        scaleHigh = 500f;
                        break;
                }

                connection.deviceProperties.put("SCALE_LOW", scaleLow); //reset the scale since the type was switched
                connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
            }

            if (requestCode == 1) {
                filterLevel = (byte) data.getIntExtra("ReturnSelected", 0); //index of the selected list item
                connection.deviceProperties.put("FILTER_LEVEL", filterLevel);
            }

            if (requestCode == 2) {
                outputType = (byte) data.getIntExtra("ReturnSelected", 0); //index of the selected list item
                connection.deviceProperties.put("OUTPUT_TYPE", outputType);
            }

            // Runs for every OK result, refreshing the labels and saving once for whichever
            // request code came back.
            populateViews(getView());  //update view with current modified values
            if (configSync.saveSettings()) {
                broadcastStatus(getResources().getString(R.string.Config_Success));
            } else {
                broadcastStatus(getResources().getString(R.string.Config_Fail));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        connection = (ConnectionManager) getActivity().getApplication();
        // Loading happens only once per application run, because INITIALIZED is kept in the shared
        // deviceProperties.
        if (!isInitialized()) {
            //load current settings from current module
            configSync.loadSettings();
            connection.deviceProperties.put("INITIALIZED", true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard for the window that holds getView().
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isResumed() && !isVisibleToUser) {
            // Clears focus with focus actions enabled, so a pending entry is stored and saved when
            // the screen is left.
            clearFieldFocus(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // Without a device name, the views are not refreshed.
        if (connection.deviceProperties.get("DEVICE_NAME") == null)
        {
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            // Set around the refresh so that any focus-loss callback it causes stores the values
            // without saving.
            suppressFocusActions = true;
            populateViews(getView());  // update label text in layout
            attachValidators(getView());  // attach new validation values
            suppressFocusActions = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true; // keeps lost focus from repopulating the views while paused
    }
} // end of class
