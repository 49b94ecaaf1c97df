/*
 * Shows a modal dialog where the user picks or types a footer string. The candidates come from
 * footer.txt, one per line. The constructor loads the list and falls back to Progress.userName
 * when it is empty. It then builds an editable combo box with OK and clear buttons and blocks in
 * setVisible(true) until a button disposes the dialog. A chosen value not already in the list is
 * put at the front and the whole list is rewritten by save(). Callers read the result through
 * getFooterStr() after the constructor returns.
 */
package jp.co.valrozo.trepwin;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

/**
 * ログ記録時にフッターを指定するためのダイアログです。
 */
public class GetFooter extends JDialog {

	/**
	 * Relative name, so the file is resolved against the working directory; loading and saving use
	 * the same file.
	 */
	static final String FILENAME = "footer.txt";
	// 実行結果
	String footer;
	// フッター候補の一覧
	Vector list = new Vector();

	JComboBox candidate;

	/**
	 * フッター候補の一覧をファイルに保存します。
	 */
	void save() {
		FileWriter fw = null;
		// Each entry is written followed by the platform line separator. An exception while
		// opening or writing ends the loop without a message; only a failure in close is printed.
		try {
			fw = new FileWriter(FILENAME);
			for (int ii=0; ii<list.size(); ii++) {
				fw.write((String)list.get(ii));
				fw.write(System.getProperty("line.separator"));
			}
		} catch (Exception e1) {
		} finally {
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException e2) {
					System.out.println(e2);
				}
			}
		}
	}

	/**
	 * フッターを指定するためのダイアログを表示します。
	 */
	public GetFooter() {
		setTitle("フッター指定");
		setModal(true);
		FileReader fr = null;
		try {
			// If the file is missing or unreadable, the list keeps whatever lines were read before
			// the failure, possibly none.
			fr = new FileReader(FILENAME);
			BufferedReader br = new BufferedReader(fr);
			String str;
			while ((str = br.readLine()) != null) {
				list.add(str);
			}
		} catch (Exception e1) {
		} finally {
			if (fr != null) {
				try {
					fr.close();
				} catch (IOException e2) {
					System.out.println(e2);
				}
			}
		}
		// Ensures the combo box has at least one entry on first use.
		if (list.isEmpty()) {
			list.add(Progress.userName);
		}

		JPanel p = new JPanel(new BorderLayout());
		p.setBorder(new EtchedBorder());
		Box box = Box.createVerticalBox();
		JPanel pp = new JPanel(new FlowLayout(FlowLayout.CENTER));
		candidate = new JComboBox(list);
		candidate.setEditable(true);
		pp.add(candidate);
		box.add(pp);
		p.add(box, BorderLayout.CENTER);
		getContentPane().add(p, BorderLayout.CENTER);
		p = new JPanel(new FlowLayout());
		JButton b = new JButton("OK");
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// A null or empty selection leaves footer null, so getFooterStr() returns null.
				if (candidate.getSelectedItem() != null && !candidate.getSelectedItem().equals("")) {
					footer = (String)candidate.getSelectedItem();
					// Only new values are stored, and they go at the front. For example, [A, B]
					// with C typed becomes [C, A, B] in the saved file.
					if (!list.contains(footer)) {
						list.add(0, footer);
						save();
					}
				}
				GetFooter.this.dispose();
			}
		});
		p.add(b);
		b = new JButton("クリア");
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// The empty string marks an explicit clear, unlike the null left by closing the
				// window. The empty entry joins the saved list only once.
				footer = "";
				if (!list.contains(footer)) {
					list.add(0, footer);
					save();
				}
				GetFooter.this.dispose();
			}
		});
		p.add(b);
		getContentPane().add(p, BorderLayout.SOUTH);
		pack();
		Dimension		screen;
		screen = Toolkit.getDefaultToolkit().getScreenSize();
		// Centers the dialog: on a 1024x768 screen a 300x100 dialog lands at (362, 334).
		setLocation((screen.width - getSize().width) / 2, (screen.height - getSize().height) / 2);
		setVisible(true);
	}

	/**
	 * ダイアログで指定されたフッターを返します。
	 * @return フッター文字列(未指定ならnull)
	 */
	public String getFooterStr() {
		String s = null;
		if (footer != null) {
			// Returns a new String with the same text, or null when nothing was chosen.
			s = new String(footer);
		}
		return s;
	}

	/**
	 * Unit test
	 */
	public static void main(String[] args) {
		GetFooter dlg = new GetFooter();
		System.out.println(dlg.getFooterStr());
		System.exit(0);
	}
}
