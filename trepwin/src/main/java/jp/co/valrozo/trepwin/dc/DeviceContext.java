/*
 * Wraps a native drawing surface provided by the trepwin_w32 library. The constructor asks native
 * code for a surface handle and bitmap handles, and each drawing, text and font call forwards that
 * handle with its arguments. createFont stores each new font handle in a growing array, setFont
 * selects a handle, and text is passed as MS932 bytes ending in a zero byte. Pixels are read back
 * as packed 1-bit rows, 32 bits per int or 8 per byte, into a buffer the caller sizes. deleteDC
 * must be the last call, since it hands the surface, the bitmaps, the first replaced font and
 * every created font to native cleanup.
 */
package jp.co.valrozo.trepwin.dc;

import java.awt.Dimension;
import java.nio.charset.Charset;

public class DeviceContext {
    static {
        // Runs once when the class is initialised; if the library cannot be found, an
        // UnsatisfiedLinkError stops the class from loading.
        System.loadLibrary("trepwin_w32");
    }

    /**
     * Font handles in creation order; only the first handleCount slots are filled, and handleMax
     * is the array's current length.
     */
    private int[] handle;
    private int handleMax = 5;
    private int handleCount = 0;
    private int hdc;
    private int width;
    private int height;
    /**
     * Filled by startDC; slot 1 is the bitmap that getBitImage and getBitImageByte read from.
     */
    private int[] hbmp = new int[2];
    /**
     * The font that was selected before the first setFont call; it stays 0 until then.
     */
    private int hfontOld;
    // ユーザー定義文字の変換テーブル。
    // 設定されている場合、描画時に変換を指示する。
    private int[] convertTable;

    private native int startDC(int width, int height, int[] hbmp);
    private native void endDC(int hdc, int hfontOld, int[] hbmp, int[] handle,
                              int handleCount);
    private native void resize(int hdc, int width, int height, int[] hbmp);
    private native void createFont(byte[] name, int style, int size,
                                   int[] handle, int index, boolean japanese);
    private native int setFont(int hdc, int hfont);
    private native void getTextSize(int hdc, byte[] text, int[] textSize, boolean convert);
    private native void textOut(int hdc, int x, int y, byte[] text, boolean convert);
    private native void drawImage(int hdc, int x, int y, byte[] data,
                                  int dataLength, int width, int height);
    private native void drawStretchImage(int hdc, int x, int y, byte[] data,
                                  int dataLength, int srcWidth, int srcHeight,
                                   int dstWidth, int dstHeight);
    private native void drawLine(int hdc, int xsrc, int ysrc, int xdst,
                                 int ydst, int penWidth);
    private native void drawRect(int hdc, int x1, int y1, int x2,
                                 int y2, int penWidth);
    private native void drawOval(int hdc, int x1, int y1, int x2,
                                 int y2, int penWidth);
    private native void getBitImage(int hdc, int hbitmap, int width, int height,
                                    int[] image, int imageLength, int x, int y,
                                    int w, int h);
    private native void getBitImageByte(int hdc, int hbitmap, int width, int height,
                                    byte[] image, int imageLength, int x, int y,
                                    int w, int h);
    public native void clearRect(int hdc, int x, int y, int w, int h);
    // ユーザー定義文字ファイルの登録
    private static native void registerEUDCFile(byte[] fname);
    public static native void restoreEUDCFile();
    // フォントファイルの登録
    private static native void addFontResource(byte[] fname, boolean dllpath);
    private static native void removeFontResource(byte[] fname, boolean dllpath);


    /*
     * 変換テーブルを設定する。
     */
    public void setConvertTable(int[] table) {
        convertTable = table;
    }

    public DeviceContext(int width, int height) {
        this.width = width;
        this.height = height;
        // startDC writes the bitmap handles into hbmp and returns the surface handle that every
        // later call passes on.
        hdc = startDC(width, height, hbmp);
        handle = new int[handleMax];
    }

    public DeviceContext() {
        this(0, 0);
    }

    /**
     * このDeviceContextを破棄する。
     * このメソッドの後は使用してはいけない。
     */
    public void deleteDC() {
        // handleCount is passed so that only the filled slots of handle are handed over, not the
        // unused ones.
        endDC(hdc, hfontOld, hbmp, handle, handleCount);
    }

    /**
     * リサイズする。
     */
    public void resize(int width, int height) {
        // width and height are kept because clear and the bitmap reads pass them to native code.
        this.width = width;
        this.height = height;
        resize(hdc, width, height, hbmp);
    }

    /**
     * フォントを作成する。
     * 作成済みフォント数が最大をこえた場合は、
     * handleの配列を+5して拡張します。
     * 作成したフォントは保持します。
     */
    public int createFont(SimpleFont font) {
        // On the sixth call handleCount and handleMax are both 5, so the array grows to 10 and the
        // five existing handles are copied across.
        if (handleCount == handleMax) {
            handleMax += 5;
            int[] tmp = new int[handleMax];
            System.arraycopy(handle, 0, tmp, 0, handleCount);
            handle = tmp;
        }
	byte[] fontname = null;
	// A font without a name sends null instead of an encoded name.
	if (font.name != null) {
	    fontname = getSJIS(font.name);
	}
        createFont(fontname, font.style, font.size, handle,
                   handleCount, font.japanese);
        // The native call has written the new handle into handle[handleCount]; that value is
        // returned and the count advanced, so the next font goes into the next slot.
        return handle[handleCount++];
    }

    /**
     * フォントを切り替える。
     */
    public void setFont(int hfont) {
        int h = setFont(hdc, hfont);
        // Only the font replaced by the first setFont is kept; later return values are dropped, so
        // hfontOld stays the font that was in place before any font of this object was chosen.
        if (hfontOld == 0) {
            hfontOld = h;
        }
    }


    /**
     * テキストのサイズを返す。
     * フォントを選択しておく。
     */
    public Dimension getTextSize(String text) {
	byte[] drawText = getSJIS(text);
        int[] textSize = new int[2];
        // The native side only learns whether a conversion table is set, through this flag; the
        // table's contents are not passed.
        getTextSize(hdc, drawText, textSize, convertTable != null);
        return new Dimension(textSize[0], textSize[1]);
    }

    /**
     * テキストを描画する。
     */
    public void textOut(int x, int y, String text) {
	byte[] drawText = getSJIS(text);
        textOut(hdc, x, y, drawText, convertTable != null);
    }

    /**
     * イメージを描画する。
     */
    public void drawImage(int x, int y, byte[] data, int width, int height) {
        // The array length is passed with the data, so the native side gets the buffer size
        // alongside the image's width and height.
        drawImage(hdc, x, y, data, data.length, width, height);
    }

    /**
     * イメージを拡大縮小して描画する。
     */
    public void drawStretchImage(int x, int y, byte[] data, int srcWidth, int srcHeight,
                                  int dstWidth, int dstHeight) {
        drawStretchImage(hdc, x, y, data, data.length, srcWidth, srcHeight,
                         dstWidth, dstHeight);
    }

    /**
     * 全体をクリアする。
     */
    public void clear() {
        // Uses the size from the constructor or from the last resize.
        clearRect(hdc, 0, 0, width, height);
    }

    /**
     * 直線を描画する。
     */
    public void drawLine(int xsrc, int ysrc, int xdst, int ydst) {
        drawLine(xsrc, ysrc, xdst, ydst, 1);
    }

    /**
     * 直線を描画する。
     */
    public void drawLine(int xsrc, int ysrc, int xdst, int ydst, int penWidth) {
        drawLine(hdc, xsrc, ysrc, xdst, ydst, penWidth);
    }

    /**
     * 四角を描画する。
     */
    public void drawRect(int x1, int y1, int x2, int y2, int penWidth) {
        drawRect(hdc, x1, y1, x2, y2, penWidth);
    }

    /**
     * 四角を描画する。(penWidth=1)
     */
    public void drawRect(int x1, int y1, int x2, int y2) {
        drawRect(x1, y1, x2, y2, 1);
    }

    /**
     * 楕円を描画する。
     */
    public void drawOval(int x1, int y1, int x2, int y2, int penWidth) {
        drawOval(hdc, x1, y1, x2, y2, penWidth);
    }

    /**
     * 楕円を描画する。(penWidth=1)
     */
    public void drawOval(int x1, int y1, int x2, int y2) {
        drawOval(x1, y1, x2, y2, 1);
    }

    /**
     * イメージを取得する。
     */
    public void getBitImage(int[] image, int x, int y, int w, int h) {
        // Each row is padded to whole 32-bit ints: a width of 33 needs 2 ints per row, so 20 rows
        // need 40 ints.
        int sizeAtRow = (w + 31) / 32;
        if (sizeAtRow * h > image.length) {
            System.out.println("イメージを格納するバッファのサイズが足りません。");
            // A buffer that is too small is left untouched, and nothing tells the caller except
            // the printed message.
            return;
        }
        getBitImage(hdc, hbmp[1], width, height, image, image.length, x, y, w, h);
    }

    /**
     * イメージを取得する。
     */
    public void getBitImageByte(byte[] image, int x, int y, int w, int h) {
        // Rows are padded to whole bytes of 8 pixels; DCImage sizes its buffers with the same
        // formula, so its requests pass this check.
        int sizeAtRow = (w + 7) / 8;
        if (sizeAtRow * h > image.length) {
            System.out.println("イメージを格納するバッファのサイズが足りません。");
            return;
        }
        // Passes the full surface size together with the requested region (x, y, w, h).
        getBitImageByte(hdc, hbmp[1], width, height, image, image.length, x, y, w, h);
    }

    /**
     * StringからStringのバイト数＋１のサイズのbyte配列を求める。
     * 最後に0を付加。
     */
    private static byte[] getSJIS(String s) {
        // MS932 is the Windows Shift_JIS code page that the native side reads.
        byte[] b = s.getBytes(Charset.forName("MS932"));
        // The extra element is never written, so it stays 0 and ends the string: "Hello" gives 5
        // bytes and a 6-byte array.
        byte[] sjis = new byte[b.length + 1];
        System.arraycopy(b, 0, sjis, 0, b.length);
        return sjis;
    }

    public static void main(String[] arg) {
        DeviceContext dc = new DeviceContext(200, 100);
        SimpleFont font = new SimpleFont();
        int h = dc.createFont(font);
        dc.setFont(h);
        String text = "Hello";
        Dimension d = dc.getTextSize(text);
        System.out.println(text + ":" + "TextSize:" + d.width + "X" + d.height);
        dc.textOut(0, 0, text);
        int[] image = new int[100];
        int image_w = 32;
        int image_h = 20;
        int intsAtRow = (image_w + 31) / 32;
        // With a width of 32, each row is one int, so 20 rows use the first 20 of the 100 ints.
        dc.getBitImage(image, 0, 0, 32, 20);
        for (int i = 0; i < image_h; i++) {
            for (int j = 0; j < image_w; j++) {
                int index = i * intsAtRow + j / 32;
                int shift = j % 32;
                // Prints one digit per pixel, taking bit 31 - shift, so the leftmost pixel is the
                // most significant bit.
                System.out.print((image[index] >> (31 - shift)) & 0x1);
            }
            System.out.println("");
        }
        dc.deleteDC();
    }

    /*
     * ユーザー定義文字を登録する。
     *
     * @param　filename ファイル名。
     */
    public static void registerEUDCFile(String filename) {
        byte[] fname = getSJIS(filename);
        // The name is MS932-encoded with a trailing zero before it goes to native code.
        registerEUDCFile(fname);
    }

    /*
     * フォントファイルを登録する。
     *
     * @param　filename ファイル名。
     */
    public static void addFontResource(String filename, boolean dllpath) {
        byte[] fname = getSJIS(filename);
        addFontResource(fname, dllpath);
    }

    public static void removeFontResource(String filename, boolean dllpath) {
        byte[] fname = getSJIS(filename);
        removeFontResource(fname, dllpath);
    }


}
