/*
 * Runs the output calibration screen for a connected device. The Zero and Full Scale buttons each
 * drive the output at a nominal code for the current output type, open a CalibrationDialog, and on
 * an entered value write a corrected code from toCalibrationCode and send calOutputStateCommand,
 * broadcasting success or failure from byte 2 of the reply. Dismissing the dialog sends
 * writeOutputCommand(false, 0) and hides the keyboard. The outputType field, read from
 * deviceProperties in showOutputType, picks both the code tables and the label text.
 */
package com.galtatec.calibration5;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.CalibrationDialog;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CalibrationFragment extends Fragment {

    private ConnectionManager connectionManager;
    /**
     * Index into the Output_Type string array and selector for the code tables in
     * toCalibrationCode; stays 0 until showOutputType reads OUTPUT_TYPE.
     */
    private int outputType = 0;

    /**
     * Bit 0 of a mode picks full scale (1, 3) over zero (0, 2), and modes 2 and up add a
     * correction from a measured value; stateNone equals stateZero.
     */
    private final int stateZero = 0;
    private final int stateFull = 1;
    private final int stateZeroHigh = 2;
    private final int stateFullHigh = 3;

    private final int stateNone = stateZero;

    //convert value to output calibration code depending on zero or full scale cal.
    private int toCalibrationCode(double eu, int mode)
    {
        // Each output type has a nominal zero and full-scale code within 0-65535; any type outside
        // 0-6 uses the same pair as type 2.
        int zeroCal = 0;
        int fullCal = 0;

        switch (outputType){
            case 0:
                zeroCal = (int)Math.round(1638.3749999999977d);
                fullCal = (int)Math.round(63896.62500000001d);
                break;

            case 1:
                zeroCal = (int)Math.round(3276.75d);
                fullCal = (int)Math.round(61872.75000000001d);
                break;

            case 2:
                zeroCal = (int)Math.round(14995.95d);
                fullCal = (int)Math.round(61872.75000000001d);
                break;

            case 3:
                zeroCal = (int)Math.round(1560.3571428571445d);
                fullCal = (int)Math.round(63974.642857142855d);
                break;

            case 4:
                zeroCal = (int)Math.round(3276.75d);
                fullCal = (int)Math.round(62517.4279661017d);
                break;

            case 5:
                zeroCal = (int)Math.round(17163.928571428572d);
                fullCal = (int)Math.round(48371.071428571435d);
                break;

            case 6:
                zeroCal = (int)Math.round(3276.75d);
                fullCal = (int)Math.round(63538.81896551725d);
                break;
            default:
                zeroCal = (int)Math.round(14995.95d);
                fullCal = (int)Math.round(61872.75000000001d);
                break;
        }

        //odd modes use the full scale code, even modes the zero code
        if ((mode & 0x01) != 0x01)
            fullCal = zeroCal;

        // For modes 2 and 3 the entered value eu is mapped to the code it corresponds to, and the
        // result is 2*nominal minus that code. For output type 3 in stateZeroHigh, nominal 1560
        // and eu -9.9 give round((-9.9/21 + 0.5) * 65535) = 1872, so 3120 - 1872 = 1248; eu of
        // exactly -10 maps to 1560 and leaves the code unchanged.
        if (mode >= stateZeroHigh) {

            switch (outputType) {
                case 0:
                    fullCal = 2*fullCal-(int) Math.round((eu / 1000d / 0.042105263157894736d + 0.5d) * 65535d);
                    break;
                case 1:
                    fullCal = 2*fullCal-(int) Math.round((eu / 1000d / 0.02236842105263158d + 0.05d) * 65535d);
                    break;
                case 2:
                    fullCal = 2*fullCal-(int) Math.round((eu / 1000d / 0.02236842105263158d + 0.05d) * 65535d);
                    break;
                case 3:
                    fullCal = 2*fullCal-(int) Math.round((eu / 21d + 0.5d) * 65535d);
                    break;
                case 4:
                    fullCal = 2*fullCal-(int) Math.round((eu / 11.0625d + 0.05d) * 65535d);
                    break;
                case 5:
                    fullCal = 2*fullCal-(int) Math.round((eu / 21d + 0.5d) * 65535d);
                    break;
                case 6:
                    fullCal = 2*fullCal-(int) Math.round((eu / 5.4375d + 0.05d) * 65535d);
                    break;
                default:
                    fullCal = 2*fullCal-(int) Math.round((eu / 1000d / 0.02236842105263158d + 0.05d) * 65535d);
                    break;
            }

            // Only corrected codes are clamped; modes 0 and 1 return the nominal code, which is
            // already in range.
            if (fullCal > 65535)
                return 65535;
            else if (fullCal < 0)
                return 0;
        }
        return fullCal;
    }


    /**
     * Needs getView() to be non-null, so it can only run once onCreateView has returned the view.
     */
    private void hideKeyboard(){
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }


    private void showOutputType(View v){

        // Sets the field that toCalibrationCode and the dialogs read; the local TextView below
        // shadows it, hence this.outputType.
        outputType = (short)connectionManager.deviceProperties.get("OUTPUT_TYPE");
        String [] outputTypes = getResources().getStringArray(R.array.Output_Type);

        TextView outputType = (TextView) v.findViewById(R.id.CalOutputType);
        outputType.setText(outputTypes[this.outputType]);
    }


    private void broadcastStatus(String msg)
    {
        Intent intent = new Intent("com.galtatec.intent.STATUS");
        intent.putExtra("STATUS",msg);
        getActivity().sendBroadcast(intent);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_ttx39_calibration, container, false);

        // Without a device name the label is left unset and outputType keeps its last value;
        // onResume then navigates up.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") != null) {
            showOutputType(v);  //populate output type text control
        }

        //output calibration -- ZERO button
        v.findViewById(R.id.Cal_Output_Zero).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //set initial output to cal code for zero value
                connectionManager.writeOutputCommand(true,toCalibrationCode(0d,stateNone));

                CalibrationDialog dialog = new CalibrationDialog(getActivity(),stateZero,outputType);
                dialog.setOnValueSetListener(new CalibrationDialog.OnValueSetListener() {
                    @Override
                    public void onValueSet(Float value) {
                        // The corrected code is written before calOutputStateCommand, which gets
                        // false here and true in the full-scale handler.
                        connectionManager.writeOutputCommand(true,toCalibrationCode(value,stateZeroHigh));
                        ByteBuffer result = connectionManager.calOutputStateCommand(false);
                        result.order(ByteOrder.LITTLE_ENDIAN);

                        if (result.get(2) == 0x01)
                            broadcastStatus(getResources().getString(R.string.Cal_Success));
                        else
                            broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Runs on any dismissal, cancel included, pairing the true sent when the
                        // button was clicked with a false and code 0.
                        connectionManager.writeOutputCommand(false,0);
                        hideKeyboard();
                    }
                });
                dialog.show();
            }
        });


        //output calibration -- FULL SCALE button
        v.findViewById(R.id.Cal_Output_Full).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //set initial output to cal code for full scale value
                connectionManager.writeOutputCommand(true,toCalibrationCode(0d,stateFull));

                CalibrationDialog dialog = new CalibrationDialog(getActivity(),stateFull,outputType);
                dialog.setOnValueSetListener(new CalibrationDialog.OnValueSetListener() {
                    @Override
                    public void onValueSet(Float value) {
                        // stateFullHigh keeps bit 0 set, so the correction is computed around the
                        // full-scale nominal code.
                        connectionManager.writeOutputCommand(true,toCalibrationCode(value,stateFullHigh));
                        ByteBuffer result = connectionManager.calOutputStateCommand(true);
                        result.order(ByteOrder.LITTLE_ENDIAN);

                        if (result.get(2) == 0x01)
                            broadcastStatus(getResources().getString(R.string.Cal_Success));
                        else
                            broadcastStatus(getResources().getString(R.string.Cal_Fail));
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        connectionManager.writeOutputCommand(false,0);
                        hideKeyboard();
                    }
                });

                dialog.show();
            }
        });
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // This is the only place connectionManager is assigned. The click listeners,
        // showOutputType and onResume() all depend on it having run first.
        connectionManager = (ConnectionManager)getActivity().getApplication();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view exists by now, so hideKeyboard can take its window token.
        hideKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no DEVICE_NAME the fragment leaves via NavUtils; otherwise the label and outputType
        // are re-read, since OUTPUT_TYPE may have changed while paused.
        if (connectionManager.deviceProperties.get("DEVICE_NAME") == null) {
            NavUtils.navigateUpFromSameTask(getActivity());
        }
        else {
            showOutputType(getView()); //refresh output type display in case they switched it
        }
    }
}
