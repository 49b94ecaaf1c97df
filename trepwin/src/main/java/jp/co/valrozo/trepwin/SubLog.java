/*
 * Serializable per-subject history that the Progress save methods fill and readLog reads back,
 * registered in TrepLog under the subject title.
 */
package jp.co.valrozo.trepwin;

import java.io.Serializable;

class SubLog implements Serializable {
  public int topButton; //トップ画面で選択していたボタン
  public int youButton; //要点画面で選択していたボタン
  public MonNumber[] monNumber; // 問題番号
  public PageRange[] pageRange;  // ページ範囲
  public int nextRenban;
  public String[] savedRui;      // 前回選択類題
  public String[] pageInput = new String[4]; // ページ入力履歴
  public int topPageButton;  // トップページ指定で選択していたボタン
  public boolean[] kaiChked;
}
