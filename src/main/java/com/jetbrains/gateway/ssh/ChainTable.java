package com.jetbrains.gateway.ssh;

import java.util.HashMap;

class ChainTable {

    // Per thread: another thread's create may set its own flag while this one waits for the lock.
    private static ThreadLocal ready = new ThreadLocal();
    private static ChainTable active;
    private HashMap chains = new HashMap();

    @SuppressWarnings("unchecked")
    static void setReady(boolean ready) {
        ChainTable.ready.set(ready);
    }

    @SuppressWarnings("unchecked")
    static SshTunnel resolve(SshTunnel key1, SshTunnel key2) {
        synchronized (CipherKeys.getLock()) {
            SshTunnel result = key1;
            if (Boolean.TRUE.equals(ready.get())) {
                // Keyed by CipherKeys.equals, so an equal first key finds the head built before it.
                SshTunnel head = (SshTunnel) active.chains.putIfAbsent(key1, key1);
                if (head != null)
                    result = head;
            }
            result.attachPeer(key2);
            return result;
        }
    }

    void reset() {
        chains.clear();
        CipherKeys.reset(this);
    }

    void activate() {
        active = this;
    }

    static {
        // Runs on create's first call to setReady, so the new shift table is in force before
        // create wraps its seeds.
        CipherKeys.initShifts(new ChainTable());
    }
}
