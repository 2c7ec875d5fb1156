/*
 * Text.format returns placeholder-free text as the same object, fills {n} from arguments, drops
 * out-of-range indexes, keeps other braces.
 */
package com.ibm.osg.service.prefs;

import org.junit.Test;

import static org.junit.Assert.*;

public class TextTest {

	@Test
	public void testFormat() {
		String plain = "no placeholders";
		assertSame(plain, Text.format(plain, new Object[0]));
		assertEquals("a1b2c{x}", Text.format("a{0}b{1}c{x}", new Object[] {"1", new Integer(2)}));
		assertEquals("ab", Text.format("a{1}b", new Object[] {"1"}));
	}
}
