package jp.co.valrozo.trepwin;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.Vector;

import jp.co.valrozo.trepwin.dc.DCImage;
import jp.co.valrozo.trepwin.print.WPrintImage;

/**
 * Base class of the document parts built from data records.
 */
public abstract class DMondai extends DDoc.DMon {

	DataRecord rec;

	Vector paintList;

	int width;

	int height;

	/**
	 * Whether the record code denotes a large question.
	 * 
	 * @param code record code
	 * @return true for a large question
	 */
	public static boolean isDaimon(byte[] code) {
		// Needs at least six bytes. Byte 5 must be 'Z' or an ASCII digit, so "ABCDE1" gives true.
		if (code.length > 5) {
			if (code[5] == 'Z'
					|| (code[5] >= '0' && code[5] <= '9')) {
				return true;
			}
		}
		return false;
	}

	int[] heights;

	int[] bmpWidth;

	/** Areas of the text blocks. */
	Rectangle[] textRect;

	/** Bitmap index for each entry of bmpRect. */
	int[] bmpIndex;

	/** Areas of the bitmaps. */
	Rectangle[] bmpRect;

	Dimension[] bmpOrgSize;

	/** Background colour last set on DCImage. */
	static Color prevColor = null;

	public int getRenban() {
		return doc.getRenban(this);
	}

	protected int[] getBmpWidth() {
		return bmpWidth;
	}

	protected int[] getHeights() {
		return heights;
	}

	/**
	 * Total height; summed from heights when not yet known.
	 */
	protected int getHeight() {
		// Zero means not yet summed, so a real total of zero is summed again on every call.
		if (height == 0 && heights != null) {
			for (int i = 0; i < heights.length; i++) {
				height += heights[i];
			}
		}
		return height;
	}

	protected int getWidth() {
		return width;
	}

	protected int getHaiten() {
		return 0;
	}

	protected String getHaitenString() {
		return "";
	}

	protected String getInjiPage() {
		return null;
	}

	protected boolean isZenmenka() {
		return false;
	}

	protected String[] getRuidai() {
		return null;
	}

	protected String[] getYouten() {
		return null;
	}

	protected int getMondaiCount(boolean kaitou) {
		return 0;
	}

	protected String getMondai(int index) {
		return null;
	}

	protected String getAnswer(int index) {
		return null;
	}

	protected String getSyokai(int index) {
		return null;
	}

	protected String getNumber() {
		return null;
	}

	protected String getNumberString() {
		return null;
	}

	protected PageRange getPageRange() {
		return null;
	}

	/**
	 * Clears the layout state.
	 */
	protected void pack() {
		paintList = null;
		// After this, getHeight sums heights afresh.
		width = height = 0;
		heights = null;
	}

	/**
	 * Paints the given source area of this part.
	 * 
	 * @param g graphics
	 * @param destx destination x
	 * @param desty destination y
	 */
	protected void paint(Graphics g, int destx, int desty,
			int srcx, int srcy, int width, int height) {
		// Nothing is painted before a parser exists.
		if (doc.parser == null)
			return;

		doc.parser.setMon(this);
		Component comp = doc.getComponent();
		Rectangle src = new Rectangle(srcx, srcy, width, height);
		// prevColor is static, so setBackground runs only when the focus state differs from the
		// last part painted. It starts as null, so a focused paint changes nothing until gray has
		// been set once.
		if (doc.focused == true) {
			if (prevColor == TColor.GRAY) {
				DCImage.setBackground(Color.white);
				prevColor = Color.white;
			}
		} else {
			if (prevColor != TColor.GRAY) {
				DCImage.setBackground(TColor.GRAY);
				prevColor = TColor.GRAY;
			}
		}
		// text blocks
		if (textRect != null) {
			for (int i = 0; i < textRect.length; i++) {
				Rectangle intsect = src.intersection(textRect[i]);
				if (intsect.width > 0 && intsect.height > 0) {
					// Coordinates passed here are relative to the text block.
					Image img = doc.parser.getTextImage(i,
							intsect.x - textRect[i].x, intsect.y - textRect[i].y,
							intsect.width, intsect.height);
					if (img != null) {
						int txtDestX = 0;
						int txtDestY = 0;
						if (doc.tate == false) {
							txtDestX = destx + intsect.x - srcx;
							txtDestY = desty + intsect.y - srcy;
						} else {
							// Here height is the parameter, not the field. With height 100, srcy
							// 0, intsect.y 30 and intsect.height 20, x is destx + 50.
							txtDestX = destx + height - (intsect.y - srcy)
									- intsect.height;
							txtDestY = desty + intsect.x - srcx;
						}
						g.drawImage(img, txtDestX, txtDestY, comp);
					}
				}
			}
		}
		// bitmaps
		if (bmpRect == null)
			return;
		for (int i = 0; i < bmpRect.length; i++) {
			Rectangle intsect = src.intersection(bmpRect[i]);
			if (intsect.width > 0 && intsect.height > 0) {
				int w = 0;
				int h = 0;
				if (doc.tate == false) {
					w = bmpRect[i].width;
					h = bmpRect[i].height;
				} else {
					w = bmpRect[i].height;
					h = bmpRect[i].width;
				}
				int bmpSrcX, bmpSrcY, bmpSrcWidth, bmpSrcHeight;
				// For vertical layout, with bmpRect height 200, an offset of 50 into it and
				// intsect.height 40, bmpSrcX is 110, and width and height swap.
				if (doc.tate == false) {
					bmpSrcX = intsect.x - bmpRect[i].x;
					bmpSrcY = intsect.y - bmpRect[i].y;
					bmpSrcWidth = intsect.width;
					bmpSrcHeight = intsect.height;
				} else {
					// vertical layout: map the area back into the unrotated bitmap
					bmpSrcX = bmpRect[i].height - (intsect.y - bmpRect[i].y + intsect.height);
					bmpSrcY = intsect.x - bmpRect[i].x;
					bmpSrcWidth = intsect.height;
					bmpSrcHeight = intsect.width;
				}
				// bmpIndex[i] must match bmpRect[i].
				byte bmp[] = TrepRecord.getBmpData(doc.print, bmpIndex[i],
						bmpSrcX, bmpSrcY, bmpSrcWidth, bmpSrcHeight);
				Image img = DCImage.getImage(bmp, bmpSrcWidth, bmpSrcHeight);
				if (img != null) {
					int bmpDestX, bmpDestY;
					if (doc.tate == false) {
						bmpDestX = destx + intsect.x - srcx;
						bmpDestY = desty + intsect.y - srcy;
					} else {
						bmpDestX = destx + height - (intsect.y - srcy)
								- intsect.height;
						bmpDestY = desty + intsect.x - srcx;
					}
					g.drawImage(img, bmpDestX, bmpDestY, comp);
				}
			}
		}
	}

	/**
	 * Does nothing here. DDaimon overrides it to draw its check boxes.
	 */
	protected void drawImage(Graphics g, int destx, int desty) {
		// overRide To be;
	}

	/**
	 * Paints the given source area into a print image.
	 * @param wpi print image
	 * @param destx destination x
	 * @param desty destination y
	 * @param srcx source x
	 * @param srcy source y
	 * @param width source width
	 * @param height source height
	 */
	protected void paintWPI(WPrintImage wpi, int destx, int desty,
			int srcx, int srcy, int width, int height) {
		if (doc.parser == null)
			return;

		doc.parser.setMon(this);
		Component comp = doc.getComponent();
		Rectangle src = new Rectangle(srcx, srcy, width, height);
		// text blocks
		if (textRect != null) {
			for (int i = 0; i < textRect.length; i++) {
				Rectangle intsect = src.intersection(textRect[i]);
				if (intsect.width > 0 && intsect.height > 0) {
					byte[] img = doc.parser.getTextImageByte2(i,
							intsect.x - textRect[i].x, intsect.y - textRect[i].y,
							intsect.width, intsect.height);
					if (img != null) {
						int txtDestX = 0;
						int txtDestY = 0;
						txtDestX = destx + intsect.x - srcx;
						txtDestY = desty + intsect.y - srcy;
						wpi.drawImage(img, txtDestX, txtDestY,
							intsect.width, intsect.height, false);
					}
				}
			}
		}
		// bitmaps
		if (bmpRect == null)
			return;
		for (int i = 0; i < bmpRect.length; i++) {
			Rectangle intsect = src.intersection(bmpRect[i]);
			if (intsect.width > 0 && intsect.height > 0) {
				Dimension size = TrepRecord.getBmpDim(doc.print, bmpIndex[i]);
				int w = size.width;
				int h = size.height;
				int bmpSrcX, bmpSrcY, bmpSrcWidth, bmpSrcHeight;
				if (doc.tate == false) {
					bmpSrcX = intsect.x - bmpRect[i].x;
					bmpSrcY = intsect.y - bmpRect[i].y;
					bmpSrcWidth = intsect.width;
					bmpSrcHeight = intsect.height;
				} else {
					bmpSrcX = bmpRect[i].height - intsect.height - (intsect.y - bmpRect[i].y);
					bmpSrcY = intsect.x - bmpRect[i].x;
					bmpSrcWidth = intsect.height;
					bmpSrcHeight = intsect.width;
				}
				// convert to the bitmap's own resolution
				int orgX = bmpSrcX * doc.imageDpi / doc.dpi;
				// Multiplies before dividing, and the result is truncated. For example, 300 at dpi
				// 100 and imageDpi 400 gives 1200. Very large values can overflow int.
				int orgY = bmpSrcY * doc.imageDpi / doc.dpi;
				int orgW = bmpSrcWidth * doc.imageDpi / doc.dpi;
				int orgH = bmpSrcHeight * doc.imageDpi / doc.dpi;
				byte bmp[] = TrepRecord.getBmpData(doc.print, bmpIndex[i],
					orgX, orgY, orgW, orgH);
				if (bmp != null) {
					// Both the screen-resolution size and the original-resolution size are passed,
					// so wpi does the scaling.
					wpi.drawScaledImage(bmp, destx + intsect.x - srcx,
						desty + intsect.y - srcy, bmpSrcWidth, bmpSrcHeight,
						orgW, orgH, doc.tate);
				}
			}
		}
	}

	/**
	 * Converts ASCII digits and capital letters to full-width.
	 * 
	 * @param str source string
	 * @return converted string
	 */
	String toZenkaku(String str) {
		// Null gives null.
		if (str == null)
			return null;

		// Other characters, including lowercase letters, are copied unchanged, so the length stays
		// the same.
		char[] ch = new char[str.length()];
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c >= '0' && c <= '9') {
				// For example, '7' becomes U+FF17 and 'C' becomes U+FF23.
				c = (char) (0xff10 + (c - '0')); // converse numeric
			}
			if (c >= 'A' && c <= 'Z') {
				c = (char) (0xff21 + (c - 'A')); // converse alphabet
			}
			ch[i] = c;
		}
		return new String(ch);
	}

	/**
	 * Adds to the height of the last row.
	 * 
	 * @param plus amount to add
	 */
	public void addFootHeight(int plus) {
		// With no rows, only the cached total is reset.
		if (heights != null) {
			heights[heights.length - 1] += plus;
		}
		height = 0; // recomputed by getHeight()
	}
}
