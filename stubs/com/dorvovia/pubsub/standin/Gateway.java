// Stand-in for the platform server (stubs/): the gateway side, one thread per client connection on a
// plain ServerSocket, speaking the binary request/ack protocol that the client library uses.
package com.dorvovia.pubsub.standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

public class Gateway {

    public static final int COMMIT = 68, AUTH_PAM = 69, SUBSCRIBE = 128, SUBSCRIBE_SQL = 130,
            NAME = 131, FINALIZER = 132, HEARTBEAT = 133, EXIT_ON_CLOSE = 134, EXIT_ON_TIMEOUT = 135,
            QUEUE_SIZE = 136, DRAIN_TIMEOUT = 137;
    public static final int AUTH_KERBEROS = 72;
    public static final int START_TLS = 70, AUTH_RSA = 71, AUTH_SESSION = 73;
    public static final int START_SYNC = 194, END_SYNC = 195, DATA = 196;
    public static final int NOACK = 4, NOBASE = 2, PULSED = 0x10;

    final StandIn standIn;
    final Engine engine;
    final ServerSocket server;
    final AtomicInteger handles = new AtomicInteger();
    volatile boolean running = true;

    public Gateway(StandIn standIn, int port) throws IOException {
        this.standIn = standIn;
        this.engine = standIn.engine;
        server = new ServerSocket(port, 50, InetAddress.getByName(standIn.config.host));
        Thread t = new Thread(this::acceptLoop, "gateway-accept");
        t.setDaemon(true);
        t.start();
        Thread w = new Thread(this::watchdog, "gateway-watchdog");
        w.setDaemon(true);
        w.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    void acceptLoop() {
        while (running) {
            try {
                Socket s = server.accept();
                Connection c = new Connection(s);
                Thread t = new Thread(c::run, "gateway-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Acts on the finalizer and exit-on-timeout settings of clients that have gone quiet. */
    void watchdog() {
        while (running) {
            long now = System.currentTimeMillis();
            for (Connection c : engine.clients) {
                if (c.timeoutMs > 0 && now - c.lastSeen > c.timeoutMs) {
                    c.timeoutMs = 0;
                    if (c.exitOnTimeout) {
                        standIn.log("client " + c.name + " timed out: exit on timeout, gateway stops");
                        stop();
                    } else if (c.finalizerAction != null) {
                        standIn.log("client " + c.name + " timed out: finalizer " + c.finalizerAction);
                    }
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void stop() {
        running = false;
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
        for (Connection c : engine.clients) {
            c.close();
        }
    }

    public class Connection {
        Socket socket;
        InputStream in;
        OutputStream out;
        public final int handle = handles.incrementAndGet();
        public volatile String name = "";
        public String user;
        public final Set<Integer> streams = new CopyOnWriteArraySet<>();
        public int flags;
        public int pulse;
        public int queueSize = -1;
        public int drainTimeout;
        volatile Projection projection;
        volatile long lastSeen = System.currentTimeMillis();
        volatile int timeoutMs;
        volatile String finalizerAction;
        volatile boolean exitOnTimeout;
        volatile boolean exitOnClose;

        Connection(Socket s) throws IOException {
            socket = s;
            in = s.getInputStream();
            out = s.getOutputStream();
        }

        void run() {
            engine.clients.add(this);
            try {
                while (running) {
                    DataInputStream din = new DataInputStream(in);
                    byte[] head = new byte[4];
                    din.readFully(head);
                    int len = engine.wrap(head).getInt(0);
                    byte[] req = new byte[len];
                    System.arraycopy(head, 0, req, 0, 4);
                    din.readFully(req, 4, len - 4);
                    lastSeen = System.currentTimeMillis();
                    if (!handle(req)) {
                        break;
                    }
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                engine.clients.remove(this);
                close();
                dropped();
            }
        }

        void dropped() {
            if (finalizerAction != null) {
                standIn.log("client " + name + " dropped: finalizer " + finalizerAction);
            }
            if (exitOnClose && running) {
                standIn.log("client " + name + " closed: exit on close, gateway stops");
                stop();
            }
        }

        /** Handles one request; false ends the connection. */
        boolean handle(byte[] req) throws IOException {
            ByteBuffer b = engine.wrap(req);
            int op = b.getShort(4) & 0xff;
            int fl = (b.getShort(4) >> 8) & 0xff;
            switch (op) {
                case AUTH_PAM: {
                    String[] s = strings(req, 6, 2);
                    user = s[0];
                    return authenticated(s[1].equals(standIn.config.users.get(s[0])));
                }
                case AUTH_KERBEROS: {
                    user = strings(req, 6, 1)[0];
                    return authenticated(standIn.kerberos.exchange(in, out) != null);
                }
                case START_TLS:
                    return standIn.security.startTls(this);
                case AUTH_RSA: {
                    String[] s = strings(req, 6, 2);
                    user = s[0];
                    return authenticated(standIn.security.rsaOk(s[0], s[1]));
                }
                case AUTH_SESSION: {
                    user = standIn.sessions.get(strings(req, 6, 1)[0]);
                    return authenticated(user != null);
                }
                case NAME:
                    name = strings(req, 6, 1)[0];
                    break;
                case FINALIZER:
                    timeoutMs = b.getInt(6);
                    finalizerAction = strings(req, 10, 1)[0];
                    break;
                case EXIT_ON_TIMEOUT:
                    timeoutMs = b.getInt(6);
                    exitOnTimeout = true;
                    break;
                case EXIT_ON_CLOSE:
                    exitOnClose = true;
                    break;
                case QUEUE_SIZE:
                    queueSize = b.getInt(6);
                    break;
                case DRAIN_TIMEOUT:
                    drainTimeout = b.getInt(6);
                    break;
                case HEARTBEAT:
                case COMMIT:
                    break;
                case SUBSCRIBE:
                    subscribe(b, fl);
                    return true;
                case SUBSCRIBE_SQL:
                    Projection.subscribe(engine, this, req, fl);
                    return true;
                case 0: case Engine.INSERT: case Engine.UPDATE: case Engine.DELETE: case Engine.UPSERT: case Engine.BLOCK: case 15: {
                    byte[] payload = new byte[req.length - 10];
                    System.arraycopy(req, 10, payload, 0, payload.length);
                    if (op != Engine.BLOCK && op != 15) {
                        // a single record takes the request's opcode
                        ByteBuffer p = engine.wrap(payload);
                        p.putShort(4, (short) ((p.getShort(4) & 0xff00) | op));
                    }
                    boolean ok = engine.publish(b.getInt(6), payload);
                    if ((fl & NOACK) == 0) {
                        ack(ok ? 0 : 1, 2);
                    }
                    return true;
                }
                default:
                    ack(1, 2);
                    return true;
            }
            ack(0, 2);
            return true;
        }

        /** Acks an authentication request; a refused one ends the connection. */
        boolean authenticated(boolean ok) throws IOException {
            ack(ok ? 0 : 1, 2);
            return ok;
        }

        void subscribe(ByteBuffer b, int fl) throws IOException {
            int pos = 6;
            if ((fl & PULSED) != 0) {
                pulse = b.getInt(pos);
                pos += 4;
            }
            int n = b.getInt(pos);
            pos += 4;
            int[] ids = new int[n];
            for (int i = 0; i < n; i++) {
                ids[i] = b.getInt(pos + 4 * i);
                if (engine.byId.get(ids[i]) == null) {
                    ack(1, 2);
                    return;
                }
            }
            flags = fl;
            synchronized (engine) {
                ack(0, handle);
                for (int id : ids) {
                    addStream(engine.byId.get(id), (fl & NOBASE) == 0);
                }
            }
        }

        /** Starts forwarding a stream to this client, after its current rows unless noBase. */
        public void addStream(Engine.Stream s, boolean rows) {
            synchronized (engine) {
                sendEvent(START_SYNC, s.def.id);
                if (rows) {
                    for (byte[] row : engine.rows(s)) {
                        sendData(s.def.id, row);
                    }
                }
                sendEvent(END_SYNC, s.def.id);
                streams.add(s.def.id);
            }
        }

        void ack(int rc, long rc2) throws IOException {
            ByteBuffer a = ByteBuffer.allocate(9).order(engine.order);
            a.put((byte) rc).putLong(rc2);
            send(a.array());
        }

        void sendEvent(int op, int streamId) {
            ByteBuffer m = ByteBuffer.allocate(5).order(engine.order);
            m.put((byte) op).putInt(streamId);
            trySend(m.array());
        }

        /** A data message; to a projection, one per record, cut to its columns. */
        void sendData(int streamId, byte[] payload) {
            if (projection != null) {
                for (byte[] rec : engine.records(payload)) {
                    data(streamId, projection.cut(rec));
                }
            } else {
                data(streamId, payload);
            }
        }

        void data(int streamId, byte[] payload) {
            ByteBuffer m = ByteBuffer.allocate(5 + payload.length).order(engine.order);
            m.put((byte) DATA).putInt(streamId).put(payload);
            trySend(m.array());
        }

        void trySend(byte[] bytes) {
            try {
                send(bytes);
            } catch (IOException e) {
                close();
            }
        }

        public synchronized void send(byte[] bytes) throws IOException {
            out.write(bytes);
            out.flush();
        }

        public void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** n NUL-terminated UTF-8 strings from that offset. */
    static String[] strings(byte[] req, int pos, int n) {
        String[] s = new String[n];
        for (int i = 0; i < n; i++) {
            int end = pos;
            while (end < req.length && req[end] != 0) {
                end++;
            }
            s[i] = new String(req, pos, end - pos, StandardCharsets.UTF_8);
            pos = end + 1;
        }
        return s;
    }
}
