/*
 * Builds an eight-letter machine key from Windows registry values under HKEY_LOCAL_MACHINE.
 * getMKey concatenates five values, each taken through getStrX from the NT key or else the 9x key,
 * hashes them with MD5 and maps eight digest bytes to letters. The result is cached in a static
 * field, so the registry is read once per process.
 */
package jp.co.valrozo.trepwin;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MKey
{
	/**
	 * Each input byte becomes two chars, so the output is twice as long: one from the shifted high
	 * bits and one from the low nibble offset from 'A', which gives 'A' to 'P'.
	 */
	static String b2s(byte[] b)
	{
		char[] c = new char[b.length<<1];
		for (int i=0, j=0; i<b.length; i++, j+=2) {
			c[j]  =(char)((b[i]>>4)&0x3f);
			c[j+1]=(char)((b[i]&0x0f)+0x41);
		}
		return new String(c);
	}
	/**
	 * Splits the int into four bytes, most significant first; 0x01020304 gives bytes 1, 2, 3, 4
	 * and then eight chars.
	 */
	static String d2s(int d)
	{
		byte[] b = new byte[4];
		for (int i=0, j=24; i<4; i++, j-=8) {
			b[i]=(byte)(d >> j);
		}
		return b2s(b);
	}

	static String mKey = null;
	MKey() {}
	GetRegistry reg = new GetRegistry();
	/**
	 * Converts a String, Integer or byte[] registry value to text; other types or no value give
	 * null.
	 */
	String getStr(String base, String key)
	{
		Object o = reg.getRegValue(GetRegistry.HKEY_LOCAL_MACHINE,
									base, key);
		if (o instanceof String) return (String)o;
		if (o instanceof Integer) return d2s(((Integer)o).intValue());
		if (o instanceof byte[]) return b2s((byte[])o);
		return null;
	}

	static final String wcvn = "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion";
	static final String wcv9 = "Software\\Microsoft\\Windows\\CurrentVersion";
	/**
	 * Returns an empty string when neither key holds a value, so getMKey can always append the
	 * result.
	 */
	String getStrX(String k1, String k2)
	{
		String s;

		s = getStr(wcvn, k1);
		if (s != null)
			return s;
		s = getStr(wcv9, k2);
		if (s != null)
			return s;
		return "";
	}
	String getStrB(String key) { return getStrX(key, key); }

	public static String getMKey()
	{
		if (mKey == null) {
			MKey mk = new MKey();
			StringBuffer sb = new StringBuffer();
			sb.append(mk.getStrB("ProductId"));
			sb.append(mk.getStrB("RegisterOwner"));
			sb.append(mk.getStrB("RegisteredOrganization"));
			sb.append(mk.getStrX("InstallDate", "FirstInstallDateTime"));
			sb.append(mk.getStrB("DigitalProductId"));

			// getBytes uses the platform default charset, so the key depends on it.
			byte[] b = sb.toString().getBytes();
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(b);
				byte[] dk = md.digest();
				char[] kc = new char[8];
				for (int i=0; i<8; i++) {
					// Digest bytes 4 to 11 are each reduced modulo 26 into 'A' to 'Z'; a byte of
					// 0xC8 is 200, and 200 % 26 = 18 gives 'S'.
					kc[i]=(char)(((dk[i+4]&0xff)%26)+0x41);
				}
				mKey = new String(kc);
			} catch (NoSuchAlgorithmException nsae) {
				mKey = "99999999";
			}
		}
		return mKey;
	}
} // end of class MKey
