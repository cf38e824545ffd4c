/*
 * Appends URL-encoded query parameters to a base URL. makeParamUrl gets the encoded string from
 * buildQuery, which uses the charset from getEncoding, and adds it after a '?' when the string is
 * non-empty.
 */
package net.norvito.waple.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class UrlUtils {

    public static String makeParamUrl(String url, Map<String, String> params) {
        String param = buildQuery(params);
        String result = "";
        // param is never null here; an empty map, or one whose values are all null, yields an
        // empty string and the URL comes back unchanged.
        if ( param != null && param.length() > 0) {
            if (!url.endsWith("?")) {
                result += "?";
            }
            result += param;
        }

        return url + result;
    }

    private static String buildQuery(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        String encoding = getEncoding();

        try {
            // Each entry becomes key=value& with both parts encoded, so {q: "a b"} gives "q=a+b&",
            // keeping the trailing ampersand.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                builder.append(URLEncoder.encode(entry.getKey(), encoding));
                builder.append('=');
                builder.append(URLEncoder.encode(entry.getValue(), encoding));
                builder.append('&');
            }

            return builder.toString();
        } catch (UnsupportedEncodingException e) {

            throw new RuntimeException("Encoding not supported: " + encoding, e);
        }
    }

    protected static String getEncoding() {
        return "UTF-8";
    }
}
