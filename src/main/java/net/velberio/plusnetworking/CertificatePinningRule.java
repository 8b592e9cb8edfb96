/*
 * Pairs one pattern string with any number of pin strings; the constructor stores both as given,
 * readable within the package.
 */
package net.velberio.plusnetworking;

import android.support.annotation.Keep;

/**
 * Certificate pinning rule
 */
public class CertificatePinningRule {
    final String pattern;
    final String[] pins;

    @Keep
    public CertificatePinningRule(String pattern, String... pins) {
        this.pattern = pattern;
        this.pins = pins;
    }
}
