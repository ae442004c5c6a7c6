/*
 * Polls one input value on a timer and shows it either as large text or as points on a scrolling
 * graph, optionally recording the graph points to a CSV file that can then be shared. onCreate
 * takes the ConnectionManager from the application and creates the point series; onCreateView
 * wires the controls; applySettings and setupPollingView rebuild the display from the INPUT_TYPE
 * and POLLING_TYPE entries in its deviceProperties map. The Start button posts pollTask on the
 * fragment's Handler, and pollTask re-posts itself after each read, using the interval in
 * pollFreqInput, until Stop, Clear, onPause or hiding removes it. An open recording is marked only
 * by the record check box being checked and not clickable, and Clear and onPause test that pair
 * before closing the writer and handing the file to the media scanner.
 */
package com.galtatec.calibration35;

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
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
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
import com.jjoe64.graphview.series.PointsGraphSeries;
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
 * The hosting activity's application must be a ConnectionManager, because onCreate casts
 * getApplication() to it, and onCreate must run before any view code here reads deviceProperties.
 */
public class DiagnosticCenterFragment extends Fragment {

    /**
     * Assigned in onCreate; most methods read deviceProperties through it, so none of them may run
     * earlier.
     */
    private ConnectionManager connectionManager = null;
    /**
     * Bound to the looper of the thread that constructs the fragment; pollTask is posted here, so
     * its view updates run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Static, so every instance of this fragment reads its values from the same object.
     */
    private final static InputConfig sampler = new InputConfig();
    /**
     * Index into the input-type string array, loaded by applySettings from INPUT_TYPE.
     */
    private short inputType = 0;
    /**
     * 0 builds the text display and 1 the graph; any other value builds no display, and pollTask
     * then only reschedules itself.
     */
    private short pollingType = 0;
    private ValueTextView valueView;
    private EditText pollFreqInput;
    private PointsGraphSeries<DataPoint> series;
    private GraphView graphView;
    /**
     * Decides whether the Start button starts or stops; set false by every path that removes
     * pollTask, and also by applySettings.
     */
    private boolean polling = false;
    /**
     * Bounds in milliseconds that the interval field is clamped to, both on focus loss and when
     * polling starts.
     */
    private int minPollMs = 100;
    private int maxPollMs = 60000;
    /**
     * Reused for three different string arrays, so it holds whichever one was loaded last.
     */
    private String[] units;
    /**
     * X coordinate of the last graph point; Clear sets it to minus one interval, so the next point
     * lands at 0.
     */
    private double elapsedSeconds;
    /**
     * Both are set when a recording starts and closed by Clear, onPause or a failed write.
     */
    private File csvFile;
    private CheckBox recordCheckBox;
    private ImageButton shareButton;
    private FileWriter csvWriter;
    private boolean storageGranted = false;
    /**
     * The user's last requested check state, kept so applySettings can re-check the box once
     * permission has been granted.
     */
    private boolean recordRequested = false;

    /**
     * Builds filename for storing data from DCFragment
     */
    private String buildFileName() {

        // UTC is used so the time stamp below can end with "Z".
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        StringBuilder filename;

        // Uses the connected device's name when one is stored, otherwise a fixed fallback name.
        if(connectionManager.deviceProperties.get("DEVICE_NAME")!=null)
            filename = new StringBuilder(connectionManager.deviceProperties.get("DEVICE_NAME").toString());
        else
            filename = new StringBuilder("TT236");

        // Keeps only ASCII letters and digits, so "AB-12 x" becomes "AB12x".
        String alphanum = filename.toString().replaceAll("[^A-Za-z0-9]","");
        filename = new StringBuilder(alphanum);

        Log.i("device",String.valueOf(connectionManager.deviceProperties.get("DEVICE_NAME")));

        // Each field below 10 gets a leading zero, giving a name of the form
        // NAME_YYYYMMDDThhmmssZ.csv.
        filename.append("_");
        filename.append(String.valueOf(cal.get(Calendar.YEAR)));

        // Calendar.MONTH is zero-based, so 1 is added to both the test and the value.
        if ((cal.get(Calendar.MONTH) + 1) < 10)
            filename.append("0").append(String.valueOf(cal.get(Calendar.MONTH) + 1));
        else
            filename.append(String.valueOf(cal.get(Calendar.MONTH) + 1));

        if(cal.get(Calendar.DATE)<10)
            filename.append("0").append(String.valueOf(cal.get(Calendar.DATE))).append("T");
        else
            filename.append(String.valueOf(cal.get(Calendar.DATE))).append("T");

        if(cal.get(Calendar.HOUR_OF_DAY)<10)
            filename.append("0").append(cal.get(Calendar.HOUR_OF_DAY));
        else
            filename.append(cal.get(Calendar.HOUR_OF_DAY));

        if(cal.get(Calendar.MINUTE)<10)
            filename.append("0").append(cal.get(Calendar.MINUTE));
        else
            filename.append(cal.get(Calendar.MINUTE));

        if(cal.get(Calendar.SECOND)<10)
            filename.append("0").append(cal.get(Calendar.SECOND)).append("Z.csv");
        else
            filename.append(cal.get(Calendar.SECOND)).append("Z.csv");

        Log.i("file","Created");

        return filename.toString();
    }

    //Saves new settings to fragment
    private void applySettings(View view){

        //Grab new settings from app the fragment is resumed.
        inputType = (byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        // The casts unbox, so INPUT_TYPE must be stored as a Byte and POLLING_TYPE as a Short,
        // which is how onCreate and onActivityResult store the latter.
        pollingType = (short) connectionManager.deviceProperties.get("POLLING_TYPE");
        // Resets the flag and the button label together so the next Start press starts polling.
        polling = false;

        //Get strings from resource files.
        Resources res = getResources();
        Button startButton = (Button) view.findViewById(R.id.Start_Polling);
        startButton.setText("START POLLING");


        // Only the text display is cleared; valueView is still null before setupPollingView has
        // run once.
        if(pollingType == 0 && valueView != null) valueView.setText("");

        units = res.getStringArray(R.array.Input_Type_TTx36);
        TextView inputTypeSummary = (TextView) view.findViewById(R.id.TestInputType);
        // inputType is used directly as an array index, so it has to lie within the length of the
        // input-type array.
        inputTypeSummary.setText(units[inputType]);

        units = res.getStringArray(R.array.Polling_Type);
        TextView indicatorSummary = (TextView) view.findViewById(R.id.Indicator_TextView);
        indicatorSummary.setText(units[pollingType]);

        storageGranted = hasStoragePermission();

        // Re-checks the box only when the user asked for recording and permission is now held, for
        // example on resume after granting it in the system dialog.
        if(recordRequested) {
            if (storageGranted) {
                recordCheckBox.setChecked(true);
            }
        }

    }

    //Touch listeners to highlight touch areas
    private boolean onTouchHighlight(View view, MotionEvent event){

        // The masked action drops the pointer index, so second-finger down and up events match the
        // POINTER cases below.
        int action = event.getActionMasked();
        boolean clicked = false;

        // The rectangle is in parent coordinates while event x and y are view-local, so the tests
        // add left and top: with left 100 and width 50, a release at x 30 tests 130 (inside) and
        // at x 60 tests 160 (outside).
        Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());

        switch(action) {

            case MotionEvent.ACTION_DOWN:
                // Highlights on press; every release or cancel restores the plain background.
                view.setBackgroundColor(0xFF33CCFF);
                break;

            case MotionEvent.ACTION_UP:
                view.setBackgroundColor(0xFFFFFFFF);
                // A click counts only when the finger is lifted inside the view, and this method
                // returns true for nothing else.
                if(rect.contains(view.getLeft()+(int) event.getX(), view.getTop()+(int) event.getY()))
                    clicked = true;
                break;

            case MotionEvent.ACTION_CANCEL:
                view.setBackgroundColor(0xFFFFFFFF);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                view.setBackgroundColor(0xFF33CCFF);
                break;

            case MotionEvent.ACTION_POINTER_UP:
                view.setBackgroundColor(0xFFFFFFFF);
                if(rect.contains(view.getLeft()+(int) event.getX(), view.getTop()+(int) event.getY()))
                    clicked = true;
                break;

            case MotionEvent.ACTION_MOVE:
                // Sliding out removes the highlight; sliding back in does not restore it.
                if(!rect.contains(view.getLeft()+(int) event.getX(), view.getTop()+(int) event.getY()))
                    view.setBackgroundColor(0xFFFFFFFF);
                break;
        }

        return clicked;
    }

    //Selects polling view
    private void setupPollingView(View view) {

        //Changes view based on selected polling type
        Resources res = getResources();
        Button clearButton = (Button) view.findViewById(R.id.Clear_Data);
        final LinearLayout graphArea = (LinearLayout) view.findViewById(R.id.GraphArea);
        ((Button) view.findViewById(R.id.Start_Polling)).setText("START POLLING");
        // Fills an empty interval with the minimum so the parse for the graph window below
        // succeeds.
        if (pollFreqInput.getText().toString().isEmpty())
            pollFreqInput.setText(String.valueOf(minPollMs));

        // The old display is discarded, and each call creates a fresh valueView or graphView.
        graphArea.removeAllViews();
        switch (pollingType) {

            case 0:
                Typeface font = Typeface.createFromAsset(res.getAssets(), "fonts/FUTURAM.TTF");
                valueView = new ValueTextView(getActivity());
                valueView.setMaxLines(1);
                valueView.setTypeface(font);
                valueView.setTextColor(Color.parseColor("#56AACF"));
                valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
                valueView.setGravity(Gravity.CENTER_HORIZONTAL);
                valueView.setBackgroundColor(Color.WHITE);
                valueView.setText("");
                graphArea.addView(valueView);
                pollFreqInput.setEnabled(true);
                pollFreqInput.setAlpha(1);
                break;

            case 1:

                graphView = new GraphView(this.getActivity());

                if(connectionManager.deviceProperties.get("DEVICE_NAME")!=null)
                    graphView.setTitle(connectionManager.deviceProperties.get("DEVICE_NAME") + " Polling Graph");
                else
                    graphView.setTitle("TT236 Polling Graph");

                // Color 0 is fully transparent, so the viewport shows the layout's background.
                graphView.getViewport().setBackgroundColor(0);

                NumberFormat numberFormatX = NumberFormat.getInstance();
                numberFormatX.setMinimumFractionDigits(1);
                NumberFormat numberFormatY = NumberFormat.getInstance();
                // Y labels always show three integer and three fraction digits, so 5.2 is shown as
                // 005.200 with the locale's separators.
                numberFormatY.setMinimumIntegerDigits(3);
                numberFormatY.setMaximumIntegerDigits(3);
                numberFormatY.setMinimumFractionDigits(3);
                numberFormatY.setMaximumFractionDigits(3);

                graphView.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(numberFormatX, numberFormatY));
                  
                // The same series object is attached to every rebuilt graph, so its points survive
                // a rebuild until Clear resets them.
                graphView.addSeries(series);

                graphView.getViewport().setXAxisBoundsManual(true);
                graphView.getViewport().setMinX(0);
                // The visible window is the interval divided by 100 seconds, which is ten polls:
                // at 200 ms it spans 2 s and holds ten points.
                graphView.getViewport().setMaxX((Double.parseDouble(pollFreqInput.getText().toString())/100));
                graphView.getViewport().setScrollable(true);
                graphView.getViewport().setScalable(true);
                graphView.getGridLabelRenderer().setVerticalLabelsColor((Color.WHITE));
                graphView.getGridLabelRenderer().setNumHorizontalLabels(5);
                graphView.getGridLabelRenderer().setNumVerticalLabels(6);

                graphArea.addView(graphView);

                // Only graph mode enables Clear and recording; text mode leaves their state
                // unchanged.
                clearButton.setAlpha(1f);
                clearButton.setClickable(true);
                recordCheckBox.setAlpha(1f);
                recordCheckBox.setClickable(true);

                break;
        }


    }

    /**
     * Inflates View for DCFragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_diagnostic_center, container, false);
        recordCheckBox = (CheckBox) view.findViewById(R.id.record);
        shareButton = (ImageButton) view.findViewById(R.id.shareButton);
        Button clearButton = (Button) view.findViewById(R.id.Clear_Data);
        pollFreqInput = (EditText) view.findViewById(R.id.pollFreq);

        // Sharing stays disabled until Clear has saved a recording, so csvFile is set whenever the
        // button is usable.
        shareButton.setAlpha(0.5f);
        shareButton.setClickable(false);
        shareButton.setEnabled(false);

            // Without a device name the settings are skipped here; onResume then navigates back
            // up.
            if (connectionManager.deviceProperties.get("DEVICE_NAME") != null)
                applySettings(view);
            // Needs recordCheckBox and pollFreqInput, which are assigned above.
            setupPollingView(view); // Change view based on polling type.


        //Poll Frequency edit text config
        view.findViewById(R.id.pollFreq).setOnFocusChangeListener(new OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {

                // Clamps the interval to the bounds and then rounds it down to a multiple of 100:
                // 250 becomes 200, 150.7 becomes 100, and 60500 is first clamped to 60000.
                if (pollFreqInput.getText().toString().isEmpty())
                    (pollFreqInput).setText(String.valueOf(minPollMs));
                if (Double.parseDouble(pollFreqInput.getText().toString()) < minPollMs)
                    (pollFreqInput).setText(String.valueOf(minPollMs));
                if (Double.parseDouble(pollFreqInput.getText().toString()) > maxPollMs)
                    (pollFreqInput).setText(String.valueOf(maxPollMs));

                Long temp = Long.valueOf((Long.valueOf((long) Double.parseDouble(pollFreqInput.getText().toString())) / 100)) * 100;
                (pollFreqInput).setText(temp.toString());
            }

        });

        view.findViewById(R.id.shareButton).setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

                Uri path;

                // A send intent carrying the CSV as its stream, offered through a chooser.
                Intent email = new Intent();
                email.setAction(Intent.ACTION_SEND);
                email.setType("text/plain");
                path = Uri.fromFile(csvFile);

                // Above API 23 the file is passed as a content URI from the FileProvider
                // authority; otherwise the plain file URI from above is used.
                if(Build.VERSION.SDK_INT > 23) {
                    path = FileProvider.getUriForFile(getActivity(), "com.galtatec.file.provider", csvFile);
                    email.putExtra(Intent.EXTRA_STREAM, path);
                } else {
                    email.putExtra(Intent.EXTRA_STREAM, path);
                }
                startActivity(Intent.createChooser(email, "Send eMail.."));

            }

        });

        //Toggles recording and asks for storage access when it is missing.
        view.findViewById(R.id.record).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Permission is rechecked on every tap because it can change outside the app.
                storageGranted = hasStoragePermission();

                if(recordCheckBox.isChecked())
                    recordRequested = true;
                else
                    recordRequested = false;

                // Without permission the box is unchecked at once, and the system request is made
                // only after the explanation dialog is dismissed.
                if(!storageGranted){ //Pops up dialog
                    recordCheckBox.setChecked(false);

                    //TODO use alertdialogfragment for compatibility instead of alertdialog
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle("This app needs storage access");
                    dialog.setMessage("Storage permission is necessary to save the input data.");
                    dialog.setPositiveButton(android.R.string.ok, null);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @TargetApi(23)
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        }
                    });

                    dialog.show();
                }

                // Re-checks the box when permission is already held and the user asked to record;
                // the box is clickable only while there is no polling and no open recording.
                applySettings(DiagnosticCenterFragment.this.getView());
            }
        });

        //Opens the indicator type selection
        view.findViewById(R.id.Indicator_Button).setOnTouchListener(new OnTouchListener() {

            public boolean onTouch(View v, MotionEvent ev) {

                // Opens the indicator list only for a release inside the button; the result
                // arrives in onActivityResult under request code 6.
                if(onTouchHighlight(v,ev)) {

                    v.performClick();
                    Intent listIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    listIntent.putExtra("StringListId", R.array.Polling_Type);
                    listIntent.putExtra("SelectedItem", (int) pollingType);
                    listIntent.putExtra("Header", "Indicator Options");
                    startActivityForResult(listIntent, 6);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                // Every event is consumed so that the highlight logic sees the whole gesture.
                return true;
            }

        });

        final Button startPollingButton = (Button) view.findViewById(R.id.Start_Polling);
        //Toggles polling button, adjusts graph time scale, and saves new poll freq after validation
        view.findViewById(R.id.Start_Polling).setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

                // Each press disables sharing, so a file can only be shared after Clear has closed
                // it.
                shareButton.setAlpha(0.5f);
                shareButton.setClickable(false);
                shareButton.setEnabled(false);

                if (!polling) {

                    // A box that is checked and not clickable marks an open recording; Clear and
                    // onPause() test exactly that pair before closing csvWriter.
                    if(recordCheckBox.isClickable()&&recordCheckBox.isChecked()){
                        // The screen stays on while a recording is open; every path that ends the
                        // recording clears the flag.
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        //Options shift to save and clear when saving
                        clearButton.setText("SAVE & CLEAR");

                        //Make new file to save to
                        Log.i("file","Starting");
                        String filename = buildFileName();
                        Log.i("filename",filename);
                        File csvDir;

                        csvDir = Environment.getExternalStoragePublicDirectory("Galtatec");

                        // The mkdir result is ignored; an existing directory is simply kept.
                        csvDir.mkdir();

                        csvFile = new File(csvDir, filename);
                        try{
                            csvDir = Environment.getExternalStoragePublicDirectory("Galtatec");

                            csvDir.mkdir();
                            // FileWriter creates the file, or truncates one that already exists.
                            csvWriter = new FileWriter(csvFile);

                            Log.i("file","started");
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the recording state is undone, so polling still starts
                            // but writes nothing.
                            recordCheckBox.setChecked(false);
                            recordRequested = false;
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            clearButton.setText("CLEAR DATA");
                        }

                    }

                    // Same clamping and rounding as on focus loss, because Start can be pressed
                    // without the field ever losing focus.
                    if (pollFreqInput.getText().toString().isEmpty())
                        (pollFreqInput).setText(String.valueOf(minPollMs));
                    if (Double.parseDouble(pollFreqInput.getText().toString()) < minPollMs)
                        (pollFreqInput).setText(String.valueOf(minPollMs));
                    if (Double.parseDouble(pollFreqInput.getText().toString()) > maxPollMs)
                        pollFreqInput.setText(String.valueOf(maxPollMs));

                    Long temp = Long.valueOf((Long.valueOf((long) Double.parseDouble(pollFreqInput.getText().toString())) / 100)) * 100; // Rounds down to a multiple of 100 ms.
                    pollFreqInput.setText(temp.toString());

                    // Rebuilds the display so the graph window matches the new interval; this is
                    // skipped when the field is already disabled, as after polling was stopped by
                    // hiding the fragment.
                    if(pollFreqInput.isEnabled())
                        setupPollingView(getView());

                    pollFreqInput.setEnabled(false);
                    pollFreqInput.setAlpha(0.5f);

                    // The first read happens one interval after the press.
                    handler.postDelayed(pollTask, Long.parseLong(pollFreqInput.getText().toString()));
                    startPollingButton.setText("STOP POLLING");
                    polling = true;
                    recordCheckBox.setAlpha(0.5f);
                    recordCheckBox.setClickable(false);

                } else {


                    handler.removeCallbacks(pollTask);
                    startPollingButton.setText("START POLLING");
                    polling = false;
                    // valueView is cleared even in graph mode, so it must have been created by an
                    // earlier text-mode build.
                    valueView.setText("");
                    pollFreqInput.setEnabled(true);
                    pollFreqInput.setAlpha(1f);

                    // A checked box stays locked, so the recording stays open across Stop and
                    // Start and only Clear or onPause closes it.
                    if(recordCheckBox.isChecked())
                    {
                        recordCheckBox.setAlpha(0.5f);
                        recordCheckBox.setClickable(false);
                    }
                    else
                    {
                        recordCheckBox.setAlpha(1f);
                        recordCheckBox.setClickable(true);
                    }

                }

            }

        });

        //Clears the graph data and saves the recording file if one is open
        view.findViewById(R.id.Clear_Data).setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

                // Removes every point from the shared series, which the rebuild below keeps empty.
                series.resetData(new DataPoint[0]);
                clearButton.setText("CLEAR DATA");

                if(recordCheckBox.isChecked() && !recordCheckBox.isClickable()){
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    try {
                        // Closing flushes the buffered rows; the scan then registers the file with
                        // the media store.
                        csvWriter.close();
                        MediaScannerConnection.scanFile(ActivityMain.getAppContext(),
                                new String[] { csvFile.toString() }, null,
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
                    // Unlocks recording and enables sharing of the file just closed.
                    recordCheckBox.setAlpha(1f);
                    recordCheckBox.setClickable(true);
                    shareButton.setAlpha(1f);
                    shareButton.setClickable(true);
                    shareButton.setEnabled(true);

                }

                pollFreqInput.setEnabled(true);
                pollFreqInput.setAlpha(1f);

                // Stops polling and rebuilds the display, returning the screen to its idle state.
                handler.removeCallbacks(pollTask);
                polling = false;
                setupPollingView(getView());
                // Set one interval below zero, so with a 500 ms interval it becomes -0.5 and the
                // first point after restart lands at 0.0.
                elapsedSeconds = -Double.parseDouble(pollFreqInput.getText().toString()) / 1000; // Resets time scale on graph

            }

        });

        return view;


    }


    /**
     * Callback from sub activities
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                case 6:
                    // The selection is stored in the shared properties so that applySettings,
                    // which rereads POLLING_TYPE, and later rebuilds agree with it.
                    pollingType = (short) data.getIntExtra("ReturnSelected", 0);
                    connectionManager.deviceProperties.put("POLLING_TYPE", pollingType);
                    applySettings(getView());
                    setupPollingView(getView());
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Makes Polling Data and ConnectionManager Objects Available To Fragment
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        connectionManager = (ConnectionManager) getActivity().getApplication();
        // Seeds POLLING_TYPE as a Short holding the field's starting value 0 on every creation, so
        // the cast in applySettings succeeds.
        connectionManager.deviceProperties.put("POLLING_TYPE", pollingType);
        // Created once per fragment instance, so graph points outlive view rebuilds.
        series = new PointsGraphSeries<>(new DataPoint[0]);
    }

    /**
     * Reads the input value, shows or graphs it, and schedules the next poll.
     */
    private final Runnable pollTask = new Runnable() {

        public void run() {


            // The value is read on every tick, whichever display mode is active.
            float value = sampler.readInputValue();
            switch (pollingType) {



                case 0:

                    Resources res = getResources();
                    units = res.getStringArray(R.array.Poll_Units_TTx36);
                    // Two decimals in the default locale for display only.
                    String valueAsText = String.format(Locale.getDefault(), "%.2f", value);

                    // Input types 0 to 4 get the first unit suffix and 5 to 6 the second; any
                    // other type leaves the text unchanged.
                    switch (((byte) connectionManager.deviceProperties.get("INPUT_TYPE"))) {

                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            valueView.setText(valueAsText + units[0]);
                            break;

                        case 5:
                        case 6:
                            valueView.setText(valueAsText + units[1]);
                            break;

                    }

                    valueView.refresh();
                    break;

                case 1:
                    // Time advances by the configured interval, not by measured time, so elapsedSeconds counts
                    // polls in seconds: at 200 ms the points fall at 0.2, 0.4, 0.6 and so on.
                    elapsedSeconds = elapsedSeconds + (Double.parseDouble(pollFreqInput.getText().toString()))/1000;
                    // Scrolls to keep the newest point in view and keeps at most 5000 points.
                    series.appendData(new DataPoint(elapsedSeconds, value), true, 5000);

                    if(recordCheckBox.isChecked()){
                        try {
                            // Rows look like "0.2,12.34"; Locale.US keeps the decimal point from
                            // being written as a comma, which would split the CSV fields.
                            csvWriter.write(String.format(Locale.US, "%.1f", elapsedSeconds)+","+String.valueOf(value)+"\n");
                            Log.i("data","written");
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.i("write","failed");
                            // A failed write ends the recording: the box is unchecked, screen-on
                            // is released and the writer is closed.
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

            }

            // Reschedules with the field's current text; the field is disabled while polling, so
            // the interval stays fixed.
            handler.postDelayed(this,Long.parseLong(pollFreqInput.getText().toString()));
        }

    };


    public boolean hasStoragePermission(){

        // Before API 23 permissions are granted at install time, so no runtime check is needed.
        if(Build.VERSION.SDK_INT < 23) return true;
        else if(getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
            return true;
        }
        return false;

    }



    @Override
    public void onActivityCreated(Bundle outState) {
        super.onActivityCreated(outState);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard so the interval field does not open it when the screen appears.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);
        // Stops polling when the fragment is hidden.
        if(isResumed()){
            if(!isVisibleToUser) {
                handler.removeCallbacks(pollTask);
                polling = false;
                applySettings(getView());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The display is rebuilt before the device check, so it exists even when the screen then
        // navigates away.
        setupPollingView(getView());

        // With no device name stored, the screen returns to its parent activity.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null){
            NavUtils.navigateUpFromSameTask(getActivity());
        }

        else {
            applySettings(getView());
        }


    }

    @Override
    public void onPause() {

        super.onPause();

        // Closes an open recording the same way Clear does, so pausing saves the file.
        if(recordCheckBox.isChecked() && !recordCheckBox.isClickable()){ getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try {
                csvWriter.close();
                MediaScannerConnection.scanFile(ActivityMain.getAppContext(),
                        new String[] { csvFile.toString() }, null,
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

        // Polling always stops on pause; the user must press Start again after resuming.
        handler.removeCallbacks(pollTask);
        polling = false;


    }

}
