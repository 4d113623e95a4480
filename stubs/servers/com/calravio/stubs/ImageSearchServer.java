// Stand-in for the image-search engines that SearchFragment asks (Google, Picasa, DuckDuckGo, Flickr, Bing, Imgur,
// Baidu), which cannot be reached from here (point the system properties "search.url.<engine>" at
// url() + "/<engine>?q="). Any path with a query answers a results page: an HTML page linking, with a thumbnail, every
// image of the folder it is given whose file name holds the searched word (the value of q, text or word);
// /images/<file> serves the image.
package com.calravio.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;

public class ImageSearchServer extends LoopbackServer {

    private final File folder;

    public ImageSearchServer(File folder) throws IOException {
        this.folder = folder;
    }

    @Override
    protected void answer(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        if (path.startsWith("/images/")) {
            String name = path.substring("/images/".length());
            File file = new File(folder, name);
            sendFile(exchange, name.contains("/") ? null : file);
            return;
        }
        String word = query.containsKey("q") ? query.get("q")
                : query.containsKey("text") ? query.get("text") : query.get("word");
        if (word == null) {
            sendText(exchange, 400, "text/plain", "no search word");
            return;
        }
        StringBuilder page = new StringBuilder("<html><head><title>" + escape(word)
                + " - image search</title></head><body>\n");
        String lower = word.toLowerCase(Locale.ROOT).trim();
        for (File f : images(folder)) {
            if (lower.length() > 0 && f.getName().toLowerCase(Locale.ROOT).contains(lower)) {
                String link = url() + "/images/" + f.getName();
                page.append("<a href=\"").append(escape(link)).append("\"><img src=\"").append(escape(link))
                        .append("\" alt=\"").append(escape(f.getName())).append("\"></a>\n");
            }
        }
        sendText(exchange, 200, "text/html", page.append("</body></html>\n").toString());
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
