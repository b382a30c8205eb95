// Stand-in for the appointment server that the app books with; the real one is not available.
// Run: java stubs/AppointmentServer.java [port] [file]  (defaults 8080 and appointments.csv)
// It takes the form POST of ApiServiceFactory.ApiService on localhost. A "MakeApp" request with all
// six fields filled is appended to the file as one CSV line and answered {"success":1}; any other
// request is answered {"success":0,"message":...}.

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppointmentServer {
    private static final String[] FIELDS = {"name", "email", "phone", "date", "time", "message"};

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path file = Paths.get(args.length > 1 ? args[1] : "appointments.csv");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] nameValue = pair.split("=", 2);
                if (nameValue.length == 2) {
                    form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
                }
            }
            List<String> missing = new ArrayList<>();
            List<String> line = new ArrayList<>();
            for (String field : FIELDS) {
                String value = form.getOrDefault(field, "");
                if (value.isBlank()) {
                    missing.add(field);
                }
                line.add('"' + value.replace("\"", "\"\"") + '"');
            }
            String answer;
            if (!"POST".equals(exchange.getRequestMethod()) || !"MakeApp".equals(form.get("tag"))) {
                answer = "{\"success\":0,\"message\":\"expected a form POST with tag MakeApp\"}";
            } else if (!missing.isEmpty()) {
                answer = "{\"success\":0,\"message\":\"missing " + String.join(", ", missing) + "\"}";
            } else {
                synchronized (AppointmentServer.class) {
                    Files.writeString(file, String.join(",", line) + "\n", StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                System.out.println("Booked: " + String.join(",", line));
                answer = "{\"success\":1}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("Appointment server on http://localhost:" + port + "/, booking into " + file);
    }
}
