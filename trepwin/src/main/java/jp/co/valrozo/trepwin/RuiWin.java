/*
 * Builds a Swing window that lists the codes from TrepRecord as toggle buttons and lets the user
 * display or print the selected ones. The output goes either as a bitmap document through makeDoc,
 * DispWin and PDoc, or as PDF files through procPDF; the choice is fixed by the first code. The
 * constructor scales all sizes, then MainPanel calls ruidaiPanel, naiyouSitei and answerOption,
 * which fill the shared fields ba, sp, the check boxes and btnFunc. Nine function buttons are read
 * by index: index/3 picks display, print or print with settings, and index%3 picks problem, answer
 * or both. Selections and options are written to TrepLog by savePageInput before the window moves
 * on, and the panel builders read them back on the next open.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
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

public class RuiWin extends BaseWin implements ActionListener {
	/**
	 * Screen size; the window is sized to the whole screen and calcSize scales every size below
	 * against it.
	 */
	Dimension winD = WinTool.screenD;
	/**
	 * Sizes for a 640x480 screen; calcSize rescales them in place, so it must run exactly once or
	 * the scaling compounds.
	 */
	int winWidth = 630;
	int winHeight = 450;
	int fontSize1 = 12;
	int fontSize2 = 9;
	int fontSize3 = 20;
	int fontSize4 = 14;
	int btnWidth1 = 100;
	int btnHeight1 = 30;
	int btnWidth2 = 92;
	int btnHeight2 = 20;
	int btnWidth3 = 52;
	int btnHeight3 = 18;
	int selBtnWidth = 70;
	int selBtnHeight = 25;
	int scrollHeight = 250;
	int chkBoxWidth = 100;
	int chkBoxHeight = 18;
	Font font1;
	Font bold;

	/**
	 * Field initializer, so it is loaded before the constructor body; bytes 1..4 of each code give
	 * the number shown on its button (see getRuiban).
	 */
	byte[][] codes = TrepRecord.getAllRuiTitleCodes();
	/**
	 * True when any code's record has a non-empty title; selects the one-column titled list
	 * instead of the five-column number grid.
	 */
	boolean hasTitle;
	/**
	 * Decided from codes[0] alone; picks the makeDoc/DispWin path over procPDF in btnFuncClicked.
	 */
	boolean isBitmap;

	/**
	 * TrepLog keys under which savePageInput stores the content option ("both", "set", "mon") and
	 * the answer option ("yes", "no").
	 */
	static final String SETSUMEI = "setsumei";
	static final String KAITOU = "rKaitou";

	JButton btnClear;
	JButton[] btnFunc;
	JButton btnEsc;
	JButton btnHlp;
	JButton btnMenu;
	JButton btnKyou;
	JButton btnKouPage;
	JButton btnYou;
	JButton btnBan;

	/**
	 * True while "explanation only" is chosen; then every function button with i%3 != 0 (answer
	 * and both) is disabled.
	 */
	boolean setOnly;

	ButtonArray ba;
	JScrollPane sp;
	JCheckBox chkBoth;
	JCheckBox chkSetumei;
	JCheckBox chkMondai;
	JCheckBox chkKaitou;
	JCheckBox chkKaisetsu;
	
	// 次に開くウインドウを戻す
	public static int nextWin() {
		// Returns WIN_RUI when either title list is non-empty, otherwise 0, so callers can skip
		// this window when there is nothing to choose.
		byte[][] rcodes = TrepRecord.getRuiTitleCodes();
		if( rcodes != null && rcodes.length > 0 ) {
			return Progress.WIN_RUI;
		}
		rcodes = TrepRecord.getPDFRuiTitleCodes();
		if( rcodes != null && rcodes.length > 0 ) {
			return Progress.WIN_RUI;
		}
		return 0;
	}

	public RuiWin() {
		super(Progress.subjectTitle);
		// The bitmap or PDF mode is taken from the first code only, so a mixed list is handled as
		// whichever kind comes first.
		if( codes != null && TrepRecord.isBitmapRui(codes[0]) ) {
			isBitmap = true;
		}
		// Stops at the first record with a non-empty title; one titled record is enough to switch
		// the whole list to the titled layout.
		for (int i = 0; i < codes.length; i++) {
			DataRecord record = DataRecord.getRecord(codes[i]);
			String title = record.getString(FieldTag.FT_RUITITLE);
			if (title != null && title.length() > 0) {
				hasTitle = true;
				break;
			}
		}

		// Must run before the fonts and panels are built, because they read the scaled sizes.
		calcSize();

		setSize(winD);

		font1 = new Font(Progress.fontName, Font.PLAIN, fontSize1);
		bold = new Font(Progress.fontName, Font.BOLD, fontSize1);

		// ESC and F-keys go through this listener on the frame, apart from the buttons' own action
		// listeners.
		addKeyListener( new FuncListener(this) );

		// Enter acts like function button 0 (display problems), whichever component has focus.
		setEnterAction();

		// MainPanel assigns win.btnClear, btnFunc and the other button fields, and ruidaiPanel
		// assigns ba and sp, so those fields are null until this returns.
		mainPanel = new MainPanel(this);
		CenteringPanel cp = new CenteringPanel(mainPanel);
		KidouWin.setBackColor(cp);

		getContentPane().add(cp);
		WinTool.setWindowMonitor(this);
		setResizable(false);
		setVisible(true);
	}
	
	// サイズを再計算
	void calcSize() {
  	// Uses the smaller of the two ratios so the layout fits both ways; e.g. 1024x768 gives 1.6 and
  	// 1.6, so winWidth 630 becomes 1008 and fontSize2 9*1.6=14.4 truncates to 14.
  	double extendX = winD.width/640.0;
  	double extendY = winD.height/480.0;
  	double extend = Math.min( extendX, extendY );
  	winWidth = (int)(winWidth * extend);
  	winHeight = (int)(winHeight * extend);
  	fontSize1 = (int)(fontSize1 * extend);
  	fontSize2 = (int)(fontSize2 * extend);
  	fontSize3 = (int)(fontSize3 * extend);
  	fontSize4 = (int)(fontSize4 * extend);
  	btnWidth1 = (int)(btnWidth1 * extend);
  	btnHeight1 = (int)(btnHeight1 * extend);
  	btnWidth2 = (int)(btnWidth2 * extend);
  	btnHeight2 = (int)(btnHeight2 * extend);
  	btnWidth3 = (int)(btnWidth3 * extend);
  	btnHeight3 = (int)(btnHeight3 * extend);
  	selBtnWidth = (int)(selBtnWidth * extend);
  	selBtnHeight = (int)(selBtnHeight * extend);
  	scrollHeight = (int)(scrollHeight * extend);
  	chkBoxWidth = (int)(chkBoxWidth * extend);
  	chkBoxHeight = (int)(chkBoxHeight * extend);
	}

	// キーリスナ
	static class FuncListener extends KeyAdapter {
		private final RuiWin win;

		FuncListener( RuiWin win ) {
			this.win = win;
		}

		/**
		 * F5 to F7 handlers check their button's enabled state themselves, since a key press
		 * bypasses a disabled button.
		 */
		public void keyPressed(KeyEvent event) {
			int keycode = event.getKeyCode();
			if( keycode == KeyEvent.VK_ESCAPE ) {							// ESC
				win.btnEscClicked();
			} else if( keycode == KeyEvent.VK_F1 ) {			// F1
				win.btnHlpClicked();
			} else if( keycode == KeyEvent.VK_F5 ) {			// F5
				win.btnKouPageClicked();
			} else if( keycode == KeyEvent.VK_F6 ) {			// F6
				win.btnYouClicked();
			} else if( keycode == KeyEvent.VK_F7 ) {			// F7
				win.btnBanClicked();
			} else if( keycode == KeyEvent.VK_F8 ) {			// F8
				win.btnKyouClicked();
			}
		}
	}
	
	// ボタンリスナ
	class BtnListener implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			Object src = ae.getSource();
			if (src == null) { // nothing to do
				return;
			}
			if (src == btnEsc) { // 終了ボタンクリック
				btnEscClicked();
			} else if( src == btnKyou ) {
				btnKyouClicked();
			} else if( src == btnMenu ) {
				btnMenuClicked();
			} else if( src == btnClear ) {
				btnClearClicked();
			} else {
				for( int i=0; i<btnFunc.length; i++ ) {
					if( src == btnFunc[i] ) {
						btnFuncClicked(i);
						return;
					}
				}
												
			}
		}
	}

	// リターンキーの指定
	void setEnterAction() {
		// WHEN_IN_FOCUSED_WINDOW lets Enter fire even when focus is inside the scroll pane or on a
		// check box.
		ActionListener enterAction = new ActionListener() {
			public void actionPerformed ( ActionEvent ae ) {
				btnFuncClicked(0);
			}
		};
		getRootPane().registerKeyboardAction( enterAction, 
			KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), 
			JComponent.WHEN_IN_FOCUSED_WINDOW );
	}

	// ボタンクリック
	public void actionPerformed( ActionEvent ae ) {
		Object src = ae.getSource();
		if (src == null) { // Nothing to do
			return;
		}
		// Any content check box recomputes setOnly from chkSetumei; the source then matches none
		// of the button branches below, so nothing else runs.
		if( src == chkMondai || src == chkSetumei || src == chkBoth ) {
			setOnly = chkSetumei.isSelected();
			if( setOnly ) {
				// The fixed count 9 matches the nine buttons built in MainPanel; indexes
				// 1,2,4,5,7,8 are the ones toggled.
				for( int i=0; i<9; i++ ) {
					if( i%3 != 0 ) {
						btnFunc[i].setEnabled(false);
					}
				}
			} else {
				for( int i=0; i<9; i++ ) {
					if( i%3 != 0 ) {
						btnFunc[i].setEnabled(true);
					}
				}
			}
		}

		if (src == btnEsc) { // 終了ボタンクリック
			btnEscClicked();
		} else if( src == btnHlp ) {
			btnHlpClicked();
		} else if( src == btnKyou ) {
			btnKyouClicked();
		} else if( src == btnMenu ) {
			btnMenuClicked();
		} else if( src == btnClear ) {
			btnClearClicked();
		} else if( src == btnKouPage ) {
			btnKouPageClicked();
		} else if( src == btnYou ) {
			btnYouClicked();
		} else if( src == btnBan ) {
			btnBanClicked();
		} else {
			// The position in btnFunc is the index btnFuncClicked decodes into action and mode.
			for (int i = 0; i < btnFunc.length; i++) {
				if (src == btnFunc[i]) {
					btnFuncClicked(i);
					return;
				}	
			}				
		}
	}

	// コードから類題番号
	String getRuiban( byte[] code ) {
		// Takes bytes 1..4 of the code as the four-character number, decoded with the platform
		// charset; the code must be at least five bytes long.
		byte[] ruiban = new byte[4];
		for( int i=0; i<4; i++ ) {
			ruiban[i] = code[i+1];
		}
		return new String(ruiban);
	}
	
	// 既選択の類題番号
	boolean isSavedRuiban( String ruiban ) {
		// Linear search over the first savedRuidaiCount entries of Progress.savedRui; a count of
		// zero returns false without touching the array.
		if( Progress.savedRuidaiCount > 0 ) {
			for( int i=0; i<Progress.savedRuidaiCount; i++ ) {
				if( ruiban.equals(Progress.savedRui[i]) ) {
					return true;
				}
			}
		} else {
			return false;
		}
		return false;
	}

	// ボタン状態設定
	void setButtonStat( int btnIndex, RuiLog rlog, String ruiban ) {
			// 保存済みの類題
			if(isSavedRuiban(ruiban)) {
				ba.setSelected(btnIndex,true);
			}
			// 選択済みの類題
			if( rlog != null && rlog.selected ) {
				ba.setSelected(btnIndex,true);
				rlog.selected = false;
			}
	}

	// 類題選択部分
	Component ruidaiPanel() {
		JPanel panel = new JPanel();
		panel.setLayout( new BoxLayout( panel, BoxLayout.Y_AXIS ) );
		JLabel lbl = new JLabel("類題項目選択");
		Font font3 = new Font(Font.DIALOG, Font.PLAIN, fontSize3);
		lbl.setFont(font3);
		JPanel p = new JPanel();

		p.add(lbl);
		panel.add(p);
		p = new JPanel();

		// Holds topButton, used below to restore the scroll position from the last visit.
		SubLog sublog = TrepLog.getSubLog();

		if( hasTitle ) {			// タイトルあり
			// One button per row, five cells wide, so each number and title fits on one line.
			ba = new ButtonArray( selBtnWidth*5, selBtnHeight, 
					font1, 1 );
			ba.setDefaultColor(Color.white);
			ba.setHorizontalAlignment(SwingConstants.LEFT);

			String fontName = Progress.fontName;
			// When the logical Dialog font is configured, a fixed font name is substituted for
			// drawing the title icons.
			if( fontName.equals(Font.DIALOG) ) fontName = "ＭＳ ゴシック";
			for ( int i=0; i<codes.length; i++ ) {
				String ruiban = getRuiban(codes[i]);
				// The label is the number, plus two spaces and the title when one exists; e.g.
				// number "0012" with title "X" becomes "0012  X".
				String ruititle = new String(ruiban);
				DataRecord record = DataRecord.getRecord( codes[i] );
				String title = record.getString(FieldTag.FT_RUITITLE);
				if( title != null && title.length() > 0 ) {
					ruititle += "  " + title;
				}
				ba.add( getTitleIcon( ruititle, fontName, fontSize1 ));

				// The whole code as a string is the TrepLog key, the same key savePageInput and
				// btnFuncClicked use for the RuiLog.
				String key = new String(codes[i]);
				RuiLog rlog = (RuiLog)TrepLog.getLog(key);
				setButtonStat(i, rlog, ruiban );

			}
			// Called after all selections are set, so the colors reflect the restored state.
			ba.updateButtonColor();

			sp = new JScrollPane(ba);
			sp.getViewport().setPreferredSize( new Dimension(selBtnWidth*5, scrollHeight) );
			p.add(sp);
			panel.add(p);
			if( sublog != null ) {
				// One button per row, so the saved index maps straight to a y offset; e.g.
				// topButton 7 at height 25 gives y 175.
				sp.getViewport().setViewPosition(new Point(0, selBtnHeight*sublog.topButton));
			}
		} else {														// タイトルなし
			// Five numbers per row without titles.
			ba = new ButtonArray( selBtnWidth, selBtnHeight, font1, 5 );
			ba.setDefaultColor(Color.white);

			for ( int i=0; i<codes.length; i++ ) {
				String ruiban = getRuiban(codes[i]);
				ba.add(ruiban);
				String key = new String(codes[i]);
				RuiLog rlog = (RuiLog)TrepLog.getLog(key);
				setButtonStat(i, rlog, ruiban );
			}
			ba.updateButtonColor();

			sp = new JScrollPane(ba);
			sp.getViewport().setPreferredSize( new Dimension(selBtnWidth*5, scrollHeight) );
			p.add(sp);
			panel.add(p);
			if( sublog != null ) {
				// Five buttons per row, so the row is topButton/5; e.g. topButton 12 is row 2, y
				// 50 at height 25.
				sp.getViewport().setViewPosition(new Point(0, selBtnHeight*(sublog.topButton/5)));
			}
		}
		panel.setBorder( new EtchedBorder() );
		return panel;
	}

	// 内容指定部分
	Component naiyouSitei() {
		// Returns null, so the panel is left out and chkBoth, chkSetumei and chkMondai stay null,
		// unless some title record has an FT_SETUMEI field; later code checks those fields for
		// null.
		byte[][] titlecodes = TrepRecord.getRuiTitleCodes();
		int t;
		if( titlecodes == null || titlecodes.length==0 ) return null;
		for( t=0; t<titlecodes.length; t++ ) {
      DataRecord record = DataRecord.getRecord( titlecodes[t] );
      int[] findex = record.listFieldIndex(FieldTag.FT_SETUMEI);
      if( findex.length > 0 ) break;
		}
		// t reaches the length only when the loop found no record with an explanation field.
		if( t == titlecodes.length ) return null;

		JPanel panel = new JPanel();
		panel.setLayout( new BoxLayout( panel, BoxLayout.Y_AXIS ) );
		JLabel lbl = new JLabel("内容指定");
		lbl.setFont(font1);
		JPanel p = new JPanel();

		p.add(lbl);
		panel.add(p);

    Dimension chkSize = new Dimension( chkBoxWidth, chkBoxHeight );

		p = new JPanel();

		chkBoth = new JCheckBox("説明＋問題");
		chkBoth.setFont(font1);
		chkBoth.setPreferredSize(chkSize);
		chkBoth.setMinimumSize(chkSize);
		chkBoth.addActionListener(this);
		p.add(chkBoth);
		panel.add(p);

		p = new JPanel();
		chkSetumei = new JCheckBox("説明のみ  ");
		chkSetumei.setFont(font1);
		chkSetumei.setPreferredSize(chkSize);
		chkSetumei.setMinimumSize(chkSize);
		chkSetumei.addActionListener(this);
		p.add(chkSetumei);
		panel.add(p);

		p = new JPanel();
		chkMondai = new JCheckBox("問題のみ");
		chkMondai.setFont(font1);
		chkMondai.setPreferredSize(chkSize);
		chkMondai.setMinimumSize(chkSize);
		chkMondai.addActionListener(this);
		p.add(chkMondai);
		panel.add(p);

		// Null or "both" selects both, "set" selects explanation only, and any other value selects
		// problems only; setOnly is set here before MainPanel builds the function buttons, which
		// read it.
		String setsumei = (String)TrepLog.getLog(SETSUMEI);
		if( setsumei == null || setsumei.equals("both") ) {
			chkBoth.setSelected(true);
		} else {
			if( setsumei.equals("set") ) {
				chkSetumei.setSelected(true);
				setOnly = true;				
			} else {
				chkMondai.setSelected(true);
			}
		}

		// The group makes the three check boxes act as mutually exclusive options.
		ButtonGroup bgroup = new ButtonGroup();
		bgroup.add(chkBoth);
		bgroup.add(chkSetumei);
		bgroup.add(chkMondai);
		panel.setBorder( new EtchedBorder() );
		return panel;
	}

	// 解答指定部分
	Component answerOption() {
		// Same pattern as naiyouSitei: the panel exists only when some record from getRuidai has
		// an FT_SYOUKAI field, otherwise chkKaitou and chkKaisetsu stay null.
		byte[][] ruicode = TrepRecord.getRuidai();
		int r;
		if( ruicode == null || ruicode.length==0 ) return null;
		for( r=0; r<ruicode.length; r++ ) {
      DataRecord record = DataRecord.getRecord( ruicode[r] );
      int[] findex = record.listFieldIndex(FieldTag.FT_SYOUKAI);
      if( findex.length > 0 ) break;
		}
		// r reaches the length only when no record had an FT_SYOUKAI field.
		if( r == ruicode.length ) return null;

		JPanel panel = new JPanel();
		panel.setLayout( new BoxLayout( panel, BoxLayout.Y_AXIS ) );
		JLabel lbl = new JLabel("解答表示の方法");
		lbl.setFont(font1);
		JPanel p = new JPanel();

		p.add(lbl);
		panel.add(p);

    Dimension chkSize = new Dimension( chkBoxWidth, chkBoxHeight );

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

		// A missing log value defaults to "answer only".
		String kaitou = (String)TrepLog.getLog(KAITOU);
		if( kaitou == null || kaitou.equals("yes") ) {
			chkKaitou.setSelected(true);
		} else {
			chkKaisetsu.setSelected(true);
		}

		ButtonGroup bgroup = new ButtonGroup();
		bgroup.add(chkKaitou);
		bgroup.add(chkKaisetsu);
		panel.setBorder( new EtchedBorder() );
		return panel;
	}

	// メインパネル
	static class MainPanel extends JPanel {
		private final RuiWin win;

		// 機能ボタンサブパネル
		static class FuncPanel extends JPanel {
			private final MainPanel owner;

			FuncPanel( MainPanel owner, String title, 
					JButton[] btn, int pos, Color col ) {
				this.owner = owner;
				Font font4 = new Font(Progress.fontName, Font.PLAIN, owner.win.fontSize4);
				for ( int i=pos; i<pos+3; i++) {
					add(btn[i]);
				}
				setBackground(col);
				setName("nobeige");
				TitledBorder border = new TitledBorder(
					new EmptyBorder(1,1,1,1),
					title, 
					TitledBorder.CENTER, TitledBorder.BELOW_TOP, font4 );
				setBorder(border);
			}
		}

		// パネル構成
		MainPanel(RuiWin win) {
			this.win = win;
			// Layout: the selection list spans columns 0-3 and rows 0-2, columns 4-5 hold clear,
			// content and answer options, row 3 the three function groups, row 4 six small
			// buttons.
			GridBagLayout gb = new GridBagLayout();
			GridBagConstraints gc = new GridBagConstraints();
			setLayout(gb);

			gc.weightx = 1.0;
			// Five equally weighted rows share extra vertical space evenly.
			gb.rowWeights = new double[5];
			for( int i=0; i<gb.rowWeights.length; i++ ) {
				gb.rowWeights[i] = 1.0;
			}

			// Must come first, since it creates ba and sp that later handlers use.
			Component ruidai = win.ruidaiPanel();
			gc.gridx = 0;
			gc.gridy = 0;
			gc.gridwidth = 4;
			gc.gridheight = 3;
			gb.setConstraints( ruidai, gc );
			add( ruidai );

     	Dimension btnD1 = new Dimension(win.btnWidth1, win.btnHeight1); // ボタン大

			win.btnClear = new JButton("選択クリア");
			win.btnClear.setPreferredSize(btnD1);
			win.btnClear.setFont(win.font1);
			win.btnClear.addActionListener(win);
			gc.gridx = 4;
			gc.gridy = 0;
			gc.gridwidth = 2;
			gc.gridheight = 1;
			gb.setConstraints( win.btnClear, gc );
			add(win.btnClear);

			// Built before the function buttons so a restored "explanation only" choice is already
			// in win.setOnly when they are created.
			Component naiyou = win.naiyouSitei();
			if( naiyou != null ) {
				gc.gridx = 4;
				gc.gridy = 1;
				gc.gridwidth = 2;
				gc.gridheight = 1;
				gb.setConstraints( naiyou, gc );
				add(naiyou);
			}

			Component ans = win.answerOption();
			if( ans != null ) {
				gc.gridx = 4;
				gc.gridy = 2;
				gc.gridwidth = 2;
				gc.gridheight = 1;
				gb.setConstraints( ans, gc );
				add(ans);
			}

     	Dimension btnD3 = new Dimension(win.btnWidth3, win.btnHeight3); // 機能ボタン
			Font font2 = new Font(Progress.fontName, Font.PLAIN, win.fontSize2);
			String[] bname = { "問題", "解答", "両方", "問題", "解答", "両方", 
				"問題", "解答", "両方" };
			String[] title = { "表示", "印刷", "設定⇒印刷" };
			Color[] pColor = { TColor.LBLUE, TColor.LPINK, TColor.LGREEN };
			win.btnFunc = new JButton[bname.length];
			for ( int i=0; i<bname.length; i++ ) {
				win.btnFunc[i] = new JButton(bname[i]);
				win.btnFunc[i].setPreferredSize(btnD3);
				win.btnFunc[i].setFont(font2);
				win.btnFunc[i].addActionListener(win);
				// Applies the restored setOnly at creation, because no check-box event fires for a
				// restored selection.
				if( win.setOnly && i%3 != 0 ) {
					win.btnFunc[i].setEnabled(false);
				}
				// Each third button closes a group; e.g. i=5 gives j=1, a panel titled "印刷"
				// holding buttons 3, 4, 5 at gridx 2.
				if( i%3 == 2 ) {
					int j = i / 3;
					FuncPanel fp = new FuncPanel( this, title[j], win.btnFunc,
						i-2, pColor[j] );
					gc.gridx = j*2;
					gc.gridy = 3;
					gc.gridwidth = 2;
					gc.gridheight = 1;
					gb.setConstraints( fp, gc );
					add(fp);
				}
			}

     	Dimension btnD2 = new Dimension(win.btnWidth2, win.btnHeight2); // ボタン小

			win.btnHlp = new JButton("HELP／F1");
			win.btnHlp.setPreferredSize(btnD2);
			win.btnHlp.setFont(font2);
			win.btnHlp.addActionListener(win);
			gc.gridx = 0;
			gc.gridy = 4;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints( win.btnHlp, gc );
			add(win.btnHlp);

			win.btnKouPage = new JButton(Progress.kouPageTitle+"／F5");
			// A kouPage of 0 means no target window, so the button starts disabled.
			if( Progress.kouPage == 0 ) {
				win.btnKouPage.setEnabled(false);
			}
			win.btnKouPage.setPreferredSize(btnD2);
			win.btnKouPage.setFont(font2);
			win.btnKouPage.addActionListener(win);
			gc.gridx = 1;
			gc.gridy = 4;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints( win.btnKouPage, gc );
			add(win.btnKouPage);

			// Without a name from Progress the button keeps a default label and is disabled.
			if( Progress.youName != null ) {
				win.btnYou = new JButton(Progress.youName+"／F6");
			} else {
				win.btnYou = new JButton("要点／F6");
				win.btnYou.setEnabled(false);
			}
			win.btnYou.setPreferredSize(btnD2);
			win.btnYou.setFont(font2);
			win.btnYou.addActionListener(win);
			gc.gridx = 2;
			gc.gridy = 4;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints( win.btnYou, gc );
			add(win.btnYou);

			win.btnBan = new JButton("番号／F7");
			if( !Progress.banExist ) {
				win.btnBan.setEnabled(false);
			}
			win.btnBan.setPreferredSize(btnD2);
			win.btnBan.setFont(font2);
			win.btnBan.addActionListener(win);
			gc.gridx = 3;
			gc.gridy = 4;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints( win.btnBan, gc );
			add(win.btnBan);

			win.btnKyou = new JButton("教材選択/F8");
			win.btnKyou.setPreferredSize(btnD2);
			win.btnKyou.setFont(font2);
			win.btnKyou.addActionListener(win);
			gc.gridx = 4;
			gc.gridy = 4;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints( win.btnKyou, gc );
			add(win.btnKyou);

			win.btnEsc = new JButton("終了／ESC");
			win.btnEsc.setPreferredSize(btnD2);
			win.btnEsc.setFont(font2);
			win.btnEsc.addActionListener(win);
			gc.gridx = 5;
			gc.gridy = 4;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints( win.btnEsc, gc );
			add(win.btnEsc);

			setPreferredSize( new Dimension( win.winWidth, win.winHeight ) );
		}
	}

	// 入力保存
	void savePageInput() {
  	// Creates the SubLog under the subject title on first save, so the next open can restore the
  	// scroll position.
  	SubLog sublog = TrepLog.getSubLog();
  	if( sublog == null ) {
   		sublog = new SubLog();
  		TrepLog.setLog(Progress.subjectTitle, sublog);
  	}
  	// Stores the index of the button at the viewport's top-left, which ruidaiPanel turns back into
  	// a y offset.
  	sublog.topButton = ba.getButtonIndexAt( sp.getViewport().getViewPosition() );

  	// Only selected buttons get selected = true; each of these flags is cleared again when
  	// ruidaiPanel reads it.
  	for( int i=0; i<codes.length; i++ ) {
  		if( ba.isSelected( i ) ) {
		 		String key = new String(codes[i]);
    		RuiLog rlog = (RuiLog)TrepLog.getLog(key);
    		if( rlog == null ) {
     			rlog = new RuiLog();
     			TrepLog.setLog(key, rlog);
    		}
    		rlog.selected = true;
  		}
  	}
  	// Skipped when the content panel was not built, leaving any earlier value in the log.
  	if( chkBoth != null ) {
    	if( chkBoth.isSelected() ) {
    		TrepLog.setLog(SETSUMEI, "both");
    	} else if( chkSetumei.isSelected() ) {
    		TrepLog.setLog(SETSUMEI, "set");
    	} else {
    		TrepLog.setLog(SETSUMEI, "mon");
    	}
  	}
  	if( chkKaitou != null ) {
  		if( chkKaitou.isSelected() ) {
  			TrepLog.setLog(KAITOU, "yes");
  		} else {
  			TrepLog.setLog(KAITOU, "no");
  		}
  	}
	}

	// ドキュメント作成
	static DDocParent makeDoc( byte[][] ruicodes, boolean setsumei, boolean mondai ) {
		DDocParent docParent = new DDocParent();
		boolean success = false;
		for( int i=0; i<ruicodes.length; i++  ) {
			MonBase head = new MonBase();
			head.ruidai = true;
			head.header = true;
			head.bangou = new String(ruicodes[i], 1, 4);
			// The header is shown only when the code has a title; it is hidden again below if
			// nothing follows it.
			head.visible = TrepRecord.hasTitle( ruicodes[i] );
			docParent.add(head);

			byte[][] ruidai = TrepRecord.getRuidai( ruicodes[i] );
			// Holds the explanation codes already handled for this code, so records sharing the
			// same first five bytes add their explanation once.
			HashSet set = new HashSet();
			boolean monExist = false;
			for( int j=0; j<ruidai.length; j++ ) {
				if( ruidai[j] == null ) continue;

				DataRecord record;
				if( setsumei ) {
					// The explanation record's code is the first five bytes of the record code
					// with 0x41 as the sixth byte.
					byte[] setcode = new byte[6];
					for( int k=0; k<5; k++ ) {
						setcode[k] = ruidai[j][k];
					}
					setcode[5] = 0x41;
					String s = new String(setcode);
					if( !set.contains(s) ) {
						set.add(s);
						record = DataRecord.getRecord(setcode);
						if( record != null ) {
  						int[] findex = record.listFieldIndex(FieldTag.FT_SETUMEI);
  						if( findex.length > 0 ) {
  							MonBase mon = new MonBase();
  							mon.ruidai = true;
  							mon.setsumei = true;
  							mon.add(record);
  							docParent.add(mon);
  							monExist = true;
  						}
						}
					}
				}
				if( mondai ) {
					record = DataRecord.getRecord(ruidai[j]);
					MonBase mon = new MonBase();
					mon.ruidai = true;
					mon.daimon = true;
					mon.add(record);
					docParent.add(mon);
					monExist = true;
				}
			}
			// A header with no entries after it is hidden, and success stays false unless at least
			// one code added content.
			if( !monExist ) {
				head.visible = false;
			} else {
				success = true;
			}
		}
		if( success ) {
			return docParent;
		} else {
			return null;
		}
	}

	// ページメニューボタンクリック
	void btnMenuClicked() {
		// Does nothing when the top window is turned off, so the page input is not saved either.
		if( !Progress.topWinEnable ) return;
		savePageInput();
		new TopWin();
		dispose();
	}

  // 項目ページボタンクリック
  void btnKouPageClicked() {
  	// Guards the F5 path, which reaches here even when the button is disabled.
  	if( !btnKouPage.isEnabled() ) return;
  	// A kouPage value other than the three handled leaves the window open and saves nothing.
  	if( Progress.kouPage == Progress.WIN_PAGE ) {
  		savePageInput();
  		new PageWin();
  		dispose();
  	} else if( Progress.kouPage == Progress.WIN_KOU ) {
  		savePageInput();
  		new KouWin();
  		dispose();
  	} else if( Progress.kouPage == Progress.WIN_HEN ) {
  		savePageInput();
  		new TopWin();
  		dispose();
  	}
	}

  // 要点ボタンクリック
  void btnYouClicked() {
  	if( !btnYou.isEnabled() ) return;
		savePageInput();
		new YouWin();
		dispose();
	}

  // 番号ボタンクリック
  void btnBanClicked() {
  	if( !btnBan.isEnabled() ) return;
		savePageInput();
		new BanWin();
		dispose();
	}

	// 教材選択の前処理
	void btnKyouClicked() {
		savePageInput();
		new KidouWin();
		dispose();
	}

	// クリアボタンクリック
	void btnClearClicked() {
		// Clears the on-screen selection and also empties the saved list in Progress and persists
		// it through saveRuidai.
		ba.clearAll();
		Progress.savedRuidaiCount = 0;
		Progress.savedRui = null;
		Progress.saveRuidai();
   }

  // 「終了」ボタンクリック
	protected void btnEscClicked() {
		savePageInput();
		KidouWin.endTrep();
	}

  // 機能ボタンクリック
	void btnFuncClicked(int index) {
		// Shows a message and stops when no button is selected.
		if( !ba.isSelectedExist() ) {
			JOptionPane.showMessageDialog(this, 
					"類題を選択して下さい。");
			return;
		}
		Vector v = new Vector();
		// Collects the selected codes in list order; these are what the display, print and log
		// updates work on.
		for( int i=0; i<codes.length; i++ ) {
			if( ba.isSelected(i) ) {
				v.add(codes[i]);
			}
		}
		byte[][] ruicodes = new byte[v.size()][];
		v.toArray(ruicodes);

		DDocParent doc = null;

		if( isBitmap ) {
			// setsumei is true unless "problems only" is chosen and mondai is true unless
			// "explanation only" is chosen; with no content panel both are true, and "both" also
			// gives true, true.
			doc = makeDoc(ruicodes, chkMondai == null || !chkMondai.isSelected(),
					chkSetumei == null || !chkSetumei.isSelected());
			if( doc == null ) {
				if( chkSetumei != null && chkSetumei.isSelected() ) {
					JOptionPane.showMessageDialog(this, 
						"選択された項目には１つも説明がありません。" );
				} else {
					JOptionPane.showMessageDialog(this, 
						"対象となる類題がありません" );
				}
				return;
			}
		}

		// Shows explanations only when the answer panel exists and "with explanation" is chosen.
		Progress.showSyokai = (chkKaisetsu!=null && chkKaisetsu.isSelected());

		// Records per code what was done: indexes 0-2 set the display flags, 3-8 the print flags,
		// with the answer and both cases setting kaiPrinted.
		for( int i=0; i<ruicodes.length; i++ ) {
			String key = new String(ruicodes[i]);
			RuiLog rlog = (RuiLog)TrepLog.getLog(key);
	  	if( rlog == null ) {
	   		rlog = new RuiLog();
  			TrepLog.setLog(key, rlog);
	  	}
			switch( index ) {
				case 0: // 問題表示
					rlog.monDisped = true;
					break;
				case 1: // 解答表示
					rlog.kaiDisped = true;
					break;
				case 2: // 問題＋解答表示
					rlog.monDisped = true;
					rlog.kaiDisped = true;
					break;
				case 3: // 問題印刷
				case 6:
					rlog.monPrinted = true;
					break;
				case 4: // 解答印刷
				case 7:
					rlog.kaiPrinted = true;
					break;
				case 5: // 両方印刷
				case 8:
					rlog.monPrinted = true;
					rlog.kaiPrinted = true;
					break;
			}
		}

		int dispMode;

		// dispMode is index%3: 0 problem, 1 answer, 2 both; e.g. index 7 (settings print, answer)
		// gives 1.
		if( index%3 == 0 ) {
			dispMode = 0;
		} else if( index%3 == 1 ) {
			dispMode = 1;
		} else {
			dispMode = 2;
		}
    switch( index ) {
      case 0: // 問題表示
      case 1: // 解答表示
      case 2: // 問題＋解答表示
      	// Bitmap display hands the document to DispWin through the doc stack and closes this
      	// window; DispWin gets 6 in explanation-only mode and 1 otherwise.
      	if( isBitmap ) {
					savePageInput();
    			Progress.setPrevWin(Progress.WIN_RUI);
	  			setEnabled(false);
					Progress.pushDoc(doc);
					if( setOnly ) {
						new DispWin(dispMode, 6 );
					} else {
						new DispWin(dispMode, 1 );
					}
					dispose();
      	} else {
      		procPDF(ruicodes, dispMode, true, false);
      	}
      	break;
			case 3: // 問題印刷
			case 4: // 解答印刷
			case 5: // 両方印刷
      	if( isBitmap ) {
					// The document is on the stack only while printing, then popped; the fourth
					// argument marks answers and the fifth marks both.
					Progress.pushDoc(doc);
					if( index==3 ) {
							PDoc.print(false, Progress.tate, false, false, false, this);
					} else if( index==4 ) {
							PDoc.print(false, Progress.tate, false, true, false, this);
					} else {
							PDoc.print(false, Progress.tate, false, false, true, this);
					}
					Progress.popDoc(); 
      	} else {
      		procPDF(ruicodes, dispMode, false, false);
      	}
      	break;
			case 6: // 印刷設定問題印刷
			case 7: // 印刷設定解答印刷
			case 8:
      	if( isBitmap ) {
				 	Progress.pushDoc(doc);
					// Same as the print case above except the first argument is true for the
					// print-with-settings group.
					if( index==6 ) {
							PDoc.print(true, Progress.tate, false, false, false, this);
					} else if( index==7 ) {
							PDoc.print(true, Progress.tate, false, true, false, this);
					} else {
							PDoc.print(true, Progress.tate, false, false, true, this);
					}
					Progress.popDoc(); 
      	} else {
      		procPDF(ruicodes, dispMode, false, true);
      	}
      	break;
		}

		// The PDF path keeps this window open, so setButtonStat is reapplied to the selected
		// buttons after the PDFs are handled.
		if( !isBitmap ) {
			for( int i=0; i<codes.length; i++ ) {
				if( ba.isSelected( i ) ) {
					String ruiban = getRuiban(codes[i]);
					String key = new String(codes[i]);
					RuiLog rlog = (RuiLog)TrepLog.getLog(key);
	  	  	setButtonStat(i, rlog, ruiban );
				}
			}
		}
 	}

	/**
	 *PDFの表示・印刷
	 */
	void procPDF( byte[][] ruiCodes, int dispMode, boolean disp, boolean settei ) {
		// Gathers PDF names from field values whose trimmed text starts with '$', problems when
		// dispMode is 0 or 2 and answers when it is 1 or 2, then sends each non-empty list to its
		// own PDFProc.
		if( ruiCodes == null ) return;
		ArrayList monList = new ArrayList();
		ArrayList ansList = new ArrayList();
		HashMap map = new HashMap();
		for( int i=0; i<ruiCodes.length; i++ ) {
      DataRecord record = DataRecord.getRecord( ruiCodes[i] );
      String title = record.getString(FieldTag.FT_RUITITLE);
      if( dispMode != 1 ) {
 	      // The FT_RUIMON field is preferred; FT_MONDAI is read only when the record has no
 	      // FT_RUIMON entries.
 	      int tag = FieldTag.FT_RUIMON;	// 32 を先にチェック
 	      int[] findex = record.listFieldIndex(tag);
        if( findex == null || findex.length == 0 ) {
          tag = FieldTag.FT_MONDAI;
     	    findex = record.listFieldIndex(tag);
        }
        if (findex != null) {
          for (int j = 0; j < findex.length; j++) {
            String mon = record.getStringIndexed(tag, findex[j]);
            if (mon != null && mon.trim().charAt(0) == '$') {
              // The name is the trimmed value without the '$'; e.g. " $q1.pdf " gives "q1.pdf".
              String pdfname = mon.trim().substring(1);
              monList.add(pdfname);
              // Maps each PDF name to its record's title; a name found twice keeps the title of
              // the last record read.
              map.put(pdfname, title);
            }
          }
        }
      }
      if( dispMode != 0 ) {
 	      int tag = FieldTag.FT_RUIKAI;
 	      int[] findex = record.listFieldIndex(tag);
        // Same fallback for answers: FT_KAITOU only when there are no FT_RUIKAI entries.
        if( findex == null || findex.length == 0 ) {
          tag = FieldTag.FT_KAITOU;
          findex = record.listFieldIndex(tag);
        }
        if (findex != null) {
          for (int j = 0; j < findex.length; j++) {
            String ans = record.getStringIndexed(tag, findex[j]);
            if (ans != null && ans.trim().charAt(0) == '$') {
              String pdfname = ans.trim().substring(1);
              ansList.add(pdfname);
              map.put(pdfname, title);
            }
          }
        }
      }
    }

		// Problems are shown or printed before answers; disp chooses show, otherwise settei is
		// passed to print.
		if( monList.size() > 0 ) {
			String[] pdfName = new String[monList.size()];
			monList.toArray(pdfName);
			String[] titles = new String[pdfName.length];
			for( int i=0; i<titles.length; i++ ) {
				// Titles are looked up by name, so they line up with pdfName index by index.
				titles[i] = (String)map.get(pdfName[i]);
			}
			PDFProc proc = new PDFProc(pdfName,titles);
			if( disp ) {
				proc.show();
			} else {
				proc.print(settei);
			}
		}
		if( ansList.size() > 0 ) {
			String[] pdfName = new String[ansList.size()];
			ansList.toArray(pdfName);
			String[] titles = new String[pdfName.length];
			for( int i=0; i<titles.length; i++ ) {
				titles[i] = (String)map.get(pdfName[i]);
			}
			PDFProc proc = new PDFProc( pdfName, titles );
			if( disp ) {
				proc.show();
			} else {
				proc.print(settei);
			}
		}
	}
}
