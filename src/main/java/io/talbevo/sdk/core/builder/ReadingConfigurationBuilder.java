/*
 * Collects reading options into one ReadingSpecification through chained setters, then hands out
 * that same object from build.
 */
package io.talbevo.sdk.core.builder;

import io.talbevo.sdk.core.specifications.ReadingSpecification;

public final class ReadingConfigurationBuilder {

    public final ReadingSpecification readingSpecification = new ReadingSpecification();

    public final ReadingConfigurationBuilder forceReading(boolean forceReading) {
        readingSpecification.setForceReading(forceReading);
        return this;
    }

    public final ReadingConfigurationBuilder forceReadingTimeout(int timeoutInSeconds) {
        // Zero or negative timeouts are ignored, which leaves whatever timeout the specification
        // already holds.
        if (timeoutInSeconds > 0) {
            readingSpecification.setTimeoutInSeconds(timeoutInSeconds);
        }
        return this;
    }

    @Deprecated
    public final ReadingConfigurationBuilder forceReadingIfSupported(boolean forceReadingIfSupported) {
        // The flag is accepted and discarded, and nothing is set on the specification.
        return this;
    }

    public final ReadingSpecification build() {
        // Returns the builder's own instance, so later builder calls still change a specification
        // that was already built.
        return readingSpecification;
    }
}
