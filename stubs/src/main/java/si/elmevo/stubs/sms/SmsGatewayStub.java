package si.elmevo.stubs.sms;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the Advert2You SMS gateway (SendPackage.aspx), which cannot be reached here.
 * <p>
 * Takes the gateway's XML package ({@code <package><message><sender/><receiver/><message/></message>...</package>})
 * posted with {@code sUserName} and {@code sPassword} in the query, checks them against the user and
 * password it was made with, gives each accepted message a new id and answers
 * {@code <package><message><smsid>id</smsid></message>...</package>}; a wrong user or password gets
 * {@code <package>1</package>} (error code 1, invalid authentication). Listens on 127.0.0.1 only.
 */
public class SmsGatewayStub implements AutoCloseable {

    private final String username;
    private final String password;
    private final HttpServer server;
    private final AtomicInteger lastId = new AtomicInteger();

    /** "receiver:text" of every accepted message, in arrival order. */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    public SmsGatewayStub(String username, String password) throws IOException {
        this.username = username;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/SendPackage.aspx", this::handle);
        server.start();
    }

    /** The gateway address to give the sender. */
    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/SendPackage.aspx";
    }

    public BlockingQueue<String> getReceived() {
        return received;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int n = pair.indexOf('=');
                    if (n > 0) {
                        query.put(pair.substring(0, n), URLDecoder.decode(pair.substring(n + 1), StandardCharsets.UTF_8));
                    }
                }
            }
            StringBuilder answer = new StringBuilder("<package>");
            if (!username.equals(query.get("sUserName")) || !password.equals(query.get("sPassword"))) {
                answer.append("1");
            } else {
                Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody());
                for (Node node = request.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
                    if (node instanceof Element) {
                        Element message = (Element) node;
                        received.add(text(message, "receiver") + ":" + text(message, "message"));
                        answer.append("<message><smsid>").append(lastId.incrementAndGet()).append("</smsid></message>");
                    }
                }
            }
            answer.append("</package>");
            send(exchange, 200, answer.toString());
        } catch (Exception e) {
            send(exchange, 500, "<package>5</package>");
        }
    }

    private static String text(Element message, String name) {
        for (Node node = message.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && node.getNodeName().equals(name)) {
                return node.getTextContent();
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
