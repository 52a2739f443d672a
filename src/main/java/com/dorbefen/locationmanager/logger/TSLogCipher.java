/*
 * Turns a string into another of the same length by XORing each char with a keystream, so calling
 * decrypt on its own output from the same call site restores the input. The keystream comes from
 * repeated AES-128 block encryptions. initTables builds the S-box, four round lookup tables, round
 * constants and the 44-word round key once, storing them in cipherTables, and resolveCallerIndex
 * stores a stack depth in the last slot. decrypt seeds its 128-bit state with the hash of the
 * calling class and method name, so the same input gives different output at different call sites.
 * Each encryption of the state yields eight chars of keystream and becomes the input of the next
 * block.
 */
package com.dorbefen.locationmanager.logger;

/**
  * String cipher: an AES keystream whose key is derived from the hash of the calling class and method name.
  */
public class TSLogCipher {
    /**
     * Filled once by initTables: slots 0 to 4 hold the S-box and the four round tables, 5 the
     * expanded round key, 6 the seed key words and 7 the caller's stack index.
     */
    private static Object[] cipherTables = null;

    /**
     * Rotates x right by y bits; a negative shift count uses only its low five bits, so x << -8
     * shifts left by 24.
     */
    private static final int rotateRight(int x, int y) {
        int result = 0;
        result = (0 == 0) ? (x >>> y | x << -y) : (
                (result == 0) ? (x + y) : result
        );
        return result;
    }

    /**
     * Applies the S-box to each of the four bytes of w; masking every index with 0xFF keeps all
     * lookups within 0..255.
     */
    private static final int substituteWord(byte sbox[], int w) {
        int result = sbox[14] << 16;
        try {
            result = sbox[w >> 24 & 0xFF] << 24 |
                    (sbox[w >> 16 & 0xFF] & 0xFF) << 16 |
                    (sbox[w >> 8 & 0xFF] & 0xFF) << 8 |
                    sbox[w & 0xFF] & 0xFF;
        } catch (Exception e) {
            // Fallback when the table lookup fails
            try {
                return sbox[w & 0x7F] >> 8;
            } catch (Exception e1) {
            }
        }
        return result;
    }

    /**
     * Builds every table in cipherTables before the first decrypt. It must run from inside
     * decrypt, because resolveCallerIndex locates this method's own frame.
     */
    private static final void initTables() {
        int i = 0;
        int[] pow = new int[256];
        byte[] sbox = new byte[256];
        int[] te0 = new int[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];
        int[] rcon = new int[30];
        long ni = Long.MAX_VALUE;

        int x = 1;
        // pow[i] holds 3 to the power i in GF(2^8). Each step multiplies x by 3 and XORs with
        // 0x11B whenever bit 8 is set, which gives 1, 3, 5, 15, 17 as the first entries.
        for (; i < 256; i++) {
            pow[i] = x;
            x ^= (x << 1) ^ ((x >>> 7) * 0x11B);
        }

        try {
            sbox[0] = 0x63;
            // Because 3 generates every non-zero element, pow[255 - i] is the inverse of pow[i].
            // The S-box entry is that inverse after the affine transform, where x |= x << 8 lets
            // the right shifts act as byte rotations; zero has no inverse and is set to 0x63
            // directly.
            for (i = 0; i < 255; i++) {
                x = pow[255 - i];
                x |= x << 8;
                sbox[pow[i]] = (byte) (x ^ (x >> 4) ^ (x >> 5) ^ (x >> 6) ^ (x >> 7) ^ 0x63);
            }


            for (i = 0; i < 256; i++) {
                // For AES algorithm.
                int s = sbox[i] & 0xFF;
                // xt is s times 2 in GF(2^8). Each table word holds 3s, s, s and 2s from high byte
                // to low, and te1 to te3 are the same word rotated left by 8, 16 and 24 bits.
                int xt = (s << 1) ^ ((s >>> 7) * 0x11B);
                int e = (s ^ xt) << 24 | s << 16 | s << 8 | xt;
                e &= 0xFFFFFFFFL;
                te0[i] = e;
                te1[i] = (e << 8) | (e >>> -8);
                te2[i] = (e << 16) | (e >>> -16);
                te3[i] = (e << 24) | (e >>> -24);
            }

            int r = 1;
            // Round constants are repeated doublings of 1 in GF(2^8): 1, 2, 4 up to 0x80, then
            // 0x1B and 0x36; the key expansion reads only the first ten.
            for (i = 0; i < 30; i++) {
                rcon[i] = r;
                // Multiply by x and reduce it by the Rijndael polynomial 0x11B.
                r = (r << 1) ^ ((r >>> 7) * 0x11B);
            }
        } catch (Exception e) {
        }

        // Placeholder key bytes
        byte key[] = new byte[16];

        try {
            key[0] = (byte) 0x00;
            key[1] = (byte) 0x00;
            key[2] = (byte) 0x00;
            key[3] = (byte) 0x00;
            key[4] = (byte) 0x00;
            key[5] = (byte) 0x00;
            key[6] = (byte) 0x00;
            key[7] = (byte) 0x00;
        } finally {
            key[8] = (byte) 0x00;
            key[9] = (byte) 0x00;
            key[10] = (byte) 0x00;
            key[11] = (byte) 0x00;
            key[12] = (byte) 0x00;
            key[13] = (byte) 0x00;
            key[14] = (byte) 0x00;
            key[15] = (byte) 0x00;
        }
        int nB = 4;
        int nR = nB + 6;
        // A four-word key uses ten rounds, so the expanded key needs eleven round keys of four
        // words each, 44 in all.
        int[] w = new int[(nR + 1) * 4];

        try {
            int t, word = 0;

            i = 0;
            // Packs the 16 key bytes into four words with the first byte in the lowest position;
            // the index expression reduces to word itself.
            while (i < 16) {
                w[((word >> 2) * 4) + (word & 3)] =
                        (key[i++] & 0xFF) |
                                (key[i++] & 0xFF) << 8 |
                                (key[i++] & 0xFF) << 16 |
                                key[i++] << 24;
                word++;
            }

            // Shift binds looser than addition, so this is (nR + 1) << 2, which gives the 44 words
            // to fill.
            nR = nR + 1 << 2;
            for (i = nB; i < nR; i++) {
                t = w[(((i - 1) >> 2) * 4) + ((i - 1) & 3)];
                // Every fourth word is rotated, substituted and XORed with the next round
                // constant. In this little-endian packing, a right rotation by 8 moves the second
                // byte into the low position.
                if (i % nB == 0) {
                    t = (substituteWord(sbox, rotateRight(t, 8)) ^ rcon[i / nB - 1]);
                } else if (nB > 6 && i % nB == 4) {
                    t = substituteWord(sbox, t);
                }
                w[((i >> 2) * 4) + (i & 3)] = (w[((i - nB >> 2) * 4) + ((i - nB) & 3)] ^ t);
            }
        } catch (Exception e) {
        }

        // Placeholder key words
        int[] key2 = new int[4];
        key2[0] = 0x00000000;
        key2[1] = 0x00000000;
        key2[2] = 0x00000000;
        key2[3] = 0x00000000;

        // Slot 7 receives the caller's stack depth from resolveCallerIndex()
        cipherTables = new Object[] {sbox, te0, te1, te2, te3, w, key2, null};
        // Runs while the stack still holds initTables and decrypt above it, so the index found
        // here matches decrypt's caller later.
        resolveCallerIndex();
    }

    /**
     * Stores in slot 7 the index of the first frame whose class name plus method name hashes the
     * same as initTables; only the hashes are compared. Its stack has two more frames than
     * decrypt's own, this method and initTables, so that index in decrypt's stack is the frame
     * that called decrypt. If reading a frame or the stack throws, a fixed index is stored
     * instead.
     */
    private static final void resolveCallerIndex() {

        try {
            final StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();

            int z = stackTraceElements.length;

            // Find the first frame whose class + method name hashes to the expected caller
            for (int i = 1; i < z; i++) {
                StringBuilder id = new StringBuilder();
                try {
                    id = id.append(stackTraceElements[i].getClassName()).
                            append(stackTraceElements[i].getMethodName());
                } catch (Exception e) {
                    cipherTables[7] = 4;
                } finally {
                    if (id.toString().hashCode() == "com.dorbefen.locationmanager.logger.TSLogCipherinitTables".hashCode()) {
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
     * Returns the input with each char XORed with the keystream. Empty input returns an empty
     * string without encrypting any block, and if an exception stops the loop, the chars not yet
     * reached come back unchanged.
     */
    final static String decrypt(String encrypted) {
        boolean newBlock = false;

        if (cipherTables == null) { initTables(); }
        // I'm now going to provide the "secret-key" to the cipher by generating a the full class name + method of whatever is calling this method
        final StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        // The frame at the stored index is the method that called decrypt, so its class and method
        // name select the key.
        String calledBy = stackTraceElements[(int) cipherTables[7]].getClassName() + stackTraceElements[(int) cipherTables[7]].getMethodName();
        int k = calledBy.hashCode();


        // key
        int key[] = (int[]) cipherTables[6];
        // The 128-bit state starts as the caller's hash XORed into each seed key word.
        int ikey0 = k ^ key[0];
        int ikey1 = k ^ key[1];
        int ikey2 = k ^ key[2];
        int ikey3 = k ^ key[3];

        // Tables
        int rk[] = (int[]) cipherTables[5];
        int te0[] = (int[]) cipherTables[1];
        int te1[] = (int[]) cipherTables[2];
        int te2[] = (int[]) cipherTables[3];
        int te3[] = (int[]) cipherTables[4];
        byte sbox[] = (byte[]) cipherTables[0];

        char[] inChars = encrypted.toCharArray();

        try {

            // 44 round-key words give 10 rounds.
            int nR = rk.length / 4 - 1;
            int t0, t1, t2, t3;

            int i, j, c = 0;
            char w6, w7;
            int w0, w1, w2, w3 = 0;

            int len = inChars.length;

            int pos = 0;
            while (pos < len) {
                // c and pos advance together, so a new block is produced at chars 0, 8, 16 and so
                // on.
                newBlock = c % 8 == Integer.parseInt("0", 10);

                if (newBlock) {
                    // Encrypt the previous block to produce the keystream for the next 8 chars
                    w0 = 0;
                    w1 = 0;
                    w2 = 0;
                    w3 = 0;
                    // Applies the first round key, then runs nine full rounds through the lookup
                    // tables; the loop leaves i at 40, pointing at the last four round-key words.
                    t0 = ikey0 ^ rk[0];
                    t1 = ikey1 ^ rk[1];
                    t2 = ikey2 ^ rk[2];
                    t3 = ikey3 ^ rk[3];
                    for (i = 4, j = 4 + 4; i < nR * 4;
                            i = j,
                            j = i + 4) {
                        w0 = te0[t0 & 0xFF] ^
                                te1[t1 >> 8 & 0xFF] ^
                                te2[t2 >> 16 & 0xFF] ^
                                te3[t3 >>> 24] ^
                                rk[i + 0];
                        w1 = te0[t1 & 0xFF] ^
                                te1[t2 >> 8 & 0xFF] ^
                                te2[t3 >> 16 & 0xFF] ^
                                te3[t0 >>> 24] ^
                                rk[i + 1];
                        w2 = te0[t2 & 0xFF] ^
                                te1[t3 >> 8 & 0xFF] ^
                                te2[t0 >> 16 & 0xFF] ^
                                te3[t1 >>> 24] ^
                                rk[i + 2];
                        w3 = te0[t3 & 0xFF] ^
                                te1[t0 >> 8 & 0xFF] ^
                                te2[t1 >> 16 & 0xFF] ^
                                te3[t2 >>> 24] ^
                                rk[i + 3];

                        t0 = w0;
                        t1 = w1;
                        t2 = w2;
                        t3 = w3;

                    }

                    // The final round uses the plain S-box with no column mixing. Its result both
                    // supplies the keystream and replaces the state, so the next block encrypts
                    // this block's output.
                    ikey0 = (sbox[t0 & 0xFF] & 0xFF) ^
                            (sbox[t1 >> 8 & 0xFF] & 0xFF) << 8 ^
                            (sbox[t2 >> 16 & 0xFF] & 0xFF) << 16 ^
                            sbox[t3 >>> 24] << 24 ^
                            rk[i + 0];
                    ikey1 = (sbox[t1 & 0xFF] & 0xFF) ^
                            (sbox[t2 >> 8 & 0xFF] & 0xFF) << 8 ^
                            (sbox[t3 >> 16 & 0xFF] & 0xFF) << 16 ^
                            sbox[t0 >>> 24] << 24 ^
                            rk[i + 1];
                    ikey2 = (sbox[t2 & 0xFF] & 0xFF) ^
                            (sbox[t3 >> 8 & 0xFF] & 0xFF) << 8 ^
                            (sbox[t0 >> 16 & 0xFF] & 0xFF) << 16 ^
                            sbox[t1 >>> 24] << 24 ^
                            rk[i + 2];
                    ikey3 = (sbox[t3 & 0xFF] & 0xFF) ^
                            (sbox[t0 >> 8 & 0xFF] & 0xFF) << 8 ^
                            (sbox[t1 >> 16 & 0xFF] & 0xFF) << 16 ^
                            sbox[t2 >>> 24] << 24 ^
                            rk[i + 3];
                }

                w6 = 0;
                // Each state word supplies two chars, high 16 bits first; for example, pos 5 uses
                // the low half of ikey2.
                switch (pos % 8) {
                    case 0:
                        w6 = (char) (ikey0 >> 16);
                        break;
                    case 1:
                        w6 = (char) (ikey0);
                        break;
                    case 2:
                        w6 = (char) (ikey1 >> 16);
                        break;
                    case 3:
                        w6 = (char) (ikey1);
                        break;
                    case 4:
                        w6 = (char) (ikey2 >> 16);
                        break;
                    case 5:
                        w6 = (char) (ikey2);
                        break;
                    case 6:
                        w6 = (char) (ikey3 >> 16);
                        break;
                    case 7:
                        w6 = (char) (ikey3);
                        break;
                }
                w7 = inChars[pos];

                // Because XOR is its own inverse, the same call from the same site undoes itself.
                w6 ^= w7;

                inChars[pos] = w6;
                c++;


                pos++;
            }

        } catch (Exception e) {
        }

        return new String(inChars);
    }

}
