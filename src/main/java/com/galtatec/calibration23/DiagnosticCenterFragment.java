/*
 * Polls two input channels on a repeating Handler timer and shows each reading either as large
 * text or as a point on a scrolling GraphView. Device settings (operating mode, input types,
 * polling type, device name) come from the application-wide ConnectionManager map. updateViews()
 * and setupGraphs() rebuild the screen from that map, and pollRunnable fills it and reposts itself
 * at the period typed in the poll field. The Start, Stop, Clear and Record controls move through a
 * small state machine that uses the record checkbox's checked and clickable flags. Recording opens
 * one CSV FileWriter per active channel when Start is pressed, and Clear or onPause() closes them.
 */
package com.galtatec.calibration23;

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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Polls the two input channels on a timer and shows them as numbers or live graphs. It can also
 * log each channel to a CSV file in the public Galtatec folder.
 */
public class DiagnosticCenterFragment extends Fragment {

    // Reads the present value of each input channel.
    private static final ChannelConfig sampler = new ChannelConfig();

    // ConnectionManager is used to get the stored device properties.
    private ConnectionManager connection = null;
    /**
     * Mode read from OP_MODE. Only 0 shows the second channel's views, draws its graph and writes
     * its CSV file; any other value runs channel 1 alone.
     */
    private byte opMode;

    // Handler is used to run to polling runnable.
    private final Handler handler = new Handler();

    // These are used to customize the polling fragment items.
    private short inputType = 0;
    /**
     * Indexes into the Input_Type_TTx38 string array, so the stored value must be a valid index
     * there.
     */
    private short inputType2 = 0;
    /**
     * 0 selects the text readout and 1 the live graph; any other value leaves the display area
     * empty and the poll loop only reposts itself.
     */
    private short pollingType = 0;
    /**
     * Scratch array that each use reloads from a different string resource, so its contents depend
     * on the last method that filled it.
     */
    private String[] labels;
    private boolean polling = false; //Used to indicate when data is being acquired.
    private ValueTextView channel1Label, channel2Label;
    /**
     * Poll period limits in milliseconds. The Start handler and the focus listener clamp the field
     * to this range and round it down to a multiple of 100.
     */
    private int minPollFreq = 100;
    private int maxPollFreq = 60000;

    // Used to get user permission for data logging.
    private boolean hasStoragePermission = false;
    /**
     * Remembers that the user ticked Record. updateViews() ticks the box again once storage
     * permission is present, for example after the permission dialog returns.
     */
    private boolean recordRequested = false;
    private CheckBox recordCheck;
    private ImageButton shareButton;
    /**
     * Holds the poll period in milliseconds as text. It is read on every tick, so it is disabled
     * while polling to keep the period steady.
     */
    private EditText pollFreqInput;

    // Files used for data logging.
    private FileWriter channel1Writer;
    /**
     * Opened only in dual mode (opMode 0); in single-channel mode it stays null and every write or
     * close of it is guarded by the same opMode test.
     */
    private FileWriter channel2Writer;
    private File channel1File;
    private File channel2File;

    // Used by graphing library to show a live plot of the polled data.
    private com.jjoe64.graphview.GraphView channel1Graph;
    private com.jjoe64.graphview.GraphView channel2Graph;
    private com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint> channel1Series;
    private com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint> channel2Series;
    /**
     * Time stamp in seconds of the newest sample. Clear sets it one period below zero so that the
     * first sample after Clear lands at 0.0.
     */
    private double elapsedSeconds;

    // Polls both channels and updates the value display or the graphs.
    private final Runnable pollRunnable = new Runnable()
    {
        // Runs on the main thread through the Handler, so it may touch views directly. The final
        // postDelayed keeps the loop going until removeCallbacks is called.
        @Override
        public void run()
        {

                // Both channels are read on every tick, even in single-channel mode. The channel
                // index is passed as a byte.
                float channel1Value = sampler.readChannel((byte) 0);
                float channel2Value = sampler.readChannel((byte) 1);

                // Reads the pollingType field and not the map, so a mode change only takes effect
                // after onActivityResult() or updateViews() refreshes the field.
                switch (pollingType)
                {
                    case 0:
                        // Readings are formatted with two decimals in the device locale and
                        // suffixed with the first unit string, for example 4.256 becomes "4.26"
                        // plus that unit.
                        Resources resources = getResources();
                        labels = resources.getStringArray(R.array.Poll_Units_TTx37);
                        String ch1 = String.format(Locale.getDefault(),"%.2f", channel1Value);
                        channel1Label.setText(ch1 + labels[0]);
                        channel1Label.refresh();

                        // OP_MODE is reread from the map on each tick rather than from the opMode
                        // field.
                        if((byte) connection.deviceProperties.get("OP_MODE") == 0)
                            ch1 = String.format(Locale.getDefault(),"%.2f", channel2Value);
                        channel2Label.setText(ch1 + labels[0]);
                        channel2Label.refresh();
                        break;
                    case 1:
                        // Each tick advances the time axis by the period in seconds. With a 500 ms
                        // period the points fall at 0.5, 1.0, 1.5 and so on.
                        elapsedSeconds += (Double.parseDouble(pollFreqInput.getText().toString())/1000.0);
                        // In GraphView's appendData the true scrolls the viewport to the newest
                        // point and 5000 caps the series, dropping the oldest points beyond that.
                        channel1Series.appendData(new com.jjoe64.graphview.series.DataPoint(elapsedSeconds,
                                channel1Value), true, 5000);
                        channel2Series.appendData(new com.jjoe64.graphview.series.DataPoint(elapsedSeconds,
                                channel2Value), true, 5000);

                        // A write is attempted only while the box is ticked. The Start handler
                        // locks the box during a recording, so it cannot be unticked mid-run.
                        if (recordCheck.isChecked())
                        {
                            // Locale.US forces a decimal point so commas only separate fields; at
                            // 1.5 s with value 4.25 the line reads "1.5,4.25".
                            try
                            {
                                // Write CSV data to the file.
                                channel1Writer.write(String.format(Locale.US, "%.1f",elapsedSeconds) + "," +
                                        String.valueOf(channel1Value) + "\n");
                                // This test must match the one used when the writers were opened,
                                // because channel2Writer exists only in dual mode.
                                if(opMode == 0)
                                channel2Writer.write(String.format(Locale.US, "%.1f",elapsedSeconds) + "," +
                                        String.valueOf(channel2Value) + "\n");
                                Log.i("data", "written");
                            } catch (IOException e)
                            {
                                // A failed write ends the recording and not the polling: the box
                                // is unticked, the screen may sleep again and both writers are
                                // closed.
                                e.printStackTrace();
                                Log.i("write", "failed");
                                recordRequested = false;
                                recordCheck.setChecked(false);
                                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                try
                                {
                                    channel1Writer.close();
                                    if(opMode == 0)
                                        channel2Writer.close();
                                } catch (IOException closeError)
                                {
                                    closeError.printStackTrace();
                                }
                            }
                        }
                        break;
                }
            // Reparsed on each tick. This relies on the field holding a whole number, which the
            // Start handler ensures before the first post.
            handler.postDelayed(this, Long.parseLong(pollFreqInput.getText().toString()));
        }
    };

    /**
     * Creates the two data series once per fragment instance. Graph views are rebuilt many times
     * and reattach these same series, so plotted data survives a rebuild until Clear resets it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Sets POLLING_TYPE to the field's initial value of 0, so the fragment always opens in
        // text-readout mode.
        setHasOptionsMenu(true);

        //Get the app wide shared variables.
        connection = (ConnectionManager) getActivity().getApplication();

        // Initialize the polling type.
        connection.deviceProperties.put("POLLING_TYPE", pollingType);

        //Create the data point series for the graphs.
        channel1Series = new com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint>(new com.jjoe64.graphview.series.DataPoint[] {});
        // Empty arrays give series with no points. appendData in pollRunnable adds points and
        // resetData in the Clear handler empties them.
        channel2Series = new com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint>(new com.jjoe64.graphview.series.DataPoint[] {});

    }

    // Checks whether the app may write data to external memory.
    public boolean checkStoragePermission()
    {
        // Below Android M the permission is granted at install, so the method returns true. From M
        // on it asks the Activity at run time.
        boolean permission = false;
        {
            // The inner braces only group the checks; the result is built in one local and
            // returned once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                permission = true;
            else if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED)
            {
                permission = true;
            } else
                permission = false;
        }
        return permission;
    }

    /**
     * Hides any soft keyboard that opened for the poll-period field when the screen was created.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Relies on getView() being non-null, which holds because onCreateView() returns the
        // inflated layout before this call.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Only acts while resumed. When the fragment stops being visible, polling is cancelled and the
     * views are reset to their idle state.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // The nested ifs mean becoming visible does nothing here; onResume() handles that case.
        if (isResumed())
            if (!isVisibleToUser)
            {
                handler.removeCallbacks(pollRunnable); // Make sure polling stops.
                polling = false;
                updateViews(getView());
            }
    }

    /**
     * Reads the device map into the fields and sets every label that depends on it, and it always
     * leaves the fragment marked as not polling. It needs a non-null view and recordCheck assigned
     * before it is called.
     */
    private void updateViews(View view)
    {
        // Get device properties.
        opMode = (byte) connection.deviceProperties.get("OP_MODE");
        // The values are cast to byte before widening, so INPUT_TYPE and INPUT_TYPE2 must be
        // stored as Byte objects in the map; any other boxed type fails the cast.
        inputType = (short) ((byte) connection.deviceProperties.get("INPUT_TYPE"));
        inputType2 =(short)  ((byte) connection.deviceProperties.get("INPUT_TYPE2"));
        // POLLING_TYPE is stored as a Short by onCreate() and onActivityResult(), which matches
        // this cast.
        pollingType = (short) connection.deviceProperties.get("POLLING_TYPE");
        polling = false;

        // Get external strings.
        Resources resources = getResources();

        Button start = (Button) view.findViewById(R.id.Start_Polling);
        start.setText("START POLLING");

        // Before setupGraphs() has built the text labels, channel1Label is null, so the check
        // avoids clearing a label that does not exist yet.
        if(pollingType == 0 && channel1Label != null)
        {
            channel1Label.setText("");//Make polled value is reset.
            channel2Label.setText("");
        }

        //Configure channel2 fragment views is single channel mode.
        TextView channel2Text = (TextView) view.findViewById(R.id.TestText2);
        // These three views show the second channel's name, input type and polling caption, and
        // they are shown only in dual mode.
        if (opMode != 0)
            channel2Text.setVisibility(View.GONE);
        else
            channel2Text.setVisibility(View.VISIBLE);

        TextView channel2Type = (TextView) view.findViewById(R.id.TestInputType2);
        if (opMode != 0)
            channel2Type.setVisibility(View.GONE);
        else
            channel2Type.setVisibility(View.VISIBLE);

        TextView channel2Polling = (TextView) view.findViewById(R.id.Ch2_Polling_Label);
        if (opMode != 0)
            channel2Polling.setVisibility(View.GONE);
        else
            channel2Polling.setVisibility(View.VISIBLE);

        // The input type values are used directly as array indexes, so a value past the array end
        // throws ArrayIndexOutOfBoundsException.
        labels = resources.getStringArray(R.array.Input_Type_TTx38);
        TextView inputtype = (TextView) view.findViewById(R.id.TestInputType);
        inputtype.setText(labels[inputType]);
        inputtype = (TextView) view.findViewById(R.id.TestInputType2);
        inputtype.setText(labels[inputType2]);

        labels = resources.getStringArray(R.array.Polling_Type);
        TextView type = (TextView) view.findViewById(R.id.Indicator_TextView);
        type.setText(labels[pollingType]);

        // Rechecked on every refresh so a permission granted in the system dialog is seen the next
        // time the views update.
        hasStoragePermission = checkStoragePermission();

        // Never unticks the box; it only restores a tick that was requested while permission was
        // missing.
        if (recordRequested && hasStoragePermission)
            recordCheck.setChecked(true);
    }

    /**
     * Method to check if a button was touched and to update the button's color
     * states.
     *
     * @param v  View object that sent the event.
     * @param me Motion event object describing the touch action.
     * @return   true if the button was released on the button and false
     * otherwise.
     */
    private boolean handleTouchHighlight(View v, MotionEvent me)
    {
        boolean touchReleased = false;
        final int action = me.getActionMasked();
        boolean touchInBounds = false;
        // The hitbox is in parent coordinates while the event's x and y are relative to the view,
        // so the view's left and top are added before each contains() test.
        final Rect hitbox = new Rect(v.getLeft(), v.getTop(),
                                     v.getRight(), v.getBottom());

        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Change color when touched.
                v.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_MOVE:
                // Revert to original color when no longer on
                // the button.
                if (!hitbox.contains(v.getLeft() + (int) me.getX(),
                        v.getTop() + (int) me.getY()))
                    v.setBackgroundColor(Color.WHITE);
                break;
            case MotionEvent.ACTION_CANCEL:
                // Revert to original color when touch ends
                // without a button release event.
                v.setBackgroundColor(Color.WHITE);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                v.setBackgroundColor(Color.WHITE);
                break;
            case MotionEvent.ACTION_UP:
                // Revert to original color on release.
                v.setBackgroundColor(Color.WHITE);
                // Only ACTION_UP sets touchInBounds. Lifting a finger outside the view gives
                // false, which cancels the tap.
                touchInBounds = hitbox.contains(v.getLeft() + (int) me.getX(),
                        v.getTop() + (int) me.getY());
                break;
            default:
        }

        // Only an UP inside the view counts as a release. DOWN, MOVE and CANCEL only
        // change the highlight.
        if (touchInBounds)
            touchReleased = true;

        return touchReleased;
    }

    //Configures the graphs for the mode to be used during polling.
    private void setupGraphs(View view)
    {
        // Get external strings.
        Resources resources = getResources();

        LinearLayout graph1Container = (LinearLayout) view.findViewById(R.id.GraphArea);
        LinearLayout graph2Container = (LinearLayout) view.findViewById(R.id.GraphArea2);
        Button clear = (Button) view.findViewById(R.id.Clear_Data);

        Button start = (Button) view.findViewById(R.id.Start_Polling);
        start.setText("START POLLING");
        // An empty field is filled with 100 ms first, because the graph branch below parses the
        // field and an empty string would throw NumberFormatException.
        if (pollFreqInput.getText().toString().isEmpty()) {
            pollFreqInput.setText(String.valueOf(minPollFreq));
        }

        // Both containers are emptied first so each call replaces the old readout or graph instead
        // of stacking a new one under it.
        graph1Container.removeAllViews();
        graph2Container.removeAllViews();

        switch (pollingType)
        {
            case 0: // value display
                // Both text labels share one typeface built from the assets on each call.
                Typeface font = Typeface.createFromAsset(getResources().getAssets(), "fonts/FUTURAM.TTF");
                channel1Label = new ValueTextView(getActivity());
                channel1Label.setMaxLines(1);
                channel1Label.setTypeface(font);
                channel1Label.setTextColor(Color.parseColor("#56AACF"));
                channel1Label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
                channel1Label.setGravity(Gravity.CENTER_HORIZONTAL);
                channel1Label.setBackgroundColor(Color.WHITE);
                channel1Label.setText("");
                graph1Container.addView(channel1Label);

                LinearLayout graph2Container2 = (LinearLayout) view.findViewById(R.id.GraphArea2);
                graph2Container2.removeAllViews();
                channel2Label = new ValueTextView(getActivity());
                channel2Label.setMaxLines(1);
                channel2Label.setTypeface(font);
                channel2Label.setTextColor(Color.parseColor("#56AACF"));
                channel2Label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
                channel2Label.setGravity(Gravity.CENTER_HORIZONTAL);
                channel2Label.setBackgroundColor(Color.WHITE);
                channel2Label.setText("");

                // The second label is always built, but it is only attached in dual mode, so in
                // single-channel mode the text set on it by pollRunnable is never displayed.
                if(opMode == 0) {
                    graph2Container2.addView(channel2Label);
                    pollFreqInput.setEnabled(true);
                    pollFreqInput.setAlpha(1);
                }

                break;
            case 1: // Live graphic
                // A new GraphView is built on each call while the series from onCreate() is
                // reattached, so earlier points reappear in the new graph.
                channel1Graph = new com.jjoe64.graphview.GraphView(getActivity());

                channel1Graph.setTitle("DT338-0700 Channel 1 Input Polling Graph");
                channel1Graph.getViewport().setBackgroundColor(0);

                // ncf1 formats the x axis (seconds) with at least one decimal.
                NumberFormat ncf1 = NumberFormat.getInstance();
                ncf1.setMinimumFractionDigits(1);

                // ncf2 fixes y labels to three integer and three fraction digits, for example 4.5
                // is drawn as "004.500".
                NumberFormat ncf2 = NumberFormat.getInstance();
                ncf2.setMinimumIntegerDigits(3);
                ncf2.setMaximumIntegerDigits(3);
                ncf2.setMinimumFractionDigits(3);
                ncf2.setMaximumFractionDigits(3);

                // DefaultLabelFormatter takes the x format first and the y format second.
                channel1Graph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(ncf1, ncf2));

                channel1Graph.addSeries(channel1Series);

                //Set scroll size.
                channel1Graph.getViewport().setXAxisBoundsManual(true);
                channel1Graph.getViewport().setMinX(0);
                // The visible x range is the period divided by 100 in seconds, which at
                // period/1000 seconds per point always shows ten points; at 1000 ms that is 10
                // seconds.
                channel1Graph.getViewport().setMaxX(Double.parseDouble(pollFreqInput.getText().toString()) / 100.0);

                channel1Graph.getViewport().setScrollable(true);
                channel1Graph.getViewport().setScalable(true);
                channel1Graph.getGridLabelRenderer().setVerticalLabelsColor(0xFFFFFFFF);
                // Five labels across the time axis and six up the value axis.
                channel1Graph.getGridLabelRenderer().setNumHorizontalLabels(5);
                channel1Graph.getGridLabelRenderer().setNumVerticalLabels(6);

                graph1Container.addView(channel1Graph);

                // Channel 2 graph: same settings as channel 1 apart from its title and series.
                if(opMode == 0) {
                    channel2Graph = new com.jjoe64.graphview.GraphView(getActivity());

                    channel2Graph.setTitle("DT338-0700 Channel 2 Input Polling Graph");
                    channel2Graph.getViewport().setBackgroundColor(0);

                    ncf1.setMinimumFractionDigits(1);

                    ncf2 = NumberFormat.getInstance();
                    ncf2.setMinimumIntegerDigits(3);
                    ncf2.setMaximumIntegerDigits(3);
                    ncf2.setMinimumFractionDigits(3);
                    ncf2.setMaximumFractionDigits(3);

                    channel2Graph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(ncf1, ncf2));

                    channel2Graph.addSeries(channel2Series);

                    //Set scroll size.
                    channel2Graph.getViewport().setXAxisBoundsManual(true);
                    channel2Graph.getViewport().setMinX(0);
                    channel2Graph.getViewport().setMaxX(Double.parseDouble(pollFreqInput.getText().toString()) / 100.0);

                    channel2Graph.getViewport().setScrollable(true);
                    channel2Graph.getViewport().setScalable(true);
                    channel2Graph.getGridLabelRenderer().setVerticalLabelsColor(0xFFFFFFFF);
                    channel2Graph.getGridLabelRenderer().setNumHorizontalLabels(5);
                    channel2Graph.getGridLabelRenderer().setNumVerticalLabels(6);

                    graph2Container.addView(channel2Graph);
                    // Clear and Record are made active here only in this dual-mode graph branch;
                    // other branches leave their look unchanged.
                    clear.setAlpha(1);
                    clear.setClickable(true);
                    recordCheck.setAlpha(1);
                    recordCheck.setClickable(true);
                }


                break;
            default:
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment.
        View view = inflater.inflate(R.layout.fragment_diagnostic_center_dt, container, false);

        // These fields must be assigned before updateViews() and setupGraphs() run below, since
        // both read recordCheck and pollFreqInput.
        recordCheck = (CheckBox) view.findViewById(R.id.record);
        shareButton = (ImageButton) view.findViewById(R.id.shareButton);
        Button clear = (Button) view.findViewById(R.id.Clear_Data);
        pollFreqInput = (EditText) view.findViewById(R.id.pollFreq);

        // Share stays inactive until the Clear handler closes a finished recording, because only
        // then do the CSV files hold complete data.
        shareButton.setAlpha(0.5f);
        shareButton.setClickable(false);
        shareButton.setEnabled(false);

        // Set up initial state.
        if (connection.deviceProperties.get("DEVICE_NAME") != null)
            updateViews(view);
        // Runs even without a device name, so a graph or readout exists before the first
        // onResume().
        setupGraphs(view);

        // Add logic for the poll frequency field.
        view.findViewById(R.id.pollFreq).setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                //Read present field.
                double value = readPollFreq();

                // A non-numeric field reads as 0 and becomes 100; 75000 becomes 60000.
                if (value < minPollFreq)
                    pollFreqInput.setText(String.valueOf(minPollFreq));

                if (value > maxPollFreq)
                    pollFreqInput.setText(String.valueOf(maxPollFreq));

                // Reads the field again after the clamps, because setText may have just replaced
                // it.
                Long pollFreq = (long) readPollFreq();
                // Integer division truncates, so 1299 becomes 1200. Values stay within 100 to
                // 60000 after the clamps above. Any fraction is dropped first.
                pollFreq = (pollFreq / 100) * 100;
                pollFreqInput.setText(pollFreq.toString());
            }
        });



        view.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // ACTION_SEND_MULTIPLE with an ArrayList of Uri in EXTRA_STREAM lets the chosen
                // app attach one or both CSV files.
                Intent emailIntent = new Intent();

                emailIntent.setAction(Intent.ACTION_SEND_MULTIPLE);

                emailIntent.setType("text/plain");

                // Above Android M the files are shared as content URIs from the FileProvider with
                // the given authority. On older versions plain file URIs are used.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    ArrayList<Uri> uris = new ArrayList<Uri>();
                    Uri contentUri = FileProvider.getUriForFile(getActivity(), "com.galtatec.file.provider", channel1File);
                    uris.add(contentUri);
                    // The channel 2 file is attached only in dual mode, matching the writer that
                    // filled it.
                    if(opMode == 0) {
                        contentUri = FileProvider.getUriForFile(getActivity(), "com.galtatec.file.provider", channel2File);
                        uris.add(contentUri);
                    }

                    emailIntent.putExtra(Intent.EXTRA_STREAM, uris);
                } else {
                    ArrayList<Uri> uris = new ArrayList<Uri>();
                    Uri contentUri = Uri.fromFile(channel1File);
                    uris.add(contentUri);
                    if(opMode == 0) {
                        contentUri = Uri.fromFile(channel2File);
                        uris.add(contentUri);
                    }

                    emailIntent.putExtra(Intent.EXTRA_STREAM, uris);
                }

                // The chooser lets the user pick which installed app receives the files.
                startActivity(Intent.createChooser(emailIntent, "Send eMail.."));

            }
        });

        view.findViewById(R.id.record).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Runs after the click has already toggled the box, so isChecked() reports the new
                // state.
                hasStoragePermission = checkStoragePermission();

                if (recordCheck.isChecked())
                    recordRequested = true;
                else
                    recordRequested = false;

                // Without permission the tick is undone at once. recordRequested stays true, so
                // updateViews() can restore it once permission is granted.
                if (!hasStoragePermission)
                {
                    // Explain why storage access is needed, then ask for it.
                    recordCheck.setChecked(false);
                    AlertDialog.Builder messageBox = new AlertDialog.Builder(getActivity());
                    messageBox.setTitle("This app needs storage access");
                    messageBox.setMessage("Storage permission is necessary to save the input data.");
                    messageBox.setPositiveButton(android.R.string.ok, null);


                    messageBox.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        @TargetApi(23)
                        public void onDismiss(DialogInterface dialog)
                        {

                            // The request is made when the explanation dialog closes, whether
                            // through OK or any other dismissal, and uses request code 1.
                            requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        }
                    });
                    messageBox.show();
                }

                // Refreshes all views and also marks the fragment as not polling, since
                // updateViews() sets polling to false.
                updateViews(getView());
            }
        });

        // This will open a new activity to set polling options.
        view.findViewById(R.id.Indicator_Button).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent me)
            {
                // The listener returns true for every event, so it consumes the whole gesture and
                // the list only opens on a release inside the button.
                if (handleTouchHighlight(v, me))
                {//Intent to switch activities to select the indicator option.
                    // performClick() keeps click handling and accessibility events working, even
                    // though the touch listener consumes the event.
                    v.performClick();

                    // Opens the option list on the Polling_Type strings with the current choice
                    // marked. Request code 6 is matched in onActivityResult().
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

        final Button startButton = (Button) view.findViewById(R.id.Start_Polling);

        view.findViewById(R.id.Start_Polling).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Share is made inactive on both Start and Stop; only Clear turns it back on after
                // saving.
                shareButton.setAlpha(0.5f);
                shareButton.setClickable(false);
                shareButton.setEnabled(false);

                // Stop branch. The runnable is removed, the period field is unlocked, and the
                // record box stays locked while a recording is open so only Clear can close it.
                if (polling) {
                    handler.removeCallbacks(pollRunnable); // Make sure polling stops.
                    startButton.setText("START POLLING");
                    polling = false;
                    channel1Label.setText("");//Make polled value is reset.
                    channel2Label.setText("");

                    pollFreqInput.setEnabled(true);
                    pollFreqInput.setAlpha(1);

                    // A ticked box that is not clickable marks an open recording; Clear and
                    // onPause() test the same pair.
                    if (recordCheck.isChecked()) {
                        recordCheck.setAlpha(0.5f);
                        recordCheck.setClickable(false);
                    }
                    else
                    {
                        recordCheck.setAlpha(1);
                        recordCheck.setClickable(true);
                    }
                }
                else // Create the CSV file and begin polling.
                {
                    // When recording data keep screen from timing out.
                    if (recordCheck.isClickable() && recordCheck.isChecked())
                    {
                        // The box is still clickable only on the first Start of a recording. Later
                        // Starts after a Stop find it locked, so they skip this block and keep
                        // appending to the writers opened here until Clear or onPause() closes them.
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        clear.setText("SAVE & CLEAR");


                        Log.i("file", "Starting");
                        // Both names take a UTC time stamp to the second, so two Starts within one
                        // second produce the same names.
                        String channel1Name = buildChannel1FileName();
                        String channel2Name = buildChannel2FileName();
                        Log.i("filename", channel1Name);

                        // Files go in the public Galtatec folder; mkdir leaves an existing folder
                        // unchanged.
                        File folder = Environment.getExternalStoragePublicDirectory("Galtatec");
                        folder.mkdir();
                        channel1File = new File(Environment.getExternalStoragePublicDirectory("Galtatec"), channel1Name);
                        channel2File = new File(Environment.getExternalStoragePublicDirectory("Galtatec"), channel2Name);

                        try
                        {
                            Environment.getExternalStoragePublicDirectory("Galtatec").mkdir();

                            // new FileWriter replaces any file of the same name.
                            channel1Writer = new FileWriter(channel1File);
                            if(opMode == 0)
                                channel2Writer = new FileWriter(channel2File);
                            Log.i("file", "started");

                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // Without a writer there is nothing to record into.
                            recordRequested = false;
                            recordCheck.setChecked(false);
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            clear.setText("CLEAR DATA");
                        }
                    }


                    // Same clamping and rounding as the focus listener, repeated here because
                    // Start can be pressed while the field still has focus.
                    if(readPollFreq() < minPollFreq)
                        pollFreqInput.setText(String.valueOf(minPollFreq));

                    if(readPollFreq() > maxPollFreq)
                        pollFreqInput.setText(String.valueOf(maxPollFreq));

                    Long pollFreq = (long) readPollFreq();
                    pollFreq = (pollFreq / 100) * 100;
                    pollFreqInput.setText(pollFreq.toString());


                    // The field is enabled only when stopped, so this rebuilds the display area on
                    // a fresh start with the newly rounded period.
                    if (pollFreqInput.isEnabled()) {
                        setupGraphs(getView());
                    }

                    pollFreqInput.setEnabled(false);
                    pollFreqInput.setAlpha(0.5f);

                    // The first sample is taken one period after Start, not at once.
                    handler.postDelayed(pollRunnable, Long.parseLong(pollFreqInput.getText().toString()));

                    startButton.setText("STOP POLLING");
                    polling = true;

                    // Locking the box on every Start means a recording cannot be started or
                    // stopped mid-run, and later Starts append to the same open files.
                    recordCheck.setAlpha(0.5f);
                    recordCheck.setClickable(false);
                }
            }
        });

        view.findViewById(R.id.Clear_Data).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Fills a blank field so the parse at the end of this handler does not throw.
                if (pollFreqInput.getText().toString().isEmpty()) {
                    pollFreqInput.setText(String.valueOf(minPollFreq));
                }

                // Clear the data series
                channel1Series.resetData(new com.jjoe64.graphview.series.DataPoint[] {});
                // Clearing the series removes all plotted points; the graphs are rebuilt below
                // with the reset series.
                channel2Series.resetData(new com.jjoe64.graphview.series.DataPoint[] {});


                clear.setText("CLEAR DATA");

                // Only an open recording (ticked and locked) is closed and saved; otherwise Clear
                // just wipes the graphs.
                if (recordCheck.isChecked() && !recordCheck.isClickable()) {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    try {
                        channel1Writer.close();
                        if(opMode == 0)
                            channel2Writer.close();

                        // Asks the media scanner to index the saved file so it shows up to other
                        // apps; the callback only logs the result.
                        MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[]{channel1File.toString()}, null,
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

                    recordCheck.setAlpha(1);
                    recordCheck.setClickable(true);
                    // Share becomes active only after a successful save sequence has run here.
                    shareButton.setAlpha(1);
                    shareButton.setClickable(true);
                    shareButton.setEnabled(true);

                }

                pollFreqInput.setEnabled(true);
                pollFreqInput.setAlpha(1);

                // Clear also stops polling, so the next Start begins a new run from time 0.0.
                handler.removeCallbacks(pollRunnable); // Make sure polling stops.
                polling = false;

                setupGraphs(getView());
                // With a 1000 ms period this sets -1.0, and the first tick's +1.0 places the first
                // point at 0.0.
                elapsedSeconds = -1*(Double.parseDouble(pollFreqInput.getText().toString())/1000.0);
            }
        });

        return view;
    }

    // Reads the poll period field; text that is not a number reads as 0, below the minimum.
    private double readPollFreq()
    {
        try
        {
            // Parsing as double accepts a fraction such as "150.5"; callers truncate it to a long.
            return Double.parseDouble(pollFreqInput.getText().toString());
        } catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /**
     * Builds the channel 1 CSV name: the device name with every character other than A–Z, a–z and
     * 0–9 removed, then "_Channel 1 Input_", then the UTC time as year, month, day, "T", hour,
     * minute, second and "Z.csv".
     */
    private String buildChannel1FileName()
    {
        String name;
        // UTC keeps the time stamp the same whatever the phone's time zone is.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        if ((connection.deviceProperties.get("DEVICE_NAME") != null))
            name = connection.deviceProperties.get("DEVICE_NAME").toString();
        else
            name = "DT338 - Channel 1 Input" ;

        // Stripping spaces and punctuation keeps the name portable; the fallback becomes
        // "DT338Channel1Input".
        name = name.replaceAll("[^A-Za-z0-9]", "");
        Log.i("device", String.valueOf(connection.deviceProperties.get("DEVICE_NAME")));

        name = name + "_Channel 1 Input";

        name = name + "_" + String.valueOf(c.get(Calendar.YEAR));
        // Calendar.MONTH counts from 0, hence the +1, and each part below one digit gets a leading
        // zero so every time field is two digits.
        if(c.get(Calendar.MONTH)+1 < 10)
            name = name + "0" + String.valueOf(c.get(Calendar.MONTH)+1);
        else
            name = name + String.valueOf(c.get(Calendar.MONTH)+1);
        if(c.get(Calendar.DAY_OF_MONTH) < 10)
            name = name + "0" + String.valueOf(c.get(Calendar.DAY_OF_MONTH)) + "T";
        else
            name = name + String.valueOf(c.get(Calendar.DAY_OF_MONTH)) + "T";
        if(c.get(Calendar.HOUR_OF_DAY) < 10)
            name = name + "0" + c.get(Calendar.HOUR_OF_DAY);
        else
            name = name + c.get(Calendar.HOUR_OF_DAY);
        if(c.get(Calendar.MINUTE) < 10)
            name = name + "0" + c.get(Calendar.MINUTE);
        else
            name = name + c.get(Calendar.MINUTE);
        // The "Z" marks the time as UTC.
        if(c.get(Calendar.SECOND) < 10)
            name = name + "0" + c.get(Calendar.SECOND) + "Z.csv";
        else
            name = name + c.get(Calendar.SECOND) + "Z.csv";


        Log.i("file", "Created");
        return name;
    }

    /**
     * Same naming scheme as buildChannel1FileName(), with "Channel 2" in the suffix and fallback.
     */
    private String buildChannel2FileName()
    {
        String name;
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        if ((connection.deviceProperties.get("DEVICE_NAME") != null))
            name = connection.deviceProperties.get("DEVICE_NAME").toString();
        else
            name = "DT338 - Channel 2 Input" ;

        name = name.replaceAll("[^A-Za-z0-9]", "");
        Log.i("device", String.valueOf(connection.deviceProperties.get("DEVICE_NAME")));

        name = name + "_Channel 2 Input";

        name = name + "_" + String.valueOf(c.get(Calendar.YEAR));
        if(c.get(Calendar.MONTH)+1 < 10)
            name = name + "0" + String.valueOf(c.get(Calendar.MONTH)+1);
        else
            name = name + String.valueOf(c.get(Calendar.MONTH)+1);
        if(c.get(Calendar.DAY_OF_MONTH) < 10)
            name = name + "0" + String.valueOf(c.get(Calendar.DAY_OF_MONTH)) + "T";
        else
            name = name + String.valueOf(c.get(Calendar.DAY_OF_MONTH)) + "T";
        if(c.get(Calendar.HOUR_OF_DAY) < 10)
            name = name + "0" + c.get(Calendar.HOUR_OF_DAY);
        else
            name = name + c.get(Calendar.HOUR_OF_DAY);
        if(c.get(Calendar.MINUTE) < 10)
            name = name + "0" + c.get(Calendar.MINUTE);
        else
            name = name + c.get(Calendar.MINUTE);
        if(c.get(Calendar.SECOND) < 10)
            name = name + "0" + c.get(Calendar.SECOND) + "Z.csv";
        else
            name = name + c.get(Calendar.SECOND) + "Z.csv";


        Log.i("file", "Created");
        return name;
    }

    // This handles results from a child activity.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != Activity.RESULT_OK)
            return; // Simply return if child activity failed.

        switch (requestCode)
        {
            case 6: // Returns polling type.
                // The chosen index becomes the new polling type and is stored as a Short so
                // updateViews() can cast it back.
                pollingType = (short) data.getIntExtra("ReturnSelected", 0);
                connection.deviceProperties.put("POLLING_TYPE", pollingType);
                updateViews(getView());
                setupGraphs(getView());
                break;

            default:
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // setupGraphs() runs before the device check so the display area is rebuilt even when the
        // screen is about to leave.
        setupGraphs(getView());

        // Without a DEVICE_NAME the views are not refreshed; NavUtils.navigateUpFromSameTask is called instead.
        if (connection.deviceProperties.get("DEVICE_NAME") == null)
            NavUtils.navigateUpFromSameTask(getActivity());
        else
            updateViews(getView());

    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen closes an open recording just as Clear does, but it does not make
        // Share active, and the next Start opens new time-stamped files.
        if (recordCheck.isChecked() && !recordCheck.isClickable()) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try {
                channel1Writer.close();
                if(opMode == 0)
                    channel2Writer.close();

                // Only channel 1's path is passed to the scanner here, as in the Clear handler.
                MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[]{channel1File.toString()}, null,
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

            recordCheck.setAlpha(1);
            recordCheck.setClickable(true);
        }

        // Polling always stops on pause, whether or not a recording was open.
        handler.removeCallbacks(pollRunnable); // Make sure polling stops.
        polling = false;
    }
}
