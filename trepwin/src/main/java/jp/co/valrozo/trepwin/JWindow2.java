package jp.co.valrozo.trepwin;

import javax.swing.JWindow;

/**
 * JWindowの拡張ウインドウ
 */
class JWindow2 extends JWindow {
}
