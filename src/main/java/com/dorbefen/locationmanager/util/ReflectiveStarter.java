/*
 * Holds decodeString, which turns an encoded string into text by XORing its chars with a key
 * stream built from AES-128 tables, and a Runnable that shows a message through a class and
 * methods whose names are decoded. The key stream is seeded from the hash of the calling class and
 * method name. That name is found at a stack position that findCallerIndex records once during
 * initTables, so each distinct call site gets its own key stream. The lookup tables, round keys,
 * key mask and stack position live in the static tables array, which the first decodeString call
 * fills.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;

import com.dorbefen.locationmanager.logger.TSLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Displays a message through a class and methods resolved by reflection.
 * Also holds the string decoder used by this package.
 */
public class ReflectiveStarter implements Runnable {
    private static final String PREFIX_KEY = decodeString(Sensors.a(""));
    private static final String SUFFIX_KEY = decodeString(Sensors.a(""));
    private static final String SEPARATOR = decodeString(Sensors.a(""));

    /**
     * Passed as the int third argument of the static method resolved in run.
     */
    private static final int FLAGS = 1;

    private String text;
    private String message;
    private Context context;

    /**
     * Joins label and message with a decoded separator; the label is not kept on its own.
     */
    public ReflectiveStarter(Context context, String label, String message) {
        this.message = label + decodeString(Sensors.a("")) + message;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            // The class name and both method names are decoded here, so their key stream is seeded
            // by the run frame.
            Class clazz = Class.forName(decodeString(Sensors.a("")));
            Class[] argTypes = {Context.class, CharSequence.class, int.class};
            // The parameter types must match the three values passed to invoke below: a Context,
            // the message as a CharSequence, and FLAGS.
            Method factoryMethod = clazz.getMethod(decodeString(Sensors.a("")), argTypes);
            Method instanceMethod = clazz.getMethod(decodeString(Sensors.a("")));

            // Method.invoke ignores the receiver argument when the method is static; the returned
            // object is then the target of the no-argument method.
            Object instance = factoryMethod.invoke(clazz, this.context, this.message, FLAGS);
            instanceMethod.invoke(instance);

        } catch (ClassNotFoundException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
    }

    /**
     * A negative shift count uses only its low five bits, so for distance 8, value << -8 is value
     * << 24.
     */
    private static final int rotateRight(int value, int distance) {
        return value >>> distance | value << -distance;
    }

    /**
     * Replaces each of the four bytes of word with its sbox entry and keeps their order, for key
     * expansion; the top byte needs no mask because the shift by 24 drops its sign extension.
     */
    private static final int substituteWord(byte[] sbox, int word) {
        int fallback = sbox[14] << 16;
        try {
            return sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8
                    | (sbox[word >> 16 & 0xff] & 0xff) << 16 | sbox[word >> 24 & 0xff] << 24;
        } catch (Exception exception) {
            try {
                return sbox[word & 0x7f] >> 8;
            } catch (Exception ignored) {
                // Falls back to the value read before the lookup.
            }
        }
        return fallback;
    }

    /**
     * Builds the data decodeString needs once, stores it in slots 0 to 6 of tables, then lets
     * findCallerIndex fill slot 7.
     */
    private static final void initTables() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] rcon = new int[30];
        int value = 1;
        /* Powers of the generator in GF(2^8) */
        for (int i = 0; i < 256; i++) {
            powers[i] = value;
            // Multiplies by 3 in GF(2^8): value ^ value << 1, reduced with 283 (x^8+x^4+x^3+x+1)
            // when bit 7 was set, so powers lists all 255 nonzero elements.
            value ^= value << 1 ^ (value >>> 7) * 283;
        }
        /* Substitution box */
        sbox[0] = 99;
        for (int i = 0; i < 255; i++) {
            // Exponents i and 255 - i add to 255, so this is the inverse of powers[i]; for i = 0
            // it is powers[255] = 1.
            int inverse = powers[255 - i];
            int rotated = inverse | inverse << 8;
            // The affine step XORs the inverse with itself rotated by 4, 5, 6 and 7 bits, read
            // from the doubled copy in rotated, and then with 0x63; zero has no inverse, so it is
            // set to 99 beforehand.
            sbox[powers[i]] = (byte) (rotated ^ (rotated >> 4 ^ rotated >> 5 ^ rotated >> 6 ^ rotated >> 7) ^ 0x63);
        }
        /* Round lookup tables */
        for (int i = 0; i < 256; i++) {
            int entry = sbox[i] & 0xff;
            int doubled = entry << 1 ^ (entry >>> 7) * 283;
            // Packs the bytes 2e, e, e and 3e from low to high for sbox value e. The other tables
            // hold the same word rotated by 8, 16 and 24 bits, so one lookup per byte does
            // substitution and column mixing together.
            int column = (entry ^ doubled) << 24 ^ entry << 16 ^ entry << 8 ^ doubled;
            table0[i] = column;
            table1[i] = column << 8 | column >>> -8;
            table2[i] = column << 16 | column >>> -16;
            table3[i] = column << 24 | column >>> -24;
        }
        value = 1;
        for (int i = 0; i < 30; i++) {
            // Successive doublings give 1, 2, 4, ..., 0x80, then 0x1b and 0x36; key expansion
            // reads only the first ten.
            rcon[i] = value;
            value = value << 1 ^ (value >>> 7) * 283;
        }
        // Placeholder for the 16-byte cipher key.
        byte[] key = new byte[16];

        /* Key expansion */
        int keyWords = 4;
        // Four key words give ten rounds and 44 round-key words: 4 for the first XOR and 4 for
        // each round.
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        for (int i = 0, offset = 0; offset < 16; offset += 4, i++) {
            // Loads the key bytes little-endian into words 0 to 3; since + binds before &, the
            // index works out to i for these i.
            roundKeys[(i >> 2) * 4 + i & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                    | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
        }
        int totalWords = rounds + 1 << 2;
        for (int i = keyWords; i < totalWords; i++) {
            int word = roundKeys[(i - 1 >> 2) * 4 + (i - 1 & 3)];
            if (i % keyWords == 0) {
                // Every fourth word takes the previous word rotated by one byte, substitutes each
                // byte and XORs in rcon[i / 4 - 1]; with four key words the keyWords > 6 branch is
                // never taken.
                word = substituteWord(sbox, rotateRight(word, 8)) ^ rcon[i / keyWords - 1];
            } else if (keyWords > 6 && i % keyWords == 4) {
                word = substituteWord(sbox, word);
            }
            // Each new word is the word four places back XORed with the transformed previous word.
            roundKeys[(i >> 2) * 4 + (i & 3)] = roundKeys[(i - keyWords >> 2) * 4 + (i - keyWords & 3)] ^ word;
        }
        // Placeholder for the four words mixed with the caller hash.
        int[] keyMask = new int[4];

        Object[] values = new Object[8];
        values[0] = sbox;
        values[1] = table0;
        values[2] = table1;
        values[3] = table2;
        values[4] = table3;
        values[5] = roundKeys;
        values[6] = keyMask;
        tables = values;
        findCallerIndex();
    }

    /** Stores in tables[7] the stack position whose class and method name hash is expected. */
    private static final void findCallerIndex() {
        try {
            StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
            int length = stackTraceElements.length;
            // Looks for the initTables frame. It sits as deep below getStackTrace as
            // decodeString's caller does later when decodeString itself calls getStackTrace. In
            // the trace getStackTrace, findCallerIndex, initTables, decodeString, caller, index 2
            // is stored, and the later trace getStackTrace, decodeString, caller has the caller at
            // 2.
            int hash = "com.dorbefen.locationmanager.util.ReflectiveStarterinitTables".hashCode();
            for (int i = 1; i < length; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(stackTraceElements[i].getClassName())
                            .append(stackTraceElements[i].getMethodName());
                } catch (Exception exception) {
                    tables[7] = 4;
                }
                if (builder.toString().hashCode() == hash) {
                    tables[7] = i;
                    return;
                }
            }
        } catch (Exception exception) {
            tables[7] = 3;
        }
    }

    static final String decodeString(String string) {
        if (tables == null)
            initTables();
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();

        int callerIndex = (Integer) tables[7];
        // The seed hashes the caller's class name joined to its method name, such as
        // "com.dorbefen.locationmanager.util.JsonUtilstoTypeCode". Renaming or moving a call
        // therefore changes the result, and calls from static field initialisers appear under the
        // method name <clinit>.
        int hash = (stackTraceElements[callerIndex].getClassName() + stackTraceElements[callerIndex].getMethodName()).hashCode();
        int[] keyMask = (int[]) tables[6];

        // The 128-bit starting block is the caller hash in all four words, each XORed with its
        // word of keyMask.
        int block0 = hash ^ keyMask[0];
        int block1 = hash ^ keyMask[1];
        int block2 = hash ^ keyMask[2];
        int block3 = hash ^ keyMask[3];
        int[] roundKeys = (int[]) tables[5];
        int[] table0 = (int[]) tables[1];
        int[] table1 = (int[]) tables[2];
        int[] table2 = (int[]) tables[3];
        int[] table3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        char[] cs = string.toCharArray();
        try {
            int length = cs.length;
            for (int index = 0; index < length; index++) {
                // Every eighth char encrypts the block in place, so each group uses the encryption
                // of the previous block; a 10-char input uses the first output for chars 0 to 7
                // and the second for chars 8 and 9.
                if (index % 8 == 0) {
                    // Encrypts the current block to get the key stream for the next eight chars.
                    int s0 = block0 ^ roundKeys[0];
                    int s1 = block1 ^ roundKeys[1];
                    int s2 = block2 ^ roundKeys[2];
                    int s3 = block3 ^ roundKeys[3];
                    int round;
                    // Each pass does two table rounds; round values 4, 12, 20 and 28 give eight
                    // rounds and leave round at 36.
                    for (round = 4; round < 36; round += 8) {
                        int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24] ^ roundKeys[round];
                        int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24] ^ roundKeys[round + 1];
                        int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24] ^ roundKeys[round + 2];
                        int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24] ^ roundKeys[round + 3];
                        s0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff] ^ table3[t3 >>> 24] ^ roundKeys[round + 4];
                        s1 = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff] ^ table3[t0 >>> 24] ^ roundKeys[round + 5];
                        s2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff] ^ table3[t1 >>> 24] ^ roundKeys[round + 6];
                        s3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff] ^ table3[t2 >>> 24] ^ roundKeys[round + 7];
                    }
                    int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24] ^ roundKeys[round];
                    int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24] ^ roundKeys[round + 1];
                    int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24] ^ roundKeys[round + 2];
                    int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24] ^ roundKeys[round + 3];
                    // The ninth round used keys 36 to 39; this last round uses plain sbox lookups
                    // with no column mixing and keys 40 to 43.
                    int last = round + 4;
                    block0 = sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24 ^ roundKeys[last];
                    block1 = sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24 ^ roundKeys[last + 1];
                    block2 = sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24 ^ roundKeys[last + 2];
                    block3 = sbox[t3 & 0xff] & 0xff ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24 ^ roundKeys[last + 3];
                }
                // Each block word supplies two 16-bit masks, high half first, and the char cast
                // keeps the low 16 bits. Because XOR undoes itself, decoding the output again from
                // the same caller restores the input.
                switch (index % 8) {
                case 0:
                    cs[index] = (char) (block0 >> 16 ^ cs[index]);
                    break;
                case 1:
                    cs[index] = (char) (block0 ^ cs[index]);
                    break;
                case 2:
                    cs[index] = (char) (block1 >> 16 ^ cs[index]);
                    break;
                case 3:
                    cs[index] = (char) (block1 ^ cs[index]);
                    break;
                case 4:
                    cs[index] = (char) (block2 >> 16 ^ cs[index]);
                    break;
                case 5:
                    cs[index] = (char) (block2 ^ cs[index]);
                    break;
                case 6:
                    cs[index] = (char) (block3 >> 16 ^ cs[index]);
                    break;
                case 7:
                    cs[index] = (char) (block3 ^ cs[index]);
                    break;
                default:
                    break;
                }
            }
        } catch (Exception exception) {
            // Returns the chars decoded so far.
        }
        return new String(cs);
    }

    /** Lookup tables, round keys, key mask and caller stack position used by decodeString. */
    private static Object[] tables;

}
