/*
 * Stand-in for the service's server, for running and testing the app locally.
 * Not part of the app: it is never packed into the MIDlet jar.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * The apps tab (jobs 83-86): the three-day forecast (Request 206, HTTP GET
 * {@code <weather-info-url>WeatherWithPrompt.aspx?CityCode=<code>}, answered as
 * ResponseHandler.parseWeather reads it: one {@code weather} per day and one {@code display}), the
 * web navigation channels (Request 204, POST {@code <ams-url>getamsconfig.aspx}, answered as
 * parseAmsData and WeatherPage read it: {@code applications} with one child per group holding
 * {@code channel name url} children, 304 when the client has that version), and the free
 * forwarding of a forecast by SMS (Request 361 "WeatherReport").
 *
 * <p>Forecasts come from data/weather.txt (keyed by the city codes of the app's /wpc table), the
 * channels from data/nav.txt; both are loaded into the {@link State} at start. A city code the
 * stand-in doesn't know is answered 404, which the app retries and then shows as its failure row.
 */
final class WeatherArea {
    private final Server server;

    WeatherArea(Server server) {
        this.server = server;
        try {
            for (String[] w : lines(System.getProperty("standin.weather", "stubs/standin/data/weather.txt"))) {
                String[] row = new String[1 + 5 * (w.length - 2)];
                row[0] = w[1];
                for (int day = 2; day < w.length; day++) {
                    String[] f = w[day].split(",", -1);
                    if (f.length != 5) {
                        throw new IOException("weather.txt: a day needs 5 fields: " + w[day]);
                    }
                    System.arraycopy(f, 0, row, 1 + 5 * (day - 2), 5);
                }
                server.state().forecasts.put(w[0], row);
            }
            for (String[] w : lines(System.getProperty("standin.nav", "stubs/standin/data/nav.txt"))) {
                server.state().navigation.add(new String[] {w[0], w[1], w[2]});
            }
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    void register(HttpSide http, SocketSide side) {
        http.on("/weather/WeatherWithPrompt.aspx", this::weather);
        http.on("/ams/getamsconfig.aspx", this::channels);
        side.onWhen(11, 105, p -> "WeatherReport".equals(p.tree().get(0xC3, 0x80)), this::forward);
    }

    /** The '|'-separated words of each line that is not blank or a '#' comment; none if the file is missing. */
    private static List<String[]> lines(String name) throws IOException {
        List<String[]> out = new ArrayList<String[]>();
        Path file = Paths.get(name);
        if (!Files.isReadable(file)) {
            return out;
        }
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.trim().length() > 0 && !line.trim().startsWith("#")) {
                out.add(line.trim().split("\\|"));
            }
        }
        return out;
    }

    /** 206: the forecast of CityCode, dated from today; 404 for a code with no forecast. */
    private void weather(HttpSide.Call call) throws IOException {
        String code = call.query.get("CityCode");
        String[] row;
        synchronized (server.state()) {
            row = code == null ? null : server.state().forecasts.get(code);
        }
        if (row == null) {
            call.reply(404, "text/plain", "unknown city".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String[] tags = {"code", "description", "temperature", "wind-direction", "wind-power"};
        Calendar day = Calendar.getInstance();
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
        StringBuilder xml = new StringBuilder("<weather-info>");
        for (int d = 0; 1 + 5 * d < row.length; d++) {
            xml.append("<weather><date>").append(date.format(day.getTime())).append("</date>");
            for (int i = 0; i < tags.length; i++) {
                xml.append('<').append(tags[i]).append('>').append(Xml.esc(row[1 + 5 * d + i]))
                        .append("</").append(tags[i]).append('>');
            }
            xml.append("</weather>");
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        xml.append("<display><city>").append(Xml.esc(row[0])).append("</city><time>")
                .append(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date()))
                .append("</time></display></weather-info>");
        call.replyXml(200, xml.toString());
    }

    /**
     * 361 "WeatherReport": C0{C2{C3{80 type, 81 mobile, 82 phrase}}}: the phrase ("我是<name> <forecast>")
     * goes free by SMS to the number, which a user with an account gets as a message from the service
     * number (ChatArea's delivery); answered 285 (sent) or 404 (no user has that number).
     */
    private void forward(ClientConnection c, Packet p) throws IOException {
        Node c3 = p.tree().find(0xC3);
        boolean sent = server.chat().smsFromService(c, c3.get(0x81), c3.get(0x82));
        c.send(Packet.reply(p, sent ? 285 : 404));
    }

    /**
     * 204: the navigation entries as channel groups under {@code applications}, whose version is a
     * checksum of the entries; 304 when the client's amsversion is that version already.
     */
    private void channels(HttpSide.Call call) throws IOException {
        Map<String, StringBuilder> groups = new LinkedHashMap<String, StringBuilder>();
        CRC32 crc = new CRC32();
        synchronized (server.state()) {
            for (String[] e : server.state().navigation) {
                StringBuilder g = groups.get(e[0]);
                if (g == null) {
                    g = new StringBuilder();
                    groups.put(e[0], g);
                }
                g.append("<channel name=\"").append(Xml.esc(e[1])).append("\" url=\"").append(Xml.esc(e[2]))
                        .append("\"/>");
                crc.update((e[0] + "|" + e[1] + "|" + e[2] + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        String version = "sa-" + Long.toHexString(crc.getValue());
        Map<String, String> sent = Xml.element(call.bodyText(), "config");
        if (sent != null && version.equals(sent.get("amsversion"))) {
            call.reply(304, "text/xml", new byte[0]);
            return;
        }
        StringBuilder xml = new StringBuilder("<config><applications version=\"").append(version).append("\">");
        for (Map.Entry<String, StringBuilder> g : groups.entrySet()) {
            xml.append("<group name=\"").append(Xml.esc(g.getKey())).append("\">").append(g.getValue()).append("</group>");
        }
        xml.append("</applications><news version=\"0\"/></config>");
        call.replyXml(200, xml.toString());
    }
}
