package com.jetbrains.gateway.ssh;

public interface SshTunnel {

  void attachPeer(SshTunnel peer);

  int[] getPorts();

  long adjustWindow(long delta);

  void setWindowSize(long delta);

  boolean canForwardTo(SshTunnel peer);
}
