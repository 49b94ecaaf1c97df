/*
 * Installer action whose install step launches a bundled setup program from the extracted
 * installer files; uninstall does nothing and both status messages are empty.
 */
package jp.co.valrozo.install;

import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

public class Install_AR extends com.zerog.ia.api.pub.CustomCodeAction {
	
	public Install_AR() {
    }

    /**
     * Starts adobe\ar505jpn.exe under $EXTRACTOR_DIR$ without waiting for it to finish. A start
     * failure is only printed.
     */
    public void install(InstallerProxy svip) {
	    String path = new String(svip.substitute("$EXTRACTOR_DIR$"));
    	StringBuffer sb = new StringBuffer();
        if (path != null && path.length() > 0) {
	        sb.append(path);
	        // Adds a separator only when missing, so "C:\Tmp" and "C:\Tmp\" both give
	        // "C:\Tmp\adobe\ar505jpn.exe"; an empty directory leaves a path relative to the
	        // working directory.
	        if(!sb.toString().endsWith("\\")) {
            	sb.append("\\");
            }
        }
        sb.append("adobe\\ar505jpn.exe");

        try { 
        	// The array form keeps the whole path as one element, so spaces in the directory do
        	// not split it.
        	Runtime.getRuntime().exec(new String[] {sb.toString()});
        }catch(Exception e){
    	    System.out.println(e);
        }
    }

    public void uninstall(UninstallerProxy up) {
    }

    public String getInstallStatusMessage() {
        return "";
    }

    public String getUninstallStatusMessage() {
        return "";
    }
}
