/*
 * Heading part of the document, built by DDocParent for header entries. Each constructor stores a
 * type code (MONDAI, RUIDAI, YOUTEN, BANGOU or SELECT) along with only the data that type needs.
 * pack() then gives the parser the heading text for that type. Most of these texts begin with
 * fourTimesStart so that they are drawn enlarged.
 */
package jp.co.valrozo.trepwin;

/**
 * Heading part of the document.
 */
public class DHeader extends DMondai {
	public static final int MONDAI = 0;

	public static final int RUIDAI = 1;

	public static final int YOUTEN = 2;

	public static final int BANGOU = 3;
	
	public static final int SELECT = 4;

	int type;

	String number;

	String name;

	PageRange page;

	boolean visible;

	int total;

	/** Starts enlarged text. */
	static char[] fourTimesStart = { ControlChar.CC_SIZE, 0xe2d6 };

	/** Ends enlarged text. */
	static char[] fourTimesEnd = { ControlChar.CC_SIZE, ControlChar.CC_1 };
	
	DHeader(int type, boolean visible) {
		this.type = type;
		this.visible = visible;
	}

	DHeader(int type, DataRecord rec, PageRange page, boolean visible) {
		this.type = type;
		this.rec = rec;
		this.page = page;
		this.visible = visible;
	}

	DHeader(int type, String number, boolean visible) {
		this.type = type;
		this.number = number;
		this.visible = visible;
	}

	DHeader(int type, String name, String number, boolean visible) {
		this.type = type;
		this.name = name;
		this.number = number;
		this.visible = visible;
	}

	/**
	 * Lays out the heading text for its type; hidden headings are skipped.
	 */
	protected void pack() {
		// Hidden headings return before super.pack(), so the layout state they already have is not
		// cleared.
		if (visible == false)
			return;

		super.pack();
		doc.parser.setMon(this);
		if (doc.tate) {
			// number is reassigned here, so a second pack converts it again; toZenkaku leaves
			// full-width characters unchanged.
			number = toZenkaku(number);
		}

		if (type == DHeader.RUIDAI) {
			String str = new String(fourTimesStart) + "\u985e\u984c\u30c8\u30ec\u30fc\u30cb\u30f3\u30b0(" + number + ")";
			doc.parser.parseHeader2(str);
		} else if (type == DHeader.YOUTEN) {
			// The name goes inside full-width brackets, and the number is passed to parseHeader3
			// as a separate argument.
			doc.parser.parseHeader3("\uff3b" + name + "\uff3d", number);
		} else if (type == DHeader.BANGOU) {
			String str = null;
			// When no ban file is chosen, a fixed title is used; otherwise the base name that
			// BanWin returns for Progress.banSitei becomes the title.
			if (Progress.banSitei == null) {
				str = new String(fourTimesStart) + "\u91cd\u8981\u30c8\u30ec\u30fc\u30cb\u30f3\u30b0" + new String(fourTimesEnd);
			} else {
				str = new String(fourTimesStart) +
					BanWin.getBanFileBaseName(Progress.banSitei) + new String(fourTimesEnd);
			}
			doc.parser.parseHeader2(str);
		} else if (type == DHeader.SELECT) {
			String str = new String(fourTimesStart) + "\u91cd\u8981\u30c8\u30ec\u30fc\u30cb\u30f3\u30b0" + new String(fourTimesEnd);
			doc.parser.parseHeader2(str);
		} else {
			// MONDAI and any unknown type end up here and read rec, which only the four-argument
			// constructor sets.
			doc.parser.parseHeader(rec.getString(FieldTag.FT_STITLE), page);
		}
	}
}
