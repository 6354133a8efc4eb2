/*
 * Tests platform-wide controls against the StandIn: clock settings, connector start and stop,
 * configuration loaded from a file, a string or through an XSLT conversion, the quiesced and
 * primary flags, and shutdown. Several checks open a second connection to show that a change made
 * by one client is held by the server and seen by others. The clock test reads the client's
 * SpClockInfo field ci directly, which this test can reach because it shares the impl package.
 */
package com.dorvovia.pubsub.impl;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.dorvovia.pubsub.SpPlatform;
import com.dorvovia.pubsub.SpPlatformStatus;
import com.dorvovia.pubsub.StandInTestBase;

/** Clock, connectors, server config, quiesced and primary flags, shutdown. */
public class ControlTest extends StandInTestBase {

    @Test
    public void clock() {
        SpPlatform p = platform();
        SpClockInfo ci = ((SpPlatformBaseImpl) p).ci;
        assertEquals(0, p.setClockRate(4.0, 1));
        assertEquals(4.0, ci.rate, 0);
        assertEquals(0, p.setClockTime(1000.0));
        assertEquals(1000.0, ci.time, 0);
        assertEquals(0, p.setClockRateTime(2.0, 5000.0, 1));
        assertEquals(2.0, ci.rate, 0);
        assertEquals(5000.0, ci.time, 0);
        assertEquals(0, p.stopClock());
        assertEquals(0, p.stopClock());
        assertEquals(0, p.resumeClock());
        // Two stops and then one resume leave stopDepth at 1.
        assertEquals(1, ci.stopDepth);

        SpPlatform other = platform();
        SpClockInfo oci = ((SpPlatformBaseImpl) other).ci;
        // A second client reading the clock gets the time, rate and stop depth that the first
        // client set.
        assertEquals(0, other.getClock());
        assertEquals(5000.0, oci.time, 0);
        assertEquals(2.0, oci.rate, 0);
        assertEquals(0, oci.isReal);
        assertEquals(1, oci.stopDepth);

        // real time, resumed (dontResume 0): nothing left to resume
        assertEquals(0, p.setClockReal(0));
        assertEquals(1, ci.isReal);
        assertEquals(0, ci.stopDepth);
        assertEquals(-101, p.resumeClock());

        assertEquals(0, p.getClockStopOnPause());
        assertEquals(0, p.setClockStopOnPause(1));
        assertEquals(1, other.getClockStopOnPause());
    }

    @Test
    public void connectors() {
        SpPlatform p = platform();
        // Before feed is started, waitConnectorInitial returns -2. After a start it returns 0, and
        // a second start returns -2.
        assertEquals(-2, p.waitConnectorInitial("feed"));
        assertEquals(0, p.startConnector("feed"));
        assertEquals(-2, p.startConnector("feed"));
        assertEquals(0, p.waitConnectorInitial("feed"));
        // waitConnector returns -2 while feed runs and 0 once it has stopped. An unknown connector
        // name gives -1.
        assertEquals(-2, p.waitConnector("feed"));
        assertEquals(0, p.stopConnector("feed", false));
        assertEquals(0, p.waitConnector("feed"));
        assertEquals(0, p.startupConnectors());
        assertEquals(0, p.stopConnector("archive", true));
        assertEquals(-2, p.waitConnector("archive"));
        assertEquals(-1, p.startConnector("nosuch"));
    }

    @Test
    public void config() throws Exception {
        SpPlatform p = platform();
        SpPlatformStatus status = SpFactory.createPlatformStatus();
        String original = p.getConfig(status);
        assertEquals(0, status.getErrorCode());
        assertTrue(original.contains("\"tradesOut\""));

        File f = File.createTempFile("platform", ".xml");
        f.deleteOnExit();
        // The match includes both quotes, so only the stream named trades is renamed and tradesOut
        // stays as it is.
        String fromFile = original.replace("\"trades\"", "\"fromFile\"");
        Files.write(f.toPath(), fromFile.getBytes(StandardCharsets.UTF_8));
        assertEquals(0, p.loadServerConfigFile(f.getPath(), ""));
        // getConfig returns the loaded text exactly. A new connection sees the renamed stream and
        // no longer finds trades.
        assertEquals(fromFile, p.getConfig(status));
        assertNotNull(platform().getStream("fromFile"));
        assertNull(platform().getStream("trades"));

        String fromString = original.replace("\"trades\"", "\"fromString\"");
        assertEquals(0, p.loadConfigString(fromString, ""));
        assertEquals(fromString, p.getConfig(status));
        assertNotNull(platform().getStream("fromString"));

        // An identity transform copies every node and attribute, except that the name of the
        // stream called input becomes converted.
        String xsl = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:template match='@*|node()'><xsl:copy><xsl:apply-templates select='@*|node()'/></xsl:copy>"
                + "</xsl:template><xsl:template match=\"stream[@name='input']/@name\">"
                + "<xsl:attribute name='name'>converted</xsl:attribute></xsl:template></xsl:stylesheet>";
        assertEquals(0, p.loadConfigStringApplyingConversion(original, "", xsl));
        assertTrue(p.getConfig(status).contains("\"converted\""));
        SpPlatform converted = platform();
        assertNotNull(converted.getStream("converted"));
        assertNull(converted.getStream("input"));

        assertEquals(-800, p.loadServerConfigFile(f.getPath() + ".missing", ""));
        assertEquals(-801, p.loadConfigString("<platform>", ""));
        assertEquals(-803, p.loadConfigStringApplyingConversion(original, "", "<xsl:stylesheet"));
        // A failed load keeps the configuration from the last successful load.
        assertTrue(p.getConfig(status).contains("\"converted\""));
    }

    @Test
    public void quiescedAndPrimaryFlags() {
        SpPlatform p = platform();
        assertEquals(1, p.getQuiesced());
        assertEquals(1, p.getPrimaryServerFlag());
    }

    @Test
    public void shutdownEndsSession() {
        SpPlatform p = platform();
        assertEquals(0, p.shutdown());
        // After shutdown the session is gone, so a later call such as getClock returns -101.
        assertEquals(-101, p.getClock());
    }
}
