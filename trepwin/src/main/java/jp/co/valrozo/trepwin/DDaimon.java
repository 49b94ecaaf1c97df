package jp.co.valrozo.trepwin;

import java.awt.Component;
import java.awt.Graphics;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Large question built from a single data record.
 */
public class DDaimon extends DMondai {

	boolean zenmen;

	public DDaimon(DataRecord rec) {
		// Passes false, so only field 36 of the record can make this full-page.
		this(rec, false);
	}

	public DDaimon(DataRecord rec, boolean zenmen) {
		this.rec = rec;
		this.zenmen = zenmen;
	}

	/**
	 * Number of question fields, or of answer fields when kaitou is set.
	 * 
	 * @param kaitou true to count the answer fields
	 * @return field count
	 */
	protected int getMondaiCount(boolean kaitou) {
		int[] index = null;
		if ( kaitou == false ) {
			index = rec.listFieldIndex(FieldTag.FT_MONDAI);
		} else {
			// With showSyokai set, the count comes from field 20, while getAnswer may still fall
			// back to field 17 at an index.
			if ( Progress.showSyokai ) {
				index = rec.listFieldIndex(FieldTag.FT_SYOUKAI);
			} else {
				index = rec.listFieldIndex(FieldTag.FT_KAITOU);
			}
		}
		// A null index list counts as zero fields.
		if (index != null)
			return index.length;
		else
			return 0;
	}

	protected String getMondai(int index) {
		int[] idx = rec.listFieldIndex(FieldTag.FT_MONDAI);
		// An index past the last field gives null.
		if (index < idx.length)
			return rec.getStringIndexed(FieldTag.FT_MONDAI, idx[index]);
		else
			return null;
	}

	protected String getAnswer(int index) {
		if (Progress.showSyokai) {
			// A non-empty field 20 value wins. A null or empty one falls back to field 17 at the
			// same position.
			String answer = getSyokai(index);
			if (answer != null && answer.length() > 0)
				return answer;
		}

		int[] idx = rec.listFieldIndex(FieldTag.FT_KAITOU);
		if (index < idx.length)
			return rec.getStringIndexed(FieldTag.FT_KAITOU, idx[index]);
		else
			return null;
	}

	protected String getSyokai(int index) {
		int[] idx = rec.listFieldIndex(FieldTag.FT_SYOUKAI);
		if (index < idx.length)
			return rec.getStringIndexed(FieldTag.FT_SYOUKAI, idx[index]);
		else
			return null;
	}

	protected String getNumber() {
		return rec.getString(FieldTag.FT_SIKIBETU);
	}

	/**
	 * Question number, converted to full-width in vertical layout.
	 */
	protected String getNumberString() {
		String rtn = rec.getString(FieldTag.FT_SIKIBETU);
		if (doc.tate) {
			rtn = toZenkaku(rtn);
		}
		return rtn;
	}

	protected boolean isZenmenka() {
		// The constructor flag forces full-page. Otherwise field 36 must equal 1.
		return zenmen || rec.getInt(FieldTag.FT_ZENMENKA) == 1;
	}

	/**
	 * Distinct, trimmed, sorted values of the related-question fields.
	 * 
	 * @return the values, or null when there are none
	 */
	protected String[] getRuidai() {
		// The set merges values that are equal after TrepRecord.trim. Sorting gives a fixed order,
		// since HashSet order is unspecified. For example, "3", "1", "3" gives {"1", "3"}.
		HashSet ruiSet = new HashSet();
		int[] index = rec.listFieldIndex(FieldTag.FT_RUIDAIN);
		if (index != null) {
			for (int i = 0; i < index.length; i++) {
				String rui = rec.getStringIndexed(FieldTag.FT_RUIDAIN,
						index[i]);
				rui = TrepRecord.trim(rui);
				if (rui != null && rui.length() > 0)
					ruiSet.add(rui);
			}
		}
		if (ruiSet.size() > 0) {
			String[] rtn = new String[ruiSet.size()];
			ruiSet.toArray(rtn);
			Arrays.sort(rtn);
			return rtn;
		}
		return null;
	}

	/**
	 * Distinct, sorted values of the key-point fields.
	 * 
	 * @return the values, or null when there are none
	 */
	protected String[] getYouten() {
		HashSet youSet = new HashSet();
		// Unlike getRuidai, values are not trimmed, so entries that differ only in surrounding
		// spaces stay separate.
		int[] index = rec.listFieldIndex(FieldTag.FT_YOUTENN);
		if (index != null) {
			for (int i = 0; i < index.length; i++) {
				String youten = rec
						.getStringIndexed(FieldTag.FT_YOUTENN, index[i]);
				if (youten != null && youten.length() > 0)
					youSet.add(youten);
			}
		}
		if (youSet.size() > 0) {
			String[] rtn = new String[youSet.size()];
			youSet.toArray(rtn);
			Arrays.sort(rtn);
			return rtn;
		}
		return null;
	}

	protected void pack() {
		// Order matters: super.pack clears the layout state before the parser lays this part out
		// again.
		super.pack();
		doc.parser.setMon(this);
		doc.parser.parse();
	}

	/**
	 * Draws the check box images.
	 * @param g graphics
	 * @param destx x position
	 * @param desty y position
	 */
	protected void drawImage(Graphics g, int destx, int desty) {
		Component comp = doc.getComponent();
		if (monChk != null) {
			// For example, with document height 1000, desty 100, monChk.y 20 and check height 16,
			// x is 864.
			if (doc.tate) {
				// vertical layout: rotate the position
				int x = doc.getHeight() - desty - monChk.y - doc.getChkHeight();
				int y = destx + monChk.x;
				g.drawImage(doc.getChkImg(monChecked), x, y, comp);
			} else {
				g.drawImage(doc.getChkImg(monChecked), destx + monChk.x, desty
						+ monChk.y, comp);
			}
		}
		if (ruiChk != null) {
			if (doc.tate) {
				int x = doc.getHeight() - desty - ruiChk.y - doc.getChkHeight();
				int y = destx + ruiChk.x;
				g.drawImage(doc.getChkImg(ruiChecked), x, y, comp);
			} else {
				g.drawImage(doc.getChkImg(ruiChecked), destx + ruiChk.x, desty
						+ ruiChk.y, comp);
			}
		}
	}

	protected int getHaiten() {
		return rec.getInt(FieldTag.FT_KSHAITEN);
	}

	protected String getHaitenString() {
		return rec.getString(FieldTag.FT_PRHAITEN);
	}

	/**
	 * Printed page reference prefixed with an arrow.
	 * 
	 * @return the reference, or null when blank
	 */
	protected String getInjiPage() {
		String inji = rec.getString(FieldTag.FT_PRINTPG);
		if (inji != null && inji.trim().length() > 0) {
			// Blank or whitespace-only text gives null. Otherwise the untrimmed text gets the
			// arrow.
			return "\u2192" + inji;
		} else {
			return null;
		}
	}
}
