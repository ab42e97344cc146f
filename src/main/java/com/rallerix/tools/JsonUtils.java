package com.rallerix.tools;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonUtils {

	/**
	 * A null element in the list throws when it is unboxed.
	 */
	public static JSONArray toJsonArray(List<Integer> list) {
		JSONArray array = new JSONArray();
		for (int n : list)
			array.put(n);
		return array;
	}

	public static JSONArray intsToJsonArray(int... values) {
		JSONArray array = new JSONArray();
		for (int value : values) {
			array.put(value);
		}
		return array;
	}

	/**
	 * A null array gives an empty list. If an element is not an int, the elements read before it
	 * are kept.
	 */
	public static ArrayList<Integer> toIntList(JSONArray array) {
		ArrayList<Integer> result = new ArrayList<>();

		try {
			if (array == null) return result;

			for (int i = 0; i < array.length(); i++)
				result.add(array.getInt(i));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Parse JSON nodes into list of integer
	 *
	 * @param arrayOfIntegersString A JSON string representing array of integers, for
	 *                              example "[1,2,3]"
	 * @return An array of integer numbers
	 */
	public static ArrayList<Integer> parseIntList(String arrayOfIntegersString) {
		try {
			// Invalid JSON is logged and gives an empty list rather than an exception.
			return toIntList(new JSONArray(arrayOfIntegersString));
		} catch (JSONException e) {
			Timber.e("getArrayOfItegerFromString: %s", arrayOfIntegersString);
			e.printStackTrace();
			return new ArrayList<>();
		}
	}

	/**
	 * Parse string formatted as JSON array containing key/value elements.
	 *
	 * @param arrayOfKeyValueString A JSON string representing array of key/value objects, for example
	 *                              "[{key: 1, value: "a"}]"
	 * @return map of integers to strings
	 */
	public static HashMap<Integer, String> parseIntMap(String arrayOfKeyValueString) {
		HashMap<Integer, String> map = new HashMap<>();

		try {
			// On a malformed element the map keeps the entries read before it; a duplicate key
			// keeps the later value.
			JSONArray array = new JSONArray(arrayOfKeyValueString);

			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				int key = json.getInt("key");
				String value = json.getString("value");
				map.put(key, value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return map;
	}

	/**
	 * Try to parse JSON string into JSONObject.
	 *
	 * @return If succeeded, newly created JSONObject, null otherwise.
	 */
	public static JSONObject parseJsonObject(String json) {
		if (json == null) return null;
		JSONObject result = null;

		try {
			// The cast throws when the top level is not an object, so "[1]" or "5" also gives
			// null.
			result = (JSONObject) new JSONTokener(json).nextValue();
		} catch (ClassCastException | JSONException e) {
			Timber.e("makeJsonFromString: %s", json);
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Return boolean value for the key. If not found returns defaultValue.
	 */
	public static boolean optBoolean(JSONObject json, final String key, boolean defaultValue) {
		if (json == null) {
			return defaultValue;
		}

		// isNull is true both for a missing key and for an explicit JSON null, and both give
		// defaultValue.
		if (!json.isNull(key)) {
			return json.optBoolean(key, defaultValue);
		} else {
			return defaultValue;
		}
	}

	/**
	 * Return double value for the key. If not found returns defaultValue.
	 */
	public static double optDouble(JSONObject json, final String key, double defaultValue) {
		if (json == null) {
			return defaultValue;
		}

		// org.json coerces numeric strings ("5" gives 5.0); missing keys, JSON null and
		// non-numbers give defaultValue.
		return json.optDouble(key, defaultValue);
	}

	/**
	 * Return integer value for the key. If not found returns defaultValue.
	 */
	public static int optInt(JSONObject json, final String key, int defaultValue) {
		if (json == null) {
			return defaultValue;
		}

		// Doubles are truncated toward zero: 5.7 gives 5.
		return json.optInt(key, defaultValue);
	}

	/**
	 * Get array of integers. Return defaultValue if not set.
	 */
	public static int[] optIntArray(JSONObject json, final String key, int[] defaultValue) {
		if (json == null) {
			return defaultValue;
		}

		if (json.isNull(key)) {
			return defaultValue;
		}

		try {
			JSONArray array = json.getJSONArray(key);

			// One non-int element discards the whole array and gives defaultValue, unlike
			// toIntList.
			int[] values = new int[array.length()];

			for (int i = 0; i < array.length(); i++)
				values[i] = array.getInt(i);

			return values;
		} catch (JSONException e) {
			e.printStackTrace();
			return defaultValue;
		}
	}

	/**
	 * Get matrix of integers. Return defaultValue if not set.
	 */
	public static int[][] optIntMatrix(JSONObject json, final String key, int[][] defaultValue) {
		if (json == null) {
			return defaultValue;
		}

		if (json.isNull(key)) {
			return defaultValue;
		}

		try {
			JSONArray array = json.getJSONArray(key);

			// Rows may differ in length: [[1,2],[3]] gives {{1,2},{3}}.
			int[][] values = new int[array.length()][];

			for (int i = 0; i < array.length(); i++) {
				JSONArray item = array.getJSONArray(i);
				values[i] = new int[item.length()];

				for (int j = 0; j < item.length(); j++) {
					values[i][j] = item.getInt(j);
				}
			}

			return values;
		} catch (JSONException e) {
			e.printStackTrace();
			return defaultValue;
		}
	}

	/**
	 * Return string value for the key. If not found returns defaultValue.
	 */
	public static String optString(JSONObject json, final String key, String defaultValue) {
		if (json == null) {
			return defaultValue;
		}

		// Without this check, org.json would return an explicit JSON null as the text "null".
		if (!json.isNull(key)) {
			return json.optString(key, defaultValue);
		}

		return defaultValue;
	}

	/**
	 * Get array of strings. Return defaultValue if not set.
	 */
	public static String[] optStringArray(JSONObject json, final String key, String[] defaultValue) {
		if (json == null) {
			return defaultValue;
		}

		if (json.isNull(key)) {
			return defaultValue;
		}

		try {
			JSONArray array = json.getJSONArray(key);

			String[] values = new String[array.length()];

			for (int i = 0; i < array.length(); i++)
				values[i] = array.getString(i);

			return values;
		} catch (JSONException e) {
			e.printStackTrace();
			return defaultValue;
		}
	}

	/**
	 * Writes the format parseIntMap reads; element order follows the map's iteration order.
	 */
	public static String toJsonMapArray(Map<Integer, String> values) {
		JSONArray array = new JSONArray();

		for (Map.Entry<Integer, String> entry : values.entrySet()) {
			try {
				JSONObject object = new JSONObject();
				object.put("key", entry.getKey());
				object.put("value", entry.getValue());

				// An entry that fails is skipped and the rest are still added.
				array.put(object);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return array.toString();
	}

}
