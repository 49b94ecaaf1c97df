package jp.co.valrozo.trepwin.component;

import java.awt.GridBagLayout;

import javax.swing.JPanel;

/**
 * 固定サイズのパネルをウィンドウの中央に配置するパネル
 */
public class CenteringPanel extends JPanel {
	/**
	 * GridBagLayout places a single component with no constraints at the centre at its
	 * preferred size.
	 */
	public CenteringPanel(JPanel panel) {
		super(new GridBagLayout());
		add(panel);
	}
}
