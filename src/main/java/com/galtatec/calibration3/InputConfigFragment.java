/*
 * Shows and edits a device's input and output configuration, which is kept in the application-wide
 * ConnectionManager's deviceProperties map and sent to the device through one static
 * ConfigTransfer. onCreate reads the device once per process, guarded by an INITIALIZED key, and
 * stores the firmware VERSION character. onCreateView and onResume copy map values into the short
 * and float fields and the views through bindViews, and applyRanges installs clamping limits on
 * the two scale fields. Each option button opens ActivityCustomList with request code 0 to 6, and
 * onActivityResult stores the picked index in both a field and the map, rebinds the views and
 * writes the whole configuration. A scale edit is clamped, saved and written when its field loses
 * focus, unless the static focusSuppressed flag is set.
 */
package com.galtatec.calibration3;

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

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

@SuppressWarnings({"ResultOfMethodCallIgnored"})
public class InputConfigFragment extends Fragment
{
    // Shared application object, assigned in onCreate and again in isInitialized; every
    // configuration read and write goes through its deviceProperties map, so values outlive this
    // fragment instance.
    private ConnectionManager connection;
    // Scratch array reused by bindViews for each lookup; it holds whichever string array was
    // loaded last.
    private String[] options;
    // These short fields mirror map entries as list positions and index string arrays directly in
    // bindViews, so a value at or beyond an array's length throws there; each stays 0 until
    // bindViews or onActivityResult sets it.
    private short breakDirection = 0;
    private short inputType = 0;
    private short inputRange = 0;
    private short inputConfiguration = 0;
    private short filterLevel = 0;
    private short outputType = 0;
    private short temperatureUnit = 0;
    // Mirrors of SCALE_LOW and SCALE_HIGH, the values shown in the zero and full scale edit boxes.
    private float scaleLow = 0;
    private float scaleHigh = 0;
    private EditText zeroScaleText, fullScaleText;
    // Static, so every instance of this fragment reads and writes the device through the same
    // object.
    private static final ConfigTransfer transfer = new ConfigTransfer();
    // Static flag set by onPause and cleared by onResume; the focus listener rebinds views only
    // while it is false.
    private static boolean paused = false;
    // While true, focus-loss handling still clamps and saves the edited scale but skips the device
    // write; setFocusSuppressed and onResume hold it true only for the duration of their own
    // steps.
    private static boolean focusSuppressed = false;

    // Requires getView() to be non-null. Called after the focus listener has clamped the text, so
    // it re-reads the boxes and stores the clamped value, not the typed one, in both the fields
    // and the map.
    private void saveScale()
    {
        /* Obtain references to the child views */
        zeroScaleText = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        fullScaleText = (EditText) getView().findViewById(R.id.Input_Full_Label);

        /* Set the scaled values */
        scaleLow = readFloat(zeroScaleText);
        scaleHigh = readFloat(fullScaleText);
        connection.deviceProperties.put("SCALE_LOW", scaleLow);
        connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
    }

    // Besides checking, this reassigns connection as a side effect. It returns true once the
    // INITIALIZED key exists, which onCreate adds after the first configuration read.
    private boolean isInitialized()
    {
        connection = (ConnectionManager)getActivity().getApplication();
        return connection.deviceProperties.get("INITIALIZED") != null;
    }

    // A comma is replaced by a dot so locale-formatted text parses, for example "12,50" becomes
    // 12.5. Empty or unparsable text gives 0, and so does "1,234.5", which turns into "1.234.5".
    private float readFloat(EditText field)
    {
        float number = 0.0f;
        try
        {
            number = Float.valueOf(field.getText().toString().replace(',', '.'));
        } catch (NumberFormatException e) {
            number = 0.0f;
        }

        return number;
    }

    private void bindViews(View currentView)
    {
        /* Read values from shared connection manager */
        breakDirection = (short) connection.deviceProperties.get("BREAK_DIRECTION");
        // Each cast unboxes a map value, so every key must already hold a Short (or Float for the
        // scale) and a missing key throws; callers only run this when DEVICE_NAME is set or after
        // a read.
        inputType = (short) connection.deviceProperties.get("INPUT_TYPE");
        inputRange = (short) connection.deviceProperties.get("INPUT_RANGE");
        filterLevel = (short) connection.deviceProperties.get("FILTER_LEVEL");
        inputConfiguration = (short) connection.deviceProperties.get("INPUT_CONFIGURATION");
        outputType = (short) connection.deviceProperties.get("OUTPUT_TYPE");
        temperatureUnit = (short) connection.deviceProperties.get("TEMPERATURE_UNIT");
        scaleLow = (float) connection.deviceProperties.get("SCALE_LOW");
        scaleHigh = (float) connection.deviceProperties.get("SCALE_HIGH");

        /* Update UI text display */
        Resources res = getResources();

        /* Input type and input range fields
        * Pick the option lists matching the firmware version */
        if (((char) connection.deviceProperties.get("VERSION")) < 'E')
            options = res.getStringArray(R.array.Input_Type_TTx35_C);
        else
            options = res.getStringArray(R.array.Input_Type_TTx35_D);

        (((TextView) currentView.findViewById(R.id.Input_Type_TextView))).setText(options[inputType]);
        // Types 0 to 3 share one range list, types 4, 5 and 7 each have their own, and type 6 also
        // depends on VERSION. Any other type leaves options as the type list loaded above, and
        // inputRange then indexes that list.
        switch (inputType)
        {
            case 0: case 1: case 2: case 3: options = res.getStringArray(R.array.Input_Range_PT_TTx35); break;
            case 4: options = res.getStringArray(R.array.Input_Range_Nickel_TTx35); break;
            case 5: options = res.getStringArray(R.array.Input_Range_Copper_TTx35); break;
            case 6:
                // VERSION is stored as a char. Anything below 'E' selects the _C list and 'E' or
                // above selects the _D list, the same rule used for the type list.
                if (((char) connection.deviceProperties.get("VERSION")) < 'E')
                    options = res.getStringArray(R.array.Input_Range_Ohms_TTx35_C);
                else
                    options = res.getStringArray(R.array.Input_Range_Ohms_TTx35_D);
                break;
            case 7: options = res.getStringArray(R.array.Input_Range_MOhms_TTx35); break;
        }
        (((TextView) currentView.findViewById(R.id.Input_Range_TextView))).setText(options[inputRange]);

        /* Input configuration field */
        options = res.getStringArray(R.array.Input_Configuration_TTx35);
        (((TextView) currentView.findViewById(R.id.Input_Configuration_TextView))).setText(options[inputConfiguration]);

        /* Filter level field */
        options = res.getStringArray(R.array.Input_Filt_TTx3x);
        (((TextView) currentView.findViewById(R.id.Input_Filter_TextView))).setText(options[filterLevel]);

        /* Break direction and output type field */
        options = res.getStringArray(R.array.Output_Break_TTx3x);
        (((TextView) currentView.findViewById(R.id.Output_Break_TextView))).setText(options[breakDirection]);
        options = res.getStringArray(R.array.Output_Type);
        (((TextView) currentView.findViewById(R.id.Output_Range_TextView))).setText(options[outputType]);

        /* Unit selection field */
        options = res.getStringArray(R.array.Temp_Units_TTx3x);
        (((TextView) currentView.findViewById(R.id.Temp_Units_TextView))).setText(options[temperatureUnit]);

        /* Enable or disable according to input type */
        View unitButton = currentView.findViewById(R.id.Unit_Button);
        TextView unitLabel = (TextView) currentView.findViewById(R.id.Temp_Units_Label);
        // Types 6 and 7 measure resistance, so no temperature unit applies. The unit button is
        // disabled and greyed, and its label is dimmed; any other type re-enables both, because
        // the same views are reused across rebinds.
        if (inputType == 6 || inputType == 7) // Resistance input types
        {
            unitButton.setEnabled(false);
            unitButton.setBackgroundColor(Color.rgb(0xd0, 0xd0, 0xd0));
            unitLabel.setTextColor(Color.GRAY);
        }
        else
        {
            unitButton.setEnabled(true);
            unitButton.setBackgroundColor(Color.WHITE);
            unitLabel.setTextColor(Color.DKGRAY);
        }

        /* Temperature field */
        options = res.getStringArray(R.array.Poll_Units_TTx3x);
        // Sets the unit text beside the zero scale box (i == 0) and the full scale box (i == 1)
        // with the same rule.
        for (int i = 0; i < 2; i++)
        {
            if (i == 0)
                unitLabel = (TextView) currentView.findViewById(R.id.Input_Zero_Unit_Label);
            else
                unitLabel = (TextView) currentView.findViewById(R.id.Input_Full_Unit_Label);

            switch (inputType)
            {
                // Temperature types show the Poll_Units entry at temperatureUnit, and resistance
                // types show the ohms string. A type outside 0 to 7 leaves the label text
                // unchanged.
                case 0: case 1: case 2: case 3: case 4: case 5: unitLabel.setText(options[temperatureUnit]); break;
                case 6: case 7: unitLabel.setText(res.getString(R.string.Unit_Ohms)); break;
            }
        }

        /* Get the ranged values */
        String tempString = String.format(Locale.getDefault(), "%.2f", scaleLow);
        // Two decimals in the device locale, so a comma locale shows "12,50"; readFloat's comma
        // replacement lets that text parse back to 12.5.
        zeroScaleText = (EditText) currentView.findViewById(R.id.Input_Zero_Label);
        zeroScaleText.setText("" + tempString);
        tempString = String.format(Locale.getDefault(), "%.2f", scaleHigh);
        fullScaleText = (EditText) currentView.findViewById(R.id.Input_Full_Label);
        fullScaleText.setText("" + tempString);

        /* Get the output values for the selected output type */
        String zeroText;
        String fullText;
        // Each output type index gets a suffix naming the signal at the zero and full scale
        // points, for example index 2 gives " = 4mA" and " = 20mA". Index 7 shows N/A, and any
        // other index clears both labels.
        switch (outputType)
        {
            case 0:
                zeroText = " = -20mA";
                fullText = " = 20mA";
                break;
            case 1:
                zeroText = " = 0mA";
                fullText = " = 20mA";
                break;
            case 2:
                zeroText = " = 4mA";
                fullText = " = 20mA";
                break;
            case 3:
                zeroText = " = -10V";
                fullText = " = 10V";
                break;
            case 4:
                zeroText = " = 0V";
                fullText = " = 10V";
                break;
            case 5:
                zeroText = " = -5V";
                fullText = " = 5V";
                break;
            case 6:
                zeroText = " = 0V";
                fullText = " = 5V";
                break;
            case 7:
                zeroText = " = N/A";
                fullText = " = N/A";
                break;
            default:
                zeroText = "";
                fullText = "";
                break;
        }

        /* Update output voltage/current values */
        (((TextView) currentView.findViewById(R.id.Output_Zero_Label))).setText(zeroText);
        (((TextView) currentView.findViewById(R.id.Output_Full_Label))).setText(fullText);
    }

    // Works out the allowed limits for the scale boxes from inputType, and from inputRange for
    // type 6, then converts temperature limits from unit index 0 to temperatureUnit and installs
    // clamping focus listeners on both boxes. With commit it also resets the stored scale to that
    // full range, for example type 4 gives -80 to 320 before conversion. The edit box text is not
    // updated here; bindViews does that later.
    private void applyRanges(View currentView, boolean commit)
    {
        /* Get the ranged values */
        float zeroRange = 0.0f;
        float fullRange = 0.0f;
        // Type 6 keeps a zero low limit and takes its high limit from inputRange, for example
        // index 2 gives 0 to 2250. An index outside 0 to 3 leaves 0 to 0. Type 7 gives 0 to 25,
        // and any unknown type gives 0 to 0.
        switch (inputType)
        {
            case 0: case 1: case 2: case 3: zeroRange = -200f; fullRange = 850f; break;
            case 4: zeroRange = -80f; fullRange = 320f; break;
            case 5: zeroRange = -200f; fullRange = 270f; break;
            case 6:
                switch (inputRange)
                {
                    case 0: fullRange = 450f; break;
                    case 1: fullRange = 900f; break;
                    case 2: fullRange = 2250f; break;
                    case 3: fullRange = 4500f; break;
                }
                break;
            case 7: fullRange = 25f; break;
        }

        /* Convert temperature limits into the configured units */
        if (inputType != 6 && inputType != 7)
        {
            // The limits in the switch are expressed in unit index 0; both are converted to the
            // selected unit. Resistance limits skip this step because they carry no temperature
            // unit.
            zeroRange = (float) transfer.convertTemperature(zeroRange, 0, temperatureUnit);
            fullRange = (float) transfer.convertTemperature(fullRange, 0, temperatureUnit);
        }

        /* Get references to the views and set listeners*/
        attachFocusListener((EditText) currentView.findViewById(R.id.Input_Zero_Label), zeroRange, fullRange);
        // Both boxes get the same limits. Each call replaces the earlier listener, so the most
        // recent limits are the ones enforced.
        attachFocusListener((EditText) currentView.findViewById(R.id.Input_Full_Label), zeroRange, fullRange);

        /* Store the scale range values if specified */
        if (commit)
        {
            // Only onActivityResult passes commit as true, after a type, range or unit change.
            // onCreateView, onResume and Read_Config pass false so the stored scale stays as it
            // is.
            scaleLow = zeroRange;
            scaleHigh = fullRange;
            connection.deviceProperties.put("SCALE_LOW", scaleLow);
            connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
        }
    }

    // The limits are captured when the listener is attached. Example with limits -200 to 850:
    // typing 900 and leaving the box sets the text to "850.0", saveScale stores 850, the device is
    // written if allowed, and the views are rebound, which shows "850.00".
    private void attachFocusListener(final EditText editText, final float min, final float max)
    {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                float limitMin = min;
                float limitMax = max;
                if (!hasFocus)
                {
                    float value = readFloat(editText);
                    // Comparison uses the parsed value, so unparsable text counts as 0. With
                    // limits 0 to 25, an emptied box is not clamped and keeps its empty text,
                    // saveScale stores 0, and the rebind shows "0.00".
                    if (value < limitMin)
                        editText.setText(Float.toString(limitMin));

                    if (value > limitMax)
                        editText.setText(Float.toString(limitMax));

                    /* Save the new configuration values */
                    saveScale();

                    /* Apply changes */
                    if (!focusSuppressed && connection.deviceProperties.get("DEVICE_NAME") != null)
                    {
                        // Written only when not suppressed and a device is connected, and the
                        // outcome is broadcast. Rebinding afterwards is skipped while paused.
                        if (transfer.writeConfig())
                            broadcastStatus(getResources().getString(R.string.Config_Success));
                        else
                            broadcastStatus(getResources().getString(R.string.Config_Fail));
                    }

                    /* Update the UI to reflect any changes */
                    if (!paused)
                        bindViews(getView());
                }
            }
        });
    }

    // The flag is set before focus is cleared and reset to false afterwards, so any focus-loss
    // handling run by clearFocus sees the given value. With true, a pending edit is clamped and
    // saved but not written; with false, it is also written to the device.
    private void setFocusSuppressed(boolean suppressed)
    {
        /* Get a reference to the edit text child views */
        zeroScaleText = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        fullScaleText = (EditText) getView().findViewById(R.id.Input_Full_Label);

        /* Clear focus from any edit text boxes */
        focusSuppressed = suppressed;
        zeroScaleText.clearFocus();
        fullScaleText.clearFocus();
        focusSuppressed = false;
    }

    // Called for every touch event on an option button, and it first clears focus from both scale
    // boxes. It gives press feedback and returns true only for a release inside the button. getX
    // and getY are relative to the view, so adding its left and top puts the point in parent
    // coordinates like the bounds. Example: bounds 100,50 to 300,90 and a touch at 150,20 gives
    // 250,70, which is inside.
    private boolean handleButtonTouch(View currentView, MotionEvent motionEvent)
    {
        boolean clicked = false;

        /* Make sure any edit texts have lost focus */
        setFocusSuppressed(true);

        /* Get tapped action */
        int action = motionEvent.getActionMasked();

        /* Obtain the bounds for the button */
        Rect viewBounds = new Rect(currentView.getLeft(), currentView.getTop(), currentView.getRight(), currentView.getBottom());

        /* Look for button release */
        switch (action)
        {
            // The button is highlighted while pressed.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                currentView.setBackgroundColor(0xff33ccff);
                break;
            // Release restores white and decides the click by hit test, so lifting outside the
            // button does nothing.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                {
                    currentView.setBackgroundColor(Color.WHITE);

                    /* Take the button view offset into account */
                    int posX = currentView.getLeft() + (int)motionEvent.getX();
                    int posY = currentView.getTop() + (int)motionEvent.getY();

                    /* Only perform hit testing on button release */
                    clicked = viewBounds.contains(posX, posY);
                }
                break;
            // Dragging outside removes the highlight; dragging back in does not restore it.
            case MotionEvent.ACTION_MOVE:
                {
                    /* Take the button view offset into account */
                    int posX = currentView.getLeft() + (int) motionEvent.getX();
                    int posY = currentView.getTop() + (int) motionEvent.getY();
                    if (!viewBounds.contains(posX, posY))
                        currentView.setBackgroundColor(Color.WHITE);
                }
                break;
            // A cancelled gesture only restores the background and never counts as a click.
            case MotionEvent.ACTION_CANCEL:
                currentView.setBackgroundColor(Color.WHITE);
                break;
        }

        return clicked;
    }

    // Sends the status text as the STATUS extra of an app-specific broadcast action; displaying it
    // is left to whichever receiver handles that action.
    private void broadcastStatus(String msg)
    {
        /* Display configuration status to the user */
        Intent statusIntent = new Intent("com.galtatec.intent.STATUS");
        statusIntent.putExtra("STATUS", msg);
        getActivity().sendBroadcast(statusIntent);
    }
    /* Perform the fragment's UI setup */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        /* Inflate the device configuration layout */
        final View currentView = inflater.inflate(R.layout.fragment_tt335_config, container, false);

        /* Bind to and show returned values */
        if (connection.deviceProperties.get("DEVICE_NAME") != null)
        {
            // Views are filled only when a device is connected, because bindViews needs the map
            // keys. Passing false installs the limits without changing the stored scale.
            bindViews(currentView);
            applyRanges(currentView, false);
        }

        /* Input type configuration */
        View inputTypeLabel = currentView.findViewById(R.id.Input_Type_Button);
        // Each option button uses a touch listener so handleButtonTouch can provide the highlight
        // and the release hit test. performClick keeps the click behaviour, and returning true
        // consumes the whole gesture. The request code passed here selects the branch in
        // onActivityResult: 0 type, 1 range, 2 configuration, 3 filter, 4 break, 5 output type, 6
        // unit.
        inputTypeLabel.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (handleButtonTouch(v, event))
                {
                    v.performClick();
                    // StringListId names the list resource, SelectedItem the current index and
                    // Header the title; onActivityResult reads the chosen index back from the
                    // ReturnSelected extra.
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    // Uses the same VERSION rule as bindViews so the picker lists the same names
                    // the screen shows.
                    if (((char) connection.deviceProperties.get("VERSION")) < 'E')
                        intent.putExtra("StringListId", R.array.Input_Type_TTx35_C);
                    else
                        intent.putExtra("StringListId", R.array.Input_Type_TTx35_D);
                    intent.putExtra("SelectedItem", (int) inputType);
                    intent.putExtra("Header", "Input Type Options");
                    startActivityForResult(intent, 0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        /* Input range configuration */
        View inputRangeLabel = currentView.findViewById(R.id.Input_Range_Button);
        inputRangeLabel.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (handleButtonTouch(v, event))
                {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    // Uses the same type-to-list mapping as bindViews. An unknown type passes 0 as
                    // the list id.
                    switch (inputType)
                    {
                        case 0: case 1: case 2: case 3: intent.putExtra("StringListId", R.array.Input_Range_PT_TTx35); break;
                        case 4: intent.putExtra("StringListId", R.array.Input_Range_Nickel_TTx35); break;
                        case 5: intent.putExtra("StringListId", R.array.Input_Range_Copper_TTx35); break;
                        case 6:
                            if (((char) connection.deviceProperties.get("VERSION")) < 'E')
                                intent.putExtra("StringListId", R.array.Input_Range_Ohms_TTx35_C);
                            else
                                intent.putExtra("StringListId", R.array.Input_Range_Ohms_TTx35_D);
                            break;
                        case 7: intent.putExtra("StringListId", R.array.Input_Range_MOhms_TTx35); break;
                        default: intent.putExtra("StringListId", 0); break;
                    }
                    intent.putExtra("SelectedItem", (int) inputRange);
                    intent.putExtra("Header", "Input Range Options");
                    startActivityForResult(intent, 1);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        /* Input configuration */
        View inputConfigLabel = currentView.findViewById(R.id.Input_Configuration_Button);
        inputConfigLabel.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (handleButtonTouch(v, event))
                {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Configuration_TTx35);
                    intent.putExtra("SelectedItem", (int) inputConfiguration);
                    intent.putExtra("Header", "Input Configuration Options");
                    startActivityForResult(intent, 2);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        /* Filter level setting */
        View filterLevelLabel = currentView.findViewById(R.id.Input_Filter_Button);
        filterLevelLabel.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (handleButtonTouch(v, event))
                {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Input_Filt_TTx3x);
                    intent.putExtra("SelectedItem", (int) filterLevel);
                    intent.putExtra("Header", "Filter Options");
                    startActivityForResult(intent, 3);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        /* Output break setting */
        View outputBreakLabel = currentView.findViewById(R.id.Output_Break_Button);
        outputBreakLabel.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (handleButtonTouch(v, event))
                {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Output_Break_TTx3x);
                    intent.putExtra("SelectedItem", (int) breakDirection);
                    intent.putExtra("Header", "Break Direction Options");
                    startActivityForResult(intent, 4);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        /* Output type setting */
        View outputTypeLabel = currentView.findViewById(R.id.Output_Range_Button);
        outputTypeLabel.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (handleButtonTouch(v, event))
                {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Output_Type);
                    intent.putExtra("SelectedItem", (int) outputType);
                    intent.putExtra("Header", "Output Type Options");
                    startActivityForResult(intent, 5);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        /* Temperature unit setting */
        View tempUnitLabel = currentView.findViewById(R.id.Unit_Button);
        // Android does not call an OnTouchListener on a disabled view, so this picker cannot open
        // while bindViews has disabled the unit button for resistance types.
        tempUnitLabel.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (handleButtonTouch(v, event))
                {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Temp_Units_TTx3x);
                    intent.putExtra("SelectedItem", (int) temperatureUnit);
                    intent.putExtra("Header", "Temperature Unit Options");
                    startActivityForResult(intent, 6);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        (currentView.findViewById(R.id.Read_Config)).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Reloads the configuration into the map, then refreshes the views and limits
                    // without resetting the scale.
                    transfer.readConfig();
                    bindViews(currentView);
                    applyRanges(currentView, false);
                    broadcastStatus(getResources().getString(R.string.Read_Success));
                }
            });

        (currentView.findViewById(R.id.Write_Config)).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Clears focus with suppression first so a pending scale edit is clamped and
                    // saved into the map without its own write; the single write below then sends
                    // everything.
                    setFocusSuppressed(true);
                    if (transfer.writeConfig())
                        broadcastStatus(getResources().getString(R.string.Config_Success));
                    else
                        broadcastStatus(getResources().getString(R.string.Config_Fail));
                }
            });

        return currentView;
    }

    /* Process dialog values and update device */
    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data)
    {
        super.onActivityResult(reqCode, resCode, data);
        // A cancelled picker changes nothing and writes nothing.
        if (resCode == Activity.RESULT_OK)
        {
            if (reqCode == 0)
            {
                // Range positions belong to type-specific lists, so an actual type change resets
                // the range to 0; choosing the same type keeps it. Either way the scale is reset
                // to the type's full range, for example switching 0 to 4 sets -80 to 320 before
                // unit conversion.
                short prevType = inputType;
                inputType = (short)data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("INPUT_TYPE", inputType);

                /* Changing type directly applies correct range */
                if (prevType != inputType)
                {
                    inputRange = 0;
                    connection.deviceProperties.put("INPUT_RANGE", inputRange);
                }
                applyRanges(getView(), true);
            }
            if (reqCode == 1)
            {
                // A range change also resets the scale to the full allowed range; only type 6 has
                // limits that depend on the range.
                inputRange = (short)data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("INPUT_RANGE", inputRange);
                applyRanges(getView(), true);
            }
            if (reqCode == 2)
            {
                inputConfiguration = (short)data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("INPUT_CONFIGURATION", inputConfiguration);
            }
            if (reqCode == 3)
            {
                filterLevel = (short)data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("FILTER_LEVEL", filterLevel);
            }
            if (reqCode == 4)
            {
                breakDirection = (short)data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("BREAK_DIRECTION", breakDirection);
            }
            if (reqCode == 5)
            {
                outputType = (short)data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("OUTPUT_TYPE", outputType);
            }
            if (reqCode == 6)
            {
                // applyRanges first resets the stored scale to the full range in the new unit. For
                // temperature types that reset is then replaced: the boxes still show the old
                // unit's text, because applyRanges does not touch them, so those values are
                // converted from the previous unit to the new one and stored.
                short prevUnit = temperatureUnit;
                temperatureUnit = (short)data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("TEMPERATURE_UNIT", temperatureUnit);

                /* Changing the unit applies appropriate range automatically */
                applyRanges(getView(), true);

                /* Only correct calibration points for temperature */
                if (inputType != 6 && inputType != 7)
                {
                    /* Update scaling to a new reference */
                    zeroScaleText = (EditText) getView().findViewById(R.id.Input_Zero_Label);
                    fullScaleText = (EditText) getView().findViewById(R.id.Input_Full_Label);
                    double tempLow = transfer.convertTemperature(readFloat(zeroScaleText), prevUnit, temperatureUnit);
                    double tempHigh = transfer.convertTemperature(readFloat(fullScaleText), prevUnit, temperatureUnit);
                    scaleLow = (float) tempLow;
                    scaleHigh = (float) tempHigh;
                    connection.deviceProperties.put("SCALE_LOW", scaleLow);
                    connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
                }
            }
            // After any accepted choice the views are rebuilt from the fields, then the full
            // configuration is written and the result broadcast.
            bindViews(getView());

            /* Display communication status */
            if (transfer.writeConfig())
                broadcastStatus(getResources().getString(R.string.Config_Success));
            else
                broadcastStatus(getResources().getString(R.string.Config_Fail));
        }
    }

    // connection must be set here, because onCreateView uses it before anything else assigns it.
    // The INITIALIZED key lives in the application-wide map, so only the first instance per
    // process reads the device, records VERSION and writes the output command.
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        /* Include fragment-specific menu items */
        setHasOptionsMenu(true);

        /* Get reference to shared connection manager */
        connection = (ConnectionManager)getActivity().getApplication();

        /* First-time initialization */
        if (!isInitialized())
        {
            /* Get current configuration of selected device */
            transfer.readConfig();

            /* Indicate this view is already initialized and cached */
            connection.deviceProperties.put("INITIALIZED", true);

            /* Obtain the current firmware version and store */
            ByteBuffer versionReturned = connection.readFirmwareNumberCommand();
            // The order must be set before getChar, which reads the two bytes at offsets 11 and 12
            // as one char with the lower byte first; the absolute read does not move the buffer
            // position.
            versionReturned.order(ByteOrder.LITTLE_ENDIAN);
            connection.deviceProperties.put("VERSION", versionReturned.getChar(11));

            /* Output starts out at 0 */
            connection.writeOutputCommand(false, 0);
        }
    }

    // Runs after onCreateView, so getView() is available for the window token used to hide the
    // keyboard.
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        /* Do not open up the virtual keyboard at startup */
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    // When a resumed fragment stops being visible, focus is cleared with suppression off, so an
    // edited scale is clamped, saved and written to the device.
    @Override
    public void setUserVisibleHint(boolean visible)
    {
        super.setUserVisibleHint(visible);

        /* Persist edited data when the fragment is hidden */
        if (isResumed() && !visible)
            setFocusSuppressed(false);
    }

    // Leaves the screen when no device is connected. Otherwise it refreshes the views and limits
    // with focusSuppressed held true, so any focus-loss handling during the refresh skips the
    // device write.
    @Override
    public void onResume()
    {
        super.onResume();
        paused = false;

        /* Refresh the contents if user is still connected to a device */
        if (connection.deviceProperties.get("DEVICE_NAME") == null)
            NavUtils.navigateUpFromSameTask(getActivity());
        else
        {
            /* Refresh the views without writing to the device */
            focusSuppressed = true;
            bindViews(getView());
            applyRanges(getView(), false);
            focusSuppressed = false;
        }
    }

    // Setting paused stops the focus listener from rebinding views until onResume clears it.
    @Override
    public void onPause()
    {
        super.onPause();
        paused = true;
    }
}
