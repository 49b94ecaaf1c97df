package jp.co.valrozo.trepwin;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicArrowButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The study windows run as a user does, on the full sample subject (PageWin on its page-mode
 * variant): each window test starts in the start window with 学習開始 and goes back there with
 * 教材選択/教材変更. Pages print as PNG files.
 */
class StudyWinTest extends Gui {
	static final File PRN = new File(System.getProperty("trepwin.print.dir"));
	static File subjectDir;

	@BeforeAll
	static void start() {
		File src = SampleData.write(dir);
		// installed as InstallWin does an unscrambled file, with no study log left from earlier runs
		TrepLog.load();
		for (String s : new String[] {SampleData.PAGE, SampleData.FULL}) {
			String target = install(new File(src, s + ".twd").getPath());
			TrepLog.successInstall(target);
			subjectDir = new File(target).getParentFile();
			new File(subjectDir, s + ".usr").delete();
		}
		Main.main(new String[0]);
	}

	static <T extends Window> T begin(Class<T> next) {
		return begin(next, "サンプル数学");
	}

	/** Chooses the subject in the start window and presses 学習開始 (a failed test's windows are closed first). */
	static <T extends Window> T begin(Class<T> next, String title) {
		edt(() -> {
			if (showing(KidouWin.class, null) != null) return;
			for (Window w : Window.getWindows())
				if (w instanceof BaseWin) w.dispose();
			new KidouWin();
		});
		KidouWin k = window(KidouWin.class);
		edt(() -> k.subjectList.setSelectedValue(title, true));
		click(k.btnOK);
		return window(next);
	}

	/** PageWin from the menu's page button of the page-mode subject. */
	static PageWin pageWin() {
		click(begin(TopWin.class, "サンプル数学（ページ指定）").btnPage);
		return window(PageWin.class);
	}

	/** KouWin of 計算編 with only its leaf 和の公式 ticked, as by a click on its check mark. */
	static KouWin tick() {
		click(begin(TopWin.class).btnKou[0]);
		KouWin k = window(KouWin.class);
		click(k.btnClear);
		edt(() -> {
			k.koutree.expandRow(1);
			k.koutree.expandRow(2);
		});
		Rectangle r = k.koutree.getRowBounds(3);
		mouse(k.koutree, r.x + 2, r.y + 2);
		return k;
	}

	/** Presses b on the event thread; the flag is set when its handler has returned. */
	static AtomicBoolean press(AbstractButton b) {
		assertTrue(b.isEnabled(), b.getText());
		AtomicBoolean done = new AtomicBoolean();
		SwingUtilities.invokeLater(() -> {
			b.doClick();
			done.set(true);
		});
		return done;
	}

	static void click(AbstractButton b) {
		await(press(b));
	}

	static void await(AtomicBoolean done) {
		for (int i = 0; i < 600 && !done.get(); i++) sleep(100);
		assertTrue(done.get(), "handler still running");
		edt(() -> {});
	}

	/** The n-th component of class cls in c. */
	static <T extends Component> T find(Container c, Class<T> cls, int n) {
		List<T> l = new ArrayList<T>();
		collect(c, cls, l);
		return l.get(n);
	}

	/** Picks the file in the next file chooser and approves it. */
	static void choose(File f) {
		JFileChooser fc = find(JFileChooser.class, null);
		edt(() -> {
			if (fc.isMultiSelectionEnabled()) fc.setSelectedFiles(new File[] {f});
			else fc.setSelectedFile(f);
			fc.approveSelection();
		});
	}

	/** A mouse press at (x, y) of c, as on a list button or a tree's check mark. */
	static void mouse(Component c, int x, int y) {
		edt(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1)));
	}

	/** Closes the display with its close box and returns the window it goes back to. */
	static <T extends Window> T back(Class<T> c) {
		DispWin d = window(DispWin.class);
		edt(() -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
		return window(c);
	}

	/** Prints with b (then runs dialog, if given, to answer what it asks) and returns the new pages. */
	static List<File> print(AbstractButton b, Runnable dialog) {
		List<String> before = Arrays.asList(pages());
		AtomicBoolean done = press(b);
		if (dialog != null) dialog.run();
		await(done);
		List<File> l = new ArrayList<File>();
		for (String f : pages())
			if (!before.contains(f)) l.add(new File(PRN, f));
		return l;
	}

	static String[] pages() {
		String[] l = PRN.list();
		if (l == null) return new String[0];
		Arrays.sort(l);
		return l;
	}

	/** Ink in the footer line (277 mm) between x0 and x1 of a 300 dpi page. */
	static boolean ink(File page, int x0, int x1) throws Exception {
		BufferedImage p = ImageIO.read(page);
		for (int y = 3260; y < 3340; y++)
			for (int x = x0; x < x1; x++)
				if ((p.getRGB(x, y) & 0xffffff) == 0) return true;
		return false;
	}

	@Test
	void menu() {
		TopWin t = begin(TopWin.class);
		assertEquals("計算編", t.btnKou[0].getText());
		for (int i = 0; i < 2; i++) {
			click(t.btnKou[i]);
			KouWin k = window(KouWin.class);
			assertArrayEquals(TrepRecord.getKouTitleCodesHen()[i], Progress.henCode);
			click(k.btnMenu);
			t = window(TopWin.class);
		}
		click(t.btnRui);
		click(window(RuiWin.class).btnKouPage);
		click(window(TopWin.class).btnYou);
		click(window(YouWin.class).btnKouPage);
		click(window(TopWin.class).btnBan);
		click(window(BanWin.class).btnKouPage);
		click(window(TopWin.class).btnKyou);
		click(pageWin().btnKyou);
	}

	@Test
	void byItem() {
		KouWin k = tick();
		click(k.btnFunc[1]);
		DispWin d = window(DispWin.class);
		assertTrue(d.doc.kaitou);
		assertEquals(1, d.doc.parent.getMondaiCount());
		k = back(KouWin.class);
		assertTrue(k.koutree.isExpanded(2));
		assertTrue(((KouWin.KouTree.Node)k.koutree.getPathForRow(3).getLastPathComponent()).checked);
		GetFooter[] g = new GetFooter[1];
		assertEquals(1, print(k.btnFunc[6], () -> {
			g[0] = window(GetFooter.class);
			edt(() -> g[0].candidate.setSelectedItem("山田太郎"));
			click(button(g[0], "OK"));
		}).size());
		assertEquals("山田太郎", g[0].getFooterStr());
		click(k.btnKyou);
	}

	@Test
	void byPage() {
		PageWin p = pageWin();
		edt(() -> p.ct1.setText("1"));
		click(find(p.ct1.getParent(), BasicArrowButton.class, 0));
		assertEquals("2", p.ct2.getText());
		click(find(p.ct1.getParent(), BasicArrowButton.class, 1));
		click(find(p, JCheckBox.class, 0));
		edt(() -> p.cmbNanido.setSelectedIndex(1));
		click(p.btnFunc[0]);
		// round 1, pages 1-2, やさしい: the header, 010011001 and the kind-A group, not 010021001
		assertEquals(3, window(DispWin.class).doc.parent.getMondaiCount());
		PageWin p2 = back(PageWin.class);
		assertEquals("1-2", p2.ct1.getText() + "-" + p2.ct2.getText());
		assertTrue(find(p2, JCheckBox.class, 0).isSelected() && p2.ba.isSelected(1));
		// ページクリア, then page 2 from the list
		click(p2.btnClear);
		assertFalse(p2.ct1.getText().length() > 0 || p2.ba.isSelected(1));
		mouse(p2.ba.getButton(1), 5, 5);
		assertEquals(1, print(p2.btnFunc[3], null).size());
		click(p2.btnKyou);
	}

	@Test
	void byNumber() throws Exception {
		click(begin(TopWin.class).btnBan);
		BanWin b = window(BanWin.class);
		edt(() -> {
			b.tfBan[0].setText("1234");
			b.tfBan[1].setText("01001001A");
			b.tfBan[2].setText("9999");
		});
		AtomicBoolean done = press(b.btnFunc[0]);
		assertEquals("入力した[9999]は無効な問題番号です。", answer(JOptionPane.OK_OPTION));
		await(done);
		edt(() -> b.tfBan[2].setText("02001001A"));
		done = press(b.btnFunc[0]);
		assertEquals("問題番号[02001001A]に該当する問題がありません。", answer(JOptionPane.OK_OPTION));
		await(done);
		edt(() -> b.tfBan[2].setText(""));
		click(b.btnFunc[2]);
		assertEquals(3, window(DispWin.class).doc.parent.getMondaiCount());
		BanWin b2 = back(BanWin.class);
		assertEquals("01001001A", b2.tfBan[1].getText());
		assertEquals(1, print(b2.btnFunc[3], null).size());
		// 別名保存 adds .ban; 上書保存 writes the same file; 呼び出し reads it back; ファイル削除 asks first
		File ban = new File(subjectDir, "week1.ban");
		done = press(b2.btnSaveAs);
		choose(new File(subjectDir, "week1"));
		await(done);
		assertTrue(b2.lblBanSitei.getText().endsWith(": week1"));
		edt(() -> b2.tfBan[2].setText("1235"));
		click(b2.btnSave);
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(ban));
		assertEquals("1235", ((String[])in.readObject())[2]);
		in.close();
		// 上書保存 into a folder that is gone says so
		edt(() -> b2.banFileName = new File(subjectDir, "gone/week1.ban").getPath());
		done = press(b2.btnSave);
		assertTrue(answer(JOptionPane.OK_OPTION).endsWith("gone/week1.banに保存できませんでした。"));
		await(done);
		click(b2.btnClear);
		assertEquals("", b2.tfBan[0].getText());
		done = press(b2.btnCall);
		choose(ban);
		await(done);
		assertEquals("1235", b2.tfBan[2].getText());
		done = press(b2.btnDel);
		choose(ban);
		assertTrue(answer(JOptionPane.YES_OPTION).startsWith(ban.getPath()));
		await(done);
		assertFalse(ban.exists());
		assertTrue(b2.lblBanSitei.getText().endsWith(": "));
		click(b2.btnKyou);
	}

	/** Ten ranges of one round and bounds take the numbers 0-9; the eleventh takes the oldest number of that group, not another's. */
	@Test
	void eleventhRangeReplacesOneOfItsOwnGroup() {
		Progress.clear();
		PageRange[] a = new PageRange[11];
		for (int i = 0; i < 11; i++) {
			a[i] = new PageRange(new int[][] {{1, 1}, {3 + i, 3 + i}, {20, 20}}, "01".getBytes());
			if (i == 10) Progress.setPages(new PageRange(new int[][] {{1, 1}, {30, 30}}, "01".getBytes()));
			Progress.setPages(a[i]);
		}
		assertEquals(11, Progress.pageRanges.size());
		assertFalse(Progress.pageRanges.contains(a[0]));
		assertEquals(0, a[10].renban);
		Progress.clear();
	}

	@Test
	void related() {
		click(begin(TopWin.class).btnRui);
		RuiWin r = window(RuiWin.class);
		mouse(r.ba.getButton(0), 5, 5);
		click(r.chkSetumei);
		assertFalse(r.btnFunc[1].isEnabled());
		click(r.btnFunc[0]);
		// 説明のみ: the header and the explanation
		assertEquals(2, window(DispWin.class).doc.parent.getMondaiCount());
		RuiWin r2 = back(RuiWin.class);
		assertTrue(r2.ba.isSelected(0) && r2.chkSetumei.isSelected());
		assertFalse(r2.btnFunc[2].isEnabled());
		click(r2.chkBoth);
		assertEquals(2, print(r2.btnFunc[5], null).size());
		click(r2.btnKyou);
	}

	@Test
	void keyPoints() {
		click(begin(TopWin.class).btnYou);
		YouWin y = window(YouWin.class);
		mouse(y.ba.getButton(0), 5, 5);
		click(y.btnFunc[0]);
		y = back(YouWin.class);
		// 0001 was shown and comes back selected, and is shaded next time; 0002 is printed
		assertTrue(y.ba.isSelected(0));
		mouse(y.ba.getButton(0), 5, 5);
		mouse(y.ba.getButton(1), 5, 5);
		assertEquals(1, print(y.btnFunc[3], null).size());
		click(y.btnClear);
		click(y.btnKyou);
		click(begin(TopWin.class).btnYou);
		y = window(YouWin.class);
		Color shade = new Color(128, 128, 128);
		assertEquals(shade, y.ba.getButton(0).getBackground());
		click(y.btnKyou);
	}

	@Test
	void printing() throws Exception {
		KouWin k = tick();
		List<File> q = print(k.btnFunc[3], null), a = print(k.btnFunc[4], null), both = print(k.btnFunc[5], null);
		// 両方: the questions' pages, then the answers' (numbered afresh), in one job
		q.addAll(a);
		assertEquals(q.size(), both.size());
		for (int i = 0; i < q.size(); i++)
			assertArrayEquals(Files.readAllBytes(q.get(i).toPath()), Files.readAllBytes(both.get(i).toPath()));
		// footer line: user name | ― n ― | subject name; クリア in the footer dialog leaves the name out
		File p = q.get(0);
		assertTrue(ink(p, 283, 600) && ink(p, 1150, 1380) && ink(p, 1900, 2244));
		p = print(k.btnFunc[6], () -> click(button(window(GetFooter.class), "クリア"))).get(0);
		assertTrue(!ink(p, 283, 600) && ink(p, 1900, 2244));
		// 中止 in the questions' pass ends the job: no page after it, no answers' pass
		int[] opened = new int[1];
		AWTEventListener abort = e -> {
			if (e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof PDoc.AbortDlg) {
				opened[0]++;
				((PDoc.AbortDlg)e.getSource()).abortBtn.doClick();
			}
		};
		Toolkit.getDefaultToolkit().addAWTEventListener(abort, AWTEvent.WINDOW_EVENT_MASK);
		assertTrue(print(k.btnFunc[5], null).size() <= 1);
		Toolkit.getDefaultToolkit().removeAWTEventListener(abort);
		assertEquals(1, opened[0]);
		click(k.btnKyou);
	}
}
