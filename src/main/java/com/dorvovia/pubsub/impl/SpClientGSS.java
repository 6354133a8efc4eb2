/*
 * Authenticates a user to a peer by logging in through JAAS and then running a SASL GSSAPI
 * exchange as the logged-in Subject over a small framed protocol. Each authenticateWithPeer
 * overload stores the credentials that the callback handler reads, picks a transport, sets realm
 * from the peer's canonical host name, allocates a 4096-byte frame buffer and runs
 * SaslNegotiation. Every frame is a control byte, a four-byte big-endian length and the payload,
 * sent over the channel when one is set and over the streams otherwise. Only the host-and-port
 * overload opens and closes its own connection and returns the final token text.
 */
package com.dorvovia.pubsub.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

public class SpClientGSS {

    /**
     * When non-null, frames travel over this channel, and otherwise over input and output.
     */
    private SocketChannel channel = null;
    private InputStream input = null;
    private OutputStream output = null;
    private String user;
    private String password;
    private String appName;
    private String realm;
    /**
     * One buffer is reused for every frame in both directions, which caps any payload at 4091
     * bytes after the 5-byte header.
     */
    private ByteBuffer buffer;
    /**
     * Holds the message of the last login or negotiation failure and is not cleared by a later
     * success.
     */
    private String error = null;
    SaslClient sclient;
    /**
     * Handed to createSaslClient as its properties, and nothing in this class adds entries to it.
     */
    Map<String, Object> props = new HashMap<String, Object>();

    public SpClientGSS() {
        // Names the JAAS login configuration entry used by LoginContext when no name is given.
        appName = "ClientGSS";
    }

    public SpClientGSS(String appName) {
        this.appName = appName;
    }

    public String getErrorMessage() {
        return error;
    }

    public void authenticateWithPeer(SpGatewayCommunicatorCommon spgc,
            String userId, String pass) throws LoginException {
        // The callback handler reads these fields during login(), so they must be set before the
        // LoginContext is created.
        user = userId;
        password = pass;
        LoginContext lc = null;
        try {
            lc = new LoginContext(appName, new MyCallbackHandler());
            lc.login();
        } catch (LoginException le) {
            le.printStackTrace();
            error = le.getMessage();
            throw le;
        }
        try {
            input = spgc.getInputStream();
            output = spgc.getOutputStream();
            // Clearing channel makes protocol_read and protocol_write take the stream path even if
            // an earlier call on this object left a channel set.
            channel = null;

        } catch (Exception e) {
            throw new LoginException(e.getMessage());
        }
        // The realm comes from the communicator's unencrypted channel, even though the frames
        // travel over its streams.
        realm = spgc.getUnencryptedChannel().socket().getInetAddress()
                .getCanonicalHostName();
        buffer = ByteBuffer.allocate(4096);
        try {
            // Runs the exchange with the logged-in Subject's credentials, and a checked failure
            // inside arrives wrapped, is recorded in error and is rethrown as LoginException.
            Subject.doAs(lc.getSubject(), new SaslNegotiation());
        } catch (PrivilegedActionException e) {
            e.printStackTrace();
            error = e.getMessage();
            throw new LoginException(e.getMessage());
        }
    }

    public void authenticateWithPeer(SocketChannel socketChannel,
            String userId, String pass) throws LoginException {
        user = userId;
        password = pass;
        LoginContext lc = null;
        try {
            lc = new LoginContext(appName, new MyCallbackHandler());
            lc.login();
        } catch (LoginException le) {
            le.printStackTrace();
            error = le.getMessage();
            throw le;
        }

        realm = socketChannel.socket().getInetAddress().getCanonicalHostName();
        // Frames go over the caller's channel, which this method leaves open.
        channel = socketChannel;
        buffer = ByteBuffer.allocate(4096);
        try {
            Subject.doAs(lc.getSubject(), new SaslNegotiation());
        } catch (PrivilegedActionException e) {
            e.printStackTrace();
            error = e.getMessage();
            throw new LoginException(e.getMessage());
        }
    }

    public void authenticateWithPeer(Socket socket, String userId, String pass)
            throws LoginException {
        user = userId;
        password = pass;
        System.out.println("*gss* Authenticating " + user);
        LoginContext lc = null;
        try {
            lc = new LoginContext(appName, new MyCallbackHandler());
            lc.login();
        } catch (LoginException le) {
            le.printStackTrace();
            error = le.getMessage();
            throw (le);
        }
       
        realm = socket.getInetAddress().getCanonicalHostName();
        try {
            input = socket.getInputStream();
            // The socket's streams carry the frames and remain open after authentication.
            output = socket.getOutputStream();

        } catch (IOException ioe) {
            throw new LoginException(ioe.getMessage());
        }
        buffer = ByteBuffer.allocate(4096);
        try {
            Subject.doAs(lc.getSubject(), new SaslNegotiation());
        } catch (PrivilegedActionException e) {
            e.printStackTrace();
            error = e.getMessage();
            throw new LoginException(e.getMessage());
        }
    }

    public String authenticateWithPeer(String host, int port, String userId,
            String pass) throws LoginException, IOException {
        LoginContext lc = null;
        user = userId;
        password = pass;

        try {
            lc = new LoginContext(appName, new MyCallbackHandler());
            lc.login();
        } catch (LoginException le) {
            error = le.getMessage();
            throw le;
        }
       
        InetSocketAddress server = new InetSocketAddress(host, port);
        try {
            channel = SocketChannel.open(server);
        } catch (IOException ioe) {
            error = ioe.getMessage();
            // A connection failure keeps its IOException type rather than becoming a
            // LoginException.
            throw ioe;
        }
        
        realm = channel.socket().getInetAddress().getCanonicalHostName();
        buffer = ByteBuffer.allocate(4096);
        
        try {
            return Subject.doAs(lc.getSubject(), new SaslNegotiation());
        } catch (PrivilegedActionException e) {
            error = e.getMessage();
            throw new LoginException(e.getMessage());
        } finally {
            // The channel opened above is closed whether the negotiation succeeds or fails.
            channel.close();
        }

    }

    protected void protocol_write(char control, int length, byte[] data)
            throws IOException {
        buffer.clear();
        // As an example, 'Y' carrying the 6 bytes of GSSAPI becomes 1 + 4 + 6 = 11 bytes in the
        // buffer.
        buffer.put((byte) (control & 0xFF));
        buffer.putInt(length);
        // A length of 0 or -1 puts only the 5-byte header into the buffer, and -1 is how an absent
        // SASL response is signalled.
        if (length > 0) {
            buffer.put(data);
        }
       
        buffer.flip();
       
        if (channel != null) {
            channel.write(buffer);
        } else if (output != null) {
            output.write(buffer.array(), 0, length + 5);
            output.flush();
        }
    }

    /**
     * Reads one frame, stores its payload in payload[0] (an empty array when the length is zero or
     * negative) and returns the control byte as a char, and end of stream at any point raises
     * IOException.
     */
    protected char protocol_read(byte[][] payload) throws IOException {

        if (channel != null) {
            int bytesRead = 0;
            int n;
            buffer.clear();
            // Limiting the buffer to 5 makes these reads take exactly the header and never bytes
            // of the next frame.
            buffer.limit(5);
            bytesRead = channel.read(buffer);
            if (bytesRead == -1) {
                throw new IOException("[read channel]1 Communication error");
            }
            // A channel read can return fewer bytes than requested, so reading repeats until the
            // limit is reached.
            while (buffer.hasRemaining()) {
                n = channel.read(buffer);
                if (n == -1) {
                    throw new IOException(
                            "[read channel]1 Communication error");
                }
                bytesRead += n;
            }
            // The header fields are read by absolute index, so the buffer position does not affect
            // them.
            byte op = buffer.get(0);
            int length = buffer.getInt(1);
            // A payload longer than the 4091 bytes left after the header is rejected before any of
            // it is read.
            if (length > buffer.capacity() - 5) {
                throw new IOException("[read channel]2 Communication error");
            }
            if (length > 0) {
                // Raising the limit to 5 + length reads only this frame's payload, placed right
                // after the header at positions 0 to 4.
                buffer.limit(5 + length);
                bytesRead = channel.read(buffer);
                if (bytesRead == -1) {
                    throw new IOException(
                            "[read channel]2 Communication error");
                }
                n = 0;
                while (buffer.hasRemaining()) {
                    n = channel.read(buffer);
                    if (n == -1) {
                        throw new IOException(
                                "[read channel]2 Communication error");
                    }
                    bytesRead += n;
                }
               
                payload[0] = new byte[length];
                buffer.position(5);
                buffer.get(payload[0]);
            } else {
                payload[0] = new byte[0];
            }
            return (char) op;
        }
        
       
        // On the stream path, reads go straight into the backing array at offset bytesRead, and
        // bytesRead counts from the start of the frame.
        int bytesRead = 0;
        int amount = 0;
        buffer.clear();
        buffer.limit(5);
        buffer.position(0);
        while (bytesRead < 5) {
            amount = input.read(buffer.array(), bytesRead, 5 - bytesRead);
            if (amount == -1) {
                throw new IOException("[read stream]1 Communication error");
            }
            bytesRead += amount;
        }
        byte op = buffer.get(0);
        int length = buffer.getInt(1);
        if (length > buffer.capacity() - 5) {
            throw new IOException("[read stream]2 Communication error");
        }
        if (length > 0) {
            buffer.position(5);
            buffer.limit(5 + length);
            // For example, a 6-byte payload keeps reading until 11 bytes in total have arrived.
            while (bytesRead < length + 5) {
                amount = input.read(buffer.array(), bytesRead, (length + 5 - bytesRead));
                if (amount == -1) {
                    throw new IOException("[read stream]2 Communication error");
                }
                bytesRead += amount;
            }
            
            payload[0] = new byte[length];
            buffer.position(5);
            buffer.get(payload[0], 0, length);
        } else {
            payload[0] = new byte[0];
        }
        return (char) op;
    }

    /**
     * With prtbin false the bytes are decoded with the default charset, and otherwise each byte is
     * cast to a char, with bytes 0 to 31 and 127 shown as their decimal value after a backslash in
     * brackets, so a newline prints as [\10].
     */
    public static String logbin(byte[] array, boolean prtbin) {
        if (null == array) {
            return null;
        }
        if (!prtbin) {
            return new String(array);
        }
        StringBuilder o = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (!Character.isISOControl((char) array[i])) {
                o.append((char) array[i]);
            } else {
                o.append("[\\").append(array[i]).append(']');
            }
        }
        return o.toString();
    }

    /**
     * Applies the same rendering to len bytes starting at pos, and that range must lie within the
     * array.
     */
    public static String logbin(byte[] array, int pos, int len, boolean prtbin) {

        if (null == array) {
            return null;
        }
        if (!prtbin) {
            return new String(array, pos, len);
        }
        StringBuilder o = new StringBuilder();
        for (int i = pos; i < pos + len; i++) {
            if (!Character.isISOControl((char) array[i])) {
                o.append((char) array[i]);
            } else {
                o.append("[\\").append(array[i]).append(']');
            }
        }
        return o.toString();
    }

    /**
     * Answers the login callbacks from the stored user and password, giving an empty string for
     * null, and authorizes every AuthorizeCallback, while any other callback type aborts with
     * UnsupportedCallbackException.
     */
    private class MyCallbackHandler implements CallbackHandler {

        @Override
        public void handle(Callback[] cbs) throws IOException,
                UnsupportedCallbackException {
            for (Callback cb : cbs) {
                if (cb instanceof AuthorizeCallback) {
                    ((AuthorizeCallback) cb).setAuthorized(true);
                } else if (cb instanceof NameCallback) {
                   
                    if (user != null) {
                        ((NameCallback) cb).setName(user);
                    } else {
                        ((NameCallback) cb).setName("");
                    }
                } else if (cb instanceof PasswordCallback) {
                    if (password != null) {
                        ((PasswordCallback) cb).setPassword(password
                                .toCharArray());
                    } else {
                        ((PasswordCallback) cb).setPassword("".toCharArray());
                    }
                } else {
                    throw new UnsupportedCallbackException(cb);
                }
            }
        }
    }

    /**
     * Drives the client side of the exchange: it reads the server's 'Y' list of mechanisms,
     * answers 'Y' GSSAPI, sends the initial SASL response as 'Y' or 'N' when there is none, then
     * trades 'C' frames until the SASL client completes or the server sends 'N'. Success needs an
     * 'O' frame followed by a 'T' frame, whose payload is returned.
     */
    private class SaslNegotiation implements PrivilegedExceptionAction<String> {

        @Override
        public String run() throws IOException, SaslException {
            byte[][] response = new byte[1][];
            response[0] = null;
            char control = 'X';
            try {
                // A failed first read is only printed, and control then stays 'X', so the check
                // below reports it as a protocol error.
                control = protocol_read(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (control != 'Y') {
                throw new IOException("Protocol error. Expecting 'Y' got " + control);
            }
            // The mechanism list is matched as a substring, so any payload that contains GSSAPI is
            // accepted.
            if (new String(response[0]).indexOf("GSSAPI") == -1) {
                throw new IOException("GSSAPI not supported by server");
            }
            response[0] = "GSSAPI".getBytes();
            protocol_write('Y', response[0].length, response[0]);
            // This reply keeps the frames in step, but neither its control code nor its payload is
            // checked.
            control = protocol_read(response);
            String[] mechs = new String[1];
            mechs[0] = "GSSAPI";

            // An environment variable can override the default service name, which together with
            // realm forms the server principal the SASL client targets.
            String serviceName = System.getenv("DORVOVIA_SP_SERVICE_NAME");
            if (serviceName == null) {
                serviceName = "alerisp";
            }

            // user is passed as the authorization id and the realm host name as the server name.
            sclient = Sasl.createSaslClient(mechs, user, serviceName, realm, props,
                    null);
            response[0] = sclient.hasInitialResponse() ? sclient
                    .evaluateChallenge(new byte[0]) : null;
            if (null == response[0]) {
                // A missing initial response is sent as an 'N' frame with length -1 and no
                // payload.
                protocol_write('N', -1, null);
            } else {
                protocol_write('Y', response[0].length, response[0]);
            }
            byte[][] challenge = new byte[1][];
            challenge[0] = null;
            control = protocol_read(challenge);
            // Each challenge is evaluated and answered with a 'C' frame, using length -1 when the
            // client returns null, and the loop stops once the client is complete or the server
            // answers 'N'.
            while (!sclient.isComplete() && control != 'N') {
                response[0] = sclient.evaluateChallenge(challenge[0]);
                if (null == response[0]) {
                    protocol_write('C', -1, null);
                } else {
                    protocol_write('C', response[0].length, response[0]);
                }
                control = protocol_read(challenge);
            }
            if (control == 'N') {
                throw new IOException("Server denied authentication");
            }
       
            // The last frame read must be 'O', so any other code, a further challenge included,
            // fails the exchange.
            if (control != 'O') {
                throw new IOException("Unexpected protocol error");
            }
           
            control = protocol_read(challenge);
            if (control != 'T') {
                throw new IOException("Protocol error. Expecting 'T' got " + control);
            }
            // The 'T' payload is decoded with the platform default charset, and only the
            // host-and-port overload passes it on to its caller.
            return new String(challenge[0]);
        }
    }

    /**
     * Asks SpXMLRpc for a port via getKerberosServer, exits when that port is negative, and
     * otherwise authenticates the given user and password against it, with the JAAS configuration
     * named by a system property.
     */
    public static void main(String args[]) throws Exception {
        if (args.length != 4) {
            System.out
                    .println("Usage: java -Djava.security.auth.login.config=login.config -cp pubsub.jar SpClientGSS <host> <port> <user> <password>");
            System.exit(1);
        }

        String server = args[0];
        int port = Integer.parseInt(args[1]);

        SpXMLRpc rpc = new SpXMLRpc(server, port, "sp", "sp.password", false,
                null, 0, false);
        int kerberosPort = rpc.getKerberosServer();
        if (kerberosPort < 0) {
            System.out.println("Error retrieving kerberos port");
            System.exit(1);
        }
        SpClientGSS client = new SpClientGSS("SpStudio");
        client.authenticateWithPeer(server, kerberosPort, args[2], args[3]);
        System.out.println("Authenticated");
    }
}
