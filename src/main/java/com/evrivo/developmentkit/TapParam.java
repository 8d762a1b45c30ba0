/*
 * Gives the tap-detection tuning values. Each getter clamps a sensitivity index into
 * SEN_MIN..SEN_MAX and returns one column of that row of the threshold table as a float. An
 * out-of-range sensitivity therefore uses the nearest end row instead of failing.
 */
package com.evrivo.developmentkit;

final class TapParam {    
    
    protected final static float GRAVITY_VALUE = 9.8f;
    
    /**
     * Minimum gap, in milliseconds, between accelerometer events that TaptapService processes;
     * DELAY_BETWEEN_TAPS is the minimum milliseconds between the first drop and the second rise.
     */
    static final int SENSOR_RE_READ_TIME = 1;
    static final int DELAY_BETWEEN_TAPS = 75;
    /**
     * Length of the ring buffer whose mean feeds the tap state machine.
     */
    static final int AM_SIZE = 5;
    static final int SEN_MAX = 9;    
    static final int SEN_MIN = 0;
    static final int SEN_DEFAULT = 4;
    
/*
 * The thresholds used for tapping detection
 * { RISE1, DROP1, RISE2, DROP2, DROP_DELTA_sampleCountTime_D1, RISE_DELTA_sampleCountTime_R2 }
 */
    private final static double thresholds[][] = { 
        { 0.84837630, 0.33935052, 0.5655842, 0.33935052, 175.00000000, 300.00000000, 175.00000000 },
        { 0.95167595, 0.38067037, 0.6344506, 0.38067037, 175.00000000, 300.00000000, 175.00000000 },
        { 1.08361920, 0.43344770, 0.7224128, 0.43344770, 175.00000000, 300.00000000, 175.00000000 },
        { 1.85528760, 0.74211500, 1.2368584, 0.74211500, 175.00000000, 300.00000000, 175.00000000 },
        { 2.43276120, 0.97310450, 1.6218408, 0.97310450, 175.00000000, 300.00000000, 175.00000000 },
        { 3.53218220, 1.41287290, 2.354788,  1.41287290, 175.00000000, 300.00000000, 175.00000000 },
        { 6.44468640, 2.57787470, 4.296458,  2.57787470, 175.00000000, 300.00000000, 175.00000000 },
        { 8.20000000, 3.50000000,  5.4,      2.60000000, 175.00000000, 300.00000000, 175.00000000 },
        { 9.80000000, 4.00000000,  6.0,      2.90000000, 175.00000000, 300.00000000, 175.00000000 },
        { 12.0,       6.00000000,  8.0,      3.10000000, 175.00000000, 300.00000000, 175.00000000 }
    };
    
    private static int indexLimiting(int index) {
    	// Clamping example: 12 becomes 9, -3 becomes 0 and 4 stays 4. Without it, an index from
    	// stored preferences outside 0..9 would throw ArrayIndexOutOfBoundsException.
    	return (index > SEN_MAX) ? SEN_MAX : ((index < SEN_MIN) ? SEN_MIN : index);
    }
    
    static float getRISE1(int index) {
        return (float)thresholds[indexLimiting(index)][0];
    }
    
    static float getDROP1(int index) {
        return (float)thresholds[indexLimiting(index)][1];
    }
    
    static float getRISE2(int index) {
        return (float)thresholds[indexLimiting(index)][2];
    }
    
    static float getDROP2(int index) {
        return (float)thresholds[indexLimiting(index)][3];
    }
    
    /**
     * Columns 4 and 5 are durations; TaptapService casts them to int and uses them as millisecond
     * delays before the tap state machine is reset. Every row holds 175 and 300.
     */
    static float getDROP_DELTA1(int index) {
        return (float)thresholds[indexLimiting(index)][4];
    }
    
    static float getRISE_DELTA2(int index) {
        return (float)thresholds[indexLimiting(index)][5];
    }
    
}
