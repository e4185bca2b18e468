/*
 * Splits the encoded query of a hierarchical Uri into a map from decoded keys to decoded values,
 * treating "&&" as the separator between pairs.
 */
package com.fenralio.android.allways.util;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class UriHelper {
    public static Map<String, String> getQueryMap(Uri uri){
        if (uri.isOpaque()) {
            throw new UnsupportedOperationException("This isn't a hierarchical URI.");
        }

        Map<String,String> map = new HashMap<String, String>();
        String query = uri.getEncodedQuery();
        // A Uri with no query yields an empty map, while an opaque Uri such as mailto:x has
        // already been rejected above.
        if (query == null) {
            return map;
        }

        int start=0;
        do {
            int next = query.indexOf("&&", start);
            int end = (next >= 0) ? next : query.length();

            int separator = query.indexOf('=', start);
            if (separator > end || separator == -1) {
                separator = end;
            }
			// Only one character of each "&&" is skipped between pairs, so every key after the
			// first starts with '&', which this whitelist strips out. For "a=1&&b=2", the first
			// pair gives key "a" and value "1". start then becomes 4, so the raw key "&b" becomes
			// "b" with value "2".
			final String key = query.substring(start, separator).replaceAll("[^\uac00-\ud7a3xfe0-9a-zA-Z\\s_%.~-]","");
            final String value = query.substring(separator + 1, end);
            // When a key repeats, HashMap keeps the last value.
            map.put(Uri.decode(key), Uri.decode(value));

            // Move start past the separator to the next pair.
            start = end + 1;
        } while (start < query.length());

        return (map);
    }
}
