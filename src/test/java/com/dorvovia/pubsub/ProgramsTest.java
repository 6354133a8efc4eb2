/*
 * Runs the command-line programs MyTest, DataSourceTest and BenchPub against the base StandIn and
 * checks what reached it. The results are checked as rows seen by a subscriber, lines printed by
 * an observer, or rows held in the engine's trades table. The programs' static entry points are
 * called directly with the host, port, user and password of the test instance.
 */
package com.dorvovia.pubsub;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Test;

import com.dorvovia.pubsub.benchmark.BenchPub;
import com.dorvovia.pubsub.standin.Gateway;
import com.dorvovia.pubsub.test.DataSourceTest;
import com.dorvovia.pubsub.test.MyTest;

/** The command-line programs MyTest, DataSourceTest and BenchPub against the stand-in. */
public class ProgramsTest extends StandInTestBase {

    static final int DATA = SpSubscriptionEvent.EVID_PARSED_FIELD_DATA;

    @Test
    public void myTestPublicationArrivesWithItsMoneyAmounts() throws Exception {
        Collector c = subscribe(platform(), "sub", 0, SpSubscription.DELIVER_PARSED, "input");
        // doPublicationTest returns 0 on success and publishes two rows to input.
        assertEquals(0, MyTest.doPublicationTest("127.0.0.1", port(), "sp", "sp.password", false));
        List<SpSubscriptionEvent> rows = c.await(DATA, 2);
        assertEquals(Arrays.asList(104, "do_mystring", 5.7, new Date(0), 200, "do_mystring2", 8.9),
                c.values(rows.get(0)).subList(0, 7));
        // The ninth column holds 100.0 in the first row and 200.0 in the second.
        assertEquals(100.0, c.values(rows.get(0)).get(8));
        assertEquals(200.0, c.values(rows.get(1)).get(8));
    }

    @Test
    public void myTestSubscriptionObserverSeesWhatIsPublished() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // System.out is redirected so the observer's printed line can be searched, and the finally
        // block restores it even when a step fails.
        System.setOut(new PrintStream(captured, true));
        try {
            FutureTask<Integer> run = new FutureTask<>(
                    () -> MyTest.doSubscriptionTest("127.0.0.1", port(), "sp", "sp.password", false));
            new Thread(run).start();
            // Polls every 50 ms until some client holds stream id 0 or the program has already
            // ended, so the record is not published before there is a subscriber.
            while (!subscribed(0) && !run.isDone()) {
                Thread.sleep(50);
            }
            SpPlatform p = platform();
            assertEquals(0, publication(p, "pub").publish(record(p, "input", 1, 7, "seen-by-observer", 1.0,
                    new Date(0), 2, "n", 3.0, new Date(0), 4.5, 5L)));
            assertEquals(0, (int) run.get());
        } finally {
            System.setOut(out);
        }
        assertTrue(captured.toString().contains("obj=seen-by-observer"));
    }

    /**
     * True if any client connected to the engine lists the stream id.
     */
    boolean subscribed(int streamId) {
        for (Gateway.Connection c : standIn.engine.clients) {
            if (c.streams.contains(streamId)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void dataSourceTestLoadsEachSample() throws Exception {
        Collector c = subscribe(platform(), "sub", 0, SpSubscription.DELIVER_PARSED, "trades");
        // The fifth argument selects the file kind: 0 for CSV, 1 for XML and 2 for binary.
        assertEquals(0, DataSourceTest.doPublicationTest("127.0.0.1", port(), "sp", "sp.password", 0, "stubs/trades.csv"));
        assertEquals(0, DataSourceTest.doPublicationTest("127.0.0.1", port(), "sp", "sp.password", 1, "stubs/trades.xml"));
        assertEquals(0, DataSourceTest.doPublicationTest("127.0.0.1", port(), "sp", "sp.password", 2, "stubs/trades.bin"));
        List<Object> keys = new ArrayList<>();
        // The three files yield nine rows in total.
        for (SpSubscriptionEvent e : c.await(DATA, 9)) {
            keys.add(c.values(e).get(0));
        }
        // the CSV's last record is bad (empty opcode), the XML's first follows the prolog and root
        assertEquals(Arrays.asList(1, 2, 3, 2, 11, 12, 13, 21, 22), keys);
        // The ninth row is key 22 with all its converted field values.
        assertEquals(Arrays.asList(22, "grape", 3.2, new Date(1704355201000L)), c.values(c.withId(DATA).get(8)));
    }

    @Test
    public void benchPubPublishesNRowsWithEachMethod() {
        int n = 0;
        for (String method : new String[] {"t", "e", "r"}) {
            // Each run publishes 50 rows to trades, so the engine's held count grows by 50 per
            // method, and the method letter serves as the assertion message.
            BenchPub.main(new String[] {"127.0.0.1", "" + port(), "sp", "sp.password", "0", "trades", "50", "20",
                    method, "i", "0"});
            n += 50;
            assertEquals(method, n, standIn.engine.byName.get("trades").rows.size());
        }
    }
}
