package com.welmenia.util.json;

/**
 * Implemented by <code>com.welmenia.util.json</code> classes that can serialize themselves
 * to valid JSON strings.
 *
 */
public interface JSONString extends org.json.JSONString {
	/**
	 * Serialize this object to a JSON string.
	 */
	String toJSONString();

}
