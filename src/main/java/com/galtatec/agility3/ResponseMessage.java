/*
 * Holds an integer result and an integer type, set once by the constructor and read through
 * getters.
 */
package com.galtatec.agility3;

public class ResponseMessage {
    int result,type;

    public ResponseMessage(int result, int type) {
        this.result = result;
        this.type = type;
    }

    public int getResult() {
        return result;
    }

    public int getType() {
        return type;
    }
}
