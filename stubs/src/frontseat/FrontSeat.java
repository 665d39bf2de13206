// Stand-in for the taxi driver's front-seat device: a TCP server exchanging one JSON object per line.
// JDK only, so it runs as a plain program: java -cp target/classes frontseat.FrontSeat [port] [file]
package frontseat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class FrontSeat {
    private final ServerSocket serverSocket;
    private final Object lock = new Object();
    private final List<String> received = new ArrayList<>();
    private Socket client;
    private volatile boolean stopped;

    private FrontSeat(int port) throws IOException {
        serverSocket = new ServerSocket(port);
        Thread acceptor = new Thread(this::acceptLoop, "frontseat-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static FrontSeat start(int port) throws IOException {
        return new FrontSeat(port);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    private void acceptLoop() {
        while (!stopped) {
            Socket s;
            try {
                s = serverSocket.accept();
            } catch (IOException e) {
                if (!stopped) System.out.println("[frontseat] accept failed: " + e.getMessage());
                return;
            }
            System.out.println("[frontseat] app connected from " + s.getRemoteSocketAddress());
            synchronized (lock) {
                closeQuietly(client); // a new connection replaces the older one
                client = s;
                lock.notifyAll();
            }
            Thread reader = new Thread(() -> readLoop(s), "frontseat-read");
            reader.setDaemon(true);
            reader.start();
        }
    }

    private void readLoop(Socket s) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                synchronized (received) {
                    received.add(line);
                }
                System.out.println("[frontseat] received: " + line);
            }
        } catch (IOException ignored) {
            // socket closed
        }
        synchronized (lock) {
            if (client == s) {
                client = null;
                System.out.println("[frontseat] app disconnected");
            }
        }
        closeQuietly(s);
    }

    /** Waits until an app is connected; true if one is. */
    public boolean awaitConnection(long millis) {
        long end = System.currentTimeMillis() + millis;
        synchronized (lock) {
            while (client == null && !stopped) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return false;
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return client != null;
        }
    }

    /** Sends one line to the connected app, waiting up to 10 s for a connection. */
    public void send(String jsonLine) {
        String line = jsonLine.replaceAll("[\r\n]+$", "");
        if (!awaitConnection(10_000)) throw new IllegalStateException("no app connected to the front seat");
        synchronized (lock) {
            try {
                OutputStream out = client.getOutputStream();
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                closeQuietly(client);
                client = null;
                throw new IllegalStateException("sending to the app failed: " + e.getMessage(), e);
            }
        }
        System.out.println("[frontseat] sent: " + line);
    }

    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Closes the current client socket (the app should reconnect). */
    public void dropConnection() {
        synchronized (lock) {
            closeQuietly(client);
            client = null;
        }
    }

    public void stop() {
        stopped = true;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
            // already closed
        }
        dropConnection();
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    private static void closeQuietly(Socket s) {
        if (s == null) return;
        try {
            s.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    /** Handles one script/stdin line: skips blanks and # comments, runs "sleep <ms>", sends the rest. */
    private void scriptLine(String raw) throws InterruptedException {
        String line = raw.trim();
        if (line.isEmpty() || line.startsWith("#")) return;
        if (line.matches("sleep\\s+\\d+")) {
            Thread.sleep(Long.parseLong(line.substring(5).trim()));
            return;
        }
        while (true) {
            while (!awaitConnection(60_000)) {
                System.out.println("[frontseat] waiting for the app to connect on port " + getPort());
            }
            try {
                send(line);
                return;
            } catch (IllegalStateException e) {
                System.out.println("[frontseat] " + e.getMessage() + "; waiting for a new connection");
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7300;
        FrontSeat fs = start(port);
        System.out.println("[frontseat] listening on port " + fs.getPort());
        if (args.length > 1) {
            for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
                fs.scriptLine(line);
            }
        }
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = stdin.readLine()) != null) {
            fs.scriptLine(line);
        }
        Thread.currentThread().join(); // stdin closed: keep serving until killed
    }
}
