/*
 * Polls two input channels on a Handler timer and shows the readings either as large text labels
 * or as scrolling point graphs, depending on the indicator type. The graph mode can also record
 * both channels to CSV files in the public "DeviceLogs" folder and share them afterwards. Device
 * settings come from the shared deviceProperties map of the ConnectionManager application, which
 * onCreate must fetch before any view code runs. Start Polling posts pollRunnable, which reposts
 * itself after each tick. Stop, Clear Data, onPause and a hidden page remove it, while Clear Data
 * and onPause also close an open recording.
 */
package com.galtatec.calibration21;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class DiagnosticCenterFragment extends Fragment {

    /**
     * Static, so every instance of this fragment reads through the same ChannelConfig;
     * pollRunnable asks it for channel 0 and channel 1 on each tick.
     */
    private static final ChannelConfig source = new ChannelConfig();
    /**
     * Created once in onCreate, so the points outlive view rebuilds: setupGraphs attaches the same
     * series to each new GraphView, and only Clear Data empties them.
     */
    private com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint> channel1Series;
    private com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint> channel2Series;
    private com.jjoe64.graphview.GraphView channel1Graph, channel2Graph;
    private ValueTextView channel1Label, channel2Label;
    private CheckBox recordBox;
    private ImageButton shareButton;
    /**
     * Set each time a recording starts; the share button sends these files, and it is only enabled
     * after Clear Data has closed a recording.
     */
    private File channel1File;
    private File channel2File;
    private EditText pollFreqInput;
    /**
     * X coordinate of the next graph point in seconds, advanced by one poll interval before each
     * point is added. Clear Data sets it to minus one interval so the next point lands at 0: with
     * 500 ms it becomes -0.5, then 0.0, 0.5, 1.0 and so on.
     */
    private double elapsedSeconds;

    /**
     * Opened when a recording starts and closed by Clear Data, onPause or a failed write; the
     * channel 2 writer is opened only when opMode is 0.
     */
    private FileWriter channel1Writer;
    private FileWriter channel2Writer;

    /**
     * Assigned from the Application in onCreate; every later use of deviceProperties depends on
     * that having run.
     */
    private ConnectionManager connection = null;
    /**
     * Bound to the thread that builds the fragment, so pollRunnable and its UI updates run there.
     */
    private final Handler handler = new Handler();

    /**
     * opMode 0 means both channels are in use, and only then are the channel 2 views, graph and
     * file handled. pollingType 0 selects text labels, 1 selects graphs, and any other value
     * builds no indicator.
     */
    private byte opMode;
    private short inputType1 = 0, inputType2 = 0, pollingType = 0;
    private boolean polling = false;
    /**
     * Shared scratch array that holds whichever string array was loaded last: input types, polling
     * types or units.
     */
    private String[] labels;

    // Poll interval limits in milliseconds
    private int minPollMs = 100;  // 1/10th second min
    private int maxPollMs = 60000; // 1 minute max

    // storage permission state and record checkbox request
    private boolean storageGranted = false;
    /**
     * Keeps the user's wish to record when the checkbox had to be cleared for lack of permission,
     * so applySettings can tick it again once storage access is granted.
     */
    private boolean recordRequested = false;

    /**
     * Builds the channel 1 log name as the device name stripped to letters and digits, then
     * "_Channel 1 Input_", then a UTC stamp in the form yyyyMMddTHHmmssZ, then ".csv". Expects
     * connection to be set; without a DEVICE_NAME it falls back to the built-in default name.
     */
    private String channel1FileName() {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        // BUILD LOG FILE NAME
        String deviceID = "DT336 - Channel 1 Input";
        // remove spaces or symbols for file name purposes
        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
            deviceID = connection.deviceProperties.get("DEVICE_NAME").toString();
        }

        // Stripping runs before the suffix is appended, so the suffix keeps its underscore and
        // spaces; the fallback name is stripped too.
        deviceID = deviceID.replaceAll("[^A-Za-z0-9]", "");
        Log.i("device", String.valueOf(connection.deviceProperties.get("DEVICE_NAME")));

        deviceID += "_Channel 1 Input";

        // Calendar.MONTH is zero-based, hence the +1. Each later field is padded to two digits so
        // names sort by time: month index 2 becomes 3 and then "03".
        String fileName = deviceID + "_" + String.valueOf(now.get(Calendar.YEAR));

        // use 2 digits always
        if ((now.get(Calendar.MONTH) + 1) < 10) {
            fileName += "0" + String.valueOf(now.get(Calendar.MONTH) + 1);
        } else {
            fileName += String.valueOf(now.get(Calendar.MONTH) + 1);
        }

        if (now.get(Calendar.DAY_OF_MONTH) < 10) {
            fileName += "0" + String.valueOf(now.get(Calendar.DAY_OF_MONTH)) + "T";
        } else {
            fileName += String.valueOf(now.get(Calendar.DAY_OF_MONTH)) + "T";
        }

        if (now.get(Calendar.HOUR_OF_DAY) < 10) {
            fileName += "0" + now.get(Calendar.HOUR_OF_DAY);
        } else {
            fileName += now.get(Calendar.HOUR_OF_DAY);
        }

        if (now.get(Calendar.MINUTE) < 10) {
            fileName += "0" + now.get(Calendar.MINUTE);
        } else {
            fileName += now.get(Calendar.MINUTE);
        }

        if (now.get(Calendar.SECOND) < 10) {
            fileName += "0" + now.get(Calendar.SECOND) + "Z.csv";
        } else {
            fileName += now.get(Calendar.SECOND) + "Z.csv";
        }

        Log.i("file", "Created");
        return fileName;
    }

    /**
     * Same as channel1FileName apart from the "_Channel 2 Input" suffix; it reads the clock
     * separately.
     */
    private String channel2FileName() {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        // BUILD LOG FILE NAME
        String deviceID = "DT336 - Channel 2 Input";
        // remove spaces or symbols for file name purposes
        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
            deviceID = connection.deviceProperties.get("DEVICE_NAME").toString();
        }

        deviceID = deviceID.replaceAll("[^A-Za-z0-9]", "");
        Log.i("device", String.valueOf(connection.deviceProperties.get("DEVICE_NAME")));

        deviceID += "_Channel 2 Input";

        String fileName = deviceID + "_" + String.valueOf(now.get(Calendar.YEAR));

        // use 2 digits always
        if ((now.get(Calendar.MONTH) + 1) < 10) {
            fileName += "0" + String.valueOf(now.get(Calendar.MONTH) + 1);
        } else {
            fileName += String.valueOf(now.get(Calendar.MONTH) + 1);
        }

        if (now.get(Calendar.DAY_OF_MONTH) < 10) {
            fileName += "0" + String.valueOf(now.get(Calendar.DAY_OF_MONTH)) + "T";
        } else {
            fileName += String.valueOf(now.get(Calendar.DAY_OF_MONTH)) + "T";
        }

        if (now.get(Calendar.HOUR_OF_DAY) < 10) {
            fileName += "0" + now.get(Calendar.HOUR_OF_DAY);
        } else {
            fileName += now.get(Calendar.HOUR_OF_DAY);
        }

        if (now.get(Calendar.MINUTE) < 10) {
            fileName += "0" + now.get(Calendar.MINUTE);
        } else {
            fileName += now.get(Calendar.MINUTE);
        }

        if (now.get(Calendar.SECOND) < 10) {
            fileName += "0" + now.get(Calendar.SECOND) + "Z.csv";
        } else {
            fileName += now.get(Calendar.SECOND) + "Z.csv";
        }

        Log.i("file", "Created");
        return fileName;
    }

    // loads the device settings into the view
    private void applySettings(View view) {
        // These casts unbox Objects from the map, so OP_MODE, INPUT_TYPE and INPUT_TYPE2 must be
        // stored as Byte and POLLING_TYPE as Short, or a ClassCastException is thrown.
        opMode = (byte) connection.deviceProperties.get("OP_MODE");
        inputType1 = (byte) connection.deviceProperties.get("INPUT_TYPE");
        inputType2 = (byte) connection.deviceProperties.get("INPUT_TYPE2");
        pollingType = (short) connection.deviceProperties.get("POLLING_TYPE");
        // Only the flag and the button text are reset here; callers that must stop the loop remove
        // pollRunnable themselves.
        polling = false;

        Resources res = getResources();

        Button startPoll = view.findViewById(R.id.Start_Polling);
        startPoll.setText("START POLLING");

        // The two labels exist only after setupGraphs has run the bar case, and they are always
        // created together, so checking channel 1 covers channel 2.
        if (pollingType == 0) {
            if (channel1Label != null) {
                channel1Label.setText("");
                channel2Label.setText("");
            }
        }

        // show channel 2 views only when opMode is 0
        TextView C2Label = view.findViewById(R.id.TestText2);
        // The channel 2 title, input type name and polling label are shown only in mode 0.
        if (opMode != 0) {
            C2Label.setVisibility(View.GONE);
        } else {
            C2Label.setVisibility(View.VISIBLE);
        }

        TextView inputType2Name = view.findViewById(R.id.TestInputType2);
        if (opMode != 0) {
            inputType2Name.setVisibility(View.GONE);
        } else {
            inputType2Name.setVisibility(View.VISIBLE);
        }

        TextView ch2pollingLabel = view.findViewById(R.id.Ch2_Polling_Label);
        if (opMode != 0) {
            ch2pollingLabel.setVisibility(View.GONE);
        } else {
            ch2pollingLabel.setVisibility(View.VISIBLE);
        }

        // The input type values index this array directly, so a value past its end throws
        // ArrayIndexOutOfBoundsException.
        labels = res.getStringArray(R.array.Input_Type_TTx36);
        TextView inputType = view.findViewById(R.id.TestInputType);
        inputType.setText(labels[inputType1]);

        inputType2Name.setText(labels[inputType2]);

        labels = res.getStringArray(R.array.Polling_Type);
        TextView pollType = view.findViewById(R.id.Indicator_TextView);
        pollType.setText(labels[pollingType]);

        // Re-reads the permission each time settings load. After the user grants access and
        // returns, a box they had asked to tick is ticked again.
        storageGranted = hasStoragePermission();
        if (recordRequested && storageGranted) {
            recordBox.setChecked(true);
        }
    }

    // highlights the view while pressed; returns true when released inside it
    private boolean highlightOnTouch(View v, MotionEvent event) {
        // Only ACTION_UP inside the view sets this, so the caller acts once per completed tap.
        boolean valid = false;
        int touchAction = event.getActionMasked();
        Rect bounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

        switch (touchAction) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Pressed highlight; the release, cancel and move-out cases all restore white.
                v.setBackgroundColor(0xFF33CCFF);
                break;

            // Moving back inside after leaving does not restore the highlight, but a release
            // inside still counts as a tap.
            case MotionEvent.ACTION_MOVE:
                // bounds is in parent coordinates while the event is relative to the view, so left
                // and top are added before the bounds check.
                if (!bounds.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                    v.setBackgroundColor(0xFFFFFFFF);
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                v.setBackgroundColor(0xFFFFFFFF);
                break;

            case MotionEvent.ACTION_UP:
                v.setBackgroundColor(0xFFFFFFFF);
                if (bounds.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                    valid = true;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                v.setBackgroundColor(0xFFFFFFFF);
                break;
        }

        return valid;
    }

    /**
     * Clears both graph areas and rebuilds the indicator for the current pollingType and opMode.
     * Callers must load those fields first, and the poll field must hold a number in graph mode.
     */
    private void setupGraphs(View view) {
        Resources res = getResources();
        LinearLayout area1 = view.findViewById(R.id.GraphArea);
        LinearLayout area2 = view.findViewById(R.id.GraphArea2);
        Button clearData = view.findViewById(R.id.Clear_Data);

        Button startPoll = view.findViewById(R.id.Start_Polling);
        startPoll.setText("START POLLING");
        // Guarantees a number for the parseDouble calls that size the graph window below.
        if (pollFreqInput.getText().toString().isEmpty()) {
            pollFreqInput.setText(String.valueOf(minPollMs));
        }

        // clear old views since this runs again on each resume
        area1.removeAllViews();
        area2.removeAllViews();

        switch (pollingType) {
            case 0: // bar indicator
                Typeface font = Typeface.createFromAsset(res.getAssets(), "fonts/FUTURAM.TTF");

                channel1Label = new ValueTextView(getActivity());
                channel1Label.setMaxLines(1);
                channel1Label.setTypeface(font);
                channel1Label.setTextColor(Color.parseColor("#56AACF"));
                channel1Label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
                channel1Label.setGravity(Gravity.CENTER_HORIZONTAL);
                channel1Label.setBackgroundColor(Color.WHITE);
                channel1Label.setText("");
                area1.addView(channel1Label);

                // Fetches and clears the second area again before the channel 2 label is built.
                area2 = view.findViewById(R.id.GraphArea2);
                area2.removeAllViews();

                // Channel 2's label is always created, so code that sets its text has an object,
                // but it is only put on screen in mode 0.
                channel2Label = new ValueTextView(getActivity());
                channel2Label.setMaxLines(1);
                channel2Label.setTypeface(font);
                channel2Label.setTextColor(Color.parseColor("#56AACF"));
                channel2Label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
                channel2Label.setGravity(Gravity.CENTER_HORIZONTAL);
                channel2Label.setBackgroundColor(Color.WHITE);
                channel2Label.setText("");
                if (opMode == 0) {
                    area2.addView(channel2Label);
                    // In bar mode the poll field is re-enabled only when both channels are in use.
                    pollFreqInput.setEnabled(true);
                    pollFreqInput.setAlpha(1f);
                }
                break;

            case 1: // graph
                // Channel 1 graph setup
                channel1Graph = new com.jjoe64.graphview.GraphView(getActivity());
                channel1Graph.setTitle("DT336-0700 Channel 1 Input Polling Graph");
                channel1Graph.getViewport().setBackgroundColor(0);

                NumberFormat nf = NumberFormat.getInstance();
                nf.setMinimumFractionDigits(1);

                NumberFormat nfValue = NumberFormat.getInstance();
                // Y labels always show exactly three integer and three fraction digits: 5.5 shows
                // as "005.500". NumberFormat drops higher digits, so 1234.5 shows as "234.500".
                nfValue.setMinimumIntegerDigits(3);
                nfValue.setMaximumIntegerDigits(3);
                nfValue.setMinimumFractionDigits(3);
                nfValue.setMaximumFractionDigits(3);

                channel1Graph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(nf, nfValue));

                // Adding the existing series brings back any points collected before the rebuild.
                channel1Graph.addSeries(channel1Series);
                channel1Graph.getViewport().setXAxisBoundsManual(true);
                channel1Graph.getViewport().setMinX(0);
                // The window is the interval in ms divided by 100, which is ten intervals of
                // interval/1000 seconds: 500 ms gives a 5 s window holding ten points.
                channel1Graph.getViewport().setMaxX(Double.parseDouble(pollFreqInput.getText().toString()) / 100);
                channel1Graph.getViewport().setScrollable(true);
                channel1Graph.getViewport().setScalable(true);

                channel1Graph.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
                channel1Graph.getGridLabelRenderer().setNumHorizontalLabels(5);
                channel1Graph.getGridLabelRenderer().setNumVerticalLabels(6);
                area1.addView(channel1Graph);

                // Channel 2 graph setup when channel 2 is active
                if (opMode == 0) {
                    channel2Graph = new com.jjoe64.graphview.GraphView(getActivity());
                    channel2Graph.setTitle("DT336-0700 Channel 2 Input Polling Graph");
                    channel2Graph.getViewport().setBackgroundColor(0);

                    nf.setMinimumFractionDigits(1);

                    NumberFormat nfValue2 = NumberFormat.getInstance();
                    nfValue2.setMinimumIntegerDigits(3);
                    nfValue2.setMaximumIntegerDigits(3);
                    nfValue2.setMinimumFractionDigits(3);
                    nfValue2.setMaximumFractionDigits(3);

                    channel2Graph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(nf, nfValue2));

                    channel2Graph.addSeries(channel2Series);
                    channel2Graph.getViewport().setXAxisBoundsManual(true);
                    channel2Graph.getViewport().setMinX(0);
                    channel2Graph.getViewport().setMaxX(Double.parseDouble(pollFreqInput.getText().toString()) / 100);
                    channel2Graph.getViewport().setScrollable(true);
                    channel2Graph.getViewport().setScalable(true);

                    channel2Graph.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
                    channel2Graph.getGridLabelRenderer().setNumHorizontalLabels(5);
                    channel2Graph.getGridLabelRenderer().setNumVerticalLabels(6);
                    area2.addView(channel2Graph);
                    // Clear Data and the record box are made usable here only in the two-channel
                    // graph case.
                    clearData.setAlpha(1);
                    clearData.setClickable(true);

                    recordBox.setAlpha(1);
                    recordBox.setClickable(true);
                }
                break;

            // Any other indicator type leaves both areas empty.
            default:
                break;
        }
    }

    /**
     * Wires every control of the diagnostic screen. It expects onCreate to have set connection and
     * the series, and it loads settings before building graphs so the indicator matches the
     * device.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
// Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_diagnostic_center_dt, container, false);
        recordBox = view.findViewById(R.id.record);
        shareButton = view.findViewById(R.id.shareButton);
        Button clearData = view.findViewById(R.id.Clear_Data);


        pollFreqInput = view.findViewById(R.id.pollFreq);

        // Nothing can be shared until a recording has been closed by Clear Data.
        shareButton.setAlpha(.5F);
        shareButton.setClickable(false);
        shareButton.setEnabled(false);

        // Without a device name the settings are not read, so opMode, the input types and
        // pollingType keep their current field values while the indicator is built.
        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
            applySettings(view);
        }
        setupGraphs(view);

        view.findViewById(R.id.pollFreq).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Clamp to 100..60000 ms, then round down to a multiple of 100: 50 becomes 100,
                // 75000 becomes 60000, 1250 becomes 1200. Text that is not a number counts as the
                // minimum.
                try { Double.parseDouble(pollFreqInput.getText().toString()); } catch (NumberFormatException e) { pollFreqInput.setText(String.valueOf(minPollMs)); }
                if ((Double.parseDouble(pollFreqInput.getText().toString())) < minPollMs) {
                    pollFreqInput.setText(String.valueOf(minPollMs));
                }
                if ((Double.parseDouble(pollFreqInput.getText().toString())) > maxPollMs) {
                    pollFreqInput.setText(String.valueOf(maxPollMs));
                }

// Parse string, round/divide by 100 results
                Long pollFreqEdit = (long) Double.parseDouble(pollFreqInput.getText().toString());
// Round down to a multiple of 100, set edit text to corrected value
                pollFreqEdit = ((pollFreqEdit / 100) * 100);
                pollFreqInput.setText(pollFreqEdit.toString());
            }
        });

        view.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent sendIntent = new Intent();
                Uri fileUri1, fileUri2;

                sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                sendIntent.setType("text/plain");

                // Above API 23 the files go out as FileProvider content URIs under the given
                // authority; older releases use plain file URIs. Channel 2's file is added only in
                // mode 0.
                if (Build.VERSION.SDK_INT > 23) {
                    ArrayList<Uri> fileList = new ArrayList<>();
                    fileUri1 = FileProvider.getUriForFile(getActivity(), "com.galtatec.file.provider", channel1File);
                    fileList.add(fileUri1);

                    if (opMode == 0) {
                        fileUri2 = FileProvider.getUriForFile(getActivity(), "com.galtatec.file.provider", channel2File);
                        fileList.add(fileUri2);
                    }

                    sendIntent.putExtra(Intent.EXTRA_STREAM, fileList);
                } else {
                    ArrayList<Uri> fileList = new ArrayList<>();
                    fileUri1 = Uri.fromFile(channel1File);
                    fileList.add(fileUri1);

                    if (opMode == 0) {
                        fileUri2 = Uri.fromFile(channel2File);
                        fileList.add(fileUri2);
                    }

                    sendIntent.putExtra(Intent.EXTRA_STREAM, fileList);

                }

                startActivity(Intent.createChooser(sendIntent, "Send eMail.."));
            }
        });

        view.findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Permission can change while the screen is open, so it is checked on every click.
                storageGranted = hasStoragePermission();

                // remember whether recording was requested

                if (recordBox.isChecked()) {
                    recordRequested = true;
                } else recordRequested = false;

                // requestPermissions is only reached on API 23 and above, because
                // hasStoragePermission returns true below 23; this is what makes @TargetApi(23)
                // hold. The request goes out when the dialog is dismissed, with request code 1.
                if (!storageGranted) {

                    // un-check the checkbox since access is needed
                    recordBox.setChecked(false);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("This app needs storage access");
                    builder.setMessage("Storage permission is necessary to save the input data.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @TargetApi(23)
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    1);
                        }
                    });
                    builder.show();
                }
                // Re-reading settings ticks the box again when it was requested and permission is
                // now held.
                applySettings(getView());
            }
        });

            // *********** INDICATOR BUTTON ************
            // puts up a menu list view for indicator selection

        view.findViewById(R.id.Indicator_Button).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true below consumes the whole gesture, so the highlight sees every
                // move and release; the menu opens only on a release inside the button.
                if (highlightOnTouch(v, event)) {


                    v.performClick(); // for accessibility

                    // Request code 6 is the one onActivityResult accepts; the list is told which
                    // polling type is current so it can mark it.
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Polling_Type);
                    intent.putExtra("SelectedItem", (int) pollingType);
                    intent.putExtra("Header", "Indicator Options");
                    startActivityForResult(intent, 6);

                    // animate menu in from right side
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        // *****************************************************************
        // ************** START POLLING BUTTON *****************************
        // *****************************************************************

        final Button startPoll = view.findViewById(R.id.Start_Polling);
        view.findViewById(R.id.Start_Polling).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // disable sharing until a recording is saved again
                shareButton.setAlpha(.5F);
                shareButton.setClickable(false);
                shareButton.setEnabled(false);

                // Removing the callback drops the pending tick, so no further reads or writes
                // happen until the next start.
                if (polling) {    // then POLLING was already started, STOP it
                    handler.removeCallbacks(pollRunnable);

                    startPoll.setText("START POLLING");
                    polling = false;

                    // restore polling label to default
                    channel1Label.setText("");
                    // These labels exist only once the bar indicator has been built.
                    channel2Label.setText("");

                    pollFreqInput.setEnabled(true);
                    pollFreqInput.setAlpha(1f);



// Keep record checkbox locked while a recording is open

                    if (recordBox.isChecked()) {
                        // A checked box stays locked after stopping, so the files stay open until
                        // Clear Data or onPause() closes them and the next start appends to the same
                        // files.
                        recordBox.setAlpha(.5F);
                        recordBox.setClickable(false);
                    } else {
                        recordBox.setAlpha(1);
                        recordBox.setClickable(true);
                    }
                } else {

                    // start a new recording if the record box is checked and unlocked
                    if (recordBox.isClickable() && recordBox.isChecked()) {
                        // Keeps the screen awake while recording; Clear Data, onPause and a failed
                        // write clear the flag.
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        clearData.setText("SAVE & CLEAR");
                        Log.i("file", "Starting");
                        String fileNameAndPath1 = channel1FileName();
                        String fileNameAndPath2 = channel2FileName();

                        Log.i("filename", fileNameAndPath1);
                        // creates log folder on storage drive for log files
                        File logFolder1 = new File(Environment.
                                getExternalStoragePublicDirectory("DeviceLogs"), "");
                        logFolder1.mkdir();
                        channel1File = new File(Environment.
                                getExternalStoragePublicDirectory("DeviceLogs"), fileNameAndPath1);
                        channel2File = new File(Environment.
                                getExternalStoragePublicDirectory("DeviceLogs"), fileNameAndPath2);

                        // create input files
                        try {
                            File logFolder2 = new File(Environment.
                                    getExternalStoragePublicDirectory("DeviceLogs"), "");
                            logFolder2.mkdir();
                            // FileWriter creates the file, or truncates it if it exists. The
                            // channel 2 writer is opened only in mode 0, matching the later writes
                            // and closes.
                            channel1Writer = new FileWriter(channel1File);
                            if (opMode == 0) {
                                channel2Writer = new FileWriter(channel2File);
                            }
                            Log.i("file", "started");
                        } catch (IOException e) {
                            e.printStackTrace();
                            recordRequested = false;
                            recordBox.setChecked(false);
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            clearData.setText("CLEAR DATA");
                        }
                    }

                    // get poll rate and protect against invalid input (below min or above max)
                    try { Double.parseDouble(pollFreqInput.getText().toString()); } catch (NumberFormatException e) { pollFreqInput.setText(String.valueOf(minPollMs)); }
                    if ((Double.parseDouble(pollFreqInput.getText().toString())) < minPollMs) {
                        pollFreqInput.setText(String.valueOf(minPollMs));
                    }
                    if ((Double.parseDouble(pollFreqInput.getText().toString())) > maxPollMs) {
                        pollFreqInput.setText(String.valueOf(maxPollMs));
                    }
                    // Parse string, round/divide by 100 results
                    Long pollFreqEdit = (long) Double.parseDouble(pollFreqInput.getText().toString());

                    // Round down to a multiple of 100, set edit text to corrected value
                    pollFreqEdit = ((pollFreqEdit / 100) * 100);
                    pollFreqInput.setText(pollFreqEdit.toString());

                    // The graphs are rebuilt only while the field is enabled, so the window width
                    // follows the interval just checked; the series and their points carry over.
                    if (pollFreqInput.isEnabled()) {
                        // rebuild the indicator views for a fresh poll
                        setupGraphs(getView());
                    }

                    pollFreqInput.setEnabled(false);
                    pollFreqInput.setAlpha(.5f);

                    // The first reading comes one interval after the start; the field is disabled
                    // above, so the interval cannot change mid-run.
                    handler.postDelayed(pollRunnable, Long.parseLong(pollFreqInput.getText().toString()));
                    startPoll.setText("STOP POLLING");
                    polling = true;
                    // The box stays locked while polling, so recording cannot be toggled on a
                    // running loop.
                    recordBox.setAlpha(.5F);
                    recordBox.setClickable(false);
                }
            }
        });

// CLEAR GRAPH BUTTON         *********************************************
        view.findViewById(R.id.Clear_Data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The last line of this handler parses the field, so it must not be empty.
                if (pollFreqInput.getText().toString().isEmpty()) {
                    pollFreqInput.setText(String.valueOf(minPollMs));
                }
                // Both series are emptied whatever the mode.
                channel1Series.resetData(new com.jjoe64.graphview.series.DataPoint[0]);
                channel2Series.resetData(new com.jjoe64.graphview.series.DataPoint[0]);

                clearData.setText("CLEAR DATA");
                // Ticked and locked means files are open. They are closed, channel 1's file is
                // passed to the media scanner, and sharing is enabled. Points already drawn are
                // cleared either way.
                if (recordBox.isChecked() && (!recordBox.isClickable())) {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    try {
                        channel1Writer.close();
                        if (opMode == 0) {
                            channel2Writer.close();
                        }

                        MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[]{channel1File.toString()},
                                null,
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

                    recordBox.setAlpha(1);
                    recordBox.setClickable(true);

                    shareButton.setAlpha(1);
                    shareButton.setClickable(true);
                    shareButton.setEnabled(true);

                }

                pollFreqInput.setEnabled(true);
                pollFreqInput.setAlpha(1f);

                // Clear also stops polling, so the next start begins from the reset elapsed time.
                handler.removeCallbacks(pollRunnable);
                polling = false;

                // Rebuild indicator views
                setupGraphs(getView());
                // Minus one interval, so the next tick's increment puts the first point at x = 0.
                elapsedSeconds = -(Double.parseDouble(pollFreqInput.getText().toString()) / 1000);
            }
        });

        return view;
    }

    /**
     * Handles the indicator menu (request 6). The choice is stored back as a Short, the type
     * applySettings' cast expects, and the views are rebuilt for the new type. A missing extra
     * falls back to 0.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // reload settings if result is OK and only when making menu selections
        if ((resultCode == Activity.RESULT_OK) && (requestCode == 6)) {
// *******************  SET INDICATOR TYPE ***********************
// filter for Indicator Type menu
            pollingType = (short) data.getIntExtra("ReturnSelected", 0);
            connection.deviceProperties.put("POLLING_TYPE", pollingType);

            // update fragment based on new data
            applySettings(getView());
            setupGraphs(getView());
       }
    }

    /**
     * Runs before onCreateView: it fetches the shared connection, writes this instance's
     * pollingType (initially 0) to POLLING_TYPE, and creates the two series so they outlive view
     * rebuilds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        connection = (ConnectionManager) getActivity().getApplication();
        connection.deviceProperties.put("POLLING_TYPE", pollingType);

        // series for graph points
        channel1Series = new com.jjoe64.graphview.series.PointsGraphSeries<>(new com.jjoe64.graphview.series.DataPoint[0]);
        channel2Series = new com.jjoe64.graphview.series.PointsGraphSeries<>(new com.jjoe64.graphview.series.DataPoint[0]);
    }

    /**
     * Below API 23 storage permission is granted at install, so only newer releases check at
     * runtime.
     */
    public boolean hasStoragePermission() {

        if (Build.VERSION.SDK_INT < 23)
            return true;
        int result = getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return (result == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Hides the soft keyboard once the view exists, so the poll field does not pop it up on entry.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // prevent keyboard from popping up
        InputMethodManager imm = (InputMethodManager)
                getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Stops polling when the fragment is hidden while resumed, as when paged away. Open recording
     * files are left as they are.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        // Stops the loop and reloads settings only when isResumed() holds and visible is false.
        if (isResumed() && !visible) {
            handler.removeCallbacks(pollRunnable);
            polling = false;
            applySettings(getView());
        }
    }

    /**
     * Rebuilds the views from the field values already held, then leaves the screen if the device
     * name has gone; otherwise it reloads the settings.
     */
    @Override
    public void onResume() {
        super.onResume();

        setupGraphs(getView());

        // device properties have no device name any more
        if (connection.deviceProperties.get("DEVICE_NAME") == null) {
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            applySettings(getView());
        }
    }

    /**
     * Closes an open recording as Clear Data does, but keeps the plotted points and the share
     * button's state, then stops the loop.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (recordBox.isChecked() && (!recordBox.isClickable())) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try {
                channel1Writer.close();
                if (opMode == 0) {
                    channel2Writer.close();
                }

                MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[]{channel1File.toString()},
                        null,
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
            recordBox.setAlpha(1);
            recordBox.setClickable(true);
        }

        handler.removeCallbacks(pollRunnable);
        polling = false;
    }

    /**
     * One poll tick. It reads both channels, updates the labels or appends graph points (writing
     * them to the files while the box is ticked), and then reposts itself with the current
     * interval.
     */
    private final Runnable pollRunnable = new Runnable() {

        @Override
        public void run() {
            float value1, value2;
            Resources res;
            String valueString;

// Read both input channels
            value1 = source.readChannelValue((byte) 0);
            value2 = source.readChannelValue((byte) 1);
            switch (pollingType) {
                case 0: // bar indicator
                    res = getResources();
                    // Input types 0 to 4 take the first unit string and 5 to 6 the second. Any
                    // other type leaves the label text as it was.
                    labels = res.getStringArray(R.array.Poll_Units_TTx36);

// format to 2 decimal places
                    valueString = String.format(Locale.getDefault(), "%.2f", (value1));

                    switch ((byte) connection.deviceProperties.get("INPUT_TYPE")) {
                        case ((byte) 0):
                        case ((byte) 1):
                        case ((byte) 2):
                        case ((byte) 3):
                        case ((byte) 4):
                            channel1Label.setText(valueString + labels[0]);
                            break;
                        case ((byte) 5):
                        case ((byte) 6):
                            channel1Label.setText(valueString + labels[1]);
                            break;
                    }

                    channel1Label.refresh();

                    // The settings are read from the shared map on each tick, not from the fields
                    // loaded by applySettings.
                    if((byte) connection.deviceProperties.get("OP_MODE") == 0) {
                        valueString = String.format(Locale.getDefault(), "%.2f", (value2));
                    }

                    switch ((byte) connection.deviceProperties.get("INPUT_TYPE2")) {
                        case ((byte) 0):
                        case ((byte) 1):
                        case ((byte) 2):
                        case ((byte) 3):
                        case ((byte) 4):
                            channel2Label.setText(valueString + labels[0]);
                            break;
                        case ((byte) 5):
                        case ((byte) 6):
                            channel2Label.setText(valueString + labels[1]);
                            break;
                    }

                    channel2Label.refresh();

                    break;

                case 1: // graph
                    // The point's time comes from the interval, not the clock: at 200 ms, five
                    // ticks add 1.0 s.
                    elapsedSeconds += (Double.parseDouble(pollFreqInput.getText().toString()) / 1000);
                    // appendData scrolls to the newest point and keeps at most 5000 points per
                    // series, dropping the oldest.
                    channel1Series.appendData(new com.jjoe64.graphview.series.DataPoint(elapsedSeconds, value1), true, 5000);
                    channel2Series.appendData(new com.jjoe64.graphview.series.DataPoint(elapsedSeconds, value2), true, 5000);

// write to files if the record box is checked
                    if (recordBox.isChecked()) {
                        try {
                            // Locale.US keeps a point as the decimal mark, so the comma always
                            // splits the columns. Time 0.5 s and value 3.25 give the line
                            // "0.5,3.25".
                            channel1Writer.write((String.format(Locale.US, "%.1f", elapsedSeconds)) + "," + String.valueOf(value1) + "\n");
                            if (opMode == 0) {
                                channel2Writer.write((String.format(Locale.US, "%.1f", elapsedSeconds)) + "," + String.valueOf(value2) + "\n");
                            }
                            Log.i("data", "written");
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.i("write", "failed");
                            recordRequested = false;
                            recordBox.setChecked(false);
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            try {
                                channel1Writer.close();
                                if (opMode == 0) {
                                    channel2Writer.close();
                                }
                            } catch (IOException closeError) {
                                closeError.printStackTrace();
                            }
                        }
                    }

                    break;

                default:
                    break;
            }
            // Reposting after each tick keeps the loop alive until removeCallbacks is called.
            handler.postDelayed(this, Long.parseLong(pollFreqInput.getText().toString()));
        }
    };
}
