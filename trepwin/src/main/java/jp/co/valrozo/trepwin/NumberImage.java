/*
 * Renders a number or short string as a 1-bit-per-pixel bitmap through one shared drawing context.
 * It can convert the text to full-width characters, rotate the bitmap for vertical text and invert
 * its bits. init must run first, because it creates the context and the font cache that setFont
 * fills and reuses. The drawing surface only ever grows, to fit the largest text drawn so far, and
 * uninit releases it.
 */
package jp.co.valrozo.trepwin;

import java.awt.Dimension;

import jp.co.valrozo.trepwin.dc.DeviceContext;
import jp.co.valrozo.trepwin.dc.SimpleFont;

public class NumberImage {
    /**
     * Created in init and shared by every method; getSize and getByteImage change its selected
     * font as a side effect.
     */
    static DeviceContext dc;
    static SimpleFont[] fontList;
    static int[] fontHandle;
    static int fontCount;
    /**
     * Drawing-surface size, zero until the first getByteImage call resizes it; later calls only
     * enlarge it.
     */
    static int dcWidth,dcHeight;

    public static void init() {
        dc=new DeviceContext();
        fontList=new SimpleFont[20];
        fontHandle=new int[20];
    }

    public static void uninit() {
        if(dc!=null) dc.deleteDC();
    }

    static String toZenkaku(String s) {
        char[] chs=new char[s.length()];
        char ch;
        
        for(int i=0;i<s.length();i++) {
            ch=s.charAt(i);
            // Maps '0'..'9' to U+FF10..U+FF19 and 'A'..'Z' to U+FF21..U+FF3A; any other character
            // passes through unchanged.
            if(ch>='0' && ch<='9') ch=(char)(0xff10+(ch-'0'));
            if(ch>='A' && ch<='Z') ch=(char)(0xff21+(ch-'A'));
            chs[i]=ch;
        }
        return new String(chs);
    }

    /**
     * Finds the font with equals and creates a handle only on a miss; when the cache is full, both
     * parallel arrays grow by 10 together so their indexes stay aligned.
     */
    static void setFont(SimpleFont font) {
        int index=-1;
        int length=fontList.length;

        for(int i=0;i<fontCount;i++) {
            if(fontList[i].equals(font)) {
                index=i;
                break;
            }
        }
        if(index==-1) {
            if(fontCount==length) {
                SimpleFont[] newFonts=new SimpleFont[length+10];
                for(int i=0;i<length;i++) newFonts[i]=fontList[i];
                fontList=newFonts;
                int[] handle=new int[length+10];
                for(int i=0;i<length;i++) handle[i]=fontHandle[i];
                fontHandle=handle;
            }
            fontList[fontCount]=font;
            fontHandle[fontCount]=dc.createFont(font);
            index=fontCount++;
        }
        dc.setFont(fontHandle[index]);
    }

    static Dimension getSize(SimpleFont font,int number,boolean zenkaku,boolean tate) {
        setFont(font);
        String s=""+number;
        if(zenkaku) s=toZenkaku(s);
        Dimension size=dc.getTextSize(s);
        if(tate) size=new Dimension(size.height,size.width);
        return size;
    }

    private static byte[] getRotatedImage(byte[] data,int width,int height) {
        // Each row is padded to whole bytes, highest bit first; a 10x3 source has 2 bytes per row,
        // and its 3x10 rotation has 1 byte per row, 10 bytes in all.
        final int srcRowBytes=(width+7)/8;
        final int dstRowBytes=(height+7)/8;
        final int size=width*dstRowBytes;
        final byte[] rotatedData=new byte[size];
        int sx,sy;
        int xpos,xbit,dx,dy,pos,bit;
        
        for(sy=0;sy<height;sy++) {
            for(sx=0;sx<width;sx++) {
                xpos=srcRowBytes*sy+sx/8;
                xbit=sx%8;
                if(((data[xpos]>>>(7-xbit))&1)==1) {
                    dx=sy;
                    // Source pixel (sx,sy) moves to (sy, width-1-sx), a quarter turn
                    // counterclockwise.
                    dy=width-sx-1;
                    pos=dy*dstRowBytes+dx/8;
                    bit=dx%8;
                    rotatedData[pos]|=1<<(7-bit);
                }
            }
        }
        return rotatedData;
    }

    static byte[] getByteImage(SimpleFont font,int number,boolean zenkaku,boolean tate,boolean reverse) {
        return getByteImage(font,""+number,zenkaku,tate,reverse);
    }

    static byte[] getByteImage(SimpleFont font,String number,boolean zenkaku,boolean tate,boolean reverse) {
        setFont(font);
        String s=number;
        if(zenkaku) s=toZenkaku(s);
        Dimension size=dc.getTextSize(s);
        if(dcWidth<size.width || dcHeight<size.height) {
            dcWidth=size.width;
            dcHeight=size.height;
            dc.resize(dcWidth,dcHeight);
        }
        dc.clear();
        dc.textOut(0,0,s);
        // Only the text's own extent is copied out, even when earlier calls left the surface
        // larger.
        final int imgsize=((size.width+7)/8)*size.height;
        byte[] data=new byte[imgsize];
        dc.getBitImageByte(data,0,0,size.width,size.height);
        if(tate) data=getRotatedImage(data,size.width,size.height);
        if(reverse) {
            for(int i=0;i<data.length;i++) {
                // XOR with all ones flips every bit, including the padding bits at row ends.
                data[i]=(byte)(data[i]^0xffffffff);
            }
        }
        return data;
    }
}
