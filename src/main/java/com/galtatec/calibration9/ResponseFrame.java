package com.galtatec.calibration9;

/**
 * Contains both the result and type of command after they are received. Used to return more
 * than 1 value at a time.
 */
public class ResponseFrame {
    int result;
    int command;

    /**
     * Values are stored as given; no command or result code is checked here.
     */
    public ResponseFrame(int result, int command) {
        this.result = result;
        this.command = command;
    }

    public int getResult() {
        return result;
    }

    public int getCommand() {
        return command;
    }
}
