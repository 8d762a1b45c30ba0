/*
 * Stores the library's settings and one-time state flags in one private SharedPreferences file,
 * and keeps copies of the values in static fields. initSettings must run first. It builds the file
 * name and every key string at runtime from character tables, then preloads some of the values,
 * and every accessor reads those key fields. Values are cached in two ways. Booleans and counts
 * are re-read each time their Context overload is called, and the no-argument overload returns the
 * last copy. Int flags start at -1, are read from storage once, and after that change only through
 * their setters. Setters write with apply() and update the cache, and the tap-tap setters also
 * send the new value to a running TaptapService.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Every member is static, so one set of cached values is shared by all callers in the process.
 * Only isCardThresholdsSet is synchronized.
 */
final class ArcblueSPref {
	
	/**
	 * Preference file name and key strings. All are null until initSettings assigns them, so no
	 * accessor may be called before it.
	 */
	private static String SPREF_NAME;
	private static String NB_ACQ_NOR;
	private static String NB_ACQ_SLEEP;
	private static String TAP_TAP_FEATURE;
	private static String NFC_FEATURE;
	private static String TAP_TAP_SENSITIVITY;
	private static String ACTIVATE;
	private static String IS_LOCKED;
	private static String IS_SOUND;
	private static String IS_VIBRATE;
	private static String IS_MASTER_KEY_GEN;
	private static String IS_SUPER_MASTER_KEY_GEN;
	private static String IS_ACCESS_TOKEN_GEN;
	private static String IS_REVOKE_VALID;
	private static String DB_HASH;
	private static String ACCESS_TOKEN;
	private static String MASTER_KEY_TIME;
	private static String IS_CSN_CREATED;
	private static String IMEI;
	private static String IS_CUSTOM_CARD_THRESHOLDS_SET;
	private static String CARD_THRESHOLDS;
	
	/**
	 * Copies of settings whose Context overload re-reads storage. The no-argument overloads return
	 * these without touching storage, so they hold false or 0 until initSettings or a Context call
	 * has filled them.
	 */
	private static boolean isSoundEnabled;
	private static boolean isVibrateEnabled;
	/**
	 * Tri-state caches: -1 (DEFAULT) means not yet read, 0 is FALSE and 1 is TRUE. A getter reads
	 * storage only while its field is -1, and setters overwrite the field. After the first read,
	 * changes made to the file by any other means are not seen in this process.
	 */
	private static int isActivate = -1;
	private static int isLocked = -1;
	private static int isCSNCreated = -1;
	/**
	 * Returned when no normal acquisition count is stored. Unlike the sleep default, it is visible
	 * to the rest of the package.
	 */
	static final int DEFAULT_NB_ACQ_NOR = 6;
	private static int nbAcqNormal;
	private static final int DEFAULT_NB_ACQ_SLEEP = 6;
	private static int nbAcqSleep;
	private static boolean taptapFeatureEnabled;
	private static boolean nfcFeatureEnabled;
	private static int isMasterKeyGenerated = -1;
	private static int isSuperMasterKeyGenerated = -1;
	private static int isAccessTokenGenerated = -1;
	private static int isRevokeValid = -1;
	private static int isCustomCardThresholdsSet = -1;
	/**
	 * Uses -1 as its not-loaded marker, while the value read from storage defaults to 0. See
	 * getMasterKeyTime for how the two interact.
	 */
	private static long masterKeyTime = -1;
	
	/**
	 * Fallback values passed to SharedPreferences when a key has never been written.
	 */
	private static final boolean DEFAULT_LOCKED = false;
	private static final boolean DEFAULT_SOUND = true;
	private static final boolean DEFAULT_VIBRATE = true;
	private static final boolean DEFAULT_ACTIVATE = false;
	private static final boolean DEFAULT_CSN_CREATED = false;
	/**
	 * Not-loaded marker shared by all the tri-state int caches.
	 */
	private static final int DEFAULT = -1;
	private static final boolean DEFAULT_NFC_FEAT = true;
	private static final boolean DEFAULT_TAP_TAP_FEAT = true;
	/**
	 * Stored booleans are always converted with a ternary into one of these two values. As a
	 * result a tri-state cache never holds anything but TRUE, FALSE or DEFAULT.
	 */
	private static final int FALSE = 0;
	private static final int TRUE = 1;
	
	/**
	 * Keys are assigned before any value is read, because every preload below calls
	 * getSharedPreferences with SPREF_NAME and reads a key field. Locked, super master key,
	 * revoke, NFC and card threshold values are not preloaded; they are read the first time their
	 * getters are called. If this runs again, the keys and plain caches are rebuilt, but a
	 * tri-state cache that already holds 0 or 1 is not re-read.
	 */
	static void initSettings(Context context) {
		//Build the preference keys
		SPREF_NAME = LibParam.conSPREF_NAME();
		NB_ACQ_NOR = conNB_ACQ_NOR();
		NB_ACQ_SLEEP = conNB_ACQ_SLEEP();
		TAP_TAP_FEATURE = conTAP_TAP_FEATURE();
		NFC_FEATURE = conNFC_FEATURE();
		TAP_TAP_SENSITIVITY = conTAP_TAP_SENSITIVITY();
		ACTIVATE = conACTIVATE();
		IS_LOCKED = conIS_LOCKED();
		IS_SOUND = conIS_SOUND();
		IS_VIBRATE = conIS_VIBRATE();
		IS_MASTER_KEY_GEN = conIS_MASTER_KEY_GEN();
		IS_SUPER_MASTER_KEY_GEN = conIS_SUPER_ACCESS_TOKEN_GEN();
		IS_ACCESS_TOKEN_GEN = conIS_ACCESS_TOKEN_GEN();
		IS_REVOKE_VALID = conIS_REVOKE_VALID();
		DB_HASH = conDB_HASH();
		ACCESS_TOKEN = conACCESS_TOKEN();
		MASTER_KEY_TIME = conMASTER_KEY_TIME();
		IS_CSN_CREATED = conCSN_CREATED();
		IMEI = conIMEI();
		IS_CUSTOM_CARD_THRESHOLDS_SET = conARE_CARD_THRESHOLDS_INITIALIZED();
		CARD_THRESHOLDS = conCARD_THRESHOLDS();
		//Init values on first access
		isSoundEnabled = isSoundEnabled(context);
		isVibrateEnabled = isVibrateEnabled(context);
		nbAcqNormal = getNBacqNor(context);
		nbAcqSleep = getNBacqSleep(context);
		taptapFeatureEnabled = isTapTapFeatureEnabled(context);
		isActivate(context);
		isMasterKeyGenerated(context);
		getMasterKeyTime(context);
		isCSNcreated(context);
		isAccessTokenGenerated(context);
	}
	
	/**
	 * Reads the stored normal acquisition count, falling back to 6, keeps it for getNBacqNor() and
	 * returns it.
	 */
	private static int getNBacqNor(Context context) {
		SharedPreferences settings = context.getSharedPreferences(SPREF_NAME, Context.MODE_PRIVATE);
		nbAcqNormal = settings.getInt(NB_ACQ_NOR, DEFAULT_NB_ACQ_NOR);
		return nbAcqNormal;
	}

	//Key built from scrambled character table indexes
	private static String conNB_ACQ_NOR() {
		// Each character comes from LibParam.charc at an index made of a helper result plus a
		// fixed offset. The key text therefore depends wholly on those helpers and the table.
		// Changing an offset or the order of the appends changes the key, and values already
		// stored under the old key are no longer found. An index outside the table throws
		// ArrayIndexOutOfBoundsException while initSettings runs.
		char[] charc = LibParam.charc;
		String toret = "" + charc[MasterReadThread1.get0(MasterReadThread1.Random())+25];
		toret = toret + charc[CsnWriteThread2.get8(MasterReadThread1.Random())];
		toret = toret + charc[MasterReadThread1.get7(MasterReadThread1.Random())+7];
		toret = toret + charc[MasterReadThread1.get7(MasterReadThread1.Random())+8];
		toret = toret + charc[CsnWriteThread2.get8(MasterReadThread1.Random())+17];
		toret = toret + charc[MasterReadThread1.get3(MasterReadThread1.Random(),MasterReadThread1.Random())+33];
		return toret;
	}
	/**
	 * Six characters, built the same way. All keys share one preferences file, so this text must
	 * differ from every other key; two keys with equal text would read and write the same entry.
	 */
	private static String conNB_ACQ_SLEEP() {
		char[] charc = LibParam.charc;
		String toret = "" + charc[MasterReadThread1.get0(MasterReadThread1.Random())+16];
		toret = toret + charc[MasterReadThread1.get7(MasterReadThread1.Random())+7];
		toret = toret + charc[CsnWriteThread2.get8(MasterReadThread1.Random())];
		toret = toret + charc[MasterReadThread1.get3(MasterReadThread1.Random(),MasterReadThread1.Random())+33];
		toret = toret + charc[MasterReadThread1.get7(MasterReadThread1.Random())+8];
		toret = toret + charc[MasterReadThread1.get4(MasterReadThread1.Random(),MasterReadThread1.Random(),MasterReadThread1.Random())+30];
		return toret;
	}
	/**
	 * Six characters from charc, with offsets that differ from the other builders.
	 */
	private static String conTAP_TAP_FEATURE() {
		char[] charc = LibParam.charc;
		String toret = "" + charc[MasterReadThread1.get7(MasterReadThread1.Random())+21];
		toret = toret + charc[MasterReadThread1.get7(MasterReadThread1.Random())+47];
		toret = toret + charc[CsnWriteThread2.get8(MasterReadThread1.Random())];
		toret = toret + charc[MasterReadThread1.get4(MasterReadThread1.Random(),MasterReadThread1.Random(),MasterReadThread1.Random())+43];
		toret = toret + charc[MasterReadThread1.get3(MasterReadThread1.Random(),MasterReadThread1.Random())+23];
		toret = toret + charc[MasterReadThread1.get7(MasterReadThread1.Random())+9];
		return toret;
	}
	//Key built from alphabet indexes
	private static String conNFC_FEATURE() {
		// nb is the key length. Only the first nb slots of the 100-slot ictab are filled and read.
		// Each slot scales and offsets a Util.getValueForColor result into an index into
		// Util.getAlphabetArray(), so the key stays the same only while both helpers keep
		// returning the same values.
		String toret;
		int nb = 9;
		char c0;
		int[] ictab = new int[100];
		char[] ctab = Util.getAlphabetArray();
		ictab[0] = (Util.getValueForColor(48) * 9) - 1;
		ictab[1] = (Util.getValueForColor(60) * 8) + 1;
		ictab[2] = (Util.getValueForColor(18) * 9) ;
		ictab[3] = (Util.getValueForColor(48) * 9) - 1;
		ictab[4] = (Util.getValueForColor(99) * 6) + 2;
		ictab[5] = (Util.getValueForColor(100) * 7) + 1;
		ictab[6] = (Util.getValueForColor(102) * 11);
		ictab[7] = (Util.getValueForColor(18) * 9);
		ictab[8] = (Util.getValueForColor(18) * 9);
		StringBuilder value = new StringBuilder(100);
		for (int i = 0; i < nb; i++) {
			c0 = ctab[ictab[i]];
			value.append(c0);
		}
		toret = value.toString();
		return toret;
	}
	/**
	 * Uses the same index expressions as conIS_MASTER_KEY_GEN in the same order, except that the
	 * first character's offset is 39 instead of 12.
	 */
	private static String conTAP_TAP_SENSITIVITY() {
		char[] charc = LibParam.charc;
		String toret = "" + charc[MasterReadThread1.get6(MasterReadThread1.Random(),MasterReadThread1.Random())+39];
		toret = toret + charc[MasterReadThread1.get4(MasterReadThread1.Random(),MasterReadThread1.Random(),MasterReadThread1.Random())+54];
		toret = toret + charc[CsnWriteThread2.get8(MasterReadThread1.Random())];
		toret = toret + charc[MasterReadThread1.get3(MasterReadThread1.Random(),MasterReadThread1.Random())+41];
		toret = toret + charc[MasterReadThread1.get7(MasterReadThread1.Random())+10];
		toret = toret + charc[MasterReadThread1.get7(MasterReadThread1.Random())+1];
		return toret;
	}
	/**
	 * Six characters from charc; the first two use different helpers but the same offset, 44.
	 */
	private static String conACTIVATE() {
		char[] charc = LibParam.charc;
		String toret = "" + charc[MasterReadThread1.get4(MasterReadThread1.Random(),MasterReadThread1.Random(),MasterReadThread1.Random())+44];
		toret = toret + charc[MasterReadThread1.get6(MasterReadThread1.Random(),MasterReadThread1.Random())+44];
		toret = toret + charc[CsnWriteThread2.get8(MasterReadThread1.Random())];
		toret = toret + charc[MasterReadThread1.get7(MasterReadThread1.Random())+3];
		toret = toret + charc[MasterReadThread1.get7(MasterReadThread1.Random())+14];
		toret = toret + charc[MasterReadThread1.get3(MasterReadThread1.Random(),MasterReadThread1.Random())+29];
		return toret;
	}
	/**
	 * Its last five characters use the same helper calls and offsets as the last five of
	 * conIS_MASTER_KEY_GEN, but the final three appends come in a different order.
	 */
	private static String conIS_LOCKED() {
		char[] charc = LibParam.charc;
		String toret = "" + charc[MasterReadThread1.get7(MasterReadThread1.Random())+22];
		toret = toret + charc[MasterReadThread1.get4(MasterReadThread1.Random(),MasterReadThread1.Random(),MasterReadThread1.Random())+54];
		toret = toret + charc[CsnWriteThread2.get8(MasterReadThread1.Random())];
		toret = toret + charc[MasterReadThread1.get7(MasterReadThread1.Random())+10];
		toret = toret + charc[MasterReadThread1.get7(MasterReadThread1.Random())+1];
		toret = toret + charc[MasterReadThread1.get3(MasterReadThread1.Random(),MasterReadThread1.Random())+41];
		return toret;
	}
	/**
	 * Follows the same pattern as conIS_LOCKED, with most offsets one higher.
	 */
	private static String conIS_SOUND() {
		char[] charc = LibParam.charc;
		String toret = "" + charc[MasterReadThread1.get7(MasterReadThread1.Random())+23];
		toret = toret + charc[MasterReadThread1.get4(MasterReadThread1.Random(),MasterReadThread1.Random(),MasterReadThread1.Random())+55];
		toret = toret + charc[CsnWriteThread2.get8(MasterReadThread1.Random())];
		toret = toret + charc[MasterReadThread1.get7(MasterReadThread1.Random())+11];
		toret = toret + charc[MasterReadThread1.get7(MasterReadThread1.Random())+2];
		toret = toret + charc[MasterReadThread1.get3(MasterReadThread1.Random(),MasterReadThread1.Random())+42];
		return toret;
	}
	/**
	 * The fourth character subtracts 2 from its helper result. That result must be at least 2, or
	 * the index goes negative and the array access throws.
	 */
	private static String conIS_VIBRATE() {
		char[] charc = LibParam.charc;
		String toret = "" + charc[MasterReadThread1.get7(MasterReadThread1.Random())+24];
		toret = toret + charc[MasterReadThread1.get3(MasterReadThread1.Random(),MasterReadThread1.Random())+42];
		toret = toret + charc[MasterReadThread1.get4(MasterReadThread1.Random(),MasterReadThread1.Random(),MasterReadThread1.Random())+56];
		toret = toret + charc[CsnWriteThread2.get8(MasterReadThread1.Random())-2];
		toret = toret + charc[MasterReadThread1.get7(MasterReadThread1.Random())+28];
		toret = toret + charc[MasterReadThread1.get7(MasterReadThread1.Random())+13];
		return toret;
	}
	/**
	 * Six characters; apart from the first offset it matches conTAP_TAP_SENSITIVITY.
	 */
	private static String conIS_MASTER_KEY_GEN() {
		char[] charc = LibParam.charc;
		String toret = "" + charc[MasterReadThread1.get6(MasterReadThread1.Random(),MasterReadThread1.Random())+12];
		toret = toret + charc[MasterReadThread1.get4(MasterReadThread1.Random(),MasterReadThread1.Random(),MasterReadThread1.Random())+54];
		toret = toret + charc[CsnWriteThread2.get8(MasterReadThread1.Random())];
		toret = toret + charc[MasterReadThread1.get3(MasterReadThread1.Random(),MasterReadThread1.Random())+41];
		toret = toret + charc[MasterReadThread1.get7(MasterReadThread1.Random())+10];
		toret = toret + charc[MasterReadThread1.get7(MasterReadThread1.Random())+1];
		return toret;
	}
	/**
	 * Its result is stored in IS_SUPER_MASTER_KEY_GEN by initSettings. It is nine alphabet
	 * characters long.
	 */
	private static String conIS_SUPER_ACCESS_TOKEN_GEN() {
		String toret;
		int nb = 9;
		char c0;
		int[] ictab = new int[100];
		char[] ctab = Util.getAlphabetArray();
		ictab[0] = (Util.getValueForColor(60) * 8) + 1;
		ictab[1] = (Util.getValueForColor(48) * 9) - 1;
		ictab[2] = (Util.getValueForColor(60) * 8) + 1;
		ictab[3] = (Util.getValueForColor(18) * 9) ;
		ictab[4] = (Util.getValueForColor(48) * 9) - 1;
		ictab[5] = (Util.getValueForColor(99) * 6) + 2;
		ictab[6] = (Util.getValueForColor(100) * 7) + 1;
		ictab[7] = (Util.getValueForColor(102) * 11);
		ictab[8] = (Util.getValueForColor(18) * 9);
		StringBuilder value = new StringBuilder(100);
		for (int i = 0; i < nb; i++) {
			c0 = ctab[ictab[i]];
			value.append(c0);
		}
		toret = value.toString();
		return toret;
	}
	/**
	 * Differs from conNB_ACQ_NOR only in its first character. That index is the get0 result plus
	 * get6*25/5. Java evaluates this left to right as integers, which is five times the get6
	 * result, so a get6 result of 3 adds 15.
	 */
	private static String conDB_HASH() {
		char[] charc = LibParam.charc;
		String toret = "" + charc[MasterReadThread1.get0(MasterReadThread1.Random())+MasterReadThread1.get6(MasterReadThread1.Random(),MasterReadThread1.Random())*25/5];
		toret = toret + charc[CsnWriteThread2.get8(MasterReadThread1.Random())];
		toret = toret + charc[MasterReadThread1.get7(MasterReadThread1.Random())+7];
		toret = toret + charc[MasterReadThread1.get7(MasterReadThread1.Random())+8];
		toret = toret + charc[CsnWriteThread2.get8(MasterReadThread1.Random())+17];
		toret = toret + charc[MasterReadThread1.get3(MasterReadThread1.Random(),MasterReadThread1.Random())+33];
		return toret;
	}
	/**
	 * The third and sixth characters both use get8 of a separate Random() call, with offsets 0 and
	 * 0.
	 */
	private static String conCSN_CREATED() {
		char[] charc = LibParam.charc;
		String toret = "" + charc[MasterReadThread1.get3(MasterReadThread1.Random(),MasterReadThread1.Random())+22];
		toret = toret + charc[MasterReadThread1.get7(MasterReadThread1.Random())+17];
		toret = toret + charc[CsnWriteThread2.get8(MasterReadThread1.Random())];
		toret = toret + charc[MasterReadThread1.get7(MasterReadThread1.Random())+1];
		toret = toret + charc[CsnWriteThread2.get8(MasterReadThread1.Random())+5];
		toret = toret + charc[CsnWriteThread2.get8(MasterReadThread1.Random())];
		return toret;
	}
	/**
	 * Seven characters that alternate among three index expressions with offsets 1, 17 and 5.
	 */
	private static String conIMEI() {
		char[] charc = LibParam.charc;
		String toret = "" + charc[MasterReadThread1.get7(MasterReadThread1.Random())+1];
		toret = toret + charc[MasterReadThread1.get7(MasterReadThread1.Random())+17];
		toret = toret + charc[CsnWriteThread2.get8(MasterReadThread1.Random())+5];
		toret = toret + charc[MasterReadThread1.get7(MasterReadThread1.Random())+17];
		toret = toret + charc[MasterReadThread1.get7(MasterReadThread1.Random())+1];
		toret = toret + charc[MasterReadThread1.get7(MasterReadThread1.Random())+17];
		toret = toret + charc[CsnWriteThread2.get8(MasterReadThread1.Random())+5];
		return toret;
	}
	private static String conLANGUAGE() {
		char[] abc = LibParam.charc;
		String toret = "" + abc[MasterReadThread1.get3(MasterReadThread1.Random(), MasterReadThread1.Random()) + 22];
		toret = toret + abc[MasterReadThread1.get7(MasterReadThread1.Random()) + 1];
		toret = toret + abc[MasterReadThread1.get7(MasterReadThread1.Random()) + 17];
		toret = toret + abc[CsnWriteThread2.get8(MasterReadThread1.Random()) + 5];
		toret = toret + abc[MasterReadThread1.get7(MasterReadThread1.Random()) + 17];
		toret = toret + abc[CsnWriteThread2.get8(MasterReadThread1.Random()) + 5];
		toret = toret + abc[MasterReadThread1.get7(MasterReadThread1.Random()) + 1];
		toret = toret + abc[MasterReadThread1.get7(MasterReadThread1.Random()) + 17];
		return toret;
	}
	/**
	 * The fifth character uses the same get0 plus five-times-get6 index as the first character of
	 * the DB_HASH key.
	 */
	private static String conMASTER_KEY_TIME() {
		char[] charc = LibParam.charc;
		String toret = "" + charc[MasterReadThread1.get7(MasterReadThread1.Random())+7];
		toret = toret + charc[CsnWriteThread2.get8(MasterReadThread1.Random())];
		toret = toret + charc[MasterReadThread1.get7(MasterReadThread1.Random())+18];
		toret = toret + charc[MasterReadThread1.get3(MasterReadThread1.Random(),MasterReadThread1.Random())+26];
		toret = toret + charc[MasterReadThread1.get0(MasterReadThread1.Random())+MasterReadThread1.get6(MasterReadThread1.Random(),MasterReadThread1.Random())*25/5];
		toret = toret + charc[CsnWriteThread2.get8(MasterReadThread1.Random())+51];
		return toret;
	}
	/**
	 * Uses the same nine slot formulas as conIS_SUPER_ACCESS_TOKEN_GEN, with the slots in a
	 * different order. Reordering these assignments changes the key.
	 */
	private static String conIS_ACCESS_TOKEN_GEN() {
		String toret;
		int nb = 9;
		char c0;
		int[] ictab = new int[100];
		char[] ctab = Util.getAlphabetArray();
		ictab[0] = (Util.getValueForColor(100) * 7) + 1;
		ictab[1] = (Util.getValueForColor(48) * 9) - 1;
		ictab[2] = (Util.getValueForColor(60) * 8) + 1;
		ictab[3] = (Util.getValueForColor(18) * 9) ;
		ictab[4] = (Util.getValueForColor(48) * 9) - 1;
		ictab[5] = (Util.getValueForColor(99) * 6) + 2;
		ictab[6] = (Util.getValueForColor(102) * 11);
		ictab[7] = (Util.getValueForColor(60) * 8) + 1;
		ictab[8] = (Util.getValueForColor(18) * 9);
		StringBuilder value = new StringBuilder(100);
		for (int i = 0; i < nb; i++) {
			c0 = ctab[ictab[i]];
			value.append(c0);
		}
		toret = value.toString();
		return toret;
	}
	/**
	 * nb is 7, so the key has seven characters. ictab from index 7 on stays zero and is never
	 * read.
	 */
	private static String conIS_REVOKE_VALID() {
		String toret;
		int nb = 7;
		char c0;
		int[] ictab = new int[100];
		char[] ctab = Util.getAlphabetArray();
		ictab[0] = (Util.getValueForColor(60) * 8) + 1;
		ictab[1] = (Util.getValueForColor(102) * 11);
		ictab[2] = (Util.getValueForColor(60) * 8) + 1;
		ictab[3] = (Util.getValueForColor(99) * 6) + 2;
		ictab[4] = (Util.getValueForColor(72) * 10) - 1;
		ictab[5] = (Util.getValueForColor(102) * 11);
		ictab[6] = (Util.getValueForColor(100) * 7) + 1;
		StringBuilder value = new StringBuilder(100);
		for (int i = 0; i < nb; i++) {
			c0 = ctab[ictab[i]];
			value.append(c0);
		}
		toret = value.toString();
		return toret;
	}
	/**
	 * Eight alphabet characters.
	 */
	private static String conACCESS_TOKEN() {
		String toret;
		int nb = 8;
		char c0;
		int[] ictab = new int[100];
		char[] ctab = Util.getAlphabetArray();
		ictab[0] = (Util.getValueForColor(102) * 11);
		ictab[1] = (Util.getValueForColor(100) * 7) + 1;
		ictab[2] = (Util.getValueForColor(60) * 8) + 1;
		ictab[3] = (Util.getValueForColor(99) * 6) + 2;
		ictab[4] = (Util.getValueForColor(102) * 11);
		ictab[5] = (Util.getValueForColor(18) * 9);
		ictab[6] = (Util.getValueForColor(100) * 7) + 1;
		ictab[7] = (Util.getValueForColor(48) * 9) - 1;
		StringBuilder value = new StringBuilder(100);
		for (int i = 0; i < nb; i++) {
			c0 = ctab[ictab[i]];
			value.append(c0);
		}
		toret = value.toString();
		return toret;
	}
	/**
	 * Nine alphabet characters; the result is stored in IS_CUSTOM_CARD_THRESHOLDS_SET.
	 */
	private static String conARE_CARD_THRESHOLDS_INITIALIZED() {
		String toret;
		int nb = 9;
		char c0;
		int[] ictab = new int[100];
		char[] ctab = Util.getAlphabetArray();
		ictab[0] = (Util.getValueForColor(102) * 11);
		ictab[1] = (Util.getValueForColor(60) * 8) + 1;
		ictab[2] = (Util.getValueForColor(72) * 10) - 1;
		ictab[3] = (Util.getValueForColor(100) * 7) + 1;
		ictab[4] = (Util.getValueForColor(102) * 11);
		ictab[5] = (Util.getValueForColor(99) * 6) + 2;
		ictab[6] = (Util.getValueForColor(60) * 8) + 1;
		ictab[7] = (Util.getValueForColor(60) * 8) + 1;
		ictab[8] = (Util.getValueForColor(48) * 9) - 1;
		StringBuilder value = new StringBuilder(100);
		for (int i = 0; i < nb; i++) {
			c0 = ctab[ictab[i]];
			value.append(c0);
		}
		toret = value.toString();
		return toret;
	}
	/**
	 * Eight alphabet characters.
	 */
	private static String conCARD_THRESHOLDS() {
		String toret;
		int nb = 8;
		char c0;
		int[] ictab = new int[100];
		char[] ctab = Util.getAlphabetArray();
		ictab[0] = (Util.getValueForColor(102) * 11);
		ictab[1] = (Util.getValueForColor(60) * 8) + 1;
		ictab[2] = (Util.getValueForColor(100) * 7) + 1;
		ictab[3] = (Util.getValueForColor(102) * 11);
		ictab[4] = (Util.getValueForColor(72) * 10) - 1;
		ictab[5] = (Util.getValueForColor(99) * 6) + 2;
		ictab[6] = (Util.getValueForColor(60) * 8) + 1;
		ictab[7] = (Util.getValueForColor(72) * 10) - 1;
		StringBuilder value = new StringBuilder(100);
		for (int i = 0; i < nb; i++) {
			c0 = ctab[ictab[i]];
			value.append(c0);
		}
		toret = value.toString();
		return toret;
	}

	/**
	 * Returns the cached count without touching storage. It is 0 until initSettings has run.
	 */
	static int getNBacqNor() {
		return nbAcqNormal;
	}

	/**
	 * Reads the stored sleep acquisition count, falling back to 6, keeps it for getNBacqSleep()
	 * and returns it.
	 */
	private static int getNBacqSleep(Context context) {
		SharedPreferences settings = context.getSharedPreferences(SPREF_NAME, Context.MODE_PRIVATE);
		nbAcqSleep = settings.getInt(NB_ACQ_SLEEP, DEFAULT_NB_ACQ_SLEEP);
		return nbAcqSleep;
	}
	
	/**
	 * Cached value only, 0 before initSettings.
	 */
	static int getNBacqSleep() {
		return nbAcqSleep;
	}
	
	/**
	 * The cache is set before the write, so isTapTapFeatureEnabled() reflects the change at once.
	 * The service is told only when an instance exists and isRunning() reports true; otherwise
	 * nothing is forwarded.
	 */
	public static void enableTapTapFeature(Context context, boolean enable) {
		taptapFeatureEnabled = enable;
		SharedPreferences settings = context.getSharedPreferences(SPREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(TAP_TAP_FEATURE, enable);
		editor.apply();
		
		TaptapService service = TaptapService.getInstance();
		if (service != null) {
			if (TaptapService.isRunning())
				service.onTaptapEnable(enable);
		}
	}

	/**
	 * Re-reads storage on every call, defaulting to true, and refreshes the copy used by the
	 * no-argument overload.
	 */
	public static boolean isTapTapFeatureEnabled(Context context) {
		SharedPreferences settings = context.getSharedPreferences(SPREF_NAME, Context.MODE_PRIVATE);
		taptapFeatureEnabled = settings.getBoolean(TAP_TAP_FEATURE, DEFAULT_TAP_TAP_FEAT);
		return taptapFeatureEnabled;
	}
	
	static boolean isTapTapFeatureEnabled() {
		return taptapFeatureEnabled;
	}
	
	/**
	 * Unlike enableTapTapFeature, this sends nothing to TaptapService.
	 */
	public static void enableNfcFeature(Context context, boolean enable) {
		nfcFeatureEnabled = enable;
		SharedPreferences settings = context.getSharedPreferences(SPREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(NFC_FEATURE, enable);
		editor.apply();
	}

	/**
	 * Re-reads storage on every call and defaults to true.
	 */
	public static boolean isNfcFeatureEnabled(Context context) {
		SharedPreferences settings = context.getSharedPreferences(SPREF_NAME, Context.MODE_PRIVATE);
		nfcFeatureEnabled = settings.getBoolean(NFC_FEATURE, DEFAULT_NFC_FEAT);
		return nfcFeatureEnabled;
	}

	/**
	 * Clamps the value to 0..9 before storing it; for example, 12 is stored as 9 and -3 as 0. The
	 * clamped value is also what a running service receives. No in-memory copy is kept.
	 */
	public static void setTapTapSensitivity(Context context, int sensitivity) {
		if (sensitivity < 0)
			sensitivity = 0;
		if (sensitivity > 9)
			sensitivity = 9;
		SharedPreferences settings = context.getSharedPreferences(SPREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(TAP_TAP_SENSITIVITY, sensitivity);
		editor.apply();
		
		TaptapService service = TaptapService.getInstance();
		if (service != null) {
			if (TaptapService.isRunning())
				service.onTaptapSensitivity(sensitivity);
		}
	}

	/**
	 * Always reads storage, and returns 4 when no sensitivity has been stored.
	 */
	public static int getTapTapSensitivity(Context context) {
		SharedPreferences settings = context.getSharedPreferences(SPREF_NAME, Context.MODE_PRIVATE);
		return settings.getInt(TAP_TAP_SENSITIVITY, 4);
	}

	/**
	 * Writes storage and then the cache. After this call, isLocked no longer reads storage in this
	 * process.
	 */
	static void setLocked(Context context, boolean lock) {
		SharedPreferences settings = context.getSharedPreferences(SPREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(IS_LOCKED, lock);
		editor.apply();
		isLocked = lock ? TRUE : FALSE;
	}

	/**
	 * Reads storage once on the first call, defaulting to false, and answers from the cache after
	 * that.
	 */
	static boolean isLocked(Context context) {
		if (isLocked == DEFAULT) {
			SharedPreferences settings = context.getSharedPreferences(SPREF_NAME, Context.MODE_PRIVATE);
			isLocked = settings.getBoolean(IS_LOCKED, DEFAULT_LOCKED) ? TRUE : FALSE;
		}
		return isLocked == TRUE;
	}
	
	/**
	 * Returns the cached flag only; false until initSettings or the Context overload has run.
	 */
	static boolean isSoundEnabled() {
		return isSoundEnabled;
	}

	/**
	 * Re-reads storage on every call, defaulting to true, and refreshes the cache.
	 */
	public static boolean isSoundEnabled(Context context) {
		SharedPreferences settings = context.getSharedPreferences(SPREF_NAME, Context.MODE_PRIVATE);
		isSoundEnabled = settings.getBoolean(IS_SOUND, DEFAULT_SOUND);
		return isSoundEnabled;
	}
	
	/**
	 * Updates the cache first, so isSoundEnabled() changes at once, then stores the flag.
	 */
	public static void setSound(Context context, boolean sound) {
		isSoundEnabled = sound;
		SharedPreferences settings = context.getSharedPreferences(SPREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(IS_SOUND, sound);
		editor.apply();
	}

	/**
	 * Returns the cached flag only.
	 */
	static boolean isVibrateEnabled() {
		return isVibrateEnabled;
	}
	
	/**
	 * Re-reads storage on every call, defaulting to true.
	 */
	public static boolean isVibrateEnabled(Context context) {
		SharedPreferences settings = context.getSharedPreferences(SPREF_NAME, Context.MODE_PRIVATE);
		isVibrateEnabled = settings.getBoolean(IS_VIBRATE, DEFAULT_VIBRATE);
		return isVibrateEnabled;
	}
	
	/**
	 * Cache first, then storage, as in setSound.
	 */
	public static void setVibrate(Context context, boolean vibrate) {
		isVibrateEnabled = vibrate;
		SharedPreferences settings = context.getSharedPreferences(SPREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(IS_VIBRATE, vibrate);
		editor.apply();
	}

	/**
	 * apply() updates the in-memory preference map at once and writes the file in the background.
	 * The cache is set right after.
	 */
	static void activate(Context context, boolean activate) {
		SharedPreferences settings = context.getSharedPreferences(SPREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(ACTIVATE, activate);
		editor.apply();
		isActivate = activate ? TRUE : FALSE;
	}

	/**
	 * initSettings calls this, so the flag is normally loaded before any other caller reaches it.
	 */
	static boolean isActivate(Context context) {
		if (isActivate == DEFAULT) {
			SharedPreferences settings = context.getSharedPreferences(SPREF_NAME, Context.MODE_PRIVATE);
			isActivate = settings.getBoolean(ACTIVATE, DEFAULT_ACTIVATE) ? TRUE : FALSE;
		}
		return (isActivate == TRUE);
	}

	/**
	 * This class only ever writes true for this key. The cache becomes TRUE at the same time.
	 */
	static void setMasterKeyGenerated(Context context) {
		SharedPreferences settings = context.getSharedPreferences(SPREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(IS_MASTER_KEY_GEN, true);
		editor.apply();
		isMasterKeyGenerated = TRUE;
	}

	/**
	 * Reads storage once while the cache is -1, defaulting to false.
	 */
	static boolean isMasterKeyGenerated(Context context) {
		if (isMasterKeyGenerated == DEFAULT) {
			SharedPreferences settings = context.getSharedPreferences(SPREF_NAME, Context.MODE_PRIVATE);
			isMasterKeyGenerated = (settings.getBoolean(IS_MASTER_KEY_GEN, false)) ? TRUE : FALSE;
		}
		return (isMasterKeyGenerated == TRUE);
	}

	/**
	 * Only true is ever written here.
	 */
	static void setSuperMasterKeyGenerated(Context context) {
		SharedPreferences settings = context.getSharedPreferences(SPREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(IS_SUPER_MASTER_KEY_GEN, true);
		editor.apply();
		isSuperMasterKeyGenerated = TRUE;
	}

	/**
	 * Not preloaded by initSettings, so the first call reads storage.
	 */
	static boolean isSuperMasterKeyGenerated(Context context) {
		if (isSuperMasterKeyGenerated == DEFAULT) {
			SharedPreferences settings = context.getSharedPreferences(SPREF_NAME, Context.MODE_PRIVATE);
			isSuperMasterKeyGenerated = (settings.getBoolean(IS_SUPER_MASTER_KEY_GEN, false)) ? TRUE : FALSE;
		}
		return (isSuperMasterKeyGenerated == TRUE);
	}

	/**
	 * Preloaded by initSettings; after that, only setAccessTokenGenerated changes it.
	 */
	static boolean isAccessTokenGenerated(Context context) {
		if (isAccessTokenGenerated == DEFAULT) {
			SharedPreferences settings = context.getSharedPreferences(SPREF_NAME, Context.MODE_PRIVATE);
			isAccessTokenGenerated = (settings.getBoolean(IS_ACCESS_TOKEN_GEN, false)) ? TRUE : FALSE;
		}
		return (isAccessTokenGenerated == TRUE);
	}

	/**
	 * Only true is ever written here.
	 */
	static void setAccessTokenGenerated(Context context) {
		SharedPreferences settings = context.getSharedPreferences(SPREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(IS_ACCESS_TOKEN_GEN, true);
		editor.apply();
		isAccessTokenGenerated = TRUE;
	}

	/**
	 * A null context falls back to ArcBlue.getInstance().ctx. If that is also null, the token is
	 * not stored and nothing is reported. No copy is kept in memory.
	 */
	static void setAccessToken(Context context, String token) {
		if (context == null)
			context = ArcBlue.getInstance().ctx;
		if (context == null)
			return;
		SharedPreferences settings = context.getSharedPreferences(SPREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(ACCESS_TOKEN, token);
		editor.apply();
	}

	/**
	 * Returns an empty string when no token is stored. Unlike the setter, it has no fallback for a
	 * null context.
	 */
	static String getAccessToken(Context context) {
		SharedPreferences settings = context.getSharedPreferences(SPREF_NAME, Context.MODE_PRIVATE);
		return settings.getString(ACCESS_TOKEN, "");
	}
	
	/**
	 * Not preloaded; the first call reads storage, defaulting to false.
	 */
	static boolean isRevokeValid(Context context) {
		if (isRevokeValid == DEFAULT) {
			SharedPreferences settings = context.getSharedPreferences(SPREF_NAME, Context.MODE_PRIVATE);
			isRevokeValid = (settings.getBoolean(IS_REVOKE_VALID, false)) ? TRUE : FALSE;
		}
		return (isRevokeValid == TRUE);
	}

	/**
	 * Only true is ever written here.
	 */
	static void setRevokeValid(Context context) {
		SharedPreferences settings = context.getSharedPreferences(SPREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(IS_REVOKE_VALID, true);
		editor.apply();
		isRevokeValid = TRUE;
	}

	/**
	 * Always reads storage and returns an empty string when no hash is stored.
	 */
	static String getDBhash(Context context) {
		SharedPreferences settings = context.getSharedPreferences(SPREF_NAME, Context.MODE_PRIVATE);
		return settings.getString(DB_HASH, "");
	}

	/**
	 * Same null-context fallback and silent return as setAccessToken.
	 */
	static void setDBhash(Context context, String hash) {
		if (context == null)
			context = ArcBlue.getInstance().ctx;
		if (context == null)
			return;
		SharedPreferences settings = context.getSharedPreferences(SPREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(DB_HASH, hash);
		editor.apply();
	}

	/**
	 * Reads storage only while the cache is -1. With nothing stored, the default 0 becomes the
	 * cache, and later calls skip storage. If -1 itself was stored, the cache stays -1 and storage
	 * is read on every call.
	 */
	static long getMasterKeyTime(Context context) {
		if (masterKeyTime == -1) {
			SharedPreferences settings = context.getSharedPreferences(SPREF_NAME, Context.MODE_PRIVATE);
			masterKeyTime = settings.getLong(MASTER_KEY_TIME, 0);
		}
		return masterKeyTime;
	}

	/**
	 * If the call returns early because there is no context, the cache is left unchanged too.
	 */
	static void setMasterKeyTime(Context context, long time) {
		if (context == null)
			context = ArcBlue.getInstance().ctx;
		if (context == null)
			return;
		SharedPreferences settings = context.getSharedPreferences(SPREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(MASTER_KEY_TIME, time);
		editor.apply();
		masterKeyTime = time;
	}

	/**
	 * Writes storage, then the tri-state cache.
	 */
	static void setCSNcreated(Context context, boolean created) {
		SharedPreferences settings = context.getSharedPreferences(SPREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(IS_CSN_CREATED, created);
		editor.apply();
		isCSNCreated = created ? TRUE : FALSE;
	}

	/**
	 * Reads storage once, defaulting to false.
	 */
	static boolean isCSNcreated(Context context) {
		if (isCSNCreated == DEFAULT) {
			SharedPreferences settings = context.getSharedPreferences(SPREF_NAME, Context.MODE_PRIVATE);
			isCSNCreated = settings.getBoolean(IS_CSN_CREATED, DEFAULT_CSN_CREATED) ? TRUE : FALSE;
		}
		return (isCSNCreated == TRUE);
	}

	/**
	 * Stores the string unchanged. No copy is kept in memory.
	 */
	static void setIMEI(Context context, String imei) {
		SharedPreferences settings = context.getSharedPreferences(SPREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(IMEI, imei);
		editor.apply();
	}

	/**
	 * Returns null when nothing is stored, unlike the access token and hash getters.
	 */
	static String getIMEI(Context context) {
		SharedPreferences settings = context.getSharedPreferences(SPREF_NAME, Context.MODE_PRIVATE);
		return settings.getString(IMEI, null);
	}
	
	/**
	 * Updates the cache that isCardThresholdsSet reads, so later checks skip storage.
	 */
	static void setCardThresholdsSet(Context context, boolean set) {
		SharedPreferences settings = context.getSharedPreferences(SPREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(IS_CUSTOM_CARD_THRESHOLDS_SET, set);
		editor.apply();
		isCustomCardThresholdsSet = set ? TRUE : FALSE;
	}

	/**
	 * A static synchronized method, so it locks on the class and two threads cannot load the flag
	 * at the same time.
	 */
	static synchronized boolean isCardThresholdsSet(Context context) {
		if (isCustomCardThresholdsSet == DEFAULT) {
			SharedPreferences settings = context.getSharedPreferences(SPREF_NAME, Context.MODE_PRIVATE);
			isCustomCardThresholdsSet = settings.getBoolean(IS_CUSTOM_CARD_THRESHOLDS_SET, false) ? TRUE : FALSE;
		}
		return (isCustomCardThresholdsSet == TRUE);
	}

	/**
	 * Returns null when no thresholds are stored. The string is whatever updateCardThresholds was
	 * last given.
	 */
	static String getCardThresholds(Context context) {
		SharedPreferences settings = context.getSharedPreferences(SPREF_NAME, Context.MODE_PRIVATE);
		return settings.getString(CARD_THRESHOLDS, null);
	}

	/**
	 * Leaves the IS_CUSTOM_CARD_THRESHOLDS_SET flag alone. That flag is set separately through
	 * setCardThresholdsSet.
	 */
	static void updateCardThresholds(Context context, String thresholds) {
		SharedPreferences settings = context.getSharedPreferences(SPREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(CARD_THRESHOLDS, thresholds);
		editor.apply();
	}
}
