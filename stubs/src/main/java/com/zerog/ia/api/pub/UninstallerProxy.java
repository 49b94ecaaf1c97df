// Stand-in for the installer host's API: the uninstall-time proxy, reading back the log written
// through InstallerProxy.getLogOutput.
package com.zerog.ia.api.pub;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.InputStream;

public class UninstallerProxy {
	private final DataInputStream log;

	public UninstallerProxy(InputStream log) {
		this.log = new DataInputStream(log);
	}

	public DataInput getLogInput() {
		return log;
	}
}
