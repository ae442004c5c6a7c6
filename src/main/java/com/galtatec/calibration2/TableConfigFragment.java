/*
 * Edits a five-row table of temperature and resistance breakpoints and turns it into a sampled
 * lookup table for a connected device. The rows on screen mirror the lists stored under
 * TABLE_USER_TEMPERATURE and TABLE_USER_RESISTANCE in connection.deviceProperties. Text watchers
 * copy edits into that map, while presets, unit changes and device reads write the map and then
 * repaint the fields. Writing runs validateTable, then generateSoftwareTable (which fits runs of
 * three breakpoints and samples the curve into ADC counts, temperatures and slopes), then
 * calibrator.writeConfig, and finally SaveConfigTask in the background. The loading flag keeps the
 * watchers quiet while code, rather than the user, fills the fields.
 */
package com.galtatec.calibration2;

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

public class TableConfigFragment extends Fragment {
    /**
     * Static, so one SensorConfig is shared by every instance of this fragment; the read, write
     * and unit-conversion calls all go through it.
     */
    private static final SensorConfig calibrator = new SensorConfig();
    /**
     * Set in onCreate from the host application; every method that reads or writes
     * deviceProperties depends on it, so none of them may run before onCreate.
     */
    private ConnectionManager connection = null;
    /**
     * Local copies of TABLE_PRESET and TABLE_TEMPERATURE_UNIT, reloaded by refreshLabels. Presets
     * are numbered from 4, so the list position shown is tablePreset - 4; a watcher sets 11 once
     * the user edits a cell.
     */
    private short tablePreset = 9, temperatureUnit = 0;
    /**
     * While true, afterTextChanged ignores changes, so filling the fields from the map does not
     * write them back or switch the preset to 11.
     */
    private boolean loading = true;
    /**
     * Written by doInBackground and read in onPostExecute, which AsyncTask runs after the
     * background step finishes.
     */
    private boolean writeSucceeded = false;
    /**
     * Scratch holder for whichever string array was last loaded; refreshLabels and validateTable
     * each reload it before indexing, so its contents between calls carry no meaning.
     */
    private String[] unitLabels;
    /**
     * Captured in onAttach; SaveConfigTask reads its fragment manager when the task object is
     * constructed.
     */
    private FragmentActivity hostActivity;

    /**
     * Resets all ten cells to the non-red background and empties the error message, so highlights
     * from an earlier validation do not linger. setCellColor maps any colour other than the red
     * value to the blue drawable.
     */
    private void clearHighlights() {
        for (int i = 0; i < 5; i++) {
            // Clear temperature column
            setCellColor(0, i, 0xFFC2E5FC);
            // Clear resistance column
            setCellColor(1, i, 0xFFC2E5FC);
        }
        ((TextView) getView().findViewById(R.id.tableMessage)).setText("");
    }

    /**
     * Saves the temperature and resistance breakpoints from the UI to
     * ConnectionManager.
     */
    private void saveUserTable() {
        // User-defined breakpoints
        List<Float> temperatureUser = new ArrayList<Float>(), resistanceUser = new ArrayList<Float>();
        // The switch fetches one row's pair of cells for each index; the loop only produces
        // indexes 0 to 4, so every pass finds a pair.
        EditText editResistance = null, editTemperature = null;
        // Save the user defined points
        for (int i = 0; i < 5; i++) {
            switch (i) {
                case 0:
                    editResistance = (EditText) getView().findViewById(
                            R.id.Res_BP1);
                    editTemperature = (EditText) getView().findViewById(
                            R.id.Temp_BP1);
                    break;
                case 1:
                    editResistance = (EditText) getView().findViewById(
                            R.id.Res_BP2);
                    editTemperature = (EditText) getView().findViewById(
                            R.id.Temp_BP2);
                    break;
                case 2:
                    editResistance = (EditText) getView().findViewById(
                            R.id.Res_BP3);
                    editTemperature = (EditText) getView().findViewById(
                            R.id.Temp_BP3);
                    break;
                case 3:
                    editResistance = (EditText) getView().findViewById(
                            R.id.Res_BP4);
                    editTemperature = (EditText) getView().findViewById(
                            R.id.Temp_BP4);
                    break;
                case 4:
                    editResistance = (EditText) getView().findViewById(
                            R.id.Res_BP5);
                    editTemperature = (EditText) getView().findViewById(
                            R.id.Temp_BP5);
                    break;
            }
            // readValue yields 0 for text that does not parse, so a blank cell is stored as 0 and
            // later fails the resistance range check in validateTable. Resistance is kept in
            // thousands of ohms, as the error message and the times-1000 scaling elsewhere assume.
            resistanceUser.add(readValue(editResistance));
            temperatureUser.add(readValue(editTemperature));
        }

        // Replaces both lists in the shared map; validateTable and generateSoftwareTable read from
        // here, not from the fields, so they see whatever was last saved.
        connection.deviceProperties.put("TABLE_USER_TEMPERATURE", temperatureUser);
        connection.deviceProperties.put("TABLE_USER_RESISTANCE", resistanceUser);
    }

    /**
     * Checks the saved breakpoints row by row, marks offending cells red, and on any failure
     * writes one message and returns false. Temperatures must rise strictly down the table and
     * stay within the limits; resistances must fall strictly and lie between 0.002 and 1000
     * thousand ohms.
     */
    private boolean validateTable() {
        clearHighlights();
        // User-defined temperature points
        List<Float> temperatureUser = (ArrayList<Float>) connection.deviceProperties.get("TABLE_USER_TEMPERATURE"),
                resistanceUser = (ArrayList<Float>) connection.deviceProperties.get("TABLE_USER_RESISTANCE");
        // Error types for testing
        final int
                RESIST_DECREASE = 2,
                DUPLICATE_RES = 4,
                DUPLICATE_TEMP = 8,
                TEMP_RANGE = 16,
                RESIST_TOO_SMALL = 32,
                TEMP_INCREASE = 1;
        // err collects one bit per kind of failure; errBP is the 1-based row named in the message.
        int err = 0, errBP = 0;
        // The previous resistance starts just above the first breakpoint
        float resistPrev, resistCurrent = resistanceUser.get(0) + 0.001f;
        // Starting at -200 means row 0 is compared against -200, so it is flagged as a duplicate
        // only if its temperature is exactly -200 and as out of order only if it is lower. The
        // 0.001 added to resistCurrent likewise lets row 0 pass both resistance order checks.
        float prevTemperature, temperature = -200, resist;
        // Temperature limits converted to the selected unit
        double minTemp = calibrator.convertTemperature(-100, 0, temperatureUnit),
                maxTemp = calibrator.convertTemperature(400, 0, temperatureUnit);
        // Verify the temperature range and whether there are duplicate entries
        for (int j = 0; j < 5; j++) {
            resist = resistanceUser.get(j);
            prevTemperature = temperature;
            temperature = temperatureUser.get(j);
            if (temperature < minTemp || temperature > maxTemp) {
                err |= TEMP_RANGE;
                // errBP changes only when this flag is now the highest set bit of err, so it ends
                // at the last row that raised the highest-numbered failure. Example: a range error
                // at row 2 gives err 16 and errBP 2; a duplicate temperature at row 4 gives err
                // 24, and 16 is not above 24, so errBP stays 2; another range error at row 5 gives
                // 32 > 24, so errBP becomes 5.
                errBP = (err & TEMP_RANGE) << 1 > err ? j + 1 : errBP;
                setCellColor(0, j, 0xFFFF8080);
            }
            if (prevTemperature == temperature) {
                err |= DUPLICATE_TEMP;
                errBP = (err & DUPLICATE_TEMP) << 1 > err ? j + 1 : errBP;
                setCellColor(0, j, 0xFFFF8080);
            }
            // The entry is in thousands of ohms, so multiplying by 1000 tests 2 to 1,000,000 ohms;
            // despite its name the flag covers both ends. A 0 from an empty cell lands here.
            if (resist * 1000 < 2 || resist * 1000 > 1000000) {
                err |= RESIST_TOO_SMALL;
                errBP = (err & RESIST_TOO_SMALL) << 1 > err ? j + 1 : errBP;
                setCellColor(1, j, 0xFFFF8080);
            }
            // Verify the resistance values for range and corresponding temperature points
            resistPrev = resistCurrent;
            resistCurrent = resistanceUser.get(j);
            // A resistance higher than the row above breaks the required fall, so both cells of
            // the row turn red.
            if (resistPrev < resistCurrent) {
                err |= RESIST_DECREASE;
                errBP = (err & RESIST_DECREASE) << 1 > err ? j + 1 : errBP;
                setCellColor(0, j, 0xFFFF8080);
                setCellColor(1, j, 0xFFFF8080);
            }
            // prevTemperature above the current value means the temperatures went down; equal
            // values were already caught as a duplicate above.
            if (prevTemperature > temperature) {
                err |= TEMP_INCREASE;
                errBP = (err & TEMP_INCREASE) << 1 > err ? j + 1 : errBP;
                setCellColor(0, j, 0xFFFF8080);
                setCellColor(1, j, 0xFFFF8080);
            }
            // Equal resistances get their own flag, because the strict less-than above lets
            // equality through to here.
            if (resistPrev == resistCurrent) {
                err |= DUPLICATE_RES;
                errBP = (err & DUPLICATE_RES) << 1 > err ? j + 1 : errBP;
                setCellColor(0, j, 0xFFFF8080);
                setCellColor(1, j, 0xFFFF8080);
            }
        }
        // Any set bit fails the table. The message is built only in that case, so a passing table
        // leaves the label empty from clearHighlights.
        if (err > 0) {
            TextView tv = (TextView) getView().findViewById(R.id.tableMessage);
            Resources r = getResources();
            // Loaded here because the range message needs the unit suffix for the selected unit
            // index; minTemp and maxTemp are already in that unit.
            unitLabels = r.getStringArray(R.array.Poll_Units_TTx3x);
            String errMessage = "", tempUnit = unitLabels[temperatureUnit];
            // Only one message is shown, picked in this order, which matches the bit values, so
            // errBP follows the highest set bit.
            if ((err & RESIST_TOO_SMALL) > 0)
                errMessage = String.format(Locale.getDefault(), "BP %d resistance outside the range " +
                        "%.3fK" + r.getString(R.string.Unit_Ohms) + " to %.0fK" + r.getString(R.string.Unit_Ohms) + ".", errBP, 0.002f, 1000.0f);
            else if ((err & TEMP_RANGE) > 0)
                errMessage = String.format(Locale.getDefault(),
                        "BP %d temperature outside the range %.2f" + tempUnit + " to %.2f" + tempUnit + ".", errBP, minTemp, maxTemp);
            else if ((err & DUPLICATE_TEMP) > 0)
                errMessage = String.format(Locale.getDefault(), "BP %d contains duplicate temperature.", errBP);
            else if ((err & DUPLICATE_RES) > 0)
                errMessage = String.format(Locale.getDefault(), "BP %d contains duplicate resistance.", errBP);
            else if ((err & RESIST_DECREASE) > 0)
                errMessage = String.format(Locale.getDefault(), "BP %d does not follow expected deviation.\n" +
                        "Expected decreasing resistance with increasing temperature.", errBP);
            else if ((err & TEMP_INCREASE) > 0)
                errMessage = String.format(Locale.getDefault(), "BP %d does not follow expected deviation.\n" +
                        "Expected increasing temperature with decresasing resistance.", errBP);
            else
                errMessage = String.format(Locale.getDefault(), "Unknown error occured.");
            // The suffix is added whichever message was chosen, since every failure path above
            // marks at least one cell.
            errMessage += "\nPlease review the breakpoint(s) highlighted in red.";
            tv.setText(errMessage);
            return false;
        }
        return true;
    }

    /**
     * Builds the sampled table the device uses. Breakpoints are converted with
     * calibrator.convertTemperature to unit 2 and resistances to ohms, the Steinhart-Hart form 1/T
     * = A + B ln R + C (ln R)^3 is fitted through three breakpoints at a time, and temperature is
     * walked in 200 equal steps across a range wider than the breakpoints. Each step yields an ADC
     * count, the temperature converted to unit 0, and the temperature change per count, all stored
     * in connection.deviceProperties. It runs after validateTable has passed and reads ADC_GAIN
     * from the same map.
     */
    private void generateSoftwareTable() {
        // User-defined breakpoints
        List<Float> temperatureUser = (ArrayList<Float>) connection.deviceProperties.get("TABLE_USER_TEMPERATURE"), resistanceUser = (ArrayList<Float>) connection.deviceProperties.get("TABLE_USER_RESISTANCE");
        List<Float> temperatureK = new ArrayList<Float>();
        List<Float> resistance = new ArrayList<Float>();
        // Convert breakpoints to a standardized unit
        for (int i = 0; i < 5; i++) {
            // Resistances entered in thousands of ohms are scaled to ohms here; the linear
            // fallback and the clamp at 1.0 below work in these units.
            temperatureK.add((float) calibrator.convertTemperature(temperatureUser.get(i), temperatureUnit, 2));
            resistance.add((float) (resistanceUser.get(i) * 1000.0));
        }
        // Software configuration table vectors
        List<Float> swTemperatureList = new ArrayList<Float>();
        List<Short> swAdcList = new ArrayList<Short>();
        List<Float> swSlopeList = new ArrayList<Float>();
        // The sweep range extends past the first and last breakpoints
        double firstTemp = temperatureK.get(0), lastTemp = temperatureK.get(4);
        // The sweep begins 20% of the breakpoint span below the first point and ends 20% of the
        // widened span above the last. Example: breakpoints at 233.15 and 373.15 give a start of
        // 205.15, max = 373.15 + 0.2 × 168 = 406.75, and inc = 201.6 / 200 = 1.008.
        double temperature = firstTemp - (lastTemp - firstTemp) * 0.2;
        double max = lastTemp + (lastTemp - temperature) * 0.2;
        double inc = (max - temperature) / 200.0;
        // count numbers every sample taken across all segments; the slope step uses it to index
        // swAdcList.
        int count = 0;
        double prevTemperature = 0;
        // State carried between segment passes: t0 and r0 hold the start of the next segment,
        // prevT0 and prevT2 the first and last temperature of the previous fit, and rStart the
        // adjusted r0 of that fit. coefA to coefC survive from one pass to the next so the fourth
        // pass can evaluate the third fit.
        double t0 = 0, r0 = 0, r2 = 0, prevT0 = 0, prevT2 = 0, rStart = 0;
        double coefA = 0, coefB = 0, coefC = 0;
        // Passes 0 to 2 each fit breakpoints i, i+1 and i+2 and sample up to the middle one. Pass
        // 3 covers the rest of the sweep; by pass 4 the temperature already exceeds max + inc/2,
        // so its inner loop adds no samples.
        for (int i = 0; i < 5; i++) {
            // Calculate the breakpoints and slopes for each segment using
            // Steinhart-Hart equation
            double t1, t2, r1, segmentEnd;
            if (i < 3) {
                t0 = temperatureK.get(i + 0);
                t1 = temperatureK.get(i + 1);
                t2 = temperatureK.get(i + 2);
                r0 = resistance.get(i + 0);
                r1 = resistance.get(i + 1);
                r2 = resistance.get(i + 2);
                segmentEnd = t1;
            } else {
                // Resistance at the last breakpoint from the previous fit
                double x = (coefA - 1.0 / prevT2) / (2.0 * coefC);
                double disc = Math.pow(coefB / (3.0 * coefC), 3.0) + x * x;
                double gamma;
                if (!(disc <= 0.0) && !(coefC <= 0.0)) {
                    double sqrt = Math.sqrt(disc);
                    if (sqrt < Math.abs(x)) {
                        gamma = 0.0;
                    } else {
                        gamma = Math.exp(Math.pow(sqrt - x, 1.0 / 3.0)
                                - Math.pow(sqrt + x, 1.0 / 3.0));
                    }
                } else {
                    gamma = 0.0;
                }
                // If that fit returns a positive resistance within 10 ohms of the fifth
                // breakpoint, the same three points are refitted and sampled to the end of the
                // sweep. Otherwise the last segment is fitted through the fourth and fifth
                // breakpoints plus an extrapolated point at max.
                if (!(gamma <= 0.0) && !(Math.abs(gamma - r2) > 10.0)) {
                    // Reuse the last three breakpoints up to the end of the sweep
                    t2 = prevT2;
                    t1 = t0;
                    t0 = prevT0;
                    segmentEnd = max + inc / 2;
                    r1 = r0;
                    r0 = rStart;
                } else {
                    // Extrapolate the resistance at the end of the sweep linearly
                    double startR = r0 - (r0 - r2) / (t0 - prevT2) * (t0 - max);
                    if (startR < 1.0) {
                        startR = 1.0;
                    }
                    segmentEnd = max + inc / 2;
                    t2 = max;
                    t1 = prevT2;
                    r1 = r2;
                    r2 = startR;
                }
            }
            // Steinhart-Hart works on reciprocal temperatures; the three x values below are ln R
            // at the same points.
            double invT0 = 1.0 / t0, invT1 = 1.0 / t1, invT2 = 1.0 / t2;
            // A resistance of exactly 1.0, the floor applied to extrapolated and sampled values,
            // is raised by 0.001 before its logarithm is taken. r0 itself is left alone; rStart
            // carries the adjusted value and is remembered for the reuse branch of pass 3.
            if (r0 == 1.0) rStart = r0 + 0.001;
            else rStart = r0;
            if (r1 == 1.0) r1 += 0.001;
            if (r2 == 1.0) r2 += 0.001;
            // x1 = ln(r0); x2 = ln(r1); x3 = ln(r2);
            double x1 = Math.log(rStart), x2 = Math.log(r1), x3 = Math.log(r2);
            // Solves y = A + B x + C x^3 through the three points, with x = ln R and y = 1/T.
            // slope is the first divided difference, C is the second difference divided by (x3 -
            // x2)(x1 + x2 + x3), and B and A follow by back-substitution at x1.
            double slope = (invT1 - invT0) / (x2 - x1);
            coefC = ((invT2 - invT0) / (x3 - x1) - slope) / ((x3 - x2) * (x3 + (x1 + x2)));
            coefB = slope - (x2 * x2 + (x1 * x1 + x1 * x2)) * coefC;
            coefA = invT0 - x1 * (x1 * x1 * coefC + coefB);

            // Find the resistance in the segment incrementally and
            // store it for future use
            for (; temperature <= segmentEnd; temperature += inc) {
                // The inner loop continues from wherever the previous segment stopped, so samples
                // stay evenly spaced by inc across segment boundaries. x and disc are the terms of
                // the real-root formula for the cubic C u^3 + B u + (A - 1/T) = 0, with u = ln R.
                double x = (coefA - 1.0 / temperature) / (2.0 * coefC);
                double disc = Math.pow(coefB / (3.0 * coefC), 3.0) + x * x;
                double gamma;
                // Math.pow returns NaN for a negative base with a fractional exponent. The root is
                // therefore taken only when disc and C are positive and sqrt is at least |x|,
                // which keeps both sqrt - x and sqrt + x non-negative; every other case sets gamma
                // to 0.
                if (!(disc <= 0.0) && !(coefC <= 0.0)) {
                    double sqrt = Math.sqrt(disc);
                    if (sqrt < Math.abs(x)) {
                        gamma = 0.0;
                    } else {
                        gamma = Math.exp(Math.pow(sqrt - x, 1.0 / 3.0)
                                - Math.pow(x + sqrt, 1.0 / 3.0));
                    }
                } else {
                    gamma = 0.0;
                }
                // Fall back to linear interpolation between the breakpoints
                if (gamma == 0.0) {
                    // A gamma of 0 means the cubic gave no usable root. The resistance is then
                    // read off the straight line from rStart at t0 to r1 at t1, which can
                    // extrapolate beyond that pair.
                    gamma = rStart - (rStart - r1) / (t0 - t1) * (t0 - temperature);
                }
                // Floors the sampled resistance at 1 ohm.
                if (gamma < 1.0) {
                    gamma = 1.0;
                }
                // Find the digital value at the breakpoint in the expected
                // format ()
                short val = (short) (int) ((1 << ((Short) connection.deviceProperties.get("ADC_GAIN")).shortValue())
                        * (1.25 * gamma) * Math.pow(2.0, 15.0) / ((gamma + 10000.0) * 1.25));
                // Keep the first 200 samples in the table
                if (count < 200) {
                    // val above reduces to 2^ADC_GAIN × 32768 × R / (R + 10000), truncated and
                    // narrowed to a short; with gain 0 and R = 10000 it is 16384. The sweep
                    // nominally takes 201 samples, but only the first 200 counts and temperatures
                    // are kept.
                    swAdcList.add(val);
                    swTemperatureList.add((float) calibrator.convertTemperature(temperature, 2, 0));
                }
                // Each later sample adds the temperature change per count since the previous
                // sample, or 0 when the count did not change, which avoids a division by zero. The
                // change is in the sweep unit, not the unit-0 values stored beside it.
                if (count > 0) {
                    if (val - swAdcList.get(count - 1) != 0)
                        swSlopeList.add((float) ((temperature - prevTemperature) / (val - swAdcList.get(count - 1))));
                    else
                        swSlopeList.add(0.0f);
                }
                prevTemperature = temperature;
                count++;
            }
            // Shifts the window by one breakpoint: the next pass starts at this fit's middle
            // point, and prevT0 and prevT2 keep this fit's ends for pass 3.
            prevT0 = t0;
            r0 = r1;
            prevT2 = t2;
            t0 = t1;
        }
        // Populate the software breakpoint lists
        connection.deviceProperties.put("TABLE_SOFTWARE_TEMPERATURE", swTemperatureList);
        // The lists are stored as built, each holding up to 200 entries.
        connection.deviceProperties.put("TABLE_SOFTWARE_ADC", swAdcList);
        connection.deviceProperties.put("TABLE_SOFTWARE_SLOPE", swSlopeList);
        // temperatureK has five entries here, so TABLE_POINTS is 5.
        connection.deviceProperties.put("TABLE_POINTS", (short) temperatureK.size());
        connection.deviceProperties.put("TABLE_MULTIPLIER", (short) 1);
    }

    /**
     * Populates selected table preset into the lists.
     */
    private void applyPreset() {
        // User-defined temperature points
        List<Float> resistanceUser = new ArrayList<Float>(), temperatureUser = new ArrayList<Float>();
        // Presets 4 to 8 and 10 have their own resistance sets; any other value, including 9 and
        // the custom value 11, falls to the default set.
        switch (tablePreset) {
            default:
                resistanceUser.addAll(Arrays.asList(239.800f, 37.310f, 8.194f, 2.339f, 0.8168f));
                break;
            case 4:
                resistanceUser.addAll(Arrays.asList(75.79f, 9.534f, 1.815f, 0.4688f, 0.1528f));
                break;
            case 5:
                resistanceUser.addAll(Arrays.asList(100.865f, 12.261f, 2.24f, 0.559f, 0.178f));
                break;
            case 6:
                resistanceUser.addAll(Arrays.asList(99.326f, 12.073f, 2.205f, 0.551f, 0.1753f));
                break;
            case 7:
                resistanceUser.addAll(Arrays.asList(101.0f, 12.7f, 2.417f, 0.6247f, 0.2038f));
                break;
            case 8:
                resistanceUser.addAll(Arrays.asList(168.3f, 21.17f, 4.029f, 1.041f, 0.3396f));
                break;
            case 10:
                resistanceUser.addAll(Arrays.asList(884.6f, 122.1f, 24.27f, 6.367f, 2.069f));
                break;
        }
        // Every preset shares these five temperatures in unit 0, which is why the unit is reset to
        // 0 below.
        temperatureUser.addAll(Arrays.asList(-40f, -5f, 30f, 65f, 100f));
        connection.deviceProperties.put("TABLE_USER_TEMPERATURE", temperatureUser);
        connection.deviceProperties.put("TABLE_USER_RESISTANCE", resistanceUser);
        // Only the map is changed; the temperatureUnit field catches up when refreshLabels runs
        // after this in onActivityResult.
        connection.deviceProperties.put("TABLE_TEMPERATURE_UNIT", (short) 0);
    }

    /**
     * dataType 0 is the temperature column and 1 the resistance column, with rows 0 to 4; any
     * other value finds no cell and does nothing.
     */
    private void setCellColor(int dataType, int row, int color) {
        EditText editText = null;
        switch (dataType) {
            case 0:
                switch (row) {
                    case 0:
                        editText = (EditText) getView().findViewById(R.id.Temp_BP1);
                        break;
                    case 1:
                        editText = (EditText) getView().findViewById(R.id.Temp_BP2);
                        break;
                    case 2:
                        editText = (EditText) getView().findViewById(R.id.Temp_BP3);
                        break;
                    case 3:
                        editText = (EditText) getView().findViewById(R.id.Temp_BP4);
                        break;
                    case 4:
                        editText = (EditText) getView().findViewById(R.id.Temp_BP5);
                        break;
                }
                break;
            case 1:
                switch (row) {
                    case 0:
                        editText = (EditText) getView().findViewById(R.id.Res_BP1);
                        break;
                    case 1:
                        editText = (EditText) getView().findViewById(R.id.Res_BP2);
                        break;
                    case 2:
                        editText = (EditText) getView().findViewById(R.id.Res_BP3);
                        break;
                    case 3:
                        editText = (EditText) getView().findViewById(R.id.Res_BP4);
                        break;
                    case 4:
                        editText = (EditText) getView().findViewById(R.id.Res_BP5);
                        break;
                }
                break;
        }
        if (editText != null) {
            // Only the exact red value selects the red drawable; any other colour, such as the one
            // clearHighlights passes, selects the blue one.
            if (color == 0xFFFF8080)
                editText.setBackgroundResource(R.drawable.cell_shape_red);
            else
                editText.setBackgroundResource(R.drawable.cell_shape_blue);
        }
    }

    private void refreshLabels(View rootView) {
        // Both keys must hold Short values. Reloading them here is what brings the fields in line
        // with presets, unit changes and device reads already stored in the map.
        tablePreset = (short) connection.deviceProperties.get("TABLE_PRESET");
        temperatureUnit = (short) connection.deviceProperties.get("TABLE_TEMPERATURE_UNIT");
        Resources r = getResources();
        // Get the temperature unit type
        unitLabels = r.getStringArray(R.array.Temp_Units_TTx3x);
        TextView tv = (TextView) rootView.findViewById(R.id.Temp_Config_TextView);
        tv.setText(unitLabels[temperatureUnit]);
        // Get the desired units from the configuration
        unitLabels = r.getStringArray(R.array.Poll_Units_TTx3x);
        tv = (TextView) rootView.findViewById(R.id.TempLabel);
        tv.setText("Temperature " + unitLabels[temperatureUnit]);
        // Get selected table preset
        unitLabels = r.getStringArray(R.array.Table_Items_TTx34);
        tv = (TextView) rootView.findViewById(R.id.Table_TextView);
        // Presets are numbered from 4, so preset 4 is list entry 0 and the custom value 11 is
        // entry 7.
        tv.setText(unitLabels[tablePreset - 4]);
    }

    private void addTableWatcher(EditText editText) {
        // Attached to all ten cells. Any change made while loading is false saves the whole table,
        // switches the preset to 11 and refreshes the labels, so editing a preset's values turns
        // it into the custom entry.
        editText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                if (!loading) {
                    saveUserTable();
                    tablePreset = 11;
                    connection.deviceProperties.put("TABLE_PRESET", tablePreset);
                    refreshLabels(getView());
                }
            }
        });
    }

    /**
     * Gives a row button pressed feedback and reports whether a release happened inside it; the
     * callers treat true as a tap.
     */
    private boolean highlightOnTouch(View v, MotionEvent event) {
        // Perform action on key press
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                v.setBackgroundColor(0xFF33CCFF);
                break;
            case MotionEvent.ACTION_MOVE:
                // Check to see if its inside or outside the button
                boolean stillOverButton = new Rect(v.getLeft(),
                        v.getTop(), v.getRight(), v.getBottom())
                        .contains(v.getLeft() + (int) event.getX(), v.getTop()
                                + (int) event.getY());
                // Event coordinates are relative to the view, so adding getLeft and getTop puts
                // them in the parent coordinates the Rect uses. Leaving the bounds only clears the
                // highlight; moving back does not restore it.
                if (!stillOverButton) v.setBackgroundColor(0xFFFFFFFF);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Release is the only case that can return true, and only when the finger lifts
                // inside the view.
                v.setBackgroundColor(0xFFFFFFFF);
                // Check to see if its inside or outside the button
                // If still over button...
                return new Rect(v.getLeft(), v.getTop(), v.getRight(),
                        v.getBottom()).contains(
                        v.getLeft() + (int) event.getX(),
                        v.getTop() + (int) event.getY());
            case MotionEvent.ACTION_CANCEL:
                v.setBackgroundColor(0xFFFFFFFF);
                break;
        }
        return false;
    }

    /**
     * Writes the tables on a background thread while a non-cancellable busy dialog covers the
     * screen. It must be created while the fragment is attached, because its field reads
     * hostActivity at construction.
     */
    private class SaveConfigTask extends AsyncTask<Void, Void, Void> {
        BusyDialog busyDialog;
        FragmentManager fragmentManager = hostActivity.getFragmentManager();

        /**
         * calibrator.writeTables runs off the UI thread; its result goes to writeSucceeded for
         * onPostExecute.
         */
        @Override
        protected Void doInBackground(Void... arg0) {
            // Write the device configuration to hardware
            writeSucceeded = calibrator.writeTables();
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // If the fragment has been detached in the meantime, nothing more is touched, since
            // getResources and getView need an attached fragment.
            if (getActivity() == null) return;
            // Dismiss progress dialog
            busyDialog.dismissAllowingStateLoss();
            View view = getView();
            // Re-enables the button that the write click disabled, so a second write can only
            // start after this one finishes.
            if (view != null) view.findViewById(R.id.Write_Config).setEnabled(true);
            if (writeSucceeded) broadcastStatus(getResources().getString(R.string.Config_Success));
            else broadcastStatus(getResources().getString(R.string.Config_Fail));
        }

        @Override
        protected void onPreExecute() {
            // Initialize the progress dialog
            busyDialog = new BusyDialog();
            busyDialog.setCancelable(false);
            // Shown on the activity's fragment manager under the tag dialogBusy.
            busyDialog.show(fragmentManager, "dialogBusy");
        }
    }

    /**
     * Builds the view, fills it when a device is connected, and wires the preset and unit pickers,
     * the read and write buttons, and the cell watchers. Request code 0 is the preset list and 1
     * the unit list, matching onActivityResult.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_ttx34_config_table, container, false);
        // Set the device labels to configured settings
        if (connection.deviceProperties.get("DEVICE_NAME") != null) {
            refreshLabels(rootView);
            populateFields(rootView);
        }
        // populateFields clears loading when it finishes. Setting it again keeps the watchers
        // silent until onResume() clears it.
        loading = true;
        rootView.findViewById(R.id.Table_Button).setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // highlightOnTouch returns true only for a release inside the button.
                        // Returning true consumes each event, which Android requires for this
                        // listener to keep receiving the move and release events after a press.
                        if (highlightOnTouch(v, event)) {
                            // Launch the sub-menu
                            v.performClick();
                            Intent i = new Intent(ActivityMain.getAppContext(),
                                    ActivityCustomList.class);
                            // Pass the list ID to the sub-menu
                            i.putExtra("StringListId", R.array.Table_Items_TTx34);
                            // Pass the index of the selected item
                            i.putExtra("SelectedItem", tablePreset - 4);
                            i.putExtra("Header", "Table Preset Options");
                            // The preset list opens at position tablePreset - 4 and answers under
                            // request code 0.
                            startActivityForResult(i, 0);
                            getActivity().overridePendingTransition(
                                    R.anim.right_slide_in,
                                    R.anim.right_slide_out);
                        }
                        return true;
                    }
                });
        rootView.findViewById(R.id.Temp_Config_Button).setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (highlightOnTouch(v, event)) {
                            // Launch the sub-menu
                            v.performClick();
                            Intent i = new Intent(ActivityMain.getAppContext(),
                                    ActivityCustomList.class);
                            // Pass the list ID to the sub-menu
                            i.putExtra("StringListId", R.array.Temp_Units_TTx3x);
                            // Pass the index of the selected item
                            i.putExtra("SelectedItem",
                                    (int) temperatureUnit);
                            i.putExtra("Header", "Temperature Unit Options");
                            // The unit list answers under request code 1, with the current unit
                            // index preselected.
                            startActivityForResult(i, 1);
                            getActivity().overridePendingTransition(
                                    R.anim.right_slide_in,
                                    R.anim.right_slide_out);
                        }
                        return true;
                    }
                });
        rootView.findViewById(R.id.Read_Config).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears old highlights and calls calibrator.loadConfig and loadTable. It
                        // then redraws labels and fields from connection.deviceProperties and
                        // broadcasts the read-success message.
                        clearHighlights();
                        // Load the device configuration
                        calibrator.loadConfig();
                        calibrator.loadTable();
                        // Refresh the labels and fields
                        refreshLabels(rootView);
                        populateFields(rootView);
                        broadcastStatus(getResources().getString(R.string.Read_Success));
                    }
                });
        rootView.findViewById(R.id.Write_Config).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Nothing is generated or written unless validation passes. writeConfig
                        // runs on the UI thread first, and only if it returns true is the button
                        // disabled and the table write handed to SaveConfigTask; the labels are
                        // refreshed in every case.
                        if (validateTable()) {
                            generateSoftwareTable();
                            // Save the configuration
                            if (calibrator.writeConfig()) {
                                rootView.findViewById(R.id.Write_Config).setEnabled(false);
                                new SaveConfigTask().execute();
                            } else
                                broadcastStatus(getResources().getString(R.string.Config_Fail));
                        }
                        // Refresh field values
                        refreshLabels(getView());
                    }
                });
        // The initial fill above happens before these watchers exist. Later fills in onResume and
        // onActivityResult go through populateFields, which sets loading for its duration.
        addTableWatcher((EditText) rootView.findViewById(R.id.Res_BP1));
        addTableWatcher((EditText) rootView.findViewById(R.id.Temp_BP1));
        addTableWatcher((EditText) rootView.findViewById(R.id.Res_BP2));
        addTableWatcher((EditText) rootView.findViewById(R.id.Temp_BP2));
        addTableWatcher((EditText) rootView.findViewById(R.id.Res_BP3));
        addTableWatcher((EditText) rootView.findViewById(R.id.Temp_BP3));
        addTableWatcher((EditText) rootView.findViewById(R.id.Res_BP4));
        addTableWatcher((EditText) rootView.findViewById(R.id.Temp_BP4));
        addTableWatcher((EditText) rootView.findViewById(R.id.Res_BP5));
        addTableWatcher((EditText) rootView.findViewById(R.id.Temp_BP5));
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Get the selected item from the sub-menu if there is one
        if (resultCode == Activity.RESULT_OK) {
            // Ignored unless the list returned RESULT_OK, so a cancelled pick leaves the table and
            // labels untouched.
            switch (requestCode) {
                case 0: // TABLE PRESET
                    // The list index is shifted back to the preset numbering that starts at 4.
                    tablePreset = (short) ((short) data.getIntExtra(
                            "ReturnSelected", 0) + 4);
                    connection.deviceProperties.put("TABLE_PRESET", tablePreset);
                    clearHighlights();
                    // Overwrites the user rows with the preset and resets the unit to 0; the
                    // fields and labels are redrawn after the switch.
                    applyPreset();
                    break;
                case 1: // TEMPERATURE UNIT
                    // Get the previous the unit type
                    short prevUnit = temperatureUnit;
                    // Set the current unit type
                    temperatureUnit = (short) data.getIntExtra("ReturnSelected",
                            0);
                    connection.deviceProperties.put("TABLE_TEMPERATURE_UNIT", temperatureUnit);
                    // Resave the user table to maintain unit type and convert field values
                    List<Float> temperatureUser = (ArrayList<Float>) connection.deviceProperties.get("TABLE_USER_TEMPERATURE"),
                            temperatureNew = new ArrayList<Float>();
                    for (int j = 0; j < 5; j++) {
                        // Converts each stored temperature from the old unit to the new one, so
                        // the table describes the same points in the new unit. Resistances are
                        // left as they are.
                        temperatureNew.add((float) calibrator.convertTemperature(temperatureUser.get(j), prevUnit, temperatureUnit));
                    }
                    connection.deviceProperties.put("TABLE_USER_TEMPERATURE", temperatureNew);
                    break;
            }
            // populateFields runs first with loading set, so the new values do not trigger saves
            // or a switch to preset 11; refreshLabels then reloads tablePreset and temperatureUnit
            // from the map.
            populateFields(getView());
            refreshLabels(getView());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Held for SaveConfigTask, which needs the activity's fragment manager.
        hostActivity = (FragmentActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The application object is cast to ConnectionManager; its deviceProperties map is the
        // store that all table data passes through.
        connection = (ConnectionManager) getActivity().getApplication();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hide the soft keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses this fragment's window token to dismiss any soft keyboard when the screen appears.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared before the fields are refilled below. populateFields sets and clears it around
        // its own updates, so the refill still does not save.
        loading = false;
        // Check if device is connected
        if (connection.deviceProperties.get("DEVICE_NAME") == null) {
            // When DEVICE_NAME is missing, the screen returns to its parent instead of showing a
            // table.
            NavUtils.navigateUpFromSameTask(getActivity());
        } else {
            populateFields(getView());
            refreshLabels(getView());
        }
    }

    private float readValue(EditText editText) {
        float f = 0;
        try {
            // Commas become dots so that numbers shown with a locale decimal comma by
            // populateFields parse back. Text that Float.valueOf rejects, including an empty cell,
            // leaves 0.
            f = Float.valueOf(editText.getText().toString().replace(',', '.'));
        } catch (NumberFormatException e) {
        }
        return f;
    }

    /**
     * Populates the UI configuration table.
     */
    private void populateFields(View rootView) {
        // Setting loading first stops the ten setText calls from firing the watchers' save and
        // preset change. Temperatures show two decimals and resistances four, in the default
        // locale's format.
        loading = true;
        List<Float> temperatureUser = (ArrayList<Float>) connection.deviceProperties.get("TABLE_USER_TEMPERATURE"),
                resistanceUser = (ArrayList<Float>) connection.deviceProperties.get("TABLE_USER_RESISTANCE");
        ((EditText) rootView.findViewById(R.id.Temp_BP1)).setText(
                String.format(Locale.getDefault(), "%.2f", temperatureUser.get(0)));
        ((EditText) rootView.findViewById(R.id.Res_BP1)).setText(
                String.format(Locale.getDefault(), "%.4f", resistanceUser.get(0)));
        ((EditText) rootView.findViewById(R.id.Temp_BP2)).setText(
                String.format(Locale.getDefault(), "%.2f", temperatureUser.get(1)));
        ((EditText) rootView.findViewById(R.id.Res_BP2)).setText(
                String.format(Locale.getDefault(), "%.4f", resistanceUser.get(1)));
        ((EditText) rootView.findViewById(R.id.Temp_BP3)).setText(
                String.format(Locale.getDefault(), "%.2f", temperatureUser.get(2)));
        ((EditText) rootView.findViewById(R.id.Res_BP3)).setText(
                String.format(Locale.getDefault(), "%.4f", resistanceUser.get(2)));
        ((EditText) rootView.findViewById(R.id.Temp_BP4)).setText(
                String.format(Locale.getDefault(), "%.2f", temperatureUser.get(3)));
        ((EditText) rootView.findViewById(R.id.Res_BP4)).setText(
                String.format(Locale.getDefault(), "%.4f", resistanceUser.get(3)));
        ((EditText) rootView.findViewById(R.id.Temp_BP5)).setText(
                String.format(Locale.getDefault(), "%.2f", temperatureUser.get(4)));
        ((EditText) rootView.findViewById(R.id.Res_BP5)).setText(
                String.format(Locale.getDefault(), "%.4f", resistanceUser.get(4)));
        loading = false;
    }

    private void broadcastStatus(String message) {
        // Sends the message as the STATUS extra of a broadcast with this action through the host
        // activity, which must be attached.
        Intent i = new Intent("com.galtatec.intent.STATUS");
        i.putExtra("STATUS", message);
        getActivity().sendBroadcast(i);
    }
}
