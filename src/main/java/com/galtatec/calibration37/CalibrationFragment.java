/*
 * Shows calibration instructions for the connected device's input and output types, and sends
 * calibration commands when the user presses the buttons. The labels come from INPUT_TYPE and
 * OUTPUT_TYPE in the shared ConnectionManager map. They are bound again on each resume, and the
 * screen navigates up instead when no DEVICE_NAME is loaded. Input zero and span calibration set
 * CJC_CONTROL to 0 through the shared ChannelScaler, run the command, then set it back to 1. CJC
 * calibration starts a background CalibrationTask that polls the device while a busy dialog is
 * shown. Results go out as STATUS broadcasts.
 */
package com.galtatec.calibration37;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.BusyDialog2;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unchecked")
public class CalibrationFragment extends Fragment {
	
	/**
	 * Static, so every instance of this fragment writes through the same ChannelScaler.
	 */
	private static final ChannelScaler inputConfig = new ChannelScaler();
	protected ConnectionManager connection;
	
	/**
	 * Set in onAttach; CalibrationTask reads it when it is constructed.
	 */
	private FragmentActivity hostActivity;
	
	// Class data members
	private int inputType = 0;
	private int outputType = 0;
	/**
	 * Written by CalibrationTask's background poll and read in its onPostExecute on the UI thread.
	 */
	private boolean calibrationPassed = false;
	
	private void hideKeyboard(){
		InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses getView(), so it only works after onCreateView has returned a view, as it has by
		// onActivityCreated.
		inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}
	
	private void loadTypes(){
		connection = (ConnectionManager) getActivity().getApplication();
		// The casts unbox Byte values, so both entries must be stored as Bytes. The widened ints
		// then index the label arrays in bindLabels.
		inputType = (byte) connection.deviceProperties.get("INPUT_TYPE"); 
		outputType = (byte) connection.deviceProperties.get("OUTPUT_TYPE"); 
	}
	
	private void bindLabels(View v){
		
		loadTypes();
		
		String[] StringArray;
		String tempString;
		// The type values index the string arrays directly, so each must be below its array's
		// length or ArrayIndexOutOfBoundsException is thrown.
		Resources res = getResources();
		
		// Show the loaded input and output types
		StringArray = res.getStringArray(R.array.Input_Type_TTx33);
		((TextView) v.findViewById(R.id.CalInputType)).setText(StringArray[inputType]);
		StringArray = res.getStringArray(R.array.Output_Type);
		((TextView) v.findViewById(R.id.CalOutputType)).setText(StringArray[outputType]);
		
		// Calibration instructions for the TTx33 input types
		TextView input_min = (TextView)v.findViewById(R.id.Cal_Input_Zero_TextView);
		TextView input_span = (TextView)v.findViewById(R.id.Cal_Input_Full_TextView);
		
		// Cases 1 to 9 set their own zero and span voltages. Type 0 and any other value fall to
		// the default pair of 0 and 39.132 mV. Only cases 6, 8 and 9 use a nonzero zero point.
		switch(inputType){
		case 1:
			tempString = "Connect a precise voltage of 0 millivolts to TB1 before starting calibration.";
			input_min.setText(tempString);
			tempString = "Connect a precise voltage of 52.410 millivolts to TB1 before starting calibration.";
			input_span.setText(tempString);
			break;
		case 2:
			tempString = "Connect a precise voltage of 0 millivolts to TB1 before starting calibration.";
			input_min.setText(tempString);
			tempString = "Connect a precise voltage of 20.255 millivolts to TB1 before starting calibration.";
			input_span.setText(tempString);
			break;
		case 3:
			tempString = "Connect a precise voltage of 0 millivolts to TB1 before starting calibration.";
			input_min.setText(tempString);
			tempString = "Connect a precise voltage of 20.222 millivolts to TB1 before starting calibration.";
			input_span.setText(tempString);
			break;
		case 4:
			tempString = "Connect a precise voltage of 0 millivolts to TB1 before starting calibration.";
			input_min.setText(tempString);
			tempString = "Connect a precise voltage of 17.947 millivolts to TB1 before starting calibration.";
			input_span.setText(tempString);
			break;
		case 5:
			tempString = "Connect a precise voltage of 0 millivolts to TB1 before starting calibration.";
			input_min.setText(tempString);
			tempString = "Connect a precise voltage of 72.603 millivolts to TB1 before starting calibration.";
			input_span.setText(tempString);
			break;
		case 6:
			tempString = "Connect a precise voltage of 0.317 millivolts to TB1 before starting calibration.";
			input_min.setText(tempString);
			tempString = "Connect a precise voltage of 12.433 millivolts to TB1 before starting calibration.";
			input_span.setText(tempString);
			break;
		case 7:
			tempString = "Connect a precise voltage of 0 millivolts to TB1 before starting calibration.";
			input_min.setText(tempString);
			tempString = "Connect a precise voltage of 43.846 millivolts to TB1 before starting calibration.";
			input_span.setText(tempString);
			break;
		case 8:
			tempString = "Connect a precise voltage of \u2212100 millivolts to TB1 before starting calibration.";
			input_min.setText(tempString);
			tempString = "Connect a precise voltage of 100 millivolts to TB1 before starting calibration.";
			input_span.setText(tempString);
			break;
		case 9:
			tempString = "Connect a precise voltage of \u2212500 millivolts to TB1 before starting calibration.";
			input_min.setText(tempString);
			tempString = "Connect a precise voltage of 500 millivolts to TB1 before starting calibration.";
			input_span.setText(tempString);
			break;
		default:
			tempString = "Connect a precise voltage of 0 millivolts to TB1 before starting calibration.";
			input_min.setText(tempString);
			tempString = "Connect a precise voltage of 39.132 millivolts to TB1 before starting calibration.";
			input_span.setText(tempString);
			break;
		}

		// Calibration instructions for the TTx33 output types
		TextView output_min = (TextView)v.findViewById(R.id.Cal_Output_Zero_TextView);
		TextView output_span = (TextView)v.findViewById(R.id.Cal_Output_Full_TextView);
		// Output type 0 and any value above 6 use the default pair of strings.
		switch(outputType){
		case 1:
			output_min.setText(res.getString(R.string.Cal_0_20_min_mA));
			output_span.setText(res.getString(R.string.Cal_20_max_mA));
			break;
		case 2:
			output_min.setText(res.getString(R.string.Cal_4_20_min_mA));
			output_span.setText(res.getString(R.string.Cal_20_max_mA));
			break;
		case 3:
			output_min.setText(res.getString(R.string.Cal_Neg_10_10_min_V));
			output_span.setText(res.getString(R.string.Cal_10_max_V));
			break;
		case 4:
			output_min.setText(res.getString(R.string.Cal_0_min_V));
			output_span.setText(res.getString(R.string.Cal_10_max_V));
			break;
		case 5:
			output_min.setText(res.getString(R.string.Cal_Neg_5_5_min_V));
			output_span.setText(res.getString(R.string.Cal_5_max_V));
			break;
		case 6:
			output_min.setText(res.getString(R.string.Cal_0_min_V));
			output_span.setText(res.getString(R.string.Cal_5_max_V));
			break;
		default:
			output_min.setText(res.getString(R.string.Cal_Neg_20_20_min_mA));
			output_span.setText(res.getString(R.string.Cal_20_max_mA));
			break;
		}
		
	}
	
	/**
	 * Sent through the application object with action com.galtatec.intent.STATUS and the text
	 * under the STATUS extra, so connection must be assigned first.
	 */
	private void broadcastStatus(String message){
		Intent messageIntent = new Intent("com.galtatec.intent.STATUS");
		messageIntent.putExtra("STATUS", message);
		connection.sendBroadcast(messageIntent);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_tt333_calibration, container, false);
		
		connection = (ConnectionManager) getActivity().getApplication();
		// Labels are bound here only when device data is loaded; onResume navigates up when it is
		// not.
		if(connection.deviceProperties.get("DEVICE_NAME") != null){
			bindLabels(v);
		}
		
		// ------- CALIBRATION BUTTON LISTENERS -------
		((View)v.findViewById(R.id.Cal_Input_Zero)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// CJC_CONTROL is set to 0 and written before the zero-point command. It is set
				// back to 1 and written again before the reply is checked, so it is turned back on
				// even when calibration fails.
				connection.deviceProperties.put("CJC_CONTROL", (byte) 0);
				inputConfig.writeConfig();
				ByteBuffer inByteBuffer = connection.calInputStateCommand(false);
				connection.deviceProperties.put("CJC_CONTROL", (byte) 1);
				inputConfig.writeConfig();
				inByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
				// Byte 2 of the reply is the command status, and 1 means success.
				if(inByteBuffer.get(2) == 1){
					broadcastStatus(getResources().getString(R.string.Cal_Success));
				}else{
					broadcastStatus(getResources().getString(R.string.Cal_Fail));
				}
			}
		});
		((View)v.findViewById(R.id.Cal_Input_Full)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same sequence as the zero button; passing true selects the span point.
				connection.deviceProperties.put("CJC_CONTROL", (byte) 0);
				inputConfig.writeConfig();
				ByteBuffer inByteBuffer = connection.calInputStateCommand(true);
				connection.deviceProperties.put("CJC_CONTROL", (byte) 1);
				inputConfig.writeConfig();
				inByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
				if(inByteBuffer.get(2) == 1){
					broadcastStatus(getResources().getString(R.string.Cal_Success));
				}else{
					broadcastStatus(getResources().getString(R.string.Cal_Fail));
				}
			}
		});
		((View)v.findViewById(R.id.Cal_Input_CJC)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// CJC calibration leaves CJC_CONTROL at 1 instead of switching it off.
				connection.deviceProperties.put("CJC_CONTROL", (byte) 1);
				inputConfig.writeConfig();
				ByteBuffer inByteBuffer = connection.calInputChannelCommand(false,(byte) -1);
				inByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
				// A status of 1 here only starts the run; the final result comes from
				// CalibrationTask's polling.
				if(inByteBuffer.get(2) == 1){
					new CalibrationTask().execute();
				}else{
					broadcastStatus(getResources().getString(R.string.Cal_Fail));
				}
			}
		});
		((View)v.findViewById(R.id.Cal_Output_Zero)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Output calibration sends its command directly and leaves CJC_CONTROL unchanged.
				ByteBuffer inByteBuffer = connection.calOutputStateCommand(false);
				inByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
				if(inByteBuffer.get(2) == 1){
					broadcastStatus(getResources().getString(R.string.Cal_Success));
				}else{
					broadcastStatus(getResources().getString(R.string.Cal_Fail));
				}
			}
		});
		((View)v.findViewById(R.id.Cal_Output_Full)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ByteBuffer inByteBuffer = connection.calOutputStateCommand(true);
				inByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
				if(inByteBuffer.get(2) == 1){
					broadcastStatus(getResources().getString(R.string.Cal_Success));
				}else{
					broadcastStatus(getResources().getString(R.string.Cal_Fail));
				}
			}
		});
		return v;
	}
	
	private class CalibrationTask extends AsyncTask<Void, Void, Void>{

		/**
		 * This runs when the task is constructed, so hostActivity must already be assigned or it
		 * throws NullPointerException.
		 */
		FragmentManager manager = hostActivity.getFragmentManager();
		/**
		 * Created and shown in onPreExecute, and dismissed in showResult.
		 */
		BusyDialog2 bd;
		
		// Polls the device until the CJC calibration reports success (1) or failure (2)
		protected Void waitForResult(Void... params){

			// Upper bound on the number of polls. Status 1 ends with a pass, 2 with a fail, and
			// any other value polls again.
			int countDown = 5000;
			ByteBuffer inByteBuffer;

			while(countDown > 0){
				inByteBuffer = connection.calInputChannelCommand(false,(byte) -1);
				if(inByteBuffer.get(2) == 1){
					calibrationPassed = true;
					break;
				}else if (inByteBuffer.get(2) == 2){
					calibrationPassed = false;
					break;
				}
				countDown--;
			}
			// countDown only reaches 0 when all 5000 polls ran without a 1 or 2. A break on the
			// last poll leaves it at 1 and keeps the result just set.
			if (countDown == 0){
				calibrationPassed = false;
			}

			return null;
		}

		/**
		 * Runs on the UI thread through onPostExecute, after polling has finished.
		 */
		protected void showResult(Void result){
			// A screen left during the run has taken its dialog with it.
			if (bd.isAdded()) bd.dismissAllowingStateLoss();
			if (calibrationPassed){
				// Strings come from the application object, which still works if the fragment has
				// been detached by now, whereas the fragment's getResources() would throw.
				broadcastStatus(connection.getString(R.string.Cal_Success));
			}else{
				broadcastStatus(connection.getString(R.string.Cal_Fail));
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs on a worker thread, so the blocking device polls stay off the UI thread.
			return waitForResult(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			showResult(result);
		}

		@Override
		protected void onPreExecute() {
			// Not cancelable, so the user cannot dismiss the dialog while polling continues.
			bd = new BusyDialog2();
			bd.setCancelable(false);
			bd.show(manager, "dialogBusy");
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires the host to be a FragmentActivity.
		hostActivity = (FragmentActivity) activity;
	} 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Called here because the fragment's view exists by this point.
		hideKeyboard();
	}

	@Override
	public void onResume() {
		super.onResume();

		// If there is device data, bind the labels
		if(connection.deviceProperties.get("DEVICE_NAME") == null){
			// With no device data loaded, leaves this screen for its parent.
			NavUtils.navigateUpFromSameTask(getActivity());
		}else{
			// Binding again on every resume picks up type values changed while this screen was
			// paused.
			bindLabels(getView());
		}
	}

}
