package jalsavan.wfs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.DOMBuilder;
import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/*
 * This is the XML-Panel of WFS configuration editor. 
 * It contains a text area to display the filter xml text. 
 * It also has a set of action buttons.
 */
public class XMLPanel extends JPanel implements ActionListener{
	private static final long serialVersionUID = 7750922831064001757L;

	private FilterGenerationGUI controller = null;
	
	/* Action Button Commands*/
	private static final String VALIDATE_COMMAND = "VALIDATE_COMMAND";
	private static final String SAVE_COMMAND = "SAVE_COMMAND";
	private static final String LOAD_COMMAND = "LOAD_COMMAND";
	private static final String OK_COMMAND = "OK_COMMAND";
	
	/* Graphical Components */
	private JTextArea textArea = new JTextArea();
	private JButton validateButton = new JButton("validate");
	private JButton saveButton = new JButton("save");
	private JButton loadButton = new JButton("load");
	private JButton okButton = new JButton("ok");
	
	/* State variables */
	private boolean validationError = false;
	private boolean textSaved = false;
	
	private Vector<String> errorList = null;
	
	/*
	 * Constructor
	 */
	public XMLPanel(FilterGenerationGUI parent){
		this.setLayout(new BorderLayout());
		controller = parent;
		this.add(generateContentPane(), BorderLayout.CENTER);
		this.setBorder(BorderFactory.createTitledBorder("Filter Xml-View"));
	}
	
	/*
	 * Returns the panel for displaying the frame content
	 */
	private JPanel generateContentPane(){

		JPanel contentPane = new JPanel(new BorderLayout());
		
		// creating the text area to display the XML
	    textArea.setEditable(false);
	    JScrollPane scroller = new JScrollPane(textArea);
	    contentPane.add(scroller, BorderLayout.CENTER);
	    
	    // creating a panel for actions buttons
	    JPanel eastPanel = new JPanel(new BorderLayout());
	    // One column and any number of rows; each rigid area takes a whole grid cell and acts as a
	    // spacer.
	    JPanel buttonsPanel = new JPanel(new GridLayout(0,1));
	    
	    // creating a action buttons
	    validateButton.setEnabled(false);
	    validateButton.setActionCommand(VALIDATE_COMMAND);
	    validateButton.setPreferredSize(new Dimension(130,20));
	    validateButton.addActionListener(this);
	    
	    saveButton.setEnabled(false);
	    saveButton.setActionCommand(SAVE_COMMAND);
	    saveButton.addActionListener(this);
	    
	    loadButton.setEnabled(true);
	    loadButton.setActionCommand(LOAD_COMMAND);
	    loadButton.addActionListener(this);
	    
	    okButton.setEnabled(false);
	    okButton.setActionCommand(OK_COMMAND);
	    okButton.addActionListener(this);
	    
	    // adding buttons to button panel
	    buttonsPanel.add(validateButton);
	    buttonsPanel.add(Box.createRigidArea(new Dimension(10, 0)));
	    buttonsPanel.add(saveButton);
	    buttonsPanel.add(loadButton);
	    buttonsPanel.add(Box.createRigidArea(new Dimension(10, 0)));
	    buttonsPanel.add(okButton);
	    
	    // adding button panel to the east side of content panel
	    eastPanel.add(buttonsPanel, BorderLayout.NORTH);
	    contentPane.add(eastPanel,BorderLayout.EAST);
	    
		return contentPane;
	}

	/*
	 * sets the text in the xml-area and enables the buttons
	 */
	public void setText(String text){
		// Null or empty text is ignored, leaving the previous text, flags and button states
		// unchanged.
		if((text!=null)&&!text.equals("")){
			validationError = false;
			textSaved = false;
			validateButton.setEnabled(true);
			saveButton.setEnabled(true);
			okButton.setEnabled(true);
			textArea.setForeground(Color.BLACK);
			textArea.setText(text);
		}
	}
	
	/*
	 * returns the text in the xml-area
	 */
	public String getFilterText(){
	    return textArea.getText();
	}
	
	/*
	 * adds ogc namespace
	 */
	private void setOGCNamespace(Element target, Namespace ogc){
		// iterating through the tree and set namespaces accordingly
		if (target.getNamespaceURI().equals(ogc.getURI())) {
			// Keeps the URI and replaces only the prefix with the one carried by ogc.
			target.setNamespace(ogc);
		}
		List<?> children;
		if (((children = target.getChildren()) == null)
				|| children.isEmpty()) {
			return;
		}
		Iterator<?> iter = children.iterator();
		while (iter.hasNext()) {
			setOGCNamespace((Element) iter.next(), ogc);
			}
		return;
	}
	
	/**
	 * returns the list with namespaces that are defined in the root of the filter
	 * @return the namespaces, or null if the filter could not be validated
	 */
	public List getAdditionalNSFromRoot(){
		// A fresh list and flag for each call; the handler appends one entry per error.
		errorList = new Vector<String>();
		validationError = false;
		
		// trying to validate and get all namespaces
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// With schemaLanguage set to XML Schema, the parser validates against the schema given as
		// schemaSource, which it loads from that URL.
		factory.setValidating(true);
		factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage",
		"http://www.w3.org/2001/XMLSchema");

		String[] schemas = new String[] {"http://schemas.opengis.net/filter/1.0.0/filter.xsd"};
		factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", schemas);

		try {
			// external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler( new MyErrorHandler());
			Document doc = builder.parse(new InputSource(new StringReader(this.textArea.getText())) );
			
			org.jdom.Document docJDOM = (new DOMBuilder()).build(doc);
			
			// changing the namespace to ogc		
			Namespace ogc = Namespace.getNamespace("ogc", "http://www.opengis.net/ogc");
			// The prefix is rewritten before the namespaces are collected, so a root in the OGC
			// namespace is returned under the prefix "ogc", whatever prefix the text used.
			setOGCNamespace(docJDOM.getRootElement(),ogc);
			
			// validationError is set by the error handler during parsing; if it is set, no
			// namespace list is returned.
			if(!validationError){	
				List<Namespace> namespaces = new LinkedList<Namespace>();
				namespaces.addAll(docJDOM.getRootElement().getAdditionalNamespaces());
				
				// The root's own namespace is added only when it is not already among the
				// additional ones, so it is not listed twice.
				if(!namespaces.contains(docJDOM.getRootElement().getNamespace()))
					namespaces.add(docJDOM.getRootElement().getNamespace());
				return namespaces;
			}

		}
		catch (ParserConfigurationException e) {
			setErrorText(e.getLocalizedMessage());
			e.printStackTrace();
		}
		catch (org.xml.sax.SAXException e) {
		}
		catch (IOException e) {
			setErrorText(e.getLocalizedMessage());
			e.printStackTrace();
		}
		
		// The empty SAXException catch depends on this check: a fatal parse error has already been
		// recorded by MyErrorHandler before parse throws, so it is reported here.
		if(validationError){
			String text = "";
			for(int i=0;i<errorList.size();i++){
				text = text +errorList.elementAt(i)+"\n";
			}
			JOptionPane.showMessageDialog(this,text,"Validation Error" ,JOptionPane.ERROR_MESSAGE);
			return null;
		}
		return null;
	
	}
		
		
	
	/*
	 * marks a validation error and shows the given text in an error dialog
	 */
	public void setErrorText(String text){
		validationError=true;
		JOptionPane.showMessageDialog(null,text,"Validate Error" ,JOptionPane.ERROR_MESSAGE);
	}
	
	/*
	 * Validates the xml code against the OGC filter schema
	 */
	private void validateXML(){
		errorList = new Vector<String>();
		validationError = false;
		
		// trying to validate
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setValidating(true);
		factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage",
		"http://www.w3.org/2001/XMLSchema");

		String[] schemas = new String[] {"http://schemas.opengis.net/filter/1.0.0/filter.xsd"};
		factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", schemas);

		try {
			// external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler( new MyErrorHandler());
			builder.parse(new InputSource(new StringReader(this.textArea.getText())) );
			if(!validationError)
				JOptionPane.showMessageDialog(this,"Validation was successful." ,"Validation" ,JOptionPane.INFORMATION_MESSAGE);

		}
		catch (ParserConfigurationException e) {
			setErrorText(e.getLocalizedMessage());
			e.printStackTrace();
		}
		catch (org.xml.sax.SAXException e) {}
		catch (IOException e) {
			setErrorText(e.getLocalizedMessage());
			e.printStackTrace();
		}
		// The empty SAXException catch depends on this check: a fatal parse error has already been
		// recorded by MyErrorHandler before parse throws, so it is reported here.
		if(validationError){
			String text = "";
			for(int i=0;i<errorList.size();i++){
				text = text +errorList.elementAt(i)+"\n";
			}
			JOptionPane.showMessageDialog(this,text,"Validation Error" ,JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/*
	 * Saves the Xml-Text in a chosen file 
	 */
	private void saveXML(){
		File file = null;
		JFileChooser fc = new JFileChooser();
		fc.setCurrentDirectory(new File("./"));
        int result = fc.showSaveDialog(this); 
        if (result == JFileChooser.APPROVE_OPTION) 
            file = fc.getSelectedFile();
        else return;

        if (file.exists()) 
        { 
            int response = JOptionPane.showConfirmDialog (null, 
                  "Overwrite existing file?","Confirm Overwrite", 
                  JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE); 

            if (response != JOptionPane.OK_OPTION) 
                return; 
        } 

        // writing the file to the disk
        if(!writeFile(file,textArea.getText()))
        	JOptionPane.showConfirmDialog (null, "Could not save the file","SAVE ERROR",
				  JOptionPane.YES_NO_OPTION,JOptionPane.ERROR_MESSAGE);
        else
        	textSaved=true;
	}
	
	/**
	 * funktion to write a string into a file
	 * @param file
	 * @param dataString
	 * @return true if the file was written
	 */
	private boolean writeFile( File file, String dataString) {
        PrintWriter out = null;
		try {
			// FileWriter truncates an existing file and writes in the platform default encoding.
			out = new PrintWriter(new BufferedWriter(new FileWriter(file)));
		} catch (IOException e) {
			return false;
		}
        // PrintWriter does not throw on write errors, so a true result means only that the file
        // could be opened.
        out.print(dataString);
        out.flush();
        out.close();
        return true;
	}
	
	/**
	 * The JFileChooser to load a filter configuration file.
	 */
	private JFileChooser filterLoader;
	
	/*
	 * Loads the Xml-Text from a chosen file 
	 */
	private void loadXML(){
        // Created once and reused, so the last directory is kept between loads.
        if (filterLoader == null) {
        	filterLoader = new JFileChooser();
        	filterLoader.setDialogTitle("Open File");
        }

        int result = filterLoader.showOpenDialog(this);   

        if (result == JFileChooser.CANCEL_OPTION) return;

        if (result == JFileChooser.APPROVE_OPTION) {
            String file_string = readFile(filterLoader.getSelectedFile());
            // Given a file, JFileChooser uses its parent directory, so the reused chooser opens
            // there next time.
            this.filterLoader.setCurrentDirectory(filterLoader.getSelectedFile());
	
			// A null result means the file could not be read; the tree and the text are then left
			// untouched.
			if (file_string != null) { // an exeption raised in read file (doesn't
									   // exist, etc )
				
				// readt the new filter string and added to the xml-area
				controller.tree.treePanel.clear();
				setText(file_string);
				
				// Updating the JTree in the dynamic tree panel
				updateJTreeInDynamicTreePanel();
			}
        }
                
    }
    
    /**
     * funktion to read a file into a string variable
     * @param file  The file to read.
     * @return             The string which the file contains 
     */
    private String readFile (File file) {
        String fileString = null;
        
        try {
            // read filter from file
            FileReader fileReader     = new FileReader(file);
            BufferedReader reader     = new BufferedReader (fileReader);
            String line;
            StringBuffer fileBuffer   = new StringBuffer();
            
            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators and every line gets "\n", so "a\r\nb" becomes
                // "a\nb\n".
                fileBuffer.append(line + "\n");
            }
            
            fileReader.close();
            fileString = fileBuffer.toString();
            return fileString;

        } catch (java.io.IOException e) {
        	return null;
        }
    }
    
    /**
     * Function to update the JTree of the dynamic tree panel using the new filter xml
     */
    private void updateJTreeInDynamicTreePanel(){
    	try {
    	    
    		// Namespace-aware but not validating, so the tree can be built from text that fails
    		// the schema.
    		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    		factory.setNamespaceAware(true);
    		// external entities are not resolved
    		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	    DocumentBuilder builder = factory.newDocumentBuilder();
    	    Document doc = builder.parse( new InputSource(new StringReader(this.getFilterText())));
    	    
    	    controller.tree.importDoc(doc);
    	}
		catch (ParserConfigurationException e) {
			JOptionPane.showMessageDialog(null,"Can not parse the input into the tree","Validate" ,JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
		catch (SAXException e) {
			JOptionPane.showMessageDialog(null,"Can not parse the input into the tree","Validate" ,JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null,"Can not parse the input into the tree","Validate" ,JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		} 
		
    }

	/*
	 * implements the actionperformed event for all xml-panel buttons
	 */
	public void actionPerformed(ActionEvent event){
		if(event.getActionCommand().equals(VALIDATE_COMMAND)){
			validateXML();
		}
		else if(event.getActionCommand().equals(SAVE_COMMAND)){
			saveXML();
		}
		else if(event.getActionCommand().equals(LOAD_COMMAND)){
			loadXML();
		}
		else if(event.getActionCommand().equals(OK_COMMAND)){
			// textSaved is cleared by every setText, so the prompt appears again after new text is
			// loaded.
			if(!textSaved){
				int response = JOptionPane.showConfirmDialog (this,
		      			   "Save filter?","SAVE FILTER",
		      			   JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE);
				// The dialog offers OK and Cancel; OK_OPTION has the same value as YES_OPTION, so
				// this matches OK.
				if(response==JOptionPane.YES_OPTION){
					saveXML();
				}
			}
			// The editor is hidden whatever the answer was and whether or not saving succeeded.
			controller.setVisible(false);
		}
		
	}
	
	
	/**
	 * Inner class that writes to the enclosing panel's errorList and validationError, so errorList
	 * must be set before any parse that uses it.
	 */
	class MyErrorHandler implements ErrorHandler{
		

		public void warning(SAXParseException e) throws SAXException {e.printStackTrace();}

		/**
		 * Recoverable errors, such as schema violations, let parsing go on, so every violation is
		 * collected rather than only the first.
		 */
		public void error(SAXParseException e) throws SAXException {
			errorList.add(e.getLocalizedMessage()+"\nAt Line "+e.getLineNumber()+";\n");
			validationError = true;
			e.printStackTrace();
		}

		/**
		 * After a fatal error the parser stops and parse throws a SAXException, which the callers
		 * catch without further handling.
		 */
		public void fatalError(SAXParseException e) throws SAXException {
			errorList.add(e.getLocalizedMessage()+"\nAt Line "+e.getLineNumber()+";\n");
			validationError = true;
			e.printStackTrace();
		}
		
	}

	
	
}
