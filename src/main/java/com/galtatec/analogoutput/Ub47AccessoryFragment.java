/*
 * Edits the configuration of a temperature-input module with an optional alarm carrier. The
 * application-wide deviceProperties map is the store that sits between the views and the device
 * codec. Values flow from the map into the views in refreshViews, and back into the map through
 * saveEditValues when an edit box loses focus. They reach the device, or come from it, through the
 * static TemperatureModuleCodec's requestConfig and sendConfig. Option rows open
 * ActivityCustomList, and onActivityResult applies the returned index by request code and then
 * redraws. Device replies arrive as DATAUPDATE broadcasts, heard only between onResume and
 * onPause; each read or write arms a 1500 ms timeout that reports an error unless a reply cancels
 * it first.
 */
package com.galtatec.analogoutput;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.util.Locale;

/**
 * Every value is held twice, in the fields below and in connection.deviceProperties. refreshViews
 * copies the map into the fields and views, so the map is what counts whenever the screen redraws.
 */
public class Ub47AccessoryFragment extends Fragment {
    /**
     * Created along with the fragment, so it posts to the looper of the constructing thread; it is
     * used only to schedule and cancel timeoutRunnable.
     */
    private final Handler handler = new Handler();

    /**
     * The Application object cast to ConnectionManager. Its deviceProperties map holds boxed
     * values under string keys such as SCALE_LOW, and every screen shares it. Assigned in onCreate
     * and again in isInitialized.
     */
    private ConnectionManager connection;
    /**
     * Static, so every instance of this fragment shares one codec for loading defaults, building
     * requests and parsing replies.
     */
    public static final TemperatureModuleCodec converter = new TemperatureModuleCodec();

    /**
     * Static, so all instances share it. It is true from onPause until onResume, and while it is
     * set the focus-loss listeners save values without redrawing.
     */
    private static boolean paused = false;
    /**
     * Static and shared. clearEditFocus sets it to its argument while it clears focus, and
     * onResume holds it true during its redraw; both reset it to false afterwards.
     */
    private static boolean updating = false;
    /**
     * Lets onPause unregister statusReceiver only after onResume registered it. Unregistering a
     * receiver that is not registered throws IllegalArgumentException.
     */
    private boolean receiverRegistered = false;

    /**
     * Scratch array reused for each string-array lookup in refreshViews.
     */
    private String[] options;
    /**
     * Index into the input type string array and into the limit tables in applyScaleToViews and
     * onActivityResult. It is stored under INPUT_TYPE as a Byte.
     */
    private byte inputType = 0;
    private byte filterLevel = 0;
    private int zeroInt1 = 0;
    private int zeroInt2 = 0;
    /**
     * View references cached by saveEditValues, clearEditFocus and refreshViews. The focus
     * listeners compare the edited box against these by identity to decide when to sync the volt
     * and current boxes.
     */
    private EditText inputZeroEdit;
    private EditText inputFullEdit;
    private EditText outputZeroEdit;
    private EditText outputFullEdit;
    private EditText outputZeroCurrentEdit;
    private EditText outputFullCurrentEdit;
    private EditText tagNameEdit;
    /**
     * Mirrors of the SETPOINT and DEADBAND entries. A unit change in onActivityResult converts the
     * map entries for these together with the carrier alarm values.
     */
    private float setpoint = 0;
    private float deadband = 0;
    private float scaleLow = 0;
    private float scaleHigh = 0;
    private float scaleOutLow = 0;
    private float scaleOutHigh = 0;
    /**
     * Index into the unit string arrays, and the target unit passed to
     * converter.convertTemperature. Index 1 is the only value that triggers the 9/5 and 5/9
     * deadband scaling.
     */
    private short temperatureUnit = 0;
    private short breakDirection = 0;
    private String tagName = "";
    private String firmware = "";

    /**
     * Index into Output_Type_UBTA, stored under OUTPUT_TYPE_UBTA. It picks the volt limits in
     * applyScaleToViews and the output scale in onActivityResult.
     */
    private byte outputType = 0;

    /* UBTA fields */
    private boolean carrierAttached = false;
    /**
     * After refreshViews this holds the 1-based code stored under TA1_TYPE, where 0 means no type
     * is chosen. The list dialog works with 0-based indices, so code and index differ by one.
     */
    private byte alarm1Type = 0;
    /**
     * Set to 1 when the alarm 1 break switch is on and 0 when it is off; stored as a Byte under
     * TA1_REVERSE.
     */
    private byte alarm1Reverse = 0;
    private float setpoint1Lo = 0;
    private float setpoint1Hi = 0;
    private float deadband1Lo = 0;
    private float deadband1Hi = 0;
    private byte alarm2Type = 0;
    private byte alarm2Reverse = 0;
    private float setpoint2Lo = 0;
    private float setpoint2Hi = 0;
    private float deadband2Lo = 0;
    private float deadband2Hi = 0;

    /**
     * Assigned by saveEditValues, clearEditFocus and refreshViews. setAlarmFieldsEnabled and the
     * unit-change branch of onActivityResult read them, so one of those methods must have run
     * first or these are null.
     */
    private EditText setpoint1LoEdit;
    private EditText setpoint1HiEdit;
    private EditText deadband1LoEdit;
    private EditText deadband1HiEdit;
    private EditText setpoint2LoEdit;
    private EditText setpoint2HiEdit;
    private EditText deadband2LoEdit;
    private EditText deadband2HiEdit;

    /**
     * refreshViews also assigns the break switches before it calls setAlarmFieldsEnabled. This
     * keeps them set even when refreshViews runs from onCreateView ahead of that method's own
     * lookups.
     */
    private Switch carrierSwitch;
    private Switch alarm1BreakSwitch;
    private Switch alarm2BreakSwitch;

    /**
     * Copies every numeric box and the tag name from the current view into the fields and into
     * deviceProperties. Each box goes through readFloat, so empty or unparseable text is stored as
     * 0. getView() must be non-null, so this works only while the view exists; the focus-loss
     * listeners call it.
     */
    private void saveEditValues() {
        inputZeroEdit = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        inputFullEdit = (EditText) getView().findViewById(R.id.Input_Full_Label);
        outputZeroEdit = (EditText) getView().findViewById(R.id.Output_Zero_Label);
        outputFullEdit = (EditText) getView().findViewById(R.id.Output_Full_Label);
        outputZeroCurrentEdit = (EditText) getView().findViewById(R.id.Output_Zero_Current);
        outputFullCurrentEdit = (EditText) getView().findViewById(R.id.Output_Full_Current);
        tagNameEdit = (EditText) getView().findViewById(R.id.TagName_EditBox);

        // The boxes may show a decimal comma from the default locale; readFloat turns it into a
        // dot before parsing.
        scaleLow = readFloat(inputZeroEdit);
        scaleHigh = readFloat(inputFullEdit);
        scaleOutLow = readFloat(outputZeroEdit);
        scaleOutHigh = readFloat(outputFullEdit);
        tagName = tagNameEdit.getText().toString();

        connection.deviceProperties.put("SCALE_LOW", scaleLow);
        connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
        connection.deviceProperties.put("SCALE_OUT_LOW", scaleOutLow);
        connection.deviceProperties.put("SCALE_OUT_HIGH", scaleOutHigh);
        connection.deviceProperties.put("TAGNAME", tagName);

        /* UBTA fields *************************************************************************/
        setpoint1LoEdit = (EditText) getView().findViewById(R.id.Setpoint1Lo_EditBox);
        setpoint1HiEdit = (EditText) getView().findViewById(R.id.Setpoint1Hi_EditBox);
        deadband1LoEdit = (EditText) getView().findViewById(R.id.Deadband1Lo_EditBox);
        deadband1HiEdit = (EditText) getView().findViewById(R.id.Deadband1Hi_EditBox);
        setpoint2LoEdit = (EditText) getView().findViewById(R.id.Setpoint2Lo_EditBox);
        setpoint2HiEdit = (EditText) getView().findViewById(R.id.Setpoint2Hi_EditBox);
        deadband2LoEdit = (EditText) getView().findViewById(R.id.Deadband2Lo_EditBox);
        deadband2HiEdit = (EditText) getView().findViewById(R.id.Deadband2Hi_EditBox);

        setpoint1Lo = readFloat(setpoint1LoEdit);
        setpoint1Hi = readFloat(setpoint1HiEdit);
        deadband1Lo = readFloat(deadband1LoEdit);
        deadband1Hi = readFloat(deadband1HiEdit);
        setpoint2Lo = readFloat(setpoint2LoEdit);
        setpoint2Hi = readFloat(setpoint2HiEdit);
        deadband2Lo = readFloat(deadband2LoEdit);
        deadband2Hi = readFloat(deadband2HiEdit);

        // Alarm values are stored in the unit currently shown. The unit change in onActivityResult
        // converts setpoints as absolute temperatures and deadbands as differences.
        connection.deviceProperties.put("TA1_SETPOINT_LO", setpoint1Lo);
        connection.deviceProperties.put("TA1_SETPOINT_HI", setpoint1Hi);
        connection.deviceProperties.put("TA1_DEADBAND_LO", deadband1Lo);
        connection.deviceProperties.put("TA1_DEADBAND_HI", deadband1Hi);

        connection.deviceProperties.put("TA2_SETPOINT_LO", setpoint2Lo);
        connection.deviceProperties.put("TA2_SETPOINT_HI", setpoint2Hi);
        connection.deviceProperties.put("TA2_DEADBAND_LO", deadband2Lo);
        connection.deviceProperties.put("TA2_DEADBAND_HI", deadband2Hi);
    }

    /**
     * Refreshes connection as a side effect. INITIALIZED lives in the application-wide map, so it
     * stays set across fragment instances for the life of the process; only its presence is
     * checked, not its value.
     */
    private boolean isInitialized() {
        connection = ((ConnectionManager)getActivity().getApplication());
        if (connection.deviceProperties.get("INITIALIZED")!= null) return true;
        else return false;
    }

    /**
     * Replaces every comma with a dot and parses the result, so "12,5" reads as 12.5. Empty or
     * unparseable text returns 0 rather than throwing, so a cleared box counts as 0 and the
     * caller's range then clamps it.
     */
    private float readFloat(EditText text) {
        float value = 0;
        try {
            value = Float.valueOf(text.getText().toString().replace(',', '.'));
        } catch (NumberFormatException e) {
        }
        return value;
    }

    /**
     * Enables and dims one alarm's Lo pair, Hi pair and break switch according to its stored type
     * code. Code 1 enables only the Hi setpoint and deadband, 2 only the Lo pair, 3 both pairs,
     * and 4 disables everything including the break switch. Disabled items are drawn at half
     * alpha. Any other code, including 0 for no selection, and any alarm number other than 1 or 2
     * leave the views unchanged.
     */
    private void setAlarmFieldsEnabled(int type, int alarmNum) {
        switch (alarmNum) {
            case 1:
                switch (type) {
                    case 1:
                        setpoint1LoEdit.setEnabled(false);
                        deadband1LoEdit.setEnabled(false);
                        setpoint1HiEdit.setEnabled(true);
                        deadband1HiEdit.setEnabled(true);
                        alarm1BreakSwitch.setEnabled(true);

                        setpoint1LoEdit.setAlpha(0.5f);
                        deadband1LoEdit.setAlpha(0.5f);
                        setpoint1HiEdit.setAlpha(1);
                        deadband1HiEdit.setAlpha(1);
                        alarm1BreakSwitch.setAlpha(1);

                        break;
                    case 2:
                        setpoint1LoEdit.setEnabled(true);
                        deadband1LoEdit.setEnabled(true);
                        setpoint1HiEdit.setEnabled(false);
                        deadband1HiEdit.setEnabled(false);
                        alarm1BreakSwitch.setEnabled(true);

                        setpoint1LoEdit.setAlpha(1);
                        deadband1LoEdit.setAlpha(1);
                        setpoint1HiEdit.setAlpha(0.5f);
                        deadband1HiEdit.setAlpha(0.5f);
                        alarm1BreakSwitch.setAlpha(1);

                        break;
                    case 3:
                        setpoint1LoEdit.setEnabled(true);
                        deadband1LoEdit.setEnabled(true);
                        setpoint1HiEdit.setEnabled(true);
                        deadband1HiEdit.setEnabled(true);
                        alarm1BreakSwitch.setEnabled(true);

                        setpoint1LoEdit.setAlpha(1);
                        deadband1LoEdit.setAlpha(1);
                        setpoint1HiEdit.setAlpha(1);
                        deadband1HiEdit.setAlpha(1);
                        alarm1BreakSwitch.setAlpha(1);

                        break;
                    case 4:
                        setpoint1LoEdit.setEnabled(false);
                        deadband1LoEdit.setEnabled(false);
                        setpoint1HiEdit.setEnabled(false);
                        deadband1HiEdit.setEnabled(false);
                        alarm1BreakSwitch.setEnabled(false);

                        setpoint1LoEdit.setAlpha(0.5f);
                        deadband1LoEdit.setAlpha(0.5f);
                        setpoint1HiEdit.setAlpha(0.5f);
                        deadband1HiEdit.setAlpha(0.5f);
                        alarm1BreakSwitch.setAlpha(0.5f);

                        break;
                    default:
                        break;
                }
                break;
            // Same code-to-field mapping as alarm 1, applied to the alarm 2 views.
            case 2:
                switch (type) {
                    case 1:
                        setpoint2LoEdit.setEnabled(false);
                        deadband2LoEdit.setEnabled(false);
                        setpoint2HiEdit.setEnabled(true);
                        deadband2HiEdit.setEnabled(true);
                        alarm2BreakSwitch.setEnabled(true);

                        setpoint2LoEdit.setAlpha(0.5f);
                        deadband2LoEdit.setAlpha(0.5f);
                        setpoint2HiEdit.setAlpha(1);
                        deadband2HiEdit.setAlpha(1);
                        alarm2BreakSwitch.setAlpha(1);

                        break;
                    case 2:
                        setpoint2LoEdit.setEnabled(true);
                        deadband2LoEdit.setEnabled(true);
                        setpoint2HiEdit.setEnabled(false);
                        deadband2HiEdit.setEnabled(false);
                        alarm2BreakSwitch.setEnabled(true);

                        setpoint2LoEdit.setAlpha(1);
                        deadband2LoEdit.setAlpha(1);
                        setpoint2HiEdit.setAlpha(0.5f);
                        deadband2HiEdit.setAlpha(0.5f);
                        alarm2BreakSwitch.setAlpha(1);

                        break;
                    case 3:
                        setpoint2LoEdit.setEnabled(true);
                        deadband2LoEdit.setEnabled(true);
                        setpoint2HiEdit.setEnabled(true);
                        deadband2HiEdit.setEnabled(true);
                        alarm2BreakSwitch.setEnabled(true);

                        setpoint2LoEdit.setAlpha(1);
                        deadband2LoEdit.setAlpha(1);
                        setpoint2HiEdit.setAlpha(1);
                        deadband2HiEdit.setAlpha(1);
                        alarm2BreakSwitch.setAlpha(1);

                        break;
                    case 4:
                        setpoint2LoEdit.setEnabled(false);
                        deadband2LoEdit.setEnabled(false);
                        setpoint2HiEdit.setEnabled(false);
                        deadband2HiEdit.setEnabled(false);
                        alarm2BreakSwitch.setEnabled(false);

                        setpoint2LoEdit.setAlpha(0.5f);
                        deadband2LoEdit.setAlpha(0.5f);
                        setpoint2HiEdit.setAlpha(0.5f);
                        deadband2HiEdit.setAlpha(0.5f);
                        alarm2BreakSwitch.setAlpha(0.5f);

                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Computes the allowed range of every numeric box from the input type, temperature unit and
     * output type, then installs a focus-loss clamp on each box in v. Temperature limits start as
     * a table in unit 0, are converted to the shown unit, and are widened by 10% of their span on
     * both sides. With updateDevice true, the widened limits also become SCALE_LOW and SCALE_HIGH.
     * A view keeps only one focus listener, so a rerun replaces the earlier clamps.
     */
    private void applyScaleToViews(View v, boolean updateDevice) {
        // Margin fraction: each temperature limit moves outward by K times the span.
        final float K = 0.1f;
        // The initial -200 is the lower limit for input types 1 and 5, which set only max1.
        float min1 = -200, max1, min2, max2;
        float dbMin, dbMax;

        // Set acceptable scaled inputs
        switch (inputType) {
            case 0:
                min1 = -210;
                max1 = 760;
                break;
            case 1:
                max1 = 1372;
                break;
            case 2:
                min1 = -260;
                max1 = 400;
                break;
            case 3:
                max1 = 1768;
                min1 = -50;
                break;
            case 4:
                max1 = 1768;
                min1 = -50;
                break;
            case 5:
                max1 = 1000;
                break;
            // An unknown input type gives equal limits, so the span is 0. Every temperature range
            // then collapses to a single converted value, and the deadband range becomes 0 to 0.
            default:
                min1 = 0;
                max1 = 0;
                break;
        }
        // Convert the limits to the selected temperature unit
        min1 = (float) converter.convertTemperature(min1, 0, temperatureUnit);
        max1 = (float) converter.convertTemperature(max1, 0, temperatureUnit);

        // Example with converted limits of -210 and 760: the span is 970 and the margin 97, so the
        // temperature boxes accept -307 to 857 and the deadbands 0 to 1067.
        float spanLogic = max1 - min1;
        float marginLogic = K * spanLogic;

        min1 = min1 - marginLogic;
        max1 = max1 + marginLogic;
        // Deadbands are differences, so their bounds do not depend on where the input range sits,
        // only on its size.
        dbMax = spanLogic + marginLogic; // deadband max
        dbMin = 0;

        // ---- Input range edits (degrees)
        EditText inputZeroEdit = (EditText) v.findViewById(R.id.Input_Zero_Label);
        EditText inputFullEdit = (EditText) v.findViewById(R.id.Input_Full_Label);

        addRangeCheck(inputZeroEdit, min1, max1);
        addRangeCheck(inputFullEdit, min1, max1);

        // Runs after an input type or unit change so the stored scale follows the new limits.
        // onActivityResult then overwrites these values in both of those branches.
        if (updateDevice) {
            scaleLow = min1;
            scaleHigh = max1;
            connection.deviceProperties.put("SCALE_LOW", scaleLow);
            connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
        }

        addRangeCheck((EditText) v.findViewById(R.id.Input_Zero_Label), min1, max1);
        addRangeCheck((EditText) v.findViewById(R.id.Input_Full_Label), min1, max1);

        // ---- Setpoints (degrees)
        addRangeCheck((EditText) v.findViewById(R.id.Setpoint1Lo_EditBox), min1, max1);
        addRangeCheck((EditText) v.findViewById(R.id.Setpoint1Hi_EditBox), min1, max1);

        addRangeCheck((EditText) v.findViewById(R.id.Deadband1Lo_EditBox), dbMin, dbMax);
        addRangeCheck((EditText) v.findViewById(R.id.Deadband1Hi_EditBox), dbMin, dbMax);

        addRangeCheck((EditText) v.findViewById(R.id.Setpoint2Lo_EditBox), min1, max1);
        addRangeCheck((EditText) v.findViewById(R.id.Setpoint2Hi_EditBox), min1, max1);

        addRangeCheck((EditText) v.findViewById(R.id.Deadband2Lo_EditBox), dbMin, dbMax);
        addRangeCheck((EditText) v.findViewById(R.id.Deadband2Hi_EditBox), dbMin, dbMax);

        // ---- Output range edits (volts / current)
        // Base range by output type; unknown types keep the input range
        min2 = min1;
        max2 = max1;
        switch (outputType) {
            case 0:
                min2 = 0;
                max2 = 5.0f;
                break;
            case 1:
                min2 = 0;
                max2 = 5.0f;
                break;
            case 2:
                min2 = 1;
                max2 = 5.0f;
                break;
            default:
                break;
        }

// Apply tolerance to OUTPUT limits (volts)
        float outV = 0.1f * (max2 - min2); // 10% tolerance
        switch (outputType) {
            case 0:
                max2 = max2 + outV;
                min2 = 0;
                break;
            case 1:
                max2 = max2 + outV;
                min2 = 0;
                break;
            case 2:
                min2 = min2 - outV;
                max2 = max2 + outV;
                break;
            default:
                break;
        }

// Apply same output range to volt/current boxes
        EditText outputZeroEdit = (EditText) v.findViewById(R.id.Output_Zero_Label);
        EditText outputFullEdit = (EditText) v.findViewById(R.id.Output_Full_Label);

        addRangeCheck(outputZeroEdit, min2, max2);
        addRangeCheck(outputFullEdit, min2, max2);

// Current upper limit is four times the volt limit
        EditText outputZeroCurrentEdit = (EditText) v.findViewById(R.id.Output_Zero_Current);
        EditText outputFullCurrentEdit = (EditText) v.findViewById(R.id.Output_Full_Current);

        // Worked limits: 0 to 22 for output types 0 and 1, and 2.4 to 21.6 for type 2. The focus
        // listeners and refreshViews use the same factor of 4 between volt and current boxes.
        addRangeCheck(outputZeroCurrentEdit, 4.0f * min2, 4.0f * max2);
        addRangeCheck(outputFullCurrentEdit, 4.0f * min2, 4.0f * max2);
        // ---- Tag name
        addOptionalRangeCheck((EditText) v.findViewById(R.id.TagName_EditBox), 0, 0, false);
    }

    /**
     * Replaces the box's focus listener. When focus leaves, the new listener clamps the value to
     * min..max and keeps the volt and current pairs consistent. It then saves every field to
     * deviceProperties and redraws unless the fragment is paused. Float.toString writes the
     * clamped value with a dot whatever the locale.
     */
    private void addRangeCheck(final EditText edit, final float min, final float max) {
        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Parsed once before any rewrite. Unparseable text reads as 0, so when min is
                    // 0.6 a cleared box becomes 0.6.
                    float value = readFloat(edit);
                    if (value < min) edit.setText(Float.toString(min));
                    if (value > max) edit.setText(Float.toString(max));

                    // These identity tests match only when the cached fields were last looked up
                    // from the same view this listener sits on. Editing either volt box rewrites
                    // both current boxes as volts times 4, so 5 V gives 20.0.
                    if (edit == outputZeroEdit || edit == outputFullEdit) {
                        outputZeroCurrentEdit.setText(Float.toString(readFloat(outputZeroEdit) * 4));
                        outputFullCurrentEdit.setText(Float.toString(readFloat(outputFullEdit) * 4));
                    }
                    // Editing either current box rewrites both volt boxes as current divided by 4,
                    // so 20 gives 5.0. The rewritten boxes are not clamped in this step.
                    if (edit == outputZeroCurrentEdit || edit == outputFullCurrentEdit) {
                        outputZeroEdit.setText(Float.toString(readFloat(outputZeroCurrentEdit) / 4));
                        outputFullEdit.setText(Float.toString(readFloat(outputFullCurrentEdit) / 4));
                    }
                    // The save has to come before the redraw, because refreshViews rewrites every
                    // box from deviceProperties and would discard an edit not yet stored.
                    saveEditValues();
                    if (!updating) {
                        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
                        }
                    }
                    // Skipped while paused so that a focus change during teardown does not rebuild
                    // the views. When it runs, getView() must be non-null.
                    if (!paused) refreshViews(getView());
                }
            }
        });
    }

    /**
     * Same handler as addRangeCheck, but the clamp applies only when checkRange is true.
     * applyScaleToViews installs it on the tag name box with the check off, so a tag name edit
     * still saves all fields and redraws on focus loss.
     */
    private void addOptionalRangeCheck(final EditText edit, final float min, final float max, final boolean checkRange) {
        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    float value = readFloat(edit);
                    if (checkRange) {
                        if (value < min) edit.setText(Float.toString(min));
                        if (value > max) edit.setText(Float.toString(max));
                    }
                    if (edit == outputZeroEdit || edit == outputFullEdit) {
                        outputZeroCurrentEdit.setText(Float.toString(readFloat(outputZeroEdit) * 4));
                        outputFullCurrentEdit.setText(Float.toString(readFloat(outputFullEdit) * 4));
                    }
                    if (edit == outputZeroCurrentEdit || edit == outputFullCurrentEdit) {
                        outputZeroEdit.setText(Float.toString(readFloat(outputZeroCurrentEdit) / 4));
                        outputFullEdit.setText(Float.toString(readFloat(outputFullCurrentEdit) / 4));
                    }
                    saveEditValues();

                    if (!updating) {
                        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
                        }
                    }
                    if (!paused) refreshViews(getView());
                }
            }
        });
    }

    /**
     * Makes every edit box drop focus. That fires the focused box's listener, which clamps, saves
     * and redraws any pending edit. updating holds the argument while this runs and is reset to
     * false afterwards, so the listeners fired during the clearing can read which value the caller
     * passed.
     */
    private void clearEditFocus(boolean updateDevice) {
        inputZeroEdit = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        inputFullEdit = (EditText) getView().findViewById(R.id.Input_Full_Label);
        outputZeroEdit = (EditText) getView().findViewById(R.id.Output_Zero_Label);
        outputFullEdit = (EditText) getView().findViewById(R.id.Output_Full_Label);
        outputZeroCurrentEdit = (EditText) getView().findViewById(R.id.Output_Zero_Current);
        outputFullCurrentEdit = (EditText) getView().findViewById(R.id.Output_Full_Current);
        tagNameEdit = (EditText) getView().findViewById(R.id.TagName_EditBox);
        updating = updateDevice;

        inputZeroEdit.clearFocus();
        inputFullEdit.clearFocus();
        outputZeroEdit.clearFocus();
        outputFullEdit.clearFocus();
        outputZeroCurrentEdit.clearFocus();
        outputFullCurrentEdit.clearFocus();
        tagNameEdit.clearFocus();

        // Looked up fresh so the clearing works even before refreshViews has cached these boxes.
        setpoint1LoEdit = (EditText) getView().findViewById(R.id.Setpoint1Lo_EditBox);
        setpoint1HiEdit = (EditText) getView().findViewById(R.id.Setpoint1Hi_EditBox);
        deadband1LoEdit = (EditText) getView().findViewById(R.id.Deadband1Lo_EditBox);
        deadband1HiEdit = (EditText) getView().findViewById(R.id.Deadband1Hi_EditBox);
        setpoint2LoEdit = (EditText) getView().findViewById(R.id.Setpoint2Lo_EditBox);
        setpoint2HiEdit = (EditText) getView().findViewById(R.id.Setpoint2Hi_EditBox);
        deadband2LoEdit = (EditText) getView().findViewById(R.id.Deadband2Lo_EditBox);
        deadband2HiEdit = (EditText) getView().findViewById(R.id.Deadband2Hi_EditBox);

        setpoint1LoEdit.clearFocus();
        setpoint1HiEdit.clearFocus();
        deadband1LoEdit.clearFocus();
        deadband1HiEdit.clearFocus();
        setpoint2LoEdit.clearFocus();
        setpoint2HiEdit.clearFocus();
        deadband2LoEdit.clearFocus();
        deadband2HiEdit.clearFocus();

        updating = false;
    }

    /**
     * Enables or disables every view under Alarm_Area. A disabled area gets alpha 0, which hides
     * it but leaves it in the layout. Enabling the whole tree would switch on fields that an
     * alarm's type keeps off, so the per-alarm rules are applied again afterwards.
     */
    private void setCarrierAreaEnabled(boolean enable, View v) {
        setViewTreeEnabled(v.findViewById(R.id.Alarm_Area), enable);
        if (enable) {
            setAlarmFieldsEnabled((int)alarm1Type,1);
            setAlarmFieldsEnabled((int)alarm2Type,2);
        }
        float alpha = enable ? 1 : 0;
        v.findViewById(R.id.Alarm_Area).setAlpha(alpha);
    }

    /**
     * Depth-first: sets the flag on the view itself and, for a ViewGroup, on each descendant.
     */
    private void setViewTreeEnabled(View view, boolean enable) {
        view.setEnabled(enable);
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                setViewTreeEnabled(((ViewGroup) view).getChildAt(index), enable);
            }
        }
    }

    /**
     * Shared touch logic for the option rows. It highlights the row on press and restores white on
     * release, on cancel, or when the finger moves outside. It returns true only for a release
     * inside the row's bounds. Every event first commits pending edits through
     * clearEditFocus(true), so the list it opens sees saved values.
     */
    private boolean handleTouchHighlight(final View v, MotionEvent event) {
        boolean click = false;
        this.clearEditFocus(true);

        int maskedAction = event.getActionMasked();
        // The bounds are in the parent's coordinates, while event coordinates are relative to the
        // view, so left and top are added before each contains test.
        Rect rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

        switch (maskedAction) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Set different background to show touch action down
                v.setBackgroundColor(0xFF33CCFF);
                break;
            // Upon release, check to see that finger lifted over button
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                v.setBackgroundColor(Color.WHITE);
                // get (x, y) of release
                int x = (int) event.getX();
                int y = (int) event.getY();
                // A press that starts on the row but is released outside it yields no click.
                if (rect.contains(v.getLeft() + x, v.getTop() + y)) click = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                    v.setBackgroundColor(Color.WHITE);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                v.setBackgroundColor(Color.WHITE);
                break;
        }
        return click;
    }

    /**
     * Broadcasts the text as the STATUS extra with the com.galtatec.intent.STATUS action, for
     * whatever receiver listens for that action. It goes through getActivity(), so the fragment
     * must be attached.
     */
    private void showStatus(String status) {
        Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS", status);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Inflates the layout, installs the range clamps, fills the views when a device is known, and
     * wires every control. onCreate sets connection before the view is created, so it is ready
     * here. The option-row touch listeners return true and consume every event, so those rows act
     * only through handleTouchHighlight and the explicit performClick.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup parent,
                  Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_ub47_accessory, parent, false);
        // Installs the clamps without changing SCALE_LOW or SCALE_HIGH.
        applyScaleToViews(v, Boolean.FALSE);
        // refreshViews needs a populated device map. Without a device name the boxes keep their
        // layout defaults, and onResume leaves the screen.
        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
            refreshViews(v);
        }

        // Input Type Button ///////////////////////////////////////////////////////////////////////
        v.findViewById(R.id.Input_Type_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (handleTouchHighlight(view, event)) {
                    view.performClick();
                    Intent myIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    // The stored firmware string picks which input type list is offered.
                    // refreshViews makes the same choice, so the shown label and the list agree.
                    if (connection.deviceProperties.get("FIRMWARE") != null) {
                        firmware = (String) connection.deviceProperties.get("FIRMWARE");
                        if(firmware.equals("9300-267A")) {
                            myIntent.putExtra("StringListId", R.array.Input_Type_uB47_RevA);
                        }
                        else {
                            myIntent.putExtra("StringListId", R.array.Input_Type_uB47);
                        }
                    } else {
                        myIntent.putExtra("StringListId", R.array.Input_Type_uB47);
                    }
                    // Passes the current selection so the list can mark it; the chosen index comes
                    // back as ReturnSelected with request code 0.
                    myIntent.putExtra("SelectedItem", (int) inputType);
                    myIntent.putExtra("Header", "Input Type Options");
                    startActivityForResult(myIntent, 0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        // Output Break Button ///////////////////////////////////////////////////////////////////////
        v.findViewById(R.id.Output_Break_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (handleTouchHighlight(view, event)) {
                    view.performClick();
                    Intent myIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    myIntent.putExtra("StringListId", R.array.Output_Break_uB37);
                    myIntent.putExtra("SelectedItem", (int) breakDirection);
                    myIntent.putExtra("Header", "Break Direction Options");
                    startActivityForResult(myIntent, 3);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        // Unit Button ///////////////////////////////////////////////////////////////////////
        v.findViewById(R.id.Unit_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (handleTouchHighlight(view, event)) {
                    view.performClick();
                    Intent myIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    myIntent.putExtra("StringListId", R.array.Temp_Units_uB34);
                    myIntent.putExtra("SelectedItem", (int) temperatureUnit);
                    myIntent.putExtra("Header", "Temperature Unit Options");
                    startActivityForResult(myIntent, 4);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        // Read Configuration Button ///////////////////////////////////////////////////////////////////////
        v.findViewById(R.id.Read_Config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // statusReceiver handles the reply when it arrives as a DATAUPDATE broadcast.
                // Removing any earlier timeout first means repeated taps restart the 1500 ms
                // window instead of stacking error reports.
                converter.requestConfig();
                handler.removeCallbacks(timeoutRunnable);
                handler.postDelayed(timeoutRunnable, 1500);
            }
        });

        // Write Configuration Button ///////////////////////////////////////////////////////////////////////
        v.findViewById(R.id.Write_Config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Commits any edit still in focus before the configuration is sent.
                clearEditFocus(true);
                // These three entries are set to fixed values on every write, whatever they held
                // before.
                connection.deviceProperties.put("ALARM_ENABLE", 0x00);
                connection.deviceProperties.put("ALARM_REVERSE", 0x00);
                connection.deviceProperties.put("OUTPUT_TYPE", (byte) 1);
                converter.sendConfig();
                handler.removeCallbacks(timeoutRunnable);
                handler.postDelayed(timeoutRunnable, 1500);
            }
        });

        // Output Range Button ///////////////////////////////////////////////////////////////////////
        v.findViewById(R.id.Output_Range_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (handleTouchHighlight(view, event)) {
                    view.performClick();
                    Intent myIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    myIntent.putExtra("StringListId", R.array.Output_Type_UBTA);
                    myIntent.putExtra("SelectedItem", (int) outputType);
                    myIntent.putExtra("Header", "Output Type Options");
                    startActivityForResult(myIntent, 2);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        // Carrier Switch Button //////////////////////////////////////////////////////////////////////////////
        carrierSwitch = (Switch) v.findViewById(R.id.Carrier_Attached);
        // Also fires when refreshViews calls setChecked with a changed state. In that case it
        // writes the same value back and applies the alarm area state again.
        carrierSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                carrierAttached = isChecked;
                connection.deviceProperties.put("CARRIER_ATTACHED", carrierAttached);
                setCarrierAreaEnabled(carrierAttached, v);
            }
        });

        // Alarm1 Enable Button ///////////////////////////////////////////////////////////////////////
        v.findViewById(R.id.Alarm1_Enable_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (handleTouchHighlight(view, event)) {
                    view.performClick();
                    Intent myIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    myIntent.putExtra("StringListId", R.array.Alarm_Carrier_Type);
                    // TA1_TYPE codes are 1-based, with 0 meaning none, while list indices are
                    // 0-based. With no type chosen, the first item is preselected.
                    int selIndex = (int) alarm1Type - 1;
                    if (selIndex < 0) selIndex = 0;
                    myIntent.putExtra("SelectedItem", selIndex);
                    myIntent.putExtra("Header", "Carrier Alarm 1 Options");
                    startActivityForResult(myIntent, 5);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        // Alarm2 Enable Button ///////////////////////////////////////////////////////////////////////
        v.findViewById(R.id.Alarm2_Enable_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (handleTouchHighlight(view, event)) {
                    view.performClick();
                    Intent myIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    myIntent.putExtra("StringListId", R.array.Alarm_Carrier_Type);
                    int selIndex = (int) alarm2Type - 1;
                    if (selIndex < 0) selIndex = 0;
                    myIntent.putExtra("SelectedItem", selIndex);
                    myIntent.putExtra("Header", "Carrier Alarm 2 Options");
                    startActivityForResult(myIntent, 6);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        // Alarm1 Break Switch Button //////////////////////////////////////////////////////////////////////////////
        alarm1BreakSwitch = (Switch) v.findViewById(R.id.Alarm1_Break);
        // Stores 1 or 0 as a Byte under TA1_REVERSE, matching the Byte cast in refreshViews. It
        // also runs when refreshViews changes the switch state.
        alarm1BreakSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    alarm1Reverse = 1;
                    connection.deviceProperties.put("TA1_REVERSE", alarm1Reverse);
                }
                else {
                    alarm1Reverse = 0;
                    connection.deviceProperties.put("TA1_REVERSE", alarm1Reverse);
                }
            }
        });

        // Alarm2 Break Switch Button //////////////////////////////////////////////////////////////////////////////
        alarm2BreakSwitch = (Switch) v.findViewById(R.id.Alarm2_Break);
        // Same as alarm 1, writing TA2_REVERSE.
        alarm2BreakSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    alarm2Reverse = 1;
                    connection.deviceProperties.put("TA2_REVERSE", alarm2Reverse);
                }
                else {
                    alarm2Reverse = 0;
                    connection.deviceProperties.put("TA2_REVERSE", alarm2Reverse);
                }
            }
        });

        return v;
    }

    /**
     * Applies a choice returned from ActivityCustomList, identified by request code, to the fields
     * and deviceProperties, then redraws from the map. A result other than RESULT_OK changes
     * nothing. Each branch reads data, so data must be non-null for an OK result.
     */
    @Override
    public void onActivityResult(int requestCode,
                  int resultCode,
                  Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                // The returned int is narrowed to a byte. Indices 0 to 5 have limits in the tables
                // here and in applyScaleToViews.
                inputType = (byte) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("INPUT_TYPE", inputType);
                // Runs first to reinstall the clamps for the new type. The switch below then
                // replaces the widened scale it stored with the type's plain limits converted to
                // the shown unit; type 2, for example, stores -260 and 400 converted from unit 0.
                applyScaleToViews(getView(), Boolean.TRUE);

                switch (inputType) {
                    case 0:
                        scaleLow = -210;
                        scaleHigh = 760;
                        break;
                    case 1:
                        scaleLow = -200;
                        scaleHigh = 1372;
                        break;
                    case 2:
                        scaleLow = -260;
                        scaleHigh = 400;
                        break;
                    case 3:
                        scaleLow = -50;
                        scaleHigh = 1768;
                        break;
                    case 4:
                        scaleLow = -50;
                        scaleHigh = 1768;
                        break;
                    case 5:
                        scaleLow = -200;
                        scaleHigh = 1000;
                        break;
                    default:
                        break;
                }
                scaleLow = (float) converter.convertTemperature(scaleLow, 0, temperatureUnit);
                scaleHigh = (float) converter.convertTemperature(scaleHigh, 0, temperatureUnit);
                connection.deviceProperties.put("SCALE_LOW", scaleLow);
                connection.deviceProperties.put("SCALE_HIGH", scaleHigh);
            }
            if (requestCode == 1) {
                filterLevel = (byte) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("FILTER_LEVEL", filterLevel);
            }
            if (requestCode == 2) {
                // Types 0 and 1 give an output scale of 0 to 5 and type 2 gives 1 to 5. Any other
                // index keeps the previous scale values.
                outputType = (byte) data.getIntExtra("ReturnSelected", 0);
                switch (outputType) {
                    case 0:
                        scaleOutLow = 0;
                        scaleOutHigh = 5;
                        break;
                    case 1:
                        scaleOutLow = 0;
                        scaleOutHigh = 5;
                        break;
                    case 2:
                        scaleOutLow = 1;
                        scaleOutHigh = 5;
                        break;
                    default:
                        break;
                }
                connection.deviceProperties.put("OUTPUT_TYPE_UBTA", outputType);
                connection.deviceProperties.put("SCALE_OUT_LOW", scaleOutLow);
                connection.deviceProperties.put("SCALE_OUT_HIGH", scaleOutHigh);
            }
            if (requestCode == 3) {
                // Narrowed to short to match the Short cast in refreshViews.
                breakDirection = (short) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("BREAK_DIRECTION", breakDirection);
            }
            if (requestCode == 4) {
                // The previous unit is kept because the boxes still show values in it until
                // refreshViews runs at the end of this method.
                short lastUnit = temperatureUnit;
                temperatureUnit = (short) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("TEMPERATURE_UNIT", temperatureUnit);

                // Reinstalls the clamps for the new unit before the conversions. The widened
                // limits it writes are overwritten a few lines below.
                applyScaleToViews(getView(), Boolean.TRUE);

                inputZeroEdit = (EditText) getView().findViewById(R.id.Input_Zero_Label);
                inputFullEdit = (EditText) getView().findViewById(R.id.Input_Full_Label);
                // Converts the text the boxes show, which is rounded to three decimals, rather
                // than the unrounded stored values.
                double value = converter.convertTemperature(readFloat(inputZeroEdit), lastUnit, temperatureUnit);
                scaleLow = (float) value;
                value = converter.convertTemperature(readFloat(inputFullEdit), lastUnit, temperatureUnit);
                scaleHigh = (float) value;

                connection.deviceProperties.put("SCALE_LOW", scaleLow);
                connection.deviceProperties.put("SCALE_HIGH", scaleHigh);

                // Setpoints are absolute temperatures, so they go through the full conversion,
                // offset included.
                double newSetpoint1Lo = converter.convertTemperature(readFloat(setpoint1LoEdit), lastUnit, temperatureUnit);
                double newSetpoint1Hi = converter.convertTemperature(readFloat(setpoint1HiEdit), lastUnit, temperatureUnit);
                double newDeadband1Lo = readFloat(deadband1LoEdit);
                double newDeadband1Hi = readFloat(deadband1HiEdit);
                double newSetpoint2Lo = converter.convertTemperature(readFloat(setpoint2LoEdit), lastUnit, temperatureUnit);
                double newSetpoint2Hi = converter.convertTemperature(readFloat(setpoint2HiEdit), lastUnit, temperatureUnit);
                double newDeadband2Lo = readFloat(deadband2LoEdit);
                double newDeadband2Hi = readFloat(deadband2HiEdit);
                // The Configuration tab's alarm setpoint and deadband are held in the shown unit as well
                double newSetpoint = converter.convertTemperature((Float) connection.deviceProperties.get("SETPOINT"), lastUnit, temperatureUnit);
                double newDeadband = (Float) connection.deviceProperties.get("DEADBAND");

                // Deadbands are temperature differences: scale only, no offset
                if (temperatureUnit == 1) {
                    newDeadband1Lo = newDeadband1Lo * 9 / 5;
                    newDeadband1Hi = newDeadband1Hi * 9 / 5;
                    newDeadband2Lo = newDeadband2Lo * 9 / 5;
                    newDeadband2Hi = newDeadband2Hi * 9 / 5;
                    newDeadband = newDeadband * 9 / 5;
                }
                if (lastUnit == 1) {
                    newDeadband1Lo = newDeadband1Lo * 5 / 9;
                    newDeadband1Hi = newDeadband1Hi * 5 / 9;
                    newDeadband2Lo = newDeadband2Lo * 5 / 9;
                    newDeadband2Hi = newDeadband2Hi * 5 / 9;
                    newDeadband = newDeadband * 5 / 9;
                }

                setpoint1Lo = (float) newSetpoint1Lo;
                setpoint1Hi = (float) newSetpoint1Hi;
                setpoint2Lo = (float) newSetpoint2Lo;
                setpoint2Hi = (float) newSetpoint2Hi;
                deadband1Lo = (float) newDeadband1Lo;
                deadband1Hi = (float) newDeadband1Hi;
                deadband2Lo = (float) newDeadband2Lo;
                deadband2Hi = (float) newDeadband2Hi;

                connection.deviceProperties.put("TA1_SETPOINT_LO", setpoint1Lo);
                connection.deviceProperties.put("TA1_SETPOINT_HI", setpoint1Hi);
                connection.deviceProperties.put("TA1_DEADBAND_LO", deadband1Lo);
                connection.deviceProperties.put("TA1_DEADBAND_HI", deadband1Hi);

                connection.deviceProperties.put("TA2_SETPOINT_LO", setpoint2Lo);
                connection.deviceProperties.put("TA2_SETPOINT_HI", setpoint2Hi);
                connection.deviceProperties.put("TA2_DEADBAND_LO", deadband2Lo);
                connection.deviceProperties.put("TA2_DEADBAND_HI", deadband2Hi);
                connection.deviceProperties.put("SETPOINT", (float) newSetpoint);
                connection.deviceProperties.put("DEADBAND", (float) newDeadband);
            }
            // The list index is stored plus one, so index 0 becomes code 1. refreshViews at the
            // end then reloads alarm1Type from the map as that 1-based code.
            if (requestCode == 5) {
                alarm1Type = (byte) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("TA1_TYPE", (byte) (alarm1Type + 1));
            }
            if (requestCode == 6) {
                alarm2Type = (byte) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("TA2_TYPE", (byte) (alarm2Type + 1));
            }

            // Redraws from the map after every OK result, which also restores the 1-based alarm
            // types and the enabled state of the alarm fields.
            refreshViews(getView());
        }
    }

    /**
     * Loads defaults and requests the device configuration only the first time any instance runs
     * in this process, guarded by INITIALIZED. No timeout is armed for this first request.
     * setHasOptionsMenu lets the fragment add to the options menu.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        connection = ((ConnectionManager)getActivity().getApplication());

        if (!isInitialized()) {
            converter.loadDefaults();
            converter.requestConfig();
            connection.deviceProperties.put("INITIALIZED", true);
        }
    }

    /**
     * Copies deviceProperties into the fields and into every view of v, then applies the alarm
     * enable rules and the carrier area state again. Each key read here must hold the boxed type
     * it is cast to; a missing key throws when it is unboxed. Each stored index must lie within
     * its string array. Text is set without clearing focus, so a box being edited loses any
     * uncommitted text.
     */
    public void refreshViews(View v) {
        // Get initial configuration values
        inputType = (Byte) connection.deviceProperties.get("INPUT_TYPE");
        filterLevel = (Byte) connection.deviceProperties.get("FILTER_LEVEL");
        zeroInt1 = 0;
        zeroInt2 = 0;
        setpoint = (Float) connection.deviceProperties.get("SETPOINT");
        deadband = (Float) connection.deviceProperties.get("DEADBAND");
        tagName = (String) connection.deviceProperties.get("TAGNAME");
        scaleLow = (Float) connection.deviceProperties.get("SCALE_LOW");
        scaleHigh = (Float) connection.deviceProperties.get("SCALE_HIGH");
        temperatureUnit = (Short) connection.deviceProperties.get("TEMPERATURE_UNIT");
        scaleOutLow = (Float) connection.deviceProperties.get("SCALE_OUT_LOW");
        // A negative stored output low is shown as 0. The map keeps the original value until the
        // next save.
        if (scaleOutLow < 0) scaleOutLow = 0;
        scaleOutHigh = (Float) connection.deviceProperties.get("SCALE_OUT_HIGH");
        outputType = (Byte) connection.deviceProperties.get("OUTPUT_TYPE_UBTA");
        breakDirection = (Short) connection.deviceProperties.get("BREAK_DIRECTION");

        Resources res = getResources();

        // Input and Output Type buttons
        if(connection.deviceProperties.get("FIRMWARE") != null) {
            firmware = (String) connection.deviceProperties.get("FIRMWARE");
            if(firmware.equals("9300-267A")) {
                options = res.getStringArray(R.array.Input_Type_uB47_RevA);
            }
            else {
                options = res.getStringArray(R.array.Input_Type_uB47);
            }
        }
        else {
            options = res.getStringArray(R.array.Input_Type_uB47);
        }
        ((TextView) v.findViewById(R.id.Input_Type_TextView)).setText(options[(int) inputType]);
        options = res.getStringArray(R.array.Output_Type_UBTA);
        ((TextView) v.findViewById(R.id.Output_Range_TextView)).setText(options[(int) outputType]);
        options = res.getStringArray(R.array.Output_Break_uB37);
        ((TextView) v.findViewById(R.id.Output_Break_TextView)).setText(options[(int) breakDirection]);
        options = res.getStringArray(R.array.Temp_Units_uB34);
        ((TextView) v.findViewById(R.id.Temp_Units_TextView)).setText(options[(int) temperatureUnit]);

        // Units String Arrays //////////////////////////////////////////////////////////////////////////
        options = res.getStringArray(R.array.Poll_Units_uB34);
        for (int i = 0; i < 2; i++) {
            if (i == 0)
                ((TextView) v.findViewById(R.id.Input_Zero_Unit_Label)).setText(options[(int) temperatureUnit]);
            else
                ((TextView) v.findViewById(R.id.Input_Full_Unit_Label)).setText(options[(int) temperatureUnit]);
        }
        options = res.getStringArray(R.array.Poll_Units_uB31);
        ((TextView) v.findViewById(R.id.Output_Full_Unit_Label)).setText(
                options[0]);
        ((TextView) v.findViewById(R.id.Output_Zero_Unit_Label)).setText(
                options[0]);
        ((TextView) v.findViewById(R.id.Output_Zero_Label)).setText(" V");
        ((TextView) v.findViewById(R.id.Output_Full_Label)).setText(" V");

        // Input and Output Range Labels////////////////////////////////////////////////////////////////////////
        String text = String.format(Locale.getDefault(), "%.3f", scaleLow);
        // Values are formatted with three decimals in the default locale, which may use a comma;
        // readFloat accepts that when the text is read back.
        inputZeroEdit = (EditText) v.findViewById(R.id.Input_Zero_Label);
        inputZeroEdit.setText("" + text);

        text = String.format(Locale.getDefault(), "%.3f", scaleHigh);
        inputFullEdit = (EditText) v.findViewById(R.id.Input_Full_Label);
        inputFullEdit.setText("" + text);

        text = String.format(Locale.getDefault(), "%.3f", scaleOutLow);
        outputZeroEdit = (EditText) v.findViewById(R.id.Output_Zero_Label);
        outputZeroEdit.setText("" + text);

        text = String.format(Locale.getDefault(), "%.3f", scaleOutHigh);
        outputFullEdit = (EditText) v.findViewById(R.id.Output_Full_Label);
        outputFullEdit.setText("" + text);

        // Current boxes show volts times 4, so 5 V is shown as 20.000.
        text = String.format(Locale.getDefault(), "%.3f", scaleOutLow * 4);
        outputZeroCurrentEdit = (EditText) v.findViewById(R.id.Output_Zero_Current);
        outputZeroCurrentEdit.setText("" + text);

        text = String.format(Locale.getDefault(), "%.3f", scaleOutHigh * 4);
        outputFullCurrentEdit = (EditText) v.findViewById(R.id.Output_Full_Current);
        outputFullCurrentEdit.setText("" + text);

        text = String.format(Locale.getDefault(), "%s", tagName);
        tagNameEdit = (EditText) v.findViewById(R.id.TagName_EditBox);
        tagNameEdit.setText("" + text);

        /* UBTA fields *********************************************************************************/
        carrierAttached = (Boolean) connection.deviceProperties.get("CARRIER_ATTACHED");
        ((Switch) v.findViewById(R.id.Carrier_Attached)).setChecked(carrierAttached);

        // Alarm types are read back as the stored 1-based codes.
        alarm1Type = (Byte) connection.deviceProperties.get("TA1_TYPE");
        alarm1Reverse = (Byte) connection.deviceProperties.get("TA1_REVERSE");
        setpoint1Lo = (Float) connection.deviceProperties.get("TA1_SETPOINT_LO");
        setpoint1Hi = (Float) connection.deviceProperties.get("TA1_SETPOINT_HI");
        deadband1Lo = (Float) connection.deviceProperties.get("TA1_DEADBAND_LO");
        deadband1Hi = (Float) connection.deviceProperties.get("TA1_DEADBAND_HI");

        alarm2Type = (Byte) connection.deviceProperties.get("TA2_TYPE");
        alarm2Reverse = (Byte) connection.deviceProperties.get("TA2_REVERSE");
        setpoint2Lo = (Float) connection.deviceProperties.get("TA2_SETPOINT_LO");
        setpoint2Hi = (Float) connection.deviceProperties.get("TA2_SETPOINT_HI");
        deadband2Lo = (Float) connection.deviceProperties.get("TA2_DEADBAND_LO");
        deadband2Hi = (Float) connection.deviceProperties.get("TA2_DEADBAND_HI");

        options = res.getStringArray(R.array.Alarm_Carrier_Type);
        // Code 0 shows "Select", and code n shows list entry n-1.
        int alarmTypeIndex = alarm1Type - 1;
        TextView alarmTypeText = (TextView) v.findViewById(R.id.Alarm1_Enable_TextView);
        if (alarmTypeIndex < 0) alarmTypeText.setText("Select");
        else alarmTypeText.setText(options[alarmTypeIndex]);

        alarmTypeIndex = alarm2Type - 1;
        alarmTypeText = (TextView) v.findViewById(R.id.Alarm2_Enable_TextView);
        if (alarmTypeIndex < 0) alarmTypeText.setText("Select");
        else alarmTypeText.setText(options[alarmTypeIndex]);

        Switch alarm1Break = (Switch) v.findViewById(R.id.Alarm1_Break);
        if(alarm1Reverse == 1) alarm1Break.setChecked(true);
        else alarm1Break.setChecked(false);

        Switch alarm2Break = (Switch) v.findViewById(R.id.Alarm2_Break);
        if(alarm2Reverse == 1) alarm2Break.setChecked(true);
        else alarm2Break.setChecked(false);

        // Units String Arrays //////////////////////////////////////////////////////////////////////////
        options = res.getStringArray(R.array.Poll_Units_uB34);
        ((TextView) v.findViewById(R.id.Setpoint1_Unit_Label)).setText(options[(int) temperatureUnit]);
        ((TextView) v.findViewById(R.id.Deadband1_Unit_Label)).setText(options[(int) temperatureUnit]);
        ((TextView) v.findViewById(R.id.Setpoint2_Unit_Label)).setText(options[(int) temperatureUnit]);
        ((TextView) v.findViewById(R.id.Deadband2_Unit_Label)).setText(options[(int) temperatureUnit]);


        setpoint1LoEdit = (EditText) v.findViewById(R.id.Setpoint1Lo_EditBox);
        setpoint1HiEdit = (EditText) v.findViewById(R.id.Setpoint1Hi_EditBox);
        deadband1LoEdit = (EditText) v.findViewById(R.id.Deadband1Lo_EditBox);
        deadband1HiEdit = (EditText) v.findViewById(R.id.Deadband1Hi_EditBox);
        setpoint2LoEdit = (EditText) v.findViewById(R.id.Setpoint2Lo_EditBox);
        setpoint2HiEdit = (EditText) v.findViewById(R.id.Setpoint2Hi_EditBox);
        deadband2LoEdit = (EditText) v.findViewById(R.id.Deadband2Lo_EditBox);
        deadband2HiEdit = (EditText) v.findViewById(R.id.Deadband2Hi_EditBox);

        alarm1BreakSwitch = (Switch) v.findViewById(R.id.Alarm1_Break);
        alarm2BreakSwitch = (Switch) v.findViewById(R.id.Alarm2_Break);

        text = String.format(Locale.getDefault(), "%.3f", setpoint1Lo);
        setpoint1LoEdit.setText(text);

        text = String.format(Locale.getDefault(), "%.3f", setpoint1Hi);
        setpoint1HiEdit.setText(text);

        text = String.format(Locale.getDefault(), "%.3f", deadband1Lo);
        deadband1LoEdit.setText(text);

        text = String.format(Locale.getDefault(), "%.3f", deadband1Hi);
        deadband1HiEdit.setText(text);

        text = String.format(Locale.getDefault(), "%.3f", setpoint2Lo);
        setpoint2LoEdit.setText(text);

        text = String.format(Locale.getDefault(), "%.3f", setpoint2Hi);
        setpoint2HiEdit.setText(text);

        text = String.format(Locale.getDefault(), "%.3f", deadband2Lo);
        deadband2LoEdit.setText(text);

        text = String.format(Locale.getDefault(), "%.3f", deadband2Hi);
        deadband2HiEdit.setText(text);

        // The per-alarm rules are applied before the carrier state, so a detached carrier then
        // disables the whole area whatever the alarm types are. setChecked may fire the switch
        // listener, which applies the same area state.
        carrierSwitch = (Switch) v.findViewById(R.id.Carrier_Attached);
        setAlarmFieldsEnabled((int)alarm1Type,1);
        setAlarmFieldsEnabled((int)alarm2Type,2);
        carrierSwitch.setChecked(carrierAttached);
        setCarrierAreaEnabled(carrierAttached, v);
    }

    /**
     * Hides the soft keyboard once the activity exists, using the window token of the fragment's
     * view, which has been created by this point in the lifecycle.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InputMethodManager inputManager =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * When the fragment is hidden in a pager while resumed, pending edits are committed through
     * the focus listeners. The isResumed check skips calls that arrive before the view and the
     * cached fields exist.
     */
    @Override
    public void setUserVisibleHint(boolean isFragmentVisible) {
        super.setUserVisibleHint(isFragmentVisible);
        if (!this.isResumed()) return;

        if (!isFragmentVisible) {
            clearEditFocus(false);
        }
    }

    /**
     * Posted 1500 ms after each read or write request and removed by statusReceiver on any data
     * update; if it runs, it broadcasts an error status. isAdded guards getResources, which needs
     * an attached fragment.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if(isAdded())
                showStatus(getResources().getString(R.string.Error));
        }
    };

    /**
     * Receives DATAUPDATE broadcasts while the fragment is resumed, parses the VALUE bytes with
     * the shared codec and reports the outcome. Command 1 reports Config_Success or Config_Fail
     * and command 0 reports Read_Success or Read_Fail; success is chosen only when the status is
     * 1. Other commands cancel the timeout and report nothing.
     */
    BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.galtatec.intent.DATAUPDATE".equals(intent.getAction())) {
                CalMessage calMsg = converter.parseConfig(intent.getByteArrayExtra("VALUE"));
                //Remove the timeout callback now that data has been received
                handler.removeCallbacks(timeoutRunnable);
                switch (calMsg.getCommand()) {
                    case 1:
                        if (calMsg.getStatus() == 1) {
                            showStatus(getResources().getString(R.string.Config_Success));
                        } else {
                            showStatus(getResources().getString(R.string.Config_Fail));
                        }
                        break;
                    case 0:
                        if (calMsg.getStatus() == 1) {
                            showStatus(getResources().getString(R.string.Read_Success));
                            // The read has updated the map, so the views are redrawn first. The
                            // clamps are then rebuilt for a possibly new input type and unit,
                            // leaving the stored scale untouched.
                            refreshViews(getView());
                            applyScaleToViews(getView(), Boolean.FALSE);
                        } else {
                            showStatus(getResources().getString(R.string.Read_Fail));
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Clears paused, then either leaves the screen when no device name is stored, or registers the
     * receiver and redraws. updating is held true during the redraw and clamp rebuild and reset
     * afterwards.
     */
    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        if (connection.deviceProperties.get("DEVICE_NAME") == null) {
            // Returns to the parent activity. The receiver is not registered on this path, so
            // receiverRegistered stays false and onPause skips the unregister.
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            getActivity().registerReceiver(statusReceiver, new IntentFilter("com.galtatec.intent.DATAUPDATE"));
            receiverRegistered = true;
            updating = true;
            refreshViews(getView());

            applyScaleToViews(getView(), Boolean.FALSE);
            updating = false;
        }
    }

    /**
     * Sets paused so that a focus loss during teardown saves without redrawing. The receiver is
     * unregistered only if onResume registered it.
     */
    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        if (receiverRegistered) {
            getActivity().unregisterReceiver(statusReceiver);
            receiverRegistered = false;
        }
    }
}
