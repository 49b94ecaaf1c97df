/*
 * Holds the default printer name, read through a native method when constructed.
 */
package jp.co.valrozo.trepwin;

public class PrinterName {
    String pName = getDefaultPrintername();
    private native String getDefaultPrintername();
}
