// Stand-in for the server: one WebSocket connection (RFC 6455 frames) of the stand-in server.
package standin.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** A server-side WebSocket: reads text messages (unmasking, joining fragments, answering ping and close) and writes text frames. */
class Conn {

    final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    /** The authenticated user (JSON API), or the user bound by REGISTER (SIP). */
    volatile String userid;
    /** The device id: the device login, or the termid given with loadObjects. */
    volatile String termid;
    volatile String devinfo;
    String host;

    Conn(Socket socket, InputStream in, OutputStream out, String userid) {
        this.socket = socket;
        this.in = in;
        this.out = out;
        this.userid = userid;
    }

    /** The next text message, or null when the connection closed. */
    String read() throws IOException {
        byte[] msg = new byte[0];
        while (true) {
            int b0 = in.read();
            int b1 = in.read();
            if (b0 < 0 || b1 < 0) {
                return null;
            }
            long len = b1 & 0x7f;
            if (len == 126) {
                len = ((in.read() & 0xff) << 8) | (in.read() & 0xff);
            }
            else if (len == 127) {
                len = 0;
                for (int i = 0; i < 8; i++) {
                    len = (len << 8) | (in.read() & 0xff);
                }
            }
            byte[] mask = (b1 & 0x80) != 0 ? StandinServer.readFully(in, 4) : null;
            byte[] data = StandinServer.readFully(in, (int) len);
            if (mask != null) {
                for (int i = 0; i < data.length; i++) {
                    data[i] ^= mask[i & 3];
                }
            }
            int op = b0 & 0x0f;
            if (op == 8) {
                send(8, data);
                return null;
            }
            if (op == 9) {
                send(10, data);
            }
            else if (op < 3) {
                byte[] joined = new byte[msg.length + data.length];
                System.arraycopy(msg, 0, joined, 0, msg.length);
                System.arraycopy(data, 0, joined, msg.length, data.length);
                msg = joined;
                if ((b0 & 0x80) != 0) {
                    return new String(msg, StandardCharsets.UTF_8);
                }
            }
        }
    }

    void send(String text) {
        try {
            send(1, text.getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e) {
            close();
        }
    }

    private synchronized void send(int op, byte[] data) throws IOException {
        int n = data.length;
        byte[] head = n < 126 ? new byte[] {(byte) (0x80 | op), (byte) n}
                : n < 65536 ? new byte[] {(byte) (0x80 | op), 126, (byte) (n >> 8), (byte) n}
                : new byte[] {(byte) (0x80 | op), 127, 0, 0, 0, 0, (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n};
        out.write(head);
        out.write(data);
        out.flush();
    }

    void close() {
        try {
            socket.close();
        }
        catch (IOException e) {
        }
    }
}
