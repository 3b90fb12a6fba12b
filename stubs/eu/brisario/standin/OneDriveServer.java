// Stand-in for the OneDrive API (v1.0), not the real service: a small working replacement over a local
// folder, serving on 127.0.0.1 just the endpoints the OneDrive SDK stand-in (com.onedrive.sdk) calls:
// GET {root}/drive/root[:/{path}:] (item), .../children (filter "folder ne null", "file ne null",
// "image ne null", "video ne null"; pages of pageSize items linked by @odata.nextLink), .../content,
// .../thumbnails (links served without a token, like the real pre-signed ones); PUT .../content;
// POST with X-HTTP-Method-Override: PATCH (rename); POST .../children (new folder); DELETE.
// Tests and runs start it and set the system property "onedrive.api.url" to serviceRoot().
package eu.brisario.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class OneDriveServer extends StandInServer {

    private static final String PREFIX = "/v1.0/drive/root";

    public OneDriveServer(File root, String token) {
        super(root, token);
    }

    /** The value for the system property onedrive.api.url. */
    public String serviceRoot() {
        return url() + "/v1.0";
    }

    @Override
    protected boolean open(HttpExchange exchange) {
        return exchange.getRequestURI().getRawPath().startsWith("/thumb/");
    }

    @Override
    protected void handle(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (override != null) {
            method = override;
        }
        String raw = exchange.getRequestURI().getRawPath();
        if (raw.startsWith("/thumb/")) {
            File file = file(raw.substring("/thumb/".length()));
            if (!file.isFile()) {
                error(exchange, 404, "itemNotFound", "Item does not exist");
            } else {
                send(exchange, 200, mimeType(file.getName()), Files.readAllBytes(file.toPath()));
            }
            return;
        }
        if (!raw.startsWith(PREFIX)) {
            error(exchange, 400, "invalidRequest", "Unknown endpoint");
            return;
        }
        String rest = raw.substring(PREFIX.length());
        String encodedPath = "";
        if (rest.startsWith(":/")) {
            int end = rest.indexOf(':', 2);
            if (end < 0) {
                error(exchange, 400, "invalidRequest", "Bad path");
                return;
            }
            encodedPath = rest.substring(2, end);
            rest = rest.substring(end + 1);
        }
        File file = file(encodedPath);
        if (method.equals("PUT") && rest.equals("/content")) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), body(exchange));
            json(exchange, 201, item(file));
            return;
        }
        if (!file.exists()) {
            error(exchange, 404, "itemNotFound", "Item does not exist");
            return;
        }
        if (method.equals("GET") && rest.isEmpty()) {
            json(exchange, 200, item(file));
        } else if (method.equals("GET") && rest.equals("/content")) {
            // The file's bytes come back directly with 200, while the real API answers GET
            // .../content with a 302 redirect to a pre-signed download URL.
            send(exchange, 200, mimeType(file.getName()), Files.readAllBytes(file.toPath()));
        } else if (method.equals("GET") && rest.equals("/children")) {
            children(exchange, file);
        } else if (method.equals("GET") && rest.equals("/thumbnails")) {
            JSONObject set = new JSONObject().put("id", "0");
            for (String size : Arrays.asList("small", "medium", "large")) {
                // Every size gets the same 64 by 48 dimensions and a link to the whole original
                // file, while the real service returns scaled images whose sizes differ.
                set.put(size, new JSONObject().put("url", url() + "/thumb/" + encodedPath).put("width", 64).put("height", 48));
            }
            json(exchange, 200, new JSONObject().put("value", new JSONArray().put(set)));
        } else if (method.equals("PATCH") && rest.isEmpty()) {
            // Only "name" is read from the body, so a parentReference never moves the item, as it
            // does in the real PATCH.
            String name = jsonBody(exchange).optString("name", null);
            File target = name == null ? file : new File(file.getParentFile(), name);
            if (target.exists() && !target.equals(file)) {
                error(exchange, 409, "nameAlreadyExists", "An item with this name already exists");
            } else if (!file.renameTo(target)) {
                error(exchange, 500, "generalException", "Rename failed");
            } else {
                json(exchange, 200, item(target));
            }
        } else if (method.equals("POST") && rest.equals("/children")) {
            File folder = new File(file, jsonBody(exchange).getString("name"));
            if (folder.exists()) {
                error(exchange, 409, "nameAlreadyExists", "An item with this name already exists");
            } else {
                folder.mkdir();
                json(exchange, 201, item(folder));
            }
        } else if (method.equals("DELETE") && rest.isEmpty()) {
            // The item is removed from disk for good, while the real service moves deleted items
            // to the recycle bin.
            deleteAll(file);
            send(exchange, 204, null, null);
        } else {
            error(exchange, 400, "invalidRequest", "Unknown request " + method + " " + raw);
        }
    }

    private void children(HttpExchange exchange, File folder) throws IOException, JSONException {
        Map<String, String> query = query(exchange);
        String filter = query.get("filter");
        File[] files = folder.listFiles();
        List<File> kept = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files);
            for (File child : files) {
                String type = mimeType(child.getName());
                boolean keep = filter == null
                        || (child.isDirectory() ? filter.contains("folder ne null")
                        : filter.contains("file ne null") && (filter.contains("image ne null") && type.startsWith("image/")
                        || filter.contains("video ne null") && type.startsWith("video/")));
                if (keep) {
                    kept.add(child);
                }
            }
        }
        int skip = query.containsKey("skip") ? Integer.parseInt(query.get("skip")) : 0;
        JSONArray values = new JSONArray();
        for (int i = skip; i < kept.size() && i < skip + pageSize; i++) {
            values.put(item(kept.get(i)));
        }
        JSONObject page = new JSONObject().put("value", values);
        if (skip + pageSize < kept.size()) {
            // The next link pages with a plain skip offset, while the real service puts an opaque
            // $skiptoken in it.
            StringBuilder next = new StringBuilder(url()).append(exchange.getRequestURI().getRawPath()).append("?skip=").append(skip + pageSize);
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    if (!pair.startsWith("skip=")) {
                        next.append('&').append(pair);
                    }
                }
            }
            page.put("@odata.nextLink", next.toString());
        }
        json(exchange, 200, page);
    }

    /** The local file of an encoded path ("a/b%20c"). */
    private File file(String encodedPath) {
        File file = root;
        for (String segment : encodedPath.split("/")) {
            String name = decode(segment);
            if (!name.isEmpty() && !name.equals(".") && !name.equals("..")) {
                file = new File(file, name);
            }
        }
        return file;
    }

    private JSONObject item(File file) throws JSONException {
        String path = root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
        // Ids here are root-relative paths, unlike the opaque ids of the real service, and items
        // carry no parentReference, eTag or webUrl.
        JSONObject item = new JSONObject()
                .put("id", path.isEmpty() ? "root" : path)
                .put("name", path.isEmpty() ? "root" : file.getName())
                .put("size", file.isFile() ? file.length() : 0)
                .put("lastModifiedDateTime", isoTime(file.lastModified()));
        if (file.isDirectory()) {
            String[] children = file.list();
            item.put("folder", new JSONObject().put("childCount", children == null ? 0 : children.length));
        } else {
            String type = mimeType(file.getName());
            item.put("file", new JSONObject().put("mimeType", type));
            if (type.startsWith("image/")) {
                item.put("image", new JSONObject());
            } else if (type.startsWith("video/")) {
                item.put("video", new JSONObject());
            }
        }
        return item;
    }

    @Override
    protected void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        try {
            json(exchange, status, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)));
        } catch (JSONException e) {
            send(exchange, status, null, null);
        }
    }
}
