/*
 * Shows live readings from one device channel, either as a large text readout or as a scrolling
 * points graph, and can record graph samples to a CSV file in public external storage that can
 * then be shared. Device details come from the deviceProperties map on the application object, and
 * the chosen display mode is written back to that map. A Handler reposts pollRunnable at the
 * interval typed in pollFreqInput; each tick reads signalReader and updates the readout, or
 * appends a graph point and a CSV line. Whether a CSV file is open is tracked by the record
 * checkbox being checked and not clickable; the clear handler and onPause close the file in that
 * state. Lifecycle callbacks stop polling when paused or hidden, and onResume rebuilds the display
 * or navigates up when no device name is known.
 */
package com.galtatec.agility;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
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
import java.util.Calendar;

public class DiagnosticCenterFragment extends Fragment {

	/**
	 * Static, so every instance of this fragment shares one ChannelConfig; pollRunnable reads its
	 * scaled input on each tick.
	 */
	private static final ChannelConfig signalReader = new ChannelConfig();
	private ConnectionManager connectionManager = null;
	private EditText pollFreqInput;
	private ValueTextView readoutView;
	/**
	 * A no-argument Handler binds to the Looper of the thread that builds the fragment, so
	 * pollRunnable runs there and updates views directly.
	 */
	private final Handler pollHandler = new Handler();
	/**
	 * inputType indexes the Input_Type_TTx36 array; pollingType 0 builds the text readout, 1
	 * builds the graph, and any other value builds neither.
	 */
	private short inputType = 0;
	private short pollingType = 0;
	/**
	 * Only a flag for the start/stop button; pollRunnable reposts itself every tick, so
	 * removeCallbacks is what actually ends the loop.
	 */
	private boolean polling = false;
	private String[] units;
	private GraphView graph;
	private com.jjoe64.graphview.series.PointsGraphSeries<DataPoint> dataSeries;
	/**
	 * Bounds in milliseconds for the poll interval; typed values are clamped to these and then
	 * rounded down to a multiple of 100.
	 */
	private int minPollMs = 100, maxPollMs = 60000;
	private FileWriter csvWriter;
	private File csvFile;
	private CheckBox recordCheckBox;
	private ImageButton shareButton;
	/**
	 * recordRequested remembers that the user ticked the box, so refreshLabels can tick it again
	 * once storage permission has been granted.
	 */
	private boolean hasStoragePermission = false, recordRequested = false;
	/**
	 * X position in seconds of the latest graph point. It starts at 0, so before the first clear
	 * the first point lands at one interval; after a clear it starts at minus one interval so the
	 * first point lands at 0.0.
	 */
	private double elapsedSeconds;

	/**
	 * Builds "<device>_YYYYMMDDTHHMMSSZ.csv" from the current UTC time, padding each field to two
	 * digits by hand. For example, hour 9 becomes "09" and minute 30 stays "30".
	 */
	private String createFileName() {

		String fileName;
		Calendar calendar = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));

		String device;
		// Falls back to TT336 when no device name is stored; stripping everything but letters and
		// digits keeps the name usable in a file path, so "A-1 B" becomes "A1B".
		if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
			device = connectionManager.deviceProperties.get("DEVICE_NAME").toString();
		} else {
			device = "TT336";
		}
		device = device.replaceAll("[^A-Za-z0-9]", "");

		Log.i("device", String.valueOf(connectionManager.deviceProperties.get("DEVICE_NAME")));
		fileName = device + "_";
		fileName = fileName + String.valueOf(calendar.get(Calendar.YEAR));
		// Calendar.MONTH is zero-based, hence the +1; index 8 becomes 9 and is padded to "09".
		if ((calendar.get(Calendar.MONTH) + 1) < 10) {
			fileName = fileName + "0" + String.valueOf(calendar.get(Calendar.MONTH) + 1);
		} else {
			fileName = fileName + String.valueOf(calendar.get(Calendar.MONTH) + 1);
		}
		if (calendar.get(Calendar.DAY_OF_MONTH) < 10) {
			fileName = fileName + "0" + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) + "T";
		} else {
			fileName = fileName + String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) + "T";
		}
		if (calendar.get(Calendar.HOUR_OF_DAY) < 10) {
			fileName = fileName + "0" + calendar.get(Calendar.HOUR_OF_DAY);
		} else {
			fileName = fileName + calendar.get(Calendar.HOUR_OF_DAY);
		}
		if (calendar.get(Calendar.MINUTE) < 10) {
			fileName = fileName + "0" + calendar.get(Calendar.MINUTE);
		} else {
			fileName = fileName + calendar.get(Calendar.MINUTE);
		}
		if (calendar.get(Calendar.SECOND) < 10) {
			fileName = fileName + "0" + calendar.get(Calendar.SECOND) + "Z.csv";
		} else {
			fileName = fileName + calendar.get(Calendar.SECOND) + "Z.csv";
		}

		Log.i("file", "Created");

		return fileName;
	}

	/**
	 * Reloads the input and polling types from the shared map and puts the labels and start button
	 * back into the stopped state. It only clears the flag and resets the button text; callers
	 * that stop polling remove pollRunnable themselves.
	 */
	private void refreshLabels(View view) {

		// The casts require INPUT_TYPE to be stored as a Byte and POLLING_TYPE as a Short
		// (onCreate stores a short); any other boxed type throws ClassCastException.
		inputType = (short) (byte) connectionManager.deviceProperties.get("INPUT_TYPE");
		pollingType = (short) connectionManager.deviceProperties.get("POLLING_TYPE");
		polling = false;
		Button startButton = (Button) view.findViewById(R.id.Start_Polling);
		Resources resources = getResources();

		startButton.setText("START POLLING");
		if (pollingType == 0 && readoutView != null) {
			readoutView.setText("");
		}
		// units is reused as scratch space; inputType and pollingType must lie within the lengths
		// of these arrays.
		units = resources.getStringArray(R.array.Input_Type_TTx36);
		((TextView) view.findViewById(R.id.TestInputType)).setText(units[inputType]);
		units = resources.getStringArray(R.array.Polling_Type);
		((TextView) view.findViewById(R.id.Indicator_TextView)).setText(units[pollingType]);

		// Checking permission again here means that returning from the system permission dialog
		// (via onResume) ticks the box again if recording was requested.
		hasStoragePermission = hasStoragePermission();
		if (recordRequested && hasStoragePermission) {
			recordCheckBox.setChecked(true);
		}
	}

	/**
	 * Gives a pressed colour while touched and returns true only for a lift inside the view. The
	 * bounds are in parent coordinates and the event x/y are view-relative, so getLeft/getTop are
	 * added. Example: left 10, width 100, x 50 gives 60, inside [10,110); x -5 gives 5, outside.
	 */
	private boolean highlightOnTouch(View invokingView, MotionEvent event) {
		boolean actionUpWithinView = false;

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				invokingView.setBackgroundColor(0xFF33CCFF);
				break;
			case MotionEvent.ACTION_MOVE:
				// Sliding outside only removes the highlight; sliding back in does not restore it.
				if (!(new Rect(invokingView.getLeft(), invokingView.getTop(), invokingView.getRight(), invokingView.getBottom())).contains(invokingView.getLeft() + (int) event.getX(), invokingView.getTop() + (int) event.getY()))
					invokingView.setBackgroundColor(0xFFFFFFFF);
				break;
			case MotionEvent.ACTION_CANCEL:
				invokingView.setBackgroundColor(0xFFFFFFFF);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				invokingView.setBackgroundColor(0xFFFFFFFF);
				actionUpWithinView = (new Rect(invokingView.getLeft(), invokingView.getTop(), invokingView.getRight(), invokingView.getBottom())).contains(invokingView.getLeft() + (int) event.getX(), invokingView.getTop() + (int) event.getY());
				break;
		}

		return actionUpWithinView;
	}

	/**
	 * Empties GraphArea and builds the widget for the current pollingType. It resets the start
	 * button text but not the polling flag.
	 */
	private void configureDisplay(View view) {
		Resources resources = getResources();
		Typeface typeface = null;
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.GraphArea);
		Button clearButton = (Button) view.findViewById(R.id.Clear_Data);
		Button startButton = (Button) view.findViewById(R.id.Start_Polling);

		startButton.setText("START POLLING");
		layout.removeAllViews();

		switch (pollingType) {
			case 0:
				typeface = Typeface.createFromAsset(resources.getAssets(), "fonts/FUTURAM.TTF");

				// A new ValueTextView is made on every rebuild, so readoutView always points at
				// the one now in the layout.
				readoutView = new ValueTextView(getActivity());
				readoutView.setMaxLines(1);
				readoutView.setTypeface(typeface);
				readoutView.setTextColor(Color.parseColor("#56AACF"));
				readoutView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
				readoutView.setGravity(Gravity.CENTER_HORIZONTAL);
				readoutView.setBackgroundColor(0xFFFFFFFF);
				readoutView.setText("");
				layout.addView(readoutView);

				pollFreqInput.setEnabled(true);
				pollFreqInput.setAlpha(1);


				break;
			case 1:
				// The graph reuses the single dataSeries made in onCreate, so points survive
				// rebuilds until the clear button resets them.
				graph = new GraphView(getActivity());
				if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
					graph.setTitle(connectionManager.deviceProperties.get("DEVICE_NAME") + " Polling Graph");
				} else {
					graph.setTitle("TT336 Polling Graph");
				}
				graph.getViewport().setBackgroundColor(0);
				NumberFormat numberFormat1 = NumberFormat.getInstance();
				numberFormat1.setMinimumFractionDigits(1);
				NumberFormat numberFormat2 = NumberFormat.getInstance();
				// The second formatter prints exactly three integer and three fraction digits, so
				// 4.5 shows as "004.500"; the first prints at least one fraction digit.
				numberFormat2.setMinimumIntegerDigits(3);
				numberFormat2.setMaximumIntegerDigits(3);
				numberFormat2.setMinimumFractionDigits(3);
				numberFormat2.setMaximumFractionDigits(3);
				graph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(numberFormat1, numberFormat2));
				graph.addSeries(dataSeries);
				graph.getViewport().setXAxisBoundsManual(true);
				graph.getViewport().setMinX(0.00f);
				// An empty field would make parseDouble throw, so it is filled with the minimum
				// first.
				if (pollFreqInput.getText().toString().isEmpty()) {
					pollFreqInput.setText(String.valueOf(minPollMs));
				}
				// The visible span is the interval divided by 100, which is ten samples: 500 ms
				// gives a 5.0 s span holding points 0.5 s apart.
				graph.getViewport().setMaxX(Double.parseDouble(pollFreqInput.getText().toString()) / 100);
				graph.getViewport().setScrollable(true);
				graph.getViewport().setScalable(true);
				graph.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE);
				graph.getGridLabelRenderer().setNumHorizontalLabels(5);
				graph.getGridLabelRenderer().setNumVerticalLabels(6);
				layout.addView(graph);
				clearButton.setAlpha(1);
				clearButton.setClickable(true);
				recordCheckBox.setAlpha(1);
				recordCheckBox.setClickable(true);
				break;
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
				  Bundle savedInstanceState) {
		// connectionManager is already set here because onCreate runs before onCreateView.
		View view = inflater.inflate(R.layout.fragment_diagnostic_center, container, false);
		recordCheckBox = (CheckBox) view.findViewById(R.id.record);
		shareButton = (ImageButton) view.findViewById(R.id.shareButton);
		final Button clearButton = (Button) view.findViewById(R.id.Clear_Data);
		final Button startButton = (Button) view.findViewById(R.id.Start_Polling);
		pollFreqInput = (EditText) view.findViewById(R.id.pollFreq);


		// Share stays disabled until SAVE & CLEAR closes a recording, which is also when csvFile
		// holds a finished file.
		shareButton.setAlpha((float) 0.5);
		shareButton.setClickable(false);
		shareButton.setEnabled(false);
		// Labels are filled only when a device name is known; otherwise onResume navigates up.
		if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
			refreshLabels(view);
		}
		configureDisplay(view);

		view.findViewById(R.id.pollFreq).setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Clamp to the allowed range and round down to a multiple of 100 ms
				if (pollFreqInput.getText().toString().isEmpty()) {
					pollFreqInput.setText(String.valueOf(minPollMs));
				}
				if (Double.parseDouble(pollFreqInput.getText().toString()) < minPollMs) {
					pollFreqInput.setText(String.valueOf(minPollMs));
				}
				if (Double.parseDouble(pollFreqInput.getText().toString()) > maxPollMs) {
					pollFreqInput.setText(String.valueOf(maxPollMs));
				}

				// Casting to long and dividing by 100 as integers truncates, so 1299.9 becomes
				// 1299, then 12, then 1200.
				Long ms = (((long) Double.parseDouble(pollFreqInput.getText().toString()) / 100) * 100);
				pollFreqInput.setText(ms.toString());
			}
		});

		// Set up click listeners.

		view.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Sends the last saved CSV file as a stream attachment through the system chooser.
				Intent sendEmail = new Intent();
				sendEmail.setAction(Intent.ACTION_SEND);
				sendEmail.setType("text/plain");

				Uri fileUri = Uri.fromFile(csvFile);

				if (Build.VERSION.SDK_INT > 23) {
					Uri fileContentUri = FileProvider.getUriForFile(getActivity(), "com.galtatec.file.provider", csvFile);
					sendEmail.putExtra(Intent.EXTRA_STREAM, fileContentUri);

				} else {
					sendEmail.putExtra(Intent.EXTRA_STREAM, fileUri);
				}

				startActivity(Intent.createChooser(sendEmail, "Send eMail.."));

			}
		});

		view.findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without permission the box is unticked at once, but recordRequested keeps the
				// user's choice, and the runtime request (code 1) is sent only after the
				// explanation dialog is dismissed.
				hasStoragePermission = hasStoragePermission();
				if (recordCheckBox.isChecked()) {
					recordRequested = true;
				} else {
					recordRequested = false;
				}
				if (!hasStoragePermission) {
					recordCheckBox.setChecked(false);
					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
					builder.setTitle("This app needs storage access");
					builder.setMessage("Storage permission is necessary to save the input data.");
					builder.setPositiveButton(android.R.string.ok, null);
					builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@TargetApi(23)
						@Override
						public void onDismiss(DialogInterface dialog) {
							requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
						}
					});
					builder.show();
				}
				refreshLabels(getView());
			}
		});

		// Returning true consumes the whole gesture, so highlightOnTouch sees every event; the
		// options list opens only when the finger lifts inside the button.
		view.findViewById(R.id.Indicator_Button).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				if (highlightOnTouch(view, event)) {
					view.performClick();
					Intent showCustomList = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
					showCustomList.putExtra("StringListId", R.array.Polling_Type);
					showCustomList.putExtra("SelectedItem", (int) pollingType);
					showCustomList.putExtra("Header", "Indicator Options");
					// Request code 6 is the one onActivityResult checks to apply the chosen
					// display mode.
					startActivityForResult(showCustomList, 6);
					getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
				}

				return true;
			}
		});

		view.findViewById(R.id.Start_Polling).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Starting or stopping disables share; it comes back only after the next SAVE &
				// CLEAR.
				shareButton.setAlpha((float) 0.5);
				shareButton.setClickable(false);
				shareButton.setEnabled(false);

				if (polling) {
					pollHandler.removeCallbacks(pollRunnable);
					startButton.setText("START POLLING");
					polling = false;
					readoutView.setText("");

					pollFreqInput.setEnabled(true);
					pollFreqInput.setAlpha(1);

					// A checked box stays unclickable after stopping, so the file stays open until
					// SAVE & CLEAR or onPause() closes it.
					if (recordCheckBox.isChecked()) {

						recordCheckBox.setAlpha((float) 0.5);
						recordCheckBox.setClickable(false);
					} else {
						recordCheckBox.setAlpha((float) 1);
						recordCheckBox.setClickable(true);
					}


				} else {

					// A checked box that is still clickable means a new recording is wanted. Once
					// polling starts the box is made unclickable, so "checked and not clickable"
					// marks an open CSV file. The clear handler and onPause() rely on that state.
					if (recordCheckBox.isClickable() && recordCheckBox.isChecked()) {

						// Keeps the screen on while recording; the flag is cleared when the file
						// is closed or fails to open.
						getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						clearButton.setText("SAVE & CLEAR");
						Log.i("file", "Starting");
						String fileName = createFileName();
						Log.i("filename", fileName);
						// The folder is created before the FileWriter is opened, since opening a
						// file in a missing folder throws FileNotFoundException.
						File rootFolder = Environment.getExternalStoragePublicDirectory("Galtatec");
						rootFolder.mkdir();
						csvFile = new File(Environment.getExternalStoragePublicDirectory("Galtatec"), fileName);
						try {
							Environment.getExternalStoragePublicDirectory("Galtatec").mkdir();
							csvWriter = new FileWriter(csvFile);
							Log.i("file", "started");
						} catch (IOException e) {
							e.printStackTrace();
							recordCheckBox.setChecked(false);
							recordRequested = false;
							getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						}
					}
					// Repeats the focus-listener clamping, because start can be pressed while the
					// field still has focus and holds an unchecked value.
					if (pollFreqInput.getText().toString().isEmpty()) {
						pollFreqInput.setText(String.valueOf(minPollMs));
					}
					if (Double.parseDouble(pollFreqInput.getText().toString()) < minPollMs) {
						pollFreqInput.setText(String.valueOf(minPollMs));
					}
					if (Double.parseDouble(pollFreqInput.getText().toString()) > maxPollMs) {
						pollFreqInput.setText(String.valueOf(maxPollMs));
					}

					Long ms = (((long) Double.parseDouble(pollFreqInput.getText().toString()) / 100) * 100);
					pollFreqInput.setText(ms.toString());
					// Rebuilding here resets the graph's x span to the interval just clamped.
					if (pollFreqInput.isEnabled()) {
						configureDisplay(getView());
					}
					pollFreqInput.setEnabled(false);
					pollFreqInput.setAlpha((float) 0.5);
					// The first tick comes one interval after start. The field is disabled while
					// polling, so the interval pollRunnable reads cannot change mid-run.
					pollHandler.postDelayed(pollRunnable, Long.parseLong(pollFreqInput.getText().toString()));
					startButton.setText("STOP POLLING");
					polling = true;
					// Making the box unclickable while it may be ticked is what marks the file as
					// open.
					recordCheckBox.setAlpha((float) 0.5);
					recordCheckBox.setClickable(false);
				}
			}
		});

		view.findViewById(R.id.Clear_Data).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (pollFreqInput.getText().toString().isEmpty()) {
					pollFreqInput.setText(String.valueOf(minPollMs));
				}
				// Empties the shared series so a rebuilt graph starts blank.
				dataSeries.resetData(new DataPoint[]{});
				clearButton.setText("CLEAR DATA");

				// Checked and not clickable means a file is open. It is closed, then handed to the
				// media scanner so it shows up to other apps and USB file browsing, and share is
				// enabled.
				if (recordCheckBox.isChecked() && !recordCheckBox.isClickable()) {
					getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					try {
						csvWriter.close();
						MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[]{csvFile.toString()}, null,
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

					recordCheckBox.setAlpha((float) 1);
					recordCheckBox.setClickable(true);
					shareButton.setAlpha((float) 1);
					shareButton.setClickable(true);
					shareButton.setEnabled(true);
				}
				pollFreqInput.setEnabled(true);
				pollFreqInput.setAlpha(1);
				// Clearing also stops the loop; configureDisplay then sets the button text back to
				// START POLLING.
				pollHandler.removeCallbacks(pollRunnable);
				polling = false;
				configureDisplay(getView());
				// With a 500 ms interval this sets -0.5, so the next tick adds 0.5 and the first
				// point lands at 0.0.
				elapsedSeconds = -Double.parseDouble(pollFreqInput.getText().toString()) / 1000;
			}
		});

		return view;
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);

		if ((resultCode == Activity.RESULT_OK) && (requestCode == 6)) {
			// A missing extra defaults to 0, the text readout. Storing the value in the shared map
			// lets refreshLabels read it back.
			pollingType = (short) result.getIntExtra("ReturnSelected", 0);
			connectionManager.deviceProperties.put("POLLING_TYPE", pollingType);
			refreshLabels(getView());
			configureDisplay(getView());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		connectionManager = (ConnectionManager) getActivity().getApplication();
		// Every new instance writes its initial pollingType of 0 into the map, so each fresh
		// fragment starts in readout mode.
		connectionManager.deviceProperties.put("POLLING_TYPE", pollingType);
		dataSeries = new com.jjoe64.graphview.series.PointsGraphSeries<>(new DataPoint[]{});
	}

	/**
	 * Below API 23 permissions are granted at install time, so no runtime check is needed.
	 */
	public boolean hasStoragePermission() {
		if (Build.VERSION.SDK_INT < 23) {
			return true;
		} else {
			return (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard so the poll interval field does not raise it when the screen
		// opens.
		inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}

	@Override
	public void setUserVisibleHint(boolean visible) {
		super.setUserVisibleHint(visible);
		// When a pager hides this page while it is resumed, the loop is stopped; unlike onPause,
		// this leaves the checkbox state and any open file as they are.
		if (isResumed() && !visible) {
			pollHandler.removeCallbacks(pollRunnable);
			polling = false;
			refreshLabels(getView());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the display before checking the device, then leaves the screen when no device
		// name is stored.
		configureDisplay(getView());
		if (connectionManager.deviceProperties.get("DEVICE_NAME") == null) {
			NavUtils.navigateUpFromSameTask(getActivity());
		} else {
			refreshLabels(getView());
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// Closes an open recording the same way SAVE & CLEAR does, but leaves the checkbox and
		// share states unchanged.
		if (recordCheckBox.isChecked() && !recordCheckBox.isClickable()) {
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			try {
				csvWriter.close();
				MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[]{csvFile.toString()}, null,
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
		// pollRunnable always reposts itself, so removing it here is what stops polling in the
		// background.
		pollHandler.removeCallbacks(pollRunnable);
		polling = false;
	}

	/**
	 * Each tick reads one scaled value, shows or records it according to pollingType, and then
	 * reposts itself using the interval text, so the loop runs until removeCallbacks.
	 */
	private final Runnable pollRunnable = new Runnable() {

		@Override
		public void run() {
			float scaledInput = signalReader.readScaledInput();

			switch (pollingType) {
				case 0:

					Resources resources = getResources();
					units = resources.getStringArray(R.array.Poll_Units_TTx36);

					// Two decimals in the device locale, so 3.14159 shows as "3.14", or "3,14"
					// where a comma is the decimal mark.
					String polledValue = String.format(java.util.Locale.getDefault(), "%.2f", scaledInput);

					// Input types 0 to 4 take the first unit suffix and 5 to 6 the second; other
					// types leave the readout text unchanged.
					switch ((byte) connectionManager.deviceProperties.get("INPUT_TYPE")) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
							readoutView.setText(polledValue + units[0]);
							break;
						case 5:
						case 6:
							readoutView.setText(polledValue + units[1]);
							break;
						default:
							break;
					}
					readoutView.refresh();
					break;
				case 1:
					// Time advances by the interval in seconds, so 500 ms adds 0.5.
					elapsedSeconds += (Double.parseDouble(pollFreqInput.getText().toString())) / 1000;
					// Scrolls to the newest point and keeps at most 5000 points in the series.
					dataSeries.appendData(new DataPoint(elapsedSeconds, scaledInput), true, 5000);
					if (recordCheckBox.isChecked()) {
						try {
							// Locale.US forces a dot decimal so it cannot clash with the comma
							// separator; a line looks like "12.5,3.14".
							csvWriter.write(String.format(java.util.Locale.US, "%.1f", elapsedSeconds) + "," + String.valueOf(scaledInput) + "\n");
							Log.i("data", "written");
						} catch (IOException e) {
							// On a write error recording stops: the box is unticked and the writer
							// closed, so clear and onPause skip closing it again, while polling
							// continues.
							e.printStackTrace();
							Log.i("write", "failed");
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
			pollHandler.postDelayed(this, Long.parseLong(pollFreqInput.getText().toString()));
		}
	};

}
