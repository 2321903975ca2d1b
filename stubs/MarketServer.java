// Stand-in for the Yahoo finance, FRED and SIX web services, which this machine can't reach.
// Start it as root with: java stubs/MarketServer.java stubs/data
// It listens on 127.0.0.1:80, where stubs/hosts points the services' hosts, and computes every
// reply from the request and the data folder: symbols.csv, prices/SYMBOL.csv and fred/SERIES.csv.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MarketServer {

    private static final String PRICE_HEADER = "Date,Open,High,Low,Close,Volume,Adj Close\n";
    private static final Pattern YQL_SYMBOLS = Pattern.compile("in\\s*\\(\"([^\"]*)\"\\)");
    private static Path data;

    record Day(LocalDate date, double open, double high, double low, double close, long volume, double adjClose) {
    }

    public static void main(String[] args) throws IOException {
        data = Paths.get(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", MarketServer::handle);
        server.start();
        System.out.println("Serving " + data + " on 127.0.0.1:80");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        int status = 200;
        String body;
        try {
            switch (path) {
                case "/table.csv" -> body = table(q);
                // In the Yahoo quotes.csv service, the f parameter chooses the columns; this stub
                // ignores it and always gives ask, percent change from year low, exchange,
                // dividend yield, open and name, the set that f=aj6xyon asks for.
                case "/d/quotes.csv" -> body = quotesCsv(q.get("s").split(" "));
                case "/v1/public/yql" -> body = quotesXml(q.get("q"));
                case "/autoc" -> body = lookUp(q.getOrDefault("query", ""), q.get("callback"));
                // The FRED service needs an api_key and answers with an error without a valid one.
                // This stub ignores api_key and file_type and always answers in XML.
                case "/fred/series/observations" -> body = observations(q);
                case "/shares/info_market_data_download.csv" -> body = sixDownload(q.get("id"));
                default -> {
                    status = 404;
                    body = "no such service: " + path + "\n";
                }
            }
        } catch (NoSuchFileException e) {
            boolean fred = path.startsWith("/fred/");
            status = fred ? 400 : 404;
            body = fred ? "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n"
                    + "<error code=\"400\" message=\"Bad Request. The series does not exist.\"/>\n"
                    : "unknown symbol\n";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Query parameters, form-decoded: a plus is a space, so s=A+B gives "A B". */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    /** The daily rows of prices/SYMBOL.csv, newest first. */
    private static List<Day> days(String symbol) throws IOException {
        List<Day> days = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve("prices").resolve(symbol + ".csv"))) {
            String[] f = line.split(",");
            if (!f[0].equals("Date") && !line.isBlank()) {
                days.add(new Day(LocalDate.parse(f[0]), Double.parseDouble(f[1]), Double.parseDouble(f[2]),
                        Double.parseDouble(f[3]), Double.parseDouble(f[4]), Long.parseLong(f[5]), Double.parseDouble(f[6])));
            }
        }
        days.sort(Comparator.comparing(Day::date).reversed());
        return days;
    }

    /** symbols.csv by symbol: name, exch, type and dividend yield. A name may hold commas. */
    private static Map<String, String[]> tickers() throws IOException {
        Map<String, String[]> tickers = new LinkedHashMap<>();
        for (String line : Files.readAllLines(data.resolve("symbols.csv"))) {
            String[] f = line.split(",", -1);
            int n = f.length;
            if (n >= 5 && !f[0].equals("symbol")) {
                String name = String.join(",", List.of(f).subList(1, n - 3));
                tickers.put(f[0], new String[] {name, f[n - 3], f[n - 2], f[n - 1]});
            }
        }
        return tickers;
    }

    private static String num(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static String table(Map<String, String> q) throws IOException {
        LocalDate from = LocalDate.of(Integer.parseInt(q.get("c")), Integer.parseInt(q.get("a")) + 1, Integer.parseInt(q.get("b")));
        LocalDate to = LocalDate.of(Integer.parseInt(q.get("f")), Integer.parseInt(q.get("d")) + 1, Integer.parseInt(q.get("e")));
        List<Day> rows = new ArrayList<>();
        for (Day day : days(q.get("s"))) {
            if (!day.date().isBefore(from) && !day.date().isAfter(to)) {
                rows.add(day);
            }
        }
        if ("w".equals(q.get("g"))) {
            Map<LocalDate, List<Day>> weeks = new LinkedHashMap<>();
            for (Day day : rows) {
                weeks.computeIfAbsent(day.date().with(DayOfWeek.MONDAY), k -> new ArrayList<>()).add(day);
            }
            rows = new ArrayList<>();
            for (List<Day> week : weeks.values()) {
                Day first = week.get(week.size() - 1);
                Day last = week.get(0);
                rows.add(new Day(first.date(), first.open(), week.stream().mapToDouble(Day::high).max().getAsDouble(),
                        week.stream().mapToDouble(Day::low).min().getAsDouble(), last.close(),
                        week.stream().mapToLong(Day::volume).sum(), last.adjClose()));
            }
        }
        StringBuilder csv = new StringBuilder(PRICE_HEADER);
        for (Day day : rows) {
            csv.append(day.date()).append(',').append(num(day.open())).append(',').append(num(day.high())).append(',')
                    .append(num(day.low())).append(',').append(num(day.close())).append(',').append(day.volume())
                    .append(',').append(num(day.adjClose())).append('\n');
        }
        return csv.toString();
    }

    /** Ask, percent change from the year low, exchange, dividend yield, open and name; N/A where unknown. */
    private static String[] quote(String symbol, Map<String, String[]> tickers) throws IOException {
        String[] ticker = tickers.get(symbol);
        if (ticker == null || !Files.exists(data.resolve("prices").resolve(symbol + ".csv"))) {
            return new String[] {"N/A", "N/A", "N/A", "N/A", "N/A", "N/A"};
        }
        List<Day> days = days(symbol);
        Day newest = days.get(0);
        double yearLow = newest.low();
        for (Day day : days) {
            if (day.date().isAfter(newest.date().minusDays(365))) {
                yearLow = Math.min(yearLow, day.low());
            }
        }
        String change = String.format(Locale.ROOT, "%+.2f%%", (newest.close() - yearLow) / yearLow * 100);
        String yield = ticker[3].isEmpty() ? "N/A" : ticker[3];
        return new String[] {num(newest.close()), change, ticker[1], yield, num(newest.open()), ticker[0]};
    }

    private static String quotesCsv(String[] symbols) throws IOException {
        Map<String, String[]> tickers = tickers();
        StringBuilder csv = new StringBuilder();
        for (String symbol : symbols) {
            String[] v = quote(symbol, tickers);
            csv.append(v[0]).append(',').append(v[1]).append(",\"").append(v[2]).append("\",").append(v[3]).append(',')
                    .append(v[4]).append(",\"").append(v[5]).append("\"\n");
        }
        return csv.toString();
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String quotesXml(String yql) throws IOException {
        Map<String, String[]> tickers = tickers();
        StringBuilder xml = new StringBuilder("<query><results>");
        // Unlike YQL, which parses a whole query language, this stub reads only the first in
        // ("...") list of the q parameter and ignores any table, columns or conditions in the
        // query.
        Matcher m = YQL_SYMBOLS.matcher(yql);
        if (m.find()) {
            for (String symbol : m.group(1).split(",")) {
                String[] v = quote(symbol.trim(), tickers);
                xml.append("<quote symbol=\"").append(xml(symbol.trim())).append("\"><Ask>").append(xml(v[0]))
                        .append("</Ask><Name>").append(xml(v[5])).append("</Name><PercentChangeFromYearLow>").append(xml(v[1]))
                        .append("</PercentChangeFromYearLow><StockExchange>").append(xml(v[2]))
                        .append("</StockExchange><DividendYield>").append(xml(v[3])).append("</DividendYield><Open>")
                        .append(xml(v[4])).append("</Open></quote>");
            }
        }
        return xml.append("</results></query>\n").toString();
    }

    private static String json(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String lookUp(String query, String callback) throws IOException {
        String wanted = query.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (Map.Entry<String, String[]> ticker : tickers().entrySet()) {
            String symbol = ticker.getKey();
            String[] v = ticker.getValue();
            if (!wanted.isEmpty() && (symbol.toLowerCase(Locale.ROOT).contains(wanted) || v[0].toLowerCase(Locale.ROOT).contains(wanted))) {
                matches.add("{\"symbol\":" + json(symbol) + ",\"name\":" + json(v[0]) + ",\"exch\":" + json(v[1])
                        + ",\"type\":" + json(v[2]) + "}");
            }
        }
        return callback + "({\"ResultSet\":{\"Query\":" + json(query) + ",\"Result\":[" + String.join(",", matches) + "]}})\n";
    }

    private static String observations(Map<String, String> q) throws IOException {
        List<String> lines = Files.readAllLines(data.resolve("fred").resolve(q.get("series_id") + ".csv"));
        String start = q.getOrDefault("observation_start", "1776-07-04");
        String end = q.getOrDefault("observation_end", "9999-12-31");
        String today = LocalDate.now().toString();
        List<String> rows = new ArrayList<>();
        for (String line : lines) {
            String[] f = line.split(",");
            if (f.length == 2 && !f[0].equals("date") && f[0].compareTo(start) >= 0 && f[0].compareTo(end) <= 0) {
                rows.add("  <observation realtime_start=\"" + today + "\" realtime_end=\"" + today + "\" date=\"" + f[0]
                        + "\" value=\"" + xml(f[1]) + "\"/>\n");
            }
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<observations realtime_start=\"" + today + "\" realtime_end=\""
                + today + "\" observation_start=\"" + xml(start) + "\" observation_end=\"" + xml(end) + "\" count=\"" + rows.size()
                + "\">\n" + String.join("", rows) + "</observations>\n";
    }

    private static String sixDownload(String id) throws IOException {
        DateTimeFormatter format = DateTimeFormatter.ofPattern("dd.MM.yyyy");
        StringBuilder csv = new StringBuilder("SIX Swiss Exchange market data download\nid " + id + "\nDate;Close;Volume\n");
        for (Day day : days(id)) {
            csv.append(day.date().format(format)).append(';').append(num(day.close())).append(';').append(day.volume()).append('\n');
        }
        return csv.toString();
    }
}
