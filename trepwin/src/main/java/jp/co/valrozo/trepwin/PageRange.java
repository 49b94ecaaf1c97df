/*
 * Models a set of page segments within one kai and turns them into display labels, a compact
 * number string and lookups of problem codes. The constructor sorts the segments and derives min,
 * max and a type (0 one segment, 1 two, 2 three or more), which drive both label layout and
 * numbering. getNumber writes kai, min, max, syubetsu and, for type above 0, the renban that
 * Progress.setPages assigns. getType, make, isSame and isSameRange parse that layout back, and
 * comp and equals compare segment lists.
 */
package jp.co.valrozo.trepwin;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

public class PageRange implements Serializable {
    /**
     * 0 for one segment, 1 for exactly two, 2 for three or more; a type 0 number never carries a
     * renban.
     */
    int type;
    /**
     * Segments as {start, end} pairs sorted by start then end; the page loops treat end as
     * inclusive.
     */
    int[][] pages;
    /**
     * min is the lowest start and max the largest end over all segments, e.g. {{12,15},{5,8}}
     * gives 5 and 15.
     */
    int min, max;
    /**
     * First two characters of the bytes passed in, decoded with the platform charset.
     */
    String kai;
    /**
     * Serial 0 to 9 set by Progress.setPages to tell apart multi-segment ranges sharing kai, min
     * and max.
     */
    int renban;

    PageRange(int[][] pages, byte[] bkai) {
        // A null or empty array returns early, leaving pages and kai null and min, max and type at
        // 0.
        if (pages == null || pages.length < 1) return;
        kai = new String(bkai, 0, 2);
        Arrays.sort(pages, new Comparator() {
            public int compare(Object o1, Object o2) {
                int[] p1 = (int[])o1;
                int[] p2 = (int[])o2;
                if (p1[0] - p2[0] == 0) {
                    return p1[1] - p2[1];
                }
                return p1[0] - p2[0];
            }
        });
        this.pages = pages;
        min = pages[0][0];
        max = pages[0][1];
        if (pages.length == 1) {
            type = 0;
        } else {
            if (pages.length == 2)
                type = 1;
            else
                type = 2;
            for (int i = 1; i < pages.length; i++) {
                if (pages[i][0] < min) min = pages[i][0];
                if (pages[i][1] > max) max = pages[i][1];
            }
        }
    }

    /**
     * With komoku set, uses the FT_PRINTG text of the record found through the page's title code,
     * and falls back to the plain number when there is no record or its text is empty.
     */
    private String getPageLabel(int page, boolean komoku) {
        if (!komoku) return Integer.toString(page);
        byte[] code = TrepRecord.getPageTitleCode(page);
        DataRecord dr = DataRecord.getRecord(code);
        if (dr != null) {
            String s = dr.getString(FieldTag.FT_PRINTG);
            if (s != null && s.length() > 0)
                return s;
        }
        return Integer.toString(page);
    }

    public String[] getPageRange(boolean komoku, boolean tate) {
        String mark = "";
        // Numeric labels get a prefix, the full-width p for vertical text and p. otherwise; item
        // labels get none.
        if (!komoku) mark = tate ? "\uff50" : "p.";
        String[] pageRange;
        // Types 0 and 2 collapse into one string, with a tilde for a single segment and an
        // ellipsis when there are gaps; e.g. {{5,8},{12,15},{20,22}} gives p.5…22.
        if (type == 0 || type == 2) {
            pageRange = new String[1];
            if (min != max) {
                if (type == 0) {
                    pageRange[0] = mark + getPageLabel(min, komoku) + "\uff5e" + getPageLabel(max, komoku);
                } else {
                    pageRange[0] = mark + getPageLabel(min, komoku) + "\u2026" + getPageLabel(max, komoku);
                }
            } else {
                pageRange[0] = mark + getPageLabel(min, komoku);
            }
        } else {
            // Exactly two segments are listed separately, e.g. {{5,8},{12,12}} gives p.5～8 and
            // p.12.
            pageRange = new String[2];
            for (int i = 0 ; i < 2; i++) {
                if (pages[i][0] != pages[i][1]) {
                    pageRange[i] = mark + getPageLabel(pages[i][0], komoku) + "\uff5e" + getPageLabel(pages[i][1], komoku);
                } else {
                    pageRange[i] = mark + getPageLabel(pages[i][0], komoku);
                }
            }
        }
        return pageRange;
    }

    public String[] getPageRange() {
        return getPageRange(false, false);
    }

    public String[] getPageRangeTate() {
        return getPageRange(false, true);
    }

    /**
     * Pads min and max to three digits between kai and syubetsu, then appends renban for type
     * above 0; e.g. kai 01, pages 5 to 12 and syubetsu A give 01005012A, or 01005012A3 with renban
     * 3.
     */
    public String getNumber(byte[] syubetsu) {
        DecimalFormat df = new DecimalFormat("000");
        String s = kai + df.format(min) + df.format(max) + new String(syubetsu);
        if (type > 0) {
            s += renban;
        }
        return s;
    }

    /**
     * Matches kai, the three-digit min and max and the given renban, and a parse failure gives
     * false; the kai prefix is read before the try, so number needs at least two characters.
     */
    public boolean isSame(String number, int renban) {
        String s = number.substring(0, 2);
        if (!kai.equals(s)) return false;
        try {
            s = number.substring(2, 5);
            int min = Integer.parseInt(s);
            s = number.substring(5, 8);
            int max = Integer.parseInt(s);
            if (this.min == min && this.max == max) {
                if (this.renban == renban) {
                    return true;
                }
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Classifies by length only: under 9 is invalid (-1), exactly 9 is a single-segment number,
     * and anything longer carries a renban (1).
     */
    public static int getType(String number) {
        int length = number.length();
        if (length < 9) return -1;
        if (length == 9) return 0;
        return 1;
    }

    /**
     * Rebuilds a single-segment range from the first eight characters, ignoring syubetsu and
     * renban; returns null when the string is too short or not numeric.
     */
    public static PageRange make(String number) {
        try {
            String kai = number.substring(0, 2);
            String s = number.substring(2, 5);
            int min = Integer.parseInt(s);
            s = number.substring(5, 8);
            int max = Integer.parseInt(s);
            int[][] range = new int[1][2];
            range[0][0] = min;
            range[0][1] = max;
            return new PageRange(range, kai.getBytes());
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * A 9-character number matches only a type 0 range, and a longer one matches only a
     * multi-segment range whose renban equals the digits from index 9 on; any parse or length
     * failure gives false.
     */
    public boolean isSameRange(String number) {
        int length = number.length();
        try {
            String s = number.substring(0, 2);
            if (!kai.equals(s)) return false;
            s = number.substring(2, 5);
            int n = Integer.parseInt(s);
            if (min != n) return false;
            s = number.substring(5, 8);
            n = Integer.parseInt(s);
            if (max != n) return false;
            if (length == 9) {
                if (type == 0) return true;
            } else {
                s = number.substring(9);
                n = Integer.parseInt(s);
                if (type > 0 && n == renban) return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Returns -1 when kai, min or max differ, 1 when they match but the segments differ, and 0
     * when every segment is identical; Progress.setPages reuses a renban on 0 and marks it taken
     * on 1.
     */
    public int comp(PageRange other) {
        if (!kai.equals(other.kai) || min != other.min || max != other.max)
            return -1;
        if (pages.length != other.pages.length) return 1;
        for (int i = 0; i < pages.length; i++) {
            if (pages[i][0] != other.pages[i][0] || pages[i][1] != other.pages[i][1])
                return 1;
        }
        return 0;
    }

    /**
     * Stops at the first page, in segment then page order, for which TrepRecord.getMondai returns
     * at least one code; each page is formatted as three digits like getNumber.
     */
    public boolean existMondai(String syubetsu) {
        boolean exist = false;
        byte[] bkai = kai.getBytes();
        byte[] bsyu = syubetsu.getBytes();
        DecimalFormat df = new DecimalFormat("000");
        for (int i = 0; i < pages.length; i++) {
            for (int page = pages[i][0]; page <= pages[i][1]; page++) {
                byte[] bpage = df.format(page).getBytes();
                byte[][] mondai = TrepRecord.getMondai(bkai, bpage, bsyu);
                if (mondai != null && mondai.length > 0) {
                    exist = true;
                    break;
                }
            }
            if (exist) break;
        }
        return exist;
    }

    /**
     * Gathers codes in segment then page order and returns an empty array when no page has any.
     */
    public byte[][] getMondaiCode(String syubetsu) {
        byte[] bkai = kai.getBytes();
        byte[] bsyu = syubetsu.getBytes();
        DecimalFormat df = new DecimalFormat("000");
        Vector v = new Vector();
        for (int i = 0; i < pages.length; i++) {
            for (int page = pages[i][0]; page <= pages[i][1]; page++) {
                byte[] bpage = df.format(page).getBytes();
                byte[][] mondai = TrepRecord.getMondai(bkai, bpage, bsyu);
                if (mondai != null && mondai.length > 0) {
                    for (int j = 0; j < mondai.length; j++) {
                        v.add(mondai[j]);
                    }
                }
            }
        }
        byte[][] codes = new byte[v.size()][];
        v.toArray(codes);
        return codes;
    }

    public String toString() {
        String s = "type=" + type + ",renban=" + renban;
        for (int i = 0; i < pages.length; i++ ) {
            s += ",min=" + pages[i][0] + ",max=" + pages[i][1];
        }
        return s;
    }

    /**
     * Compares type and segment bounds only, so kai and renban do not affect equality.
     */
    public boolean equals(Object o) {
        if (o instanceof PageRange) {
            PageRange other = (PageRange)o;
            if (type != other.type || pages.length != other.pages.length) return false;
            for (int i = 0; i < pages.length; i++) {
                if (pages[i][0] != other.pages[i][0] || pages[i][1] != other.pages[i][1])
                return false;
            }
            return true;
        }
        return false;
    }
}
