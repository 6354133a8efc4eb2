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
    public void nothingListeningGives116() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        SpPlatformStatus status = SpFactory.createPlatformStatus();
        SpPlatformParms parms = SpFactory.createPlatformParms("127.0.0.1", port, "u", "p", false);
        assertNull(SpFactory.createPlatform(parms, status));
        assertEquals(-116, status.getErrorCode());
    }
}
