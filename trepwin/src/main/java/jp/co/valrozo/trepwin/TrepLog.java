/*
 * Keeps two kinds of stored state in static fields. The first is a user file in the working
 * directory holding the current subject file name and the list of installed subject base names.
 * The second is a per-subject log map, serialized to a .usr file whose name comes from
 * Progress.subjectFile. load reads the user file once per run, and save rewrites it whenever the
 * installed list or current subject changes; loadLog and saveLog do the same for the log map. An
 * installed subject lives in a folder named after its base name under the working directory.
 */
package jp.co.valrozo.trepwin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * テストログデータ管理クラス
 * 
 */
public class TrepLog {
	
	private static boolean loaded = false; // ログデータロード済みフラグ
	
	static String userfile = "treplog.usr"; // ログデータファイル名
	static String subjectFile; // 教材ファイル名
	/**
	 * Holds base names with no folder and no .twd, in the order they were added.
	 */
	static ArrayList installedList = new ArrayList(); // インストール済みファイルリスト
	private static HashMap log; // ログデータ

	static File getLogFile(String file) {
		return new File(System.getProperty("user.dir"), file);
	}
	/**
	 * 教材ファイル名取得
	 * 
	 * @return 教材ファイル名
	 */
	public static String getSubjectFile() {
		return subjectFile;
	}
	/**
	 * 教材ファイル名設定
	 * 
	 * @param s 教材ファイル名
	 */
	public static void setSubjectFile(String s) {
		// A null argument throws NullPointerException from the String constructor.
		subjectFile = new String(s);
	}

	/**
	 * 教材ログファイルの取得
	 * @return 教材ログファイル名
	 */
	public static String getSubjectLog() {
		// Replaces the last extension with .usr; for example, sub/abc.twd becomes sub/abc.usr.
		// When n is 0 or -1 (a leading dot or no dot), .usr is just appended.
		String filename = Progress.subjectFile;
		int n = filename.lastIndexOf('.');
		if (n > 0) {
			filename = filename.substring(0, n);
		}
		filename = filename + ".usr";
		return filename;
	}

	/**
	 * Removes the base name from the installed list and saves. With removeDir it also deletes the
	 * .twd, .usr and .hlp files and then the folder; File.delete on a folder works only once it is
	 * empty, so any other file inside keeps the folder.
	 */
	public static void removeInstalledName(String name, boolean removeDir) {
		String base = getSubjectBaseName(name);
		if (base != null ) {
			installedList.remove(base);
			save();
		}
		if (removeDir) {
			String current = System.getProperty("user.dir");
			File dir = new File(current, base);
			File file = new File(dir, base + ".twd");
			file.delete();
			file = new File(dir, base + ".usr");
			file.delete();
			file = new File(dir, base + ".hlp");
			file.delete();
			dir.delete();
			// If the removed subject was the current one, the current subject and
			// Progress.prevFile are cleared and the user file is written again.
			if (name.equals(TrepLog.getSubjectFile())) {
				subjectFile = null;
				Progress.prevFile = null;
				save();
			}
		}
			
	}

	/**
	 * Returns null instead of an empty array when nothing is installed, so callers must check for
	 * null.
	 */
	public static String[] getInstalledName() {
		if (installedList != null && installedList.size() > 0) {
			return (String[])installedList.toArray(new String[installedList.size()]);
		} else {
			return null;
		}
	}

	public static String[] getInstalledFiles() {
		String[] base = getInstalledName();
		if (base != null) {
			// Sorts the array copy only, not installedList; each base such as abc maps to
			// <user.dir>/abc/abc.twd.
			Arrays.sort(base);
			String[] subName = new String[base.length];
			String current = System.getProperty("user.dir");
			for (int i=0; i<base.length; i++) {
				File dir = new File(current, base[i]);
				File file = new File(dir, base[i] + ".twd");
				subName[i] = file.getAbsolutePath();
			}
			return subName;
		} else {
			return null;
		}
	}

	public static  String getSubjectBaseName(String subName) {
		String base;
		if (subName != null) {
			// Takes the text after the last separator up to the last .twd, matched
			// case-insensitively; for example, /home/u/Math.TWD gives Math. With no separator
			// begin is 0, and with no .twd end is -1, so substring throws
			// StringIndexOutOfBoundsException.
			int begin = subName.lastIndexOf(System.getProperty("file.separator"))+1;
			int end = subName.toLowerCase().lastIndexOf(".twd");
			base = subName.substring(begin, end);
		} else {
			base = null;
		}
		return base;
	}

	/**
	 * Maps any subject path to <user.dir>/<base>/<base>.twd, whatever folder it came from.
	 */
	public static String getInstallTarget(String subName) {
		String name;
		if (subName != null) {
			String base = getSubjectBaseName(subName);
			String current = System.getProperty("user.dir");
			File dir = new File(current, base);
			File file = new File(dir, base + ".twd");
			name = file.getAbsolutePath();
		} else {
			name = null;
		}
		return name;
	}

	/**
	 * mkdir creates only the immediate parent folder, which for a getInstallTarget path sits
	 * directly under the working directory; its result is not checked.
	 */
	public static void makeInstallDir(String target) {
		if (target != null) {
			File file = new File(target);
			if (!file.exists()) {
				File dir = file.getParentFile();
				dir.mkdir();
			}
		}
	}

	/**
	 * Adds the base name only if it is absent, and saves only when the list changed.
	 */
	public static void successInstall(String subName) {
		if (subName != null) {
			String base = getSubjectBaseName(subName);
			if (!installedList.contains(base)) {
				installedList.add(base);
				save();
			}
		}
	}

	/**
	 * テストログデータ取得
	 * 
	 * @return テストログデータ
	 */
	public static SubLog getSubLog() {
		SubLog sublog = null;
		try {
			// The catch turns a null log, or a value that is not a SubLog, into a null result.
			sublog = (SubLog)log.get(Progress.subjectTitle);
		} catch (Exception ex) {
			sublog = null;
		}
		return sublog;
	}

	public static Object getLog(Object key) {
		Object value = null;
		try {
			value = log.get(key);
		} catch (Exception ex) {
			value = null;
		}
		return value;
	}
	
	/**
	 * Returns the live map, so changes made through it are what saveLog writes.
	 */
	public static Map getLogMap() {
		return log;
	}

	/**
	 * Does nothing until loadLog has created the map.
	 */
	public static void setLog(Object key, Object value) {
		if (log != null) {
			log.put(key, value);
		}
	}

	public static void loadLog() {
		// A missing file or any failure while reading or casting leaves an empty map in place of
		// the old one.
		log = null;
		File file = new File(getSubjectLog());
		if (!file.exists()) {
			log = new HashMap();
			return;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				log = (HashMap)in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception ex) {
			log = new HashMap();
		}
	}

	public static void saveLog() {
		// Skips writing when no map is loaded or no current subject is set; write errors are only
		// printed.
		if (log == null || subjectFile == null) {
			return;
		}
		File file = new File(getSubjectLog());
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			try {
				out.writeObject(log);
			} finally {
				out.close();
			}
		} catch (Exception ex) {
			System.out.println(ex);
		}
	}

	/**
	 * テストログデータロード
	 */
	public static void load() {
		if (loaded) {
			return;
		}
		// Set before the read, so a failed read is not retried in this run; the state then comes
		// from logClear.
		loaded = true;
		File file = getLogFile(userfile);
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				// The read order must match save: subject file name first, then the installed
				// list.
				subjectFile = (String)in.readObject();
				installedList = (ArrayList)in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception ex) {
			System.out.println(ex);
			logClear();
		}
	}

	/**
	 * Resets only the in-memory state; nothing is written until save runs.
	 */
	public static void logClear() {
		// ログファイルがないときなどログクリアする
		subjectFile = null;
		installedList = new ArrayList();
	}
	
	/**
	 * テストログデータセーブ
	 */
	public static void save() {
		// Overwrites the whole user file, writing the two objects in the order load reads them.
		File file = getLogFile(userfile);
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			try {
				out.writeObject(subjectFile);
				out.writeObject(installedList);
			} finally {
				out.close();
			}
		} catch (Exception ex) {
			System.out.println(ex);
		}
	}

}
