/*
 * Stand-in for the DeviceContext natives of trepwin_w32.dll (GDI): a drawing context over an
 * in-memory 1-bit image, drawn with Java2D. Handles (contexts, bitmaps, fonts) are non-zero ints.
 */
package w32;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.io.File;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class W32Gdi {
	/** Pixel 0 white (background), 1 black (ink). */
	static final IndexColorModel BW = new IndexColorModel(1, 2, new byte[] {-1, 0}, new byte[] {-1, 0}, new byte[] {-1, 0});
	static final Map<Integer, Object> handles = new ConcurrentHashMap<Integer, Object>();
	static final AtomicInteger next = new AtomicInteger(1);
	/** Full-width characters that an "@" (vertical) face keeps unturned, as their vertical forms are turned already. */
	static final String SIDEWAYS = "ー－―‐～〜…‥＝（）［］｛｝「」『』【】〔〕〈〉《》";
	/** Full-width stops, which vertical forms set in the opposite corner of the cell. */
	static final String RAISED = "、。，．";

	static class Dc {
		int bitmap, font;
	}

	static class GdiFont {
		Font font;
		boolean vertical;
	}

	static final int STOCK = put(font(null, 0, 0));

	static int put(Object o) {
		int h = next.getAndIncrement();
		handles.put(h, o);
		return h;
	}

	@SuppressWarnings("unchecked")
	static <T> T get(int h) {
		return (T)handles.get(h);
	}

	/** Text up to the first 0 byte, in MS932, the Windows Japanese code page (DeviceContext.getSJIS). */
	static String str(byte[] b) {
		int n = 0;
		while (n < b.length && b[n] != 0) n++;
		return new String(b, 0, n, Charset.forName("MS932"));
	}

	/** Style: 1 bold, 2 italic, 4 underline; size in pixels (0: 12); a leading "@" is a vertical face. */
	static GdiFont font(String name, int style, int size) {
		GdiFont f = new GdiFont();
		f.vertical = name != null && name.startsWith("@");
		if (f.vertical) name = name.substring(1);
		Font awtFont = new Font(name, style & 3, size > 0 ? size : 12);
		if (name == null || awtFont.getFamily().equals(Font.DIALOG))
			awtFont = new Font(name != null && (name.contains("明朝") || name.contains("Mincho")) ? Font.SERIF : Font.SANS_SERIF, style & 3, awtFont.getSize());
		f.font = (style & 4) == 0 ? awtFont : awtFont.deriveFont(Collections.singletonMap(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON));
		return f;
	}

	/** White; grey, as Java2D leaves gaps in ovals drawn on 1-bit images. */
	static BufferedImage bitmap(int w, int h) {
		BufferedImage b = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = b.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, b.getWidth(), b.getHeight());
		g.dispose();
		return b;
	}

	/** Packed 1-bit rows of (w+7)/8 bytes, leftmost pixel in the high bit, 1 = ink, coloured by cm. */
	static BufferedImage image(byte[] data, int len, int w, int h, IndexColorModel cm) {
		return new BufferedImage(cm, Raster.createPackedRaster(new DataBufferByte(data, len), w, h, 1, null), false, null);
	}

	static Graphics2D graphics(Dc d) {
		Graphics2D g = ((BufferedImage)get(d.bitmap)).createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setColor(Color.BLACK);
		g.setFont(((GdiFont)get(d.font)).font);
		return g;
	}

	static int startDC(int width, int height, int[] hbmp) {
		Dc d = new Dc();
		d.bitmap = hbmp[1] = put(bitmap(width, height));
		d.font = STOCK;
		return put(d);
	}

	static void endDC(int hdc, int hfontOld, int[] hbmp, int[] handle, int handleCount) {
		handles.remove(hdc);
		handles.remove(hbmp[1]);
		for (int i = 0; i < handleCount; i++) handles.remove(handle[i]);
	}

	static void resize(int hdc, int width, int height, int[] hbmp) {
		Dc d = get(hdc);
		synchronized (d) {
			handles.remove(d.bitmap);
			d.bitmap = hbmp[1] = put(bitmap(width, height));
		}
	}

	/** japanese (the character set) needs nothing: Java fonts cover every script. */
	static void createFont(byte[] name, int style, int size, int[] handle, int index, boolean japanese) {
		handle[index] = put(font(name == null ? null : str(name), style, size));
	}

	static int setFont(int hdc, int hfont) {
		Dc d = get(hdc);
		synchronized (d) {
			int old = d.font;
			d.font = hfont;
			return old;
		}
	}

	static void getTextSize(int hdc, byte[] text, int[] textSize, boolean convert) {
		Dc d = get(hdc);
		synchronized (d) {
			Graphics2D g = graphics(d);
			FontMetrics fm = g.getFontMetrics();
			textSize[0] = fm.stringWidth(str(text));
			textSize[1] = fm.getAscent() + fm.getDescent();
			g.dispose();
		}
	}

	/**
	 * (x,y) is the top-left of the text cell. An "@" face turns full-width glyphs 90 degrees counter-clockwise,
	 * each with its ink centred in the cell that its advance gives it.
	 */
	static void textOut(int hdc, int x, int y, byte[] text, boolean convert) {
		Dc d = get(hdc);
		synchronized (d) {
			Graphics2D g = graphics(d);
			FontMetrics fm = g.getFontMetrics();
			String s = str(text);
			int h = fm.getAscent() + fm.getDescent();
			if (!((GdiFont)get(d.font)).vertical) g.drawString(s, x, y + fm.getAscent());
			else for (char c : s.toCharArray()) {
				int a = fm.charWidth(c);
				float b = y + fm.getAscent();
				AffineTransform t = g.getTransform();
				if (RAISED.indexOf(c) >= 0) g.translate(0, -h / 2);
				else if (c >= 0x2e80 && (c < 0xff61 || c > 0xffdc) && SIDEWAYS.indexOf(c) < 0) {
					g.rotate(-Math.PI / 2, x + a / 2.0, y + h / 2.0);
					b = (float)(y + h / 2.0 - g.getFont().createGlyphVector(g.getFontRenderContext(), String.valueOf(c)).getVisualBounds().getCenterY());
				}
				g.drawString(String.valueOf(c), x, b);
				g.setTransform(t);
				x += a;
			}
			g.dispose();
		}
	}

	static void drawImage(int hdc, int x, int y, byte[] data, int dataLength, int width, int height) {
		drawStretchImage(hdc, x, y, data, dataLength, width, height, width, height);
	}

	static void drawStretchImage(int hdc, int x, int y, byte[] data, int dataLength, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
		Dc d = get(hdc);
		synchronized (d) {
			Graphics2D g = graphics(d);
			g.drawImage(image(data, dataLength, srcWidth, srcHeight, BW), x, y, dstWidth, dstHeight, null);
			g.dispose();
		}
	}

	static void drawLine(int hdc, int xsrc, int ysrc, int xdst, int ydst, int penWidth) {
		draw(hdc, 0, xsrc, ysrc, xdst, ydst, penWidth);
	}

	static void drawRect(int hdc, int x1, int y1, int x2, int y2, int penWidth) {
		draw(hdc, 1, x1, y1, x2, y2, penWidth);
	}

	static void drawOval(int hdc, int x1, int y1, int x2, int y2, int penWidth) {
		draw(hdc, 2, x1, y1, x2, y2, penWidth);
	}

	/** Shape 0 line, 1 rectangle, 2 oval; the outlines fill the box (x1,y1)-(x2-1,y2-1). */
	static void draw(int hdc, int shape, int x1, int y1, int x2, int y2, int penWidth) {
		Dc d = get(hdc);
		synchronized (d) {
			Graphics2D g = graphics(d);
			g.setStroke(new BasicStroke(penWidth));
			if (shape == 0) g.drawLine(x1, y1, x2, y2);
			else if (shape == 1) g.drawRect(x1, y1, x2 - x1 - 1, y2 - y1 - 1);
			else g.drawOval(x1, y1, x2 - x1 - 1, y2 - y1 - 1);
			g.dispose();
		}
	}

	/** Region (x,y,w,h) as rows of (w+31)/32 ints, leftmost pixel in bit 31, 1 = ink. */
	static void getBitImage(int hdc, int hbitmap, int width, int height, int[] image, int imageLength, int x, int y, int w, int h) {
		BufferedImage b = get(hbitmap);
		int row = (w + 31) / 32;
		for (int i = 0; i < row * h && i < imageLength; i++) image[i] = 0;
		for (int r = 0; r < h; r++)
			for (int c = 0; c < w; c++)
				if (ink(b, x + c, y + r) && r * row + c / 32 < imageLength) image[r * row + c / 32] |= 1 << (31 - c % 32);
	}

	/** Region (x,y,w,h) as rows of (w+7)/8 bytes, leftmost pixel in bit 7, 1 = ink. */
	static void getBitImageByte(int hdc, int hbitmap, int width, int height, byte[] image, int imageLength, int x, int y, int w, int h) {
		BufferedImage b = get(hbitmap);
		int row = (w + 7) / 8;
		for (int i = 0; i < row * h && i < imageLength; i++) image[i] = 0;
		for (int r = 0; r < h; r++)
			for (int c = 0; c < w; c++)
				if (ink(b, x + c, y + r) && r * row + c / 8 < imageLength) image[r * row + c / 8] |= 1 << (7 - c % 8);
	}

	static boolean ink(BufferedImage b, int x, int y) {
		return x >= 0 && y >= 0 && x < b.getWidth() && y < b.getHeight() && b.getRaster().getSample(x, y, 0) < 128;
	}

	static void clearRect(int hdc, int x, int y, int w, int h) {
		Dc d = get(hdc);
		synchronized (d) {
			Graphics2D g = graphics(d);
			g.setColor(Color.WHITE);
			g.fillRect(x, y, w, h);
			g.dispose();
		}
	}

	/** Registers a TrueType file with the JVM (dllpath: looked up beside this library); a failure is reported, as GDI adds none. */
	static void addFontResource(byte[] fname, boolean dllpath) {
		File f = new File(str(fname));
		if (dllpath)
			for (String dir : System.getProperty("java.library.path").split(File.pathSeparator))
				if (new File(dir, f.getPath()).isFile()) f = new File(dir, f.getPath());
		try {
			GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(Font.createFont(Font.TRUETYPE_FONT, f));
		} catch (Exception e) {
			System.out.println("font not added: " + e);
		}
	}

	/** The JVM cannot drop a registered font: fonts made from it stay usable, as they do under GDI. */
	static void removeFontResource(byte[] fname, boolean dllpath) {
	}
}
