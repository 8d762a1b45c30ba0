package com.evrivo.developmentkit;

/**
 * Sensitivity spans 0x00 to 0x0C, that is 0 to 12 in decimal, giving 13 possible values.
 */
public interface OnTaptapSettings {

    /**
     * this event is called when the taptap sensitivity is changed. Values range from 0x00 to 0x0C
     * @param sensitivity an int representing the current sensitivity value
     */
    void onTaptapSensitivity(int sensitivity);

    /**
     * this event is called when the tap-tap unlocking mechanism is enabled (at least partially)
     * @param enabled a boolean indicating whether the tap-tap is enabled or not
     */
    void onTaptapEnable(boolean enabled);
}
