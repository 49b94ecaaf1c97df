/*
 * Drives the start window KidouWin and the KanriWin and InstallWin management windows, in order,
 * against one program instance started in setup. Each test ends back at the start window so the
 * next one can find it. click posts presses with invokeLater because they may open modal dialogs,
 * and answer then closes those dialogs. idle flushes the event queue before state is read.
 */
package jp.co.valrozo.trepwin;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The start window and material management, run in order in one session as a user would. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class KidouWinTest extends Gui {

	@BeforeAll
	static void startProgram() throws Exception {
		// Empties the working folder's contents but keeps the folder itself.
		clean(dir);
		SampleData.write(dir);
		// An empty help file that install is expected to copy along with sample (test two checks
		// sample/sample.hlp).
		new File(dir, "datasrc/sample.hlp").createNewFile();
		// The user name is stored as a serialized Java String; test one expects a label with
		// exactly this text.
		ObjectOutputStream o = new ObjectOutputStream(new FileOutputStream(new File(dir, "trepwin.cnf")));
		o.writeObject("山田 花子");
		o.close();
		Main.main(new String[0]);
	}

	@AfterAll
	static void cleanUp() {
		clean(dir);
	}

	@Test @Order(1)
	void startWindowShowsUserPcIdAndTitleImage() throws Exception {
		KidouWin w = window(KidouWin.class);
		assertNotNull(find(w, JLabel.class, "山田 花子"));
		// The label must end with a space and eight capital letters.
		assertTrue(find(w, JLabel.class, "パソコンID : " + MKey.getMKey()).getText().matches(".* [A-Z]{8}"));
		// A screen 800 wide expects 400, 1024 expects 512, and 640 or less expects 320.
		int width = WinTool.screenD.width <= 640 ? 320 : WinTool.screenD.width <= 800 ? 400 : 512;
		assertEquals(width, find(w, JLabel.class, null).getIcon().getIconWidth());
		assertEquals(0, w.subjectList.getModel().getSize());
	}

	@Test @Order(2)
	void installListsSourcesAndCopiesTheChosenOne() throws Exception {
		InstallWin w = openInstallWin();
		// datasrc holds the six .twd files SampleData writes plus sample.hlp, so n is 6.
		int n = new File(dir, "datasrc").list().length - 1;
		assertEquals(n, items(w.subjectList).size());
		assertTrue(items(w.subjectList).containsAll(Arrays.asList("サンプル数学（期限切れ）", "サンプル数学", "サンプル国語")));
		for (String s : new String[] {"sample", "expired", "tate"}) {
			// Looks the row up by path in subjectFile, so list order doesn't matter.
			select(w.subjectList, Arrays.asList(w.subjectFile).indexOf(new File(dir, "datasrc/" + s + ".twd").getPath()));
			click(w, "OK");
			assertTrue(answer(JOptionPane.YES_OPTION).endsWith("をインストールします。\nよろしいですか。"));
			// Lets the install queued by the answer finish before the file is checked.
			idle();
			assertTrue(new File(dir, s + "/" + s + ".twd").isFile());
		}
		assertTrue(new File(dir, "sample/sample.hlp").isFile());
		// Three of the six sources are installed, so 3 rows remain.
		assertEquals(n - 3, items(w.subjectList).size());
		assertFalse(items(w.subjectList).contains("サンプル国語"));
		// no source left: the list shows one blank row, and OK on it does nothing
		File src = new File(dir, "datasrc"), away = new File(dir, "datasrc.away");
		assertTrue(src.renameTo(away));
		click(w, "再表示");
		assertEquals("教材の入ったCD-ROMをセットしてください。", answer(JOptionPane.OK_OPTION));
		select(w.subjectList, 0);
		// Called through edt, so a throw on the blank row fails the test.
		edt(w::btnOKClicked);
		assertTrue(away.renameTo(src));
		// Two minutes newer than the installed copy; after refresh, sample is listed with the ※
		// prefix.
		new File(dir, "datasrc/sample.twd").setLastModified(System.currentTimeMillis() + 120000);
		click(w, "再表示");
		idle();
		assertTrue(items(w.subjectList).contains("※サンプル数学"));
		click(w, "戻る");
		click(window(KanriWin.class), "TOPに戻る");
		assertEquals(Arrays.asList("サンプル数学（期限切れ）", "サンプル数学", "サンプル国語"), items(window(KidouWin.class).subjectList));
	}

	@Test @Order(3)
	void scrambledSubjectRefusesAWrongPasswordAndInstallsWithItsKey() throws Exception {
		InstallWin w = openInstallWin();
		String src = new File(dir, "datasrc/scrambled.twd").getPath();
		select(w.subjectList, Arrays.asList(w.subjectFile).indexOf(src));
		click(w, "OK");
		InstallWin.PasswordInput p = window(InstallWin.PasswordInput.class);
		// Four wrong fields, so the password must be refused.
		for (int i = 0; i < 4; i++)
			p.pPanel.fields[i].setText("ABCDE");
		click(p, "OK");
		assertEquals("パスワードが正しくありません。", answer(JOptionPane.OK_OPTION));
		click(p, "戻る");
		click(w, "戻る");
		click(window(KanriWin.class), "TOPに戻る");
		assertFalse(new File(dir, "scrambled").exists());
		// behind the password: the install with the subject's own key, opened under this PC's key
		String target = TrepLog.getInstallTarget(src);
		// checkKKey gives IF_KKEYERROR for a wrong key and 0 for SampleData.KEY, which is written
		// into the scrambled file.
		assertEquals(DataBlock.IF_KKEYERROR, DataBlock.checkKKey(src, "99999999"));
		assertEquals(0, DataBlock.checkKKey(src, SampleData.KEY));
		TrepLog.makeInstallDir(target);
		assertEquals(0, DataBlock.installFile(src, target, SampleData.KEY, MKey.getMKey(), 0));
		DataRecord.setDataFile(target);
		assertEquals("サンプル数学", DataRecord.getRecord("").getString(FieldTag.FT_KZTITLES));
		// Releases the data file opened above before later tests use the program.
		DataRecord.freeDataFile();
	}

	@Test @Order(4)
	void startStudyingOpensTopWinAndExpiredSubjectStays() throws Exception {
		KidouWin w = window(KidouWin.class);
		// Row 0 is the expired subject (order checked at the end of test two), so the start window
		// stays showing.
		select(w.subjectList, 0);
		click(w, "学習開始");
		assertEquals("パスワードの有効期限が切れています。", answer(JOptionPane.OK_OPTION));
		idle();
		assertTrue(w.isShowing());
		select(w.subjectList, 1);
		click(w, "学習開始");
		TopWin t = window(TopWin.class);
		idle();
		assertFalse(w.isShowing());
		// Returns to the start window, which the next test expects.
		click(t, "教材変更／F8");
		window(KidouWin.class);
	}

	@Test @Order(5)
	void helpReachesTheStandInWithTheHelpFileOnly() throws Exception {
		KidouWin w = window(KidouWin.class);
		// Prints nothing while Trepwin.hlp is absent.
		assertEquals("", help(w, "ヘルプ"));
		new File(dir, "Trepwin.hlp").createNewFile();
		click(openKanriWin(), "TOPに戻る");
		w = window(KidouWin.class);
		assertTrue(help(w, "ヘルプ").contains(new File(dir, "Trepwin.hlp").getPath()));
		select(w.subjectList, 1);
		click(w, "学習開始");
		TopWin t = window(TopWin.class);
		// TopWin's help names the copy installed under sample/, not the one in datasrc.
		assertTrue(help(t, "HELP／F1").contains(new File(dir, "sample/sample.hlp").getPath()));
		click(t, "教材変更／F8");
		window(KidouWin.class);
	}

	@Test @Order(6)
	void uninstallRemovesFolderAndEntry() throws Exception {
		KanriWin k = openKanriWin();
		select(k.subjectList, items(k.subjectList).indexOf("サンプル国語"));
		click(k, "教材アンインストール");
		assertTrue(answer(JOptionPane.YES_OPTION).startsWith("選択した教材のアンインストール"));
		idle();
		assertFalse(new File(dir, "tate").exists());
		assertEquals(Arrays.asList("サンプル数学（期限切れ）", "サンプル数学"), items(k.subjectList));
		click(k, "TOPに戻る");
		window(KidouWin.class);
	}

	@Test @Order(7)
	void footerFileIsDeletedAfterConfirmation() throws Exception {
		File footer = new File(dir, "footer.txt");
		footer.createNewFile();
		KanriWin k = openKanriWin();
		click(k, "フッターファイル削除");
		assertTrue(answer(JOptionPane.YES_OPTION).endsWith("footer.txtを削除します。\nよろしいですか？"));
		idle();
		assertFalse(footer.exists());
		click(k, "TOPに戻る");
		window(KidouWin.class);
	}

	static InstallWin openInstallWin() throws Exception {
		click(openKanriWin(), "教材インストール");
		return window(InstallWin.class);
	}

	static KanriWin openKanriWin() throws Exception {
		click(window(KidouWin.class), "教材管理");
		return window(KanriWin.class);
	}

	/** What the help stand-in printed while the button ran. */
	static String help(Container c, String button) throws Exception {
		return stdout(() -> {
			click(c, button);
			// click only queues the press, so idle keeps the capture open until the press has run.
			idle();
		});
	}

	/**
	 * Depth first, so each folder is empty before it is deleted; listFiles gives null for a plain
	 * file, which ends the recursion.
	 */
	static void clean(File f) {
		File[] fs = f.listFiles();
		for (int i = 0; fs != null && i < fs.length; i++) {
			clean(fs[i]);
			fs[i].delete();
		}
	}

	/** Presses the button as the user does: on the event thread, not waiting (it may open a modal dialog). */
	static void click(Container c, String text) throws Exception {
		// button asserts the button is there now and does not wait for it; callers idle or wait
		// for a window afterwards.
		SwingUtilities.invokeLater(button(c, text)::doClick);
	}

	static void select(final JList l, final int i) throws Exception {
		// Runs queued work, such as a list refresh, before the selection is made.
		idle();
		edt(() -> l.setSelectedIndex(i));
	}

	static List<Object> items(JList l) throws Exception {
		idle();
		ListModel m = l.getModel();
		List<Object> r = new ArrayList<Object>();
		for (int i = 0; i < m.getSize(); i++)
			r.add(m.getElementAt(i));
		return r;
	}

	/** Waits until the event thread has run what was queued so far. */
	static void idle() throws Exception {
		// The first empty job runs after everything already queued, and the second after whatever
		// those events queued in turn.
		for (int i = 0; i < 2; i++)
			edt(() -> {});
	}
}
