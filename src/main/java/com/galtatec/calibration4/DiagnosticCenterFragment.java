/*
 * Polls a single input value on a Handler timer and shows it either as large text (polling type 0)
 * or as a scrolling points graph (type 1), optionally writing each graph point to a CSV file.
 * Device settings come in through the shared application's deviceProperties map.
 * applyPollingSettings copies the input and polling types into fields and labels, and
 * setupPollingView rebuilds the display area for the current type. The start button arms pollTask,
 * which reposts itself on the same handler at the interval typed in the poll field until stop,
 * clear, pause or hiding removes it. The record check box doubles as state: checked and
 * unclickable means a log file is open, and Clear or onPause close it.
 */
package com.galtatec.calibration4;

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
 * This is a diagnostic screen that polls an input value on a timer. It shows the value as text
 * (type 0) or a scrolling graph (type 1), and in graph mode it can record points to a CSV file in
 * the public "Galtatec" folder.
 */
public class DiagnosticCenterFragment extends Fragment {

    /**
     * Scratch holder for whichever string array was loaded last; applyPollingSettings and pollTask
     * both overwrite it before indexing, so it carries no state between calls.
     */
    private String[] labels;
    /**
     * Set in onCreate from the host activity's Application, so every later callback, onCreateView
     * included, relies on onCreate having run first.
     */
    private ConnectionManager app = null;
    private com.jjoe64.graphview.GraphView pollingGraph;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the fragment; pollTask runs there and updates views directly.
     */
    private final Handler handler = new Handler();
    private CheckBox recordCheckBox;
    /**
     * Kept across rebuilds of the graph: setupPollingView attaches this same series to each new
     * GraphView, so points survive a type switch or a resume and are dropped only by Clear.
     */
    private com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint> dataSeries;
    private EditText pollFreqInput;
    /**
     * X coordinate of the latest plotted point in seconds; pollTask adds one interval before each
     * point, so from the default 0 the first point sits at interval/1000.
     */
    private double elapsedSeconds;
    /**
     * Index into the Input_Type_TTx38 labels, read from deviceProperties by applyPollingSettings.
     */
    private short inputType = 0;
    /**
     * 0 selects the text readout and 1 the graph in both setupPollingView and pollTask; any other
     * value leaves the display area empty and polls without showing anything.
     */
    private short pollingType = 0;
    private boolean polling = false;
    /**
     * Bounds for the poll field in milliseconds; a value below 100 becomes 100 and one above 60000
     * becomes 60000 before it is rounded down to a multiple of 100.
     */
    private int minPollMs = 100;
    private int maxPollMs = 60000;
    private ValueTextView pollingText;
    /**
     * Open only while a recording runs; created in the start handler and closed by Clear, onPause
     * or a failed write in pollTask.
     */
    private FileWriter logWriter;
    private File logFile;
    private ImageButton shareButton;
    /**
     * Static, so one sampler is shared by every instance of this fragment; pollTask reads one
     * value from it on each tick.
     */
    private static final ScaleConfig sampler = new ScaleConfig();
    private boolean storageGranted = false;
    /**
     * Remembers that the user checked Record even when the box had to be unchecked for lack of
     * permission; applyPollingSettings ticks the box again once permission is held.
     */
    private boolean recordRequested = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        View view = inflater.inflate(R.layout.fragment_diagnostic_center, container, false);

        // Grab handles to all the views if necessary
        recordCheckBox = (CheckBox)view.findViewById(R.id.record);
        // Sharing starts locked because no finished file exists yet; only the Clear handler
        // unlocks it, after closing a recording.
        shareButton = (ImageButton)view.findViewById(R.id.shareButton);
        final Button clearDataButton = (Button)view.findViewById(R.id.Clear_Data);
        pollFreqInput = (EditText)view.findViewById(R.id.pollFreq);
        final Button startPollingButton = (Button)view.findViewById(R.id.Start_Polling);
        shareButton.setAlpha(0.5f);
        shareButton.setClickable(false);
        shareButton.setEnabled(false);

        // Labels and types are read only when a device name is known, since applyPollingSettings
        // unboxes INPUT_TYPE and POLLING_TYPE from the same map and indexes label arrays with
        // them.
        if (app.deviceProperties.get("DEVICE_NAME") != null) {
            applyPollingSettings(view);
        }
        setupPollingView(view);

        // Setup any handling for view changes etc...
        view.findViewById(R.id.pollFreq).setOnFocusChangeListener(new View.OnFocusChangeListener() { //Detects focus changes on the poll interval field
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Clamp the poll interval and round it down to a multiple of 100 ms
                try {
                    // Parsed only to test the text; the listener runs on both gaining and losing
                    // focus. Example: "abc" becomes "100", "99999" becomes "60000", and "250.7"
                    // passes both bounds, truncates to 250 and rounds down to 200.
                    Double.parseDouble(pollFreqInput.getText().toString());
                } catch (NumberFormatException e) {
                    pollFreqInput.setText(String.valueOf(minPollMs));
                }
                if(Double.parseDouble(pollFreqInput.getText().toString())<minPollMs){
                    pollFreqInput.setText(String.valueOf(minPollMs));
                }
                if(Double.parseDouble(pollFreqInput.getText().toString())>maxPollMs){
                    pollFreqInput.setText(String.valueOf(maxPollMs));
                }
                // The cast truncates before the integer division, so the field always ends holding
                // a whole number that Long.parseLong in the start handler and pollTask can read.
                Long pollVal = (long) Double.parseDouble(pollFreqInput.getText().toString());
                pollVal = (pollVal/100)*100;
                pollFreqInput.setText(pollVal.toString());
            }
        });
        view.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() { //gives user option to share the recorded .CSV file
            @Override
            public void onClick(View v) {
                // ACTION_SEND with the CSV attached as EXTRA_STREAM; logFile is the file of the
                // last recording, which Clear closes before it enables this button.
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                Uri fileUri = Uri.fromFile(logFile);
                if(Build.VERSION.SDK_INT > 23) { //Above API 23 attach the file through a content URI from the FileProvider
                    shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, FileProvider.getUriForFile((getActivity()),
                            "com.galtatec.file.provider", logFile));
                }
                else{
                    shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, fileUri);
                }
                startActivity(Intent.createChooser(shareIntent,"Send eMail.."));
            }
        });
        view.findViewById(R.id.record).setOnClickListener(new View.OnClickListener() { //Detects check box changes and checks storage permission
            @Override
            public void onClick(View v) {
                // Permission is checked again on every tap because it can be granted or revoked in
                // system settings while this screen is open.
                storageGranted = hasStoragePermission();
                if(recordCheckBox.isChecked()){
                    recordRequested = true;
                }
                else{
                    recordRequested = false;
                }
                if(!storageGranted){ //without storage permission uncheck recording and request it
                    recordCheckBox.setChecked(false);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("This app needs storage access");
                    builder.setMessage("Storage permission is necessary to save the input data.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    // The runtime request waits until the explanation dialog is dismissed, whether
                    // by OK or by tapping outside it; request code 1 is used.
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @TargetApi(23)
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        }
                    });
                    builder.show();
                }
                // Re-reads the settings so that, when permission is already held, the box reflects
                // recordRequested; with permission missing it stays unchecked.
                applyPollingSettings(getView());
            }
        });
        view.findViewById(R.id.Indicator_Button).setOnTouchListener(new View.OnTouchListener() { //Sets up the indicator Type button
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The listener consumes every event and opens the list only on a release inside
                // the button, so performClick is called by hand to keep accessibility click
                // handling.
                if(handleTouchHighlight(v,event)) {
                    v.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    // The list shows the Polling_Type strings with the current type preselected;
                    // the choice comes back through onActivityResult under request code 6.
                    intent.putExtra("StringListId", R.array.Polling_Type);
                    intent.putExtra("SelectedItem", (int) pollingType);
                    intent.putExtra("Header", "Indicator Options");
                    startActivityForResult(intent, 6);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });
        view.findViewById(R.id.Start_Polling).setOnClickListener(new View.OnClickListener() { //Setup actions for start/stop polling button
            @Override
            public void onClick(View v) {
                shareButton.setAlpha(0.5f); //Lock out share button until we have a file to send
                shareButton.setClickable(false);
                shareButton.setEnabled(false);
                // Stopping leaves any recording open. The box stays locked while it is checked, so
                // the file is closed only by Clear or onPause().
                if(polling==true){ //Stop polling
                    // Removing the pending tick stops further reads and writes; elapsedSeconds and
                    // the series are kept, so a restart continues the same time axis.
                    handler.removeCallbacks(pollTask);
                    startPollingButton.setText("START POLLING");
                    polling = false;
                    pollingText.setText("");
                    pollFreqInput.setEnabled(true);
                    pollFreqInput.setAlpha(1);
                    if(recordCheckBox.isChecked()!=true){
                        recordCheckBox.setAlpha(1f);
                        recordCheckBox.setClickable(true);
                    }
                    else {
                        recordCheckBox.setAlpha(0.5f);
                        recordCheckBox.setClickable(false);
                    }
                }
                else{ //setup for starting polling next
                    if((recordCheckBox.isClickable()==true)&&(recordCheckBox.isChecked())){ //if we haven't started recording yet
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //keep phone from going to sleep
                        clearDataButton.setText("SAVE & CLEAR");
                        Log.i("file", "Starting");
                        // The name carries a UTC timestamp down to the second, so each recording
                        // gets its own file unless two start within the same second.
                        String fileName = createFileName();    //Create file name
                        Log.i("filename", fileName.toString());
                        Environment.getExternalStoragePublicDirectory("Galtatec").mkdir();    //Creates the save directory if necessary
                        logFile = new File(Environment.getExternalStoragePublicDirectory("Galtatec"), fileName); //Log file in the save directory
                        try {
                            Environment.getExternalStoragePublicDirectory("Galtatec").mkdir();    //Creates the save directory if necessary
                            // FileWriter truncates any existing file of that name; on failure the
                            // box is unchecked below so pollTask never writes, and polling still
                            // starts.
                            logWriter = new FileWriter(logFile);
                            Log.i("file", "started");
                        } catch (IOException e) {
                            e.printStackTrace();
                            recordRequested = false;
                            recordCheckBox.setChecked(false);
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            clearDataButton.setText("CLEAR DATA");
                        }
                    }
                    // Same clamp and rounding as the focus listener, repeated because the button
                    // can be pressed while the field still has focus and holds unchecked text.
                    try {
                        Double.parseDouble(pollFreqInput.getText().toString());
                    } catch (NumberFormatException e) {
                        pollFreqInput.setText(String.valueOf(minPollMs));
                    }
                    if(Double.parseDouble(pollFreqInput.getText().toString())<minPollMs){
                        pollFreqInput.setText(String.valueOf(minPollMs));
                    }
                    if(Double.parseDouble(pollFreqInput.getText().toString())>maxPollMs){
                        pollFreqInput.setText(String.valueOf(maxPollMs));
                    }
                    Long pollVal = (long) Double.parseDouble(pollFreqInput.getText().toString());
                    pollVal = (pollVal/100)*100;
                    pollFreqInput.setText(pollVal.toString());
                    // The field is enabled on a first start and after Stop, so the display is
                    // rebuilt; when polling was ended by a path that leaves it disabled, such as
                    // setUserVisibleHint, the current display is reused.
                    if(pollFreqInput.isEnabled()) {
                        setupPollingView(getView());
                    }
                    pollFreqInput.setEnabled(false);
                    pollFreqInput.setAlpha(0.5f);
                    // The first tick fires one full interval after the press, not at once;
                    // pollTask then reposts itself with the same delay.
                    handler.postDelayed(pollTask, Long.parseLong(pollFreqInput.getText().toString())); //start polling
                    startPollingButton.setText("STOP POLLING");
                    polling = true;
                    recordCheckBox.setAlpha(0.5f);
                    recordCheckBox.setClickable(false);

                }
            }
        });
        view.findViewById(R.id.Clear_Data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { //Clear history and reshow graph
                // An empty field would make the parse at the end of this handler throw, so it is
                // reset to the minimum first.
                if (pollFreqInput.getText().toString().isEmpty()) {
                    pollFreqInput.setText(String.valueOf(minPollMs));
                }
                // Empties the shared series so the next run starts with no points on the graph.
                dataSeries.resetData(new com.jjoe64.graphview.series.DataPoint[0]);
                clearDataButton.setText("CLEAR DATA");
                // Checked and unclickable marks an open recording. The writer is closed only here
                // and in onPause().
                if(recordCheckBox.isChecked()&&(recordCheckBox.isClickable()!=true)){//If recording in progress
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //recording complete so it's OK for phone to go to sleep
                    try {
                        // Closing flushes buffered rows; the media scan then adds the file to the
                        // media store so other apps can find it.
                        logWriter.close();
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
                    // The box is unlocked even when close failed, which ends the recording state
                    // because checked and clickable no longer counts as an open file.
                    recordCheckBox.setAlpha(1f);
                    recordCheckBox.setClickable(true);
                    shareButton.setAlpha(1f); //Unlock share when we have a file to send
                    shareButton.setClickable(true);
                    shareButton.setEnabled(true);
                }
                pollFreqInput.setEnabled(true);
                pollFreqInput.setAlpha(1);
                handler.removeCallbacks(pollTask); //stop polling
                polling = false;
                setupPollingView(getView());
                // Starts one interval below zero because pollTask adds an interval before
                // plotting; with 500 ms this gives -0.5, and the first point lands at 0.0.
                elapsedSeconds = (-(Double.parseDouble(pollFreqInput.getText().toString())/1000));
            }
        });

        return view;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as backing out of the list, keep the current type.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 6:
                    pollingType = (short)data.getIntExtra("ReturnSelected", 0);
                    // Written back into deviceProperties because applyPollingSettings reads
                    // POLLING_TYPE from there and would otherwise restore the old value.
                    app.deviceProperties.put("POLLING_TYPE", pollingType);
                    // Order matters: the settings pass updates pollingType and the labels first,
                    // then the display is rebuilt for the new type.
                    applyPollingSettings(getView());
                    setupPollingView(getView());
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup the fragment, initializing any data that is needed by the view
        setHasOptionsMenu(true);
        app = (ConnectionManager)getActivity().getApplication();
        // Seeds POLLING_TYPE as a boxed Short so the (Short) cast in applyPollingSettings succeeds
        // before the user picks a type; each new fragment instance resets the stored type to 0.
        app.deviceProperties.put("POLLING_TYPE", pollingType);
        // Created once per fragment instance and reused by every graph built in setupPollingView.
        dataSeries = new com.jjoe64.graphview.series.PointsGraphSeries<>(new com.jjoe64.graphview.series.DataPoint[0]);
    }

    /**
     * Replaces the contents of GraphArea with a fresh view for pollingType and resets the start
     * button label; it neither stops polling nor changes elapsedSeconds.
     */
    private void setupPollingView(View view) {
        Resources res = getResources();

        // Find handles to the views

        LinearLayout graphArea = (LinearLayout)view.findViewById(R.id.GraphArea);
        final Button clearButton = (Button)view.findViewById(R.id.Clear_Data);
        final Button startPollingButton = (Button)view.findViewById(R.id.Start_Polling);
        startPollingButton.setText("START POLLING");
        if (pollFreqInput.getText().toString().isEmpty()) {
            pollFreqInput.setText(String.valueOf(minPollMs));
        }
        // Old views are removed first, so pollingText and pollingGraph refer to the widgets now on
        // screen.
        graphArea.removeAllViews();

        switch (pollingType) {
            case 0: {
                Typeface myTypeface = Typeface.createFromAsset(res.getAssets(), "fonts/FUTURAM.TTF");
                // A new text view is made on each rebuild, and pollTask writes to whichever one
                // this field holds at the time.
                pollingText = new ValueTextView(getActivity());
                pollingText.setMaxLines(1);
                pollingText.setTypeface(myTypeface);
                pollingText.setTextColor(Color.parseColor("#56AACF"));
                pollingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
                pollingText.setGravity(Gravity.CENTER_HORIZONTAL);
                pollingText.setBackgroundColor(Color.WHITE);
                pollingText.setText("");
                graphArea.addView(pollingText);
                pollFreqInput.setEnabled(true);
                pollFreqInput.setAlpha(1);
                break;
            }

            case 1: {
                pollingGraph = new com.jjoe64.graphview.GraphView(getActivity());
                if(app.deviceProperties.get("DEVICE_NAME")!=null){
                    pollingGraph.setTitle((app.deviceProperties.get("DEVICE_NAME") + " Polling Graph"));
                }else{
                    // Fallback title when no device name is stored.
                    pollingGraph.setTitle("TT338 Polling Graph");
                }
                pollingGraph.getViewport().setBackgroundColor(0);

                // X labels show at least one decimal of seconds; Y labels are fixed at three
                // integer and three fraction digits in the default locale, so 7.5 renders as
                // 007.500 where the decimal mark is a point.
                NumberFormat horizontalLabels = NumberFormat.getInstance();
                horizontalLabels.setMinimumFractionDigits(1);
                NumberFormat verticalLabels = NumberFormat.getInstance();
                verticalLabels.setMinimumIntegerDigits(3);
                verticalLabels.setMaximumIntegerDigits(3);
                verticalLabels.setMinimumFractionDigits(3);
                verticalLabels.setMaximumFractionDigits(3);

                pollingGraph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(horizontalLabels, verticalLabels));

                pollingGraph.addSeries(dataSeries);
                pollingGraph.getViewport().setXAxisBoundsManual(true);
                pollingGraph.getViewport().setMinX(0.0);
                // The window spans ten intervals: 500 ms per point gives a view 5.0 s wide, so
                // about ten points are visible whatever the interval.
                pollingGraph.getViewport().setMaxX(Double.parseDouble(pollFreqInput.getText().toString())/100);
                pollingGraph.getViewport().setScrollable(true);
                pollingGraph.getViewport().setScalable(true);
                pollingGraph.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
                pollingGraph.getGridLabelRenderer().setNumHorizontalLabels(5);
                pollingGraph.getGridLabelRenderer().setNumVerticalLabels(6);
                graphArea.addView(pollingGraph);
                // Graph mode unlocks Clear and Record; text mode leaves their state as it was.
                clearButton.setAlpha(1);
                clearButton.setClickable(true);
                recordCheckBox.setAlpha(1f);
                recordCheckBox.setClickable(true);
                break;
            }

            default:
                break;
        }
    }

    private boolean handleTouchHighlight(View view, MotionEvent event) {
        // Highlights the button while pressed.  Returns true only when the finger is lifted inside the button area.
        boolean buttonTouched = false; // This flag is returned as the result of this function
        // getActionMasked strips the pointer index, so down and up events from a second finger
        // match the POINTER cases.
        final int action = event.getActionMasked();
        int buttonLeft = 0;
        int buttonTop = 0;
        int buttonRight = 0;
        int buttonBOttom = 0;

        // Highlight color for when a button is pressed
        int highlight_color = 0xFF33CCFF;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Highlight button when pressed
                view.setBackgroundColor(highlight_color);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Remove highlight and return true if finger still in button
                view.setBackgroundColor(Color.WHITE);

                buttonLeft = view.getLeft();
                buttonTop = view.getTop();
                buttonRight = view.getRight();
                buttonBOttom = view.getBottom();
                Rect buttonRect = new Rect(buttonLeft, buttonTop, buttonRight, buttonBOttom);
                // getX and getY are relative to the view while getLeft and the other bounds are in
                // the parent's frame, so left and top are added before the test. Example: left 40,
                // width 200, release at x 210 gives 250, past right 240, so it returns false.
                if (buttonRect.contains(buttonLeft + (int)event.getX(), buttonTop + (int)event.getY()))
                    buttonTouched = true;
                break;

            case MotionEvent.ACTION_MOVE:
                // If finger leaves button remove highlight
                buttonLeft = view.getLeft();
                buttonTop = view.getTop();
                buttonRight = view.getRight();
                buttonBOttom = view.getBottom();
                Rect buttonRect2 = new Rect(buttonLeft, buttonTop, buttonRight, buttonBOttom);
                // Moving back inside does not restore the highlight; only a new down event does.
                if (!buttonRect2.contains(buttonLeft + (int)event.getX(), buttonTop + (int)event.getY())) {
                    view.setBackgroundColor(Color.WHITE);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Remove highlight and return false.
                view.setBackgroundColor(Color.WHITE);
                break;
            default:
                // DO NOTHING
                break;
        }
        return buttonTouched;
    }

    /**
     * Below API 23 storage permission is granted at install time, so only newer versions check it
     * at runtime.
     */
    public boolean hasStoragePermission(){
        if ((Build.VERSION.SDK_INT < 23)||(getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))
            return true;
        else
            return false;
    }
    /**
     * Syncs fields and labels with deviceProperties and resets the start button text; it sets
     * polling to false without touching the handler, so cancelling pending ticks is left to
     * callers such as setUserVisibleHint.
     */
    private void applyPollingSettings(View view) {
        // INPUT_TYPE must be stored as a Byte and POLLING_TYPE as a Short, since these casts unbox
        // exactly those wrapper types; both values index label arrays below, so they must fall
        // within the array lengths.
        inputType = (byte)(app.deviceProperties.get("INPUT_TYPE"));
        pollingType = (Short)(app.deviceProperties.get("POLLING_TYPE"));
        polling = false;
        Resources res = getResources();
        Button startPollingButton = (Button)view.findViewById(R.id.Start_Polling);
        startPollingButton.setText("START POLLING");
        if (pollingType == 0) {
            if(pollingText != null){pollingText.setText("");}
        }

        labels = res.getStringArray(R.array.Input_Type_TTx38);
        TextView txtTestType = (TextView)view.findViewById(R.id.TestInputType);
        txtTestType.setText(labels[inputType]);

        labels = res.getStringArray(R.array.Polling_Type);
        TextView txtIndicatorType = (TextView)view.findViewById(R.id.Indicator_TextView);
        txtIndicatorType.setText(labels[pollingType]);

        storageGranted = hasStoragePermission();
        // This only ever checks the box, never unchecks it; a box the user cleared stays clear
        // because recordRequested is then false.
        if((recordRequested)&&storageGranted){
             recordCheckBox.setChecked(true);
             }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hides any keyboard left open from a previous screen once the view is attached.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reacts only to being hidden while resumed, as when a pager swipes away; becoming visible
        // again does not restart polling.
        if(isResumed() && !isVisibleToUser) {
            handler.removeCallbacks(pollTask); //stop polling
            polling = false;
            // Resets the start button to START POLLING to match the stopped state.
            applyPollingSettings(getView());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The view is rebuilt before the device check, so the screen is laid out even when it is
        // about to leave.
        setupPollingView(getView());
        // Without a device name there is nothing to poll, so the user is sent up to the parent
        // activity.
        if (app.deviceProperties.get("DEVICE_NAME") == null)
            NavUtils.navigateUpFromSameTask(getActivity());
        else
            applyPollingSettings(getView());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Same test as the Clear handler: checked and locked means a file is still open, so
        // leaving the screen saves it.
        if(recordCheckBox.isChecked()&&(recordCheckBox.isClickable()!=true)){
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try {
                logWriter.close();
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
        // Polling always stops on pause, so no tick runs while the fragment is in the background.
        handler.removeCallbacks(pollTask); //stop polling
        polling = false;
    }

    /**
     * Builds name_yyyyMMddTHHmmssZ.csv from UTC fields, each date and time part padded to two
     * digits; a device named "My Dev-1" gives a name starting MyDev1_, and no device name gives
     * TT338_.
     */
    private String createFileName() { //create file name based on device name and current date and time
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String deviceName = app.deviceProperties.get("DEVICE_NAME")!=null?
                (app.deviceProperties.get("DEVICE_NAME")).toString():"TT338";
        deviceName = deviceName.replaceAll("[^A-Za-z0-9]", "");  //get rid of space chars and special characters from file names
        Log.i("device",String.valueOf(app.deviceProperties.get("DEVICE_NAME")));
        String fileName = deviceName +"_"+ String.valueOf(time.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, so one is added; March, stored as 2, becomes "03".
        if(1+time.get(Calendar.MONTH)<10){
            fileName = fileName + "0" + String.valueOf(1+time.get(Calendar.MONTH));
        }else{
            fileName = fileName + String.valueOf(1+time.get(Calendar.MONTH));
        }
        if(time.get(Calendar.DAY_OF_MONTH)<10){
            fileName = fileName + "0" + String.valueOf(time.get(Calendar.DAY_OF_MONTH))+"T";
        }else{
            fileName = fileName + String.valueOf(time.get(Calendar.DAY_OF_MONTH))+"T";
        }
        // HOUR_OF_DAY runs 0 to 23, so the name uses a 24-hour clock and sorts by time within a
        // day.
        if(time.get(Calendar.HOUR_OF_DAY)<10){
            fileName = fileName + "0" + time.get(Calendar.HOUR_OF_DAY);
        }else{
            fileName = fileName + time.get(Calendar.HOUR_OF_DAY);
        }
        if(time.get(Calendar.MINUTE)<10){
            fileName = fileName + "0" + time.get(Calendar.MINUTE);
        }else{
            fileName = fileName + time.get(Calendar.MINUTE);
        }
        if(time.get(Calendar.SECOND)<10){
            fileName = fileName + "0" + time.get(Calendar.SECOND) + "Z.csv";
        }else{
            fileName = fileName + time.get(Calendar.SECOND) + "Z.csv";
        }
        Log.i("file","Created");
        return (fileName);
    }

    /**
     * Runs on the handler's thread once per interval; every tick, whatever the type, reads one
     * value and reposts itself, so it keeps running until a caller removes it from the handler.
     */
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            //Actually read input
            float inputValue = sampler.readInputValue();

            switch (pollingType) {
                case 0:
                    Resources res = getResources();
                    String units = "";
                    String pollText;
                    // Units come from the first entry of Poll_Units_TTx37 for every input type;
                    // the value has two decimals in the device locale, so 3.14159 shows as 3.14
                    // followed by the unit.
                    labels = res.getStringArray(R.array.Poll_Units_TTx37);
                    units = labels[0];
                    pollText = String.format(Locale.getDefault(), "%.2f", inputValue) + units;

                    pollingText.setText(pollText);
                    pollingText.refresh();
                    break;
                case 1:
                    // append the new data point to the series and update he graph
                    elapsedSeconds = (elapsedSeconds + ((Double.parseDouble(pollFreqInput.getText().toString()))/1000));
                    // appendData keeps at most 5000 points, dropping the oldest, and scrolls the
                    // viewport to the newest.
                    dataSeries.appendData(new com.jjoe64.graphview.series.DataPoint(elapsedSeconds, inputValue), true /*scroll to end*/, 5000 /*max history*/);
                    // Rows are written only in graph mode, so a text-mode run writes nothing even
                    // with Record checked.
                    if(recordCheckBox.isChecked()) { //if recording is checked, write to log file
                        try {
                            // Locale.US forces a decimal point so the comma stays the only field
                            // separator; a point at 2.0 s reading 4.5 is written as 2.0,4.5.
                            logWriter.write(String.format(Locale.US, "%.1f",elapsedSeconds)+","+String.valueOf(inputValue)+"\n");
                            Log.i("data","written");
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.i("write","failed");
                            // After a failed write the box is unchecked, so later ticks skip
                            // writing and Clear no longer treats it as an open recording; polling
                            // itself goes on.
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
            // Schedule the next poll with the current poll interval
            handler.postDelayed(this, Long.parseLong(pollFreqInput.getText().toString()));
        }

    };

}
