package com.galtatec.calibration;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v4.app.FragmentActivity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.BusyDialog2;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * Calibration screen for input zero/full per channel or both channels together, CJC against a
 * chosen TREF channel, and output zero/full with a slider. Every result is reported through
 * broadcastStatus, not shown directly.
 */
public class Dtx33CalibrationFragment extends Fragment {
	protected ConnectionManager connection;
	private FragmentActivity host;
	private byte inputType1 = 0;
	private byte inputType2 = 0;
	private byte operationMode = 0;
	private int outputChannel = 0;
	private int inputChannel = 0;
	private int trefChannel = 0;
	private boolean calibrationSuccess = false;
	private boolean sliderBusy = false;
	private final Handler handler = new Handler();

	/**
	 * Static, so one instance is shared by every instance of this fragment.
	 */
	private static final ChannelConfig calibrator = new ChannelConfig();

	// Clear the busy flag after 100ms timeout
	private void scheduleSliderRelease() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				sliderBusy = false;
			}
		}, 100);
	}

	// Hide the virtual keyboard
	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getActivity()
			.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}

	/**
	 * Reads operation mode and input types from the device properties, enforces the mode's channel
	 * locks, and fills the instruction texts and selector labels. It runs on view creation, after
	 * each list result, and on resume.
	 */
	private void refreshViews(View view) {
		String label;
		byte inputTypeSet;

		// The connection is cached here and used by every handler and the wait task, so this
		// method must have run before any of them.
		connection = (ConnectionManager) getActivity().getApplication();

		operationMode = (byte) connection.deviceProperties.get("OP_MODE");
		inputType1 = (byte) connection.deviceProperties.get("INPUT_TYPE");
		inputType2 = (byte) connection.deviceProperties.get("INPUT_TYPE2");

		Resources resources = getResources();
		String[] inputTypeNames = resources
			.getStringArray(R.array.Input_Type_SPx33);

		// Refresh view with current software parameter values
		TextView inputTypeText = (TextView) view
			.findViewById(R.id.CalInputType);

		RelativeLayout buttonInput = (RelativeLayout) view
			.findViewById(R.id.Input_Select_Button);

		RelativeLayout buttonRef = (RelativeLayout) view
			.findViewById(R.id.TREF_Select_Button);

		// Gray out the input and TREF select buttons unless in operation mode 0
		if (operationMode != 0) {
			inputChannel = 0;
			trefChannel = 0;
			buttonInput.setEnabled(false);
			buttonRef.setEnabled(false);
		} else {
			buttonInput.setEnabled(true);
			buttonRef.setEnabled(true);
		}

		RelativeLayout buttonOutput = (RelativeLayout) view
			.findViewById(R.id.Output_Select_Button);

		// Mode 1 additionally pins the output to channel 0. Other non-zero modes leave the output
		// selectable.
		if (operationMode == 1) {
			outputChannel = 0;
			buttonOutput.setEnabled(false);
		} else {
			buttonOutput.setEnabled(true);
		}

		// The input type values index the names array, so each must be within its length. Any
		// channel value other than 0 or 1 shows both channels.
		if (inputChannel == 0) {
			inputTypeText.setText(inputTypeNames[inputType1]);
		} else if (inputChannel == 1) {
			inputTypeText.setText(inputTypeNames[inputType2]);
		} else {
			inputTypeText
				.setText("Ch. 1: " + inputTypeNames[inputType1] +
				         "\nCh. 2: " + inputTypeNames[inputType2]);
		}

		// Apply the correct instructions for the user based on the channel
		// configuration
		TextView inputZeroText = (TextView) view
			.findViewById(R.id.Cal_Input_Zero_TextView);
		TextView inputFullText = (TextView) view
			.findViewById(R.id.Cal_Input_Full_TextView);


		// Every channel other than 0 takes channel 2's label here. For 2, the loop below
		// overwrites both label and type for each pass.
		if (inputChannel == 0) {
			label = "input channel 1 (TB1)";
			inputTypeSet = inputType1;
		} else {
			label = "input channel 2 (TB3)";
			inputTypeSet = inputType2;
		}

		// Both strings start empty so the both-channels loop can append each channel's line with a
		// trailing newline.
		String zeroString = "";
		String fullString = "";

		if (inputChannel != 2) {
			// The single-channel and both-channel switches carry the same voltages and must stay
			// in step. Types 8 and 9 use symmetric zero points (−100/100 and −500/500 mV), type 6
			// zeroes at 0.317 mV, and every other type, including 0, zeroes at 0 mV.
			switch (inputTypeSet) {
				case 1:
					zeroString = String.format(Locale.getDefault(),
					           "Connect a precise voltage of 0 millivolts to %s before starting calibration.",
					           label);
					fullString = String.format(Locale.getDefault(),
					           "Connect a precise voltage of 52.410 millivolts to %s before starting calibration.",
					           label);
					break;

				case 2:
					zeroString = String.format(Locale.getDefault(),
					           "Connect a precise voltage of 0 millivolts to %s before starting calibration.",
					           label);
					fullString = String.format(Locale.getDefault(),
					           "Connect a precise voltage of 20.255 millivolts to %s before starting calibration.",
					           label);
					break;

				case 3:
					zeroString = String.format(Locale.getDefault(),
					           "Connect a precise voltage of 0 millivolts to %s before starting calibration.",
					           label);
					fullString = String.format(Locale.getDefault(),
					           "Connect a precise voltage of 20.222 millivolts to %s before starting calibration.",
					           label);
					break;

				case 4:
					zeroString = String.format(Locale.getDefault(),
					           "Connect a precise voltage of 0 millivolts to %s before starting calibration.",
					           label);
					fullString = String.format(Locale.getDefault(),
					           "Connect a precise voltage of 17.947 millivolts to %s before starting calibration.",
					           label);
					break;

				case 5:
					zeroString = String.format(Locale.getDefault(),
					           "Connect a precise voltage of 0 millivolts to %s before starting calibration.",
					           label);
					fullString = String.format(Locale.getDefault(),
					           "Connect a precise voltage of 72.603 millivolts to %s before starting calibration.",
					           label);
					break;

				case 6:
					zeroString = String.format(Locale.getDefault(),
					           "Connect a precise voltage of 0.317 millivolts to %s before starting calibration.",
					           label);
					fullString = String.format(Locale.getDefault(),
					           "Connect a precise voltage of 12.433 millivolts to %s before starting calibration.",
					           label);
					break;

				case 7:
					zeroString = String.format(Locale.getDefault(),
					           "Connect a precise voltage of 0 millivolts to %s before starting calibration.",
					           label);
					fullString = String.format(Locale.getDefault(),
					           "Connect a precise voltage of 43.846 millivolts to %s before starting calibration.",
					           label);
					break;

				case 8:
					zeroString = String.format(Locale.getDefault(),
					           "Connect a precise voltage of \u221210" +
					           "0 millivolts to %s before starting calibration.",
					           label);
					fullString = String.format(Locale.getDefault(),
					           "Connect a precise voltage of 100 millivolts to %s before starting calibration.",
					           label);
					break;

				case 9:
					zeroString = String.format(Locale.getDefault(),
					           "Connect a precise voltage of \u2212500 millivolts to %s before starting calibration.",
					           label);
					fullString = String.format(Locale.getDefault(),
					           "Connect a precise voltage of 500 millivolts to %s before starting calibration.",
					           label);
					break;

				default:
					zeroString = String.format(Locale.getDefault(),
					           "Connect a precise voltage of 0 millivolts to %s before starting calibration.",
					           label);
					fullString = String.format(Locale.getDefault(),
					           "Connect a precise voltage of 39.132 millivolts to %s before starting calibration.",
					           label);
					break;
			}
		// Display both channel calibration procedures if 'both' is selected in the input channel menu
		} else {
			for (int i = 0; i < 2; i++) {

				if (i == 0) {
					// Channel 1
					label = "input channel 1 (TB1)";
					inputTypeSet = inputType1;
				} else if (i == 1) {
					// Channel 2
					label = "input channel 2 (TB3)";
					inputTypeSet = inputType2;
				}

				switch (inputTypeSet) {
					case 1:
						zeroString = zeroString +
						           String.format(Locale.getDefault(),
						           "Connect a precise voltage of 0 millivolts to %s before starting calibration.\n",
						           label);
						fullString = fullString +
						           String.format(Locale.getDefault(),
						           "Connect a precise voltage of 52.410 millivolts to %s before starting calibration.\n",
						           label);
						break;

					case 2:
						zeroString = zeroString +
						           String.format(Locale.getDefault(),
						           "Connect a precise voltage of 0 millivolts to %s before starting calibration.\n",
						           label);
						fullString = fullString +
						           String.format(Locale.getDefault(),
						           "Connect a precise voltage of 20.255 millivolts to %s before starting calibration.\n",
						           label);
						break;

					case 3:
						zeroString = zeroString +
						           String.format(Locale.getDefault(),
						           "Connect a precise voltage of 0 millivolts to %s before starting calibration.\n",
						           label);
						fullString = fullString +
						           String.format(Locale.getDefault(),
						           "Connect a precise voltage of 20.222 millivolts to %s before starting calibration.\n",
						           label);
						break;

					case 4:
						zeroString = zeroString +
						           String.format(Locale.getDefault(),
						           "Connect a precise voltage of 0 millivolts to %s before starting calibration.\n",
						           label);
						fullString = fullString +
						           String.format(Locale.getDefault(),
						           "Connect a precise voltage of 17.947 millivolts to %s before starting calibration.\n",
						           label);
						break;

					case 5:
						zeroString = zeroString +
						           String.format(Locale.getDefault(),
						           "Connect a precise voltage of 0 millivolts to %s before starting calibration.\n",
						           label);
						fullString = fullString +
						           String.format(Locale.getDefault(),
						           "Connect a precise voltage of 72.603 millivolts to %s before starting calibration.\n",
						           label);
						break;

					case 6:
						zeroString = zeroString +
						           String.format(Locale.getDefault(),
						           "Connect a precise voltage of 0.317 millivolts to %s before starting calibration.\n",
						           label);
						fullString = fullString +
						           String.format(Locale.getDefault(),
						           "Connect a precise voltage of 12.433 millivolts to %s before starting calibration.\n",
						           label);
						break;

					case 7:
						zeroString = zeroString +
						           String.format(Locale.getDefault(),
						           "Connect a precise voltage of 0 millivolts to %s before starting calibration.\n",
						           label);
						fullString = fullString +
						           String.format(Locale.getDefault(),
						           "Connect a precise voltage of 43.846 millivolts to %s before starting calibration.\n",
						           label);
						break;

					case 8:
						zeroString = zeroString +
						           String.format(Locale.getDefault(),
						           "Connect a precise voltage of \u2212100 millivolts to %s before starting calibration.\n",
						           label);
						fullString = fullString +
						           String.format(Locale.getDefault(),
						           "Connect a precise voltage of 100 millivolts to %s before starting calibration.\n",
						           label);
						break;

					case 9:
						zeroString = zeroString +
						           String.format(Locale.getDefault(),
						           "Connect a precise voltage of \u2212500 millivolts to %s before starting calibration.\n",
						           label);
						fullString = fullString +
						           String.format(Locale.getDefault(),
						           "Connect a precise voltage of 500 millivolts to %s before starting calibration.\n",
						           label);
						break;

					default:
						zeroString = zeroString +
						           String.format(Locale.getDefault(),
						           "Connect a precise voltage of 0 millivolts to %s before starting calibration.\n",
						           label);
						fullString = fullString +
						           String.format(Locale.getDefault(),
						           "Connect a precise voltage of 39.132 millivolts to %s before starting calibration.\n",
						           label);
						break;
				}
			}
		}

		// Set the message strings
		inputZeroText.setText(zeroString);
		inputFullText.setText(fullString);

		// Apply the correct instructions for the user based on the channel
		// configuration
		TextView outputZeroText = (TextView) view
			.findViewById(R.id.Cal_Output_Zero_TextView);
		TextView outputFullText = (TextView) view
			.findViewById(R.id.Cal_Output_Full_TextView);

		// Both output channels show the same 4 mA / 20 mA instructions.
		if (outputChannel == 0) {
			zeroString = resources.getString(R.string.Cal_Adj_Output_Text_ZERO_4mA);
			fullString = resources.getString(R.string.Cal_Adj_Output_Text_FULL_20mA);
			@SuppressWarnings("unused")
			String[] outputRangeNames = resources
				.getStringArray(R.array.uBSP_IOUT_Options);
		} else if (outputChannel == 1) {
			zeroString = resources.getString(R.string.Cal_Adj_Output_Text_ZERO_4mA);
			fullString = resources.getString(R.string.Cal_Adj_Output_Text_FULL_20mA);
			@SuppressWarnings("unused")
			String[] outputRangeNames = resources
				.getStringArray(R.array.uBSP_IOUT_Options);
		}

		outputZeroText.setText(zeroString);
		outputFullText.setText(fullString);

		// Set the Selected input/output channel based on the selected channels
		String[] channelNames = resources
			.getStringArray(R.array.Input_Channel_Selection_DT);

		TextView inputT = (TextView) view
			.findViewById(R.id.Input_Select_TextView);

		// Channel indices are used directly as array indexes, so each selection array needs an
		// entry for every index the list can return.
		inputT.setText(channelNames[inputChannel]);

		channelNames = resources
			.getStringArray(R.array.Output_Channel_Selection);

		TextView outputT = (TextView) view
			.findViewById(R.id.Output_Select_TextView);

		outputT.setText(channelNames[outputChannel]);

		// T_REF channel selection
		channelNames = resources
			.getStringArray(R.array.TREF_Channel_Selection_DT);

		TextView refText = (TextView) view
			.findViewById(R.id.TREF_Select_TextView);
		refText.setText(channelNames[trefChannel]);
	}

	// Highlights a select button while touched; returns true when the touch
	// is released inside the button
	private boolean handleTouchHighlight(View v, MotionEvent event) {
		// getActionMasked lets secondary-finger pointer down/up events match the cases below.
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:

				// Set highlight background color on button touch
				v.setBackgroundColor(0xFF33CCFF);
				break;

			// The event coordinates are relative to the view while the Rect is in parent
			// coordinates, so left/top are added before the containment test.
			case MotionEvent.ACTION_MOVE:

				// If finger exits the boundary of this button then set
				// background color back to white
				// Create an identical rectangle to encompass the dimensions of
				// this button
				Rect r = new Rect(v.getLeft(), v.getTop(), v.getRight(),
				             v.getBottom());

				// If touch gesture isn't contained in the rectangle area then
				// set back to white
				if (!r.contains(v.getLeft() + (int) event.getX(),
						v.getTop() + (int) event.getY()))
					v.setBackgroundColor(Color.WHITE);

				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:

				// Set background color to default on button release
				v.setBackgroundColor(Color.WHITE);

				// Trigger only if the finger is still within the box (makes it
				// more intuitive)
				Rect r2 = new Rect(v.getLeft(), v.getTop(), v.getRight(),
				                   v.getBottom());

				// Only a release inside the bounds returns true. Down, move and cancel fall
				// through and return false.
				return r2.contains(v.getLeft() + (int) event.getX(),
						v.getTop() + (int) event.getY());

			case MotionEvent.ACTION_CANCEL:
				v.setBackgroundColor(Color.WHITE);
				break;
		}

		return false;
	}

	/**
	 * Receivers must match the action "com.galtatec.intent.STATUS" and the extra key "STATUS".
	 */
	private void broadcastStatus(String msg) {
		Intent sendIntent = new Intent("com.galtatec.intent.STATUS");

		sendIntent.putExtra("STATUS", msg);
		getActivity().sendBroadcast(sendIntent);
	}

	private class CalibrationWaitTask extends AsyncTask<Void, Void, Void> {
		// Create dialog fragment
		BusyDialog2 busyDialog;
		/**
		 * This initializer runs when the task is constructed, so host must already have been set
		 * in onAttach(Activity); a null host throws here.
		 */
		FragmentManager fragmentManager = host.getFragmentManager();

		 // Can do time-consuming tasks here
		@Override
		protected Void doInBackground(Void... arg0) {
			// Poll the device until the calibration reports success or failure
			ByteBuffer reply;
			// Up to 5000 polls. Reply byte 2 equal to 1 ends with success and 2 ends with failure.
			// Any other value keeps polling, and running out of polls counts as failure.
			int count = 5000;

			do {
				// This TREF-to-command mapping must match the CJC button handler: 0 sends -1, 1
				// sends -2, and any other value uses the both-inputs command with -1.
				if (trefChannel == 0) {
					reply = connection.calInputChannelCommand(false, (byte) -1);
				} else if (trefChannel == 1) {
					reply = connection.calInputChannelCommand(false, (byte) -2);
				} else {
					reply = connection.calDtInputsCommand(false, (byte) -1);
				}

				if (reply.get(2) == 1) {
					calibrationSuccess = true;
					return null;
				} else if (reply.get(2) == 2){
					calibrationSuccess = false;
					return null;
				}

				count--;
			} while (count > 0);

			calibrationSuccess = false;
			return null;
		}

		// Can access GUI elements once the thread has finished
		@Override
		protected void onPostExecute(Void result) {
			if (getActivity() == null) return;
			// Successful or failed operation message dialog
			busyDialog.dismissAllowingStateLoss();

			// onPostExecute runs on the UI thread after doInBackground returns, so the flag it
			// reads is the one the poll loop wrote last.
			if (calibrationSuccess) {
				broadcastStatus(getResources().getString(R.string.Cal_Success));
			} else {
				broadcastStatus(getResources().getString(R.string.Cal_Fail));
			}
		}

		@Override
		protected void onPreExecute() {
			// The dialog is not cancelable, so it stays up until onPostExecute dismisses it.
			// dismissAllowingStateLoss avoids an exception if the state has already been saved by
			// then.
			busyDialog = new BusyDialog2();
			busyDialog.setCancelable(false);
			busyDialog.show(fragmentManager, "dialogBusy");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
	                      Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_dtx33_calibration,
				container, false);

		connection = (ConnectionManager) getActivity().getApplication();
		if (connection.deviceProperties.get("DEVICE_NAME") != null)
			refreshViews(view);

		// INPUT channel select button detect touch. On release event fire up
		// a dialog listing the available input channels.
		view.findViewById(R.id.Input_Select_Button).setOnTouchListener(
			                            new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (handleTouchHighlight(v, event)) {
					v.performClick();

					// Start new activity with custom ListView dialog
					Intent intent = new Intent(ActivityMain.getAppContext(),
					                           ActivityCustomList.class);

					intent.putExtra("StringListId",
					                R.array.Input_Channel_Selection_DT);

					// The current index is passed so the list opens with it selected; it comes
					// back as "ReturnSelected".
					intent.putExtra("SelectedItem", inputChannel);

					intent.putExtra("Header", "Input Channel Options");

					// Request codes 0, 1 and 2 select the matching branch in onActivityResult(int, int, Intent);
					// change both places together.
					startActivityForResult(intent, 0);

					getActivity()
						.overridePendingTransition(R.anim.right_slide_in,
						                           R.anim.right_slide_out);
				}

				// Returning true consumes the whole gesture so the button's default handling never
				// runs; the click is raised explicitly through performClick on release.
				return true;
			}
		});

		// OUTPUT channel select button detect touch. On release event fire up
		// a dialog listing the available output channels.
		view.findViewById(R.id.Output_Select_Button).setOnTouchListener(
			                            new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (handleTouchHighlight(v, event)) {
					v.performClick();

					// Start new activity with custom ListView dialog
					Intent intent = new Intent(ActivityMain.getAppContext(),
					                           ActivityCustomList.class);

					intent.putExtra("StringListId",
					                R.array.Output_Channel_Selection);

					intent.putExtra("SelectedItem", outputChannel);

					intent.putExtra("Header", "Output Channel Options");

					startActivityForResult(intent, 1);

					getActivity()
						.overridePendingTransition(R.anim.right_slide_in,
						                           R.anim.right_slide_out);
				}

				return true;
			}
		});

		// TREF select button detect touch. On release event fire up
		// a dialog listing the available tref channels.
		view.findViewById(R.id.TREF_Select_Button).setOnTouchListener(
			                            new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (handleTouchHighlight(v, event)) {
					v.performClick();

					// Start new activity with custom ListView dialog
					Intent intent = new Intent(ActivityMain.getAppContext(),
					                           ActivityCustomList.class);

					intent.putExtra("StringListId",
					                R.array.TREF_Channel_Selection_DT);

					intent.putExtra("SelectedItem", trefChannel);

					intent.putExtra("Header", "TREF Channel Options");

					startActivityForResult(intent, 2);

					getActivity()
						.overridePendingTransition(R.anim.right_slide_in,
						                           R.anim.right_slide_out);
				}

				return true;
			}
		});

		// Current output value slider
		// Send new output value
		final SeekBar outputSlider =
			(SeekBar) view.findViewById(R.id.OutputSlider);

		outputSlider.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// While sliderBusy is set, progress changes are dropped. A write sets the flag and
				// a Runnable clears it 100 ms later, so at most one write goes out per 100 ms.
				if (!sliderBusy) {
					// Write the new output value to the connected unit
					if (outputChannel == 0) {
						// Output channel 0 writes to index 0. Any other value writes to index 1.
						calibrator.writeValue(0, outputSlider.getProgress());

						// Give the output update one initial 100ms timeout to 
						// fully complete.  The device will ignore all further
						// input until TX and RX buffers are empty
						sliderBusy = true;
					} else {
						calibrator.writeValue(1, outputSlider.getProgress());

						// Give the output update one initial 100ms timeout to 
						// fully complete.  The device will ignore all further
						// input until TX and RX buffers are empty
						sliderBusy = true;
					}

					// Clear the busy flag after 100ms timeout
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							sliderBusy = false;
						}
					}, 100);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Send the final position so a release inside the 100 ms window is not lost.
				if (outputChannel == 0) {
					calibrator.writeValue(0, outputSlider.getProgress());
				} else {
					calibrator.writeValue(1, outputSlider.getProgress());
				}
			}
		});

		// Coarse and fine adjustment of the output value using the arrow buttons
		// Mutes button click sounds
		view.findViewById(R.id.finePositive).setSoundEffectsEnabled(false);
		view.findViewById(R.id.fineNegative).setSoundEffectsEnabled(false);
		view.findViewById(R.id.coarsePositive).setSoundEffectsEnabled(false);
		view.findViewById(R.id.coarseNegative).setSoundEffectsEnabled(false);

		// OUTPUT MINUS arrow buttons...
		view.findViewById(R.id.coarseNegative).setOnTouchListener(
				                           new View.OnTouchListener() {
			// Update slider position and set new output value
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Haptic feedback
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					view.performHapticFeedback(
						HapticFeedbackConstants.KEYBOARD_TAP);

				// setProgress clamps to the slider's range and fires onProgressChanged when the
				// value changes, so the value written below is the clamped one. For example,
				// progress 10 minus 25 becomes 0.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Update slider position
					outputSlider.setProgress(outputSlider.getProgress() - 25);
					scheduleSliderRelease();

					// Write the new output value to the connected unit
					if (outputChannel == 0) {
						calibrator.writeValue(0, outputSlider.getProgress());

						// Give the output update one initial 100ms timeout to 
						// fully complete.  The device will ignore all further
						// input until TX and RX buffers are empty
						sliderBusy = true;
					} else {
						calibrator.writeValue(1, outputSlider.getProgress());

						// Give the output update one initial 100ms timeout to 
						// fully complete.  The device will ignore all further
						// input until TX and RX buffers are empty
						sliderBusy = true;
					}
				}

				// Returning false leaves the event to the button's own handling; its click sound
				// is muted above, and haptic feedback on touch down is used instead.
				return false;
			}
		});

		view.findViewById(R.id.fineNegative).setOnTouchListener(
				                           new View.OnTouchListener() {
			// Update slider position and set new output value
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Haptic feedback
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					view.performHapticFeedback(
						HapticFeedbackConstants.KEYBOARD_TAP);

				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Update slider position
					outputSlider.setProgress(outputSlider.getProgress() - 1);
					scheduleSliderRelease();

					// Write the new output value to the connected unit
					if (outputChannel == 0) {
						calibrator.writeValue(0, outputSlider.getProgress());

						// Give the output update one initial 100ms timeout to 
						// fully complete.  The device will ignore all further
						// input until TX and RX buffers are empty
						sliderBusy = true;
					} else {
						calibrator.writeValue(1, outputSlider.getProgress());

						// Give the output update one initial 100ms timeout to 
						// fully complete.  The device will ignore all further
						// input until TX and RX buffers are empty
						sliderBusy = true;
					}
				}

				return false;
			}
		});

		// OUTPUT PLUS arrow views...
		view.findViewById(R.id.coarsePositive).setOnTouchListener(
				                           new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Haptic feedback
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					view.performHapticFeedback(
						HapticFeedbackConstants.KEYBOARD_TAP);

				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Update slider position
					outputSlider.setProgress(outputSlider.getProgress() + 25);
					scheduleSliderRelease();

					// Write the new output value to the connected unit
					if (outputChannel == 0) {
						calibrator.writeValue(0, outputSlider.getProgress());

						// Give the output update one initial 100ms timeout to 
						// fully complete.  The device will ignore all further
						// input until TX and RX buffers are empty
						sliderBusy = true;
					} else {
						calibrator.writeValue(1, outputSlider.getProgress());

						// Give the output update one initial 100ms timeout to 
						// fully complete.  The device will ignore all further
						// input until TX and RX buffers are empty
						sliderBusy = true;
					}
				}

				return false;
			}
		});

		view.findViewById(R.id.finePositive).setOnTouchListener(
				                           new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Haptic feedback
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					view.performHapticFeedback(
						HapticFeedbackConstants.KEYBOARD_TAP);

				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Update slider position
					outputSlider.setProgress(outputSlider.getProgress() + 1);
					scheduleSliderRelease();

					// Write the new output value to the connected unit
					if (outputChannel == 0) {
						calibrator.writeValue(0, outputSlider.getProgress());

						// Give the output update one initial 100ms timeout to 
						// fully complete.  The device will ignore all further
						// input until TX and RX buffers are empty
						sliderBusy = true;
					} else {
						calibrator.writeValue(1, outputSlider.getProgress());

						// Give the output update one initial 100ms timeout to 
						// fully complete.  The device will ignore all further
						// input until TX and RX buffers are empty
						sliderBusy = true;
					}
				}

				return false;
			}
		});

		// Input channel zero
		View inputZeroButton = view
			.findViewById(R.id.Cal_Input_Zero);

		inputZeroButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ByteBuffer reply;

				// CJC is switched off and saved before the input calibration command, then
				// switched back on and saved once a reply arrives. It is re-enabled whatever the
				// reply status.
				connection.deviceProperties.put("CJC_CONTROL", (byte) 0);
				calibrator.saveConfig();

				// Channel 0 or 1 calibrates that channel alone. Any other value, 2 meaning both,
				// uses the both-inputs command. The flag is false here and true in the full-scale
				// handler.
				if (inputChannel == 0) {
					reply = connection.calInputChannelCommand(false, (byte) 0);
				} else if (inputChannel == 1) {
					reply = connection.calInputChannelCommand(false, (byte) 1);
				} else {
					//by default calibrate both channels at once
					reply = connection.calDtInputsCommand(false, (byte) 0);
				}

				// Byte order only affects multi-byte reads. The status check reads the single byte
				// at index 2, and only 1 counts as success.
				reply.order(ByteOrder.LITTLE_ENDIAN);

				//enable CJC after calibration
				connection.deviceProperties.put("CJC_CONTROL", (byte) 1);
				calibrator.saveConfig();

				// Twiddle bytes for little endian format
				reply.order(ByteOrder.LITTLE_ENDIAN);

				// Successful or failed operation message dialog
				if (reply.get(2) == (byte) 1) {
					broadcastStatus(getResources().getString(R.string.Cal_Success));
				} else {
					broadcastStatus(getResources().getString(R.string.Cal_Fail));
				}
			}
		});

		// Input channel full
		View inputFullButton = view
			.findViewById(R.id.Cal_Input_Full);

		inputFullButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ByteBuffer reply;

				connection.deviceProperties.put("CJC_CONTROL", (byte) 0);
				calibrator.saveConfig();

				if (inputChannel == 0) {
					reply = connection.calInputChannelCommand(true, (byte) 0);
				} else if (inputChannel == 1) {
					reply = connection.calInputChannelCommand(true, (byte) 1);
				} else {
					//by default calibrate both channels at once
					reply = connection.calDtInputsCommand(true, (byte) 0);
				}

				reply.order(ByteOrder.LITTLE_ENDIAN);

				//enable CJC after calibration
				connection.deviceProperties.put("CJC_CONTROL", (byte) 1);
				calibrator.saveConfig();

				// Twiddle bytes for little endian format
				reply.order(ByteOrder.LITTLE_ENDIAN);

				// Successful or failed operation message dialog
				if (reply.get(2) == (byte) 1) {
					broadcastStatus(getResources().getString(R.string.Cal_Success));
				} else {
					broadcastStatus(getResources().getString(R.string.Cal_Fail));
				}
			}
		});

		// Input CJC calibration
		View cjcButton = view
			.findViewById(R.id.Cal_Input_CJC);

		cjcButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ByteBuffer reply;

				// Unlike input calibration, CJC stays enabled for the CJC calibration itself.
				connection.deviceProperties.put("CJC_CONTROL", (byte) 1);
				calibrator.saveConfig();

				// Keep these command bytes in step with the polling loop in CalibrationWaitTask,
				// which sends the same request while waiting.
				if (trefChannel == 0) {
					reply = connection.calInputChannelCommand(false, (byte) -1);
				} else if (trefChannel == 1) {
					reply = connection.calInputChannelCommand(false, (byte) -2);
				} else {
					//by default calibrate both channels at once
					reply = connection.calDtInputsCommand(false, (byte) -1);
				}

				// Status 3 means the device accepted the CJC request but has not finished, so the
				// wait task takes over polling. Any other status fails at once; 1 is not treated
				// as success here.
				reply.order(ByteOrder.LITTLE_ENDIAN);

				// Successful or failed operation message dialog
				if (reply.get(2) == (byte) 3) {
					// Trigger calibration wait dialog
					new CalibrationWaitTask().execute();
				} else {
					broadcastStatus(getResources().getString(R.string.Cal_Fail));
				}
			}
		});

		// Output start value
		View outputZeroButton = view.findViewById(R.id.Cal_Output_Zero);

		outputZeroButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ByteBuffer reply;

				if (outputChannel == 0) {
					reply = connection.calOutputChannelCommand(false, (byte) 0);
					reply.order(ByteOrder.LITTLE_ENDIAN);

					// Successful or failed operation message dialog
					if (reply.get(2) == (byte) 1) {
						broadcastStatus(getResources()
							.getString(R.string.Cal_Success));
					} else {
						broadcastStatus(getResources()
							.getString(R.string.Cal_Fail));
					}
				} else {
					reply = connection.calOutputChannelCommand(false, (byte) 1);
					reply.order(ByteOrder.LITTLE_ENDIAN);

					// Successful or failed operation message dialog
					if (reply.get(2) == (byte) 1) {
						broadcastStatus(getResources()
							.getString(R.string.Cal_Success));
					} else {
						broadcastStatus(getResources()
							.getString(R.string.Cal_Fail));
					}
				}
			}
		});

		// Output scale value
		View outputFullButton = view.findViewById(R.id.Cal_Output_Full);

		outputFullButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ByteBuffer reply;

				if (outputChannel == 0) {
					reply = connection.calOutputChannelCommand(true, (byte) 0);
					reply.order(ByteOrder.LITTLE_ENDIAN);

					// Successful or failed operation message dialog
					if (reply.get(2) == (byte) 1) {
						broadcastStatus(getResources()
							.getString(R.string.Cal_Success));
					} else {
						broadcastStatus(getResources()
							.getString(R.string.Cal_Fail));
					}
				} else {
					reply = connection.calOutputChannelCommand(true, (byte) 1);
					reply.order(ByteOrder.LITTLE_ENDIAN);

					// Successful or failed operation message dialog
					if (reply.get(2) == (byte) 1) {
						broadcastStatus(getResources()
							.getString(R.string.Cal_Success));
					} else {
						broadcastStatus(getResources()
							.getString(R.string.Cal_Fail));
					}
				}
			}
		});

		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Did an intent return a result?
		if (resultCode == Activity.RESULT_OK)
		{
			// A missing extra yields channel 0. The value is narrowed through byte before being
			// stored.
			if (requestCode == 1) {
				// Recover data passed us by our helper activity. Returned extra
				// should be the selected channel index
				outputChannel = (byte) data.getIntExtra("ReturnSelected", 0);
				// refreshViews reapplies the operation-mode locks, so a selection from the list
				// can be forced back to 0 right after being chosen.
				refreshViews(getView());
			}

			if (requestCode == 0) {
				// Recover data passed us by our helper activity. Returned extra
				// should be the selected channel index
				inputChannel = (byte) data.getIntExtra("ReturnSelected", 0);
				refreshViews(getView());
			}

			if (requestCode == 2) {
				// Recover data passed us by our helper activity
				// Returned extra should be the selected channel index
				trefChannel = (byte) data.getIntExtra("ReturnSelected", 0);
				refreshViews(getView());
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Keep the container activity for its fragment manager
		host = (FragmentActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		hideKeyboard();
	}

	@Override
	public void onResume() {
		super.onResume();

		// If device properties have been cleared then navigate away from
		// this screen
		if (connection.deviceProperties.get("DEVICE_NAME") == null) {
			NavUtils.navigateUpFromSameTask(getActivity());
		} else {
			refreshViews(getView());
		}
	}
}
