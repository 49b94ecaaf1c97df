/*
 * Wraps an array of DataRecord entries as a DMondai, reading question and answer text per entry
 * and taking shared settings from one record. That record is found by a six-byte key built in the
 * constructor. The methods that read settings look it up afresh on each call. getRuidai and
 * getYouten merge indexed fields from every entry into sorted, distinct arrays. pack hands the
 * object to doc.parser after the superclass has packed. drawImage places the check images and
 * swaps the axes when doc.tate is set.
 */
package jp.co.valrozo.trepwin;

import java.awt.Component;
import java.awt.Graphics;
import java.util.Arrays;
import java.util.HashSet;

public class DSyomon extends DMondai{
    DataRecord[] syomons;

    byte[] setteicode;
    byte[] kai;
    byte[] syubetsu;

    PageRange page;

    public DSyomon(DataRecord[] syomons, byte[] code, PageRange page) {
        this.syomons = syomons;
        this.page = page;
        // Settings key: five '0' bytes followed by code[5], so code must hold at least six bytes
        // or the constructor throws.
        setteicode = new byte[6];
        for(int i = 0; i < 5; i ++) setteicode[i] = '0';
        setteicode[5] = code[5];

        syubetsu = new byte[1];
        syubetsu[0] = code[5];

        kai = new byte[2];
        kai[0] = code[0];
        kai[1] = code[1];
    }

    /**
     * The count is the same on the question and answer sides, because kaitou is ignored.
     */
    protected int getMondaiCount(boolean kaitou) {
        return syomons.length;
    }

    protected String getMondai(int index) {
        // Returns null for an index outside the array or a null slot instead of throwing.
        if (index >= 0 && index < syomons.length) {
            DataRecord record = syomons[index];
            if (record != null) {
                return record.getString(FieldTag.FT_MONDAI);
            }
        }
        return null;
    }

    protected String getAnswer(int index) {
        if (index >= 0 && index < syomons.length) {
            DataRecord record = syomons[index];
            if (record != null) {
                return record.getString(FieldTag.FT_KAITOU);
            }
        }
        return null;
    }

    public String getSetsumon() {
        DataRecord settei = DataRecord.getRecord(setteicode);
        return settei.getString(FieldTag.FT_DAISETUM);
    }

    /**
     * kaitou picks FT_KAIDANSU, otherwise FT_MONDANSU. The result is true only when that value is
     * exactly 2.
     */
    public boolean isNidan(boolean kaitou) {
        DataRecord settei = DataRecord.getRecord(setteicode);
        int dan;
        if (kaitou == false) {
            dan = settei.getInt(FieldTag.FT_MONDANSU);
        } else {
            dan = settei.getInt(FieldTag.FT_KAIDANSU);
        }

        return (dan == 2);
    }

    protected String getNumber() {
        // use page number information
        if (page != null) {
            return page.getNumber(syubetsu);
        }
        return "";
    }

    /**
     * Same lookup as getNumber, but the text is converted to full-width characters when doc.tate
     * is set.
     */
    protected String getNumberString() {
        if (page != null) {
            String number = page.getNumber(syubetsu);
            if (doc.tate) {
                number = toZenkaku(number);
            }
            return number;
        }
        return "";
    }

    protected PageRange getPageRange() {
        return page;
    }

    protected String[] getRuidai() {
        // The set drops duplicates after trimming, so " A" and "A" count once. For example, values
        // "B", " A" and "B" give {"A","B"}.
        HashSet set = new HashSet();
        for(int i = 0; i < syomons.length; i ++) {
            DataRecord rec = syomons[i];
            int[] findex = rec.listFieldIndex(FieldTag.FT_RUIDAIN);
            if (findex != null) {
                for(int j = 0; j < findex.length; j ++) {
                    String s = rec.getStringIndexed(FieldTag.FT_RUIDAIN, findex[j]);
                    s = TrepRecord.trim(s);
                    if (s != null && s.length() > 0) {
                        set.add(s);
                    }
                }
            }
        }
        // No non-empty value yields null, not an empty array, so callers must null-check.
        if (set.size() > 0) {
            String [] ruidai = new String[set.size()];
            set.toArray(ruidai);
            Arrays.sort(ruidai);
            return ruidai;
        } else {
            return null;
        }
    }

    protected String[] getYouten() {
        HashSet set = new HashSet();
        for(int i = 0; i < syomons.length; i ++) {
            DataRecord rec = syomons[i];
            // Unlike getRuidai, these values are not trimmed, so values that differ only by
            // surrounding spaces stay separate entries.
            int[] findex = rec.listFieldIndex(FieldTag.FT_YOUTENN);
            if (findex != null) {
                for(int j = 0; j < findex.length; j ++) {
                    String s = rec.getStringIndexed(FieldTag.FT_YOUTENN, findex[j]);
                    if (s != null && s.length() > 0) {
                        set.add(s);
                    }
                }
            }
        }
        if (set.size() > 0) {
            String [] youten = new String[set.size()];
            set.toArray(youten);
            Arrays.sort(youten);
            return youten;
        } else {
            return null;
        }
    }

    protected void pack() {
        super.pack();
        doc.parser.setMon(this);
        doc.parser.parse();
    }

    protected void drawImage(Graphics g, int destx, int desty) {
        Component cmp = doc.getComponent();
        if (monChk != null) {
            if(doc.tate) {
                // Vertical layout swaps the axes, measuring back from doc.getHeight(). For
                // example, height 1000, desty 100, monChk.y 20 and check height 16 give x = 864,
                // while destx 50 and monChk.x 10 give y = 60.
                int x = doc.getHeight() - desty - monChk.y - doc.getChkHeight();
                int y = destx + monChk.x;
                g.drawImage(doc.getChkImg(monChecked), x, y, cmp);
            } else {
                g.drawImage(doc.getChkImg(monChecked), destx + monChk.x, desty + monChk.y, cmp);
            }
        }
        if (ruiChk != null) {
            if(doc.tate) {
                int x = doc.getHeight() - desty - ruiChk.y - doc.getChkHeight();
                int y = destx + ruiChk.x;
                g.drawImage(doc.getChkImg(ruiChecked), x, y, cmp);
            } else {
                g.drawImage(doc.getChkImg(ruiChecked), destx + ruiChk.x, desty + ruiChk.y, cmp);
            }
        }
    }

    protected int getHaiten() {
        DataRecord settei = DataRecord.getRecord(setteicode);
        int points = settei.getInt(FieldTag.FT_HAITEN);
        // The per-entry points are multiplied by the entry count, so 3 points with 4 entries gives
        // 12. A negative setting such as -1 is returned as is.
        return (points >= 0) ? points * syomons.length : points;
    }

    protected String getHaitenString() {
        DataRecord settei = DataRecord.getRecord(setteicode);
        // Builds text such as "3点×4" from the raw setting, without the sign check used by
        // getHaiten.
        return "" + settei.getInt(FieldTag.FT_HAITEN) + "点×" + syomons.length;
    }
}
