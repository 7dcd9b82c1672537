package com.jetbrains.gateway.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class CipherKeysTest {

    @Test
    void adjustWindowReturnsTheOldWindowAndEveryPeerAppliesItWithItsOwnTag() {
        SshTunnel head = CipherKeys.create(-5, 1, null);
        SshTunnel tail = CipherKeys.create(-6, 2, null);
        head.attachPeer(tail);
        head.attachPeer(head);
        assertEquals(List.of(-5L, 1L, -6L, 2L), Keys.chainBits(head));

        head.setWindowSize(0x100);
        tail.setWindowSize(0x30000);
        long w = 0xF0F0F0L;
        assertEquals(Keys.window(-5, head.getPorts()), head.adjustWindow(w));
        assertEquals(List.of(-5 ^ w ^ 0x100, 1 ^ w, -6 ^ w ^ 0x30000, 2 ^ w), Keys.chainBits(head));
    }

    @Test
    void equalityTakesTheLow56BitsAndOrderTheTop8() {
        int[] shifts = Keys.fresh(0).getPorts();
        long low = 0x0012345678ABCDEFL;
        SshTunnel a = Keys.fresh(Keys.seedFor(0x01L << 56 | low, shifts));
        SshTunnel b = Keys.fresh(Keys.seedFor(0xF0L << 56 | low, shifts));
        SshTunnel c = Keys.fresh(Keys.seedFor(0xF0L << 56 | low ^ 1L << 55, shifts));
        SshTunnel d = Keys.fresh(Keys.seedFor(0x01L << 56 | low ^ 1L << 8, shifts));

        assertEquals(a, b);
        assertEquals(0xEF, a.hashCode());
        assertEquals(a.hashCode(), b.hashCode());
        assertNotEquals(b, c);
        assertNotEquals(a, d);
        assertEquals(a.hashCode(), d.hashCode());

        assertTrue(a.canForwardTo(b));
        assertFalse(b.canForwardTo(a));
        assertTrue(b.canForwardTo(c));
        assertTrue(c.canForwardTo(b));
    }

    @Test
    void eachBitMovesByItsShiftInEitherDirectionAndTheWindowKeepsBits8To55() {
        int[] shifts = Keys.fresh(0).getPorts();
        for (int i = 0; i < 64; i++) {
            int to = i - shifts[i];
            long expected = to >= 8 && to <= 55 ? 1L << (to - 8) : 0;
            assertEquals(expected, Keys.fresh(1L << i).adjustWindow(0), "seed bit " + i);
        }
    }
}
