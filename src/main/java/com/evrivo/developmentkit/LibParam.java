package com.evrivo.developmentkit;

/**
 * Fixed names of the library's stores: the four master-key parts, the settings, the database,
 * and the characters that ArcblueSPref builds its keys from.
 */
final class LibParam {
    static final String DATABASE_NAME = "arcblue_vcards.db";
    static final String TABLE_VCARDS = "vcards";

    /**
     * Distinct characters, so keys built from distinct indexes stay distinct.
     */
    static final char[] charc = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();

    static String conMasterThread1File() {
        return "arcblue_mk1";
    }

    static String conMasterThread1Key() {
        return "mk1";
    }

    /**
     * File name in getFilesDir().
     */
    static String conMasterThread2Key() {
        return "arcblue_mk2";
    }

    /**
     * File name in getFilesDir().
     */
    static String conMasterThread3Key() {
        return "arcblue_mk3";
    }

    static String conMasterThread4File() {
        return "arcblue_mk4";
    }

    static String conMasterThread4Key() {
        return "mk4";
    }

    static String conSPREF_NAME() {
        return "arcblue_settings";
    }
}
