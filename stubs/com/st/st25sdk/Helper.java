// Stand-in for the ST25 SDK (com.st.st25sdk, not served by any registry here): written from its callers in this project.
package com.st.st25sdk;

/** Byte conversions; multi-byte integers are MSB first. */
public class Helper {

    public static String convertByteArrayToHexString(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    public static int convertByteToUnsignedInt(byte b) {
        return b & 0xFF;
    }

    public static byte[] reverseByteArray(byte[] data) {
        byte[] reversed = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            reversed[i] = data[data.length - 1 - i];
        }
        return reversed;
    }

    public static byte[] convertIntTo4BytesHexaFormat(int value) {
        return new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    public static byte[] convertIntTo3BytesHexaFormat(int value) {
        return new byte[] {(byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    public static byte[] convertIntTo2BytesHexaFormat(int value) {
        return new byte[] {(byte) (value >>> 8), (byte) value};
    }
}
