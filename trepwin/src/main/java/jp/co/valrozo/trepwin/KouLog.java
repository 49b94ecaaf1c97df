/*
 * Serializable pair of expanded and checked flags, both false until set.
 */
package jp.co.valrozo.trepwin;

import java.io.Serializable;

class KouLog implements Serializable
{
	public boolean expanded;
	public boolean checked;
}
