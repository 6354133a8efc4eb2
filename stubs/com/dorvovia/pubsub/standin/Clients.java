// Stand-in for the platform server (stubs/): the "cimarron.*" XML-RPC calls of client management
// (gateway clients known by handle and name) and of performance-stat subscriptions.
package com.dorvovia.pubsub.standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Clients {

    final StandIn standIn;
    final Map<Integer, String> statSubscriptions = new ConcurrentHashMap<>();
    final AtomicInteger statIds = new AtomicInteger();

    public Clients(StandIn standIn) {
        this.standIn = standIn;
    }

    Gateway.Connection client(String token, int handle) {
        if (standIn.valid(token)) {
            for (Gateway.Connection c : standIn.engine.clients) {
                if (c.handle == handle) {
                    return c;
                }
            }
        }
        return null;
    }

    public Map<String, Object> addStreamToClient(String token, int handle, String stream) {
        Gateway.Connection c = client(token, handle);
        Engine.Stream s = standIn.engine.byName.get(stream);
        if (c == null || s == null) {
            return Cimarron.status(1);
        }
        c.addStream(s, (c.flags & Gateway.NOBASE) == 0);
        return Cimarron.status(0);
    }

    public Map<String, Object> removeStreamFromClient(String token, int handle, String stream) {
        Gateway.Connection c = client(token, handle);
        Engine.Stream s = standIn.engine.byName.get(stream);
        if (c == null || s == null) {
            return Cimarron.status(1);
        }
        c.streams.remove(s.def.id);
        return Cimarron.status(0);
    }

    public Map<String, Object> killClient(String token, int handle) {
        Gateway.Connection c = client(token, handle);
        if (c == null) {
            return Cimarron.status(1);
        }
        kill(c);
        return Cimarron.status(0);
    }

    public Map<String, Object> killClientByName(String token, String name) {
        int killed = 0;
        for (Gateway.Connection c : standIn.engine.clients) {
            if (standIn.valid(token) && c.name.equals(name)) {
                kill(c);
                killed++;
            }
        }
        return Cimarron.status(killed > 0 ? 0 : 1);
    }

    void kill(Gateway.Connection c) {
        standIn.engine.clients.remove(c);
        c.close();
    }

    /** Registers for a known client or stream name; the reply's flag is the subscription id. */
    public Map<String, Object> subscribePerformanceStats(String token, String name, int interval) {
        boolean known = standIn.engine.byName.containsKey(name);
        for (Gateway.Connection c : standIn.engine.clients) {
            known |= c.name.equals(name);
        }
        if (!standIn.valid(token) || !known) {
            return Cimarron.status(1);
        }
        int id = statIds.incrementAndGet();
        statSubscriptions.put(id, name + " every " + interval);
        return Cimarron.reply("status", 0, "flag", id);
    }

    public Map<String, Object> unsubscribePerformanceStats(String token, int id) {
        boolean removed = standIn.valid(token) && statSubscriptions.remove(id) != null;
        return Cimarron.reply("flag", removed ? 1 : 0);
    }
}
