package solbelor.plugin.importer.webservice.filter;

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
import java.io.StringWriter;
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
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The XMLPanel class extends a JPanel and provides features 
 * to save or load and validate the xml data formatted within a textarea.
 * 
 *
 */

public class XMLPanel extends JPanel implements ActionListener 
{

	private static final long serialVersionUID = 7750922831064001757L;
	private FilterGenerationGUI controller = null;
    
    private final static String VALIDATE_COMMAND = "VALIDATE_COMMAND";
    private final static String SAVE_COMMAND     = "SAVE_COMMAND";
    private final static String LOAD_COMMAND	 = "LOAD_COMMAND";
    private final static String OK_COMMAND       = "OK_COMMAND";
    
    private JTextArea   textArea       = new JTextArea();
    private JButton     validateButton = new JButton("validate");
    private JButton     saveButton     = new JButton("save");
    private JButton     loadButton	   = new JButton("load");
    private JButton     okButton       = new JButton("ok");
    
    /**
     * Set by the error handler or setErrorText; each validation pass reads it after parsing to
     * decide success.
     */
    private boolean validationError = false;
    /**
     * Cleared by setText and set by saveXML; while it is false, the OK button asks whether to
     * save.
     */
    private boolean textSaved       = false;
    
    /**
     * Recreated at the start of each validation so messages from earlier runs are not shown again.
     */
    private Vector<String> errorList = null;
    
    private JFileChooser filterLoader;
    
    /**
     * XMLPanel constructor which sets the layout
     * and adds the content panel
     * @param controller the main FilterGenerationGUI
     */
    public XMLPanel(FilterGenerationGUI controller)
    {
    	setLayout    (new BorderLayout());
    	this.controller = controller;
        add          (generateContentPane(), BorderLayout.CENTER);
        setBorder(BorderFactory.createTitledBorder("Filter Xml-View"));
    }
    
    /**
     * generateContentPane creates the main content of this XMLPanel
     * by adding a scrollable textarea and several buttons.
     * @return a JPanel containing a textarea and buttons
     */
    private JPanel generateContentPane() 
    {
        JPanel contentPane = new JPanel(new BorderLayout());
	    
	    // Read-only: text enters only through setText, loading or setDocument.
	    textArea.setEditable(false);
	    JScrollPane scroller = new JScrollPane(textArea);
	    contentPane.add(scroller, BorderLayout.CENTER);
	    
        JPanel eastPanel   = new JPanel(new BorderLayout());
	    JPanel buttonsPanel = new JPanel(new GridLayout(0,1));
	    
	    // Validate, save and OK stay disabled until setText receives non-empty text; load is
	    // always available.
	    validateButton.setEnabled       (false);
	    validateButton.setActionCommand (VALIDATE_COMMAND);
	    validateButton.setPreferredSize (new Dimension(130,20));
    	validateButton.addActionListener(this);

	    saveButton.setEnabled(false);
	    saveButton.setActionCommand(SAVE_COMMAND);
	    saveButton.addActionListener(this);
	    
	    loadButton.setEnabled(true);
	    loadButton.setActionCommand(LOAD_COMMAND);
	    loadButton.addActionListener(this);
	    
	    okButton.setEnabled      (false);
	    okButton.setActionCommand(OK_COMMAND);
	    okButton.addActionListener(this);
	    
	    buttonsPanel.add(validateButton);
	    buttonsPanel.add(Box.createRigidArea(new Dimension(10,0)));
	    buttonsPanel.add(saveButton);
	    buttonsPanel.add(loadButton);
	    buttonsPanel.add(Box.createRigidArea(new Dimension(10,0)));
	    buttonsPanel.add(okButton);
	    eastPanel.add(buttonsPanel,BorderLayout.NORTH);
	    contentPane.add(eastPanel,BorderLayout.EAST);
        
        return contentPane;
    }
    
    /**
     * sets the text within the textarea
	 * @param text the xml-formatted data
	 */
	public void setText(String text)
	{
		// Null or empty input is ignored, leaving the previous text and button state untouched.
		if(text == null || text.equals(""))//check if valid input string
			return; 
		// New content invalidates any earlier validation and save state.
		this.validationError = false;
    	this.textSaved       = false;
    	this.validateButton.setEnabled (true);
	    this.saveButton.setEnabled     (true);
	    this.okButton.setEnabled       (true);
	    this.textArea.setForeground    (Color.BLACK);
	
        this.textArea.setText(text);//set input string to textarea
	}
	
	/**
	 * Returns the text of the textarea
	 * @return String containing the xml-formatted text
	 */
	public String getFilterText()
	{
		return textArea.getText();
	}
    
	/**
	 * sets the ogc namespace on the element and its children
	 * @param e - the jdom element
	 * @param ogc - ogc namespace
	 */
    private void setOGCNamespace(Element e, Namespace ogc)
    {
    	// Set parent and children ogc namespace
        if(e.getNamespaceURI().equals(ogc.getURI())) 
        	e.setNamespace(ogc);

    	// Recurses into every child element, so every descendant in the ogc URI gets the same
    	// Namespace object and with it the "ogc" prefix.
    	List<?> children = null;
        if((children = e.getChildren())!= null  && !children.isEmpty())
        {
	       	Iterator<?> iter = children.iterator();
	       	while(iter.hasNext())
	       	{
	       		setOGCNamespace((Element)iter.next(),ogc);
	       	}
        }
    }
    
    
    /**
     * Returns additionalNamespaces from root element of validated
	 * @return List<Namespace> contains all additionalNamespaces contained within the rootElement
     */
    public List getAdditionalNSFromRoot()
    {
    	// Validates against the filter 1.0.0 schema only. Returns the root's additional namespaces
    	// plus the root namespace, or null when parsing or validation failed.
    	this.errorList = new Vector<String>();
    	this.validationError = false;
    	// Try using JAXP DOM parsing
    	DocumentBuilderFactory factory  = DocumentBuilderFactory.newInstance();
    	factory.setNamespaceAware(true);
        // Enable validation
        factory.setValidating(true);
        // These JAXP attributes take effect only together with setValidating(true).
        factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage","http://www.w3.org/2001/XMLSchema");
        String[] schemas = { "http://schemas.opengis.net/filter/1.0.0/filter.xsd" };
    	
        factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", schemas);

		// setFeature throws ParserConfigurationException, so it has to sit inside the try.
		try 
    	{
			// no external entities from the filter text
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
	        builder.setErrorHandler(new MyErrorHandler());
			Document doc = builder.parse(new InputSource(new StringReader(this.textArea.getText())));
	    	//parse stuff...
	        org.jdom.Document docJDOM = new DOMBuilder().build(doc);
	        //set ogc namespace
	        Namespace ogc = Namespace.getNamespace("ogc","http://www.opengis.net/ogc");
	        // Runs before the namespaces are read, so a root namespace with the ogc URI is
	        // returned with the ogc prefix.
	        setOGCNamespace(docJDOM.getRootElement(),ogc);
	        //only process if validation against specific schema was successful
	        if(!this.validationError) 
	        {
	        	 //put additionalNamespaces and namespace of rootelement together
	             LinkedList<Namespace> ll = new LinkedList<Namespace>();
	             ll.addAll(docJDOM.getRootElement().getAdditionalNamespaces());
	             // Adds the root namespace only when it is not already among the declared ones, so
	             // it appears once.
	             if(!ll.contains(docJDOM.getRootElement().getNamespace()))
	                 	ll.add(docJDOM.getRootElement().getNamespace());
	             return ll;
	        }
			
		} catch (ParserConfigurationException e) 
		{
			this.setErrorText(e.getLocalizedMessage());
			e.printStackTrace();
		} catch (SAXException e) 
		{
			//Just don't handle: errors are collected by the error handler
		} catch (IOException e) 
		{
			this.setErrorText(e.getLocalizedMessage());
			e.printStackTrace();
		}
        // A parse failure reaches this point through the SAXException catch; fatalError has
        // already stored its message and set the flag.
        if(this.validationError)
        {
        	String s = "";
        	//Show all elements of errorList
        	for(int i=0; i < this.errorList.size();i++)
        	{
        		s+=this.errorList.elementAt(i)+"\n";
        	}
        	// All collected messages are shown together, one per entry.
        	JOptionPane.showMessageDialog(this, s, "Validation Error",JOptionPane.ERROR_MESSAGE);
        	return null;
        } else
        {
        	return null;
        }
    }
    
    /**
     * marks a validation error and shows the given message in an error dialog
     * @param text - an error message
     */
    public void setErrorText(String text)
    {
    	// Setting the flag makes the caller's final check report a failure too.
    	this.validationError = true;
    	JOptionPane.showMessageDialog(null, text, "Validate Error", JOptionPane.ERROR_MESSAGE);
    }
    
    /**
     * Validates the data of the xml-formatted textarea against the filter schemas 1.0.0 and 1.1.0
     */
    private void validateXML()
    {
    	this.errorList = new Vector<String>();
    	// Tried in this order; the first schema that validates without errors ends the loop.
    	String[] schemaLocations = new String[] {"http://schemas.opengis.net/filter/1.0.0/filter.xsd","http://schemas.opengis.net/filter/1.1.0/filter.xsd" };
    	
    	//Try using JAXP DOM parsing
    	DocumentBuilderFactory factory  = DocumentBuilderFactory.newInstance();
    	factory.setNamespaceAware(true);
        // Enable validation
        factory.setValidating(true);
        factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage","http://www.w3.org/2001/XMLSchema");
        
        for (String schemaLocation : schemaLocations) 
        {
            // Reset for each schema so that errors against one version do not fail the other.
            // errorList is not reset, so the final dialog lists messages from every attempt.
            this.validationError = false;
        	String[] schemas = { schemaLocation };
        	
            // Replaces the schema source set in the previous iteration on the same factory.
            factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", schemas);
	
			try 
	    	{
				// no external entities from the filter text
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder builder = factory.newDocumentBuilder();
		        builder.setErrorHandler(new MyErrorHandler());
				builder.parse(new InputSource(new StringReader(this.textArea.getText())));
		        // error() does not throw, so parse returns normally even with schema errors; the
		        // flag is the only signal.
		        if(!this.validationError)//if validation successful
		        	{
		        	JOptionPane.showMessageDialog(this, "Validation was successful.", "Validation", JOptionPane.INFORMATION_MESSAGE);
		        	break;
		        	}
		        	
			} catch (ParserConfigurationException e) 
			{
				this.setErrorText(e.getLocalizedMessage());
				e.printStackTrace();
			} catch (IOException e) 
			{
				this.setErrorText(e.getLocalizedMessage());
				e.printStackTrace();
			} catch (SAXException e) 
			{
				//Just don't handle: try other schema 
			}
        }

        // True only when the last schema tried also failed.
        if(this.validationError)
        {
        	String s = "";
        	//Show all elements of errorList
        	for(int i=0; i < this.errorList.size();i++)
        	{
        		s+=this.errorList.elementAt(i)+"\n";
        	}
        	JOptionPane.showMessageDialog(this, s, "Validation Error",JOptionPane.ERROR_MESSAGE);
        	return;
        } else
        {
        	return;
        }
    }
    
    
    /**
     * A simple error handler, printing the warning and collecting the error messages of the validation process.
     */
    class MyErrorHandler implements ErrorHandler 
    {

        /**
         * Warnings are only printed and never mark the document as invalid.
         */
        public void warning(SAXParseException e) throws SAXException 
        {
        	e.printStackTrace();
        }

        /**
         * Does not rethrow, so parsing continues and every schema error of one pass is collected.
         */
        public void error(SAXParseException e) throws SAXException 
        {
        	//if the schema is not fitting error occurs...
        	//type error is thrown and taken up!
        	errorList.add(e.getLocalizedMessage()+"\n"+"At Line "+e.getLineNumber()+";\n");
        		validationError = true;
        	System.err.println("Error validating FilterDocument:");
            System.err.println(e.getLocalizedMessage()+"\n"+"At Line "+e.getLineNumber()+";\n"+"\nTrying different schema. This is nothing to worry about! :-)");
        }

        /**
         * The callers catch the resulting SAXException without a message of their own, so this
         * entry is what gets reported.
         */
        public void fatalError(SAXParseException e) throws SAXException 
        {
            errorList.add(e.getLocalizedMessage()+"\n"+"At Line "+e.getLineNumber()+";\n");
            validationError = true;
        	e.printStackTrace();
        }
    }

	private void saveXML()
	{
		   File file = null;
	       int result; 
		   
		   JFileChooser fc = new JFileChooser();
		     
	       // Starts in the working directory on every save, unlike the load chooser, which
	       // remembers its folder.
	       fc.setCurrentDirectory(new File("./"));
	       result = fc.showSaveDialog(this);
	       if (result == JFileChooser.APPROVE_OPTION) 
	         {
	           file = fc.getSelectedFile();
	           if (file.exists()) 
		    	 { 
		       	int response = JOptionPane.showConfirmDialog(null, 
					"Overwrite existing file?", "Confirm Overwrite", 
					JOptionPane.OK_CANCEL_OPTION, 
					JOptionPane.QUESTION_MESSAGE);
		       	// Only OK goes on to overwrite; cancel or closing the dialog aborts.
		       	if (response != JOptionPane.OK_OPTION) return;
		     	}
	    	if(!writeFile(file, this.textArea.getText()))
					JOptionPane.showConfirmDialog(null, "Could not save the file", 
							"SAVE ERROR", 
							JOptionPane.YES_NO_OPTION, 
							JOptionPane.ERROR_MESSAGE);
	    	// Set after a successful save only, so OK then no longer asks to save.
	    	else textSaved = true;

		}
	}
	
	private boolean writeFile(File file, String dataString) 
	{
	    PrintWriter out;
	    try { 
	    // FileWriter uses the platform default charset. PrintWriter reports write errors only
	    // through checkError, so false here means the file could not be opened.
	    out = new PrintWriter(new BufferedWriter(new FileWriter(file)));
	    out.print(dataString);
	    out.flush(); // flush the output stream buffer
	    out.close(); // close the output stream
	    return true;
	    } catch (IOException e) 
	    { return false; }
	}
    
    /**
     * Stores the document in the xml-formatted textarea and updates treePanel
     * @param doc Document as JDOM
     */
	protected void setDocument(org.jdom.Document doc)
	{
		String doc_string = "";
		java.io.StringWriter stringWriter = new java.io.StringWriter();
		try {
			// The pretty format re-indents the whole document before it is shown.
			new XMLOutputter(Format.getPrettyFormat() ).output( doc, stringWriter );
		} catch (IOException e) { e.printStackTrace(); }
		doc_string = stringWriter.toString();
		// setText would ignore an empty result, while the tree is still rebuilt from the current
		// text.
		setText( doc_string );
		updateJTreeInDynamicTreePanel();
	}
	
	 private void loadXML()
	 {
	 	 String file_string;
	    if (filterLoader == null)
	    {
	        // Created once and kept, so the chosen directory persists between loads.
	        filterLoader = new JFileChooser();
	        filterLoader.setDialogTitle("Open File");
	    }
	    int result = filterLoader.showOpenDialog(this);
	
	    if (result == JFileChooser.CANCEL_OPTION) {
	        return;
	    } else if (result == JFileChooser.APPROVE_OPTION) {
	        file_string = readFile(filterLoader.getSelectedFile());
	        // Given a file, JFileChooser uses its parent directory as the next starting point.
	        filterLoader.setCurrentDirectory(filterLoader.getSelectedFile());
	        if (file_string != null) {
	        	// The tree is emptied before the new text is imported into it.
	        	controller.tree.treePanel.clear();
	            // setText ignores an empty file, so the tree is then rebuilt from the previous
	            // text.
	            setText(file_string);
				updateJTreeInDynamicTreePanel();
	        }
	    }	
	 }
    
    
    private String readFile(File file)
    {
        String fileString = null;

        try
        {
            FileReader fileReader = new FileReader(file);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            StringBuffer fileBuffer = new StringBuffer();
            String line = null;

            while ( (line = bufferedReader.readLine()) != null)
            {
                // Every line ending becomes \n, and the last line gets one as well.
                fileBuffer.append(line + "\n");
            }

            fileReader.close();
            fileString = fileBuffer.toString();
        }
        catch (IOException e)
        {
        	// Null tells loadXML to leave both the text and the tree unchanged.
        	return null;
        }

        return fileString;
    }
    
    /**
     * Updates the DynamicTree according to the filterstring within the textarea.
     */
    private void updateJTreeInDynamicTreePanel()
    {
		try {
			//Using a given xml document description within the textfield build the tree structure withing the DynamicTreePanel
			DocumentBuilderFactory factory;
	        DocumentBuilder   builder; 
	        factory = DocumentBuilderFactory.newInstance();
	        // Not validating: the tree is built from any well-formed text, whether or not it
	        // matches a filter schema.
	        factory.setNamespaceAware(true);
	        // no external entities from the filter text
	        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        builder = factory.newDocumentBuilder();
			Document doc;
	        doc =
		            builder.parse(new InputSource(new StringReader(this.textArea.getText())));
			controller.tree.importDoc(doc);
		} catch (ParserConfigurationException e1) {
			// Every failure shows the same dialog, and importDoc is not called.
			JOptionPane.showMessageDialog(null, "Can not parse the input into the tree", "Validate", JOptionPane.ERROR_MESSAGE);
			e1.printStackTrace();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null, "Can not parse the input into the tree", "Validate", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		} catch (SAXException e) {
			JOptionPane.showMessageDialog(null, "Can not parse the input into the tree", "Validate", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
    }

    /**
     * actionPerformed provides commands specific performances as
     * validate, save, load and okButton
     */
    public void actionPerformed(ActionEvent event)
    {
        if (event.getActionCommand().equals(VALIDATE_COMMAND))
        {
            validateXML();
        }
        else if (event.getActionCommand().equals(SAVE_COMMAND))
        {
        	saveXML();
        }
        else if (event.getActionCommand().equals(LOAD_COMMAND))
        {
        	loadXML();
        }
        else if (event.getActionCommand().equals(OK_COMMAND))
        {
        	//First check if confirm dialog is to be displayed!
            if (!textSaved)
            {
                // Asks only while the current text is unsaved.
                int response = JOptionPane.showConfirmDialog(this,
                    "Save filter?", "SAVE FILTER",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                // Whatever the answer, the window is hidden afterwards; cancelling this prompt
                // does not keep it open.
                if (response == JOptionPane.OK_OPTION)
                	saveXML();
            }
            //making the gui disappear
            controller.setVisible(false);
        }
    }
}
