package net.fenneren.Request;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import net.fenneren.Util.LogUtil;

public class URLUtil
{
    private final static String TAG = "URLUtil";

    public final static Pattern sPatternAmpersand = Pattern.compile("&");

    public static HashMap parseQueryString(String args)
    {
        HashMap prop = new HashMap();
        // Pattern.split drops trailing empty strings, so "a=1&" gives only a. An empty input still
        // yields one "" entry, mapped to "".
        String[] argsArray = sPatternAmpersand.split(args);

        for (String param : argsArray)
        {
            int pos = param.indexOf("=");
            if ((pos > 0) && (pos < param.length())) {
                try
                {
                    // Only the first '=' splits the pair, so "a=b=c" gives a -> "b=c". A repeated
                    // key keeps its last value, and nothing is URL-decoded.
                    prop.put(param.substring(0, pos), param.substring(pos + 1));
                }
                catch (Throwable t)
                {
                    LogUtil.e(TAG, "Error on convert query string to HashMap.", t);
                }
            } else {
                try
                {
                    // A parameter with no '=' or with a leading '=' is stored whole as a key with
                    // an empty value, e.g. "b" -> "" and "=c" -> "".
                    prop.put(param, "");
                }
                catch (Throwable t)
                {
                    LogUtil.e(TAG, "Error on convert query string to HashMap.", t);
                }
            }
        }
        return prop;
    }

    /** url 파라미터를 추가한다.
     * 주의: srcParams 는 "key=value&key=value..." 식으로 준비되어야 한다. */
    public static String combineParams(String url, String srcParams) {
        // Null or empty url returns srcParams unchanged.
        if (url == null || url.length() == 0) return srcParams;
        int fragmentIndex = url.indexOf('#');
        String queryParams = "&" + srcParams;
        // Always joins with '&' and keeps any '#' part last, e.g. "a=1#f" + "b=2" gives
        // "a=1&b=2#f".
        String value = (fragmentIndex == -1) ? url + queryParams :
            url.substring(0, fragmentIndex) + queryParams + url.substring(fragmentIndex);
        return value;
    }

    public static Map<String, String> combineParamsToMap(String url, String srcParams) {
        String combinedParams = combineParams(url, srcParams);
        return getParamsMapFromString(combinedParams);
    }

    /** "key=value&key=value..." 포멧으로 된 문자열을 변환해서 Map 으로 만들어서 리턴한다. */
    public static Map<String, String> getParamsMapFromString(String paramsString) {
        Map<String, String> result = new HashMap<String,String>();
        String[] paramsArray = sPatternAmpersand.split(paramsString);
        for (String param : paramsArray) {
            int pos = param.indexOf("=");
            if ((pos > 0) && (pos < param.length())) {
                result.put(param.substring(0, pos), param.substring(pos + 1));
            } else {
                result.put(param, "");
            }
        }
        return result;
    }

    /**
     * 지정된 Map 에 추가 파라미터를 추가한다.
     * 주의: params는 "key=value&key=value..." 와 같은 문자열 형태여야 한다.
     * @return 추가된 키-값이 포함된 Map.
     */
    public static Map<String, Object> addParamsWithQueryString(Map<String, Object> currentParams, String params) {
        String[] paramsArray = sPatternAmpersand.split(params);
        for (String param : paramsArray) {
            int pos = param.indexOf("=");
            if ((pos > 0) && (pos < param.length())) {
                // Writes into the caller's map and returns that same map, replacing values of keys
                // already present.
                currentParams.put(param.substring(0, pos), param.substring(pos + 1));
            } else {
                currentParams.put(param, "");
            }
        }
        return currentParams;
    }

    /**
     * url 파라미터를 추가한다.
     * 주의: params 는 "key=value&key=value..." 식으로 준비되어야 한다.
     */
    public static String addParamsToURL(String url, String params) {
        int queryIndex = url.indexOf('?');
        int fragmentIndex = url.indexOf('#');
        // '?' starts a new query and '&' extends an existing one. A leading '&' in params is
        // dropped, so "&a=1" becomes "?a=1" rather than "?&a=1".
        char delimeter = (queryIndex == -1) ? '?' : '&';
        String queryParams = delimeter + (params.startsWith("&") ? params.substring(1) : params);
        // Parameters go before the '#' part, e.g. "h/p#f" + "a=1" gives "h/p?a=1#f".
        return (fragmentIndex == -1) ?
                url + queryParams :
                url.substring(0, fragmentIndex) + queryParams + url.substring(fragmentIndex);
    }

    /** url 파라미터를 추가한다. */
    public static String addParamToURL(String url, String key, String value) {
        // A null value produces "key=" with an empty value.
        return addParamsToURL(url, "" + key + '=' + (value == null ? "" : value));
    }

    /**
     * url 파라미터를 추가한다.
     * @param url 파라미터를 추가할 주소
     * @param params 추가할 파라미터의 값과 변수명을 갖고 있는 Map 객체 <br/>
     * 주의 :"key = {@link String}" , "value = {@link Object}" . <br/>
     * value 는 문자열로 변환되어 붙여지며, null 인 경우 빈 문자열로 처리된다.
     */
    public static String addParamsToURL(String url, Map<String, Object> params) {

        int queryIndex = url.indexOf('?');
        int fragmentIndex = url.indexOf('#');

        String queryParams = "";

        if (params != null && params.size() > 0) {
            for (Map.Entry<String, Object> map_entry : params.entrySet()) {
                String key = map_entry.getKey();
                Object value = map_entry.getValue();

                if (value == null) {
                    value = "";
                }

                // Values are appended through string conversion without URL encoding, in the map's
                // iteration order.
                queryParams = queryParams + '&' + key + '=' + value;
            }

            if (queryIndex == -1) {
                // The leading '&' becomes '?' when the url has no query yet. A null or empty map
                // leaves the url unchanged.
                queryParams = '?' + queryParams.substring(1);
            }
        }

        return (fragmentIndex == -1) ?
                url + queryParams :
                url.substring(0, fragmentIndex) + queryParams + url.substring(fragmentIndex);
    }

    /** url 중 query string 부분만 encoding 하여 리턴한다. */
    public static String encodeQuery(String url)
    {
        int ixQ = url.indexOf('?');
        // Returns the url unchanged when there is no '?', '?' is the first character, or nothing
        // follows it.
        if (ixQ <= 0 || ixQ + 1 >= url.length()) {
            return url;
        }
        // A '#' part after the query is kept as it is.
        int ixF = url.indexOf('#', ixQ);
        if (ixF == -1) ixF = url.length();
        String query = url.substring(ixQ + 1, ixF);
        StringBuilder encoded = new StringBuilder();
        // String.split drops trailing empty parts, so "q=1&" becomes "q=1".
        String[] queryParams = query.split("&");
        boolean first = true;
        for (String param : queryParams)
        {
            if (first)
            {
                first = false;
            }
            else {
                encoded.append("&");
            }
            int pos = param.indexOf("=");
            if ((pos > 0) && (pos + 1 < param.length()))
            {
                encoded.append(param.substring(0, pos + 1));

                try
                {
                    // Only values are encoded, as UTF-8 with spaces turned into '+'. Keys and
                    // parameters without a value stay as they are. If encoding throws, the value
                    // is left out but "key=" stays.
                    encoded.append(URLEncoder.encode(param.substring(pos + 1), "UTF-8"));
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }
            }
            else {
                encoded.append(param);
            }
        }
        return url.substring(0, ixQ + 1) + encoded.toString() + url.substring(ixF);
    }
}
