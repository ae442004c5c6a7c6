/*
 * Shows calibration instructions for the connected device and sends zero and full-scale
 * calibration commands for its input and output. The texts come from the INPUT_TYPE and
 * OUTPUT_TYPE bytes in the application's shared deviceProperties map. onCreate takes the
 * ConnectionManager from the Application object, so it must run before onCreateView and onResume,
 * which both read from it. Each of the four buttons sends one command through the connection and
 * broadcasts a success or failure message based on byte 2 of the reply. onResume refreshes the
 * labels, or navigates up when no DEVICE_NAME is stored.
 */
package com.galtatec.calibration4;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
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
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CalibrationFragment extends Fragment {
    // Shared connection parameters and activity context.
    private ConnectionManager connection;
    /**
     * Cached type codes, used directly as indexes into the Input_Type_TTx38 and Output_Type string
     * arrays, so they must lie within those arrays' bounds.
     */
    private int inputType  = 0;
    private int outputType = 0;

    /**
     * Hide the soft keyboard.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }
    
    /**
     * Update names of buttons and fields.
     * */
    private void updateLabels(View v) {
    	// Read the current device settings from the shared properties.
        inputType  = ((byte) connection.deviceProperties.get("INPUT_TYPE"));
        // The map values must be Byte objects, which ChannelSettings.readSettings stores; the cast
        // unboxes them, so a missing key or a value of another type fails here.
        outputType = ((byte) connection.deviceProperties.get("OUTPUT_TYPE"));
    	
    	// Show the selected input and output types.
    	Resources res = getResources();
    	String[] inputTypes;
    	String[] outputTypes;
    	// The type code is the array index, so code 0 shows the first entry of each array.
    	inputTypes = res.getStringArray(R.array.Input_Type_TTx38);
    	TextView selectedInputType = (TextView) v.findViewById(R.id.CalInputType);
    	selectedInputType.setText(inputTypes[inputType]);
    	outputTypes = res.getStringArray(R.array.Output_Type);
    	TextView selectedOutputType = (TextView) v.findViewById(R.id.CalOutputType);
    	selectedOutputType.setText(outputTypes[outputType]);
    	
    	// Update input / output field strings.
    	TextView inZeroV = (TextView) v.findViewById(R.id.Cal_Input_Zero_TextView);
    	TextView inFullV = (TextView) v.findViewById(R.id.Cal_Input_Full_TextView);
    	TextView outZeroV = (TextView) v.findViewById(R.id.Cal_Output_Zero_TextView);
    	TextView outFullV = (TextView) v.findViewById(R.id.Cal_Output_Full_TextView);
    	// Input types 1 to 5 get their own voltages and terminal blocks; code 0 and any other
    	// value fall to the default of ±95 V on TB2. For example, inputType 4 asks for −15 V and
    	// then 15 V on TB1.
    	switch (inputType) {
    		case 1:
    			inZeroV.setText("Connect a precise voltage of 0 Volts to TB2 before starting calibration.");
    			inFullV.setText("Connect a precise voltage of 95 Volts to TB2 before starting calibration.");
    		break;
    		case 2:
    			inZeroV.setText("Connect a precise voltage of \u221275 Volts to TB2 before starting calibration.");
    			inFullV.setText("Connect a precise voltage of 75 Volts to TB2 before starting calibration.");
    		break;
    		case 3:
    			inZeroV.setText("Connect a precise voltage of 0 Volts to TB2 before starting calibration.");
    			inFullV.setText("Connect a precise voltage of 75 Volts to TB2 before starting calibration.");	
    		break;
    		case 4:
    			inZeroV.setText("Connect a precise voltage of \u221215 Volt to TB1 before starting calibration.");
    			inFullV.setText("Connect a precise voltage of 15 Volt to TB1 before starting calibration.");
    		break;
    		case 5:
    			inZeroV.setText("Connect a precise voltage of 0 Volts to TB1 before starting calibration.");
    			inFullV.setText("Connect a precise voltage of 15 Volt to TB1 before starting calibration.");
    		break;
    		default:
        		inZeroV.setText("Connect a precise voltage of \u221295 Volts to TB2 before starting calibration.");
        		inFullV.setText("Connect a precise voltage of 95 Volts to TB2 before starting calibration.");
    			break;
    	}
    	
    	// Output types 1 to 6 have their own minimum texts; code 0 and any unlisted value fall to
    	// the default ±20 mA range. Full-scale texts are shared between ranges with the same
    	// maximum.
    	switch (outputType) {
    		case 1:
    			outZeroV.setText(res.getString(R.string.Cal_0_20_min_mA)); 		// 0-20 mA
    			outFullV.setText(res.getString(R.string.Cal_20_max_mA));
    		break;
    		case 2:
    			outZeroV.setText(res.getString(R.string.Cal_4_20_min_mA));		// 4-20 mA
    			outFullV.setText(res.getString(R.string.Cal_20_max_mA));
    		break;
    		case 3:
    			outZeroV.setText(res.getString(R.string.Cal_Neg_10_10_min_V)); 	// -10 to 10 V  
    			outFullV.setText(res.getString(R.string.Cal_10_max_V));	
    		break;
    		case 4:
    			outZeroV.setText(res.getString(R.string.Cal_0_min_V)); 			// 0 to 10 V
    			outFullV.setText(res.getString(R.string.Cal_10_max_V));
    		break;
    		case 5:
    			outZeroV.setText(res.getString(R.string.Cal_Neg_5_5_min_V)); 	// -5 to 5 V
    			outFullV.setText(res.getString(R.string.Cal_5_max_V));
    		break;
    		case 6:
    			outZeroV.setText(res.getString(R.string.Cal_0_min_V)); 			// 0 to 5 V
    			outFullV.setText(res.getString(R.string.Cal_5_max_V));
    		break;
    		default:
    			outZeroV.setText(res.getString(R.string.Cal_Neg_20_20_min_mA)); // +/-20 mA
    			outFullV.setText(res.getString(R.string.Cal_20_max_mA));
    			break;
    	}
    }
    
    /**
     * Broadcast the command completion status.
     * @param message Status message to display within activity.
     */
    private void broadcastStatus(String message){
    	// Receivers registered for this action string read the message from the STATUS extra.
    	Intent intent = new Intent("com.galtatec.intent.STATUS");
    	intent.putExtra("STATUS", message);
    	getActivity().sendBroadcast(intent);
    }
    
	/**
	 * Labels are filled only when a device name is stored, because updateLabels unboxes the type
	 * values and would fail if readSettings has not stored them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the view for this fragment.
		View layoutView = inflater.inflate(R.layout.fragment_ttx36_calibration, container, false);
		
		// Update field values. 
		if (connection.deviceProperties.get("DEVICE_NAME") != null)
			updateLabels(layoutView);
		
    	// Define the functions to perform for each button click.
		OnClickListener inputZeroCalibrationClickListener = new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// false requests the zero-point input calibration and true the full-scale one.
		    	// Setting the byte order has no effect on a single-byte read. The absolute get(2)
		    	// reads the status byte without moving the position, and a value of 1 means
		    	// success.
		    	ByteBuffer Buf = connection.calInputStateCommand(false);
				Buf.order(ByteOrder.LITTLE_ENDIAN);
				if (Buf.get(2) == 1)
					broadcastStatus(getResources().getString(R.string.Cal_Success));
				else
					broadcastStatus(getResources().getString(R.string.Cal_Fail));
		    }
		};
		
		OnClickListener inputFullCalibrationClickListener = new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// Same reply check as the zero button, but with the full-scale flag set.
		    	ByteBuffer Buf = connection.calInputStateCommand(true);
				Buf.order(ByteOrder.LITTLE_ENDIAN);
				if (Buf.get(2) == 1)
					broadcastStatus(getResources().getString(R.string.Cal_Success));
				else
					broadcastStatus(getResources().getString(R.string.Cal_Fail));
		    }
		};
		
		OnClickListener outputZeroCalibrationClickListener = new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// Output calibration uses the same false/true zero/full-scale flag and status byte
		    	// as the input commands.
		    	ByteBuffer Buf = connection.calOutputStateCommand(false);
				Buf.order(ByteOrder.LITTLE_ENDIAN);
				if (Buf.get(2) == 1)
					broadcastStatus(getResources().getString(R.string.Cal_Success));
				else
					broadcastStatus(getResources().getString(R.string.Cal_Fail));
		    }
		};
		
		OnClickListener outputFullCalibrationClickListener = new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// Full-scale output calibration; its reply is handled exactly like the other
		    	// three.
		    	ByteBuffer Buf = connection.calOutputStateCommand(true);
				Buf.order(ByteOrder.LITTLE_ENDIAN);
				if (Buf.get(2) == 1)
					broadcastStatus(getResources().getString(R.string.Cal_Success));
				else
					broadcastStatus(getResources().getString(R.string.Cal_Fail));
		    }
		};
		
		// These button IDs must exist in the inflated layout, or findViewById returns null here.
		layoutView.findViewById(R.id.Cal_Input_Zero).setOnClickListener(inputZeroCalibrationClickListener);
		layoutView.findViewById(R.id.Cal_Input_Full).setOnClickListener(inputFullCalibrationClickListener);
		
		layoutView.findViewById(R.id.Cal_Output_Zero).setOnClickListener(outputZeroCalibrationClickListener);
		layoutView.findViewById(R.id.Cal_Output_Full).setOnClickListener(outputFullCalibrationClickListener);
		
		return layoutView;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The Application object must be a ConnectionManager, or this cast throws; every later use
        // of connection relies on it.
        connection = (ConnectionManager) getActivity().getApplication();
	}
	
	/**
	 * Hide the soft keyboard.
	 * */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is non-null at this point because onCreateView has already returned the
        // layout.
        hideKeyboard();
    }
    
    /**
     * Refresh the labels, or leave this page when no device is connected.
     * */
    @Override
    public void onResume() { 
        super.onResume();

        // This check runs on every resume, so the page is left as soon as the device name is
        // cleared.
        if (connection.deviceProperties.get("DEVICE_NAME") == null){
            // Leave this page if no device name was found.
   		 	NavUtils.navigateUpFromSameTask(getActivity());
        }
        else updateLabels(getView());
    }
}
