/*
 * Declares a tunnel contract: peer pairing, port reporting, forwarding checks and window sizing.
 */
package com.jetbrains.gateway.ssh;

public interface SshTunnel {

  void attachPeer(SshTunnel peer);

  int[] getPorts();

  long adjustWindow(long window);

  void setWindowSize(long size);

  boolean canForwardTo(SshTunnel peer);
}
