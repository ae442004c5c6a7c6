/*
 * Polls a connected device's input at a user-set interval and shows each reading either as one
 * large text value or as points on a scrolling graph, optionally logging graph readings to a CSV
 * file on external storage that can then be shared. A Handler reposts pollRunnable, which asks the
 * shared codec to read inputs; replies arrive as DATAUPDATE broadcasts, and dataReceiver passes
 * command-2 readings to appendValue. Tag name, input type, unit and polling type come from the
 * deviceProperties map held by the application's ConnectionManager. onCreate must set connection
 * and series before onCreateView uses them. The receiver is registered in onResume and
 * unregistered in onPause, which also closes any active log and stops polling. A log counts as
 * active while recordCheck is both checked and not clickable.
 */
package com.galtatec.analogoutput;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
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

public class DiagnosticCenterFragment extends android.support.v4.app.Fragment {
    /**
     * Set in onCreate from the application object; its deviceProperties map supplies the TAGNAME,
     * INPUT_TYPE, TEMPERATURE_UNIT, POLLING_TYPE and DEVICE_NAME entries read throughout.
     */
    private ConnectionManager connection = null;
    /**
     * pollRunnable is posted here, and removeCallbacks on this handler is how every stop path
     * cancels a pending poll.
     */
    private final Handler handler = new Handler();
    /**
     * Read from deviceProperties in refreshLabels and used as an index into the input-type label
     * array.
     */
    private short inputType = 0;
    /**
     * 0 selects the single text readout and 1 the graph in setupGraph and appendValue; any other
     * value leaves the graph area empty and drops readings.
     */
    private short pollingType = 0;
    /**
     * Index into the unit-suffix array appended to text readings.
     */
    private short temperatureUnit = 0;
    /**
     * While true, each run of pollRunnable schedules the next; clearing it ends the chain after at
     * most one more run.
     */
    private boolean polling = false;
    private String[] labels;
    /**
     * Polling interval bounds in milliseconds, applied by clamping the text in pollFreqInput.
     */
    private int minPollMs = 500;
    private int maxPollMs = 60000;

    /**
     * Static, so every instance of this fragment shares one codec for issuing reads and parsing
     * replies.
     */
    private static final TemperatureModuleCodec decoder = new TemperatureModuleCodec();

    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            decoder.readInputs();
            if (polling){
                // The delay is re-read from the field on every run; the field is disabled while
                // polling, so the interval stays fixed for a session.
                handler.postDelayed(pollRunnable, Long.parseLong(pollFreqInput.getText().toString()));
            }
        }
    };
    /**
     * Cached result of hasStoragePermission, refreshed in refreshLabels and on each record click.
     */
    private boolean storageGranted = false;
    /**
     * Remembers that the user ticked record, so refreshLabels can re-tick the box once permission
     * has been granted.
     */
    private boolean recordRequested = false;
    private GraphView graphView;
    private ValueTextView pollView;
    private EditText pollFreqInput;
    private ImageButton shareButton;
    /**
     * Open from the start of a recorded session until Clear Data or onPause closes it.
     */
    private FileWriter logWriter;
    private File logFile;
    private CheckBox recordCheck;
    private com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint> series;
    /**
     * X coordinate of graph points, advanced by the nominal interval per reading rather than by
     * measured time.
     */
    private double elapsedSeconds;

    /**
     * Builds the name TAG_YYYYMMDDTHHMMSSZ.csv in UTC, zero-padding each field to two digits and
     * stripping every non-alphanumeric character from the tag, so a tag "Tank #3" becomes "Tank3".
     */
    private String createLogFileName(){
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String filename;
        String deviceName = connection.deviceProperties.get("TAGNAME").toString().replaceAll("[^A-Za-z0-9]", "");
        Log.i("device", connection.deviceProperties.get("TAGNAME").toString());
        filename = deviceName + "_" + String.valueOf(cal.get(Calendar.YEAR));
        // Calendar months are zero-based, hence the +1 before padding.
        if (cal.get(Calendar.MONTH) + 1 < 10) {filename = filename + "0"+ String.valueOf(cal.get(Calendar.MONTH) + 1);}
        else {filename = filename + String.valueOf(cal.get(Calendar.MONTH) + 1);}
        if (cal.get(Calendar.DAY_OF_MONTH) < 10) {filename = filename + "0"+ String.valueOf(cal.get(Calendar.DAY_OF_MONTH)) + "T";}
        else {filename = filename + String.valueOf(cal.get(Calendar.DAY_OF_MONTH)) + "T";}
        if (cal.get(Calendar.HOUR_OF_DAY) < 10) {filename = filename + "0"+ cal.get(Calendar.HOUR_OF_DAY);}
        else {filename = filename + cal.get(Calendar.HOUR_OF_DAY);}
        if (cal.get(Calendar.MINUTE) < 10) {filename = filename + "0"+ cal.get(Calendar.MINUTE);}
        else {filename = filename + cal.get(Calendar.MINUTE);}
        // The Z suffix marks the timestamp as UTC, matching the calendar's time zone.
        if (cal.get(Calendar.SECOND) < 10) {filename = filename + "0"+ cal.get(Calendar.SECOND) + "Z" + ".csv";}
        else {filename = filename + cal.get(Calendar.SECOND) + "Z" + ".csv";}
        Log.i("file", "Created");
        return filename;
    }

    /**
     * Only payloads whose parsed command is 2 are decoded as readings and forwarded; other
     * commands on the same action are ignored.
     */
    BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.galtatec.intent.DATAUPDATE".equals(intent.getAction())) {
                if (decoder.parseConfig(intent.getByteArrayExtra("VALUE")).getCommand() == 2) {
                    appendValue(decoder.parseReading(intent.getByteArrayExtra("VALUE")));
                }
            }
        }
    };

    /**
     * Reloads the type fields from deviceProperties and redraws their labels. It also resets the
     * polling flag and the start button text, so any pending poll will not reschedule after it
     * runs.
     */
    private void refreshLabels(View v){
        // INPUT_TYPE is stored as a Byte, while the other two properties are Shorts, hence the
        // different unboxing casts.
        inputType = (short)(byte) connection.deviceProperties.get("INPUT_TYPE");
        temperatureUnit = (Short) connection.deviceProperties.get("TEMPERATURE_UNIT");
        pollingType = ((Short)connection.deviceProperties.get("POLLING_TYPE")).shortValue();
        polling = false;
        Resources res = getResources();
        Button startButton = v.findViewById(R.id.Start_Polling);
        startButton.setText("START POLLING");
        if (pollingType == 0 && pollView != null) {pollView.setText(""); }
        // labels is reused, first for input-type names and then for polling-type names, each
        // indexed by the matching field.
        labels = res.getStringArray(R.array.Input_Type_uB47);
        TextView txtView = v.findViewById(R.id.TestInputType);
        txtView.setText(labels[inputType]);
        labels = res.getStringArray(R.array.Polling_Type);
        txtView = v.findViewById(R.id.Indicator_TextView);
        txtView.setText(labels[pollingType]);
        // This runs again from onResume after the permission dialog closes, so a record request
        // made without permission is honoured once access is granted.
        storageGranted = hasStoragePermission();
        if (recordRequested && storageGranted){
            recordCheck.setChecked(true);
        };
    }

    /**
     * Gives press feedback and reports a click: the view is highlighted on down, unhighlighted on
     * cancel, up or a move outside, and the method returns true only for an up event inside its
     * bounds. The touch point is local, so it is offset by left and top to compare with the
     * parent-relative rect. For example, a view spanning left 100 to right 300 rejects an up at
     * local x 250, because 350 lies outside.
     */
    private boolean handleTouch(View view, MotionEvent ev){
        boolean returnVal = false;
        int action = ev.getActionMasked();
        Rect viewRect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        switch(action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                view.setBackgroundColor(0xFF33CCFF); break;
            case MotionEvent.ACTION_MOVE:
                if (!viewRect.contains(view.getLeft() + (int) ev.getX(), view.getTop() + (int) ev.getY())){
                    view.setBackgroundColor(0xFFFFFFFF); }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                view.setBackgroundColor(0xFFFFFFFF);
                returnVal = viewRect.contains(view.getLeft() + (int) ev.getX(), view.getTop() + (int) ev.getY());
                break;
            case MotionEvent.ACTION_CANCEL:
                view.setBackgroundColor(0xFFFFFFFF); break;
        }
        return returnVal;
    }

    /**
     * Clears the graph area and rebuilds it for the current pollingType.
     */
    private void setupGraph(View v){
        Resources res = getResources();
        LinearLayout layout = v.findViewById(R.id.GraphArea);
        Button pollButton = v.findViewById(R.id.Start_Polling);
        Button clearDataButton = v.findViewById(R.id.Clear_Data);
        pollButton.setText("START POLLING");
        layout.removeAllViews();
        switch (pollingType) {
            // Text mode: a single-line ValueTextView in the bundled font shows the latest reading,
            // and the interval field is re-enabled.
            case 0:
                Typeface myTypeface;
                myTypeface = Typeface.createFromAsset(res.getAssets(), "fonts/FUTURAM.TTF");
                pollView = new ValueTextView(getActivity());
                pollView.setMaxLines(1);
                pollView.setTypeface(myTypeface);
                pollView.setTextColor(Color.parseColor("#56AACF"));
                pollView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
                pollView.setGravity(Gravity.CENTER_HORIZONTAL);
                pollView.setBackgroundColor(0xFFFFFFFF);
                pollView.setText("");
                layout.addView(pollView);
                pollFreqInput.setEnabled(true);
                pollFreqInput.setAlpha((float)(1.0));
                break;
            // Graph mode reuses the field series, so existing points survive each rebuild.
            case 1:
                graphView = new GraphView(getActivity());
                graphView.setTitle(connection.deviceProperties.get("TAGNAME") + " Polling Graph");
                graphView.getViewport().setBackgroundColor(0);
                //form formatters for x and y values
                NumberFormat xFormat = NumberFormat.getInstance();
                xFormat.setMinimumFractionDigits(1);
                NumberFormat yFormat = NumberFormat.getInstance();
                // Y labels are fixed at three integer and three fraction digits, so 25.5 renders
                // as 025.500.
                yFormat.setMinimumIntegerDigits(3);
                yFormat.setMaximumIntegerDigits(3);
                yFormat.setMinimumFractionDigits(3);
                yFormat.setMaximumFractionDigits(3);
                graphView.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(xFormat, yFormat));
                // configure x and y axis values
                graphView.addSeries(series);
                graphView.getViewport().setXAxisBoundsManual(true);
                graphView.getViewport().setMinX(0);
                // Fills an empty field with the minimum so the parse below has a number.
                if (pollFreqInput.getText().toString().isEmpty()) {
                    pollFreqInput.setText(String.valueOf(minPollMs));
                }
                // The visible window is interval/100 seconds, which always spans ten readings; for
                // example, 500 ms gives a 5 s window.
                graphView.getViewport().setMaxX(Double.parseDouble(pollFreqInput.getText().toString()) / 100);
                graphView.getViewport().setScrollable(true);
                graphView.getViewport().setScalable(true);
                graphView.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
                graphView.getGridLabelRenderer().setNumHorizontalLabels(5);
                graphView.getGridLabelRenderer().setNumVerticalLabels(6);
                layout.addView(graphView);
                // Clear and record are enabled only in graph mode, because logging happens only in
                // appendValue's graph branch.
                clearDataButton.setAlpha((float)(1.0));
                clearDataButton.setClickable(true);
                recordCheck.setAlpha((float)(1.0));
                recordCheck.setClickable(true);
                break;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_diagnostic_center, container, false);
        recordCheck = rootView.findViewById(R.id.record);
        shareButton = rootView.findViewById(R.id.shareButton);
        Button clearDataButton = rootView.findViewById(R.id.Clear_Data);
        pollFreqInput = rootView.findViewById(R.id.pollFreq);
        // Share stays disabled until Clear Data closes a finished log.
        shareButton.setAlpha((float)(0.5));
        shareButton.setClickable(false);
        shareButton.setEnabled(false);
        // Without a connected device the type fields keep their defaults, and onResume will
        // navigate away.
        if (connection.deviceProperties.get("DEVICE_NAME") != null)
            refreshLabels(rootView);
        setupGraph(rootView);
        // On API 23 and above a missing runtime permission first shows an explanation, then
        // requests it with code 1 when the dialog is dismissed.
        if (Build.VERSION.SDK_INT >= 23) {
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                builder.setTitle("This app needs permission to write to storage access");
                builder.setMessage("Write Storage access permission is necessary to write the data log to the device.");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }
                });
                builder.show();
            }
        }
        else if (!hasStoragePermission()) {
            final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
            builder.setTitle("This app needs permission to write to storage access");
            builder.setMessage("Write Storage access permission is necessary to write the data log to the device.");
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @TargetApi(Build.VERSION_CODES.M)
                @Override
                public void onDismiss(DialogInterface dialog) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            });
            builder.show();
        }
        // On focus change the interval is clamped to the bounds and rounded down to a multiple of
        // 100 ms. For example, 1299 becomes 1200, 50 becomes 500, 99999 becomes 60000, and
        // non-numeric text becomes 500 because parsePollFreq falls back to the minimum.
        rootView.findViewById(R.id.pollFreq).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Bounds check Polling frequency.
                if (parsePollFreq() < minPollMs)
                {
                    pollFreqInput.setText(String.valueOf(minPollMs));
                }
                if (parsePollFreq() > maxPollMs)
                {
                    pollFreqInput.setText(String.valueOf(maxPollMs));
                }
                // Set to increment to resolution (100ms)
                Long lngFreq = (long) (parsePollFreq()/100);
                lngFreq = lngFreq*100;
                pollFreqInput.setText(lngFreq.toString());
            } });
        rootView.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Shares the last log file as a text/plain attachment through the system chooser.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                Uri uri = Uri.fromFile(logFile);
                // direct file sharing outside the app is blocked by default in android 7+. Get round this
                if (Build.VERSION.SDK_INT > 23) {
                    sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "com.galtatec.file.provider", logFile));
                }
                else{sendIntent.putExtra(Intent.EXTRA_STREAM, uri);}
                startActivity(Intent.createChooser(sendIntent, "Send eMail.."));
            } });
        // Records the user's choice, unticks the box and asks for permission if storage is not
        // granted, then refreshes the labels, which also resets the polling flag and button text.
        rootView.findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                storageGranted = hasStoragePermission();
                if (recordCheck.isChecked()){
                    recordRequested = true;
                }
                else{
                    recordRequested = false;
                }
                if (!storageGranted){
                    recordCheck.setChecked(false);
                    final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                    builder.setTitle("This app needs storage access");
                    builder.setMessage("Storage permission is necessary to save the input data.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @TargetApi(Build.VERSION_CODES.M)
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        }
                    });
                    builder.show();
                }
                refreshLabels(getView());
            } });
        // Opens the polling-type picker only on a confirmed tap, as reported by handleTouch; the
        // result comes back in onActivityResult under code 6. Returning true consumes every event,
        // so the view receives the whole gesture.
        rootView.findViewById(R.id.Indicator_Button).setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                if (handleTouch(v, ev))
                {
                    v.performClick();
                    Intent intent1 = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent1.putExtra("StringListId", R.array.Polling_Type);
                    intent1.putExtra("SelectedItem", (int) pollingType);
                    intent1.putExtra("Header", "Indicator Options");
                    startActivityForResult(intent1, 6);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);                }; return true; } });
        final Button startPollingButton = rootView.findViewById(R.id.Start_Polling);
        // Toggles polling, and each press disables share until the next Clear Data.
        rootView.findViewById(R.id.Start_Polling).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareButton.setAlpha((float)(0.5));
                shareButton.setClickable(false);
                shareButton.setEnabled(false);
                // Stop branch: cancels the pending poll and unlocks the interval. A checked record
                // box stays locked so the log remains active until Clear Data or onPause closes
                // it.
                if (polling){
                    handler.removeCallbacks(pollRunnable);
                    startPollingButton.setText("START POLLING");
                    polling = false;
                    pollView.setText("");
                    pollFreqInput.setEnabled(true);
                    pollFreqInput.setAlpha((float)(1.0));
                    if (recordCheck.isChecked()){
                        recordCheck.setAlpha((float)(0.5));
                        recordCheck.setClickable(false);
                    }
                    else{
                        recordCheck.setAlpha((float)(1.0));
                        recordCheck.setClickable(true);
                    }
                }
                else {
                    // A new log opens only when record is checked and still clickable. During an
                    // active log the box is locked, so restarting after a stop keeps writing to
                    // the same file.
                    if (recordCheck.isClickable() && recordCheck.isChecked()) {
                        // keep the screen on while logging.
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        clearDataButton.setText("SAVE & CLEAR");
                            Log.i("file", "Starting");
                        String filename = createLogFileName();
                        Log.i("filename", filename);
                        // Logs go into a public "Galtatec" directory; mkdir returns false when the
                        // directory already exists, and that result is ignored.
                        File path = Environment.getExternalStoragePublicDirectory("Galtatec");
                        path.mkdir();
                        logFile = new File(Environment.getExternalStoragePublicDirectory("Galtatec"), filename);
                        try {
                            Environment.getExternalStoragePublicDirectory("Galtatec").mkdir();
                            logWriter = new FileWriter(logFile);
                            Log.i("file", "started");
                        } catch (IOException e) {
                            e.printStackTrace();
                            recordRequested = false;
                            recordCheck.setChecked(false);
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            clearDataButton.setText("CLEAR DATA");
                        }
                    }
                    // Bounds check Polling frequency.
                    if (parsePollFreq() < minPollMs) {
                        pollFreqInput.setText(String.valueOf(minPollMs));
                    }
                    if (parsePollFreq() > maxPollMs) {
                        pollFreqInput.setText(String.valueOf(maxPollMs));
                    }
                    // Set to increment to resolution (100ms)
                    Long lngFreq = (long) (parsePollFreq() / 100);
                    lngFreq = lngFreq * 100;
                    pollFreqInput.setText(lngFreq.toString());
                    // The graph is rebuilt while the field is still enabled, so the viewport width
                    // matches the rounded interval.
                    if (pollFreqInput.isEnabled()) {
                        setupGraph(getView());
                    }
                    pollFreqInput.setEnabled(false);
                    pollFreqInput.setAlpha((float)(0.5));
                    // The first read fires one interval after the press, not immediately.
                    handler.postDelayed(pollRunnable, Long.parseLong(pollFreqInput.getText().toString()));
                    startPollingButton.setText("STOP POLLING");
                    polling = true;
                    // Locking the checked box here is what marks a recording session as active.
                    recordCheck.setAlpha((float)(0.5));
                    recordCheck.setClickable(false);
                }
            } });
        // Erases all plotted points, and for an active log closes the file, runs a media scan so
        // other apps can see it, and enables share. Polling always stops, and the graph is
        // rebuilt.
        rootView.findViewById(R.id.Clear_Data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pollFreqInput.getText().toString().isEmpty()) {
                    pollFreqInput.setText(String.valueOf(minPollMs));
                }
                // Resets the shared series, so every graph rebuilt later starts empty.
                series.resetData(new DataPoint[0]);
                clearDataButton.setText("CLEAR DATA");
                if (recordCheck.isChecked() && !recordCheck.isClickable()) {
                                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    try {
                        logWriter.close();
                        MediaScannerConnection.scanFile(ActivityMain.getAppContext(),
                                new String[] { logFile.toString() },
                                null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                        Log.i("ExternalStorage", "Scanned " + path + ":");
                                        Log.i("ExternalStorage", "-> uri=" + uri);
                                    }
                                });
                        Toast toast = Toast.makeText(getView().getContext(), "Data Saved. Touch share to send.", Toast.LENGTH_LONG);
                        toast.show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    recordCheck.setAlpha((float)(1.0));
                    recordCheck.setClickable(true);
                    shareButton.setAlpha((float)(1.0));
                    shareButton.setClickable(true);
                    shareButton.setEnabled(true);
                }
                        pollFreqInput.setEnabled(true);
                        pollFreqInput.setAlpha((float)(1.0));
                        handler.removeCallbacks(pollRunnable);
                        polling = false;
                setupGraph(getView());
                // Starts one interval below zero because appendValue adds an interval before
                // plotting; with 500 ms this gives -0.5, and the first point lands at 0.0.
                elapsedSeconds = -(Double.parseDouble(pollFreqInput.getText().toString())/1000.0);
            } });
        return rootView; }

    /**
     * Shows one reading in the current mode; in graph mode it also writes the reading to the log
     * while record is checked.
     */
    public void appendValue(float value){
        switch (pollingType){
            case 0:
                labels = getResources().getStringArray(R.array.Poll_Units_uB34);
                // Two decimals in the device locale, followed by the unit suffix selected by
                // temperatureUnit.
                String floatVal = String.format(Locale.getDefault(),"%.2f", value);
                pollView.setText(floatVal + labels[temperatureUnit]);
                pollView.refresh();
                break;
            case 1:
                // With a 500 ms interval, points fall at 0.0, 0.5, 1.0 and so on after a clear.
                elapsedSeconds = elapsedSeconds + (Double.parseDouble(pollFreqInput.getText().toString()) / 1000.0);
                // Scrolls to the newest point and keeps at most 5000 points in the series.
                series.appendData(new DataPoint(elapsedSeconds, value), true, 5000);
                if (recordCheck.isChecked()) {
                    try {
                        // Each CSV row is "seconds,value"; Locale.US keeps the decimal point a
                        // dot, so a reading of 23.4 at 1.5 s writes "1.5,23.4".
                        logWriter.write(String.format(Locale.US, "%.1f", elapsedSeconds) + "," +  String.valueOf(value) + "\n");
                        Log.i("data", "written");
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.i("write", "failed");
                        recordRequested = false;
                        recordCheck.setChecked(false);
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        ((Button) getView().findViewById(R.id.Clear_Data)).setText("CLEAR DATA");
                    }
                }
                break;
        }
    }

    /**
     * Handles the polling-type picker result: the chosen index is stored in deviceProperties, then
     * labels and graph are rebuilt to match.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
     switch (requestCode){
         case 6:
             if(resultCode == Activity.RESULT_OK){
                 pollingType = (short) data.getIntExtra("ReturnSelected", 0);
                 connection.deviceProperties.put("POLLING_TYPE", (Short) pollingType);
                 refreshLabels(getView());
                 setupGraph(getView());
             }
             break;
         }}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        connection = (ConnectionManager)getActivity().getApplication();
        // Overwrites any stored POLLING_TYPE with the default 0, so each new fragment instance
        // starts in text mode.
        connection.deviceProperties.put("POLLING_TYPE", (Short)pollingType);
        series = new com.jjoe64.graphview.series.PointsGraphSeries<DataPoint>(new DataPoint[]{ });
    }

    /**
     * Below API 23 storage permission is granted at install, so this returns true there.
     */
    public boolean hasStoragePermission(){
        if (Build.VERSION.SDK_INT >= 23 ) {
            return (!(getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED));
        }
        return true;
    }

    /**
     * Empty or non-numeric input is treated as the minimum interval, so the clamping code always
     * gets a number.
     */
    private double parsePollFreq() {
        try {
            return Double.parseDouble(pollFreqInput.getText().toString());
        } catch (NumberFormatException e) {
            return minPollMs;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Stop polling once the fragment is no longer visible.
        if (isResumed() && !isVisibleToUser) {
            handler.removeCallbacks(pollRunnable);
            polling = false;
                    refreshLabels(getView());
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        setupGraph(getView());
        getActivity().registerReceiver(dataReceiver, new IntentFilter("com.galtatec.intent.DATAUPDATE"));
        if (connection.deviceProperties.get("DEVICE_NAME") == null)
        {
            NavUtils.navigateUpFromSameTask(getActivity());
        }
        else{
            refreshLabels(getView());
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        if (recordCheck.isChecked() && !recordCheck.isClickable()) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try {
                logWriter.close();
                MediaScannerConnection.scanFile(ActivityMain.getAppContext(),
                        new String[] { logFile.toString() },
                        null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                Log.i("ExternalStorage", "-> uri=" + uri);
                            }
                        });
                Toast toast = Toast.makeText(getView().getContext(), "Data Saved", Toast.LENGTH_SHORT);
                toast.show();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        handler.removeCallbacks(pollRunnable);
        polling = false;
        getActivity().unregisterReceiver(dataReceiver); }
}
