/*
 * Shows and edits one device's settings (input type, filter level, output type and a low/high
 * input scale) kept in the application's shared deviceProperties map, and writes changes through a
 * static ScaleConfig. onCreate loads the configuration once per process, then onCreateView fills
 * the form with refreshViews and binds range validators with applyInputRange. The three list
 * buttons open ActivityCustomList with request codes 0, 1 and 2; onActivityResult stores the
 * choice, refreshes the form and saves. The scale boxes commit on focus loss: they clamp, store
 * and save unless the static clearingFocus flag is set, and they refresh unless the static paused
 * flag is set.
 */
package com.galtatec.calibration4;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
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

/*
Configuration form for the TT336: input type, filter level, output range and input scaling.
 */

public class TT336ConfigFragment extends Fragment {
    //Instantiate static objects
    private static final ScaleConfig configurator = new ScaleConfig();
    /**
     * Scratch holder for whichever string array was last loaded; after refreshViews it holds the
     * Poll_Units array.
     */
    private String[] optionStrings;
    /**
     * The byte fields are cached copies of deviceProperties entries, and they are also used
     * directly as indices into the matching string arrays.
     */
    private byte inputType = 0;
    private byte filterLevel = 0;
    /**
     * Scale endpoints in input units, written back to deviceProperties as Float values.
     */
    private float scaleLow = 0, scaleHigh = 0;
    private byte outputType = 0;
    /**
     * The application object cast to ConnectionManager, assigned in onCreate (and again by
     * isInitialized) before any view work.
     */
    private ConnectionManager connectionManager;
    /**
     * Static, so they are shared by every instance of this fragment: paused follows
     * onPause/onResume, and clearingFocus tells the focus handlers to store without saving.
     */
    private static boolean paused = false, clearingFocus = false;
    private EditText zeroInput, fullInput;

    //gather range of textboxes and store to global config
    private void storeScale()
    {
        // Looked up on each call rather than trusted from the fields, because the view can be
        // re-created.
        zeroInput = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        fullInput = (EditText) getView().findViewById(R.id.Input_Full_Label);
        //Convert to float and store to global device properties store.
        scaleLow = parseFloatText(zeroInput);
        scaleHigh = parseFloatText(fullInput);
        // Stored boxed as Float, the type refreshViews casts back with (float).
        connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
        connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
    }

    //Check to see if application is loading for the first time since being run by checking for existence of global variable.
    private boolean isInitialized() {
        // Side effect: also sets the connectionManager field.
        connectionManager = ((ConnectionManager)getActivity().getApplication());
        // Only the key's presence matters; its stored value is never read.
        return connectionManager.deviceProperties.get("INITIALIZED") != null;
    }

    //Parse editText content to float type. Return 0 if bad format.
    private float parseFloatText(EditText textInput) {
        float displayVal;
        try {
            // A comma becomes a dot so "1,5" parses as 1.5; this also lets text written by
            // refreshViews in a decimal-comma locale parse back, and empty or bad text throws and
            // yields 0.
            displayVal = Float.valueOf(textInput.getText().toString().replace(',', '.'));
        } catch (NumberFormatException e) {
            //no warning here, the range validator corrects the box when it loses focus
            displayVal = 0;
        }

        return displayVal;
    }

    //Populate the form from the stored device properties.
    private void refreshViews(View inView) {
        // Each key must already be present, since casting a missing entry's null to a primitive
        // unboxes null and throws NullPointerException.
        inputType = (byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        filterLevel = (byte) connectionManager.deviceProperties.get("FILTER_LEVEL");
        scaleLow = (float) connectionManager.deviceProperties.get("SCALE_LOW");
        scaleHigh = (float) connectionManager.deviceProperties.get("SCALE_HIGH");
        outputType = (byte) connectionManager.deviceProperties.get("OUTPUT_TYPE");

        Resources res = getResources();
        optionStrings = res.getStringArray(R.array.Input_Type_TTx38);
        ((TextView) inView.findViewById(R.id.Input_Type_TextView)).setText(optionStrings[inputType]);
        optionStrings = res.getStringArray(R.array.Input_Filt_TTx3x);
        ((TextView) inView.findViewById(R.id.Input_Filter_TextView)).setText(optionStrings[filterLevel]);
        optionStrings = res.getStringArray(R.array.Output_Type);
        ((TextView) inView.findViewById(R.id.Output_Range_TextView)).setText(optionStrings[outputType]);
        // Only entry 0 of this array is used, as the unit shown beside both scale boxes.
        optionStrings = res.getStringArray(R.array.Poll_Units_TTx37);

        //readout labels
        for (int i = 0; i < 2; i++) {
            TextView tv;
            //unit label, same for both read textboxes
            if (i == 0) {
                tv = (TextView) inView.findViewById(R.id.Input_Zero_Unit_Label);
            } else {
                tv = (TextView) inView.findViewById(R.id.Input_Full_Unit_Label);
            }
            tv.setText(optionStrings[0]);
        }

        //set output range readout labels.
        String zeroString, fullString;
        // Maps the output type to the analog values shown next to the zero and full boxes; types
        // outside 0–7 get blank labels.
        switch (outputType) {
            default:
                zeroString = "";
                fullString = "";
                break;
            case 0:
                zeroString = " = -20mA";
                fullString = " = 20mA";
                break;
            case 1:
                zeroString = " = 0mA";
                fullString = " = 20mA";
                break;
            case 2:
                zeroString = " = 4mA";
                fullString = " = 20mA";
                break;

            case 3:
                zeroString = " = -10V";
                fullString = " = 10V";
                break;
            case 4:
                zeroString = " = 0V";
                fullString = " = 10V";
                break;
            case 5:
                zeroString = " = -5V";
                fullString = " = 5V";
                break;
            case 6:
                zeroString = " = 0V";
                fullString = " = 5V";
                break;

            case 7:
                zeroString = " = N/A";
                fullString = " = N/A";
                break;
        }

        ((TextView) inView.findViewById(R.id.Output_Zero_Label)).setText(zeroString);
        ((TextView) inView.findViewById(R.id.Output_Full_Label)).setText(fullString);

        //lower range limit updates
        String lowScaleText = String.format(Locale.getDefault(), "%.2f", scaleLow);
        zeroInput = (EditText) inView.findViewById(R.id.Input_Zero_Label);
        zeroInput.setText("" + lowScaleText);
        String highScaleText = String.format(Locale.getDefault(), "%.2f", scaleHigh);
        fullInput = (EditText) inView.findViewById(R.id.Input_Full_Label);
        fullInput.setText("" + highScaleText);
    }


    //Setup field validator for text boxes that won't actually accept all values. Used for the input scale boxes.
    private void bindRangeValidator(final EditText editText, final float min, final float max) {
        // A view holds a single focus-change listener, so each applyInputRange call replaces the
        // previous limits rather than adding to them.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {
                    //on exit
                    float minimum = min;
                    float maximum = max;
                    // Worked clamp: for input type 1 the limits are -15..165, so typing 200
                    // becomes "165.0" and typing "abc" parses to 0, which is in range and left as
                    // typed.
                    float currentValue = parseFloatText(editText);

                    // Both tests use the value parsed before any setText, and min is never above
                    // max, so at most one branch rewrites the text.
                    if (currentValue < minimum) {
                        editText.setText(Float.toString(minimum));
                    }
                    if (currentValue > maximum) {
                        editText.setText(Float.toString(maximum));
                    }

                    //Stores the scale and saves config if valid connection present.

                    storeScale();
                    //only push updates if connected.
                    if (!clearingFocus) {
                        // A stored DEVICE_NAME is taken to mean a device is connected.
                        if (connectionManager.deviceProperties.get ("DEVICE_NAME") != null) {
                            //report whether the configuration was saved
                            if ( configurator.saveConfig () ) {
                                broadcastStatus(getResources().getString (R.string.Config_Success));
                            } else {
                                broadcastStatus( getResources().getString (R.string.Config_Fail) );
                            }
                        }
                    }

                    // paused is static and set in onPause(), so while paused the boxes keep the clamped
                    // text rather than the formatted stored values.
                    if (!paused) {
                        // Rewrites both boxes from the stored values, e.g. "165.0" becomes
                        // "165.00".
                        refreshViews(getView());
                    }
                }
            }
        });
    }

    //force any text changes to be applied even though touches changed focus on editText elements immediately.
    private void clearInputFocus(boolean on)
    {
        zeroInput = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        fullInput = (EditText) getView().findViewById(R.id.Input_Full_Label);
        // The flag is held only across the two clearFocus calls, so any focus-change handler they
        // run sees it, and later focus losses save normally.
        clearingFocus = on;
        zeroInput.clearFocus();
        fullInput.clearFocus();
        clearingFocus = false;
    }

    //Provides the color changing effects for any custom buttons I made out of textviews.
    private boolean handleTouchHighlight(View view, MotionEvent motionEvent)
    {
        // Every touch event on these buttons, not just the release, first clears the scale boxes'
        // focus so typed values are committed.
        clearInputFocus(true);
        boolean clicked = false;
        int action = motionEvent.getActionMasked();

        // The rect is in parent coordinates while event coordinates are relative to the view,
        // hence the offset added below: with left 100 and a touch at x 30 the test point is 130.
        Rect viewRect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Opaque light blue while pressed; the cases below restore opaque white.
                view.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                view.setBackgroundColor(0xFFFFFFFF);
                Point offsetPoint = new Point((int) motionEvent.getX() + view.getLeft(),
                        (int) motionEvent.getY() + view.getTop());

                // A release counts as a click only if it lands inside the view, so dragging off
                // and releasing cancels it.
                if (viewRect.contains(offsetPoint.x, offsetPoint.y)) {
                    //then a click was performed
                    clicked = true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                Point offsetPoint2 = new Point((int) motionEvent.getX() + view.getLeft(),
                        (int) motionEvent.getY() + view.getTop());

                // Leaving the view drops the highlight, and moving back in does not restore it
                // until the next down event.
                if (!viewRect.contains(offsetPoint2.x, offsetPoint2.y)) {
                    view.setBackgroundColor(0xFFFFFFFF);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                view.setBackgroundColor(0xFFFFFFFF);
                break;
        }

        return clicked;
    }

    //Sets validation range based on input type, with a 10% margin on both ends.
    private void applyInputRange(View thisView)
    {
        float inputLowLimit = 0.0f;
        float inputHighLimit = 0.0f;
        float extraMargin;
        // Input ranges by type; an unknown type gives 0..0 with no margin, so both boxes clamp
        // every entry to 0.
        switch ( inputType )
        {
            default:
                inputLowLimit = 0.0f;
                inputHighLimit = 0.0f;
                break;
            case 0:
                inputLowLimit = -150.0f;
                inputHighLimit = 150.0f;
                break;
            case 1:
                inputLowLimit = 0.0f;
                inputHighLimit = 150.0f;
                break;
            case 2:
                inputLowLimit = -75;
                inputHighLimit = 75;
                break;
            case 3:
                inputLowLimit = 0.0f;
                inputHighLimit = 75.0f;
                break;
            case 4:
                inputLowLimit = -15.0f;
                inputHighLimit = 15.0f;
                break;
            case 5:
                inputLowLimit = 0.0f;
                inputHighLimit = 15.0f;
                break;
        }

        // Example for type 1: span 150, margin 15, limits -15..165; type 0 gives -165..165.
        extraMargin = (inputHighLimit - inputLowLimit) * 0.10f;
        inputLowLimit -= extraMargin;
        inputHighLimit += extraMargin;

        //apply text box validators
        bindRangeValidator ((EditText)thisView.findViewById(R.id.Input_Zero_Label), inputLowLimit, inputHighLimit);
        bindRangeValidator ((EditText)thisView.findViewById(R.id.Input_Full_Label), inputLowLimit, inputHighLimit);
    }

    //Show user the operation result via broadcast.
    private void broadcastStatus(String status)
    {
        // The status text travels in the STATUS extra of this action for any receiver registered
        // for it.
        Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", status);

        getActivity().sendBroadcast(intent);
    }

    //Create fragment main view and relevant listeners.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View root = inflater.inflate(R.layout.fragment_tt336_config, container, false);

        // connectionManager is already set because onCreate runs before onCreateView; without a
        // device the form keeps its layout defaults.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
            refreshViews(root);
        }
        // Bound even without a device, using the current inputType (0 unless set earlier).
        applyInputRange(root);

        //input type listener.
        root.findViewById(R.id.Input_Type_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean clicked = handleTouchHighlight(view, motionEvent);
                if (clicked) {
                    // Gives click handling and accessibility a real click, since the listener
                    // returns true and consumes every event itself.
                    view.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Type_TTx38);
                    intent.putExtra("SelectedItem", (int) inputType );
                    intent.putExtra("Header", "Input Type Options");
                    // Request code 0 is matched in onActivityResult; the filter and output buttons
                    // use 1 and 2.
                    startActivityForResult(intent, 0);

                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        //filter level listener.
        root.findViewById(R.id.Input_Filter_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean clicked = handleTouchHighlight(view, motionEvent);
                if (clicked) {
                    view.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Filt_TTx3x);
                    intent.putExtra("SelectedItem", (int)filterLevel );
                    intent.putExtra("Header", "Filter Options");
                    startActivityForResult(intent, 1);

                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        //read config button listener
        root.findViewById(R.id.Read_Config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loading may change the input type, so the validators are rebound after the form
                // is refreshed.
                configurator.loadConfig();
                refreshViews(root);
                applyInputRange(root);
                broadcastStatus(getResources().getString(R.string.Read_Success));
            }
        });

        //write config button listener
        root.findViewById(R.id.Write_Config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Commits typed values without a save from the focus handlers, so the single save
                // below includes them.
                clearInputFocus(true); //allows focus changes to be processed before writing
                //save config
                if ( configurator.saveConfig() ) {
                    broadcastStatus(getResources().getString (R.string.Config_Success));
                } else {
                    broadcastStatus( getResources().getString (R.string.Config_Fail ));
                }
            }
        });

        //output range button listener
        root.findViewById(R.id.Output_Range_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean clicked = handleTouchHighlight(view, motionEvent);
                if (clicked) {
                    view.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Output_Type);
                    intent.putExtra("SelectedItem", (int) outputType );
                    intent.putExtra("Header", "Output Type Options");
                    startActivityForResult(intent, 2);

                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });


        return root;
    }

    //Process the selection returned by the list activity.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == 0) {
                // Falls back to 0 if the list activity returned no selection extra.
                inputType = (byte) data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("INPUT_TYPE", inputType);

                // Rebinds validators to the new type's range before the new defaults are filled
                // in.
                applyInputRange(getView());

                //set default scale values for the selected input type
                switch ( inputType )
                {
                    default:
                        break;
                    case 0:
                        scaleLow = -150.0f;
                        scaleHigh = 150.0f;
                        break;
                    case 1:
                        scaleLow = 0.0f;
                        scaleHigh = 150.0f;
                        break;
                    case 2:
                        scaleLow = -75.0f;
                        scaleHigh = 75.0f;
                        break;
                    case 3:
                        scaleLow = 0.0f;
                        scaleHigh = 75.0f;
                        break;
                    case 4:
                        scaleLow = -15.0f;
                        scaleHigh = 15.0f;
                        break;
                    case 5:
                        scaleLow = 0.0f;
                        scaleHigh = 15.0f;
                        break;
                }

                connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
                connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
            }

            if (requestCode == 1) {
                filterLevel = (byte) data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("FILTER_LEVEL", filterLevel);
            }

            if (requestCode == 2) {
                outputType = (byte) data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("OUTPUT_TYPE", outputType);
            }

            // Refreshes before saving so the boxes show the new defaults right away.
            refreshViews(getView());

            //write to device memory
            if ( configurator.saveConfig() )
            {
                broadcastStatus( getResources().getString(R.string.Config_Success));
            }
            else
            {
                broadcastStatus( getResources().getString(R.string.Config_Fail));
            }
        }
    }



    //Do these actions first when fragment is created.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        //instantiate global storage
        connectionManager = ((ConnectionManager)getActivity().getApplication());

        // INITIALIZED lives on the application object, so the load runs once per process, not once
        // per fragment instance.
        if ( ! isInitialized () )
        {
            //load the configs from the device if new
            configurator.loadConfig();
            //Flag as initialized
            connectionManager.deviceProperties.put("INITIALIZED", true);
        }
    }

    //Hide the soft keyboard.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService( Context.INPUT_METHOD_SERVICE);
        // getView() is available here because onCreateView has already run.
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    //force textboxes to lose focus when the fragment is no longer visible
    @Override
    public void setUserVisibleHint(boolean visible) {

        super.setUserVisibleHint(visible);

        // isResumed() skips calls made before the view exists; passing false lets the focus
        // handlers save the pending edits.
        if (isResumed() && !visible) {
            //this fragment is no longer visible, finalize any pending value changes
            clearInputFocus(false);
        }
    }

    //if connected into a device then just obtain the current configuration and populate the form
    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // With no connected device the screen returns to its parent instead of showing an empty
        // form.
        if ( connectionManager.deviceProperties.get("DEVICE_NAME") == null )
        {
            NavUtils.navigateUpFromSameTask ( getActivity());
        }
        else
        {
            // Set around the refresh so any focus-change handler that runs meanwhile stores
            // without saving.
            clearingFocus = true;
            refreshViews(getView());
            applyInputRange(getView());
            clearingFocus = false;
        }
    }

    //flag the fragment as paused
    @Override
    public void onPause() {
        super.onPause();
        // Static, so it also suppresses refreshes in the focus handlers of any other instance.
        paused = true;
    }


}
