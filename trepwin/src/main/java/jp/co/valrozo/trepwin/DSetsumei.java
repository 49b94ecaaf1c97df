/*
 * Explanation part built from one record. Its count and its texts both come from the FT_SETUMEI
 * fields, and pack() clears the layout before the parser lays them out.
 */
package jp.co.valrozo.trepwin;

/**
 * Explanation part of the document.
 */
public class DSetsumei extends DMondai {

	public DSetsumei(DataRecord rec) {
		this.rec = rec;
	}

	/**
	 * kaitou is ignored, so question and answer counts are equal.
	 */
	protected int getMondaiCount(boolean kaitou) {
		int index[] = rec.listFieldIndex(FieldTag.FT_SETUMEI);
		return index.length;
	}

	protected String getMondai(int index) {
		int idx[] = rec.listFieldIndex(FieldTag.FT_SETUMEI);
		if (index < idx.length) {
			return rec.getStringIndexed(FieldTag.FT_SETUMEI, idx[index]);
		} else {
			return null;
		}
	}

	protected boolean isZenmenka() {
		return rec.getInt(FieldTag.FT_ZENMENKA) == 1;
	}

	protected void pack() {
		super.pack();
		doc.parser.setMon(this);
		doc.parser.parseSetsumei();
	}
}
