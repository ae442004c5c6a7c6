/*
 * Polls a connected device's input and shows each reading either as a one-line digital readout or
 * as a scrolling scatter graph, and can record graph readings to a CSV file that the user can
 * later share. Pressing Start posts pollRunnable on a Handler, and each run asks the shared
 * decoder to read inputs and then reschedules itself. Readings come back through a broadcast
 * receiver, which passes type-2 payloads to addSample. The polling flag, pollingType,
 * elapsedSeconds and the record checkbox's clickable state are shared across the handlers, and
 * Clear Data and onPause close an open log.
 */
package com.galtatec.accessory2;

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

public class DiagnosticCenterFragment extends Fragment {

    /**
     * Static, so every instance of this fragment issues reads and decodes payloads through the
     * same object.
     */
    private static final TransmitterConfig decoder = new TransmitterConfig();
    /**
     * Created once in onCreate and reused by each graph that setupPollView builds, so plotted
     * points survive a view rebuild until Clear Data resets them.
     */
    private com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint> series;
    BroadcastReceiver dataReceiver;
    /**
     * The application object cast in onCreate; its deviceProperties map is read by bindViews,
     * setupPollView and createFileName, so those must run after onCreate.
     */
    private ConnectionManager connectionManager = null;
    private ValueTextView valueView;
    private com.jjoe64.graphview.GraphView graph;
    private final Handler handler = new Handler();
    /**
     * Index into R.array.Input_Type_uB32, read from deviceProperties in bindViews.
     */
    private short inputType = 0;
    /**
     * 0 selects the digital readout and 1 the graph; this value picks the branch in setupPollView
     * and addSample and also indexes R.array.Polling_Type.
     */
    private short pollingType = 0;
    private EditText pollFrequencyField;
    /**
     * True between a Start press and the next stop; pollRunnable reschedules itself only while it
     * is true.
     */
    private boolean polling = false;
    /**
     * Bounds in milliseconds that each validation of pollFrequencyField clamps to before rounding.
     */
    private int minPollMs = 500, maxPollMs = 60000;
    private String[] labels;
    private boolean hasPermission = false;
    /**
     * Time axis for graph samples, advanced by one poll interval per sample; it starts at 0, so
     * the first sample after launch plots at one interval, e.g. 0.5 for 500 ms, while Clear Data
     * sets it negative so the next sample lands on 0.0.
     */
    private double elapsedSeconds;
    private CheckBox record;
    private ImageButton shareButton;
    /**
     * Opened by the Start handler and closed by Clear Data or onPause; it stays open across stop
     * and restart while the record checkbox is locked.
     */
    private FileWriter logWriter;
    private File logFile;
    /**
     * Remembers the user's wish to record, so bindViews can re-tick the box once storage
     * permission is granted.
     */
    private boolean recordRequested = false;

    private final Runnable pollRunnable = new Runnable() {
        public void run() {
            // Only requests a read; the value arrives later through dataReceiver.
            decoder.readInputs();
            if (polling) {
                // The delay is re-read from the field on each run, but the field is disabled while
                // polling, so the interval stays fixed for a run.
                handler.postDelayed(pollRunnable, Long.parseLong(pollFrequencyField.getText().toString()));
            }
        }
    };

    /**
     * Builds <tag>_YYYYMMDDTHHMMSSZ.csv from the UTC calendar fields, padding each to two digits
     * after the year.
     */
    private String createFileName(){
        String saveFileName;
        // UTC fields keep the trailing Z in the name correct whatever the device's time zone.
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String devicename = connectionManager.deviceProperties.get("TAGNAME").toString();
        // Strips every character outside A-Z, a-z and 0-9, so a tag such as "Tank #2" becomes
        // "Tank2".
        devicename = devicename.replaceAll( "[^A-Za-z0-9]", "");
        Log.i("device", connectionManager.deviceProperties.get("TAGNAME").toString());
        saveFileName = devicename + "_" + String.valueOf(date.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, so 1 is added before padding; a MONTH of 2 becomes "03".
        if (date.get(Calendar.MONTH) +1 < 10){
            saveFileName = saveFileName + "0" + String.valueOf(date.get(Calendar.MONTH) + 1);
        }
        else {
            saveFileName = saveFileName + String.valueOf(date.get(Calendar.MONTH) + 1);
        }
        if (date.get(Calendar.DAY_OF_MONTH) < 10){
            saveFileName = saveFileName + "0" + String.valueOf(date.get(Calendar.DAY_OF_MONTH)) + "T";
        }
        else {
            saveFileName = saveFileName + String.valueOf(date.get(Calendar.DAY_OF_MONTH)) + "T";
        }
        if (date.get(Calendar.HOUR_OF_DAY) < 10){
            saveFileName = saveFileName + "0" + date.get(Calendar.HOUR_OF_DAY);
        }
        else {
            saveFileName = saveFileName + date.get(Calendar.HOUR_OF_DAY);
        }
        if (date.get(Calendar.MINUTE) < 10){
            saveFileName = saveFileName + "0" + date.get(Calendar.MINUTE);
        }
        else {
            saveFileName = saveFileName + date.get(Calendar.MINUTE);
        }
        if (date.get(Calendar.SECOND) < 10){
            saveFileName = saveFileName + "0" + date.get(Calendar.SECOND) + "Z.csv";
        }
        else {
            saveFileName = saveFileName + date.get(Calendar.SECOND)  + "Z.csv";
        }
        Log.i("file", "Created");
        return saveFileName;
    }

    /**
     * Refreshes the input-type and indicator labels from deviceProperties and resets the Start
     * button to its idle text. It sets polling to false but does not remove pending callbacks, so
     * callers that may be mid-poll remove pollRunnable first.
     */
    private void bindViews(View this_layout) {   // populate with current hardware settings info
        TextView text;
        Resources res = getResources();

        // The stored values must be a Byte and a Short respectively or these casts throw; both
        // must also be valid indexes into the string arrays below.
        inputType = (Byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        pollingType = (Short) connectionManager.deviceProperties.get("POLLING_TYPE");

        polling = false;
        Button startPollingButton = (Button) this_layout.findViewById(R.id.Start_Polling);
        startPollingButton.setText("START POLLING");
        // valueView is null until setupPollView has built the digital view.
        if (pollingType == 0 && valueView != null) {
            valueView.setText("");
        }

        labels = res.getStringArray(R.array.Input_Type_uB32);
        text = (TextView) this_layout.findViewById(R.id.TestInputType);
        text.setText(labels[inputType]);

        labels = res.getStringArray(R.array.Polling_Type);
        text = (TextView) this_layout.findViewById(R.id.Indicator_TextView);
        text.setText(labels[pollingType]);

        // Re-reading the grant here lets a permission accepted in the system dialog take effect
        // when onResume calls this method again.
        hasPermission = hasStoragePermission();
        if (recordRequested && hasPermission)
            record.setChecked(true);
    }

    /**
     * Returns true only for an up event whose point lies inside the view, which the caller treats
     * as a completed press.
     */
    private boolean handleButtonTouch(View view, MotionEvent event) {  // highlights the background while pressed
        int eventAction = event.getActionMasked();
        // The rect is in parent coordinates, so the event's view-relative X and Y have left and
        // top added before testing; for a view spanning left 100 to right 300, a lift at x 250
        // tests 350 and fails.
        Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        switch (eventAction) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
                view.setBackgroundColor(-13382401);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                view.setBackgroundColor(Color.WHITE);
                return rect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY());
            case MotionEvent.ACTION_CANCEL:
                view.setBackgroundColor(Color.WHITE);
                break;
            case MotionEvent.ACTION_MOVE:
                // Sliding off the view drops the highlight, although a later lift is still tested
                // against the bounds.
                if (!rect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY()))
                    view.setBackgroundColor(Color.WHITE);
                break;
            default:
                // Other action types leave the background unchanged.
                return false;
        }
        return false;
    }

    /**
     * Rebuilds the display area for the current pollingType and resets the Start button text. A
     * pollingType other than 0 or 1 leaves the area empty.
     */
    private void setupPollView(View this_layout) {
        Resources res = getResources();
        LinearLayout sv = (LinearLayout) this_layout.findViewById(R.id.GraphArea);
        Button clearDataButton = (Button) this_layout.findViewById(R.id.Clear_Data);
        Button startPollingButton = (Button) this_layout.findViewById(R.id.Start_Polling);
        startPollingButton.setText("START POLLING");
        // Clears the previous readout or graph so that only one is shown.
        sv.removeAllViews();

        switch(pollingType){
            case 0:  // digital
                Typeface fontFuturam = Typeface.createFromAsset(res.getAssets(), "fonts/FUTURAM.TTF");
                // A new readout view replaces the old one, so addSample always writes to the view
                // currently on screen.
                valueView = new ValueTextView(getActivity());
                valueView.setMaxLines(1);
                valueView.setTypeface(fontFuturam);
                valueView.setTextColor(Color.parseColor("#56AACF"));
                valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
                valueView.setGravity(Gravity.CENTER_HORIZONTAL);
                valueView.setBackgroundColor(Color.WHITE);
                sv.addView(valueView);
                valueView.setText("");
                pollFrequencyField.setEnabled((true));
                pollFrequencyField.setAlpha((float) 1.0);
                break;
            case 1:  // graph
                // The graph is rebuilt on each call, but the series it shows is the long-lived
                // field, so earlier points reappear.
                graph = new com.jjoe64.graphview.GraphView(getActivity());
                graph.setTitle(connectionManager.deviceProperties.get("TAGNAME") + " Polling Graph");
                graph.getViewport().setBackgroundColor(0);

                NumberFormat format =  NumberFormat.getInstance();
                format.setMinimumFractionDigits(1);

                // The second format fixes labels at three integer and three fraction digits, so
                // 1.5 shows as 001.500.
                NumberFormat yformat =  NumberFormat.getInstance();
                yformat.setMinimumIntegerDigits(3);
                yformat.setMaximumIntegerDigits(3);
                yformat.setMinimumFractionDigits(3);
                yformat.setMaximumFractionDigits(3);

                graph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(format, yformat));
                graph.addSeries(series);
                graph.getViewport().setXAxisBoundsManual(true);
                graph.getViewport().setMinX(0.0);
                // Filled before the parse below, which would otherwise fail on empty text.
                if (pollFrequencyField.getText().toString().isEmpty()) {
                    pollFrequencyField.setText(String.valueOf(minPollMs));
                }
                // The visible window spans interval divided by 100 seconds; with samples every
                // interval/1000 seconds that is ten samples, e.g. 5.0 s for 500 ms.
                graph.getViewport().setMaxX((Double.parseDouble(pollFrequencyField.getText().toString())/100));
                graph.getViewport().setScrollable(true);
                graph.getViewport().setScalable(true);
                graph.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
                graph.getGridLabelRenderer().setNumHorizontalLabels(5);
                graph.getGridLabelRenderer().setNumVerticalLabels(6);
                sv.addView(graph);
                clearDataButton.setAlpha((float) 1.0);
                clearDataButton.setClickable(true);
                record.setAlpha((float) 1.0);
                record.setClickable(true);
        }
    }

    /**
     * Inflates the layout, builds the initial view and wires the controls: a frequency field
     * validated on focus loss, Start/Stop, Clear Data (which also saves an open log), the record
     * checkbox, the indicator picker and Share.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup collection, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_diagnostic_center, collection, false);

        record = (CheckBox) rootView.findViewById(R.id.record);
        shareButton = (ImageButton) rootView.findViewById(R.id.shareButton);
        final Button clearDataButton = (Button) rootView.findViewById(R.id.Clear_Data);
        pollFrequencyField = (EditText) rootView.findViewById(R.id.pollFreq);
        // Share starts disabled; only the save branch of Clear Data enables it, so logFile is set
        // whenever it can be pressed.
        shareButton.setAlpha((float) 0.5);
        shareButton.setClickable(false);
        shareButton.setEnabled(false);

        // bindViews needs device properties; without a device name only the poll view is built.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
            bindViews(rootView);
        }
        setupPollView(rootView);

        // On API 23 and above storage permission is asked for at runtime; the request is sent
        // after the explanation dialog is dismissed, with request code 1.
        if (Build.VERSION.SDK_INT >= 23) {
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {

                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("This app needs permission to write to storage access");
                builder.setMessage("Write Storage access permission is necessary to write the data log to the device.");
                builder.setPositiveButton(android.R.string.ok, null);

                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @TargetApi(23)
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }
                });
                builder.show();
            }
        }

        else if (!hasStoragePermission()){
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("This app needs permission to write to storage access");
                builder.setMessage("Write Storage access permission is necessary to write the data log to the device.");
                builder.setPositiveButton(android.R.string.ok, null);

                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @TargetApi(23)
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }
                });
                builder.show();
        }

        // check poll frequency on focus lost
        rootView.findViewById(R.id.pollFreq).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Validation order is fill if empty, clamp to [500, 60000], then truncate to whole
                // hundreds: "" gives 500, "70000" gives 60000, and "1250.9" gives 1250, then 1200.
                if (pollFrequencyField.getText().toString().isEmpty()) {
                    pollFrequencyField.setText(String.valueOf(minPollMs));
                }
                if (Double.parseDouble(pollFrequencyField.getText().toString()) < minPollMs) {
                    pollFrequencyField.setText(String.valueOf(minPollMs));
                }
                if (Double.parseDouble(pollFrequencyField.getText().toString()) > maxPollMs) {
                    pollFrequencyField.setText(String.valueOf(maxPollMs));
                }
                // rounds down to a multiple of 100 ms
                Long currentMS = (long) Double.parseDouble(pollFrequencyField.getText().toString());
                // Integer division drops the remainder, so 1250 / 100 = 12 and times 100 gives
                // 1200.
                Long commonDenom = currentMS/100;
                commonDenom = commonDenom * 100;
                pollFrequencyField.setText(commonDenom.toString());
            }
        });

        rootView.findViewById(R.id.shareButton).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent emailIntent = new Intent();
                        emailIntent.setAction(Intent.ACTION_SEND);
                        emailIntent.setType("text/plain");
                        Uri uri = Uri.fromFile(logFile);
                        //call if Android version >= 7
                        if (Build.VERSION.SDK_INT > 23){
                            // Above API 23 the file goes out as a content URI from FileProvider
                            // under the given authority, while lower versions send the plain file
                            // URI built above.
                            emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "com.galtatec.file.provider",logFile));
                        }
                        else{
                            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        }
                        startActivity(Intent.createChooser(emailIntent, "Send eMail.."));
                    }
                }
        );


        rootView.findViewById(R.id.record).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Refreshed on each tap, since the user may have granted or revoked access
                        // since the last check.
                        hasPermission = hasStoragePermission();
                        if (record.isChecked()) {
                            recordRequested = true;
                        }
                        else {
                            recordRequested = false;
                        }
                        // Without permission the tick is undone and the request dialog is shown,
                        // but recordRequested keeps the wish, so bindViews can restore the tick
                        // after a grant.
                        if (!hasPermission) {
                            record.setChecked(false);

                            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("This app needs storage access");
                            builder.setMessage("Storage permission is necessary to save the input data.");
                            builder.setPositiveButton(android.R.string.ok, null);

                            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @TargetApi(23)
                                @Override
                                public void onDismiss(final DialogInterface dialog) {
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                                }
                            });
                            builder.show();
                        }
                        bindViews(getView());
                    }
                }
        );

        rootView.findViewById(R.id.Indicator_Button).setOnTouchListener(
                new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        // The touch listener consumes every event by returning true, so the click
                        // is fired by hand only for a lift inside the button.
                        if (handleButtonTouch(v, event)) {
                            v.performClick();
                            Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                            intent.putExtra("StringListId", R.array.Polling_Type);
                            intent.putExtra("SelectedItem", (int) pollingType);
                            intent.putExtra("Header", "Indicator Options");
                            // Request code 6 is the one onActivityResult matches to apply the
                            // chosen indicator.
                            startActivityForResult(intent, 6);
                            getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                        }
                        return true;
                    }
                }
        );

        final Button startPollingButton = (Button) rootView.findViewById(R.id.Start_Polling);
        rootView.findViewById(R.id.Start_Polling).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        //Disables share button until we have saved the data.
                        shareButton.setAlpha((float) 0.5);
                        shareButton.setClickable(false);
                        shareButton.setEnabled(false);
                        // Stopping removes pending polls and unlocks the field. A checked box
                        // stays locked, so a later Start skips opening a new file and keeps
                        // appending to the same logWriter until Clear Data saves it.
                        if (polling) {
                            handler.removeCallbacks(pollRunnable);
                            startPollingButton.setText("START POLLING");
                            polling = false;
                            valueView.setText("");
                            pollFrequencyField.setEnabled((true));
                            pollFrequencyField.setAlpha((float) 1.0);
                            if (record.isChecked()){
                                record.setAlpha((float) 0.5);
                                record.setClickable(false);
                            }
                            else{
                                record.setAlpha((float) 1.0);
                                record.setClickable(true);
                            }
                        } else {
                            // Clickable and checked means no log is open yet; this is the only
                            // place a new file is created.
                            if (record.isClickable() && record.isChecked()){
                                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  // keeps from sleeping

                                clearDataButton.setText("SAVE & CLEAR");

                                Log.i("file", "Starting");
                                String filename = createFileName();
                                Log.i("filename", filename);
                                FileWriter writer;
                                // Creates the public directory before the file is opened inside
                                // it.
                                Environment.getExternalStoragePublicDirectory("Galtatec").mkdir();
                                logFile = new File(Environment.getExternalStoragePublicDirectory("Galtatec"), filename);
                                try {
                                    Environment.getExternalStoragePublicDirectory("Galtatec").mkdir();
                                    writer = new FileWriter(logFile);
                                    logWriter = writer;
                                    Log.i("file", "started");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // When opening fails, the recording request is dropped and the
                                    // UI returns to its non-recording state, while polling still
                                    // starts.
                                    record.setChecked(false);
                                    recordRequested = false;
                                    clearDataButton.setText("CLEAR DATA");
                                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                }
                            }
                            // check poll frequency on start
                            if (pollFrequencyField.getText().toString().isEmpty()) {
                                pollFrequencyField.setText(String.valueOf(minPollMs));
                            }
                            if (Double.parseDouble(pollFrequencyField.getText().toString()) < minPollMs) {
                                pollFrequencyField.setText(String.valueOf(minPollMs));
                            }
                            if (Double.parseDouble(pollFrequencyField.getText().toString()) > maxPollMs) {
                                pollFrequencyField.setText(String.valueOf(maxPollMs));
                            }
                            // rounds down to a multiple of 100 ms
                            Long currentMS = (long) Double.parseDouble(pollFrequencyField.getText().toString());
                            Long commonDenom = currentMS/100;
                            commonDenom = commonDenom * 100;
                            pollFrequencyField.setText(commonDenom.toString());

                            // The field is enabled only when idle, so the view is rebuilt on a
                            // fresh start.
                            if (pollFrequencyField.isEnabled()){
                                setupPollView(getView());
                            }

                            pollFrequencyField.setEnabled(false);
                            pollFrequencyField.setAlpha((float) 0.5);
                            // The first read happens one full interval after Start, not at once.
                            handler.postDelayed(pollRunnable, Long.parseLong(pollFrequencyField.getText().toString()));
                            startPollingButton.setText("STOP POLLING");
                            polling = true;
                            // Locking the checkbox while it is checked marks a recording in
                            // progress; Clear Data and onPause test for exactly that state.
                            record.setAlpha((float) 0.5);
                            record.setClickable(false);
                        }
                    }
                }
        );

        rootView.findViewById(R.id.Clear_Data).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        if (pollFrequencyField.getText().toString().isEmpty()) {
                            pollFrequencyField.setText(String.valueOf(minPollMs));
                        }
                        // Empties the shared series, so rebuilt graphs start blank.
                        series.resetData(new com.jjoe64.graphview.series.DataPoint[0]);
                        clearDataButton.setText("CLEAR DATA");
                        // A checked, unclickable box means a log is open, so it is closed, passed
                        // to the media scanner so it becomes visible, and Share is enabled.
                        if (record.isChecked() && record.isClickable() == false){
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            //request to release screen
                            try {
                                logWriter.close(); //finished writing csv file
                                MediaScannerConnection.scanFile(ActivityMain.getAppContext(),
                                 new String[]{logFile.toString()}, null,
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
                            // re-enables recording once the data is saved
                            record.setAlpha((float) 1.0);
                            record.setClickable(true);
                            // Share is enabled only after the writer has closed, so the sent file
                            // is complete.
                            shareButton.setAlpha((float) 1.0);
                            shareButton.setClickable(true);
                            shareButton.setEnabled(true);
                        }
                        pollFrequencyField.setEnabled((true));
                        pollFrequencyField.setAlpha((float) 1.0);
                        // Clear Data also stops polling and rebuilds the display.
                        handler.removeCallbacks(pollRunnable);  // stops polling
                        polling = false;
                        setupPollView(getView());
                        // One interval below zero, so the first increment in addSample lands on
                        // 0.0; at 500 ms it becomes -0.5.
                        elapsedSeconds = -(Double.parseDouble(pollFrequencyField.getText().toString()) / 1000);
                    }
                }
        );

        return rootView;
    }

    /**
     * Called from dataReceiver with a decoded reading. In digital mode it shows the value with
     * three decimals and the unit label at index 1; in graph mode it advances elapsedSeconds,
     * plots the point, and logs it when recording.
     */
    public void addSample(float data) {
        switch(pollingType) {
            case 0: //digital
                labels = getResources().getStringArray(R.array.Poll_Units_uB31);
                // Uses the default locale, so the decimal separator on screen follows the device
                // settings.
                String displayedVal = String.format(Locale.getDefault(), "%.3f", data);
                valueView.setText(displayedVal + labels[1]);
                valueView.refresh();
                break;
            case 1: //analog
                elapsedSeconds += Double.parseDouble(pollFrequencyField.getText().toString()) / 1000;  // need seconds
                // Scrolls to the newest point and keeps at most 5000 points in the series.
                series.appendData(new com.jjoe64.graphview.series.DataPoint(elapsedSeconds, data), true, 5000);
                if (record.isChecked()){
                    try{
                        // appends elapsed time and the data point
                        logWriter.write(String.format(Locale.US, "%.1f", elapsedSeconds) + "," + String.valueOf(data) + "\n");
                        Log.i("data", "written");
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        Log.i("write", "failed");
                        // A failed write unticks recording and restores the Clear button text, so
                        // the following samples are only plotted.
                        record.setChecked(false);
                        recordRequested = false;
                        ((Button) getView().findViewById(R.id.Clear_Data)).setText("CLEAR DATA");
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
                break;
        }
    }

    /**
     * Applies the indicator picked in the list started with request code 6, then refreshes labels
     * and rebuilds the display for the new mode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 6) {
            // Falls back to 0, the digital readout, when the extra is absent.
            pollingType = (short) data.getIntExtra("ReturnSelected", 0);
            // pollingType is a short, so autoboxing stores a Short, the type bindViews casts back
            // to.
            connectionManager.deviceProperties.put("POLLING_TYPE", pollingType);
            bindViews(getView());
            setupPollView(getView());
        }
    }

    /**
     * Sets up state that later lifecycle calls rely on: the application's connection manager, the
     * default polling mode, the series and the data receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        connectionManager = (ConnectionManager) getActivity().getApplication();
        // Each creation seeds POLLING_TYPE with 0, so the fragment opens in digital mode.
        connectionManager.deviceProperties.put("POLLING_TYPE", pollingType);
        series = new com.jjoe64.graphview.series.PointsGraphSeries<>(new com.jjoe64.graphview.series.DataPoint[0]);
        dataReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.galtatec.intent.DATAUPDATE".equals(intent.getAction())) {
                    // Only payloads whose decoded config reports type 2 are turned into a float
                    // sample; others are ignored.
                    if (decoder.decodeConfig(intent.getByteArrayExtra("VALUE")).getType() == 2) {
                        addSample(decoder.readFloatValue(intent.getByteArrayExtra("VALUE")));
                    }
                }
            }
        };
    }

    /**
     * Returns true below API 23, where the permission is granted at install; otherwise it reports
     * the runtime grant state.
     */
    public boolean hasStoragePermission(){
        boolean hasPermission = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {  // need to request permission at runtime for >= API23
            hasPermission = true;
        } else {
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                hasPermission = true;
            }
        }
        return hasPermission;
    }

    /**
     * Runs after the view exists, so getView() supplies the window token.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // stops the soft keyboard from auto popping up
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * When a pager swaps this page out while it is resumed, polling stops and the controls return
     * to idle; recording state is left alone.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Before resume there is nothing to stop, and getView() may not yet exist.
        if (this.isResumed() && !isVisibleToUser) {
            handler.removeCallbacks(pollRunnable);  // stops polling
            polling = false;
            bindViews(getView());
        }
    }

    /**
     * Rebuilds the display and starts receiving readings; with no connected device name it leaves
     * for the parent screen instead of binding labels.
     */
    @Override
    public void onResume() {
        super.onResume();
        setupPollView(getView());
        // The receiver is registered here and unregistered in onPause(), so samples arrive only between
        // those two calls.
        getActivity().registerReceiver(dataReceiver, new IntentFilter("com.galtatec.intent.DATAUPDATE"));
        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null)
            NavUtils.navigateUpFromSameTask(getActivity());
        else
            bindViews(getView());
    }

    /**
     * Finalizes any open recording the same way Clear Data does, then stops polling and stops
     * receiving readings.
     */
    @Override
    public void onPause() {
        super.onPause();
        // saves an active recording
        if (record.isChecked() && record.isClickable() == false){
            // Drops the keep-screen-on flag that the Start handler set for recording.
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            //request to release screen
            try {
                logWriter.close(); //finished writing csv file
                MediaScannerConnection.scanFile(ActivityMain.getAppContext(),
                        new String[]{logFile.toString()}, null,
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
        }
        // Removes pending polls, so no read is requested while the fragment is paused.
        handler.removeCallbacks(pollRunnable);  // stops polling
        polling = false;
        // Pairs with the registration in onResume(); every register is matched by exactly one unregister
        // here.
        getActivity().unregisterReceiver(dataReceiver);
    }
}
