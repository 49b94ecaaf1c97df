/*
 * Serializable display, print and selection flags kept as values in the log map.
 */
package jp.co.valrozo.trepwin;

import java.io.Serializable;

class RuiLog implements Serializable {
  public boolean monDisped;
  public boolean monPrinted;
  public boolean kaiDisped;
  public boolean kaiPrinted;
  public boolean selected;
}
