/*
 * Polls a connected device on a timer and shows each reading either as a large numeric text or as
 * a scrolling point graph, and can write graph points to a CSV file in a public external-storage
 * folder that the user can then share. A Handler-scheduled runnable asks the decoder for a reading
 * on each interval; replies come back as DATAUPDATE broadcasts, which the receiver decodes and
 * passes to displayValue. The interval lives as text in pollFreqField, pollingType picks the
 * display mode, and a record box that is both checked and unclickable marks a recording in
 * progress with an open writer. onCreate must run before the view is built, because it sets up
 * connection and dataSeries, which later code uses without null checks.
 */
package com.galtatec.calibration7;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
 * This fragment is the Diagnostic Center. The device is read periodically and the result is displayed
 * either numerically or graphically; graph data can optionally be logged to a file.
 */
public class DiagnosticCenterFragment extends Fragment {
    /**
     * Application object cast in onCreate; its deviceProperties map supplies tag name, input type,
     * unit and polling type, and receives the chosen polling type back.
     */
    private ConnectionManager connection = null;
    /**
     * Schedules pollRunnable; the stop button, the clear button, onPause and setUserVisibleHint
     * all remove pending posts through this same handler.
     */
    private final Handler handler = new Handler();
    /**
     * Static, so every instance of the fragment shares one decoder, used both to request readings
     * and to decode the broadcast replies.
     */
    private static final TemperatureConfig decoder = new TemperatureConfig();
    /**
     * Reused for several string arrays in turn, so its contents depend on whichever method
     * assigned it last.
     */
    private String[] labels;
    /**
     * Index into the input-type label array chosen by temperatureUnit.
     */
    private short inputType = 0;
    /**
     * 0 selects the numeric text display and 1 the graph; any other value leaves the graph area
     * empty in setupGraph.
     */
    private short pollingType = 0;
    /**
     * 0 picks the Celsius label array, any other value the Fahrenheit one; also indexes the units
     * array in displayValue.
     */
    private short temperatureUnit = 0;
    /**
     * pollRunnable reschedules itself only while this is true, so clearing it ends polling after
     * at most one more read.
     */
    private boolean polling = false;
    private ValueTextView pollText;
    /**
     * Clamp bounds in milliseconds for the interval typed into pollFreqField.
     */
    private int minPollMs=500, maxPollMs=60000;
    /**
     * Opened when a recording starts and closed by the clear button or onPause; displayValue
     * writes through it while the record box is checked.
     */
    private FileWriter logWriter;
    /**
     * Kept after the writer closes so the share button can attach the saved file.
     */
    private File logFile;
    private boolean storageGranted = false;
    private boolean recordEnabled = false;
    /**
     * X value of the last graph point in seconds; it advances by the poll interval per reading,
     * not by measured time.
     */
    private double elapsedSeconds;
    /**
     * Built once in onCreate and re-added to every new GraphView, so points survive setupGraph
     * rebuilding the view.
     */
    private com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint> dataSeries;
    private com.jjoe64.graphview.GraphView graphView;
    private CheckBox recordBox;
    private ImageButton shareButton;
    /**
     * Its text is the poll interval in ms and is read on every reschedule, every graph point and
     * the graph window width.
     */
    private EditText pollFreqField;


    /**
     * Create a new filename for this file using time and date starting with device name
     * @return new filename
     */
    private String createLogFileName(){
        // UTC time, so the trailing Z in the name is accurate whatever the phone's zone is.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String fileName;

        // Strips every character outside A-Z, a-z and 0-9, so a tag such as "TT-101 A" becomes
        // "TT101A" and cannot add separators to the path.
        String DeviceName = connection.deviceProperties.get("TAGNAME").toString().replaceAll("[^A-Za-z0-9]", "");
        Log.i("device", connection.deviceProperties.get("TAGNAME").toString());
        fileName =  DeviceName + "_"+String.valueOf(cal.get(Calendar.YEAR)); //start with device name and year

        // Calendar.MONTH counts from 0, so 1 is added; month index 0 becomes "01".
        if(cal.get(Calendar.MONTH)+1 < 10) fileName = fileName + "0"+String.valueOf(cal.get(Calendar.MONTH)+1); else
            fileName = fileName + String.valueOf(cal.get(Calendar.MONTH)+1); //append month zero padded if less than 10

        // Each field is zero padded to two digits, giving a fixed-width name of the form
        // NAME_YYYYMMDDTHHMMSSZ.csv, which sorts by time.
        if(cal.get(Calendar.DATE) < 10) fileName = fileName + "0"+String.valueOf(cal.get(Calendar.DATE)) + "T"; else
            fileName = fileName + String.valueOf(cal.get(Calendar.DATE))+"T"; //append day zero padded if one digit

        // An hour of 7 gives "07", keeping the layout fixed for the minute and second fields that
        // follow.
        if(cal.get(Calendar.HOUR_OF_DAY) < 10) fileName = fileName + "0"+String.valueOf(cal.get(Calendar.HOUR_OF_DAY)); else
            fileName = fileName + cal.get(Calendar.HOUR_OF_DAY); //append hour only, zero padded if one digit

        if(cal.get(Calendar.MINUTE) < 10) fileName = fileName + "0"+cal.get(Calendar.MINUTE); else
            fileName = fileName+ cal.get(Calendar.MINUTE); //append minutes, zero padded if one digit

        if (cal.get(Calendar.SECOND) < 10) fileName= fileName+"0"+cal.get(Calendar.SECOND) + "Z.csv"; else
            fileName = fileName+ cal.get(Calendar.SECOND)+"Z.csv" ; //and finally the seconds

        Log.i("file", "Created");

        return fileName;

    }

    /**
     * Apply the appropriate device settings to this display
     * @param v View containing this fragment
     */
    private void applySettings(View v) {

        // INPUT_TYPE is stored as a Byte, so it is unboxed before widening; the other two are cast
        // straight to short.
        inputType = (short) ((Byte) connection.deviceProperties.get("INPUT_TYPE")).byteValue();
        temperatureUnit = (short) connection.deviceProperties.get("TEMPERATURE_UNIT");
        pollingType = (short) connection.deviceProperties.get("POLLING_TYPE");
        // Reloading the settings always resets the screen to the not-polling state; callers that
        // also need a pending read cancelled remove the callback themselves.
        polling = false;

        Resources res = getResources();
        Button start = (Button) v.findViewById(R.id.Start_Polling);
        start.setText("START POLLING");
        if (pollingType == 0 && pollText != null) {
            pollText.setText("");
        }

        // Both arrays are indexed by inputType, so they need at least as many entries as there are
        // input types.
        if(temperatureUnit==0)
        {
            labels = res.getStringArray(R.array.Input_Type_uB34_C);
        }
        else
        {
            labels = res.getStringArray(R.array.Input_Type_uB34_F);
        }
        TextView inputTypeText = (TextView) v.findViewById(R.id.TestInputType);
        inputTypeText.setText(labels[inputType]);

        // labels is reused here for the polling-type names, indexed by pollingType.
        labels = res.getStringArray(R.array.Polling_Type);
        TextView pollingTypeText = (TextView) v.findViewById(R.id.Indicator_TextView);
        pollingTypeText.setText(labels[pollingType]);

        storageGranted = hasStoragePermission();

        // Only re-checks the box; an unchecked box is left as it is even when recording was
        // requested earlier.
        if(recordEnabled&&storageGranted){ // if user enabled recording earlier and permission granted, enable recording now

            recordBox.setChecked(true);
        }

    }

    /**
     * Change view attributes when a view button is pressed
     * @param button The button whose attributes are to be changed
     * @param event The touch event being processed
     * @return returns true if the touch was released within view bounds
     */
    private boolean highlightOnTouch(View button, MotionEvent event){

        int actionMasked = event.getActionMasked();
        // Bounds are in the parent's coordinates, while event X/Y are relative to the view, hence
        // the getLeft/getTop offsets added below.
        Rect bounds = new Rect(button.getLeft(),button.getTop(),button.getRight(),button.getBottom());

        switch(actionMasked){
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Highlight while pressed; each release or cancel path below restores white.
                button.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging outside removes the highlight but keeps the gesture going; it only
                // matters where the finger is lifted.
                if(!bounds.contains(button.getLeft()+(int)event.getX(), button.getTop()+(int)event.getY())) button.setBackgroundColor(Color.WHITE);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                button.setBackgroundColor(Color.WHITE);
                // Example: left 100, right 300, release at local x 250 gives 350, outside the
                // bounds, so false and no action.
                return bounds.contains(button.getLeft() + (int) event.getX(), button.getTop() + (int) event.getY());
            case MotionEvent.ACTION_CANCEL:
                button.setBackgroundColor(Color.WHITE);
                break;
        }

        return false;
    }

    /**
     * Sets up a graph with the appropriate attributes for plotting device output data
     * @param v View containing this graph
     */
    private void setupGraph(View v) {

        Resources res = getResources();

        LinearLayout graphLayout = (LinearLayout) v.findViewById(R.id.GraphArea); //add the graph to the layout
        final Button clear = (Button) v.findViewById(R.id.Clear_Data);
        final Button start = (Button) v.findViewById(R.id.Start_Polling);
        start.setText("START POLLING");

        // Removes the previous text or graph so repeated calls replace the display rather than
        // stack views.
        graphLayout.removeAllViews();

        switch(pollingType) {
            case 0: //Value display polling

                Typeface tf = Typeface.createFromAsset(res.getAssets(), "fonts/FUTURAM.TTF");

                // A new text view is made on every call and pollText is repointed to it, so
                // earlier references go stale.
                pollText = new ValueTextView(getActivity());
                pollText.setMaxLines(1);
                pollText.setTypeface(tf);
                pollText.setTextColor(Color.parseColor("#56AACF"));
                pollText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
                pollText.setGravity(Gravity.CENTER_HORIZONTAL);
                pollText.setBackgroundColor(Color.WHITE);
                pollText.setText("");
                graphLayout.addView(pollText);

                // Numeric mode never locks the interval, so the field is re-enabled whenever this
                // view is rebuilt.
                pollFreqField.setEnabled(true);
                pollFreqField.setAlpha(1.0f);
                break;

            case 1: //graphical polling
                graphView = new com.jjoe64.graphview.GraphView(getActivity());
                graphView.setTitle(connection.deviceProperties.get("TAGNAME") + " Polling Graph");
                graphView.getViewport().setBackgroundColor(0);
                NumberFormat xLabelFormat;
                xLabelFormat = NumberFormat.getInstance();
                // X labels show seconds with at least one decimal.
                xLabelFormat.setMinimumFractionDigits(1);

                NumberFormat yLabelFormat;
                yLabelFormat = NumberFormat.getInstance();
                // Y labels are fixed at three integer and three fraction digits, so 23.4 shows as
                // 023.400.
                yLabelFormat.setMinimumIntegerDigits(3);
                yLabelFormat.setMaximumIntegerDigits(3);
                yLabelFormat.setMinimumFractionDigits(3);
                yLabelFormat.setMaximumFractionDigits(3);

                graphView.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(xLabelFormat, yLabelFormat));
                // Reusing the shared series keeps points already plotted when the graph is
                // rebuilt.
                graphView.addSeries(dataSeries);
                graphView.getViewport().setXAxisBoundsManual(true);
                graphView.getViewport().setMinX(0);
                // Fills an empty field before parsing so parseDouble below does not throw on an
                // empty string.
                if(pollFreqField.getText().toString().isEmpty()){ pollFreqField.setText(String.valueOf(minPollMs)); }
                // Window width is ms/100 seconds, i.e. ten intervals: 500 ms gives 5 s on screen,
                // holding ten points at 0.5 s spacing.
                graphView.getViewport().setMaxX(Double.parseDouble(pollFreqField.getText().toString())/100);
                graphView.getViewport().setScrollable(true);
                graphView.getViewport().setScalable(true);
                graphView.getGridLabelRenderer().setVerticalLabelsColor(0xFFFFFFFF);
                graphView.getGridLabelRenderer().setNumHorizontalLabels(5);
                graphView.getGridLabelRenderer().setNumVerticalLabels(6);
                graphLayout.addView(graphView);

                // Clear and record are only made usable here in graph mode; the numeric branch
                // leaves their state untouched.
                clear.setAlpha(1f);
                clear.setClickable(true);

                recordBox.setAlpha(1.0f);
                recordBox.setClickable(true);

                break;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_diagnostic_center, container, false);
        recordBox = (CheckBox) v.findViewById(R.id.record);
        shareButton = (ImageButton) v.findViewById(R.id.shareButton);
        final Button clear = (Button) v.findViewById(R.id.Clear_Data);
        pollFreqField = (EditText) v.findViewById(R.id.pollFreq);

        // Sharing stays disabled until the clear button or a saved recording turns it on.
        shareButton.setAlpha(0.5f);
        shareButton.setClickable(false);
        shareButton.setEnabled(false);


        // Without a connected device name the settings are not read, so pollingType keeps its
        // default and the numeric display is built.
        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
            applySettings(v);
        }
        setupGraph(v);

        // On Android 6 and later, write access is asked for at runtime; the request is sent only
        // after the explanation dialog is dismissed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) { // Marshmallow+ Permission APIs here
            int hasPermission = getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("This app needs permission to write to storage access");
                builder.setMessage("Write Storage access permission is necessary to write the data log to the device.");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @TargetApi(23)
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }
                });
                builder.show();

            }

        } else if (!hasStoragePermission()) { // Pre-Marshmallow
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("This app needs permission to write to storage access");
            builder.setMessage("Write Storage access permission is necessary to write the data log to the device.");
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @TargetApi(23)
                @Override
                public void onDismiss(DialogInterface dialog) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            });
            builder.show();

        }

        // Same clamp and round as the start button, so the field holds a valid interval before any
        // graph or timer reads it.
        v.findViewById(R.id.pollFreq).setOnFocusChangeListener(new View.OnFocusChangeListener() { // clamp and round the polling frequency when focus changes
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if(pollFreqField.getText().toString().isEmpty()){ pollFreqField.setText(String.valueOf(minPollMs)); }
                if(Double.parseDouble(pollFreqField.getText().toString())<minPollMs){ pollFreqField.setText(String.valueOf(minPollMs)); }
                if(Double.parseDouble(pollFreqField.getText().toString())>maxPollMs){ pollFreqField.setText(String.valueOf(maxPollMs)); }

                // Example: "1250.7" parses to 1250, integer division by 100 gives 12, times 100
                // gives 1200; values inside 500..60000 stay in range.
                Long value = (Long.valueOf((long) Double.parseDouble(pollFreqField.getText().toString()))/100)*100; // round down to a multiple of 100 ms
                pollFreqField.setText(value.toString());
            }
        });

        // SHARE BUTTON.

        v.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent emailIntent = new Intent();
                emailIntent.setAction(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                // logFile is only set once a recording has started, which is why the button stays
                // disabled until then.
                Uri uri = Uri.fromFile(logFile);

                if (android.os.Build.VERSION.SDK_INT > 23) { // if using Nougat API and above
                    emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "com.galtatec.file.provider", logFile));
                } else {
                    emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                }

                startActivity(Intent.createChooser(emailIntent, "Send eMail.."));
            }
        });


        // RECORDING

        v.findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Permission is re-checked on each tap, as the user may have granted or revoked it
                // since the view was built.
                storageGranted = hasStoragePermission();

                if(recordBox.isChecked()){
                    recordEnabled = true;
                } else{
                    recordEnabled = false;
                }

                if(!storageGranted){ // if permission is not granted, uncheck record box and prompt dialog box

                    // Recording cannot be enabled without write access, so the box is cleared and
                    // the permission request follows the dialog.
                    recordBox.setChecked(false);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("This app needs storage access");
                    builder.setMessage("Storage permission is necessary to save the input data.");
                    builder.setPositiveButton(android.R.string.ok, null);

                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @TargetApi(23)
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        }
                    });
                    builder.show();
                }

                // Reapplying settings re-checks the box when permission and the user's choice both
                // allow it, and also resets the start button text and the polling flag.
                applySettings(getView());
            }

        });

        // POLLING TYPE BUTTON - What type of polling the screen shows

        v.findViewById(R.id.Indicator_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Acts only when the finger is lifted inside the button; returning true below
                // consumes every event of the gesture.
                if (highlightOnTouch(v, event)) {

                    v.performClick(); //performs any outstanding click tasks

                    Intent i = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    // ActivityCustomList receives the array id, the current selection and a
                    // header; its result comes back under request code 6 in onActivityResult.
                    i.putExtra("StringListId", R.array.Polling_Type); //send the polling type list ID
                    i.putExtra("SelectedItem", (int) pollingType); //send the current polling type to highlight
                    i.putExtra("Header", "Indicator Options"); //send the header information for the list
                    startActivityForResult(i, 6); //start the activity
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out); //transition
                }

                return true;
            }
        });


        // POLLING START

        final Button startPolling = (Button) v.findViewById(R.id.Start_Polling);
        v.findViewById(R.id.Start_Polling).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing is turned off on every start and stop; only saving a recording through
                // clear turns it back on.
                shareButton.setAlpha(0.5f); // set button to ghost view when polling
                shareButton.setClickable(false);
                shareButton.setEnabled(false);

                if (polling) {
                    // Cancels the next queued read so stopping takes effect immediately rather
                    // than after one more interval.
                    handler.removeCallbacks(pollRunnable);
                    startPolling.setText("START POLLING");
                    polling = false;
                    // pollText is used here in both modes, so it must have been created by
                    // setupGraph at least once.
                    pollText.setText("");
                    pollFreqField.setEnabled(true);
                    pollFreqField.setAlpha(1.0f);
                    // A checked box stays locked after stop, marking the recording as still open;
                    // only the clear button closes and saves it.
                    if (recordBox.isChecked()) {
                        recordBox.setAlpha(0.5f); // make button disabled
                        recordBox.setClickable(false); // make button disabled
                    }else {
                        recordBox.setAlpha(1.0f); // make button enabled
                        recordBox.setClickable(true); // make button enabled
                    }
                } else {
                    // Checked and still clickable means a new recording; a locked box means the
                    // writer is already open and restarting only resumes appending.
                    if (recordBox.isClickable()&&recordBox.isChecked()) {

                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // add keep screen on flag if record is enabled
                        clear.setText("SAVE & CLEAR");
                        Log.i("file", "Starting");

                        final String filename = createLogFileName();
                        Log.i("filename", filename);

                        // Creates the public folder if needed; mkdir does nothing when it already
                        // exists.
                        Environment.getExternalStoragePublicDirectory("Galtatec").mkdir();

                        logFile = new File(Environment.getExternalStoragePublicDirectory("Galtatec"), filename);

                        try {
                            Environment.getExternalStoragePublicDirectory("Galtatec").mkdir();
                            logWriter = new FileWriter(logFile);
                            Log.i("file", "started");
                        } catch (IOException e) {
                            e.printStackTrace();
                            recordEnabled = false;
                            recordBox.setChecked(false);
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            clear.setText("CLEAR DATA");
                        }
                    }

                    // Clamp and round again, because the field may have been edited without losing
                    // focus.
                    if(pollFreqField.getText().toString().isEmpty()){ pollFreqField.setText(String.valueOf(minPollMs)); }
                    if(Double.parseDouble(pollFreqField.getText().toString())<minPollMs){ pollFreqField.setText(String.valueOf(minPollMs)); }
                    if(Double.parseDouble(pollFreqField.getText().toString())>maxPollMs){ pollFreqField.setText(String.valueOf(maxPollMs)); }

                    Long value = (Long.valueOf((long) Double.parseDouble(pollFreqField.getText().toString()))/100)*100; // round down to a multiple of 100 ms
                    pollFreqField.setText(value.toString());

                    // A disabled field means the interval was locked by an earlier start that
                    // ended without the stop button, so the existing display is kept.
                    if(pollFreqField.isEnabled()){setupGraph(getView());} // if pollfreq edit box is enabled setup graph when graph isn't started
                    pollFreqField.setEnabled(false);
                    pollFreqField.setAlpha(0.5f);

                    // First read happens one interval after the press; later reads are rescheduled
                    // by pollRunnable itself.
                    handler.postDelayed(pollRunnable, Long.parseLong(pollFreqField.getText().toString()));
                    startPolling.setText("STOP POLLING");
                    polling = true;

                    // The record box is locked while polling so recording cannot be toggled in the
                    // middle of a run.
                    recordBox.setAlpha(0.5f); // disable record button when data logging is started
                    recordBox.setClickable(false);
                }
            }
        });

        // CLEAR DATA BUTTON CLICK CONTROL
        v.findViewById(R.id.Clear_Data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Filled so the elapsed-time reset at the end of this handler can parse the field.
                if (pollFreqField.getText().toString().isEmpty()) {
                    pollFreqField.setText(String.valueOf(minPollMs));
                }
                // Empties the shared series, so the graph rebuilt below starts blank.
                dataSeries.resetData(new com.jjoe64.graphview.series.DataPoint[0]); //clears graph values
                clear.setText("CLEAR DATA"); //changes back to clear data

                // Checked and locked is the recording-in-progress state; anything else has no open
                // writer to close.
                if (recordBox.isChecked()&&!(recordBox.isClickable())) { // if recording is in progress, stop it and save the file
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // clear keep screen on flag

                    try { // file is written so stop logging and save file
                        // Closing flushes buffered rows to the file before it is scanned or
                        // shared.
                        logWriter.close(); // Close the log file

                        // The media scan makes the new file visible to other apps and over USB;
                        // the callback only logs the result.
                        MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[]{logFile.toString()}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                        Log.i("ExternalStorage", "Scanned " + path + ":");
                                        Log.i("ExternalStorage", "-> uri=" + uri);
                                    }
                                });
                        Toast.makeText(getView().getContext(), "Data Saved. Touch share to send." , Toast.LENGTH_LONG).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Unlocks the box so the next start opens a new file.
                    recordBox.setAlpha(1.0f); // make button enabled
                    recordBox.setClickable(true); // make button enabled

                    shareButton.setAlpha(1.0f); // make button enabled
                    shareButton.setClickable(true); // make button enabled
                    shareButton.setEnabled(true);
                }

                pollFreqField.setEnabled(true); // enable editing poll freq when data polling is finished
                pollFreqField.setAlpha(1.0f);

                // Stops any queued read; the run has to be started again with the start button.
                handler.removeCallbacks(pollRunnable);
                polling = false;
                setupGraph(getView());
                // Example: interval 500 gives -0.5 s, and the first point adds 0.5 to land at 0.0.
                elapsedSeconds = (-1*Double.parseDouble(pollFreqField.getText().toString()))/1000; // start one interval below zero because it's incremented before each point is added
            }
        });

        return v;
    }

    /**
     * Display the polling information
     * @param pollVal the value read from the device
     */
    public void displayValue(float pollVal){

        switch(pollingType) {
            case 0:
                //this is where we tell the textview to display the updated value
                labels = getResources().getStringArray(R.array.Poll_Units_uB34); //units labels here
                // Two decimals in the device locale, so a comma decimal separator may appear on
                // screen.
                String display = String.format(Locale.getDefault(), "%.2f",pollVal);
                pollText.setText(display + labels[temperatureUnit]);
                pollText.refresh();
                break;
            case 1:
                // Example: at 1500 ms each point lies 1.5 s to the right of the one before.
                elapsedSeconds = elapsedSeconds+( Double.parseDouble(pollFreqField.getText().toString())/1000); // convert poll freq in ms to seconds
                // true scrolls to the newest point; the series keeps at most 5000 points and drops
                // the oldest beyond that.
                dataSeries.appendData(new com.jjoe64.graphview.series.DataPoint(elapsedSeconds, pollVal), true, 5000);
                if (recordBox.isChecked()) {
                    try {
                        // Locale.US forces a dot decimal separator so the CSV stays two columns; a
                        // row looks like "1.5,23.4".
                        logWriter.write(String.format(Locale.US, "%.1f",elapsedSeconds)+ ","+ String.valueOf(pollVal)+"\n");
                        Log.i("data", "written");
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.i("write", "failed");
                        recordEnabled = false;
                        recordBox.setChecked(false);
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        ((Button) getView().findViewById(R.id.Clear_Data)).setText("CLEAR DATA");
                    }
                }
                break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode==Activity.RESULT_OK){
            switch (requestCode){
                case 6:
                    // Index of the option picked in ActivityCustomList; 0 if the extra is missing.
                    pollingType = (short)data.getIntExtra("ReturnSelected",0);
                    // Written back to the shared properties because applySettings reads the
                    // polling type from there, not from this field.
                    connection.deviceProperties.put("POLLING_TYPE", pollingType);

                    // Settings are applied first so pollingType and labels are current before
                    // setupGraph switches on the mode.
                    applySettings(getView());// apply the settings to the fragment
                    setupGraph(getView()); // setup the graph
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The application object holds the shared device connection and its properties map.
        connection = (ConnectionManager) getActivity().getApplication(); // initialize connection object

        // Seeds POLLING_TYPE with this fragment's current value (0 on a new instance), so
        // applySettings can read it back as a short.
        connection.deviceProperties.put("POLLING_TYPE", pollingType);

        // Created empty once per fragment instance and kept across view rebuilds.
        dataSeries = new com.jjoe64.graphview.series.PointsGraphSeries<>(new com.jjoe64.graphview.series.DataPoint[0]);

    }

    /**
     * Returns true if storage permission has been granted
     */
    public boolean hasStoragePermission(){

        // Below API 23 permissions are granted at install, so the check is skipped and true is
        // returned.
        if (Build.VERSION.SDK_INT < 23 || getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Hides any soft keyboard left open, e.g. from focus landing on the interval field.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);

        // isResumed ensures the view exists; when the page is swiped away, polling stops and the
        // start button is reset.
        if(isResumed()&&!isVisibleToUser){
            handler.removeCallbacks(pollRunnable);
            polling = false;
            applySettings(getView());
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // The display is built from the current pollingType before settings are reloaded, so it is
        // rebuilt once more if the mode changed elsewhere.
        setupGraph(getView());
        // Registered here and unregistered in onPause, so readings are only processed while the
        // fragment is in the foreground.
        getActivity().registerReceiver(dataReceiver,
                new IntentFilter("com.galtatec.intent.DATAUPDATE"));

        // Without a connected device there is nothing to poll, so the app navigates back up.
        if (connection.deviceProperties.get("DEVICE_NAME") == null) {
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            applySettings(getView());
        }

    }

    @Override
    public void onPause() {
        super.onPause();


        // Leaving the screen saves an open recording the same way the clear button does, so the
        // file is not left half written.
        if (recordBox.isChecked()&&!(recordBox.isClickable())) { // if recording is in progress, stop it and save the file
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // clear keep screen on flag

            try { // file is written so stop logging and save file
                logWriter.close(); // Close the log file

                MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[]{logFile.toString()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                Log.i("ExternalStorage", "-> uri=" + uri);
                            }
                        });
                Toast.makeText(getView().getContext(), "Data Saved" , Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        // No reads are requested while paused; polling must be started again after resuming.
        handler.removeCallbacks(pollRunnable);

        polling = false;
        getActivity().unregisterReceiver(dataReceiver);
    }


    /* Handles broadcasts */
    BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            byte[] readBytes;
            float temp;

            // Only the action name is checked, and any other action reaching this receiver is
            // ignored.
            if ("com.galtatec.intent.DATAUPDATE".equals(intent.getAction())) {

                // The payload is parsed as a configuration first, and only a type of 2 is treated
                // as a reading; other reply types are ignored here.
                if (decoder.parseConfig(intent.getByteArrayExtra("VALUE")).getType()
                        == 2) {

                    // The same byte array is fetched again and decoded as a reading value.
                    readBytes = intent.getByteArrayExtra("VALUE");
                    temp = decoder.parseReading(readBytes);
                    displayValue(temp);


                }
            }
        }
    };

    // Requests a reading from the device periodically while polling is active
    private final Runnable pollRunnable = new Runnable() {

        @Override
        public void run() {

            // Only sends the request; the value comes back asynchronously through dataReceiver.
            decoder.readInputs();

            // The interval is re-read from the field each time, so it must still hold a whole
            // number; start locks the field while polling.
            if (polling) handler.postDelayed(this, Long.parseLong(pollFreqField.getText().toString())); // reschedule polling
        }
    };
}
