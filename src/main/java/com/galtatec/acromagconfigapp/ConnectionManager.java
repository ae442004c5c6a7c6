package com.galtatec.acromagconfigapp;

import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.galtatec.comminterface.BLEService;
import com.galtatec.comminterface.ChecksumVerifier;
import com.galtatec.comminterface.UsbCommunicator;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ConnectionManager extends Application {

	private final String permissionAction = "com.android.recipes.USB_PERMISSION";

	/*
	 * Variables specific to BLE devices.
	 */
	private Intent serviceIntent;
	private Messenger serviceMessenger;
	private final Messenger replyMessenger;
	private ArrayList<String> pendingDeviceNames;




	private int packetIndex;
	private int packetCount;
	private byte[] receivedData;
	private boolean dataReady;

	//Default constructor.
	public ConnectionManager() {
		super();

		usbTransport = new UsbCommunicator();
		bleService = null;
		serviceMessenger = null;
		deviceProperties = new HashMap<String, Object>();
		packetIndex = 0;
		packetCount = 0;
		dataReady = false;
		checksumVerifier = new ChecksumVerifier();
		serviceConnection = new ServiceConnection() {
			// Called when the connection with the service is established
			public void onServiceConnected(ComponentName className, IBinder service) {
				serviceMessenger = new Messenger(service);

				try{
					// register this client with the service
					Message msg = Message.obtain(null, BLEService.MSG_REGISTER_CLIENT);
					if (msg != null) {
						msg.replyTo = replyMessenger;
						serviceMessenger.send(msg);
					} else {
						serviceMessenger = null;
					}
				} catch (Exception e) {
					Log.w("BluetoothLE","Error connecting to BleService",e);
					serviceMessenger = null;
				}
			}

			// Called when the connection with the service disconnects unexpectedly
			public void onServiceDisconnected(ComponentName className) {
				serviceMessenger = null;
			}
		};
		usbReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				System.out.println("I received this intent: " + action);
			 if (permissionAction.equals(action)){ //check if user gave permission to access the device
					synchronized(this){
						boolean permit = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
						if(permit){
							// Notify listeners!
							Intent outgoingIntent = new Intent("com.galtatec.intent.DEVICE_PERMISSION_GRANTED");
							sendBroadcast(outgoingIntent);
						}
					}
				} else if (action.equals("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE")){
					//TODO handle unexpected BLE input data
					byte[] data = intent.getByteArrayExtra("com.nordicsemi.nrfUART.EXTRA_DATA");

					if (data != null && data.length > 0) {
						byte tempByte = data[0];
					}


				} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) { // check if usb is attached
					// Usb device changed! Notify listeners!
					Intent outgoingIntent = new Intent("com.galtatec.intent.DEVICE_ATTACHED");
					sendBroadcast(outgoingIntent);
					if(deviceProperties.get("DEMO_MODE") != null){
						deviceProperties.clear();
					}
				} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) { 
					
					UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					//If opened device is detached, close and relaunch connection activity
					if  (( usbTransport.getDevice() != null) &&  usbTransport.getDevice().equals(device)) {

						closeUsbDevice();
						deviceProperties.clear();

						//check if the activity is in the foreground
						if(ActivityTracker.isInForeground()){
							//relaunch the connect activity
							Intent intnt = new Intent("android.intent.action.ConnectActivity");
							intnt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),22, intnt, 0 );
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
								e.printStackTrace();
							}
						}

					}
					// Notify listeners!
					Intent outgoingIntent = new Intent("com.galtatec.intent.DEVICE_DETACHED");
					sendBroadcast(outgoingIntent);
				}
			}
		}; 
		bleReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				System.out.println("I received this intent: " + action);

				if (action.equals("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE")){
					byte[] tempBytes;
					byte[] data;
					tempBytes = intent.getByteArrayExtra("com.nordicsemi.nrfUART.EXTRA_DATA");
					Log.i("Data received",  Arrays.toString(tempBytes));
					if (tempBytes == null) {
						return;
					}
					if(packetIndex < packetCount) {
						data = tempBytes;
						int offset = packetIndex * 20;
						int count;
						if (packetIndex == packetCount - 1) {
							//if this is the last packet the number of bytes might be less than 20
							count = receivedData.length - offset;
						} else {
							count = 20;
						}
						count = Math.min(count, Math.min(data.length, receivedData.length - offset));
						for (int i = 0; i < count; i++) {
							receivedData[i + offset] = data[i];
						}
						packetIndex++;
						if(packetIndex == packetCount) {
							//the entire message has been received
							packetIndex = 0;
							packetCount = 0;

							int[] unsignedData = toUnsignedInts(receivedData);
							int recvChecksum = ((receivedData[receivedData.length - 2] << 8) & 0xFFFF) + (receivedData[receivedData.length-1] & 0xFF);
							recvChecksum  &= 0xFFFF;
							if (checksumVerifier.verify(unsignedData, recvChecksum)) {
								dataReady = true;

								// Notify listeners!
								Intent outgoingIntent = new Intent("com.galtatec.intent.DATAUPDATE");
								outgoingIntent.putExtra("VALUE", receivedData);
								sendBroadcast(outgoingIntent);
							} else {
								//corrupted message
								dataReady = true;

								// Notify listeners!
								Intent outgoingIntent = new Intent("com.galtatec.intent.ERROR");
								sendBroadcast(outgoingIntent);
							}
						}
					} else if(tempBytes.length >= 3 && tempBytes[0] == 0x02 && tempBytes[1] == 0x55 && tempBytes[2] > 0x11) {
						//this is the first packet of messages that span multiple packets.
						receivedData = new byte[tempBytes[2] + 5]; //Account for 1 status, 1 endOffset, 2 initial bytes and 1 checksum byte.
						int firstCount = Math.min(20, Math.min(tempBytes.length, receivedData.length));
						for(int i = 0; i < firstCount; i++){
							receivedData[i] = tempBytes[i];
						}
						packetCount = (int)Math.ceil((tempBytes[2]+5)/20.0); //calculate number of packets needed to receive data
						packetIndex = 1;
					} else {
						receivedData = tempBytes.clone();
						dataReady = true;

						// Notify listeners!
						Intent outgoingIntent = new Intent("com.galtatec.intent.DATAUPDATE");
						outgoingIntent.putExtra("VALUE", tempBytes);
						sendBroadcast(outgoingIntent);
					}
				} else if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED")){
					if(connectionState == 3){
						disconnectBle();
						deviceProperties.clear();

						//check if the activity is in the foreground
						if(ActivityTracker.isInForeground()){
							//relaunch the connect activity
							Intent intnt = new Intent("android.intent.action.ConnectActivity");
							intnt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),22, intnt, 0 );
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
								e.printStackTrace();
							}
						}
					}
					// Notify listeners!
					Intent outgoingIntent = new Intent("com.galtatec.intent.DEVICE_DETACHED");
					sendBroadcast(outgoingIntent);
				} else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)){
					// ask the service to close the connection
					Message disconnectMessage = Message.obtain(null, BLEService.MSG_DISCONNECT_FROM_DEVICE);
					connectionState = 0;
					disconnectMessage.replyTo = replyMessenger;

					if(disconnectMessage != null){
						try{
							serviceMessenger.send(disconnectMessage);
						}catch(RemoteException e){
							Log.w("BluetoothLE","Lost connection to service",e);
							unbindService(serviceConnection);
						}
					}


				}
			}
		}; 
		replyMessenger = new Messenger(new BleNameHandler());
	}

	/** Breaks the outgoing byte array into 64 byte chunks and sends them over USB.
	 * @param bytes = bytes to be sent, delay = not used
	 * @return the byteBuffer returned for the last chunk.
	 */
	private ByteBuffer chunkAndSend(byte[] bytes, int delay){
		ByteBuffer retBuffer = ByteBuffer.allocate(64);
		byte[] data = new byte[64];
		int byteCount = bytes.length;
		int i, j;
		for(i = 0; i < ((bytes.length+61)/63); i++){
			if(byteCount > 63){
				if(i==0){
					for(j = 0; j < 64; j++){
						data[j] = bytes[i*64+j];
						byteCount = byteCount-1;
					}//end for j
				}else{
					for(j = 0; j < 63; j++){
						data[j+1] = bytes[(i-1)*63+64+j];
						byteCount = byteCount-1;
					}//end for j
				}//end else no status
			}else{
				for(j = 0; j < byteCount; j++)
					data[j + 1] = bytes[(i-1)*63+64+j];
			}//end else
			retBuffer = usbTransport.sendAndReceive(data);
		}//end for i
		return retBuffer;
		
	}

	/** Send and receive a message to write data to the SPI core.
	 * The first 64 bytes of the response are copied back into data.
	 * @param byteCount = number of bytes to write, data = bytes to write, at least 64 bytes long
	 */
	private void sendSpiWrite(int byteCount, byte[] data){
		byte[] sendPack = new byte[64];
		byte i;
		sendPack[0] = (byte) 0xAF; //set address pointer to SPIWRITE
		sendPack[1] = (byte) byteCount; //number of bytes to send to SPI Core
		for(i = 0; i < byteCount; i++){
			sendPack[i+2] = data[i]; //bytes to write
		}
		ByteBuffer retBuffer = sendCommand(sendPack);
		Log.i("Sent WriteSPI",  Arrays.toString(sendPack));
		Log.i("Recd WriteSPI",  Arrays.toString(retBuffer.array()));
		for(i = 0; i < 64; i++){
			data[i] = retBuffer.array()[i];
		}
	}

	/**
	 * Opens the USB device with the given name.
	 * @param deviceNameToOpen the name of the device to open.
	 */
	private void openUsbDevice(String deviceNameToOpen){
		deviceProperties.clear();
		HashMap<String, UsbDevice> deviceList = usbTransport.enumerateDevices();
		UsbDevice ttDevice = null;
		Log.i("Opening USB Device", deviceNameToOpen);
		ttDevice = deviceList.get(deviceNameToOpen);
		usbTransport.openDevice(ttDevice);
		deviceProperties.put("DEVICE_NAME", usbTransport.getDeviceName());
		if(deviceProperties.get("DEVICE_NAME") == null) return;

		if(usbTransport.getDeviceName().startsWith("TT233")) {
			deviceProperties.put("DEVICE_NAME", "TT233-0600");
		}
		if(usbTransport.getDeviceName().startsWith("uBSP")){
			ByteBuffer byteBuffer = readModelIdCommand();
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN); //change byte order to conform with hardware
			byte[] uId = new byte[4];
			int i;
			for(i=0;i< 4;i++)
				uId[i]=byteBuffer.get(i+2);

			String unitId = "";
			try {
				unitId = new String(uId, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			unitId = unitId.toString();
			unitId = unitId.replaceAll("\\u0000","");
			String deviceName = usbTransport.getDeviceName();
			deviceName = deviceName.substring(0,5);

			deviceName = deviceName.concat(unitId);

			//Put this device in the parameter map
			deviceProperties.put("DEVICE_NAME",deviceName);
		}
		if(usbTransport.getManufacturer().startsWith("TT233")){
			deviceProperties.put("DEVICE_NAME", "TT233-0600");
		}
		Log.i("Device Opened", usbTransport.getDeviceName());
		Log.i("Device Opened", usbTransport.getManufacturer());
		Log.i("Device Opened", deviceProperties.get("DEVICE_NAME").toString());
	}

	private void connectBleDevice(String deviceNameToOpen){

		BluetoothDevice mDevice = (BluetoothDevice) deviceProperties.get(deviceNameToOpen);
		deviceProperties.clear(); //Remove other device information

		// ask the service to connect
		Message connectMessage = Message.obtain(null, BLEService.MSG_CONNECT_TO_DEVICE);
		connectionState = 2;

		if (connectMessage != null) {
			connectMessage.obj = deviceNameToOpen;
			try {
				serviceMessenger.send(connectMessage);
			} catch (RemoteException e) {
			}
		}
		//Put this device in the parameter map
		deviceProperties.put("DEVICE_NAME", mDevice.getName());
		deviceProperties.put(mDevice.getName(), mDevice);
	}
	/**
	 * @param request bytes of the message to be sent to the connected module
	 * @return response bytes from the module
	 */
	private ByteBuffer sendCommand(byte[] request){
		ByteBuffer retBuffer;

		retBuffer = ByteBuffer.allocate(64);

 		//In demo mode nothing is sent.
		if(deviceProperties.get("DEMO_MODE") != null){
			retBuffer = ByteBuffer.allocate(256);
		} else if(deviceProperties.get("DEVICE_NAME").toString().startsWith("TT") || deviceProperties.get("DEVICE_NAME").toString().startsWith("SP") || deviceProperties.get("DEVICE_NAME").toString().startsWith("uBSP") || deviceProperties.get("DEVICE_NAME").toString().startsWith("DT")) {
			if (request.length > 64)
				retBuffer = chunkAndSend(request, 0);
			else {
				retBuffer = usbTransport.sendAndReceive(request);
			}
		} else {
			//Send a message to the service to write data
			if(request.length > 20) { //if the byte array is longer than the max ble packet size
				byte[] temp = new byte[request.length + 2];
				int[] unsignedData = toUnsignedInts(request);
				int checksum = checksumVerifier.compute(unsignedData);
				for (int i =0 ; i < request.length; i++){
					temp[i] = request[i];
				}
				temp[request.length] = (byte) (checksum >> 8);
				temp[request.length + 1] = (byte) checksum;

				Message writeMessage = Message.obtain(null, BLEService.MSG_WRITE_DATA);

				if (writeMessage != null) {
					writeMessage.obj = temp;
					try {
						Log.i("sendcommand", Arrays.toString(temp));
						serviceMessenger.send(writeMessage);
					} catch (RemoteException e) {
					}
				}
			}else{
				Message writeMessage = Message.obtain(null, BLEService.MSG_WRITE_DATA);
				if(writeMessage != null){
					writeMessage.obj = request;

					try{
						serviceMessenger.send(writeMessage);

					}catch(RemoteException e)
					{
					}
				}
			}
			retBuffer = ByteBuffer.allocate(64);
		}

		return retBuffer;
	}
	// Converts an array of signed bytes to an array of unsigned integers
	private static int[] toUnsignedInts(byte[] bytes) {
		int[] uints = new int[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			uints[i] = (int)bytes[i] & 0xFF;
		}
		return uints;
	}

	private void setChipSelectHigh(){
		byte[] request = new byte[64];
		request[0] = (byte) 0x9B;
		request[1] = (byte) 0x82;
		request[2] = (byte) 0x06;
		request[3] = (byte) 0x01;
		Log.i("TakeSSHi",  Arrays.toString(request));
		sendCommand(request);
	}

	private void setChipSelectLow(){
		byte[] request = new byte[64];
		request[0] = (byte) 0x9B;
		request[1] = (byte) 0x82;
		request[2] = (byte) 0x06;
		request[3] = (byte) 0x00;
		Log.i("TakeSSLo",  Arrays.toString(request));
		sendCommand(request);
	}

	private void closeUsbDevice(){
		Log.i("USB", "Closing Device");
		usbTransport.closeDevice();
	}

	private void disconnectBle(){
		deviceProperties.clear();

		//Send a message to the service to close Gatt
		Message closeMessage = Message.obtain(null, BLEService.MSG_DISCONNECT_FROM_DEVICE);

		connectionState = 0;

		if(closeMessage != null){
			try{
				serviceMessenger.send(closeMessage);
			}catch(RemoteException e)
			{
			}
		}
	}

	/**
	 * Writes a value to the input's calibration register.
	 * @param writeConfig
	 *            - register selection
	 * @param value
	 *          - value to write, sent most significant byte first
	 */
	public ByteBuffer calInputCommand(byte writeConfig, int value){
		byte[] request = new byte[7];
		request[0] = (byte) 0x01; //indicates command
		request[1] = (byte) CommandCode.CAL_INPUT.getValue();
		request[2] = writeConfig;
		request[3] = (byte) (value >> 24);
		request[4] = (byte) (value >> 16);
		request[5] = (byte) (value >> 8);
		request[6] = (byte) (value & 0xFF);
		return sendCommand(request);
	}

	/**
	 * Reads bytes from the EEPROM.
	 * @param address - the address of the memory to read from
	 * @param byteCount - number of bytes to read
	 */
	public ByteBuffer readEepromCommand(int address, int byteCount) {
		byte[] request = new byte[5];
		request[0] = (byte) 0x01; //indicates command
		request[1] = (byte) CommandCode.READ_EEPROM.getValue();
		request[2] = (byte) (address & 0xFF);
		request[3] = (byte) (address >> 8);
		request[4] = (byte) byteCount;
		return sendCommand(request);
	}

	/**
	 * Writes bytes to the EEPROM.
	 * @param address - the address of the memory to write to
	 * @param data - bytes to write to the requested address
	 */
	public ByteBuffer writeEepromCommand(int address, byte[] data) {
		byte[] cmd = new byte[5];
		cmd[0] = (byte) 0x01; //indicates command
		cmd[1] = (byte) CommandCode.WRITE_EEPROM.getValue();
		cmd[2] = (byte) (address & 0xFF);
		cmd[3] = (byte) (address >> 8);
		cmd[4] = (byte) data.length;
		byte[] request = new byte[cmd.length + data.length];

		System.arraycopy(cmd, 0, request, 0, cmd.length);

		System.arraycopy(data, 0, request, cmd.length, data.length);
		Log.i("WriteEEPROM", Arrays.toString(request));
		return sendCommand(request);
	}

	/**
	 * Sends an input calibration command for channel 0
	 * @param writeConfig - sent as 1 when true, 0 when false
	 */
	public ByteBuffer calInputStateCommand(boolean writeConfig) {
		int temp;
		byte[] request = new byte[4];
		request[0] = (byte) 0x01; //indicates command
		request[1] = (byte) CommandCode.CAL_INPUT.getValue();
		request[2] = (byte) 0;
		if (writeConfig)
			temp = 1;
		else
			temp = 0;

		request[3] = (byte) temp;
		return sendCommand(request);
	}

	/**
	 * Writes the analog output level
	 * @param channel - sent as 1 when true, 0 when false
	 * @param level - 16-bit output value, sent least significant byte first
	 */
	public ByteBuffer writeOutputCommand(boolean channel, int level) {
		byte[] request = new byte[5];
		request[0] = (byte) 0x01; //indicates command
		request[1] = (byte) CommandCode.WRITE_OUTPUT.getValue();
		int temp;
		if(channel)
			temp = 1;
		else
			temp = 0;

		request[2] = (byte) 	temp;
		request[3] =  (byte)    (level & 0xFF);
		request[4] =  (byte)    (level >> 8);

		return sendCommand(request);
	}


	/**
	 *  Sets the Constant Current value in the DT224E module
	 * @param setting
	 *            - Constant Current Setting
	 * @return byte buffer from the DT224 device
	 */
	public ByteBuffer writeIdacCommand(byte setting) {
		byte[] request = new byte[3];
		request[0] = (byte) 0x01; //indicates command
		request[1] = (byte) CommandCode.WRITE_IDAC.getValue();
		request[2] = setting;

		return sendCommand(request);
	}

	/**
	 * Sends the set unstrained offsets command to a DT224.
	 * @param matrixRegister		first data byte
	 * @param dataRegisterChannel	second data byte
	 * @return byte buffer from the DT224 device
	 */
	public ByteBuffer setUnstrainedOffsetsCommand(byte matrixRegister, byte dataRegisterChannel) {
		byte[] request = new byte[4];
		request[0] = (byte) 0x01; //indicates command
		request[1] = (byte) CommandCode.SET_UNSTRAINED_OFFSETS.getValue();
		request[2] = matrixRegister;
		request[3] = dataRegisterChannel;
		return sendCommand(request);
	}

	/**
	 * Sets the analog output level for calibration purposes
	 * @param channel - Channel to set
	 * @param level - 16-bit value for the analog output to go to
	 */
	public ByteBuffer setOutputForCalCommand(int channel, int level){
		byte[] request = new byte[5];
		request[0] = (byte) 0x01; //indicates command
		request[1] = (byte) CommandCode.SET_OUTPUT_FOR_CAL.getValue();
		request[2] = (byte) 	channel;
		request[3] =  (byte)    (level & 0xFF);
		request[4] =  (byte)    (level >> 8);

		return sendCommand(request);
	}


	/**
	 * Sends an output calibration command for channel 0
	 * @param writeConfig - sent as 1 when true, 0 when false
	 * @return: byte buffer response from the module
	 */
	public ByteBuffer calOutputStateCommand(boolean writeConfig) {
		int temp;
		byte[] request = new byte[4];
		request[0] = (byte) 0x01; //indicates command
		request[1] = (byte) CommandCode.CAL_OUTPUT.getValue();
		request[2] = (byte) 0;
		if (writeConfig)
			temp = 1;
		else
			temp = 0;

		request[3] = (byte) temp;
		return sendCommand(request);
	}


	/**
	 * Sends an output calibration command for the given channel
	 * @param writeConfig - sent as 1 when true, 0 when false
	 * @param configData - the channel to calibrate
	 * @return: byte buffer response from the module
	 */
	public ByteBuffer calOutputChannelCommand(boolean writeConfig, byte configData) {
		int temp;
		byte[] request = new byte[4];
		request[0] = (byte) 0x01; //indicates command
		request[1] = (byte) CommandCode.CAL_OUTPUT.getValue();
		request[2] = configData;
		if (writeConfig)
			temp = 1;
		else
			temp = 0;

		request[3] = (byte) temp;
		return sendCommand(request);
	}

	/**
	 * Sends an input calibration command for the given channel of a DT module
	 * @param writeConfig - sent as 1 when true, 0 when false
	 * @param configData - the channel to calibrate
	 * @return: byte buffer response from the module
	 */
	public ByteBuffer calDtInputsCommand(boolean writeConfig, byte configData) {
		int temp;
		byte[] request = new byte[4];
		request[0] = (byte) 0x01; //indicates command
		request[1] = (byte) CommandCode.CAL_DT_INPUTS.getValue();
		request[2] = configData;
		if (writeConfig)
			temp = 1;
		else
			temp = 0;

		request[3] = (byte) temp;

		return sendCommand(request);
	}

	/**
	 * Sets the analog output level for calibration purposes
	 * @param channel - sent as 1 when true, 0 when false
	 * @param level - 16-bit value for the analog output to go to
	 */
	public ByteBuffer setOutputLevelForCalCommand(boolean channel, int level){
		byte[] request = new byte[5];
		request[0] = (byte) 0x01; //indicates command
		request[1] = (byte) CommandCode.SET_OUTPUT_FOR_CAL.getValue();
		int temp;
		if(channel)
			temp = 1;
		else
			temp = 0;

		request[2] = (byte) 	temp;
		request[3] =  (byte)    (level & 0xFF);
		request[4] =  (byte)    (level >> 8);

		return sendCommand(request);
	}

	/**
	 * Sends a new password to the device.
	 * @param password
	 *            - byte array of the password, at most 18 bytes
	 * @return response from the device
	 */
	public ByteBuffer setPasswordCommand(byte[] password) {
		byte[] temp = new byte[2];
		temp[0] = (byte) 0x01; //indicates command
		temp[1] = (byte) CommandCode.SET_PASSWORD.getValue();
		byte[] temp2 = new byte[20];

		System.arraycopy(temp, 0, temp2, 0, temp.length);

		System.arraycopy(password, 0, temp2, temp.length, password.length);
		return sendCommand(temp2);
	}

	/**
	 * Sends the password to the device to unlock it.
	 * @param password
	 *            - byte array of the password, at most 18 bytes
	 * @return response from the device
	 */
	public ByteBuffer verifyPasswordCommand(byte[] password) {
		byte[] cmd = new byte[2];
		cmd[0] = (byte) 0x01; //indicates command
		cmd[1] = (byte) CommandCode.VERIFY_PASSWORD.getValue();
		byte[] data = new byte[20];

		System.arraycopy(cmd, 0, data, 0, cmd.length);

		System.arraycopy(password, 0, data, cmd.length, password.length);

		return sendCommand(data);
	}

	/**
	 * Clear the list of pending device names.
	 */
	public void clearDeviceNames(){
		pendingDeviceNames.clear();
	}

	/**
	 * Runs input calibration procedure on a TT233
	 * @param channel the channel number
	 */
	public void runInputCal(byte channel){
		byte[] retVal = new byte[10];
		byte[] data = new byte[64];
		int errorCheck = 0;
		Log.i("Input Cal",  "TT233");
		try{
			setChipSelectLow();
			Thread.sleep(1);
			data[0] = (byte) 0x43;
			data[1] = (byte) 0x4F;
			sendSpiWrite(2, data);
			Thread.sleep(1);
			setChipSelectHigh();
			Thread.sleep(300);
			setChipSelectLow();
			Thread.sleep(1);
			data[0] = (byte) 0x00;
			data[1] = channel;
			sendSpiWrite(2, data);
			Thread.sleep(1);
			setChipSelectHigh();
			Thread.sleep(300);
			setChipSelectLow();
			Thread.sleep(1);
			data[0] = (byte) 0x55;
			sendSpiWrite(1, data);
			if(data[2] != 0x0D){
				errorCheck = -1;
			}
			Thread.sleep(12);
			setChipSelectHigh();
		}catch(InterruptedException e){
			e.printStackTrace();
			errorCheck = -1;
		}
		// 0 on success, -1 on failure

		Log.i("Result of TT233 cal", String.format("%d",(byte)errorCheck));
		retVal[0] = 0x06;
		retVal[9] = (byte)errorCheck;
		// Notify listeners!
		Intent outgoingIntent = new Intent("com.galtatec.intent.DATAUPDATE");
		outgoingIntent.putExtra("VALUE", retVal);
		sendBroadcast(outgoingIntent);
	}
	/**
	 * Runs input calibration procedure on a TT233
	 * @param channelA the channel number
	 * @param channelB the channel number
	 */
	public void runTwoStageCal(byte channelA, byte channelB){
		byte[] retVal = new byte[10];
		byte[] data = new byte[64];
		int errorCheck = 0;
		Log.i("Input Cal",  "TT233");
		try{
			setChipSelectLow();
			Thread.sleep(12);
			data[0] = (byte) 0x57;
			data[1] = (byte) 0x43;
			sendSpiWrite(2, data);
			Thread.sleep(12);
			setChipSelectHigh();
			Thread.sleep(500);
			setChipSelectLow();
			Thread.sleep(12);
			data[0] = (byte) 0x00;
			data[1] = (byte) 0x00;
			sendSpiWrite(2, data);
			Thread.sleep(25);
			setChipSelectHigh();
			Thread.sleep(500);
			setChipSelectLow();
			Thread.sleep(12);
			data[0] = (byte) 0x55;
			sendSpiWrite(1, data);
			if(data[2] != 0x0D){
				errorCheck = -1;
			}
			Thread.sleep(12);
			setChipSelectHigh();
			Thread.sleep(500);
			setChipSelectLow();
			Thread.sleep(1);
			data[0] = (byte) 0x43;
			data[1] = (byte) 0x49;
			sendSpiWrite(2, data);
			Thread.sleep(1);
			setChipSelectHigh();
			Thread.sleep(300);
			setChipSelectLow();
			Thread.sleep(1);
			data[0] = (byte) 0x00;
			data[1] = channelA;
			sendSpiWrite(2, data);
			Thread.sleep(1);
			setChipSelectHigh();
			Thread.sleep(300);
			setChipSelectLow();
			Thread.sleep(1);
			data[0] = (byte) 0x55;
			sendSpiWrite(1, data);
			if(data[2] != 0x0D){
				errorCheck = -1;
			}
			Thread.sleep(12);
			setChipSelectHigh();
			Thread.sleep(12);
			setChipSelectLow();
			Thread.sleep(12);
			data[0] = (byte) 0x57;
			data[1] = (byte) 0x43;
			sendSpiWrite(2, data);
			Thread.sleep(12);
			setChipSelectHigh();
			Thread.sleep(500);
			setChipSelectLow();
			Thread.sleep(12);
			data[0] = (byte) 0x00;
			data[1] = channelB;
			sendSpiWrite(2, data);
			Thread.sleep(25);
			setChipSelectHigh();
			Thread.sleep(500);
			setChipSelectLow();
			Thread.sleep(12);
			data[0] = (byte) 0x55;
			sendSpiWrite(1, data);
			if(data[2] != 0x0D){
				errorCheck = -1;
			}
			Thread.sleep(12);
			setChipSelectHigh();
			Thread.sleep(500);

		}catch(InterruptedException e){
			e.printStackTrace();
			errorCheck = -1;
		}
		// 0 on success, -1 on failure

		Log.i("Result of TT233 cal", String.format("%d",(byte)errorCheck));
		retVal[0] = 0x05;
		retVal[9] = (byte)errorCheck;
		// Notify listeners!
		Intent outgoingIntent = new Intent("com.galtatec.intent.DATAUPDATE");
		outgoingIntent.putExtra("VALUE", retVal);
		sendBroadcast(outgoingIntent);
	}

	/**
	 * Runs offset calibration on a TT233. Only stage 0 talks to the device.
	 */
	public void runOffsetCal(int stage){
		byte[] retVal = new byte[10];
		byte[] data = new byte[64];
		Log.i("Input Cal",  "TT233");

		if(stage == 0){
			try{
				setChipSelectLow();
				Thread.sleep(1);
				data[0] = (byte) 0x43;
				data[1] = (byte) 0x53;
				sendSpiWrite(2, data);
				Thread.sleep(1);
				setChipSelectHigh();
				Thread.sleep(300);
				setChipSelectLow();
				Thread.sleep(1);
				data[0] = (byte) 0x55;
				data[1] = (byte) 0x55;
				sendSpiWrite(2, data);
				Thread.sleep(50);
				setChipSelectHigh();
				if(data[3] != 0x0d){
					retVal[0] = 0x13;
					retVal[9] = (byte) -1;
				}
				else if(data[2] == 0){
					retVal[0] = 0x12;
					retVal[9] = (byte) 0;
				}
				else{
					retVal[0] = 0x13;
					retVal[9] = data[2];
				}

			}catch(InterruptedException e){
				e.printStackTrace();
				retVal[0] = 0x13;
				retVal[0] = 0x13;
				retVal[9] = (byte) -1;
			}
			Intent outgoingIntent = new Intent("com.galtatec.intent.DATAUPDATE");
			outgoingIntent.putExtra("VALUE", retVal);
			sendBroadcast(outgoingIntent);
		}else{
			retVal[0] = 0x12;
			retVal[9] = (byte) 0;
			Intent outgoingIntent = new Intent("com.galtatec.intent.DATAUPDATE");
			outgoingIntent.putExtra("VALUE", retVal);
			sendBroadcast(outgoingIntent);
		}
	}

	/**
	 * Opens a device by name, over USB for TT, SP, DT and uBSP devices, otherwise over BLE.
	 * @param deviceNameToOpen the name of the device to open.
	 */
	public void openDevice(String deviceNameToOpen){
		if(!deviceNameToOpen.startsWith("TT") && !deviceNameToOpen.startsWith("SP") && !deviceNameToOpen.startsWith("DT") && !deviceNameToOpen.startsWith("uBSP")){
			connectBleDevice(deviceNameToOpen);
		} else {
			Log.i("Opening", deviceNameToOpen);
			openUsbDevice(deviceNameToOpen);
		}
	}

	/**
	 * Closes the connection to the current device whether it is using USB or BLE
	 */
	public void closeDevice(){
		closeUsbDevice();
		disconnectBle();
		deviceProperties.clear();

	}

	/**
	 * Sends an input calibration command for the given channel
	 * @param writeConfig - sent as 1 when true, 0 when false
	 * @param configData - the channel to calibrate
	 */
	public ByteBuffer calInputChannelCommand(boolean writeConfig, byte configData) {
		int temp;
		byte[] request = new byte[4];
		request[0] = (byte) 0x01; //indicates command
		request[1] = (byte) CommandCode.CAL_INPUT.getValue();
		request[2] =  configData;
		if (writeConfig)
			temp = 1;
		else
			temp = 0;

		request[3] = (byte) temp;

		return sendCommand(request);
	}

	/**
	 * Gets the specified channel's analog to digital converter input value
	 *
	 * @param channel
	 *            - the channel to read from.
	 * @return the value of the corresponding channel as byte array
	 */
	public ByteBuffer readInputCommand(byte channel) {
		byte[] request = new byte[3];
		request[0] = (byte) 0x01; //indicates command
		request[1] = (byte) CommandCode.READ_INPUT.getValue();
		request[2] = channel;
		return sendCommand(request);
	}

	/**
	 * Writes calibration values to a TT233 and broadcasts the result.
	 *
	 * @param calData - the eight calibration bytes to write, in order.
	 */
	public void writeCalibrationData(byte[] calData) {
		byte[] retVal = new byte[10];
		byte[] data = new byte[64];
		int errorCheck = 0;

		try{
			//try to set first set of register values.
			setChipSelectLow();
			Thread.sleep(1);
			data[0] = (byte) 0x57;
			data[1] = (byte) 0x52;
			sendSpiWrite(2, data);
			Thread.sleep(12);
			setChipSelectHigh();
			Thread.sleep(500);
			setChipSelectLow();
			Thread.sleep(12);
			data[0] = (byte) 0x00;
			data[1] = calData[0];//coefficient 1
			sendSpiWrite(2, data);
			Thread.sleep(25);
			setChipSelectHigh();
			Thread.sleep(500);
			setChipSelectLow();
			Thread.sleep(12);
			data[0] = (byte) 0x55;//write check
			sendSpiWrite(1, data);
			if(data[2] != 0x0D) {
				//bad response error out.
				errorCheck = -1;
			}
			Thread.sleep(12);
			setChipSelectHigh();
			Thread.sleep(500);
			setChipSelectLow();
			Thread.sleep(12);
			data[0] = (byte) 0x57;
			data[1] = (byte) 0x42;
			sendSpiWrite(2, data);
			Thread.sleep(12);
			setChipSelectHigh();
			Thread.sleep(500);
			setChipSelectLow();
			Thread.sleep(12);
			data[0] = (byte) 0x00;
			data[1] = calData[1]; //coefficient 2
			sendSpiWrite(2, data);
			Thread.sleep(25);
			setChipSelectHigh();
			Thread.sleep(500);
			setChipSelectLow();
			Thread.sleep(12);
			data[0] = (byte) 0x55;
			sendSpiWrite(1, data);
			if(data[2] != 0x0D) {
				//bad response error out.
				errorCheck = -1;
			}
			Thread.sleep(12);
			setChipSelectHigh();
			Thread.sleep(500);
			setChipSelectLow();
			Thread.sleep(12);
			data[0] = (byte) 0x57;
			data[1] = (byte) 0x46;
			sendSpiWrite(2, data);
			Thread.sleep(12);
			setChipSelectHigh();
			Thread.sleep(500);
			setChipSelectLow();
			Thread.sleep(12);
			data[0] = (byte) 0x00;
			data[1] = calData[2]; //coefficient 3
			sendSpiWrite(2, data);
			Thread.sleep(25);
			setChipSelectHigh();
			Thread.sleep(500);
			setChipSelectLow();
			Thread.sleep(12);
			data[0] = (byte) 0x55;
			sendSpiWrite(1, data);
			if(data[2] != 0x0D) {
				//bad response error out.
				errorCheck = -1;
			}
			Thread.sleep(12);
			setChipSelectHigh();
			Thread.sleep(500);
			setChipSelectLow();
			Thread.sleep(12);
			data[0] = (byte) 0x57;
			data[1] = (byte) 0x43;
			sendSpiWrite(2, data);
			Thread.sleep(12);
			setChipSelectHigh();
			Thread.sleep(500);
			setChipSelectLow();
			Thread.sleep(12);
			data[0] = (byte) 0x00;
			data[1] = calData[3]; //coefficient 4
			sendSpiWrite(2, data);
			Thread.sleep(25);
			setChipSelectHigh();
			Thread.sleep(500);
			setChipSelectLow();
			Thread.sleep(12);
			data[0] = (byte) 0x55;
			sendSpiWrite(1, data);
			if(data[2] != 0x0D) {
				//bad response error out.
				errorCheck = -1;
			}
			Thread.sleep(12);
			setChipSelectHigh();
			Thread.sleep(500);
			setChipSelectLow();
			Thread.sleep(12);
			data[0] = (byte) 0x57;
			data[1] = (byte) 0x5A;
			sendSpiWrite(2, data);
			Thread.sleep(12);
			setChipSelectHigh();
			Thread.sleep(500);
			setChipSelectLow();
			Thread.sleep(12);
			data[0] = calData[4];
			data[1] = calData[5]; //zero setting
			sendSpiWrite(2, data);
			Thread.sleep(25);
			setChipSelectHigh();
			Thread.sleep(500);
			setChipSelectLow();
			Thread.sleep(12);
			data[0] = (byte) 0x55;//write check
			sendSpiWrite(1, data);
			if(data[2] != 0x0D) {
				//bad response error out.
				errorCheck = -1;
			}
			Thread.sleep(12);
			setChipSelectHigh();
			Thread.sleep(500);
			setChipSelectLow();
			Thread.sleep(12);
			data[0] = (byte) 0x57;
			data[1] = (byte) 0x53;
			sendSpiWrite(2, data);
			Thread.sleep(12);
			setChipSelectHigh();
			Thread.sleep(500);
			setChipSelectLow();
			Thread.sleep(12);
			data[0] = calData[6];
			data[1] = calData[7]; //span setting
			sendSpiWrite(2, data);
			Thread.sleep(25);
			setChipSelectHigh();
			Thread.sleep(500);
			setChipSelectLow();
			Thread.sleep(12);
			data[0] = (byte) 0x55;//write check
			sendSpiWrite(1, data);
			if(data[2] != 0x0D) {
				//bad response error out.
				errorCheck = -1;
			}
			Thread.sleep(12);
			setChipSelectHigh();

		}catch(InterruptedException e){
			e.printStackTrace();
			errorCheck = -1;
		}

		Log.i("Result of TT233 write", String.format("%d",(byte)errorCheck));
		retVal[0] = 0x01;
		retVal[9] = (byte)errorCheck;
		// Notify listeners!
		Intent outgoingIntent = new Intent("com.galtatec.intent.DATAUPDATE");
		outgoingIntent.putExtra("VALUE", retVal);
		sendBroadcast(outgoingIntent);
	}

	/**
	 * Clears the pending device names and sends a status request to the BLE service.
	 * @return false if the service could not be reached
	 */
	public boolean requestServiceStatus(){
		pendingDeviceNames.clear();

    	//Send a status request to the service
		Message serviceMessage = Message.obtain(null, BLEService.MSG_START_SCAN);
		serviceMessage.replyTo = replyMessenger;
		if(serviceMessage != null){
			try{
				serviceMessenger.send(serviceMessage);
			}catch(RemoteException e)
			{
				Log.w("BluetoothLE","Lost connection to service",e);
				unbindService(serviceConnection);
				return false;
			}
		}
		return true;
	}

	/**
	 * Sends a request to the BLE service.
	 */
	public void sendStatusRequest() {
		Message statusMessage = Message.obtain(null, BLEService.MSG_CONNECTION_STATUS_CHANGED);
		statusMessage.replyTo = replyMessenger;
		if(statusMessage != null){
			try{
				serviceMessenger.send(statusMessage);
			}catch(RemoteException e)
			{
				Log.w("BluetoothLE","Lost connection to service",e);
				unbindService(serviceConnection);
			}
		}
	}

	/**
	 * Returns the names of the attached USB devices followed by the BLE device names reported by the service.
	 *
	 * @return list of device names
	 */
	public ArrayList<String> listDeviceNames() {

		HashMap<String, UsbDevice> deviceList = usbTransport.enumerateDevices();
		String deviceName = "";

		ArrayList<String>  deviceNames = new ArrayList<String>();
		for (String key : deviceList.keySet()) {
			deviceName = key;
			deviceNames.add(deviceName);
		}

		int usbCount = deviceNames.size();
		for(int i = usbCount; i<(usbCount + pendingDeviceNames.size());i++){
			deviceNames.add(pendingDeviceNames.get(i - usbCount));
		}
		return deviceNames;
	}

	/**
	 * Reads all the channel's analog to digital converter values
	 * @return the response buffer from the device
	 */
	public ByteBuffer readInputsCommand() {
		byte[] request = new byte[2];
		request[0] = (byte) 0x01; //indicates command
		request[1] = (byte) CommandCode.READ_INPUT.getValue();
		return sendCommand(request);

	}

	/**
	 * Reads the input value from a TT233 and broadcasts it
	 */
	public void readInputValues(){
		byte[] retVal = new byte[10];
		byte[] data = new byte[64];
		Log.i("Read Input",  "TT233");
		try{
			setChipSelectLow();
			data[0] = (byte) 0x52;
			data[1] = (byte) 0x49;
			sendSpiWrite(2, data);
			setChipSelectHigh();
			Thread.sleep(300);
			setChipSelectLow();
			data[0] = (byte) 0x55;
			data[1] = (byte) 0x55;
			data[2] = (byte) 0x55;
			sendSpiWrite(3, data);
			setChipSelectHigh();
			if(data[4] == 0x0d){
				retVal[1] = data[2];
				retVal[2] = data[3];
			}else{
				retVal[9] = (byte) -1;
			}

		}catch(InterruptedException e){
			e.printStackTrace();
			retVal[9] = (byte) -1;
		}

		retVal[0] = (byte)0x02;
		// Notify listeners!
		Intent outgoingIntent = new Intent("com.galtatec.intent.DATAUPDATE");
		outgoingIntent.putExtra("VALUE", retVal);
		sendBroadcast(outgoingIntent);
	}

	/**
	 * Start thermocouple calibration run
	 */
	public void runTcalStart(){
		byte[] retVal = new byte[10];
		byte[] data = new byte[64];
		int errorCheck = 0;
		Log.i("Input Cal",  "TT233");
		try{
			setChipSelectLow();
			Thread.sleep(1);
			data[0] = (byte) 0x43;
			data[1] = (byte) 0x54;
			sendSpiWrite(2, data);
			Thread.sleep(1);
			setChipSelectHigh();
			Thread.sleep(300);
			setChipSelectLow();
			Thread.sleep(1);
			data[0] = (byte) 0x00;
			data[1] = (byte) 0x00;
			sendSpiWrite(2, data);
			Thread.sleep(1);
			setChipSelectHigh();
			Thread.sleep(300);
			setChipSelectLow();
			Thread.sleep(1);
			data[0] = (byte) 0x55;
			sendSpiWrite(1, data);
			if(data[2] != 0x0D){
				errorCheck = -1;
			}
			Thread.sleep(12);
			setChipSelectHigh();
		}catch(InterruptedException e){
			e.printStackTrace();
			errorCheck = -1;
		}

		Log.i("TT233 tcal start", String.format("%d",(byte)errorCheck));
		retVal[0] = 0x12;
		retVal[9] = (byte)errorCheck;
		// Notify listeners!
		Intent outgoingIntent = new Intent("com.galtatec.intent.DATAUPDATE");
		outgoingIntent.putExtra("VALUE", retVal);
		sendBroadcast(outgoingIntent);
	}

	/**
	 * Restarts the Device <br>
	 * @return the response buffer from the device
	 */
	public ByteBuffer resetDeviceCommand() {
		byte[] request = new byte[2];
		request[0] = (byte) 0x01; //indicates command
		request[1] = (byte) CommandCode.RESET_DEVICE.getValue();
		return sendCommand(request);
	}
	/**
	 * Reset TT233 device
	 * @return a buffer whose byte [2] is 1 when the reset sequence completed
	 */
	public ByteBuffer resetTt233Device() {
		byte[] retVal = new byte[10];
		byte[] data = new byte[64];
		Log.i("Resetting",  "TT233");

		try{
			data[0] = (byte) 0x9B;
			data[1] = (byte) 0x81;
			data[2] = (byte) 0x05;
			data[3] = (byte) 0x01;
			sendCommand(data);
			Thread.sleep(250);
			data[0] = (byte) 0x9B;
			data[1] = (byte) 0x81;
			data[2] = (byte) 0x05;
			data[3] = (byte) 0x00;
			sendCommand(data);
			Thread.sleep(250);
			retVal[2] = (byte)0x01;
		}catch(InterruptedException e){
			e.printStackTrace();
		}

		return ByteBuffer.wrap(retVal);
	}

	/**
	 * Restores the factory calibration
	 * @return the response buffer from the device
	 */
	public ByteBuffer restoreFactoryCalCommand() {
		byte[] request = new byte[2];
		request[0] = (byte) 0x01; //indicates command
		request[1] = (byte) CommandCode.RESTORE_FACTORY_CAL.getValue();
		return sendCommand(request);
	}
	/**
	 * Performs a Factory Calibration check on TT233-0600
	 * @return the result in data byte [2];
	 */
	public ByteBuffer runFactoryCalCheck() {
		byte[] retVal = new byte[10];
		byte[] data = new byte[64];
		Log.i("Factory Cal",  "TT233");

		try{
			setChipSelectLow();
			Thread.sleep(1);
			data[0] = (byte) 0x43;
			data[1] = (byte) 0x52;
			sendSpiWrite(2, data);
			Thread.sleep(1);
			setChipSelectHigh();
			Thread.sleep(300);
			setChipSelectLow();
			Thread.sleep(1);
			data[0] = (byte) 0x00;
			data[1] = (byte) 0x00;
			sendSpiWrite(2, data);
			Thread.sleep(1);
			setChipSelectHigh();
			Thread.sleep(300);
			setChipSelectLow();
			Thread.sleep(1);
			data[0] = (byte) 0x55;
			sendSpiWrite(1, data);
			if(data[2] == 0x0D){
				retVal[2] = (byte)0x01;
			}
			Thread.sleep(12);
			setChipSelectHigh();
		}catch(InterruptedException e){
			e.printStackTrace();
		}

		return ByteBuffer.wrap(retVal);
	}


	/**
	 * Restores the out of box settings.
	 *
	 * @return the response buffer from the device
	 */
	public ByteBuffer restoreOutOfBoxCommand() {
		byte[] request = new byte[2];
		request[0] = (byte) 0x01; //indicates command
		request[1] = (byte) CommandCode.RESTORE_OUT_OF_BOX.getValue();
		return sendCommand(request);
	}

	/**
	 * Performs a Factory Calibration check on TT233-0600
	 * @return the result in data byte [2];
	 */
	public ByteBuffer runFactoryCalBCheck() {
		byte[] retVal = new byte[10];
		byte[] data = new byte[64];
		Log.i("Factory Cal",  "TT233");

		try{
			setChipSelectLow();
			Thread.sleep(1);
			data[0] = (byte) 0x43;
			data[1] = (byte) 0x42;
			sendSpiWrite(2, data);
			Thread.sleep(1);
			setChipSelectHigh();
			Thread.sleep(300);
			setChipSelectLow();
			Thread.sleep(1);
			data[0] = (byte) 0x00;
			data[1] = (byte) 0x00;
			sendSpiWrite(2, data);
			Thread.sleep(1);
			setChipSelectHigh();
			Thread.sleep(300);
			setChipSelectLow();
			Thread.sleep(1);
			data[0] = (byte) 0x55;
			sendSpiWrite(1, data);
			if(data[2] == 0x0D){
				retVal[2] = (byte)0x01;
			}
			Thread.sleep(1);
			setChipSelectHigh();
		}catch(InterruptedException e){
			e.printStackTrace();
		}

		return ByteBuffer.wrap(retVal);
	}

	/**
	 * Requests the module firmware number
	 * @return the response buffer from the device
	 */
	public ByteBuffer readFirmwareNumberCommand() {
		byte[] request = new byte[2];
		request[0] = (byte) 0x01; //indicates command
		request[1] = (byte) CommandCode.READ_FIRMWARE_NUMBER.getValue();
		return sendCommand(request);
	}

	private static class BleNameHandler extends Handler{
		private ConnectionManager service;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case BLEService.MSG_DEVICE_NAME_CHANGED: // BLE device name reported by the service
					service = (ConnectionManager) ActivityDeviceList.getAppContext().getApplicationContext();
					Bundle data = msg.getData();
					if (data != null) {
						if (data.containsKey("KEY_BLE_NAMES")) {
							String bleName = data.getString("KEY_BLE_NAMES");
							service.deviceProperties.get(bleName);
							service.pendingDeviceNames.add(bleName);
						}
					}
					break;
			}
			super.handleMessage(msg);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		//Setup usb device detection
		IntentFilter usbFilter = new IntentFilter();
		usbFilter.addAction(permissionAction);
		usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		registerReceiver(usbReceiver, usbFilter);

		//Setup BLE device detection
		IntentFilter filter = new IntentFilter();

		filter.addAction("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE");
		filter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		LocalBroadcastManager.getInstance(this).registerReceiver(bleReceiver, filter);


		usbTransport.setUsbManager((UsbManager) getSystemService(Context.USB_SERVICE));
		usbTransport.setPermissionIntent(PendingIntent.getBroadcast(this, 0, new Intent(permissionAction), 0));

		//Start the BLE service and bind to it.
		startService(new Intent(this, BLEService.class));

		registerActivityLifecycleCallbacks(new ActivityTracker());

		serviceIntent = new Intent(this, BLEService.class);
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);


		pendingDeviceNames = new ArrayList<String>();

		connectionState = 0;

		receivedData = new byte[256];
	}

	public ByteBuffer readModelIdCommand() {
		byte[] request = new byte[2];
		request[0] = (byte) 0x01; //indicates command
		request[1] = (byte) CommandCode.READ_MODEL_ID.getValue();
		return sendCommand(request);
	}

	/**
	 * Sends an initialization sequence
	 */
	public void sendInitSequence(){
		byte[] data = new byte[64];
		data[0] = (byte) 0x93;
		data[1] = (byte) 0x40;
		data[2] = (byte) 0x22;
		sendCommand(data);

		data[0] = (byte) 0x9F;
		data[1] = (byte) 0x03;
		data[2] = (byte) 0x06;
		data[3] = (byte) 0x00;
		sendCommand(data);

		data[0] = (byte) 0x9B;
		data[1] = (byte) 0x82;
		data[2] = (byte) 0x06;
		data[3] = (byte) 0x01;
		sendCommand(data);

		data[0] = (byte) 0x9F;
		data[1] = (byte) 0x02;
		data[2] = (byte) 0x05;
		data[3] = (byte) 0x00;
		sendCommand(data);

		data[0] = (byte) 0x9B;
		data[1] = (byte) 0x81;
		data[2] = (byte) 0x05;
		data[3] = (byte) 0x00;
		sendCommand(data);

	}

	/**
	 * Reads the TT233 calibration values and broadcasts them.
	 */
	public void readCalibrationData(){
		byte[] retVal = new byte[10];
		byte[] data = new byte[64];
		int errorCheck = 0;
		try{
			setChipSelectLow();
			Thread.sleep(1);
			data[0] = (byte) 0x52;
			data[1] = (byte) 0x52;
			sendSpiWrite(2, data);
			Thread.sleep(1);
			setChipSelectHigh();
			Thread.sleep(300);
			setChipSelectLow();
			Thread.sleep(1);
			data[0] = (byte) 0x55;
			data[1] = (byte) 0x55;
			data[2] = (byte) 0x55;
			sendSpiWrite(3, data);
			if(data[4] == 0x0D){
				retVal[1] = data[3];
			}else{
				errorCheck = -1;
			}
			Thread.sleep(1);
			setChipSelectHigh();
			Thread.sleep(300);
			setChipSelectLow();
			Thread.sleep(1);
			data[0] = (byte) 0x52;
			data[1] = (byte) 0x42;
			sendSpiWrite(2, data);
			Thread.sleep(1);
			setChipSelectHigh();
			Thread.sleep(300);
			setChipSelectLow();
			Thread.sleep(1);
			data[0] = (byte) 0x55;
			data[1] = (byte) 0x55;
			data[2] = (byte) 0x55;
			sendSpiWrite(3, data);
			if(data[4] == 0x0D){
				retVal[2] = data[3];
			}else{
				errorCheck = -1;
			}
			Thread.sleep(1);
			setChipSelectHigh();
			Thread.sleep(300);
			setChipSelectLow();
			Thread.sleep(1);
			data[0] = (byte) 0x52;
			data[1] = (byte) 0x46;
			sendSpiWrite(2, data);
			Thread.sleep(1);
			setChipSelectHigh();
			Thread.sleep(300);
			setChipSelectLow();
			Thread.sleep(1);
			data[0] = (byte) 0x55;
			data[1] = (byte) 0x55;
			data[2] = (byte) 0x55;
			sendSpiWrite(3, data);
			if(data[4] == 0x0D){
				retVal[3] = data[3];
			}else{
				errorCheck = -1;
			}
			Thread.sleep(1);
			setChipSelectHigh();
			Thread.sleep(300);
			setChipSelectLow();
			Thread.sleep(1);
			data[0] = (byte) 0x52;
			data[1] = (byte) 0x43;
			sendSpiWrite(2, data);
			Thread.sleep(1);
			setChipSelectHigh();
			Thread.sleep(300);
			setChipSelectLow();
			Thread.sleep(1);
			data[0] = (byte) 0x55;
			data[1] = (byte) 0x55;
			data[2] = (byte) 0x55;
			sendSpiWrite(3, data);
			if(data[4] == 0x0D){
				retVal[4] = data[3];
			}else{
				errorCheck = -1;
			}
			Thread.sleep(1);
			setChipSelectHigh();
			Thread.sleep(300);
			setChipSelectLow();
			Thread.sleep(1);
			data[0] = (byte) 0x52;
			data[1] = (byte) 0x5A;
			sendSpiWrite(2, data);
			Thread.sleep(1);
			setChipSelectHigh();
			Thread.sleep(300);
			setChipSelectLow();
			Thread.sleep(1);
			data[0] = (byte) 0x55;
			data[1] = (byte) 0x55;
			data[2] = (byte) 0x55;
			sendSpiWrite(3, data);
			if(data[4] == 0x0D){
				retVal[5] = data[2];
				retVal[6] = data[3];
			}else{
				errorCheck = -1;
			}
			Thread.sleep(1);
			setChipSelectHigh();
			Thread.sleep(300);
			setChipSelectLow();
			Thread.sleep(1);
			data[0] = (byte) 0x52;
			data[1] = (byte) 0x53;
			sendSpiWrite(2, data);
			Thread.sleep(1);
			setChipSelectHigh();
			Thread.sleep(300);
			setChipSelectLow();
			Thread.sleep(1);
			data[0] = (byte) 0x55;
			data[1] = (byte) 0x55;
			data[2] = (byte) 0x55;
			sendSpiWrite(3, data);
			if(data[4] == 0x0D){
				retVal[7] = data[2];
				retVal[8] = data[3];
			}else{
				errorCheck = -1;
			}
			Thread.sleep(1);
			setChipSelectHigh();
		}catch(InterruptedException e){
			Thread.currentThread().interrupt();
			errorCheck = -1;
		}

		retVal[0] = (byte) 0x00;
		retVal[9] = (byte)errorCheck;
		Log.i("Data from TT233",  Arrays.toString(retVal));
		Intent outgoingIntent = new Intent("com.galtatec.intent.DATAUPDATE");
		outgoingIntent.putExtra("VALUE",retVal);
		sendBroadcast(outgoingIntent);
	}
	public HashMap<String,Object> deviceProperties;
	private final UsbCommunicator usbTransport;
	BroadcastReceiver usbReceiver;
	/*
	 * Variables specific to Bluetooth LE devices.
	 */
	private ChecksumVerifier checksumVerifier;
	private BLEService bleService;
	// 0 = disconnected, 2 = connecting, 3 = connected
	public int connectionState;
	public BroadcastReceiver bleReceiver;
	private ServiceConnection serviceConnection;


	//Command codes understood by the modules.
	public enum CommandCode {
		READ_EEPROM(0x00),
		WRITE_EEPROM(0x01),
		READ_INPUT(0x02),
		READ_OUTPUT(0x03),
		WRITE_OUTPUT(0x04),
		CAL_INPUT(0x05),
		CAL_OUTPUT(0x06),
		RESET_DEVICE(0x07),
		WRITE_SERIAL(0x09),
		READ_MODULE_STATUS(0x0A),
		RESTORE_FACTORY_CAL(0x0B),
		RESTORE_OUT_OF_BOX(0x0C),
		SAVE_FACTORY_CAL(0x0D),
		READ_FIRMWARE_NUMBER(0x10),
		SET_OUTPUT_FOR_CAL(0x11),
		SET_PASSWORD(0x12),
		VERIFY_PASSWORD(0x13),
		READ_MODEL_ID(0x19),
		CAL_DT_INPUTS(0x1A),
		WRITE_IDAC(0x20),
		SET_UNSTRAINED_OFFSETS(0x21)
		;

		private final int value;
		private CommandCode(int code) {
			value = code;
		}

		public int getValue() {
			return value;
		}
	};
}
