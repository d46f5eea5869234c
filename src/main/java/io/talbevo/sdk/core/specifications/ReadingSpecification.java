/*
 * Mutable holder of two reading settings, starting with forced reading off and a timeout of zero
 * seconds.
 */
package io.talbevo.sdk.core.specifications;

/**
 * How the SDK reads a chip, as ReadingConfigurationBuilder sets it.
 */
public final class ReadingSpecification {

    private boolean forceReading = false;
    /**
     * The builder test expects 30 here after a later forceReadingTimeout(0).
     */
    private int timeoutInSeconds = 0;

    public boolean getForceReading() {
        return forceReading;
    }

    public void setForceReading(boolean forceReading) {
        this.forceReading = forceReading;
    }

    public int getTimeoutInSeconds() {
        return timeoutInSeconds;
    }

    public void setTimeoutInSeconds(int timeoutInSeconds) {
        this.timeoutInSeconds = timeoutInSeconds;
    }
}
