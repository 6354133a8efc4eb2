// Stand-in for the platform server (stubs/): reads the stand-in's own XML config file.
package com.dorvovia.pubsub.standin;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Config {

    public static class Column {
        public String name;
        public int type;
        public boolean key;
    }

    public static class Stream {
        public int id;
        public String name;
        public boolean base;
        public String from;
        public List<Column> columns = new ArrayList<>();
    }

    public String text;
    public Element root;
    public String host = "127.0.0.1";
    public int xmlrpcPort;
    public int gatewayPort;
    public boolean bigEndian;
    public int addressSize = 8;
    public int dateSize = 8;
    public int moneyPrecision = 4;
    public String xmlModelVersion = "2.0";
    public Map<String, String> users = new LinkedHashMap<>();
    public Map<String, Stream> streams = new LinkedHashMap<>();
    public Map<String, String> publicKeys = new LinkedHashMap<>();
    public String tlsKeyStore, tlsPassword;
    public String workspace, project, clusterKeyStore, clusterPassword;
    public String primaryHost;
    public int primaryPort;

    public static Config load(String path) throws Exception {
        return parse(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    public static Config parse(String text) throws Exception {
        Config c = new Config();
        c.text = text;
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        c.root = doc.getDocumentElement();
        Element server = first(c.root, "server");
        if (server != null) {
            c.host = attr(server, "host", c.host);
            c.xmlrpcPort = Integer.parseInt(attr(server, "xmlrpcPort", "0"));
            c.gatewayPort = Integer.parseInt(attr(server, "gatewayPort", "0"));
            c.bigEndian = Boolean.parseBoolean(attr(server, "bigEndian", "false"));
            c.addressSize = Integer.parseInt(attr(server, "addressSize", "8"));
            c.dateSize = Integer.parseInt(attr(server, "dateSize", "8"));
            c.moneyPrecision = Integer.parseInt(attr(server, "moneyPrecision", "4"));
            c.xmlModelVersion = attr(server, "xmlModelVersion", c.xmlModelVersion);
        }
        for (Element u : children(c.root, "user")) {
            c.users.put(u.getAttribute("name"), u.getAttribute("password"));
            if (u.hasAttribute("publicKey")) {
                c.publicKeys.put(u.getAttribute("name"), u.getAttribute("publicKey"));
            }
        }
        for (Element e : children(c.root, "stream")) {
            Stream s = stream(e, true);
            for (Element col : children(e, "column")) {
                Column k = new Column();
                k.name = col.getAttribute("name");
                k.type = Integer.parseInt(col.getAttribute("type"));
                k.key = Boolean.parseBoolean(col.getAttribute("key"));
                s.columns.add(k);
            }
            c.streams.put(s.name, s);
        }
        for (Element e : children(c.root, "derived")) {
            Stream s = stream(e, false);
            s.from = e.getAttribute("from");
            Stream src = c.streams.get(s.from);
            if (src == null) {
                throw new IllegalArgumentException("derived stream " + s.name + ": no stream " + s.from);
            }
            s.columns = src.columns;
            c.streams.put(s.name, s);
        }
        Element tls = first(c.root, "tls");
        if (tls != null) {
            c.tlsKeyStore = tls.getAttribute("keyStore");
            c.tlsPassword = tls.getAttribute("password");
        }
        Element cluster = first(c.root, "cluster");
        if (cluster != null) {
            c.workspace = cluster.getAttribute("workspace");
            c.project = cluster.getAttribute("project");
            c.clusterKeyStore = cluster.getAttribute("keyStore");
            c.clusterPassword = cluster.getAttribute("password");
        }
        Element spare = first(c.root, "spare");
        if (spare != null) {
            c.primaryHost = spare.getAttribute("primaryHost");
            c.primaryPort = Integer.parseInt(spare.getAttribute("primaryPort"));
        }
        return c;
    }

    private static Stream stream(Element e, boolean base) {
        Stream s = new Stream();
        s.id = Integer.parseInt(e.getAttribute("id"));
        s.name = e.getAttribute("name");
        s.base = base;
        return s;
    }

    public static String attr(Element e, String name, String dflt) {
        return e.hasAttribute(name) ? e.getAttribute(name) : dflt;
    }

    public static Element first(Element parent, String tag) {
        List<Element> l = children(parent, tag);
        return l.isEmpty() ? null : l.get(0);
    }

    public static List<Element> children(Element parent, String tag) {
        List<Element> l = new ArrayList<>();
        NodeList nl = parent.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i) instanceof Element && ((Element) nl.item(i)).getTagName().equals(tag)) {
                l.add((Element) nl.item(i));
            }
        }
        return l;
    }
}
