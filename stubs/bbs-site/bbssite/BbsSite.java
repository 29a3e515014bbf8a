/*
 * Serves pages by request path alone and never reads cookies or other headers, so a board that the
 * public site puts behind its over-18 question opens directly here.
 */
package bbssite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the BBS web site at DOMAIN (see README, stubs/), which this machine cannot reach.
 * It serves, on 127.0.0.1, the pages the app fetches, rendered from a data folder on every request:
 * <ul>
 * <li>hotboard.txt: one hot board a line, "name TAB title", served as /hotboard.html;</li>
 * <li>BOARD/ID.txt: one article a file, oldest first by file name, served as /bbs/BOARD/ID.html
 * and listed 20 a page on /bbs/BOARD/indexN.html (page 1 the oldest; index.html the newest).
 * The file starts with "key: value" lines (push, days_ago, author, title, and "deleted: yes" for
 * a row with no link), then a blank line and the body; a line "--" ends the body, and each line
 * after it is a push: "tag TAB user TAB content TAB ip date time".</li>
 * </ul>
 * Dates are days before today, so the data stays current. Run: java BbsSite.java DATA PORT
 */
public final class BbsSite {

    private static final int PAGE_SIZE = 20;
    private static final Pattern HOT = Pattern.compile("/hotboard\\.html");
    private static final Pattern INDEX = Pattern.compile("/bbs/([\\w-]+)/index(\\d*)\\.html");
    private static final Pattern ARTICLE = Pattern.compile("/bbs/([\\w-]+)/([\\w.-]+)\\.html");

    private BbsSite() {
    }

    public static void main(String[] args) throws IOException {
        start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("BBS site stand-in on http://127.0.0.1:" + args[1] + " serving " + args[0]);
    }

    public static HttpServer start(Path data, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> serve(data, exchange));
        server.start();
        return server;
    }

    private static void serve(Path data, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String page = null;
        Matcher m;
        try {
            if (HOT.matcher(path).matches()) {
                page = hotBoards(data);
            } else if ((m = INDEX.matcher(path)).matches()) {
                page = boardPage(data, m.group(1), m.group(2));
            } else if ((m = ARTICLE.matcher(path)).matches()) {
                page = article(data, m.group(1), m.group(2));
            }
        } catch (IOException e) {
            page = null;
        }
        byte[] body = (page != null ? page : "404 - Not Found.").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(page != null ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String hotBoards(Path data) throws IOException {
        StringBuilder html = head("熱門看板").append("<div class=\"b-list-container action-bar-margin bbs-screen\">\n");
        for (String line : Files.readAllLines(data.resolve("hotboard.txt"), StandardCharsets.UTF_8)) {
            String[] board = line.split("\t", 2);
            if (board[0].isEmpty()) {
                continue;
            }
            html.append("<div class=\"b-ent\"><a class=\"board\" href=\"/bbs/").append(escape(board[0]))
                    .append("/index.html\"><div class=\"board-name\">").append(escape(board[0]))
                    .append("</div><div class=\"board-title\">").append(escape(board.length > 1 ? board[1] : ""))
                    .append("</div></a></div>\n");
        }
        return html.append("</div>\n</body></html>\n").toString();
    }

    /** page is "" for the newest page, else the page number from 1 (the oldest). */
    private static String boardPage(Path data, String board, String page) throws IOException {
        if (!Files.isDirectory(data.resolve(board))) {
            return null;
        }
        List<Path> articles = articleFiles(data.resolve(board));
        int pages = Math.max(1, (articles.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int number = page.isEmpty() ? pages : Integer.parseInt(page);
        if (number < 1 || number > pages) {
            return null;
        }
        String base = "/bbs/" + board + "/index";
        // The newest page ends with its last article row, whereas the public site adds a separator
        // and the pinned rows below it there.
        StringBuilder html = head("看板 " + board + " 文章列表")
                .append("<div class=\"action-bar\"><div class=\"btn-group btn-group-paging\">\n")
                .append(pagingLink(base + "1.html", "最舊"))
                .append(pagingLink(number > 1 ? base + (number - 1) + ".html" : null, "‹ 上頁"))
                .append(pagingLink(number < pages ? base + (number + 1) + ".html" : null, "下頁 ›"))
                .append(pagingLink(base + ".html", "最新"))
                .append("</div></div>\n<div class=\"r-list-container action-bar-margin bbs-screen\">\n");
        for (Path file : articles.subList((number - 1) * PAGE_SIZE, Math.min(number * PAGE_SIZE, articles.size()))) {
            Map<String, String> header = header(Files.readAllLines(file, StandardCharsets.UTF_8));
            LocalDate date = date(header);
            String title = escape(header.getOrDefault("title", ""));
            boolean deleted = "yes".equals(header.get("deleted"));
            html.append("<div class=\"r-ent\"><div class=\"nrec\"><span class=\"hl\">")
                    .append(escape(header.getOrDefault("push", ""))).append("</span></div><div class=\"title\">")
                    .append(deleted ? title : "<a href=\"/bbs/" + board + "/" + id(file) + ".html\">" + title + "</a>")
                    .append("</div><div class=\"meta\"><div class=\"author\">")
                    .append(escape(header.getOrDefault("author", "").split(" ")[0]))
                    .append("</div><div class=\"date\">")
                    .append(String.format("%2d/%02d", date.getMonthValue(), date.getDayOfMonth()))
                    .append("</div></div></div>\n");
        }
        return html.append("</div>\n</body></html>\n").toString();
    }

    private static String article(Path data, String board, String id) throws IOException {
        Path file = data.resolve(board).resolve(id + ".txt");
        if (!Files.isRegularFile(file)) {
            return null;
        }
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        Map<String, String> header = header(lines);
        // Every article time reads 12:00:00 on the day that days_ago gives, where the public site
        // shows when the article was posted.
        String time = date(header).format(DateTimeFormatter.ofPattern("EEE MMM d 12:00:00 yyyy", Locale.US));
        StringBuilder html = head(header.getOrDefault("title", ""))
                .append("<div id=\"main-container\"><div id=\"main-content\" class=\"bbs-screen bbs-content\">")
                .append(metaline("article-metaline", "作者", header.get("author")))
                .append(metaline("article-metaline-right", "看板", board))
                .append(metaline("article-metaline", "標題", header.get("title")))
                .append(metaline("article-metaline", "時間", time))
                .append('\n');
        boolean pushes = false;
        for (String line : lines.subList(Math.min(header.size() + 1, lines.size()), lines.size())) {
            if (pushes) {
                String[] push = line.split("\t", 4);
                if (push.length == 4) {
                    html.append("<div class=\"push\"><span class=\"hl push-tag\">").append(escape(push[0]))
                            .append(" </span><span class=\"f3 hl push-userid\">").append(escape(push[1]))
                            .append("</span><span class=\"f3 push-content\">: ").append(escape(push[2]))
                            .append("</span><span class=\"push-ipdatetime\"> ").append(escape(push[3]))
                            .append("\n</span></div>");
                }
            } else {
                pushes = line.equals("--");
                html.append(escape(line)).append('\n');
            }
        }
        return html.append("</div></div>\n</body></html>\n").toString();
    }

    private static List<Path> articleFiles(Path board) throws IOException {
        try (Stream<Path> files = Files.list(board)) {
            return files.filter(f -> f.getFileName().toString().endsWith(".txt")).sorted().collect(Collectors.toList());
        }
    }

    /** The "key: value" lines up to the first blank line. */
    private static Map<String, String> header(List<String> lines) {
        Map<String, String> header = new LinkedHashMap<>();
        for (String line : lines) {
            int colon = line.indexOf(": ");
            if (line.isEmpty() || colon < 0) {
                break;
            }
            header.put(line.substring(0, colon), line.substring(colon + 2));
        }
        return header;
    }

    private static LocalDate date(Map<String, String> header) {
        return LocalDate.now().minusDays(Long.parseLong(header.getOrDefault("days_ago", "0").trim()));
    }

    private static String id(Path file) {
        String name = file.getFileName().toString();
        return name.substring(0, name.length() - ".txt".length());
    }

    private static StringBuilder head(String title) {
        return new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(escape(title)).append("</title></head>\n<body>\n");
    }

    private static String pagingLink(String href, String text) {
        return href == null ? "<a class=\"btn wide disabled\">" + text + "</a>\n"
                : "<a class=\"btn wide\" href=\"" + href + "\">" + text + "</a>\n";
    }

    private static String metaline(String kind, String tag, String value) {
        return "<div class=\"" + kind + "\"><span class=\"article-meta-tag\">" + tag
                + "</span><span class=\"article-meta-value\">" + escape(value == null ? "" : value) + "</span></div>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
