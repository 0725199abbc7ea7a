/*
 * Manages one TCP connection. connect bumps a generation counter, tears down the old socket and
 * starts a background SocketConnectTask with that token, while disconnect closes and clears the
 * streams and the codec buffers. sendEncoded turns a Base64 payload into tab-separated decoded
 * segments and writes them as one newline-terminated packet, keeping incomplete bytes in the
 * codec's buffer between calls. tuneSocket applies keepalive options to a socket.
 */
package app.game;

import android.system.OsConstants;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** TCP 连接、断开与发送。 */
public final class SocketClient {

    public final TextCodec codec = new TextCodec();
    public Socket socket;
    public OutputStream output;
    /**
     * Set true by connect and cleared by disconnect.
     */
    public final AtomicBoolean connecting = new AtomicBoolean(false);
    public final AtomicInteger generation = new AtomicInteger(0);

    public static void tuneSocket(Socket s) {
        try {
            s.setKeepAlive(true);
            // Reaches the socket's internal implementation by reflection and walks its class chain
            // until a field named fd holding a FileDescriptor is found, so that TCP-level
            // keepalive options can be set on it.
            Field implField = Socket.class.getDeclaredField("impl");
            implField.setAccessible(true);
            Object socketImpl = implField.get(s);
            Class<?> c = socketImpl.getClass();
            FileDescriptor fd = null;
            while ((c != null) && (fd == null)) {
                try {
                    Field fdField = c.getDeclaredField("fd");
                    fdField.setAccessible(true);
                    Object raw = fdField.get(socketImpl);
                    if (raw instanceof FileDescriptor) {
                        fd = (FileDescriptor) raw;
                    }
                } catch (NoSuchFieldException ignored) {
                }
                c = c.getSuperclass();
            }
            if (fd != null) {
                int level = OsConstants.IPPROTO_TCP;
                AudioHelper.setTcpKeepIdle(fd, level);
                AudioHelper.setTcpKeepInterval(fd, level);
                AudioHelper.setTcpKeepCount(fd, level);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Closes the output before the socket; each close failure is ignored, so both fields and both
     * codec buffers are cleared in every case.
     */
    public synchronized void disconnect() {
        connecting.set(false);
        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException ignored) {
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
        output = null;
        socket = null;
        codec.encodedBuffer.size = 0; codec.decodeBuffer.size = 0;
    }

    public void connect(String host, int port, SettingsStore callback) {
        // 先递增代号使旧连接任务失效，再关闭旧 socket
        final int token = generation.incrementAndGet();
        disconnect();
        codec.encodedBuffer.size = 0; codec.decodeBuffer.size = 0;
        connecting.set(true);
        new Thread(new SocketConnectTask(this, host, port, token, callback), "ccjh-connect")
                .start();
    }

    public void sendEncoded(String encodedLine) {
        // Without an open stream the input is dropped and never added to the pending buffer.
        if (output == null) {
            return;
        }
        /*
         * Base64 解码后追加到缓冲区，按 '\t' 切出完整段，逐段解码并以 '\t' 分隔，
         * 最后补一个 '\n'，整包一次 write+flush；不完整的尾段留在缓冲区。
         */
        byte[] raw;
        if (encodedLine != null && encodedLine.length() != 0) {
            raw = Base64.decode(encodedLine, Base64.DEFAULT);
        } else {
            raw = new byte[0];
        }
        BoundedBuffer pending = codec.encodedBuffer;
        pending.append(raw);
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        // Example: if pending holds a, b, tab, c, the first pass decodes "ab", writes it and a
        // tab, and shifts c to the front with size 1; the next pass finds no tab and stops.
        while (true) {
            int seg = -1;
            int i = 0;
            for (; i < pending.size; i++) {
                if (pending.data[i] == '\t') {
                    seg = i;
                    break;
                }
            }
            if (seg < 0) {
                break;
            }
            byte[] segment = seg <= 0 ? new byte[0] : new byte[seg];
            if (seg > 0) {
                System.arraycopy(pending.data, 0, segment, 0, seg);
            }
            byte[] plain = TextCodec.xorDecode(segment);
            try {
                bao.write(plain);
                bao.write('\t');
            } catch (Exception ignored) {
            }
            if (seg + 1 > 0) {
                int n = seg + 1;
                int size = pending.size;
                if (n >= size) {
                    pending.size = 0;
                } else {
                    System.arraycopy(pending.data, n, pending.data, 0, size - n);
                    pending.size -= n;
                }
            }
        }

        // The newline is written even when no full segment was found, so an empty or partial call
        // sends a lone newline.
        bao.write('\n');
        byte[] outBytes = bao.toByteArray();
        try {
            output.write(outBytes);
            output.flush();
        } catch (IOException ignored) {
        }
    }
}
