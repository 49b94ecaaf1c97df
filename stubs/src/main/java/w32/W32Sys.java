/*
 * Stand-in for the WSys, GetPath, PrinterName, GetRegistry and PDFControl natives of trepwin_w32.dll:
 * drive types from /proc/mounts, programs on the PATH, the PNG printer of W32Print, registry values
 * from the text file set by trepwin.registry; help and the PDF viewer's password entry are reported.
 */
package w32;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class W32Sys {
	static final String[] HIVES = {"HKEY_CLASSES_ROOT", "HKEY_CURRENT_USER", "HKEY_LOCAL_MACHINE", "HKEY_USERS",
		"HKEY_PERFORMANCE_DATA", "HKEY_CURRENT_CONFIG", "HKEY_DYN_DATA"};

	/** 1 no such folder, 2 removable, 3 fixed, 4 remote, 5 CD-ROM, 6 RAM disk, 0 unknown. */
	static int getDiskDriveType(String root_path) {
		File f = new File(root_path);
		if (!f.isDirectory()) return 1;
		try {
			String p = f.getCanonicalPath(), mount = null, type = null, dev = null;
			for (String l : Files.readAllLines(Paths.get("/proc/mounts"))) {
				String[] m = l.split(" ");
				String mp = m[1].replace("\\040", " ").replace("\\011", "\t").replace("\\012", "\n").replace("\\134", "\\");
				if ((p.equals(mp) || p.startsWith(mp.endsWith("/") ? mp : mp + "/")) && (mount == null || mp.length() >= mount.length())) {
					mount = mp;
					dev = m[0];
					type = m[2];
				}
			}
			if (type == null) return 0;
			if (type.matches("iso9660|udf")) return 5;
			if (type.matches("tmpfs|ramfs")) return 6;
			if (type.matches("nfs.*|cifs|smb.*|fuse\\.sshfs|9p")) return 4;
			if (dev.startsWith("/dev/")) {
				File b = new File("/sys/class/block", dev.substring(5)).getCanonicalFile();
				for (File r : new File[] {new File(b, "removable"), new File(b.getParentFile(), "removable")})
					if (r.isFile()) return new String(Files.readAllBytes(r.toPath())).trim().equals("1") ? 2 : 3;
			}
			return 3;
		} catch (IOException e) {
			return 0;
		}
	}

	/** The help viewer is not rebuilt: the request is reported. */
	static int winHelp0(String parent, String path, int command, byte[] dwData) {
		System.out.println("help: command=" + command + " file=" + path);
		return 1;
	}

	/** The stand-in viewer has no password dialog to wait for: the report of InputPassword takes its place. */
	static boolean CheckDlg() {
		return true;
	}

	static boolean InputPassword(String password) {
		System.out.println("pdf: password entry requested (not entered)");
		return false;
	}

	/** The first executable file of that name, or of that name less ".exe", on the PATH; else "". */
	static String getPath(String name) {
		for (String n : new String[] {name, name.replaceFirst("(?i)\\.exe$", "")})
			for (String d : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
				File f = new File(d, n);
				if (!d.isEmpty() && f.isFile() && f.canExecute()) return f.getAbsolutePath();
			}
		return "";
	}

	/** The PNG printer is named by its folder (trepwin.print.dir); none: "". */
	static String getDefaultPrintername() {
		String dir = System.getProperty("trepwin.print.dir");
		return dir == null ? "" : new File(dir).getAbsolutePath();
	}

	/**
	 * The value's text in the trepwin.registry file (UTF-8 lines HIVE\sub\key\ValueName=value, names
	 * case-insensitive), or null.
	 */
	static String regValue(long hkey, String subKey, String value) {
		String file = System.getProperty("trepwin.registry");
		if (file == null) return null;
		String key = HIVES[(int)(hkey - Integer.MIN_VALUE)] + "\\" + subKey + "\\" + value;
		try {
			for (String l : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
				int eq = l.indexOf('=');
				if (eq > 0 && l.substring(0, eq).equalsIgnoreCase(key)) return l.substring(eq + 1);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return null;
	}

	/** The value's type, the one request GetRegistry makes: 1 text, 3 hex:, 4 dword:; 0 none. */
	static int GetRegValueData(long hkey, String subKey, String value, int request) {
		String v = regValue(hkey, subKey, value);
		if (v == null) return 0;
		return v.startsWith("dword:") ? 4 : v.startsWith("hex:") ? 3 : 1;
	}

	/** Text in the platform charset; dword:XXXXXXXX as 4 bytes little-endian; hex:xx,xx,... as bytes. */
	static byte[] GetRegValue(long hkey, String subKey, String value) {
		String v = regValue(hkey, subKey, value);
		if (v == null) return null;
		if (v.startsWith("dword:")) {
			int d = (int)Long.parseLong(v.substring(6).trim(), 16);
			return new byte[] {(byte)d, (byte)(d >> 8), (byte)(d >> 16), (byte)(d >> 24)};
		}
		if (v.startsWith("hex:")) {
			String[] s = v.substring(4).split(",");
			byte[] b = new byte[s.length];
			for (int i = 0; i < s.length; i++) b[i] = (byte)Integer.parseInt(s[i].trim(), 16);
			return b;
		}
		return v.getBytes();
	}
}
