/*
 * Carries the outcome of a gateway exchange: the gateway's rc, the secondary rc2, and a local
 * socket-error flag. Replies decoded from the wire use the two-argument constructor, so their
 * socketError is 0 and isSuccess depends only on rc being 0. The two shared constants stand for a
 * successful send with no reply and for a connection failure.
 */
package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpGatewayConstants;

class SpGatewayReturnInfo {
  static final SpGatewayReturnInfo GW_RETURN_SUCCESS = new SpGatewayReturnInfo(SpGatewayConstants.GWRC_SUCCESS, SpGatewayConstants.GWRC2_NOERROR, SpGatewayConstants.GWSOCKET_SUCCESS);
  static final SpGatewayReturnInfo GW_RETURN_SOCKET_ERROR = new SpGatewayReturnInfo(SpGatewayConstants.GWRC_FAILURE, SpGatewayConstants.GWRC2_UNKNOWN, SpGatewayConstants.GWSOCKET_FAILURE); // rc 1 means an error, socketError set

  private byte rc;
  private long rc2;
  private int socketError;

  SpGatewayReturnInfo(byte rc_, long rc2_) {
    this.rc = rc_;
    this.rc2 = rc2_;
    this.socketError = 0;

  }

  SpGatewayReturnInfo(byte rc_, long rc2_, int socketError_) {
    this.rc = rc_;
    this.rc2 = rc2_;
    this.socketError = socketError_;
  }

  byte getRc() {
    return this.rc;
  }

  long getRc2() {
    return this.rc2;
  }

  int getSocketError() {
    return this.socketError;
  }

  /**
   * Both rc and socketError must be 0; a nonzero rc2 alone does not count as failure.
   */
  boolean isSuccess() {
    if (this.rc == 0 && this.socketError == 0) {
      return true;
    } else {
      return false;
    }
  }

  boolean isSocketError() {
    if (this.socketError != 0) {
      return true;
    } else {
      return false;
    }
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("[").append("rc=").append(this.rc).append(", rc2=").append(this.rc2).append(", socketError=").append(this.socketError).append("]");
    return sb.toString();
  }

}
