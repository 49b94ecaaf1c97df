package jp.co.valrozo.trepwin;

/**
 * システム変数のPath情報を取得するJavaラッパです。
 */
public class GetPath {

	/**
	 * Pathを取得して設定します。
	 * @param name 取得対象の名前
	 */
	public GetPath(String name) {
		// Set once from the native lookup and not updated afterwards.
		path = getPath(name);
	}

	/**
	 * Pathを返します。
	 * @param name 取得対象の名前
	 * @return PATH文字列
	 */
	private native String getPath(String name);

	String path = null;
}
