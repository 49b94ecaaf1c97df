/*
 * Shows text vertically by giving each character its own JLabel, stacked from the top at x = 0 in
 * a panel with no layout manager. calcSize positions the labels and sets the preferred size to the
 * widest character and the summed heights.
 */
package jp.co.valrozo.trepwin.component;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * 縦書き用のラベル
 */
public class VLabel extends JPanel {
	JLabel[] texts;
	
	public VLabel(String text) {
		setLayout(null);
		
		if(text != null) {
			int len = text.length();
			texts = new JLabel[len];
			for(int i = 0; i < len; i++) {
				texts[i] = new JLabel(text.substring(i, i + 1));
				add(texts[i]);
			}
			calcSize(null);
		}
	}
	
	/**
	 * Applies the font to the character labels only, then re-lays them out.
	 */
	public void setFont(Font font) {
		calcSize(font);
	}
	
	public void calcSize(Font font) {
		// Covers a null text and setFont calls made before the constructor body has created texts.
		if(texts == null) {
			return;
		}
		
		int height = 0;
		int width = 0;
		
		int x = 0;
		
		for(int i = 0; i < texts.length; i++) {
			if(font != null) {
				texts[i].setFont(font);
			}
			Dimension d = texts[i].getPreferredSize();
			
			if(d.width > width) {
				width = d.width;
			}
			
			texts[i].setBounds(x, height, d.width, d.height);
			height += d.height;
		}
		
		setPreferredSize(new Dimension(width, height));
	}
	
	public static void main(String argv[]) {
		JFrame frame = new JFrame();
		frame.setBounds(100, 100, 200, 200);
		JPanel panel = new JPanel();
		frame.getContentPane().add(panel);
		
		VLabel lbl = new VLabel("ジャンプ");
		panel.add(lbl);
		
		frame.setVisible(true);
	}
}
