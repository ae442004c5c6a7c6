/*
 * Runs a diagnostics tab that polls a connected device for input readings and shows each one
 * either as a large text value or as a point on a scrolling graph, optionally logging graph points
 * to a CSV file that can be shared. A Handler reposts pollRunnable at the interval typed in the
 * polling field, while dataReceiver, registered in onResume and unregistered in onPause, turns
 * DATAUPDATE broadcasts into showValue calls. The polling type and input type live in the
 * application's shared deviceProperties map; applyConfig reads them and setupDisplay rebuilds the
 * graph area to match. A recording opens its writer when polling starts with the record box
 * checked and closes it on Clear Data or onPause, after which the share button sends the file.
 */
package com.galtatec.accessory3;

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

public class DiagnosticCenterFragment extends Fragment {

    /**
     * Set in onCreate from the Application object, so it is null until onCreate runs;
     * onCreateView, applyConfig and setupDisplay all dereference it.
     */
    private ConnectionManager connectionManager = null;
    /**
     * Runs pollRunnable on the thread that created the fragment; every stop path calls
     * removeCallbacks on this same handler.
     */
    private final Handler pollHandler = new Handler();
    /**
     * Used as an index into the Input_Type_uB47 string array, so it must stay within that array's
     * length.
     */
    private short inputType = 0;
    /**
     * 0 selects the text indicator and 1 the line graph in setupDisplay and showValue; any other
     * value builds and shows nothing, since neither switch has a default. It also indexes the
     * Polling_Type array.
     */
    private short pollingType = 0;
    /**
     * Set true only by a Start Polling click and cleared by stop, clear, pause, hide and
     * applyConfig; pollRunnable reposts itself only while it is true.
     */
    private boolean polling = false;
    /**
     * Static, so every instance of this fragment shares one parser for sending reads and decoding
     * the received bytes.
     */
    private static final ConfigProtocol parser = new ConfigProtocol();
    /**
     * Polling interval limits in milliseconds; entries are clamped to this range and then rounded
     * down to a multiple of 100.
     */
    private int minPollFreq = 500;
    private int maxPollFreq = 60000;
    /**
     * Last answer from hasStoragePermission, refreshed in applyConfig and on each record box
     * click.
     */
    private boolean storageReady = false;
    /**
     * Remembers that the user ticked the record box, so applyConfig can tick it again once
     * permission is granted after the box was cleared for lack of it.
     */
    private boolean recordRequested = false;

    //General
    private ValueTextView indicatorText;

    // Line Graph variables.
    private GraphView graphView;
    private com.jjoe64.graphview.series.PointsGraphSeries<DataPoint> graphSeries;
    /**
     * X coordinate in seconds of the latest plotted point; each graph reading adds interval/1000,
     * and Clear Data sets it to minus one interval so the next point lands on 0.
     */
    private double elapsedSeconds;

    //Recording Variables
    private CheckBox recordCheckBox;
    /**
     * Open from the Start Polling click that began a recording until Clear Data or onPause closes
     * it; showValue appends one CSV line per graph reading.
     */
    private FileWriter logWriter;
    /**
     * Kept after closing so the share button can attach the finished file.
     */
    private File logFile;
    private ImageButton shareButton;
    private EditText pollFreqEditText;

    /**
     * Each tick calls readInputs on the shared parser. It reposts itself with the interval read
     * from the field, which is disabled while polling, so the interval stays fixed.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Readings are not returned here; showValue runs only from dataReceiver, so a tick
            // that gets no broadcast plots nothing.
            parser.readInputs();
            if (polling) {
                // Long.parseLong needs an integer string; the start handler has already rewritten
                // the field to a clean multiple of 100, such as 1200, before the first post.
                pollHandler.postDelayed(pollRunnable, Long.parseLong(pollFreqEditText.getText().toString()));
            }
        }
    };

    // Receives value packets from the device and shows them
    BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The same VALUE bytes are parsed twice: first for the packet type, where only type 2
            // is treated as a reading, then as the float reading itself.
            if ("com.galtatec.intent.DATAUPDATE".equals(intent.getAction())
                    && parser.parseConfig(intent.getByteArrayExtra("VALUE")).getType() == 2) {
                showValue(parser.parseReading(intent.getByteArrayExtra("VALUE")));
            }
        }
    };

    /*
     * Builds the name of the data log file from the device tag name and the current date and time
      */
    private String createLogFileName(){

        // UTC is used so the trailing Z in the name holds; every field below is padded to two
        // digits, giving names shaped like Tank1_YYYYMMDDTHHMMSSZ.csv.
        Calendar currentDate= Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String logFileName = "";
        // Non-alphanumeric characters are stripped so the tag fits in a file name, e.g. a tag of
        // Tank-1 becomes Tank1.
        String deviceName= connectionManager.deviceProperties.get("TAGNAME").toString().replaceAll("[^A-Za-z0-9]", "");
        Log.i("device",connectionManager.deviceProperties.get("TAGNAME").toString());
        logFileName =  logFileName  + deviceName;
        logFileName =  logFileName  + "_" + String.valueOf(currentDate.get(Calendar.YEAR));

        // Calendar months count from zero, so one is added before padding; month 0 becomes 01.
        if (currentDate.get(Calendar.MONTH) + 1 < 10)
            logFileName =  logFileName  + "0" + String.valueOf((currentDate.get(Calendar.MONTH)+1));
        else
            logFileName =  logFileName  + String.valueOf((currentDate.get(Calendar.MONTH)+1));

        if (currentDate.get(Calendar.DATE) < 10)
            logFileName =  logFileName  + "0" + String.valueOf(currentDate.get(Calendar.DATE))+ "T";
        else
            logFileName =  logFileName  + String.valueOf(currentDate.get(Calendar.DATE))+ "T";

        if (currentDate.get(Calendar.HOUR_OF_DAY) < 10)
            logFileName =  logFileName  + "0" + String.valueOf(currentDate.get(Calendar.HOUR_OF_DAY));
        else
            logFileName =  logFileName  + String.valueOf(currentDate.get(Calendar.HOUR_OF_DAY));

        if (currentDate.get(Calendar.MINUTE) < 10)
            logFileName =  logFileName + "0" + String.valueOf(currentDate.get(Calendar.MINUTE));
        else
            logFileName =  logFileName  + String.valueOf(currentDate.get(Calendar.MINUTE));

        if (currentDate.get(Calendar.SECOND) < 10)
            logFileName =  logFileName + "0" + String.valueOf(currentDate.get(Calendar.SECOND)) + "Z" + ".csv";
        else
            logFileName =  logFileName  + String.valueOf(currentDate.get(Calendar.SECOND)) + "Z" + ".csv";

        Log.i("file","Created");

        return logFileName;
    }

    /**
     * This is called after the tab has been selected and/or each time the app has come back to select
     * tab.  It allows the configuration of the things necessary for the diagnostics view when new
     * devices are connected.
     * @param v The view currently loaded
     * @return void
     */
    private void applyConfig(View v) {
        String[] units;
        Resources res = getResources();

        //Get the currently configured input type
        inputType = (byte) connectionManager.deviceProperties.get("INPUT_TYPE");

        //What is the currently selected polling type?
        pollingType = ((Short) connectionManager.deviceProperties.get("POLLING_TYPE"));
        // Clearing the flag only stops pollRunnable from reposting after its next tick; a callback
        // already posted still runs once.
        polling = false;

        //Set up polling display
        Button startPoll = (Button) v.findViewById(com.galtatec.acromagagilityconfigtool.R.id.Start_Polling);
        startPoll.setText("START POLLING");
        // Blanks the indicator because any polling in progress has just been marked stopped.
        if(pollingType == 0 && indicatorText != null) indicatorText.setText("");

        // inputType and pollingType index these arrays directly, so a stored value outside either
        // array throws ArrayIndexOutOfBoundsException.
        units = res.getStringArray(R.array.Input_Type_uB47);
        ((TextView)v.findViewById(R.id.TestInputType)).setText(units[inputType]);

        //Set up indicator display
        units = res.getStringArray(R.array.Polling_Type);
        ((TextView)v.findViewById(R.id.Indicator_TextView)).setText(units[pollingType]);

        //Has the user granted permission to write to the SD card?
        storageReady = hasStoragePermission();
        // Re-ticks a record choice that the record listener had to undo while permission was
        // missing, once permission is granted; this method never unchecks the box.
        if(recordRequested && storageReady) recordCheckBox.setChecked(true);
    }

    /**
     * Determines when a user has touched to edit the config
     * @param v The view currently touched
     * @param event The motion event that happened
     * @return True if highlight is finished
     */
    private boolean handleHighlight(View v, MotionEvent event) {

        boolean result = false;
        int action = event.getActionMasked();
        // Bounds are in parent coordinates while touch X and Y are relative to the view, so the
        // checks below add left and top to compare like with like.
        Rect location = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

        switch(action) {
            case(MotionEvent.ACTION_DOWN):
            case (MotionEvent.ACTION_POINTER_DOWN):
                //user has touched
                v.setBackgroundColor(0xFF33CCFF);
                break;
            case (MotionEvent.ACTION_UP):
            case (MotionEvent.ACTION_POINTER_UP):
                //user has lifted
                v.setBackgroundColor(0xFFFFFFFF);
                // A lift inside the view counts as a tap, e.g. a view at left 100 lifted at x 30
                // tests 130 against the rect; a lift outside only clears the highlight.
                boolean isInBounds = location.contains(v.getLeft() + (int)event.getX(), v.getTop() + (int)event.getY());
                if(isInBounds) {result = true;}
                break;
            case (MotionEvent.ACTION_MOVE):
                //user has moved
                boolean isMoveInBounds = location.contains(v.getLeft() + (int)event.getX(), v.getTop() + (int)event.getY());
                // Dragging out drops the highlight, and dragging back in does not restore it.
                if(!isMoveInBounds) {v.setBackgroundColor(0xFFFFFFFF);}
                break;
            case (MotionEvent.ACTION_CANCEL):
                //user has cancelled
                v.setBackgroundColor(0xFFFFFFFF);
        }
        // Only an up or pointer-up inside the bounds returns true; every other action returns
        // false.
        return result;
    }

    /**
     * Builds the display for the selected polling type.  Called on resume and when the polling type is changed
     * @return void
     * @param v The view to setup
     */
    private void setupDisplay(View v) {

        Resources resources = getResources();
        // Emptied and refilled on each call, so the previous indicator or graph view is discarded.
        LinearLayout graphLayout= (LinearLayout) v.findViewById(R.id.GraphArea);
        Button clearData= (Button) v.findViewById(R.id.Clear_Data);
        Button button = (Button) v.findViewById(com.galtatec.acromagagilityconfigtool.R.id.Start_Polling);
        button.setText("START POLLING");

        graphLayout.removeAllViews();

        switch(pollingType) {

            case(0):
                //Indicator
                Typeface typeface = Typeface.createFromAsset(resources.getAssets(), "fonts/FUTURAM.TTF");
                // A new ValueTextView is built on each call and indicatorText then points to it;
                // showValue writes to whichever view was built last.
                indicatorText = new ValueTextView(getActivity());
                indicatorText.setMaxLines(1);
                indicatorText.setTypeface(typeface);
                indicatorText.setTextColor(Color.parseColor("#56AACF"));
                indicatorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
                indicatorText.setGravity(Gravity.CENTER_HORIZONTAL);
                indicatorText.setBackgroundColor(0xFFFFFFFF);
                indicatorText.setText("");
                graphLayout.addView(indicatorText);
                // Only the indicator case re-enables the interval field; the graph case leaves its
                // enabled state unchanged.
                pollFreqEditText.setEnabled(true);
                pollFreqEditText.setAlpha((float) 1);
                break;
            case(1):
                //Line plot
                graphView = new GraphView(getActivity());
                graphView.setTitle(connectionManager.deviceProperties.get("TAGNAME") + " Polling Graph");
                graphView.getViewport().setBackgroundColor(0);

                // One decimal on the x axis labels, three decimals on the y axis labels.
                NumberFormat nfDec1 = NumberFormat.getInstance();
                nfDec1.setMinimumFractionDigits(1);
                NumberFormat nfDec3 = NumberFormat.getInstance();
                // Y labels use exactly three integer and three fraction digits, so 7.5 shows as
                // 007.500 in an English locale; x labels get at least one decimal, so 2 shows as
                // 2.0.
                nfDec3.setMinimumIntegerDigits(3);
                nfDec3.setMaximumIntegerDigits(3);
                nfDec3.setMinimumFractionDigits(3);
                nfDec3.setMaximumFractionDigits(3);

                // Set custom label formatter.
                graphView.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(nfDec1, nfDec3));

                // Set graph data.
                graphView.addSeries(graphSeries);

                // Show ten polling intervals on the x axis.
                graphView.getViewport().setXAxisBoundsManual(true);
                graphView.getViewport().setMinX(0);
                // An empty field would make parseDouble throw just below, so it is filled with the
                // minimum first.
                if (pollFreqEditText.getText().toString().isEmpty()) {
                    pollFreqEditText.setText(String.valueOf(minPollFreq));
                }
                // The interval in milliseconds divided by 100 equals ten intervals in seconds,
                // e.g. 500 ms gives an x range of 0 to 5.0.
                graphView.getViewport().setMaxX(Double.parseDouble(pollFreqEditText.getText().toString()) / 100);
                graphView.getViewport().setScrollable(true);

                graphView.getViewport().setScalable(true);

                // Grid label style.
                graphView.getGridLabelRenderer().setVerticalLabelsColor(0xFFFFFFFF);
                graphView.getGridLabelRenderer().setNumHorizontalLabels(5);
                graphView.getGridLabelRenderer().setNumVerticalLabels(6);

                // Add graph layout.
                graphLayout.addView(graphView);
                // Clear Data and the record box are made active only here, for the graph.
                clearData.setAlpha((float) 1);
                clearData.setClickable(true);
                recordCheckBox.setAlpha((float) 1);
                recordCheckBox.setClickable(true);
                break;
        }
    }

    // Initializes fragment content.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Runs after onCreate, which must already have set connectionManager.
        View v = inflater.inflate(R.layout.fragment_diagnostic_center, container, false);
        final Button clearData= (Button) v.findViewById(R.id.Clear_Data);
        recordCheckBox= (CheckBox) v.findViewById(R.id.record);
        shareButton= (ImageButton) v.findViewById(R.id.shareButton);
        pollFreqEditText =(EditText) v.findViewById(R.id.pollFreq);
        // Sharing stays off until Clear Data closes a recorded file.
        shareButton.setAlpha((float) .5);
        shareButton.setClickable(false);
        shareButton.setEnabled(false);

        // Without a connected device the stored types are not read and the display is built for
        // the current pollingType.
        if(connectionManager.deviceProperties.get("DEVICE_NAME") != null){
            applyConfig(v);
        }
        setupDisplay(v);

        // Request WRITE_EXTERNAL_STORAGE permission.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            // The request waits until the explanation dialog is dismissed; the result uses request
            // code 1, and permission is read again through hasStoragePermission on later record
            // clicks and resumes.
            if(getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("This app needs permission to write to storage access");
                builder.setMessage("Write Storage access permission is necessary to write the data log to the device.");
                builder.setPositiveButton(android.R.string.ok, null);

                final String[] storageRequest = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @TargetApi(23)
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        requestPermissions(storageRequest, 1);
                    }
                });

                builder.show();
            }
        }
        else if(!hasStoragePermission()){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("This app needs permission to write to storage access");
            builder.setMessage("Write Storage access permission is necessary to write the data log to the device.");
            builder.setPositiveButton(android.R.string.ok, null);

            final String[] storageRequest = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @TargetApi(23)
                @Override
                public void onDismiss(DialogInterface dialog) {
                    requestPermissions(storageRequest, 1);
                }
            });

            builder.show();
        }

        //Polling frequency
        View.OnFocusChangeListener pollFreqListener =  new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                //Check polling frequency
                if(readPollFreq() < minPollFreq) {
                    pollFreqEditText.setText(String.valueOf(minPollFreq));
                }
                if(readPollFreq() > maxPollFreq) {
                    pollFreqEditText.setText(String.valueOf(maxPollFreq));
                }
                Long pollFreq= readPollFreq();
                // Integer division of the unboxed values drops the remainder, rounding down to a
                // multiple of 100.
                Long cleanPollFreq = (pollFreq/100) * 100;
                pollFreqEditText.setText(cleanPollFreq.toString());
            }
        };
        v.findViewById(R.id.pollFreq).setOnFocusChangeListener(pollFreqListener);

        //Applies share functionality
        View.OnClickListener shareListener= new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent shareIntent= new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // Relies on logFile set by a recording; the share button is enabled only after
                // Clear Data closes one.
                Uri shareUri = Uri.fromFile(logFile);
                //Newer Android versions need a content URI from the file provider
                if(Build.VERSION.SDK_INT>23){
                    shareIntent.putExtra(Intent.EXTRA_STREAM,FileProvider.getUriForFile(getActivity(),"com.galtatec.file.provider",logFile));
                }
                else
                    shareIntent.putExtra(Intent.EXTRA_STREAM,shareUri);
                startActivity(Intent.createChooser(shareIntent,"Send eMail.."));
            }
        };
        v.findViewById(R.id.shareButton).setOnClickListener(shareListener);

        //Applies record checkbox functionality
        View.OnClickListener recordListener= new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                storageReady= hasStoragePermission();
                // Records the user's choice before permission is checked, because the box may be
                // unchecked just below.
                if(recordCheckBox.isChecked()) recordRequested = true;
                else recordRequested = false;
                if(storageReady==false){
                    //User hasn't given permission to write to the device
                    recordCheckBox.setChecked(false);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("This app needs storage access");
                    builder.setMessage("Storage permission is necessary to save the input data.");
                    builder.setPositiveButton(android.R.string.ok, null);

                    // Get a list of permissions we need to request.
                    final String[] storageRequest = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @TargetApi(23)
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            requestPermissions(storageRequest, 1);
                        }
                    });
                    builder.show();
                }
                // Re-reads permission and re-ticks the box when recordRequested and permission
                // both hold.
                applyConfig(getView());
            }
        };
        v.findViewById(R.id.record).setOnClickListener(recordListener);

        //Choose the indicator type
        View.OnTouchListener changeIndicatorListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // Opens the polling type list only on a tap that ends inside the button; returning
                // true consumes every touch, so click handling comes only from performClick.
                if (handleHighlight(view, event)) {
                    view.performClick();

                    Intent startActivity = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    startActivity.putExtra("StringListId", com.galtatec.acromagagilityconfigtool.R.array.Polling_Type);
                    startActivity.putExtra("SelectedItem", (int)pollingType);
                    startActivity.putExtra("Header", "Indicator Options");
                    // Request code 6 is the one onActivityResult checks for.
                    startActivityForResult(startActivity, 6);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        };
        v.findViewById(R.id.Indicator_Button).setOnTouchListener(changeIndicatorListener);

        //Start polling button
        final Button startButton = (Button) v.findViewById(com.galtatec.acromagagilityconfigtool.R.id.Start_Polling);
        View.OnClickListener onStartClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                shareButton.setAlpha((float) .5);
                shareButton.setClickable(false);
                shareButton.setEnabled(false);
                // Stop branch: a checked record box stays locked, so the open log keeps receiving
                // lines after the next start until Clear Data closes it.
                if (polling) {
                    pollHandler.removeCallbacks(pollRunnable);
                    startButton.setText("START POLLING");
                    polling = false;
                    indicatorText.setText("");
                    pollFreqEditText.setEnabled(true);
                    pollFreqEditText.setAlpha((float) 1);
                    if (recordCheckBox.isChecked()) {
                        recordCheckBox.setAlpha((float) .5);
                        recordCheckBox.setClickable(false);
                    } else {
                        recordCheckBox.setAlpha((float) 1);
                        recordCheckBox.setClickable(true);
                    }
                } else {

                    //Keep the screen on while recording
                    if (recordCheckBox.isClickable() && recordCheckBox.isChecked()) {
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        clearData.setText("SAVE & CLEAR");
                        Log.i("file", "Starting");
                        //Create your file
                        String logFileName = createLogFileName();
                        Log.i("filename",logFileName);
                        //Write to the public Galtatec folder in the external public dir
                        Environment.getExternalStoragePublicDirectory("Galtatec").mkdir();
                        logFile = new File(Environment.getExternalStoragePublicDirectory("Galtatec"), logFileName);

                        try {
                            Environment.getExternalStoragePublicDirectory("Galtatec").mkdir();
                            logWriter = new FileWriter(logFile);
                            Log.i("file", "started");
                        } catch (IOException e) {
                            e.printStackTrace();
                            recordCheckBox.setChecked(false);
                            recordRequested = false;
                            clearData.setText("CLEAR DATA");
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    }

                    //Check polling frequency
                    if (readPollFreq() < minPollFreq) {
                        pollFreqEditText.setText(String.valueOf(minPollFreq));
                    }
                    if (readPollFreq() > maxPollFreq) {
                        pollFreqEditText.setText(String.valueOf(maxPollFreq));
                    }
                    Long pollFreq = readPollFreq();
                    Long cleanPollFreq = (pollFreq / 100) * 100;
                    pollFreqEditText.setText(cleanPollFreq.toString());

                    // When the field is enabled the display is rebuilt, so the graph's x range
                    // picks up the interval just cleaned.
                    if(pollFreqEditText.isEnabled()){
                        //From off to on so set up a new display
                        setupDisplay(getView());
                    }

                    //Update interface
                    pollFreqEditText.setEnabled(false);
                    pollFreqEditText.setAlpha((float) .5);
                    // The first read goes out one interval after the click, not at once.
                    pollHandler.postDelayed(pollRunnable, Long.parseLong(pollFreqEditText.getText().toString()));
                    startButton.setText("STOP POLLING");
                    polling = true;
                    // Locks the record box for the whole run.
                    recordCheckBox.setAlpha((float) .5);
                    recordCheckBox.setClickable(false);
                }
            }
        };
        v.findViewById(com.galtatec.acromagagilityconfigtool.R.id.Start_Polling).setOnClickListener(onStartClick);

        //Clear data button
        View.OnClickListener clearDataListener= new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // parseDouble at the end of this handler and in setupDisplay needs a number in the
                // field.
                if (pollFreqEditText.getText().toString().isEmpty()) {
                    pollFreqEditText.setText(String.valueOf(minPollFreq));
                }
                // Empties the shared series, so the rebuilt graph starts blank.
                graphSeries.resetData(new DataPoint[0]);
                clearData.setText("CLEAR DATA");

                //Stop keeping the screen on and save recording file if checked
                if(recordCheckBox.isChecked() && !recordCheckBox.isClickable() ){
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    try{
                        // Closing flushes the CSV lines, and the media scan then indexes the file
                        // so other apps can find it.
                        logWriter.close();
                        MediaScannerConnection.scanFile(ActivityMain.getAppContext(),
                                new String[] {logFile.toString()},
                                null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                        Log.i("ExternalStorage", "Scanned " + path + ":");
                                        Log.i("ExternalStorage", "-> uri=" + uri);
                                    }
                                });
                        Toast.makeText(getView().getContext(),"Data Saved. Touch share to send.", Toast.LENGTH_LONG).show();
                    }catch (IOException e){
                        e.printStackTrace();
                    }

                    recordCheckBox.setAlpha((float) 1);
                    recordCheckBox.setClickable(true);
                    // Sharing is enabled only once a file is closed and logFile points at it.
                    shareButton.setAlpha((float) 1);
                    shareButton.setClickable(true);
                    shareButton.setEnabled(true);
                }
                pollFreqEditText.setEnabled(true);
                pollFreqEditText.setAlpha((float) 1);
                pollHandler.removeCallbacks(pollRunnable);
                polling = false;
                setupDisplay(getView());
                // Minus one interval, e.g. -0.5 for 500 ms, so the first point after clearing is
                // plotted at x = 0.
                elapsedSeconds= -Double.parseDouble(pollFreqEditText.getText().toString())/1000;
            }

        };

        v.findViewById(R.id.Clear_Data).setOnClickListener(clearDataListener);

        return v;
    }

    /*
    Shows a value received from the device

    Case 0: shows the value as text with its unit

    Case 1: plots the value on the line graph and writes it to the log file when recording
    */

    public void showValue(float value) {
        String[] units;
        switch(pollingType) {
            case(0):
                //Indicator
                units = getResources().getStringArray(R.array.Poll_Units_uB30);
                // Three decimals in the device locale followed by the first entry of
                // Poll_Units_uB30, e.g. 12.3456 shows as 12.346 plus that unit.
                String valueText = String.format(Locale.getDefault(), "%.3f", value);
                indicatorText.setText(valueText + units[0]);
                indicatorText.refresh();
                break;
            case(1):
                //Line graph
                elapsedSeconds+=Double.parseDouble(pollFreqEditText.getText().toString())/1000;
                DataPoint newPoint = new DataPoint(elapsedSeconds, value);
                // Scrolls to the newest point and keeps at most 5000 points in the series.
                graphSeries.appendData(newPoint, true, 5000 /* max data points */);

                //Check if saving to file
                if(recordCheckBox.isChecked()) {
                    try{
                        // Locale.US keeps a dot decimal point so the comma stays the only
                        // separator, giving lines such as 0.5,12.3456.
                        logWriter.write(String.format(Locale.US, "%.1f", elapsedSeconds)+","+ String.valueOf(value)+"\n");
                        Log.i("data","written");
                    } catch(IOException e){
                        e.printStackTrace();
                        Log.i("write","failed");
                        recordCheckBox.setChecked(false);
                        recordRequested = false;
                        ((Button) getView().findViewById(R.id.Clear_Data)).setText("CLEAR DATA");
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
                break;
        }
    }

    /**
     * Handles the result of the polling type list activity
     * @param requestCode The request code passed to the previous activity
     * @param resultCode The result code determining ok or cancel was selected
     * @param data Intent data holding the result
     * @return void
     */
    @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode==Activity.RESULT_OK && (requestCode==6)) {
            //Set the new polling type and save that value
            pollingType= (short)data.getIntExtra("ReturnSelected",0);
            // Stored before applyConfig, which reads the type back from deviceProperties.
            connectionManager.deviceProperties.put("POLLING_TYPE", pollingType);

            //Update display and polling
            applyConfig(getView());
            // Runs after applyConfig so the rebuilt display matches the new type.
            setupDisplay(getView());
        }
    }

    // Initializes the application data.
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Store the current polling type in the device properties.
        connectionManager = (ConnectionManager) getActivity().getApplication();
        // Writes the field's starting value 0, so each new instance of this fragment resets the
        // stored polling type to the indicator.
        connectionManager.deviceProperties.put("POLLING_TYPE",pollingType);
        // Created once per fragment instance and reused by every graph that setupDisplay builds.
        graphSeries=new com.jjoe64.graphview.series.PointsGraphSeries<DataPoint>(new DataPoint[0]);
    }

    //Check permissions in Android 6 and higher
    public boolean hasStoragePermission(){
        // Before API 23 the permission is granted at install time, so no runtime check is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        else{
            return (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        }
    }

    // Reads the polling interval field as whole milliseconds, using the minimum when it is not a number.
    private long readPollFreq() {
        try {
            // Parsing as double accepts entries such as 750.9, which truncate to 750.
            return (long) Double.parseDouble(pollFreqEditText.getText().toString());
        } catch (NumberFormatException e) {
            return minPollFreq;
        }
    }

    // Hides the keyboard.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getView is non-null here because onCreateView has already returned the view.
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * If Diagnostic view is selected and other views pushed then stop polling.  Then needs to be
     * reset on selection of this view again
     * @param isVisible true is Diagnostic view is visible
     * @return void
     */
    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);

        // Hint changes before the fragment is resumed are ignored, since applyConfig needs the
        // view.
        if(this.isResumed()) {
            if(!isVisible) {
                //From on to off so stop polling
                pollHandler.removeCallbacks(pollRunnable);
                polling = false;
                applyConfig(getView());
            }
        }
    }

    /**
     * Is called every time the tab is shown.  Used to register the data receiver for the view and
     * refresh the display.
     * @return void
     */
    @Override
    public void onResume() {
        super.onResume();
        // Built from the current pollingType before applyConfig rereads the stored types.
        setupDisplay(getView());
        // Paired with unregisterReceiver in onPause, so readings are shown only while this
        // fragment is resumed.
        getActivity().registerReceiver(dataReceiver, new IntentFilter("com.galtatec.intent.DATAUPDATE"));
        if(connectionManager.deviceProperties.get("DEVICE_NAME") == null){
            // With no connected device the user is sent back up to the parent screen.
            NavUtils.navigateUpFromSameTask(getActivity());
        }
        else{
            applyConfig(getView());
        }

    }

    /**
     * Is called when fragment is no longer active or during app onPause.  Used to unregister the
     * data receiver
     * @return void
     */
    @Override
    public void onPause() {
        super.onPause();

        //Stop keeping the screen on and save recording file if checked
        if(recordCheckBox.isChecked() && !recordCheckBox.isClickable() ){
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            //Close and save
            try{
                logWriter.close();
                MediaScannerConnection.scanFile(ActivityMain.getAppContext(),
                        new String[] {logFile.toString()},
                        null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                Log.i("ExternalStorage", "-> uri=" + uri);
                            }
                        });

                Toast.makeText(getView().getContext(),"Data Saved", Toast.LENGTH_SHORT).show();
            }catch (IOException e){
                e.printStackTrace();
            }
        }
        // Polling stops before the receiver is removed, undoing what onResume registered.
        pollHandler.removeCallbacks(pollRunnable);
        polling = false;

        getActivity().unregisterReceiver(dataReceiver);
    }

}
