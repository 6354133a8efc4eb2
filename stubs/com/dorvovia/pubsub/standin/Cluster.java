// Stand-in for the platform server (stubs/): the cluster manager's "Cluster.*" XML-RPC calls. A login
// (password, or RSA digest and signature checked with the public key of the user's entry in the
// config's cluster key store) opens a session whose id is then the token of the "cimarron.*" calls;
// resolveKeys answers this stand-in's own endpoint for the config's workspace and project.
package com.dorvovia.pubsub.standin;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.HashMap;
import java.util.Map;

public class Cluster {

    final StandIn standIn;

    public Cluster(StandIn standIn) {
        this.standIn = standIn;
    }

    public Map<String, Object> login(Map<String, Object> req) {
        String user = new String((byte[]) req.get("login-user"), StandardCharsets.UTF_8);
        boolean ok;
        if ("rsa".equals(req.get("login-type"))) {
            ok = signed(user, (byte[]) req.get("login-data"), (byte[]) req.get("login-digest"),
                    (byte[]) req.get("login-signature"));
        } else {
            ok = new String((byte[]) req.get("login-password"), StandardCharsets.UTF_8)
                    .equals(standIn.config.users.get(user));
        }
        if (!ok) {
            return Cimarron.reply("rpc-status", "failure");
        }
        return Cimarron.reply("rpc-status", "success", "session-id", standIn.newSession(user));
    }

    /** MD5 digest of the data, and its SHA1withRSA signature by the user's key store entry. */
    boolean signed(String user, byte[] data, byte[] digest, byte[] signature) {
        Config c = standIn.config;
        try (InputStream in = new FileInputStream(c.clusterKeyStore)) {
            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(in, c.clusterPassword.toCharArray());
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(ks.getCertificate(user));
            sig.update(data);
            return MessageDigest.isEqual(digest, MessageDigest.getInstance("MD5").digest(data))
                    && sig.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }

    public Map<String, Object> resolveKeys(Map<String, Object> req) {
        Config c = standIn.config;
        if (!standIn.valid((String) req.get("session-id")) || c.workspace == null
                || !c.workspace.equals(req.get("workspace-name")) || !c.project.equals(req.get("application-name"))) {
            return Cimarron.reply("rpc-status", "failure");
        }
        Map<String, Object> known = Cimarron.reply("host", c.host, "command-port",
                String.valueOf(standIn.getXmlRpcPort()), "ssl", String.valueOf(standIn.security.tls != null));
        Map<String, Object> keys = new HashMap<>();
        for (Object k : (Object[]) req.get("resolve-key-list")) {
            if (known.containsKey(k)) {
                keys.put((String) k, known.get(k));
            }
        }
        return Cimarron.reply("rpc-status", "success", "application-keys", keys);
    }
}
