package com.galtatec.calibration6;

/* This object returns two integers as a response to a calibration command.
    The first field (value) is a return result of the attempt to adjust the module and
    holds the following value:
         0 - The value is out of range and can't be stored as a calibration value.
         1 - The value is within the acceptable range for adjustment and is written to memory.
         2 - The value is within the acceptable range for adjustment, but it can't be
               written to memory!
    The second field (code) relates to the command code embedded in the response data.
 */

public class CalibrationResult {
    /**
     * Plain holder with no range check, so value may fall outside 0 to 2; the calibration receiver
     * treats anything but 1 or 2 as out of range.
     */
    int value;
    int code;

    public CalibrationResult(int value, int code) {
        this.value = value;
        this.code = code;
    }

    public int getValue(){
        return this.value;
    }

    public int getCode(){
        return this.code;
    }
}
