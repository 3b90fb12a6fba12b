// Stand-in for the Dropbox API v2 servers, not the real service: the real dropbox-core-sdk speaks only to
// its own hosts over TLS, so this serves its requests in-process behind the SDK's own transport hook (an
// HttpRequestor), over a local folder. Routes: users/get_current_account, files/list_folder (pages of
// pageSize entries) and list_folder/continue, get_metadata, delete(_v2), move(_v2), create_folder(_v2),
// download (with Range), get_thumbnail (the image itself) and upload. The app uses it when the system
// property "dropbox.root" names the folder (DropboxClientCache). It accepts the token in the system
// property "dropbox.token" (any non-empty token when unset); another gets 401 invalid_access_token. The
// account's display name is the system property "dropbox.name" (default "Dropbox stand-in").
package eu.brisario.standin;

import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.v2.common.UserRootInfo;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.users.FullAccount;
import com.dropbox.core.v2.users.Name;
import com.dropbox.core.v2.userscommon.AccountType;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DropboxRequestor extends HttpRequestor {

    private static volatile int pageSize = 100;

    private final File root;

    public DropboxRequestor(File root) {
        this.root = root;
    }

    /** Stand-in only: entries per page of a folder listing. */
    public static void setPageSize(int size) {
        pageSize = size;
    }

    @Override
    public Response doGet(String url, Iterable<Header> headers) throws IOException {
        return response(404, "text/plain", "Not served by the stand-in".getBytes(StandardCharsets.UTF_8), null);
    }

    @Override
    public Uploader startPost(final String url, final Iterable<Header> headers) throws IOException {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        return new Uploader() {
            @Override
            public OutputStream getBody() {
                return body;
            }

            @Override
            public void close() {
            }

            @Override
            public void abort() {
            }

            @Override
            public Response finish() throws IOException {
                try {
                    return serve(url, headers, body.toByteArray());
                } catch (JSONException e) {
                    return response(400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
                }
            }
        };
    }

    @Override
    public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
        return startPost(url, headers);
    }

    private synchronized Response serve(String url, Iterable<Header> headers, byte[] body) throws IOException, JSONException {
        Map<String, String> h = new HashMap<>();
        for (Header header : headers) {
            h.put(header.getKey().toLowerCase(), header.getValue());
        }
        String token = System.getProperty("dropbox.token");
        String auth = h.get("authorization");
        if (auth == null || auth.length() <= "Bearer ".length() || token != null && !auth.equals("Bearer " + token)) {
            return response(401, "application/json",
                    "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}".getBytes(StandardCharsets.UTF_8), null);
        }
        String route = url.substring(url.indexOf("/2/") + 3);
        String argText = h.containsKey("dropbox-api-arg") ? h.get("dropbox-api-arg") : new String(body, StandardCharsets.UTF_8);
        JSONObject arg = argText.trim().isEmpty() || argText.trim().equals("null") ? new JSONObject() : new JSONObject(argText);
        switch (route) {
            case "users/get_current_account": {
                String name = System.getProperty("dropbox.name", "Dropbox stand-in");
                FullAccount account = new FullAccount("dbid:" + String.format("%035d", 1), new Name(name, "", name, name, name.substring(0, 1)),
                        "user@stand-in.invalid", true, false, "en", "stand-in", false, AccountType.BASIC, new UserRootInfo("1", "1"));
                return json(account.toString());
            }
            case "files/list_folder":
                // The recursive and include_deleted flags are ignored and only direct children are
                // listed, while the real list_folder also walks subfolders when recursive is true.
                return list(arg.optString("path"), 0);
            case "files/list_folder/continue": {
                String cursor = arg.getString("cursor");
                int bar = cursor.indexOf('|');
                return list(cursor.substring(bar + 1), Integer.parseInt(cursor.substring(0, bar)));
            }
            case "files/get_metadata": {
                File file = file(arg.getString("path"));
                return file.exists() ? json(metadata(file).toString()) : notFound("path", "path");
            }
            case "files/delete":
            case "files/delete_v2": {
                File file = file(arg.getString("path"));
                if (!file.exists()) {
                    return notFound("path_lookup", "path_lookup");
                }
                String meta = metadata(file).toString();
                deleteAll(file);
                return json(route.endsWith("_v2") ? "{\"metadata\":" + meta + "}" : meta);
            }
            case "files/move":
            case "files/move_v2": {
                File from = file(arg.getString("from_path"));
                File to = file(arg.getString("to_path"));
                if (!from.exists()) {
                    return notFound("from_lookup", "from_lookup");
                }
                if (to.exists() || !from.renameTo(to)) {
                    return conflict("to", "to");
                }
                String meta = metadata(to).toString();
                return json(route.endsWith("_v2") ? "{\"metadata\":" + meta + "}" : meta);
            }
            case "files/create_folder":
            case "files/create_folder_v2": {
                File folder = file(arg.getString("path"));
                if (folder.exists() || !folder.mkdirs()) {
                    return conflict("path", "path");
                }
                String meta = metadata(folder).toString();
                return json(route.endsWith("_v2") ? "{\"metadata\":" + meta + "}" : meta);
            }
            case "files/download":
            // get_thumbnail returns the file's own bytes and ignores the requested size and
            // format, while the real route returns a scaled image.
            case "files/get_thumbnail": {
                File file = file(arg.getString("path"));
                if (!file.isFile()) {
                    return notFound("path", "path");
                }
                byte[] bytes = Files.readAllBytes(file.toPath());
                String range = h.get("range");
                int status = 200;
                if (route.equals("files/download") && range != null && range.startsWith("bytes=")) {
                    String[] bounds = range.substring(6).split("-", -1);
                    int from = Math.min(Integer.parseInt(bounds[0]), bytes.length);
                    int to = bounds[1].isEmpty() ? bytes.length - 1 : Math.min(Integer.parseInt(bounds[1]), bytes.length - 1);
                    bytes = Arrays.copyOfRange(bytes, from, Math.max(from, to + 1));
                    status = 206;
                }
                return response(status, "application/octet-stream", bytes, metadata(file).toString());
            }
            case "files/upload": {
                File file = file(arg.getString("path"));
                // The autorename flag and the rev in update mode are ignored, so any mode but
                // overwrite on an existing path gets a conflict. The real service would rename the
                // upload or check the revision instead.
                if (file.exists() && !"overwrite".equals(modeTag(arg))) {
                    return conflict("path", "reason");
                }
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), body);
                return json(metadata(file).toString());
            }
            default:
                return response(400, "text/plain", ("Unknown route " + route).getBytes(StandardCharsets.UTF_8), null);
        }
    }

    private static String modeTag(JSONObject arg) {
        Object mode = arg.opt("mode");
        return mode instanceof JSONObject ? ((JSONObject) mode).optString(".tag") : String.valueOf(mode);
    }

    private Response list(String path, int start) throws IOException {
        File folder = file(path);
        File[] children = folder.listFiles();
        if (children == null) {
            // A path that names a file rather than a folder also gets not_found here, while the
            // real service answers path/not_folder.
            return notFound("path", "path");
        }
        Arrays.sort(children);
        List<Metadata> entries = new ArrayList<>();
        for (int i = start; i < children.length && i < start + pageSize; i++) {
            entries.add(metadata(children[i]));
        }
        int next = start + entries.size();
        return json(new ListFolderResult(entries, next + "|" + path, next < children.length).toString());
    }

    private File file(String path) {
        File file = root;
        for (String segment : path.split("/")) {
            if (!segment.isEmpty() && !segment.equals(".") && !segment.equals("..")) {
                file = new File(file, segment);
            }
        }
        return file;
    }

    private Metadata metadata(File file) {
        String path = "/" + root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
        if (file.isDirectory()) {
            // Ids are built from the path, so they change whenever an item is moved or renamed,
            // unlike real Dropbox ids, which stay the same across moves.
            return new FolderMetadata(file.getName(), "id:" + path, path.toLowerCase(), path, null, null, null, null);
        }
        Date modified = new Date(file.lastModified());
        // content_hash is left null here, while the real service fills it in for every file.
        return new FileMetadata(file.getName(), "id:" + path, modified, modified, String.format("%09x", file.lastModified()),
                file.length(), path.toLowerCase(), path, null, null, null, null, true, null, null, null, null, null);
    }

    private static Response json(String json) {
        return response(200, "application/json", json.getBytes(StandardCharsets.UTF_8), null);
    }

    private static Response notFound(String tag, String field) {
        return routeError("{\".tag\":\"" + tag + "\",\"" + field + "\":{\".tag\":\"not_found\"}}", tag + "/not_found/");
    }

    private static Response conflict(String tag, String field) {
        return routeError("{\".tag\":\"" + tag + "\",\"" + field + "\":{\".tag\":\"conflict\",\"conflict\":{\".tag\":\"file\"}}}", tag + "/conflict/");
    }

    private static Response routeError(String error, String summary) {
        return response(409, "application/json",
                ("{\"error_summary\":\"" + summary + "\",\"error\":" + error + "}").getBytes(StandardCharsets.UTF_8), null);
    }

    private static Response response(int status, String contentType, byte[] body, String result) {
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("content-type", Collections.singletonList(contentType));
        if (result != null) {
            headers.put("dropbox-api-result", Collections.singletonList(result));
        }
        return new Response(status, new ByteArrayInputStream(body), headers);
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
