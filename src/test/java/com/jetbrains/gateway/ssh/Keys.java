package com.jetbrains.gateway.ssh;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

// Test helpers: reach the keys of a chain, and build seeds from the bits a shift table gives.
final class Keys {

    private Keys() {
    }

    // The second key of a create whose first seed is not positive: a new key, never resolved
    // against the chain table.
    static SshTunnel fresh(long seed) {
        return (SshTunnel) read(CipherKeys.create(0, seed, null), "next");
    }

    // The raw bits of every key along the chain, head first.
    static List<Long> chainBits(SshTunnel head) {
        List<Long> bits = new ArrayList<>();
        // Bounded, so a chain that loops back on itself shows as too long instead of hanging.
        for (Object key = head; key != null && bits.size() < 16; key = read(key, "next"))
            bits.add((Long) read(key, "bits"));
        return bits;
    }

    // The seed whose bits land on moved once shifts has moved bit i to i - shifts[i].
    static long seedFor(long moved, int[] shifts) {
        long seed = 0;
        for (int i = 0; i < 64; i++) {
            if ((moved >>> (i - shifts[i]) & 1) != 0)
                seed |= 1L << i;
        }
        return seed;
    }

    // A seed whose bits 51..63, after the current shift table, give this lookup index.
    static long seedAt(int index) {
        return seedFor((long) index << 51, CipherKeys.offsetTable);
    }

    // The 48-bit window that adjustWindow reads: bits 8..55 after the shift table.
    static long window(long seed, int[] shifts) {
        long moved = 0;
        for (int i = 0; i < 64; i++) {
            if ((seed >>> i & 1) != 0)
                moved |= 1L << (i - shifts[i]);
        }
        return moved >>> 8 & 0xFFFFFFFFFFFFL;
    }

    private static Object read(Object key, String name) {
        try {
            Field field = CipherKeys.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(key);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
