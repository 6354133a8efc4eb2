// Stand-in for the platform server (stubs/): the debugger's "cimarron.*" XML-RPC calls (trace mode, run
// control, breakpoints, history size and the examine queries), answered from the engine's streams,
// queues and the logs kept here, and from the <debugger> section of the stand-in's config.
package com.dorvovia.pubsub.standin;

import static com.dorvovia.pubsub.standin.Cimarron.status;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class Debugger {

    static final int NO_STREAM = 2, NOT_AUTHORIZED = 4, BAD_ARGUMENT = 11, TRACE_OFF = 14, NOT_PAUSED = 15,
            NO_BREAKPOINT = 16, NO_COOKIE = 17, NO_OBJECT = 19, NOT_QUIESCED = 24;
    /** Examine commands that need no stream. */
    static final List<String> GLOBAL = Arrays.asList("breakpoints", "pause", "pauseAll", "param", "var", "listVar");
    static final String[] TYPE_NAMES = {"int16", "int32", "int64", "double", "date", "string", "null", "money",
            "timestamp"};

    static class Breakpoint {
        int id, everyN, left, hits;
        String stream, trigger, expr;
        boolean enabled = true;
    }

    /** What a stream received and what it output, one list of records per transaction (payload). */
    static class Logs {
        final List<List<byte[]>> in = new ArrayList<>(), out = new ArrayList<>();
    }

    /** The columns and rows of an examine answer; name is the input stream of a queue answer. */
    static class Answer {
        int status;
        String name;
        final List<Object> names = new ArrayList<>(), types = new ArrayList<>(), keys = new ArrayList<>();
        List<byte[]> rows = new ArrayList<>();
        int next;

        void columns(Object... nameType) {
            for (int i = 0; i < nameType.length; i += 2) {
                names.add(nameType[i]);
                types.add(nameType[i + 1]);
                keys.add(0);
            }
        }

        void columns(Engine.Stream s) {
            name = s.def.name;
            for (Config.Column c : s.def.columns) {
                names.add(c.name);
                types.add(c.type);
                keys.add(c.key ? 1 : 0);
            }
        }
    }

    final StandIn standIn;
    final Engine engine;
    final Element section;
    int traceMode;
    int globalHistory;
    final Map<Engine.Stream, Integer> history = new HashMap<>();
    final Map<Engine.Stream, Logs> logs = new HashMap<>();
    final Map<Integer, Breakpoint> breakpoints = new LinkedHashMap<>();
    int lastBreakpoint;
    Breakpoint hit;
    final Map<Integer, Answer> cursors = new HashMap<>();
    int lastCookie;

    public Debugger(StandIn standIn) {
        this.standIn = standIn;
        this.engine = standIn.engine;
        Element d = Config.first(standIn.config.root, "debugger");
        section = d != null ? d : standIn.config.root.getOwnerDocument().createElement("debugger");
        globalHistory = Integer.parseInt(Config.attr(section, "historySize", "0"));
        engine.applying = this::applying;
    }

    int check(String token) {
        return !standIn.valid(token) ? NOT_AUTHORIZED : traceMode == 0 ? TRACE_OFF : 0;
    }

    public Map<String, Object> setTraceMode(String token, int mode) {
        synchronized (engine) {
            if (!standIn.valid(token)) {
                return status(NOT_AUTHORIZED);
            }
            traceMode = mode;
            if (mode == 0) {
                run();
            }
            return status(0);
        }
    }

    public Map<String, Object> getTraceMode(String token) {
        synchronized (engine) {
            return Cimarron.reply("status", standIn.valid(token) ? 0 : NOT_AUTHORIZED, "traceMode", traceMode);
        }
    }

    public Map<String, Object> runControl(String token, String type, String arg, int count)
            throws InterruptedException {
        synchronized (engine) {
            int st = check(token);
            Engine.Stream s = engine.byName.get(arg);
            if (st == 0 && !arg.isEmpty() && s == null) {
                st = NO_STREAM;
            }
            if (st == 0) {
                st = control(type, s, count);
            }
            engine.notifyAll();
            return status(st);
        }
    }

    int control(String type, Engine.Stream s, int count) throws InterruptedException {
        switch (type) {
            case "pause":
                engine.paused = true;
                return 0;
            case "run":
                run();
                return 0;
            case "runwait":
                run();
                await();
                return 0;
            case "wait":
                await();
                return 0;
            case "isPaused":
                return engine.paused ? 0 : NOT_PAUSED;
            case "step":
            case "stepTrans":
            case "stepQuiesceStream":
            case "stepQuiesceDownstream":
            case "stepQuiesceFromBase":
                return engine.paused ? step(type, s, count) : NOT_PAUSED;
            default:
                return BAD_ARGUMENT;
        }
    }

    /** Leaves the paused state and applies every queued payload, downstream streams first. */
    void run() {
        engine.paused = false;
        hit = null;
        List<Engine.Stream> order = new ArrayList<>(engine.byId.values());
        Collections.reverse(order);
        boolean more = true;
        while (more && !engine.paused) {
            more = false;
            for (Engine.Stream s : order) {
                if (!s.queue.isEmpty()) {
                    engine.apply(s, s.queue.poll());
                    more = true;
                    break;
                }
            }
        }
    }

    /** Until nothing is queued or a breakpoint is hit. */
    void await() throws InterruptedException {
        while (hit == null && engine.queuedRecords() > 0) {
            engine.wait();
        }
    }

    /** Applies queued payloads of the stream (all streams, or the base streams) while paused. */
    int step(String type, Engine.Stream s, int count) {
        List<Engine.Stream> streams = new ArrayList<>();
        for (Engine.Stream t : engine.byId.values()) {
            if (type.equals("stepQuiesceFromBase") ? t.def.base : s == null || s == t) {
                streams.add(t);
            }
        }
        int n = type.equals("step") ? 1 : count;
        Map<Engine.Stream, Integer> todo = new HashMap<>();
        for (Engine.Stream t : streams) {
            todo.put(t, Math.min(n, t.queue.size()));
        }
        for (Engine.Stream t : streams) {
            for (int i = 0; i < todo.get(t); i++) {
                engine.apply(t, t.queue.poll());
            }
        }
        if (!type.startsWith("stepQuiesce")) {
            return 0;
        }
        for (Engine.Stream t : streams) {
            if (!type.equals("stepQuiesceStream")) {
                drain(t.derived);
            }
            if (!t.queue.isEmpty()) {
                return NOT_QUIESCED;
            }
        }
        return 0;
    }

    void drain(List<Engine.Stream> streams) {
        for (Engine.Stream d : streams) {
            while (!d.queue.isEmpty()) {
                engine.apply(d, d.queue.poll());
            }
            drain(d.derived);
        }
    }

    /** The engine is about to apply the payload to the stream: logs it, counts breakpoints. */
    void applying(Engine.Stream s, byte[] payload) {
        Map<String, Boolean> had = new HashMap<>();
        List<byte[]> in = new ArrayList<>(), out = new ArrayList<>();
        for (byte[] rec : engine.records(payload)) {
            int head = engine.wrap(rec).getShort(4);
            int op = head & 0xff;
            String key = engine.key(s, rec);
            boolean there = had.containsKey(key) ? had.get(key) : s.rows.containsKey(key);
            int outOp = op == Engine.DELETE ? (there ? Engine.DELETE : 0)
                    : op == Engine.INSERT || op == Engine.UPDATE || op == Engine.UPSERT
                    ? (there ? Engine.UPDATE : Engine.INSERT) : 0;
            had.put(key, outOp == 0 ? there : outOp != Engine.DELETE);
            in.add(rec);
            if (outOp != 0) {
                byte[] o = rec.clone();
                engine.wrap(o).putShort(4, (short) ((head & 0xff00) | outOp));
                out.add(o);
            }
            for (Breakpoint b : breakpoints.values()) {
                boolean counts = b.trigger.isEmpty() ? outOp != 0
                        : b.trigger.equals("*") || b.trigger.equals(input(s).def.name);
                if (traceMode != 0 && b.enabled && b.left > 0 && b.stream.equals(s.def.name) && counts
                        && --b.left == 0) {
                    b.left = b.everyN;
                    b.hits++;
                    hit = b;
                    engine.paused = true;
                    engine.notifyAll();
                }
            }
        }
        Logs l = logs(s);
        l.in.add(in);
        l.out.add(out);
        trim(s);
    }

    Logs logs(Engine.Stream s) {
        return logs.computeIfAbsent(s, k -> new Logs());
    }

    int historySize(Engine.Stream s) {
        Integer h = history.get(s);
        return h != null ? h : globalHistory;
    }

    void trim(Engine.Stream s) {
        Logs l = logs(s);
        while (l.in.size() > historySize(s)) {
            l.in.remove(0);
            l.out.remove(0);
        }
    }

    /** The stream a stream's input comes from: itself for a base stream. */
    Engine.Stream input(Engine.Stream s) {
        return s.def.base ? s : engine.byName.get(s.def.from);
    }

    public Map<String, Object> setHistorySize(String token, String stream, int size) {
        synchronized (engine) {
            Engine.Stream s = engine.byName.get(stream);
            if (!standIn.valid(token)) {
                return status(NOT_AUTHORIZED);
            }
            if (stream.isEmpty()) {
                history.clear();
                globalHistory = size;
            } else if (s == null) {
                return status(NO_STREAM);
            } else {
                history.put(s, size);
            }
            for (Engine.Stream t : engine.byId.values()) {
                trim(t);
            }
            return status(0);
        }
    }

    public Map<String, Object> getHistorySize(String token, String stream) {
        synchronized (engine) {
            Engine.Stream s = engine.byName.get(stream);
            if (!standIn.valid(token)) {
                return status(NOT_AUTHORIZED);
            }
            if (!stream.isEmpty() && s == null) {
                return status(NO_STREAM);
            }
            return Cimarron.reply("status", 0, "SIZE", s == null ? globalHistory : historySize(s));
        }
    }

    public Map<String, Object> addBreakpoint(String token, String stream, String trigger, String expr, int n) {
        synchronized (engine) {
            int st = check(token);
            if (st == 0 && engine.byName.get(stream) == null) {
                st = NO_STREAM;
            }
            if (st != 0) {
                return Cimarron.reply("status", st, "id", 0);
            }
            Breakpoint b = new Breakpoint();
            b.id = ++lastBreakpoint;
            b.stream = stream;
            b.trigger = trigger;
            b.expr = expr;
            b.everyN = n;
            b.left = n;
            breakpoints.put(b.id, b);
            return Cimarron.reply("status", 0, "id", b.id);
        }
    }

    public Map<String, Object> delBreakpoint(String token, int id) {
        synchronized (engine) {
            int st = check(token);
            return status(st != 0 ? st : breakpoints.remove(id) == null ? NO_BREAKPOINT : 0);
        }
    }

    public Map<String, Object> enableBreakpoint(String token, int id, int on) {
        synchronized (engine) {
            int st = check(token);
            if (st != 0) {
                return status(st);
            }
            if (id != -1 && !breakpoints.containsKey(id)) {
                return status(NO_BREAKPOINT);
            }
            for (Breakpoint b : breakpoints.values()) {
                if (id == -1 || b.id == id) {
                    b.enabled = on != 0;
                }
            }
            return status(0);
        }
    }

    public Map<String, Object> examineStart(String token, String cmd, String stream, String key, int skip,
            String filter) {
        synchronized (engine) {
            Answer a = examine(token, cmd, stream, key, skip, filter);
            if (a.status != 0) {
                return status(a.status);
            }
            return Cimarron.reply("status", 0, "cookie", open(a), "bigEndian", standIn.config.bigEndian ? 1 : 0,
                    "ColNames", a.names.toArray(), "ColTypes", a.types.toArray(), "Keys", a.keys.toArray());
        }
    }

    public Map<String, Object> examineQueueStart(String token, String cmd, String stream, String key, int skip,
            String filter) {
        synchronized (engine) {
            Answer a = examine(token, cmd, stream, key, skip, filter);
            if (a.status != 0) {
                return status(a.status);
            }
            Map<String, Object> def = Cimarron.reply("name", a.name, "ColNames", a.names.toArray(),
                    "ColTypes", a.types.toArray(), "Keys", a.keys.toArray());
            return Cimarron.reply("status", 0, "cookie", open(a), "bigEndian", standIn.config.bigEndian ? 1 : 0,
                    "streamCount", 1, "streamDefs", new Object[] {def});
        }
    }

    public Map<String, Object> examineNext(String token, int cookie, int limit) {
        return next(token, cookie, limit, false);
    }

    public Map<String, Object> examineQueueNext(String token, int cookie, int limit) {
        return next(token, cookie, limit, true);
    }

    int open(Answer a) {
        cursors.put(++lastCookie, a);
        return lastCookie;
    }

    /** The next page of an answer: at most limit rows, their flags (and input stream index 0). */
    Map<String, Object> next(String token, int cookie, int limit, boolean queue) {
        synchronized (engine) {
            int st = check(token);
            Answer a = cursors.get(cookie);
            if (st != 0 || a == null) {
                return status(st != 0 ? st : NO_COOKIE);
            }
            int end = (int) Math.min(a.rows.size(), (long) a.next + limit);
            List<byte[]> page = a.rows.subList(a.next, end);
            Object[] flags = new Object[page.size()], src = new Object[page.size()];
            for (int i = 0; i < page.size(); i++) {
                flags[i] = (engine.wrap(page.get(i)).getShort(4) >> 8) & 0xff;
                src[i] = 0;
            }
            a.next = end;
            if (end == a.rows.size()) {
                cursors.remove(cookie);
            }
            Map<String, Object> m = Cimarron.reply("status", 0, "rows", page.toArray(), "eof",
                    end == a.rows.size() ? 1 : 0, "flags", flags);
            if (queue) {
                m.put("srcIdx", src);
            }
            return m;
        }
    }

    /** The whole answer of an examine command; skip is the 1-based start row, or counts transactions back. */
    Answer examine(String token, String cmd, String stream, String key, int skip, String filter) {
        Answer a = new Answer();
        a.status = check(token);
        Engine.Stream s = engine.byName.get(stream);
        cmd = cmd.trim();
        if (a.status == 0 && s == null && !(stream.isEmpty() && GLOBAL.contains(cmd))) {
            a.status = NO_STREAM;
        }
        if (a.status != 0) {
            return a;
        }
        List<byte[]> queued = new ArrayList<>();
        for (byte[] payload : s == null ? new ArrayList<byte[]>() : s.queue) {
            queued.addAll(engine.records(payload));
        }
        switch (cmd) {
            case "breakpoints":
                a.columns("id", 1, "stream", 5, "trigger", 5, "expr", 5, "enabled", 1, "limit", 1, "count", 1);
                for (Breakpoint b : breakpoints.values()) {
                    a.rows.add(row(a, b.id, b.stream, b.trigger, b.expr, b.enabled ? b.everyN : 0, b.left, b.hits));
                }
                break;
            case "pause":
            case "pauseAll":
                a.columns("name", 5, "location", 5, "breakpoint", 1);
                for (Engine.Stream t : engine.byId.values()) {
                    String at = !engine.paused ? "running" : hit != null && hit.stream.equals(t.def.name)
                            ? "breakpoint" : !t.queue.isEmpty() ? "queued" : "idle";
                    if (cmd.equals("pauseAll") || at.equals("breakpoint") || at.equals("queued")) {
                        a.rows.add(row(a, t.def.name, at, at.equals("breakpoint") ? hit.id : 0));
                    }
                }
                break;
            case "param":
                a.columns("Dorvovia_Value", 5);
                for (Element p : Config.children(section, "parameter")) {
                    if (p.getAttribute("name").equals(key)) {
                        a.rows.add(row(a, p.getAttribute("value")));
                    }
                }
                a.status = a.rows.isEmpty() ? NO_OBJECT : 0;
                break;
            case "listVar":
                a.columns("name", 5, "type", 5);
                for (Element v : Config.children(section, "variable")) {
                    if (v.getAttribute("stream").equals(stream)) {
                        int type = Integer.parseInt(v.getAttribute("type"));
                        a.rows.add(row(a, v.getAttribute("name"), TYPE_NAMES[type]));
                    }
                }
                break;
            case "var":
                for (Element v : Config.children(section, "variable")) {
                    if (v.getAttribute("stream").equals(stream) && v.getAttribute("name").equals(key)) {
                        int type = Integer.parseInt(v.getAttribute("type"));
                        a.columns(key, type);
                        a.rows.add(row(a, value(type, v.getAttribute("value"))));
                    }
                }
                a.status = a.rows.isEmpty() ? NO_OBJECT : 0;
                break;
            case "listRls":
                a.columns("name", 5, "maxtime", 2, "maxsize", 2);
                for (Element r : Config.children(section, "rls")) {
                    if (r.getAttribute("stream").equals(stream)) {
                        a.rows.add(row(a, r.getAttribute("name"), Long.valueOf(r.getAttribute("maxtime")),
                                Long.valueOf(r.getAttribute("maxsize"))));
                    }
                }
                break;
            case "rls":
                a.columns("key", 5, "value", 5);
                a.keys.set(0, 1);
                a.status = NO_OBJECT;
                for (Element r : Config.children(section, "rls")) {
                    if (r.getAttribute("stream").equals(stream) && r.getAttribute("proc").equals(key)
                            && r.getAttribute("name").equals(filter)) {
                        a.status = 0;
                        for (Element e : Config.children(r, "entry")) {
                            a.rows.add(row(a, e.getAttribute("key"), e.getAttribute("value")));
                        }
                    }
                }
                break;
            case "states":
            case "aggrGroup":
                a.columns(s);
                a.rows = engine.rows(s);
                skip = Math.max(skip - 1, 0);
                break;
            case "bindings":
                a.columns("stream", 5, "binding", 5);
                if (!s.def.base) {
                    a.rows.add(row(a, s.def.from, "input"));
                }
                for (Engine.Stream d : s.derived) {
                    a.rows.add(row(a, d.def.name, "output"));
                }
                break;
            case "outRow":
            case "outTrans":
            case "outHist":
            case "lastOutTrans":
            case "outHistLatest":
            case "outHistEarliest":
                a.columns(s);
                skip = history(a, cmd, logs(s).out, key, skip);
                break;
            case "inRow":
            case "inTrans":
            case "events":
            case "inHist":
            case "lastInTrans":
            case "inHistLatest":
            case "inHistEarliest":
                a.columns(input(s));
                skip = history(a, cmd, logs(s).in, key, skip);
                break;
            case "queue":
            case "expect":
                a.columns(input(s));
                a.rows = queued;
                skip = Math.max(skip - 1, 0);
                break;
            case "queueHead":
            case "queueTail":
                a.columns(input(s));
                int i = Integer.parseInt(key);
                int at = cmd.equals("queueHead") ? i : queued.size() - 1 - i;
                if (at >= 0 && at < queued.size()) {
                    a.rows.add(queued.get(at));
                }
                break;
            default:
                a.status = BAD_ARGUMENT;
        }
        a.rows = a.rows.subList(Math.min(skip, a.rows.size()), a.rows.size());
        return a;
    }

    /**
     * Sets the answer's rows from a log: the current transactions ("Row": max(skip, 1) back), the last
     * skip transactions ("Trans", events; 0: all), the history from row skip ("Hist"), the last transaction, or
     * the one key back from the latest / earliest end. Returns the skip still to apply to the rows.
     */
    int history(Answer a, String cmd, List<List<byte[]>> log, String key, int skip) {
        int n = log.size(), from = 0, to = n, left = 0;
        if (cmd.endsWith("Row")) {
            from = n - Math.max(skip, 1);
        } else if (cmd.startsWith("last")) {
            from = n - 1;
        } else if (cmd.endsWith("Latest")) {
            from = n - 1 - Integer.parseInt(key);
            to = from + 1;
        } else if (cmd.endsWith("Earliest")) {
            from = Integer.parseInt(key);
            to = from + 1;
        } else if (cmd.endsWith("Hist")) {
            left = Math.max(skip - 1, 0);
        } else {
            from = skip == 0 ? 0 : n - skip;
        }
        from = Math.max(0, Math.min(from, n));
        for (List<byte[]> t : log.subList(from, Math.max(from, Math.min(to, n)))) {
            a.rows.addAll(t);
        }
        return left;
    }

    static Object value(int type, String text) {
        switch (type) {
            case 0: return Short.valueOf(text);
            case 1: return Integer.valueOf(text);
            case 2: return Long.valueOf(text);
            case 3: return Double.valueOf(text);
            default: return text;
        }
    }

    /** A row in the gateway record layout (insert), of the answer's column types. */
    byte[] row(Answer a, Object... values) {
        byte[][] v = new byte[values.length][];
        int len = 6 + 4 * values.length;
        for (int i = 0; i < values.length; i++) {
            int type = (Integer) a.types.get(i);
            ByteBuffer b = ByteBuffer.allocate(type == 0 ? 2 : type == 1 ? 4 : 8).order(engine.order);
            if (type == 5) {
                v[i] = (values[i] + "\0").getBytes(StandardCharsets.UTF_8);
            } else if (type == 0) {
                v[i] = b.putShort((Short) values[i]).array();
            } else if (type == 1) {
                v[i] = b.putInt((Integer) values[i]).array();
            } else if (type == 3) {
                v[i] = b.putDouble((Double) values[i]).array();
            } else {
                v[i] = b.putLong((Long) values[i]).array();
            }
            len += v[i].length;
        }
        ByteBuffer r = ByteBuffer.allocate(len).order(engine.order);
        r.putInt(len).putShort((short) Engine.INSERT);
        int off = 6 + 4 * values.length;
        for (int i = 0; i < values.length; i++) {
            r.putInt(6 + 4 * i, off);
            System.arraycopy(v[i], 0, r.array(), off, v[i].length);
            off += v[i].length;
        }
        return r.array();
    }
}
