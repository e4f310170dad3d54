package igg.solbelor.extension.selection;

import igg.solbelor.extension.selection.filter.HouseNumber;
import igg.solbelor.extension.selection.filter.Key;
import igg.solbelor.geometry.conversion.ConversionTask;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import ogc.gml.Attribute;
import ogc.gml.Data;
import ogc.gml.Element;
import ogc.gml.GmlFeature;

/**
 * Collects, for one feature, a map from attribute path to the set of distinct values seen.
 * Top-level feature attributes use their bare local name. Attributes of nested data use
 * "a.b.attr". Leaf values use "a.b". The feature's own name is never part of a path.
 */
public class AnalyseFeatureTask
implements ConversionTask<GmlFeature, String, Map<Key, Set<Comparable>>>
{
	/**
	 * the feature whose attributes will be analysed
	 */
	private GmlFeature feature;

	/**
	 * creates a new conversion task to analyse a gml feature
	 * 
	 * @param feature the feature whose attributes will be analysed
	 */
	public AnalyseFeatureTask(GmlFeature feature)
	{
		this.feature = feature;
	}

	/**
	 * detects all possible attributes and their values of the specified gml feature
	 * 
	 * @see igg.solbelor.geometry.conversion.ConversionTask#convert()
	 */
	@Override
	public TreeMap<Key, Set<Comparable>> convert()
	{
		return analyseGmlFeature(feature);
	}

	@Override
	public GmlFeature getConversionSource()
	{
		return feature;
	}

	/**
	 * @return the local name of the specified gml feature
	 * 
	 * @see igg.solbelor.geometry.conversion.ConversionTask#getSourceKey()
	 */
	@Override
	public String getSourceKey()
	{
		// Fails with a NullPointerException when no feature is set; check isReadyForConversion
		// first.
		return this.feature.getLocalName();
	}

	public boolean isReadyForConversion()
	{
		// ready, if feature is given:
		if(feature != null)
			return true;
		// else false:
		return false;
	}

	@SuppressWarnings("unused")
	public void setReadyForConversion(boolean truth)
	{
		// readiness depends only on the feature, so nothing is stored here
	}

	/**
	 * analyses the attributes of the specified gml feature and adds them
	 * with their values to the given map
	 * 
	 * @param feature the feature to analyse
	 * @param map the statistics of possible attributes and values
	 */
	private void analyseAttributes(GmlFeature feature, TreeMap<Key, Set<Comparable>> map)
	{
		Object[] attributes = feature.getAttributes();
		Object value = null;
		Set<Comparable> values = null;
		if(attributes == null || attributes.length < 1)
			return;
		for(Object attribute : attributes)
		{
			// Feature attributes are keyed by local name only, so equal names from different
			// features of a type share one value set.
			Key myKey = new Key(((Attribute) attribute).getLocalName());
			if(map.containsKey(myKey))
				values = map.get(myKey);
			else
			{
				values = new HashSet<Comparable>();
				map.put(myKey, values);
			}
			// Any value that is not a Number must be a String here, otherwise the cast fails.
			// Strings are trimmed, and those recognised as house numbers are wrapped in
			// HouseNumber.
			value = ((Attribute) attribute).getTypedValue();
			if(value != null)
			{
				if(!(value instanceof Number))
				{
					if(HouseNumber.isHausnummer(((String) value).trim()))
						value = new HouseNumber(((String) value).trim());
					else
						value = ((String) value).trim();
				}
				if(!values.contains(value))
					values.add((Comparable) value);
			}
			// check also runs when the value is null. The key kept in the map checks every value,
			// so its type covers all of them.
			map.ceilingKey(myKey).check(value);
		}
		// no special return, because added to map directly
		return;
	}

	/**
	 * analyses all attributes of a single data element
	 * 
	 * @param data the data node to check
	 */
	private void analyseDataAttributes(Data data, String feature, String ancestorPath, TreeMap<Key, Set<Comparable>> map)
	{
		Object[] attributes = data.getAttributes();
		String myAncestors = ancestorPath;
		Object value = null;
		Set<Comparable> values = null;
		if(attributes == null || attributes.length <= 0)
			return;		// nothing to add without attributes
		// Builds the prefix for this node's attributes, e.g. ancestor "a" and node "addr" give
		// "a.addr.", or just "addr." without ancestors.
		if(myAncestors.length() > 0)
			myAncestors += ".";
		myAncestors += data.getLocalName() + ".";
		for(Object attribute : attributes)
		{
			Key myKey = new Key(myAncestors + ((Attribute) attribute).getLocalName());
			if(map.containsKey(myKey))
				values = map.get(myKey);
			else
			{
				values = new HashSet<Comparable>();
				map.put(myKey, values);
			}
			value = ((Attribute) attribute).getTypedValue();
			if(value != null)
			{
				if(!(value instanceof Number))
				{
					if(HouseNumber.isHausnummer(((String) value).trim()))
						value = new HouseNumber(((String) value).trim());
					else
						value = ((String) value).trim();
				}
				// A HashSet ignores duplicates, so no contains test is needed.
				values.add((Comparable) value);
			}
			map.ceilingKey(myKey).check(value);
		}
		// no special return, because added to map directly
		return;
	}

	/**
	 * analyses the nested structure of a data element by recursion
	 * 
	 * @param data the data node whose sub-structure will be analysed
	 * @param feature the name of the feature containing the given data node
	 * @param ancestorPath the path of ancestor nodes, not including the feature name
	 * @param map the statistics of possible attributes and values
	 */
	private void analyseData(Data data, String feature, String ancestorPath, TreeMap<Key, Set<Comparable>> map)
	{
		// collect this data elements attributes first:
		analyseDataAttributes(data, feature, ancestorPath, map);
		String nameAdd = "";
		// and ask recursively if necessary:
		if(data.isDataLeaf())
		{
			// if this node is a leaf add its typed value:
			Object value = data.getTypedValue();
			Set<Comparable> values = null;
			// Leaf key example: ancestors "a.b" and node "c" give "a.b.c"; with no ancestors it is
			// just "c".
			if(ancestorPath.trim().length() > 0)
				nameAdd = ".";
			Key myKey = new Key(ancestorPath + nameAdd + data.getLocalName());
			if(map.containsKey(myKey))
				values = map.get(myKey);
			else
			{
				values = new HashSet<Comparable>();
				map.put(myKey, values);
			}
			if(value != null)
			{
				if(!(value instanceof Number))
				{
					if(HouseNumber.isHausnummer(((String) value).trim()))
						value = new HouseNumber(((String) value).trim());
					else
						value = ((String) value).trim();
				}
				values.add((Comparable) value);
			}
			map.ceilingKey(myKey).check(value);
			return;
		}
		// else ask children:
		Iterator<Element> children = data.getChildren();
		String myAncestors = ancestorPath;
		if(children == null)
			return;
		while(children.hasNext())
		{
			Element child = children.next();
			if(child instanceof Data)
			{
				nameAdd = "";
				if(ancestorPath.trim().length() > 0)
					nameAdd = ".";
				// Each level appends this node's name, so a child of top-level "x" is analysed
				// with ancestor path "x", and its own children with "x.y".
				analyseData((Data) child, feature, myAncestors + nameAdd + data.getLocalName(), map);
			}
		}
		return;
	}

	/**
	 * delegates call and returns result as statistics of possible 
	 * attributes and its values
	 * 
	 * @param feature the feature whose attributes will be detected
	 * @return a statistics of possible attributes and its values
	 */
	private TreeMap<Key, Set<Comparable>> analyseGmlFeature(GmlFeature feature)
	{
		// Keys must be comparable to one another because the map is sorted by Key.
		TreeMap<Key, Set<Comparable>> map = new TreeMap<Key, Set<Comparable>>();
		// collect this features attributes first:
		analyseAttributes(feature, map);
		// collect this features properties by recursion:
		if(!feature.hasChildren())
			return map;
		Iterator<Element> children = feature.getChildren();
		if(children == null)
			return map;
		while(children.hasNext())
		{
			Element child = children.next();
			// Only Data children carry analysable values; other elements are skipped.
			if(child instanceof Data)
				analyseData((Data) child, feature.getLocalName(), "", map);
		}
		return map;
	}
}
