/*
 * Keeps application-wide state in static fields: subject settings, the stack of shown documents,
 * the page ranges and renban numbering of the current document, and the number and rui histories.
 * initInfo reads the root record and probes each window's nextWin to decide which screens exist
 * and what their titles are. setPages numbers multi-segment ranges, and checkValidNumber tests a
 * typed number against them. The save methods copy state into the current SubLog, creating one
 * when absent, and readLog restores it after clear has reset everything.
 */
package jp.co.valrozo.trepwin;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

/**
 * アプリケーション共通情報
 */
class Progress {
  //******************************************************************************
//----- 教科情報
  static String subjectFile;   // 教科ファイル名
  static String prevFile;      // 一つ前の教科ファイル
  static String subjectTitle;  // 教科タイトル
  static String subjectName;   // 教科名
  static int[] bmpRes;         // 画像解像度
  static boolean topWinEnable; // トップ画面を使用する
  static boolean tate;         // 教科が縦書き用に作られている
  static String fontName;      // フォント名
  static int kouPage;          // 項目指定／メニュー画面ＩＤ
  static String kouPageTitle;  // 項目指定／メニュー画面タイトル
  static boolean ruiExist;     // 類題画面を使用するかどうか
  static String youName;       // 要点ボタンの表示名（要点画面がない場合はnull）
  static boolean banExist;     // 番号指定画面を使用するかどうか
  static String helpFile;      // ヘルプファイル名
  static String userName;      // ユーザー氏名

  static void initInfo() {
    DataRecord record = DataRecord.getRecord("");
    // 教科設定―縦書き
    String s = record.getString(FieldTag.FT_KUMIDIR);
    // Vertical mode only when FT_KUMIDIR is exactly 縦; a missing value means horizontal.
    if (s != null && s.equals("縦")) {
      tate = true;
    } else {
      tate = false;
    }
    // 教科名
    subjectName = record.getString(FieldTag.FT_KZTITLES);

    // 項目指定／メニュー画面
    kouPage = KouWin.nextWin();  // ＩＤを取得
    // A nonzero KouWin ID takes precedence, and its title comes from FT_KMSITEI only for WIN_KOU,
    // otherwise the menu label is used; failing that, PageWin is tried, and if it also gives 0,
    // kouPage stays 0 with the default title.
    if (kouPage != 0) {
      if (kouPage == WIN_KOU)
        kouPageTitle = record.getString(FieldTag.FT_KMSITEI);
      else
        kouPageTitle = "メニュー";
    } else {
      kouPage = PageWin.nextWin();
      if (kouPage != 0) {
        kouPageTitle = record.getString(FieldTag.FT_PGSITEI);
      } else {
        kouPageTitle = "項目指定";
      }
    }

    // 類題画面使用設定
    int win = RuiWin.nextWin();
    if (win != 0) {
      ruiExist = true;
    } else {
      ruiExist = false;
    }

    // 要点画面使用設定
    win = YouWin.nextWin();
    // An empty or missing FT_YOUNAME falls back to 要点, while a null youName marks that the screen
    // is absent.
    if (win != 0) {
      s = record.getString(FieldTag.FT_YOUNAME);
      if (s == null || s.length() == 0) s = "要点";
      youName = s;
    } else {
      youName = null;
    }

    // 番号指定画面使用設定
    win = BanWin.nextWin();
    if (win != 0) {
      banExist = true;
    } else {
      banExist = false;
    }
  }

  /**
   * Returns absolute paths of the .twd files in the working directory, matching the suffix in any
   * letter case, in the order File.list gives.
   */
  static String[] getSubjectFiles() {
    String current = System.getProperty("user.dir");
    File dir = new File(current, "");
    String[] list = dir.list();
    Vector v = new Vector();
    for (int i = 0; i < list.length; i++) {
      if (list[i].toLowerCase().endsWith(".twd")) {
        v.add(list[i]);
      }
    }
    String files[] = new String[v.size()];
    for (int i = 0; i < files.length; i++) {
      File f = new File(current, (String)v.get(i));
      files[i] = f.getAbsolutePath();
    }
    return files;
  }

  //******************************************************************************
//----- 表示文書
  private static Stack docStack = new Stack();

  /**
   * Peeks without removing; java.util.Stack throws EmptyStackException when empty, so a pushDoc
   * must come first.
   */
  static DDocParent getDocParent() {
    return ((DDocParent)docStack.peek());
  }

  static void pushDoc(DDocParent doc) {
    docStack.push(doc);
  }

  static void popDoc() {
    docStack.pop();
  }

  //******************************************************************************
//----- 表示中の文書
  static byte[] henCode; // 編のコード
  static byte[] kaiCode; // 回のコード
  static boolean showSyokai;    // 初回の時に解説を表示するか
  static Vector pageRanges; // ページ範囲
  static int nextRenban;        // 次に付けるべき連番
  /**
   * Only ranges of type above 0 are stored and numbered; a type 0 range is left untouched.
   */
  static void setPages(PageRange page) {
    if (pageRanges == null) {
      pageRanges = new Vector();
    }
    // Reuses the renban of an identical stored range, or else adds page with the lowest renban not
    // taken by a stored range of the same kai, min and max. When all ten are taken, page gets
    // nextRenban, which advances cyclically, and the range holding that renban is removed; e.g.
    // with 0 to 9 in use and nextRenban 9, page gets 9, nextRenban wraps to 0 and the old range 9
    // is dropped.
    if (page.type > 0) {
      int renban = 0;
      int size = pageRanges.size();
      boolean[] used = new boolean[10];
      boolean exist = false;
      PageRange overwritable = null;
      for (int i = 0; i < size; i++) {
        PageRange r = (PageRange) pageRanges.get(i);
        int c = page.comp(r);
        if (c == 0) {  // 同じページ範囲が存在する
          renban = r.renban;
          exist = true;
          break;
        }
        if (c == 1) {  // 使用中の連番
          used[r.renban] = true;
          // The overwrite candidate is the range of the same kai, min and max holding nextRenban.
          if (r.renban == nextRenban) {
            overwritable = r;
          }
        }
      }
      if (!exist) { // 既に同一の範囲が存在しない
        pageRanges.add(page);
        int n;
        for (n = 0; n < used.length; n ++) {
          if (used[n] == false) break;
        }
        if (n == used.length) {  // 後がないので、上書き
          renban = nextRenban++;
          if (nextRenban == used.length) {
            nextRenban = 0;
          }
          pageRanges.remove(overwritable);
        } else {
          renban = n;
        }
      }
      page.renban = renban;
    }
  }

  //******************************************************************************
//----- 問題番号の履歴
  static MonNumber[] monNumber = new MonNumber[20]; // 記憶する問題番号
  static int savedNumberCount;

  //******************************************************************************
//----- 番号指定
  static String banSitei;     // 前回の番号指定

  //******************************************************************************
//----- 類題記憶
  static int savedRuidaiCount; // 選択類題数
  static String[] savedRui; // 前回選択類題

  //******************************************************************************
//----- 表示状態のコントロール
  static final int WIN_KIDOU = 0; // 起動中
  static final int WIN_TOP = 1;   // トップ画面
  static final int WIN_HEN = 2;   // 編選択画面
  static final int WIN_KOU = 3;   // 項目指定画面

  static final int WIN_PAGE = 5;    // ページ指定画面
  static final int WIN_BAN = 6;    // 番号指定画面
  static final int WIN_RUI = 7;    // 類題表
  static final int WIN_YOU = 8;    // 要点表
  static final int WIN_DISP = 9;    // 問題表示中
  static int prevWin;

  static void setPrevWin(int win) {
    prevWin = win;
  }

  static int getPrevWin(int win) {
    return prevWin;
  }

  /**
   * Returns 0 when the number names a range that has a problem of its syubetsu (the character at
   * index 8), 1 when the range exists but has none, and 2 when no range matches. A 9-character
   * number is rebuilt by PageRange.make, a longer one must match a range already in pageRanges,
   * and a shorter one gives 2; e.g. 01005012A checks pages 5 to 12 of kai 01.
   */
  public static int checkValidNumber(String syomon) {
    int type = PageRange.getType(syomon);
    PageRange page = null;
    if (type > 0 && pageRanges != null) {
      for (int i = 0, n = pageRanges.size(); i < n; i++) {
        PageRange pr = (PageRange)pageRanges.get(i);
        if (pr.isSameRange(syomon)) {
          page = pr;
          break;
        }
      }
    } else if (type == 0) {
      page = PageRange.make(syomon);
    }
    if (page == null)
      return 2;
    String syubetsu = syomon.substring(8,9);
    boolean valid = page.existMondai(syubetsu);
    if (valid)
      return 0;
    else
      return 1;
  }

  /**
   * Stores only the first savedNumberCount entries and registers a new SubLog under subjectTitle
   * when none exists.
   */
  public static void saveMonNumber() {
    SubLog sublog = TrepLog.getSubLog();
    if (sublog == null) {
      sublog = new SubLog();
      TrepLog.setLog(subjectTitle, sublog);
    }
    MonNumber[] m = new MonNumber[Progress.savedNumberCount];
    System.arraycopy(Progress.monNumber, 0, m, 0, m.length);
    sublog.monNumber = m;
  }

  public static void saveRuidai() {
    SubLog sublog = TrepLog.getSubLog();
    if (sublog == null) {
      sublog = new SubLog();
      TrepLog.setLog(subjectTitle, sublog);
    }
    // Assigns the same array to the log, so in-place changes to savedRui also show there.
    sublog.savedRui = Progress.savedRui;
  }

  /**
   * Unselects every RuiLog value in the log map and leaves other value types alone.
   */
  public static void clearRuidaiSelection() {
    Map m = TrepLog.getLogMap();
    if (m == null) return;
    Iterator it = m.entrySet().iterator();
    while (it.hasNext()) {
      Object o = ((Map.Entry)it.next()).getValue();
      if (o instanceof RuiLog) {
        ((RuiLog)o).selected = false;
      }
    }
  }

  public static void savePageRange() {
    // With no ranges nothing is written, so a list and nextRenban saved earlier stay in the log.
    if (pageRanges == null || pageRanges.size() <= 0) return;
    SubLog sublog = TrepLog.getSubLog();
    if (sublog == null) {
      sublog = new SubLog();
      TrepLog.setLog(subjectTitle, sublog);
    }
    PageRange[] pageRange = new PageRange[Progress.pageRanges.size()];
    Progress.pageRanges.toArray(pageRange);
    sublog.pageRange = pageRange;
    // Saving the cursor together with the ranges lets readLog resume the same overwrite order.
    sublog.nextRenban = Progress.nextRenban;
  }

  static void clear() {
    monNumber = new MonNumber[20];    // 前回の問題
    savedNumberCount = 0;
    pageRanges = null;
    nextRenban = 0;
    savedRui = null;      // 前回選択類題
    savedRuidaiCount = 0;
    banSitei = null;
  }

  /**
   * Always starts from clear, so without a SubLog the histories stay empty and pageRanges null;
   * with one, pageRanges becomes non-null even when it is empty.
   */
  public static void readLog() {
    clear();
    // 履歴の取得
    SubLog sublog = TrepLog.getSubLog();
    if (sublog != null) {
      // 問題番号
      if (sublog.monNumber != null) {
        for (int i = 0; i < sublog.monNumber.length; i++) {
          monNumber[savedNumberCount++] = sublog.monNumber[i];
        }
      }
      // ページ範囲
      pageRanges = new Vector();
      if (sublog.pageRange != null) {
        for (int i = 0; i < sublog.pageRange.length; i++) {
          pageRanges.add(sublog.pageRange[i]);
        }
      }
      nextRenban = sublog.nextRenban;
      // 類題
      savedRui = sublog.savedRui;
      if (Progress.savedRui != null) {
        Progress.savedRuidaiCount = Progress.savedRui.length;
      } else {
        Progress.savedRuidaiCount = 0;
      }
    }
  }
}
