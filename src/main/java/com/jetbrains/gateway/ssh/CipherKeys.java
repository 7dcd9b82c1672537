package com.jetbrains.gateway.ssh;

import java.util.ArrayList;
import java.util.Vector;

public class CipherKeys implements SshTunnel {

    private int[] shifts;
    private long bits;
    private static long[] powers;
    static int[] offsetTable;
    private static Object lock;
    private static Vector holders;
    private static ArrayList keyList;
    private static int registrySize;
    private static int growStep;

    private static int lookupStart = 51;
    private static int maxDepth = 17;
    private long tag;
    private long[] masks;
    private SshTunnel next;

    public static Object getLock() {
        return lock;
    }

    public static SshTunnel create(long l1, long l2, Object holder) {
        ChainTable.setReady(l1 > 0);
        SshTunnel key1 = wrap(l1);
        SshTunnel key2 = wrap(l2);
        SshTunnel result = ChainTable.resolve(key1, key2);
        if (holder != null) {
            // Kept in a static list, so holders stay reachable for the class's lifetime.
            holders.add(holder);
        }
        return result;
    }

    static SshTunnel lookup(long key) {
        // Bits 51..63 give a 13-bit index, so idx is 0..8191.
        int idx = (int) extract(key, lookupStart, 63, offsetTable, powers);
        if (idx < registrySize)
            return (SshTunnel) keyList.get(idx);

        // Keys built in the same block of 128 share one shift array. Cloning at each block start,
        // including the first, keeps later keys from sharing an array with earlier ones.
        if (keyList.size() % growStep == 0)
            offsetTable = (int[]) offsetTable.clone();
        CipherKeys newKey = new CipherKeys(key);
        keyList.add(newKey);
        return newKey;
    }

    private static SshTunnel wrap(long bits) {
        return new CipherKeys(bits);
    }

    static void reset(ChainTable table) {
        // Entries at or past this index are added later by lookup.
        registrySize = keyList.size();
        sortRegistry();
        table.activate();
    }
    
    /**
     * Sorting runs before offsetTable is replaced. Existing keys keep the array captured at
     * construction, and only new keys see the new table.
     */
    static void initShifts(ChainTable table) {
        sortRegistry();
        
        int[] x = new int[64];
        x[0] = -50;
        x[1] = -18;
        x[2] = -38;
        x[3] = -59;
        x[4] = -59;
        x[5] = -42;
        x[6] = -15;
        x[7] = -30;
        x[8] = -16;
        x[9] = -44;
        x[10] = -22;
        x[11] = -34;
        x[12] = -10;
        x[13] = -44;
        x[14] = -24;
        x[15] = -39;
        x[16] = -25;
        x[17] = -44;
        x[18] = -13;
        x[19] = 18;
        x[20] = -5;
        x[21] = 15;
        x[22] = 10;
        x[23] = -20;
        x[24] = 16;
        x[25] = 5;
        x[26] = -18;
        x[27] = -21;
        x[28] = -24;
        x[29] = -29;
        x[30] = -21;
        x[31] = 13;
        x[32] = 22;
        x[33] = -1;
        x[34] = 1;
        x[35] = -4;
        x[36] = -6;
        x[37] = 30;
        x[38] = 24;
        x[39] = 4;
        x[40] = 38;
        x[41] = 25;
        x[42] = 6;
        x[43] = 20;
        x[44] = 18;
        x[45] = 34;
        x[46] = -13;
        x[47] = 42;
        x[48] = 21;
        x[49] = -7;
        x[50] = 50;
        x[51] = 21;
        x[52] = 24;
        x[53] = 44;
        x[54] = 39;
        x[55] = -5;
        x[56] = 7;
        x[57] = 44;
        x[58] = 29;
        x[59] = 13;
        x[60] = 5;
        x[61] = 44;
        x[62] = 59;
        x[63] = 59;
        offsetTable = x;
        
        table.reset();
    }

    private CipherKeys(long bits) {
        this.bits = bits;
        this.shifts = offsetTable;
        this.masks = powers;
    }

    @Override
    public long adjustWindow(long window) {
        // The slice is read before the XOR, so the caller gets the old bits. Each peer applies the
        // same window with its own tag.
        long offset = slice(8, 55);
        this.bits ^= window ^ tag;
        if (next != null) {
            next.adjustWindow(window);
        }
        return offset;
    }

    @Override
    public void setWindowSize(long size) {
        this.tag = size;
    }

    @Override
    public void attachPeer(SshTunnel peer) {
        if (this == peer)
            return;

        // Walks to the chain's end, refusing to link a node to itself at each hop.
        if (this.next == null) {
            this.next = peer;
        } else {
            this.next.attachPeer(peer);
        }
    }

    @Override
    public int hashCode() {
        // These 8 low bits are among the 56 compared by equals, so equal keys hash alike.
        return (int) prefix(8);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (other instanceof CipherKeys) {
            return prefix(56) == ((CipherKeys)other).prefix(56);
        }
        return false;
    }

    @Override
    public boolean canForwardTo(SshTunnel other) {
        if (this == other)
            return true;

        if (other instanceof CipherKeys) {
            // Both slices are 8-bit and non-negative, so the difference cannot overflow.
            return slice(56, 63) - ((CipherKeys)other).slice(56, 63) <= 0;
        }
        return true;
    }

    @Override
    public int[] getPorts() {
        return shifts;
    }

    private long prefix(int length) {
        return slice(0, length - 1);
    }

    private long slice(int start, int end) {
        return extract(bits, start, end, shifts, masks);
    }

    /**
     * Bit i of bits is moved by shifts[i] (positive toward bit 0, negative toward bit 63), then
     * only positions start..end are kept, right-aligned. For start=8, end=55: shift left 8, then
     * right 16, giving a 48-bit value.
     */
    private static long extract(long bits, int start, int end, int[] shifts, long[] bitmasks) {
        long subset = 0;
        int maxLength = shifts.length;
        for (int i = 0; i < maxLength; i++) {
            long mask = bits & powers[i];
            int shift = shifts[i];
            if (mask == 0) {
                continue;
            }
            if (shift > 0) { //moves the bit towards the low end
                mask >>>= shift;
            } else if (shift < 0) { //moves the bit towards the high end
                int val = ~shift; // ~shift + 1 == -shift
                mask <<= val + 1;
            }
            //if constant 0: do nothing
            subset |= mask;
        }
        int val = 64 - 1 - end;
        if (val > 0) {
            subset <<= val;
        }
        val = start + 64 - 1 - end;
        if (val > 0) {
            subset >>>= val;
        }
        return subset;
    }

    private static void sortRegistry() {
        ArrayList copy = new ArrayList(keyList);
        mergeSort(0, keyList.size() - 1, keyList, copy, 0);
    }

    private static void mergeSort(int low, int high, ArrayList out, ArrayList tmp, int depth) {
        if (low < high) {
            int mid = low + (high - low) / 2;
            depth++;
            //Recursion stops at maxDepth; deeper ranges are only merged.
            if (depth < maxDepth) {
                mergeSort(low, mid, out, tmp, depth);
                mergeSort(mid + 1, high, out, tmp, depth);
            }
            merge(low, mid, high, out, tmp);
        }
    }

    private static void merge(int low, int middle, int high, ArrayList out, ArrayList tmp) {
        int i = low, j = middle + 1, k = low;
        for (int pos = low; pos <= high; pos++) {
            tmp.set(pos, out.get(pos));
        }
        while (i <= middle && j <= high) {
            SshTunnel value;
            // Ties take the left element, so equal keys keep their order.
            if (((SshTunnel) tmp.get(i)).canForwardTo((SshTunnel) tmp.get(j)))
                value = (SshTunnel) tmp.get(i++);
            else
                value = (SshTunnel) tmp.get(j++);
            out.set(k++, value);
        }
        // Left-over right-half entries are already in place in out, so only the left half needs
        // copying.
        while (i <= middle) {
            out.set(k++, tmp.get(i++));
        }
    }

    static {
        growStep = 128;
        // Must be filled before initKeys, since constructors capture powers and extract reads it.
        powers = new long[64];
        long curPow = 1;
        for (int i = 0; i < 64; i++) {
            powers[i] = curPow;
            curPow <<= 1;
        }

        lock = new Object();
        holders = new Vector();
        keyList = new ArrayList();
        initKeys();
        registrySize = keyList.size();
        sortRegistry();
    }
}
