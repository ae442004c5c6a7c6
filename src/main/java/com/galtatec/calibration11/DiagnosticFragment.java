package com.galtatec.calibration11;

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

/**
 * Diagnostic center supports both data viewer and recording.
 */

public class DiagnosticFragment extends Fragment {

    private String[] labels;
    /**
     * Static, so every instance of this fragment reads live values from the same DeviceConfig.
     */
    private static final DeviceConfig sensor = new DeviceConfig();
    private ConnectionManager connectionManager = null;
    private ValueTextView valueView;
    private CheckBox recordCheckBox;
    private ImageButton shareButton;
    private EditText pollFrequencyInput;
    private final Handler handler = new Handler();
    /**
     * Index into the Input_Type_uB32 string array; applySettings reloads it from the "INPUT_TYPE"
     * entry.
     */
    private short inputType = 0;
    /**
     * 0 shows the value as text and 1 shows a scrolling graph. configureDisplay, pollTask and the
     * type-6 result all switch on this value.
     */
    private short pollingType = 0;
    private boolean polling = false;
    private int minPollMs = 100;                                    // Fastest update rate allowed for polling
    private int maxPollMs = 60000;                                  // Slowest update rate allowed for polling
    private com.jjoe64.graphview.GraphView graphView;
    private File csvFile;
    private FileWriter csvWriter;
    private boolean permissionGranted = false;
    private boolean recordRequested = false;
    /**
     * Created once and reused across display rebuilds, so the graph keeps its points until Clear
     * Data empties the series.
     */
    private com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint> dataSeries;
    /**
     * Time of the newest graph sample in seconds. Each graph poll adds one interval to it.
     */
    private double elapsedSeconds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);                                                     // Tell manager to save fragment so when rotating it doesn't re-create

        // Set up references for needed resources
        connectionManager = (ConnectionManager) getActivity().getApplication();

        // Take note of the polling type
        connectionManager.deviceProperties.put("POLLING_TYPE", pollingType);

        // Series of data points to be graphed
        dataSeries = new com.jjoe64.graphview.series.PointsGraphSeries<>(new com.jjoe64.graphview.series.DataPoint[] {});

    }

    /**
     * Check if we have permission on the device to write to shared storage.
     */
    public boolean hasStoragePermission() {

        // Below API 23, permissions are granted at install time, so there is nothing to check at
        // run time.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        } else {
            return getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_diagnostic_center, container, false);          // Use fragment layout
        recordCheckBox = view.findViewById(R.id.record);
        shareButton = view.findViewById(R.id.shareButton);
        final Button clearDataButton = view.findViewById(R.id.Clear_Data);
        pollFrequencyInput = view.findViewById(R.id.pollFreq);
        shareButton.setAlpha(0.5f);
        shareButton.setClickable(false);
        shareButton.setEnabled(false);

        // Reads the device properties before configureDisplay, so pollingType is current when the
        // display type is chosen.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
            applySettings(view);
        }
        configureDisplay(view);

        // Poll frequency text limiter
        // Update limits when user leaves poll control
        view.findViewById(R.id.pollFreq).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                // Check limits
                try {
                    Double.parseDouble(pollFrequencyInput.getText().toString());
                } catch (NumberFormatException e) {
                    pollFrequencyInput.setText(String.valueOf(minPollMs));
                }
                if (Double.parseDouble(pollFrequencyInput.getText().toString()) < minPollMs) {
                    pollFrequencyInput.setText(String.valueOf(minPollMs));
                }
                if (Double.parseDouble(pollFrequencyInput.getText().toString()) > maxPollMs) {
                    pollFrequencyInput.setText(String.valueOf(maxPollMs));
                }
                Long tempPollTime = (long) Double.parseDouble(pollFrequencyInput.getText().toString());
                // Integer division cuts the value down to a multiple of 100 ms. The minimum clamp
                // keeps the result at 100 or more.
                tempPollTime = (tempPollTime/100)*100;
                pollFrequencyInput.setText(tempPollTime.toString());

            }

        });// END POLL FREQUENCY LIMITER

        // Share button listener
        // Open email client when share is tapped
        view.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent emailIntent = new Intent();
                emailIntent.setAction(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                Uri dataURI = Uri.fromFile(csvFile);

                if (Build.VERSION.SDK_INT > 23) {
                    dataURI = FileProvider.getUriForFile(getActivity(), "com.galtatec.file.provider", csvFile);
                }

                emailIntent.putExtra(Intent.EXTRA_STREAM, dataURI);
                startActivity(Intent.createChooser(emailIntent, "Send eMail.."));

            }
        });// END EMAIL LISTENER

        // Data recording listener
        // Gets permission if needed and writes CSV file
        view.findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){

                // Checked again on every tap, because the user can grant or revoke the permission
                // outside the app.
                permissionGranted = hasStoragePermission();

                // recordRequested follows the user's choice even when the box is unchecked below
                // for lack of permission. applySettings re-checks the box once permission exists.
                if(recordCheckBox.isChecked()) {
                    recordRequested = true;
                }
                else{
                    recordRequested = false;
                }

                // Show an explanation to the user
                // If they dismiss the dialog request permission again
                if (!permissionGranted) {

                    recordCheckBox.setChecked(false);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("This app needs storage access");
                    builder.setMessage("Storage permission is necessary to save the input data.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    // The request fires on any dismissal, including the OK button, which has no
                    // listener of its own. Request code 1 identifies it.
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @TargetApi(23)
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

                        }
                    });
                    builder.show();

                }// END PERMISSIONS CHECK

                applySettings(getView());

            }
        });// END RECORDING LISTENER

        // Polling type indicator button
        // Open polling options to change format of displayed value
        view.findViewById(R.id.Indicator_Button).setOnTouchListener(new Button.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // Opens the list only when the touch is released inside the button; down and move
                // events just change the highlight.
                if (highlightOnTouch(view, motionEvent)) {

                    // Reports the click for accessibility, since the touch listener consumes the
                    // event.
                    view.performClick();

                    // Push polling type and header names to receiving screen and return selection result
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Polling_Type);
                    intent.putExtra("SelectedItem", (int) pollingType);
                    intent.putExtra("Header", "Indicator Options");
                    // Request code 6 must match the case in the result handler.
                    startActivityForResult(intent, 6);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);

                }

                // Always consumes the event, so no separate click listener on this button fires.
                return true;

            }// END ON TOUCH OVERRIDE

        });// END POLLING TYPE LISTENER

        // Start polling button listener
        final Button startPollingButton = view.findViewById(R.id.Start_Polling);
        view.findViewById(R.id.Start_Polling).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v){

                // Disable share button
                shareButton.setAlpha(0.5f);
                shareButton.setClickable(false);
                shareButton.setEnabled(false);

                // If already polling stop and clean up routine
                if (polling) {

                    // Change state
                    handler.removeCallbacks(pollTask);
                    startPollingButton.setText("START POLLING");
                    polling = false;
                    valueView.setText("");
                    pollFrequencyInput.setEnabled(true);
                    pollFrequencyInput.setAlpha(1.0f);
                    // If recording disable check box until saved
                    if (recordCheckBox.isChecked()) {
                        // Enable share when recording is finished
                        recordCheckBox.setAlpha(0.5f);
                        recordCheckBox.setClickable(false);
                    }
                    else {
                        recordCheckBox.setAlpha(1.0f);
                        recordCheckBox.setClickable(true);
                    }

                }// END IF STOPPING

                // Otherwise do what's needed to start polling
                else {

                    // Set up new .csv if recording is requested
                    if (recordCheckBox.isClickable() && recordCheckBox.isChecked()) {

                        // The screen stays on while recording. Both save paths clear this flag.
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        clearDataButton.setText("SAVE & CLEAR");
                        Log.i("file", "Starting");
                        String filename = createFileName();
                        Log.i("filename", filename);

                        // Create .csv
                        Environment.getExternalStoragePublicDirectory("Galtatec").mkdir();
                        csvFile = new File(Environment.getExternalStoragePublicDirectory("Galtatec"), filename);

                        try {
                            Environment.getExternalStoragePublicDirectory("Galtatec").mkdir();
                            csvWriter = new FileWriter(csvFile);            // Open file writer
                            Log.i("file", "started");
                        } catch (IOException e) {
                            e.printStackTrace();
                            recordRequested = false;
                            recordCheckBox.setChecked(false);
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            clearDataButton.setText("CLEAR DATA");
                        }

                    }// END FILE CREATION

                    // Poll frequency contain checks
                    try {
                        Double.parseDouble(pollFrequencyInput.getText().toString());
                    } catch (NumberFormatException e) {
                        pollFrequencyInput.setText(String.valueOf(minPollMs));
                    }
                    if (Double.parseDouble(pollFrequencyInput.getText().toString()) < minPollMs) {
                        pollFrequencyInput.setText(String.valueOf(minPollMs));
                    }
                    if (Double.parseDouble(pollFrequencyInput.getText().toString()) > maxPollMs) {
                        pollFrequencyInput.setText(String.valueOf(maxPollMs));
                    }
                    Long tempPollTime = (long) Double.parseDouble(pollFrequencyInput.getText().toString());
                    tempPollTime = (tempPollTime/100)*100;
                    pollFrequencyInput.setText(tempPollTime.toString());

                    // Disable polling field to prevent change during active polling
                    if (pollFrequencyInput.isEnabled()) {
                        configureDisplay(getView());
                    }
                    pollFrequencyInput.setEnabled(false);
                    pollFrequencyInput.setAlpha(0.5f);
                    // The first sample arrives after one full interval, not immediately.
                    handler.postDelayed(pollTask, Long.parseLong(pollFrequencyInput.getText().toString()));     // Start polling
                    startPollingButton.setText("STOP POLLING");
                    polling = true;
                    // Disable checkbox until saved so names match
                    recordCheckBox.setAlpha(0.5f);
                    recordCheckBox.setClickable(false);

                }// END IF STARTING

            }// END ON CLICK OVERRIDE

        });// END START POLLING LISTENER

        // Clear data button listener
        view.findViewById(R.id.Clear_Data).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v){
                if (pollFrequencyInput.getText().toString().isEmpty()) {
                    pollFrequencyInput.setText(String.valueOf(minPollMs));
                }

                // Emptying the series restarts the graph.
                dataSeries.resetData(new com.jjoe64.graphview.series.DataPoint[] {});
                clearDataButton.setText("CLEAR DATA");

                // If recording data to a file, close, save and clean up
                if (recordCheckBox.isChecked() && !recordCheckBox.isClickable()) {

                    // Set up graphView and close up .csv
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    try {
                        csvWriter.close();
                        // Indexes the closed file so other apps can see it.
                        MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[]{csvFile.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                Log.i("ExternalStorage", "-> uri=" + uri);
                            }
                        }); // END SAVING CSV
                        Toast.makeText(getView().getContext(), "Data Saved. Touch share to send.", Toast.LENGTH_LONG).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Enable checkbox
                    recordCheckBox.setAlpha(1.0f);
                    recordCheckBox.setClickable(true);

                    // Enable share button
                    shareButton.setAlpha(1.0f);
                    shareButton.setClickable(true);
                    shareButton.setEnabled(true);

                }// END SAVING

                // Change state
                pollFrequencyInput.setEnabled(true);
                pollFrequencyInput.setAlpha(1.0f);
                // Clearing also stops polling, so no sample lands in the emptied series or the
                // closed file.
                handler.removeCallbacks(pollTask);
                polling = false;
                configureDisplay(getView());
                // Example: with 500 ms this starts at -0.5, and the first graph poll adds 0.5 to
                // reach 0.0.
                elapsedSeconds = -1 * Double.parseDouble(pollFrequencyInput.getText().toString()) / 1000;      // First polled data starts at time 0

            }// END ON CLICK OVERRIDE

        });// END CLEAR DATA LISTENER

        return view;

    }// END CREATE VIEW

    @Override
    public void onActivityResult(int requestID, int resultCode, Intent data){

        super.onActivityResult(requestID, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {

            switch (requestID) {

                // Polling type selection result
                case 6:
                    // Stored as a Short because applySettings casts the entry to Short; any other
                    // boxed type would throw ClassCastException there.
                    pollingType = (short) data.getIntExtra("ReturnSelected", 0);
                    connectionManager.deviceProperties.put("POLLING_TYPE", pollingType);
                    applySettings(getView());
                    configureDisplay(getView());
                    break;

            }

        }

    }// END ACTIVITY RESULT

    @Override
    public void onResume() {

        super.onResume();
        configureDisplay(getView());

        // applySettings runs only when a device name is present, since it reads the INPUT_TYPE and
        // POLLING_TYPE entries.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null) {
            NavUtils.navigateUpFromSameTask(getActivity());
        }
        else {
            applySettings(getView());
        }

    }// END ON RESUME

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);

        // Don't continue to poll if fragment is not visible
        if (isResumed() && !isVisibleToUser) {

            // Change state
            handler.removeCallbacks(pollTask);
            polling = false;
            applySettings(getView());

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Hide keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

    }// END ON ACTIVITY CREATED

    /**
     * Pull values for menu items from connected device properties.
     * @param: rootView      The view whose widgets need to be configured.
     */
    private void applySettings(View rootView) {

        // Apply settings from device properties
        inputType = ((Byte) connectionManager.deviceProperties.get("INPUT_TYPE")).shortValue();
        pollingType = ((Short) connectionManager.deviceProperties.get("POLLING_TYPE")).shortValue();

        // Change state
        polling = false;
        Resources res = getResources();
        Button startPollingButton = rootView.findViewById(R.id.Start_Polling);
        startPollingButton.setText("START POLLING");
        if (pollingType == 0 && valueView != null) {
            valueView.setText("");
        }

        // Apply input type changes
        labels = res.getStringArray(R.array.Input_Type_uB32);
        TextView inputTypeTextView = rootView.findViewById(R.id.TestInputType);
        // inputType must lie within the Input_Type_uB32 array.
        inputTypeTextView.setText(labels[inputType]);

        // Apply polling type changes if applicable
        labels = res.getStringArray(R.array.Polling_Type);
        TextView indicatorTextView = rootView.findViewById(R.id.Indicator_TextView);
        indicatorTextView.setText(labels[pollingType]);

        permissionGranted = hasStoragePermission();
        // Restores a record choice that was blocked earlier by missing permission.
        if (recordRequested && permissionGranted) {
            recordCheckBox.setChecked(true);
         }

    }// END APPLY SETTINGS

    private String createFileName(){

        // Set up date and time for filename and axis of recording
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Everything except ASCII letters and digits is stripped, so spaces and path separators in
        // the tag can't enter the file name.
        String filename = connectionManager.deviceProperties.get("TAGNAME").toString().replaceAll("[^A-Za-z0-9]", "");
        Log.i("device", connectionManager.deviceProperties.get("TAGNAME").toString());
        // The name has the form TAG_YYYYMMDDTHHMMSSZ.csv, with month, day, hour, minute and second
        // each zero-padded to two digits.
        filename = filename + "_" + String.valueOf(now.get(Calendar.YEAR));
        // Calendar.MONTH counts from 0, hence the +1.
        if (now.get(Calendar.MONTH) + 1 < 10) {
            filename = filename + "0" + String.valueOf(now.get(Calendar.MONTH) + 1);
        }
        else {
            filename = filename + String.valueOf(now.get(Calendar.MONTH) + 1);
        }
        if (now.get(Calendar.DATE) < 10) {
            filename = filename + "0" + String.valueOf(now.get(Calendar.DATE)) + "T";
        }
        else {
            filename = filename + String.valueOf(now.get(Calendar.DATE)) + "T";
        }
        if (now.get(Calendar.HOUR_OF_DAY) < 10) {
            filename = filename + "0" + now.get(Calendar.HOUR_OF_DAY);
        }
        else {
            filename = filename + now.get(Calendar.HOUR_OF_DAY);
        }
        if (now.get(Calendar.MINUTE) < 10) {
            filename = filename + "0" + now.get(Calendar.MINUTE);
        }
        else {
            filename = filename + now.get(Calendar.MINUTE);
        }
        if (now.get(Calendar.SECOND) < 10) {
            filename = filename + "0" + now.get(Calendar.SECOND) + "Z.csv";
        }
        else {
            filename = filename + now.get(Calendar.SECOND) + "Z.csv";
        }

        Log.i("file", "Created");
        return filename;

    }// END CREATE FILE NAME

    /**
     * Configure the graph view for the new format.
     * @param: rootView      The view whose widgets will be configured.
     */
    private void configureDisplay(View rootView){

        Resources res = getResources();
        LinearLayout graphArea = rootView.findViewById(R.id.GraphArea);
        final Button startPollingButton = rootView.findViewById(R.id.Start_Polling);
        final Button clearDataButton = rootView.findViewById(R.id.Clear_Data);
        startPollingButton.setText("START POLLING");

        // Remove existing graph
        graphArea.removeAllViews();

        // Add indicator if text polling is selected otherwise graph
        switch (pollingType) {

            // Add a text view to show change on desired format
            case 0:     // Text value polling

                // Format indicator
                Typeface myTypeface = Typeface.createFromAsset(res.getAssets(), "fonts/FUTURAM.TTF");
                // A new text view is made on each rebuild, and valueView points at the one just
                // added.
                valueView = new ValueTextView(getActivity());
                valueView.setMaxLines(1);
                valueView.setTypeface(myTypeface);
                valueView.setTextColor(Color.parseColor("#56AACF"));
                valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
                valueView.setGravity(Gravity.CENTER_HORIZONTAL);
                valueView.setBackgroundColor(Color.WHITE);
                valueView.setText("");

                // Add text view
                graphArea.addView(valueView);

                // Make sure polling interval is still editable
                pollFrequencyInput.setEnabled(true);
                pollFrequencyInput.setAlpha(1.0f);

                break;

            case 1:      // Use a graph for realTime two-dimensional polling

                // Set up display widget
                graphView = new com.jjoe64.graphview.GraphView(getActivity());
                graphView.setTitle(connectionManager.deviceProperties.get("DEVICE_NAME") + " Polling Graph");
                graphView.getViewport().setBackgroundColor(0);

                // Configure labels for X and Y axis
                NumberFormat valueX = NumberFormat.getInstance();
                valueX.setMinimumFractionDigits(1);
                NumberFormat valueY = NumberFormat.getInstance();
                // Y labels always have three integer and three fraction digits.
                valueY.setMinimumIntegerDigits(3);
                valueY.setMaximumIntegerDigits(3);
                valueY.setMinimumFractionDigits(3);
                valueY.setMaximumFractionDigits(3);
                graphView.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(valueX, valueY));

                // Add the data series and set viewport size
                graphView.addSeries(dataSeries);                     // Assign data series to graph
                graphView.getViewport().setXAxisBoundsManual(true);          // Scale manually and stop auto scaling
                graphView.getViewport().setMinX(0.0);           // Start Y calibration static
                if (pollFrequencyInput.getText().toString().isEmpty()) {
                    pollFrequencyInput.setText(String.valueOf(minPollMs));
                }
                // The interval divided by 100: 500 ms gives 5.0, and 100 ms gives 1.0.
                graphView.getViewport().setMaxX(Double.parseDouble(pollFrequencyInput.getText().toString())/100);
                graphView.getViewport().setScrollable(true);          // Start X calibration static
                graphView.getViewport().setScalable(true);      // Scroll graph
                graphView.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
                graphView.getGridLabelRenderer().setNumHorizontalLabels(5);      // Number of labels for X axis
                graphView.getGridLabelRenderer().setNumVerticalLabels(6);      // Number of labels for Y axis

                // Add graph view
                graphArea.addView(graphView);

                // Make sure clear button is clickable
                clearDataButton.setAlpha(1.0f);
                clearDataButton.setClickable(true);

                // Make sure recording checkBox is clickable
                recordCheckBox.setAlpha(1.0f);
                recordCheckBox.setClickable(true);

                break;

            default:
                break;

        }// END FORMAT SWITCH

    }// END CONFIGURE DISPLAY

    @Override
    public void onPause() {
        super.onPause();

        // Handle unsaved data
        if (recordCheckBox.isChecked() && !recordCheckBox.isClickable()) {

            // Set up graphView and close up .csv
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try {
                csvWriter.close();
                MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[]{csvFile.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                }); // END SAVING CSV
                Toast.makeText(getView().getContext(), "Data Saved", Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }// END SAVING

        // Stops the self-reposting poll task.
        handler.removeCallbacks(pollTask);
        polling = false;

    }// END TO STOP

    /**
     * Highlights background if selected until touch is released.
     * @param: view                 The view whose color needs to change.
     * @param: motionEvent          The touch motion.
     * @return: Return true if we did something with this touch event or false otherwise.
     */
    private boolean highlightOnTouch(View view, MotionEvent motionEvent) {

        int eventAction = motionEvent.getActionMasked();
        // The rectangle is in parent coordinates. getX and getY are relative to the view, so the
        // view's left and top are added before the test.
        Rect buttonRect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());

        switch (eventAction) {

            // When top button touched change background color
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                view.setBackgroundColor(0xFF33CCFF);
                break;

            // Allow all pointers to get pulled up
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:

                view.setBackgroundColor(0xFFFFFFFF);

                // Only perform on click method if primary pointer is still within button boundaries
                if (buttonRect.contains(view.getLeft() + (int) motionEvent.getX(), view.getTop() + (int) motionEvent.getY())) {
                    return true;
                }
                break;

            // If pointer is moved out of bounds, reset background color
            case MotionEvent.ACTION_MOVE:

                if (!buttonRect.contains(view.getLeft() + (int) motionEvent.getX(), view.getTop() + (int) motionEvent.getY())) {
                    view.setBackgroundColor(0xFFFFFFFF);
                }
                break;

            // If touch cancelled, reset background color
            case MotionEvent.ACTION_CANCEL:
                view.setBackgroundColor(0xFFFFFFFF);
                break;

            default:
                break;

        }// END BUTTON TOUCHED SWTICH

        return false;

    }// END HIGHLIGHT ON TOUCH

    private final Runnable pollTask = new Runnable() {

        @Override
        public void run() {

            float value;

            // Update display for polled value
            value = sensor.readLiveValue();
            // pollingType is read on each run, so a change of type switches the handling of the
            // next sample.
            switch (pollingType){
                case 0:     // Text polling

                    Resources res = getResources();
                    // Index 1 of this array supplies the units suffix.
                    labels = res.getStringArray(R.array.Poll_Units_uB31);
                    // Uses the device locale, since this text is only shown on screen.
                    String valueText = String.format(Locale.getDefault(), "%.3f", value);
                    valueView.setText(valueText + labels[1]); // Append the units label
                    valueView.refresh();
                    break;

                case 1:     // Real-time 2D graph

                    // Record data if requested
                    elapsedSeconds = elapsedSeconds + Double.parseDouble(pollFrequencyInput.getText().toString())/1000;
                    dataSeries.appendData(new com.jjoe64.graphview.series.DataPoint(elapsedSeconds, value), true, 5000);
                    if (recordCheckBox.isChecked()) {

                        // Write data to file
                        try {
                            // Locale.US keeps the decimal point as '.', so it can't be confused
                            // with the comma separator. Example line: 12.5,3.1415
                            csvWriter.write(String.format(Locale.US, "%.1f",elapsedSeconds) + "," + String.valueOf(value) + "\n");
                            Log.i("data", "written");
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.i("write", "failed");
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

                default:
                    break;

            }// END POLLING TYPE SWITCH

        // Re-posts itself, so polling continues until removeCallbacks. The interval is read from
        // the field, which is locked while polling.
        handler.postDelayed(pollTask, Long.parseLong(pollFrequencyInput.getText().toString()));

        }// END RUN

    };// END POLL TASK

}
