// Stand-in for the PrintaCase case server (KodakPrintaCase at 203.0.113.10:8080 in Phonecase.SERVER_URL), which
// cannot be reached from here (point the system property "phonecase.server.url" at url() + "/KodakPrintaCase/").
// Its answers are computed from the folder and the list of phones it is given:
//   PhoneList?phone_type=1|0        {"result":[{"name","id","case_phone_image","total_image","total_crop_image",
//                                   "device_type"}]}, the given phones of that type (1 = iPhone, 0 = Android),
//                                   with the images phones/<name>/case.png, total.png, crop.png of the folder
//   CategoryList                    {"result":[{"id","name","uncheck_icon_image","check_icon_image"}]}: one per
//                                   sub-folder of categories/ (icons: its first image)
//   ImageInCategoryList?categoryid= {"result":[{"id","image","preview_image"}]}: the images of that sub-folder
//   getImage?id=                    the bytes of the image with that id (ids number the folder's image files)
package com.calravio.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CaseServer extends LoopbackServer {

    public static final String IPHONE = "1";
    public static final String ANDROID = "0";

    private final File folder;
    /** Each phone as {phone_type, name}. */
    private final List<String[]> phones;
    /** Every image file of the folder; its id is its index. */
    private final List<File> imageFiles = new ArrayList<File>();

    public CaseServer(File folder, List<String[]> phones) throws IOException {
        this.folder = folder;
        this.phones = phones;
        collect(folder);
    }

    private void collect(File dir) {
        for (File f : images(dir)) {
            imageFiles.add(f);
        }
        for (File sub : folders(dir)) {
            collect(sub);
        }
    }

    /** The id under which getImage serves this file ("" if it is not an image of the folder). */
    public String idOf(File file) {
        int i = imageFiles.indexOf(file);
        return i < 0 ? "" : String.valueOf(i);
    }

    @Override
    protected void answer(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        String call = path.substring(path.lastIndexOf('/') + 1);
        try {
            if (call.equals("PhoneList")) {
                sendJson(exchange, phoneList(query.get("phone_type")));
            } else if (call.equals("CategoryList")) {
                sendJson(exchange, categoryList());
            } else if (call.equals("ImageInCategoryList")) {
                sendJson(exchange, imageList(query.get("categoryid")));
            } else if (call.equals("getImage")) {
                String id = query.get("id");
                int i = id == null || !id.matches("\\d+") ? -1 : Integer.parseInt(id);
                sendFile(exchange, i >= 0 && i < imageFiles.size() ? imageFiles.get(i) : null);
            } else {
                sendText(exchange, 404, "text/plain", "not found");
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private static void sendJson(HttpExchange exchange, JSONArray result) throws IOException, JSONException {
        sendText(exchange, 200, "application/json", new JSONObject().put("result", result).toString());
    }

    private JSONArray phoneList(String phoneType) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < phones.size(); i++) {
            String[] phone = phones.get(i);
            if (!phone[0].equals(phoneType)) {
                continue;
            }
            File dir = new File(new File(folder, "phones"), phone[1]);
            result.put(new JSONObject().put("name", phone[1]).put("id", String.valueOf(i + 1))
                    .put("case_phone_image", idOf(new File(dir, "case.png")))
                    .put("total_image", idOf(new File(dir, "total.png")))
                    .put("total_crop_image", idOf(new File(dir, "crop.png")))
                    .put("device_type", phone[0]));
        }
        return result;
    }

    private JSONArray categoryList() throws JSONException {
        JSONArray result = new JSONArray();
        File[] categories = folders(new File(folder, "categories"));
        for (int i = 0; i < categories.length; i++) {
            File[] files = images(categories[i]);
            String icon = files.length > 0 ? idOf(files[0]) : "";
            result.put(new JSONObject().put("id", String.valueOf(i + 1)).put("name", categories[i].getName())
                    .put("uncheck_icon_image", icon).put("check_icon_image", icon));
        }
        return result;
    }

    private JSONArray imageList(String categoryId) throws JSONException {
        JSONArray result = new JSONArray();
        File[] categories = folders(new File(folder, "categories"));
        int i = categoryId == null || !categoryId.matches("\\d+") ? -1 : Integer.parseInt(categoryId) - 1;
        if (i >= 0 && i < categories.length) {
            for (File f : images(categories[i])) {
                result.put(new JSONObject().put("id", idOf(f)).put("image", idOf(f)).put("preview_image", idOf(f)));
            }
        }
        return result;
    }
}
