// Stand-in for Facebook's graph server (graph.facebook.com), which cannot be reached from here, for the Facebook SDK
// stand-in's GraphRequest (point the system property "facebook.graph.url" at url()). Its albums are the sub-folders
// of the folder it is given, their photos the images in each:
//   /me/albums                      {"data":[{"id","name","count"}], "paging":{"next"}}   (pages of pageSize)
//   /{albumId}/photos               {"data":[{"id","picture","images":[{"source","width","height"}]}], "paging"}
//   /{albumId}/picture?type=album   the album's first image;  /{photoId}/picture, /{photoId}/image: the photo
// Graph calls without an access_token are refused (400), as by the real server.
package com.calravio.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;

public class FacebookGraphServer extends LoopbackServer {

    private final File folder;
    private final int pageSize;

    public FacebookGraphServer(File folder, int pageSize) throws IOException {
        this.folder = folder;
        this.pageSize = pageSize;
    }

    @Override
    protected void answer(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        String[] parts = path.substring(1).split("/");
        if (parts.length != 2) {
            sendText(exchange, 404, "text/plain", "not found");
            return;
        }
        String id = parts[0];
        String edge = parts[1];
        if (edge.equals("picture") || edge.equals("image")) {
            sendFile(exchange, id.startsWith("photo") ? photo(id) : firstImage(album(id)));
            return;
        }
        String token = query.get("access_token");
        if (token == null || token.length() == 0) {
            sendText(exchange, 400, "application/json",
                    "{\"error\":{\"message\":\"An active access token must be used\",\"code\":2500}}");
            return;
        }
        try {
            if (id.equals("me") && edge.equals("albums")) {
                sendText(exchange, 200, "application/json", albums(path, query).toString());
            } else if (edge.equals("photos") && album(id) != null) {
                sendText(exchange, 200, "application/json", photos(id, path, query).toString());
            } else {
                sendText(exchange, 404, "application/json", "{\"error\":{\"message\":\"Unknown path\",\"code\":803}}");
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private JSONObject albums(String path, Map<String, String> query) throws JSONException, IOException {
        File[] albums = folders(folder);
        int start = after(query);
        JSONArray data = new JSONArray();
        for (int i = start; i < albums.length && i < start + pageSize; i++) {
            // Album ids are "album" followed by the folder's index in name order, not the numeric
            // ids the real Graph API gives, so an id shifts when a folder is added or removed.
            data.put(new JSONObject().put("id", "album" + i).put("name", albums[i].getName())
                    .put("count", images(albums[i]).length));
        }
        return page(data, start, albums.length, path, query);
    }

    private JSONObject photos(String albumId, String path, Map<String, String> query)
            throws JSONException, IOException {
        File[] photos = images(album(albumId));
        int albumIndex = Integer.parseInt(albumId.substring("album".length()));
        int start = after(query);
        JSONArray data = new JSONArray();
        for (int i = start; i < photos.length && i < start + pageSize; i++) {
            String photoId = "photo" + albumIndex + "_" + i;
            // Each entry of images holds only source, without the height and width that the real
            // Graph API gives for every size.
            data.put(new JSONObject().put("id", photoId).put("picture", url() + "/" + photoId + "/picture")
                    .put("images", new JSONArray().put(new JSONObject()
                            .put("source", url() + "/" + photoId + "/image"))));
        }
        return page(data, start, photos.length, path, query);
    }

    private JSONObject page(JSONArray data, int start, int total, String path, Map<String, String> query)
            throws JSONException, IOException {
        JSONObject answer = new JSONObject().put("data", data);
        JSONObject paging = new JSONObject();
        if (start + pageSize < total) {
            StringBuilder next = new StringBuilder(url() + path + "?");
            for (Map.Entry<String, String> e : query.entrySet()) {
                if (!e.getKey().equals("after")) {
                    next.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
                }
            }
            // Here after is a plain item offset and paging holds only next, whereas the real Graph
            // API also returns opaque before and after cursors under paging.cursors.
            paging.put("next", next.append("after=").append(start + pageSize).toString());
        }
        return answer.put("paging", paging);
    }

    private static int after(Map<String, String> query) {
        String after = query.get("after");
        return after == null ? 0 : Integer.parseInt(after);
    }

    private File album(String albumId) {
        File[] albums = folders(folder);
        try {
            int i = Integer.parseInt(albumId.substring("album".length()));
            return i >= 0 && i < albums.length ? albums[i] : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private File photo(String photoId) {
        String[] ids = photoId.substring("photo".length()).split("_");
        File album = album("album" + ids[0]);
        File[] photos = album == null ? new File[0] : images(album);
        int i = Integer.parseInt(ids[1]);
        return i >= 0 && i < photos.length ? photos[i] : null;
    }

    private static File firstImage(File album) {
        File[] photos = album == null ? new File[0] : images(album);
        return photos.length > 0 ? photos[0] : null;
    }
}
