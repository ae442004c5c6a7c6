package com.galtatec.calibration33;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.galtatec.acromagagilityconfigtool.R;
import com.galtatec.acromagconfigapp.ActivityCustomList;
import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.BusyDialog;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * <p>
 * This fragment contains the table configuration input fields.
 * </p>
 */
public class TableConfigFragment extends Fragment {
    private FragmentActivity host;
    private String[] unitLabels;
    /**
     * Static, so one TransmitterConfig is shared by every instance of this fragment.
     */
    private static final TransmitterConfig transmitter = new TransmitterConfig();
    private ConnectionManager connection = null;
    // Variables to save configuration table data.
    private short tablePreset = 9; // Table preset.
    private short tempUnit = 0; // Temperature unit.
    private boolean updatingFields = true; // Is the code updating screen fields.
    private boolean writeSucceeded = false;

    /**
     * <p>
     * Sets the default background to all input boxes.
     * </p>
     * 
     */
    private void clearTableHighlights() {
        for (int i = 0; i < 5; i++) // Traverse breakpoints.
        {
            this.highlightCell(0, i, 0xFFC2E5FC); // Cell default color is light blue.
            this.highlightCell(1, i, 0xFFC2E5FC); // Second column, light blue.
        }
        ((TextView) this.getView()
                .findViewById(R.id.tableMessage))
                .setText(""); // Hide the table error text when no active
                              // warnings.
    }

    /**
     * <p>
     * Read all breakpoint text fields on the screen and store their values
     * within the application.
     * </p>
     * 
     */
    private void readTableInputs() {
        EditText EditTextTemp = null;
        EditText EditTextRes = null;
        List<Float> userTemperatures = new ArrayList<>();
        List<Float> userResistances = new ArrayList<>();
        // Traverse the breakpoints.
        for (int bp = 0; bp < 5; bp++) {
            // Retrieve current input field.
            switch (bp) {
                case 0:
                    EditTextTemp = this.getView()
                            .findViewById(R.id.Temp_BP1);
                    EditTextRes = this.getView()
                            .findViewById(R.id.Res_BP1);
                    break;
                case 1:
                    EditTextTemp = this.getView()
                            .findViewById(R.id.Temp_BP2);
                    EditTextRes = this.getView()
                            .findViewById(R.id.Res_BP2);
                    break;
                case 2:
                    EditTextTemp = this.getView()
                            .findViewById(R.id.Temp_BP3);
                    EditTextRes = this.getView()
                            .findViewById(R.id.Res_BP3);
                    break;
                case 3:
                    EditTextTemp = this.getView()
                            .findViewById(R.id.Temp_BP4);
                    EditTextRes = this.getView()
                            .findViewById(R.id.Res_BP4);
                    break;
                case 4:
                    EditTextTemp = this.getView()
                            .findViewById(R.id.Temp_BP5);
                    EditTextRes = this.getView()
                            .findViewById(R.id.Res_BP5);
                    break;
            }
            // Store input field values in application memory.
            userResistances.add(this.readFloat(EditTextRes));
            userTemperatures.add(this.readFloat(EditTextTemp));
        }
        // Both lists always hold 5 entries, indexed by breakpoint. Other methods read indices 0 to
        // 4 without checking.
        connection.deviceProperties.put("TABLE_USER_TEMPERATURE", userTemperatures);
        connection.deviceProperties.put("TABLE_USER_RESISTANCE", userResistances);
    }

    /**
     * <p>
     * Show text and border hints to mark invalid fields.
     * </p>
     * 
     * @return
     * <p>
     * True if all fields are correct.
     * </p>
     */
    private boolean validateTable() {
        boolean isInputValid = true;
        // errorType bits: 0 resistance not decreasing, 1 duplicate resistance, 2 duplicate
        // temperature, 3 temperature out of range, 4 resistance out of range, 5 temperature
        // decreasing. The message below chooses by the priority 4, 3, 2, 1, 0, 5.
        int errorType = 0;
        // -200 serves as the earlier temperature for breakpoint 1. Breakpoint 1 is therefore
        // flagged as a duplicate only at exactly -200, and as decreasing only below it.
        float tempUserTempEarlier = -200.0f;
        int errorLocation = 0;
        this.clearTableHighlights();
        // Retrieve and set the current table information.
        List<Float> userTemperatures = (ArrayList<Float>) connection.deviceProperties.get("TABLE_USER_TEMPERATURE");
        List<Float> userResistances = (ArrayList<Float>) connection.deviceProperties.get("TABLE_USER_RESISTANCE");
        // Starting 0.001 above breakpoint 1's resistance means breakpoint 1 never trips the
        // increasing or duplicate resistance checks.
        float tempUserResistance = userResistances.get(0) + 0.001f;
        float userResistance;
        float userTemperature;
        // Find current device temperature range.
        double tempMin = transmitter.convertTemperature(-100.0,0,tempUnit);
        // The range is -100 to 400 in unit 0, converted to the displayed unit in which the user
        // temperatures are held.
        double tempMax = transmitter.convertTemperature(400.0,0,tempUnit);
        // Traverse the breakpoints.
        for (int bp = 0; bp < 5; bp++) {
            userTemperature = userTemperatures.get(bp);
            userResistance = userResistances.get(bp);
            // Check for values outside the range.
            if ((userTemperature < tempMin) || (userTemperature > tempMax)) {
                errorType = errorType | (1 << 3);
                // Shifting the isolated bit left and comparing is true only when no higher bit is
                // set yet. So errorLocation is written only when this error is the
                // highest-numbered one so far. Example: with bit 3 already set, a later bit 1
                // error gives 4 > 10, which is false, so errorLocation keeps the bit 3 breakpoint.
                if (((errorType & (1 << 3)) << 1) > errorType) {
                    errorLocation = bp + 1;
                }
                this.highlightCell(0, bp, 0xFFFF8080);
            }
            // Check for duplicate breakpoint.
            if (tempUserTempEarlier == userTemperature) {
                errorType = (errorType | (1 << 2));
                if (((errorType & (1 << 2)) << 1) > errorType) {
                    errorLocation = bp + 1;
                }
                this.highlightCell(0, bp, 0xFFFF8080);
            }
            // Check for values outside the range.
            if (((1000 * userResistance) < 2) || (userResistance * 1000) > 1e6) {
                // Resistances are in kilo-ohms, so the valid range is 0.002 to 1000, as the
                // message below states.
                errorType = (errorType | (1 << 4));
                if (((errorType & (1 << 4)) << 1) > errorType) {
                    errorLocation = bp + 1;
                }
                this.highlightCell(1, bp, 0xFFFF8080);
            }
            // Check for increasing resistance.
            if (tempUserResistance < userResistance) {
                // Resistance must fall from one breakpoint to the next; equal values are caught by
                // the duplicate check further down.
                errorType = (errorType | (1 << 0));
                if (((errorType & (1 << 0)) << 1) > errorType) {
                    errorLocation = bp + 1;
                }
                this.highlightCell(0, bp, 0xFFFF8080);
                this.highlightCell(1, bp, 0xFFFF8080);
            }
            // Check for decreasing temperature.
            if (userTemperature < tempUserTempEarlier) {
                errorType = (errorType | (1 << 5));
                if (((errorType & (1 << 5)) << 1) > errorType) {
                    errorLocation = bp + 1;
                }
                this.highlightCell(0, bp, 0xFFFF8080);
                this.highlightCell(1, bp, 0xFFFF8080);
            }
            // Check for duplicate breakpoint.
            if (tempUserResistance == userResistance) {
                errorType = (errorType | (1 << 1));
                if (((errorType & (1 << 1)) << 1) > errorType) {
                    errorLocation = bp + 1;
                }
                this.highlightCell(0, bp, 0xFFFF8080);
                this.highlightCell(1, bp, 0xFFFF8080);
            }
            // These become the previous values for the next breakpoint's order and duplicate
            // checks.
            tempUserResistance = userResistance;
            tempUserTempEarlier = userTemperature;
        }
        // At least one error was found, show correction hint.
        if (errorType > 0) {
            TextView tableMessage = this.getView()
                    .findViewById(R.id.tableMessage);
            Resources resources = this.getResources();
            unitLabels = resources.getStringArray(R.array.Poll_Units_TTx3x);
            String textMessage;
            // tempUnit indexes both unit label arrays, so it must be a valid index into each of
            // them.
            String unit = unitLabels[tempUnit];
            if ((errorType & (1 << 4)) > 0) // Resistance out of range.
            {
                textMessage = String.format(Locale.getDefault(),
                        "BP %d resistance outside the range %.3fK" + resources.getString(R.string.Unit_Ohms) +
                                " to %.0fK" + resources.getString(R.string.Unit_Ohms) + ".", errorLocation,
                        0.002f, 1000.0f);
            }
            else if ((errorType & (1 << 3)) > 0) // Temperature out of range.
            {
                textMessage = String.format(Locale.getDefault(),
                        "BP %d temperature outside the range %.2f" + unit + " to %.2f" + unit + ".", errorLocation, tempMin, tempMax);
            }
            else if ((errorType & (1 << 2)) > 0) // Duplicate temperature.
            {
                textMessage = String.format(Locale.getDefault(), "BP %d contains duplicate temperature.", errorLocation);
            }
            else if ((errorType & (1 << 1)) > 0) // Duplicate resistance.
            {
                textMessage = String.format(Locale.getDefault(), "BP %d contains duplicate resistance.", errorLocation);
            }
            else if ((errorType & (1 << 0)) > 0) // Increasing resistance.
            {
                textMessage = String.format(Locale.getDefault(), "BP %d does not follow expected deviation." + "\n" +
                        "Expected decreasing resistance with increasing temperature.", errorLocation);
            }
            else if ((errorType & (1 << 5)) > 0) // Decreasing temperature.
            {
                textMessage = String.format(Locale.getDefault(), "BP %d does not follow expected deviation." + "\n" +
                        "Expected increasing temperature with decresasing resistance.", errorLocation);
            }
            else // Unknown error has occured.
            {
                textMessage = String.format(Locale.getDefault(), "Unknown error occured.");
            }
            // Show hint to correct breakpoint(s) suggesting it/them as the
            // problem.
            tableMessage.setText(textMessage + "\n" + "Please review the breakpoint(s) highlighted in red.");
            isInputValid = false;
        }
        return isInputValid;
    }

    /**
     * <p>
     * Builds the software calibration table.
     * </p>
     * 
     */
    private void buildSoftwareTable() {
        // Retrieve and set the current table information.
        List<Float> userTemperatures = (ArrayList<Float>) connection.deviceProperties.get("TABLE_USER_TEMPERATURE");
        List<Float> userResistances = (ArrayList<Float>) connection.deviceProperties.get("TABLE_USER_RESISTANCE");
        List<Float> convertedTemperatures = new ArrayList<>();
        List<Float> convertedResistances = new ArrayList<>();
        for (int point = 0; point < 5; point++) {
            convertedTemperatures.add((float) transmitter.convertTemperature(userTemperatures.get(point),tempUnit,2));
            convertedResistances.add((float) (userResistances.get(point) * 1000.0));
        }
        // Prepare new software calibration table.
        List<Float> softwareTemperatures = new ArrayList<>();
        List<Short> softwareAdcCounts = new ArrayList<>();
        List<Float> softwareSlopes = new ArrayList<>();
        // The fit works in unit 2 and in ohms, which is why kilo-ohm entries are multiplied by
        // 1000 above. Validation keeps temperatures strictly increasing, so breakpoint 1 is the
        // minimum and breakpoint 5 the maximum.
        double temperatureMin = convertedTemperatures.get(0);
        double temperatureMax = convertedTemperatures.get(4);
        // Widen the temperature range by 20% at both ends.
        temperatureMin = temperatureMin - 0.2 * (temperatureMax - temperatureMin);
        // The upper end uses the already lowered temperatureMin, so ends of 0 and 100 become -20
        // and 124.
        temperatureMax = temperatureMax + 0.2 * (temperatureMax - temperatureMin);
        double user1Resistance = 0;
        double user2Resistance = 0;
        double user3Resistance = 0;
        double user1Temperature = 0;
        double user2Temperature = 0;
        double user3Temperature = 0;
        // These stay 0 until the end of pass 0 and are only read from pass 3 on.
        double previousUser1Temperature = 0;
        double previousUser3Temperature = 0;
        double adjustedUser1Resistance = 0;
        double A = 0;
        double B = 0;
        double C = 0;
        // Compute table breakpoint interval size.
        double deltaTemperature = (temperatureMax - temperatureMin) / 200.0;
        // The sweep temperature runs on across all breakpoint intervals.
        double temperature = temperatureMin;
        // deltaTemperature splits the widened span into 200 steps. temperature is not reset
        // between passes, so each pass continues from where the previous sweep stopped.
        double previousTemperature = 0;
        // Calculate a curve fit based on Steinhart-Hart equation for
        // exponential curve fitting. This may result in a non real line solving
        // the equation. In this case the curve fit model is abandoned for a
        // linear solution.
        int devicePoint = 0;
        // Traverse the breakpoints, fitting a curve through three at a time.
        for (int userPoint1 = 0; userPoint1 < 5; userPoint1++) {
            // Passes 0 to 2 fit breakpoints (1,2,3), (2,3,4) and (3,4,5), and each sweeps up to
            // its middle breakpoint, so pass 0 also covers the widened span below breakpoint 1.
            // Passes 3 and 4 finish up to temperatureMax. By pass 4 temperature already exceeds
            // temperatureMax, so that pass adds no points.
            double sweepLimit;
            // Retrive the three tri-point of user temperatures.
            if (userPoint1 < 3) {
                user1Temperature = convertedTemperatures.get(userPoint1 + 0);
                user2Temperature = convertedTemperatures.get(userPoint1 + 1);
                user3Temperature = convertedTemperatures.get(userPoint1 + 2);
                user1Resistance = convertedResistances.get(userPoint1 + 0);
                user2Resistance = convertedResistances.get(userPoint1 + 1);
                user3Resistance = convertedResistances.get(userPoint1 + 2);
                sweepLimit = user2Temperature;
            }
            else // No more breakpoints. Continue up to the range maximum.
            {
                // Evaluate the last curve fit at the last breakpoint
                // temperature. Check if the solution is real.
                double K = (A - (1.0 / previousUser3Temperature)) / (2 * C);
                // On pass 3, user1 holds breakpoint 4 after the shift, while user3Resistance and
                // previousUser3Temperature hold breakpoint 5. The last fit is evaluated at
                // breakpoint 5's temperature to see whether it reproduces that resistance.
                double X = Math.pow(B / (3 * C), 3) + K * K;
                double userResistance2;
                if (!(X <= 0) && !(C <= 0)) {
                    double root = Math.sqrt(X);
                    if (root < Math.abs(K)) {
                        userResistance2 = 0;
                    }
                    else {
                        userResistance2 = Math.exp(Math.pow(root - K, 1.0 / 3) - Math.pow(root + K, 1.0 / 3));
                    }
                }
                else {
                    userResistance2 = 0;
                }
                // If the fit does not match the last breakpoint, extrapolate
                // linearly from the last two breakpoints, else refit the last
                // three breakpoints.
                if ((userResistance2 <= 0) || (Math.abs(userResistance2 - user3Resistance) > 10)) {
                    // A miss of more than 10 ohms switches to the line through breakpoints 4 and
                    // 5, extended to temperatureMax, which becomes the new third point. Example:
                    // 1000 ohms at 300 and 500 ohms at 350 give -10 per degree, so at 400 the line
                    // reaches 0 and user3Resistance is clamped to 1.
                    double extrapolatedResistance = user1Resistance - ((user1Resistance - user3Resistance) /
                            (user1Temperature - previousUser3Temperature)) * (user1Temperature - temperatureMax);
                    sweepLimit = temperatureMax + deltaTemperature / 2;
                    user3Temperature = temperatureMax;
                    user2Temperature = previousUser3Temperature;
                    user2Resistance = user3Resistance;
                    // Add this to protect against small margin of error pushing
                    // values negative (non real/imaginary).
                    if (extrapolatedResistance < 1) {
                        user3Resistance = 1;
                    }
                    else {
                        user3Resistance = extrapolatedResistance;
                    }
                }
                else {
                    // The fit matched, so the triple is rebuilt as breakpoints 3, 4 and 5, and the
                    // same curve is refitted for the sweep to temperatureMax.
                    user3Temperature = previousUser3Temperature;
                    user2Temperature = user1Temperature;
                    user1Temperature = previousUser1Temperature;
                    sweepLimit = temperatureMax + deltaTemperature / 2;
                    user2Resistance = user1Resistance;
                    user1Resistance = adjustedUser1Resistance;
                }
            }
            // Use three user points and build curve fit to approximate the
            // device's resistance for each desired temperature.
            double ResTemp1 = 1 / user1Temperature;
            double ResTemp2 = 1 / user2Temperature;
            double ResTemp3 = 1 / user3Temperature;
            // Nudge resistances of exactly 1 so their logarithm is not zero.
            if (user1Resistance == 1) {
                // User entries must be at least 2 ohms to pass validateTable, so a value of
                // exactly 1 only comes from the 1 ohm clamp in the extrapolation step.
                adjustedUser1Resistance = user1Resistance + 1e-3;
            }
            else {
                adjustedUser1Resistance = user1Resistance;
            }
            if (user2Resistance == 1) {
                user2Resistance = user2Resistance + 1e-3;
            }
            if (user3Resistance == 1) {
                user3Resistance = user3Resistance + 1e-3;
            }
            double logRT1 = Math.log(adjustedUser1Resistance);
            double logRT2 = Math.log(user2Resistance);
            double logRT3 = Math.log(user3Resistance);
            double slope = (ResTemp2 - ResTemp1) / (logRT2 - logRT1);
            // Three-point solve for the coefficients. With L = ln R and Y = 1/T, slope is the
            // chord (Y2 - Y1)/(L2 - L1). C comes from the second chord divided by (L3 - L2)(L1 +
            // L2 + L3), and B and A follow from it. Equal neighbouring logarithms would divide by
            // zero; validateTable rules that out for user entries by rejecting duplicate
            // resistances.
            C = ((ResTemp3 - ResTemp1) / (logRT3 - logRT1) - slope) / ((logRT3 - logRT2) * (logRT3 + (logRT1 + logRT2)));
            B = slope - ((logRT2 * logRT2) + ((logRT1 * logRT1) + (logRT1 * logRT2))) * C;
            A = ResTemp1 - logRT1 * (logRT1 * logRT1 * C + B);
            // Compute the breakpoint for temperatures within the range of the
            // present interval.
            for (; temperature <= sweepLimit; temperature += deltaTemperature) {
                // Inverse of the Steinhart-Hart form 1/T = A + B·ln R + C·(ln R)^3. With K = (A -
                // 1/T)/(2C) and root = sqrt((B/(3C))^3 + K^2), ln R = cbrt(root - K) - cbrt(root +
                // K). Math.pow returns NaN for a negative base with exponent 1/3, so both terms
                // need root >= |K|. When that fails, or when X or C is not positive, Res is set to
                // 0 to mark that no real solution was found.
                double K = (A - (1.0 / temperature)) / (2 * C);
                double X = Math.pow((B / (3 * C)), 3) + K * K;
                double Res;
                if (!(X <= 0) && !(C <= 0)) {
                    double root = Math.sqrt(X);
                    if (root < Math.abs(K)) {
                        Res = 0;
                    }
                    else {
                        Res = Math.exp(Math.pow(root - K, 1.0 / 3) - Math.pow(K + root, 1.0 / 3));
                    }
                }
                else {
                    Res = 0;
                }
                // A zero Res falls back to the straight line through (user1Temperature,
                // adjustedUser1Resistance) and (user2Temperature, user2Resistance), evaluated at
                // the sweep temperature.
                if (Res == 0) {
                    Res = adjustedUser1Resistance - ((adjustedUser1Resistance - user2Resistance) /
                            (user1Temperature - user2Temperature)) * (user1Temperature - temperature);
                }
                // Floored at 1 ohm so the count below stays positive.
                if (Res < 1)
                    Res = 1;
                // Counts follow 2^gain · 32768 · Res / (Res + 10000); the two 1.25 factors cancel.
                // Gain 0 with Res 10000 gives 16384. The short cast wraps anything from 32768 up,
                // so gain 1 with the same Res gives -32768. ADC_GAIN must be stored as a Short.
                short ADC = (short) ((1 << ((Short) connection.deviceProperties.get("ADC_GAIN")).shortValue()) *
                        (1.25 * Res) * Math.pow(2, 15) / ((Res + 10000) * 1.25));
                // Save the software table.
                if (devicePoint < 200) // Only need 200 points in table.
                {
                    // Sweeping from temperatureMin to temperatureMax inclusive in span/200 steps
                    // yields 201 points; only the first 200 counts and temperatures are
                    // kept. Temperatures are stored converted from unit 2 back to unit 0.
                    softwareAdcCounts.add(ADC);
                    softwareTemperatures.add((float) transmitter.convertTemperature(temperature,2,0));
                }
                // One slope per step after the first: the temperature change in unit 2 per ADC
                // count since the previous point. It is 0 when the counts are equal, to avoid
                // dividing by zero.
                if (devicePoint > 0) {
                    if ((ADC - softwareAdcCounts.get(devicePoint - 1)) != 0) {
                        softwareSlopes.add((float) ((temperature - previousTemperature) /
                                (ADC - softwareAdcCounts.get(devicePoint - 1))));
                    }
                    else {
                        softwareSlopes.add(0f);
                    }
                }
                previousTemperature = temperature;
                devicePoint++;
            }
            // Shift the points for the next pass.
            previousUser1Temperature = user1Temperature;
            user1Resistance = user2Resistance;
            previousUser3Temperature = user3Temperature;
            user1Temperature = user2Temperature;
        }
        connection.deviceProperties.put("TABLE_SOFTWARE_TEMPERATURE",softwareTemperatures);
        connection.deviceProperties.put("TABLE_SOFTWARE_ADC",softwareAdcCounts);
        connection.deviceProperties.put("TABLE_SOFTWARE_SLOPE",softwareSlopes);
        connection.deviceProperties.put("TABLE_POINTS", (short) 5);         // Five user breakpoints.
        connection.deviceProperties.put("TABLE_MULTIPLIER", (short) 1);
    }

    /**
     * <p>
     * Load the selected preset into the device.
     * </p>
     * 
     */
    private void loadPreset() {
        // Table of resistances for the selected preset.
        List<Float> userResistances = new ArrayList<>();
        List<Float> userTemperatures = new ArrayList<>();
        // Presets 9 and 11, and any value not listed, take the default row. Resistances are in
        // kilo-ohms, run from breakpoint 1 to 5, and decrease as validation requires.
        switch (tablePreset) {
            case 4:
                userResistances.addAll(Arrays.asList(75.790f, 9.534f, 1.815f, 0.468800f, 0.152800f));
                break;
            case 5:
                userResistances.addAll(Arrays.asList(100.865f, 12.261f, 2.240f, 0.559000f, 0.178000f));
                break;
            case 6:
                userResistances.addAll(Arrays.asList(99.326f, 12.073f, 2.205f, 0.551000f, 0.175300f));
                break;
            case 7:
                userResistances.addAll(Arrays.asList(101f, 12.7f, 2.417f, 0.624700f, 0.203800f));
                break;
            case 8:
                userResistances.addAll(Arrays.asList(168.3f, 21.17f, 4.029f, 1.041000f, 0.339600f));
                break;
            case 10:
                userResistances.addAll(Arrays.asList(884.6f, 122.1f, 24.27f, 6.367000f, 2.069000f));
                break;
            default:
                userResistances.addAll(Arrays.asList(239.800f, 37.310f, 8.194f, 2.339000f, 0.816800f));
                break;
        }
        // Table of temperatures with the indicated fixed values.
        userTemperatures.addAll(Arrays.asList(-40f, -5f, 30f, 65f, 100f));
        // Store the specified table data in application memory.
        connection.deviceProperties.put("TABLE_USER_TEMPERATURE",userTemperatures);
        connection.deviceProperties.put("TABLE_USER_RESISTANCE",userResistances);
        connection.deviceProperties.put("TABLE_TEMPERATURE_UNIT",(short)0);     // Presets always in Celsius units.
    }

    /**
     * <p>
     * Sets the background color to the desired value for indicated input box.
     * </p>
     * 
     * @param column Table column.
     * @param row Table row.
     * @param color New background color.
     */
    private void highlightCell(int column, int row, int color) {
        EditText EditTextTemp = null;
        switch (column) {
            case 0:
                switch (row) {
                    case 0:
                        EditTextTemp = this.getView()
                                .findViewById(R.id.Temp_BP1);
                        break;
                    case 1:
                        EditTextTemp = this.getView()
                                .findViewById(R.id.Temp_BP2);
                        break;
                    case 2:
                        EditTextTemp = this.getView()
                                .findViewById(R.id.Temp_BP3);
                        break;
                    case 3:
                        EditTextTemp = this.getView()
                                .findViewById(R.id.Temp_BP4);
                        break;
                    case 4:
                        EditTextTemp = this.getView()
                                .findViewById(R.id.Temp_BP5);
                        break;
                }
                break;
            case 1:
                switch (row) {
                    case 0:
                        EditTextTemp = this.getView()
                                .findViewById(R.id.Res_BP1);
                        break;
                    case 1:
                        EditTextTemp = this.getView()
                                .findViewById(R.id.Res_BP2);
                        break;
                    case 2:
                        EditTextTemp = this.getView()
                                .findViewById(R.id.Res_BP3);
                        break;
                    case 3:
                        EditTextTemp = this.getView()
                                .findViewById(R.id.Res_BP4);
                        break;
                    case 4:
                        EditTextTemp = this.getView()
                                .findViewById(R.id.Res_BP5);
                        break;
                }
                break;
        }
        // If this is a valid input field, set background color.
        if (EditTextTemp != null) {
            // Only the exact value 0xFFFF8080 selects the red drawable; any other value gives the
            // blue one, and the int is never applied as a colour. A column other than 0 or 1, or a
            // row outside 0 to 4, leaves the field null and changes nothing.
            if (color == 0xFFFF8080) {
                EditTextTemp.setBackgroundResource(R.drawable.cell_shape_red);
            }
            else {
                EditTextTemp.setBackgroundResource(R.drawable.cell_shape_blue);
            }
        }
    }

    /**
     * <p>
     * Update all screen labels with the correct current unit. Required each
     * time the temperature or unit is changed.
     * </p>
     * 
     * @param view
     *            Local view.
     */
    private void refreshUnitLabels(View view) {
        // TABLE_PRESET and TABLE_TEMPERATURE_UNIT are unboxed from Short and must both be present.
        // tablePreset - 4 must index Table_Items_TTx34, so stored presets start at 4.
        tablePreset = (Short) connection.deviceProperties.get("TABLE_PRESET");
        tempUnit = (Short) connection.deviceProperties.get("TABLE_TEMPERATURE_UNIT");
        // Show the temperature unit in the unit selection and the table
        // column label.
        Resources resources = this.getResources();
        unitLabels = resources.getStringArray(R.array.Temp_Units_TTx3x);
        ((TextView) view.findViewById(R.id.Temp_Config_TextView))
                .setText(unitLabels[tempUnit]);
        unitLabels = resources.getStringArray(R.array.Poll_Units_TTx3x);
        ((TextView) view.findViewById(R.id.TempLabel))
                .setText("Temperature " + unitLabels[tempUnit]);
        // Get names of standard tables and present them for identification.
        unitLabels = resources.getStringArray(R.array.Table_Items_TTx34);
        ((TextView) view.findViewById(R.id.Table_TextView))
                .setText(unitLabels[tablePreset - 4]);
    }

    /**
     * <p>
     * Adds a listener that stores the table when the user has made a change
     * to the specified text field.
     * </p>
     * 
     * @param editText
     * <p>
     * Floating point EditText.
     * </p>
     */
    private void watchTextChanges(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Update user defined table fields.
                if (!updatingFields) {
                    // Inputs are stored before the preset changes, so TABLE_USER_* already hold
                    // the edit when the labels refresh.
                    readTableInputs();
                    // Through the tablePreset - 4 offset in refreshUnitLabels, 11 maps to index 7
                    // of Table_Items_TTx34.
                    tablePreset = 11; // Change preset to custom display.
                    connection.deviceProperties.put("TABLE_PRESET",tablePreset);
                    refreshUnitLabels(getView());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * <p>
     * Change the color of the button on touch. Goes blue on first touch.
     * Returns to white when finger is lifted or moved outside the button.
     * </p>
     * 
     * @param button_view Widget.
     * @param event The motion event that has occurred.
     * @return True if the touch was released inside the widget.
     *
     */
    private boolean handleButtonTouch(View button_view, MotionEvent event) {
        boolean clicked = false;
        // Get action code.
        int action = event.getActionMasked();
        // The rectangle is in parent coordinates while getX and getY are relative to the view, so
        // left and top are added before contains is checked. Only a lift inside the button returns
        // true.
        Rect rectangle = new Rect(button_view.getLeft(), button_view.getTop(),
                button_view.getRight(), button_view.getBottom());
        switch (action) {
            case MotionEvent.ACTION_POINTER_1_DOWN:
            case MotionEvent.ACTION_DOWN:
                button_view.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_POINTER_1_UP:
                button_view.setBackgroundColor(0xFFffffff);
                break;
            case MotionEvent.ACTION_UP:
                button_view.setBackgroundColor(0xFFffffff);
                // Check if view still contains motion event (has the user
                // pulled the finger off the button).
                clicked = rectangle.contains(button_view.getLeft() + (int) event.getX(),
                        button_view.getTop() + (int) event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Check if view still contains motion event (has the user
                // started to move their pointer off the button.
                if (!rectangle.contains(button_view.getLeft() + (int) event.getX(),
                        button_view.getTop() + (int) event.getY()))
                    button_view.setBackgroundColor(0xFFffffff);
                break;
            case MotionEvent.ACTION_CANCEL:
                button_view.setBackgroundColor(0xFFffffff);
                break;
        }
        return clicked;
    }

    /**
     * <p>
     * Read EditText field to float type.
     * </p>
     * 
     * @param editText
     * <p>
     * Floating point EditText.
     * </p>
     * 
     * @return
     * <p>
     * Float
     * </p>
     */
    private float readFloat(EditText editText) {
        // Get value associated to field.
        float parsedValue = 0;
        String inputText;
        try {
            inputText = editText.getText().toString();
            // Empty or unparsable text reads as 0. In the resistance column, 0 then fails the
            // 0.002 lower bound.
            parsedValue = Float.valueOf(inputText.replace(',', '.'));
        }
        catch (NumberFormatException nfe) {
            parsedValue = 0;
        }
        return parsedValue;
    }

    /**
     * <p>
     * Update all screen input fields with the correct temperatures and
     * resistances. Required each time the temperature is changed or preset is
     * loaded.
     * </p>
     * 
     * @param view
     *            Local view.
     */
    private void showTableValues(View view) {
        // Set while the fields are rewritten so the text watchers ignore these updates; it is
        // cleared again at the end.
        updatingFields = true;
        List<Float> userTemperatures = (ArrayList<Float>) connection.deviceProperties.get("TABLE_USER_TEMPERATURE");
        List<Float> userResistances = (ArrayList<Float>) connection.deviceProperties.get("TABLE_USER_RESISTANCE");
        ((EditText) view.findViewById(R.id.Temp_BP1))
                .setText(String.format(Locale.getDefault(), "%.2f", userTemperatures.get(0)));
        ((EditText) view.findViewById(R.id.Res_BP1))
                .setText(String.format(Locale.getDefault(), "%.4f", userResistances.get(0)));
        ((EditText) view.findViewById(R.id.Temp_BP2))
                .setText(String.format(Locale.getDefault(), "%.2f", userTemperatures.get(1)));
        ((EditText) view.findViewById(R.id.Res_BP2))
                .setText(String.format(Locale.getDefault(), "%.4f", userResistances.get(1)));
        ((EditText) view.findViewById(R.id.Temp_BP3))
                .setText(String.format(Locale.getDefault(), "%.2f", userTemperatures.get(2)));
        ((EditText) view.findViewById(R.id.Res_BP3))
                .setText(String.format(Locale.getDefault(), "%.4f", userResistances.get(2)));
        ((EditText) view.findViewById(R.id.Temp_BP4))
                .setText(String.format(Locale.getDefault(), "%.2f", userTemperatures.get(3)));
        ((EditText) view.findViewById(R.id.Res_BP4))
                .setText(String.format(Locale.getDefault(), "%.4f", userResistances.get(3)));
        ((EditText) view.findViewById(R.id.Temp_BP5))
                .setText(String.format(Locale.getDefault(), "%.2f", userTemperatures.get(4)));
        ((EditText) view.findViewById(R.id.Res_BP5))
                .setText(String.format(Locale.getDefault(), "%.4f", userResistances.get(4)));
        updatingFields = false;
    }

    /**
     * Shows a non-cancelable busy dialog while saveTables runs off the UI thread. The write button
     * is disabled before execute and re-enabled in onPostExecute, so only one write runs at a
     * time. fragmentManager is taken from host when the task is created.
     */
    private class ConfigWriteTask extends AsyncTask<Void, Void, Void> {
        FragmentManager fragmentManager = host.getFragmentManager();
        BusyDialog busyDialog;

        @Override
        protected void onPreExecute() {
            // Show a busy dialog to prevent the user from interacting with the
            // app.
            busyDialog = new BusyDialog();
            busyDialog.setCancelable(false);
            busyDialog.show(fragmentManager, "dialogBusy");
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Set here and read in onPostExecute to choose the status message.
            writeSucceeded = transmitter.saveTables();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (getActivity() == null) return;
            // dismissAllowingStateLoss lets the dialog close even if state was saved during the
            // write.
            busyDialog.dismissAllowingStateLoss();
            getView().findViewById(R.id.Write_Config).setEnabled(true);
            if (writeSucceeded) {
                broadcastStatus(getResources().getString(R.string.Config_Success));
            }
            else {
                broadcastStatus(getResources().getString(R.string.Config_Fail));
            }
        }
    }

    /**
     * <p>
     * Alert the MainActivity that a status message for the user is available.
     * </p>
     */
    private void broadcastStatus(String statusMessage) {
        Intent i = new Intent("com.galtatec.intent.STATUS");
        i.putExtra("STATUS", statusMessage);
        getActivity().sendBroadcast(i);
    }

    /**
     * <p>
     * Called when the fragment is being initially created.
     * </p>
     * 
     * @param inflater
     *            For inflating layouts.
     * @param container
     *            Parent view.
     * @param savedInstanceState
     *            Saved state information.
     * @return The view associated with this fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout View. This existing view will be a child of the
        // fragment_container.
        final View rootView = inflater.inflate(R.layout.fragment_ttx34_config_table, container, false);
        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
            refreshUnitLabels(rootView);
            showTableValues(rootView);
        }
        // Stays true even though showTableValues cleared it, so the watchers added below stay
        // inert until onResume() clears it.
        updatingFields = true;
        // Add a touch listener to the custom TextView that brings up the
        // ActivityCustomList activity to allow the user to change the table
        // preset.
        rootView.findViewById(R.id.Table_Button)
                .setOnTouchListener(new View.OnTouchListener() {
                    // The listener consumes every event, so performClick is called explicitly when
                    // the lift lands inside.
                    public boolean onTouch(View view, MotionEvent event) {
                        if (handleButtonTouch(view, event)) {
                            view.performClick();
                            Intent activityIntentCustomList = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                            activityIntentCustomList.putExtra("StringListId", R.array.Table_Items_TTx34);
                            // Reverses the +4 preset offset to get the list index.
                            activityIntentCustomList.putExtra("SelectedItem", tablePreset - 4);
                            activityIntentCustomList.putExtra("Header", "Table Preset Options");
                            startActivityForResult(activityIntentCustomList, 0);
                            getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                        }
                        return true;
                    }
                });
        // Add a touch listener to the custom TextView that brings up the
        // ActivityCustomList activity to allow the user to change temperature
        // view unit.
        rootView.findViewById(R.id.Temp_Config_Button)
                .setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View view, MotionEvent event) {
                        if (handleButtonTouch(view, event)) {
                            view.performClick();
                            Intent activityIntentCustomList = new Intent(ActivityMain.getAppContext(), ActivityCustomList.class);
                            activityIntentCustomList.putExtra("StringListId", R.array.Temp_Units_TTx3x);
                            activityIntentCustomList.putExtra("SelectedItem", (int) tempUnit);
                            activityIntentCustomList.putExtra("Header", "Temperature Unit Options");
                            startActivityForResult(activityIntentCustomList, 1);
                            getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                        }
                        return true;
                    }
                });
        // Add a listener to handle click for read button when the user has
        // selected to read the current transmitter configuration.
        rootView.findViewById(R.id.Read_Config)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearTableHighlights();
                        transmitter.loadConfig();
                        transmitter.loadUserTable();
                        // The labels and fields read back from connection.deviceProperties, so
                        // they must follow the two loads.
                        refreshUnitLabels(rootView);
                        showTableValues(rootView);
                        broadcastStatus(getResources().getString(R.string.Read_Success));
                    }
                });
        // Add a listener to handle click for write button when the user has
        // selected to write the current transmitter configuration.
        rootView.findViewById(R.id.Write_Config)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Validate table before attempting any write
                        // operations.
                        // Ensures device's calibration table will be complete
                        // before saving the configuration.
                        if (validateTable()) {
                            // Create and save a proper software calibration
                            // table for the desired settings.
                            buildSoftwareTable();
                            // Order matters. Validation comes first, so the fit only sees ordered,
                            // in-range, non-duplicate breakpoints. saveConfig runs on the UI
                            // thread, and only its success starts the background table write.
                            if (transmitter.saveConfig()) {
                                rootView.findViewById(R.id.Write_Config).setEnabled(false);
                                // Write the data to the transmitter in the
                                // thread background.
                                new ConfigWriteTask().execute();
                            }
                            else {
                                // Alert MainActivity to the error.
                                broadcastStatus(getResources().getString(R.string.Config_Fail));
                            }
                        }
                        // Runs whether or not validation passed.
                        refreshUnitLabels(getView());
                    }
                });
        // Set the breakpoint text field edit listeners.
        watchTextChanges((EditText) rootView.findViewById(R.id.Res_BP1));
        watchTextChanges((EditText) rootView.findViewById(R.id.Temp_BP1));
        watchTextChanges((EditText) rootView.findViewById(R.id.Res_BP2));
        watchTextChanges((EditText) rootView.findViewById(R.id.Temp_BP2));
        watchTextChanges((EditText) rootView.findViewById(R.id.Res_BP3));
        watchTextChanges((EditText) rootView.findViewById(R.id.Temp_BP3));
        watchTextChanges((EditText) rootView.findViewById(R.id.Res_BP4));
        watchTextChanges((EditText) rootView.findViewById(R.id.Temp_BP4));
        watchTextChanges((EditText) rootView.findViewById(R.id.Res_BP5));
        watchTextChanges((EditText) rootView.findViewById(R.id.Temp_BP5));
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Look for an OK result (-1).
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK. Request codes 0 and 1 match the two startActivityForResult
        // calls in the touch listeners.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0: // Table preset changed.
                    // A missing extra gives index 0, which becomes preset 4.
                    tablePreset = (short) data.getIntExtra("ReturnSelected", 0);
                    // Add preset identifier offset and store value.
                    tablePreset = (short) (tablePreset + 4);
                    connection.deviceProperties.put("TABLE_PRESET", tablePreset);
                    clearTableHighlights();
                    // loadPreset stores unit 0. showTableValues and refreshUnitLabels below then
                    // pick up the new table and unit.
                    loadPreset();
                    break;
                case 1: // Temperature unit changed.
                    // The old unit is kept so the stored temperatures can be converted and still
                    // describe the same points under the new unit.
                    short oldTempUnit = tempUnit;
                    tempUnit = (short) data.getIntExtra("ReturnSelected", 0);
                    connection.deviceProperties.put("TABLE_TEMPERATURE_UNIT",tempUnit);
                    List<Float> userTemperatures = (ArrayList<Float>) connection.deviceProperties.get("TABLE_USER_TEMPERATURE");
                    List<Float> convertedTemperatures = new ArrayList<>();
                    // Convert the user table temperatures to the newly selected
                    // unit.
                    for (int i = 0; i < 5; i++) {
                        convertedTemperatures.add((float) transmitter.convertTemperature(userTemperatures.get(i),oldTempUnit,tempUnit));
                    }
                    connection.deviceProperties.put("TABLE_USER_TEMPERATURE", convertedTemperatures);
                    break;
            }
            showTableValues(getView());
            refreshUnitLabels(getView());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        host = (FragmentActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The methods above read connection without a null check, so they rely on it being set
        // here first.
        connection = (ConnectionManager) getActivity().getApplication();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hide the soft keyboard in case it is open.
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables the text watchers that the view setup left disabled.
        updatingFields = false;
        // The table fields are shown only once DEVICE_NAME is present in
        // connection.deviceProperties.
        if (connection.deviceProperties.get("DEVICE_NAME") == null)
            NavUtils.navigateUpFromSameTask(getActivity());
        else {
            showTableValues(getView());
            refreshUnitLabels(getView());
        }
    }
}
