/*
 * Builds AES lookup tables once, in the static initializer: the S-box, its inverse, four
 * InvMixColumns tables and ten round constants. expandEncKey turns a 16-byte key into 4*(n+1)
 * schedule words. expandDecKey passes that result through invertKey to get the decryption
 * schedule. Order matters: SBOX must be filled before the loop that indexes INV_SBOX and the TD
 * tables by its output.
 */
package o;

/**
 * AES S-boxes, round constants and key schedule helpers.
 */
public class AesTables {
    /**
     * Each round constant sits in the top byte of a word; the values double in GF(2^8), so RCON[8]
     * is 0x1b000000 because 0x80 doubled is 0x100, reduced by 283 (0x11b).
     */
    static final int[] RCON = new int[10];
    static final byte[] SBOX = new byte[256];
    static final byte[] INV_SBOX = new byte[256];
    static final int[] TD0 = new int[256];
    static final int[] TD1 = new int[256];
    static final int[] TD2 = new int[256];
    static final int[] TD3 = new int[256];


    static {

        // Runs first because the loop below reads SBOX.
        initSbox();

        // Inverse MixColumns tables indexed by S-box output.
        for (int i = 0; i < 256; ++i) {
            // Writing i into the slot of its S-box output makes INV_SBOX the exact inverse of
            // SBOX.
            int sboxVal = SBOX[i] & 255;
            INV_SBOX[sboxVal] = (byte) i;
            // xt2, xt4 and xt8 are i times 2, 4 and 8 in GF(2^8); XOR with 283 whenever a shift
            // passes 255 keeps each value within one byte.
            int xt2 = i << 1;
            xt2 ^= xt2 >= 256 ? 283 : 0;
            int xt4 = xt2 << 1;
            xt4 ^= xt4 >= 256 ? 283 : 0;
            int xt8 = xt4 << 1;
            xt8 ^= xt8 >= 256 ? 283 : 0;
            // The word packs i times 14, 9, 13 and 11, from high byte to low byte, which is one
            // InvMixColumns column for input i.
            int word = xt8 ^ xt4 ^ xt2;
            word <<= 8;
            word |= xt8 ^ i;
            word <<= 8;
            word |= xt8 ^ xt4 ^ i;
            word <<= 8;
            word |= xt8 ^ xt2 ^ i;
            TD0[sboxVal] = word;
            // TD1 to TD3 are byte rotations of TD0, so each table covers one column position.
            TD1[sboxVal] = word >>> 8 | word << 24;
            TD2[sboxVal] = word >>> 16 | word << 16;
            TD3[sboxVal] = word << 8 | word >>> 24;
        }

        initRcon(283);
    }
    /**
     * Expands a 16-byte key into the encryption key schedule.
     *
     * @param b the 16 key bytes
     * @param n the number of rounds
     * @return the expanded key words
     */
    static int[] expandEncKey(byte[] b, int n) {
        if (b.length != 16) {
            throw new IllegalArgumentException();
        }

        // With n = 10 the schedule holds 44 words: four copied from the key and 40 derived. n must
        // not exceed 10, since each fourth word takes the next of the ten RCON entries.
        int keyWords = 4, rconIndex = 0, keyByte = 0, word,
                scheduleWords = 4 * (n + 1);
        int[] w = new int[scheduleWords];
        for (int i = 0; i < keyWords; ++i) {
            // The first byte needs no mask, because shifting left by 24 pushes its sign-extension
            // bits out of the int.
            word = b[keyByte++] << 24;
            word |= (b[keyByte++] & 255) << 16;
            word |= (b[keyByte++] & 255) << 8;
            word |= b[keyByte++] & 255;
            w[i] = word;
        }

        for (int i = keyWords; i < scheduleWords; ++i) {
            word = w[i - 1];
            // Every fourth word is rotated left one byte, passed through the S-box and XORed with
            // the next round constant before being combined with the word four places back.
            if (i % keyWords == 0) {
                word = (SBOX[word >>> 16 & 255] << 24 | (SBOX[word >>> 8 & 255] & 255) << 16
                        | (SBOX[255 & word] & 255) << 8 | SBOX[word >>> 24] & 255) ^ RCON[rconIndex++];
            }
            w[i] = word ^ w[i - keyWords];
        }
        return w;
    }



    /**
     * Both called methods check for a 16-byte key, so a bad length fails before any inversion.
     */
    static int[] expandDecKey(byte[] key, int n) {
        return invertKey(key, expandEncKey(key, n), n);
    }



    /**
     * Splits each byte of n, lowest byte first, into four 2-bit fields, lowest bits first; for n =
     * 0x1B, result[0] is {3, 2, 1, 0}.
     */
    public static byte[][] splitBytes(int n) {
        byte[][] result = new byte[4][];
        for (int i = 0; i < 4; i++) {
            int x = n >>> (i << 3);
            result[i] = new byte[]{
                    (byte) (x & 3),
                    (byte) (x >> 2 & 3),
                    (byte) (x >> 4 & 3),
                    (byte) (x >> 6 & 3)
            };
        }
        return result;
    }



    /**
     * Builds the decryption key schedule from the encryption key schedule.
     */
    private static int[] invertKey(byte[] keyBytes, int[] key, int rounds) {
        if (keyBytes.length != 16) {
            throw new IllegalArgumentException();
        }
        // The last encryption round key goes first and the first goes last, both unchanged; the
        // inner round keys come in reverse order, run through InvMixColumns.
        int[] inv = new int[4 * (rounds + 1)];
        int offset = 4 * rounds;
        int out = 4;

        inv[0] = key[offset++];
        inv[1] = key[offset++];
        inv[2] = key[offset++];
        inv[3] = key[offset];
        int i = 1;

        // offset points at the last word of a round key, so subtracting 7 moves it to the first
        // word of the round key before.
        offset -= 7;
        while (i < rounds) {
            int t = key[offset++];
            // SBOX followed by the TD tables applies InvMixColumns; the S-box is cancelled because
            // the tables are indexed by S-box output.
            inv[out++] = TD0[SBOX[t >>> 24] & 255] ^ TD1[SBOX[t >>> 16 & 255] & 255] ^
                    TD2[SBOX[t >>> 8 & 255] & 255] ^ TD3[SBOX[255 & t] & 255];

            t = key[offset++];
            inv[out++] = TD0[SBOX[t >>> 24] & 255] ^ TD1[SBOX[t >>> 16 & 255] & 255] ^
                    TD2[SBOX[t >>> 8 & 255] & 255] ^ TD3[SBOX[255 & t] & 255];

            t = key[offset++];
            inv[out++] = TD0[SBOX[t >>> 24] & 255] ^ TD1[SBOX[t >>> 16 & 255] & 255] ^
                    TD2[SBOX[t >>> 8 & 255] & 255] ^ TD3[SBOX[255 & t] & 255];
            t = key[offset];
            inv[out++] = TD0[SBOX[t >>> 24] & 255] ^ TD1[SBOX[t >>> 16 & 255] & 255] ^
                    TD2[SBOX[t >>> 8 & 255] & 255] ^ TD3[SBOX[255 & t] & 255];

            offset -= 7;
            ++i;
        }

        // After the loop offset is 0, so the four original key words close the schedule.
        inv[out++] = key[offset++];
        inv[out++] = key[offset++];
        inv[out++] = key[offset++];
        inv[out] = key[offset];
        return inv;
    }

    /**
     * p steps through all 255 nonzero bytes by multiplying by 3, while q divides by 3 and so stays
     * p's inverse; the affine transform of q gives the entry for p. Zero has no inverse, so it is
     * set after the loop.
     */
    private static void initSbox() {
        byte p = 1, q = 1;
        boolean p7set, q7set;
        do {
            p7set = (p & 0x80) != 0;
            p = (byte) (p7set ? p ^ ((p << 1) ^ 0x1b) : p ^ (p << 1));
            q ^= q << 1;
            q ^= q << 2;
            q ^= q << 4;
            q7set = (q & 0x80) != 0;
            q = (byte) (q7set ? q ^ 0x09 : q);

            SBOX[p & 0xff] = (byte) (q ^ 0x63 ^ rotl8(q, 1) ^ rotl8(q, 2) ^ rotl8(q, 3) ^ rotl8(q, 4));
        } while (p != 1);
        SBOX[0] = 0x63;
    }



    private static void initRcon(final int prime) {
        int i, value = 1;

        RCON[0] = 0x01000000;  // first value

        for (i = 1; i < RCON.length; ++i) {
            value <<= 1;
            if (value >= 0x100) {
                value ^= prime; // reduction polynomial
            }
            RCON[i] = value << 24;
        }
    }



    private static int rotl8(byte a, final int n) {
        int value = a & 255;
        // Bits shifted above bit 7 are left in; the byte cast at the SBOX store drops them, so
        // rotl8 of 0x80 by 1 gives 0x101, stored as 0x01.
        return value >> 8 - n | value << n;
    }

}
