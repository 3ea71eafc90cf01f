/*
 * Checks MacAddressRange bounds: with a range of 3 to 5 in the last octet, both endpoints and the
 * middle are included, and the neighbours 2 and 6 are excluded.
 */
package pl.solrivo.restserver.util;

import org.junit.Assert;
import org.junit.Test;

public class MacAddressRangeTests {

	@Test
	public void test() {
		MacAddressRange range = new MacAddressRange("00:00:00:00:00:03", "00:00:00:00:00:05");
		Assert.assertEquals(false, range.contains("00:00:00:00:00:02"));
		Assert.assertEquals(true, range.contains("00:00:00:00:00:03"));
		Assert.assertEquals(true, range.contains("00:00:00:00:00:04"));
		Assert.assertEquals(true, range.contains("00:00:00:00:00:05"));
		Assert.assertEquals(false, range.contains("00:00:00:00:00:06"));
	}

}
