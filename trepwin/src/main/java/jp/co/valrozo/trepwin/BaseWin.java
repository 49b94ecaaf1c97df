package jp.co.valrozo.trepwin;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import jp.co.valrozo.trepwin.dc.SimpleFont;
import jp.co.valrozo.trepwin.wsys.WSys;

/**
 * Base class of the application's dialog windows.
 */
public abstract class BaseWin extends JDialog {
	/** Main panel of the window. */
	protected JPanel mainPanel;

	/**
	 * The owner is the top frame from WinTool, so the dialog belongs to that frame.
	 */
	public BaseWin(String title) {
		super(WinTool.getTopFrame(), title);
		// Closing goes through the window listener instead of closing directly, so each subclass
		// decides in btnEscClicked what closing does.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// closing the window acts like the Esc button
				btnEscClicked();
			}
		});
	}

	protected abstract void btnEscClicked();

	/**
	 * Does nothing until a subclass has assigned mainPanel. The same holds for setDefaultCursor
	 * and updateScreen.
	 */
	protected void setWaitCursor() {
		if ( mainPanel != null ) {
			mainPanel.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		}
	}
	protected void setDefaultCursor() {
		if ( mainPanel != null ) {
			mainPanel.setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * Repaints the whole main panel immediately.
	 */
	public void updateScreen() {
		if ( mainPanel != null ) {
			Dimension dim = mainPanel.getSize();
			// Paints at once instead of queuing a repaint, so the panel updates while the current
			// thread is still busy.
			mainPanel.paintImmediately(new Rectangle(0, 0, dim.width, dim.height));
		}
	}

	/**
	 * Opens the help file when the help button is clicked.
	 */
	protected void btnHlpClicked() {
		// With no help file set, the click is ignored.
		if ( Progress.helpFile != null ) {
			WSys.winHelp(null, Progress.helpFile,
				WSys.HELP_CONTENTS, null);
		}
	}

	/**
	 * Returns an icon showing the title in the given font.
	 * 
	 * @param title title text
	 * @param font font name
	 * @param size font size
	 */
	protected Icon getTitleIcon(String title, String font, int size) {
		SimpleFont sFont = new SimpleFont(font, Font.PLAIN, size);
		return TitleImage.getIcon(title, sFont);
	}

}
