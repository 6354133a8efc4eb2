/*
 * Exercises client-side subscription features against the platform that StandInTestBase provides:
 * SQL projections, adding and dropping streams on a running subscription, doing the same to
 * another client through its handle, killing clients by handle or by connection name, and
 * performance-stats subscriptions. Each test gets its own connection from platform(), publishes
 * records built with record(), and reads results from a Collector observer. The assertions rely on
 * Collector.await blocking until the requested number of events has arrived. Failures show up
 * either as negative return codes or in an SpPlatformStatus that the factory call fills.
 */
package com.dorvovia.pubsub;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import com.dorvovia.pubsub.impl.SpFactory;

/** Projection subscriptions, run-time subscribe/unsubscribe, client management, performance stats. */
public class ClientManagementTest extends StandInTestBase {

    /**
     * Event id of a parsed data row; await(DATA, n) waits for n such rows.
     */
    static final int DATA = SpSubscriptionEvent.EVID_PARSED_FIELD_DATA;
    /**
     * Event id an observer receives when its client is killed, as killClient and killClientByName
     * show below.
     */
    static final int HALTED = SpSubscriptionEvent.EVID_COMMUNICATOR_HALTED;
    /**
     * A fixed time one second after the epoch, so that Date columns compare equal in the rows
     * delivered.
     */
    static final Date DT = new Date(1000L);

    @Test
    public void projectionDeliversOnlyItsColumns() throws Exception {
        SpPlatform p = platform();
        SpPublication pub = publication(p, "pub");
        // This record is published before the projection exists, yet it arrives as the first row
        // below, so starting a projection also delivers rows the stream already holds.
        assertEquals(0, pub.publish(record(p, "trades", 1, 1, "a", 1.5, DT)));
        SpPlatformStatus status = SpFactory.createPlatformStatus();
        SpSubscriptionProjection proj = p.createSubscriptionProjection("proj", 0,
                SpSubscription.DELIVER_PARSED, "SELECT price, name FROM trades", status);
        assertNotNull("createSubscriptionProjection: " + status.getErrorCode(), proj);
        // Column order follows the SELECT list, not the stream's own order of k, name, price, dt.
        assertEquals(Arrays.asList("price", "name"), proj.getStreamProjection().getDefinition().getColumnNames());
        Collector c = new Collector(proj);
        proj.addObserver(c);
        assertEquals(0, proj.start());
        assertEquals(0, pub.publish(record(p, "trades", 1, 2, "b", 2.5, DT)));
        List<SpSubscriptionEvent> rows = c.await(DATA, 2);
        assertEquals(2, rows.size());
        // Values come back in projection order, price before name, so 1.5 precedes "a".
        assertEquals(Arrays.asList(1.5, "a"), c.values(rows.get(0)));
        assertEquals(Arrays.asList(2.5, "b"), c.values(rows.get(1)));
    }

    @Test
    public void badQueryGives315() {
        SpPlatformStatus status = SpFactory.createPlatformStatus();
        // A projection whose SELECT has a WHERE clause is refused: the call returns null and the
        // status carries -315.
        assertNull(platform().createSubscriptionProjection("proj", 0, SpSubscription.DELIVER_PARSED,
                "SELECT name FROM trades WHERE k = 1", status));
        assertEquals(-315, status.getErrorCode());
    }

    @Test
    public void subscribeUnsubscribeAndRemoveObserverWhenStarted() throws Exception {
        SpPlatform p = platform();
        SpPublication pub = publication(p, "pub");
        Collector trades = subscribe(p, "sub", 0, SpSubscription.DELIVER_PARSED, "trades");
        SpSubscription sub = (SpSubscription) trades.sub;
        Collector types = new Collector(sub);
        // Registers the Collector for "types" only and returns a cookie, which removeObserver uses
        // later; subscribe("types") is then called on a subscription that is already running.
        int cookie = sub.addStreamObserver("types", types);
        assertEquals(0, sub.subscribe("types"));
        // Opcode 1 and key 1, followed by one value per remaining column; the int16 column is
        // passed as a short.
        assertEquals(0, pub.publish(record(p, "types", 1, 1, (short) 1, 1L, 1.0, DT, "a", 1.0, DT)));
        assertEquals(1, types.await(DATA, 1).size());
        assertEquals(0, sub.unsubscribe("types"));
        // This record is published after unsubscribe, so it must not reach the types Collector.
        assertEquals(0, pub.publish(record(p, "types", 1, 2, (short) 2, 2L, 2.0, DT, "b", 2.0, DT)));
        // records reach a client in order: once the trades record is in, the types one would be too
        assertEquals(0, pub.publish(record(p, "trades", 1, 1, "a", 1.0, DT)));
        // Since delivery is ordered, seeing this trades row means the second types record would
        // already have arrived, so the count of 1 below shows that it was dropped.
        assertEquals(1, trades.await(DATA, 1).size());
        assertEquals(1, types.withId(DATA).size());
        // Once the observer is removed by its cookie, "types" has no observer, and subscribing to
        // it again fails with -302.
        assertEquals(0, sub.removeObserver(cookie));
        assertEquals(-302, sub.subscribe("types"));
    }

    @Test
    public void addAndRemoveStreamOfAnotherClient() throws Exception {
        SpPlatform admin = platform();
        SpPublication pub = publication(admin, "pub");
        // The subscriber runs on a second platform connection, so the admin connection acts on a
        // client it does not own.
        Collector trades = subscribe(platform(), "sub", 0, SpSubscription.DELIVER_PARSED, "trades");
        SpSubscription sub = (SpSubscription) trades.sub;
        Collector types = new Collector(sub);
        sub.addStreamObserver("types", types);
        // The admin adds "types" to the subscriber's client through its handle, which feeds the
        // observer registered just above.
        assertEquals(0, admin.addStreamToClient(sub.getClientHandle(), "types"));
        assertEquals(0, pub.publish(record(admin, "types", 1, 1, (short) 1, 1L, 1.0, DT, "a", 1.0, DT)));
        assertEquals(1, types.await(DATA, 1).size());
        assertEquals(0, admin.removeStreamFromClient(sub.getClientHandle(), "types"));
        assertEquals(0, pub.publish(record(admin, "types", 1, 2, (short) 2, 2L, 2.0, DT, "b", 2.0, DT)));
        // As in the previous test, the later trades row marks the point by which the removed types
        // row would have arrived.
        assertEquals(0, pub.publish(record(admin, "trades", 1, 1, "a", 1.0, DT)));
        assertEquals(1, trades.await(DATA, 1).size());
        assertEquals(1, types.withId(DATA).size());
    }

    @Test
    public void addStreamToClientChecks() {
        SpPlatform p = platform();
        // Handle of this connection's own subscriber client, used to derive handles that do not
        // exist.
        int own = subscribe(p, "sub", 0, SpSubscription.DELIVER_PARSED, "trades").sub.getClientHandle();
        // Each call hits one check: handle 0 gives -206; an empty stream name gives -202 even with
        // handle own + 1; a stream the client already has gives -201; an unknown handle gives -106
        // on add and -107 on remove.
        assertEquals(-206, p.addStreamToClient(0, "trades"));
        assertEquals(-202, p.addStreamToClient(own + 1, ""));
        assertEquals(-201, p.addStreamToClient(own, "trades"));
        assertEquals(-106, p.addStreamToClient(own + 100, "trades"));
        assertEquals(-107, p.removeStreamFromClient(own + 100, "trades"));
    }

    @Test
    public void killClientAndKillClientByName() throws Exception {
        SpPlatform p = platform();
        Collector byHandle = subscribe(p, "a", 0, SpSubscription.DELIVER_PARSED, "trades");
        SpPlatformStatus status = SpFactory.createPlatformStatus();
        // This subscription is created directly so that its connection name can be set before
        // start().
        SpSubscription sub = p.createSubscription("b", 0, SpSubscription.DELIVER_PARSED, status);
        Collector byName = new Collector(sub);
        sub.addStreamObserver("trades", byName);
        // Sets the name that killClientByName matches on.
        sub.setConnectionName("victim");
        assertEquals(0, sub.start());
        assertEquals(0, p.killClient(byHandle.sub.getClientHandle()));
        assertEquals(1, byHandle.await(HALTED, 1).size());
        assertEquals(0, p.killClientByName("victim"));
        assertEquals(1, byName.await(HALTED, 1).size());
        // A killed client cannot be killed again: by handle this gives -127, by name -128.
        assertEquals(-127, p.killClient(byHandle.sub.getClientHandle()));
        assertEquals(-128, p.killClientByName("victim"));
    }

    @Test
    public void performanceStatsSubscribeThenUnsubscribe() {
        SpPlatform p = platform();
        // Subscribing to stats on an existing stream returns a positive id.
        int id = p.subscribePerformanceStats("trades", 1);
        assertTrue(id > 0);
        assertEquals(0, p.unsubscribePerformanceStats(id));
        // The id is used up after one unsubscribe, so a second one gives -603; an unknown stream
        // name gives -602 on subscribe.
        assertEquals(-603, p.unsubscribePerformanceStats(id));
        assertEquals(-602, p.subscribePerformanceStats("nosuch", 1));
    }
}
