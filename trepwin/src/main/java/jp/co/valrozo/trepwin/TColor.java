/*
 * Fixed RGB colours shared as static constants, each built once when the class initializes.
 */
package jp.co.valrozo.trepwin;

import java.awt.Color;

class TColor {
  static final Color BEIGE = new Color(255,248,224); // デフォルト背景色
  static final Color LBLUE = new Color(184,232,240);
  static final Color LPINK = new Color(255,224,240);
  static final Color LGREEN = new Color(208,240,200);
  static final Color AMIKAKE = new Color(128,128,128);
  static final Color GRAY = new Color(220,220,220);
}
