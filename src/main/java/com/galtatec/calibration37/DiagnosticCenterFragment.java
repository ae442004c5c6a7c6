/*
 * Reads one value from a shared sample source on a repeating Handler timer and shows it either as
 * a large numeric readout (polling type 0) or as a scrolling point graph (polling type 1). In
 * graph mode it can also write each sample to a CSV file in the public "Galtatec" folder, which
 * can then be shared. Start opens the file when recording is ticked and begins the timer; Stop
 * halts the timer but keeps the file open; Clear or onPause closes and media-scans it. A ticked
 * record box that is no longer clickable is the shared marker of an open recording, and the
 * polling, pollingType and elapsedSeconds fields tie the handlers, pollRunnable and setupGraphView
 * together.
 */
package com.galtatec.calibration37;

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

public class DiagnosticCenterFragment extends android.support.v4.app.Fragment{

	/**
	 * Request code for the indicator list activity; onActivityResult only acts on a result
	 * carrying this code.
	 */
	private static final int RESULT_POLLING_SETTINGS= 6;
    private static final int PERMISSION_CALLBACK_CONSTANT = 1;

	private ConnectionManager app = null;
	/**
	 * pollRunnable reposts itself on this Handler after every tick, so removeCallbacks is the only
	 * way the poll loop ends.
	 */
	private final Handler handler = new Handler();

	private ValueTextView valueView;

	private short inputType= 0;
    /**
     * 0 selects the numeric readout and 1 the graph; for any other value setupGraphView adds no
     * view and pollRunnable only reschedules itself.
     */
    private short pollingType= 0;
	private boolean polling = false;
	/**
	 * Index into the Poll_Units_TTx33 array, used as the unit suffix for input types 0 to 7.
	 */
	private byte tempUnit= 1;

	/**
	 * Reused for different string arrays; it holds whichever array was loaded last.
	 */
	private String[] units;
	private EditText pollFrequency;
	private ImageButton shareButton;

	/**
	 * Lower and upper bounds of the poll interval in milliseconds; every path that normalises the
	 * interval also rounds it down to a multiple of 100.
	 */
	private int minPollMs= 100;
	private int maxPollMs= 60000; // 1 minute

    private boolean storageGranted = false;
    /**
     * Remembers that the user ticked record even when permission was missing, so applySettings can
     * tick the box again once access is granted.
     */
    private boolean recordRequested = false;
	private CheckBox recordCheckBox;
	private File csvFile;
	private com.jjoe64.graphview.GraphView graph;
	private FileWriter csvWriter;
	/**
	 * X value of the next graph point in seconds; each tick adds one interval before plotting, and
	 * Clear sets it to minus one interval so the first point after a clear lands at 0.
	 */
	private double elapsedSeconds;
	/**
	 * Created once in onCreate and added to every newly built GraphView, so plotted points survive
	 * view rebuilds until Clear resets them.
	 */
	private com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint> dataSeries;
	private static final ChannelScaler sampleSource = new ChannelScaler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        app = (ConnectionManager) getActivity().getApplication();
        // Stores the default type in the shared map because applySettings later reads POLLING_TYPE
        // back with a Short cast.
        app.deviceProperties.put("POLLING_TYPE", pollingType);
		dataSeries = new com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint>(new com.jjoe64.graphview.series.DataPoint[0]);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_diagnostic_center, container, false);
        recordCheckBox = (CheckBox) rootView.findViewById(R.id.record);
		shareButton = (ImageButton) rootView.findViewById(R.id.shareButton);
        final Button clearButton= (Button) rootView.findViewById(R.id.Clear_Data);

		pollFrequency= (EditText) rootView.findViewById(R.id.pollFreq);

		// Sharing stays disabled until Clear has closed and saved a recording, because csvFile is
		// only set when a recording starts.
		shareButton.setAlpha((float) 0.5);
		shareButton.setClickable(false);
		shareButton.setEnabled(false);

		// applySettings reads device entries from the map, so it only runs once a device name is
		// present.
		if (app.deviceProperties.get("DEVICE_NAME")!=null) applySettings(rootView);
		setupGraphView(rootView);

		final Button startButton= (Button) rootView.findViewById(R.id.Start_Polling);
        setupGraphView(rootView);
        // Normalises the interval when focus changes: empty text becomes 100, values are clamped
        // to 100 to 60000, then rounded down to a hundred.
        rootView.findViewById(R.id.pollFreq).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (String.valueOf(pollFrequency.getText()).isEmpty()) pollFrequency.setText((String.valueOf(minPollMs)));
                if (Double.parseDouble(String.valueOf(pollFrequency.getText())) < minPollMs) pollFrequency.setText((String.valueOf(minPollMs)));
                if (Double.parseDouble(String.valueOf(pollFrequency.getText())) > maxPollMs) pollFrequency.setText((String.valueOf(maxPollMs)));
                // Integer division drops the remainder, for example 1250 / 100 = 12, times 100
                // gives 1200.
                Long correctedPollFrequency= Long.valueOf((long) Double.parseDouble(String.valueOf(pollFrequency.getText()))/100)*100;
                pollFrequency.setText(correctedPollFrequency.toString());
            }
        });
        rootView.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                Uri fileUri= Uri.fromFile(csvFile);
                // Above API 23 the file is passed as a content URI from the FileProvider with this
                // authority; otherwise a plain file URI is used.
                if(Build.VERSION.SDK_INT > 23)
                {
                    fileUri = FileProvider.getUriForFile(getActivity(), "com.galtatec.file.provider", csvFile);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                }
                else
                {
                    sendIntent.putExtra(Intent.EXTRA_STREAM,fileUri);
                }
                startActivity(Intent.createChooser(sendIntent, "Send eMail.."));
            }
        });
        rootView.findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps the user's choice in recordRequested; without permission the box is
                // unticked, an explanation shown, and the permission requested once the dialog is
                // dismissed.
                storageGranted=hasStoragePermission();
                if (recordCheckBox.isChecked()) recordRequested= true;
                else recordRequested= false;
                if (!storageGranted) {
                    recordCheckBox.setChecked(false);
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle("This app needs storage access");
                    alertDialog.setMessage("Storage permission is necessary to save the input data.");
                    alertDialog.setPositiveButton(android.R.string.ok, null);
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @TargetApi(23) // 23 is Marshmallow (Android 6.0)
                        public void onDismiss(DialogInterface dialog) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_CALLBACK_CONSTANT);
                        }
                    });
                    alertDialog.show();
                }
                // Re-ticks the box here when permission already exists and recording was
                // requested.
                applySettings(getView());
            }
        });
        rootView.findViewById(R.id.Indicator_Button).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only a release inside the view opens the list, passing the current type so the
                // list can mark it; the choice comes back through onActivityResult.
                if (handleTouchHighlight(view, event)) {
                    view.performClick();
                    Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                    intent.putExtra("StringListId", R.array.Polling_Type);
                    intent.putExtra("SelectedItem", (int) pollingType);
                    intent.putExtra("Header", "Indicator Options");
                    startActivityForResult(intent, RESULT_POLLING_SETTINGS);
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
                // Always consumes the event so handleTouchHighlight receives the whole gesture,
                // including the move and up events.
                return true;
            }
        });
		rootView.findViewById(R.id.Start_Polling).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			shareButton.setAlpha((float) 0.5);
			shareButton.setClickable(false);
			shareButton.setEnabled(false);
				// Stop branch: the timer halts, but a ticked record box stays locked so the open
				// file keeps receiving data after a restart until Clear saves it.
				if (polling) {
					handler.removeCallbacks(pollRunnable);
					startButton.setText("START POLLING");
					polling= false;
					if (valueView != null) valueView.setText("");
                    pollFrequency.setEnabled(true);
                    pollFrequency.setAlpha(1);
				    if (recordCheckBox.isChecked()) {
					    recordCheckBox.setAlpha((float) 0.5);
					    recordCheckBox.setClickable(false);
				    }
				    else  {
					    recordCheckBox.setAlpha((float) 1);
					    recordCheckBox.setClickable(true);
				    }
				}

				else {
					// A file is opened only when recording is ticked and no recording is already
					// open, which is shown by the box still being clickable.
					if (recordCheckBox.isClickable()&& recordCheckBox.isChecked()) {
						// Keeps the screen on while recording; every path that ends the recording
						// clears this flag again.
						getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        clearButton.setText("SAVE & CLEAR");
						Log.i("file", "Starting");
						String name = buildFileName();
						Log.i("filename", name);
						Environment.getExternalStoragePublicDirectory("Galtatec").mkdir();
						csvFile = new File(Environment.getExternalStoragePublicDirectory("Galtatec"), name);
						try {
							Environment.getExternalStoragePublicDirectory("Galtatec").mkdir();

							csvWriter = new FileWriter(csvFile);
							Log.i("file", "started");
						} catch (IOException e) {
							e.printStackTrace();
							recordCheckBox.setChecked(false);
							recordRequested= false;
							getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							clearButton.setText("CLEAR DATA");
						}
					}
                    // Same normalisation as the focus listener, since Start can be pressed while
                    // the field still has focus or holds unchecked text.
                    if (String.valueOf(pollFrequency.getText()).isEmpty()) pollFrequency.setText((String.valueOf(minPollMs)));
                    if (Double.parseDouble(String.valueOf(pollFrequency.getText())) < minPollMs) pollFrequency.setText((String.valueOf(minPollMs)));
                    if (Double.parseDouble(String.valueOf(pollFrequency.getText())) > maxPollMs) pollFrequency.setText((String.valueOf(maxPollMs)));
                    Long correctedPollFrequency= Long.valueOf((long) Double.parseDouble(String.valueOf(pollFrequency.getText()))/100)*100;
                    pollFrequency.setText(correctedPollFrequency.toString());
					// Rebuilds the display only while the interval field is editable, so the
					// graph's x range follows the new interval.
					if (pollFrequency.isEnabled()) setupGraphView(getView());
					pollFrequency.setEnabled(false);
					pollFrequency.setAlpha((float) 0.5);
					// The first sample is taken one interval after Start; pollRunnable schedules
					// every later one itself.
					handler.postDelayed(pollRunnable, Long.parseLong(pollFrequency.getText().toString()));
					startButton.setText("STOP POLLING");
					polling= true;
					// Locking the ticked box marks the recording as open; Clear and onPause test
					// checked and not clickable to decide whether to close the file.
					recordCheckBox.setAlpha((float) 0.5);
					recordCheckBox.setClickable(false);
				}
			}
		});

		rootView.findViewById(R.id.Clear_Data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Drops all plotted points; the same series object stays in use for the next
                // graph.
                dataSeries.resetData(new com.jjoe64.graphview.series.DataPoint[0]);
                clearButton.setText("CLEAR DATA");
				// True only while a file opened by Start is still open, so the close and scan
				// below run once per recording.
				if (recordCheckBox.isChecked()&&!recordCheckBox.isClickable()) {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					try {
						csvWriter.close();
                        // Asks the media scanner to index the new file; the callback only logs the
                        // result.
                        MediaScannerConnection.scanFile(
                                ActivityMain.getAppContext(),
                                new String[]{csvFile.toString()}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                        Log.i("ExternalStorage", "Scanned " + path + ":");
                                        Log.i("ExternalStorage", "-> uri=" + uri);
                                    }
                                }
                        );
						Toast.makeText(getView().getContext(), "Data Saved. Touch share to send.", Toast.LENGTH_LONG).show();
					} catch (IOException e) {
						e.printStackTrace();
					}
					recordCheckBox.setAlpha((float) 1);
					recordCheckBox.setClickable(true);
					shareButton.setAlpha((float) 1);
					shareButton.setClickable(true);
					shareButton.setEnabled(true);
				}
				pollFrequency.setEnabled(true);
                pollFrequency.setAlpha(1);
				handler.removeCallbacks(pollRunnable);
				polling= false;
				setupGraphView(getView());
				// For example, a 500 ms interval sets -0.5 here, and the first tick adds 0.5 to
				// plot at 0.0.
				elapsedSeconds = -Double.parseDouble(pollFrequency.getText().toString())/1000;
			}
		});

		return rootView;
	}

    /**
     * Builds prefix_YYYYMMDDTHHMMSSZ.csv from the UTC clock, padding month, day, hour, minute and
     * second to two digits.
     */
    private String buildFileName() {
	    String name;
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	    String prefix = "TT333";
        if (app.deviceProperties.get("DEVICE_NAME")!=null) prefix = app.deviceProperties.get("DEVICE_NAME").toString();
	    // Keeps only ASCII letters and digits, so a name like "TT 333-A" becomes "TT333A".
	    prefix=prefix.replaceAll("[^A-Za-z0-9]","");
	    Log.i("device",String.valueOf(app.deviceProperties.get("DEVICE_NAME")));
	    name= prefix + "_" + String.valueOf(cal.get(Calendar.YEAR));
	    if (cal.get(Calendar.MONTH)+1 < 10) name += "0" + String.valueOf(cal.get(Calendar.MONTH)+1);
	    else name += String.valueOf(cal.get(Calendar.MONTH)+1);
	    // The padding test compares the number, so the "T" joined inside valueOf does not change
	    // which branch runs.
	    if (cal.get(Calendar.DAY_OF_MONTH) < 10) name += "0" + String.valueOf(cal.get(Calendar.DAY_OF_MONTH)+"T");
	    else name += String.valueOf(cal.get(Calendar.DAY_OF_MONTH) + "T");
	    if (cal.get(Calendar.HOUR_OF_DAY) < 10) name += "0" + cal.get(Calendar.HOUR_OF_DAY);
	    else name += cal.get(Calendar.HOUR_OF_DAY);
	    if (cal.get(Calendar.MINUTE) < 10) name += "0" + cal.get(Calendar.MINUTE);
	    else name += cal.get(Calendar.MINUTE);
	    if (cal.get(Calendar.SECOND) < 10) name += "0" + cal.get(Calendar.SECOND) + "Z.csv";
	    else name += cal.get(Calendar.SECOND) + "Z.csv";
        Log.i("file", "Created");
        return name;
    }

    public boolean hasStoragePermission() {
		// Storage access is granted at runtime only from API 23; on earlier versions it is granted
		// at install, so true is returned.
		if (Build.VERSION.SDK_INT >= 23) {
			return getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		} else {
			return true;
		}
	}

	private void applySettings(View pollingHolder){
		// The casts need the map to hold a Byte for INPUT_TYPE and TEMPERATURE_UNIT and a Short
		// for POLLING_TYPE, or a ClassCastException follows.
		inputType= (byte) app.deviceProperties.get("INPUT_TYPE");
		tempUnit= (Byte) app.deviceProperties.get("TEMPERATURE_UNIT");
        pollingType= (Short)app.deviceProperties.get("POLLING_TYPE");
		// Resets the polling flag and the start label, but does not remove pending callbacks
		// itself; callers that stop polling do that first.
		polling= false;
		Resources res= getResources();
		((Button)pollingHolder.findViewById(R.id.Start_Polling)).setText("START POLLING");
		if (pollingType==0 && valueView!= null) valueView.setText("");
		// inputType and pollingType are used directly as array indexes, so they must stay within
		// the length of these arrays.
		units= res.getStringArray(R.array.Input_Type_TTx33);
		((TextView)pollingHolder.findViewById(R.id.TestInputType)).setText(units[inputType]);
		units= res.getStringArray(R.array.Polling_Type);
		((TextView)pollingHolder.findViewById(R.id.Indicator_TextView)).setText(units[pollingType]);
        storageGranted= hasStoragePermission();
        if (recordRequested &&storageGranted) recordCheckBox.setChecked(true);
	}

	/*
	 * Helper method for changing colors of buttons/text when touched
	 */
	private boolean handleTouchHighlight(View view, MotionEvent event) {
		// Colours the view while it is pressed and returns true only for a release whose point
		// lies inside the view's bounds.
		int action = event.getActionMasked();
		boolean doPerformClick= false;
		// The rectangle is in the parent's coordinates while event x and y are relative to the
		// view, so left and top are added; for example left 100 and x 30 test the point 130.
		Rect rect= new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
		switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				view.setBackgroundColor(0xFF33CCFF);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				view.setBackgroundColor(Color.WHITE);
				doPerformClick= rect.contains(view.getLeft()+ (int) event.getX(),view.getTop() + (int) event.getY());
				break;
			// Moving outside only removes the highlight; moving back in does not restore it.
			case MotionEvent.ACTION_MOVE:
				if (!rect.contains(view.getLeft()+ (int) event.getX(),view.getTop() + (int) event.getY()))
					view.setBackgroundColor(Color.WHITE);
				break;
			case MotionEvent.ACTION_CANCEL:
				view.setBackgroundColor(Color.WHITE);
				break;
		}
		return doPerformClick;
	}

	/**
	 * One tick: reads a sample, shows or plots it according to pollingType, then schedules itself
	 * again using the interval currently in the field.
	 */
	private final Runnable pollRunnable = new Runnable() {
		public void run() {


			float sample = sampleSource.readValue();
			switch (pollingType) {
				case 0:
					Resources res = getResources();
					units = res.getStringArray(R.array.Poll_Units_TTx33);
					String text= String.format(Locale.getDefault(), "%.2f", sample);
					valueView.setText(text);
					// Input types 8 and 9 use the unit at index 2; types 0 to 7 use the selected
					// temperature unit; any other type shows the plain number.
					switch ((byte) app.deviceProperties.get("INPUT_TYPE")) {
						case 8:
						case 9:
							valueView.setText(text + units[2]);
							handler.postDelayed(this, Long.parseLong(pollFrequency.getText().toString()));
							// Each inner case reposts and returns, so the readout never falls
							// through into the graph case.
							return;
						case 0:

						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
							valueView.setText(text + units[tempUnit]);
							handler.postDelayed(this, Long.parseLong(pollFrequency.getText().toString()));
							return;
						default:
							handler.postDelayed(this, Long.parseLong(pollFrequency.getText().toString()));
							return;
					}

				case 1:
					elapsedSeconds+= (Double.parseDouble(pollFrequency.getText().toString()))/1000.0;
					// Scrolls to the newest point and keeps at most 5000 points, dropping the
					// oldest.
					dataSeries.appendData(new com.jjoe64.graphview.series.DataPoint(elapsedSeconds, sample), true, 5000);

					if (recordCheckBox.isChecked()) {
						try {
							// Locale.US keeps a dot as decimal separator so the comma only
							// separates columns, for example "2.5,12.3".
							csvWriter.write(String.format(Locale.US, "%.1f", elapsedSeconds) + "," + String.valueOf(sample) + "\n");
							Log.i("data", "written");
						} catch (IOException e) {
							e.printStackTrace();
							Log.i("write", "failed");
							// After a failed write, recording stops and the writer is closed, so
							// later ticks only plot.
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
			handler.postDelayed(this, Long.parseLong(pollFrequency.getText().toString()));
		}
	};

	/**
	 * Empties GraphArea and builds the view for the current polling type, resetting the start
	 * label.
	 */
	private void setupGraphView(View rootView) {
		Resources res= getResources();
		LinearLayout indicatorHolder= (LinearLayout) rootView.findViewById(R.id.GraphArea);
		Button clearButton= (Button) rootView.findViewById(R.id.Clear_Data);
		((Button)rootView.findViewById(R.id.Start_Polling)).setText("START POLLING");
		// Fills an empty interval with the minimum so the parse for the graph's x range cannot
		// fail on empty text.
		if (String.valueOf(pollFrequency.getText()).isEmpty()) pollFrequency.setText((String.valueOf(minPollMs)));
		indicatorHolder.removeAllViews();

		switch (pollingType) {
            case 0:
                // The readout is a new ValueTextView on every call; pollRunnable writes to
                // whichever instance was created last.
                final Typeface tf= Typeface.createFromAsset(res.getAssets(), "fonts/FUTURAM.TTF");
                valueView= new ValueTextView(getActivity());
                valueView.setMaxLines(1);
                valueView.setTypeface(tf);
                valueView.setTextColor(Color.parseColor("#56AACF"));
                valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
                valueView.setGravity(Gravity.CENTER_HORIZONTAL);
                valueView.setBackgroundColor(Color.WHITE);
                valueView.setText("");
                indicatorHolder.addView(valueView);
	            pollFrequency.setEnabled(true);
	            pollFrequency.setAlpha(1);
                break;
            case 1:
				graph = new com.jjoe64.graphview.GraphView(getActivity());
				if (app.deviceProperties.get("DEVICE_NAME")!=null) graph.setTitle(app.deviceProperties.get("DEVICE_NAME") + " Polling Graph");
				else graph.setTitle("TT333 Polling Graph");
				// Colour 0 makes the viewport background fully transparent.
				graph.getViewport().setBackgroundColor(0);
				NumberFormat xAxisFormat= NumberFormat.getInstance();
				xAxisFormat.setMinimumFractionDigits(1);
				NumberFormat yAxisFormat= NumberFormat.getInstance();
				// Y labels always show at least three integer digits and exactly three decimals,
				// for example 5.2 is shown as 005.200.
				yAxisFormat.setMinimumIntegerDigits(3);
				yAxisFormat.setMinimumFractionDigits(3);
				yAxisFormat.setMaximumFractionDigits(3);
				DefaultLabelFormatter labelFormat = new DefaultLabelFormatter(xAxisFormat,yAxisFormat);
				graph.getGridLabelRenderer().setLabelFormatter(labelFormat);
				graph.addSeries(dataSeries);
				graph.getViewport().setXAxisBoundsManual(true);
				graph.getViewport().setMinX(0.0);
				// The visible x range is interval/100 seconds, which fits ten samples: 500 ms
				// gives 0 to 5.0 s.
				graph.getViewport().setMaxX(Double.parseDouble(pollFrequency.getText().toString())/100.0);
				graph.getViewport().setScrollable(true);
				graph.getViewport().setScalable(true);
				graph.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
				graph.getGridLabelRenderer().setNumHorizontalLabels(5);
				graph.getGridLabelRenderer().setNumVerticalLabels(6);
				indicatorHolder.addView(graph);
				clearButton.setVisibility(View.VISIBLE);
				break;
        }

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard so it does not open over the interval field when the screen
		// first appears.
		inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// When the fragment stops being visible while resumed, the poll loop is halted and the
		// labels are reset; the isResumed check keeps getView from being used before the view
		// exists.
		if (isResumed() && !isVisibleToUser) {
			handler.removeCallbacks(pollRunnable);
			polling= false;
			applySettings(getView());
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && requestCode== RESULT_POLLING_SETTINGS) {
            // A missing extra falls back to type 0; the value is stored in the shared map before
            // applySettings reads it back.
            pollingType= (short) data.getIntExtra("ReturnSelected", 0);
            app.deviceProperties.put("POLLING_TYPE", pollingType);
            applySettings(getView());
			setupGraphView(getView());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		setupGraphView(getView());
		// Without a connected device name there is nothing to poll, so the screen returns to its
		// parent activity.
		if (app.deviceProperties.get("DEVICE_NAME")==null) NavUtils.navigateUpFromSameTask(getActivity());
		else applySettings(getView());
	}

	@Override
	public void onPause() {
		super.onPause();
		// Same close and scan as Clear when a recording is open, but the share button stays
		// disabled and the plotted data are kept.
		if (recordCheckBox.isChecked()&&!recordCheckBox.isClickable()) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			try {
				csvWriter.close();
                MediaScannerConnection.scanFile(
                        ActivityMain.getAppContext(),
                        new String[]{csvFile.toString()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                Log.i("ExternalStorage", "-> uri=" + uri);
                            }
                        }
                );
				Toast.makeText(getView().getContext(), "Data Saved", Toast.LENGTH_SHORT).show();
			} catch (IOException e) {
				e.printStackTrace();
			}
			recordCheckBox.setAlpha((float) 1);
			recordCheckBox.setClickable(true);
		}
		handler.removeCallbacks(pollRunnable);
		polling= false;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Removes any tick still pending once the fragment is no longer visible.
		handler.removeCallbacks(pollRunnable);
	}
}
