// Stand-in for the platform server (stubs/): hot-spare state. A stand-in whose config names a primary
// (<spare primaryHost=".." primaryPort=".."/>, the primary's XML-RPC port) is that server's spare: not
// primary while the primary answers there, primary from the first call that finds it gone. Any other
// stand-in is primary.
package com.dorvovia.pubsub.standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;

public class HotSpare {

    final StandIn standIn;
    volatile boolean primary;

    public HotSpare(StandIn standIn) {
        this.standIn = standIn;
        primary = standIn.config.primaryPort <= 0;
    }

    public Map<String, Object> isPrimaryServer(String token) {
        if (!primary && !primaryAnswers()) {
            primary = true;
            standIn.log("hot spare: primary " + standIn.config.primaryHost + ":" + standIn.config.primaryPort
                    + " gone, this stand-in is now primary");
        }
        return Cimarron.reply("isPrimary", standIn.valid(token) ? (primary ? 1 : 0) : -1);
    }

    boolean primaryAnswers() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(standIn.config.primaryHost, standIn.config.primaryPort), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
