/*
 * Stand-in for the hero server of 007_part's HeroSyncMidlet (the game's own server is not here):
 * a small HTTP server on this machine that keeps heroes in memory.
 *
 * A request is GET /server?x=<hex bytes>: a command, the user name (a length byte, then the
 * game's letter codes), for 00 and 01 the password and the game's id (02 05 01), then the data.
 * 00 stores the hero's head (and makes the account on first use), 04-06 the three blocks of
 * values, 07 the items; 01 sends back all of them. The answer starts with the status byte:
 * 0 done, 1 unknown user, 2 wrong password.
 *
 * Start: java stubs/src/main/java/herosync/HeroServer.java [port]   (8007 if none)
 */
package herosync;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class HeroServer {

    final Map<String, String> passwords = new HashMap<>();
    /** Per user: the head (00), the three blocks (04-06) and the items (07), as they were sent. */
    final Map<String, byte[][]> heroes = new HashMap<>();
    final HttpServer http;

    public HeroServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/server", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    void handle(HttpExchange ex) throws IOException {
        String hex = ex.getRequestURI().getRawQuery().substring(2);
        byte[] q = new byte[hex.length() / 2];
        for (int i = 0; i < q.length; i++) {
            q[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        byte[] body = answer(q);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    synchronized byte[] answer(byte[] q) {
        int cmd = q[0];
        int p = 1;
        String user = new String(q, p + 1, q[p] & 0xff, ISO_8859_1);
        p += 1 + (q[p] & 0xff);
        if (cmd >= 4 && cmd <= 7) {
            if (!heroes.containsKey(user)) {
                return new byte[] {1};
            }
            heroes.get(user)[cmd - 3] = Arrays.copyOfRange(q, p, q.length);
            return new byte[] {0};
        }
        String password = new String(q, p + 1, q[p] & 0xff, ISO_8859_1);
        p += 1 + (q[p] & 0xff) + 3;
        if (cmd == 0 && !passwords.containsKey(user)) {
            passwords.put(user, password);
            heroes.put(user, new byte[5][]);
        }
        if (!passwords.containsKey(user)) {
            return new byte[] {1};
        }
        if (!passwords.get(user).equals(password)) {
            return new byte[] {2};
        }
        byte[][] hero = heroes.get(user);
        if (cmd == 0) {
            hero[0] = Arrays.copyOfRange(q, p, q.length);
            return new byte[] {0};
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        for (byte[] part : hero) {
            out.write(part == null ? new byte[1] : part, 0, part == null ? 1 : part.length);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        HeroServer s = new HeroServer(args.length > 0 ? Integer.parseInt(args[0]) : 8007);
        System.out.println("hero server stand-in on http://localhost:" + s.port() + "/server");
    }
}
