/*
 * Stands in for the tracking server, which can't be had here: a small working replacement that
 * answers the app's requests from its own state, on 127.0.0.1 only, with only the JDK.
 *
 *   java -cp target/classes stubs/TrackerServer.java [port] [events file]
 *
 * HTTP on the port (default 8080): the events list, register, update-competitor,
 * refresh-competitor and update-track; UDP on 5900: the realtime datagrams, read with the app's
 * own UDPLocationEntity. The events come from stubs/events.txt. It prints one line per request or
 * datagram.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import ru.privirio.ogpstracker.service.LocationData;
import ru.privirio.ogpstracker.service.udp.UDPDataConst;
import ru.privirio.ogpstracker.service.udp.UDPLocationEntity;

public class TrackerServer {
    static final int REALTIME_PORT = 5900;

    static class Event {
        int id;
        String start;
        String password;
        String name;
        String border;
        String phone;

        String line() {
            return id + " " + start + " " + name;
        }
    }

    static class Competitor {
        int id;
        Event event;
        String secret;
        String firstName = "";
        String lastName = "";
        String start = "10:00:00";
        final List<String> points = new ArrayList<>();
    }

    final Map<Integer, Event> events = new LinkedHashMap<>();
    final Map<Integer, Competitor> competitors = new ConcurrentHashMap<>();
    final AtomicInteger nextCompetitorId = new AtomicInteger(100);
    final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String eventsFile = args.length > 1 ? args[1] : "stubs/events.txt";
        new TrackerServer(eventsFile).start(port);
    }

    TrackerServer(String eventsFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(eventsFile), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t");
            Event e = new Event();
            e.id = Integer.parseInt(f[0].trim());
            e.start = f[1].trim();
            e.password = f[2].trim();
            e.name = f[3].trim();
            e.border = f.length > 4 && !f[4].trim().isEmpty() ? f[4].trim() : null;
            e.phone = f.length > 5 && !f[5].trim().isEmpty() ? f[5].trim() : null;
            events.put(e.id, e);
        }
    }

    void start(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        http.createContext("/", this::handle);
        http.start();
        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(loopback, REALTIME_PORT));
        Thread realtime = new Thread(() -> receive(udp), "realtime");
        realtime.setDaemon(true);
        realtime.start();
        System.out.println("tracking server stand-in: http://127.0.0.1:" + port + "/ and udp 127.0.0.1:"
                + REALTIME_PORT + ", " + events.size() + " event(s)");
    }

    void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            String body = "";
            if ("POST".equals(exchange.getRequestMethod())) {
                try (InputStream in = exchange.getRequestBody()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            int id = path.length > 1 ? Integer.parseInt(path[1]) : 0;
            switch (path[0]) {
                case "":
                    reply = eventsList(query);
                    break;
                case "register":
                    reply = register(id, query);
                    break;
                case "update-competitor":
                    reply = updateCompetitor(id, query);
                    break;
                case "refresh-competitor":
                    reply = refreshCompetitor(id, query);
                    break;
                case "update-track":
                    reply = updateTrack(id, query, parseForm(body).get("points"));
                    break;
                default:
                    System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + ": not found");
                    send(exchange, 404, "NOT-FOUND\n");
                    return;
            }
        } catch (RuntimeException e) {
            System.out.println(exchange.getRequestURI().getPath() + ": bad request, " + e);
            send(exchange, 400, "BAD-REQUEST\n");
            return;
        }
        send(exchange, 200, reply);
    }

    String eventsList(Map<String, String> query) {
        System.out.println("events list for version " + query.get("version") + ": " + events.size() + " event(s)");
        if (events.isEmpty()) {
            return "NO-EVENTS\n";
        }
        StringBuilder sb = new StringBuilder("EVENTS\n");
        for (Event e : events.values()) {
            sb.append(e.line()).append('\n');
        }
        return sb.toString();
    }

    String register(int eventId, Map<String, String> query) {
        Event event = events.get(eventId);
        if (event == null || !event.password.equals(query.get("secret"))) {
            System.out.println("register for event " + eventId + " (" + query.get("model") + "): DECLINE");
            return "DECLINE\n";
        }
        Competitor c = new Competitor();
        c.id = nextCompetitorId.incrementAndGet();
        c.event = event;
        byte[] secret = new byte[8];
        random.nextBytes(secret);
        StringBuilder hex = new StringBuilder();
        for (byte b : secret) {
            hex.append(String.format("%02x", b));
        }
        c.secret = hex.toString();
        competitors.put(c.id, c);
        System.out.println("register for event " + eventId + " (" + query.get("model") + ", version "
                + query.get("version") + "): competitor " + c.id);
        return "OK\n" + c.id + "\n" + c.secret + "\n" + borderAndPhone(event);
    }

    String updateCompetitor(int id, Map<String, String> query) {
        Competitor c = competitor(id, query);
        if (c == null) {
            System.out.println("update-competitor " + id + ": DECLINE");
            return "DECLINE\n";
        }
        c.firstName = query.getOrDefault("firstname", c.firstName);
        c.lastName = query.getOrDefault("lastname", c.lastName);
        c.start = query.getOrDefault("start", c.start);
        System.out.println("update-competitor " + id + ": " + c.lastName + " " + c.firstName + ", start " + c.start);
        return "OK\n";
    }

    String refreshCompetitor(int id, Map<String, String> query) {
        Competitor c = competitor(id, query);
        if (c == null) {
            System.out.println("refresh-competitor " + id + ": DECLINE");
            return "DECLINE\n";
        }
        System.out.println("refresh-competitor " + id + ": " + c.lastName + " " + c.firstName + " in event " + c.event.id);
        return "OK\n" + c.id + "\n" + c.lastName + "\n" + c.firstName + "\n" + c.start + "\n"
                + c.event.line() + "\n" + borderAndPhone(c.event);
    }

    String updateTrack(int id, Map<String, String> query, String points) {
        Competitor c = competitor(id, query);
        if (c == null) {
            System.out.println("update-track " + id + ": DECLINE");
            return "DECLINE\n";
        }
        int accepted = 0;
        int declined = 0;
        for (String line : (points == null ? "" : points).split("\n")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            if (isPoint(line.trim())) {
                synchronized (c.points) {
                    c.points.add(line.trim());
                }
                accepted++;
            } else {
                declined++;
            }
        }
        System.out.println("update-track " + id + ": " + accepted + " accepted, " + declined + " declined, "
                + c.points.size() + " stored");
        return "OK\n" + c.points.size() + "\n" + accepted + "\n" + declined + "\n";
    }

    /**
     * A line in LocationData's upload form: time, latitude, longitude, altitude, accuracy, speed,
     * bearing, fromGPS (1 or 0) and battery level.
     */
    static boolean isPoint(String line) {
        String[] f = line.split(LocationData.SEPARATOR, -1);
        if (f.length != 9) {
            return false;
        }
        try {
            Long.parseLong(f[0]);
            double latitude = Double.parseDouble(f[1]);
            double longitude = Double.parseDouble(f[2]);
            for (int i = 3; i < 7; i++) {
                Double.parseDouble(f[i]);
            }
            Integer.parseInt(f[8]);
            return Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180 && (f[7].equals("0") || f[7].equals("1"));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    void receive(DatagramSocket udp) {
        byte[] buffer = new byte[10000];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(packet);
                UDPLocationEntity location = new UDPLocationEntity(
                        Arrays.copyOf(packet.getData(), packet.getLength()), UDPDataConst.UDP_COMMAND_LOCATION,
                        competitorId -> competitors.containsKey(competitorId) ? competitors.get(competitorId).secret : null);
                System.out.println("realtime point of competitor " + location.getCompetitorId() + ": "
                        + location.getLat() + ", " + location.getLon() + " at " + location.getSatTime());
            } catch (IOException | RuntimeException e) {
                System.out.println("realtime datagram of " + packet.getLength() + " bytes refused: " + e.getMessage());
            }
        }
    }

    Competitor competitor(int id, Map<String, String> query) {
        Competitor c = competitors.get(id);
        return (c != null && c.secret.equals(query.get("secret"))) ? c : null;
    }

    static String borderAndPhone(Event event) {
        if (event.border == null) {
            return "";
        }
        return event.border + "\n" + (event.phone == null ? "" : event.phone + "\n");
    }

    static Map<String, String> parseForm(String form) {
        Map<String, String> result = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return result;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            result.put(key, value);
        }
        return result;
    }

    static void send(HttpExchange exchange, int status, String reply) throws IOException {
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
