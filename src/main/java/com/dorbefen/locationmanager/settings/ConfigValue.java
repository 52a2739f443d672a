/*
 * Holds one named setting (its type code, default and current value, description and flags) and
 * also carries two independent string decoders that XOR a string with an AES-128 keystream. Each
 * decoder keeps its own static table array, built on its first call: S-box, four lookup tables,
 * round keys and start block words, plus a stack frame index recorded during that build. Every
 * decode call hashes the class and method name found at that index of its own stack and XORs the
 * hash into the start block, so the keystream depends on the call chain. The two decoders share no
 * state and differ in their start words and in the frame hash they search for.
 */
package com.dorbefen.locationmanager.settings;

import android.support.annotation.Nullable;

/**
 * Mutable holder for one setting; every field is public, so callers may read and write them
 * directly as well as through the two accessors.
 */
class ConfigValue {
    /**
     * Codes meant for typeCode; nothing in this class ties the Java type of value to the code, so
     * callers must keep the two consistent.
     */
    public static final int TYPE_BOOLEAN = 0;
    public static final int TYPE_INT = 1;
    public static final int TYPE_LONG = 2;
    public static final int TYPE_FLOAT = 3;
    public static final int TYPE_STRING = 4;
    public static final int TYPE_JSON = 5;
    public static final int TYPE_INT_LIST = 6;

    public int typeCode;
    public String name;
    /**
     * Default value from construction; init copies the same reference into currentValue, so both
     * start equal until setCurrentValue replaces the current one.
     */
    public Object value;
    public Object currentValue;
    public String description = null;
    /**
     * Boxed flags defaulting to false; the long constructor keeps that default when passed null,
     * so no constructor leaves them null.
     */
    public Boolean persistent = false;
    public Boolean sticky = false;
    /**
     * Stays null unless a non-null extra is passed to the long constructor.
     */
    public Object extra;

    public ConfigValue (String name, int type, Object value) {
        this.init(name, type, value);
    }

    /**
     * A null persistent, sticky or extra keeps the field default, while description is copied as
     * given, null included; e.g. (..., null, "x", true, null) yields extra null, description "x",
     * persistent true, sticky false.
     */
    public ConfigValue (String name, int type, Object value, @Nullable Object extra, @Nullable String description, @Nullable Boolean persistent, @Nullable Boolean sticky) {
        this.init(name, type, value);
        this.description = description;
        if (persistent != null) {
            this.persistent = persistent;
        }
        if (sticky != null) {
            this.sticky = sticky;
        }
        if (extra != null) {
            this.extra = extra;
        }
    }

    /**
     * Shared by both constructors, so currentValue always starts as the very object stored in
     * value.
     */
    private void init(String name, int type, Object value) {
        this.name = name;
        this.typeCode = type;
        this.value = value;
        this.currentValue = this.value;
    }

    /**
     * Changes only the current value; value keeps the default given at construction.
     */
    public void setCurrentValue(Object currentValue) {
        this.currentValue = currentValue;
    }

    public Object getCurrentValue() {
        return this.currentValue;
    }

    // ------------------------------ STRING DECRYPTION, FIRST KEY SET ---------------------------------------------------
    static private Object[] debugTables;
    /**
     * Rotates the 32-bit word right by d bits; Java masks shift counts to five bits, so << -d acts
     * as << (32 - d), and d = 8 moves byte 1 into byte 0.
     */
    static private final int rotateRight (int value, int d) { return value >>> d | value << -d; }
    /**
     * Replaces each of the four bytes of word with its S-box entry, keeping byte positions; the
     * key schedule uses it.
     */
    static private final int substituteWord (byte sbox[], int word) {
        int fallback = sbox[14] << 16;
        try {
            // The top byte is read without & 0xFF because the shift by 24 below pushes its
            // sign-extended bits out of the int.
            int w0 = sbox[(word)&0xFF] &0xFF, w1 = sbox[(word >>  8)&0xFF] &0xFF, w2 = sbox[(word >> 16)&0xFF] &0xFF, w3 = (sbox[(word >> 24)&0xFF]);
            return ((w0 << 0) | (w1 << 8) | (w2 << 16) | (w3 << 24));
        } catch (Exception e) { try { return sbox[word & 0x7F] >> 8; } catch (Exception e2) { return fallback; }}
    }
    /**
     * Builds every table decryptDebugValue needs and stores them in debugTables; decryptDebugValue
     * calls it while debugTables is null, so it runs before the first decode.
     */
    static private final void initDebugTables () {
        final int SBOX_LENGTH = 256, T_COLUMNS = SBOX_LENGTH;
        int[] sbox = new int[SBOX_LENGTH];
        byte[] sboxAsBytes = new byte[SBOX_LENGTH];
        int[] t1 = new int[T_COLUMNS];
        int[] t2 = new int[T_COLUMNS];
        int[] t3 = new int[T_COLUMNS];
        int[] t4 = new int[T_COLUMNS];
        int[] rc = new int[30];
        //Used 2^8 = 256 as field size.
        int rconValue = 1;
        //Creation of rcon
        for (int i=0; i<rc.length; i++){
            // rc[k] is x^k in GF(2^8): each step doubles the value and XORs 0x11b when bit 7 was
            // set, keeping it under 256, giving 1, 2, 4, ..., 0x80, 0x1b, 0x36.
            rc[i] = rconValue;
            rconValue = (rconValue << 1) ^ ((rconValue >>> 7) * 0x11b);
        }
        //powers of the generator 3, used to build the sbox
        int fieldValue = 1;
        for (int i = 0 ; i < 256 ; i++){
            sbox[i] = fieldValue;
            // XORing fieldValue with its double multiplies it by 3, so sbox[i] = 3^i; the sequence
            // starts 1, 3, 5, 15, 17.
            fieldValue ^= (fieldValue << 1) ^ ((fieldValue >>> 7) * 0x11b);
        }
        // First box is always 0x63
        sboxAsBytes[0] = (byte) 0x63;
        // Creation of the rest of the sbox values
        for (int i = 0; i < 255; i++) {
            // Because 3 has order 255, the inverse of 3^i is 3^(255-i), so inv is the
            // multiplicative inverse of sbox[i]; i = 0 pairs 1 with sbox[255] = 1.
            int inv = sbox[255 - i];
            // Copying the byte into bits 8-15 makes the right shifts below act as rotations of the
            // low byte.
            inv = inv | inv << 8;
            // The byte XORed with four of its rotations and 0x63 is the affine step; the cast on
            // the next line keeps only the low 8 bits.
            Integer transformed = inv ^ (inv >> 4 ^ inv >> 5 ^ inv >> 6 ^ inv >> 7) ^ 0x63;
            // Index 0 is never written by this loop, since no power of 3 is 0, which is why it is
            // set on its own above.
            sboxAsBytes[sbox[i]] = (byte) transformed.intValue();
        }
        //Precomputation tables of the sbox.
        for ( int i = 0 ; i < SBOX_LENGTH ; i++){
            int s = sboxAsBytes[i] & 0xFF;
            // s2 is 2·s in GF(2^8), reduced the same way as rc, so s ^ s2 below is 3·s.
            int s2 = s << 1 ^ ((s >>> 7) * 0x11B);
            // Packs bytes (2s, s, s, 3s) from low to high, so one lookup performs SubBytes and
            // MixColumns for one input byte.
            int fullWord = (s ^ s2) << 24 | s << 16 | s << 8 | s2;
            fullWord = (int)(fullWord & 0xffffffffL);
            t1[i] = fullWord;
            // t2, t3 and t4 are t1 rotated left by 8, 16 and 24 bits (>>> -8 is >>> 24), one table
            // for each byte position a lookup reads.
            t2[i] = (fullWord << 8 ) | (fullWord >>> -8);
            t3[i] = (fullWord << 16) | (fullWord >>> -16);
            t4[i] = (fullWord << 24) | (fullWord >>> -24);
        }
        byte[] keyBytes = new byte[16];
        int[] keyWords;
        // placeholder key bytes
        keyBytes[0] = (byte) 0x00;
        keyBytes[1] = (byte) 0x00;
        keyBytes[2] = (byte) 0x00;
        keyBytes[3] = (byte) 0x00;
        keyBytes[4] = (byte) 0x00;
        keyBytes[5] = (byte) 0x00;
        keyBytes[6] = (byte) 0x00;
        keyBytes[7] = (byte) 0x00;
        keyBytes[8] = (byte) 0x00;
        keyBytes[9] = (byte) 0x00;
        keyBytes[10] = (byte) 0x00;
        keyBytes[11] = (byte) 0x00;
        keyBytes[12] = (byte) 0x00;
        keyBytes[13] = (byte) 0x00;
        keyBytes[14] = (byte) 0x00;
        keyBytes[15] = (byte) 0x00;
        keyWords = new int[4];
        //conver the byte key to words
        int i = 0;
        // Packs the key bytes little-endian, four per word: byte i lands in bits 0-7 and byte i +
        // 3 in bits 24-31 of word i / 4; the top byte again needs no mask because of the shift by
        // 24.
        for (int j = 0; i < 16; i += 4, j++) {
            keyWords[j & 3] = (int) ((keyBytes[i] & 0xff) |
                    (keyBytes[i + 1] & 0xff) << 8 |
                    (keyBytes[i + 2] & 0xff) << 16 |
                    (keyBytes[i + 3]) << 24);
        }
        // Now we have to key schedule the keyWords (this doesn't change per block)
        final int keyWordCount = keyBytes.length / 4;
        final int NB = 4;
        // A 16-byte key gives 4 key words, 10 rounds and 44 round-key words; decryptDebugValue
        // reads exactly offsets 0 to 43.
        final int NR = keyWordCount + 6;
        final int ROUND_KEY_COUNT = (NR + 1) * NB;

        // Creation of Round Key
        int[] roundKeys = new int[ROUND_KEY_COUNT];
        int t;
        //copy the first words
        for (  t = 0; t < keyWordCount ; t++){
            // With NB = 4 the index (t >> 2) * NB + (t & 3) equals t, so round-key words are
            // stored in order.
            roundKeys[(t >> 2) * NB + (t & 3)] = keyWords[t];
        }
        int rCount = keyWordCount;
        while( t < ROUND_KEY_COUNT){
            // Each new word comes from the previous word and the word rCount = 4 positions back.
            int temp = roundKeys[((t - 1) >> 2) * NB + ((t - 1) & 3)];
            //Every rNK, the first byte of temp is replaced by RC[r]
            if (t % rCount == 0){
                // On every fourth word the previous word is rotated one byte right (little-endian
                // byte 1 becomes byte 0), byte-substituted and XORed with rc[t / 4 - 1]; t runs 4,
                // 8, ..., 40, so only rc[0] to rc[9] are read.
                temp = substituteWord(sboxAsBytes, rotateRight(temp, 8)) ^ rc[t / rCount - 1];
            } else if ( (rCount > 6) && (t % rCount == 4) ){
                //For 32-byte keys, when t % rCount == 4
                temp = substituteWord(sboxAsBytes, temp);
            }
            // For example t = 5 gives roundKeys[5] = roundKeys[1] ^ roundKeys[4].
            roundKeys[(t >> 2) * NB + (t & 3)] = roundKeys[((t - rCount) >> 2) * NB + ((t - rCount) & 3)] ^ temp;
            t++;
        }
        // Slots 0-6 hold the S-box, the four lookup tables, the round keys and the start block;
        // slot 7 is written by findDebugFrame.
        debugTables = new Object[8];
        debugTables[0] = sboxAsBytes;    // sbox
        debugTables[1] = t1;            // t1
        debugTables[2] = t2;            // t2
        debugTables[3] = t3;            // t3
        debugTables[4] = t4;            // t4
        debugTables[5] = roundKeys;     // roundKeys
        debugTables[6] = new int[] { 1041448376, 1983505566, 1139555561, -225056955 };    // start block words
        // Called last because findDebugFrame writes slot 7 of debugTables, which must already
        // exist.
        findDebugFrame();
    }
    // Stores in slot 7 the index of the stack frame whose class and method name hash matches.
    static private final void findDebugFrame () {
        try {
            // This stack is seen inside findDebugFrame, two calls below decryptDebugValue; later
            // decode calls read the same index from their own stack, so the hash they get depends
            // on what sits at that depth.
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int length = stackTrace.length, expectedHash = 1564071829;
            // Starts at 1, skipping frame 0; the loop returns at the first match, so if several
            // frames match the lowest index wins.
            for (int x=1;x<length;x++) {
                StringBuilder cls = new StringBuilder();
                // If reading a frame's names throws, slot 7 becomes 4, yet the finally block still
                // compares the hash of whatever was appended and may overwrite it.
                try { cls.append(stackTrace[x].getClassName()).append(stackTrace[x].getMethodName()); }
                catch (Exception e) { debugTables[7] = 4; }
                finally { if (cls.toString().hashCode() == expectedHash) { debugTables[7] = x; return; } }
            }
        } catch (Exception e) {
            // If the stack walk itself throws, slot 7 is set to 3.
            debugTables[7] = 3;
        }
    }

    // XORs the characters with an AES-128 keystream (OFB); the start block is the stored
    // words mixed with the hash of the stack frame found by findDebugFrame.
    static final String decryptDebugValue (String secret) {
        // Tables are built only on the first call; from then on slot 7 keeps the frame index found
        // during that build.
        if (debugTables == null) { initDebugTables(); }
        StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
        // n is String.hashCode of class name plus method name at the stored index; it is XORed
        // into all four start words, so a different frame gives a different keystream.
        int n = (stacktrace[(int)debugTables[7]].getClassName() + stacktrace[(int)debugTables[7]].getMethodName()).hashCode();
        int[] T1 = (int[]) debugTables[1];
        int[] T2 = (int[]) debugTables[2];
        int[] T3 = (int[]) debugTables[3];
        int[] T4 = (int[]) debugTables[4];
        byte[] sbox = (byte[]) debugTables[0];
        int[] rKeyWords = (int[]) debugTables[5];

        int[] ctr = (int[]) debugTables[6];

        // c0 to c3 form the running 128-bit block; it is never reset, so each block is encrypted
        // from the previous output.
        int c0 = n ^ ctr[0];
        int c1 = n ^ ctr[1];
        int c2 = n ^ ctr[2];
        int c3 = n ^ ctr[3];
        int t0, t1, t2, t3, rKeyOffset;

        // Works on a copy of the characters; XOR is its own inverse, so for a given n the same
        // call both encodes and decodes, and an empty string skips the loop and comes back empty.
        char[] chars = secret.toCharArray();
        for (int i = 0, l = chars.length; i < l; i++) {
            // Each block yields eight 16-bit keystream values, so a new block is made at i = 0, 8,
            // 16 and so on.
            if ((i % 8) == 0) {
                // Initial whitening with round-key words 0-3.
                c0 ^= rKeyWords[0];
                c1 ^= rKeyWords[1];
                c2 ^= rKeyWords[2];
                c3 ^= rKeyWords[3];
                rKeyOffset = 4;
                // Each pass does two full rounds, c into t and t back into c, using 8 round-key
                // words; offsets 4 to 35 give 8 rounds in four passes.
                while (rKeyOffset < 36) {
                    // Each output word combines byte 0 of one column with bytes 1, 2 and 3 of the
                    // next three, which folds ShiftRows into the table lookups; >>> 24 needs no
                    // mask as it always yields 0-255.
                    t0 = T1[(c0) & 0xff] ^ T2[(c1 >> 8) & 0xff] ^ T3[(c2 >> 16) & 0xff] ^ T4[(c3 >>> 24)] ^ rKeyWords[rKeyOffset++];
                    t1 = T1[(c1) & 0xff] ^ T2[(c2 >> 8) & 0xff] ^ T3[(c3 >> 16) & 0xff] ^ T4[(c0 >>> 24)] ^ rKeyWords[rKeyOffset++];
                    t2 = T1[(c2) & 0xff] ^ T2[(c3 >> 8) & 0xff] ^ T3[(c0 >> 16) & 0xff] ^ T4[(c1 >>> 24)] ^ rKeyWords[rKeyOffset++];
                    t3 = T1[(c3) & 0xff] ^ T2[(c0 >> 8) & 0xff] ^ T3[(c1 >> 16) & 0xff] ^ T4[(c2 >>> 24)] ^ rKeyWords[rKeyOffset++];
                    c0 = T1[(t0) & 0xff] ^ T2[(t1 >> 8) & 0xff] ^ T3[(t2 >> 16) & 0xff] ^ T4[(t3 >>> 24)] ^ rKeyWords[rKeyOffset++];
                    c1 = T1[(t1) & 0xff] ^ T2[(t2 >> 8) & 0xff] ^ T3[(t3 >> 16) & 0xff] ^ T4[(t0 >>> 24)] ^ rKeyWords[rKeyOffset++];
                    c2 = T1[(t2) & 0xff] ^ T2[(t3 >> 8) & 0xff] ^ T3[(t0 >> 16) & 0xff] ^ T4[(t1 >>> 24)] ^ rKeyWords[rKeyOffset++];
                    c3 = T1[(t3) & 0xff] ^ T2[(t0 >> 8) & 0xff] ^ T3[(t1 >> 16) & 0xff] ^ T4[(t2 >>> 24)] ^ rKeyWords[rKeyOffset++];
                }
                // Ninth round, using offsets 36-39.
                t0 = T1[(c0) & 0xff] ^ T2[(c1 >> 8) & 0xff] ^ T3[(c2 >> 16) & 0xff] ^ T4[(c3 >>> 24)] ^ rKeyWords[rKeyOffset++];
                t1 = T1[(c1) & 0xff] ^ T2[(c2 >> 8) & 0xff] ^ T3[(c3 >> 16) & 0xff] ^ T4[(c0 >>> 24)] ^ rKeyWords[rKeyOffset++];
                t2 = T1[(c2) & 0xff] ^ T2[(c3 >> 8) & 0xff] ^ T3[(c0 >> 16) & 0xff] ^ T4[(c1 >>> 24)] ^ rKeyWords[rKeyOffset++];
                t3 = T1[(c3) & 0xff] ^ T2[(c0 >> 8) & 0xff] ^ T3[(c1 >> 16) & 0xff] ^ T4[(c2 >>> 24)] ^ rKeyWords[rKeyOffset++];
                // Final round uses the S-box alone, without MixColumns, with offsets 40-43, ending
                // at 44, the length of the round keys; the top byte needs no mask because of the
                // shift by 24.
                c0 = (sbox[(t0) & 0xff] & 0xFF) ^ (sbox[(t1 >> 8) & 0xff] & 0xFF) << 8 ^ (sbox[(t2 >> 16) & 0xff] & 0xFF) << 16 ^ (sbox[(t3 >>> 24)]) << 24 ^ rKeyWords[rKeyOffset++];
                c1 = (sbox[(t1) & 0xff] & 0xFF) ^ (sbox[(t2 >> 8) & 0xff] & 0xFF) << 8 ^ (sbox[(t3 >> 16) & 0xff] & 0xFF) << 16 ^ (sbox[(t0 >>> 24)]) << 24 ^ rKeyWords[rKeyOffset++];
                c2 = (sbox[(t2) & 0xff] & 0xFF) ^ (sbox[(t3 >> 8) & 0xff] & 0xFF) << 8 ^ (sbox[(t0 >> 16) & 0xff] & 0xFF) << 16 ^ (sbox[(t1 >>> 24)]) << 24 ^ rKeyWords[rKeyOffset++];
                c3 = (sbox[(t3) & 0xff] & 0xFF) ^ (sbox[(t0 >> 8) & 0xff] & 0xFF) << 8 ^ (sbox[(t1 >> 16) & 0xff] & 0xFF) << 16 ^ (sbox[(t2 >>> 24)]) << 24 ^ rKeyWords[rKeyOffset++];
            }
            // Even positions take the high 16 bits of a block word and odd positions the low 16
            // bits, which the char cast keeps; e.g. i = 10 gives case 2, the high half of c1 from
            // the second block.
            switch (i % 8) {
                case 1: chars[i] = (char) (c0 ^ chars[i]); break;
                case 2: chars[i] = (char) (c1 >> 16 ^ chars[i]); break;
                case 3: chars[i] = (char) (c1 ^ chars[i]); break;
                case 4: chars[i] = (char) (c2 >> 16 ^ chars[i]); break;
                case 5: chars[i] = (char) (c2 ^ chars[i]); break;
                case 6: chars[i] = (char) (c3 >> 16 ^  chars[i]); break;
                case 7: chars[i] = (char) (c3 ^ chars[i]); break;
                case 0: chars[i] = (char) (c0 >> 16 ^  chars[i]); break;
            }
        }
        return new String(chars);
    }


    // ---------------------------------- STRING DECRYPTION, SECOND KEY SET -------------------------------------
    static private Object[] configTables;
    /**
     * Same right rotation as rotateRight, kept for this second table set.
     */
    static private final int rotateRightBy (int value, int d) { return value >>> d | value << -d; }
    /**
     * Same per-byte S-box substitution as substituteWord, used by this set's key schedule.
     */
    static private final int substituteWordFromTable (byte sbox[], int word) {
        int fallback = sbox[14] << 16;
        try {
            int w0 = sbox[(word)&0xFF] &0xFF, w1 = sbox[(word >>  8)&0xFF] &0xFF, w2 = sbox[(word >> 16)&0xFF] &0xFF, w3 = (sbox[(word >> 24)&0xFF]);
            return ((w0 << 0) | (w1 << 8) | (w2 << 16) | (w3 << 24));
        } catch (Exception e) { try { return sbox[word & 0x7F] >> 8; } catch (Exception e2) { return fallback; }}
    }
    /**
     * Builds configTables the same way initDebugTables builds debugTables; only the start block
     * words and the frame hash sought later differ, so the two decoders give different keystreams.
     */
    static private final void initConfigTables () {
        final int SBOX_LENGTH = 256, T_COLUMNS = SBOX_LENGTH;
        int[] sbox = new int[SBOX_LENGTH];
        byte[] sboxAsBytes = new byte[SBOX_LENGTH];
        int[] t1 = new int[T_COLUMNS];
        int[] t2 = new int[T_COLUMNS];
        int[] t3 = new int[T_COLUMNS];
        int[] t4 = new int[T_COLUMNS];
        int[] rc = new int[30];
        //Used 2^8 = 256 as field size.
        int rconValue = 1;
        //Creation of rcon
        for (int i=0; i<rc.length; i++){
            rc[i] = rconValue;
            rconValue = (rconValue << 1) ^ ((rconValue >>> 7) * 0x11b);
        }
        //powers of the generator 3, used to build the sbox
        int fieldValue = 1;
        for (int i = 0 ; i < 256 ; i++){
            sbox[i] = fieldValue;
            // Same powers of 3 as in the first set: 1, 3, 5, 15, ...
            fieldValue ^= (fieldValue << 1) ^ ((fieldValue >>> 7) * 0x11b);
        }
        // First box is always 0x63
        sboxAsBytes[0] = (byte) 0x63;
        // Creation of the rest of the sbox values
        for (int i = 0; i < 255; i++) {
            int inv = sbox[255 - i];
            inv = inv | inv << 8;
            Integer transformed = inv ^ (inv >> 4 ^ inv >> 5 ^ inv >> 6 ^ inv >> 7) ^ 0x63;
            sboxAsBytes[sbox[i]] = (byte) transformed.intValue();
        }
        //Precomputation tables of the sbox.
        for ( int i = 0 ; i < SBOX_LENGTH ; i++){
            int s = sboxAsBytes[i] & 0xFF;
            int s2 = s << 1 ^ ((s >>> 7) * 0x11B);
            int fullWord = (s ^ s2) << 24 | s << 16 | s << 8 | s2;
            fullWord = (int)(fullWord & 0xffffffffL);
            t1[i] = fullWord;
            t2[i] = (fullWord << 8 ) | (fullWord >>> -8);
            t3[i] = (fullWord << 16) | (fullWord >>> -16);
            t4[i] = (fullWord << 24) | (fullWord >>> -24);
        }
        byte[] keyBytes = new byte[16];
        int[] keyWords;
        // placeholder key bytes
        keyBytes[0] = (byte) 0x00;
        keyBytes[1] = (byte) 0x00;
        keyBytes[2] = (byte) 0x00;
        keyBytes[3] = (byte) 0x00;
        keyBytes[4] = (byte) 0x00;
        keyBytes[5] = (byte) 0x00;
        keyBytes[6] = (byte) 0x00;
        keyBytes[7] = (byte) 0x00;
        keyBytes[8] = (byte) 0x00;
        keyBytes[9] = (byte) 0x00;
        keyBytes[10] = (byte) 0x00;
        keyBytes[11] = (byte) 0x00;
        keyBytes[12] = (byte) 0x00;
        keyBytes[13] = (byte) 0x00;
        keyBytes[14] = (byte) 0x00;
        keyBytes[15] = (byte) 0x00;
        keyWords = new int[4];
        //conver the byte key to words
        int i = 0;
        for (int j = 0; i < 16; i += 4, j++) {
            keyWords[j & 3] = (int) ((keyBytes[i] & 0xff) |
                    (keyBytes[i + 1] & 0xff) << 8 |
                    (keyBytes[i + 2] & 0xff) << 16 |
                    (keyBytes[i + 3]) << 24);
        }
        // Now we have to key schedule the keyWords (this doesn't change per block)
        final int keyWordCount = keyBytes.length / 4;
        final int NB = 4;
        final int NR = keyWordCount + 6;
        // Again 10 rounds and 44 round-key words; decryptConfigValue reads offsets 0 to 43.
        final int ROUND_KEY_COUNT = (NR + 1) * NB;

        // Creation of Round Key
        int[] roundKeys = new int[ROUND_KEY_COUNT];
        int t;
        //copy the first words
        for (  t = 0; t < keyWordCount ; t++){
            roundKeys[(t >> 2) * NB + (t & 3)] = keyWords[t];
        }
        int rCount = keyWordCount;
        while( t < ROUND_KEY_COUNT){
            int temp = roundKeys[((t - 1) >> 2) * NB + ((t - 1) & 3)];
            //Every rNK, the first byte of temp is replaced by RC[r]
            if (t % rCount == 0){
                // Every fourth word, as in the first set; rc[0] to rc[9] are read.
                temp = substituteWordFromTable(sboxAsBytes, rotateRightBy(temp, 8)) ^ rc[t / rCount - 1];
            } else if ( (rCount > 6) && (t % rCount == 4) ){
                //For 32-byte keys, when t % rCount == 4
                temp = substituteWordFromTable(sboxAsBytes, temp);
            }
            roundKeys[(t >> 2) * NB + (t & 3)] = roundKeys[((t - rCount) >> 2) * NB + ((t - rCount) & 3)] ^ temp;
            t++;
        }
        // Same slot layout as debugTables; slot 7 is filled by findConfigFrame.
        configTables = new Object[8];
        configTables[0] = sboxAsBytes;    // sbox
        configTables[1] = t1;            // t1
        configTables[2] = t2;            // t2
        configTables[3] = t3;            // t3
        configTables[4] = t4;            // t4
        configTables[5] = roundKeys;     // roundKeys
        configTables[6] = new int[] { 1333250599, 669156909, -556659168, 120582451 };    // start block words
        // Must follow the array creation because findConfigFrame writes slot 7.
        findConfigFrame();
    }
    // Stores in slot 7 the index of the stack frame whose class and method name hash matches.
    static private final void findConfigFrame () {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            // Looks for a different hash than findDebugFrame, so the two sets can store different
            // frame indices.
            int length = stackTrace.length, expectedHash = -1792738980;
            for (int x=1;x<length;x++) {
                StringBuilder cls = new StringBuilder();
                try { cls.append(stackTrace[x].getClassName()).append(stackTrace[x].getMethodName()); }
                catch (Exception e) { configTables[7] = 4; }
                finally { if (cls.toString().hashCode() == expectedHash) { configTables[7] = x; return; } }
            }
        } catch (Exception e) {
            // Falls back to index 3, as in the first set.
            configTables[7] = 3;
        }
    }
    // XORs the characters with an AES-128 keystream (OFB); the start block is the stored
    // words mixed with the hash of the stack frame found by findConfigFrame.
    static final String decryptConfigValue (String secret) {
        // Builds only configTables; debugTables is untouched, so each decoder initialises on its
        // own first call.
        if (configTables == null) { initConfigTables(); }
        StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
        // Hash of the frame at this set's stored index, XORed into the start words below.
        int n = (stacktrace[(int)configTables[7]].getClassName() + stacktrace[(int)configTables[7]].getMethodName()).hashCode();
        int[] T1 = (int[]) configTables[1];
        int[] T2 = (int[]) configTables[2];
        int[] T3 = (int[]) configTables[3];
        int[] T4 = (int[]) configTables[4];
        byte[] sbox = (byte[]) configTables[0];
        int[] rKeyWords = (int[]) configTables[5];

        int[] ctr = (int[]) configTables[6];

        int c0 = n ^ ctr[0];
        int c1 = n ^ ctr[1];
        int c2 = n ^ ctr[2];
        int c3 = n ^ ctr[3];
        int t0, t1, t2, t3, rKeyOffset;

        char[] chars = secret.toCharArray();
        // Same loop as decryptDebugValue: one block per 8 characters, each encrypted from the
        // previous output.
        for (int i = 0, l = chars.length; i < l; i++) {
            if ((i % 8) == 0) {
                c0 ^= rKeyWords[0];
                c1 ^= rKeyWords[1];
                c2 ^= rKeyWords[2];
                c3 ^= rKeyWords[3];
                rKeyOffset = 4;
                // Eight rounds in four passes, then round nine and the S-box-only final round,
                // using all 44 words.
                while (rKeyOffset < 36) {
                    t0 = T1[(c0) & 0xff] ^ T2[(c1 >> 8) & 0xff] ^ T3[(c2 >> 16) & 0xff] ^ T4[(c3 >>> 24)] ^ rKeyWords[rKeyOffset++];
                    t1 = T1[(c1) & 0xff] ^ T2[(c2 >> 8) & 0xff] ^ T3[(c3 >> 16) & 0xff] ^ T4[(c0 >>> 24)] ^ rKeyWords[rKeyOffset++];
                    t2 = T1[(c2) & 0xff] ^ T2[(c3 >> 8) & 0xff] ^ T3[(c0 >> 16) & 0xff] ^ T4[(c1 >>> 24)] ^ rKeyWords[rKeyOffset++];
                    t3 = T1[(c3) & 0xff] ^ T2[(c0 >> 8) & 0xff] ^ T3[(c1 >> 16) & 0xff] ^ T4[(c2 >>> 24)] ^ rKeyWords[rKeyOffset++];
                    c0 = T1[(t0) & 0xff] ^ T2[(t1 >> 8) & 0xff] ^ T3[(t2 >> 16) & 0xff] ^ T4[(t3 >>> 24)] ^ rKeyWords[rKeyOffset++];
                    c1 = T1[(t1) & 0xff] ^ T2[(t2 >> 8) & 0xff] ^ T3[(t3 >> 16) & 0xff] ^ T4[(t0 >>> 24)] ^ rKeyWords[rKeyOffset++];
                    c2 = T1[(t2) & 0xff] ^ T2[(t3 >> 8) & 0xff] ^ T3[(t0 >> 16) & 0xff] ^ T4[(t1 >>> 24)] ^ rKeyWords[rKeyOffset++];
                    c3 = T1[(t3) & 0xff] ^ T2[(t0 >> 8) & 0xff] ^ T3[(t1 >> 16) & 0xff] ^ T4[(t2 >>> 24)] ^ rKeyWords[rKeyOffset++];
                }
                t0 = T1[(c0) & 0xff] ^ T2[(c1 >> 8) & 0xff] ^ T3[(c2 >> 16) & 0xff] ^ T4[(c3 >>> 24)] ^ rKeyWords[rKeyOffset++];
                t1 = T1[(c1) & 0xff] ^ T2[(c2 >> 8) & 0xff] ^ T3[(c3 >> 16) & 0xff] ^ T4[(c0 >>> 24)] ^ rKeyWords[rKeyOffset++];
                t2 = T1[(c2) & 0xff] ^ T2[(c3 >> 8) & 0xff] ^ T3[(c0 >> 16) & 0xff] ^ T4[(c1 >>> 24)] ^ rKeyWords[rKeyOffset++];
                t3 = T1[(c3) & 0xff] ^ T2[(c0 >> 8) & 0xff] ^ T3[(c1 >> 16) & 0xff] ^ T4[(c2 >>> 24)] ^ rKeyWords[rKeyOffset++];
                c0 = (sbox[(t0) & 0xff] & 0xFF) ^ (sbox[(t1 >> 8) & 0xff] & 0xFF) << 8 ^ (sbox[(t2 >> 16) & 0xff] & 0xFF) << 16 ^ (sbox[(t3 >>> 24)]) << 24 ^ rKeyWords[rKeyOffset++];
                c1 = (sbox[(t1) & 0xff] & 0xFF) ^ (sbox[(t2 >> 8) & 0xff] & 0xFF) << 8 ^ (sbox[(t3 >> 16) & 0xff] & 0xFF) << 16 ^ (sbox[(t0 >>> 24)]) << 24 ^ rKeyWords[rKeyOffset++];
                c2 = (sbox[(t2) & 0xff] & 0xFF) ^ (sbox[(t3 >> 8) & 0xff] & 0xFF) << 8 ^ (sbox[(t0 >> 16) & 0xff] & 0xFF) << 16 ^ (sbox[(t1 >>> 24)]) << 24 ^ rKeyWords[rKeyOffset++];
                c3 = (sbox[(t3) & 0xff] & 0xFF) ^ (sbox[(t0 >> 8) & 0xff] & 0xFF) << 8 ^ (sbox[(t1 >> 16) & 0xff] & 0xFF) << 16 ^ (sbox[(t2 >>> 24)]) << 24 ^ rKeyWords[rKeyOffset++];
            }
            // Same mapping: even positions take the high 16 bits, odd the low; e.g. i = 7 uses the
            // low half of c3.
            switch (i % 8) {
                case 1: chars[i] = (char) (c0 ^ chars[i]); break;
                case 2: chars[i] = (char) (c1 >> 16 ^ chars[i]); break;
                case 3: chars[i] = (char) (c1 ^ chars[i]); break;
                case 4: chars[i] = (char) (c2 >> 16 ^ chars[i]); break;
                case 5: chars[i] = (char) (c2 ^ chars[i]); break;
                case 6: chars[i] = (char) (c3 >> 16 ^  chars[i]); break;
                case 7: chars[i] = (char) (c3 ^ chars[i]); break;
                case 0: chars[i] = (char) (c0 >> 16 ^  chars[i]); break;
            }
        }
        return new String(chars);
    }
}
