/*
 * Stand-in for the promoted-apps server (https://promo.example/data/<package>.php), an outside
 * ad service that AppAds asks for its version document (?mode=version) and its list document
 * (?mode=list). This one runs on this machine: it listens on the loopback address on a free port
 * and answers each of those requests with the document it holds (HTTP 200, JSON), and anything
 * else (the icons under data/assets) with 404. AppAds is pointed at it through the system
 * property AppAds.SERVER_PROPERTY ("appads.server") set to the address start() returns.
 *
 * The documents use the column names of res/values (appads_column_*):
 *   version: {"version": 1}, optionally with "live_controller" and "rmt_cnfgs" objects;
 *   list:    {"apps": [{"token_id", "title", "description", "icon", "package_id", "url",
 *            "show_in_list", "promote_on_desc", "promote_on_desc_order",
 *            "promote_on_desc_show_count"}, ...]}.
 */
package example.promo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;

public class PromoServer {

    /** Version 1 of the sample list. */
    public static final String SAMPLE_VERSION = "{\"version\":1}";

    /** Two sample apps: one in the store (also promoted on the description), one on the web. */
    public static final String SAMPLE_LIST = "{\"apps\":["
            + "{\"token_id\":\"1\",\"title\":\"Phrase Cards\",\"description\":\"Everyday phrases on flashcards\","
            + "\"icon\":\"phrase_cards.png\",\"package_id\":\"com.example.phrasecards\",\"url\":\"\",\"show_in_list\":true,"
            + "\"promote_on_desc\":1,\"promote_on_desc_order\":1,\"promote_on_desc_show_count\":3},"
            + "{\"token_id\":\"2\",\"title\":\"Idioms Online\",\"description\":\"A web collection of idioms\","
            + "\"icon\":\"idioms.png\",\"package_id\":\"\",\"url\":\"https://idioms.example/\",\"show_in_list\":true}]}";

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private String versionDocument;
    private String listDocument;
    private int requestCount;
    private ServerSocket serverSocket;

    /** Holds the sample documents. */
    public PromoServer() {
        this(SAMPLE_VERSION, SAMPLE_LIST);
    }

    public PromoServer(String versionDocument, String listDocument) {
        setDocuments(versionDocument, listDocument);
    }

    /** The documents served from now on, as they are (they need not be valid JSON). */
    public synchronized void setDocuments(String versionDocument, String listDocument) {
        this.versionDocument = versionDocument;
        this.listDocument = listDocument;
    }

    /** How many version and list requests were answered. */
    public synchronized int getRequestCount() {
        return requestCount;
    }

    /**
     * Starts listening on the loopback address on a free port.
     *
     * @return the server's address, for example http://127.0.0.1:40123
     */
    public String start() throws IOException {
        final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        serverSocket = socket;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!socket.isClosed()) {
                    try (Socket client = socket.accept()) {
                        answer(client);
                    } catch (IOException e) {
                        // closed by stop(), or a client that went away
                    }
                }
            }
        }, "promo-server");
        thread.setDaemon(true);
        thread.start();
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + socket.getLocalPort();
    }

    public void stop() {
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    private void answer(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), UTF_8));
        String requestLine = in.readLine();
        if (requestLine == null) return;
        // The headers are read up to the blank line; the requests carry no body the server needs.
        for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
        }

        String[] parts = requestLine.split(" ");
        String target = parts.length > 1 ? parts[1] : "";
        String document = null;
        synchronized (this) {
            if (target.contains("mode=version")) {
                document = versionDocument;
            } else if (target.contains("mode=list")) {
                document = listDocument;
            }
            if (document != null) requestCount++;
        }

        byte[] body = (document != null ? document : "not found").getBytes(UTF_8);
        String head = "HTTP/1.1 " + (document != null ? "200 OK" : "404 Not Found") + "\r\n"
                + "Content-Type: " + (document != null ? "application/json" : "text/plain") + "; charset=utf-8\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        OutputStream out = client.getOutputStream();
        out.write(head.getBytes(UTF_8));
        out.write(body);
        out.flush();
    }
}
