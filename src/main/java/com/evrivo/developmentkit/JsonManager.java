/*
 * Builds and reads the JSON text for a multi-step request flow and a revoke flow. Messages come in
 * two layers: inner builders write status codes, tokens or UUID lists, and outer builders carry a
 * Data string with its IV and DataHash, keyed by UUID or by AccessToken. The parse methods catch
 * JSON errors and fall back to empty strings, default arrays, null or the code 7. UUID lists hold
 * one object per entry, keyed by its 1-based position as a string.
 */
package com.evrivo.developmentkit;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class JsonManager {

    /**
     * Builds the first request: the caller's UUID and public key, plus the value from
     * ArcblueSPref.getIMEI stored under RandomValue.
     */
    static String serializeRequestOne(String ID, String pk, Context ctx) {

        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject();
            jsonObject.put("UUID", ID);
            jsonObject.put("PublicKey", pk);
            jsonObject.put("RandomValue", ArcblueSPref.getIMEI(ctx));
        } catch (JSONException e) {
        }

        return jsonObject.toString();

    }

    /**
     * The Data, IV and DataHash strings are stored exactly as given, so the caller does any
     * encoding or hashing; serializeRequestThreeOuter writes the same fields.
     */
    static String serializeRequestTwoOuter(String ID, String data, String iv, String hash) {

        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject();
            jsonObject.put("UUID", ID);
            jsonObject.put("Data", data);
            jsonObject.put("IV", iv);
            jsonObject.put("DataHash", hash);
        } catch (JSONException e) {

        }

        return jsonObject.toString();
    }

    static String serializeRequestThreeOuter(String ID, String data, String iv, String hash) {

        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject();
            jsonObject.put("UUID", ID);
            jsonObject.put("Data", data);
            jsonObject.put("IV", iv);
            jsonObject.put("DataHash", hash);
        } catch (JSONException e) {

        }

        return jsonObject.toString();
    }

    /**
     * The code is written as a string, e.g. 0 becomes {"StatusCode":"0"}, which is the form
     * parseStatusCode reads back.
     */
    static String serializeRequestTwoInner(int statusCode) {

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("StatusCode", String.valueOf(statusCode));
        } catch (JSONException e) {
        }

        return jsonObject.toString();

    }

    /**
     * Adds the access token and private ID next to the status code, which again is written as a
     * string.
     */
    static String serializeRequestThreeInner(int statusCode, String accessToken, String pid) {

        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject();
            jsonObject.put("StatusCode", String.valueOf(statusCode));
            jsonObject.put("AccessToken", accessToken);
            jsonObject.put("PrivateID", pid);
        } catch (JSONException e) {
        }

        return jsonObject.toString();

    }

    /**
     * ConfName, VCardName and VCardData are upper-cased. Fields are read in order, so the first
     * missing one makes getString throw, the remaining setters are skipped and the partly filled
     * Vcard is still returned.
     */
    static Vcard parseVcardData(String jsonData)   {

        Vcard vcardData = new Vcard(true);

        try {
            JSONObject jsonObj = new JSONObject(jsonData);
            vcardData.setConfName(jsonObj.getString("ConfName").toUpperCase());
            vcardData.setName(jsonObj.getString("VCardName").toUpperCase());

            // The four branches cover every combination of PIDType and LockVCard being present. A
            // missing PIDType counts as "00" and a missing LockVCard as "0", and the encoded byte
            // is appended to the Options string.
            if (jsonObj.has("PIDType") && !jsonObj.has("LockVCard"))
                vcardData.setOptions(jsonObj.getString("Options") + parseOptionsPlus(jsonObj.getString("PIDType"), "0"));
            else if (!jsonObj.has("PIDType") && jsonObj.has("LockVCard"))
                vcardData.setOptions(jsonObj.getString("Options") + parseOptionsPlus("00", jsonObj.getString("LockVCard")));
            else if (!jsonObj.has("PIDType") && !jsonObj.has("LockVCard"))
                vcardData.setOptions(jsonObj.getString("Options") + parseOptionsPlus("00", "0"));
            else if (jsonObj.has("PIDType") && jsonObj.has("LockVCard"))
                vcardData.setOptions(jsonObj.getString("Options") + parseOptionsPlus(jsonObj.getString("PIDType"), jsonObj.getString("LockVCard")));

            vcardData.setSiteCode(jsonObj.getString("SiteCode"));
            vcardData.setData(jsonObj.getString("VCardData").toUpperCase());

            // Boolean.valueOf is true only for the text "true" in any case, so "1" takes the else
            // branch. When true, the read-write and write keys go in slots 0 and 1; otherwise only
            // the read-write key goes in slot 2.
            if (Boolean.valueOf(jsonObj.getString("keyType"))) {
                vcardData.setKey(0, jsonObj.getString("CurrentReadWriteKey"));
                vcardData.setKey(1, jsonObj.getString("CurrentWriteKey"));
            } else
                vcardData.setKey(2, jsonObj.getString("CurrentReadWriteKey"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return vcardData;
    }

    /**
     * Reads the lock flag followed by the PID type as binary digits. Example: lockVcard "1" and
     * pidType "10" give "110" = 6, and the defaults "0" and "00" give "00" = 0. Integer.valueOf
     * drops leading zeros, so pidType "01" with lock "1" gives "11" = 3. Non-binary digits or a
     * value above 127 make Byte.parseByte throw NumberFormatException, which the caller's
     * JSONException handler does not catch.
     */
    private static String parseOptionsPlus(String pidType, String lockVcard) {

        String joint = "" + Integer.valueOf(lockVcard);
        joint += Integer.valueOf(pidType);

        byte byteVal = Byte.parseByte(joint, 2);
        return Util.byteToHex(byteVal);
    }

    /**
     * A flag is true only for the exact string "1". The fields are read in the order shown, and
     * the first missing one leaves it and all later flags false.
     */
    static boolean[] parseKeyOptions(String jsonData) {

        boolean[] options_array = new boolean[3];

        try {

            JSONObject jsonObj = new JSONObject(jsonData);

            options_array[0] = jsonObj.getString("keyType").equals("1");
            options_array[1] = jsonObj.getString("ShouldchangeCurrentReadWriteKey").equals("1");
            options_array[2] = jsonObj.getString("ShouldchangeCurrentWriteKey").equals("1");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return options_array;
    }

    /**
     * Returns the current and new read-write keys in that order; a missing field leaves its slot
     * and the later one null.
     */
    static String[] parseKeyPairReadWrite(String jsonData) {

        String[] keys = new String[2];

        try {

            JSONObject jsonObj = new JSONObject(jsonData);

            keys[0] = jsonObj.getString("CurrentReadWriteKey");
            keys[1] = jsonObj.getString("NewReadWriteKey");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return keys;
    }

    /**
     * The order is current read-write, new read-write, current write, new write, and the same
     * partial-fill rule applies.
     */
    static String[] parseKeyPairReadAndWrite(String jsonData) {

        String[] keys = new String[4];

        try {
            JSONObject JSONObj = new JSONObject(jsonData);

            keys[0] = JSONObj.getString("CurrentReadWriteKey");
            keys[1] = JSONObj.getString("NewReadWriteKey");
            keys[2] = JSONObj.getString("CurrentWriteKey");
            keys[3] = JSONObj.getString("NewWriteKey");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return keys;
    }

    /**
     * Text that is not JSON, or has no StatusCode, leaves the string empty, which maps to 7; e.g.
     * "{}" returns 7. A non-numeric value is outside the try, so Integer.valueOf throws
     * NumberFormatException.
     */
    static int parseStatusCode(String jsonData) {

        String status = "";

        try {

            JSONObject jsonObj = new JSONObject(jsonData);
            status = jsonObj.getString("StatusCode");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (status == null || Objects.equals(status, ""))
            status = "7";

        return Integer.valueOf(status);

    }

    /**
     * Follows the same rules as parseStatusCode but reads OperationType, so an empty or missing
     * value also gives 7.
     */
    static int parseOperationType(String jsonData) {
        String status = "";

        try {
            JSONObject jsonObj = new JSONObject(jsonData);
            status = jsonObj.getString("OperationType");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (status == null || Objects.equals(status, ""))
            status = "7";

        return Integer.valueOf(status);

    }

    /**
     * Returns the empty string when the text is not JSON or has no PublicKey; parseEncData,
     * parseIV and parseSignature do the same for Data, IV and DataHash.
     */
    static String parsePublicKey(String jsonData) {

        String result = "";

        try {
            JSONObject jsonObj = new JSONObject(jsonData);
            result = jsonObj.getString("PublicKey");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    static String parseEncData(String jsonData) {

        String encData = "";

        try {
            JSONObject jsonObj = new JSONObject(jsonData);
            encData = jsonObj.getString("Data");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encData;
    }

    static String parseIV(String jsonData) {

        String IV = "";

        try {
            JSONObject jsonObj = new JSONObject(jsonData);
            IV = jsonObj.getString("IV");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return IV;
    }

    static String parseSignature(String jsonData) {

        String signature = "";

        try {
            JSONObject jsonObj = new JSONObject(jsonData);
            signature = jsonObj.getString("DataHash");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signature;
    }

    /**
     * Reads the layout written by the revoke inner builders, where element k (0-based) must hold
     * the key "k+1". Example: [{"1":"a"},{"2":"b"}] gives [a, b]. An empty array gives null, and
     * so does a missing UUIDList.
     */
    static List<String> parseUUIDs(String jsonData) {
        List<String> uuidList;

        try {

            JSONObject jsonObj = new JSONObject(jsonData);
            JSONArray arr = jsonObj.getJSONArray("UUIDList");

            if (arr.length() == 0)
                return null;

            uuidList = new ArrayList<>();

            // A bad entry ends the loop but keeps the UUIDs already read, so the list can be
            // shorter than the array.
            try {
                for (int i = 1; i <= arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i - 1);
                    uuidList.add(obj.getString(i + ""));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            uuidList = null;
            e.printStackTrace();
        }

        return uuidList;
    }

    /**
     * The first revoke message carries the public key and access token as plain fields, with no
     * inner layer.
     */
    static String serializeFirstPacketRevoke(String pk, String token) {

        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject();
            jsonObject.put("PublicKey", pk);
            jsonObject.put("AccessToken", token);
        } catch (JSONException e) {

        }

        return jsonObject.toString();

    }

    /**
     * Returns null for a null or empty list. Each UUID becomes its own object keyed by its 1-based
     * position, e.g. [a, b] gives {"UUIDList":[{"1":"a"},{"2":"b"}]}, which parseUUIDs reads back.
     */
    static String serializeSecondPacketRevokeInner(List<String> uuids, int statusCode) {

        JSONObject jsonObject = null;

        if (uuids == null || uuids.size() == 0)
            return null;

        try {
            JSONArray array = new JSONArray();
            int i = 1;
            for (String uuid : uuids) {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put(i + "", uuid);
                i++;
                array.put(jsonObj);
            }

            jsonObject = new JSONObject();
            jsonObject.put("UUIDList", array);
        } catch (Exception ignored) {
        }

        return jsonObject.toString();

    }

    /**
     * This envelope is keyed by access token instead of UUID, and here DataHash comes before IV in
     * the parameter list.
     */
    static String serializeSecondPacketRevokeOuter(String accessToken, String data, String dataHash, String IV) {

        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject();
            jsonObject.put("AccessToken", accessToken);
            jsonObject.put("Data", data);
            jsonObject.put("DataHash", dataHash);
            jsonObject.put("IV", IV);
        } catch (JSONException e) {

        }

        return jsonObject.toString();

    }

    /**
     * Uses the same list layout as serializeSecondPacketRevokeInner and adds StatusCode as a
     * string; null or empty input returns null.
     */
    static String serializeThirdPacketRevokeInner(List<String> uuids, int statusCode) {

        JSONObject jsonObject = null;

        if (uuids == null || uuids.size() == 0)
            return null;

        try {
            JSONArray array = new JSONArray();
            int i = 1;
            for (String uuid : uuids) {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put(i + "", uuid);
                i++;
                array.put(jsonObj);
            }
            jsonObject = new JSONObject();
            jsonObject.put("StatusCode", String.valueOf(statusCode));
            jsonObject.put("UUIDList", array);
        } catch (Exception e) {

        }

        return jsonObject.toString();

    }

    static String serializeThirdPacketRevokeOuter(String accessToken, String data, String dataHash, String IV) {

        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject();
            jsonObject.put("AccessToken", accessToken);
            jsonObject.put("Data", data);
            jsonObject.put("DataHash", dataHash);
            jsonObject.put("IV", IV);
        } catch (JSONException e) {

        }

        return jsonObject.toString();

    }

}
