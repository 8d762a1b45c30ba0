/*
 * Event kinds sent to the JavaScript side, each with the integer code that sendEvent writes under
 * the status key.
 */
package com.mellarel.app.club_weekin.STiD;

enum EventStatus {
    INIT_END(0),
    UPDATE_V_LIST(1),
    DOWNLOAD_VCARD_START(2),
    DOWNLOAD_VCARD_END(3),
    AUTH_DETECTED(4),
    AUTH_COMPLETE(5);

    private int value;

    EventStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
