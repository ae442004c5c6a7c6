/*
 * Runs a calibration screen that fills instruction labels from the input type, output type and
 * carrier flag in the connection manager's device properties, and sends calibration commands and
 * output levels to the device. A calibration button click calls a connection manager command and
 * arms a 1500 ms timeout, which broadcasts an error status unless a DATAUPDATE broadcast arrives
 * first. The receiver, registered only while resumed, parses each reply with the shared protocol
 * object: type 0 redraws the labels, and types 5 and 6 become a status broadcast. The output
 * slider and four step buttons send levels through setOutputLevel. onCreate must run before
 * onCreateView, because it fetches the connection manager that the view code reads.
 */
package com.galtatec.accessory3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ConnectionManager;

public class Ub31CalibrationFragment extends Fragment {
	
	/**
	 * Static, so every instance of this fragment shares it; outgoing output levels and incoming
	 * reply parsing both go through it.
	 */
	public final static ConfigProtocol protocol = new ConfigProtocol();
	
	/**
	 * Null until onCreate takes it from the application object; every other method reads
	 * deviceProperties or sends commands through it.
	 */
	private ConnectionManager connectionManager;
	
	/**
	 * Used as direct indexes into the input and output name arrays; set from device properties in
	 * populateViews.
	 */
	private int inputType = 0;
	private int outputType = 0;
	
	/**
	 * When true, the output label and output instructions use the 0-5V variants whatever
	 * outputType holds.
	 */
	private boolean carrierAttached = false;

	/**
	 * Bound to the looper of the thread that constructs the fragment; it carries both the reply
	 * timeout and the slider throttle release.
	 */
	private final Handler handler = new Handler();
	/**
	 * Stays true for 100 ms after a slider value is sent, so a drag sends at most one value per
	 * 100 ms. A move in between is sent when the 100 ms are over.
	 */
	private boolean sliderThrottled = false;
	
	/**
	 * The receiver and each calibration click remove it before anything else, so at most one
	 * timeout is pending at a time.
	 */
	Runnable timeoutRunnable = new Runnable() {

		@Override
		public void run() {
			broadcastStatus(getString(R.string.Error));
		}
	};
	
	/**
	 * Needs both the activity and the fragment's view, so it can only run after onCreateView has
	 * returned the root view.
	 */
	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getActivity().
				getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}
	
	/**
	 * The casts require INPUT_TYPE and OUTPUT_TYPE to be stored as Byte and CARRIER_ATTACHED as
	 * Boolean; a missing key makes the unboxing throw a NullPointerException.
	 */
	private void populateViews(View rootView) {
		inputType = 
				(Byte) connectionManager.deviceProperties.get("INPUT_TYPE");
		outputType = 
				(Byte) connectionManager.deviceProperties.get("OUTPUT_TYPE");
		carrierAttached = 
				(Boolean) connectionManager.deviceProperties.get("CARRIER_ATTACHED");
		
		Resources res = getResources();
		// inputType indexes this array directly, so it must be below the array's length.
		String[] inputArray = res.getStringArray(R.array.Input_Type_uB47);
		((TextView) rootView.findViewById(R.id.CalInputType)).setText(inputArray[inputType]);
		
		String[] outputArray = res.getStringArray(R.array.Output_Type_UB);
		String outputString;
		TextView outputTypeTextView = (TextView) rootView.findViewById(R.id.CalOutputType);
		// With a carrier attached, the label is fixed to 0-5V and outputArray is not indexed at
		// all.
		if(!carrierAttached) {
			outputString = outputArray[outputType];
		}
		else {
			outputString = "0-5V";
		}
		outputTypeTextView.setText(outputString);
		
		
		TextView inputZeroTextView = (TextView) rootView.findViewById(R.id.Cal_Input_Zero_TextView);
		TextView inputFullTextView = (TextView) rootView.findViewById(R.id.Cal_Input_Full_TextView);
		TextView outputZeroTextView = (TextView) rootView.findViewById(R.id.Cal_Output_Zero_TextView);
		TextView outputFullTextView = (TextView) rootView.findViewById(R.id.Cal_Output_Full_TextView);
		TextView outputNoteTextView = (TextView) rootView.findViewById(R.id.CalOutputNote);
		
		
		// Starting empty means an inputType outside 0 to 5 leaves both input instructions blank,
		// not holding text from an earlier call.
		String inputZeroText = "";
		String inputFullText = "";
		String outputZeroText;
		String outputFullText;
		String outputNoteText;
		
		
		// change the text of the input calibration instructions depending on input type.
		switch(inputType) {
		// Every case uses 0.0 millivolts for the zero point; only the full-scale voltage differs
		// by input type.
		case 0:
			inputZeroText = "Connect a precise voltage of 0.0 millivolts to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
			inputFullText = "Connect a precise voltage of 39.132 millivolts to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
			break;
		case 1:
			inputZeroText = "Connect a precise voltage of 0.0 millivolts to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
			inputFullText = "Connect a precise voltage of 52.410 millivolts to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
			break;
		case 2:
			inputZeroText = "Connect a precise voltage of 0.0 millivolts to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
			inputFullText = "Connect a precise voltage of 20.255 millivolts to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
			break;
		case 3:
			inputZeroText = "Connect a precise voltage of 0.0 millivolts to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
			inputFullText = "Connect a precise voltage of 20.222 millivolts to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
			break;
		case 4:
			inputZeroText = "Connect a precise voltage of 0.0 millivolts to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
			inputFullText = "Connect a precise voltage of 17.947 millivolts to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
			break;
		case 5:
			inputZeroText = "Connect a precise voltage of 0.0 millivolts to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
			inputFullText = "Connect a precise voltage of 72.603 millivolts to the +/\u2212 Field (Fxx) terminal block before starting calibration.";
			break;
		}
		inputZeroTextView.setText(inputZeroText);
		inputFullTextView.setText(inputFullText);
		
		// Change the text for output calibration instructions depending on the output type
		// and on whether a carrier is attached.
		if(!carrierAttached) {
			// Only output type 0 uses the plain ZERO instruction; every other value falls to the
			// _0V text, which is also used whenever a carrier is attached.
			switch(outputType) {
			case 0x00:
				outputZeroText = res.getString(R.string.Cal_Adj_Output_Text_ZERO);
				outputFullText = res.getString(R.string.Cal_Adj_Output_Text_FULL);
				break;
				
			default:
				outputZeroText = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
				outputFullText = res.getString(R.string.Cal_Adj_Output_Text_FULL);
				break;
			}
			outputNoteText = res.getString(R.string.Cal_Output_Note_NoCarrier);
		}
		else {
			outputZeroText = res.getString(R.string.Cal_Adj_Output_Text_ZERO_0V);
			outputFullText = res.getString(R.string.Cal_Adj_Output_Text_FULL);
			outputNoteText = res.getString(R.string.Cal_Output_Note_Carrier);
		}
		outputZeroTextView.setText(outputZeroText);
		outputFullTextView.setText(outputFullText);
		outputNoteTextView.setText(outputNoteText);
	}
	
	/**
	 * Any DATAUPDATE cancels the pending timeout before parsing, so even a reply of an unrelated
	 * type stops the error status.
	 */
	BroadcastReceiver dataReceiver = new BroadcastReceiver() {
		
		public void onReceive(Context context, Intent intent) {
            if ("com.galtatec.intent.DATAUPDATE".equals(intent.getAction())) {
            	handler.removeCallbacks(timeoutRunnable);
            	// The VALUE extra holds the raw reply bytes, which the protocol turns into a type
            	// and value pair.
            	ConfigResponse response = protocol.parseConfig(intent.getByteArrayExtra("VALUE"));
            	switch(response.getType()) {
            	case 0:
            		// Redraws from device properties into the current view, not the view passed to
            		// onCreateView.
            		populateViews(getView());
            		break;
            	// Types 5 and 6 share one mapping: value 1 reports success, 2 reports failure, and
            	// any other value, such as 0 or 3, reports out of range. Any other type is ignored
            	// after the timeout is cancelled.
            	case 5:
            	case 6:
            		if(response.getValue() == 0x01) {
            			broadcastStatus(getString(R.string.Cal_Success));
            		}
            		else if(response.getValue() == 0x02) {
            			broadcastStatus(getString(R.string.Cal_Fail));
            		}
            		else {
            			broadcastStatus("Calibration Out of Range!");
            		}
            	}
            }
        }
    };
	
	/**
	 * Reports through a STATUS broadcast carrying the text in the STATUS extra instead of updating
	 * views; it dereferences getActivity, so the fragment must be attached.
	 */
	private void broadcastStatus(String status) {
		
		Intent intent = new Intent("com.galtatec.intent.STATUS");
		intent.putExtra("STATUS", status);
		getActivity().sendBroadcast(intent);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_ub31_calibration, container, false);

		// DEVICE_NAME is the check that device properties are loaded; without it the labels keep
		// their inflated text, and onResume then navigates up.
		if(connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
			populateViews(rootView);
		}
		
		final SeekBar outputSlider = (SeekBar) rootView.findViewById(R.id.OutputSlider);
		outputSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {	
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Example: progress changes to 10, 11 and 12 within 100 ms; 10 is sent at once, 11
				// and 12 are skipped, and when the delay ends the slider reads 12, which differs
				// from 10, so 12 is sent. This also runs for programmatic setProgress calls, since
				// fromUser is not checked.
				if(!sliderThrottled) {
					// Captured so the delayed check can tell whether the slider moved after this
					// value was sent.
					final int sent = outputSlider.getProgress();
					protocol.setOutputLevel(true, sent);
					sliderThrottled = true;
					
					// allow the next slider update after a short delay
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							// Clearing the flag here means the trailing send below does not start
							// a new 100 ms window.
							sliderThrottled = false;
							if(outputSlider.getProgress() != sent) {
								protocol.setOutputLevel(true, outputSlider.getProgress());
							}
						}
					}, 100L);
				}
			}
		});
		
		// These buttons give haptic feedback on press instead of the click sound switched off
		// here.
		rootView.findViewById(R.id.finePositive).setSoundEffectsEnabled(false);
		rootView.findViewById(R.id.fineNegative).setSoundEffectsEnabled(false);
		rootView.findViewById(R.id.coarsePositive).setSoundEffectsEnabled(false);
		rootView.findViewById(R.id.coarseNegative).setSoundEffectsEnabled(false);
		
		
		// Coarse buttons step by 25 and fine buttons by 1, sending on release; SeekBar clamps
		// setProgress to its range and the level is read back afterwards, so coarse minus at 10
		// gives 10 − 25 = −15, clamped and sent as 0.
		rootView.findViewById(R.id.coarseNegative).setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_PRESS);
				}
				if(event.getAction() == MotionEvent.ACTION_UP) {
					outputSlider.setProgress(outputSlider.getProgress() - 25);
					protocol.setOutputLevel(true, outputSlider.getProgress());
				}
				// Returning false leaves the event unconsumed, so the view's own touch handling
				// still runs.
				return false;
			}
		});
		rootView.findViewById(R.id.fineNegative).setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_PRESS);
				}
				if(event.getAction() == MotionEvent.ACTION_UP) {
					outputSlider.setProgress(outputSlider.getProgress() - 1);
					protocol.setOutputLevel(true, outputSlider.getProgress());
				}
				return false;
			}
		});
		rootView.findViewById(R.id.coarsePositive).setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_PRESS);
					
				}
				if(event.getAction() == MotionEvent.ACTION_UP) {
					outputSlider.setProgress(outputSlider.getProgress() + 25);
					protocol.setOutputLevel(true, outputSlider.getProgress());
				}
				return false;
			}
		});
		rootView.findViewById(R.id.finePositive).setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_PRESS);
				}
				if(event.getAction() == MotionEvent.ACTION_UP) {
					outputSlider.setProgress(outputSlider.getProgress() + 1);
					protocol.setOutputLevel(true, outputSlider.getProgress());
				}
				return false;
			}
		});
		
		// Input zero sends calInputStateCommand(false) and input full sends true; removing before
		// posting restarts the 1500 ms window on each click.
		rootView.findViewById(R.id.Cal_Input_Zero).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				connectionManager.calInputStateCommand(false);
				handler.removeCallbacks(timeoutRunnable);
				handler.postDelayed(timeoutRunnable, 1500);
			}
		});
		rootView.findViewById(R.id.Cal_Input_Full).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				connectionManager.calInputStateCommand(true);
				handler.removeCallbacks(timeoutRunnable);
				handler.postDelayed(timeoutRunnable, 1500);
			}
		});
		// Output zero and full follow the same pattern through calOutputStateCommand.
		rootView.findViewById(R.id.Cal_Output_Zero).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				connectionManager.calOutputStateCommand(false);
				handler.removeCallbacks(timeoutRunnable);
				handler.postDelayed(timeoutRunnable, 1500);
			}
		});
		rootView.findViewById(R.id.Cal_Output_Full).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				connectionManager.calOutputStateCommand(true);
				handler.removeCallbacks(timeoutRunnable);
				handler.postDelayed(timeoutRunnable, 1500);
			}
		});
		
		return rootView;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Casts the application object, so the app's Application class must be a
        // ConnectionManager.
        connectionManager = (ConnectionManager) getActivity().getApplication();
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs here rather than in onCreate because hideKeyboard needs getView, which exists only
		// after onCreateView.
		hideKeyboard();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so replies are handled only while the fragment is
		// resumed.
		getActivity().registerReceiver(dataReceiver, new IntentFilter("com.galtatec.intent.DATAUPDATE"));

		// Without DEVICE_NAME the labels are not redrawn, and NavUtils.navigateUpFromSameTask is called with the activity
		// instead.
		if(connectionManager.deviceProperties.get("DEVICE_NAME") == null) {
			NavUtils.navigateUpFromSameTask(getActivity());
		}
		else {
			// Runs again after onCreateView so the labels show device properties that changed
			// while the fragment was paused.
			populateViews(getView());
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(dataReceiver);
		
	}
	
	@Override
	public void onDestroy() {
		// Removes a pending timeout so no error status is broadcast after the fragment is
		// destroyed.
		handler.removeCallbacks(timeoutRunnable);
		super.onDestroy();
	}
	
}
