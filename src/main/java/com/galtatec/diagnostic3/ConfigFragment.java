package com.galtatec.diagnostic3;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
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
 * Edits input type, filter level and the zero and full-scale values, writing each change to EEPROM
 * through the shared ScaleConverter.
 */
public class ConfigFragment extends Fragment
{
    /**
     * This is static and shared by every instance. ScaleConverter reassigns its own
     * connection on each call.
     */
    private static final ScaleConverter channelConfig = new ScaleConverter();
    /**
     * Both flags are static, so they are shared across instances. paused is set in onPause() and cleared
     * in onResume().
     */
    private static boolean paused = false;
    /**
     * Set true only around focus clearing and repopulating, so the focus listeners skip their
     * EEPROM write.
     */
    private static boolean ignoreFocus = false;
    private byte inputType;
    private byte filterLevel;
    private float scaleLow;
    private float scaleHigh;
    private String[] options;

    private EditText zeroLabel;
    private EditText fullLabel;

    private ConnectionManager connectionManager;

    /**
     * Store value of scaling text fields in device properties.
     */
    private void saveScaleFields()
    {
        zeroLabel = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        fullLabel = (EditText) getView().findViewById(R.id.Input_Full_Label);

        // Text that is empty or does not parse is saved as 0.0.
        scaleLow = parseField(zeroLabel);
        scaleHigh = parseField(fullLabel);

        connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
        connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
    }

    /**
     * Look for "INITIALIZED" flag in device properties. Flag indicates that
     * this fragment loaded before and will not reload the configuration
     * from EEPROM.
     */
    private boolean isInitialized()
    {
        connectionManager = (ConnectionManager) getActivity().getApplication();

        return connectionManager.deviceProperties.get("INITIALIZED") != null;
    }

    /**
     * Helper function used to extract a floating point number from a text field.
     */
    private float parseField(EditText sourceField)
    {

        float value = 0f;

        try {
            // Empty text throws NumberFormatException here, which leaves value at 0.
            value = Float.valueOf(sourceField.getText().toString().replace(',', '.'));
        } catch (NumberFormatException ignored) {
        }

        return value;
    }

    /**
     * populateViews() updates GUI text views using current settings
     * stored in device properties.
     */
    private void populateViews(View mView)
    {
        int j;
        String zeroText;
        String fullText;
        TextView TextLabel;

        TextLabel = null;
        // Update input/output type based on desired value
        inputType = (byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        // Update the analog filter to match the desired value
        filterLevel = (byte) connectionManager.deviceProperties.get("FILTER_LEVEL");
        scaleLow = (float) connectionManager.deviceProperties.get("SCALE_LOW");
        scaleHigh = (float) connectionManager.deviceProperties.get("SCALE_HIGH");

        // Set range/units based on input type settings
        // Get resources with current context
        Resources res = getResources();
        // Get first string array
        options = res.getStringArray(R.array.Input_Type_TTx38);
        // Update Type text view
        TextView textNameLabel = (TextView) mView.findViewById(R.id.Input_Type_TextView);
        textNameLabel.setText(options[inputType]);

        // Set text for analog filter setting
        // Update text label based on desired value
        options = res.getStringArray(R.array.Input_Filt_TTx36);
        textNameLabel = (TextView) mView.findViewById(R.id.Input_Filter_TextView);
        textNameLabel.setText(options[filterLevel]);

        // Update units label.
        options = res.getStringArray(R.array.Poll_Units_TTx37);
        // Both unit labels always get the first entry of Poll_Units_TTx37.
        for (j = 0; j < 2; ++j) {
            switch (j) {
                case 0:
                    TextLabel = (TextView) mView.findViewById(R.id.Input_Zero_Unit_Label);
                    break;
                case 1:
                    TextLabel = (TextView) mView.findViewById(R.id.Input_Full_Unit_Label);
                    break;
            }

            TextLabel.setText(options[0]);
        }

        // Update the zero and full scale text views
        zeroText = "" + String.format(Locale.getDefault(), "%.2f", scaleLow);
        zeroLabel = (EditText) mView.findViewById(R.id.Input_Zero_Label);
        zeroLabel.setText("" + zeroText);
        fullText = "" + String.format(Locale.getDefault(), "%.2f", scaleHigh);
        fullLabel = (EditText) mView.findViewById(R.id.Input_Full_Label);
        fullLabel.setText("" + fullText);
    }

    private void attachFocusListener(final EditText editText, final float min, final float max)
    {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // On focus loss this clamps the text, saves both fields and writes to the device
                // unless suppressed, then repopulates.
                final float minValue = min;
                final float maxValue = max;
                float userInputValue;

                // Don't do anything when the control retrieves focus.
                if (hasFocus)
                    return;

                // Get the field input contents.
                userInputValue = parseField(editText);

                // Limit the input to min input range.
                if (userInputValue < minValue)
                    editText.setText(Float.toString(minValue));

                // Limit the input to max input range.
                if (userInputValue > maxValue)
                    editText.setText(Float.toString(maxValue));

                // Save the fields to memory.
                saveScaleFields();

                // Don't write to EEPROM if flag is set or no device is connected.
                if (!ignoreFocus && (connectionManager.deviceProperties.get("DEVICE_NAME") != null)) {
                    // Update device configuration
                    if (channelConfig.saveScaleSettings())
                        broadcastStatus(getResources().getString(R.string.Config_Success));
                    else
                        broadcastStatus(getResources().getString(R.string.Config_Fail));
                }

                // Avoid resetting fields if paused.
                if (!paused)
                    populateViews(getView());
            }
        });
    }

    /**
     * Clears focus from the scaling text fields.
     */
    private void clearFieldFocus(boolean ignore)
    {

        zeroLabel = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        fullLabel = (EditText) getView().findViewById(R.id.Input_Full_Label);

        // The focus listeners run inside clearFocus, so they see this flag. It is reset right
        // afterwards so that later focus changes write again.
        ignoreFocus = ignore;
        zeroLabel.clearFocus();
        fullLabel.clearFocus();
        ignoreFocus = false;
    }

    /**
     * Implements touch handler for buttons.
     */
    private boolean handleTouch(View v, MotionEvent event)
    {
        // Return value
        boolean touchAccepted = false;

        int r;
        int c;

        // Every touch saves pending field text to deviceProperties without writing it to EEPROM.
        clearFieldFocus(true);

        int action = event.getActionMasked();

        // Save Button "Rectangle" relative to the parent layout.
        Rect outRect = new Rect(
                v.getLeft(), v.getTop(),
                v.getRight(), v.getBottom()
        );

        // Switch on motion event type
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Set pressed color
                v.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_MOVE:
                // Get the position relative
                // to the parent layout.
                r = v.getLeft() + (int) event.getX();
                c = v.getTop() + (int) event.getY();

                // Clear pressed color if user has moved
                // off the button outside / bounds.
                if (!outRect.contains(r, c))
                    v.setBackgroundColor(0xFFFFFFFF);
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // Set color back to default
                v.setBackgroundColor(0xFFFFFFFF);
                // Get the position relative
                // to the parent layout.
                r = v.getLeft() + (int) event.getX();
                c = v.getTop() + (int) event.getY();

                // Request an animated button press if
                // user has release over the button.
                touchAccepted = outRect.contains(r, c);
                break;
            case MotionEvent.ACTION_CANCEL:
                // Set color back to default
                v.setBackgroundColor(0xFFFFFFFF);
                break;
        }

        return touchAccepted;
    }

    /**
     * Updates selected scaling range based on input type.
     */
    private void updateScaleRange(View rootView)
    {
        // Scale limits.
        float scale_min, scale_max;
        // This widens the range by 10% of its span on each side. For example, type 1 goes from
        // 0..150 to -15..165.
        final float range_buffer = 0.1f;

        // Determine scaling range using the "INPUT_TYPE" value.
        switch (inputType) {
            case 0:
                scale_min = -150;
                scale_max = 150;
                break;
            case 1:
                scale_min = 0;
                scale_max = 150;
                break;
            case 2:
                scale_min = -75;
                scale_max = 75;
                break;
            case 3:
                scale_min = 0;
                scale_max = 75;
                break;
            case 4:
                scale_min = -15;
                scale_max = 15;
                break;
            case 5:
                scale_min = 0;
                scale_max = 15;
                break;
            default:
                // An unknown type gives a 0..0 range, so every entry clamps to 0.
                scale_min = 0;
                scale_max = 0;
                break;
        }

        float rawBuffer = (scale_max - scale_min) * range_buffer;
        scale_min -= rawBuffer;
        scale_max += rawBuffer;

        EditText editText;

        editText = (EditText) rootView.findViewById(R.id.Input_Zero_Label);
        // setOnFocusChangeListener replaces the previous listener, so calling this again swaps in
        // the new limits.
        attachFocusListener(editText, scale_min, scale_max);

        editText = (EditText) rootView.findViewById(R.id.Input_Full_Label);
        attachFocusListener(editText, scale_min, scale_max);
    }

    /**
     * Fires intents supplying status bar with text to display.
     */
    private void broadcastStatus(String message)
    {
        // Broadcast logging intent.
        final Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", message);
        getActivity().sendBroadcast(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Populate layout views
        // Inflate the layout for this fragment.
        final View rootView = inflater.inflate(R.layout.fragment_tt236_config, container, false);

        // Update text views with current configuration settings
        // using values stored in device properties
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null)
            populateViews(rootView);

        // Update scaling range.
        updateScaleRange(rootView);

        // Input type button.
        rootView.findViewById(R.id.Input_Type_Button).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (handleTouch(v, event)) {
                    // Call performClick, as per the documentation
                    // for accessibility reasons.
                    v.performClick();

                    // Request codes 0 and 1 select the branches in onActivityResult(int, int, Intent).
                    final int requestCode = 0;

                    // Fire intent to activate multiple choice activity.
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Type_TTx38);
                    intent.putExtra("SelectedItem", (int) inputType);
                    intent.putExtra("Header", "Input Type Options");
                    startActivityForResult(intent, requestCode);
                    getActivity().overridePendingTransition(
                            R.anim.right_slide_in,
                            R.anim.right_slide_out);
                }
                // Every touch is consumed, whether or not it was accepted as a press.
                return true;
            }
        });

        // Analog filter button.
        rootView.findViewById(R.id.Input_Filter_Button).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (handleTouch(v, event)) {
                    // Call performClick, as per the documentation
                    // for accessibility reasons.
                    v.performClick();

                    final int requestCode = 1;

                    // Fire intent to activate multiple choice activity.
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Filt_TTx36);
                    intent.putExtra("SelectedItem", (int) filterLevel);
                    intent.putExtra("Header", "Filter Options");
                    startActivityForResult(intent, requestCode);
                    getActivity().overridePendingTransition(
                            R.anim.right_slide_in,
                            R.anim.right_slide_out);
                }
                return true;
            }
        });

        // Read configuration from EEPROM
        rootView.findViewById(R.id.Read_Config).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                channelConfig.loadScaleSettings();
                populateViews(rootView);
                updateScaleRange(rootView);
                broadcastStatus(getResources().getString(R.string.Read_Success));
            }
        });

        rootView.findViewById(R.id.Write_Config).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With the flag set, the typed values are saved without the focus listener
                // writing. The single write below then sends them.
                clearFieldFocus(true);

                // Write and display transfer status
                if (channelConfig.saveScaleSettings())
                    broadcastStatus(getResources().getString(R.string.Config_Success));
                else
                    broadcastStatus(getResources().getString(R.string.Config_Fail));
            }

        });

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        int returned, item;

        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case 0:
                    item = 0;

                    // Update input type based on selected value
                    inputType = (byte) data.getIntExtra("ReturnSelected", item);

                    // Store input type
                    connectionManager.deviceProperties.put("INPUT_TYPE", inputType);
                    // The limits are rebound for the new type before the scale values are reset.
                    updateScaleRange(getView());

                    // Scale resets to the exact range with no margin. An unlisted type keeps the
                    // previous scale values.
                    switch (inputType) {
                        case 0:
                            scaleLow = -150;
                            scaleHigh = 150;
                            break;
                        case 1:
                            scaleLow = 0;
                            scaleHigh = 150;
                            break;
                        case 2:
                            scaleLow = -75;
                            scaleHigh = 75;
                            break;
                        case 3:
                            scaleLow = 0;
                            scaleHigh = 75;
                            break;
                        case 4:
                            scaleLow = -15;
                            scaleHigh = 15;
                            break;
                        case 5:
                            scaleLow = 0;
                            scaleHigh = 15;
                            break;
                    }

                    connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
                    connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
                    break;
                case 1:
                    returned = 0;

                    // Update filter level based on selected value
                    filterLevel = (byte) data.getIntExtra("ReturnSelected", returned);

                    connectionManager.deviceProperties.put("FILTER_LEVEL", filterLevel);
                    break;
            }

            // Repopulate views.
            populateViews(getView());

            // Update device configuration
            if (channelConfig.saveScaleSettings())
                broadcastStatus(getResources().getString(R.string.Config_Success));
            else
                broadcastStatus(getResources().getString(R.string.Config_Fail));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // access the global connection manager variable
        connectionManager = (ConnectionManager) getActivity().getApplication();

        // Read the configuration from the device only once
        if (!isInitialized()) {
            channelConfig.loadScaleSettings();
            connectionManager.deviceProperties.put("INITIALIZED", true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Hide virtual keyboard if it was visible.
        final InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        if (isResumed() && !isVisibleToUser) {
            // With ignore false, a field that loses focus here is written to the device.
            clearFieldFocus(false);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Reset pause indication.
        paused = false;

        // Handle a lost connection. Else update
        // views with current settings
        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null)
            NavUtils.navigateUpFromSameTask(getActivity());
        else {
            // Set flag to ignore automatic writes
            ignoreFocus = true;
            // Update text views with current configuration settings
            // using values stored in device properties.
            populateViews(getView());
            // Update scaling range.
            updateScaleRange(getView());
            // Restore auto write to device.
            ignoreFocus = false;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Sets flag to indicate that text fields should
        // not be repopulated.
        paused = true;
    }

}
