/*
 * Start-up window that lists the installed course materials. The first instance in a process runs
 * startTrep. Each instance then scales its size fields to the screen, builds a MainPanel inside a
 * CenteringPanel and covers the whole screen with it. MainPanel fills subjectList through
 * makeSubjectList and updateSubjectList and routes its buttons to one BtnListener. Starting study,
 * by button or double-click, loads the chosen file and checks its expiry. It then records the
 * choice in Progress and TrepLog, opens the window chosen by nextWin and disposes this one.
 */
package jp.co.valrozo.trepwin;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Calendar;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JWindow;
import javax.swing.ListSelectionModel;

import jp.co.valrozo.trepwin.component.CenteringPanel;
import jp.co.valrozo.trepwin.wsys.WSys;

public class KidouWin extends JWindow
{
	static final String LOGOFILE = "logo.gif";
	/**
	 * Looked up in the working directory each time a window is built, and stored as the default
	 * help file in Progress.
	 */
	static final String HELPFILE = "Trepwin.hlp";
	/**
	 * Read by startTrep as one serialized String holding the registered user name.
	 */
	static final String  CNFFILE = "trepwin.cnf";

	/**
	 * The window takes the full screen size, and CenteringPanel places the fixed-size MainPanel in
	 * its middle.
	 */
	Dimension winD = WinTool.screenD;
	/**
	 * These sizes are laid out for a 640x480 screen, and calcSize scales them once per instance
	 * before any panel reads them.
	 */
	int winWidth  = 630;
	int winHeight = 450;

	int fontSize1 = 12;
	int fontSize2 = 14;
	int fontSize3 = 20;

	int btnWidth1 = 155;
	int btnHeight1= 30;
	int listWidth = 320;
	int listHeight= 285;

	int logoWidth = 367;
	int logoHeight= 78;

	int titleWidth;
	int titleHeight;

	String[] subjectFile;
	String[] subjectTitle;
	JList subjectList;

	/**
	 * Static, so startTrep runs only for the first window in the process and not each time another
	 * window returns here.
	 */
	static boolean initDone = false;
	
	JButton btnOK;
	JButton btnDel;
	JButton btnIns;
	JButton btnClose;
	JButton btnHlp;

	/**
	 * A component with this name, and everything inside it, keeps its own background in
	 * setBackColor.
	 */
	public static final String NOBEIGE = "nobeige";	

	public KidouWin()
	{
		super(WinTool.getTopFrame());

		if (! initDone) {
			startTrep();
			initDone = true;
		}

		// Must run before MainPanel is built, because the panel reads the scaled fonts and sizes.
		calcSize();

		setSize(winD);

		// パネルの作成

		MainPanel mainPanel = new MainPanel(this);

		// このGridBagは内容物を中央に配置するため

		CenteringPanel cp = new CenteringPanel(mainPanel);
		getContentPane().add(cp);
		// Runs after the panel tree is added, so the recursion reaches every nested panel.
		setBackColor(cp);

		// ウィンドウを開く

		WinTool.setWindowMonitor(this);
		setVisible(true);

		// リストが選択されていたらスクロールしておく

		int selectedIndex = subjectList.getSelectedIndex();
		// Scrolling is done after the window is shown, so the previously used material appears in
		// view.
		if (selectedIndex >= 0) {
			subjectList.ensureIndexIsVisible(selectedIndex);
		}

		// ヘルプファイルを調べる

		File help = new File(System.getProperty("user.dir"), HELPFILE);
		// Resets the help file on each return here, undoing any material-specific help set by
		// btnOKClicked.
		if (help.exists()) {
			Progress.helpFile = help.getAbsolutePath();
		} else {
			Progress.helpFile = null;
		}
	}

	/**
	 * Uses the smaller of the two screen ratios so the layout keeps its proportions. For example,
	 * an 800x600 screen gives 1.25, so winWidth becomes 787 and fontSize1 becomes 15. Each cast
	 * truncates.
	 */
	void calcSize()
	{
		double extendX = (double)winD.width/640;
		double extendY = (double)winD.height/480;
		double extend = Math.min(extendX, extendY);

		winWidth = (int)(winWidth * extend);
		winHeight= (int)(winHeight * extend);

		fontSize1 = (int)(fontSize1 * extend);
		fontSize2 = (int)(fontSize2 * extend);
		fontSize3 = (int)(fontSize3 * extend);

		btnWidth1 =(int)( btnWidth1 * extend);
		btnHeight1= (int)(btnHeight1 * extend);
		listWidth = (int)(listWidth * extend);
		listHeight= (int)(listHeight * extend);

		logoWidth = (int)(logoWidth * extend);
		logoHeight= (int)(logoHeight * extend);
	}

	static class TitlePanel extends JPanel
	{
	 	private final KidouWin owner;
	
		TitlePanel(KidouWin owner)
		{
			this.owner = owner;	
			// Uses titleWidth and titleHeight, which no code here assigns, so they keep the int
			// default of 0.
			setPreferredSize(new Dimension(owner.titleWidth, owner.titleHeight));
			Font font = new Font("Dialog", Font.PLAIN, owner.fontSize2);
			setFont(font);
		}

		protected void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			// Text positions are derived from the font size: the second line is drawn twice as far
			// right and down as the first.
			g.drawString("トレペ  Ｗｉｎ", owner.fontSize2, owner.fontSize2);
			g.drawString("プリント学習システム", owner.fontSize2*2, owner.fontSize2*2);
		}
	}

	/**
	 * Inner class so it can reach the owner's buttons and methods; it tells buttons apart by
	 * object identity of the event source.
	 */
	class BtnListener implements ActionListener
	{
	 	public void actionPerformed(ActionEvent ae)
		{
			Object src = ae.getSource();
			if (src == null) {
				return;
			}

			// どのボタンが押されたかでアクションを変える

			if (src == btnOK) {
				btnOKClicked();
			} else
			if (src == btnDel) {
				btnDelClicked();
			} else
			if (src == btnClose) {
				endTrep();
			} else
			if (src == btnIns) {
				// The management window is created before this one is disposed, so a window stays
				// on screen throughout.
				new KanriWin();
				dispose();
			} else
			if (src == btnHlp) {
				if (Progress.helpFile != null) {
					// Help opens only when a help file was found, either at construction or for
					// the selected material.
					WSys.winHelp(null, Progress.helpFile, WSys.HELP_CONTENTS, null);
				}
			}
		}
	};	

	/**
	 * GridBag layout with the list in column 0 and the buttons in column 1. All layout values come
	 * from the owner's scaled fields.
	 */
	static class MainPanel extends JPanel
	{
	 	private final KidouWin owner;
	
		MainPanel(KidouWin owner)
		{
			this.owner = owner;

			// フォントを指定する

			Font font1 = new Font(Progress.fontName, Font.PLAIN, owner.fontSize1);
			Font font2 = new Font("Dialog", Font.PLAIN, owner.fontSize2);
			Font font3 = new Font("Dialog", Font.PLAIN, owner.fontSize3);

			GridBagLayout gb = new GridBagLayout();
			GridBagConstraints gc = new GridBagConstraints();

			// パネルの設定

			setLayout(gb);

			// 縦方向の要素をなるべく平均化するため

			gc.weighty = 1;
			// Equal weights spread spare space evenly over rows and columns.
			gc.weightx = 1;

			// 登録名の表示

			JLabel lblUser = new JLabel(Progress.userName);
			lblUser.setFont(font3);
			gc.gridx = 0;
			gc.gridy = 0;
			gc.gridwidth = 2;
			gc.gridheight = 1;
			// GridBagLayout keeps its own copy of the constraints, so the shared gc can be reset
			// and reused for the next component.
			gc.anchor = GridBagConstraints.EAST;
			gb.setConstraints(lblUser, gc);
			gc.anchor = GridBagConstraints.CENTER;
			add(lblUser);

			// 登録名の右に隙間を空ける

			Component cmp = Box.createHorizontalStrut(5);
			gc.gridx = 2;
			gc.gridy = 0;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints(cmp, gc);
			add(cmp);

			// パソコンＩＤの表示

			JLabel lblPCID = new JLabel("パソコンID : " + MKey.getMKey());
			lblPCID.setFont(font2);
			gc.gridx = 0;
			gc.gridy = 1;
			gc.gridwidth = 2;
			gc.gridheight = 1;
			gc.anchor = GridBagConstraints.EAST;
			gb.setConstraints(lblPCID, gc);
			gc.anchor = GridBagConstraints.CENTER;
			add(lblPCID);

			// ロゴを表示する GIF ファイルを ImageIcon に指定する

			String titleImageFile;
			// Picks the logo image by screen width: up to 640 uses title1, up to 800 uses title2,
			// and anything wider uses title3.
			if (owner.winD.width <= 640) {
				titleImageFile = "title1Beige.gif";
			} else
			if (owner.winD.width <= 800) {
				titleImageFile = "title2Beige.gif";
			} else {
				titleImageFile = "title3Beige.gif";
			}
			Icon logo = new ImageIcon(getClass().getResource(titleImageFile));

			// ロゴを設定する

			JLabel lblLogo = new JLabel(logo);
			gc.gridx = 0;
			gc.gridy = 2;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints(lblLogo, gc);
			add(lblLogo);

			// 共通サイズを設定しておく

			Dimension btnD1 = new Dimension(owner.btnWidth1, owner.btnHeight1);
			// Qualified creation is needed because BtnListener is an inner class of KidouWin and
			// this panel is static.
			BtnListener btnListener = owner.new BtnListener();

			// リストを作成する

			owner.makeSubjectList();
			// makeSubjectList must come first, because updateSubjectList fills and selects in the
			// JList it creates.
			owner.updateSubjectList();
			owner.subjectList.setFont(font1);
			gc.gridx = 0;
			gc.gridy = 3;
			gc.gridwidth = 1;
			// The list spans rows 3 to 8 beside the four buttons in rows 3 to 6 and the version
			// label in row 8.
			gc.gridheight = 6;
			JScrollPane spane = new JScrollPane(owner.subjectList);
			spane.setPreferredSize(new Dimension(owner.listWidth, owner.listHeight));
			gb.setConstraints(spane, gc);
			add(spane);

			// 「学習開始」ボタンを表示する

			gc.anchor = GridBagConstraints.NORTHEAST;
			owner.btnOK = new JButton("学習開始");
			owner.btnOK.setPreferredSize(btnD1);
			owner.btnOK.setFont(font1);
			owner.btnOK.addActionListener(btnListener);
			gc.gridx = 1;
			gc.gridy = 3;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints(owner.btnOK, gc);
			add(owner.btnOK);

			// 「終了」ボタンを表示する

			owner.btnClose = new JButton("終了");
			owner.btnClose.setPreferredSize(btnD1);
			owner.btnClose.setFont(font1);
			owner.btnClose.addActionListener(btnListener);
			gc.gridx = 1;
			gc.gridy = 4;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints(owner.btnClose, gc);
			add(owner.btnClose);

			// 「教材管理」ボタンを表示する

			owner.btnIns = new JButton("教材管理");
			owner.btnIns.setPreferredSize(btnD1);
			owner.btnIns.addActionListener(btnListener);
			owner.btnIns.setFont(font1);
			gc.gridx = 1;
			gc.gridy = 5;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints(owner.btnIns, gc);
			add(owner.btnIns);

			// 「ヘルプ」ボタンを表示する

			owner.btnHlp = new JButton("ヘルプ");
			owner.btnHlp.setPreferredSize(btnD1);
			owner.btnHlp.addActionListener(btnListener);
			owner.btnHlp.setFont(font1);
			gc.gridx = 1;
			gc.gridy = 6;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints(owner.btnHlp, gc);
			add(owner.btnHlp);

			// バージョン表示

			gc.anchor = GridBagConstraints.CENTER;
			JLabel lblMaker = new JLabel("Ver."+Main.versionStr+" (c)Example Inc. 2002");
			lblMaker.setFont(font1);
			gc.gridx = 1;
			gc.gridy = 8;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gc.anchor = GridBagConstraints.EAST;
			gb.setConstraints(lblMaker, gc);
			add(lblMaker);

			setPreferredSize(new Dimension(owner.winWidth, owner.winHeight));
		}
	}

	/**
	 * A double-click on the list does the same as the study-start button.
	 */
	void makeSubjectList()
	{
		subjectList = new JList();
		subjectList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		subjectList.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent me)
			{
				if (me.getClickCount() == 2) {
					btnOKClicked();
				}
			}
		});
	}

	/**
	 * subjectFile and subjectTitle are parallel arrays in list order, so a list index selects
	 * both. A null file list gives an empty list. The last used file is reselected if it is still
	 * installed.
	 */
	void updateSubjectList()
	{
		subjectFile = TrepLog.getInstalledFiles();
		if (subjectFile != null) {
			subjectTitle = new String[subjectFile.length];
			for (int i=0; i<subjectFile.length; i++) {
				subjectTitle[i] = DataBlock.getDataTitle(subjectFile[i]);
			}
		} else {
			subjectTitle = new String[0];
		}

		subjectList.setListData(subjectTitle);

		String prevFile = TrepLog.getSubjectFile();
		if (prevFile != null && prevFile.length() > 0 && subjectFile != null) {
			for (int i=0; i<subjectFile.length; i++) {
				if (prevFile.equals(subjectFile[i])) {
					subjectList.setSelectedIndex(i);
					break;
				}
			}
		}
	}

	/**
	 * Returns true when exp is 0 or negative. Otherwise exp/100 is compared with the current year
	 * minus 2000, and on equal years the remainder is compared with the current month. Access is
	 * refused once the month has passed.
	 */
	boolean checkExp()
	{
		int exp = DataRecord.getExp();
		if (exp > 0) {
			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR)-2000;
			int n = exp/100;
			if (n < year) {
				return false;
			} else
			if (n > year) {
				return true;
			}
			exp -= (n*100);
			int month = cal.get(Calendar.MONTH)+1;
			if (exp < month) {
				return false;
			}
		}

		return true;
	}

	void btnOKClicked()
	{
		// 選ばれている教材ファイルをトレペ、ウィンに知らせてウィンドウを閉じる

		int index = subjectList.getSelectedIndex();
		if (index >= 0) {
			// The current log is saved before the data file changes.
			TrepLog.saveLog();

			try {
				DataRecord.setDataFile(subjectFile[index]);
			} catch (IOException ex) {
				JOptionPane.showMessageDialog(this,
					"教材ファイルがありません。再インストールして下さい");
				// A missing file is removed from the installed list, and the list is rebuilt so
				// the entry disappears.
				TrepLog.removeInstalledName(subjectFile[index], false);
				updateSubjectList();
				return;
			}

			if (! checkExp()) {
				JOptionPane.showMessageDialog(this,
					"パスワードの有効期限が切れています。");
				return;
			}

			Progress.subjectFile = subjectFile[index];
			Progress.subjectTitle = subjectTitle[index];
			TrepLog.setSubjectFile(Progress.subjectFile);

			Progress.bmpRes = DataRecord.getBmpResolutions();
			if (Progress.bmpRes != null && Progress.bmpRes.length > 0) {
				TrepRecord.setDisplayBmp();
			}

			// The log is reloaded and progress is reset only when the material differs from the
			// one used last, so reopening the same material keeps its progress in memory.
			if (! Progress.subjectFile.equals(Progress.prevFile)) {
				TrepLog.loadLog();
				Progress.readLog();
				Progress.initInfo();
			}
			Progress.prevFile = Progress.subjectFile;

			// 教材固有のヘルプファイルの存在を調べる

			int pos = Progress.subjectFile.toLowerCase().lastIndexOf(".twd");
			if (pos > 0) {
				String helpName = Progress.subjectFile.substring(0, pos)+".hlp";
				File helpFile = new File(helpName);
				if (helpFile.exists()) {
					Progress.helpFile = helpFile.getAbsolutePath();
				}
			}

			// 教材が作られているつもりのウィンドウを開く

			int win = nextWin();
			// A result of 0 has already shown a message, and this window stays open.
			if (win > 0) {
				if (win == Progress.WIN_TOP) {
					Progress.topWinEnable = true;
				} else {
					Progress.topWinEnable = false;
				}

				switch (win) {
				case Progress.WIN_TOP: new TopWin(); break;
				case Progress.WIN_KOU: new KouWin(); break;
				case Progress.WIN_PAGE: new PageWin(); break;
				case Progress.WIN_BAN: new BanWin(); break;
				case Progress.WIN_RUI: new RuiWin(); break;
				case Progress.WIN_YOU: new YouWin(); break;
				}

				dispose();
			}
		}
	}

	/**
	 * Runs only when an entry is selected and the user confirms.
	 */
	void btnDelClicked()
	{
		// 教材をアンインストールする

		// 選ばれている教材ファイルを教材リストから外す

		int index = subjectList.getSelectedIndex();
		if (index >= 0) {
			// 確認する

			int r = JOptionPane.showConfirmDialog(
					this,
					"選択した教材のアンインストールを行います。\nよろしいですか？",
					"教材のアンインストール",
					JOptionPane.YES_NO_OPTION);

			if (r == JOptionPane.YES_OPTION) {
				// 教材への参照を開放する

				DataRecord.freeDataFile();

				TrepLog.removeInstalledName(subjectFile[index], true);
				updateSubjectList();
			}
		}
	}

	// 生成すべきｳｨﾝﾄﾞｳがあるか確認する

	int nextWin()
	{
		int win = 0;
		int btns = 0;

		// kouPage WIN_HEN goes straight to WIN_TOP. Exactly one kind of content opens its own window.
		// Two or more kinds give WIN_TOP, and none gives a message and 0.
		if (Progress.kouPage == Progress.WIN_KOU) {
			win = Progress.WIN_KOU;
			btns++;
		}
		if (Progress.kouPage == Progress.WIN_HEN) {
			return Progress.WIN_TOP;
		}
		if (Progress.kouPage == Progress.WIN_PAGE) {
			win = Progress.WIN_PAGE;
			if (++btns > 1) return Progress.WIN_TOP;
		}
		if (Progress.ruiExist) {
			win = Progress.WIN_RUI;
			if (++btns > 1) return Progress.WIN_TOP;
		}
		if (Progress.youName != null) {
			win = Progress.WIN_YOU;
			if (++btns > 1) return Progress.WIN_TOP;
		}
		if (Progress.banExist) {
			win = Progress.WIN_BAN;
			if (++btns > 1) return Progress.WIN_TOP;
		}
		if (btns == 1) {
			return win;
		}

		JOptionPane.showMessageDialog(this, "有効な教材データがありません");
		return 0;
	}

	// 背景を塗りつぶさない

	public void update(Graphics g)
	{
	}

	/**
	 * Recurses into nested JPanels. Among leaf components, only check boxes are painted beige, and
	 * a skipped named component also shields its children.
	 */
	public static void setBackColor(JPanel p)
	{
		Component[] cmp = p.getComponents();
		for (int i=0; i<cmp.length; i++) {
			String name = cmp[i].getName();
			if (name != null && name.equals(NOBEIGE)) {
				continue;
			}
			if (cmp[i] instanceof JPanel)
			{
				setBackColor((JPanel)(cmp[i]));
			}
			if (cmp[i] instanceof JCheckBox)
			{
				cmp[i].setBackground(TColor.BEIGE);
			}
		}
		p.setBackground(TColor.BEIGE);
	}

	/**
	 * Loads the logs and initialises the parsers and images. It then picks the rounded font if it
	 * is installed, falling back to "Dialog", and reads the user name.
	 */
	public static void startTrep()
	{
		TrepLog.load();
		DParser.init();
		NumberImage.init();
		TitleImage.init();

		// 使用可能なフォントを確認する

		GraphicsEnvironment ge =
			GraphicsEnvironment.getLocalGraphicsEnvironment();
		String[] family = ge.getAvailableFontFamilyNames();

		Progress.fontName = "Dialog";
		String fontName = "HG丸ｺﾞｼｯｸM-PRO";
		for (int i=0; i<family.length; i++) {
			if (fontName.equals(family[i])) {
				Progress.fontName = fontName;
				break;
			}
		}

		// 登録名を読み込む

		File user = new File(System.getProperty("user.dir"), CNFFILE);
		Progress.userName = "user name";
		if (user.exists()) {
			// Any read or cast failure is ignored and keeps the "user name" default.
			try {
				ObjectInputStream in =
					new ObjectInputStream(new FileInputStream(user));
				try {
					String name = (String)in.readObject();
					if (name != null) {
						Progress.userName = name;
					}
				} finally {
					in.close();
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Releases the parsers and images, saves both logs, then ends the process.
	 */
	public static void endTrep()
	{
				DParser.uninit();
				TitleImage.uninit();
				NumberImage.uninit();
				TrepLog.save();
				TrepLog.saveLog();
				System.exit(0);
	}
}
