/*
 * Shows live diagnostic readings from a bridge input. The readings appear either as one large
 * indicator number or as two scrolling graphs, one for the indicated value and one for the
 * measured excitation, and the indicated values can be recorded to a CSV file in public external
 * storage and shared. Device configuration comes from the shared connection.deviceProperties map.
 * refreshViews copies it into fields and labels, and setupGraphs builds the display area for the
 * current mode. The Start button posts pollRunnable on the handler, and pollRunnable reads five
 * scaled values, updates fields and graphs, writes the log and then reposts itself. Stop, Clear,
 * onPause and hiding the fragment each remove the runnable. The record checkbox's checked and
 * clickable flags together tell whether a log file is open, and Clear or onPause closes it.
 */
package com.galtatec.agility2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jjoe64.graphview.series.PointsGraphSeries;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;
import com.galtatec.acromagconfigapp.ValueTextView;
import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class DiagnosticCenterFragment extends Fragment {

    /**
     * Chooses both the layout that setupGraphs builds and the branch that pollRunnable takes. It
     * is also used as an index into the Polling_Type string array, so it must stay inside that
     * array's range.
     */
    private short pollingType = 0;                     //0 = indicator, 1 = graph
    /**
     * Advances by one poll interval, in seconds, on each graph tick, so timestamps come from the
     * configured interval and not from a clock. Clear sets it to minus one interval so the first
     * point after Clear lands at zero.
     */
    private double elapsedSeconds;                     //Time since polling started
    private String[] options;
    /**
     * Holds the poll interval in milliseconds. The code parses it with both Double.parseDouble and
     * Long.parseLong, so it is normalised to a whole multiple of 100 between the limits below
     * before polling starts.
     */
    private EditText pollFreqField;                  //Enter polling frequency
    /**
     * True between a Start and the next Stop, Clear, pause or visibility loss; the Start button
     * uses it to choose between starting and stopping.
     */
    private boolean polling = false;
    /**
     * Lower clamp for the interval field; an empty field is also filled with this value.
     */
    private int minPollingInterval = 100;                     //ms
    private int maxPollingInterval = 60000;                   //ms
    private EditText indicatedField;
    private EditText bridgeOutField;
    private EditText measuredVexcField;
    private EditText nullField;
    private EditText tareField;
    /**
     * Configured excitation setpoint taken from the property map, as opposed to measuredVexc,
     * which is read from the device on each tick.
     */
    private double excitationVoltage;
    private double measuredVexc;
    private double nullValue;
    private double tareValue;
    private double indicatedValue;
    private double bridgeOut;
    /**
     * inputType and bridgeType together choose the units: input 0 with a nonzero bridge gives
     * uStrains, input 0 with bridge 0 gives mV, and any other input gives %FSR. excitationType
     * indexes the Excitation_Type_TT351 array.
     */
    private byte inputType;
    private byte bridgeType;
    private byte excitationType;

    /**
     * Measured excitation multiplied by the rated output, shown as a plus-or-minus range in mV.
     */
    private double signalRange;
    private ImageButton shareButton;
    /**
     * Opened by Start when recording is armed, and closed by Clear, onPause or a failed write.
     * logFile itself is kept afterwards so the share button can send the finished file.
     */
    private File logFile;
    private FileWriter logWriter;
    /**
     * Each quantity has a point series and a line series holding the same data, so the graph draws
     * markers joined by lines. They are created once in onCreate and added to every new GraphView,
     * so rebuilding the graphs keeps their points until Clear resets them.
     */
    private PointsGraphSeries<DataPoint> indicatedSeries;
    private PointsGraphSeries<DataPoint> excitationSeries;
    private LineGraphSeries<DataPoint> indicatedLineSeries;
    private LineGraphSeries<DataPoint> excitationLineSeries;
    /**
     * Static, so every instance of this fragment reads through the same BridgeConfig object.
     */
    private static final BridgeConfig sensorReader = new BridgeConfig();

    private ValueTextView indicatedView;
    private ConnectionManager connection = null;

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment; the
     * runnable it runs updates views, so that has to be the main thread.
     */
    private final Handler handler = new Handler();
    private GraphView indicatedGraph;
    private GraphView excitationGraph;
    /**
     * Its flags encode the recording state. Checked and clickable means recording is armed for the
     * next Start. Checked and not clickable means a log was opened and is still waiting to be
     * closed. Unchecked means no recording.
     */
    private CheckBox recordCheckBox;
    /**
     * storagePermitted is refreshed from hasStoragePermission by refreshViews and by the checkbox
     * handler. recordRequested remembers the user's tick so refreshViews can restore it once
     * permission is granted.
     */
    private boolean storagePermitted = false;
    private boolean recordRequested = false;

    /**
     * Reads a scaled value from the device using BridgeConfig.
     * Value types used here:
     *      0 = indicated input
     *      1 = null value
     *      2 = tare value
     *      4 = measured excitation voltage
     *      5 = bridge out
     */
    private double readIndicatedValue() {

        // Each wrapper passes a fixed type code to the shared reader. pollRunnable calls all five
        // on every tick, and computeSignalRange makes one more excitation read each time the views
        // refresh.
        return sensorReader.readScaledValue((byte) 0);

    }
    private double readNullValue() {

        return sensorReader.readScaledValue((byte) 1);

    }
    private double readTareValue() {

        return sensorReader.readScaledValue((byte) 2);

    }
    private double readMeasuredVexc() {

        return sensorReader.readScaledValue((byte) 4);

    }
    private double readBridgeOut() {

        return sensorReader.readScaledValue((byte) 5);

    }


    /**
     * Reads the measured excitation from the device and multiplies it by GAUGE_RATED_OUTPUT; for
     * example 10.0 times 2.0 gives 20.0, shown as "±20.000 mV". The casts require Double values
     * under both keys, because casting an Object to double unboxes a Double.
     */
    private double computeSignalRange() {

        double signalRange;
        double measuredVexc;

        // Also reassigns the connection field from the application context as a side effect.
        connection = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        measuredVexc = readMeasuredVexc();
        double ratedOutput = (double) connection.deviceProperties.get("GAUGE_RATED_OUTPUT");
        double overRangeLevel = (double) connection.deviceProperties.get("OVR_LVL");

        signalRange =  measuredVexc * ratedOutput ;

        return signalRange;
    }

    /**
     * Copies configuration from the property map into fields, recomputes the signal range, and
     * rewrites every label and value field from the last polled values. It also resets the Start
     * button text and the polling flag, leaving the UI in its stopped state. The byte and short
     * casts need Byte and Short values in the map; onCreate stores POLLING_TYPE as a boxed short.
     */
    private void refreshViews(View v) {

        View holder = v;
        String displayValue;
        String units = "mV";

        //Set local field values to global application values
        inputType = (byte) connection.deviceProperties.get("INPUT_TYPE");
        bridgeType = (byte) connection.deviceProperties.get("BRIDGE_TYPE");
        excitationType = (byte) connection.deviceProperties.get("EXC_TYPE");
        signalRange = computeSignalRange();
        pollingType = (short) connection.deviceProperties.get("POLLING_TYPE");
        excitationVoltage = (double) connection.deviceProperties.get("EXCITATION_VOLTAGE");

        polling = false;
        Resources res = getResources();

        // Set signal range label
        displayValue = "\u00B1" + String.format(Locale.getDefault(), "%.3f", signalRange);
        // With the default locale the number may use a comma, for example "±20,000 mV".
        displayValue = displayValue + " mV";
        TextView label = (TextView) holder.findViewById(R.id.SignalRange);
        label.setText(displayValue);

        // Same unit rule as in pollRunnable and in the graph label formatter; all three need to
        // change together.
        if (inputType == 0) {
            if (bridgeType != 0) {
                units = "uStrains";
                displayValue = "Indicated Strain";
            }
            else {
                units = "mV";
                displayValue = "Indicated Voltage";
            }
        }
        else
        {
            units = "%FSR";
            displayValue = "Indicated Load";
        }
        // Set units label
        label = (TextView) holder.findViewById(R.id.InputUnits);
        label.setText(units);

        // Set indicated value label
        label = (TextView) holder.findViewById(R.id.IndValText);
        label.setText(displayValue);

        Button startButton = (Button) holder.findViewById(R.id.Start_Polling);
        startButton.setText("START POLLING");

        // indicatedView is still null on the first call from onCreateView, because setupGraphs
        // runs after refreshViews there, hence the null check.
        if (pollingType == 0 && indicatedView != null) {
            indicatedView.setText("");
        }

        // Excitation type label
       options = res.getStringArray(R.array.Excitation_Type_TT351);

        label = (TextView) holder.findViewById(R.id.ExcType);
        label.setText(options[excitationType]);

        // These fields show the last values read by pollRunnable; before any poll they are 0.0 and
        // display as "0.000".
        displayValue = String.format(Locale.getDefault(), "%.3f", bridgeOut);
        bridgeOutField = (EditText) holder.findViewById(R.id.Bridge_Out_Label);
        bridgeOutField.setText("" + displayValue);

        displayValue = String.format(Locale.getDefault(), "%.3f", indicatedValue);
        indicatedField = (EditText) holder.findViewById(R.id.Indicated_Val_Label);
        indicatedField.setText("" + displayValue);

        displayValue = String.format(Locale.getDefault(), "%.3f", excitationVoltage);
        label = (TextView) holder.findViewById(R.id.SetVexc);
        label.setText(displayValue);

        displayValue = String.format(Locale.getDefault(), "%.3f", measuredVexc);
        measuredVexcField = (EditText) holder.findViewById(R.id.Measured_Vexc_Label);
        measuredVexcField.setText("" + displayValue);

        displayValue = String.format(Locale.getDefault(), "%.3f", nullValue);
        nullField = (EditText) holder.findViewById(R.id.Null_Val_Label);
        nullField.setText("" + displayValue);

        displayValue = String.format(Locale.getDefault(), "%.3f", tareValue);
        tareField = (EditText) holder.findViewById(R.id.Tare_Val_Label);
        tareField.setText("" + displayValue);

        //Set title to current mode
        options = res.getStringArray(R.array.Polling_Type);
        label = (TextView) holder.findViewById(R.id.Indicator_TextView);
        label.setText(options[pollingType]);

        // Re-checked on each refresh so a permission granted in the system dialog takes effect
        // when the fragment resumes.
        storagePermitted = hasStoragePermission();

        //Restore record checkbox if recording was requested and permission is granted
        if ((recordRequested) && (storagePermitted)){
            recordCheckBox.setChecked(true);
        }

        return;
    }

    /**
     * Empties both graph areas and rebuilds them for the current pollingType. Mode 0 puts one
     * large ValueTextView in the first area and leaves the second empty. Mode 1 adds two new
     * GraphViews that reuse the existing series objects, so accumulated points stay visible. Any
     * other mode leaves both areas empty.
     */
    private void setupGraphs(View v){
        View holder = v;
        Resources myRes = getResources();    //use this system object to translate resources
        LinearLayout graphArea;
        LinearLayout graphArea2;

        graphArea = (LinearLayout) holder.findViewById(R.id.GraphArea);
        graphArea2 = (LinearLayout) holder.findViewById(R.id.GraphArea2);
        Button clearButton = (Button) holder.findViewById(R.id.Clear_Data);

        Button startButton = (Button) holder.findViewById(R.id.Start_Polling);
        startButton.setText("START POLLING");

        graphArea.removeAllViews();
        graphArea2.removeAllViews();

        switch (pollingType) {
            case 0:

                //Indicator approach. Use giant number
                Typeface fontFace = Typeface.createFromAsset(myRes.getAssets(), "fonts/FUTURAM.TTF");
                indicatedView = new ValueTextView(getActivity());
                indicatedView.setMaxLines(1);
                indicatedView.setTypeface(fontFace);
                indicatedView.setTextColor(Color.parseColor("#56AACF"));
                indicatedView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
                indicatedView.setGravity(Gravity.CENTER_HORIZONTAL);
                indicatedView.setBackgroundColor(Color.WHITE);
                indicatedView.setText("");

                graphArea.addView(indicatedView);


                break;

            case 1:

                // Create Indicator graph
                indicatedGraph = new GraphView(getActivity());
                String title = "Indicated Load";
                if (inputType == 0) {
                    if (bridgeType != 0) {
                        title = "Indicated Strain";
                    }
                    else {
                        title = "Indicated Voltage";
                    }
                }
                indicatedGraph.setTitle(title);
                indicatedGraph.getViewport().setBackgroundColor(0);

                // Color Coded Indicated Series
                indicatedSeries.setColor(Color.RED);
                indicatedLineSeries.setColor(Color.RED);

                //Label generation for Indicated Value
                NumberFormat indicatedFormat = NumberFormat.getInstance();
                indicatedFormat.setMinimumFractionDigits(1);
                NumberFormat indicatedNumberFormat = NumberFormat.getInstance();
                indicatedNumberFormat.setMinimumIntegerDigits(3);
                indicatedNumberFormat.setMaximumIntegerDigits(3);
                indicatedNumberFormat.setMinimumFractionDigits(3);
                indicatedNumberFormat.setMaximumFractionDigits(3);

                //Label formatter appending units to axis values
                indicatedGraph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter() {
                    String units = "mV";
                    @Override
                    public String formatLabel(double value, boolean isValueX) {
                        if (inputType == 0) {
                            if (bridgeType != 0) {
                                units = "uStrains";
                            }
                            else {
                                units = "mV";
                            }
                        }
                        else {
                            units = "%FSR";
                        }
                        if (isValueX) {
                            return super.formatLabel(value, isValueX) + "S";
                        } else {
                            return super.formatLabel(value, isValueX)+units;
                        }
                    }
                });

                // Add Indicated Data series to graph
                indicatedGraph.addSeries(indicatedSeries);
                indicatedGraph.addSeries(indicatedLineSeries);

                // Viewport setup, X range from polling interval
                indicatedGraph.getViewport().setXAxisBoundsManual(true);
                indicatedGraph.getViewport().setMinX(0);
                // An empty field is filled before parsing, because Double.parseDouble throws
                // NumberFormatException on an empty string.
                if (pollFreqField.getText().toString().isEmpty()) {
                    pollFreqField.setText(String.valueOf(minPollingInterval));
                }
                indicatedGraph.getViewport().setMaxX(Double.parseDouble(pollFreqField.getText().toString())/100);
                indicatedGraph.getViewport().setScrollable(true);
                indicatedGraph.getViewport().setScalable(true);

                // Grid label setup
                indicatedGraph.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
                indicatedGraph.getGridLabelRenderer().setNumHorizontalLabels(5);
                indicatedGraph.getGridLabelRenderer().setNumVerticalLabels(6);

                // Add graph to picture area
                graphArea.addView(indicatedGraph);

                // Create excitation voltage graph
                excitationGraph = new GraphView(getActivity());
                excitationGraph.setTitle("Excitation Voltage");
                excitationGraph.getViewport().setBackgroundColor(0);

                // Color coded excitation series
                excitationSeries.setColor(Color.BLUE);
                excitationLineSeries.setColor(Color.BLUE);

                //Label generation and setup
                NumberFormat displacementFormat = NumberFormat.getInstance();
                displacementFormat.setMinimumFractionDigits(1);
                NumberFormat displacementNumberFormat = NumberFormat.getInstance();
                displacementNumberFormat.setMinimumIntegerDigits(3);
                displacementNumberFormat.setMaximumIntegerDigits(3);
                displacementNumberFormat.setMinimumFractionDigits(3);
                displacementNumberFormat.setMaximumFractionDigits(3);
                excitationGraph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter() {
                    @Override
                    public String formatLabel(double value, boolean isValueX) {
                        if (isValueX) {
                            return super.formatLabel(value, isValueX) + "S";
                        } else {
                            return super.formatLabel(value, isValueX) + "V";
                        }
                    }
                });

                // Add excitation series data to graph
                excitationGraph.addSeries(excitationSeries);
                excitationGraph.addSeries(excitationLineSeries);

                // Viewport setup, X range from polling interval
                excitationGraph.getViewport().setXAxisBoundsManual(true);
                excitationGraph.getViewport().setMinX(0);
                // Reads the field again, which the indicated graph's setup above has already
                // filled if it was empty.
                excitationGraph.getViewport().setMaxX(Double.parseDouble(pollFreqField.getText().toString())/100);
                excitationGraph.getViewport().setScrollable(true);
                excitationGraph.getViewport().setScalable(true);

                // Grid label setup
                excitationGraph.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
                excitationGraph.getGridLabelRenderer().setNumHorizontalLabels(5);
                excitationGraph.getGridLabelRenderer().setNumVerticalLabels(6);

                // Add graph to picture area
                graphArea2.addView(excitationGraph);

                break;

            default:
                break;

        }

    }

    // Highlight/Reset button contents that are touched/lifted
    private boolean highlightTouch(View v, MotionEvent event){
        int action = event.getActionMasked();
        boolean userComplete;
        userComplete = false;

        //Set local rect structure to be used from parent view
        Rect bounds = new Rect (v.getLeft(),
                v.getTop(),
                v.getRight(),
                v.getBottom());

        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
                v.setBackgroundColor(Color.parseColor("#33CCFF"));
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                v.setBackgroundColor(Color.WHITE);
                userComplete = bounds.contains(v.getLeft()+(int)event.getX(),
                        v.getTop()+(int)event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (!bounds.contains(v.getLeft()+(int)event.getX(),
                        v.getTop()+(int)event.getY())) {
                    v.setBackgroundColor(Color.WHITE);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                v.setBackgroundColor(Color.WHITE);
        }
        return userComplete;
    }

    // Runnable for polling Analog Input values of formatted string
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            inputType = (byte) connection.deviceProperties.get("INPUT_TYPE");
            bridgeType = (byte) connection.deviceProperties.get("BRIDGE_TYPE");

            //Query values
            bridgeOut = readBridgeOut();
            // Scaled by 1000 before display; for example a reading of 0.0025 shows as "2.500".
            bridgeOut = bridgeOut*1000;

            indicatedValue = readIndicatedValue();

            measuredVexc = readMeasuredVexc();

            nullValue = readNullValue();

            tareValue = readTareValue();

            //Update value fields with latest readings
            String displayValue;

            displayValue = String.format(Locale.getDefault(), "%.3f", bridgeOut);
            bridgeOutField.setText("" + displayValue);
            // Making the fields non-focusable stops the user from editing values that the next
            // tick would overwrite anyway.
            bridgeOutField.setFocusable(false);

            displayValue = String.format(Locale.getDefault(), "%.3f", indicatedValue);
            indicatedField.setText("" + displayValue);
            indicatedField.setFocusable(false);

            displayValue = String.format(Locale.getDefault(), "%.3f", measuredVexc);
            measuredVexcField.setText("" + displayValue);
            measuredVexcField.setFocusable(false);

            displayValue = String.format(Locale.getDefault(), "%.3f", nullValue);
            nullField.setText("" + displayValue);
            nullField.setFocusable(false);

            displayValue = String.format(Locale.getDefault(), "%.3f", tareValue);
            tareField.setText("" + displayValue);
            tareField.setFocusable(false);

            switch (pollingType) {

                case 0:         //Indicator Display
                    //Show indicated value with units
                    Resources myRes = getResources();    //use this system object to translate resources
                    options = myRes.getStringArray(R.array.Poll_Units_TTx36);
                    displayValue = String.format(Locale.getDefault(), "%.3f", indicatedValue);
                    String units;
                    if (inputType == 0) {
                        if (bridgeType != 0) {
                            units = "uStrains";
                        }
                        else {
                            units = "mV";
                        }
                    }
                    else {
                        units = "%FSR";

                    }
                    displayValue = displayValue + units;

                    indicatedView.setText(displayValue);
                    indicatedView.refresh();

                    // In indicator mode nothing is written to the log, but the checkbox is kept
                    // non-clickable on every tick.
                    recordCheckBox.setClickable(false);

                    break;

                case 1:         //Graph Display
                    // keep track of poll time
                    elapsedSeconds += Double.parseDouble(pollFreqField.getText().toString())/1000;

                    // add data to appropriate graphs
                    indicatedSeries.appendData(new DataPoint(elapsedSeconds, indicatedValue), true, 5000);
                    indicatedLineSeries.appendData(new DataPoint(elapsedSeconds, indicatedValue), true, 5000);
                    excitationSeries.appendData(new DataPoint(elapsedSeconds, measuredVexc), true, 5000);
                    excitationLineSeries.appendData(new DataPoint(elapsedSeconds, measuredVexc), true, 5000);
                    if (recordCheckBox.isChecked()) {
                        try {
                            // Each row is "seconds,value". Locale.US forces a dot decimal so the
                            // comma stays the only separator, for example "1.5,12.345".
                            logWriter.write(String.format(Locale.US, "%.1f",elapsedSeconds) + "," + String.valueOf(indicatedValue)+"\n");
                            Log.i("data", "written");
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.i("write", "failed");
                            recordRequested = false;
                            recordCheckBox.setChecked(false);
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            try {
                                logWriter.close();
                            } catch (IOException closeError) {
                                closeError.printStackTrace();
                            }
                        }
                    }
                    break;

                default:
                    break;
            }
            // The next delay is read from the field on every tick. Long.parseLong needs
            // whole-number text, which the Start button's normalising guarantees.
            handler.postDelayed(this, Long.parseLong(pollFreqField.getText().toString()));
        }
    };

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);

        //Reset view with new options if changed at drop down on child activity
        int selectedPosition;
        if (result == Activity.RESULT_OK) {
            switch (request) {

                //Drop down menu list selections (receives newly selected position)
                case 6:
                    selectedPosition = data.getIntExtra("ReturnSelected", 0);
                    pollingType = (short) selectedPosition;
                    connection.deviceProperties.put("POLLING_TYPE",pollingType);
                    refreshViews(getView());
                    setupGraphs(getView());

                    break;

                default:    //Unknown Request, but change is acceptable
                    break;
            }
        }

        return;
    }
    //Fragment creation: set up connection and data series
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        connection = (ConnectionManager) getActivity().getApplication();

        connection.deviceProperties.put("POLLING_TYPE", pollingType);

        indicatedSeries = new PointsGraphSeries<>(new DataPoint[]{});
        indicatedLineSeries = new LineGraphSeries<>(new DataPoint[]{});


        excitationSeries = new PointsGraphSeries<>(new DataPoint[]{});
        excitationLineSeries = new LineGraphSeries<>(new DataPoint[]{});

    }

    //-----------GET WRITE PERMISSIONS FOR SAVING----------------
    public boolean hasStoragePermission() {

        if (Build.VERSION.SDK_INT < 23 || getActivity().checkSelfPermission(WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            //Permission has already been granted
            return true;
        }
        else{
            return false;
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);       //hide keyboard

    }

    //Stop polling when the fragment is no longer visible
    @Override
        public void setUserVisibleHint(boolean currentlyVisible) {

        super.setUserVisibleHint(currentlyVisible);

        if (isResumed() && !currentlyVisible) {

                handler.removeCallbacks(pollRunnable);
                polling = false;
                refreshViews(getView());

            }
        }

    //Fragment resumed: rebuild graphs and refresh values
    @Override
    public void onResume() {
        super.onResume();

        setupGraphs(getView());
        //See if connected
        if (connection.deviceProperties.get("DEVICE_NAME") == null)
        {
            NavUtils.navigateUpFromSameTask(getActivity());
        }
        else {
            refreshViews(getView());
        }
    }

    //Fragment leaving the foreground: save any recording and stop polling
    @Override
    public void onPause() {
         super.onPause();
        if (recordCheckBox.isChecked() && (!recordCheckBox.isClickable())) {
            //Disable keeping screen on
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            try {
                logWriter.close();
                //MUST refresh media list to see file!!! The file is NOT visible on first save!
                MediaScannerConnection.scanFile(ActivityMain.getAppContext(),
                        new String[] { logFile.toString() },
                        null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                Log.i("ExternalStorage", "-> uri=" + uri);
                            }
                        });

                Toast.makeText(getView().getContext(), "Data Saved", Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
            }

            //can turn file data saving back on
            recordCheckBox.setAlpha(1f);
            recordCheckBox.setClickable(true);
        }

        handler.removeCallbacks(pollRunnable);
        polling = false;

    }
    

    //Main Android View setup event when fragment is added
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View myView = inflater.inflate(R.layout.fragment_diagnostic_center_tt351, container, false);

        recordCheckBox = (CheckBox) myView.findViewById(R.id.record);
        shareButton = (ImageButton) myView.findViewById(R.id.shareButton);
        final Button clearButton = (Button) myView.findViewById(R.id.Clear_Data);
        pollFreqField = (EditText) myView.findViewById(R.id.pollFreq);

        shareButton.setAlpha(.5f);
        shareButton.setClickable(false);
        shareButton.setEnabled(false);

        // Without a device name the refresh is skipped here; onResume then navigates up instead.
        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
            refreshViews(myView);
        }

        setupGraphs(myView);

        //Clamp polling interval to its limits and round down to a multiple of 100 ms
        myView.findViewById(R.id.pollFreq).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                Long denom = 100L;

                if (pollFreqField.getText().toString().isEmpty()) {
                    pollFreqField.setText(String.valueOf(minPollingInterval));
                }

                if (Double.parseDouble(pollFreqField.getText().toString()) < minPollingInterval) {
                    pollFreqField.setText(String.valueOf(minPollingInterval));
                }
                if (Double.parseDouble(pollFreqField.getText().toString()) > maxPollingInterval) {
                    pollFreqField.setText(String.valueOf(maxPollingInterval));
                }

                // Truncation toward a multiple of 100: 1234 becomes 1200, 50 becomes 100, 75000
                // becomes 60000, and 150.7 becomes 150 and then 100.
                Long denomObject = (long) Double.parseDouble(pollFreqField.getText().toString());
                Long divObject = denomObject / denom;
                denomObject = divObject * denom;
                pollFreqField.setText(denomObject.toString());

            }

        });

        myView.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");

                Uri fileURI = Uri.fromFile(logFile);

                if (Build.VERSION.SDK_INT > 23) {
                    sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(),
                            "com.galtatec.file.provider",
                            logFile));
                } else{
                    sendIntent.putExtra(Intent.EXTRA_STREAM, fileURI);
                }

                // The share button is only enabled after Clear has closed a recording, so logFile
                // has been set by then.
                startActivity(Intent.createChooser(sendIntent, "Send eMail.."));


            }
        });

        // recordRequested mirrors the box on every click. Without permission the box is unticked,
        // an explanation dialog appears, and dismissing it requests the permission with code 1. A
        // later refreshViews re-ticks the box once permission exists.
        myView.findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                //See if permission has been granted or not
                storagePermitted = hasStoragePermission();

                //provide flag permission if check and get permission on first touch
                if (recordCheckBox.isChecked()){
                    //Checked
                    recordRequested = true;
                }
                else{
                    recordRequested = false;
                }

                //Without permission, uncheck and request it after an explanation dialog
                if (!storagePermitted) {
                    recordCheckBox.setChecked(false);
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("This app needs storage access");
                    builder.setMessage("Storage permission is necessary to save the input data.");
                    builder.setPositiveButton(android.R.string.ok, null);

                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        // hasStoragePermission returns true below API 23, so this dialog, and with
                        // it requestPermissions, is only reached on API 23 or later.
                        @TargetApi(Build.VERSION_CODES.M)
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                                    requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, 1);
                            }
                        }

                    );
                    builder.show();

                }
                refreshViews(getView());
            }
        });

        // Opens the mode list with the current selection only when the touch ends inside the
        // button. The chosen item comes back through onActivityResult with code 6. Returning true
        // consumes every event, so performClick is called explicitly.
        myView.findViewById(R.id.Indicator_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (highlightTouch(v,event)){
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(),
                            ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Polling_Type);
                    intent.putExtra("SelectedItem", (int) pollingType);
                    intent.putExtra("Header","Indicator Options");
                    startActivityForResult(intent, 6); // brings up the second activity
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);

                }
                //Return true if you have consumed the action, else false
                return true;
            }
        });

        final Button startButton = (Button) myView.findViewById(R.id.Start_Polling);
        myView.findViewById(R.id.Start_Polling).setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View v) {

                shareButton.setAlpha(.5f);
                shareButton.setClickable(false);
                shareButton.setEnabled(false);

                // Stopping leaves a ticked checkbox non-clickable, so the log stays open across
                // Stop and Start and no new file starts until Clear or onPause closes it.
                if (polling) {
                    //Stop polling and change button name accordingly

                    handler.removeCallbacks(pollRunnable);
                    startButton.setText("START POLLING");
                    polling = false;

                    // indicatedView is only created in mode 0, and this call requires it to exist.
                    indicatedView.setText("");

                    //enable frequency control when NOT polling
                    pollFreqField.setEnabled(true);
                    pollFreqField.setAlpha(1f);

                    //See if recording was activated to turn off recording UI
                    if (recordCheckBox.isChecked()){
                        //disable checkbox
                        recordCheckBox.setAlpha(.5f);
                        recordCheckBox.setClickable(false);
                    }
                    else
                    {
                        //enable checkbox
                        recordCheckBox.setAlpha(1f);
                        recordCheckBox.setClickable(true);
                    }

                } else {

                    //Start a new recording file if recording is checked and not yet running
                    if ((recordCheckBox.isClickable()) && (recordCheckBox.isChecked())){

                        //Keep screen on for recording
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        clearButton.setText("SAVE & CLEAR");

                        Log.i("file","Starting");

                        //File name creation from device name (A,N) + date/time
                        final String myLogFilename = buildLogFileName();
                        Log.i("filename",myLogFilename);

                        // mkdir's result is ignored; an existing directory is fine, and a failure
                        // shows up when the FileWriter opens.
                        File logFileDir = Environment.getExternalStoragePublicDirectory("Galtatec");
                        logFileDir.mkdir();
                        logFile = new File(logFileDir,myLogFilename);

                        try {
                            //Set up first file
                            File logFileDir2 = Environment.getExternalStoragePublicDirectory("Galtatec");
                            logFileDir2.mkdir();
                            logWriter = new FileWriter(logFile);
                            Log.i("file", "started");


                        } catch (IOException e) {
                            e.printStackTrace();
                            //No file to write to, so continue polling without recording
                            recordRequested = false;
                            recordCheckBox.setChecked(false);
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            clearButton.setText("CLEAR DATA");
                        }

                    }

                    //Clamp polling interval to its limits and round down to a multiple of 100 ms
                    if (pollFreqField.getText().toString().isEmpty()) {
                        pollFreqField.setText(String.valueOf(minPollingInterval));
                    }
                    // The same clamping and rounding as the focus listener. Doing it again here
                    // covers a field that never lost focus before Start.
                    if (Double.parseDouble(pollFreqField.getText().toString()) < minPollingInterval) {
                        pollFreqField.setText(String.valueOf(minPollingInterval));
                    }
                    if (Double.parseDouble(pollFreqField.getText().toString()) > maxPollingInterval) {
                        pollFreqField.setText(String.valueOf(maxPollingInterval));
                    }
                    Long denomObject = (long) Double.parseDouble(pollFreqField.getText().toString());
                    Long divObject = denomObject / 100L;
                    denomObject = divObject * 100L;
                    pollFreqField.setText(denomObject.toString());

                    //Rebuild graphs when starting from a stopped state
                    if (pollFreqField.isEnabled()) {
                        setupGraphs(getView());

                    }

                    //disable frequency control when polling
                    pollFreqField.setEnabled(false);
                    pollFreqField.setAlpha(.5f);

                    // The first tick comes one interval after Start; after that the runnable
                    // reposts itself.
                    handler.postDelayed(pollRunnable, Long.parseLong(pollFreqField.getText().toString()));
                    startButton.setText("STOP POLLING");
                    polling = true;

                    //disable checkbox
                    recordCheckBox.setAlpha(.5f);
                    recordCheckBox.setClickable(false);


                }
            }
        });

        // Empties all four series, closes and media-scans an open recording and enables sharing,
        // then stops polling, re-enables the interval field and rebuilds the graphs.
        myView.findViewById(R.id.Clear_Data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pollFreqField.getText().toString().isEmpty()) {
                    pollFreqField.setText(String.valueOf(minPollingInterval));
                }
                indicatedSeries.resetData(new DataPoint[]{});
                indicatedLineSeries.resetData(new DataPoint[]{});

                excitationSeries.resetData(new DataPoint[]{});
                excitationLineSeries.resetData(new DataPoint[]{});

                clearButton.setText("CLEAR DATA");
                //Turn off recording if active
                if (recordCheckBox.isChecked() && (!recordCheckBox.isClickable())){
                    //Disable screen on
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    //Save working file and turn off record flag
                    try {
                        logWriter.close();
                        //MUST refresh media list to see file!!! The file is NOT visible on first save!
                        MediaScannerConnection.scanFile(ActivityMain.getAppContext(),
                                new String[] { logFile.toString() },
                                null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                        Log.i("ExternalStorage", "Scanned " + path + ":");
                                        Log.i("ExternalStorage", "-> uri=" + uri);
                                    }
                                });
                        Toast.makeText(getView().getContext(), "Data Saved. Touch share to send.", Toast.LENGTH_LONG).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    //can turn file data saving back on
                    recordCheckBox.setAlpha(1f);
                    recordCheckBox.setClickable(true);

                    //allow user to send file
                    shareButton.setAlpha(1f);
                    shareButton.setClickable(true);
                    shareButton.setEnabled(true);

                }

                pollFreqField.setEnabled(true);
                pollFreqField.setAlpha(1f);

                handler.removeCallbacks(pollRunnable);
                polling = false;

                setupGraphs(getView());

                //Restart Count
                elapsedSeconds = -Double.parseDouble(pollFreqField.getText().toString())/1000;
            }
        });


        return myView;
    }
    
    /**
     * Builds a name from the device name with everything except ASCII letters and digits removed,
     * for example "TT351 - Channel 1 Input" becomes "TT351Channel1Input". It then appends
     * "_Indicated Input Value" and a UTC stamp of the year, two-digit month, day, "T", hour,
     * minute, second and "Z.csv". The suffix is added after stripping, so its spaces stay in the
     * name.
     */
    private String buildLogFileName(){

        //File name creation from device name (A,N) + date/time
        String fileName;
        // A UTC calendar keeps the stamp independent of the device's time zone. Calendar.MONTH is
        // zero-based, hence the +1 below.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
            fileName = connection.deviceProperties.get("DEVICE_NAME").toString();
        }
        else{
            fileName = "TT351 - Channel 1 Input";
        }
        fileName = fileName.replaceAll("[^A-Za-z0-9]", "");
        Log.i("device",String.valueOf(connection.deviceProperties.get("DEVICE_NAME")));
        fileName = fileName + "_Indicated Input Value";
        fileName = fileName + "_" + String.valueOf(c.get(Calendar.YEAR));

        //MONTH format
        if ((c.get(Calendar.MONTH)+1) < 10) {
            fileName = fileName + "0" + String.valueOf(c.get(Calendar.MONTH) + 1);
        }
        else{
            fileName = fileName + String.valueOf(c.get(Calendar.MONTH) + 1);
        }

        //DAY format
        if (c.get(Calendar.DAY_OF_MONTH) < 10) {
            fileName = fileName + "0" + String.valueOf(c.get(Calendar.DAY_OF_MONTH)) + "T";
        }
        else{
            fileName = fileName + String.valueOf(c.get(Calendar.DAY_OF_MONTH)) + "T";
        }

        if (c.get(Calendar.HOUR_OF_DAY) < 10) {
            fileName = fileName + "0" + c.get(Calendar.HOUR_OF_DAY);
        }
        else{
            fileName = fileName + c.get(Calendar.HOUR_OF_DAY);
        }

        if (c.get(Calendar.MINUTE) < 10) {
            fileName = fileName + "0" + c.get(Calendar.MINUTE);
        }
        else{
            fileName = fileName + c.get(Calendar.MINUTE);
        }
        if (c.get(Calendar.SECOND) < 10) {
            fileName = fileName + "0" + c.get(Calendar.SECOND)+ "Z.csv";
        }
        else{
            fileName = fileName + c.get(Calendar.SECOND)+ "Z.csv";
        }

        Log.i("file", "Created");

        return fileName;

    }
}
