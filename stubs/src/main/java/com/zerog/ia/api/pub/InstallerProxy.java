// Stand-in for the installer host's API: the install-time proxy, holding the installer variables by
// name (e.g. "$USER_INSTALL_DIR$") and writing the uninstall log.
package com.zerog.ia.api.pub;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstallerProxy {
	public final Map<String, Object> variables = new TreeMap<String, Object>();
	private final DataOutputStream log;

	public InstallerProxy(OutputStream log) {
		this.log = new DataOutputStream(log);
	}

	/** Replaces each $NAME$ that is a variable by its value; others are left as they are. */
	public String substitute(String s) {
		Matcher m = Pattern.compile("\\$[^$]+\\$").matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			Object v = variables.get(m.group());
			m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v.toString() : m.group()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public void setVariable(String name, Object value) {
		variables.put(name, value);
	}

	public DataOutput getLogOutput() {
		return log;
	}
}
