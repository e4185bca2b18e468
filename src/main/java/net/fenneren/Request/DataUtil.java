package net.fenneren.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class DataUtil {

	/**
	 * Reads a JSON object from the stream as UTF-8 into a HashMap, its arrays into ArrayLists and
	 * JSON null into null.
	 */
	public static HashMap parseJSON(InputStream in) throws IOException, JSONException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return (HashMap) toJava(new JSONObject(out.toString("UTF-8")));
	}

	private static Object toJava(Object json) throws JSONException {
		if (json instanceof JSONObject) {
			JSONObject object = (JSONObject) json;
			HashMap<String, Object> map = new HashMap<>();
			for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
				String key = keys.next();
				map.put(key, toJava(object.get(key)));
			}
			return map;
		}
		if (json instanceof JSONArray) {
			JSONArray array = (JSONArray) json;
			ArrayList<Object> list = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				list.add(toJava(array.get(i)));
			}
			return list;
		}
		return json == JSONObject.NULL ? null : json;
	}

	/**
	 * The value under key as text, or null when there is none.
	 */
	public static String getString(HashMap map, String key) {
		Object value = map == null ? null : map.get(key);
		return value == null ? null : String.valueOf(value);
	}

	/**
	 * The value under key as a number, or defaultValue when there is none or it is no number.
	 */
	public static int getInt(HashMap map, String key, int defaultValue) {
		Object value = map == null ? null : map.get(key);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		try {
			return Integer.parseInt(String.valueOf(value).trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
