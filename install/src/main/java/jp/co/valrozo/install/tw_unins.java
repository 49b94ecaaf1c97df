/*
 * Records the install directory in the installer log at install time. At uninstall it reads the
 * directory back and marks the files in it ending in .cnf, .usr or .gid, in all-lower or all-upper
 * case, for deletion.
 */
package jp.co.valrozo.install;

import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileFilter;

public class tw_unins
extends com.zerog.ia.api.pub.CustomCodeAction
{
    /**
     * The name of the last file marked for deletion; it is null until uninstall marks one and
     * feeds the status message.
     */
    String unins_file;

    class deleteFileFilter implements FileFilter{
        public boolean accept(File pathname) {
        	boolean f = false;
        	String name = pathname.getName();
        	if(name.endsWith(".cnf") || 
        	   name.endsWith(".CNF") || 
        	   name.endsWith(".usr") || 
        	   name.endsWith(".USR") ||
        	   name.endsWith(".gid") ||
        	   name.endsWith(".GID")) {
        		f = true;
        	}
            return f;
        }
    }

    public tw_unins() {
    }

    public void install(InstallerProxy svip) {
    	String user_install_dir = svip.substitute("$USER_INSTALL_DIR$");
    	DataOutput out = svip.getLogOutput();
		try{
		   // uninstall reads this value back with readUTF, so the log must hold it in this
		   // position.
		   out.writeUTF(user_install_dir);
		}catch(Exception e){}
  	}

    public void uninstall(UninstallerProxy up) {
    	String user_install_dir = null;
		DataInput in = up.getLogInput();
		try{
		   user_install_dir = in.readUTF();
  		}catch(Exception e){}
        if (user_install_dir == null) return;
    	try{
		   File targetDir = new File(user_install_dir);
		   // Only direct children are listed. A missing directory yields null, and the resulting
		   // exception is swallowed by the catch.
		   File[] files = targetDir.listFiles(new deleteFileFilter());
           for (int i=0; i<files.length; ++i) {
      	      if (files[i].isFile()) {
                unins_file = files[i].getName();
        	    // The file is removed only when the JVM exits, not here.
        	    files[i].deleteOnExit();
      	      }
           }
		}catch(Exception e){}
    }
    
    public String getInstallStatusMessage() {
        return "";
    }

    public String getUninstallStatusMessage() {
        StringBuffer sb = new StringBuffer();
        if (unins_file != null) sb.append(unins_file);
        sb.append("　をアンインストールしています…");
        return sb.toString();
    }
}
