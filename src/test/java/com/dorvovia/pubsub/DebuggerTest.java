/*
 * Drives the platform's debugger calls: trace mode, pause, step and resume, breakpoints and pause
 * states, row queries on a stream's input, output and queue, history limits, and lookups of
 * variables, parameters and RLS data. The helper publish() commits a batch of trades inserts. The
 * helper tableSize() counts the rows a fresh subscriber receives by the sync-end event, so tests
 * can see what a stream has processed while the platform is paused. pause() is refused with -714
 * until setTraceMode(1) is called, which is why most tests begin with that call. Many checks
 * compare trades with its derived stream tradesOut.
 */
package com.dorvovia.pubsub;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import com.dorvovia.pubsub.impl.SpFactory;

public class DebuggerTest extends StandInTestBase {

    /** Publishes trades with these keys (inserts). */
    void publish(SpPlatform p, int... keys) {
        // Each call opens a new publication named "pub" and stops it after the commit.
        SpPublication pub = publication(p, "pub");
        for (int k : keys) {
            // Opcode 1, the name "n" plus the key, price 1.0 and a zero Date, so rows differ only
            // by key and name.
            assertEquals(0, pub.publish(record(p, "trades", 1, k, "n" + k, 1.0, new Date(0))));
        }
        assertEquals(0, pub.commit());
        pub.stop();
    }

    /** The rows a stream holds, as a new subscriber receives them. */
    int tableSize(SpPlatform p, String stream) throws Exception {
        // Each call adds another subscriber named "rows" on the same connection.
        Collector c = subscribe(p, "rows", 0, SpSubscription.DELIVER_PARSED, stream);
        // Waiting for sync-end means the initial snapshot has fully arrived, so the count of data
        // rows equals the rows the stream holds.
        assertEquals(1, c.await(SpSubscriptionEvent.EVID_GATEWAY_SYNC_END, 1).size());
        return c.withId(SpSubscriptionEvent.EVID_PARSED_FIELD_DATA).size();
    }

    @Test
    public void traceModeAndRunControl() throws Exception {
        SpPlatform p = platform();
        // Without trace mode, pause is refused with -714.
        assertEquals(-714, p.pause());
        assertEquals(0, p.setTraceMode(1));
        assertEquals(1, p.getTraceMode());
        assertEquals(0, p.isPaused());
        // step() while the platform is not paused gives -715.
        assertEquals(-715, p.step());
        assertEquals(0, p.pause());
        assertEquals(1, p.isPaused());
        publish(p, 1, 2, 3);
        // While paused, published records stay queued, so the stream shows no rows yet.
        assertEquals(0, tableSize(p, "trades"));
        // Processes one of the three queued trades records, leaving two.
        assertEquals(0, p.step("trades"));
        // one more of the two left: the stream has not quiesced
        assertEquals(1, p.stepStream("trades", 1));
        // Two records have gone through trades, but tradesOut still shows none, because stepping
        // trades alone does not run its derived stream.
        assertEquals(2, tableSize(p, "trades"));
        assertEquals(0, tableSize(p, "tradesOut"));
        // After this call tradesOut shows three rows, although trades had processed only two
        // before it.
        assertEquals(0, p.stepDerivedStreams(0));
        assertEquals(3, tableSize(p, "tradesOut"));
        publish(p, 4);
        // The record published while paused is processed on resume; the call returns 0, the
        // platform is no longer paused, and tradesOut reaches four rows.
        assertEquals(0, p.resumeAndWaitForBreak());
        assertEquals(0, p.isPaused());
        assertEquals(4, tableSize(p, "tradesOut"));
    }

    @Test
    public void breakpointsAndPauseStates() throws Exception {
        SpPlatform p = platform();
        assertEquals(0, p.setTraceMode(1));
        // A breakpoint on all inputs of trades with filter "price > 0" and every-N value 2; ids
        // are positive and increase with each add.
        int id = p.addBreakPoint("trades", SpBreakpoint.BREAK_ON_ALL_INPUTS, "price > 0", 2);
        int id2 = p.addBreakPoint("tradesOut", SpBreakpoint.BREAK_ON_OUTPUT, "", 1);
        assertTrue(id > 0 && id2 > id);
        // The second breakpoint is disabled at once, so only the first can pause the platform.
        assertEquals(0, p.enableBreakPoint(id2, 0));
        publish(p, 1, 2);
        // Both published records have price 1.0 and match the filter; waitForBreak returns 0 once
        // the platform has paused.
        assertEquals(0, p.waitForBreak());
        assertEquals(1, p.isPaused());

        Vector<Object> bps = new Vector<>();
        assertEquals(0, p.getBreakpoints(bps));
        assertEquals(2, bps.size());
        SpBreakpoint b = (SpBreakpoint) bps.get(0);
        // The trigger BREAK_ON_ALL_INPUTS is reported as "*", and the rows left to trigger read 2.
        assertEquals(Arrays.asList(id, "trades", "*", "price > 0", 2, 2, true),
                Arrays.asList(b.getId(), b.getStreamName(), b.getTrigger(), b.getExpr(),
                        b.getEnabledEveryNRecords(), b.getRowsLeftToTrigger(), b.isActive()));
        // The breakpoint also carries a row definition whose second column is "stream", with type
        // code 5.
        assertEquals("stream", b.getColumnNames().get(1));
        assertEquals(5, b.getColumnTypes().get(1));
        SpBreakpoint b2 = (SpBreakpoint) bps.get(1);
        // A disabled breakpoint reports itself as neither enabled nor active.
        assertFalse(b2.isEnabled());
        assertFalse(b2.isActive());

        Vector<Object> states = new Vector<>();
        assertEquals(0, p.getPauseStates(states));
        // The first pause state names trades, located at a breakpoint, with the first breakpoint's
        // id.
        SpPauseState s = (SpPauseState) states.get(0);
        assertEquals(Arrays.asList("trades", "breakpoint", id),
                Arrays.asList(s.getName(), s.getLocation(), s.getBreakpointId()));
        // the derived stream holds the second record in its queue
        assertEquals("queued", ((SpPauseState) states.get(1)).getLocation());
        Vector<Object> all = new Vector<>();
        assertEquals(0, p.getAllPauseStates(all));
        assertEquals(4, all.size());

        assertEquals(0, p.deleteBreakPoint(id));
        // A deleted id is unknown afterwards: deleting or enabling it again gives -716.
        assertEquals(-716, p.deleteBreakPoint(id));
        assertEquals(-716, p.enableBreakPoint(id, 1));
        // Cleared first so the size below counts only what the second call returns.
        bps.clear();
        assertEquals(0, p.getBreakpoints(bps));
        assertEquals(1, bps.size());
    }

    @Test
    public void outputInputAndQueueRows() throws Exception {
        SpPlatform p = platform();
        assertEquals(0, p.setTraceMode(1));
        SpPublication pub = publication(p, "pub");
        Date dt = new Date(1000L);
        // Opcodes 1, 7 and 5 in turn: an insert of key 1, an upsert of the same key, and a delete
        // of key 2, which is not held.
        assertEquals(0, pub.publish(record(p, "trades", 1, 1, "a", 1.0, dt)));
        assertEquals(0, pub.publish(record(p, "trades", 7, 1, "b", 2.0, dt)));
        assertEquals(0, pub.publish(record(p, "trades", 5, 2, "c", 3.0, dt)));

        // the upsert of a held key comes out as an update; the delete of a missing key not at all
        SpDebuggerDataRows out = SpFactory.createDebuggerDataRows();
        assertEquals(0, p.getOutputRows("trades", "", 0, out));
        assertEquals(Arrays.asList(1, 3), out.getOpCodes());
        // The second output row is key 1 carrying the upsert's values.
        assertEquals(Arrays.asList(1, "b", 2.0, dt), out.getDataRows().get(1));

        SpDebuggerMultiDataRows in = SpFactory.createDebuggerMultiDataRows();
        // tradesOut's input rows include all three records, each with its source stream name and
        // original opcode, the delete among them.
        assertEquals(0, p.getInputRows("tradesOut", "", 0, 0, in));
        assertEquals(3, in.getNoOfDataRows());
        assertEquals("trades", in.getInStreamName(2));
        assertEquals(5, in.getOpCode(2));
        assertEquals(Arrays.asList(2, "c", 3.0, dt), in.getDataRows().get(2));
        assertEquals(0, in.getDataFlag(2));

        assertEquals(0, p.pause());
        // While paused, this insert stays in the trades queue, where getQueueRows finds it with
        // key 3 in the first column.
        assertEquals(0, pub.publish(record(p, "trades", 1, 3, "d", 4.0, dt)));
        SpDebuggerMultiDataRows q = SpFactory.createDebuggerMultiDataRows();
        assertEquals(0, p.getQueueRows("trades", "", 0, 0, q));
        assertEquals(1, q.getNoOfDataRows());
        assertEquals(3, ((Vector<?>) q.getDataRows().get(0)).get(0));
        // An unknown stream name gives -702 for row queries.
        assertEquals(-702, p.getOutputRows("nope", "", 0, out));
    }

    @Test
    public void variablesParametersAndRls() {
        SpPlatform p = platform();
        assertEquals(0, p.setTraceMode(1));
        SpDebuggerVariable v = SpFactory.createDebuggerVariable();
        // Stream variables are looked up with a stream name and global ones without; maxQty is
        // global, so asking for it on trades gives -719.
        assertEquals(0, p.getVariable("trades", "lastPrice", v));
        assertEquals(12.5, v.getValue());
        assertEquals(0, p.getGlobalVariable("maxQty", v));
        assertEquals(500, v.getValue());
        assertEquals(-719, p.getVariable("trades", "maxQty", v));
        assertEquals(-702, p.getVariable("nope", "x", v));

        SpDebuggerVariableList list = SpFactory.createDebuggerVariableList();
        // Fills the names in declared order plus a type per name; reusing the list for
        // getGlobalVariableList replaces its contents, leaving only maxQty.
        assertEquals(0, p.getVariableList("trades", list));
        assertEquals(Arrays.asList("lastPrice", "venue"), list.getNames());
        assertEquals("string", list.getType("venue"));
        assertEquals(0, p.getGlobalVariableList(list));
        assertEquals(Arrays.asList("maxQty"), list.getNames());

        SpDebuggerParameter param = SpFactory.createDebuggerParameter();
        assertEquals(0, p.getParameter("region", param));
        assertEquals("emea", param.getValue());
        // Unknown parameter and RLS names also give -719.
        assertEquals(-719, p.getParameter("nope", param));

        SpDebuggerRLSList rlsList = SpFactory.createDebuggerRLSList();
        assertEquals(0, p.getRLSList("trades", rlsList));
        assertEquals(100, rlsList.getMaxSize("limits"));
        assertEquals(60, rlsList.getMaxTime("limits"));
        SpDebuggerRLS rls = SpFactory.createDebuggerRLS();
        assertEquals(0, p.getRLS("trades", "pricing", "limits", 0, 0, rls));
        assertEquals("limits", rls.getName());
        // Each RLS row comes back as a list of strings, numbers included.
        assertEquals(Arrays.asList(Arrays.asList("a", "10"), Arrays.asList("b", "20")), rls.getDataRows());
        assertEquals(-719, p.getRLS("trades", "pricing", "nope", 0, 0, rls));
    }

    /** The first column (the key) of each row. */
    static List<Object> keys(Vector<?> rows) {
        // Gathers the keys so that tests can compare row order and range.
        List<Object> l = new ArrayList<>();
        for (Object r : rows) {
            l.add(((Vector<?>) r).get(0));
        }
        return l;
    }

    @Test
    public void rangedQueriesTakeStartAndCount() {
        SpPlatform p = platform();
        assertEquals(0, p.setTraceMode(1));
        publish(p, 1, 2, 3, 4, 5, 6);
        SpDebuggerMultiDataRows in = SpFactory.createDebuggerMultiDataRows();
        // History ranges count from 1: start 2 with count 3 gives keys 2, 3, 4, and start 1 with
        // count 0 returns all six rows, so a count of 0 means no limit.
        assertEquals(0, p.getInputHistory("trades", "", 2, 3, in));
        assertEquals(Arrays.asList(2, 3, 4), keys(in.getDataRows()));
        in = SpFactory.createDebuggerMultiDataRows();
        assertEquals(0, p.getInputHistory("trades", "", 1, 0, in));
        assertEquals(6, in.getNoOfDataRows());
        SpDebuggerDataRows out = SpFactory.createDebuggerDataRows();
        assertEquals(0, p.getOutputHistory("trades", "", 2, 3, out));
        assertEquals(Arrays.asList(2, 3, 4), keys(out.getDataRows()));
        out = SpFactory.createDebuggerDataRows();
        // getOutputRows counts from 0: start 3 skips keys 1 to 3, and adding count 2 stops after
        // key 5.
        assertEquals(0, p.getOutputRows("trades", "", 3, 0, out));
        assertEquals(Arrays.asList(4, 5, 6), keys(out.getDataRows()));
        out = SpFactory.createDebuggerDataRows();
        assertEquals(0, p.getOutputRows("trades", "", 3, 2, out));
        assertEquals(Arrays.asList(4, 5), keys(out.getDataRows()));

        assertEquals(0, p.pause());
        publish(p, 7, 8, 9, 10);
        SpDebuggerMultiDataRows q = SpFactory.createDebuggerMultiDataRows();
        // Queue rows count from 1 like history: start 1 with count 3 gives keys 7, 8 and 9 of the
        // four queued.
        assertEquals(0, p.getQueueRows("trades", "", 1, 3, q));
        assertEquals(Arrays.asList(7, 8, 9), keys(q.getDataRows()));
    }

    @Test
    public void historySizeBoundsHistory() {
        SpPlatform p = platform();
        assertEquals(0, p.setTraceMode(1));
        // The default history size is 100; a per-stream size overrides it for trades only.
        assertEquals(100, p.getHistorySize());
        assertEquals(0, p.setHistorySize("trades", 2));
        assertEquals(2, p.getHistorySize("trades"));
        assertEquals(100, p.getHistorySize("tradesOut"));
        assertEquals(-702, p.setHistorySize("nope", 1));
        publish(p, 1, 2, 3);

        SpDebuggerMultiDataRows in = SpFactory.createDebuggerMultiDataRows();
        assertEquals(0, p.getInputHistory("trades", "", 0, 0, in));
        // With history 2 and three inserts, input history keeps only the two newest, starting with
        // key 2.
        assertEquals(2, in.getNoOfDataRows());
        assertEquals(2, ((Vector<?>) in.getDataRows().get(0)).get(0));
        SpDebuggerDataRows out = SpFactory.createDebuggerDataRows();
        // Index -1 selects the newest held row, key 3; on tradesOut, index 1 selects key 1, the
        // oldest.
        assertEquals(0, p.getOutputHistory("trades", -1, out));
        assertEquals(3, ((Vector<?>) out.getDataRows().get(0)).get(0));
        assertEquals(0, p.getOutputHistory("tradesOut", 1, out));
        assertEquals(1, ((Vector<?>) out.getDataRows().get(0)).get(0));

        // Lowering the platform-wide size to 1 leaves tradesOut one history row, which index 0
        // returns.
        assertEquals(0, p.setHistorySize(1));
        assertEquals(1, p.getHistorySize());
        assertEquals(0, p.getOutputHistory("tradesOut", 0, out));
        assertEquals(1, out.getNoOfDataRows());
    }
}
