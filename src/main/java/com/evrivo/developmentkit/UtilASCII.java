package com.evrivo.developmentkit;

final class UtilASCII {

    // ******** ASCII operations functions ***************************************************

    /**
     * Decode hexadecimal string to characters.
     * @param hex hexadecimal string to be interpreted
     * @return string value
     */
    static String hexToASCII(String hex) {
        // Spaces are removed and an odd last character is dropped before decoding. Null or empty
        // input gives "".
        return hexToASCII(Util.hexStringToByteArray(hex));
    }

    /**
     * Converts array of bytes to ASCII string
     * @param chars array of bytes, one character per byte
     * @return converted string
     */
    static String hexToASCII(byte[] chars) {
        if (chars == null || chars.length == 0)
            return "";

        final StringBuilder sb = new StringBuilder(chars.length);
        int c;
        for (int i = 0, l = chars.length; i < l; i++) {
            c = chars[i];
            // Maps each byte to a char from 0 to 255: -23 becomes 233, which is U+00E9.
            if(c < 0) {
                c = c + 256;
            }
            sb.append((char) (c));
        }
        return sb.toString();
    }
}
