/*
 * Tests the client API against a StandIn server that StandInTestBase starts afresh for each test.
 * It covers login, the stream catalogue, money scaling, publishing in single, transaction and
 * envelope form, and what subscribers receive in parsed, binary and op-code delivery, including
 * subscribers that join late. Each test connects with platform(), publishes through a started
 * publication and commits. It then blocks in Collector.await until the expected number of events
 * arrive or 10 s pass. The counts and values asserted here follow from the streams defined in
 * stubs/platform.xml.
 */
package com.dorvovia.pubsub;

import static org.junit.Assert.*;

import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import com.dorvovia.pubsub.impl.SpFactory;
import com.dorvovia.pubsub.standin.Config;
import com.dorvovia.pubsub.standin.StandIn;
import com.sun.management.UnixOperatingSystemMXBean;

public class PublishSubscribeTest extends StandInTestBase {

    static final int DATA = SpSubscriptionEvent.EVID_PARSED_FIELD_DATA;

    @Test
    public void loginWithGoodAndWrongPassword() {
        platform();
        SpPlatformStatus status = SpFactory.createPlatformStatus();
        assertNull(SpFactory.createPlatform(
                SpFactory.createPlatformParms("127.0.0.1", port(), "sp", "wrong", false), status));
        // A failed login returns null and leaves its code in the status passed in. The good login
        // in platform() must already have succeeded, because platform() asserts a non-null result.
        assertEquals(-102, status.getErrorCode());
    }

    @Test
    public void catalogue() {
        SpPlatform p = platform();
        assertEquals(3, p.getBaseStreams().size());
        assertEquals(1, p.getDerivedStreams().size());
        assertEquals(4, p.getStreams().size());
        SpStream trades = p.getStream("trades");
        assertEquals(1, trades.getId());
        assertTrue(trades.isBase());
        assertFalse(p.getStream(2).isBase());
        assertEquals("tradesOut", p.getStream(2).getName());
        SpStreamDefinition def = p.getStreamDefinition("trades");
        assertEquals(Arrays.asList("k", "name", "price", "dt"), def.getColumnNames());
        // Types line up with names by index, so k has type 1 and name has type 5. Only column 0,
        // k, is a key.
        assertEquals(Arrays.asList(1, 5, 3, 4), def.getColumnTypes());
        assertTrue(def.isKeyColumn(0));
        assertFalse(def.isKeyColumn(1));
        assertEquals(10, p.getStreamDefinition(0).getNumColumns());
        // With money scale 4, money carries four decimal places: doubleToMoney(1.5) gives 1.5 ×
        // 10^4 = 15000.
        assertEquals(4, p.getMoneyScale());
        assertEquals(8, p.getDateSize());
    }

    @Test
    public void moneyScaleStaysEachPlatformsOwn() throws Exception {
        SpPlatform p = platform();
        Config c = freePorts("stubs/platform.xml");
        // The second server keeps two places, so 1.5 becomes 150 there while p still gives 15000.
        // Connecting to one server must not change the other's scale.
        c.moneyPrecision = 2;
        StandIn other = new StandIn(c).start();
        try {
            SpPlatform p2 = SpFactory.createPlatform(SpFactory.createPlatformParms("127.0.0.1",
                    other.getXmlRpcPort(), "sp", "sp.password", false), SpFactory.createPlatformStatus());
            assertEquals(150, p2.doubleToMoney(1.5));
            assertEquals(15000, p.doubleToMoney(1.5));
            assertEquals(1.5, p.moneyToDouble(15000), 0);
        } finally {
            other.stop();
        }
    }

    @Test
    public void recordArrivesInEachDeliveryType() throws Exception {
        SpPlatform p = platform();
        Collector parsed = subscribe(p, "parsed", 0, SpSubscription.DELIVER_PARSED, "types");
        Collector binary = subscribe(p, "binary", 0, SpSubscription.DELIVER_BINARY, "types");
        Collector opcodes = subscribe(p, "opcodes", 0, SpSubscription.DELIVER_STREAM_OPCODES, "types");
        SpPublication pub = publication(p, "pub");
        Date dt = new Date(1700000000000L);
        // The arguments after the op code are the column values, key first: key 1, then one value
        // per non-key column of types, from a short to a timestamp.
        assertEquals(0, pub.publish(record(p, "types", 1, 1, (short) 7, 8L, 1.5, dt, "abc", 12.3456, dt)));
        // Java nulls in the non-key columns must come back as the SpNullConstants values, just as
        // if those constants had been sent directly, as the next record does.
        assertEquals(0, pub.publish(record(p, "types", 1, 2, null, null, null, null, null, null, null)));
        assertEquals(0, pub.publish(record(p, "types", 3, 3, SpNullConstants.nullInteger16,
                SpNullConstants.nullLong, SpNullConstants.nullDouble, SpNullConstants.nullDate,
                SpNullConstants.nullString, SpNullConstants.nullMoney, SpNullConstants.nullTimestamp)));
        assertEquals(0, pub.commit());

        List<SpSubscriptionEvent> rows = parsed.await(DATA, 3);
        assertEquals(3, rows.size());
        assertEquals(Arrays.asList(1, (short) 7, 8L, 1.5, dt, "abc", 12.3456, dt), parsed.values(rows.get(0)));
        List<Object> nulls = Arrays.asList(SpNullConstants.nullInteger16, SpNullConstants.nullLong,
                SpNullConstants.nullDouble, SpNullConstants.nullDate, SpNullConstants.nullString,
                SpNullConstants.nullMoney, SpNullConstants.nullTimestamp);
        // Rows 1 and 2 hold keys 2 and 3. assertSame requires each null column to be the very
        // SpNullConstants object for its type, not just an equal value.
        for (int i = 1; i < 3; i++) {
            List<Object> v = parsed.values(rows.get(i));
            assertEquals(i + 1, v.get(0));
            for (int c = 1; c < 8; c++) {
                assertSame("column " + c, nulls.get(c - 1), v.get(c));
            }
        }
        assertEquals(1, rows.get(0).getStreamOpCode());
        assertEquals(3, rows.get(2).getStreamOpCode());

        List<SpSubscriptionEvent> bin = binary.await(SpSubscriptionEvent.EVID_BINARY_DATA, 3);
        assertEquals(3, bin.size());
        ByteBuffer b = (ByteBuffer) bin.get(0).getData().iterator().next();
        b.rewind();
        b.order(p.isBigEndian() ? java.nio.ByteOrder.BIG_ENDIAN : java.nio.ByteOrder.LITTLE_ENDIAN);
        // The first int of a binary record equals the buffer's limit, which is its whole length.
        // The low byte of the short at offset 4 is expected to be 1, the same value as the first
        // record's op code.
        assertEquals(b.limit(), b.getInt(0));
        assertEquals(1, b.getShort(4) & 0xff);

        // With op-code delivery each event's id is its op code. So two events have id 1 and one
        // has id 3, matching the three records above.
        assertEquals(2, opcodes.await(1, 2).size());
        assertEquals(1, opcodes.await(3, 1).size());

        // negative money rounds to the nearest unit, not toward zero
        assertEquals(-15000, p.doubleToMoney(-1.5));
        // Index 6 of the values is the money column: the key, then short, long, double, date,
        // string, money. await returns all data events so far, so these rows are at indexes 3 and
        // 4.
        assertEquals(0, pub.publish(record(p, "types", 1, 4, null, null, null, null, null, -1.5, null)));
        assertEquals(0, pub.publish(record(p, "types", 1, 5, null, null, null, null, null, -2.0, null)));
        assertEquals(0, pub.commit());
        rows = parsed.await(DATA, 5);
        assertEquals(-1.5, parsed.values(rows.get(3)).get(6));
        assertEquals(-2.0, parsed.values(rows.get(4)).get(6));
        pub.stop();
    }

    @Test
    public void transactionAndEnvelopeBlocks() throws Exception {
        SpPlatform p = platform();
        Collector c = subscribe(p, "sub", 0, SpSubscription.DELIVER_PARSED, "trades");
        Collector derived = subscribe(p, "derived", 0, SpSubscription.DELIVER_PARSED, "tradesOut");
        SpPublication pub = publication(p, "pub");
        Date dt = new Date(1000L);
        Vector<Object> tx = new Vector<>();
        tx.add(record(p, "trades", 1, 1, "a", 1.0, dt));
        tx.add(record(p, "trades", 1, 2, "b", 2.0, dt));
        assertEquals(0, pub.publishTransaction(tx, 0, 0, 0));
        Vector<Object> env = new Vector<>();
        env.add(record(p, "trades", 7, 3, "c", 3.0, dt));
        // Here op 7 adds key 3 and op 5 removes key 1, so the late subscriber below sees only keys
        // 2 and 3. The fourth parsed event still carries op code 5.
        env.add(record(p, "trades", 5, 1, "a", 1.0, dt));
        assertEquals(0, pub.publishEnvelope(env, 0, 0, 0));
        assertEquals(0, pub.commit());
        List<SpSubscriptionEvent> rows = c.await(DATA, 4);
        assertEquals(4, rows.size());
        assertEquals("b", c.values(rows.get(1)).get(1));
        assertEquals(5, rows.get(3).getStreamOpCode());
        assertEquals(4, derived.await(DATA, 4).size());
        // the derived stream holds what its base stream holds: keys 2 and 3
        Collector late = subscribe(p, "late", 0, SpSubscription.DELIVER_PARSED, "tradesOut");
        // A subscription started after the commit first receives the stream's current rows, one
        // event per row.
        List<SpSubscriptionEvent> initial = late.await(DATA, 2);
        assertEquals(2, initial.size());
        assertEquals(2, late.values(initial.get(0)).get(0));
        assertEquals(3, late.values(initial.get(1)).get(0));
    }

    @Test
    public void upsertThenDeleteSeenByNewSubscriber() throws Exception {
        SpPlatform p = platform();
        SpPublication pub = publication(p, "pub");
        Date dt = new Date(5000L);
        assertEquals(0, pub.publish(record(p, "trades", 1, 1, "a", 1.0, dt)));
        assertEquals(0, pub.publish(record(p, "trades", 1, 2, "b", 2.0, dt)));
        // Op 7 replaces key 1's values with a2 and 1.5, and op 5 removes key 2. So the later
        // subscriber finds exactly one row.
        assertEquals(0, pub.publish(record(p, "trades", 7, 1, "a2", 1.5, dt)));
        assertEquals(0, pub.publish(record(p, "trades", 5, 2, "b", 2.0, dt)));
        assertEquals(0, pub.commit());
        Collector c = subscribe(p, "sub", 0, SpSubscription.DELIVER_PARSED, "trades");
        // The test treats the sync end event as the point by which the initial rows have arrived,
        // so withId can read them without waiting again.
        assertEquals(1, c.await(SpSubscriptionEvent.EVID_GATEWAY_SYNC_END, 1).size());
        List<SpSubscriptionEvent> rows = c.withId(DATA);
        assertEquals(1, rows.size());
        assertEquals(Arrays.asList(1, "a2", 1.5, dt), c.values(rows.get(0)));
        // A row in the initial snapshot arrives with op code 1, even though op 7 last changed it.
        assertEquals(1, rows.get(0).getStreamOpCode());
    }

    @Test
    public void failedStartsCloseTheirConnection() throws Exception {
        SpPlatform p = platform();
        SpPlatformStatus status = SpFactory.createPlatformStatus();
        SpSubscription sub = p.createSubscription("sub", 0, SpSubscription.DELIVER_PARSED, status);
        sub.addStreamObserver("trades", new Collector(sub));
        sub.setQueueSize(10, status);
        status.setErrorCode(-355); // what a refused queue size leaves in the status
        assertEquals(-355, sub.start());
        // The count is taken after the first failed start, so descriptors that start opened once
        // are already in the baseline. Twenty more failures must add fewer than ten.
        long before = openFiles();
        for (int i = 0; i < 20; i++) {
            assertEquals(-355, sub.start());
        }
        assertTrue(openFilesBelow(before + 10));
        status.clear();
        standIn.config.users.put("sp", "changed"); // the gateway now refuses the login
        for (int i = 0; i < 20; i++) {
            assertEquals(-323, sub.start());
        }
        assertTrue(openFilesBelow(before + 10));
    }

    static long openFiles() {
        return ((UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getOpenFileDescriptorCount();
    }

    /** Waits up to 5 s for the open files to fall below n. */
    static boolean openFilesBelow(long n) throws InterruptedException {
        // This makes fifty checks, 100 ms apart. The check after the loop also catches a drop that
        // happens during the last sleep.
        for (int i = 0; i < 50 && openFiles() >= n; i++) {
            Thread.sleep(100);
        }
        return openFiles() < n;
    }

    @Test
    public void publishBeforeStartGivesErrorCode() {
        SpPlatform p = platform();
        SpPublication pub = p.createPublication("pub", SpFactory.createPlatformStatus());
        assertEquals(-443, pub.publish(record(p, "trades", 1, 1, "a", 1.0, new Date(0))));
    }

    @Test
    public void shutdownReachesObserver() throws Exception {
        SpPlatform p = platform();
        Collector c = subscribe(p, "sub", 0, SpSubscription.DELIVER_PARSED, "trades");
        // The shutdown sent by this client also reaches this client's own subscription, as one
        // platform shutdown event.
        assertEquals(0, p.shutdown());
        assertEquals(1, c.await(SpSubscriptionEvent.EVID_PLATFORM_SHUTDOWN, 1).size());
    }
}
