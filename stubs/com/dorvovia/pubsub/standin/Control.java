// Stand-in for the platform server (stubs/): the "cimarron.*" XML-RPC calls of clock, connectors,
// config load/get and the quiesced flag, answered from the stand-in's config and state.
package com.dorvovia.pubsub.standin;

import static com.dorvovia.pubsub.standin.Cimarron.reply;
import static com.dorvovia.pubsub.standin.Cimarron.status;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Element;

public class Control {

    static final String IDLE = "idle", RUNNING = "running", STOPPED = "stopped", ABORTED = "aborted";

    final StandIn standIn;
    double time, rate = 1;
    int real, stopDepth, maxSleep, stopOnPause;
    /** Connector name → state, for the connectors of the config in force. */
    final Map<String, String> connectors = new LinkedHashMap<>();

    public Control(StandIn standIn) {
        this.standIn = standIn;
        declareConnectors();
    }

    void declareConnectors() {
        connectors.clear();
        for (Element e : Config.children(standIn.config.root, "connector")) {
            connectors.put(e.getAttribute("name"), IDLE);
        }
    }

    // Clock. The int argument of the set calls is "don't resume": 0 resumes a stopped clock.

    Map<String, Object> clock(String token) {
        if (!standIn.valid(token)) {
            return status(1);
        }
        return reply("status", 0, "clockTime", (int) time, "clockRate", (int) rate, "clockReal", real,
                "stopDepth", stopDepth, "maxSleep", maxSleep);
    }

    void resume(int dontResume) {
        if (dontResume == 0) {
            stopDepth = 0;
        }
    }

    public synchronized Map<String, Object> setClockRate(String token, double rate, int dontResume) {
        if (standIn.valid(token)) {
            this.rate = rate;
            real = 0;
            resume(dontResume);
        }
        return clock(token);
    }

    public synchronized Map<String, Object> setClockTime(String token, double time) {
        if (standIn.valid(token)) {
            this.time = time;
        }
        return clock(token);
    }

    public synchronized Map<String, Object> setClockRateTime(String token, double time, double rate,
            int dontResume) {
        if (standIn.valid(token)) {
            this.time = time;
            this.rate = rate;
            real = 0;
            resume(dontResume);
        }
        return clock(token);
    }

    public synchronized Map<String, Object> setClockReal(String token, int dontResume) {
        if (standIn.valid(token)) {
            rate = 1;
            real = 1;
            resume(dontResume);
        }
        return clock(token);
    }

    public synchronized Map<String, Object> getClock(String token) {
        return clock(token);
    }

    public synchronized Map<String, Object> stopClock(String token) {
        if (standIn.valid(token)) {
            stopDepth++;
        }
        return clock(token);
    }

    public synchronized Map<String, Object> resumeClock(String token) {
        if (standIn.valid(token)) {
            if (stopDepth == 0) {
                return status(1);
            }
            stopDepth--;
        }
        return clock(token);
    }

    public synchronized Map<String, Object> getClockStopOnPause(String token) {
        return standIn.valid(token) ? reply("status", 0, "value", stopOnPause) : status(1);
    }

    public synchronized Map<String, Object> setClockStopOnPause(String token, int flag) {
        if (!standIn.valid(token)) {
            return status(1);
        }
        stopOnPause = flag;
        return status(0);
    }

    // Connectors: idle → running (start, startup), running → stopped or aborted (stop, force).
    // wait succeeds once a connector has stopped, waitInitial once it has started and not been
    // aborted. Unknown name: -1, wrong state: -2.

    Map<String, Object> move(String token, String name, String to, String... from) {
        String state = connectors.get(name);
        if (!standIn.valid(token) || state == null) {
            return status(-1);
        }
        if (!Arrays.asList(from).contains(state)) {
            return status(-2);
        }
        connectors.put(name, to == null ? state : to);
        return status(0);
    }

    public synchronized Map<String, Object> startConnector(String token, String name) {
        return move(token, name, RUNNING, IDLE, STOPPED, ABORTED);
    }

    public synchronized Map<String, Object> stopConnector(String token, String name, int force) {
        return move(token, name, force != 0 ? ABORTED : STOPPED, RUNNING);
    }

    public synchronized Map<String, Object> waitConnector(String token, String name) {
        return move(token, name, null, STOPPED);
    }

    public synchronized Map<String, Object> waitConnectorInitial(String token, String name) {
        return move(token, name, null, RUNNING, STOPPED);
    }

    public synchronized Map<String, Object> startUpConnectors(String token) {
        if (!standIn.valid(token)) {
            return status(-1);
        }
        for (Map.Entry<String, String> e : connectors.entrySet()) {
            if (e.getValue().equals(IDLE)) {
                e.setValue(RUNNING);
            }
        }
        return status(0);
    }

    // Config: each load replaces the config in force (streams, users, connectors, flags).

    Map<String, Object> load(String token, String path, String text, String xsl) {
        if (!standIn.valid(token)) {
            return status(1);
        }
        try {
            if (path != null) {
                text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            }
            if (xsl != null) {
                StringWriter out = new StringWriter();
                TransformerFactory.newInstance().newTransformer(new StreamSource(new StringReader(xsl)))
                        .transform(new StreamSource(new StringReader(text)), new StreamResult(out));
                text = out.toString();
            }
            Config c = Config.parse(text);
            standIn.config = c;
            standIn.engine.load(c);
            declareConnectors();
            return status(0);
        } catch (Exception e) {
            standIn.log("config refused: " + e);
            return status(1);
        }
    }

    public synchronized Map<String, Object> loadConfig(String token, String path, String key) {
        return load(token, path, null, null);
    }

    public synchronized Map<String, Object> loadConfigInline(String token, String xml, String key) {
        return load(token, null, xml, null);
    }

    public synchronized Map<String, Object> loadConfigInlineConv(String token, String xml, String key, String xsl) {
        return load(token, null, xml, xsl);
    }

    public synchronized Map<String, Object> getConfig(String token) {
        return standIn.valid(token) ? reply("status", 0, "config", standIn.config.text) : status(1);
    }

    // Flags.

    public Map<String, Object> isQuiesced(String token) {
        return reply("flag", standIn.valid(token) ? (standIn.engine.queuedRecords() == 0 ? 1 : 0) : -1);
    }
}
