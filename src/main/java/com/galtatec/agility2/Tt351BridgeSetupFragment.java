package com.galtatec.agility2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.util.Locale;

/* TT351 Bridge Settings Fragment
*
* This class extends the Fragment class and is used to program TT351 Internal Bridge Setup settings.
*
 */
public class Tt351BridgeSetupFragment extends android.support.v4.app.Fragment {

    private byte inputType;
    private boolean gaugeFactorLocked;
    private byte voutTypeCh1;
    private byte ioutTypeCh1;
    private double leadRes;
    private double gaugeRes;
    private double scaleLow;
    private double scaleHigh;
    private double poisson;
    private EditText poisRatioLabel;
    private double gaugeFactor;
    private EditText gaugeFactorLabel;
    private ConnectionManager connection;
    private boolean leadResLocked;
    private EditText leadResLabel;
    private EditText gaugeResLabel;
    private EditText ovlLvlLabel;
    private boolean poissonLocked;
    private double excitationVoltage;
    private EditText voltExcLabel;
    private byte excType;
    private Switch enOvrSwitch;
    private byte enOvr;
    private String[] optionLabels;
    private double rangeMv;
    private double gaugeRatedOutput;
    private double overrideLevel;
    private EditText groLabel;
    private byte bridgeType;
    private boolean bridgeActive;
    private static final BridgeConfig configHelper = new BridgeConfig();

    /**
     * These flags are static, so they are shared by every instance of this fragment, not kept per
     * instance.
     */
    private static boolean paused = false;
    private static boolean refreshing = false;

    public Tt351BridgeSetupFragment() {
        // Required empty public constructor
    }



    /* Private method used to check initialization
    *
     */
    private boolean isInitialized(){

        // Check access to members
        connection = (ConnectionManager) getActivity().getApplication();
        // Any non-null INITIALIZED entry counts as initialized.
        if(connection.deviceProperties.get("INITIALIZED") == null)
            return false;
        else return true;
    }

    /* Private method used to write member values to device properties Map
    *
     */
    private void storeGaugeValues() {

        // Write view values to member fields
        groLabel = (EditText) getView().findViewById(R.id.GRO_Label);
        ovlLvlLabel = (EditText) getView().findViewById(R.id.Ovl_Lvl_Label);
        leadResLabel = (EditText) getView().findViewById(R.id.Lead_Res_Label);
        gaugeResLabel = (EditText) getView().findViewById(R.id.Gauge_Res_Label);
        gaugeFactorLabel = (EditText) getView().findViewById(R.id.Gauge_Factor_Label);
        poisRatioLabel = (EditText) getView().findViewById(R.id.Pois_Ratio_Label);
        voltExcLabel = (EditText) getView().findViewById(R.id.Volt_Exc_Label);


        // These fields are double, so the puts below box them as Double. The (double) unboxing
        // casts in updateViews rely on that. Storing a Float here would make those casts throw
        // ClassCastException.
        gaugeRatedOutput = readFloat(groLabel);
        overrideLevel = readFloat(ovlLvlLabel);
        leadRes = readFloat(leadResLabel);
        gaugeRes = readFloat(gaugeResLabel);
        gaugeFactor = readFloat(gaugeFactorLabel);
        poisson = readFloat(poisRatioLabel);
        excitationVoltage = readFloat(voltExcLabel);

        // Store values to device properties
        connection.deviceProperties.put("GAUGE_RATED_OUTPUT", gaugeRatedOutput);
        connection.deviceProperties.put("OVR_LVL",overrideLevel);
        connection.deviceProperties.put("LEAD_RES",leadRes);
        connection.deviceProperties.put("GAUGE_RES",gaugeRes);
        connection.deviceProperties.put("GAUGE_FACTOR",gaugeFactor);
        connection.deviceProperties.put("POISSON",poisson);
        connection.deviceProperties.put("EXCITATION_VOLTAGE",excitationVoltage);

    }

    /**
     * Returns 0 for any text Float.valueOf rejects, including an empty box, so a cleared field is
     * treated as 0.
     */
    private float readFloat(EditText field) {
        float val;
        try {
            val = Float.valueOf(field.getText().toString().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
        return val;
    }

    /* Private method used to update the user interface
    *
     */
    private void updateViews(View rootView) {
        final String empty = "";
        String line;

        //Load member fields
        inputType = (byte) connection.deviceProperties.get("INPUT_TYPE");
        excType = (byte) connection.deviceProperties.get("EXC_TYPE");
        bridgeType = (byte) connection.deviceProperties.get("BRIDGE_TYPE");
        ioutTypeCh1 = (byte) connection.deviceProperties.get("IOUT_TYPE_CH1");
        voutTypeCh1 = (byte) connection.deviceProperties.get("VOUT_TYPE_CH1");
        gaugeRatedOutput = (double) connection.deviceProperties.get("GAUGE_RATED_OUTPUT");
        overrideLevel = (double) connection.deviceProperties.get("OVR_LVL");
        leadRes = (double) connection.deviceProperties.get("LEAD_RES");
        gaugeRes = (double) connection.deviceProperties.get("GAUGE_RES");
        gaugeFactor = (double) connection.deviceProperties.get("GAUGE_FACTOR");
        poisson = (double) connection.deviceProperties.get("POISSON");
        excitationVoltage = (double) connection.deviceProperties.get("EXCITATION_VOLTAGE");
        rangeMv = configHelper.getFullScaleOutput();
        enOvr = (byte) connection.deviceProperties.get("EN_OVR");

        // Update bridge type expected parameters
        applyBridgeType(bridgeType);

        // Set our bridge enabled flag
        if (inputType == 1)
            bridgeActive = false;
        else bridgeActive = true;

        // Access string array resources
        Resources res = getResources();

        // Setup en_ovr switch
        Switch enOvrSwitch = (Switch) rootView.findViewById(R.id.EnOvrLimits);
        // Any value other than 1 shows the switch as off.
        if (enOvr==1)
            enOvrSwitch.setChecked(true);
        else enOvrSwitch.setChecked(false);

        // Update input type options
        optionLabels = res.getStringArray(R.array.Input_Type_TT351);
        ((TextView) rootView.findViewById(R.id.InputType)).setText(optionLabels[inputType]);

        // Update input range options
        line = "\u00b1" + String.format(Locale.getDefault(), "%.3f",rangeMv);
        line = line + " mV";
        ((TextView) rootView.findViewById(R.id.InputRange)).setText(line);

        // Update filter settings
        optionLabels = res.getStringArray(R.array.Excitation_Type_TT351);
        ((TextView) rootView.findViewById(R.id.Exc_Type_TextView)).setText(optionLabels[excType]);

        // Update bridge type options
        optionLabels = res.getStringArray(R.array.Bridge_Type_TT351);
        ((TextView) rootView.findViewById(R.id.Bridge_Type_TextView)).setText(optionLabels[bridgeType]);

        // Update voltage excitation box
        line = "" + String.format(Locale.getDefault(), "%.3f",excitationVoltage);
        voltExcLabel = (EditText) rootView.findViewById(R.id.Volt_Exc_Label);
        voltExcLabel.setText(empty + line);

        // Update GRO box
        line = "" + String.format(Locale.getDefault(), "%.3f",gaugeRatedOutput);
        groLabel = (EditText) rootView.findViewById(R.id.GRO_Label);
        groLabel.setText(empty + line);

        // Update override level box
        line = "" + String.format(Locale.getDefault(), "%.3f",overrideLevel);
        ovlLvlLabel = (EditText) rootView.findViewById(R.id.Ovl_Lvl_Label);
        ovlLvlLabel.setText(empty + line);

        // Update lead resistance box
        line = "" + String.format(Locale.getDefault(), "%.3f",leadRes);
        leadResLabel = (EditText) rootView.findViewById(R.id.Lead_Res_Label);
        leadResLabel.setText(empty + line);

        // Update gauge resistance box
        line = "" + String.format(Locale.getDefault(), "%.3f",gaugeRes);
        gaugeResLabel = (EditText) rootView.findViewById(R.id.Gauge_Res_Label);
        gaugeResLabel.setText(empty + line);

        // Update gauge factor box
        line = "" + String.format(Locale.getDefault(), "%.3f",gaugeFactor);
        gaugeFactorLabel = (EditText) rootView.findViewById(R.id.Gauge_Factor_Label);
        gaugeFactorLabel.setText(empty + line);

        // Update poisson ratio box
        line = "" + String.format(Locale.getDefault(), "%.3f",poisson);
        poisRatioLabel = (EditText) rootView.findViewById(R.id.Pois_Ratio_Label);
        RelativeLayout bridgeTypeButton = (RelativeLayout) rootView.findViewById(R.id.Bridge_Type_Button);
        poisRatioLabel.setText(empty + line);

        // Update locked settings according to bridge type
        if (!bridgeActive) {
            // A disabled control is also dimmed to half alpha, and an enabled one is restored to
            // full alpha.
            bridgeTypeButton.setEnabled(false);
            bridgeTypeButton.setAlpha((float) 0.5);
        }else {
            bridgeTypeButton.setEnabled(true);
            bridgeTypeButton.setAlpha((float) 1.0);
        }

        // Update locked settings according to bridge type
        if(leadResLocked || !bridgeActive){
            leadResLabel.setEnabled(false);
            gaugeResLabel.setEnabled(false);
            leadResLabel.setAlpha((float) 0.5);
            gaugeResLabel.setAlpha((float) 0.5);
        }else {
            leadResLabel.setEnabled(true);
            gaugeResLabel.setEnabled(true);
            leadResLabel.setAlpha((float) 1);
            gaugeResLabel.setAlpha((float) 1);
        }
        if(poissonLocked || !bridgeActive){
            poisRatioLabel.setEnabled(false);
            poisRatioLabel.setAlpha((float) 0.5);
        }else {
            poisRatioLabel.setEnabled(true);
            poisRatioLabel.setAlpha((float) 1);
        }
        if(gaugeFactorLocked || !bridgeActive){
            gaugeFactorLabel.setEnabled(false);
            gaugeFactorLabel.setAlpha((float) 0.5);
        }else {
            gaugeFactorLabel.setEnabled(true);
            gaugeFactorLabel.setAlpha((float) 1);
        }

    }

    /* Private method used to clamp field values to allowed range on focus change
    *
     */
    private void addMinClamp(final EditText box, final float lower) {

        // Set the focus change listener
        box.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Runs only when the box loses focus. It clamps the entry, copies all seven boxes into
            // deviceProperties, and writes the config when refreshing is false, DEVICE_NAME is set
            // and DEMO_MODE is unset. Without braces, the else belongs to the innermost if, so the
            // failure status is sent only when writeConfig returns false.
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Auto fill user value if outside limits
                if (!hasFocus) {
                    // Adjust bounds if necessary
                    float userInput = readFloat(box);
                    // setText must run before storeGaugeValues, because that method reads the box
                    // again. This way the clamped value is the one stored. Unparsable text reads
                    // as 0, so with a floor of 0 it is left as typed, yet 0 is what gets stored.
                    if (userInput < lower) {
                        box.setText(Float.toString(lower));
                    }
                    // Save fields to member field
                    storeGaugeValues();

                    // Write config on change
                    if(!refreshing && connection.deviceProperties.get("DEVICE_NAME") != null)
                        if(connection.deviceProperties.get("DEMO_MODE") == null)
                        if (configHelper.writeConfig())
                            broadcastStatus(getResources().getString(R.string.Config_Success));
                        else broadcastStatus(getResources().getString(R.string.Config_Fail));

                    // While paused the views are not rebuilt or rebound. onResume() does both again on
                    // resume.
                    if(!paused){
                    // Re-validate fields
                    updateViews(getView());
                    attachValidators(getView());
                    }
                }
            }
        });
    }

    /* Private method used to clamp field values to allowed range on focus change
     *
      */
    private void addRangeClamp(final EditText box, final float lower, final float upper) {

        // Set the focus change listener
        box.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Same sequence as addMinClamp, but with an upper bound as well.
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Auto fill user value if outside limits
                if (!hasFocus) {
                    // Adjust bounds if necessary
                    float userInput = readFloat(box);
                    if (userInput < lower) {
                        box.setText(Float.toString(lower));
                    }
                    // Both checks compare the original input, so with lower below upper at most
                    // one of them applies. For the 4 to 11 excitation range, 12 becomes "11.0" and
                    // 2 becomes "4.0".
                    if (userInput > upper) {
                        box.setText(Float.toString(upper));
                    }
                    // Save fields to member field
                    storeGaugeValues();

                    // Write config on change
                    if(!refreshing && connection.deviceProperties.get("DEVICE_NAME") != null)
                        if(connection.deviceProperties.get("DEMO_MODE") == null)
                        if (configHelper.writeConfig())
                            broadcastStatus(getResources().getString(R.string.Config_Success));
                        else broadcastStatus(getResources().getString(R.string.Config_Fail));

                    if(!paused){
                    // Re-validate fields
                    updateViews(getView());
                    attachValidators(getView());
                    }
                }
            }
        });
    }

    /* Private method used to clear focus from all fields
    *
     */
    private void clearAllFocus(boolean refresh) {

        //Set references to our edit text fields
        groLabel = (EditText) getView().findViewById(R.id.GRO_Label);
        ovlLvlLabel = (EditText) getView().findViewById(R.id.Ovl_Lvl_Label);
        leadResLabel = (EditText) getView().findViewById(R.id.Lead_Res_Label);
        gaugeResLabel = (EditText) getView().findViewById(R.id.Gauge_Res_Label);
        gaugeFactorLabel = (EditText) getView().findViewById(R.id.Gauge_Factor_Label);
        poisRatioLabel = (EditText) getView().findViewById(R.id.Pois_Ratio_Label);
        voltExcLabel = (EditText) getView().findViewById(R.id.Volt_Exc_Label);

        // Focus listeners fired by the clearFocus calls below see this flag. With refresh true
        // they still clamp and store the entry but skip the device write, so a button press cannot
        // trigger a second write of its own.
        refreshing = refresh;

        // Clear each field
        groLabel.clearFocus();
        ovlLvlLabel.clearFocus();
        leadResLabel.clearFocus();
        gaugeResLabel.clearFocus();
        gaugeFactorLabel.clearFocus();
        poisRatioLabel.clearFocus();
        voltExcLabel.clearFocus();

        // Always reset so later focus changes write again. The flag is static, so a value left set
        // would block writes from every instance.
        refreshing = false;
    }

    /* Private method used to update button appearance on touch
    *
     */
    private boolean handleButtonTouch(View view, MotionEvent event) {
        boolean performOnClick = false;

        clearAllFocus(true);

        int upX;
        int upY;

        int action = event.getActionMasked();
        // The rectangle is in parent coordinates, while getX and getY are relative to the view.
        // That is why left and top are added before each contains check.
        Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        switch (action) {
            // ACTION_DOWN falls through, so a first touch and an extra pointer both highlight the
            // button.
            case MotionEvent.ACTION_DOWN:
                // finger touches the screen
            case MotionEvent.ACTION_POINTER_DOWN:
                // additional finger or something else touches the screen
                view.setBackgroundColor(0xFF33CCFF);
                break;

            case MotionEvent.ACTION_MOVE:
                // finger or other device that touches the screen moves
                if (!rect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY())) {
                    // Dragging outside the button drops the highlight. A later release outside it
                    // does not count as a click.
                    view.setBackgroundColor(0xFFFFFFFF);
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // additional finger or something else leaves the screen
            case MotionEvent.ACTION_UP:
                // finger leaves the screen
                // Store view coordinates for touch tracking
                upX = view.getLeft();
                upY = view.getTop();

                // If released inside touch box call click handler
                if (rect.contains(upX + (int) event.getX(), upY + (int) event.getY())) {
                    performOnClick = true;
                }
                view.setBackgroundColor(0xFFFFFFFF);
                break;

            case MotionEvent.ACTION_CANCEL:
                view.setBackgroundColor(0xFFFFFFFF);
                break;

        }

        return performOnClick;
    }

    /* Private method used to attach data validators to user interface elements
    *
     */
    private void attachValidators(final View root){

        // Add clamp to gage factor inputs
        addRangeClamp((EditText) root.findViewById(R.id.Volt_Exc_Label),(float) 4.0 ,(float) 11.0);
        addMinClamp((EditText) root.findViewById(R.id.GRO_Label),(float) 0.0);
        addMinClamp((EditText) root.findViewById(R.id.Ovl_Lvl_Label),(float) 0.0);
        addMinClamp((EditText) root.findViewById(R.id.Lead_Res_Label),(float) 0.0);
        addMinClamp((EditText) root.findViewById(R.id.Gauge_Res_Label),(float) 0.0);
        addMinClamp((EditText) root.findViewById(R.id.Gauge_Factor_Label),(float) 0.0);
        addMinClamp((EditText) root.findViewById(R.id.Pois_Ratio_Label),(float) 0.0);
    }

    /* Private method used to broadcast status
    *
     */
    private void broadcastStatus(String statusTxt){

        // Send status broadcast
        Intent intent = new Intent("com.galtatec.intent.STATUS");
        // Receivers read the status text from the STATUS extra of this action.
        intent.putExtra("STATUS", statusTxt);
        getActivity().sendBroadcast(intent);
    }

    /* Fragment lifecycle override
    * Sets the view for this fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_tt351_bridge_setup, container, false);

        // Update GUI
        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
            updateViews(rootView);
        }

        // Attach data validators to user interface elements
        attachValidators(rootView);

        //Store our enable override button
        enOvrSwitch = (Switch) rootView.findViewById(R.id.EnOvrLimits);
        // The switch state is stored as a byte, 1 or 0, so the (byte) cast in updateViews reads it
        // back.
        enOvrSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    enOvr = 1;
                    connection.deviceProperties.put("EN_OVR", enOvr);
                } else {
                    enOvr = 0;
                    connection.deviceProperties.put("EN_OVR", enOvr);
                }
                if(!refreshing && connection.deviceProperties.get("DEVICE_NAME") != null
                        && connection.deviceProperties.get("DEMO_MODE") == null) {
                    if (configHelper.writeConfig())
                        broadcastStatus(getResources().getString(R.string.Config_Success));
                    else broadcastStatus(getResources().getString(R.string.Config_Fail));
                }
                // The redraw is skipped while paused.
                if(!paused)
                    updateViews(getView());
            }
        });
        // Set listener for excitation type dropdown list
        View excTypeList = rootView.findViewById(R.id.Exc_Type_Button);
        excTypeList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // Call handler
                if (handleButtonTouch(view, event)) {
                    view.performClick();

                    // Create Intent and start activity
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Excitation_Type_TT351);
                    intent.putExtra("SelectedItem", (int) excType);
                    intent.putExtra("Header", "Filter Options");
                    // Request code 0 identifies the excitation type list in the result handler,
                    // and code 1 identifies the bridge type list.
                    startActivityForResult(intent, 0);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                // Returning true consumes every touch event, so the click action runs here through
                // handleButtonTouch rather than through an OnClickListener.
                return true;
            }
        });

        // Set listener for bridge type dropdown list
        View bridgeTypeList = rootView.findViewById(R.id.Bridge_Type_Button);
        bridgeTypeList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // Call handler
                if (handleButtonTouch(view, event)) {
                    view.performClick();

                    // Create Intent and start activity
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Bridge_Type_TT351);
                    intent.putExtra("SelectedItem", (int) bridgeType);
                    intent.putExtra("Header", "Bridge Type");
                    startActivityForResult(intent, 1);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });


        // Set listener for read config button
        View readButton = rootView.findViewById(R.id.Read_Config);
        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Pull configuration
                configHelper.loadConfig();

                // Redraws from the freshly loaded values. rangeMv is taken from configHelper again
                // at this point.
                updateViews(rootView);

                // Broadcast success status
                broadcastStatus(getResources().getString(R.string.Read_Success));
            }
        });


        // Set listener for write config button
        View writeButton = rootView.findViewById(R.id.Write_Config);
        writeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clear focus from all fields
                clearAllFocus(true);

                // Commit our user entries to the device
                if(configHelper.writeConfig())
                    broadcastStatus(getResources().getString(R.string.Config_Success));
                else broadcastStatus(getResources().getString(R.string.Config_Fail));

            }
        });

        return rootView;
    }

    /**
     * A bridge type outside 0 to 7 leaves the previous lock flags unchanged. Gauge resistance
     * shares the lead resistance lock.
     */
    void applyBridgeType(byte bridgeType){
        // Set which fields are locked for the selected bridge type
        switch (bridgeType) {
            case 0:
                leadResLocked = true;
                poissonLocked = true;
                gaugeFactorLocked = true;
                break;
            case 1:
            case 2:
                leadResLocked = false;
                poissonLocked = true;
                gaugeFactorLocked = false;
                break;
            case 3:
                leadResLocked = false;
                poissonLocked = false;
                gaugeFactorLocked = false;
                break;
            case 4:
                leadResLocked = false;
                poissonLocked = true;
                gaugeFactorLocked = false;
                break;
            case 5:
                leadResLocked = true;
                poissonLocked = true;
                gaugeFactorLocked = false;
                break;
            case 6:
            case 7:
                leadResLocked = true;
                poissonLocked = false;
                gaugeFactorLocked = false;
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Check for success
        if (resultCode == Activity.RESULT_OK) {
            // Check if it was excitation type we set
            if (requestCode == 0) {
                excType = (byte) data.getIntExtra("ReturnSelected", 0);
                // Commit the change to the device properties
                connection.deviceProperties.put("EXC_TYPE", excType);

            }

            // Check if it was bridge type we set
            if (requestCode == 1) {
                bridgeType = (byte) data.getIntExtra("ReturnSelected", 0);
                // Commit the change to the device properties
                connection.deviceProperties.put("BRIDGE_TYPE", bridgeType);

                // Update our container with user entry and math auto set values
                scaleHigh = configHelper.getOverrangeLimit();
                // The scale is kept symmetric about zero. An overrange limit of 2.5 gives a low of
                // -2.5 and a high of 2.5.
                scaleLow = scaleHigh * -1.0;

                // Commit the change to the device properties
                connection.deviceProperties.put("SCALE_LOW",scaleLow);
                connection.deviceProperties.put("SCALE_HIGH",scaleHigh);
            }

            // Update our GUI
            updateViews(getView());

            // Commit configuration to the device
            if (configHelper.writeConfig())
                broadcastStatus(getResources().getString(R.string.Config_Success));
            else broadcastStatus(getResources().getString(R.string.Config_Fail));

        }
    }

    /* Fragment lifecycle override
    *
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        connection = (ConnectionManager) getActivity().getApplication();
        // Check member objects
        if(!isInitialized()) {

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // Hide keyboard on start
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        IBinder windowToken = getView().getWindowToken();
        // Hides the soft keyboard for this fragment's window once the activity is created.
        inputManager.hideSoftInputFromWindow(windowToken, 0);
    }

    /* Fragment lifecycle override
    *
     */
    @Override
    public void setUserVisibleHint(boolean visible)
    {
        super.setUserVisibleHint(visible);
        // When the fragment is hidden and isResumed() holds, focus is cleared with refreshing false, so a
        // pending entry can still be written to the device.
        if (isResumed() && !visible) {
            clearAllFocus(false);
        }
    }

    /* Fragment lifecycle override
    *
     */
    @Override
    public void onResume() {
        super.onResume();

        // Clear paused flag
        paused = false;

        // Check if connected to a device
        // Check for device name
        if(connection.deviceProperties.get("DEVICE_NAME") == null) {
            // No connection
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            // Focus listeners that fire while the GUI is rebuilt on resume skip the device write.
            refreshing = true;
            // Connected, redraw GUI
            updateViews(getView());

            // Attach data validators to user interface elements
            attachValidators(getView());
            refreshing = false;
        }
    }

    /* Fragment lifecycle override
    *
     */
    @Override
    public void onPause() {
        super.onPause();

        // Set paused flag
        paused = true;

    }
}
