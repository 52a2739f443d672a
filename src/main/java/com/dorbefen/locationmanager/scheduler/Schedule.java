/*
 * Turns a schedule string into a start and end Calendar and, for weekly schedules, a set of
 * day-of-week numbers, then answers whether a given moment falls inside. The constructor runs
 * parse once. For weekly schedules, contains first calls syncDates, which moves both bounds onto
 * the checked day, so the two bounds are shared mutable state that each check rewrites. All
 * literal text, such as separators, patterns and formats, is produced at run time by the pair
 * decryptString and decryptStringAlt. Each builds lazily cached AES tables and XORs the input with
 * a key stream seeded from the calling method's class and method name.
 */
package com.dorbefen.locationmanager.scheduler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Parses schedule-syntax: either a list of days, a range of days or a date range,
 * followed by a time range.
 */
public class Schedule {

    /**
     * Shared by every instance and used only by toString to print the two bounds.
     */
    private static SimpleDateFormat timeFormat = new SimpleDateFormat(decryptString(decryptStringAlt("")));

    /**
     * Day-of-week numbers compared against Calendar.DAY_OF_WEEK (Sunday is 1, Saturday is 7). It
     * stays empty for date-range schedules, and containsDay is never consulted for those.
     */
    private List<Integer> days = new ArrayList<>();
    /**
     * Tested against the first one or two elements to tell a full date-and-time bound from a day
     * list or day range.
     */
    private static Pattern timePattern = Pattern.compile(decryptString(decryptStringAlt("")));
    /**
     * Set once by parse and never changed afterwards. It decides whether the bounds are fixed
     * dates or are re-dated on every check.
     */
    private boolean dateRange = false;

    /**
     * Public and mutable. syncDates rewrites the year and day of both fields in place, so callers
     * that keep these references see them change.
     */
    public Calendar startTime;
    public Calendar endTime;

    // Cipher tables for decryptString; assigned lazily, so no initializer here.
    private static Object[] cipherTables;
    // Cipher tables for decryptStringAlt; assigned lazily, so no initializer here.
    private static Object[] fallbackCipherTables;

    /**
     * Malformed input fails here, because parse propagates NumberFormatException or
     * ArrayIndexOutOfBoundsException instead of yielding a partial object.
     */
    public Schedule(String config) {
        parse(config);
    }

    /**
     * Checks whether the given Calendar instance [now] falls within the schedule.
     * For schedules without a date range, the end time is moved to the following day when it lies before the start time.
     */
    public boolean contains(Calendar now) {
        // Date-range schedules skip both re-dating and the weekday test, so only the absolute
        // interval matters for them.
        if (!this.dateRange) {
            // This must run before the comparison below, because it also advances endTime by a day
            // when the times wrap past midnight.
            this.syncDates(now);
            if (!this.containsDay(now.get(Calendar.DAY_OF_WEEK))) {
                return false;
            }
        }
        // The interval is half-open. A moment equal to startTime counts as inside, and one equal
        // to endTime counts as outside. Example: with 22:00–06:00 synced to a day, 23:00 that day
        // is not before 22:00 and is before 06:00 next day, so the result is true.
        return !now.before(startTime) && now.before(endTime);
    }

    public boolean isDateRange()
    {
        return this.dateRange;
    }

    /**
     * Compares against the live clock. For weekly schedules, endTime carries whatever date the
     * last syncDates or parse left in it.
     */
    public boolean isExpired() {
        return Calendar.getInstance(Locale.US).after(endTime);
    }

    /**
     * No-op for date ranges. Otherwise it copies year and day-of-year from c into both bounds and
     * keeps their hour and minute.
     */
    public void syncDates(Calendar c)
    {
        if (this.dateRange) return;

        // Day is set before year, so the year is replaced in a separate step. Both fields are
        // copied to both bounds before the wrap test below.
        startTime.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR));
        startTime.set(Calendar.YEAR, c.get(Calendar.YEAR));
        endTime.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR));
        endTime.set(Calendar.YEAR, c.get(Calendar.YEAR));
        // period ends on the following day
        if (this.endTime.before(startTime)) {
            this.endTime.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    /**
     * The first element selects one of three forms (date range, day range, or day list), and the
     * second element always ends up holding the time range that the final block parses.
     */
    private void parse(String config) {
        // At least two elements are required. elements[1] is read unconditionally further down.
        String[] elements = config.split(decryptString(decryptStringAlt("")));

        // Both bounds start at the current moment. The branches below overwrite only the fields
        // they need, and seconds and milliseconds are zeroed at the end.
        startTime = Calendar.getInstance(Locale.US);
        endTime = Calendar.getInstance(Locale.US);

        // A marker token in the first element means either a date range or a day range. Without
        // it, the element is treated as a list of individual days.
        if (elements[0].contains(decryptString(decryptStringAlt("")))) {
            // A full pattern match means the first element is a dated bound, not a pair of day
            // numbers.
            if (timePattern.matcher(elements[0]).matches()) { // create period
                dateRange = true;
                String[] dates = elements[0].split(decryptString(decryptStringAlt("")));
                // The first three pieces of a dated bound are year, month and day of month. The
                // fourth piece holds its time, used below.
                startTime.set(Calendar.YEAR, Integer.parseInt(dates[0]));
                // Calendar months are zero-based, so a parsed 3 becomes 2, which is March.
                startTime.set(Calendar.MONTH, Integer.parseInt(dates[1])-1);
                startTime.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dates[2]));

                // A second dated bound gives the end its own date. Otherwise the end inherits the
                // start's date.
                if (timePattern.matcher(elements[1]).matches()) {
                    String[] dates2 = elements[1].split(decryptString(decryptStringAlt("")));
                    endTime.set(Calendar.YEAR, Integer.parseInt(dates2[0]));
                    endTime.set(Calendar.MONTH, Integer.parseInt(dates2[1])-1);
                    endTime.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dates2[2]));
                    // Rebuilds elements[1] from the two time pieces joined by the time-range
                    // separator, so the shared time parsing below handles both forms the same way.
                    elements[1] = dates[3] + decryptString(decryptStringAlt("")) + dates2[3];
                } else { // assume same-day range
                    // Only the date fields are copied here. elements[1] is left untouched and must
                    // already be a plain time range.
                    endTime.set(Calendar.YEAR, startTime.get(Calendar.YEAR));
                    endTime.set(Calendar.MONTH, startTime.get(Calendar.MONTH));
                    endTime.set(Calendar.DAY_OF_MONTH, startTime.get(Calendar.DAY_OF_MONTH));
                }


            } else { // range of days
                // Both bounds are taken as integers, and no check ties them to the 1–7 weekday
                // range.
                String[] dayRange = elements[0].split(decryptString(decryptStringAlt("")));
                Integer start = Integer.parseInt(dayRange[0]);
                Integer end = Integer.parseInt(dayRange[1]);

                // Inclusive of both ends. For example, bounds 2 and 6 add 2, 3, 4, 5 and 6, which
                // is Monday to Friday. A start greater than the end adds nothing.
                for (int i=start; i <= end; i++) {
                    days.add(i);
                }
            }
        } else { // list of days
            // Each piece must parse as an integer. Duplicates are kept, which is harmless for the
            // contains lookup.
            String[] dayArray = elements[0].split(decryptString(decryptStringAlt("")));
            for (int i=0, len=dayArray.length; i < len; i++) {
                days.add(Integer.parseInt(dayArray[i]));
            }
        }

        // times[0] and times[1] each split into hour and minute. Hour is read as HOUR_OF_DAY, so
        // the values are 24-hour clock.
        String[] times = elements[1].split(decryptString(decryptStringAlt("")));
        String[] startTimes = times[0].split(decryptString(decryptStringAlt("")));
        startTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(startTimes[0]));
        startTime.set(Calendar.MINUTE, Integer.parseInt(startTimes[1]));
        // Zeroing seconds and milliseconds makes the bounds fall on exact minutes, so the
        // comparisons in contains are not skewed by the construction moment.
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);

        String[] endTimes = times[1].split(decryptString(decryptStringAlt("")));
        endTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(endTimes[0]));
        endTime.set(Calendar.MINUTE, Integer.parseInt(endTimes[1]));
        endTime.set(Calendar.SECOND, 0);
        endTime.set(Calendar.MILLISECOND, 0);

        // support for periods ending on the following day.
        if (dateRange && endTime.before(startTime)) {
            // Only date ranges are adjusted here, because weekly schedules get the same correction
            // inside syncDates each time they are checked. For example, a same-day 22:00–06:00
            // range ends at 06:00 the following day.
            endTime.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    /**
     * Autoboxes day and compares with Integer.equals against the parsed list.
     */
    public Boolean containsDay(int day) {
        return days.contains(day);
    }

    @Override
    public String toString() {
        // Joins the formatted bounds and the day list between run-time decoded text fragments.
        return decryptString(decryptStringAlt("")) + timeFormat.format(startTime.getTime()) + decryptString(decryptStringAlt("")) + timeFormat.format(endTime.getTime()) + decryptString(decryptStringAlt("")) + days + decryptString(decryptStringAlt(""));
    }

    // Rotates the bits of a word to the right.
    private static final int rotateBits(int unsignedInt, int rotate) {
        // Java masks int shift distances to five bits, so a shift by -rotate acts as a shift by
        // 32-rotate. With rotate 8, the right shift by 8 pairs with a left shift by 24.
        return (unsignedInt >>> rotate) | (unsignedInt << -rotate);
    }

    // Applies the S-box to each byte of a word.
    private static final int substituteWord(byte[] sBox, int word) {
        // The top byte is not masked, but its sign-extended bits are shifted out by the left shift
        // of 24, so only eight bits land there.
        return (sBox[word & 0xFF] & 0xFF)
                | ((sBox[(word >> 8) & 0xFF] & 0xFF) << 8)
                | ((sBox[(word >> 16) & 0xFF] & 0xFF) << 16)
                | (sBox[(word >> 24) & 0xFF] << 24);
    }

    // Builds the AES tables and the round keys used by decryptString.
    private static final void initTables() {
        // The tables are local until fully built and are published to cipherTables only at the
        // end, apart from slot 7, which findCallerIndex fills afterwards.
        int[] exponentTable = new int[256];
        byte[] bSbox = new byte[256];
        int[] bEnc0 = new int[256];
        int[] bEnc1 = new int[256];
        int[] bEnc2 = new int[256];
        int[] bEnc3 = new int[256];
        int[] rcon = new int[30];
        int x = 1;

        for (int i=0; i < 256; i++) {
            exponentTable[i] = x;
            // Multiplies x by 3 in GF(2^8), reducing with 0x11b. exponentTable[i] therefore holds
            // 3 to the power i, and all 255 nonzero bytes appear once for i from 0 to 254.
            x ^= (x << 1) ^ ((x >>> 7) * 0x11b);
        }

        // Zero has no multiplicative inverse, so its S-box entry is set directly to the affine
        // constant.
        bSbox[0x00] = 0x63;
        for (int i = 0; i < 255; i++) {
            // The index 255-i gives the inverse of 3^i. Doubling s into 16 bits lets the right
            // shifts below act as byte rotations for the affine transform.
            int s = exponentTable[255 - i];
            int aux = s | (s << 8);
            aux = aux ^ (aux >> 4) ^ (aux >> 5) ^ (aux >> 6) ^ (aux >> 7) ^ 0x63;
            bSbox[exponentTable[i]] = (byte)aux;
        }
        for (int i = 0; i < 256; i++) {
            int s = bSbox[i] & 0xFF;
            // t is s multiplied by 2 in GF(2^8). The packed word holds the column coefficients 3s,
            // s, s and 2s, from high byte to low byte.
            int t = (s << 1) ^ ((s >>> 7) * 0x11b);
            int aux = ((s ^ t) << 24) ^ (s << 16) ^ (s << 8) ^ t;
            bEnc0[i] = aux;
            // The other three tables are the same word rotated left by 8, 16 and 24 bits, one for
            // each row position in a round.
            bEnc1[i] = (aux << 8) | (aux >>> 24);
            bEnc2[i] = (aux << 16) | (aux >>> 16);
            bEnc3[i] = (aux << 24) | (aux >>> 8);
        }
        x = 1;
        // Successive doublings in GF(2^8) give 1, 2, 4 up to 0x80, then 0x1b and so on. The
        // ten-round schedule below reads only the first ten.
        for (int i = 0; i < 30; i++) {
            rcon[i] = x;
            x = (x << 1) ^ ((x >>> 7) * 0x11b);
        }

        byte[] keyBytes = {
                0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0
        };

        // Four key words and ten rounds need (10+1)*4 = 44 round-key words.
        int nB = 4;
        int nR = nB + 6;
        int[] rKeys = new int[(nR + 1) * 4];
        int kWords = nB;
        int i = 0;

        while (i < 16) {
            // Packs four key bytes little-endian into one word. The indexes for i = 0, 4, 8 and 12
            // reduce to words 0 to 3.
            rKeys[(i >> 2) + (i & 3) * 4] = (keyBytes[i] & 0xff)
                    | ((keyBytes[i + 1] & 0xff) << 8)
                    | ((keyBytes[i + 2] & 0xff) << 16)
                    | (keyBytes[i + 3] << 24);
            i += 4;
        }

        int rEnd = (nR + 1) << 2;
        for (i = kWords; i < rEnd; i++) {
            int t = rKeys[((i-1) >> 2) * 4 + ((i-1) & 3)];
            // Every fourth word rotates and substitutes the previous word and XORs in the next
            // rcon value. For example, word 4 uses rcon[0] and word 40 uses rcon[9].
            if (i % kWords == 0) {
                t = substituteWord(bSbox, rotateBits(t, 8)) ^ rcon[(i / kWords) - 1];
            } else if ((kWords > 6) && (i % kWords == 4)) {
                t = substituteWord(bSbox, t);
            }
            // For every i this index equals i, so each new word is word i-4 XOR the transformed
            // previous word.
            rKeys[(i >> 2) * 4 + (i & 3)] = rKeys[((i - kWords) >> 2) * 4 + ((i - kWords) & 3)] ^ t;
        }

        // These four fixed words are XORed with the caller hash to form the initial 128-bit block
        // of every key stream.
        int[] magicWords = new int[4];
        magicWords[0] = -936991071;
        magicWords[1] = -1652871962;
        magicWords[2] = 1578110291;
        magicWords[3] = 1031163417;

        // The array has eight slots. Slot 7 is left for the stack index that findCallerIndex
        // stores next.
        Object[] tables = new Object[8];
        tables[0] = bSbox;
        tables[1] = bEnc0;
        tables[2] = bEnc1;
        tables[3] = bEnc2;
        tables[4] = bEnc3;
        tables[5] = rKeys;
        tables[6] = magicWords;
        cipherTables = tables;

        // This must run while initTables is still on the stack, because it searches the stack for
        // this method's frame.
        findCallerIndex();
    }

    // Stores the stack depth of the frame whose class and method name hash to the expected value.
    private static final void findCallerIndex() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            // Starts at 1 to skip the getStackTrace frame itself.
            for (int b = 1; b < stackTrace.length; b++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(stackTrace[b].getClassName()).append(stackTrace[b].getMethodName());
                } catch (Exception p) {
                    cipherTables[7] = 4;
                }
                // Matches by hash of class name plus method name. The index found is the depth of
                // the initTables frame, which, under the same frame layout, is the depth of the
                // method that called decryptString when decryptString reads the stack.
                if (builder.toString().hashCode() == "com.dorbefen.locationmanager.scheduler.ScheduleinitTables".hashCode()) {
                    cipherTables[7] = b;
                    return;
                }
            }
        } catch (Exception error) {
            cipherTables[7] = 3;
        }
    }

    /**
     * The output depends on which method calls it. The same input yields different text from
     * different callers, so moving a call into another method changes the result.
     */
    static final String decryptString(String encrypted) {
        if (cipherTables == null) {
            initTables();
        }
        // Reuses the depth stored in slot 7. Under the layout above, that slot names the frame of
        // the method that invoked decryptString.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int callerHash = (stackTrace[((Integer)cipherTables[7]).intValue()].getClassName()
                + stackTrace[((Integer)cipherTables[7]).intValue()].getMethodName()).hashCode();
        int[] keyInts = (int[])cipherTables[6];
        // All four words share the caller hash, so one hash change alters the whole key stream.
        int block0 = callerHash ^ keyInts[0];
        int block1 = callerHash ^ keyInts[1];
        int block2 = callerHash ^ keyInts[2];
        int block3 = callerHash ^ keyInts[3];
        int[] keySchedule = (int[])cipherTables[5];
        int[] enc0 = (int[])cipherTables[1];
        int[] enc1 = (int[])cipherTables[2];
        int[] enc2 = (int[])cipherTables[3];
        int[] enc3 = (int[])cipherTables[4];
        byte[] sBox = (byte[])cipherTables[0];
        char[] chars = encrypted.toCharArray();
        for (int i = 0, len = chars.length; i < len; i++) {
            // One 128-bit block gives eight 16-bit key values, so the block is re-encrypted at
            // indexes 0, 8, 16 and so on. Each new block is the previous output, which gives
            // output-feedback mode.
            if (i % 8 == 0) {
                // encrypt the running block to get key stream for the next 8 characters
                int t0 = block0 ^ keySchedule[0];
                int t1 = block1 ^ keySchedule[1];
                int t2 = block2 ^ keySchedule[2];
                int t3 = block3 ^ keySchedule[3];
                int round;
                // Each pass does two full rounds. With round at 4, 12, 20 and 28, that makes eight
                // rounds using keys 4 to 35.
                for (round = 4; round < 36; round += 8) {
                    int u0 = enc0[t0 & 0xFF] ^ enc1[(t1 >> 8) & 0xFF] ^ enc2[(t2 >> 16) & 0xFF] ^ enc3[t3 >>> 24] ^ keySchedule[round];
                    int u1 = enc0[t1 & 0xFF] ^ enc1[(t2 >> 8) & 0xFF] ^ enc2[(t3 >> 16) & 0xFF] ^ enc3[t0 >>> 24] ^ keySchedule[round + 1];
                    int u2 = enc0[t2 & 0xFF] ^ enc1[(t3 >> 8) & 0xFF] ^ enc2[(t0 >> 16) & 0xFF] ^ enc3[t1 >>> 24] ^ keySchedule[round + 2];
                    int u3 = enc0[t3 & 0xFF] ^ enc1[(t0 >> 8) & 0xFF] ^ enc2[(t1 >> 16) & 0xFF] ^ enc3[t2 >>> 24] ^ keySchedule[round + 3];
                    t0 = enc0[u0 & 0xFF] ^ enc1[(u1 >> 8) & 0xFF] ^ enc2[(u2 >> 16) & 0xFF] ^ enc3[u3 >>> 24] ^ keySchedule[round + 4];
                    t1 = enc0[u1 & 0xFF] ^ enc1[(u2 >> 8) & 0xFF] ^ enc2[(u3 >> 16) & 0xFF] ^ enc3[u0 >>> 24] ^ keySchedule[round + 5];
                    t2 = enc0[u2 & 0xFF] ^ enc1[(u3 >> 8) & 0xFF] ^ enc2[(u0 >> 16) & 0xFF] ^ enc3[u1 >>> 24] ^ keySchedule[round + 6];
                    t3 = enc0[u3 & 0xFF] ^ enc1[(u0 >> 8) & 0xFF] ^ enc2[(u1 >> 16) & 0xFF] ^ enc3[u2 >>> 24] ^ keySchedule[round + 7];
                }
                // The ninth full round uses keys 36 to 39.
                int u0 = enc0[t0 & 0xFF] ^ enc1[(t1 >> 8) & 0xFF] ^ enc2[(t2 >> 16) & 0xFF] ^ enc3[t3 >>> 24] ^ keySchedule[round];
                int u1 = enc0[t1 & 0xFF] ^ enc1[(t2 >> 8) & 0xFF] ^ enc2[(t3 >> 16) & 0xFF] ^ enc3[t0 >>> 24] ^ keySchedule[round + 1];
                int u2 = enc0[t2 & 0xFF] ^ enc1[(t3 >> 8) & 0xFF] ^ enc2[(t0 >> 16) & 0xFF] ^ enc3[t1 >>> 24] ^ keySchedule[round + 2];
                int u3 = enc0[t3 & 0xFF] ^ enc1[(t0 >> 8) & 0xFF] ^ enc2[(t1 >> 16) & 0xFF] ^ enc3[t2 >>> 24] ^ keySchedule[round + 3];
                // The tenth round skips the column mixing and uses the plain S-box with keys 40 to
                // 43, the last entries of the 44-word schedule.
                int lastRound = round + 4;
                block0 = (sBox[u0 & 0xFF] & 0xFF) ^ ((sBox[(u1 >> 8) & 0xFF] & 0xFF) << 8)
                        ^ ((sBox[(u2 >> 16) & 0xFF] & 0xFF) << 16) ^ (sBox[u3 >>> 24] << 24) ^ keySchedule[lastRound];
                block1 = (sBox[u1 & 0xFF] & 0xFF) ^ ((sBox[(u2 >> 8) & 0xFF] & 0xFF) << 8)
                        ^ ((sBox[(u3 >> 16) & 0xFF] & 0xFF) << 16) ^ (sBox[u0 >>> 24] << 24) ^ keySchedule[lastRound + 1];
                block2 = (sBox[u2 & 0xFF] & 0xFF) ^ ((sBox[(u3 >> 8) & 0xFF] & 0xFF) << 8)
                        ^ ((sBox[(u0 >> 16) & 0xFF] & 0xFF) << 16) ^ (sBox[u1 >>> 24] << 24) ^ keySchedule[lastRound + 2];
                block3 = (sBox[u3 & 0xFF] & 0xFF) ^ ((sBox[(u0 >> 8) & 0xFF] & 0xFF) << 8)
                        ^ ((sBox[(u1 >> 16) & 0xFF] & 0xFF) << 16) ^ (sBox[u2 >>> 24] << 24) ^ keySchedule[lastRound + 3];
            }
            // Even positions take the high 16 bits of a block word and odd positions take the low
            // 16, since the char cast keeps only the low 16 bits. Example: index 3 XORs with the
            // low half of block1.
            switch (i % 8) {
                default: break;
                case 0: chars[i] = (char)(block0 >> 16 ^ chars[i]); break;
                case 1: chars[i] = (char)(block0 ^ chars[i]); break;
                case 2: chars[i] = (char)(block1 >> 16 ^ chars[i]); break;
                case 3: chars[i] = (char)(block1 ^ chars[i]); break;
                case 4: chars[i] = (char)(block2 >> 16 ^ chars[i]); break;
                case 5: chars[i] = (char)(block2 ^ chars[i]); break;
                case 6: chars[i] = (char)(block3 >> 16 ^ chars[i]); break;
                case 7: chars[i] = (char)(block3 ^ chars[i]); break;
            }
        }
        // The XOR is its own inverse, so running the output back through the same caller gives the
        // input again.
        return new String(chars);
    }

    // Rotates the bits of a word to the right.
    private static final int rotateWord(int unsignedInt, int rotate) {
        return (unsignedInt >>> rotate) | (unsignedInt << -rotate);
    }

    // Applies the S-box to each byte of a word.
    private static final int substituteWordAlt(byte[] sBox, int word) {
        return (sBox[word & 0xFF] & 0xFF)
                | ((sBox[(word >> 8) & 0xFF] & 0xFF) << 8)
                | ((sBox[(word >> 16) & 0xFF] & 0xFF) << 16)
                | (sBox[(word >> 24) & 0xFF] << 24);
    }

    // Builds the AES tables and the round keys used by decryptStringAlt.
    private static final void initFallbackTables() {
        int[] exponentTable = new int[256];
        byte[] bSbox = new byte[256];
        int[] bEnc0 = new int[256];
        int[] bEnc1 = new int[256];
        int[] bEnc2 = new int[256];
        int[] bEnc3 = new int[256];
        int[] rcon = new int[30];
        int x = 1;

        for (int i=0; i < 256; i++) {
            exponentTable[i] = x;
            x ^= (x << 1) ^ ((x >>> 7) * 0x11b);
        }

        bSbox[0x00] = 0x63;
        for (int i = 0; i < 255; i++) {
            int s = exponentTable[255 - i];
            int aux = s | (s << 8);
            aux = aux ^ (aux >> 4) ^ (aux >> 5) ^ (aux >> 6) ^ (aux >> 7) ^ 0x63;
            bSbox[exponentTable[i]] = (byte)aux;
        }
        for (int i = 0; i < 256; i++) {
            int s = bSbox[i] & 0xFF;
            int t = (s << 1) ^ ((s >>> 7) * 0x11b);
            int aux = ((s ^ t) << 24) ^ (s << 16) ^ (s << 8) ^ t;
            bEnc0[i] = aux;
            bEnc1[i] = (aux << 8) | (aux >>> 24);
            bEnc2[i] = (aux << 16) | (aux >>> 16);
            bEnc3[i] = (aux << 24) | (aux >>> 8);
        }
        x = 1;
        for (int i = 0; i < 30; i++) {
            rcon[i] = x;
            x = (x << 1) ^ ((x >>> 7) * 0x11b);
        }

        byte[] keyBytes = {
                0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0
        };

        int nB = 4;
        int nR = nB + 6;
        int[] rKeys = new int[(nR + 1) * 4];
        int kWords = nB;
        int i = 0;

        while (i < 16) {
            rKeys[(i >> 2) + (i & 3) * 4] = (keyBytes[i] & 0xff)
                    | ((keyBytes[i + 1] & 0xff) << 8)
                    | ((keyBytes[i + 2] & 0xff) << 16)
                    | (keyBytes[i + 3] << 24);
            i += 4;
        }

        int rEnd = (nR + 1) << 2;
        for (i = kWords; i < rEnd; i++) {
            int t = rKeys[((i-1) >> 2) * 4 + ((i-1) & 3)];
            if (i % kWords == 0) {
                t = substituteWordAlt(bSbox, rotateWord(t, 8)) ^ rcon[(i / kWords) - 1];
            } else if ((kWords > 6) && (i % kWords == 4)) {
                t = substituteWordAlt(bSbox, t);
            }
            rKeys[(i >> 2) * 4 + (i & 3)] = rKeys[((i - kWords) >> 2) * 4 + ((i - kWords) & 3)] ^ t;
        }

        int[] magicWords = new int[4];
        magicWords[0] = -55191229;
        magicWords[1] = 1321338548;
        magicWords[2] = 1033940309;
        magicWords[3] = 1880061212;

        Object[] tables = new Object[8];
        tables[0] = bSbox;
        tables[1] = bEnc0;
        tables[2] = bEnc1;
        tables[3] = bEnc2;
        tables[4] = bEnc3;
        tables[5] = rKeys;
        tables[6] = magicWords;
        fallbackCipherTables = tables;

        // Like findCallerIndex, this has to run while initFallbackTables is on the stack.
        findFallbackCallerIndex();
    }

    // Stores the stack depth of the frame whose class and method name hash to the expected value.
    private static final void findFallbackCallerIndex() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            for (int b = 1; b < stackTrace.length; b++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(stackTrace[b].getClassName()).append(stackTrace[b].getMethodName());
                } catch (Exception p) {
                    fallbackCipherTables[7] = 4;
                }
                // Matches the frame of initFallbackTables, whose depth equals that of the method
                // calling decryptStringAlt.
                if (builder.toString().hashCode() == "com.dorbefen.locationmanager.scheduler.ScheduleinitFallbackTables".hashCode()) {
                    fallbackCipherTables[7] = b;
                    return;
                }
            }
        } catch (Exception error) {
            fallbackCipherTables[7] = 3;
        }
    }

    /**
     * Works like decryptString but uses fallbackCipherTables. Its key stream differs because the
     * fixed block words differ.
     */
    static final String decryptStringAlt(String encrypted) {
        if (fallbackCipherTables == null) {
            initFallbackTables();
        }
        // In calls nested as decryptString(decryptStringAlt(...)), both functions see the same
        // enclosing method as caller, because decryptStringAlt returns before decryptString
        // starts.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int callerHash = (stackTrace[((Integer)fallbackCipherTables[7]).intValue()].getClassName()
                + stackTrace[((Integer)fallbackCipherTables[7]).intValue()].getMethodName()).hashCode();
        int[] keyInts = (int[])fallbackCipherTables[6];
        int block0 = callerHash ^ keyInts[0];
        int block1 = callerHash ^ keyInts[1];
        int block2 = callerHash ^ keyInts[2];
        int block3 = callerHash ^ keyInts[3];
        int[] keySchedule = (int[])fallbackCipherTables[5];
        int[] enc0 = (int[])fallbackCipherTables[1];
        int[] enc1 = (int[])fallbackCipherTables[2];
        int[] enc2 = (int[])fallbackCipherTables[3];
        int[] enc3 = (int[])fallbackCipherTables[4];
        byte[] sBox = (byte[])fallbackCipherTables[0];
        char[] chars = encrypted.toCharArray();
        for (int i = 0, len = chars.length; i < len; i++) {
            // A fresh key-stream block is drawn every eight characters, exactly as in
            // decryptString.
            if (i % 8 == 0) {
                // encrypt the running block to get key stream for the next 8 characters
                int t0 = block0 ^ keySchedule[0];
                int t1 = block1 ^ keySchedule[1];
                int t2 = block2 ^ keySchedule[2];
                int t3 = block3 ^ keySchedule[3];
                int round;
                for (round = 4; round < 36; round += 8) {
                    int u0 = enc0[t0 & 0xFF] ^ enc1[(t1 >> 8) & 0xFF] ^ enc2[(t2 >> 16) & 0xFF] ^ enc3[t3 >>> 24] ^ keySchedule[round];
                    int u1 = enc0[t1 & 0xFF] ^ enc1[(t2 >> 8) & 0xFF] ^ enc2[(t3 >> 16) & 0xFF] ^ enc3[t0 >>> 24] ^ keySchedule[round + 1];
                    int u2 = enc0[t2 & 0xFF] ^ enc1[(t3 >> 8) & 0xFF] ^ enc2[(t0 >> 16) & 0xFF] ^ enc3[t1 >>> 24] ^ keySchedule[round + 2];
                    int u3 = enc0[t3 & 0xFF] ^ enc1[(t0 >> 8) & 0xFF] ^ enc2[(t1 >> 16) & 0xFF] ^ enc3[t2 >>> 24] ^ keySchedule[round + 3];
                    t0 = enc0[u0 & 0xFF] ^ enc1[(u1 >> 8) & 0xFF] ^ enc2[(u2 >> 16) & 0xFF] ^ enc3[u3 >>> 24] ^ keySchedule[round + 4];
                    t1 = enc0[u1 & 0xFF] ^ enc1[(u2 >> 8) & 0xFF] ^ enc2[(u3 >> 16) & 0xFF] ^ enc3[u0 >>> 24] ^ keySchedule[round + 5];
                    t2 = enc0[u2 & 0xFF] ^ enc1[(u3 >> 8) & 0xFF] ^ enc2[(u0 >> 16) & 0xFF] ^ enc3[u1 >>> 24] ^ keySchedule[round + 6];
                    t3 = enc0[u3 & 0xFF] ^ enc1[(u0 >> 8) & 0xFF] ^ enc2[(u1 >> 16) & 0xFF] ^ enc3[u2 >>> 24] ^ keySchedule[round + 7];
                }
                int u0 = enc0[t0 & 0xFF] ^ enc1[(t1 >> 8) & 0xFF] ^ enc2[(t2 >> 16) & 0xFF] ^ enc3[t3 >>> 24] ^ keySchedule[round];
                int u1 = enc0[t1 & 0xFF] ^ enc1[(t2 >> 8) & 0xFF] ^ enc2[(t3 >> 16) & 0xFF] ^ enc3[t0 >>> 24] ^ keySchedule[round + 1];
                int u2 = enc0[t2 & 0xFF] ^ enc1[(t3 >> 8) & 0xFF] ^ enc2[(t0 >> 16) & 0xFF] ^ enc3[t1 >>> 24] ^ keySchedule[round + 2];
                int u3 = enc0[t3 & 0xFF] ^ enc1[(t0 >> 8) & 0xFF] ^ enc2[(t1 >> 16) & 0xFF] ^ enc3[t2 >>> 24] ^ keySchedule[round + 3];
                int lastRound = round + 4;
                block0 = (sBox[u0 & 0xFF] & 0xFF) ^ ((sBox[(u1 >> 8) & 0xFF] & 0xFF) << 8)
                        ^ ((sBox[(u2 >> 16) & 0xFF] & 0xFF) << 16) ^ (sBox[u3 >>> 24] << 24) ^ keySchedule[lastRound];
                block1 = (sBox[u1 & 0xFF] & 0xFF) ^ ((sBox[(u2 >> 8) & 0xFF] & 0xFF) << 8)
                        ^ ((sBox[(u3 >> 16) & 0xFF] & 0xFF) << 16) ^ (sBox[u0 >>> 24] << 24) ^ keySchedule[lastRound + 1];
                block2 = (sBox[u2 & 0xFF] & 0xFF) ^ ((sBox[(u3 >> 8) & 0xFF] & 0xFF) << 8)
                        ^ ((sBox[(u0 >> 16) & 0xFF] & 0xFF) << 16) ^ (sBox[u1 >>> 24] << 24) ^ keySchedule[lastRound + 2];
                block3 = (sBox[u3 & 0xFF] & 0xFF) ^ ((sBox[(u0 >> 8) & 0xFF] & 0xFF) << 8)
                        ^ ((sBox[(u1 >> 16) & 0xFF] & 0xFF) << 16) ^ (sBox[u2 >>> 24] << 24) ^ keySchedule[lastRound + 3];
            }
            // Same split of each block into high and low 16-bit halves as in decryptString.
            switch (i % 8) {
                default: break;
                case 0: chars[i] = (char)(block0 >> 16 ^ chars[i]); break;
                case 1: chars[i] = (char)(block0 ^ chars[i]); break;
                case 2: chars[i] = (char)(block1 >> 16 ^ chars[i]); break;
                case 3: chars[i] = (char)(block1 ^ chars[i]); break;
                case 4: chars[i] = (char)(block2 >> 16 ^ chars[i]); break;
                case 5: chars[i] = (char)(block2 ^ chars[i]); break;
                case 6: chars[i] = (char)(block3 >> 16 ^ chars[i]); break;
                case 7: chars[i] = (char)(block3 ^ chars[i]); break;
            }
        }
        return new String(chars);
    }
}
