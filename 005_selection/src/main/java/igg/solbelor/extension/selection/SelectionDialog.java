/*
 * Builds a non-modal Swing dialog in which the user picks a GML document, edits a selection filter
 * in a FilterConfigurationPanel, loads or saves that filter as an fxml XML file through JDOM, and
 * runs it. The combo box position picks the entry at the same position in two parallel lists,
 * documentURL and indices, so both must stay aligned. The caller may fill these lists after
 * construction, because showMe reads them when the dialog is shown. A null SelectionManagement
 * puts the dialog in standalone mode: the combo box is disabled, there is no "execute" button, and
 * closing the dialog exits the JVM.
 */
package igg.solbelor.extension.selection;

import solbelor.SelectionManagement;

import igg.solbelor.extension.selection.filter.gui.FilterConfigurationPanel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import ogc.gml.GmlFeature;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import tool.fileFilter.GenericFileFilter;

/**
 * A dialog to select a filter and its parameters and to
 * execute that filter. If the dialog was not created with a SelectionManagement
 * implementation it terminates the application with a call to System.exit()
 * when the dialog is closed.
 *
 */
public class SelectionDialog extends JDialog {

	private static final long serialVersionUID = -4147097117240872897L;

	/**
	 * Its selected position is used as the index into both documentURL and indices.
	 */
	private JComboBox sceneSelection;
	/**
	 * Kept in a field so showMe can detach it while it rebuilds the items, because adding the
	 * first item to an empty combo selects it and fires action events.
	 */
	private ActionListener sceneSelectionListener;
	/**
	 * Shared with the caller by reference, and read when showMe runs. Entry i belongs to the
	 * document named at documentURL entry i.
	 */
	private ArrayList<QueryIndex> indices;
	private ArrayList<String> documentURL;
	
	private FilterConfigurationPanel filterConfiguration;
	
	private JButton executeFilter;
	private JButton executeFilterAndSaveResult;
	private JButton newFilter;
	private JButton loadFilter;
	private JButton saveFilter;
	private JButton closeDialog;	
	
	/**
	 * Null means standalone mode: no scene is updated, and closing the dialog ends the
	 * application.
	 */
	private SelectionManagement selectionManagement;
	
	/**
	 * Wires every component and listener, but leaves the combo box empty; showMe fills it from the
	 * shared lists.
	 */
	public SelectionDialog( Frame owner, ArrayList<String> documentURL, ArrayList<QueryIndex> indices, SelectionManagement selectionManagement ) {
		super(owner, "selection filter definition", false);
		Container contentPane = this.getContentPane();
		contentPane.setLayout(new BorderLayout());
		this.indices = indices;
		this.selectionManagement = selectionManagement;
		this.documentURL = documentURL;						
	
		// add combo box
		contentPane.add(sceneSelection = new JComboBox(), BorderLayout.NORTH);
		sceneSelection.setBorder(new TitledBorder("gml document to select features from"));
		
		// add listener to select gml
		sceneSelection.addActionListener( sceneSelectionListener = new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				// getSelectedIndex is -1 when nothing is selected, for example after
				// removeAllItems, so the guard avoids an out-of-range get.
				if( sceneSelection.getSelectedIndex() >= 0 )
					filterConfiguration.setQueryIndex(SelectionDialog.this.indices.get(sceneSelection.getSelectedIndex()));
			}
		} );
		
		// With no scene management there is only one document to query, so choosing a different
		// one is disabled.
		sceneSelection.setEnabled(this.selectionManagement != null);
	

		// add panel
		filterConfiguration = new FilterConfigurationPanel(owner);
		contentPane.add( filterConfiguration, BorderLayout.CENTER );
		
		JPanel buttonPanel;
		// One grid column per button: five in standalone mode, six when the "execute" button is
		// added further down.
		if( this.selectionManagement == null )
			buttonPanel = new JPanel( new GridLayout( 1, 5 ) );
		else
			buttonPanel = new JPanel( new GridLayout( 1, 6 ) );	
			
		buttonPanel.add(loadFilter = new JButton( "load old filter" ));
		loadFilter.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				JFileChooser chooser = new JFileChooser();
				chooser.setAcceptAllFileFilterUsed( false );
				chooser.setFileFilter( new GenericFileFilter( new String[]{ "fxml" } ) );
				
				// A parse or I/O failure is only printed, and the current filter in the panel
				// stays as it was.
				int option = chooser.showOpenDialog( SelectionDialog.this );
				if( option == JFileChooser.APPROVE_OPTION ) {
					try {
						SAXBuilder builder = new SAXBuilder();
						Document doc = builder.build(chooser.getSelectedFile());
						
						// The parsed root element becomes the panel's filter, replacing whatever
						// was being edited.
						filterConfiguration.setFilter( doc.getRootElement() );
					} catch( JDOMException e2 ) {
						e2.printStackTrace();
					} catch( IOException e2 ) {
						e2.printStackTrace();
					}
				}
			}
		} );
		buttonPanel.add(saveFilter = new JButton("save current filter") );
		saveFilter.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				JFileChooser chooser = new JFileChooser();
				chooser.setAcceptAllFileFilterUsed( false );
				chooser.setFileFilter( new GenericFileFilter( new String[]{ "fxml" } ) );
				
				int option = chooser.showSaveDialog( SelectionDialog.this );
				
				if( option == JFileChooser.APPROVE_OPTION ) {
					Document doc = new Document();
					// The current filter is serialized by making its XML element the root of a
					// fresh JDOM document.
					doc.setRootElement(filterConfiguration.getFilter().getXMLFilterElement());
					// write stuff to file
					XMLOutputter out = new XMLOutputter( Format.getPrettyFormat() );
					// checkExtension forces an .fxml suffix. For example, "query" becomes
					// "query.fxml" and "query.xml" becomes "query.xml.fxml", while "q.FXML" is
					// kept as is.
					try( FileWriter writer = new FileWriter(checkExtension(chooser.getSelectedFile())) ) {
						out.output(doc, writer);
					} catch( IOException e1 ) {
						e1.printStackTrace();
					}
				}
			}
		} );
		buttonPanel.add(newFilter = new JButton("new filter") );
		newFilter.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				filterConfiguration.resetFilter();
				// Choosing the first document again fires the combo listener, which rebinds the
				// panel to indices entry 0.
				sceneSelection.setSelectedIndex(0);
			}
		} );
		
		// Only added when there is a scene to update, matching the six-column grid chosen above.
		if( this.selectionManagement != null ) {
			buttonPanel.add(executeFilter = new JButton("execute"));
			
			executeFilter.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent e ) {
					long time = System.currentTimeMillis();
					
					// execute query
					QueryIndex index = SelectionDialog.this.indices.get(sceneSelection.getSelectedIndex());					
					LinkedList<GmlFeature> selection = index.executeQuery( filterConfiguration.getFilter() );				
					
					System.out.println( "Time needed to search:: " + (System.currentTimeMillis() - time) );
					System.out.println( "selected features:: " + selection.size() );
					
					time = System.currentTimeMillis();
					
					// change world content
					if( selection != null )
						selectionManagement.replaceSceneObjectsBy( selection );
					
					System.out.println( "Time needed to show:: " + (System.currentTimeMillis() - time) );										
				}
			} );
		}
		
		buttonPanel.add(executeFilterAndSaveResult = new JButton("execute & write result"));
		executeFilterAndSaveResult.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				long time = System.currentTimeMillis();				
				JFileChooser chooser = new JFileChooser();
				chooser.setMultiSelectionEnabled(false);
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				// Uses addChoosableFileFilter, unlike the fxml choosers, so the "All Files" filter
				// stays available.
				chooser.addChoosableFileFilter(new GenericFileFilter(new String[]{ "gml", "xml" }));
				
				LinkedList<GmlFeature> selection;
				
				// save result
				if( chooser.showSaveDialog( SelectionDialog.this ) == JFileChooser.APPROVE_OPTION ) {
					selection = filterConfiguration.executeFilter(chooser.getSelectedFile());
				} else {
					selection = filterConfiguration.executeFilter();
				}
				
				System.out.println( "Time needed to search:: " + (System.currentTimeMillis() - time) );
				System.out.println( "selected features:: " + selection.size() );
				
				time = System.currentTimeMillis();
				
				// change world content
				if( selection != null && selectionManagement != null ) {
					selectionManagement.replaceSceneObjectsBy( selection );
					
					System.out.println( "Time needed to show:: " + (System.currentTimeMillis() - time) );
				} else {
					System.out.println( "no show action performed" );
				}
			}
		} );
		
		buttonPanel.add(closeDialog = new JButton( "close" ));
		closeDialog.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				SelectionDialog.this.setVisible( false );
				if( selectionManagement == null ) // no parent to show dialog
					System.exit( 0 );
			}
		} );
		contentPane.add( buttonPanel, BorderLayout.SOUTH );
		
		// Both windowClosing and windowClosed hide the dialog, and both exit in standalone mode,
		// so either way of closing has the same effect as the close button.
		this.addWindowListener( new WindowAdapter() {
			public void windowClosing( WindowEvent e ) {
				SelectionDialog.this.setVisible( false );
				if( selectionManagement == null ) // no parent to show dialog
					System.exit( 0 );
			}
			
			public void windowClosed( WindowEvent e ) {
				SelectionDialog.this.setVisible( false );
				if( selectionManagement == null ) // no parent to show dialog
					System.exit( 0 );
			}
		} );		
	}
		
	/**
	 * When asked to show the dialog, rebuilds the combo box from the shared lists first. Hiding it
	 * only calls setVisible(false).
	 */
	public void showMe( boolean visible ) {
		if( visible ) {
			// Needs at least one name and one index. Otherwise an error message is shown, but the
			// dialog still becomes visible with its old items.
			if( documentURL.size() >= 1 && indices.size() >= 1 ) {				
				// add filter
				sceneSelection.removeActionListener( sceneSelectionListener );
				sceneSelection.removeAllItems();
				
				Iterator<String> itURL = documentURL.iterator();
				while( itURL.hasNext() )
					sceneSelection.addItem( itURL.next() );
						
				sceneSelection.setEnabled(!documentURL.isEmpty());
				// Entry 0 is selected by default. SelectionOperator places the active scene at
				// position 0 in both lists.
				sceneSelection.setSelectedIndex( 0 );
				
				// The listener is detached at this point, so the panel is bound to the selected
				// index explicitly before the listener is reattached.
				if( sceneSelection.getSelectedIndex() >= 0 )
					filterConfiguration.setQueryIndex( indices.get( sceneSelection.getSelectedIndex() ) );
				
				sceneSelection.addActionListener( sceneSelectionListener );
			} else {
				JOptionPane.showMessageDialog( this, 
						"no document to query available!", 
						"Initialization Exception", JOptionPane.ERROR_MESSAGE );
			}
			// Packs after the items are in place, so the combo box width fits the longest document
			// name.
			this.pack();
		}
		this.setVisible( visible );
	}
	
	/**
	 * Returns f unchanged when it is a directory or already ends in .fxml (compared ignoring
	 * case), and otherwise returns a new File with ".fxml" appended.
	 */
	private File checkExtension( File f ) {
		if( f.isDirectory() )
			return f;
		
		String extension = GenericFileFilter.getExtension(f);
		if( extension != null ) {
			if( extension.equalsIgnoreCase( "fxml" ) ) {
				return f;
			} else	// if another extension is found, fxml is appended
				return new File( f.toString() + ".fxml" );
		} else // if no extension is found, it is added
			return new File( f.toString() + ".fxml" );
	}
}
