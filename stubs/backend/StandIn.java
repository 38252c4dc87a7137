// A small stand-in for the IPTV provider's back end, used by the tests and the start command.
// It is not the provider's code: it answers the app's commands (see /work/shared/PROTOCOL.md) and
// serves placeholder HLS streams, all worked out from the data file (stubs/standin.json).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandIn {
    static final String SEC = "982d6f71cb0af61d78abb6244b99a48a8769a099";
    static final String STORE_PASSWORD = "standin";   // password of stubs/standin.p12
    static final String API_PATH = "/IPTVWebServices/WorkerWebServices.php";
    static final long SLOT = 1800;   // guide offsets count from the start of the current half hour
    static final int SEGMENTS = 3;

    public final List<String> served = Collections.synchronizedList(new ArrayList<>());

    private final Path dataFile;
    private final JSONObject account;
    private final JSONArray channels;
    private final JSONArray onDemand;
    private final List<JSONObject> schedules = new ArrayList<>();
    private int nextRecordId = 1;
    private volatile long guideBase = -1;   // the time the last guide handed out counts from
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService pool;

    public StandIn(String dataFile) {
        this.dataFile = Path.of(dataFile);
        try {
            JSONObject data = new JSONObject(Files.readString(this.dataFile));
            account = data.getJSONObject("account");
            channels = data.getJSONArray("channels");
            onDemand = data.getJSONArray("onDemand");
            for (JSONObject s : list(data.getJSONArray("schedules"))) {
                long start = slotStart() + s.getLong("at") * 60;
                addSchedule(s.getString("recordId"), s.getString("cid"), s.getString("show"), s.getString("freq"),
                        start, start + s.getLong("len") * 60, s.getString("key"));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read the data file " + dataFile, e);
        }
    }

    public void start() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(dataFile.resolveSibling("standin.p12").toFile())) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        pool = Executors.newFixedThreadPool(8);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", handler(this::api));
        https.setExecutor(pool);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", handler(this::stream));
        http.setExecutor(pool);
        https.start();
        http.start();
    }

    public void stop() {
        if (https != null) https.stop(0);
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    // ---- the web service (port 443) ----

    interface Handler { void handle(HttpExchange ex) throws Exception; }

    private HttpHandler handler(Handler h) {
        return ex -> {
            String query = ex.getRequestURI().getRawQuery();
            served.add(ex.getRequestURI().getRawPath() + (query == null ? "" : "?" + query));
            try {
                h.handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                reply(ex, 500, "text/plain", new byte[0]);
            } finally {
                ex.close();
            }
        };
    }

    private void api(HttpExchange ex) throws Exception {
        if (!ex.getRequestURI().getPath().equals(API_PATH) || !ex.getRequestMethod().equals("POST")) {
            reply(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (body.startsWith("json=")) body = body.substring(5);
        JSONObject answer;
        try {
            answer = command(new JSONObject(body));
        } catch (Exception e) {
            answer = new JSONObject().put("sta", "failed");   // unreadable request or missing field
        }
        answer.put("sec", SEC);
        reply(ex, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private synchronized JSONObject command(JSONObject q) throws JSONException {
        String com = q.getString("com"), user = q.optString("user"), sec = q.optString("sec"), id = q.optString("id");
        JSONObject r = new JSONObject();
        String userName = account.getString("user");
        if (com.equals("Login")) {
            if (!user.equals(userName) || !sec.equals(account.getString("password"))) return r.put("sta", "invalid");
            JSONObject server = new JSONObject().put("id", "1").put("url", "https://127.0.0.1")
                    .put("name", account.getString("serverName")).put("password", account.getString("serverPassword"))
                    .put("type", account.getString("serverType")).put("streaming_server", "127.0.0.1")
                    .put("account", account.getString("account")).put("info", userName);
            JSONArray list = new JSONArray();
            for (JSONObject c : list(channels)) {
                list.put(new JSONObject().put("cid", c.getString("cid")).put("name", c.getString("name"))
                        .put("logo", c.getString("logo")).put("genre", c.getString("genre")).put("cnum", c.getString("cnum")));
            }
            return r.put("sta", "success").put("servers", new JSONArray().put(server)).put("channels", list);
        }
        boolean ok = user.equals(userName) && sec.equals(account.getString("serverPassword"));
        if (com.equals("GetEPG") || com.equals("GetOnDemandToken")) ok &= id.equals(account.getString("account"));
        if (com.equals("GetOnDemand")) ok &= id.equals(userName);
        if (!ok) return r.put("sta", "failed");

        switch (com) {
            case "GetEPG": {
                JSONArray chan = new JSONArray(), url = new JSONArray(), rl = new JSONArray();
                long base = slotStart();
                guideBase = base;
                for (JSONObject c : list(channels)) {
                    String cid = c.getString("cid");
                    chan.put(cid);
                    url.put("live/" + cid + "/sTv4" + c.getString("key") + "hls0/index.m3u8");
                    JSONArray progs = new JSONArray();
                    for (JSONObject p : list(c.getJSONArray("guide"))) {
                        long start = base + p.getLong("at") * 60;
                        progs.put(new JSONObject().put("name", p.getString("name"))
                                .put("start", String.valueOf(start)).put("end", String.valueOf(start + p.getLong("len") * 60))
                                .put("desc", p.getString("desc")).put("url", "catchup/" + cid + "/" + start + "/index.m3u8")
                                .put("type", p.getString("type")).put("avail", String.valueOf(p.getBoolean("avail")))
                                .put("TMSId", p.optString("TMSId")).put("season", p.optString("season"))
                                .put("number", p.optString("number")));
                    }
                    rl.put(progs);
                }
                return r.put("sta", "success").put("chan", chan).put("url", url).put("rl", rl);
            }
            case "GetOnDemand": {
                JSONArray list = new JSONArray();
                for (JSONObject o : list(onDemand)) {
                    JSONObject item = new JSONObject();
                    for (String k : new String[] {"TMSId", "cid", "name", "desc", "type", "number", "progType", "season"}) {
                        item.put(k, o.getString(k));
                    }
                    list.put(item.put("startt", String.valueOf(now() + o.getLong("at") * 60)));
                }
                return r.put("sta", "success").put("list", list);
            }
            case "GetOnDemandToken":
                return r.put("sta", "success").put("token", account.getString("token"));
            case "GetPVR": {
                JSONArray list = new JSONArray();
                for (JSONObject s : schedules) {
                    JSONArray recordings = new JSONArray();
                    if (s.getLong("start") <= now()) {
                        recordings.put(new JSONObject().put("recid", s.getString("recordId") + "." + s.getLong("start"))
                                .put("link", "http://127.0.0.1/pvr/" + s.getString("recordId") + "/index.m3u8")
                                .put("key", s.getString("key")));
                    }
                    list.put(new JSONObject().put("recordId", s.getString("recordId")).put("cid", s.getString("cid"))
                            .put("show", s.getString("show")).put("freq", s.getString("freq"))
                            .put("start", String.valueOf(s.getLong("start"))).put("end", String.valueOf(s.getLong("end")))
                            .put("recordings", recordings));
                }
                return r.put("sta", "success").put("list", list);
            }
            case "SetRecording": {
                if (channel(q.getString("cid")) == null) return r.put("sta", "failed");
                String freq = String.valueOf(Integer.parseInt(q.getString("freq")));
                addSchedule(String.valueOf(nextRecordId), q.getString("cid"), q.optString("name"), freq,
                        Long.parseLong(q.getString("start")), Long.parseLong(q.getString("stop")), randomKey());
                return r.put("sta", "success");
            }
            case "DeleteRecording": {
                JSONObject s = schedule(q.get("recordId").toString());
                if (s == null) return r.put("sta", "failed");
                schedules.remove(s);
                return r.put("sta", "success");
            }
            default:
                return r.put("sta", "failed");
        }
    }

    // ---- streams (port 80) ----

    private void stream(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String[] part = path.split("/");   // "", kind, id, [start,] file
        if (path.endsWith(".key") || part.length < 3) {   // keys are never served: the app answers them
            reply(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String file = part[part.length - 1];
        if (path.equals("/live/OnDemand.php")) {
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String tmsid = query.getOrDefault("tmsid", "");
            if (!account.getString("token").equals(query.get("token"))) reply(ex, 403, "text/plain", new byte[0]);
            else if (onDemandItem(tmsid) == null) reply(ex, 404, "text/plain", new byte[0]);
            else hls(ex, "/ondemand/" + tmsid, null, "index.m3u8");
        } else if (part[1].equals("live") && part.length == 4 && channel(part[2]) != null) {
            hls(ex, "/live/" + part[2], channel(part[2]).getString("key"), file);
        } else if (part[1].equals("pvr") && part.length == 4 && schedule(part[2]) != null) {
            hls(ex, "/pvr/" + part[2], schedule(part[2]).getString("key"), file);
        } else if (part[1].equals("catchup") && part.length == 5 && catchupAllowed(part[2], part[3])) {
            hls(ex, "/catchup/" + part[2] + "/" + part[3], null, file);
        } else if (part[1].equals("ondemand") && part.length == 4 && onDemandItem(part[2]) != null && !file.endsWith(".m3u8")) {
            hls(ex, "/ondemand/" + part[2], null, file);
        } else {
            reply(ex, 404, "text/plain", new byte[0]);
        }
    }

    // A catch-up start is good when, in the last guide handed out, a programme of the channel
    // starts then, has ended and is marked avail.
    private boolean catchupAllowed(String cid, String startText) throws JSONException {
        JSONObject c = channel(cid);
        if (c == null) return false;
        long start = Long.parseLong(startText), base = guideBase >= 0 ? guideBase : slotStart();
        for (JSONObject p : list(c.getJSONArray("guide"))) {
            long end = base + (p.getLong("at") + p.getLong("len")) * 60;
            if (base + p.getLong("at") * 60 == start && end <= now() && p.getBoolean("avail")) return true;
        }
        return false;
    }

    // Serves the playlist or one segment of the stream under dir; key null means not encrypted.
    private void hls(HttpExchange ex, String dir, String key, String file) throws Exception {
        byte[] iv = MessageDigest.getInstance("MD5").digest(dir.getBytes(StandardCharsets.US_ASCII));
        if (file.equals("index.m3u8")) {
            StringBuilder m = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n");
            if (key != null) {
                m.append("#EXT-X-KEY:METHOD=AES-128,URI=\"stream.key\",IV=0x").append(HexFormat.of().formatHex(iv)).append('\n');
            }
            for (int i = 0; i < SEGMENTS; i++) m.append("#EXTINF:4.0,\n").append(dir).append("/seg").append(i).append(".ts\n");
            m.append("#EXT-X-ENDLIST\n");
            reply(ex, 200, "application/vnd.apple.mpegurl", m.toString().getBytes(StandardCharsets.US_ASCII));
            return;
        }
        if (!file.matches("seg[0-9]+\\.ts") || Integer.parseInt(file.substring(3, file.length() - 3)) >= SEGMENTS) {
            reply(ex, 404, "text/plain", new byte[0]);
            return;
        }
        byte[] ts = new byte[188 * 50];   // MPEG-TS null packets
        Arrays.fill(ts, (byte) 0xFF);
        for (int i = 0; i < ts.length; i += 188) {
            ts[i] = 0x47;
            ts[i + 1] = 0x1F;
            ts[i + 3] = 0x10;
        }
        if (key != null) {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "AES"),
                    new IvParameterSpec(iv));
            ts = cipher.doFinal(ts);
        }
        reply(ex, 200, "video/mp2t", ts);
    }

    // ---- helpers ----

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static long slotStart() {
        return now() / SLOT * SLOT;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return map;
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    private JSONObject channel(String cid) throws JSONException {
        for (JSONObject c : list(channels)) if (c.getString("cid").equals(cid)) return c;
        return null;
    }

    private JSONObject onDemandItem(String tmsid) throws JSONException {
        for (JSONObject o : list(onDemand)) if (o.getString("TMSId").equals(tmsid)) return o;
        return null;
    }

    private synchronized JSONObject schedule(String recordId) throws JSONException {
        for (JSONObject s : schedules) if (s.getString("recordId").equals(recordId)) return s;
        return null;
    }

    private void addSchedule(String recordId, String cid, String show, String freq, long start, long end, String key)
            throws JSONException {
        schedules.add(new JSONObject().put("recordId", recordId).put("cid", cid).put("show", show).put("freq", freq)
                .put("start", start).put("end", end).put("key", key));
        nextRecordId = Math.max(nextRecordId, Integer.parseInt(recordId) + 1);
    }

    private static String randomKey() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 16; i++) key.append(chars.charAt(random.nextInt(chars.length())));
        return key.toString();
    }
}
