/*
 * Gateway connection that starts on a plain socket channel, asks the gateway to switch to SSL, and
 * then does all further I/O through buffered data streams over the socket returned by
 * SpSSLFactory. start must run first, because every read and write method checks that both streams
 * exist and otherwise returns -1 or GW_RETURN_SOCKET_ERROR without touching the network.
 * Multi-byte values from the gateway are decoded in the byte order chosen by the constructor.
 * readRowDef in the base class drives readName and readInteger to parse a stream definition.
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

class SpGatewayCommunicatorEncryptBaseImpl extends SpGatewayCommunicator {
  private ByteOrder byteOrder;
  private String host;
  private int port;
  private SocketChannel plainChannel = null;
  private Socket baseSocket = null;
  private Socket mySocket = null;
  private DataInputStream myInputStream = null;
  private DataOutputStream myOutputStream = null;

  /**
   * shouldSwap true selects big-endian and false selects little-endian. Nothing connects until
   * start.
   */
  SpGatewayCommunicatorEncryptBaseImpl(boolean shouldSwap, String host_, int port_) {
    byteOrder = shouldSwap == true ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
    this.host = host_;
    this.port = port_;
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
    return plainChannel;
  }

  public Socket getSocket() {
    return mySocket;
  }

  public OutputStream getOutputStream() {
    return myOutputStream;
  }

  public InputStream getInputStream() {
    return myInputStream;
  }

  public SpGatewayReturnInfo start() throws IOException {
    plainChannel = SocketChannel.open(new InetSocketAddress(this.host, this.port));
    baseSocket = plainChannel.socket();
    // Streams over the plain socket exist while sendSSLEncryptRequest runs with this communicator.
    // On success they are replaced by streams over the SSL socket.
    myOutputStream = new DataOutputStream(new BufferedOutputStream(baseSocket.getOutputStream(), 128));
    myInputStream = new DataInputStream(new BufferedInputStream(baseSocket.getInputStream()));

    // Ask the gateway to switch to SSL before wrapping the plain socket.
    SpGatewayReturnInfo sslRet = SpGatewayUtilities.sendSSLEncryptRequest(this, byteOrder);
    // On refusal the channel is closed and stop clears every field. The gateway's return info then
    // goes back to the caller unchanged.
    if (sslRet.isSuccess() != true) {
      plainChannel.close();
      this.stop();
      return sslRet;
    }

    mySocket = SpSSLFactory.createSocket(baseSocket, this.host, this.port, true);
    myOutputStream = new DataOutputStream(new BufferedOutputStream(mySocket.getOutputStream(), 128));
    myInputStream = new DataInputStream(new BufferedInputStream(mySocket.getInputStream()));
    return SpGatewayReturnInfo.GW_RETURN_SUCCESS;
  }

  public SpGatewayReturnInfo stop() throws IOException {
    if (plainChannel != null) {
      if (plainChannel.isOpen()) {
        plainChannel.close();
      }
      plainChannel = null;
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

  /**
   * Copies limit() bytes starting at the request's current position, so the request must be at
   * position 0 with its limit at the end of the data. The flush pushes the 128-byte buffered
   * output out before the method waits for the reply.
   */
  public SpGatewayReturnInfo executeGatewayRequest(ByteBuffer request) throws IOException {
    if (myInputStream != null && myOutputStream != null) {
      byte[] myByteArray;
      myByteArray = new byte[request.limit()];
      request.get(myByteArray);
      // This can throw an IOException
      myOutputStream.write(myByteArray);
      myOutputStream.flush();
      // Read the 1-byte return code followed by the 8-byte secondary return code.
      byte[] rcByte = new byte[9];
      // readFully blocks until all nine bytes arrive and throws EOFException if the stream ends
      // first.
      myInputStream.readFully(rcByte);
      ByteBuffer bb = ByteBuffer.wrap(rcByte);
      bb.order(byteOrder);
      byte rc = bb.get();
      long rc2 = bb.getLong();
      myByteArray = null;
      rcByte = null;
      bb = null;
      return new SpGatewayReturnInfo(rc, rc2);
    } else {
      return SpGatewayReturnInfo.GW_RETURN_SOCKET_ERROR;
    }
  }

  public SpGatewayReturnInfo executeGatewayRequestNoAck(ByteBuffer request) throws IOException {
    if (myInputStream != null && myOutputStream != null) {
      byte[] myByteArray;
      myByteArray = new byte[request.limit()];
      request.get(myByteArray);
      // This can throw an IOException
      myOutputStream.write(myByteArray);
      myOutputStream.flush();
      myByteArray = null;
      return SpGatewayReturnInfo.GW_RETURN_SUCCESS;
    } else {
      return SpGatewayReturnInfo.GW_RETURN_SOCKET_ERROR;
    }
  }

  public int readOpCode() throws IOException {
    if (myInputStream != null && myOutputStream != null) {
      byte[] myByteArray = new byte[1];
      int check = myInputStream.read(myByteArray);
      if (check == -1) {
        return -1;
      }
      // Masking gives a value from 0 to 255, so -1 can only mean end of stream or no connection.
      int opCode = myByteArray[0] & 0xff; // unsigned opCode
      myByteArray = null;
      return opCode;
    } else {
      return -1;
    }
  }

  public int readStreamId() throws IOException {
    if (myInputStream != null && myOutputStream != null) {
      byte[] streamIdArray = new byte[4];
      myInputStream.readFully(streamIdArray);
      ByteBuffer bb = ByteBuffer.wrap(streamIdArray);
      bb.order(byteOrder);
      int sid = bb.getInt(0);
      bb = null;
      streamIdArray = null;
      return sid;

    } else {
      return -1;
    }
  }

  // Reads the 4-byte length that precedes each record.
  public int readRecordLength(ByteBuffer recordbb) throws IOException {
    // recordbb is not touched here: the length goes only into the return value, and readRecord
    // writes it into the buffer. Zero or negative lengths return -1.
    if (myInputStream != null && myOutputStream != null) {
      byte[] bytearray = new byte[4];
      myInputStream.readFully(bytearray, 0, 4);
      ByteBuffer bb = ByteBuffer.wrap(bytearray);
      bb.order(byteOrder);
      bb.put(bytearray, 0, 4);
      int recordLength = bb.getInt(0);
      bb = null;
      bytearray = null;
      if (recordLength <= 0) {
        return -1;
      } else {
        return recordLength;
      }
    } else {
      return -1;

    }
  }

  /**
   * recordLength counts its own 4-byte prefix: e.g. 20 reads 16 body bytes, then appends the
   * length and those bytes at recordbb's current position in recordbb's byte order, 20 bytes in
   * total. recordLength must be at least 4.
   */
  public int readRecord(ByteBuffer recordbb, int recordLength) throws IOException {
    if (myInputStream != null && myOutputStream != null) {
      byte[] bytearray = new byte[recordLength];
      myInputStream.readFully(bytearray, 4, recordLength - 4);
      recordbb.putInt(recordLength);
      recordbb.put(bytearray, 4, recordLength - 4);
      bytearray = null;
      return 0;
    } else {
      return -1;
    }
  }

  public int readInteger() throws IOException {
    if (myInputStream != null && myOutputStream != null) {
      byte[] intBytes = new byte[4];
      myInputStream.readFully(intBytes, 0, 4);
      ByteBuffer bb = ByteBuffer.wrap(intBytes);
      bb.order(byteOrder);
      bb.put(intBytes, 0, 4);
      int number = bb.getInt(0);
      bb = null;
      intBytes = null;
      return number;
    } else {
      return -1;
    }
  }

  /**
   * The length prefix counts a trailing terminator byte, which is read but not decoded: a length
   * of 6 yields a 5-character ASCII name. The name is appended to stringVector. Failures return -1
   * and append nothing.
   */
  public int readName(Vector stringVector) throws IOException {
    int rc = 0;
    String name;
    if (myInputStream != null && myOutputStream != null) {
      int nameLength = readInteger();
      if (nameLength <= 0) {
        return -1;
      }
      byte[] nameArray = new byte[nameLength];
      myInputStream.readFully(nameArray, 0, nameLength);
      try {
        name = new String(nameArray, 0, nameLength - 1, DEFAULT_CHAR_ENCODING);
      } catch (UnsupportedEncodingException uee) {
        return -1;
      }
      stringVector.add(name);
      nameArray = null;
      name = null;
      return rc;
    } else {
      return -1;
    }
  }
}
