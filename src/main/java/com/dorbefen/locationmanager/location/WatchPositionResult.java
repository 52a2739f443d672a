/*
 * Holds a Location for a position-watch result and also carries two independent string transforms.
 * Each transform XORs the characters of a string with a keystream made by a table-driven AES-128
 * block cipher run in output-feedback mode. On first use, each transform builds its S-box, round
 * tables and key schedule into one static Object array. It then scans the call stack for a frame
 * whose class-plus-method name hashes to a fixed key and stores that frame's index in the array's
 * last slot. On every call, the class and method at that stored index are hashed and mixed into a
 * fixed four-word IV, and the IV is encrypted repeatedly to yield 16 bytes per eight characters.
 * The Alt members repeat the first set with their own constants and state.
 */
package com.dorbefen.locationmanager.location;

import android.location.Location;

public class WatchPositionResult {

    private Location location;

    public WatchPositionResult(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return this.location;
    }

    /**
     * Java masks the shift count to five bits, so x << -n is x << (32 - n) for 0 < n < 32; with n
     * = 8 the low byte moves to the top. With words packed little-endian, a right rotation by 8 is
     * the AES RotWord step.
     */
    private static final int rotateRight(int x, int n) {
        return (x >>> n) | (x << -n);
    }

    /**
     * Substitutes each of the four bytes of w separately (SubWord). The top byte is sign-extended
     * before the shift by 24, but every extended bit shifts out of the int.
     */
    private static final int substituteWord(byte[] sbox, int w) {
        try {
            return (sbox[w      & 0xff] & 0xff)
                | ((sbox[(w >> 8)  & 0xff] & 0xff) << 8)
                | ((sbox[(w >> 16) & 0xff] & 0xff) << 16)
                |  (sbox[(w >> 24) & 0xff]         << 24);
        } catch(Exception e) {
            try {
                return (sbox[w & 0x7f] >> 8);
            } catch (Exception e2) {
                return sbox[14] << 16;
            }
        }
    }

    /**
     * The array must be assigned to cipherTables before findCallerIndex runs, because that method
     * writes slot 7 of it.
     */
    private static final void initTables() {
        int[] s = new int[256];
        byte[] sBox = new byte[256];

        // Compute powers-of-generator table.
        for (int i = 0, g = 1; i < 256; ++i) {
            // s[i] holds 3^i in GF(2^8): g ^ (g << 1) is g times 3, and the 0x11b term clears bit
            // 8 when g >= 128. After 255 steps the sequence returns to 1, so s[255] = s[0] = 1.
            s[i] = g;
            g = g ^ (g << 1) ^ ((g >>> 7) * 0x11b); // Multiply by generator, reduced by the AES polynomial.
        }

        // Build sbox from the inverses in the power table.
        sBox[0] = 0x63;
        // Zero has no inverse, so it keeps the 0x63 set above. Because 3 generates the group,
        // every nonzero byte appears once among s[0..254], so this loop fills the other 255
        // entries.
        for (int i = 0; i < 255; ++i) {
            // Since s[i] * s[255 - i] = 3^255 = 1; for i = 0 this reads s[255] = 1, the inverse of
            // 1.
            int a = s[255 - i]; // Inverse of s[i].

            // Duplicate the byte so the shifts below act as rotations.
            a |= a << 8;

            // Affine transformation.
            a ^= (a >> 4)
                    ^ (a >> 5)
                    ^ (a >> 6)
                    ^ (a >> 7);

            // The byte cast keeps only the low eight bits; on the doubled byte, shifts right by 4
            // through 7 act as left rotations by 4 through 1.
            sBox[s[i]] = (byte) (a ^ 0x63);
        }

        int[] T1 = new int[256];
        int[] T2 = new int[256];
        int[] T3 = new int[256];
        int[] T4 = new int[256];
        int[] rCoef = new int[30];

        // Each i2 packs the MixColumns column (2S, S, S, 3S) with 2S in the low byte, matching the
        // little-endian state words. T2, T3 and T4 are that word rotated left by 8, 16 and 24, so
        // one lookup per byte covers each row position.
        for (int i = 0; i < 256; ++i) {
            // Get byte.
            int v = sBox[i] & 0xff;
            // Multiply by 2 in GF(2^8).
            int v1 = (v << 1) ^ ((v >>> 7) * 0x11B);
            // Combine into one column of the round table.
            int i2 = (v ^ v1) << 24 | (v << 16) | (v << 8) | v1;

            // Set output/table.
            T1[i] = i2 & 0xFFFFFFFF;
            T2[i] = i2 << 8 | (i2 >>> 24);
            T3[i] = i2 << 16 | (i2 >>> 16);
            T4[i] = i2 << 24 | (i2 >>> 8);
        }

        // rCoef[i] is 2^i in GF(2^8): 1, 2, 4 up to 0x80, then 0x1b after reduction. The key
        // schedule reads indices 0 to 9 only.
        for (int i = 0, v = 1; i < 30; ++i) {
            rCoef[i] = v;
            v = (v << 1) ^ ((v >>> 7) * 0x11b);
        }

        // The sixteen bytes written in the finally block are the cipher key; finally runs however
        // the try ends.
        byte[] keyIn_trim_block = new byte[16];
        {
            int i = 0;
            try {
            } catch (Exception e) {
            } finally {
                keyIn_trim_block[i++] = (byte) 0x00;
                keyIn_trim_block[i++] = (byte) 0x00;
                keyIn_trim_block[i++] = (byte) 0x00;
                keyIn_trim_block[i++] = (byte) 0x00;
                keyIn_trim_block[i++] = (byte) 0x00;
                keyIn_trim_block[i++] = (byte) 0x00;
                keyIn_trim_block[i++] = (byte) 0x00;
                keyIn_trim_block[i++] = (byte) 0x00;
                keyIn_trim_block[i++] = (byte) 0x00;
                keyIn_trim_block[i++] = (byte) 0x00;
                keyIn_trim_block[i++] = (byte) 0x00;
                keyIn_trim_block[i++] = (byte) 0x00;
                keyIn_trim_block[i++] = (byte) 0x00;
                keyIn_trim_block[i++] = (byte) 0x00;
                keyIn_trim_block[i++] = (byte) 0x00;
                keyIn_trim_block[i++] = (byte) 0x00;
            }
        }
        // Key.
        int lengthWords = 4;
        // Four key words and ten rounds give 44 schedule words, the AES-128 layout that decrypt
        // indexes up to W[43].
        int rounds = 10;

        // W
        int[] W = new int[4 * (rounds + 1)];

        // Packs each group of four key bytes little-endian, first byte lowest, so W shares byte
        // order with the state and the T tables.
        for (int i = 0, j = 0; i < (lengthWords); i++, j += 4) {
            W[i] = keyIn_trim_block[j] & 0xff
                    | ((keyIn_trim_block[j + 1] & 0xff) << 8)
                    | ((keyIn_trim_block[j + 2] & 0xff) << 16)
                    |  (keyIn_trim_block[j + 3] << 24);
        }

        // Expand the key into the remainder of the schedule...
        for (int i = lengthWords; i < (4 * (rounds + 1)); ++i) {
            // ((i - 1) >> 2) * 4 + ((i - 1) & 3) equals i - 1, so temp is the previous word; the
            // store below likewise writes W[i] from W[i - 4].
            int temp = W[((i - 1) >> 2) * 4 + ((i - 1) & 3)];

            if ((i % lengthWords) == 0) {
                // Every fourth word is rotated, substituted and XORed with a round constant; i = 4
                // uses rCoef[0] = 1, and i = 40 uses rCoef[9].
                temp = substituteWord(sBox, rotateRight(temp, 8)) ^ rCoef[(i / lengthWords) - 1];
            } else if ((lengthWords > 6) && ((i % lengthWords) == 4)) {
                temp = substituteWord(sBox, temp);
            }
            W[(i >> 2) * 4 + (i & 3)] = W[((i - lengthWords) >> 2) * 4 + ((i - lengthWords) & 3)] ^ temp;
        }

        // decrypt XORs each of these words with the caller hash into locals and never writes this
        // array back.
        int[] IV = new int[] { -1654304435, -135016181, 643889676, -1593403013 };

        // Slot layout read by decrypt: 0 is the S-box, 1 to 4 the round tables, 5 the key
        // schedule, 6 the IV, and 7 the stack index set by findCallerIndex.
        cipherTables = new Object[] { sBox, T1, T2, T3, T4, W, IV, null };

        findCallerIndex();
    }

    // Stores the index of the stack frame whose class and method name hash to the key.
    private static void findCallerIndex() {
        try {
            // The index is measured on this stack, which includes the findCallerIndex and
            // initTables frames.
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();

            int key = -1660127013;

            // Starts at index 1 and returns at the first match; if nothing matches and nothing
            // throws, slot 7 stays null. If a name getter throws, slot 7 becomes 4, the check in
            // finally still runs on the empty names, and the scan goes on; a failure outside the
            // inner block stores 3.
            for (int i = 1, l = stack.length; i < l; ++i) {
                String className = "";
                String methodName = "";

                try {
                    className = "" + stack[i].getClassName();
                    methodName = "" + stack[i].getMethodName();
                } catch (Exception e) {
                    cipherTables[7] = 4;
                } finally {
                    String combinedName = className + methodName;

                    if (combinedName.hashCode() == key) {
                        cipherTables[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            cipherTables[7] = 3;
        }
    }


    /**
     * Null until the first decrypt call; after that it is never reassigned, so the tables and the
     * stack index found on that first call serve all later calls.
     */
    private static Object[] cipherTables;

    /**
     * XOR is its own inverse, so running this again on its output from the same call context
     * restores the input. An empty string returns at once without producing a block.
     */
    static final String decrypt(String value) {
        if (cipherTables == null) {
            initTables();
        }

        // The stored index is applied to decrypt's own stack, which lacks the two frames present
        // when the index was found, so it selects a frame further up the call chain. That frame's
        // name hash seeds all four IV words, so the output depends on who calls decrypt.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        String combinedName = stack[(int)((int) cipherTables[7])].getClassName() + stack[(int)((int) cipherTables[7])].getMethodName();
        int iv = combinedName.hashCode();
        int[] IV = (int[]) cipherTables[6];

        int iv0 = iv ^ IV[0];
        int iv1 = iv ^ IV[1];
        int iv2 = iv ^ IV[2];
        int iv3 = iv ^ IV[3];

        int [] W  = (int[]) cipherTables[5];
        int [] T1 = (int[]) cipherTables[1];
        int [] T2 = (int[]) cipherTables[2];
        int [] T3 = (int[]) cipherTables[3];
        int [] T4 = (int[]) cipherTables[4];
        byte[] sBox = (byte[]) cipherTables[0];

        int a;
        int b;
        int c;
        int d;
        int e;
        int i;
        int j;
        int k;

        // toCharArray returns a fresh copy, so value itself is not changed.
        char[] in = value.toCharArray();
        int length = in.length;

        for (int i0 = 0; i0 < length; ++i0) {
            // One 128-bit block covers eight chars at 16 bits each, so a block is produced at i0 =
            // 0, 8, 16 and so on; a 10-char string produces two blocks.
            if ((i0 % (4*2)) == 0) {
                // The initial AddRoundKey uses W[0..3]; after it, the state alternates between a
                // to d and iv0 to iv3.
                a = iv0 ^ W[0];
                b = iv1 ^ W[1];
                c = iv2 ^ W[2];
                d = iv3 ^ W[3];

                // Rounds
                for (i = 4; i < 36; i += 8) {
                    // Each pass runs two rounds: first with W[i..i+3] into iv0 to iv3, then with
                    // W[i+4..i+7] back into a to d. Passes at i = 4, 12, 20 and 28 make eight
                    // rounds and leave i = 36.
                    k = W[i];
                    j = W[i + 1];
                    e = W[i + 2];
                    iv = W[i + 3];

                    // >>> on the top byte keeps the index within 0 to 255, where >> would go
                    // negative for words with the high bit set.
                    iv0 = T1[a & 255] ^ T2[(b >> 8)  & 255] ^ T3[(c >> 16) & 255] ^ T4[d >>> 24] ^ k;
                    iv1 = T1[b & 255] ^ T2[(c >> 8)  & 255] ^ T3[(d >> 16) & 255] ^ T4[a >>> 24] ^ j;
                    iv2 = T1[c & 255] ^ T2[(d >> 8)  & 255] ^ T3[(a >> 16) & 255] ^ T4[b >>> 24] ^ e;
                    iv3 = T1[d & 255] ^ T2[(a >> 8)  & 255] ^ T3[(b >> 16) & 255] ^ T4[c >>> 24] ^ iv;
                    a   = T1[iv0 & 255] ^ T2[(iv1 >> 8)  & 255] ^ T3[(iv2 >> 16) & 255] ^ T4[iv3 >>> 24] ^ W[i + 4];
                    b   = T1[iv1 & 255] ^ T2[(iv2 >> 8)  & 255] ^ T3[(iv3 >> 16) & 255] ^ T4[iv0 >>> 24] ^ W[i + 5];
                    c   = T1[iv2 & 255] ^ T2[(iv3 >> 8)  & 255] ^ T3[(iv0 >> 16) & 255] ^ T4[iv1 >>> 24] ^ W[i + 6];
                    d   = T1[iv3 & 255] ^ T2[(iv0 >> 8)  & 255] ^ T3[(iv1 >> 16) & 255] ^ T4[iv2 >>> 24] ^ W[i + 7];
                }

                // Last Round
                k  = W[i];
                j  = W[i + 1];
                e  = W[i + 2];
                iv = W[i + 3];

                // This is the ninth round, using W[36..39]. The final round below uses only the
                // S-box and W[40..43] without MixColumns, for ten rounds in all.
                iv0 = T1[a & 255] ^ T2[(b >> 8)  & 255] ^ T3[(c >> 16) & 255] ^ T4[d >>> 24] ^ k;
                iv1 = T1[b & 255] ^ T2[(c >> 8)  & 255] ^ T3[(d >> 16) & 255] ^ T4[a >>> 24] ^ j;
                iv2 = T1[c & 255] ^ T2[(d >> 8)  & 255] ^ T3[(a >> 16) & 255] ^ T4[b >>> 24] ^ e;
                iv3 = T1[d & 255] ^ T2[(a >> 8)  & 255] ^ T3[(b >> 16) & 255] ^ T4[c >>> 24] ^ iv;

                // Col->Row
                a = (sBox[iv0 & 255] & 255) ^ ((sBox[(iv1 >> 8)  & 255] & 255) << 8) ^ ((sBox[(iv2 >> 16) & 255] & 255) << 16) ^ ((byte)sBox[iv3 >>> 24] << 24) ^ W[i + 4];
                b = (sBox[iv1 & 255] & 255) ^ ((sBox[(iv2 >> 8)  & 255] & 255) << 8) ^ ((sBox[(iv3 >> 16) & 255] & 255) << 16) ^ ((byte)sBox[iv0 >>> 24] << 24) ^ W[i + 5];
                c = (sBox[iv2 & 255] & 255) ^ ((sBox[(iv3 >> 8)  & 255] & 255) << 8) ^ ((sBox[(iv0 >> 16) & 255] & 255) << 16) ^ ((byte)sBox[iv1 >>> 24] << 24) ^ W[i + 6];
                d = (sBox[iv3 & 255] & 255) ^ ((sBox[(iv0 >> 8)  & 255] & 255) << 8) ^ ((sBox[(iv1 >> 16) & 255] & 255) << 16) ^ ((byte)sBox[iv2 >>> 24] << 24) ^ W[i + 7];

                // The new block becomes the next IV, so each block encrypts the one before it.
                iv0 = a;
                iv1 = b;
                iv2 = c;
                iv3 = d;
            }

            // An even case takes the high 16 bits of word i0 % 8 / 2, and an odd case takes the
            // low 16 bits through the char cast. For example, i0 = 13 is case 5, which XORs with
            // the low half of iv2 from the block made at i0 = 8.
            switch(i0 % 8) {
                case 0: in[i0] = (char) (in[i0] ^ (iv0 >> 16)); break;
                case 1: in[i0] = (char) (in[i0] ^ iv0); break;
                case 2: in[i0] = (char) (in[i0] ^ (iv1 >> 16)); break;
                case 3: in[i0] = (char) (in[i0] ^ iv1); break;
                case 4: in[i0] = (char) (in[i0] ^ (iv2 >> 16)); break;
                case 5: in[i0] = (char) (in[i0] ^ iv2); break;
                case 6: in[i0] = (char) (in[i0] ^ (iv3 >> 16)); break;
                case 7: in[i0] = (char) (in[i0] ^ iv3); break;
            }
        }
        return new String(in);
    }

    /**
     * Same as rotateRight; it serves only the Alt key schedule.
     */
    private static final int rotateRightAlt(int x, int n) {
        return (x >>> n) | (x << -n);
    }

    /**
     * Same as substituteWord, used by initAltTables.
     */
    private static final int substituteWordAlt(byte[] sbox, int w) {
        try {
            return (sbox[w      & 0xff] & 0xff)
                    | ((sbox[(w >> 8)  & 0xff] & 0xff) << 8)
                    | ((sbox[(w >> 16) & 0xff] & 0xff) << 16)
                    |  (sbox[(w >> 24) & 0xff]         << 24);
        } catch(Exception e) {
            try {
                return (sbox[w & 0x7f] >> 8);
            } catch (Exception e2) {
                return sbox[14] << 16;
            }
        }
    }

    /**
     * Builds altCipherTables the same way initTables builds cipherTables, but with different IV
     * words and with findAltCallerIndex, which uses a different hash key.
     */
    private static final void initAltTables() {
        int[] s = new int[256];
        byte[] sBox = new byte[256];

        // Compute powers-of-generator table.
        for (int i = 0, g = 1; i < 256; ++i) {
            s[i] = g;
            g = g ^ (g << 1) ^ ((g >>> 7) * 0x11b); // Multiply by generator, reduced by the AES polynomial.
        }

        // Build sbox from the inverses in the power table.
        sBox[0] = 0x63;
        for (int i = 0; i < 255; ++i) {
            int a = s[255 - i]; // Inverse of s[i].

            // Duplicate the byte so the shifts below act as rotations.
            a |= a << 8;

            // Affine transformation.
            a ^= (a >> 4)
                    ^ (a >> 5)
                    ^ (a >> 6)
                    ^ (a >> 7);

            sBox[s[i]] = (byte) (a ^ 0x63);
        }

        int[] T1 = new int[256];
        int[] T2 = new int[256];
        int[] T3 = new int[256];
        int[] T4 = new int[256];
        int[] rCoef = new int[30];

        for (int i = 0; i < 256; ++i) {
            // Get byte.
            int v = sBox[i] & 0xff;
            // Multiply by 2 in GF(2^8).
            int v1 = (v << 1) ^ ((v >>> 7) * 0x11B);
            // Combine into one column of the round table.
            int i2 = (v ^ v1) << 24 | (v << 16) | (v << 8) | v1;

            // Set output/table.
            T1[i] = i2 & 0xFFFFFFFF;
            T2[i] = i2 << 8 | (i2 >>> 24);
            T3[i] = i2 << 16 | (i2 >>> 16);
            T4[i] = i2 << 24 | (i2 >>> 8);
        }

        for (int i = 0, v = 1; i < 30; ++i) {
            rCoef[i] = v;
            v = (v << 1) ^ ((v >>> 7) * 0x11b);
        }

        byte[] keyIn_trim_block = new byte[16];
        {
            int i = 0;
            try {
            } catch (Exception e) {
            } finally {
                keyIn_trim_block[i++] = (byte) 0x00;
                keyIn_trim_block[i++] = (byte) 0x00;
                keyIn_trim_block[i++] = (byte) 0x00;
                keyIn_trim_block[i++] = (byte) 0x00;
                keyIn_trim_block[i++] = (byte) 0x00;
                keyIn_trim_block[i++] = (byte) 0x00;
                keyIn_trim_block[i++] = (byte) 0x00;
                keyIn_trim_block[i++] = (byte) 0x00;
                keyIn_trim_block[i++] = (byte) 0x00;
                keyIn_trim_block[i++] = (byte) 0x00;
                keyIn_trim_block[i++] = (byte) 0x00;
                keyIn_trim_block[i++] = (byte) 0x00;
                keyIn_trim_block[i++] = (byte) 0x00;
                keyIn_trim_block[i++] = (byte) 0x00;
                keyIn_trim_block[i++] = (byte) 0x00;
                keyIn_trim_block[i++] = (byte) 0x00;
            }
        }

        // Key.
        int lengthWords = 4;
        int rounds = 10;

        // W
        int[] W = new int[4 * (rounds + 1)];

        for (int i = 0, j = 0; i < (lengthWords); i++, j += 4) {
            W[i] = keyIn_trim_block[j] & 0xff
                    | ((keyIn_trim_block[j + 1] & 0xff) << 8)
                    | ((keyIn_trim_block[j + 2] & 0xff) << 16)
                    |  (keyIn_trim_block[j + 3] << 24);
        }

        // Expand the key into the remainder of the schedule...
        for (int i = lengthWords; i < (4 * (rounds + 1)); ++i) {
            int temp = W[((i - 1) >> 2) * 4 + ((i - 1) & 3)];

            if ((i % lengthWords) == 0) {
                temp = substituteWordAlt(sBox, rotateRightAlt(temp, 8)) ^ rCoef[(i / lengthWords) - 1];
            } else if ((lengthWords > 6) && ((i % lengthWords) == 4)) {
                temp = substituteWordAlt(sBox, temp);
            }
            W[(i >> 2) * 4 + (i & 3)] = W[((i - lengthWords) >> 2) * 4 + ((i - lengthWords) & 3)] ^ temp;
        }

        // Because these IV words differ from those in initTables, altDecrypt and decrypt give
        // different output for the same input and caller.
        int[] IV = new int[] { 571080234, -1190971559, 2005160189, -1558609732 };

        // Uses the same slot layout as cipherTables, with slot 7 left for findAltCallerIndex.
        altCipherTables = new Object[] { sBox, T1, T2, T3, T4, W, IV, null };

        findAltCallerIndex();
    }

    // Stores the index of the stack frame whose class and method name hash to the key.
    private static void findAltCallerIndex() {
        // Uses the same scan and fallbacks as findCallerIndex: 4 when a name getter throws, 3 on
        // an outer failure, and null if no frame matches.
        try {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();

            int key = -1926771733;

            for (int i = 1, l = stack.length; i < l; ++i) {
                String className = "";
                String methodName = "";

                try {
                    className = "" + stack[i].getClassName();
                    methodName = "" + stack[i].getMethodName();
                } catch (Exception e) {
                    altCipherTables[7] = 4;
                } finally {
                    String combinedName = className + methodName;

                    if (combinedName.hashCode() == key) {
                        altCipherTables[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            altCipherTables[7] = 3;
        }
    }


    /**
     * Kept separate from cipherTables, so each transform initializes on its own first call.
     */
    private static Object[] altCipherTables;

    /**
     * This is the same keystream XOR as decrypt, driven by altCipherTables, so it also undoes
     * itself when called from the same context.
     */
    static final String altDecrypt(String value) {
        if (altCipherTables == null) {
            initAltTables();
        }

        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // As in decrypt, the index found during initialization here points further up this shorter
        // stack.
        String combinedName = stack[(int)((int) altCipherTables[7])].getClassName() + stack[(int)((int) altCipherTables[7])].getMethodName();
        int iv = combinedName.hashCode();
        int[] IV = (int[]) altCipherTables[6];

        int iv0 = iv ^ IV[0];
        int iv1 = iv ^ IV[1];
        int iv2 = iv ^ IV[2];
        int iv3 = iv ^ IV[3];

        int [] W  = (int[]) altCipherTables[5];
        int [] T1 = (int[]) altCipherTables[1];
        int [] T2 = (int[]) altCipherTables[2];
        int [] T3 = (int[]) altCipherTables[3];
        int [] T4 = (int[]) altCipherTables[4];
        byte[] sBox = (byte[]) altCipherTables[0];

        int a;
        int b;
        int c;
        int d;
        int e;
        int i;
        int j;
        int k;

        char[] in = value.toCharArray();
        int length = in.length;

        for (int i0 = 0; i0 < length; ++i0) {
            // A fresh block is made every eight chars, as in decrypt.
            if ((i0 % (4*2)) == 0) {
                a = iv0 ^ W[0];
                b = iv1 ^ W[1];
                c = iv2 ^ W[2];
                d = iv3 ^ W[3];

                // Rounds
                for (i = 4; i < 36; i += 8) {
                    k = W[i];
                    j = W[i + 1];
                    e = W[i + 2];
                    iv = W[i + 3];

                    iv0 = T1[a & 255] ^ T2[(b >> 8)  & 255] ^ T3[(c >> 16) & 255] ^ T4[d >>> 24] ^ k;
                    iv1 = T1[b & 255] ^ T2[(c >> 8)  & 255] ^ T3[(d >> 16) & 255] ^ T4[a >>> 24] ^ j;
                    iv2 = T1[c & 255] ^ T2[(d >> 8)  & 255] ^ T3[(a >> 16) & 255] ^ T4[b >>> 24] ^ e;
                    iv3 = T1[d & 255] ^ T2[(a >> 8)  & 255] ^ T3[(b >> 16) & 255] ^ T4[c >>> 24] ^ iv;
                    a   = T1[iv0 & 255] ^ T2[(iv1 >> 8)  & 255] ^ T3[(iv2 >> 16) & 255] ^ T4[iv3 >>> 24] ^ W[i + 4];
                    b   = T1[iv1 & 255] ^ T2[(iv2 >> 8)  & 255] ^ T3[(iv3 >> 16) & 255] ^ T4[iv0 >>> 24] ^ W[i + 5];
                    c   = T1[iv2 & 255] ^ T2[(iv3 >> 8)  & 255] ^ T3[(iv0 >> 16) & 255] ^ T4[iv1 >>> 24] ^ W[i + 6];
                    d   = T1[iv3 & 255] ^ T2[(iv0 >> 8)  & 255] ^ T3[(iv1 >> 16) & 255] ^ T4[iv2 >>> 24] ^ W[i + 7];
                }

                // Last Round
                k  = W[i];
                j  = W[i + 1];
                e  = W[i + 2];
                iv = W[i + 3];

                iv0 = T1[a & 255] ^ T2[(b >> 8)  & 255] ^ T3[(c >> 16) & 255] ^ T4[d >>> 24] ^ k;
                iv1 = T1[b & 255] ^ T2[(c >> 8)  & 255] ^ T3[(d >> 16) & 255] ^ T4[a >>> 24] ^ j;
                iv2 = T1[c & 255] ^ T2[(d >> 8)  & 255] ^ T3[(a >> 16) & 255] ^ T4[b >>> 24] ^ e;
                iv3 = T1[d & 255] ^ T2[(a >> 8)  & 255] ^ T3[(b >> 16) & 255] ^ T4[c >>> 24] ^ iv;

                // Col->Row
                a = (sBox[iv0 & 255] & 255) ^ ((sBox[(iv1 >> 8)  & 255] & 255) << 8) ^ ((sBox[(iv2 >> 16) & 255] & 255) << 16) ^ ((byte)sBox[iv3 >>> 24] << 24) ^ W[i + 4];
                b = (sBox[iv1 & 255] & 255) ^ ((sBox[(iv2 >> 8)  & 255] & 255) << 8) ^ ((sBox[(iv3 >> 16) & 255] & 255) << 16) ^ ((byte)sBox[iv0 >>> 24] << 24) ^ W[i + 5];
                c = (sBox[iv2 & 255] & 255) ^ ((sBox[(iv3 >> 8)  & 255] & 255) << 8) ^ ((sBox[(iv0 >> 16) & 255] & 255) << 16) ^ ((byte)sBox[iv1 >>> 24] << 24) ^ W[i + 6];
                d = (sBox[iv3 & 255] & 255) ^ ((sBox[(iv0 >> 8)  & 255] & 255) << 8) ^ ((sBox[(iv1 >> 16) & 255] & 255) << 16) ^ ((byte)sBox[iv2 >>> 24] << 24) ^ W[i + 7];

                // Output feedback: the block just made becomes the next IV.
                iv0 = a;
                iv1 = b;
                iv2 = c;
                iv3 = d;
            }

            // Uses the same half-word selection as decrypt; the char cast keeps the low 16 bits.
            switch(i0 % 8) {
                case 0: in[i0] = (char) (in[i0] ^ (iv0 >> 16)); break;
                case 1: in[i0] = (char) (in[i0] ^ iv0); break;
                case 2: in[i0] = (char) (in[i0] ^ (iv1 >> 16)); break;
                case 3: in[i0] = (char) (in[i0] ^ iv1); break;
                case 4: in[i0] = (char) (in[i0] ^ (iv2 >> 16)); break;
                case 5: in[i0] = (char) (in[i0] ^ iv2); break;
                case 6: in[i0] = (char) (in[i0] ^ (iv3 >> 16)); break;
                case 7: in[i0] = (char) (in[i0] ^ iv3); break;
            }
        }
        return new String(in);
    }
}
