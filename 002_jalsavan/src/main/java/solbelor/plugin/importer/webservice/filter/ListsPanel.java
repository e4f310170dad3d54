package solbelor.plugin.importer.webservice.filter;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import jalsavan.wfs.filter.ops.Operand;

/**
 * The ListsPanel class creates four Jlists for logical, spatial, comparison and arithmetic operators
 * To these list JListSelectionListener and MouseListener are applied in order to get information about the interaction within the JList
 * Moreover it provides public getter methods for getting a selected Operand.
 * 
 */
public class ListsPanel extends JPanel 
{
	/**
	 * Each operand array stays index-aligned with the names shown in its JList; a selection maps a
	 * shown name back to the operand at the same index.
	 */
	private static final long serialVersionUID = 6277481605009499357L;
	private Operand[] spatialListOperands       = new Operand[0];
    private JList     spatialList               = null;
    private Operand[] comparisonListOperands    = new Operand[0];
    private JList     comparisonList            = null;
    private Operand[] logicalListOperands       = new Operand[0];
    private JList     logicalList               = null;
    private Operand[] arithmeticListOperands    = new Operand[0];
    private JList     arithmeticList            = null;
    /**
     * Function operands have no JList; they are reachable only by name through
     * getFunctionOperandByName.
     */
    private Operand[] functionListOperands      = new Operand[0]; 
    /**
     * Holds the last operand picked in any list; clearing a selection never resets it.
     */
    private Operand   selectedOperand           = null;
    private FilterGenerationGUI parent          = null;
    

    public ListsPanel(FilterGenerationGUI parent) 
    {
    	this.parent = parent;
        // Zero rows with one column: each added panel becomes a new row, top to bottom in the
        // order spatial, comparison, logical, arithmetic.
        setLayout            (new GridLayout(0, 1));
        // A single listener instance serves all four lists, so it can remember which list was used
        // last and clear that one when another is picked.
        ListSelectionListener sharedListener = new SharedListSelectionListener(); //set interface in order to handle the selection events within JLists
        add                  (makeSpatialList    (sharedListener));
        add                  (makeComparisonList (sharedListener));
        add                  (makeLogicalList    (sharedListener));
        add                  (makeArithmeticList (sharedListener));
        // The lists are created inside the make methods above, so the mouse listener can only be
        // attached after them.
        MouseListener        listMouseListener = new MouseDoubleClickListener();//set interface in order to handle user specific events 
        spatialList.addMouseListener         (listMouseListener); //at the moment just double click on operator
        comparisonList.addMouseListener      (listMouseListener);
        logicalList.addMouseListener         (listMouseListener);
        arithmeticList.addMouseListener      (listMouseListener);
    }

    /**
     * instantiates the spatial jlist object
     * @param listener - the selection listener
     * @return a panel, containing the JList
     */
    private JPanel makeSpatialList(ListSelectionListener listener) 
    {
    	//set the panel for scroll pane
        JPanel panel =  new JPanel();
        panel.setBorder (BorderFactory.createTitledBorder("spatial"));
        panel.setLayout (new BoxLayout(panel, BoxLayout.PAGE_AXIS));

        //set the jlist and register the listener
        spatialList  = new JList(spatialListOperands); //create a jlist with elements of operand[]
        // The selection listener tells the lists apart by this name, so each list needs a distinct
        // one.
        spatialList.setName          ("spatialList");
        // With an interval selected, getSelectedValue yields its first entry, so only that entry
        // becomes the selected operand.
        spatialList.setSelectionMode (ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        spatialList.addListSelectionListener(listener);
        
        //set the scrollpane and add to panel
        JScrollPane listScrollPane = new JScrollPane(spatialList);
        panel.add  (listScrollPane);
       
        return panel;
    }

    /**
     * instantiates the comparison jlist object
     * @param listener - the selection listener
     * @return a panel, containing the JList
     */
    private JPanel makeComparisonList(ListSelectionListener listener) 
    {
    	//set the panel for scroll pane
        JPanel panel =  new JPanel();
        panel.setBorder (BorderFactory.createTitledBorder("comparison"));
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

        //set the jlist and register the listener
        comparisonList = new JList(comparisonListOperands); //create a jlist with elements of operand[]
        comparisonList.setName("comparisonList");
        comparisonList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        comparisonList.addListSelectionListener(listener);
        
        //set the scrollpane and add to panel
        JScrollPane listScrollPane = new JScrollPane(comparisonList);
        panel.add  (listScrollPane);
       
        return panel;
    }

    /**
     * instantiates the logical jlist object
     * @param listener - the selection listener
     * @return a panel, containing the JList
     */
    private JPanel makeLogicalList(ListSelectionListener listener) 
    {
    	//set the panel for scroll pane
        JPanel panel =  new JPanel();
        panel.setBorder (BorderFactory.createTitledBorder("logical"));
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

        //set the jlist and register the listener
        logicalList = new JList(logicalListOperands); //create a jlist with elements of operand[]
        logicalList.setName("logicalList");
        logicalList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        logicalList.addListSelectionListener(listener);
        
        //set the scrollpane and add to panel
        JScrollPane listScrollPane = new JScrollPane(logicalList);
        panel.add  (listScrollPane);
       
        return panel;
    }

    /**
     * instantiates the arithmetic jlist object
     * @param listener - the selection listener
     * @return a panel, containing the JList
     */
    private JPanel makeArithmeticList(ListSelectionListener listener) 
    {
    	//set the panel for scroll pane
        JPanel panel =  new JPanel();
        panel.setBorder (BorderFactory.createTitledBorder("arithmetic"));
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

        //set the jlist and register the listener
        arithmeticList = new JList(arithmeticListOperands); //create a jlist with elements of operand[]
        arithmeticList.setName("arithmeticList");
    	arithmeticList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
    	arithmeticList.addListSelectionListener(listener);
        
        //set the scrollpane and add to panel
        JScrollPane listScrollPane = new JScrollPane(arithmeticList);
        panel.add  (listScrollPane);
       
        return panel;
    }

    /**
     * set spatialOperands for the spatial JList 
     * @param operands - array of spatial operands
     */
    public void setSpatialListData(Operand[] operands)
    {
    	// A null array is ignored and the previous operands and list contents stay; an empty array
    	// clears the list.
    	if(operands == null)
    		return;
    	this.spatialListOperands = operands;
    	String[] operandNames = new String[spatialListOperands.length];
    	for(int i= 0 ; i<operandNames.length; i++)
    		operandNames[i] = spatialListOperands[i].getOperationName();
    	
    	// The list shows only names, so operands sharing a name cannot be told apart; a selection
    	// resolves to the first of them.
    	spatialList.setListData(operandNames);
    }
    
    /**
     * set comparisonOperands for the comparison JList 
     * @param operands - array of comparison operands
     */
    public void setComparisonListData(Operand[] operands)
    {
    	if(operands == null)
    		return;
    	this.comparisonListOperands = operands;
    	String[] operandNames = new String[comparisonListOperands.length];
    	for(int i= 0 ; i<operandNames.length; i++)
    		operandNames[i] = comparisonListOperands[i].getOperationName();
    		
    	comparisonList.setListData(operandNames); 
    }
    
    /**
     * set logicalOperands for the logical JList 
     * @param operands - array of logical operands
     */
    public void setLogicalListData(Operand[] operands)
    {
    	if(operands == null)
    		return;
    	this.logicalListOperands = operands;
    	String[] operandNames = new String[logicalListOperands.length];
    	for(int i= 0 ; i<operandNames.length; i++)
    		operandNames[i] = logicalListOperands[i].getOperationName();
    		
    	logicalList.setListData(operandNames);
    }
    
    /**
     * set arithmeticOperands for the arithmetic JList 
     * @param operands - array of arithmetic operands
     */
    public void setArithmeticListData(Operand[] operands)
    {
    	if(operands == null)
    		return;
    	this.arithmeticListOperands = operands;
    	String[] operandNames = new String[arithmeticListOperands.length];
    	for(int i= 0 ; i<operandNames.length; i++)
    		operandNames[i] = arithmeticListOperands[i].getOperationName();
    		
    	arithmeticList.setListData(operandNames);
    }
    
    /**
     * set functionOperands; those are not shown in any list
     * @param operands - array of function operands
     */
    public void setFunctionListData(Operand[] operands)
    {
    	// As with the other setters, null keeps the previous array.
    	if(operands == null)
    		return;
    	this.functionListOperands = operands;
    }
    
    /**
     * returns the selectedOperand from any JList
     * @return the derived Operand object which was selected 
     */
    public Operand getSelectedOperand()
    {
    	return selectedOperand;
    }
    
    /**
     * returns an String[] of all names of the function operands
     * @return string array in the order of the function operands
     */
    public String[] getFunctionNames()
    {
    	String[] operandNames = new String[functionListOperands.length];
    	for(int i= 0 ; i<operandNames.length; i++)
    		operandNames[i] = functionListOperands[i].getOperationName();

    	return operandNames;
    }
    
    /**
     * returns an Operand derived from a String function name
     * @param functionName the name of the function
     * @return the derived Operand object which was selected
     */
    public Operand getFunctionOperandByName(String functionName)
    {
    	// Names are rebuilt on every call; the first operand whose name equals functionName is
    	// returned, or null if none does, which includes a null functionName.
    	String[] functionNames = getFunctionNames();
    	for(int i = 0; i < functionNames.length; i++)
    	{
    		if(functionNames[i].equals(functionName))
    			return functionListOperands[i];
    	}
    	return null;
    }
    
    /**
     * The SharedListSelectionListener class implements the ListSelectionListener for all Jlists.
     * It particularly performs the correct reset of the selection and generates the selectedOperand derived from 
     * the selected value and JList name.  
     */
    class SharedListSelectionListener implements ListSelectionListener
    {
    	private JList selectedValuesOrigin = null;
    	
		public void valueChanged(ListSelectionEvent e) 
		{
			// Only the final event of a selection gesture is handled, not the intermediate ones
			// fired while dragging.
			if (!e.getValueIsAdjusting()) //if selection is finished
			{
				// Must run before the selection is read: clearing the previously used list fires
				// this listener again for that list, which then finds no selected value and leaves
				// selectedOperand alone.
				handleSelectionAmongLists(e);
				//get selected operand
				String selectedValue = (String)((JList)e.getSource()).getSelectedValue();
				// Null when the list has just been cleared; selectedOperand then keeps its
				// previous value.
				if(selectedValue != null)
				selectedOperand = getSelectedOperandFromSelectedValue(selectedValue,((JList)e.getSource()).getName());
			}
		}
		
		/**
    	 * This method handles the selected values among different JLists within the ListsPanel;
    	 * Its main task is to deselect unvisited lists which could induce problems within the filterGenerationGUI as 
    	 * e.g. action event detection !
    	 * @param e - the ListSelectionEvent as given in the handler.
    	 */
    	private void handleSelectionAmongLists(ListSelectionEvent e)
    	{
    		JList list = (JList)e.getSource();
    		// During the nested event fired by clearSelection the source is the old list, still
    		// equal to the stored origin, so no further clearing happens.
    		if(selectedValuesOrigin != null && !selectedValuesOrigin.getName().equals(list.getName())) //if origin is not the same JList, but implements the ListSelectionListener
    		{
    			selectedValuesOrigin.clearSelection(); //clear the selection 
    		}
    		selectedValuesOrigin = list;
    	}
    	
    	/**
    	 * According to the jlistname and selectedValue a specific Operand object is returned without any further parameters 
    	 * @param selectedValue - selected value string from a JList
    	 * @param listName - the JList name e.g. spatialList
    	 * @return Operand associated to the string name and within a type
    	 */
    	private Operand getSelectedOperandFromSelectedValue(String selectedValue,String listName)
    	{
    		// The list name decides which operand array the index refers to; an unknown name
    		// yields null.
    		if(listName.equals(spatialList.getName()))
    		{
    			int i;
    			i=findIndexForValueInList(selectedValue,spatialList);
    			return spatialListOperands[i];
    		}
    		if(listName.equals(comparisonList.getName()))
    		{
    			int i;
    			i=findIndexForValueInList(selectedValue,comparisonList);
    			return comparisonListOperands[i];
    		}
    		if(listName.equals(logicalList.getName()))
    		{
    			int i;
    			i=findIndexForValueInList(selectedValue,logicalList);
    			return logicalListOperands[i];
    		}
    		if(listName.equals(arithmeticList.getName()))
    		{
    			int i;
    			i=findIndexForValueInList(selectedValue,arithmeticList);
    			return arithmeticListOperands[i];
    		}
    		return null;
    	}
    	
    	
    	
    	/**
    	 * Seeks the index of a given jlistvalue within the specified jlist.
    	 * @param value to compare in the list
    	 * @param list to find the corresponding index
    	 * @return integer index within list, else the size of the list.
    	 */
    	private int findIndexForValueInList(String value, JList list)
    	{
    		// Callers index an operand array with the result, so value must be one of the list's
    		// own entries.
    		int i = -1;
    		for(i = 0; i < list.getModel().getSize(); i++)
    		{
    			String name = (String)list.getModel().getElementAt(i);
    			if(name.equals(value))
    			{
    				return i;
    			}
    		}
    		return i;
    	}
    }
    
    /**
     * MouseDoubleClickListener handles the mouse events applied to each shared List.
     * Particularly only the mouseClicked event is of interest.
     * 
     */
    class MouseDoubleClickListener implements MouseListener
    {

		public void mouseClicked(MouseEvent e) 
		{
			// Reacts only to exactly two clicks, so a triple click does nothing. selectedOperand
			// is shared, so it may come from a different list than the one clicked.
			if(getSelectedOperand() != null && e.getClickCount() == 2)
        	{
				parent.tree.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,DynamicTreePanel.ADD_COMMAND));
        	}
		}

		public void mouseEntered(MouseEvent e) {}//not used
		public void mouseExited(MouseEvent e) {}//not used
		public void mousePressed(MouseEvent e) {}//not used
		public void mouseReleased(MouseEvent e) {}//not used	
    }

	/**
	 * @return the arithmeticListOperands
	 */
	public Operand[] getArithmeticListOperands() {
		// Returns the stored array itself, so changes to its elements affect later selection
		// lookups.
		return arithmeticListOperands;
	}

	/**
	 * @return the comparisonListOperands
	 */
	public Operand[] getComparisonListOperands() {
		return comparisonListOperands;
	}

	/**
	 * @return the logicalListOperands
	 */
	public Operand[] getLogicalListOperands() {
		return logicalListOperands;
	}

	/**
	 * @return the spatialListOperands
	 */
	public Operand[] getSpatialListOperands() {
		return spatialListOperands;
	}	
	
}
