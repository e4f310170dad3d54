/*
 * Builds the application's main window and the single scene viewer it holds. Every constructor
 * runs initialize, which sets up file logging, the texture catalogue, the plugin loader, the
 * preferences dialog and the menu bar, each drawing on what the plugin loader read. Only after
 * that may addViewer run: it hands the loader's importers, exporters, operators, picking operators
 * and navigation units to a new SolbelorViewer and places it in the window centre. The refresh and
 * getter methods forward to that viewer, and main runs the whole start-up sequence while printing
 * elapsed milliseconds.
 */
package solbelor;

import solbelor.gui.background.BackgroundManagement;
import solbelor.gui.menu.management.MenuManager;
import solbelor.gui.preferences.PreferencesDialog;
import solbelor.plugin.AbstractPickingOperator;
import solbelor.plugin.AbstractSceneExporter;
import solbelor.plugin.AbstractSceneImporter;
import solbelor.plugin.AbstractSceneOperator;
import solbelor.plugin.NavigationUnitInterface;
import solbelor.plugin.managment.PluginLoader;

import igg.solbelor.registry.image.ExtendedImageCatalogue;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.jdom.JDOMException;

public class Solbelor extends JFrame {

    private static final long serialVersionUID = -450264450602305974L;
    /**
     * The empty name gives the root logger, so the file handler added in initialize receives
     * records from every logger that passes them up to the root.
     */
    private static final Logger log = Logger.getLogger("");

    /**
     * Created in initialize and shown only while addViewer builds the viewer.
     */
    private InitializeViewer initialize;
    private PluginLoader pluginLoader;
    /**
     * Stays null until addViewer succeeds; the refresh methods and both addViewer methods use the
     * null check as their guard, so at most one viewer exists per window.
     */
    private SolbelorViewer viewer;
    private MenuManager menuManager;
    private PreferencesDialog preferencesDialog;
    private ExtendedImageCatalogue textureCatalogue;

    /**
     * Constructor
     */
    public Solbelor() throws HeadlessException, IOException, ClassNotFoundException {
        super();
        initialize();
    }

    /**
     * Constructor
     */
    public Solbelor(GraphicsConfiguration gc) throws IOException, ClassNotFoundException {
        super(gc);
        initialize();
    }

    /**
     * Constructor
     */
    public Solbelor(String title) throws HeadlessException, IOException, ClassNotFoundException {
        super(title);
        initialize();
    }

    /**
     * Constructor
     */
    public Solbelor(String title, GraphicsConfiguration gc) throws IOException, ClassNotFoundException {
        super(title, gc);
        initialize();
    }

    /**
     * Each printed value is milliseconds since the local start time, so the first print is near
     * zero and later ones are cumulative.
     */
    private void initialize() throws IOException, ClassNotFoundException {
        long time = System.currentTimeMillis();
        System.out.println("logging :: " + (System.currentTimeMillis() - time));
        try {
            // The log file name is relative, so it is created in the working directory; if it
            // cannot be opened the error is only printed and start-up continues with the root
            // logger's other handlers.
            FileHandler fHandler = new FileHandler("solbelor3d.log");
            fHandler.setEncoding("ISO-8859-1");
            fHandler.setFormatter(new SimpleFormatter());
            // Accepting every level here means what reaches the file is decided by the loggers'
            // own levels.
            fHandler.setLevel(Level.ALL);
            log.addHandler(fHandler);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.out.println("logging :: " + (System.currentTimeMillis() - time));

        setLayout(new BorderLayout());

        setPreferredSize(new Dimension(640, 480));
        System.out.println("logging :: " + (System.currentTimeMillis() - time));

        initialize = new InitializeViewer(new Frame());
        System.out.println("initializeViewer :: " + (System.currentTimeMillis() - time));

        textureCatalogue = new ExtendedImageCatalogue(this);

        System.out.println("tc :: " + (System.currentTimeMillis() - time));
        // The loader must exist before the preferences dialog and the menu manager, because both
        // take their navigation types and menu items from it.
        pluginLoader = new PluginLoader("config/plugin.xml", this);
        System.out.println("pl :: " + (System.currentTimeMillis() - time));

        setIconImage(new ImageIcon("icon/solbelor_ico.gif").getImage());

        // create preferencesDialog

        try {
            // If reading this file fails with an IOException or JDOMException, preferencesDialog
            // stays null and getPreferencesDialog returns null.
            File preferenceFile = new File("./config/solbelor.xml");
            log.info(preferenceFile.toString());
            log.info(preferenceFile.toURI().toURL().toString());
            preferencesDialog = new PreferencesDialog(this, preferenceFile.toURI().toURL());
            preferencesDialog.setNavigationtypes(pluginLoader.getNavigationUnits());
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (JDOMException e1) {
            e1.printStackTrace();
        }

        // On a JDOMException the frame has no menu bar and menuManager stays null.
        File configFile = new File("./config/menu/menu.xml");
        try {
            menuManager = new MenuManager(configFile, pluginLoader.getGUIMenuItems());
            setJMenuBar(menuManager.getMenuBar());
        } catch (JDOMException e) {
            System.err.println("Error creating Menubar: ");
            e.printStackTrace();
        }

        System.out.println("menu :: " + (System.currentTimeMillis() - time));
        this.addWindowListener(new WindowListener_Impl());

        // pack sets the frame to its 640x480 preferred size, which becomes the normal size behind
        // the maximized state set next.
        this.pack();
        this.setExtendedState(Frame.MAXIMIZED_BOTH);

    }

    /**
     * A second call only prints an error; the first shows the initialize window, builds the
     * viewer, and hides that window again whether or not building succeeded.
     */
    public void addViewer() {
        if (viewer == null) {
            initialize.setVisible(true);

            initialize.validate();
            initialize.repaint();
            try {
                // Writers and importers are put into new LinkedLists, so adding to or removing
                // from the viewer's lists leaves the loader's collections unchanged; the other
                // three collections are passed exactly as the loader returns them.
                Collection<AbstractSceneExporter> exporter = new LinkedList<AbstractSceneExporter>();
                exporter.addAll(pluginLoader.getWriters());
                Collection<AbstractSceneImporter> importer = new LinkedList<AbstractSceneImporter>();
                importer.addAll(pluginLoader.getImporter());

                Collection<AbstractSceneOperator> edit = pluginLoader.getOperator();
                Collection<AbstractPickingOperator> pick = pluginLoader.getPicking();

                Collection<NavigationUnitInterface> navigationUnits = pluginLoader.getNavigationUnits();

                viewer = new SolbelorViewer(this, importer, exporter, edit, pick, navigationUnits);

                this.add(viewer, BorderLayout.CENTER);

                // Runs only after the viewer is in the frame, so preselected menu actions can
                // reach it.
                menuManager.activatePreselected();
            } catch (Exception ex) {
                // Passing the StackTraceElement array as the message makes JOptionPane show each
                // element on its own line, with the exception's simple class name as the title.
                JOptionPane.showMessageDialog(this, ex.getStackTrace(), ex.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
                ex.printStackTrace();
            } catch (Error err) {
                JOptionPane.showMessageDialog(this, err.getStackTrace(), err.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
                err.printStackTrace();
            }
            initialize.setVisible(false);
            // Needed because the viewer was added to a frame that is already showing, and the
            // layout must be redone for it to appear.
            validate();
        } else {
            System.err.print("Solbelor.addViewer(): Can't add new Viewer.");
            System.err.println("Solbelor can only hold one instance of SolbelorViewer");
        }
    }

    /**
     * Nothing is opened if a viewer already exists or cannot be built. A directory gets a viewer
     * but no file is opened.
     */
    public void addViewer(File open) {
        if (viewer != null)
            return;
        addViewer();
        if (viewer == null || open.isDirectory())
            return;
        // The loop runs over the loader's importers, so an importer without a filter is skipped,
        // and if two importers' filters both accept the file, both are started in turn.
        Collection<AbstractSceneImporter> importer = pluginLoader.getImporter();
        for (AbstractSceneImporter asi : importer) {
            if (asi.getImportFilter() != null) {
                if (asi.getImportFilter().accept(open)) {
                    // The instance started is the one the viewer returns for the importer's
                    // canonical class name, not the loader's own object.
                    AbstractSceneImporter selected = viewer.getImporterByClassPath(asi.getClass().getCanonicalName());
                    selected.setAutomaticOpenFile(open);
                    try {
                        selected.start();

                    } catch (IOException e) {
                        // A failing start is only printed, and the loop goes on to the remaining
                        // importers.
                        e.printStackTrace();
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Does nothing before a viewer exists.
     */
    public void refreshLights() {
        if (viewer != null)
            viewer.refreshLights();
    }

    /**
     * Does nothing before a viewer exists.
     */
    public void refreshLSImporters() {
        if (viewer != null)
            viewer.refreshLSImporters();
    }

    /**
     * @return the preferencesDialog
     */
    public PreferencesDialog getPreferencesDialog() {
        return preferencesDialog;
    }

    /**
     * @return the textureCatalogue
     */
    public ExtendedImageCatalogue getTextureCatalogue() {
        return textureCatalogue;
    }

    /**
     * @return the viewer
     */
    public SolbelorViewer getViewer() {
        return viewer;
    }

    /**
     * @return the pluginLoader
     */
    public PluginLoader getPluginLoader() {
        return pluginLoader;
    }



    /**
     * Unlike the refresh methods this has no null check, so calling it before addViewer succeeds
     * throws a NullPointerException.
     */
    public BackgroundManagement getBackgroundManagement() {
        return viewer.getBackgroundManagement();
    }

    /**
     * The main method
     *
     * @param args [all arguments are ignored]
     */
    public static void main(String[] args) {
        long time = System.currentTimeMillis();
        // The frame is made visible before addViewer, so the initialize window and any error
        // dialog appear over a showing main window.
        try {
            Solbelor solbelor = new Solbelor("Solbelor3D (c)2005-2008 by A.Mustermann & B.Beispiel");
			System.out.println("solbelor.new() :: "+(System.currentTimeMillis()-time));
            solbelor.setVisible(true);
			System.out.println("solbelor.visible() :: "+(System.currentTimeMillis()-time));
			solbelor.addViewer();
			System.out.println("solbelor.addedViewer() :: "+(System.currentTimeMillis()-time));
        } catch (HeadlessException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
		System.out.println("total StartUpTime :: "+(System.currentTimeMillis()-time));
    }

}
