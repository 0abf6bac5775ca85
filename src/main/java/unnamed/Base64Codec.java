/*
 * Converts byte arrays to and from Base64 character bytes. encode packs each three input bytes
 * into a 24-bit value and emits four alphabet characters; decode gathers six-bit values from
 * valueOf and writes three bytes per four characters, then the bytes of any shorter tail.
 */
package unnamed;

/**
 * Base64 with the standard alphabet and '=' padding, no line breaks. The decoder skips every
 * byte outside the alphabet (line breaks, spaces) and stops at the first '='.
 */
public final class Base64Codec {
    private static final byte[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

    private Base64Codec() {
    }

    public static byte[] encode(byte[] data) {
        // Rounds up to whole four-character groups, e.g. 4 input bytes give 8 characters.
        byte[] out = new byte[(data.length + 2) / 3 * 4];
        int o = 0;
        for (int i = 0; i < data.length; i += 3) {
            int rest = data.length - i;
            int bits = (data[i] & 0xff) << 16;
            if (rest > 1) {
                bits |= (data[i + 1] & 0xff) << 8;
            }
            if (rest > 2) {
                bits |= data[i + 2] & 0xff;
            }
            out[o++] = ALPHABET[(bits >> 18) & 63];
            out[o++] = ALPHABET[(bits >> 12) & 63];
            // A last group of one byte gives two characters and "==", of two bytes three
            // characters and "=".
            out[o++] = rest > 1 ? ALPHABET[(bits >> 6) & 63] : (byte)'=';
            out[o++] = rest > 2 ? ALPHABET[bits & 63] : (byte)'=';
        }
        return out;
    }

    public static byte[] decode(byte[] data) {
        // Never smaller than the decoded size, since skipped characters only lower it; the result
        // is trimmed to o bytes at the end.
        byte[] out = new byte[data.length * 3 / 4];
        int o = 0;
        int bits = 0;
        int count = 0;
        for (int i = 0; i < data.length && data[i] != '='; i++) {
            int value = valueOf(data[i]);
            if (value < 0) {
                continue;
            }
            bits = (bits << 6) | value;
            if (++count == 4) {
                out[o++] = (byte)(bits >> 16);
                out[o++] = (byte)(bits >> 8);
                out[o++] = (byte)bits;
                bits = 0;
                count = 0;
            }
        }
        // Two leftover characters hold 12 bits, one byte plus 4 dropped bits; three hold 18, two
        // bytes plus 2 dropped; one alone yields nothing.
        if (count == 2) {
            out[o++] = (byte)(bits >> 4);
        } else if (count == 3) {
            out[o++] = (byte)(bits >> 10);
            out[o++] = (byte)(bits >> 2);
        }
        byte[] result = new byte[o];
        System.arraycopy(out, 0, result, 0, o);
        return result;
    }

    private static int valueOf(byte b) {
        if (b >= 'A' && b <= 'Z') {
            return b - 'A';
        }
        if (b >= 'a' && b <= 'z') {
            return b - 'a' + 26;
        }
        if (b >= '0' && b <= '9') {
            return b - '0' + 52;
        }
        if (b == '+') {
            return 62;
        }
        if (b == '/') {
            return 63;
        }
        return -1;
    }
}
