/*
 * Polls a reading on a fixed interval and shows it either as one large text readout or as points
 * on a scrolling graph, chosen by POLLING_TYPE in the application's shared deviceProperties map. A
 * Handler reposts pollRunnable after each sample until stop, clear, onPause or loss of visibility
 * removes it. The interval comes from a text field that is clamped to 100–60000 ms, rounded down
 * to a multiple of 100 and locked while polling. In graph mode, ticking the record box before
 * start opens a UTC-stamped CSV file that each sample is appended to; clear or onPause closes it,
 * and clear then enables sharing it. onCreate must run before the view is built, because it sets
 * the connection and the data series that every later method uses.
 */
package com.galtatec.calibration12;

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
 * Each instance keeps its own polling and recording state, but all instances read samples through
 * the one static sampler.
 */
public class DiagnosticCenterFragment extends Fragment {
    /**
     * Static, so every instance of this fragment reads through the same DeviceConfig object.
     */
    private static final DeviceConfig sampler = new DeviceConfig();
    // Custom fragment for handling device polling screen
    // Variable definitions
    private ConnectionManager connection = null;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * pollRunnable runs on that thread and can update views directly.
     */
    private final Handler handler = new Handler();

    private EditText pollFreqInput;
    /**
     * Created only by setupPollView in indicator mode; a switch to capture mode leaves the last
     * reference in place.
     */
    private ValueTextView readoutView;
    private com.jjoe64.graphview.GraphView graph;

    /**
     * These three are indexes into string arrays, so each must stay within the bounds of the array
     * it selects from.
     */
    private short inputType = 0;
    private short pollingType = 0;
    private short temperatureUnit = 0;
    /**
     * X value of the next graph point, advanced by one interval per sample. Clear sets it to minus
     * one interval, so with 500 ms it becomes -0.5 and the first sample after clear lands at 0.0.
     */
    private double elapsedSeconds = 0; // polling session duration
    /**
     * Reused for three different string arrays: input type names, polling type names, and the unit
     * suffixes that pollRunnable loads on every tick.
     */
    private String[] unitLabels;

    /**
     * Built once in onCreate and re-added to each new GraphView, so points survive setupPollView
     * rebuilds until clear resets them; appendData keeps at most 5000 of them.
     */
    private com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint> dataSeries;

    /**
     * True only between a start press and the next stop, clear, onPause or visibility loss.
     */
    private boolean polling = false;
    /**
     * Polling interval bounds in milliseconds, applied by the focus listener and again by the
     * start button.
     */
    private int minPollMs = 100;
    private int maxPollMs = 60000;

    private boolean storagePermitted = false;
    /**
     * Remembers that the user ticked record, so refreshSettings can tick the box again once
     * storage permission has been granted.
     */
    private boolean recordRequested = false;
    /**
     * Checked together with unclickable means a recording file is open. The start button locks the
     * box, and clear and onPause test for exactly that pair.
     */
    private CheckBox recordCheckBox;
    private ImageButton shareButton;
    /**
     * Open from a recording start until clear or onPause() closes it. outputFile stays set afterwards so
     * the share button can send it.
     */
    private FileWriter csvWriter;
    /**
     * Set only when a start opens a new recording; the share button sends whatever file it names.
     */
    private File outputFile;


    /**
     * Result has the form TAG_yyyyMMddTHHmmssZ.csv in UTC, so a tag of "Unit-1 A" yields a name
     * starting "Unit1A_". Each field below 10 gets a leading zero so names sort by time.
     */
    private String buildFileName(){
        // Sets up the file name to save the csv file to
        Calendar currentTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Construct save file name
        String unitName = connection.deviceProperties.get("TAGNAME")
                .toString().replaceAll("[^A-Za-z0-9]", "");
        Log.i("device",connection.deviceProperties.get("TAGNAME")
                .toString());
        // The year is appended without padding.
        String filename = unitName + "_" + String.valueOf(currentTime.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, so one is added before padding: January gives 01 and
        // October gives 10.
        if (currentTime.get(Calendar.MONTH) + 1 < 10){
            filename += "0" + String.valueOf(currentTime.get(Calendar.MONTH)+ 1);
        }
        else
            filename += String.valueOf(currentTime.get(Calendar.MONTH) + 1);

        // Day, hour, minute and second are each padded to two digits the same way, so day 7 gives
        // 07.
        if (currentTime.get(Calendar.DAY_OF_MONTH) < 10){
            filename += "0" + String.valueOf(currentTime.get(Calendar.DAY_OF_MONTH)) + "T";
        }
        else
            filename += String.valueOf(currentTime.get(Calendar.DAY_OF_MONTH)) + "T";

        if (currentTime.get(Calendar.HOUR_OF_DAY) < 10){
            filename += "0" + currentTime.get(Calendar.HOUR_OF_DAY);
        }
        else
            filename += currentTime.get(Calendar.HOUR_OF_DAY);

        if (currentTime.get(Calendar.MINUTE) < 10){
            filename += "0" + currentTime.get(Calendar.MINUTE);
        }
        else
            filename += currentTime.get(Calendar.MINUTE);

        // The Z suffix marks the UTC time zone chosen above.
        if (currentTime.get(Calendar.SECOND) < 10){
            filename += "0" + currentTime.get(Calendar.SECOND) + "Z.csv";
        }
        else
            filename += currentTime.get(Calendar.SECOND) + "Z.csv";
        Log.i("file","Created");
        return filename;
    }

    /**
     * Reads the three settings back from the shared map and relabels the screen. It only resets
     * the polling flag and the button label; callers that were polling remove pollRunnable
     * themselves.
     */
    private void refreshSettings(View fragmentView) {
        // Grabs relevant settings from hashmap and configures screen appropriately.
        inputType = (short) ((Byte) connection.deviceProperties.get("INPUT_TYPE")).byteValue();
        temperatureUnit = (short) connection.deviceProperties.get("TEMPERATURE_UNIT");
        pollingType = (short) connection.deviceProperties.get("POLLING_TYPE");
        polling = false;
        Resources res = getResources();
        Button startPolling = (Button) fragmentView.findViewById(R.id.Start_Polling);
        startPolling.setText("START POLLING");
        // Only indicator mode has a text readout to blank; in capture mode the graph keeps its
        // points.
        if (pollingType == 0 && readoutView != null) {
            readoutView.setText("");
        }

        // A unit of 0 picks the Celsius-named list and any other value picks the other list;
        // inputType then indexes whichever was chosen.
        if (temperatureUnit == 0)
            unitLabels = res.getStringArray(R.array.Input_Type_uB34_C);
        else
            unitLabels = res.getStringArray(R.array.Input_Type_uB34_F);

        TextView inputName = (TextView) fragmentView.findViewById(R.id.TestInputType);
        inputName.setText(unitLabels[inputType]);

        // This overwrites the input-type labels, so after this call unitLabels holds the polling
        // type names.
        unitLabels = res.getStringArray(R.array.Polling_Type);
        TextView pollingTypeText = (TextView) fragmentView.findViewById(R.id.Indicator_TextView);
        pollingTypeText.setText(unitLabels[pollingType]);

        // This only ever ticks the box and never unticks it. The tick happens when refreshSettings
        // runs again, for example from onResume, after permission has been granted.
        storagePermitted = hasStoragePermission();
        if (recordRequested && storagePermitted) {
            recordCheckBox.setChecked(true);
        }
    }

    /**
     * bounds is in the parent's coordinates while getX and getY are relative to the view, so the
     * touch point is offset by left and top before the test. A release outside returns false and
     * no click happens. Moving out clears the highlight; moving back in does not restore it.
     */
    private boolean highlightTouch(View view, MotionEvent event) {
        // Highlights the touched view and returns true when the touch is released inside it
        boolean clicked = false;
        // getActionMasked strips the pointer index, so secondary pointer down and up events match
        // the cases below.
        int action = event.getActionMasked();
        Rect bounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        switch(action){
            // Now process these actions
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Any press paints the highlight color; every other path below restores white.
                view.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                clicked = bounds.contains(view.getLeft() + (int) event.getX(),
                        view.getTop() + (int) event.getY());
                view.setBackgroundColor(0xFFFFFFFF);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!bounds.contains(view.getLeft() + (int) event.getX(),
                        view.getTop() + (int) event.getY()))
                    view.setBackgroundColor(0xFFFFFFFF);
                break;
            case MotionEvent.ACTION_CANCEL:
                view.setBackgroundColor(0xFFFFFFFF);
                break;
            // Other actions leave the background and the result unchanged.
            default:
        }

        return clicked;
    }

    /**
     * Clears the graph area and builds a fresh readout or graph for the current pollingType. It is
     * called on create, resume, start, clear and after a new mode is picked; values outside 0 and
     * 1 leave the area empty.
     */
    private void setupPollView(View fragmentView) {
        Resources res = getResources();

        LinearLayout graphArea = (LinearLayout) fragmentView.findViewById(R.id.GraphArea);
        Button clearButton = (Button) fragmentView.findViewById(R.id.Clear_Data);
        Button startPolling = (Button) fragmentView.findViewById(R.id.Start_Polling);
        startPolling.setText("START POLLING");
        // Wipe clean for full reset
        graphArea.removeAllViews();

        switch (pollingType) {
            case 0: // Indicator Mode
                Typeface tf = Typeface.createFromAsset(res.getAssets(), "fonts/FUTURAM.TTF");
                readoutView = new ValueTextView(getActivity());
                readoutView.setMaxLines(1);
                readoutView.setTypeface(tf);
                readoutView.setTextColor(Color.parseColor("#56AACF"));
                float altTextSize = getResources().getDimension(R.dimen.text_size_poll);
                readoutView.setTextSize(TypedValue.COMPLEX_UNIT_PX, altTextSize);
                readoutView.setGravity(Gravity.CENTER_HORIZONTAL);
                readoutView.setBackgroundColor(0xFFFFFFFF);
                readoutView.setText("");
                graphArea.addView(readoutView);

                // Indicator mode re-enables the interval field. Capture mode does not touch it,
                // but it does unlock clear and record.
                pollFreqInput.setEnabled(true);
                pollFreqInput.setAlpha(1.0f);
                break;
            case 1: // Capture Mode
                // A new GraphView is created on every rebuild, but dataSeries is shared, so
                // existing points reappear on it.
                graph = new com.jjoe64.graphview.GraphView(getActivity());
                graph.setTitle(connection.deviceProperties.get("DEVICE_NAME") + " Polling Graph");
                graph.getViewport().setBackgroundColor(0);
                // The x-axis label format shows at least one fraction digit, so 2 seconds is
                // labelled "2.0" in the default locale.
                NumberFormat nf = NumberFormat.getInstance();
                nf.setMinimumFractionDigits(1);
                NumberFormat nf2 = NumberFormat.getInstance();
                // Pads to at least three integer and exactly three fraction digits, so 12.5
                // formats as "012.500", with the default locale's separator.
                nf2.setMinimumIntegerDigits(3);
                nf2.setMaximumIntegerDigits(Integer.MAX_VALUE);
                nf2.setMinimumFractionDigits(3);
                nf2.setMaximumFractionDigits(3);
                // The first format drives x-axis labels and the second drives y-axis labels.
                DefaultLabelFormatter labelFormatter = new DefaultLabelFormatter(nf, nf2);
                graph.getGridLabelRenderer().setLabelFormatter(labelFormatter);
                    // add data

                graph.addSeries(dataSeries);
                // Manual bounds stop the viewport from stretching to fit all points, so the
                // initial window is ten intervals wide while scroll and scale let the user move
                // it.
                graph.getViewport().setXAxisBoundsManual(true);
                graph.getViewport().setMinX(0.0);
                // Passes ten polling intervals in seconds: 500 ms gives 5.0. An empty field is first
                // set to the minimum.
                if (pollFreqInput.getText().toString().isEmpty()) {
                    pollFreqInput.setText(String.valueOf(minPollMs));
                }
                graph.getViewport().setMaxX(Double.parseDouble(pollFreqInput.getText().toString())/100);
                graph.getViewport().setScrollable(true);
                graph.getViewport().setScalable(true);
                graph.getGridLabelRenderer().setVerticalLabelsColor(-1);
                graph.getGridLabelRenderer().setNumHorizontalLabels(5);
                graph.getGridLabelRenderer().setNumVerticalLabels(6);
                graphArea.addView(graph);

                // Reactivate clear and record functions
                clearButton.setAlpha(1.0f);
                clearButton.setClickable(true);
                // Unlocking the box here also releases the open-recording lock, so a capture-mode
                // rebuild ends the checked-and-locked state.
                recordCheckBox.setAlpha(1.0f);
                recordCheckBox.setClickable(true);
                break;
            default:
        }

    }

    /**
     * One sample per run. It reads and converts a value, shows or plots it, optionally writes a
     * CSV row, then reposts itself with the current interval, so the loop runs until a caller
     * removes it.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Trigger the periodic reading of data from the device
            float inputValue = (float) sampler.convertTemperature(sampler.readProcessValue(), 0, temperatureUnit);
            switch (pollingType) {
                case 0: // Indicator Mode
                    Resources res = getResources();
                    // temperatureUnit indexes this list to pick the suffix shown after the number.
                    unitLabels = res.getStringArray(R.array.Poll_Units_uB34);
                    // The default locale sets the decimal separator, so 23.456 shows as "23.46" or
                    // "23,46".
                    String processValue = String.format(Locale.getDefault(),"%.2f", inputValue);
                    readoutView.setText(processValue + unitLabels[temperatureUnit]);
                    readoutView.refresh();
                    break;
                case 1: // Capture Mode
                    // Time advances by the nominal interval rather than measured time: a 500 ms
                    // interval adds 0.5 s per sample even if a run is delayed.
                    elapsedSeconds += (Double.parseDouble(pollFreqInput.getText().toString())/1000);
                    // With scrollToEnd true the viewport follows the newest point, and points
                    // beyond 5000 are dropped from the front.
                    dataSeries.appendData(new com.jjoe64.graphview.series.DataPoint(elapsedSeconds,inputValue), true, 5000);
                    if (recordCheckBox.isChecked()){
                        // Handle writing csv data if recording is checked
                        try {
                            // Writes one row per sample: 2.5 s and a reading of 23.4 give
                            // "2.5,23.4". A failed write stops the recording, and polling continues.
                            csvWriter.write(String.format(Locale.US, "%.1f",elapsedSeconds) + "," + String.valueOf(inputValue)+"\n");
                            Log.i("data","written");
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.i("write","failed");
                            // Unticking the box makes later runs skip writing, and the lock check
                            // in clear and onPause no longer matches, so neither tries to close
                            // this writer again.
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
            }
            // Long.parseLong needs whole-number text. The start handler rounds the field to an
            // integer and disables it, so the text cannot change while the loop runs.
            handler.postDelayed(this, Long.parseLong(pollFreqInput.getText().toString()));
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and wires every control. The handlers below share state only through
        // the fragment's fields.
        View calFragmentView = inflater.inflate(R.layout.fragment_diagnostic_center,
                container, false);
        recordCheckBox = (CheckBox) calFragmentView.findViewById(R.id.record);
        shareButton = (ImageButton) calFragmentView.findViewById(R.id.shareButton);
        final Button clearButton = (Button) calFragmentView.findViewById(R.id.Clear_Data);
        pollFreqInput = (EditText) calFragmentView.findViewById(R.id.pollFreq);

        // Initially disable and dim share button
        shareButton.setAlpha(0.5f);
        shareButton.setClickable(false);
        shareButton.setEnabled(false);

        // Update screen with new settings in case they changed before entering screen
        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
            refreshSettings(calFragmentView);
        }
        setupPollView(calFragmentView);

        // Polling Frequency Settings
        EditText pollFreqField = (EditText) calFragmentView.findViewById(R.id.pollFreq);
        // Clamps to [minPollMs, maxPollMs], then rounds down to a multiple of 100: 75 becomes 100,
        // 250 becomes 200, 99999 becomes 60000. This runs on both focus gain and focus loss. Text
        // that is not a number resets the field to minPollMs.
        pollFreqField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // when polling frequency is entered in this text box on fragment
                try {
                    // Each check re-parses the field, so text the first check has already replaced
                    // is read fresh by the second and by the rounding step.
                    if (Double.parseDouble(pollFreqInput.getText().toString()) < minPollMs) {
                        // f is too small
                        pollFreqInput.setText(String.valueOf(minPollMs));
                    }
                    if (Double.parseDouble(pollFreqInput.getText().toString()) > maxPollMs) {
                        // f is too large
                        pollFreqInput.setText(String.valueOf(maxPollMs));
                    }
                    // round down to nearest multiple of 100 ms
                    Long tempPoll = ((long) (Double.parseDouble(pollFreqInput.getText().toString()) / 100)) * 100;
                    pollFreqInput.setText(tempPoll.toString()); // set value
                } catch (NumberFormatException e) {
                    pollFreqInput.setText(String.valueOf(minPollMs));
                }
            }
        });

        // handle click on sharebutton
        calFragmentView.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            // outputFile is set only after a start with recording, and this button is enabled only
            // after clear has saved that file.
            public void onClick(View v) {
                Intent emailIntent = new Intent();
                // ACTION_SEND with EXTRA_STREAM attaches the CSV file to whatever app the user
                // picks in the chooser.
                emailIntent.setAction(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");

                Uri uri = Uri.fromFile(outputFile);
                // SDK_INT above M means API 24 or later, where a content URI from FileProvider is
                // used. The authority string must match a provider declared under that name.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
                    // API 24 and up file sharing with provider
                    emailIntent.putExtra(Intent.EXTRA_STREAM,
                            FileProvider.getUriForFile(getActivity(),
                                    "com.galtatec.file.provider",
                                    outputFile));
                }
                else{
                    // Older APIs share the file URI directly
                    emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                }
                startActivity(Intent.createChooser(emailIntent, "Send eMail.."));
            }
        });

        // Handle record button
        calFragmentView.findViewById(R.id.record)
                .setOnClickListener(new View.OnClickListener() {

                    // Runs only while the box is clickable, which is when no recording is locked
                    // in.
                    public void onClick(View v) {
                        // Handle request for permission, update user appropriately
                        storagePermitted = hasStoragePermission();
                        // Stored before the permission check, so a tap that is refused for lack of
                        // permission is still remembered and re-applied by refreshSettings.
                        if (recordCheckBox.isChecked()) {
                            recordRequested = true;
                        } else {
                            recordRequested = false;
                        }

                        if (!storagePermitted) {
                            recordCheckBox.setChecked(false);
                            // Request storage permission once the dialog is dismissed
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("This app needs storage access");
                            builder.setMessage("Storage permission is necessary to save the input data.");
                            builder.setPositiveButton(android.R.string.ok, null);
                            // Permission is requested only after the explanation dialog closes,
                            // whichever way it is dismissed. Code 1 identifies this request.
                            builder.setOnDismissListener(new AlertDialog.OnDismissListener() {

                                @TargetApi(Build.VERSION_CODES.M)
                                @java.lang.Override
                                public void onDismiss(DialogInterface dialog) {
                                    requestPermissions(new String[]
                                            {
                                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            }
                                           , 1); // 1 = request code for permission
                                }
                            });
                            builder.show();
                        }
                        // Re-ticks the box if permission is already granted, and resets the start
                        // label and polling flag.
                        refreshSettings(getView());
                    }
                });

        // Handle indicator option touch
        View.OnTouchListener inputListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (highlightTouch(v,event)) {
                    // click event - if desirable results
                    v.performClick();

                    // Sends the current mode as the preselected item, so the list opens on the
                    // active choice.
                    Intent options_intent = new Intent(ActivityMain.getAppContext(),
                            ActivityCustomList.class);
                    options_intent.putExtra("StringListId", R.array.Polling_Type);
                    options_intent.putExtra("SelectedItem", (int) pollingType);
                    options_intent.putExtra("Header", "Indicator Options");

                    // Request code 6 must match the check in onActivityResult(int, int, Intent) that reads
                    // "ReturnSelected".
                    startActivityForResult(options_intent, 6);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                // Returning true consumes every touch event, so the row gets clicks only through
                // the performClick call above.
                return true; // event handled
            }
        };

        // configure current button
        calFragmentView.findViewById(R.id.Indicator_Button)
                .setOnTouchListener(inputListener);

        // Kept as a final local so the click handler below can relabel the button.
        final Button startButton = (Button) calFragmentView.findViewById(R.id.Start_Polling);

        // Triggers recurring graph plotting
        calFragmentView.findViewById(R.id.Start_Polling)
                .setOnClickListener(new View.OnClickListener() {

                    // Toggles polling. Every press disables share; only clear enables it again
                    // after a recording is saved.
                    public void onClick(View v) {
                        shareButton.setAlpha(0.5f);
                        shareButton.setClickable(false);
                        shareButton.setEnabled(false);
                        // Stopping keeps the graph points and the elapsed time, so a later start
                        // continues plotting from the same x value.
                        if (polling) { // stop polling
                            handler.removeCallbacks(pollRunnable);
                            startButton.setText("START POLLING");
                            polling = false;
                            readoutView.setText("");
                            pollFreqInput.setEnabled(true);
                            pollFreqInput.setAlpha(1.0f);

                            // A checked box stays locked after stop, so the recording stays open.
                            // A later start appends to the same writer, and only clear or onPause()
                            // closes the file.
                            if (recordCheckBox.isChecked()) {
                                recordCheckBox.setAlpha(0.5f);
                                recordCheckBox.setClickable(false);
                            } else {
                                recordCheckBox.setAlpha(1.0f);
                                recordCheckBox.setClickable(true);
                            }
                        } else { // start polling
                            // Configure csvWriter and keep screen on
                            if (recordCheckBox.isClickable() && recordCheckBox.isChecked()) {
                                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                // Rename clear button to save and clear
                                clearButton.setText("SAVE & CLEAR");
                                Log.i("file","Starting");
                                String filename = buildFileName();
                                Log.i("filename",filename);
                                File path = Environment.getExternalStoragePublicDirectory("DataLogs");
                                path.mkdir();
                                // The file goes into the public DataLogs directory; mkdir returns
                                // false if it already exists. If opening the file fails, the
                                // exception is printed and recording is unticked.
                                outputFile = new File(Environment.getExternalStoragePublicDirectory("DataLogs"),
                                        filename);
                                try {
                                    Environment.getExternalStoragePublicDirectory("DataLogs").mkdir();
                                    // FileWriter truncates any file of the same name, which needs
                                    // a collision within the same UTC second.
                                    csvWriter = new FileWriter(outputFile);
                                    Log.i("file","started");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    recordRequested = false;
                                    recordCheckBox.setChecked(false);
                                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    clearButton.setText("CLEAR DATA");
                                }
                            }
                            // This is the same clamp and round as the focus listener, repeated
                            // because start can be pressed without the field ever losing focus.
                            // For example, 1550 becomes 1500.
                            try {
                                // All checks and configuration passed, auto set settings
                                if (Double.parseDouble(pollFreqInput.getText().toString()) < minPollMs) {
                                    // f is less than minimum setting time, auto set
                                    pollFreqInput.setText(String.valueOf(minPollMs));
                                }
                                if (Double.parseDouble(pollFreqInput.getText().toString()) > maxPollMs) {
                                    // f is larger than maximum setting time, auto set
                                    pollFreqInput.setText(String.valueOf(maxPollMs));
                                }
                                // round down to nearest multiple of 100 ms
                                Long tempPoll = ((long) (Double.parseDouble(pollFreqInput.getText().toString()) / 100)) * 100;
                                pollFreqInput.setText(tempPoll.toString()); // set value
                            } catch (NumberFormatException e) {
                                pollFreqInput.setText(String.valueOf(minPollMs));
                            }

                            // The field is still disabled when polling was stopped by
                            // setUserVisibleHint. In that case the existing view is kept instead
                            // of being rebuilt.
                            if (pollFreqInput.isEnabled()) {
                                // reconfigure screen to fit required polling speed and disable
                                setupPollView(getView());
                            }
                            // Locking the field keeps the interval that pollRunnable reads
                            // constant for the whole session.
                            pollFreqInput.setEnabled(false);
                            pollFreqInput.setAlpha(0.5f);
                            // begin polling for data
                            handler.postDelayed(pollRunnable, Long.parseLong(pollFreqInput.
                                                                            getText().toString()));
                            startButton.setText("STOP POLLING");
                            polling = true;
                            // Locking the box here marks a ticked recording as open for clear and
                            // onPause.
                            recordCheckBox.setAlpha(0.5f);
                            recordCheckBox.setClickable(false);
                        }
                    }
                });

        // Handle clearing of the data series
        calFragmentView.findViewById(R.id.Clear_Data)
                .setOnClickListener(new View.OnClickListener() {

                    // Clears points, closes any open recording, stops polling and rebuilds the
                    // view for a fresh session.
                    public void onClick(View v) {
                        // An empty field is filled first so the parse at the end of this handler
                        // has a number.
                        if (pollFreqInput.getText().toString().isEmpty()) {
                            pollFreqInput.setText(String.valueOf(minPollMs));
                        }
                        dataSeries.resetData(new com.jjoe64.graphview.series.DataPoint[0]);
                        clearButton.setText("CLEAR DATA");
                        // Close and save the recording file
                        if (recordCheckBox.isChecked() && !recordCheckBox.isClickable()){
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            try {
                                csvWriter.close();
                                // Scanning registers the closed file with the media store so other
                                // apps can find it; the callback only logs.
                                MediaScannerConnection.scanFile(ActivityMain.getAppContext(),
                                        new String[] { outputFile.toString() }, null,
                                        new MediaScannerConnection.OnScanCompletedListener() {
                                            public void onScanCompleted(String path, Uri uri) {
                                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                                Log.i("ExternalStorage", "-> uri=" + uri);
                                            }
                                        });
                                Toast storedData = Toast.makeText(getView().getContext(),
                                        "Data Saved. Touch share to send.",
                                        Toast.LENGTH_LONG);
                                storedData.show();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // Unlocking lets the user choose again whether the next session
                            // records.
                            recordCheckBox.setAlpha(1.0f);
                            recordCheckBox.setClickable(true);
                            // Enable the share button
                            shareButton.setAlpha(1.0f);
                            shareButton.setClickable(true);
                            shareButton.setEnabled(true);
                        }
                        // reset variables and polling state
                        pollFreqInput.setEnabled(true);
                        pollFreqInput.setAlpha(1.0f);
                        // This stops polling even when it was running, without going through the
                        // stop branch of the start button.
                        handler.removeCallbacks(pollRunnable);
                        polling = false;
                        // The rebuild also sets the start label back, through the case-specific
                        // setup and the shared label reset.
                        setupPollView(getView());
                        // Minus one interval, so the first sample after the next start is plotted
                        // at x = 0; with 1000 ms this is -1.0.
                        elapsedSeconds = -(Double.parseDouble(pollFreqInput.getText().toString()))/1000;
                    }
                });
        return calFragmentView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Called when a new activity returns, such as a configuration screen
        super.onActivityResult(requestCode, resultCode, data);
        // Code 6 is the option list opened by the indicator row; other results are ignored here.
        if (resultCode == Activity.RESULT_OK && requestCode == 6) {
            pollingType = (short) data.getIntExtra("ReturnSelected", 0);
            // The map is written before refreshSettings because that method reads POLLING_TYPE
            // back from the map. The short is boxed as a Short, matching its cast.
            connection.deviceProperties.put("POLLING_TYPE", pollingType);
            // refresh formatting as needed for different polling settings
            refreshSettings(getView());
            setupPollView(getView());
        }
    }

    /**
     * Runs before onCreateView, so connection and dataSeries are ready for every view callback.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The Application object doubles as the ConnectionManager that holds the shared device
        // map.
        connection = (ConnectionManager) getActivity().getApplication();
        // Each new fragment starts in indicator mode. The key is also stored as a Short before
        // refreshSettings casts it.
        connection.deviceProperties.put("POLLING_TYPE", pollingType);
        // Created here rather than in setupPollView so the points outlive every graph rebuild.
        dataSeries = new com.jjoe64.graphview.series.PointsGraphSeries<>(new com.jjoe64.graphview.series.DataPoint[0]);
    }

    /**
     * Returns true below API 23, where storage permission is granted at install. From API 23 it
     * checks the runtime grant.
     */
    public boolean hasStoragePermission(){
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
            }
        }
        return granted;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Activity and fragment are ready and created
        super.onActivityCreated(savedInstanceState);
        // Close keyboard if needed
        InputMethodManager imm = (InputMethodManager) getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the fragment view's window token, so the view must exist by this point.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Called when a pager shows or hides this page.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        // Stops polling when the fragment is no longer visible
        super.setUserVisibleHint(isVisibleToUser);
        // Leaving the page stops polling but leaves an open recording file as it is. Only clear
        // and onPause() close it.
        if (isResumed() && !isVisibleToUser) {
            handler.removeCallbacks(pollRunnable);
            polling = false;
            // The interval field stays disabled here, so the next start keeps the current graph
            // instead of rebuilding it.
            refreshSettings(getView());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Setup the overall mode of polling for the device
        setupPollView(getView());
        // Updates GUI elements with recent settings
        if (connection.deviceProperties.get("DEVICE_NAME") == null) {
            // Not connected
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            // Device connected
            refreshSettings(getView());
        }
    }

    /**
     * Closes an open recording the same way clear does, but leaves the box checked and locked and
     * share disabled. A later capture-mode rebuild unlocks the box.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (recordCheckBox.isChecked() && !recordCheckBox.isClickable()){
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try {
                csvWriter.close();
                MediaScannerConnection.scanFile(ActivityMain.getAppContext(),
                        new String[] { outputFile.toString() }, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                Log.i("ExternalStorage", "-> uri=" + uri);
                            }
                        });
                Toast storedData = Toast.makeText(getView().getContext(),
                        "Data Saved",
                        Toast.LENGTH_SHORT);
                storedData.show();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Stop polling
        handler.removeCallbacks(pollRunnable);
        polling = false;
    }
}
