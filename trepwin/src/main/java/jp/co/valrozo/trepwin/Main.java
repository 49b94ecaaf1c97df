/*
 * Entry point. It loads the native library, parses leading dash options into runopt, shows LogoWin
 * while KidouWin loads data and builds itself, then disposes the splash once the start-up window
 * is up.
 */
package jp.co.valrozo.trepwin;

import java.io.PrintStream;
import java.util.HashMap;

public class Main
{
	public static final int versionMajor = 1;
	public static final int versionMinor = 20;
	public static final String versionStr = "1.20";
	public static final int shrinkPaperSize = 2;
	/**
	 * Shared error stream, directed to standard output.
	 */
	public static PrintStream err = System.out;

	public static HashMap runopt = new HashMap();

	/**
	 * Reads leading options until the first argument that is shorter than 2 chars or lacks a dash.
	 * "-mode=x" and "-mode:x" both map mode to x, and "-debug" maps debug to null.
	 */
	static void getRunopt(String[] args) {
		for (int i=0; i<args.length; i++) {
			String s = args[i];
			if (s.length() < 2) {
				break;
			}
			if (! s.startsWith("-")) {
				break;
			}
			int eq = s.indexOf('=');
			if (eq < 0) {
				eq = s.indexOf(':');
			}
			if (eq > 0) {
				runopt.put(s.substring(1,eq), s.substring(eq+1));
			} else {
				runopt.put(s.substring(1), null);
			}
		}
	}

	static {
		// Runs when Main is first initialised, before main; a missing library ends start-up with
		// an UnsatisfiedLinkError.
		System.loadLibrary("trepwin_w32");
	}

	public static void main(String[] args)
	{
		// 起動パラメータ指定
		getRunopt(args);

		WinTool.init();

		LogoWin logo = new LogoWin();
		new KidouWin();
		logo.dispose();
	}
} // end of class Main
