/*
 * Draws a button label that may span several lines split at '\n', each line centred horizontally,
 * with the free height shared out as gaps. The overridden setText stores the lines in mtext and
 * never passes the text on to JButton, so paint draws them itself after the normal button
 * painting.
 */
package jp.co.valrozo.trepwin.component;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class MultiTextButton extends JButton {
	
	/**
	 * Pixel offset applied to the text while the button is pressed, giving a pushed-in look.
	 */
	private static int pressed_shift = 2;
	
	String[] mtext;

	public MultiTextButton() {
		this("");
	}
	
	public MultiTextButton(String text) {
		setMultiText(text);
	}
	
	public void setText(String text) {
		setMultiText(text);
	}
	
	private void setMultiText(String text) {
		ArrayList list = new ArrayList();
		if(text != null) {
			int from = 0;
			while(true) {
				int n = text.indexOf('\n', from);
				if(n == -1) {
					break;
				}
				list.add(text.substring(from, n));
				from = n + 1;
			}
			// The text after the last newline is always added, so "a\n" gives two lines, the
			// second empty.
			list.add(text.substring(from, text.length()));
			mtext = new String[list.size()];
			list.toArray(mtext);
		}
	}
	
	public void paint(Graphics g) {
		super.paint(g);
		Dimension size = getSize();
		Insets insets = getInsets();
		Font font = getFont();
		FontMetrics fm = getFontMetrics(font);
		int height = fm.getHeight();
		
		// Spare height inside the insets; e.g. 40 inner pixels and two 15-pixel lines leave 10,
		// giving gaps of 10 / 3 = 3 above, between and below.
		int space = size.height - insets.top - insets.bottom - height * mtext.length;
		int vgap = 0;
		if(space > 0) {
			vgap = space / (mtext.length + 1);
		} else if(mtext.length > 1) {
			// When lines do not fit, the negative space is spread over the gaps between lines,
			// pulling them closer; the first line then stays at the top inset.
			vgap = space / (mtext.length - 1);
		}
		
		int y = fm.getAscent() + insets.top;
		if(vgap > 0) {
			y += vgap;
		}
		
		for(int i = 0; i < mtext.length; i++) {
			int textWidth  = fm.stringWidth(mtext[i]);
			int x = (size.width - textWidth) / 2;
			
			int shift = getModel().isPressed() ? pressed_shift : 0;
			g.drawString(mtext[i], x + shift, y + shift);
			
			y += height + vgap;
		}
	}
	
	public static void main(String argv[]) {
		JFrame f = new JFrame();
		f.setBounds(100, 100, 400, 300);
		JPanel p = new JPanel();
		f.getContentPane().add(p);
		
		MultiTextButton button = new MultiTextButton();
		button.setPreferredSize(new Dimension(80, 50));
		button.setText("１行\n２行");
		p.add(button);
		f.setVisible(true);
	}
}
