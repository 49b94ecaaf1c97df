/*
 * Opens an encrypted data file, finds its text, bitmap and PDF blocks, and serves records and
 * lookups from them. Each record is named by a code of up to 10 characters packed 6 bits apiece
 * into a long key, and the text block is searched by that key to get a record index. DataRecord
 * instances read tagged fields from a record's bytes through a small cache of RecBuf nodes. Bmp
 * and Pdf wrap other blocks and return gzip-inflated streams, and Bmp can also crop bitmaps.
 * setDataFile must run before any lookup, and freeDataFile clears all of the shared static state.
 */
package jp.co.valrozo.trepwin;

import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

public class DataRecord {

  /**
   * Matched against DataBlock.blockType in setDataFile and getDblk.
   */
  static final int BT_UNDEF = 0;
  static final int BT_TEXT = 1;
  static final int BT_BMP = 3;
  static final int BT_PDF = 2;
  /**
   * Only this many bitmap blocks are kept; any further ones are ignored.
   */
  static final int BMP_MAX = 3;
  /**
   * CD_INVALID ends a code, CD_WILD matches any character in listMatchCodes, and CD_MAX packs to
   * the highest 6-bit value, 63.
   */
  public static byte CD_INVALID = 0;
  public static byte CD_WILD = 1;
  static byte CD_MAX = 127;
  /**
   * Number of nodes in the record cache used by getRec0.
   */
  static final int REC_BUFFER_N = 16;
  /**
   * Byte offset at which the block scan in setDataFile starts.
   */
  static final int blockTop = 1024;
  static final String sKKey = "99999999";

  /**
   * If ConfigP cannot be loaded, this falls back to false, which selects sKKey for the file and
   * "trepwins" for cddir.
   */
  static boolean isProduct;
  static {
    try {
      isProduct = ConfigP.product;
    } catch(NoClassDefFoundError ncdfe){
      isProduct = false;
    }
  }
  static String cddir = isProduct ? "trepwin" : "trepwins";

  static RandomAccessFile raf;
  static DataBlock.FileBuf fbuf;
  static DataBlock text, pdf, bmp[] = new DataBlock[BMP_MAX];
  static int bmpCount, bmpRes[];
  static RecBuf bufHead;
  /**
   * Counted by getRec0 only.
   */
  static int hitCount = 0, missCount = 0;
  /**
   * codeShMap turns a character byte into its 6-bit value, and codeExMap turns the value back into
   * a byte.
   */
  static byte[] codeShMap, codeExMap;
  static byte[] numExMap;
  static byte num0, num9, minus;
  int recIndex;

  /**
   * Returns null for any other type; for BT_BMP, ix must be below BMP_MAX.
   */
  public static DataBlock getDblk(int ty, int ix){
    switch(ty){
      case BT_TEXT:
        return text;
      case BT_PDF:
        return pdf;
      case BT_BMP:
        return bmp[ix];
    }
    return null;
  }

  static {
    // Builds a list of 16 empty nodes, and their index of -1 never equals a record index.
    for(int i = 0; i < REC_BUFFER_N; i++){
      RecBuf p = new RecBuf();
      p.next = bufHead;
      p.index = -1;
      bufHead = p;
    }

    // '0'-'9' map to 2..11 and 'A'-'Z' to 12..37, with wild at 1, space at 38 and CD_MAX at 63,
    // while 0 stays 0. Lowercase letters share the uppercase values, so decoding always yields
    // uppercase: 'a' and 'A' both give 12, and 12 decodes to 'A'.
    codeExMap = new byte[64];
    byte[] exm = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".getBytes();
    for(int i = 0; i < exm.length; i++)
      codeExMap[i + 2] = exm[i];
    codeExMap[1] = CD_WILD;
    codeExMap[38] = 0x20;
    codeExMap[63] = CD_MAX;

    codeShMap = new byte[256];
    for(int i = 0; i < exm.length; i++)
      codeShMap[exm[i]] = (byte)(i + 2);
    byte[] ex2 = "abcdefghijklmnopqrstuvwxyz".getBytes();
    for(int i = 0; i < ex2.length; i++)
      codeShMap[ex2[i]] = (byte)(i + 12);
    codeShMap[CD_WILD] = 1;
    codeShMap[0x20] = 38;
    codeShMap[CD_MAX] = 63;

    // Digits, then '-' and space; getIntIndexed uses num0, num9 and minus.
    numExMap = "0123456789- ".getBytes();
    num0 = numExMap[0];
    num9 = numExMap[9];
    minus = numExMap[10];
  }

  private static final String toHex(long i){
    return Long.toHexString(i);
  }

  private static final String toStr(byte[] code){
    return new String(code);
  }

  static class ExBlk {
    DataBlock dblk;

    ExBlk(DataBlock dblk){
      this.dblk = dblk;
    }

    public int getIndex(byte[] name){
      return dblk.search(codeToLong(name));
    }

    public int getIndex(String name){
      // A name of any length other than 8 gets Integer.MIN_VALUE instead of a search.
      if(name.length() != 8)
        return Integer.MIN_VALUE;
      return getIndex(name.getBytes());
    }

    /**
     * Reused by every char[] lookup on this instance.
     */
    byte[] cbuf = new byte[8];

    public int getIndex(char[] name){
      if(name.length != 8)
        return Integer.MIN_VALUE;
      for(int i = 0; i < 8; i++)
        cbuf[i] = (byte)name[i];
      return getIndex(cbuf);
    }

    /**
     * On IOException the trace goes to Main.err and null is returned, so callers must check for
     * null.
     */
    public InputStream getGZIPInputStream(int index){
      GZIPInputStream gins = null;
      InputStream ins = dblk.getRecordInputStream(index);
      try {
        gins = new GZIPInputStream(ins);
      } catch(IOException ioe){
        ioe.printStackTrace(Main.err);
      }
      return gins;
    }

  }

  static class Bmp extends ExBlk {
    int res;
    static final int RBUFSIZ = 16384;

    // GZIP stream that inflates one byte per underlying read call
    static class SlowGZIPInputStream extends GZIPInputStream {
      public SlowGZIPInputStream(InputStream ins) throws IOException {
        super(ins);
      }

      /**
       * Returns the number of bytes delivered, and -1 only when the first one-byte read yields
       * nothing.
       */
      public int read(byte[] buf, int off, int len) throws IOException {
        if(len <= 0)
          return 0;
        int count;
        for(count = 0; count < len; count++){
          int ret = super.read(buf, off++, 1);
          if(ret < 1)
            break;
        }
        return count > 0 ? count : -1;
      }
    }

    Bmp(DataBlock dblk, int res){
      super(dblk);
      this.res = res;
    }
    int getResolution(){
      return res;
    }
    public int getBmpIndex(byte[] name){
      return getIndex(name);
    }
    public int getBmpIndex(String name){
      return getIndex(name);
    }
    public int getBmpIndex(char[] name){
      return getIndex(name);
    }

    /**
     * Record 0 holds a 2-byte resolution, then 4 bytes per bitmap: width, then height. index is
     * 1-based, so index 3 gives p = start + 2 + 8.
     */
    public Dimension getBmpDim(int index, Dimension dim){
      DataBlock.FBuf fb = dblk.getRec(0, null);
      int p = fb.start + 2 + ((index-1) << 2);
      if(dim == null)
        dim = new Dimension(DataBlock.b2s(fb.buf, p), DataBlock.b2s(fb.buf, p+2));
      else
        dim.setSize(DataBlock.b2s(fb.buf, p), DataBlock.b2s(fb.buf, p+2));
      return dim;
    }

    public InputStream getBmpInputStream(int index){
      return getGZIPInputStream(index);
    }

    /**
     * Copies the rectangle at x, y of size w by h from a 1-bit-per-pixel bitmap, whose rows are
     * padded to whole bytes, into buf at bufpos. Each output row is wb bytes, with pixel x at bit
     * 7 of its first byte. Returns -1 only when no stream opens, and 0 otherwise, even after an
     * IOException.
     */
    public int getBitmapData(int index, byte[] buf, int bufpos, int x, int y, int w, int h){
      InputStream in = getBmpInputStream(index);
      if(in == null)
        return -1;
      try {
        Dimension dim = getBmpDim(index, null);
        int bw = dim.width;
        int bh = dim.height;

        // Example: with bw=100, x=10 and w=20, this gives w0=13 bytes per row, w1=1 byte skipped,
        // s0=2, s1=6, wb=3, w2=3 bytes touched and w3=9 trailing.
        int w0 = (bw + 7) >> 3;
        int w1 = x >> 3;
        int s0 = x & 7, s1 = 8 - s0;
        int wb = (w + 7) >> 3;
        int w2 = (x + w + 7 >> 3) - w1;
        int w3 = w0 - w1 - w2;
        int r, skp = 0, uskp = w0 * y;
        // skip may return fewer bytes than asked for, so it loops until the y whole rows are
        // passed.
        while(skp < uskp && (r = (int)in.skip(uskp - skp)) > 0)
          skp += r;

        byte[] rowBuf = new byte[RBUFSIZ];

        // Rows per chunk that fit in rowBuf (1260 when w0=13); the last chunk is cut to the rows
        // still left.
        int ph = RBUFSIZ / w0;
        int xbp = bufpos;

        for(int j = 0; j < h; j += ph){
          if(j + ph > h)
            ph = h - j;
          bread(in, rowBuf, w0 * ph);

          int bp = 0;
          byte b1, b2;
          int wt;
          // When x falls on a byte boundary, each row is a plain copy of w2 bytes after skipping
          // w1.
          if(s0 == 0){
            for(int k = 0; k < ph; k++){
              bp += w1;
              System.arraycopy(rowBuf, bp, buf, xbp, w2);
              bp += w2 + w3;
              xbp += wb;
            }
          } else {
            // Each output byte takes the low s1 bits of b1 and the top s0 bits of b2. When w2
            // equals wb, the source runs out one byte early, so the last output byte is b1 shifted
            // left by s0 alone. Either way, each row consumes exactly w0 bytes.
            for(int k = 0; k < ph; k++){
              bp += w1;
              b1 = rowBuf[bp++];
              wt = w2 == wb ? wb - 1 : wb;
              for(int s = 0; s < wt; s++){
                b2 = rowBuf[bp++];
                buf[xbp++] = (byte)((b1 << 8 | b2 & 0xff) >> s1);
                b1 = b2;
              }
              if(wt < wb)
                buf[xbp++] = (byte)(b1 << s0);
              bp += w3;
            }
          }
        }
        in.close();
      } catch(IOException ioe){
        ioe.printStackTrace(Main.err);
        try { in.close(); } catch(IOException e){}
      }
      return 0;
    }

    /**
     * Stops at count bytes, at end of stream or on error; bytes not read keep their old contents.
     */
    void bread(InputStream in, byte[] buf, int count){
      try {
        int r;
        for(int c = 0; c < count && (r = in.read(buf, c, count-c)) > 0; c += r);
      } catch(IOException ioe){
        ioe.printStackTrace(Main.err);
      }
    }

  }

  static class Pdf extends ExBlk {
    Pdf(DataBlock dblk){
      super(dblk);
    }
    public int getPdfIndex(byte[] name){
      return getIndex(name);
    }
    public int getPdfIndex(String name){
      return getIndex(name);
    }
    public int getPdfIndex(char[] name){
      return getIndex(name);
    }
    public InputStream getPdfInputStream(int index){
      return getGZIPInputStream(index);
    }
  }

  static Bmp dispBmp, printBmp;
  static Pdf pdfa;

  /**
   * Walks blocks from blockTop, each blockLength bytes long, and IllegalDataBlockException just
   * ends the walk. A later text or PDF block replaces an earlier one, and bitmap blocks stay in
   * file order. Throws if no text block was found, then reads each bitmap block's resolution from
   * the first 2 bytes of its record 0.
   */
  public static void setDataFile(String file)
  throws IOException {
    freeDataFile();
    if(isProduct)
      raf = new DataBlock.NRAF(file, "r", MKey.getMKey());
    else
      raf = new DataBlock.NRAF(file, "r", sKKey);
    fbuf = new DataBlock.FileBuf(raf, DataBlock.FileBuf.DEFAULT_FILE_BUFFER_SIZE,
                                  DataBlock.FileBuf.DEFAULT_FILE_BUFFER_N);
    int length = (int)raf.length();
    DataBlock dblk;
    try {
      for(int offset = blockTop; offset < length; offset += dblk.blockLength){
        dblk = new DataBlock(fbuf, offset);
        switch(dblk.blockType){
          case BT_TEXT:
            text = dblk;
            break;
          case BT_BMP:
            if(bmpCount < BMP_MAX)
              bmp[bmpCount++] = dblk;
            break;
          case BT_PDF:
            pdf = dblk;
            break;
        }
      }
    } catch(DataBlock.IllegalDataBlockException idbe){
    }
    if(text == null)
      throw new IOException("bad file structure");
    bmpRes = new int[bmpCount];
    DataBlock.FBuf fb = new DataBlock.FBuf();
    for(int i = 0; i < bmpCount; i++){
      fb.buf = null;
      bmp[i].getRec(0, fb);
      bmpRes[i] = DataBlock.b2s(fb.buf, fb.start);
    }
    if(pdf != null)
      pdfa = new Pdf(pdf);
  }

  /**
   * Close errors are printed, not thrown. Cache nodes are reset to -1 so records from a previous
   * file are not served.
   */
  public static void freeDataFile(){
    if(raf != null){
      try {
        raf.close();
      } catch(IOException ioe){
        Main.err.println(ioe);
      }
      raf = null;
    }
    fbuf = null;
    pdf = null;
    text = null;
    printBmp = dispBmp = null;
    pdfa = null;
    for(int i = 0; i < BMP_MAX; i++)
      bmp[i] = null;
    bmpCount = 0;
    bmpRes = null;

    for(RecBuf p=bufHead;p!=null;p=p.next){
      p.index = -1;
      p.buf = null;
    }
  }

  /**
   * Big-endian 4-byte int read from offset 12 of the text block's header.
   */
  public static int getExp(){
    DataBlock.FBuf buf = text.getHead(12, 4);
    byte[] b = buf.buf;
    int off = buf.start;
    return ((b[off] & 0xff) << 24) | ((b[off+1] & 0xff) << 16) | ((b[off+2] & 0xff) << 8) | (b[off+3] & 0xff);
  }

  // packs up to 10 code characters, 6 bits each, into a key
  public static final long codeToLong(byte[] code){
    // The first character lands in bits 54-59 and each next one 6 bits lower. Unfilled positions
    // stay 0, so "AB" gives 12<<54 | 13<<48 and sorts before any longer code that starts with AB.
    long k = 0;
    int p = 60 - 6;
    int l = code.length < 10 ? code.length : 10;
    for(int i = 0; i < l && code[i] != CD_INVALID; i++){
      k |= (((long)codeShMap[code[i]&0xff]) << p);
      p -= 6;
    }
    return k;
  }

  /**
   * Same packing, but it does not stop at CD_INVALID; zero bytes pack as 0, so it suits masks with
   * gaps.
   */
  public static final long codeToLongZ(byte[] code){
    long k = 0;
    int p = 60 - 6;
    int l = code.length < 10 ? code.length : 10;
    for(int i = 0; i < l; i++){
      k |= (((long)codeShMap[code[i]&0xff]) << p);
      p -= 6;
    }
    return k;
  }

  /**
   * Fills at most code.length characters (up to 10), and empty 6-bit fields decode to byte 0,
   * which is CD_INVALID.
   */
  public static final void longToCode(long key, byte[] code){
    int i = 0;
    for(int s = 60 - 6; s >= 0 && i < code.length; s -= 6, i++)
      code[i] = codeExMap[(int)(key >> s) & 0x3f];
  }

  // always returns 0
  static final long nextMatch(long cur, long mask){
    long base = cur & ~mask;
    return 0;
  }

  char[] cTmp;

  /**
   * Example: for "A",wild,"C", upper becomes "A",CD_MAX,"C" so the key range covers every wild
   * replacement, and the mask zeroes the wild slot. Mask slots past len require empty positions,
   * so only codes exactly len long match. lowMask demands the last position be non-empty, which
   * matters when that position is a wildcard.
   */
  public static byte[][] listMatchCodes(byte[] code){
    long codeKey = codeToLong(code);
    byte[] upper = code.clone(), maskBytes = new byte[10], lowBytes = new byte[10];
    long lowMask = 0;
    int len = 0;
    for(; len < upper.length && upper[len] != CD_INVALID; len++){
      if(upper[len] == CD_WILD){
        upper[len] = CD_MAX;
        maskBytes[len] = 0;
      } else {
        maskBytes[len] = CD_MAX;
      }
    }
    if(len > 0){
      lowBytes[len - 1] = CD_MAX;
      lowMask = codeToLongZ(lowBytes);
    }
    for(; len < 10; len++)
      maskBytes[len] = CD_MAX;
    long upperKey = codeToLong(upper);
    long mask = codeToLongZ(maskBytes);
    long base = codeKey & mask;
    ArrayList list = new ArrayList();
    // The returned head's start holds the key count, and the 8-byte keys follow in the buffers
    // linked by next.
    DataBlock.FBuf blk = text.getKeyBufs(codeKey, upperKey + 1);
    int remaining = blk.start;
    while(remaining > 0){
      blk = blk.next;
      byte[] buf = blk.buf;
      for(int off = blk.start; off < buf.length; ){
        long k = DataBlock.b2l(buf, off);
        off += 8;
        if((k & mask) == base && ((k & lowMask) != 0 || lowMask == 0)){
          byte[] cd = new byte[10];
          longToCode(k, cd);
          list.add(cd);
        }
        if(--remaining <= 0)
          break;
      }
    }
    return (byte[][])list.toArray(new byte[list.size()][]);
  }

  /**
   * Returns every key from from up to t, as bounded by getKeyBufs, with no filtering; the array is
   * sized to the count.
   */
  public static byte[][] listCodes(byte[] from, byte[] to){
    long f = codeToLong(from);
    long t = codeToLong(to);
    DataBlock.FBuf blk = text.getKeyBufs(f, t);
    int length = blk.start;
    int i = 0;
    byte[][] list = new byte[length][]; 
    while(length > 0){
      blk = blk.next;
      for(int off = blk.start; off < blk.buf.length; ){
        long k = DataBlock.b2l(blk.buf, off);
        off += 8;
        byte[] code = new byte[10];
        longToCode(k, code);
        list[i++] = code;
        if(--length <= 0)
          break;
      }
    }
    return list;
  }

  public static int getRecords(){
    return text.entries;
  }

  /**
   * Turns a negative search result -(i+1) back into i; for example, -4 gives 3.
   */
  public static int nextIndex(int index){
    return -(index + 1);
  }

  public static int getIndex(byte[] code){
    return text.search(codeToLong(code));
  }

  public static byte[] getCode(int index){
    // A missed search returns the code at its insertion point, or null past the last entry.
    if(index < 0)
      index = nextIndex(index);
    if(index >= text.entries)
      return null;
    long k = text.getKey(index);
    byte[] b = new byte[10];
    longToCode(k, b);
    return b;
  }

  static class RecBuf {
    RecBuf next;
    int index;
    byte[] buf;
  }

  // most-recently-used record cache; on a miss the last buffer is reused
  static RecBuf getRec0(int index){
    // On a hit, the node moves to the front. On a miss, r is the node before the last one, q; q is
    // detached, moved to the front and filled with a new copy of the record. This needs at least
    // two nodes.
    RecBuf p = bufHead, r = null, q = null;
    for(; p != null; p = p.next){
      if(index == p.index)
        break;
      r = q; q = p;
    }
    if(p != null){
      if(q != null){
        q.next = p.next;
        p.next = bufHead;
        bufHead = p;
      }
      hitCount++;
      return bufHead;
    }
    missCount++;
    r.next = null;
    q.next = bufHead;
    bufHead = q;
    bufHead.index = index;
    bufHead.buf = new byte[text.getRecSize(index)];
    DataBlock.FBuf fbuf = text.getRec(index, null);
    System.arraycopy(fbuf.buf, fbuf.start, bufHead.buf, 0, bufHead.buf.length);
    return bufHead;
  }

  /**
   * Only the index is kept; every getter fetches the bytes again through getRec0.
   */
  DataRecord(int index){
    this.recIndex = index;
  }
  public static DataRecord getRecord(int index){
    // Only negative indexes are rejected here.
    if(index < 0)
      return null;
    return new DataRecord(index);
  }
  public static DataRecord getRecord(byte[] code){
    int index = getIndex(code);
    if(index < 0)
      return null;
    return new DataRecord(index);
  }
  public static DataRecord getRecord(String code){
    return getRecord(code.getBytes());
  }

  /**
   * Layout: buf[1] is the field count c, then c (tag, index) byte pairs from offset 2, then c+1
   * two-byte offsets, and field k runs from offset k to offset k+1. With c=3, the pair at i=4
   * gives 2+6+2=10.
   */
  static int getFieldOffset(byte[] buf, int tag, int findex){
    int n = buf[1] << 1;
    for(int i = 2; i <= n; i += 2)
      if(buf[i] == tag && buf[i+1] == findex)
        return 2 + n + (i - 2);
    return -1;
  }

  /**
   * Flattened (tag, index) pairs, 2*c entries.
   */
  public int[] listTags(){
    byte[] buf = getRec0(recIndex).buf;
    int[] v = new int[buf[1] << 1];
    for(int i = 0; i < v.length; i++)
      v[i] = buf[2+i];
    return v;
  }

  /**
   * Doubled whenever full and kept between calls.
   */
  int fList[] = new int[16];

  public int[] listFieldIndex(int tag){
    byte[] buf = getRec0(recIndex).buf;
    int size = 0;
    int n = buf[1] << 1;
    for(int i = 2; i <= n; i += 2)
      if(buf[i] == tag){
        if(size >= fList.length){
          int[] neu = new int[fList.length << 1];
          System.arraycopy(fList, 0, neu, 0, fList.length);
          fList = neu;
        }
        fList[size++] = buf[i+1];
      }
    int[] v = new int[size];
    System.arraycopy(fList, 0,  v, 0, size);
    return v;
  }

  /**
   * The field holds big-endian 16-bit chars, and null means the tag and index are absent. cTmp is
   * reused unless it is too small.
   */
  public String getStringIndexed(int tag, int fIndex){
    byte[] buf = getRec0(recIndex).buf;
    int foff = getFieldOffset(buf, tag, fIndex);
    if(foff < 0)
      return null;
    int off = DataBlock.b2s(buf, foff);
    int end = DataBlock.b2s(buf, foff + 2);
    int len = end - off;
    if(cTmp == null || cTmp.length << 1 < len)
      cTmp = new char[len >> 1];
    int i = 0;
    for(; off < end; off += 2)
      cTmp[i++] = (char)(((buf[off] & 0xff) << 8) | (buf[off+1] & 0xff));
    return new String(cTmp, 0, len >> 1);
  }

  public String getString(int tag){
    return getStringIndexed(tag, 1);
  }

  public int getIntIndexed(int tag, int fIndex){
    byte[] buf = getRec0(recIndex).buf;
    int foff = getFieldOffset(buf, tag, fIndex);
    if(foff < 0)
      return Integer.MIN_VALUE;
    int off = DataBlock.b2s(buf, foff);
    int end = DataBlock.b2s(buf, foff + 2);
    int v = 0;
    boolean s = false;
    byte b = 0;
    // Only chars whose high byte is 0 count. Leading chars are skipped up to the first digit or
    // '-', then digits run to the first non-digit, so " -42x" gives -42. No digits gives 0, and an
    // absent field gives MIN_VALUE.
    while(off < end && buf[off] == 0){
      b = buf[off + 1];
      off += 2;
      if(b >= num0 && b <= num9){
        v = v * 10 + b - num0;
        break;
      }
      if(b == minus){
        s = true;
        break;
      }
    }
    for(; off < end && buf[off] == 0; off += 2){
      b = buf[off+1];
      if(b < num0 || b > num9)
        break;
      v = v * 10 + b - num0;
    }
    if(s)
      v = -v;
    return v;
  }

  public int getInt(int tag){
    return getIntIndexed(tag, 1);
  }

  public char[] getCharsIndexed(int tag, int fIndex){
    byte[] buf = getRec0(recIndex).buf;
    int foff = getFieldOffset(buf, tag, fIndex);
    if(foff < 0)
      return null;
    int off = DataBlock.b2s(buf, foff);
    int len = DataBlock.b2s(buf, foff + 2) - off;
    // A fresh array, unlike the reused buffer in getStringIndexed.
    char[] v = new char[len >> 1];
    for(int i = 0; i < v.length; i++){
      v[i] = (char)(((buf[off] & 0xff) << 8) | (buf[off+1] & 0xff));
      off += 2;
    }
    return v;
  }

  public char[] getChars(int tag){
    return getCharsIndexed(tag, 1);
  }

  public byte[] getBytesIndexed(int tag, int fIndex){
    byte[] buf = getRec0(recIndex).buf;
    int foff = getFieldOffset(buf, tag, fIndex);
    if(foff < 0)
      return null;
    int off = DataBlock.b2s(buf, foff);
    int len = DataBlock.b2s(buf, foff + 2) - off;
    byte[] v = new byte[len];
    System.arraycopy(buf, off, v, 0, len);
    return v;
  }

  public byte[] getBytes(int tag){
    return getBytesIndexed(tag, 1);
  }

  /**
   * The shared array itself; its length is the number of bitmap blocks found.
   */
  public static int[] getBmpResolutions(){
    return bmpRes;
  }

  /**
   * i must be below the number of bitmap blocks, counted in file order.
   */
  public static void setDisplayBmp(int i){
    dispBmp = new Bmp(bmp[i], bmpRes[i]);
  }

  public static void setPrintBmp(int i){
    printBmp = new Bmp(bmp[i], bmpRes[i]);
  }

  public static Bmp getDisplayBmp(){
    return dispBmp;
  }

  public static Bmp getPrintBmp(){
    return printBmp;
  }

  public static Pdf getPdf(){
    return pdfa;
  }

}
