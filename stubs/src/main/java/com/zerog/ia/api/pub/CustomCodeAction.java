// Stand-in for the installer host's API: the base class of a custom code action, whose install and
// uninstall the host calls with its proxy.
package com.zerog.ia.api.pub;

public abstract class CustomCodeAction {
	public abstract void install(InstallerProxy ip);

	public abstract void uninstall(UninstallerProxy up);

	public abstract String getInstallStatusMessage();

	public abstract String getUninstallStatusMessage();
}
