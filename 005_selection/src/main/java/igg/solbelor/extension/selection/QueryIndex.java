package igg.solbelor.extension.selection;

import solbelor.gui.tracking.TrackingDialog;
import solbelor.logging.Watchable;

import igg.solbelor.extension.selection.filter.Filter;
import igg.solbelor.extension.selection.filter.HouseNumber;
import igg.solbelor.extension.selection.filter.Key;
import igg.solbelor.geometry.conversion.ConversionChain;
import igg.solbelor.geometry.conversion.ConversionReceiver;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import ogc.gml.Document;
import ogc.gml.Element;
import ogc.gml.GmlFeature;
import ogc.gml.GmlProperty;
import ogc.gml.NodeElement;

/**
 * Index of feature type name to attribute key to the distinct values seen, filled asynchronously
 * by AnalyseFeatureTask results.
 */
public class QueryIndex
implements ConversionReceiver<Map<Key, Set<Comparable>>, String>, Watchable
{
	/**
	 * the internal feature and attribute index
	 */
	private Map<String, Map<Key, Set<Comparable>>> index = new HashMap<String, Map<Key, Set<Comparable>>>();
	/**
	 * The datatype id last recorded per key, used to detect type changes when later results for
	 * the same feature type arrive.
	 */
	private Map<String, Map<Key, Short>> typeIndex = new HashMap<String, Map<Key, Short>>();
	/**
	 * the current document to index or to use by query
	 */
	private Document gml;
	/**
	 * a control dialog for asynchron indexing
	 */
	private TrackingDialog td;
	/**
	 * a conversion chain to handle a feature conversion
	 */
	private ConversionChain<String, GmlFeature, Map<Key, Set<Comparable>>> processor;
	/**
	 * a needed structure to handle several tracking functions like estimatedTime, tasks left, ...
	 */
	private int length, tasksDone, tasksWaiting;
	/**
	 * Filled from processor.getTimeUsed(), and formatted as milliseconds by dynamicFormatTime.
	 */
	private long timePerTask;
	private long estimatedWaitingTime;
	private SelectionDialog sd = null;
	
	/**
	 * needed default constructor
	 */
	public QueryIndex()
	{ }
	
	/**
	 * constructor to create new index
	 * 
	 * @param gml the document to use
	 * @param owner the parent application frame usually the editor
	 */
	public QueryIndex(Document gml, Frame owner)
	{
		this();
		setDocument(gml, owner);
	}
	
	public QueryIndex(SelectionDialog sed)
	{
		this();
		this.sd = sed;
	}
	
	/**
	 * constructor to create new index
	 * 
	 * @param gml the document to use
	 * @param owner the parent application frame (usually the editor)
	 * @param sed the service to call back, when indexing finished
	 */
	public QueryIndex(Document gml, Frame owner, SelectionDialog sed)
	{
		this(sed);
		setDocument(gml, owner);
	}
	
	/**
	 * sets the target document and starts new query-index creation
	 * 
	 * @param gml the new target document
	 * @param owner the parent application frame (usually the editor)
	 */
	public void setDocument(Document gml, Frame owner)
	{
		// length has to be 1 for beginning
		length = 1;
		td = new TrackingDialog(owner);
		td.applyProcess(this);
		td.startTimer();
		td.setVisible(true);
		this.gml = gml;
		// the index holds the new document's feature types and values only
		index.clear();
		typeIndex.clear();
		// The chain and its receiver must exist before detectFeature queues tasks, so that every
		// result reaches receive. The root must be a NodeElement for the cast.
		processor = new ConversionChain<String, GmlFeature, Map<Key, Set<Comparable>>>();
		processor.addReceiver(this);
		// All tasks are queued before the first runs, so only the last result finds none waiting.
		processor.setBlocked(true);
		detectFeature((NodeElement) gml.getRoot());
		processor.setBlocked(false);
	}
	
	/**
	 * collects all possible feature type names -> keys of index table
	 * 
	 * @see #index to access the index
	 * 
	 * @return a set of all possible feature type names as strings
	 */
	public Set<String> getFeatureTypes()
	{
		// Returns null rather than an empty set. The set is the index's live key view.
		if(index == null || index.isEmpty())
			return null;
		return index.keySet();
	}
	
	/**
	 * collects all possible ATTRIBUTE names of a feature
	 * 
	 * @param typ the type of the feature to search attributes for
	 * @return a set of all possible attribute names assonciated with that type
	 */
	public Set<Key> getFeatureAttributes(String typ)
	{
		if(index == null)
			return null;
		Map<Key, Set<Comparable>> map = index.get(typ);
		if(map == null || map.isEmpty())
			return null;
		return map.keySet();
	}
	
	/**
	 * collects all known possible attribute value names of a given attribute of a feature in a single array
	 * 
	 * @param localName the name of the feature
	 * @param attributeName the name of the attribute
	 * @return an array of all possible attribute values or null, if there are no attribute values or the feature is unknown
	 */
	public Comparable[] getFeatureAttributeValues(String localName, String attributeName)
	{
		if(index == null || index.get(localName) == null || index.get(localName).get(new Key(attributeName)) == null)
			return null;
		ArrayList<Comparable> values = new ArrayList<Comparable>();
		values.addAll(index.get(localName).get(new Key(attributeName)));
		// Looks for mixed value classes; only then are all values converted to one class. House
		// numbers take precedence over strings, and strings over doubles. For example, {12.0,
		// HouseNumber "12a"} becomes two HouseNumbers, so every entry can be compared with the
		// others.
		boolean noReTyp = true;
		Comparable last = null;
		boolean dTyp = false, hTyp = false, sTyp = false;
		for(Comparable c : values)
		{
			if(last != null)
				noReTyp &= c.getClass().getCanonicalName().equalsIgnoreCase(last.getClass().getCanonicalName());
			if(c instanceof Double)
				dTyp = true;
			if(c instanceof String)
				sTyp = true;
			if(c instanceof HouseNumber)
				hTyp = true;
			last = c;
		}
		if(!noReTyp)
		{
			for(int i = 0; i < values.size(); i++)
			{
				if(hTyp)
				{
					if(!(values.get(i) instanceof HouseNumber))
						values.set(i, new HouseNumber(values.get(i).toString()));
				}
				else if(sTyp)
				{
					if(!(values.get(i) instanceof String))
						values.set(i, values.get(i).toString());
				}
				else if(dTyp)
				{
					if(!(values.get(i) instanceof Double))
						values.set(i, Double.parseDouble(values.get(i).toString()));
				}
			}
		}
		if(values == null || values.isEmpty())
			return null;
		Comparable[] array = new Comparable[values.size()];
		values.toArray(array);
		return array;
	}
	
	/**
	 * executes a given query filter to list all matching features
	 * 
	 * @param filter the filter to use as query
	 * @return the list of all features matching that filter/query
	 */
	public LinkedList<GmlFeature> executeQuery(Filter filter)
	{
		LinkedList<GmlFeature> result = new LinkedList<GmlFeature>();
		if(gml == null || gml.getRoot() == null || !(gml.getRoot() instanceof NodeElement))
		{
			System.out.println("missing root element of current document");
			return result;
		}
		checkFeature(filter, (NodeElement) gml.getRoot(), result);
		return result;
	}
	
	/**
	 * performes recursion and control for the query execution to find all matching features
	 * 
	 * @param filter the filter to use as query
	 * @param candidate the candidate to check
	 * @param result the current list of all matches
	 */
	private void checkFeature(Filter filter, NodeElement candidate, LinkedList<GmlFeature> result)
	{
		if(candidate instanceof GmlFeature)
		{
			// The contains test is linear in the result size; it keeps each feature at most once.
			if(filter.matches((GmlFeature) candidate) && !result.contains(candidate))
				result.add((GmlFeature) candidate);
		}
		else if(!(candidate instanceof GmlProperty))
			return;
		Iterator<Element> children = candidate.getChildren();
		if(children == null)
			return;
		while(children.hasNext())
		{
			Element child = children.next();
			if(child instanceof NodeElement)
				checkFeature(filter, (NodeElement) child, result);
		}
		return;
	}

	/**
	 * receives complex index detection data as feature type-name and set of feature attributes, where each attribute contains a set of occuring values
	 * and adds the received data to the inner index
	 * 
	 * @see #index to access the inner index
	 * 
	 * @param data the new data to add to inner index
	 * @param source the source as feature name as string
	 */
	@Override
	public void receive(Map<Key, Set<Comparable>> data, String source)
	{
		if(data == null || data.isEmpty())
		{
			// An empty result still registers the feature type, with a null map, unless the type
			// is already known.
			Map<Key, Set<Comparable>> indexMap = index.get(source);
			if(indexMap == null)
				index.put(source, null);
			// The dialog closes and the selection dialog is shown once no task is waiting,
			// whichever branch handles the last result.
			if(td != null && processor.getWaitingTaskCount() == 0)
			{
				td.setVisible(false);
				td.stopTimer();
				td = null;
				if(sd != null)
					sd.showMe(true);
			}
		}
		else
		{
			Map<Key, Set<Comparable>> indexMap = index.get(source);
			// index and typeIndex are filled together, so indexTypes exists whenever indexMap is
			// non-empty.
			Map<Key, Short> indexTypes = typeIndex.get(source);
			// The first result for a type is stored as is. Replacing a value for an existing key
			// does not change the key set, so the loop can continue safely.
			if(indexMap == null || indexMap.isEmpty())
			{
				index.put(source, data);
				Map<Key, Short> typeIdxMap = new TreeMap<Key, Short>();
				for(Key k : data.keySet())
				{
					typeIdxMap.put(k, k.getDatatypeId());
					Set<Comparable> values = data.get(k);
					if(values != null)
						data.put(k, k.convertSet(values));
				}
				typeIndex.put(source, typeIdxMap);
			}
			else
			{
				for(Key k : data.keySet())
				{
					if(k != null)
					{
						if(!indexMap.containsKey(k) || indexMap.get(k) == null)
						{
							indexMap.put(k, k.convertSet(data.get(k)));
						}
						else
						{
							Short type = indexTypes.get(k);
							Set<Comparable> values = indexMap.get(k);
							if(!values.isEmpty())
							{
								// Rechecking with stored values lets the key's datatype widen, up to
								// the recorded id at least (text such as "3" reads as a number, so
								// one value may not do). If it differs from the recorded id, the
								// stored values are converted before merging.
								Iterator<Comparable> stored = values.iterator();
								do
									k.check(stored.next());
								while(stored.hasNext() && k.getDatatypeId() < type.shortValue());
								if(type.shortValue() != k.getDatatypeId())
								{
									// the type has changed, so convert the already collected values:
									values = k.convertSet(values);
									indexMap.put(k, values);
								}
							}
							values.addAll(k.convertSet(data.get(k)));
						}
						// Always records the current type, so the next merge compares against it.
						indexTypes.put(k, k.getDatatypeId());
					}
				}
			}
			// update task statistics:
			if(length < processor.getWaitingTaskCount())
				length = processor.getWaitingTaskCount();
			// Example: length 10 with 4 waiting gives 6 done. 3000 ms used gives 500 ms per task
			// and an estimate of 2000 ms.
			tasksDone = (length - processor.getWaitingTaskCount());
			// Avoids division by zero before the first task is counted.
			if(tasksDone < 1)
				tasksDone = 1;
			timePerTask = processor.getTimeUsed() / tasksDone;
			tasksWaiting = processor.getWaitingTaskCount();
			estimatedWaitingTime = (timePerTask * processor.getWaitingTaskCount());
			if(td != null && processor.getWaitingTaskCount() == 0)
			{
				td.setVisible(false);
				td.stopTimer();
				td = null;
				if(sd != null)
					sd.showMe(true);
			}
		}
	}

	/**
	 * detects all feature structures and starts detection for each feature
	 * 
	 * @param node the current node to detect a feature in
	 */
	private void detectFeature(NodeElement node)
	{
		// Walks the alternating feature/property structure. Properties descend only into features,
		// and features only into properties, so nested features are queued too.
		if(node instanceof GmlProperty)
		{
			// a property is found, check for features in children:
			Iterator<Element> children = node.getChildren();
			if(children == null)
				return;
			while(children.hasNext())
			{
				Element child = children.next();
				if(child instanceof GmlFeature)
					detectFeature((NodeElement) child);
			}
			return;
		}
		else if(node instanceof GmlFeature)
		{
			// the feature type is called and usable as index key ;) :
			processor.process(new AnalyseFeatureTask((GmlFeature) node));
			Iterator<Element> children = node.getChildren();
			if(children == null || !children.hasNext())
				return; // no children to check
			while(children.hasNext())
			{
				Element child = children.next();
				if(child instanceof GmlProperty)
					detectFeature((NodeElement)child);
			}
			return;
		}
		else
			return; // no more sub-structure to check!
	}

	/**
	 * presents current progess
	 */
	public int getCurrent()
	{
		return tasksDone;
	}

	/**
	 * presents the current description including the estimated waiting time
	 */
	public String getDescription()
	{
		String est = dynamicFormatTime(estimatedWaitingTime);
		return "preparing index :: " + " est.: (" + est +")";
	}

	/**
	 * presents maximum possible count "length"
	 */
	public int getLengthOfTask()
	{
		return length;
	}

	/**
	 * presents a section of the showed log
	 */
	public String getMessage()
	{
		String taskTime = dynamicFormatTime(timePerTask);
		return "(" + tasksDone + "<-" + tasksWaiting + ") conversion tasks done :: (" + taskTime + ") ";
	}
	
	private String dynamicFormatTime(long time)
	{
		// Splits milliseconds into parts. For example, 3723456 gives "01:02:03.456", and 5250
		// gives "05.250".
		long hour = time / 60 / 60 / 1000;
		long corr = hour * 60;
		long min = (time / 60 / 1000) - corr;
		corr = (corr + min) * 60;
		long sec = (time / 1000) - corr;
		corr = (corr + sec) * 1000;
		long msec = time - corr;
		if(hour > 0)
			return String.format("%1$02d:%2$02d:%3$02d.%4$03d", hour, min, sec, msec);
		else if(min > 0)
			return String.format("%1$02d:%2$02d.%3$03d", min, sec, msec);
		return String.format("%1$02d.%2$03d", sec, msec);
	}

	public String getTitle()
	{
		return "query index creation";
	}

	public void cancle()
	{
		// cancelling is not supported
	}
}
