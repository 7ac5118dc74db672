/*
 * Stand-in for a network (Ethernet) printer: a TCP server on 127.0.0.1 that keeps what it
 * receives and answers each request it was told about with its reply. Closing it switches the
 * printer off, which drops its open links too.
 */
package host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NetworkPrinter implements AutoCloseable {
    private final ServerSocket server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final Map<String, byte[]> replies = new ConcurrentHashMap<>();
    private final List<Socket> links = new CopyOnWriteArrayList<>();

    public NetworkPrinter() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::accept, "network-printer");
        accept.setDaemon(true);
        accept.start();
    }

    public String address() {
        return "127.0.0.1," + server.getLocalPort();
    }

    /** When what the printer received ends with request, it answers reply. */
    public void respond(byte[] request, byte[] reply) {
        replies.put(new String(request, StandardCharsets.ISO_8859_1), reply);
    }

    public synchronized byte[] received() {
        return received.toByteArray();
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = server.accept();
                links.add(socket);
                Thread serve = new Thread(() -> serve(socket), "network-printer-connection");
                serve.setDaemon(true);
                serve.start();
            }
        } catch (IOException closed) {
            // The printer was switched off.
        }
    }

    private void serve(Socket socket) {
        byte[] buffer = new byte[4096];
        try (Socket open = socket; InputStream in = open.getInputStream()) {
            int read;
            while ((read = in.read(buffer)) >= 0) {
                byte[] all;
                synchronized (this) {
                    received.write(buffer, 0, read);
                    all = received.toByteArray();
                }
                String text = new String(all, StandardCharsets.ISO_8859_1);
                for (Map.Entry<String, byte[]> reply : replies.entrySet()) {
                    if (text.endsWith(reply.getKey())) {
                        open.getOutputStream().write(reply.getValue());
                        open.getOutputStream().flush();
                    }
                }
            }
        } catch (IOException closed) {
            // The app closed the connection.
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket link : links) link.close();
    }
}
