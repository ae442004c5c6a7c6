/*
 * Moves one input channel's configuration between device EEPROM blocks and the shared
 * deviceProperties map of the ConnectionManager, and converts between raw 16-bit counts and
 * engineering values. loadConfig reads three blocks, converts raw scaling points through
 * rawToValue according to INPUT_TYPE and output values by dividing by 1000, and stores them as
 * Float, Byte and Short entries. saveConfig reads those entries back, converts them with
 * valueToRaw and by multiplying by 1000, writes six blocks, and returns true only if every
 * response confirms. readValue converts a live reading the same way, and the scale methods map an
 * input through the stored scaling points, so they expect those entries and the connectionManager
 * field to be set first.
 */
package com.galtatec.calibration27;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ChannelConfig {
    /**
     * Assigned from the application context only at the start of loadConfig, saveConfig and
     * readValue; the scale methods use it without assigning it, so one of those three must have
     * run first.
     */
    private ConnectionManager connectionManager;

    /**
     * Divides the raw count by a factor chosen by type: types 0 and 1 use 166.66667, 2 and 3 use
     * 333.33333, 4 and 5 use 1666.66667, and any other type returns 0. For example, raw 25000
     * gives about 150 for type 0, 75 for type 2 and 15 for type 4. The switch unboxes channelType,
     * so a null type throws NullPointerException.
     */
    private double rawToValue(Byte channelType, Short rawValue) {
        double value = 0;
        switch(channelType){
            case 0:
                value = ((double)rawValue)/166.66667;
                break;
            case 1:
                value = ((double)rawValue)/166.66667;
                break;
            case 2:
                value = ((double)rawValue)/333.33333;
                break;
            case 3:
                value = ((double)rawValue)/333.33333;
                break;
            case 4:
                value = ((double)rawValue)/1666.66667;
                break;
            case 5:
                value = ((double)rawValue)/1666.66667;
                break;
        }
        return value;
    }

    /**
     * The result is rounded, and the narrowing cast wraps outside the short range: type 1 with
     * value 200 gives 33333, which becomes -32203. Unknown types give 0, and a null type throws
     * NullPointerException on unboxing.
     */
    private short valueToRaw(Byte channelType, double value) {
        short rawValue = 0;
        switch(channelType){
            case 0:
                // The offset nearly cancels, since 150*166.66667 = 25000.0005, so the result is
                // about value*166.66667, the same scale as case 1. For example, value 10 gives
                // 1666.6672, which rounds to 1667, and rawToValue turns that back into 10.002.
                rawValue = (short)Math.round((value + 150)*166.66667 + -25000);
                break;
            case 1:
                rawValue = (short)Math.round(value*166.66667);
                break;
            case 2:
                // As in case 0 the offset nearly cancels, since 75*333.33333 = 24999.99975, so the
                // result matches case 3 apart from rounding.
                rawValue = (short)Math.round((value-75)*333.33333 + 25000);
                break;
            case 3:
                rawValue = (short)Math.round(value*333.33333);
                break;
            case 4:
                // Here 15*1666.66667 = 25000.00005, so this matches case 5 apart from rounding;
                // value 15 gives 25000.0001, which rounds to 25000.
                rawValue = (short)Math.round((value + 15)*1666.66667 - 25000);
                break;
            case 5:
                rawValue = (short)Math.round(value*1666.66667);
                break;
        }
        return rawValue;
    }

    /**
     * Range 0 selects the first set of scaling entries and any other range selects the second set.
     * The high points are read only to compare directions. Each entry must be a Float: a missing
     * entry throws NullPointerException on unboxing and another type throws ClassCastException.
     */
    public double scaleWideRange(int range, float input){
        float tempRawLow;
        float tempRawHigh;
        float tempScaledLow;
        float tempScaledHigh;
        if(range==0){
            tempRawLow = (float)connectionManager.deviceProperties.get("SCALE_LOW");
            tempRawHigh = (float)connectionManager.deviceProperties.get("SCALE_HIGH");
            tempScaledLow = (float)connectionManager.deviceProperties.get("SCALE_OUT_LOW");
            tempScaledHigh = (float)connectionManager.deviceProperties.get("SCALE_OUT_HIGH");
        }else{
            tempRawLow = (float)connectionManager.deviceProperties.get("SCALE_LOW2");
            tempRawHigh = (float)connectionManager.deviceProperties.get("SCALE_HIGH2");
            tempScaledLow = (float)connectionManager.deviceProperties.get("SCALE_OUT_LOW2");
            tempScaledHigh = (float)connectionManager.deviceProperties.get("SCALE_OUT_HIGH2");
        }
        double reverse;
        double fullScale = 196.6;
        // The sign flips when exactly one of the raw and output pairs runs downward; when both
        // rise or both fall the fixed full scale stays positive.
        if(tempRawLow > tempRawHigh && tempScaledLow < tempScaledHigh) {
            reverse = -fullScale;
        }else if(tempRawLow < tempRawHigh && tempScaledLow > tempScaledHigh) {
            reverse = -fullScale;
        }else{
            reverse = fullScale;
        }
        // With raw low 0, raw high 10, output low 4, output high 20 and input 0.5, the result is
        // 196.6*0.5+4 = 102.3; with output low 20 and output high 4 instead, it is -196.6*0.5+20 =
        // -78.3.
        return ((reverse-tempRawLow)*input)+tempScaledLow;
    }

    /**
     * Works like scaleWideRange with a full scale of 98.304, so raw low 0, output low 4 and input
     * 0.5 give 98.304*0.5+4 = 53.152 when both pairs run the same way.
     */
    public double scaleMidRange(int range, float input){
        float tempRawLow;
        float tempRawHigh;
        float tempScaledLow;
        float tempScaledHigh;
        if(range==0){
            tempRawLow = (float)connectionManager.deviceProperties.get("SCALE_LOW");
            tempRawHigh = (float)connectionManager.deviceProperties.get("SCALE_HIGH");
            tempScaledLow = (float)connectionManager.deviceProperties.get("SCALE_OUT_LOW");
            tempScaledHigh = (float)connectionManager.deviceProperties.get("SCALE_OUT_HIGH");
        }else{
            tempRawLow = (float)connectionManager.deviceProperties.get("SCALE_LOW2");
            tempRawHigh = (float)connectionManager.deviceProperties.get("SCALE_HIGH2");
            tempScaledLow = (float)connectionManager.deviceProperties.get("SCALE_OUT_LOW2");
            tempScaledHigh = (float)connectionManager.deviceProperties.get("SCALE_OUT_HIGH2");
        }
        double reverse;
        double fullScale = 98.304;
        if(tempRawLow > tempRawHigh && tempScaledLow < tempScaledHigh) {
            reverse = -fullScale;
        }else if(tempRawLow < tempRawHigh && tempScaledLow > tempScaledHigh) {
            reverse = -fullScale;
        }else{
            reverse = fullScale;
        }
        return ((reverse-tempRawLow)*input)+tempScaledLow;
    }

    /**
     * Works like scaleWideRange with a full scale of 19.661, so raw low 0, output low 4 and input
     * 0.5 give 13.8305 when both pairs run the same way.
     */
    public double scaleNarrowRange(int range, float input){
        float tempRawLow;
        float tempRawHigh;
        float tempScaledLow;
        float tempScaledHigh;
        if(range==0){
            tempRawLow = (float)connectionManager.deviceProperties.get("SCALE_LOW");
            tempRawHigh = (float)connectionManager.deviceProperties.get("SCALE_HIGH");
            tempScaledLow = (float)connectionManager.deviceProperties.get("SCALE_OUT_LOW");
            tempScaledHigh = (float)connectionManager.deviceProperties.get("SCALE_OUT_HIGH");
        }else{
            tempRawLow = (float)connectionManager.deviceProperties.get("SCALE_LOW2");
            tempRawHigh = (float)connectionManager.deviceProperties.get("SCALE_HIGH2");
            tempScaledLow = (float)connectionManager.deviceProperties.get("SCALE_OUT_LOW2");
            tempScaledHigh = (float)connectionManager.deviceProperties.get("SCALE_OUT_HIGH2");
        }
        double reverse;
        double fullScale = 19.661;
        if(tempRawLow > tempRawHigh && tempScaledLow < tempScaledHigh) {
            reverse = -fullScale;
        }else if(tempRawLow < tempRawHigh && tempScaledLow > tempScaledHigh) {
            reverse = -fullScale;
        }else{
            reverse = fullScale;
        }
        return ((reverse-tempRawLow)*input)+tempScaledLow;
    }


    /**
     * Float division, so high equal to low gives infinity or NaN rather than an exception; high
     * 10, low 0, measH 5, measL 1 give 0.4.
     */
    public float computeSlope(float high, float low, float measH, float measL) {
        return (measH - measL)/(high - low);
    }

    public void loadConfig(){
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        //Get normal setup information: channel, input type and filter level
        ByteBuffer normalbb = connectionManager.readEepromCommand(134742072, 16);
        normalbb.order(ByteOrder.LITTLE_ENDIAN);
        // The first three bytes of the response are skipped; channel, input type and filter level
        // sit at bytes 3, 4 and 5 and are stored boxed as Byte, which the (Byte) casts elsewhere
        // expect.
        normalbb.position(3);
        connectionManager.deviceProperties.put("CHANNEL", normalbb.get());
        byte inputConfig = normalbb.get();
        connectionManager.deviceProperties.put("INPUT_TYPE",inputConfig);
        connectionManager.deviceProperties.put("FILTER_LEVEL", normalbb.get());

        //Get Scaling Information: each raw pair is stored high first, then low
        ByteBuffer scalingbb = connectionManager.readEepromCommand(134742176, 24);
        scalingbb.order(ByteOrder.LITTLE_ENDIAN);
        // The first raw pair is read from bytes 3 and 5, high first, and bytes 7 to 10 are
        // skipped.
        scalingbb.position(3);
        short rawHigh = scalingbb.getShort();
        short rawLow = scalingbb.getShort();
        scalingbb.position(11);
        short rawHigh2 = scalingbb.getShort();
        short rawLow2= scalingbb.getShort();
        // The output pairs are stored low first, at bytes 19 and 21, then 23 and 25.
        scalingbb.position(19);
        short outLow = scalingbb.getShort();
        short outHigh = scalingbb.getShort();
        scalingbb.position(23);
        short outLow2 =  scalingbb.getShort();
        short outHigh2 =  scalingbb.getShort();

        // INPUT_TYPE was stored just above, so each conversion uses the type read from this
        // device; an unknown type turns every raw scaling point into 0.
        double rawLowValue = rawToValue((Byte)connectionManager.deviceProperties.get("INPUT_TYPE"),rawLow);
        double rawHighValue = rawToValue((Byte)connectionManager.deviceProperties.get("INPUT_TYPE"),rawHigh);
        double rawLow2Value = rawToValue((Byte)connectionManager.deviceProperties.get("INPUT_TYPE"),rawLow2);
        double rawHigh2Value = rawToValue((Byte)connectionManager.deviceProperties.get("INPUT_TYPE"),rawHigh2);


        connectionManager.deviceProperties.put("SCALE_LOW", (float)(rawLowValue));
        connectionManager.deviceProperties.put("SCALE_HIGH", (float)(rawHighValue));
        connectionManager.deviceProperties.put("SCALE_LOW2", (float) (rawLow2Value));
        connectionManager.deviceProperties.put("SCALE_HIGH2", (float) (rawHigh2Value));
        // Output points are held in thousandths: 4000 becomes 4.0 and -500 becomes -0.5.
        connectionManager.deviceProperties.put("SCALE_OUT_LOW", (float)(outLow/1000.0));
        connectionManager.deviceProperties.put("SCALE_OUT_HIGH", (float)(outHigh/1000.0));
        connectionManager.deviceProperties.put("SCALE_OUT_LOW2", (float)(outLow2/1000.0));
        connectionManager.deviceProperties.put("SCALE_OUT_HIGH2", (float)(outHigh2/1000.0));


        //Get output limits:
        ByteBuffer limitsbb = connectionManager.readEepromCommand(134742200, 10);
        limitsbb.order(ByteOrder.LITTLE_ENDIAN);
        // Five little-endian shorts follow at bytes 3, 5, 7, 9 and 11.
        limitsbb.position(3);
        short outLimitType = limitsbb.getShort();
        short outMin1 = limitsbb.getShort();
        short outMax1 = limitsbb.getShort();
        short outMin2 = limitsbb.getShort();
        short outMax2 = limitsbb.getShort();

        // Stored boxed as Short, which saveConfig casts back with (Short).
        connectionManager.deviceProperties.put("EN_OUT_LIMITS",outLimitType);
        connectionManager.deviceProperties.put("OUT_MIN_1", (float)(outMin1/1000.0));
        connectionManager.deviceProperties.put("OUT_MAX_1",(float)(outMax1/1000.0));
        connectionManager.deviceProperties.put("OUT_MIN_2",(float)(outMin2/1000.0));
        connectionManager.deviceProperties.put("OUT_MAX_2",(float)(outMax2/1000.0));
    }

    public boolean saveConfig(){
        connectionManager = (ConnectionManager)ActivityMain.getAppContext().getApplicationContext();
        // Only three bytes are put into normal, so its other five of eight are sent as zeros from
        // the fresh allocation.
        ByteBuffer normal = ByteBuffer.allocate(8);
        ByteBuffer scaling = ByteBuffer.allocate(4);
        ByteBuffer outputlimits = ByteBuffer.allocate(10);

        normal.order(ByteOrder.LITTLE_ENDIAN);
        scaling.order(ByteOrder.LITTLE_ENDIAN);
        outputlimits.order(ByteOrder.LITTLE_ENDIAN);

        // Each entry must be present with the boxed type loadConfig stores; a missing one throws
        // NullPointerException on unboxing.
        double dScaleLow = (Float) connectionManager.deviceProperties.get("SCALE_LOW");
        double dScaleHigh = (Float) connectionManager.deviceProperties.get("SCALE_HIGH");
        double dScaleLow2 = (Float) connectionManager.deviceProperties.get("SCALE_LOW2");
        double dScaleHigh2 = (Float) connectionManager.deviceProperties.get("SCALE_HIGH2");
        double dScaleOutLow = (Float) connectionManager.deviceProperties.get("SCALE_OUT_LOW");
        double dScaleOutHigh = (Float) connectionManager.deviceProperties.get("SCALE_OUT_HIGH");
        double dScaleOutLow2 = (Float) connectionManager.deviceProperties.get("SCALE_OUT_LOW2");
        double dScaleOutHigh2 = (Float) connectionManager.deviceProperties.get("SCALE_OUT_HIGH2");
        short sLimitEN = (Short) connectionManager.deviceProperties.get("EN_OUT_LIMITS");
        double dOutMin1 = (Float) connectionManager.deviceProperties.get("OUT_MIN_1");
        double dOutMax1 = (Float) connectionManager.deviceProperties.get("OUT_MAX_1");
        double dOutMin2 = (Float) connectionManager.deviceProperties.get("OUT_MIN_2");
        double dOutMax2 = (Float) connectionManager.deviceProperties.get("OUT_MAX_2");

        // Types 4 and above give 0, all others give 1, including negative bytes. The CHANNEL entry
        // is not written; the first byte comes from INPUT_TYPE.
        byte byHighLow = (byte)(((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"))>=4? 0 : 1);
        byte byInputType = (Byte) connectionManager.deviceProperties.get("INPUT_TYPE");
        normal.clear();
        normal.put(byHighLow);
        normal.put(byInputType);
        normal.put((byte)connectionManager.deviceProperties.get("FILTER_LEVEL"));

        byte[] command = new byte[normal.capacity()];
        // After three puts the position is 3, and rewind resets it so all 8 bytes are copied;
        // without it the get would underflow.
        normal.rewind();
        normal.get(command,0,command.length);
        ByteBuffer responseNormal = connectionManager.writeEepromCommand(0x8,command);
        responseNormal.order(ByteOrder.LITTLE_ENDIAN);

        // Converts with the INPUT_TYPE present at save time, so changing the type before saving
        // reinterprets the stored values under the new type's factor.
        short sRawLow = valueToRaw((Byte)connectionManager.deviceProperties.get("INPUT_TYPE"),dScaleLow);
        short sRawHigh = valueToRaw((Byte)connectionManager.deviceProperties.get("INPUT_TYPE"),dScaleHigh);
        short sRawLow2 = valueToRaw((Byte)connectionManager.deviceProperties.get("INPUT_TYPE"),dScaleLow2);
        short sRawHigh2 = valueToRaw((Byte)connectionManager.deviceProperties.get("INPUT_TYPE"),dScaleHigh2);

        // Values are rounded to thousandths, so 1.5 gives 1500. Beyond 32.767 they wrap: 40.0
        // gives 40000, which becomes -25536.
        short sOutLow = (short)Math.round(dScaleOutLow*1000);
        short sOutHigh = (short)Math.round(dScaleOutHigh*1000);
        short sOutLow2 = (short)Math.round(dScaleOutLow2*1000);
        short sOutHigh2 = (short)Math.round(dScaleOutHigh2*1000);
        short sOut1Low = (short)Math.round(dOutMin1*1000);
        short sOut1High = (short)Math.round(dOutMax1*1000);
        short sOut2Low = (short)Math.round(dOutMin2*1000);
        short sOut2High = (short)Math.round(dOutMax2*1000);

        scaling.clear();
        // The raw pair is written high first, matching the order loadConfig reads.
        scaling.putShort(sRawHigh);
        scaling.putShort(sRawLow);
        byte[] commandS = new byte[scaling.capacity()];
        scaling.rewind();
        scaling.get(commandS,0,commandS.length);
        ByteBuffer responseS = connectionManager.writeEepromCommand(0x70, commandS);
        responseS.order(ByteOrder.LITTLE_ENDIAN);

        // The previous get left the position at the limit, so clear is needed before the next puts
        // or they would overflow.
        scaling.clear();
        scaling.putShort(sRawHigh2);
        scaling.putShort(sRawLow2);
        byte[] commandS2 = new byte[scaling.capacity()];
        scaling.rewind();
        scaling.get(commandS2,0,commandS2.length);
        ByteBuffer responseS2 = connectionManager.writeEepromCommand(0x78, commandS2);
        responseS2.order(ByteOrder.LITTLE_ENDIAN);

        scaling.clear();
        // The output pairs are written low first, matching the order loadConfig reads at bytes 19
        // and 23.
        scaling.putShort(sOutLow);
        scaling.putShort(sOutHigh);
        byte[] commandS3 = new byte[scaling.capacity()];
        scaling.rewind();
        scaling.get(commandS3,0,commandS3.length);
        ByteBuffer responseS3 = connectionManager.writeEepromCommand(0x80, commandS3);
        responseS3.order(ByteOrder.LITTLE_ENDIAN);

        scaling.clear();
        scaling.putShort(sOutLow2);
        scaling.putShort(sOutHigh2);
        byte[] commandS4 = new byte[scaling.capacity()];
        scaling.rewind();
        scaling.get(commandS4,0,commandS4.length);
        ByteBuffer responseS4 = connectionManager.writeEepromCommand(0x84, commandS4);
        responseS4.order(ByteOrder.LITTLE_ENDIAN);

        outputlimits.clear();
        // Five shorts fill all 10 bytes, in the same order loadConfig reads them.
        outputlimits.putShort(sLimitEN);
        outputlimits.putShort(sOut1Low);
        outputlimits.putShort(sOut1High);
        outputlimits.putShort(sOut2Low);
        outputlimits.putShort(sOut2High);
        byte[] commandO = new byte[outputlimits.capacity()];
        outputlimits.rewind();
        outputlimits.get(commandO,0,commandO.length);
        ByteBuffer responseO = connectionManager.writeEepromCommand(0x08080088, commandO);
        responseO.order(ByteOrder.LITTLE_ENDIAN);

        // Every write must report 0x01 at byte 2 of its response
        return responseNormal.get(2)==0x01 && responseS.get(2)==0x01 && responseS2.get(2)==0x01
                && responseS3.get(2)==0x01 && responseS4.get(2)==0x01 && responseO.get(2)==0x01;
    }

    public float readValue(){
        connectionManager = (ConnectionManager) ActivityMain.getAppContext().getApplicationContext();
        //Read Inputs Information: the raw reading starts at byte 3
        ByteBuffer bb = connectionManager.readInputsCommand();
        // Big-endian, unlike the EEPROM reads: bytes 0x06 0x83 at positions 3 and 4 give 1667,
        // which type 1 turns into about 10.002.
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.position(3);
        short sRawValue = bb.getShort();
        // Needs the INPUT_TYPE entry; without it the switch in rawToValue unboxes null and throws
        // NullPointerException.
        return (float)rawToValue((Byte) connectionManager.deviceProperties.get("INPUT_TYPE"),sRawValue);
    }
}
