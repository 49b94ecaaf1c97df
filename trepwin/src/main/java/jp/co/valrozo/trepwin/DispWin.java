package jp.co.valrozo.trepwin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

import jp.co.valrozo.trepwin.component.CenteringPanel;

/**
 * 問題表示画面. Shows the document on top of Progress's stack, which the caller pushed, and pops it
 * on return. The window opened from a link or from 選択 is nested: it is modal, comes back to
 * its parent display and reopens no window.
 */
class DispWin extends BaseWin {
	Dimension winD = WinTool.screenD;
	int fontSize1 = 10;
	int btnWidth1 = 80;
	int btnHeight1 = 24;

	DDoc doc;
	DocPanel docPanel;
	JScrollPane sp;
	int dispFlags, prevWin, dpi;
	boolean nested, answerable;
	JButton btnMon, btnKai, btnSelect, btnPrint, btnPrintSet, btnHlp, btnEsc;
	Handler handler = new Handler();

	DispWin(int dispMode) {
		this(dispMode, 0);
	}

	/**
	 * dispMode: 0 questions, 1 answers, 2 both (shown questions first). The bit of value 2 in
	 * flags marks a document without answers (key points, explanations only).
	 */
	DispWin(int dispMode, int flags) {
		super(Progress.subjectTitle);
		dispFlags = flags;
		answerable = (flags & 2) == 0;
		prevWin = Progress.getPrevWin(Progress.WIN_DISP);
		nested = prevWin == Progress.WIN_DISP;
		setModal(nested);
		calcSize();
		// The display paint copies bitmap pixels unscaled, so text is laid out at the display
		// bitmaps' resolution.
		if (Progress.bmpRes != null && Progress.bmpRes.length > 0) dpi = Progress.bmpRes[0];
		else dpi = Toolkit.getDefaultToolkit().getScreenResolution();
		docPanel = new DocPanel();
		doc = new DDoc();
		doc.setComponent(docPanel);
		doc.ruiEnable = Progress.ruiExist;
		doc.banEnable = Progress.banExist;
		doc.focused = true;
		layoutDoc(answerable && dispMode == 1);
		doc.setMouseAdapter(docPanel);
		doc.addRuiLinkListener(handler);
		doc.addYouLinkListener(handler);
		mainPanel = new JPanel(new BorderLayout());
		CenteringPanel cp = new CenteringPanel(docPanel);
		KidouWin.setBackColor(cp);
		sp = new JScrollPane(cp);
		mainPanel.add(sp, BorderLayout.CENTER);
		mainPanel.add(new BtnPanel(), BorderLayout.SOUTH);
		KidouWin.setBackColor(mainPanel);
		getContentPane().add(mainPanel);
		FuncListener fl = new FuncListener(this);
		addKeyListener(fl);
		docPanel.addKeyListener(fl);
		docPanel.setFocusable(true);
		addWindowListener(handler);
		setSize(winD);
		WinTool.setWindowMonitor(this);
		markLog(doc.parent, false);
		setVisible(true);
	}

	void calcSize() {
		// Scaled from the 640x480 design like the other windows.
		double extend = Math.min(winD.width / 640.0, winD.height / 480.0);
		fontSize1 = (int)(fontSize1 * extend);
		btnWidth1 = (int)(btnWidth1 * extend);
		btnHeight1 = (int)(btnHeight1 * extend);
	}

	/**
	 * Lays the document out for one side. In vertical writing the panel is the document turned
	 * by 90 degrees, its top at the right edge.
	 */
	void layoutDoc(boolean kaitou) {
		doc.setMode(false, Progress.tate, false, kaitou, dpi);
		doc.pack();
		doc.freeResource();
		if (Progress.tate) docPanel.setPreferredSize(new Dimension(doc.getHeight(), doc.getWidth()));
		else docPanel.setPreferredSize(new Dimension(doc.getWidth(), doc.getHeight()));
	}

	/**
	 * Shows the questions (false) or the answers (true). pack clears the ticks, so they are carried
	 * over by item.
	 */
	void setKaitou(boolean kaitou) {
		if (!answerable || doc.kaitou == kaitou) return;
		setWaitCursor();
		DDoc.DMon[] m = doc.getMondais();
		int[][] chk = new int[m.length][2];
		boolean[][] rchk = new boolean[m.length][];
		for (int i = 0; i < m.length; i++) {
			chk[i][0] = m[i].monChecked;
			chk[i][1] = m[i].ruiChecked;
			rchk[i] = m[i].rchecked;
		}
		layoutDoc(kaitou);
		for (int i = 0; i < m.length; i++) {
			m[i].monChecked = chk[i][0];
			m[i].ruiChecked = chk[i][1];
			if (rchk[i] != null && m[i].rchecked != null && rchk[i].length == m[i].rchecked.length) {
				m[i].rchecked = rchk[i];
			}
		}
		btnMon.setEnabled(kaitou);
		btnKai.setEnabled(!kaitou);
		docPanel.invalidate();
		sp.validate();
		scrollToStart();
		docPanel.repaint();
		setDefaultCursor();
	}

	void scrollToStart() {
		JViewport vp = sp.getViewport();
		int x = 0;
		if (Progress.tate) x = Math.max(0, vp.getViewSize().width - vp.getExtentSize().width);
		vp.setViewPosition(new Point(x, 0));
	}

	/**
	 * Prints the side shown; fdlg asks for the footer and the printer settings first.
	 */
	void print(boolean fdlg) {
		PDoc.print(fdlg, doc);
		markLog(doc.parent, true);
	}

	/**
	 * Marks the key points of a document shown or printed, for YouWin's shading.
	 */
	static void markLog(DDocParent parent, boolean printed) {
		byte[][] codes = TrepRecord.getAllYoutenCodes();
		ArrayList list = parent.monList;
		for (int i = 0; i < list.size(); i++) {
			MonBase mon = (MonBase)list.get(i);
			if (!mon.header || !mon.youten) continue;
			for (int j = 0; j < codes.length; j++) {
				if (!new String(codes[j], 1, 4).equals(mon.bangou)) continue;
				String key = new String(codes[j]);
				YouLog ylog = (YouLog)TrepLog.getLog(key);
				if (ylog == null) {
					ylog = new YouLog();
					TrepLog.setLog(key, ylog);
				}
				if (printed) ylog.youPrinted = true;
				else ylog.youDisped = true;
			}
		}
	}

	/**
	 * Opens the related question (ruidai) or the key point numbered ban in a nested display.
	 */
	void openSub(boolean ruidai, String ban) {
		byte[][] codes = ruidai ? TrepRecord.getRuiTitleCodes() : TrepRecord.getYoutenCodes();
		DDocParent sub = null;
		for (int i = 0; i < codes.length && sub == null; i++) {
			if (new String(codes[i], 1, 4).equals(ban)) sub = ruidai ? RuiWin.makeDoc(new byte[][] {codes[i]}, true, true)
					: YouWin.makeDoc(new byte[][] {codes[i]});
		}
		// A heading alone has nothing to show.
		if (sub == null || sub.getMondaiCount() < 2) {
			JOptionPane.showMessageDialog(this, ruidai ? "対象となる類題がありません" : "対象となる要点がありません");
			return;
		}
		// As RuiWin and YouWin open theirs: a related question keeps the side shown.
		openChild(sub, ruidai && doc.kaitou ? 1 : 0, ruidai ? 1 : 3);
	}

	/**
	 * Shows sub in a modal display over this one and comes back here when it closes.
	 */
	void openChild(DDocParent sub, int mode, int flags) {
		Progress.setPrevWin(Progress.WIN_DISP);
		Progress.pushDoc(sub);
		new DispWin(mode, flags);
		Progress.setPrevWin(prevWin);
		WinTool.setWindowMonitor(this);
		docPanel.requestFocus();
	}

	void selectClicked() {
		if (!doc.setSelected() && doc.getSelectedRuidais() == null) {
			JOptionPane.showMessageDialog(this, "問題をチェックして下さい");
			return;
		}
		SelectDialog dlg = new SelectDialog();
		dlg.setVisible(true);
		if (dlg.dispSelected) openChild(doc.makeSelectedDoc(), doc.kaitou ? 1 : 0, dispFlags);
	}

	void openPrevWin() {
		switch (prevWin) {
		case Progress.WIN_KOU: new KouWin(); break;
		case Progress.WIN_PAGE: new PageWin(); break;
		case Progress.WIN_BAN: new BanWin(); break;
		case Progress.WIN_RUI: new RuiWin(); break;
		case Progress.WIN_YOU: new YouWin(); break;
		default: new KidouWin();
		}
	}

	/**
	 * Return: the close box, Esc and 戻る end the document and go back to the window it came from.
	 */
	protected void btnEscClicked() {
		doc.endDoc();
		Progress.popDoc();
		if (!nested) openPrevWin();
		dispose();
	}

	/**
	 * The document at full size; the scroll pane brings the offset in as the clip.
	 */
	class DocPanel extends JPanel {
		protected void paintComponent(Graphics g) {
			Rectangle c = g.getClipBounds();
			if (c == null) c = new Rectangle(getSize());
			g.setColor(doc.focused ? Color.white : TColor.GRAY);
			g.fillRect(c.x, c.y, c.width, c.height);
			if (doc.tate) {
				Rectangle r = new Rectangle(c.y, doc.getHeight() - c.x - c.width, c.height, c.width);
				doc.paint(g, c.x, c.y, 0, r.x, r.y, r.width, r.height);
				doc.drawImage(g, r);
			} else {
				doc.paint(g, c.x, c.y, 0, c.x, c.y, c.width, c.height);
				doc.drawImage(g, c);
			}
		}
	}

	class BtnPanel extends JPanel {
		BtnPanel() {
			btnMon = button("問題／F2");
			btnKai = button("解答／F3");
			btnMon.setEnabled(answerable && doc.kaitou);
			btnKai.setEnabled(answerable && !doc.kaitou);
			btnSelect = button("選択／F4");
			btnPrint = button("印刷／F5");
			btnPrintSet = button("設定⇒印刷／F6");
			btnHlp = button("HELP／F1");
			btnEsc = button("戻る／ESC");
		}

		JButton button(String name) {
			JButton b = new JButton(name);
			b.setFont(new Font(Progress.fontName, Font.PLAIN, fontSize1));
			b.setPreferredSize(new Dimension(name.length() > 7 ? btnWidth1 * 3 / 2 : btnWidth1, btnHeight1));
			b.setMargin(new Insets(2, 2, 2, 2));
			b.setFocusable(false);
			b.addActionListener(handler);
			add(b);
			return b;
		}
	}

	class Handler extends WindowAdapter implements ActionListener, DDoc.LinkListener {
		public void actionPerformed(ActionEvent ae) {
			Object src = ae.getSource();
			if (src == btnMon) setKaitou(false);
			else if (src == btnKai) setKaitou(true);
			else if (src == btnSelect) selectClicked();
			else if (src == btnPrint) print(false);
			else if (src == btnPrintSet) print(true);
			else if (src == btnHlp) btnHlpClicked();
			else if (src == btnEsc) btnEscClicked();
		}

		public void linkClicked(boolean ruidai, String[] ban, int selected) {
			if (ban != null) openSub(ruidai, ban[selected]);
		}

		public void windowOpened(WindowEvent we) {
			scrollToStart();
			docPanel.requestFocus();
		}

		// A display behind a nested one turns grey.
		public void windowActivated(WindowEvent we) {
			doc.focused = true;
			docPanel.repaint();
		}

		public void windowDeactivated(WindowEvent we) {
			doc.focused = false;
			docPanel.repaint();
		}
	}

	static class FuncListener extends KeyAdapter {
		private final DispWin dispWin;

		FuncListener(DispWin dispWin) {
			this.dispWin = dispWin;
		}

		public void keyPressed(KeyEvent event) {
			int keycode = event.getKeyCode();
			if (keycode == KeyEvent.VK_ESCAPE) dispWin.btnEscClicked();
			else if (keycode == KeyEvent.VK_F1) dispWin.btnHlpClicked();
			else if (keycode == KeyEvent.VK_F2) dispWin.setKaitou(false);
			else if (keycode == KeyEvent.VK_F3) dispWin.setKaitou(true);
			else if (keycode == KeyEvent.VK_F4) dispWin.selectClicked();
			else if (keycode == KeyEvent.VK_F5) dispWin.print(false);
			else if (keycode == KeyEvent.VK_F6) dispWin.print(true);
		}
	}

	/**
	 * 選択: remembers the ticked questions' numbers for BanWin and the ticked related questions for
	 * RuiWin, or shows only the ticked questions. OK (OkListener) applies the ticks, Cancel
	 * (CancelListener) does not.
	 */
	class SelectDialog extends JDialog {
		DDoc.DMon[] mons = doc.getSelectedMondais();
		String[] ruis = doc.getSelectedRuidais();
		JCheckBox chkBan, chkRui, chkDisp;
		boolean dispSelected;

		SelectDialog() {
			super(DispWin.this, "選択", true);
			// A related-question document itself has numbers to remember.
			if (ruis == null) ruis = doc.getRuiCodes();
			JPanel panel = new JPanel(new GridLayout(0, 1));
			chkBan = check(panel, "番号を記憶", Progress.banExist && mons != null);
			chkRui = check(panel, "類題を記憶", Progress.ruiExist && ruis != null);
			chkDisp = check(panel, "選択問題を表示", doc.setSelected());
			JPanel p = new JPanel();
			JButton ok = new JButton("OK");
			ok.addActionListener(new OkListener(this));
			p.add(ok);
			JButton cancel = new JButton("キャンセル");
			cancel.addActionListener(new CancelListener(this));
			p.add(cancel);
			panel.add(p);
			KidouWin.setBackColor(panel);
			getContentPane().add(panel);
			pack();
			setLocationRelativeTo(DispWin.this);
		}

		JCheckBox check(JPanel panel, String name, boolean enabled) {
			JCheckBox c = new JCheckBox(name);
			c.setFont(new Font(Progress.fontName, Font.PLAIN, fontSize1));
			c.setEnabled(enabled);
			panel.add(c);
			return c;
		}

		void applySelection() {
			if (chkBan.isSelected()) {
				for (int i = 0; i < mons.length && Progress.savedNumberCount < Progress.monNumber.length; i++) {
					String number = mons[i].getNumber();
					if (number == null || number.length() == 0 || isSaved(number)) continue;
					Progress.monNumber[Progress.savedNumberCount++] = new MonNumber(number, mons[i].getPageRange());
				}
				Progress.saveMonNumber();
			}
			if (chkRui.isSelected()) {
				Progress.clearRuidaiSelection();
				Progress.savedRui = ruis;
				Progress.savedRuidaiCount = ruis.length;
				Progress.saveRuidai();
			}
			dispSelected = chkDisp.isSelected();
		}

		boolean isSaved(String number) {
			for (int i = 0; i < Progress.savedNumberCount; i++) {
				if (number.equals(Progress.monNumber[i].number)) return true;
			}
			return false;
		}
	}

	static class OkListener implements ActionListener {
		private final SelectDialog selectDialog;

		OkListener(SelectDialog selectDialog) {
			this.selectDialog = selectDialog;
		}

		public void actionPerformed(ActionEvent ae) {
			// applySelection runs first, while the dialog is not yet disposed.
			selectDialog.applySelection();
			selectDialog.dispose();
		}
	}

	static class CancelListener implements ActionListener {
		private final SelectDialog selectDialog;

		CancelListener(SelectDialog selectDialog) {
			this.selectDialog = selectDialog;
		}

		public void actionPerformed(ActionEvent ae) {
			// Closes the dialog without calling applySelection, unlike OkListener.
			selectDialog.dispose();
		}
	}
}
