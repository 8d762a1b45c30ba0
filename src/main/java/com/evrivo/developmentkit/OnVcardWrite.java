package com.evrivo.developmentkit;

/**
 * Write progress comes through onVcardWriteData. Current 128 of total 512 means 25% written. The
 * name and confirmation callbacks carry the same UUID, so they can be matched to one vcard. Name
 * data is split on <brk>. onVcardWriteEnd returns the vcard with its status code.
 */
public interface OnVcardWrite {
    /**
     * This method allows the user to intercept a message during a vcard write operation
     *
     * @param data a message received during an vcard write operation. The format is 1<back>/mardi 6<brk>/avril ... etc
     *             (the separator used between element is the <brk> (or <break> to be more precise)
     * @param UUID the UUID used to identify the vcard object during the write operation
     */
    void onVcardWriteNameRec(String data, String UUID);

    /**
     * this method allows to intercept the process of writing the Vcard data to the card.
     *
     * @param current an int representing the current byte written to the card
     * @param total   an int representing the total number of bytes to be written into card
     */
    void onVcardWriteData(int current, int total);


    /**
     * this method allows to intercept the process of writing the confirmation string to the card
     *
     * @param data the confirmation string received during a write operation.
     * @param UUID the UUID used to identify the vcard object during the write operation
     */
    void onVcardWriteConfRec(String data, String UUID);

    /**
     * this method allows to intercept a disconnect event when writing the Vcards to the memory cards
     */
    void onVcardWriteDisconnected();

    /**
     * this method is called when a vcard write operation is terminated.<br><br>
     * A statusCode is included with possible values:
     * <ul>
     * <li>(AOK)
     * <li>(NOK_NOT_ONLINE_MODE)
     * <li>(NOK_CONFIRMATION does not match)
     * <li>(NOK_VCARD_UUID does not exist or VCARD_UUID is empty)
     * <li>(NOK_UUID the requested UUID entry is not available)
     * <li>(NOK_DISCONNECTED)
     * <li>(NOK_IS_NULL)
     * <li>(Unknown error)
     * </ul>
     *
     * @param vcard      the vcardObject which write operation is complete
     * @param statusCode an int representing the operation status. The following values are possible:
     *                   <ul>
     *                   <li>(CONFIRMATION_AOK) all vcards got overwritten
     *                   <li>(CONFIRMATION_EXIST_DUPLICATE) the Vcard received in data, has its UUID already in MCD. Simply delete that Vcard name and its data, from the card
     *                   <li>(CONFIRMATION_INDEX) same as above, but by index
     *                   <li>(CONFIRMATION_HASH_DUPLICATE) can be safely ignored
     *                   <li>(CONFIRMATION_INVALID) invalid checksum,  revoke all vcards, then write again
     *                   <li>(CONFIRMATION_PARTIAL_AOK) all vcards got overwritten
     *                   </ul>
     */
    void onVcardWriteEnd(Vcard vcard, int statusCode);

    /**
     * this method is called when the a vcard write operation is effectively starting
     */
    void onVcardWriteStart();
}
