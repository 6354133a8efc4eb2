/*
 * Chooses the communicator for a connection: the encrypting implementation when useSSL is true,
 * otherwise the plain-channel one.
 */
package com.dorvovia.pubsub.impl;

class SpGatewayCommunicatorFactory {
  public static SpGatewayCommunicator create(boolean shouldSwap, String host, int port, boolean useSSL) {
    SpGatewayCommunicator gc = null;
    if (useSSL == true) {
      gc = new SpGatewayCommunicatorEncryptBaseImpl(shouldSwap, host, port);
    } else {
      gc = new SpGatewayCommunicatorNonEncryptBaseImpl(shouldSwap, host, port);
    }
    return gc;
  }
}
