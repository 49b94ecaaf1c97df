/*
 * Lays out a list of DMon entries for screen display or for printing, numbering them, summing
 * their haiten under each DHeader and stacking them top to bottom. setMode must run first, because
 * it turns the fixed sizes into pixels for the given dpi and creates the DParser. pack must run
 * next, because it fills monRect and, in print mode, splits each entry's height segments into
 * pages stored in pageMons. Screen drawing goes through paint or drawImage, rotated 90 degrees
 * when tate is set, and printing goes through printPage or paintWPI by walking pageMons. Mouse
 * points are mapped to an entry index plus an area code, and MouseAdapter, SelectMenu and ChkMenu
 * update the entries' check and selection fields and call the registered listeners.
 */
package jp.co.valrozo.trepwin;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import jp.co.valrozo.trepwin.dc.DCImage;
import jp.co.valrozo.trepwin.print.WPrintImage;

public class DDoc {
  /**
   * setMode reads this as millimetres (dpi * 10 / 254 is dots per mm), so 166 becomes 1660 pixels
   * at 254 dpi.
   */
  final static int WIDTH = 260 - 94; // 問題を描画する幅(UNIT)
  final static int MONWIDTH = 256 - 94; // MONBMPと同じ幅
  /**
   * Values are in 1/720 inch and are scaled by dpi / 720 in setMode, so 140 becomes 70 at 360 dpi.
   */
  final static int CSIZE[] = new int[] { 70 * 60 / 40, 140, 160 * 60 / 40, 240 * 60 / 40, 320 * 60 / 40 };
  final static int LSPACE1 = 175; // 天と本文との間
  final static int PHEIGHT = 173 * 60 / 40; // 実際の印刷可能領域
  /**
   * getMousePosition returns an entry index plus one of these codes, and mouseClicked decodes them
   * by testing the largest threshold first, so an index stays unambiguous only while it is below
   * 100.
   */
  final static int RUIDAI_CHK = 100, RUIDAI_LINK = 200, YOUTEN_LINK = 300, RUIDAI_BTN = 400, YOUTEN_BTN = 500;
  /**
   * Slots 0-1 are used while the component is focused and slots 2-3 while it is not, as chosen in
   * getChkImg.
   */
  private static Image[] chkImg = new Image[4];
  static {
    // Resources are resolved relative to this class's package.
    chkImg[0] = new ImageIcon(DDoc.class.getResource("checkoff.gif")).getImage();
    chkImg[1] = new ImageIcon(DDoc.class.getResource("checked.gif")).getImage();
    chkImg[2] = new ImageIcon(DDoc.class.getResource("checkoff2.gif")).getImage();
    chkImg[3] = new ImageIcon(DDoc.class.getResource("checked2.gif")).getImage();
  }
  boolean print; // 表示用か印刷用か
  boolean tate;
  boolean kaitou; // true: includes kaitou
  int dpi;
  int monWidth;
  int monX;
  int[] csize;
  int lspace1;
  int pheight; // 実際の印刷可能領域
  int pwidth; // 実際の印刷幅、表示時に用いられる
  int imageDpi; // 画像の場合の解像度
  int mondaiViewTop; // 問題画面表示の上限
  int mondaiViewHeight; // 縦方向のスクロールに対する幅
  boolean zenmenka;
  private int dheight;
  private int dwidth;
  DDocParent parent;
  private DMon[] mons;
  private Point location[];
  private Rectangle[] monRect; // 表示上の位置

  // page, idx, y, startClm, endClm, nofoot, maxWidth
  int[][] pageMons; // 印刷時
  DParser parser;
  boolean focused; // コンポーネントがフォーカスを持っているか
  boolean banEnable; // 番号を表示するか
  boolean ruiEnable; // 類題を表示するか
  Component comp;
  MonProcListener monListener;
  LinkListener ruiLinkListener, youLinkListener;
  BtnListener ruiBtnListener, youBtnListener;
  /**
   * Filled by setPrinterDevCaps; pack reads prtH and printPage reads all four, so in print mode
   * they must be set before pack.
   */
  private int prtX, prtY, prtW, prtH;

  DDoc() {
    this.create();
  }
  /**
   * Rectangles are only allocated here, and pack fills them.
   */
  void create() {
    parent = Progress.getDocParent();
    mons = parent.getMondais();
    for (int i = 0; i < mons.length; i++) mons[i].init(this);
    monRect = new Rectangle[mons.length];
  }
  DMon[] getMondais() {
    return mons;
  }
  /**
   * Example at 600 dpi: pwidth = 166 * 6000 / 254 = 3921, monWidth = 3826, monX = 95, lspace1 =
   * 175 * 600 / 720 = 145, and pheight = 259 * 6000 / 254 = 6118 (PHEIGHT is 10380 / 40 = 259 in
   * integer math).
   */
  public void setMode(boolean print, boolean tate, boolean zenmenka, boolean kaitou, int dpi) {
    this.print = print;
    this.tate = tate;
    this.zenmenka = zenmenka;
    this.kaitou = kaitou;
    this.dpi = dpi;
    pwidth = WIDTH * dpi * 10 / 254;
    monWidth = MONWIDTH * dpi * 10 / 254;
    monX = pwidth - monWidth;
    lspace1 = LSPACE1 * dpi / 720;
    pheight = PHEIGHT * dpi * 10 / 254;
    if (csize == null) csize = new int[CSIZE.length];
    for (int i = 0; i < csize.length; i++) csize[i] = CSIZE[i] * dpi / 720;
    // 印刷の場合、実際に使える解像度を選択
    if (print) {
      // Each available bitmap resolution is scored by how far dpi / res and 2 * dpi / res are from
      // whole numbers, multiplied together. At 600 dpi, 300 gives 2 and 4, and 400 gives 1.5 and
      // 3, so both score 0. Index 0 is the default, and a later index replaces the current choice
      // when its score is below the running best, which starts at 1.
      int[] res = DataRecord.getBmpResolutions();
      if (res != null && res.length > 0) {
        float[] fr = new float[res.length];
        for (int i = 0; i < res.length; i++) {
          float f = (float)dpi / res[i];
          float g = (float)dpi / res[i] * 2;
          fr[i] = Math.abs(f - (float)Math.rint(f)) * Math.abs(g - (float)Math.rint(g));
        }
        int sel = 0; // fr[i]が最小のi
        float fsel = 1;
        for (int i = 1; i < res.length; i++) {
          if (fr[i] < fsel) {
            sel = i;
            fsel = fr[i];
          }
        }
        // The chosen index is recorded in DataRecord, and images are then rendered at that
        // resolution rather than at the printer dpi.
        DataRecord.setPrintBmp(sel);
        imageDpi = res[sel];
      }
    }
    else imageDpi = dpi;
    // Any earlier parser is ended before it is replaced, so each mode change starts with a parser
    // built for the new settings.
    if (parser != null) parser.endParser();
    parser = new DParser(this);
  }

  /**
   * Once the parser is null, paintString and paintStringWPI draw nothing and prepareStringWPI
   * returns null.
   */
  public void endDoc() {
    if (parser != null) {
      parser.endParser();
      parser = null;
    }
  }
  public void setComponent(Component comp) {
    this.comp = comp;
  }

  public Component getComponent() {
    return comp;
  }
  public void setTitle(String title) {
  }
  public void setFooter(String user, String titles) {
  }

  /**
   * Only one listener is kept, and a later call replaces the earlier one.
   */
  public void addMonProcListener(MonProcListener listener) {
    monListener = listener;
  }

  /**
   * The first pass restarts renban at 1 at each DHeader and skips noRenban entries. With a
   * noRenban header followed by A, B (noRenban) and C, A gets 1 and C gets 2. A header's total
   * stays -1 until some entry in its group, the header included, has positive haiten; haiten of 5
   * and 3 give 8.
   */
  public void pack() {
    int renban = 1;
    DHeader dhead = null;
    for (int i = 0; i < mons.length; i++) {
      if (mons[i] instanceof DHeader) {
        renban = 1;
        dhead = (DHeader)mons[i];
        dhead.total = -1;
      }
      if (!mons[i].noRenban) mons[i].renban = renban++;
      if (dhead != null) {
        int po;
        if ((po = mons[i].getHaiten()) > 0) {
          if (dhead.total < 0) dhead.total = 0;
          dhead.total += po;
        }
      }
    }
    // The second pass stacks entries vertically. dwidth grows to the widest bitmap seen so far, so
    // each rectangle takes the width known at the time it is created.
    dheight = 0;
    dwidth = pwidth;
    ArrayList al = null;
    int[] monpg;
    int page = 0;
    int cph = 0;
    if (print) al = new ArrayList();
    for (int i = 0; i < mons.length; i++) {
      mons[i].pack();
      // Added after the entry's own pack so the gap before the next header is counted in getHeight
      // below. The cast assumes that any entry directly before a DHeader is a DMondai.
      if (i < mons.length - 1 && mons[i + 1] instanceof DHeader) ((DMondai)mons[i]).addFootHeight(lspace1);
      int bmpMaxWidth = 0;
      int[] bmpWidth = mons[i].getBmpWidth();
      payarea:
      {
        // Entries with no bitmap widths leave dwidth unchanged.
        if (bmpWidth == null) break payarea;
        for (int j = 0; j < bmpWidth.length; j++)
          if (bmpWidth[j] > bmpMaxWidth) bmpMaxWidth = bmpWidth[j];
        if (dwidth < bmpMaxWidth) dwidth = bmpMaxWidth;
      }
      // Each pack clears the entry's own check and ruidai check states.
      mons[i].ruiChecked = mons[i].monChecked = 0; // 暫定
      monRect[i] = new Rectangle(0, dheight, dwidth, mons[i].getHeight());
      dheight += mons[i].getHeight();
      if (print) {
        playpg: {
          // An entry without segment heights gets no pageMons record, but a header like that still
          // starts a new page when the current page already has content.
          int[] heights = mons[i].getHeights();
          if (heights == null) {
            if (mons[i] instanceof DHeader && cph > 0) {
              page++;
              cph = 0;
            }
            break playpg;
          }
          // A new record starts at the current page and height offset and covers segment 0 until
          // the loop widens it.
          monpg = new int[] { page, i, cph, 0, 0, 0, 0}; // page, idx, y, startClm, endClm, nofoot, maxWidth
          al.add(monpg);
          // The last segment is handled after the loop, so the loop only walks segments 0 to hc-1.
          int hc = heights.length - 1;
          for (int j = 0; j < hc; j++) {
            // A segment taller than the printable height gets a page of its own. If the current
            // page has content, the page advances, and from segment 1 onward a new record is
            // started for it. The record is marked nofoot and centred vertically in prtH.
            if (heights[j] > pheight) { // heightがpageHeight以上の場合
              if (cph > 0) {
                page++;
                if (j > 0) {
                  monpg = new int[7];
                  monpg[1] = i;
                  al.add(monpg);
                }
                monpg[0] = page;
              }
              // Example: prtH 6600 and a segment 6000 tall give 300, and at 600 dpi the 2 mm shift
              // (47) brings it to 253.
              monpg[2] = (prtH - heights[j]) / 2; // 上下中央
              int mm2 = 20 * dpi / 254; // 2mm
              if (monpg[2] > mm2) monpg[2] -= mm2;
              monpg[4] = monpg[3] = j;
              monpg[5] = 1;
              monpg[6] = bmpWidth[j];
              page++;
              cph = 0;
              // A following record for segment j+1 is opened only when j+1 is not the last
              // segment, because the last segment is placed after the loop.
              if (j < hc - 1) {
                monpg = new int[] { page, i, cph, j + 1, j + 1, 0, 0};
                al.add(monpg);
              }
            }
            else {
              // The page breaks when the segment would overflow, for example cph 5000 plus 1500
              // against pheight 6118, or when a header would begin below other content. At segment
              // 0 the whole record moves to the new page; otherwise a new record starts at segment
              // j.
              if (cph + heights[j] > pheight || (mons[i] instanceof DHeader && cph > 0 && j == 0)) {
                page++;
                cph = 0;
                if (j == 0) monpg[0] = page;
                else {
                  monpg = new int[] { page, i, cph, j, j, 0, 0};
                  al.add(monpg);
                }
                monpg[2] = cph;
              }
              cph += heights[j];
              monpg[4] = j;
              // maxWidth keeps the widest bitmap in the record's range, and printPage uses it to
              // decide whether to widen the page.
              if (bmpWidth != null && monpg[6] < bmpWidth[j]) monpg[6] = bmpWidth[j];
            }
          } /* for */
          // The last segment joins the current record only when the page has content and the
          // segment fits. Otherwise it is left out of every record, and the next entry starts on a
          // new page.
          if (cph == 0 || cph + heights[hc] > pheight) {
            page++;
            cph = 0;
          }
          else {
            cph += heights[hc];
            monpg[4] = hc;
          }
        } /* playpg */
      }
      // Called once per packed entry with true, which lets a listener follow progress.
      if (monListener != null) monListener.procMondai(true);
    }
    if (print) pageMons = (int[][])al.toArray(new int[al.size()][]);
  }
  public int getRenban(DMon mon) {
    return mon.renban;
  }
  /**
   * Returns -1 before a print-mode pack, 0 when no entry produced a record, and otherwise one more
   * than the last record's page, which relies on the ascending order.
   */
  public int getPages() {
    if (pageMons == null) return -1;
    if (pageMons.length == 0) return 0;
    return pageMons[pageMons.length - 1][0] + 1;
  }

  // フッターを表示する場合はtrue
  public boolean dispFooter(int page) {
    // Without pageMons (display mode), every page shows a footer; a page with no records also
    // returns true.
    if (pageMons == null) return true;
    // A page without a footer holds its one oversized entry alone.
    for (int m = 0; m < pageMons.length; m++)
      if (pageMons[m][0] == page) return pageMons[m][5] == 0;
    return true;
  }

  // スクロールパネルに対する描画(1枚目)
  public void drawImage(Graphics g, Rectangle clip) {
    if (mons == null) return;
    for (int i = 0; i < mons.length; i++) {
      Rectangle r = clip.intersection(monRect[i]);
      if (r.width <= 0 || r.height <= 0) continue;
      mons[i].drawImage(g, monRect[i].x, monRect[i].y);
    }
  }

  // 表示用
  // clipが全体領域
  public void paint(Graphics g, int destx, int desty, int page, int srcx, int srcy, int width, int height) {
    if (mons == null) return;
    Rectangle clip = new Rectangle(srcx, srcy, width, height);
    for (int i = 0; i < mons.length; i++) {
      Rectangle r = clip.intersection(monRect[i]);
      if (r.width > 0 && r.height > 0) {
        int px, py;
        // 縦方向スクロール
        if (tate) {
          // 90度回転条件
          px = destx + (height - (r.y - srcy + r.height));
          py = desty + (r.x - srcx);
        }
        // 横方向スクロール
        else {
          px = destx + (r.x - srcx);
          py = desty + (r.y - srcy);
        }
        // The source offset passed to the entry is relative to that entry's own rectangle.
        mons[i].paint(g, px, py, r.x - monRect[i].x, r.y - monRect[i].y, r.width, r.height);
      }
      // This runs for every entry on each paint, including entries outside the clip.
      if (monListener != null) monListener.procMondai(false);
    }
  }

  // 印刷用
  public void printPage(WPrintImage wpi, int page) {
    boolean widen = false; // 拡大可能な頁はtrue
    // The default margins are 24 mm and 16 mm at the current dpi (566 and 377 at 600 dpi).
    int px = 240 * dpi / 254;
    int py = 160 * dpi / 254;
    int pw = pwidth;
    int ph = pheight;
    int pageMaxWidth = getPageMaxWidth(page);
    // If any record on the page is wider than the normal print width, the page uses the printer's
    // full printable area across.
    if (pageMaxWidth > pwidth) { // 横拡大可
      widen = true;
      px = prtX;
      pw = prtW;
    }
    if (!dispFooter(page)) { // フッターがない場合上下を拡大
      py = prtY;
      ph = prtH;
    }
    Rectangle sr = new Rectangle(0, 0, pw, ph);
    int m;
    // Scans forward to the first record of the page, which relies on records being ordered by
    // page.
    for (m = 0; m < pageMons.length; m++) {
      if (pageMons[m][0] >= page) break;
    }
    while (m < pageMons.length && pageMons[m][0] == page) {
      int[] pm = pageMons[m];
      int[] mheights = mons[pm[1]].getHeights();
      int h = 0;
      // h is the height of the record's segment range, and u below is the sum of the earlier
      // segments, which gives the source y inside the entry.
      for (int j = pm[3]; j <= pm[4]; j++) h += mheights[j];
      Rectangle xr = new Rectangle(0, pm[2], pw, h);
      if (sr.intersects(xr)) {
        int u = 0;
        for (int j = 0; j < pm[3]; j++) u += mheights[j];
        if (widen) {
          // A wide record is centred in the printable width. Example: prtX 100, prtW 4800 and
          // width 4000 give px = 500. Narrower records on a widened page go back to the 24 mm
          // margin.
          if (pm[6] >= pwidth) {
            px = prtX + (prtW - pm[6]) / 2;
            pw = prtW;
          } else {
            px = 240 * dpi / 254;
            pw = pwidth;
          }
        }
        mons[pm[1]].paintWPI(wpi, px, py + pm[2], 0, u, pw, h);
      }
      m++;
    }
  }

  /**
   * Returns the largest maxWidth among the page's records, or 0 when the page has none.
   */
  int getPageMaxWidth(int page) {
    int m, max = 0;
    for (m = 0; m < pageMons.length; m++) {
      if (pageMons[m][0] >= page) break;
    }
    while (m < pageMons.length && pageMons[m][0] == page) {
      if (max < pageMons[m][6]) max = pageMons[m][6];
      m++;
    }
    return max;
  }

  // 一枚分(page)の描画
  public void paintWPI(WPrintImage wpi, int destx, int desty, int page, int srcx, int srcy, int width, int height) {
    Rectangle sr = new Rectangle(srcx, srcy, width, height);
    int m;
    for (m = 0; m < pageMons.length; m++) {
      if (pageMons[m][0] >= page) break;
    }
    while (m < pageMons.length && pageMons[m][0] == page) {
      int[] pm = pageMons[m];
      int[] mheights = mons[pm[1]].getHeights();
      int h = 0;
      for (int j = pm[3]; j <= pm[4]; j++) h += mheights[j];
      Rectangle xr = new Rectangle(0, pm[2], width, h);
      if (sr.intersects(xr)) {
        int u = 0;
        for (int j = 0; j < pm[3]; j++) u += mheights[j];
        mons[pm[1]].paintWPI(wpi, destx, desty + pm[2], srcx, u, width, h);
      }
      m++;
    }
  }

  // 表示用
  public void paintString(Graphics g, int destx, int desty, String s) {
    if (parser == null) return;
    Object[] buff = new Object[1];
    Dimension dm = parser.parseString(s, buff);
    byte[] img = parser.getStringImageByte(buff);
    if (img != null) g.drawImage(DCImage.getImage(img, dm.width, dm.height), destx, desty, comp);
  }

  // 印刷、画像保存用(WPI)
  public Dimension prepareStringWPI(String s, Object[] buff) {
    if (parser != null) return parser.parseString(s, buff);
    else return null;
  }

  // 印刷、画像保存用(WPI)
  public void paintStringWPI(WPrintImage wpi, int destx, int desty, Object[] buff) {
    if (parser == null) return;
    Dimension dm = new Dimension();
    byte[] img = parser.getStringImageByte(buff, dm);
    if (img != null) wpi.drawImage(img, destx, desty, dm.width, dm.height, false);
  }

  public int getWidth() {
    // Before pack, the width falls back to pwidth and is stored.
    if (dwidth == 0) dwidth = pwidth;
    return dwidth;
  }
  public int getHeight() {
    return dheight;
  }

  public int getChkWidth() {
    // AWT returns -1 here while the image size is not yet known.
    return chkImg[0].getWidth(comp);
  }

  public int getChkHeight() {
    return chkImg[0].getHeight(comp);
  }

  public Image getChkImg(int index) {
    // index is expected to be 0 or 1, since 2 is added when the component is unfocused.
    if (focused) return chkImg[index];
    else return chkImg[index + 2];
  }

  /**
   * Copies monChecked == 1 into parent.selected, one flag per entry, which makeSelectedDoc reads
   * later.
   */
  public boolean setSelected() { // 選択された問題があればtrue
    boolean ret = false;
    parent.selected = new boolean[mons.length];
    if (mons != null) for (int i = 0; i < mons.length; i++) {
      if (mons[i].monChecked == 1) {
        parent.selected[i] = true;
        ret = true;
      }
    }
    return ret;
  }

  /**
   * Builds a new document that starts with a fresh MonBase flagged visible, header and select,
   * followed by the parent's MonBase for each index flagged by the last setSelected call.
   */
  public DDocParent makeSelectedDoc() {
    if (mons == null) return null;
    DDocParent doc = new DDocParent();
    MonBase mon = new MonBase();
    mon.visible = mon.header = mon.select = true;
    doc.add(mon);
    for (int i = 0; i < parent.selected.length; i++) {
      if (parent.selected[i]) doc.add(parent.getMonBase(i));
    }
    return doc;
  }

  public DMon[] getSelectedMondais() {
    Vector v = new Vector();
    // Starting at 1 skips index 0. Returns null rather than an empty array when nothing is
    // checked.
    if (mons != null) for (int i = 1; i < mons.length; i++) {
      if (mons[i].monChecked == 1) v.add(mons[i]);
    }
    if (v.size() > 0) { // index 0(ヘッダ)を除く
      DMon[] ret = new DMon[v.size()];
      v.toArray(ret);
      return ret;
    }
    return null;
  }

  public String[] getSelectedRuidais() {
    // The HashSet merges codes checked under several entries, and the result is sorted; it returns
    // null when none are checked.
    HashSet s = new HashSet();
    if (mons != null) for (int i = 0; i < mons.length; i++) {
      if (mons[i].rchecked != null) {
        for (int j = 0; j < mons[i].rchecked.length; j++) {
          if (mons[i].rchecked[j]) s.add(mons[i].ruiban[j]);
        }
      }
    }
    if (s.size() > 0) {
      String[] ret = new String[s.size()];
      s.toArray(ret);
      Arrays.sort(ret);
      return ret;
    }
    return null;
  }

  public String[] getRuiCodes() {
    return parent.getRuiCodes();
  }

  public void addRuiLinkListener(LinkListener listener) {
    ruiLinkListener = listener;
  }

  public void addYouLinkListener(LinkListener listener) {
    youLinkListener = listener;
  }

  public void addRuiBtnListener(BtnListener listener) {
    ruiBtnListener = listener;
  }

  public void addYouBtnListener(BtnListener listener) {
    youBtnListener = listener;
  }

  /**
   * Area rectangles are relative to the entry, so the entry's layout origin is added, and points
   * on the edges count as inside.
   */
  private boolean mousePositionCheck(int idx, Rectangle r, Point p) {
    int px = r.x + monRect[idx].x;
    int py = r.y + monRect[idx].y;
    if (p.x < px || p.x > px + r.width || p.y < py || p.y > py + r.height) return false;
    else return true;
  }
  /**
   * The first match wins, in entry order and then in the order checkbox, ruidai checkbox, links
   * and buttons. In rotated mode the same transform as paint is used: with dheight 5000, monRect.y
   * 1000, a box at y 20 and height 30 maps to x 3950, with width and height swapped. Buttons are
   * only tested when not rotated.
   */
  int getMousePosition(Point p) {
    if (!tate) {
      for (int i = 0; i < mons.length; i++) {
        if (mons[i].monChk != null && mousePositionCheck(i, mons[i].monChk, p)) return i;
        if (mons[i].ruiChk != null && mousePositionCheck(i, mons[i].ruiChk, p)) return i + RUIDAI_CHK;
        if (mons[i].ruiLink != null && mousePositionCheck(i, mons[i].ruiLink, p)) return i + RUIDAI_LINK;
        if (mons[i].youLink != null && mousePositionCheck(i, mons[i].youLink, p)) return i + YOUTEN_LINK;
        if (mons[i].ruiBtn != null && mousePositionCheck(i, mons[i].ruiBtn, p)) return i + RUIDAI_BTN;
        if (mons[i].youBtn != null && mousePositionCheck(i, mons[i].youBtn, p)) return i + YOUTEN_BTN;
      }
    }
    else {
      int x, y;
      Rectangle r;
      for (int i = 0; i < mons.length; i++) {
        if (mons[i].monChk != null) {
          x = dheight - monRect[i].y - mons[i].monChk.y - mons[i].monChk.height;
          y = monRect[i].x + mons[i].monChk.x;
          r = new Rectangle(x, y, mons[i].monChk.height, mons[i].monChk.width);
          if (r.contains(p)) return i;
        }
        if (mons[i].ruiChk != null) {
          x = dheight - monRect[i].y - mons[i].ruiChk.y - mons[i].ruiChk.height;
          y = monRect[i].x + mons[i].ruiChk.x;
          r = new Rectangle(x, y, mons[i].ruiChk.height, mons[i].ruiChk.width);
          if (r.contains(p)) return i + RUIDAI_CHK;
        }
        if (mons[i].ruiLink != null) {
          x = dheight - monRect[i].y - mons[i].ruiLink.y - mons[i].ruiLink.height;
          y = monRect[i].x + mons[i].ruiLink.x;
          r = new Rectangle(x, y, mons[i].ruiLink.height, mons[i].ruiLink.width);
          if (r.contains(p)) return i + RUIDAI_LINK;
        }
        if (mons[i].youLink != null) {
          x = dheight - monRect[i].y - mons[i].youLink.y - mons[i].youLink.height;
          y = monRect[i].x + mons[i].youLink.x;
          r = new Rectangle(x, y, mons[i].youLink.height, mons[i].youLink.width);
          if (r.contains(p)) return i + YOUTEN_LINK;
        }
      }
    }
    // -1 means the point is over no active area.
    return -1;
  }

  void setMouseAdapter(JPanel p) {
    // The adapter registers itself on the panel in its constructor, so no reference needs to be
    // kept here.
    new MouseAdapter(this, p);
  }

  /**
   * Only the ruidai checkbox area is repainted, mapped the same way as in getMousePosition when
   * rotated.
   */
  void updateRuiCheck(int i) {
    Rectangle r = mons[i].ruiChk;
    if (!tate) {
      comp.repaint(r.x + monRect[i].x, r.y + monRect[i].y, r.width, r.height);
    }
    else {
      int x = dheight - monRect[i].y - r.y - r.height;
      int y = monRect[i].x + r.x;
      comp.repaint(x, y, r.height, r.width);
    }
  }

  void selectRuidai(int i) {
    if (ruiLinkListener != null) ruiLinkListener.linkClicked(true, mons[i].ruiban, mons[i].ruiSelected);
  }

  void selectYouten(int i) {
    if (youLinkListener != null) youLinkListener.linkClicked(false, mons[i].youban, mons[i].youSelected);
  }

  void clickRuidai(int i, MouseEvent me) {
    if (ruiBtnListener != null) ruiBtnListener.btnClicked(true, mons[i].ruiban, mons[i].rchecked, me);
  }

  void clickYouten(int i, MouseEvent me) {
    // No checked array is passed for youten, since only ruidai entries carry rchecked.
    if (youBtnListener != null) youBtnListener.btnClicked(false, mons[i].youban, null, me);
  }

  public void freeResource() {
    if (parser != null) parser.reduceDC();
  }

  /**
   * Stores the printable area that pack uses for vertical centring and printPage uses for widened
   * or footerless pages.
   */
  public void setPrinterDevCaps(int x, int y, int w, int h) {
    prtX = x;
    prtY = y;
    prtW = w;
    prtH = h;
  }

  public interface MonProcListener {
    /**
     * pack calls this with true once per entry, and paint calls it with false once per entry.
     */
    public void procMondai(boolean pack);
  }

  public interface LinkListener {
    public void linkClicked(boolean ruidai, String[] ban, int selected);
  }

  public interface BtnListener {
    public void btnClicked(boolean ruidai, String[] ban, boolean[] checked, MouseEvent me);
  }

  /**
   * handCursor remembers the current cursor, so setCursor is only called when the cursor actually
   * changes.
   */
  static class MouseAdapter extends java.awt.event.MouseAdapter implements MouseMotionListener {
    JPanel panel;
    boolean handCursor;
    private final DDoc doc;

    MouseAdapter(DDoc doc, JPanel p) {
      this.doc = doc;
      handCursor = false;
      this.panel = p;
      p.addMouseMotionListener(this);
      p.addMouseListener(this);
    }

    public void mouseDragged(MouseEvent me) {
    }
    public void mouseMoved(MouseEvent me) {
      int pos = doc.getMousePosition(me.getPoint());
      // Link and button codes are all at or above RUIDAI_LINK, so only they get the hand cursor;
      // checkboxes and -1 get the default cursor.
      if (pos >= RUIDAI_LINK) {
        if (!handCursor) {
          panel.setCursor(new Cursor(Cursor.HAND_CURSOR));
          handCursor = true;
        }
      }
      else if (handCursor) {
        panel.setCursor(Cursor.getDefaultCursor());
        handCursor = false;
      }
    }

    public void mouseClicked(MouseEvent me) {
      int pos = doc.getMousePosition(me.getPoint());
      if (pos < 0) return;

      // Codes are decoded from the largest threshold down, and the matching offset is subtracted
      // to get the entry index.
      if (pos >= YOUTEN_BTN) doc.clickYouten(pos - YOUTEN_BTN, me);
      else if (pos >= RUIDAI_BTN) doc.clickRuidai(pos - RUIDAI_BTN, me);
      else if (pos >= YOUTEN_LINK) {
        pos -= YOUTEN_LINK;
        // With at most one code, index 0 is selected and the listener is notified at once; with
        // several codes, a menu lets the user pick one.
        if (doc.mons[pos].youban == null || doc.mons[pos].youban.length <= 1) {
          doc.mons[pos].youSelected = 0;
          doc.selectYouten(pos);
        }
        else {
          SelectMenu menu = new SelectMenu(doc, pos, false);
          menu.show(me.getComponent(), me.getX(), me.getY());
        }
      }
      else if (pos >= RUIDAI_LINK) {
        pos -= RUIDAI_LINK;
        if (doc.mons[pos].ruiban == null || doc.mons[pos].ruiban.length <= 1) {
          doc.mons[pos].ruiSelected = 0;
          doc.selectRuidai(pos);
        }
        else {
          SelectMenu menu = new SelectMenu(doc, pos, true);
          menu.show(me.getComponent(), me.getX(), me.getY());
        }
      }
      else if (pos >= RUIDAI_CHK) {
        pos -= RUIDAI_CHK;
        if (doc.mons[pos].ruiban == null || doc.mons[pos].ruiban.length <= 1) {
          // With at most one code, the state toggles between 0 and 1 and is mirrored into
          // rchecked[0]; with more codes, a menu of check items is shown instead.
          doc.mons[pos].ruiChecked ^= 1;
          doc.mons[pos].rchecked[0] = doc.mons[pos].ruiChecked == 1;
          doc.updateRuiCheck(pos);
        }
        else {
          ChkMenu menu = new ChkMenu(doc, pos);
          menu.show(me.getComponent(), me.getX(), me.getY());
        }
      }
      else {
        // Toggles between 0 and 1, then repaints only the checkbox, mapped for rotation when tate
        // is set.
        doc.mons[pos].monChecked ^= 1;
        Rectangle r = doc.mons[pos].monChk;
        if (!doc.tate) doc.comp.repaint(r.x + doc.monRect[pos].x, r.y + doc.monRect[pos].y, r.width, r.height);
        else {
          int x = doc.dheight - doc.monRect[pos].y - r.y - r.height;
          int y = doc.monRect[pos].x + r.x;
          doc.comp.repaint(x, y, r.height, r.width);
        }
      }
    }
  }

  /**
   * Shows one item per ruiban or youban code. The chosen item's index becomes ruiSelected or
   * youSelected, and then the matching link listener is notified.
   */
  static class SelectMenu extends JPopupMenu implements ActionListener {
    boolean ruidai;
    int pos;
    JMenuItem[] item;
    private final DDoc doc;

    SelectMenu(DDoc doc, int pos, boolean ruidai) {
      this.doc = doc;
      this.pos = pos;
      this.ruidai = ruidai;
      String[] s;
      if (ruidai) s = doc.mons[pos].ruiban;
      else s = doc.mons[pos].youban;
      item = new JMenuItem[s.length];
      for (int i = 0; i < s.length; i++) {
        item[i] = new JMenuItem(s[i]);
        item[i].addActionListener(this);
        add(item[i]);
      }
    }

    public void actionPerformed(ActionEvent ae) {
      Object o = ae.getSource();
      boolean doit = false;
      for (int i = 0; i < item.length; i++) {
        if (o == item[i]) {
          if (ruidai) doc.mons[pos].ruiSelected = i;
          else doc.mons[pos].youSelected = i;
          doit = true;
          break;
        }
      }
      if (doit) {
        if (ruidai) doc.selectRuidai(pos);
        else doc.selectYouten(pos);
      }
    }
  }

  /**
   * Shows one check item per ruiban code, initialised from rchecked.
   */
  static class ChkMenu extends JPopupMenu implements ActionListener {
    int pos;
    JCheckBoxMenuItem[] item;
    private final DDoc doc;

    ChkMenu(DDoc doc, int pos) {
      this.doc = doc;
      this.pos = pos;
      String[] s = doc.mons[pos].ruiban;
      this.item = new JCheckBoxMenuItem[s.length];
      for (int i = 0; i < s.length; i++) {
        item[i] = new JCheckBoxMenuItem(s[i], doc.mons[pos].rchecked[i]);
        item[i].addActionListener(this);
        add(item[i]);
      }
    }

    public void actionPerformed(ActionEvent ae) {
      Object o = ae.getSource();
      int chked = 0;
      for (int i = 0; i < item.length; i++) {
        if (o == item[i]) {
          // Only the clicked item's flag is flipped, but every flag is read, so ruiChecked ends up
          // 1 when any code remains checked.
          doc.mons[pos].rchecked[i] = !doc.mons[pos].rchecked[i];
        }
        if (doc.mons[pos].rchecked[i]) chked = 1; // normal check
      }
      doc.mons[pos].ruiChecked = chked;
      doc.updateRuiCheck(pos);
    }
  }

  /**
   * Base type for each laid-out entry. Its area rectangles are relative to the entry's own origin,
   * and DDoc adds monRect to them. getHeights gives the segments used for page breaking, and
   * getHeight gives the whole height used on screen.
   */
  abstract static class DMon {
    DDoc doc;
    boolean alwaysExist;
    boolean noRenban;
    Rectangle monChk;
    int monChecked;

    int renban;
    Rectangle ruiBtn, ruiLink;
    Rectangle ruiChk;
    int ruiChecked; // 0: none 1: normal
    String ruiban[];
    boolean rchecked[];
    int ruiSelected;
    Rectangle youBtn;
    Rectangle youLink;
    String youban[];
    int youSelected;

    public void init(DDoc doc) {
      this.doc = doc;
    }

    protected abstract boolean isZenmenka();
    protected abstract String getNumber();
    protected abstract PageRange getPageRange();
    protected abstract String[] getRuidai();
    protected abstract String[] getYouten();
    protected abstract void pack();
    protected abstract int[] getHeights();
    protected abstract int getHeight();
    protected abstract int[] getBmpWidth();
    protected abstract void paint(Graphics g, int destx, int desty, int srcx, int srcy, int width, int height);
    protected abstract void drawImage(Graphics g, int destx, int desty);
    /**
     * The default draws nothing, so only subclasses that override it appear in print output.
     */
    protected void paintWPI(WPrintImage wpi, int destx, int desty, int srcx, int srcy, int width, int height) { // destyは頁の上端
    }
    protected abstract int getHaiten();
    protected abstract String getHaitenString();
  }
}
