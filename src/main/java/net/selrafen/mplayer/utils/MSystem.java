/*
 * Holds app-wide mutable static state: storage root, current album and track ids, status and
 * language settings, and user identity values, shared by any class that reads or writes them.
 */
package net.selrafen.mplayer.utils;

import android.os.Environment;

public final class MSystem{
    /**
     * Evaluated once when the class loads, with a trailing slash so a file name can be appended
     * directly.
     */
    public static final String SDCARD_ROOT_PATH = Environment.getExternalStorageDirectory() + "/";
    public static int ALBUM_ID = 0;
    public static long TRACK_ID = 0;
    public static String SYS_STATUS = "";
    public static String SYS_LGSRC = "";

    public static String mlanguage = "English";
    public static String SYS_LOCATION = "EN";

    public static String USER_UID = null;
    public static String USER_STATUS = null;
    public static String USER_ID = null;
    public static String USER_KEY = null;
    public static String USER_SIG = null;



}
