/*
 * Polls a single value from the shared ConfigSync reader at an interval the user picks, and shows
 * each reading either as text (polling type 0) or as points on a graph (polling type 1). The Start
 * button posts pollRunnable on the handler, and pollRunnable reposts itself after every tick;
 * Stop, Clear, onPause and hiding the fragment each remove it. In graph mode the samples can also
 * be written to a CSV file in public external storage. Clear or onPause closes that file and hands
 * it to the media scanner, and Clear then enables the share button. Polling type and device data
 * are shared through the ConnectionManager's deviceProperties map, which updateViews reads back
 * into the fields.
 */
package com.galtatec.calibration13;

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

import com.jjoe64.graphview.series.PointsGraphSeries;
import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;
import com.galtatec.acromagconfigapp.ValueTextView;
import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Instances need the hosting activity's Application to be a ConnectionManager whose
 * deviceProperties hold DEVICE_NAME, TAGNAME, INPUT_TYPE as a Byte and POLLING_TYPE as a Short.
 */
public class DiagnosticFragment
        extends
            Fragment {
    /**
     * ——————————————————————————————————————————————————————————————————————————
     * Declare Variables
     * ——————————————————————————————————————————————————————————————————————————
     */
    private ConnectionManager connectionManager = null;
    /**
     * Every tick of pollRunnable is queued on this handler, so removing pollRunnable from it is
     * how each stop path halts polling.
     */
    private final Handler handler = new Handler();
    /**
     * Index into the Input_Type_uB47 label array, taken from the Byte stored under INPUT_TYPE.
     */
    private short inputType = 0;
    /**
     * 0 selects the text readout and 1 the graph; any other value leaves the display area empty.
     * Mirrored in deviceProperties under POLLING_TYPE.
     */
    private short pollingType = 0;
    /**
     * The Start button toggles on this flag; updateViews, onPause and the hidden-fragment path all
     * reset it to false.
     */
    private boolean polling = false;
    /**
     * Bounds for the poll interval in milliseconds, since the clamped text is passed directly to
     * postDelayed.
     */
    private int minPollFrequency = 100;
    private int maxPollFrequency = 60000;
    private GraphView graph;
    /**
     * X coordinate, in seconds, of the latest graph point; each graph tick adds interval/1000 to
     * it.
     */
    private double elapsedSeconds;
    private ImageButton shareButton;
    /**
     * Set when Start opens a recording; the share intent sends this file after Clear has closed
     * it.
     */
    private File dataFile;
    /**
     * Open from the moment Start begins recording until Clear, onPause or a failed write closes
     * it.
     */
    private FileWriter dataWriter;
    private boolean hasStoragePermission = false;
    /**
     * Holds the user's wish to record even while the box is forced unchecked for lack of
     * permission, so updateViews can check it again later.
     */
    private boolean recordRequested = false;
    /**
     * Scratch holder for whichever label array was loaded last; updateViews and pollRunnable both
     * overwrite it.
     */
    private String[] labels;
    /**
     * Static, so every instance of this fragment reads from the same reader.
     */
    private static final ConfigSync sensor = new ConfigSync();
    private ValueTextView pollTextView;
    private EditText pollFrequencyInput;
    /**
     * Checked and not clickable together mean a recording file is open; Clear and onPause test
     * exactly this pair.
     */
    private CheckBox recordCheckBox;
    /**
     * Created once per fragment and attached to each new GraphView that setupPollDisplay builds,
     * so points survive a rebuild of the display; only Clear empties it.
     */
    private PointsGraphSeries<DataPoint> dataSeries;

    /**
     * Fragment onCreate Method
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        connectionManager = (ConnectionManager) getActivity()
                .getApplication();
        // Seeds POLLING_TYPE with the field's starting value 0, boxed as a Short, so the Short
        // cast in updateViews succeeds before any option has been chosen.
        connectionManager.deviceProperties.put("POLLING_TYPE",
                this.pollingType);
        // Starts empty; pollRunnable appends to it in graph mode.
        dataSeries = new PointsGraphSeries<DataPoint>(new DataPoint[0]);
    }

    public boolean hasStoragePermission() {
        // Before API 23 storage permission is granted at install time, so no runtime check is
        // made.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        int storagePermission = getActivity().checkSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermission == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            // Any result other than PERMISSION_GRANTED counts as no access.
            return false;
        }
    }

    /**
     * Fragment onCreateView Method
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View inflatedView = inflater.inflate(R.layout.fragment_diagnostic_center,
                container, false);

        recordCheckBox = (CheckBox) inflatedView.findViewById(R.id.record);
        shareButton = (ImageButton) inflatedView.findViewById(R.id.shareButton);
        final Button clearButton = (Button) inflatedView
                .findViewById(R.id.Clear_Data);
        pollFrequencyInput = (EditText) inflatedView.findViewById(R.id.pollFreq);

        // Sharing stays disabled until Clear has saved a recording.
        shareButton.setAlpha(0.5f);
        shareButton.setClickable(false);
        shareButton.setEnabled(false);

        // Without a connected device the properties are not read here; onResume then navigates up
        // instead.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
            updateViews(inflatedView);
        }

        // pollFrequencyInput and recordCheckBox must already be assigned at this point, because
        // setupPollDisplay reads and changes both.
        setupPollDisplay(inflatedView);

        pollFrequencyInput
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Runs on both gaining and losing focus. Text that is not a number is
                        // first replaced by the minimum, so the parses that follow cannot throw.
                        try {
                            Double.parseDouble(pollFrequencyInput.getText().toString());
                        } catch (NumberFormatException e) {
                            pollFrequencyInput.setText(String.valueOf(minPollFrequency));
                        }
                        if (Double.parseDouble(pollFrequencyInput.getText()
                                .toString()) < minPollFrequency) {
                            pollFrequencyInput.setText(String
                                    .valueOf(minPollFrequency));
                        }
                        if (Double.parseDouble(pollFrequencyInput.getText()
                                .toString()) > maxPollFrequency) {
                            pollFrequencyInput.setText(String
                                    .valueOf(maxPollFrequency));
                        }
                        // Clamped to 100..60000 first, then rounded down to a multiple of 100:
                        // 1250 becomes 1200 and 99999 becomes 60000. The text is read as a
                        // number and truncated to a whole one.
                        Long frequency = ((Long.valueOf((long) Double
                                .parseDouble(pollFrequencyInput.getText()
                                        .toString())) / 100) * 100);
                        pollFrequencyInput.setText(frequency.toString());
                    }
                });

        inflatedView.findViewById(R.id.shareButton)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent emailIntent = new Intent();
                        emailIntent.setAction(Intent.ACTION_SEND);
                        emailIntent.setType("text/plain");
                        // On API 24 and later a content URI from the FileProvider is attached;
                        // older versions send this file URI directly.
                        Uri myUri = Uri.fromFile(dataFile);
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                            emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "com.galtatec.file.provider", dataFile));
                        } else {
                            emailIntent.putExtra(Intent.EXTRA_STREAM, myUri);
                        }
                        startActivity(Intent.createChooser(emailIntent, "Send eMail.."));
                    }
                });

        inflatedView.findViewById(R.id.record)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The permission is checked again on each tap, because it can change while
                        // the fragment is open.
                        hasStoragePermission = hasStoragePermission();
                        if (recordCheckBox.isChecked()) {
                            recordRequested = true;
                        } else {
                            recordRequested = false;
                        }
                        if (!hasStoragePermission) {
                            // The box is unchecked while recordRequested stays as the user set it,
                            // and the permission request is made only after the explanation dialog
                            // is dismissed.
                            recordCheckBox.setChecked(false);
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                            alertDialogBuilder.setTitle("This app needs storage access");
                            alertDialogBuilder.setMessage("Storage permission is necessary to save the input data.");
                            alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
                            alertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @TargetApi(Build.VERSION_CODES.M)
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    requestPermissions(
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                                }
                            });
                            alertDialogBuilder.show();
                        }
                        // updateViews checks the box again if recording was requested and
                        // permission is now held; onResume also calls updateViews.
                        updateViews(getView());
                    }
                });

        inflatedView.findViewById(R.id.Indicator_Button)
                .setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {

                        // onTouch always returns true and so consumes the whole touch stream,
                        // which is how the MOVE and UP events reach onTouchHighlight after DOWN.
                        if (onTouchHighlight(view, motionEvent)) {
                            view.performClick();
                            Intent intent = new Intent(ActivityMain.getAppContext(),
                                    ActivityCustomList.class);
                            intent.putExtra("StringListId",
                                    R.array.Polling_Type);
                            // The current type is passed as the preselected item; the choice comes
                            // back in onActivityResult under request code 6.
                            intent.putExtra("SelectedItem", (int) pollingType);
                            intent.putExtra("Header", "Indicator Options");
                            startActivityForResult(intent, 6);
                            getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                        }

                        return true;
                    }
                });

        final Button startButton = (Button) inflatedView
                .findViewById(R.id.Start_Polling);
        inflatedView.findViewById(R.id.Start_Polling)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Sharing is disabled on both start and stop, so a file cannot be sent
                        // while it may still be open.
                        shareButton.setAlpha(0.5f);
                        shareButton.setClickable(false);
                        shareButton.setEnabled(false);
                        if (!polling) {
                            // Recording happens only in graph mode; in text mode an unlocked box
                            // is cleared before the check below.
                            if (pollingType != 1 && recordCheckBox.isClickable()) {
                                recordRequested = false;
                                recordCheckBox.setChecked(false);
                            }
                            // A box that is checked but locked belongs to a run that was stopped
                            // and not yet cleared; in that case no new file is opened, and the
                            // next ticks append to the same writer.
                            if (recordCheckBox.isClickable() && recordCheckBox.isChecked()) {
                                // Keeps the screen on for as long as the recording is open.
                                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                clearButton.setText("SAVE & CLEAR");
                                Log.i("file", "Starting");
                                String filename = createFileName();
                                Log.i("filename", filename);
                                Environment.getExternalStoragePublicDirectory("Examplecorp").mkdir();
                                dataFile = new File(Environment.getExternalStoragePublicDirectory("Examplecorp"), filename);
                                try {
                                    Environment.getExternalStoragePublicDirectory("Examplecorp").mkdir();
                                    dataWriter = new FileWriter(dataFile);
                                    Log.i("file", "started");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    recordRequested = false;
                                    recordCheckBox.setChecked(false);
                                    clearButton.setText("CLEAR DATA");
                                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                }
                            }
                            // Applies the same normalisation as the focus listener, because Start
                            // can be pressed while the field still has focus with unchecked text.
                            try {
                                Double.parseDouble(pollFrequencyInput.getText().toString());
                            } catch (NumberFormatException e) {
                                pollFrequencyInput.setText(String.valueOf(minPollFrequency));
                            }
                            if (Double.parseDouble(pollFrequencyInput.getText()
                                    .toString()) < minPollFrequency) {
                                pollFrequencyInput.setText(String
                                        .valueOf(minPollFrequency));
                            }
                            if (Double.parseDouble(pollFrequencyInput.getText()
                                    .toString()) > maxPollFrequency) {
                                pollFrequencyInput.setText(String
                                        .valueOf(maxPollFrequency));
                            }
                            Long frequency = ((Long.valueOf((long) Double
                                    .parseDouble(pollFrequencyInput.getText()
                                            .toString())) / 100) * 100);
                            pollFrequencyInput.setText(frequency.toString());
                            // The input is enabled only on the first start after a type change, a
                            // Stop or a Clear. The display is rebuilt here, before the button is
                            // relabelled further down, because setupPollDisplay sets the label
                            // back to START POLLING.
                            if (pollFrequencyInput.isEnabled()) {
                                setupPollDisplay(getView());
                            }
                            // With the field locked, the interval that pollRunnable reads on each
                            // tick stays the same for the whole run.
                            pollFrequencyInput.setEnabled(false);
                            pollFrequencyInput.setAlpha(0.5f);
                            // The first sample comes one full interval after the press, not at
                            // once.
                            handler.postDelayed(pollRunnable, Long
                                    .parseLong(pollFrequencyInput.getText()
                                            .toString()));
                            startButton.setText("STOP POLLING");
                            polling = true;
                            // Locking the box marks an active run; while the box is also checked,
                            // that pair means a recording is open.
                            recordCheckBox.setAlpha(0.5f);
                            recordCheckBox.setClickable(false);
                        } else {
                            // Stopping leaves the graph data and elapsedSeconds in place, so a
                            // restart continues the same time axis.
                            handler.removeCallbacks(pollRunnable);
                            startButton.setText("START POLLING");
                            polling = false;
                            pollTextView.setText("");
                            pollFrequencyInput.setEnabled(true);
                            pollFrequencyInput.setAlpha(1f);
                            // A checked box stays locked after Stop, keeping the file open until
                            // Clear or onPause closes it.
                            if (recordCheckBox.isChecked()) {
                                recordCheckBox.setAlpha(0.5f);
                                recordCheckBox.setClickable(false);
                            } else {
                                recordCheckBox.setAlpha(1f);
                                recordCheckBox.setClickable(true);
                            }
                        }
                    }
                });

        inflatedView.findViewById(R.id.Clear_Data)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // An empty field is filled with the minimum so the parse at the end of
                        // this handler cannot fail.
                        if (pollFrequencyInput.getText().toString().isEmpty()) {
                            pollFrequencyInput.setText(String.valueOf(minPollFrequency));
                        }
                        dataSeries.resetData(new DataPoint[]{});
                        clearButton.setText("CLEAR DATA");
                        // This branch runs only while a recording file is open; it closes the file
                        // and makes it available to share.
                        if (recordCheckBox.isChecked() && !recordCheckBox.isClickable()){
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            try {
                                dataWriter.close();
                                // Passes the finished file to the media scanner so the system
                                // indexes it; the callback only logs the result.
                                MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[] {dataFile.toString()}, null,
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
                            recordCheckBox.setAlpha(1f);
                            recordCheckBox.setClickable(true);
                            shareButton.setAlpha(1f);
                            shareButton.setClickable(true);
                            shareButton.setEnabled(true);
                        }
                        // From here on the steps run whether or not a recording was saved: the
                        // input is unlocked, polling is stopped and the display is rebuilt.
                        pollFrequencyInput.setEnabled(true);
                        pollFrequencyInput.setAlpha(1f);
                        handler.removeCallbacks(pollRunnable);
                        polling = false;
                        // Besides rebuilding the graph or text view, this also resets the start
                        // button label to START POLLING.
                        setupPollDisplay(getView());
                        // Starts one interval below zero because each graph tick adds the interval
                        // before plotting: with 500 ms this gives -0.5, and the first point lands
                        // at 0.0.
                        elapsedSeconds=(-Double.parseDouble(pollFrequencyInput.getText()
                                .toString())/1000);
                    }
                });

        return inflatedView;
    }

    /**
     * Called from Activities Started by This Fragment
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // -- Examine Returning Result Data
        if (resultCode == Activity.RESULT_OK && requestCode == 6) {
            // -- Unpack and Label Return Data
            // Kept a short before storing, for the same (Short) cast in updateViews.
            pollingType = (short) intent.getIntExtra("ReturnSelected", 0);
            // Written to the shared properties first, because updateViews reads the polling type
            // back from there.
            connectionManager.deviceProperties.put("POLLING_TYPE",
                    this.pollingType);
            updateViews(this.getView());
            // The display area is rebuilt for the newly chosen type.
            setupPollDisplay(this.getView());
        }

    }

    /**
     * Called Immediately After onCreateView() Has Finished
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard that focus on the interval field could otherwise bring up.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

    }

    /**
     * Stops polling when the fragment is no longer visible
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Acts only when a resumed fragment becomes hidden; a hint set before resume is left to
        // the lifecycle methods.
        if (isResumed() && !isVisibleToUser) {
            // -- Make Sure Polling is Stopped
            handler.removeCallbacks(pollRunnable);
            polling = false;
            // updateViews also resets the start button label and the text readout to match the
            // stopped state.
            updateViews(this.getView());
        }
    }


    /**
     * Fragment onResume Method
     */
    @Override
    public void onResume() {
        super.onResume();

        // The display is rebuilt before the device check, so it runs even when the screen is about
        // to navigate away.
        setupPollDisplay(this.getView());

        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null) {
            // With no connected device there is nothing to poll, so the parent screen is shown.
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            updateViews(this.getView());
        }
    }

    /**
     * Fragment onPause Method
     */
    @Override
    public void onPause() {
        super.onPause();
        // An open recording is closed on pause. The box stays checked and locked, so a later Clear
        // still takes the save path.
        if (recordCheckBox.isChecked() && !recordCheckBox.isClickable()){
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try {
                dataWriter.close();
                MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[] {dataFile.toString()}, null,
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
        // Polling stops on every pause, whether or not a recording was open.
        handler.removeCallbacks(pollRunnable);
        polling = false;
    }

    /**
     * Highlights the view while it is touched; returns true when the touch
     * is released inside the view's bounds.
     */
    private boolean onTouchHighlight(View v, MotionEvent event) {
        boolean isPressed = false;
        int event_action = event.getActionMasked();
        // The bounds are in the parent's coordinates, while event coordinates are relative to the
        // view, so the checks below add the view's left and top. For a view at left 100 and right
        // 300, a touch at x 250 maps to 350, which is outside.
        Rect mRect = new Rect(v.getLeft(), v.getTop(), v.getRight(),
                v.getBottom());

        switch (event_action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Finger Touches the Screen
                v.setBackgroundColor(0xFF33CCFF);
                break;

            case MotionEvent.ACTION_MOVE:
                // Dragging outside clears the highlight, but dragging back in does not restore it.
                if (!mRect.contains(v.getLeft() + (int) event.getX(),
                        v.getTop() + (int) event.getY())) {
                    v.setBackgroundColor(Color.WHITE);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Finger Leaves the Screen
                v.setBackgroundColor(Color.WHITE);
                // -- Release Was Within Button Border. Register as Click
                if (mRect.contains(
                        v.getLeft() + (int) event.getX(),
                        v.getTop() + (int) event.getY())) {
                    isPressed = true;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                v.setBackgroundColor(Color.WHITE);
                break;

            default:
                break;
        }

        // True only for an UP or POINTER_UP event that falls inside the bounds; every other event
        // returns false.
        return isPressed;
    }

    /**
     * Set Up the Polling Display
     */
    private void setupPollDisplay(View inflatedView) {
        Resources res = getResources();
        LinearLayout graphArea = (LinearLayout) inflatedView
                .findViewById(R.id.GraphArea);
        final Button clearButton = (Button) inflatedView
                .findViewById(R.id.Clear_Data);
        Button startButton = (Button) inflatedView
                .findViewById(R.id.Start_Polling);
        startButton.setText("START POLLING");
        // Existing children are removed first, so each call leaves just the view for the current
        // type.
        graphArea.removeAllViews();

        switch (pollingType) {
            case 0:
                // -- Text Polling Screen
                Typeface font = Typeface.createFromAsset(res.getAssets(),
                        "fonts/FUTURAM.TTF");
                pollTextView = new ValueTextView(this.getActivity());
                pollTextView.setMaxLines(1);
                pollTextView.setTypeface(font);
                pollTextView.setTextColor(Color.parseColor("#56AACF"));
                pollTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(
                        R.dimen.text_size_poll));
                pollTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                pollTextView.setBackgroundColor(Color.WHITE);

                pollTextView.setText("");
                graphArea.addView(pollTextView);
                // Text mode unlocks the interval field. When this runs from the Start handler, the
                // field is locked again right afterwards.
                pollFrequencyInput.setEnabled(true);
                pollFrequencyInput.setAlpha(1f);
                break;
            case 1:
                // -- Graph Polling Screen
                graph = new GraphView(this.getActivity());
                graph.setTitle(connectionManager.deviceProperties.get("DEVICE_NAME") + " Polling Graph");

                // Colour value 0 has zero alpha, so the viewport background is transparent.
                graph.getViewport().setBackgroundColor(0);

                // nf formats the horizontal (seconds) labels with at least one decimal; nf2,
                // below, formats the vertical labels.
                NumberFormat nf = NumberFormat.getInstance(); // get instance
                nf.setMinimumFractionDigits(1);
                NumberFormat nf2 = NumberFormat.getInstance(); // get instance
                // At least three integer digits and exactly three fraction digits: 5 is shown as
                // 005.000 and 1234.5 keeps all its integer digits.
                nf2.setMinimumIntegerDigits(3);
                // The integer-digit maximum is copied from nf, so raising the minimum to three
                // does not cut off larger values.
                nf2.setMaximumIntegerDigits(nf.getMaximumIntegerDigits());
                nf2.setMinimumFractionDigits(3);
                nf2.setMaximumFractionDigits(3);
                graph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(nf, nf2));

                graph.addSeries(dataSeries);

                graph.getViewport().setXAxisBoundsManual(true);
                graph.getViewport().setMinX(0);
                if (pollFrequencyInput.getText().toString().isEmpty()) {
                    pollFrequencyInput.setText(String.valueOf(minPollFrequency));
                }
                // The window spans ten sample intervals: with 500 ms it runs from 0 to 5 seconds,
                // and the points fall 0.5 s apart.
                graph.getViewport().setMaxX(Double.parseDouble(pollFrequencyInput.getText()
                                .toString())/100);
                graph.getViewport().setScrollable(true);
                graph.getViewport().setScalable(true);

                graph.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
                graph.getGridLabelRenderer().setNumHorizontalLabels(5);
                graph.getGridLabelRenderer().setNumVerticalLabels(6);

                graphArea.addView(graph);

                // In graph mode the Clear button and the record box are made usable again.
                clearButton.setAlpha(1f);
                clearButton.setClickable(true);
                recordCheckBox.setAlpha(1f);
                recordCheckBox.setClickable(true);
                break;
            default:
                break;
        }
    }

    private void updateViews(View inflatedView) {
        Resources res = getResources();

        // -- Map Properties to Fields
        inputType = (short) ((Byte) connectionManager.deviceProperties
                .get("INPUT_TYPE")).byteValue();
        pollingType = (Short) connectionManager.deviceProperties
                .get("POLLING_TYPE");

        // Only the flag and labels are reset here; the callers that stop polling remove
        // pollRunnable themselves.
        polling = false;

        Button startButton = (Button) inflatedView
                .findViewById(R.id.Start_Polling);
        startButton.setText("START POLLING");
        if (pollingType==0 && pollTextView!=null){
            pollTextView.setText("");
        }

        // -- Update Device Type and Polling Type
        labels = res.getStringArray(R.array.Input_Type_uB47);
        TextView inputTypeText = (TextView) inflatedView
                .findViewById(R.id.TestInputType);
        // Both values must be valid indexes into their label arrays, or the lookup throws.
        inputTypeText.setText(labels[inputType]);

        labels = res.getStringArray(R.array.Polling_Type);
        TextView pollType = (TextView) inflatedView
                .findViewById(R.id.Indicator_TextView);
        pollType.setText(labels[pollingType]);

        hasStoragePermission = hasStoragePermission();

        // The box is set checked but never unchecked here, so a granted permission brings back a
        // pending request.
        if (recordRequested && hasStoragePermission){
            recordCheckBox.setChecked(true);
        }
    }

    /**
     * Poll Sensors at a set interval
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // One reading is taken per tick, whichever display mode is active.
            float PolledValue = sensor.readValue();

            switch (pollingType) {
                case 0: // -- Text Polling
                    Resources res = getResources();
                    labels = res.getStringArray(R.array.Poll_Units_uB30);
                    // Shown with three decimals in the device locale and followed by the first
                    // unit label, so 1.5 becomes "1.500" plus that unit.
                    String pollDisplay = String.format(Locale.getDefault(),"%.3f", PolledValue);
                    pollTextView.setText(pollDisplay + labels[0]);
                    pollTextView.refresh();
                    break;

                case 1: // -- Graph Polling
                    // The interval field is locked during a run, so every tick advances time by
                    // the same step, for example 0.5 s at 500 ms.
                    elapsedSeconds = elapsedSeconds+(Double.parseDouble(pollFrequencyInput.getText()
                            .toString())/1000);
                    // Scrolls the view to the newest point and keeps at most 5000 points, dropping
                    // the oldest.
                    dataSeries.appendData(new DataPoint(elapsedSeconds, PolledValue), true, 5000);
                    if (recordCheckBox.isChecked()){
                        try {
                            // Locale.US keeps the decimal point a dot whatever the device locale,
                            // so a row reads like "2.5,3.25" with one line per sample.
                            dataWriter.write(String.format(Locale.US, "%.1f",elapsedSeconds)+","+String.valueOf(PolledValue)+"\n");
                            Log.i("data","written");
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.i("write","failed");
                            // After a failed write, recording is switched off and the writer is
                            // closed; polling itself goes on.
                            recordRequested = false;
                            recordCheckBox.setChecked(false);
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            try {
                                dataWriter.close();
                            } catch (IOException closeError) {
                                closeError.printStackTrace();
                            }
                        }
                    }
            }

            // Reposts itself using the field's current text, so the loop continues until a caller
            // removes it from the handler.
            handler.postDelayed(this, Long.parseLong(pollFrequencyInput.getText()
                    .toString()));
        }
    };

    /**
     * Builds TAG_YYYYMMDDTHHMMSSZ.csv from the UTC clock, with each field padded to two digits.
     */
    private String createFileName(){
        String filename;
        Calendar currentTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        filename = connectionManager.deviceProperties.get("TAGNAME")
                .toString();
        // Drops every character that is not an ASCII letter or digit, so "TT-01 A" becomes
        // "TT01A".
        filename = filename.replaceAll("[^A-Za-z0-9]", "");
        Log.i("device",connectionManager.deviceProperties.get("TAGNAME")
                .toString());
        filename = filename+"_"+String.valueOf(currentTime.get(Calendar.YEAR));
        // Calendar months count from 0, so one is added before padding: March, stored as 2, is
        // written as "03".
        if (currentTime.get(Calendar.MONTH)+1 < 10){
            filename=filename+"0"+String.valueOf(currentTime.get(Calendar.MONTH)+1);
        }else{
            filename=filename+String.valueOf(currentTime.get(Calendar.MONTH)+1);
        }
        if (currentTime.get(Calendar.DAY_OF_MONTH) < 10){
            filename=filename+"0"+String.valueOf(currentTime.get(Calendar.DAY_OF_MONTH))+"T";
        }else{
            filename=filename+String.valueOf(currentTime.get(Calendar.DAY_OF_MONTH))+"T";
        }
        // Hours use HOUR_OF_DAY, so the time is on a 24-hour clock, and 7 is written as "07".
        if (currentTime.get(Calendar.HOUR_OF_DAY) < 10){
            filename=filename+"0"+currentTime.get(Calendar.HOUR_OF_DAY);
        }else{
            filename=filename+currentTime.get(Calendar.HOUR_OF_DAY);
        }
        if (currentTime.get(Calendar.MINUTE) < 10){
            filename=filename+"0"+currentTime.get(Calendar.MINUTE);
        }else{
            filename=filename+currentTime.get(Calendar.MINUTE);
        }
        if (currentTime.get(Calendar.SECOND) < 10){
            // The trailing Z marks the timestamp as UTC, matching the calendar's time zone.
            filename=filename+"0"+currentTime.get(Calendar.SECOND)+"Z.csv";
        }else{
            filename=filename+currentTime.get(Calendar.SECOND)+"Z.csv";
        }
        Log.i("file","Created");
        return filename;
    }
}
