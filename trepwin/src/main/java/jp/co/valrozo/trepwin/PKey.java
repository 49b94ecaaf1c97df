/*
 * Converts between a 23-character product key (pkey) and the pair of an 8-character base-36 key
 * (dkey) and a 14-bit number (exp), scrambled with the MD5 hash of the mkey given to the
 * constructor. getPKey packs dkey and exp into 60 bits, XORs them with the hash and writes 5 bits
 * per character, each group carrying digest check bits. decode reverses those steps and rejects
 * keys whose check bits differ. The setters clear the other form, so the getters rebuild it
 * lazily. The MessageDigest is static and shared by all instances.
 */
package jp.co.valrozo.trepwin;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PKey {
	static char[] hexChars = "0123456789ABCDEF".toCharArray();

	/**
	 * 32 symbols, so each key character carries exactly 5 bits.
	 */
	static byte[] alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".getBytes();

	/**
	 * Stores index + 1, so 0 marks a byte that is not in the alphabet; decode skips those bytes,
	 * including dashes.
	 */
	static byte[] alphabetIndex = new byte[256];
	static {
		for (int i = 0; i < 32; ++i) {
			alphabetIndex[alphabet[i]] = (byte) (i + 1);
		}
	}

	/**
	 * Two uppercase hex digits per byte, high nibble first.
	 */
	static String toHex(byte[] b) {
		char[] c = new char[b.length << 1];
		int i = 0;
		int j = 0;
		while (i < b.length) {
			c[j] = hexChars[(b[i] >> 4) & 0x0f];
			c[j + 1] = hexChars[b[i] & 0x0f];
			i += 1;
			j += 2;
		}
		return new String(c);
	}

	static MessageDigest messageDigest;

	String pkey;

	String dkey;

	int exp;

	byte[] hash;

	public PKey(String mkey) throws NoSuchAlgorithmException {
		// initialize MessageDigest.
		if (messageDigest == null) {
			messageDigest = MessageDigest.getInstance("MD5");
		}

		// generate hash from mkey.
		messageDigest.reset();
		messageDigest.update(mkey.getBytes());
		hash = messageDigest.digest();
	}

	public void setPKey(final String pkey) {
		this.pkey = pkey;
		exp = -1;
		dkey = null;
	}

	public void setDKey(final String dkey) {
		this.dkey = dkey;
		pkey = null;
	}

	public void setExp(int exp) {
		this.exp = exp;
		pkey = null;
	}

	/**
	 * XORs buf with the 16-byte MD5 hash, cycling through it. An 8-byte buffer uses only the first
	 * 8 hash bytes, and applying it twice restores the input.
	 */
	void xorWithHash(byte[] buf) {
		int j = 0; // index to digest buffer.
		for (int i = 0; i < buf.length; ++i) {
			buf[i] ^= hash[j++];
			if (j >= hash.length)
				j = 0;
		}
	}

	public String getPKey() {
		if (pkey == null) {
			// generate pkey from dkey and exp.
			byte[] srcBytes = dkey.getBytes();
			// Reads dkey as base 36, where characters outside 0-9 and A-Z still multiply by 36.
			// Eight digits stay below 2^42.
			long k = 0;
			for (int i = 0; i < srcBytes.length; i++) {
				k *= 36;
				byte b = srcBytes[i];
				if (b >= '0' && b <= '9') {
					k += b - '0';
				} else if (b >= 'A' && b <= 'Z') {
					k += b - 'A' + 10;
				}
			}
			// Bits 21..41 move up 14 places to make room for exp in bits 21..34. Example: dkey
			// "00000010" gives 36; with exp 5 the result is 36 + (5 << 21) = 10485796.
			k = ((k & 0x3ffffe00000L) << 14) | (((long) exp & 0x3fffL) << 21)
					| (k & 0x1fffffL);

			byte[] keyBytes = new byte[8];
			for (int i = 7; i >= 0; --i) {
				keyBytes[i] = (byte) (k & 0xff);
				k >>= 8;
			}

			messageDigest.reset();
			messageDigest.update(keyBytes);
			byte[] digestBytes = messageDigest.digest();
			xorWithHash(keyBytes);
			k = 0;
			for (int i = 0; i < 8; ++i) {
				k = (k << 8) | (keyBytes[i] & 0xff);
			}

			byte[] checkBytes = new byte[15];
			int i = 0;
			int j = 55;
			while (i < 12) {
				// Each byte gets 5 key bits, 55 down to 0, below 3 bits of the digest of the
				// unscrambled key. Byte 12 adds 4 more digest bits, for 100 bits in total.
				checkBytes[i] = (byte) ((digestBytes[i] & 0xe0) | ((k >> j) & 0x1f));
				++i;
				j -= 5;
			}
			checkBytes[12] = (byte) (digestBytes[12] & 0xf0);

			// Only the first 20 of the 24 symbols are used, which equals the 100 bits above.
			byte[] groupBytes = new byte[24];
			int outPos = 0;
			int inPos = 0;
			while (outPos < 24) {
				groupBytes[outPos] = alphabet[(checkBytes[inPos] >> 3) & 0x1f];
				groupBytes[outPos + 1] = alphabet[((checkBytes[inPos] << 2) | ((checkBytes[inPos + 1] >> 6) & 0x03)) & 0x1f];
				groupBytes[outPos + 2] = alphabet[(checkBytes[inPos + 1] >> 1) & 0x1f];
				groupBytes[outPos + 3] = alphabet[((checkBytes[inPos + 1] << 4) | ((checkBytes[inPos + 2] >> 4) & 0x0f)) & 0x1f];
				groupBytes[outPos + 4] = alphabet[((checkBytes[inPos + 2] << 1) | ((checkBytes[inPos + 3] >> 7) & 0x01)) & 0x1f];
				groupBytes[outPos + 5] = alphabet[(checkBytes[inPos + 3] >> 2) & 0x1f];
				groupBytes[outPos + 6] = alphabet[((checkBytes[inPos + 3] << 3) | ((checkBytes[inPos + 4] >> 5) & 0x07)) & 0x1f];
				groupBytes[outPos + 7] = alphabet[checkBytes[inPos + 4] & 0x1f];
				outPos += 8;
				inPos += 5;
			}

			byte[] withDashes = new byte[23];
			int srcPos = 0;
			int dstPos = 0;
			// Inserts a dash before every fifth symbol, giving four groups of five separated by
			// dashes.
			while (srcPos < 20) {
				if ((dstPos % 6) == 5)
					withDashes[dstPos++] = '-';
				withDashes[dstPos] = groupBytes[srcPos];
				++srcPos;
				++dstPos;
			}
			pkey = new String(withDashes);
		}
		return pkey;
	}

	public String getDKey() {
		// If decode fails, dkey stays null and is returned as null.
		if (dkey == null) {
			decode();
		}
		return dkey;
	}

	public int getExp() {
		if (exp < 0) {
			decode();
		}
		return exp;
	}

	/**
	 * Needs pkey set. Returns false when fewer than 20 alphabet symbols are found, or when
	 * anything follows the twentieth.
	 */
	boolean decode() {
		byte[] pkeyBytes = pkey.getBytes();
		byte[] packed = new byte[24];
		int phPos = 0;
		int packedLen = 0;
		while (phPos < pkeyBytes.length && packedLen < 20) {
			byte b = alphabetIndex[pkeyBytes[phPos] & 0xff];
			if (b > 0) {
				packed[packedLen++] = (byte) (b - 1);
			}
			++phPos;
		}
		if (phPos < pkeyBytes.length || packedLen < 20) {
			return false;
		}
		byte[] encBytes = new byte[15];
		int pkPos = 0; // index of packed.
		int ekPos = 0; // index of encBytes.
		while (pkPos < 24) {
			encBytes[ekPos] = (byte) ((packed[pkPos] << 3) | (packed[pkPos + 1] >> 2));
			encBytes[ekPos + 1] = (byte) ((packed[pkPos + 1] << 6)
					| (packed[pkPos + 2] << 1) | (packed[pkPos + 3] >> 4));
			encBytes[ekPos + 2] = (byte) ((packed[pkPos + 3] << 4) | (packed[pkPos + 4] >> 1));
			encBytes[ekPos + 3] = (byte) ((packed[pkPos + 4] << 7)
					| (packed[pkPos + 5] << 2) | (packed[pkPos + 6] >> 3));
			encBytes[ekPos + 4] = (byte) ((packed[pkPos + 6] << 5) | packed[pkPos + 7]);
			pkPos += 8;
			ekPos += 5;
		}

		long k = 0;
		byte[] keyBytes = new byte[8];
		for (int idx = 0; idx < 12; ++idx) {
			k = (k << 5) | (encBytes[idx] & 0x1f);
		}
		for (int idx = 7; idx >= 0; --idx) {
			keyBytes[idx] = (byte) (k & 0xff);
			k >>= 8;
		}

		xorWithHash(keyBytes);
		// Clears the top nibble, which the 60 transported bits cannot carry, so the digest is
		// computed over the same 8 bytes that getPKey hashed.
		keyBytes[0] &= 0x0f;

		k = 0;
		for (int idx = 0; idx < 8; ++idx) {
			k = (k << 8) | (keyBytes[idx] & 0xff);
		}

		messageDigest.reset();
		messageDigest.update(keyBytes);
		byte[] digestBytes = messageDigest.digest();
		for (int idx = 0; idx < 12; ++idx) {
			if ((0xe0 & (encBytes[idx] ^ digestBytes[idx])) != 0)
				return false;
		}
		if ((0xf0 & (encBytes[12] ^ digestBytes[12])) != 0)
			return false;

		exp = (int) (k >> 21) & 0x3fff;
		// Undoes the 14-bit shift; the loop below then writes exactly 8 base-36 digits, padding
		// with leading '0'.
		k = ((k >> 14) & 0x3ffffe00000L) | (k & 0x1fffffL);
		byte[] dkBytes = new byte[8];
		for (int idx = 7; idx >= 0; --idx) {
			int digit = (int) (k % 36);
			k /= 36;
			if (digit < 10) {
				dkBytes[idx] = (byte) (digit + '0');
			} else {
				dkBytes[idx] = (byte) (digit - 10 + 'A');
			}
		}
		dkey = new String(dkBytes);

		return true;
	}
}
