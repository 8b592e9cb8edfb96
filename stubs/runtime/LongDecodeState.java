package runtime;

/**
 * Stand-in for the state holder of the tool that hid PlusNetworking's strings: only the fields
 * PlusNetworking touches.
 */
public final class LongDecodeState {
    public int key;
    public int index;
}
