/*
 * Builds a Swing editor for one WFS service entry stored in a JDOM element: the top shows its URL,
 * SERVICE and VERSION, and each request child becomes a tab whose parameter children become rows
 * with a checkbox and an editable value list. Edits are written straight back into the same JDOM
 * tree (selected attributes, new value, parameter and request elements), and most of them rerun
 * queryChanged, which rebuilds the GET query string from the active rows and asks the owning
 * dialog to save its configuration. The execute button passes that string, a display choice and an
 * optional output file to the WFSConnector.
 */
package solbelor.plugin.importer.wfs2;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.TitledBorder;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.xml.sax.SAXException;

import jalsavan.wfs.FilterGenerationGUI;

import tool.fileFilter.GenericFileFilter;

public class WFS extends JPanel {

	private static final long serialVersionUID = 3177074727558355684L;
	/**
	 * The configuration element this panel edits in place; request elements added here become its
	 * children.
	 */
	private Element root;

	private JLabel url;
	private JLabel service;
	private JLabel version;
	
	private JTabbedPane request;
	
	private WFSConnector consumer;

	/**
	 * The dialog used to save the configuration, to enrich the entry from capabilities, and as
	 * parent of the file, filter and clone dialogs.
	 */
	private final WFSDialog owner;
	
	/**
	 * One row bound to a parameter element: the checkbox mirrors its selected attribute and the
	 * combo lists its value children.
	 */
	private class Parameter extends JPanel{
		
		private static final long serialVersionUID = -7434059614452601904L;
		private Element parameter;
			
		private JCheckBox selected;
		private JLabel id;
		private JComboBox value;
		
		private Request parent;
		
		private ArrayList<String> values;

		
		public Parameter(Request parent,Element root){
			this.parameter=root;
			this.parent=parent;
			
			setLayout(new BorderLayout());
			
			selected=new JCheckBox();
			
			
			// Boolean.parseBoolean accepts only "true" in any case, so any other attribute value
			// leaves the row unchecked.
			if(root.getAttributeValue("selected")!=null)
				if(Boolean.parseBoolean(root.getAttributeValue("selected")))
					selected.setSelected(true);
			
			
			add(selected,BorderLayout.EAST);
			
			id=new JLabel(root.getAttributeValue("id"));
			id.setEnabled(selected.isSelected());
			id.setPreferredSize(new Dimension(100,28));
			add(id,BorderLayout.WEST);
			
			
			value=new JComboBox();
			values=new ArrayList<String>();
			
			Iterator iterator=root.getChildren("value").iterator();
			
			while(iterator.hasNext()){
				Object current=iterator.next();
				value.addItem(((Element)current).getTextTrim());
				values.add(((Element)current).getTextTrim());
				
				// Any value child carrying a selected attribute, whatever its text, becomes the
				// selection; if several do, the last one wins.
				if(((Element)current).getAttributeValue("selected")!=null)
					value.setSelectedItem(((Element)current).getTextTrim());
			}
			
					
			value.setEditable(true);
			// The listener is added after the list is filled, so loading the saved values fires no
			// events and writes nothing back.
			value.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent ae){
					String text=(String)value.getSelectedItem();
					
					// A typed value not seen before is added to the combo, to values and as a new
					// value child of the element, so it is kept in the saved configuration.
					if(!values.contains(text.trim())){
						values.add(text.trim());
	
						value.addItem(text.trim());
						value.setSelectedItem(text.trim());
						
						Element newbi=new Element("value");
						newbi.setText(text.trim());
						
						parameter.addContent(newbi);
					}
					
					parent.queryChanged();
				}
			});
			
			value.setEnabled(selected.isSelected());
			JPanel valuePanel = new JPanel(new BorderLayout());
			valuePanel.add(value,BorderLayout.CENTER);
			
			// Only a parameter with id exactly "Filter" gets the filter generator button.
			if(parameter.getAttributeValue("id").equals("Filter")){
				JButton filterGenButton = new JButton("GenFilter");
				

				URL urlWFS;
				try {
					// The button gets its listener only when the service URL label parses as a
					// URL; otherwise it is still shown.
					urlWFS = new URL(url.getText());
					filterGenButton.addActionListener(new ActionListener() {
						
						@Override
						public void actionPerformed(ActionEvent arg0) {
							try {
								FilterGenerationGUI fgg = new FilterGenerationGUI(owner, true, urlWFS);
								fgg.setVisible(true);
								// The generated filter is wrapped in parentheses; setSelectedItem
								// fires the combo's action listener, which records the new text in
								// values and the XML.
								value.addItem("("+fgg.getFilterAsString()+")");
								value.setSelectedItem("("+fgg.getFilterAsString()+")");
								
								try {
									// The filter's namespaces are stored on the request before
									// queryChanged so they can be appended to the namespace
									// parameter.
									parent.setAdditionalNSFromFilter(fgg.getNamespaces());
								} catch (ParserConfigurationException e) {
									e.printStackTrace();
								} catch (SAXException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
								parent.queryChanged();
							} catch (ParserConfigurationException e) {
								e.printStackTrace();
							} catch (SAXException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (JDOMException e) {
								e.printStackTrace();
							}
							
						}
					});
				} catch (MalformedURLException e) {
				}
				
						
				valuePanel.add(filterGenButton,BorderLayout.EAST);
			}
			
			
			add(valuePanel,BorderLayout.CENTER);
			
			
			selected.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent arg0) {
					// The checkbox state is written to the XML as selected="true" or by removing
					// the attribute.
					if(selected.isSelected())
						parameter.setAttribute("selected","true");
					else
						parameter.removeAttribute("selected");
					value.setEnabled(selected.isSelected());
					id.setEnabled(selected.isSelected());
					
					parent.queryChanged();
				}
			});
			
		}
		
		/**
		 * The copy wraps a cloned element that has no parent yet, so addParameter appends it to
		 * the request element.
		 */
		public Parameter clone(){
			return new Parameter(parent,(Element)parameter.clone());
		} 
		
		public String toString(){
			return id.getText();
		}
		
		/**
		 * A row with no values counts as inactive even when it is checked.
		 */
		public boolean isActive(){
			if(values.isEmpty())
				return false;
			
			return selected.isSelected();
		}
		
		/**
		 * Only the value is URL-encoded as UTF-8: id TYPENAME with value a:b gives
		 * "TYPENAME=a%3Ab".
		 */
		public String toHTTPParameter(){ 
			return id.getText()+"="+URLEncoder.encode(String.valueOf(value.getSelectedItem()), StandardCharsets.UTF_8);
		}
		
		public boolean isNamespace(){
			return id.getText().equalsIgnoreCase("namespace");
		}
		
		/**
		 * Returns the text between the first '(' and the first ')': "xmlns(p=u)" yields "p=u";
		 * without both brackets it yields null.
		 */
		public String getNamespace(){
			if(isNamespace())	{
				String ns=(String)value.getSelectedItem();
				
				if(ns.contains("(") && ns.contains(")"))
					return ns.substring(ns.indexOf("(")+1,ns.indexOf(")"));
			}
			return null;
		}
		
	}
	
	/**
	 * Lays out the url, service and version child texts, then one tab per request child, plus
	 * buttons to enrich the entry and to add a request type.
	 */
	public WFS(WFSDialog owner,WFSConnector consumer,Element root){
		this.root=root;
		this.consumer=consumer;
		this.owner=owner;
		
		setLayout(new BorderLayout());
		
		JPanel base = new JPanel(new GridLayout(0,1));
		url=new JLabel(root.getChildTextTrim("url"));
		url.setBorder(new TitledBorder("URL"));
		base.add(url);
		
		service=new JLabel(root.getChildTextTrim("service"));
		service.setBorder(new TitledBorder("SERVICE"));
		base.add(service);
		
		version=new JLabel(root.getChildTextTrim("version"));
		version.setBorder(new TitledBorder("VERSION"));
		base.add(version);
		
		
		JPanel enrichPanel = new JPanel();
		enrichPanel.setAlignmentX(JPanel.RIGHT_ALIGNMENT);
		JButton enrichWFS = new JButton("enrichWFS");
		enrichWFS.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				
				owner.enrichWFSWithCapabilitesInformation(WFS.this);
				
			}
		});
		enrichPanel.add(enrichWFS);
		base.add(enrichPanel);
		
		
		add(base,BorderLayout.NORTH);
		
		request=new JTabbedPane();
		request.setBorder(new TitledBorder("REQUEST"));
		add(request,BorderLayout.CENTER);
		
		Iterator iterator = root.getChildren("request").iterator();
		while(iterator.hasNext()) {
			addRequest((Element)iterator.next());
		}
		
		JButton createRequest = new JButton("create new request type");
		add(createRequest, BorderLayout.SOUTH);
		createRequest.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// A null input means the dialog was cancelled; otherwise the new request element
				// is added to root and the configuration saved.
				String input = JOptionPane.showInputDialog("please type request name");
				if(input==null)
					return;
				addRequest(input);
				owner.saveConfig();

			}
		});

		
		
	}
	
	public String toString(){
		return root.getAttributeValue("id");
	}
	
	/**
	 * Appends with '&' when the URL already has a query: URL text "base" gives
	 * "base?SERVICE=s&VERSION=v", and "base?k=1" gives "base?k=1&SERVICE=s&VERSION=v".
	 */
	public String getWFS_HTTP(){
		return url.getText()+
		(url.getText().contains("?") ? "&" : "?")+"SERVICE="+service.getText()+
		"&VERSION="+version.getText();
		
	}
	
	private void addRequest(String id){
		Element req = new Element("request");
		req.setAttribute("id", id);
		addRequest(req);		
	}
	
	/**
	 * Elements loaded from root already have a parent and are not added again; new ones are
	 * appended to root.
	 */
	private void addRequest(Element request){
		if(request.getParent()==null)
			root.addContent(request);
		addRequest(new Request(request));
	}
	
	private void addRequest(Request request){
		this.request.addTab(request.getTitle(),request);
	}
	
	/**
	 * A tab for one request element: it holds the Parameter rows, shows the built query and lets
	 * the user choose how the response is handled.
	 */
	private class Request extends JPanel{
		
		private static final long serialVersionUID = 2983745958181316395L;
		private Element request;
		
		private ArrayList<Parameter> parameter;
		private JLabel query;	
		private JPanel parameterPanel;
		private GridLayout grid;
		private JButton clone;
		
		private JScrollPane query_jsp;
		private JScrollPane parameter_jsp;
		
		private JRadioButton docExplorer;
		private JRadioButton ndExplorer;
		
		private JCheckBox saveAs;
		private JFileChooser jfc;
		private JButton browse;
		private JLabel url;
		
		/**
		 * Namespaces supplied by the filter generator; null until a filter has been generated, and
		 * used only while an active filter row exists.
		 */
		private List<?> additionalNSFromFilter = null;
		
		public Request(Element root){
			setLayout(new BorderLayout());
			
			this.request=root;
			
			parameter=new ArrayList<Parameter>();
			query=new JLabel("");
			query.setBorder(new TitledBorder("query"));
			
			
			parameterPanel=new JPanel(grid = new GridLayout(0,1));
			parameterPanel.setBorder(new TitledBorder("parameter"));
			
			JPanel bp= new JPanel(new BorderLayout());
			 
			
			
			//execute
			JButton execute = new JButton("execute Query");
			execute.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent arg0) {
					// Maps the radio buttons to the display choice: 0 for the document explorer, 1
					// for the viewer, -1 if neither is selected.
					int vis=-1;
					if(docExplorer.isSelected()) vis = 0;
					if(ndExplorer.isSelected()) vis =1;
					
					// A file is passed only when saveAs is checked and browse has been used at
					// least once, since the chooser is created on first use.
					if(saveAs.isSelected() && jfc!=null)
						consumer.consume(query.getText(),vis,jfc.getSelectedFile());
					else
						consumer.consume(query.getText(),vis,null);
				}
			});
			execute.setPreferredSize(new Dimension(150,75));
			
			
			
			
			
			
			
			bp.add(query_jsp = new JScrollPane(query),BorderLayout.CENTER);
			bp.add(execute,BorderLayout.EAST);
			
			JPanel handlePanel = new JPanel(new BorderLayout());
			
			JPanel vPanel = new JPanel();
			vPanel.setLayout(new BoxLayout(vPanel, BoxLayout.X_AXIS));
			
			 vPanel.add(docExplorer = new JRadioButton("XML document explorer",true));
			 vPanel.add(ndExplorer = new JRadioButton("viewer visualisation",false));
			 
			 ButtonGroup bg = new ButtonGroup();
			 bg.add(docExplorer); bg.add(ndExplorer);
			 
			 handlePanel.setBorder(new TitledBorder("handle response by"));
			 handlePanel.add(vPanel, BorderLayout.NORTH);
			 
			 handlePanel.add(saveAs = new JCheckBox("saveAs",false),BorderLayout.WEST);
			 handlePanel.add(url = new JLabel("..."),BorderLayout.CENTER);
			 handlePanel.add(browse = new JButton("browse"),BorderLayout.EAST);
			 
			 saveAs.addActionListener(new ActionListener() {
	
				public void actionPerformed(ActionEvent arg0) {
					Request.this.url.setEnabled(saveAs.isSelected());
					browse.setEnabled(saveAs.isSelected());					
				}
			 });
			 browse.addActionListener(new ActionListener() {
				 
				public void actionPerformed(ActionEvent arg0) {
					// The chooser is created on first use and then reused, so getSelectedFile
					// keeps returning the last chosen file.
					if(jfc==null)
					 {
						 jfc = new JFileChooser();
						 jfc.setMultiSelectionEnabled(false);
						 jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
						 jfc.setFileFilter(new GenericFileFilter("xml"));
					 }
					 if(jfc.showSaveDialog(owner)==JFileChooser.APPROVE_OPTION)
					 {
						 url.setText(jfc.getSelectedFile().getAbsolutePath());
					 }
				}
			});
			 url.setEnabled(saveAs.isSelected());
			 browse.setEnabled(saveAs.isSelected());
			 
			JPanel head = new JPanel(new BorderLayout());
			head.add(bp,BorderLayout.NORTH);
			head.add(handlePanel,BorderLayout.CENTER);
			 
			add(head,BorderLayout.NORTH);
			
			add(parameter_jsp = new JScrollPane(parameterPanel),BorderLayout.CENTER);
			parameter_jsp.setPreferredSize(new Dimension(500,300));
			
			
			bp= new JPanel(new BorderLayout());
			
			JButton create = new JButton("create new Parameter");
			create.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent arg0) {
					String input =JOptionPane.showInputDialog("please type parameter name"); 
					if(input!=null){
						Element para = new Element("parameter");
						para.setAttribute("id",input);
						addParameter(para);
					}
					
				}
			});
			
			clone = new JButton("clone Parameter");
			clone.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent arg0) {
					JComboBox box = new JComboBox();
					Iterator iterator=parameter.iterator();
					while(iterator.hasNext()){
						box.addItem((Parameter)iterator.next());
					}
					
					if(JOptionPane.showConfirmDialog(owner,box)==JOptionPane.OK_OPTION){
						if(box.getSelectedItem()!=null){
							addParameter(((Parameter)box.getSelectedItem()).clone());
						}
					}
					
				}
			});
			// The list is still empty here because rows are added below, so clone starts disabled
			// until addParameter enables it.
			if(parameter.isEmpty())
				clone.setEnabled(false);
			
		    bp.add(create,BorderLayout.WEST);
		    bp.add(clone,BorderLayout.EAST);	
			
		    add(bp,BorderLayout.SOUTH);
		    
			Iterator iterator = root.getChildren("parameter").iterator();
			while(iterator.hasNext())
				addParameter((Element)iterator.next());
				
			queryChanged();
		}
		

		
		/**
		 * Used for loaded parameters and for new ones from the create button; unlike the Parameter
		 * overload, it does not save the configuration itself.
		 */
		private void addParameter(Element parameter){
			
			// Loaded elements are already children of the request and must not be added twice; new
			// ones are appended.
			if(request.indexOf(parameter)<0)
				request.addContent(parameter);
			
			Parameter add;
			this.parameter.add(add=new Parameter(this,parameter));
			parameterPanel.add(add); 
			
			// Sets one grid row per parameter so every row stays visible in the scroll pane.
			grid.setRows(this.parameter.size());
			
			clone.setEnabled(true);
			
			revalidate();
		}

		/**
		 * Used for clones: the wrapped element is appended if needed and the configuration is
		 * saved right away.
		 */
		private void addParameter(Parameter parameter){
			
			if(request.indexOf(parameter.parameter)<0)
				request.addContent(parameter.parameter);
			
			this.parameter.add(parameter);
			parameterPanel.add(parameter); 
			
			grid.setRows(this.parameter.size());
			
			clone.setEnabled(true);
			
			revalidate();
			
			owner.saveConfig();
		}

		/**
		 * Rebuilds the query: with request id GetFeature, an active TYPENAME row with value t and
		 * an active namespace row with value "xmlns(p=u)", the text becomes getWFS_HTTP() +
		 * "&REQUEST=GetFeature&TYPENAME=t&namespace=xmlns(p=u)".
		 */
		public void queryChanged(){
			String extend = "&REQUEST="+getTitle();
			Iterator iterator = parameter.iterator();
			LinkedList<String> namespaces = new LinkedList<String>();
			boolean filter = false;
			
			while(iterator.hasNext()){
				Parameter current=(Parameter)iterator.next();
				
				if(current.isActive()) {
					
					
					// Namespace rows are not sent as their own parameter; their inner text is
					// collected without duplicates.
					if(current.isNamespace()){
						String storage;
						if((storage=current.getNamespace())!=null && !namespaces.contains(storage))
							namespaces.add(storage);
					}
					else{
						extend+="&"+current.toHTTPParameter();
					}
					
					if(current.id.getText().equalsIgnoreCase("filter"))
						filter = true;
				}
			}
			
			// Each stored filter namespace is added as prefix=URI unless the same text is already
			// in the list.
			if(filter && additionalNSFromFilter!=null) {
				Iterator<?> iter = additionalNSFromFilter.iterator();
				while(iter.hasNext()) {
					Namespace ns = (Namespace)iter.next();
					String candidate = ns.getPrefix()+"="+ns.getURI();
					if(!namespaces.contains(candidate))
						namespaces.add(candidate);
				}
			}
			
			// All namespaces are joined with commas into one namespace=xmlns(...) parameter, which
			// is left out when there are none.
			if(!namespaces.isEmpty()){
				iterator=namespaces.iterator();
				extend+="&namespace=xmlns(";
				while(iterator.hasNext()){
					extend+=iterator.next();
					if(iterator.hasNext())
						extend+=",";
				}
				extend+=")";
				
			}
			
			query.setText(getWFS_HTTP()+extend);	
			
			// Every rebuild also saves the configuration, including the first one run from the
			// constructor.
			owner.saveConfig();
			query_jsp.setPreferredSize(new Dimension(450,75));
		}

		/**
		 * The id attribute serves as both the tab title and the REQUEST value.
		 */
		public String getTitle(){
			return request.getAttributeValue("id");
		}

		/**
		 * Does not rebuild the query itself; the filter button calls queryChanged afterwards.
		 */
		public void setAdditionalNSFromFilter(List<?> nsList) {
			this.additionalNSFromFilter = nsList;
		}
		
	}

	public Element getRoot() {
		return root;
	}
	
	public String getURL(){
		return this.url.getText();
	}
	
	public String getVersion(){
		return this.version.getText();
	}
	
	public String getId() {
		return this.root.getAttributeValue("id");
	}
	

}
