/*
 * Shows and edits one device input's configuration: the input type, the filter level and a
 * low/high scale, all kept in the application's ConnectionManager.deviceProperties map. onCreate
 * reads the device once through the shared static InputConfig, and populateViews copies the map
 * into the views. updateRange then attaches focus-loss listeners that clamp each scale field,
 * store it back in the map and write to the device. Type and filter are picked in
 * ActivityCustomList, and onActivityResult stores the choice and writes it. The static flags
 * paused and suppressFocusEvents let lifecycle callbacks and programmatic focus changes control
 * whether those listeners write or refresh.
 */
package com.galtatec.calibration35;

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

public class Tt236ConfigFragment extends Fragment
{
    private ConnectionManager connectionManager;
    /**
     * Static, so every instance of this fragment shares one configurator; the boolean from
     * writeConfig chooses between the success and failure status messages.
     */
    private static final InputConfig configurator = new InputConfig();
    private EditText zeroEdit;
    private EditText fullEdit;
    /**
     * Set true in onPause and false in onResume; while true, the focus listener still stores edits
     * but does not refresh the views.
     */
    private static boolean paused = false;
    /**
     * True only while clearEditFocus(true) runs and while onResume refreshes the views; focus-loss
     * listeners that run then still clamp and store the value but skip the device write.
     */
    private static boolean suppressFocusEvents = false;
    private String[] labels;
    private byte inputType;
    private byte filterLevel;
    private float scaleLow;
    private float scaleHigh;

    /**
     * Looks both fields up again through getView(), so it needs a live view. Text that fails to
     * parse is stored as 0.
     */
    private void storeScale()
    {
        zeroEdit = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        fullEdit = (EditText) getView().findViewById(R.id.Input_Full_Label);

        scaleLow = readFloat(zeroEdit);
        scaleHigh = readFloat(fullEdit);

        connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
        connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
    }

    /**
     * Also assigns connectionManager as a side effect. It returns true once the "INITIALIZED" key
     * exists, which onCreate adds after the first read.
     */
    private boolean isInitialized()
    {
        connectionManager = (ConnectionManager) getActivity().getApplication();
        return connectionManager.deviceProperties.get("INITIALIZED") != null;
    }

    /**
     * Swapping ',' for '.' lets text written by populateViews in a comma-decimal locale parse
     * again, e.g. "4,00" becomes 4.0; empty or unparseable text gives 0.
     */
    private float readFloat(EditText edit)
    {
        float value = 0;

        try
        {
            value = Float.valueOf(edit.getText().toString().replace(',', '.'));
        }
        catch (NumberFormatException ex)
        {
            // error parsing number
        }

        return value;
    }

    /**
     * The map must already hold Byte values for INPUT_TYPE and FILTER_LEVEL and Float values for
     * the scales, because the casts unbox them. Both byte values index string arrays, so they must
     * lie within those arrays.
     */
    private void populateViews(View rootView) //Populates views with relevant info
    {
        inputType = (Byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        filterLevel = (Byte) connectionManager.deviceProperties.get("FILTER_LEVEL");
        scaleLow = (Float) connectionManager.deviceProperties.get("SCALE_LOW");
        scaleHigh = (Float) connectionManager.deviceProperties.get("SCALE_HIGH");
        TextView infoText;
        Resources resources = getResources();

        //Input type option
        labels = resources.getStringArray(R.array.Input_Type_TTx36);
        infoText = (TextView) rootView.findViewById(R.id.Input_Type_TextView);
        infoText.setText(labels[inputType]);

        //Filter option
        labels = resources.getStringArray(R.array.Input_Filt_TTx36);
        infoText = (TextView) rootView.findViewById(R.id.Input_Filter_TextView);
        infoText.setText(labels[filterLevel]);

        //Labels according to current measurement type
        labels = resources.getStringArray(R.array.Poll_Units_TTx36);
        // Both unit labels get the same text: types 0–4 use the first unit string and types 5–6
        // the second; any other type leaves the label as it was.
        for (int i = 0; i < 2; i++)
        {
            if (i == 0)
                infoText = (TextView) rootView.findViewById(R.id.Input_Zero_Unit_Label);
            else
                infoText = (TextView) rootView.findViewById(R.id.Input_Full_Unit_Label);

            switch (inputType)
            {
                case (0):
                case (1):
                case (2):
                case (3):
                case (4):
                    infoText.setText(labels[0]);
                    break;
                case (5):
                case (6):
                    infoText.setText(labels[1]);
                    break;
                default:
                    break;
            }
        }

        //Scale Low
        String scaleLowResult = String.format(Locale.getDefault(), "%.2f", scaleLow);
        zeroEdit = (EditText) rootView.findViewById(R.id.Input_Zero_Label);
        zeroEdit.setText("" + scaleLowResult);

        //Scale High
        String scaleHighResult = String.format(Locale.getDefault(), "%.2f", scaleHigh);
        fullEdit = (EditText) rootView.findViewById(R.id.Input_Full_Label);
        fullEdit.setText("" + scaleHighResult);
    }

    /**
     * Replaces any earlier focus listener on the field, so each updateRange call installs fresh
     * limits. With limits -24..24, typing 30 and leaving the field sets the text to "24.0", and
     * storeScale then reads that clamped text back.
     */
    private void attachClampListener(final EditText edit, final float min,
                                     final float max)
    {
        edit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                //Focus left the text field. Ensure current value is within limits
                if (!hasFocus)
                {
                    float value = readFloat(edit);

                    // Compares the parsed value, so text like "abc" reads as 0 and is only
                    // replaced here when 0 lies outside the limits; otherwise storeScale stores 0
                    // and the refresh below shows "0.00".
                    if (value < min)
                    {
                        edit.setText(Float.toString(min));
                    }

                    if (value > max)
                    {
                        edit.setText(Float.toString(max));
                    }
                    storeScale();

                    // The device is written only when writes are not suppressed and a DEVICE_NAME
                    // is present in the map.
                    if(!suppressFocusEvents)
                    {
                        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null)
                        {
                            if (configurator.writeConfig())
                                sendStatus(getResources().getString(R.string.Config_Success));
                            else
                                sendStatus(getResources().getString(R.string.Config_Fail));
                        }
                    }

                    // Refreshing reformats both fields to two decimals; this is skipped after
                    // onPause has set paused.
                    if (!paused)
                    populateViews(getView());
                }
            }
        });
    }

    /**
     * The flag is set only around the two clearFocus calls, so it covers the focus-loss listeners
     * those calls trigger and is back to false afterwards.
     */
    private void clearEditFocus(boolean suppressFocusChangedEvents)
    {
        zeroEdit = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        fullEdit = (EditText) getView().findViewById(R.id.Input_Full_Label);

        suppressFocusEvents = suppressFocusChangedEvents;
        zeroEdit.clearFocus();
        fullEdit.clearFocus();
        suppressFocusEvents = false;
    }

    /**
     * Clears edit focus first with writes suppressed, so a pending scale edit is clamped and
     * stored before a list opens. Returns true only when the finger lifts inside the view. The
     * rect uses parent coordinates while event x/y are view-relative, hence the offset: with left
     * 10 and width 100, an up at x=50 maps to 60 and counts as a click, but an up at x=-5 maps to
     * 5 and does not.
     */
    private boolean handleTouchHighlight(View v, MotionEvent event) {
        clearEditFocus(true);
        boolean performedClick = false;
        int action = event.getActionMasked();
        Rect rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

        switch (action) {
            case MotionEvent.ACTION_MOVE:
                //Did the touch location leave the view?
                //if yes - unhighlight
                if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))
                    v.setBackgroundColor(Color.WHITE);
                break;
            case MotionEvent.ACTION_DOWN: //Start
            case MotionEvent.ACTION_POINTER_DOWN: //Not first
                v.setBackgroundColor(0xFF33CCFF);
                // Background to blue
                break;
            case MotionEvent.ACTION_UP: //End
            case MotionEvent.ACTION_POINTER_UP: //Not last
                v.setBackgroundColor(Color.WHITE);
                //Did the touch end location end on the view?
                performedClick = rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY());
                break;
            case MotionEvent.ACTION_CANCEL:
                //Change background back - without click
                v.setBackgroundColor(Color.WHITE);
                break;
        }

        return performedClick;
    }

    /**
     * Picks the nominal span for the current inputType and widens it by 10% of its width on each
     * side. Type 2 gives 4..20, extra 1.6, limits 2.4..21.6; type 0 gives -24..24; an unknown type
     * gives 0..0. Both fields get the same limits. The inputType field must already be set.
     */
    private void updateRange(View rootView)
    {
        float low;
        float high;
        float extra;
        float lowest;
        float highest;
        float padding = 0.1f;

        switch (inputType)
        {
            case 0:
                low = -20.0f;
                high = 20.0f;
                break;
            case 1:
                low = 0.0f;
                high = 20.0f;
                break;
            case 2:
                low = 4.0f;
                high = 20.0f;
                break;
            case 3:
                low = 0.0f;
                high = 11.17f;
                break;
            case 4:
                low = -1.0f;
                high = 1.0f;
                break;
            case 5:
                low = -500.0f;
                high = 500.0f;
                break;
            case 6:
                low = 0.0f;
                high = 500.0f;
                break;
            default:
                low = 0.0f;
                high = 0.0f;
                break;
        }

        extra = (high - low) * padding;
        lowest = low - extra;
        highest = high + extra;
        attachClampListener((EditText) rootView.findViewById(R.id.Input_Zero_Label),
                lowest, highest);
        attachClampListener((EditText) rootView.findViewById(R.id.Input_Full_Label),
                lowest, highest);
    }

    /**
     * Receivers registered for this action get the text in the "STATUS" extra.
     */
    private void sendStatus(String message)
    {
        //Broadcast a status message
        Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", message);
        getActivity().sendBroadcast(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // populateViews must run before updateRange because it loads inputType; connectionManager
        // is already assigned by onCreate.
        final View rootView = inflater.inflate(R.layout.fragment_tt236_config, container, false);
        populateViews(rootView);
        updateRange(rootView);

        // Always returns true, so this listener consumes every touch and the click is decided only
        // by handleTouchHighlight.
        rootView.findViewById(R.id.Input_Type_Button).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (handleTouchHighlight(v, event))
                {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Type_TTx36);
                    intent.putExtra("SelectedItem", (int) inputType);
                    intent.putExtra("Header", "Input Type Options");
                    // Request code 0 marks an input-type result in onActivityResult; starting from
                    // the fragment sends the result back to this fragment.
                    startActivityForResult(intent, 0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }

                return true;
            }
        });

        rootView.findViewById(R.id.Input_Filter_Button).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (handleTouchHighlight(v, event))
                {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Filt_TTx36);
                    intent.putExtra("SelectedItem", (int) filterLevel);
                    intent.putExtra("Header", "Filter Options");
                    // Request code 1 marks a filter result in onActivityResult.
                    startActivityForResult(intent, 1);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }

                return true;
            }
        });

        rootView.findViewById(R.id.Read_Config).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // After a read the input type may differ, so the views and range limits are both
                // rebuilt; the read-success status is sent whatever readConfig did.
                configurator.readConfig();
                populateViews(rootView);
                updateRange(rootView);
                sendStatus(getResources().getString(R.string.Read_Success));
            }
        });

        rootView.findViewById(R.id.Write_Config).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clearing focus with writes suppressed first stores any pending edit in the map,
                // so the single write below includes it without a second write from the listener.
                clearEditFocus(true);

                if (configurator.writeConfig())
                    sendStatus(getResources().getString(R.string.Config_Success));
                else
                    sendStatus(getResources().getString(R.string.Config_Fail));
            }
        });

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // A cancelled pick changes nothing and writes nothing.
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == 0) //Input Type
            {
                // A missing extra counts as type 0. The limits are rebuilt first, then the scale
                // is reset to the new type's nominal span, the same table as updateRange without
                // padding; an unknown type keeps the previous scale.
                inputType = (byte) intent.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("INPUT_TYPE", inputType);
                updateRange(getView());

                switch (inputType)
                {
                    case 0:
                        scaleLow = -20.0f;
                        scaleHigh = 20.0f;
                        break;
                    case 1:
                        scaleLow = 0.0f;
                        scaleHigh = 20.0f;
                        break;
                    case 2:
                        scaleLow = 4.0f;
                        scaleHigh = 20.0f;
                        break;
                    case 3:
                        scaleLow = 0.0f;
                        scaleHigh = 11.17f;
                        break;
                    case 4:
                        scaleLow = -1.0f;
                        scaleHigh = 1.0f;
                        break;
                    case 5:
                        scaleLow = -500.0f;
                        scaleHigh = 500.0f;
                        break;
                    case 6:
                        scaleLow = 0.0f;
                        scaleHigh = 500.0f;
                        break;
                    default:
                        break;
                }

                connectionManager.deviceProperties.put("SCALE_LOW", scaleLow);
                connectionManager.deviceProperties.put("SCALE_HIGH", scaleHigh);
            }

            if (requestCode == 1) //Filter Time
            {
                filterLevel = (byte) intent.getIntExtra("ReturnSelected", 0);
                connectionManager.deviceProperties.put("FILTER_LEVEL", filterLevel);
            }

            // Reached after either kind of selection, so the views refresh and the device is
            // written once per accepted pick.
            populateViews(getView());
            if (configurator.writeConfig())
                sendStatus(getResources().getString(R.string.Config_Success));
            else
                sendStatus(getResources().getString(R.string.Config_Fail));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        connectionManager = (ConnectionManager) getActivity().getApplication();

        // Only the first fragment created reads the device; the "INITIALIZED" entry in the shared
        // map stops later instances from reading again.
        if (!isInitialized())
        {
            configurator.readConfig();
            connectionManager.deviceProperties.put("INITIALIZED", true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        //Get rid of pesky keyboard
        InputMethodManager inputManager = (InputMethodManager)getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard using the window token of this fragment's view.
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // Only acts while resumed. Becoming hidden clears focus without suppression, so a pending
        // edit is clamped, stored and, if a DEVICE_NAME is present, written.
        if(isResumed())
        {
            if(!isVisibleToUser)   // If we are becoming invisible, then...
            {
                clearEditFocus(false);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        paused = false;

        // With no DEVICE_NAME in the map, the screen navigates up to its parent instead of showing
        // values.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null)
            NavUtils.navigateUpFromSameTask(getActivity());
        else
        {
            // The flag stays true while the views and limits are refreshed, so any focus-loss
            // listener run in that span skips the device write.
            suppressFocusEvents = true;
            populateViews(getView());
            updateRange(getView());
            suppressFocusEvents = false;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stops the focus listener from refreshing views until onResume clears the flag.
        paused = true;
    }
}
