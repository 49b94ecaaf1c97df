/*
 * Reads and installs data files made of a 1024-byte plain header followed by content XORed with a
 * key-derived pattern, and gives indexed access to blocks of records with sorted keys inside such
 * files. mkpt builds the pattern. NFIS and NFOS apply it to streams by byte position, and NRAF
 * applies it to random-access reads. installFile chains NFIS into NFOS to check a key, stamp an
 * expiry and rewrite a file under a new key pair. FileBuf keeps an LRU list of aligned buffers
 * over a RandomAccessFile, and DataBlock parses a block header through it, binary-searches the key
 * table and hands out records as buffer views, copies or streams; all multi-byte values are
 * big-endian.
 */
package jp.co.valrozo.trepwin;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Random;

public class DataBlock {

    /**
     * Length of the scramble pattern; a byte past the 1024-byte header uses pattern index
     * (position - 1024) modulo this value.
     */
    public static final int PBSIZE   = 8209;

    /**
     * Result codes of checkKKey and installFile, where 0 means success.
     */
    public static final int IF_IOERROR = -1;
    public static final int IF_KKEYERROR = -2;
    public static final int IF_MISCERROR = -3;

    /**
     * Upper bound on the size of each block's kCache.
     */
    static final int INDEX_CACHE_MAX = 1024;

    /**
     * List node whose start changes meaning with use: it is the file offset of the cached block in
     * FileBuf's list, the offset of valid data in buf for views from getRec and getBufs, and a key
     * count in the head node from getKeyBufs.
     */
    static class FBuf {
	FBuf next;
	int start;
	byte[] buf;
    }

    // Builds the scramble pattern: both 16-byte keys, then bytes from a
    // Random seeded with the folded keys.
    public static byte[] mkpt(byte[] pt, byte[] k0, byte[] k1) {
	// With a null pt a fresh PBSIZE array is filled; otherwise the caller's array is overwritten
	// in place and its length decides how many random bytes follow the keys.
	if (pt == null)
	    pt = new byte[PBSIZE];

	System.arraycopy(k0, 0, pt, 0, 16);
	System.arraycopy(k1, 0, pt, 16, 16);

	long seed = 0;

	// Each seed byte is the low 8 bits of the sum of the same index in the four 8-byte slices,
	// because + binds tighter than &; pt[0..24] of 1, 2, 3, 4 give a first seed byte of 10.
	for (int i = 0; i < 8; i++)
	    seed = ((seed << 8) |
		    (pt[i] + pt[i + 8] + pt[i + 16] + pt[i + 24] & 0xff));

	Random rand = new Random(seed);

	// java.util.Random is fully determined by its seed, so the same two keys always rebuild the
	// same pattern, which lets NFIS read back what NFOS wrote.
	byte[] tb = new byte[pt.length - 32];
	rand.nextBytes(tb);
	System.arraycopy(tb, 0, pt, 32, tb.length);

	return pt;
    }

    // The first 1024 bytes pass through as is; the rest is XORed with the pattern.
    public static class NFIS extends FilterInputStream {
	/**
	 * Count of bytes taken from the underlying stream; it decides whether a byte lies in the plain
	 * header and where in the pattern it falls.
	 */
	long pos;
	byte[] patbuf;

	public NFIS(InputStream in, byte[] k0, byte[] k1) {
	    super(in);
	    patbuf = mkpt(null, k0, k1);
	}

	public void close() throws IOException {
	    super.close();
	    patbuf = null;
	}

	public boolean markSupported() {
	    return false;
	}

	public int read(byte[] b, int off, int len) throws IOException {
	    int r1 = 0, r2, len2 = 0;

	    // A read that crosses offset 1024 is split: pos 1000 with len 100 reads 24 plain bytes
	    // here and leaves len2 = 76 for the scrambled part.
	    if (pos < 1024) {
		if (pos + len > 1024) {
		    len2 = (int)(pos + len - 1024);
		    len -= len2;
		}

		if ((r1 = super.read(b, off, len)) <= 0)
		    return r1;

		pos += r1;

		// A short read that stops before 1024, or a request that never reached past it, returns
		// without touching the pattern.
		if (pos < 1024 || len2 == 0)
		    return r1;

		off += r1;
		len = len2;
	    }

	    if ((r2 = super.read(b, off, len)) <= 0)
		return r1 > 0 ? r1 : r2;

	    // Offset 1024 maps to pattern index 0, and the index wraps at PBSIZE.
	    int x = (int)((pos - 1024) % PBSIZE);

	    pos += r2;
	    for (int i = off; i < off + len; i++) {
		b[i] ^= patbuf[x++];
		if (x >= PBSIZE)
		    x = 0;
	    }

	    return r1 + r2;
	}

	/**
	 * One-byte scratch array so read() goes through the array path and its position bookkeeping.
	 */
	byte[] bb = new byte[1];

	public int read() throws IOException {
	    int r = read(bb, 0, 1);
	    if (r <= 0)
		return -1;
	    return bb[0] & 0xff;
	}

	/**
	 * Skipped bytes still advance pos so later pattern indexes stay tied to the stream offset.
	 */
	public long skip(long n) throws IOException {
	    long r = super.skip(n);
	    if (r > 0)
		pos += r;
	    return r;
	}
    }

    /**
     * Writes the first 1024 bytes plain and XORs later ones with the pattern at the same positions
     * NFIS uses, so NFIS built from the same two keys yields the original bytes.
     */
    public static class NFOS extends FilterOutputStream {
	OutputStream out;
	long pos;
	byte[] patbuf;

	public NFOS(OutputStream out, byte[] k0, byte[] k1) {
	    super(out);
	    this.out = out;
	    patbuf = mkpt(null, k0, k1);
	}

	public void close() throws IOException {
	    super.close();
	    out = null;
	    patbuf = null;
	}

	public void write(byte[] b, int off, int len) throws IOException {
	    int len2 = 0;

	    // Same split at offset 1024 as in NFIS.read.
	    if (pos < 1024) {
		if (pos + len > 1024) {
		    len2 = (int)(pos + len - 1024);
		    len -= len2;
		}

		out.write(b, off, len);
		pos += len;

		if (pos < 1024 || len2 == 0)
		    return;

		off += len;
		len = len2;
	    }

	    // The caller's bytes are scrambled in place for the write; pos only advances after the
	    // finally block, so the index recomputed there reverses exactly these XORs, even if the
	    // write throws.
	    int x = (int)((pos - 1024) % PBSIZE);

	    for (int i = off; i < off + len; i++) {
		b[i] ^= patbuf[x++];
		if (x >= PBSIZE)
		    x = 0;
	    }

	    try {
		out.write(b, off, len);
	    }
	    finally {
		// restore the caller's buffer
		x = (int)((pos - 1024) % PBSIZE);
		for (int i = off; i < off + len; i++) {
		    b[i] ^= patbuf[x++];
		    if (x >= PBSIZE)
			x = 0;
		}
	    }

	    pos += len;
	}

	byte[] bb = new byte[1];

	/**
	 * Routed through the array path so a single byte gets the same header and pattern handling.
	 */
	public void write(int b) throws IOException {
	    bb[0] = (byte)b;
	    write(bb, 0, 1);
	}
    }

    /**
     * RandomAccessFile that descrambles reads past offset 1024 with a pattern derived from key1
     * and eight marker bytes stored at file offset 1040; disable makes it read plainly when those
     * bytes are all zero.
     */
    static class NRAF extends RandomAccessFile {

	boolean disable;
	String key1;
	byte[] patbuf;

	void setupPat() {
	    if (patbuf == null)
		patbuf = new byte[PBSIZE];

	    try {
		MessageDigest md =
		    MessageDigest.getInstance("MD5");

		md.update(key1.getBytes());
		byte[] sig1 = md.digest();

		// mkpt puts its second key at pattern indexes 16..31, which match file offsets 1040..1055,
		// so XORing with MD5(key1) undoes NFOS output whose second key was that digest.
		super.seek(1024 + 16);
		super.read(patbuf, 0, 8);

		// cb reads each raw byte before it is XORed, so it tests the stored marker and not the
		// key.
		int cb = 0;
		for (int i = 0; i < 8; i++) {
		    cb |= patbuf[i];
		    patbuf[i] ^= sig1[i];
		}

		// all-zero marker: file is not scrambled
		if (cb == 0) {
		    disable = true;
		    return;
		}

		// The pattern is rebuilt from the digest of the recovered bytes and MD5(key1), reusing
		// patbuf in place.
		md.reset();
		md.update(patbuf, 0, 8);
		byte[] sig2 = md.digest();

		mkpt(patbuf, sig2, sig1);

	    } catch (NoSuchAlgorithmException nsae) {
		nsae.printStackTrace(Main.err);
	    } catch (IOException ioe) {
		ioe.printStackTrace(Main.err);
	    }
	}

	NRAF(String name, String mode, String key1)
	     throws FileNotFoundException {
	    super(name, mode);
	    this.key1 = key1;
	    setupPat();
	}

	public int read(byte[] b, int off, int len) throws IOException {
	    if (disable)
		return super.read(b, off, len);

	    int r2 = 0, r, len1;
	    // Decoding depends only on the current file pointer, so any seek position works; bytes
	    // before 1024 pass through.
	    long pt = super.getFilePointer();

	    if (pt < 1024) {
		len1 = (int)(1024 - pt);
		if (len1 > len)
		    len1 = len;
		len -= len1;

		// A short read inside the header returns at once, including -1 at end of file.
		if ((r = super.read(b, off, len1)) < len1)
		    return r;

		pt += r;
		off += r;
		r2 = r;
	    }

	    if (len <= 0)
		return r2;

	    if ((r = super.read(b, off, len)) <= 0)
		return r2 > 0 ? r2 : r;

	    r2 += r;

	    // Pattern index of the first scrambled byte, e.g. a file pointer of 1030 gives index 6.
	    int j = (int)(pt - 1024) % PBSIZE;
	    for (int i = 0; i < r; i++) {
		b[off + i] ^= patbuf[j++];
		if (j >= PBSIZE)
		    j = 0;
	    }

	    return r2;
	}

	/**
	 * Overridden so the single-array form also goes through the descrambling read.
	 */
	public int read(byte[] b) throws IOException {
	    return read(b, 0, b.length);
	}

	public void close() throws IOException {
	    super.close();
	    patbuf = null;
	}
    }

    /**
     * Returns the NUL-terminated text of the 128 bytes at offset 896 inside the plain header,
     * decoded in the platform charset; an empty title or an IOException yields the file name.
     */
    public static String getDataTitle(String file) {
	try {
	    RandomAccessFile raf = new RandomAccessFile(file, "r");
	    byte[] tb = new byte[128];

	    raf.seek(7 * 128);
	    raf.read(tb, 0, 128);
	    raf.close();

	    int len;
	    for (len = 0; len < tb.length && tb[len] != 0; len++);

	    if (len > 0)
		return new String(tb, 0, len);

	} catch (IOException ioe) {
	    System.out.println(ioe);
	}

	return file;
    }

    /**
     * The empty key only changes the pattern, not the marker test, so this reports whether the
     * eight bytes at 1040 are nonzero; any exception, such as a missing file, gives false.
     */
    public static boolean isScrambledFile(String file) {
	try {
	    NRAF raf = new NRAF(file, "r", "");
	    boolean b = !raf.disable;
	    raf.close();
	    return b;
	} catch (Exception e) {}

	return false;
    }

    /**
     * Descrambles the first 1088 bytes with MD5(kKey) as both pattern keys and requires bytes
     * 1040..1047 of the result to equal the first eight bytes of kKey; a null kKey returns 0 after
     * only opening the file.
     */
    public static int checkKKey(String inFile, String kKey) {
	try {
	    byte[] buf = new byte[1024 + 64];
	    MessageDigest md = MessageDigest.getInstance("MD5");
	    File inF = new File(inFile);
	    InputStream in = new FileInputStream(inF);

	    try {
		int r1 = 0;

		if (kKey != null) {
		    byte[] kkb = kKey.getBytes();
		    md.update(kkb);
		    byte[] k1 = md.digest();

		    in = new NFIS(in, k1, k1);

		    // The read must return all 1088 bytes: 1024 plain, then 64 descrambled.
		    if ((r1 = in.read(buf, 0, buf.length)) < buf.length)
			return IF_IOERROR;

		    for (int i = 0; i < 8; i++)
			if (buf[1040 + i] != kkb[i])
			    return IF_KKEYERROR;
		}

		return 0;

	    } finally {
		in.close();
	    }

	} catch (NoSuchAlgorithmException nsae) {
	    nsae.printStackTrace(Main.err);
	} catch (IOException ioe) {
	    ioe.printStackTrace(Main.err);
	    return IF_IOERROR;
	}

	return IF_MISCERROR;
    }

    /**
     * Copies inFile to outFile. With kKey it descrambles and checks the key as checkKKey does,
     * writes the expiry and rescrambles the output; the output gets the input's modification time.
     */
    public static int installFile(String inFile, String outFile,
				  String kKey, String mKey, int expire) {
	try {
	    byte[] buf = new byte[16384];
	    MessageDigest md = MessageDigest.getInstance("MD5");
	    File inF = new File(inFile);
	    long mTime = inF.lastModified();
	    InputStream in = new FileInputStream(inF);

	    try {
		File outF = new File(outFile);
		OutputStream out = new FileOutputStream(outF);
		int r1;

		if (kKey != null) {
		    byte[] kkb = kKey.getBytes();
		    md.update(kkb);
		    byte[] k1 = md.digest();

		    in = new NFIS(in, k1, k1);

		    if ((r1 = in.read(buf, 0, buf.length)) < 1024 + 64)
			return IF_IOERROR;

		    for (int i = 0; i < 8; i++)
			if (buf[1040 + i] != kkb[i])
			    return IF_KKEYERROR;

		    // The expiry goes big-endian into bytes 1036..1039 of the descrambled header before
		    // the output stream scrambles it again.
		    buf[1036] = (byte)(expire >> 24);
		    buf[1037] = (byte)(expire >> 16);
		    buf[1038] = (byte)(expire >> 8);
		    buf[1039] = (byte)expire;

		    // The output pattern keeps MD5(kKey) as first key and takes MD5(mKey) as second when
		    // mKey is given, so NRAF with key1 = mKey recovers bytes 1040..1047 as they stand
		    // here.
		    byte[] k2 = k1;

		    if (mKey != null) {
			md.reset();
			md.update(mKey.getBytes());
			k2 = md.digest();
		    }

		    out = new NFOS(out, k1, k2);

		} else {
		    // Without kKey the file is copied unchanged, still requiring a first read of at least
		    // 1088 bytes.
		    if ((r1 = in.read(buf, 0, buf.length)) < 1024 + 64)
			return IF_IOERROR;
		}

		try {
		    out.write(buf, 0, r1);

		    while ((r1 = in.read(buf, 0, buf.length)) > 0)
			out.write(buf, 0, r1);

		} finally {
		    out.close();
		}

		outF.setLastModified(mTime);

		return 0;

	    } finally {
		in.close();
	    }

	} catch (NoSuchAlgorithmException nsae) {
	    nsae.printStackTrace(Main.err);
	} catch (IOException ioe) {
	    ioe.printStackTrace(Main.err);
	    return IF_IOERROR;
	}

	return IF_MISCERROR;
    }

    /**
     * LRU list of fixed-size buffers over a file; fileBufferSize must be a power of two because
     * offsets are split with masks.
     */
    static class FileBuf {
	static final int DEFAULT_FILE_BUFFER_SIZE = 16384;
	static final int DEFAULT_FILE_BUFFER_N    = 16;

	int hitCount, missCount;
	FBuf top;
	RandomAccessFile file;
	int fileBufferSize, buffers;

	/**
	 * Nodes start at Integer.MAX_VALUE, so no smaller position matches them and their null buf is
	 * not read before getBuf loads it.
	 */
	FileBuf(RandomAccessFile file, int buffSize, int buffers) {
	    hitCount = missCount = 0;

	    this.file = file;

	    fileBufferSize = DEFAULT_FILE_BUFFER_SIZE;
	    this.buffers   = DEFAULT_FILE_BUFFER_N;

	    fileBufferSize = buffSize;
	    this.buffers   = buffers;

	    for (int i = 0; i < buffers; i++) {
		FBuf b = new FBuf();
		b.start = Integer.MAX_VALUE;
		b.next = top;
		top = b;
	    }
	}

	/**
	 * Adds n empty nodes at the tail, the eviction end, and counts them in buffers.
	 */
	void appendNewBufs(int n) {
	    FBuf p = top, q = null;

	    while (p != null) {
		q = p;
		p = p.next;
	    }

	    for (int i = 0; i < n; i++) {
		p = new FBuf();
		p.start = Integer.MAX_VALUE;
		q.next = p;
		q = p;
	    }

	    buffers += n;
	}

	RandomAccessFile getFile() { return file; }

	// LRU lookup: a hit moves the buffer to the front, a miss reuses the last one.
	final FBuf getBuf(int pos) {
	    // A miss needs at least two nodes, since r must reference the node before the last one
	    // when the last is detached.
	    FBuf p = top, q = null, r = null;

	    while (p != null) {
		if (pos >= p.start && pos < p.start + p.buf.length) {
		    if (q != null) {
			q.next = p.next;
			p.next = top;
			top = p;
		    }

		    hitCount++;
		    return top;
		}

		r = q; q = p;

		p = p.next;
	    }

	    missCount++;

	    r.next = null;
	    q.next = top;

	    top = q;
	    FBuf fb = top;

	    // Aligns down to the buffer size: with 16384, pos 20000 loads from 16384 and getOffset
	    // gives 3616.
	    fb.start = pos & ~(fileBufferSize - 1);

	    if (fb.buf == null)
		fb.buf = new byte[fileBufferSize];

	    try {
		file.seek(fb.start);
		// EOFException is ignored, so a buffer at the end of the file may be only partly refilled.
		file.readFully(fb.buf);

	    } catch (EOFException eof) {
	    } catch (IOException ioe) {
		ioe.printStackTrace();
	    }

	    return top;
	}

	final int getOffset(int pos) {
	    return pos & (fileBufferSize - 1);
	}

	/**
	 * Expects the four bytes to lie in one buffer, as they do for 4-aligned positions.
	 */
	final int getInt(int pos) {
	    FBuf fb = getBuf(pos);
	    int off = pos & (fileBufferSize - 1);
	    byte[] b = fb.buf;

	    return (((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) |
		    ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff));
	}

	final long getLong(int pos) {
	    FBuf fb = getBuf(pos);
	    int off = pos & (fileBufferSize - 1);
	    byte[] b = fb.buf;

	    // The top five bytes are widened to long before shifting, because an int shifted left by
	    // 24 or more can turn negative; the last three fit in 24 bits and stay non-negative as
	    // ints.
	    return (((long)(b[off] & 0xff) << 56) |
		    ((long)(b[off + 1] & 0xff) << 48) |
		    ((long)(b[off + 2] & 0xff) << 40) |
		    ((long)(b[off + 3] & 0xff) << 32) |
		    ((long)(b[off + 4] & 0xff) << 24) |
		    ((b[off + 5] & 0xff) << 16) |
		    ((b[off + 6] & 0xff) << 8) |
		    (b[off + 7] & 0xff));
	}

	final void getLongs(int pos, long[] buf, int from, int length) {
	    while (length > 0) {
		FBuf fb = getBuf(pos);
		int off = pos & (fileBufferSize - 1);
		// Longs that fit in this buffer from off; off 16376 in a 16384-byte buffer leaves room for
		// one.
		int l   = (fileBufferSize - off) >> 3;
		byte[] b = fb.buf;

		if (l > length)
		    l = length;

		length -= l;
		pos += (l << 3);

		while (--l >= 0) {
		    buf[from++] =
			(((long)(b[off] & 0xff) << 56) |
			 ((long)(b[off + 1] & 0xff) << 48) |
			 ((long)(b[off + 2] & 0xff) << 40) |
			 ((long)(b[off + 3] & 0xff) << 32) |
			 ((long)(b[off + 4] & 0xff) << 24) |
			 ((b[off + 5] & 0xff) << 16) |
			 ((b[off + 6] & 0xff) << 8) |
			 (b[off + 7] & 0xff));

		    off += 8;
		}
	    }
	}

	static class OutOfFileBufferError extends Error {
	    OutOfFileBufferError(String s) { super(s); }
	    OutOfFileBufferError() { super(); }
	}

	/**
	 * Returns one view per buffer spanned by [pos, pos+length): the first starts at pos's offset,
	 * later ones at 0. Views share cached arrays, so the pool is grown first: 16 buffers of 16384
	 * and length 300000 give ext 54240 and four new nodes, so no getBuf in the loop reuses an
	 * array already in the chain.
	 */
	final FBuf getBufs(int pos, int length) {
	    FBuf t = null, q = null, p;
	    int off = pos & (fileBufferSize - 1);
	    int ext = length - fileBufferSize * (buffers - 1);

	    if (ext > 0)
		appendNewBufs((ext + fileBufferSize - 1) / fileBufferSize);

	    while (length > 0) {
		FBuf fb = getBuf(pos);
		p  = new FBuf();
		p.buf = fb.buf;
		p.next = null;

		if (t == null) {
		    t = p;
		    p.start = off;
		    int adv = fileBufferSize - off;
		    length -= adv;
		    pos += adv;
		} else {
		    q.next = p;
		    length -= fileBufferSize;
		    pos += fileBufferSize;
		}

		q = p;
	    }

	    return t;
	}
    }

    /**
     * Stream over file bytes [start, end), refilled in chunks of at most BUFFER_MAX; each refill
     * seeks to current because the file is shared with FileBuf, whose reads move its pointer.
     */
    static class RecordInputStream extends InputStream {

	static final int BUFFER_MAX = 16384;

	RandomAccessFile file;
	long start, end, current;
	byte[] buf;
	int bufp, bufs;

	private String hex(long i) {
	    return "0x" + Long.toString(i, 16);
	}

	private void dump(String s) {
	    Main.err.println(s + ": start=" + hex(start) +
			     ", end=" + hex(end) +
			     ", current=" + hex(current) +
			     ", bufp=" + hex(bufp) +
			     ", bufs=" + hex(bufs));
	}

	RecordInputStream(RandomAccessFile file, long start, long end) {
	    this.file = file;
	    this.start = start;
	    current = start;
	    this.end = end;
	    // The buffer is never larger than the range, so a small record does not allocate 16384
	    // bytes.
	    buf = new byte[end - start < BUFFER_MAX ?
			   (int)(end - start) : BUFFER_MAX];
	    bufp = 0;
	    bufs = 0;
	}

	public int read() throws IOException {
	    if (current >= end)
		return -1;

	    if (bufp < bufs) {
		current++;
		return buf[bufp++] & 0xff;
	    }

	    bufs = end - current < buf.length ?
		(int)(end - current) : buf.length;

	    bufp = 0;

	    file.seek(current);
	    bufs = file.read(buf, 0, bufs);
	    if (bufs <= 0)
		return -1;

	    current++;
	    return buf[bufp++] & 0xff;
	}

	public int read(byte[] b, int off, int len) throws IOException {
	    int l, l2;

	    if (current >= end && len > 0)
		return -1;

	    l = 0;

	    // Buffered bytes are served first and at most one refill follows, so the call can return
	    // fewer than len bytes.
	    if (bufp < bufs) {
		l = bufs - bufp < len ? bufs - bufp : len;
		System.arraycopy(buf, bufp, b, off, l);
		bufp += l;
		current += l;

		if (l >= len || current >= end)
		    return l;

		off += l;
		len -= l;
	    }

	    bufs = end - current < buf.length ?
		(int)(end - current) : buf.length;

	    bufp = 0;

	    file.seek(current);
	    bufs = file.read(buf, 0, bufs);
	    if (bufs <= 0)
		return -1;

	    l2 = bufs - bufp < len ? bufs - bufp : len;
	    System.arraycopy(buf, bufp, b, off, l2);
	    bufp += l2;
	    current += l2;

	    return l + l2;
	}

	public long skip(long n) throws IOException {
	    long l;

	    l = (current + n < end ? n : end - current);
	    current += l;

	    // Skipping to or past the end of the buffered data drops the buffer, so the next read
	    // seeks to the new current.
	    if (bufp + l >= bufs)
		bufs = 0;
	    else
		bufp += (int)l;

	    return l;
	}

	public int available() throws IOException {
	    if (current >= end)
		return 0;
	    // Reports at least 1 while bytes remain, even when nothing is buffered.
	    return bufs - bufp > 1 ? bufs - bufp : 1;
	}

	public void close() throws IOException {
	    buf = null;
	    // With current at end, later reads return -1 before touching the null buffer.
	    current = end;
	}
    };

    /**
     * Big-endian decoders for the block header fields.
     */
    static final short b2s(byte[] b, int off) {
	return (short)((b[off] & 0xff) << 8 | (b[off + 1] & 0xff));
    }

    static final int b2i(byte[] b, int off) {
	return (((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) |
		((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff));
    }

    static final long b2l(byte[] b, int off) {
	return (((long) (b[off] & 0xff) << 56) |
		((long) (b[off + 1] & 0xff) << 48) |
		((long) (b[off + 2] & 0xff) << 40) |
		((long) (b[off + 3] & 0xff) << 32) |
		((long) (b[off + 4] & 0xff) << 24) |
		((b[off + 5] & 0xff) << 16) |
		((b[off + 6] & 0xff) << 8) |
		(b[off + 7] & 0xff));
    }

    static class IllegalDataBlockException extends Exception {
	IllegalDataBlockException() { super(); }
    }

    /**
     * blockOffset is the file offset of the block; dataOffset and keyOffset below are absolute
     * file offsets of the record-offset table and the key table.
     */
    FileBuf fbuf;

    int blockOffset, blockLength;
    int blockType, entries, dataOffset, keyOffset;
    /**
     * Keys met at the top levels of search's tree, numbered heap-style from 1; -1 marks an empty
     * slot.
     */
    long[] kCache;

    public DataBlock(FileBuf fbuf, int blockOffset)
	throws IllegalDataBlockException {
	this.fbuf = fbuf;
	this.blockOffset = blockOffset;
	FBuf buf = fbuf.getBuf(blockOffset);
	int off  = fbuf.getOffset(blockOffset);
	// Header layout: length at +0, type at +4, entry count at +8, and bytes +24..+31 must be zero.
	blockLength = b2i(buf.buf, off);

	blockType = b2i(buf.buf, off + 4);
	entries  = b2i(buf.buf, off + 8);

	dataOffset  = blockOffset + 64;
	// The offset table holds entries+1 ints, and the key table starts at the next absolute 16-byte
	// boundary: blockOffset 0 and 5 entries give dataOffset 64, keyOffset (64+24+15) & ~15 = 96
	// and koffE 136.
	keyOffset  = dataOffset + ((entries + 1) << 2) + 15 & ~15;

	int koffE = keyOffset + (entries << 3);

	if (blockType == DataRecord.BT_UNDEF ||
	    entries < 0 ||
	    blockLength < 64 ||
	    koffE > blockOffset + blockLength ||
	    b2l(buf.buf, off + 24) != 0L)
	    throw new IllegalDataBlockException();

	// Record offsets are relative to the block, so the key table end is made relative too; each of
	// the first entries offsets must lie between it and blockLength.
	koffE -= blockOffset;
	for (int i = 0; i < entries; i++) {
	    int p = fbuf.getInt(dataOffset + (i << 2));

	    if (p < koffE || p > blockLength)
		throw new IllegalDataBlockException();
	}

	kCache = new long[entries < INDEX_CACHE_MAX ? entries : INDEX_CACHE_MAX];
	Arrays.fill(kCache, -1L);
    }

    /**
     * Block size is the end offset of the last record, stored in the extra table slot, rounded up
     * to a multiple of 1024: 3000 becomes 3072.
     */
    public final int length() {
	return (fbuf.getInt(dataOffset + (entries << 2)) + 1023) & ~1023;
    }

    /**
     * Counts keys k with from <= k < to: with keys 10, 20, 30, from 15 and to 30 give a = 1, b =
     * 2, so one key.
     */
    public final int countRecords(long from, long to) {
	int a = search(from), b = search(to);
	if (a < 0) a = -(a + 1);
	if (b < 0) b = -(b + 1);
	return b - a;
    }

    /**
     * Same range as countRecords, read straight from the key table; from greater than to gives
     * null.
     */
    public final long[] listKeys(long from, long to) {
	int a = search(from), b = search(to);
	if (a < 0) a = -(a + 1);
	if (b < 0) b = -(b + 1);
	if (b < a) return null;
	long[] r = new long[b - a];
	fbuf.getLongs((a << 3) + keyOffset, r, 0, b - a);
	return r;
    }

    /**
     * The head node carries the key count in start and the key bytes as a getBufs chain in next;
     * when b < a the count is negative and next stays null.
     */
    final FBuf getKeyBufs(long from, long to) {
	int a = search(from), b = search(to);
	if (a < 0)
	    a = -(a + 1);
	if (b < 0)
	    b = -(b + 1);

	FBuf head = new FBuf();
	head.start = b - a;

	if (b >= a)
	    head.next = fbuf.getBufs((a << 3) + keyOffset, ((b - a) << 3));

	return head;
    }

    /**
     * Buffer chain over length bytes at start, measured from the block's start.
     */
    final FBuf getHead(int start, int length) {
	return fbuf.getBufs(blockOffset + start, length);
    }

    // Binary search; the upper levels of the search tree are cached in kCache.
    public final int search(long key) {
	// ci follows the search path heap-style (root 1, children 2ci and 2ci+1); for a fixed entries
	// the midpoint at each node never changes, so a cached key stays correct for its slot, and
	// slot 0 is never used.
	int ci = 1;
	int i = 0;
        int j = entries - 1;

        while (i <= j && ci < kCache.length) {
            int  k = (i + j) >> 1;
	    long c = kCache[ci];

	    if (c == -1L)
		kCache[ci] = c = fbuf.getLong((k << 3) + keyOffset);

	    if (key < c) {
                j = k - 1;
		ci = (ci << 1);
	    } else if (key <= c) {
		return k;
	    } else {
                i = k + 1;
		ci = (ci << 1) + 1;
	    }
        }

	// Finishes the same search below the cached levels without caching.
	while (i <= j) {
            int  k = (i + j) >> 1;
	    long c = fbuf.getLong((k << 3) + keyOffset);

	    if (key < c)
                j = k - 1;
            else if (key <= c)
                return k;
	    else
                i = k + 1;
        }

	// Not found: returns -(insertion point + 1), negative even for insertion point 0.
	return -(i + 1);
    }

    public final long getKey(int index) {
	return fbuf.getLong((index << 3) + keyOffset);
    }

    /**
     * Sizes come from consecutive offsets, so the last record uses the extra end slot.
     */
    final int getRecSize(int index) {
	int roff = fbuf.getInt(dataOffset + (index << 2));
	return fbuf.getInt(dataOffset + ((index + 1) << 2)) - roff;
    }

    final FBuf getRec(int index, FBuf buf) {
	if (buf == null)
	    buf = new FBuf();

	int roff = fbuf.getInt(dataOffset + (index << 2));
	int len  = fbuf.getInt(dataOffset + ((index + 1) << 2)) - roff;

	// Records over half a buffer are read straight from the file; anything smaller spans at most
	// two buffers, which the two-part copy below relies on.
	if ((len << 1) > fbuf.fileBufferSize)
	    return getRecUnbuffered0(buf, roff, len);

	FBuf f = fbuf.getBuf(roff + blockOffset);
	int off = fbuf.getOffset(roff + blockOffset);

	// A record that fits in one buffer comes back as a view on the shared cache array, whose
	// content changes once that buffer is reused.
	if (off + len <= f.buf.length) {
	    buf.start = off;
	    buf.buf = f.buf;
	    return buf;
	}

	if (buf.buf == null || buf.buf.length < len)
	    buf.buf = new byte[(len + 15) & ~15];

	// Part in the first buffer; off 16000 with len 1000 copies 384 bytes here and 616 from the
	// start of the next buffer.
	int len0 = f.buf.length - off;

	System.arraycopy(f.buf, off, buf.buf, 0, len0);

	roff += len0;  len -= len0;

        f = fbuf.getBuf(roff + blockOffset);

	System.arraycopy(f.buf, 0, buf.buf, len0, len);

	buf.start = 0;

	return buf;
    }

    /**
     * Reads len bytes at roff straight from the file, looping over short reads and stopping at end
     * of file.
     */
    final FBuf getRecUnbuffered0(FBuf buf, int roff, int len) {
	if (buf == null)
	    buf = new FBuf();

	if (buf.buf == null || buf.buf.length < len)
	    buf.buf = new byte[len];

	buf.start = 0;

	RandomAccessFile raf = fbuf.file;

	try {
	    raf.seek(roff + blockOffset);

	    int i, r;
	    for (i = 0; i < len; i += r) {
		r = raf.read(buf.buf, i, len - i);
		if (r < 0)
		    break;
	    }

	} catch (EOFException eof) {
	} catch (IOException ioe) {
	    ioe.printStackTrace();
	}

	return buf;
    }

    final InputStream getRecordInputStream(int index) {
	int roff = fbuf.getInt(dataOffset + (index << 2));
	int len = fbuf.getInt(dataOffset + ((index + 1) << 2)) - roff;

	// len*4 <= size also keeps getRec off its unbuffered path; copying into a private array
	// detaches the stream from the cache buffers.
	if ((len << 2) <= fbuf.fileBufferSize) {
	    FBuf f, fb = new FBuf();
	    byte[] buf = new byte[(len + 15) & ~15];

	    fb.buf = buf;
	    f = getRec(index, fb);
	    if (f.buf != buf)
		System.arraycopy(f.buf, f.start, buf, 0, len);

	    return new ByteArrayInputStream(buf, 0, len);
	}

	// Larger records are streamed from the file by absolute offsets.
	return new RecordInputStream(fbuf.getFile(), blockOffset + roff,
				     blockOffset + roff + len);
    }
}
