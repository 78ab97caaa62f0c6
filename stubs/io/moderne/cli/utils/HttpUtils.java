/*
 * Stand-in for the maker's outside HTTP helper of the same name, which this project cannot have,
 * holding only the member that the organization services call.
 */
package io.moderne.cli.utils;

public final class HttpUtils {

    private HttpUtils() {
    }

    /**
     * Joins a base URL and a path with exactly one slash between them, whether or not the URL ends
     * with one or the path starts with one.
     */
    public static String urlWithPath(String url, String path) {
        return url.replaceAll("/+$", "") + "/" + path.replaceAll("^/+", "");
    }
}
