package net.velberio.plugins.KeyKeeper;

/**
 * Stand-in for the evaluator of KeyKeeper's hidden crc key, which is not part of this build: it
 * always throws, and KeyKeeper then answers "".
 */
public final class CiceroEvaluator {

    public static byte[] get(byte[] data, byte[] seed) {
        throw new UnsupportedOperationException("The hidden crc key is not part of this build");
    }
}
