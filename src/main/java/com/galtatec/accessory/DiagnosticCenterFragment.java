/*
 * Polls a connected device at a user-set interval and shows each reading either as one large
 * number or as a scrolling point graph, optionally logging graphed samples to a CSV file in a
 * public Galtatec folder that can then be shared. The Start button schedules mStatusChecker on a
 * Handler, which calls decoder.readInputs() and reposts itself while polling is true. Readings are
 * received as DATAUPDATE broadcasts by dataReceiver, registered in onResume and unregistered in
 * onPause, which hands them to handleSample. channelState, mirrored in the application's
 * deviceProperties under POLLING_TYPE, picks the display mode that setupGraph builds and
 * handleSample fills. A log file is opened when polling starts with Record checked and closed by
 * Clear Data or onPause; Clear Data then enables Share.
 */
package com.galtatec.accessory;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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

public class DiagnosticCenterFragment extends Fragment {
	/**
	 * Set in onCreate from the Application; its deviceProperties map supplies DEVICE_NAME,
	 * TAGNAME, INPUT_TYPE and POLLING_TYPE, so it must be set before onCreateView runs.
	 */
	private ConnectionManager appContext = null;
	private ValueTextView txtview;
	/**
	 * Reused for whichever string array was loaded last: input type names, polling type names or
	 * poll units.
	 */
	private String units[];
	private final Handler handler = new Handler();
	/**
	 * Static, so one instance is shared by every instance of this fragment; it both issues reads
	 * and parses the broadcast payloads.
	 */
	private static final AiConfigurator decoder = new AiConfigurator();
	private com.jjoe64.graphview.GraphView graphView;
	/**
	 * Created once in onCreate and attached to each new GraphView by setupGraph, so plotted points
	 * survive view rebuilds until Clear Data resets them.
	 */
	private com.jjoe64.graphview.series.PointsGraphSeries<com.jjoe64.graphview.series.DataPoint> dataSeries;
	private File logFile;
	private FileWriter logWriter;
	/**
	 * Index into the Input_Type_uB31 array, read from INPUT_TYPE in refreshPollingState.
	 */
	private short inputType = 0;
	/**
	 * Display mode as an index of the Polling_Type list: 0 shows the latest value as text, 1 plots
	 * a graph; other values leave the display area empty.
	 */
	private short channelState = 0;
	/**
	 * Checked by mStatusChecker before it reposts itself, so clearing it without removing
	 * callbacks still ends the loop after at most one more read.
	 */
	private boolean polling= false;
	/**
	 * Interval bounds in milliseconds, the unit handler.postDelayed expects; entered values are
	 * clamped into this range.
	 */
	private int pollFreqMin = 500;
	private int pollFreqMax = 60000;
	/**
	 * X value in seconds of the most recent graphed sample; each sample adds interval/1000.
	 */
	private double time;
	private EditText pollFreq;
	private boolean fileWrite = false;
	private CheckBox record;
	private ImageButton shareButton;
	/**
	 * Remembers that the user asked to record, so refreshPollingState can re-check Record once
	 * storage permission has been granted.
	 */
	private boolean graphOptionPicked = false;

	private final Runnable mStatusChecker = new Runnable() {
		@Override
		public void run() {
			// Each run issues one read; the first run happens one interval after Start, not
			// immediately, and the readings arrive separately through dataReceiver.
			decoder.readInputs();
			if(polling) {
				// Long.parseLong needs a whole number; the field holds one because Start rounds it
				// to a multiple of 100 and locks it before scheduling.
				handler.postDelayed(mStatusChecker, Long.parseLong(pollFreq.getText().toString()));
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater,
						  ViewGroup container,
						  Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_diagnostic_center,container, false);
		record = view.findViewById(R.id.record);
		shareButton = view.findViewById(R.id.shareButton);
		final Button clearButton = view.findViewById(R.id.Clear_Data);
		pollFreq = view.findViewById(R.id.pollFreq);

		// Share stays dimmed and disabled until Clear Data closes a recorded log file.
		shareButton.setAlpha((float) 0.5);
		shareButton.setClickable(false);
		shareButton.setEnabled(false);

		// Set up all elements for the polling window.
		if (appContext.deviceProperties.get("DEVICE_NAME") != null) {
			refreshPollingState(view);
		}
		setupGraph(view);
		//end setup

		//set permission to allow writing to storage
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// On API 23 and later, a missing permission brings up an explanation dialog, and the
			// runtime request with code 1 is made only when that dialog is dismissed.
			if(getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

			} else {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
				alertDialog.setTitle("This app needs permission to write to storage access");
				alertDialog.setMessage("Write Storage access permission is necessary to write the data log to the device.");
				alertDialog.setPositiveButton(android.R.string.ok, null);
				alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@TargetApi(23)
					@Override
					public void onDismiss(DialogInterface dialog) {
						requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
					}
				});
				alertDialog.show();
			}
		} else if (!hasStoragePermission()) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
			alertDialog.setTitle("This app needs permission to write to storage access");
			alertDialog.setMessage("Write Storage access permission is necessary to write the data log to the device.");
			alertDialog.setPositiveButton(android.R.string.ok, null);
			alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@TargetApi(23)
				@Override
				public void onDismiss(DialogInterface dialog) {
					requestPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
				}
			});
			alertDialog.show();
		}
		//end set permission to allow writing to storage

		view.findViewById(R.id.pollFreq).setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Normalises the interval on every focus change: an empty field becomes 500,
				// values are clamped to 500..60000, then truncated to a multiple of 100.
				if (pollFreq.getText().toString().isEmpty()) {
					pollFreq.setText(Integer.toString(pollFreqMin));
				}
				if (Double.parseDouble(pollFreq.getText().toString()) < pollFreqMin) {
					pollFreq.setText(Integer.toString(pollFreqMin));
				}
				if (Double.parseDouble(pollFreq.getText().toString()) > pollFreqMax) {
					pollFreq.setText(Integer.toString(pollFreqMax));
				}
				// The cast applies to the parsed double before dividing, so this is integer
				// division: 1234.7 becomes 1234, then 12, then 1200.
				Long refreshtime = (long) Double.parseDouble(pollFreq.getText().toString()) / 100 * 100;
				pollFreq.setText(refreshtime.toString());
			}
		});

		view.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent sharingIntent = new Intent();
				sharingIntent.setAction(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				Uri uri = Uri.fromFile(logFile);
				// Above API 23 the file goes out as a FileProvider content URI under this
				// authority, which must be declared for it; at 23 and below a plain file URI is
				// sent.
				if(Build.VERSION.SDK_INT > 23) {
					sharingIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "com.galtatec.file.provider", logFile));
				} else {
					sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
				}
				startActivity(Intent.createChooser(sharingIntent, "Send eMail.."));
			}
		});

		view.findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Permission is re-read on every click because it may have been granted since the
				// last prompt.
				fileWrite = hasStoragePermission();
				if(record.isChecked()) {
					graphOptionPicked = true;
				} else {
					graphOptionPicked = false;
				}

				// The box is unchecked here but graphOptionPicked keeps the request, so a later
				// refreshPollingState call, for example from onResume after the permission dialog,
				// re-checks Record.
				if (!fileWrite) {
					record.setChecked(false);
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
					alertDialog.setTitle("This app needs storage access");
					alertDialog.setMessage("Storage permission is necessary to save the input data.");
					alertDialog.setPositiveButton(android.R.string.ok, null);
					alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@TargetApi(23)
						@Override
						public void onDismiss(DialogInterface dialog) {
							requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
						}
					});
					alertDialog.show();
				}

				// refreshPollingState also clears the polling flag and resets the Start label.
				refreshPollingState(getView());
			}
		});

		// TextView pressed
		view.findViewById(R.id.Indicator_Button).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				//determine if user has touched the button
				if (handleHighlightTouch(v, e)) {
					v.performClick();
					// Perform action on click.
					// Set the items for ListView list, category,
					Intent intent = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
					// The list gets the current mode as its preselection; the choice comes back in
					// onActivityResult under request code 6.
					intent.putExtra("StringListId", R.array.Polling_Type);
					intent.putExtra("SelectedItem", (int) channelState);
					intent.putExtra("Header", "Indicator Options");
					//calls startActivityForResult as a popup window, dialog, using the parent activity context
					startActivityForResult(intent, 6);
					getActivity().overridePendingTransition(R.anim.right_slide_in,R.anim.right_slide_out);
				}
				return true;
			}
		});


		final Button startpoll = view.findViewById(R.id.Start_Polling);
		view.findViewById(R.id.Start_Polling).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any press of Start or Stop disables Share again.
				shareButton.setAlpha((float) 0.5);
				shareButton.setClickable(false);
				shareButton.setEnabled(false);
				if(polling) {
					// Stopping cancels the pending read and unlocks the interval field.
					handler.removeCallbacks(mStatusChecker);
					startpoll.setText("START POLLING");
					polling=false;

					txtview.setText("");
					pollFreq.setEnabled(true);
					pollFreq.setAlpha((float) 1.0);

					// A checked Record stays locked after stopping, marking a log that is still
					// open; only Clear Data or onPause closes it, and restarting keeps appending
					// to the same writer.
					if(record.isChecked()) {
						// disable record checkbox so someone doesn't change it during polling
						record.setAlpha((float) 0.5);
						record.setClickable(false);
					} else {
						record.setAlpha((float) 1.0);
						record.setClickable(true);
					}
				} else {
					// A new log is opened only when Record is checked and still clickable, that
					// is, when no log is open yet.
					if(record.isClickable() && record.isChecked()) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
								// keep screen on while writing to file.
								getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
								clearButton.setText("SAVE & CLEAR");


								Log.i("file", "Starting");
								// The file goes into the public Galtatec directory, which mkdir
								// creates if it does not exist.
								String s = createLogFileName();
								Log.i("filename", s);

								File file = Environment.getExternalStoragePublicDirectory("Galtatec");
								file.mkdir();
								logFile = new File(Environment.getExternalStoragePublicDirectory("Galtatec"), s);

								try {
									File file2 = Environment.getExternalStoragePublicDirectory("Galtatec");
									file2.mkdir();
									// FileWriter creates or truncates the file; if it fails,
									// Record is unchecked and the label and screen-on flag are
									// reverted, while polling still starts.
									logWriter = new FileWriter(logFile);
									Log.i("file", "started");
								} catch (IOException e) {
									e.printStackTrace();
									record.setChecked(false);
									graphOptionPicked = false;
									clearButton.setText("CLEAR DATA");
									getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
								}
							}
						} else {
							// keep screen on while writing to file.
							getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							clearButton.setText("SAVE & CLEAR");


							Log.i("file", "Starting");
							String s = createLogFileName();
							Log.i("filename", s);

							File file = Environment.getExternalStoragePublicDirectory("Galtatec");
							file.mkdir();
							logFile = new File(Environment.getExternalStoragePublicDirectory("Galtatec"), s);

							try {
								File file2 = Environment.getExternalStoragePublicDirectory("Galtatec");
								file2.mkdir();
								logWriter = new FileWriter(logFile);
								Log.i("file", "started");
							} catch (IOException e) {
								e.printStackTrace();
								record.setChecked(false);
								graphOptionPicked = false;
								clearButton.setText("CLEAR DATA");
								getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							}
						}
					}

					// Same normalisation as the focus listener, repeated because the field may not
					// have lost focus before Start was pressed.
					if (pollFreq.getText().toString().isEmpty()) {
						pollFreq.setText(Integer.toString(pollFreqMin));
					}
					if (Double.parseDouble(pollFreq.getText().toString()) < pollFreqMin) {
						pollFreq.setText(Integer.toString(pollFreqMin));
					}

					if (Double.parseDouble(pollFreq.getText().toString()) > pollFreqMax) {
						pollFreq.setText(Integer.toString(pollFreqMax));
					}
					Long refreshtime = (long) Double.parseDouble(pollFreq.getText().toString()) / 100 * 100;
					pollFreq.setText(refreshtime.toString());
					// The display is rebuilt only while the interval field is still enabled.
					if(pollFreq.isEnabled()) {
						setupGraph(getView());
					}
					pollFreq.setEnabled(false);
					pollFreq.setAlpha((float) 0.5);
					// The first read is scheduled one interval from now.
					handler.postDelayed(mStatusChecker, Long.parseLong(pollFreq.getText().toString()));
					startpoll.setText("STOP POLLING");
					polling=true;
					// Record is locked for the whole run so the log state cannot change mid-poll.
					record.setAlpha((float) 0.5);
					record.setClickable(false);
				}
			}
		});

		view.findViewById(R.id.Clear_Data).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty field defaults to 500 so the time reset at the end can parse it.
				if (pollFreq.getText().toString().isEmpty()) {
					pollFreq.setText(Integer.toString(pollFreqMin));
				}
				dataSeries.resetData(new com.jjoe64.graphview.series.DataPoint[0]);
				clearButton.setText("CLEAR DATA");
				// close the log file if one is being recorded
				if(record.isChecked() && !record.isClickable()) {
					// undo keeping screen on.
					getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					try {
						logWriter.close();
						MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[] { logFile.toString()}, null,new MediaScannerConnection.OnScanCompletedListener() {
							public void onScanCompleted(String path, Uri uri) {
								Log.i("ExternalStorage","Scanned " + path + ":");
								Log.i("ExternalStorage","-> uri=" + uri);
							}
						});
						Toast.makeText(getView().getContext(), "Data Saved. Touch share to send.",Toast.LENGTH_LONG).show();
					} catch (IOException e) {
						e.printStackTrace();
					}

					// Unlocking Record here lets the next Start open a fresh log file.
					record.setAlpha((float) 1.0);
					record.setClickable(true);
					shareButton.setAlpha((float) 1.0);
					shareButton.setClickable(true);
					shareButton.setEnabled(true);
				}
				//enable polling field
				pollFreq.setEnabled(true);
				//update poll time field opacity
				pollFreq.setAlpha((float) 1.0);

				//stop polling
				handler.removeCallbacks(mStatusChecker);
				polling=false;
				//refresh the graph ui
				setupGraph(getView());
				// Starts time one interval below zero so the next sample plots at zero: with 500
				// ms, time becomes -0.5 and the first point lands at 0.0.
				time = -Double.parseDouble(pollFreq.getText().toString())/1000;
			}
		});

		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For Activities called for a result
		super.onActivityResult(requestCode, resultCode, data);

		//From the custom list
		if (resultCode == Activity.RESULT_OK) {
			// 6 is the request code used when the Indicator list was opened.
			if (requestCode == 6) {
				channelState = (short)data.getIntExtra("ReturnSelected", 0);
				// Stored in deviceProperties because refreshPollingState reads channelState back
				// from there.
				appContext.deviceProperties.put("POLLING_TYPE", channelState);
				refreshPollingState(getView());
				setupGraph(getView());
			}
		}
	}

	/**
	 * Highlights v while pressed and returns true only on a finger lift inside its bounds; every
	 * other event returns false.
	 */
	private boolean handleHighlightTouch(View v, MotionEvent e) {
		Rect r;
		// Get the touch event.  Could be a finger lifting off the component, or dragging a finger
		// over the component.
		int action = e.getActionMasked();      //Need to use getActionMasked when using MotionEvent for an entire view
		boolean isMovingInView = false;
		// r is in parent coordinates while touch coordinates are relative to the view, which is
		// why getLeft and getTop are added before each contains test.
		r = new Rect(v.getLeft(),v.getTop(),v.getRight(),v.getBottom()); // Builds a clickable rectangle of size and position matching the component
		switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				v.setBackgroundColor(0xff33ccff);
				break;
			case MotionEvent.ACTION_MOVE:
				// If the touch interrupts the hold, turn the component back to it's normal color
				if (!(r.contains((int) e.getX() + v.getLeft(),(int)e.getY() + v.getTop()))){
					v.setBackgroundColor(0xffffffff);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				v.setBackgroundColor(0xffffffff);
				// If the touch lifted off within the boundaries of the view, isMovingInView is
				// true, false otherwise.
				isMovingInView = r.contains((int) e.getX() + v.getLeft(),(int)e.getY() + v.getTop());
				break;
			case MotionEvent.ACTION_CANCEL:
				v.setBackgroundColor(0xffffffff);
				break;
		}
		return isMovingInView;
	}

	//Graph initialization
	private void setupGraph(View v){
		// Clears GraphArea and rebuilds it for channelState; it resets the Start label but leaves
		// the polling flag and the handler untouched.
		final Resources res = getResources();
		LinearLayout layout = v.findViewById(R.id.GraphArea);
		final Button clearButton = v.findViewById(R.id.Clear_Data);
		final Button startButton = v.findViewById(R.id.Start_Polling);
		layout.removeAllViews();
		startButton.setText("START POLLING");

		switch (channelState) {
			case 0: //Latest Reading Poll
				Typeface typeface = Typeface.createFromAsset(res.getAssets(),"fonts/FUTURAM.TTF");
				// A fresh text view replaces txtview each time; handleSample writes into whichever
				// one is current.
				txtview = new ValueTextView(getActivity());
				txtview.setMaxLines(1);
				txtview.setTypeface(typeface);
				txtview.setTextColor(Color.parseColor("#56AACF"));
				txtview.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_poll));
				txtview.setGravity(Gravity.CENTER_HORIZONTAL);
				txtview.setBackgroundColor(Color.WHITE);
				txtview.setText("");
				layout.addView(txtview);
				pollFreq.setEnabled(true);
				pollFreq.setAlpha((float) 1.0);
				break;

			case 1: //Graphed Reading Poll
				graphView = new com.jjoe64.graphview.GraphView(getActivity());
				graphView.setTitle(appContext.deviceProperties.get("TAGNAME") + " Polling Graph");
				graphView.getViewport().setBackgroundColor(0);

				// The first format keeps at least one fraction digit, so 2 shows as 2.0; the
				// second fixes exactly three integer and three fraction digits, so 5.2 shows as
				// 005.200 in an English locale.
				NumberFormat leftSideLabels = NumberFormat.getInstance();
				leftSideLabels.setMinimumFractionDigits(1);
				NumberFormat rightSideLabels = NumberFormat.getInstance();
				rightSideLabels.setMinimumIntegerDigits(3);
				rightSideLabels.setMaximumIntegerDigits(3);
				rightSideLabels.setMinimumFractionDigits(3);
				rightSideLabels.setMaximumFractionDigits(3);
				graphView.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter(leftSideLabels,rightSideLabels));
				graphView.addSeries(dataSeries);
				graphView.getViewport().setXAxisBoundsManual(true);
				graphView.getViewport().setMinX(0); //sets minimum Y-axis value
				if (pollFreq.getText().toString().isEmpty()) {
					pollFreq.setText(Integer.toString(pollFreqMin));
				}
				// The initial visible x range is interval/100 seconds, which holds ten samples
				// since each adds interval/1000: 500 ms gives 0 to 5.
				graphView.getViewport().setMaxX(Double.parseDouble(pollFreq.getText().toString())/100);  //set max Y-axis value based on update rate
				graphView.getViewport().setScrollable(true);  //allows change of viewport without redrawing graph
				graphView.getViewport().setScalable(true); //allows scrolling and zooming
				graphView.getGridLabelRenderer().setVerticalLabelsColor(Color.WHITE); //sets color of axis text
				graphView.getGridLabelRenderer().setNumHorizontalLabels(5);	//sets default label height
				graphView.getGridLabelRenderer().setNumVerticalLabels(6);	//sets default label width
				layout.addView(graphView);
				// Only the graph mode enables Clear and Record here.
				clearButton.setAlpha((float) 1.0);
				clearButton.setClickable(true);
				record.setAlpha((float) 1.0);
				record.setClickable(true);
				break;

			default:
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// getActivity is available in onCreate, so appContext is ready before onCreateView uses
		// it.
		appContext = (ConnectionManager)getActivity().getApplication();
		// Seeds POLLING_TYPE with 0 so the Short cast in refreshPollingState finds a value; this
		// also resets the shared mode to text each time the fragment is created.
		appContext.deviceProperties.put("POLLING_TYPE",channelState);
		//graph initialization
		dataSeries = new com.jjoe64.graphview.series.PointsGraphSeries<>(new com.jjoe64.graphview.series.DataPoint[0]);
	}

	public boolean hasStoragePermission() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Below API 23 the permission is granted at install time, so only newer versions need
			// a runtime check.
			return getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		} else {
			return true;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);

		// Hide the soft keyboard.
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// getView is non-null here because onCreateView has already returned the view.
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		/*
		Anything inside this segment is what we want the activity to do upon swiping away sub activity.
		For example, we want to stop calling polling for data, so that we do not receive calls from a non-existent activity
 		*/
		if(isResumed() && !isVisibleToUser) {
			// Acts only while resumed and becoming hidden, as when a pager swipes the page away,
			// so no reads keep firing for a page that is not shown.
			handler.removeCallbacks(mStatusChecker);
			polling = false;
			refreshPollingState(getView());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// This is when we actually set up the UI so that it matches what settings we expect.
		// If users change configs in the config page, and then restart polling, it will reconfigure.
		setupGraph(getView());
		// Register for new data broadcasts.
		getActivity().registerReceiver(dataReceiver, new IntentFilter("com.galtatec.intent.DATAUPDATE"));

		// Receiver registration above is paired with unregisterReceiver in onPause; without
		// DEVICE_NAME the screen returns to its parent.
		if (appContext.deviceProperties.get("DEVICE_NAME") == null) {
			NavUtils.navigateUpFromSameTask(getActivity());
		} else {
			refreshPollingState(getView());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Same open-log test as Clear Data, so a log is closed and scanned when the fragment
		// pauses; Record stays locked and Share stays disabled.
		if(record.isChecked() && !record.isClickable()) {
			// undo keeping screen on.
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			try {
				logWriter.close();
				MediaScannerConnection.scanFile(ActivityMain.getAppContext(), new String[] { logFile.toString()}, null,new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
						Log.i("ExternalStorage","Scanned " + path + ":");
						Log.i("ExternalStorage","-> uri=" + uri);
					}
				});
				Toast.makeText(getView().getContext(), "Data Saved",Toast.LENGTH_SHORT).show();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		handler.removeCallbacks(mStatusChecker); // Unregister the data listener
		polling = false;
		// Paired with registerReceiver in onResume.
		getActivity().unregisterReceiver(dataReceiver); //kills broadcast receiver; stops passing data
	}

	private void refreshPollingState(View v) {
		final Resources res = getResources();
		Button startButton;

		// Determine the input type.
		inputType = (short)((Byte)appContext.deviceProperties.get("INPUT_TYPE")).byteValue();
		channelState = (Short)appContext.deviceProperties.get("POLLING_TYPE");
		startButton = v.findViewById(R.id.Start_Polling);

		// Only the flag is cleared here, so a pending mStatusChecker run still reads once and then
		// stops reposting.
		polling=false;
		startButton.setText("START POLLING");
		if (channelState == 0) {
			if (txtview != null) {
				txtview.setText("");//this is so it doesn't show previous data when cycling through polling type options
			}
		}

		units = res.getStringArray(R.array.Input_Type_uB31);
		TextView tv1 = v.findViewById(R.id.TestInputType);
		tv1.setText(units[inputType]);

		units = res.getStringArray(R.array.Polling_Type);
		TextView indiType = v.findViewById(R.id.Indicator_TextView);
		indiType.setText(units[(int)channelState]);

		fileWrite = hasStoragePermission();
		// Restores a Record check that was requested before permission was granted.
		if(graphOptionPicked && fileWrite) {
			record.setChecked(true);
		}
	}

	BroadcastReceiver dataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.galtatec.intent.DATAUPDATE".equals(intent.getAction())) {
				// Only payloads whose parsed response code equals 2 are decoded as readings; all
				// others are ignored.
				if (decoder.parseResponse(intent.getByteArrayExtra("VALUE")).getCode() == 2){
					float newData = decoder.parseReading(intent.getByteArrayExtra("VALUE"));
					handleSample(newData);
				}
			}
		}
	};

	public void handleSample(float newData) {
		String values;
		//Check what type of view is currently displayed, and add data
		switch (channelState) {
			case 0: // latest value
				units = getResources().getStringArray(R.array.Poll_Units_uB31);
				// Three decimals in the default locale, then the first unit string is appended:
				// 12.3456 becomes 12.346 followed by units[0] in an English locale.
				values = String.format(Locale.getDefault(), "%.3f", newData);
				txtview.setText(values + units[0]);
				txtview.refresh();
				break;

			case 1: // graph plot
				// Advances the x value by the interval in seconds: 0.5 per sample at 500 ms.
				time += Double.parseDouble(pollFreq.getText().toString()) / 1000;
				// Scrolls to the newest point and drops the oldest once the series holds 5000
				// points.
				dataSeries.appendData(new com.jjoe64.graphview.series.DataPoint(time, newData), true, 5000); //sets series to view up to 5000 points upon which it remove/recycle points.
				//Create data log and recording check here
				if (record.isChecked()) {
					try {
						// Each line is time,value, for example 1.5,12.34; Locale.US keeps a dot as
						// the decimal mark so the comma only separates fields. Samples are logged
						// only in graph mode.
						logWriter.write(String.format(Locale.US, "%.1f", time) + "," + String.valueOf(newData) + '\n');
						Log.i("data", "written");
					} catch (IOException e) {
						e.printStackTrace();
						Log.i("write", "failed");
						// Unchecking Record makes later samples skip writing.
						record.setChecked(false);
						graphOptionPicked = false;
						((Button) getView().findViewById(R.id.Clear_Data)).setText("CLEAR DATA");
						getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Builds devicename_YYYYMMDDTHHMMSSZ.csv from the current UTC calendar, with each field
	 * zero-padded to two digits. The name has one-second resolution.
	 */
	private String createLogFileName(){
		// UTC keeps the name independent of the device's time zone.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

		String filename;
		//Gets tag name/id
		String devicename = appContext.deviceProperties.get("TAGNAME").toString().replaceAll("[^A-Za-z0-9]", "");

		Log.i("device", appContext.deviceProperties.get("TAGNAME").toString());

		//file name format: devicename_YYYYMMDDTHHMMSSZ.csv
		filename = devicename + 			"_";
		filename += cal.get(Calendar.YEAR);

		// Calendar.MONTH counts from zero, hence the +1: January is 0 and becomes 01.
		if (cal.get(Calendar.MONTH) + 1 < 10) {
			filename += "0";
			filename += String.valueOf(cal.get(Calendar.MONTH) + 1);
		}else {
			filename += String.valueOf(cal.get(Calendar.MONTH) + 1);
		}

		if (cal.get(Calendar.DATE) < 10) {
			filename += "0";
			filename += String.valueOf(cal.get(Calendar.DATE)) + "T";
		}else {
			filename += String.valueOf(cal.get(Calendar.DATE)) + "T";
		}

		// HOUR_OF_DAY runs 0..23, so 7 becomes 07.
		if (cal.get(Calendar.HOUR_OF_DAY) < 10) {
			filename += "0";
			filename += cal.get(Calendar.HOUR_OF_DAY);
		}else {
			filename += cal.get(Calendar.HOUR_OF_DAY);
		}

		if (cal.get(Calendar.MINUTE) < 10) {
			filename += "0";
			filename += cal.get(Calendar.MINUTE);
		}else {
			filename += cal.get(Calendar.MINUTE);
		}

		// With one-second resolution, two recordings started in the same second get the same name,
		// and the later FileWriter truncates the earlier file.
		if (cal.get(Calendar.SECOND) < 10) {
			filename += "0";
			filename += cal.get(Calendar.SECOND) + "Z.csv";
		}else {
			filename += cal.get(Calendar.SECOND) + "Z.csv";
		}
		Log.i("file", "Created");
		return filename;
	}
}
