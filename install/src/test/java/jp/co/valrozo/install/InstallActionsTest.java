/*
 * Runs each installer custom code action in-process, with one run in a child JVM, and answers the
 * AWT dialogs it opens from a helper thread. While the action blocks the test thread, answer
 * drives its dialogs. Each test then checks what the dialogs showed, the installer variables, the
 * files written or the files left in a temporary folder.
 */
package jp.co.valrozo.install;

import static org.junit.jupiter.api.Assertions.*;

import com.zerog.ia.api.pub.InstallerProxy;
import installhost.InstallHost;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * JUnit runs each test on its own thread under this limit, so a dialog that is never answered
 * fails the test after 60 seconds instead of hanging the run.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class InstallActionsTest {
	@TempDir Path tmp;

	/**
	 * Runs install while answering its dialogs in turn: steps are pairs of (text for the TextField or null,
	 * button label or null for the close box). Returns each dialog's message, or its title if it has none.
	 */
	static List<String> answer(Runnable install, String... steps) throws Exception {
		List<String> seen = new ArrayList<String>();
		// Dialogs are answered from a separate thread because install blocks the calling thread
		// while a modal dialog is showing.
		Thread t = new Thread(() -> {
			Set<Window> done = new HashSet<Window>();
			for (int i = 0; i < steps.length; i += 2) {
				Dialog d = null;
				while (d == null) {
					// done.add is true only the first time a window is seen, so each dialog is
					// answered at most once and each step waits for a dialog not yet handled.
					for (Window w : Window.getWindows()) if (w instanceof Dialog && w.isShowing() && done.add(w)) d = (Dialog)w;
					if (d == null) try { Thread.sleep(50); } catch (InterruptedException e) { return; }
				}
				List<Component> cs = new ArrayList<Component>();
				all(d, cs);
				String msg = d.getTitle();
				for (Component c : cs) {
					// The last non-blank Label wins; the title is kept only when no label has
					// text.
					if (c instanceof Label && !((Label)c).getText().trim().isEmpty()) msg = ((Label)c).getText();
					if (c instanceof TextField && steps[i] != null) ((TextField)c).setText(steps[i]);
				}
				seen.add(msg);
				Dialog dlg = d;
				String label = steps[i + 1];
				// The click is posted to the event queue so the action runs on the AWT event
				// thread, as a real click would; a null label matches no button.
				for (Component c : cs) if (c instanceof Button && ((Button)c).getLabel().equals(label))
					EventQueue.invokeLater(() -> c.dispatchEvent(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, label)));
				// A null label means the close box: the dialog gets a window-closing event
				// instead.
				if (label == null) EventQueue.invokeLater(() -> dlg.dispatchEvent(new WindowEvent(dlg, WindowEvent.WINDOW_CLOSING)));
			}
		});
		t.start();
		install.run();
		// join also makes the list filled by the helper thread visible here before it is returned.
		t.join();
		return seen;
	}

	/**
	 * Collects every component depth-first, each parent before its children, so fields and buttons
	 * inside nested panels are found too.
	 */
	static void all(Container p, List<Component> out) {
		for (Component c : p.getComponents()) {
			out.add(c);
			if (c instanceof Container) all((Container)c, out);
		}
	}

	@Test
	void getUserAsksUntilANameIsConfirmedAndSavesIt() throws Exception {
		String dir = tmp.resolve("app").toString();
		InstallerProxy ip = new InstallerProxy(new ByteArrayOutputStream());
		ip.setVariable("$USER_INSTALL_DIR$", dir);
		// Six dialogs: the empty name brings the error, which is dismissed; 太郎 reaches the
		// confirmation, whose cancel reopens the input; OK on the input without new text then
		// shows the confirmation for 太郎 again.
		List<String> seen = answer(() -> new GetUser().install(ip),
				"", "OK", null, "OK", "太郎", "OK", null, "ｷｬﾝｾﾙ", null, "OK", null, "OK");
		String in = "ユーザー名入力", ok = "[ 太郎 ]　でよろしいですか？";
		assertEquals(Arrays.asList(in, "ユーザー名が入力されていません。", in, ok, in, ok), seen);
		// The saved name is read back as the first serialized object of trepwin.cnf, joined to the
		// folder with a backslash.
		try (ObjectInputStream r = new ObjectInputStream(new FileInputStream(dir + "\\trepwin.cnf"))) {
			assertEquals("太郎", r.readObject());
		}
	}

	@Test
	void chkArInsOkGivesYesCancelAndCloseGiveNo() throws Exception {
		assertEquals("YES", arInstall("OK"));
		assertEquals("NO", arInstall("ｷｬﾝｾﾙ"));
		assertEquals("NO", arInstall(null));
	}

	static String arInstall(String button) throws Exception {
		InstallerProxy ip = new InstallerProxy(new ByteArrayOutputStream());
		// The question dialog has no text field, so its text step is null.
		assertEquals(Arrays.asList("Acrobat Reader をインストールしますか？"), answer(() -> new Chk_AR_Ins().install(ip), null, button));
		// substitute returns "$AR_INSTALL$" unchanged when the action never set it, so a missing
		// variable fails every case.
		return ip.substitute("$AR_INSTALL$");
	}

	@Test
	void installArStartsTheSetupProgramOrReportsItMissing() throws Exception {
		File mark = tmp.resolve("mark").toFile();
		// Where the separator is '/', the backslashes stay inside one file name in tmp; the file
		// is a shell script that creates mark when run.
		File exe = tmp.resolve("my ext\\adobe\\ar505jpn.exe").toFile();
		Files.write(exe.toPath(), ("#!/bin/sh\ntouch " + mark + "\n").getBytes());
		exe.setExecutable(true);
		InstallerProxy ip = new InstallerProxy(new ByteArrayOutputStream());
		ip.setVariable("$EXTRACTOR_DIR$", tmp.resolve("my ext").toString());
		new Install_AR().install(ip);
		// The program is started without waiting for it, so the marker is polled for up to 100 ×
		// 50 ms = 5 s.
		for (int i = 0; i < 100 && !mark.exists(); i++) Thread.sleep(50);
		assertTrue(mark.exists());

		ip.setVariable("$EXTRACTOR_DIR$", tmp.resolve("none").toString());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// The action reports its failure on System.out; the stream is swapped here and restored in
		// finally so later output is unaffected.
		System.setOut(new PrintStream(out));
		try {
			new Install_AR().install(ip);
		} finally {
			System.setOut(old);
		}
		assertTrue(out.toString().startsWith("java.io.IOException"), out.toString());
	}

	@Test
	void twUninsRecordsTheFolderAndDeletesItsCnfUsrAndGidFilesAtExit() throws Exception {
		File dir = tmp.resolve("app").toFile(), out = tmp.resolve("out").toFile();
		dir.mkdir();
		// Mixed-case extensions and a directory named f.cnf test the matching: a.cnf, b.USR and
		// c.gid are expected gone, while d.Cnf, e.txt and the directory remain.
		for (String n : new String[] {"a.cnf", "b.USR", "c.gid", "d.Cnf", "e.txt"}) new File(dir, n).createNewFile();
		new File(dir, "f.cnf").mkdir();
		// try-with-resources closes the log before the child JVM reads it back.
		try (FileOutputStream log = new FileOutputStream(new File(dir, InstallHost.LOG))) {
			InstallerProxy ip = new InstallerProxy(log);
			ip.setVariable("$USER_INSTALL_DIR$", dir.toString());
			new tw_unins().install(ip);
		}
		// The uninstall runs in a separate JVM so any deletion deferred to that JVM's exit has
		// happened once waitFor returns.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				InstallHost.class.getName(), "uninstall", dir.toString()).redirectErrorStream(true).redirectOutput(out).start();
		assertEquals(0, p.waitFor());
		// InstallHost prints the uninstall status message of tw_unins as its last line.
		assertTrue(new String(Files.readAllBytes(out.toPath()), "UTF-8").endsWith("をアンインストールしています…\n"));
		String[] left = dir.list();
		Arrays.sort(left);
		assertArrayEquals(new String[] {"d.Cnf", "e.txt", "f.cnf", InstallHost.LOG}, left);
	}
}
