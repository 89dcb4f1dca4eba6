/*
 * Converts the app's bundled XML country list under Robolectric and checks that it fills the
 * CountryCode table: one known row is checked field by field, then the table's total row count.
 */
package com.peldevia.wei.util;

import static org.junit.Assert.assertEquals;

import com.peldevia.wei.model.CountryCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XmlUtilTest {
	@Test
	public void convertXmlFillsTheCountryTableFromTheBundledList() {
		XmlUtil.convertXML(RuntimeEnvironment.getApplication());

		// The query must match exactly one row, so a conversion that stored China twice would fail
		// here.
		List<CountryCode> china = CountryCode.find(CountryCode.class, "name = ?", "China");
		assertEquals(1, china.size());
		assertEquals("CN", china.get(0).code);
		assertEquals("86", china.get(0).phoneCode);
		// Null selection and arguments count every row in the table.
		assertEquals(44, CountryCode.count(CountryCode.class, null, null));
	}
}
