/*
 * Checks platform creation failures that need no running server: null parameters, parameter
 * equality, a port with nothing listening and a host name that does not resolve. It also checks
 * the texts SpUtils.getErrorMessage gives for codes -207 and -117.
 */
package com.dorvovia.pubsub;

import static org.junit.Assert.*;

import java.net.ServerSocket;

import org.junit.Test;

import com.dorvovia.pubsub.impl.SpFactory;
import com.dorvovia.pubsub.impl.SpUtils;

public class PlatformConnectTest {

    @Test
    public void nullParmsGive207() {
        SpPlatformStatus status = SpFactory.createPlatformStatus();
        assertNull(SpFactory.createPlatform(null, status));
        assertEquals(-207, status.getErrorCode());
        assertEquals("PLATFORM ERROR-207: Empty parms passed to the createPlatform factory method.",
                SpUtils.getErrorMessage(-207));
    }

    @Test
    public void parmsDifferingInApplicationNameAreUnequal() {
        // Parameter objects that differ only in the third argument must not compare equal.
        assertNotEquals(SpFactory.createPlatformParms("h", 1, "AppA", "u", "p", false, null, 0),
                SpFactory.createPlatformParms("h", 1, "AppB", "u", "p", false, null, 0));
    }

    @Test
    public void nothingListeningGives116AndUnknownHost117() throws Exception {
        int port;
        // Binds an ephemeral port and closes it again, leaving a local port number that most
        // likely has no listener.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        SpPlatformStatus status = SpFactory.createPlatformStatus();
        SpPlatformParms parms = SpFactory.createPlatformParms("127.0.0.1", port, "u", "p", false);
        assertNull(SpFactory.createPlatform(parms, status));
        assertEquals(-116, status.getErrorCode());

        // The .invalid top-level domain is reserved and does not resolve, which gives -117.
        parms = SpFactory.createPlatformParms("no-such-host.invalid", port, "u", "p", false);
        assertNull(SpFactory.createPlatform(parms, status));
        assertEquals(-117, status.getErrorCode());
        assertEquals("XMLRPC ERROR-117: The specified host name could not be resolved.  Please make sure "
                + "the host name can be resolved through a DNS lookup.", SpUtils.getErrorMessage(-117));
    }
}
