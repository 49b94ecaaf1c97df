/*
 * Stand-in for the WPrintImage natives of trepwin_w32.dll (print dialog and printer DC): a printer
 * that writes each page as a PNG file into the folder set by trepwin.print.dir, A4 at
 * trepwin.print.dpi (default 300). With no folder set there is no printer. No dialog is shown.
 */
package w32;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class W32Print {
	/** Pixel 0 clear, 1 black: a printer lays ink only. */
	static final IndexColorModel INK = new IndexColorModel(1, 2, new byte[] {0, 0}, new byte[] {0, 0}, new byte[] {0, 0}, new byte[] {0, -1});
	static final Map<Integer, Dc> dcs = new ConcurrentHashMap<Integer, Dc>();
	static final AtomicInteger next = new AtomicInteger(1);

	static class Dc {
		File dir;
		int dpi, job, page;
		String name;
		BufferedImage img;
	}

	/** OK on the printer at once: puts a new printer DC at offset 16; flags, pages and copies stay as set. */
	static boolean printDlg0(byte[] printdlg, String ownertitle) {
		String dir = System.getProperty("trepwin.print.dir");
		if (dir == null) return false;
		Dc d = new Dc();
		d.dir = new File(dir).getAbsoluteFile();
		d.dpi = Integer.getInteger("trepwin.print.dpi", 300);
		int h = next.getAndIncrement();
		dcs.put(h, d);
		for (int i = 0; i < 4; i++) printdlg[16 + i] = (byte)(h >> 8 * i);
		return true;
	}

	static boolean deleteDC0(int dc) {
		return dcs.remove(dc) != null;
	}

	/** LOGPIXELSX, HORZRES and VERTRES of an A4 page; PHYSICALOFFSETX/Y 0, as a PNG page has no margin. */
	static int getDevCaps0(int dc, int index) {
		Dc d = dcs.get(dc);
		if (d == null) return 0;
		switch (index) {
		case 8: return (int)Math.round(210 / 25.4 * d.dpi);
		case 10: return (int)Math.round(297 / 25.4 * d.dpi);
		case 88: return d.dpi;
		default: return 0;
		}
	}

	/** Job number: the first N with no page file name-N-* in the folder. */
	static int startDoc0(int dc, String name, String filename) {
		Dc d = dcs.get(dc);
		d.dir.mkdirs();
		d.name = name;
		d.page = 0;
		for (d.job = 1; new File(d.dir, String.format("%s-%d-%04d.png", name, d.job, 1)).exists(); d.job++);
		return d.job;
	}

	static int endDoc0(int dc) {
		dcs.get(dc).img = null;
		return 1;
	}

	static int startPage0(int dc) {
		Dc d = dcs.get(dc);
		d.img = new BufferedImage(getDevCaps0(dc, 8), getDevCaps0(dc, 10), BufferedImage.TYPE_BYTE_BINARY, W32Gdi.BW);
		return ++d.page;
	}

	/** Writes the page as name-job-page.png. */
	static int endPage0(int dc) {
		Dc d = dcs.get(dc);
		try {
			ImageIO.write(d.img, "png", new File(d.dir, String.format("%s-%d-%04d.png", d.name, d.job, d.page)));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return 1;
	}

	static int drawImage0(int dc, byte[] img, int destx, int desty, int destw, int desth, boolean rotate) {
		return drawScaledImage0(dc, img, destx, desty, destw, desth, destw, desth, rotate);
	}

	/** img: packed 1-bit srcw x srch, 1 = ink; rotate: turned 90 degrees counter-clockwise, desth wide x destw tall at (destx,desty). */
	static int drawScaledImage0(int dc, byte[] img, int destx, int desty, int destw, int desth, int srcw, int srch, boolean rotate) {
		Graphics2D g = dcs.get(dc).img.createGraphics();
		if (rotate) {
			g.translate(destx, desty + destw);
			g.rotate(-Math.PI / 2);
			destx = desty = 0;
		}
		g.drawImage(W32Gdi.image(img, img.length, srcw, srch, INK), destx, desty, destw, desth, null);
		g.dispose();
		return 1;
	}
}
