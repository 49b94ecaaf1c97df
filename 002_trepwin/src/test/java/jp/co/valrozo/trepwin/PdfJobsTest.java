package jp.co.valrozo.trepwin;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The PDF subject (issue 10): KouWin and RuiWin hand its PDFs to the viewer stand-in (stubs/bin/acrord32). */
@Timeout(60)
class PdfJobsTest {
	static final File dir = new File(System.getProperty("user.dir")), tmp = new File(System.getProperty("java.io.tmpdir"));
	static TopWin top;

	/** Installs the PDF sample and opens it from the start window. */
	@BeforeAll
	static void open() throws Exception {
		new File(dir, "treplog.usr").delete();
		new File(dir, "pdfsample/pdfsample.usr").delete();
		SampleData.write(dir);
		File twd = new File(dir, "pdfsample/pdfsample.twd");
		twd.getParentFile().mkdirs();
		Files.copy(new File(dir, "datasrc/pdfsample.twd").toPath(), twd.toPath(), StandardCopyOption.REPLACE_EXISTING);
		TrepLog.load();
		TrepLog.successInstall(twd.getPath());
		edt(() -> Main.main(new String[0]));
		KidouWin k = window(KidouWin.class);
		edt(() -> { k.subjectList.setSelectedIndex(0); k.btnOKClicked(); });
		top = window(TopWin.class);
	}

	/** 開く 両方 on the ticked item: the question and the answer PDF, each in a viewer, named after field 29. */
	@Test
	void kouWinShowsTheItemsPdfs() throws Exception {
		File view = new File(System.getenv("TREPWIN_VIEW_DIR"));
		new File(view, "力のつりあい.pdf").delete();
		new File(view, "力のつりあい-1.pdf").delete();
		edt(() -> top.btnKouClicked(0));
		KouWin kou = window(KouWin.class);
		edt(() -> {
			KouWin.KouTree.Node n = kou.koutree.nodeTop;
			while (n.getChildCount() > 0) n = (KouWin.KouTree.Node)n.getChildAt(0);
			n.checked = true;
			kou.btnFunc[2].doClick();
		});
		assertTrue(text(new File(view, "力のつりあい.pdf")).contains("(Question)"));
		assertTrue(text(new File(view, "力のつりあい-1.pdf")).contains("(Answer)"));
	}

	/** 設定⇒印刷 問題 on the selected related problem: its pages printed, the temporary file removed after. */
	@Test
	void ruiWinPrintsTheProblemsPdf() throws Exception {
		File png = new File(System.getenv("TREPWIN_PRINT_DIR"), "浮力-1.png");
		png.delete();
		edt(() -> top.btnRuiClicked());
		RuiWin rui = window(RuiWin.class);
		edt(() -> { rui.ba.setSelected(0, true); rui.btnFunc[6].doClick(); });
		assertTrue(png.isFile());
		File pdf = new File(tmp, "浮力.pdf");
		for (int t = 0; t < 50 && pdf.exists(); t++) Thread.sleep(100);
		assertFalse(pdf.exists());
	}

	/** The file's text once the viewer has written it. */
	static String text(File f) throws Exception {
		for (int t = 0; t < 100 && f.length() == 0; t++) Thread.sleep(100);
		return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
	}

	static <T extends Window> T window(Class<T> c) throws Exception {
		for (int t = 0; t < 100; t++) {
			for (Window w : Window.getWindows()) if (c.isInstance(w) && w.isShowing()) return c.cast(w);
			Thread.sleep(100);
		}
		throw new AssertionError("no " + c.getSimpleName());
	}

	interface Job { void run() throws Exception; }

	static void edt(Job j) throws Exception {
		Exception[] e = new Exception[1];
		SwingUtilities.invokeAndWait(() -> { try { j.run(); } catch (Exception x) { e[0] = x; } });
		if (e[0] != null) throw e[0];
	}
}
