/*
 * Shows a fixed-size window for choosing which pages and rounds to practise, then builds a
 * document of matching problems for display or printing. The constructor reads the page codes and
 * a layout flag from the "" record, scales every base size through calcSize, and builds MainPanel,
 * which in turn creates PagePanel, KaiPanel, the nine function buttons and the navigation buttons
 * and stores them back into PageWin fields. A function button, or Enter, runs checkInput to
 * collect page codes and page ranges, then makeDoc to group the filtered problems of each checked
 * round into a DDocParent. Before any switch to another window, savePageInput writes the typed
 * ranges, the list scroll position, the answer choice and the per-page selection to TrepLog, which
 * the next constructor and panels read back.
 */
package jp.co.valrozo.trepwin;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import jp.co.valrozo.trepwin.component.ButtonArray;
import jp.co.valrozo.trepwin.component.CenteringPanel;
import jp.co.valrozo.trepwin.component.CountTextField;
import jp.co.valrozo.trepwin.component.MultiTextButton;

/**
 * Acts as the ActionListener of its own buttons: every button created in MainPanel, PagePanel and
 * KaiPanel registers this window, so actionPerformed below receives their clicks.
 */
public class PageWin extends BaseWin implements ActionListener {

    /**
     * メインWindowサイズ
     */
    Dimension winD = WinTool.screenD;
    /**
     * Base sizes are for a 640x480 screen. calcSize multiplies each one once in the constructor,
     * so nothing may read them for layout before that call.
     */
    int winWidth = 630;
    int winHeight = 450;
    int panelWidth = 300;
    int panelHeight = 350;
    int pageWidth = 280;
    int pageHeight = 31;
    int fontSize0 = 10;
    int fontSize1 = 12;
    int fontSize2 = 9;
    int fontSize3 = 20;
    int fontSize4 = 14;
    int selBtnWidth = 220;
    int selBtnHeight = 16;
    int btnWidth1 = 92;
    int btnHeight1 = 20;
    int btnWidth2 = 52;
    int btnHeight2 = 18;
    int btnWidth3 = 62;
    int btnHeight3 = 30;
    int siboWidth = 160;
    int siboHeight = 110;
    int scrollHeight = 190;
    int scrollHeight2 = 255;
    int cmbWidth = 80;
    int cmbHeight = 16;
    int chkBoxWidth = 100;
    int chkBoxHeight = 18;
    int kaiWidth = 300;
    int kaiHeight = 160;
    int lblMaxWidth = 268;
    /**
     * Set in the constructor when FT_PAGEKOMOKU is at least 1. The label text then changes, the
     * button list gets the taller scrollHeight2, and PagePanel leaves out the typed-range panel.
     */
    boolean pageKomoku = false;

    /**
     * Prefix for the PagePanel heading and its clear button. The constructor replaces it before
     * any panel is built, so both texts follow pageKomoku.
     */
    String pageStr = "ページ";

    /**
     * Created in the constructor after calcSize, so their point sizes are already scaled. font3
     * uses the logical "Dialog" font rather than Progress.fontName.
     */
    Font font1;
    Font font2;
    Font font3;


    /**
     * 練習範囲選択用ボタンマネジャ
     */
    ButtonArray ba;

    /**
     * スクロールパネル
     */
    JScrollPane sp;

    /**
     * 練習範囲のコード
     */
    byte[][] codes;

    /**
     * SubLog (ログデータ)
     */
    SubLog sublog;

    /**
     * Page-number ranges as {first, last} pairs. checkInput resets the array to null on each
     * successful run and refills it, and makeDoc hands it to each PageRange. It stays null when
     * the buttons are used and getSelectedRange returns null.
     */
    int[][] pages = null;

    /**
     * Must exist before MainPanel is built, because KaiPanel calls setKaisu on it while it is
     * being constructed.
     */
    KaisuSitei kaisuSitei;

    /**
     * Log key under which answerOption reads the answer-display choice. savePageInput writes the
     * same text as a literal.
     */
    static final String KAITOU = "kaitou";

    /**
     * 空ボーダ
     */
    EmptyBorder emptyborder;


    /**
     * btnClear resets the typed ranges and the page list. btnClear2 resets only the round
     * checkboxes.
     */
    JButton btnClear;
    JButton btnClear2;

    /**
     * Nine buttons. index / 3 picks the group (display, print, settings then print) and index % 3
     * picks problem, answer or both. btnFuncClicked relies on this order.
     */
    JButton[] btnFunc;

    /**
     * 終了ボタン
     */
    JButton btnEsc;

    /**
     * HELPボタン
     */
    JButton btnHlp;

    /**
     * メニューボタン
     */
    JButton btnMenu;

    /**
     * 教材選択ボタン
     */
    JButton btnKyou;

    /**
     * 類題ボタン
     */
    JButton btnRui;

    /**
     * 要点ボタン
     */
    JButton btnYou;

    /**
     * 番号選択ボタン
     */
    JButton btnBan;

    /**
     * ct1–ct2 hold the upper range and ct3–ct4 the lower range. InputPanel always creates them,
     * even when pageKomoku keeps the panel off screen, so savePageInput and checkInput can read
     * them.
     */
    CountTextField ct1;
    CountTextField ct2;
    CountTextField ct3;
    CountTextField ct4;

    /**
     * Each combo stays null when the "" record lists no values for its group. Item 0 means "all",
     * which makeDoc treats as no filter, and item k maps back to the (k-1)th entry of the same
     * listFieldIndex result.
     */
    JComboBox cmbNanido;
    JComboBox cmbKeishiki;
    JComboBox cmbNaiyou;

    /**
     * 解答/解説の選択チェックボタン
     */
    JCheckBox chkKaitou;
    /**
     * Null when answerOption builds no panel. Otherwise it shares a ButtonGroup with chkKaitou, so
     * exactly one of the two is selected.
     */
    JCheckBox chkKaisetsu;

    /**
     * 入力指定ページ配列
     */
    boolean[] nyuryokuPage;

    /**
     * Returns WIN_PAGE only when field 4 of the "" record is non-empty and at least one round code
     * exists; otherwise 0.
     */
    public static int nextWin() {

        DataRecord record = DataRecord.getRecord("");
        String page = record.getString(FieldTag.FT_PGSITEI);
        if (page != null && page.length() != 0) {
            byte[][] kaicodes = TrepRecord.getKaiTitleCodes();
            if (kaicodes.length == 0) {
                return 0;
            }
            return Progress.WIN_PAGE;
        }
        return 0;
    }


    /**
     * コンストラクタ
     */
    public PageWin() {

        super(Progress.subjectTitle);

        // May be null when nothing is logged. InputPanel, KaisuSitei and SelectPanel each check
        // for null before restoring from it.
        sublog = TrepLog.getSubLog();

        // ページ選択用コードを取得
        codes = TrepRecord.getPageTitleCodes();

        // パラメータによりレイアウト決定
        DataRecord dr = DataRecord.getRecord("");
        // Any value of 1 or more switches to the alternate layout. 0 or a missing value keeps the
        // page layout.
        pageKomoku = dr.getInt(FieldTag.FT_PAGEKOMOKU) >= 1;
        if (pageKomoku) {
            pageStr = "項目";
            // Replaced before calcSize runs, so the taller height is scaled as well. Assigning it
            // after calcSize would leave it at the unscaled 255.
            scrollHeight = scrollHeight2;
        }

        // Scaling must come before the fonts and panels below, which read the scaled fields. A
        // second call would scale everything again.
        calcSize();
        setSize(winD);

        font1 = new Font(Progress.fontName, Font.PLAIN, fontSize1);
        font2 = new Font(Progress.fontName, Font.PLAIN, fontSize2);
        font3 = new Font("Dialog", Font.PLAIN, fontSize3);

        emptyborder = new EmptyBorder(1, 1, 1, 1);

        // Function keys are caught on the frame. Enter is bound separately on the root pane, so it
        // works whichever child has focus.
        addKeyListener(new FuncListener(this));
        setEnterAction();

        kaisuSitei = new KaisuSitei();

        // MainPanel creates every button and field used by the handlers. Until it returns,
        // btnFunc, ba, sp and ct1–ct4 are still null.
        mainPanel = new MainPanel(this);
        CenteringPanel cp = new CenteringPanel(mainPanel);

        KidouWin.setBackColor(cp);
        getContentPane().add(cp);
        WinTool.setWindowMonitor(this);
        setResizable(false);
        setVisible(true);

    }

    /**
     * Uses the smaller of the two screen ratios so the layout fits both ways. At 1024x768 both
     * ratios are 1.6, so winWidth becomes 1008 and fontSize2 becomes 14 (14.4 truncated). At
     * 800x480 the ratios are 1.25 and 1.0, so extend is 1.0 and nothing changes.
     */
    void calcSize() {
        double extendX = winD.width / 640.0;
        double extendY = winD.height / 480.0;
        double extend = Math.min(extendX, extendY);

        winWidth = (int) (winWidth * extend);
        winHeight = (int) (winHeight * extend);
        panelWidth = (int) (panelWidth * extend);
        panelHeight = (int) (panelHeight * extend);
        pageWidth = (int) (pageWidth * extend);
        pageHeight = (int) (pageHeight * extend);
        fontSize0 = (int) (fontSize0 * extend);
        fontSize1 = (int) (fontSize1 * extend);
        fontSize2 = (int) (fontSize2 * extend);
        fontSize3 = (int) (fontSize3 * extend);
        fontSize4 = (int) (fontSize4 * extend);
        selBtnWidth = (int) (selBtnWidth * extend);
        selBtnHeight = (int) (selBtnHeight * extend);
        btnWidth1 = (int) (btnWidth1 * extend);
        btnHeight1 = (int) (btnHeight1 * extend);
        btnWidth2 = (int) (btnWidth2 * extend);
        btnHeight2 = (int) (btnHeight2 * extend);
        btnWidth3 = (int) (btnWidth3 * extend);
        btnHeight3 = (int) (btnHeight3 * extend);
        siboWidth = (int) (siboWidth * extend);
        siboHeight = (int) (siboHeight * extend);
        scrollHeight = (int) (scrollHeight * extend);
        cmbWidth = (int) (cmbWidth * extend);
        cmbHeight = (int) (cmbHeight * extend);
        chkBoxWidth = (int) (chkBoxWidth * extend);
        chkBoxHeight = (int) (chkBoxHeight * extend);
        kaiWidth = (int) (kaiWidth * extend);
        kaiHeight = (int) (kaiHeight * extend);
        lblMaxWidth = (int) (lblMaxWidth * extend);
    }

    class BtnListener implements ActionListener {

        /**
         * Dispatches by object identity like actionPerformed below, but only for the end,
         * material-selection, menu, clear and function buttons.
         */
        public void actionPerformed(ActionEvent ae) {
            Object src = ae.getSource();
            if (src == null) {
                return;
            }

            if (src == btnEsc) {
                //ルートフレームの終了ボタン処理
                btnEscClicked();
            } else if (src == btnKyou) {
                //「教材選択」処理
                btnKyouClicked();
            } else if (src == btnMenu) {
                //「メニュー」処理
                btnMenuClicked();
            } else if (src == btnClear) {
                //「クリア」処理
                btnClearClicked();
            } else {
                // A source that matches none of the named buttons is looked up in btnFunc. If it
                // is not there either, the event is ignored.
                for (int i = 0; i < btnFunc.length; i++) {
                    if (src == btnFunc[i]) {
                        btnFuncClicked(i);
                        break;
                    }
                }
            }

        }
    }

    /**
     * Maps Escape, F1 and F5–F8 onto the same handlers as the buttons. btnRuiClicked,
     * btnYouClicked and btnBanClicked check isEnabled themselves, so the keys do nothing while
     * those buttons are disabled.
     */
    static class FuncListener extends KeyAdapter {

        private final PageWin pageWin;

        FuncListener(PageWin pageWin) {
            this.pageWin = pageWin;
        }

        @Override
        public void keyPressed(KeyEvent event) {
            int keycode = event.getKeyCode();
            if (keycode == KeyEvent.VK_ESCAPE) {
                pageWin.btnEscClicked();
            } else if (keycode == KeyEvent.VK_F1) {
                pageWin.btnHlpClicked();
            } else if (keycode == KeyEvent.VK_F5) {
                pageWin.btnRuiClicked();
            } else if (keycode == KeyEvent.VK_F6) {
                pageWin.btnYouClicked();
            } else if (keycode == KeyEvent.VK_F7) {
                pageWin.btnBanClicked();
            } else if (keycode == KeyEvent.VK_F8) {
                pageWin.btnKyouClicked();
            }
        }
    }

    /**
     * Enterキーで最初のファンクションボタン（表示・問題）と同じ処理を行う
     */
    void setEnterAction() {

        // Enter takes the same path as function button 0, so it validates the input and opens the
        // display in mode 0.
        ActionListener enterAction = new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                btnFuncClicked(0);
            }
        };

        // WHEN_IN_FOCUSED_WINDOW fires the action even when focus is on a text field or button
        // inside the window.
        getRootPane().registerKeyboardAction(enterAction,
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * Compares the source by reference against each stored button. A button added later must get
     * its own branch or a slot in btnFunc, or its clicks are dropped.
     */
    public void actionPerformed(ActionEvent ae) {
        Object src = ae.getSource();
        if (src == null) {
            return;
        }

        if (src == btnEsc) {
            //ルートフレームの終了ボタン処理
            btnEscClicked();
        } else if (src == btnHlp) {
            //HELPボタン処理
            btnHlpClicked();
        } else if (src == btnKyou) {
            //「教材選択」処理
            btnKyouClicked();
        } else if (src == btnMenu) {
            //「メニュー」処理
            btnMenuClicked();
        } else if (src == btnClear) {
            //「クリア」処理
            btnClearClicked();
        } else if (src == btnClear2) {
            //「クリア」処理
            btnClear2Clicked();
        } else if (src == btnRui) {
            //類題ボタン処理
            btnRuiClicked();
        } else if (src == btnYou) {
            // 要点ボタン処理
            btnYouClicked();
        } else if (src == btnBan) {
            //問題番号選択ボタン処理
            btnBanClicked();
        } else {
            // Index i passes straight to btnFuncClicked, so the position in btnFunc decides the
            // display or print mode.
            for (int i = 0; i < btnFunc.length; i++) {
                if (src == btnFunc[i]) {
                    btnFuncClicked(i);
                    break;
                }
            }
        }

    }

    /**
     * ページ入力パネル
     */
    static class InputPanel extends JPanel {

        private final PageWin pageWin;

        InputPanel(PageWin pageWin) {
            this.pageWin = pageWin;
            // Two rows of two cells: row 0 holds the upper range (ct1 to ct2) and row 1 the lower
            // range (ct3 to ct4). Left cells are right-aligned so the "～" separator sits next to
            // the right field.
            setLayout(new GridLayout(2, 2));

            Font font0 = new Font(Progress.fontName, Font.PLAIN, pageWin.fontSize0);

            pageWin.ct1 = new CountTextField(3);
            pageWin.ct1.setFont(font0);
            JPanel p = new JPanel();
            p.setLayout(new FlowLayout(FlowLayout.RIGHT));
            p.add(pageWin.ct1.getComponent());
            JLabel lbl = new JLabel("ページ    ～");
            lbl.setFont(font0);
            p.add(lbl);
            add(p);

            pageWin.ct2 = new CountTextField(3);
            pageWin.ct2.setFont(font0);
            p = new JPanel();
            p.add(pageWin.ct2.getComponent());
            lbl = new JLabel("ページ");
            lbl.setFont(font0);
            p.add(lbl);
            add(p);

            pageWin.ct3 = new CountTextField(3);
            pageWin.ct3.setFont(font0);
            p = new JPanel();
            p.setLayout(new FlowLayout(FlowLayout.RIGHT));
            p.add(pageWin.ct3.getComponent());
            lbl = new JLabel("ページ    ～");
            lbl.setFont(font0);
            p.add(lbl);
            add(p);

            pageWin.ct4 = new CountTextField(3);
            pageWin.ct4.setFont(font0);
            p = new JPanel();
            p.add(pageWin.ct4.getComponent());
            lbl = new JLabel("ページ");
            lbl.setFont(font0);
            p.add(lbl);
            add(p);

            // Links each left field with the right field of the same row, and each right field
            // with its left partner.
            pageWin.ct1.setMoreCounter(pageWin.ct2);
            pageWin.ct2.setLessCounter(pageWin.ct1);
            pageWin.ct3.setMoreCounter(pageWin.ct4);
            pageWin.ct4.setLessCounter(pageWin.ct3);

            TitledBorder border = new TitledBorder(pageWin.emptyborder, "入力指定", TitledBorder.LEADING, TitledBorder.TOP, pageWin.font1);
            setBorder(border);

            // Restores the four texts in the same order that savePageInput writes them into
            // pageInput.
            if (pageWin.sublog != null) {
                pageWin.ct1.setText(pageWin.sublog.pageInput[0]);
                pageWin.ct2.setText(pageWin.sublog.pageInput[1]);
                pageWin.ct3.setText(pageWin.sublog.pageInput[2]);
                pageWin.ct4.setText(pageWin.sublog.pageInput[3]);
            }
        }
    }

    /**
     * Called before every switch to another window. It reads live component state, so it must run
     * before dispose, and it creates the SubLog when none was logged.
     */
    void savePageInput() {

        if (sublog == null) {
            sublog = new SubLog();
        }
        sublog.pageInput[0] = ct1.getText();
        sublog.pageInput[1] = ct2.getText();
        sublog.pageInput[2] = ct3.getText();
        sublog.pageInput[3] = ct4.getText();

        // Stores the index of the list button at the top of the visible area. SelectPanel later
        // scrolls back to index * selBtnHeight, so if the third button was at the top, the index
        // is 2 and the position restored is 2 * selBtnHeight.
        sublog.topPageButton = ba.getButtonIndexAt(sp.getViewport().getViewPosition());

        TrepLog.setLog(Progress.subjectTitle, sublog);

        // When the answer panel was not built, nothing is written, so any earlier "kaitou" entry
        // stays unchanged.
        if (chkKaitou != null) {
            if (chkKaitou.isSelected()) {
                TrepLog.setLog("kaitou", "yes");
            } else {
                TrepLog.setLog("kaitou", "no");
            }
        }
        // Runs after sublog has been made non-null above, so the round checkbox states are always
        // stored here.
        kaisuSitei.save();

        // One ButtonLog per page code, keyed by the code as a String and created on first use. If
        // the last checkInput matched typed ranges, their matches are stored as the selection
        // instead of the list state, so the list shows the typed pages as selected next time.
        for (int i = 0; i < codes.length; i++) {

            ButtonLog btnLog = (ButtonLog) TrepLog.getLog(new String(codes[i]));
            if (btnLog == null) {
                btnLog = new ButtonLog();
                TrepLog.setLog(new String(codes[i]), btnLog);
            }
            if (nyuryokuPage != null) {
                btnLog.selected = nyuryokuPage[i];
            } else {
                btnLog.selected = ba.isSelected(i);
            }
        }
    }

    /**
     * 試験回数の選択
     */
    class KaisuSitei implements ActionListener {

        /**
         * Round codes and their titles are parallel to the checkboxes: checkbox i belongs to
         * kcodes[i].
         */
        private byte[][] kcodes;
        private String[] kaiTitle;
        private JCheckBox[] chkKaisu;
        /**
         * Number of checked boxes. It is kept by hand because setSelected fires no action event;
         * checkInput refuses to continue while it is 0.
         */
        private int chkKaisuCount;

        KaisuSitei() {
            kcodes = TrepRecord.getKaiTitleCodes();
            kaiTitle = new String[kcodes.length];
            for (int i = 0; i < kcodes.length; i++) {
                DataRecord record = DataRecord.getRecord(kcodes[i]);
                kaiTitle[i] = record.getString(FieldTag.FT_TITLE);
            }
            // No more than six checkboxes are made. Rounds after the sixth are never shown and can
            // never be chosen.
            chkKaisu = new JCheckBox[Math.min(kaiTitle.length, 6)];
            boolean[] chked = null;
            if (sublog != null) {
                chked = sublog.kaiChked;
            }
            // Restored checks are counted directly, because selecting a box in code does not reach
            // actionPerformed.
            for (int i = 0; i < kaiTitle.length && i < 6; i++) {
                chkKaisu[i] = new JCheckBox();
                chkKaisu[i].addActionListener(this);
                if (chked != null && chked[i]) {
                    chkKaisu[i].setSelected(true);
                    chkKaisuCount++;
                }
            }
        }

        /**
         * Recounts every box on each user toggle instead of adding or subtracting, so the count
         * cannot drift from the real state.
         */
        public void actionPerformed(ActionEvent ae) {
            chkKaisuCount = 0;
            for (int i = 0; i < chkKaisu.length; i++) {
                if (chkKaisu[i].isSelected()) {
                    chkKaisuCount++;
                }
            }
        }

        /**
         * Adds one row per checkbox to the given panel. Each label is widened to lblMaxWidth so
         * all rows line up whatever the title length.
         */
        void setKaisu(JPanel panel) {
            FlowLayout layout = new FlowLayout(FlowLayout.LEFT, 5, 0);
            Font font = new Font(Progress.fontName, Font.PLAIN, fontSize4);
            for (int i = 0; i < kaiTitle.length && i < 6; i++) {
                JPanel p = new JPanel();
                p.setLayout(layout);
                p.add(chkKaisu[i]);
                JLabel lbl = new JLabel(kaiTitle[i]);
                lbl.setFont(font);
                Dimension d = lbl.getPreferredSize();
                d.width = lblMaxWidth;
                lbl.setPreferredSize(d);
                p.add(lbl);
                panel.add(p);
            }
        }

        /**
         * Builds a new flag array the same length as chkKaisu and stores it only when a SubLog
         * exists; savePageInput makes sure one does.
         */
        void save() {
            if (chkKaisu != null) {
                boolean[] chked = new boolean[chkKaisu.length];
                for (int i = 0; i < chkKaisu.length; i++) {
                    if (chkKaisu[i].isSelected()) {
                        chked[i] = true;
                    }
                }
                if (sublog != null) {
                    sublog.kaiChked = chked;
                }
            }

        }

        /**
         * Resets the count explicitly, because setSelected(false) does not trigger
         * actionPerformed.
         */
        void clear() {
            if (chkKaisu != null) {
                for (int i = 0; i < chkKaisu.length; i++) {
                    chkKaisu[i].setSelected(false);
                }
            }
            chkKaisuCount = 0;
        }

        int getChkedCount() {
            return chkKaisuCount;
        }

        /**
         * Returns the codes of the checked rounds in checkbox order. makeDoc builds one header and
         * problem list per entry.
         */
        byte[][] getKaiCode() {
            Vector v = new Vector();
            for (int i = 0; i < chkKaisu.length; i++) {
                if (chkKaisu[i].isSelected()) {
                    v.add(kcodes[i]);
                }
            }
            byte[][] c = new byte[v.size()][];
            v.toArray(c);
            return c;
        }
    }

    /**
     * 選択ボタンパネル
     */
    static class SelectPanel extends JPanel {

        private final PageWin pageWin;

        SelectPanel(PageWin pageWin) {
            this.pageWin = pageWin;
            // Text widths are measured with this monospaced font. The titles themselves are drawn
            // as icons by getTitleIcon.
            Font pfont = new Font("DialogInput", Font.PLAIN, pageWin.fontSize1);
            FontMetrics metrics = getFontMetrics(pfont);

            pageWin.ba = new ButtonArray(pageWin.selBtnWidth, pageWin.selBtnHeight, pfont);
            pageWin.ba.setDefaultColor(Color.white);
            // Space for text inside one button. Any title wider than this makes all the icons
            // smaller.
            int btnAvailableWidth = pageWin.ba.getTextAvailableWidth();
            pageWin.ba.setHorizontalAlignment(SwingConstants.LEFT);

            // Starts at fontSize1 and only ever decreases, so every button uses the size the
            // widest title needs and the list stays uniform.
            int iconSize = pageWin.fontSize1;
            String tangen = null;
            String space = null;
            String[] titles = new String[pageWin.codes.length];
            for (int i = 0; i < pageWin.codes.length; i++) {
                DataRecord record = DataRecord.getRecord(pageWin.codes[i]);

                // A code with the same FT_TANGENM as the one before it has that title replaced by
                // blank padding, so a repeated group name is shown only on its first row. An empty
                // name is never blanked.
                String title = record.getString(FieldTag.FT_TANGENM);
                if (tangen == null || tangen.length() <= 0
                        || !tangen.equals(title)) {
                    tangen = new String(title);
                    int length = tangen.length();
                    char[] spc = new char[length];
                    // Half-width space for Basic Latin characters and full-width space for all
                    // others, so the padding roughly matches the width of the hidden name. For
                    // "Ch1" followed by one kana character, the padding is three half-width spaces
                    // and one full-width space.
                    for (int j = 0; j < length; j++) {
                        if (Character.UnicodeBlock.of(tangen.charAt(j))
                                == Character.UnicodeBlock.BASIC_LATIN) {
                            spc[j] = ' ';
                        } else {
                            spc[j] = '　';
                        }
                    }
                    space = new String(spc);
                } else {
                    title = space;
                }
                // The button text is the group name or its padding, two spaces, then the FT_PRINTG
                // value.
                titles[i] = title + "  " + record.getString(FieldTag.FT_PRINTG);
                int stringWidth = metrics.stringWidth(titles[i]);
                if (stringWidth > btnAvailableWidth) {
                    // Scales the size in proportion to the overflow. With fontSize1 12, 200 pixels
                    // available and a text width of 300, the new size is 12 * 200 / 300 = 8, using
                    // integer division.
                    int fontSizeNew = pageWin.fontSize1 * btnAvailableWidth / stringWidth;
                    if (iconSize > fontSizeNew) {
                        iconSize = fontSizeNew;
                    }
                }
            }
            // Buttons are added in code order, so button i always belongs to codes[i]. ButtonLog
            // entries written by savePageInput restore their selection.
            for (int i = 0; i < titles.length; i++) {
                pageWin.ba.add(pageWin.getTitleIcon(titles[i], "ＭＳ ゴシック", iconSize));
                ButtonLog blog = (ButtonLog) TrepLog.getLog(new String(pageWin.codes[i]));
                if (blog != null) {
                    if (blog.selected) {
                        pageWin.ba.setSelected(i, true);
                    }
                }
            }
            // Colours are updated once, after every restored selection has been set.
            pageWin.ba.updateButtonColor();

            pageWin.sp = new JScrollPane(pageWin.ba);
            pageWin.sp.getViewport().setPreferredSize(
                    new Dimension(pageWin.selBtnWidth, pageWin.scrollHeight));

            add(pageWin.sp);
            // Scrolls back to the button that was at the top when savePageInput last ran.
            if (pageWin.sublog != null) {
                pageWin.sp.getViewport().setViewPosition(
                        new Point(0, pageWin.selBtnHeight * pageWin.sublog.topPageButton));
            }

            TitledBorder border = new TitledBorder(pageWin.emptyborder, "選択指定", TitledBorder.LEADING, TitledBorder.TOP, pageWin.font1);
            setBorder(border);
        }
    }

    /**
     * 絞り込みパネル
     *
     * @return
     */
    Component siborikomi() {

        // Builds up to three combo rows, one for each group the "" record lists, each headed by an
        // "all" item. It returns null when no group has values, so KaiPanel can leave the box out.
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        JLabel lbl = new JLabel("絞り込み");
        lbl.setFont(font1);
        JPanel p;
        p = new JPanel();
        p.add(lbl);
        panel.add(p);

        Dimension cmbSize = new Dimension(cmbWidth, cmbHeight);

        //絞り込みの要項
        String[] nanido = null;
        String[] keishiki = null;
        String[] naiyou = null;
        DataRecord record = DataRecord.getRecord("");
        // The same listFieldIndex lists are fetched again in makeDoc. The selected combo index
        // minus 1 indexes that list, so the item order here must match.
        int[] findex = record.listFieldIndex(FieldTag.FT_NANIDOG);
        if (findex != null && findex.length > 0) {
            nanido = new String[findex.length];
            for (int i = 0; i < nanido.length; i++) {
                nanido[i] = record.getStringIndexed(FieldTag.FT_NANIDOG, findex[i]);
            }
        }
        if (nanido != null) {
            p = new JPanel();
            lbl = new JLabel("難易度  ");
            lbl.setFont(font2);
            p.add(lbl);
            cmbNanido = new JComboBox();
            cmbNanido.setFont(font2);
            cmbNanido.setPreferredSize(cmbSize);
            cmbNanido.addItem("全て");
            for (int i = 0; i < nanido.length; i++) {
                cmbNanido.addItem(nanido[i]);
            }
            p.add(cmbNanido);
            panel.add(p);
        }

        findex = record.listFieldIndex(FieldTag.FT_KEISIKIG);
        if (findex != null && findex.length > 0) {
            keishiki = new String[findex.length];
            for (int i = 0; i < keishiki.length; i++) {
                keishiki[i] = record.getStringIndexed(FieldTag.FT_KEISIKIG, findex[i]);
            }
        }
        if (keishiki != null) {
            p = new JPanel();
            lbl = new JLabel("形式    ");
            lbl.setFont(font2);
            p.add(lbl);
            cmbKeishiki = new JComboBox();
            cmbKeishiki.setFont(font2);
            cmbKeishiki.setPreferredSize(cmbSize);
            cmbKeishiki.addItem("全て");
            for (int i = 0; i < keishiki.length; i++) {
                cmbKeishiki.addItem(keishiki[i]);
            }
            p.add(cmbKeishiki);
            panel.add(p);
        }

        findex = record.listFieldIndex(FieldTag.FT_NAIYOUG);
        if (findex != null && findex.length > 0) {
            naiyou = new String[findex.length];
            for (int i = 0; i < naiyou.length; i++) {
                naiyou[i] = record.getStringIndexed(FieldTag.FT_NAIYOUG, findex[i]);
            }
        }
        if (naiyou != null) {
            p = new JPanel();
            lbl = new JLabel("内容    ");
            lbl.setFont(font2);
            p.add(lbl);
            cmbNaiyou = new JComboBox();
            cmbNaiyou.setFont(font2);
            cmbNaiyou.setPreferredSize(cmbSize);
            cmbNaiyou.addItem("全て");
            for (int i = 0; i < naiyou.length; i++) {
                cmbNaiyou.addItem(naiyou[i]);
            }
            p.add(cmbNaiyou);
            panel.add(p);
        }

        // A null return leaves all three combo fields null, and makeDoc then applies no filter.
        if (nanido == null && keishiki == null && naiyou == null) {
            return null;
        }

        panel.setPreferredSize(new Dimension(siboWidth, siboHeight));
        panel.setBorder(new EtchedBorder());

        return panel;
    }

    /**
     * 解答表示オプション
     *
     * @return
     */
    Component answerOption() {

        // The answer option is offered only when at least one code from getDaimon has an
        // FT_SYOUKAI field. The loop stops at the first such record.
        byte[][] daicode = TrepRecord.getDaimon();
        if (daicode == null || daicode.length == 0) {
            return null;
        }

        int d = 0;
        for (d = 0; d < daicode.length; d++) {
            DataRecord record = DataRecord.getRecord(daicode[d]);
            int[] findex = record.listFieldIndex(FieldTag.FT_SYOUKAI);
            if (findex.length > 0) {
                break;
            }
        }
        // d only reaches the array length when no record had the field, so no panel is built.
        if (d == daicode.length) {
            return null;
        }

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        JLabel lbl = new JLabel("解答表示の方法");
        lbl.setFont(font1);
        JPanel p;
        p = new JPanel();
        p.add(lbl);
        panel.add(p);

        Dimension chkSize = new Dimension(chkBoxWidth, chkBoxHeight);

        p = new JPanel();
        chkKaitou = new JCheckBox("解答のみ");
        chkKaitou.setFont(font1);
        chkKaitou.setPreferredSize(chkSize);
        chkKaitou.setMinimumSize(chkSize);
        p.add(chkKaitou);
        panel.add(p);

        p = new JPanel();
        chkKaisetsu = new JCheckBox("解説付き");
        chkKaisetsu.setFont(font1);
        chkKaisetsu.setPreferredSize(chkSize);
        chkKaisetsu.setMinimumSize(chkSize);
        p.add(chkKaisetsu);
        panel.add(p);

        // Without a logged value, "answer only" is selected. Any logged value other than "yes"
        // selects "with explanation", matching the yes/no that savePageInput writes.
        String kaitou = (String) TrepLog.getLog(KAITOU);
        if (kaitou != null && !kaitou.equals("yes")) {
            chkKaisetsu.setSelected(true);
        } else {
            chkKaitou.setSelected(true);
        }

        ButtonGroup bgroup = new ButtonGroup();
        bgroup.add(chkKaitou);
        bgroup.add(chkKaisetsu);

        panel.setBorder(new EtchedBorder());

        return panel;

    }

    static class PagePanel extends JPanel {

        private final PageWin pageWin;

        PagePanel(PageWin pageWin) {
            this.pageWin = pageWin;
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

            JPanel p = new JPanel();
            // Null layout, so each child is placed by hand. With pageWidth 280 and a label 100
            // pixels wide, the label's x is (280 - 100) / 2 = 90, and the clear button sits flush
            // right at pageWidth - btnWidth3.
            p.setLayout(null);
            p.setPreferredSize(new Dimension(pageWin.pageWidth, pageWin.pageHeight));
            JLabel lbl = new JLabel(pageWin.pageStr + "の選択");
            lbl.setFont(pageWin.font3);
            p.add(lbl);
            Dimension d = lbl.getPreferredSize();
            lbl.setBounds((pageWin.pageWidth - d.width) / 2, (pageWin.pageHeight - d.height) / 2, d.width, d.height);

            pageWin.btnClear = new MultiTextButton(pageWin.pageStr + "\nクリア");
            pageWin.btnClear.addActionListener(pageWin);
            d = new Dimension(pageWin.btnWidth3, pageWin.btnHeight3);
            pageWin.btnClear.setPreferredSize(d);
            pageWin.btnClear.setFont(pageWin.font2);
            p.add(pageWin.btnClear);
            pageWin.btnClear.setBounds(pageWin.pageWidth - d.width, 0, d.width, d.height);
            add(p);

            // Always constructed so that ct1–ct4 exist, even in pageKomoku mode where the panel is
            // not added and the fields stay empty.
            InputPanel ip = new InputPanel(pageWin);

            if (pageWin.pageKomoku == false) {
                p = new JPanel();
                p.add(ip);
                add(p);
            }

            p = new JPanel();
            // Creates ba and sp. MainPanel registers its listener on ba only after this panel has
            // been built.
            p.add(new SelectPanel(pageWin));
            add(p);

            setPreferredSize(new Dimension(pageWin.panelWidth, pageWin.panelHeight));
            setBorder(new EtchedBorder());
        }
    }

    static class KaiPanel extends JPanel {

        private final PageWin pageWin;

        KaiPanel(PageWin pageWin) {
            this.pageWin = pageWin;
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

            JPanel p = new JPanel();
            JLabel lbl = new JLabel("回数・内容の選択");
            lbl.setFont(pageWin.font3);
            p.add(lbl);
            p.add(Box.createHorizontalStrut(pageWin.btnWidth3 / 3));
            pageWin.btnClear2 = new MultiTextButton("回数・内容\nクリア");
            pageWin.btnClear2.addActionListener(pageWin);
            Dimension d = new Dimension(pageWin.btnWidth3, pageWin.btnHeight3);
            pageWin.btnClear2.setPreferredSize(d);
            pageWin.btnClear2.setFont(pageWin.font2);
            p.add(pageWin.btnClear2);
            add(p);

            JPanel kp = new JPanel();
            kp.setPreferredSize(new Dimension(pageWin.kaiWidth, pageWin.kaiHeight));
            kp.setLayout(new BoxLayout(kp, BoxLayout.Y_AXIS));
            pageWin.kaisuSitei.setKaisu(kp);
            p = new JPanel();
            p.add(kp);
            add(p);

            // When only one of the two boxes exists, it is left-aligned with a 10-pixel gap. When
            // both exist, the default centred FlowLayout is used. When neither exists, a strut of
            // siboHeight keeps the panel height unchanged.
            Component ans = pageWin.answerOption();
            Component sibo = pageWin.siborikomi();
            p = new JPanel();
            if (ans == null || sibo == null) {
                p.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 0));
            }
            if (ans != null) {
                p.add(ans);
            }

            if (sibo != null) {
                p.add(sibo);
            }
            if (ans != null || sibo != null) {
                add(p);
            } else {
                add(Box.createVerticalStrut(pageWin.siboHeight));
            }

            setPreferredSize(new Dimension(pageWin.panelWidth, pageWin.panelHeight));
            setBorder(new EtchedBorder());

        }
    }

    /**
     * Lays out a grid: row 0 holds the two selection panels, three columns each; row 1 holds three
     * function groups, two columns each; row 2 holds six navigation buttons, one column each. It
     * also clears the typed ranges when a list button is selected.
     */
    static class MainPanel extends JPanel implements ButtonArray.ButtonListener {

        private final PageWin pageWin;

        static class FuncPanel extends JPanel {

            private final MainPanel mainPanel;

            /**
             * Adds btn[pos] to btn[pos + 2] and gives the group a coloured background and a
             * centred title.
             */
            FuncPanel(MainPanel mainPanel, String title, JButton[] btn, int pos, Color col) {

                this.mainPanel = mainPanel;
                Font font4 = new Font(Progress.fontName, Font.PLAIN, mainPanel.pageWin.fontSize4);
                for (int i = pos; i < pos + 3; i++) {
                    add(btn[i]);
                }
                setBackground(col);
                setName("nobeige");
                TitledBorder border =
                        new TitledBorder(mainPanel.pageWin.emptyborder, title, TitledBorder.CENTER, TitledBorder.BELOW_TOP, font4);
                setBorder(border);
            }
        }

        MainPanel(final PageWin pageWin) {

            this.pageWin = pageWin;
            GridBagLayout gb = new GridBagLayout();
            GridBagConstraints gc = new GridBagConstraints();
            setLayout(gb);
            gc.weighty = 1.0;
            gc.weightx = 1.0;

            PagePanel pp = new PagePanel(pageWin);
            gc.gridx = 0;
            gc.gridy = 0;
            gc.gridwidth = 3;
            gc.gridheight = 1;
            gb.setConstraints(pp, gc);
            add(pp);

            KaiPanel kp = new KaiPanel(pageWin);
            gc.gridx = 3;
            gc.gridy = 0;
            gc.gridwidth = 3;
            gc.gridheight = 1;
            gb.setConstraints(kp, gc);
            add(kp);

            Dimension btnD2 = new Dimension(pageWin.btnWidth2, pageWin.btnHeight2);
            String[] bname = new String[]{"問題", "解答", "両方", "問題", "解答", "両方", "問題", "解答", "両方"};
            String[] title = new String[]{"表示", "印刷", "設定⇒印刷"};
            Color[] pColor = new Color[]{TColor.LBLUE, TColor.LPINK, TColor.LGREEN};

            pageWin.btnFunc = new JButton[bname.length];

            for (int i = 0; i < bname.length; i++) {
                pageWin.btnFunc[i] = new JButton(bname[i]);
                pageWin.btnFunc[i].setPreferredSize(btnD2);
                pageWin.btnFunc[i].setFont(pageWin.font2);
                pageWin.btnFunc[i].addActionListener(pageWin);

                // A group's panel is built once its third button exists. At i = 5, j is 1, so the
                // print group takes buttons 3 to 5 and is placed at gridx 2.
                if (i % 3 == 2) {
                    int j = i / 3;

                    FuncPanel fp = new FuncPanel(this, title[j], pageWin.btnFunc, i - 2, pColor[j]);

                    gc.gridx = 2 * j;
                    gc.gridy = 1;
                    gc.gridwidth = 2;
                    gc.gridheight = 1;
                    gb.setConstraints(fp, gc);
                    add(fp);
                }
            }

            Dimension btnD = new Dimension(pageWin.btnWidth1, pageWin.btnHeight1);
            pageWin.btnHlp = new JButton("HELP／F1");
            pageWin.btnHlp.setPreferredSize(btnD);
            pageWin.btnHlp.setFont(pageWin.font2);
            pageWin.btnHlp.addActionListener(pageWin);
            gc.gridx = 0;
            gc.gridy = 2;
            gc.gridwidth = 1;
            gc.gridheight = 1;
            gb.setConstraints(pageWin.btnHlp, gc);
            add(pageWin.btnHlp);

            pageWin.btnRui = new JButton("類題／F5");
            // A disabled button also blocks its F-key, because its handler checks isEnabled.
            if (!Progress.ruiExist) {
                pageWin.btnRui.setEnabled(false);
            }
            pageWin.btnRui.setPreferredSize(btnD);
            pageWin.btnRui.setFont(pageWin.font2);
            pageWin.btnRui.addActionListener(pageWin);
            gc.gridx = 1;
            gc.gridy = 2;
            gc.gridwidth = 1;
            gc.gridheight = 1;
            gb.setConstraints(pageWin.btnRui, gc);
            add(pageWin.btnRui);

            // The label comes from Progress.youName when it is set. Otherwise the default label is
            // shown and the button is disabled.
            if (Progress.youName != null) {
                pageWin.btnYou = new JButton(Progress.youName + "／F6");
            } else {
                pageWin.btnYou = new JButton("要点／F6");
                pageWin.btnYou.setEnabled(false);
            }
            pageWin.btnYou.setPreferredSize(btnD);
            pageWin.btnYou.setFont(pageWin.font2);
            pageWin.btnYou.addActionListener(pageWin);
            gc.gridx = 2;
            gc.gridy = 2;
            gc.gridwidth = 1;
            gc.gridheight = 1;
            gb.setConstraints(pageWin.btnYou, gc);
            add(pageWin.btnYou);

            pageWin.btnBan = new JButton("番号／F7");
            if (!Progress.banExist) {
                pageWin.btnBan.setEnabled(false);
            }
            pageWin.btnBan.setPreferredSize(btnD);
            pageWin.btnBan.setFont(pageWin.font2);
            pageWin.btnBan.addActionListener(pageWin);
            gc.gridx = 3;
            gc.gridy = 2;
            gc.gridwidth = 1;
            gc.gridheight = 1;
            gb.setConstraints(pageWin.btnBan, gc);
            add(pageWin.btnBan);

            pageWin.btnKyou = new JButton("教材選択/F8");
            pageWin.btnKyou.setPreferredSize(btnD);
            pageWin.btnKyou.setFont(pageWin.font2);
            pageWin.btnKyou.addActionListener(pageWin);
            gc.gridx = 4;
            gc.gridy = 2;
            gc.gridwidth = 1;
            gc.gridheight = 1;
            gb.setConstraints(pageWin.btnKyou, gc);
            add(pageWin.btnKyou);

            pageWin.btnEsc = new JButton("終了／ESC");
            pageWin.btnEsc.setPreferredSize(btnD);
            pageWin.btnEsc.setFont(pageWin.font2);
            pageWin.btnEsc.addActionListener(pageWin);
            gc.gridx = 5;
            gc.gridy = 2;
            gc.gridwidth = 1;
            gc.gridheight = 1;
            gb.setConstraints(pageWin.btnEsc, gc);
            add(pageWin.btnEsc);

            setPreferredSize(new Dimension(pageWin.winWidth, pageWin.winHeight));

            // Registered last, because ba exists only after PagePanel has built its SelectPanel.
            pageWin.ba.addButtonListener(this);
        }

        /**
         * Selecting a list button empties all four range fields. Typed ranges would otherwise win
         * over the list in checkInput, so this returns control to the button selection.
         */
        public void buttonClicked(int index, boolean selected) {
            if (selected) {
                pageWin.ct1.setText(null);
                pageWin.ct2.setText(null);
                pageWin.ct3.setText(null);
                pageWin.ct4.setText(null);
            }
        }
    }

    /**
     * Returns the chosen page codes, or null after showing a message. It also fills pages and,
     * when typed ranges match, nyuryokuPage.
     */
    byte[][] checkInput() {

        // 試験回数チェック
        if (kaisuSitei.getChkedCount() == 0) {
            // At least one round must be checked, because makeDoc builds one section per checked
            // round.
            JOptionPane.showMessageDialog(this, "試験回数を指定して下さい。");
            return null;
        }

        boolean[] inputValid = new boolean[2];
        int btmRightPage = 0, btmLeftPage = 0;
        int topRightPage = 0, topLeftPage = 0;
        // Cleared on every call, so a selection made with the buttons is not stored over by stale
        // typed matches.
        nyuryokuPage = null;

        // A blank or non-numeric left field throws, and the row is then ignored without a message.
        // A blank right field makes a single page, so "12" and "" give 12 to 12. A non-numeric
        // right field also drops the row. "15" and "10" shows the range error and returns null.
        try {			// 上段のページ指定入力
            topLeftPage = Integer.parseInt(ct1.getText());
            if (ct2.getText().length() == 0) {
                topRightPage = topLeftPage;
            } else {
                topRightPage = Integer.parseInt(ct2.getText());
            }
            if (topLeftPage > topRightPage) {
                JOptionPane.showMessageDialog(
                        this,
                        "ページの指定範囲が不正です。");
                return null;
            }
            inputValid[0] = true;
        } catch (NumberFormatException ex) {
        }

        try {			// 下段のページ指定入力
            btmLeftPage = Integer.parseInt(ct3.getText());
            if (ct4.getText().length() == 0) {
                btmRightPage = btmLeftPage;
            } else {
                btmRightPage = Integer.parseInt(ct4.getText());
            }
            if (btmLeftPage > btmRightPage) {
                JOptionPane.showMessageDialog(
                        this,
                        "ページの指定範囲が不正です。");
                return null;
            }
            inputValid[1] = true;
        } catch (NumberFormatException ex) {
        }

        // 対象ページのコードをセット
        Vector v = new Vector();
        // When neither row is valid, the selected list buttons decide. Otherwise the list is
        // ignored and each code is tested against the typed ranges.
        for (int i = 0; i < codes.length; i++) {
            if ((inputValid[0] == false) && (inputValid[1] == false)) {
                if (ba.isSelected(i)) {
                    v.add(codes[i]);
                }
            } else {
                // The page number is the three bytes at offsets 2 to 4 of the code, parsed as
                // decimal, so bytes "012" give page 12. A range whose left value is 0 or less
                // matches nothing, and a page inside both ranges is added once.
                byte[] b = new byte[3];
                b[0] = codes[i][2];
                b[1] = codes[i][3];
                b[2] = codes[i][4];
                String s = new String(b);
                int page = Integer.parseInt(s);
                if (topLeftPage > 0
                        && page >= topLeftPage
                        && page <= topRightPage) {
                    if (nyuryokuPage == null) {
                        nyuryokuPage = new boolean[codes.length];
                    }
                    nyuryokuPage[i] = true;
                    v.add(codes[i]);
                } else if (btmLeftPage > 0
                        && page >= btmLeftPage
                        && page <= btmRightPage) {
                    if (nyuryokuPage == null) {
                        nyuryokuPage = new boolean[codes.length];
                    }
                    nyuryokuPage[i] = true;
                    v.add(codes[i]);
                }
            }
        }

        // The message tells apart "nothing entered or selected" and "ranges entered but no page
        // matched".
        if (v.size() == 0) {
            if ((inputValid[0] == false) && (inputValid[1] == false)) {
                JOptionPane.showMessageDialog(this, "ページを入力またはボタンを選択して下さい");
            } else {
                JOptionPane.showMessageDialog(
                        this,
                        "入力したページ範囲に問題がありません。");
            }
            return null;
        }

        // When both rows are valid, pages holds two ranges. When only one is valid, it holds one.
        // In list mode, each index pair from getSelectedRange becomes the page numbers of its
        // first and last code, so {2, 4} becomes the pages of codes[2] and codes[4].
        pages = null;
        if (inputValid[0]) {
            if (!inputValid[1]) {
                pages = new int[1][2];
                pages[0][0] = topLeftPage;
                pages[0][1] = topRightPage;
            } else {
                pages = new int[2][2];
                pages[0][0] = topLeftPage;
                pages[0][1] = topRightPage;
                pages[1][0] = btmLeftPage;
                pages[1][1] = btmRightPage;
            }
        } else if (inputValid[1]) {
            pages = new int[1][2];
            pages[0][0] = btmLeftPage;
            pages[0][1] = btmRightPage;
        } else {
            int[][] range = ba.getSelectedRange();
            if (range != null) {

                pages = new int[range.length][2];
                for (int i = 0; i < pages.length; i++) {
                    byte[] b = new byte[3];
                    b[0] = codes[range[i][0]][2];
                    b[1] = codes[range[i][0]][3];
                    b[2] = codes[range[i][0]][4];
                    String s = new String(b);
                    pages[i][0] = Integer.parseInt(s);
                    b[0] = codes[range[i][1]][2];
                    b[1] = codes[range[i][1]][3];
                    b[2] = codes[range[i][1]][4];
                    s = new String(b);
                    pages[i][1] = Integer.parseInt(s);
                }
            }
        }

        byte[][] pagecodes = new byte[v.size()][];
        v.toArray(pagecodes);

        return pagecodes;
    }

    /**
     * Each entry of sibori is 0 for no filter, or the combo index, where index 1 maps to entry 0
     * of the matching listFieldIndex array.
     */
    DDocParent makeDoc(byte[][] pagecodes) {

        int[] sibori = new int[3];
        if (cmbNanido != null && cmbNanido.getSelectedIndex() > 0) {
            sibori[0] = cmbNanido.getSelectedIndex();
        }
        if (cmbKeishiki != null && cmbKeishiki.getSelectedIndex() > 0) {
            sibori[1] = cmbKeishiki.getSelectedIndex();
        }
        if (cmbNaiyou != null && cmbNaiyou.getSelectedIndex() > 0) {
            sibori[2] = cmbNaiyou.getSelectedIndex();
        }

        // One three-byte buffer is reused for every code; it holds the same page bytes that
        // checkInput parses.
        byte[] page = new byte[3];
        int[] nanido = DataRecord.getRecord("").listFieldIndex(FieldTag.FT_NANIDOG);
        int[] keishiki = DataRecord.getRecord("").listFieldIndex(FieldTag.FT_KEISIKIG);
        int[] naiyou = DataRecord.getRecord("").listFieldIndex(FieldTag.FT_NAIYOUG);

        byte[][] kaiCode = kaisuSitei.getKaiCode();

        DDocParent docParent = new DDocParent();
        // One pass per checked round. Only records that DMondai.isDaimon accepts are filtered; all
        // other records from getMondai are added unchanged.
        for (int kc = 0; kc < kaiCode.length; kc++) {
            Vector v = new Vector();
            for (int i = 0; i < pagecodes.length; i++) {
                page[0] = pagecodes[i][2];
                page[1] = pagecodes[i][3];
                page[2] = pagecodes[i][4];
                byte[][] mondai = TrepRecord.getMondai(kaiCode[kc], page);
                for (int j = 0; j < mondai.length; j++) {
                    if (DMondai.isDaimon(mondai[j])) {
                        DataRecord r = DataRecord.getRecord(mondai[j]);
                        if (sibori[0] > 0) {
                            char[] c = r.getChars(FieldTag.FT_NANIDO);
                            // The stored list value is compared with the first character of the
                            // record's field. With combo index 2, a record passes only if its
                            // FT_NANIDO starts with the value in nanido[1]. A record without the
                            // field is skipped.
                            if (c == null || nanido[sibori[0] - 1] != c[0]) {
                                continue;
                            }
                        }
                        if (sibori[1] > 0) {
                            char[] c = r.getChars(FieldTag.FT_KEISIKIKB);
                            if (c == null || keishiki[sibori[1] - 1] != c[0]) {
                                continue;
                            }
                        }
                        if (sibori[2] > 0) {
                            char[] c = r.getChars(FieldTag.FT_NAIYOUKB);
                            if (c == null || naiyou[sibori[2] - 1] != c[0]) {
                                continue;
                            }
                        }
                    }
                    v.add(mondai[j]);
                }
            }
            int size = v.size();
            // A round with no remaining problem adds nothing, not even a header.
            if (size != 0) {
                byte[][] moncode = new byte[size][];
                v.toArray(moncode);
                TrepRecord.syuSort(moncode);
                // The same page ranges go with every round. The header MonBase holds the round's
                // own record and is visible only when hasTitle is true.
                PageRange pageRange = new PageRange(pages, kaiCode[kc]);

                Progress.setPages(pageRange);
                MonBase mon = null;
                DataRecord record = DataRecord.getRecord(kaiCode[kc]);
                mon = new MonBase();
                mon.header = true;
                mon.page = pageRange;
                mon.visible = TrepRecord.hasTitle(kaiCode[kc]);
                mon.add(record);
                docParent.add(mon);

                // Consecutive non-daimon codes with the same byte 5 and the same first two bytes
                // go into one MonBase, so two codes that differ only after byte 5 share a block. A
                // daimon always starts a new MonBase.
                byte syu = 0;
                String kai = null;
                for (int i = 0; i < size; i++) {
                    record = DataRecord.getRecord(moncode[i]);
                    if (DMondai.isDaimon(moncode[i])) {
                        mon = new MonBase();
                        mon.daimon = true;
                        mon.add(record);
                    } else {
                        String k = new String(moncode[i], 0, 2);
                        if (moncode[i][5] != syu || !k.equals(kai)) {
                            mon = new MonBase();
                            mon.syomon = true;
                            mon.mondai = moncode[i];
                            mon.page = pageRange;
                            mon.add(record);
                            syu = moncode[i][5];
                            kai = k;
                        } else {
                            mon.add(record);
                            // An appended record skips the docParent.add below, so each MonBase is
                            // added once, when it is created.
                            continue;
                        }
                    }
                    docParent.add(mon);
                }
            }
        }
        return docParent;
    }

    ////以降ボタンの処理
    void btnRuiClicked() {
        // Every navigation handler saves first, then opens the next window, then disposes this
        // one. Disposing first would lose the component state that savePageInput reads.
        if (btnRui.isEnabled()) {
            savePageInput();
            new RuiWin();
            dispose();
        }
    }

    void btnYouClicked() {
        if (btnYou.isEnabled()) {
            savePageInput();
            new YouWin();
            dispose();
        }
    }

    void btnBanClicked() {
        if (btnBan.isEnabled()) {
            savePageInput();
            new BanWin();
            dispose();
        }
    }

    void btnMenuClicked() {
        // Does nothing unless Progress.topWinEnable is set.
        if (Progress.topWinEnable) {
            savePageInput();
            new TopWin();
            dispose();
        }
    }

    /**
     * "教材選択"ボタン処理
     */
    void btnKyouClicked() {
        savePageInput();
        new KidouWin();
        dispose();
    }

    /**
     * ページのクリアボタン処理
     */
    void btnClearClicked() {
        // Also drops nyuryokuPage, so the next save stores the now-empty list state instead of the
        // last typed matches.
        ct1.setText(null);
        ct2.setText(null);
        ct3.setText(null);
        ct4.setText(null);
        nyuryokuPage = null;
        ba.clearAll();
    }

    void btnClear2Clicked() {
        // Clears only the round checkboxes; the filters and the answer choice are kept.
        kaisuSitei.clear();
    }

    /**
     * Endボタン処理
     */
    protected void btnEscClicked() {
        // Saves the current selections before ending, so they come back the next time this window
        // opens.
        savePageInput();
        KidouWin.endTrep();
    }

    /**
     * Validates first and stops silently after checkInput has shown its own message. Indexes 0 to
     * 2 open DispWin in mode 0 to 2. Indexes 3 to 5 and 6 to 8 print, with the first print flag
     * false or true, and the button's place in its group sets the fourth or fifth flag.
     */
    void btnFuncClicked(int index) {
        byte[][] pagecodes = checkInput();
        if (pagecodes == null || pagecodes.length == 0) {
            return;
        }

        DDocParent doc = makeDoc(pagecodes);
        if (doc == null || doc.getMondaiCount() == 0) {
            JOptionPane.showMessageDialog(this, "対象となる問題がありません");
        } else {

            // Without the answer panel, explanations are always off.
            Progress.showSyokai = (chkKaisetsu != null) ? chkKaisetsu.isSelected() : false;
            Progress.savePageRange();
            switch (index) {
                case 0:
                case 1:
                case 2:
                    // 表示
                    savePageInput();
                    Progress.setPrevWin(Progress.WIN_PAGE);
                    int dispMode;
                    if (index == 0) {
                        dispMode = 0;
                    } else if (index == 1) {
                        dispMode = 1;
                    } else {
                        dispMode = 2;
                    }
                    // The window is disabled before the document is pushed and DispWin opens, so
                    // no second click can start another build. The document stays pushed for the
                    // display.
                    setEnabled(false);
                    Progress.pushDoc(doc);
                    new DispWin(dispMode);
                    dispose();
                    break;
                case 3:
                case 4:
                case 5:
                    // Printing pushes the document only for the call and pops it afterwards, and
                    // this window stays open.
                    Progress.pushDoc(doc);
                    if (index == 3) {
                        PDoc.print(false, Progress.tate, false, false, false, this);
                    } else if (index == 4) {
                        PDoc.print(false, Progress.tate, false, true, false, this);
                    } else {
                        PDoc.print(false, Progress.tate, false, false, true, this);
                    }
                    Progress.popDoc();
                    break;
                case 6:
                case 7:
                case 8:

                    Progress.pushDoc(doc);
                    if (index == 6) {
                        PDoc.print(true, Progress.tate, false, false, false, this);
                    } else if (index == 7) {
                        PDoc.print(true, Progress.tate, false, true, false, this);
                    } else {
                        PDoc.print(true, Progress.tate, false, false, true, this);
                    }
                    Progress.popDoc();
                    break;
            }
        }
    }
}
