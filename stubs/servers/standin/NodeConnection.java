// Stands in for one client connection to a product node server: head frame first, then cmd 4/6 backend
// requests, cmd 5 node info, cmd 10/22/30 node login / logout / SS tunnel open
// and cmd 3 relay to the tunnel target.
package standin;

import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

final class NodeConnection {
    private final Socket s;
    private final String ip;
    private final int port;
    private final Backend backend;
    private OutputStream out;
    private Socket target;
    private int userId;

    NodeConnection(Socket s, String ip, int port, Backend backend) {
        this.s = s;
        this.ip = ip;
        this.port = port;
        this.backend = backend;
    }

    void run() {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            out = s.getOutputStream();
            byte[] f = Wire.read(in);
            if (f == null || f[0] != 0) {
                StandIn.log(ip + ": stream without head frame, closed");
                return;
            }
            Wire.In h = new Wire.In(f);
            String head = "lang=" + h.str() + " channel=" + h.str() + " ip=" + h.str() + " device=" + h.str() + " version=" + h.str();
            userId = h.u32();
            StandIn.log(ip + ": client " + head + " user_id=" + userId + " sign=" + h.str());
            while ((f = Wire.read(in)) != null) {
                int cmd = f[0] & 0xFF;
                Wire.In p = new Wire.In(f);
                if (cmd == 3) {
                    if (target != null) {
                        target.getOutputStream().write(f, 1, f.length - 1);
                    }
                } else if (cmd == 4 || cmd == 6) {
                    db(cmd, p);
                } else if (cmd == 5) {
                    nodeInfo(p);
                } else if (cmd == 10 || cmd == 22 || cmd == 30) {
                    if (!node(cmd, p)) {
                        return;
                    }
                } else {
                    StandIn.log(ip + ": unknown frame cmd " + cmd);
                }
            }
        } catch (IOException | RuntimeException e) {
            StandIn.log(ip + ": connection ended: " + e);
        } finally {
            StandIn.close(target);
        }
    }

    /** u32 0 | u8 1 | str cmd | [cmd 6: u32 flag | u32 len | stream] | {str key, str value}* to the end. */
    private void db(int frameCmd, Wire.In p) throws IOException {
        p.u32();
        p.u8();
        String cmd = p.str();
        if (frameCmd == 6) {
            p.u32();
            p.bytes(p.u32());
        }
        Map<String, String> params = new LinkedHashMap<>();
        while (p.more()) {
            params.put(p.str(), p.str());
        }
        Backend.Reply r = backend.handle(cmd, params);
        if (r == null) {
            StandIn.log(ip + ": " + cmd + " dropped (not answered) " + params.get("context"));
            return;
        }
        StandIn.log(ip + ": " + cmd + " " + params + " -> " + (r.json().toString().length() > 300 ? r.json().get("ret") + " (" + r.json().toString().length() + " bytes)" : r.json()));
        Wire.Out o = new Wire.Out().u32(userId).str(cmd).u8(1).str("json").str(r.json().toString());
        if (frameCmd == 6) {
            byte[] st = r.stream() == null ? new byte[0] : r.stream();
            String type = params.getOrDefault("type", "0");
            o.u32(type.matches("\\d+") ? Integer.parseInt(type) : 0).u32(st.length).bytes(st);
        }
        Wire.write(out, frameCmd, o.toByteArray());
    }

    /** u32 0 | u8 1 | u8 speedType → u8 speedType | u32 dbStatus | u32 len | data | u64 ms | u32 up | u32 down | u32 mem | u32 cpu | u32 s. */
    private void nodeInfo(Wire.In p) throws IOException {
        try {
            Thread.sleep(backend.nodeInfoDelay());
        } catch (InterruptedException e) {
            return;
        }
        p.u32();
        p.u8();
        int speedType = p.u8();
        Runtime rt = Runtime.getRuntime();
        int mem = (int) (100 * (rt.totalMemory() - rt.freeMemory()) / rt.maxMemory());
        int cpu = (int) Math.min(100, Math.max(0, 100 * ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage()
                / rt.availableProcessors()));
        int bw = backend.bandwidth(ip);
        long now = System.currentTimeMillis();
        Wire.write(out, 5, new Wire.Out().u8(speedType).u32(1).u32(0).u64(now).u32(bw).u32(bw).u32(mem).u32(cpu)
                .u32((int) (now / 1000)).toByteArray());
        StandIn.log(ip + ": node info (speed type " + speedType + ", db 1, mem " + mem + "%, cpu " + cpu + "%)");
    }

    /**
     * Login types (VpnPacket.LoginType): normal 0x01/0x10/0x20, tunnel open 0x02/0x11/0x21, logout 0x03/0x12/0x22.
     * Returns false to close the connection.
     */
    private boolean node(int cmd, Wire.In p) throws IOException {
        int type = p.u8();
        int kind = type < 0x10 ? type - 1 : type & 0x0F;
        if (kind == 0) {
            String[] v = new String[6];
            int n = 0;
            while (p.more()) {
                v[n++] = p.str();
            }
            String user = v[0], pass = v[1], nodeId = v[n - 1];
            Backend.Session ses = backend.nodeLogin(user, pass, ip);
            StandIn.log(ip + ": node login cmd " + cmd + " user " + user + " node " + nodeId + " -> " + (ses == null ? "refused" : "session " + ses.id()));
            sessionReply(cmd, ses);
            return true;
        }
        String session = p.str();
        if (kind == 2) {
            boolean ended = backend.logout(session);
            StandIn.log(ip + ": node logout " + session + (ended ? " ended" : " unknown"));
            Wire.write(out, cmd, new byte[]{(byte) (ended ? 0 : 1)});
            return true;
        }
        Backend.Session ses = backend.session(session);
        int tport = p.u16();
        p.u8();
        String domain = p.str();
        String why = ses == null ? "unknown session" : null;
        if (why == null) {
            try {
                target = new Socket();
                target.connect(new InetSocketAddress(domain, tport), 5000);
            } catch (IOException e) {
                why = "target unreachable: " + e.getMessage();
            }
        }
        StandIn.log(ip + ": tunnel open cmd " + cmd + " to " + domain + ":" + tport + " -> " + (why == null ? "ok" : why));
        Wire.write(out, cmd, new byte[]{(byte) (why == null ? 0 : 1)});
        if (why != null) {
            return false;
        }
        InputStream tin = target.getInputStream();
        StandIn.thread(() -> {
            byte[] buf = new byte[16384];
            try {
                for (int n; (n = tin.read(buf)) > 0; ) {
                    Wire.write(out, 3, Arrays.copyOf(buf, n));
                }
            } catch (IOException ignored) {
            }
            StandIn.close(s);
        });
        return true;
    }

    /** u8 res | str config | str session. */
    private void sessionReply(int cmd, Backend.Session ses) throws IOException {
        if (ses == null) {
            Wire.write(out, cmd, new byte[]{1});
            return;
        }
        Wire.write(out, cmd, new Wire.Out().u8(0).str("ss://" + ip + "," + port + "," + ses.id()).str(ses.id()).toByteArray());
    }
}
