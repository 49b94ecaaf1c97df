package jp.co.valrozo.trepwin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

/**
 * Writes the sample subject files (.twd) into &lt;folder&gt;/datasrc/. Fields below are tag=value
 * (index 1, [n] = index n, ['1'] = index byte '1'); 大=CC_SIZE,CC_0+3 … CC_SIZE,CC_1 around a text.
 * <ul>
 * <li>{@link #FULL} "サンプル数学", expiry 0, item mode (KidouWin opens TopWin: 計算編/図形編,
 *  類題, 要点, 番号指定; the rounds and pages are for PageWin through {@link #PAGE}).
 *  "": 2=サンプル数学 3=項目指定 4=ページ指定 5['1']=やさしい 5['2']=むずかしい 6['1']=計算 6['2']=文章題
 *  7['1']=数と式 7['2']=図形 35=要点.
 *  Rounds 01000 (12=第1回 13=第1回 基本問題), 02000 (12=第2回 13=第2回 応用問題), 03000-07000 (12=第3回-第7回,
 *  no questions; PageWin ticks the first six); pages 00001 (14=第1章
 *  15=正負の数), 00002 (14=第1章 15=文字式). 00000A: 8=大"計算"次の計算をしなさい。 9=2 10=1 11=5.
 *  Large questions: 010011001 16[1]=大"基本"1から10までの整数の和を求めなさい。 16[2]=#IMG00001 17=55 18=0001
 *  19=1234 20=1+2+…+10 = 10×11÷2 = 55 21=12 22=10 23=10点 24=1 25=1 26=1 27=0001;
 *  010021001 16=x=3のとき、2x+1の値を求めなさい。 17=7 19=1235 20=2×3+1 = 7 22=10 23=10点 24=2 25=1 26=2;
 *  020011001 16[1]=次の三角形の面積を求めなさい。 16[2]=#IMG00002 17=12 18=0002 19=2001 20=8×3÷2 = 12
 *  22=20 23=20点 24=2 25=2 26=2 27=0002. Sub-questions (kind A, page 1): 01001A001 16=(-3)+5 17=2,
 *  01001A002 16=4-(-2) 17=6.
 *  Numbers: " 0"; " 01234"/" 01235"/" 02001" 37 = 010011001/010021001/020011001.
 *  Related: R0001A 30=整数の和 31=連続する整数の和は（最初＋最後）×個数÷2で求められる。; R00011001
 *  16=1から20までの整数の和を求めなさい。 17=210 19=R1 20=20×21÷2 = 210; R0002A 30=三角形の面積
 *  31=三角形の面積は 底辺×高さ÷2; R00021001 16=底辺6cm、高さ5cmの三角形の面積を求めなさい。 17=15平方cm
 *  20=6×5÷2 = 15.
 *  Key points: Y0001A 34=和の公式 31[1]=1+2+…+n = n(n+1)÷2 31[2]=等差数列の和にも使える。;
 *  Y0002A 34=三角形の面積 31=底辺×高さ÷2.
 *  Items: K1 12=計算編 &gt; K101 12=整数 &gt; K10101 12=整数の和 &gt; K1010101 28=和の公式 16[1]=#IMG00001
 *  16[2]=1から10までの整数の和は？ 17=55 20=10×11÷2 = 55; K2 12=図形編 &gt; K201 12=面積 &gt; K20101
 *  12=三角形 &gt; K2010101 28=三角形の面積 16[1]=#IMG00002 16[2]=底辺8、高さ3の三角形の面積は？ 17=12
 *  20=8×3÷2 = 12 (both sections in bitmap mode).
 *  Bitmap blocks: res 100 (display, block 0) IMG00001 200×80 (frame and diagonal), IMG00002 160×60
 *  (right triangle); res 400 (print, block 1) the same names ×4.</li>
 * <li>{@link #TATE} "サンプル国語", page mode only (KidouWin opens PageWin), no bitmaps. "": 2=サンプル国語
 *  4=ページ指定 38=縦; 01000 12=第1回 13=第1回 漢字; 00001 14=第1章 15=漢字の読み; 00000A 8=読みを書きなさい。
 *  9=2 10=1 11=5; 010011001 16=次の漢字の読みを書きなさい。「山」 17=やま 22=5 23=5点; 01001A001 16=「川」 17=かわ;
 *  01001A002 16=「森」 17=もり.</li>
 * <li>{@link #PDF} "サンプル理科" (TopWin: one section and 類題). "": 2=サンプル理科 3=項目指定; K1 12=物理編 &gt;
 *  K101 12=力 &gt; K10101 12=つりあい &gt; K1010101 28=29=力のつりあい 16=$PDF00001 17=20=$PDF00002;
 *  R0001 30=浮力 32=$PDF00001 33=$PDF00002. PDF block: PDF00001 (one page "Question"), PDF00002
 *  ("Answer"), each gzip'd.</li>
 * <li>{@link #SCRAMBLED}: {@link #FULL} as an install CD holds it, written through DataBlock.NFOS with
 *  {@link #KEY} (install with DataBlock.installFile(src, dst, KEY, mKey, exp)).</li>
 * <li>{@link #EXPIRED} "サンプル数学（期限切れ）": the records of {@link #FULL}, expiry 2001 (January 2020).</li>
 * <li>{@link #PAGE} "サンプル数学（ページ指定）": the records of {@link #FULL} without field 3: page mode (TopWin: ページ指定).</li>
 * </ul>
 */
public class SampleData {
	public static final String FULL = "sample", TATE = "tate", PDF = "pdfsample", SCRAMBLED = "scrambled",
		EXPIRED = "expired", PAGE = "pagesample", KEY = "SMPL2026";

	static final String BIG = "" + ControlChar.CC_SIZE + (char)(ControlChar.CC_0 + 3), END = "" + ControlChar.CC_SIZE + ControlChar.CC_1;

	public static void main(String[] args) {
		write(new File(args[0]));
	}

	public static File write(File folder) {
		File dir = new File(folder, "datasrc");
		dir.mkdirs();
		try {
			byte[][] bmps = {bmp(100, 1), bmp(400, 4)};
			byte[] full = file("サンプル数学", 0, full(true), bmps);
			save(new File(dir, FULL + ".twd"), full, null);
			save(new File(dir, EXPIRED + ".twd"), file("サンプル数学（期限切れ）", 2001, full(true), bmps), null);
			save(new File(dir, PAGE + ".twd"), file("サンプル数学（ページ指定）", 0, full(false), bmps), null);
			save(new File(dir, TATE + ".twd"), file("サンプル国語", 0, texts("", r(2, "サンプル国語", 4, "ページ指定", 38, "縦"),
				"01000", r(12, "第1回", 13, "第1回 漢字"), "00001", r(14, "第1章", 15, "漢字の読み"),
				"00000A", r(8, "読みを書きなさい。", 9, "2", 10, "1", 11, "5"),
				"010011001", r(16, "次の漢字の読みを書きなさい。「山」", 17, "やま", 22, "5", 23, "5点"),
				"01001A001", r(16, "「川」", 17, "かわ"), "01001A002", r(16, "「森」", 17, "もり"))), null);
			TreeMap<Long, byte[]> pdfs = new TreeMap<Long, byte[]>();
			pdfs.put(key("PDF00001"), gzip(pdf("Question")));
			pdfs.put(key("PDF00002"), gzip(pdf("Answer")));
			save(new File(dir, PDF + ".twd"), file("サンプル理科", 0, texts("", r(2, "サンプル理科", 3, "項目指定"),
				"K1", r(12, "物理編"), "K101", r(12, "力"), "K10101", r(12, "つりあい"),
				"K1010101", r(28, "力のつりあい", 29, "力のつりあい", 16, "$PDF00001", 17, "$PDF00002", 20, "$PDF00002"),
				"R0001", r(30, "浮力", 32, "$PDF00001", 33, "$PDF00002")), block(DataRecord.BT_PDF, 0, pdfs)), null);
			// the install CD form: the key in the marker bytes, everything after byte 1024 scrambled
			System.arraycopy(KEY.getBytes(), 0, full, 1040, 8);
			byte[] k1 = MessageDigest.getInstance("MD5").digest(KEY.getBytes());
			save(new File(dir, SCRAMBLED + ".twd"), full, k1);
		} catch (IOException | NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		return dir;
	}

	static byte[] full(boolean item) throws IOException {
		Object[] h = {2, "サンプル数学", 4, "ページ指定", '1' << 8 | 5, "やさしい", '2' << 8 | 5, "むずかしい", '1' << 8 | 6, "計算",
			'2' << 8 | 6, "文章題", '1' << 8 | 7, "数と式", '2' << 8 | 7, "図形", 35, "要点", 3, "項目指定"};
		return texts("", r(Arrays.copyOf(h, h.length - (item ? 0 : 2))),
			"01000", r(12, "第1回", 13, "第1回 基本問題"), "02000", r(12, "第2回", 13, "第2回 応用問題"),
			"03000", r(12, "第3回"), "04000", r(12, "第4回"), "05000", r(12, "第5回"), "06000", r(12, "第6回"), "07000", r(12, "第7回"),
			"00001", r(14, "第1章", 15, "正負の数"), "00002", r(14, "第1章", 15, "文字式"),
			"00000A", r(8, BIG + "計算" + END + "次の計算をしなさい。", 9, "2", 10, "1", 11, "5"),
			"010011001", r(16, BIG + "基本" + END + "1から10までの整数の和を求めなさい。", 16, "#IMG00001", 17, "55",
				18, "0001", 19, "1234", 20, "1+2+…+10 = 10×11÷2 = 55", 21, "12", 22, "10", 23, "10点",
				24, "1", 25, "1", 26, "1", 27, "0001"),
			"01001A001", r(16, "(-3)+5", 17, "2"), "01001A002", r(16, "4-(-2)", 17, "6"),
			"010021001", r(16, "x=3のとき、2x+1の値を求めなさい。", 17, "7", 19, "1235", 20, "2×3+1 = 7", 22, "10",
				23, "10点", 24, "2", 25, "1", 26, "2"),
			"020011001", r(16, "次の三角形の面積を求めなさい。", 16, "#IMG00002", 17, "12", 18, "0002", 19, "2001",
				20, "8×3÷2 = 12", 22, "20", 23, "20点", 24, "2", 25, "2", 26, "2", 27, "0002"),
			" 0", r(), " 01234", r(37, "010011001"), " 01235", r(37, "010021001"), " 02001", r(37, "020011001"),
			"R0001A", r(30, "整数の和", 31, "連続する整数の和は（最初＋最後）×個数÷2で求められる。"),
			"R00011001", r(16, "1から20までの整数の和を求めなさい。", 17, "210", 19, "R1", 20, "20×21÷2 = 210"),
			"R0002A", r(30, "三角形の面積", 31, "三角形の面積は 底辺×高さ÷2"),
			"R00021001", r(16, "底辺6cm、高さ5cmの三角形の面積を求めなさい。", 17, "15平方cm", 20, "6×5÷2 = 15"),
			"Y0001A", r(34, "和の公式", 31, "1+2+…+n = n(n+1)÷2", 31, "等差数列の和にも使える。"),
			"Y0002A", r(34, "三角形の面積", 31, "底辺×高さ÷2"),
			"K1", r(12, "計算編"), "K101", r(12, "整数"), "K10101", r(12, "整数の和"),
			"K1010101", r(28, "和の公式", 16, "#IMG00001", 16, "1から10までの整数の和は？", 17, "55", 20, "10×11÷2 = 55"),
			"K2", r(12, "図形編"), "K201", r(12, "面積"), "K20101", r(12, "三角形"),
			"K2010101", r(28, "三角形の面積", 16, "#IMG00002", 16, "底辺8、高さ3の三角形の面積は？", 17, "12", 20, "8×3÷2 = 12"));
	}

	/** A text record (DataRecord layout): count, (tag, index) pairs, c+1 offsets, UTF-16BE values. */
	static byte[] r(Object... f) throws IOException {
		int c = f.length / 2, n[] = new int[128];
		ByteBuffer b = ByteBuffer.allocate(32767);
		b.put(1, (byte)c).position(4 * c + 4);
		for (int k = 0; k < c; k++) {
			int t = (Integer)f[2 * k];
			b.put(2 + 2 * k, (byte)t).put(3 + 2 * k, (byte)(t > 255 ? t >> 8 : ++n[t]));
			b.putShort(2 + 2 * c + 2 * k, (short)b.position()).put(((String)f[2 * k + 1]).getBytes("UTF-16BE"));
		}
		b.putShort(4 * c + 2, (short)b.position());
		byte[] a = new byte[b.position()];
		System.arraycopy(b.array(), 0, a, 0, a.length);
		return a;
	}

	static long key(String code) {
		return DataRecord.codeToLong(code.getBytes());
	}

	static byte[] texts(Object... cr) {
		TreeMap<Long, byte[]> m = new TreeMap<Long, byte[]>();
		for (int i = 0; i < cr.length; i += 2)
			m.put(key((String)cr[i]), (byte[])cr[i + 1]);
		return block(DataRecord.BT_TEXT, 0, m);
	}

	/** A block (DataBlock layout): length, type, entries, word 12; offsets at 64, keys, records; 1024-aligned. */
	static byte[] block(int type, int w12, Map<Long, byte[]> m) {
		int n = m.size(), ko = (64 + 4 * (n + 1) + 15) & ~15, p = ko + 8 * n, len = p;
		for (byte[] d : m.values())
			len += d.length;
		ByteBuffer b = ByteBuffer.allocate((len + 1023) & ~1023);
		b.putInt(b.capacity()).putInt(type).putInt(n).putInt(w12).position(64);
		for (byte[] d : m.values()) {
			b.putInt(p);
			p += d.length;
		}
		b.putInt(p).position(ko);
		for (long k : m.keySet())
			b.putLong(k);
		for (byte[] d : m.values())
			b.put(d);
		return b.array();
	}

	/** A bitmap block: record 0 = resolution and each image's size; images = gzip'd 1-bit rows, bit 1 = ink. */
	static byte[] bmp(int res, int s) throws IOException {
		TreeMap<Long, byte[]> m = new TreeMap<Long, byte[]>();
		int[] wh = {200, 80, 160, 60};
		ByteBuffer r0 = ByteBuffer.allocate(10).putShort((short)res);
		for (int i = 0; i < 2; i++) {
			int w = wh[2 * i], h = wh[2 * i + 1], wb = (w * s + 7) / 8;
			byte[] rows = new byte[wb * h * s];
			for (int y = 0; y < h * s; y++)
				for (int x = 0; x < w * s; x++) {
					int X = x / s, Y = y / s;
					if (Math.abs(X * h - Y * w) < 2 * w || X < 2 || Y >= h - 2 || i == 0 && (Y < 2 || X >= w - 2))
						rows[y * wb + x / 8] |= 0x80 >> (x & 7);
				}
			r0.putShort((short)(w * s)).putShort((short)(h * s));
			m.put(key("IMG0000" + (i + 1)), gzip(rows));
		}
		m.put(0L, r0.array());
		return block(DataRecord.BT_BMP, 0, m);
	}

	/** A one-page PDF showing one line of text. */
	static byte[] pdf(String s) {
		String st = "BT /F1 24 Tf 72 760 Td (" + s + ") Tj ET";
		String[] o = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
			"<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Resources<</Font<</F1 4 0 R>>>>/Contents 5 0 R>>",
			"<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>", "<</Length " + st.length() + ">>stream\n" + st + "\nendstream"};
		StringBuilder b = new StringBuilder("%PDF-1.4\n"), x = new StringBuilder("0000000000 65535 f \n");
		for (int i = 0; i < o.length; i++) {
			x.append(String.format("%010d 00000 n \n", b.length()));
			b.append(i + 1).append(" 0 obj\n").append(o[i]).append("\nendobj\n");
		}
		int xp = b.length();
		b.append("xref\n0 6\n").append(x).append("trailer\n<</Size 6/Root 1 0 R>>\nstartxref\n").append(xp).append("\n%%EOF\n");
		return b.toString().getBytes();
	}

	static byte[] gzip(byte[] d) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		GZIPOutputStream g = new GZIPOutputStream(o);
		g.write(d);
		g.close();
		return o.toByteArray();
	}

	/** The file: 1024-byte header with the title at 896 (platform charset), then the blocks (text first). */
	static byte[] file(String title, int exp, byte[] text, byte[]... more) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		byte[] h = new byte[DataRecord.blockTop], t = title.getBytes();
		System.arraycopy(t, 0, h, 896, t.length);
		o.write(h);
		ByteBuffer.wrap(text).putInt(12, exp);
		o.write(text);
		for (byte[] b : more)
			o.write(b);
		return o.toByteArray();
	}

	static void save(File f, byte[] d, byte[] k1) throws IOException {
		OutputStream o = new FileOutputStream(f);
		if (k1 != null)
			o = new DataBlock.NFOS(o, k1, k1);
		o.write(d);
		o.close();
	}
}
