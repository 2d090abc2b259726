// Stand-in for the recognition service (no such server can be had here): its own small JDK
// program, HTTPS on 127.0.0.1:443 with the build's self-signed certificate for the service's host.
// An upload is worked on in the background; a poll answers AGAIN until that work is done, then
// NO_MONEY without a subscription, ERRNONE when nothing differs from the background, else OK with
// the box of what differs, in the uploaded pixels. The second argument sets how many milliseconds
// working on each picture takes.
package com.pelroria.fds.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RecognitionServer {

    static final String PATH = "/api/fds/v4/app/";
    static final char[] PASSWORD = "changeit".toCharArray();
    /** A pixel belongs to the object when one channel differs from the background by more. */
    static final int THRESHOLD = 60;

    private final Map<String, String> results = new ConcurrentHashMap<String, String>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final AtomicInteger lastId = new AtomicInteger();
    private static long workMillis;

    public static void main(String[] args) throws Exception {
        workMillis = Long.parseLong(args[1]);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        final RecognitionServer service = new RecognitionServer();
        server.createContext(PATH, exchange -> service.handle(exchange));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        // a first picture warms the decoder up, so that the first poll waits no longer than later ones
        ByteArrayOutputStream warmUp = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", warmUp);
        recognise(warmUp.toByteArray(), "warm-up", "0", false);
        System.out.println("ready");
    }

    /** Starts the server in its own process and waits until it listens. */
    public static Process startProcess(File hostDir, long workMillis) throws IOException {
        File classes = new File(hostDir.getParentFile(), "test-classes");
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes.getPath(),
                RecognitionServer.class.getName(), new File(hostDir, "server.p12").getPath(), Long.toString(workMillis))
                .redirectErrorStream(true).start();
        int c;
        StringBuilder out = new StringBuilder();
        InputStream in = process.getInputStream();
        while ((c = in.read()) != -1 && out.indexOf("ready") < 0) {
            out.append((char) c);
        }
        if (out.indexOf("ready") < 0) {
            throw new IOException("recognition server did not start: " + out);
        }
        return process;
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            reply(exchange, 401, "{\"code\":\"UNAUTHORIZED\"}");
        } else if (exchange.getRequestMethod().equals("POST") && path.equals(PATH)) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            final byte[] jpeg = Base64.getMimeDecoder().decode(new String(body, StandardCharsets.US_ASCII));
            final String sub = header(exchange, "X-Sub", "");
            final String angle = header(exchange, "X-Angle", "0");
            final boolean russian = header(exchange, "X-Language", "EN").equals("RU");
            final String id = Integer.toString(lastId.incrementAndGet());
            results.put(id, "{\"code\":\"AGAIN\"}");
            worker.submit(() -> {
                Thread.sleep(workMillis);
                return results.put(id, recognise(jpeg, sub, angle, russian));
            });
            reply(exchange, 200, "{\"id\":\"" + id + "\"}");
        } else if (exchange.getRequestMethod().equals("GET") && results.containsKey(path.substring(PATH.length()))) {
            reply(exchange, 200, results.get(path.substring(PATH.length())));
        } else {
            reply(exchange, 404, "{\"code\":\"NOT_FOUND\"}");
        }
    }

    static String header(HttpExchange exchange, String name, String fallback) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? fallback : value;
    }

    static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String recognise(byte[] jpeg, String sub, String angle, boolean russian) {
        if (sub.isEmpty()) {
            String text = russian ? "Нет подписки: выберите тариф." : "No subscription: choose a tariff.";
            return answer("NO_MONEY", text, "");
        }
        BufferedImage image = null;
        try {
            image = ImageIO.read(new ByteArrayInputStream(jpeg));
        } catch (IOException ex) {
            // an unreadable picture holds nothing to find
        }
        int x1 = Integer.MAX_VALUE, y1 = Integer.MAX_VALUE, x2 = -1, y2 = -1;
        if (image != null) {
            int background = image.getRGB(0, 0);
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    if (differs(image.getRGB(x, y), background)) {
                        x1 = Math.min(x1, x);
                        y1 = Math.min(y1, y);
                        x2 = Math.max(x2, x);
                        y2 = Math.max(y2, y);
                    }
                }
            }
        }
        if (x2 < 0) {
            return answer("ERRNONE", russian ? "Ничего не найдено." : "Nothing found.", "");
        }
        String text = russian
                ? String.format("Найден объект: (%d, %d) - (%d, %d), %d x %d пикселей, поворот %s°.", x1, y1, x2, y2, x2 - x1 + 1, y2 - y1 + 1, angle)
                : String.format("Object found: (%d, %d) - (%d, %d), %d x %d px, rotation %s°.", x1, y1, x2, y2, x2 - x1 + 1, y2 - y1 + 1, angle);
        return answer("OK", text, String.format(",\"x1\":%d,\"y1\":%d,\"x2\":%d,\"y2\":%d", x1, y1, x2, y2));
    }

    static boolean differs(int rgb, int background) {
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs(((rgb >> shift) & 0xff) - ((background >> shift) & 0xff)) > THRESHOLD) {
                return true;
            }
        }
        return false;
    }

    static String answer(String code, String text, String extra) {
        return "{\"code\":\"" + code + "\",\"html\":\"<p>" + text + "</p>\",\"text\":\"" + text + "\"" + extra + "}";
    }
}
