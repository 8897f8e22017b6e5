// Stands in for the product's server side on loopback: the server program on every node of assets/test.txt (backend,
// node info, downloads, node login and SS tunnel exit) and on the emergency address (resource_temp_name, its host
// through the hosts file), the DNS server (A records from stubs/servers/hosts) and the
// web hosts TestWAN probes (hosts file → 127.0.0.5:80). Paths are relative to the Maven basedir.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class StandIn {
    private static final Backend BACKEND = new Backend();
    private static final Set<Closeable> OPEN = ConcurrentHashMap.newKeySet();
    /** Accept and receive loops: a closed socket is released only when its blocked call has returned. */
    private static final List<Thread> LOOPS = new ArrayList<>();
    /** Under a system property so a copy of this class in another class loader (Robolectric sandbox, plain JUnit) can stop us. */
    private static final String OWNER = "standin.stopAll";
    private static final Runnable STOP = StandIn::stopAll;
    private static boolean started;

    public static synchronized void startAll() {
        if (started) {
            return;
        }
        if (System.getProperties().get(OWNER) instanceof Runnable other) {
            other.run();
        }
        try {
            JsonArray areas = JsonParser.parseString(Files.readString(Path.of("src/main/assets/test.txt"))).getAsJsonArray();
            BACKEND.setAreas(areas);
            for (JsonObject n : Backend.nodes(areas)) {
                String ip = n.get("ip").getAsString();
                int port = n.get("port").getAsInt();
                listen(ip, port, s -> new NodeConnection(s, ip, port, BACKEND).run(), "node " + n.get("name").getAsString());
            }
            String urgency = InetAddress.getByName("test.nodes.example").getHostAddress();
            listen(urgency, 805, s -> new NodeConnection(s, urgency, 805, BACKEND).run(), "emergency domain test.nodes.example");
            listen("127.0.0.5", 80, StandIn::web, "TestWAN web host");
            startDns(hosts());
            started = true;
            System.getProperties().put(OWNER, STOP);
        } catch (IOException e) {
            stopAll();
            throw new IllegalStateException("stand-in servers did not start", e);
        }
    }

    public static synchronized void stopAll() {
        for (Closeable c : OPEN) {
            close(c);
        }
        OPEN.clear();
        for (Thread t : LOOPS) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        LOOPS.clear();
        started = false;
        System.getProperties().remove(OWNER, STOP);
    }

    public static Backend backend() {
        return BACKEND;
    }

    public static void main(String[] args) throws InterruptedException {
        startAll();
        log("running until killed");
        Thread.currentThread().join();
    }

    static void log(String msg) {
        System.out.println("[standin] " + msg);
    }

    static void close(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException ignored) {
        }
    }

    static Thread thread(Runnable r) {
        Thread t = new Thread(r, "standin");
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Keeps a connection so stopAll can close it; it is dropped again when handle returns. */
    private static void listen(String ip, int port, Consumer<Socket> handle, String what) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(ip, port));
        OPEN.add(ss);
        log(what + " on " + ip + ":" + port);
        LOOPS.add(thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    if (ss.isClosed()) {
                        close(s);
                        break;
                    }
                    OPEN.add(s);
                    thread(() -> {
                        try {
                            handle.accept(s);
                        } finally {
                            OPEN.remove(s);
                            close(s);
                        }
                    });
                } catch (IOException e) {
                    break;
                }
            }
        }));
    }

    /** GET /share?code=X counts a visit of that user's share link; anything else gets an empty page. */
    private static void web(Socket s) {
        try {
            s.setSoTimeout(2000);
            String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1)).readLine();
            boolean share = line != null && line.startsWith("GET /share?code=")
                    && BACKEND.shareVisit(line.substring(16).split(" ")[0]);
            OutputStream out = s.getOutputStream();
            out.write((share ? "HTTP/1.0 200 OK\r\n\r\nshared\n" : "HTTP/1.0 204 No Content\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            log("web " + s.getLocalAddress().getHostAddress() + " " + line);
        } catch (IOException ignored) {
        }
    }

    private static Map<String, byte[]> hosts() throws IOException {
        Map<String, byte[]> m = new HashMap<>();
        for (String line : Files.readAllLines(Path.of("stubs/servers/hosts"))) {
            String[] w = line.trim().split("\\s+");
            if (w.length > 1 && !w[0].startsWith("#")) {
                for (int i = 1; i < w.length; i++) {
                    m.put(w[i].toLowerCase(), InetAddress.getByName(w[0]).getAddress());
                }
            }
        }
        return m;
    }

    /** Answers A queries for names of the hosts file, NXDOMAIN for other names. */
    private static void startDns(Map<String, byte[]> hosts) throws IOException {
        DatagramSocket ds = new DatagramSocket(new InetSocketAddress("127.0.0.1", 15353));
        OPEN.add(ds);
        log("DNS on 127.0.0.1:15353");
        LOOPS.add(thread(() -> {
            byte[] buf = new byte[512];
            while (!ds.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    ds.receive(p);
                    ByteBuffer q = ByteBuffer.wrap(buf, 0, p.getLength());
                    q.position(12);
                    List<String> labels = new ArrayList<>();
                    for (int n = q.get() & 0xFF; n > 0; n = q.get() & 0xFF) {
                        byte[] l = new byte[n];
                        q.get(l);
                        labels.add(new String(l, StandardCharsets.US_ASCII));
                    }
                    String name = String.join(".", labels).toLowerCase();
                    int type = q.getShort() & 0xFFFF;
                    // The query class is read and then ignored, so a question in any class gets an
                    // answer of class IN; a standard DNS server answers in the class that was
                    // asked.
                    q.getShort();
                    byte[] ip = hosts.get(name);
                    boolean answer = ip != null && type == 1;
                    Wire.Out r = new Wire.Out();
                    r.write(buf, 0, 2);
                    // The RD bit is always set in the reply here, whereas standard DNS copies RD
                    // from the query into the response.
                    r.u8(0x81).u8(ip == null ? 0x83 : 0x80).u8(0).u8(1).u8(0).u8(answer ? 1 : 0).u32(0);
                    r.write(buf, 12, q.position() - 12);
                    if (answer) {
                        r.bytes(new byte[]{(byte) 0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4}).bytes(ip);
                    }
                    ds.send(new DatagramPacket(r.toByteArray(), r.size(), p.getSocketAddress()));
                    log("DNS " + name + " type " + type + " -> " + (answer ? InetAddress.getByAddress(ip).getHostAddress() : ip == null ? "NXDOMAIN" : "no A record"));
                } catch (Exception e) {
                    if (ds.isClosed()) {
                        break;
                    }
                    log("DNS bad query: " + e);
                }
            }
        }));
    }
}
