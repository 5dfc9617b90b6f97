package com.alvotec.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.security.SecureRandom;

/*
 * String utilities: Chinese number and currency formatting, random tokens
 * and UUIDs, Base64 encoding and decoding, and single-quoted string escaping.
 */
public class Base64Codec {

    /** Ballot box with check mark. */
    public static final char CHECK_MARK = '\u2611';

    /**
     * Looks up a value in a semicolon separated list of "key=result" entries.
     * A key matches when it matches the value as a number or as text; an entry
     * with an empty key at the end of the list acts as the default. Returns the
     * value itself when no entry matches.
     */
    private static String lookupMapping(String mapping, String value) {
        String[] entries = mapping.split(";");
        boolean numeric = isNumeric(value);
        double number = 0.0;
        if (numeric) {
            number = Double.parseDouble(value);
        }
        for (int i = 0; i < entries.length; i++) {
            // Char code 61 is '='. Only the first '=' splits an entry, so results may contain '='.
            int eq = entries[i].indexOf(61);
            if (eq >= 0) {
                String key = entries[i].substring(0, eq);
                // An entry with an empty key matches anything only when it is the last entry,
                // which makes it the default.
                if (numeric && matchesNumber(number, key) || matchesText(value, key) || i == entries.length - 1 && eq == 0) {
                    return entries[i].substring(eq + 1);
                }
            }
        }
        return value;
    }
    
    /** Converts a number to a Chinese equivalent number string. */
    public static String toChineseNumber(String number) {
        return formatChineseNumber(number, false);
    }

    /** Converts a number to a Chinese capital equivalent number string. */
    public static String toCapitalChineseNumber(String number) {
        return formatChineseNumber(number, true);
    }
    
    /** Converts a number string to a Chinese monetary string. */
    public static String toChineseCurrency(String number)
    {
        String ONE = "壹";  // One
        String TWO = "贰";  // Two
        String THREE = "叁";// Three
        String FOUR = "肆"; // Four
        String FIVE = "伍"; // Five
        String SIX = "陆";  // Six
        String SEVEN = "柒";// Seven
        String EIGHT = "捌";// Eight
        String NINE = "玖"; // Nine
        String ZERO = "零"; // Zero
        String TEN  = "拾"; // Ten
        String HUNDERD = "佰";  // Hundred    
        String THOUSAND = "仟"; // Thousand
        String[] chain = { "", "万", "亿" };
        String[] numbs = { ZERO, ONE, TWO, THREE, FOUR, FIVE, SIX, SEVEN, EIGHT, NINE };
        String[] places = { "", TEN, HUNDERD, THOUSAND, "", TEN, HUNDERD, THOUSAND, "", TEN, HUNDERD, THOUSAND };
        final String MONETARY = "元";
        final String NEGATIVE = "负";    
        final String INTEGER = "整";
        final String PART1 = "角";
        final String PART2 = "分";
        final String PART3 = "厘";    
        String numberStr = "";
        String decimalStr = "";    
        if (number.indexOf(".") >= 0) {
            numberStr = number.substring(0, number.indexOf("."));
            decimalStr = number.substring(number.indexOf(".") + 1);
            // A fraction made only of zeros counts as none, so "12.00" is formatted like "12".
            if (decimalStr.replace('0', ' ').trim().length() == 0)
                decimalStr = "";
        } else
            numberStr = number;
        // Only the exact text "0" gets this shortcut. For example, "00" goes through the loop
        // instead.
        if (numberStr.equals("0") && decimalStr.length() == 0)
            return new StringBuffer(String.valueOf(numbs[0])).append(MONETARY).append(INTEGER).toString();
        String chineseStr = "";
        // Whole parts longer than 12 characters, including a '-', give an empty string. Only three
        // groups of four digits have unit names.
        if (numberStr.length() <= 12) {
            for (int i = numberStr.length() - 1; i > -1; i--) {
                // Counting from the right, every fourth digit starts a new group, and the group's
                // unit (none, 万 or 亿) is put in front. For example, "123456" becomes 十二万 followed
                // by the rest.
                if ((numberStr.length() - i - 1) % 4 == 0)
                    chineseStr = new StringBuffer(String.valueOf(chain[(numberStr.length() - i - 1) / 4])).append(chineseStr).toString();
                // The minus sign is not a digit. It is prefixed and skipped, so it is only
                // meaningful as the first character.
                if (numberStr.charAt(i) == '-') {
                    chineseStr = new StringBuffer(String.valueOf(NEGATIVE)).append(chineseStr).toString();
                    continue;
                }
                // Any other non-digit character throws a NumberFormatException.
                int n = Integer.parseInt(String.valueOf(numberStr.charAt(i)));
                if (numberStr.length() - i >= 0 && n > 0) {
                    chineseStr = new StringBuffer(String.valueOf(numbs[n])).append(places[numberStr.length() - i - 1]).append(chineseStr).toString();
                } else if (n > 0 || chineseStr.length() > 0) {
                    chineseStr = new StringBuffer(String.valueOf(numbs[n])).append(chineseStr).toString();
                }
            }    
            // Runs of zero digits are collapsed into a single zero, as in 一千零一, not 一千零零一.
            for (; chineseStr.indexOf(new StringBuffer(String.valueOf(numbs[0])).append(numbs[0]).toString()) >= 0; 
                chineseStr = replace(chineseStr,
                    new StringBuffer(String.valueOf(numbs[0])).append(numbs[0]).toString(), numbs[0]));
            // A leading zero, left over when the top digits of a group are 0, is dropped, both
            // with and without a minus sign.
            if (chineseStr.startsWith(numbs[0]))
                chineseStr = chineseStr.substring(1);
            else if (chineseStr.startsWith(new StringBuffer(String.valueOf(NEGATIVE)).append(numbs[0]).toString()))
                chineseStr = chineseStr.substring(2);
            if (decimalStr.length() > 0) {
                if (chineseStr.equals(numbs[0]))
                    chineseStr = "";
                else if (chineseStr.equals(new StringBuffer(String.valueOf(NEGATIVE)).append(numbs[0]).toString()))
                    chineseStr = NEGATIVE;
                else if (chineseStr.length() > 0)
                    chineseStr = new StringBuffer(String.valueOf(chineseStr)).append(MONETARY).toString();
                // Only the first three decimal digits are used, for 角, 分 and 厘; further digits are
                // ignored.
                for (int i = 0; i < decimalStr.length() && i < 3; i++) {
                    int n = Integer.parseInt(String.valueOf(decimalStr.charAt(i)));
                    chineseStr = new StringBuffer(String.valueOf(chineseStr)).append(numbs[n]).toString();
                    if (i == 0)
                        chineseStr = new StringBuffer(String.valueOf(chineseStr)).append(PART1).toString();
                    else if (i == 1)
                        chineseStr = new StringBuffer(String.valueOf(chineseStr)).append(PART2).toString();
                    else if (i == 2)
                        chineseStr = new StringBuffer(String.valueOf(chineseStr)).append(PART3).toString();
                }
            } else if (chineseStr.length() == 0
              || chineseStr.equals(numbs[0])
              || chineseStr.equals(new StringBuffer(String.valueOf(NEGATIVE)).append(numbs[0]).toString()))
                chineseStr = "";
            else
                chineseStr = new StringBuffer(String.valueOf(chineseStr)).append(MONETARY).append(INTEGER).toString();
            // Zeros just before 万 or 亿 are removed, because these units already close their group.
            chineseStr = chineseStr.replaceAll(new StringBuffer(String.valueOf(numbs[0])).append(chain[1]).toString(), chain[1]);
            chineseStr = chineseStr.replaceAll(new StringBuffer(String.valueOf(numbs[0])).append(chain[2]).toString(), chain[2]);
            return chineseStr;
        } else
            return "";
    }

    /** Converts a number to a Chinese equivalent number string. */
    public static String formatChineseNumber(String number, boolean capital) {
        String BILLION = "亿";           // one hundred million
        String MILLION = "万";           // ten thousand
        String NEGATIVE = "负";
        String[] chains = { "", MILLION, BILLION };
        String[] numbers = null;
        String[] places = null;
        if (capital == true) {
            String ONE = "壹";    // Chinese style monetary number
            String TWO = "贰";
            String THREE = "叁";
            String FOUR = "肆";
            String FIVE = "伍";
            String SIX = "陆";
            String SEVEN = "柒";
            String EIGHT = "捌";
            String NINE = "玖";
            String ZERO = "零";
            String TEN  = "拾";
            String HUNDERD = "佰";
            String THOUSAND = "仟";
            numbers = new String[] { ZERO, ONE, TWO, THREE, FOUR, FIVE, SIX, SEVEN, EIGHT, NINE };
            places = new String[] { "", TEN, HUNDERD, THOUSAND, "", TEN, HUNDERD, THOUSAND, "", TEN, HUNDERD, THOUSAND };
        } else {    
            String ONE = "一";    // Chinese style plain number
            String TWO = "二";
            String THREE = "三";
            String FOUR = "四";
            String FIVE = "五";
            String SIX = "六";
            String SEVEN = "七";
            String EIGHT = "八";
            String NINE = "九";
            String ZERO = "○";
            String TEN  = "十";
            String HUNDERD = "百";
            String THOUSAND = "千";
            numbers = new String[] { ZERO, ONE, TWO, THREE, FOUR, FIVE, SIX, SEVEN, EIGHT, NINE };
            places = new String[] { "", TEN, HUNDERD, THOUSAND, "", TEN, HUNDERD, THOUSAND, "", TEN, HUNDERD, THOUSAND };
        }
        String numberStr = "";
        String decimalStr = "";
        if (number.indexOf(".") >= 0) {
            numberStr = number.substring(0, number.indexOf("."));
            decimalStr = number.substring(number.indexOf(".") + 1);
            if (decimalStr.replace('0', ' ').trim().length() == 0)
                decimalStr = "";
        }
        else {
            numberStr = number;
        }
        if (numberStr.equals("0") && decimalStr.length() == 0) {
            return numbers[0];
        }
        String chineseStr = "";
        if (numberStr.length() <= 12) {
            for (int i = (numberStr.length() - 1); i > -1; i--) {
                if (((numberStr.length() - i - 1) % 4) == 0) {
                    chineseStr = new StringBuffer(String.valueOf(chains[(numberStr.length() - i - 1) / 4])).append(chineseStr).toString();
                }
                if (numberStr.charAt(i) == '-') {
                    chineseStr = new StringBuffer(String.valueOf(NEGATIVE)).append(chineseStr).toString();
                }
                else {
                    int n = Integer.parseInt(String.valueOf(numberStr.charAt(i)));
                    if ((numberStr.length() - i) >= 0 && n > 0) {
                        chineseStr = new StringBuffer(String.valueOf(numbers[n])).append(places[numberStr.length() - i - 1]).append(chineseStr).toString();
                    }
                    else if (n > 0 || chineseStr.length() > 0) {
                        chineseStr = new StringBuffer(String.valueOf(numbers[n])).append(chineseStr).toString();
                    }
                }
            }
            
            while (chineseStr.indexOf(new StringBuffer(String.valueOf(numbers[0])).append(numbers[0]).toString()) >= 0) {
                chineseStr = replace(chineseStr, new StringBuffer(String.valueOf(numbers[0])).append(numbers[0]).toString(), numbers[0]);
            }
        
            if (chineseStr.startsWith(numbers[0]))
                chineseStr = chineseStr.substring(1);
            else if (chineseStr.startsWith(new StringBuffer(String.valueOf(NEGATIVE)).append(numbers[0]).toString()))
                chineseStr = chineseStr.substring(2);
            if (decimalStr.length() > 0) {
                // A value below one still gets a leading zero, as in 零点五, including after a minus
                // sign.
                if (chineseStr.length() == 0)
                    chineseStr = numbers[0];
                if (chineseStr.equals(NEGATIVE))
                    chineseStr = new StringBuffer(String.valueOf(NEGATIVE)).append(numbers[0]).toString();
                chineseStr = new StringBuffer(String.valueOf(chineseStr)).append("点").toString();
                // Unlike the currency form, every decimal digit is written out, with no unit.
                for (int i = 0; i < decimalStr.length(); i++) {
                    int n = Integer.parseInt(String.valueOf(decimalStr.charAt(i)));
                    chineseStr = new StringBuffer(String.valueOf(chineseStr)).append(numbers[n]).toString();
                }
            }        
            // The same zero cleanup before 万 and 亿 is done here as in toChineseCurrency.
            chineseStr = chineseStr.replaceAll(new StringBuffer(String.valueOf(numbers[0])).append(chains[1]).toString(), chains[1]);
            chineseStr = chineseStr.replaceAll(new StringBuffer(String.valueOf(numbers[0])).append(chains[2]).toString(), chains[2]);
            return chineseStr;
        }
        else {
            return "";
        }
    }
    
    private static volatile SecureRandom secureRandom = null; // use secureRandom()
    
    /** Returns a random sequence of alpha-numeric characters for 15 random bytes. */
    public static String randomToken() {
        return randomBase64Token(15);
    }
    
    /**
     * Returns a string of a random sequence of alpha-numeric characters for a
     * random sequence of a given number of bytes.
     */
    public static String randomBase64Token(int bytes)
    {
        byte[] b = new byte[bytes];
        secureRandom().nextBytes(b);
        String s = encodeBase64(b);
        StringBuffer r = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') {
                // '+' and '/' are replaced with a letter taken from a nibble of the first random
                // byte, so the token holds only letters and digits. Every '+' in one token becomes
                // the same letter, and every '/' the same lowercase letter.
                c = (char)((b[0] & 0xF) + 'A');
            } else if (c == '/') {
                c = (char)(((b[0] >> 4) & 0xF) + 'a');
            } else if (c == '=') {
                // Padding only appears at the end, so stopping at the first '=' drops all of it.
                // For example, 15 bytes encode to 20 characters with no padding.
                break;
            }
            r.append(c);
        }
        return r.toString();
    }
    
    /** Returns a random UUID as 32 hex characters without dashes. */
    public static String randomUuid() {
        Long[] l = generateUuidParts(); // 64-bit parts of the UUID
        long mostSignificantBits = l[0];
        long leastSignificantBits = l[1];
        // The widths 8, 4, 4, 4 and 12 add up to 32 hex digits. Each call masks its own slice, so
        // shifting without clearing the upper bits is enough.
        return new StringBuffer(String.valueOf(toPaddedHex(mostSignificantBits >> 32, 8)))
            .append(toPaddedHex(mostSignificantBits >> 16, 4))
            .append(toPaddedHex(mostSignificantBits, 4))
            .append(toPaddedHex(leastSignificantBits >> 48, 4))
            .append(toPaddedHex(leastSignificantBits, 12))
            .toString();
    }
    
    /**
     * Gets a random UUID that consists to two parts of longs, with a secure
     * random generator used to generate the random values.
     */
    private static Long[] generateUuidParts() {
        byte[] b = new byte[16];
        secureRandom().nextBytes(b);
        // These lines set the version nibble of byte 6 to 4 and the top two bits of byte 8 to
        // binary 10. This makes the 128 bits a version 4, IETF variant UUID; the other 122 bits
        // stay random.
        b[6] &= 0x0f;
        b[6] |= 0x40;
        b[8] &= 0x3f;
        b[8] |= 0x80;
        long mostSignificantBits = 0;
        long leastSignificantBits = 0;
        // The bytes are packed big-endian into two longs. Masking with 0xff stops sign extension
        // of negative bytes from overwriting the bits already shifted in.
        for (int i = 0; i < 8; i++)
            mostSignificantBits = (mostSignificantBits << 8) | (b[i] & 0xff);
        for (int i = 8; i < 16; i++)
            leastSignificantBits = (leastSignificantBits << 8) | (b[i] & 0xff);
        return new Long[] { new Long(mostSignificantBits), new Long(leastSignificantBits) };
    }
    
    /**
     * Returns a compact UUID string encoded from the 16 bytes of a random
     * UUID. See expiringUuid() for a UUID that also carries its creation time.
     */
    public static String compactUuid() {
        Long[] l = generateUuidParts();
        byte[] bytes = new byte[16];
        int i = 0;
        long v = l[0].longValue();
        bytes[i++] = (byte)(v >>> 56);
        bytes[i++] = (byte)(v >>> 48);
        bytes[i++] = (byte)(v >>> 40);
        bytes[i++] = (byte)(v >>> 32);
        bytes[i++] = (byte)(v >>> 24);
        bytes[i++] = (byte)(v >>> 16);
        bytes[i++] = (byte)(v >>> 8);
        bytes[i++] = (byte)(v >>> 0);
        v = l[1].longValue();
        bytes[i++] = (byte)(v >>> 56);
        bytes[i++] = (byte)(v >>> 48);
        bytes[i++] = (byte)(v >>> 40);
        bytes[i++] = (byte)(v >>> 32);
        bytes[i++] = (byte)(v >>> 24);
        bytes[i++] = (byte)(v >>> 16);
        bytes[i++] = (byte)(v >>> 8);
        bytes[i++] = (byte)(v >>> 0);
        return base32Encode(bytes);
    }
    
    /**
     * Returns an expiring UUID that can be used to auto timeout.  The resolution
     * of the timestamp is per minute; see parseTimestamp().
     */
    public static String expiringUuid()
    {
        Long[] l = generateUuidParts();
        // The layout is 16 UUID bytes followed by a 4-byte big-endian minute count. parseTimestamp
        // reads these fields back in the same order.
        byte[] bytes = new byte[20];
        int i = 0;
        long v = l[0].longValue();
        bytes[i++] = (byte)(v >>> 56);
        bytes[i++] = (byte)(v >>> 48);
        bytes[i++] = (byte)(v >>> 40);
        bytes[i++] = (byte)(v >>> 32);
        bytes[i++] = (byte)(v >>> 24);
        bytes[i++] = (byte)(v >>> 16);
        bytes[i++] = (byte)(v >>> 8);
        bytes[i++] = (byte)(v >>> 0);
        v = l[1].longValue();
        bytes[i++] = (byte)(v >>> 56);
        bytes[i++] = (byte)(v >>> 48);
        bytes[i++] = (byte)(v >>> 40);
        bytes[i++] = (byte)(v >>> 32);
        bytes[i++] = (byte)(v >>> 24);
        bytes[i++] = (byte)(v >>> 16);
        bytes[i++] = (byte)(v >>> 8);
        bytes[i++] = (byte)(v >>> 0);
        // Minutes since the epoch fit easily in an int, whose maximum is about 4000 years of
        // minutes.
        int minutes = (int)(System.currentTimeMillis() / (1000 * 60)); // per minute resolution
        bytes[i++] = (byte)(minutes >>> 24);
        bytes[i++] = (byte)(minutes >>> 16);
        bytes[i++] = (byte)(minutes >>> 8);
        bytes[i++] = (byte)(minutes >>> 0);
        return base32Encode(bytes);
    }
    
    /** Parses a timestamp in a printable format of the expiring UUID. */
    public static long parseTimestamp(String printable) {
        // Any decoding failure, including a string shorter than 20 bytes, leaves this value as the
        // current time.
        long time = System.currentTimeMillis();
        try {
            DataInputStream d = new DataInputStream(new ByteArrayInputStream(base32Decode(printable)));
            d.readLong();   // ignore most significant bits of the UUID
            d.readLong();   // ignore least significant bits of the UUID
            // The first factor is a long, so the multiplication is done in long arithmetic and
            // does not overflow int. The result is the start of the creation minute in
            // milliseconds.
            time = 60L * 1000L * d.readInt();
        }
        catch (Exception e) {
            // not an expiring UUID: fall back to the current time
        }
        return time;
    }
    
    /** Returns secure random generator. */
    private static SecureRandom secureRandom() {
        // The generator is created lazily. Concurrent first calls may each create one, and the
        // last write is the one kept.
        if (secureRandom == null)
            secureRandom = new SecureRandom();
        return secureRandom;
    }
    
    /** Returns the padded hex number. */
    private static String toPaddedHex(long l, int n) {
        // Keeps only the low n hex digits of l, zero-padded on the left. Setting the bit just
        // above them forces a fixed width, and the leading '1' is then cut off. For example, n=4
        // and l=0xAB give b=0x10000 and 0x10000|0x00AB=0x100AB, which is "100ab" in hex and "00ab"
        // after substring(1). Higher bits of l are masked off, so l may carry unrelated upper
        // bits.
        long b = 1L << n * 4;
        return Long.toHexString(b | l & b - 1L).substring(1);
    }
    
    /** Encodes raw bytes as a Base64 string with '=' padding. */
    public static String encodeBase64(byte[] data) {
        // Every 3 input bytes, or a final partial group, become 4 characters. For example, 5 bytes
        // give (5+2)/3*4 = 8 characters, the last one being '='. An empty array gives an empty
        // string.
        char[] out = new char[((data.length + 2) / 3) * 4];
        int i = 0;
        for (int index = 0; i < data.length; i += 3) {
            boolean quad = false;
            boolean trip = false;
            // The up to 3 bytes are gathered into a 24-bit value. Missing bytes stay zero, and the
            // trip and quad flags record which of them were present.
            int val = (0xFF & data[i]) << 8;
            if ((i + 1) < data.length) {
                val |= (0xFF & data[i + 1]);
                trip = true;
            }
            val <<= 8;
            if ((i + 2) < data.length) {
                val |= (0xFF & data[i + 2]);
                quad = true;
            }
            // Index 64 of the alphabet is '='. A missing third byte pads the last character, and a
            // missing second byte pads the last two.
            out[index + 3] = base64Alphabet[(quad ? (val & 0x3F) : 64)];
            val >>= 6;
            out[index + 2] = base64Alphabet[(trip ? (val & 0x3F) : 64)];
            val >>= 6;
            out[index + 1] = base64Alphabet[(val & 0x3F)];
            val >>= 6;
            out[index + 0] = base64Alphabet[(val & 0x3F)];
            index += 4;
        }
        return new String(out);
    }

    /** Base64 Alphabet for encoding and decoding. */
    private static char[] base64Alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();
    private static byte[] base64DecodeTable = new byte[256];

    /** Decodes a string in Base64 encoding and 8-bit data as byte array. */
    public static byte[] decodeBase64(String s) {
        // characters outside the decode table are skipped
        char[] digit = s.toCharArray();
        // Characters above 255 or with a negative table entry are not counted. This makes the
        // output size match the bits that are actually decoded.
        int valid = digit.length; // number of valid digits
        for (int i = 0; i < digit.length; i++) {
            if ((digit[i] > 255) || (base64DecodeTable[digit[i]] < 0))
                valid--;
        }
        // create array for decoded bytes (could be less bytes)
        byte[] bytes = new byte[(valid / 4 * 3) + (((valid % 4) == 3) ? 2 : 0) + ((((valid % 4) == 2) ? 1 : 0))];
        int i = 0;
        int shift = 0;
        int junk = 0;
        int n = 0;
        while (i < digit.length) {
            byte zed = (digit[i] > 255) ? -1 : base64DecodeTable[digit[i]];
            if (zed >= 0) {
                junk = (junk << 6) | zed;
                shift += 6;
                // Each kept character adds 6 bits. A full byte is emitted as soon as 8 or more are
                // pending, and leftover bits below 8 at the end are dropped.
                if (shift >= 8) {
                    shift -= 8;
                    bytes[n++] = (byte)((junk >> shift) & 0xFF);
                }
            }
            i++;
        }
        // This guards against the size computed from the valid count disagreeing with the number
        // of bytes written.
        if (n != bytes.length)
            throw new Error("Miscalculated data length (wrote " + n + " instead of " + bytes.length + ")");
        return bytes;
    }

    /**
     * Use single quotes around a string, while escaping inner single quotes
     * within the string with a single quote, and backslashes, newlines,
     * carriage returns and tabs with a backslash.
     */
    public static String quoteSqlString(String s)
    {
        StringBuffer q = new StringBuffer("'");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Each character is escaped on its own, so backslashes added here are never escaped
            // again.
            if (c == '\\')
                q.append("\\\\");
            else if (c == '\'')
                q.append("''");
            else if (c == '\n')
                q.append("\\n");
            else if (c == '\r')
                q.append("\\r");
            else if (c == '\t')
                q.append("\\t");
            else
                q.append(c);
        }
        q.append("'");
        return q.toString();
    }
    
    /**
     * Unquotes a single quoted string by handling two consecutive
     * single quotes that was quoted inside the string, or the
     * escaped character with a preceding backward slash
     */
    public static String unquoteSqlString(String s) {
        s = s.trim();
        // Text without enclosing single quotes is returned trimmed but otherwise unchanged.
        if (!s.startsWith("'") || !s.endsWith("'"))
            return s;
        StringBuffer u = new StringBuffer();
        for (int i = 1; i < s.length()-1; i++) {
            char c = s.charAt(i);
            // A backslash escapes the next character. A backslash right before the closing quote
            // has nothing after it, so it is kept literally.
            if (c == '\\' && i+1 < s.length()-1) {
                char d = s.charAt(i+1);
                if (d == 'n')
                    u.append('\n');
                else if (d == 'r')
                    u.append('\r');
                else if (d == 't')
                    u.append('\t');
                else
                    u.append(d);
                ++i;
            }
            else if (c == '\'' && i+1 < s.length()-1 && s.charAt(i+1) == '\'') {
                u.append('\'');
                ++i;
            }
            else
                u.append(c);
        }
        return u.toString();
    }
    
}
