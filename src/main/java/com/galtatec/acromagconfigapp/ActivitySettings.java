/*
 * Settings screen with three device actions: reboot, restore factory calibration and restore
 * out-of-box settings. Each action picks a command method on the shared ConnectionManager by
 * whether the stored device name starts with "TT233", then reads a status byte at index 2 of the
 * returned buffer and shows the outcome. A successful reboot closes the device, clears its stored
 * properties, broadcasts a detach and opens the reconnect activity. Both resets ask for
 * confirmation first and mark settingsChanged, which a back press hands to the calling activity.
 */
package com.galtatec.acromagconfigapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ActivitySettings extends Activity
{
	/**
	 * The application object cast to ConnectionManager; its deviceProperties map is read here and
	 * cleared after a reboot.
	 */
	private ConnectionManager connection;
			
	private static int successColor = 0xff00aa00;
	
	/**
	 * Turns true once either reset's OK is pressed, whether or not the device reported success;
	 * never set by a reboot.
	 */
	private boolean settingsChanged = false;
	
	@Override
	public void onBackPressed()
	{
		Intent returnIntent = new Intent();
	    // The caller receives this flag under the "ReturnSelected" extra.
	    returnIntent.putExtra("ReturnSelected",settingsChanged);
	    // The result code is the literal 1, not RESULT_OK (-1), so the caller has to test for 1.
	    setResult(1, returnIntent);
	    super.onBackPressed();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_utility);
    	
    	connection = (ConnectionManager)getApplication();
    	// Cleared on every creation so a new visit starts with nothing reported as changed.
    	settingsChanged = false;
    	
    	findViewById(R.id.Reboot_Button).setOnClickListener(new OnClickListener()
    	{
			@Override
			public void onClick(View v)
    		{
    			/*Send a reboot command to the connected device*/
    			
    			if(connection.deviceProperties.get("DEVICE_NAME") == null)
    				return;
    			ByteBuffer bufferOutRequest;
    			// The name prefix selects the command: names starting with "TT233" use
    			// resetTt233Device, all others resetDeviceCommand.
    			if(connection.deviceProperties.get("DEVICE_NAME").toString().startsWith("TT233"))
    			{
    				bufferOutRequest = connection.resetTt233Device();
    			}
    			else
    			{
    				bufferOutRequest = connection.resetDeviceCommand();
    			}
    			bufferOutRequest.order(ByteOrder.LITTLE_ENDIAN);
    			
    			TextView rebootResult = (TextView)findViewById(R.id.Reboot_Result);
    			// get(2) reads a single byte, so the little-endian order set above has no effect
    			// on it; only a value of exactly 1 counts as success, and any other value,
    			// negative ones included, shows failure.
    			int statusCode = bufferOutRequest.get(2);
    			
    			if(statusCode==1)
    			{
    				rebootResult.setText("Reboot Complete!");
    				rebootResult.setTextColor(successColor);
    				
    				// Clearing the properties removes DEVICE_NAME, so every later press of these
    				// buttons returns at the null check until a device is connected again.
    				connection.closeDevice();
    				connection.deviceProperties.clear();
	        		
	        		//announce that the device was detached
	        		Intent detachIntent = new Intent("com.galtatec.intent.DEVICE_DETACHED");
	        		// Tells any receiver registered for the detach action that the device is gone.
	        		sendBroadcast(detachIntent);
	        		
	        		/*Start reconnect activity*/
	        		Intent resultIntent = new Intent("android.intent.action.ConnectActivity");
					// CLEAR_TOP finishes the activities above the reconnect activity if it is
					// already in the task.
					resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						
					// Request code 22 with no flags; send() throws CanceledException if the
					// pending intent has been cancelled.
					PendingIntent resultPendingIntent =
	        		    PendingIntent.getActivity(getApplicationContext(), 22,
	        		    resultIntent, 0);
					
					try
					{
						resultPendingIntent.send();
					} 
					catch (CanceledException e)
					{
						e.printStackTrace();
					}
    			}
    			else
    			{
    				rebootResult.setText("Reboot Failed!");
    				rebootResult.setTextColor(0xffff0000);
    			}
    		}
    	});
    	
    	findViewById(R.id.Reset_Cal_Button).setOnClickListener(new OnClickListener()
    	{
			@Override
			public void onClick(View v)
    		{    			
    			AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext());
       			alert.setTitle("Reset Factory Calibration");
    			alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
    			{
   		    		@Override
   		    		public void onClick(DialogInterface dialog, int whichButton)
   		    		{
    					/*Send command to device to reset the factory calibration*/
    					
   		    			if(connection.deviceProperties.get("DEVICE_NAME") == null)
   		    				return;
   		    			ByteBuffer bufferOutRequest;
    	    			if(connection.deviceProperties.get("DEVICE_NAME").toString().startsWith("TT233"))
    	    			{
    	    				// For TT233 devices the calibration reset goes through
    	    				// runFactoryCalCheck instead of restoreFactoryCalCommand.
    	    				bufferOutRequest = connection.runFactoryCalCheck();
    	    			}
    	    			else
    	    			{
    	    				bufferOutRequest = connection.restoreFactoryCalCommand();
    	    			}
   		    			bufferOutRequest.order(ByteOrder.LITTLE_ENDIAN);
    					
    					TextView calResult = (TextView)findViewById(R.id.Cal_Result);
    					int statusCode = bufferOutRequest.get(2);
    					
    					if(statusCode==1)
    					{
    						calResult.setText("Factory Calibration Reset Complete!");
    						calResult.setTextColor(successColor);
    					}
    					else
    					{
    						calResult.setText("Factory Calibration Reset Failed!");
    						calResult.setTextColor(0xffff0000);
    					}	
    					// Set after either outcome, so the caller is told to refresh even when the
    					// reset failed.
    					settingsChanged=true;
    					
    					/*close alert*/
    					dialog.dismiss();
    		    	}
    			});
    			alert.setNegativeButton("CANCEL", new DialogInterface.OnClickListener()
    			{
	    	    	@Override
	    	    	public void onClick(DialogInterface dialog, int whichButton) 
	    	    	{
	    	    		// Cancelling clears any earlier result text so a stale outcome is not left
	    	    		// on screen.
	    	    		TextView calResult = (TextView) findViewById(R.id.Cal_Result);
	    	    		calResult.setText("");
	    	    		dialog.cancel();
	    	    	}
    			});
    			
    			String deviceName = (String) connection.deviceProperties.get("DEVICE_NAME");
    			// A null name falls through to the default message; the dialog still appears with
    			// no device, and only its OK handler checks for a missing name.
    			if(deviceName != null && deviceName.startsWith("uBSP"))
    			{
    				alert.setMessage(R.string.Reset_Cal_Message_uB);
    			}
    			else
    			{
    				alert.setMessage(R.string.Reset_Cal_Message);
    			}
    			
    			alert.show();
    		}
    	});
    	
    	findViewById(R.id.Reset_Default_Button).setOnClickListener(new OnClickListener()
    	{
			@Override
			public void onClick(View v)
    		{    			
    			AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext());
       			alert.setTitle("Reset Factory Settings");
    			alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
    			{
   		    		@Override
   		    		public void onClick(DialogInterface dialog, int whichButton)
   		    		{
    					/*Send command to device to reset the factory settings*/
    					
   		    			if(connection.deviceProperties.get("DEVICE_NAME") == null)
   		    				return;
   		    			ByteBuffer bufferOutRequest;
    	    			if(connection.deviceProperties.get("DEVICE_NAME").toString().startsWith("TT233"))
    	    			{
    	    				// For TT233 devices the out-of-box reset uses runFactoryCalBCheck
    	    				// instead of restoreOutOfBoxCommand.
    	    				bufferOutRequest = connection.runFactoryCalBCheck();
    	    			}
    	    			else
    	    			{
    	    				bufferOutRequest = connection.restoreOutOfBoxCommand();
    	    			}
   		    			bufferOutRequest.order(ByteOrder.LITTLE_ENDIAN);
    					
    					TextView defaultResult = (TextView)findViewById(R.id.Default_Result);
    					// Same rule as the other actions: only a byte value of exactly 1 reports
    					// success.
    					int statusCode = bufferOutRequest.get(2);
    					
    					if(statusCode==1)
    					{
    						defaultResult.setText("Out of Box Reset Complete!");
    						defaultResult.setTextColor(successColor);
    					}
    					else
    					{
    						defaultResult.setText("Out of Box Reset Failed!");
    						defaultResult.setTextColor(0xffff0000);
    					}
    					settingsChanged=true;
    					
    					/*close alert*/
    					dialog.dismiss();
    		    	}
    			});
    			alert.setNegativeButton("CANCEL", new DialogInterface.OnClickListener()
    			{
	    	    	@Override
	    	    	public void onClick(DialogInterface dialog, int whichButton) 
	    	    	{
	    	    		TextView defaultResult = (TextView) findViewById(R.id.Default_Result);
	    	    		defaultResult.setText("");
	    	    		dialog.cancel();
	    	    	}
    			});

    			String deviceName = (String) connection.deviceProperties.get("DEVICE_NAME");
    			if(deviceName != null && deviceName.startsWith("uBSP"))
    			{
    				alert.setMessage(R.string.Restore_Factory_Message_uB);
    			}
    			else
    			{
    				alert.setMessage(R.string.Restore_Factory_Message);
    			}

    			alert.show();
    		}
    	});
    }
}
