package quavavex.shared.core;

/**
 * Converts bytes to and from hex text, two digits per byte, so binary data can be kept in string
 * settings.
 */
public class HexString {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Gives two upper-case digits per byte, e.g. {0x0A, (byte)0xFF} gives "0AFF".
	 */
	public static String byteArrayToHexString(byte[] aryBytes) {
		StringBuilder sb = new StringBuilder(aryBytes.length * 2);
		for( int z = 0; z < aryBytes.length; z++ ) {
			sb.append(HEX_DIGITS[(aryBytes[z] >> 4) & 0x0F]);
			sb.append(HEX_DIGITS[aryBytes[z] & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * Reads what byteArrayToHexString wrote; either case is accepted.
	 */
	public static byte[] hexStringToByteArray(String strHex) {
		byte[] aryBytes = new byte[strHex.length() / 2];
		for( int z = 0; z < aryBytes.length; z++ ) {
			int nHigh = Character.digit(strHex.charAt(z * 2), 16);
			int nLow = Character.digit(strHex.charAt(z * 2 + 1), 16);
			aryBytes[z] = (byte)((nHigh << 4) | nLow);
		}
		return aryBytes;
	}

}
