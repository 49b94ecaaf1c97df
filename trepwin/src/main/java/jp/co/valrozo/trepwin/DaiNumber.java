/*
 * Draws the ten half-width digits on the top row and the ten full-width digits at row 2*size of an
 * offscreen DeviceContext. getNumImage then crops single-digit images from it. init must run
 * before getNumImage, and uninit releases the context.
 */
package jp.co.valrozo.trepwin;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;

import jp.co.valrozo.trepwin.dc.DCImage;
import jp.co.valrozo.trepwin.dc.DeviceContext;
import jp.co.valrozo.trepwin.dc.SimpleFont;

// renders digit images from a device context
public class DaiNumber {
    static final String han = "0123456789";
    static final String zen = "０１２３４５６７８９";
    DeviceContext dc;
    int han_width;
    int han_height;
    int zen_y;
    int zen_width;
    int zen_height;

    void init(int size) {
        // The canvas is 20*size wide and 4*size high, giving each digit row 2*size of height.
        dc = new DeviceContext(2 * size * 10, 4 * size);
        SimpleFont font = new SimpleFont("ＭＳ ゴシック",  Font.PLAIN, size);
        int fontHandle =  dc.createFont(font);
        dc.setFont(fontHandle);

        Dimension textSize = dc.getTextSize(han);
        // Dividing the string width by ten slices every digit at the same width.
        han_width = textSize.width / 10;
        han_height = textSize.height;
        dc.textOut(0, 0, han);

        textSize = dc.getTextSize(zen);
        zen_width = textSize.width / 10;
        zen_height = textSize.height;
        zen_y = 2 * size;
        dc.textOut(0, zen_y, zen);
    }

    public Image[] getNumImage(int num) {
        int[] x;
        int y;
        Image[] image;
        int width;
        int height;

        // Two or more digits use half-width glyphs for the tens and ones. For example, 37 with
        // han_width 8 crops at x = 24 and 56. A single digit uses one full-width glyph.
        if (num >= 10) {
            image = new Image[2];
            x = new int[2];
            x[0] = (num / 10) * han_width;
            x[1] = (num % 10) * han_width;
            y = 0;
            width = han_width;
            height = han_height;
        } else {
            image = new Image[1];
            x = new int[1];
            x[0] = num * zen_width;
            y = zen_y;
            width = zen_width;
            height = zen_height;
        }
        // The DCImage colours are set statically for cropping and restored to black on white
        // afterwards, so later callers see the default colours.
        DCImage.setBackground(Color.black);
        DCImage.setForeground(Color.white);
        for (int i = 0; i < image.length; i++) {
            image[i] = DCImage.getImage(dc, x[i], y, width, height);
        }
        DCImage.setBackground(Color.white);
        DCImage.setForeground(Color.black);
        return image;
    }

    public void uninit() {
        // The null check makes uninit harmless if init never ran.
        if (dc != null) {
            dc.deleteDC();
        }
    }
}
