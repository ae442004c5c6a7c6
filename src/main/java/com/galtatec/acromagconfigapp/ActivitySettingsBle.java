/*
 * Settings screen that sends device maintenance commands through the application-wide
 * ConnectionManager and shows each outcome when a reply arrives. The commands are reboot, factory
 * calibration reset, factory settings restore and password change. The button handlers set up in
 * onCreate send the commands. Replies come back as DATAUPDATE broadcasts, which the receiver
 * parses with AiConfigurator and routes by response code to the matching result label. The
 * receiver is registered in onResume and unregistered in onPause, so replies update the screen
 * only while it is in the foreground. changePending records whether either reset was confirmed and
 * is handed back to the caller when the user leaves with Back.
 */
package com.galtatec.acromagconfigapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.accessory.AiConfigurator;
import com.galtatec.accessory.CalResult;

import java.nio.ByteOrder;

public class ActivitySettingsBle extends Activity{

    /**
     * Application object cast to ConnectionManager in onCreate; it is shared with other screens,
     * so closing or clearing it here affects the whole app.
     */
    private ConnectionManager connection;
    /**
     * Static parser shared by all instances; parseResponse turns a raw reply payload into a result
     * whose code picks the command and whose value gives the outcome.
     */
    private static final AiConfigurator responseParser = new AiConfigurator();
    /**
     * Opaque green ARGB colour used for every success message; failures use opaque red 0xFFFF0000.
     */
    private static int successColor = 0xFF00AA00;
    /**
     * Set true only after the user confirms one of the two reset dialogs; password changes and
     * reboots leave it unchanged.
     */
    private boolean changePending = false;

    @Override
    public void onBackPressed(){
        // The caller gets result code 1 and a ReturnSelected extra carrying changePending, e.g.
        // true after OK in the calibration reset dialog, so it can tell that device settings may
        // have changed.
        Intent intent = new Intent();
        intent.putExtra("ReturnSelected", changePending);
        setResult(1, intent);
        super.onBackPressed();
    }

    /**
     * Updates the label for the command whose response code matches; a value of 1 means success
     * and any other value failure, while codes not listed in the switch are ignored.
     */
    BroadcastReceiver dataReceiver = new  BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ( "com.galtatec.intent.DATAUPDATE".equals(action)) {
                // Raw reply bytes from the VALUE extra are handed unchanged to the parser.
                byte[] data = intent.getByteArrayExtra("VALUE");
                CalResult result = responseParser.parseResponse(data);
                switch(result.getCode()){
                    case 18: // password change
                        TextView passwordChangeText = (TextView)findViewById(R.id.Password_Result);
                        if(result.getValue()==1) {
                            passwordChangeText.setText("Password Changed Successfully!");
                            passwordChangeText.setTextColor(successColor);
                        }else{
                            passwordChangeText.setText("Password Change Unsuccessful.  Please try again.");
                            passwordChangeText.setTextColor(0xFFFF0000);
                        }
                        break;
                    case 12: // restore factory settings
                    {
                        TextView resetDefaultText = (TextView)findViewById(R.id.Default_Result);
                        if(result.getValue()==1) {
                            resetDefaultText.setText("Restore Factory Settings Complete!");
                            resetDefaultText.setTextColor(successColor);
                        }else{
                            resetDefaultText.setText("Restore Factory Settings Failed!");
                            resetDefaultText.setTextColor(0xFFFF0000);
                        }
                    }
                    break;
                    case 11: { // reset factory calibration
                        TextView resetCalText = (TextView) findViewById(R.id.Cal_Result);
                        if (result.getValue() == 1) {
                            resetCalText.setText("Factory Calibration Reset Complete!");
                            resetCalText.setTextColor(successColor);
                        } else {
                            resetCalText.setText("Factory Calibration Reset Failed!");
                            resetCalText.setTextColor(0xFFFF0000);
                        }
                    }
                    break;
                    case 7: // reboot
                        TextView rebootText = (TextView)findViewById(R.id.Reboot_Result);
                        if(result.getValue()==1) {
                            rebootText.setText("Reboot Complete!");
                            rebootText.setTextColor(successColor);
                            // On a successful reboot the link is torn down in order: the device is
                            // closed, the cached properties are cleared, disconnect and detach
                            // broadcasts are sent, and the connect screen is brought up with
                            // FLAG_ACTIVITY_CLEAR_TOP, which removes activities stacked above an
                            // existing instance of it.
                            final Intent disconnectIntent = new Intent("com.galtatec.intent.ACTION_GATT_DISCONNECTED");
                            connection.closeDevice();
                            // Clearing after closing keeps values read before the reboot out of
                            // the shared ConnectionManager for later screens.
                            connection.deviceProperties.clear();
                            sendBroadcast(disconnectIntent);
                            Intent detachIntent = new Intent("com.galtatec.intent.DEVICE_DETACHED");
                            sendBroadcast(detachIntent);
                            Intent connectIntent = new Intent("android.intent.action.ConnectActivity");
                            connectIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Wrapped in a PendingIntent with request code 22 and sent at once; if
                            // it was cancelled, only a stack trace is printed and the user stays
                            // on this screen.
                            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 22, connectIntent, 0);
                            try {
                                pendingIntent.send();
                            }catch (PendingIntent.CanceledException e){
                                e.printStackTrace();
                            }
                            break;
                        }else{
                            rebootText.setText("Reboot Failed!");
                            rebootText.setTextColor(0xFFFF0000);
                        }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_utility_ble);

        // The Application instance is the connection holder, so this is state shared across
        // screens.
        connection = ((ConnectionManager)getApplication());
        // Reset on every creation, so the value reported on Back reflects only confirmations made
        // in this instance.
        changePending = false;

        // Reboot is sent at once with no confirmation dialog; the outcome appears when the reply
        // with code 7 arrives.
        findViewById(R.id.Reboot_Button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connection.resetDeviceCommand().order(ByteOrder.LITTLE_ENDIAN);
            }
        });

        // Factory calibration reset asks for confirmation first; only OK sends the command and
        // sets changePending, and its reply arrives as code 11.
        findViewById(R.id.Reset_Cal_Button).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle("Reset Factory Calibration");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        connection.restoreFactoryCalCommand().order(ByteOrder.LITTLE_ENDIAN);
                        changePending = true;
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling clears any earlier outcome message, so a stale result is not
                        // left next to a request that was not sent.
                        TextView resetCalText = (TextView)findViewById(R.id.Cal_Result);
                        resetCalText.setText("");
                        dialog.cancel();
                    }
                });
                builder.setMessage(R.string.Reset_Cal_Message);
                builder.show();
            }
        });

        // Same confirm-then-send pattern for restoring factory settings; its reply arrives as code
        // 12.
        findViewById(R.id.Reset_Default_Button).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle("Reset Factory Settings");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        connection.restoreOutOfBoxCommand().order(ByteOrder.LITTLE_ENDIAN);
                        changePending = true;
                        dialog.dismiss();
                    }
                }); builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TextView resetDefaultText = (TextView)findViewById(R.id.Default_Result);
                        resetDefaultText.setText("");
                        dialog.cancel();
                    }
                });
                builder.setMessage(R.string.Restore_Factory_Message);
                builder.show();
            }
        });

        // Checks the two fields on the device first: they must match and be at least 8 characters
        // long, and if either check fails a red message is shown and nothing is sent.
        findViewById(R.id.Password_Button).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View v) {
                TextView passwordChangeText = (TextView)findViewById(R.id.Password_Result);
                EditText password_A = (EditText)findViewById(R.id.Password_Change_EditText);
                EditText password_B = (EditText)findViewById(R.id.Password_Verify_EditText);
                String A = password_A.getText().toString();
                String B = password_B.getText().toString();
                if(!A.equals(B)){
                    passwordChangeText.setText("Passwords do not match!");
                    passwordChangeText.setTextColor(0xFFFF0000);
                }else{
                    if(A.length()<8){
                        passwordChangeText.setText("Password must be at least 8 characters");
                        passwordChangeText.setTextColor(0xFFFF0000);
                    }else{
                        // password is sent as 16 bytes, zero padded
                        byte[] passwordBytes = new byte[16];
                        // Each character is cast to a byte, the first 16 characters are used and
                        // shorter passwords are padded, e.g. a 10-character password fills bytes
                        // 0-9 and leaves bytes 10-15 as 0.
                        for(int n=0;n<16;n++){
                            if(A.length()>n)
                                passwordBytes[n] = (byte) ((int)A.charAt(n));
                            else
                                passwordBytes[n] = 0;
                        }
                        // The outcome is shown when the reply with code 18 arrives.
                        connection.setPasswordCommand(passwordBytes);
                    }
                }
            }
        });
    }

    @Override
    public void onPause(){
        super.onPause();
        // Paired with the registration in onResume; replies that arrive while paused are not
        // delivered to this screen.
        unregisterReceiver(dataReceiver);
    }

    @Override
    public void onResume(){
        super.onResume();
        IntentFilter dataFilter = new IntentFilter("com.galtatec.intent.DATAUPDATE");
        // The export flag for runtime receivers exists from API 33; RECEIVER_NOT_EXPORTED stops
        // other apps from delivering to this receiver, and earlier versions use the call without
        // the flag.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(dataReceiver, dataFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(dataReceiver, dataFilter);
        }
    }
}
