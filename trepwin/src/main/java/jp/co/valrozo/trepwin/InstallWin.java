/*
 * Lists teaching-material TWD files that are not yet installed and installs the one the user
 * picks. The files come from the first CD-ROM drive that holds the expected directory, or else
 * from a datasrc folder under the working directory. The constructor scales every size to the
 * screen, then builds MainPanel, which calls makeSubjectList; that method fills the parallel
 * arrays subjectFile and subjectTitle through getSubjectInfo, and row i of the list shows
 * subjectTitle[i] for subjectFile[i]. OK or a double click runs btnOKClicked, which installs
 * directly or, for a scrambled file, opens PasswordInput to derive keys before calling
 * installFile. After a successful install the list is rebuilt, and the back button opens KanriWin
 * and disposes this window.
 */
package jp.co.valrozo.trepwin;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import jp.co.valrozo.trepwin.component.CenteringPanel;
import jp.co.valrozo.trepwin.wsys.WSys;

public class InstallWin extends BaseWin {
  /**
   * The screen size from WinTool, used both as the whole window size and as the reference for
   * calcSize.
   */
  Dimension winD = WinTool.screenD;

  /**
   * Base sizes for a 640x480 screen; calcSize multiplies them in place, so they hold scaled pixels
   * afterwards.
   */
  int winWidth = 630;
  int winHeight = 450;

  int fontSize1 = 12;
  int fontSize2 = 14;
  int btnWidth1 = 80;
  int btnHeight1 = 30;
  int btnHeight2 = 24;
  int listWidth = 300;
  int listHeight = 260;
  int dialogWidth = 400;
  int dialogHeight = 150;
  int lblMaxWidth = 300;
  int passWidth = 60;
  int passHeight = 20;

  /**
   * Parallel arrays sorted by file path: subjectFile[i] is the absolute TWD path and
   * subjectTitle[i] its list label. getSubjectInfo sets both to null when there is nothing to
   * list.
   */
  String[] subjectFile;
  String[] subjectTitle;
  JList subjectList;

  JButton btnOK;
  JButton btnClose;
  JButton btnRedisp;
  JButton btnHlp;

  /**
   * Paths whose base name matches an installed subject but whose file is at least a minute newer.
   * isInstalled fills it, and it decides the ※ prefix and the update wording. Only makeSubjectList
   * replaces it, so rescans from updateList add to the same Vector.
   */
  Vector newVersion;

  /**
   * calcSize must run before MainPanel is built, because the panel reads the scaled sizes. The
   * frame covers the whole screen while the panel asks for winWidth x winHeight inside a
   * CenteringPanel.
   */
  public InstallWin() {
    super("教材インストール (教材選択)");
    calcSize();
    setSize(winD);
    mainPanel = new MainPanel(this);
    CenteringPanel cp = new CenteringPanel(mainPanel);
    KidouWin.setBackColor(cp);
    getContentPane().add(cp);
    WinTool.setWindowMonitor(this);
    setResizable(false);
    setVisible(true);
  }

  void calcSize() {
    // Sizes are scaled against a 640x480 base using the smaller ratio, so the layout keeps its
    // proportions. On 1280x800 the factor is 1.666…, so winWidth 630 becomes 1050 and fontSize1 12
    // becomes 20 (the int casts truncate). Calling this twice would scale the sizes twice.
    double extendX = winD.width / 640.0;
    double extendY = winD.height / 480.0;
    double extend = Math.min(extendX, extendY);
    winWidth = (int)(winWidth * extend);
    winHeight = (int)(winHeight * extend);
    fontSize1 = (int)(fontSize1 * extend);
    fontSize2 = (int)(fontSize2 * extend);
    btnWidth1 = (int)(btnWidth1 * extend);
    btnHeight1 = (int)(btnHeight1 * extend);
    btnHeight2 = (int)(btnHeight2 * extend);
    listWidth = (int)(listWidth * extend);
    listHeight = (int)(listHeight * extend);
    dialogWidth = (int)(dialogWidth * extend);
    dialogHeight = (int)(dialogHeight * extend);
    passWidth = (int)(passWidth * extend);
    passHeight = (int)(passHeight * extend);
    lblMaxWidth = (int)(lblMaxWidth * extend);
  }

  /**
   * One instance serves all four main buttons and picks the action by comparing the event source
   * with each button field.
   */
  class BtnListener implements ActionListener {
    public void actionPerformed(ActionEvent ae) {
      Object src = ae.getSource();
      if (src == null) {
        return;
      } else if (src == btnOK) {
        btnOKClicked();
      } else if (src == btnClose) {
        btnEscClicked();
      } else if (src == btnRedisp) {
        updateList();
      } else if (src == btnHlp) {
        btnHlpClicked();
      }
    }
  }

  /**
   * GridBag layout: row 0 holds the user and PC labels across two columns, column 0 rows 1-4 the
   * scrolling list, column 1 rows 1-4 one button each, and row 5 the hint labels across both
   * columns.
   */
  static class MainPanel extends JPanel {
    private final InstallWin installWin;

    MainPanel(final InstallWin installWin) {
      this.installWin = installWin;
      GridBagLayout gb = new GridBagLayout();
      setLayout(gb);
      GridBagConstraints gc = new GridBagConstraints();
      gc.weighty = 1.0;
      gc.weightx = 1.0;
      Font font1 = new Font(Progress.fontName, Font.PLAIN, installWin.fontSize1);
      Font font2 = new Font(Progress.fontName, Font.PLAIN, installWin.fontSize2);

      // ユーザー名、パソコンID、説明
      JLabel lblUser = new JLabel("ユーザー名   " + Progress.userName);
      lblUser.setFont(font2);
      JLabel lblPCID = new JLabel("パソコンID   " + MKey.getMKey());
      lblPCID.setFont(font2);
      JLabel lblSub = new JLabel("教材選択  教材を１つ選び［ＯＫ］をクリックしてください。");
      lblSub.setFont(font1);
      JPanel p = new JPanel();
      p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
      p.add(lblUser);
      p.add( Box.createVerticalStrut(installWin.fontSize1));
      p.add(lblPCID);
      p.add( Box.createVerticalStrut(installWin.fontSize1 * 2));
      p.add(lblSub);
      gc.gridx = 0;
      gc.gridy = 0;
      gc.gridwidth = 2;
      gc.gridheight = 1;
      gb.setConstraints(p, gc);
      add(p);

      Dimension btnD1 = new Dimension(installWin.btnWidth1, installWin.btnHeight1);
      // BtnListener is a non-static inner class, so it must be created through the owning
      // InstallWin instance.
      BtnListener btnListener = installWin.new BtnListener();

      // Must run before subjectList is used below; it scans the drives and may queue a message
      // dialog.
      installWin.makeSubjectList();
      installWin.subjectList.setFont(font1);
      gc.gridx = 0;
      gc.gridy = 1;
      gc.gridwidth = 1;
      gc.gridheight = 4;
      JScrollPane spane = new JScrollPane(installWin.subjectList);
      spane.setPreferredSize(new Dimension(installWin.listWidth, installWin.listHeight));
      gc.anchor = GridBagConstraints.EAST;
      // Only the list column gets weight 2.0. GridBagLayout copies the constraints in
      // setConstraints, so resetting gc afterwards leaves the list's weight unchanged.
      gc.weightx = 2.0;
      gb.setConstraints(spane, gc);
      gc.weightx = 1.0;
      gc.anchor = GridBagConstraints.CENTER;
      add(spane);

      installWin.btnOK = new JButton("OK");
      installWin.btnOK.setPreferredSize(btnD1);
      installWin.btnOK.setFont(font1);
      installWin.btnOK.addActionListener(btnListener);
      gc.gridx = 1;
      gc.gridy = 1;
      gc.gridwidth = 1;
      gc.gridheight = 1;
      gb.setConstraints(installWin.btnOK, gc);
      add(installWin.btnOK);

      installWin.btnClose = new JButton("戻る");
      installWin.btnClose.setPreferredSize(btnD1);
      installWin.btnClose.setFont(font1);
      installWin.btnClose.addActionListener(btnListener);
      gc.gridx = 1;
      gc.gridy = 2;
      gc.gridwidth = 1;
      gc.gridheight = 1;
      gb.setConstraints(installWin.btnClose, gc);
      add(installWin.btnClose);

      installWin.btnRedisp = new JButton("再表示");
      installWin.btnRedisp.setPreferredSize(btnD1);
      installWin.btnRedisp.setFont(font1);
      installWin.btnRedisp.addActionListener(btnListener);
      gc.gridx = 1;
      gc.gridy = 3;
      gc.gridwidth = 1;
      gc.gridheight = 1;
      gb.setConstraints(installWin.btnRedisp, gc);
      add(installWin.btnRedisp);

      installWin.btnHlp = new JButton("ヘルプ");
      installWin.btnHlp.setPreferredSize(btnD1);
      installWin.btnHlp.addActionListener(btnListener);
      installWin.btnHlp.setFont(font1);
      gc.gridx = 1;
      gc.gridy = 4;
      gc.gridwidth = 1;
      gc.gridheight = 1;
      gb.setConstraints(installWin.btnHlp, gc);
      add(installWin.btnHlp);

      JLabel lbl1 = new JLabel("CD-ROMが異なる時はセットし直して");
      JLabel lbl2 = new JLabel("［再表示］をクリックしてください。");
      JLabel lbl3 = new JLabel(" ");
      JLabel lbl4 = new JLabel("［戻る］で教材管理画面に戻ります。");
      lbl1.setFont(font1);
      lbl2.setFont(font1);
      lbl3.setFont(font1);
      lbl4.setFont(font1);
      p = new JPanel();
      p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
      p.add(lbl1);
      p.add(lbl2);
      p.add(lbl3);
      p.add(lbl4);
      gc.gridx = 0;
      gc.gridy = 5;
      gc.gridwidth = 2;
      gc.gridheight = 1;
      gb.setConstraints(p, gc);
      add(p);
      setPreferredSize(new Dimension(installWin.winWidth, installWin.winHeight));
    }
  } // class MainPanel

  /**
   * Creates newVersion before the scan so isInstalled can record updates into it. It then builds a
   * single-selection list in which a double click acts like OK.
   */
  void makeSubjectList() {
    newVersion = new Vector();
    getSubjectInfo();
    subjectList = new JList();
    subjectList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    subjectList.addMouseListener(new MouseAdapter() {    // クリックイベントに応答
      public void mouseClicked(MouseEvent me) {
        if (me.getClickCount() == 2) {                 // ダブルクリック時
          btnOKClicked();                            // OKボタンと同様の処理
        }
      }
    });

    // When the scan found nothing, the list is left empty.
    if (subjectTitle != null) {
      subjectList.setListData(subjectTitle);
    }
  }

  //
  // カレントディレクトリ内のTWDファイルのリスト（絶対パス）
  //
  String[] getCurrentTWD() {
    // Keeps names in user.dir ending in ".twd" in any letter case and turns them into absolute
    // paths. Unlike getDataSrcTWD, it returns an empty array rather than null when there is no
    // match.
    String current = System.getProperty("user.dir");
    File dir = new File(current, "");
    String[] list = dir.list();
    Vector v = new Vector();
    for (int i = 0; i < list.length; i++) {
      if (list[i].toLowerCase().endsWith(".twd")) {
        v.add(list[i]);
      }
    }
    String[] files = new String[v.size()];
    for (int i = 0; i < files.length; i++) {
      File f = new File(current, (String)v.get(i));
      files[i] = f.getAbsolutePath();
    }
    return files;
  }

  //
  // datasrc/ 内のTWDファイルのリスト（絶対パス）
  //
  String[] getDataSrcTWD() {
    // Returns null both when user.dir/datasrc is absent and when it holds no .twd file, so callers
    // see one "nothing found" value.
    String current = System.getProperty("user.dir");
    File dir = new File(current, "datasrc");
    if (dir.exists() && dir.isDirectory()) {
      String[] list = dir.list();
      Vector v = new Vector();
      for (int i = 0; i < list.length; i++) {
        if (list[i].toLowerCase().endsWith(".twd")) {
          v.add(list[i]);
        }
      }
      if (v.size() > 0) {
        String[] files = new String[v.size()];
        for (int i = 0; i < files.length; i++) {
          File f = new File(dir, (String)v.get(i));
          files[i] = f.getAbsolutePath();
        }
        return files;
      } else {
        return null;
      }
    } else {
      return null;
    }
  }


  //
  // トレーニングCDからTWDのリスト（絶対パス）
  //
  private String[] getFromCD() {
    // Checks the roots in File.listRoots order. The first CD-ROM drive whose DataRecord.cddir
    // directory yields at least one TWD wins; a drive whose directory yields none is passed over.
    String[] twds = null;
    boolean found = false;
    File[] root = File.listRoots();
    for (int i = 0; i < root.length; i++) {
      if (WSys.getDiskDriveType(root[i].getAbsolutePath()) == WSys.DRIVE_CDROM) {        // CD-ROM
        File trepwin = new File(root[i], DataRecord.cddir);
        if (trepwin.exists() && trepwin.isDirectory()) {
          twds = getTWD(trepwin);
          if (twds != null) {
            found = true;
            break;
          }
        }
      }
    }
    if (!found) {
      // The datasrc fallback is also used when a CD is present but has no matching files.
      twds = getDataSrcTWD();             // CDに無ければdatasrcから取得
    }
    return twds;
  }
  /**
   * Expects one subdirectory per subject holding a file named after that directory, e.g. directory
   * "abc" must contain "abc.twd". Loose files and subdirectories without that file are ignored,
   * and null is returned when nothing qualifies.
   */
  private String[] getTWD(File trepwin) {
    Vector v = new Vector();
    File[] dirs = trepwin.listFiles();
    for (int i = 0; i < dirs.length; i++) {
      if (dirs[i].isDirectory()) {
        String twdname = dirs[i].getName() + ".twd";
        File twdfile = new File(dirs[i], twdname);
        if (twdfile.exists() && twdfile.isFile()) {
          v.add(twdfile.getAbsolutePath());
        }
      }
    }
    if (v.size() > 0) {
      return (String[])v.toArray(new String[v.size()]);
    } else {
      return null;
    }
  }

  //
  // すでにインストールされている教材か否かを判定
  //
  private boolean isInstalled(String newFile) {
    // Compares base names from TrepLog, and the first installed entry with the same base name
    // decides. The new file counts as installed unless it is at least 60 s newer. With the
    // installed copy at 1,000,000 ms, a new file at 1,059,999 ms is installed (true), while one at
    // 1,060,000 ms is recorded in newVersion and offered (false).
    String[] installedFile = TrepLog.getInstalledFiles();
    if (installedFile != null) {
      String base = TrepLog.getSubjectBaseName(newFile);
      File f1 = new File(newFile);
      for (int i = 0; i < installedFile.length; i++) {
        String b = TrepLog.getSubjectBaseName(installedFile[i]);
        if (base.equals(b)) {
          File f2 = new File(installedFile[i]);
          if (f1.lastModified() < f2.lastModified() + 60 * 1000L) {
            return true;
          } else {
            newVersion.add(newFile);
            return false;
          }
        }
      }
      // No installed entry shares the base name, so the file is offered as a fresh install.
      return false;
    } else {
      return false;
    }
  }

  //
  // イベントディスパッチスレッドでメッセージ表示
  //
  void showMessage(boolean needCD) {
    String message;
    if (needCD) {
      message = "教材の入ったCD-ROMをセットしてください。";
    } else {
      message = "全ての教材がすでにインストールされています。";
    }
    final String s = message;
    // Queued on the event dispatch thread, so the dialog appears after the current caller returns,
    // including when the scan runs while the window is still being constructed.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        JOptionPane.showMessageDialog(InstallWin.this, s);
      }
    });
  }

  //
  // インストールしていないTWDファイルの配列と教材名の配列を取得
  //
  void getSubjectInfo() {
    // Cleared first so that every early return leaves both arrays null, which makeSubjectList,
    // updateList and btnOKClicked test for.
    subjectTitle = null;
    subjectFile = null;

    String[] files = getFromCD();
    // needCD=true: neither the CD nor datasrc gave any file.
    if (files == null || files.length == 0)      {
      showMessage(true);
      return;
    }

    Vector v = new Vector();
    for (int i = 0; i < files.length; i++) {
      if (!isInstalled(files[i])) {
        v.add(files[i]);
      }
    }
    // Every file found is already installed and none is newer.
    if (v.size() == 0) {
      showMessage(false);
      return;
    }

    subjectFile = new String[v.size()];
    v.toArray(subjectFile);
    // Sorted by full path before the titles are built, so the indexes of the two arrays stay
    // aligned.
    Arrays.sort(subjectFile);

    subjectTitle = new String[subjectFile.length];
    for (int i = 0; i < subjectTitle.length; i++) {
      subjectTitle[i] = DataBlock.getDataTitle(subjectFile[i]);
      if (newVersion.contains(subjectFile[i])) {
        // The ※ prefix marks an update; installFile strips it again with substring(1) when it
        // builds its confirmation text.
        subjectTitle[i] = "※" + subjectTitle[i];
      }
    }
  }

  //
  // OKボタンクリック時の処理
  //
  void btnOKClicked() {
    // The index is -1 with no selection. After a rescan that found nothing, updateList leaves a
    // one-row list while subjectFile is null, so both checks are needed.
    int index = subjectList.getSelectedIndex();
    if (index >= 0 && subjectFile != null) {
      if (DataBlock.isScrambledFile(subjectFile[index])) {
        // The dialog's constructor disables this window until closeDialog runs.
        PasswordInput dialog = new PasswordInput(this, index);
        dialog.setVisible(true);
        dialog.setLocationRelativeTo(this);
      } else {
        String target = TrepLog.getInstallTarget(subjectFile[index]);
        installFile(index, target, null, null, 0);
      }
    }
  }

  /**
   * Opens the management window before disposing this one.
   */
  protected void btnEscClicked() {
    new KanriWin();
    dispose();
  }

  //
  // リスト再表示処理
  //
  void updateList() {
    // Rescans the drives. When nothing is found, the list is given a one-element array whose
    // element is null.
    getSubjectInfo();
    if (subjectTitle != null) {
      subjectList.setListData(subjectTitle);
    } else {
      subjectList.setListData(new String[1]);
    }
  }

  //
  // インストール対象TWD → ヘルプファイル変換
  //
  String toHelpFile(String file) {
    // For example "D:\x\abc.TWD" becomes "D:\x\abc.hlp". A path without ".twd", or one where
    // ".twd" starts at position 0, gives null, and installFile then skips the help copy.
    int pos = file.toLowerCase().lastIndexOf(".twd");
    if (pos > 0) {
      return file.substring(0, pos) + ".hlp";
    } else {
      return null;
    }
  }

  //
  // インストール
  //
  void installFile(int index, String target, String kKey, String mKey, int expire) {
    // Read from the list model, so for an update the name carries the ※ prefix that the update
    // message strips.
    String name = (String)subjectList.getModel().getElementAt(index);

    boolean newVersionInstall = newVersion.contains(subjectFile[index]);
    String message;
    if (!newVersionInstall) {
      message = "「" + name + "」をインストールします。\nよろしいですか。";
    } else {
      message = "「" + name.substring(1) + "」を更新します。\nよろしいですか。";
    }
    int ret = JOptionPane.showConfirmDialog(this,
        message, "インストールの確認",
        JOptionPane.YES_NO_OPTION);
    // Choosing No or closing the confirmation cancels before any file or log is touched.
    if (ret != JOptionPane.YES_OPTION) {
      return;
    }
    updateScreen();
    setWaitCursor();
    // For an update, the data file is freed and the installed record removed before the install
    // directory is made again.
    if (newVersionInstall) {
      DataRecord.freeDataFile();
      TrepLog.removeInstalledName(target, true);
    }
    TrepLog.makeInstallDir(target);
    // The help copy, successInstall and the list refresh happen only when the main install returns
    // 0, and the help copy's own result is not checked. The cursor is reset on both outcomes.
    if (DataBlock.installFile(subjectFile[index], target, kKey, mKey, expire) == 0) {      // 通常は0で戻る。
      String src = toHelpFile(subjectFile[index]);
      String dst = toHelpFile(target);
      if (src != null && dst != null && new File(src).exists()) {
        DataBlock.installFile(src, dst, null, null, 0);
      }
      TrepLog.successInstall(target);
      updateList();
    }
    setDefaultCursor();
  }

  //
  // パスワード入力のためのダイアログ
  //
  static class PasswordInput extends JDialog implements ActionListener {
    int index;
    JButton bOK;
    JButton bBack;
    JButton bHelp;
    PasswordPanel pPanel;

    private final InstallWin installWin;

    /**
     * One password segment. index is its position, used to move focus to the next segment.
     */
    static class PassTextField extends JTextField {
      PasswordPanel parent;
      int index;
      boolean done;

      PassTextField(PasswordPanel parent, int index) {
        this.parent = parent;
        this.index = index;
      }

      // 小文字を大文字に変換し、5文字入力されたら次のフィールドへ移動
      protected void processKeyEvent(KeyEvent e) {
        // Letters are upper-cased before Swing handles the event, so lower-case input is stored as
        // upper case.
        char ch = e.getKeyChar();
        if (ch >= 'a' && ch <= 'z') {
          ch = (char)(ch - 'a' + 'A');
          e.setKeyChar(ch);
        }
        super.processKeyEvent(e);
        // Once a field reaches 5 characters, focus moves to the next field. done makes this happen
        // only once per field, and the field does not stop further typing.
        if (!done && getText().length() >= 5) {
          parent.nextField(index);
          done = true;
        }
      }
    } // class PassTextField

    static class PasswordPanel extends JPanel {

      PassTextField[] fields;
      private final PasswordInput passwordInput;

      PasswordPanel(PasswordInput passwordInput) {
        this.passwordInput = passwordInput;
        Font font = new Font(Progress.fontName, Font.PLAIN, passwordInput.installWin.fontSize1);
        JLabel lbl = new JLabel("パスワード ");
        add(lbl);
        // Four segments whose texts getAllText joins in order; nextField on the last one does
        // nothing.
        fields = new PassTextField[4];
        for (int i = 0; i < 4; i++) {
          fields[i] = new PassTextField(this, i);
          fields[i].setPreferredSize(
              new Dimension(passwordInput.installWin.passWidth, passwordInput.installWin.passHeight));
          fields[i].setFont(font);
          add(fields[i]);
        }
      }

      void nextField(int index) {
        if (index < 3) {
          fields[index + 1].requestFocus();
        }
      }

      String getAllText() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 4; i++) {
          sb.append(fields[i].getText());
        }
        return sb.toString();
      }

      void setFocus() {
        fields[0].requestFocus();
      }
    } // class PasswordPanel


    PasswordInput(InstallWin installWin, int index) {
      super(installWin, "教材インストール(パスワード入力)");
      this.installWin = installWin;
      // The parent stays disabled while the dialog is open. DO_NOTHING_ON_CLOSE plus the window
      // listener send the title-bar close through closeDialog as well, so the parent is
      // re-enabled.
      installWin.setEnabled(false);
      this.index = index;
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent we) {
          closeDialog();
        }
      });
      Container pane = getContentPane();
      Font font = new Font(Progress.fontName, Font.PLAIN, installWin.fontSize1);
      Dimension btnD1 = new Dimension(installWin.btnWidth1, installWin.btnHeight2);
      GridBagLayout gb = new GridBagLayout();
      pane.setLayout(gb);
      // Three equal-weight columns: labels sit in column 1, buttons in column 2, the password
      // panel spans columns 1-2, and column 0 stays empty.
      gb.columnWeights = new double[3];
      gb.columnWeights[0] = 1.0;
      gb.columnWeights[1] = 1.0;
      gb.columnWeights[2] = 1.0;
      GridBagConstraints gc = new GridBagConstraints();
      gc.weighty = 1.0;

      gc.anchor = GridBagConstraints.WEST;
      // ユーザー名
      JLabel lbl = new JLabel("ユーザー名   " + Progress.userName);
      lbl.setFont(font);
      gc.gridx = 1;
      gc.gridy = 0;
      gc.gridwidth = 1;
      gc.gridheight = 1;
      gb.setConstraints(lbl, gc);
      Dimension d = lbl.getPreferredSize();
      // A long user name is capped at lblMaxWidth so it cannot widen the dialog.
      if (d.width > installWin.lblMaxWidth) {
        lbl.setPreferredSize(new Dimension(installWin.lblMaxWidth, d.height));
      }
      pane.add(lbl);

      // パソコンID
      lbl = new JLabel("パソコンID   " + MKey.getMKey());
      lbl.setFont(font);
      gc.gridx = 1;
      gc.gridy = 1;
      gc.gridwidth = 1;
      gc.gridheight = 1;
      gb.setConstraints(lbl, gc);
      pane.add(lbl);

      // 選択教材
      lbl = new JLabel("選択教材     " + installWin.subjectTitle[index]);
      lbl.setFont(font);
      gc.gridx = 1;
      gc.gridy = 2;
      gc.gridwidth = 1;
      gc.gridheight = 1;
      gb.setConstraints(lbl, gc);
      d = lbl.getPreferredSize();
      if (d.width > installWin.lblMaxWidth) {
        lbl.setPreferredSize(new Dimension(installWin.lblMaxWidth, d.height));
      }
      pane.add(lbl);

      pPanel = new PasswordPanel(this);
      gc.gridx = 1;
      gc.gridy = 3;
      gc.gridwidth = 2;
      gc.gridheight = 1;
      gb.setConstraints(pPanel, gc);
      pane.add(pPanel);
      gc.anchor = GridBagConstraints.CENTER;

      // OKボタン
      bOK = new JButton("OK");
      bOK.setPreferredSize(btnD1);
      bOK.setFont(font);
      bOK.addActionListener(this);
      gc.gridx = 2;
      gc.gridy = 0;
      gc.gridwidth = 1;
      gc.gridheight = 1;
      gb.setConstraints(bOK, gc);
      pane.add(bOK);

      // 戻るボタン
      bBack = new JButton("戻る");
      bBack.setPreferredSize(btnD1);
      bBack.setFont(font);
      bBack.addActionListener(this);
      gc.gridx = 2;
      gc.gridy = 1;
      gc.gridwidth = 1;
      gc.gridheight = 1;
      gb.setConstraints(bBack, gc);
      pane.add(bBack);

      // ヘルプボタン
      bHelp = new JButton("ヘルプ");
      bHelp.setPreferredSize(btnD1);
      bHelp.setFont(font);
      bHelp.addActionListener(this);
      gc.gridx = 2;
      gc.gridy = 2;
      gc.gridwidth = 1;
      gc.gridheight = 1;
      gb.setConstraints(bHelp, gc);
      pane.add(bHelp);

      setSize(new Dimension(installWin.dialogWidth, installWin.dialogHeight));
    }

    public void actionPerformed(ActionEvent event) {
      Object src = event.getSource();
      if (src == bOK) {
        install();
      } else if (src == bBack) {
        closeDialog();
      } else if (src == bHelp) {
        installWin.btnHlpClicked();
      }
    }

    /**
     * PKey is built from the machine key plus the typed password and yields the key and expiry.
     * These are checked against the selected file before installFile is called with them.
     */
    void install() {
      try {
        String password = pPanel.getAllText();
        String target = TrepLog.getInstallTarget(installWin.subjectFile[index]);
        PKey pkey = new PKey(MKey.getMKey());
        pkey.setPKey(password);
        String kKey = pkey.getDKey();
        int expire = pkey.getExp();

        // When isProduct is set, a null key or a negative expiry is rejected before the file is checked.
        if (DataRecord.isProduct && (kKey == null || expire < 0)) {
          JOptionPane.showMessageDialog(this, "パスワードが正しくありません。");
          pPanel.setFocus();
          return;
        }
        String mKey = MKey.getMKey();
        // Without isProduct, the password result is replaced by a fixed key and no machine key, but
        // expire still comes from pkey.
        if (!DataRecord.isProduct) {
          kKey = "99999999";
          mKey = null;
        }

        // 0 lets the install proceed. -2 means a wrong password and focus returns to the first
        // field. Any other nonzero value reports a CD fault and leaves the dialog open.
        int chk = DataBlock.checkKKey(installWin.subjectFile[index], kKey);
        if (chk != 0) {
          if (chk == -2) {
            JOptionPane.showMessageDialog(this, "パスワードが正しくありません。");
            pPanel.setFocus();
            return;
          } else {
            JOptionPane.showMessageDialog(this, "インストールＣＤに異常があります。");
            return;
          }
        }
        // The dialog closes first, so the parent is enabled again when installFile shows its
        // confirmation.
        closeDialog();
        installWin.installFile(index, target, kKey, mKey, expire);
      } catch (Exception ex) {
        System.out.println(ex);
        ex.printStackTrace();
      }
    }

    /**
     * Re-enables the parent before disposing, matching setEnabled(false) in the constructor.
     */
    void closeDialog() {
      installWin.setEnabled(true);
      dispose();
    }
  } // class PasswordInput
}
