/*
 * Pins down how URLUtil parses query strings and builds URLs. Parsing splits each pair on its
 * first equals sign and drops any fragment. When adding parameters, the helpers put them before
 * the fragment, insert the ? as needed, turn null into an empty value and leave values unencoded.
 * encodeQuery is the one call that encodes, and it works only on values.
 */
package net.fenneren.Request;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class URLUtilTest {

    @Test
    public void parsesQueryStrings() {
        // Only the first = splits a pair, so b maps to x=y; a key with no = maps to an empty
        // string.
        HashMap parsed = URLUtil.parseQueryString("a=1&b=x=y&flag");
        assertEquals("1", parsed.get("a"));
        assertEquals("x=y", parsed.get("b"));
        assertEquals("", parsed.get("flag"));
        // The #top fragment is dropped before parsing, so a maps to 1 and not 1#top.
        assertEquals("1", URLUtil.combineParamsToMap("a=1#top", "b=2").get("a"));
    }

    @Test
    public void combinesAndAddsParametersBeforeTheFragment() {
        assertEquals("a=1&b=2#top", URLUtil.combineParams("a=1#top", "b=2"));
        // The leading & is dropped and a ? is inserted, because the URL has no query yet.
        assertEquals("http://h/p?a=1#f", URLUtil.addParamsToURL("http://h/p#f", "&a=1"));
        assertEquals("http://h/p?x=0&k=#f", URLUtil.addParamToURL("http://h/p?x=0#f", "k", null));

        Map<String, Object> params = new LinkedHashMap<>();
        params.put("q", "a b");
        params.put("n", null);
        // Values are not encoded here: the space in a b stays as it is, and null becomes an empty
        // value.
        assertEquals("http://h/p?q=a b&n=", URLUtil.addParamsToURL("http://h/p", params));
        assertEquals("http://h/p?x=0&q=a b&n=#f", URLUtil.addParamsToURL("http://h/p?x=0#f", params));
        assertEquals("1", URLUtil.addParamsWithQueryString(new HashMap<String, Object>(), "z=1").get("z"));
    }

    @Test
    public void encodesOnlyQueryValues() {
        // Only values are encoded, as UTF-8 with spaces as +; flag and the empty e= stay
        // unchanged.
        assertEquals("http://h/p?q=%EA%B0%80+%EB%82%98&flag&e=", URLUtil.encodeQuery("http://h/p?q=가 나&flag&e="));
        assertEquals("http://h/p", URLUtil.encodeQuery("http://h/p"));
        // The fragment stays after the encoded query and is not encoded itself.
        assertEquals("http://h/p?q=%EA%B0%80#top", URLUtil.encodeQuery("http://h/p?q=가#top"));
    }
}
