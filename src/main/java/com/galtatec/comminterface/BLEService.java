/*
 * Runs a bound Android service that scans for Bluetooth LE devices, connects to a chosen one over
 * GATT and exchanges data through one RX characteristic. Clients send Messenger commands that
 * IncomingHandler dispatches. MSG_START_SCAN must come before MSG_CONNECT_TO_DEVICE, because
 * startScan is what fetches the ConnectionManager whose deviceProperties map holds scanned devices
 * by name. After a link comes up, gattCallback walks a fixed chain: discover services, read the
 * model number, read the RX characteristic, then enable its notifications and announce the
 * connection. Payloads over 20 bytes go out as 20-byte chunks 200 ms apart, and incoming
 * notifications are rebroadcast locally with their bytes.
 */
package com.galtatec.comminterface;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.galtatec.acromagconfigapp.ActivityConnect;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

@TargetApi(21)
public class BLEService extends Service implements BluetoothAdapter.LeScanCallback {

    private static final String LOG_TAG = BLEService.class.getSimpleName();
    /**
     * Single static Timer shared by every ChunkWriteTask, so the chunks of a payload run one after
     * another on its one background thread.
     */
    private static Timer scheduler = new Timer();

    /**
     * Writes waiting for the previous GATT write to finish; holds characteristics or descriptors
     * and is drained one item per onCharacteristicWrite or onDescriptorWrite callback.
     */
    private static final Queue<Object> pendingWrites = new ConcurrentLinkedQueue<Object>();
    /**
     * Set by performWrite and cleared by the matching write callback; while it is set,
     * enqueueWrite queues instead of writing.
     */
    private static boolean writeInProgress = false;

    /**
     * Custom service whose RX characteristic carries data both ways: writeData writes to it and
     * its notifications are rebroadcast by onCharacteristicChanged.
     */
    public final static UUID RX_SERVICE_UUID = UUID.fromString("ddcc788a-ee34-47ac-88cf-8180f871bf11");

    public final static UUID[] SERVICE_UUIDS = { RX_SERVICE_UUID };
    public final static UUID RX_CHARACTERISTIC_UUID = UUID.fromString("6d69c780-b879-11e4-9f5c-0800200c9a66");

    /**
     * Standard Device Information service and its characteristics, plus the Client Characteristic
     * Configuration descriptor that is written to turn notifications on.
     */
    public final static UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
    public final static UUID MANUFACTURER_NAME_UUID = UUID.fromString("00002A29-0000-1000-8000-00805f9b34fb");
    public final static UUID MODEL_NUMBER_UUID =UUID.fromString("00002A24-0000-1000-8000-00805f9b34fb");
    public final static UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Manufacturer data values that make onLeScan accept an advertising device; any other value
     * leaves the device out of deviceProperties.
     */
    private final static byte[] SCAN_MARKER_FF = {(byte)0xFF , (byte) 0xFF};
    private final static byte[] SCAN_MARKER_035F = {(byte)0x3 , (byte) 0x5F};

    private BluetoothManager bluetoothManager;
    public BluetoothAdapter bluetoothAdapter = null;
    /**
     * Obtained in startScan on API 21 and later; stopScan and the scan timeout use it.
     */
    public BluetoothLeScanner leScanner = null;
    /**
     * Created in onCreate only on API 21 and later; it forwards each result to onLeScan.
     */
    public ScanCallback scanCallback;

    /**
     * Address of the device that bluetoothGatt belongs to; connect compares against it to choose
     * between reusing that GATT object and creating a new one, and close resets it to null.
     */
    private String deviceAddress;

    /**  Connection states */
    private int connectionState = 0;

    /**
     * Fetched in startScan; connect, onLeScan and the GATT callbacks dereference it, so a scan
     * must have started first.
     */
    private ConnectionManager connectionManager;

    /**
     * Values for the int connectionState, which follows the GATT link; the enum state below
     * follows scanning and adapter status instead.
     */
    private final static int IDLE = 0;
    private final static int CONNNECTING = 1;
    private final static int CONNECTED = 2;

    /**
     * Changed only through setState; stopScan and the scan timeout act only while it is SCANNING,
     * and MSG_DISCONNECT_FROM_DEVICE is ignored while it is CONNECTING.
     */
    private ConnectionState state = ConnectionState.UNKNOWN;

    public static enum ConnectionState {
        UNKNOWN, IDLE, SCANNING, BLUETOOTH_OFF, CONNECTING, CONNECTED, DISCONNECTING
    }


    /**
     * GATT link to the current device, created in connect and released in close; writeData and
     * performWrite require it to be non-null.
     */
    private BluetoothGatt bluetoothGatt;


    public class LocalBinder extends Binder {

    }

    private final IBinder binder = new LocalBinder();
    /**
     * Command messages
     */
    public static final int MSG_REGISTER_CLIENT = 1;
    /**
     * MSG_CONNECT_TO_DEVICE carries the device key in obj and MSG_WRITE_DATA carries the payload
     * bytes in obj, while MSG_DEVICE_NAME_CHANGED travels from the service to clients.
     */
    static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_START_SCAN = 3;
    static final int MSG_STATE_CHANGED = 4;
    public static final int MSG_DEVICE_NAME_CHANGED = 5;
    public static final int MSG_CONNECT_TO_DEVICE = 6;
    public static final int MSG_CONNECTION_STATUS_CHANGED = 9;
    public static final int MSG_DISCONNECT_FROM_DEVICE = 7;
    public static final int MSG_WRITE_DATA = 8;
    /**
     * Keeps track of all current registered clients.
     */
    private final List<Messenger> clients = new LinkedList<Messenger>();
    /**
     * Handler of incoming messages from clients.
     */
    private static class IncomingHandler extends Handler {
        /**
         * Weak reference so a queued message does not keep the service alive; once it is
         * collected, incoming messages are dropped.
         */
        private final WeakReference<BLEService> serviceRef;
        public IncomingHandler(BLEService service) {
            serviceRef = new WeakReference<BLEService>(service);
        }
        @Override
        public void handleMessage(Message msg) {
            BLEService service = serviceRef.get();
            if(service !=null) {
                switch (msg.what) {
                    case MSG_REGISTER_CLIENT:
                        // replyTo is the client's Messenger; broadcastToClients later sends scan
                        // results to it.
                        service.clients.add(msg.replyTo);
                        Log.d(LOG_TAG, "Registered");
                        break;
                    case MSG_UNREGISTER_CLIENT:
                        service.clients.remove(msg.replyTo);
                        Log.d(LOG_TAG, "Unegistered");
                        break;
                    case MSG_START_SCAN:
                        service.startScan();
                        Log.d(LOG_TAG, "Start Scan");
                        break;
                    case MSG_CONNECT_TO_DEVICE:
                        // obj must be a key stored by onLeScan during the current scan: either the
                        // device name or the name followed by the address.
                        String deviceName = (String) msg.obj;
                        service.connect(deviceName);
                        break;
                    case MSG_DISCONNECT_FROM_DEVICE:
                        // Ignored while a connection is pending or when no GATT object exists;
                        // otherwise the result of disconnect arrives in onConnectionStateChange as
                        // STATE_DISCONNECTED.
                        if(service.state == ConnectionState.CONNECTING || service.bluetoothGatt==null){
                            break;
                        }
                        else{
                            service.bluetoothGatt.disconnect();
                        }
                        break;
                    case MSG_WRITE_DATA:
                        // obj must be a byte array, and writeData needs an open GATT link.
                        service.writeData((byte[]) msg.obj);
                        break;
                    case MSG_CONNECTION_STATUS_CHANGED:
                        service.stopScan();
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        }
    }
    /**
     * Bound to the looper of the thread constructing the service; it also runs the 10 second scan
     * timeout posted in startScan.
     */
    private final IncomingHandler handler = new IncomingHandler(this);
    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    private final Messenger messenger = new Messenger(handler);

    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that BluetoothGatt.close() is called
        // such that resources are cleaned up properly.  In this particular example, close() is
        // invoked when the UI is disconnected from the Service.
        close();
        return super.onUnbind(intent);
    }

    /** Writes the remaining data in 20 byte chunks, one every 200 ms */
    private class ChunkWriteTask extends TimerTask{
        private byte[] data;
        /**
         * Index of the next 20-byte chunk; writeData sends chunk 0 itself, so the first task
         * starts at 1.
         */
        private int chunkIndex;
        private BLEService service;
        public ChunkWriteTask(BLEService service, byte[] data, int chunkIndex){
            this.data = data;
            this.chunkIndex = chunkIndex;
            this.service = service;
        }
        @Override
        public void run() {
            byte[] chunk;
            // More than 20 bytes left from this chunk's start means another chunk follows; for a
            // 45-byte payload, index 1 sees 25 left and sends bytes 20 to 39, then index 2 sees 5
            // left.
            if(data.length - (chunkIndex*20)>20){
                chunk = new byte[20];
                for(int i = 0; i < 20; i++){
                    chunk[i] = data[(chunkIndex*20) + i];
                }
                Log.i("Write Data " + chunkIndex, Arrays.toString(chunk));
                // A 20-byte chunk is not over 20 bytes, so writeData writes it directly without
                // scheduling more chunks.
                service.writeData(chunk);
                chunkIndex++;
                // Each task schedules its successor, so the next chunk goes out 200 ms after this
                // one.
                scheduler.schedule(new ChunkWriteTask(service, data, chunkIndex), 200);
            }
            else{
                // Last chunk: the remaining bytes are copied into a 20-byte array and the
                // positions after them stay zero; a 40-byte payload reaches here at index 1,
                // because exactly 20 bytes remain.
                chunk = new byte[20];
                for(int j = 0; j < data.length - (chunkIndex*20); j++){
                    chunk[j] = data[(chunkIndex*20) + j];
                }
                Log.i("Write Data " + chunkIndex, Arrays.toString(chunk));
                service.writeData(chunk);
            }
        }
    }


    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String intentAction;
            // The connection is recorded and announced locally before service discovery starts;
            // its results arrive in onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                intentAction = "com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED";
                connectionState = CONNECTED;
                broadcastAction(intentAction);
                Log.i(LOG_TAG, "Connected to GATT server.");
                Log.i(LOG_TAG, "Attempting to start service discovery:" + bluetoothGatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Only the int connectionState is reset; bluetoothGatt and deviceAddress are kept,
                // so a later connect to the same device goes through bluetoothGatt.connect().
                intentAction = "com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED";
                connectionState = IDLE;
                Log.i(LOG_TAG, "Disconnected from GATT server.");
                broadcastAction(intentAction);
            }
        }
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            final BluetoothGatt deviceGatt = gatt;
            // Starts the read chain; a failed discovery is only logged, so no connected broadcast
            // follows.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.w(LOG_TAG, "mBluetoothGatt = " + bluetoothGatt);
                //Set model number as name
                readModelNumber(deviceGatt);
            } else {
                Log.w(LOG_TAG, "onServicesDiscovered received: " + status);
            }
        }
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattDescriptor descriptor;
                // Looked up on every successful read, so the device must expose the RX service and
                // characteristic.
                BluetoothGattCharacteristic dataIn = gatt.getService(RX_SERVICE_UUID).getCharacteristic(RX_CHARACTERISTIC_UUID);

                // First link of the read chain, reached after readModelNumber.
                if(characteristic.getUuid().equals(MODEL_NUMBER_UUID)) {
                    final byte[] modelNumberBytes = characteristic.getValue();
                    String modelNumber = "";
                    try {
                        modelNumber = new String(modelNumberBytes, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // Only model numbers starting with "uB" are accepted; the name is stored under
                    // DEVICE_NAME and the RX characteristic read is started, whose result
                    // re-enters this method.
                    if (modelNumber.startsWith("uB")) {
                        connectionManager.deviceProperties.put("DEVICE_NAME", modelNumber);
                        gatt.readCharacteristic(dataIn);
                        descriptor = dataIn.getDescriptor(RX_SERVICE_UUID);
                    } else {
                        // Other models get a global broadcast and no further reads, so the
                        // connected broadcast below is never sent for them.
                        final Intent intent = new Intent("com.galtatec.intent.INCORRECT_MODEL");
                        sendBroadcast(intent);
                    }
                }
                // Second link: notifications are enabled locally and ENABLE_NOTIFICATION_VALUE is
                // written into the configuration descriptor.
                if(characteristic.getUuid().equals(RX_CHARACTERISTIC_UUID)){
                    descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
                    if(descriptor != null){
                        gatt.setCharacteristicNotification(characteristic, true);
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                        gatt.setCharacteristicNotification(dataIn, true);
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        enqueueWrite(descriptor);
                        // 3: connected
                        connectionManager.connectionState = 3;
                        final Intent intent = new Intent("com.galtatec.intent.BLE_CONNECTED");
                        sendBroadcast(intent);
                    }
                }
            }
        }
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Each notification is rebroadcast locally; the bytes are attached only for the RX
            // characteristic.
            sendBroadcastWithData("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE", characteristic);
        };
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Both write callbacks end the current write and start the next queued one, so at most
            // one queued write is in flight.
            writeInProgress = false;
            drainWriteQueue();
        }
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            writeInProgress = false;
            drainWriteQueue();
        }
    };

    /** Broadcast local intent BLE connection with characteristic */
    private void sendBroadcastWithData(String action, BluetoothGattCharacteristic characteristic){
        final Intent intent = new Intent(action);
        // Other characteristics produce the intent without the data extra.
        if (RX_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
            intent.putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", characteristic.getValue());
        }
        System.out.println("Sending intent: " + action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Broadcast local intent action */
    private void broadcastAction(String intentName){
        final Intent intent = new Intent(intentName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Read the model number class via BLE */
    private void readModelNumber(BluetoothGatt bluetoothGatt) {
        // Does nothing when the device lacks the Device Information service, so the read chain
        // stops and no connected broadcast follows.
        BluetoothGattService deviceService = bluetoothGatt.getService(DEVICE_INFO_SERVICE_UUID);
        if (deviceService != null) {
            BluetoothGattCharacteristic modelNumberCharacteristic = deviceService.getCharacteristic(MODEL_NUMBER_UUID);
            modelNumberCharacteristic.getDescriptor(MODEL_NUMBER_UUID);
            bluetoothGatt.readCharacteristic(modelNumberCharacteristic);
        }
    }

    /**
     * Walks the advertising record as length-prefixed structures, the length covering a type byte
     * plus payload, and returns the two payload bytes of the first manufacturer-specific structure
     * (type 0xFF) that is exactly three bytes long.
     */
    private byte [] extractManufacturerData(byte[] scanRecord) {
        // Pull manufacturer data from advertising packet
        byte[] manufacturerData= new byte[2];
        // A null record, or one with no matching structure, yields two zero bytes.
        if (scanRecord == null) {
            return manufacturerData;
        }
        int counter =0;
        while (counter < scanRecord.length) {
            int length = scanRecord[counter++] & 0xFF;
            //Zero value indicates that we are done with the record now
            if (length == 0 || length > scanRecord.length - counter) {
                break;
            }
            // 0xFF is the code for Manufacturer Data
            if ((scanRecord[counter] == (byte) 0xff) && (length == 3)){
                counter++;
                // We need 2 bytes for manufacturer data so fill array
                for(int i=0; i<2; i++){
                    manufacturerData[i]=scanRecord[counter+i];
                }
                // Jumping to the end stops the walk after the first match.
                counter = scanRecord.length;
            }
            else{
                // Skips the type byte and payload to reach the next length byte.
                counter += length;
            }
        }


        return manufacturerData;
    }

    /**
     * Records the new state only when it differs from the current one.
     */
    private void setState(ConnectionState state) {
        if (this.state != state) {
            this.state = state;
            Message msg = createStateMessage();
            if (msg != null) {
            }
        }
    }

    /**
     * Encodes the state as its enum ordinal in arg1, so receivers must decode it with the same
     * ConnectionState order.
     */
    private Message createStateMessage() {
        Message msg = Message.obtain(null, MSG_STATE_CHANGED);
        if (msg != null) {
            msg.arg1 = state.ordinal();
        }
        return msg;
    }

    private void logError(String msg) {
        Log.e(LOG_TAG, msg);
    }

    /**
     * Starts at chunk index 1 because writeData has already loaded bytes 0 to 19 into the
     * characteristic; the first background chunk follows 200 ms later.
     */
    private void scheduleChunkedWrite(byte[] data){
        scheduler.schedule(new ChunkWriteTask(BLEService.this, data, 1), 200);
    }

    /**
     * Returns false when the target Messenger's process is gone, which tells broadcastToClients to
     * drop it.
     */
    private boolean sendMessage(Messenger messenger, Message msg) {
        boolean success=true;
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            //Do not send to clients which are no longer available
            Log.w(LOG_TAG, "Lost connection to client", e);
            return false;
        }
        return success;
    }

    private void broadcastToClients(Message msg) {
        // Iterates backwards so that removing a dead client does not shift the clients still to be
        // visited.
        for (int i=clients.size()-1; i>=0; i--) {
            Messenger messenger = clients.get(i);
            if ( ! sendMessage(messenger, msg)) {
                clients.remove(messenger);
            }
        }
    }

    /**
     * Uses the legacy callback below API 21 and the scanner otherwise, matching how startScan
     * started the scan.
     */
    public void stopScan() {
        if(state == ConnectionState.SCANNING) {
            if (Build.VERSION.SDK_INT < 21) {
                bluetoothAdapter.stopLeScan(this);
            } else {
                leScanner.stopScan(scanCallback);
            }
            bluetoothAdapter.cancelDiscovery();
        }
    }

    private void startScan() {
        // Clearing the map below also drops DEVICE_NAME and every device key, so names from an
        // earlier scan no longer resolve in connect.
        connectionManager = ((ConnectionManager)ActivityConnect.getAppContext().getApplicationContext());
        //Clear out last scan results
        connectionManager.deviceProperties.clear();
        // SCANNING is set before the adapter is checked; if Bluetooth is missing or off it is
        // replaced by BLUETOOTH_OFF below.
        setState(ConnectionState.SCANNING);
        if (bluetoothAdapter == null) {
            BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        // The timeout posted first stops the scan after 10000 ms and sets IDLE, but only if the
        // state is still SCANNING.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            // Prevent from scanning endlessly: stop the scan after 10 seconds.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (state == ConnectionState.SCANNING) {
                        if (Build.VERSION.SDK_INT < 21) {
                            bluetoothAdapter.stopLeScan(BLEService.this);
                        } else {
                            leScanner.stopScan(scanCallback);
                        }

                        setState(ConnectionState.IDLE);
                    }
                }
            }, 10000);
            if (Build.VERSION.SDK_INT < 21) {
                bluetoothAdapter.startLeScan(this);
            } else {
                leScanner = bluetoothAdapter.getBluetoothLeScanner();
                // A single empty ScanFilter matches every device, so devices are filtered later in
                // onLeScan by manufacturer data.
                List<ScanFilter> scanFilter = new ArrayList<ScanFilter>();
                // populate the list with instances of the ScanFilter class
                scanFilter.add(0, new ScanFilter.Builder().build());
                ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                leScanner.startScan(scanFilter, scanSettings, scanCallback);
            }
        } else {
            setState(ConnectionState.BLUETOOTH_OFF);
        }
    }
    /** Writes data to the RX characteristic, splitting it into 20 byte chunks */
    public void writeData(byte[] data){
        // Requires bluetoothGatt to be set, which means connect has already run.
        BluetoothGattService RxService = bluetoothGatt.getService(RX_SERVICE_UUID);

        logError("mBluetoothGatt null"+ bluetoothGatt);

        // A missing service or characteristic is announced locally as UART unsupported, and
        // nothing is written.
        if (RxService == null) {
            logError("Rx service not found!");
            broadcastAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
            return;
        }
        BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(RX_CHARACTERISTIC_UUID);
        if (TxChar == null) {
            logError("Rx charateristic not found!");
            broadcastAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
            return;
        }
        // Only the first 20 bytes are written here;
        // the remaining chunks are written in the background
        byte[] chunkData;
        // With 45 bytes, bytes 0 to 19 are loaded now and ChunkWriteTask sends bytes 20 to 44 in
        // two more chunks, 200 ms apart.
        if(data.length > 20){
            chunkData = new byte[20];
            for(int i = 0; i < 20; i++){
                chunkData[i] = data[i];
            }
            TxChar.setValue(chunkData);
            scheduleChunkedWrite(data);
        }
        else {
            TxChar.setValue(data);
        }
        // This write goes straight to GATT rather than through enqueueWrite, so it does not set
        // writeInProgress.
        boolean status = bluetoothGatt.writeCharacteristic(TxChar);
        Log.d(LOG_TAG, "write TXchar - status=" + status);
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param deviceName The name under which the destination device was stored during the scan.
     *
     * @return Return true if the connection is initiated successfully. The connection result
     *         is reported asynchronously through the
     *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     *         callback.
     */

    public boolean connect(final String deviceName) {

        if (bluetoothAdapter == null) {
            initialize();
        }
        bluetoothAdapter.cancelDiscovery();

        // deviceName must be a name key stored by onLeScan since the last startScan, because
        // startScan clears the map.
        final BluetoothDevice device = (BluetoothDevice)connectionManager.deviceProperties.get(deviceName);

        // An unknown key gives a null address, and the method returns false below.
        final String deviceAddress = device != null ? device.getAddress() : null;

        boolean result;
        if (bluetoothAdapter == null || deviceAddress == null) {
            Log.w(LOG_TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device.  Try to reconnect.
        if (this.connectionState == CONNECTED && deviceAddress.equals(this.deviceAddress)) {
            // 3: connected
            connectionManager.connectionState = 3;
            // Already connected to this address: no GATT call is made. The model number value from
            // the earlier read is stored again and BLE_CONNECTED is re-sent; the result is false
            // only if the Device Information service is missing.
            final Intent intent = new Intent("com.galtatec.intent.BLE_CONNECTED");
            BluetoothGattService deviceService = bluetoothGatt.getService(DEVICE_INFO_SERVICE_UUID);
            if (deviceService == null) {
                logError("Device Info Service not found!");
                result = false;
            }
            else {
                BluetoothGattCharacteristic modelNumberCharacteristic = deviceService.getCharacteristic(MODEL_NUMBER_UUID);
                final byte[] modelNumberBytes = modelNumberCharacteristic.getValue();
                String modelNumber = "";
                try {
                    modelNumber = new String(modelNumberBytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                connectionManager.deviceProperties.put("DEVICE_NAME", modelNumber);
                sendBroadcast(intent);
                result = true;
            }
        } else if (this.deviceAddress != null && deviceAddress.equals(this.deviceAddress)
                && bluetoothGatt != null && this.connectionState != CONNECTED) {
            // Same device with a GATT object kept after a disconnect (close not called): reconnect
            // through it and mark CONNNECTING.
            Log.d(LOG_TAG, "Trying to use an existing mBluetoothGatt for connection.");
            if (bluetoothGatt.connect()) {
                this.connectionState = CONNNECTING;
                return true;
            } else {
                return false;
            }
        } else {
            if (device == null) {
                Log.w(LOG_TAG, "Device not found.  Unable to connect.");
                return false;
            }
            // We want to directly connect to the device, so we are setting the autoConnect
            // parameter to false.
            bluetoothGatt = device.connectGatt(this, false, gattCallback);
            // autoConnect false makes a direct attempt; its outcome arrives later in
            // onConnectionStateChange, so true only means the attempt started.
            Log.d(LOG_TAG, "Trying to create a new connection.");
            // Remembered so that a later connect to the same address can reuse bluetoothGatt.
            this.deviceAddress = deviceAddress;
            this.connectionState = CONNNECTING;
            result = true;
        }
        return result;
    }


    /**
     * Marks a write in flight before issuing it; an object that is neither a characteristic nor a
     * descriptor is skipped and the next queued item is tried.
     */
    private synchronized void performWrite(Object object) {
        if (object instanceof BluetoothGattCharacteristic) {
            writeInProgress = true;
            bluetoothGatt.writeCharacteristic((BluetoothGattCharacteristic)object);
        } else if (object instanceof BluetoothGattDescriptor) {
            writeInProgress = true;
            bluetoothGatt.writeDescriptor((BluetoothGattDescriptor)object);
        } else {
            drainWriteQueue();
        }
    }
    /**
     * Writes at once only when nothing is queued and nothing is in flight, which keeps writes in
     * queue order.
     */
    private synchronized void enqueueWrite(Object object) {
        if (pendingWrites.isEmpty() && !writeInProgress) {
            performWrite(object);
        }
        else {
            pendingWrites.add(object);
        }
    }
    /**
     * Called from the write callbacks; it starts at most one queued write.
     */
    private synchronized void drainWriteQueue() {
        if (!pendingWrites.isEmpty() && !writeInProgress) {
            Object nextWrite = pendingWrites.poll();
            performWrite(nextWrite);
        }
    }

    @Override
    public void onCreate() {
        initialize();

        // On API 21 and later, scan results arrive through scanCallback and are passed to onLeScan
        // with rssi 0; below that, the service itself is the LeScanCallback.
        if (Build.VERSION.SDK_INT >= 21) {
            // Used in API 21 to react to the advertisement so we pull out the manufacturing things
            scanCallback = new ScanCallback() {
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }
                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    Log.i("result", result.toString());
                    onLeScan(result.getDevice(),0, result.getScanRecord().getBytes());
                }
            };
        }
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (bluetoothManager == null) {
            // The manager is fetched once, while the adapter is fetched again on every call.
            bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(LOG_TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(LOG_TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }
    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void close() {
        // Without a GATT object nothing is released and deviceAddress is kept.
        if (bluetoothGatt == null) {
            return;
        }

        Log.w(LOG_TAG, "mBluetoothGatt closed");
        // Clearing the address makes the next connect create a new GATT connection instead of
        // reusing the closed one.
        deviceAddress = null;
        bluetoothGatt.close();
        bluetoothGatt = null;
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Clients get the Messenger's binder, so every command arrives as a message in
        // IncomingHandler.
        return messenger.getBinder();
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord ){
        if (device != null) {
            // Devices already stored during this scan are skipped, so each device is announced at
            // most once per scan.
            if( !connectionManager.deviceProperties.containsValue(device)){
                // Unnamed devices are ignored because the name is the lookup key.
                if (device.getName() != null){
                    Message msg = Message.obtain(null, MSG_DEVICE_NAME_CHANGED);
                    if (msg != null) {
                        Bundle bundle = new Bundle();
                        String deviceAddress = device.getAddress();
                        String deviceName = device.getName();
                        bundle.putString("KEY_BLE_NAMES", deviceName);
                        byte[] manuDat = extractManufacturerData(scanRecord);

                        // Matching devices are stored under both the name and the name plus
                        // address, then announced to clients with the name in KEY_BLE_NAMES. Two
                        // devices with the same name share the plain name key, the later replacing
                        // the earlier, while the name-plus-address keys keep them apart.
                        if (Arrays.equals(manuDat, SCAN_MARKER_035F) || Arrays.equals(manuDat, SCAN_MARKER_FF)) {
                            connectionManager.deviceProperties.put(deviceName, device);
                            connectionManager.deviceProperties.put(deviceName + deviceAddress, device);
                            msg.setData(bundle);
                            broadcastToClients(msg);
                        }
                    }
                    Log.d(LOG_TAG, "Added " + device.getName() + ": " + device.getAddress());

                }
            }
        }

    }
}
