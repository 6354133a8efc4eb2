// Stand-in for the platform server (stubs/): the streams, their keyed tables, and the forwarding of
// records to subscribers, all held in memory and computed from what the clients send.
package com.dorvovia.pubsub.standin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public class Engine {

    public static final int INSERT = 1, UPDATE = 3, DELETE = 5, UPSERT = 7, BLOCK = 9;

    public class Stream {
        public final Config.Stream def;
        public final List<Stream> derived = new ArrayList<>();
        public final Map<String, byte[]> rows = new LinkedHashMap<>();
        /** Payloads that arrived while the debugger paused the engine, not yet applied. */
        public final Deque<byte[]> queue = new ArrayDeque<>();

        Stream(Config.Stream def) {
            this.def = def;
        }
    }

    public Config config;
    public ByteOrder order;
    public final Map<Integer, Stream> byId = new LinkedHashMap<>();
    public final Map<String, Stream> byName = new LinkedHashMap<>();
    public final List<Gateway.Connection> clients = new CopyOnWriteArrayList<>();
    /** Set by the debugger: payloads that arrive are queued per stream instead of applied. */
    public boolean paused;
    /** Told of each payload a stream is about to apply (the debugger logs it). */
    public BiConsumer<Stream, byte[]> applying = (s, payload) -> { };

    public Engine(Config config) {
        load(config);
    }

    /** Takes a config in force from now on: its streams replace the old ones and their rows. */
    public synchronized void load(Config config) {
        byId.clear();
        byName.clear();
        this.config = config;
        this.order = config.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
        for (Config.Stream d : config.streams.values()) {
            Stream s = new Stream(d);
            byId.put(d.id, s);
            byName.put(d.name, s);
        }
        for (Stream s : byId.values()) {
            if (!s.def.base) {
                byName.get(s.def.from).derived.add(s);
            }
        }
    }

    public ByteBuffer wrap(byte[] b) {
        return ByteBuffer.wrap(b).order(order);
    }

    /** A published record (op 1..7) or block (op 9) payload for a base stream: applied, then forwarded.
     * While paused it is queued instead. */
    public synchronized boolean publish(int streamId, byte[] payload) {
        Stream s = byId.get(streamId);
        if (s == null || !s.def.base) {
            return false;
        }
        if (paused) {
            s.queue.add(payload);
        } else {
            apply(s, payload);
        }
        return true;
    }

    /** Applies the payload to the stream and to the streams it feeds, and forwards it to their subscribers.
     * While paused the streams it feeds queue it instead. */
    public synchronized void apply(Stream s, byte[] payload) {
        applying.accept(s, payload);
        for (byte[] rec : records(payload)) {
            applyRecord(s, rec);
        }
        forward(s.def.id, payload);
        for (Stream d : s.derived) {
            if (paused) {
                d.queue.add(payload);
            } else {
                apply(d, payload);
            }
        }
    }

    /** The single records of a payload: the payload itself, or the sub-records of a block. */
    public List<byte[]> records(byte[] payload) {
        List<byte[]> l = new ArrayList<>();
        ByteBuffer b = wrap(payload);
        if ((b.getShort(4) & 0xff) != BLOCK) {
            l.add(payload);
            return l;
        }
        int n = b.getInt(6);
        for (int i = 0; i < n; i++) {
            int off = b.getInt(10 + 4 * i);
            int len = b.getInt(off);
            byte[] r = new byte[len];
            System.arraycopy(payload, off, r, 0, len);
            l.add(r);
        }
        return l;
    }

    void applyRecord(Stream s, byte[] rec) {
        int op = wrap(rec).getShort(4) & 0xff;
        String key = key(s, rec);
        if (op == DELETE) {
            s.rows.remove(key);
        } else if (op == INSERT || op == UPDATE || op == UPSERT) {
            byte[] row = rec.clone();
            wrap(row).putShort(4, (short) INSERT);
            s.rows.put(key, row);
        }
    }

    /** The bytes of the key columns of a record, as text. */
    public String key(Stream s, byte[] rec) {
        StringBuilder sb = new StringBuilder();
        ByteBuffer b = wrap(rec);
        List<Config.Column> cols = s.def.columns;
        for (int i = 0; i < cols.size(); i++) {
            if (!cols.get(i).key) {
                continue;
            }
            int off = b.getInt(6 + 4 * i);
            int end = off == 0 ? 0 : off + width(cols.get(i).type, rec, off);
            for (int j = off; j < end; j++) {
                sb.append(String.format("%02x", rec[j]));
            }
            sb.append('|');
        }
        return sb.toString();
    }

    /** Width in bytes of the value of that type at that offset of a record. */
    public int width(int type, byte[] rec, int off) {
        switch (type) {
            case 0: return 2;
            case 1: return 4;
            case 4: return config.dateSize;
            case 5:
                int end = off;
                while (end < rec.length && rec[end] != 0) {
                    end++;
                }
                return end - off + 1;
            case 6: return 0;
            default: return 8;
        }
    }

    void forward(int streamId, byte[] payload) {
        for (Gateway.Connection c : clients) {
            if (c.streams.contains(streamId)) {
                c.sendData(streamId, payload);
            }
        }
    }

    /** Records received and not yet applied (the debugger queues them while paused). */
    public synchronized int queuedRecords() {
        int n = 0;
        for (Stream s : byId.values()) {
            for (byte[] payload : s.queue) {
                n += records(payload).size();
            }
        }
        return n;
    }

    /** The current rows of a stream, as insert records. */
    public synchronized List<byte[]> rows(Stream s) {
        return new ArrayList<>(s.rows.values());
    }
}
