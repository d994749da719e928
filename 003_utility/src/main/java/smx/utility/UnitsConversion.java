/*
 * Maps raw signal values to display units by adding an offset, multiplying by a positive scale and
 * adding a second offset, and convertFrom undoes these steps in reverse. Display strings always
 * show the fixed number of decimal places set at construction, with no digit grouping. A static
 * helper derives that decimal count from a resolution and a noise level.
 */
package smx.utility;

import java.text.DecimalFormat;

public class UnitsConversion {

	private String name;
	private double scale;
	private double prescaleOffset;
	private double postscaleOffset;
	private int numDisplayDecimalPlaces;
	private DecimalFormat displayFormat;

	public UnitsConversion (String unitsName, double unitsScale,
				double unitsPrescaleOffset, double unitsPostscaleOffset,
				int numDecimalPlaces) throws IllegalArgumentException {

		// Rejects an empty name, a zero or negative scale and fewer than one decimal place.
		if ((unitsName.length() == 0) || (unitsScale <= 0) ||
					(numDecimalPlaces <= 0)) {
			throw new IllegalArgumentException ();
		}

		name = unitsName;
		scale = unitsScale;
		prescaleOffset = unitsPrescaleOffset;
		postscaleOffset = unitsPostscaleOffset;
		numDisplayDecimalPlaces = numDecimalPlaces;

		displayFormat = new DecimalFormat ();
		displayFormat.setMinimumFractionDigits (numDecimalPlaces);
		displayFormat.setMaximumFractionDigits (numDecimalPlaces);
		// A grouping size of zero suppresses thousands separators, so with two places 12345.6
		// prints as 12345.60.
		displayFormat.setGroupingSize (0);
	}

	// Converts value (signal units) to units for display

	public double convertTo (double value) {
		// Example: prescale offset -100, scale 0.5 and postscale offset 10 turn 300 into
		// (300-100)*0.5+10 = 110.
		return ((value + prescaleOffset)*scale + postscaleOffset);
	}

	public String convertToDisplayStr (double value) {
		return (displayFormat.format (convertTo (value)));
	}

	// Convert value (display units) to signal units for recording

	public double convertFrom (double value) {
		// With the same settings, 110 gives (110-10)/0.5+100 = 300, recovering the input.
		return ((value - postscaleOffset)/scale - prescaleOffset);
	}

	// Access methods

	public int displayDecimalPlaces () {
		return numDisplayDecimalPlaces;
	}

	public double displayPrescaleOffset () {
		return prescaleOffset;
	}

	public double displayPostscaleOffset () {
		return postscaleOffset;
	}

	public double displayScale () {
		return scale;
	}

	public String displayName () {
		return name;
	}

	public static int calculateDecimalPlaces (
				double smallestChangeInUnits, int fractionDistance,
				double normalEpsilonInUnits) {

		// Subtracts the number of decades between epsilon and the smallest step from
		// fractionDistance and never returns less than one. For example, step 0.01, epsilon 1 and
		// distance 4 give 4 - round(log10(100)) = 2.
		return (Math.max (1, fractionDistance -
					(int) Math.round (Math.log (normalEpsilonInUnits/
					smallestChangeInUnits)/Math.log(10))));
	}
	
}
