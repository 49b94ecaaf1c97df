/*
 * Runs a Swing window where the user types up to 20 question numbers, checks them, and then shows
 * or prints a document built from them or moves to another window. The constructor scales every
 * size through calcSize, and MainPanel then builds the input grid, the file row, the optional
 * answer choice, nine function buttons and the navigation buttons, storing each component in this
 * window's fields. checkInput fills validInput, range and inputOK; savePageInput and makeDoc read
 * them, so checkInput must run first. The typed numbers can be written to or read from .ban files
 * as one serialized String array. The navigation handlers call checkInput(false) and savePageInput
 * before opening the next window.
 */
package jp.co.valrozo.trepwin;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

import jp.co.valrozo.trepwin.component.CenteringPanel;
import jp.co.valrozo.trepwin.component.MultiTextButton;

public class BanWin extends BaseWin implements ActionListener {

	/**
	 * Screen size; the window is sized to it, while MainPanel is centred inside it at winWidth x
	 * winHeight.
	 */
	Dimension winD = WinTool.screenD;
	/**
	 * The size fields below hold values for the 640x480 base layout until calcSize rescales them
	 * in place, so calcSize must run exactly once.
	 */
	int winWidth = 630;
	int winHeight = 450;
	int fontSize0 = 9;
	int fontSize1 = 12;
	int fontSize2 = 20;
	int fontSize3 = 14;
	int btnWidth1 = 100;
	int btnHeight1 = 25;
	int btnWidth2 = 52;
	int btnHeight2 = 18;
	int btnWidth3 = 92;
	int btnHeight3 = 20;
	int btnWidth4 = 90;
	int btnHeight4 = 40;
	int btnGap = 10;
	int ipWidth = 450;
	int ipHeight = 240;
	int chkBoxWidth = 100;
	int chkBoxHeight = 18;
	int banWidth = 450;
	int banHeight = 60;
	int textWidth = 100;
	int textHeight = 15;

	Font font0;
	Font font1;

	/**
	 * Log key for the remembered answer-option choice, stored as "yes" or "no".
	 */
	static final String KAITOU = "bKaitou";

	JButton btnClear;
	JButton btnSave;
	JButton btnSaveAs;
	JButton btnCall;
	JButton btnDel;
	/**
	 * Nine buttons; index / 3 picks the group (display, print, settings then print) and index % 3
	 * picks the button inside it, matching the case groups in btnFuncClicked.
	 */
	JButton[] btnFunc;
	JButton btnEsc;
	JButton btnHlp;
	JButton btnMenu;
	JButton btnKyou;
	JButton btnRui;
	JButton btnYou;
	JButton btnKouPage;

	/**
	 * Always 20 fields in a 5x4 grid; checkInput, savePageInput and makeDoc also assume 20.
	 */
	JTextField[] tfBan;
	/**
	 * Set per field by checkInput: true only for a non-empty entry that passed checkMonNumber.
	 */
	boolean[] validInput;
	boolean inputOK;
	/**
	 * Filled by checkValidNumber for range-style entries; stays null for 4- or 5-character
	 * entries, which makeDoc uses to choose its branch.
	 */
	PageRange[] range;
	/**
	 * Raw text of all 20 fields, as written to and read from a .ban file.
	 */
	String[] savedNumber;

	JLabel lblBanSitei;
	JCheckBox chkKaitou;
	JCheckBox chkKaisetsu;

/**
 * WIN_BAN is the same id this window passes to Progress.setPrevWin.
 */
public static int nextWin() {
	// Returns WIN_BAN only when TrepRecord.hasSikibetu is true, otherwise 0.
	if (TrepRecord.hasSikibetu())
		return Progress.WIN_BAN;
	else
		return 0;
}

public BanWin() {
	super(Progress.subjectTitle);
	// Must run before the fonts and panels are built, because they read the scaled sizes.
	calcSize();
	setSize(winD);
	// Fonts are created before MainPanel, whose components read font0 and font1.
	font0 = new Font(Progress.fontName, Font.PLAIN ,fontSize0);
	font1 = new Font(Progress.fontName, Font.PLAIN ,fontSize1);
	addKeyListener(new FuncListener(this));
	setEnterAction();

	mainPanel = new MainPanel(this);

	CenteringPanel cp = new CenteringPanel(mainPanel);
	KidouWin.setBackColor(cp);
	getContentPane().add(cp);
	WinTool.setWindowMonitor(this);
	setResizable(false);
	setVisible(true);
}

// Scales all sizes from the 640x480 base layout to the screen size
void calcSize() {
	// The smaller factor keeps the layout inside the screen; on 1280x1024, extendX is 2.0 and
	// extendY is 2.133, so extend is 2.0 and winWidth becomes 1260.
	double extendX = winD.width / 640.0;
	double extendY = winD.height / 480.0;
	double extend = Math.min(extendX, extendY);

	winWidth = (int)(winWidth * extend); 
	winHeight = (int)(winHeight * extend);

	// Compound assignment casts back to int and truncates: on 1024x768 the factor is 1.6, so
	// fontSize0 becomes 14.4, which is stored as 14.
	fontSize0 *=extend; 
	fontSize1 *=extend; 
	fontSize2 *=extend; 
	fontSize3 *=extend;

	btnWidth1 *=extend; 
	btnHeight1 *=extend;
	btnWidth2 *=extend; 
	btnHeight2 *=extend;
	btnWidth3 = (int)(btnWidth3 * extend);
	btnHeight3 *=extend;
	btnWidth4 *=extend; 
	btnHeight4 *=extend;
	btnGap *=extend;

	ipWidth *=extend; 
	ipHeight *=extend;
	chkBoxWidth *=extend;
	chkBoxHeight *=extend;
	banWidth *=extend;
	banHeight *=extend;
	textWidth *=extend;
	textHeight *=extend;
}

/**
 * F-key handlers re-check isEnabled, so a key does nothing when its button is disabled. Esc, F1 and
 * F8 have no such check.
 */
static class FuncListener extends KeyAdapter {
	private final BanWin banWin;
	FuncListener(BanWin banWin) { this.banWin = banWin; }
	/**
	 * Attached to the frame itself, so it maps Esc and F1, F5 to F8 to the same handlers that the
	 * buttons use.
	 */
	public void keyPressed(KeyEvent event) {
		int keycode = event.getKeyCode();
		if (keycode == KeyEvent.VK_ESCAPE)
			banWin.btnEscClicked();
		else if (keycode == KeyEvent.VK_F1)
			banWin.btnHlpClicked();
		else if (keycode == KeyEvent.VK_F5)
			banWin.btnRuiClicked();
		else if (keycode == KeyEvent.VK_F6)
			banWin.btnYouClicked();
		else if (keycode == KeyEvent.VK_F7)
			banWin.btnKouPageClicked();
		else if (keycode == KeyEvent.VK_F8)
			banWin.btnKyouClicked();
	}
}

/**
 * Dispatches only a subset of the buttons; help, save-as, delete and the F5 to F7 buttons are not
 * routed here.
 */
class BtnListener implements ActionListener {
	public void actionPerformed(ActionEvent ae) {
		Object src = ae.getSource();
		if (src == null)
			return;

		if (src == btnEsc)
			btnEscClicked();
		else if (src == btnKyou)
			btnKyouClicked();
		else if (src == btnMenu)
			btnMenuClicked();
		else if (src == btnClear)
			btnClearClicked();
		else if (src == btnSave)
			btnSaveClicked();
		else if (src == btnCall)
			btnCallClicked();
		else {
			for (int i = 0; i < btnFunc.length; i++) {
				if (src == btnFunc[i]) {
					btnFuncClicked(i);
					return;
				}
			}
		}
	}
}

/**
 * Enter triggers the first function button (display, first kind) wherever focus is in the window,
 * including inside a text field, because of WHEN_IN_FOCUSED_WINDOW.
 */
void setEnterAction() {
	ActionListener enterAction = new ActionListener() {
		public void actionPerformed(ActionEvent ae) {
			btnFuncClicked(0);
		}
	};
	getRootPane().registerKeyboardAction(enterAction,
		KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
		JComponent.WHEN_IN_FOCUSED_WINDOW);
}

/**
 * This frame is the listener on all buttons and on both check boxes; a check box matches no branch
 * and no btnFunc entry, so its click only changes its own selection.
 */
public void actionPerformed(ActionEvent ae) {
	Object src = ae.getSource();
	if (src == null)
		return;

	if (src == btnEsc)
		btnEscClicked();
	else if (src == btnHlp)
		btnHlpClicked();
	else if (src == btnKyou)
		btnKyouClicked();
	else if (src == btnMenu)
		btnMenuClicked();
	else if (src == btnClear)
		btnClearClicked();
	else if (src == btnSave)
		btnSaveClicked();
	else if (src == btnSaveAs)
		btnSaveAsClicked();
	else if (src == btnCall)
		btnCallClicked();
	else if (src == btnDel)
		btnDelClicked();
	else if (src == btnRui)
		btnRuiClicked();
	else if (src == btnYou)
		btnYouClicked();
	else if (src == btnKouPage)
		btnKouPageClicked();
	else {
		for (int i = 0; i < btnFunc.length; i++) {
			if (src == btnFunc[i]) {
				btnFuncClicked(i);
				return;
			}
		}
	}
}

/**
 * Creates and owns banWin.tfBan, so it must be built before anything that reads the fields.
 */
static class InputPanel extends JPanel {
	private final BanWin banWin;
	InputPanel(BanWin banWin) {
		this.banWin = banWin;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		JLabel lbl = new JLabel("番号指定");
		Font font2 = new Font("Dialog", Font.PLAIN, banWin.fontSize2);
		lbl.setFont(font2);
		JPanel panel = new JPanel();
		// A null layout lets the title be placed by hand: x centres it in ipWidth and y drops it
		// down by one label height.
		panel.setLayout(null);
		panel.add(lbl);
		add(panel);
		Dimension lblSize = lbl.getPreferredSize();
		lbl.setBounds((banWin.ipWidth - lblSize.width) / 2, lblSize.height,
			lblSize.width, lblSize.height);

		panel = new JPanel();
		panel.setLayout(new GridLayout(5,4));
		banWin.tfBan = new JTextField[20];

		TrepLog.getSubLog();

		Dimension textSize = new Dimension(banWin.textWidth, banWin.textHeight);
		for (int i = 0; i < 20; i++) {
			banWin.tfBan[i] = new JTextField();
			banWin.tfBan[i].setPreferredSize(textSize);
			banWin.tfBan[i].setFont(banWin.font1);
			banWin.tfBan[i].setHorizontalAlignment(SwingConstants.RIGHT);
			// savePageInput stores only valid entries, packed to the front, so on return an entry
			// typed in field 3 with fields 1 and 2 empty reappears in field 1.
			if (i < Progress.savedNumberCount)
				banWin.tfBan[i].setText(Progress.monNumber[i].number);
			JPanel p = new JPanel();
			p.add(banWin.tfBan[i]);
			panel.add(p);
		}
		add(panel);
		setBorder(new EtchedBorder());
		setPreferredSize(new Dimension(banWin.ipWidth, banWin.ipHeight));
    }
}

// Offered only when some daimon record has a field with tag 20 (FT_SYOUKAI)
Component answerOption() {
	// The loop stops at the first record with such a field; if d reaches the array length, none
	// was found.
	byte[][] daicode = TrepRecord.getDaimon();
	if (daicode == null || daicode.length == 0)
		return null;

	int d;
	for (d = 0; d < daicode.length; d++) {
		DataRecord record = DataRecord.getRecord(daicode[d]);
		int[] findex = record.listFieldIndex(FieldTag.FT_SYOUKAI);
		if (findex.length > 0)
			break;
	}
	if (d == daicode.length)
		return null;

	JPanel panel = new JPanel();
	panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

	JLabel lbl = new JLabel("解答の内容選択");
	lbl.setFont(font1);
	JPanel p = new JPanel();
	p.add(lbl);
	panel.add(p);

	Dimension chkSize = new Dimension(chkBoxWidth, chkBoxHeight);

	p = new JPanel();
	chkKaitou = new JCheckBox("解答のみ");
	chkKaitou.setFont(font1);
	chkKaitou.setPreferredSize(chkSize);
	chkKaitou.setMinimumSize(chkSize);
	chkKaitou.addActionListener(this);
	p.add(chkKaitou);
	panel.add(p);

	p = new JPanel();
	chkKaisetsu = new JCheckBox("解説付き");
	chkKaisetsu.setFont(font1);
	chkKaisetsu.setPreferredSize(chkSize);
	chkKaisetsu.setMinimumSize(chkSize);
	chkKaisetsu.addActionListener(this);
	p.add(chkKaisetsu);
	panel.add(p);

	// No stored value or "yes" selects chkKaitou; any other value selects chkKaisetsu.
	String kaitou = (String)TrepLog.getLog(KAITOU);
	if (kaitou == null || kaitou.equals("yes"))
		chkKaitou.setSelected(true);
	else
		chkKaisetsu.setSelected(true);

	// The ButtonGroup makes the two boxes exclusive, so exactly one is selected after the default
	// above.
	ButtonGroup bgroup = new ButtonGroup();
	bgroup.add(chkKaitou);
	bgroup.add(chkKaisetsu);

	panel.setBorder(new EtchedBorder());
	return panel;
}

static class MainPanel extends JPanel {
	private final BanWin banWin;

	/**
	 * Builds the file row; an existing Progress.banSitei becomes banFileName, so Save overwrites
	 * that file without asking.
	 */
	JPanel getBanPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setPreferredSize(new Dimension(banWin.banWidth, banWin.banHeight));

		JPanel p = new JPanel();
		String banSitei = "";
		if (Progress.banSitei != null) {
			banWin.banFileName = Progress.banSitei;
			banSitei = getBanFileBaseName(Progress.banSitei);
		}
		banWin.lblBanSitei = new JLabel("番号記憶名称(ファイル名) : " +banSitei);
		banWin.lblBanSitei.setFont(banWin.font1);
		p.add(banWin.lblBanSitei);
		panel.add(p);

		p = new JPanel();
		Dimension btnD1 =
			new Dimension(banWin.btnWidth1, banWin.btnHeight1);
		banWin.btnSave = new JButton("上書保存");
		banWin.btnSave.addActionListener(banWin);
		banWin.btnSave.setPreferredSize(btnD1);
		banWin.btnSave.setFont(banWin.font1);
		p.add(banWin.btnSave);

		banWin.btnSaveAs = new JButton("別名保存");
		banWin.btnSaveAs.addActionListener(banWin);
		banWin.btnSaveAs.setPreferredSize(btnD1);
		banWin.btnSaveAs.setFont(banWin.font1);
		p.add(banWin.btnSaveAs);

		banWin.btnCall = new JButton("呼び出し");
		banWin.btnCall.addActionListener(banWin);
		banWin.btnCall.setPreferredSize(btnD1);
		banWin.btnCall.setFont(banWin.font1);
		p.add(banWin.btnCall);

		banWin.btnDel = new JButton("ファイル削除");
		banWin.btnDel.addActionListener(banWin);
		banWin.btnDel.setPreferredSize(btnD1);
		banWin.btnDel.setFont(banWin.font0);
		p.add(banWin.btnDel);

		panel.add(p);
		panel.setBorder(new EtchedBorder());
		return panel;
	}

	/**
	 * Grid: rows 0 to 1 hold the input panel over columns 0 to 4 with Clear at column 5, row 2 the
	 * file row and answer option, row 3 three function groups two columns wide at x 0, 2 and 4,
	 * and row 4 six navigation buttons.
	 */
	MainPanel(BanWin banWin) {
		this.banWin = banWin;
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints gc = new GridBagConstraints();
		setLayout(gb);
		gc.weighty = 1.0;
		gc.weightx = 1.0;

		gc.gridx = 0;
		gc.gridy = 0;
		gc.gridwidth = 5;
		gc.gridheight = 2;
		InputPanel ip = new InputPanel(banWin);
		gb.setConstraints(ip, gc);
		add(ip);

		banWin.btnClear = new MultiTextButton("すべて\nクリア");
		banWin.btnClear.setPreferredSize(
			new Dimension(banWin.btnWidth4, banWin.btnHeight4));
		banWin.btnClear.setFont(banWin.font1);
		banWin.btnClear.addActionListener(banWin);
		gc.gridx = 5;
		gc.gridy = 0;
		gc.gridwidth = 1;
		gc.gridheight = 1;
		gb.setConstraints(banWin.btnClear, gc);
		add(banWin.btnClear);

		JPanel banp = getBanPanel();
		gc.gridx = 0;
		gc.gridy = 2;
		gc.gridwidth = 5;
		gc.gridheight = 1;
		gb.setConstraints(banp, gc);
		add(banp);

		Component ans = banWin.answerOption();
		if (ans != null) {
			gc.gridx = 5;
			gc.gridy = 2;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints(ans, gc);
			add(ans);
		}

		Dimension btnD2 = new Dimension(banWin.btnWidth2, banWin.btnHeight2);
		String[] bname =
			{"問題","解答","両方","問題","解答","両方","問題","解答","両方"};
		String[] title = {"表示", "印刷", "設定⇒印刷"};
		Color[] pColor={TColor.LBLUE, TColor.LPINK, TColor.LGREEN};

		banWin.btnFunc = new JButton[bname.length];
		for (int i = 0; i < bname.length; i++) {
			banWin.btnFunc[i] = new JButton(bname[i]);
			banWin.btnFunc[i].setPreferredSize(btnD2);
			banWin.btnFunc[i].setFont(banWin.font0);
			banWin.btnFunc[i].addActionListener(banWin);

			// every third button closes a group of three
			if (i % 3 == 2) {
				// For i = 5, j is 1, so the panel holds buttons 3 to 5 under title[1] at grid x 2.
				int j = i / 3;
				FuncPanel fp = new FuncPanel(this, title[j], banWin.btnFunc,
					i - 2, pColor[j]);
				gc.gridx = j*2;
				gc.gridy = 3;
				gc.gridwidth = 2;
				gc.gridheight = 1;
				gb.setConstraints(fp, gc);
				add(fp);
			}
		}

		Dimension btnD3 = new Dimension(banWin.btnWidth3, banWin.btnHeight3);
		banWin.btnHlp = new JButton("HELP／F1");
		banWin.btnHlp.setPreferredSize(btnD3);
		banWin.btnHlp.setFont(banWin.font0);
		banWin.btnHlp.addActionListener(banWin);
		gc.gridx = 0;
		gc.gridy = 4;
		gc.gridwidth = 1;
		gc.gridheight = 1;
		gb.setConstraints(banWin.btnHlp, gc);
		add(banWin.btnHlp);

		banWin.btnRui = new JButton("類題／F5");
		// A disabled button also blocks its F-key, since btnRuiClicked and the F6/F7 handlers
		// check isEnabled.
		if (Progress.ruiExist == false)
			banWin.btnRui.setEnabled(false);
		banWin.btnRui.setPreferredSize(btnD3);
		banWin.btnRui.setFont(banWin.font0);
		banWin.btnRui.addActionListener(banWin);
		gc.gridx = 1;
		gc.gridy = 4;
		gc.gridwidth = 1;
		gc.gridheight = 1;
		gb.setConstraints(banWin.btnRui, gc);
		add(banWin.btnRui);

		// Without a youName, the default label is shown and the button stays disabled.
		if (Progress.youName != null)
			banWin.btnYou = new JButton(Progress.youName +"／F6");
		else {
			banWin.btnYou = new JButton("要点／F6");
			banWin.btnYou.setEnabled(false);
		}
		banWin.btnYou.setPreferredSize(btnD3);
		banWin.btnYou.setFont(banWin.font0);
		banWin.btnYou.addActionListener(banWin);
		gc.gridx = 2;
		gc.gridy = 4;
		gc.gridwidth = 1;
		gc.gridheight = 1;
		gb.setConstraints(banWin.btnYou, gc);
		add(banWin.btnYou);

		banWin.btnKouPage = new JButton(Progress.kouPageTitle +"／F7");
		if (Progress.kouPage == 0)
			banWin.btnKouPage.setEnabled(false);
		banWin.btnKouPage.setPreferredSize(btnD3);
		banWin.btnKouPage.setFont(banWin.font0);
		banWin.btnKouPage.addActionListener(banWin);
		gc.gridx = 3;
		gc.gridy = 4;
		gc.gridwidth = 1;
		gc.gridheight = 1;
		gb.setConstraints(banWin.btnKouPage, gc);
		add(banWin.btnKouPage);

		banWin.btnKyou = new JButton("教材選択/F8");
		banWin.btnKyou.setPreferredSize(btnD3);
		banWin.btnKyou.setFont(banWin.font0);
		banWin.btnKyou.addActionListener(banWin);
		gc.gridx = 4;
		gc.gridy = 4;
		gc.gridwidth = 1;
		gc.gridheight = 1;
		gb.setConstraints(banWin.btnKyou, gc);
		add(banWin.btnKyou);

		banWin.btnEsc = new JButton("終了／ESC");
		banWin.btnEsc.setPreferredSize(btnD3);
		banWin.btnEsc.setFont(banWin.font0);
		banWin.btnEsc.addActionListener(banWin);
		gc.gridx = 5;
		gc.gridy = 4;
		gc.gridwidth = 1;
		gc.gridheight = 1;
		gb.setConstraints(banWin.btnEsc, gc);
		add(banWin.btnEsc);
		setPreferredSize(new Dimension(banWin.winWidth, banWin.winHeight));
	}

	static class FuncPanel extends JPanel {
		private final MainPanel mainPanel;
		FuncPanel(MainPanel mainPanel, String title, JButton[] btn, int pos,
			Color col) {
			this.mainPanel = mainPanel;
			Font font3 = new Font(Progress.fontName, Font.PLAIN ,
				mainPanel.banWin.fontSize3);
			// Adds btn[pos], btn[pos + 1] and btn[pos + 2], so pos must be a multiple of 3 below
			// btn.length - 2.
			for (int i = pos; i < pos + 3; i++)
				add(btn[i]);
			setBackground(col);
			setName("nobeige");
			TitledBorder border = new TitledBorder(
				new EmptyBorder(1,1,1,1), title, TitledBorder.CENTER, 
				TitledBorder.BELOW_TOP, font3);
			setBorder(border);
		}
	}
}

/**
 * Copies every field, including empty and invalid text, without validation; this is what
 * writeNumbers serializes.
 */
void saveNumber() {
	savedNumber = new String[tfBan.length];
	for (int i = 0; i < tfBan.length; i++) {
		savedNumber[i] = tfBan[i].getText();
	}
}

/**
 * Expects savedNumber to hold at least as many entries as tfBan; arrays written by saveNumber hold
 * 20.
 */
void loadNumber() {
    if (savedNumber != null) {
        for (int i = 0; i < tfBan.length; i++) {
            tfBan[i].setText(savedNumber[i]);
        }
	}
}

/**
 * Reads validInput and range, so checkInput must run just before this. For example, if fields 0
 * and 3 are valid, they become monNumber[0] and monNumber[1] and savedNumberCount becomes 2.
 */
void savePageInput() {
	Progress.monNumber = new MonNumber[20];
	Progress.savedNumberCount = 0;
	for (int i = 0; i < 20; i++) {
		if (validInput[i]) {
			Progress.monNumber[Progress.savedNumberCount++] =
				new MonNumber(tfBan[i].getText(), range[i]);
		}
	}
	Progress.saveMonNumber();

	// The choice is logged only when answerOption built the check boxes.
	if (chkKaitou != null) {
		if (chkKaitou.isSelected())
			TrepLog.setLog(KAITOU, "yes");
		else
			TrepLog.setLog(KAITOU, "no");
	}

	// The remembered file name is kept only while at least one valid number exists; otherwise it
	// is dropped.
	if (inputOK) {
		if (banFileName != null)
			Progress.banSitei = banFileName;
	}
	else {
		Progress.banSitei = null;

	}
}

// 0: valid, 1: no matching question, 2: invalid number
int checkValidNumber(String syomon, int index) {
	// A positive type must match an entry already in Progress.pageRanges; type 0 builds a new
	// range; a negative type or no match gives 2.
	int type = PageRange.getType(syomon);
	PageRange page = null;
	if (type > 0 && Progress.pageRanges != null) {
		int n = Progress.pageRanges.size();
		for (int i = 0; i < n; i++) {
			PageRange pr = (PageRange)Progress.pageRanges.get(i);
			if (pr.isSameRange(syomon)) {
				page = pr;
				break;
			}
		}
	}
	else if (type == 0) {
		page = PageRange.make(syomon);
	}
	if (page == null)
		return 2;
	// Callers pass only text of length 9 or more, so character 8 always exists; it selects the
	// question kind checked in the range.
	String syubetsu = syomon.substring(8, 9);
	if (page.existMondai(syubetsu) == true) {
		range[index] = page;
		return 0;
	}
	else
		return 1;
}

int checkMonNumber(String number, int index) {
	int length = number.length();
	// Short numbers are looked up directly; a miss gives 2, not 1, and range[index] stays null.
	if (length == 4 || length == 5) {
		if (TrepRecord.getMondaiByBangou(number) != null)
			return 0;
		else
			return 2;
	}
	if (length >= 9)
		return checkValidNumber(number, index);
	// Lengths below 4 and from 6 to 8 are rejected as invalid.
	return 2;
}

/**
 * Rebuilds validInput and range on every call. With needInput true, the first bad entry shows a
 * message, selects its field and returns false, leaving later fields unchecked; with false, bad
 * entries are skipped silently.
 */
boolean checkInput(boolean needInput) {
	validInput = new boolean[20];
	range = new PageRange[20];
	inputOK = false;
	for (int i = 0; i < 20; i++) {
		String text = tfBan[i].getText();
		if (text.length() == 0)
			continue;
		int n = checkMonNumber(text, i);
		if (n > 0) {
			if (needInput) {
				if (n == 1) {
					JOptionPane.showMessageDialog(this,
						"問題番号[" +text +"]に該当する問題がありません。");
				}
				else {
					JOptionPane.showMessageDialog(this,
						"入力した[" +text +"]は無効な問題番号です。");
				}
				tfBan[i].requestFocus();
				tfBan[i].selectAll();
				return false;
			}
		}
		else
			validInput[i] = true;
	}
	// inputOK becomes true when at least one field is valid; with needInput set, none valid
	// prompts for input.
	for (int i = 0; i < 20; i++) {
		if (validInput[i]) {
			inputOK = true;
			break;
		}
	}
	if (inputOK == false && needInput)
		JOptionPane.showMessageDialog(this, "問題番号を入力して下さい");
	return inputOK;
}

/**
 * Each navigation handler saves the input before creating the next window and disposing this one,
 * so the next BanWin can refill the fields.
 */
void btnMenuClicked() {
	if (Progress.topWinEnable) {
		checkInput(false);
		savePageInput();
		new TopWin();
		dispose();
	}
}

void btnRuiClicked() {
	if (btnRui.isEnabled()) {
		checkInput(false);
		savePageInput();
		new RuiWin();
		dispose();
	}
}

void btnYouClicked() {
	if (btnYou.isEnabled()) {
		checkInput(false);
		savePageInput();
		new YouWin();
		dispose();
	}
}

/**
 * kouPage chooses the target; a value matching none of the three constants does nothing after
 * checkInput.
 */
void btnKouPageClicked() {
	if (btnKouPage.isEnabled()) {
		checkInput(false);
		if (Progress.kouPage == Progress.WIN_PAGE) {
			savePageInput();
			new PageWin();
			dispose();
		}
		else if (Progress.kouPage == Progress.WIN_KOU) {
			savePageInput();
			new KouWin();
			dispose();
		}
		else if (Progress.kouPage == Progress.WIN_HEN) {
			savePageInput();
			new TopWin();
			dispose();
		}
	}
}

/**
 * Unlike F5 to F7, this path has no enabled check.
 */
void btnKyouClicked() {
	checkInput(false);
	savePageInput();
	new KidouWin();
	dispose();
}

/**
 * Forgets the file name both here and in Progress, so a later Save falls back to Save As.
 */
void btnClearClicked() {
	if (tfBan != null) {
		for (int i = 0; i < tfBan.length; i++)
			tfBan[i].setText("");
	}
	lblBanSitei.setText("番号記憶名称(ファイル名) : ");
	Progress.banSitei = null;
	banFileName = null;
}

static class BanFileFilter extends FileFilter {
	private final BanWin banWin;
	BanFileFilter(BanWin banWin) { this.banWin = banWin; }

	private static final String DESCRIPTION = "番号指定 *.ban";

	/**
	 * Directories are accepted so the chooser can navigate; the .ban test ignores case.
	 */
	public boolean accept(File f) {
		String name = f.getName();
		if ((name.toLowerCase().endsWith(".ban") == false) && f.isDirectory() == false)
			return false;
		return true;
	}
	public String getDescription() {
		return DESCRIPTION;
	}
	
}

/**
 * Prefers this window's file, then Progress.banSitei; with neither, it asks for a name through
 * Save As.
 */
void btnSaveClicked() {
	String saveFile = null;
	if (banFileName != null)
		saveFile = banFileName;
	else if (Progress.banSitei != null)
		saveFile = Progress.banSitei;
	if (saveFile == null)
		btnSaveAsClicked();
	else {
		try {
			saveNumber();
			writeNumbers(saveFile);
		}
		catch (IOException ex) {
			JOptionPane.showMessageDialog(this, saveFile + "に保存できませんでした。");
		}
	}
}

/** Writes savedNumber to file; the stream is closed on an error too. */
void writeNumbers(String file) throws IOException {
	ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
	try {
		out.writeObject(savedNumber);
	} finally {
		out.close();
	}
}

void btnSaveAsClicked() {
	JFileChooser chooser = new JFileChooser();
	chooser.setFileFilter(new BanFileFilter(this));

	// Dialogs open in a folder named after the subject file, under the working directory.
	String current = System.getProperty("user.dir");
	String baseName = TrepLog.getSubjectBaseName(Progress.subjectFile);
	File subjectDir = new File(current, baseName);
	chooser.setCurrentDirectory(subjectDir);

	if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
		saveNumber();
		String name = chooser.getSelectedFile().getAbsolutePath();

		// "math" becomes "math.ban", while "X.BAN" is kept as it is.
		if (name != null && name.toLowerCase().endsWith(".ban") == false) {
			name += ".ban";
		}
		try {
			writeNumbers(name);
			
			// banFileName and the label change only after the write succeeds.
			banFileName = name;
			if (banFileName != null) {
				lblBanSitei.setText(
					"番号記憶名称(ファイル名) : " +getBanFileBaseName(banFileName));
			}
		}
		catch (Exception ex) {
			System.out.println(ex);
			JOptionPane.showMessageDialog(this, name + "に保存できませんでした。");
		}
	}
}

String banFileName = null;

/**
 * For "/a/b/test.ban", start is 5 and end is 9, giving "test"; with no ".ban" after the last
 * separator, the text from start to the end is returned.
 */
public static String getBanFileBaseName(String banFile) {
	int start = banFile.lastIndexOf(System.getProperty("file.separator")) + 1;
	int end = banFile.toLowerCase().lastIndexOf(".ban");
	if (start < end)
		return banFile.substring(start, end);
	else
		return banFile.substring(start);
}

void btnCallClicked() {
	JFileChooser chooser = new JFileChooser();
	chooser.setFileFilter(new BanFileFilter(this));

	String current = System.getProperty("user.dir");
	String baseName = TrepLog.getSubjectBaseName(Progress.subjectFile);
	File subjectDir = new File(current, baseName);
	chooser.setCurrentDirectory(subjectDir);

	if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
		// The name and label are updated before reading, so a failed read still changes them while
		// the fields keep their old text.
		banFileName = chooser.getSelectedFile().getAbsolutePath();
		if (banFileName != null) {
			lblBanSitei.setText(
				"番号記憶名称(ファイル名) : " +getBanFileBaseName(banFileName));
		}

		try {
			ObjectInputStream in =
				new ObjectInputStream(
					new FileInputStream(chooser.getSelectedFile())) {
					// Only the String[] class is resolved; any other class in the stream ends the
					// read with InvalidClassException, which is printed below.
					protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
						if (!String[].class.getName().equals(desc.getName()))
							throw new InvalidClassException(desc.getName());
						return super.resolveClass(desc);
					}
				};
			try {
				savedNumber = (String[])in.readObject();
			} finally {
				in.close();
			}
			loadNumber();
		}
		catch (Exception ex) {
			System.out.println(ex);
		}
	}
}

/**
 * Asks for confirmation file by file; deleting the current file also clears the remembered name
 * here and in Progress.
 */
void btnDelClicked() {

	JFileChooser chooser = new JFileChooser();
	chooser.setFileFilter(new BanFileFilter(this));
	chooser.setMultiSelectionEnabled(true);

	String current = System.getProperty("user.dir");
	String baseName = TrepLog.getSubjectBaseName(Progress.subjectFile);
	File subjectDir = new File(current, baseName);
	chooser.setCurrentDirectory(subjectDir);

	if (chooser.showDialog(this, "削除") == JFileChooser.APPROVE_OPTION) {

		File[] files = chooser.getSelectedFiles();
		for (int i = 0; i < files.length; i++) {
			String fname = files[i].getAbsolutePath();
			int r = JOptionPane.showConfirmDialog(this,
				fname +"を削除します。" +"\nよろしいですか？", "ファイル削除",
				JOptionPane.YES_NO_OPTION);
			if (r == JOptionPane.YES_OPTION) {
				files[i].delete();
				if (fname.equals(banFileName)) {
					lblBanSitei.setText(
						"番号記憶名称(ファイル名) : ");
					Progress.banSitei = null;
					banFileName = null;
				}
			}
		}

	}
}

/**
 * Saves the input like the other exits, then ends through KidouWin.endTrep.
 */
protected void btnEscClicked() {
	checkInput(false);
	savePageInput();
	KidouWin.endTrep();
}

/**
 * Requires checkInput to have filled validInput and range. The first element is a header; then
 * each valid field adds one MonBase, either holding every question record of its range and kind,
 * or one daimon record for a short number.
 */
DDocParent makeDoc() {
	DDocParent docParent = new DDocParent();
	MonBase mon = new MonBase();
	mon.header = true;
	mon.ban = true;
	mon.visible = true;
	docParent.add(mon);

	for (int i = 0; i < range.length; i++) {
		if (validInput[i] == false)
			continue;
		String text = tfBan[i].getText();
		if (range[i] != null) {
			String syubetsu = text.substring(8, 9);
			byte[][] mondai = range[i].getMondaiCode(syubetsu);
			for (int j = 0; j < mondai.length; j++) {
				// A new MonBase is made only for the first question of the range; the following
				// records are added to it.
				if (j == 0) {
					mon = new MonBase();
					mon.syomon = true;
					mon.mondai = mondai[j];
					mon.page = range[i];
				}
				DataRecord record = DataRecord.getRecord(mondai[j]);
				mon.add(record);
			}
		}
		else {
			byte[] mondai = TrepRecord.getMondaiByBangou(text);
			mon = new MonBase();
			mon.daimon = true;
			mon.ban = true;
			DataRecord record = DataRecord.getRecord(mondai);
			mon.add(record);
		}
		docParent.add(mon);
	}
	return docParent;
}

/**
 * checkInput(true) stops here with a message when the entries are not all valid or when none were
 * entered.
 */
void btnFuncClicked(int index) {
	if (!checkInput(true))
		return;
	DDocParent doc = makeDoc();
	if (doc == null)
		return;
	// The explanation choice reaches Progress only when the check boxes exist.
	if (chkKaisetsu != null)
		Progress.showSyokai = chkKaisetsu.isSelected();

	switch (index) {
		case 0: case 1: case 2: {
			savePageInput();
			Progress.setPrevWin(Progress.WIN_BAN);
			int dispMode;
			// dispMode equals index for the display group: 0, 1 or 2.
			if (index == 0)
				dispMode = 0;
			else if (index == 1)
				dispMode = 1;
			else
				dispMode = 2;
			// Disabled before the DispWin opens, so this window takes no more input while it is
			// being replaced.
			setEnabled(false);
			Progress.pushDoc(doc);
			new DispWin(dispMode, 5);
			dispose();
			break;
		}
		case 3: case 4: case 5: {
			// The document is pushed only for the print call and popped afterwards, so the stack
			// is unchanged once printing returns.
			Progress.pushDoc(doc);
			if (index == 3)
				PDoc.print(false, Progress.tate, false, false, false, this);
			else if (index == 4)
				PDoc.print(false, Progress.tate, false, true, false, this);
			else
				PDoc.print(false, Progress.tate, false, false, true, this);
			Progress.popDoc();
			break;
		}
		// Same three variants as the print group, but with the first print argument set to true.
		case 6: case 7: case 8: {
			Progress.pushDoc(doc);
			if (index == 6)
				PDoc.print(true, Progress.tate, false, false, false, this);
			else if (index == 7)
				PDoc.print(true, Progress.tate, false, true, false, this);
			else
				PDoc.print(true, Progress.tate, false, false, true, this);
			Progress.popDoc();
			break;
		}
		default:
			break;
	}
}

}
