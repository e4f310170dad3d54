/*
 * Collects the link fragments of a GML document into a sorted set of strings. The walk starts at
 * the root feature and alternates between object and property levels. convert returns the set, or
 * null if the walk throws.
 */
package igg.solbelor.extension.gml.task;

import igg.solbelor.geometry.conversion.ConversionTask;

import java.util.Iterator;
import java.util.TreeSet;

import ogc.gml.Document;
import ogc.gml.Element;
import ogc.gml.Gml;
import ogc.gml.GmlFeature;
import ogc.gml.GmlProperty;

public class GmlLinkSearchTask implements ConversionTask<Object, Object, Object> {
	private Document gml;

	/**
	 * Fragments keep their leading '#', e.g. "a.gml#w1" becomes "#w1"; the TreeSet sorts them and
	 * drops duplicates.
	 */
	private TreeSet<String> result;

	public GmlLinkSearchTask(Document gml) {
		this.gml = gml;
	}

	@Override
	public Object convert() {
		try {
			this.result = new TreeSet<String>();
			this.searchLinks();
			System.out.println("search links done!");
			// When the root is not a feature, the set is returned empty.
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public boolean searchLinks() throws Exception {
		boolean success = true;
		if (gml.getRoot() instanceof GmlFeature) {
			success &= searchLinks((Gml) gml.getRoot());
			return success;
		}
		System.out.println("no node element as root");
		return false;
	}


	@SuppressWarnings("unchecked")
	private boolean searchLinks(GmlProperty property) throws Exception {
		if (property.hasChildren()) {
			boolean success = true;
			for (Iterator<Element> children = property.getChildren(); children.hasNext();) {
				Element child = children.next();
				if (child instanceof Gml) {
					success &= searchLinks((Gml) child);
				}
			}
			return success;
		} else if (property.isLink()) {
			String link = property.getLink();
			if (link.contains("#")) {
				result.add(link.substring(link.lastIndexOf("#")));
			}
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	private boolean searchLinks(Gml object) throws Exception {
		if (object.hasChildren()) {
			boolean success = true;
			for (Iterator<Element> children = object.getChildren(); children.hasNext();) {
				Element child = children.next();
				if (child instanceof GmlProperty) {
					success &= searchLinks((GmlProperty) child);
				}
			}
			return success;
		}
		return true;
	}

	public Object getConversionSource() {
		return gml;
	}

	/**
	 * The document's base URI serves as this task's key.
	 */
	public Object getSourceKey() {
		return gml.getBaseURI();
	}

	public boolean isReadyForConversion() {
		if (gml != null) {
			return true;
		}
		return false;
	}

	public void setReadyForConversion(boolean ready) {
	}
}
