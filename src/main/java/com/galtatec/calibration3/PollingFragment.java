/*
 * Polls a sensor at a user-set interval and shows each reading either as one large numeric readout
 * or as points on a scrolling graph, and can record graph readings to a CSV file that is then
 * shared. The pollingType field (0 number, 1 graph) picks both the view that rebuildGraphArea
 * builds and the branch pollRunnable takes; it is kept in the device properties of the
 * application-wide ConnectionManager and is changed through a list activity whose result arrives
 * in onActivityResult. The start button checks the rate, opens the CSV writer when recording is
 * checked, and posts pollRunnable, which re-posts itself after each reading until stop, clear,
 * pause or loss of visibility removes it. A record checkbox that is checked but not clickable
 * marks an open recording file, which clear or onPause must close. onCreate must run before
 * onCreateView because the connection and series it sets are used there.
 */
package com.galtatec.calibration3;

import android.Manifest;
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

import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;
import com.galtatec.acromagconfigapp.ValueTextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Fragment that is used for the Monitor Polling
 */
public class PollingFragment extends Fragment {
    //class constants
    //initialize the sensor object to a new ConfigTransfer object
    private static final ConfigTransfer sensor = new ConfigTransfer();

    //class fields
    private GraphView graphView;
    /**
     * Numeric readout for mode 0; rebuildGraphArea replaces it on every rebuild, so it is only
     * valid after a rebuild in number mode.
     */
    private ValueTextView valueView;
    /**
     * Created once in onCreate and re-added to each new GraphView, so plotted points survive
     * rebuilds until clear empties the series.
     */
    private com.jjoe64.graphview.series.PointsGraphSeries<DataPoint> dataSeries;
    //initialize the Connection Manager object
    private ConnectionManager connection = null;

    /**
     * Polling runs entirely through posts on this handler; removing pollRunnable from it is the
     * only way polling stops.
     */
    private final Handler handler = new Handler();
    /**
     * Index into the input type and unit string arrays; read from the device properties by
     * refreshSettings.
     */
    private short inputType = 0;
    /**
     * 0 shows a number readout, 1 a graph; any other value leaves the graph area empty.
     */
    private short pollingType = 0;
    /**
     * Index into the temperature unit suffix array used by the number readout.
     */
    private short temperatureUnit = 0;
    /**
     * Chooses which branch the start button runs; true means a poll is pending on the handler.
     */
    private boolean polling = false;
    /**
     * Bounds for the poll interval in milliseconds; typed rates are clamped to this range, then
     * cut down to a multiple of 100.
     */
    private int minPollMs = 100;
    private int maxPollMs = 60000;

    private EditText pollFrequencyInput;
    private CheckBox recordCheckBox;
    private ImageButton shareButton;
    /**
     * Cached result of hasStoragePermission, refreshed in refreshSettings and on each record
     * click.
     */
    private boolean hasStoragePermission = false;
    /**
     * Remembers that the user asked to record, so refreshSettings can re-check the box once
     * permission has been granted.
     */
    private boolean recordRequested = false;
    /**
     * Open only from a recording start until clear, pause or a failed write closes it.
     */
    private FileWriter csvWriter;
    /**
     * Kept after the writer closes so the share button can still send the finished file.
     */
    private File csvFile;
    /**
     * X value of the next graph point; each poll adds one interval in seconds before plotting, and
     * clear starts it one interval below zero so the first point lands at 0.
     */
    private double elapsedSeconds;
    /**
     * Shared scratch array, reloaded from resources each time before it is indexed.
     */
    private String [] units;

    /**
     * Builds "<device name>_<yyyyMMdd>T<HHmmss>Z.csv" from the current UTC time, with every
     * field zero-padded to a fixed width.
     */
    private String createFileName(){

        // UTC calendar, so the trailing "Z" in the name correctly marks the time as UTC.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        //Filename Creation
        //filename: Device name, ISO 8601 date & time
        //example: T33X0_YYYYMMDDTHHmmssZ

        //Replace any non alphanumeric characters with "" so it will be a
        //valid file name
        String file = connection.deviceProperties.get("DEVICE_NAME") != null ?
                connection.deviceProperties.get("DEVICE_NAME").toString() : "T335";
        // Strips every character that is not an ASCII letter or digit, e.g. "TT-335 A" becomes
        // "TT335A"; a missing device name falls back to a fixed default.
        file = file.replaceAll("[^A-Za-z0-9]", "");
        Log.i("device", String.valueOf(connection.deviceProperties.get("DEVICE_NAME")));
        file+="_";
        // Each field below is padded to two digits; Calendar months start at 0, so month index 2
        // becomes "03", and hour 9 becomes "09".
        file+=String.valueOf(c.get(Calendar.YEAR));
        if (c.get(Calendar.MONTH)+1 < 10){
            file+="0"+String.valueOf(c.get(Calendar.MONTH)+1);
        }
        else{

            file+=String.valueOf(c.get(Calendar.MONTH)+1);
        }
        if (c.get(Calendar.DAY_OF_MONTH) < 10){
            file+="0"+String.valueOf(c.get(Calendar.DAY_OF_MONTH))+"T";
        }
        else{

            file+=String.valueOf(c.get(Calendar.DAY_OF_MONTH))+"T";
        }
        if (c.get(Calendar.HOUR_OF_DAY) < 10){
            file+="0"+c.get(Calendar.HOUR_OF_DAY);
        }
        else{

            file+=c.get(Calendar.HOUR_OF_DAY);
        }
        if (c.get(Calendar.MINUTE) < 10){
            file+="0"+c.get(Calendar.MINUTE);
        }
        else{

            file+=c.get(Calendar.MINUTE);
        }
        // Seconds are the last field, so two starts within the same second get the same name and
        // the later FileWriter overwrites the earlier file.
        if (c.get(Calendar.SECOND) < 10){
            file+="0"+c.get(Calendar.SECOND)+"Z.csv";
        }
        else{

            file+=c.get(Calendar.SECOND)+"Z.csv";
        }
        Log.i("file","Created");
        return file;
    }

    /**
     * Reads the desired functions from the connection manager,
     * refreshes the polling button, and textview to match
     * @param view this fragment's view
     */
    private void refreshSettings(View view)  {
        //retrieve device properties from the device object
        inputType = (short) connection.deviceProperties.get("INPUT_TYPE");
        temperatureUnit = (short)connection.deviceProperties.get("TEMPERATURE_UNIT");
        pollingType = (short) connection.deviceProperties.get("POLLING_TYPE");
        // Only the flag and button text are reset here; callers that stop polling remove the
        // pending callback themselves.
        this.polling = false;
        Resources resources = getResources();

        //set the text of the polling button
        Button button = (Button)view.findViewById(R.id.Start_Polling);
        button.setText("START POLLING");

        // In number mode the stale reading is cleared so a stopped poll shows nothing.
        if (pollingType == 0 && valueView != null)
            valueView.setText("");


        // inputType is used as an index into this array, so it must be below the array length.
        units = resources.getStringArray(R.array.Input_Type_TTx35_D);
        final TextView inputView = (TextView)view.findViewById(R.id.TestInputType);
        inputView.setText(units[inputType]);

        // The same units field is reused for the polling type labels; pollRunnable reloads its own
        // array on every tick.
        units = resources.getStringArray(R.array.Polling_Type);
        final TextView indicatorView = (TextView)view.findViewById(R.id.Indicator_TextView);
        indicatorView.setText(units[pollingType]);

        // Re-queried on each refresh so a permission granted through the system dialog is seen
        // when the fragment resumes.
        this.hasStoragePermission = hasStoragePermission();

        // The box is re-checked only when the user asked to record and permission now exists;
        // otherwise it keeps its state.
        if(recordRequested && hasStoragePermission){
            this.recordCheckBox.setChecked(true);

        }

    }

    /**
     * Handles changing touch color when a button is touched, and resetting when
     * action is cancelled or finished
     * @param view button that calls this method on touch listener
     * @param motionEvent view's motion event
     * @return clicked true to signify that performClick should be called
     */
    @SuppressWarnings("Range")
    private boolean handleTouchHighlight (View view, MotionEvent motionEvent){
        //assume touch will not result in a button click action
        boolean clicked = false;
        // getActionMasked strips the pointer index bits, so multi-touch down and up actions match
        // these cases.
        switch (motionEvent.getActionMasked()) {
            //touch interaction started
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                //set button background color to blue to indicate touch detection
                //Color Code: #33CCFF
                view.setBackgroundColor(0xFF33CCFF);
                break;
            }
            //action cancelled
            case MotionEvent.ACTION_CANCEL: {
                //set button background back to white
                view.setBackgroundColor(0xFFFFFFFF);
                break;
            }
            //up action
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP: {
                //set button background back to white
                view.setBackgroundColor(0xFFFFFFFF);
                //if up motion is still within button rect, return true
                Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(),
                        view.getBottom());
                // Event coordinates are relative to the view, so adding left and top puts them in
                // the parent coordinates the rect uses; a release outside the view is not a click.
                if (rect.contains(view.getLeft() + ((int) motionEvent.getX()),
                        view.getTop() + ((int) motionEvent.getY()))) {
                    clicked = true;
                }
                break;
            }
            //move
            case MotionEvent.ACTION_MOVE: {
                // Dragging outside only removes the highlight; coming back inside does not restore
                // it.
                Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(),
                        view.getBottom());
                //if moved outside of rect, change color back
                if (!rect.contains(view.getLeft() + ((int) motionEvent.getX()),
                        view.getTop() + ((int) motionEvent.getY())))
                    view.setBackgroundColor(0xFFFFFFFF);
                break;
            }
        }
        // True only for an up action that ends inside the view, which the indicator listener
        // treats as a click.
        return clicked;
    }
    /**
     * Replaces the graph area with a numeric readout or a graph according to pollingType, and
     * always resets the start button text, since any rebuild leaves nothing polling into the new
     * view.
     */
    private void rebuildGraphArea(View view){
        Resources resources = getResources();
        LinearLayout graphAreaLayout = (LinearLayout) view.findViewById(R.id.GraphArea);
        Button clearDataButton = (Button)view.findViewById(R.id.Clear_Data);
        Button startPollingButton = (Button) view.findViewById(R.id.Start_Polling);

        startPollingButton.setText("START POLLING");

        // Drops the old readout or graph view; the data series itself is kept.
        graphAreaLayout.removeAllViews(); //clear current view


        switch(pollingType) {

            case 0: { // number polling is selected
                //Set the digital readout font and set it to the text view
                Typeface font = Typeface.createFromAsset(resources.getAssets(), "fonts/FUTURAM.TTF");
                // A new readout each rebuild, so valueView always points at the one currently on
                // screen.
                valueView = new ValueTextView(getActivity());
                valueView.setMaxLines(1); // only one line
                valueView.setTypeface(font);
                valueView.setTextColor(Color.parseColor("#56AACF"));
                valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
                valueView.setGravity(Gravity.CENTER_HORIZONTAL); // center the text horizontally
                valueView.setBackgroundColor(Color.WHITE);
                valueView.setText(""); // clear the readout
                graphAreaLayout.addView(valueView); // add the polling view to the screen
                //enable the polling rate input
                pollFrequencyInput.setEnabled(true);
                pollFrequencyInput.setAlpha(1.0f);
                break;
            }
            case 1: { // graph polling is selected
                //build the GraphView
                this.graphView = new GraphView(getActivity()); //make new graph view
                //set title to device name
                if (connection.deviceProperties.get("DEVICE_NAME") != null)
                    this.graphView.setTitle(connection.deviceProperties.get("DEVICE_NAME") + " Polling Graph");
                else
                    this.graphView.setTitle("TT335 Polling Graph");
                this.graphView.getViewport().setBackgroundColor(0);

                // Set number formatter to proper number of Digits
                NumberFormat xLabelFormat = NumberFormat.getInstance();
                // X labels keep at least one decimal, e.g. 5 seconds shows as "5.0".
                xLabelFormat.setMinimumFractionDigits(1);
                NumberFormat yLabelFormat = NumberFormat.getInstance();
                // At least three integer digits, e.g. 5.2 is shown as "005.200". The first
                // formatter shows 5 as "5.0".
                yLabelFormat.setMinimumIntegerDigits(3);
                yLabelFormat.setMaximumIntegerDigits(Integer.MAX_VALUE);
                yLabelFormat.setMinimumFractionDigits(3);
                yLabelFormat.setMaximumFractionDigits(3);
                this.graphView.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(xLabelFormat, yLabelFormat)); // use formatter

                // The series object is shared across rebuilds, so points gathered before a rebuild
                // reappear on the new graph.
                this.graphView.addSeries(this.dataSeries); //add data series

                //customize the graph view
                this.graphView.getViewport().setXAxisBoundsManual(true);
                this.graphView.getViewport().setMinX(0);
                // An empty rate would make parseDouble throw below, so it is filled with the
                // minimum first.
                if (pollFrequencyInput.getText().toString().isEmpty()) {
                    pollFrequencyInput.setText(String.valueOf(minPollMs));
                }
                // Initial window is rate/100 seconds wide; points are rate/1000 seconds apart, so
                // about ten fit, e.g. 1000 ms gives a 10 s window of 1 s steps.
                this.graphView.getViewport().setMaxX(Double.parseDouble(pollFrequencyInput.getText().toString())/100);
                this.graphView.getViewport().setScrollable(true);
                this.graphView.getViewport().setScalable(true);
                this.graphView.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
                this.graphView.getGridLabelRenderer().setNumHorizontalLabels(5);
                this.graphView.getGridLabelRenderer().setNumVerticalLabels(6);

                graphAreaLayout.addView(graphView);
                // Clear and record are enabled only in graph mode here; number mode leaves their
                // state as it was.
                clearDataButton.setAlpha(1.0f);
                clearDataButton.setClickable(true);
                recordCheckBox.setAlpha(1.0f);
                recordCheckBox.setClickable(true);


                break;
            }
        }

    }
    /**
     * Reads the sensor value, shows it as a number or adds it to the graph,
     * then schedules the next poll.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // One reading per tick; whichever branch runs, the runnable re-posts itself at the
            // end.
            double value;
            // A single reading from the shared static sensor serves both modes; resistance inputs
            // show the same value with an ohm suffix.
            float floatVal = sensor.readTemperature();
            value = floatVal;

            switch (pollingType) {

                case 0: {//number
                    Resources resources = getResources();
                    units = resources.getStringArray(R.array.Poll_Units_TTx3x);
                    // Two decimals in the device locale, e.g. 23.456 becomes "23.46".
                    String str = String.format(Locale.getDefault(),"%.2f",floatVal);
                    // Input type is read from the properties on each tick, not from the inputType
                    // field; types 0 to 5 get the temperature unit suffix, 6 and 7 get ohms, and
                    // any other type leaves the text unchanged.
                    switch((short) connection.deviceProperties.get("INPUT_TYPE")){
                        // temperature inputs
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            str+= units[temperatureUnit];
                            valueView.setText(str); // set polling view to appropriate units and value
                            break;
                        // resistance inputs
                        case 6:
                        case 7:
                            str+= resources.getString(R.string.Unit_Ohms);
                            valueView.setText(str); // set polling view to appropriate units and value
                            break;
                    }
                    valueView.refresh();
                    break;
                }

                case 1: {// graph
                    // The time advances before the point is added, e.g. a 200 ms rate adds 0.2 s
                    // per tick.
                    elapsedSeconds += Double.parseDouble(pollFrequencyInput.getText().toString())/1000;
                    // Scrolls to the newest point and keeps at most 5000, dropping the oldest once
                    // the series is full.
                    dataSeries.appendData(new DataPoint(elapsedSeconds, value), true, 5000);
                    if(recordCheckBox.isChecked()){
                        try {
                            // Writes lines like "12.3,23.45"; Locale.US forces a decimal point so
                            // a locale decimal comma cannot split the value into an extra CSV
                            // column.
                            csvWriter.write(String.format(Locale.US, "%.1f",elapsedSeconds) + "," + String.valueOf(floatVal)
                                    + '\n');
                            Log.i("data","written");

                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            Log.i("write","failed");
                            // A failed write turns recording off and closes the writer, but
                            // polling and plotting go on.
                            recordRequested = false;
                            recordCheckBox.setChecked(false);
                            PollingFragment.this.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            try {
                                csvWriter.close();
                            } catch (IOException closeError) {
                                closeError.printStackTrace();
                            }
                        }

                    }

                    break;
                }
            }
            // Re-posted with the current rate text; the input is disabled while polling, so the
            // interval stays fixed.
            handler.postDelayed(this, Long.parseLong(pollFrequencyInput.getText().toString())); // Polling rate set in milliseconds
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Relies on connection set in onCreate; every listener below reads the fields bound here.
        View v = inflater.inflate(R.layout.fragment_diagnostic_center, container, false);
        recordCheckBox = (CheckBox)v.findViewById(R.id.record);
        shareButton = (ImageButton)v.findViewById(R.id.shareButton);
        Button clearDataButton = (Button)v.findViewById(R.id.Clear_Data);
        pollFrequencyInput = (EditText)v.findViewById(R.id.pollFreq);
        // Sharing stays disabled until clear has saved a recording.
        shareButton.setAlpha(0.5f);
        shareButton.setClickable(false);
        shareButton.setEnabled(false);
        //set units according to connected device's properties (device specific)


        //Build our Graph
        if (connection.deviceProperties.get("DEVICE_NAME") != null)
            refreshSettings(v);
        // The graph area is built even when no device name is known; onResume then navigates away
        // in that case.
        rebuildGraphArea(v);

        v.findViewById(R.id.pollFreq).setOnFocusChangeListener(new View.OnFocusChangeListener() {

            // Normalizes the rate when focus changes: text that is not a number becomes the
            // minimum, then it is clamped, then cut to a multiple of 100, e.g. "1250.7" becomes
            // "1200", "50" becomes "100", "90000" becomes "60000".
            public void onFocusChange(View v, boolean hasFocus){

                try {
                    Double.parseDouble(pollFrequencyInput.getText().toString());
                } catch (NumberFormatException e) {
                    pollFrequencyInput.setText(String.valueOf(minPollMs));
                }
                if(Double.parseDouble(pollFrequencyInput.getText().toString()) < minPollMs){
                    pollFrequencyInput.setText(String.valueOf(minPollMs));
                }
                if(Double.parseDouble(pollFrequencyInput.getText().toString()) > maxPollMs){
                    pollFrequencyInput.setText(String.valueOf(maxPollMs));
                }
                // The long cast drops the fraction, and the integer divide then multiply drops the
                // remainder below 100.
                Long rate = (long) Double.parseDouble(pollFrequencyInput.getText().toString());
                rate/=100;
                rate*=100;
                pollFrequencyInput.setText(rate.toString());

            }
        });


        v.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            // Sends the last recorded csvFile through the system chooser as a text attachment.
            public void onClick(View v) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                Uri uri = Uri.fromFile(csvFile);
                if (Build.VERSION.SDK_INT > 23) {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(),
                            "com.galtatec.file.provider", csvFile));
                }
                else{
                    shareIntent.putExtra(Intent. EXTRA_STREAM, uri);

                }

                PollingFragment.this.startActivity(Intent.createChooser(shareIntent, "Send eMail.."));



            }
        });

        //check if record checkbox or startPolling button are clicked
        v.findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
            // Syncs recordRequested with the checkbox; without permission the box is unchecked and
            // a dialog explains why, then refreshSettings re-checks it once permission is present.
            public void onClick(View v) {
                hasStoragePermission = hasStoragePermission();

                if (recordCheckBox.isChecked())
                    recordRequested = true;
                else
                    recordRequested = false;

                if(!hasStoragePermission){
                    recordCheckBox.setChecked(false);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("This app needs storage access");
                    builder.setMessage("Storage permission is necessary to save the input data.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @TargetApi(Build.VERSION_CODES.M)
                        public void onDismiss(DialogInterface dialog) {
                            // The permission request follows dismissal of the explanation; the
                            // grant is seen later when hasStoragePermission is queried again.
                            requestPermissions((new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}), 1);

                        }
                    });
                    builder.show();

                }
                refreshSettings(PollingFragment.this.getView());
            }
        });

        //when indicator button is touched
        v.findViewById(R.id.Indicator_Button).setOnTouchListener(new View.OnTouchListener() {
            // Always returns true so every event of the gesture reaches handleTouchHighlight; a
            // release inside the button opens the polling type list.
            public boolean onTouch(View v, MotionEvent event) {
                //change the color of the button, and check if release was
                //in button rect
                if (handleTouchHighlight(v, event)) {
                    v.performClick();

                    //if chosen to show polling dialog
                    Intent pollDia = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    pollDia.putExtra("StringListId", R.array.Polling_Type);
                    pollDia.putExtra("SelectedItem", (int) pollingType);
                    pollDia.putExtra("Header", "Indicator Options");
                    // Request code 6 is the one onActivityResult checks to apply the chosen
                    // polling type.
                    PollingFragment.this.startActivityForResult(pollDia, 6);
                    PollingFragment.this.getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });
        //start polling
        v.findViewById(R.id.Start_Polling).setOnClickListener(new View.OnClickListener() {
            // Toggles polling; share is disabled on every press and is re-enabled only when clear
            // saves a recording.
            public void onClick(View v) {
                //check if polling or stopped polling

                shareButton.setAlpha(0.5f);
                shareButton.setClickable(false);
                shareButton.setEnabled(false);


                //switch between function options
                if (polling) {
                    //remove callbacks stop polling

                    handler.removeCallbacks(pollRunnable);
                    //change button text to start polling
                    Button button = (Button) v.findViewById(R.id.Start_Polling);
                    button.setText("START POLLING");
                    polling = false;
                    // Clears the readout shown by the number mode.
                    valueView.setText("");

                    //enable the polling rate input
                    pollFrequencyInput.setEnabled(true);
                    pollFrequencyInput.setAlpha(1.0f);
                    // A checked box stays locked after stop, keeping the file open and telling
                    // clear and onPause to close it.
                    if(recordCheckBox.isChecked()){
                        recordCheckBox.setAlpha(0.5f);
                        recordCheckBox.setClickable(false);
                    }
                    else{
                        recordCheckBox.setAlpha(1f);
                        recordCheckBox.setClickable(true);
                    }
                } else {

                    //open the recording file if recording is selected
                    if (recordCheckBox.isClickable()) {
                        // Only an unlocked, checked box opens a new file; a locked box means a
                        // file from an earlier run is still open and writing continues into it.
                        if(recordCheckBox.isChecked()){
                            PollingFragment.this.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            clearDataButton.setText("SAVE & CLEAR");
                            Log.i("file","Starting");
                            String filename = createFileName();

                            Log.i("filename",filename);
                            // The directory is made before the writer is opened; if mkdir fails,
                            // the FileWriter below throws and recording is cancelled.
                            Environment.getExternalStoragePublicDirectory("Galtatec").mkdir();

                            csvFile = new File(Environment.getExternalStoragePublicDirectory("Galtatec"), filename);

                            try {
                                Environment.getExternalStoragePublicDirectory("Galtatec").mkdir();
                                // FileWriter creates the file, or truncates it if the name already
                                // exists.
                                csvWriter = new FileWriter(csvFile);
                                Log.i("file","started");

                            }
                            catch (IOException e)
                            {
                                // On failure recording is cancelled, but polling still starts
                                // without a file.
                                e.printStackTrace();
                                recordCheckBox.setChecked(false);
                                PollingFragment.this.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                clearDataButton.setText("CLEAR DATA");
                            }
                        }
                    }

                    //check if user tried to set polling rate outside of limits
                    try {
                        // Same normalization as the focus listener, so a rate typed just before
                        // tapping start is also valid before it is parsed as a long.
                        Double.parseDouble(pollFrequencyInput.getText().toString());
                    } catch (NumberFormatException e) {
                        pollFrequencyInput.setText(String.valueOf(minPollMs));
                    }
                    if(Double.parseDouble(pollFrequencyInput.getText().toString()) < minPollMs){
                        pollFrequencyInput.setText(String.valueOf(minPollMs));
                    }
                    if(Double.parseDouble(pollFrequencyInput.getText().toString()) > maxPollMs){
                        pollFrequencyInput.setText(String.valueOf(maxPollMs));
                    }
                    //Fix polling rate input if not set to increments of 100ms
                    Long rate = (long) Double.parseDouble(pollFrequencyInput.getText().toString());
                    rate/=100;
                    rate*=100;
                    pollFrequencyInput.setText(rate.toString());
                    //resets the UI to stop polling format in case screen rotated during polling
                    if(pollFrequencyInput.isEnabled())
                        rebuildGraphArea(PollingFragment.this.getView());
                    // The input is locked while polling, so the runnable always reads the same
                    // interval.
                    pollFrequencyInput.setEnabled(false);
                    //set alpha to 50%
                    pollFrequencyInput.setAlpha(.5f);
                    //setup polling

                    handler.postDelayed(pollRunnable, Long.parseLong(pollFrequencyInput.getText().toString()));
                    //change button text to stop polling
                    Button button = (Button) v.findViewById(R.id.Start_Polling);
                    button.setText("STOP POLLING");

                    //change to polling flag
                    polling = true;

                    // Locking the box while polling stops a file from being opened or dropped
                    // mid-run.
                    recordCheckBox.setAlpha(0.5f);
                    recordCheckBox.setClickable(false);

                }

            }
        });

        //clear data
        v.findViewById(R.id.Clear_Data).setOnClickListener(new View.OnClickListener() {
            // Empties the graph, closes and saves an open recording, stops polling, rebuilds the
            // view and restarts elapsed time.
            public void onClick(View v) {
                if (pollFrequencyInput.getText().toString().isEmpty()) {
                    pollFrequencyInput.setText(String.valueOf(minPollMs));
                }
                // An empty array empties the series, which the rebuilt graph will share.
                dataSeries.resetData((new DataPoint[] {}));

                clearDataButton.setText("CLEAR DATA");
                // Checked and locked means a recording file is open: it is closed, scanned and
                // made shareable.
                if(recordCheckBox.isChecked() && !recordCheckBox.isClickable()) {
                    PollingFragment.this.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    try {
                        csvWriter.close();
                        // Scanning adds the closed file to the media store so other apps can find
                        // it.
                        MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[]{csvFile.toString()}, null,
                                new MediaScannerConnection.OnScanCompletedListener(){
                                    public void onScanCompleted(String path, Uri uri){
                                        Log.i("ExternalStorage", "Scanned " + path + ":");
                                        Log.i("ExternalStorage", "-> uri=" + uri);

                                    }

                                });
                        Toast toast = Toast.makeText(getView().getContext (), "Data Saved. Touch share to send.", Toast.LENGTH_LONG);
                        toast.show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Unlocking the box lets the next start open a new file.
                    recordCheckBox.setAlpha(1.0f);
                    recordCheckBox.setClickable(true);
                    shareButton.setAlpha(1f);
                    shareButton.setClickable(true);
                    shareButton.setEnabled(true);

                }

                //enable the polling rate input
                pollFrequencyInput.setEnabled(true);
                pollFrequencyInput.setAlpha(1.0f);
                //stop polling
                handler.removeCallbacks(pollRunnable);
                //change to stopped polling flag
                polling = false;

                //reset the graph
                rebuildGraphArea(PollingFragment.this.getView());
                // Set one interval below zero so the first point after clear is at 0, e.g. a rate
                // of 300 gives -0.3, then 0.0 after the first tick.
                elapsedSeconds = -Double.parseDouble(pollFrequencyInput.getText().toString())/1000;
            }
        });

        return v;
    }
    /**
     * Applies the polling type chosen in the list activity; it is stored as a short so later casts
     * work, then the labels and graph area are rebuilt.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //if dialog dismissed with okay selected
        if ((resultCode == Activity.RESULT_OK) && requestCode == 6){

            // A missing extra falls back to 0, the number mode.
            pollingType = (short) data.getIntExtra("ReturnSelected", 0);// 0 = num, 1 = graph
            this.connection.deviceProperties.put("POLLING_TYPE", pollingType);
            refreshSettings(this.getView());
            rebuildGraphArea(this.getView());
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The Application object must be the ConnectionManager; writing pollingType here resets
        // each new fragment to number mode in the shared properties.
        this.setHasOptionsMenu(true);
        //call on global application class
        this.connection = (ConnectionManager) this.getActivity().getApplication();
        this.connection.deviceProperties.put("POLLING_TYPE",pollingType);

        //setup the data series
        this.dataSeries = new com.jjoe64.graphview.series.PointsGraphSeries<>(new DataPoint[] {});

    }
    /**
     * Below API 23 storage permission is granted at install, so only newer releases need the
     * runtime check.
     */
    public boolean hasStoragePermission(){
        if (Build.VERSION.SDK_INT < 23){
            return true;
        }
        else
        {
            return (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED);
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        //hide the soft keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides any keyboard raised by the rate input once the view is attached.
        imm.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);
        // When the fragment is hidden while resumed, polling stops and the labels reset; an open
        // recording file stays open until clear or pause.
        if (this.isResumed() && !isVisibleToUser) {
            //cancel polling and reset the displayed settings
            this.handler.removeCallbacks(pollRunnable);
            this.polling = false;
            refreshSettings(this.getView());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //Build our Graph
        rebuildGraphArea(PollingFragment.this.getView());
        if (connection.deviceProperties.get("DEVICE_NAME") == null) {
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            refreshSettings(this.getView());
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // Same open-file check as clear: the file is closed and scanned, but the box stays locked
        // and share stays disabled.
        if(recordCheckBox.isChecked() && !recordCheckBox.isClickable()) {
            PollingFragment.this.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try {
                csvWriter.close();
                MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[]{csvFile.toString()}, null,
                        new MediaScannerConnection.OnScanCompletedListener(){
                            public void onScanCompleted(String path, Uri uri){
                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                Log.i("ExternalStorage", "-> uri=" + uri);

                            }

                        });
                Toast toast = Toast.makeText(getView().getContext (), "Data Saved", Toast.LENGTH_SHORT);
                toast.show();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Stops polling so no tick runs after pause; onResume rebuilds in the stopped state.
        this.handler.removeCallbacks(pollRunnable);
        this.polling = false;
    }

}
