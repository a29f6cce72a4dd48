/*
 * Stand-in for the game server's channel-status port, which this project does not have. Usage:
 *   java stubs/StatusServer.java 30003:1 30007:2 30011:3 30015:0
 * Each argument is a channel's port and state (0 closed, 1 free, 2 busy, 3 full). It listens on
 * 127.0.0.1 at the first port given and answers every status request (the byte 0xCE) with 0xD2,
 * the number of entries as 4 little-endian bytes, then each entry's port (2 bytes, little-endian)
 * and state byte.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class StatusServer {
    public static void main(String[] args) throws Exception {
        byte[] reply = new byte[5 + 3 * args.length];
        reply[0] = (byte) 0xD2;
        for (int i = 0; i < 4; i++) reply[1 + i] = (byte) (args.length >> (8 * i));
        int firstPort = 0;
        for (int k = 0; k < args.length; k++) {
            String[] ps = args[k].split(":");
            int port = Integer.parseInt(ps[0]);
            if (k == 0) firstPort = port;
            reply[5 + 3 * k] = (byte) port;
            reply[6 + 3 * k] = (byte) (port >> 8);
            reply[7 + 3 * k] = (byte) Integer.parseInt(ps[1]);
        }
        try (ServerSocket server = new ServerSocket(firstPort, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("status server on 127.0.0.1:" + firstPort);
            while (true) {
                Socket s = server.accept();
                new Thread(() -> answer(s, reply)).start();
            }
        }
    }

    private static void answer(Socket s, byte[] reply) {
        try (s; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            for (int b; (b = in.read()) >= 0; ) {
                if (b == 0xCE) { out.write(reply); out.flush(); }
            }
        } catch (Exception ignored) {
            // The client went away.
        }
    }
}
