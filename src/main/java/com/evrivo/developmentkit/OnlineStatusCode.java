package com.evrivo.developmentkit;

public final class OnlineStatusCode {

	/**
	 * <p>Operation completed without error.</p>
	 */
	public static final int OK = 0;                            

	/**
	 * <p>Vcard download completed successfully.</p>
	 */
	public static final int VCARD_DOWNLOADED_SUCCESSFULLY = -1;
	
	/**
	 * <p>CSN upgrade completed successfully.</p>
	 */
	public static final int CSN_UPGRADED_SUCCESSFULLY = -2;

	/**
	 * <p>Error in communication or bad JSON packet received from server.</p>
	 */
	public static final int ERR_BAD_JSON = 7;

	/**
	 * <p>UUID mismatch occurred.</p>
	 */
	public static final int ERR_BAD_UUID = 1;

	/**
	 * <p>Link expired.</p>
	 */
	public static final int ERR_LINK_EXPIRED = 2;

	/**
	 * <p>Key mismatch occurred.</p>
	 */
	public static final int ERR_KEY_MISMATCH = 3;

	/**
	 * <p>Corrupt or incorrect data.</p>
	 */
	public static final int ERR_BAD_DATA = 4;

	/**
	 * <p>CSN has already been upgraded.</p>
	 */
	public static final int ERR_CSN_ALREADY_UPGRADED = 5;

	/**
	 * <p>Card type mismatch.</p>
	 */
	public static final int ERR_MISMATCH_CARD_TYPE = 6;

	/**
	 * <p>User has insufficient credits. </p>
	 */
	public static final int ERR_INSUFFICIENT_CREDITS = 8;

	/**
	 * <p>Shared key mismatch occurred.</p>
	 */
	public static final int ERR_SHAREDKEY_MISMATCH = 9;

	/**
	 * <p>Hash mismatch occurred.</p>
	 */
	public static final int ERR_HASH_MISMATCH = 10;
	
	/**
	 * <p>Server-side error occurred</p>
	 */
	public static final int ERR_SERVER_SIDE = 11;
	
	/**
	 * <p>No revoked card found.</p>
	 */
	public static final int ERR_NO_REVOKED_CARD = 12;
	
	/**
	 * <p>Unknown error.</p>
	 */
	public static final int ERR_UNKNOWN = 13;
	
	/**
	 * <p>Domain not allowed for current user.</p>
	 */
	public static final int ERR_DOMAIN_NOT_ALLOWED = 14;
	
	/**
	 * <p>Update failure occurred.</p>
	 */
	public static final int ERR_UPDATE_FAILURE = 15;
	
	/**
	 * <p>Incompatible card.</p>
	 */
	public static final int ERR_INCOMPATIBLE_CARD = 16;
	
	/**
	 * <p>Malformed query.</p>
	 */
	public static final int ERR_INVALID_QUERY_PARAMETERS = 17;

	/**
	 * <p>Site ID does not exist.</p>
	 */
	public static final int ERR_SITEID_NOT_EXIST = 33;

	/**
	 * <p>Invalid access token.</p>
	 */
	public static final int ERR_INVALID_ACCESS_TOKEN = 1;

	/**
	 * <p>Site does not exist in company.</p>
	 */
	public static final int ERR_SITE_NOT_EXIST_IN_COMPANY = 63;
	
	/**
	 * <p>Vcard does not exist in site.</p>
	 */
	public static final int ERR_VCARD_NOT_EXIST_IN_SITE = 62;
	
	/**
	 * <p>Vcard already activated.</p>
	 */
	public static final int ERR_VCARD_ALREADY_ACTIVATED = 98;
	
	/**
	 * <p>Revoke pending.</p>
	 */
	public static final int ERR_PENDING_REVOKE = 99;

}
