// Stand-in for the platform server (stubs/): SQL projection subscriptions (gateway op 130). A plain
// "SELECT <column list or *> FROM <stream>" is parsed; the client then gets the row definition and
// the stream's records cut to those columns.
package com.dorvovia.pubsub.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Projection {

    static final Pattern SELECT = Pattern.compile("(?is)\\s*select\\s+(.+?)\\s+from\\s+(\\w+)\\s*;?\\s*");
    /** Secondary ack code for a query the stand-in cannot run. */
    static final int BAD_QUERY = 12;

    final Engine engine;
    final Engine.Stream stream;
    final int[] columns;

    Projection(Engine engine, Engine.Stream stream, int[] columns) {
        this.engine = engine;
        this.stream = stream;
        this.columns = columns;
    }

    /** The projection of a plain SELECT on a known stream and its columns, else null. */
    static Projection parse(Engine engine, String sql) {
        Matcher m = SELECT.matcher(sql);
        Engine.Stream s = m.matches() ? engine.byName.get(m.group(2)) : null;
        if (s == null) {
            return null;
        }
        List<Config.Column> cols = s.def.columns;
        String[] names = m.group(1).trim().split("\\s*,\\s*");
        if (m.group(1).trim().equals("*")) {
            names = new String[cols.size()];
            for (int c = 0; c < cols.size(); c++) {
                names[c] = cols.get(c).name;
            }
        }
        int[] idx = new int[names.length];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = -1;
            for (int c = 0; c < cols.size(); c++) {
                if (cols.get(c).name.equalsIgnoreCase(names[i])) {
                    idx[i] = c;
                }
            }
            if (idx[i] < 0) {
                return null;
            }
        }
        return new Projection(engine, s, idx);
    }

    /** Op 130 on a connection: ack with its handle, the row definition, then the cut records. */
    static void subscribe(Engine engine, Gateway.Connection c, byte[] req, int fl) throws IOException {
        ByteBuffer b = engine.wrap(req);
        int pos = (fl & Gateway.PULSED) != 0 ? 10 : 6;
        int len = b.getInt(pos);
        Projection p = parse(engine, new String(req, pos + 4, len - 1, StandardCharsets.UTF_8));
        if (p == null) {
            c.ack(1, BAD_QUERY);
            return;
        }
        c.flags = fl;
        synchronized (engine) {
            c.ack(0, c.handle);
            c.send(p.rowDef());
            c.projection = p;
            c.addStream(p.stream, (fl & Gateway.NOBASE) == 0);
        }
    }

    /** Row definition: stream name, column count, then each column's name and type. */
    byte[] rowDef() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        name(out, stream.def.name);
        out.write(engine.wrap(new byte[4]).putInt(0, columns.length).array(), 0, 4);
        for (int i : columns) {
            name(out, stream.def.columns.get(i).name);
            out.write(engine.wrap(new byte[4]).putInt(0, stream.def.columns.get(i).type).array(), 0, 4);
        }
        return out.toByteArray();
    }

    void name(ByteArrayOutputStream out, String name) {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        out.write(engine.wrap(new byte[4]).putInt(0, n.length + 1).array(), 0, 4);
        out.write(n, 0, n.length);
        out.write(0);
    }

    /** The record re-encoded with only the projection's columns, in the same layout. */
    byte[] cut(byte[] rec) {
        ByteBuffer in = engine.wrap(rec);
        ByteArrayOutputStream values = new ByteArrayOutputStream();
        int head = 6 + 4 * columns.length;
        ByteBuffer h = engine.wrap(new byte[head]);
        h.putShort(4, in.getShort(4));
        for (int i = 0; i < columns.length; i++) {
            int off = in.getInt(6 + 4 * columns[i]);
            if (off != 0) {
                h.putInt(6 + 4 * i, head + values.size());
                values.write(rec, off, engine.width(stream.def.columns.get(columns[i]).type, rec, off));
            }
        }
        h.putInt(0, head + values.size());
        byte[] out = new byte[head + values.size()];
        System.arraycopy(h.array(), 0, out, 0, head);
        System.arraycopy(values.toByteArray(), 0, out, head, values.size());
        return out;
    }
}
