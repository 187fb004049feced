/*
 * Asks the GitHub releases API for the project's latest release and returns its tag and page link,
 * or empty for 404, drafts and prereleases. fetchLatest sets timeouts, refuses redirects and
 * checks status and size before handing the body to parseRelease. parseRelease streams the JSON,
 * reads four top-level fields, skips the rest under a depth cap and turns every malformed,
 * duplicated, missing or mistyped field into IOException. The link is the API's html_url only when
 * it matches this version's tag page; otherwise the fixed latest-release page is returned.
 */
package dev.che1s.woodworkingsaw.update;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Reads only the metadata fields needed for the latest non-prerelease publication. */
public final class GitHubReleaseClient {
    static final URI ENDPOINT = URI.create(
            "https://api.github.com/repos/example-dev/WoodworkingSaw/releases/latest");
    static final String RELEASE_PAGE =
            "https://github.com/example-dev/WoodworkingSaw/releases/latest";

    /**
     * 512 KiB, i.e. 524,288 bytes.
     */
    private static final int MAX_RESPONSE_BYTES = 512 * 1024;
    /**
     * Applied separately to connecting and to each read.
     */
    private static final int TIMEOUT_MILLIS = 8_000;
    /**
     * skipValue counts the top-level object's fields as depth 1.
     */
    private static final int MAX_JSON_DEPTH = 32;

    private final ConnectionFactory connections;

    public GitHubReleaseClient() {
        // The package-private constructor lets other code in the package supply connections.
        this(uri -> (HttpURLConnection) uri.toURL().openConnection());
    }

    GitHubReleaseClient(ConnectionFactory connections) {
        this.connections = Objects.requireNonNull(connections);
    }

    public record Release(String version, String url) { }

    @FunctionalInterface
    interface ConnectionFactory {
        HttpURLConnection open(URI uri) throws IOException;
    }

    public Optional<Release> fetchLatest() throws IOException {
        HttpURLConnection connection = connections.open(ENDPOINT);
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // With redirects off, any 3xx status falls into the non-200 branch and throws.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/vnd.github+json");
            connection.setRequestProperty("X-GitHub-Api-Version", "2022-11-28");
            connection.setRequestProperty("User-Agent", "WoodworkingSaw-update-checker");
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NOT_FOUND) return Optional.empty();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("GitHub update check returned HTTP " + status);
            }
            // An unknown length is -1 and passes here; the bounded read below still enforces the
            // limit.
            if (connection.getContentLengthLong() > MAX_RESPONSE_BYTES) {
                throw new IOException("GitHub release response exceeds size limit");
            }
            byte[] response;
            try (InputStream input = connection.getInputStream()) {
                // Reading one byte past the limit tells 524,288 bytes (accepted) apart from
                // 524,289 (rejected).
                response = input.readNBytes(MAX_RESPONSE_BYTES + 1);
            }
            if (response.length > MAX_RESPONSE_BYTES) {
                throw new IOException("GitHub release response exceeds size limit");
            }
            return parseRelease(response);
        } finally {
            connection.disconnect();
        }
    }

    static Optional<Release> parseRelease(byte[] response) throws IOException {
        // Repeated so direct callers face the same limit.
        if (response.length > MAX_RESPONSE_BYTES) {
            throw new IOException("GitHub release response exceeds size limit");
        }
        // REPORT makes invalid UTF-8 throw a CharacterCodingException instead of inserting
        // replacement characters.
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        try (JsonReader reader = new JsonReader(new InputStreamReader(
                new ByteArrayInputStream(response), decoder))) {
            reader.setLenient(false);
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                throw new IOException("GitHub release JSON must be an object");
            }

            String version = null;
            String url = null;
            Boolean draft = null;
            Boolean prerelease = null;
            // Records which of the four fields were seen so a repeat fails instead of overwriting.
            Set<String> knownFields = new HashSet<>();
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                    case "tag_name", "html_url", "draft", "prerelease" -> {
                        if (!knownFields.add(name)) {
                            throw new IOException("Duplicate GitHub release field: " + name);
                        }
                        switch (name) {
                            case "tag_name" -> version = readString(reader, name);
                            case "html_url" -> url = readString(reader, name);
                            case "draft" -> draft = readBoolean(reader, name);
                            case "prerelease" -> prerelease = readBoolean(reader, name);
                            default -> {
                            }
                        }
                    }
                    // Every other field, e.g. asset arrays, is skipped recursively with the depth
                    // check.
                    default -> skipValue(reader, 1);
                }
            }
            reader.endObject();
            // Any content after the top-level object fails here.
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                throw new IOException("Unexpected trailing GitHub release JSON");
            }

            // html_url is optional; the other three are required.
            if (version == null || draft == null || prerelease == null) {
                throw new IOException("Missing required GitHub release fields");
            }
            // Draft and prerelease flags are checked before the version format, so such releases
            // give empty rather than an error.
            if (draft || prerelease) return Optional.empty();
            if (!ReleaseVersion.isStable(version)) {
                throw new IOException("Unsupported GitHub release version");
            }
            return Optional.of(new Release(version, safeReleasePage(url, version)));
        } catch (IllegalStateException error) {
            throw new IOException("Malformed GitHub release JSON", error);
        }
    }

    private static String readString(JsonReader reader, String name) throws IOException {
        if (reader.peek() != JsonToken.STRING) {
            throw new IOException("GitHub release field must be a string: " + name);
        }
        return reader.nextString();
    }

    private static boolean readBoolean(JsonReader reader, String name) throws IOException {
        if (reader.peek() != JsonToken.BOOLEAN) {
            throw new IOException("GitHub release field must be a boolean: " + name);
        }
        return reader.nextBoolean();
    }

    /**
     * The link is kept only with https, host exactly github.com, no user info, port, query or
     * fragment, and a path ending in /releases/tag/ plus this version; anything else gives the
     * fixed page.
     */
    private static String safeReleasePage(String text, String version) {
        if (text == null) return RELEASE_PAGE;
        try {
            URI uri = new URI(text);
            if (!"https".equals(uri.getScheme())
                    || !"github.com".equals(uri.getHost())
                    || uri.getUserInfo() != null
                    || uri.getPort() != -1
                    || uri.getQuery() != null
                    || uri.getFragment() != null
                    || !("/example-dev/WoodworkingSaw/releases/tag/" + version).equals(uri.getPath())) {
                return RELEASE_PAGE;
            }
            return uri.toASCIIString();
        } catch (URISyntaxException ignored) {
            return RELEASE_PAGE;
        }
    }

    private static void skipValue(JsonReader reader, int depth) throws IOException {
        // Nesting beyond 32 levels throws before recursing further, bounding stack depth.
        if (depth > MAX_JSON_DEPTH) {
            throw new IOException("GitHub release JSON exceeds nesting limit");
        }
        switch (reader.peek()) {
            case BEGIN_ARRAY -> {
                reader.beginArray();
                while (reader.hasNext()) skipValue(reader, depth + 1);
                reader.endArray();
            }
            case BEGIN_OBJECT -> {
                reader.beginObject();
                while (reader.hasNext()) {
                    reader.nextName();
                    skipValue(reader, depth + 1);
                }
                reader.endObject();
            }
            // Scalars go to JsonReader's own skip.
            default -> reader.skipValue();
        }
    }
}
