/*
 * Covers several login variants. It tests an encrypted connection to a second StandIn started from
 * stubs/platform-ssl.xml, login with RSA private-key files, and cluster login with workspace and
 * project names. It also tests a connection that names a hot spare, so it lands there once the
 * base StandIn is stopped. start() builds extra StandIn instances on free ports, optionally
 * pointing at a primary. create() wraps SpFactory.createPlatform, asserts the status code and
 * returns the platform for further checks.
 */
package com.dorvovia.pubsub;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import org.junit.Test;

import com.dorvovia.pubsub.impl.SpFactory;
import com.dorvovia.pubsub.standin.Config;
import com.dorvovia.pubsub.standin.StandIn;

/** Encrypted connections, RSA key login, cluster login and hot-spare fail-over. */
public class LoginKindsTest extends StandInTestBase {

    static final int DATA = SpSubscriptionEvent.EVID_PARSED_FIELD_DATA;

    /**
     * Ports come from freePorts; the encrypted test passes null and 0 for the primary fields.
     */
    static StandIn start(String config, String primaryHost, int primaryPort) throws Exception {
        Config c = freePorts(config);
        c.primaryHost = primaryHost;
        c.primaryPort = primaryPort;
        return new StandIn(c).start();
    }

    /**
     * Checks the status code whether or not a platform came back, then returns the platform, which
     * is null in the failing cases below.
     */
    static SpPlatform create(SpPlatformParms parms, int expectedError) {
        SpPlatformStatus status = SpFactory.createPlatformStatus();
        SpPlatform p = SpFactory.createPlatform(parms, status);
        assertEquals(expectedError, status.getErrorCode());
        return p;
    }

    @Test
    public void encryptedPublishSubscribeRoundTrip() throws Exception {
        StandIn tls = start("stubs/platform-ssl.xml", null, 0);
        try {
            // The trailing true selects an encrypted connection, after which the platform URL
            // starts with https.
            SpPlatform p = create(SpFactory.createPlatformParms("127.0.0.1", tls.getXmlRpcPort(), "sp",
                    "sp.password", true), 0);
            assertTrue(p.getUrl().startsWith("https://"));
            Collector c = subscribe(p, "sub", 0, SpSubscription.DELIVER_PARSED, "trades");
            // a projection's row definition with an int16 column (type code 0) read over TLS
            SpSubscriptionProjection proj = p.createSubscriptionProjection("proj", 0,
                    SpSubscription.DELIVER_PARSED, "SELECT i16, k FROM types", SpFactory.createPlatformStatus());
            Collector pc = new Collector(proj);
            proj.addObserver(pc);
            assertEquals(0, proj.start());
            SpPublication pub = publication(p, "pub");
            assertEquals(0, pub.publish(record(p, "trades", 1, 1, "a", 1.5, new Date(1000L))));
            assertEquals("a", c.values(c.await(DATA, 1).get(0)).get(1));
            // The int16 value is passed as a short; the other columns are null.
            assertEquals(0, pub.publish(record(p, "types", 1, 9, (short) 3, null, null, null, null, null, null)));
            // The projection row follows the SELECT order, with the int16 before the key.
            assertEquals(java.util.Arrays.asList((short) 3, 9), pc.values(pc.await(DATA, 1).get(0)));
            pub.stop();
        } finally {
            tls.stop();
        }
    }

    @Test
    public void rsaKeyLogin() throws Exception {
        // The trailing true selects RSA login, so the fourth argument is a private-key file path
        // instead of a password.
        SpPlatform p = create(SpFactory.createPlatformParms("127.0.0.1", port(), "sp", "stubs/keys/sp_rsa.pk8",
                false, true), 0);
        assertTrue(p.useRsa());
        assertEquals(0, p.createPublication("pub", SpFactory.createPlatformStatus()).start());
        // A different key file is refused with -112, and none.pk8 with -113.
        assertNull(create(SpFactory.createPlatformParms("127.0.0.1", port(), "sp", "stubs/keys/other_rsa.pk8",
                false, true), -112));
        assertNull(create(SpFactory.createPlatformParms("127.0.0.1", port(), "sp", "stubs/keys/none.pk8",
                false, true), -113));
        // a 4096-bit key
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(4096);
        KeyPair pair = gen.generateKeyPair();
        Path dir = Files.createTempDirectory("rsa");
        // getEncoded gives PKCS#8 bytes for the private key and X.509 bytes for the public key.
        Files.write(dir.resolve("big.pk8"), pair.getPrivate().getEncoded());
        Files.write(dir.resolve("big.pub"), pair.getPublic().getEncoded());
        // Replaces user sp's public key in the running instance's config, so the new 4096-bit
        // private key can then log in.
        standIn.config.publicKeys.put("sp", dir.resolve("big.pub").toString());
        assertNotNull(create(SpFactory.createPlatformParms("127.0.0.1", port(), "sp", dir.resolve("big.pk8").toString(),
                false, true), 0));
    }

    @Test
    public void clusterLogin() {
        // The cluster form adds workspace "ws", project "proj" and two null keystore arguments; a
        // session id is set after login.
        SpPlatform p = create(SpFactory.createPlatformParms("127.0.0.1", port(), "sp", "sp.password", false, false,
                "ws", "proj", null, null), 0);
        assertNotNull(p.getSessionId());
        assertEquals(0, p.createPublication("pub", SpFactory.createPlatformStatus()).start());
        // RSA cluster login passes an empty password together with a keystore file and its
        // password.
        SpPlatform rsa = create(SpFactory.createPlatformParms("127.0.0.1", port(), "sp", "", false, true,
                "ws", "proj", "stubs/keys/users.jks", "users.password"), 0);
        assertEquals(4, rsa.getStreams().size());
        assertEquals(0, rsa.createPublication("pub", SpFactory.createPlatformStatus()).start());
        // A wrong password and a wrong project both give -102.
        assertNull(create(SpFactory.createPlatformParms("127.0.0.1", port(), "sp", "wrong", false, false,
                "ws", "proj", null, null), -102));
        assertNull(create(SpFactory.createPlatformParms("127.0.0.1", port(), "sp", "sp.password", false, false,
                "ws", "other", null, null), -102));
    }

    @Test
    public void failOverToSpareOnceFirstStops() throws Exception {
        // The spare names the base instance as its primary.
        StandIn spare = start("stubs/platform.xml", "127.0.0.1", port());
        try {
            SpPlatform onSpare = create(SpFactory.createPlatformParms("127.0.0.1", spare.getXmlRpcPort(), "sp",
                    "sp.password", false), 0);
            // A connection to the spare reports primary flag 0 while the base instance is running.
            assertEquals(0, onSpare.getPrimaryServerFlag());
            standIn.stop();
            // The two extra arguments name the spare's host and port, which the connection uses
            // here because the first address has stopped.
            SpPlatform p = create(SpFactory.createPlatformParms("127.0.0.1", port(), "sp", "sp.password", false,
                    "127.0.0.1", spare.getXmlRpcPort()), 0);
            // The reported gateway port is the spare's own.
            assertEquals(spare.gateway.getPort(), p.getGatewayPort());
            assertEquals(4, p.getStreams().size());
            assertEquals(0, p.createPublication("pub", SpFactory.createPlatformStatus()).start());
            // After the fail-over, the earlier connection to the spare reads primary flag 1.
            assertEquals(1, onSpare.getPrimaryServerFlag());
        } finally {
            spare.stop();
        }
    }
}
