/*
 * Drives the document display window through one ordered session, so each test builds on the state
 * the previous one left. Setup opens the sample subject, ticks KouWin's first leaf, pushes a
 * DDocParent and shows DispWin. The static fields carry that window and its first rendering from
 * test to test. Tests one to four switch to answers, print and return. Tests five and six open a
 * fresh DispWin from PageWin, select a ticked question and follow its related link.
 */
package jp.co.valrozo.trepwin;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

/** The display window, run in order in one session on the sample subject as a user would. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class) @Timeout(60)
class DispWinTest extends Gui {
	/**
	 * Pushed before display; test four checks by identity that it is the current parent again
	 * after return.
	 */
	static final DDocParent below = new DDocParent();
	static DispWin win;
	/**
	 * Test one captures it with answers hidden, and test two compares against it.
	 */
	static int[] questions;

	/** Installs the sample subject, opens it from the start window, ticks KouWin's first leaf and displays it. */
	@BeforeAll @Timeout(60)
	static void display() throws Exception {
		KouWin kou = tickFirst(open("sample"));
		edt(() -> {
			// Pushed in the same event-thread job as the click, so nothing queued runs between
			// them.
			Progress.pushDoc(below);
			kou.btnFunc[0].doClick();
		});
		win = window(DispWin.class);
	}

	@Test @Order(1)
	void showsTheQuestions() throws Exception {
		assertFalse(win.doc.kaitou);
		questions = pixels(win.docPanel);
		// In TYPE_INT_RGB pixels, & 0xff is blue, so white 0xffffff gives 255 and black gives 0,
		// which counts as ink.
		assertTrue(Arrays.stream(questions).anyMatch(p -> (p & 0xff) < 128), "ink on the page");
		assertFalse(win.btnMon.isEnabled());
	}

	@Test @Order(2)
	void answerButtonShowsTheAnswers() throws Exception {
		edt(() -> win.btnKai.doClick());
		assertTrue(win.doc.kaitou);
		assertTrue(win.btnMon.isEnabled());
		assertFalse(Arrays.equals(questions, pixels(win.docPanel)));
	}

	@Test @Order(3)
	void printWritesPagesThroughThePrinter() throws Exception {
		// Without this system property, new File(null) throws NullPointerException.
		File out = new File(System.getProperty("trepwin.print.dir"));
		int before = pages(out);
		edt(() -> win.btnPrint.doClick());
		assertTrue(pages(out) > before);
	}

	@Test @Order(4)
	void returnReopensKouWinWithTheStackAsItWas() throws Exception {
		edt(() -> win.btnEsc.doClick());
		assertTrue(window(KouWin.class).isShowing());
		assertFalse(win.isDisplayable());
		assertSame(below, Progress.getDocParent());
	}

	/** PageWin's page 1 of round 1: a header, then question 1234 with related question 0001. */
	@Test @Order(5)
	void selectOkRemembersATickedQuestionsNumber() throws Exception {
		edt(() -> {
			window(KouWin.class).dispose();
			PageWin p = new PageWin();
			find(p, JCheckBox.class, "").doClick();
			p.ct1.setText("1");
			p.btnFunc[0].doClick();
		});
		win = window(DispWin.class);
		// Item 1 is question 1234, because item 0 is the header.
		edt(() -> click(1, win.doc.getMondais()[1].monChk));
		// invokeLater, because btnSelect opens a modal SelectDialog that invokeAndWait would block
		// on.
		SwingUtilities.invokeLater(() -> win.btnSelect.doClick());
		DispWin.SelectDialog d = window(DispWin.SelectDialog.class);
		edt(() -> { d.chkBan.doClick(); find(d, JButton.class, "OK").doClick(); });
		assertEquals("1234", Progress.monNumber[Progress.savedNumberCount - 1].number);
	}

	@Test @Order(6)
	void linkOpensTheRelatedQuestion() throws Exception {
		SwingUtilities.invokeLater(() -> click(1, win.doc.getMondais()[1].ruiLink));
		// Excludes win, so only the newly opened DispWin is returned.
		DispWin sub = window(DispWin.class, win);
		MonBase head = (MonBase)sub.doc.parent.monList.get(0);
		assertTrue(head.ruidai && head.header);
		assertEquals("0001", head.bangou);
		edt(() -> sub.btnEsc.doClick());
		assertSame(win.doc.parent, Progress.getDocParent());
		assertTrue(win.isShowing());
	}

	/** Clicks inside r of item i, as the mouse does on the document. */
	static void click(int i, Rectangle r) {
		int y = 0;
		// y sums the heights of the items above i: with heights 40 and 120, item 1 starts at 40.
		// The +1 lands inside r.
		for (int j = 0; j < i; j++) y += win.doc.getMondais()[j].getHeight();
		win.docPanel.dispatchEvent(new MouseEvent(win.docPanel, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 1, y + r.y + 1, 1, false));
	}

	static int[] pixels(Component c) {
		BufferedImage img = image(c);
		return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
	}

	static int pages(File out) {
		String[] s = out.list((d, n) -> n.endsWith(".png"));
		// list returns null when the folder is missing, which counts as no pages.
		return s == null ? 0 : s.length;
	}
}
