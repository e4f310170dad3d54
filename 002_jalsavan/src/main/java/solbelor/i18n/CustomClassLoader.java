package solbelor.i18n;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Finds resources, such as the label bundles config/i18n/&lt;Name&gt;/labels*.properties, relative
 * to the working directory once the class path has none.
 */
public class CustomClassLoader extends ClassLoader {

	private static CustomClassLoader instance;

	private CustomClassLoader() {
		super(CustomClassLoader.class.getClassLoader());
	}

	public static synchronized CustomClassLoader getInstance() {
		if (instance == null)
			instance = new CustomClassLoader();
		return instance;
	}

	protected URL findResource(String name) {
		File file = new File(name);
		if (!file.isFile())
			return null;
		try {
			return file.toURI().toURL();
		} catch (MalformedURLException e) {
			return null;
		}
	}
}
