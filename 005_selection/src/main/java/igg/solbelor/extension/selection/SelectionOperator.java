/*
 * Plug-in scene operator that collects the GML scenes of the viewer world and builds, for each
 * one, a QueryIndex and its file name in two parallel lists that share one SelectionDialog.
 * execute keeps only GmlScene3d scenes that have a file name and whose base URI is a non-directory
 * path with an xml or gml extension. It puts the active scene at position 0 and returns false when
 * there are no scenes or no matching documents. main is a standalone entry point: it remembers the
 * last chosen file in a properties file, parses the chosen CityGML document, and wires it to a
 * dialog in standalone mode.
 */
package igg.solbelor.extension.selection;

import solbelor.plugin.AbstractSceneOperator;
import solbelor.plugin.GUIMenuItem;
import solbelor.portrayal.GmlScene3d;
import solbelor.portrayal.VisualScene3d;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JFileChooser;

import ogc.gml.Document;
import ogc.gml.util.sax.core.DocumentReader;

import org.xml.sax.SAXException;

import tool.fileFilter.GenericFileFilter;

/**
 * A plug-in to execute operations specified in an xml-based
 * structure on the corresponding dataset to extract or make
 * it available for further processing. 
 *
 */
public class SelectionOperator extends AbstractSceneOperator implements GUIMenuItem {

	private static final long serialVersionUID = -2193409076335203008L;
		
	public SelectionOperator() {
		super();
	}
	
	public String getDescription() {
		return "operation to select a set of elements by executing a filter-operation on its xml document (c)'08 Alex Muster";
	}

	public String getId() {
		return "tools.filter";
	}

	protected boolean execute() {
		
		// getScenes is checked and then fetched again below, and each null case logs a different
		// marker, (a) or (b).
		if( this.getViewerWorld().getScenes() == null ) {
			System.out.println( "SelectionOperator :: no scenes available (a)" );
			return false;
		}
		
		Iterator<VisualScene3d> scenes = this.getViewerWorld().getScenes();
		if( scenes == null ) {
			System.out.println( "SelectionOperator :: no scenes available (b)" );
			return false;
		}
		
		ArrayList<QueryIndex> indices = new ArrayList<QueryIndex>();
		ArrayList<String> urls = new ArrayList<String>();
		
		// Created lazily, so no dialog exists unless at least one scene qualifies, and every
		// QueryIndex shares this one instance.
		SelectionDialog sd = null;

		GenericFileFilter gff = new GenericFileFilter( new String[] { "xml", "gml" } );
		while( scenes.hasNext() ) {
			VisualScene3d scene = scenes.next();		
			
			if( scene instanceof GmlScene3d ) {				
				// TODO: do not use gmls without filename to have a unique identifier (load from a stream!)
				if( ((GmlScene3d)scene).getGml().getFilename() != null ) {
					Document gml = ((GmlScene3d)scene).getGml();
					
					File f = new File( gml.getBaseURI() );
					boolean nodir = !f.isDirectory();
					// gff.accept decides by extension, so only .xml or .gml base URIs pass.
					boolean ext = gff.accept( f );
								
					if( nodir && ext ) {	
						if( sd == null )
							sd = new SelectionDialog( this.getFrame(), urls, indices , this.getSelectionManagement() );		
						
						// ensures that the scene thats active is the first in list
						if( scene.equals( this.scene ) ) {
							indices.add( 0, new QueryIndex( gml, this.getFrame(), sd ) );
							urls.add( 0, gml.getFilename() );
						} else {						
							indices.add( new QueryIndex( gml, this.getFrame(), sd ) );
							urls.add( gml.getFilename() );
						}
					}				
				}
			}
		}		
		
		// An empty list means no scene passed the filename, directory and extension checks.
		if( indices.isEmpty() ) {
			System.out.println( "SelectionOperator :: no indices found" );
			return false;
		}		
		
		return true;
	}

	public String getGroupId() {
		return null;
	}

	public void setLocale( Locale locale ) {
	}

	public static void main( String[] args ) {
		// get property determining the last opened file
		File propertyFile = new File( "./config/selction.properties" );
		
		Properties properties = new Properties();
		
		JFileChooser chooser = new JFileChooser();
		if( propertyFile.exists() ) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream( propertyFile );
				properties.load( fis );
				String filename = properties.getProperty( "filename" );
				// The stored file is only preselected if it still exists.
				if( filename != null ) {
					File testFile = new File( filename );
					if( testFile.exists() )
						chooser.setSelectedFile( testFile );
				}
			} catch( FileNotFoundException e ) {
				e.printStackTrace();
			} catch( IOException e ) {
				e.printStackTrace();
			} finally {
				try {
					if(fis != null)
						fis.close();
				} catch( IOException e ) {
					e.printStackTrace();
				}
			}
		}
		
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.addChoosableFileFilter(new GenericFileFilter(new String[]{ "gml", "xml" }));
		
		// If the chooser is cancelled, main returns without parsing anything or creating a dialog.
		if( chooser.showOpenDialog( null ) == JFileChooser.APPROVE_OPTION ) {	
			// store name of choosen document in properties file
			File testFile = chooser.getSelectedFile();
			if( testFile == null )
				return;
			
			// The absolute path is stored, so the next run finds the file whatever the working
			// directory is.
			properties.setProperty( "filename", testFile.getAbsolutePath() );
			
			OutputStream os = null;
			try {
				os = new FileOutputStream( propertyFile );
				properties.store( os, "auto generated" );
			} catch( FileNotFoundException e ) {
				e.printStackTrace();
			} catch( IOException e ) {
				e.printStackTrace();
			} finally {
				try {
					if( os != null )
						os.close();
				} catch( IOException e ) {
					e.printStackTrace();
				}
			}
			
			// Schema and appearance configuration are also read relative to the working directory.
			URI schema = new File( "./config/schema/CityGML-V1-0-0.xml" ).toURI();
			URI appearance = new File( "./config/appearance.xml" ).toURI();
			
			try {
				DocumentReader reader = DocumentReader.createReader( testFile, schema, true, null, appearance );
				Document gml = reader.parse();
								
				ArrayList<String> documentURLs = new ArrayList<String>();
				ArrayList<QueryIndex> queryIndices = new ArrayList<QueryIndex>();
				
				// Passing null for SelectionManagement selects standalone mode: no execute button,
				// and closing the dialog exits.
				SelectionDialog dialog = new SelectionDialog( null, documentURLs, queryIndices , null );
				QueryIndex index = new QueryIndex( dialog );
				Frame f = new Frame();
				
				// The lists are filled after the dialog is created. This works because the dialog
				// keeps the same list objects and reads them in showMe.
				documentURLs.add( gml.getFilename() );
				queryIndices.add( index );
				
				index.setDocument(gml, f);				
				// A second listener that exits on close, on top of the dialog's own
				// null-management exit.
				dialog.addWindowListener( new WindowAdapter() {
					public void windowClosing( WindowEvent e ) {
						System.exit( 0 );
					}
					
					public void windowClosed( WindowEvent e ) {
						System.exit( 0 );
					}
				} );
			} catch( MalformedURLException e1 ) {
				e1.printStackTrace();
			} catch( SAXException e1 ) {
				e1.printStackTrace();
			} catch( IOException e1 ) {
				e1.printStackTrace();
			} catch( Exception e1 ) {
				e1.printStackTrace();
			}			
		}
		
	}	
}
