/*
 * Converts byte arrays to and from uppercase hex and standard Base64 text, and checks whether a
 * string has the shape of either encoding.
 */
package si.elmevo.common.utils;

import java.util.Base64;

public final class ByteUtil {

    private ByteUtil() {
    }

    public static String toHexString(byte[] data) {
        if (data == null)
            return null;
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            // Masks to 0–255 so negative bytes still print as two digits, e.g. -1 gives 255 and
            // "FF", while 10 is below 0x10 and gets a leading zero to become "0A".
            int n = b & 0xFF;
            if (n < 0x10)
                text.append("0");
            text.append(Integer.toHexString(n).toUpperCase());
        }
        return text.toString();
    }
    
    public static byte[] fromHexString(String text) {
        if (text==null)
            return null;
        try {
            // An odd trailing character is ignored, e.g. "ABC" gives the single byte 0xAB; any
            // parse failure is rethrown as a RuntimeException.
            byte[] data = new byte[text.length()/2];
            for (int i=0; i<data.length; i++) {
                String part = text.substring(i*2, i*2+2);
                // Values 0x80 to 0xFF wrap to negative bytes in this cast.
                byte b = (byte)Integer.parseInt(part,16);
                data[i] = b;
            }
            return data;
        } catch(Exception e) {
            throw new RuntimeException("Error decoding HEX string",e);
        }
    }

    public static boolean isHexString(String text) {
        if (StringUtil.isEmpty(text))
            return false;
        if ((text.length()%2)!=0)
            return false;
        if (!text.matches("[0-9a-fA-F]+"))
            return false;
        return true;
    }
 
    public static String toBase64String(byte[] data) {
        Base64.Encoder encoder = Base64.getEncoder();
        String text = encoder.encodeToString(data);
        return text.trim();
    }
    
    public static byte[] fromBase64String(String text) {
        try {
            Base64.Decoder decoder = Base64.getDecoder();
            // The basic decoder rejects whitespace and characters outside the alphabet; those
            // failures and a null text come back wrapped in a RuntimeException.
            return decoder.decode(text);
        } catch(Exception e) {
            throw new RuntimeException("Error decoding base64 string",e);
        }
    }
    
    public static boolean isBase64String(String text) {
        if (StringUtil.isEmpty(text))
            return false;
        if ((text.length()%4)!=0)
            return false;
        // '=' is accepted only within the last four characters; everything before them must be
        // Base64 alphabet characters.
        if (!text.substring(0,text.length()-4).matches("[0-9a-zA-Z+/]*"))
            return false;
        if (!text.substring(text.length()-4).matches("[0-9a-zA-Z+/=]+")) 
            return false;
        return true;
    }
    
}
