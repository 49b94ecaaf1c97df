/*
 * Shows a fixed 640x480 dialog with two buttons placed at absolute positions. The first button
 * opens a HenWindow on the same owner frame and closes this dialog; any other action closes it and
 * ends the JVM.
 */
package jp.co.valrozo.trepwin;

import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;

/**
 * TopWindow  画面
 * 
 *
 */
public class TopWindow extends JDialog implements ActionListener {

	JButton nextb, closeb;
	/**
	 * コンストラクター
	 *
	 */
	public TopWindow(Frame f) {
		super(f);
		this.setSize(640, 480);
		Container c = getContentPane();
		// With a null layout, each button needs an explicit size and location to appear.
		c.setLayout(null);
		nextb = new JButton("次");
		nextb.addActionListener(this);
		nextb.setSize(100,25);
		nextb.setLocation(270,150);
		c.add(nextb);
		closeb= new JButton("終了");
		closeb.addActionListener(this);
		c.add(closeb);
		closeb.setSize(100,25);
		closeb.setLocation(270,320);
		
		WinTool.setWindowMonitor(this);
		setVisible(true);
	}
	

	/**
	 * ボタンのアクションリスナー
	 * 
	 * @see java.awt.event.ActionListener
	 */
	public void actionPerformed(ActionEvent e) {
		// Only nextb and closeb register this listener, so the else branch handles closeb.
		if(e.getSource().equals(nextb)) {
			new HenWindow((Frame)getOwner());
			dispose();
		} else {
			dispose();
			System.exit(0);
		}
	}
}
