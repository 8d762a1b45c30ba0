package com.evrivo.developmentkit;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class Util {
    // *************** Functional utility functions *************************************************
    /**
     * Generate a random byte ranged from 00 to FF (No 00 and FF)
     * @return a random byte
     */
    static byte randomByte() {
        // Every path ends in 15..127, except a draw of 128, which ends as -113 (0x8F); 0x00 and
        // 0xFF never come out. For example, a draw of 200 becomes 215, then byte -41, then 41.
        int num = (byte) (15 + (new SecureRandom().nextInt(242)));
        if (num < 0)
            num += 256;//-1 (255) ~ -128(128)
        num = (byte) Math.abs((byte) num);//avoid negatives
        if (num < 15)
            num += 15;
        return (byte) num;
    }

    /**
     * Generates an array of random bytes, started with 15 (F) to no FF
     * @param numberOfBytes - length of the expected ArrayList
     * @return an array of random bytes.
     */
    static byte[] randomByte(int numberOfBytes) {
        // Zero or negative lengths give null, not an empty array.
        if (numberOfBytes <= 0)
            return null;
        byte[] array = new byte[numberOfBytes];
        for (int i = 0; i < numberOfBytes; i++) {
            array[i] = randomByte();
        }
        return array;
    }

    /**
     * Generate a random string on Hex format with length equal to numberOfBytes.
     * @param numberOfBytes The number of bytes (characters) you want this string to be
     * @return a String in the hexadecimal format, that is a Random String
     */
    static String randomString(int numberOfBytes) {
        // Each byte adds two hex characters, so n gives 2n characters, which decode back to n
        // bytes.
        String string = "";
        for (int i = 0; i < numberOfBytes; i++) {
            string += byteToHex(randomByte());
        }
        return string;
    }

    /**
     * Fills a copy of the string with random characters.
     *
     * @param s string whose length is used
     * @return always null
     */
    public static String randomFiller(String s) {
        if (s == null || s.length() == 0)
            return null;

        StringBuilder sb = new StringBuilder(s);
        for (int i = 0; i < s.length(); i++) {
            sb.setCharAt(i, (char) randomByte());
        }
        return null;
    }

    /**
     * Overwrites every byte of the array in place with random bytes.
     * @param a byte array to be filled
     * @return always null
     */
    public static byte[] randomFiller(byte[] a) {
        if (a == null || a.length <= 0)
            return null;

        for (int i = 0; i < a.length; i++) {
            a[i] = randomByte();
        }
        return null;
    }

    /**Returns the hexadecimal value of the decimal number as a String
     * @param value decimal number to be converted
     * @return 'value' in the hexadecimal format
     */
    public static String byteToHex(byte value) {
        StringBuilder s = new StringBuilder();
        // Integer.toHexString sign-extends negative bytes to eight digits, so only the last two
        // are kept. For example, -113 gives "ffffff8f", which becomes "8F", and 10 gives "a",
        // which becomes "0A".
        s.append(Integer.toHexString(value));
        if (s.length() < 2)
            s.insert(0, '0');

        //Truncate string because of 'ffxx' issue.
        if (value < 0) {
            return s.toString().substring(6, 8).toUpperCase(Locale.getDefault());
        }
        return s.toString().toUpperCase(Locale.getDefault());
    }

    /**
     * Returns the string converted into byte[]
     * @param hexString string to be converted
     * @return converted array of bytes
     */
    public static byte[] hexStringToByteArray(String hexString) {
        if (hexString == null || hexString.length() == 0)
            return null;
        // support string with space
        hexString = hexString.replace(" ", "");
        int len = hexString.length();
        // An odd trailing character is dropped: "ABC" gives one byte, 0xAB.
        if (len % 2 != 0)// Odd number
            len -= 1;
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Returns the string converted into int
     *
     * @param hexStringToConvert string to be converted
     * @return converted int
     */
    static int hexStringToInt(String hexStringToConvert) {
        // Null, empty, non-hex or out-of-range input all give 0, the same as for "0". For example,
        // "80000000" overflows int and returns 0.
        try {
            return Integer.parseInt(hexStringToConvert, 16);
        } catch (Exception exception) {
        }
        return 0;
    }

    /**
     * Converts a long to a 10 bytes long array: the 8 bytes of the long followed by two zero bytes.
     * Advice: If using this output for encryption steps (ECB, CBC), use padTo16 or padRandomTo16 functions first.
     * @param number long to be converted to array of bytes
     * @return long in a array of bytes
     */
    public static byte[] longToBytesArray(long number) {
        // Big-endian: 1 gives 00 00 00 00 00 00 00 01 00 00.
        ByteBuffer buffer = ByteBuffer.allocate(10);
        buffer.putLong(number);
        return buffer.array();
    }

    /**
     * Returns the string separated by the delimiter
     * @param baseArray byte array to be converted
     * @param useDelimiter true if will be used spaced bytes
     * @return string separated token
     */
    public static String byteArrayToHexString(byte[] baseArray, boolean useDelimiter) {
        String baseString = "";
        for (byte bytes : baseArray) {
            // With the delimiter, a space also follows the last byte: {0x0A, 0xFF} gives "0A FF ".
            if (useDelimiter)
                baseString += byteToHex(bytes) + " ";
            else
                baseString += byteToHex(bytes);
        }
        return baseString;
    }

    /**
     * Validate two arrays of bytes
     * @param bArray1 array of bytes one
     * @param bArray2 array of bytes two
     * @return true if arrays are the same
     */
    static boolean compareByteArrays(byte[] bArray1, byte[] bArray2) {
        boolean flag = false;
        // Two nulls compare as unequal here, unlike compareByteArray, which returns true for two
        // nulls.
        if (bArray1 != null && bArray2 != null && bArray1.length == bArray2.length) {
            for (int i = 0; i < bArray2.length; i++) {
                if (bArray2[i] != bArray1[i]) {
                    return false;
                }
            }
            flag = true;
        }
        return flag;
    }

    /**Extracts a sequence of bits from a short value
     * @param value number to get bits from
     * @param bitToStart starting bit to slice
     * @param size total number of bits to extract
     * @return byte containing the padded extracted bits
     */
    static byte getBits(short value, int bitToStart, int size) {
        // setBit ignores bits above 7, so at most the 8 low bits of the mask can be set. For
        // example, 0x0ABC with start 4 and size 4 gives 0x0B.
        if (bitToStart > 31 || bitToStart < 0 || size > 31 || size < 0) {
            return 0;
        }

        byte mask = 0;
        for (int i = 0; i < size; i ++) {
            mask = setBit(mask, i);
        }

        return (byte) ((value >> bitToStart) & mask);
    }

    // ******** Memory manipulation utility functions ********************************************

    /**
     * Concatenates two arrays of bytes in this way:
     * byte[] x = [AA CC DD EE];
     * byte[] y = [11 22 BB FF];
     * result = x + y = [AA CC DD EE 11 22 BB FF]
     * @param bytes1 first array of bytes
     * @param bytes2 second array of bytes, will be merged to the first.
     * @return joined bytes
     */
    public static byte[] concateArray(byte[] bytes1, byte[] bytes2) {
        // Both inputs are copied, not changed, and neither may be null.
        byte[] bytes = Arrays.copyOf(bytes1, bytes1.length + bytes2.length);
        System.arraycopy(bytes2, 0, bytes, bytes1.length, bytes2.length);
        return bytes;
    }

    /**
     * Concatenates three byte arrays together
     * @param header value to be added to merged array
     * @param data value to be added to merged array
     * @param footer value to be added to merged array
     * @return the array of bytes in this
     */
    public static byte[] concateArray(byte[] header, byte[] data, byte[] footer) {
        return concateArray(concateArray(header, data), footer);
    }

    /** Returns a subset array from an existing one
     * @param source an array of bytes source
     * @param offset value to figure out the start position
     * @param length value to fill the new array with
     * @return subset array
     */
    public static byte[] subArray(byte[] source, int offset, int length) {
        // Indexes are not checked: offset + length past the end of source throws
        // ArrayIndexOutOfBoundsException.
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++)
            result[i] = source[offset + i];

        return result;
    }

    /**
     * Applies XOR to bytes on each position of both arrays.
     * array3 = array1 ^ array2
     * array3[0] = array1[0] ^ array2[0]
     * @param array1 operator one
     * @param array2 operator two
     * @return array of bytes with materials from one and two
     */
    static byte[] xor(byte[] array1, byte[] array2) {
        // A length mismatch gives null; a null array throws.
        if (array1.length != array2.length)
            return null;

        byte[] array3 = new byte[array1.length];

        for (int i = 0; i < array1.length; i++) {
            array3[i] = (byte) (array1[i] ^ array2[i]);
        }

        return array3;
    }

    /**Add necessary padding for that length of byte[] be a multiple of 16 in length.
     * @param bytes bytes[] to be padded if necessary
     * @return bytes
     */
    static byte[] padTo16(byte[] bytes) {
        if (bytes == null)
            return null;
        int remainder = bytes.length % 16;
        byte[] padding = null;
        // Empty arrays and exact multiples of 16 come back as the same instance. Otherwise zeros
        // are appended: 20 bytes become 32.
        if ((remainder != 0) && (16 - remainder != 0)) {
            padding = new byte[16 - remainder];
            bytes = concateArray(bytes, padding);
        }
        return bytes;
    }

    /**Returns array with added padding for that length of byte[] be a multiple of 16 in length.
     * @param bytes bytes[] to be padded if necessary
     * @return bytes
     */
    static byte[] padRandomTo16(byte[] bytes) {
        if (bytes == null)
            return null;
        int remainder = bytes.length % 16;
        byte[] padding = null;
        if ((remainder != 0) && (16 - remainder != 0)) {
            // randomString(n) yields 2n hex characters, which decode to n bytes. For example, 5
            // bytes get 11 random bytes appended, none of them 0x00 or 0xFF.
            padding = hexStringToByteArray(randomString(16 - remainder));
            bytes = concateArray(bytes, padding);
        }
        return bytes;
    }

    /**
     * Transforms a Base10 number into base 16
     * @param numberToConvert string containing digits in base 10
     * @return digits in base 16
     */
    static String toHexBase(String numberToConvert) {
        if (numberToConvert == null || numberToConvert.length() == 0) {
            return null;
        }
        char[] nums = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        int base = nums.length;
        StringBuilder result = new StringBuilder("");
        // Input must be a non-negative decimal long. "255" gives "FF", and "0" gives "0" because
        // the loop body runs once.
        Long num = Long.valueOf(numberToConvert);
        do {
            result.insert(0, nums[(int) (num % base)]);
            num /= base;
        } while (num > 0);
        return result.toString();
    }

    // ******** Global use utility functions ********************************************************
    /**Returns the average of all current values in the array
     * @param array array of values to be add
     * @return arithmetic mean
     */
    public static float getArithmeticMean(float[] array) {
        double sum = 0;
        for (float f : array)
            sum += f;
        // The cast applies to sum before dividing. An empty array gives 0/0, which is NaN.
        return (float) sum / array.length;
    }

    /**
     * Get the average value contained in the array of values
     * @param a array containing list of values
     * @return the average value contained in the array
     */
    static byte getArithmeticMean(byte[] a) {
        if (a == null || a.length == 0)
            return 0;

        long mean = 0;
        for(byte b : a) {
            mean += b;
        }
        // Summing in a long avoids overflow, and division truncates toward zero: {1, 2} gives 1
        // and {-1, -2} gives -1.
        mean = mean / a.length;
        return (byte) mean;
    }

    /**
     * Get the average value contained in the array of values
     * @param a array containing list of values
     * @return the arithmetic mean value contained in the array
     */
    static int getArithmeticMean(int[] a) {
        if (a == null || a.length == 0)
            return 0;

        long mean = 0;
        for(int i : a) {
            mean += i;
        }
        // Summing in a long means {MAX_VALUE, MAX_VALUE} still gives MAX_VALUE.
        mean = mean / a.length;
        return (int) mean;
    }

    /**
     * Returns the alphabet from Unicode table plus others necessary chars.
     * @return The alphabet
     */
    public static char[] getAlphabetArray() {
        char[] alphabetMap = new char[100];
        int pos = 0;

        //Uppercase letters: A-Z
        for (char i = 'A'; i < 'Z' + 1; i++)
            alphabetMap[pos++] = i;

        //Lowercase letters: a-z
        for (char i = 'a'; i < 'z' + 1; i++)
            alphabetMap[pos++] = i;

        //Dot, space and parentheses
        alphabetMap[pos++] = '.';
        alphabetMap[pos++] = ' ';
        alphabetMap[pos++] = '(';
        alphabetMap[pos++] = ')';
        alphabetMap[pos++] = ',';
        alphabetMap[pos++] = '?';

        //Number: 0~9
        for (char i = '0'; i < '9' + 1; i++)
            alphabetMap[pos++] = i;

        //Others symbols
        alphabetMap[pos++] = '\'';
        alphabetMap[pos++] = '%';
        alphabetMap[pos++] = ';';
        alphabetMap[pos++] = ':';
        alphabetMap[pos++] = '@';
        alphabetMap[pos++] = '_';
        alphabetMap[pos++] = '=';
        alphabetMap[pos++] = '*';
        alphabetMap[pos++] = '/';

        return alphabetMap;
    }

    /**
     * Since num - (num - 1) is always 1, this always yields 4.
     * @param num any integer
     * @return the color value
     */
    public static int getValueForColor(int num) {
        int x = num - (num - 1);
        int    y = x + 1;
        int ans=(x*x*y*y)%4;
        ans=(ans+9)/2;

        return ans;
    }

    /**
     * Converter from hexadecimal to decimal.
     *
     * Long division method. Output is stored as an ArrayList with each element representing one decimal place. Only takes positive integers.
     *
     * @param input
     * @return String with decimal value of hexadecimal number.
     */
    public static String HexToDec(String input) {
        // dec holds decimal digits, least significant first. Each hex digit multiplies the stored
        // number by 16 and adds itself, carrying in base 10. For example, "FF" gives [5,1], then
        // [5,5,2], which reversed is "255".
        List<Integer> dec = new ArrayList<Integer>();
        int step, carry;

        for (int i = 0; i < input.length(); i++) {
            step = Integer.parseInt("" + input.charAt(i), 16);
            for (int j = 0; j < dec.size(); j++) {
                int ten = dec.get(j);
                step += ten * 16;
                dec.set(j, step % 10);
                step /= 10;
            }

            // Input of only zeros leaves dec empty, so "0" gives "" rather than "0". A non-hex
            // character throws NumberFormatException.
            while (step > 0) {
                dec.add(step % 10);
                step /= 10;
            }
        }
        int[] intArray = new int[dec.size()];
        for (int i = 0; i < dec.size(); i++) {
            intArray[i] = dec.get(i);
        }
        intArray = reverseArray(intArray);
        return intArrayToDecString(intArray);
    }

    /** Puts all values on array into a string
     * @param array of integers
     * @return array in string format
     */
    private static String intArrayToDecString(int[] array) {
        String t = "";
        for (int value : array) {
            t = t + value;
        }
        return t;
    }

    /** Reverses the order of an array of integers
     * @param array of integers to be reversed
     * @return reversed array of integers
     */
    private static int[] reverseArray(int[] array) {
        int t;
        // Reverses in place and returns the same array.
        for (int i = 0; i < array.length / 2; i++) {
            t = array[i];
            array[i] = array[array.length - i - 1];
            array[array.length - i - 1] = t;
        }
        return array;
    }

    /**
     * Compare two arrays of bytes
     * @param array1 first array of bytes
     * @param bytes2 second array of bytes
     * @param size size of each array of bytes
     * @return true if the two compared arrays are equal
     */
    static boolean compareByteArray(byte[] array1, int offsetArray1, byte[] bytes2, int offsetArray2, int size) {
        // The same reference, including two nulls, counts as equal before any other check.
        if (array1 == bytes2) {
            return true;
        }
        if (array1 == null || bytes2 == null || array1.length < size || bytes2.length < size) {
            return false;
        }

        for (int i=0; i < size; i++) {
            if (array1[i + offsetArray1] != bytes2[i + offsetArray2]) {
                return false;
            }
        }
        return true;
    }

    /** Creates and shows custom toast message
     * @param context is the place to shows the toast message
     * @param message
     */
    static void makeToast(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * @param context app context
     * @return true if app is installed
     */
    static boolean isMobileIDInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // Only this exact package name counts. NameNotFoundException is how absence is
            // reported.
            pm.getPackageInfo("com.ixtarex.evrivo", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * @param string raw data to be processed
     * @param h Horizontal array of ints
     * @param v Vertical array of ints
     * @return a two dimensional array from String array with thresholds values
     */
    static int[][] stringTo2DInt(String string, int h, int v) {
        int[][] array2D = new int[h][v];
        String[] rawData = string.split(",");
        int passes = 0;

        // split() drops trailing empty strings, so only a string made only of commas reaches this
        // branch.
        if (rawData.length == 0)
            return new int[0][0];

        // Values are read row by row, and at least h*v of them are needed. The trailing comma from
        // twoDIntToString is harmless, so "1,2,3,4," with h = v = 2 gives [[1,2],[3,4]].
        for (int x = 0; x < h; x++) {
            for (int j = 0; j < v; j++) {
                array2D[x][j] = Integer.valueOf(rawData[passes], 10);
                passes++;
            }
        }
        return array2D;
    }

    /**
     * Parse values of 2D array of int to a string
     * @param array2D integer array usually from a Thresholds
     * @param h total of thresholds values horizontally
     * @param v total of thresholds values vertically
     * @return string from an array of ints
     */
    static String twoDIntToString(int[][] array2D, int h, int v) {
        StringBuilder sb = new StringBuilder();

        for (int x = 0; x < h; x++) {
            for (int y = 0; y < v; y++) {
                // Row by row, with a comma after every value, including the last, matching what
                // stringTo2DInt reads.
                sb.append(array2D[x][y]);
                sb.append(",");
            }
        }

        return sb.toString();
    }

    /**
     * Parse values of thresholds to a string
     * @param thresh Thresholds object
     * @return string from an array of Thresholds
     */
    static String parseFromContactThresholds(Thresholds thresh) {
        // No trailing comma is added, and parseToContactThresholds depends on this exact order of
        // ten values.
        return thresh.getARCS_10cm() + "," + thresh.getARC1S_10cm()
                + "," + thresh.getARCS_20cm() + "," + thresh.getARC1S_20cm()
                + "," + thresh.getARCS_30cm() + "," + thresh.getARC1S_30cm()
                + "," + thresh.getARCS_50cm() + "," + thresh.getARC1S_50cm()
                + "," + thresh.getARCS_100cm() + "," + thresh.getARC1S_100cm();
    }

    /**
     * Parse a string to thresholds values
     * @param stringToParse string thresholds object
     * @return Thresholds of an array of ints
     */
    static Thresholds parseToContactThresholds(String stringToParse) {
        // Ten decimal ints are expected. Fewer throw ArrayIndexOutOfBoundsException, extras are
        // ignored, and non-numeric values throw NumberFormatException.
        String[] rawData = stringToParse.split(",");
        Thresholds thresh = new Thresholds();
        int pos = 0;

        // A string of only commas gives a Thresholds with every value 0.
        if (rawData.length == 0)
            return new Thresholds();

        thresh.setARCS_10cm(Integer.valueOf(rawData[pos], 10));
        pos++;
        thresh.setARC1S_10cm(Integer.valueOf(rawData[pos], 10));
        pos++;
        thresh.setARCS_20cm(Integer.valueOf(rawData[pos], 10));
        pos++;
        thresh.setARC1S_20cm(Integer.valueOf(rawData[pos], 10));
        pos++;
        thresh.setARCS_30cm(Integer.valueOf(rawData[pos], 10));
        pos++;
        thresh.setARC1S_30cm(Integer.valueOf(rawData[pos], 10));
        pos++;
        thresh.setARCS_50cm(Integer.valueOf(rawData[pos], 10));
        pos++;
        thresh.setARC1S_50cm(Integer.valueOf(rawData[pos], 10));
        pos++;
        thresh.setARCS_100cm(Integer.valueOf(rawData[pos], 10));
        pos++;
        thresh.setARC1S_100cm(Integer.valueOf(rawData[pos], 10));

        return thresh;
    }

    /**
     * encode a string
     * @param input input to encode
     * @return encoded string
     */
    public static String encodeUrl(String input) {
        if (input == null)
            return null;
        try {
            // Form encoding: a space becomes "+", not "%20".
            return URLEncoder.encode(input, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.i("sdkapp", "UnsupportedEncodingException");
        }
        return null;
    }

    // ******** Operations with one parameter ************************************************

    /** Adds 256 to a negative byte and casts the result back to byte, so the returned byte keeps the same bits.
     * byte -> [-128 ~ 127]
     * @param number byte to convert
     * @return converted byte
     */
    static byte absByte(byte number) {
        return number < 0 ? (byte) (number + 256) : number;
    }

    /**
     * The real case to use error tolerance is:
     *  equalWithTolerance(expected, value, 0, percentage)
     *
     * @param expected
     * @param currentValue
     * @param superiorToleranceRange Positive percentage that has to be added to the 'expected'
     * @param underToleranceRange Positive percentage that has to be subtracted from the 'expected'
     * @return true if currentValue is outside the range
     */
    static boolean equalWithTolerance(float expected, float currentValue, float superiorToleranceRange, float underToleranceRange) {
        // Returns true when currentValue is outside the range. underToleranceRange is taken modulo
        // 100. For example, with expected 100, superior 10 and under 20, anything above 110 or
        // below 80 gives true, and an under value of 150 acts as 50.
        if (currentValue > expected + (superiorToleranceRange / 100) * expected) {
            return true;
        } else if (currentValue < expected - ((underToleranceRange % 100) / 100) * expected) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Extracts if bit is setted-1 or not-0.
     * @param number byte to be inspected
     * @param bit index to gain access to the bit (index from 0 to 7)
     * @return true if the selected bit is setted (1)
     */
    static boolean getBitLogic(byte number, int bit) {
        if (bit > 7 || bit < 0) {
            return false;
        }

        return ((number >> bit) & 1) == 1;
    }

    /**
     * Extracts if bit is setted-1 or not-0.
     * @param number short to be inspected
     * @param bit index to gain access to the bit (index from 0 to 15)
     * @return true if the selected bit is setted (1)
     */
    static boolean getBitLogic(short number, int bit) {
        if (bit > 15 || bit < 0) {
            return false;
        }

        return ((number >> bit) & 1) == 1;
    }

    /**
     * Puts the bit to setted mode (put 1 when set)
     * @param number byte to be change
     * @param bit bit index
     * @return byte with the bit set
     */
    static byte setBit(byte number, int bit) {
        if (bit > 7 || bit < 0) {
            return number;
        }

        // An index outside 0..7 returns the byte unchanged; setBit(0, 3) gives 0x08.
        return (byte) (number | ((byte) 1 << bit));
    }

    // ******** Operations with two parameters *******************************************************
    /**
     * XOR operation of b1 and b2
     * @param byte1 operator one
     * @param byte2 operator two
     * @return operation result
     */
    static byte xor(byte byte1, byte byte2) {
        return (byte) (byte1 ^ byte2);
    }
}
