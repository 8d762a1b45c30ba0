/*
 * Holds ten integer thresholds as one ARCS and one ARC1S value for each of the distances 10, 20,
 * 30, 50 and 100 cm, read and written only through plain getters and setters. Util turns an
 * instance into a comma-separated string and back, always in the order ARCS then ARC1S for each
 * distance, with distances ascending.
 */
package com.evrivo.developmentkit;

public class Thresholds {
    private int ARCS_10cm, ARC1S_10cm;
    private int ARCS_20cm, ARC1S_20cm;
    private int ARCS_30cm, ARC1S_30cm;
    private int ARCS_50cm, ARC1S_50cm;
    private int ARCS_100cm, ARC1S_100cm;

    /**
     * Parameters follow the same order as Util's string form, ARCS before ARC1S at each distance
     * from 10 to 100 cm, so a ten-value string maps onto these arguments one by one.
     */
    public Thresholds(int arcs10cm, int arcs10cm1, int arcs20cm, int arcs20cm1, int arcs30cm, int arcs30cm1, int arcs50cm, int arcs50cm1, int arcs100cm, int arcs100cm1) {
        ARCS_10cm = arcs10cm;
        ARC1S_10cm = arcs10cm1;
        ARCS_20cm = arcs20cm;
        ARC1S_20cm = arcs20cm1;
        ARCS_30cm = arcs30cm;
        ARC1S_30cm = arcs30cm1;
        ARCS_50cm = arcs50cm;
        ARC1S_50cm = arcs50cm1;
        ARCS_100cm = arcs100cm;
        ARC1S_100cm = arcs100cm1;
    }

    /**
     * Leaves all ten values at 0; Util.parseToContactThresholds starts from this and fills each
     * field through the setters.
     */
    public Thresholds() {
        /**Do nothing*/
    }
    public int getARCS_10cm() {
        return ARCS_10cm;
    }

    public void setARCS_10cm(int arcs10cm) {
        ARCS_10cm = arcs10cm;
    }

    public int getARCS_20cm() {
        return ARCS_20cm;
    }

    public void setARCS_20cm(int arcs20cm) {
        ARCS_20cm = arcs20cm;
    }

    public int getARCS_30cm() {
        return ARCS_30cm;
    }

    public void setARCS_30cm(int arcs30cm) {
        ARCS_30cm = arcs30cm;
    }

    public int getARCS_50cm() {
        return ARCS_50cm;
    }

    public void setARCS_50cm(int arcs50cm) {
        ARCS_50cm = arcs50cm;
    }

    public int getARCS_100cm() {
        return ARCS_100cm;
    }

    public void setARCS_100cm(int arcs100cm) {
        ARCS_100cm = arcs100cm;
    }

    public int getARC1S_10cm() {
        return ARC1S_10cm;
    }

    public void setARC1S_10cm(int arc1s10cm) {
        ARC1S_10cm = arc1s10cm;
    }

    public int getARC1S_20cm() {
        return ARC1S_20cm;
    }

    public void setARC1S_20cm(int arc1s20cm) {
        ARC1S_20cm = arc1s20cm;
    }

    public int getARC1S_30cm() {
        return ARC1S_30cm;
    }

    public void setARC1S_30cm(int arc1s30cm) {
        ARC1S_30cm = arc1s30cm;
    }

    public int getARC1S_50cm() {
        return ARC1S_50cm;
    }

    public void setARC1S_50cm(int arc1s50cm) {
        ARC1S_50cm = arc1s50cm;
    }

    public int getARC1S_100cm() {
        return ARC1S_100cm;
    }

    public void setARC1S_100cm(int arc1s100cm) {
        ARC1S_100cm = arc1s100cm;
    }

}
