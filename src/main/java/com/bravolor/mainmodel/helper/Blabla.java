/*
 * Works on one 12-byte buffer: the value in bytes 0 to 7, most significant first, and a CRC32 over
 * those bytes and the key in bytes 8 to 11. Encoding fills the buffer and then masks and prints
 * it; decoding unmasks it, recomputes the check and compares.
 */
package com.bravolor.mainmodel.helper;

import java.nio.charset.Charset;
import java.util.zip.CRC32;

/**
 * Encodes the reward timestamps that RewardedVideoHelper stores in the preferences, keyed by the
 * package name, so that a value edited by hand is not taken as valid. erteblah turns a long into a
 * hex text of its 8 bytes and a 4-byte check, each byte mixed with a key byte taken from the
 * package name; aopdblah turns that text back into the long and throws for any other text
 * (empty, malformed or changed).
 */
public class Blabla {

    private static final int VALUE_BYTES = 8;
    private static final int CHECK_BYTES = 4;

    private final byte[] key;

    public Blabla(String packageName) {
        key = packageName.getBytes(Charset.forName("UTF-8"));
    }

    /**
     * Encodes a value, for example a time in milliseconds.
     */
    public String erteblah(long value) {
        byte[] data = new byte[VALUE_BYTES + CHECK_BYTES];
        putBytes(data, 0, value, VALUE_BYTES);
        // The check is computed only after the value bytes are in place, because check reads
        // data[0..7]; a CRC32 never exceeds 32 bits, so 4 bytes hold it whole.
        putBytes(data, VALUE_BYTES, check(data), CHECK_BYTES);

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            // The XOR is done on sign-extended ints, so masking with 0xff brings each byte back to
            // 0..255 and it prints as exactly two digits; a negative int would print as eight.
            builder.append(String.format("%02x", (data[i] ^ keyByte(i)) & 0xff));
        }
        return builder.toString();
    }

    /**
     * Decodes a text made by erteblah with the same package name.
     *
     * @throws IllegalArgumentException for any other text
     */
    public long aopdblah(String text) {
        if (text == null || text.length() != 2 * (VALUE_BYTES + CHECK_BYTES)) {
            throw new IllegalArgumentException("not an encoded value");
        }

        byte[] data = new byte[VALUE_BYTES + CHECK_BYTES];
        for (int i = 0; i < data.length; i++) {
            // A pair that is not hex makes parseInt throw NumberFormatException, which is itself
            // an IllegalArgumentException, so the documented exception still holds.
            data[i] = (byte) (Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16) ^ keyByte(i));
        }

        // getBytes returns the 4 stored bytes as a non-negative long, the same range as
        // CRC32.getValue, so the comparison is exact.
        if (getBytes(data, VALUE_BYTES, CHECK_BYTES) != check(data)) {
            throw new IllegalArgumentException("not an encoded value");
        }
        return getBytes(data, 0, VALUE_BYTES);
    }

    /**
     * CRC32 of the value bytes and the key.
     */
    private long check(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data, 0, VALUE_BYTES);
        crc.update(key);
        return crc.getValue();
    }

    private byte keyByte(int index) {
        return key.length == 0 ? 0 : (byte) (key[index % key.length] + index * 31);
    }

    private static void putBytes(byte[] data, int offset, long value, int count) {
        // Fills from the last position back, lowest byte first, so the most significant byte lands
        // at offset: 0x0102 with count 8 gives 00 00 00 00 00 00 01 02.
        for (int i = count - 1; i >= 0; i--) {
            data[offset + i] = (byte) value;
            value >>>= 8;
        }
    }

    private static long getBytes(byte[] data, int offset, int count) {
        long value = 0;
        for (int i = 0; i < count; i++) {
            value = (value << 8) | (data[offset + i] & 0xff);
        }
        return value;
    }
}
