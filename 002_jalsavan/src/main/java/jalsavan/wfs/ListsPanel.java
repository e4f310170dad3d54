/*
 * Shows four stacked Swing lists of operation names, one each for spatial, comparison, logical and
 * arithmetic operands, and keeps a parallel Operand array behind each so that a displayed name can
 * be mapped back to its operand. The set...ListData methods replace an array and push its
 * getOperationName values into the matching list. One shared selection listener clears the list
 * used before whenever another list is picked, then resolves the picked name to an Operand stored
 * as selectedOperand. A double-click sends an add command to the parent's tree, which can read
 * that operand. Function operands are held without a visible list and are looked up by name.
 */
package jalsavan.wfs;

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
 * Panel with four lists, one for each of spatial, comparison, logical and 
 * arithmetic operations. It also holds the operands of a generic list of functions.
 */
public class ListsPanel extends JPanel {

	private static final long serialVersionUID = 6277481605009499357L;
	/**
	 * Each operand array parallels its list's model, so entry i in the list is operand i here;
	 * starting empty lets the lists and getters work before any data is set.
	 */
	private Operand[] spatialListOperands = new Operand[0];
	private JList spatialList = null;
    private Operand[] comparisonListOperands = new Operand[0];
	private JList comparisonList = null;
    private Operand[] logicalListOperands = new Operand[0];
	private JList logicalList = null;
    private Operand[] arithmeticListOperands = new Operand[0];
	private JList arithmeticList = null;
    /**
     * No JList displays these; only getFunctionNames and getFunctionOperandByName read them.
     */
    private Operand[] functionListOperands = new Operand[0]; // generic built-in functions
    /**
     * Stays at its last value when a selection is cleared, because the listener skips null
     * selections.
     */
    private Operand selectedOperand = null; // last selected operand from lists
    private FilterGenerationGUI parent = null;
	
    public ListsPanel(FilterGenerationGUI parent) {
    	
       	this.parent = parent;
		// Zero rows and one column means any number of rows, so the four list panels stack
		// vertically with equal height.
		setLayout(new GridLayout(0, 1));
		
		// A single instance serves all four lists so that the origin list it remembers spans them.
		ListSelectionListener sharedListener = new SharedListSelectionListener();
		add(makeSpatialList(sharedListener));
		add(makeComparisonList(sharedListener));
        add(makeLogicalList(sharedListener));
        add(makeArithmeticList(sharedListener));

        MouseDoubleClickListener mouseListener = new MouseDoubleClickListener();
        // The list fields are set only by the make... calls above, so mouse listeners must be
        // attached after them.
        spatialList.addMouseListener(mouseListener);
        comparisonList.addMouseListener(mouseListener);        
        logicalList.addMouseListener(mouseListener);
        arithmeticList.addMouseListener(mouseListener);
    }
    	
	private JPanel makeSpatialList(ListSelectionListener lsl) {
    	
    	JPanel listPanel = new JPanel();
        listPanel.setBorder(BorderFactory.createTitledBorder("spatial"));
        listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.PAGE_AXIS));

        spatialList = new JList(spatialListOperands);
        // The listener tells lists apart by this name, so each list needs a distinct name.
        spatialList.setName("spatialList");
        // A contiguous range may be selected, but the listener reads getSelectedValue, which gives
        // only the first selected entry.
        spatialList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        spatialList.addListSelectionListener(lsl);
        JScrollPane scroller = new JScrollPane(spatialList);
        listPanel.add(scroller);
        
        return listPanel;
    }
	
	private JPanel makeComparisonList(ListSelectionListener lsl) {
    	
    	JPanel listPanel = new JPanel();
        listPanel.setBorder(BorderFactory.createTitledBorder("comparison"));
        listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.PAGE_AXIS));

        comparisonList = new JList(comparisonListOperands);
        comparisonList.setName("comparisonList");
        comparisonList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        comparisonList.addListSelectionListener(lsl);
        JScrollPane scroller = new JScrollPane(comparisonList);
        listPanel.add(scroller);
        
        return listPanel;
    }
	
	private JPanel makeLogicalList(ListSelectionListener lsl) {
    	
    	JPanel listPanel = new JPanel();
        listPanel.setBorder(BorderFactory.createTitledBorder("logical"));
        listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.PAGE_AXIS));

        logicalList = new JList(logicalListOperands);
        logicalList.setName("logicalList");
        logicalList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        logicalList.addListSelectionListener(lsl);
        JScrollPane scroller = new JScrollPane(logicalList);
        listPanel.add(scroller);
        
        return listPanel;
    }
	
	private JPanel makeArithmeticList(ListSelectionListener lsl) {
    	
    	JPanel listPanel = new JPanel();
        listPanel.setBorder(BorderFactory.createTitledBorder("arithmetic"));
        listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.PAGE_AXIS));

        arithmeticList = new JList(arithmeticListOperands);
        arithmeticList.setName("arithmeticList");
        arithmeticList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        arithmeticList.addListSelectionListener(lsl);
        JScrollPane scroller = new JScrollPane(arithmeticList);
        listPanel.add(scroller);
        
        return listPanel;
    }
	
	/**
	 * Obtain and set data from operands
	 * @param operands
	 */
	public void setSpatialListData(Operand[] operands) {
		// A null argument leaves the previous operands and display untouched, while an empty array
		// empties the list.
		if (operands == null) {
			return ;
		}
		
		spatialListOperands = operands;
		String[] operandNames = new String[spatialListOperands.length];
		for (int i = 0; i < operandNames.length; i++) {
			// Names are written in operand order, which keeps the index mapping used by the
			// selection listener valid.
			operandNames[i] = spatialListOperands[i].getOperationName();
		}
		spatialList.setListData(operandNames);
		
	}
	
	public void setComparisonListData(Operand[] operands) {
		if (operands == null) {
			return ;
		}
		
		comparisonListOperands = operands;
		String[] operandNames = new String[comparisonListOperands.length];
		for (int i = 0; i < operandNames.length; i++) {
			operandNames[i] = comparisonListOperands[i].getOperationName();
		}
		comparisonList.setListData(operandNames);
		
	}
	
	public void setLogicalListData(Operand[] operands) {
		if (operands == null) {
			return ;
		}
		
		logicalListOperands = operands;
		String[] operandNames = new String[logicalListOperands.length];
		for (int i = 0; i < operandNames.length; i++) {
			operandNames[i] = logicalListOperands[i].getOperationName();
		}
		logicalList.setListData(operandNames);
		
	}
	
	public void setArithmeticListData(Operand[] operands) {
		if (operands == null) {
			return ;
		}
		
		arithmeticListOperands = operands;
		String[] operandNames = new String[arithmeticListOperands.length];
		for (int i = 0; i < operandNames.length; i++) {
			operandNames[i] = arithmeticListOperands[i].getOperationName();
		}
		arithmeticList.setListData(operandNames);
		
	}

	public void setFunctionListData(Operand[] operands) {
		if (operands == null) {
			return ;
		}
		// Only stored; no list is refreshed.
		functionListOperands = operands;
	}
	
	public Operand getSelectedOperand() {
		return selectedOperand;
	}
	
	public String[] getFunctionNames() {
		// extract strings from functionListOperands
		
		String[] operandNames = new String[functionListOperands.length];
		// Builds a new array on every call, in the same order as functionListOperands.
		for (int i = 0; i < operandNames.length; i++) {
			operandNames[i] = functionListOperands[i].getOperationName();
		}
		return operandNames;
	}
	
	public Operand getFunctionOperandByName(String functionName) {
		String[] functionNames = getFunctionNames();
		// Linear search in which the first equal name wins, so a duplicate name returns the
		// earlier operand; a null or unknown name returns null.
		for (int i = 0; i < functionNames.length; i++) {
			if (functionNames[i].equals(functionName)) {
				return functionListOperands[i];
			}
		}
		return null;
	}
	
	// takes care about selecting only one operand, among all operator lists
	class SharedListSelectionListener implements ListSelectionListener {
	    private JList selectedValuesOrigin = null;

	    public void valueChanged(ListSelectionEvent e) {
	    	// Intermediate events fired while the user is still dragging are ignored; only the
	    	// final selection counts.
	    	if (!e.getValueIsAdjusting()) {
	    		// keep track of selection among lists
	    		handleSelectionAmongLists(e);

	    		// get currently selected operand
	    		String selectedValue = (String) ((JList) (e.getSource())).getSelectedValue();
	    		if (selectedValue != null) {
	    			selectedOperand = getSelectedOperandFromSelectedValue(selectedValue, ((JList) (e.getSource())).getName());
	    		}
	    	}
	    }

	    private void handleSelectionAmongLists(ListSelectionEvent e) {
	    	JList list = (JList) (e.getSource());
	    	// Example: with spatial as origin, a click in comparison clears spatial, which fires a
	    	// nested event for spatial; that nested call sees origin equal to its own list, clears
	    	// nothing, reads a null value and leaves selectedOperand alone.
	    	if (selectedValuesOrigin != null) {
	    		if (!selectedValuesOrigin.getName().equals(list.getName())) {
	    			selectedValuesOrigin.clearSelection();
	    		}
	    	}
	    	// Set after any clearing, so the nested event's assignment is overwritten with the
	    	// list the user actually clicked.
	    	selectedValuesOrigin = list;
	    }
	    
	    private Operand getSelectedOperandFromSelectedValue(String selectedValue, String listName) {
	    	
	    	// The event source's name picks which operand array to index; a name matching no list
	    	// gives null.
	    	if (listName.equals(spatialList.getName())) {
	    		int i = findIndexForValueInList(selectedValue, spatialList);
	    		return spatialListOperands[i];
	    	} else if (listName.equals(comparisonList.getName())) {
	    		int i = findIndexForValueInList(selectedValue, comparisonList);
	    		return comparisonListOperands[i];
	    	} else if (listName.equals(logicalList.getName())) {
	    		int i = findIndexForValueInList(selectedValue, logicalList);
	    		return logicalListOperands[i];
	    	} else if (listName.equals(arithmeticList.getName())) {
	    		int i = findIndexForValueInList(selectedValue, arithmeticList);
	    		return arithmeticListOperands[i];
	    	}
	    	return null;
	    }
	    
	    private int findIndexForValueInList(String value, JList list) {
	    	int i = -1;
	    	// Scans the model in order and returns the first equal name; when nothing matches, the
	    	// loop leaves i equal to the model size.
	    	for (i = 0; i < list.getModel().getSize(); i++) {
	    		String name = (String) (list.getModel().getElementAt(i));
	    		if (name.equals(value)) {
	    			return i;
	    		}
	    	}
	    	return i;
	    }
	}
	
	class MouseDoubleClickListener implements MouseListener {
		public void mouseClicked(MouseEvent e) {
			// Checks the remembered operand rather than the clicked list's own selection; before
			// any selection a double-click does nothing.
			if (getSelectedOperand() != null) {
				if (e.getClickCount() == 2) {
					// Makes the tree handle ADD_COMMAND as if from a button, with this listener as
					// the event source.
					parent.tree.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, DynamicTreePanel.ADD_COMMAND));
				}
			}
		}
		/**
		 * MouseListener requires all five methods; only clicks matter here.
		 */
		public void mousePressed(MouseEvent arg0) {}
		public void mouseReleased(MouseEvent arg0) {}
		public void mouseEntered(MouseEvent arg0) {}
		public void mouseExited(MouseEvent arg0) {}
	}
	
	public Operand[] getArithmeticListOperands() {
		// Returns the internal array itself, the same one the selection listener indexes.
		return arithmeticListOperands;
	}
	
	public Operand[] getComparisonListOperands() {
		return comparisonListOperands;
	}
	
	public Operand[] getLogicalListOperands() {
		return logicalListOperands;
	}
	
	public Operand[] getSpatialListOperands() {
		return spatialListOperands;
	}
	
}
