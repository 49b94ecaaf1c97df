/*
 * Lays out question, header and footer text into lines and bands measured in dots, then renders
 * chosen lines to 1-bit images. Each parse method resets state with start or begin and feeds
 * strings to para or entry. para groups characters into runs that flushRun turns into pending ops,
 * and line bottom-aligns those ops into one text block. end copies the blocks, band heights and
 * bitmap places into the current DMondai. getTextImage, getTextImageByte2 and getStringImageByte
 * later replay a block's ops through render onto the context and read the pixels back; the layout
 * fields are shared, so these entry points are synchronized.
 */
package jp.co.valrozo.trepwin;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import jp.co.valrozo.trepwin.dc.DCImage;
import jp.co.valrozo.trepwin.dc.DeviceContext;
import jp.co.valrozo.trepwin.dc.SimpleFont;

/**
 * Lays the document parts out into bands and renders them through its own DeviceContext. The layout
 * is in dots at doc.dpi and never rotated; only getTextImage turns it for vertical display.
 * Each instance has its own context and fonts, so several parsers can work at once.
 */
class DParser implements ControlChar {
	/**
	 * Face names for SimpleFont; in vertical layout font() prefixes them with "@".
	 */
	static final String MINCHO = "ＭＳ 明朝", GOTHIC = "ＭＳ ゴシック";

	/** A draw operation: text (s), a 1-bit image (b) or an underline (neither, h = pen width); top marks ruby. */
	static class Op {
		/**
		 * x and y are layout dots; for a ruby op, y holds the base character's height until line
		 * replaces it with the real top.
		 */
		int x, y, w, h;
		SimpleFont f;
		String s;
		byte[] b;
		boolean ul, top;
	}

	DDoc doc;
	DMondai mon;
	/**
	 * Once endParser has deleted the context and set it to null, drawing calls return null or
	 * false.
	 */
	DeviceContext dc = new DeviceContext();
	/**
	 * dcW and dcH are the size the context has been grown to; curFont is the handle last selected,
	 * kept to skip repeated setFont calls.
	 */
	int dcW, dcH, curFont;
	/**
	 * Maps each SimpleFont to its handle on dc.
	 */
	HashMap fonts = new HashMap();

	// layout in progress
	Vector rects = new Vector(), lists = new Vector(), hts = new Vector(), bws = new Vector(),
		brs = new Vector(), bis = new Vector(), pend = new Vector();
	/**
	 * y is the top of the next line, bw the rightmost bitmap edge in the open band, minH the least
	 * height of the next line, cx the pen x, runX the start of the open run, and nch the number of
	 * characters on the current line.
	 */
	int y, bw, minH, gap, size, cx, runX, nch;
	String face;
	boolean ul, vert;
	StringBuffer run = new StringBuffer();
	SimpleFont runF;
	/**
	 * Position and character of each character on the current line, used to place ruby.
	 */
	int[] chx = new int[64];
	char[] chc = new char[64];

	DParser(DDoc doc) {
		this.doc = doc;
	}

	static void init() {
	}

	static void uninit() {
	}

	synchronized void setMon(DMondai m) {
		mon = m;
	}

	/** Lays out a DDaimon or DSyomon: number band, link band (screen), questions or answers, gap. */
	synchronized void parse() {
		start();
		mon.ruiban = mon.getRuidai();
		mon.rchecked = mon.ruiban == null ? null : new boolean[mon.ruiban.length];
		mon.youban = mon.getYouten();
		DSyomon syo = mon instanceof DSyomon ? (DSyomon)mon : null;
		boolean settei = syo != null && DataRecord.getRecord(syo.setteicode) != null;
		int cw = doc.getChkWidth(), ch = doc.getChkHeight(), sp = doc.csize[0] / 2;
		if (!doc.print || !(doc.zenmenka || mon.isZenmenka())) {
			cx = doc.monX;
			if (!doc.print) {
				// On screen the checkbox sits at the left of the first line, which is then at
				// least its height, and the number starts past it.
				mon.monChk = new Rectangle(0, 0, cw, ch);
				minH = ch;
				cx = Math.max(cx, cw + sp);
			}
			if (mon.renban > 0) {
				SimpleFont nf = new SimpleFont(GOTHIC, Font.BOLD, doc.csize[1]);
				Op o = new Op();
				synchronized (NumberImage.class) {
					Dimension d = NumberImage.getSize(nf, mon.renban, false, doc.tate);
					o.w = d.width;
					o.h = d.height;
					o.b = NumberImage.getByteImage(nf, mon.renban, false, doc.tate, true);
				}
				o.x = cx;
				// The number image goes straight to the pending ops; its x is fixed here and its y
				// by line.
				pend.add(o);
				cx += o.w + sp;
			}
			style(GOTHIC, doc.csize[0]);
			if (doc.banEnable) {
				Op o = text(font(), mon.getNumberString(), cx);
				if (o != null) cx += o.w + sp;
			}
			// Points and page text are placed at the right first, so the following text wraps
			// before them.
			int r = right(cat(syo == null || settei ? mon.getHaitenString() : null, mon.getInjiPage()));
			style(MINCHO, doc.csize[1]);
			para(settei && !doc.kaitou ? syo.getSetsumon() : null, cx, doc.monX, r, doc.pwidth, true);
		}
		boolean rui = doc.ruiEnable && mon.ruiban != null, you = mon.youban != null && Progress.youName != null;
		if (!doc.print && (rui || you)) {
			style(GOTHIC, doc.csize[1]);
			cx = doc.monX;
			Op ro = null, yo = null;
			if (rui) {
				mon.ruiChk = new Rectangle(cx, y, cw, ch);
				minH = ch;
				// The ruidai text starts after the checkbox and a half-size gap; the next label
				// starts one csize[1] after its end.
				ro = text(font(), zen("類題 " + cat(mon.ruiban, " ")), cx + cw + sp);
				cx = ro.x + ro.w + doc.csize[1];
			}
			if (you) yo = text(font(), zen(Progress.youName + " " + cat(mon.youban, " ")), cx);
			// The link rectangles are taken after line, which gives each op its y.
			line(true);
			if (ro != null) mon.ruiLink = new Rectangle(ro.x, ro.y, ro.w, ro.h);
			if (yo != null) mon.youLink = new Rectangle(yo.x, yo.y, yo.w, yo.h);
		}
		// colW halves monWidth less a csize[1] gutter: with monWidth 1000 and csize[1] 24 each
		// column is 488, and the right column starts 512 past monX.
		int n = mon.getMondaiCount(doc.kaitou), colW = (doc.monWidth - doc.csize[1]) / 2;
		boolean nidan = settei && syo.isNidan(doc.kaitou);
		for (int i = 0; i < n; i += nidan ? 2 : 1) {
			if (!nidan) {
				entry(item(i), doc.monX, doc.monWidth, syo == null ? null : zen("（" + (i + 1) + "）"), true);
				continue;
			}
			int y0 = y, y1;
			// The left entry is laid out, y is rewound and the right entry is laid out; the lower
			// bottom is kept, and the row becomes one band because both entries pass band as
			// false.
			entry(item(i), doc.monX, colW, zen("（" + (i + 1) + "）"), false);
			y1 = y;
			y = y0;
			if (i + 1 < n) entry(item(i + 1), doc.monX + colW + doc.csize[1], colW, zen("（" + (i + 2) + "）"), false);
			y = Math.max(y, y1);
			if (y > y0) band(y - y0);
		}
		band(doc.csize[1]);
		end();
	}

	/** Title with the page range (and the group's total points) right-aligned, then a gap. */
	synchronized void parseHeader(String title, PageRange page) {
		start();
		style(GOTHIC, doc.csize[1]);
		String s = null;
		if (page != null) {
			DataRecord dr = DataRecord.getRecord("");
			String[] pr = page.getPageRange(dr != null && dr.getInt(FieldTag.FT_PAGEKOMOKU) >= 1, doc.tate);
			s = cat(pr, "　");
		}
		// mon must be a DHeader here; a negative total leaves the points out.
		int total = ((DHeader)mon).total;
		int r = right(cat(s, total >= 0 ? total + "点" : null));
		style(GOTHIC, doc.csize[2]);
		para(title, 0, 0, r, doc.pwidth, true);
		band(doc.lspace1);
		end();
	}

	synchronized void parseHeader2(String text) {
		start();
		style(GOTHIC, doc.csize[1]);
		para(text, 0, 0, doc.pwidth, doc.pwidth, true);
		band(doc.lspace1);
		end();
	}

	synchronized void parseHeader3(String title, String number) {
		parseHeader2(new String(DHeader.fourTimesStart) + title + "　" + number);
	}

	synchronized void parseSetsumei() {
		start();
		for (int i = 0; i < mon.getMondaiCount(doc.kaitou); i++)
			entry(mon.getMondai(i), doc.monX, doc.monWidth, null, true);
		band(doc.csize[1]);
		end();
	}

	/** One unwrapped line for a footer; the layout goes into buff[0]. */
	synchronized Dimension parseString(String s, Object[] buff) {
		buff[0] = null;
		if (s == null || s.length() == 0 || dc == null) return new Dimension();
		// Footers are always laid out horizontally, and the unlimited right edges mean only '\n'
		// breaks a line.
		begin(false);
		style(MINCHO, doc.csize[1]);
		para(s, 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, false);
		Vector ops = new Vector();
		Dimension d = new Dimension();
		for (int i = 0; i < rects.size(); i++) {
			Rectangle r = (Rectangle)rects.get(i);
			ops.addAll((Vector)lists.get(i));
			// The extent is the furthest right and bottom of all the blocks.
			d.setSize(Math.max(d.width, r.x + r.width), Math.max(d.height, r.y + r.height));
		}
		// buff[0] keeps the ops and extent, so getStringImageByte can render them after other
		// layouts have run.
		buff[0] = new Object[] {ops, d};
		return new Dimension(d);
	}

	byte[] getStringImageByte(Object[] buff) {
		return getStringImageByte(buff, null);
	}

	synchronized byte[] getStringImageByte(Object[] buff, Dimension dm) {
		Object[] o = (Object[])buff[0];
		if (o == null || dc == null) return null;
		Dimension d = (Dimension)o[1];
		if (d.width <= 0 || d.height <= 0) return null;
		if (dm != null) dm.setSize(d);
		render((Vector)o[0], 0, 0, d.width, d.height);
		return bits(d.width, d.height);
	}

	/** Text block i of the current part, from (x, y) inside it; turned clockwise in vertical mode. */
	synchronized Image getTextImage(int i, int x, int y, int w, int h) {
		// draw shifts the block so that layout point (r.x + x, r.y + y) lands on context pixel (0,
		// 0).
		if (!draw(i, x, y, w, h)) return null;
		return doc.tate ? DCImage.getRotatedImage(dc, 0, 0, w, h) : DCImage.getImage(dc, 0, 0, w, h);
	}

	/** The same as getTextImage as printer bytes, never rotated. */
	synchronized byte[] getTextImageByte2(int i, int x, int y, int w, int h) {
		return draw(i, x, y, w, h) ? bits(w, h) : null;
	}

	synchronized void reduceDC() {
		if (dc == null) return;
		// render grows the context again when needed, because dcW and dcH shrink with it.
		dc.resize(1, 1);
		dcW = dcH = 1;
	}

	synchronized void endParser() {
		if (dc == null) return;
		dc.deleteDC();
		dc = null;
		// The font handles belonged to the deleted context, so the cache goes with it.
		fonts.clear();
	}

	// ---- layout

	void begin(boolean v) {
		rects.clear();
		lists.clear();
		hts.clear();
		bws.clear();
		brs.clear();
		bis.clear();
		pend.clear();
		run.setLength(0);
		y = bw = minH = nch = 0;
		vert = v;
	}

	void start() {
		begin(doc.tate);
		// Clears the checkbox, links and numbers of mon so none survive from an earlier layout.
		mon.monChk = mon.ruiChk = mon.ruiLink = mon.youLink = null;
		mon.ruiban = mon.youban = null;
		mon.rchecked = null;
	}

	void end() {
		// With fewer than two bands, heights and bmpWidth stay null.
		int n = hts.size() < 2 ? 0 : hts.size();
		mon.heights = n == 0 ? null : new int[n];
		mon.bmpWidth = n == 0 ? null : new int[n];
		for (int i = 0; i < n; i++) {
			mon.heights[i] = ((Integer)hts.get(i)).intValue();
			mon.bmpWidth[i] = ((Integer)bws.get(i)).intValue();
		}
		mon.textRect = rects.isEmpty() ? null : (Rectangle[])rects.toArray(new Rectangle[rects.size()]);
		// paintList has one op list per text block, in the same order as textRect.
		mon.paintList = new Vector(lists);
		mon.bmpRect = brs.isEmpty() ? null : (Rectangle[])brs.toArray(new Rectangle[brs.size()]);
		mon.bmpIndex = new int[bis.size()];
		for (int i = 0; i < bis.size(); i++) mon.bmpIndex[i] = ((Integer)bis.get(i)).intValue();
	}

	String item(int i) {
		return doc.kaitou ? mon.getAnswer(i) : mon.getMondai(i);
	}

	void band(int h) {
		hts.add(new Integer(h));
		// Each band records the widest bitmap placed in it; the width then restarts at zero.
		bws.add(new Integer(bw));
		bw = 0;
	}

	void style(String f, int s) {
		face = f;
		size = s;
		ul = false;
		// A new style also turns underline off and resets the line gap to half of csize[1].
		gap = doc.csize[1] / 2;
	}

	SimpleFont font() {
		return new SimpleFont((vert ? "@" : "") + face, Font.PLAIN, size);
	}

	String zen(String s) {
		return doc.tate ? mon.toZenkaku(s) : s;
	}

	/**
	 * Joins with a full-width space and drops a null or empty side, so ("12点", null) gives "12点".
	 */
	static String cat(String a, String b) {
		if (a == null || a.length() == 0) return b;
		if (b == null || b.length() == 0) return a;
		return a + "　" + b;
	}

	/**
	 * a must hold at least one element.
	 */
	static String cat(String[] a, String sep) {
		String s = a[0];
		for (int i = 1; i < a.length; i++) s += sep + a[i];
		return s;
	}

	/** Puts s right-aligned at pwidth on the current line; returns the right edge left for text. */
	int right(String s) {
		if (s == null || s.length() == 0) return doc.pwidth;
		Op o = text(font(), zen(s), 0);
		// Example: pwidth 1000, text width 120 and csize[1] 24 put the text at 880, and other text
		// may run up to 856.
		o.x = doc.pwidth - o.w;
		return o.x - doc.csize[1];
	}

	/** A text op on the current line at x, or null for an empty string. */
	Op text(SimpleFont f, String s, int x) {
		// Control characters are removed before measuring; line sets the op's y later.
		s = plain(s);
		if (s.length() == 0) return null;
		Op o = new Op();
		Dimension d = size(f, s);
		o.f = f;
		o.s = s;
		o.x = x;
		o.w = d.width;
		o.h = d.height;
		pend.add(o);
		return o;
	}

	static String plain(String s) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; s != null && i < s.length(); i++)
			if (s.charAt(i) < CC_MIN || s.charAt(i) > CC_MAX) b.append(s.charAt(i));
		return b.toString();
	}

	/** One entry: '#' names bitmaps, '$' a PDF (not shown here), anything else is a paragraph. */
	void entry(String s, int x, int w, String pre, boolean band) {
		String t = s == null ? "" : s.trim();
		if (t.length() == 0 || t.charAt(0) == '$') return;
		if (t.charAt(0) != '#') {
			style(MINCHO, doc.csize[1]);
			Op o = pre == null ? null : text(font(), pre, x);
			int l = o == null ? x : x + o.w;
			para(s, l, l, x + w, x + w, band);
			return;
		}
		int[] res = DataRecord.getBmpResolutions();
		if (res == null || res.length == 0 || doc.imageDpi <= 0) return;
		// Names are split on '#', blanks, tabs, line breaks and full-width spaces; a name with an
		// index below 1 is skipped.
		StringTokenizer st = new StringTokenizer(t, "# \t\r\n　");
		while (st.hasMoreTokens()) {
			int ix = TrepRecord.getBmpIndex(doc.print, st.nextToken());
			if (ix < 1) continue;
			Dimension d = TrepRecord.getBmpDim(doc.print, ix);
			// Scales from imageDpi to the layout dpi, so 600 pixels at 300 laid out at 600 dpi
			// become 1200 dots; vertical layout swaps width and height.
			int bw0 = d.width * doc.dpi / doc.imageDpi, bh0 = d.height * doc.dpi / doc.imageDpi;
			Rectangle r = doc.tate ? new Rectangle(0, y, bh0, bw0) : new Rectangle(0, y, bw0, bh0);
			// A bitmap wider than the column stays at x 0.
			if (r.width <= w) r.x = x;
			brs.add(r);
			bis.add(new Integer(ix));
			bw = Math.max(bw, r.x + r.width);
			// Bitmaps stack with no gap between them, each as its own band when band is set.
			y += r.height;
			if (band) band(r.height);
		}
	}

	/**
	 * Lays out s with its control codes, wrapping per character: the first line from x0 to r0, the
	 * others from xl to r. Ops already on the current line stay on its first line.
	 */
	void para(String s, int x0, int xl, int r0, int r, boolean band) {
		if (s == null) s = "";
		// left and rt bound the current line: x0 to r0 at first, then xl to r after each break.
		int left = x0, rt = r0;
		boolean any = false;
		cx = x0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= CC_MIN && c <= CC_MAX) {
				int n = -1;
				// Digits after a control code form its argument n, which is -1 if there are none;
				// CC_SIZE followed by '2' selects csize[2].
				while (i + 1 < s.length() && s.charAt(i + 1) >= CC_0 && s.charAt(i + 1) <= CC_0 + 9)
					n = Math.max(n, 0) * 10 + s.charAt(++i) - CC_0;
				// The open run is flushed first so its characters keep the style they were
				// measured in.
				flushRun();
				// CC_GYOKAN sets the gap to n quarters of csize[1] (2 with csize[1] 24 gives 12);
				// CC_ZYOHAKU advances by n font sizes, at least one.
				if (c == CC_SIZE && n >= 0 && n < doc.csize.length) size = doc.csize[n];
				else if (c == CC_SYOTAI) face = n == 1 ? GOTHIC : MINCHO;
				else if (c == CC_UL) ul = n > 0;
				else if (c == CC_GYOKAN) gap = n < 0 ? doc.csize[1] / 2 : n * doc.csize[1] / 4;
				else if (c == CC_ZYOHAKU) cx += Math.max(n, 1) * size;
				else if (c == CC_RUBY) i = ruby(s, i, n);
				// ruby returns the index of its closing code, so the loop resumes after it.
				continue;
			}
			if (c == '\r') continue;
			if (c == '\t') c = '　';
			int w = c == '\n' ? 0 : size(font(), String.valueOf(c)).width;
			// A character wider than the room is still placed when the line holds nothing yet, so
			// no empty line is produced.
			if (c == '\n' || cx + w > rt && cx > left) {
				line(band);
				cx = left = xl;
				rt = r;
				any = true;
				if (c == '\n') continue;
			}
			// A run starts with the font in force, and all its characters share that font.
			if (run.length() == 0) {
				runF = font();
				runX = cx;
			}
			run.append(c);
			// chx and chc double in size when they are full.
			if (nch == chx.length) {
				chx = Arrays.copyOf(chx, nch * 2);
				chc = Arrays.copyOf(chc, nch * 2);
			}
			chx[nch] = cx;
			chc[nch++] = c;
			cx += w;
		}
		// An empty paragraph still takes one line, but a trailing '\n' with nothing after it adds
		// none.
		if (!any || run.length() > 0 || !pend.isEmpty()) line(band);
	}

	/** Ruby text up to the next CC_RUBY, at half size over the last n characters (default: the kanji before it). */
	int ruby(String s, int i, int n) {
		int j = s.indexOf(CC_RUBY, i + 1);
		// Without a closing code, the rest of the string is skipped.
		if (j < 0) return s.length();
		int k = n;
		// By default it counts back over the trailing kanji and 々, at least one; k is clamped to
		// the characters on the line, and with none there is no ruby.
		if (k < 1) {
			k = 0;
			while (k < nch && (chc[nch - 1 - k] == '々'
					|| Character.UnicodeBlock.of(chc[nch - 1 - k]) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS)) k++;
			k = Math.max(k, 1);
		}
		k = Math.min(k, nch);
		Op o = k == 0 ? null : text(new SimpleFont((vert ? "@" : "") + face, Font.PLAIN, size / 2), s.substring(i + 1, j), 0);
		if (o != null) {
			// Centred over its base: characters from 100 to cx 148 with ruby width 24 give x =
			// (100 + 148 - 24) / 2 = 112.
			o.x = Math.max(0, (chx[nch - k] + cx - o.w) / 2);
			o.top = true;
			// Holds the height of the last base character for line, which uses it to raise the
			// ruby.
			o.y = size(font(), String.valueOf(chc[nch - 1])).height;
		}
		return j;
	}

	void flushRun() {
		if (run.length() == 0) return;
		Op o = text(runF, run.toString(), runX);
		// The width becomes the sum of the character advances, so the op and its underline end
		// where the next character begins.
		o.w = cx - runX;
		o.ul = ul;
		run.setLength(0);
	}

	/** Ends the current line: runs bottom-aligned, ruby over its base (o.y: base height); one text block per line. */
	void line(boolean band) {
		flushRun();
		// The underline pen is dpi / 150 dots, at least 1, so 2 at 300 dpi.
		int lh = minH, pen = Math.max(1, doc.dpi / 150);
		for (int i = 0; i < pend.size(); i++) {
			Op o = (Op)pend.get(i);
			lh = Math.max(lh, o.top ? o.y + o.h : o.h);
		}
		// A line with no ops and no minH takes the height of a full-width space.
		if (lh == 0) lh = size(font(), "　").height;
		Vector ops = new Vector();
		Rectangle r = null;
		for (int i = 0; i < pend.size(); i++) {
			Op o = (Op)pend.get(i);
			// Bottom-aligned: with y 100, base height 24 and ruby height 12, lh is 36, the base
			// text goes to 112 and the ruby to 100.
			o.y = y + lh - (o.top ? o.y + o.h : o.h);
			ops.add(o);
			Rectangle or = new Rectangle(o.x, o.y, o.w, o.h);
			r = r == null ? or : r.union(or);
			if (o.ul) {
				Op u = new Op();
				u.x = o.x;
				u.w = o.w;
				u.h = pen;
				// In vertical layout the underline goes on the line's top edge instead of under
				// the glyphs.
				u.y = vert ? y : o.y + o.h - pen;
				ops.add(u);
			}
		}
		if (r != null) {
			// The block spans the ops across but takes the full line height.
			rects.add(new Rectangle(r.x, y, r.width, lh));
			lists.add(ops);
		}
		pend.clear();
		// minH applies to one line only.
		minH = nch = 0;
		y += lh + gap;
		if (band) band(lh + gap);
	}

	// ---- drawing

	int handle(SimpleFont f) {
		Integer h = (Integer)fonts.get(f);
		// Each distinct font is created on dc once; setFont runs only when the handle changes.
		if (h == null) fonts.put(f, h = new Integer(dc.createFont(f)));
		if (h.intValue() != curFont) dc.setFont(curFont = h.intValue());
		return curFont;
	}

	Dimension size(SimpleFont f, String s) {
		handle(f);
		return dc.getTextSize(s);
	}

	boolean draw(int i, int x, int y, int w, int h) {
		if (dc == null || mon.textRect == null || mon.paintList == null || i < 0 || i >= mon.textRect.length
				|| i >= mon.paintList.size() || w <= 0 || h <= 0) return false;
		Rectangle r = mon.textRect[i];
		render((Vector)mon.paintList.get(i), r.x + x, r.y + y, w, h);
		return true;
	}

	void render(Vector ops, int ox, int oy, int w, int h) {
		// The context only grows, to the largest size requested since the last reduceDC.
		if (w > dcW || h > dcH) {
			dcW = Math.max(dcW, w);
			dcH = Math.max(dcH, h);
			dc.resize(dcW, dcH);
		}
		dc.clear();
		for (int i = 0; i < ops.size(); i++) {
			Op o = (Op)ops.get(i);
			int x = o.x - ox, y = o.y - oy;
			// Ops lying wholly outside the w × h window are skipped.
			if (x >= w || y >= h || x + o.w <= 0 || y + o.h <= 0) continue;
			// Ops with neither text nor image are underlines, drawn as a line with pen width h.
			if (o.s != null) {
				handle(o.f);
				dc.textOut(x, y, o.s);
			} else if (o.b != null) dc.drawImage(x, y, o.b, o.w, o.h);
			else dc.drawLine(x, y, x + o.w, y, o.h);
		}
	}

	byte[] bits(int w, int h) {
		// Each row takes (w + 7) / 8 bytes, so a width of 100 dots gives 13 bytes per row.
		byte[] b = new byte[((w + 7) / 8) * h];
		dc.getBitImageByte(b, 0, 0, w, h);
		return b;
	}
}
