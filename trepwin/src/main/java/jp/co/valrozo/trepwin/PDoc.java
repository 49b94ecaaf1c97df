/*
 * Prints a DDoc. The static print methods copy the layout flags into a new instance and call
 * printWPI. printWPI runs setupWPrintImage, which opens the printer, paginates a fresh DDoc at the
 * device dpi and settles the page range and copy count. It then starts a PrintThread for
 * printPages while the modal AbortDlg blocks the caller. The worker reads the fields fromPage,
 * toPage, copies, dpi, doc and footer written during setup, so setup must finish before the thread
 * starts. printAWT with setupJob is a separate path through an AWT PrintJob.
 */
package jp.co.valrozo.trepwin;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.JobAttributes;
import java.awt.PageAttributes;
import java.awt.PrintJob;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import jp.co.valrozo.trepwin.print.WPrintImage;

/**
 * Prints a DDoc on A4, either through an AWT PrintJob (printAWT) or through WPrintImage (printWPI).
 * The page range and copy count live in fields shared with the worker thread.
 */
public class PDoc implements Printable {
	/**
	 * When true, printPages adds the sample prefix to the third footer string even if
	 * DataRecord.isProduct is set.
	 */
	static boolean demo = false;

	DDoc doc;

	JobAttributes ja;

	PageAttributes pa;

	PrintJob pj;

	int dpi;

	Frame frame;

	boolean fdlg;

	/**
	 * Page count from doc.getPages. fromPage and toPage are 1-based and inclusive; printPages
	 * turns them into 0-based indexes with page - 1.
	 */
	int pages;

	int fromPage;

	int toPage;

	int copies;

	/**
	 * Passed to every DDoc.setMode call on the WPrintImage path. The second pass of a both job
	 * forces kaitou to true.
	 */
	boolean tate, zenmenka, kaitou;

	/**
	 * Prints the document twice: first with kaitou false, as the print overload sets it, then with
	 * kaitou true. The range is always all pages.
	 */
	boolean both;

	String footer;

	BaseWin baseWin;

	WPrintImage wpi;

	WPrintImage.Settings wps;

	AbortDlg dlg;

	/**
	 * Physical offset and printable size filled by getPrinterDevCaps. The AWT path never reads
	 * them from a device, so setupJob passes the default zeros.
	 */
	private int prtX, prtY, prtW, prtH;

	/**
	 * The button only sets a flag, and printPages polls it before each page. An abort therefore
	 * takes effect between pages, never in the middle of one.
	 */
	static class AbortDlg extends JDialog implements ActionListener {
		JLabel page;

		JLabel copy;

		JButton abortBtn;

		boolean fCopy;

		boolean abort;

		/**
		 * The copy label exists only when fCopy is true, and updateStatus checks the same flag
		 * before touching it.
		 */
		AbortDlg(boolean fCopy) {
			super(WinTool.getTopFrame(), "印刷", true);
			this.fCopy = fCopy;
			Container cp = getContentPane();
			cp.setLayout(new BoxLayout(cp, BoxLayout.Y_AXIS));
			JLabel lbl = new JLabel("印刷中");
			lbl.setAlignmentX(0.5f);
			cp.add(lbl);

			page = new JLabel("000/000 ページ", JLabel.CENTER);
			page.setAlignmentX(0.5f);
			cp.add(page);

			if (fCopy) {
				copy = new JLabel("000/000 コピー", JLabel.CENTER);
				copy.setAlignmentX(0.5f);
				cp.add(copy);
			}

			abortBtn = new JButton("中止");
			abortBtn.addActionListener(this);
			abortBtn.setAlignmentX(0.5f);
			cp.add(abortBtn);
			pack();
			setLocationRelativeTo(WinTool.getTopFrame());
		}

		public void actionPerformed(ActionEvent e) {
			abort = true;
		}

		/**
		 * repaint is false for the first call made before the dialog is shown, and true when
		 * AbortDlgUpdate calls it on the event thread during printing.
		 */
		void updateStatus(int page, int pages, int copy, int copies,
				boolean repaint) {
			this.page.setText(page + "/" + pages + " ページ");
			if (fCopy) {
				this.copy.setText(copy + "/" + copies + " コピー");
			}
			if (repaint) {
				this.page.repaint();
				if (fCopy) {
					this.copy.repaint();
				}
			}
		}

		boolean isAbort() {
			return abort;
		}
	}

	/**
	 * Writes the job settings to standard output; needs pj, pa and ja already set by setupJob.
	 */
	private void printJobInfo() {
		Dimension dim = pj.getPageDimension();
		int[] rs = pa.getPrinterResolution();
		System.out.print("filename=" + ja.getFileName() + "\n" + "Printer="
				+ ja.getPrinter() + "\n" + "Media=" + pa.getMedia() + "\n"
				+ "PrinterResolution=(" + rs[0] + "," + rs[1] + ")\n"
				+ "Copies=" + ja.getCopies() + "\n" + "PageDimension=("
				+ dim.width + "," + dim.height + ")\n" + "PageResolution="
				+ pj.getPageResolution() + "\n");
	}

	PDoc() {
		frame = WinTool.getTopFrame();
	}

	/**
	 * The first getPrintJob shows the native dialog when fdlg is set. That job is then ended and
	 * reopened without a dialog after the resolution is fixed, and dpi comes from the reopened
	 * attributes. If the first dialog is cancelled, pj stays null and printAWT stops.
	 */
	void setupJob() {
		Toolkit tk = Toolkit.getDefaultToolkit();

		// File設定のデフォルト値を求める。
		String filename = "test.prn";
		// If the temp file cannot be created, the default name above stays as the file name.
		try {
			filename = File.createTempFile("test", ".prn").getCanonicalPath();
		} catch (IOException ioe) {
		}

		ja = new JobAttributes();
		ja
				.setDestination(fdlg ? JobAttributes.DestinationType.FILE
						: JobAttributes.DestinationType.PRINTER);
		ja.setFileName(filename);
		ja.setDialog(fdlg ? JobAttributes.DialogType.NATIVE
				: JobAttributes.DialogType.NONE);

		// 512x512 in dots per inch (unit 3)
		pa = new PageAttributes(PageAttributes.ColorType.MONOCHROME,
				PageAttributes.MediaType.ISO_A4,
				PageAttributes.OrientationRequestedType.PORTRAIT,
				PageAttributes.OriginType.PHYSICAL,
				PageAttributes.PrintQualityType.NORMAL, new int[] { 512, 512,
						3 });

		pj = tk.getPrintJob(frame, "PrintJob", ja, pa);
		if (pj == null) {
			return;
		}
		// Set before the second getPrintJob, so the reopened job and rs[0] (and therefore dpi) use
		// 300.
		pa.setPrinterResolution(300);
		pj.end();
		ja.setDialog(JobAttributes.DialogType.NONE);
		pj = tk.getPrintJob(frame, "PrintJob", ja, pa);
		printJobInfo();
		int[] rs = pa.getPrinterResolution();
		doc = new DDoc();
		doc.setComponent(new JPanel());
		dpi = rs[0];
		doc.setMode(true, false, false, false, dpi);
		doc.setPrinterDevCaps(prtX, prtY, prtW, prtH);
		doc.pack();
	}

	void printAWT() {
		// t1 covers setup, including the dialog; t2 covers painting and ending the job. Both are
		// logged in seconds.
		Date d1 = new Date();
		setupJob();
		if (pj == null) {
			return;
		}
		Date d2 = new Date();
		Graphics g = pj.getGraphics();
		// Offsets and size are in tenths of a millimetre, and x*dpi/254 turns them into dots. At
		// 300 dpi, 240 gives 283 dots and the 1660x2590 area gives 1960x3059 dots.
		doc.paint(g, 240 * dpi / 254, 160 * dpi / 254, 1, 0, 0, 166 * 10 * dpi
				/ 254, 259 * 10 * dpi / 254);
		g.dispose();
		pj.end();
		Date d3 = new Date();
		doc.endDoc();
		Main.err.println("t1=" + ((d2.getTime() - d1.getTime()) / 1000.0)
				+ ", t2=" + ((d3.getTime() - d2.getTime()) / 1000.0));
	}

	/**
	 * On a failed create or a cancelled dialog, wpi is left null. printWPI checks for that and
	 * prints nothing.
	 */
	void setupWPrintImage() {
		wpi = new WPrintImage();

		String title = WinTool.getTopFrame().getTitle();

		// With a dialog, the printer is opened twice. The first create uses the default-return
		// flags only to learn dpi and device caps and paginate, so the second, visible dialog can
		// offer pages 1 to pages.
		if (fdlg) {
			// get footer name.
			GetFooter gf = new GetFooter();
			footer = gf.getFooterStr();
			if (baseWin != null) {
				baseWin.updateScreen();
			}

			// ダイアログを出して設定
			wps = new WPrintImage.Settings(null,
					WPrintImage.Settings.PD_RETURNDEFAULT | WPrintImage.Settings.PD_RETURNIC);

			if (!wpi.create(wps, null)) {
				wpi = null;
				Main.err.println("WPrintImage.create() failded.");
				return;
			}
			dpi = wpi.getDevCaps(WPrintImage.LOGPIXELSX);
			getPrinterDevCaps();
			// The first device context is dropped before the second create opens a new one.
			wpi.deleteDC();

			// ページ数の解析
			doc = new DDoc();
			doc.setMode(true, tate, zenmenka, kaitou, dpi);
			doc.setPrinterDevCaps(prtX, prtY, prtW, prtH);
			doc.pack();

			// 再設定
			int pdflag = (wps.getFlags() & ~(WPrintImage.Settings.PD_RETURNDEFAULT | WPrintImage.Settings.PD_RETURNIC))
					| WPrintImage.Settings.PD_RETURNDC | WPrintImage.Settings.PD_NOSELECTION;
			pages = doc.getPages();
			if (both) {
				pdflag |= WPrintImage.Settings.PD_NOPAGENUMS;
			} else {
				wps.setMinMaxPage(1, pages);
				wps.setFromToPage(1, pages);
			}
			wps.setFlags(pdflag);

			// The main window is disabled while the dialog is up and re-enabled and focused
			// whether setup succeeded or not.
			if (baseWin != null) {
				baseWin.setEnabled(false);
			}

			boolean okSetup = wpi.create(wps, title);
			if (baseWin != null) {
				baseWin.setEnabled(true);
				baseWin.requestFocus();
			}
			if (!okSetup) {
				wpi = null;
				return;
			}
			int tdpi = wpi.getDevCaps(WPrintImage.LOGPIXELSX);
			getPrinterDevCaps();
			// Caps are re-read in every case; the document is re-packed only when the chosen
			// printer reports a different horizontal dpi.
			if (tdpi != dpi) { // 印刷モード変更
				dpi = tdpi;
				doc.setMode(true, tate, zenmenka, kaitou, dpi);
				doc.setPrinterDevCaps(prtX, prtY, prtW, prtH);
				doc.pack();
			}

			// 設定からページ/コピー数取得
			if (both) {
				fromPage = 1;
				toPage = pages;
			} else {
				fromPage = wps.getFromPage();
				toPage = wps.getToPage();
				// An unusable range such as 5 to 3, or a toPage of 0, falls back to printing every
				// page.
				if (fromPage > toPage || toPage < 1) {
					fromPage = 1;
					toPage = pages;
				}
			}
			copies = wps.getCopies();
			// Ensures printPages runs its copy loop at least once.
			if (copies < 1) {
				copies = 1;
			}
		} else {
			// Without a dialog: a single create with default flags, the user name as footer, every
			// page and one copy.
			footer = Progress.userName;

			wps = new WPrintImage.Settings(null,
					WPrintImage.Settings.PD_RETURNDEFAULT | WPrintImage.Settings.PD_RETURNDC);
			if (!wpi.create(wps, title)) {
				wpi = null;
				return;
			}
			dpi = wpi.getDevCaps(WPrintImage.LOGPIXELSX);
			getPrinterDevCaps();
			doc = new DDoc();
			doc.setMode(true, tate, zenmenka, kaitou, dpi);
			doc.setPrinterDevCaps(prtX, prtY, prtW, prtH);
			doc.pack();
			pages = doc.getPages();

			fromPage = 1;
			toPage = pages;
			copies = 1;
		}
	}

	/**
	 * One instance is reused for every page. The worker writes its fields and then waits in
	 * invokeAndWait, so the fields do not change while run reads them on the event thread.
	 */
	static class AbortDlgUpdate implements Runnable {
		int page, pages, copy, copies;

		AbortDlg dlg;

		AbortDlgUpdate(AbortDlg dlg) {
			this.dlg = dlg;
		}

		public void run() {
			dlg.updateStatus(page, pages, copy, copies, true);
		}
	}

	/**
	 * Copies form the outer loop, so each copy is a full collated pass. For example, fromPage 3,
	 * toPage 5 and copies 2 print pages 3,4,5,3,4,5, while the dialog counts 1/3 to 3/3.
	 */
	void printPages() {
		AbortDlgUpdate dlu = new AbortDlgUpdate(dlg);
		dlu.pages = (toPage - fromPage + 1);
		dlu.copies = copies;

		for (int cp = 0; cp < copies; cp++) {
			for (int page = fromPage; page <= toPage; page++) {
				if (dlg.isAbort()) {
					return;
				}
				dlu.page = page - fromPage + 1;
				dlu.copy = cp + 1;
				// A failed status update is ignored and the page is still printed.
				try {
					SwingUtilities.invokeAndWait(dlu);
				} catch (InterruptedException ie) {
				} catch (InvocationTargetException ite) {
				}
				wpi.startPage();
				doc.printPage(wpi, page - 1);

				// footer
				String s1 = footer != null ? footer : "ユーザー名";
				String s2 = "― " + page + " ―";
				String s3 = Progress.subjectName;
				if (demo || !DataRecord.isProduct) {
					s3 = "トレペWinサンプル " + s3;
				}
				// Footer baseline, in tenths of a millimetre. At 300 dpi it is 3271 dots. s1
				// starts at 283 dots, s2 is centred on 1263 and s3 ends at 2244.
				int posy = 2770 * dpi / 254;
				Dimension dim;
				// One-slot holder that prepareStringWPI fills and the following paintStringWPI
				// consumes; an empty s1 is not drawn.
				Object[] tmpbuf = new Object[1];
				if (s1 != null && s1.length() > 0) {
					dim = doc.prepareStringWPI(s1, tmpbuf);
					doc.paintStringWPI(wpi, 240 * dpi / 254, posy, tmpbuf);
				}
				dim = doc.prepareStringWPI(s2, tmpbuf);
				doc.paintStringWPI(wpi, 1070 * dpi / 254 - dim.width / 2, posy,
						tmpbuf);
				dim = doc.prepareStringWPI(s3, tmpbuf);
				doc.paintStringWPI(wpi, 1900 * dpi / 254 - dim.width, posy,
						tmpbuf);

				wpi.endPage();
			}
		}

	}

	/**
	 * Runs printPages off the event thread and then disposes the dialog, which releases the modal
	 * show in printWPI.
	 */
	static class PrintThread extends Thread {
		private final PDoc pdoc;

		PrintThread(PDoc pdoc) {
			this.pdoc = pdoc;
		}

		public void run() {
			pdoc.printPages();
			pdoc.dlg.dispose();
		}
	}

	void printWPI() {
		if (baseWin != null) {
			baseWin.updateScreen();
		}
		setupWPrintImage();
		if (wpi == null) {
			return;
		}

		// 中止signalと中止ダイアログ
		dlg = new AbortDlg(copies > 1);
		dlg.updateStatus(0, toPage - fromPage + 1, 0, copies, false);

		Thread t = new PrintThread(this);
		// startDoc comes before the worker starts, so every startPage falls inside the document.
		// Both passes share this one startDoc and endDoc pair.
		wpi.startDoc("trepwin", null);
		t.start();
		// Blocks here, because the dialog is modal, until PrintThread disposes it.
		dlg.show();

		try {
			// The second pass of both repaginates with kaitou true and uses a fresh thread and
			// dialog. 中止 in the first pass ends the job there.
			if (both && !dlg.isAbort()) {
				// The first-pass document is ended before it is replaced; copies and dpi carry
				// over to the second pass.
				doc.endDoc();
				t = new PrintThread(this);
				doc = new DDoc();
				doc.setMode(true, tate, zenmenka, true, dpi);
				doc.setPrinterDevCaps(prtX, prtY, prtW, prtH);
				doc.pack();
				pages = doc.getPages();
				fromPage = 1;
				toPage = pages;
				dlg = new AbortDlg(copies > 1);
				dlg.updateStatus(0, toPage - fromPage + 1, 0, copies, false);
				t.start();
				dlg.show();
			}
		} catch (Exception e) {
			e.printStackTrace(Main.err);
		}
		// Runs after an abort as well, so the job and device context are closed either way.
		wpi.endDoc();
		wpi.deleteDC();
		doc.endDoc();
	}

	public int print(Graphics g, PageFormat pfmt, int pg) {
		if (doc == null) {
		}
		return PAGE_EXISTS;
	}

	/**
	 * Copies the three layout flags from an existing DDoc. both stays false and baseWin null, so
	 * no screen refresh or window disabling happens.
	 */
	public static void print(final boolean fdlg, final DDoc refDoc) {
		PDoc pdoc = new PDoc();
		pdoc.fdlg = fdlg;
		pdoc.tate = refDoc.tate;
		pdoc.zenmenka = refDoc.zenmenka;
		pdoc.kaitou = refDoc.kaitou;
		pdoc.printWPI();
	}

	public static void print(final boolean fdlg, final boolean tate,
			final boolean zenmenka, final boolean kaitou, final boolean both, final BaseWin baseWin) {
		PDoc pdoc = new PDoc();
		pdoc.fdlg = fdlg;
		pdoc.tate = tate;
		pdoc.zenmenka = zenmenka;
		pdoc.both = both;
		// When both is set, the first pass must use kaitou false, because printWPI adds the true
		// pass itself.
		pdoc.kaitou = both ? false : kaitou;
		pdoc.baseWin = baseWin;
		pdoc.printWPI();
	}

	public static void print(final boolean fdlg, final boolean tate,
			final boolean zenmenka, final boolean kaitou) {
		print(fdlg, tate, zenmenka, kaitou, false, null);
	}

	/**
	 * Does nothing when wpi is null, leaving the previous values in place.
	 */
	private void getPrinterDevCaps() {
		if (wpi != null) {
			prtX = wpi.getDevCaps(WPrintImage.PHYSICALOFFSETX);
			prtY = wpi.getDevCaps(WPrintImage.PHYSICALOFFSETY);
			prtW = wpi.getDevCaps(WPrintImage.HORZRES);
			prtH = wpi.getDevCaps(WPrintImage.VERTRES);
		}
	}

}
