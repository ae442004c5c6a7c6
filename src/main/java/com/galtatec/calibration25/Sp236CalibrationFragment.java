/*
 * Drives a connected device's calibration screen: it shows the input type and the source the user
 * must wire up, lets the user pick one of two output channels, and moves that channel's output
 * with a slider and step buttons. Input type and device name come from the deviceProperties map of
 * the Application cast to ConnectionManager in onCreate, so onCreate must run before onCreateView
 * or onResume. The slider and step buttons all send through the shared calibrator and use the
 * sliderBusy flag, which a delayed Handler post clears 100 ms later, to limit sends. The four
 * calibration-point buttons send a command through connectionManager and broadcast a success or
 * failure string based on the byte at index 2 of the reply. onResume navigates up when no
 * DEVICE_NAME is known and refreshes the labels otherwise.
 */
package com.galtatec.calibration25;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Sp236CalibrationFragment extends Fragment {
	
    /**
     * Static, so every instance of this fragment shares one converter; each send passes channel 0
     * or 1 and the slider's current progress.
     */
    public static final ScaleConverter calibrator = new ScaleConverter();
	/**
	 * Assigned in onCreate. onCreateView, onResume and the click handlers read it, so they depend
	 * on onCreate having run first.
	 */
	private ConnectionManager connectionManager;
	/**
	 * Index into the Input_Type_TTx36 array and the key of the switch in refreshLabels; it is
	 * overwritten from INPUT_TYPE on every refresh.
	 */
	private int inputType = 0;
	/**
	 * Value 0 selects output channel one and any other value selects channel two. It is set only
	 * from the list result in onActivityResult, and it indexes Output_Channel_Selection.
	 */
	private int outputChannel = 0;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the fragment; it only runs the delayed resets of sliderBusy.
	 */
	private final Handler handler = new Handler();
	/**
	 * True from a send until a posted reset runs. The slider listener reads it, and the slider
	 * listener and the four step buttons set it.
	 */
	private boolean sliderBusy = false;

	/**
	 * Clears sliderBusy after 100 ms on this fragment's Handler.
	 */
	private void scheduleSliderReset() {
		// Each call posts a separate Runnable. With two sends 60 ms apart, the first reset clears
		// the flag 40 ms after the second send.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				sliderBusy = false;
			}
		}, 100);
	}

	/**
	 * Uses the fragment view's window token, so getView() must be non-null. It is called from
	 * onActivityCreated, which runs after onCreateView has returned the view.
	 */
	private void hideKeyboard() {
		InputMethodManager imm;
		imm = (InputMethodManager) getActivity()
				.getSystemService(getActivity().INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}

	private void refreshLabels(View r) {
		// The stored value is cast to Byte and unboxed. If INPUT_TYPE is absent, unboxing throws
		// NullPointerException, and the value must be a valid index into the string array below.
		inputType = (Byte) connectionManager.deviceProperties.get("INPUT_TYPE");
		Resources res = getResources();
		String[] inputTypeOptions = res.getStringArray(R.array.Input_Type_TTx36);
		TextView inputTypeText = (TextView) r.findViewById(R.id.CalInputType);
		inputTypeText.setText(inputTypeOptions[inputType]);
		// Set up the zero and full calibration point text
		TextView zeroText = (TextView) r.findViewById(R.id.Cal_Input_Zero_TextView);
		TextView fullText = (TextView) r.findViewById(R.id.Cal_Input_Full_TextView);
		String zeroMessage, fullMessage;
		// For example, INPUT_TYPE 2 shows array entry 2 and the 4 mA zero and 20 mA full messages.
		// Any value outside 1 to 6, including 0, falls to the default 20 mA messages.
		switch (inputType) {
		case 1: // 0 to 20 mA input selected
			zeroMessage = "Connect a precise current of 0 milliamps to TB1 before starting calibration.";
			fullMessage = "Connect a precise current of 20 milliamps to TB1 before starting calibration.";
			break;
		case 2: // 4 to 20 mA input selected
			zeroMessage = "Connect a precise current of 4 milliamps to TB1 before starting calibration.";
			fullMessage = "Connect a precise current of 20 milliamps to TB1 before starting calibration.";
			break;
		// Uses the same 0 mA zero point as case 1, but its full point is 11.17 mA.
		case 3:
			zeroMessage = "Connect a precise current of 0 milliamps to TB1 before starting calibration.";
			fullMessage = "Connect a precise current of 11.17 milliamps to TB1 before starting calibration.";
			break;
		case 4: // -1 to 1 mA input selected
			zeroMessage = "Connect a precise current of \u22121 milliamp to TB1 before starting calibration.";
			fullMessage = "Connect a precise current of 1 milliamp to TB1 before starting calibration.";
			break;
		// Voltage types point the user to TB2, while every current type uses TB1.
		case 5: // -500 to 500 mV input selected
			zeroMessage = "Connect a precise voltage of \u2212500 millivolts to TB2 before starting calibration.";
			fullMessage = "Connect a precise voltage of 500 millivolts to TB2 before starting calibration.";
			break;
		case 6: // 0 to 500 mV input selected
			zeroMessage = "Connect a precise voltage of 0 millivolts to TB2 before starting calibration.";
			fullMessage = "Connect a precise voltage of 500 millivolts to TB2 before starting calibration.";
			break;
		default:
			zeroMessage = "Connect a precise current of \u221220 milliamps to TB1 before starting calibration.";
			fullMessage = "Connect a precise current of 20 milliamps to TB1 before starting calibration.";
			break;
		}
		zeroText.setText(zeroMessage);
		fullText.setText(fullMessage);
		// Set up the output channel text
		String[] outputChannelOptions = res.getStringArray(R.array.Output_Channel_Selection);
		TextView outputSelectedText = (TextView) r.findViewById(R.id.Output_Select_TextView);
		// The list activity uses the same array, so the index it returns picks the matching label
		// here.
		outputSelectedText.setText(outputChannelOptions[outputChannel]);
	}

	/**
	 * Returns true only for an up event that is released inside the view's bounds. The Rect uses
	 * the view's coordinates in its parent, and the event coordinates are relative to the view, so
	 * getLeft and getTop are added to both. For example, with left 100 and width 200, a release at
	 * x 50 tests 150, which is inside. A release at x -10 tests 90, which is outside, so no click
	 * happens.
	 */
	private boolean highlightOnTouch(View v, MotionEvent event) {
		boolean performedClick = false;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			v.setBackgroundColor(0xFF33CCFF);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			v.setBackgroundColor(0xFFFFFFFF); // White
			Rect r = new Rect(v.getLeft(), v.getTop(), v.getRight(), v
					.getBottom());

			if (r.contains(v.getLeft() + (int) event.getX(), v.getTop()
					+ (int) event.getY())) {
				performedClick = true;
			}
			break;
		// Dragging out of the bounds clears the highlight, but dragging back in does not restore
		// it.
		case MotionEvent.ACTION_MOVE:
			r = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

			if (!r.contains(v.getLeft() + (int) event.getX(), v.getTop()
					+ (int) event.getY())) {
				v.setBackgroundColor(0xFFFFFFFF); // White
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			v.setBackgroundColor(0xFFFFFFFF); // White
			break;
		}
		return (performedClick);
	}

	/**
	 * The message goes out as extra "STATUS" on action "com.galtatec.intent.STATUS" to whatever
	 * receivers are registered.
	 */
	private void broadcastStatus(String statusMessage) {
		Intent statusIntent = new Intent("com.galtatec.intent.STATUS");
		statusIntent.putExtra("STATUS", statusMessage);
		getActivity().sendBroadcast(statusIntent);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View r = inflater.inflate(R.layout.fragment_sp236_calibration,
				container, false);
		// Without a DEVICE_NAME the labels keep their layout text, and onResume then navigates up.
		if (connectionManager.deviceProperties.get("DEVICE_NAME") != null)
			refreshLabels(r);
		// Set handler for when touched the output channel
		r.findViewById(R.id.Output_Select_Button).setOnTouchListener(
				new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (highlightOnTouch(v, event)) {
							// performClick runs any click listener on the button and sends the
							// accessibility click event before the list opens.
							v.performClick();
							Intent outputListIntent  = new Intent(
									ActivityMain.getAppContext(),
									ActivityCustomList.class);
							// ActivityCustomList receives the array resource id, the current index
							// and a header, and returns its choice as ReturnSelected.
							outputListIntent.putExtra("StringListId", R.array.Output_Channel_Selection);
							outputListIntent.putExtra("SelectedItem", outputChannel);
							outputListIntent.putExtra("Header", "Output Channel Options");
							// Request code 0 is matched in onActivityResult(int, int, Intent).
							startActivityForResult(outputListIntent, 0);
							getActivity().overridePendingTransition(R.anim.right_slide_in,
									R.anim.right_slide_out);
						}
						// Returning true consumes every event, so the list opens only through the
						// check above.
						return (true);
					}
				});
		// Set handlers for the slider controls
		final SeekBar outputSlider = (SeekBar) r.findViewById(R.id.OutputSlider);
		outputSlider
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekbar,
							final int progress, boolean fromUser) {
								// This throttles the slider. At most one command goes out per 100
								// ms, and progress changes that arrive while sliderBusy is true
								// are dropped rather than queued, so the device can hold an
								// earlier value than the slider shows until the touch ends.
								if (!sliderBusy){
                                    // The send reads getProgress() rather than the progress
                                    // argument. The two values match here because the listener
                                    // runs after the progress is set.
                                    if (outputChannel == 0) {
										// output channel one selected
										calibrator.sendCommand(0,outputSlider.getProgress());
										sliderBusy = true;
									} else {
										// output channel two selected
										calibrator.sendCommand(1,outputSlider.getProgress());
										sliderBusy = true;
									}
									// Does the same as scheduleSliderReset: the flag clears 100 ms
									// after this send.
									handler.postDelayed(new Runnable(){
										@Override
										public void run() {
											sliderBusy = false;
										}
									}, 100);
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar slider) {
							}

							@Override
							public void onStopTrackingTouch(SeekBar slider) {
								// Sends on release whatever sliderBusy is, so the device ends at
								// the slider's final position even if intermediate changes were
								// dropped.
								calibrator.sendCommand(outputChannel == 0 ? 0 : 1, outputSlider.getProgress());
							}
						});
		// Click sounds are turned off on the four step buttons, and each gives a haptic tap on
		// touch down instead.
		r.findViewById(R.id.finePositive).setSoundEffectsEnabled(false);
		r.findViewById(R.id.fineNegative).setSoundEffectsEnabled(false);
		r.findViewById(R.id.coarsePositive).setSoundEffectsEnabled(false);
		r.findViewById(R.id.coarseNegative).setSoundEffectsEnabled(false);
		// Coarse steps move the slider by 25, and fine steps move it by 1.
		r.findViewById(R.id.coarseNegative).setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// The action is compared unmasked, so only single-pointer down and up
						// events match.
						if (event.getAction() == MotionEvent.ACTION_DOWN)
							v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
						if (event.getAction() == MotionEvent.ACTION_UP) {
							// setProgress fires onProgressChanged, which sends if sliderBusy is
							// false, so one release can send the same value twice. SeekBar clamps
							// progress to the range 0 to max, so a step past either end sends the
							// clamped value.
							outputSlider.setProgress(outputSlider
									.getProgress()
									- 25);
							scheduleSliderReset();
							// This send does not check sliderBusy, so a button release always
							// reaches the device. Setting the flag holds back slider changes until
							// the reset posted above clears it.
							if (outputChannel == 0) {
								// output channel one selected
                                calibrator.sendCommand(0,outputSlider.getProgress());
                                sliderBusy = true;
							} else {
								// output channel two selected
                                calibrator.sendCommand(1,outputSlider.getProgress());
                                sliderBusy = true;
							}
						}
						// Returning false leaves the event unconsumed, so the button's own press
						// handling still runs.
						return false;
					}
				});
		r.findViewById(R.id.fineNegative).setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN)
							v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
						if (event.getAction() == MotionEvent.ACTION_UP) {
							outputSlider.setProgress(outputSlider
									.getProgress()
									- 1);
							scheduleSliderReset();
							if (outputChannel == 0) {
								// output channel one selected
                                calibrator.sendCommand(0,outputSlider.getProgress());
                                sliderBusy = true;
							} else {
								// output channel two selected
                                calibrator.sendCommand(1,outputSlider.getProgress());
                                sliderBusy = true;
							}
						}
						return false;
					}
				});
		r.findViewById(R.id.coarsePositive).setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN)
							v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
						if (event.getAction() == MotionEvent.ACTION_UP) {
							outputSlider.setProgress(outputSlider
									.getProgress()
									+ 25);
							scheduleSliderReset();
							if (outputChannel == 0) {
								// output channel one selected
                                calibrator.sendCommand(0,outputSlider.getProgress());
                                sliderBusy = true;
							} else {
								// output channel two selected
                                calibrator.sendCommand(1,outputSlider.getProgress());
                                sliderBusy = true;
							}
						}
						return false;
					}
				});
		r.findViewById(R.id.finePositive).setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN)
							v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
						if (event.getAction() == MotionEvent.ACTION_UP) {
							outputSlider.setProgress(outputSlider
									.getProgress()
									+ 1);
							scheduleSliderReset();
							if (outputChannel == 0) {
								// output channel one selected
                                calibrator.sendCommand(0,outputSlider.getProgress());
                                sliderBusy = true;
							} else {
								// output channel two selected
                                calibrator.sendCommand(1,outputSlider.getProgress());
                                sliderBusy = true;
							}
						}
						return false;
					}
				});
		
		// Set handlers for calibration points
		r.findViewById(R.id.Cal_Input_Zero).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// False selects the zero point and true selects the full point; the
						// Cal_Input_Full handler passes true.
						ByteBuffer response = connectionManager.calInputStateCommand(false);
						response.order(ByteOrder.LITTLE_ENDIAN);
						// Reads the absolute index 2, which is independent of byte order and
						// buffer position. The value 1 means success, and every other value
						// reports failure.
						byte calStatus = response.get(2);
						if (calStatus == 1) {
							broadcastStatus(getResources().getString(
									R.string.Cal_Success));
						} else {
							broadcastStatus(getResources().getString(
									R.string.Cal_Fail));
						}
					}
				});
		r.findViewById(R.id.Cal_Input_Full).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ByteBuffer response = connectionManager.calInputStateCommand(true);
						response.order(ByteOrder.LITTLE_ENDIAN);
						byte calStatus = response.get(2);
						if (calStatus == 1) {
							broadcastStatus(getResources().getString(
									R.string.Cal_Success));
						} else {
							broadcastStatus(getResources().getString(
									R.string.Cal_Fail));
						}
					}
				});
		r.findViewById(R.id.Cal_Output_Zero).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Channel one sends byte 0 and channel two sends byte 1. The two branches
						// are otherwise identical, including the success check on index 2.
						if (outputChannel == 0) {
							ByteBuffer response = connectionManager.calOutputChannelCommand(false, (byte) 0);
							response.order(ByteOrder.LITTLE_ENDIAN);
							byte calStatus = response.get(2);
							if (calStatus == 1) {
								broadcastStatus(getResources().getString(
										R.string.Cal_Success));
							} else {
								broadcastStatus(getResources().getString(
										R.string.Cal_Fail));
							}
						} else {
							ByteBuffer response = connectionManager.calOutputChannelCommand(false, (byte) 1);
							response.order(ByteOrder.LITTLE_ENDIAN);
							byte calStatus = response.get(2);
							if (calStatus == 1) {
								broadcastStatus(getResources().getString(
										R.string.Cal_Success));
							} else {
								broadcastStatus(getResources().getString(
										R.string.Cal_Fail));
							}
						}
					}
				});
		r.findViewById(R.id.Cal_Output_Full).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// This handler matches the zero handler except that it passes true, which
						// requests the full-scale point.
						if (outputChannel == 0) {
							ByteBuffer response = connectionManager.calOutputChannelCommand(true, (byte) 0);
							response.order(ByteOrder.LITTLE_ENDIAN);
							byte calStatus = response.get(2);
							if (calStatus == 1) {
								broadcastStatus(getResources().getString(
										R.string.Cal_Success));
							} else {
								broadcastStatus(getResources().getString(
										R.string.Cal_Fail));
							}
						} else {
							ByteBuffer response = connectionManager.calOutputChannelCommand(true, (byte) 1);
							response.order(ByteOrder.LITTLE_ENDIAN);
							byte calStatus = response.get(2);
							if (calStatus == 1) {
								broadcastStatus(getResources().getString(
										R.string.Cal_Success));
							} else {
								broadcastStatus(getResources().getString(
										R.string.Cal_Fail));
							}
						}
					}
				});
		return (r);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed result leaves outputChannel and the labels unchanged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 0:
				// Return code from output channel option activity
				outputChannel = (byte) data.getIntExtra("ReturnSelected", 0);
				// Re-reads INPUT_TYPE and redraws all labels, not only the output channel text.
				refreshLabels(getView());
				break;
			}
		}
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Declares that this fragment takes part in the options menu.
		setHasOptionsMenu(true);
		// The Application must be a ConnectionManager, otherwise this cast throws
		// ClassCastException.
		connectionManager = (ConnectionManager) getActivity().getApplication();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Hides any soft keyboard left open by the previous screen once the view exists.
		hideKeyboard();
	}

	@Override
	public void onResume() {
		super.onResume();
        Object deviceName = connectionManager.deviceProperties.get("DEVICE_NAME");
        // Labels are refreshed only when DEVICE_NAME is present. Otherwise NavUtils.navigateUpFromSameTask is called with getActivity()
        // and refreshLabels is skipped.
        if (deviceName == null) {
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            // Refreshing here picks up any change to INPUT_TYPE made while the fragment was
            // paused.
            refreshLabels(getView());
        }
	}
}
