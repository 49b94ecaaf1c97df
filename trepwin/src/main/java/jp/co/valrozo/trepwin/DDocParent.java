package jp.co.valrozo.trepwin;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Collects MonBase entries and turns them into document parts.
 */
class DDocParent {
	ArrayList monList = new ArrayList();

	boolean[] selected;

	String ruiCode;

	/** Numbers of the related-question headers. */
	Vector rui;

	public void add(MonBase mon) {
		monList.add(mon);
	}

	public int getMondaiCount() {
		return monList.size();
	}
	
	/**
	 * Builds the document parts from the collected entries.
	 * @return the parts
	 */
	DDoc.DMon[] getMondais() {
		DDoc.DMon rtn[] = new DDoc.DMon[monList.size()];
		// rui is rebuilt on each call, so getRuiCodes reflects only the last getMondais.
		rui = new Vector();
		for (int i = 0; i < rtn.length; i++) {
			MonBase mon = (MonBase) monList.get(i);
			// Flags are tested in this order. An entry with several flags takes the first one that
			// matches.
			if (mon.header) { // heading.
				if (mon.ruidai) {
					rtn[i] = new DHeader(DHeader.RUIDAI, mon.bangou,
							mon.visible);
					rui.add(mon.bangou);
				} else if (mon.youten) {
					rtn[i] = new DHeader(DHeader.YOUTEN, mon.yname, mon.bangou,
							mon.visible);
				} else if (mon.ban) {
					rtn[i] = new DHeader(DHeader.BANGOU, mon.visible);
				} else if (mon.select) {
					rtn[i] = new DHeader(DHeader.SELECT, mon.visible);
				} else { // mon.
					// Question headers, explanations and large questions use only the first
					// record, so recordList must not be empty.
					DataRecord dr = (DataRecord) mon.recordList.get(0);
					rtn[i] = new DHeader(DHeader.MONDAI, dr, mon.page,
							mon.visible);
				}
				// Headers and explanations are marked alwaysExist and noRenban.
				rtn[i].alwaysExist = true;
				rtn[i].noRenban = true;
			} else if (mon.setsumei) {
				DataRecord dr = (DataRecord) mon.recordList.get(0);
				rtn[i] = new DSetsumei(dr);
				rtn[i].alwaysExist = true;
				rtn[i].noRenban = true;
			} else {
				if (mon.daimon) {
					DataRecord dr = (DataRecord) mon.recordList.get(0);
					rtn[i] = new DDaimon(dr, mon.zenmen);
				} else {
					DataRecord[] drs = new DataRecord[mon.recordList.size()];
					mon.recordList.toArray(drs);
					rtn[i] = new DSyomon(drs, mon.mondai, mon.page);
				}
			}
		}
		return rtn;
	}

	/**
	 * Related-question numbers gathered by getMondais().
	 * @return the numbers, or null when there are none
	 */
	String[] getRuiCodes() {
		// Gives null before getMondais has run, or when it found no related-question headers.
		if (rui == null || rui.size() <= 0)
			return null;

		String[] rtn = new String[rui.size()];
		rui.toArray(rtn);
		return rtn;
	}

	MonBase getMonBase(int index) {
		return (MonBase) monList.get(index);
	}
}
