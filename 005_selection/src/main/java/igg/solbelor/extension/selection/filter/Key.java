/*
 * Tracks the datatype of a named attribute across the values seen for it and converts stored value
 * sets to that type. check classifies each value and widens the id, which only grows in the order
 * BOOLEAN, SHORT, INTEGER, FLOAT, DOUBLE, DATE, HOUSENUMBER, STRING. Once a change is recorded,
 * guardedConvert rebuilds a set through convertSet. Keys compare by name against the string form
 * of any object.
 */
package igg.solbelor.extension.selection.filter;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import ogc.gml.TypeDetection;

public class Key
	implements Comparable<Object> {

	private String name;

	private boolean datatypeChanged;
	/**
	 * Holds -1 until the first check or update; a higher id is a wider type that lower ones are
	 * converted into.
	 */
	private short datatypeId;

	private static final short BOOLEAN = 0;
	private static final short SHORT = 1;
	private static final short INTEGER = 2;
	private static final short FLOAT = 4;
	private static final short DOUBLE = 5;
	private static final short DATE = 6;
	private static final short HOUSENUMBER = 7;
	private static short STRING = 8;


	public Key(String name) {
		this.name = name;
		datatypeId = (short) -1;
		datatypeChanged = false;
	}

	public void update(Key other) {
		if (this.name.equals(other.name)) {
			// Only a key of the same name is merged, and only a wider type is taken over.
			if (datatypeId < other.datatypeId) {
				datatypeId = other.datatypeId;
				datatypeChanged = true;
			}
		}
	}

	public boolean check(Object data) {
		if (data == null) {
			return false;
		}

		short did = datatypeId;

		if (data instanceof HouseNumber) {
			did = HOUSENUMBER;
		} else {
			// Values that are neither house numbers nor numbers are reclassified by the object
			// TypeDetection.getTyped builds from their text. If no type below matches, did keeps
			// the current id.
			if (!(data instanceof Number)) {
				data = TypeDetection.getTyped(data.toString());
			}

			if (data instanceof Boolean) {
				did = BOOLEAN;
			}

			if (data instanceof Short) {
				did = SHORT;
			}

			if (data instanceof Integer) {
				did = INTEGER;
			}

			if (data instanceof Date) {
				did = DATE;
			}

			if (data instanceof Float) {
				did = FLOAT;
			}

			if (data instanceof Double) {
				did = DOUBLE;
			}

			if (data instanceof String) {
				did = STRING;
			}
		}

		// The flag is sticky and is set by any differing value, even a narrower one: after a
		// Double, an Integer sets it while the id stays DOUBLE. A new key that checks an Integer
		// goes from -1 to INTEGER and returns true.
		datatypeChanged = (datatypeId != did) | datatypeChanged;

		if (did > datatypeId) {
			datatypeId = did;
		}

		return datatypeChanged;
	}

	/**
	 * Converts one value to the current datatype. Number text that does not parse throws
	 * NumberFormatException; date text that does not parse is printed and returned unchanged.
	 */
	private Comparable convertSingle(Comparable data) {
		if (datatypeId == STRING) {
			if (data instanceof String) {
				return data;
			}
			return data.toString();
		}

		if (datatypeId == HOUSENUMBER) {
			if (data instanceof HouseNumber) {
				return data;
			}
			return new HouseNumber(data.toString());
		}

		if (data instanceof Number) {
			if (datatypeId == DOUBLE && !(data instanceof Double)) {
				return ((Number) data).doubleValue();
			}
			if (datatypeId == FLOAT && !(data instanceof Float)) {
				return ((Number) data).floatValue();
			}
			if (datatypeId == INTEGER && !(data instanceof Integer)) {
				return ((Number) data).intValue();
			}
			if (datatypeId == SHORT && !(data instanceof Short)) {
				return Short.valueOf(((Number) data).shortValue());
			}
		} else if (data instanceof String) {
			if (datatypeId == DOUBLE) {
				return Double.parseDouble(data.toString());
			}
			if (datatypeId == FLOAT) {
				return Float.parseFloat(data.toString());
			}
			if (datatypeId == INTEGER) {
				return Integer.parseInt(data.toString());
			}
			if (datatypeId == SHORT) {
				return Short.parseShort(data.toString());
			}
		}

		if (datatypeId == BOOLEAN && !(data instanceof Boolean)) {
			return Boolean.parseBoolean(data.toString());
		}
		if (datatypeId == DATE && !(data instanceof Date)) {
			try {
				return DateFormat.getDateTimeInstance().parse(data.toString());
			} catch (ParseException e) {
				e.printStackTrace();
				return data;
			}
		}

		return data;
	}

	public Set<Comparable> convertSet(Set<Comparable> data) {
		ArrayList<Comparable> list = new ArrayList<Comparable>(data.size());

		for (Comparable element : data) {
			list.add(convertSingle(element));
		}

		// The TreeSet sorts the converted values and merges any that become equal, so under DOUBLE
		// an Integer 1 and a Double 1.0 end up as one element. Values left with different types
		// can make it throw ClassCastException.
		Set<Comparable> neu = new TreeSet<Comparable>();
		neu.addAll(list);
		return neu;
	}

	public Set<Comparable> guardedConvert(Set<Comparable> data) {
		if (datatypeChanged) {
			return convertSet(data);
		}
		datatypeChanged = false;
		return data;
	}

	public String getName() {
		return name;
	}

	public boolean isDatatypeChanged() {
		return datatypeChanged;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public int compareTo(Object o) {
		// A null compares as equal; anything else is compared by its toString, so a key can be
		// compared against a plain name.
		if (o == null) {
			return 0;
		}
		return this.name.compareTo(o.toString());
	}

	public short getDatatypeId() {
		return datatypeId;
	}

}
