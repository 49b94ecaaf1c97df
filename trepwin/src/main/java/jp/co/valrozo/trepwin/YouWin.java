/*
 * Shows a full-screen window that lists each code from TrepRecord.getAllYoutenCodes as a
 * selectable button, lets the user display or print the chosen ones, and moves to other windows.
 * The constructor loads the codes, scales every size to the screen, binds keys and builds
 * MainPanel, which calls youtenPanel to fill the ButtonArray and scroll pane and assigns the
 * button fields. Button i always stands for codes[i], so the selection, the saved log and the
 * document built by makeDoc all share that index. Handlers that leave the window call
 * savePageInput first, so the scroll position and selection are kept in TrepLog and restored by
 * youtenPanel the next time the window is built.
 */
package jp.co.valrozo.trepwin;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import jp.co.valrozo.trepwin.component.ButtonArray;
import jp.co.valrozo.trepwin.component.CenteringPanel;

public class YouWin extends BaseWin implements ActionListener {
	/**
	 * Screen size; the frame takes the whole screen, while MainPanel gets the scaled winWidth by
	 * winHeight as its preferred size.
	 */
	Dimension winD = WinTool.screenD;
	
	/**
	 * Base sizes for a 640 by 480 screen; calcSize rescales them in place, so it must run exactly
	 * once, before any of them is read.
	 */
	int winWidth = 630;int winHeight = 450;
	int fontSize0 = 9; //小ボタンフォント
	int fontSize1 = 12; //通常フォント
	int fontSize2 = 20; //見出しフォント
	int fontSize3 = 14; //見出し２フォント
	int btnWidth1 = 100;int btnHeight1 = 30; //長ボタン
	int btnWidth2 = 52;int btnHeight2 = 18; //小ボタン
	int btnWidth3 = 92;int btnHeight3 = 20; //機能ボタン
	int selBtnWidth = 70; int selBtnHeight = 25; //選択ボタン
	int scrollHeight = 250; //スクロールペイン高さ
	
	Font font1 = null;  //通常フォント
	
	/**
	 * Index i here matches button i of ba, which savePageInput and btnFuncClicked rely on.
	 */
	byte[][] codes; //要点コード群
	/**
	 * Chooses between the one-column titled list and the five-column number grid in youtenPanel.
	 */
	boolean hasTitle; //要点コードの中に要点タイトルを持っているものがあるか
	
	JButton btnClear; //選択クリア
	/**
	 * Three groups of three; only indices 0, 3 and 6 are enabled and wired to a listener.
	 */
	JButton[] btnFunc; //機能ボタン（９つ）
	JButton btnEsc; //ESC
	JButton btnHlp; //HELP
	JButton btnMenu; //メニュー
	JButton btnKyou; //教材選択
	JButton btnRui; //類題
	JButton btnKouPage; //前のページ
	JButton btnBan; //番号
	
	ButtonArray ba; //選択ボタン配列
	JScrollPane sp; //スクロールペイン

	/**
	 * Returns WIN_YOU if any youten codes or PDF youten codes exist, otherwise 0.
	 */
	public static int nextWin() {
		byte[][] codes = TrepRecord.getYoutenCodes();
		if (codes != null && codes.length > 0) return Progress.WIN_YOU;
		codes = TrepRecord.getPDFYoutenCodes();
		if (codes != null && codes.length > 0) return Progress.WIN_YOU;
		return 0;
	}
	
	public YouWin() {
		super(Progress.subjectTitle);
		DataRecord record = DataRecord.getRecord("");
		// The loop stops at the first record with a non-empty FT_YOUTITLE, so hasTitle stays false
		// when none has one, including when the array is empty.
		codes = TrepRecord.getAllYoutenCodes();
		for (int i =0; i < codes.length; i++) {
			record = DataRecord.getRecord(codes[i]);
			String title = record.getString(FieldTag.FT_YOUTITLE);
			if (title != null && title.length() > 0) {
				hasTitle = true;
				break;
			}
		}

		// Sizes must be scaled before font1 and MainPanel are built, because both read them.
		calcSize();
		
		this.setSize(winD);
		font1 = new Font(Progress.fontName,Font.PLAIN,fontSize1);
		
		// Frame key listener for ESC and F1, F5 to F8; ENTER is bound separately on the root pane.
		addKeyListener(new FuncListener(this));
		setEnterAction();

		// MainPanel assigns ba, sp and all button fields, so the click and key handlers work only
		// after this line.
		mainPanel = new MainPanel(this);
		CenteringPanel cp = new CenteringPanel(mainPanel);
		KidouWin.setBackColor(cp);
		
		getContentPane().add(cp);
		WinTool.setWindowMonitor(this);
		setResizable(false);
		setVisible(true);
	}

	void calcSize() {
		// The smaller ratio keeps the layout inside the screen. For 1280 by 1024, extendX is 2.0
		// and extendY about 2.13, so extend is 2.0, winWidth becomes 1260 and fontSize1 24; the
		// casts truncate, so at 1024 by 768 (extend 1.6) fontSize0 becomes 14 from 14.4.
		double extendX = winD.width / 640.0;
		double extendY = winD.height / 480.0;
		double extend = Math.min(extendX, extendY);
		winWidth = (int)(winWidth * extend);
		winHeight = (int)(winHeight * extend);
		fontSize0 = (int)(fontSize0 * extend);
		fontSize1 = (int)(fontSize1 * extend);
		fontSize2 = (int)(fontSize2 * extend);
		fontSize3 = (int)(fontSize3 * extend);
		btnWidth1 = (int)(btnWidth1 * extend);
		btnHeight1 = (int)(btnHeight1 * extend);
		btnWidth2 = (int)(btnWidth2 * extend);
		btnHeight2 = (int)(btnHeight2 * extend);
		btnWidth3 = (int)(btnWidth3 * extend);
		btnHeight3 = (int)(btnHeight3 * extend);
		selBtnWidth = (int)(selBtnWidth * extend);
		selBtnHeight = (int)(selBtnHeight * extend);
		scrollHeight = (int)(scrollHeight * extend);

	}
	
	/**
	 * Calls the handlers directly rather than through the buttons, so each handler whose button
	 * can be disabled checks isEnabled itself.
	 */
	static class FuncListener extends KeyAdapter {
		private final YouWin win;
		FuncListener(YouWin win) {
			this.win = win;
		}
		public void keyPressed(KeyEvent event) {
			int keycode = event.getKeyCode();
			if (keycode == KeyEvent.VK_ESCAPE) {
				win.btnEscClicked();
			} else if (keycode == KeyEvent.VK_F1) {
				win.btnHlpClicked();
			} else if (keycode == KeyEvent.VK_F5) {
				win.btnRuiClicked();
			} else if (keycode == KeyEvent.VK_F6) {
				win.btnKouPageClicked();
			} else if (keycode == KeyEvent.VK_F7) {
				win.btnBanClicked();
			} else if (keycode == KeyEvent.VK_F8) {
				win.btnKyouClicked();
			}
		}
	}
	
	/**
	 * Covers ESC, kyou, menu, clear and function buttons 0 and 3; the buttons are registered with
	 * the YouWin itself, whose actionPerformed below does the dispatch.
	 */
	class BtnListener implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			Object src = ae.getSource();
			if (src == null) return; 
			if (src == btnEsc) btnEscClicked();
			else if (src == btnKyou) btnKyouClicked();
			else if (src == btnMenu) btnMenuClicked();
			else if (src == btnClear) {
				ba.clearAll();
			} else if (src == btnFunc[0]) btnFuncClicked(0);
			else if (src == btnFunc[3]) btnFuncClicked(3);
		}
	}
	
	/**
	 * WHEN_IN_FOCUSED_WINDOW makes ENTER start display (function 0) whichever child component has
	 * focus.
	 */
	void setEnterAction() {
		ActionListener enterAction = new ActionListener() { public void actionPerformed(ActionEvent ae) {
			btnFuncClicked(0);
		}};
		getRootPane().registerKeyboardAction(enterAction,
		KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), 
		JComponent.WHEN_IN_FOCUSED_WINDOW);
	}
	
	/**
	 * Sources are compared by identity with each button field; anything else is looked up in
	 * btnFunc, and the first match passes its index, which btnFuncClicked switches on.
	 */
	public void actionPerformed(ActionEvent ae) {
		Object src = ae.getSource();
		if (src == null) return; 
		if (src == btnEsc) btnEscClicked();
		else if (src == btnHlp) btnHlpClicked();
		else if (src == btnKyou) btnKyouClicked();
		else if (src == btnRui) btnRuiClicked();
		else if (src == btnBan) btnBanClicked();
		else if (src == btnKouPage) btnKouPageClicked();
		else if (src == btnMenu) btnMenuClicked();
		else if (src == btnClear) {
			ba.clearAll();
		} else {
			for (int i = 0; i < btnFunc.length; i++) {
				if (src == btnFunc[i]) {
					btnFuncClicked(i);
					return;
				}
			}
		}
	}

	/**
	 * Bytes 1 to 4 of the code form the displayed number, decoded with the default charset; a code
	 * shorter than five bytes throws ArrayIndexOutOfBoundsException. makeDoc reads the same slice.
	 */
	String getYouban(byte[] code) {
		byte[] youban = new byte[4];
		for (int i = 0; i < 4; i++) {
			youban[i] = code[i+1];
		}
		return new String(youban);
	}
	
	/**
	 * A restored selection clears its flag, so it lasts only until the panel is next built unless
	 * savePageInput sets it again; codes already displayed or printed get the amikake marking.
	 */
	void setButtonStat(int btnIndex, YouLog ylog) {
		if(ylog.selected) {
			ba.setSelected(btnIndex,true);
			ylog.selected = false;
		}
		if (ylog.youDisped || ylog.youPrinted) {
			ba.setButtonAmikake(btnIndex);
		}
	}
	
	Component youtenPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel,BoxLayout.Y_AXIS));

		JLabel lbl = new JLabel(Progress.youName + "項目選択");
		Font font2 = new Font("Dialog",Font.PLAIN, fontSize2);
		lbl.setFont(font2);

		JPanel p = new JPanel();
		p.add(lbl);
		panel.add(p);
		p = new JPanel();


		// Holds youButton, the top visible button index saved by savePageInput; null until a state
		// has been saved.
		SubLog sublog = TrepLog.getSubLog();

		if (hasTitle) {
			// one button per row, showing number and title
			ba = new ButtonArray(selBtnWidth*5, selBtnHeight, font1,
				1);
			ba.setDefaultColor(Color.white);
			ba.setHorizontalAlignment(JLabel.LEFT);

			String fontName = Progress.fontName;	
			if (fontName.equals("Dialog")){ // User not set the font
		        fontName="ＭＳ ゴシック"; // MS Gothic is font for Japanese
		    } 
			
			// Each label is the number plus two spaces and the title when one exists, otherwise
			// just the number, drawn as an icon in the chosen font.
			for (int i = 0; i < codes.length; i++) {
				String youban = getYouban(codes[i]);
				DataRecord record = DataRecord.getRecord(codes[i]);
				String title = record.getString(FieldTag.FT_YOUTITLE); // Get title of youten
				if (title != null && title.length() > 0) {
					youban = youban +"  "+ title;
				}

				// Use title icon as button label.
				ba.add(getTitleIcon(youban,fontName,fontSize1));
				
				// The log key is the whole code decoded as a string, the same key savePageInput
				// writes.
				String key = new String(codes[i]);
				YouLog ylog = (YouLog)TrepLog.getLog(key);
				if (ylog != null) setButtonStat(i,ylog);
			}
		
			// Colours are applied once, after all buttons and their restored states are in place.
			ba.updateButtonColor();
			sp = new JScrollPane(ba);
			sp.getViewport().setPreferredSize(new Dimension(selBtnWidth*5,scrollHeight));
			p.add(sp);
			panel.add(p);
			if (sublog != null) {
				// With one button per row the saved index is the row, so index 7 scrolls to y = 7
				// * selBtnHeight.
				sp.getViewport().setViewPosition(new Point(0,selBtnHeight*sublog.youButton));
			}
		} else {
			// Five buttons per row, matching the scroll width of selBtnWidth*5.
			ba = new ButtonArray(selBtnWidth, selBtnHeight, font1, 5);
			ba.setDefaultColor(Color.white);
			for (int i = 0; i < codes.length; i++) {
				String youban = getYouban(codes[i]);
				ba.add(youban);
				String key = new String(codes[i]);
				YouLog ylog = (YouLog)TrepLog.getLog(key);
				if (ylog != null) setButtonStat(i,ylog);
			}
			ba.updateButtonColor();
			sp = new JScrollPane(ba);
			sp.getViewport().setPreferredSize(new Dimension(selBtnWidth*5,scrollHeight));
			p.add(sp);
			panel.add(p);
			if (sublog != null) {
				// Five buttons per row, so index 12 is row 2 and scrolls to y = 2 * selBtnHeight.
				sp.getViewport().setViewPosition(new Point(0,selBtnHeight*(sublog.youButton/5)));
			}
			
		}
		panel.setBorder(new EtchedBorder());
		return panel;
	}

	/**
	 * Six-column, five-row grid: the youten panel spans columns 0 to 3 and rows 0 to 2, the clear
	 * button columns 4 and 5, the three function groups take two columns each on row 3, and six
	 * buttons fill row 4; the shared constraints object keeps weightx 1.0 and any field not reset.
	 */
	static class MainPanel extends JPanel {
		private final YouWin win;

		static class FuncPanel extends JPanel {
			private final MainPanel mainPanel;
			/**
			 * Adds btn[pos] to btn[pos+2], so all three must already exist; MainPanel creates it
			 * only after the third button of a group.
			 */
			FuncPanel(MainPanel mainPanel, String title, JButton[] btn, int pos, Color col) {
				this.mainPanel = mainPanel;
				
				Font font3 = new Font(Progress.fontName,Font.PLAIN, mainPanel.win.fontSize3);
				for (int i = pos; i < pos + 3; i++) {
					add(btn[i]);
				}
				setBackground(col);
				setName("nobeige");
				TitledBorder border = new TitledBorder(new EmptyBorder(1,1,1,1),title,TitledBorder.CENTER, TitledBorder.BELOW_TOP, font3);
				setBorder(border);
			}
		}

		MainPanel(YouWin win) {
			this.win = win;
			GridBagLayout gb = new GridBagLayout();
			GridBagConstraints gc = new GridBagConstraints();
			setLayout(gb);

			gc.weightx = 1.0;
			gb.rowWeights = new double[5];
			for (int i = 0; i < gb.rowWeights.length; i++) {
				gb.rowWeights[i] = 1.0;
			}
			// youtenPanel also sets win.ba and win.sp.
			Component youten = win.youtenPanel();
			gc.gridx = 0;
			gc.gridy = 0;
			gc.gridwidth = 4;
			gc.gridheight = 3;
			gb.setConstraints(youten,gc);
			this.add(youten);

			Dimension btnD1 = new Dimension(win.btnWidth1, win.btnHeight1);
			win.btnClear = new JButton("選択クリア");
			win.btnClear.setPreferredSize(btnD1);
			win.btnClear.setFont(win.font1);
			win.btnClear.addActionListener(win);
			gc.gridx = 4;
			gc.gridy = 0;
			gc.gridwidth = 2;
			gc.gridheight = 2;
			gb.setConstraints(win.btnClear, gc);
			this.add(win.btnClear);
			
			
			Dimension btnD2 = new Dimension(win.btnWidth2, win.btnHeight2);
			Dimension btnYouSize = new Dimension(win.selBtnWidth, win.btnHeight2);
			Font font0 = new Font(Progress.fontName,Font.PLAIN, win.fontSize0);
			// Nine labels in three identical groups; group j gets title[j] and pColor[j].
			String[] bname = {Progress.youName,"解答","両方",Progress.youName,"解答","両方",Progress.youName,"解答","両方"};
			String[] title= {"表示","印刷","設定⇒印刷"};
			Color[] pColor = {TColor.LBLUE,TColor.LPINK,TColor.LGREEN};
			win.btnFunc = new JButton[bname.length];
			for (int i = 0; i < bname.length; i++) {
				win.btnFunc[i] = new JButton(bname[i]);
				win.btnFunc[i].setFont(font0);
				// Only the first button of each group gets the selection width and a listener; the
				// other two are disabled.
				if (i % 3 == 0) {
					win.btnFunc[i].setPreferredSize(btnYouSize);
					win.btnFunc[i].addActionListener(win);
				} else {
					win.btnFunc[i].setPreferredSize(btnD2);
					win.btnFunc[i].setEnabled(false);
				}
				// After the third button of a group its panel goes to row 3 at column j*2; for i =
				// 5, j is 1, so the panel starts at column 2 and holds buttons 3 to 5.
				if (i % 3 == 2) {
					int j = i / 3;
					FuncPanel fp = new FuncPanel(this, title[j], win.btnFunc, i-2, pColor[j]);
					gc.gridx = j * 2;
					gc.gridy = 3;
					gc.gridwidth = 2;
					gc.gridheight = 1;
					gb.setConstraints(fp, gc);
					add(fp);
				}
			}
			
			Dimension btnD3 = new Dimension(win.btnWidth3, win.btnHeight3);
			win.btnHlp = new JButton("HELP／F1");
			win.btnHlp.setPreferredSize(btnD3);
			win.btnHlp.setFont(font0);
			win.btnHlp.addActionListener(win);
			gc.gridx = 0;
			gc.gridy = 4;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints(win.btnHlp, gc);
			this.add(win.btnHlp);

			win.btnRui = new JButton("類題／F5");
			// Disabling here also blocks F5, since btnRuiClicked checks isEnabled; the same holds
			// for F6 and F7 below.
			if (!Progress.ruiExist) win.btnRui.setEnabled(false);
			win.btnRui.setPreferredSize(btnD3);
			win.btnRui.setFont(font0);
			win.btnRui.addActionListener(win);
			gc.gridx = 1;
			gc.gridy = 4;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints(win.btnRui, gc);
			this.add(win.btnRui);
			
			win.btnKouPage = new JButton(Progress.kouPageTitle + "／F6");
			if (Progress.kouPage == 0) win.btnKouPage.setEnabled(false);
			win.btnKouPage.setPreferredSize(btnD3);
			win.btnKouPage.setFont(font0);
			win.btnKouPage.addActionListener(win);
			gc.gridx = 2;
			gc.gridy = 4;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints(win.btnKouPage, gc);
			this.add(win.btnKouPage);

			win.btnBan = new JButton("番号／F7");
			if (!Progress.banExist) win.btnBan.setEnabled(false);
			win.btnBan.setPreferredSize(btnD3);
			win.btnBan.setFont(font0);
			win.btnBan.addActionListener(win);
			gc.gridx = 3;
			gc.gridy = 4;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints(win.btnBan, gc);
			this.add(win.btnBan);

			win.btnKyou = new JButton("教材選択/F8");
			win.btnKyou.setPreferredSize(btnD3);
			win.btnKyou.setFont(font0);
			win.btnKyou.addActionListener(win);
			gc.gridx = 4;
			gc.gridy = 4;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints(win.btnKyou, gc);
			this.add(win.btnKyou);

			win.btnEsc = new JButton("終了／ESC");
			win.btnEsc.setPreferredSize(btnD3);
			win.btnEsc.setFont(font0);
			win.btnEsc.addActionListener(win);
			gc.gridx = 5;
			gc.gridy = 4;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints(win.btnEsc, gc);
			this.add(win.btnEsc);


			setPreferredSize(new Dimension(win.winWidth, win.winHeight));
		}

	}

	/**
	 * Creates the SubLog under Progress.subjectTitle if absent, stores the index of the button at
	 * the viewport's top-left corner, and marks a YouLog as selected for each selected code.
	 * Unselected codes are not cleared here, because setButtonStat clears each flag when it
	 * restores it.
	 */
	void savePageInput() {
		SubLog sublog = TrepLog.getSubLog();
		if (sublog == null) {
			sublog = new SubLog();
			TrepLog.setLog(Progress.subjectTitle,sublog);
		}
		sublog.youButton = ba.getButtonIndexAt(sp.getViewport().getViewPosition());
		for (int i = 0; i < codes.length; i++) {
			if (ba.isSelected(i)) {
				String key = new String(codes[i]);
				YouLog ylog = (YouLog)TrepLog.getLog(key);
				if (ylog == null) {
					ylog = new YouLog();
					TrepLog.setLog(key,ylog);
				}
				ylog.selected = true;
			}
		}
	}
	
	/**
	 * For each code in the given order, adds a header entry with the number from bytes 1 to 4, the
	 * youten name and visibility from TrepRecord.hasTitle; then, only if the record exists and has
	 * at least one FT_SETUMEI field, a second entry holding the record. Three codes thus yield
	 * three to six entries.
	 */
	static DDocParent makeDoc(byte[][] youcodes) {
		DDocParent docParent = new DDocParent();
		for (int i = 0; i < youcodes.length; i++) {
			MonBase mon = new MonBase();
			mon.youten = true;
			mon.header = true;
			mon.bangou = new String(youcodes[i],1,4);
			//set name of youten from Progress
			mon.yname = new String(Progress.youName);
			mon.visible = TrepRecord.hasTitle(youcodes[i]);
			docParent.add(mon);
			DataRecord record = DataRecord.getRecord(youcodes[i]);
			if (record != null) {
				int[] findex = record.listFieldIndex(FieldTag.FT_SETUMEI);
				if (findex.length > 0) {
					mon = new MonBase();
					mon.youten = true;
					mon.setsumei = true;
					mon.add(record);
					docParent.add(mon);
				}
			}
		}
		return docParent;
	}
	
	void btnRuiClicked() {
		if (btnRui.isEnabled()) {
			savePageInput();
			new RuiWin();
			this.dispose();
		}
	}
	
	void btnBanClicked() {
		if (btnBan.isEnabled()) {
			savePageInput();
			new BanWin();
			this.dispose();
		}
	}

	void btnMenuClicked() {
		// Leaves only when Progress.topWinEnable is set; state is saved before the next window is
		// created and this one disposed.
		if (Progress.topWinEnable) {
			savePageInput();
			new TopWin();
			this.dispose();
		}
	}
	
	void btnKouPageClicked() {
		if (btnKouPage.isEnabled()) {
			// Only kouPage WIN_PAGE, WIN_KOU and WIN_HEN open a window. Other non-zero values do
			// nothing, and 0 disables the button.
			if (Progress.kouPage == Progress.WIN_PAGE) {
				savePageInput();
				new PageWin();
				this.dispose();
			} else if (Progress.kouPage == Progress.WIN_KOU) {
				savePageInput();
				new KouWin();
				this.dispose();
			} else if (Progress.kouPage == Progress.WIN_HEN) {
				savePageInput();
				new TopWin();
				this.dispose();
			}
			
		}
	}
	/**
	 * Not gated by any flag: saves state, opens KidouWin and closes this window.
	 */
	void btnKyouClicked() {
		savePageInput();
		new KidouWin();
		this.dispose();
	}

	/**
	 * Saves state before ending through KidouWin.endTrep; this method does not dispose the window
	 * itself.
	 */
	protected void btnEscClicked() {
		savePageInput();
		KidouWin.endTrep();
	}
	
	void btnFuncClicked(int index) {
		// An empty selection stops with a prompt before any document is built.
		if (!ba.isSelectedExist()) {
			JOptionPane.showMessageDialog(this,Progress.youName+"を選択して下さい。");
			return;
		}

		Vector v = new Vector();
		// Selected codes are collected in button order, which is also the order of codes.
		for (int i = 0; i < codes.length; i++) {
			if (ba.isSelected(i)) {
				v.add(codes[i]);
			}
		}
		byte[][] youcodes = new byte[v.size()][];
		v.toArray(youcodes);
		DDocParent doc = makeDoc(youcodes);
		if (doc == null) {
			JOptionPane.showMessageDialog(this,"対象となる要点がありません");
			return;
		}
		
		switch(index) {
		// Display leaves this window, so the state is saved first and WIN_YOU is recorded as the
		// previous window. This is the same value nextWin returns.
		case 0: 
			savePageInput();
			Progress.setPrevWin(Progress.WIN_YOU);
			// Disabled before the next window opens, so this window takes no further input.
			this.setEnabled(false);
			Progress.pushDoc(doc);
			new DispWin(0,3);
			this.dispose();
			break;
		case 3: 
			// Printing keeps this window open, so the document is pushed only around the print
			// call and popped right after; index 3 passes false and index 6 true as the first
			// print argument.
			Progress.pushDoc(doc);
			PDoc.print(false,Progress.tate,false,false,false,this);
			Progress.popDoc();
			break;
		case 6: 
			Progress.pushDoc(doc);
			PDoc.print(true,Progress.tate,false,false,false,this);
			Progress.popDoc();
			break;
		}
	}
		

}
