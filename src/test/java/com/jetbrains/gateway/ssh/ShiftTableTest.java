package com.jetbrains.gateway.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

// Runs in a JVM of its own (see the pom), so its create is the first one.
class ShiftTableTest {

    private static SshTunnel registered(int index) {
        return CipherKeys.lookup(Keys.seedAt(index));
    }

    @Test
    void firstCreateInstallsNewShiftsAndResetRegistersAppendedKeys() {
        int[] before = CipherKeys.offsetTable;
        SshTunnel old = registered(0);
        long oldWindow = old.adjustWindow(0);

        SshTunnel key = CipherKeys.create(-3, 4, null);
        assertSame(CipherKeys.offsetTable, key.getPorts());
        assertFalse(Arrays.equals(before, key.getPorts()));
        assertSame(old, registered(0));
        assertEquals(oldWindow, old.adjustWindow(0));

        // Two keys of one seed tie, so the sort must keep them in the order lookup appended them.
        SshTunnel first = registered(3360);
        SshTunnel second = registered(3360);
        new ChainTable().reset();
        int at = -1;
        for (int i = 0; i < 3362 && at < 0; i++) {
            if (registered(i) == first)
                at = i;
        }
        assertTrue(at >= 0);
        assertSame(second, registered(at + 1));
        assertSame(registered(3361), registered(3361));
    }
}
