/*
 * Implements a diagnostic screen that polls a shared signal source on a timer and shows each
 * reading either as one formatted value or as a scrolling graph, chosen by a polling type kept in
 * the application's deviceProperties map. The Start button and pollRunnable form a self-reposting
 * Handler loop, whose interval is the poll frequency field in milliseconds, clamped and rounded
 * down to a multiple of 100. In graph mode a checked Record box opens a timestamped CSV file on
 * external storage when polling starts, and each tick appends a row. Clear, onPause or a write
 * failure closes the file, after which Clear enables sharing. applySettings and setupDisplay
 * rebuild labels and the display area after resume, visibility changes and indicator selection.
 */
package com.galtatec.calibration24;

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
 * Fragment driving the diagnostic poll screen; most state lives in fields shared between the view
 * listeners, pollRunnable and the lifecycle callbacks.
 */
public class DiagnosticFragment extends Fragment {

    /**
     * Application object cast to ConnectionManager in onCreate, so it is null until then; its
     * deviceProperties map carries device name, input type, temperature unit and polling type.
     */
    private ConnectionManager connection = null;
    /**
     * Runs pollRunnable on the thread that created the fragment; removeCallbacks on it is the only
     * way polling is stopped.
     */
    private final Handler handler = new Handler();
    /**
     * Index into the Input_Type_SPx33 labels, read from deviceProperties as a byte.
     */
    private short inputType = 0;
    /**
     * 0 shows a single value view, 1 shows the graph; other values leave the display area empty.
     */
    private short pollingType = 0;
    private boolean polling = false;
    /**
     * Index into the Poll_Units_SPx33 labels used for input types 0 to 7.
     */
    private byte temperatureUnit = 1;
    private ValueTextView valueView;
    private EditText pollFreqInput;
    /**
     * Poll interval bounds in milliseconds, since the field text is passed straight to
     * postDelayed.
     */
    private int minPollFreq = 100;
    private int maxPollFreq = 60000;
    private CheckBox recordBox;
    private ImageButton shareButton;
    private File csvFile;
    private FileWriter csvWriter;
    /**
     * Static, so every instance of this fragment reads from the same ChannelConfig.
     */
    private static final ChannelConfig signalSource = new ChannelConfig();
    private com.jjoe64.graphview.GraphView graphView;
    /**
     * Created once in onCreate and added to every new GraphView, so plotted points survive display
     * rebuilds until Clear resets them.
     */
    private com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint> series;
    /**
     * Time axis of the graph and first column of the CSV; each graph tick adds one interval in
     * seconds, e.g. 500 ms adds 0.5.
     */
    private double elapsedSeconds;
    private String[] labels;
    private boolean hasStoragePermission = false;
    /**
     * Remembers that the user checked Record even when permission was missing, so applySettings
     * can re-check the box once permission has been granted.
     */
    private boolean recordRequested = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Share starts dimmed and disabled; only the Clear button re-enables it after a recording
        // has been closed.
        View rootView = inflater.inflate(R.layout.fragment_diagnostic_center, container, false);
        recordBox = (CheckBox)rootView.findViewById(R.id.record);
        shareButton = (ImageButton)rootView.findViewById(R.id.shareButton);
        final Button clearButton = (Button)rootView.findViewById(R.id.Clear_Data);
        pollFreqInput = (EditText)rootView.findViewById(R.id.pollFreq);
        shareButton.setAlpha((float) 0.5);
        shareButton.setClickable(false);
        shareButton.setEnabled(false);
        // Settings are applied only with a known device, because applySettings unboxes stored
        // properties that would otherwise be missing; onResume sends the user back in that case.
        if(connection.deviceProperties.get("DEVICE_NAME") != null) {
            applySettings(rootView);
        }
        setupDisplay(rootView);

        rootView.findViewById(R.id.pollFreq).setOnFocusChangeListener(new View.OnFocusChangeListener(){

            // Clamps and rounds the field when focus changes; e.g. empty becomes 100, 50 becomes
            // 100, 70000 becomes 60000 and 1234 becomes 1200 through the integer divide and
            // multiply by 100.
            public void onFocusChange(View view, boolean hasFocus){
                //limits values that can be entered in the poll frequency field
                if(pollFreqInput.getText().toString().isEmpty()){
                    pollFreqInput.setText(String.valueOf(minPollFreq));
                }
                if(Double.parseDouble(pollFreqInput.getText().toString()) < minPollFreq){
                    pollFreqInput.setText(String.valueOf(minPollFreq));
                }
                if(Double.parseDouble(pollFreqInput.getText().toString()) > maxPollFreq){
                    pollFreqInput.setText(String.valueOf(maxPollFreq));
                }
                Long value = Long.valueOf((long) Double.parseDouble(pollFreqInput.getText().toString()));
                value /= 100;
                value *= 100;
                pollFreqInput.setText(value.toString());
            }
        });

        //Share Button On-Click Action
        rootView.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener(){

            // Shares the last saved CSV as a stream extra; csvFile is set only once a recording
            // has been started.
            public void onClick(View view) {
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                Uri shareFile = Uri.fromFile(csvFile);

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(),"com.galtatec.file.provider", csvFile));
                } else {
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, shareFile);
                }

                startActivity(Intent.createChooser(sharingIntent, "Send eMail.."));
            }
        });

        //Record Box On-Click Action
        rootView.findViewById(R.id.record).setOnClickListener(new View.OnClickListener(){
            // Re-checks permission on every click; without it the box is unchecked at once and the
            // system request is made only after the explanation dialog is dismissed, with request
            // code 1.
            public void onClick(View view) {
                hasStoragePermission = checkStoragePermission();
            if(recordBox.isChecked()){
                recordRequested = true;
            }
            else {
                recordRequested = false;
            }
            if(!hasStoragePermission) {
                recordBox.setChecked(false);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle("This app needs storage access");
                alertDialogBuilder.setMessage("Storage permission is necessary to save the input data.");
                alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
                alertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @TargetApi(23)
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        requestPermissions(new String[]
                                {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                1);
                    }});
                alertDialogBuilder.show();
            }

            // applySettings re-checks the box if it was requested and permission is now granted.
            applySettings(getView());
            }
        });

        //Indicator Button On-Touch Action
        rootView.findViewById(R.id.Indicator_Button).setOnTouchListener(new View.OnTouchListener(){

            // Consumes every touch event, so the click action is triggered manually through
            // performClick only when highlightOnTouch reports a release inside the button.
            public boolean onTouch(View view, MotionEvent event){

                boolean isTap = highlightOnTouch(view, event);                                              //call highlight on touch function to show when button is pressed

                if (isTap) {                                                                                //execute if button is tapped
                    view.performClick();                                                                    //run actions for button click

                    Intent editScreen = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);    //create intent for indicator options screen
                    editScreen.putExtra("StringListId", R.array.Polling_Type);                               //array of polling types for the list
                    editScreen.putExtra("SelectedItem", (int) pollingType);                                    //set item that is currently selected in list
                    editScreen.putExtra("Header", "Indicator Options");                                     //create and send header message to list screen
                    // Request code 6 is the one onActivityResult checks to pick up the new polling
                    // type.
                    startActivityForResult(editScreen, 6);                                             //begin edit screen intent and pass request code 6
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);      //open next screen with slide animation
                }
                return true;
            }
        });

        //Poll Button On-Click Action
        final Button startButton = (Button)rootView.findViewById(R.id.Start_Polling);
        rootView.findViewById(R.id.Start_Polling).setOnClickListener(new View.OnClickListener(){

            // Toggles polling; stop and start share this one button, whose label shows the next
            // action.
            public void onClick(View view) {
                shareButton.setAlpha((float) 0.5);
                shareButton.setClickable(false);
                shareButton.setEnabled(false);
                // Stopping keeps a running recording open: a checked box stays unclickable, so the
                // next start skips opening a new file and keeps writing to the same one.
                if(polling) {
                    handler.removeCallbacks(pollRunnable);
                    startButton.setText("START POLLING");
                    polling = false;
                    valueView.setText("");
                    pollFreqInput.setEnabled(true);
                    pollFreqInput.setAlpha(1);

                    if(recordBox.isChecked()) {
                        recordBox.setAlpha((float) 0.5);
                        recordBox.setClickable(false);
                    }
                    else {
                        recordBox.setAlpha(1);
                        recordBox.setClickable(true);
                    }
                }
                else {
                    // A checked but clickable box means no file is open yet, so a new recording is
                    // started; the screen is kept on so polling continues while it runs.
                    if(recordBox.isClickable() && recordBox.isChecked()) {
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        clearButton.setText("SAVE & CLEAR");
                        Log.i("file", "Starting");
                        String csvFileName = buildFileName();
                        Log.i("filename", csvFileName);

                        Environment.getExternalStoragePublicDirectory("ExampleCorp").mkdir();
                        csvFile = new File(Environment.getExternalStoragePublicDirectory("ExampleCorp"),
                                csvFileName);

                        // If the writer cannot be created, recording is undone and the box
                        // unchecked so pollRunnable never writes to a null writer.
                        try {
                            Environment.getExternalStoragePublicDirectory("ExampleCorp").mkdir();
                            csvWriter = new FileWriter(csvFile);
                            Log.i("file", "started");
                        }
                        catch(IOException e) {
                            e.printStackTrace();
                            recordRequested = false;
                            recordBox.setChecked(false);
                            clearButton.setText("CLEAR DATA");
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    }

                    // Same clamp and round-down as the focus listener, because the field may still
                    // hold unvalidated text when Start is pressed.
                    if (pollFreqInput.getText().toString().isEmpty()) {
                        pollFreqInput.setText(String.valueOf(minPollFreq));
                    }
                    if (Double.parseDouble(pollFreqInput.getText().toString()) < minPollFreq) {
                        pollFreqInput.setText(String.valueOf(minPollFreq));
                    }
                    if (Double.parseDouble(pollFreqInput.getText().toString()) > maxPollFreq) {
                        pollFreqInput.setText(String.valueOf(maxPollFreq));
                    }
                    Long value = Long.valueOf((long) Double.parseDouble(pollFreqInput.getText().toString()));
                    value /= 100;
                    value *= 100;
                    pollFreqInput.setText(value.toString());

                    // The display is rebuilt only while the field is still editable, just before
                    // it is locked below for the duration of polling.
                    if(pollFreqInput.isEnabled()){
                        setupDisplay(getView());
                    }
                    pollFreqInput.setEnabled(false);
                    pollFreqInput.setAlpha(0.5f);
                    // First reading arrives one interval after the press; pollRunnable then
                    // reposts itself with the same interval.
                    handler.postDelayed(pollRunnable, Long.parseLong(pollFreqInput.getText().toString()));
                    startButton.setText("STOP POLLING");
                    polling = true;
                    // Record is locked while polling so a recording cannot be toggled mid-run.
                    recordBox.setAlpha((float) 0.5);
                    recordBox.setClickable(false);
                }
            }
        });

        rootView.findViewById(R.id.Clear_Data).setOnClickListener(new View.OnClickListener(){

            // Clears the plotted points, stops polling and, if a recording is open, closes and
            // publishes it.
            public void onClick(View view) {
                if (pollFreqInput.getText().toString().isEmpty()) {
                    pollFreqInput.setText(String.valueOf(minPollFreq));
                }

                series.resetData(new com.jjoe64.graphview.series.DataPoint[0]);                                                           //reset series data
                clearButton.setText("CLEAR DATA");

                // Checked and unclickable is the state that marks an open recording; only then is
                // there a writer to close.
                if(recordBox.isChecked() && !recordBox.isClickable()) {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    try {
                        csvWriter.close();
                        // Asks the media scanner to index the finished file so it becomes visible
                        // to other apps.
                        MediaScannerConnection.scanFile(ActivityMain.getAppContext(),
                                new String[] {csvFile.toString()},
                                null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                        Log.i("ExternalStorage", "Scanned " + path + ":");
                                        Log.i("ExternalStorage", "-> uri=" + uri);
                                    }
                                });
                        Toast.makeText(getView().getContext(), "Data Saved. Touch share to send.", Toast.LENGTH_LONG).show();
                    }
                    catch(IOException e) {
                        e.printStackTrace();
                    }

                    recordBox.setAlpha(1);
                    recordBox.setClickable(true);
                    shareButton.setAlpha(1);
                    shareButton.setClickable(true);
                    shareButton.setEnabled(true);
                }
                pollFreqInput.setEnabled(true);
                pollFreqInput.setAlpha(1f);
                handler.removeCallbacks(pollRunnable);
                polling = false;
                setupDisplay(getView());
                // Starts one interval below zero so the next graph point lands at 0; e.g. 500 ms
                // gives -0.5, and the first tick adds 0.5.
                elapsedSeconds = -Double.parseDouble(pollFreqInput.getText().toString()) / 1000;
            }
        });

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only a confirmed selection from the indicator list is stored, both locally and in
        // deviceProperties, where applySettings reads it back.
        if (resultCode == Activity.RESULT_OK && requestCode == 6) {                                         //if edit screen is returning and save was pushed
            // The Short stored here matches the unboxing cast in applySettings.
            pollingType = (short) data.getIntExtra("ReturnSelected", 0);                                  //save index that was returned from the edit screen
            connection.deviceProperties.put("POLLING_TYPE", pollingType);
            applySettings(getView());                                                                          //call method to update new settings
            setupDisplay(getView());
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);                                                                                    //calls base method and enable options menu operations
        connection = (ConnectionManager) getActivity().getApplication();
        // Stores the polling type as a Short so applySettings can unbox it before any selection is
        // made.
        connection.deviceProperties.put("POLLING_TYPE", pollingType);
        series = new com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint>(new com.jjoe64.graphview.series.DataPoint[0]);
    }

    /**
     * Builds "NAME_YYYYMMDDThhmmssZ.csv" from the current UTC time, padding each field below 10
     * with a leading zero, e.g. month index 2 becomes "03" and minute 7 becomes "07".
     */
    private String buildFileName(){
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String value = "";
        if(connection.deviceProperties.get("DEVICE_NAME") != null) {
            value = connection.deviceProperties.get("DEVICE_NAME").toString();
        }
        else{
            value = "SP233";
        }
        // Drops every character that is not an ASCII letter or digit, so "SP-233 A" becomes
        // "SP233A" and cannot add separators to the path.
        value = value.replaceAll("[^A-Za-z0-9]", "");
        Log.i("device", String.valueOf(connection.deviceProperties.get("DEVICE_NAME")));
        value += "_";
        // Calendar.MONTH counts from 0, hence the +1 in the month checks below.
        value += String.valueOf(calendar.get(Calendar.YEAR));
        if(calendar.get(Calendar.MONTH) + 1 < 10){
            value += "0" + String.valueOf(calendar.get(Calendar.MONTH) + 1);
        }
        else{
            value += String.valueOf(calendar.get(Calendar.MONTH) + 1);
        }
        if(calendar.get(Calendar.DAY_OF_MONTH) < 10){
            value += "0" + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) + "T";
        }
        else {
            value += String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) + "T";
        }
        if(calendar.get(Calendar.HOUR_OF_DAY) < 10){
            value += "0" + calendar.get(Calendar.HOUR_OF_DAY);
        }
        else {
            value += calendar.get(Calendar.HOUR_OF_DAY);
        }
        if(calendar.get(Calendar.MINUTE) < 10){
            value += "0" + calendar.get(Calendar.MINUTE);
        }
        else {
            value += calendar.get(Calendar.MINUTE);
        }
        if(calendar.get(Calendar.SECOND) < 10){
            value += "0" + calendar.get(Calendar.SECOND) + "Z.csv";
        }
        else {
            value += calendar.get(Calendar.SECOND) + "Z.csv";
        }
        Log.i("file", "Created");
        return value;
    }

    /**
     * Reloads input type, temperature unit and polling type from deviceProperties, resets the poll
     * button and refreshes the two label views; callers still need setupDisplay to rebuild the
     * graph area.
     */
    private void applySettings(View rootView) {                                                     //method for setting object look based on app settings and values

        // Casts unbox the stored objects, so INPUT_TYPE and TEMPERATURE_UNIT must be stored as
        // Byte and POLLING_TYPE as Short, or a ClassCastException is thrown.
        inputType = (short) ((byte)connection.deviceProperties.get("INPUT_TYPE"));        //get the currently stored input type
        temperatureUnit = (byte)(connection.deviceProperties.get("TEMPERATURE_UNIT"));                //get currently stored temp unit
        pollingType = (Short)(connection.deviceProperties.get("POLLING_TYPE"));                       //get the currently stored polling type
        // Only the flag and label are reset here; callers that need polling stopped also remove
        // pollRunnable from the handler.
        polling = false;
        Resources res = getResources();
        Button button = (Button) rootView.findViewById(R.id.Start_Polling);
        button.setText("START POLLING");
        if(pollingType == 0 && valueView != null) {
            valueView.setText("");
        }

        // labels is reused as scratch space for each string array in turn; the stored indices must
        // be within each array's bounds.
        labels = res.getStringArray(R.array.Input_Type_SPx33);                                      //update array list of possible input types here
        TextView inputTypeTextView = (TextView) rootView.findViewById(R.id.TestInputType);          //find the text view object for the input type
        inputTypeTextView.setText(labels[inputType]);                                               //set text view value to the stored input type

        labels = res.getStringArray(R.array.Polling_Type);                                               //update array list of possible polling types here
        TextView pollingTypeTextView = (TextView) rootView.findViewById(R.id.Indicator_TextView);   //find the text view object for the polling tupe
        pollingTypeTextView.setText(labels[pollingType]);                                            //set text view value to the stored polling type

        hasStoragePermission = checkStoragePermission();
        if(recordRequested && hasStoragePermission){
            recordBox.setChecked(true);
        }

    }

    /**
     * Gives touch feedback and returns true only for a release inside the view; both rect and the
     * converted touch point are in the parent's coordinates, since getX and getY are relative to
     * the view.
     */
    private boolean highlightOnTouch(View view, MotionEvent event){                                         //button highlight method for on touch actions

        int action = event.getActionMasked();                                                               //masked touch action
        Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());             //create rectangle from button bounds
        boolean isTap = false;                                                                          //method return variable to determine if the action is a tap

        switch( action ) {                                                                                  //press down, release and slide on button options
            case MotionEvent.ACTION_DOWN:                                                                   //if button is pressed
            // A second finger down also lights the button, and lifting any extra finger clears it.
            case MotionEvent.ACTION_POINTER_DOWN:
                view.setBackgroundColor(0xFF33CCFF);                                                        //give button a blue glow
                break;

            case MotionEvent.ACTION_POINTER_UP:
                view.setBackgroundColor(Color.WHITE);
                break;

            case MotionEvent.ACTION_UP:                                                                     //if button is released
                view.setBackgroundColor(Color.WHITE);                                                       //remove blue glow from button
                                                                                                        //if press is released inside button (tap)
                isTap = rect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY());
                break;

            // Sliding off the button clears the highlight, but sliding back does not restore it.
            case MotionEvent.ACTION_MOVE:                                                                   //if button was pressed and slides off instead of released
                                                                                                        //if slide is outside of button area
                if (!rect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY())) {
                    view.setBackgroundColor(Color.WHITE);                                                   //remove blue glow from button
                }
                break;

            case MotionEvent.ACTION_CANCEL:                                                                 //if a secondary event occurs and interupts the slide
                view.setBackgroundColor(Color.WHITE);                                                       //remove blue glow from button
                break;
        }
        return  isTap;
    }

    /**
     * Empties the graph area and rebuilds it for the current polling type, also resetting the poll
     * button label to its start text.
     */
    private void setupDisplay(View rootView) {

        Resources res = getResources();
        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.GraphArea);
        Button button = (Button)rootView.findViewById(R.id.Clear_Data);
        ((Button) rootView.findViewById(R.id.Start_Polling)).setText("START POLLING");

        layout.removeAllViews();

        switch(pollingType) {
            // Value mode builds a fresh ValueTextView each time, so pollRunnable always writes
            // into the view currently on screen.
            case 0:
                Typeface tf = Typeface.createFromAsset(res.getAssets(), "fonts/FUTURAM.TTF"); //import good value font
                valueView = new ValueTextView(getActivity());             //create value view object for good value
                valueView.setMaxLines(1);
                valueView.setTypeface(tf);
                valueView.setTextColor(Color.parseColor("#56AACF"));
                valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
                valueView.setGravity(Gravity.CENTER_HORIZONTAL);
                valueView.setBackgroundColor(Color.WHITE);
                valueView.setText("");
                layout.addView(valueView);
                pollFreqInput.setEnabled(true);
                pollFreqInput.setAlpha(1f);
                break;

            case 1:
                // Each rebuild creates a new GraphView but adds the same series, so points plotted
                // earlier are shown again.
                graphView = new com.jjoe64.graphview.GraphView(getActivity());

                graphView.setTitle(connection.deviceProperties.get("DEVICE_NAME") + " Polling Graph");
                graphView.getViewport().setBackgroundColor(0);
                // The first format is used for the time axis with at least one decimal; the second
                // forces exactly three integer and three fraction digits on the value axis, e.g.
                // 4.5 is shown as "004.500".
                NumberFormat nf1 = NumberFormat.getInstance();
                nf1.setMinimumFractionDigits(1);
                NumberFormat nf2 = NumberFormat.getInstance();
                nf2.setMinimumIntegerDigits(3);
                nf2.setMaximumIntegerDigits(3);
                nf2.setMinimumFractionDigits(3);
                nf2.setMaximumFractionDigits(3);
                graphView.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(nf1, nf2));

                graphView.addSeries(series);

                graphView.getViewport().setXAxisBoundsManual(true);
                graphView.getViewport().setMinX(0.0);
                if (pollFreqInput.getText().toString().isEmpty()) {
                    pollFreqInput.setText(String.valueOf(minPollFreq));
                }
                // Shows ten poll intervals at once: interval ms / 100 seconds, e.g. 500 ms gives a
                // 5 second window.
                graphView.getViewport().setMaxX(Double.parseDouble(pollFreqInput.getText().toString())/100);
                graphView.getViewport().setScrollable(true);
                graphView.getViewport().setScalable(true);

                graphView.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
                graphView.getGridLabelRenderer().setNumHorizontalLabels(5);
                graphView.getGridLabelRenderer().setNumVerticalLabels(6);
                layout.addView(graphView);
                button.setAlpha(1);
                button.setClickable(true);
                recordBox.setAlpha(1);
                recordBox.setClickable(true);
                break;
        }
    }

    /**
     * One poll tick: reads a value, shows or plots it, optionally writes a CSV row, then always
     * reposts itself, so only removeCallbacks ends the loop.
     */
    private final Runnable pollRunnable = new Runnable() {
        public void run() {

            float value;
            value = signalSource.readValue();

            switch (pollingType){

                case 0:
                    Resources res = getResources();
                    String gmValue;
                    labels = res.getStringArray(R.array.Poll_Units_SPx33);
                    // Two decimals in the device locale for display only.
                    gmValue = String.format(Locale.getDefault(), "%.2f", value);

                    // Input types 0 to 7 take their unit from the temperature setting; 8 and 9
                    // both use unit label 2; any other type leaves the text unchanged.
                    switch ((byte) connection.deviceProperties.get("INPUT_TYPE")) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            valueView.setText(gmValue + labels[temperatureUnit]);        //set value of good value
                            break;

                        case 8:
                            valueView.setText(gmValue + labels[2]);
                            break;

                        case 9:
                            valueView.setText(gmValue + labels[2]);
                            break;
                    }
                    valueView.refresh();
                    break;

                case 1:
                    // Advances time by one interval from the field text, which stays fixed because
                    // the field is disabled while polling.
                    elapsedSeconds += Double.parseDouble(pollFreqInput.getText().toString())/1000;
                    // Appends with scroll-to-end, keeping at most 5000 points in the series.
                    series.appendData(new com.jjoe64.graphview.series.DataPoint(elapsedSeconds, value), true, 5000);

                    if(recordBox.isChecked()) {
                        try {
                            // Locale.US keeps the decimal separator a period, so values like 1.5
                            // cannot clash with the comma column separator.
                            String timeFormat = String.format(Locale.US, "%.1f", elapsedSeconds);
                            csvWriter.write(timeFormat + "," + String.valueOf(value) + "\n");
                            Log.i("data", "written");
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            Log.i("write", "failed");
                            // On a write error the box is unchecked, so later ticks skip writing;
                            // the writer is closed here because Clear and onPause no longer see a
                            // recording to close.
                            recordRequested = false;
                            recordBox.setChecked(false);
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            try {
                                csvWriter.close();
                            }
                            catch (IOException closeError) {
                                closeError.printStackTrace();
                            }
                        }
                    }
            }

            // Rereads the interval on each repost; the field is locked, so the delay matches the
            // one polling started with.
            handler.postDelayed(this, Long.parseLong(pollFreqInput.getText().toString()));
        }
    };

    /**
     * Below API 23 storage permission is granted at install time, so only newer versions are
     * checked at runtime.
     */
    public boolean checkStoragePermission(){
        if(Build.VERSION.SDK_INT < 23) return true;
        if(getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED){
            return true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Hides the soft keyboard once the view exists, so the poll frequency field does not open
        // it on arrival.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);

        // Visibility hints can arrive before the fragment is resumed and has a view; polling is
        // stopped only when a resumed fragment is hidden.
        if (isResumed()) {
            if(!isVisibleToUser) {
                handler.removeCallbacks(pollRunnable);
                polling = false;
                applySettings(getView());
            }
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // The display is built first so valueView and the graph exist before applySettings touches
        // them; without a device name the user is sent up to the parent screen instead.
        setupDisplay(getView());
        if(connection.deviceProperties.get("DEVICE_NAME") == null) {
            NavUtils.navigateUpFromSameTask(getActivity());
        }
        else {
            applySettings(getView());
        }
    }

    @Override
    public void onPause() {

        super.onPause();

        // Leaving the screen ends an open recording the same way Clear does, but without enabling
        // share or resetting the graph.
        if(recordBox.isChecked() && !recordBox.isClickable()) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try {
                csvWriter.close();
                MediaScannerConnection.scanFile(ActivityMain.getAppContext(),
                        new String[] {csvFile.toString()},
                        null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                Log.i("ExternalStorage", "-> uri=" + uri);
                            }
                        });
                Toast.makeText(getView().getContext(), "Data Saved", Toast.LENGTH_SHORT).show();
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }

        handler.removeCallbacks(pollRunnable);
        polling = false;

    }
}
