/*
 * Shows one button for each learning field of the selectable teaching material, plus a row of
 * exit, help, menu and material-change buttons. The constructor first calls countHen, which fills
 * the parallel arrays hencodes and henTitle. With zero or one field it opens KouWin at once and
 * disposes itself without building any UI. Otherwise calcSize scales the base sizes to the screen,
 * and MainPanel creates the buttons and stores them back into this window's fields. The listeners
 * then dispatch by comparing the event source with those fields.
 */
package jp.co.valrozo.trepwin;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import jp.co.valrozo.trepwin.component.CenteringPanel;

/**
 * リスト型のトレーニング学習分野選択ダイアログのクラス
 */
public class HenWin extends BaseWin {
	// 画面サイズ
	Dimension winD = WinTool.screenD;

	// 画面全体の横サイズ
	int winWidth = 630;
	// 画面全体の縦サイズ
	int winHeight = 450;
	// 選択肢項目のフォントサイズ
	int fontSize1 = 12;
	// ボタン項目のフォントサイズ
	int fontSize2 = 10;
	// 選択肢項目のボタン横サイズ
	int btnWidth1 = 200;
	// 選択肢項目のボタン縦サイズ
	int btnHeight1 = 30;
	// ボタン項目のボタン横サイズ
	int btnWidth2 = 100;
	// ボタン項目のボタン縦サイズ
	int btnHeight2 = 30;

	/**
	 * henTitle[i] is the title of hencodes[i], and btnHen[i] is built from the same index, so all
	 * three arrays must stay aligned.
	 */
	String[] henTitle;			// 学習分野
	// 教材の種類 (学習分野).(学習級)
	byte[][] hencodes;

	// 学習分野の選択肢ボタン
	JButton[] btnHen;
	// 終了ボタン
	JButton btnEsc;
	// ヘルプボタン (未使用)
	JButton btnHlp;
	// メニューボタン
	JButton btnMenu;
	// 教材変更ボタン
	JButton btnKyou;

	/**
	 * リスト型のトレーニング学習分野選択ダイアログを表示します。
	 */
	public HenWin() {
		super(Progress.subjectTitle);

		// countHen must run before MainPanel is built, because MainPanel reads henTitle.length to
		// size btnHen.
		if (countHen() <= 1) {
			new KouWin();
			dispose();
			return;
		}

		// calcSize multiplies the fields in place, so it must run exactly once and before
		// MainPanel reads the sizes; a second call would scale them again.
		calcSize();
		this.setSize(winD);

		// Keyboard shortcuts act through the same methods the buttons call.
		this.addKeyListener(new FuncListener(this));

		mainPanel = new MainPanel(this);
		getContentPane().add(new CenteringPanel(mainPanel));

		WinTool.setWindowMonitor(this);
		setResizable(false);
		setVisible(true);
	}

	/**
	 * 選択可能な教材に含まれる学習分野を調べ、その個数を返します。
	 * @return int 選択可能な教材に含まれる学習分野の個数(0なら選択肢なし)
	 */
	int countHen() {
		hencodes = TrepRecord.getKouTitleCodesHen();
		henTitle = new String[hencodes.length];
		for (int ii=0; ii<hencodes.length; ii++) {
			// Each field code is looked up as its own record, and that record's title becomes the
			// button label.
			DataRecord record = DataRecord.getRecord(hencodes[ii]);
			henTitle[ii] = record.getString(FieldTag.FT_TITLE);
		}
		return henTitle.length;
	}

	void calcSize() {
		// Scales by the smaller of width/640 and height/480 so the layout keeps its proportions.
		// For 800x600 the factor is 1.25, so winWidth 630 becomes 787 and fontSize2 10 becomes 12,
		// because the int cast truncates 12.5.
		double extendX = (double)winD.width / 640;
		double extendY = (double)winD.height / 480;
		double extend = Math.min(extendX, extendY);

		winWidth	= (int)(winWidth * extend);
		winHeight	= (int)(winHeight * extend);

		fontSize1 = (int)(fontSize1 * extend);
		fontSize2 = (int)(fontSize2 * extend);

		btnWidth1 = (int)(btnWidth1 * extend);
		btnHeight1 = (int)(btnHeight1 * extend);
		btnWidth2 = (int)(btnWidth2 * extend);
		btnHeight2 = (int)(btnHeight2 * extend);
	}

	/**
	 * Esc, F7 and F8 mirror the exit, menu and material-change buttons; F1 is accepted but does
	 * nothing.
	 */
	static class FuncListener extends KeyAdapter {

		private final HenWin henWin;

		FuncListener(HenWin henWin) {
			this.henWin = henWin;
		}

		public void keyPressed(KeyEvent e) {
			int kcode = e.getKeyCode();
			if (kcode == KeyEvent.VK_ESCAPE) {
				henWin.btnEscClicked();
			} else if (kcode == KeyEvent.VK_F1) {
				// ヘルプボタン
			} else if (kcode == KeyEvent.VK_F7) {
				henWin.btnMenuClicked();
			} else if (kcode == KeyEvent.VK_F8) {
				henWin.btnKyouClicked();
			}
		}
	}

	/**
	 * Shared by the four bottom buttons. The help button has no branch here, so clicking it has no
	 * effect.
	 */
	class BtnListener implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			Object src = ae.getSource();
			if (src == null) {
				return;
			} else if (src == btnEsc) {
				//終了ボタン
				HenWin.this.btnEscClicked();
			} else if (src == btnKyou) {
				//教材変更ボタン
				HenWin.this.btnKyouClicked();
			} else if (src == btnMenu) {
				//メニューボタン
				HenWin.this.btnMenuClicked();
			}
		}
	}

	/**
	 * Finds the index of the clicked field button by linear search over btnHen; that index selects
	 * the matching code in hencodes.
	 */
	class HenListener implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			Object src = ae.getSource();
			if (src == null) {
				return;
			}

			int hencount = henTitle.length;
			for (int jj=0; jj<hencount; jj++) {
				if (src == btnHen[jj]) {
					// The chosen field code is stored in Progress.henCode before KouWin is
					// constructed.
					Progress.henCode = hencodes[jj];

					new KouWin();
					HenWin.this.dispose();
					break;
				}
			}
		}
	}

	/**
	 * Lays out a grid six columns wide. Row 0 holds the title and rows 1 to n hold one field
	 * button each, all spanning six columns. Row n+1 holds exit, help, two spacers, menu and
	 * material change, one per column.
	 */
	static class MainPanel extends JPanel {
		private final HenWin henWin;

		MainPanel(HenWin henWin) {
			this.henWin = henWin;

			//パネルレイアウトの設定
			GridBagLayout gb = new GridBagLayout();
			GridBagConstraints gc = new GridBagConstraints();

			this.setLayout(gb);
			gc.weighty = 1;
			gc.weightx = 1;

			//タイトルラベル
			JLabel lblTitle = new JLabel("学習内容を選択して下さい。");
			// The title uses twice the scaled option font size.
			Font font = new Font(Progress.fontName, Font.PLAIN, henWin.fontSize1 * 2);
			lblTitle.setFont(font);

			gc.gridx = 0;
			gc.gridy = 0;
			gc.gridwidth = 6;
			gc.gridheight = 1;
			gb.setConstraints(lblTitle, gc);
			this.add(lblTitle);

			//学習分野選択ボタン
			Font f1 = new Font(Progress.fontName, Font.PLAIN, henWin.fontSize1);
			Dimension btnD1 = new Dimension(henWin.btnWidth1, henWin.btnHeight1);
			// The listener classes are inner classes, so this static panel creates them through
			// the window instance.
			HenListener henListener = henWin.new HenListener();

			int hencount = henWin.henTitle.length;
			henWin.btnHen = new JButton[hencount];
			for(int ii=0; ii<hencount; ii++) {
				henWin.btnHen[ii] = new JButton(henWin.henTitle[ii]);
				henWin.btnHen[ii].setPreferredSize(btnD1);
				henWin.btnHen[ii].addActionListener(henListener);
				henWin.btnHen[ii].setFont(f1);

				gc.gridx = 0;
				gc.gridy = 1 + ii;
				gc.gridwidth = 6;
				gc.gridheight = 1;
				gb.setConstraints(henWin.btnHen[ii], gc);
				this.add(henWin.btnHen[ii]);
			}

			//各種ボタン
			Dimension btnD2 = new Dimension(henWin.btnWidth2, henWin.btnHeight2);
			Font f2 = new Font(Progress.fontName, Font.PLAIN, henWin.fontSize2);

			BtnListener btnListener = henWin.new BtnListener();

			//終了ボタン
			henWin.btnEsc = new JButton("終了／ESC");
			henWin.btnEsc.setPreferredSize(btnD2);
			henWin.btnEsc.setFont(f2);
			henWin.btnEsc.addActionListener(btnListener);

			gc.gridx = 0;
			gc.gridy = hencount+1;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints(henWin.btnEsc, gc);
			this.add(henWin.btnEsc);

			//ヘルプボタン
			henWin.btnHlp = new JButton("HELP／F1");
			henWin.btnHlp.setPreferredSize(btnD2);
			henWin.btnHlp.setFont(f2);
			henWin.btnHlp.addActionListener(btnListener);

			gc.gridx = 1;
			gc.gridy = hencount+1;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints(henWin.btnHlp, gc);
			this.add(henWin.btnHlp);

			Component cmp;
			// Two empty struts, each as wide as a bottom button, separate the left button pair
			// from the right pair.
			cmp = Box.createHorizontalStrut(henWin.btnWidth2);
			gc.gridx = 2;
			gc.gridy = hencount+1;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints(cmp, gc);
			this.add(cmp);

			cmp = Box.createHorizontalStrut(henWin.btnWidth2);
			gc.gridx = 3;
			gc.gridy = hencount+1;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints(cmp, gc);
			this.add(cmp);

			//メニューボタン
			henWin.btnMenu = new JButton("メニュー／F7");
			henWin.btnMenu.setPreferredSize(btnD2);
			henWin.btnMenu.setFont(f2);
			henWin.btnMenu.addActionListener(btnListener);

			gc.gridx = 4;
			gc.gridy = hencount+1;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints(henWin.btnMenu, gc);
			this.add(henWin.btnMenu);
			// Disabling the button covers mouse clicks; btnMenuClicked checks the same flag, so F7
			// also does nothing in this case.
			if (Progress.topWinEnable == false) {
				henWin.btnMenu.setEnabled(false);
			}

			//教材変更ボタン
			henWin.btnKyou = new JButton("教材変更／F8");
			henWin.btnKyou.setPreferredSize(btnD2);
			henWin.btnKyou.setFont(f2);
			henWin.btnKyou.addActionListener(btnListener);

			gc.gridx = 5;
			gc.gridy = hencount+1;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints(henWin.btnKyou, gc);
			this.add(henWin.btnKyou);

			//パネルの最適サイズを設定
			this.setPreferredSize(new Dimension(henWin.winWidth, henWin.winHeight));
		}
	}

	void btnMenuClicked() {
		if (Progress.topWinEnable) {
			new TopWin();
			dispose();
		}
	}

	void btnKyouClicked() {
		// Returns to the material selection window and closes this one.
		new KidouWin();
		dispose();
	}

	//終了ボタン
	protected void btnEscClicked() {
		// Exit is delegated to KidouWin.endTrep; this window does not dispose itself here.
		KidouWin.endTrep();
	}
}
