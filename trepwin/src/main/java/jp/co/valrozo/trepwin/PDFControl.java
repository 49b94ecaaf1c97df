/*
 * Checks every 500 ms, up to 60 times (about 30 seconds), for a native dialog, then submits the
 * password anyway.
 */
package jp.co.valrozo.trepwin;

public class PDFControl {
    private native boolean CheckDlg();
    private native boolean InputPassword(String password);
    boolean inputPassword(String password) {
        for(int i=0;i<60;i++) {
            if(CheckDlg()) break;
            try { Thread.sleep(500); } catch(Exception e) { }
        }
        return InputPassword(password);
    }
}
