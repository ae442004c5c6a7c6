/*
 * Computes and checks 16-bit CRCs over int arrays.
 */
package com.galtatec.comminterface;

    /**
     * ChecksumVerifier.java
     * uses crc16 algorithim to verify checksum
     */

public class ChecksumVerifier {
    /**
     * Reflected CRC with polynomial 0xA001, start value 0xFFFF and no final XOR (the CRC-16/MODBUS
     * parameters); each entry is XORed in whole.
     */
    private static int crc16(int[] data, int length) {
        int crc = 0xFFFF;
        for ( int i = 0 ; i < length ; i++ ) {
            crc = data[i] ^ crc;
            for ( int j = 8 ; j != 0 ; j-- ) {
                if ( ( crc & 0x01 ) != 0 ) {
                    crc = ( crc >> 1  ) ^ 0xA001;
                } else {
                    crc = crc >> 1;
                }
            }
        }

        return crc;
    }


    public int compute(int[] buff) {
        return crc16(buff,buff.length);
    }

    public boolean verify(int[] buff, int checksum) {
        // Leaves out the last two entries; arrays shorter than two give 0xFFFF.
        int computed = crc16(buff, buff.length - 2);
        return computed == checksum;
    }
}
