// Stand-in for the platform server (stubs/): encrypted connections (https on the XML-RPC port, and
// TLS on a gateway connection after its op 70) when the config names a TLS key store, and RSA key
// login ("cimarron.loginKey" and gateway op 71) checked with the user's public key named in the config.
package com.dorvovia.pubsub.standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.xmlrpc.webserver.WebServer;

public class Security {

    static final String RSA_MESSAGE = "Dorvovia Streaming Platform RSA Authentication";

    final StandIn standIn;
    /** Null unless the config names a TLS key store. */
    final SSLContext tls;

    public Security(StandIn standIn) throws Exception {
        this.standIn = standIn;
        Config c = standIn.config;
        if (c.tlsKeyStore == null) {
            tls = null;
            return;
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(c.tlsKeyStore)) {
            ks.load(in, c.tlsPassword.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, c.tlsPassword.toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
    }

    /** The XML-RPC server on the config's host and port: https when encrypted, else http. */
    WebServer webServer() throws IOException {
        return new WebServer(standIn.config.xmlrpcPort, InetAddress.getByName(standIn.config.host)) {
            protected ServerSocket createServerSocket(int port, int backlog, InetAddress addr) throws IOException {
                return tls == null ? super.createServerSocket(port, backlog, addr)
                        : tls.getServerSocketFactory().createServerSocket(port, backlog, addr);
            }

            /** Also stops listening at once (WebServer alone lets its socket live until its accept times out). */
            public synchronized void shutdown() {
                super.shutdown();
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        };
    }

    /** Gateway op 70: acks, then this side acts as the TLS server on the same socket. */
    boolean startTls(Gateway.Connection c) throws IOException {
        if (tls == null) {
            c.ack(1, 2);
            return true;
        }
        c.ack(0, 2);
        SSLSocket s = (SSLSocket) tls.getSocketFactory().createSocket(c.socket, null, c.socket.getPort(), true);
        s.setUseClientMode(false);
        c.socket = s;
        c.in = s.getInputStream();
        c.out = s.getOutputStream();
        return true;
    }

    public Map<String, Object> loginKey(String user, String msg) {
        if (!rsaOk(user, msg)) {
            return Cimarron.reply("status", 1, "hash", "");
        }
        return Cimarron.reply("status", 0, "hash", standIn.newSession(user));
    }

    /** True if the message, decrypted with the user's public key, is the RSA login block. */
    boolean rsaOk(String user, String msg) {
        String file = standIn.config.publicKeys.get(user);
        if (file == null) {
            return false;
        }
        try {
            Cipher rsa = Cipher.getInstance("RSA");
            rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Files.readAllBytes(Paths.get(file)))));
            byte[] block = Arrays.copyOf(RSA_MESSAGE.getBytes(StandardCharsets.US_ASCII), 100);
            return Arrays.equals(block, rsa.doFinal(Base64.getMimeDecoder().decode(msg)));
        } catch (Exception e) {
            return false;
        }
    }
}
