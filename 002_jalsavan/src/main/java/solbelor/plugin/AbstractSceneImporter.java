package solbelor.plugin;

import solbelor.Solbelor;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Locale;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Base of all importers. start() runs buildScene(), which takes its file from getFile(): the file
 * set by setAutomaticOpenFile, or else the one chosen in the file chooser all importers share.
 */
public abstract class AbstractSceneImporter implements GUIMenuItem, Cloneable {

	private static JFileChooser chooser;

	private Solbelor solbelor;

	private File automaticOpenFile;

	public void start() throws IOException, URISyntaxException {
		buildScene();
	}

	protected abstract void buildScene() throws IOException, URISyntaxException;

	/**
	 * @return the filter of the files this importer reads, or null if it reads no files
	 */
	public abstract FileFilter getImportFilter();

	public abstract String getSimpleName();

	public Solbelor getSolbelor() {
		return solbelor;
	}

	public void setSolbelor(Solbelor solbelor) {
		this.solbelor = solbelor;
	}

	/**
	 * The next getFile() returns this file instead of asking the user.
	 */
	public void setAutomaticOpenFile(File file) {
		automaticOpenFile = file;
	}

	protected File getAutomaticOpenFile() {
		return automaticOpenFile;
	}

	/**
	 * Returns the automatic open file once, or else shows the open dialog. The selection of the
	 * chooser is cleared unless the user approved it, so getSelectedFiles() tells no stale files.
	 *
	 * @return the file to import, or null if the dialog was cancelled
	 */
	protected File getFile() {
		JFileChooser jfc = getJFileChooser();
		File file = automaticOpenFile;
		automaticOpenFile = null;
		if (file == null && jfc.showOpenDialog(solbelor) == JFileChooser.APPROVE_OPTION)
			return jfc.getSelectedFile();
		jfc.setSelectedFiles(null);
		return file;
	}

	protected JFileChooser getJFileChooser() {
		if (chooser == null)
			chooser = new JFileChooser();
		return chooser;
	}

	/**
	 * @return the directory the program runs in, which holds its config folder
	 */
	protected File getHome() {
		return new File(System.getProperty("user.dir"));
	}

	/**
	 * The base class holds no localised text.
	 */
	public void setLocale(Locale locale) {
	}

	/**
	 * A shallow copy: it shares the Solbelor and the settings made so far.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}
}
