/*
 * Exposes native calls that report a drive's type and open a help file, with the integer codes
 * each uses, plus a test routine that prints the type of three drive roots and then opens one help
 * file's contents.
 */
package jp.co.valrozo.trepwin.wsys;

public class WSys
{
    // Values returned by the GetDriveType function
    public static final int DRIVE_UNKNOWN = 0;
    public static final int DRIVE_NO_ROOT_DIR = 1;
    public static final int DRIVE_REMOVABLE = 2;
    public static final int DRIVE_FIXED = 3;
    public static final int DRIVE_REMOTE = 4;
    public static final int DRIVE_CDROM = 5;
    public static final int DRIVE_RAMDISK = 6;

    public static native int getDiskDriveType(String root_path);
    public static final int HELP_QUIT     = 0x0002;
    public static final int HELP_INDEX    = 0x0003;
    public static final int HELP_CONTENTS = 0x0003;
    public static final int HELP_HELPONHELP = 0x0004;
    public static final int HELP_FORCEFILE = 0x0009;
    public static final int HELP_FINDER = 0x000b;

    public static native int winHelp0(String parent, String path, int command,
                                      byte dwData[]);

    public static boolean winHelp(String parent, String path, int command,
                                  Object dwData)
    {
        // Only parent, path and command reach winHelp0, and any nonzero native return counts as
        // success.
        return winHelp0(parent, path, command, null) != 0;
    }

    static String
    tlog(String s)
    {
        // Produces text such as getDiskDriveType(C:\):3 when the native call returns DRIVE_FIXED.
        return "getDiskDriveType("+s+"):"+getDiskDriveType(s);
    }

    public static void
    test()
    {
        System.out.println(tlog("A:\\"));
        System.out.println(tlog("C:\\"));
        System.out.println(tlog("Q:\\"));
        winHelp(null, "f:\\tltwin\\tltwin.hlp", HELP_CONTENTS, null);
    }
}
