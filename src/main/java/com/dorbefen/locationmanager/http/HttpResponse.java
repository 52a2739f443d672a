/*
 * Holds an HTTP status code and response body and reports whether the status counts as success.
 * The class also carries two self-contained string transforms, `_access$100` and `isBusy`, each
 * backed by its own lazily built static state array (`keys` or `tagKeys`). On first use, each
 * transform builds AES-128 lookup tables and a round-key schedule. It then walks the call stack to
 * record the depth at which its caller's frame will appear. Every call XORs the input characters
 * with an output-feedback keystream whose starting block comes from the calling class and method
 * name. Because the step is a plain XOR, a second call from the same caller on the result restores
 * the input.
 */
package com.dorbefen.locationmanager.http;

import java.net.HttpURLConnection;

public class HttpResponse {
    /**
     * Starts at 0, but the constructor always overwrites it with the given status.
     */
    public int     status       = 0;
    /**
     * The constructor never stores null here: a null body leaves this empty string in place.
     */
    public String  responseText = "";

    public HttpResponse(int status, String responseText) {
        this.status = status;
        if (responseText != null) {
            this.responseText = responseText;
        }
    }
    /**
     * True only for 200, 201 and 204; any other code, including other 2xx codes such as 202, gives
     * false. The result is a boxed Boolean that is never null.
     */
    public Boolean isSuccess() {
        return ((this.status == HttpURLConnection.HTTP_OK) || (this.status == HttpURLConnection.HTTP_CREATED) || (this.status == HttpURLConnection.HTTP_NO_CONTENT));
    }

    /**
     * String cipher state used by {@link #_access$100(String)}:
     * [0] S-box, [1..4] round tables, [5] expanded key, [6] nonce, [7] stack depth of the keying frame.
     */
    private static Object[] keys;
    /** Same layout as {@link #keys}, used by {@link #isBusy(String)}. */
    private static Object[] tagKeys;

    /**
     * Java masks int shift counts to their low five bits, so `-distance` acts as `32 - distance`
     * and this is a true 32-bit rotation; for example, `0x11223344` rotated by 8 gives
     * `0x44112233`.
     */
    private static final int rotateRight(int value, int distance) {
        return value >>> distance | value << -distance;
    }

    /**
     * Substitutes each of the four bytes of `word` through `sbox`, low byte first. The top byte is
     * read sign-extended, but the shift by 24 leaves only its eight bits. Each index is masked
     * into 0..255, so with a 256-entry table the first return is the one taken.
     */
    private static final int subWord(byte[] sbox, int word) {
        int fallback = sbox[14] << 16;
        try {
            return sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16
                    | sbox[word >> 24 & 0xff] << 24;
        } catch (Exception e) {
            try {
                return sbox[word & 0x7f] >> 8;
            } catch (Exception e1) {
                return fallback;
            }
        }
    }

    // Builds the AES tables and key schedule for _access$100.
    private static final void initKeys() {
        // Each step multiplies `value` by 3 in GF(2^8) (`value ^ 2*value`, reduced by the AES
        // polynomial 283). This makes `powers[i]` equal 3^i, cycling with period 255.
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        int value = 1;
        for (int i = 0; i < 256; i++) {
            powers[i] = value;
            value ^= value << 1 ^ (value >>> 7) * 283;
        }
        // Zero has no multiplicative inverse and the next loop only reaches nonzero elements, so
        // its S-box entry, 0x63, is set directly.
        sbox[0] = 99;
        for (int i = 0; i < 255; i++) {
            // `powers[255 - i]` is the inverse of `powers[i]` because 3^255 = 1. Duplicating the
            // byte into `doubled` turns the right shifts into left rotations for the affine step.
            // For i = 0, `doubled` is 0x101; XORing in 0x1E and 0x63 leaves low byte 0x7C, so
            // `sbox[1]` is 0x7C.
            int inverse = powers[255 - i];
            int doubled = inverse | inverse << 8;
            sbox[powers[i]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
        }
        // Packs the MixColumns column (2s, s, s, 3s) into one word, with 2s in the low byte and 3s
        // in the top byte. `table1` to `table3` are byte rotations of `table0`, so each round
        // output word needs just four lookups. The `* 283` term clears bit 8; for example, s =
        // 0x80 gives s2 = 0x1B.
        for (int i = 0; i < 256; i++) {
            int s = sbox[i] & 0xff;
            int s2 = s << 1 ^ (s >>> 7) * 283;
            int word = (s ^ s2) << 24 ^ s << 16 ^ s << 8 ^ s2;
            table0[i] = word;
            table1[i] = word << 8 | word >>> 24;
            table2[i] = word << 16 | word >>> 16;
            table3[i] = word << 24 | word >>> 8;
        }
        // The constants run 1, 2, 4, ... 0x80, 0x1B, 0x36. Only indexes 0..9 are read by the
        // 4-word schedule below.
        int rcon = 1;
        for (int i = 0; i < 30; i++) {
            roundConstants[i] = rcon;
            rcon = rcon << 1 ^ (rcon >>> 7) * 283;
        }
        // Cipher key
        byte[] key = new byte[] {
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
        // Four key words give 10 rounds and (10 + 1) * 4 = 44 round-key words.
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        // Packs the 16 key bytes into four little-endian words, with the byte at `offset` lowest.
        for (int i = 0, offset = 0; offset < 16; i++, offset += 4) {
            roundKeys[i] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8 | (key[offset + 2] & 0xff) << 16
                    | key[offset + 3] << 24;
        }
        // Each word is the word four back XOR the previous word; every fourth word first gets
        // rotate, substitute and round constant. With `keyWords` fixed at 4, the `keyWords > 6`
        // branch is never taken, and `i / keyWords - 1` runs 0..9.
        for (int i = keyWords; i < (rounds + 1) * 4; i++) {
            int temp = roundKeys[i - 1];
            if (i % keyWords == 0) {
                // With little-endian packing, rotating right by 8 moves the low byte to the top,
                // which is the AES RotWord step on this layout.
                temp = subWord(sbox, rotateRight(temp, 8)) ^ roundConstants[i / keyWords - 1];
            } else if (keyWords > 6 && i % keyWords == 4) {
                temp = subWord(sbox, temp);
            }
            roundKeys[i] = roundKeys[i - keyWords] ^ temp;
        }
        // Slot 7 is filled by findKeysCallerIndex and must be set before _access$100 reads it as an Integer.
        keys = new Object[] { sbox, table0, table1, table2, table3, roundKeys,
                new int[] { 1797747322, 1821248087, 408702048, -1743937678 }, null };
        // Must run from inside `initKeys`, so that the frame being searched for is on the stack.
        findKeysCallerIndex();
    }

    // Records the stack depth of the frame whose class and method name hash to the expected value.
    private static final void findKeysCallerIndex() {
        // If reading the stack throws, slot 7 falls back to 3.
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            // Frame 0 is skipped; the first frame whose concatenated class and method name hashes
            // to the literal's hash wins.
            for (int i = 1; i < stackTrace.length; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(stackTrace[i].getClassName()).append(stackTrace[i].getMethodName());
                } catch (Exception e) {
                    keys[7] = 4;
                }
                // The stack is searched for the one frame whose class name plus method name has
                // this hash, and its index is stored in keys[7].
                if (builder.toString().hashCode() == "com.dorbefen.locationmanager.http.HttpResponseinitKeys".hashCode()) {
                    // Both this method and `_access$100` call `getStackTrace` directly, so their
                    // stacks share the same prefix. Here `initKeys` sits one frame below this
                    // method. In `_access$100`, that same index lands one frame below
                    // `_access$100`, which is its caller's frame.
                    keys[7] = i;
                    return;
                }
            }
        } catch (Exception e) {
            keys[7] = 3;
        }
    }

    // Decrypts a string with AES-128 in OFB mode, keyed on the class and method name at the recorded stack depth.
    static final String _access$100(String s) {
        // State is built once, on the first call, and reused by every later call.
        if (keys == null) {
            initKeys();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // If no frame matched during setup, slot 7 is still null and this unboxing throws a
        // NullPointerException.
        int callerIndex = (Integer) keys[7];
        // The caller's class name and method name are joined with no separator. The same input
        // from different methods therefore starts from different blocks and gives different
        // output.
        int hashCode = (stackTrace[callerIndex].getClassName() + stackTrace[callerIndex].getMethodName()).hashCode();
        int[] nonce = (int[]) keys[6];
        // One hash seeds all four words of the starting block, each XORed with a different word
        // from slot 6.
        int v0 = hashCode ^ nonce[0];
        int v1 = hashCode ^ nonce[1];
        int v2 = hashCode ^ nonce[2];
        int v3 = hashCode ^ nonce[3];
        int[] roundKeys = (int[]) keys[5];
        int[] table0 = (int[]) keys[1];
        int[] table1 = (int[]) keys[2];
        int[] table2 = (int[]) keys[3];
        int[] table3 = (int[]) keys[4];
        byte[] sbox = (byte[]) keys[0];

        // A null `s` throws here. An empty string skips the loop and returns an empty string.
        char[] charArray = s.toCharArray();
        for (int base = 0, length = charArray.length; base < length; base++) {
            // A 128-bit block feeds eight 16-bit characters, so a fresh block is made at indexes
            // 0, 8, 16 and so on. Each new block is the encryption of the previous one, which is
            // output-feedback chaining.
            if ((base % 8) == 0) {
                // Initial key addition with round-key words 0..3.
                int t0 = v0 ^ roundKeys[0];
                int t1 = v1 ^ roundKeys[1];
                int t2 = v2 ^ roundKeys[2];
                int t3 = v3 ^ roundKeys[3];
                int round;
                // Runs with `round` at 4, 12, 20 and 28, doing two full rounds per pass: eight
                // rounds using words 4..35. It exits with `round` at 36.
                for (round = 4; round < 36; round += 8) {
                    int u0 = table0[t0 & 255] ^ table1[(t1 >> 8) & 255] ^ table2[(t2 >> 16) & 255] ^ table3[t3 >>> 24] ^ roundKeys[round];
                    int u1 = table0[t1 & 255] ^ table1[(t2 >> 8) & 255] ^ table2[(t3 >> 16) & 255] ^ table3[t0 >>> 24] ^ roundKeys[round + 1];
                    int u2 = table0[t2 & 255] ^ table1[(t3 >> 8) & 255] ^ table2[(t0 >> 16) & 255] ^ table3[t1 >>> 24] ^ roundKeys[round + 2];
                    int u3 = table0[t3 & 255] ^ table1[(t0 >> 8) & 255] ^ table2[(t1 >> 16) & 255] ^ table3[t2 >>> 24] ^ roundKeys[round + 3];
                    t0 = table0[u0 & 255] ^ table1[(u1 >> 8) & 255] ^ table2[(u2 >> 16) & 255] ^ table3[u3 >>> 24] ^ roundKeys[round + 4];
                    t1 = table0[u1 & 255] ^ table1[(u2 >> 8) & 255] ^ table2[(u3 >> 16) & 255] ^ table3[u0 >>> 24] ^ roundKeys[round + 5];
                    t2 = table0[u2 & 255] ^ table1[(u3 >> 8) & 255] ^ table2[(u0 >> 16) & 255] ^ table3[u1 >>> 24] ^ roundKeys[round + 6];
                    t3 = table0[u3 & 255] ^ table1[(u0 >> 8) & 255] ^ table2[(u1 >> 16) & 255] ^ table3[u2 >>> 24] ^ roundKeys[round + 7];
                }
                // The ninth full round, using words 36..39.
                int u0 = table0[t0 & 255] ^ table1[(t1 >> 8) & 255] ^ table2[(t2 >> 16) & 255] ^ table3[t3 >>> 24] ^ roundKeys[round];
                int u1 = table0[t1 & 255] ^ table1[(t2 >> 8) & 255] ^ table2[(t3 >> 16) & 255] ^ table3[t0 >>> 24] ^ roundKeys[round + 1];
                int u2 = table0[t2 & 255] ^ table1[(t3 >> 8) & 255] ^ table2[(t0 >> 16) & 255] ^ table3[t1 >>> 24] ^ roundKeys[round + 2];
                int u3 = table0[t3 & 255] ^ table1[(t0 >> 8) & 255] ^ table2[(t1 >> 16) & 255] ^ table3[t2 >>> 24] ^ roundKeys[round + 3];
                // The last round has no MixColumns: it uses bare S-box bytes and words 40..43. The
                // top byte needs no mask because shifting by 24 drops its sign bits.
                v0 = (sbox[u0 & 255] & 255) ^ ((sbox[(u1 >> 8) & 255] & 255) << 8) ^ ((sbox[(u2 >> 16) & 255] & 255) << 16) ^ (sbox[u3 >>> 24] << 24) ^ roundKeys[round + 4];
                v1 = (sbox[u1 & 255] & 255) ^ ((sbox[(u2 >> 8) & 255] & 255) << 8) ^ ((sbox[(u3 >> 16) & 255] & 255) << 16) ^ (sbox[u0 >>> 24] << 24) ^ roundKeys[round + 5];
                v2 = (sbox[u2 & 255] & 255) ^ ((sbox[(u3 >> 8) & 255] & 255) << 8) ^ ((sbox[(u0 >> 16) & 255] & 255) << 16) ^ (sbox[u1 >>> 24] << 24) ^ roundKeys[round + 6];
                v3 = (sbox[u3 & 255] & 255) ^ ((sbox[(u0 >> 8) & 255] & 255) << 8) ^ ((sbox[(u1 >> 16) & 255] & 255) << 16) ^ (sbox[u2 >>> 24] << 24) ^ roundKeys[round + 7];
            }
            // Even offsets in the block take the high 16 bits of a word, and odd offsets take the
            // low 16 bits. The `(char)` cast keeps only 16 bits of the XOR. For example, index 9
            // gives 9 % 8 = 1, the low half of `v0` in the second block.
            switch (base % 8) {
                case 0:
                    charArray[base] = (char)(charArray[base] ^ (v0 >> 16));
                    break;
                case 1:
                    charArray[base] = (char)(charArray[base] ^ v0);
                    break;
                case 2:
                    charArray[base] = (char)(charArray[base] ^ (v1 >> 16));
                    break;
                case 3:
                    charArray[base] = (char)(charArray[base] ^ v1);
                    break;
                case 4:
                    charArray[base] = (char)(charArray[base] ^ (v2 >> 16));
                    break;
                case 5:
                    charArray[base] = (char)(charArray[base] ^ v2);
                    break;
                case 6:
                    charArray[base] = (char)(charArray[base] ^ (v3 >> 16));
                    break;
                case 7:
                    charArray[base] = (char)(charArray[base] ^ v3);
                    break;
                // Unreachable, since `base` is never negative and `base % 8` is always 0..7.
                default:
                    break;
            }
        }
        // The input string is left unchanged; the result is a new string built from the modified
        // copy.
        return new String(charArray);
    }

    /**
     * Same rotation as `rotateRight`; used only by the `tagKeys` key schedule.
     */
    private static final int rotateRightTag(int value, int distance) {
        return value >>> distance | value << -distance;
    }

    /**
     * Same substitution as `subWord`; used only by `initTagKeys`.
     */
    private static final int subWordTag(byte[] sbox, int word) {
        int fallback = sbox[14] << 16;
        try {
            return sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16
                    | sbox[word >> 24 & 0xff] << 24;
        } catch (Exception e) {
            try {
                return sbox[word & 0x7f] >> 8;
            } catch (Exception e1) {
                return fallback;
            }
        }
    }

    // Builds the AES tables and key schedule for isBusy.
    private static final void initTagKeys() {
        // Same construction as `initKeys`, stored in `tagKeys` instead. The fields differ only in
        // the words in slot 6 and in the frame name searched for.
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        int value = 1;
        for (int i = 0; i < 256; i++) {
            powers[i] = value;
            value ^= value << 1 ^ (value >>> 7) * 283;
        }
        sbox[0] = 99;
        for (int i = 0; i < 255; i++) {
            int inverse = powers[255 - i];
            int doubled = inverse | inverse << 8;
            sbox[powers[i]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
        }
        for (int i = 0; i < 256; i++) {
            int s = sbox[i] & 0xff;
            int s2 = s << 1 ^ (s >>> 7) * 283;
            int word = (s ^ s2) << 24 ^ s << 16 ^ s << 8 ^ s2;
            table0[i] = word;
            table1[i] = word << 8 | word >>> 24;
            table2[i] = word << 16 | word >>> 16;
            table3[i] = word << 24 | word >>> 8;
        }
        int rcon = 1;
        for (int i = 0; i < 30; i++) {
            roundConstants[i] = rcon;
            rcon = rcon << 1 ^ (rcon >>> 7) * 283;
        }
        // Cipher key
        byte[] key = new byte[] {
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        for (int i = 0, offset = 0; offset < 16; i++, offset += 4) {
            roundKeys[i] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8 | (key[offset + 2] & 0xff) << 16
                    | key[offset + 3] << 24;
        }
        for (int i = keyWords; i < (rounds + 1) * 4; i++) {
            int temp = roundKeys[i - 1];
            if (i % keyWords == 0) {
                temp = subWordTag(sbox, rotateRightTag(temp, 8)) ^ roundConstants[i / keyWords - 1];
            } else if (keyWords > 6 && i % keyWords == 4) {
                temp = subWordTag(sbox, temp);
            }
            roundKeys[i] = roundKeys[i - keyWords] ^ temp;
        }
        // Slot 7 is filled by findTagKeysCallerIndex and must be set before isBusy reads it.
        tagKeys = new Object[] { sbox, table0, table1, table2, table3, roundKeys,
                new int[] { 456132239, -727350473, 1499225161, 781003704 }, null };
        // Must run from inside `initTagKeys`, so that its frame is on the stack for the search.
        findTagKeysCallerIndex();
    }

    // Records the stack depth of the frame whose class and method name hash to the expected value.
    private static final void findTagKeysCallerIndex() {
        // If reading the stack throws, slot 7 falls back to 3.
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            for (int i = 1; i < stackTrace.length; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(stackTrace[i].getClassName()).append(stackTrace[i].getMethodName());
                } catch (Exception e) {
                    tagKeys[7] = 4;
                }
                // The stack is searched for the one frame whose name hash matches, and its index
                // is stored in tagKeys[7].
                if (builder.toString().hashCode() == "com.dorbefen.locationmanager.http.HttpResponseinitTagKeys".hashCode()) {
                    // As in `findKeysCallerIndex`, this index later lands on the caller of
                    // `isBusy`, one frame below `isBusy` itself.
                    tagKeys[7] = i;
                    return;
                }
            }
        } catch (Exception e) {
            tagKeys[7] = 3;
        }
    }

    // Decrypts a string with AES-128 in OFB mode, keyed on the class and method name at the recorded stack depth.
    static final String isBusy(String s) {
        // Has its own lazy setup; building `tagKeys` never touches `keys`, and the reverse holds
        // too.
        if (tagKeys == null) {
            initTagKeys();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // A null slot 7 from a failed frame search makes this unboxing throw.
        int callerIndex = (Integer) tagKeys[7];
        int hashCode = (stackTrace[callerIndex].getClassName() + stackTrace[callerIndex].getMethodName()).hashCode();
        int[] nonce = (int[]) tagKeys[6];
        // The slot-6 words differ from those in `keys`, so for the same caller and input this
        // gives output different from `_access$100`.
        int v0 = hashCode ^ nonce[0];
        int v1 = hashCode ^ nonce[1];
        int v2 = hashCode ^ nonce[2];
        int v3 = hashCode ^ nonce[3];
        int[] roundKeys = (int[]) tagKeys[5];
        int[] table0 = (int[]) tagKeys[1];
        int[] table1 = (int[]) tagKeys[2];
        int[] table2 = (int[]) tagKeys[3];
        int[] table3 = (int[]) tagKeys[4];
        byte[] sbox = (byte[]) tagKeys[0];

        // Null input throws here, and empty input returns empty.
        char[] charArray = s.toCharArray();
        for (int base = 0, length = charArray.length; base < length; base++) {
            // New output-feedback block every eight characters, chained from the previous block.
            if ((base % 8) == 0) {
                int t0 = v0 ^ roundKeys[0];
                int t1 = v1 ^ roundKeys[1];
                int t2 = v2 ^ roundKeys[2];
                int t3 = v3 ^ roundKeys[3];
                int round;
                // Eight rounds over words 4..35, followed by a ninth full round and the final
                // round without MixColumns.
                for (round = 4; round < 36; round += 8) {
                    int u0 = table0[t0 & 255] ^ table1[(t1 >> 8) & 255] ^ table2[(t2 >> 16) & 255] ^ table3[t3 >>> 24] ^ roundKeys[round];
                    int u1 = table0[t1 & 255] ^ table1[(t2 >> 8) & 255] ^ table2[(t3 >> 16) & 255] ^ table3[t0 >>> 24] ^ roundKeys[round + 1];
                    int u2 = table0[t2 & 255] ^ table1[(t3 >> 8) & 255] ^ table2[(t0 >> 16) & 255] ^ table3[t1 >>> 24] ^ roundKeys[round + 2];
                    int u3 = table0[t3 & 255] ^ table1[(t0 >> 8) & 255] ^ table2[(t1 >> 16) & 255] ^ table3[t2 >>> 24] ^ roundKeys[round + 3];
                    t0 = table0[u0 & 255] ^ table1[(u1 >> 8) & 255] ^ table2[(u2 >> 16) & 255] ^ table3[u3 >>> 24] ^ roundKeys[round + 4];
                    t1 = table0[u1 & 255] ^ table1[(u2 >> 8) & 255] ^ table2[(u3 >> 16) & 255] ^ table3[u0 >>> 24] ^ roundKeys[round + 5];
                    t2 = table0[u2 & 255] ^ table1[(u3 >> 8) & 255] ^ table2[(u0 >> 16) & 255] ^ table3[u1 >>> 24] ^ roundKeys[round + 6];
                    t3 = table0[u3 & 255] ^ table1[(u0 >> 8) & 255] ^ table2[(u1 >> 16) & 255] ^ table3[u2 >>> 24] ^ roundKeys[round + 7];
                }
                int u0 = table0[t0 & 255] ^ table1[(t1 >> 8) & 255] ^ table2[(t2 >> 16) & 255] ^ table3[t3 >>> 24] ^ roundKeys[round];
                int u1 = table0[t1 & 255] ^ table1[(t2 >> 8) & 255] ^ table2[(t3 >> 16) & 255] ^ table3[t0 >>> 24] ^ roundKeys[round + 1];
                int u2 = table0[t2 & 255] ^ table1[(t3 >> 8) & 255] ^ table2[(t0 >> 16) & 255] ^ table3[t1 >>> 24] ^ roundKeys[round + 2];
                int u3 = table0[t3 & 255] ^ table1[(t0 >> 8) & 255] ^ table2[(t1 >> 16) & 255] ^ table3[t2 >>> 24] ^ roundKeys[round + 3];
                v0 = (sbox[u0 & 255] & 255) ^ ((sbox[(u1 >> 8) & 255] & 255) << 8) ^ ((sbox[(u2 >> 16) & 255] & 255) << 16) ^ (sbox[u3 >>> 24] << 24) ^ roundKeys[round + 4];
                v1 = (sbox[u1 & 255] & 255) ^ ((sbox[(u2 >> 8) & 255] & 255) << 8) ^ ((sbox[(u3 >> 16) & 255] & 255) << 16) ^ (sbox[u0 >>> 24] << 24) ^ roundKeys[round + 5];
                v2 = (sbox[u2 & 255] & 255) ^ ((sbox[(u3 >> 8) & 255] & 255) << 8) ^ ((sbox[(u0 >> 16) & 255] & 255) << 16) ^ (sbox[u1 >>> 24] << 24) ^ roundKeys[round + 6];
                v3 = (sbox[u3 & 255] & 255) ^ ((sbox[(u0 >> 8) & 255] & 255) << 8) ^ ((sbox[(u1 >> 16) & 255] & 255) << 16) ^ (sbox[u2 >>> 24] << 24) ^ roundKeys[round + 7];
            }
            // Same mapping as in `_access$100`: even offsets take the high half and odd offsets
            // the low half. Repeating the call from the same caller restores the input.
            switch (base % 8) {
                case 0:
                    charArray[base] = (char)(charArray[base] ^ (v0 >> 16));
                    break;
                case 1:
                    charArray[base] = (char)(charArray[base] ^ v0);
                    break;
                case 2:
                    charArray[base] = (char)(charArray[base] ^ (v1 >> 16));
                    break;
                case 3:
                    charArray[base] = (char)(charArray[base] ^ v1);
                    break;
                case 4:
                    charArray[base] = (char)(charArray[base] ^ (v2 >> 16));
                    break;
                case 5:
                    charArray[base] = (char)(charArray[base] ^ v2);
                    break;
                case 6:
                    charArray[base] = (char)(charArray[base] ^ (v3 >> 16));
                    break;
                case 7:
                    charArray[base] = (char)(charArray[base] ^ v3);
                    break;
                default:
                    break;
            }
        }
        // Returns a new string; `s` itself is not modified.
        return new String(charArray);
    }
}
