/*
 * Holds a house number as an integer plus an optional letter suffix and orders by number, then by
 * letter. Having no suffix stores '\0', which sorts before any letter, so 12 < 12a < 12b < 13.
 */
package igg.solbelor.extension.selection.filter;

import java.util.regex.Pattern;

public class HouseNumber implements Comparable<Object> {

	private int number;
	private char extend;

	private static final Pattern pattern = Pattern.compile("[0-9]+[a-zA-Z]?");
	private static final Pattern simple = Pattern.compile("[0-9]+");

	public HouseNumber(Number candidate) {
		number = candidate.intValue();
	}

	public HouseNumber(String candidate) {
		// A string that is not all digits gives up its last character as the suffix, so "12a"
		// yields 12 and 'a'. An empty or suffix-only string such as "a" yields number -1, and text
		// like "1x2" makes parseInt throw NumberFormatException.
		if (!simple.matcher(candidate).matches() && candidate.length() > 0) {
			extend = candidate.charAt(candidate.length() - 1);
			candidate = candidate.substring(0, candidate.length() - 1);
		}

		if (candidate.trim().length() < 1) {
			number = -1;
		} else {
			number = Integer.parseInt(candidate.trim());
		}
	}

	public static final boolean isHausnummer(String candidate) {
		return pattern.matcher(candidate).matches();
	}

	public int compareTo(HouseNumber o) {
		if (number - o.number != 0) {
			return number - o.number;
		}

		return extend - o.extend;
	}

	@Override
	public String toString() {
		if (extend != '\0') {
			return new StringBuilder().append(number).append(extend).toString();
		}
		return String.valueOf(number);
	}

	@Override
	public int compareTo(Object o) {
		if (o instanceof HouseNumber) {
			return compareTo((HouseNumber) o);
		}
		// Against a plain number only the numeric part counts, so 12a compares equal to 12; any
		// other type compares as 0.
		if (o instanceof Number) {
			return number - ((Number) o).intValue();
		}
		return 0;
	}

}
