// Stand-in for the platform server (stubs/): the "cimarron.*" XML-RPC calls of login and catalogue,
// answered from the stand-in's config and state.
package com.dorvovia.pubsub.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Cimarron {

    final StandIn standIn;

    public Cimarron(StandIn standIn) {
        this.standIn = standIn;
    }

    static Map<String, Object> reply(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static Map<String, Object> status(int status) {
        return reply("status", status);
    }

    public Map<String, Object> login(String user, String password) {
        String pw = standIn.config.users.get(user);
        if (pw == null || !pw.equals(password)) {
            return reply("status", 1, "hash", "");
        }
        return reply("status", 0, "hash", standIn.newSession(user));
    }

    public Map<String, Object> getGateway(String token) {
        if (!standIn.valid(token)) {
            return status(1);
        }
        return reply("status", 0, "host", standIn.config.host, "port", standIn.gateway.getPort());
    }

    public Map<String, Object> getAddressSize(String token) {
        return standIn.valid(token) ? reply("status", 0, "addressSize", standIn.config.addressSize) : status(1);
    }

    public Map<String, Object> getDateSize(String token) {
        return standIn.valid(token) ? reply("status", 0, "dateSize", standIn.config.dateSize) : status(1);
    }

    public Map<String, Object> getMoneyPrecision(String token) {
        return standIn.valid(token) ? reply("status", 0, "moneyPrecision", standIn.config.moneyPrecision) : status(1);
    }

    public Map<String, Object> isBigEndian(String token) {
        return reply("flag", standIn.valid(token) ? (standIn.config.bigEndian ? 1 : 0) : -1);
    }

    public Map<String, Object> getXmlModelVersion(String token) {
        return standIn.valid(token) ? reply("status", 0, "xmlModelVersion", standIn.config.xmlModelVersion) : status(1);
    }

    public Map<String, Object> getBaseStreams(String token) {
        return streams(token, true);
    }

    public Map<String, Object> getDerivedStreams(String token) {
        return streams(token, false);
    }

    Map<String, Object> streams(String token, boolean base) {
        if (!standIn.valid(token)) {
            return status(1);
        }
        List<String> names = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        for (Engine.Stream s : standIn.engine.byId.values()) {
            if (s.def.base == base) {
                names.add(s.def.name);
                ids.add(s.def.id);
            }
        }
        return reply("status", 0, "streamNum", names.size(), "streamNames", names.toArray(),
                "streamIds", ids.toArray());
    }

    public Map<String, Object> getStreamDefinition(String token, String name) {
        Engine.Stream s = standIn.engine.byName.get(name);
        if (!standIn.valid(token) || s == null) {
            return status(1);
        }
        int n = s.def.columns.size();
        Object[] names = new Object[n], types = new Object[n], keys = new Object[n];
        for (int i = 0; i < n; i++) {
            Config.Column c = s.def.columns.get(i);
            names[i] = c.name;
            types[i] = c.type;
            keys[i] = c.key ? 1 : 0;
        }
        return reply("status", 0, "ColNum", n, "ColNames", names, "ColTypes", types, "Keys", keys);
    }

    public Map<String, Object> sendStreamsExit(String token) {
        return status(standIn.endSession(token) ? 0 : 1);
    }
}
