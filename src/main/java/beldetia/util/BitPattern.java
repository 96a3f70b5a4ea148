package beldetia.util;

import java.util.BitSet;

/**
 * A fixed length bit pattern that can also be used as a binary counter (bit 0 is the lowest).
 */
public class BitPattern implements Cloneable {
    private final int length;
    private BitSet bits;

    /** Creates a pattern of n bits, all clear. */
    public BitPattern(int n) {
        length = n;
        bits = new BitSet(n);
    }

    public boolean get(int i) {
        return bits.get(i);
    }

    public void set(int i) {
        bits.set(i);
    }

    /** Sets this to this XOR p. */
    public void xor(BitPattern p) {
        bits.xor(p.bits);
    }

    /** Increments the pattern as a binary number; overflow wraps to zero. */
    public void next() {
        int i = bits.nextClearBit(0);
        bits.clear(0, Math.min(i, length));
        if (i < length)
            bits.set(i);
    }

    public Object clone() {
        try {
            BitPattern p = (BitPattern) super.clone();
            p.bits = (BitSet) bits.clone();
            return p;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
