package com.jetbrains.gateway.ssh;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

// Runs in a JVM of its own (see the pom), where no create has run and the registry holds the seeds alone.
class RegistryTest {

    @Test
    void registryHoldsTheSeedsSortedAndLookupAppendsPastIt() {
        Set<SshTunnel> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        SshTunnel previous = null;
        for (int i = 0; i < 3360; i++) {
            SshTunnel key = CipherKeys.lookup(Keys.seedAt(i));
            assertSame(key, CipherKeys.lookup(Keys.seedAt(i)));
            assertTrue(previous == null || previous.canForwardTo(key), "index " + i);
            seen.add(key);
            previous = key;
        }
        assertEquals(3360, seen.size());

        SshTunnel appended = CipherKeys.lookup(Keys.seedAt(3360));
        assertNotSame(appended, CipherKeys.lookup(Keys.seedAt(3360)));
        assertEquals(List.of(Keys.seedAt(3360)), Keys.chainBits(appended));
    }

    @Test
    void lookupGivesEachBlockOf128AppendedKeysACopyOfTheShiftTable() {
        long past = Keys.seedAt(8191);
        int[] shifts = CipherKeys.lookup(past).getPorts();
        SshTunnel start = null;
        for (int i = 0; i < 128 && start == null; i++) {
            SshTunnel key = CipherKeys.lookup(past);
            if (key.getPorts() != shifts)
                start = key;
        }
        assertNotNull(start);
        assertArrayEquals(shifts, start.getPorts());
        for (int i = 1; i < 128; i++)
            assertSame(start.getPorts(), CipherKeys.lookup(past).getPorts());
        assertNotSame(start.getPorts(), CipherKeys.lookup(past).getPorts());
    }
}
