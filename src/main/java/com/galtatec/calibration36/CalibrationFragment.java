/*
 * Drives a two-step output calibration screen. Each of two buttons drives the device output to a
 * fixed starting word and opens a CalibrationDialog. When the user enters a value, it writes a
 * corrected word computed from that value, calls the device's calibration command and broadcasts
 * success or failure. Dismissing the dialog always resets the output command and hides the
 * keyboard. The ConnectionManager taken from the application in onCreate supplies both the device
 * commands and the deviceProperties map, and onResume leaves the screen when DEVICE_NAME is
 * missing.
 */
package com.galtatec.calibration36;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.CalibrationDialog;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CalibrationFragment extends Fragment {
	private ConnectionManager connection;
	/**
	 * Step indexes passed to calibrationWord and CalibrationDialog: odd values select the
	 * full-scale end, even values the zero end, and values below zeroHigh select the uncorrected
	 * starting word.
	 */
	private final int zeroLow = 0;
	private final int fullLow = 1;
	private final int zeroHigh = 2;
	private final int fullHigh = 3;
	private final int defaultIndex = 0;
	/**
	 * Index into the Output_Type string array, refreshed by showOutputType and passed to each
	 * dialog the buttons open.
	 */
	private int outputType = 0;

    /**
     * Builds the 16-bit output word for a step. Steps 0 and 1 ignore the voltage and return the
     * base word: 10922 for zero and 54612 for full scale, from integer division of 0xFFFF. Steps 2
     * and 3 subtract the entered voltage, scaled at 65535 counts per 24 V, from twice the base
     * word, then clamp the result to 0..0xFFFF. Example: fullHigh with 20.0 gives 109224 −
     * round(54612.5) = 109224 − 54613 = 54611.
     */
    private int calibrationWord(double voltage, int index) {
        int word;
        int max = 0xFFFF;
        int min10V = 0xFFFF/6;
        //set min output based on range
        boolean odd = (index & 1) == 1;
        int minOut = (odd) ? (0xFFFF*5/6) : min10V;

        if (index < zeroHigh) {
            word = minOut;
        }
        else {
            //direct conversion: 16-bit conversion / 24 volts
            word = (int) (minOut * 2 - Math.round((voltage * 65535.0)/24.0));

            //limit to 0 to 0xFFFF
            if (word > max) {
                word = max;
            }
            if (word < 0) word = 0;
        }
        return word;
    }

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the window token of the fragment's view, so it can only run once onCreateView has
		// returned that view.
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}
	
	private void showOutputType(View v) {
		// Reads the type from the shared map on each call, so the label and the outputType handed
		// to later dialogs follow the current device.
		outputType = (short) connection.deviceProperties.get("OUTPUT_TYPE");
		String[] outputTypes = getResources().getStringArray(R.array.Output_Type);
		TextView outputTypeLabel = (TextView) v.findViewById(R.id.CalOutputType);
		outputTypeLabel.setText(outputTypes[outputType]);		
	}	
	
	private void broadcastStatus(String status) {
		Intent intent = new Intent("com.galtatec.intent.STATUS");
		intent.putExtra("STATUS", status);
		// The outcome reaches other components only through this broadcast action, with the text
		// in the STATUS extra; the fragment itself shows nothing.
		getActivity().sendBroadcast(intent);
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_ttx39_calibration, container, false);

		// The label is filled only when a device is known; onResume repeats this check and leaves
		// the screen otherwise.
		if (connection.deviceProperties.get("DEVICE_NAME") != null) {
			showOutputType(v);
		}
		
		//Configure calibrate button listeners
		View calZeroButton = v.findViewById(R.id.Cal_Output_Zero);
		// The output is set to the zero starting word before the dialog opens, so the device
		// already holds that level while the dialog waits for a value.
		calZeroButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//Write the zero calibration word, then show dialog box.
				connection.writeOutputCommand(true, calibrationWord(0.0, zeroLow));
				
				//Launch calibration zero dialog
				CalibrationDialog dialog = new CalibrationDialog(getActivity(), zeroLow, outputType);

				//Send zero calibration value once it is entered
				dialog.setOnValueSetListener(new CalibrationDialog.OnValueSetListener() {
					@Override
					public void onValueSet(Float value) {
						// The entered value becomes the voltage for the zeroHigh word, which
						// replaces the starting word; only after that write is
						// calOutputStateCommand called, with false for this zero step.
						connection.writeOutputCommand(true, calibrationWord(value, zeroHigh));
							ByteBuffer results = connection.calOutputStateCommand(false);
							results.order(ByteOrder.LITTLE_ENDIAN);
							// Byte 2 of the reply decides the status: exactly 1 counts as success,
							// anything else as failure. It is a single byte, so the byte order set
							// above does not change it.
							if (results.get(2) == 1) {
								broadcastStatus(getResources().getString(R.string.Cal_Success));
							} else {
								broadcastStatus(getResources().getString(R.string.Cal_Fail));
							}
					}
				});

				//hide virtual keyboard and release output
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Runs however the dialog closes, so the output command is reset with
						// false and 0 even when no value was entered.
						connection.writeOutputCommand(false, 0);
						hideKeyboard();
					}
				});
				
				//show dialog box
				dialog.show();
			}

		});

		View calFullButton = v.findViewById(R.id.Cal_Output_Full);
		calFullButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//Write the full scale calibration word, then show dialog box.
				connection.writeOutputCommand(true, calibrationWord(0.0, fullLow));
				
				//Launch calibration full dialog
				CalibrationDialog dialog = new CalibrationDialog(getActivity(), fullLow, outputType);
				
				//Send full calibration value once it is entered
				dialog.setOnValueSetListener(new CalibrationDialog.OnValueSetListener() {
					@Override
					public void onValueSet(Float value) {
						// Same sequence as the zero button, but with the full-scale indexes and
						// calOutputStateCommand(true).
						connection.writeOutputCommand(true, calibrationWord(value, fullHigh));
							
							ByteBuffer results = connection.calOutputStateCommand(true);
							results.order(ByteOrder.LITTLE_ENDIAN);
							if (results.get(2) == 1) {
								broadcastStatus(getResources().getString(R.string.Cal_Success));
							} else {
								broadcastStatus(getResources().getString(R.string.Cal_Fail));
							}
					}
				});
				
				//hide virtual keyboard and release output
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						connection.writeOutputCommand(false, 0);
						hideKeyboard();
					}
				});
				
				//show dialog box
				dialog.show();
			}

		});
        
        return v;
	}

	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Set here because onCreateView, onResume and every listener use connection, and onCreate
		// runs before all of them.
		connection = (ConnectionManager) getActivity().getApplication();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		//Stop keyboard from popping up automatically
        hideKeyboard();
	}

	@Override
	public void onResume() {
		super.onResume();
		//no device connected
		if (connection.deviceProperties.get("DEVICE_NAME")==null) {
			// Without a connected device, the screen returns to its parent activity instead of
			// showing the calibration controls.
			NavUtils.navigateUpFromSameTask(getActivity());
			//device connected: show output type
		} else {
			showOutputType(getView());
		}
	}

}
