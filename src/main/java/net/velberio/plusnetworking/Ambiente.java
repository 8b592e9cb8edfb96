package net.velberio.plusnetworking;

/**
 * The service environment a sosta belongs to.
 */
public enum Ambiente {
    /**
     * Declaration order fixes ordinal(): Test 0, Stage 1, Prod 2.
     */
    Test, Stage, Prod
}
