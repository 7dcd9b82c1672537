package com.jetbrains.gateway.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class ChainTableTest {

    @Test
    void createChainsSecondKeysOntoOneHeadWhileTheFirstSeedIsPositive() {
        SshTunnel head = CipherKeys.create(11, 7, null);
        assertSame(head, CipherKeys.create(11, 9, new Object()));
        assertEquals(List.of(11L, 7L, 9L), Keys.chainBits(head));

        SshTunnel own = CipherKeys.create(-11, 7, null);
        SshTunnel other = CipherKeys.create(-11, 9, null);
        assertNotSame(own, other);
        assertEquals(own, other);
        assertEquals(List.of(-11L, 9L), Keys.chainBits(other));
    }

    @Test
    void firstKeysEqualInTheirLow56BitsShareAHead() {
        int[] shifts = Keys.fresh(0).getPorts();
        long seed1 = Keys.seedFor(0x0012345678ABCD08L, shifts);
        long seed2 = Keys.seedFor(0xA512345678ABCD08L, shifts);
        assertTrue(seed1 > 0 && seed2 > 0 && seed1 != seed2);

        SshTunnel head = CipherKeys.create(seed1, 1, null);
        assertSame(head, CipherKeys.create(seed2, 2, null));
        assertEquals(List.of(seed1, 1L, 2L), Keys.chainBits(head));
    }

    @Test
    void resetStartsAnEmptyTable() {
        SshTunnel head = CipherKeys.create(13, 7, null);
        new ChainTable().reset();
        SshTunnel after = CipherKeys.create(13, 9, null);
        assertNotSame(head, after);
        assertEquals(List.of(13L, 9L), Keys.chainBits(after));
    }

    @Test
    void createWaitsWhileTheLockIsHeld() throws InterruptedException {
        Keys.fresh(0);
        Thread other = new Thread(() -> CipherKeys.create(17, 1, null));
        synchronized (CipherKeys.getLock()) {
            blockOn(other);
        }
        other.join(5000);
        assertFalse(other.isAlive());
    }

    @Test
    void aCreateWaitingForTheLockKeepsItsOwnFirstSeedsSign() throws InterruptedException {
        SshTunnel head = CipherKeys.create(23, 7, null);
        SshTunnel[] got = new SshTunnel[1];
        Thread positive = new Thread(() -> got[0] = CipherKeys.create(23, 9, null));
        Thread negative = new Thread(() -> CipherKeys.create(-23, 1, null));
        synchronized (CipherKeys.getLock()) {
            // Both have set their flag and wait in resolve, the negative one last.
            blockOn(positive);
            blockOn(negative);
        }
        positive.join(5000);
        negative.join(5000);
        assertSame(head, got[0]);
        assertEquals(List.of(23L, 7L, 9L), Keys.chainBits(head));
    }

    private static void blockOn(Thread thread) throws InterruptedException {
        thread.start();
        long end = System.nanoTime() + 5_000_000_000L;
        while (thread.getState() != Thread.State.BLOCKED && System.nanoTime() < end)
            Thread.sleep(5);
        assertEquals(Thread.State.BLOCKED, thread.getState());
    }
}
