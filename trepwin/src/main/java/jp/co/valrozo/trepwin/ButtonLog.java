package jp.co.valrozo.trepwin;

import java.io.Serializable;

/**
 * Saved state of a button.
 */
class ButtonLog implements Serializable {

	/** Whether the button was selected. */
	public boolean selected;

}
