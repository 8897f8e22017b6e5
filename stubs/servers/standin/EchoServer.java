// Stands in for a remote site reached through the VPN tunnel: a loopback TCP echo target.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class EchoServer {
    /** Starts a new echo listener on 127.0.0.1 and returns its port. */
    public static int start() {
        try {
            ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            StandIn.thread(() -> {
                while (true) {
                    try {
                        Socket s = ss.accept();
                        StandIn.thread(() -> {
                            try (s) {
                                InputStream in = s.getInputStream();
                                OutputStream out = s.getOutputStream();
                                byte[] buf = new byte[8192];
                                for (int n; (n = in.read(buf)) > 0; ) {
                                    out.write(buf, 0, n);
                                }
                            } catch (IOException ignored) {
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            StandIn.log("echo on 127.0.0.1:" + ss.getLocalPort());
            return ss.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
