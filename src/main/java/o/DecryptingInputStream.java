package o;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A FilterInputStream that performs padded 8-byte block decryption
 * with optional CBC inter-block chaining.
 */
public class DecryptingInputStream extends FilterInputStream {
    /**
     * Mode value that enables CBC chaining.
     */
    private static final int CBC_MODE = 2;
    /**
     * Internal buffer for read() method.
     */
    private byte[] block;
    /**
     * Key schedule used to decrypt the input stream.
     */
    private KeySchedule cipher;
    /**
     * Decryption mode; CBC chaining is applied when it equals {@link #CBC_MODE}.
     */
    private int mode;
    /**
     * Number of cipher rounds, clamped to the range 3..16.
     */
    private final int rounds;
    /**
     * Block used for encrypted-block interdependence.
     */
    private byte[] chain;
    /**
     * Byte buffer that holds the original next-block while it's being decrypted.
     */
    private byte[] savedBlock;
    /**
     * Output words of the block cipher.
     */
    private int[] outWords;
    /**
     * Pointer to next byte to be read.
     */
    private int position;
    /**
     * Last valid byte read into buffer.
     */
    private int limit;
    /**
     * Look ahead to watch for end of input stream.
     */
    private int nextByte = Integer.MAX_VALUE;



    public DecryptingInputStream(InputStream in, int[] key, byte[] iv, int rounds, boolean is256, int mode) {
        super(in);
        // Rounds outside 3..16 are clamped, e.g. 20 becomes 16 and 1 becomes 3.
        this.rounds = Math.min(Math.max(rounds, 3), 16);
        this.block = new byte[8];
        this.chain = new byte[8];
        this.savedBlock = new byte[8];
        this.outWords = new int[2];
        // Starting position at 8 marks the buffer as used up, so the first read triggers a block
        // fill.
        this.position = 8;
        this.limit = 8;
        this.mode = mode;

        if (mode == CBC_MODE) {
            // The iv must hold at least 8 bytes in CBC mode; it is not read in other modes.
            System.arraycopy(iv, 0, chain, 0, 8);
        }
        this.cipher = new KeySchedule(key, this.rounds, true, is256);
    }

    /**
     * Reads the next byte of data from this input stream as an integer.
     *
     * @return the next byte of data, or -1 if the end of the stream is reached.
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public int read() throws IOException {
        fill();
        if (position >= limit) {
            return -1;
        }
        return block[position++] & 0xFF;
    }

    /**
     * Reads up to length bytes of data from this input stream into buffer, starting at offset.
     *
     * @param buffer byte array for output
     * @param offset offset to beginning of byte array
     * @param length the number of bytes you want to get
     * @return the total number of bytes read into the buffer,
     * or -1 if the end of the stream was reached before any byte was read.
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // This local limit shadows the field; the field is used below as this.limit.
        int limit = offset + length;
        for (int i = offset ; i < limit; i++) {
            fill();
            if (position >= this.limit)
                return (i == offset) ? -1 : length - (limit - i);
            buffer[i] = block[position++];
        }
        return length;
    }

    /**
     * Skips over up to {@code n} bytes by reading them one at a time.
     * If {@code n} is negative, no bytes are skipped.
     * @param n the number of bytes to be skipped.
     * @return  the actual number of bytes skipped.
     * @throws IOException if an I/O error occurs.
     */

    @Override
    public long skip(long n) throws IOException {
        long skipped = 0;
        while (skipped < n && read() != -1)
            skipped++;
        return skipped;
    }


    /**
     * Returns the number of bytes left in the current decrypted block.
     * @return the number of bytes that can be read from the current block.
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public int available() throws IOException {
        // Filling first means a fresh block is counted once the current one is used up.
        fill();
        return limit - position;
    }

    /**
     * Tests if this input stream supports the mark and reset methods.
     *
     * @return  always {@code false}.
     */
    @Override
    public boolean markSupported() {
        return false;
    }

    /**
     * Decrypts the current block in place, applying CBC chaining when enabled.
     */
    private void decryptBlock() {
        // Save the current ciphertext block if we are doing CBC.
        // We need to know the previous block when we next read a block.
        if (mode == CBC_MODE) {
            // The ciphertext must be saved before decryption overwrites the block, since it
            // becomes the chain value for the next block.
            System.arraycopy(block, 0, savedBlock, 0, block.length);
        }
        // Decrypt the block.
        BlockCipher.cryptBlock((block[0] << 24 & 0xFF000000) + (block[1] << 16 & 0xFF0000) +
                        (block[2] << 8 & 0xFF00) + (block[3] & 0xFF),
                (block[4] << 24 & 0xFF000000) + (block[5] << 16 & 0xFF0000) +
                        (block[6] << 8 & 0xFF00) + (block[7] & 0xFF),
                false, rounds, cipher.CompositeGeneratedAdaptersObserver, cipher.GenericLifecycleObserver,
                outWords);

        // Now copy the output back onto the block.
        block[0] = (byte) (outWords[0] >> 24);
        // Big-endian unpacking, the reverse of how the input words were assembled above.
        block[1] = (byte) (outWords[0] >> 16);
        block[2] = (byte) (outWords[0] >> 8);
        block[3] = (byte) outWords[0];
        block[4] = (byte) (outWords[1] >> 24);
        block[5] = (byte) (outWords[1] >> 16);
        block[6] = (byte) (outWords[1] >> 8);
        block[7] = (byte) outWords[1];

        // If we are in CBC mode, perform the necessary chaining.
        if (mode == CBC_MODE) {
            xorWithChain();
            // The saved ciphertext replaces the chain only after the XOR, which still needs the
            // previous chain value.
            System.arraycopy(savedBlock, 0, chain, 0, savedBlock.length);
        }
    }

    /**
     * Xor the chained value into the block.
     */
    private void xorWithChain() {
        for (int i = 0; i < 8; i++)
            block[i] ^= chain[i];
    }

    /**
     * Refills the internal buffer with the next decrypted block once the current one is used up.
     *
     * @return the end of the valid data in the block.
     */
    private int fill() throws IOException {
        int i;

        // MAX_VALUE means no byte has been looked ahead yet; it is only true before the first
        // fill.
        if (nextByte == Integer.MAX_VALUE) {
            nextByte = in.read();
        }
        if (position == 8) {
            // Fill a block from the input stream.
            block[0] = (byte) nextByte;

            // A block is needed but the stream has ended, so the data is not a whole number of
            // blocks.
            if (nextByte < 0) {
                throw new IllegalStateException("unexpected block size");
            }
            i = 1;

            // Loops because read may return fewer bytes than asked; the first byte came from the
            // look-ahead.
            do {
                int count = in.read(block, i, 8 - i);
                if (count <= 0) {
                    break;
                }
                i += count;
            }

            while (i < 8);

            // A short final block means the input length is not a multiple of 8.
            if (i < 8)
                throw new IllegalStateException("unexpected block size");

            decryptBlock();

            // Test for end of stream.
            nextByte = in.read();

            position = 0;
            // On the last block, its final byte gives the number of padding bytes to drop.
            limit = nextByte < 0 ? 8 - (block[7] & 0xFF) : 8;
        }
        return limit;
    }

}
