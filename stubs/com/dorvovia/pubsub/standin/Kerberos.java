// Stand-in for the platform server (stubs/): Kerberos login. When the config has a <kerberos> element
// it serves a KDC (Apache Kerby) holding the config's users and the stand-in's service principal,
// writes krb5.conf, the service keytab and a JAAS login config into the element's dir, and runs the
// framed GSSAPI SASL exchange on its own listener (cimarron.getKerberosServer) and for gateway op 72.
package com.dorvovia.pubsub.standin;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.login.LoginContext;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.w3c.dom.Element;

public class Kerberos {

    static final String ACCEPTOR = "StandInAcceptor";

    final StandIn standIn;
    SimpleKdcServer kdc;
    Subject acceptor;
    String service;
    String serverName;
    ServerSocket listener;

    Kerberos(StandIn standIn) throws Exception {
        this.standIn = standIn;
        Element k = Config.first(standIn.config.root, "kerberos");
        if (k == null) {
            return;
        }
        String realm = k.getAttribute("realm");
        service = k.getAttribute("service");
        serverName = InetAddress.getByName(standIn.config.host).getCanonicalHostName();
        String principal = service + "/" + serverName + "@" + realm;
        File dir = new File(k.getAttribute("dir")).getAbsoluteFile();
        dir.mkdirs();
        File keytab = new File(dir, "standin.keytab");
        keytab.delete();

        kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir); // init() writes krb5.conf there
        kdc.setKdcHost(standIn.config.host);
        kdc.setKdcRealm(realm);
        kdc.setAllowUdp(false);
        kdc.init();
        kdc.start();
        for (Map.Entry<String, String> u : standIn.config.users.entrySet()) {
            kdc.createPrincipal(u.getKey() + "@" + realm, u.getValue());
        }
        kdc.createPrincipal(principal);
        kdc.exportPrincipal(principal, keytab);
        String jaas = k.getAttribute("application") + " {\n"
                + "  com.sun.security.auth.module.Krb5LoginModule required refreshKrb5Config=true;\n};\n"
                + ACCEPTOR + " {\n"
                + "  com.sun.security.auth.module.Krb5LoginModule required refreshKrb5Config=true useKeyTab=true"
                + " keyTab=\"" + keytab + "\" principal=\"" + principal + "\" storeKey=true isInitiator=false"
                + " doNotPrompt=true;\n};\n";
        Files.write(new File(dir, "jaas.conf").toPath(), jaas.getBytes(StandardCharsets.UTF_8));

        LoginContext lc = new LoginContext(ACCEPTOR);
        lc.login();
        acceptor = lc.getSubject();
        listener = new ServerSocket(0, 50, InetAddress.getByName(standIn.config.host));
        Thread t = new Thread(this::acceptLoop, "kerberos-accept");
        t.setDaemon(true);
        t.start();
        standIn.log("stand-in KDC for realm " + realm + " on " + standIn.config.host + ":" + kdc.getKdcSetting().getKdcTcpPort()
                + ", service " + principal + ", files in " + dir);
    }

    public Map<String, Object> getKerberosServer() {
        if (listener == null) {
            return Cimarron.status(1);
        }
        return Cimarron.reply("status", 0, "port", listener.getLocalPort());
    }

    void acceptLoop() {
        while (true) {
            try {
                Socket s = listener.accept();
                Thread t = new Thread(() -> {
                    try {
                        exchange(s.getInputStream(), s.getOutputStream());
                    } catch (IOException e) {
                        // the client went away
                    } finally {
                        try {
                            s.close();
                        } catch (IOException e) {
                            // already closed
                        }
                    }
                }, "kerberos-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Runs the framed GSSAPI exchange: mechanism list, the client's tokens, then 'O' and 'T' with a
     * new session token, or 'N' when authentication fails. Returns the authenticated user or null.
     */
    String exchange(InputStream in, OutputStream out) throws IOException {
        DataInputStream din = new DataInputStream(in);
        write(out, 'Y', "GSSAPI".getBytes(StandardCharsets.UTF_8));
        byte[][] data = new byte[1][];
        read(din, data); // the client's choice, echoed back
        write(out, 'Y', data[0]);
        try {
            return Subject.doAs(acceptor, (PrivilegedExceptionAction<String>) () -> {
                SaslServer ss = Sasl.createSaslServer("GSSAPI", service, serverName, null, this::authorize);
                char ctrl = read(din, data);
                while (ctrl != 'N') {
                    byte[] challenge = ss.evaluateResponse(data[0]);
                    if (ss.isComplete()) {
                        String user = ss.getAuthorizationID();
                        write(out, 'O', new byte[0]);
                        write(out, 'T', standIn.newSession(user).getBytes(StandardCharsets.UTF_8));
                        standIn.log("kerberos: authenticated " + user);
                        return user;
                    }
                    write(out, 'C', challenge);
                    ctrl = read(din, data);
                }
                write(out, 'N', new byte[0]);
                return null;
            });
        } catch (PrivilegedActionException e) {
            if (!(e.getException() instanceof SaslException)) {
                throw (IOException) e.getException();
            }
            standIn.log("kerberos: refused: " + e.getException().getMessage());
            write(out, 'N', new byte[0]);
            return null;
        }
    }

    /** The client names itself (authorization id) as the user of its Kerberos principal. */
    void authorize(Callback[] cbs) {
        for (Callback cb : cbs) {
            if (cb instanceof AuthorizeCallback) {
                AuthorizeCallback ac = (AuthorizeCallback) cb;
                ac.setAuthorized(ac.getAuthenticationID().split("@")[0].equals(ac.getAuthorizationID()));
            }
        }
    }

    /** A frame: control byte, int32 big-endian length, data. */
    static void write(OutputStream out, char ctrl, byte[] data) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(5 + data.length);
        b.put((byte) ctrl).putInt(data.length).put(data);
        out.write(b.array());
        out.flush();
    }

    static char read(DataInputStream in, byte[][] data) throws IOException {
        char ctrl = (char) in.readUnsignedByte();
        int n = in.readInt();
        data[0] = new byte[Math.max(n, 0)];
        in.readFully(data[0]);
        return ctrl;
    }

    void stop() {
        if (kdc == null) {
            return;
        }
        try {
            listener.close();
            kdc.stop();
        } catch (Exception e) {
            // already stopped
        }
    }
}
