package com.dalvebex.msg;

import com.dalvebex.util.H;
import com.dalvebex.util.K;

/**
 * Conversions between ISO-8859-1 and the GSM 03.38 default alphabet.
 */
public class GsmHelper implements K {
    private static final GsmHelper INSTANCE = new GsmHelper();

    /**
     * The default alphabet, one character a 7-bit code. Codes with no ISO-8859-1 character (the
     * Greek capitals and the escape 0x1B) hold U+FFFF.
     */
    private static final String GSM_TABLE =
        "@\u00A3$\u00A5\u00E8\u00E9\u00F9\u00EC\u00F2\u00C7\n\u00D8\u00F8\r\u00C5\u00E5"
        + "\uFFFF_\uFFFF\uFFFF\uFFFF\uFFFF\uFFFF\uFFFF\uFFFF\uFFFF\uFFFF\uFFFF\u00C6\u00E6\u00DF\u00C9"
        + " !\"#\u00A4%&'()*+,-./0123456789:;<=>?"
        + "\u00A1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00C4\u00D6\u00D1\u00DC\u00A7"
        + "\u00BFabcdefghijklmnopqrstuvwxyz\u00E4\u00F6\u00F1\u00FC\u00E0";

    private GsmHelper() {
    }

    public static GsmHelper B() {
        return INSTANCE;
    }

    /**
     * @return each character as its GSM code; one with no code becomes '?'; null stays null
     */
    public static String iso2gsm(String s) {
        if (s == null)
            return null;
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            int code = s.charAt(i) <= 0xFF ? GSM_TABLE.indexOf(s.charAt(i)) : -1;
            sb.append(code < 0 ? '?' : (char)code);
        }
        return sb.toString();
    }

    /**
     * @return each GSM code as its ISO-8859-1 character; one with none becomes '?'; null stays
     *         null
     */
    public static String gsm2iso(String s) {
        if (s == null)
            return null;
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i) < GSM_TABLE.length() ? GSM_TABLE.charAt(s.charAt(i)) : '\uFFFF';
            sb.append(c == '\uFFFF' ? '?' : c);
        }
        return sb.toString();
    }

    /**
     * Packs 7-bit codes into octets: 8 septets into 7 octets.
     */
    public static byte[] B(byte[] septets) {
        byte[] octets = new byte[(septets.length * 7 + 7) / 8];
        for (int i = 0; i < septets.length; i++) {
            int bit = i * 7;
            int value = (septets[i] & 0x7F) << (bit % 8);
            octets[bit / 8] |= value;
            if (bit % 8 > 1)
                octets[bit / 8 + 1] |= value >> 8;
        }
        return octets;
    }

    /**
     * @return the octets as upper-case hex
     */
    public static String encodeIA5(byte[] octets) {
        return H.B(octets);
    }
}
