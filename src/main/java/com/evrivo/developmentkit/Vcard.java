/*
 * Holds one stored card: identifiers, hex-encoded names, a hex options string whose bits drive
 * display and protocol flags, a data field and two keys. Keys are always held encrypted, and data
 * is too unless the first options byte has bit 0 set. Both go through Crypto ECB calls with a
 * per-card key derived from the device master key plus getId(). Because of that, Id and Options
 * must be in place before data or keys are stored, and must stay unchanged afterwards. Static
 * factories build the special CSN cards from constants that are assembled character by character
 * at class initialisation.
 */
package com.evrivo.developmentkit;

import android.content.ContentValues;
import android.content.Context;

public final class Vcard {
	/*
	 * Fields
	 */
	public static final int TYPE_DEFAULT=0;
	public static final int TYPE_CSN=1;
	public static final int TYPE_CSN_PLUS=2;
	public static final int TYPE_ONLINE=3;

	/**
	 * Starts at 1 and is copied verbatim by the copy constructor; nothing else in this class
	 * changes it apart from setIndex.
	 */
	public int index = 1;
	private int type;
	private int Status;
	private String UUID;
	private String originatingServer;
	/**
	 * Key and data text fields start empty rather than null, so the length checks in the getters
	 * see an empty string until something is stored.
	 */
	private String Id = "";
	private String ConfName = "";
	private String Name = "";
	private String Data = "";
	private String Options = "";
	private String SiteCode = "";
	private String Kru = "";
	private String Kwu = "";
	/**
	 * These caches hold the ASCII form of ConfName and Name once it has been computed; setConfName
	 * and setName reset them to null.
	 */
	private String ConfNameASCII;
	private String NameASCII;
	/**
	 * Stays -1 until setKey stores a key with selector 0, 1 or 2.
	 */
	int key_type = -1;
	
	static final int COOLDOWN_TIME_SAME_DEVICE = 5000;
	static final int COOLDOWN_TIME_OTHER_DEVICE = 2000;
	/*
	 * Default type
	 */
	public Vcard(){
		// The ASCII caches start null so the first getConfNameASCII or getNameASCII call converts
		// from hex.
		type = TYPE_DEFAULT;
		ConfNameASCII=null;
		NameASCII=null;
	}
	
	/**
	 * @param isOnlineCard true to create an online vcard, false for the default type
	 */
	public Vcard(boolean isOnlineCard){
		// Status is set explicitly only for online cards; for the default type it keeps the int
		// default of 0.
		if(isOnlineCard){
			type = TYPE_ONLINE;
			Status = 0;
		}else{
			type = TYPE_DEFAULT;
		}
		ConfNameASCII=null;
		NameASCII=null;
	}
	
	/*
	 * Copy constructor
	 */
	public Vcard(Vcard originalVcard, boolean copyKeys){
		// Calling this() first resets the ASCII caches, so the copy converts its names again on
		// first use rather than sharing the original's cached text.
		this();

		Id = originalVcard.getId();
		ConfName = originalVcard.getConfName();
		Name = originalVcard.getName();
		// Data and keys are copied in stored form (decrypt false), so the copy can read them only
		// because it also copies Id and so derives the same encryption key. When copyKeys is
		// false, Kru and Kwu stay empty.
		Data = originalVcard.getData(false);
		Options = originalVcard.getOptions();
		SiteCode = originalVcard.getSiteCode();
		key_type = originalVcard.key_type;
		index = originalVcard.getIndex();

		type = originalVcard.getType();
		UUID = originalVcard.getUUID();
		Status = originalVcard.getStatus();
		originatingServer = originalVcard.getOriginatingServer();
		
		if(copyKeys){
			Kru = originalVcard.getKru(false);
			Kwu = originalVcard.getKwu(false);
		}
	}
	
	/**
	 * @param type Key type
	 * The constants corresponding to the next are entering
	 * <ul>
	 *     <li>0: Kru</li>
	 *     <li>1: Kwu</li>
	 *     <li>2: Both key</li>
	 * </ul>
	 */
    void setKey(int type, String key) {
        // A null key is ignored entirely, so neither key field nor key_type changes.
        if (key == null){
            return;
        }
        
        setKey(type, key, true);
    }

	private void setKey(int type, String key, boolean encrypt){
        if (encrypt) {
            // The key is encrypted before the selector is checked, so an out-of-range selector
            // still costs an encryption but stores nothing.
            key = Crypto.encryptECB_String(getEncryptionKey(), key);
        }
        
		switch (type) {
			case 1:
				Kwu = key;
				break;
			case 2:
				Kru = key;
				Kwu = key;
				break;
			case 0:
				Kru = key;
				break;
			default:
				// An unknown selector returns here, leaving both keys and key_type untouched.
				return;
		}

		key_type=type;
	}
	
	String getKru() {
        // Null or empty values are returned as they are, without decryption.
        if (Kru != null && Kru.length() != 0) {
            return Crypto.decryptECB_String(getEncryptionKey(), Kru);
        }
        else {
            return Kru;
        }
	}

    /**
     * With decrypt false the stored ciphertext is returned; the copy constructor uses this to move
     * keys without decrypting them.
     */
    String getKru(boolean decrypt) {
        if (decrypt) {
            return getKru();
        }
        else {
            return this.Kru;
        }
    }

	String getKwu() {
        if (Kwu != null && Kwu.length() != 0) {
            return Crypto.decryptECB_String(getEncryptionKey(), Kwu);
        }
        else {
            return Kwu;
        }
	}

    String getKwu(boolean decrypt) {
        if (decrypt) {
            return getKwu();
        }
        else {
            return this.Kwu;
        }
    }
	
	public String getId() {
		return Id;
	}

	public void setId(String id) {
		this.Id = id;
	}

	public String getConfName() {
		return ConfName;
	}

	
	public String getConfNameASCII() {
		if(ConfNameASCII != null)
			return ConfNameASCII;
		else if(ConfName != null && ConfName.length() > 0) {
			// The result is cached only when ConfName is non-empty; an empty name returns "" each
			// time and is never cached.
			ConfNameASCII = UtilASCII.hexToASCII(ConfName);
			return ConfNameASCII;
		}
		else 
			return "";
	}
	
	void setConfName(String confName) {
		// Clearing the cache first keeps getConfNameASCII from returning the text of the previous
		// name.
		ConfNameASCII = null;
		ConfName = confName;
	}

	void setConfName(byte[] confName) {
		// The bytes become a hex string, so ConfName is always stored in hex form.
		setConfName(Util.byteArrayToHexString(confName, false));
	}

	protected String getName() {
		return Name;
	}

	public String getNameASCII() {
		if(NameASCII != null)
			return NameASCII;
		else if(Name != null && Name.length() > 0) {
			NameASCII = UtilASCII.hexToASCII(Name);
			return NameASCII;
		}
		else 
			return "";
	}

	protected void setName(String name) {
		NameASCII = null;
		Name = name;
	}

	protected String getData() {
        if (Data != null && Data.length() != 0) {
            // When bit 0 of the first options byte is set, Data was stored unencrypted by setData
            // and is returned as is. If Options changes between setData and getData, the stored
            // value is read the wrong way.
            if (canDisplayVcardData()) {
                return Data;
            }
            else {
                return Crypto.decryptECB_String(getEncryptionKey(), Data);
            }
        }
        else {
            return Data;
        }
	}
	
	private String getData(boolean decrypt) {
        if (decrypt) {
            return getData();
        }
        else {
            return this.Data;
        }
	}
	
	/**
	 * Gets the data without its first 4 hex characters, which hold its length in bytes,
	 * and only as many bytes as that length gives.
	 */
	public String getDataBytesOnly() {
		String data = getData();
		// Data of four characters or fewer has no room for content after the length prefix, so ""
		// is returned.
		if(data != null && data.length() > 4) {
			try {
				int length = Util.hexStringToInt(data.substring(0,4));
				// For example, data "0003AABBCCDD" with a prefix that parses as 3 returns
				// substring(4, 10), which is "AABBCC". Any bytes after that length are dropped.
				return data.substring(4,4 +length*2);
			} 
			catch (Exception e) {
				e.printStackTrace();
				// A prefix that fails to parse, or a length that reaches past the end of the
				// string, ends up here and returns "0000".
				return "0000";
			}
		}
		else
			return "";
	}

	byte[] getData_array() {
		String data = getData();

		if (data != null && data.length() > 0) {
			return Util.hexStringToByteArray(data);
		} else {
			// Missing data yields 16 zero bytes rather than null.
			return new byte[16];
		}
	}
	
	void setData(String data){
		// Data is ignored while Options is null or empty, because whether to encrypt depends on
		// the first options byte. Callers must therefore set Options first.
		if(Options == null || Options.length() == 0)
			return;

        if(!canDisplayVcardData()) {
            data = Crypto.encryptECB_String(getEncryptionKey(), data);
        }

        this.Data = data;
	}
	
	String getOptions() {
		return Options;
	}
	
	private byte getOptionsPlus() {
		byte optPlus=0;
		
		// Only options strings longer than three characters have a second byte. For example,
		// "05A1" gives "A1", which is 161, stored in a byte as -95. Shorter strings give 0, so
		// every flag read from it is false.
		if(Options.length() > 3) 
			optPlus = (byte)Integer.parseInt(this.Options.substring(2,4), 16);
		
		return optPlus;
	}
	
	private byte getOption_byte() {
		byte optByte = 0;
		
		try {
			optByte = (byte)Integer.parseInt(this.Options.substring(0,2), 16);
		} catch (Exception e) {
			// An options string too short or not valid hex gives 0, so every display flag read
			// from it is false, and isPidBCDEncoded is true.
			optByte = 0;
		}
		
		return optByte;
	}

	void setOptions(String options){
		this.Options = options;
	}

	public String getSiteCode() {
		return SiteCode;
	}

	void setSiteCode(String siteCode) {
		this.SiteCode = siteCode;
	}

	public int getType() {
		return type;
	}
	
	public boolean isCSN() { return (type==TYPE_CSN); }
	
	public boolean isCSNplus() { return (type==TYPE_CSN_PLUS); }
	
	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * Bit 0 of the first options byte also decides whether setData and getData encrypt Data.
	 */
	public boolean canDisplayVcardData() {
		return Util.getBitLogic(getOption_byte(), 0);
	}
	
	public boolean isProtocol3i() {
		return Util.getBitLogic(getOptionsPlus(), 0);
	}
	
	public boolean isScreenUnlockRequiredToAuth() {
		return Util.getBitLogic(getOptionsPlus(), 1);
	}
	
	public boolean isVcardNotDeletable() {
		return Util.getBitLogic(getOptionsPlus(), 2);
	}

	public boolean canDisplaySiteCode() {
		return Util.getBitLogic(getOption_byte(), 1);
	}

	public boolean canDisplayConfName() {
		return Util.getBitLogic(getOption_byte(), 2);
	}

	public boolean canDisplayButtonLeft1() {
		return Util.getBitLogic(getOption_byte(), 3);
	}

	/**
	 * Unlike the other flags, this one is the negation of its bit, so an options byte of 0 means
	 * BCD encoded.
	 */
	public boolean isPidBCDEncoded() {
		return !Util.getBitLogic(getOption_byte(), 7);
	}

	public boolean canDisplayButtonLeft2() {
		return Util.getBitLogic(getOption_byte(), 5);
	}
	
	public boolean canDisplayButtonRight1() {
		return Util.getBitLogic(getOption_byte(), 4);
	}
	
	public boolean canDisplayButtonRight2() {
		return Util.getBitLogic(getOption_byte(), 6);
	}
	
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
	
	/** 
	 * @return the encryption key, derived from the master key and the vcard id.
	 */
	private String getEncryptionKey() {		
		// A new reconstructor is built on every call, so each encrypted read or write of data or
		// keys rebuilds the master key from ArcBlue.instance.ctx.
		MasterReconstructor masterClass = new MasterReconstructor(ArcBlue.instance.ctx);
		// The key is cloned before masterClass.flush() so the hex conversion below works on this
		// copy rather than the reconstructor's own array.
		byte[] firstMasterKey = masterClass.getKey(false).clone();
		masterClass.flush();
		String masterKey = Util.byteArrayToHexString(firstMasterKey, false);
		
		// The hex master key is concatenated with the Id before hashing, so cards with different
		// Ids get different keys. Changing the Id after storing data or keys means they decrypt
		// under the wrong key.
		return Crypto.encryptSHA256_16(masterKey + getId());
	}

	/**
	 * @return everything except master keys
	 */
	String vcardToString() {
		// Data and keys are concatenated in decrypted form. Type and status are appended as
		// decimal ints, and a null UUID appears as "null" by Java string concatenation.
		return getId() + getConfName() + getName() + getData() + getOptions() + getSiteCode() + getKru() + getKwu() + getType() + getStatus() + getUUID();
	}

    static Vcard createCSNvCard(Context context, boolean plain) {
        Vcard card = new Vcard();
        card.setName(CSN_NAME);
        card.setConfName(CSN_CONF);
        card.setSiteCode(CSN_SITECODE);
        // Options are set before setData below, because setData discards data while Options is
        // empty.
        card.setOptions(CSN_OPT);

        // Kwu is 16 fresh random bytes, so every CSN card gets a different write key.
        byte[] kwu = Util.randomByte(16);
        String kwuStr = Util.byteArrayToHexString(kwu, false);

        // Kru holds the hex of the value returned by CsnReadReconstructor.
        byte[] CSN = new CsnReadReconstructor().getKey(context);
        String CSN_hex = Util.byteArrayToHexString(CSN, false);

        String imei = Crypto.getCSNsalt() + Hardware.getIMEIstring(context);
        // In the non-plain case, two random characters are appended to the salted IMEI, so the
        // checksum differs on every call.
        if (!plain) {
            imei = imei + Util.randomString(2);
        }

        byte[] checksum = Crypto.encryptHASH(CSN_hex, imei);
        // Only the first 4 hash bytes are kept, which gives 8 hex characters after CSN_LEN in
        // Data.
        checksum = Util.subArray(checksum, 0, 4);

        String checksum_str = Util.byteArrayToHexString(checksum, false);

        // Id is never set here, so Data and both keys are encrypted under the key derived with the
        // Id this constructor leaves in place.
        card.setData(CSN_LEN + checksum_str);
        // Both keys are held encrypted, as in every other card. Key types 0 and 1 select Kru and
        // Kwu respectively.
        card.setKey(Vcard.TYPE_DEFAULT, CSN_hex);
        card.setKey(Vcard.TYPE_CSN, kwuStr);

        card.setType(Vcard.TYPE_CSN);
        return card;
    }

    static Vcard createCSNplusVcard(Context context) {
        // The plus card is built in plain mode, so its checksum is reproducible; only options and
        // type are then replaced.
        Vcard card = Vcard.createCSNvCard(context, true);
        card.setOptions(CSN_OPT_PLUS);
        card.setType(Vcard.TYPE_CSN_PLUS);
        return card;
    }
	
	/* ****************************** RANDOM *********************************/
	protected static ContentValues random() {
		// Every column gets a random string of a fixed length, regardless of the column's meaning.
		ContentValues values = new ContentValues();
		
		values.put(DB.VCARDS_CONF_NAME, Util.randomString(14));
		values.put(DB.VCARDS_NAME, Util.randomString(14));
		values.put(DB.VCARDS_DATA, Util.randomString(48));
		values.put(DB.VCARDS_OPTN, Util.randomString(1));
		values.put(DB.VCARDS_SITE_CODE, Util.randomString(2));
		values.put(DB.VCARDS_STATUS, Util.randomString(1));
		values.put(DB.VCARDS_UUID, Util.randomString(16));
		values.put(DB.VCARDS_ORIGINATING_SERVER, Util.randomString(16));
		values.put(DB.VCARDS_KRU, Util.randomString(16));
		values.put(DB.VCARDS_KWU, Util.randomString(16));
		values.put(DB.VCARDS_TYPE, Util.randomString(1));
		
		return values;
	}
	
	void flush() {
		// Each non-empty text field is handed to Util.randomFiller. Options, UUID,
		// originatingServer and the ASCII caches are not passed.
		if(Id != null && Id.length() > 0) Util.randomFiller(Id);
		if(ConfName != null && ConfName.length() > 0) Util.randomFiller(ConfName);
		if(Name != null && Name.length() > 0) Util.randomFiller(Name);
		if(Data != null && Data.length() > 0) Util.randomFiller(Data);
		if(SiteCode != null && SiteCode.length() > 0) Util.randomFiller(SiteCode);
		if(Kru != null && Kru.length() > 0) Util.randomFiller(Kru);
		if(Kwu != null && Kwu.length() > 0) Util.randomFiller(Kwu);
	}

    /************************* SPECIAL CSN ************************/
	final static String CSN_SITECODE = getCSN_SITECODE_name();
    private final static String CSN_NAME = getCSN_NAME_name().toUpperCase();
    private final static String CSN_CONF = getCSN_CONF_name().toUpperCase();
    /**
     * Upper-casing both this constant and the incoming name in isCSNfromRaw makes the comparison
     * case-insensitive.
     */
    private final static String CSN_CONF_ASCII = UtilASCII.hexToASCII(Vcard.CSN_CONF).toUpperCase();
    private final static String CSN_OPT = getCSN_OPT_name();
    private final static String CSN_OPT_PLUS = getCSN_OPT_PLUS_name();
    private final static String CSN_LEN = getCSN_LEN_name();

    private static String getCSN_NAME_name() {
        // Each builder fills an index array from Util.getValueForColor arithmetic and looks every
        // index up in Util.getAlphabetArray. Only the first index entries of the 100-slot array
        // are used.
        int charArray[] = new int[100];
        int index = 0;
        char[] alphabet = Util.getAlphabetArray();

        charArray[index++] = 15 * Util.getValueForColor(51) + 3;
        charArray[index++] = 15 * Util.getValueForColor(135) + 1;
        charArray[index++] = 15 * Util.getValueForColor(51) + 3;
        charArray[index++] = 15 * Util.getValueForColor(17) + 2;
        charArray[index++] = 16 * Util.getValueForColor(55) + 0;
        charArray[index++] = 16 * Util.getValueForColor(72) + 3;
        charArray[index++] = 16 * Util.getValueForColor(55) + 0;
        charArray[index++] = 15 * Util.getValueForColor(17) + 2;
        charArray[index++] = 15 * Util.getValueForColor(70) + 0;
        charArray[index++] = 14 * Util.getValueForColor(15) + 2;
        charArray[index++] = 15 * Util.getValueForColor(17) + 2;
        charArray[index++] = 7 * Util.getValueForColor(100) + 1;
        charArray[index++] = 16 * Util.getValueForColor(55) + 0;
        charArray[index++] = 8 * Util.getValueForColor(26) - 1;
        charArray[index++] = 16 * Util.getValueForColor(55) + 0;
        charArray[index++] = 15 * Util.getValueForColor(70) + 0;
        charArray[index++] = 16 * Util.getValueForColor(55) + 0;
        charArray[index++] = 16 * Util.getValueForColor(72) + 3;
        charArray[index++] = 16 * Util.getValueForColor(55) + 0;
        charArray[index++] = 7 * Util.getValueForColor(100);
        charArray[index++] = 16 * Util.getValueForColor(55) + 0;
        charArray[index++] = 15 * Util.getValueForColor(51) + 3;
        charArray[index++] = 15 * Util.getValueForColor(70) + 0;
        charArray[index++] = 14 * Util.getValueForColor(15) + 2;
        charArray[index++] = 15 * Util.getValueForColor(17) + 2;
        charArray[index++] = 16 * Util.getValueForColor(72) + 3;
        charArray[index++] = 15 * Util.getValueForColor(17) + 2;
        charArray[index++] = 15 * Util.getValueForColor(17) + 2;


        // Characters are appended in the order the indices were written.
        StringBuilder stringBuilder = new StringBuilder(100);
        for (int i = 0; i < index; ++i) {
            stringBuilder = stringBuilder.append(alphabet[charArray[i]]);
        }

        return stringBuilder.toString();
    }
    
    private static String getCSN_CONF_name() {
        int charArray[] = new int[100];
        int index = 0;
        char[] alphabet = Util.getAlphabetArray();
      
        charArray[index++] = 15 * Util.getValueForColor(17) + 2;
        charArray[index++] = 15 * Util.getValueForColor(135) + 1;
        charArray[index++] = 16 * Util.getValueForColor(55) + 0;
        charArray[index++] = 8 * Util.getValueForColor(26) - 1;
        charArray[index++] = 16 * Util.getValueForColor(55) + 0;
        charArray[index++] = 7 * Util.getValueForColor(140) + 2;
        charArray[index++] = 16 * Util.getValueForColor(55) + 0;
        charArray[index++] = 16 * Util.getValueForColor(55) + 0;
        charArray[index++] = 15 * Util.getValueForColor(70) + 0;
        charArray[index++] = 14 * Util.getValueForColor(15) + 2;
        charArray[index++] = 15 * Util.getValueForColor(17) + 2;
        charArray[index++] = 7 * Util.getValueForColor(100) + 1;
        charArray[index++] = 16 * Util.getValueForColor(55) + 0;
        charArray[index++] = 8 * Util.getValueForColor(26) - 1;
        charArray[index++] = 16 * Util.getValueForColor(55) + 0;
        charArray[index++] = 15 * Util.getValueForColor(70) + 0;
        charArray[index++] = 16 * Util.getValueForColor(55) + 0;
        charArray[index++] = 16 * Util.getValueForColor(72) + 3;
        charArray[index++] = 16 * Util.getValueForColor(55) + 0;
        charArray[index++] = 7 * Util.getValueForColor(100);
        charArray[index++] = 16 * Util.getValueForColor(55) + 0;
        charArray[index++] = 15 * Util.getValueForColor(51) + 3;
        charArray[index++] = 15 * Util.getValueForColor(70) + 0;
        charArray[index++] = 14 * Util.getValueForColor(15) + 2;
        charArray[index++] = 15 * Util.getValueForColor(17) + 2;
        charArray[index++] = 16 * Util.getValueForColor(72) + 3;
        charArray[index++] = 15 * Util.getValueForColor(17) + 2;
        charArray[index++] = 15 * Util.getValueForColor(17) + 2;
        
        StringBuilder stringBuilder = new StringBuilder(100);
        
        for (int i = 0; i < index; ++i) {
        	stringBuilder = stringBuilder.append(alphabet[charArray[i]]);
        }

        return stringBuilder.toString();
    }
    
    private static String getCSN_SITECODE_name() {
        int arrayChar[] = new int[100];
        int index = 0;
        char[] alphabet = Util.getAlphabetArray();

        // Same scheme as above, with four characters produced.
        arrayChar[index++] = 15 * Util.getValueForColor(51) + 3;
        arrayChar[index++] = 14 * Util.getValueForColor(35) + 3;
        arrayChar[index++] = 1 * Util.getValueForColor(33) - 3;
        arrayChar[index++] = 1 * Util.getValueForColor(36) - 2;

        StringBuilder stringBuilder = new StringBuilder(100);
        for (int i = 0; i < index; ++i) {
            stringBuilder = stringBuilder.append(alphabet[arrayChar[i]]);
        }
        return stringBuilder.toString();
    }
    
    private static String getCSN_OPT_name() {
        int arrayChar[] = new int[100];
        int index = 0;
        char[] alphabet = Util.getAlphabetArray();

        arrayChar[index++] = 14 * Util.getValueForColor(15) + 2;
        arrayChar[index++] = 14 * Util.getValueForColor(35) + 3;

        StringBuilder stringBuilder = new StringBuilder(100);
        for (int i = 0; i < index; ++i) {
            stringBuilder = stringBuilder.append(alphabet[arrayChar[i]]);
        }

        return stringBuilder.toString();
    }

    private static String getCSN_OPT_PLUS_name() {
        int charArray[] = new int[100];
        int index = 0;
        char[] charDict = Util.getAlphabetArray();

        charArray[index++] = 16 * Util.getValueForColor(72) + 2;
        charArray[index++] = 14 * Util.getValueForColor(35) + 3;

        StringBuilder stringBuilder = new StringBuilder(100);
        for (int i = 0; i < index; ++i) {
            stringBuilder = stringBuilder.append(charDict[charArray[i]]);
        }
        return stringBuilder.toString();
    }
    
    private static String getCSN_LEN_name() {
        int charArray[] = new int[100];
        int index = 0;
        char[] alphabet = Util.getAlphabetArray();

        charArray[index++] = 14 * Util.getValueForColor(15) + 2;
        charArray[index++] = 14 * Util.getValueForColor(15) + 2;
        charArray[index++] = 14 * Util.getValueForColor(15) + 2;
        charArray[index++] = 15 * Util.getValueForColor(17) + 2;

        StringBuilder stringBuilder = new StringBuilder(100);
        for (int i = 0; i < index; ++i) {
            stringBuilder = stringBuilder.append(alphabet[charArray[i]]);
        }
        return stringBuilder.toString();
    }
    
    static boolean isCSNfromRaw(byte[] data) {
        String conf = rawToConfName(data);
        // The first 14 raw bytes are treated as the conference name, then converted from hex to
        // ASCII and compared case-insensitively with the CSN conference name.
        return UtilASCII.hexToASCII(conf).toUpperCase().equals(CSN_CONF_ASCII);
    }
    
    private static String rawToConfName(byte[] data){
        // Util.subArray takes 14 bytes from offset 0, matching the 14-character name length used
        // in random().
        return Util.byteArrayToHexString(Util.subArray(data, 0, 14), false);
    }

	public int getStatus() {
		return Status;
	}

	public void setStatus(int status) {
		Status = status;
	}
	
	public String getUUID() {
		return UUID;
	}

	void setUUID(String uUID) {
		UUID = uUID;
	}

	public String getOriginatingServer() {
		return originatingServer;
	}

	public void setOriginatingServer(String originatingServer) {
		this.originatingServer = originatingServer;
	}
}
