/*
 * Holds one stored record: a row id, a uuid, a timestamp and the record's JSON parsed into an
 * org.json object or array. It forwards unlock and destroy requests for itself to the LocationDAO
 * it was built with. The constructor's error texts come from decipherWithTablesA and
 * decipherWithTablesB, two copies of one routine. On first use, each builds AES-128 tables and a
 * key schedule into its own static Object array. It then XORs the given text with a keystream that
 * depends on the calling method's class and method name. Slot 7 of each array holds a stack depth
 * written by the matching find-caller method, and that depth is how the decipher routine finds its
 * caller.
 */
package com.dorbefen.locationmanager.data;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationModel {

    /**
     * Row id supplied by the caller of the constructor; it stays null unless one is passed.
     */
    public Integer id = null;
    /**
     * Holds a JSONObject when the text starts with '{' and a JSONArray when it starts with '['. It
     * stays null if parsing fails, so readers must check its runtime type.
     */
    public Object json = null;
    private String uuid;
    private String timestamp;
    /**
     * Set by destroy before the DAO call, so it reads true even when that call returns false.
     */
    public boolean destroyed = false;
    private LocationDAO dao = null;

    /**
     * Only JSONException is caught. A zero-length json string makes charAt(0) throw
     * StringIndexOutOfBoundsException, and a null one throws NullPointerException; both reach the
     * caller.
     */
    public LocationModel(LocationDAO dao, Integer id, String uuid, String timestamp, String json) {
        this.dao = dao;
        this.id = id;
        this.uuid = uuid;
        this.timestamp = timestamp;
        try {
            char firstChar = json.charAt(0);
            if (firstChar == '{') {
                this.json = new JSONObject(json);
            } else if (firstChar == '[') {
                this.json = new JSONArray(json);
            } else {
                // Text that opens with neither bracket goes through the same catch as a parse
                // error, which leaves json null.
                throw new JSONException(decipherWithTablesA(decipherWithTablesB("")));
            }
        } catch (JSONException e) {
            // Both decipher calls derive their keystream from the calling method, here this
            // constructor. Moving them into another method or class would change the text they
            // produce.
            TSLog.logger.error(TSLog.error(decipherWithTablesA(decipherWithTablesB("")) + e.getMessage()));
            e.printStackTrace();
        }
    }

    public Boolean unlock() {
        return dao.unlock(this);
    }

    public Boolean destroy() {
        destroyed = true;
        // Returns whatever the DAO reports for this instance.
        return dao.destroy(this);
    }

    public Integer getId() {
        return id;
    }

    public Object getJson() {
        // Callers receive the same instance held in the field.
        return json;
    }

    public String getUUID() {
        return uuid;
    }

    public String getTimestamp() {
        return timestamp;
    }

    /**
     * Rotates right by the given number of bits. Java masks the shift count -rotations to 32 -
     * rotations, so with 8 the word 0xAABBCCDD becomes 0xDDAABBCC.
     */
    private static final int rotateWordRight(int word, int rotations) {
        int overflowDetection = word + rotations >> 24;
        int result;
        if (0 == 0) {
            result = (word >>> rotations) | (word << (-rotations));
        } else {
            result = word + overflowDetection;
        }
        return result;
    }

    /**
     * Replaces each of the four bytes with its S-box entry. The top byte needs no & 255 because <<
     * 24 pushes its sign bits out of the int.
     */
    private static final int substituteWord(byte[] sBox, int word) {
        int result = sBox[14] << 16;
        try {
            result = (sBox[word & 255] & 255)
                    | ((sBox[(word >> 8) & 255] & 255) << 8)
                    | ((sBox[(word >> 16) & 255] & 255) << 16)
                    | (sBox[(word >> 24) & 255] << 24);
            return result;
        } catch (Exception e) {
        }
        try {
            return sBox[word & 127] >> 8;
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * Filled once by initTablesA: slot 0 is the S-box, 1 to 4 the T tables, 5 the key schedule, 6
     * the IV words and 7 the caller stack depth.
     */
    private static Object[] cipherTablesA;

    // Builds the AES tables and key schedule; findCallerIndex looks this method up by the hash of its name
    private static final void initTablesA() {
        // expTable[i] is 3^i in GF(2^8). Each step XORs power with its doubling, and the 0x11b
        // reduction keeps it below 256, giving 1, 3, 5, 15, 17 and so on.
        int power = 1;
        int[] expTable = new int[256];
        for (int i = 0; i < 256; i++) {
            expTable[i] = power;
            power ^= power << 1 ^ (power >>> 7) * 0x11b;
        }
        byte[] sBox = new byte[256];
        // Zero has no inverse, so its entry is set directly and the loop covers the other 255
        // values.
        sBox[0] = 0x63;
        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        int[] rcon = new int[30];
        try {
            for (int i = 0; i < 255; i++) {
                // expTable[255 - i] is the inverse of expTable[i] because 3^255 = 1. Copying it
                // into a second byte lets the right shifts act as byte rotations for the affine
                // step. For i = 0: inv = 1, log = 0x101, mixed = 0x11f, and 0x11f ^ 0x63 leaves
                // the low byte 0x7c, stored at sBox[1].
                int inv = expTable[255 - i];
                int log = inv | (inv << 8);
                int mixed = log ^ (log >> 4) ^ (log >> 5) ^ (log >> 6) ^ (log >> 7);
                sBox[expTable[i]] = (byte) (mixed ^ 0x63);
            }
            for (int i = 0; i < 256; i++) {
                // t is 2·v, and the word packs the bytes 2v, v, v and 3v from low to high, one
                // MixColumns column for this S-box output. t1 to t3 are its left rotations by 8,
                // 16 and 24 bits, so a round indexes all four tables with one byte each.
                int v = sBox[i] & 0xff;
                int t = (v << 1) ^ ((v >>> 7) * 0x11b);
                int word = ((v ^ t) << 24) ^ (v << 16) ^ (v << 8) ^ t;
                word &= 0xffffffff;
                t0[i] = word;
                t1[i] = (word << 8) | (word >>> (32 - 8));
                t2[i] = (word << 16) | (word >>> (32 - 16));
                t3[i] = (word << 24) | (word >>> (32 - 24));
            }
            // Round constants are successive doublings: 1, 2, 4, …, 0x80, 0x1b, 0x36. Key
            // expansion reads only the first ten.
            int rconVal = 1;
            for (int i = 0; i < rcon.length; i++) {
                rcon[i] = rconVal;
                rconVal = (rconVal << 1) ^ ((rconVal >>> 7) * 0x11b);
            }
        } catch (Exception e) {
        }
        // placeholder key bytes
        byte[] key = new byte[16];
        // Nk = 4 words gives AES-128 with Nr = 10 rounds, so the schedule holds (10 + 1) * 4 = 44
        // words.
        int Nk = 4;
        int Nr = 6 + Nk;
        int[] keySchedule = new int[(Nr + 1) * 4];
        int kIdx = 0;
        // Packs the key bytes four at a time, least significant first. The index (kIdx >> 2) * 4 +
        // (kIdx & 3) is simply kIdx.
        for (int i = 0; i < 16;) {
            keySchedule[(kIdx >> 2) * 4 + (kIdx & 3)] =
                    (key[i & 0xff] & 0xff)
                    | ((key[(i + 1) & 0xff] & 0xff) << 8)
                    | ((key[(i + 2) & 0xff] & 0xff) << 16)
                    | (key[(i + 3) & 0xff] << 24);
            kIdx++;
            i += 4;
        }
        // Every fourth word mixes in a rotated, substituted copy of the previous word XORed with
        // rcon[i / 4 - 1], so i = 4 uses rcon[0] = 1 and i = 40 uses rcon[9] = 0x36. The Nk > 6
        // branch never runs with Nk = 4.
        for (int i = Nk; i < ((Nr + 1) << 2); i++) {
            int t = keySchedule[((i - 1) >> 2) * 4 + ((i - 1) & 3)];
            if (i % Nk == 0) {
                t = substituteWord(sBox, rotateWordRight(t, 8)) ^ rcon[i / Nk - 1];
            } else if (Nk > 6 && i % Nk == 4) {
                t = substituteWord(sBox, t);
            }
            keySchedule[(i >> 2) * 4 + (i & 3)] = keySchedule[((i - Nk) >> 2) * 4 + ((i - Nk) & 3)] ^ t;
        }
        // Each of these words is XORed with the caller hash to form the first cipher input in
        // decipherWithTablesA.
        int[] iv = {1585810407, -1542834578, -495121633, 1278080149};

        cipherTablesA = new Object[8];
        cipherTablesA[0] = sBox;
        cipherTablesA[1] = t0;
        cipherTablesA[2] = t1;
        cipherTablesA[3] = t2;
        cipherTablesA[4] = t3;
        cipherTablesA[5] = keySchedule;
        cipherTablesA[6] = iv;
        // Runs after the array is allocated, since it writes slot 7.
        findCallerIndex();
    }

    // Stores the stack depth of initTablesA's frame; at that depth the decipher method sees its caller
    private static final void findCallerIndex() {
        try {
            // Walks frames from index 1 and compares each frame's class-plus-method string, by
            // hash, with this class's initTablesA.
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            int depth = stack.length;
            for (int i = 1; i < depth; i++) {
                StringBuilder frame = new StringBuilder();
                try {
                    frame = frame.append(stack[i].getClassName())
                            .append(stack[i].getMethodName());
                } catch (Exception e) {
                    cipherTablesA[7] = 4;
                } finally {
                    if (frame.toString().hashCode() == "com.dorbefen.locationmanager.data.LocationModelinitTablesA".hashCode()) {
                        cipherTablesA[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            cipherTablesA[7] = 3;
        }
    }

    // XORs the text with an AES keystream seeded by the calling method's class and name
    static final String decipherWithTablesA(String ciphertext) {
        if (cipherTablesA == null) {
            initTablesA();
        }

        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // Hash of the calling frame's class name plus method name. Calls from different methods
        // yield different keystreams for the same input.
        int hash = (stack[(int) cipherTablesA[7]].getClassName() + stack[(int) cipherTablesA[7]].getMethodName()).hashCode();

        int[] iv = (int[]) cipherTablesA[6];
        // The same hash goes into all four state words, so the IV words alone make them differ.
        int s0 = hash ^ iv[0];
        int s1 = hash ^ iv[1];
        int s2 = hash ^ iv[2];
        int s3 = hash ^ iv[3];

        int[] ks = (int[]) cipherTablesA[5];
        int[] t0 = (int[]) cipherTablesA[1];
        int[] t1 = (int[]) cipherTablesA[2];
        int[] t2 = (int[]) cipherTablesA[3];
        int[] t3 = (int[]) cipherTablesA[4];
        byte[] sBox = (byte[]) cipherTablesA[0];
        char[] buf = ciphertext.toCharArray();

        int keyGroupSize = 8;
        try {
            // Works in output-feedback fashion. Every eight characters, the state s0..s3 is
            // encrypted once, and the result is both the keystream and the next state. Each
            // 128-bit block covers eight 16-bit chars, so a 10-char text uses two blocks. Because
            // the text is only XORed, a second call from the same method restores the input.
            for (int i = 0, len = buf.length; i < len; i++) {
                if (i % keyGroupSize == 0) {
                    // Initial AddRoundKey with key words 0 to 3.
                    int a = s0 ^ ks[0];
                    int b = s1 ^ ks[1];
                    int c = s2 ^ ks[2];
                    int d = s3 ^ ks[3];
                    int ta, tb, tc, td;

                    int r;
                    // Each pass runs two T-table rounds, at r = 4, 12, 20 and 28, covering rounds
                    // 1 to 8 with key words 4 to 35. After the loop, r is 36.
                    for (r = 4; r < 36; r += 8) {
                        ta = t0[a & 255] ^ t1[(b >> 8) & 255] ^ t2[(c >> 16) & 255] ^ t3[d >>> 24] ^ ks[r];
                        tb = t0[b & 255] ^ t1[(c >> 8) & 255] ^ t2[(d >> 16) & 255] ^ t3[a >>> 24] ^ ks[r + 1];
                        tc = t0[c & 255] ^ t1[(d >> 8) & 255] ^ t2[(a >> 16) & 255] ^ t3[b >>> 24] ^ ks[r + 2];
                        td = t0[d & 255] ^ t1[(a >> 8) & 255] ^ t2[(b >> 16) & 255] ^ t3[c >>> 24] ^ ks[r + 3];

                        a = t0[ta & 255] ^ t1[(tb >> 8) & 255] ^ t2[(tc >> 16) & 255] ^ t3[td >>> 24] ^ ks[r + 4];
                        b = t0[tb & 255] ^ t1[(tc >> 8) & 255] ^ t2[(td >> 16) & 255] ^ t3[ta >>> 24] ^ ks[r + 5];
                        c = t0[tc & 255] ^ t1[(td >> 8) & 255] ^ t2[(ta >> 16) & 255] ^ t3[tb >>> 24] ^ ks[r + 6];
                        d = t0[td & 255] ^ t1[(ta >> 8) & 255] ^ t2[(tb >> 16) & 255] ^ t3[tc >>> 24] ^ ks[r + 7];
                    }

                    // Round 9, using key words 36 to 39.
                    ta = t0[a & 255] ^ t1[(b >> 8) & 255] ^ t2[(c >> 16) & 255] ^ t3[d >>> 24] ^ ks[r];
                    tb = t0[b & 255] ^ t1[(c >> 8) & 255] ^ t2[(d >> 16) & 255] ^ t3[a >>> 24] ^ ks[r + 1];
                    tc = t0[c & 255] ^ t1[(d >> 8) & 255] ^ t2[(a >> 16) & 255] ^ t3[b >>> 24] ^ ks[r + 2];
                    td = t0[d & 255] ^ t1[(a >> 8) & 255] ^ t2[(b >> 16) & 255] ^ t3[c >>> 24] ^ ks[r + 3];

                    // The final round uses the S-box alone, without MixColumns, and key words 40
                    // to 43. The top byte needs no mask because << 24 drops its sign bits.
                    s0 = (sBox[ta & 0xff] & 0xff) ^ ((sBox[(tb >> 8) & 0xff] & 0xff) << 8) ^ ((sBox[(tc >> 16) & 0xff] & 0xff) << 16) ^ (sBox[td >>> 24] << 24) ^ ks[r + 4];
                    s1 = (sBox[tb & 0xff] & 0xff) ^ ((sBox[(tc >> 8) & 0xff] & 0xff) << 8) ^ ((sBox[(td >> 16) & 0xff] & 0xff) << 16) ^ (sBox[ta >>> 24] << 24) ^ ks[r + 5];
                    s2 = (sBox[tc & 0xff] & 0xff) ^ ((sBox[(td >> 8) & 0xff] & 0xff) << 8) ^ ((sBox[(ta >> 16) & 0xff] & 0xff) << 16) ^ (sBox[tb >>> 24] << 24) ^ ks[r + 6];
                    s3 = (sBox[td & 0xff] & 0xff) ^ ((sBox[(ta >> 8) & 0xff] & 0xff) << 8) ^ ((sBox[(tb >> 16) & 0xff] & 0xff) << 16) ^ (sBox[tc >>> 24] << 24) ^ ks[r + 7];
                }
                // Even positions take the high 16 bits of a state word and odd positions the low
                // 16 bits, which the char cast keeps. For example, i = 5 uses the low half of s2,
                // and i = 9 the low half of the next block's s0.
                switch (i % keyGroupSize) {
                    case 0:
                        buf[i] = (char) (s0 >> 16 ^ buf[i]);
                        break;

                    case 1:
                        buf[i] = (char) (s0 ^ buf[i]);
                        break;

                    case 2:
                        buf[i] = (char) (s1 >> 16 ^ buf[i]);
                        break;

                    case 3:
                        buf[i] = (char) (s1 ^ buf[i]);
                        break;

                    case 4:
                        buf[i] = (char) (s2 >> 16 ^ buf[i]);
                        break;

                    case 5:
                        buf[i] = (char) (s2 ^ buf[i]);
                        break;

                    case 6:
                        buf[i] = (char) (s3 >> 16 ^ buf[i]);
                        break;

                    case 7:
                        buf[i] = (char) (s3 ^ buf[i]);
                        break;

                    default:
                        break;
                }
            }
        } catch (Exception e) {
        }
        // Characters past the last full block still use that partial block's keystream, so the
        // output length always equals the input length.
        return new String(buf);
    }

    /**
     * Same right rotation as rotateWordRight, used by initTablesB's key expansion.
     */
    private static final int rotateWordRightAlt(int word, int rotations) {
        int overflowDetection = word + rotations >> 24;
        int result;
        if (0 == 0) {
            result = (word >>> rotations) | (word << (-rotations));
        } else {
            result = word + overflowDetection;
        }
        return result;
    }

    /**
     * Same per-byte substitution as substituteWord, called only from initTablesB.
     */
    private static final int substituteWordAlt(byte[] sBox, int word) {
        int result = sBox[14] << 16;
        try {
            result = (sBox[word & 255] & 255)
                    | ((sBox[(word >> 8) & 255] & 255) << 8)
                    | ((sBox[(word >> 16) & 255] & 255) << 16)
                    | (sBox[(word >> 24) & 255] << 24);
            return result;
        } catch (Exception e) {
        }
        try {
            return sBox[word & 127] >> 8;
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * Same slot layout as cipherTablesA, filled by initTablesB and read only by
     * decipherWithTablesB.
     */
    private static Object[] cipherTablesB;

    // Builds the AES tables and key schedule; findCallerIndexB looks this method up by the hash of its name
    private static final void initTablesB() {
        // Repeats initTablesA's table, round-constant and key-schedule construction step for step.
        // Only the IV words and the array it fills differ.
        int power = 1;
        int[] expTable = new int[256];
        for (int i = 0; i < 256; i++) {
            expTable[i] = power;
            power ^= power << 1 ^ (power >>> 7) * 0x11b;
        }
        byte[] sBox = new byte[256];
        sBox[0] = 0x63;
        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        int[] rcon = new int[30];
        try {
            for (int i = 0; i < 255; i++) {
                int inv = expTable[255 - i];
                int log = inv | (inv << 8);
                int mixed = log ^ (log >> 4) ^ (log >> 5) ^ (log >> 6) ^ (log >> 7);
                sBox[expTable[i]] = (byte) (mixed ^ 0x63);
            }
            for (int i = 0; i < 256; i++) {
                int v = sBox[i] & 0xff;
                int t = (v << 1) ^ ((v >>> 7) * 0x11b);
                int word = ((v ^ t) << 24) ^ (v << 16) ^ (v << 8) ^ t;
                word &= 0xffffffff;
                t0[i] = word;
                t1[i] = (word << 8) | (word >>> (32 - 8));
                t2[i] = (word << 16) | (word >>> (32 - 16));
                t3[i] = (word << 24) | (word >>> (32 - 24));
            }
            int rconVal = 1;
            for (int i = 0; i < rcon.length; i++) {
                rcon[i] = rconVal;
                rconVal = (rconVal << 1) ^ ((rconVal >>> 7) * 0x11b);
            }
        } catch (Exception e) {
        }
        // placeholder key bytes
        byte[] key = new byte[16];
        int Nk = 4;
        int Nr = 6 + Nk;
        int[] keySchedule = new int[(Nr + 1) * 4];
        int kIdx = 0;
        for (int i = 0; i < 16;) {
            keySchedule[(kIdx >> 2) * 4 + (kIdx & 3)] =
                    (key[i & 0xff] & 0xff)
                    | ((key[(i + 1) & 0xff] & 0xff) << 8)
                    | ((key[(i + 2) & 0xff] & 0xff) << 16)
                    | (key[(i + 3) & 0xff] << 24);
            kIdx++;
            i += 4;
        }
        for (int i = Nk; i < ((Nr + 1) << 2); i++) {
            int t = keySchedule[((i - 1) >> 2) * 4 + ((i - 1) & 3)];
            if (i % Nk == 0) {
                t = substituteWordAlt(sBox, rotateWordRightAlt(t, 8)) ^ rcon[i / Nk - 1];
            } else if (Nk > 6 && i % Nk == 4) {
                t = substituteWordAlt(sBox, t);
            }
            keySchedule[(i >> 2) * 4 + (i & 3)] = keySchedule[((i - Nk) >> 2) * 4 + ((i - Nk) & 3)] ^ t;
        }
        // These differ from initTablesA's words, so the two routines give different keystreams
        // even for the same caller.
        int[] iv = {-208063914, -944192597, -450699952, 1804242956};

        cipherTablesB = new Object[8];
        cipherTablesB[0] = sBox;
        cipherTablesB[1] = t0;
        cipherTablesB[2] = t1;
        cipherTablesB[3] = t2;
        cipherTablesB[4] = t3;
        cipherTablesB[5] = keySchedule;
        cipherTablesB[6] = iv;
        // Runs after the array is allocated, because it stores the depth in slot 7.
        findCallerIndexB();
    }

    // Stores the stack depth of initTablesB's frame; at that depth the decipher method sees its caller
    private static final void findCallerIndexB() {
        try {
            // Same frame scan as findCallerIndex, matching initTablesB instead.
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            int depth = stack.length;
            for (int i = 1; i < depth; i++) {
                StringBuilder frame = new StringBuilder();
                try {
                    frame = frame.append(stack[i].getClassName())
                            .append(stack[i].getMethodName());
                } catch (Exception e) {
                    cipherTablesB[7] = 4;
                } finally {
                    if (frame.toString().hashCode() == "com.dorbefen.locationmanager.data.LocationModelinitTablesB".hashCode()) {
                        cipherTablesB[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            cipherTablesB[7] = 3;
        }
    }

    // XORs the text with an AES keystream seeded by the calling method's class and name
    static final String decipherWithTablesB(String ciphertext) {
        // Built independently of cipherTablesA; either routine can run first.
        if (cipherTablesB == null) {
            initTablesB();
        }

        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // Hash of the caller's class and method, read at the depth saved in slot 7.
        int hash = (stack[(int) cipherTablesB[7]].getClassName() + stack[(int) cipherTablesB[7]].getMethodName()).hashCode();

        int[] iv = (int[]) cipherTablesB[6];
        int s0 = hash ^ iv[0];
        int s1 = hash ^ iv[1];
        int s2 = hash ^ iv[2];
        int s3 = hash ^ iv[3];

        int[] ks = (int[]) cipherTablesB[5];
        int[] t0 = (int[]) cipherTablesB[1];
        int[] t1 = (int[]) cipherTablesB[2];
        int[] t2 = (int[]) cipherTablesB[3];
        int[] t3 = (int[]) cipherTablesB[4];
        byte[] sBox = (byte[]) cipherTablesB[0];
        char[] buf = ciphertext.toCharArray();

        int keyGroupSize = 8;
        try {
            // Same block loop as decipherWithTablesA, reading the tables and key schedule from
            // cipherTablesB.
            for (int i = 0, len = buf.length; i < len; i++) {
                if (i % keyGroupSize == 0) {
                    int a = s0 ^ ks[0];
                    int b = s1 ^ ks[1];
                    int c = s2 ^ ks[2];
                    int d = s3 ^ ks[3];
                    int ta, tb, tc, td;

                    int r;
                    for (r = 4; r < 36; r += 8) {
                        ta = t0[a & 255] ^ t1[(b >> 8) & 255] ^ t2[(c >> 16) & 255] ^ t3[d >>> 24] ^ ks[r];
                        tb = t0[b & 255] ^ t1[(c >> 8) & 255] ^ t2[(d >> 16) & 255] ^ t3[a >>> 24] ^ ks[r + 1];
                        tc = t0[c & 255] ^ t1[(d >> 8) & 255] ^ t2[(a >> 16) & 255] ^ t3[b >>> 24] ^ ks[r + 2];
                        td = t0[d & 255] ^ t1[(a >> 8) & 255] ^ t2[(b >> 16) & 255] ^ t3[c >>> 24] ^ ks[r + 3];

                        a = t0[ta & 255] ^ t1[(tb >> 8) & 255] ^ t2[(tc >> 16) & 255] ^ t3[td >>> 24] ^ ks[r + 4];
                        b = t0[tb & 255] ^ t1[(tc >> 8) & 255] ^ t2[(td >> 16) & 255] ^ t3[ta >>> 24] ^ ks[r + 5];
                        c = t0[tc & 255] ^ t1[(td >> 8) & 255] ^ t2[(ta >> 16) & 255] ^ t3[tb >>> 24] ^ ks[r + 6];
                        d = t0[td & 255] ^ t1[(ta >> 8) & 255] ^ t2[(tb >> 16) & 255] ^ t3[tc >>> 24] ^ ks[r + 7];
                    }

                    ta = t0[a & 255] ^ t1[(b >> 8) & 255] ^ t2[(c >> 16) & 255] ^ t3[d >>> 24] ^ ks[r];
                    tb = t0[b & 255] ^ t1[(c >> 8) & 255] ^ t2[(d >> 16) & 255] ^ t3[a >>> 24] ^ ks[r + 1];
                    tc = t0[c & 255] ^ t1[(d >> 8) & 255] ^ t2[(a >> 16) & 255] ^ t3[b >>> 24] ^ ks[r + 2];
                    td = t0[d & 255] ^ t1[(a >> 8) & 255] ^ t2[(b >> 16) & 255] ^ t3[c >>> 24] ^ ks[r + 3];

                    s0 = (sBox[ta & 0xff] & 0xff) ^ ((sBox[(tb >> 8) & 0xff] & 0xff) << 8) ^ ((sBox[(tc >> 16) & 0xff] & 0xff) << 16) ^ (sBox[td >>> 24] << 24) ^ ks[r + 4];
                    s1 = (sBox[tb & 0xff] & 0xff) ^ ((sBox[(tc >> 8) & 0xff] & 0xff) << 8) ^ ((sBox[(td >> 16) & 0xff] & 0xff) << 16) ^ (sBox[ta >>> 24] << 24) ^ ks[r + 5];
                    s2 = (sBox[tc & 0xff] & 0xff) ^ ((sBox[(td >> 8) & 0xff] & 0xff) << 8) ^ ((sBox[(ta >> 16) & 0xff] & 0xff) << 16) ^ (sBox[tb >>> 24] << 24) ^ ks[r + 6];
                    s3 = (sBox[td & 0xff] & 0xff) ^ ((sBox[(ta >> 8) & 0xff] & 0xff) << 8) ^ ((sBox[(tb >> 16) & 0xff] & 0xff) << 16) ^ (sBox[tc >>> 24] << 24) ^ ks[r + 7];
                }
                // Alternates the high and low halves of s0 to s3 across the eight positions of
                // each block.
                switch (i % keyGroupSize) {
                    case 0:
                        buf[i] = (char) (s0 >> 16 ^ buf[i]);
                        break;

                    case 1:
                        buf[i] = (char) (s0 ^ buf[i]);
                        break;

                    case 2:
                        buf[i] = (char) (s1 >> 16 ^ buf[i]);
                        break;

                    case 3:
                        buf[i] = (char) (s1 ^ buf[i]);
                        break;

                    case 4:
                        buf[i] = (char) (s2 >> 16 ^ buf[i]);
                        break;

                    case 5:
                        buf[i] = (char) (s2 ^ buf[i]);
                        break;

                    case 6:
                        buf[i] = (char) (s3 >> 16 ^ buf[i]);
                        break;

                    case 7:
                        buf[i] = (char) (s3 ^ buf[i]);
                        break;

                    default:
                        break;
                }
            }
        } catch (Exception e) {
        }
        // The result has the same length as the input; XORing twice with the same caller's
        // keystream restores the original.
        return new String(buf);
    }

}
