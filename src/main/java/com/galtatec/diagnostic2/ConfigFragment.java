package com.galtatec.diagnostic2;

import android.app.Activity;
import android.content.Context;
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
 * ConfigFragment
 * <p>
 * This fragment reads and writes the input type, filter level and input scaling of the
 * connected device. The fragment also updates the UI to match the device configuration.
 */

public class ConfigFragment extends Fragment {

    /**
     * Static, so every ConfigFragment instance shares one ChannelConfig.
     */
    private static final ChannelConfig inputConfig = new ChannelConfig();

    private ConnectionManager connection;

    private float scaleLow, scaleHigh;
    private byte inputType, filterLevel;
    private String[] options;
    /**
     * Static, so these flags are shared by all instances. updating suppresses the device write in
     * the focus listeners, and paused suppresses their updateViews call.
     */
    private static boolean updating, paused;
    private EditText zeroInput, fullInput;

    /**
     * Empty or unparsable text is stored as 0. updateViews rounds the fields to two decimals, so
     * storing from them drops any finer precision.
     */
    private void readScaleFields() {

        // get reference to the two scale fields and store the values
        zeroInput = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        fullInput = (EditText) getView().findViewById(R.id.Input_Full_Label);
        scaleLow = parseFloatText(zeroInput);
        scaleHigh = parseFloatText(fullInput);

        // store the scale values in the device properties dictionary
        connection.deviceProperties.put("SCALE_LOW", scaleLow);
        connection.deviceProperties.put("SCALE_HIGH", scaleHigh);

    }

    private boolean isInitialized() {

        this.connection = (ConnectionManager) getActivity().getApplication();

        // check for the initialized key in the device properties dictionary
        Object value = connection.deviceProperties.get("INITIALIZED");
        return value != null;

    }

    /**
     * Any NumberFormatException yields 0, so a blank field counts as 0.
     */
    private float parseFloatText(EditText textField) {

        float number = 0;

        try {

            number = Float.valueOf(textField.getText().toString().replace(',', '.'));

        }catch (NumberFormatException e) {

            number = 0;

        }

        return number;
    }

    /**
     * INPUT_TYPE and FILTER_LEVEL must be Byte and the scales Float. Both bytes index string
     * arrays and must lie within them. This also sets the inputType field that
     * attachRangeListeners reads.
     */
    private void updateViews(View view) {

        // get reference to the input type, filter level and scaling values
        inputType     = (byte) connection.deviceProperties.get("INPUT_TYPE");
        filterLevel   = (byte) connection.deviceProperties.get("FILTER_LEVEL");
        scaleLow      = (float) connection.deviceProperties.get("SCALE_LOW");
        scaleHigh     = (float) connection.deviceProperties.get("SCALE_HIGH");

        Resources resources = getResources();

        // update input type label
        options = resources.getStringArray(R.array.Input_Type_TTx37);
        ((TextView) view.findViewById(R.id.Input_Type_TextView)).setText(options[inputType]);

        // update input filter label
        options = resources.getStringArray(R.array.Input_Filt_TTx36);
        ((TextView) view.findViewById(R.id.Input_Filter_TextView)).setText(options[filterLevel]);

        // update the engineering units labels of the scale fields
        options = resources.getStringArray(R.array.Poll_Units_TTx37);
        for(int i = 0; i < 2; i++) {
            TextView input = (i == 0) ? (TextView) view.findViewById(R.id.Input_Zero_Unit_Label) :
                    (TextView) view.findViewById(R.id.Input_Full_Unit_Label);
            // Both fields show the first unit entry whatever the input type.
            input.setText(options[0]);
        }

        // limit floating point range to two digits
        String currentLow = String.format(Locale.getDefault(), "%.2f", scaleLow);
        zeroInput = (EditText) view.findViewById(R.id.Input_Zero_Label);
        zeroInput.setText( "" + currentLow);

        // limit floating point range to two digits
        String currentHigh = String.format(Locale.getDefault(), "%.2f", scaleHigh);
        fullInput = (EditText) view.findViewById(R.id.Input_Full_Label);
        fullInput.setText( "" + currentHigh);

    }

    /**
     * setOnFocusChangeListener replaces any earlier listener, so calling this again with new
     * bounds takes effect.
     */
    private void attachFocusListener(final EditText textField,final float minValue,final float maxValue) {

        // clamp the scale value and write the configuration when the field loses focus
        textField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    float userNumber = parseFloatText(textField);
                    // Clamping rewrites the field before readScaleFields reads it back, so the
                    // stored scale is the clamped value. Both fields are re-read, not just this
                    // one.
                    if(userNumber < minValue)
                        textField.setText(Float.toString(minValue));
                    if(userNumber > maxValue)
                        textField.setText(Float.toString(maxValue));
                    // store latest scale values the device properties object
                    // then proceed to write the configuration to the device
                    readScaleFields();
                    // The write is skipped while updating is set by clearEditFocus(true) or onResume(),
                    // but the values are still stored above.
                    if (!updating && connection.deviceProperties.get("DEVICE_NAME") != null) {
                        if (inputConfig.writeConfig()) {
                            broadcastStatus(getResources().getString(R.string.Config_Success));
                        }
                        else {
                            broadcastStatus(getResources().getString(R.string.Config_Fail));
                        }
                    }
                    if(!paused)
                        updateViews(getView());
                }
            }
        });

    }

    /**
     * clearFocus fires the focus listeners synchronously, so they run while updating holds
     * forceUpdate. When forceUpdate is false, they also write the configuration.
     */
    private void clearEditFocus(boolean forceUpdate) {

        // get reference to the two scale fields and check if they are in focus
        zeroInput = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        fullInput = (EditText) getView().findViewById(R.id.Input_Full_Label);

        // here we set the update flag to true so that the focus listeners will
        // not take any action when we clear the focus and call update view
        updating = forceUpdate;

        // temporarily remove focus from the text fields
        zeroInput.clearFocus();
        fullInput.clearFocus();

        // clear the updating flag as the view has been updated
        updating = false;

    }

    private boolean handleButtonTouch(View view,MotionEvent event) {

        // clear focus from the scale fields so the focus listeners clamp and redisplay the values
        clearEditFocus(true);

        switch(event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                view.setBackgroundColor(0xFF33CCFF);
                return false;
            case MotionEvent.ACTION_MOVE:

                final Rect mRect = new Rect(view.getLeft(), view.getTop(),
                        view.getRight(), view.getBottom());
                // getX and getY are relative to the view while the Rect uses parent coordinates,
                // so left and top are added. At left 100, x 20 tests 120.
                if(!mRect.contains(view.getLeft() + (int) event.getX(),
                        view.getTop() + (int) event.getY())){
                    view.setBackgroundColor(0xFFFFFFFF);
                }
                return false;
            case MotionEvent.ACTION_CANCEL:
                view.setBackgroundColor(0xFFFFFFFF);
                return false;
            // Returns true only when the release lands inside the view, and only then do the
            // listeners open the list.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                view.setBackgroundColor(0xFFFFFFFF);
                final Rect rect = new Rect(view.getLeft(), view.getTop(),
                        view.getRight(), view.getBottom());
                return rect.contains(view.getLeft() + (int) event.getX(),
                        view.getTop() + (int) event.getY());
        }
        return false;
    }

    private void attachRangeListeners(View view) {

        float min, max, peak, threshold;

        // Reads the inputType field, so updateViews must have run first.
        switch(inputType){
            case 0:
                min = -10;
                max = 10;
                break;
            case 1:
                min = 0;
                max = 10;
                break;
            case 2:
                min = -5;
                max = 5;
                break;
            case 3:
                min = 0;
                max = 5;
                break;
            case 4:
                min = -1;
                max = 1;
                break;
            case 5:
                min = 0;
                max = 1;
                break;
            // Any other type, including 6, gets bounds of 0 to 0, so every entry clamps to 0.
            default:
                min = 0;
                max = 0;
        }

        // The bounds widen by 10% of the span on each side. Type 0 spans 20, so entries clamp to
        // -12..12.
        peak = max - min;
        threshold = 0.1f * peak;
        max += threshold;
        min -= threshold;

        attachFocusListener((EditText) view.findViewById(R.id.Input_Zero_Label), min, max);
        attachFocusListener((EditText) view.findViewById(R.id.Input_Full_Label), min, max);

    }

    private void broadcastStatus(String message) {

        Intent messageIntent = new Intent("com.galtatec.intent.STATUS");
        messageIntent.putExtra("STATUS", message);
        getActivity().sendBroadcast(messageIntent);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_tt236_config, container, false);

        if(connection.deviceProperties.get("DEVICE_NAME") != null) {
            updateViews(rootView);
        }

        // Needs the inputType that updateViews sets above.
        attachRangeListeners(rootView);

        rootView.findViewById(R.id.Input_Type_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // if we get a click event return true
                if (handleButtonTouch(v,event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId",R.array.Input_Type_TTx37);
                    intent.putExtra("SelectedItem",(int) inputType);
                    intent.putExtra("Header", "Input Type Options");
                    // Request code 0 is handled as the input type in onActivityResult(int, int, Intent), and 1 as
                    // the filter level.
                    startActivityForResult(intent, 0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                // Always consumes the event, so only handleButtonTouch decides when the list
                // opens.
                return true;
            }
        });

        rootView.findViewById(R.id.Input_Filter_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // if we get a click event return true
                if (handleButtonTouch(v,event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId",R.array.Input_Filt_TTx36);
                    intent.putExtra("SelectedItem",(int) filterLevel);
                    intent.putExtra("Header", "Filter Options");
                    startActivityForResult(intent, 1);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        rootView.findViewById(R.id.Read_Config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // readConfig returns nothing, so the success status is sent whatever the reply.
                inputConfig.readConfig();
                updateViews(rootView);
                attachRangeListeners(rootView);
                broadcastStatus(getResources().getString(R.string.Read_Success));
            }
        });

        rootView.findViewById(R.id.Write_Config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // indicate the fragment has lost focus causing the focus listeners to call updateViews
                clearEditFocus(true);
                // The focus listeners skipped their own write because updating was true, so this
                // is the only write.
                if(inputConfig.writeConfig()) {
                    broadcastStatus(getResources().getString(R.string.Config_Success));
                }
                else {
                    broadcastStatus(getResources().getString(R.string.Config_Fail));
                }
            }
        });

        return rootView;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == Activity.RESULT_OK) {

            if (requestCode == 0) {
                // Set the field before attachRangeListeners, which reads it to compute the new
                // bounds.
                inputType = (byte) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("INPUT_TYPE", inputType);
                attachRangeListeners(getView());
                // The scales reset to the nominal range of the new type. For type 6 or any other
                // unlisted type, the previous field values are kept.
                switch(inputType){
                    case 0:
                        scaleLow = -10;
                        scaleHigh = 10;
                        break;
                    case 1:
                        scaleLow = 0;
                        scaleHigh = 10;
                        break;
                    case 2:
                        scaleLow = -5;
                        scaleHigh = 5;
                        break;
                    case 3:
                        scaleLow = 0;
                        scaleHigh = 5;
                        break;
                    case 4:
                        scaleLow = -1;
                        scaleHigh = 1;
                        break;
                    case 5:
                        scaleLow = 0;
                        scaleHigh = 1;
                        break;
                }
                connection.deviceProperties.put("SCALE_LOW", scaleLow);
                connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
            }

            if(requestCode == 1){
                filterLevel = (byte) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("FILTER_LEVEL", filterLevel);
            }

            updateViews(getView());

            // Any RESULT_OK, whichever request code it answers, writes the whole configuration.
            if(inputConfig.writeConfig()) {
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

        this.connection = (ConnectionManager) getActivity().getApplication();

        // if this is our first time running read the configuration
        if (!isInitialized()) {
            inputConfig.readConfig();
            connection.deviceProperties.put("INITIALIZED", true);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);

        if ((isResumed() && !isVisibleToUser)) {
            // With false, the focus listeners both store and write the scale values.
            clearEditFocus(false);
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        paused = false;

        // check if we are connected to a device
        if(connection.deviceProperties.get("DEVICE_NAME") == null) {
            NavUtils.navigateUpFromSameTask(getActivity());
        }
        else {
            // The focus listeners skip the device write while updateViews and attachRangeListeners
            // run.
            updating = true;
            updateViews(getView());
            attachRangeListeners(getView());
            updating = false;
        }

    }

    @Override
    public void onPause() {

        super.onPause();

        // The focus listeners stop calling updateViews until onResume() clears this.
        paused = true;

    }

}
