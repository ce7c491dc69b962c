/*
 * Stand-in for the licence and cloud-translation server, which is another program that can't be
 * had here. It refuses every licence (activate, validate and deactivate always answer 403
 * LICENSE_INVALID) and issues no keys. /v1/translate marks the text with its target language, as a
 * plain stand-in for the cloud model, and counts the characters it has translated against a fixed
 * period quota. Run alone: java stubs/server/stubserver/LicenseServerStandIn.java PORT
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LicenseServerStandIn {
    /** Characters that one period's quota allows. */
    public static final long PERIOD_QUOTA = 2_000_000L;

    private final HttpServer server;
    private long used;

    private LicenseServerStandIn(HttpServer server) {
        this.server = server;
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. */
    public static LicenseServerStandIn start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        LicenseServerStandIn standIn = new LicenseServerStandIn(http);
        String refusal = "{\"ok\":false,\"code\":\"LICENSE_INVALID\",\"error\":\"许可证无效\"}";
        for (String path : new String[]{"/v1/activate", "/v1/validate", "/v1/deactivate"}) {
            http.createContext(path, exchange -> {
                exchange.getRequestBody().readAllBytes();
                send(exchange, 403, refusal);
            });
        }
        http.createContext("/v1/translate", standIn::translate);
        http.start();
        return standIn;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void translate(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String text = field(body, "text");
        if (text.isEmpty()) {
            send(exchange, 400, "{\"ok\":false,\"code\":\"EMPTY_TEXT\",\"error\":\"没有可翻译的文字\"}");
            return;
        }
        long total;
        synchronized (this) {
            used += text.codePointCount(0, text.length());
            total = used;
        }
        String translation = "[" + field(body, "targetLanguage") + "] " + text;
        send(exchange, 200, "{\"ok\":true,\"translation\":\"" + escape(translation)
                + "\",\"usage\":{\"used\":" + total + ",\"total\":" + PERIOD_QUOTA
                + ",\"remaining\":" + (PERIOD_QUOTA - total) + "}}");
    }

    /** Reads one string field of a flat JSON object, undoing its escapes. */
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!matcher.find()) return "";
        String raw = matcher.group(1);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char ch = raw.charAt(i);
            if (ch != '\\' || i + 1 >= raw.length()) {
                out.append(ch);
                continue;
            }
            char next = raw.charAt(++i);
            switch (next) {
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u': out.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16)); i += 4; break;
                default: out.append(next);
            }
        }
        return out.toString().trim();
    }

    private static String escape(String value) {
        StringBuilder out = new StringBuilder();
        for (char ch : value.toCharArray()) {
            if (ch == '"' || ch == '\\') out.append('\\').append(ch);
            else if (ch < 0x20) out.append(String.format("\\u%04x", (int) ch));
            else out.append(ch);
        }
        return out.toString();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        LicenseServerStandIn standIn = start(Integer.parseInt(args[0]));
        System.out.println("Licence server stand-in on http://127.0.0.1:" + standIn.port());
    }
}
