package jp.co.valrozo.trepwin;

import java.math.BigInteger;

/**
 * Windowsレジストリ定数の定義、レジストリから値を取得するJavaラッパ。
 */
public class GetRegistry {

	/**
	 * Stored as negative longs: HKEY_CLASSES_ROOT is -2147483648, which is the int 0x80000000
	 * sign-extended. The others follow in steps of 1.
	 */
	public static long HKEY_CLASSES_ROOT	= Integer.MIN_VALUE;
	public static long HKEY_CURRENT_USER	= Integer.MIN_VALUE+1;
	public static long HKEY_LOCAL_MACHINE	= Integer.MIN_VALUE+2;
	public static long HKEY_USERS			= Integer.MIN_VALUE+3;
	public static long HKEY_PERFORMANCE_DATA = Integer.MIN_VALUE+4;
	public static long HKEY_CURRENT_CONFIG	= Integer.MIN_VALUE+5;
	public static long HKEY_DYN_DATA		= Integer.MIN_VALUE+6;

	public static int REG_NONE							= 0; // No value type
	public static int REG_SZ							= 1; // Unicode nul terminated string
	public static int REG_EXPAND_SZ						= 2; // Unicode nul terminated string (with environment variable references)
	public static int REG_BINARY						= 3; // Free form binary
	public static int REG_DWORD							= 4; // 32-bit number
	/**
	 * Same value as REG_DWORD, so both names match the DWORD branch in getRegValue.
	 */
	public static int REG_DWORD_LITTLE_ENDIAN			= 4; // 32-bit number (same as REG_DWORD)
	public static int REG_DWORD_BIG_ENDIAN				= 5; // 32-bit number
	public static int REG_LINK							= 6; // Symbolic Link (unicode)
	public static int REG_MULTI_SZ						= 7; // Multiple Unicode strings
	public static int REG_RESOURCE_LIST					= 8; // Resource list in the resource map
	public static int REG_FULL_RESOURCE_DESCRIPTOR		= 9; // Resource list in the hardware description
	public static int REG_RESOURCE_REQUIREMENTS_LIST	= 10;

	/**
	 * Request codes for GetRegValueData: size or type.
	 */
	static int REG_SIZE	= 0;
	static int REG_TYPE	= 1;

	private native int GetRegValueData(long hkey, String subKey, String value, int request);
	private native byte[] GetRegValue(long hkey, String subKey, String value);

	/**
	 * レジストリから値を読み出します。
	 *
	 * @param hkey レジストリキー(GetRegistry.HKEY_XXX)
	 * @param subkey サブキー名
	 * @param value 値名
	 * @return レジストリの値(REG_DWORDの場合はIntegerを、REG_SZ,REG_EXPAND_SZ
	 *         ,REG_MULTI_SZ型の場合は文字列を、他の型の値の場合はそのまま
	 *         byte配列で返します。値がない場合はnullを返します。)
	 */
	Object getRegValue(long hkey, String subkey, String value) {
		byte[] vb = GetRegValue(hkey, subkey, value);
		Object result = vb;
		int datatype = GetRegValueData(hkey, subkey, value, REG_TYPE);
		// Missing data returns null whatever the type. Types not listed below come back as the raw
		// byte[].
		if (vb != null) {
			if (datatype == REG_DWORD || datatype == REG_DWORD_BIG_ENDIAN) {
				// BigInteger reads the bytes big-endian as two's complement, and intValue keeps
				// the low 32 bits. For example, {1,0,0,0} gives 16777216.
				BigInteger big_value = new BigInteger(vb);
				result = new Integer(big_value.intValue());
			}
			else if (datatype == REG_SZ || datatype == REG_EXPAND_SZ || datatype == REG_MULTI_SZ) {
				// Decoded with the platform default charset. REG_MULTI_SZ separators stay inside
				// the one string.
				result = new String(vb);
			}
		}
		return result;
	}

	/**
	 * getRegValueで取得したレジストリ値の種類を取得します。
	 * @param hkey レジストリキー(GetRegistry.HKEY_XXX)
	 * @param subkey サブキー名
	 * @param value 値名
	 * @return	レジストリ値の種類(GetRegistry.REG_XXX)
	 */
	int getRegValueType(long hkey, String subkey, String value) {
		return GetRegValueData(hkey, subkey, value, REG_TYPE);
	}
}
