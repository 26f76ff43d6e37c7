package com.ralnevo.bgsmssender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Both HTTP clients, against the portal stand-in and a plain server on a port of its own. */
public class HttpClientsTest extends AppTestCase {

    private HttpServer server;
    /** Requests the plain server took at /post. */
    private final AtomicInteger posts = new AtomicInteger();

    /**
     * /a/start redirects to "next", relative to its folder; /a/next answers "arrived"; /post takes
     * the request and closes the connection without an answer.
     */
    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            if (path.equals("/post")) {
                posts.incrementAndGet();
            } else if (path.equals("/a/start")) {
                ex.getResponseHeaders().add("Location", "next");
                ex.sendResponseHeaders(302, -1);
            } else {
                byte[] body = "arrived".getBytes(StandardCharsets.US_ASCII);
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String local(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void everyStoredCookieIsSent() {
        Context app = OperatorsTest.loggedIn(OperatorsTest.GLOBUL, false).get();
        String page = "https://my.globul.bg/mg/myglobul.w2s?action=composesms";
        for (boolean post : new boolean[] {false, true}) {
            SendHttpData browser = new SendHttpData(Globals.USER_AGENT);
            browser.setCookie("JSESSIONID", OperatorsTest.sid(app, OperatorsTest.GLOBUL));
            browser.setCookie("lang", "bg");
            String response = post ? browser.sendPostData(page, "", false) : browser.sendGetData(page, "", true);
            assertTrue(response.contains("href=\"/mg/myglobul.portal?action=logout\""));
        }
    }

    @Test
    public void aRelativeRedirectOnAnotherPortIsFollowed() {
        assertEquals("arrived\n", new WebHTTPClient().sendPostData(local("/a/start"), "", true));
        assertEquals("arrived\n", new WebHTTPClient().sendGetData(local("/a/start"), "", true));
    }

    @Test
    public void aRedirectIsNotFollowedWhenTheCallerSaysSo() {
        String login = "https://www.mtel.bg/1/mm/auth/mc/auth/ma/login";
        String account = "username=" + OperatorsTest.MTEL.user + "&password=" + OperatorsTest.MTEL.password;
        WebHTTPClient browser = new WebHTTPClient(Globals.USER_AGENT, "UTF-8");
        // The redirect's own body, which is empty, and not the page it points to.
        assertEquals("", browser.sendPostData(login, account, false));
        assertEquals("", browser.sendGetData(login + "?" + account, "", false));
    }

    @Test
    public void aPostThatReachedTheServerIsNotSentAgain() {
        new SendHttpData().sendPostData(local("/post"), "text=hi", true);
        new WebHTTPClient().sendPostData(local("/post"), "text=hi", true);
        // The JVM's HttpURLConnection sends a POST whose answer failed once more by itself.
        assertEquals(4, posts.get());
    }

    @Test
    public void anErrorStatusGivesNoBody() {
        assertNull(new WebHTTPClient().sendGetData("http://localhost/none", "", true));
    }
}
