package igg.tool.obj;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * One OBJ statement: the keyword in type and the parsed arguments in value. A trailing backslash
 * marks a statement continued on the next line.
 */
public class ContentElement {
	public String type = null;
	protected ArrayList<Object> value = null;
	private boolean complete = false;
	private int lineIndex;
	private int typeIndex;
	
	/**
	 * Because the unescaped '.' matches any character, a token like 1/2 matches here. Callers
	 * therefore also reject tokens containing '/'.
	 */
	private static final Pattern doublePattern = Pattern.compile("(-)?(0|1|2|3|4|5|6|7|8|9)+(.(0|1|2|3|4|5|6|7|8|9)*)?");
	/**
	 * This is tested first, so "3" becomes Long 3, "3.5" becomes Double 3.5 and "1/2/3" stays a
	 * String.
	 */
	private static final Pattern longPattern = Pattern.compile("(-)?(0|1|2|3|4|5|6|7|8|9)+");
	
	/**
	 * Hide default constructur.
	 */
	protected ContentElement(){
//		Do nothing
	}
	/**
	 * Constructs a content element from a content string.
	 * 
	 * @param content
	 */
	public ContentElement(String content){
		// Splits on runs of spaces or on single tabs. Two adjacent tabs give an empty token, which
		// is kept as an empty String.
		this(content.trim().split("( +)|(\t)"));
	}
	/**
	 * Constructs a content element from a content string splitted by parts.
	 * 
	 * @param contentParts
	 */
	public ContentElement(String[] contentParts){
		this();
		
		type = contentParts[0];
		// False when the last token is a backslash.
		complete = !contentParts[contentParts.length - 1].equalsIgnoreCase("\\");
		value = new ArrayList<Object>(contentParts.length - 1);
		for (int index = 1; index < contentParts.length; index++){
			String contentPart = contentParts[index].trim();
			if (longPattern.matcher(contentPart).matches()){
				value.add(Long.parseLong(contentPart.trim()));
			} else if (doublePattern.matcher(contentPart).matches() && !contentPart.contains("/")){
				value.add(Double.parseDouble(contentPart.trim()));
			} else
				value.add(contentPart.trim());
		}
		
		// Drops the backslash token so only data values remain.
		if (complete == false)
			value.remove(value.size() - 1);
	}
	/**
	 * Adds a content string (splitted by whitespaces) to this content element.
	 * 
	 * @param addon
	 */
	public void addContentValues(String addon){
		addContentValues(addon.trim().split("( +)|(\t)"));
	}
	/**
	 * Adds a content string (splitted by an array of parts) to this content element.
	 * 
	 * @param addonParts
	 */
	public void addContentValues(String[] addonParts){
		// Completeness always follows the most recently added line.
		complete = !addonParts[addonParts.length - 1].equalsIgnoreCase("\\");
		for (int index = 0; index < addonParts.length; index++){
			String addonPart = addonParts[index].trim();
			if (longPattern.matcher(addonPart).matches()){
				value.add(Long.parseLong(addonPart));
			} else if (doublePattern.matcher(addonPart).matches() && !addonPart.contains("/")){
				value.add(Double.parseDouble(addonPart));
			} else
				value.add(addonPart);
		}
		
		if (complete == false)
			value.remove(value.size() - 1);
	}
	
	/**
	 * Gets the type of this content element.
	 * 
	 * @return Type
	 */
	public String getType() {
		return type;
	}
	/**
	 * Gets the (complete) array of values of this content element.
	 * 
	 * @return Values
	 */
	public Object[] getValues(){
		// Returns a new array, so changing it does not alter this element.
		return value.toArray();
	}
	
	public boolean isComplete(){
		return complete;
	}
	
	public String toString(){
		String out = type;
		for (Object v : value){
			out += "\t" + v.toString();
		}
		return out;
	}
	/**
	 * Gets the line number where this content element was set.
	 * @return Line number
	 */
	public int getLineIndex() {
		return lineIndex;
	}
	/**
	 * Sets the line number where this content element was set.
	 * @param index Index of line
	 */
	public void setLineIndex(int index) {
		lineIndex = index;
	}
	/**
	 * Gets the map number where this content element has set an entry.
	 * @return Map number
	 */
	public int getTypeIndex() {
		return typeIndex;
	}
	/**
	 * Sets the map number where this content element has set an entry.
	 * @param index Index of map
	 */
	public void setTypeIndex(int index) {
		this.typeIndex = index;
	}
}
