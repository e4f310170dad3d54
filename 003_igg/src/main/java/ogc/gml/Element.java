package ogc.gml;

/**
 * Anything that can be the child of a {@link NodeElement}.
 */
public interface Element {

	void setParent(NodeElement parent);
}
