/*
 * Stand-in for the game's message server, which is not rebuilt: a plain TCP server on 127.0.0.1
 * that reads a client's login line "log <token>" and then sends that client the lines it is given,
 * each ended with a newline. Run it alone with
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.MessageServer -Dexec.arguments=9090
 * and type the lines to send; or in the same process through the constructor, as the tests do.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MessageServer {
    private final ServerSocket server;
    private final BlockingQueue<String> logins = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> outgoing = new LinkedBlockingQueue<>();

    public MessageServer(int port) throws IOException {
        server = new ServerSocket(port, 4, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::serve, "message-server");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Queues a line for the logged-in client. */
    public void send(String line) {
        outgoing.add(line);
    }

    /** The next login line a client sent (with its line end), or null after the timeout. */
    public String awaitLogin(long ms) throws InterruptedException {
        return logins.poll(ms, TimeUnit.MILLISECONDS);
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder login = new StringBuilder();
                int c;
                while ((c = in.read()) != -1) {
                    login.append((char) c);
                    if (c == '\n') break;
                }
                if (!login.toString().startsWith("log ")) continue;
                logins.add(login.toString());
                OutputStream out = client.getOutputStream();
                while (!client.isClosed()) {
                    String line = outgoing.poll(200, TimeUnit.MILLISECONDS);
                    if (line != null) {
                        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the client left or the server stopped: wait for the next client
            }
        }
    }

    public static void main(String[] args) throws IOException {
        MessageServer server = new MessageServer(args.length > 0 ? Integer.parseInt(args[0]) : 9090);
        System.out.println("message server stand-in on 127.0.0.1:" + server.port());
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = stdin.readLine()) != null; ) {
            server.send(line);
        }
    }
}
