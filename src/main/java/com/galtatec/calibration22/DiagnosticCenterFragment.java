/*
 * Polls two input channels on a timer and shows the readings either as large text or as scrolling
 * point graphs, and optionally records them to timestamped CSV files that can later be shared.
 * Device settings come from the shared deviceProperties map. applySettings loads them into fields,
 * setupGraphs rebuilds the display areas from those fields, and the Start/Stop, Clear, Record and
 * Indicator handlers drive a single Handler that reposts pollRunnable once per interval. A checked
 * but non-clickable record checkbox marks an open recording; Clear and onPause use that state to
 * close the writers. The interval field is normalised before each run and locked while polling.
 */
package com.galtatec.calibration22;

import android.Manifest;
import android.annotation.TargetApi;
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
 * Screen for live channel readings. opMode 0 shows both channels; any other opMode hides the
 * second channel's views and skips its file and graph.
 */
public class DiagnosticCenterFragment extends Fragment {
    private ConnectionManager connectionManager= null;
    /**
     * Static, so every instance of this fragment reads through the same object; pollRunnable asks
     * it for channel indexes 0 and 1 on each tick.
     */
    private static final ChannelConfig sensorReader = new ChannelConfig();
    private final Handler handler = new Handler();
    private String []units;
    /**
     * Indexes into the Input_Type_TTx37 and Polling_Type string arrays. pollingType 0 selects the
     * text display and 1 the graphs, in setupGraphs and pollRunnable.
     */
    private short inputType = 0,inputType2 = 0,pollingType = 0;
    private boolean polling = false;
    /**
     * X position in seconds of the next graph point and recorded row. Each graph tick adds the
     * interval, and Clear sets it one interval below zero.
     */
    private double elapsedSeconds;
    private EditText pollFrequencyInput;
    /**
     * Allowed poll interval in milliseconds. Both interval normalisers clamp to this range, and an
     * empty field falls back to minPollMs.
     */
    private int minPollMs = 100,maxPollMs = 60000;
    private ValueTextView channel1Text, channel2Text;
    private com.jjoe64.graphview.series.PointsGraphSeries<DataPoint> ch1series,ch2series;
    private GraphView ch1graph,ch2graph;
    private CheckBox recordCheckBox;
    private ImageButton shareButton;
    private byte opMode;
    private boolean storageGranted = false;
    /**
     * Mirrors the record checkbox from its last click, so applySettings can re-check the box once
     * storage permission has been granted.
     */
    private boolean recordRequested = false;
    /**
     * Opened by the Start button only when a new recording begins. They are closed by Clear, by
     * onPause or after a write failure. The channel 2 writer and file are used only when opMode is
     * 0.
     */
    private FileWriter channel1Writer,channel2Writer;
    private File channel1File,channel2File;
    /**
     * Builds a UTC name of the form <name>_Channel 1 Input_YYYYMMDDTHHMMSSZ.csv. Each field below
     * 10 gets a leading zero, so month 3 and hour 7 give "03" and "07".
     */
    private String channel1FileName(){
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String fileName;
        // The device name, or the fallback text, loses every character outside A-Z, a-z and 0-9,
        // so "A-b 1" becomes "Ab1". The suffix is appended afterwards and keeps its spaces.
        fileName = connectionManager.deviceProperties.get("DEVICE_NAME") != null ? connectionManager.deviceProperties.get("DEVICE_NAME").toString() : "DT337 - Channel 1 Input";
        fileName = fileName.replaceAll("[^A-Za-z0-9]", "");
        Log.i("device",String.valueOf(connectionManager.deviceProperties.get("DEVICE_NAME")));
        fileName += "_Channel 1 Input";
        String modifiedFileName = fileName +"_"+String.valueOf(c.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, so 1 is added before padding.
        if(c.get(Calendar.MONTH)+1 < 10) modifiedFileName += "0"+String.valueOf(c.get(Calendar.MONTH) + 1); else modifiedFileName += String.valueOf(c.get(Calendar.MONTH) + 1);
        if(c.get(Calendar.DAY_OF_MONTH) < 10) modifiedFileName += "0"+String.valueOf(c.get(Calendar.DAY_OF_MONTH)) +"T"; else modifiedFileName += String.valueOf(c.get(Calendar.DAY_OF_MONTH)) +"T";
        if(c.get(Calendar.HOUR_OF_DAY) < 10) modifiedFileName += "0"+c.get(Calendar.HOUR_OF_DAY); else modifiedFileName += c.get(Calendar.HOUR_OF_DAY);
        if(c.get(Calendar.MINUTE) < 10) modifiedFileName += "0"+c.get(Calendar.MINUTE); else modifiedFileName += c.get(Calendar.MINUTE);
        if(c.get(Calendar.SECOND) < 10) modifiedFileName += "0"+c.get(Calendar.SECOND) +"Z.csv"; else modifiedFileName += c.get(Calendar.SECOND) +"Z.csv";
        Log.i("file","Created");
        return modifiedFileName;
    }
    /**
     * Same construction as channel1FileName with a channel 2 suffix. Both read the clock
     * separately, so the two names can differ if a second boundary passes between the calls.
     */
    private String channel2FileName(){
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String fileName;
        fileName = connectionManager.deviceProperties.get("DEVICE_NAME") != null ? connectionManager.deviceProperties.get("DEVICE_NAME").toString() : "DT337 - Channel 2 Input";
        fileName = fileName.replaceAll("[^A-Za-z0-9]", "");
        Log.i("device",String.valueOf(connectionManager.deviceProperties.get("DEVICE_NAME")));
        fileName += "_Channel 2 Input";
        String modifiedFileName = fileName +"_"+String.valueOf(c.get(Calendar.YEAR));
        if(c.get(Calendar.MONTH)+1 < 10) modifiedFileName += "0"+String.valueOf(c.get(Calendar.MONTH) + 1); else modifiedFileName += String.valueOf(c.get(Calendar.MONTH) + 1);
        if(c.get(Calendar.DAY_OF_MONTH) < 10) modifiedFileName += "0"+String.valueOf(c.get(Calendar.DAY_OF_MONTH)) +"T"; else modifiedFileName += String.valueOf(c.get(Calendar.DAY_OF_MONTH)) +"T";
        if(c.get(Calendar.HOUR_OF_DAY) < 10) modifiedFileName += "0"+c.get(Calendar.HOUR_OF_DAY); else modifiedFileName += c.get(Calendar.HOUR_OF_DAY);
        if(c.get(Calendar.MINUTE) < 10) modifiedFileName += "0"+c.get(Calendar.MINUTE); else modifiedFileName += c.get(Calendar.MINUTE);
        if(c.get(Calendar.SECOND) < 10) modifiedFileName += "0"+c.get(Calendar.SECOND) +"Z.csv"; else modifiedFileName += c.get(Calendar.SECOND) +"Z.csv";
        Log.i("file","Created");
        return modifiedFileName;
    }

    private void applySettings(View view) {			/* shows the configured input types and the polling type */
	//read configuration and display to user
        opMode           = (byte)connectionManager.deviceProperties.get("OP_MODE");
        inputType        =  (byte)connectionManager.deviceProperties.get("INPUT_TYPE");
        inputType2        =  (byte)connectionManager.deviceProperties.get("INPUT_TYPE2");
        pollingType      =  (short)connectionManager.deviceProperties.get("POLLING_TYPE");
        // Only resets the flag and button label. Callers that are actually polling remove
        // pollRunnable themselves.
        polling = false;
        Resources resources = getResources();
        Button pollButton = (Button) view.findViewById(R.id.Start_Polling);
        pollButton.setText("START POLLING");
        // channel1Text is null until setupGraphs has built the text display, so the guard avoids
        // clearing views that do not exist yet.
        if(pollingType == 0 && channel1Text != null){
            channel1Text.setText("");
            channel2Text.setText("");
        };

        TextView testText2View = (TextView) view.findViewById(R.id.TestText2);
        // The three channel 2 labels are hidden for any non-zero opMode.
        if(opMode != 0){
            testText2View.setVisibility(view.GONE);
        }else{
            testText2View.setVisibility(view.VISIBLE);
        }

        TextView TestInputType2View = (TextView) view.findViewById(R.id.TestInputType2);
        if(opMode != 0){
            TestInputType2View.setVisibility(view.GONE);
        }else{
            TestInputType2View.setVisibility(view.VISIBLE);
        }

        TextView ch2PollingLabelView = (TextView) view.findViewById(R.id.Ch2_Polling_Label);
        if(opMode != 0){
            ch2PollingLabelView.setVisibility(view.GONE);
        }else{
            ch2PollingLabelView.setVisibility(view.VISIBLE);
        }

        // inputType and inputType2 must be valid indexes into this array, otherwise the lookup
        // throws.
        units = resources.getStringArray(R.array.Input_Type_TTx37);
        ((TextView) view.findViewById(R.id.TestInputType)).setText(units[inputType]);
        ((TextView) view.findViewById(R.id.TestInputType2)).setText(units[inputType2]);
        units = resources.getStringArray(R.array.Polling_Type);
        ((TextView) view.findViewById(R.id.Indicator_TextView)).setText(units[pollingType]);

        // After permission is granted, the next refresh (for example from onResume) re-checks the
        // box if the user had asked to record.
        storageGranted = hasStoragePermission();
        if(recordRequested && storageGranted){
            recordCheckBox.setChecked(true);
        }
    }

    /**
     * Gives the Indicator button press feedback. It highlights on down, clears on up, cancel or a
     * move outside the view, and returns true only when the finger lifts inside the view. Moving
     * back inside does not restore the highlight.
     */
    @SuppressWarnings({"ClickableViewAccessibility", "deprecation"})
    private boolean highlightOnTouch(View v, MotionEvent motionEvent) {
        boolean performClick=false;
        int action = motionEvent.getActionMasked();
        // bounds is in the parent's coordinates. getX and getY are relative to the view, so adding
        // getLeft and getTop maps the touch point into the same space before the contains test.
        Rect bounds=new Rect(v.getLeft(),v.getTop(),v.getRight(),v.getBottom());
        switch(action) {
            case (MotionEvent.ACTION_DOWN):
            case (MotionEvent.ACTION_POINTER_DOWN)://multi touch
                v.setBackgroundColor(0xff33ccff);// highlight on blue
                break;
            case (MotionEvent.ACTION_CANCEL):
                v.setBackgroundColor(0xffffffff);// de-highlight on white
                break;
            case (MotionEvent.ACTION_POINTER_UP):
                v.setBackgroundColor(0xffffffff);
                break;
            case (MotionEvent.ACTION_UP):
                v.setBackgroundColor(0xffffffff);
                // A release outside the bounds, for example after dragging off the button, does
                // not count as a click.
                if (bounds.contains(v.getLeft() + (int) motionEvent.getX(),v.getTop() + (int) motionEvent.getY()))
                    performClick=true;
                break;
            case (MotionEvent.ACTION_MOVE):
                if (!bounds.contains(v.getLeft() + (int) motionEvent.getX(),v.getTop() + (int) motionEvent.getY()))
                    v.setBackgroundColor(0xffffffff);
                break;
            default:
                break;
        }
        return performClick;
    }

    /**
     * Clears both display areas and rebuilds them for the current pollingType and opMode. Callers
     * must set those fields first (applySettings) for the layout to match. A pollingType other
     * than 0 or 1 leaves both areas empty.
     */
    private void setupGraphs(View view) {
        Resources resources = getResources();
        LinearLayout graphArea = (LinearLayout) view.findViewById(R.id.GraphArea);
        LinearLayout graphArea2 = (LinearLayout) view.findViewById(R.id.GraphArea2);
        Button clear = (Button) view.findViewById(R.id.Clear_Data);
        Button pollButton = (Button) view.findViewById(R.id.Start_Polling);
        pollButton.setText("START POLLING");
        // The graph X range below is parsed from this field, so an empty field would make
        // parseDouble throw.
        if (pollFrequencyInput.getText().toString().isEmpty()) {
            pollFrequencyInput.setText(String.valueOf(minPollMs));
        }
        graphArea.removeAllViews();
        graphArea2.removeAllViews();
        switch(pollingType) {
            case 0:
                Typeface typeface;
                typeface = Typeface.createFromAsset(resources.getAssets(), "fonts/FUTURAM.TTF");
                // Channel 2's view is always created, even when it is not attached, so
                // pollRunnable and the Stop handler can set its text without a null check.
                channel1Text = new ValueTextView(getActivity());
                channel1Text.setMaxLines(1);
                channel1Text.setTypeface(typeface);
                channel1Text.setTextColor(Color.parseColor("#56AACF"));
                channel1Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
                channel1Text.setGravity(Gravity.CENTER_HORIZONTAL);
                channel1Text.setBackgroundColor(Color.WHITE);
                channel1Text.setText("");
                graphArea.addView(channel1Text);

                graphArea2 = (LinearLayout) view.findViewById(R.id.GraphArea2);
                graphArea2.removeAllViews();
                channel2Text = new ValueTextView(getActivity());
                channel2Text.setMaxLines(1);
                channel2Text.setTypeface(typeface);
                channel2Text.setTextColor(Color.parseColor("#56AACF"));
                channel2Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
                channel2Text.setGravity(Gravity.CENTER_HORIZONTAL);
                channel2Text.setBackgroundColor(Color.WHITE);
                channel2Text.setText("");
                if (opMode == 0) {
                    graphArea2.addView(channel2Text);
                    pollFrequencyInput.setEnabled(true);
                    pollFrequencyInput.setAlpha(1f);
                }
                break;
            case 1:
                // The series objects come from onCreate and are re-added to each new graph, so
                // collected points survive a rebuild until Clear resets them.
                ch1graph = new GraphView(getActivity());
                ch1graph.setTitle("DT337-0700 Channel 1 Input Polling Graph");
                ch1graph.getViewport().setBackgroundColor(0);
                // Y labels always show exactly three integer and three fraction digits, so 12.5
                // appears as 012.500.
                NumberFormat xformat = NumberFormat.getInstance();
                xformat.setMinimumFractionDigits(1);
                NumberFormat yformat = NumberFormat.getInstance();
                yformat.setMinimumIntegerDigits(3);
                yformat.setMaximumIntegerDigits(3);
                yformat.setMinimumFractionDigits(3);
                yformat.setMaximumFractionDigits(3);
                ch1graph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(xformat,yformat));
                ch1graph.addSeries(ch1series);
                ch1graph.getViewport().setXAxisBoundsManual(true);
                ch1graph.getViewport().setMinX(0);
                // The visible window spans ten poll intervals: a 500 ms interval gives maxX 5
                // seconds, which holds ten points spaced 0.5 s apart.
                ch1graph.getViewport().setMaxX(Double.parseDouble(pollFrequencyInput.getText().toString())/100);
                ch1graph.getViewport().setScrollable(true);
                ch1graph.getViewport().setScalable(true);
                ch1graph.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
                ch1graph.getGridLabelRenderer().setNumHorizontalLabels(5);
                ch1graph.getGridLabelRenderer().setNumVerticalLabels(6);
                graphArea.addView(ch1graph);
                // Clear and Record are made fully usable here only for the two-channel graph
                // layout.
                if(opMode == 0) {
                    ch2graph = new GraphView(getActivity());
                    ch2graph.setTitle("DT337-0700 Channel 2 Input Polling Graph");
                    ch2graph.getViewport().setBackgroundColor(0);
                    xformat.setMinimumFractionDigits(1);
                    yformat = NumberFormat.getInstance();
                    yformat.setMinimumIntegerDigits(3);
                    yformat.setMaximumIntegerDigits(3);
                    yformat.setMinimumFractionDigits(3);
                    yformat.setMaximumFractionDigits(3);
                    ch2graph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(xformat, yformat));
                    ch2graph.addSeries(ch2series);
                    ch2graph.getViewport().setXAxisBoundsManual(true);
                    ch2graph.getViewport().setMinX(0);
                    ch2graph.getViewport().setMaxX(Double.parseDouble(pollFrequencyInput.getText().toString())/100);
                    ch2graph.getViewport().setScrollable(true);
                    ch2graph.getViewport().setScalable(true);
                    ch2graph.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
                    ch2graph.getGridLabelRenderer().setNumHorizontalLabels(5);
                    ch2graph.getGridLabelRenderer().setNumVerticalLabels(6);
                    graphArea2.addView(ch2graph);
                    clear.setAlpha(1f);
                    clear.setClickable(true);
                    recordCheckBox.setAlpha(1f);
                    recordCheckBox.setClickable(true);
                }
                break;
        }
    }
    /**
     * Inflates the layout, loads settings when a device is known, builds the display and wires up
     * every control. Sharing stays disabled until a recording has been saved by Clear.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_diagnostic_center_dt, container, false);

        //read input fields that the user may change
        recordCheckBox = (CheckBox) view.findViewById(R.id.record);
        shareButton = (ImageButton) view.findViewById(R.id.shareButton);
        final Button clear = (Button) view.findViewById(R.id.Clear_Data);
        pollFrequencyInput =  (EditText) view.findViewById(R.id.pollFreq);
        shareButton.setAlpha(0.5f);
        shareButton.setClickable(false);
        shareButton.setEnabled(false);

        // applySettings runs first so opMode and pollingType come from the device before
        // setupGraphs picks a layout.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) applySettings(view);
        setupGraphs(view);

		/*
		 * On focus change, clamps the poll interval to the allowed range
		 * and rounds it down to a multiple of 100 ms.
		 */
        view.findViewById(R.id.pollFreq).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Parsing with a fallback, clamping, then rounding down to 100 ms: "abc" becomes 100,
            // "70000" becomes 60000, and "250.7" gives 250 / 100 = 2, then 200.
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                try { Double.parseDouble(pollFrequencyInput.getText().toString()); } catch (NumberFormatException e) { pollFrequencyInput.setText(String.valueOf(minPollMs)); }
                if(Double.parseDouble(pollFrequencyInput.getText().toString()) < minPollMs) pollFrequencyInput.setText(String.valueOf(minPollMs));                         // resets poll to DT337-0700 minimum if lower
                if(Double.parseDouble(pollFrequencyInput.getText().toString()) > maxPollMs) pollFrequencyInput.setText(String.valueOf(maxPollMs));                         // resets poll to DT337-0700 maximum if higher
                // The cast applies to the parsed double before the division, so this is integer
                // division that drops the remainder.
                Long minCycleTime =  (long)Double.parseDouble(pollFrequencyInput.getText().toString())/100;
                Long parsePoll = minCycleTime * 100;
                pollFrequencyInput.setText(parsePoll.toString());
            }
        });


		/*
		 * Shares the recorded CSV files
		 */
        view.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            // Attaches the last recorded files to a send chooser. channel1File is set only when a
            // recording starts, and the button is enabled only after Clear saves one.
            @SuppressWarnings("deprecation")
            public void onClick(View v) {		//user touched the share button
                final Intent emailIntent = new Intent();
                emailIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                emailIntent.setType("text/plain");

                // Newer platforms get content URIs through the FileProvider authority, and older
                // ones raw file URIs. Channel 2 is attached only when opMode is 0.
                if (Build.VERSION.SDK_INT > 23) {
                    ArrayList<Uri> uris = new ArrayList<Uri>();
                    uris.add(FileProvider.getUriForFile(getActivity(), "com.galtatec.file.provider", channel1File));
                    if(opMode == 0){
                        uris.add(FileProvider.getUriForFile(getActivity(), "com.galtatec.file.provider", channel2File));
                    }
                    emailIntent.putExtra(Intent.EXTRA_STREAM, uris);
                } else {
                    ArrayList<Uri> uris = new ArrayList<Uri>();
                    uris.add(Uri.fromFile(channel1File));
                    if(opMode == 0) {
                        uris.add(Uri.fromFile(channel2File));
                    }
                    emailIntent.putExtra(Intent.EXTRA_STREAM, uris);
                }

                startActivity(Intent.createChooser(emailIntent, "Send eMail.."));
            }});

        // Saves the requested state, then without storage permission unchecks the box and shows an
        // explanation. Its dismissal triggers the permission request with request code 1.
        view.findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {		//Record Button
            public void onClick(View v) {		//user touched the record button
                storageGranted = hasStoragePermission();
                if(recordCheckBox.isChecked()){
                    recordRequested = true;
                }else{
                    recordRequested = false;
                }
                if (!storageGranted) {		//ask for permission
                    recordCheckBox.setChecked(false);
                    AlertDialog.Builder builder =new AlertDialog.Builder(getActivity());
                    builder.setTitle("This app needs storage access");
                    builder.setMessage("Storage permission is necessary to save the input data.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @TargetApi(Build.VERSION_CODES.M)
                        public void onDismiss(DialogInterface dialog) {
                            requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
                        }});
                    builder.show();
                }
                // Re-reads settings so the checkbox can be re-checked if permission is already
                // present.
                applySettings(getView());
            }});

        // The listener handles highlighting itself and opens the polling-type list only on a
        // completed press. The request code 6 matches the check in onActivityResult.
        view.findViewById(R.id.Indicator_Button).setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch (View v, MotionEvent motionEvent) {			//user touched the Indicator button
                boolean perform = false;
                perform = highlightOnTouch(v, motionEvent);
                if(perform){
                    v.performClick();
                    Intent listIntent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);		//custom list picker
                    listIntent.putExtra("StringListId", R.array.Polling_Type);
                    listIntent.putExtra("SelectedItem", (int)pollingType);
                    listIntent.putExtra("Header", "Indicator Options");
                    startActivityForResult(listIntent, 6);		//switch views
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                // Consuming every event keeps the following move and up events coming to this
                // listener, so highlightOnTouch sees the whole gesture.
                return true;
            }});

        // Toggles polling. Sharing is disabled on both stop and start, so files are offered only
        // after Clear has closed them.
        final Button pollButton = (Button) view.findViewById(R.id.Start_Polling);
        view.findViewById(R.id.Start_Polling).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                shareButton.setAlpha(0.5f);
                shareButton.setClickable(false);
                shareButton.setEnabled(false);

                // Stop branch. A checked record box stays locked, which keeps the recording open
                // for Clear or onPause to close; an unchecked box becomes usable again.
                if(polling) {
                    handler.removeCallbacks(pollRunnable);
                    pollButton.setText("START POLLING");
                    polling = false;
                    channel1Text.setText("");
                    channel2Text.setText("");
                    pollFrequencyInput.setEnabled(true);
                    pollFrequencyInput.setAlpha(1f);
                    if (recordCheckBox.isChecked()){
                        recordCheckBox.setAlpha(0.5f);
                        recordCheckBox.setClickable(false);
                    }else{
                        recordCheckBox.setAlpha(1f);
                        recordCheckBox.setClickable(true);
                    }
                }else {
                    // A clickable, checked box means no recording is open yet, so a new pair of
                    // files is created. If opening fails, recording is cancelled and the screen
                    // and label are restored.
                    if(recordCheckBox.isClickable() && recordCheckBox.isChecked()){
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        clear.setText("SAVE & CLEAR");
                        Log.i("file","Starting");
                        String ch1FileName = "";
                        String ch2FileName = "";
                        ch1FileName = channel1FileName();
                        ch2FileName = channel2FileName();
                        Log.i("filename",ch1FileName);
                        // The directory is made before the File objects and again inside the try.
                        // mkdir simply returns false when it already exists.
                        Environment.getExternalStoragePublicDirectory("Galtatec").mkdir();
                        channel1File = new File(Environment.getExternalStoragePublicDirectory("Galtatec"), ch1FileName);
                        channel2File = new File(Environment.getExternalStoragePublicDirectory("Galtatec"), ch2FileName);
                        try {
                            Environment.getExternalStoragePublicDirectory("Galtatec").mkdir();
                            channel1Writer = new FileWriter(channel1File);
                            if(opMode == 0) {
                                channel2Writer = new FileWriter(channel2File);
                            }
                            Log.i("file","started");
                        } catch (IOException e) {
                            e.printStackTrace();
                            recordRequested = false;
                            recordCheckBox.setChecked(false);
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            clear.setText("CLEAR DATA");
                        }
                    }
                    // Same parse, clamp and round-down as the focus listener, so a value typed
                    // without leaving the field is still normalised before polling starts.
                    try { Double.parseDouble(pollFrequencyInput.getText().toString()); } catch (NumberFormatException e) { pollFrequencyInput.setText(String.valueOf(minPollMs)); }
                    if(Double.parseDouble(pollFrequencyInput.getText().toString()) < minPollMs) pollFrequencyInput.setText(String.valueOf(minPollMs));                         // resets poll to DT337-0700 minimum if lower
                    if(Double.parseDouble(pollFrequencyInput.getText().toString()) > maxPollMs) pollFrequencyInput.setText(String.valueOf(maxPollMs));                         // resets poll to DT337-0700 maximum if higher
                    Long minCycleTime =  (long)Double.parseDouble(pollFrequencyInput.getText().toString())/100;
                    Long parsePoll = minCycleTime * 100;
                    pollFrequencyInput.setText(parsePoll.toString());
					/*
						Check if poll frequency box is enabled then setup graphs to new poll frequency
					 	otherwise just poll again
					 */

                    if(pollFrequencyInput.isEnabled()) setupGraphs(getView());
                    // The input is re-enabled only by Stop, Clear and setupGraphs. After onPause
                    // or a hidden page stops polling it stays disabled, so the check above skips
                    // the rebuild in that case.
                    pollFrequencyInput.setEnabled(false);
                    pollFrequencyInput.setAlpha(0.5f);
                    // The first reading comes one full interval after Start; pollRunnable then
                    // reposts itself with the same delay.
                    handler.postDelayed(pollRunnable, Long.parseLong(pollFrequencyInput.getText().toString()));        //start polling
                    pollButton.setText("STOP POLLING");
                    polling = true;
                    // Locking the box while polling lets pollRunnable treat checked as "writers
                    // are open".
                    recordCheckBox.setAlpha(0.5f);
                    recordCheckBox.setClickable(false);
                }
            }});

        // Empties both series, saves an open recording, stops polling and rebuilds the display.
        // Sharing is enabled only when a recording was saved here.
        view.findViewById(R.id.Clear_Data).setOnClickListener(new View.OnClickListener() {		/* user touched the clear button */
            public void onClick(View v) {
                if (pollFrequencyInput.getText().toString().isEmpty()) {
                    pollFrequencyInput.setText(String.valueOf(minPollMs));
                }
                ch1series.resetData(new DataPoint[] {
                });
                ch2series.resetData(new DataPoint[] {
                });
                clear.setText("CLEAR DATA");
                // while recording: stop keeping the screen on and close the recording files
                if (recordCheckBox.isChecked()&& !recordCheckBox.isClickable()) {
                    // Checked and locked means a recording is open, so both writers are closed,
                    // the channel 1 file is handed to the media scanner and the user is told to
                    // share.
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    try {
                        channel1Writer.close();
                        if(opMode == 0){
                            channel2Writer.close();
                        }
                        MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[]{channel1File.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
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

                    recordCheckBox.setAlpha(1f);
                    recordCheckBox.setClickable(true);
                    shareButton.setAlpha(1f);
                    shareButton.setClickable(true);
                    shareButton.setEnabled(true);
                }
                // Polling always stops here, whichever state it was in.
                pollFrequencyInput.setEnabled(true);
                pollFrequencyInput.setAlpha(1f);
                handler.removeCallbacks(pollRunnable);
                polling = false;
                setupGraphs(getView());
                // Starting one interval below zero makes the first graph tick land at 0.0: with
                // 500 ms, -0.5 + 0.5 = 0.
                elapsedSeconds = (-Double.parseDouble(pollFrequencyInput.getText().toString())/1000);
            }
        });

        return view;
    }

    /**
     * Handles the polling-type picker opened by the Indicator button.
     */
    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data) {		//just returned to this view
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK.
        if(resultCode == -1 && requestCode == 6){		//user made valid choice from list
            pollingType = (short)(data.getIntExtra("ReturnSelected", 0));
            // The choice is written to the map before applySettings, because applySettings reloads
            // pollingType from POLLING_TYPE and would otherwise undo it.
            connectionManager.deviceProperties.put("POLLING_TYPE",pollingType);
            applySettings(getView());
            setupGraphs(getView());
        }
    }

    /**
     * Takes the shared device map from the Application. It resets POLLING_TYPE to this instance's
     * initial 0, so the display starts in text mode each time the fragment is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {		//gets called when the fragment is created
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        connectionManager = (ConnectionManager) getActivity().getApplication();
        connectionManager.deviceProperties.put("POLLING_TYPE",pollingType );
        // Created here and not in setupGraphs, so the points outlive each rebuild of the graph
        // views.
        ch1series = new com.jjoe64.graphview.series.PointsGraphSeries<>(new DataPoint[0]);
        ch2series = new com.jjoe64.graphview.series.PointsGraphSeries<>(new DataPoint[0]);
    }

    /**
     * Below API 23 storage permission is granted at install, so only newer platforms query it at
     * runtime.
     */
    public boolean hasStoragePermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {		/* hides the soft keyboard */
        super.onActivityCreated(savedInstanceState);

        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isResumed confirms the view exists, because this hint can arrive before onCreateView and
        // getView would then return null. Leaving the page stops polling without closing a
        // recording.
        if(isResumed() && !isVisibleToUser) {
            handler.removeCallbacks(pollRunnable);
            polling = false;
            applySettings(getView());
        }
    }

    @Override
    public void onResume() {		//fragment is about to have focus
        super.onResume();
        // Rebuilds with the current fields before the device check, so the display also exists if
        // the activity is about to navigate up.
        setupGraphs(getView());
        // Without a stored device name there is nothing to poll, so the user is sent to the parent
        // screen.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null) {		//no device name stored yet
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            applySettings(getView());
        }
    }

    @Override
    public void onPause() {		//going to lose focus
        super.onPause();
        // Leaving the screen saves an open recording, as Clear does, but does not enable sharing;
        // the Stop button label is not changed.
        if (recordCheckBox.isChecked()&& !recordCheckBox.isClickable()) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try {
                channel1Writer.close();
                if(opMode == 0){
                    channel2Writer.close();
                }
                MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[]{channel1File.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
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
            recordCheckBox.setAlpha(1f);
            recordCheckBox.setClickable(true);
        }
        // Stops rescheduling so no reads run while the fragment is paused.
        handler.removeCallbacks(pollRunnable);
        polling = false;

    }

    /*
     * Poll data
     */
    private final Runnable pollRunnable = new Runnable() {		//shows or graphs and records the latest readings
            // Reads both channels each tick, whatever the opMode, then updates the text views or
            // appends graph points and CSV rows, and finally reposts itself. It runs until a
            // handler removes the callback.
            public void run() {
            	//read each channel
            	float value1 = 0,value2 = 0;
            	value1 = sensorReader.readChannelValue((byte)0);
            	value2 = sensorReader.readChannelValue((byte)1);

                switch(pollingType){
                    case 0:
                        Resources resources = getResources();
                        units = resources.getStringArray(R.array.Poll_Units_TTx37);
                        // Two decimals in the default locale, followed by the first entry of
                        // Poll_Units_TTx37. This overwrites the shared units field that
                        // applySettings also uses.
                        String value1Text = String.format(Locale.getDefault(),"%.2f",value1);
                        channel1Text.setText(value1Text + units[0]);
                        channel1Text.refresh();
                        // In single-channel mode channel 2's text repeats channel 1's; that view
                        // is not attached in that mode.
                        String value2Text = value1Text;
                        if((byte)connectionManager.deviceProperties.get("OP_MODE") == 0)  value2Text = String.format(Locale.getDefault(),"%.2f",value2);
                        channel2Text.setText(value2Text + units[0]);
                        channel2Text.refresh();

                        break;
                    case 1:
                        // The interval field is disabled while polling, so each tick adds the same
                        // step, for example 0.5 s at 500 ms.
                        elapsedSeconds = elapsedSeconds + (Double.parseDouble(pollFrequencyInput.getText().toString())/1000);
                        // The series scrolls to the newest point and keeps at most 5000 points,
                        // dropping the oldest beyond that.
                        ch1series.appendData(new DataPoint(elapsedSeconds,value1), true, 5000);
                        ch2series.appendData(new DataPoint(elapsedSeconds,value2), true, 5000);
                        if (recordCheckBox.isChecked()) {
                            try {
                                // Locale.US fixes the decimal point, so rows look like
                                // "1.5,23.456" on any device locale.
                                channel1Writer.write(String.format(Locale.US,"%.1f",elapsedSeconds)+ "," + String.valueOf(value1) + "\n");
                                if(opMode == 0) channel2Writer.write(String.format(Locale.US,"%.1f",elapsedSeconds)+ "," + String.valueOf(value2) + "\n");
                                Log.i("data", "written");
                            } catch (IOException e) {
                                e.printStackTrace();
                                Log.i("write", "failed");
                                // On a failed write the recording is abandoned. Unchecking the box
                                // stops further writes on later ticks, and the writers are closed.
                                recordRequested = false;
                                recordCheckBox.setChecked(false);
                                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                try {
                                    channel1Writer.close();
                                    if(opMode == 0) channel2Writer.close();
                                } catch (IOException closeError) {
                                    closeError.printStackTrace();
                                }
                            }
                        }

                        break;
                }

            // Rescheduling at the end keeps one tick per interval on the Handler's thread.
            handler.postDelayed(this,Long.parseLong(pollFrequencyInput.getText().toString()));
        }
    };
}
