package com.dorvovia.pubsub.impl;

import com.dorvovia.pubsub.SpGatewayConstants;
import com.dorvovia.pubsub.SpPlatformParms;
import com.dorvovia.pubsub.SpPlatformStatus;
import com.dorvovia.pubsub.SpSubscriptionCommon;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class encapsulates the Dorvovia Gateway messages which always return a 
 * discrete result.
 * 
 * All requests start with a fixed-length header: 4 bytes request length, 
 * in bytes (counting the whole request, including the length field itself),
 * followed by a 2 byte opcode.
 *
 * <P>Note below the terms opcode versus message type are used interchangeably.
 */
class SpGatewayUtilities {

    private static final String DEFAULT_CHAR_ENCODING = "UTF-8";

    /**
     * Holds only static helpers, so the constructor is private.
     */
    private SpGatewayUtilities() {
        // don't allow this class to ever get instantiated
    }

    /**
     * Send the subscribe message to the Dorvovia Gateway and parse the response.
     *
     * <P>The subscribe flags are placed in the upper byte of the opcode. If the
     * pulsed flag (0x10) is set, the pulse interval is sent as well.
     *
     * @param sgc existing Gateway Connection Communicator
     * @param intByteOrder existing ByteOrder
     * @param streamIds stream ids to subscribe to
     * @param subscribeFlags subscribe flags
     * @param pulseInterval pulse interval, sent only for pulsed subscribes
     *
     * @return SpGatewayReturnInfo.
     */
    public static SpGatewayReturnInfo sendSubscribeRequest(
        SpGatewayCommunicatorCommon sgc,
        ByteOrder intByteOrder, 
        Vector streamIds, 
        int subscribeFlags, 
        int pulseInterval) 
    throws IOException {

        // Determine values for message size and opcode to send to Gateway.
        // The message size counts the whole request, including the size field.
        //
        int reqsize = 6;          // The numeric literal is the fixed amount
        reqsize += (1 + streamIds.size()) * 4; // Add 4 bytes for each integer
        // Flag 0x10 both adds the pulse interval field and changes reqsize, so the test is
        // repeated below and both must stay in step.
        boolean isPulsedSubscribe = ((subscribeFlags & SpSubscriptionCommon.PULSED) == SpSubscriptionCommon.PULSED);
        if (isPulsedSubscribe) {
            reqsize += 4; // add 4 bytes for the pulse interval
        }
        short reqopcode = SpGatewayConstants.GWOP_SUBSCRIBE_TO_STREAM;
        // The compound assignment narrows to short, so only flag bits 0 to 7 reach the upper byte.
        // Example: flags 0x10 give 0x1000 | 128 = 0x1080.
        if (subscribeFlags != 0) {
            reqopcode |= (subscribeFlags << 8);
        }

        // The buffer is sized exactly to reqsize; every put below must add up to that size or a
        // BufferOverflowException is thrown.
        ByteBuffer request = ByteBuffer.allocate(reqsize);
        // Byte order affects only the int and short fields; byte arrays go out as they are.
        request.order(intByteOrder);

        // Field order is length, opcode, optional pulse interval, index count, indices.
        request.putInt(reqsize);
        request.putShort(reqopcode);
        if (isPulsedSubscribe) {
            request.putInt(pulseInterval);
        }
        // Put the number of indices in the message
        request.putInt(streamIds.size());

        // Put the indices into the message
        Integer streamId = null;
        for (Enumeration e = streamIds.elements(); e.hasMoreElements();) {
            // Every element must be an Integer, or this cast throws ClassCastException.
            streamId = (Integer) e.nextElement();
            request.putInt(streamId.intValue()); 
        }

        // Flip sets the limit to the bytes written, which is what executeGatewayRequest sees.
        request.flip();

        return sgc.executeGatewayRequest(request);
    }

    /**
     * Send the subscribe SQL message to the Dorvovia Gateway and parse the response.
     *
     * <P>The subscribe flags are placed in the upper byte of the opcode. If the
     * pulsed flag (0x10) is set, the pulse interval is sent as well.
     *
     * @param sgc existing Gateway Connection Communicator
     * @param intByteOrder existing ByteOrder
     * @param subscriptionSQL good subscription SQL message like <code>SUBSCRIBE * FROM Null</code>
     * @param subscribeFlags subscribe flags
     * @param pulseInterval pulse interval, sent only for pulsed subscribes
     *
     * @return SpGatewayReturnInfo.
     */
    public static SpGatewayReturnInfo sendSubscribeSqlRequest(
        SpGatewayCommunicatorCommon sgc,
        ByteOrder intByteOrder, 
        String subscriptionSQL, 
        int subscribeFlags, 
        int pulseInterval) 
    throws IOException {

        // Determine values for message size and opcode to send to Gateway.
        // The message size counts the whole request, including the size field.
        //
        byte[] sql = subscriptionSQL.getBytes(DEFAULT_CHAR_ENCODING);
        // The length field counts the terminating 0 byte.
        int sqllen = sql.length + 1;
        // The fixed 10 bytes are length (4), opcode (2) and the SQL length field (4). Example:
        // "SUBSCRIBE * FROM Null" is 21 bytes, so sqllen is 22 and reqsize is 32, or 36 when
        // pulsed.
        int reqsize = 10 + sqllen;
        boolean isPulsedSubscribe = ((subscribeFlags & SpSubscriptionCommon.PULSED) == SpSubscriptionCommon.PULSED);
        if (isPulsedSubscribe) {
            reqsize += 4; // add 4 bytes for the pulse interval
        }
        short reqopcode = SpGatewayConstants.GWOP_SUBSCRIBE_SQL;
        if (subscribeFlags != 0) {
            reqopcode |= (subscribeFlags << 8);
        }

        // Allocate the request and fill it in
        //
        ByteBuffer request = ByteBuffer.allocate(reqsize);
        request.order(intByteOrder);

        request.putInt(reqsize);
        request.putShort(reqopcode);
        if (isPulsedSubscribe) {
            request.putInt(pulseInterval);
        }
        // The pulse interval, when present, comes before the SQL length, in the same place as in
        // the index subscribe.
        request.putInt(sqllen);
        request.put(sql);
        request.put((byte) 0);

        // Finish with this ByteBuffer
        request.flip();

        return sgc.executeGatewayRequest(request);
    }

    /**
     * Overload without arguments; always returns null.
     *
     * @return null.
     */
    public static SpGatewayReturnInfo sendAuthenticationMessage() {
        // Sends nothing; callers must handle the null result.
        return null;
    }

    /**
     * Send the authentication message to the Dorvovia Gateway and parse the response.
     *
     * @param sgc existing Gateway Connection Communicator
     * @param intByteOrder existing ByteOrder
     * @param platParms existing platform params
     *
     * @return SpGatewayReturnInfo.
     */
    public static SpGatewayReturnInfo sendAuthenticationMessage(
        SpGatewayCommunicatorCommon sgc,
        ByteOrder intByteOrder, 
        SpPlatformParms platParms) 
    throws IOException

    {
        // Determine values for message size and opcode to send to Gateway.
        // The message size counts the whole request, including the size field.
        //
        short opcode;
        // Whatever branch is taken, password ends up non-null, so the size below can always use
        // its length.
        byte[] password = null;
        // The match is exact and case-sensitive; any value other than "RSA" or "PAM", including
        // "KERBV5", takes the last branch.
        if (platParms.getAuthentication().compareTo("RSA") == 0) {
            opcode = SpGatewayConstants.GWOP_AUTHENTICATE_CLIENT_RSA;
            String cipher = SpCryptUtils.encryptPrivateRsaLoginMsg(platParms.getPassword());
            // A null cipher still sends the message, with an empty password field followed by its
            // 0 byte.
            if (cipher != null) {
                password = cipher.getBytes(DEFAULT_CHAR_ENCODING);
            } else {
                password = "".getBytes();
            }
        } else if (platParms.getAuthentication().compareTo("PAM") == 0) {
            opcode = SpGatewayConstants.GWOP_AUTHENTICATE_CLIENT;
            password = platParms.getPassword().getBytes(DEFAULT_CHAR_ENCODING);
        } else {
            opcode = SpGatewayConstants.GWOP_AUTHENTICATE_CLIENT_KERBV5;
            password = "".getBytes();
        }
        byte[] user = platParms.getUser().getBytes(DEFAULT_CHAR_ENCODING);
        // The 8 fixed bytes are length (4), opcode (2) and the two 0 terminators. Example: user
        // "ab" and password "xyz" give 8 + 2 + 3 = 13.
        int reqsize = 8 + user.length + password.length;

        ByteBuffer request = ByteBuffer.allocate(reqsize);
        request.order(intByteOrder);

        request.putInt(reqsize);
        request.putShort(opcode);
        request.put(user);
        request.put((byte) 0);
        request.put(password);
        request.put((byte) 0);

        // Finish with this ByteBuffer
        request.flip();

        // Send the request manually rather than through executeGatewayRequest.
        //
        OutputStream os = sgc.getOutputStream();
        // array() writes the whole backing array whatever the position or limit, so the buffer
        // has to be filled to exactly reqsize.
        os.write(request.array());
        os.flush();

        // Manage Kerberos authentication.
        if (platParms.getAuthentication().compareTo("KERBV5") == 0) {
            SpClientGSS clientGSS = new SpClientGSS(platParms.getAppName());
            try {
                clientGSS.authenticateWithPeer(sgc, platParms.getUser(), platParms.getPassword());
            } catch (Exception e) {
                // Any failure in the exchange reaches the caller as an IOException carrying only
                // the message text.
                throw new IOException(e.getMessage());
            }
        }

        // Read the response manually.
        // 9 is the length of the response message
        //
        InputStream is = sgc.getInputStream();
        ByteBuffer response = null;
        int bytesRead = -1;
        byte[] responsebuf = new byte[9];
        // The response is 1 status byte and an 8 byte long. Reads go on until all 9 bytes are in;
        // a stream that ends first gives the result below.
        bytesRead = readReply(is, responsebuf);
        response = ByteBuffer.wrap(responsebuf);
        if (bytesRead != 9) {
            // Returned in place of the parsed status when the read is short.
            return new SpGatewayReturnInfo(SpGatewayConstants.GWRC_FAILURE, 64L);
        }

        // Parse the response message
        //
        response.order(intByteOrder);
        byte rc = response.get();
        long rc2 = response.getLong();

        return new SpGatewayReturnInfo(rc, rc2);
    }

    /**
     * Send the cluster authentication message to the Dorvovia Gateway and parse the 
     * response.
     *
     * @param sgc existing Gateway Connection Communicator
     * @param intByteOrder existing ByteOrder to read ByteBuffer data from Dorvovia Gateway
     * @param clusterName existing cluster name
     *
     * @return SpGatewayReturnInfo.
     */
    public static SpGatewayReturnInfo sendClusterAuthenticationMessage(
        SpGatewayCommunicatorCommon sgc,
        ByteOrder intByteOrder, 
        String clusterName) 
    throws IOException
    {

        // Determine values for message size and opcode to send to Gateway.
        // The message size counts the whole request, including the size field.
        //
        short opcode = SpGatewayConstants.GWOP_AUTHENTICATE_CLIENT_SESSION;
        byte[] cluster = clusterName.getBytes(DEFAULT_CHAR_ENCODING);
        // The 7 fixed bytes are length (4), opcode (2) and the 0 terminator. Example: a 5 byte
        // name gives 12.
        int reqsize = 7 + cluster.length;

        ByteBuffer request = ByteBuffer.allocate(reqsize);
        request.order(intByteOrder);

        request.putInt(reqsize);
        request.putShort(opcode);
        request.put(cluster);
        request.put((byte) 0);

        // Finish with this ByteBuffer
        request.flip();

        // Send the request manually rather than through executeGatewayRequest.
        //
        OutputStream os = sgc.getOutputStream();
        // array() writes the whole backing array, so reqsize must match the bytes put exactly.
        os.write(request.array());
        os.flush();

        // Read the response manually.
        // 9 is the length of the response message
        //
        InputStream is = sgc.getInputStream();
        ByteBuffer response = null;
        int bytesRead = -1;
        byte[] responsebuf = new byte[9];
        // Same 9 byte reply as the authentication message: 1 status byte, then an 8 byte long,
        // read the same way.
        bytesRead = readReply(is, responsebuf);
        response = ByteBuffer.wrap(responsebuf);
        if (bytesRead != 9) {
            // Returned in place of the parsed status when the read is short.
            return new SpGatewayReturnInfo(SpGatewayConstants.GWRC_FAILURE, 64L);
        }

        // Parse the response message
        //
        response.order(intByteOrder);
        byte rc = response.get();
        long rc2 = response.getLong();

        return new SpGatewayReturnInfo(rc, rc2);
    }

    /**
     * Send the login message to the Dorvovia Gateway and parse the response.
     *
     * @param sgc existing Gateway Connection Communicator
     * @param intByteOrder existing ByteOrder
     * @param user existing user name
     * @param password existing password
     * @param useRSA encrypt the plaintext password
     *
     * @return SpGatewayReturnInfo.
     */
    public static SpGatewayReturnInfo sendAuthenticateMessage(
        SpGatewayCommunicatorCommon sgc,
        ByteOrder intByteOrder, 
        String user, 
        String password, 
        boolean useRSA) 
    throws IOException
    {

        // Determine values for message size and opcode to send to Gateway.
        // The message size counts the whole request, including the size field.
        // 
        short opcode = 0;
        byte[] passwd = null;
        // This is the same layout as the authentication message, but the reply goes through
        // executeGatewayRequest instead of a manual read.
        if (useRSA) {
            opcode = SpGatewayConstants.GWOP_AUTHENTICATE_CLIENT_RSA;
            String cipher = SpCryptUtils.encryptPrivateRsaLoginMsg(password);
            if (cipher == null) {
                // A null cipher still sends the message, with an empty password field.
                passwd = "".getBytes();
            } else {
                passwd = cipher.getBytes(DEFAULT_CHAR_ENCODING);
            }
        } else {
            opcode = SpGatewayConstants.GWOP_AUTHENTICATE_CLIENT;
            passwd = password.getBytes(DEFAULT_CHAR_ENCODING);
        }
        byte[] userbytes = user.getBytes(DEFAULT_CHAR_ENCODING);
        // The 8 fixed bytes are length (4), opcode (2) and the two 0 terminators.
        int reqsize = 8 + userbytes.length + passwd.length;

        ByteBuffer request = ByteBuffer.allocate(reqsize);
        request.order(intByteOrder);

        request.putInt(reqsize);
        request.putShort(opcode);
        request.put(userbytes);
        request.put((byte) 0);
        request.put(passwd);
        request.put((byte) 0);

        // Finish with this ByteBuffer
        request.flip();

        return sgc.executeGatewayRequest(request);
    }

    /**
     * Sends the connection name to the Dorvovia Gateway.
     *
     * @param sgc existing Gateway Communicator
     * @param intByteOrder existing ByteOrder
     * @param connectionName existing connection name
     *
     * @return SpGatewayReturnInfo.
     */
    public static SpGatewayReturnInfo sendConnectionName(
        SpGatewayCommunicatorCommon sgc,
        ByteOrder intByteOrder, 
        String connectionName) 
    throws IOException
    {

        // Determine values for message size and opcode to send to Gateway.
        // The message size counts the whole request, including the size field.
        //
        short opcode = SpGatewayConstants.GWOP_SET_CONNECTION_NAME;
        byte[] sbyte = connectionName.getBytes(DEFAULT_CHAR_ENCODING);
        // The fixed 6 bytes are length and opcode; the 1 is the 0 terminator.
        int reqsize = 6 + sbyte.length + 1;

        ByteBuffer request = ByteBuffer.allocate(reqsize);
        request.order(intByteOrder);

        request.putInt(reqsize);         // Populate the length field
        request.putShort(opcode);        // Populate the opcode field
        request.put(sbyte);              // Populate the connectionName field
        request.put((byte) 0);           // 0-terminate the field

        // Finish with this ByteBuffer
        request.flip();

        return sgc.executeGatewayRequest(request);
    }

    /**
     * Sends the finalizer request with the given timeout and name.
     * On failure the platform status gets an error code matching the
     * reported reason.
     *
     * @param sgc existing Gateway Communicator
     * @param intByteOrder existing ByteOrder
     * @param timeout finalizer timeout
     * @param name name sent with the request
     * @param ps existing platform status
     *
     * @return SpGatewayReturnInfo.
     */
    public static SpGatewayReturnInfo sendFinalizer(
        SpGatewayCommunicatorCommon sgc,
        ByteOrder intByteOrder, 
        int timeout, 
        String name,
        SpPlatformStatus ps) 
    throws IOException
    {

        // Determine values for message size and opcode to send to Gateway.
        // The message size counts the whole request, including the size field.
        //
        short opcode = SpGatewayConstants.GWOP_PUBLISH_HANDLE_STALE;
        byte[] sbyte = name.getBytes(DEFAULT_CHAR_ENCODING);
        // The fixed 10 bytes are length (4), opcode (2) and timeout (4); the 1 is the 0 terminator.
        int reqsize = 10 + sbyte.length + 1;

        ByteBuffer request = ByteBuffer.allocate(reqsize);
        request.order(intByteOrder);

        request.putInt(reqsize);
        request.putShort(opcode);
        // timeout goes before the name, so the name starts at offset 10.
        request.putInt(timeout);
        request.put(sbyte);
        request.put((byte) 0);  // terminate the arg

        // Finish with this ByteBuffer
        request.flip();

        SpGatewayReturnInfo grc = sgc.executeGatewayRequest(request);

        // Make sure do the success-check once
        if (!grc.isSuccess()) {
            // Only the reasons 4 and 14 map to a status code; any other failure leaves ps
            // unchanged.
            long callRc = grc.getRc2();
            if (callRc == SpGatewayConstants.GWRC2_UNKNOWN) {
                ps.setErrorCode(-458);
            } else if (callRc == SpGatewayConstants.GWRC2_BADFINALIZER) {
                ps.setErrorCode(-459);
            }
        }

        return grc;
    }

    /**
     * Performs the exit-on-timeout API, sending the interval to the Gateway.
     *
     * @param sgc existing Gateway Communicator
     * @param intByteOrder existing ByteOrder
     * @param interval timeout interval
     * @param ps existing platform status
     *
     * @return SpGatewayReturnInfo.
     */
    public static SpGatewayReturnInfo sendExitOnTimeout(
        SpGatewayCommunicatorCommon sgc,
        ByteOrder intByteOrder, 
        int interval,
        SpPlatformStatus ps) 
    throws IOException
    {

        short opcode = SpGatewayConstants.GWOP_EXIT_NO_BEAT;
        // The 10 bytes are length (4), opcode (2) and interval (4).
        int reqsize = 10;

        ByteBuffer request = ByteBuffer.allocate(reqsize);
        request.order(intByteOrder);

        request.putInt(reqsize);
        request.putShort(opcode);
        request.putInt(interval);

        // Finish with this ByteBuffer
        request.flip();

        SpGatewayReturnInfo grc = sgc.executeGatewayRequest(request);

        // Make sure do the success-check once
        if (!grc.isSuccess()) {
            // Any failure sets the same code, whatever reason the Gateway gives.
            ps.setErrorCode(-462);
        }

        return grc;
    }

    /**
     * Performs the ExitOnClose API.
     *
     * @param sgc existing Gateway Communicator
     * @param intByteOrder existing ByteOrder
     * @param ps existing platform status
     *
     * @return SpGatewayReturnInfo.
     */
    public static SpGatewayReturnInfo sendExitOnClose(
        SpGatewayCommunicatorCommon sgc,
        ByteOrder intByteOrder, 
        SpPlatformStatus ps) 
    throws IOException
    {

        // Determine values for message size and opcode to send to Gateway.
        // The message size counts the whole request, including the size field.
        //
        short opcode = SpGatewayConstants.GWOP_EXIT_ON_DROP;
        // Only the header is sent, with no body.
        int reqsize = 6;

        ByteBuffer request = ByteBuffer.allocate(reqsize);
        request.order(intByteOrder);

        request.putInt(reqsize);         // Populate the length field
        request.putShort(opcode);        // Populate the opcode field

        // Finish with this ByteBuffer
        request.flip();

        SpGatewayReturnInfo grc = sgc.executeGatewayRequest(request);

        // Make sure do the success-check once
        if (!grc.isSuccess()) {
            ps.setErrorCode(-212);
        }

        return grc;
    }

    /**
     * Performs the buffersize API. This API allow the publish or subscribe buffer 
     * sizes to be set manually.
     *
     * @param sgc existing Gateway Communicator
     * @param intByteOrder existing ByteOrder
     * @param length buffer size
     * @param ps existing platform status
     *
     * @return SpGatewayReturnInfo.
     */
    public static SpGatewayReturnInfo sendBufferSize(
        SpGatewayCommunicatorCommon sgc,
        ByteOrder intByteOrder, 
        int length,
        SpPlatformStatus ps) 
    throws IOException
    {

        // Determine values for message size and opcode to send to Gateway.
        // The message size counts the whole request, including the size field.
        //
        short opcode = SpGatewayConstants.GWOP_SUBSCRIBE_BUFFER_MAX;
        // The 10 bytes are length (4), opcode (2) and the buffer size (4).
        int reqsize = 10;

        ByteBuffer request = ByteBuffer.allocate(reqsize);
        request.order(intByteOrder);

        request.putInt(reqsize);
        request.putShort(opcode);
        request.putInt(length);

        // Finish with this ByteBuffer
        request.flip();

        SpGatewayReturnInfo grc = sgc.executeGatewayRequest(request);

        // Make sure do the success-check once
        if (!grc.isSuccess()) {
            ps.setErrorCode(-355);
        }

        return grc;
    }

    /**
     * Performs the drain connection timeout API, sending the timeout to the
     * Gateway.
     *
     * @param sgc existing Gateway Communicator
     * @param intByteOrder existing ByteOrder
     * @param seconds drain timeout value in seconds
     * @param ps existing platform status
     *
     * @return SpGatewayReturnInfo.
     */
    public static SpGatewayReturnInfo sendDrainTimeout(
        SpGatewayCommunicatorCommon sgc,
        ByteOrder intByteOrder, 
        int seconds,
        SpPlatformStatus ps) 
    throws IOException
    {

        // Determine values for message size and opcode to send to Gateway.
        // The message size counts the whole request, including the size field.
        //
        short opcode = SpGatewayConstants.GWOP_SUBSCRIBE_BASEDRAIN_TIMEOUT;
        // The 10 bytes are length (4), opcode (2) and the timeout in seconds (4).
        int reqsize = 10;

        ByteBuffer request = ByteBuffer.allocate(reqsize);
        request.order(intByteOrder);

        request.putInt(reqsize);
        request.putShort(opcode);
        request.putInt(seconds);

        // Finish with this ByteBuffer
        request.flip();

        SpGatewayReturnInfo grc = sgc.executeGatewayRequest(request);

        // Make sure do the success-check once
        if (!grc.isSuccess()) {
            ps.setErrorCode(-356);
        }

        return grc;
    }

    /**
     * Send the heartbeat message to the Dorvovia Gateway and parse the response.
     * The heartbeat message is 6 bytes: 4 bytes length and 2 bytes opcode.
     *
     * @param sgc existing Gateway Connection Communicator
     * @param intByteOrder existing ByteOrder for reading from Gateway ByteBuffer
     *
     * @return SpGatewayReturnInfo.
     */
    public static SpGatewayReturnInfo sendHeartbeat(
        SpGatewayCommunicatorCommon sgc,
        ByteOrder intByteOrder) 
    throws IOException
    {

        // Determine values for message size and opcode to send to Gateway.
        // The message size counts the whole request, including the size field.
        //
        short reqopcode = SpGatewayConstants.GWOP_PUBLISH_HEARTBEAT;
        int reqsize = 6;

        ByteBuffer request = ByteBuffer.allocate(reqsize);
        request.order(intByteOrder);

        request.putInt(reqsize);
        request.putShort(reqopcode);

        // Finish with this ByteBuffer
        request.flip();

        return sgc.executeGatewayRequest(request);
    }

    /**
     * Send the SSL encrypt request to the Dorvovia Gateway and parse the response.
     */
    public static SpGatewayReturnInfo sendSSLEncryptRequest(
        SpGatewayCommunicatorCommon sgc,
        ByteOrder intByteOrder) 
    throws IOException
    {
        // Determine values for message size and opcode to send to Gateway.
        // The message size counts the whole request, including the size field.
        //
        int reqsize = 6;
        // Only the header is sent, with no body.
        short reqopcode = SpGatewayConstants.GWOP_REQUEST_SSL_MODE;

        ByteBuffer request = ByteBuffer.allocate(reqsize);
        request.order(intByteOrder);

        request.putInt(reqsize);
        request.putShort(reqopcode);

        // Finish with this ByteBuffer
        request.flip();

        return sgc.executeGatewayRequest(request);
    }

    /**
     * Reads until the buffer is full or the stream ends; returns the bytes read (-1 if none).
     */
    private static int readReply(InputStream is, byte[] buf) throws IOException {
        int bytesRead = is.read(buf, 0, buf.length);
        int n = bytesRead;
        while (n > 0 && bytesRead < buf.length) {
            n = is.read(buf, bytesRead, buf.length - bytesRead);
            bytesRead += (n > 0) ? n : 0;
        }
        return bytesRead;
    }
}
