package com.galtatec.accessory2;

/**
 * Data packets are typically encapsulated in a byte array.
 * Used as a wrapper for the Intent messaging intents.
 */
public class DataPacket {
    int value;
    int type;
    /**
     * Type tells the receiver how to read value; value alone carries no meaning.
     */
    public DataPacket(int value, int type){
        this.value = value;
        this.type = type;
    }

    public int getValue() {
        return value;
    }

    public int getType(){
        return type;
    }
}
