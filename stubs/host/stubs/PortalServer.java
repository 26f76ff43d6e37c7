/*
 * Stand-in for the outside servers the app talks to, which can't be had here: the web-SMS portals
 * of Mtel (www.mtel.bg), Globul (my.globul.bg) and Vivacom (www.vivacom.bg), and the campaign
 * server (campaigns.example). JDK only; it answers on 127.0.0.1, ports 80 (http) and 443 (https),
 * by the Host header, with the requests the app makes and the pages it parses. Accounts come
 * from data/accounts.txt, the campaign from data/campaign.properties. The names reach it through
 * the hosts file given with -Djdk.net.hosts.file=stubs/hosts, https through stubs/portal.jks.
 * On its own: java stubs/host/stubs/PortalServer.java (from the project's root, as root).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PortalServer {
    public static final Path DATA = Paths.get("stubs", "data");
    static final Charset CP1251 = Charset.forName("windows-1251");

    /** A portal account with its daily allowance and what it has sent today. */
    public static final class Account {
        final String portal, user, password;
        final int allowance;
        LocalDate day = LocalDate.now();
        public int sentToday;

        Account(String portal, String user, String password, int allowance) {
            this.portal = portal;
            this.user = user;
            this.password = password;
            this.allowance = allowance;
        }

        public synchronized int left() {
            if (!day.equals(LocalDate.now())) {
                day = LocalDate.now();
                sentToday = 0;
            }
            return allowance - sentToday;
        }
    }

    /** A message the portal took: portal, sender, recipient and text as the app encoded it. */
    public static final class Sms {
        public final String portal, sender, recipient, text;

        Sms(String portal, String sender, String recipient, String text) {
            this.portal = portal;
            this.sender = sender;
            this.recipient = recipient;
            this.text = text;
        }
    }

    private static final class Session {
        final Account account;
        final String process = UUID.randomUUID().toString().substring(0, 8);
        final long time = System.currentTimeMillis();

        Session(Account account) {
            this.account = account;
        }
    }

    private static final Map<String, Account> accounts = new HashMap<>();
    private static final Map<String, Session> sessions = new HashMap<>();
    public static final List<Sms> sent = Collections.synchronizedList(new ArrayList<>());
    /** The campaign served; a test may change it, or take the campaign server down. */
    public static final Properties campaign = new Properties();
    public static final List<String> campaignRequests = Collections.synchronizedList(new ArrayList<>());
    public static volatile boolean campaignsDown;
    private static boolean started;

    private PortalServer() {
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Portal and campaign stand-in listening on 127.0.0.1:80 and :443");
    }

    /** Starts the servers once, then (and on every later call) resets the data from the files. */
    public static synchronized void start() throws Exception {
        reset();
        if (started) {
            return;
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream("stubs/portal.jks")) {
            ks.load(in, "stubpass".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "stubpass".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[] {http, https}) {
            s.createContext("/", PortalServer::handle);
            s.start();
        }
        started = true;
    }

    public static synchronized void reset() throws IOException {
        accounts.clear();
        sessions.clear();
        sent.clear();
        for (String line : Files.readAllLines(DATA.resolve("accounts.txt"))) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 4 && !f[0].startsWith("#")) {
                accounts.put(f[0] + " " + f[1], new Account(f[0], f[1], f[2], Integer.parseInt(f[3])));
            }
        }
        campaign.clear();
        campaignRequests.clear();
        campaignsDown = false;
        try (InputStreamReader r = new InputStreamReader(new FileInputStream(DATA.resolve("campaign.properties").toFile()), StandardCharsets.UTF_8)) {
            campaign.load(r);
        }
    }

    public static synchronized Account account(String portal, String user) {
        return accounts.get(portal + " " + user);
    }

    private static synchronized String login(String portal, String user, String password) {
        Account a = accounts.get(portal + " " + user);
        if (a == null || !a.password.equals(password)) {
            return null;
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, new Session(a));
        return id;
    }

    private static synchronized Session session(String portal, String id) {
        Session s = id == null ? null : sessions.get(id);
        return s != null && s.account.portal.equals(portal) ? s : null;
    }

    /** Takes the message when the session is valid and the account has SMS left today. */
    private static synchronized boolean send(Session s, String sender, String recipient, String text) {
        if (s == null || text.isEmpty() || s.account.left() <= 0) {
            return false;
        }
        s.account.sentToday++;
        sent.add(new Sms(s.account.portal, sender, recipient, text));
        System.out.println("[stand-in] " + s.account.portal + " SMS from " + sender + " to " + recipient + ": " + text);
        return true;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            Map<String, String> q = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            q.putAll(form(ex.getRequestURI().getRawQuery()));
            String path = ex.getRequestURI().getPath();
            if (host.equals("www.mtel.bg")) {
                mtel(ex, path, q);
            } else if (host.equals("my.globul.bg")) {
                globul(ex, path, q);
            } else if (host.equals("www.vivacom.bg")) {
                vivacom(ex, q);
            } else if (host.equals("campaigns.example")) {
                campaigns(ex, path, q);
            } else {
                reply(ex, 404, "text/plain", "unknown host".getBytes(StandardCharsets.US_ASCII));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> form(String data) {
        Map<String, String> m = new LinkedHashMap<>();
        if (data != null && !data.isEmpty()) {
            for (String pair : data.split("&")) {
                int i = pair.indexOf('=');
                String k = i < 0 ? pair : pair.substring(0, i);
                m.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    private static String cookie(HttpExchange ex, String name) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    private static void page(HttpExchange ex, Charset cs, String html) throws IOException {
        reply(ex, 200, "text/html; charset=" + cs.name(), ("<html><body>\n" + html + "\n</body></html>\n").getBytes(cs));
    }

    private static void mtel(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        Session s = session("mtel", cookie(ex, "PHPSESSID"));
        if (path.equals("/1/mm/auth/mc/auth/ma/login")) {
            String id = login("mtel", q.get("username"), q.get("password"));
            if (id != null) {
                ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + id + "; path=/");
                ex.getResponseHeaders().add("Location", "/sms-center");
                reply(ex, 302, "text/html; charset=UTF-8", new byte[0]);
                return;
            }
        } else if (path.contains("/logout") && s != null) {
            sessions.values().remove(s);
            s = null;
        } else if (path.equals("/moyat-profil-sms-tsentar_3004/mm/smscenter/mc/sendsms/ma/index") && s != null) {
            String to = q.getOrDefault("msisdn", ""), text = q.getOrDefault("smstext", "");
            boolean ok = !q.getOrDefault("from", "").isEmpty() && to.matches("359\\d{9}")
                    && text.length() <= Integer.parseInt(q.getOrDefault("msgLen", "0"))
                    && send(s, q.get("from"), to, text);
            page(ex, StandardCharsets.UTF_8, "<table><tr>\n<td class=\"c_content\" colspan=\"2\">"
                    + (ok ? "В обработка" : "Неуспешно изпращане") + "</td>\n</tr></table>");
            return;
        }
        if (s == null) {
            page(ex, StandardCharsets.UTF_8, "<form method=\"post\" action=\"/1/mm/auth/mc/auth/ma/login\">"
                    + "<input name=\"username\"><input type=\"password\" name=\"password\"></form>");
        } else {
            page(ex, StandardCharsets.UTF_8, "<a href=\"/1/mm/auth/mc/auth/ma/logout/mo/1\">Изход</a>\n<table><tr>\n<td>\n"
                    + "\t<strong>остават: </strong>\n</td>\n<td>\n\t<div align=\"right\">" + s.account.left()
                    + "</div>\n</td>\n</tr></table>");
        }
    }

    private static void globul(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        Session s = session("globul", cookie(ex, "JSESSIONID"));
        String action = q.getOrDefault("action", "");
        if (path.equals("/mg/myglobul.portal") && action.equals("loginexec")) {
            String id = login("globul", q.get("username"), q.get("password"));
            if (id != null) {
                ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/mg");
                s = session("globul", id);
            }
        } else if (path.equals("/mg/myglobul.portal") && action.equals("logout") && s != null) {
            sessions.values().remove(s);
            s = null;
        } else if (path.equals("/mg/myglobul.w2s/validatesms") && s != null) {
            String to = q.getOrDefault("receiverPhoneNum", ""), text = q.getOrDefault("txtareaMessage", "");
            boolean ok = to.matches("08\\d{8}") && text.length() <= 160 && s.process.equals(q.get("process"))
                    && String.valueOf(s.time).equals(q.get("smssenttime")) && send(s, s.account.user, to, text);
            page(ex, CP1251, ok ? "<p>Съобщението е в процес на изпращане.</p>" : "<p class=\"error\">Съобщението не е изпратено.</p>");
            return;
        }
        if (s == null) {
            page(ex, CP1251, "<form method=\"post\" action=\"/mg/myglobul.portal?action=loginexec\">"
                    + "<input name=\"username\"><input type=\"password\" name=\"password\"></form>");
        } else {
            page(ex, CP1251, "<a href=\"/mg/myglobul.portal?action=logout\">Изход</a>\n<form method=\"post\" action=\"/mg/myglobul.w2s/validatesms\">\n"
                    + "<input type=\"hidden\" name=\"daycreditsmsleft\" value=\"" + s.account.left() + "\" >\n"
                    + "<span class=\"comment\">Оставащи символи: <input type=\"text\" name=\"remainingChars\" id=\"remainingChars\"  value=\"160\" readonly   maxlength=\"3\" style=\"width: 25px; \"></span>\n"
                    + "<input type=\"hidden\"\n\tname=\"brand\"\n\tvalue=\"globul\"\n/>\n"
                    + "<input type=\"hidden\"\n\tname=\"model\"\n\tvalue=\"web2sms\"\n/>\n"
                    + "<input type=\"hidden\"\n\tname=\"process\"\n\tvalue=\"" + s.process + "\"\n/>\n"
                    + "<input type=\"HIDDEN\" name=\"smssenttime\" value=\"" + s.time + "\"\n/>\n</form>");
        }
    }

    private static void vivacom(HttpExchange ex, Map<String, String> q) throws IOException {
        String ls = q.get("ls");
        Session s = session("vivacom", ls);
        if ("login.html".equals(q.get("temp")) && q.containsKey("username")) {
            String id = login("vivacom", q.get("username"), q.get("password"));
            if (id != null) {
                page(ex, CP1251, "<meta http-equiv=\"refresh\" content=\"0; URL=web2sms.cgi?temp=send_sms.html&ls=" + id + "\">");
                return;
            }
        } else if ("logout.html".equals(q.get("temp")) && s != null) {
            sessions.values().remove(s);
            s = null;
        } else if ("send_sms.html".equals(q.get("temp")) && q.containsKey("det") && s != null) {
            String to = q.getOrDefault("phones", ""), text = q.get("det");
            boolean ok = to.matches("08\\d{8}") && to.substring(1).equals(q.get("lphone"))
                    && Integer.parseInt(q.getOrDefault("msgLen", "-1")) >= 0 && text.length() <= 160
                    && send(s, s.account.user, to, text);
            page(ex, CP1251, ok ? "<a href=\"web2sms.cgi?temp=sent.html&ls=" + ls + "&tab=3\">Изпратени</a>"
                    : "<p class=\"error\">Съобщението не е изпратено.</p>");
            return;
        }
        if (s == null) {
            page(ex, CP1251, "<form method=\"post\" action=\"web2sms.cgi?temp=login.html&ls=0\">"
                    + "<input name=\"username\"><input type=\"password\" name=\"password\"></form>");
        } else {
            page(ex, CP1251, "<h2>Остават ви " + s.account.left() + " съобщения за деня.</h2>\n<form method=\"post\" action=\"web2sms.cgi\">\n"
                    + "<input type=\"text\" name=\"msgLen\"\n\ttabindex=-1\n\tvalue=\"160\" style=\"margin-right:115px;width: 25px;\">\n</form>");
        }
    }

    private static void campaigns(HttpExchange ex, String path, Map<String, String> q) throws Exception {
        if (campaignsDown) {
            reply(ex, 503, "text/plain", "down".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        campaignRequests.add(path.startsWith("/s/tiny/photos/") ? path : q.get("m") + (q.containsKey("item_id") ? " " + q.get("item_id") : ""));
        if (path.startsWith("/s/tiny/photos/")) {
            Path photo = DATA.resolve(path.substring("/s/tiny/photos/".length()).replace("/", ""));
            reply(ex, 200, "image/png", Files.readAllBytes(photo));
            return;
        }
        String m = q.getOrDefault("m", "");
        StringBuilder x = new StringBuilder("<xml>\n");
        synchronized (PortalServer.class) {
            int count = Integer.parseInt(campaign.getProperty("items"));
            if (m.equals("check")) {
                x.append("\t<hash value=\"").append(campaignHash()).append("\" />\n");
            } else if (m.equals("get_campaign_info")) {
                x.append("\t<campaign>\n")
                        .append("\t\t<name value=\"").append(xml(campaign.getProperty("name"))).append("\" />\n")
                        .append("\t\t<version value=\"").append(campaign.getProperty("version")).append("\" />\n")
                        .append("\t\t<items count=\"").append(count).append("\" downloaded=\"0\" />\n")
                        .append("\t\t<startDate value=\"").append(campaign.getProperty("startDate")).append("\" />\n")
                        .append("\t\t<endDate value=\"").append(campaign.getProperty("endDate")).append("\" />\n")
                        .append("\t\t<hash value=\"").append(campaignHash()).append("\" />\n")
                        .append("\t</campaign>\n");
            } else if (m.equals("get_campaign_item")) {
                int id = Integer.parseInt(q.get("item_id"));
                if (id < 0 || id >= count) {
                    reply(ex, 404, "text/plain", "no such item".getBytes(StandardCharsets.US_ASCII));
                    return;
                }
                String p = "item" + id + ".";
                x.append("\t<item>\n")
                        .append("\t\t<id value=\"").append(id).append("\" />\n")
                        .append("\t\t<type value=\"").append(campaign.getProperty(p + "type")).append("\" />\n")
                        .append("\t\t<photo src=\"http://campaigns.example/s/tiny/photos/").append(campaign.getProperty(p + "photo")).append("\" />\n")
                        .append("\t\t<text1><![CDATA[").append(campaign.getProperty(p + "text1")).append("]]></text1>\n")
                        .append("\t\t<text2><![CDATA[").append(campaign.getProperty(p + "text2")).append("]]></text2>\n")
                        .append("\t\t<link1 title=\"").append(xml(campaign.getProperty(p + "link1.title")))
                        .append("\" src=\"").append(xml(campaign.getProperty(p + "link1.src"))).append("\" />\n")
                        .append("\t\t<share enable=\"").append(campaign.getProperty(p + "share")).append("\">\n")
                        .append("\t\t\t<subject>").append(xml(campaign.getProperty(p + "share.subject"))).append("</subject>\n")
                        .append("\t\t\t<body><![CDATA[").append(campaign.getProperty(p + "share.body")).append("]]></body>\n")
                        .append("\t\t</share>\n")
                        .append("\t\t<hash value=\"").append(itemHash(id)).append("\" />\n")
                        .append("\t</item>\n");
            } else if (m.equals("get_campaign_items_hash")) {
                for (int i = 0; i < count; i++) {
                    x.append("\t<item>\n\t\t<hash value=\"").append(itemHash(i)).append("\" />\n\t</item>\n");
                }
            } else {
                reply(ex, 400, "text/plain", "unknown method".getBytes(StandardCharsets.US_ASCII));
                return;
            }
        }
        reply(ex, 200, "text/xml", x.append("</xml>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The text as XML character data or an attribute value. */
    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String itemHash(int id) throws Exception {
        StringBuilder b = new StringBuilder();
        for (String k : new String[] {"type", "photo", "text1", "text2", "link1.title", "link1.src", "share", "share.subject", "share.body"}) {
            b.append(campaign.getProperty("item" + id + "." + k)).append('\n');
        }
        b.append(new String(Files.readAllBytes(DATA.resolve(campaign.getProperty("item" + id + ".photo"))), StandardCharsets.ISO_8859_1));
        return sha1(b.toString());
    }

    private static String campaignHash() throws Exception {
        StringBuilder b = new StringBuilder();
        for (String k : new String[] {"name", "version", "startDate", "endDate", "items"}) {
            b.append(campaign.getProperty(k)).append('\n');
        }
        for (int i = 0; i < Integer.parseInt(campaign.getProperty("items")); i++) {
            b.append(itemHash(i)).append('\n');
        }
        return sha1(b.toString());
    }

    private static String sha1(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
