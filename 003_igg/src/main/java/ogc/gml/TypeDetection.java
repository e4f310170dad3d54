package ogc.gml;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Reads the type of a text value.
 */
public class TypeDetection {

	private static final Pattern INTEGER = Pattern.compile("[+-]?[0-9]+");

	/**
	 * Tries Boolean ("true", "false"), Short, Integer, Float (at most 7 significant digits),
	 * Double, Date (xs:date, xs:dateTime or the default-locale date-time form) and gives the
	 * trimmed String otherwise. Whole numbers beyond the int range become Double.
	 */
	public static Object getTyped(String text) {
		if (text == null)
			return null;
		String t = text.trim();
		if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false"))
			return Boolean.valueOf(t);
		try {
			BigDecimal number = new BigDecimal(t);
			if (INTEGER.matcher(t).matches()) {
				if (number.compareTo(BigDecimal.valueOf(Short.MIN_VALUE)) >= 0 && number.compareTo(BigDecimal.valueOf(Short.MAX_VALUE)) <= 0)
					return number.shortValue();
				if (number.compareTo(BigDecimal.valueOf(Integer.MIN_VALUE)) >= 0 && number.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0)
					return number.intValue();
			} else if (number.stripTrailingZeros().precision() <= 7 && !Float.isInfinite(number.floatValue())) {
				return number.floatValue();
			}
			return number.doubleValue();
		} catch (NumberFormatException e) {
			// not a number
		}
		DateFormat[] formats = { new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"), new SimpleDateFormat("yyyy-MM-dd"), DateFormat.getDateTimeInstance() };
		for (DateFormat format : formats) {
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(t, position);
			if (date != null && position.getIndex() == t.length())
				return date;
		}
		return t;
	}

	/**
	 * The value as the callers of attributes and data take it: a Number if the text reads as one,
	 * otherwise the text itself.
	 */
	static Object getValue(String text) {
		Object typed = getTyped(text);
		if (typed instanceof Number)
			return typed;
		return text;
	}
}
