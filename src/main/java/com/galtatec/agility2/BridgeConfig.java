package com.galtatec.agility2;

import com.galtatec.acromagconfigapp.ActivityMain;
import com.galtatec.acromagconfigapp.ConnectionManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Moves device settings between device memory and connection.deviceProperties. Multi-byte fields
 * travel as ints in fixed-point steps, and every read skips a 3-byte response header.
 */
public class BridgeConfig {

    private ConnectionManager connection;
    /** Breakpoint count last written to the device. */
    private static byte breakpointCount = 5;  /* # of used breakpoints   */

    /** Help method to apply the thousands-scale factor and cast to int in one step. */
    private int toThousandths(double value) {
        // Rounds to the nearest thousandth: 1.2346 becomes 1235 and -1.2346 becomes -1235.
        return (int)Math.round(value * 1000);
    }

    /** Reads a live value from the device. Selector 0 is scaled by 1/1000,
     *  any other selector by 1/100000. */
    public double readScaledValue(byte curStateOffset) {
        // Each call reloads the connection from the application context, which must be a
        // ConnectionManager. The field keeps only the last one fetched.
        connection = (ConnectionManager)
                ActivityMain.getAppContext().getApplicationContext();
        double readings, result;

        ByteBuffer bb = connection.readInputCommand(curStateOffset);
        // Live values are big-endian, while the configuration blocks read in loadConfig are
        // little-endian.
        bb.order(ByteOrder.BIG_ENDIAN);
        // value follows the 3-byte response header
        bb.position(3);
        readings = bb.getInt();
        if(curStateOffset == 0) {
            // Example: raw 12345 gives 12.345 for selector 0 and 0.12345 for any other selector.
            result = readings /1e3;
        }else{
            result = readings /1e5;
        }
        return result;
    }

    /** Converts a bridge output reading and the excitation voltage into
     *  microstrain for the configured bridge type. */
    public double computeLinearizationCorrection(double reading, double excitation){
        double pOut, strainRatio, poissonRatio, StrainMicrons;
        double Config_Word, gaugeBaseRes, gaugeLeadRes, gaugeFactor;

        connection = (ConnectionManager)
                ActivityMain.getAppContext().getApplicationContext();

        //Constants from config
        Config_Word = (byte) connection.deviceProperties.get("BRIDGE_TYPE");
        poissonRatio = (double) connection.deviceProperties.get("POISSON");
        gaugeBaseRes = (double) connection.deviceProperties.get("GAUGE_RES");
        gaugeLeadRes = (double) connection.deviceProperties.get("LEAD_RES");
        gaugeFactor = (double) connection.deviceProperties.get("GAUGE_FACTOR");

        // Example: reading 20 and excitation 10 give a ratio of 0.002.
        strainRatio = (reading /1000 ) / excitation;

        switch ((byte) Config_Word) {
            case 1:
                // Types 1 and 2 share one formula.
                pOut = (-4 * strainRatio)/ ((1 + 2 * strainRatio) * gaugeFactor) * (1 + (gaugeLeadRes/gaugeBaseRes)) * 1e6;
                break;

            case 2:
                pOut = (-4 * strainRatio)/ ((1 + 2 * strainRatio) * gaugeFactor) * (1 + (gaugeLeadRes/gaugeBaseRes)) * 1e6;
                break;

            case 3:
                    pOut = (-4 * strainRatio)/ ((1 + poissonRatio - 2 * strainRatio * (poissonRatio - 1)) * gaugeFactor) *
                            (1 + (gaugeLeadRes/gaugeBaseRes)) * 1e6;
                break;

            case 4:
                pOut = (-2 * strainRatio)/ gaugeFactor * (1 + (gaugeLeadRes/gaugeBaseRes)) * 1e6;
                break;

            case 5:
                // Types 5, 6 and 7 apply no lead-resistance correction, while types 1 to 4
                // multiply by (1 + lead/base resistance).
                pOut = (-1 * strainRatio)/ gaugeFactor * 1e6;
                break;

            case 6:
                pOut = (-2 * strainRatio)/ ((1 + poissonRatio) * gaugeFactor) * 1e6;
                break;

            case 7:
                pOut = (-2 * strainRatio)/ ((1 + poissonRatio - (poissonRatio - 1) * strainRatio) * gaugeFactor) * 1e6;
                break;

            // Bridge type 0 and any type outside 1..7 yield zero.
            default:
                pOut = 0.0;
                break;
        }

        // Narrowing keeps whole microstrain only. The double is truncated toward zero and then cut
        // to 16 bits, so results beyond -32768..32767 wrap around.
        StrainMicrons = (short) pOut;
        // Every formula carries a minus sign, and this flip cancels it. Example for type 5:
        // reading 2, excitation 10 and gauge factor 2.0 give ratio 0.0002, pOut -100, and a return
        // of 100.
        return StrainMicrons * -1;

    }

    /** Reads the general, bridge and scaling configuration from the device. */
    public void loadConfig(){
        connection = (ConnectionManager)
                ActivityMain.getAppContext().getApplicationContext();

        //Read general configuration:
        ByteBuffer bb = connection.readEepromCommand(0x08080030, 16);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.position(3);        // skip response header

        connection.deviceProperties.put("CHANNEL", bb.get());
        byte INPUT_TYPE = bb.get();
        connection.deviceProperties.put("INPUT_TYPE", INPUT_TYPE);
        byte FILTER_LEVEL = bb.get();
        connection.deviceProperties.put("FILTER_LEVEL", FILTER_LEVEL);
        byte EXC_TYPE = bb.get();
        connection.deviceProperties.put("EXC_TYPE", EXC_TYPE);
        byte IOUT_TYPE_CH1 = bb.get();
        connection.deviceProperties.put("IOUT_TYPE_CH1", IOUT_TYPE_CH1);
        byte VOUT_TYPE_CH1 = bb.get();
        connection.deviceProperties.put("VOUT_TYPE_CH1", VOUT_TYPE_CH1);
        byte NUM_SAMPLES = bb.get(); // #samples
        connection.deviceProperties.put("NUM_SAMPLES", NUM_SAMPLES);
        // Keeps OVR_LVL at the offset where writeConfig puts it: seven config bytes, one pad byte,
        // then the int.
        bb.get(); //skip 1 pad byte

        // Stored in thousandths, so raw 2500 becomes 2.5. writeConfig multiplies it back by 1000.
        double OVR_LVL = bb.getInt() / 1000.0;
        connection.deviceProperties.put("OVR_LVL", OVR_LVL);

        byte LINEARIZATION = bb.get(); // 1 byte
        connection.deviceProperties.put("LINEARIZATION", LINEARIZATION);
        byte NUM_BKPTS  = bb.get();
        connection.deviceProperties.put("NUM_BKPTS", NUM_BKPTS);

        byte EN_OVR = bb.get();
        connection.deviceProperties.put("EN_OVR", EN_OVR);

        // get bridge specifications
        bb = connection.readEepromCommand(0x08080040, 40);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.position(3);

        byte BRIDGE_TYPE  = bb.get();
        connection.deviceProperties.put("BRIDGE_TYPE", BRIDGE_TYPE);

        // Skips the pad byte that writeConfig puts after BRIDGE_TYPE.
        bb.position(5);

        double GAUGE_RATED_OUTPUT = bb.getInt() / 1000.0;
        connection.deviceProperties.put("GAUGE_RATED_OUTPUT", GAUGE_RATED_OUTPUT);
        double EXCITATION_VOLTAGE = bb.getInt() / 1000.0;
        connection.deviceProperties.put("EXCITATION_VOLTAGE", EXCITATION_VOLTAGE);
        double GAUGE_RES = bb.getInt() / 1000.0;
        connection.deviceProperties.put("GAUGE_RES", GAUGE_RES);
        double LEAD_RES = bb.getInt() / 1000.0;
        connection.deviceProperties.put("LEAD_RES", LEAD_RES);
        double GAUGE_FACTOR = bb.getInt() / 1000.0;
        connection.deviceProperties.put("GAUGE_FACTOR", GAUGE_FACTOR);
        double POISSON = bb.getInt() / 1000.0;
        connection.deviceProperties.put("POISSON", POISSON);
        double SW_GAIN = bb.getInt() / 1000.0;
        connection.deviceProperties.put("SW_GAIN", SW_GAIN);
        double INSTR_GAUGE_FACTOR = bb.getInt() / 1000.0;
        connection.deviceProperties.put("INSTR_GAUGE_FACTOR", INSTR_GAUGE_FACTOR);

        //Read scaling configuration:
        bb = connection.readEepromCommand(0x080800A0, 24);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.position(3);
        double SCALE_HIGH = bb.getInt();
        double SCALE_LOW = bb.getInt();
        // The two ints read from position 3 already leave the buffer at 11; this pins the start of
        // the output limits.
        bb.position(11);
        double SCALE_IOUT_HIGH = bb.getInt();
        double SCALE_IOUT_LOW = bb.getInt();
        double SCALE_VOUT_HIGH = bb.getInt();
        double SCALE_VOUT_LOW = bb.getInt();

        connection.deviceProperties.put("SCALE_LOW", SCALE_LOW/1e3);
        connection.deviceProperties.put("SCALE_HIGH", SCALE_HIGH/1e3);
        // Output limits use 1/2000 steps instead of thousandths, so raw 40000 becomes 20.0.
        // writeConfig multiplies by 2000 to match.
        connection.deviceProperties.put("SCALE_IOUT_LOW", SCALE_IOUT_LOW/2e3);
        connection.deviceProperties.put("SCALE_IOUT_HIGH", SCALE_IOUT_HIGH/2e3);
        connection.deviceProperties.put("SCALE_VOUT_LOW", SCALE_VOUT_LOW/2e3);
        connection.deviceProperties.put("SCALE_VOUT_HIGH", SCALE_VOUT_HIGH/2e3);

    }

    /** Writes a value to the given address. */
    public void  writeRegister(int address, int value){
        connection = (ConnectionManager)ActivityMain.getAppContext().getApplicationContext();
        connection.setOutputForCalCommand(address, value);
    }

    /**
     * Writes the general, bridge and scaling configuration to the device.
     * Returns true if all three writes were acknowledged.
     */
    public boolean writeConfig(){
        connection = (ConnectionManager)
                ActivityMain.getAppContext().getApplicationContext();

        ByteBuffer bb = ByteBuffer.allocate(16);
        ByteBuffer cb = ByteBuffer.allocate(40);
        ByteBuffer db = ByteBuffer.allocate(24);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        cb.order(ByteOrder.LITTLE_ENDIAN);
        db.order(ByteOrder.LITTLE_ENDIAN);

        double bipolar_lowScl = (double) connection.deviceProperties.get("SCALE_LOW");
        double bipolar_hiScl = (double)  connection.deviceProperties.get("SCALE_HIGH");
        byte  IOUT_TYPE = (byte)  connection.deviceProperties.get("IOUT_TYPE_CH1");
        byte  VOUT_TYPE = (byte)  connection.deviceProperties.get("VOUT_TYPE_CH1");
        double unipolar_10mA_Lim = (double)  connection.deviceProperties.get("SCALE_IOUT_LOW");
        double unipolar_20mA_Lim = (double)  connection.deviceProperties.get("SCALE_IOUT_HIGH");
        double unipolar_05V_Lim = (double)  connection.deviceProperties.get("SCALE_VOUT_LOW");
        double unipolar_10V_Lim = (double)  connection.deviceProperties.get("SCALE_VOUT_HIGH");
        // Back to thousandths, rounded, the same scale loadConfig divides by.
        int    OVR_LVL = (int)Math.round((double)  connection.deviceProperties.get("OVR_LVL")*1000);
        byte  INPUT_TYPE = (byte)  connection.deviceProperties.get("INPUT_TYPE");

        // General settings
        bb.clear();//CLEAR THE ByteBuffer FIRST otherwise its data gets recycled each run.
        // Fills the slot loadConfig reads as CHANNEL with zero.
        bb.put((byte) 0);
        bb.put(INPUT_TYPE);
        bb.put((byte)  connection.deviceProperties.get("FILTER_LEVEL"));
        bb.put((byte)  connection.deviceProperties.get("EXC_TYPE"));
        bb.put(IOUT_TYPE);
        bb.put(VOUT_TYPE);
        bb.put((byte)  connection.deviceProperties.get("NUM_SAMPLES")); //  byte NUM_SAMPLES
        bb.put((byte) 0x00);            //1byte pad
        bb.putInt(OVR_LVL);             // int  (ovrLvl)*1000
        bb.put((byte)  connection.deviceProperties.get("LINEARIZATION"));
        bb.put((byte)  connection.deviceProperties.get("NUM_BKPTS"));          // byte NUM_BKPTS
        bb.put((byte)  connection.deviceProperties.get("EN_OVR"));          // byte EN_OVR
        // Only 15 bytes are put, so the 16th byte of the block stays zero from allocate.
        byte[] barr = new byte[bb.capacity()];
        bb.rewind();    //rewinds the buffer to 0, prepares for relative get operation
        bb.get(barr, 0, barr.length);
        ByteBuffer status = connection.writeEepromCommand(0x08080000, barr);
        status.order(ByteOrder.LITTLE_ENDIAN);

        // Bridge settings
        cb.clear();//clears the ByteBuffer to be reused without recreating.
        cb.put((byte) connection.deviceProperties.get("BRIDGE_TYPE"));   // byte BRIDGE_TYPE
        cb.put((byte) 0x00);     // pad byte

        double gaugeRatedOutput  = (Double) connection.deviceProperties.get("GAUGE_RATED_OUTPUT");
        double gaugeExcVolt      = (Double) connection.deviceProperties.get("EXCITATION_VOLTAGE");
        double gaugeResistance   = (Double) connection.deviceProperties.get("GAUGE_RES");
        double gaugeLeadResVal   = (Double) connection.deviceProperties.get("LEAD_RES");
        double gaugeFactorVal    = (Double) connection.deviceProperties.get("GAUGE_FACTOR");
        double poissonVal        = (Double) connection.deviceProperties.get("POISSON");
        double swGainVal         = (Double) connection.deviceProperties.get("SW_GAIN");
        double instrGaugeFactorVal = (Double) connection.deviceProperties.get("INSTR_GAUGE_FACTOR");

        cb.putInt(     (int)Math.round(gaugeRatedOutput  * 1000)); // int  GAUGE_RATED_OUTPUT
        cb.putInt(     (int)Math.round(gaugeExcVolt      * 1000)); // int  EXCITATION_VOLTAGE
        cb.putInt(     (int)Math.round(gaugeResistance   * 1000)); // int  GAUGE_RES
        cb.putInt(     (int)Math.round(gaugeLeadResVal   * 1000)); // int  LEAD_RES
        cb.putInt(     (int)Math.round(gaugeFactorVal    * 1000)); // int  GAUGE_FACTOR
        cb.putInt(     (int)Math.round(poissonVal        * 1000)); // int  POISSON
        cb.putInt(     (int)Math.round(swGainVal         * 1000)); // int   SW_GAIN
        cb.putInt(     (int)Math.round(instrGaugeFactorVal * 1000)); // int   INSTR_GAUGE_FACTOR

        // The bridge block puts 34 bytes (two bytes and eight ints), so the last 6 of the 40 stay
        // zero.
        byte[] darr = new byte[cb.capacity()];
        cb.rewind();    //rewinds the buffer to 0 , prepares for relative get operation
        cb.get(darr,0,darr.length);
        ByteBuffer bridgeStat = connection.writeEepromCommand(0x08080010, darr);
        bridgeStat.order(ByteOrder.LITTLE_ENDIAN);

        // Scaling settings
            db.clear();//clears the ByteBuffer to be reused without recreating.
            db.putInt(toThousandths(bipolar_hiScl)); // int SCALE.HI
            db.putInt(toThousandths(bipolar_lowScl)); // int SCALE.LO
            db.putInt((int)Math.round(unipolar_20mA_Lim * 2000)); // int SCALE_IOUT_HI
            db.putInt((int)Math.round(unipolar_10mA_Lim * 2000)); // int SCALE_IOUT_LO
            db.putInt((int)Math.round(unipolar_10V_Lim * 2000)); // int SCALE_VOUT_HI
            db.putInt((int)Math.round(unipolar_05V_Lim * 2000)); // int SCALE_VOUT_LO

            byte[] earr = new byte[db.capacity()];
            db.rewind();    //rewinds the buffer to 0 , prepares for relative get operation
            db.get(earr,0,earr.length);
            ByteBuffer scaleStat = connection.writeEepromCommand(0x08080070, earr);
            scaleStat.order(ByteOrder.LITTLE_ENDIAN);

        // byte 2 of each response is 1 when the write was acknowledged
        return((status.get(2) ==1) && (bridgeStat.get(2)==1) && (scaleStat.get(2)==1));
    }

    /** Reads the breakpoint table (25 input/output pairs, read in 4 blocks of up to
     *  7 pairs) and stores the first 5 pairs. In demo mode the table is filled with zeros. */
    public void loadTables(){
        int bkptAddr, startIndex, overflow;
        int readCount = 7;
        int outWord;
        int buffSize =  25 * 8; // 25 pairs of 2 ints
        int bkptBase = 0x080800D0;
        float inputValue, outputValue;
        int inVal, arrayIndex;
        List<Float> inputList = new ArrayList<Float>();// for adding config'd table entries
        List<Float> outputList= new ArrayList<Float>();
        List<Float> userInput = new ArrayList<Float>();// entries returned to the user
        List<Float> userOutput= new ArrayList<Float>();

        connection = (ConnectionManager)ActivityMain.getAppContext().getApplicationContext();

        // Any non-null DEMO_MODE value, including false, selects the zero table without touching
        // the device.
        if(connection.deviceProperties.get("DEMO_MODE")!=null){
            //fill with zeros
            for (int row = 0; row < 5; row++) {
                userInput.add(0f);
                userOutput.add(0f);
            }
            connection.deviceProperties.put("TABLE_USER_INPUT", userInput);
            connection.deviceProperties.put("TABLE_USER_OUTPUT", userOutput);
        }else {
            // 4 reads of 56 bytes, i.e. 7 breakpoints per read
            for (int j = 0; j < 4; j++) {
                // For j from 0 to 3, 56 * j is at most 168, which is below 200, so every read asks
                // for 56 bytes.
                readCount = (56 * j > buffSize) ? buffSize - j * 56
                        : 56;
                bkptAddr = (j * 56) + bkptBase;
                startIndex = j * 7;
                // last block holds fewer than 7 of the 25 pairs
                if (startIndex + 7 > 25) {
                    startIndex += 7;
                    overflow = startIndex - 25;
                } else {
                    overflow = 0;
                }

                ByteBuffer tab = connection.readEepromCommand(bkptAddr, readCount);
                tab.order(ByteOrder.LITTLE_ENDIAN);
                tab.position(3);
                for (int i = 0; i < (7 - overflow); i++) {
                    inVal = tab.getInt();
                    outWord = tab.getInt();

                    // Entries are thousandths, so raw 1500 becomes 1.5.
                    inputValue = (inVal / 1000f);
                    outputValue = (outWord / 1000f);
                    inputList.add(inputValue);
                    outputList.add(outputValue);
                }// end counter loop to read entries
            }
            // Only the first 5 of the 25 pairs read are kept for display.
            for (arrayIndex = 0; arrayIndex < 5; arrayIndex++) {
                inputValue = inputList.get(arrayIndex); // obtain the table values
                outputValue = outputList.get(arrayIndex);
                userInput.add(inputValue); // populate the applications table to display
                userOutput.add(outputValue);
            }
            connection.deviceProperties.put("TABLE_USER_INPUT", userInput);
            connection.deviceProperties.put("TABLE_USER_OUTPUT", userOutput);
        }
    }

    /** Writes the input/output table (5 pairs) to the device, then the number of
     *  breakpoints. Returns true if all writes were acknowledged. */
    public boolean writeTables(){

        connection = (ConnectionManager)
                ActivityMain.getAppContext().getApplicationContext();

        int  inTbl, overflow, readCount;
        int  buffSize = 5 * 8; // 5 pairs of 2 ints
        int  bkptBase;
        byte status;

        List<Float> inputVals = (List<Float>)
                connection.deviceProperties.get("TABLE_USER_INPUT");
        List<Float> outputVals= (List<Float>)
                connection.deviceProperties.get("TABLE_USER_OUTPUT");

        // Each acknowledgement is ANDed in, so one failed write makes the result false. The
        // breakpoint count is written only if the table write succeeded.
        boolean resp = true; //assume pass to overwrite

        // Runs once, with i = 0, so the table goes to address 160 and the readCount branch is
        // never taken.
        for (int i = 0; i < 1; i++) {
            if((i * 56)  > buffSize){
                readCount = buffSize - (i * 56);
            }
            bkptBase = (i * 56) + 160;
            inTbl = i * 7;
            // With inTbl 0, overflow is 7 - 5 = 2, so exactly 5 pairs (40 bytes) fill the buffer.
            // Both lists must hold at least 5 entries.
            overflow = (inTbl + 7) > 5 ? inTbl + 7 - 5 : 0;

            ByteBuffer table = ByteBuffer.allocate(buffSize);
            table.order(ByteOrder.LITTLE_ENDIAN);
            table.clear();

            for (int j = 0; j < (7 - overflow); j++) {
                table.putInt( (int) Math.round(inputVals.get(inTbl+j) * 1000));
                table.putInt( (int) Math.round(outputVals.get(inTbl+j) * 1000));
            }

            byte barr[] = new byte[table.capacity()];
            table.rewind();    //rewinds the buffer to 0 , prepares for relative get operation
            table.get(barr, 0, barr.length);

            ByteBuffer setStat = connection.writeEepromCommand(bkptBase , barr);
            setStat.order(ByteOrder.LITTLE_ENDIAN);

            status = setStat.get(2);    // response should be 1.
            resp &= (status == 1);

        }

        if(resp){
            // The static count is shared by all instances and changes only after the table write
            // was acknowledged. NUM_BKPTS must hold a Byte.
            breakpointCount = (byte) connection.deviceProperties.get("NUM_BKPTS");
            ByteBuffer bkpts = ByteBuffer.allocate(1);
            bkpts.order(ByteOrder.LITTLE_ENDIAN);
            bkpts.clear();

            bkpts.put(breakpointCount);

            byte barr[] = new byte[bkpts.capacity()];
            bkpts.rewind();    //rewinds the buffer to 0 , prepares for relative get operation
            bkpts.get(barr, 0, barr.length);

            ByteBuffer setStat = connection.writeEepromCommand(0x0D , barr);
            setStat.order(ByteOrder.LITTLE_ENDIAN);

            status = setStat.get(2);    // response should be 1.
            resp &= (status == 1);
        }

        return(resp);

    }

    /** Full-scale bridge output: excitation voltage times rated output. */
    public double getFullScaleOutput(){
        connection = (ConnectionManager)
                ActivityMain.getAppContext().getApplicationContext();

        double exc = (Double) connection.deviceProperties.get("EXCITATION_VOLTAGE");
        double fs = (Double) connection.deviceProperties.get("GAUGE_RATED_OUTPUT");
        double ovr = (Double) connection.deviceProperties.get("OVR_LVL");

        // Example: excitation 10 and rated output 2.0 give 20.
        return fs * exc;
    }
    /** Compute the overrange limit based on current inputs. */
    double getOverrangeLimit(){

        double limit;
        connection = (ConnectionManager)
                ActivityMain.getAppContext().getApplicationContext();

        byte  CONFIG_TYPE = (byte)  connection.deviceProperties.get("INPUT_TYPE");
        byte  CONFIG_WORD   = (byte)  connection.deviceProperties.get("BRIDGE_TYPE");
        double pctovr    = getFullScaleOutput();
        double excitation = (Double) connection.deviceProperties.get("EXCITATION_VOLTAGE");
        double gag = (Double) connection.deviceProperties.get("GAUGE_FACTOR");
        double microstrainLimit  = (double)  connection.deviceProperties.get("OVR_LVL");

        // Input type 0 with a nonzero bridge type converts the full-scale output to microstrain.
        // Bridge type 0 returns the full-scale output itself, and any other input type uses
        // OVR_LVL.
        if(CONFIG_TYPE == 0){
            if(! (CONFIG_WORD == 0)) {
                // convert the full-scale output to microstrain for the bridge type
                limit = computeLinearizationCorrection(pctovr, excitation);
            }else{
                limit = pctovr;
                pctovr *= -1;
            }

        }else{
            limit  = microstrainLimit;
        }
        return(limit);

    }

}
