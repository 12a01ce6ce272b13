// Stand-in for the app's weather, image and community server (reached through an HTTP proxy setting).
// Start from the repo root: java stubs/server/WeatherServer.java <port> [seed file]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WeatherServer {

    static class Report {
        long time;
        float x, y;
        int count, type, temp;
        String info, src;
    }

    static class Area {
        int color;
        double[] v; // box: lng1, lat1, lng2, lat2; circle: lng, lat, radius km
        boolean circle;

        boolean covers(double lat, double lng) {
            if (circle) {
                return km(lat, lng, v[1], v[0]) <= v[2];
            }
            return lng >= Math.min(v[0], v[2]) && lng <= Math.max(v[0], v[2])
                    && lat >= Math.min(v[1], v[3]) && lat <= Math.max(v[1], v[3]);
        }
    }

    static final Pattern CACHE = Pattern.compile("/cache/(\\d+)/response\\.json");
    static final Pattern SET_WEATHER = Pattern.compile("/AndroidServices/ws/donnerwetter2/setWeather/([^/]+)/([^/]+)/([^/]+)/([^/]+)/([^/]+)");
    static final Pattern UWZ = Pattern.compile("/AndroidServices/ws/uwz/([^/]+)/([^/]+)");
    static final Pattern IMAGE = Pattern.compile("/AndroidServices/ws/donnerwetter2/image/([^/]+)/([^/]+)/([^/]+)");
    static final Pattern PICTURE = Pattern.compile("/DWC/ws/pictureservice/(question|profile|personal|market)/(\\d+)(/\\d+)?");

    static final List<Report> reports = new ArrayList<>();
    static final List<Area> areas = new ArrayList<>();
    static final Map<Integer, byte[]> images = new HashMap<>();
    static final Map<String, Integer> profiles = new HashMap<>();
    static final Map<String, List<byte[]>> uploads = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        load(Path.of(args.length > 1 ? args[1] : "stubs/server/seed.txt"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", WeatherServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("listening on " + port);
    }

    static void load(Path seed) throws IOException {
        long now = System.currentTimeMillis();
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split(";", -1);
            if (f[0].equals("R")) {
                String user = f[7].isEmpty() ? null : "USR" + f[7];
                String info = f[8].isEmpty() ? null : f[8];
                add(now - Long.parseLong(f[1]) * 60000, Float.parseFloat(f[2]), Float.parseFloat(f[3]),
                        Integer.parseInt(f[4]), Integer.parseInt(f[5]), Integer.parseInt(f[6]), info, user);
            } else {
                Area a = new Area();
                a.color = (int) Long.parseLong(f[1], 16);
                a.circle = f[0].equals("C");
                a.v = new double[f.length - 2];
                for (int i = 2; i < f.length; i++) {
                    a.v[i - 2] = Double.parseDouble(f[i]);
                }
                areas.add(a);
            }
        }
    }

    static synchronized Report add(long time, float x, float y, int count, int type, int temp, String info, String src) {
        Report r = new Report();
        r.time = time;
        r.x = x;
        r.y = y;
        r.count = count;
        r.type = type;
        r.temp = temp;
        r.info = info;
        r.src = src;
        reports.add(r);
        return r;
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        byte[] body = ex.getRequestBody().readAllBytes();
        int status = 200;
        String type = "application/json; charset=UTF-8";
        byte[] out = null;
        Matcher m;
        try {
            if (method.equals("GET") && (m = CACHE.matcher(path)).matches()) {
                out = utf8(cache(Integer.parseInt(m.group(1))));
            } else if (method.equals("POST") && (m = SET_WEATHER.matcher(path)).matches()) {
                String info = new String(body, StandardCharsets.UTF_8);
                Report r = add(System.currentTimeMillis(), Float.parseFloat(m.group(2)), Float.parseFloat(m.group(3)),
                        1, Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), info, "USR" + m.group(1));
                out = utf8(json(r));
            } else if (method.equals("GET") && (m = UWZ.matcher(path)).matches()) {
                out = utf8("{\"c\":" + color(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)))
                        + ",\"t\":" + System.currentTimeMillis() + "}");
            } else if (method.equals("POST") && (m = IMAGE.matcher(path)).matches()) {
                byte[] picture = Base64.getMimeDecoder().decode(body);
                int n;
                synchronized (images) {
                    n = images.size() + 1;
                    images.put(n, picture);
                }
                Report r = add(System.currentTimeMillis(), Float.parseFloat(m.group(2)), Float.parseFloat(m.group(3)),
                        1, 4096, 999, "" + n, "USR" + m.group(1));
                out = utf8(json(r));
            } else if (method.equals("GET") && path.equals("/AndroidServices/ImageView")) {
                String id = query(ex).get("ID");
                synchronized (images) {
                    out = id != null && id.matches("\\d+") ? images.get(Integer.parseInt(id)) : null;
                }
                type = "image/jpeg";
                status = out == null ? 404 : 200;
            } else if (path.equals("/DWC/Community")) {
                type = "text/html; charset=UTF-8";
                out = utf8(community(query(ex)));
            } else if (method.equals("POST") && (m = PICTURE.matcher(path)).matches()) {
                synchronized (uploads) {
                    uploads.computeIfAbsent(m.group(1) + "/" + m.group(2), k -> new ArrayList<>()).add(body);
                }
                out = new byte[0];
            } else {
                status = 404;
            }
        } catch (IllegalArgumentException e) {
            status = 400;
            out = null;
        }
        System.out.println(method + " " + ex.getRequestURI() + " -> " + status + (body.length > 0 ? " (" + body.length + " bytes in)" : ""));
        if (out == null) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
        ex.close();
    }

    static synchronized String cache(int past) {
        long since = System.currentTimeMillis() - past * 60000L;
        StringBuilder sb = new StringBuilder("{\"weatherbase\":[");
        String sep = "";
        for (Report r : reports) {
            if (r.time > since) {
                sb.append(sep).append(json(r));
                sep = ",";
            }
        }
        return sb.append("]}").toString();
    }

    static String json(Report r) {
        StringBuilder sb = new StringBuilder("{\"ti\":").append(r.time)
                .append(",\"x\":").append(r.x).append(",\"y\":").append(r.y).append(",\"d\":0")
                .append(",\"c\":").append(r.count).append(",\"ty\":").append(r.type);
        if (r.info != null) {
            sb.append(",\"i\":").append(quote(r.info));
        }
        sb.append(",\"te\":").append(r.temp);
        if (r.src != null) {
            sb.append(",\"src\":").append(quote(r.src));
        }
        return sb.append("}").toString();
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                sb.append('\\').append(ch);
            } else if (ch < 0x20 || ch > 0x7e) {
                sb.append(String.format("\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.append('"').toString();
    }

    static int color(double lat, double lng) {
        for (Area a : areas) {
            if (a.covers(lat, lng)) {
                return a.color;
            }
        }
        return 0;
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }

    static String community(Map<String, String> q) {
        String serial = q.getOrDefault("serial", "");
        int profile;
        StringBuilder list = new StringBuilder();
        synchronized (uploads) {
            profile = profiles.computeIfAbsent(serial, k -> profiles.size() + 1);
            for (String kind : new String[] {"profile", "question", "personal", "market"}) {
                List<byte[]> l = uploads.get(kind + "/" + profile);
                list.append("<li>").append(kind).append(": ").append(l == null ? 0 : l.size()).append("</li>");
            }
        }
        String hidden = "<input type=\"hidden\" name=\"serial\" value=\"" + serial.replaceAll("[^\\w-]", "")
                + "\"><input type=\"hidden\" name=\"version\" value=\"" + q.getOrDefault("version", "").replaceAll("\\D", "") + "\">";
        return "<html><head><title>Community</title></head><body><h2>Community</h2><p>Profil " + profile + "</p>"
                + "<ul>" + list + "</ul>"
                + "<p><a href=\"javascript:ICOM.uploadProfileImg(" + profile + ")\">Profilfoto</a></p>"
                + "<p><a href=\"javascript:ICOM.uploadQuestionImg(" + profile + ",1)\">Foto zur Frage</a></p>"
                + "<p><a href=\"javascript:ICOM.uploadPersonalMsgImg(" + profile + ",2)\">Foto zur Nachricht</a></p>"
                + "<p><a href=\"javascript:ICOM.uploadMarketImg(" + profile + ",3)\">Foto zum Angebot</a></p>"
                + "<form id=\"goBack\" name=\"goBack\" action=\"/DWC/Community\" method=\"get\">" + hidden + "</form>"
                + "<form id=\"refresh\" name=\"refresh\" action=\"/DWC/Community\" method=\"get\">" + hidden + "</form>"
                + "</body></html>";
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String p : raw.split("&")) {
                int i = p.indexOf('=');
                if (i > 0) {
                    q.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
