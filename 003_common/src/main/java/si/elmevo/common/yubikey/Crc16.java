/*
 * Computes a 16-bit CRC bit by bit, least significant bit first, with reflected polynomial 0x8408
 * and preset 0xFFFF, then complements it.
 */
package si.elmevo.common.yubikey;

public class Crc16 {

	private static final int PRESET_VALUE = 0xFFFF;
	private static final int POLYNOMIAL = 0x8408;

	public static int calculateCrc16(byte[] data) {
		int current_crc_value = PRESET_VALUE;
		for (int i = 0; i < data.length; i++) {
			current_crc_value = current_crc_value ^ (data[i] & 0xFF);
			for (int j = 0; j < 8; j++) {
				if ((current_crc_value & 0x0001) != 0) {
					current_crc_value = (current_crc_value >>> 1) ^ POLYNOMIAL;
				} else {
					current_crc_value = (current_crc_value >>> 1);
				}
			}
		}
		// Complementing an int also sets the upper 16 bits, so the mask keeps 0..65535. Empty
		// input gives 0.
		current_crc_value = ~current_crc_value;
		current_crc_value = (current_crc_value & 0xFFFF);
		return current_crc_value;
	}
}
