package jp.co.valrozo.trepwin;

/**
 * Prints the pages, then disposes the dialog, which releases its blocking show().
 */
class PrintThread extends Thread {
	private final PDoc pdoc;

	PrintThread(PDoc pdoc) {
		this.pdoc = pdoc;
	}

	public void run() {
		pdoc.print2();
		pdoc.dlg.dispose();
	}
}
