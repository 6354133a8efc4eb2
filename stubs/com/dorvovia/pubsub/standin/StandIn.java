// Stand-in for the platform server (stubs/): not the real server, which can't be had. It holds its
// state in memory, computed from its config file and from what the clients send, and answers the
// client library's XML-RPC calls (Apache WebServer) and gateway requests (plain ServerSocket).
package com.dorvovia.pubsub.standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.RequestProcessorFactoryFactory;
import org.apache.xmlrpc.webserver.WebServer;

public class StandIn {

    public volatile Config config;
    public final Engine engine;
    public Gateway gateway;
    Kerberos kerberos;
    Security security;
    WebServer web;
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    final Map<Class<?>, Object> handlers = new ConcurrentHashMap<>();

    public StandIn(Config config) {
        this.config = config;
        this.engine = new Engine(config);
    }

    /** Starts both sides on the config's ports (0: a free port). */
    public StandIn start() throws Exception {
        gateway = new Gateway(this, config.gatewayPort);
        security = new Security(this);
        web = security.webServer();
        PropertyHandlerMapping mapping = new PropertyHandlerMapping();
        mapping.setRequestProcessorFactoryFactory(new RequestProcessorFactoryFactory() {
            public RequestProcessorFactory getRequestProcessorFactory(Class c) {
                return request -> handlers.get(c);
            }
        });
        handler(mapping, "cimarron", new Cimarron(this));
        handler(mapping, "cimarron", new Control(this));
        handler(mapping, "cimarron", new Clients(this));
        handler(mapping, "cimarron", kerberos = new Kerberos(this));
        handler(mapping, "cimarron", new Debugger(this));
        handler(mapping, "cimarron", security);
        handler(mapping, "Cluster", new Cluster(this));
        handler(mapping, "cimarron", new HotSpare(this));
        web.getXmlRpcServer().setHandlerMapping(mapping);
        web.start();
        log("stand-in platform: XML-RPC on " + config.host + ":" + getXmlRpcPort() + ", gateway on port "
                + gateway.getPort());
        return this;
    }

    void handler(PropertyHandlerMapping mapping, String key, Object h) throws Exception {
        handlers.put(h.getClass(), h);
        mapping.addHandler(key, h.getClass());
    }

    public int getXmlRpcPort() {
        return web.getPort();
    }

    public void stop() {
        gateway.stop();
        web.shutdown();
        kerberos.stop();
    }

    String newSession(String user) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        return token;
    }

    boolean valid(String token) {
        return sessions.containsKey(token);
    }

    boolean endSession(String token) {
        return sessions.remove(token) != null;
    }

    void log(String line) {
        System.out.println(line);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: StandIn <config.xml>");
            System.exit(2);
        }
        new StandIn(Config.load(args[0])).start();
        Thread.currentThread().join();
    }
}
