/*
 * Tests recording a stream to a file with SpRecorder and playing it back with SpPlayback. It
 * checks the file layout, a round trip into a second StandIn, time scaling, stopping, start error
 * codes and SpDataThrottler timing. Records are published from a separate platform connection
 * while the recorder runs. Tests then wait on the recorder's or playback's counters through
 * awaitCount, which polls rather than blocking on events. A recording is a temporary file, so one
 * made on one server can be played on another whose stream definitions match.
 */
package com.dorvovia.pubsub;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.function.LongSupplier;

import org.junit.Test;

import com.dorvovia.pubsub.impl.SpDataThrottler;
import com.dorvovia.pubsub.impl.SpFactory;
import com.dorvovia.pubsub.standin.Config;
import com.dorvovia.pubsub.standin.StandIn;

public class RecorderPlaybackTest extends StandInTestBase {

    static final int DATA = SpSubscriptionEvent.EVID_PARSED_FIELD_DATA;
    static final Date DT = new Date(1700000000000L);

    File file() throws Exception {
        File f = File.createTempFile("recording", ".bin");
        f.deleteOnExit();
        return f;
    }

    SpRecorder recorder(SpPlatform p, File f, String... streams) {
        SpPlatformStatus status = SpFactory.createPlatformStatus();
        SpRecorder rec = p.createRecorder("rec", f.getPath(), Arrays.asList(streams), 0, 0, status);
        assertNotNull("createRecorder: " + status.getErrorCode(), rec);
        return rec;
    }

    SpPlayback playback(SpPlatform p, File f, double rate) {
        SpPlatformStatus status = SpFactory.createPlatformStatus();
        SpPlayback pb = p.createPlayback("play", f.getPath(), rate, 0, status);
        assertNotNull("createPlayback: " + status.getErrorCode(), pb);
        return pb;
    }

    /** Waits until the count reaches n (or 10 s) and returns it. */
    static long awaitCount(LongSupplier count, long n) throws InterruptedException {
        // This polls every 2 ms. After 10 s it returns the count even if it is below n, so the
        // caller's assertEquals reports the shortfall.
        long end = System.currentTimeMillis() + 10000;
        while (count.getAsLong() < n && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        return count.getAsLong();
    }

    /** From another client: an insert, an update, a transaction of two and an envelope of two. */
    void publishSix(SpPlatform p) {
        // This gives six data records in all: two single records, plus two in each block. The
        // update (op 3) and the envelope's op 7 and op 5 matter to the playback checks.
        SpPublication pub = publication(p, "pub");
        assertEquals(0, pub.publish(record(p, "trades", 1, 1, "a", 1.0, DT)));
        assertEquals(0, pub.publish(record(p, "trades", 3, 1, "a2", 1.5, DT)));
        Vector<Object> tx = new Vector<>();
        tx.add(record(p, "trades", 1, 2, "b", 2.0, DT));
        tx.add(record(p, "trades", 1, 3, "c", 3.0, DT));
        assertEquals(0, pub.publishTransaction(tx, 0, 0, 0));
        Vector<Object> env = new Vector<>();
        env.add(record(p, "trades", 7, 4, "d", 4.0, DT));
        env.add(record(p, "trades", 5, 2, "b", 2.0, DT));
        assertEquals(0, pub.publishEnvelope(env, 0, 0, 0));
        assertEquals(0, pub.commit());
        pub.stop();
    }

    /** A recording of the six records of publishSix on trades. */
    File recordSix(SpPlatform p) throws Exception {
        File f = file();
        SpRecorder rec = recorder(p, f, "trades");
        assertEquals(0, rec.start());
        publishSix(platform());
        assertEquals(6, awaitCount(rec::getRecordCount, 6));
        assertEquals(0, rec.stop());
        return f;
    }

    @Test
    public void recordingWritesHeaderAndRecords() throws Exception {
        File f = recordSix(platform());
        // The header is 11 ASCII bytes holding a version and a byte order, each NUL terminated. A
        // little-endian int then gives the length of the metadata text that follows.
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        byte[] head = new byte[11];
        b.get(head);
        assertEquals("1.0\0little\0", new String(head, StandardCharsets.US_ASCII));
        byte[] meta = new byte[b.getInt()];
        b.get(meta);
        assertEquals("stream=trades 1 base\0field=k 1 key\0field=name 5 nonkey\0field=price 3 nonkey\0"
                + "field=dt 4 nonkey\0", new String(meta, StandardCharsets.US_ASCII));
        List<Integer> ops = new ArrayList<>();
        int records = 0;
        while (b.hasRemaining()) {
            b.getLong();
            int size = b.getInt();
            ops.add((int) b.getShort());
            assertEquals(1, b.getInt());
            int block = b.position();
            // Each entry holds an 8-byte long (skipped here), then size, a 2-byte op and an int
            // expected to be 1. Size counts from its own first byte, so the block after those 4 +
            // 2 + 4 bytes is size - 10 long. The block's first int repeats that length.
            assertEquals(size - 10, b.getInt(block));
            // Op 9 entries are blocks with their record count at offset 6. Every other entry holds
            // one record. Worked: ops 1, 3, 9, 9 give 1 + 1 + 2 + 2 = 6.
            records += ops.get(ops.size() - 1) == 9 ? b.getInt(block + 6) : 1;
            b.position(block + size - 10);
        }
        assertEquals(Arrays.asList(1, 3, 9, 9), ops);
        assertEquals(6, records);
    }

    @Test
    public void roundTripIntoFreshStandIn() throws Exception {
        SpPlatform p = platform();
        Collector original = subscribe(p, "orig", 0, SpSubscription.DELIVER_PARSED, "trades");
        File f = recordSix(p);
        // The second server has the same stream definitions but holds no rows, so playback is the
        // only source of its trades data.
        StandIn fresh = freshStandIn(Config.load("stubs/platform.xml"));
        try {
            SpPlatform q = platformOn(fresh);
            Collector c = subscribe(q, "sub", 0, SpSubscription.DELIVER_PARSED, "trades");
            SpPlayback pb = playback(q, f, 0);
            // sendUpsert is on by default and turns the recorded update (op 3) into op 7. Worked:
            // the published ops 1, 3, 1, 1, 7, 5 arrive as 1, 7, 1, 1, 7, 5.
            assertTrue(pb.getSendUpsert());
            assertEquals(0, pb.start());
            assertEquals(6, awaitCount(pb::getNumRecordsPlayedBack, 6));
            List<SpSubscriptionEvent> played = c.await(DATA, 6);
            List<SpSubscriptionEvent> sent = original.await(DATA, 6);
            assertEquals(6, played.size());
            for (int i = 0; i < 6; i++) {
                assertEquals(c.values(sent.get(i)), c.values(played.get(i)));
            }
            List<Integer> ops = new ArrayList<>();
            for (SpSubscriptionEvent e : played) {
                ops.add(e.getStreamOpCode());
            }
            assertEquals(Arrays.asList(1, 7, 1, 1, 7, 5), ops);
            assertEquals(100, awaitCount(pb::getPercentPlayedBack, 100));
            assertEquals(0, pb.stop());
            // without sendUpsert the recorded update arrives as an update
            pb.setSendUpsert(false);
            assertEquals(0, pb.start());
            // The second run's six events follow the first six. Index 7 is therefore its second
            // record, the update, now delivered with op 3.
            assertEquals(3, c.await(DATA, 12).get(7).getStreamOpCode());
            assertEquals(0, pb.stop());
        } finally {
            fresh.stop();
        }
    }

    @Test
    public void timeScaleMakesPlaybackFasterOrSlower() throws Exception {
        SpPlatform p = platform();
        File f = file();
        SpRecorder rec = recorder(p, f, "trades");
        assertEquals(0, rec.start());
        SpPublication pub = publication(platform(), "pub");
        // Five op 7 records (keys 0 to 4) are sent about 100 ms apart, so about 400 ms of recorded
        // time lies between the first and the fifth.
        for (int i = 0; i < 5; i++) {
            if (i > 0) {
                Thread.sleep(100);
            }
            assertEquals(0, pub.publish(record(p, "trades", 7, i, "x", 1.0, DT)));
        }
        assertEquals(5, awaitCount(rec::getRecordCount, 5));
        assertEquals(0, rec.stop());
        SpPlayback pb = playback(p, f, 1);
        long normal = play(pb);
        // Each play after a stop runs the whole recording again. Rate 4 must take less than half
        // the time of rate 1.
        pb.setTimeScaleRate(4);
        long faster = play(pb);
        // A negative rate slows playback: rate -2 must take over one and a half times as long as
        // rate 1. For example, that is over 600 ms when rate 1 took 400 ms.
        pb.setTimeScaleRate(-2);
        long slower = play(pb);
        assertTrue(normal + " / " + faster, faster * 2 < normal);
        assertTrue(slower + " / " + normal, normal * 3 < slower * 2);
        // a stop right after start does not wait for the recording to play
        assertEquals(0, pb.start());
        long t0 = System.nanoTime();
        // stop must return in under half the slow run's time, so it cannot be waiting for the
        // remaining records to play.
        assertEquals(0, pb.stop());
        long ms = (System.nanoTime() - t0) / 1000000;
        assertTrue(ms + " / " + slower, ms * 2 < slower);
    }

    /** ms the playback takes from its first record to its fifth. */
    long play(SpPlayback pb) throws Exception {
        assertEquals(0, pb.start());
        // Timing starts at the first played record, which leaves connection and start-up time out
        // of the measurement.
        assertEquals(1, awaitCount(pb::getNumRecordsPlayedBack, 1));
        long t0 = System.nanoTime();
        assertEquals(5, awaitCount(pb::getNumRecordsPlayedBack, 5));
        long ms = (System.nanoTime() - t0) / 1000000;
        assertEquals(0, pb.stop());
        return ms;
    }

    @Test
    public void stopRightAfterLastRecord() throws Exception {
        SpPlatform p = platform();
        SpPlayback pb = playback(p, recordSix(p), 0);
        for (int i = 0; i < 20; i++) {
            assertEquals(0, pb.start());
            // Spinning with yield reacts as soon as the sixth record is counted, so stop lands
            // right after the last record. This is repeated twenty times.
            while (pb.getNumRecordsPlayedBack() < 6) {
                Thread.yield();
            }
            assertEquals(0, pb.stop());
            // the thread reported its progress before stop() returned
            assertEquals(100, pb.getPercentPlayedBack());
        }
    }

    @Test
    public void startErrors() throws Exception {
        SpPlatform p = platform();
        File f = file();
        SpPlatformStatus status = SpFactory.createPlatformStatus();
        Vector<String> names = new Vector<>(Arrays.asList("trades"));
        // An unknown stream name makes createRecorder return null, with -300 in the status.
        assertNull(p.createRecorder("rec", f.getPath(), Arrays.asList("nosuch"), 0, 0, status));
        assertEquals(-300, status.getErrorCode());
        // the recorder keeps the caller's collection: a name added after creation is met at start
        SpRecorder rec = p.createRecorder("rec", f.getPath(), names, 0, 0, status);
        names.add("nosuch");
        assertEquals(-683, rec.start());
        rec = recorder(p, f, "trades");
        assertEquals(0, rec.start());
        // Starting a running recorder returns -681 and leaves it running, as the following stop
        // returning 0 shows. A playback gives -640 in the same case.
        assertEquals(-681, rec.start());
        assertEquals(0, rec.stop());
        SpPlayback pb = playback(p, f, 0);
        assertEquals(0, pb.start());
        assertEquals(-640, pb.start());
        assertEquals(0, pb.stop());
        // the file's trades has four columns, this platform's trades three
        Config c = Config.load("stubs/platform.xml");
        c.streams.get("trades").columns.remove(3);
        StandIn other = freshStandIn(c);
        try {
            // Removing index 3 (dt) leaves three columns. The mismatch is reported by start as
            // -648, while createPlayback still returns a playback.
            assertEquals(-648, playback(platformOn(other), f, 0).start());
        } finally {
            other.stop();
        }
    }

    @Test
    public void throttlerByCountAndByTime() {
        // The two throttlers differ only in their second constructor argument. Ten records under
        // 50 must take less than half as long as under 200.
        long slow = throttleRecords(new SpDataThrottler(10, 200));
        long fast = throttleRecords(new SpDataThrottler(10, 50));
        assertTrue(slow + " / " + fast, fast * 2 < slow);
        // The record times 1000 to 1250 span 250 time units. Rate 4 must take under half as long
        // as rate 1.
        long normal = throttleTimes(new SpDataThrottler(), 1);
        long faster = throttleTimes(new SpDataThrottler(), 4);
        assertTrue(normal + " / " + faster, faster * 2 < normal);
    }

    /** ms for ten records throttled by count. */
    static long throttleRecords(SpDataThrottler t) {
        long t0 = System.nanoTime();
        for (int i = 0; i < 10; i++) {
            t.throttleByRecord();
        }
        return (System.nanoTime() - t0) / 1000000;
    }

    /** ms for six records 50 ms apart throttled by time at that rate. */
    static long throttleTimes(SpDataThrottler t, double rate) {
        t.setTimeScaleRate(rate);
        long t0 = System.nanoTime();
        for (int i = 0; i < 6; i++) {
            t.throttleByTime(1000 + 50 * i);
        }
        return (System.nanoTime() - t0) / 1000000;
    }

    StandIn freshStandIn(Config c) throws Exception {
        // Port 0 lets the server bind free ports. Unlike freePorts, this takes a Config that is
        // already loaded, so a test can edit its streams first.
        c.xmlrpcPort = 0;
        c.gatewayPort = 0;
        return new StandIn(c).start();
    }

    SpPlatform platformOn(StandIn s) {
        SpPlatformStatus status = SpFactory.createPlatformStatus();
        SpPlatform p = SpFactory.createPlatform(
                SpFactory.createPlatformParms("127.0.0.1", s.getXmlRpcPort(), "sp", "sp.password", false), status);
        assertNotNull("createPlatform: " + status.getErrorCode(), p);
        return p;
    }
}
