/*
 * Stand-in for the three weather services: one small local HTTP server that answers the requests
 * of OpenWeatherMapRetriever, ForecastIORetriever and MeteoBluRetriever in the formats they read,
 * computed from the place of stubs/weather/places.csv nearest to the asked position. A request
 * without a key is refused. The setting weather.server (host:port on this machine, by default a
 * free port of 127.0.0.1) says where it listens; the three services' hosts are routed to it, so the
 * retrievers' URLs stay as they are.
 */
package de.elteLio.allInOne.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

public class WeatherServer {

    public static final String SETTING = "weather.server";
    private static final List<String> HOSTS = Arrays.asList("api.openweathermap.org", "api.forecast.io", "my.meteoblue.com");
    private static final long HOUR = 3600000L;

    /** Starts the server once for this JVM and routes the services' hosts to it. */
    public static synchronized void start() throws IOException {
        if (!Boolean.getBoolean(SETTING + ".started")) {
            String[] at = System.getProperty(SETTING, "127.0.0.1:0").split(":");
            HttpServer server = HttpServer.create(new InetSocketAddress(at[0], Integer.parseInt(at[1])), 0);
            server.createContext("/", WeatherServer::answer);
            server.start();
            System.setProperty(SETTING, at[0] + ":" + server.getAddress().getPort());
            System.setProperty(SETTING + ".started", "true");
            route();
        }
    }

    private static void route() throws IOException {
        final URL others = new URL("https://localhost/");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (HOSTS.contains(url.getHost())) {
                    return new URL("http://" + System.getProperty(SETTING) + url.getFile()).openConnection();
                }
                return new URL(others, url.toExternalForm()).openConnection();
            }
        });
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        int status = 200;
        String body;
        try {
            if (path.startsWith("/data/2.5/")) {
                Places.Place place = Places.nearest(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
                // Any non-empty APPID passes here, unlike the real OpenWeatherMap, which also
                // refuses keys it does not know.
                if (query.getOrDefault("APPID", "").isEmpty()) {
                    status = 401;
                    body = "{\"cod\":401,\"message\":\"Invalid API key\"}";
                } else {
                    // Every path under /data/2.5/ other than weather gets the daily forecast, and
                    // cnt is not read: the answer always holds four days, today plus three.
                    body = path.equals("/data/2.5/weather") ? openWeatherMapNow(place) : openWeatherMapDays(place);
                }
            } else if (path.startsWith("/forecast/")) {
                String[] parts = path.split("/");
                if (parts.length < 4 || parts[2].isEmpty()) {
                    status = 400;
                    body = "{\"error\":\"The API key is missing.\"}";
                } else {
                    String[] position = parts[3].split(",");
                    // The query string is not read, so options the real Forecast.io service takes,
                    // such as units, change nothing: temperatures always come in Celsius and wind
                    // in km/h. Any non-empty key in the path passes.
                    body = forecastIo(Places.nearest(Double.parseDouble(position[0]), Double.parseDouble(position[1])));
                }
            } else if (path.equals("/dataApi/dispatch.pl")) {
                // As with the other two services, any non-empty apikey is accepted, not only valid
                // ones.
                if (query.getOrDefault("apikey", "").isEmpty()) {
                    status = 401;
                    body = "Unauthorized";
                } else {
                    body = meteoblue(Places.nearest(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon"))));
                }
            } else {
                status = 404;
                body = "Not found";
            }
        } catch (RuntimeException e) {
            status = 400;
            body = "Bad request";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String encoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (status == 200 && encoding != null && encoding.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(bytes);
            }
            bytes = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String f(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    private static double kelvin(double celsius) {
        return celsius + 273.15;
    }

    /** The place's local time now, as milliseconds read in UTC. */
    private static long localNow(Places.Place place) {
        return System.currentTimeMillis() + (long) (place.utcOffset * HOUR);
    }

    private static boolean isDay(Places.Place place) {
        long hour = localNow(place) / HOUR % 24;
        // Day and night switch at fixed local hours 6 and 20, not at the place's real sunrise and
        // sunset. For example, with utcOffset 1.0 at 19:30 UTC, the local hour is 20, so the icon
        // gets "n".
        return hour >= 6 && hour < 20;
    }

    private static String openWeatherMapIcon(String condition, boolean day) {
        String code = condition.equals("clear") ? "01" : condition.equals("partly-cloudy") ? "02"
                : condition.equals("cloudy") ? "04" : condition.equals("rain") ? "10" : condition.equals("snow") ? "13"
                : condition.equals("thunderstorm") ? "11" : "50";
        return code + (day ? "d" : "n");
    }

    private static String openWeatherMapNow(Places.Place p) {
        // Only the fields listed here are sent; the real response carries more, such as the
        // weather id and description, sunrise and sunset.
        return f("{\"coord\":{\"lon\":%.2f,\"lat\":%.2f},\"weather\":[{\"icon\":\"%s\"}],\"main\":{\"temp\":%.2f,"
                        + "\"temp_min\":%.2f,\"temp_max\":%.2f,\"humidity\":%d},\"wind\":{\"speed\":%.2f,\"deg\":%d},"
                        + "\"clouds\":{\"all\":%d},\"name\":\"%s\"}",
                p.lon, p.lat, openWeatherMapIcon(p.condition, isDay(p)), kelvin(p.temp), kelvin(p.todayMin),
                kelvin(p.todayMax), p.humidity, p.windKmh / 3.6, p.windDegrees, p.cloudCover, p.name);
    }

    private static String openWeatherMapDays(Places.Place p) {
        StringBuilder list = new StringBuilder(f("{\"temp\":{\"min\":%.2f,\"max\":%.2f},\"weather\":[{\"icon\":\"%s\"}]}",
                kelvin(p.todayMin), kelvin(p.todayMax), openWeatherMapIcon(p.condition, true)));
        for (int d = 0; d < 3; d++) {
            list.append(f(",{\"temp\":{\"min\":%.2f,\"max\":%.2f},\"weather\":[{\"icon\":\"%s\"}]}",
                    kelvin(p.days[d][0]), kelvin(p.days[d][1]), openWeatherMapIcon(p.dayConditions[d], true)));
        }
        return "{\"cnt\":4,\"list\":[" + list + "]}";
    }

    private static String forecastIoIcon(String condition, boolean day) {
        return condition.equals("clear") || condition.equals("partly-cloudy") ? condition + (day ? "-day" : "-night") : condition;
    }

    private static String forecastIo(Places.Place p) {
        long hour = System.currentTimeMillis() / HOUR * 3600;
        StringBuilder hourly = new StringBuilder();
        for (int i = 0; i < 48; i++) {
            hourly.append(i == 0 ? "" : ",").append(f("{\"time\":%d,\"precipProbability\":%.2f}", hour + i * 3600L, p.precipitation / 100.0));
        }
        StringBuilder daily = new StringBuilder(f("{\"icon\":\"%s\",\"temperatureMin\":%.2f,\"temperatureMax\":%.2f}",
                forecastIoIcon(p.condition, true), p.todayMin, p.todayMax));
        for (int d = 0; d < 3; d++) {
            daily.append(f(",{\"icon\":\"%s\",\"temperatureMin\":%.2f,\"temperatureMax\":%.2f}",
                    forecastIoIcon(p.dayConditions[d], true), p.days[d][0], p.days[d][1]));
        }
        return f("{\"latitude\":%.2f,\"longitude\":%.2f,\"currently\":{\"icon\":\"%s\",\"temperature\":%.2f,\"humidity\":%.2f,"
                        + "\"windSpeed\":%.2f,\"windBearing\":%d,\"cloudCover\":%.2f},\"hourly\":{\"data\":[%s]},\"daily\":{\"data\":[%s]}}",
                p.lat, p.lon, forecastIoIcon(p.condition, isDay(p)), p.temp, p.humidity / 100.0, p.windKmh, p.windDegrees,
                p.cloudCover / 100.0, hourly, daily);
    }

    private static int pictocode(String condition) {
        return condition.equals("clear") ? 1 : condition.equals("partly-cloudy") ? 4 : condition.equals("cloudy") ? 8
                : condition.equals("rain") ? 23 : condition.equals("snow") ? 24 : condition.equals("thunderstorm") ? 27 : 16;
    }

    /** A day's temperature: its min at 8 and 20 o'clock, its max at 14. */
    private static double temperature(double min, double max, int hour) {
        return min + (max - min) * Math.max(0, 1 - Math.abs(hour - 14) / 6.0);
    }

    private static String meteoblue(Places.Place p) {
        SimpleDateFormat date = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        long local = localNow(p);
        int hourNow = (int) (local / HOUR % 24);
        StringBuilder feed = new StringBuilder("<station>\n");
        // Sunrise and sunset are always 06:00 and 20:00, whatever the place and date.
        feed.append(f("%s;%.2f;%.2f;%s;0;0;0;UTC%+.1fh;06:00;20:00\n", p.name, p.lat, p.lon, p.country, p.utcOffset));
        for (int d = 0; d < 4; d++) {
            String day = date.format(new Date(local + d * 24 * HOUR));
            double min = d == 0 ? p.todayMin : p.days[d - 1][0];
            double max = d == 0 ? p.todayMax : p.days[d - 1][1];
            String condition = d == 0 ? p.condition : p.dayConditions[d - 1];
            for (int h = 0; h < 24; h++) {
                double temp = d == 0 && h == hourNow ? p.temp : temperature(min, max, h);
                feed.append(f("%s;0;%02d;0;%.1f;%.1f;%d;0;%d;0;0;0;%d;0;0;%d;0;%d\n", day, h, temp, p.windKmh,
                        p.windDegrees, p.cloudCover, p.precipitation, p.humidity, pictocode(condition)));
            }
        }
        return feed.toString();
    }
}
