/*
 * Keeps virtual cards (vcards) in one table of a SQLCipher database that is opened with a hex key
 * rebuilt by MasterReconstructor, and converts rows to and from byte layouts built from 16-byte
 * blocks. Readers share an in-memory cache, lstVcard, holding only status 1 rows; writers set it
 * to null so the next reader reloads it. Writers also set HASH_CALC_REQ, and
 * recalculateAndStoreDBhash hashes the active rows into both a file and a preference, which
 * isDataTampered later compares against a fresh hash. Methods open the database lazily through the
 * private getWritableDatabase and hand it to dbClose, which closes it only while ArcBlue exists
 * and is not connected. Column names are computed once, at class load, by the static helpers at
 * the end.
 */
package com.evrivo.developmentkit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Singleton helper: getInstance is the only way to obtain one, so every caller shares the same
 * cache, lock, hash flags and open handle.
 */
final class DB extends SQLiteOpenHelper {
    /**
     * Set once by getInstance and never cleared, so the first Context passed in fixes the
     * application context for the process.
     */
    private static DB sInstance;
    /**
     * onUpgrade migrates from 24, 25 and 26; each of those paths ends with the originating server
     * column being added.
     */
    private static final int DATABASE_VERSION = 27;
    /**
     * These static finals are initialised in textual order when the class loads, so every column
     * name exists before any SQL string below is built.
     */
    static final String VCARDS_ID = getVCARDS_ID_name();
    static final String VCARDS_CONF_NAME = getVCARDS_CONF_NAME_name();
    static final String VCARDS_SITE_CODE  = getVCARDS_SITE_CODE_name();
    static final String VCARDS_NAME = getVCARDS_NAME_name();
    static final String VCARDS_OPTN = getVCARDS_OPTN_name();
    static final String VCARDS_DATA = getVCARDS_DATA_name();
    static final String VCARDS_KRU = getVCARDS_KRU_name();
    static final String VCARDS_KWU = getVCARDS_KWU_name();
    static final String VCARDS_INDEX = getVCARDS_INDEX_name();
    static final String VCARDS_TYPE = getVCARDS_TYPE_name();
    static final String VCARDS_STATUS = getVCARDS_STATUS_name();
    static final String VCARDS_UUID = getVCARDS_UUID_name();
    static final String VCARDS_ORIGINATING_SERVER = getVCARDS_ORIGINATING_SERVER_name();
    /**
     * File name under getFilesDir() that holds the raw 32-byte hash written by writeHashToFile and
     * read by readHashFromFile.
     */
    private final String HASH_FILE_NAME =  getHASH_FILE_NAME_name();
    /**
     * Set true by writers and onUpgrade and cleared only after a hash has been stored; while true,
     * isDataTampered recomputes instead of comparing.
     */
    boolean HASH_CALC_REQ = false;
    private Context ctx;
    /**
     * Serialises recalculateAndStoreDBhash so two recalculations cannot write the file and the
     * preference interleaved.
     */
    private Lock lock = new ReentrantLock();
    /**
     * Cached handle; getWritableDatabase reopens it whenever it is null or closed, for example
     * after dbClose has run.
     */
    private SQLiteDatabase sqlDb = null;
    private static final String DATABASE_NAME = LibParam.DATABASE_NAME;
    private static final String TABLE_VCARDS = LibParam.TABLE_VCARDS;
    /**
     * True only inside recalculateAndStoreDBhash, where it makes isDataTampered return false
     * instead of comparing against a hash that is being replaced.
     */
    private boolean isRecalculatingHash = false;
    /**
     * Hex form of the conf of the last selected vcard; the setters store an empty string rather
     * than null when nothing is selected.
     */
    private String lastVcardConf;
    /**
     * Cached status 1 rows as loaded by getVcardList; null means stale, and the next cached reader
     * reloads it from the database.
     */
    private List<Vcard> lstVcard = null;

    /**
     * Synchronized so two threads cannot both see a null sInstance and create two helpers with
     * separate caches.
     */
    protected static synchronized DB getInstance(Context context) {
        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (null == sInstance) {
            // SQLCipher's native libraries must be loaded before any encrypted database is opened,
            // so this runs before the first construction.
            SQLiteDatabase.loadLibs(context.getApplicationContext());
            sInstance = new DB(context.getApplicationContext( ));
        }
        return sInstance;
    }
    /**
     * Constructor should be private to prevent direct instantiation.
     * make call to static method "getInstance()" instead.
     */
    private DB(Context ctx) {
        // Null cursor factory: SQLCipher then uses its default cursors.
        super(ctx,
                DATABASE_NAME,
                null,
                DATABASE_VERSION);

        this.ctx = ctx;
    }

    /**
     * Opens with the key only when no open handle is cached, so the key is rebuilt at most once
     * per open. On failure it shows a toast and returns whatever sqlDb already held, which can be
     * null or a closed handle; callers test for null, and addVcard also tests isOpen.
     */
    private SQLiteDatabase getWritableDatabase() {
        if (sqlDb==null || !sqlDb.isOpen()){
            // false is passed as userLockScreen; getVcardList rebuilds with true before it calls
            // this method.
            String master_key = masterReconstructor(false);
            try {
                sqlDb = getWritableDatabase(master_key);
            } catch (Exception e) {
                Util.makeToast(this.ctx, "Could not open database");
            }
        }
        return sqlDb;
    }

    /**
     * Turns the master key into the hex string that SQLCipher takes as its passphrase.
     */
    String masterReconstructor(boolean userLockScreen){
        MasterReconstructor masterReconstructor = new MasterReconstructor(ctx);
        // clone() gives a separate array, so the hex string is built from a copy that the
        // following flush() call cannot alter.
        byte[] key = masterReconstructor.getKey(userLockScreen).clone();

        masterReconstructor.flush();

        return Util.byteArrayToHexString(key, false);
    }

    /**
     * Runs on every open, after onCreate or onUpgrade when those apply.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // KRU and KWU are NOT NULL, which is why addVcard writes a value for both for every type.
        // Status defaults to 1 (active); UUID and originating server are nullable, matching how
        // onUpgrade adds them to older tables.
        String vcard_table_create = "CREATE TABLE "+TABLE_VCARDS +" ("+
                VCARDS_ID +" INTEGER PRIMARY KEY AUTOINCREMENT, "+
                VCARDS_CONF_NAME +" TEXT NOT NULL, "+
                VCARDS_NAME +" TEXT NOT NULL, "+
                VCARDS_DATA +" TEXT NOT NULL, "+
                VCARDS_SITE_CODE +" TEXT NOT NULL, "+
                VCARDS_KRU +" TEXT NOT NULL, "+
                VCARDS_KWU +" TEXT NOT NULL, "+
                VCARDS_INDEX +" INTEGER  DEFAULT 0, "+
                VCARDS_TYPE +" INTEGER  DEFAULT 0, "+ // vcard type is one of ( 1-csn, 0-otp, 2-CSN+, 3-Activation required )
                VCARDS_OPTN +" TEXT NOT NULL, "+
                VCARDS_STATUS +" INTEGER  DEFAULT 1, "+ //1 - active and 0 - inactive
                VCARDS_UUID +" TEXT, "+
                VCARDS_ORIGINATING_SERVER +" TEXT" +
                ");";

        // Executes the CREATE TABLE through a compiled statement rather than execSQL.
        db.compileStatement(vcard_table_create).execute();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Columns change shape, so the stored hash must be rebuilt before the next tamper check
        // can pass.
        HASH_CALC_REQ = true;

        // Migration trace: from 24 the table gains status, UUID and then originating server; from
        // 25 it gains UUID and originating server; from 26 only originating server.
        if (oldVersion == 24){
            db.execSQL("ALTER TABLE "+TABLE_VCARDS +" ADD "+  VCARDS_STATUS  +" INTEGER DEFAULT 1;");
            db.execSQL("ALTER TABLE "+TABLE_VCARDS +" ADD "+  VCARDS_UUID  +" TEXT;");
        }
        if (oldVersion == 25){
            db.execSQL("ALTER TABLE "+TABLE_VCARDS +" ADD "+  VCARDS_UUID  +" TEXT;");
        }

        // Unconditional, so it runs for each old version. The handler then posts the hash
        // recalculation 100 ms later instead of running it inside onUpgrade, which is itself
        // running inside the database open.
        db.execSQL("ALTER TABLE " + TABLE_VCARDS + " ADD " + VCARDS_ORIGINATING_SERVER + " TEXT;");

        // Recalculate hash and write to file.
        if (saveDBHashHand != null)
            saveDBHashHand.postDelayed(saveDBHashRun, 100);
    }

    /**
     * Decodes the stored hex back to bytes for the comparison in isLastVcardConfMatch.
     */
    private byte[] getLastVcardConf_ary(){
        return Util.hexStringToByteArray(lastVcardConf);
    }

    /**
     * A null or empty array clears the selection, so isVcardSelected then returns false.
     */
    void setLastVcardConf(byte[] lastVcardConf_ary){
        if(lastVcardConf_ary == null || lastVcardConf_ary.length == 0){
            setLastVcardConf("");
            return;
        }
        this.setLastVcardConf(Util.byteArrayToHexString(lastVcardConf_ary, false));
    }

    void setLastVcardConf(String conf){
        this.lastVcardConf = (conf == null ? "" : conf);
    }

    /**
     * A selection exists only when the stored conf string is non-empty.
     */
    boolean isVcardSelected(){
        if(lastVcardConf != null && lastVcardConf.length() > 0){
            return true;
        }
        return false;
    }

    // checks whether the data starts with the conf of the last selected vcard
    boolean isLastVcardConfMatch(byte[] read_data){
        // The conf occupies the first 14 bytes of the incoming data, the same slice that
        // createVcard and addUpdateVcards read.
        byte[] vcardConf_ary = Util.subArray(read_data, 0, 14);
        if(lastVcardConf != null && Util.compareByteArrays(vcardConf_ary, getLastVcardConf_ary())){
            return true;
        }
        return false;
    }

    /**
     * Accepts at least two 16-byte blocks: conf from bytes 0-13 and name from bytes 16-29. Bytes
     * 14-15 and everything from 30 on are ignored, and the other fields keep the no-argument Vcard
     * defaults. Inputs that are null, shorter than 32 bytes or not a multiple of 16 are dropped
     * without a message.
     */
    void createVcard(byte[] data){
        if(data == null){
            return;
        }
        if(data.length < 32 || data.length % 16 != 0){
            return;
        }

        Vcard vcard = new Vcard();
        byte[] bytes;

        bytes = Util.subArray(data, 0, 14);
        vcard.setConfName(Util.byteArrayToHexString(bytes, false));
        bytes = Util.subArray(data, 16, 14);
        vcard.setName(Util.byteArrayToHexString(bytes, false));
        addVcard(vcard);
    }

    /**
     * Upsert keyed on conf. Layout: bytes 0-13 conf, 14-15 site code, 16-29 name, 30 and 31
     * options, and 32 to the end data. The 48-byte minimum means at least one data block. Example:
     * a 64-byte input stores 32 data bytes as 64 hex characters.
     */
    void addUpdateVcards(byte[] data,boolean zeroUUID){
        if(data == null){
            return;
        }
        if(data.length < 48 || data.length % 16 != 0){
            return;
        }

        Vcard vcard = new Vcard(zeroUUID);
        byte[] bytes;

        bytes = Util.subArray(data, 0, 14);
        vcard.setConfName(Util.byteArrayToHexString(bytes, false));
        bytes = Util.subArray(data, 14, 2);
        vcard.setSiteCode(Util.byteArrayToHexString(bytes, false));
        bytes = Util.subArray(data, 16, 14);
        vcard.setName(Util.byteArrayToHexString(bytes, false));
        bytes = Util.subArray(data, 30, 1);
        String defaultOptn = Util.byteArrayToHexString(bytes, false);
        bytes = Util.subArray(data, 31, 1);
        // Options are stored as two hex bytes, byte 30 followed by byte 31; getVcardForBLE later
        // sends back only the first of them.
        vcard.setOptions(defaultOptn + Util.byteArrayToHexString(bytes, false));
        bytes = Util.subArray(data, 32, data.length - 32);
        vcard.setData(Util.byteArrayToHexString(bytes, false));

        // An existing conf is updated, and zeroUUID there decides whether UUID and originating
        // server are overwritten; new confs are inserted with the Vcard(zeroUUID) values.
        if(isVcardExist((vcard.getConfName()))){
            updateVcard(vcard,zeroUUID);
        }
        else{
            addVcard(vcard);
        }
    }

    /**
     * Creates the CSN card at most once: the preference flag is set only after an insert returns a
     * row id of 0 or more, and nothing is inserted while an active row of a type other than 0 or 3
     * exists. Returns true only when this call inserted the card.
     */
    boolean createCSNvCard(Context ctx){
        if(!ArcblueSPref.isCSNcreated(ctx)){
            if(!isCSNanyExist()){
                long rowID = addVcard(Vcard.createCSNvCard(ctx,false));
                if(rowID >= 0){
                    ArcblueSPref.setCSNcreated(ctx, true);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the new row id, or -1 when no open database is available. An exception from
     * insertOrThrow propagates, but the finally block still marks the hash stale, clears the cache
     * and closes.
     */
    long addVcard(Vcard data) {
        SQLiteDatabase db = getWritableDatabase();
        if(db==null || !db.isOpen())
            return -1;
        ContentValues values = new ContentValues();

        values.put(VCARDS_CONF_NAME, data.getConfName());
        values.put(VCARDS_NAME, data.getName());
        values.put(VCARDS_DATA, data.getData());
        values.put(VCARDS_OPTN, data.getOptions());
        values.put(VCARDS_SITE_CODE, data.getSiteCode());
        values.put(VCARDS_UUID, data.getUUID());
        values.put(VCARDS_ORIGINATING_SERVER, data.getOriginatingServer());
        // Key columns are NOT NULL, so every type writes both. Type 3 also stores its status,
        // while other types get the column default 1 (active). Unlisted types, including 0, get
        // Crypto.K0_Default.
        if(data.getType() == 1){
            values.put(VCARDS_KRU, data.getKru());
            values.put(VCARDS_KWU, data.getKwu());
        }
        else if(data.getType() == 2){
            values.put(VCARDS_KRU, data.getKru());
            values.put(VCARDS_KWU, data.getKwu());
        }
        else if(data.getType() == 3){
            values.put(VCARDS_KRU, data.getKru());
            values.put(VCARDS_KWU, data.getKwu());
            values.put(VCARDS_STATUS, data.getStatus());
        }
        else{
            values.put(VCARDS_KRU, Crypto.K0_Default);
            values.put(VCARDS_KWU, Crypto.K0_Default);
        }
        // The type is written last and for every branch, so a later read sees the same branching
        // value.
        values.put(VCARDS_TYPE, data.getType());
        try {
            // insertOrThrow raises on a constraint failure instead of returning -1, so the -1
            // result comes only from the missing-database check.
            return db.insertOrThrow(TABLE_VCARDS, null, values);
        }finally {
            HASH_CALC_REQ = true;
            lstVcard = null; // Now vcardList is dirty. It needs to read again
            dbClose(db);
        }
    }

    /** Closes the database only while ArcBlue exists and is not connected. */
    void dbClose(SQLiteDatabase db) {
        // When db is passed, it is closed but sqlDb keeps the reference; getWritableDatabase
        // reopens it because isOpen() is then false. Only the db == null path also clears sqlDb.
        if (ArcBlue.instance == null || ArcBlue.instance.isConnected())
            return;

        if (db != null) {
            db.close();
        } else if (sqlDb != null) {
            sqlDb.close();
            sqlDb = null;
        }
    }

    /**
     * Rewrites identity, data, options, site code and type for the row matching the conf. KRU,
     * KWU, status and index are left as stored, and UUID and originating server are written only
     * when zeroUUID is true.
     */
    private void updateVcard(Vcard data, boolean zeroUUID) {
        SQLiteDatabase db = getWritableDatabase();
        if(db==null)
            return;

        // Now vcardList is dirty. It needs to read again
        lstVcard = null;

        ContentValues values = new ContentValues();
        values.put(VCARDS_CONF_NAME, data.getConfName());
        values.put(VCARDS_NAME, data.getName());
        values.put(VCARDS_DATA, data.getData());
        values.put(VCARDS_OPTN, data.getOptions());
        values.put(VCARDS_SITE_CODE, data.getSiteCode());
        values.put(VCARDS_TYPE, data.getType());
        if(zeroUUID){
            values.put(VCARDS_UUID, data.getUUID());
            values.put(VCARDS_ORIGINATING_SERVER, data.getOriginatingServer());
        }

        try {
            db.update(TABLE_VCARDS, values, VCARDS_CONF_NAME + " = ?",
                    new String[] { data.getConfName() });
        }finally {
            HASH_CALC_REQ = true;
            dbClose(db);
        }
    }

    /**
     * Like updateVcard but leaves the data column untouched. The returned value is the count of
     * rows update matched, not a row id, and -1 when no database is available.
     */
    private long updateVcardCSNPlus(Vcard data) {
        SQLiteDatabase db = getWritableDatabase();
        if(db==null)
            return -1;

        // Now vcardList is dirty. It needs to read again
        lstVcard = null;

        ContentValues values = new ContentValues();
        values.put(VCARDS_CONF_NAME, data.getConfName());
        values.put(VCARDS_NAME, data.getName());
        values.put(VCARDS_OPTN, data.getOptions());
        values.put(VCARDS_SITE_CODE, data.getSiteCode());
        values.put(VCARDS_TYPE, data.getType());
        long row = -1;
        try {
            row = db.update(TABLE_VCARDS, values, VCARDS_CONF_NAME + " = ?",
                    new String[] { data.getConfName() });
        }finally {
            HASH_CALC_REQ = true;
            dbClose(db);
        }

        return row;
    }

    /**
     * Sets status 1 for the conf, which makes the card visible to cached readers again. Returns
     * false only on an exception or when no database is available; a conf with no row still
     * returns true.
     */
    boolean activateVcard(String vCardConfName){
        SQLiteDatabase db = getWritableDatabase();
        if(db==null)
            return false;
        // Now vcardList is dirty. It needs to read again
        lstVcard = null;
        ContentValues values = new ContentValues();
        values.put(VCARDS_STATUS, 1);// 1 for active
        try {
            db.update(TABLE_VCARDS, values, VCARDS_CONF_NAME + " = ?",
                    new String[] { vCardConfName });
        }catch (Exception e){
            return false;
        }finally {
            HASH_CALC_REQ = true;
            dbClose(db);
        }
        return true;
    }

    /**
     * data is only checked for length (a multiple of 16 and at least 16 bytes); the card written
     * comes from Vcard.createCSNplusVcard(ctx).
     */
    void upgradeCSN( byte[] data){
        if(data == null){
            return;
        }
        if(data.length < 16 || data.length % 16 != 0){
            return;
        }

        // getCSNvCard sees only active rows of types other than 0 and 3; updateVcardCSNPlus then
        // matches by the conf of the newly built card.
        if(getCSNvCard() != null){
            updateVcardCSNPlus(Vcard.createCSNplusVcard(ctx));
        }
        else{
            addVcard(Vcard.createCSNplusVcard(ctx));
        }
    }

    /**
     * Converts the whole array, not a 14-byte slice, so callers must pass exactly the conf bytes.
     */
    boolean isVcardExist(byte[] conf_ary){
        String conf = Util.byteArrayToHexString(conf_ary, false);
        return isVcardExist(conf);
    }

    /**
     * Counts rows in the database itself, so inactive cards (status 0) count as existing even
     * though the cached readers never return them.
     */
    boolean isVcardExist(String conf){
        SQLiteDatabase db = getWritableDatabase();
        if(db==null)
            return false;
        Cursor c = db.query(TABLE_VCARDS,
                new String[]{"COUNT(*)"},
                VCARDS_CONF_NAME + " = ?",
                new String[]{conf},
                null,
                null,
                null );
        try{
            if (c.moveToFirst() && c.getInt(0)>0) {
                return true;
            }
        }finally {
            c.close();
            dbClose(db);
        }
        return false;
    }

    /**
     * True only when the first row for the conf has type 3; an unknown conf returns false.
     */
    boolean isVcardOnline(String conf){
        SQLiteDatabase db = getWritableDatabase();
        if(db==null)
            return false;
        Cursor c = db.query(TABLE_VCARDS,
                new String[]{VCARDS_TYPE},
                VCARDS_CONF_NAME + " = ?",
                new String[]{conf},
                null,
                null,
                null );
        try{
            if (c.moveToFirst()) {
                int type = c.getInt(c.getColumnIndex(VCARDS_TYPE));
                if (type == 3) {
                    return true;
                }
            }

        }finally {
            c.close();
            dbClose(db);
        }
        return false;
    }

    /**
     * Returns each distinct non-null server. The result is null when no database is available or
     * the table has no rows, and empty when every row has a null server.
     */
    List<String> getDistinctOriginatingServers(){
        List<String> lst = null;
        SQLiteDatabase db = getWritableDatabase();
        if(db==null)
            return null;
        Cursor c = db.query(true, TABLE_VCARDS,
                new String[]{VCARDS_ORIGINATING_SERVER},
                null,
                null,
                null,
                null,
                null,
                null);
        try {

            if (c.moveToFirst()) {
                lst = new ArrayList<String>();

                do {
                    String serverURL = c.getString(c.getColumnIndex(VCARDS_ORIGINATING_SERVER));
                    if( serverURL != null){
                        lst.add(serverURL);
                    }

                } while (c.moveToNext());
            }
        } finally {
            c.close();
            dbClose(db);
        }
        return lst;
    }

    // updates the 16-byte key of an existing vcard
    void UpdateVcardKey(byte[] data){
        if(data == null){
            return;
        }
        if(data.length < 32 || data.length % 16 != 0){
            return;
        }

        Vcard vcard = new Vcard();
        byte[] bytes;
        byte keyType;
        bytes = Util.subArray(data, 0, 14);
        // The byte overload of setConfName is used here, so the lookup below relies on getConfName
        // returning the same hex form that the table stores.
        vcard.setConfName(bytes);
        keyType = data[14];
        bytes = Util.subArray(data, 16, 16);
        vcard.setKey(keyType, Util.byteArrayToHexString(bytes, false));

        // Keys for a conf with no row are dropped without writing anything.
        if(!isVcardExist(vcard.getConfName())){
            return;
        }
        UpdateVcardKey(vcard);
    }

    // updates only the KRU and/or KWU key as per the key type of the vcard
    private void UpdateVcardKey(Vcard vcard){
        SQLiteDatabase db = getWritableDatabase();
        if(db==null)
            return;

        ContentValues values = new ContentValues();

        switch (vcard.key_type){
            case 0: {
                values.put(VCARDS_KRU, vcard.getKru());
                break;
            }
            case 1:{
                values.put(VCARDS_KWU,vcard.getKwu());
                break;
            }
            case 2:{
                values.put(VCARDS_KRU, vcard.getKru());
                values.put(VCARDS_KWU,vcard.getKwu());
                break;
            }
            default:
                return;
        }

        // These three steps follow the update directly instead of sitting in a finally block, so
        // an exception from update skips them.
        db.update(TABLE_VCARDS, values,VCARDS_CONF_NAME + " = ?",
                new String[] {vcard.getConfName()});
        HASH_CALC_REQ = true;
        lstVcard = null; // Now vcardList is dirty. It needs to read again
        dbClose(db);
    }

    /**
     * Writes keyValue to KRU and then to KWU as two separate updates on the caller's handle, then
     * closes that handle through dbClose. A null conf returns false without closing it.
     */
    private boolean updateReadWriteKeyOnline(String conf, String D_K_R_W, String keyValue, SQLiteDatabase db){
        if(conf == null)
            return false;

        ContentValues values = new ContentValues();
        values.put(VCARDS_KRU, keyValue);
        db.update(TABLE_VCARDS, values,VCARDS_CONF_NAME + " = ?",new String[] {conf});
        HASH_CALC_REQ = true;

        values = new ContentValues();
        values.put(VCARDS_KWU, keyValue);
        db.update(TABLE_VCARDS, values,VCARDS_CONF_NAME + " = ?",new String[] {conf});
        HASH_CALC_REQ = true;

        dbClose(db);
        return true;
    }

    /**
     * 0 writes KRU and 1 writes KWU; any other value writes nothing but still closes the handle
     * and returns true.
     */
    private boolean updateReadOrWriteKeyOnline(String conf, int reader0_writer1, String D_K_R_W, String keyValue, SQLiteDatabase db){
        switch (reader0_writer1){
            case 0: {
                ContentValues values = new ContentValues();
                values.put(VCARDS_KRU, keyValue);
                db.update(TABLE_VCARDS, values, VCARDS_CONF_NAME + " = ?", new String[]{conf});
                HASH_CALC_REQ = true;
                break;
            }
            case 1: {
                ContentValues values = new ContentValues();
                values.put(VCARDS_KWU, keyValue);
                db.update(TABLE_VCARDS, values, VCARDS_CONF_NAME + " = ?", new String[]{conf});
                HASH_CALC_REQ = true;
                break;
            }
        }
        dbClose(db);
        return true;
    }

    // keyType: 0 reader key, 1 writer key, 2 both
    boolean updateVcardKeyForOnline(String conf, int keyType, String D_K_R_W, String keyValue){
        // Returns false for a null conf, a missing database or a keyType outside 0-2; the cache is
        // cleared before dispatch, including in that last case.
        if(conf == null)
            return false;
        SQLiteDatabase db = getWritableDatabase();
        if(db==null)
            return false;
        // Now vcardList is dirty. It needs to read again
        lstVcard = null;
        switch (keyType){
            case 0:
            case 1: {
                return updateReadOrWriteKeyOnline(conf, keyType, D_K_R_W, keyValue, db);
            }
            case 2: {
                return updateReadWriteKeyOnline(conf, D_K_R_W, keyValue, db);
            }
        }
        return false;
    }

    /**
     * Returns copies made with new Vcard(itm, false), so UI changes cannot reach the cached
     * objects. Returns null, not an empty list, when there are no active cards.
     */
    List<Vcard> getVcardListFromUI(){
        if(lstVcard == null)
            lstVcard = getVcardList(true);

        if(lstVcard == null || lstVcard.size() == 0)
            return null;

        List<Vcard> clone = new ArrayList<Vcard>();
        for(Vcard itm : lstVcard)
            clone.add(new Vcard(itm, false));
        return clone;
    }

    /**
     * Loads only status 1 rows. An exception while reading is swallowed, and the rows read so far
     * are returned. Returns null when no active row exists.
     */
    private List<Vcard> getVcardList(boolean blockingClose) {
        // reconstruct the master key before reading the DB
        masterReconstructor(true);

        // getWritableDatabase may rebuild the key again, this time with userLockScreen false, when
        // it has to reopen.
        SQLiteDatabase db = getWritableDatabase();
        if(db==null) {
            MasterReconstructor.flushMasterKey();
            return null;
        }
        // Only status 1 rows are selected, which is why the cache and every cached reader ignore
        // inactive cards.
        Cursor c = db.query(TABLE_VCARDS,
                null,
                VCARDS_STATUS + " =?",
                new String[]{"1"},
                null,
                null,
                null );
        List<Vcard> allVcards = null;
        try{
            if (c.moveToFirst()) {
                allVcards = new ArrayList<Vcard>();
                do {
                    Vcard card = new Vcard();
                    card.setId(c.getString(c.getColumnIndex(VCARDS_ID)));
                    card.setConfName(c.getString(c.getColumnIndex(VCARDS_CONF_NAME)));
                    card.setName(c.getString(c.getColumnIndex(VCARDS_NAME)));
                    card.setOptions(c.getString(c.getColumnIndex(VCARDS_OPTN)));
                    card.setSiteCode(c.getString(c.getColumnIndex(VCARDS_SITE_CODE)));
                    card.setData(c.getString(c.getColumnIndex(VCARDS_DATA)));
                    card.setIndex(c.getInt(c.getColumnIndex(VCARDS_INDEX)));
                    // KRU is loaded as key type 0 and KWU as key type 1, the same numbering that
                    // UpdateVcardKey uses when writing them.
                    card.setKey(0, c.getString(c.getColumnIndex(VCARDS_KRU)));
                    card.setKey(1, c.getString(c.getColumnIndex(VCARDS_KWU)));
                    card.setType(c.getInt(c.getColumnIndex(VCARDS_TYPE)));
                    card.setStatus(c.getInt(c.getColumnIndex(VCARDS_STATUS)));
                    card.setUUID(c.getString(c.getColumnIndex(VCARDS_UUID)));
                    card.setOriginatingServer(c.getString(c.getColumnIndex(VCARDS_ORIGINATING_SERVER)));

                    allVcards.add(card);
                } while (c.moveToNext());
            }
        }catch (Exception e){ }
        finally{
            c.close();
            dbClose(db);
        }

        // Flushes the master key under the same condition that lets dbClose close: ArcBlue exists
        // and is not connected. getVcardsToString passes false and flushes on its own.
        if (blockingClose && ArcBlue.getInstance() != null && !ArcBlue.getInstance().isConnected()) {
            MasterReconstructor.flushMasterKey();
        }

        return allVcards;
    }

    /**
     * Returns active cards for a device, with the first CSN or CSN+ card moved to the end. A card
     * matching the device's site code qualifies unless it is a CSN card and the device is OTP; in
     * both cases a card that needs screen unlock qualifies only while the preference says the
     * screen is not locked. Otherwise, with the device's CSN bit set, OTP devices also get CSN+
     * cards and other devices get CSN and CSN+ cards. The list is new, but its elements are the
     * cached objects.
     */
    List<Vcard> getVcardWithSiteCode(ArcBlueDevice device, boolean isOTPDevice) {
        if(lstVcard == null)
            lstVcard = getVcardList(true);

        if(lstVcard == null)
            return null;

        List<Vcard> siteVcardList = new ArrayList<Vcard>();
        for(Vcard itm: lstVcard) {
            // Example: an OTP device and a non-CSN card with the same site code that needs no
            // unlock is added here; a CSN card with that site code falls through to the CSN-bit
            // branches.
            if (itm.getSiteCode().equals(device.getSiteCode_string()) && isOTPDevice && !itm.isCSN() &&
                    (!itm.isScreenUnlockRequiredToAuth() || (itm.isScreenUnlockRequiredToAuth() && !ArcblueSPref.isLocked(ctx)))) {
                siteVcardList.add(itm);
            } else if (itm.getSiteCode().equals(device.getSiteCode_string()) && !isOTPDevice && (!itm.isScreenUnlockRequiredToAuth() ||
                    (itm.isScreenUnlockRequiredToAuth() && !ArcblueSPref.isLocked(ctx)))) {
                siteVcardList.add(itm);
            }

            //Add CSN+ when authenticating to both OTP and CSN+ devices. CSN+ vCard addition for only OTP
            else if (device.isCSNbit() && isOTPDevice && itm.isCSNplus()) {
                siteVcardList.add(itm);
            }

            //Add CSN and CSN+ vCard only when reading BLE CSN and BLE CSN+ tokens respectively.
            else if (device.isCSNbit() && !isOTPDevice && (itm.isCSN() || itm.isCSNplus())) {
                siteVcardList.add(itm);
            }
        }

        // sortCSNInLast gets a list of at least zero items and returns the same list, so the null
        // check below never fails here.
        siteVcardList = sortCSNInLast(siteVcardList);

        if (siteVcardList != null)
            siteVcardList = new ArrayList<Vcard>(siteVcardList);

        return siteVcardList;
    }

    /**
     * Matches site code and the screen-unlock rule only, with no CSN handling and no reordering;
     * returns null only when there are no active cards.
     */
    List<Vcard> getVcardWithSiteCodeForNfc(String siteCode) {
        if(lstVcard == null)
            lstVcard = getVcardList(true);

        if(lstVcard == null)
            return null;

        List<Vcard> siteVcardList = new ArrayList<Vcard>();

        for(Vcard itm: lstVcard){
            if(itm.getSiteCode().equals(siteCode) && (!itm.isScreenUnlockRequiredToAuth() || (itm.isScreenUnlockRequiredToAuth() && !ArcblueSPref.isLocked(ctx)))) {
                siteVcardList.add(itm);
            }
        }

        if (siteVcardList != null)
            siteVcardList = new ArrayList<Vcard>(siteVcardList);

        return siteVcardList;
    }

    /**
     * Only the first CSN or CSN+ card is moved. Example: [CSN, A, CSN+] becomes [A, CSN+, CSN].
     * Lists of zero or one item are returned unchanged.
     */
    private List<Vcard> sortCSNInLast(List<Vcard> lst) {
        if (lst == null || lst.size() <= 1)
            return lst;

        Vcard v = null;
        for (Vcard itm : lst)
            if (itm.isCSN() || itm.isCSNplus()){
                v = itm;
                break;
            }

        if(v!=null){
            lst.remove(v);
            lst.add(v);
        }
        return lst;
    }

    /**
     * Active cards whose type is neither 0 nor 3. Returns null when there are no active cards, and
     * an empty list when none of them is of another type.
     */
    private List<Vcard> getCSNvCardList(){
        if(lstVcard == null)
            lstVcard = getVcardList(true);

        if(lstVcard == null || lstVcard.size() <= 0)
            return null;

        List<Vcard> lst = new ArrayList<Vcard>();
        for(Vcard itm: lstVcard)
            if(itm.getType() != 0 && itm.getType() != 3){ // type 0 and 3 are secure cards, others are CSN/CSN+ cards
                lst.add(itm);
            }
        return lst;
    }

    /**
     * Returns the first active card of a type other than 0 or 3 in cache order, or null.
     */
    private Vcard getCSNvCard(){
        if(lstVcard == null)
            lstVcard = getVcardList(true);

        if(lstVcard == null || lstVcard.size() <= 0)
            return null;

        List<Vcard> lst = new ArrayList<Vcard>();
        for(Vcard itm: lstVcard)
            if(itm.getType() != 0 && itm.getType() != 3){ // type 0 and 3 are secure cards, others are CSN/CSN+ cards
                lst.add(itm);
            }

        // lst is never null at this point; the size check alone decides the result.
        if(lst != null && lst.size() > 0)
            return lst.get(0);

        return null;
    }

    private boolean isCSNanyExist(){
        List<Vcard> lst = getCSNvCardList();
        if(lst == null || lst.size() <= 0)
            return false;

        return true;
    }

    /**
     * Looks only at the first CSN-type card, so a CSN+ card listed after a CSN card is not
     * reported.
     */
    boolean isCSNplusExist(){
        List<Vcard> lst = getCSNvCardList();
        if(lst == null || lst.size() <= 0)
            return false;

        return lst.get(0).isCSNplus();
    }

    /**
     * Reply for a conf request: an unknown conf gives one 16-byte block with byte 0 = 0x20. A
     * known card gives a header block (byte 0 = 0x00, bytes 1-2 site code, rest zero), a block
     * with the name in bytes 16-29, the first options byte at 30 and 0x00 at 31, then the data.
     * Example: 32 data bytes give 32 / 16 * 16 + 32 = 64 bytes.
     */
    byte[] getVcardForBLE(byte[] conf_ary) {

        // Only the first 14 bytes of the request are used, matching the 14-byte conf stored by the
        // create paths.
        String confName = Util.byteArrayToHexString(Util.subArray(conf_ary, 0, 14), false);
        byte[] vcard_ary;

        // Looked up through the cache, so inactive cards are answered as unknown.
        Vcard card = getVcard(confName);

        byte[] data;
        byte[] siteCode;
        byte[] name;
        byte[] optn;

        if (card == null) {
            vcard_ary = new byte[16];
            vcard_ary[0] = 0x20;
        }
        else {
            data = Util.padTo16(Util.hexStringToByteArray(card.getData()));
            vcard_ary = new byte[data.length / 16 * 16 + 32];
            siteCode = Util.hexStringToByteArray(card.getSiteCode());
            name = Util.hexStringToByteArray(card.getName());
            optn = Util.hexStringToByteArray(card.getOptions());

            vcard_ary[0] = 0x00;
            vcard_ary[1] = siteCode[0];
            vcard_ary[2] = siteCode[1];
            System.arraycopy(name, 0, vcard_ary, 16, 14);
            vcard_ary[30] = optn[0];
            vcard_ary[31] = 0x00;
            System.arraycopy(data, 0, vcard_ary, 32, data.length);
        }

        return vcard_ary;
    }

    /**
     * Scans the cached active cards and keeps the last match, so with duplicate confs the later
     * row wins. Returns null when none match or there are no active cards.
     */
    Vcard getVcard(String conf){
        if(lstVcard == null)
            lstVcard = getVcardList(true);
        Vcard vcard=null;
        if(lstVcard == null)
            return vcard;
        for(Vcard v:lstVcard){
            if(v.getConfName().equals(conf)) {
                vcard = v;
            }
        }

        return vcard;
    }

    /**
     * Block 0 is a header with the card count in byte 1; each following block holds one conf,
     * starting at 16 * (i + 1). Example: 3 cards give 64 bytes with byte 1 = 3 and confs at 16, 32
     * and 48. With no active cards the reply is 32 zero bytes. The count is cast to byte, so 256
     * cards would read as 0.
     */
    byte[] getVcardNameList_BLE(){
        if(lstVcard == null)
            lstVcard = getVcardList(true);

        if(lstVcard == null || lstVcard.size() == 0){
            return new byte[16*2];
        }

        byte[] vcard_list_ary = new byte[16*lstVcard.size()+16];
        vcard_list_ary[1] = (byte)lstVcard.size();
        byte[] temp;

        for(int i=0; i<lstVcard.size() ;i++){
            // Each conf must decode to at most 16 bytes or arraycopy overruns its block; confs
            // built from byte input are 14 bytes.
            temp = Util.hexStringToByteArray(lstVcard.get(i).getConfName());
            System.arraycopy(temp, 0, vcard_list_ary,
                    16+i*16,
                    temp.length);
        }
        return vcard_list_ary;
    }

    /**
     * One 16-byte reply block: 0x00 when a row was deleted, 0x20 otherwise, the same code
     * getVcardForBLE uses for an unknown conf.
     */
    byte[] deleteVcard(byte[] ary){
        String conf = Util.byteArrayToHexString(Util.subArray(ary, 0, 14), false);

        byte[] changed_vcard_ary = new byte[16];
        if(deleteVcard(conf))
            changed_vcard_ary[0] = 0x00;

        else
            changed_vcard_ary[0] = 0x20;

        return changed_vcard_ary;
    }

    /**
     * Unlike deleteVcardFromUI, this path does not refuse CSN or CSN+ cards and leaves the hash
     * recalculation to the next tamper check.
     */
    private boolean deleteVcard(String conf){
        HASH_CALC_REQ = true;
        return deleteVcard(null, true, conf);
    }

    /**
     * Skips CSN and CSN+ cards, including when the database cannot be opened, since the type check
     * then reports true; otherwise it deletes and stores a new hash at once.
     */
    void deleteVcardFromUI(String conf){
        if(isCSNorCSNPlusConfName(conf))// CSN and CSN+ vCards are never deleted here
            return;

        HASH_CALC_REQ = true;
        deleteVcard(null, true, conf);
        recalculateAndStoreDBhash();
    }

    /**
     * Reuses the caller's handle when it is open, so wipeVcard can delete many rows on one
     * connection with blockingClose false. The row is first overwritten with Vcard.random() values
     * and then deleted. Returns whether a row was deleted.
     */
    private boolean deleteVcard(SQLiteDatabase db, boolean blockingClose, String conf){
        if(db == null ||!db.isOpen())
            db = getWritableDatabase();
        if(db==null)
            return false;
        boolean isDeleted = false;
        ContentValues values = Vcard.random();
        //before delete card, we change all of the data with random values
        db.update(TABLE_VCARDS, values, VCARDS_CONF_NAME + " = ?",
                new String[]{conf});

        // The delete matches the random conf just written, because the update has already replaced
        // the original conf in that row.
        if (db.delete(TABLE_VCARDS, VCARDS_CONF_NAME + " = ?",
                new String[] { values.get(VCARDS_CONF_NAME).toString() }) > 0)
            isDeleted = true;

        if (blockingClose)
            dbClose(db);

        // Now vcardList is dirty. It needs to read again
        lstVcard = null;

        return isDeleted;
    }

    /**
     * Same overwrite-then-delete sequence keyed on UUID; CSN and CSN+ cards, or any UUID when no
     * database is available, return false without a change.
     */
    private boolean deleteVcardwithUUID(SQLiteDatabase db, boolean blockingClose, String UUID){
        if(isCSNorCSNPlusUuid(UUID))
            return false;

        if(db == null ||!db.isOpen())
            db = getWritableDatabase();
        if(db==null)
            return false;
        boolean isDeleted = false;
        ContentValues values = Vcard.random();
        //before delete card, we change data of UUID with random values
        db.update(TABLE_VCARDS, values, VCARDS_UUID + " = ?", new String[]{UUID});

        // Deletes by the random UUID written just before, since the original UUID is gone from the
        // row.
        if (db.delete(TABLE_VCARDS, VCARDS_UUID + " = ?",
                new String[] { values.get(VCARDS_UUID).toString() }) > 0)
            isDeleted = true;

        if (blockingClose)
            dbClose(db);

        // Now vcardList is dirty. It needs to read again
        lstVcard = null;

        return isDeleted;
    }

    /**
     * Marks the hash stale, deletes the card and then stores a fresh hash right away.
     */
    void deleteVcardwithUUID(String UUID){
        HASH_CALC_REQ = true;
        deleteVcardwithUUID(null, true, UUID);
        recalculateAndStoreDBhash();
    }

    /**
     * Reads status from the database, not the cache, so it can report inactive cards; an unknown
     * conf returns false.
     */
    boolean isVcardActivated(String vCardConfName){
        SQLiteDatabase db = getWritableDatabase();
        if(db==null)
            return false;

        boolean isActivated = false;
        Cursor c = db.query(TABLE_VCARDS,
                new String[]{VCARDS_STATUS},
                VCARDS_CONF_NAME + " =?",
                new String[]{vCardConfName},
                null,
                null,
                null );
        try{

            if(c.moveToFirst()){
                int status = c.getInt(c.getColumnIndex(VCARDS_STATUS));
                if(status == 1){
                    isActivated = true;
                }
            }
        }
        finally{
            c.close();
            dbClose(db);
        }
        return isActivated;
    }

    /**
     * Types 1 and 2 count as CSN and CSN+. Returning true when no database is available makes the
     * UUID delete refuse instead of proceeding.
     */
    private boolean isCSNorCSNPlusUuid(String uuid){
        SQLiteDatabase db = getWritableDatabase();
        if(db == null)
            return true; // To not delete if db is null
        boolean isCSNorCSNPlus = false;
        Cursor c = db.query(TABLE_VCARDS,
                new String[]{VCARDS_TYPE},
                VCARDS_UUID + " =?",
                new String[]{uuid},
                null,
                null,
                null );
        try{
            if(c.moveToFirst()){
                int type = c.getInt(c.getColumnIndex(VCARDS_TYPE));
                if(type == 1 || type == 2){
                    isCSNorCSNPlus = true;
                }
            }

        }
        finally{
            c.close();
            dbClose(db);
        }
        return isCSNorCSNPlus;
    }

    /**
     * Same check keyed on conf; used by deleteVcardFromUI to protect CSN and CSN+ cards.
     */
    private boolean isCSNorCSNPlusConfName(String confName){
        SQLiteDatabase db = getWritableDatabase();
        if(db == null)
            return true; // To not delete if db is null
        boolean isCSNorCSNPlus = false;
        Cursor c = db.query(TABLE_VCARDS,
                new String[]{VCARDS_TYPE},
                VCARDS_CONF_NAME + " =?",
                new String[]{confName},
                null,
                null,
                null );
        try{
            if(c.moveToFirst()){
                int type = c.getInt(c.getColumnIndex(VCARDS_TYPE));
                if(type == 1 || type == 2){
                    isCSNorCSNPlus = true;
                }
            }

        }
        finally{
            c.close();
            dbClose(db);
        }
        return isCSNorCSNPlus;
    }

    // returns [uuid, originating server] pairs of type 1, 2 and 3 vCards; empty list if there are none
    List<List<String>> getUUIDandOriginatingServersList(){
        SQLiteDatabase db = getWritableDatabase();
        if(db==null)
            return new ArrayList<List<String>>();
        Cursor cursor = db.query(TABLE_VCARDS,
                new String[]{VCARDS_UUID, VCARDS_ORIGINATING_SERVER },
                VCARDS_TYPE + " =? OR " + VCARDS_TYPE + " =? OR " + VCARDS_TYPE + " =?",
                new String[]{"1", "2", "3"},
                null,
                null,
                null );

        List<List<String>> lstUUID_OG_server = new ArrayList<List<String>>();
        // A scratch list is reused per row: a copy is added before clear(), so each stored pair is
        // its own two-element list.
        List<String> lst = new ArrayList<String>();

        try {
            if(cursor.moveToFirst()){
                do {
                    String uuid = cursor.getString(cursor.getColumnIndex(VCARDS_UUID));
                    String originatingServer = cursor.getString(cursor.getColumnIndex(VCARDS_ORIGINATING_SERVER));

                    // Rows with a null UUID or null server are skipped. An exception ends the
                    // loop, and the pairs gathered so far are returned.
                    if (uuid != null && originatingServer != null) { //safeguard
                        lst.add(uuid);
                        lst.add(originatingServer);
                        lstUUID_OG_server.add(new ArrayList<String>(lst));
                        lst.clear();
                    }

                } while (cursor.moveToNext());
            }
        } catch (Exception e) { }
        finally{
            cursor.close();
            dbClose(db);
        }

        return lstUUID_OG_server;
    }

    /**
     * Every type-2 row gets the new UUID, whatever its status or conf.
     */
    void updateCSNPlusForUUID(String newUUID){
        SQLiteDatabase db = getWritableDatabase();
        if(db==null)
            return;

        ContentValues values = new ContentValues();

        values.put(VCARDS_UUID, newUUID);
        // Now vcardList is dirty. It needs to read again
        lstVcard = null;

        try {
            db.update(TABLE_VCARDS, values,VCARDS_TYPE + " = ?",
                    new String[] { String.valueOf(2) });
        }finally {
            HASH_CALC_REQ = true;
            dbClose(db);
        }
    }

    // Tampering check

    private String getVcardsToString(){
        String allVcardList = "";
        List<Vcard> vcardList = getVcardList(false);

        if(vcardList != null && vcardList.size() > 0) {
            for (Vcard itm : vcardList) {
                allVcardList += itm.vcardToString();
            }
        }
        MasterReconstructor.flushMasterKey();
        return allVcardList;
    }

    /**
     * Returns the first 32 bytes of Crypto.encryptHASHDB over the concatenated cards, as hex. An
     * empty string comes back when no ArcBlue instance exists, there are no active cards, or the
     * result is null or shorter than 32 bytes. Each exit path passes the key string to
     * Util.randomFiller.
     */
    private String calculateDBhash(){
        if (ArcBlue.getInstance() == null)  // nothing to hash without a running ArcBlue instance
            return "";

        byte[] arrayOfHashOfVcards = null;
        String csnPlusKey_KF;
        String allVcards;

        csnPlusKey_KF = Crypto.KF_Default;
        allVcards = getVcardsToString();
        if(allVcards == null || allVcards.length() == 0){
            Util.randomFiller(csnPlusKey_KF);// wipe the key
            return "";
        }

        // The KF default key and the card text are the only inputs, so equal active rows give
        // equal hashes.
        arrayOfHashOfVcards = Crypto.encryptHASHDB(csnPlusKey_KF, allVcards);

        byte[] hash_of_vcards = null;
        if(arrayOfHashOfVcards != null && arrayOfHashOfVcards.length >= 32)
            hash_of_vcards = Util.subArray(arrayOfHashOfVcards, 0, 32);
        else{
            Util.randomFiller(csnPlusKey_KF);// wipe the key
            return "";
        }

        Util.randomFiller(csnPlusKey_KF);// wipe the key
        return Util.byteArrayToHexString(hash_of_vcards, false);
    }


    /**
     * Overwrites the file with hash_str.length() / 2 bytes, which is 32 for a 64-character hash.
     * The FileNotFoundException from opening the stream is a subclass of IOException and is caught
     * here, so a failed write leaves the old file without notice.
     */
    private void writeHashToFile(String hash_str) throws FileNotFoundException {

        File file= new File(ctx.getFilesDir(), HASH_FILE_NAME);
        byte[] hash_ary = Util.hexStringToByteArray(hash_str);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(file.getPath()));
            fos.write(hash_ary, 0, hash_str.length()/2);
        } catch (IOException e) {
            // Error while creating file
        } finally{
            if(fos != null){
                try {
                    fos.close();
                } catch (IOException e) { }
            }
        }

    }

    /**
     * Does one read of up to 32 bytes into a zeroed array and returns all 32 as hex, whatever
     * count was read. A missing or unreadable file returns an empty string, which makes
     * isDataTampered store a new hash.
     */
    private String readHashFromFile(){
        int size = 32;
        byte[] hash = new byte[size];
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(ctx.getFilesDir().getPath() + "/" + HASH_FILE_NAME);
            fis.read(hash, 0, hash.length);
            return Util.byteArrayToHexString(hash, false);
        } catch (Exception e) {

        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {}
            }
        }
        return "";
    }

    /**
     * new Handler() binds to the Looper of the thread that constructs the helper, so the posted
     * recalculation runs on that thread.
     */
    private Handler saveDBHashHand = new Handler();
    private Runnable saveDBHashRun = new Runnable() {
        @Override
        public void run() {
            recalculateAndStoreDBhash();
        }
    };

    /**
     * Under the lock, computes a fresh hash and stores it in the file and the preference, clears
     * HASH_CALC_REQ and starts the TaptapService security check. An empty hash stores nothing and
     * leaves HASH_CALC_REQ unchanged.
     */
    void recalculateAndStoreDBhash(){
        String new_hash;
        lock.lock();
        try {
            isRecalculatingHash = true;

            new_hash = calculateDBhash();

            if (new_hash == null || new_hash.length() == 0) {
                isRecalculatingHash = false;
                return;
            }

            writeHashToFile(new_hash);

            ArcblueSPref.setDBhash(null, new_hash);
            HASH_CALC_REQ = false;

            // Start the TapTap security check once the new hash is stored
            TaptapService t = TaptapService.getInstance();
            if (t != null)
                t.securityCheckStart();

            isRecalculatingHash = false;
        } catch (FileNotFoundException e) {
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns false while a recalculation runs, when the hash is marked stale (recomputing first),
     * when ArcBlue or its context is missing, or when there are no active cards to hash. A missing
     * stored copy is rebuilt, and also returns false. True only when the fresh hash differs from
     * the file copy or the preference copy. Example: after addVcard the first call recalculates
     * and returns false, and a later call compares.
     */
    boolean isDataTampered(){
        if (isRecalculatingHash == true)
            return false;

        if (HASH_CALC_REQ == true) {
            recalculateAndStoreDBhash();
            return false;
        }

        String pref_hash, file_hash, db_hash;

        ArcBlue arcblue = ArcBlue.getInstance();
        if (arcblue == null || arcblue.ctx == null)
            return false;

        db_hash = calculateDBhash();

        if (db_hash == null || db_hash.length() == 0)
            return false;

        pref_hash = ArcblueSPref.getDBhash(arcblue.ctx);
        if (pref_hash == null || pref_hash.length() == 0) {
            recalculateAndStoreDBhash();
            return false;
        }

        file_hash = readHashFromFile();
        if (file_hash == null || file_hash.length() == 0) {
            recalculateAndStoreDBhash();
            return false;
        }

        // Both stored copies must match; changing the database together with only one of them
        // still reports tampering.
        if (!db_hash.equals(file_hash) || !db_hash.equals(pref_hash))
            return true;
        return false;
    }

    /**
     * Deletes each active card on one handle, then recalculates. With no active rows left,
     * calculateDBhash returns an empty string, so nothing new is stored.
     */
    void wipe(){
        SQLiteDatabase db = getWritableDatabase();
        wipeVcard(db);
        recalculateAndStoreDBhash();
        dbClose(db);
    }

    /**
     * Uses getVcardList rather than the cache, so only status 1 rows are wiped; inactive rows stay
     * in the table.
     */
    private void wipeVcard(SQLiteDatabase db) {
        List<Vcard> vcardList = getVcardList(true);

        if(vcardList != null && vcardList.size() >=1) {
            for (Vcard c : vcardList) {
                deleteVcard(db, false, c.getConfName());
            }
        }
    }

    /**
     * Read-only access to the stale-hash flag, which writers set and recalculateAndStoreDBhash
     * clears.
     */
    public boolean isHASH_CALC_REQ() {
        return HASH_CALC_REQ;
    }

    /**
     * Builds the hash file name: eight characters from Util.getAlphabetArray(), each at an index
     * computed from Util.getValueForColor. Only the first eight of the 100 slots are filled and
     * read. An index outside the alphabet throws, which would abort initialisation.
     */
    private static String getHASH_FILE_NAME_name(){
        int[] indices = new int[100];
        char[] alphabet = Util.getAlphabetArray();
        indices[0] = 2 * Util.getValueForColor(60) + 2;
        indices[1] = 5 * Util.getValueForColor(150) + 2;
        indices[2] = 15 * Util.getValueForColor(135) + 1;
        indices[3] = 14 * Util.getValueForColor(15) + 2;
        indices[4] = 6 * Util.getValueForColor(27) + 1;
        indices[5] = 12 * Util.getValueForColor(48) + -2;
        indices[6] = 3 * Util.getValueForColor(15) + 0;
        indices[7] = 2 * Util.getValueForColor(120) + 1;
        StringBuilder output = new StringBuilder(100);
        for(int i = 0; i < 8; i++){
            output.append(alphabet[indices[i]]);
        }
        return output.toString();
    }

    /**
     * Primary-key column name, built the same way as the other column helpers from eight computed
     * alphabet indices.
     */
    private static String getVCARDS_ID_name(){
        int[] indices = new int[100];
        char[] alphabet = Util.getAlphabetArray();
        indices[0] = 4 * Util.getValueForColor(80);
        indices[1] = 10 * Util.getValueForColor(72) + -1;
        indices[2] = 8 * Util.getValueForColor(26) + -1;
        indices[3] = 7 * Util.getValueForColor(100) + 1;
        indices[4] = 1 * Util.getValueForColor(36) + -2;
        indices[5] = 15 * Util.getValueForColor(51) + 3;
        indices[6] = 4 * Util.getValueForColor(16) + 1;
        indices[7] = 9 * Util.getValueForColor(18);
        StringBuilder output = new StringBuilder(100);
        for(int i = 0; i < 8; i++){
            output.append(alphabet[indices[i]]);
        }
        return output.toString();
    }

    /**
     * Conf column name; every lookup, update and delete by conf in this class matches on this
     * column.
     */
    private static String getVCARDS_CONF_NAME_name(){
        int[] indices = new int[100];
        char[] alphabet = Util.getAlphabetArray();
        indices[0] = 5 * Util.getValueForColor(13);
        indices[1] = 5 * Util.getValueForColor(13);
        indices[2] = 8 * Util.getValueForColor(56);
        indices[3] = 14 * Util.getValueForColor(35) + 3;
        indices[4] = 4 * Util.getValueForColor(80);
        indices[5] = 10 * Util.getValueForColor(72) + -1;
        indices[6] = 8 * Util.getValueForColor(94) + 2;
        indices[7] = 2 * Util.getValueForColor(60) + 2;
        StringBuilder output = new StringBuilder(100);
        for(int i = 0; i < 8; i++){
            output.append(alphabet[indices[i]]);
        }
        return output.toString();
    }

    /**
     * Site-code column name, filled from bytes 14-15 of addUpdateVcards input.
     */
    private static String getVCARDS_SITE_CODE_name(){
        int[] indices = new int[100];
        char[] alphabet = Util.getAlphabetArray();
        indices[0] = 2 * Util.getValueForColor(60) + 2;
        indices[1] = 16 * Util.getValueForColor(115) + 1;
        indices[2] = 8 * Util.getValueForColor(94) + 2;
        indices[3] = 10 * Util.getValueForColor(42) + 0;
        indices[4] = 4 * Util.getValueForColor(16) + 1;
        indices[5] = 7 * Util.getValueForColor(14) + -1;
        indices[6] = 3 * Util.getValueForColor(15) + 0;
        indices[7] = 7 * Util.getValueForColor(100) + 1;
        StringBuilder output = new StringBuilder(100);
        for(int i = 0; i < 8; i++){
            output.append(alphabet[indices[i]]);
        }
        return output.toString();
    }

    /**
     * Name column name, filled from bytes 16-29 of the create paths.
     */
    private static String getVCARDS_NAME_name(){
        int[] indices = new int[100];
        char[] alphabet = Util.getAlphabetArray();
        indices[0] = 5 * Util.getValueForColor(150) + 2;
        indices[1] = 12 * Util.getValueForColor(17) + 0;
        indices[2] = 7 * Util.getValueForColor(100) + 0;
        indices[3] = 11 * Util.getValueForColor(102) + 0;
        indices[4] = 2 * Util.getValueForColor(60) + 2;
        indices[5] = 8 * Util.getValueForColor(26) + -1;
        indices[6] = 1 * Util.getValueForColor(30) + -1;
        indices[7] = 4 * Util.getValueForColor(42) + 2;
        StringBuilder output = new StringBuilder(100);
        for(int i = 0; i < 8; i++){
            output.append(alphabet[indices[i]]);
        }
        return output.toString();
    }

    /**
     * Options column name; the column holds two hex bytes per card.
     */
    private static String getVCARDS_OPTN_name(){
        int[] indices = new int[100];
        char[] alphabet = Util.getAlphabetArray();
        indices[0] = 1 * Util.getValueForColor(52) + 1;
        indices[1] = 2 * Util.getValueForColor(10) + 3;
        indices[2] = 15 * Util.getValueForColor(135) + 1;
        indices[3] = 10 * Util.getValueForColor(24) + -2;
        indices[4] = 2 * Util.getValueForColor(10) + 3;
        indices[5] = 14 * Util.getValueForColor(15) + 2;
        indices[6] = 3 * Util.getValueForColor(16) + 2;
        indices[7] = 9 * Util.getValueForColor(18);
        StringBuilder output = new StringBuilder(100);
        for(int i = 0; i < 8; i++){
            output.append(alphabet[indices[i]]);
        }
        return output.toString();
    }

    /**
     * Data column name; the column holds the hex of everything from byte 32 on in addUpdateVcards
     * input.
     */
    private static String getVCARDS_DATA_name(){
        int[] indices = new int[100];
        char[] alphabet = Util.getAlphabetArray();
        indices[0] = 12 * Util.getValueForColor(87) + -1;
        indices[1] = 4 * Util.getValueForColor(26) + 3;
        indices[2] = 1 * Util.getValueForColor(47) + 3;
        indices[3] = 3 * Util.getValueForColor(50) + 1;
        indices[4] = 4 * Util.getValueForColor(42) + 2;
        indices[5] = 15 * Util.getValueForColor(70) + 0;
        indices[6] = 2 * Util.getValueForColor(10) + 3;
        indices[7] = 8 * Util.getValueForColor(56) + 0;
        StringBuilder output = new StringBuilder(100);
        for(int i = 0; i < 8; i++){
            output.append(alphabet[indices[i]]);
        }
        return output.toString();
    }

    /**
     * KRU column name, written as key type 0.
     */
    private static String getVCARDS_KRU_name(){
        int[] indices = new int[100];
        char[] alphabet = Util.getAlphabetArray();
        indices[0] = 6 * Util.getValueForColor(27) + 1;
        indices[1] = 7 * Util.getValueForColor(100) + 1;
        indices[2] = 5 * Util.getValueForColor(13) + 0;
        indices[3] = 3 * Util.getValueForColor(16) + 2;
        indices[4] = 16 * Util.getValueForColor(55) + 0;
        indices[5] = 1 * Util.getValueForColor(47) + 3;
        indices[6] = 5 * Util.getValueForColor(45) + 1;
        indices[7] = 7 * Util.getValueForColor(140) + 2;
        StringBuilder output = new StringBuilder(100);
        for(int i = 0; i < 8; i++){
            output.append(alphabet[indices[i]]);
        }
        return output.toString();
    }

    /**
     * KWU column name, written as key type 1.
     */
    private static String getVCARDS_KWU_name(){
        int[] indices = new int[100];
        char[] alphabet = Util.getAlphabetArray();
        indices[0] = 10 * Util.getValueForColor(72) + 2;
        indices[1] = 3 * Util.getValueForColor(16) + 2;
        indices[2] = 1 * Util.getValueForColor(36) + -2;
        indices[3] = 16 * Util.getValueForColor(55) + 0;
        indices[4] = 9 * Util.getValueForColor(18);
        indices[5] = 4 * Util.getValueForColor(42) + 2;
        indices[6] = 10 * Util.getValueForColor(72) + -1;
        indices[7] = 4 * Util.getValueForColor(16) + 1;
        StringBuilder output = new StringBuilder(100);
        for(int i = 0; i < 8; i++){
            output.append(alphabet[indices[i]]);
        }
        return output.toString();
    }

    /**
     * Index column name; the schema defaults it to 0, and no method here writes it.
     */
    private static String getVCARDS_INDEX_name(){
        int[] indices = new int[100];
        char[] alphabet = Util.getAlphabetArray();
        indices[0] = 2 * Util.getValueForColor(10) + 3;
        indices[1] = 8 * Util.getValueForColor(56) + 0;
        indices[2] = 15 * Util.getValueForColor(51) + 3;
        indices[3] = 16 * Util.getValueForColor(115) + 1;
        indices[4] = 1 * Util.getValueForColor(113) - 0;
        indices[5] = 6 * Util.getValueForColor(27) + 1;
        indices[6] = 4 * Util.getValueForColor(26) + 3;
        indices[7] = 5 * Util.getValueForColor(150) + 2;
        StringBuilder output = new StringBuilder(100);
        for(int i = 0; i < 8; i++){
            output.append(alphabet[indices[i]]);
        }
        return output.toString();
    }

    /**
     * Type column name, holding the values that steer addVcard, isVcardOnline and the CSN checks.
     */
    private static String getVCARDS_TYPE_name(){
        int[] indices = new int[100];
        char[] alphabet = Util.getAlphabetArray();
        indices[0] = 2 * Util.getValueForColor(60) + 2;
        indices[1] = 5 * Util.getValueForColor(13) + 0;
        indices[2] = 6 * Util.getValueForColor(54) + 0;
        indices[3] = 6 * Util.getValueForColor(54) + 0;
        indices[4] = 14 * Util.getValueForColor(15) + 2;
        indices[5] = 15 * Util.getValueForColor(135) + 1;
        indices[6] = 16 * Util.getValueForColor(55) + 0;
        indices[7] = 6 * Util.getValueForColor(54) + 0;
        StringBuilder output = new StringBuilder(100);
        for(int i = 0; i < 8; i++){
            output.append(alphabet[indices[i]]);
        }
        return output.toString();
    }

    /**
     * Status column name; only rows with value 1 reach the cache.
     */
    private static String getVCARDS_STATUS_name(){
        int[] indices = new int[100];
        char[] alphabet = Util.getAlphabetArray();
        indices[0] = 1 * Util.getValueForColor(52) + 1;
        indices[1] = 14 * Util.getValueForColor(15) + 2;
        indices[2] = 8 * Util.getValueForColor(94) + 2;
        indices[3] = 16 * Util.getValueForColor(72) + 2;
        indices[4] = 2 * Util.getValueForColor(120) + 1;
        indices[5] = 9 * Util.getValueForColor(18);
        indices[6] = 9 * Util.getValueForColor(94) + 1;
        indices[7] = 3 * Util.getValueForColor(15) + 0;
        StringBuilder output = new StringBuilder(100);
        for(int i = 0; i < 8; i++){
            output.append(alphabet[indices[i]]);
        }
        return output.toString();
    }

    /**
     * UUID column name, nullable because onUpgrade adds it to older tables.
     */
    private static String getVCARDS_UUID_name(){
        int[] indices = new int[100];
        char[] alphabet = Util.getAlphabetArray();
        indices[0] = 11 * Util.getValueForColor(102) + 0;
        indices[1] = 4 * Util.getValueForColor(26) + 3;
        indices[2] = 12 * Util.getValueForColor(36) + 1;
        indices[3] = 1 * Util.getValueForColor(33) + -3;
        indices[4] = 16 * Util.getValueForColor(115) + 1;
        indices[5] = 5 * Util.getValueForColor(54) + 3;
        indices[6] = 1 * Util.getValueForColor(30) + -1;
        indices[7] = 4 * Util.getValueForColor(80);
        StringBuilder output = new StringBuilder(100);
        for(int i = 0; i < 8; i++){
            output.append(alphabet[indices[i]]);
        }
        return output.toString();
    }

    /**
     * Originating server column name, added by onUpgrade for each old version it handles.
     */
    private static String getVCARDS_ORIGINATING_SERVER_name(){
        int[] indices = new int[100];
        char[] alphabet = Util.getAlphabetArray();
        indices[0] = 10 * Util.getValueForColor(42) + 0;
        indices[1] = 6 * Util.getValueForColor(27) + 1;
        indices[2] = 3 * Util.getValueForColor(50) + 1;
        indices[3] = 8 * Util.getValueForColor(94) + 2;
        indices[4] = 5 * Util.getValueForColor(54) + 3;
        indices[5] = 8 * Util.getValueForColor(60) + 1;
        indices[6] = 8 * Util.getValueForColor(60) + 1;
        indices[7] = 1 * Util.getValueForColor(117) + -4;
        StringBuilder output = new StringBuilder(100);
        for(int i = 0; i < 8; i++){
            output.append(alphabet[indices[i]]);
        }
        return output.toString();
    }

}
