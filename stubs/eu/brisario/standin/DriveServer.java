// Stand-in for the Google Drive API v3, not the real service: a small working replacement over a local
// folder, serving on 127.0.0.1 just the endpoints the real client (google-api-services-drive) calls:
// files.list (q: "'id' in parents", "mimeType = '...'", "mimeType contains '...'" joined by and/or;
// pageSize and pageToken paging), files.get (metadata, or alt=media, also under /download/, with Range), files.create (metadata,
// and resumable upload), files.update (name, addParents/removeParents, resumable upload of new content),
// files.delete, and thumbnailLink (served without a token, like the real short-lived links). Ids are
// made up per file and kept across renames and moves; "root" is the folder itself. Tests and runs start
// it and set the system property "google.drive.api.url" to rootUrl().
package eu.brisario.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DriveServer extends StandInServer {

    public static final String FOLDER = "application/vnd.google-apps.folder";
    private static final Pattern IN_PARENTS = Pattern.compile("'([^']*)' in parents");
    private static final Pattern MIME = Pattern.compile("mimeType (=|contains) '([^']*)'");

    /** Relative path ("" for the root) by id, and back. */
    private final Map<String, String> paths = new HashMap<>();
    private final Map<String, String> ids = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private int nextId = 1;

    private static final class Upload {
        String fileId;
        JSONObject metadata;
        ByteArrayOutputStream content = new ByteArrayOutputStream();
    }

    public DriveServer(File root, String token) {
        super(root, token);
        paths.put("root", "");
        ids.put("", "root");
    }

    /** The value for the system property google.drive.api.url. */
    public String rootUrl() {
        return url() + "/";
    }

    /** The id the server gives a file or folder under its root ("a/b.jpg"). */
    public synchronized String id(String path) {
        String id = ids.get(path);
        if (id == null) {
            id = "id" + nextId++;
            ids.put(path, id);
            paths.put(id, path);
        }
        return id;
    }

    @Override
    protected boolean open(HttpExchange exchange) {
        return exchange.getRequestURI().getRawPath().startsWith("/thumb/");
    }

    @Override
    protected synchronized void handle(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (override != null) {
            method = override;
        }
        String raw = exchange.getRequestURI().getRawPath();
        Map<String, String> query = query(exchange);
        if (raw.startsWith("/thumb/")) {
            File file = file(decode(raw.substring("/thumb/".length())));
            if (file == null || !file.isFile()) {
                error(exchange, 404, "notFound", "File not found");
            } else {
                send(exchange, 200, mimeType(file.getName()), Files.readAllBytes(file.toPath()));
            }
        } else if (raw.startsWith("/upload/session/") && method.equals("PUT")) {
            upload(exchange, raw.substring("/upload/session/".length()));
        } else if (raw.equals("/upload/drive/v3/files") && method.equals("POST")
                || raw.startsWith("/upload/drive/v3/files/") && method.equals("PATCH")) {
            // Any uploadType other than resumable gets a 400 here, while the real Drive API also
            // accepts simple (media) and multipart uploads.
            if (!"resumable".equals(query.get("uploadType"))) {
                error(exchange, 400, "badRequest", "Only resumable uploads are served");
                return;
            }
            Upload upload = new Upload();
            upload.metadata = jsonBody(exchange);
            if (method.equals("PATCH")) {
                upload.fileId = decode(raw.substring("/upload/drive/v3/files/".length()));
                if (file(upload.fileId) == null) {
                    error(exchange, 404, "notFound", "File not found: " + upload.fileId);
                    return;
                }
            }
            String session = "s" + nextId++;
            uploads.put(session, upload);
            exchange.getResponseHeaders().set("Location", url() + "/upload/session/" + session);
            send(exchange, 200, null, null);
        } else if (raw.equals("/drive/v3/files") && method.equals("GET")) {
            list(exchange, query);
        } else if (raw.equals("/drive/v3/files") && method.equals("POST")) {
            json(exchange, 200, create(jsonBody(exchange), null));
        } else if (raw.startsWith("/drive/v3/files/") || raw.startsWith("/download/drive/v3/files/")) {
            String id = decode(raw.substring(raw.indexOf("/files/") + "/files/".length()));
            File file = file(id);
            if (file == null || !file.exists()) {
                error(exchange, 404, "notFound", "File not found: " + id);
            } else if (method.equals("GET") && "media".equals(query.get("alt"))) {
                media(exchange, file);
            } else if (method.equals("GET")) {
                json(exchange, 200, metadata(file));
            } else if (method.equals("PATCH")) {
                json(exchange, 200, update(file, jsonBody(exchange), query));
            } else if (method.equals("DELETE")) {
                deleteAll(file);
                send(exchange, 204, null, null);
            } else {
                error(exchange, 400, "badRequest", "Unknown request " + method + " " + raw);
            }
        } else {
            error(exchange, 400, "badRequest", "Unknown request " + method + " " + raw);
        }
    }

    private void list(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        List<File> all = new ArrayList<>();
        walk(root, all);
        List<File> kept = new ArrayList<>();
        for (File file : all) {
            if (matches(file, query.get("q"))) {
                kept.add(file);
            }
        }
        int size = query.containsKey("pageSize") ? Math.min(Integer.parseInt(query.get("pageSize")), pageSize) : pageSize;
        int start = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        JSONArray files = new JSONArray();
        for (int i = start; i < kept.size() && i < start + size; i++) {
            files.put(metadata(kept.get(i)));
        }
        JSONObject page = new JSONObject().put("kind", "drive#fileList").put("files", files);
        if (start + size < kept.size()) {
            page.put("nextPageToken", Integer.toString(start + size));
        }
        json(exchange, 200, page);
    }

    private static void walk(File folder, List<File> into) {
        File[] children = folder.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                into.add(child);
                if (child.isDirectory()) {
                    walk(child, into);
                }
            }
        }
    }

    /** Conjuncts joined by " and ", each a disjunction of " or " terms. */
    private boolean matches(File file, String q) {
        if (q == null || q.trim().isEmpty()) {
            return true;
        }
        for (String conjunct : q.split(" and ")) {
            boolean any = false;
            for (String term : conjunct.split(" or ")) {
                any |= term(file, term.trim().replaceAll("^\\(|\\)$", ""));
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    private boolean term(File file, String term) {
        Matcher m = IN_PARENTS.matcher(term);
        if (m.matches()) {
            File parent = file(m.group(1));
            return parent != null && parent.equals(file.getParentFile());
        }
        m = MIME.matcher(term);
        if (m.matches()) {
            String type = type(file);
            return m.group(1).equals("=") ? type.equals(m.group(2)) : type.contains(m.group(2));
        }
        // Only parent and mimeType terms are evaluated here. "trashed = false" always holds
        // because nothing is ever trashed. Any other term, such as a name or modifiedTime
        // condition, matches nothing, while the real query language evaluates those fields and
        // operators.
        return term.equals("trashed = false");
    }

    private void media(HttpExchange exchange, File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", -1);
            int from = Integer.parseInt(bounds[0]);
            int to = bounds[1].isEmpty() ? bytes.length - 1 : Math.min(Integer.parseInt(bounds[1]), bytes.length - 1);
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
            send(exchange, 206, mimeType(file.getName()), Arrays.copyOfRange(bytes, from, to + 1));
        } else {
            send(exchange, 200, mimeType(file.getName()), bytes);
        }
    }

    /** One chunk of a resumable upload: "Content-Range: bytes a-b/total" (or "/*", or "bytes * /total"). */
    private void upload(HttpExchange exchange, String session) throws IOException, JSONException {
        Upload upload = uploads.get(session);
        if (upload == null) {
            error(exchange, 404, "notFound", "No upload session " + session);
            return;
        }
        upload.content.write(body(exchange));
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        String total = range == null ? null : range.substring(range.lastIndexOf('/') + 1);
        if (total != null && (total.equals("*") || Long.parseLong(total) > upload.content.size())) {
            exchange.getResponseHeaders().set("Range", "bytes=0-" + (upload.content.size() - 1));
            send(exchange, 308, null, null);
            return;
        }
        uploads.remove(session);
        File file;
        if (upload.fileId == null) {
            file = file(create(upload.metadata, upload.content.toByteArray()).getString("id"));
        } else {
            file = file(upload.fileId);
            Files.write(file.toPath(), upload.content.toByteArray());
            update(file, upload.metadata, new HashMap<String, String>());
            file = file(upload.fileId);
        }
        json(exchange, 200, metadata(file));
    }

    private JSONObject create(JSONObject metadata, byte[] content) throws IOException, JSONException {
        JSONArray parents = metadata.optJSONArray("parents");
        File parent = file(parents == null || parents.length() == 0 ? "root" : parents.getString(0));
        if (parent == null || !parent.isDirectory()) {
            throw new IOException("No parent folder " + parents);
        }
        // The real Drive lets a folder hold several items with one name, each with its own id.
        // Here, creating a name that already exists overwrites that file and returns its existing
        // id.
        File file = new File(parent, metadata.optString("name", "Untitled"));
        // The mimeType in the metadata only separates folders from files. A file's type is always
        // derived from its name, and a modifiedTime in the metadata is ignored, while the real
        // Drive stores both as the client sends them.
        if (FOLDER.equals(metadata.optString("mimeType"))) {
            file.mkdir();
        } else {
            Files.write(file.toPath(), content == null ? new byte[0] : content);
        }
        return metadata(file);
    }

    private JSONObject update(File file, JSONObject metadata, Map<String, String> query) throws IOException, JSONException {
        String oldPath = path(file);
        File parent = file.getParentFile();
        // removeParents is never read. The item always leaves its old folder for the first
        // addParents id, while the real API removes a parent only when removeParents names it.
        if (query.containsKey("addParents")) {
            parent = file(query.get("addParents").split(",")[0]);
        }
        File target = new File(parent, metadata.optString("name", file.getName()));
        if (!target.equals(file)) {
            // A name already taken in the target folder makes this throw, while the real Drive
            // accepts duplicate names in one folder.
            if (target.exists() || !file.renameTo(target)) {
                throw new IOException("Cannot move " + oldPath + " to " + target);
            }
            String newPath = path(target);
            for (Map.Entry<String, String> entry : new HashMap<>(paths).entrySet()) {
                String path = entry.getValue();
                if (path.equals(oldPath) || path.startsWith(oldPath + "/")) {
                    String moved = newPath + path.substring(oldPath.length());
                    paths.put(entry.getKey(), moved);
                    ids.remove(path);
                    ids.put(moved, entry.getKey());
                }
            }
        }
        return metadata(target);
    }

    private String path(File file) {
        return root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
    }

    private File file(String id) {
        String path = paths.get(id);
        return path == null ? null : path.isEmpty() ? root : new File(root, path);
    }

    private static String type(File file) {
        return file.isDirectory() ? FOLDER : mimeType(file.getName());
    }

    private JSONObject metadata(File file) throws JSONException {
        String path = path(file);
        String id = id(path);
        JSONObject json = new JSONObject().put("kind", "drive#file").put("id", id)
                .put("name", path.isEmpty() ? "My Drive" : file.getName())
                .put("mimeType", type(file))
                .put("modifiedTime", isoTime(file.lastModified()));
        if (!path.isEmpty()) {
            json.put("parents", new JSONArray().put(id(file.getParentFile().equals(root) ? "" : path(file.getParentFile()))));
        }
        if (file.isFile()) {
            json.put("size", Long.toString(file.length()));
            if (type(file).startsWith("image/")) {
                // The link serves the whole original file, not a scaled-down image as a real
                // thumbnailLink does. Every field in this object is returned whatever the
                // request's fields parameter asks for, unlike the real API, which trims the
                // response to the requested fields.
                json.put("thumbnailLink", url() + "/thumb/" + id);
            }
        }
        return json;
    }

    @Override
    protected void error(HttpExchange exchange, int status, String reason, String message) throws IOException {
        try {
            JSONObject error = new JSONObject().put("code", status).put("message", message)
                    .put("errors", new JSONArray().put(new JSONObject().put("domain", "global").put("reason", reason).put("message", message)));
            json(exchange, status, new JSONObject().put("error", error));
        } catch (JSONException e) {
            send(exchange, status, null, null);
        }
    }
}
