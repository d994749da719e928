/*
 * Tests of UnitsConversion: the scale with its offsets, the display string and the rules its
 * constructor enforces.
 */
package smx.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.DecimalFormatSymbols;

import org.junit.Test;

public class UnitsConversionTest {
	@Test
	public void convertsBothWaysAndFormats() {
		// Celsius to Fahrenheit: (c + 0) * 1.8 + 32.
		UnitsConversion fahrenheit = new UnitsConversion("F", 1.8, 0, 32, 2);
		assertEquals(212, fahrenheit.convertTo(100), 1e-9);
		assertEquals(100, fahrenheit.convertFrom(212), 1e-9);
		// (300 + -100) * 0.5 + 10 = 110; convertFrom reverses the steps: (110 - 10) / 0.5 - (-100)
		// = 300.
		UnitsConversion shifted = new UnitsConversion("x", 0.5, -100, 10, 3);
		assertEquals(110, shifted.convertTo(300), 1e-9);
		assertEquals(300, shifted.convertFrom(110), 1e-9);
		// The separator comes from the default locale, so the expected strings hold in any locale.
		char point = new DecimalFormatSymbols().getDecimalSeparator();
		// (1000 + 0) * 1.8 + 32 = 1832, shown with 2 decimals.
		assertEquals("1832" + point + "00", fahrenheit.convertToDisplayStr(1000));
		assertEquals("110" + point + "000", shifted.convertToDisplayStr(300));
	}

	@Test
	public void calculatesDecimalPlaces() {
		assertEquals(2, UnitsConversion.calculateDecimalPlaces(0.01, 4, 1));
		assertEquals(1, UnitsConversion.calculateDecimalPlaces(0.001, 2, 1));
	}

	@Test
	public void refusesEmptyNameAndNonPositiveScaleOrDecimals() {
		// Each lambda breaks one rule: an empty name, a zero scale, a negative scale, zero
		// decimals.
		Runnable[] bad = {
			() -> new UnitsConversion("", 1, 0, 0, 2),
			() -> new UnitsConversion("m", 0, 0, 0, 2),
			() -> new UnitsConversion("m", -1, 0, 0, 2),
			() -> new UnitsConversion("m", 1, 0, 0, 0),
		};
		for (Runnable r : bad) {
			try {
				r.run();
				// fail throws an AssertionError, which the catch below lets through, so only an
				// IllegalArgumentException passes.
				fail();
			} catch (IllegalArgumentException e) {}
		}
	}
}
