/*
 * Gives every test a running StandIn on free ports, started before the test and stopped after it.
 * It adds helpers that connect, start publications, build records and start subscriptions. Each
 * helper fails the test at once, with the status code, when a call returns null. Subscriptions
 * deliver into a Collector, whose notify and await share its monitor, so a waiting test wakes as
 * soon as events arrive.
 */
package com.dorvovia.pubsub;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;

import com.dorvovia.pubsub.impl.SpFactory;
import com.dorvovia.pubsub.standin.Config;
import com.dorvovia.pubsub.standin.StandIn;

/** Starts the stand-in platform from stubs/platform.xml on free loopback ports for each test. */
public abstract class StandInTestBase {

    protected StandIn standIn;
    protected List<SpPlatform> platforms = new ArrayList<>();

    @Before
    public void startStandIn() throws Exception {
        // configFile() is the hook a subclass can override to start from a different file.
        standIn = new StandIn(freePorts(configFile())).start();
    }

    protected String configFile() {
        return "stubs/platform.xml";
    }

    /** That config file, on free ports. */
    protected static Config freePorts(String configFile) throws Exception {
        Config c = Config.load(configFile);
        // Port 0 lets each server bind any free port, so servers started in one test do not clash.
        // port() reports the port that was chosen.
        c.xmlrpcPort = 0;
        c.gatewayPort = 0;
        return c;
    }

    @After
    public void stopStandIn() {
        // This runs after every test, including failing ones. A server that a test starts itself
        // must be stopped by that test.
        standIn.stop();
    }

    protected int port() {
        return standIn.getXmlRpcPort();
    }

    protected SpPlatform platform() {
        SpPlatformStatus status = SpFactory.createPlatformStatus();
        SpPlatform p = SpFactory.createPlatform(
                SpFactory.createPlatformParms("127.0.0.1", port(), "sp", "sp.password", false), status);
        assertNotNull("createPlatform: " + status.getErrorCode(), p);
        platforms.add(p);
        return p;
    }

    protected SpPublication publication(SpPlatform p, String name) {
        SpPlatformStatus status = SpFactory.createPlatformStatus();
        SpPublication pub = p.createPublication(name, status);
        assertNotNull(pub);
        assertEquals(0, pub.start());
        return pub;
    }

    protected SpStreamDataRecord record(SpPlatform p, String stream, int opCode, Object... values) {
        SpPlatformStatus status = SpFactory.createPlatformStatus();
        // values become the record's columns in order, key first. The opCode is passed through as
        // given.
        SpStreamDataRecord r = SpFactory.createStreamDataRecord(p.getStream(stream),
                new Vector<Object>(Arrays.asList(values)), opCode, 0, status);
        assertNotNull("createStreamDataRecord: " + status.getErrorCode(), r);
        return r;
    }

    /** A subscription with one collecting observer on the given streams, started. */
    protected Collector subscribe(SpPlatform p, String name, int flags, int delivery, String... streams) {
        SpPlatformStatus status = SpFactory.createPlatformStatus();
        SpSubscription sub = p.createSubscription(name, flags, delivery, status);
        assertNotNull("createSubscription: " + status.getErrorCode(), sub);
        Collector c = new Collector(sub);
        assertTrue(sub.addStreamsObserver(Arrays.asList(streams), c) > 0);
        assertEquals(0, sub.start());
        return c;
    }

    /** Collects the events an observer receives. */
    public static class Collector implements SpObserver {
        public final SpSubscriptionCommon sub;
        public final List<SpSubscriptionEvent> events = new ArrayList<>();

        public Collector(SpSubscriptionCommon sub) {
            this.sub = sub;
        }

        public String getName() {
            return sub.getName();
        }

        /**
         * The subscription calls this with a batch of events. notifyAll wakes any test blocked in
         * await.
         */
        public synchronized void notify(Collection records) {
            for (Object o : records) {
                events.add((SpSubscriptionEvent) o);
            }
            notifyAll();
        }

        /** The events with that id, once there are at least n of them (or after 10 s). */
        public synchronized List<SpSubscriptionEvent> await(int id, int n) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            List<SpSubscriptionEvent> l;
            // wait releases the monitor so notify can add events. The 100 ms cap rechecks the
            // deadline even when nothing arrives, and after 10 s the short list is returned.
            while ((l = withId(id)).size() < n && System.currentTimeMillis() < end) {
                wait(100);
            }
            return l;
        }

        public synchronized List<SpSubscriptionEvent> withId(int id) {
            // This returns a new list, so events arriving later do not change what a caller
            // already holds.
            List<SpSubscriptionEvent> l = new ArrayList<>();
            for (SpSubscriptionEvent e : events) {
                if (e.getId() == id) {
                    l.add(e);
                }
            }
            return l;
        }

        public List<Object> values(SpSubscriptionEvent e) {
            return new ArrayList<Object>(e.getData());
        }
    }
}
