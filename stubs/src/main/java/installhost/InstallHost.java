// Stand-in for the installer host: runs the custom code actions of the install module as the installer does.
//   java installhost.InstallHost <installDir> <extractorDir>   install of each action, in order;
//                                                              Install_AR only when $AR_INSTALL$ is YES
//   java installhost.InstallHost uninstall <installDir>        tw_unins.uninstall on the recorded log
// The actions are loaded by name, as this module is built before theirs.
package installhost;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;

public class InstallHost {
	/** The uninstall log, kept in the install folder. */
	public static final String LOG = "install.log";

	public static void main(String[] args) throws Exception {
		if (args[0].equals("uninstall")) {
			FileInputStream in = new FileInputStream(new File(args[1], LOG));
			CustomCodeAction a = action("tw_unins");
			a.uninstall(new UninstallerProxy(in));
			in.close();
			System.out.println("tw_unins: " + a.getUninstallStatusMessage());
			return;
		}
		new File(args[0]).mkdirs();
		FileOutputStream log = new FileOutputStream(new File(args[0], LOG));
		InstallerProxy ip = new InstallerProxy(log);
		ip.setVariable("$USER_INSTALL_DIR$", args[0]);
		ip.setVariable("$EXTRACTOR_DIR$", args[1]);
		String[] names = {"GetUser", "Chk_AR_Ins", "Install_AR", "tw_unins"};
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals("Install_AR") && !"YES".equals(ip.substitute("$AR_INSTALL$"))) continue;
			CustomCodeAction a = action(names[i]);
			a.install(ip);
			System.out.println(names[i] + ": " + a.getInstallStatusMessage());
		}
		log.close();
		for (Map.Entry<String, Object> e : ip.variables.entrySet()) {
			System.out.println(e.getKey() + " = " + e.getValue());
		}
	}

	static CustomCodeAction action(String name) throws Exception {
		return (CustomCodeAction)Class.forName("jp.co.valrozo.install." + name).newInstance();
	}
}
