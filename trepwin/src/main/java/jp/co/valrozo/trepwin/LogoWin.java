/*
 * Splash window showing start.gif, sized by pack to fit the image and shown at once; Main disposes
 * it once KidouWin is built.
 */
package jp.co.valrozo.trepwin;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;

class LogoWin extends JWindow
{
	static final String LOGOFILE = "start.gif";

	LogoWin()
	{
		super(WinTool.getTopFrame());

		// パネルの作成

		JPanel p = new JPanel();
		getContentPane().add(p);

		// ロゴを表示する GIF ファイルを ImageIcon に指定する

		Icon icon = new ImageIcon(getClass().getResource(LOGOFILE));

		// ロゴを表示する部分を作成しパネルに設定する

		JLabel lbl = new JLabel(icon);
		p.add(lbl);
		pack();

		// ウィンドウを開く

		WinTool.setWindowMonitor(this);

		setVisible(true);
	}
}
