package com.galtatec.calibration7;

/**
 * Used for retaining state about sensor calibration status.
 */
public class CalibrationResult {
    int result;
    int type;

    /**
     * Constructor, allows result and type to be assigned during object creation.
     * @param result Resulting calibration status.
     * @param type Type of the received message.
     */
    public CalibrationResult(int result, int type) {
        this.result = result;
        this.type = type;
    }

    /**
     * Access function for field, {@code result}.
     * @return Resulting calibration status.
     */
    public int getResult() {
        return result;
    }

    /**
     * Message type: the fragment rebuilds its labels on 0 and reads the result as a calibration
     * status only for 5 and 6.
     */
    public int getType() {
        return type;
    }
}
