/*
 * Gateway connection that does all reading and writing directly on a blocking SocketChannel; the
 * buffered streams built in start are only exposed through getters. Each read fills a ByteBuffer
 * by looping on read until it is full or the channel reports end of stream (-1), which becomes a
 * -1 return or GW_RETURN_SOCKET_ERROR. start must run before any I/O; until then the channel is
 * null and each method returns its error value. readRecordLength and readRecord share the caller's
 * record buffer and are called in that order.
 */
package com.dorvovia.pubsub.impl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.util.Vector;

/**
 * Gateway communicator over a plain, unencrypted socket channel.
 */
class SpGatewayCommunicatorNonEncryptBaseImpl extends SpGatewayCommunicator {
  private SocketChannel mySocketChannel = null;
  private Socket mySocket = null;
  private DataInputStream myInputStream = null;
  private DataOutputStream myOutputStream = null;
  private ByteOrder byteOrder;
  private String host;
  private int port;

  SpGatewayCommunicatorNonEncryptBaseImpl(boolean shouldSwap, String host_, int port_) {
    byteOrder = shouldSwap == true ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
    this.host = host_;
    this.port = port_;
  }

  public Socket getSocket() {
    return mySocket;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public ByteOrder getByteOrder() {
    return byteOrder;
  }

  public SocketChannel getUnencryptedChannel() {
    return mySocketChannel;
  }

  public OutputStream getOutputStream() {
    return myOutputStream;
  }

  public InputStream getInputStream() {
    return myInputStream;
  }

  /**
   * Sends from the request's current position to its limit, looping because a single write may
   * send only part of it. The request ends with its position at its limit.
   */
  public SpGatewayReturnInfo executeGatewayRequest(ByteBuffer request) throws IOException {
    if (mySocketChannel == null) {
      return SpGatewayReturnInfo.GW_RETURN_SOCKET_ERROR;
    }
    mySocketChannel.write(request);
    while (request.remaining() > 0) {
      mySocketChannel.write(request);
    }
    // Read the 1-byte return code followed by the 8-byte secondary return code.
    ByteBuffer bb = ByteBuffer.allocate(9);

    bb.order(byteOrder);
    int n = mySocketChannel.read(bb);
    while (n != -1 && bb.hasRemaining()) {
      n = mySocketChannel.read(bb);
    }
    // End of stream before all nine bytes arrive is reported as a socket error rather than as a
    // partial return code.
    if (n == -1) {
      bb = null;
      return SpGatewayReturnInfo.GW_RETURN_SOCKET_ERROR;
    }
    // flip moves the position back to 0 so the code and the secondary code are read from the
    // start.
    bb.flip();
    byte rc = bb.get();
    long rc2 = bb.getLong();
    bb = null;
    return new SpGatewayReturnInfo(rc, rc2);
  }

  public SpGatewayReturnInfo executeGatewayRequestNoAck(ByteBuffer request) throws IOException {
    if (mySocketChannel == null) {
      return SpGatewayReturnInfo.GW_RETURN_SOCKET_ERROR;
    }
    mySocketChannel.write(request);
    while (request.remaining() > 0) {
      mySocketChannel.write(request);
    }
    return SpGatewayReturnInfo.GW_RETURN_SUCCESS;
  }

  public int readOpCode() throws IOException {
    if (mySocketChannel == null) {
      return -1;
    }
    ByteBuffer bb = ByteBuffer.allocate(1);
    int n = mySocketChannel.read(bb);
    while (n != -1 && bb.hasRemaining()) {
      n = mySocketChannel.read(bb);
    }
    if (n == -1) {
      return -1;
    } else {
      int opCode = bb.get(0) & 0xff;
      bb = null;
      return opCode;
    }
  }

  public int readStreamId() throws IOException {
    if (mySocketChannel == null) {
      return -1;
    }
    ByteBuffer bb = ByteBuffer.allocate(4);
    bb.order(byteOrder);
    int n = mySocketChannel.read(bb);
    while (n != -1 && bb.hasRemaining()) {
      n = mySocketChannel.read(bb);
    }
    if (n == -1) {
      return -1;
    } else {
      int sid = bb.getInt(0);
      bb = null;
      return sid;
    }
  }

  // Reads the 4-byte length that precedes each record into the start of recordbb.
  public int readRecordLength(ByteBuffer recordbb) throws IOException {
    if (mySocketChannel == null) {
      return -1;
    }
    // The length is read into bytes 0-3 of recordbb itself and decoded in recordbb's own byte
    // order. The limit is left at 4, and zero or negative values are returned as they are.
    recordbb.rewind();
    recordbb.limit(4);
    int n = mySocketChannel.read(recordbb);
    while (n != -1 && recordbb.hasRemaining()) {
      n = mySocketChannel.read(recordbb);
    }
    if (n == -1) {
      return -1;
    } else {
      return recordbb.getInt(0);
    }
  }

  /**
   * Writes recordLength at offset 0 and fills from offset 4 up to recordbb's limit, so
   * recordLength does not bound the read. The caller must set the limit (e.g. to recordLength)
   * after readRecordLength, which leaves it at 4, or nothing is read.
   */
  public int readRecord(ByteBuffer recordbb, int recordLength) throws IOException {
    if (mySocketChannel == null) {
      return -1;
    }
    recordbb.rewind();
    recordbb.putInt(0, recordLength);
    recordbb.position(4);
    int n = mySocketChannel.read(recordbb);
    while (n != -1 && recordbb.hasRemaining()) {
      n = mySocketChannel.read(recordbb);
    }
    if (n == -1) {
      return -1;
    }
    return 0;
  }

  public int readInteger() throws IOException {
    if (mySocketChannel == null) {
      return -1;
    }
    ByteBuffer bb = ByteBuffer.allocate(4);
    bb.order(byteOrder);
    int n = mySocketChannel.read(bb);
    while (n != -1 && bb.hasRemaining()) {
      n = mySocketChannel.read(bb);
    }
    if (n == -1) {
      return -1;
    } else {
      int numRet = bb.getInt(0);
      bb = null;
      return numRet;
    }
  }

  public int readName(Vector stringVector) throws IOException {
    int rc = 0;
    String name;
    // When the channel is null, readInteger returns -1, so this method returns before touching the
    // channel.
    int nameLength = readInteger();
    if (nameLength <= 0) {
      return -1;
    }
    ByteBuffer bb = ByteBuffer.allocate(nameLength);
    bb.order(byteOrder);
    int n = mySocketChannel.read(bb);
    while (n != -1 && bb.hasRemaining()) {
      n = mySocketChannel.read(bb);
    }
    if (n == -1) {
      bb = null;
      return -1;
    }
    // Drop the trailing null terminator.
    if (nameLength > 0) {
      nameLength--;
    }
    // e.g. a length of 6 yields 5 decoded bytes, and a length of 1 yields an empty string.
    byte[] nameArray = new byte[nameLength];
    bb.flip();
    bb.get(nameArray, 0, nameLength);
    bb = null;
    try {
      name = new String(nameArray, 0, nameLength, DEFAULT_CHAR_ENCODING);
    } catch (UnsupportedEncodingException uee) {
      return -1;
    }
    nameArray = null;
    stringVector.add(name);
    return rc;
  }

  public SpGatewayReturnInfo start() throws IOException {
    mySocketChannel = SocketChannel.open(new InetSocketAddress(this.host, this.port));
    mySocket = mySocketChannel.socket();
    myOutputStream = new DataOutputStream(new BufferedOutputStream(mySocket.getOutputStream(), 128));
    myInputStream = new DataInputStream(new BufferedInputStream(mySocket.getInputStream()));
    return SpGatewayReturnInfo.GW_RETURN_SUCCESS;
  }

  /**
   * The channel is closed first, then the streams and socket over that same connection. Each field
   * is set to null, so a second stop does nothing.
   */
  public SpGatewayReturnInfo stop() throws IOException {
    if (mySocketChannel != null) {
      if (mySocketChannel.isOpen()) {
        mySocketChannel.close();
      }
      mySocketChannel = null;
    }
    if (myOutputStream != null) {
      myOutputStream.close();
      myOutputStream = null;
    }
    if (myInputStream != null) {
      myInputStream.close();
      myInputStream = null;
    }
    if (mySocket != null) {
      mySocket.close();
      mySocket = null;
    }
    return SpGatewayReturnInfo.GW_RETURN_SUCCESS;
  }
}
