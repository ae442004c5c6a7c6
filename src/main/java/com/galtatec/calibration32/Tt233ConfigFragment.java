package com.galtatec.calibration32;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.util.Log;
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
import com.galtatec.accessory2.DataPacket;

import java.util.Locale;

public class Tt233ConfigFragment extends Fragment {

    /**
     * The Application object cast to ConnectionManager; its deviceProperties map holds every
     * channel setting. It is assigned in onCreate, which the fragment lifecycle runs before
     * onCreateView.
     */
    protected ConnectionManager connectionManager;
    /**
     * Posts and cancels timeoutRunnable; bound to the looper of the thread that constructs the
     * fragment.
     */
    private final Handler handler = new Handler();
    /**
     * Static, so every instance of this fragment shares one ChannelConfig; its read and write
     * calls are made off the main thread through AsyncTask.execute.
     */
    private static final ChannelConfig channelConfig = new ChannelConfig();
    /**
     * Static flag, cleared in onResume and set in onPause; the focus-loss validator skips
     * refreshViews while it is true.
     */
    private static boolean paused = false;
    /**
     * Static flag raised by onResume around its refresh and by clearInputFocus around clearing
     * focus, and lowered right after each.
     */
    private static boolean updating = false;
    /**
     * Lets onPause unregister only once; unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private boolean receiverRegistered = false;
    /**
     * Scratch holder that refreshViews reuses for each string array it indexes.
     */
    private String[] options;
    private EditText fullLabelEdit, zeroLabelEdit;
    /**
     * Cached copies of the map's settings; refreshViews overwrites all of them. Each byte value is
     * also the index into its matching string array.
     */
    private byte inputType = 0;
    private byte filterLevel = 0;
    private byte breakDirection = 0;
    private byte temperatureUnit = 1;
    private byte cjcControl = 0;
    /**
     * These defaults equal the input-type-0 range in unit index 1, which is the initial
     * temperatureUnit.
     */
    private float scaleLow = -210, scaleHigh = 760;
    private byte defaultMode = 2;

    /**
     * Fills the layout from the map only when DEVICE_NAME is present, because refreshViews unboxes
     * stored values and would throw on missing keys. Each choice button uses handleHighlightTouch
     * instead of a click listener and launches ActivityCustomList with an array id, the current
     * index and a header. Request codes 0 to 4 route the returned index in onActivityResult.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_tt233_config, container, false);
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
            refreshViews(rootView);
            updateScaleRange(rootView);
        }
        // Returns true for every event so the button receives the whole gesture; the list opens
        // only when handleHighlightTouch reports a release inside the button.
        rootView.findViewById(R.id.Input_Type_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleHighlightTouch(v, event)){
                    v.performClick();

                    // Request code 0 marks the returned index as an input type; the current index
                    // is passed so the list can show which item is selected.
                    Intent choiceIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    choiceIntent.putExtra("StringListId", R.array.Input_Type_TTx33);
                    choiceIntent.putExtra("SelectedItem", (int) inputType);
                    choiceIntent.putExtra("Header", "Input Type Options");
                    startActivityForResult(choiceIntent,0);
                    // Applied right after starting the list activity, so it slides in from the
                    // right.
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }});

        rootView.findViewById(R.id.Input_Filter_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleHighlightTouch(v, event)){
                    v.performClick();

                    Intent choiceIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    choiceIntent.putExtra("StringListId", R.array.Input_Filt_TTx3x);
                    choiceIntent.putExtra("SelectedItem", (int) filterLevel);
                    choiceIntent.putExtra("Header", "Filter Options");
                    // Request code 1: the returned index becomes FILTER_LEVEL.
                    startActivityForResult(choiceIntent,1);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }});

        rootView.findViewById(R.id.Output_Break_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleHighlightTouch(v, event)){
                    v.performClick();

                    Intent choiceIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    choiceIntent.putExtra("StringListId", R.array.Output_Break_TTx3x);
                    choiceIntent.putExtra("SelectedItem", (int) breakDirection);
                    choiceIntent.putExtra("Header", "Break Direction Options");
                    // Request code 2: the returned index becomes BREAK_DIRECTION.
                    startActivityForResult(choiceIntent,2);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }});

        rootView.findViewById(R.id.Unit_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleHighlightTouch(v, event)){
                    v.performClick();

                    Intent choiceIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    choiceIntent.putExtra("StringListId", R.array.Temp_Units_TTx33);
                    choiceIntent.putExtra("SelectedItem", (int) temperatureUnit);
                    choiceIntent.putExtra("Header", "Temperature Unit Options");
                    // Request code 3: a unit change also converts the current scale values in
                    // onActivityResult.
                    startActivityForResult(choiceIntent,3);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }});

        rootView.findViewById(R.id.Read_Config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Controls stay disabled until dataReceiver gets a reply or the 4000 ms timeout
                // fires. Removing any pending timeout first keeps a single timer, restarted from
                // now.
                setControlsEnabled(false, rootView);
                AsyncTask.execute(new Runnable() { @Override public void run() { channelConfig.reloadConfig();} });
                handler.removeCallbacks(timeoutRunnable);
                handler.postDelayed(timeoutRunnable, 4000);
            }});

        rootView.findViewById(R.id.Write_Config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setControlsEnabled(false, rootView);
                // Clearing focus fires the scale validators, so text still being edited is clamped
                // and stored in the map before sendConfig runs. A write is given 10000 ms,
                // compared with 4000 ms for a read.
                clearInputFocus(true);
                AsyncTask.execute(new Runnable() { @Override public void run() { channelConfig.sendConfig();} });
                handler.removeCallbacks(timeoutRunnable);
                handler.postDelayed(timeoutRunnable, 10000);
            }});

        rootView.findViewById(R.id.Output_Range_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleHighlightTouch(v, event)){
                    v.performClick();

                    Intent choiceIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    choiceIntent.putExtra("StringListId", R.array.CJC_Control_TTx33);
                    choiceIntent.putExtra("SelectedItem", (int) cjcControl);
                    choiceIntent.putExtra("Header", "Output Type Options");
                    // Request code 4: the returned index is stored as CJC_CONTROL.
                    startActivityForResult(choiceIntent,4);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }});

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK changes anything; a cancelled list leaves the fields and the map as they
        // were. Each branch reads "ReturnSelected" (default 0) into its field and the map, and the
        // final refreshViews re-reads everything from the map.
        super.onActivityResult(requestCode, resultCode, data);

        // Check requestCode to determine our previous activity and resultCode is OK or Cancel
        if (resultCode == Activity.RESULT_OK) {

            if(requestCode == 0){
                // updateScaleRange runs before the switch, but it only needs inputType and
                // temperatureUnit, and both are already current.
                inputType = (byte) data.getIntExtra("ReturnSelected",0);
                connectionManager.deviceProperties.put("INPUT_TYPE",inputType);
                updateScaleRange(getView());
                // A new input type resets the scale to that type's full range, listed in unit
                // index 1. For example, type 1 gives -200 to 1372, while types 8 and 9 use fixed
                // limits. Any other index keeps the previous scale.
                switch (inputType) {
                    case (0):
                        scaleLow = -210;
                        scaleHigh = 760;
                        break;
                    case (1):
                        scaleLow = -200;
                        scaleHigh = 1372;
                        break;
                    case (2):
                        scaleLow = -260;
                        scaleHigh = 400;
                        break;
                    case (3):
                        scaleLow = -50;
                        scaleHigh = 1768;
                        break;
                    case (4):
                        scaleLow = -50;
                        scaleHigh = 1768;
                        break;
                    case (5):
                        scaleLow = -200;
                        scaleHigh = 1000;
                        break;
                    case (6):
                        scaleLow = 260;
                        scaleHigh = 1820;
                        break;
                    case (7):
                        scaleLow = -230;
                        scaleHigh = 1300;
                        break;
                    case (8):
                        scaleLow = -100;
                        scaleHigh = 100;
                        break;
                    case (9):
                        scaleLow = -1000;
                        scaleHigh = 1000;
                        break;
                }

                // Temperature types (below 8) are converted from unit 1 when another unit is
                // selected; with unit 1, type 2 keeps -260 and 400 unchanged.
                if (temperatureUnit != 1 && inputType < 8){
                    double tl = channelConfig.convertTemperature(scaleLow,1,temperatureUnit);
                    double th = channelConfig.convertTemperature(scaleHigh,1,temperatureUnit);

                    scaleLow = (float) tl;
                    scaleHigh = (float) th;
                }
                // Stored before refreshViews runs, which would otherwise replace the fields with
                // the old map values.
                connectionManager.deviceProperties.put("SCALE_LOW",scaleLow);
                connectionManager.deviceProperties.put("SCALE_HIGH",scaleHigh);
            }
            if(requestCode == 1){
                filterLevel = (byte) data.getIntExtra("ReturnSelected",0);
                connectionManager.deviceProperties.put("FILTER_LEVEL",filterLevel);
            }
            if(requestCode == 2){
                breakDirection = (byte) data.getIntExtra("ReturnSelected",0);
                connectionManager.deviceProperties.put("BREAK_DIRECTION",breakDirection);
            }
            if(requestCode == 4){
                cjcControl = (byte) data.getIntExtra("ReturnSelected",0);
                connectionManager.deviceProperties.put("CJC_CONTROL", cjcControl);
            }
            if(requestCode == 3){
                // The old unit is captured before it is overwritten, so the existing scale can be
                // converted from it to the new unit.
                byte previousUnit = temperatureUnit;

                temperatureUnit = (byte) data.getIntExtra("ReturnSelected",0);
                connectionManager.deviceProperties.put("TEMPERATURE_UNIT",temperatureUnit);
                updateScaleRange(getView());
                if (inputType < 8){
                    zeroLabelEdit = (EditText) getView().findViewById(R.id.Input_Zero_Label);
                    fullLabelEdit = (EditText) getView().findViewById(R.id.Input_Full_Label);
                    // Converts what the fields currently show, not the cached floats, so edits not
                    // yet committed by focus loss are included. Unparsable text counts as 0. Types
                    // 8 and 9 keep their numbers.
                    double tl = channelConfig.convertTemperature(parseText(zeroLabelEdit),previousUnit,temperatureUnit);
                    double th = channelConfig.convertTemperature(parseText(fullLabelEdit),previousUnit,temperatureUnit);
                    scaleLow = (float) tl;
                    scaleHigh = (float) th;
                    connectionManager.deviceProperties.put("SCALE_LOW",scaleLow);
                    connectionManager.deviceProperties.put("SCALE_HIGH",scaleHigh);
                }
            }
            // Rebuilds every label and both scale texts from the map.
            refreshViews(getView());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // First-time setup runs only when the map has no INITIALIZED key. It resets
        // channelConfig's defaults, schedules an automatic read and then marks the map, so later
        // creations go straight to the stored values.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        connectionManager = (ConnectionManager) getActivity().getApplication();

        if (!isInitialized())
        {
            channelConfig.resetDefaults();
            // Posted with a 100 ms delay rather than run here, because getView() is null until
            // onCreateView has returned and setControlsEnabled needs the view. The body mirrors
            // the Read button, including its 4000 ms timeout.
            new Handler().postDelayed(new Runnable(){
                @Override
                public void run() {
                    setControlsEnabled(false, getView());
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            channelConfig.reloadConfig();
                        }
                    });
                    handler.removeCallbacks(timeoutRunnable);
                    handler.postDelayed(timeoutRunnable, 4000);
                }
            }, 100);



            // These puts run immediately; the posted read runs after them.
            connectionManager.deviceProperties.put("INITIALIZED", true);
            connectionManager.deviceProperties.put("CJC_CONTROL", (byte) 1);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hides the soft keyboard for this fragment's window once its activity is created.
        InputMethodManager imm =  (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // When the fragment is hidden while resumed, as in a pager, clearing focus commits any
        // pending scale edit through the validators.
        if (isResumed() && !visible) clearInputFocus(false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        paused = false;
        // With no DEVICE_NAME there is nothing to show, so the screen navigates up to its parent.
        // Otherwise the receiver is registered, and the views and range validators are rebuilt
        // from the map.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null){
            NavUtils.navigateUpFromSameTask(getActivity());
        }
        else{
            // Registered only while resumed, so replies arriving while paused are not handled
            // here. timeoutRunnable still fires and re-enables the controls.
            getActivity().registerReceiver(dataReceiver, new IntentFilter("com.galtatec.intent.DATAUPDATE"));
            receiverRegistered = true;
            updating = true;
            refreshViews(getView());
            updateScaleRange(getView());
            updating = false;
        }

    }

    @Override
    public void onPause()
    {
        super.onPause();
        // While paused, the validator skips refreshViews when focus is lost during teardown.
        paused = true;
        if (receiverRegistered) {
            getActivity().unregisterReceiver(dataReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Only the presence of the INITIALIZED key counts; its value is not read.
     */
    private boolean isInitialized(){
        connectionManager = (ConnectionManager)getActivity().getApplication();
        return connectionManager.deviceProperties.get("INITIALIZED") != null;
    }

    /**
     * Accepts a comma as the decimal separator, so text that refreshViews formatted in a comma
     * locale parses back: "12,50" becomes 12.5. Empty or unparsable text yields 0.
     */
    private float parseText(EditText view){
        float value = 0;
        try {
            value = Float.valueOf(view.getText().toString().replace(',', '.'));
        }
        catch(NumberFormatException e) {
            // unparsable input is treated as 0
        }
        return value;
    }

    private void refreshViews(View v)
    {
        // Each cast unboxes the stored Object, so every key must hold a Byte (Float for the
        // scales), as every put in this class does; a missing key throws NullPointerException. The
        // byte values index the arrays below and must lie within each array's length.
        inputType = (byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        breakDirection = (byte) connectionManager.deviceProperties.get("BREAK_DIRECTION");
        filterLevel = (byte) connectionManager.deviceProperties.get("FILTER_LEVEL");
        cjcControl = (byte) connectionManager.deviceProperties.get("CJC_CONTROL");
        scaleLow = (float) connectionManager.deviceProperties.get("SCALE_LOW");
        scaleHigh = (float) connectionManager.deviceProperties.get("SCALE_HIGH");
        temperatureUnit = (byte) connectionManager.deviceProperties.get("TEMPERATURE_UNIT");

        Resources resources = getResources();

        options = resources.getStringArray(R.array.Input_Type_TTx33);
        ((TextView) v.findViewById(R.id.Input_Type_TextView)).setText(options[inputType]);
        options = resources.getStringArray(R.array.Output_Break_TTx3x);
        ((TextView) v.findViewById(R.id.Output_Break_TextView)).setText(options[breakDirection]);
        options = resources.getStringArray(R.array.Input_Filt_TTx3x);
        ((TextView) v.findViewById(R.id.Input_Filter_TextView)).setText(options[filterLevel]);
        options = resources.getStringArray(R.array.CJC_Control_TTx33);
        ((TextView) v.findViewById(R.id.Output_Range_TextView)).setText(options[cjcControl]);
        options = resources.getStringArray(R.array.Temp_Units_TTx33);
        ((TextView) v.findViewById(R.id.Temp_Units_TextView)).setText(options[temperatureUnit]);

        // Types 0 to 7 show the entry at temperatureUnit, and types 8 and 9 both show entry 2. Any
        // other type leaves the unit labels unchanged.
        options = resources.getStringArray(R.array.Poll_Units_TTx33);
        for(int i=0; i<2; i++){
            TextView unitLabel;
            if(i==0){
                unitLabel = (TextView) v.findViewById(R.id.Input_Zero_Unit_Label);
            }
            else{
                unitLabel = (TextView) v.findViewById(R.id.Input_Full_Unit_Label);
            }
            switch (inputType) {
                case (0):
                case (1):
                case (2):
                case (3):
                case (4):
                case (5):
                case (6):
                case (7):
                    unitLabel.setText(options[temperatureUnit]);
                    break;
                case (8):
                    unitLabel.setText(options[2]);
                    break;
                case (9):
                    unitLabel.setText(options[2]);
                    break;
            }
        }

        ((TextView) v.findViewById(R.id.Output_Zero_Label)).setText(" = 4mA");
        ((TextView) v.findViewById(R.id.Output_Full_Label)).setText(" = 20mA");

        // Formatted with two decimals in the default locale: -210 becomes "-210.00", or "-210,00"
        // in a comma locale, which parseText accepts.
        String s = String.format(Locale.getDefault(), "%.2f", scaleLow);
        zeroLabelEdit = (EditText) v.findViewById(R.id.Input_Zero_Label);
        zeroLabelEdit.setText("" + s);


        s = String.format(Locale.getDefault(), "%.2f", scaleHigh);
        fullLabelEdit = (EditText) v.findViewById(R.id.Input_Full_Label);
        fullLabelEdit.setText("" + s);
    }

    /**
     * setOnFocusChangeListener replaces any earlier listener on the field, so calling
     * updateScaleRange again installs the new limits. On focus loss the value is clamped; with
     * limits -210 to 760, typing 900 becomes "760.0". Both fields are then saved and, unless
     * paused, redrawn with two decimals. Each field is checked on its own against the same limits.
     */
    private void setRangeValidator(EditText editText, float minValue, float maxValue) {
        final EditText editText1 = editText;
        final float minValue1 = minValue;
        final float maxValue1 = maxValue;

        editText1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                final float minValue = minValue1;
                final float maxValue = maxValue1;
                final EditText editText = editText1;

                if (!hasFocus) {
                    // Unparsable text reads as 0. If 0 is in range the text stays as typed, but
                    // saveScale stores 0 and refreshViews then shows "0.00".
                    float value = parseText(editText);

                    if (value < minValue) {
                        editText.setText(Float.toString(minValue));
                    }
                    if (value > maxValue) {
                        editText.setText(Float.toString(maxValue));
                    }
                    saveScale();
                    if (!paused){
                        refreshViews(getView());
                    }

                }
            }
        });
    }

    /**
     * Reads both fields, not only the one that lost focus, and writes both to the map, where
     * refreshViews and later writes read them.
     */
    private void saveScale(){

        zeroLabelEdit = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        fullLabelEdit = (EditText) getView().findViewById(R.id.Input_Full_Label);
        scaleLow = parseText(zeroLabelEdit);
        scaleHigh = parseText(fullLabelEdit);

        connectionManager.deviceProperties.put("SCALE_LOW",scaleLow);
        connectionManager.deviceProperties.put("SCALE_HIGH",scaleHigh);
    }

    /**
     * clearFocus on a focused field triggers its focus listener from setRangeValidator
     * synchronously, so this commits a pending scale edit. updating is raised only for that span.
     */
    private void clearInputFocus(boolean isUpdating) {
        zeroLabelEdit = (EditText) getView().findViewById(R.id.Input_Zero_Label);
        fullLabelEdit = (EditText) getView().findViewById(R.id.Input_Full_Label);

        updating = isUpdating;
        zeroLabelEdit.clearFocus();
        fullLabelEdit.clearFocus();
        updating = false;
    }

    /**
     * Disables and dims to alpha 0.5 every control while a read or write is pending; passing true
     * restores them at full opacity. view must be non-null.
     */
    private void setControlsEnabled(boolean value, View view) {
        view.findViewById(R.id.Input_Type_Button).setEnabled(value);
        view.findViewById(R.id.Input_Filter_Button).setEnabled(value);
        view.findViewById(R.id.Output_Break_Button).setEnabled(value);
        view.findViewById(R.id.Output_Range_Button).setEnabled(value);
        view.findViewById(R.id.Unit_Button).setEnabled(value);
        view.findViewById(R.id.Input_Zero_Label).setEnabled(value);
        view.findViewById(R.id.Input_Full_Label).setEnabled(value);
        view.findViewById(R.id.Read_Config).setEnabled(value);
        view.findViewById(R.id.Write_Config).setEnabled(value);

        float alpha = 0.5f;
        if (value) alpha = 1f;
        view.findViewById(R.id.Input_Type_Button).setAlpha(alpha);
        view.findViewById(R.id.Input_Filter_Button).setAlpha(alpha);
        view.findViewById(R.id.Output_Break_Button).setAlpha(alpha);
        view.findViewById(R.id.Output_Range_Button).setAlpha(alpha);
        view.findViewById(R.id.Unit_Button).setAlpha(alpha);
        view.findViewById(R.id.Input_Zero_Label).setAlpha(alpha);
        view.findViewById(R.id.Input_Full_Label).setAlpha(alpha);
        view.findViewById(R.id.Read_Config).setAlpha(alpha);
        view.findViewById(R.id.Write_Config).setAlpha(alpha);
    }

    /**
     * Runs if no DATAUPDATE arrives in time. isAdded keeps it from touching resources and views
     * after the fragment is detached. It reports the Error string and unlocks the controls.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAdded()) {
                broadcastStatus(getResources().getString(R.string.Error));

                setControlsEnabled(true, getView());
            }
        }
    };

    /**
     * Runs on the main thread, since it is registered without a Handler. Any packet, whatever its
     * type, cancels the timeout and unlocks the controls.
     */
    BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.galtatec.intent.DATAUPDATE".equals(intent.getAction())){
                DataPacket packet = channelConfig.parseStatus(intent.getByteArrayExtra("VALUE"));

                handler.removeCallbacks(timeoutRunnable);
                setControlsEnabled(true, getView());

                // Type 0 is treated as a read reply: value 0 reports success and reloads the views
                // and range limits from the map, and any other value reports failure. Type 1 is
                // treated as a write reply, with 0 again meaning success. Other types produce no
                // status.
                switch (packet.getType()) {
                    case (0):
                        if (packet.getValue() == 0) {
                            Log.i("Read","Success");
                            broadcastStatus(getResources().getString(R.string.Read_Success));
                            refreshViews(getView());
                            updateScaleRange(getView());
                        } else
                            broadcastStatus(getResources().getString(R.string.Read_Fail));
                        break;
                    case (1):
                        if(packet.getValue() == 0)
                            broadcastStatus(getResources().getString(R.string.Config_Success));
                        else
                            broadcastStatus(getResources().getString(R.string.Config_Fail));
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Called for every touch event. It clears focus first, so a pending scale edit is committed
     * before a choice list opens. Returns true only for an ACTION_UP inside the button.
     */
    private boolean handleHighlightTouch(View view, MotionEvent event){
        clearInputFocus(true);
        boolean response = false;

        //update button
        int eventAction = event.getActionMasked();

        // The Rect is in parent coordinates, while event x and y are relative to the view, so they
        // are offset by left and top. A button at left 50 and width 200 spans 50 to 250: a release
        // at x 30 maps to 80 (inside), and one at x -10 maps to 40 (outside).
        Rect buttonRect = new Rect(view.getLeft(),view.getTop(),view.getRight(),view.getBottom());
        switch(eventAction){

            case (MotionEvent.ACTION_DOWN):
            case (MotionEvent.ACTION_POINTER_DOWN):
                view.setBackgroundColor(0xFF33CCFF);
                break;
            // A second finger lifting clears the highlight without triggering.
            case (MotionEvent.ACTION_POINTER_UP):
                view.setBackgroundColor(Color.WHITE);
                break;
            case (MotionEvent.ACTION_UP):
                view.setBackgroundColor(Color.WHITE);
                response = buttonRect.contains(view.getLeft() +(int) event.getX(), view.getTop() +(int) event.getY());
                break;
            case (MotionEvent.ACTION_MOVE):
                // Dragging off the button drops the highlight; sliding back does not restore it.
                if (!buttonRect.contains(view.getLeft() +(int) event.getX(), view.getTop() +(int) event.getY())){
                    view.setBackgroundColor(Color.WHITE);
                }
                break;
            case (MotionEvent.ACTION_CANCEL):
                view.setBackgroundColor(Color.WHITE);
                break;
            case (MotionEvent.ACTION_OUTSIDE):
                break;
        }
        return response;
    }

    /**
     * Limits per input type are listed in unit 1 and converted to the current unit, while types 8
     * and 9 are fixed. Any other type leaves both limits at 0, so the validators clamp every entry
     * to 0. Both scale fields get the same limits.
     */
    private void updateScaleRange(View view){

        float low = 0, high = 0;

            switch (inputType) {
                case (0):
                    low = (float) channelConfig.convertTemperature(-210.0, 1, temperatureUnit);
                    high = (float) channelConfig.convertTemperature(760.0, 1, temperatureUnit);
                    break;
                case (1):
                    low = (float) channelConfig.convertTemperature(-200.0, 1, temperatureUnit);
                    high = (float) channelConfig.convertTemperature(1372.0, 1, temperatureUnit);
                    break;
                case (2):
                    low = (float) channelConfig.convertTemperature(-260.0, 1, temperatureUnit);
                    high = (float) channelConfig.convertTemperature(400.0, 1, temperatureUnit);
                    break;
                case (3):
                    low = (float) channelConfig.convertTemperature(-50.0, 1, temperatureUnit);
                    high = (float) channelConfig.convertTemperature(1768.0, 1, temperatureUnit);
                    break;
                case (4):
                    low = (float) channelConfig.convertTemperature(-50.0, 1, temperatureUnit);
                    high = (float) channelConfig.convertTemperature(1768.0, 1, temperatureUnit);
                    break;
                case (5):
                    low = (float) channelConfig.convertTemperature(-200.0, 1, temperatureUnit);
                    high = (float) channelConfig.convertTemperature(1000.0, 1, temperatureUnit);
                    break;
                case (6):
                    low = (float) channelConfig.convertTemperature(260.0, 1, temperatureUnit);
                    high = (float) channelConfig.convertTemperature(1820.0, 1, temperatureUnit);
                    break;
                case (7):
                    low = (float) channelConfig.convertTemperature(-230.0, 1, temperatureUnit);
                    high = (float) channelConfig.convertTemperature(1300.0, 1, temperatureUnit);
                    break;
                case (8):
                    low = -100.0f;
                    high = 100;
                    break;
                case (9):
                    low = -1000.0f;
                    high = 1000;
                    break;
            }

        setRangeValidator((EditText) view.findViewById(R.id.Input_Zero_Label), low, high);
        setRangeValidator((EditText) view.findViewById(R.id.Input_Full_Label), low, high);
    }

    /**
     * Sends a STATUS broadcast carrying the message under the "STATUS" extra. The fragment must be
     * attached, because getActivity() supplies the context.
     */
    private void broadcastStatus(String message){
        Intent updateIntent = new Intent("com.galtatec.intent.STATUS");
        updateIntent.putExtra("STATUS",message);
        getActivity().sendBroadcast(updateIntent);
    }
}
