/*
 * Shows and edits a device configuration held in the application's ConnectionManager
 * deviceProperties map: input type, filter level, output type and the low and high input scale.
 * The type and filter buttons open ActivityCustomList, and onActivityResult stores the chosen
 * index, resets the scale when the input type changes, redraws and writes through the static
 * ChannelSettings helper. updateRangeLimits attaches focus listeners to the two scale fields. Each
 * listener clamps the entry to the input range widened by 10%, saves both fields and writes to the
 * device unless the static suppressFocus flag is set. onCreate must run first: it sets
 * connectionManager and reads settings once per application, when INITIALIZED is absent.
 */
package com.galtatec.diagnostic;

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

public class ConfigFragment extends Fragment
{
    // Member objects
    private ConnectionManager connectionManager;
    /**
     * Static, so every instance of this fragment shares one helper. Its writeSettings boolean
     * decides whether Config_Success or Config_Fail is broadcast.
     */
    private static final ChannelSettings configHelper = new ChannelSettings();

    // Member variables
    private String[] optionNames;
    /**
     * These fields mirror deviceProperties entries. The byte fields serve as string-array indexes
     * in populateViews and as SelectedItem extras for the option lists.
     */
    private byte inputType = 0;
    private byte filterLevel = 0;
    private float scaleLow = 0.0f;
    private float scaleHigh = 0.0f;
    private byte outputType = 0;
    /**
     * Looked up again from the current view by saveScale, clearScaleFocus and populateViews, so
     * the fields follow the latest inflated layout.
     */
    private EditText inputZeroLabel;
    private EditText inputFullLabel;

    /**
     * These static flags are shared by all instances. While suppressFocus is true, a focus loss
     * saves the scale but does not write to the device. isPaused is set in onPause() and cleared in onResume();
     * while it is true, the validator does not refill the views.
     */
    private static boolean suppressFocus = false;
    private static boolean isPaused = false;

    /**
     * Requires a live view because it calls getView(). Both fields are saved, not just the one
     * that lost focus, and they are stored as Float because populateViews casts them back to
     * Float.
     */
    private void saveScale()
    {
        inputZeroLabel = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        inputFullLabel = (EditText) getView().findViewById(R.id.Input_Full_Label);

        // Retrieve scale from EditText fields
        scaleLow = readLabelValue(inputZeroLabel);
        scaleHigh = readLabelValue(inputFullLabel);

        connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
        connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
    }

    /**
     * Also reassigns connectionManager. Returns true once INITIALIZED has been put, which
     * onCreate(Bundle) does after the first readSettings.
     */
    private boolean checkInitialized()
    {
        connectionManager = (ConnectionManager) getActivity().getApplication();

        return connectionManager.deviceProperties.get("INITIALIZED") != null;
    }

    /**
     * Commas become dots because populateViews formats with the default locale, which may write
     * "1,50". That text comes back here as 1.5. Empty or non-numeric text yields 0.
     */
    private float readLabelValue(EditText eText)
    {
        float value = 0;
        try
        {
            value = Float.valueOf(eText.getText().toString().replace(',', '.'));
        }
        catch (NumberFormatException nfe)
        {
            // Unparsable text reads as 0
        }

        return value;
    }

    /**
     * The unboxing casts require INPUT_TYPE, FILTER_LEVEL and OUTPUT_TYPE as Byte and SCALE_LOW
     * and SCALE_HIGH as Float. A missing key throws, and each byte must be a valid index into its
     * string array.
     */
    private void populateViews(View v)
    {
        // Retrieve device properties
        inputType = (Byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        filterLevel = (Byte) connectionManager.deviceProperties.get("FILTER_LEVEL");
        scaleLow = (Float) connectionManager.deviceProperties.get("SCALE_LOW");
        scaleHigh = (Float) connectionManager.deviceProperties.get("SCALE_HIGH");
        outputType = (Byte) connectionManager.deviceProperties.get("OUTPUT_TYPE");

        // Get handle to context resources
        Resources mRes = getResources();

        // Configure the input type
        optionNames = mRes.getStringArray(R.array.Input_Type_TTx37);
        TextView textView = (TextView) v.findViewById(R.id.Input_Type_TextView);
        textView.setText(optionNames[inputType]);

        // Configure input filter
        optionNames = mRes.getStringArray(R.array.Input_Filt_TTx3x);
        textView = (TextView) v.findViewById(R.id.Input_Filter_TextView);
        textView.setText(optionNames[filterLevel]);

        // Configure the output range
        optionNames = mRes.getStringArray(R.array.Output_Type);
        textView = (TextView) v.findViewById(R.id.Output_Range_TextView);
        textView.setText(optionNames[outputType]);

        // Configure the input range units
        optionNames = mRes.getStringArray(R.array.Poll_Units_TTx37);
        // Both unit labels always get the first entry of Poll_Units_TTx37, whatever the input
        // type.
        for (int i = 0; i < 2; i++)
        {
            TextView mUnitLabel = (i == 0) ? (TextView) v.findViewById(R.id.Input_Zero_Unit_Label) : (TextView) v.findViewById(R.id.Input_Full_Unit_Label);
            mUnitLabel.setText(optionNames[0]);
        }

        // Configure the output labels
        String Out0;
        String Out100;
        // For example, outputType 2 gives " = 4mA" and " = 20mA". Type 7 shows N/A, and any value
        // outside 0..7 blanks both labels.
        switch (outputType)
        {
            case 0:
                Out0 = " = " + "-" + 20 + "mA";
                Out100 = " = " + 20 + "mA";
                break;
            case 1:
                Out0 = " = " + 0 + "mA";
                Out100 = " = " + 20 + "mA";
                break;
            case 2:
                Out0 = " = " + 4 + "mA";
                Out100 = " = " + 20 + "mA";
                break;
            case 3:
                Out0 = " = " + "-" + 10 + "V";
                Out100 = " = " + 10 + "V";
                break;
            case 4:
                Out0 = " = " + 0 + "V";
                Out100 = " = " + 10 + "V";
                break;
            case 5:
                Out0 = " = " + "-" + 5 + "V";
                Out100 = " = " + 5 + "V";
                break;
            case 6:
                Out0 = " = " + 0 + "V";
                Out100 = " = " + 5 + "V";
                break;
            case 7:
                Out0 = " = " + "N/A";
                Out100 = " = " + "N/A";
                break;
            default:
                Out0 = "";
                Out100 = "";
                break;
        }
        TextView Out0Label = (TextView) v.findViewById(R.id.Output_Zero_Label);
        Out0Label.setText(Out0);
        TextView Out100Label = (TextView) v.findViewById(R.id.Output_Full_Label);
        Out100Label.setText(Out100);

        // Set scaling EditText labels
        String inZeroString = String.format(Locale.getDefault(), "%.2f", scaleLow);
        inputZeroLabel = (EditText) v.findViewById(R.id.Input_Zero_Label);
        inputZeroLabel.setText("" + inZeroString);

        String inHighString = String.format(Locale.getDefault(), "%.2f", scaleHigh);
        inputFullLabel = (EditText) v.findViewById(R.id.Input_Full_Label);
        inputFullLabel.setText("" + inHighString);
    }

    /**
     * setOnFocusChangeListener replaces the earlier listener, so each updateRangeLimits call swaps
     * in the new limits rather than stacking validators.
     */
    private void attachRangeValidator(final EditText editText, final float min, final float max)
    {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    // Clamp the entered value to the allowed range
                    float value = readLabelValue(editText);
                    // For input type 0 the limits are -12 and 12, so an entry of 15 is rewritten
                    // to "12.0". saveScale then rereads the field, which makes the clamped text
                    // the value that gets stored.
                    if (value < min)
                    {
                        editText.setText(Float.toString(min));
                    }
                    if (value > max)
                    {
                        editText.setText(Float.toString(max));
                    }
                    saveScale();

                    // Skipped while clearScaleFocus(true) or onResume() is clearing focus; the value has
                    // still been saved above.
                    if (!suppressFocus)
                    {
                        // Writes only when a device name is stored; the result is reported through
                        // a status broadcast.
                        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null)
                        {
                            if (configHelper.writeSettings())
                            {
                                sendStatus(getResources().getString(R.string.Config_Success));
                            }
                            else
                            {
                                sendStatus(getResources().getString(R.string.Config_Fail));
                            }
                        }
                    }

                    if (!isPaused)
                    {
                        // Refills every view from deviceProperties, which reformats a clamped
                        // "12.0" as "12.00".
                        populateViews(getView());
                    }
                }
            }
        });
    }

    /**
     * Clears focus on both scaling fields so that their validators run with suppressFocus equal to
     * suppressWrite. The flag is then reset to false, so only focus losses raised here are affected.
     */
    private void clearScaleFocus(boolean suppressWrite)
    {
        inputZeroLabel = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        inputFullLabel = (EditText) getView().findViewById(R.id.Input_Full_Label);

        suppressFocus = suppressWrite;
        inputZeroLabel.clearFocus();
        inputFullLabel.clearFocus();
        suppressFocus = false;
    }

    /**
     * Commits pending scale edits without writing, then tracks the gesture. It returns true only
     * for an up event that lands inside the view, so a press that is dragged off and released does
     * nothing. Event coordinates are relative to the view, and adding getLeft and getTop moves
     * them into the parent coordinates used by buttonRect.
     */
    private boolean handleTouchHighlight(View v, MotionEvent event)
    {
        boolean flag = false;

        clearScaleFocus(true);

        int action = event.getActionMasked();
        Rect buttonRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Highlights on press. Up, cancel or moving outside the bounds restores the plain
                // background.
                v.setBackgroundColor(0xFF33CCFF);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                v.setBackgroundColor(0xFFFFFFFF);
                flag = buttonRect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY());
                break;

            case MotionEvent.ACTION_CANCEL:
                v.setBackgroundColor(0xFFFFFFFF);
                break;

            case MotionEvent.ACTION_MOVE:
                if (!buttonRect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))
                {
                    v.setBackgroundColor(0xFFFFFFFF);
                }
                break;

            default:
        }

        return flag;
    }

    /**
     * Each input type has a nominal range, widened by 10% of its span at each end. For inputType 3
     * the range is 0..5 with span 5, giving limits of -0.5 and 5.5. An unknown type gives 0..0, so
     * every entry clamps to 0.
     */
    private void updateRangeLimits(View v)
    {
        float min;
        float max;

        switch (inputType)
        {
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
            default:
                min = 0;
                max = 0;
                break;
        }

        float rangeEngUnits = max - min;
        float minValue = min - (0.1f * rangeEngUnits);
        float maxValue = max + (0.1f * rangeEngUnits);

        // Set range limits for input zero/full labels
        attachRangeValidator((EditText) v.findViewById(R.id.Input_Zero_Label), minValue, maxValue);
        attachRangeValidator((EditText) v.findViewById(R.id.Input_Full_Label), minValue, maxValue);
    }

    private void sendStatus(String s)
    {
        Intent mStatus = new Intent("com.galtatec.intent.STATUS");
        mStatus.putExtra("STATUS", s);
        getActivity().sendBroadcast(mStatus);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The INITIALIZED key stays in the application-wide map, so later instances of this
        // fragment skip the initial read.
        super.onCreate(savedInstanceState);

        // Set to retain instance
        setHasOptionsMenu(true);

        // Set connection manager
        connectionManager = (ConnectionManager) getActivity().getApplication();

        // Check if properties have been set
        if (!checkInitialized())
        {
            configHelper.readSettings();
            connectionManager.deviceProperties.put("INITIALIZED", true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Hide the software keyboard
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Set base View
        final View v = inflater.inflate(R.layout.fragment_tt336_config, container, false);
        // updateRangeLimits runs even without a device. It then uses the field's default inputType
        // of 0, giving limits of -12 and 12.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null)
        {
            populateViews(v);       // modify attributes of the view
        }

        updateRangeLimits(v);   // Attach range validators to the scaling fields

        // Input Type button
        v.findViewById(R.id.Input_Type_Button).setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                if (handleTouchHighlight(v, event))
                {
                    v.performClick();
                    Intent iCustomList = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    // The list activity gets the array to show, the current index and a header,
                    // and its choice returns as the ReturnSelected extra.
                    iCustomList.putExtra("StringListId", R.array.Input_Type_TTx37);
                    iCustomList.putExtra("SelectedItem", (int) inputType);
                    iCustomList.putExtra("Header", "Input Type Options");
                    // Request code 0 selects the input type branch in onActivityResult(int, int, Intent); the
                    // filter and output buttons use 1 and 2.
                    startActivityForResult(iCustomList, 0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }

                // Returning true consumes every event, so this listener alone handles the whole
                // gesture.
                return true;
            }
        });

        // Input Filter button
        v.findViewById(R.id.Input_Filter_Button).setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                if (handleTouchHighlight(v, event))
                {
                    v.performClick();
                    Intent iCustomList = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    iCustomList.putExtra("StringListId", R.array.Input_Filt_TTx3x);
                    iCustomList.putExtra("SelectedItem", (int) filterLevel);
                    iCustomList.putExtra("Header", "Filter Options");
                    startActivityForResult(iCustomList, 1);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        // Read Configuration button
        v.findViewById(R.id.Read_Config).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // populateViews then shows whatever deviceProperties holds. Read_Success is
                // broadcast without checking any result.
                configHelper.readSettings();
                populateViews(v);
                updateRangeLimits(v);
                sendStatus(getResources().getString(R.string.Read_Success));
            }
        });

        // Write Configuration button
        v.findViewById(R.id.Write_Config).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Commits a pending scale edit into deviceProperties without its own write, so the
                // single writeSettings call below includes it.
                clearScaleFocus(true);
                if (configHelper.writeSettings())
                {
                    sendStatus(getResources().getString(R.string.Config_Success));
                }
                else
                {
                    sendStatus(getResources().getString(R.string.Config_Fail));
                }
            }
        });

        // Output Range button
        v.findViewById(R.id.Output_Range_Button).setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                if (handleTouchHighlight(v, event))
                {
                    v.performClick();
                    Intent iCustomList = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    iCustomList.putExtra("StringListId", R.array.Output_Type);
                    iCustomList.putExtra("SelectedItem", (int) outputType);
                    iCustomList.putExtra("Header", "Output Type Options");
                    startActivityForResult(iCustomList, 2);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK leaves every setting and view unchanged.
        if (resultCode == Activity.RESULT_OK)
        {
            // Set the input type
            if (requestCode == 0)
            {
                // A missing extra selects index 0.
                inputType = (byte) data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("INPUT_TYPE", inputType);

                // Update range limits
                updateRangeLimits(getView());

                // Reset scale low and scale high
                switch (inputType)
                {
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

                connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
                connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
            }

            // Set the filter level
            if (requestCode == 1)
            {
                filterLevel = (byte) data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("FILTER_LEVEL", filterLevel);
            }

            // Set the output range.
            if (requestCode == 2)
            {
                outputType = (byte) data.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("OUTPUT_TYPE", outputType);
            }

            // Each of the three request codes ends in one redraw and one device write.
            populateViews(getView());

            if (configHelper.writeSettings())
            {
                sendStatus(getResources().getString(R.string.Config_Success));
            }
            else
            {
                sendStatus(getResources().getString(R.string.Config_Fail));
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // When a resumed fragment becomes hidden, its edits are committed with suppressWrite
        // false, so the validators also write them to the device.
        if (isResumed() && !isVisibleToUser)
        {
            // Clear focus so that pending scale edits are committed
            clearScaleFocus(false);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Cleared here so that the validator refills the views again after onPause() has set it.
        isPaused = false;

        // Check to see if a device is connected
        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null)
        {
            NavUtils.navigateUpFromSameTask(getActivity());
        }
        else
        {
            // Focus changes set off by the refresh are saved but not written to the device. The
            // flag is reset once the validators are reattached.
            suppressFocus = true;
            populateViews(getView());
            updateRangeLimits(getView());
            suppressFocus = false;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stops validators that fire while paused from refilling the views; onResume clears the
        // flag.
        isPaused = true;
    }
}
