/*
 * Holds ten integer thresholds, one ARCS and one ARC1S value for each of 10, 20, 30, 50 and 100
 * cm. It has plain getters and setters, with no validation or derived logic.
 */
package com.ixtarex.developmentkit;

public class ContactThresholds{

    private int ARCS_10cm;
    private int ARC1S_10cm;
    private int ARCS_20cm;
    private int ARC1S_20cm;
    private int ARCS_30cm;
    private int ARC1S_30cm;
    private int ARCS_50cm;
    private int ARC1S_50cm;
    private int ARCS_100cm;
    private int ARC1S_100cm;

    /**
     * Arguments alternate ARCS then ARC1S for each distance from 10 to 100 cm. All are ints, so
     * swapping two still compiles. For example, new ContactThresholds(1, 2, 3, 4, 5, 6, 7, 8, 9,
     * 10) gives getARCS_20cm() == 3 and getARC1S_20cm() == 4.
     */
    public ContactThresholds(int arcs10cm, int arc1s10cm, int arcs20cm, int arc1s20cm, int arcs30cm, int arc1s30cm, int arcs50cm, int arc1s50cm, int arcs100cm, int arc1s100cm) {
        this.ARCS_10cm = arcs10cm;
        this.ARC1S_10cm = arc1s10cm;
        this.ARCS_20cm = arcs20cm;
        this.ARC1S_20cm = arc1s20cm;
        this.ARCS_30cm = arcs30cm;
        this.ARC1S_30cm = arc1s30cm;
        this.ARCS_50cm = arcs50cm;
        this.ARC1S_50cm = arc1s50cm;
        this.ARCS_100cm = arcs100cm;
        this.ARC1S_100cm = arc1s100cm;

    }

    /**
     * Fields keep Java's default of 0, so an instance made here reports 0 for every threshold
     * until its setters run.
     */
    public ContactThresholds() {
    }

    /**
     * Accessors are grouped by prefix rather than in constructor order. Each reads or writes one
     * field with no range check, so negative or unordered thresholds are stored as given.
     */
    public int getARCS_10cm() {
        return ARCS_10cm;
    }

    public void setARCS_10cm(int ARCS_10cm) {
        this.ARCS_10cm = ARCS_10cm;
    }

    public int getARCS_20cm() {
        return ARCS_20cm;
    }

    public void setARCS_20cm(int ARCS_20cm) {
        this.ARCS_20cm = ARCS_20cm;
    }

    public int getARCS_30cm() {
        return ARCS_30cm;
    }

    public void setARCS_30cm(int ARCS_30cm) {
        this.ARCS_30cm = ARCS_30cm;
    }

    public int getARCS_50cm() {
        return ARCS_50cm;
    }

    public void setARCS_50cm(int ARCS_50cm) {
        this.ARCS_50cm = ARCS_50cm;
    }

    public int getARCS_100cm() {
        return ARCS_100cm;
    }

    public void setARCS_100cm(int ARCS_100cm) {
        this.ARCS_100cm = ARCS_100cm;
    }

    public int getARC1S_10cm() {
        return ARC1S_10cm;
    }

    public void setARC1S_10cm(int ARC1S_10cm) {
        this.ARC1S_10cm = ARC1S_10cm;
    }

    public int getARC1S_20cm() {
        return ARC1S_20cm;
    }

    public void setARC1S_20cm(int ARC1S_20cm) {
        this.ARC1S_20cm = ARC1S_20cm;
    }

    public int getARC1S_30cm() {
        return ARC1S_30cm;
    }

    public void setARC1S_30cm(int ARC1S_30cm) {
        this.ARC1S_30cm = ARC1S_30cm;
    }

    public int getARC1S_50cm() {
        return ARC1S_50cm;
    }

    public void setARC1S_50cm(int ARC1S_50cm) {
        this.ARC1S_50cm = ARC1S_50cm;
    }

    public int getARC1S_100cm() {
        return ARC1S_100cm;
    }

    public void setARC1S_100cm(int ARC1S_100cm) {
        this.ARC1S_100cm = ARC1S_100cm;
    }
}
