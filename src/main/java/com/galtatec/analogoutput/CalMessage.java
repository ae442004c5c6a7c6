package com.galtatec.analogoutput;

/*
 * Simple class used to return the status and command field of a response message from a config command. This is
 * used for the config "helper" classes.
 */
public class CalMessage {
    /**
     * Holds one response's status and command code; code in this package can also read the fields
     * directly.
     */
    int status, command;

    public CalMessage(int stat, int comm){
        this.status = stat;
        this.command = comm;
    }

    public int getStatus(){
        return status;
    }
    public int getCommand(){
        return command;
    }
}
