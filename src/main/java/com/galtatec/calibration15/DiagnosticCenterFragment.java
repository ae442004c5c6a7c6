/*
 * Polls two input values, shows them either as live text readouts or as scrolling point graphs,
 * and can record them to CSV files that are later shared. The screen's setup comes from the
 * application's ConnectionManager.deviceProperties map, which applySettings reads and
 * onActivityResult writes. setupPlots rebuilds the display area for the chosen mode. The
 * Start/Stop button schedules pollRunnable on a Handler, and the runnable re-posts itself after
 * each tick. A recording session opens its file writers on Start, and Clear Data or onPause closes
 * them, after which the share button sends the files.
 */
package com.galtatec.calibration15;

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

import com.jjoe64.graphview.series.PointsGraphSeries;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Fragment that drives polling, display and recording. Its lifecycle callbacks stop the polling
 * loop and close any open recording when the fragment is paused or hidden.
 */
public class DiagnosticCenterFragment extends Fragment {
    /**
     * Taken from the Application object in onCreate. Every method that reads device settings goes
     * through its deviceProperties map.
     */
    private ConnectionManager connectionManager = null;
    /**
     * Bound to the looper of the thread that constructs the fragment. pollRunnable updates views,
     * so that thread must be the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Static, so every instance of this fragment reads from the same object.
     */
    private static final ChannelSettings sensorReader = new ChannelSettings();
    /**
     * Index into the Input_Type label array for channel 1, copied from INPUT_TYPE by
     * applySettings.
     */
    private short inputType = 0;
    private short inputType2 = 0;
    /**
     * 0 shows text readouts and 1 shows graphs. The same value is the index into the Polling_Type
     * labels.
     */
    private short pollingType = 0;
    /**
     * Index into the Poll_Units labels used for temperature readings.
     */
    private byte temperatureUnit;
    /**
     * The value 0 is the only mode that shows and records channel 2.
     */
    private byte opMode;
    /**
     * True while pollRunnable is scheduled by the Start button.
     */
    private boolean polling = false;
    /**
     * Checked together with not clickable marks an open recording session. Clear Data and onPause
     * test exactly that pair before closing the writers.
     */
    private CheckBox recordBox;
    private ImageButton shareButton;
    /**
     * Bounds in milliseconds that the poll interval field is clamped to before use.
     */
    private int minPollMs = 100;
    private int maxPollMs = 60000;
    private ValueTextView primaryReadout;
    private ValueTextView secondaryReadout;
    private GraphView channel1Graph;
    private GraphView channel2Graph;
    private PointsGraphSeries<DataPoint> channel1Series;
    private PointsGraphSeries<DataPoint> channel2Series;
    /**
     * X coordinate in seconds of the next graph point and CSV row. It advances by the configured
     * interval rather than by measured time.
     */
    private double elapsedSeconds;
    private File channel1File;
    private File channel2File;
    /**
     * Shared scratch array. applySettings leaves it holding the Polling_Type labels, so the
     * indicator tick reloads the unit labels each time.
     */
    private String[] labels;
    /**
     * Open from Start (with Record checked) until Clear Data, onPause or a write failure.
     * channel2Writer is opened only when opMode is 0.
     */
    private FileWriter channel1Writer;
    private FileWriter channel2Writer;
    private EditText pollFrequencyField;
    /**
     * Re-read from the system before use, so it only caches the last check.
     */
    private boolean hasStoragePermission = false;
    /**
     * Remembers that the user ticked Record, so applySettings can re-check the box once storage
     * permission is held.
     */
    private boolean recordRequested = false;



    //Updates poll data
    private final Runnable pollRunnable = new Runnable() {
        // One poll tick: read both inputs, update the current display mode, optionally append to
        // the CSV files, then schedule the next tick after the interval in the field.
        public void run() {
            float sensorValue = sensorReader.getInputValue((byte) 0);
            float sensorValue2 = sensorReader.getInputValue((byte) 1);

            // pollingType decides which views exist. setupPlots built either the readouts (0) or
            // the graphs (1) for the same value.
            switch (pollingType) {
                case 0://indicator
                    Resources res = getResources();
                    labels = res.getStringArray(R.array.Poll_Units_TTx3x);

                    String valueText = String.format(Locale.getDefault(),"%.2f", sensorValue);

                    // INPUT_TYPE values 0–5 get the selected temperature unit and 6–7 get the ohms
                    // label. Any other value leaves the readout's previous text in place.
                    switch ((byte) connectionManager.deviceProperties.get("INPUT_TYPE")) {
                        case (byte) 0:
                        case (byte) 1:
                        case (byte) 2:
                        case (byte) 3:
                        case (byte) 4:
                        case (byte) 5:
                            primaryReadout.setText(valueText+labels[temperatureUnit]);
                            break;
                        case (byte) 6:
                        case (byte) 7:
                            primaryReadout.setText(valueText + res.getString(R.string.Unit_Ohms));
                            break;
                    }
                    primaryReadout.refresh();
                    // valueText is re-formatted from the second input only when OP_MODE is 0. In
                    // other modes it still holds channel 1's text, though setupPlots adds the
                    // secondary readout to the layout only in mode 0.
                    if ((byte) connectionManager.deviceProperties.get("OP_MODE") == (byte) 0) {
                        valueText = String.format(Locale.getDefault(), "%.2f", sensorValue2);
                    }

                    switch ((byte) connectionManager.deviceProperties.get("INPUT_TYPE2")) {
                        case (byte) 0:
                        case (byte) 1:
                        case (byte) 2:
                        case (byte) 3:
                        case (byte) 4:
                        case (byte) 5:
                            secondaryReadout.setText(valueText+labels[temperatureUnit]);
                            break;
                        case (byte) 6:
                        case (byte) 7:
                            secondaryReadout.setText(valueText + res.getString(R.string.Unit_Ohms));
                            break;
                    }
                    secondaryReadout.refresh();
                    break;
                case 1://graph
                    // Adds the interval in seconds: 500 ms in the field adds 0.5. After Clear Data
                    // this starts from minus one interval, so the first point lands at 0.0.
                    elapsedSeconds += Double.parseDouble(pollFrequencyField.getText().toString()) / 1000;
                    // Passing true scrolls the viewport to the newest point. Passing 5000 lets
                    // GraphView drop the oldest points once a series holds that many.
                    channel1Series.appendData(new DataPoint(elapsedSeconds, sensorValue), true, 5000);
                    channel2Series.appendData(new DataPoint(elapsedSeconds, sensorValue2), true, 5000);
                    if (recordBox.isChecked()) {
                        try {
                            // Locale.US keeps the decimal point as "." so the comma stays the only
                            // field separator. A tick at 12.3 s with value 25.4 writes
                            // "12.3,25.4".
                            channel1Writer.write(String.format(Locale.US, "%.1f", elapsedSeconds) +
                                    ","+String.valueOf(sensorValue)+"\n");

                            // channel2Writer exists only when opMode was 0 at Start, so both the
                            // write and the close are guarded by the same test.
                            if(opMode == (byte) 0){
                                channel2Writer.write(String.format(Locale.US, "%.1f", elapsedSeconds) +
                                        ","+String.valueOf(sensorValue2)+"\n");
                            }

                            Log.i("data","written");
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.i("write","failed");
                            // A failed write ends the session: Record is unchecked, the
                            // keep-screen-on flag is cleared, and both writers are closed. Polling
                            // itself continues.
                            recordRequested = false;
                            recordBox.setChecked(false);
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            try {
                                channel1Writer.close();
                                if(opMode == (byte) 0){
                                    channel2Writer.close();
                                }
                            } catch (IOException closeError) {
                                closeError.printStackTrace();
                            }
                        }
                    }
                    break;
            }

            // Re-posting at the end keeps the loop running until removeCallbacks is called. The
            // field is disabled while polling, so the delay stays fixed during a run.
            handler.postDelayed(pollRunnable, Long.parseLong(pollFrequencyField.getText().toString()));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {

        // Builds the screen and wires every control. The display area is filled by setupPlots, and
        // the device labels only when a device name is already known.
        View v = inflater.inflate(R.layout.fragment_diagnostic_center_dt, container, false);

        recordBox = (CheckBox) v.findViewById(R.id.record);
        shareButton = (ImageButton) v.findViewById(R.id.shareButton) ;
        Button clearData = (Button) v.findViewById(R.id.Clear_Data);
        pollFrequencyField = (EditText) v.findViewById(R.id.pollFreq);

        // Share stays dimmed and inactive until Clear Data or onPause has closed a recording.
        shareButton.setAlpha(.5f);
        shareButton.setClickable(false);
        shareButton.setEnabled(false);

        // applySettings reads several device keys and expects their stored types, so it runs here
        // only once a device name is present. onResume calls it again and navigates up when no
        // device is known.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
            applySettings(v);
        }
        setupPlots(v);



        // Normalises the interval whenever focus changes. An empty field becomes minPollMs, and
        // the value is then clamped to minPollMs..maxPollMs.
        v.findViewById(R.id.pollFreq).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (pollFrequencyField.getText().toString().isEmpty()) {
                    pollFrequencyField.setText(String.valueOf(minPollMs));
                }
                if (Double.parseDouble(pollFrequencyField.getText().toString()) < minPollMs) {
                    pollFrequencyField.setText(String.valueOf(minPollMs));
                }
                if (Double.parseDouble(pollFrequencyField.getText().toString()) > maxPollMs) {
                    pollFrequencyField.setText(String.valueOf(maxPollMs));
                }
                // Truncates down to a multiple of 100 ms. For example, 1234 becomes 1200, and
                // 150.9 becomes 150, then 1, then 100.
                Long tmpLong = Long.valueOf((long) Double.parseDouble(pollFrequencyField.getText().toString()) / 100L) * 100L;
                pollFrequencyField.setText(tmpLong.toString());
            }
        });

        v.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);

                Uri channel1FileURI;
                Uri channel2FileURI;

                sendIntent.setType("text/plain");

                // Above API 23 the files are shared as FileProvider content URIs under the app's
                // provider authority. Older versions pass plain file URIs.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

                    ArrayList<Uri> uriList = new ArrayList<>();

                    channel1FileURI = FileProvider.getUriForFile(getActivity(), "com.galtatec.file.provider", channel1File);
                    uriList.add(channel1FileURI);
                    // channel2File is included only when opMode is 0, matching when its writer was
                    // opened.
                    if (opMode == (byte) 0) {
                        channel2FileURI = FileProvider.getUriForFile(getActivity(), "com.galtatec.file.provider", channel2File);
                        uriList.add(channel2FileURI);
                    }

                    // EXTRA_STREAM with ACTION_SEND_MULTIPLE takes a list of URIs, so even the
                    // single-file case goes in a list.
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uriList);
                } else {

                    ArrayList<Uri> uriList = new ArrayList<>();

                    channel1FileURI = Uri.fromFile(channel1File);
                    uriList.add(channel1FileURI);
                    if (opMode == (byte) 0) {
                        channel2FileURI = Uri.fromFile(channel2File);
                        uriList.add(channel2FileURI);
                    }

                    sendIntent.putExtra(Intent.EXTRA_STREAM, uriList);
                }

                startActivity(Intent.createChooser(sendIntent, "Send eMail.."));
            }
        });

        v.findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Re-checks permission on each tap, because the user may have granted it since the
                // last check.
                hasStoragePermission = hasStoragePermission();

                if (recordBox.isChecked()) {
                    // Records the user's intent before the box may be unchecked below.
                    // applySettings uses this flag to restore the tick after permission is
                    // granted.
                    recordRequested = true;
                } else {
                    recordRequested = false;
                }

                if (!hasStoragePermission) {
                    // Recording cannot start without storage access, so the tick is undone. The
                    // system permission prompt opens only after this explanation dialog is
                    // dismissed.
                    recordBox.setChecked(false);

                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("This app needs storage access");
                    builder.setMessage("Storage permission is necessary to save the input data.");

                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @TargetApi(Build.VERSION_CODES.M)
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            String[] recordPermission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            // Request code 1 is not handled in this class. The granted state is
                            // picked up by the next hasStoragePermission check, for example in
                            // applySettings on resume.
                            requestPermissions(recordPermission, 1);
                        }
                    });

                    builder.show();
                }

                // Refreshes labels and may re-check Record if the request flag and permission are
                // both now set.
                applySettings(getView());
            }
        });

        // Consumes every touch event so handleTouchHighlight sees the whole gesture. It opens the
        // option list only when the finger lifts inside the button.
        v.findViewById(R.id.Indicator_Button).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch (View v, MotionEvent event) {
                if(handleTouchHighlight(v, event)){
                    v.performClick();

                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Polling_Type);
                    intent.putExtra("SelectedItem", (int) pollingType);
                    intent.putExtra("Header", "Indicator Options");
                    // Request code 6 is matched in onActivityResult, which stores the returned
                    // index as the new pollingType.
                    startActivityForResult(intent, 6);

                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        final Button startPollingButton = (Button) v.findViewById(R.id.Start_Polling);
        v.findViewById(R.id.Start_Polling).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Any Start or Stop invalidates the last saved files for sharing until Clear Data
                // saves again.
                shareButton.setAlpha(.5f);
                shareButton.setClickable(false);
                shareButton.setEnabled(false);

                // Stop branch. It cancels pending ticks and unlocks the interval field. A checked
                // Record box stays locked, so the session, with its files still open, resumes on
                // the next Start.
                if (polling) {
                    handler.removeCallbacks(pollRunnable);
                    startPollingButton.setText("START POLLING");
                    polling = false;
                    primaryReadout.setText("");
                    secondaryReadout.setText("");
                    pollFrequencyField.setEnabled(true);
                    pollFrequencyField.setAlpha(1f);

                    if (recordBox.isChecked()) {
                        recordBox.setAlpha(.5f);
                        recordBox.setClickable(false);
                    } else { recordBox.setAlpha(1f); recordBox.setClickable(true); }

                } else {
                    // Files are opened only when Record is clickable. When a session is already
                    // open the box is locked, so restarting keeps appending to the same writers.
                    if (recordBox.isClickable()) {
                        if (recordBox.isChecked()) {
                            // The screen stays on while recording. The flag is cleared where the
                            // files are closed, in Clear Data and in onPause().
                            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            clearData.setText("SAVE & CLEAR");
                            Log.i("file", "Starting");

                            // Both names are taken from one moment, so paired channel files share
                            // a timestamp.
                            String channel1Name = buildChannel1FileName();
                            String channel2Name = buildChannel2FileName();
                            Log.i("filename", channel1Name);

                            // Creates the app's folder in public external storage. The result of
                            // mkdir is ignored, so an existing folder is fine.
                            Environment.getExternalStoragePublicDirectory("Examplecorp").mkdir();
                            channel1File = new File(Environment.getExternalStoragePublicDirectory("Examplecorp"), channel1Name);
                            channel2File = new File(Environment.getExternalStoragePublicDirectory("Examplecorp"), channel2Name);

                            try {
                                Environment.getExternalStoragePublicDirectory("Examplecorp").mkdir();
                                channel1Writer = new FileWriter(channel1File);
                                if (opMode == (byte) 0) {
                                    channel2Writer = new FileWriter(channel2File);
                                }
                                Log.i("file", "started");
                            } catch (IOException e1) {
                                e1.printStackTrace();
                                recordBox.setChecked(false);
                                recordRequested = false;
                                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                clearData.setText("CLEAR DATA");
                            }
                        }
                    }
                    // Repeats the focus-change normalisation, because the field may never have
                    // lost focus before Start.
                    if (pollFrequencyField.getText().toString().isEmpty()) {
                        pollFrequencyField.setText(String.valueOf(minPollMs));
                    }
                    if (Double.parseDouble(pollFrequencyField.getText().toString()) < minPollMs) {
                        pollFrequencyField.setText(String.valueOf(minPollMs));
                    }
                    if (Double.parseDouble(pollFrequencyField.getText().toString()) > maxPollMs) {
                        pollFrequencyField.setText(String.valueOf(maxPollMs));
                    }
                    Long tmpLong = Long.valueOf((long) Double.parseDouble(pollFrequencyField.getText().toString()) / 100L) * 100L;
                    pollFrequencyField.setText(tmpLong.toString());
                    // The field is enabled unless an earlier start left it locked. In that case
                    // the existing plots are kept rather than rebuilt. The series are fields made
                    // in onCreate, so rebuilt graphs keep their points.
                    if (pollFrequencyField.isEnabled()) {
                        setupPlots(getView());
                    }
                    pollFrequencyField.setEnabled(false);
                    pollFrequencyField.setAlpha(.5f);

                    // The first tick runs one interval after Start, not immediately.
                    handler.postDelayed(pollRunnable, Long.parseLong(pollFrequencyField.getText().toString()));
                    startPollingButton.setText("STOP POLLING");
                    polling = true;
                    // Record is locked for the whole run, so it cannot be toggled while samples
                    // are being written.
                    recordBox.setAlpha(.5f);
                    recordBox.setClickable(false);
                }

            }
        });

        v.findViewById(R.id.Clear_Data).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (pollFrequencyField.getText().toString().isEmpty()) {
                    pollFrequencyField.setText(String.valueOf(minPollMs));
                }
                // Empties both series in place. The graphs are rebuilt by setupPlots below and
                // reattach these same series objects.
                channel1Series.resetData(new DataPoint[0]);
                channel2Series.resetData(new DataPoint[0]);

                clearData.setText("CLEAR DATA");
                // Closes the session only when one is open (Record checked and locked). Otherwise
                // this just clears the graphs and stops polling.
                if (recordBox.isChecked() && !recordBox.isClickable()) {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    try {
                        channel1Writer.close();
                        if (opMode == (byte) 0) {
                            channel2Writer.close();
                        }
                        // Asks the media scanner to index the saved file so other apps can find
                        // it. Only the channel 1 path is passed.
                        MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[]{channel1File.toString()},
                                null, new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
                                    public void onScanCompleted(String path, Uri uri) {
                                        Log.i("ExternalStorage", "Scanned " + path + ":");
                                        Log.i("ExternalStorage", "-> uri=" + uri);
                                    }
                                }
                        );
                        Toast.makeText(getView().getContext(), "Data Saved. Touch share to send.", Toast.LENGTH_LONG).show();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    recordBox.setAlpha(1f);
                    recordBox.setClickable(true);

                    // Share becomes active only after a session's files are closed here.
                    shareButton.setAlpha(1f);
                    shareButton.setClickable(true);
                    shareButton.setEnabled(true);

                }
                pollFrequencyField.setEnabled(true);
                pollFrequencyField.setAlpha(1f);
                // Clear Data also stops polling, so the Start button text is reset by setupPlots.
                handler.removeCallbacks(pollRunnable);
                polling = false;
                setupPlots(getView());
                // Starts the clock one interval below zero. With 200 ms, elapsedSeconds becomes
                // −0.2, and the first tick adds 0.2 to plot at 0.0.
                elapsedSeconds = ((Double.parseDouble(pollFrequencyField.getText().toString()) / 1000) * -1);
            }
        });

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled list leaves pollingType unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 6:
                    // The list returns an int. It is narrowed to short and stored boxed as a
                    // Short, which is the type applySettings casts POLLING_TYPE back to.
                    pollingType = (short) data.getIntExtra("ReturnSelected", 0);
                    connectionManager.deviceProperties.put("POLLING_TYPE", pollingType);
                    applySettings(getView());
                    // Rebuilds the display for the new mode, because readouts and graphs need
                    // different views.
                    setupPlots(getView());
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The application object must be a ConnectionManager, or this cast throws.
        connectionManager = (ConnectionManager) getActivity().getApplication();
        // Seeds POLLING_TYPE with the default 0, so applySettings can unbox it even before the
        // user picks a mode.
        connectionManager.deviceProperties.put("POLLING_TYPE", pollingType);

        // The series live as long as the fragment, so rebuilding the views in setupPlots keeps
        // their data.
        channel1Series = new PointsGraphSeries<>(new DataPoint[0]);
        channel2Series = new PointsGraphSeries<>(new DataPoint[0]);
    }
    public boolean hasStoragePermission() {
        // Below API 23 storage permission is granted at install, so no runtime check is needed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides any soft keyboard that was open when the screen appeared.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Stop polling once the fragment is no longer shown
        if(isResumed()) {
            // Acts only once resumed, because before that the view and readouts used by
            // applySettings may not exist. Recording files are left open here.
            if (!isVisibleToUser) {
                handler.removeCallbacks(pollRunnable);
                polling = false;
                applySettings(getView());
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Rebuilds the display before the device check, using the opMode from the last
        // applySettings.
        setupPlots(getView());
        if(connectionManager.deviceProperties.get("DEVICE_NAME") == null) {
            // Without a known device there is nothing to poll, so the user is sent back up the
            // navigation stack.
            NavUtils.navigateUpFromSameTask(getActivity());
        } else { applySettings(getView()); }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Saves an open session exactly as Clear Data does, so files are flushed when the user
        // leaves. Share is not enabled from here.
        if (recordBox.isChecked() && !recordBox.isClickable()) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try {
                channel1Writer.close();
                if(opMode == (byte) 0){
                    channel2Writer.close();
                }
                MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[]{channel1File.toString()},
                        null, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                Log.i("ExternalStorage", "-> uri=" + uri);
                            }
                        }
                );
                Toast.makeText(getView().getContext(), "Data Saved", Toast.LENGTH_SHORT).show();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            recordBox.setAlpha(1f);
            recordBox.setClickable(true);
        }
        // Pending ticks are always cancelled on pause, whether or not a session was open.
        handler.removeCallbacks(pollRunnable);
        polling = false;
    }

    private void applySettings(View v) {
        // OP_MODE, INPUT_TYPE, INPUT_TYPE2 and TEMPERATURE_UNIT must be stored as Byte, and
        // POLLING_TYPE as Short. A missing or differently typed value makes the cast or unboxing
        // throw.
        this.opMode = (byte) connectionManager.deviceProperties.get("OP_MODE");
        this.inputType = (short) (byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        this.inputType2 = (short) (byte) connectionManager.deviceProperties.get("INPUT_TYPE2");
        this.pollingType = (Short) connectionManager.deviceProperties.get("POLLING_TYPE");
        this.temperatureUnit = (byte) connectionManager.deviceProperties.get("TEMPERATURE_UNIT");

        // Resets only the flag and the button text. Pending pollRunnable callbacks are not
        // cancelled here.
        this.polling = false;

        Resources res = getResources();
        ((Button) v.findViewById(R.id.Start_Polling)).setText("START POLLING");

        // primaryReadout is null until setupPlots has built the indicator views at least once.
        if((pollingType == 0) && (primaryReadout != null)){
            primaryReadout.setText("");
            secondaryReadout.setText("");
        }

        TextView testText2 = (TextView) v.findViewById(R.id.TestText2);
        // The same opMode test hides all of channel 2's labels and later its readout, graph and
        // file.
        if(opMode != (byte) 0) {
            testText2.setVisibility(View.GONE);
        } else { testText2.setVisibility(View.VISIBLE); }

        TextView testInputType2 = (TextView) v.findViewById(R.id.TestInputType2);
        if(opMode != (byte) 0) {
            testInputType2.setVisibility(View.GONE);
        } else { testInputType2.setVisibility(View.VISIBLE); }

        TextView ch2Polling = (TextView) v.findViewById(R.id.Ch2_Polling_Label);
        if(opMode != (byte) 0) {
            ch2Polling.setVisibility(View.GONE);
        } else { ch2Polling.setVisibility(View.VISIBLE); }

        // The input type values index this array directly, so they must be below its length.
        labels = res.getStringArray(R.array.Input_Type_TTx35_D);

        ((TextView) v.findViewById(R.id.TestInputType)).setText(labels[inputType]);
        ((TextView) v.findViewById(R.id.TestInputType2)).setText(labels[inputType2]);

        labels = res.getStringArray(R.array.Polling_Type);
        ((TextView) v.findViewById(R.id.Indicator_TextView)).setText(labels[pollingType]);

        hasStoragePermission = hasStoragePermission();

        // Restores the Record tick the user asked for before being sent to the permission prompt.
        if(recordRequested && hasStoragePermission){
            recordBox.setChecked(true);
        }
    }



    /**
     * Rebuilds both display areas for the current pollingType and resets the Start button text.
     * Readouts are recreated and graphs are rebuilt around the long-lived series.
     */
    private void setupPlots(View v) {
        Resources res = getResources();
        LinearLayout graphArea = (LinearLayout) v.findViewById(R.id.GraphArea);
        LinearLayout graphArea2 = (LinearLayout) v.findViewById(R.id.GraphArea2);
        Button clearData = (Button) v.findViewById(R.id.Clear_Data);
        final Button startPollingButton = (Button) v.findViewById(R.id.Start_Polling);
        startPollingButton.setText("START POLLING");

        // Both areas are emptied first, so calling this repeatedly never stacks views.
        graphArea.removeAllViews();
        graphArea2.removeAllViews();

        switch (pollingType) {
            case (short) 0:
                //indicator
                Typeface typeFace = Typeface.createFromAsset(res.getAssets(), "fonts/FUTURAM.TTF");

                // New readout views replace the old ones on every call. pollRunnable always writes
                // to whichever pair is current.
                this.primaryReadout = new ValueTextView(getActivity());
                this.primaryReadout.setMaxLines(1);
                this.primaryReadout.setTypeface(typeFace);
                this.primaryReadout.setTextColor(Color.parseColor("#56AACF"));
                this.primaryReadout.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
                this.primaryReadout.setGravity(Gravity.CENTER_HORIZONTAL);
                this.primaryReadout.setBackgroundColor(Color.WHITE);
                this.primaryReadout.setText("");
                graphArea.addView(this.primaryReadout);

                graphArea2 = (LinearLayout) v.findViewById(R.id.GraphArea2);
                graphArea2.removeAllViews();

                this.secondaryReadout = new ValueTextView(getActivity());
                this.secondaryReadout.setMaxLines(1);
                this.secondaryReadout.setTypeface(typeFace);
                this.secondaryReadout.setTextColor(Color.parseColor("#56AACF"));
                this.secondaryReadout.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
                this.secondaryReadout.setGravity(Gravity.CENTER_HORIZONTAL);
                this.secondaryReadout.setBackgroundColor(Color.WHITE);
                this.secondaryReadout.setText("");

                // The second readout is shown only when opMode is 0. Otherwise the second area
                // stays empty.
                if(opMode == (byte) 0) {
                    graphArea2.addView(this.secondaryReadout);
                    pollFrequencyField.setEnabled(true);
                    pollFrequencyField.setAlpha(1f);
                }
                break;
            case (short) 1:
                //graph
                channel1Graph = new GraphView(getActivity());
                channel1Graph.setTitle("DT235-0600 Channel 1 Input Polling Graph");
                channel1Graph.getViewport().setBackgroundColor(0);

                // X labels get at least one decimal, for example "2.0" instead of "2".
                NumberFormat xFormat = NumberFormat.getInstance();
                xFormat.setMinimumFractionDigits(1);

                NumberFormat yFormat = NumberFormat.getInstance();
                // Y labels are forced to three integer and three fraction digits, so 25.4 shows as
                // "025.400".
                yFormat.setMinimumIntegerDigits(3);
                yFormat.setMaximumIntegerDigits(3);
                yFormat.setMinimumFractionDigits(3);
                yFormat.setMaximumFractionDigits(3);

                channel1Graph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(xFormat, yFormat));

                channel1Graph.addSeries(channel1Series);

                // Fixed x bounds start at 0. The width in seconds is the interval in milliseconds
                // divided by 100, which is ten intervals: 500 ms gives a 5.0 s window.
                channel1Graph.getViewport().setXAxisBoundsManual(true);
                channel1Graph.getViewport().setMinX(0.0);
                if (pollFrequencyField.getText().toString().isEmpty()) {
                    pollFrequencyField.setText(String.valueOf(minPollMs));
                }
                channel1Graph.getViewport().setMaxX(Double.parseDouble(pollFrequencyField.getText().toString()) / 100);


                // Scrolling and pinch scaling let the user look outside the initial window.
                channel1Graph.getViewport().setScrollable(true);
                channel1Graph.getViewport().setScalable(true);

                channel1Graph.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
                channel1Graph.getGridLabelRenderer().setNumHorizontalLabels(5);
                channel1Graph.getGridLabelRenderer().setNumVerticalLabels(6);

                graphArea.addView(channel1Graph);

                if(opMode == (byte) 0){
                    channel2Graph = new GraphView(getActivity());
                    channel2Graph.setTitle("DT235-0600 Channel 2 Input Polling Graph");
                    channel2Graph.getViewport().setBackgroundColor(0);

                    // Channel 2 reuses channel 1's x formatter. Only the y formatter is created
                    // fresh.
                    xFormat.setMinimumFractionDigits(1);

                    yFormat = NumberFormat.getInstance();
                    yFormat.setMinimumIntegerDigits(3);
                    yFormat.setMaximumIntegerDigits(3);
                    yFormat.setMinimumFractionDigits(3);
                    yFormat.setMaximumFractionDigits(3);

                    channel2Graph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(xFormat, yFormat));

                    channel2Graph.addSeries(channel2Series);

                    channel2Graph.getViewport().setXAxisBoundsManual(true);
                    channel2Graph.getViewport().setMinX(0.0);
                    channel2Graph.getViewport().setMaxX(Double.parseDouble(pollFrequencyField.getText().toString()) / 100);


                    channel2Graph.getViewport().setScrollable(true);
                    channel2Graph.getViewport().setScalable(true);

                    channel2Graph.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
                    channel2Graph.getGridLabelRenderer().setNumHorizontalLabels(5);
                    channel2Graph.getGridLabelRenderer().setNumVerticalLabels(6);

                    graphArea2.addView(channel2Graph);

                    // Clear Data and Record are re-enabled in this dual-channel graph case.
                    clearData.setAlpha(1f);
                    clearData.setClickable(true);

                    recordBox.setAlpha(1f);
                    recordBox.setClickable(true);
                }
                break;
        }
    }

    /**
     * Tracks a touch gesture on a button, tinting it while pressed. Returns true only for an up
     * event that ends inside the button's bounds.
     */
    private boolean handleTouchHighlight(View button,MotionEvent event){
        //highlight button onTouch

        boolean clicked = false;

        final int touchMode = event.getActionMasked();

        // The rectangle is in the parent's coordinates, while event positions are relative to the
        // button. Adding getLeft and getTop converts between them.
        Rect buttonDrawRect = new Rect(
                button.getLeft(),
                button.getTop(),
                button.getRight(),
                button.getBottom()
        );

        switch(touchMode){
            case MotionEvent.ACTION_DOWN:
                button.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                button.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_MOVE:
                // A finger dragged off the button drops the highlight. Returning to the button
                // does not restore it.
                if(!buttonDrawRect.contains(button.getLeft()+(int)event.getX(), button.getTop()+(int)event.getY())) {
                    button.setBackgroundColor(0xFFFFFFFF);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                button.setBackgroundColor(0xFFFFFFFF);
                break;
            case MotionEvent.ACTION_UP:
                button.setBackgroundColor(0xFFFFFFFF);
                // Example: a button spanning left 10 to right 110 and top 20 to bottom 60, with an
                // up event at local (50, 30), maps to (60, 50), which is inside, so clicked is
                // true.
                clicked = buttonDrawRect.contains(button.getLeft()+(int)event.getX(), button.getTop()+(int)event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                button.setBackgroundColor(0xFFFFFFFF);
                clicked = buttonDrawRect.contains(button.getLeft()+(int)event.getX(), button.getTop()+(int)event.getY());
                break;
        }

        return clicked;
    }

    /**
     * Builds the device name with everything but letters and digits removed, then "_Channel 1
     * Input_". Then follows the UTC time as yyyyMMdd, "T", HHmmss, each field after the year
     * padded to two digits, and finally "Z.csv". The fixed text is used when DEVICE_NAME is
     * missing.
     */
    private String buildChannel1FileName(){
        // Fields are read in UTC, so the name does not depend on the device's time zone.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String deviceName;
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
            deviceName = connectionManager.deviceProperties.get("DEVICE_NAME").toString();

        } else {
            deviceName = "DT336 - Channel 1 Input";
        }
        // Removes spaces and punctuation from the device name only: "Unit-7 A" becomes "Unit7A".
        // The suffix added next keeps its spaces.
        deviceName = deviceName.replaceAll("[^A-Za-z0-9]", "");
        Log.i("device",String.valueOf(connectionManager.deviceProperties.get("DEVICE_NAME")));
        deviceName += "_Channel 1 Input";

        deviceName += "_"+String.valueOf(calendar.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, so 2 becomes 3 and is written as "03".
        if(calendar.get(Calendar.MONTH)+1 < 10){
            deviceName += "0"+String.valueOf(calendar.get(Calendar.MONTH)+1);
        } else {
            deviceName += String.valueOf(calendar.get(Calendar.MONTH)+1);
        }
        if(calendar.get(Calendar.DATE) < 10){
            deviceName += "0"+String.valueOf(calendar.get(Calendar.DATE))+"T";
        } else {
            deviceName += String.valueOf(calendar.get(Calendar.DATE))+"T";
        }
        if(calendar.get(Calendar.HOUR_OF_DAY) < 10){
            deviceName += "0"+calendar.get(Calendar.HOUR_OF_DAY);
        } else {
            deviceName += calendar.get(Calendar.HOUR_OF_DAY);
        }
        if(calendar.get(Calendar.MINUTE) < 10){
            deviceName += "0"+calendar.get(Calendar.MINUTE);
        } else {
            deviceName += calendar.get(Calendar.MINUTE);
        }
        if(calendar.get(Calendar.SECOND) < 10){
            deviceName += "0"+calendar.get(Calendar.SECOND)+"Z.csv";
        } else {
            deviceName += calendar.get(Calendar.SECOND)+"Z.csv";
        }

        Log.i("file","Created");
        return deviceName;
    }

    private String buildChannel2FileName(){
        // Same layout as buildChannel1FileName with "Channel 2" in the suffix and fallback, so a
        // pair started together differs only by channel.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String deviceName;
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
            deviceName = connectionManager.deviceProperties.get("DEVICE_NAME").toString();

        } else {
            deviceName = "DT336 - Channel 2 Input";
        }
        // The fallback is stripped too, so it loses its spaces and hyphen before the suffix is
        // added.
        deviceName = deviceName.replaceAll("[^A-Za-z0-9]", "");
        Log.i("device",String.valueOf(connectionManager.deviceProperties.get("DEVICE_NAME")));
        deviceName += "_Channel 2 Input";

        deviceName += "_"+String.valueOf(calendar.get(Calendar.YEAR));
        // Each field below 10 gets a leading zero, keeping the timestamp at a fixed width of 15
        // characters between "_" and "Z".
        if(calendar.get(Calendar.MONTH)+1 < 10){
            deviceName += "0"+String.valueOf(calendar.get(Calendar.MONTH)+1);
        } else {
            deviceName += String.valueOf(calendar.get(Calendar.MONTH)+1);
        }
        if(calendar.get(Calendar.DATE) < 10){
            deviceName += "0"+String.valueOf(calendar.get(Calendar.DATE))+"T";
        } else {
            deviceName += String.valueOf(calendar.get(Calendar.DATE))+"T";
        }
        if(calendar.get(Calendar.HOUR_OF_DAY) < 10){
            deviceName += "0"+calendar.get(Calendar.HOUR_OF_DAY);
        } else {
            deviceName += calendar.get(Calendar.HOUR_OF_DAY);
        }
        if(calendar.get(Calendar.MINUTE) < 10){
            deviceName += "0"+calendar.get(Calendar.MINUTE);
        } else {
            deviceName += calendar.get(Calendar.MINUTE);
        }
        if(calendar.get(Calendar.SECOND) < 10){
            deviceName += "0"+calendar.get(Calendar.SECOND)+"Z.csv";
        } else {
            deviceName += calendar.get(Calendar.SECOND)+"Z.csv";
        }

        Log.i("file","Created");
        return deviceName;
    }
}
