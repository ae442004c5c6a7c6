package com.galtatec.acromagconfigapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityMain.ModelType;
import com.galtatec.comminterface.BLEService;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

/**
 * Activity where the user selects a device and connects to it,
 * or opens the wiring diagrams.
 * */
public class ActivityConnect extends Activity {
	//Application variables
	private ConnectionManager connectionManager; //Shared resources
	private Intent bleServiceIntent;
	private GoogleApiClient apiClient;
	private final int modelRequestCode = 1;
	private final int deviceRequestCode = 2;
	private int selectedIndex = 0;
	private String selectedDevice = null;
	private Messenger messenger = null;
	private static Context appContext;
	private static int demoTapCount = 0;
	private final int passwordCommand = 0x13;
	private final int firmwareCommand = 0x10;
	private final int statusCommand = 0x19;
	
	public static Context getAppContext(){
		return appContext;
	}
	
	//Register a receiver that only takes broadcasts sent from within this app
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}else{
			registerReceiver(receiver, filter);
		}
	}
	
	/**showPasswordDialog()
	 * Purpose: Create a dialog that will prompt user for password.
	 * Parameters: Context of current view
	 * **/
	private void showPasswordDialog(Context context){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Password Required");
		builder.setMessage("Please enter the device's password:");
		final EditText passwordInput = new EditText(context);
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(16);
		passwordInput.setHint("Type password here");
		passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordInput.setFilters(FilterArray);
		builder.setView(passwordInput);
		
		builder.setPositiveButton(R.string.Submit, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String passwordEntered; 
				byte [] passwordBytes = new byte [16]; 
				passwordEntered = passwordInput.getText().toString();
				
				for(int i = 0; i < 16; i++){
					if(passwordEntered.length() > i)
						passwordBytes[i] = (byte)passwordEntered.charAt(i);
					else
						passwordBytes[i] = 0x00;
				}
				
				submitPassword(passwordBytes); 
			} });

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
			} });
		
		builder.show();
	}

	/**submitPassword
	 * Send our password command to the device
	 * **/
	private void submitPassword(byte [] password){
		connectionManager.verifyPasswordCommand(password);
	}
	
	//Get touch event so we know when button is being touched
	private boolean handleButtonTouch(View button, MotionEvent event) {
		boolean insideButton = false;
		switch(event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			button.setBackgroundColor(0xFF33CCFF); //Change color here if necessary
			insideButton = false;
			break;
		case MotionEvent.ACTION_MOVE :
			Rect rect = new Rect(button.getLeft(),button.getTop(),
					button.getRight(),button.getBottom());
			if(!rect.contains(button.getLeft() + (int)event.getX(),
					button.getTop() + (int)event.getY())){
				insideButton = false;
				button.setBackgroundColor(Color.WHITE); 
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			insideButton = false;
			button.setBackgroundColor(Color.WHITE); 
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			button.setBackgroundColor(Color.WHITE);
			Rect small_rect = new Rect(button.getLeft(),button.getTop(),
					button.getRight(),button.getBottom());
			insideButton = small_rect.contains(button.getLeft() + (int)event.getX(),
					button.getTop() + (int)event.getY());
			break;
		default:
			break;
		}	
		return insideButton;
	}
	
	private void refreshDeviceLabel(){
		TextView DeviceLabel = (TextView)findViewById(R.id.Connect_Device_TextView);
		findViewById(R.id.Device_List).setEnabled(true);
		//Check if we are in demo mode
		if(connectionManager.deviceProperties.get("DEMO_MODE") != null){
			List<String> deviceNames = 
					Arrays.asList(getResources().getStringArray(R.array.Wiring_List));
			DeviceLabel.setText(deviceNames.get(selectedIndex));
		}else{ //This body displays current device that is selected
			if(connectionManager.listDeviceNames().size() == 0){
				demoTapCount = 0;
				DeviceLabel.setText("Search for Devices");
			}
			else{
				demoTapCount = 0;
				DeviceLabel.setText(connectionManager.listDeviceNames().get(selectedIndex));
				if(connectionManager.listDeviceNames().get(selectedIndex).startsWith("TT") ||
						connectionManager.listDeviceNames().get(selectedIndex).startsWith("SP") ||
						connectionManager.listDeviceNames().get(selectedIndex).startsWith("DT")){
					View device = findViewById(R.id.Device_List);
					device.setEnabled(false);
				}
			}
		}
	}
	
	public void showConnectingDialog(){
		final ProgressDialog progress = ProgressDialog.show(this, 
				"Please wait ...", "Connecting to Device ...", true);
		progress.setCancelable(true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				int count = 300;
				while(count > 0){
					try {
						//State 3: connected
						if(connectionManager.connectionState != 3)
							Thread.sleep(100);
						else
							count = 0;
						count--;
					}catch(Exception e){
						break;
					}
				}
				progress.dismiss();
			}
		}).start();
	}
	
	/**
	 * Builds the App Indexing view action for this page.
	 */
	public Action buildAppIndexAction() {
	    Thing object = new Thing.Builder()
	            .setName("ActivityConnect Page")
	            .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
	            .build();
	    return new Action.Builder("http://schema.org/ViewAction")
	            .setObject(object)
	            .setActionStatus("http://schema.org/CompletedActionStatus")
	            .build();
	}


	//------------------------Broadcast Receivers------------------------------\\
	BroadcastReceiver deviceEventReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			//Clear out device names list
			connectionManager.clearDeviceNames();
			//Clear index and list label;
			selectedIndex = 0;
			refreshDeviceLabel();
		}
	};
	
	BroadcastReceiver bleReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			//Device connected so ask for its password
			if("com.galtatec.intent.BLE_CONNECTED".equals(intent.getAction())){
				showPasswordDialog(context);
			}
			if("com.galtatec.intent.INCORRECT_MODEL".equals(intent.getAction())){
				Toast.makeText(getAppContext(), "Error: Model not found!", 
						Toast.LENGTH_SHORT).show();
				//Clear out device names list
				connectionManager.clearDeviceNames();
				//Clear index and list label;
				selectedIndex = 0;
				refreshDeviceLabel();
			}
			if("com.galtatec.intent.DATAUPDATE".equals(intent.getAction())){
				byte[] received = intent.getByteArrayExtra("VALUE");
				if((received[1] - 0x55) == passwordCommand){
					if(received[2] == 1){
						connectionManager.readFirmwareNumberCommand();
					}else{
						if(received[3] == 0){
							Toast.makeText(getAppContext(), 
								"Incorrect password.  Please try again.", Toast.LENGTH_SHORT).show();
							showPasswordDialog(context);
						}else{
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setMessage("You have incorrectly entered your password" + 
									" 4 times." + " \n\n Try again in " + (int)received[3] + 
									" seconds.");
							builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								} });
							builder.show();
						}
					}
				}
				if((received[1] - 0x55) == firmwareCommand){
					byte [] firmware = new byte[9];
					String firmwareName = "";
					for(int i = 0; i < 9; i++){
						firmware[i] = intent.getByteArrayExtra("VALUE")[i + 2];
					}
					try {
						firmwareName = new String(firmware, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					firmwareName = firmwareName.toString().replaceAll("\\u0000",""); 
					connectionManager.deviceProperties.put("FIRMWARE", firmwareName);
					Intent main = new Intent(ActivityConnect.this, ActivityMain.class);
					startActivity(main);
				}
			}
		}
	};
	//---------------------Overrides------------------------\\
	@Override
	public void onActivityResult(int requestCode, int resultCode, 
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if(requestCode == deviceRequestCode){
				selectedIndex = data.getIntExtra("ReturnSelected", 0);
				if(connectionManager.deviceProperties.get("DEMO_MODE") == null){
					//If the selected device is a SP, TT, uBSP or DT allow for connection
					if(connectionManager.listDeviceNames().get(selectedIndex).startsWith("TT") ||
					   connectionManager.listDeviceNames().get(selectedIndex).startsWith("SP") ||
					   connectionManager.listDeviceNames().get(selectedIndex).startsWith("uBSP") || 
					   connectionManager.listDeviceNames().get(selectedIndex).startsWith("DT")){
						connectionManager.openDevice(
								connectionManager.listDeviceNames().get(selectedIndex));
						//Disconnect our device
						connectionManager.closeDevice();
					}
				}
				refreshDeviceLabel();
			}
			if(requestCode == modelRequestCode){
				ImageResolver resolver = new ImageResolver();
				ModelType model = null;
				
				//Assign user selected to our model type
				switch(data.getIntExtra("ReturnSelected", 0)){
				case 0:	model = ModelType.DT233; break;
				case 1: model = ModelType.DT235; break;
				case 2: model = ModelType.DT236; break;
				case 3: model = ModelType.DT237; break;
				case 4: model = ModelType.DT238; break;
				case 5: model = ModelType.DT333; break;
				case 6: model = ModelType.DT335; break;
				case 7: model = ModelType.DT336; break;
				case 8: model = ModelType.DT337; break;
				case 9: model = ModelType.DT338; break;
				case 10: model = ModelType.SP233; break;
				case 11: model = ModelType.SP236; break;
				case 12: model = ModelType.SP237; break;
				case 13: model = ModelType.SP238; break;
				case 14: model = ModelType.SP333; break;
				case 15: model = ModelType.SP336; break;
				case 16: model = ModelType.SP337; break;
				case 17: model = ModelType.SP338; break;
				case 18: model = ModelType.TT233; break;
				case 19: model = ModelType.TT234; break;
				case 20: model = ModelType.TT235; break;
				case 21: model = ModelType.TT236; break;
				case 22: model = ModelType.TT237; break;
				case 23: model = ModelType.TT238; break;
				case 24: model = ModelType.TT239; break;
				case 25: model = ModelType.TT333; break;
				case 26: model = ModelType.TT334; break;
				case 27: model = ModelType.TT335; break;
				case 28: model = ModelType.TT336; break;
				case 29: model = ModelType.TT337; break;
				case 30: model = ModelType.TT338; break;
				case 31: model = ModelType.TT339; break;
				case 32: model = ModelType.TT351; break;
				case 33: model = ModelType.uB30; break;
				case 34: model = ModelType.uB31; break;
				case 35: model = ModelType.uB32; break;
				case 36: model = ModelType.uB34; break;
				case 37: model = ModelType.uB35; break;
				case 38: model = ModelType.uB37; break;
				case 39: model = ModelType.uB39; break;
				case 40: model = ModelType.uB40; break;
				case 41: model = ModelType.uB41; break;
				case 42: model = ModelType.uB42; break;
				case 43: model = ModelType.uB45; break;
				case 44: model = ModelType.uB47; break;
				case 45: model = ModelType.uB49; break;
				case 46: model = ModelType.uBSP_uB30; break;
				case 47: model = ModelType.uBSP_uB31; break;
				case 48: model = ModelType.uBSP_uB32; break;
				case 49: model = ModelType.uBSP_uB34; break;
				case 50: model = ModelType.uBSP_uB35; break;
				case 51: model = ModelType.uBSP_uB37; break;
				case 52: model = ModelType.uBSP_uB40; break;
				case 53: model = ModelType.uBSP_uB41; break;
				case 54: model = ModelType.uBSP_uB42; break;
				case 55: model = ModelType.uBSP_uB47; break;				
				}
				//Pass the ID and the image array to the swipe view
				Intent swipe = new Intent(getApplicationContext(), ActivitySwipe.class);
				swipe.putExtra("ID", 0);
				swipe.putExtra("ImageArray", resolver.resolveImageIds(model));
				startActivity(swipe);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//save our service intent
		bleServiceIntent = new Intent(this,BLEService.class);
		//Set our current view and action bar
		setContentView(R.layout.activity_connect);
		getActionBar().setHomeButtonEnabled(true);
		appContext = getApplicationContext();
		//Handle UI
		this.getWindow().setSoftInputMode(WindowManager.
				LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		//get device manager for app 
		connectionManager = (ConnectionManager)getApplication();
		
		if (!ActivityTracker.isInitialized()) {
			//Not initialized yet, so start again from the splash screen
			ActivityTracker.initialize();
			startActivity(new Intent(this, ActivitySplash.class));
			this.finish();
		}
		
		refreshDeviceLabel();
		//Add broadcast listeners
		IntentFilter intentFilter1 = 
				new IntentFilter();
		intentFilter1.addAction(
				"com.galtatec.intent.DEVICE_PERMISSION_GRANTED");
		registerAppReceiver(deviceEventReceiver, intentFilter1);
		IntentFilter intentFilter = 
				new IntentFilter();
		intentFilter.addAction(
				"com.galtatec.intent.DEVICE_ATTACHED");
		registerAppReceiver(deviceEventReceiver, intentFilter);
		IntentFilter intentFilter2 = 
				new IntentFilter();
		intentFilter2.addAction(
				"com.galtatec.intent.DEVICE_DETACHED");
		registerAppReceiver(deviceEventReceiver, intentFilter2);
	
		/////Button Listeners\\\\\\
		/*
		 * Handle wiring selector
		 */
		this.findViewById(R.id.Wiring_Button).
		setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) { 
            	if(handleButtonTouch(v,event)){
            		v.performClick(); 
            		Intent model = new Intent(ActivityConnect.this, ActivityListWithoutImage.class);
					model.putExtra("StringListId", R.array.Wiring_List);
					model.putExtra("Header", "Wiring Diagrams per Model Type");
					startActivityForResult(model, modelRequestCode);
					overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
            	}
            	return true;
            }
         });
		//////////Handle Connect Button
		this.findViewById(R.id.Connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { 
            	if(connectionManager.deviceProperties.get("DEMO_MODE") != null){
            		//Start the new activity
					connectionManager.deviceProperties.clear();
					List<String> deviceNames = 
							Arrays.asList(getResources().getStringArray(R.array.Wiring_List));
					connectionManager.deviceProperties.put("DEVICE_NAME", 
							deviceNames.get(selectedIndex));
					connectionManager.deviceProperties.put("DEMO_MODE", true);
					Intent main = new Intent(ActivityConnect.this, ActivityMain.class);
					startActivity(main);
            	}else{
					if(connectionManager.listDeviceNames().size() > 0 || selectedDevice != null){
						String device = null;
						if(selectedDevice != null){
							device = selectedDevice;
						}else{
							device = 
								connectionManager.listDeviceNames().get(selectedIndex);
						}
						//Launch pairing process
						connectionManager.openDevice(device);
						//Progress dialog while connecting (state 2)
						if(connectionManager.connectionState == 2)
							showConnectingDialog();
						//Check if device is a ubSP from name
						//TODO:  Convert to model type check than name check
						if(connectionManager.deviceProperties.get("DEVICE_NAME") != null){
							String modelCheck = (String)
									connectionManager.deviceProperties.get("DEVICE_NAME");
							if(modelCheck.startsWith("uBSP")){
								byte status = 
								connectionManager.readFirmwareNumberCommand().get(1);
								if(status == 0x03){
									Toast.makeText(v.getContext(), 
										"Module initialization in process. Please try again.", 
										Toast.LENGTH_SHORT).show();
									connectionManager.closeDevice();
								}else if(status == 0x05){
									Toast.makeText(v.getContext(), 
											"No uB module detected. Please plug-in a module.", 
											Toast.LENGTH_SHORT).show();
									connectionManager.closeDevice();
								}else{
									Intent main = new Intent(ActivityConnect.this, ActivityMain.class);
									startActivity(main);
								}
							}else{
								if(modelCheck.startsWith("TT") || modelCheck.startsWith("SP") ||
								   modelCheck.startsWith("DT")){
										//Start the new activity
										Intent main = new Intent(ActivityConnect.this, ActivityMain.class);
										startActivity(main);
								}
							}
						}
					}else{
						Toast.makeText(v.getContext(), "Select a device", Toast.LENGTH_SHORT).show();
					}
            	}
            }
        });
		//////////Handle Device List Button
		this.findViewById(R.id.Device_List).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) { 
            	if(handleButtonTouch(v,event)){
            		v.performClick(); 
					Intent strings = new Intent(ActivityConnect.this, ActivityDeviceList.class);
					String [] stringArray;
					//Check if we are in demo mode
					if(connectionManager.deviceProperties.get("DEMO_MODE") != null){
				 		stringArray = getResources().getStringArray(R.array.Wiring_List);
					}else{//Body to list attached devices
						stringArray =  new String[connectionManager.listDeviceNames().size()];
						
						for(int i = 0; i < connectionManager.listDeviceNames().size(); i++){
							stringArray[i] = connectionManager.listDeviceNames().get(i).toString();
						}
					}
					strings.putExtra("StringListId", stringArray);
					strings.putExtra("SelectedItem", selectedIndex);
					strings.putExtra("Header", "Device List");
					if(connectionManager.deviceProperties.get("DEMO_MODE") == null)
						//Resign app as our device's observer
						connectionManager.closeDevice();
					startActivityForResult(strings, deviceRequestCode);
					overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
            	}
            	return true;	
            }
		});
		//--------------Google Play Services--------------
		////////////-----------Index App API------------\\\\\\\\\\
		apiClient = new GoogleApiClient.Builder(this).addApi(
				AppIndex.API).build();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ActivityTracker.onBackKey();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@SuppressLint("InflateParams") 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		AlertDialog.Builder aboutDialogBuilder = new AlertDialog.Builder(this);
		switch(id){
		//Demo mode selected
		case android.R.id.home:
			demoTapCount++;
			if(demoTapCount == 8){
				connectionManager.deviceProperties.put("DEMO_MODE", true);
					Toast.makeText(findViewById(
							android.R.id.content).getContext(), 
							"Demo Mode Activated", 
							Toast.LENGTH_SHORT).show();
					refreshDeviceLabel();
			}
			return true;
		case R.id.contact:
				aboutDialogBuilder.setView(getLayoutInflater().inflate(R.layout.dialog_contact, null));
				aboutDialogBuilder.setNegativeButton("OK", null);
				aboutDialogBuilder.create();
				aboutDialogBuilder.show();
			return true;			
		case R.id.action_help:
			if(connectionManager.deviceProperties.get("DEVICE_NAME") != null){
				String name = (String)connectionManager.deviceProperties.get("DEVICE_NAME");
				if (name.startsWith("uBSP")){
					getLayoutInflater().inflate(R.layout.activity_help_ubsp, null);
				}else{
					getLayoutInflater().inflate(R.layout.activity_help, null);
				}
			}else{
				getLayoutInflater().inflate(R.layout.activity_help, null);
			}
			Intent help = new Intent(this,ActivityHelp.class);
			startActivity(help);
			return true;
		case R.id.about:
				aboutDialogBuilder.setView(getLayoutInflater().inflate(R.layout.dialog_about, null));
				aboutDialogBuilder.setNegativeButton("OK", null);
				aboutDialogBuilder.create();
				aboutDialogBuilder.show();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(bleReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		//Add broadcast listeners
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.galtatec.intent.BLE_CONNECTED");
		intentFilter.addAction("com.galtatec.intent.DATAUPDATE");
		intentFilter.addAction("com.galtatec.intent.INCORRECT_MODEL");
		registerAppReceiver(bleReceiver, intentFilter);
		//Refresh list label
		refreshDeviceLabel();
	}
	@Override
	public void onDestroy() {
		unregisterReceiver(deviceEventReceiver);
		super.onDestroy();
	}
	@Override
	public void onStart() {
	    super.onStart();
	    apiClient.connect();
	    AppIndex.AppIndexApi.start(apiClient, buildAppIndexAction());
	}
	@Override
	public void onStop() {
	    super.onStop();

	    AppIndex.AppIndexApi.end(apiClient, buildAppIndexAction());
	    apiClient.disconnect();
	}	
}
