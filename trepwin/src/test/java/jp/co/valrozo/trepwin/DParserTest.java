/*
 * Checks DParser's output through DDoc once the sample subject is installed and opened. The doc
 * helper builds and packs a document in a chosen mode, and printed walks an item's text blocks,
 * checking that each lies in one band and carries ink. The tests cover paging of printed bands,
 * bitmap scaling to print resolution, size codes and empty footers, and the turned image of
 * vertical screen text.
 */
package jp.co.valrozo.trepwin;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** DParser on the sample subject, through DDoc as the display and print windows use it. */
class DParserTest {
	/** Installs and opens the sample subject as InstallWin and KidouWin do. */
	@BeforeAll
	static void open() throws Exception {
		File src = new File(SampleData.write(new File(System.getProperty("user.dir"))), SampleData.FULL + ".twd");
		String target = Gui.install(src.getPath());
		DParser.init();
		NumberImage.init();
		DataRecord.setDataFile(target);
		TrepRecord.setDisplayBmp();
		Progress.initInfo();
	}

	/** A document of large questions, as PageWin.makeDoc builds one, packed in the given mode as DispWin or PDoc packs it. */
	static DDoc doc(boolean print, boolean tate, boolean kaitou, String... codes) {
		DDocParent p = new DDocParent();
		for (String c : codes) {
			MonBase m = new MonBase();
			m.daimon = true;
			m.add(DataRecord.getRecord(c));
			p.add(m);
		}
		// DDoc takes its parent from the top of Progress's stack as it is built, so p is pushed
		// only around the constructor.
		Progress.pushDoc(p);
		DDoc d = new DDoc();
		Progress.popDoc();
		if (!print) {
			d.ruiEnable = Progress.ruiExist;
			d.banEnable = Progress.banExist;
		}
		d.setMode(print, tate, false, kaitou, print ? 300 : 96);
		d.setPrinterDevCaps(0, 0, 2480, 3508);
		d.pack();
		return d;
	}

	/** All text blocks of an item as the printer gets them; each must carry ink and lie in one band, not the trailing gap. */
	static byte[] printed(DDoc d, DMondai m) {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		d.parser.setMon(m);
		for (int i = 0; i < m.textRect.length; i++) {
			Rectangle r = m.textRect[i];
			int top = 0, j = 0;
			while (top + m.heights[j] <= r.y) top += m.heights[j++];
			assertTrue(j < m.heights.length - 1 && r.y + r.height <= top + m.heights[j], "block " + i + " in one band");
			byte[] b = d.parser.getTextImageByte2(i, 0, 0, r.width, r.height);
			int ink = 0;
			// The mask keeps a negative byte from adding sign-extended bits to the count.
			for (byte x : b) ink += Integer.bitCount(x & 0xff);
			assertTrue(ink > 0, "ink in block " + i);
			all.write(b, 0, b.length);
		}
		return all.toByteArray();
	}

	@Test
	void printedQuestionsArePagedByBandsAndCarryInk() {
		String[] codes = new String[12];
		java.util.Arrays.fill(codes, "010011001");
		DDoc d = doc(true, false, false, codes);
		assertTrue(d.getPages() > 1);
		for (int[] pm : d.pageMons) {
			int h = 0;
			// pm[1] is the item index and pm[3]..pm[4] its bands on the page; their heights below
			// offset pm[2] must fit in pheight.
			for (int j = pm[3]; j <= pm[4]; j++) h += ((DMondai)d.getMondais()[pm[1]]).heights[j];
			assertTrue(pm[2] + h <= d.pheight, "page " + pm[0] + " holds its bands");
		}
		DMondai m = (DMondai)d.getMondais()[0];
		assertEquals(2, m.textRect.length);
		printed(d, m);
	}

	@Test
	void bitmapQuestionGivesABandOfTheScaledBitmap() {
		DDoc d = doc(true, false, false, "010011001");
		DMondai m = (DMondai)d.getMondais()[0];
		Rectangle r = m.bmpRect[0];
		assertEquals(new Dimension(200 * 3, 80 * 3), r.getSize(), "200x80 at 100 dpi printed at 300 dpi");
		int top = 0, j = 0;
		while (top < r.y) top += m.heights[j++];
		assertEquals(r.y, top);
		assertEquals(r.height, m.heights[j]);
		assertEquals(r.x + r.width, m.bmpWidth[j]);
	}

	@Test
	void sizeCodeEnlargesAndFootersMayBeEmpty() {
		DDoc d = doc(false, false, false, "010021001");
		Object[] buff = new Object[1];
		Dimension plain = d.parser.parseString("基本", buff);
		Dimension big = d.parser.parseString(SampleData.BIG + "基本" + SampleData.END, buff);
		assertTrue(big.width > plain.width * 2 && big.height > plain.height * 2, plain + " " + big);
		Dimension dm = new Dimension();
		// One bit per pixel with rows padded to whole bytes: a width of 20 gives 3 bytes a row.
		assertEquals(((big.width + 7) / 8) * big.height, d.parser.getStringImageByte(buff, dm).length);
		assertEquals(big, dm);
		assertEquals(new Dimension(), d.parser.parseString(null, buff));
		assertNull(d.parser.getStringImageByte(buff));
	}

	@Test
	void verticalModeTurnsTheScreenImageClockwise() {
		DDoc d = doc(false, true, false, "010021001");
		DMondai m = (DMondai)d.getMondais()[0];
		d.parser.setMon(m);
		Rectangle r = m.textRect[m.textRect.length - 1];
		int w = r.width, h = r.height;
		byte[] b = d.parser.getTextImageByte2(m.textRect.length - 1, 0, 0, w, h);
		BufferedImage img = (BufferedImage)d.parser.getTextImage(m.textRect.length - 1, 0, 0, w, h);
		assertEquals(new Dimension(h, w), new Dimension(img.getWidth(), img.getHeight()));
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				assertEquals((b[y * ((w + 7) / 8) + x / 8] >> (7 - x % 8) & 1) == 1, (img.getRGB(h - 1 - y, x) & 0xffffff) == 0);
	}
}
