/*
 * Renders text in a given font into one shared off-screen device context and returns it as a Swing
 * icon with a transparent background. init must run before getIcon to create the context and the
 * font tables, and uninit releases the context. Each distinct font is created once and cached in
 * two parallel arrays, and the context only grows, to fit the largest text drawn so far.
 */
package jp.co.valrozo.trepwin;

import java.awt.Dimension;
import java.awt.Image;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import jp.co.valrozo.trepwin.dc.DCImage;
import jp.co.valrozo.trepwin.dc.DeviceContext;
import jp.co.valrozo.trepwin.dc.SimpleFont;

public class TitleImage {
  static DeviceContext dc;
  static SimpleFont[] fontList;
  static int[] fontHandle;
  static int fonts;
  static int dcWidth, dcHeight;

  public static void init() {
    dc = new DeviceContext();
    fontList = new SimpleFont[20];
    fontHandle = new int[20];
  }

  public static void uninit() {
    if (dc != null) {
      dc.deleteDC();
    }
  }

  /**
   * The image is cropped to this text's size even when the context is larger, and opacity is
   * switched off only around getImage, then set back to true.
   */
  public static Icon getIcon(String text, SimpleFont font) {
    setFont(font);
    Dimension size = dc.getTextSize(text);
    if (dcWidth < size.width || dcHeight < size.height) {
      dcWidth = size.width;
      dcHeight = size.height;
      dc.resize(dcWidth, dcHeight);
    }
    dc.clear();
    dc.textOut(0,0,text);
    DCImage.setOpaque(false);
    Image img = DCImage.getImage(dc, 0, 0, size.width, size.height);
    DCImage.setOpaque(true);
    return new ImageIcon(img);
  }

  static void setFont(SimpleFont font) {
    int index = -1;
    int length = fontList.length;
    for (int i= 0; i < fonts; i++) {
      if (fontList[i].equals(font)) {
        index = i;
        break;
      }
    }
    if (index == -1) {
      // When full, both arrays grow by 10 together, so index i still pairs a font with its handle.
      if (fonts == length) {
        SimpleFont[] sf = new SimpleFont[length+10];
        for (int i = 0; i < length; i++) {
          sf[i] = fontList[i];
        }
        fontList = sf;
        int[] handle = new int[length+10];
        for (int i = 0; i < length; i++) {
          handle[i] = fontHandle[i];
        }
        fontHandle = handle;
      }
      fontList[fonts] = font;
      fontHandle[fonts] = dc.createFont(font);
      index = fonts++;
    }
    dc.setFont(fontHandle[index]);
  }
}
