/*
 * Stand-in for a cluster's web manager, a server of the cluster product that can't be had here.
 * It serves one cluster, described in a properties file that is re-read on each request:
 *
 *   name=cluster1              status=0           comment=first cluster
 *   manager.ip=127.0.0.1       manager.port=29003 (the web manager's address; manager.ip may be blank)
 *   server.version=1.0         (leave out for a web manager without realtime notifications)
 *   clusterpro.status=0        (1: the cluster is down)
 *   servers=srv1,srv2
 *   server.srv1.status=0       server.srv1.platform=Linux   server.srv1.product=Cluster
 *   server.srv1.version=1.0    server.srv1.ips=127.0.0.2|127.0.0.3
 *
 * It answers GetClusterProperty, GetClusterproInfo, GetCLMPollingStatus and UDPResponse with
 * "Name=Value" lines. Its polling status changes whenever the file changes; with a server.version
 * it then sends a notification (ClusterName, MsgType, ResponseCode) from its own address to each
 * client that gave a ClientPort.
 *
 * Usage: java stubs.WebManager <address> <port> <cluster file> [https <keystore>]
 *        java stubs.WebManager keystore <keystore>
 * With https, the keystore (PKCS12, password "changeit") is made with keytool when it is missing;
 * the second form only makes it. Clients trust it with -Djavax.net.ssl.trustStore=<keystore>
 * -Djavax.net.ssl.trustStorePassword=changeit.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebManager {
    private final InetAddress address;
    private final Path clusterFile;
    private String lastContent = "";
    private int pollingStatus = 0;
    private int responseCode = 0;
    private final Set<InetSocketAddress> clients = ConcurrentHashMap.newKeySet();
    private final DatagramSocket udp;

    WebManager(InetAddress address, Path clusterFile) throws IOException {
        this.address = address;
        this.clusterFile = clusterFile;
        this.udp = new DatagramSocket(0, address);
    }

    public static void main(String[] args) throws Exception {
        if (args[0].equals("keystore")) {
            sslContext(Path.of(args[1]), InetAddress.getLoopbackAddress());
            return;
        }
        InetAddress address = InetAddress.getByName(args[0]);
        InetSocketAddress bind = new InetSocketAddress(address, Integer.parseInt(args[1]));
        WebManager manager = new WebManager(address, Path.of(args[2]));
        manager.read();
        HttpServer server;
        if (args.length > 4 && args[3].equals("https")) {
            HttpsServer https = HttpsServer.create(bind, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext(Path.of(args[4]), address)));
            server = https;
        } else {
            server = HttpServer.create(bind, 0);
        }
        server.createContext("/", manager::handle);
        server.start();
        while (true) {
            Thread.sleep(300);
            manager.read();
        }
    }

    private static SSLContext sslContext(Path keystore, InetAddress address) throws Exception {
        char[] password = "changeit".toCharArray();
        if (!Files.exists(keystore)) {
            String ips = "ip:127.0.0.1,ip:127.0.0.2,ip:127.0.0.3,ip:127.0.0.4,ip:127.0.0.5,ip:::1,ip:"
                    + address.getHostAddress();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "webmanager", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost," + ips, "-storetype", "PKCS12",
                    "-keystore", keystore.toString(), "-storepass", "changeit").inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore.toFile())) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** Reads the cluster file; when it changed, the polling status changes and clients are told. */
    synchronized Properties read() throws IOException {
        String content = Files.readString(clusterFile);
        Properties cluster = new Properties();
        try (Reader in = new java.io.StringReader(content)) {
            cluster.load(in);
        }
        if (!content.equals(lastContent)) {
            boolean first = lastContent.isEmpty();
            lastContent = content;
            pollingStatus++;
            if (!first && cluster.getProperty("server.version") != null) {
                notifyClients(cluster);
            }
        }
        return cluster;
    }

    private void notifyClients(Properties cluster) throws IOException {
        responseCode++;
        byte[] message = ("ClusterName=" + cluster.getProperty("name") + "\nMsgType=1\nResponseCode=" + responseCode
                + "\n").getBytes(StandardCharsets.UTF_8);
        for (InetSocketAddress client : clients) {
            udp.send(new DatagramPacket(message, message.length, client));
        }
    }

    private static Map<String, String> parameters(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if ("POST".equals(exchange.getRequestMethod())) {
            query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String command = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> params = parameters(exchange);
        Properties cluster = read();
        if (params.containsKey("ClientPort")) {
            clients.add(new InetSocketAddress(exchange.getRemoteAddress().getAddress(),
                    Integer.parseInt(params.get("ClientPort"))));
        }
        StringBuilder body = new StringBuilder();
        int status = 200;
        switch (command) {
            case "GetClusterProperty":
                property(cluster, body);
                break;
            case "UDPResponse":
                if (String.valueOf(responseCode).equals(params.get("ResponseCode"))) {
                    property(cluster, body);
                } else {
                    body.append("ErrorCode=3\n");
                }
                break;
            case "GetClusterproInfo":
                body.append("ErrorCode=0\nDescription=").append(cluster.getProperty("comment", "")).append('\n');
                break;
            case "GetCLMPollingStatus":
                body.append("ErrorCode=0\nClusterProStatus=").append(cluster.getProperty("clusterpro.status", "0"))
                    .append("\nCLMPollingStatus=").append(pollingStatus).append('\n');
                break;
            default:
                status = 404;
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    private void property(Properties c, StringBuilder body) {
        String[] servers = c.getProperty("servers", "").isBlank() ? new String[0] : c.getProperty("servers").split(",");
        body.append("ErrorCode=0\n");
        if (c.getProperty("server.version") != null) {
            body.append("ServerVersion=").append(c.getProperty("server.version")).append('\n');
        }
        body.append("CLMPollingStatus=").append(pollingStatus).append('\n');
        body.append("ClusterList=").append(c.getProperty("name")).append(',').append(c.getProperty("status", "0"))
            .append(',').append(c.getProperty("manager.ip", "")).append(',').append(c.getProperty("manager.port"))
            .append(',').append(servers.length).append(',').append(c.getProperty("comment", "")).append('\n');
        for (String s : servers) {
            String p = "server." + s.trim() + ".";
            body.append("ServerList=").append(s.trim()).append(',').append(c.getProperty(p + "status", "0")).append(',')
                .append(c.getProperty(p + "platform", "")).append(',').append(c.getProperty(p + "product", ""))
                .append(',').append(c.getProperty(p + "version", "")).append(',').append(c.getProperty(p + "ips", ""))
                .append(',').append(c.getProperty("manager.port")).append('\n');
        }
    }
}
