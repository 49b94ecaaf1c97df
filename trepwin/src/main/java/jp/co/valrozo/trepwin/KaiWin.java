/*
 * Shows the exam-count selection screen. countKai loads count codes from TrepRecord and reads each
 * code's title through DataRecord. If more than one count exists, the window scales its sizes to
 * the screen and builds one button per title above a bar of command buttons. Choosing a count
 * stores its code in Progress.kaiCode, opens PageWin and disposes this window; the bar and the
 * function keys lead to the menu, to the material change window, or to ending the program. codes,
 * kaiTitle and btnKai share indexes, so button i stands for codes[i].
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

// 回数選択画面
public class KaiWin extends BaseWin {
	Dimension winD = WinTool.screenD;							// 画面サイズ
	/**
	 * Base sizes assume a 640x480 screen; calcSize multiplies each one in place, so it must run
	 * once, before MainPanel reads them.
	 */
	int winWidth = 630;											// 画面の幅(px)
	int winHeight = 450;										// 画面の高さ(px)
	int fontSize1 = 12;											// 基本フォントサイズ(px)
	int fontSize2 = 10;											// フォントサイズ2(px)
	int btnWidth1 = 300;										// ボタン幅(px)
	int btnHeight1 = 30;										// ボタン高さ(px)
	int btnWidth2 = 100;										// ボタン幅(px)
	int btnHeight2 = 30;										// ボタン高さ(px)
	/**
	 * One code per exam count, in the order returned by TrepRecord.getKaiTitleCodes; index i
	 * matches kaiTitle[i] and btnKai[i].
	 */
	byte[] [] codes;											// 試験回数コード
	String[] kaiTitle;											// 試験回数タイトル
	JButton[] btnKai;											// 回数ボタン
	JButton btnEsc, btnHlp, btnMenu, btnKyou;					// 終了ボタン/ヘルプボタン/メニューボタン/教材変更ボタン

	// コンストラクタ
	public KaiWin() {
		super(Progress.subjectTitle);							// タイトル更新
		// With zero or one count there is nothing to choose, so the window goes straight to
		// PageWin and disposes itself before any panel or button is built.
		if( countKai() <= 1 ) {									// 回数指定
			new PageWin();										// データが１つしか無い場合は以後の処理を省略
			dispose();
			return;
		}
		// Must come before MainPanel, which reads the scaled sizes and fonts.
		calcSize();												// サイズ更新
		// The frame takes the whole screen size, while the main panel's own size comes from
		// winWidth and winHeight.
		setSize(winD);											// サイズ設定
		// Function keys are caught on the frame; FuncListener sends them to the same handlers the
		// buttons use.
		addKeyListener(new FuncListener(this));					// キーリスナ(AWT)
		mainPanel = new MainPanel(this);						// メインパネル生成
		getContentPane().add(new CenteringPanel(mainPanel));	// センタリングパネルにメインパネルを入れる
		WinTool.setWindowMonitor(this);							// 画面配置移動
		setResizable(false);									// サイズ変更不可に
		setVisible(true);
	}

	// サイズ更新
	void calcSize() {
		// For a 1280x1024 screen extendX is 2.0 and extendY about 2.13, so extend is 2.0, winWidth
		// becomes 1260 and fontSize1 becomes 24; taking the smaller factor keeps the layout inside
		// both screen dimensions.
		double extendX = winD.width / 640.0;			// 幅の拡大率
		double extendY = winD.height / 480.0;			// 高さの拡大率
		double extend = Math.min(extendX, extendY);						// 拡大率の小さい方を採用
		// The casts truncate, so with extend 1.25 a size of 10 gives 12.5 and ends up as 12.
		winWidth   = (int)( winWidth * extend);							// 画面の幅(px)更新
		winHeight  = (int)( winHeight * extend);						// 画面の高さ(px)更新
		fontSize1  = (int)( fontSize1 * extend);						// フォントサイズ1(px)更新
		fontSize2  = (int)( fontSize2 * extend);						// フォントサイズ2(px)更新
		btnWidth1  = (int)( btnWidth1 * extend);						// ボタン幅(px)更新
		btnHeight1 = (int)( btnHeight1 * extend);						// ボタン高さ(px)更新
		btnWidth2  = (int)( btnWidth2 * extend);						// ボタン幅(px)更新
		btnHeight2 = (int)( btnHeight2 * extend);						// ボタン高さ(px)更新
	}

	// キーリスナ
	static class FuncListener extends KeyAdapter {
		private final KaiWin win;
	
		FuncListener(KaiWin win) {
			this.win = win;
		}
		
		// キーが押されたとき
		public void keyPressed(KeyEvent e) {
			int keycode = e.getKeyCode();		// キーコード取得
			// Esc ends the program, F7 and F8 go to the menu and material change handlers, and F1
			// is matched but does nothing.
			if( keycode == KeyEvent.VK_ESCAPE ) {				// Esc: 終了
				win.btnEscClicked();
			} else if( keycode == KeyEvent.VK_F1 ) {		// F1: 処理なし
			} else if( keycode == KeyEvent.VK_F7 ) {		// F7: メニュー
				win.btnMenuClicked();
			} else if( keycode == KeyEvent.VK_F8 ) {		// F8: 教材変更
				win.btnKyouClicked();
			}
		}
	}
	
	// ボタンリスナ
	class BtnListener implements ActionListener {
		/**
		 * Inner class, so it can compare the event source by identity with the enclosing window's
		 * buttons; MainPanel creates one instance and shares it across all of them.
		 */
		public void actionPerformed(ActionEvent ae) {
			Object src = ae.getSource();								// イベントソース取得
			if( src == null ) return;
			if( src == btnEsc ) {										// 終了
				btnEscClicked();
			} else if( src == btnKyou ) {								// 教材変更
				btnKyouClicked();
			} else if( src == btnMenu ) {								// メニュー
				btnMenuClicked();
			} else {													// 回数ボタン
				// Any other source is searched among the count buttons; the first match stores its
				// code and hands over to PageWin, and a source matching none, such as btnHlp, does
				// nothing.
				int kaiCount = kaiTitle.length;
				for( int i=0; i<kaiCount; i++) {
					if( src != btnKai[i] ) continue;
					Progress.kaiCode = codes[i];
					new PageWin();
					dispose();
					return;
				}
			}
		}
	}
	
	// メインパネルクラス
	static class MainPanel extends JPanel {
		private final KaiWin win;
	
		/**
		 * Row 0 holds the title across six columns, rows 1 to kaiCount hold one count button each,
		 * and row kaiCount+1 holds Esc, Help, two empty struts, Menu and material change in
		 * columns 0 to 5. gc is reused, so every add sets gridx, gridy, gridwidth and gridheight
		 * again.
		 */
		MainPanel(KaiWin win) {
			this.win = win;
			GridBagLayout gb = new GridBagLayout();
			GridBagConstraints gc = new GridBagConstraints();
			setLayout(gb);
			gc.weighty = 1.0;							// Y方向の広がりを設定
			gc.weightx = 1.0;							// X方向の広がりを設定
			JLabel lblTitle = new JLabel("試験回数を指定して下さい。");
			// The title uses twice the scaled base font size.
			Font font = new Font("Dialog", Font.PLAIN, 2 * win.fontSize1);
			lblTitle.setFont(font);
			gc.gridx = 0;
			gc.gridy = 0;
			gc.gridwidth = 6;
			gc.gridheight = 1;
			gb.setConstraints(lblTitle, gc);
			add(lblTitle);
			Font font1 = new Font("Dialog", Font.PLAIN, win.fontSize1);
			Dimension btnD1 = new Dimension(win.btnWidth1, win.btnHeight1);		// ボタンサイズ
			BtnListener btnListener = win.new BtnListener();					// ボタンリスナ
			int kaiCount = win.kaiTitle.length;
			win.btnKai = new JButton[kaiCount];
			// Past twelve counts the buttons get shorter so the column stays about as tall as
			// twelve buttons: with 20 counts and height 30, 30 * 12 / 20 = 18; multiplying before
			// dividing keeps integer rounding small.
			if( kaiCount > 12 )	btnD1 = new Dimension(win.btnWidth1, win.btnHeight1 * 12 / kaiCount);
			for( int i=0; i<kaiCount; i++) {
				win.btnKai[i] = new JButton( win.kaiTitle[i] );					// 回数ボタン
				win.btnKai[i].setPreferredSize(btnD1);							// ボタンサイズ設定
				win.btnKai[i].addActionListener(btnListener);					// ボタンリスナ
				win.btnKai[i].setFont(font1);
				gc.gridx = 0;
				gc.gridy = 1 + i;
				gc.gridwidth = 6;
				gc.gridheight = 1;
				gb.setConstraints(win.btnKai[i], gc);
				add(win.btnKai[i]);
			}
			Dimension btnD2 = new Dimension(win.btnWidth2, win.btnHeight2);		// ボタンサイズ
			Font font2 = new Font("Dialog", Font.PLAIN, win.fontSize2);
			win.btnEsc = new JButton("終了／ESC");									// 終了ボタン(左側)
			win.btnEsc.setPreferredSize(btnD2);
			win.btnEsc.setFont(font2);
			win.btnEsc.addActionListener(btnListener);
			gc.gridx = 0;
			gc.gridy = kaiCount + 1;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints(win.btnEsc, gc);
			add(win.btnEsc);
			win.btnHlp = new JButton("HELP／F1");									// ヘルプボタン
			win.btnHlp.setPreferredSize(btnD2);
			win.btnHlp.setFont(font2);
			win.btnHlp.addActionListener(btnListener);
			gc.gridx = 1;
			gc.gridy = kaiCount + 1;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints(win.btnHlp, gc);
			add(win.btnHlp);
			// Two button-wide struts fill columns 2 and 3, so the bottom bar has six columns.
			Component cmp = Box.createHorizontalStrut(win.btnWidth2);				// 中央スペース
			gc.gridx = 2;
			gc.gridy = kaiCount + 1;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints(cmp, gc);
			add(cmp);
			cmp = Box.createHorizontalStrut(win.btnWidth2);							// 中央スペース
			gc.gridx = 3;
			gc.gridy = kaiCount + 1;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints(cmp, gc);
			add(cmp);
			win.btnMenu = new JButton("メニュー／F7");								// メニュー
			win.btnMenu.setPreferredSize(btnD2);									// ボタンサイズ設定
			win.btnMenu.setFont(font2);
			win.btnMenu.addActionListener(btnListener);								// ボタンリスナ
			gc.gridx = 4;
			gc.gridy = kaiCount + 1;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints(win.btnMenu, gc);
			add(win.btnMenu);
			// The button is disabled when the top window is not enabled, but F7 still reaches
			// btnMenuClicked, which checks the same flag.
			if( ! Progress.topWinEnable ) win.btnMenu.setEnabled(false);
			win.btnKyou = new JButton("教材変更／F8");								// 教材変更
			win.btnKyou.setPreferredSize(btnD2);									// ボタンサイズ設定
			win.btnKyou.setFont(font2);
			win.btnKyou.addActionListener(btnListener);								// ボタンリスナ
			gc.gridx = 5;
			gc.gridy = kaiCount + 1;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints(win.btnKyou, gc);
			add(win.btnKyou);
			setPreferredSize(new Dimension(win.winWidth, win.winHeight));		// パネルサイズ設定
		}
	}

	// 回数数える
	int countKai() {
		// Also fills codes and kaiTitle, which MainPanel and BtnListener read, so it has to run
		// before the panel is built.
		codes = TrepRecord.getKaiTitleCodes();						// 試験回数コード取得
		kaiTitle = new String[codes.length];						// タイトル名用の領域を確保
		for( int i=0; i<codes.length; i++ ){
			DataRecord record = DataRecord.getRecord(codes[i]);		// コードから回数タイトル取得
			// Each title comes from the FT_TITLE field of that code's record, in the same order as
			// codes.
			kaiTitle[i] = record.getString(FieldTag.FT_TITLE);						// タイトル保存
		}
		return kaiTitle.length;										// 回数
	}
	
	// メニューボタンが押されたとき
	void btnMenuClicked() {
		// Checked here as well because F7 calls this directly even when the button is disabled.
		if( Progress.topWinEnable ) {
			new TopWin();
			dispose();
		}
	}

	// 教材変更ボタンが押されたとき
	void btnKyouClicked() {
		new KidouWin();
		dispose();
	}

	// Escが押されたとき
	protected void btnEscClicked() {
		// Ends the whole program through KidouWin rather than only closing this window.
		KidouWin.endTrep();
	}
}
