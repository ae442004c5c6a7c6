/*
 * Shows live voltage readings from a connected device, either as one formatted number or as a
 * scrolling points graph, and can record graph samples to a CSV file in public external storage
 * for sharing. A Handler repeatedly posts pollRunnable, which reads a voltage through the static
 * ChannelConfigurator and posts itself again after the period typed in the poll frequency field;
 * the Start/Stop button turns this loop on and off. Device name, input type and polling type come
 * from the application's ConnectionManager.deviceProperties map, which onCreate seeds and the
 * indicator list result updates. A recording opens a FileWriter when polling starts with the
 * record box ticked, and is closed by Clear Data or onPause, which then run a media scan. The code
 * reads "record box ticked but not clickable" as meaning a recording file is open.
 */
package com.galtatec.calibration30;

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

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.DefaultLabelFormatter;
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

public class DiagnosticCenterFragment extends Fragment {

    /**
     * Set in onCreate from the Application object, so it is available before onCreateView and
     * every later callback reads deviceProperties through it.
     */
    private ConnectionManager connectionManager = null;

    /**
     * Created anew by setupPollView in digital mode and replaced on each rebuild; it stays null
     * until digital mode has been set up once.
     */
    private ValueTextView pollValueView;
    private GraphView graph;

    /**
     * Static, so every instance of this fragment shares one reader; pollRunnable calls readVoltage
     * on it once per tick.
     */
    private final static ChannelConfigurator sensorReader = new ChannelConfigurator();
    /**
     * Scratch array reused for whichever string-array resource was loaded last, so refreshLabels
     * and pollRunnable each reload the array they need before indexing into it.
     */
    private String[] units;

    /**
     * Created with no Looper argument, so it posts to the thread that builds the fragment, and
     * pollRunnable can update views directly.
     */
    private final Handler handler = new Handler();

    /**
     * inputType indexes the Input_Type_TTx37 array; pollingType selects 0 for the digital value
     * and 1 for the graph, as the switch statements below use it.
     */
    private short inputType = 0;
    private short pollingType = 0;
    /**
     * True only between a Start press and the next stop, clear, pause, hide or label refresh.
     */
    private boolean polling = false;

    /**
     * Bounds in milliseconds for the poll period; the focus listener and the Start button clamp
     * the field to them, so 50 becomes 100 and 75000 becomes 60000.
     */
    private int minPollFreq = 100;
    private int maxPollFreq = 60000;

    // Request a file Writer
    private FileWriter csvWriter;
    /**
     * Kept after the writer is closed so the share button can attach the last saved recording.
     */
    private File csvFile;

    /**
     * Built once in onCreate and added again to each new GraphView, so points survive a view
     * rebuild until Clear Data resets the series.
     */
    private PointsGraphSeries<DataPoint> dataSeries;
    /**
     * X coordinate in seconds of the newest point. Each tick adds one period before plotting, and
     * Clear Data sets it to minus one period so the first point after a clear lands at 0.
     */
    private double elapsedSeconds;

    private EditText pollFrequency;
    private CheckBox recordBox;
    private ImageButton shareButton;

    /**
     * hasStoragePermission caches the last checkStoragePermission result; storageRequested records
     * that the user ticked the record box, so refreshLabels can tick it again once permission is
     * granted.
     */
    private boolean hasStoragePermission = false;
    private boolean storageRequested = false;


    /**
     * One polling tick: it reads a voltage, shows or plots it according to pollingType, and then
     * posts itself again after the period in the field. Start has already rounded that period to a
     * whole number, so Long.parseLong can read it. While polling, the field is disabled, so the
     * period stays fixed.
     */
    private final Runnable pollRunnable = new Runnable() {
        public void run() {

            // The reading is taken on every tick, whatever the display mode is.
            float voltage = sensorReader.readVoltage();

            /* Update display based on desired polling type */
            switch(pollingType){
                case 0: // Digital value
                    Resources res = getResources();
                    // Reloaded on every tick because refreshLabels leaves other arrays in the
                    // shared field; element 0 is the unit suffix.
                    units = res.getStringArray(R.array.Poll_Units_TTx37);

                    // Format the string to display only the first two decimal places
                    String valueString = String.format(Locale.getDefault(), "%.2f", voltage);
                    // For example, 3.14159 is shown as "3.14" followed by the unit; the default
                    // locale may use a comma for the decimal separator here.
                    pollValueView.setText(valueString + units[0]);

                    // Apply blink effect
                    pollValueView.refresh();
                    break;
                case 1: // Graphing
                    // With a 500 ms period, each tick adds 0.5, so after a clear the points sit at
                    // x = 0.0, 0.5, 1.0 and so on.
                    elapsedSeconds += Double.parseDouble(pollFrequency.getText().toString())/1000;
                    // The true flag scrolls the viewport to the new point, and the series holds at
                    // most 5000 points, dropping the oldest once it is full.
                    dataSeries.appendData(new DataPoint(elapsedSeconds, voltage), true, 5000);

                    // Rows are written only in graph mode. Locale.US forces a decimal point, which
                    // keeps the comma as the only field separator; a row reads like "12.5,3.217".
                    if (recordBox.isChecked()) {
                        try {
                            csvWriter.write(String.format(Locale.US, "%.1f", elapsedSeconds) + "," + String.valueOf(voltage) + '\n');
                            Log.i("data", "written");
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.i("write", "failed");
                            // If a write fails, the recording is abandoned: the request flag and
                            // the tick are cleared, the keep-screen-on flag is dropped and the
                            // writer is closed, while polling itself goes on.
                            storageRequested = false;
                            recordBox.setChecked(false);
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

            // Repeat after updated user polling period
            handler.postDelayed(this, Long.parseLong(pollFrequency.getText().toString()));
        }
    };

    /**
     * Builds the recording name from the device name with punctuation removed and a zero-padded
     * UTC timestamp, giving the form NAME_YYYYMMDDThhmmssZ.csv. Names change each second, so two
     * recordings started in different seconds never share a file.
     */
    private String createFileName() {

        Calendar mydate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String myFileName = "";
        String deviceName;
        // A device with no DEVICE_NAME entry falls back to the fixed prefix below.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
            deviceName = connectionManager.deviceProperties.get("DEVICE_NAME").toString();
        }
        else {
            deviceName = "SP337";
        }
        // Every character outside A–Z, a–z and 0–9 is stripped; for example, "A-1 b" becomes
        // "A1b".
        myFileName = deviceName.replaceAll("[^A-Za-z0-9]", "");

        Log.i("device", deviceName);
        // Get the UTC time and date info
        myFileName = myFileName + "_" + String.valueOf(mydate.get(Calendar.YEAR));
        // Calendar.MONTH counts from zero, hence the +1; a month index of 2 becomes 3 and is
        // padded to "03".
        if (mydate.get(Calendar.MONTH) + 1 < 10) {
            myFileName = myFileName + "0" + String.valueOf(mydate.get(Calendar.MONTH) + 1);
        } else {
            myFileName = myFileName + String.valueOf(mydate.get(Calendar.MONTH) + 1);
        }
        // The day gets the same two-digit padding and is followed by the "T" separator between
        // date and time.
        if (mydate.get(Calendar.DATE) < 10) {
            myFileName = myFileName + "0" + String.valueOf(mydate.get(Calendar.DATE)) + "T";
        } else {
            myFileName = myFileName + String.valueOf(mydate.get(Calendar.DATE)) + "T";
        }
        // Hours, minutes and seconds are each padded to two digits, so 9:05:07 gives "090507".
        if (mydate.get(Calendar.HOUR_OF_DAY) < 10) {
            myFileName = myFileName + "0" + mydate.get(Calendar.HOUR_OF_DAY);
        } else {
            myFileName = myFileName + mydate.get(Calendar.HOUR_OF_DAY);
        }
        if (mydate.get(Calendar.MINUTE) < 10) {
            myFileName = myFileName + "0" + mydate.get(Calendar.MINUTE);
        } else {
            myFileName = myFileName + mydate.get(Calendar.MINUTE);
        }
        // The final "Z" marks the time as UTC, matching the calendar's time zone.
        if (mydate.get(Calendar.SECOND) < 10) {
            myFileName = myFileName + "0" + mydate.get(Calendar.SECOND) + "Z.csv";
        } else {
            myFileName = myFileName + mydate.get(Calendar.SECOND) + "Z.csv";
        }
        Log.i("file","Created");
        return myFileName;
    }

    /**
     * Reloads inputType and pollingType from deviceProperties and writes their labels into the
     * view. The casts expect a Byte and a Short, and onCreate stores pollingType as a Short. It
     * resets the polling flag and the button text but does not cancel pollRunnable; callers that
     * need the loop stopped, such as setUserVisibleHint, remove it themselves.
     */
    private void refreshLabels(View view) {

        inputType = ((Byte) connectionManager.deviceProperties.get("INPUT_TYPE")).byteValue();
        pollingType = (Short) connectionManager.deviceProperties.get("POLLING_TYPE");

        polling = false;

        Resources res = getResources();
        Button pollButton = (Button) view.findViewById(R.id.Start_Polling);
        pollButton.setText("START POLLING");

        // Clears the digital readout only in digital mode, and only once that view exists.
        if (pollingType == 0 && pollValueView != null) {
            pollValueView.setText("");
        }

        units = res.getStringArray(R.array.Input_Type_TTx37);
        TextView inputTypeView = (TextView) view.findViewById(R.id.TestInputType);
        // An input type outside the resource array's length would throw here.
        inputTypeView.setText(units[inputType]);


        units = res.getStringArray(R.array.Polling_Type);
        TextView pollingTypeView = (TextView) view.findViewById(R.id.Indicator_TextView);
        pollingTypeView.setText(units[pollingType]);

        // Determine whether permission is still needed
        hasStoragePermission = checkStoragePermission();
        // Ticks the box again when the user had asked to record and permission has since been
        // granted; this runs on every refresh, including the one in onResume.
        if (storageRequested && hasStoragePermission) {
            recordBox.setChecked(true);
        }

    }

    /**
     * Gives the view a pressed highlight and returns true only on ACTION_UP inside the view's
     * bounds, so a touch that slides off and is released does nothing. The rect uses parent
     * coordinates while the event uses view-local ones, so left and top are added. For example, a
     * view from x 100 to 300 touched at local x 250 tests 350, which lies outside.
     */
    private boolean highlightOnTouch(View view, MotionEvent event) {

        int action = event.getActionMasked();

        boolean released = false;
        // Create the sensitive region for motion outside views
        Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());

        switch(action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                view.setBackgroundColor(0xFF33CCFF); // Highlight
                break;

            // Sliding out only removes the highlight; sliding back in does not restore it, but a
            // release inside still counts.
            case MotionEvent.ACTION_MOVE:
                // If outside highlight region remove highlighting
                if(!rect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY())) {
                    view.setBackgroundColor(0xFFFFFFFF); // Remove highlight
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                view.setBackgroundColor(0xFFFFFFFF); // Remove highlight
                break;

            case MotionEvent.ACTION_POINTER_UP:
                view.setBackgroundColor(0xFFFFFFFF); // Remove highlight
                break;

            case MotionEvent.ACTION_UP:
                view.setBackgroundColor(0xFFFFFFFF); // Remove highlight

                // Test if finger still in sensitive region on release
                released = rect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY());
                break;

            default:
        }

        return released;
    }

    /**
     * Empties the graph area and rebuilds it for the current pollingType: a new ValueTextView in
     * digital mode, or a new GraphView with the shared dataSeries in graph mode. It resets the
     * button text but leaves the polling flag alone. It is called from onCreateView, onResume, the
     * indicator result, Start and Clear Data.
     */
    private void setupPollView(View view) {

        // Redraw the polling area
        Resources res = getResources();
        LinearLayout graphLayout = view.findViewById(R.id.GraphArea);
        Button clearData = (Button) view.findViewById(R.id.Clear_Data);
        Button startPolling = (Button) view.findViewById(R.id.Start_Polling);
        startPolling.setText("START POLLING");

        graphLayout.removeAllViews();

        switch(pollingType) {
            case 0: // Digital value
                // Digital mode creates a fresh view each time, so any value that was shown before
                // is discarded.
                Typeface tf = Typeface.createFromAsset(res.getAssets(), "fonts/FUTURAM.TTF");
                pollValueView = new ValueTextView(getActivity());
                pollValueView.setMaxLines(1);
                pollValueView.setTypeface(tf);
                pollValueView.setTextColor(Color.parseColor("#56AACF"));
                pollValueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
                pollValueView.setGravity(Gravity.CENTER_HORIZONTAL);
                pollValueView.setBackgroundColor(0xFFFFFFFF);
                pollValueView.setText("");
                graphLayout.addView(pollValueView);

                // Only digital mode re-enables the period field here; graph mode leaves its state
                // unchanged.
                pollFrequency.setEnabled(true);
                pollFrequency.setAlpha(1);

                break;

            case 1: // Numerical graphing
                // A new GraphView is created on every call, but the same dataSeries is added to
                // it, so plotted points stay.
                graph = new GraphView(getActivity());
                graph.setTitle(connectionManager.deviceProperties.get("DEVICE_NAME") + " Polling Graph");
                graph.getViewport().setBackgroundColor(0);

                // Format the x axis display labels
                NumberFormat nf1 = NumberFormat.getInstance();
                // X labels show at least one decimal; Y labels are fixed at three integer and
                // three fraction digits, so 3.2 is shown as "003.200".
                nf1.setMinimumFractionDigits(1);
                NumberFormat nf2 = NumberFormat.getInstance();
                nf2.setMinimumIntegerDigits(3);
                nf2.setMaximumIntegerDigits(3);
                nf2.setMinimumFractionDigits(3);
                nf2.setMaximumFractionDigits(3);

                graph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(nf1, nf2));


                graph.addSeries(dataSeries);

                graph.getViewport().setXAxisBoundsManual(true);
                graph.getViewport().setMinX(0);
                // An empty field is filled first so the parse below cannot throw.
                if (pollFrequency.getText().toString().isEmpty()) {
                    pollFrequency.setText(String.valueOf(minPollFreq));
                }
                // The visible window is the period divided by 100 seconds, which is ten samples
                // wide: 500 ms gives a 5 s window holding ten points 0.5 s apart.
                graph.getViewport().setMaxX(Double.parseDouble(pollFrequency.getText().toString()) / 100);
                graph.getViewport().setScrollable(true);
                graph.getViewport().setScalable(true);
                graph.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
                graph.getGridLabelRenderer().setNumHorizontalLabels(5);
                graph.getGridLabelRenderer().setNumVerticalLabels(6);

                graphLayout.addView(graph);

                // Graph mode makes Clear and Record usable; digital mode does not change them.
                clearData.setAlpha(1);
                clearData.setClickable(true);

                recordBox.setAlpha(1);
                recordBox.setClickable(true);

                break;

            default:

        }
    }

    /**
     * Inflates the layout, wires up the buttons and the period field, and builds the first poll
     * view. refreshLabels runs before setupPollView so pollingType is loaded from the device
     * properties first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_diagnostic_center, container, false);

        recordBox = view.findViewById(R.id.record);
        shareButton = view.findViewById(R.id.shareButton);
        Button clearData = view.findViewById(R.id.Clear_Data);
        pollFrequency = view.findViewById(R.id.pollFreq);

        // Sharing stays disabled until Clear Data has saved a recording.
        shareButton.setAlpha(0.5f);
        shareButton.setClickable(false);
        shareButton.setEnabled(false);

        // Labels are filled only when a device is known; otherwise onResume navigates back up.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
            refreshLabels(view);
        }

        setupPollView(view);

        // Fires when the field gains or loses focus. Text that cannot be parsed becomes 100, the
        // value is clamped to 100–60000, and then it is truncated down to a multiple of 100:
        // "1234.7" becomes 1234 and then 1200.
        view.findViewById(R.id.pollFreq).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Update user poll frequency based on min and max resolution
                try { Double.parseDouble(pollFrequency.getText().toString()); } catch (NumberFormatException e) { pollFrequency.setText(String.valueOf(minPollFreq)); }
                if (Double.parseDouble(pollFrequency.getText().toString()) < minPollFreq) {
                    pollFrequency.setText(String.valueOf(minPollFreq));
                }

                if (Double.parseDouble(pollFrequency.getText().toString()) > maxPollFreq) {
                    pollFrequency.setText(String.valueOf(maxPollFreq));
                }

                // Round the user poll frequency based on resolution
                Long temp = (long) Double.parseDouble(pollFrequency.getText().toString());
                temp = (temp / 100) * 100;
                pollFrequency.setText(temp.toString());

            }
        });

        // Shares the last saved CSV. Above API 23 a FileProvider content URI is used, and its
        // authority string has to match a provider declared for the app; older versions pass a
        // plain file URI.
        view.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");

                Uri uri = Uri.fromFile(csvFile);

                if (Build.VERSION.SDK_INT > 23) {
                    sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "com.galtatec.file.provider", csvFile));
                } else {
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                }

                startActivity(Intent.createChooser(sendIntent, "Send eMail.."));

            }
        });

        // Set up checkbox to allow data recording
        view.findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Permission is checked again on every tap, and storageRequested follows the tick
                // so a later refresh can restore it.
                hasStoragePermission = checkStoragePermission();

                if (recordBox.isChecked()) {
                    storageRequested = true;
                } else {
                    storageRequested = false;
                }

                // Without permission the tick is undone and an explanation is shown; the system
                // permission request, with request code 1, is made only when that dialog is
                // dismissed.
                if (!hasStoragePermission) {
                    recordBox.setChecked(false);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("This app needs storage access");
                    builder.setMessage("Storage permission is necessary to save the input data.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @TargetApi(Build.VERSION_CODES.M)
                        public void onDismiss(DialogInterface dialog) {
                            // Request write permissions
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        }
                    });
                    builder.show();
                }
                // Refreshing here also resets the polling flag and the Start button text.
                refreshLabels(getView());
            }
        });


        // Set the indicator text view
        view.findViewById(R.id.Indicator_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Opens the indicator list only on a release inside the button, passing the
                // current choice; the result comes back to onActivityResult under request code 6.
                // The listener always returns true so that it keeps receiving the MOVE and UP
                // events of the same touch.
                if(highlightOnTouch(v, event)) {
                    v.performClick();

                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Polling_Type);
                    intent.putExtra("SelectedItem", (int) pollingType);
                    intent.putExtra("Header", "Indicator Options");
                    startActivityForResult(intent, 6);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                return true;
            }
        });

        // Set the start polling button
        final Button startButton = view.findViewById(R.id.Start_Polling);
        // Toggles polling. Stopping cancels the pending tick and unlocks the period field.
        // Starting may open a recording file, normalises the period, locks the controls and
        // schedules the first tick.
        view.findViewById(R.id.Start_Polling).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Disable the share button, if active
                shareButton.setAlpha(.5f);
                shareButton.setClickable(false);
                shareButton.setEnabled(false);

                // Toggle the button polling state
                if(polling) {
                    // On stop, a ticked record box stays unclickable so the file stays open until
                    // Clear Data saves it; an unticked box can be ticked again before the next
                    // start.
                    handler.removeCallbacks(pollRunnable);
                    startButton.setText("START POLLING");
                    polling = false;

                    pollValueView.setText("");
                    pollFrequency.setEnabled(true);
                    pollFrequency.setAlpha(1);

                    if (recordBox.isChecked()) {
                        recordBox.setAlpha(.5f);
                        recordBox.setClickable(false);
                    }
                    else {
                        recordBox.setAlpha(1);
                        recordBox.setClickable(true);
                    }


                } else {

                    // A new file is opened only when the box is both ticked and clickable. A run
                    // that was stopped but not cleared leaves the box unclickable, so a restart
                    // keeps appending to the same open file.
                    if (recordBox.isClickable() && recordBox.isChecked()) {

                        // Prevent the screen from timing out
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        // Set the clear button to "save" mode
                        clearData.setText("SAVE & CLEAR");

                        // If data writing is requested create filename
                        Log.i("file","Starting");
                        String myFileName = createFileName();

                        Log.i("filename", myFileName);

                        // Set up the file with the name
                        File file = Environment.getExternalStoragePublicDirectory("Galtatec");
                        // The mkdir result is ignored; if the directory cannot be made, the
                        // FileWriter below throws and the catch undoes the recording setup.
                        file.mkdir();
                        csvFile = new File(Environment.getExternalStoragePublicDirectory("Galtatec"), myFileName);

                        try {
                            Environment.getExternalStoragePublicDirectory("Galtatec").mkdir();
                            // FileWriter(File) truncates any existing file of the same name.
                            csvWriter = new FileWriter(csvFile);
                            Log.i("file","started");
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure, polling still starts, but without recording, and the
                            // Clear button goes back to its plain label.
                            storageRequested = false;
                            recordBox.setChecked(false);
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            clearData.setText("CLEAR DATA");
                        }

                    }

                    // Update user poll frequency based on min and max resolution
                    try { Double.parseDouble(pollFrequency.getText().toString()); } catch (NumberFormatException e) { pollFrequency.setText(String.valueOf(minPollFreq)); }
                    // Uses the same clamping and rounding as the focus listener, because Start can
                    // be pressed while the field still has focus with unchecked text.
                    if (Double.parseDouble(pollFrequency.getText().toString()) < minPollFreq) {
                        pollFrequency.setText(String.valueOf(minPollFreq));
                    }

                    if (Double.parseDouble(pollFrequency.getText().toString()) > maxPollFreq) {
                        pollFrequency.setText(String.valueOf(maxPollFreq));
                    }

                    Long temp = (long) Double.parseDouble(pollFrequency.getText().toString());
                    temp = (temp / 100) * 100;
                    pollFrequency.setText(temp.toString());


                    // The view is rebuilt only when the field is enabled, that is, when no run is
                    // in progress.
                    if (pollFrequency.isEnabled()) {
                        setupPollView(getView());
                    }

                    // The period field and record box are locked so the period that pollRunnable
                    // and elapsedSeconds use cannot change mid-run.
                    pollFrequency.setEnabled(false);
                    pollFrequency.setAlpha(.5f);
                    recordBox.setAlpha(.5f);
                    recordBox.setClickable(false);

                    // The first reading comes one full period after the press, not at once.
                    handler.postDelayed(pollRunnable, Long.parseLong(pollFrequency.getText().toString()));
                    startButton.setText("STOP POLLING");
                    polling = true;

                }
            }
        });


        // Set the clear data button
        view.findViewById(R.id.Clear_Data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field would make the parse at the end of this handler throw.
                if (pollFrequency.getText().toString().isEmpty()) {
                    pollFrequency.setText(String.valueOf(minPollFreq));
                }

                // Clear graph data
                dataSeries.resetData(new DataPoint[0]);

                clearData.setText("CLEAR DATA");

                // Cancel writing to the file if doing so
                if (recordBox.isChecked() && !recordBox.isClickable()) {
                    // Saves an open recording: the writer is closed, the file is media-scanned so
                    // it shows up to other apps, and sharing is enabled.
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    try {
                        csvWriter.close();
                        MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[]{csvFile.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                Log.i("ExternalStorage", "-> uri=" + uri);
                            }
                        });
                        Toast.makeText(getView().getContext(), "Data Saved. Touch share to send.",
                                Toast.LENGTH_LONG).show();

                    } catch (IOException e) {
                        e.printStackTrace();

                    }

                    // The box stays ticked but becomes clickable again, so the next Start opens a
                    // new file.
                    recordBox.setAlpha(1);
                    recordBox.setClickable(true);

                    shareButton.setAlpha(1);
                    shareButton.setClickable(true);
                    shareButton.setEnabled(true);


                }

                // Stop polling, allow rate to change, reset graph offset
                pollFrequency.setEnabled(true);
                pollFrequency.setAlpha(1);

                // Clearing also stops polling.
                handler.removeCallbacks(pollRunnable);
                polling = false;


                // The graph is rebuilt around the now-empty series.
                setupPollView(getView());

                // With a 200 ms period this sets -0.2, so the first tick after clearing plots at x
                // = 0.0.
                elapsedSeconds = -Double.parseDouble(pollFrequency.getText().toString())/1000;

            }
        });
        return view;
    }

    /**
     * Handles the indicator choice from the list activity under request code 6, defaulting to 0
     * when the extra is missing. The choice is written into deviceProperties first, because
     * refreshLabels reads pollingType back from there and would otherwise revert it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == ActivityMain.RESULT_OK) {
            switch (requestCode) {
                case 6:
                    pollingType = (short) data.getIntExtra("ReturnSelected", 0);
                    connectionManager.deviceProperties.put("POLLING_TYPE", pollingType);
                    refreshLabels(getView());
                    setupPollView(getView());
                    break;
            }
        }
    }

    /**
     * Fetches the shared ConnectionManager and seeds POLLING_TYPE, so refreshLabels always finds a
     * Short to cast. The graph series is created once here and outlives view rebuilds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        connectionManager = (ConnectionManager) getActivity().getApplication();

        // Set an initial polling type
        connectionManager.deviceProperties.put("POLLING_TYPE", pollingType);

        // Series of data points to plot
        dataSeries = new PointsGraphSeries<>(new DataPoint[]{});
    }

    // Check the android version and for write permission
    public boolean checkStoragePermission() {
        // Runtime permission checks exist only from Marshmallow on; earlier versions grant the
        // manifest permission at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        } else { // Permission always granted if pre M
            return true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hides the soft keyboard once the activity exists, so the period field does not open it
        // on entry.
        InputMethodManager imm = (InputMethodManager)getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // When the fragment becomes invisible while resumed, the polling loop is cancelled and the
        // labels are reset.
        super.setUserVisibleHint(isVisibleToUser);
        // Fragment no longer visible/ cleanup
        if (isResumed() && isVisibleToUser == false) {
            handler.removeCallbacks(pollRunnable);
            polling = false;
            refreshLabels(getView());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view is rebuilt before the device check; with no device name the fragment navigates
        // up, and otherwise the labels are refreshed.
        setupPollView(getView());

        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null) {
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            refreshLabels(getView());
        }
    }

    @Override
    public void onPause() {

        // Saves an open recording in the same way as Clear Data, but leaves the record and share
        // controls as they are, then cancels the polling loop.
        super.onPause();

        // Cancel writing to the file if doing so
        if (recordBox.isChecked() && !recordBox.isClickable()) {

            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            try {
                csvWriter.close();
                MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[]{csvFile.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                });
                Toast.makeText(getView().getContext(), "Data Saved",
                        Toast.LENGTH_SHORT).show();

            } catch (IOException e) {
                e.printStackTrace();

            }

        }
        handler.removeCallbacks(pollRunnable);
        polling = false;
    }
}
