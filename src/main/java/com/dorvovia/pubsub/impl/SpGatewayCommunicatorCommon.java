/*
 * Declares the operations a gateway connection provides: starting and stopping it, sending a
 * request with or without waiting for the return-code reply, and reading an opcode, stream id,
 * record length and record from the incoming data. Implementations fix one byte order at
 * construction and expose the underlying socket, channel and streams through getters.
 */
package com.dorvovia.pubsub.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;

interface SpGatewayCommunicatorCommon {
  public static final String DEFAULT_CHAR_ENCODING = "UTF-8";

  public SpGatewayReturnInfo start() throws IOException;

  public SpGatewayReturnInfo stop() throws IOException;

  public SpGatewayReturnInfo executeGatewayRequest(ByteBuffer bb) throws IOException;

  public SpGatewayReturnInfo executeGatewayRequestNoAck(ByteBuffer bb) throws IOException;

  // OpCode
  public int readOpCode() throws IOException;

  public int readRecord(ByteBuffer recordbb, int recordLen) throws IOException;

  // Stream ID
  public int readStreamId() throws IOException;

  public int readRecordLength(ByteBuffer recordbb) throws IOException;

  public SocketChannel getUnencryptedChannel();

  public InputStream getInputStream();

  public OutputStream getOutputStream();

  public ByteOrder getByteOrder();

  public Socket getSocket();

  public String getHost();

  public int getPort();
}
