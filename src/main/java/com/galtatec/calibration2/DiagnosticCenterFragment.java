/*
 * Shows live readings from the connected device, either as one large value or as a scrolling point
 * graph, and can log graph samples to a CSV file that can then be shared. Device settings come
 * from the application's ConnectionManager property map: applySettings copies them into fields and
 * labels, and setupPollingView rebuilds the display area for the chosen polling type. The start
 * button posts pollRunnable on a Handler, and each run reads one sample, shows or records it, and
 * posts itself again. The record checkbox also holds the recording state: ticked and not clickable
 * means the CSV file is open. onCreate must run before onCreateView, because it sets
 * connectionManager and dataSeries.
 */
package com.galtatec.calibration2;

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
     * Static, so every instance of this fragment shares it; each sample that pollRunnable shows or
     * records comes from it.
     */
    private static final SensorConfig sampleSource = new SensorConfig();
    private ConnectionManager connectionManager = null;
    /**
     * pollRunnable posts itself again through this Handler, so removeCallbacks(pollRunnable) on it
     * is what stops polling.
     */
    private final Handler pollHandler = new Handler();
    /**
     * These index string arrays: inputType into Input_Type_TTx34, pollingType into Polling_Type (0
     * value, 1 graph), tempUnit into Poll_Units_TTx3x.
     */
    private short inputType = 0;
    private short pollingType = 0;
    private short tempUnit = 0;
    private boolean polling = false;
    /**
     * Poll interval limits in milliseconds (100 to 60000); an empty interval field is also filled
     * with minPollFreq.
     */
    private int minPollFreq = 100;
    private int maxPollFreq = 60000;
    /**
     * Scratch holder for whichever string array was loaded last; applySettings and pollRunnable
     * both overwrite it.
     */
    private String[] optionLabels;

    private ImageButton shareButton;

    private CheckBox recordCheckBox;
    /**
     * storageGranted caches hasStoragePermission(); recordRequested remembers that the user ticked
     * the box, so applySettings can tick it again once permission is granted.
     */
    private boolean storageGranted = false;
    private boolean recordRequested = false;

    /**
     * csvWriter stays open from a recorded start until Clear Data, onPause or a write failure;
     * csvFile is kept after that for the share button.
     */
    private FileWriter csvWriter;
    private File csvFile;
    /**
     * Builds NAME_YYYYMMDDTHHMMSSZ.csv from the device name and the current UTC time. Every
     * date and time field is zero-padded to two digits, and the year has four. With no DEVICE_NAME
     * the prefix falls back to "TT334".
     */
    private String buildCsvFileName()
    {
        String fileName = "";
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String header;

        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
            header = connectionManager.deviceProperties.get("DEVICE_NAME").toString();
        }
        else
        {
            header = "TT334";
        }

        // Strips every character that is not an ASCII letter or digit, so a device name such as
        // "Probe #2" becomes "Probe2".
        header = header.replaceAll("[^A-Za-z0-9]","");
        Log.i("device", String.valueOf(connectionManager.deviceProperties.get("DEVICE_NAME")));
        fileName = fileName + header;
        fileName = fileName + "_" + String.valueOf(cal.get(Calendar.YEAR));
        // Calendar.MONTH counts from zero, hence the +1: month index 2 is written as "03".
        if ((cal.get((Calendar.MONTH))+1) < 10)
        {
            fileName = fileName + "0" + String.valueOf(cal.get(Calendar.MONTH)+1);
        }
        else
        {
            fileName = fileName + String.valueOf(cal.get(Calendar.MONTH)+1);
        }
        if ((cal.get((Calendar.DAY_OF_MONTH))) < 10)
        {
            fileName = fileName + "0" + String.valueOf(cal.get(Calendar.DAY_OF_MONTH))+"T";
        }
        else
        {
            fileName = fileName + String.valueOf(cal.get(Calendar.DAY_OF_MONTH))+"T";
        }
        // The hour uses the 24-hour field, so 7 p.m. is written as "19" and 7 a.m. as "07".
        if ((cal.get((Calendar.HOUR_OF_DAY))) < 10)
        {
            fileName = fileName + "0" + cal.get(Calendar.HOUR_OF_DAY);
        }
        else
        {
            fileName = fileName + cal.get(Calendar.HOUR_OF_DAY);
        }
        if ((cal.get((Calendar.MINUTE))) < 10)
        {
            fileName = fileName + "0" + cal.get(Calendar.MINUTE);
        }
        else
        {
            fileName = fileName + cal.get(Calendar.MINUTE);
        }
        if ((cal.get((Calendar.SECOND))) < 10)
        {
            fileName = fileName + "0" + cal.get(Calendar.SECOND)+"Z.csv";
        }
        else
        {
            fileName = fileName + cal.get(Calendar.SECOND)+"Z.csv";
        }

        Log.i("file", "Created");
        return fileName;
    }

    /**
     * Copies INPUT_TYPE, TEMPERATURE_UNIT and POLLING_TYPE from the property map into fields. The
     * casts need those entries stored as Short values, as onCreate and onActivityResult store
     * them. It then resets the start button label and the polling flag, and refreshes the two
     * label views.
     */
    private void applySettings(View view) {
        inputType = (short) connectionManager.deviceProperties.get("INPUT_TYPE");
        tempUnit = (short) connectionManager.deviceProperties.get("TEMPERATURE_UNIT");
        pollingType = (short) connectionManager.deviceProperties.get("POLLING_TYPE");
        polling = false;
        Resources res = getResources();

        Button startPoll = (Button) view.findViewById(R.id.Start_Polling);
        startPoll.setText("START POLLING");
        // valueView exists only after setupPollingView has built value mode, hence the null check.
        if ( (pollingType == 0) && valueView != null){
            valueView.setText("");
        }

        optionLabels = res.getStringArray(R.array.Input_Type_TTx34);
        TextView inputText = (TextView) view.findViewById(R.id.TestInputType);
        // The stored input type is used directly as an array index, so it must lie within
        // Input_Type_TTx34.
        inputText.setText(optionLabels[inputType]);

        optionLabels = res.getStringArray(R.array.Polling_Type);
        TextView indicatorText = (TextView) view.findViewById(R.id.Indicator_TextView);
        indicatorText.setText(optionLabels[pollingType]);

        // Checked again on each call, because permission may have been granted since the record
        // box was tapped.
        storageGranted = hasStoragePermission();

        if (recordRequested && storageGranted) {
            recordCheckBox.setChecked(true);
        }
    }

    /**
     * Gives press feedback: the background turns light blue on down and back to white on up, on
     * moving out, or on cancel. Returns true only for a release inside the view, so dragging off
     * and lifting is not a click. The bounds are in parent coordinates, so the touch point, which
     * is relative to the view, is shifted by left and top first. For a view at left 50 with width
     * 100, an up at x=30 tests 80, which lies inside 50..150.
     */
    private boolean handleTouchHighlight(View v, MotionEvent event) {
        boolean released = false;
        int action = event.getActionMasked();
        Rect bounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
                v.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                v.setBackgroundColor(0xFFFFFFFF);
                released = bounds.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (!bounds.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                    v.setBackgroundColor(0xFFFFFFFF);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                v.setBackgroundColor(0xFFFFFFFF);
                break;
        }

        return released;
    }

    private ValueTextView valueView;
    private com.jjoe64.graphview.GraphView graphView;
    private com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint> dataSeries;
    /**
     * X coordinate of the last plotted point, in seconds. Clear Data sets it to minus one
     * interval, so the first sample is plotted at 0.
     */
    private double elapsedSeconds;

    private EditText pollFrequencyInput;

    /**
     * Empties the display area and builds either the big value text (type 0) or a new GraphView
     * (type 1); any other type leaves the area empty. Every new graph reuses the same dataSeries,
     * so points survive rebuilds until Clear Data resets the series.
     */
    private void setupPollingView(View view) {
        Resources res = getResources();
        LinearLayout graphHolder =  (LinearLayout) view.findViewById(R.id.GraphArea);
        Button clearData = (Button) view.findViewById(R.id.Clear_Data);
        Button startPoll = (Button) view.findViewById(R.id.Start_Polling);
        startPoll.setText("START POLLING");

        graphHolder.removeAllViews();

        switch (pollingType) {
            case 0: //value
                Typeface font =  Typeface.createFromAsset(res.getAssets(), "fonts/FUTURAM.TTF");
                valueView = new ValueTextView(getActivity());
                valueView.setMaxLines(1);
                valueView.setTypeface(font);
                valueView.setTextColor(Color.parseColor("#56AACF"));
                valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
                valueView.setGravity(Gravity.CENTER_HORIZONTAL);
                valueView.setBackgroundColor(Color.WHITE);
                valueView.setText("");

                graphHolder.addView(valueView);

                // Value mode unlocks the interval field, which start polling disables.
                pollFrequencyInput.setEnabled(true);
                pollFrequencyInput.setAlpha(1.0F);
                break;
            case 1: //graph
                graphView = new com.jjoe64.graphview.GraphView(getActivity());

                if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
                    graphView.setTitle(connectionManager.deviceProperties.get("DEVICE_NAME") + " Polling Graph");
                }
                else
                {
                    graphView.setTitle("TT334 Polling Graph");
                }

                // 0 is a fully transparent colour, so the graph shows the layout behind it.
                graphView.getViewport().setBackgroundColor(0);

                NumberFormat format = NumberFormat.getInstance();
                format.setMinimumFractionDigits(1);

                // Forces exactly three integer and three fraction digits: 5.5 is shown as
                // "005.500".
                NumberFormat evenFormat = NumberFormat.getInstance();
                evenFormat.setMinimumIntegerDigits(3);
                evenFormat.setMaximumIntegerDigits(3);
                evenFormat.setMinimumFractionDigits(3);
                evenFormat.setMaximumFractionDigits(3);

                // The first formatter is used for the x-axis labels and the second for the y-axis
                // labels.
                graphView.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(format, evenFormat));

                graphView.addSeries(dataSeries);

                graphView.getViewport().setXAxisBoundsManual(true);
                graphView.getViewport().setMinX(0.0);
                // Fills an empty field before parsing, since parseDouble rejects an empty string.
                if (pollFrequencyInput.getText().toString().trim().isEmpty()) {
                    pollFrequencyInput.setText(String.valueOf(minPollFreq));
                }
                // Passes the interval divided by 100, which is ten poll intervals in seconds: 500
                // ms gives 5.0.
                graphView.getViewport().setMaxX(Double.parseDouble(pollFrequencyInput.getText().toString()) / 100.0);
                // Lets the user pan and pinch-zoom the graph beyond the initial x range.
                graphView.getViewport().setScrollable(true);
                graphView.getViewport().setScalable(true);

                graphView.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
                graphView.getGridLabelRenderer().setNumHorizontalLabels(5);
                graphView.getGridLabelRenderer().setNumVerticalLabels(6);

                graphHolder.addView(graphView);

                // Clear Data and the record box are unlocked only in graph mode; only graph mode
                // records samples.
                clearData.setAlpha(1.0F);
                clearData.setClickable(true);

                recordCheckBox.setAlpha(1.0F);
                recordCheckBox.setClickable(true);
                break;
        }
    }

    /**
     * Each run reads one sample, then either shows it with a unit or appends it to the graph (and
     * to the CSV file if the box is ticked). It then posts itself again after the interval in the
     * field. The field is disabled while polling, so the interval stays fixed for a run.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            float temperature = sampleSource.readTemperature();
            String valueText;

            switch (pollingType){
                case 0:
                    Resources res = getResources();
                    optionLabels = res.getStringArray(R.array.Poll_Units_TTx3x);
                    valueText = String.format(Locale.getDefault(), "%.2f", temperature);
                    // The unit comes from INPUT_TYPE, read again from the map on each run: 0 adds
                    // a percent sign, 1 the temperature unit chosen by tempUnit, 2 ohms. Any other
                    // value leaves the earlier text in place.
                    switch((short) connectionManager.deviceProperties.get("INPUT_TYPE")) {
                        case 0:
                            valueView.setText(valueText + res.getString(R.string.Unit_Percent));
                            break;
                        case 1:
                            valueView.setText(valueText + optionLabels[tempUnit]);
                            break;
                        case 2:
                            valueView.setText(valueText + res.getString(R.string.Unit_Ohms));
                            break;
                    }
                    valueView.refresh();
                    break;
                case 1:
                    // Advances time by one interval in seconds: a 500 ms interval adds 0.5.
                    elapsedSeconds += (Double.parseDouble(pollFrequencyInput.getText().toString()) / 1000.0);

                    // Scrolls to the newest point and keeps at most 5000 points, dropping the
                    // oldest past that.
                    dataSeries.appendData(new com.jjoe64.graphview.series.DataPoint(elapsedSeconds, temperature), true, 5000);
                    if(recordCheckBox.isChecked()) {
                        try{
                            // Locale.US keeps a decimal point, so the comma only separates the
                            // columns: a line looks like "1.5,23.4".
                            csvWriter.write(String.format(Locale.US, "%.1f", elapsedSeconds)+","+String.valueOf(temperature)+"\n");
                            Log.i("data","written");
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.i("write", "failed");
                            // A failed write abandons recording: the request flag and the tick are
                            // cleared, keep-screen-on is released and the writer is closed.
                            // Polling itself goes on.
                            recordRequested = false;
                            recordCheckBox.setChecked(false);
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            try {
                                csvWriter.close();
                            } catch (IOException closeError) {
                                closeError.printStackTrace();
                            }
                        }
                    }
                    break;
            }

            // Reschedules the next run; removeCallbacks elsewhere cancels this pending post.
            pollHandler.postDelayed(this, Long.parseLong(pollFrequencyInput.getText().toString()));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needs connectionManager, which onCreate sets. applySettings runs only when a device name
        // is known, but the display is built either way.
        View view = inflater.inflate(R.layout.fragment_diagnostic_center, container, false);

        recordCheckBox = (CheckBox) view.findViewById(R.id.record);
        shareButton = (ImageButton) view.findViewById(R.id.shareButton);
        final Button clearData = (Button) view.findViewById(R.id.Clear_Data);
        pollFrequencyInput = (EditText) view.findViewById(R.id.pollFreq);

        // Sharing stays off until Clear Data saves a recording.
        shareButton.setAlpha(0.5F);
        shareButton.setClickable(false);
        shareButton.setEnabled(false);

        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
            applySettings(view);
        }
        setupPollingView(view);

        view.findViewById(R.id.pollFreq).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                // clamp to the allowed range and round down to a multiple of 100 ms
                if (pollFrequencyInput.getText().toString().trim().isEmpty()) {
                    pollFrequencyInput.setText(String.valueOf(minPollFreq));
                }
                if ( Double.parseDouble(pollFrequencyInput.getText().toString()) < minPollFreq ){
                    pollFrequencyInput.setText(String.valueOf(minPollFreq));
                }
                if ( Double.parseDouble(pollFrequencyInput.getText().toString()) > maxPollFreq ){
                    pollFrequencyInput.setText(String.valueOf(maxPollFreq));
                }
                Long tempLong = 0L;
                tempLong = (long) Double.parseDouble(pollFrequencyInput.getText().toString());
                // Integer division rounds down to whole hundreds after the clamp: 1234 becomes
                // 1200, 50 becomes 100, 70000 becomes 60000.
                tempLong = (tempLong / 100) * 100;
                pollFrequencyInput.setText(tempLong.toString());

            }
        });

        view.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                Uri data = Uri.fromFile(csvFile);
                // Above API 23 the file goes out as a FileProvider content URI, whose authority
                // must match a provider declared in the manifest. Older versions pass a plain file
                // URI.
                if (Build.VERSION.SDK_INT > 23) {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "com.galtatec.file.provider",csvFile));
                }
                else
                {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, data);
                }
                startActivity(Intent.createChooser(shareIntent, "Send eMail.."));
            }
        });

        // checks if the permission has been granted and sets up the check boxes for textfile creation
        view.findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The tick is recorded first, so that if permission comes later, applySettings can
                // tick the box again.
                storageGranted=hasStoragePermission();
                if (recordCheckBox.isChecked()) {
                    recordRequested = true;
                    
                }
                else
                {
                    recordRequested = false;
                }

                // Without permission the tick is undone, a dialog explains why, and dismissing it
                // asks for the storage permission with request code 1.
                if (!storageGranted){
                    recordCheckBox.setChecked(false);
                    AlertDialog.Builder info = new AlertDialog.Builder(getActivity());
                    info.setTitle("This app needs storage access");
                    info.setMessage("Storage permission is necessary to save the input data.");
                    info.setPositiveButton(android.R.string.ok, null);
                    info.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @TargetApi(23)
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        }
                    });
                    info.show();
                }
                applySettings(getView());
            }
        });



        view.findViewById(R.id.Indicator_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Opens the option list only for a release inside the button, with the current
                // type preselected. Request code 6 is the one onActivityResult checks. It always
                // returns true, so the view consumes the whole gesture.
                if (handleTouchHighlight(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(),ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Polling_Type);
                    intent.putExtra("SelectedItem", (int)pollingType );
                    intent.putExtra("Header", "Indicator Options");
                    startActivityForResult(intent, 6);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);

                }
                return true;
            }
        });

        final Button startPoll = (Button) view.findViewById(R.id.Start_Polling);

        view.findViewById(R.id.Start_Polling).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareButton.setAlpha(0.5F);
                shareButton.setClickable(false);
                shareButton.setEnabled(false);

                // Stopping does not close the CSV file. A ticked box that is no longer clickable
                // marks an open recording, and Clear Data and onPause() close the file only in that
                // state.
                if (polling) {
                    pollHandler.removeCallbacks(pollRunnable);
                    startPoll.setText("START POLLING");
                    polling = false;
                    valueView.setText("");
                    pollFrequencyInput.setEnabled(true);
                    pollFrequencyInput.setAlpha(1.0F);
                    if(recordCheckBox.isChecked()){
                        recordCheckBox.setAlpha(0.5F);
                        recordCheckBox.setClickable(false);
                    }
                    else{
                        recordCheckBox.setAlpha(1.0F);
                        recordCheckBox.setClickable(true);
                    }
                } else {
                    // A new file is opened only when the box is ticked and still clickable. After
                    // a stop with a ticked box, the box is locked, so starting again keeps writing
                    // to the same open file.
                    if ( recordCheckBox.isClickable() && recordCheckBox.isChecked() ){
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        clearData.setText("SAVE & CLEAR");
                        Log.i("file", "Starting");
                        String fileName = buildCsvFileName();
                        Log.i("filename", fileName);

                        Environment.getExternalStoragePublicDirectory("DataLogs").mkdir();
                        // The file goes in the public DataLogs folder, named by buildCsvFileName;
                        // FileWriter creates it or truncates it.
                        csvFile = new File(Environment.getExternalStoragePublicDirectory("DataLogs"), fileName);
                            try {
                                Environment.getExternalStoragePublicDirectory("DataLogs").mkdir();
                                csvWriter = new FileWriter(csvFile);
                                Log.i("file","started");
                            } catch (IOException e) {
                                e.printStackTrace();
                                recordCheckBox.setChecked(false);
                                recordRequested = false;
                                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                clearData.setText("CLEAR DATA");
                            }
                    }

                    // Same clamp and rounding as the focus listener, since the field may not have
                    // lost focus before this tap.
                    if (pollFrequencyInput.getText().toString().trim().isEmpty()) {
                        pollFrequencyInput.setText(String.valueOf(minPollFreq));
                    }
                    if ( Double.parseDouble(pollFrequencyInput.getText().toString()) < minPollFreq ){
                        pollFrequencyInput.setText(String.valueOf(minPollFreq));
                    }
                    if ( Double.parseDouble(pollFrequencyInput.getText().toString()) > maxPollFreq ){
                        pollFrequencyInput.setText(String.valueOf(maxPollFreq));
                    }
                    Long tempLong = 0L;
                    tempLong = (long) Double.parseDouble(pollFrequencyInput.getText().toString());
                    tempLong = (tempLong / 100) * 100;
                    pollFrequencyInput.setText(tempLong.toString());

                    // An enabled field means a rebuild, so the graph's x range follows the
                    // interval just clamped; a disabled field keeps the current view.
                    if (pollFrequencyInput.isEnabled()) {
                        setupPollingView(getView());
                    }

                    pollFrequencyInput.setEnabled(false);
                    pollFrequencyInput.setAlpha(0.5F);

                    // The first sample comes one interval after the tap, not at once.
                    pollHandler.postDelayed(pollRunnable, Long.parseLong(pollFrequencyInput.getText().toString()));
                    startPoll.setText("STOP POLLING");
                    polling = true;

                    // Locking the box during polling is what marks an open recording, together
                    // with the tick.
                    recordCheckBox.setAlpha(0.5F);
                    recordCheckBox.setClickable(false);
                }
            }
        });

        view.findViewById(R.id.Clear_Data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empties the shared series, closes an open recording, stops polling and rebuilds
                // the display.
                dataSeries.resetData(new com.jjoe64.graphview.series.DataPoint[0]);
                clearData.setText("CLEAR DATA");

                // This is the same test as in onPause(): only an open recording is closed, and only then
                // is sharing of the saved file enabled.
                if ((recordCheckBox.isChecked()) && !recordCheckBox.isClickable() ) {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    try
                    {
                        csvWriter.close();
                        // A media scan makes the new file visible to other apps and to USB file
                        // browsing; the callback only logs.
                        MediaScannerConnection.scanFile(ActivityMain.getAppContext(),new String[] {csvFile.toString()}, null,new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                Log.i("ExternalStorage", "-> uri=" + uri);
                            }
                        });
                        Toast.makeText(getView().getContext(), "Data Saved. Touch share to send.", Toast.LENGTH_LONG).show();
                    }
                    catch (IOException e){
                        e.printStackTrace();
                    }

                    // Unlocks the box but leaves it ticked, so the next start opens a new file.
                    // Sharing is enabled for the file just closed.
                    recordCheckBox.setAlpha(1.0F);
                    recordCheckBox.setClickable(true);

                    shareButton.setAlpha(1.0F);
                    shareButton.setClickable(true);
                    shareButton.setEnabled(true);
                }

                pollFrequencyInput.setEnabled(true);
                pollFrequencyInput.setAlpha(1.0F);
                if (pollFrequencyInput.getText().toString().trim().isEmpty()) {
                    pollFrequencyInput.setText(String.valueOf(minPollFreq));
                }

                pollHandler.removeCallbacks(pollRunnable);
                polling = false;

                setupPollingView(getView());
                // Sets the time to minus one interval: with 500 ms it becomes -0.5, and the first
                // run adds 0.5, so the first point lands at 0.0.
                elapsedSeconds = -((Double.parseDouble(pollFrequencyInput.getText().toString())) / 1000.0);

            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 6 comes from the indicator button; a missing extra falls back to 0, value
        // mode.
        if (resultCode == Activity.RESULT_OK && requestCode == 6) {
            pollingType = (short) data.getIntExtra("ReturnSelected", 0);
            // Written back to the map because applySettings reloads pollingType from POLLING_TYPE;
            // without this the choice would be overwritten.
            connectionManager.deviceProperties.put("POLLING_TYPE", pollingType);
            applySettings(getView());
            setupPollingView(getView());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The application object is the ConnectionManager, whose property map holds every device
        // setting read here.
        connectionManager = (ConnectionManager) getActivity().getApplication();

        // Seeds POLLING_TYPE with 0, the field's initial value, so a newly created fragment starts
        // in value mode.
        connectionManager.deviceProperties.put("POLLING_TYPE", pollingType);

        // One series for the fragment's lifetime; each graph built by setupPollingView shows this
        // same object.
        dataSeries = new com.jjoe64.graphview.series.PointsGraphSeries<>(new com.jjoe64.graphview.series.DataPoint[0]);
    }

    /**
     * Storage is a runtime permission from API 23; earlier versions grant it at install, so they
     * return true.
     */
    public boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hides the soft keyboard once the activity exists, so the interval field does not open it
        // at start.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // When the fragment is hidden while resumed, polling stops and labels reset. An open CSV
        // file is left open here; Clear Data or onPause closes it.
        if (isResumed() && (!isVisibleToUser)) {
            pollHandler.removeCallbacks(pollRunnable);
            polling = false;
            applySettings(getView());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The display is rebuilt first. Without a device name the user is sent up to the parent
        // screen; otherwise the settings are loaded again.
        setupPollingView(getView());

        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null ){
            NavUtils.navigateUpFromSameTask(getActivity());
        }
        else {
            applySettings(getView());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Same test as Clear Data: only an open recording is closed and scanned. Unlike Clear
        // Data, the box stays locked and sharing stays off.
        if ((recordCheckBox.isChecked()) && !recordCheckBox.isClickable() ) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try
            {
                csvWriter.close();
                MediaScannerConnection.scanFile(ActivityMain.getAppContext(),new String[] {csvFile.toString()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                });
                Toast.makeText(getView().getContext(), "Data Saved", Toast.LENGTH_SHORT).show();
            }
            catch (IOException e){
                e.printStackTrace();
            }
        }

        // Polling always stops on pause, with or without a recording.
        pollHandler.removeCallbacks(pollRunnable);
        polling = false;
    }
}
