/*
 * Shows the material management dialog, owned by the top frame, which lists installed materials
 * and offers install, uninstall, footer file deletion, return to top, exit and help. Sizes are
 * scaled from a 640x480 base before MainPanel lays out the list and a column of buttons, and
 * MainPanel also creates and fills subjectList. updateSubjectList reads installed files from
 * TrepLog, shows their titles and selects the current subject file, keeping subjectFile and
 * subjectTitle on the same indexes as the list rows. One shared BtnListener routes each button to
 * its handler; some handlers replace this dialog with another window or end the program.
 */
package jp.co.valrozo.trepwin;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import jp.co.valrozo.trepwin.component.CenteringPanel;
import jp.co.valrozo.trepwin.wsys.WSys;

// 教材管理ウィンドウ処理クラス
public class KanriWin extends JDialog {
	Dimension winD = WinTool.screenD;		// 画面サイズ
	int winWidth = 630;						// 画面の幅(px)
	int winHeight = 450;					// 画面の高さ(px)
	int fontSize1 = 12;						// フォントサイズ1(px)
	int fontSize2 = 16;						// フォントサイズ2(px)
	int fontSize3 = 20;						// フォントサイズ3(px)
	int btnWidth1 = 155;					// ボタン幅(px)
	int btnHeight1 = 30;					// ボタン高さ(px)
	int listWidth = 320;					// リストの幅(px)
	int listHeight = 285;					// リストの高さ(px)
	/**
	 * Parallel arrays: subjectTitle[i] is the title of subjectFile[i] and row i of subjectList,
	 * and btnDelClicked relies on this to map the selected row to a file.
	 */
	String[] subjectFile, subjectTitle;		// インストール済み教材ファイル名/タイトル
	JList  subjectList;						// 教材リスト
	JButton btnBack, btnDel, btnIns, btnFoot,btnClose, btnHlp;	// TOPに戻る/アンインストール/教材インストール/フッターファイル削除/終了/ヘルプボタン

	// コンストラクタ
	public KanriWin() {
		// This JDialog constructor makes the dialog modeless, so setVisible returns at once and
		// the code after it runs immediately.
		super(WinTool.getTopFrame(), "教材管理");	// 親フレーム
		// Must run before MainPanel, which reads the scaled fields.
		calcSize();										// サイズ更新
		setSize(winD);									// サイズ設定
		MainPanel mainPanel = new MainPanel(this);		// メインパネル生成
		CenteringPanel cp = new CenteringPanel(mainPanel);
		getContentPane().add(cp);						// コンテンツペインに貼り付け

		KidouWin.setBackColor(cp);
		WinTool.setWindowMonitor(this);					// 画面配置移動
		setVisible(true);
		// Scrolls to the row chosen by updateSubjectList; -1 means no installed file matched the
		// current one, so nothing is scrolled.
		int i = subjectList.getSelectedIndex();
		if( i >= 0 ) subjectList.ensureIndexIsVisible(i);
		// ウィンドウを閉じるボタンで終了処理を行う
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);							// 何もしない
		// With default closing turned off, the window's close button ends the whole program
		// through this listener instead of just hiding the dialog.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
	           		   KidouWin.endTrep();
			}
		});
	}

	// サイズ更新
	void calcSize() {
		// On an 800x600 screen both factors are 1.25, so listWidth 320 becomes 400, listHeight 285
		// becomes 356 and fontSize1 12 becomes 15.
		double extendX = winD.width / 640.0;			// 幅の拡大率
		double extendY = winD.height / 480.0;			// 高さの拡大率
		double extend = Math.min(extendX, extendY);						// 拡大率の小さい方を採用
		winWidth   = (int)( winWidth * extend);							// 画面の幅(px)更新
		winHeight  = (int)( winHeight * extend);						// 画面の高さ(px)更新
		fontSize1  = (int)( fontSize1 * extend);						// フォントサイズ1(px)更新
		fontSize2  = (int)( fontSize2 * extend);						// フォントサイズ2(px)更新
		fontSize3  = (int)( fontSize3 * extend);						// フォントサイズ3(px)更新
		btnWidth1  = (int)( btnWidth1 * extend);						// ボタン幅(px)更新
		btnHeight1 = (int)( btnHeight1 * extend);						// ボタン高さ(px)更新
		listWidth  = (int)( listWidth * extend);						// リストの幅(px)更新
		listHeight = (int)( listHeight * extend);						// リストの高さ(px)更新
	}

	// ボタンリスナ
	class BtnListener implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			Object src = ae.getSource();								// イベントソース取得
			if( src == null ) return;
			// Each source is compared by identity with the buttons MainPanel stored on the dialog.
			if( src == btnBack ) {										// TOPに戻る
				btnBackClicked();
			} else if( src == btnDel ) {								// アンインストール
				btnDelClicked();
			} else if( src == btnIns ) {								// 教材インストール
				// Install opens InstallWin and closes this dialog.
				new InstallWin();
				dispose();
			} else if( src == btnFoot ) {								// フッター削除
				btnFootClicked();
			} else if( src == btnClose ) {								// 終了
				KidouWin.endTrep();
			} else if( src == btnHlp ) {								// ヘルプ
				// Help does nothing when no help file is set; otherwise its contents are opened
				// through WSys.winHelp.
				if( Progress.helpFile != null ) {
					WSys.winHelp( null, Progress.helpFile, WSys.HELP_CONTENTS, null );
				}
			}
		}
	}
	
	// メインパネルクラス
	static class MainPanel extends JPanel {
		private final KanriWin win;
	
		/**
		 * Row 0 holds the title across two columns, with a 5px strut in column 2; row 1 holds the
		 * caption and row 2 stays empty. The scrolled list sits in column 0 spanning rows 3 to 8,
		 * and six buttons are stacked in column 1 on rows 3 to 8. gc is reused, so the NORTHEAST
		 * anchor set after the list stays in force for every button.
		 */
		MainPanel(KanriWin win) {
			this.win = win;
			// Only the list and the buttons use Progress.fontName; the labels use Dialog.
			Font font1 = new Font(Progress.fontName, Font.PLAIN, win.fontSize1);
			Font font2 = new Font("Dialog", Font.PLAIN, win.fontSize2);
			Font font3 = new Font("Dialog", Font.PLAIN, win.fontSize3);
			GridBagLayout gb = new GridBagLayout();
			GridBagConstraints gc = new GridBagConstraints();
			setLayout(gb);
			gc.weighty = 1.0;							// Y方向の広がりを設定
			gc.weightx = 1.0;							// X方向の広がりを設定
			JLabel lbl = new JLabel("教 材 管 理");
			lbl.setFont(font3);
			gc.gridx = 0;
			gc.gridy = 0;
			gc.gridwidth = 2;
			gc.gridheight = 1;
			gb.setConstraints(lbl, gc);
			add(lbl);
			Component cmp = Box.createHorizontalStrut(5);				// 左右スペース
			gc.gridx = 2;
			gc.gridy = 0;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints(cmp, gc);
			add(cmp);
			lbl = new JLabel("インストール済み教材一覧");
			lbl.setFont(font2);
			gc.gridx = 0;
			gc.gridy = 1;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints(lbl, gc);
			add(lbl);
			Dimension btnD1 = new Dimension(win.btnWidth1, win.btnHeight1);		// ボタンサイズ
			BtnListener btnListener = win.new BtnListener();					// ボタンリスナ
			// subjectList must exist before updateSubjectList fills it and before it is wrapped in
			// the scroll pane.
			win.makeSubjectList();												// 教材リスト生成
			win.updateSubjectList(); 											// 教材リスト更新
			win.subjectList.setFont(font1);
			gc.gridx = 0;
			gc.gridy = 3;
			gc.gridwidth = 1;
			gc.gridheight = 6;
			JScrollPane spane = new JScrollPane(win.subjectList);
			// The size is set on the scroll pane, so a long list scrolls inside the scaled
			// listWidth by listHeight area.
			spane.setPreferredSize(new Dimension(win.listWidth, win.listHeight));
			gc.anchor = GridBagConstraints.NORTH;						// 上寄せ
			gb.setConstraints(spane, gc);
			add(spane);
			gc.anchor = GridBagConstraints.NORTHEAST;					// 右上寄せ
			win.btnIns = new JButton("教材インストール");					// 教材インストールボタン
			win.btnIns.setPreferredSize(btnD1);							// ボタンサイズ設定
			win.btnIns.addActionListener(btnListener);					// ボタンリスナ
			win.btnIns.setFont(font1);
			gc.gridx = 1;
			gc.gridy = 3;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints(win.btnIns, gc);
			add(win.btnIns);
			win.btnDel = new JButton("教材アンインストール");					// アンインストールボタン
			win.btnDel.setPreferredSize(btnD1);							// ボタンサイズ設定
			win.btnDel.setFont(font1);
			win.btnDel.addActionListener(btnListener);					// ボタンリスナ
			gc.gridx = 1;
			gc.gridy = 4;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints(win.btnDel, gc);
			add(win.btnDel);
			win.btnFoot = new JButton("フッターファイル削除");				// フッターファイル削除ボタン
			win.btnFoot.setPreferredSize(btnD1);						// ボタンサイズ設定
			win.btnFoot.setFont(font1);
			win.btnFoot.addActionListener(btnListener);					// ボタンリスナ
			gc.gridx = 1;
			gc.gridy = 5;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints(win.btnFoot, gc);
			add(win.btnFoot);
			win.btnBack = new JButton("TOPに戻る");						// TOPに戻るボタン
			win.btnBack.setPreferredSize(btnD1);						// ボタンサイズ設定
			win.btnBack.setFont(font1);
			win.btnBack.addActionListener(btnListener);					// ボタンリスナ
			gc.gridx = 1;
			gc.gridy = 6;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints(win.btnBack, gc);
			add(win.btnBack);
			win.btnClose = new JButton("終了");							// 終了ボタン
			win.btnClose.setPreferredSize(btnD1);						// ボタンサイズ設定
			win.btnClose.setFont(font1);
			win.btnClose.addActionListener(btnListener);				// ボタンリスナ
			gc.gridx = 1;
			gc.gridy = 7;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints(win.btnClose, gc);
			add(win.btnClose);
			win.btnHlp = new JButton("ヘルプ");							// ヘルプボタン
			win.btnHlp.setPreferredSize(btnD1);							// ボタンサイズ設定
			win.btnHlp.addActionListener(btnListener);					// ボタンリスナ
			win.btnHlp.setFont(font1);
			gc.gridx = 1;
			gc.gridy = 8;
			gc.gridwidth = 1;
			gc.gridheight = 1;
			gb.setConstraints(win.btnHlp, gc);
			add(win.btnHlp);
			setPreferredSize(new Dimension(win.winWidth, win.winHeight));		// パネルサイズ設定
		}
	}

	// 教材リスト生成
	void makeSubjectList() {
		// Single selection means getSelectedIndex always names one material to uninstall.
		subjectList = new JList<String>();										// 教材リスト生成
		subjectList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}

	// 教材リスト更新
	void updateSubjectList() {
		// A null from TrepLog becomes an empty title array, so the list is cleared rather than
		// keeping old rows.
		subjectFile = TrepLog.getInstalledFiles();								// インストール済み教材ファイル取得
		if( subjectFile != null ) {
			subjectTitle = new String[subjectFile.length];
			for(int i=0; i<subjectFile.length; i++) {
				// Titles are read one per file through DataBlock, in the same order as
				// subjectFile.
				subjectTitle[i] = DataBlock.getDataTitle(subjectFile[i]);		// 教材タイトル
			}
		} else {
			subjectTitle = new String[0];
		}
		subjectList.setListData(subjectTitle);
		String s = TrepLog.getSubjectFile();									// 教材ファイル
		// Nothing is selected when there is no current subject file or no installed list;
		// otherwise the first equal name is selected, e.g. a current file equal to subjectFile[2]
		// selects row 2.
		if( s == null || s.length() <= 0 || subjectFile == null ) return;
		for(int i=0; i<subjectFile.length; i++) {
			if( s.equals(subjectFile[i])) {
				subjectList.setSelectedIndex(i);
				return;
			}
		}
	}

	// TOPに戻るボタンが押された
	void btnBackClicked() {
		new KidouWin();
		dispose();
	}

	// アンインストールボタンが押された
	void btnDelClicked() {
		// -1 means no row is selected, and the method then does nothing.
		int i = subjectList.getSelectedIndex();
		if( i >= 0 ) {
			int r =  JOptionPane.showConfirmDialog(
					this,
				    "選択した教材のアンインストールを行います。\nよろしいですか？",
				    "教材のアンインストール",
				    JOptionPane.YES_NO_OPTION);
			if( r == JOptionPane.YES_OPTION ) {
				DataRecord.freeDataFile();
				TrepLog.removeInstalledName(subjectFile[i], true);	// インストール済み教材から削除
				// The list is reloaded right after removal so that row indexes on later clicks
				// point into the new subjectFile.
				updateSubjectList();
			}
		}
	}

	// フッターファイル削除ボタンが押された
	void btnFootClicked() {
		// footer.txt is looked for in the working directory given by user.dir; if it is missing,
		// only a message is shown.
		File file = new File(System.getProperty("user.dir"), "footer.txt");
		if( ! file.exists() ) {
			JOptionPane.showMessageDialog(this, file + "がありません。");
			return;
		}
		int r =  JOptionPane.showConfirmDialog(
				this,
			    file + "を削除します。\nよろしいですか？",
			    "フッターファイルの削除",
			    JOptionPane.YES_NO_OPTION);
		if( r == JOptionPane.YES_OPTION ) {
			file.delete();
		}
	}
	
	// update処理のオーバーライド
	// 	画面を塗りつぶさない 
	public void update(Graphics g) {
		// 何もしない
	}
}
