/*
 * Stand-in for the app's servers (www.service.example: sign-up; www.gps-service.example: token
 * check, points table, upload log), which cannot be had here. Written from the app's callers
 * (FragmentGetNumber, FragmentCheckCode, DownloadFile, UploadFile), listening on 127.0.0.1 only:
 * the JVM's proxy setting (http.proxyHost=127.0.0.1, http.proxyPort=its port) sends the app's
 * URLs here, so it reads the absolute URL of each request line. An https URL comes as a CONNECT
 * tunnel (https.proxyHost/https.proxyPort), answered with TLS under the certificate that
 * tools/android-prep.sh makes into target/stub-tls.p12, the keystore that the tests' JVM trusts.
 * Sign-up is a plain stand-in of a sign-in service: the authorization code is printed where an
 * SMS would carry it.
 */
package server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class StubServer {

    /** The points table it serves, one point a line: lat lon (degrees x 1e7) azimuth limit. */
    public static final String TABLE = "stubs/server/pontos.txt";

    /** What log.php received, one line a record: ns, dh, nsi and the obs3 hex. */
    public final List<String> uploads = Collections.synchronizedList(new ArrayList<>());

    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final ServerSocket socket;
    private final SSLContext tls = SSLContext.getInstance("TLS");

    public StubServer(int port) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.trustStore")))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        tls.init(kmf.getKeyManagers(), null, null);
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::serve, "stub-server");
        t.setDaemon(true);
        t.start();
    }

    public void stop() throws IOException {
        socket.close();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                Thread t = new Thread(() -> handle(s), "stub-server-request");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(Socket s) {
        try (Socket c = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
            String line = in.readLine();
            if (line == null) {
                return;
            }
            for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {
                // headers are not needed
            }
            OutputStream out = c.getOutputStream();
            String[] request = line.split(" ");
            if (request[0].equals("CONNECT")) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
                SSLSocket tunnel = (SSLSocket) tls.getSocketFactory().createSocket(c, null, c.getPort(), true);
                tunnel.setUseClientMode(false);
                handle(tunnel);
                return;
            }
            byte[] body;
            String status = "200 OK";
            try {
                // method, target and version: a raw space in the target is a malformed request
                if (request.length != 3) {
                    status = "400 Bad Request";
                    body = "malformed request line\n".getBytes(StandardCharsets.UTF_8);
                } else {
                    body = answer(request[1], c instanceof SSLSocket);
                }
            } catch (IllegalArgumentException e) {
                status = "404 Not Found";
                body = e.getMessage().getBytes(StandardCharsets.UTF_8);
            }
            out.write(("HTTP/1.1 " + status + "\r\n"
                    + "Content-Type: text/html; charset=utf-8\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(body);
            out.flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    private byte[] answer(String target, boolean secure) throws IOException {
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> p = query(q < 0 ? "" : target.substring(q + 1));
        String json;
        if (!secure && path.matches(".*/pg_(GetNumSerie|GetToken|ValidaToken)/")) {
            // the pages of codes and tokens are served over https alone
            throw new IllegalArgumentException("no such page over http: " + path);
        }
        if (path.endsWith("/pg_GetNumSerie/")) {
            json = getNumSerie(p.get("pais"), p.get("ddd"), p.get("celular"));
        } else if (path.endsWith("/pg_GetToken/")) {
            String serial = p.get("nserie");
            if (serial == null || !codes.containsKey(serial)) {
                // a plain error text, as a PHP page gives it
                return "Numero de serie desconhecido\n".getBytes(StandardCharsets.UTF_8);
            }
            boolean ok = codes.get(serial).equals(p.get("autoriza"));
            json = ok ? "{\"STATUS\":\"OK\",\"TOKEN\":\"" + token(serial) + "\"}" : "{\"STATUS\":\"CODIGO INVALIDO\"}";
        } else if (path.endsWith("/pg_ValidaToken/")) {
            json = "{\"STATUS\":\"" + (issued(p.get("nserie"), p.get("token")) ? "OK" : "TOKEN INVALIDO") + "\"}";
        } else if (path.endsWith("/GetD3http.php")) {
            json = codes.containsKey(String.valueOf(p.get("NSE")))
                    ? "{\"erro\":\"\",\"filename\":\"pontos\",\"url\":\"http://www.gps-service.example/Remoto/tabelas/\"}"
                    : "{\"erro\":\"Numero de serie desconhecido\"}";
        } else if (path.endsWith("/Remoto/tabelas/pontos.txt")) {
            return Files.readAllBytes(Paths.get(TABLE));
        } else if (path.endsWith("/log.php")) {
            String record = "ns=" + p.get("ns") + " dh=" + p.get("dh") + " nsi=" + p.get("nsi") + " obs3=" + p.get("obs3");
            uploads.add(record);
            System.out.println("log.php: " + record);
            json = "OK";
        } else {
            throw new IllegalArgumentException("no such page: " + path);
        }
        return (json + "\n").getBytes(StandardCharsets.UTF_8);
    }

    private String getNumSerie(String cc, String ddd, String number) {
        if (cc == null || ddd == null || number == null || !cc.matches("\\d{1,3}") || !ddd.matches("[1-9]\\d")
                || !number.matches("9\\d{8}")) {
            return "{\"STATUS\":\"ERRO Número de celular inválido\"}";
        }
        String serial = cc + ddd + number;
        String code = String.valueOf(10000 + Math.floorMod(hash("code" + serial).hashCode(), 90000));
        codes.put(serial, code);
        System.out.println("SMS to +" + cc + " " + ddd + " " + number + ": JalviMex code " + code);
        return "{\"STATUS\":\"OK\",\"NUNSERIE\":\"" + serial + "\",\"AUTORIZACAO\":\"" + code + "\"}";
    }

    private boolean issued(String serial, String token) {
        return serial != null && codes.containsKey(serial) && token(serial).equals(token);
    }

    private static String token(String serial) {
        return hash("token" + serial).substring(0, 32);
    }

    private static String hash(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                b.append(String.format("%02x", x));
            }
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String q) {
        Map<String, String> m = new HashMap<>();
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1).replace("+", "%2B"), StandardCharsets.UTF_8));
            }
        }
        return m;
    }
}
