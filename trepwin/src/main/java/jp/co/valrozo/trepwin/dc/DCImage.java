/*
 * Turns packed 1-bit-per-pixel byte data into a two-colour BufferedImage, either from a caller's
 * array or from a region copied out of a DeviceContext, optionally rotated a quarter turn
 * clockwise. Both DeviceContext paths fill a fresh byte array through getBitImageByte and then
 * pass it to the byte-array getImage, so every image uses the same colour model. The palette comes
 * from the static foreColor and backColor arrays. The setters change those arrays for every image
 * built afterwards, but not for images already made.
 */
package jp.co.valrozo.trepwin.dc;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/*
 * バイトデータからImageを生成。
 * DeviceContextからも生成してみる。
 */
public class DCImage {
    /**
     * Each colour is stored as alpha, red, green, blue; the foreground starts as opaque black and
     * the background as opaque white.
     */
    private static byte[] foreColor = {(byte)255, 0, 0, 0};
    private static byte[] backColor = {(byte)255, (byte)255, (byte)255, (byte)255};

    /**
     * 画像を生成する
     */
    public static Image getImage(byte[] byteData, int width, int height) {

        DataBuffer db = new DataBufferByte(byteData, byteData.length);
        // Packed 1-bit raster: each row takes (width + 7) / 8 bytes, the most significant bit is
        // the leftmost pixel, and unused low bits at a row's end are ignored.
        WritableRaster raster = Raster.createPackedRaster(db,
                                width, height, 1, null);
        byte[] a = new byte[2];
        byte[] r = new byte[2];
        byte[] g = new byte[2];
        byte[] b = new byte[2];
        a[0] = backColor[0];
        r[0] = backColor[1];
        g[0] = backColor[2];
        b[0] = backColor[3];
        a[1] = foreColor[0];
        r[1] = foreColor[1];
        g[1] = foreColor[2];
        b[1] = foreColor[3];
        // Pixel value 0 maps to palette entry 0 (background) and 1 to entry 1 (foreground); each
        // entry has its own alpha, so a background alpha of 0 makes unset pixels transparent.
        ColorModel cm = new IndexColorModel(1, 2, r, g, b, a);
        return new BufferedImage(cm, raster, false, null);
    }

    /**
     * DeviceContextから画像を生成する
     */
    public static Image getImage(DeviceContext dc, int x, int y, int width, int height) {

        // For a region 640 wide and 480 high this is 80 bytes per row, 38400 bytes in all.
        int size = ((width + 7) / 8) * height;
        byte[] byteData = new byte[size];
        dc.getBitImageByte(byteData, x, y, width, height);
        return getImage(byteData, width, height);

    }

    /**
     * DeviceContextから90度回転した画像を生成し
     * Imageを生成する
     */
    public static Image getRotatedImage(DeviceContext dc, int x, int y, int width, int height) {

        int srcRowBytes = (width + 7) / 8;
        int size = srcRowBytes * height;
        byte[] byteData = new byte[size];
        dc.getBitImageByte(byteData, x, y, width, height);
        // 回転イメージの生成
        int dstRowBytes = (height + 7) / 8;
        size = width * dstRowBytes;
        byte[] rotatedData = new byte[size];
        int src_pos, src_bit, dst_pos, dst_bit;
        int dx, dy;
        for (int sy = 0; sy < height; sy++) {
            for (int sx = 0; sx < width; sx++) {
                src_pos = srcRowBytes * sy + sx / 8;
                src_bit = sx % 8;
                if (((byteData[src_pos] >>> (7 - src_bit)) & 1) == 1) {
                    // Source pixel (sx, sy) lands at column height - sy - 1 and row sx, a
                    // clockwise quarter turn; with width 10 and height 3, pixel (9, 0) goes to row
                    // 9, column 2, byte 9, mask 0x20.
                    dx = height - sy - 1;
                    dy = sx;
                    dst_pos = dy * dstRowBytes + dx / 8;
                    dst_bit = dx % 8;
                    rotatedData[dst_pos] |= (1 << (7 - dst_bit));
                }
            }
        }
        // Width and height are swapped because the rotated image is height pixels wide and width
        // pixels tall.
        return getImage(rotatedData, height, width);
    }

    public static void setForeground(Color col) {
        foreColor[1] = (byte)(col.getRed() & 255);
        foreColor[2] = (byte)(col.getGreen() & 255);
        foreColor[3] = (byte)(col.getBlue() & 255);
    }

    public static void setBackground(Color col) {
        backColor[1] = (byte)(col.getRed() & 255);
        backColor[2] = (byte)(col.getGreen() & 255);
        backColor[3] = (byte)(col.getBlue() & 255);
    }

    public static void setOpaque(boolean b) {
        if (b) {
            backColor[0] = (byte)255;
        } else {
            backColor[0] = 0;
        }
    }

    public static void setBackAlpha(int alpha) {
        backColor[0] = (byte)(alpha & 255);
    }

    public static void setForeAlpha(int alpha) {
        foreColor[0] = (byte)(alpha & 255);
    }

}
