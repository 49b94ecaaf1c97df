/*
 * Wraps native printing calls around a byte buffer laid out like a native print-dialog structure,
 * plus an integer device handle. Settings owns that buffer and reads and writes its fields at
 * fixed offsets through the little-endian helpers. create passes the buffer to printDlg0 and, on
 * success with a DC or IC flag set, copies the handle at PDA_HDC into dc. The other instance
 * methods pass dc to their native counterparts, so create should succeed before startDoc,
 * startPage, the drawing calls, endPage and endDoc are used, and deleteDC sets dc back to -1.
 */
package jp.co.valrozo.trepwin.print;

/**
 * 印刷用ネイティブ関数のJavaラッパー
 **/
public class WPrintImage
{
    // リトルエンディアンで16ビット数値をセット。
    static final void leSetS(byte array[], int ofs, int data)
    {
        // Writes the low byte first: for data 0x1234 the array gets 0x34 then 0x12, and bits above
        // 16 are dropped, so 70000 is stored as 4464.
        array[ofs+0] = (byte)((data >> 0) & 0xff);
        array[ofs+1] = (byte)((data >> 8) & 0xff);
    }

    // リトルエンディアンで32ビット数値をセット。
    static final void leSetI(byte array[], int ofs, int data)
    {
        // Bytes go from lowest to highest across ofs..ofs+3, so -1 becomes four 0xff bytes.
        array[ofs+0] = (byte)((data >> 0) & 0xff);
        array[ofs+1] = (byte)((data >> 8) & 0xff);
        array[ofs+2] = (byte)((data >> 16) & 0xff);
        array[ofs+3] = (byte)((data >> 24) & 0xff);
    }

    // リトルエンディアンで16ビット数値を取得。
    static final int leGetS(byte array[], int ofs)
    {
        // Masking each byte with 0xff stops sign extension, so the result lies in 0..65535: two
        // 0xff bytes give 65535, not -1.
        return (array[ofs+0] & 0xff) | ((array[ofs+1] & 0xff) << 8);
    }

    // リトルエンディアンで32ビット数値を取得。
    static final int leGetI(byte array[], int ofs)
    {
        // The top byte shifted by 24 reaches the sign bit, so four 0xff bytes give -1, and any int
        // written by leSetI reads back unchanged.
        return (array[ofs+0] & 0xff)
         | ((array[ofs+1] & 0xff) << 8)
         | ((array[ofs+2] & 0xff) << 16)
         | ((array[ofs+3] & 0xff) << 24);
    }

    /**
     * Receives the Settings array itself, and create reads PDA_HDC and the flags from that same
     * array after this returns.
     */
    static native boolean printDlg0(byte printdlg[], String ownertitle);

    /**
     * Index values for getDevCaps.
     */
    public static int HORZSIZE          =  4;
    public static int VERTSIZE          =  6;
    public static int HORZRES           =  8;
    public static int VERTRES           = 10;
    public static int LOGPIXELSX        = 88;
    public static int LOGPIXELSY        = 90;
    public static int BITSPIXEL         = 12;
    public static int PLANES            = 14;
    public static int ASPECTX           = 40;
    public static int ASPECTY           = 42;
    public static int ASPECTXY          = 44;
    public static int PHYSICALWIDTH     = 110;// For printing only
    public static int PHYSICALHEIGHT    = 111;// For printing only
    public static int PHYSICALOFFSETX   = 112;// For printing only
    public static int PHYSICALOFFSETY   = 113; // For printing only

    /**
     * Each instance owns one PDA_SIZE-byte buffer whose first four bytes hold the structure size;
     * 32-bit fields (owner, handle, flags) use leSetI/leGetI and 16-bit page and copy fields use
     * leSetS/leGetS.
     */
    public static class Settings
    {
        public final static int PD_ALLPAGES = 0x00000000;
        public final static int PD_PAGENUMS = 0x00000002;
        public final static int PD_COLLATE  = 0x00000010;
        public final static int PD_DISABLEPRINTTOFILE = 0x00080000;
        public final static int PD_NOPAGENUMS = 0x00000008;
        public final static int PD_NOSELECTION = 0x00000004;
        public final static int PD_PRINTSETUP = 0x00000040;
        public final static int PD_RETURNDC= 0x00000100;
        public final static int PD_RETURNIC= 0x00000200;
        public final static int PD_RETURNDEFAULT = 0x00000400;
        public final static int PD_USEDEVMODECOPIES = 0x00040000;
        public final static int PD_USEDEVMODECOPIESANDCOLLATE
            = PD_USEDEVMODECOPIES;

        // ネイティブ側構造体内のオフセット
        static final int PDA_OWNER = 4;
        static final int PDA_HDC   = 16;
        static final int PDA_FLAGS = 20;
        static final int PDA_FROMPAGE = 24;
        static final int PDA_TOPAGE   = 26;
        static final int PDA_MINPAGE  = 28;
        static final int PDA_MAXPAGE  = 30;
        static final int PDA_COPIES   = 32;
        static final int PDA_SIZE  = 66;
        static Settings current;

        /**
         * Java zero-fills the new array, so any field the constructor does not set starts at 0.
         */
        byte printdlg[] = new byte[PDA_SIZE];

        /**
         * With src, all PDA_SIZE bytes are copied, including any handle, and flags is ignored;
         * with null, only the size at offset 0 and the flags are set, leaving page and copy fields
         * at 0.
         */
        public Settings(Settings src, int flags) {
            if (src != null) {
                System.arraycopy(src.printdlg, 0, printdlg, 0, PDA_SIZE);
            } else {
                leSetI(printdlg, 0, PDA_SIZE);
                leSetI(printdlg, PDA_FLAGS, flags);
            }
        }

        public int getFlags() {
            return leGetI(printdlg, PDA_FLAGS);
        }

        public void setFlags(int flags) {
            leSetI(printdlg, PDA_FLAGS, flags);
        }

        /**
         * Page numbers are stored in 16 bits, so values above 65535 wrap and negatives read back
         * unsigned.
         */
        public void setMinMaxPage(int min, int max) {
            leSetS(printdlg, PDA_MINPAGE, min);
            leSetS(printdlg, PDA_MAXPAGE, max);
        }

        public int getFromPage() {
            return leGetS(printdlg, PDA_FROMPAGE);
        }

        public int getToPage() {
            return leGetS(printdlg, PDA_TOPAGE);
        }

        public void setFromToPage(int fromPage, int toPage) {
            leSetS(printdlg, PDA_FROMPAGE, fromPage);
            leSetS(printdlg, PDA_TOPAGE, toPage);
        }

        public int getCopies() {
            return leGetS(printdlg, PDA_COPIES);
        }
    }

    /**
     * -1 means no device context; create resets it on failure and deleteDC resets it before
     * deleting, while every forwarding method passes it unchanged.
     */
    int dc = -1;

    public boolean create(Settings init_values, String window_title)
    {
        // Without settings, a fresh buffer asking only for PD_RETURNDC is used, and the handle is
        // read from that local buffer.
        if (init_values == null) {
            init_values = new Settings(null, Settings.PD_RETURNDC);
        }
        boolean r = printDlg0(init_values.printdlg, window_title);
        // Flags are read after the dialog call, so values written back count; for PD_RETURNDC
        // (0x100) the test is 0x100 & 0x300 = 0x100, nonzero, so the handle is taken.
        if (r && (init_values.getFlags()
                  & (Settings.PD_RETURNDC | Settings.PD_RETURNIC)) != 0) {
            dc = leGetI(init_values.printdlg, Settings.PDA_HDC);
        } else {
            dc = -1;
        }
        return r;
    }

    static native boolean deleteDC0(int dc);
    public boolean deleteDC()
    {
        // Clearing dc before the native call leaves it at -1 whatever deleteDC0 returns, so a
        // second call passes -1.
        int old = dc;
        dc = -1;
        return deleteDC0(old);
    }

    static native String getDeviceName(byte printdlg[]);

    static native int getDevCaps0(int dc, int index);
    public int getDevCaps(int index) {
        return getDevCaps0(dc, index);
    }

    static native int setResolution0(int dc, int dpi);
    public int setResolution(int dpi) {
        return setResolution0(dc, dpi);
    }

    static native int startDoc0(int dc, String name, String filename);

    /**
     * ドキュメントを開始する。
     * @param name ドキュメント名。
     * @param filename 出力するファイル（印刷ポート）名。
     **/
    public int startDoc(String name, String filename)
    {
        return startDoc0(dc, name, filename);
    }

    static native int endDoc0(int dc);
    public int endDoc()
    {
        return endDoc0(dc);
    }

    static native int startPage0(int dc);
    public int startPage()
    {
        return startPage0(dc);
    }

    static native int endPage0(int dc);
    public int endPage()
    {
        return endPage0(dc);
    }

    static native int drawImage0(int dc, byte img[],
                                 int destx, int desty, int destw, int desth,
                                 boolean rotate);

    /**
     * 画像を印刷する。
     * 
     * @param img 画像データ。
     * @param destx 印刷先のx座標。
     * @param desty 印刷先のy座標。
     * @param destw 印刷先の横幅。
     * @param desth 印刷先の縦幅。
     * @param rotate 画像を回転して印刷するか？
     **/
    public int drawImage(byte img[],
                         int destx, int desty, int destw, int desth,
                         boolean rotate)
    {
        // Unlike drawScaledImage, no source width or height is passed.
        return drawImage0(dc, img, destx, desty, destw, desth,
                          rotate);
    }

    static native int drawScaledImage0(int dc, byte img[],
                                       int destx, int desty, int destw, int desth,
                                       int srcw, int srch,
                                       boolean rotate);

    /**
     * スケーリングされた画像を印刷する。
     * 
     * @param img 画像データ。
     * @param destx 印刷先のx座標。
     * @param desty 印刷先のy座標。
     * @param destw 印刷先の横幅。
     * @param desth 印刷先の縦幅。
     * @param srcw 画像の横幅。
     * @param srch 画像の縦幅。
     * @param rotate 画像を回転して印刷するか？
     **/
    public int drawScaledImage(byte img[],
                               int destx, int desty, int destw, int desth,
                               int srcw, int srch,
                               boolean rotate)
    {
        return drawScaledImage0(dc, img, destx, desty, destw, desth,
                               srcw, srch, rotate);
    }
}
