/*
 * Polls a connected device on a repeating Handler timer and shows each reading either as large
 * text or as points on a scrolling graph; in graph mode it can also append readings to a CSV file
 * on external storage, which can then be shared. Input type, unit, polling type and device name
 * come from the shared deviceProperties map held by ConnectionManager: refreshViews copies them
 * into fields, and setupGraphArea rebuilds the display area for the current polling type. The
 * Start button checks the poll interval, opens the CSV writer if recording is checked, and posts
 * pollRunnable, which re-posts itself until Stop, Clear, pause or hiding removes it. Clear and
 * onPause close the writer and pass the file to the media scanner. onCreate must run before the
 * views are built, because it sets connection and series, which they use.
 */
package com.galtatec.calibration33;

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

/**
 * Diagnostic center fragment: polls the device, shows or graphs the readings and can record them to a CSV file.
 * Utilizes a slide in subpage for selection modes.
 */
public class DiagnosticCenterFragment extends Fragment {

    /**
     * Static, so every instance of this fragment shares one reader; readTemperature supplies each
     * polled value.
     */
    private final static TransmitterConfig reader = new TransmitterConfig();
    /**
     * Scratch array, overwritten with whichever string array was last loaded by refreshViews or
     * the poll loop.
     */
    private String[] units;
    /**
     * Assigned in onCreate from the Application object; its deviceProperties map carries
     * INPUT_TYPE, TEMPERATURE_UNIT, POLLING_TYPE and DEVICE_NAME.
     */
    private ConnectionManager connection = null;
    private ValueTextView valueView;
    private EditText pollFreqInput;
    private com.jjoe64.graphview.GraphView graph;
    /**
     * Created with no looper argument, so it is bound to the thread that constructs the fragment,
     * and posted polls run there and can update views.
     */
    private final Handler handler = new Handler();
    /**
     * Index into the Input_Type_TTx34 array; a value outside that array's range makes refreshViews
     * throw.
     */
    private short inputType = 0;
    /**
     * 0 shows the reading as text, 1 plots it on the graph; it also indexes the Polling_Type
     * array.
     */
    private short pollingType = 0;
    private short temperatureUnit = 0;
    private CheckBox recordCheck;
    private ImageButton shareButton;
    /**
     * Open from a Start with recording checked until Clear, onPause or a write failure closes it.
     */
    private FileWriter csvWriter;
    private File csvFile;
    //For trying to keep graph and recording times accurate.
    private double elapsedSeconds;
    /**
     * Built once in onCreate and added to every new GraphView, so points survive a graph rebuild
     * until Clear resets them.
     */
    private com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint> series;
    private boolean polling = false;
    /**
     * Bounds in milliseconds for the poll interval field; 100 is also the step used when rounding.
     */
    private int minPollMs = 100;
    private int maxPollMs = 60000;
    private boolean hasStoragePermission = false;
    /**
     * Remembers that the user ticked record, so refreshViews can tick the box again once storage
     * permission is found.
     */
    private boolean recordRequested = false;

    //Polls the device, shows or records the reading and schedules the next poll
    private final Runnable pollRunnable = new Runnable() {
        // Called first after one interval and then after each following interval, since every run
        // ends by posting itself again.
        @Override
        public void run() {
            //Read
            float dataReadout = reader.readTemperature();

            //Display based on polling type
            switch (pollingType) {
                // Text mode: the label is picked by INPUT_TYPE, 0 giving percent, 1 the
                // temperature unit at index temperatureUnit, 2 ohms.
                case 0:
                    Resources resources = getResources();
                    String decimalOnly = String.format(Locale.getDefault(), "%.2f", dataReadout);
                    units = resources.getStringArray(R.array.Poll_Units_TTx3x);
                    // The bare number set here stays on screen when INPUT_TYPE matches no case.
                    valueView.setText(decimalOnly);
                    // The map value must be a boxed Short for this cast; it is unboxed for the
                    // switch.
                    switch ((Short) connection.deviceProperties.get("INPUT_TYPE")) {
                        case 0:
                            valueView.setText(decimalOnly + resources.getString(R.string.Unit_Percent));
                            break;
                        case 1:
                            valueView.setText(decimalOnly + units[temperatureUnit]);
                            break;
                        case 2:
                            valueView.setText(decimalOnly + resources.getString(R.string.Unit_Ohms));
                            break;
                        default:
                            break;
                    }
                    valueView.refresh();
                    break;
                case 1:
                    // With the field at "500", each poll adds 0.5 s, so after Clear the points
                    // fall at 0.0, 0.5, 1.0 and so on.
                    elapsedSeconds += Double.parseDouble(pollFreqInput.getText().toString())/1000;
                    // scrollToEnd true keeps the newest point in view; once the series holds 5000
                    // points, the oldest are dropped as new ones arrive.
                    series.appendData(new com.jjoe64.graphview.series.DataPoint(elapsedSeconds, dataReadout), true, 5000);
                    if (recordCheck.isChecked()) {
                        try {
                            // One line per poll, such as "12.5,23.4"; Locale.US keeps a dot as the
                            // decimal mark so it cannot clash with the comma separator.
                            csvWriter.write(String.format(Locale.US, "%.1f",elapsedSeconds) + "," + String.valueOf(dataReadout) + "\n");
                            Log.i("data","written");
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.i("write","failed");
                            recordRequested = false;
                            recordCheck.setChecked(false);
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

            // Reads the interval again on each run; the field is disabled while polling, so the
            // delay stays fixed, and removeCallbacks breaks the chain.
            handler.postDelayed(this, Long.parseLong(pollFreqInput.getText().toString()));
        }
    };

    /**
     * Builds the CSV name from the device name and the current UTC time; used only when Start
     * opens a new recording.
     */
    private String buildFileName() {
        Calendar dateTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        // Create a file name for the current activity
        String filename;
        String devName;
        if (connection.deviceProperties.get("DEVICE_NAME") != null){
            devName = (connection.deviceProperties.get("DEVICE_NAME").toString());
        }
        else {
            // Fallback name when the device reports none.
            devName = "TT234";
        }
        // Strips every character that is not an ASCII letter or digit, so "TT-2 A" becomes "TT2A"
        // and the name is safe in a path.
        devName = devName.replaceAll("[^A-Za-z0-9]","");
        Log.i("device", String.valueOf(connection.deviceProperties.get("DEVICE_NAME")));
        // Builds name_YYYYMMDDTHHMMSSZ.csv from the UTC clock. Each field below 10 is
        // zero-padded to two digits, so names sort by time.
        filename = devName + "_" + String.valueOf(dateTime.get(Calendar.YEAR));

        // Calendar.MONTH counts from 0, hence the +1: a raw value of 2 is written as "03".
        if ((dateTime.get(Calendar.MONTH) + 1) < 10) {
            filename = filename + "0" + String.valueOf(dateTime.get(Calendar.MONTH) + 1);
        } else {
            filename = filename + String.valueOf(dateTime.get(Calendar.MONTH) + 1);
        }

        if ((dateTime.get(Calendar.DAY_OF_MONTH) < 10)) {
            filename = filename + "0" + String.valueOf(dateTime.get(Calendar.DAY_OF_MONTH)) + "T";
        } else {
            filename = filename + String.valueOf(dateTime.get(Calendar.DAY_OF_MONTH)) + "T";
        }

        if ((dateTime.get(Calendar.HOUR_OF_DAY) < 10)) {
            filename = filename + "0" + dateTime.get(Calendar.HOUR_OF_DAY);
        } else {
            filename = filename + dateTime.get(Calendar.HOUR_OF_DAY);
        }

        if ((dateTime.get(Calendar.MINUTE) < 10)) {
            filename = filename + "0" + dateTime.get(Calendar.MINUTE);
        } else {
            filename = filename + dateTime.get(Calendar.MINUTE);
        }

        if ((dateTime.get(Calendar.SECOND) < 10)) {
            // The seconds field closes the timestamp with the Z suffix and the .csv extension.
            filename = filename + "0" + dateTime.get(Calendar.SECOND) + "Z" + ".csv";
        } else {
            filename = filename + dateTime.get(Calendar.SECOND) + "Z" + ".csv";
        }

        Log.i("file", "Created");
        return  filename;
    }

    /**
     * Copies the device properties into fields and resets the polling label and flag; it does not
     * remove a posted poll, so callers that stop polling also call handler.removeCallbacks.
     */
    private void refreshViews(View v) {
        // Each of these properties must be present as a Short, or the cast throws.
        inputType = (short) connection.deviceProperties.get("INPUT_TYPE");
        temperatureUnit = (short) connection.deviceProperties.get("TEMPERATURE_UNIT");
        pollingType = (short) connection.deviceProperties.get("POLLING_TYPE");
        polling = false;

        Resources resources = getResources();
        Button pollButton = (Button) v.findViewById(R.id.Start_Polling);
        pollButton.setText("START POLLING");
        // Only text mode clears the value display; a graph keeps its points.
        if (pollingType == 0) {
            if (valueView != null) {
                valueView.setText("");
            }
        }

        units = resources.getStringArray(R.array.Input_Type_TTx34);
        TextView inputTypeText = (TextView) v.findViewById(R.id.TestInputType);
        inputTypeText.setText(units[inputType]);

        units = resources.getStringArray(R.array.Polling_Type);
        TextView pollingTypeText = (TextView) v.findViewById(R.id.Indicator_TextView);
        pollingTypeText.setText(units[pollingType]);

        // Permission is checked again on every refresh, so a grant made in the system dialog is
        // picked up when onResume refreshes.
        hasStoragePermission = hasStoragePermission();
        if (recordRequested && hasStoragePermission) {
            recordCheck.setChecked(true);
        }
    }

    /**
     * Touch highlighting for the buttons. Returns true when the touch is released inside the view.
     */
    private boolean handleTouchHighlight(View v, MotionEvent event) {
        // Reports a click only when the finger lifts inside the view, so dragging off a button
        // cancels it.
        boolean isButtonTouched = false;
        int action = event.getActionMasked();
        // r is in parent coordinates, while event X and Y are relative to the view; adding left
        // and top converts them, so a view at left 100 touched at x 30 tests point 130.
        Rect r = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                v.setBackgroundColor(0xFF33CCFF);
                break;

            // A second finger lifting only removes the highlight and never counts as a click.
            case MotionEvent.ACTION_POINTER_UP:
                v.setBackgroundColor(Color.WHITE);
                break;

            case MotionEvent.ACTION_UP:
                v.setBackgroundColor(Color.WHITE);
                isButtonTouched = r.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY());
                break;

            case MotionEvent.ACTION_MOVE:
                // Sliding out removes the highlight; sliding back in does not restore it.
                if (!r.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))
                {
                    v.setBackgroundColor(Color.WHITE);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                v.setBackgroundColor(Color.WHITE);
                break;

            default:
                break;
        }
        return isButtonTouched;
    }

    /**
     * Empties the GraphArea container and fills it with a text view or a graph, as pollingType
     * selects; any other value leaves the area empty.
     */
    private void setupGraphArea(View v) {
        Resources resources = getResources();
        LinearLayout ll = (LinearLayout) v.findViewById(R.id.GraphArea);
        Button clearButton = (Button) v.findViewById(R.id.Clear_Data);
        Button pollButton = (Button) v.findViewById(R.id.Start_Polling);
        pollButton.setText("START POLLING");
        ll.removeAllViews();
        switch (pollingType) {
            // Text mode builds a new ValueTextView each time, so the field always points to the
            // view on screen.
            case 0:
                Typeface typeface = Typeface.createFromAsset(resources.getAssets(), "fonts/FUTURAM.TTF");

                valueView = new ValueTextView(getActivity());
                valueView.setMaxLines(1);
                valueView.setTypeface(typeface);
                valueView.setTextColor(Color.parseColor("#56AACF"));
                valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
                valueView.setGravity(Gravity.CENTER_HORIZONTAL);
                valueView.setBackgroundColor(Color.WHITE);
                valueView.setText("");

                ll.addView(valueView);
                pollFreqInput.setEnabled(true);
                pollFreqInput.setAlpha(1.0f);
                break;
            // Graph mode builds a new GraphView, but it reuses the shared series so earlier points
            // reappear.
            case 1:
                graph = new com.jjoe64.graphview.GraphView(getActivity());
                if (connection.deviceProperties.get("DEVICE_NAME") != null) {
                    graph.setTitle(connection.deviceProperties.get("DEVICE_NAME") + " Polling Graph");
                } else {
                    graph.setTitle("TT234 Polling Graph");
                }
                // A colour value of 0 is fully transparent, so the viewport background shows
                // through.
                graph.getViewport().setBackgroundColor(0);
                // set the formatter
                NumberFormat xAxisFormat = NumberFormat.getInstance();
                xAxisFormat.setMinimumFractionDigits(1);
                NumberFormat yAxisFormat = NumberFormat.getInstance();
                // Y labels always show three integer and three fraction digits, e.g. 5.5 becomes
                // "005.500".
                yAxisFormat.setMinimumIntegerDigits(3);
                yAxisFormat.setMaximumIntegerDigits(3);
                yAxisFormat.setMinimumFractionDigits(3);
                yAxisFormat.setMaximumFractionDigits(3);
                graph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(xAxisFormat,yAxisFormat));

                graph.addSeries(series);
                graph.getViewport().setXAxisBoundsManual(true);
                graph.getViewport().setMinX(0);
                // Fills in the minimum interval so the parse below cannot see an empty string.
                if (pollFreqInput.getText().toString().isEmpty()) {
                    pollFreqInput.setText(String.valueOf(minPollMs));
                }
                // The visible X span is interval/100 seconds, which is ten polls: 500 ms gives a
                // 5.0 s window holding ten points 0.5 s apart.
                graph.getViewport().setMaxX(Double.parseDouble(pollFreqInput.getText().toString())/100);
                graph.getViewport().setScrollable(true);

                graph.getViewport().setScalable(true);
                graph.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
                graph.getGridLabelRenderer().setNumHorizontalLabels(5);
                graph.getGridLabelRenderer().setNumVerticalLabels(6);

                ll.addView(graph);
                // Clear and record are enabled here in graph mode; text mode leaves their state
                // unchanged.
                clearButton.setAlpha(1.0f);
                clearButton.setClickable(true);
                recordCheck.setAlpha(1.0f);
                recordCheck.setClickable(true);
                break;
        }


    }

    /**
     * Inflates test center page layout and sets up it's on click listeners. It also sets the display. This class is called when the fragment manager creates
     * a view for the fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The listeners set up below use the connection and series created in onCreate.
        View v = inflater.inflate(
                R.layout.fragment_diagnostic_center, container, false);

        recordCheck = (CheckBox) v.findViewById(R.id.record);
        shareButton = (ImageButton) v.findViewById(R.id.shareButton);

        final Button clearButton = (Button) v.findViewById(R.id.Clear_Data);
        pollFreqInput = (EditText) v.findViewById(R.id.pollFreq);

        // Sharing stays disabled until Clear closes a recorded file.
        shareButton.setAlpha(0.5f);
        shareButton.setClickable(false);
        shareButton.setEnabled(false);

        // refreshViews reads device properties, so it runs only when a device name is present.
        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
            refreshViews(v);
        }
        setupGraphArea(v);

        // Runs on both focus gain and loss. It resets a non-numeric value to the minimum, clamps
        // the value to 100..60000 and rounds down to a multiple of 100: "abc" becomes "100",
        // "70000" becomes "60000" and "2550.7" becomes "2500".
        v.findViewById(R.id.pollFreq).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean focusGained) {
                try { Double.parseDouble(pollFreqInput.getText().toString()); } catch (NumberFormatException e) { pollFreqInput.setText(String.valueOf(minPollMs)); }
                if (Double.parseDouble(pollFreqInput.getText().toString()) < minPollMs ) {
                    pollFreqInput.setText(String.valueOf(minPollMs));
                }

                if (Double.parseDouble(pollFreqInput.getText().toString()) > maxPollMs ) {
                    pollFreqInput.setText(String.valueOf(maxPollMs));
                }
                // round down to a multiple of 100
                Long tmpFreq = (Long.valueOf(Long.valueOf((long) Double.parseDouble(pollFreqInput.getText().toString()))/100)*100);
                pollFreqInput.setText(tmpFreq.toString());
            }
        });

        v.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View sharePressed) {

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // A plain file URI is used only when the SDK level is 23 or lower; higher levels
                // get a FileProvider URI under the given authority.
                Uri uri = Uri.fromFile(csvFile);

                if(Build.VERSION.SDK_INT>23) {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(),
                            "com.galtatec.file.provider", csvFile));
                }
                else
                {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                }

                // Lets the user pick the app that receives the saved CSV.
                startActivity(Intent.createChooser(shareIntent, "Send eMail.."));

            }
        });

        // Records the user's choice; without storage permission it unticks the box and asks for
        // permission when the explanation dialog closes.
        v.findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View recordPressed) {
                hasStoragePermission = hasStoragePermission();
                if (recordCheck.isChecked()) {
                    recordRequested = true;
                }
                else {
                    recordRequested = false;
                }
                // recordRequested keeps the user's intent, so the box can be ticked again once
                // permission is granted.
                if (!hasStoragePermission) {
                    recordCheck.setChecked(false);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("This app needs storage access");
                    builder.setMessage("Storage permission is necessary to save the input data.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @TargetApi(Build.VERSION_CODES.M)
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Request code 1; this fragment does not handle that code itself, so
                            // the grant is seen at the next refreshViews.
                            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        }
                    });
                    builder.show();
                }

                refreshViews(getView());
            }
        });

        // Consumes every touch event and opens the polling-type list only when the touch is
        // released inside the button.
        v.findViewById(R.id.Indicator_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (handleTouchHighlight(v, event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Polling_Type);
                    // Passes the current mode so the list can mark it; the choice returns to
                    // onActivityResult under request code 6.
                    intent.putExtra("SelectedItem", (int)pollingType);
                    intent.putExtra("Header", "Indicator Options");
                    startActivityForResult(intent, 6);
                    getActivity().overridePendingTransition(R.anim.right_slide_in,R.anim.right_slide_out);
                }
                return true;
            }
        });

        // Toggles between starting and stopping the poll loop, with the button label showing which
        // action comes next.
        final Button pollButton = (Button) v.findViewById(R.id.Start_Polling);
        v.findViewById(R.id.Start_Polling).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View startPressed) {
                // Any start or stop disables sharing, because the file may still be open or about
                // to change.
                shareButton.setAlpha(0.5f);
                shareButton.setClickable(false);
                shareButton.setEnabled(false);
                if (polling) {
                    handler.removeCallbacks(pollRunnable);
                    pollButton.setText("START POLLING");
                    polling = false;
                    valueView.setText("");

                    pollFreqInput.setEnabled(true);
                    pollFreqInput.setAlpha(1.0f);
                    // While recording, the checkbox stays locked after Stop, so the file stays
                    // open and a later Start keeps appending to it until Clear closes it.
                    if (recordCheck.isChecked()){
                        recordCheck.setAlpha(0.5f);
                        recordCheck.setClickable(false);
                    }
                    else {
                        recordCheck.setAlpha(1.0f);
                        recordCheck.setClickable(true);
                    }
                }
                else {
                    //Create a new file if needed
                    if (recordCheck.isClickable() && recordCheck.isChecked()) {
                        getActivity().getWindow().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        clearButton.setText("SAVE & CLEAR");
                        Log.i("file","Starting");
                        String filename = buildFileName();
                        Log.i("filename", filename);
                        // Creates the folder in public external storage if it is missing; the
                        // result of mkdir is not checked.
                        File directory = Environment.getExternalStoragePublicDirectory("Galtatec");
                        directory.mkdir();
                        csvFile = new File(directory, filename);
                        try {
                            Environment.getExternalStoragePublicDirectory("Galtatec").mkdir();
                            csvWriter = new FileWriter(csvFile);
                            Log.i("file","started");
                        } catch (IOException e) {
                            e.printStackTrace();
                            recordRequested = false;
                            recordCheck.setChecked(false);
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            clearButton.setText("CLEAR DATA");
                        }
                    }
                    // verify poll rate inside bounds. Do again in case button pressed first
                    try { Double.parseDouble(pollFreqInput.getText().toString()); } catch (NumberFormatException e) { pollFreqInput.setText(String.valueOf(minPollMs)); }
                    if (Double.parseDouble(pollFreqInput.getText().toString()) < minPollMs ) {
                        pollFreqInput.setText(String.valueOf(minPollMs));
                    }
                    if (Double.parseDouble(pollFreqInput.getText().toString()) > maxPollMs ) {
                        pollFreqInput.setText(String.valueOf(maxPollMs));
                    }
                    // round down to a multiple of 100
                    Long tmpFreq = (Long.valueOf(Long.valueOf((long) Double.parseDouble(pollFreqInput.getText().toString()))/100)*100);
                    pollFreqInput.setText(tmpFreq.toString());
                    // Stop and Clear re-enable the field, but pause or hiding stop polling without
                    // doing so; in graph mode the graph is then kept rather than rebuilt.
                    if (pollFreqInput.isEnabled()) {
                        setupGraphArea(getView());
                    }
                    pollFreqInput.setEnabled(false);
                    pollFreqInput.setAlpha(0.5f);
                    // The first reading comes after one interval, not at once.
                    handler.postDelayed(pollRunnable, Long.parseLong(pollFreqInput.getText().toString()));
                    pollButton.setText("STOP POLLING");
                    polling = true;
                    // Recording cannot be toggled while polling is running.
                    recordCheck.setAlpha(0.5f);
                    recordCheck.setClickable(false);
                }
            }
        });

        // Empties the graph, finishes any open recording, stops polling and resets the time axis.
        v.findViewById(R.id.Clear_Data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clearPressed) {
                if (pollFreqInput.getText().toString().isEmpty()) {
                    pollFreqInput.setText(String.valueOf(minPollMs));
                }
                series.resetData(new com.jjoe64.graphview.series.DataPoint[]{});
                clearButton.setText("CLEAR DATA");
                // A ticked but unclickable box marks an active recording with an open writer.
                if (recordCheck.isChecked() && (!recordCheck.isClickable())) {
                    getActivity().getWindow().clearFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    try {
                        csvWriter.close();
                        // Scanning makes the new file visible to other apps and to USB file
                        // browsing.
                        MediaScannerConnection.scanFile(ActivityMain.getAppContext(),
                                new String[]{csvFile.toString()}, null,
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
                    // With the file closed, recording can be set again and the saved file can be
                    // shared.
                    recordCheck.setAlpha(1.0f);
                    recordCheck.setClickable(true);
                    shareButton.setAlpha(1.0f);
                    shareButton.setClickable(true);
                    shareButton.setEnabled(true);
                }
                pollFreqInput.setEnabled(true);
                pollFreqInput.setAlpha(1.0f);
                handler.removeCallbacks(pollRunnable);
                polling = false;
                setupGraphArea(getView());
                // Interval 200 gives -0.2, so the first poll adds 0.2 and plots at 0.0.
                elapsedSeconds = -Double.parseDouble(pollFreqInput.getText().toString())/1000;
            }
        });

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedData) {
        super.onActivityResult(requestCode, resultCode, returnedData);
        // Acts only on RESULT_OK and request code 6; any other result is ignored.
        switch(resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case 6:
                        // Falls back to text mode if the result carries no selection.
                        pollingType = (short)returnedData.getIntExtra("ReturnSelected", 0);
                        // Writes the choice back to the shared map, which refreshViews reads next.
                        connection.deviceProperties.put("POLLING_TYPE", pollingType);
                        refreshViews(getView());
                        setupGraphArea(getView());
                        break;
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle onCreateBundle) {
        super.onCreate(onCreateBundle);
        setHasOptionsMenu(true);
        // The application object must be a ConnectionManager, or this cast throws.
        connection = (ConnectionManager) getActivity().getApplication();
        // Stores the field's starting value of 0, so each new fragment begins in text mode.
        connection.deviceProperties.put("POLLING_TYPE", pollingType);
        // Starts with no points; this single series lives as long as the fragment.
        series = new com.jjoe64.graphview.series.PointsGraphSeries<>(new com.jjoe64.graphview.series.DataPoint[]{
        });
    }

    public boolean hasStoragePermission() {
        // Below API 23, storage permission is granted at install time.
        if (Build.VERSION.SDK_INT < 23) {
            //do not have to ask for permission at runtime
            return true;
        } else {
            int permissionCheck = getActivity().checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
            return permissionCheck == PackageManager.PERMISSION_GRANTED;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hides the soft keyboard so the poll interval field does not open it when the page
        // appears.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Stop polling when the page is hidden
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        // The isResumed guard skips the calls while the fragment is not resumed, when getView may
        // return null.
        if (isResumed() && !visible) {
            handler.removeCallbacks(pollRunnable);
            polling = false;
            refreshViews(getView());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the display before the device check, so a missing device name still leaves a
        // valid layout behind while the app navigates up.
        setupGraphArea(getView());
        if (connection.deviceProperties.get("DEVICE_NAME") == null) {
            // Without a device name there is nothing to poll, so the app returns to the parent
            // screen.
            NavUtils.navigateUpFromSameTask(getActivity());
        }
        else {
            refreshViews(getView());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Closes and scans an active recording like Clear does, but leaves the checkbox ticked and
        // locked.
        if (recordCheck.isChecked() && (!recordCheck.isClickable())) {
            getActivity().getWindow().clearFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try {
                csvWriter.close();
                MediaScannerConnection.scanFile(ActivityMain.getAppContext(),
                        new String[]{csvFile.toString()}, null,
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

        // Stops the poll loop so no readings are taken while the fragment is paused.
        handler.removeCallbacks(pollRunnable);
        polling = false;
    }
}
