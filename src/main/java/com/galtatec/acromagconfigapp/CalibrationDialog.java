/*
 * Dialog that asks for one calibration value and accepts it only within a range that the
 * constructor computes from the range type and side. Submit first checks for empty input and then
 * checks the range. An accepted value goes to the registered OnValueSetListener, then the keyboard
 * is hidden and the dialog closes. Rejected input shows a warning that a posted Runnable clears
 * after 5 seconds, and onStop removes any pending clear.
 */
package com.galtatec.acromagconfigapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;

import java.util.Locale;

public class CalibrationDialog extends Dialog implements View.OnClickListener{

    public Button submitButton, cancelButton;
    /**
     * 0 selects the lower calibration point of the range and any other value the upper one.
     */
    private final int rangeSide;
    /**
     * Selects the signal range and unit; values 0, 1, 3, 4, 5 and 6 have their own cases, and any
     * other value takes the default case.
     */
    private final int rangeType;
    /**
     * Both bounds are set by the constructor and stay fixed for the life of the dialog.
     */
    private float minValue = 0;
    private float maxValue = 0;
    /**
     * Shown next to the input field and in range warnings; the constructor overwrites it.
     */
    private String unit = "mA";

    OnValueSetListener listener;

    public interface OnValueSetListener{
        void onValueSet(Float values);
    }

    /**
     * Returns false for text that does not parse as a float, otherwise whether the value lies in
     * the inclusive range from minValue to maxValue.
     */
    private boolean isValueInRange(EditText text){
        float value;
        try{
            value = Float.valueOf(text.getText().toString());
        }catch(NumberFormatException n){
            return false;
        }
        if(value < minValue || value > maxValue) {
            return false;
        }else{
            return true;
        }
    }

    /**
     * Called only after isValueInRange has succeeded, so submit never reaches the 0 fallback.
     */
    private float parseValue(EditText text){
        float value;
        try{
            value = Float.valueOf(text.getText().toString());
        }catch(NumberFormatException n){
            value = 0;
        }
        return value;
    }

    public void setOnValueSetListener(OnValueSetListener listener){
        this.listener = listener;
    }

    Handler handler = new Handler();
    /**
     * Shared by both warnings; removing it before each re-post restarts the 5-second timer when
     * errors repeat.
     */
    Runnable clearWarningRunnable = new Runnable() {
        @Override
        public void run() {
            ((TextView)findViewById(R.id.warningText)).setText("");
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(findViewById(R.id.CalibrationValue).getWindowToken(), 0);
                dismiss();
                break;
            case R.id.submit: {
                EditText txt = (EditText)findViewById(R.id.CalibrationValue);
                // Empty input is caught first so that it gets its own prompt instead of the range
                // message.
                if (txt.getText().toString().equals("")) {
                    ((TextView) findViewById(R.id.warningText)).setText("Please enter a value before submitting.");
                    handler.removeCallbacks(clearWarningRunnable);
                    handler.postDelayed(clearWarningRunnable, 5000);
                } else {
                    // Out-of-range values are reported with both bounds to two decimals in the
                    // default locale, e.g. for the default type and lower side, "Value must be
                    // between 2.40mA and 5.60mA." in an English locale.
                    if (isValueInRange(txt)) {
                        if (listener != null) {
                            listener.onValueSet(parseValue(txt));
                        }
                        InputMethodManager imm2 = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm2.hideSoftInputFromWindow(txt.getWindowToken(), 0);
                        dismiss();
                    } else {
                        ((TextView) findViewById(R.id.warningText)).setText(String.format(Locale.getDefault(), "Value must be between %.2f" + unit + " and %.2f" + unit + ".", minValue, maxValue));
                        handler.removeCallbacks(clearWarningRunnable);
                        handler.postDelayed(clearWarningRunnable, 5000);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    public CalibrationDialog(Activity a, int side, int type){
        super(a);
        rangeSide = side;
        rangeType = type;
        // allowed range is the calibration point +/- 10% of the span
        for(int h=0;h<2;h++) {
            float val = 0;
            int mult = 1;
            if(h==0)
                mult = -1;
            // Calibration points and span per case: 0 is -20/20 mA, 1 is 0/20 mA, 3 is -10/10 V, 4
            // is 0/10 V, 5 is -5/5 V, 6 is 0/5 V, and the default is 4/20 mA; there is no case 2,
            // so 2 takes the default.
            switch (rangeType) {
                case 0:
                    val = -20;
                    if (rangeSide != 0)
                        val = 20;
                    val += (40 * (float) mult) * 0.1f;
                    unit = "mA";
                    break;
                case 1:
                    val = 0;
                    if (rangeSide != 0)
                        val = 20;
                    val += (20 * (float) mult) * 0.1f;
                    unit = "mA";
                    break;
                case 3:
                    val = -10;
                    if (rangeSide != 0)
                        val = 10;
                    val += (20 * (float) mult) * 0.1f;
                    unit = "V";
                    break;
                case 4:
                    val = 0;
                    if (rangeSide != 0)
                        val = 10;
                    val += (10 * (float) mult) * 0.1f;
                    unit = "V";
                    break;
                case 6:
                    val = 0;
                    if (rangeSide != 0)
                        val = 5;
                    val += (5 * (float) mult) * 0.1f;
                    unit = "V";
                    break;
                case 5:
                    val = -5;
                    if (rangeSide != 0)
                        val = 5;
                    val += (10 * (float) mult) * 0.1f;
                    unit = "V";
                    break;
                default:
                    val = 4;
                    if (rangeSide != 0)
                        val = 20;
                    val += (16 * (float) mult) * 0.1f;
                    unit = "mA";
                    break;
            }
            if(h==0){
                minValue = val;
            }else{
                maxValue = val;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_calibration);
        submitButton = (Button) findViewById(R.id.submit);
        cancelButton = (Button) findViewById(R.id.cancel);
        submitButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        ((TextView)findViewById(R.id.Units)).setText(unit);
        // Keeps the soft keyboard up while the dialog shows; the unit label set above comes from
        // the constructor, which runs before onCreate, and both close paths hide the keyboard
        // before dismissing.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public void onStop(){
        super.onStop();
        // Stops a pending warning clear from running after the dialog is no longer visible.
        handler.removeCallbacks(clearWarningRunnable);
    }
}
