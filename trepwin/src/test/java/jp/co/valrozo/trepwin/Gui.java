package jp.co.valrozo.trepwin;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** What the tests share: the working folder, windows and components waited for, the event thread, installing a subject. */
public class Gui {
	static final File dir = new File(System.getProperty("user.dir"));

	/** Installs subject name (copied from datasrc/), starts the program and opens the subject from the start window. */
	static TopWin open(String name) throws Exception {
		new File(dir, "treplog.usr").delete();
		new File(dir, name + "/" + name + ".usr").delete();
		SampleData.write(dir);
		File twd = new File(dir, name + "/" + name + ".twd");
		twd.getParentFile().mkdirs();
		Files.copy(new File(dir, "datasrc/" + name + ".twd").toPath(), twd.toPath(), StandardCopyOption.REPLACE_EXISTING);
		TrepLog.load();
		TrepLog.successInstall(twd.getPath());
		edt(() -> Main.main(new String[0]));
		KidouWin k = window(KidouWin.class);
		edt(() -> { k.subjectList.setSelectedIndex(0); k.btnOKClicked(); });
		return window(TopWin.class);
	}

	/** KouWin opened from t's first part, with its first leaf ticked. */
	static KouWin tickFirst(TopWin t) {
		edt(() -> t.btnKouClicked(0));
		KouWin kou = window(KouWin.class);
		edt(() -> {
			KouWin.KouTree.Node n = kou.koutree.nodeTop;
			while (n.getChildCount() > 0) n = (KouWin.KouTree.Node)n.getChildAt(0);
			n.checked = true;
		});
		return kou;
	}

	/** Installs the unscrambled subject file src as InstallWin does and returns its target. */
	static String install(String src) {
		String target = TrepLog.getInstallTarget(src);
		TrepLog.makeInstallDir(target);
		assertEquals(0, DataBlock.installFile(src, target, null, null, 0));
		return target;
	}

	public interface Job { void run() throws Exception; }

	/** Runs j on the event thread; what it throws fails the test. */
	static void edt(Job j) {
		Throwable[] e = new Throwable[1];
		try {
			SwingUtilities.invokeAndWait(() -> { try { j.run(); } catch (Throwable x) { e[0] = x; } });
		} catch (Exception x) {
			e[0] = x;
		}
		if (e[0] != null) throw new AssertionError(e[0]);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** What j printed. */
	public static String stdout(Job j) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(b, true));
		try { j.run(); } finally { System.setOut(old); }
		return b.toString();
	}

	/** A showing window of class c other than not, or null. */
	static <T extends Window> T showing(Class<T> c, Window not) {
		for (Window w : Window.getWindows())
			if (c.isInstance(w) && w.isShowing() && w != not) return c.cast(w);
		return null;
	}

	public static <T extends Window> T window(Class<T> c) {
		return window(c, null);
	}

	/** A showing window of class c other than not, waited for. */
	static <T extends Window> T window(Class<T> c, Window not) {
		for (int i = 0; i < 300; i++, sleep(100)) {
			T w = showing(c, not);
			if (w != null) return w;
		}
		throw new AssertionError("no " + c.getSimpleName());
	}

	/** A component of class k (with that text) in a showing window, waited for. */
	static <T extends Component> T find(Class<T> k, String text) {
		for (int i = 0; i < 300; i++, sleep(100))
			for (Window w : Window.getWindows()) {
				T x = w.isShowing() ? find(w, k, text) : null;
				if (x != null) return x;
			}
		throw new AssertionError("no " + k.getSimpleName() + " " + text);
	}

	/** The first component of class k in c whose text is text (null: any, but only labels with an icon). */
	static <T extends Component> T find(Container c, Class<T> k, String text) {
		for (Component x : c.getComponents()) {
			String s = x instanceof JLabel ? ((JLabel)x).getText() : x instanceof AbstractButton ? ((AbstractButton)x).getText() : null;
			if (k.isInstance(x) && (text == null ? !(x instanceof JLabel) || ((JLabel)x).getIcon() != null : text.equals(s)))
				return k.cast(x);
			T r = x instanceof Container ? find((Container)x, k, text) : null;
			if (r != null)
				return r;
		}
		return null;
	}

	/** The button labelled text in c. */
	static AbstractButton button(Container c, String text) {
		AbstractButton b = find(c, AbstractButton.class, text);
		assertNotNull(b, text);
		return b;
	}

	/** Adds the components of class k in c to l. */
	static <T extends Component> void collect(Container c, Class<T> k, List<T> l) {
		for (Component x : c.getComponents()) {
			if (k.isInstance(x)) l.add(k.cast(x));
			if (x instanceof Container) collect((Container)x, k, l);
		}
	}

	/** Answers the next message or question and returns its text. */
	static String answer(int option) {
		JOptionPane p = find(JOptionPane.class, null);
		edt(() -> p.setValue(option));
		return String.valueOf(p.getMessage());
	}

	/** The component painted into an image (at most 2000 pixels high). */
	static BufferedImage image(Component c) {
		BufferedImage img = new BufferedImage(c.getWidth(), Math.min(c.getHeight(), 2000), BufferedImage.TYPE_INT_RGB);
		edt(() -> c.paint(img.getGraphics()));
		return img;
	}
}
