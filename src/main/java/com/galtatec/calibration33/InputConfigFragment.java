/*
 * Shows and edits a device's input settings and the scale range of its two limit fields. The
 * values live in the property map of the application object
 * (`ConnectionManager.deviceProperties`), and `refreshLabels` copies them into the screen. Each
 * setting is picked in a list activity started with `startActivityForResult`, and
 * `onActivityResult` writes the pick into the map and saves through the static
 * `TransmitterConfig`. The two limit fields are clamped when they lose focus, stored in the map
 * and saved unless `suppressWrite` is set. `onCreate` must run before `onCreateView`, because it
 * sets `connection`, which the view code reads.
 */
package com.galtatec.calibration33;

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
 * Holds local copies of the map's settings, so the list activities can be told the current choice
 * and the range code can branch on the input type.
 */
public class InputConfigFragment extends Fragment
{
    /*** Data Members *****************************************************************************/
    private short breakDirection = 0, inputType = 0, filterLevel = 0, tempUnit = 0;
    /**
     * The scale range in the current unit, copied from and back into SCALE_LOW and SCALE_HIGH.
     */
    private float scaleLow = 0.0f, scaleHigh = 0.0f;
    /**
     * A scratch holder that `refreshLabels` refills with each string array in turn before indexing
     * it.
     */
    private String[] options;
    /**
     * These are looked up again from the view before each use, so a recreated view never leaves
     * them pointing at old widgets.
     */
    private EditText zeroEdit, fullEdit;
    /**
     * Static, so every instance of this fragment loads and saves through the same object.
     */
    private static final TransmitterConfig configurator = new TransmitterConfig();
    /**
     * Static flags shared by all instances; focus-loss handlers read them to decide whether to
     * write to the device and whether to redraw.
     */
    private static boolean suppressWrite = false, paused = false;
    /**
     * Set in `onCreate` (and again in `isInitialized`); every map access in this class goes
     * through it.
     */
    private ConnectionManager connection;

    /**
     * Parses both limit fields and puts the numbers into the map, so the map matches what the user
     * typed once it has been clamped; it needs `getView()` to be non-null.
     */
    private void storeScaleLimits()
    {
        zeroEdit = getView().findViewById(R.id.Input_Zero_Label);
        fullEdit = getView().findViewById(R.id.Input_Full_Label);

        scaleLow = readFloat(zeroEdit);
        scaleHigh = readFloat(fullEdit);

        connection.deviceProperties.put("SCALE_LOW", scaleLow);
        connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
    }

    /**
     * Also assigns `connection` as a side effect; only the presence of the INITIALIZED key is
     * checked, not its value.
     */
    private boolean isInitialized()
    {
        connection = (ConnectionManager) getActivity().getApplication();
        return connection.deviceProperties.get("INITIALIZED") != null;
    }

    /**
     * Accepts a decimal comma as well as a point, so "12,5" parses as 12.5; empty or unparsable
     * text yields 0.0 rather than an exception.
     */
    private float readFloat(EditText edit)
    {
        float result = 0.0f;
        try
        {
            result = Float.valueOf(edit.getText().toString().replace(',', '.'));
        }
        catch (NumberFormatException ignored) {}

        return result;
    }

    /**
     * Rebuilds every label and field on `root` from the property map, overwriting the local fields
     * first so they match the map.
     */
    private void refreshLabels(View root)
    {
        // Load current values from the device properties.
        breakDirection = (short) connection.deviceProperties.get("BREAK_DIRECTION");
        // The casts expect these entries to hold short and float values; each stored value is used
        // below as an index into its string array.
        inputType = (short) connection.deviceProperties.get("INPUT_TYPE");
        filterLevel = (short) connection.deviceProperties.get("FILTER_LEVEL");
        tempUnit = (short) connection.deviceProperties.get("TEMPERATURE_UNIT");
        scaleLow = (float) connection.deviceProperties.get("SCALE_LOW");
        scaleHigh = (float) connection.deviceProperties.get("SCALE_HIGH");

        // Show the selected option of each setting.
        Resources resources = getResources();
        // Each setting's text is the array item at the stored index, for example input type 1
        // shows the second item of Input_Type_TTx34.
        options = resources.getStringArray(R.array.Input_Type_TTx34);
        ((TextView) root.findViewById(R.id.Input_Type_TextView)).setText(options[inputType]);
        options = resources.getStringArray(R.array.Input_Filt_TTx3x);
        ((TextView) root.findViewById(R.id.Input_Filter_TextView)).setText(options[filterLevel]);
        options = resources.getStringArray(R.array.Output_Break_TTx3x);
        ((TextView) root.findViewById(R.id.Output_Break_TextView)).setText(options[breakDirection]);

        // Gray-out break direction button to indicate it is disabled for current input type.
        View breakDirectionButton = root.findViewById(R.id.Output_Break_Button);
        TextView breakDirectionLabel = root.findViewById(R.id.Output_Break_Label);
        // Break direction can only be chosen when the input type is not 0.
        if (inputType == 0)
        {
            breakDirectionButton.setEnabled(false);
            breakDirectionButton.setBackgroundColor(0xFFD0D0D0);//255, 208, 208, 208
            breakDirectionLabel.setTextColor(Color.GRAY);
        }
        else
        {
            breakDirectionButton.setEnabled(true);
            breakDirectionButton.setBackgroundColor(Color.WHITE);
            breakDirectionLabel.setTextColor(0XFF444444);//68, 68, 68
        }

        // Handle gray-out display logic for temperature units.
        options = resources.getStringArray(R.array.Temp_Units_TTx3x);
        ((TextView) root.findViewById(R.id.Temp_Units_TextView)).setText(options[tempUnit]);
        View tempUnitButton = root.findViewById(R.id.Unit_Button);
        TextView tempUnitLabel = root.findViewById(R.id.Temp_Units_Label);
        // The temperature unit can only be chosen when the input type is 1, the only type whose
        // limits are shown in a temperature unit.
        if (inputType != 1)
        {
            tempUnitButton.setEnabled(false);
            tempUnitButton.setBackgroundColor(0xFFD0D0D0);//255, 208, 208, 208
            tempUnitLabel.setTextColor(Color.GRAY);
        }
        else
        {
            tempUnitButton.setEnabled(true);
            tempUnitButton.setBackgroundColor(Color.WHITE);
            tempUnitLabel.setTextColor(0XFF444444);//68, 68, 68
        }

        // Assign units of measurement to each scale limit text field.
        options = resources.getStringArray(R.array.Poll_Units_TTx3x);
        TextView labelEdit;
        // Runs twice, once per unit label, so both limit fields always show the same unit.
        for (int i = 0; i < 2; i++)
        {
            if (i == 0)
            {
                labelEdit = root.findViewById(R.id.Input_Zero_Unit_Label);
            }
            else
            {
                labelEdit = root.findViewById(R.id.Input_Full_Unit_Label);
            }

            // Type 0 shows a percent sign, type 1 shows the name of the chosen temperature unit,
            // and type 2 shows ohms; any other value leaves the label as it was.
            switch (inputType)
            {
                case 0:
                    labelEdit.setText(resources.getString(R.string.Unit_Percent));
                    break;
                case 1:
                    labelEdit.setText(options[tempUnit]);
                    break;
                case 2:
                    labelEdit.setText(resources.getString(R.string.Unit_Ohms));
                    break;
            }
        }

        // Properly format and assign the text values of scale range.
        String formatStr = String.format(Locale.getDefault(), "%.2f", scaleLow);
        zeroEdit = root.findViewById(R.id.Input_Zero_Label);
        zeroEdit.setText("" + formatStr);

        formatStr = String.format(Locale.getDefault(), "%.2f", scaleHigh);
        fullEdit = root.findViewById(R.id.Input_Full_Label);
        fullEdit.setText("" + formatStr);
    }

    /**
     * Gives the field a focus-loss handler that clamps, stores and saves it. Calling this again
     * replaces the field's earlier listener, so only the latest limits apply.
     */
    private void attachRangeValidator(final EditText edit, final float min, final float max)
    {
        edit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                if (!hasFocus)//User finished editing the label and moved on.
                {
                    // The value is read once, so both checks compare the typed number: with max
                    // 100, typing 150 leaves "100.0" in the field.
                    float val = readFloat(edit);

                    if (val < min)//Check lower limit.
                    {
                        edit.setText(Float.toString(min));
                    }

                    if (val > max)//Check upper limit.
                    {
                        edit.setText(Float.toString(max));
                    }

                    // Re-reads both fields after clamping, so the map gets the clamped text and
                    // not the raw input.
                    storeScaleLimits();

                    // While `suppressWrite` is set, the limits still reach the map but are not
                    // saved, and nothing is saved while DEVICE_NAME is missing.
                    if (!suppressWrite)
                    {
                        if (connection.deviceProperties.get("DEVICE_NAME") != null)
                        {
                            if (configurator.saveConfig())
                            {
                                broadcastStatus(getResources().getString(R.string.Config_Success));
                            }
                            else
                            {
                                broadcastStatus(getResources().getString(R.string.Config_Fail));
                            }
                        }
                    }

                    // While paused the fields are left untouched; otherwise they are reformatted
                    // from the map, so "100.0" becomes "100.00".
                    if (!paused)
                    {
                        refreshLabels(getView());
                    }
                }
            }
        });
    }

    /**
     * The flag is only held during the two `clearFocus` calls, so it affects only the focus
     * handlers run inside them and is always reset to false afterwards.
     */
    private void clearFocusWithFlag(boolean flag)
    {
        zeroEdit = getView().findViewById(R.id.Input_Zero_Label);
        fullEdit = getView().findViewById(R.id.Input_Full_Label);

        suppressWrite = flag;
        zeroEdit.clearFocus();
        fullEdit.clearFocus();
        suppressWrite = false;
    }

    /**
     * Clears focus with saving turned off first, so typed limits are clamped into the map before a
     * list opens. It highlights while pressed and returns true only for a release inside the view.
     */
    private boolean highlightOnTouch(View view, MotionEvent event)
    {
        clearFocusWithFlag(true);

        boolean doAction = false;
        int action = event.getActionMasked();
        // `viewRect` is in parent coordinates and event X/Y are relative to the view, so the
        // checks add left/top: a view at left 10 with x=50 tests 60, inside 10..110.
        Rect viewRect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        switch (action)
        {
            case MotionEvent.ACTION_MOVE:
                // A drag that leaves the view removes the highlight, but it does not return it
                // when the finger comes back.
                if (!viewRect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY()))
                {
                    view.setBackgroundColor(Color.WHITE);
                }
                break;

            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                view.setBackgroundColor(0xFF33CCFF);//255, 51, 204, 255
                break;

            case MotionEvent.ACTION_CANCEL:
                view.setBackgroundColor(Color.WHITE);
                break;

            case MotionEvent.ACTION_POINTER_UP:
                view.setBackgroundColor(Color.WHITE);
                break;

            case MotionEvent.ACTION_UP:
                view.setBackgroundColor(Color.WHITE);
                if (viewRect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY()))
                {
                    doAction = true;
                }
                break;
        }

        return doAction;
    }

    /**
     * Works out the allowed limits for the current input type and attaches them to both fields, so
     * it must run again whenever the type or the temperature unit changes.
     */
    private void updateScaleRange(View root)
    {
        float lowVal = 0, highVal = 0;
        switch (inputType)
        {
            case 0:
                lowVal = 0;
                highVal = 100;
                break;

            case 1:
                // The temperature bounds, -100 and 400 in unit 0, are converted into the chosen
                // unit so the clamp matches the unit shown.
                lowVal = (float) configurator.convertTemperature(-100d, 0, tempUnit);
                highVal = (float) configurator.convertTemperature(400d, 0, tempUnit);
                break;

            case 2:
                lowVal = 0;
                highVal = 1000000.0f;
                break;
        }

        attachRangeValidator((EditText) root.findViewById(R.id.Input_Zero_Label), lowVal, highVal);
        attachRangeValidator((EditText) root.findViewById(R.id.Input_Full_Label), lowVal, highVal);
    }

    /**
     * Reports an outcome as a broadcast carrying the message in its STATUS extra, rather than
     * showing it directly.
     */
    private void broadcastStatus(String message)
    {
        Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", message);
        getActivity().sendBroadcast(intent);
    }


    /*** Inherited Method Overrides ***************************************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Use layout for this fragment to define the user interface (UI).
        final View root = inflater.inflate(R.layout.fragment_tt234_config, container, false);

        // Without DEVICE_NAME the layout is returned with its default text and no range validation
        // on the fields.
        if (connection.deviceProperties.get("DEVICE_NAME") != null)
        {
            refreshLabels(root);
            updateScaleRange(root);
        }

        // Setup callback method for Input Type Button.
        root.findViewById(R.id.Input_Type_Button).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                boolean doAction = highlightOnTouch(view, motionEvent);

                if (doAction)
                {
                    view.performClick();
                    // The list activity gets the array to show, the index now chosen and a header;
                    // request code 0 sends its answer to the input type branch of
                    // `onActivityResult`.
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Type_TTx34);
                    intent.putExtra("SelectedItem", (int) inputType);
                    intent.putExtra("Header", "Input Type Options");
                    startActivityForResult(intent, 0);//Start list activity to choose an option.
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }

                // Returning true consumes every touch event, so highlight, release and launch are
                // all handled by `highlightOnTouch` and this block.
                return true;
            }
        });//root.findViewById(R.id.Input_Type_Button)

        // Setup callback method for Filter Level Button.
        root.findViewById(R.id.Input_Filter_Button).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                boolean doAction = highlightOnTouch(view, motionEvent);

                if (doAction)
                {
                    view.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Filt_TTx3x);
                    intent.putExtra("SelectedItem", (int) filterLevel);
                    intent.putExtra("Header", "Filter Options");
                    // Request code 1 is handled as the filter level in `onActivityResult`.
                    startActivityForResult(intent, 1);//Start list activity to choose an option.
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }

                return true;
            }
        });//root.findViewById(R.id.Input_Filter_Button)

        // Setup callback method for Break Direction Button.
        root.findViewById(R.id.Output_Break_Button).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                boolean doAction = highlightOnTouch(view, motionEvent);

                if (doAction)
                {
                    view.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Output_Break_TTx3x);
                    intent.putExtra("SelectedItem", (int) breakDirection);
                    intent.putExtra("Header", "Break Direction Options");
                    // Request code 2 is handled as the break direction in `onActivityResult`.
                    startActivityForResult(intent, 2);//Start list activity to choose an option.
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }

                return true;
            }
        });//root.findViewById(R.id.Output_Break_Button)

        // Setup callback method for Temperature Units Button.
        root.findViewById(R.id.Unit_Button).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                boolean doAction = highlightOnTouch(view, motionEvent);

                if (doAction)
                {
                    view.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Temp_Units_TTx3x);
                    intent.putExtra("SelectedItem", (int) tempUnit);
                    intent.putExtra("Header", "Temperature Unit Options");
                    // Request code 3 is handled as the temperature unit in `onActivityResult`,
                    // where the current limits are converted.
                    startActivityForResult(intent, 3);//Start list activity to choose an option.
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }

                return true;
            }
        });//root.findViewById(R.id.Unit_Button)

        // Setup callback method for Read Configuration button.
        root.findViewById(R.id.Read_Config).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The labels and ranges are rebuilt from the property map once the load returns.
                configurator.loadConfig();
                refreshLabels(root);
                updateScaleRange(root);

                // Notify user of successful read.
                broadcastStatus(getResources().getString(R.string.Read_Success));
            }//public void onClick(View view)
        });//root.findViewById(R.id.Read_Config)

        // Setup callback method for Write Configuration button.
        root.findViewById(R.id.Write_Config).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Pushes any typed limits into the map with their own save turned off, so the
                // single save below covers them.
                clearFocusWithFlag(true);

                if (configurator.saveConfig())
                {
                    broadcastStatus(getResources().getString(R.string.Config_Success));
                }
                else
                {
                    broadcastStatus(getResources().getString(R.string.Config_Fail));
                }
            }//public void onClick(View view)
        });//root.findViewById(R.id.Write_Config)


        // Return the View that will be rendered.
        return root;
    }

    /**
     * Applies a choice from the list activity; a cancelled list leaves everything unchanged, and a
     * missing ReturnSelected extra counts as 0.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == 0) // Input Type
            {
                inputType = (short) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("INPUT_TYPE", inputType);
                // Runs before the new defaults are set, so the field clamps already use the limits
                // for the new type.
                updateScaleRange(getView());

                switch (inputType)
                {
                    case 0:
                        scaleLow = 0;
                        scaleHigh = 100;
                        break;

                    case 1:
                        // The default temperature range, -40 to 100 in unit 0, is converted into
                        // the current unit.
                        scaleLow = (float) configurator.convertTemperature(-40d, 0, tempUnit);
                        scaleHigh = (float) configurator.convertTemperature(100d, 0, tempUnit);
                        break;

                    case 2:
                        scaleLow = 0;
                        scaleHigh = 1000000;
                        break;
                }//switch (inputType)
                connection.deviceProperties.put("SCALE_LOW", scaleLow);
                connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
            }//if (requestCode == 0) // Input Type

            if (requestCode == 1) // Filter Level
            {
                filterLevel = (short) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("FILTER_LEVEL", filterLevel);
            }//if (requestCode == 1) // Filter Level

            if (requestCode == 2)//Break Direction
            {
                breakDirection = (short) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("BREAK_DIRECTION", breakDirection);
            }//if (requestCode == 2)//Break Direction

            if (requestCode == 3)// Temperature Units
            {
                // The old unit is kept so the limits on screen can be converted from it to the new
                // one.
                short oldUnit = tempUnit;
                tempUnit = (short) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("TEMPERATURE_UNIT", tempUnit);
                updateScaleRange(getView());

                // Only temperature limits change with the unit; for other types the numbers stay
                // as they are.
                if (inputType == 1)
                {
                    zeroEdit = getView().findViewById(R.id.Input_Zero_Label);
                    fullEdit = getView().findViewById(R.id.Input_Full_Label);
                    // Converts the values shown in the fields, not the map copies, so typed but
                    // unsaved edits are converted too; unparsable text counts as 0.
                    double rangeLow = configurator.convertTemperature(readFloat(zeroEdit), oldUnit, tempUnit);
                    double rangeHigh = configurator.convertTemperature(readFloat(fullEdit), oldUnit, tempUnit);
                    scaleLow = (float) rangeLow;
                    scaleHigh = (float) rangeHigh;
                    connection.deviceProperties.put("SCALE_LOW", scaleLow);
                    connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
                }//if (inputType == 1)
            }//if (requestCode == 3)

            // Runs for every successful result, so each choice is redrawn and saved exactly once
            // here.
            refreshLabels(getView());
            if (configurator.saveConfig())
            {
                broadcastStatus(getResources().getString(R.string.Config_Success));
            }
            else
            {
                broadcastStatus(getResources().getString(R.string.Config_Fail));
            }
        }//if (resultCode == RESULT_OK)
    }

    /**
     * Only the first instance, while the map lacks INITIALIZED, loads the configuration and the
     * user table; the flag lives in the application's map, so recreated fragments skip this step.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        connection = (ConnectionManager) getActivity().getApplication();

        if (!isInitialized())
        {
            configurator.loadConfig();
            configurator.loadUserTable();
            connection.deviceProperties.put("INITIALIZED", true);
            connection.writeOutputCommand(false, 0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Hide the soft keyboard.
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * When the page is hidden while resumed, focus is cleared with saving allowed, so edits in
     * progress are clamped and saved.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        if (isResumed() && !isVisibleToUser)
        {
            clearFocusWithFlag(false);
        }
    }

    /**
     * Leaves the screen when no device is named; otherwise it redraws with `suppressWrite` held,
     * so a focus handler running during the refresh stores limits without saving.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        paused = false;

        if (connection.deviceProperties.get("DEVICE_NAME") == null)
        {
            NavUtils.navigateUpFromSameTask(getActivity());
        }
        else
        {
            suppressWrite = true;
            refreshLabels(getView());
            updateScaleRange(getView());
            suppressWrite = false;
        }
    }

    /**
     * Paused stops focus-loss handlers from redrawing the fields until `onResume` clears the flag.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        paused = true;
    }
}//public class InputConfigFragment extends l
