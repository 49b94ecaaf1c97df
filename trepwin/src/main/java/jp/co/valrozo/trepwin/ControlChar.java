package jp.co.valrozo.trepwin;

/**
 * Control characters embedded in the text data.
 */
public interface ControlChar {
	/**
	 * The codes are in the Unicode private use range, so they do not clash with ordinary
	 * characters.
	 */
	public static final char CC_0 = 0xe2d3;

	public static final char CC_1 = 0xe2d4;

	public static final char CC_5 = 0xe2d8;

	public static final char CC_SYOTAI = 0xe2dd;

	public static final char CC_SIZE = 0xe2de;

	public static final char CC_UL = 0xe2df;

	public static final char CC_GYOKAN = 0xe2e0;

	public static final char CC_RUBY = 0xe2e5;

	/**
	 * CC_MAX refers to this code, so a new code above it must also become CC_MAX.
	 */
	public static final char CC_ZYOHAKU = 0xe2e6;

	/** Lowest control character. */
	public static final char CC_MIN = CC_0;

	/** Highest control character. */
	public static final char CC_MAX = CC_ZYOHAKU;

}
