/*
 * Builds the main menu window, scaled to the screen, and sends each button press or function key
 * to a handler that opens another window and disposes this one. The constructor first scales the
 * size fields through calcSize and then builds MainPanel. MainPanel reads those scaled fields and
 * stores every button it creates back into this window's fields. BtnListener later matches event
 * sources against those same fields, so calcSize must run before the panel is built. ESC, F1 and
 * F8 are caught by FuncListener as keyboard alternatives to the bottom-row buttons.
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
 * Top window class for TREP
 * 
 */
public class TopWin extends BaseWin {
	
	/**
	 * The window itself is given this full size, while the menu panel gets the smaller winWidth x
	 * winHeight; winD also sets the scale factor in calcSize.
	 */
	Dimension winD = WinTool.screenD;
	/**
	 * These sizes are design values for a 640x480 screen; calcSize overwrites them in place with
	 * scaled values.
	 */
	int winWidth = 630;
	int winHeight = 450;
	int fontSize1 = 12;
	int fontSize2 = 10;

	int btnWidth1 = 200;
	int btnHeight1 = 30;
	int btnWidth2 = 100;
	int btnHeight2 = 30;

	/**
	 * One button per title from KouWin.getHenTitles, created only when kouPage is WIN_KOU or
	 * WIN_HEN; a button's array index is what btnKouClicked receives.
	 */
	JButton[] btnKou;
	/**
	 * Created only when kouPage is WIN_PAGE, otherwise left null.
	 */
	JButton btnPage;	
	// 類題
	JButton btnRui;
	// 要点集
	JButton btnYou;	
	// 番号指定
	JButton btnBan;	
	// 終了/ESC
	JButton btnEsc;	
	// ヘルプ
	JButton btnHlp;	
	// 教材変更
	JButton btnKyou;		
	/**
	 * コンストラクター
	 */
	public TopWin() {
		super("トレペＷｉｎ");
		// Must come before MainPanel is built, since the panel reads the scaled fonts and sizes
		// from this window's fields.
		calcSize();
		this.setSize(winD);
		this.addKeyListener(new FuncListener(this));
		mainPanel = new MainPanel(this);
		// The panel is wrapped in CenteringPanel, and that wrapper, not the panel, gets the
		// background colour and goes into the content pane.
		CenteringPanel cp = new CenteringPanel(mainPanel);
		KidouWin.setBackColor(cp);
		getContentPane().add(cp);
		
		WinTool.setWindowMonitor(this);
		
		setResizable( false );		
		setVisible(true);	
	}
	
	/**
	 * Scales every design size by the smaller of the width and height ratios to 640x480, so the
	 * layout keeps its shape and fits both ways. Example: on 1280x1024, extendX is 2.0 and extendY
	 * is about 2.13, so extend is 2.0; winWidth 630 becomes 1260 and fontSize2 10 becomes 20.
	 * Results are truncated by the int cast, and a second call would scale again.
	 */
	void calcSize() {
		double extendX = winD.width/640.0;
		double extendY = winD.height/480.0;
		double extend = Math.min( extendX, extendY);
		winWidth = (int)(winWidth * extend);
		winHeight = (int)(winHeight * extend);
		fontSize1 = (int)(fontSize1 * extend);
		fontSize2 = (int)(fontSize2 * extend);
		btnWidth1 = (int)(btnWidth1 * extend);
		btnHeight1 = (int)(btnHeight1 * extend);
		btnWidth2 = (int)(btnWidth2 * extend);
		btnHeight2 = (int)(btnHeight2 * extend);
	}
	/**
	 * キーイベントリスナー
	 */
	static class FuncListener extends KeyAdapter {
		/** TOP Window */
		private final TopWin topWin;

		/**
		 * コンストラクター
		 * 
		 * @param window
		 *            TOP Window
		 */
		FuncListener(final TopWin window) {
			topWin = window;
		}

		/**
		 * 「教材変更」「ヘルプ」「終了」キーの処理
		 * 
		 * @param event
		 *            キーイベント
		 */
		public void keyPressed(final KeyEvent event) {
			// Any key other than ESC, F1 and F8 is ignored; the three keys call the same handlers
			// as the bottom-row buttons.
			final int keycode = event.getKeyCode();
			if (keycode==KeyEvent.VK_ESCAPE) {
				topWin.btnEscClicked();
			} else if (keycode==KeyEvent.VK_F1) {
				topWin.btnHlpClicked();
			} else if (keycode==KeyEvent.VK_F8) {
				topWin.btnKyouClicked();
			}
		}
	}

	/**
	 * An inner class, so it can read the enclosing window's button fields; MainPanel makes one
	 * instance and shares it among all buttons, which are told apart by comparing references.
	 */
	class BtnListener implements ActionListener  {
		public void actionPerformed(ActionEvent ae) {
			Object src = ae.getSource();
			if (src == null) return;
			// ESC/終了
			if (src == btnEsc) {
				btnEscClicked();
			} else if (src == btnKyou) { // 教材変更
				btnKyouClicked();	
			} else if (src == btnHlp) { // ヘルプ 
				btnHlpClicked();	
			} else if (src == btnPage) {
				btnPageClicked();	
			} else if (src == btnBan) { // 番号指定
				btnBanClicked();	
			} else if (src == btnRui) { // 類題
				btnRuiClicked();	
			} else if (src == btnYou) { // 要点集
				btnYouClicked();	
			} else if (btnKou != null) {
				for (int i=0; i<btnKou.length; i++) {
					if (src == btnKou[i]) {
						btnKouClicked(i);
					}
				}
				return;
			}	
		}
	}
	
	/**
	 * Lays out a five-column GridBagLayout: the title and each menu item fill a whole row, and the
	 * last row holds five single cells.
	 */
	static class MainPanel extends JPanel
	{
		private final TopWin topWin;

		/**
		 * コンストラクター
		 * 
		 * 各種ボタンの配置
		 *
		 * @param window
		 *            TOP Window
		 */
		MainPanel(final TopWin window) {
			topWin = window;
			// The record is read only for the page button's label.
			final DataRecord record = DataRecord.getRecord("");
			final GridBagLayout gb = new GridBagLayout();
			final GridBagConstraints gc = new GridBagConstraints();
			setLayout(gb);
			// Equal weights spread any spare space evenly over rows and columns.
			gc.weighty = 1.0;
			gc.weightx = 1.0;
			
			final JLabel lblTitle = new JLabel(Progress.subjectTitle);
			
			Font font = new Font(Progress.fontName, Font.PLAIN, topWin.fontSize1 * 2);
			lblTitle.setFont(font);
			Dimension lblSize = lblTitle.getPreferredSize();
			// A title as wide as the panel or wider has its preferred width capped at winWidth, so
			// it cannot widen the grid.
			if (lblSize.width >= topWin.winWidth) {
				lblTitle.setPreferredSize(new Dimension(topWin.winWidth, lblSize.height));
			}
			gc.gridx = 0;
			gc.gridy = 0;
			gc.gridwidth = 5;
			gc.gridheight = 1;
			gb.setConstraints(lblTitle,gc);
			add(lblTitle);			

			// Row index for the next full-width item; absent optional items take no row, so the
			// rows below close up.
			int line = 1;
			
			final Font font1 = new Font(Progress.fontName, Font.PLAIN, topWin.fontSize1);
			final Dimension btnD1 = new Dimension(topWin.btnWidth1, topWin.btnHeight1);
			final BtnListener btnListener = topWin.new BtnListener();

			// The title-button block and the page-button block each test kouPage on its own.
			if (Progress.kouPage == Progress.WIN_KOU || Progress.kouPage == Progress.WIN_HEN) {
				String[] titles = KouWin.getHenTitles();
				topWin.btnKou = new JButton[titles.length];	
				for (int i=0; i<titles.length; i++) {
					topWin.btnKou[i] = new JButton(titles[i]);
					topWin.btnKou[i].setPreferredSize(btnD1);
					topWin.btnKou[i].addActionListener(btnListener);
					topWin.btnKou[i].setFont(font1);
					gc.gridx = 0;
					gc.gridy = line++;
					gc.gridwidth = 5;
					gc.gridheight = 1;
					gb.setConstraints(topWin.btnKou[i],gc);
					add(topWin.btnKou[i]);
				}
			} 
			if (Progress.kouPage == Progress.WIN_PAGE) {	
				String page = record.getString(FieldTag.FT_PGSITEI);
				topWin.btnPage = new JButton(page);
				topWin.btnPage.setPreferredSize(btnD1);
				topWin.btnPage.setFont(font1);
				topWin.btnPage.addActionListener(btnListener);
				gc.gridx = 0;
				gc.gridy = line++;
				gc.gridwidth = 5;
				gc.gridheight = 1;
				gb.setConstraints(topWin.btnPage,gc);
				add(topWin.btnPage);
			}
			//　類題
			if (Progress.ruiExist){
				topWin.btnRui = new JButton("類題");
				topWin.btnRui.setPreferredSize(btnD1);
				topWin.btnRui.setFont(font1);
				topWin.btnRui.addActionListener(btnListener);
				gc.gridx = 0;
				gc.gridy = line++;
				gc.gridwidth = 5;
				gc.gridheight = 1;
				gb.setConstraints(topWin.btnRui,gc);
				add(topWin.btnRui);
			}
			// 要点集
			if (Progress.youName != null) {	
				topWin.btnYou = new JButton(Progress.youName);
				topWin.btnYou.setPreferredSize(btnD1);
				topWin.btnYou.setFont(font1);
				topWin.btnYou.addActionListener(btnListener);
				gc.gridx = 0;
				gc.gridy = line++;
				gc.gridwidth = 5;
				gc.gridheight = 1;
				gb.setConstraints(topWin.btnYou,gc);
				add(topWin.btnYou);
			} else {
				// With no summary name, a strut of button height fills that row, so the rows below
				// keep their places.
				Component cmp = Box.createVerticalStrut(btnD1.height);
				gc.gridx = 0;
				gc.gridy = line++;
				gc.gridwidth = 5;
				gc.gridheight = 1;
				gb.setConstraints(cmp,gc);
				add(cmp);
			}

			// 番号指定
			if (Progress.banExist){	
				topWin.btnBan = new JButton("番号指定");
				topWin.btnBan.setPreferredSize(btnD1);
				topWin.btnBan.setFont(font1);
				topWin.btnBan.addActionListener(btnListener);				
				gc.gridx = 0;
				gc.gridy = line++;
				gc.gridwidth = 5;
				gc.gridheight = 1;
				gb.setConstraints(topWin.btnBan,gc);
				add(topWin.btnBan);
			}
					
			//　終了／ＥＳＣ
			Dimension btnD2 = new Dimension(topWin.btnWidth2, topWin.btnHeight2);
			Font font2 = new Font(Progress.fontName, Font.PLAIN, topWin.fontSize2);
			topWin.btnEsc = new JButton("終了／ESC");
			topWin.btnEsc.setPreferredSize(btnD2);
			topWin.btnEsc.setFont(font2);
			topWin.btnEsc.addActionListener(btnListener);
			gc.gridx = 0;
			// line is not advanced here, so all five bottom cells share one row.
			gc.gridy = line;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints(topWin.btnEsc,gc);
			add(topWin.btnEsc);
			//　ＨＥＬＰ／Ｆ１  
			topWin.btnHlp = new JButton("HELP／F1");		 
			topWin.btnHlp.setPreferredSize(btnD2);
			topWin.btnHlp.setFont(font2);
			topWin.btnHlp.addActionListener(btnListener);			 
			gc.gridx = 1;
			gc.gridy = line;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints(topWin.btnHlp,gc);
			add(topWin.btnHlp);
			// Invisible struts of small-button width fill columns 2 and 3, which puts the F8
			// button in column 4 and makes the bottom row span the same five columns as the rows
			// above.
			Component cmp = Box.createHorizontalStrut(topWin.btnWidth2);
			gc.gridx = 2;
			gc.gridy = line;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints(cmp,gc);
			add(cmp);
			cmp = Box.createHorizontalStrut(topWin.btnWidth2);
			gc.gridx = 3;
			gc.gridy = line;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints(cmp,gc);
			add(cmp);
			// 教材変更／Ｆ８			
			topWin.btnKyou = new JButton("教材変更／F8");
			topWin.btnKyou.setPreferredSize(btnD2);
			topWin.btnKyou.setFont(font2);
			topWin.btnKyou.addActionListener(btnListener);			
			gc.gridx = 4;
			gc.gridy = line;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints(topWin.btnKyou,gc);
			add(topWin.btnKyou);
			
			setPreferredSize(new Dimension(topWin.winWidth, topWin.winHeight));			
		}
	}
	
	void btnKyouClicked() {
		new KidouWin(); 
		dispose(); 
	}
		
	void btnKouClicked(int index) {	
		// The pressed button's index picks the code, so this relies on getKouTitleCodesHen giving
		// codes in the same order and number as KouWin.getHenTitles.
		byte[][] hencodes = TrepRecord.getKouTitleCodesHen();
		Progress.henCode = hencodes[index];
		new KouWin(); 
		dispose(); 
	} 
	
	void btnPageClicked() { 	
		// Acts only in page mode, which matches the only case in which btnPage exists.
		if (Progress.kouPage == Progress.WIN_PAGE) {
			new PageWin(); 
			dispose();
		}
	}
		
	void btnBanClicked() {
		new BanWin(); 
		dispose();
	}
	
	void btnRuiClicked() {
		new RuiWin(); 
		dispose();
	}  
	  
	void btnYouClicked() {
		new YouWin(); 
		dispose();
	}
	/**
	 * 「終了」処理
	 */
	protected void btnEscClicked() {
		KidouWin.endTrep();
	}
}
