/*
 * Serializable holder for a single public checked flag, with no behaviour.
 */
package jp.co.valrozo.trepwin;

import java.io.Serializable;

class PageLog implements Serializable {
	public boolean checked;
}
