/*
 * STAND-IN, not the real ad platform: a small server for this machine that plays the ad query,
 * tracking, config and app download services and the hosts of the ads' images and pings, so the
 * library's own code can run. The client JVM maps the code's host names to 127.0.0.1
 * (-Djdk.net.hosts.file=stubs/hosts) and trusts the certificate the build makes.
 *
 * It answers from a data folder given when it starts:
 *   ads.txtpb        an AdResponse in protobuf text format: the ads it serves
 *   stub.properties  splash.duration (seconds) and splash.count for the config service, and the
 *                    apps the download API knows: app.<package>=<file>,<name>,<version code>
 *   files/           what any other GET fetches by file name (images, the app's package); a GET
 *                    for anything else is a ping, answered 200
 * Whatever it receives is kept (queries, trackings, pings) and printed.
 */
package com.meizu.advertise.stub;

import com.google.protobuf.TextFormat;
import com.meizu.advertise.plugin.api.Mzsdk;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public class AdPlatformStub {
    /** error_code of an answer that has no ad */
    public static final int NO_AD = 404;

    public final List<Mzsdk.AdRequest> queries = Collections.synchronizedList(new ArrayList<>());
    public final List<Mzsdk.AdTracking> trackings = Collections.synchronizedList(new ArrayList<>());
    public final List<String> pings = Collections.synchronizedList(new ArrayList<>());

    private final Mzsdk.AdResponse ads;
    private final Properties settings = new Properties();
    private final File files;
    private volatile boolean refuseTracking;
    private HttpServer http;
    private HttpsServer https;

    public AdPlatformStub(File dataDir) throws IOException {
        Mzsdk.AdResponse.Builder builder = Mzsdk.AdResponse.newBuilder();
        try (Reader reader = Files.newBufferedReader(new File(dataDir, "ads.txtpb").toPath())) {
            TextFormat.merge(reader, builder);
        }
        ads = builder.build();
        try (InputStream in = new FileInputStream(new File(dataDir, "stub.properties"))) {
            settings.load(in);
        }
        files = new File(dataDir, "files");
    }

    /** Serves HTTPS on 443 and HTTP on 80 of 127.0.0.1; the key is the JVM's javax.net.ssl.keyStore. */
    public void start() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        https.createContext("/", exchange -> handle(exchange, "https://"));
        http.createContext("/", exchange -> handle(exchange, "http://"));
        for (HttpServer server : new HttpServer[]{https, http}) {
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        // one request to itself: fails fast without the hosts file or the certificate, and warms TLS up
        // for callers in this JVM, whose first query would otherwise pay its cold start
        try (InputStream in = new URL("https://api-flow.adplatform.example/sdk/config").openStream()) {
            in.readAllBytes();
        }
        System.out.println("[stub] serving " + ads.getAdsCount() + " ads on " + loopback.getHostAddress());
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
    }

    /** While set, the tracking service answers 500. */
    public void setRefuseTracking(boolean refuse) {
        refuseTracking = refuse;
    }

    private void handle(HttpExchange exchange, String scheme) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (host.equals("ad-api.example") && path.equals("/sdk/query")) {
                Mzsdk.AdResponse answer = query(Mzsdk.AdRequest.parseFrom(body));
                send(exchange, 200, "application/x-protobuf", answer.toByteArray());
            } else if (host.equals("tracking.example") && path.equals("/sdk/track")) {
                Mzsdk.AdTracking tracking = Mzsdk.AdTracking.parseFrom(body);
                trackings.add(tracking);
                System.out.println("[stub] tracking " + tracking.getTrackType() + " request " + tracking.getRequestId()
                        + " ad " + tracking.getMzid() + (refuseTracking ? " (refused)" : ""));
                send(exchange, refuseTracking ? 500 : 200, "text/plain", new byte[0]);
            } else if (host.equals("api-flow.adplatform.example") && path.equals("/sdk/config")) {
                String json = "{\"value\":{\"_KP_DURATION\":" + settings.getProperty("splash.duration")
                        + ",\"_KP_DISP_TOTAL\":" + settings.getProperty("splash.count") + "}}";
                send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
            } else if ((host.equals("app-api.example") && path.equals("/apps/public/download"))
                    || (host.equals("game-api.example") && path.equals("/games/public/download"))) {
                String json = download(queryParameter(exchange.getRequestURI().getRawQuery(), "package_name"));
                send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File(files, new File(path).getName());
                if (!path.endsWith("/") && file.isFile()) {
                    send(exchange, 200, path.endsWith(".png") ? "image/png" : "application/octet-stream",
                            Files.readAllBytes(file.toPath()));
                } else {
                    String url = scheme + host + exchange.getRequestURI();
                    pings.add(url);
                    System.out.println("[stub] ping " + url);
                    send(exchange, 200, "text/plain", new byte[0]);
                }
            }
        } catch (Exception e) {
            System.out.println("[stub] bad request " + exchange.getRequestURI() + ": " + e);
            send(exchange, 400, "text/plain", new byte[0]);
        }
    }

    /** The ads whose mzid the request asks for, or every ad when it names none. */
    private Mzsdk.AdResponse query(Mzsdk.AdRequest request) {
        queries.add(request);
        Mzsdk.AdResponse.Builder answer = Mzsdk.AdResponse.newBuilder().setRequestId(UUID.randomUUID().toString());
        for (Mzsdk.Ad ad : ads.getAdsList()) {
            if (!request.hasMzid() || request.getMzid().equals(ad.getMzid())) {
                answer.addAds(ad);
            }
        }
        if (answer.getAdsCount() == 0) {
            answer.setErrorCode(NO_AD);
        }
        System.out.println("[stub] query " + (request.hasMzid() ? request.getMzid() : "(every ad)")
                + " from app " + request.getAppId() + ": " + answer.getAdsCount() + " ads");
        return answer.build();
    }

    private String download(String packageName) {
        String app = packageName == null ? null : settings.getProperty("app." + packageName);
        System.out.println("[stub] download url for " + packageName + (app == null ? ": unknown" : ""));
        if (app == null) {
            return "{\"code\":404,\"message\":\"unknown package\"}";
        }
        String[] fields = app.split(",");
        return "{\"code\":200,\"value\":{\"download_url\":\"https://cdn.example/" + fields[0] + "\",\"name\":\""
                + fields[1] + "\",\"package_name\":\"" + packageName + "\",\"version_code\":" + fields[2] + "}}";
    }

    private static String queryParameter(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs it by itself: AdPlatformStub <data folder>, with the key store set as for the tests. */
    public static void main(String[] args) throws Exception {
        new AdPlatformStub(new File(args[0])).start();
    }
}
