/*
 * Polls a shared ScaleConverter on a timer and shows each reading either as one large formatted
 * value or as points on a scrolling GraphView. In graph mode it can also write the readings to a
 * CSV file in public external storage, which the user can share afterwards. A main-thread Handler
 * reposts pollRunnable after each reading at the user-set interval; the stop button, Clear, hiding
 * the page and onPause each remove it. refreshSettings and setupDisplay rebuild the UI from the
 * application-wide deviceProperties map, which onCreate seeds with POLLING_TYPE before the views
 * exist. Recording state lives in the record checkbox: checked and unclickable means the CSV
 * writer is open, until Clear, onPause or a failed write closes it.
 */
package com.galtatec.diagnostic3;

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

public class DiagnosticFragment extends Fragment {

    // tie this fragment to the connection manager
    private ConnectionManager connectionManager = null;

    /**
     * Holds the plotted (elapsed seconds, reading) points; it is created once in onCreate, so the
     * data survives setupDisplay rebuilding the graph, and it is emptied by Clear.
     */
    private com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint> dataSeries;

    /**
     * Rebuilt by setupDisplay each time polling type 1 is shown; the previous instance is dropped
     * when the graph area's views are removed.
     */
    private com.jjoe64.graphview.GraphView graph;

    /**
     * Large value display for polling type 0, recreated by setupDisplay; it stays null until the
     * first type-0 setup, which is why refreshSettings checks it before clearing it.
     */
    private ValueTextView valueView;

    private CheckBox recordCheckBox;
    private ImageButton shareButton;

    private EditText pollFreqInput;

    /**
     * csvFile and csvWriter are opened together when polling starts with recording ticked and
     * written by pollRunnable; csvFile is kept after the writer closes so the share button can
     * still send it.
     */
    private File csvFile;
    private FileWriter csvWriter;

    /**
     * Scratch array reused for several string-array lookups: refreshSettings leaves it holding the
     * polling type names, and pollRunnable overwrites it with the unit suffixes.
     */
    private String[] units;

    /**
     * Created on the thread that builds the fragment, the main thread, so pollRunnable and its
     * view updates run there.
     */
    private final Handler handler = new Handler();

    /**
     * Indexes into the Input_Type_TTx38 and Polling_Type string arrays; pollingType 0 shows a
     * single value, 1 shows the graph, and any other value leaves the graph area empty.
     */
    private short inputType = 0;
    private short pollingType = 0;

    /**
     * Time axis for graph points and CSV rows, advanced by one poll interval per sample; Clear
     * resets it to minus one interval.
     */
    private double elapsedSeconds;

    /**
     * Static, so every instance of this fragment reads from the same converter.
     */
    private static final ScaleConverter sampler = new ScaleConverter();

    /**
     * Tracks whether pollRunnable is queued and decides whether the start button starts or stops.
     */
    private boolean polling = false;
    /**
     * Inclusive bounds, in milliseconds, that the interval field is clamped to before it is used.
     */
    private int minPollMs = 100;
    private int maxPollMs = 60000;

    /**
     * storageGranted caches the last permission check; recordRequested remembers that the user
     * ticked record, so refreshSettings can tick the box again once permission is granted.
     */
    private boolean storageGranted = false;
    private boolean recordRequested = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_diagnostic_center,container, false);

        // set up csv recording
        recordCheckBox = (CheckBox)v.findViewById(R.id.record);
        // Sharing stays disabled until Clear closes a finished CSV file, and every later start or
        // stop disables it again.
        shareButton = (ImageButton)v.findViewById(R.id.shareButton);
        final Button clearButton = (Button)v.findViewById(R.id.Clear_Data);
        pollFreqInput = (EditText)v.findViewById(R.id.pollFreq);

        // initialize sharing button
        shareButton.setAlpha(0.5f);
        shareButton.setClickable(false);
        shareButton.setEnabled(false);

        // Settings are loaded only when a device is known; when DEVICE_NAME is missing, onResume
        // sends the user back up instead.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null)
            refreshSettings(v);
        setupDisplay(v);

        // Normalises the interval whenever the field gains or loses focus: empty becomes 100, the
        // value is clamped to 100..60000 and then truncated to a multiple of 100, e.g. 1234.9
        // becomes 1234 and then 1200, and 150 becomes 100.
        v.findViewById(R.id.pollFreq).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (pollFreqInput.getText().toString().isEmpty())
                    pollFreqInput.setText(String.valueOf(minPollMs));
                if (Double.parseDouble(pollFreqInput.getText().toString()) < minPollMs)
                    pollFreqInput.setText(String.valueOf(minPollMs));
                if (Double.parseDouble(pollFreqInput.getText().toString()) > maxPollMs)
                    pollFreqInput.setText(String.valueOf(maxPollMs));
                //Snap trailing digits to 0
                Long poll = (long) Double.parseDouble(pollFreqInput.getText().toString());
                poll = (poll / 100) * 100;
                pollFreqInput.setText(poll.toString());
            }
        });

        // share button
        v.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                Uri uri = Uri.fromFile(csvFile);
                if(android.os.Build.VERSION.SDK_INT > 23){
                    // api level 24 and up gets a content uri instead of the file uri
                    shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(),
                            "com.galtatec.file.provider", csvFile));
                } else
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(shareIntent, "Send eMail.."));
            }
        });

        // record checkbox toggle
        v.findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Permission is re-checked on every tap, because it can change while the app runs.
                storageGranted = hasStoragePermission();
                if(recordCheckBox.isChecked())
                    recordRequested = true;
                else
                    recordRequested = false;

                // Without permission the tick is undone but recordRequested stays true, so a later
                // refreshSettings call, such as the one in onResume, can tick the box once access
                // is granted.
                if (!storageGranted){
                    // no access to storage, unselect checkbox
                    recordCheckBox.setChecked(false);

                    // alert dialog explaining why
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle("This app needs storage access");
                    alert.setMessage("Storage permission is necessary to save the input data.");
                    alert.setPositiveButton(android.R.string.ok, null);
                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        @TargetApi(Build.VERSION_CODES.M)
                        public void onDismiss(DialogInterface dialog) {
                            // Request code 1 is sent only after the explanation is dismissed; this
                            // point is reached only when hasStoragePermission returned false,
                            // which can only happen on API 23 and up, matching the TargetApi mark.
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        }
                    });
                    alert.show();
                }
                // refresh displayed settings
                refreshSettings(getView());
            }
        });

        // indicator button, brings up custom list view
        v.findViewById(R.id.Indicator_Button).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // The listener consumes every touch event by returning true, so the framework
                // never generates a click; performClick is called by hand when the finger lifts
                // inside the button.
                if(highlightOnTouch(view, event)){

                    view.performClick();
                    Intent channelListIntent = new Intent(ActivityMain.getAppContext(),ActivityCustomList.class);
                    channelListIntent.putExtra("StringListId",R.array.Polling_Type);
                    channelListIntent.putExtra("SelectedItem",(int)pollingType);
                    channelListIntent.putExtra("Header","Indicator Options");
                    // Request code 6 is the one onActivityResult handles; the list receives the
                    // current selection and returns the chosen index as ReturnSelected.
                    startActivityForResult(channelListIntent,6);
                    getActivity().overridePendingTransition(R.anim.right_slide_in,R.anim.right_slide_out);
                }

                return true;
            }
        });

        // polling button
        final Button startButton = (Button)v.findViewById(R.id.Start_Polling);
        v.findViewById(R.id.Start_Polling).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                shareButton.setAlpha(0.5f);
                shareButton.setClickable(false);
                shareButton.setEnabled(false);

                // Stopping only cancels the queued poll and leaves an open CSV file open; a
                // checked box stays unclickable so that Clear still sees the file-open state.
                if (polling) {
                    // stop polling
                    handler.removeCallbacks(pollRunnable);
                    startButton.setText("START POLLING");
                    polling = false;

                    //Clear polling indicator
                    valueView.setText("");

                    pollFreqInput.setEnabled(true);
                    pollFreqInput.setAlpha(1.0f);

                    if(recordCheckBox.isChecked()){
                        recordCheckBox.setAlpha(0.5f);
                        recordCheckBox.setClickable(false);
                    } else {
                        recordCheckBox.setAlpha(1.0f);
                        recordCheckBox.setClickable(true);
                    }
                }
                else {

                    // start polling
                    // Also start file writing here
                    if(recordCheckBox.isClickable() && recordCheckBox.isChecked()) {
                        // Keeps the screen on while recording. The flag is cleared when the file
                        // is closed in Clear or onPause().
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        clearButton.setText("SAVE & CLEAR");
                        Log.i("file","Starting");
                        // A clickable, ticked box means no file is open, so a new timestamped file
                        // is created; if a file is still open from an earlier run, the box is
                        // unclickable, this block is skipped, and pollRunnable keeps appending to
                        // the same writer.
                        String csvFileName = buildFileName();
                        Log.i("filename",csvFileName);
                        Environment.getExternalStoragePublicDirectory("Galtatec").mkdir();
                        csvFile = new File(Environment.getExternalStoragePublicDirectory("Galtatec"), csvFileName);
                        try {
                            Environment.getExternalStoragePublicDirectory("Galtatec").mkdir();
                            csvWriter = new FileWriter(csvFile);
                            Log.i("file", "started");
                        } catch (IOException e1) {
                            // If the file cannot be opened, recording is undone: the box is
                            // unticked, the request cleared, and the screen flag and button label
                            // restored, so pollRunnable skips writing.
                            e1.printStackTrace();
                            recordCheckBox.setChecked(false);
                            recordRequested = false;
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            clearButton.setText("CLEAR DATA");
                        }
                    }


                    // Same normalisation as the focus listener, repeated because the button can be
                    // pressed while the field still holds unchecked text.
                    if (pollFreqInput.getText().toString().isEmpty())
                        pollFreqInput.setText(String.valueOf(minPollMs));
                    if (Double.parseDouble(pollFreqInput.getText().toString()) < minPollMs)
                        pollFreqInput.setText(String.valueOf(minPollMs));
                    if (Double.parseDouble(pollFreqInput.getText().toString()) > maxPollMs)
                        pollFreqInput.setText(String.valueOf(maxPollMs));
                    //Snap trailing digits to 0
                    Long poll = (long) Double.parseDouble(pollFreqInput.getText().toString());
                    poll = (poll / 100) * 100;
                    pollFreqInput.setText(poll.toString());

                    //refresh screen if polling frequency changed
                    if (pollFreqInput.isEnabled())
                        setupDisplay(getView());

                    pollFreqInput.setEnabled(false);
                    pollFreqInput.setAlpha(0.5f);

                    // The first reading comes one interval after start, and pollRunnable then
                    // reposts itself.
                    handler.postDelayed(pollRunnable, Long.parseLong(pollFreqInput.getText().toString()));

                    startButton.setText("STOP POLLING");
                    polling = true;
                    // Locking the checkbox while polling keeps the open-file state that Clear and
                    // onPause test.
                    recordCheckBox.setAlpha(0.5f);
                    recordCheckBox.setClickable(false);

                }
            }
        });


        // data clear button
        v.findViewById(R.id.Clear_Data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Clear data
                dataSeries.resetData(new com.jjoe64.graphview.series.DataPoint[0]);

                clearButton.setText("CLEAR DATA");

                // Checked and not clickable is the state that means a CSV file is open for
                // writing. It holds from Start until Clear or onPause() closes the writer.
                if(recordCheckBox.isChecked() && !recordCheckBox.isClickable()){
                    //We are saving to a file
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    try {
                        csvWriter.close();
                        // show in file manager
                        MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[]{csvFile.toString()}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
                                    public void onScanCompleted(String path, Uri uri) {
                                        Log.i("ExternalStorage", "Scanned " + path + ":");
                                        Log.i("ExternalStorage", "-> uri=" + uri);
                                    }
                                });
                        Toast.makeText(getView().getContext(), "Data Saved. Touch share to send.", Toast.LENGTH_LONG).show();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                    //Enable record button
                    recordCheckBox.setAlpha(1.0f);
                    recordCheckBox.setClickable(true);

                    //Enable share button
                    shareButton.setAlpha(1.0f);
                    shareButton.setClickable(true);
                    shareButton.setEnabled(true);
                }

                //Re-enable poll frequency
                pollFreqInput.setEnabled(true);
                pollFreqInput.setAlpha(1.0f);

                //Stop polling
                handler.removeCallbacks(pollRunnable);
                polling = false;

                //clear graph
                setupDisplay(getView());
                // Moves the time origin back one interval so the next sample is plotted at 0.0;
                // e.g. with 300 ms this gives -0.3, and the samples then land at 0.0, 0.3, 0.6.
                elapsedSeconds = -Double.parseDouble(pollFreqInput.getText().toString())/1000;
            }
        });

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case (6) : {
                if (resultCode == Activity.RESULT_OK) {
                    pollingType = (short)data.getIntExtra("ReturnSelected",0);
                    connectionManager.deviceProperties.put("POLLING_TYPE",pollingType);
                    refreshSettings(getView());
                    setupDisplay(getView());
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // get reference to global device object
        connectionManager = (ConnectionManager) getActivity().getApplication();
        // Seeds POLLING_TYPE, boxed as a Short, before any view exists, because refreshSettings
        // unboxes it and a missing entry would throw; each new fragment starts at polling type 0.
        connectionManager.deviceProperties.put("POLLING_TYPE",pollingType);

        dataSeries = new com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint>(new com.jjoe64.graphview.series.DataPoint[0]);
    }

    public boolean hasStoragePermission(){
            // permission must be granted during runtime
            if (Build.VERSION.SDK_INT >= 23) {
                // Asks the activity for its current runtime grant of WRITE_EXTERNAL_STORAGE.
                if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    return true;
                } else {
                    return false;
                }
            }
            else
                return true; //permission is automatically granted on sdk<23 upon installation
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Hides any soft keyboard still open for this window once the page's view is set up.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void setUserVisibleHint(boolean visible){
        super.setUserVisibleHint(visible);
        // Acts only when the fragment is already resumed and is becoming hidden; refreshSettings
        // then resets the start button label and polling flag.
        if(isResumed() && !visible) {
            // stop polling when navigated to another page
            handler.removeCallbacks(pollRunnable);
            polling = false;
            refreshSettings(getView());
        }
    }

    @Override
    public void onResume() {
       super.onResume();
       // The display is rebuilt before DEVICE_NAME is checked; with no device the activity
       // navigates up instead of loading settings.
       setupDisplay(getView());
       if (connectionManager.deviceProperties.get("DEVICE_NAME") == null)
          NavUtils.navigateUpFromSameTask(getActivity());
       else
          refreshSettings(getView());
    }

    @Override
    public void onPause() {
        super.onPause();

        //Did the activity pause while polling with file saving still going??
        //try to save current data
        if(recordCheckBox.isChecked() && !recordCheckBox.isClickable()) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try {
                csvWriter.close();
                MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[] {csvFile.toString()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                Log.i("ExternalStorage", "-> uri=" + uri);
                            }
                        });
                Toast.makeText(getView().getContext(), "Data Saved", Toast.LENGTH_SHORT).show();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        // stop plotting
        handler.removeCallbacks(pollRunnable);
        polling = false;
    }

    private void refreshSettings(View v){
        // The casts require INPUT_TYPE to be stored as a Byte and POLLING_TYPE as a Short; any
        // other boxed type throws ClassCastException, and a missing entry throws when it is
        // unboxed.
        inputType = (Byte)connectionManager.deviceProperties.get("INPUT_TYPE");
        pollingType = (Short)connectionManager.deviceProperties.get("POLLING_TYPE");

        polling = false;
        Resources res = getResources();

        //Adjust display to match setting

        //Adjust the polling button
        Button startButton = (Button)v.findViewById(R.id.Start_Polling);
        startButton.setText("START POLLING");

        //clear polling indicator if we are switching
        if(pollingType == 0 && valueView!= null) {
            valueView.setText("");
        }

        //load input types and set the text view
        units = res.getStringArray(R.array.Input_Type_TTx38);
        TextView InputTypeTextView = (TextView) v.findViewById(R.id.TestInputType);
        // inputType and pollingType index the arrays directly, so each has to be within its
        // array's length.
        InputTypeTextView.setText(units[inputType]);

        //Adjust indicator text view
        units = res.getStringArray(R.array.Polling_Type);
        TextView IndicatorTextView = (TextView)v.findViewById(R.id.Indicator_TextView);
        IndicatorTextView.setText(units[pollingType]);

        storageGranted = hasStoragePermission();
        // start recording with csv logging
        if(recordRequested && storageGranted){
            recordCheckBox.setChecked(true);
        }

    }

    /**
     * View bounds are in parent coordinates while the event's x and y are relative to the view, so
     * the view's left and top are added before the test; e.g. a view at left 40 touched at x 10 is
     * tested at 50. Only an up event inside the bounds returns true, and moving back inside does
     * not restore the highlight.
     */
    private boolean highlightOnTouch(View view, MotionEvent event){
        //This function highlights a view when touched/held and returns true if the touch is released inside it.
        boolean isAction = false;
        //Get the event action code
        int action = event.getActionMasked();
        //Get view position
        Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());

        switch (action){
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
                view.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                view.setBackgroundColor(0xFFFFFFFF);
                if(rect.contains(view.getLeft() + (int) event.getX(),view.getTop() + (int) event.getY()))
                    isAction = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!rect.contains(view.getLeft() + (int) event.getX(),view.getTop() + (int) event.getY()))
                    view.setBackgroundColor(0xFFFFFFFF);
                break;
            case MotionEvent.ACTION_CANCEL:
                view.setBackgroundColor(0xFFFFFFFF);
                break;
        }
        return isAction;
    }

    // rebuilds the value view or the graph for the current polling type
    private void setupDisplay(View v){
        Resources res = getResources();
        LinearLayout GraphLinearLayout = (LinearLayout) v.findViewById(R.id.GraphArea);

        //Clear data button
        final Button clearButton = (Button)v.findViewById(R.id.Clear_Data);

        //Default text on polling start button
        Button startButton = (Button)v.findViewById(R.id.Start_Polling);
        startButton.setText("START POLLING");
        // An empty field becomes the minimum first, because the graph branch parses it for the x
        // range.
        if (pollFreqInput.getText().toString().isEmpty())
            pollFreqInput.setText(String.valueOf(minPollMs));

        //Detach views in linear layout before adding new graph
        GraphLinearLayout.removeAllViews();

        if(pollingType == 0) {
            // Add value view
            Typeface typeface = Typeface.createFromAsset(res.getAssets(), "fonts/FUTURAM.TTF");
            valueView = new ValueTextView(getActivity());
            valueView.setMaxLines(1);
            valueView.setTypeface(typeface);
            valueView.setTextColor(Color.parseColor("#56AACF")); //TTx37 Blue
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
            valueView.setGravity(Gravity.CENTER_HORIZONTAL);
            valueView.setBackgroundColor(0xFFFFFFFF);
            //Set default text
            valueView.setText("");
            // Display value view
            GraphLinearLayout.addView(valueView);
            // Type 0 unlocks the interval field here, while type 1 instead unlocks the clear
            // button and the record checkbox.
            pollFreqInput.setEnabled(true);
            pollFreqInput.setAlpha(1.0f);
        } else if(pollingType == 1) {

            // Instantiate a new graph with datapoints etc
            graph = new com.jjoe64.graphview.GraphView(getActivity());

            if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
                graph.setTitle(connectionManager.deviceProperties.get("DEVICE_NAME") + " Polling Graph");
            } else {
                graph.setTitle("TT238 Polling Graph");
            }

            // Colour 0 is fully transparent, so the layout behind the plot shows through.
            graph.getViewport().setBackgroundColor(0);

            // X labels get at least one decimal, and y labels are fixed at three integer and three
            // fraction digits, e.g. 5.2 is shown as 005.200.
            NumberFormat nf_active = NumberFormat.getInstance();
            // number of digits after the decimal
            nf_active.setMinimumFractionDigits(1);

            NumberFormat nf_vertical = NumberFormat.getInstance();
            nf_vertical.setMinimumIntegerDigits(3);
            nf_vertical.setMaximumIntegerDigits(3);
            nf_vertical.setMinimumFractionDigits(3);
            nf_vertical.setMaximumFractionDigits(3);

            graph.getGridLabelRenderer().setLabelFormatter(new com.jjoe64.graphview.DefaultLabelFormatter(nf_active, nf_vertical));

            //Add dataseries to the graph
            graph.addSeries(dataSeries);

            graph.getViewport().setXAxisBoundsManual(true);
            graph.getViewport().setMinX(0.0);

            //viewport range follows the polling frequency
            graph.getViewport().setMaxX(Double.parseDouble(pollFreqInput.getText().toString())/100.0);

            graph.getViewport().setScrollable(true);
            graph.getViewport().setScalable(true);

            graph.getGridLabelRenderer().setVerticalLabelsColor(0xFFFFFFFF);
            graph.getGridLabelRenderer().setNumHorizontalLabels(5);
            graph.getGridLabelRenderer().setNumVerticalLabels(6);


            // Display graph
            GraphLinearLayout.addView(graph);
            clearButton.setAlpha(1.0f);
            clearButton.setClickable(true);
            recordCheckBox.setAlpha(1.0f);
            recordCheckBox.setClickable(true);
        }
    }

    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run(){

            // One reading is taken on each tick, whatever the polling type.
            float value = sampler.readValue(); //grab a reading

            switch (pollingType){
                    case 0: //value popup

                        Resources res = getResources();
                        units = res.getStringArray(R.array.Poll_Units_TTx37);

                        // Type 0 shows the reading with two decimals in the device locale,
                        // followed by the first unit suffix, e.g. 3.14159 is shown as 3.14.
                        String val = String.format(Locale.getDefault(), "%.2f", value);
                        valueView.setText(val + units[0]);
                        valueView.refresh();

                        break;
                    case 1: //graph

                        // Adds one interval in seconds per sample, counting ticks rather than
                        // measuring time; e.g. with 200 ms a point at 0.4 is followed by one at
                        // 0.6.
                        elapsedSeconds += Double.parseDouble(pollFreqInput.getText().toString())/1000.0;
                        // Scrolls to the newest point and keeps at most 5000 points, dropping the
                        // oldest beyond that.
                        dataSeries.appendData(new com.jjoe64.graphview.series.DataPoint(elapsedSeconds, value),true, 5000);

                        // Only graph mode writes CSV rows, each "seconds,value" with the seconds
                        // to one decimal in US format so the separator is always a dot, e.g.
                        // 1.5,23.4.
                        if(recordCheckBox.isChecked()) {
                            try {
                                csvWriter.write(String.format(Locale.US, "%.1f",elapsedSeconds)+","+String.valueOf(value)+"\n");
                                Log.i("data","written");
                            } catch (IOException e1) {
                                e1.printStackTrace();
                                Log.i("write","failed");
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

            //queue the next round of polling
            handler.postDelayed(this, Long.parseLong(pollFreqInput.getText().toString()));
        }
    };

    private String buildFileName(){
        // Builds name_YYYYMMDDTHHMMSSZ.csv from the current UTC time, with each field after the
        // year padded to two digits; Calendar months are 0-based, hence the +1, so month index 2
        // becomes "03".
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String fileName = connectionManager.deviceProperties.get("DEVICE_NAME") != null ?
                connectionManager.deviceProperties.get("DEVICE_NAME").toString() : "TT238";
        // Strips everything but ASCII letters and digits, e.g. "AB-12 x" becomes "AB12x"; a name
        // with none of them leaves only the underscore and the timestamp.
        fileName = fileName.replaceAll("[^A-Za-z0-9]", ""); // keep only letters and digits

        Log.i("device",String.valueOf(connectionManager.deviceProperties.get("DEVICE_NAME")));

        fileName += "_"+ String.valueOf(c.get(Calendar.YEAR));

        if(c.get(Calendar.MONTH)+1 < 10){
            fileName += "0";
            fileName += String.valueOf(c.get(Calendar.MONTH)+1);
        }
        else
            fileName += String.valueOf(c.get(Calendar.MONTH)+1);

        if(c.get(Calendar.DAY_OF_MONTH) < 10) {
            fileName += "0";
            fileName += String.valueOf(c.get(Calendar.DAY_OF_MONTH));
            fileName += "T";
        }
        else {
            fileName += String.valueOf(c.get(Calendar.DAY_OF_MONTH));
            fileName += "T";
        }

        if(c.get(Calendar.HOUR_OF_DAY) < 10) {
            fileName += "0";
            fileName += c.get(Calendar.HOUR_OF_DAY);
        }
        else
            fileName += c.get(Calendar.HOUR_OF_DAY);

        if(c.get(Calendar.MINUTE) < 10) {
            fileName += "0";
            fileName += c.get(Calendar.MINUTE);
        }
        else
            fileName += c.get(Calendar.MINUTE);

        if(c.get(Calendar.SECOND) < 10) {
            fileName += "0";
            fileName += c.get(Calendar.SECOND);
            fileName += "Z.csv";
        }
        else {
            fileName += c.get(Calendar.SECOND);
            fileName += "Z.csv";
        }

        Log.i("file","Created");
        return fileName;
    }
}
