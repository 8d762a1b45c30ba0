package com.evrivo.developmentkit;

/**
 * Measures the time of one exchange, from start() to stop().
 */
final class Stopwatch {
    private long startTime;

    void start() {
        startTime = System.currentTimeMillis();
    }

    /**
     * @return the milliseconds elapsed since start()
     */
    long stop() {
        return System.currentTimeMillis() - startTime;
    }
}
