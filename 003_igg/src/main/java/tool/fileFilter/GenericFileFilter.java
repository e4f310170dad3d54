package tool.fileFilter;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts directories and the files whose extension, in any letter case, is one of the given
 * extensions (given without the dot).
 */
public class GenericFileFilter extends FileFilter {

	private String[] extensions;

	public GenericFileFilter(String extension) {
		this(new String[] { extension });
	}

	public GenericFileFilter(String[] extensions) {
		this.extensions = extensions;
	}

	public boolean accept(File f) {
		if (f.isDirectory())
			return true;
		String extension = getExtension(f);
		if (extension != null)
			for (String e : extensions)
				if (extension.equalsIgnoreCase(e))
					return true;
		return false;
	}

	/**
	 * @return for example "*.gml, *.xml"
	 */
	public String getDescription() {
		StringBuilder description = new StringBuilder();
		for (String e : extensions) {
			if (description.length() > 0)
				description.append(", ");
			description.append("*.").append(e);
		}
		return description.toString();
	}

	/**
	 * @return the part of the file name after its last dot, or null if there is none
	 */
	public static String getExtension(File f) {
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		if (dot < 0 || dot == name.length() - 1)
			return null;
		return name.substring(dot + 1);
	}
}
