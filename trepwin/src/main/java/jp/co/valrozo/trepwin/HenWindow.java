/*
 * Shows a fixed 640x480 dialog holding a back button and an exit button. Back opens TopWindow on
 * the same owner frame and closes this dialog. Any other source disposes the dialog and ends the
 * JVM with System.exit(0).
 */
package jp.co.valrozo.trepwin;

import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;

/**
 * メニュー(分野選択)ダイアログウインドウ
 */
public class HenWindow extends JDialog implements ActionListener {
	JButton backb, closeb;
	/**
	 * ダイアログウインドウを表示します。
	 * @param owner 親フレーム
	 */
	public HenWindow(Frame owner) {
		super(owner);
		setSize(640, 480);
		Container c = getContentPane();
		// With no layout manager, each button's setSize and setLocation set its exact position.
		c.setLayout(null);
		backb = new JButton("戻る");
		backb.addActionListener(this);
		backb.setSize(100, 25);
		backb.setLocation(270, 150);
		c.add(backb);
		closeb = new JButton("終了");
		closeb.addActionListener(this);
		closeb.setSize(100, 25);
		closeb.setLocation(270, 320);
		c.add(closeb);
		WinTool.setWindowMonitor(this);
		show();
	}
	/**
	 * 戻るボタンでメニューウインドウを開き、それ以外では終了します。
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource().equals(backb)) {
			new TopWindow((Frame)getOwner());
			dispose();
		} else {
			dispose();
			System.exit(0);
		}
	}
}
