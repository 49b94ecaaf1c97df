package jp.co.valrozo.trepwin;

import java.io.Serializable;

/**
 * 解答ログ
 */
class KaiLog implements Serializable {

	//解答文字列
	public String[] pageInput = new String[4];
	//解答時にクリックされたボタン
	public int topButton;
}
