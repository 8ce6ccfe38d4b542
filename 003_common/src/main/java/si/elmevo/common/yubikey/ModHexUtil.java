/*
 * Converts modhex text to bytes by mapping each letter to a hex digit, then passing the hex string
 * to ByteUtil.fromHexString.
 */
package si.elmevo.common.yubikey;

import si.elmevo.common.utils.ByteUtil;

public class ModHexUtil {

	public static byte[] fromModhexString(String text) {
		String hex = toHexText(text);
		return ByteUtil.fromHexString(hex);
	}


	/**
	 * The letters c b d e f g h i j k l n r t u v stand for hex digits 0 to f in that order, so
	 * "cbdl" becomes "012a". Any other character, including uppercase, is dropped rather than
	 * rejected, which shortens the output.
	 */
	private static String toHexText(String modhex) {
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < modhex.length(); i++) {
			char c = modhex.charAt(i);
			if (c == 'c') {
				buffer.append("0");
			} else if (c == 'b') {
				buffer.append("1");
			} else if (c == 'd') {
				buffer.append("2");
			} else if (c == 'e') {
				buffer.append("3");
			} else if (c == 'f') {
				buffer.append("4");
			} else if (c == 'g') {
				buffer.append("5");
			} else if (c == 'h') {
				buffer.append("6");
			} else if (c == 'i') {
				buffer.append("7");
			} else if (c == 'j') {
				buffer.append("8");
			} else if (c == 'k') {
				buffer.append("9");
			} else if (c == 'l') {
				buffer.append("a");
			} else if (c == 'n') {
				buffer.append("b");
			} else if (c == 'r') {
				buffer.append("c");
			} else if (c == 't') {
				buffer.append("d");
			} else if (c == 'u') {
				buffer.append("e");
			} else if (c == 'v') {
				buffer.append("f");
			}
		}
		return buffer.toString();
	}

}
