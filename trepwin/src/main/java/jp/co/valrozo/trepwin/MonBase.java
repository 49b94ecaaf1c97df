/*
 * An ArrayList of DataRecord objects, appended through add, together with flags, a byte array,
 * strings and a PageRange.
 */
package jp.co.valrozo.trepwin;

import java.util.ArrayList;

class MonBase
{
	ArrayList recordList;

	boolean ruidai;
	boolean youten;
	boolean ban;
	boolean setsumei;
	boolean header;
	boolean syomon;
	boolean daimon;

	byte[] mondai;
	String bangou;
	String yname;
	PageRange page;
	boolean visible;
	boolean zenmen;
	boolean select;

	public void add(DataRecord record)
	{
		recordList.add(record);
	}

	MonBase()
	{
		recordList = new ArrayList<DataRecord>();
	}
}
