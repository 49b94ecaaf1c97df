/*
 * Stand-in for the Windows look and feel, which the JDK has only on Windows: the Metal look and feel
 * under the class name that WinTool sets as swing.defaultlaf.
 */
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.metal.MetalLookAndFeel;

public class WindowsLookAndFeel extends MetalLookAndFeel {
}
