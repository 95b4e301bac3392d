/*
 * Checks JSONStringer's output: keys and values are written in order, a JSONString is inserted as
 * its own text, and toString gives null while an object is still open.
 */
package com.welmenia.util.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class JSONStringerTest {

	@Test
	public void buildsTheTextAndWritesAJSONStringThroughItself() {
		JSONString pair = new JSONString() {
			public String toJSONString() {
				return "[1,2]";
			}
		};
		assertEquals("{\"a\":1,\"b\":[1,2]}", new JSONStringer().object().key("a").value(1).key("b").value(pair).endObject().toString());
	}

	@Test
	public void anUnbalancedBuildGivesNull() {
		assertNull(new JSONStringer().object().key("a").value(1).toString());
	}

}
