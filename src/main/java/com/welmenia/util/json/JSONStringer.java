package com.welmenia.util.json;

import java.io.StringWriter;

import org.json.JSONWriter;

/**
 * A JSONStringer is a {@link JSONWriter} with the convenience of a toString()
 * method that yields the JSONText.
 *
 */
public class JSONStringer extends JSONWriter {
	/**
	 * Make a fresh JSONStringer. It can be used to build a single JSONText.
	 */
	public JSONStringer() {
		// The in-memory StringWriter is what lets toString hand back the built text.
		super(new StringWriter());
	}

	/**
	 * Return the JSONText. This method is used to obtain the product of the
	 * JSONStringer instance. It will return <code>null</code> if there was a
	 * problem in the construction of the JSONText (such as the calls to
	 * <code>array</code> were not properly balanced with calls to
	 * <code>endArray</code>).
	 * @return The JSON text, as a String.
	 */
	@Override
	public String toString() {
		// Any mode but 'd' returns null, so callers must check for null before use.
		return this.mode == 'd' ? this.writer.toString() : null;
	}
}
