/*
 * Logs in with a password through the eight-argument createPlatformParms form, against a server
 * configured from the file that configFile() hands to StandInTestBase. With the right password,
 * the connection must load the stream catalogue and carry a full publish-subscribe round trip.
 * With a wrong password, it must fail with -102 and a status detail that contains PREAUTH_FAILED.
 */
package com.dorvovia.pubsub;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import com.dorvovia.pubsub.impl.SpFactory;

/** Kerberos login against the stand-in's KDC (stubs/platform-kerberos.xml); pom.xml sets the service name and files. */
public class KerberosLoginTest extends StandInTestBase {

    /**
     * Overrides the base class's configuration file for every test in this class.
     */
    @Override
    protected String configFile() {
        return "stubs/platform-kerberos.xml";
    }

    /** The eight-argument form with a String fifth argument: host, port, JAAS application, user, password, ... */
    SpPlatform kerberosPlatform(String password, SpPlatformStatus status) {
        // Returns null on failure and leaves the reason in status, as wrongPasswordIsRefused
        // checks.
        return SpFactory.createPlatform(SpFactory.createPlatformParms("127.0.0.1", port(), "SpStudio", "sp",
                password, false, null, 0), status);
    }

    @Test
    public void loginLoadsCatalogueAndGatewayWorks() throws Exception {
        SpPlatformStatus status = SpFactory.createPlatformStatus();
        SpPlatform p = kerberosPlatform("sp.password", status);
        assertNotNull("createPlatform: " + status.getErrorCode() + " " + status.getErrorDetails(), p);
        // The catalogue loaded at login gives the trades columns in order.
        assertEquals(Arrays.asList("k", "name", "price", "dt"), p.getStreamDefinition("trades").getColumnNames());
        Collector c = subscribe(p, "sub", 0, SpSubscription.DELIVER_PARSED, "trades");
        SpPublication pub = publication(p, "pub");
        Date dt = new Date(2000L);
        assertEquals(0, pub.publish(record(p, "trades", 1, 1, "a", 1.5, dt)));
        assertEquals(0, pub.commit());
        List<SpSubscriptionEvent> rows = c.await(SpSubscriptionEvent.EVID_PARSED_FIELD_DATA, 1);
        assertEquals(1, rows.size());
        assertEquals(Arrays.asList(1, "a", 1.5, dt), c.values(rows.get(0)));
        pub.stop();
    }

    @Test
    public void wrongPasswordIsRefused() {
        SpPlatformStatus status = SpFactory.createPlatformStatus();
        assertNull(kerberosPlatform("wrong", status));
        assertEquals(-102, status.getErrorCode());
        // The details string doubles as the assertion message, so a failure shows what came back.
        assertTrue(status.getErrorDetails(), status.getErrorDetails().contains("PREAUTH_FAILED"));
    }
}
