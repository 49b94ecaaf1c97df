package jp.co.valrozo.trepwin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The PDF subject: KouWin and RuiWin hand its PDFs to the viewer stand-in (stubs/bin/acrord32). */
@Timeout(60)
class PdfJobsTest extends Gui {
	static final File tmp = new File(System.getProperty("java.io.tmpdir"));
	static TopWin top;

	/** Installs the PDF sample and opens it from the start window. */
	@BeforeAll
	static void open() throws Exception {
		top = open("pdfsample");
	}

	/** 開く 両方 on the ticked item: the question and the answer PDF, each in a viewer, named after field 29. */
	@Test
	void kouWinShowsTheItemsPdfs() throws Exception {
		File view = new File(System.getenv("TREPWIN_VIEW_DIR"));
		new File(view, "力のつりあい.pdf").delete();
		new File(view, "力のつりあい-1.pdf").delete();
		KouWin kou = tickFirst(top);
		edt(() -> kou.btnFunc[2].doClick());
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
}
