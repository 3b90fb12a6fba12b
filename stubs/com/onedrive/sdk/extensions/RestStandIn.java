// Stand-in for the OneDrive SDK for Android (com.onedrive.sdk), not the real library: the request classes
// behind the I* interfaces, doing real HTTP with HttpURLConnection and org.json. See OneDriveClient.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.OneDriveErrorCodes;
import com.onedrive.sdk.http.OneDriveError;
import com.onedrive.sdk.http.OneDriveInnerError;
import com.onedrive.sdk.http.OneDriveServiceException;
import com.onedrive.sdk.options.Option;
import com.onedrive.sdk.options.QueryOption;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

final class RestStandIn {

    private RestStandIn() {
    }

    // ---- request builders and requests ----

    static final class DriveRequestBuilder implements IDriveRequestBuilder {

        private final String serviceRoot;
        private final String token;

        DriveRequestBuilder(String serviceRoot, String token) {
            this.serviceRoot = serviceRoot;
            this.token = token;
        }

        @Override
        public IItemRequestBuilder getRoot() {
            return new ItemRequestBuilder(serviceRoot + "/drive/root", token);
        }
    }

    static final class ItemRequestBuilder implements IItemRequestBuilder {

        private final String url;
        private final String token;

        ItemRequestBuilder(String url, String token) {
            this.url = url;
            this.token = token;
        }

        @Override
        public IItemRequest buildRequest() {
            return buildRequest(Collections.<Option>emptyList());
        }

        @Override
        public IItemRequest buildRequest(List<Option> options) {
            return new ItemRequest(withOptions(url, options), token);
        }

        @Override
        public IItemRequestBuilder getItemWithPath(String path) {
            String encoded = encodePath(path);
            if (encoded.isEmpty()) {
                return this;
            }
            if (url.endsWith(":")) {
                return new ItemRequestBuilder(url.substring(0, url.length() - 1) + "/" + encoded + ":", token);
            }
            return new ItemRequestBuilder(url + ":/" + encoded + ":", token);
        }

        @Override
        public IItemCollectionRequestBuilder getChildren() {
            return new ItemCollectionRequestBuilder(url + "/children", token);
        }

        @Override
        public IItemStreamRequestBuilder getContent() {
            return new ItemStreamRequestBuilder(url + "/content", token);
        }

        @Override
        public IThumbnailSetCollectionRequestBuilder getThumbnails() {
            return new ThumbnailSetCollectionRequestBuilder(url + "/thumbnails", token);
        }
    }

    static final class ItemRequest implements IItemRequest {

        private final String url;
        private final String token;

        ItemRequest(String url, String token) {
            this.url = url;
            this.token = token;
        }

        @Override
        public Item get() {
            return toItem(readJson(send("GET", url, token, null, null)));
        }

        @Override
        public Item update(Item sourceItem) {
            return toItem(readJson(send("PATCH", url, token, "application/json", toJson(sourceItem))));
        }

        @Override
        public void delete() {
            close(send("DELETE", url, token, null, null));
        }
    }

    static final class ItemCollectionRequestBuilder implements IItemCollectionRequestBuilder {

        private final String url;
        private final String token;

        ItemCollectionRequestBuilder(String url, String token) {
            this.url = url;
            this.token = token;
        }

        @Override
        public IItemCollectionRequest buildRequest() {
            return buildRequest(Collections.<Option>emptyList());
        }

        @Override
        public IItemCollectionRequest buildRequest(List<Option> options) {
            return new ItemCollectionRequest(withOptions(url, options), token);
        }
    }

    static final class ItemCollectionRequest implements IItemCollectionRequest {

        private final String url;
        private final String token;

        ItemCollectionRequest(String url, String token) {
            this.url = url;
            this.token = token;
        }

        @Override
        public IItemCollectionPage get() {
            JSONObject page = readJson(send("GET", url, token, null, null));
            final List<Item> items = new ArrayList<Item>();
            JSONArray values = page == null ? null : page.optJSONArray("value");
            if (values != null) {
                for (int i = 0; i < values.length(); i++) {
                    JSONObject value = values.optJSONObject(i);
                    if (value != null) {
                        items.add(toItem(value));
                    }
                }
            }
            String nextLink = page == null ? null : string(page, "@odata.nextLink");
            final IItemCollectionRequestBuilder next = nextLink == null ? null : new ItemCollectionRequestBuilder(nextLink, token);
            return new IItemCollectionPage() {
                @Override
                public List<Item> getCurrentPage() {
                    return items;
                }

                @Override
                public IItemCollectionRequestBuilder getNextPage() {
                    return next;
                }
            };
        }

        @Override
        public Item create(Item newItem) {
            return toItem(readJson(send("POST", url, token, "application/json", toJson(newItem))));
        }
    }

    static final class ItemStreamRequestBuilder implements IItemStreamRequestBuilder {

        private final String url;
        private final String token;

        ItemStreamRequestBuilder(String url, String token) {
            this.url = url;
            this.token = token;
        }

        @Override
        public IItemStreamRequest buildRequest() {
            return buildRequest(Collections.<Option>emptyList());
        }

        @Override
        public IItemStreamRequest buildRequest(List<Option> options) {
            final String requestUrl = withOptions(url, options);
            return new IItemStreamRequest() {
                @Override
                public InputStream get() {
                    HttpURLConnection connection = send("GET", requestUrl, token, null, null);
                    try {
                        return connection.getInputStream();
                    } catch (IOException e) {
                        throw new ClientException("Error during http request", e, OneDriveErrorCodes.GeneralException);
                    }
                }

                @Override
                public Item put(byte[] fileContents) {
                    return toItem(readJson(send("PUT", requestUrl, token, "application/octet-stream", fileContents)));
                }
            };
        }
    }

    static final class ThumbnailSetCollectionRequestBuilder implements IThumbnailSetCollectionRequestBuilder {

        private final String url;
        private final String token;

        ThumbnailSetCollectionRequestBuilder(String url, String token) {
            this.url = url;
            this.token = token;
        }

        @Override
        public IThumbnailSetCollectionRequest buildRequest() {
            return buildRequest(Collections.<Option>emptyList());
        }

        @Override
        public IThumbnailSetCollectionRequest buildRequest(List<Option> options) {
            final String requestUrl = withOptions(url, options);
            return new IThumbnailSetCollectionRequest() {
                @Override
                public IThumbnailSetCollectionPage get() {
                    JSONObject page = readJson(send("GET", requestUrl, token, null, null));
                    final List<ThumbnailSet> sets = new ArrayList<ThumbnailSet>();
                    JSONArray values = page == null ? null : page.optJSONArray("value");
                    if (values != null) {
                        for (int i = 0; i < values.length(); i++) {
                            JSONObject value = values.optJSONObject(i);
                            if (value != null) {
                                ThumbnailSet set = new ThumbnailSet();
                                set.id = string(value, "id");
                                set.large = toThumbnail(value.optJSONObject("large"));
                                set.medium = toThumbnail(value.optJSONObject("medium"));
                                set.small = toThumbnail(value.optJSONObject("small"));
                                set.source = toThumbnail(value.optJSONObject("source"));
                                sets.add(set);
                            }
                        }
                    }
                    return new IThumbnailSetCollectionPage() {
                        @Override
                        public List<ThumbnailSet> getCurrentPage() {
                            return sets;
                        }
                    };
                }
            };
        }
    }

    // ---- URLs ----

    static String withOptions(String url, List<Option> options) {
        if (options == null || options.isEmpty()) {
            return url;
        }
        StringBuilder builder = new StringBuilder(url);
        char separator = url.indexOf('?') < 0 ? '?' : '&';
        for (Option option : options) {
            // Options other than QueryOption are dropped, while the real SDK sends header options
            // as request headers.
            if (option instanceof QueryOption) {
                builder.append(separator).append(encode(option.getName())).append('=').append(encode(option.getValue()));
                separator = '&';
            }
        }
        return builder.toString();
    }

    /** Each segment of a path percent-encoded; no leading or trailing slash. */
    static String encodePath(String path) {
        StringBuilder builder = new StringBuilder();
        if (path != null) {
            for (String segment : path.split("/")) {
                if (segment.isEmpty()) {
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append('/');
                }
                builder.append(encode(segment));
            }
        }
        return builder.toString();
    }

    static String encode(String text) {
        StringBuilder builder = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '.' || c == '_' || c == '~') {
                builder.append((char) c);
            } else {
                builder.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
            }
        }
        return builder.toString();
    }

    // ---- HTTP ----

    /** Sends the request; an HTTP error status throws OneDriveServiceException. */
    static HttpURLConnection send(String method, String url, String token, String contentType, byte[] body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if ("PATCH".equals(method)) {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            } else {
                connection.setRequestMethod(method);
            }
            connection.setRequestProperty("Authorization", "bearer " + token);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw serviceException(connection, method, url, status);
            }
            return connection;
        } catch (IOException e) {
            throw new ClientException("Error during http request " + method + " " + url, e, OneDriveErrorCodes.GeneralException);
        }
    }

    private static OneDriveServiceException serviceException(HttpURLConnection connection, String method, String url, int status)
            throws IOException {
        OneDriveError error = new OneDriveError();
        InputStream errorStream = connection.getErrorStream();
        String text = errorStream == null ? "" : readText(errorStream);
        try {
            JSONObject json = new JSONObject(text).getJSONObject("error");
            error.code = string(json, "code");
            error.message = string(json, "message");
            OneDriveInnerError last = null;
            for (JSONObject inner = json.optJSONObject("innererror"); inner != null; inner = inner.optJSONObject("innererror")) {
                OneDriveInnerError innerError = new OneDriveInnerError();
                innerError.code = string(inner, "code");
                if (last == null) {
                    error.innererror = innerError;
                } else {
                    last.innererror = innerError;
                }
                last = innerError;
            }
        } catch (JSONException e) {
            error.code = status == 404 ? "itemNotFound" : status == 401 ? "unauthenticated" : "generalException";
            error.message = connection.getResponseMessage();
        }
        return new OneDriveServiceException(method + " " + url + ": " + status + " " + error.code + ": " + error.message,
                status, error);
    }

    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /** The response body as JSON (null if empty). */
    static JSONObject readJson(HttpURLConnection connection) {
        try {
            String text = readText(connection.getInputStream());
            return text.trim().isEmpty() ? null : new JSONObject(text);
        } catch (IOException e) {
            throw new ClientException("Error reading the response", e, OneDriveErrorCodes.GeneralException);
        } catch (JSONException e) {
            throw new ClientException("Error parsing the response", e, OneDriveErrorCodes.ParseError);
        } finally {
            connection.disconnect();
        }
    }

    static void close(HttpURLConnection connection) {
        try {
            readText(connection.getInputStream());
        } catch (IOException ignored) {
        } finally {
            connection.disconnect();
        }
    }

    // ---- JSON ----

    static String string(JSONObject json, String name) {
        return json.isNull(name) ? null : json.optString(name);
    }

    static Item toItem(JSONObject json) {
        if (json == null) {
            return null;
        }
        Item item = new Item();
        item.id = string(json, "id");
        item.name = string(json, "name");
        if (!json.isNull("size")) {
            item.size = json.optLong("size");
        }
        String modified = string(json, "lastModifiedDateTime");
        if (modified != null) {
            try {
                item.lastModifiedDateTime = GregorianCalendar.from(OffsetDateTime.parse(modified).toZonedDateTime());
            } catch (RuntimeException e) {
                throw new ClientException("Bad date " + modified, e, OneDriveErrorCodes.ParseError);
            }
        }
        JSONObject file = json.optJSONObject("file");
        if (file != null) {
            item.file = new File();
            item.file.mimeType = string(file, "mimeType");
        }
        JSONObject folder = json.optJSONObject("folder");
        if (folder != null) {
            item.folder = new Folder();
            if (!folder.isNull("childCount")) {
                item.folder.childCount = folder.optInt("childCount");
            }
        }
        return item;
    }

    static byte[] toJson(Item item) {
        try {
            JSONObject json = new JSONObject();
            if (item.name != null) {
                json.put("name", item.name);
            }
            if (item.size != null) {
                json.put("size", item.size.longValue());
            }
            if (item.file != null) {
                JSONObject file = new JSONObject();
                if (item.file.mimeType != null) {
                    file.put("mimeType", item.file.mimeType);
                }
                json.put("file", file);
            }
            if (item.folder != null) {
                JSONObject folder = new JSONObject();
                if (item.folder.childCount != null) {
                    folder.put("childCount", item.folder.childCount.intValue());
                }
                json.put("folder", folder);
            }
            return json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new ClientException("Error writing the request", e, OneDriveErrorCodes.ParseError);
        }
    }

    static Thumbnail toThumbnail(JSONObject json) {
        if (json == null) {
            return null;
        }
        Thumbnail thumbnail = new Thumbnail();
        if (!json.isNull("height")) {
            thumbnail.height = json.optInt("height");
        }
        if (!json.isNull("width")) {
            thumbnail.width = json.optInt("width");
        }
        thumbnail.url = string(json, "url");
        return thumbnail;
    }
}
