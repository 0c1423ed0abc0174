/*
 * Returns pseudo-random ints below bound from a 624-entry state table. It regenerates the whole
 * table once all entries are used, then mixes each drawn entry with shifts and xors.
 */
package unnamed;

public final class MersenneTwister {
    private long[] state;
    private long[] mag01;
    private int index;

    public MersenneTwister() {
        state = new long[624];
        mag01 = new long[2];
        // 625 marks a generator that has not been seeded yet
        index = 625;
        mag01[0] = 0L;
        mag01[1] = -1727483681L;
    }

    public void setSeed(long seed) {
        state[0] = seed & ~0L;
        // Each entry is the previous one times 69069. index is left at 624, so the next draw
        // regenerates the table.
        index = 1;
        while (index < 624) {
            state[index] = 69069L * state[index - 1] & ~0L;
            index++;
        }
    }

    public int nextInt(int bound) {
        if (index >= 624) {
            // An unseeded generator seeds itself with 4357 on first use.
            if (index == 625) {
                setSeed(4357L);
            }
            long validBits;
            int i;
            for (i = 0; i < 227; i++) {
                // Combines bits 31 and up of an entry with the low 31 bits of the next, shifts
                // right, and xors in the entry 397 ahead (wrapping) and a mag01 value picked by
                // the low bit.
                validBits = state[i] & ~0x7fffffffL | state[i + 1] & 0x7fffffffL;
                state[i] = state[i + 397] ^ validBits >> 1
                        ^ mag01[(int) (validBits & 1L)];
            }
            while (i < 623) {
                validBits = state[i] & ~0x7fffffffL | state[i + 1] & 0x7fffffffL;
                state[i] = state[i - 227] ^ validBits >> 1
                        ^ mag01[(int) (validBits & 1L)];
                i++;
            }
            validBits = state[623] & ~0x7fffffffL | state[0] & 0x7fffffffL;
            state[623] = state[396] ^ validBits >> 1
                    ^ mag01[(int) (validBits & 1L)];
            index = 0;
        }
        long y = state[index++];
        y ^= shiftRight11(y);
        y ^= shiftLeft7(y) & ~0x62d3a97fL;
        y ^= shiftLeft15(y) & ~0x1039ffffL;
        y ^= shiftRight18(y);
        // bound must be nonzero; the remainder takes the sign of y.
        return (int) (y % bound);
    }

    private static long shiftRight11(long x) {
        return x >> 11;
    }

    private static long shiftLeft7(long x) {
        return x << 7;
    }

    private static long shiftLeft15(long x) {
        return x << 15;
    }

    private static long shiftRight18(long x) {
        return x >> 18;
    }
}
