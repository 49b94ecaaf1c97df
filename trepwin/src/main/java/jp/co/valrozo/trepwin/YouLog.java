package jp.co.valrozo.trepwin;

import java.io.Serializable;

/**
 * Serializable, so renaming fields breaks previously saved instances.
 */
class YouLog implements Serializable{
	/*	この要点が表示されたことを
		意味します
	*/
	public boolean youDisped;
	/*	この要点が印刷されたことを
		意味します
	*/
	public boolean youPrinted;
	/*	この要点が選択されたことを
		意味します
	*/
	public boolean selected;
}
