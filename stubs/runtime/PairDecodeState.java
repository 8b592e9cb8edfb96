package runtime;

/**
 * Stand-in for the state holder of the tool that hid PlusNetworking's strings: only the fields
 * PlusNetworking touches.
 */
public final class PairDecodeState {
    public int index;
    public int first;
    public int second;
    public int firstRow;
    public int secondRow;
    public int firstColumn;
    public int secondColumn;
}
