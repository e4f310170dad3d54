package igg.solbelor.extension.selection.filter.gui.dnd;

import igg.solbelor.extension.selection.filter.Filter;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

public class TreeTransferHandler extends TransferHandler {

	private static final long serialVersionUID = 5103014195612928544L;
	
	/**
	 * Order matters: importData reads with the first entry.
	 */
	DataFlavor storeFlavors[] = { Filter.filterFlavor, Filter.simpleFilterFlavor, Filter.complexFilterFlavor };
	
    /** Accepts the drop if any offered flavor is one of the filter flavors */
    @Override
	public boolean canImport(JComponent comp, DataFlavor flavors[]) {
        for (DataFlavor storeFlavor : storeFlavors)
        	for (DataFlavor flavor : flavors)
        		if (storeFlavor.equals(flavor)) 
        			return true;
        return false;
    }

    /** Inserts a copy of the dropped filter as first child of the selected node */
    @Override
	public boolean importData(JComponent comp, Transferable t) {
        Filter data = null;
        if (canImport(comp, t.getTransferDataFlavors())) {
            try {
                // The filter is always read through the first flavor, whichever of the three
                // flavors made canImport succeed.
                data = (Filter) t.getTransferData(storeFlavors[0]);
                // A filter is not dropped onto itself or into its own members: on a move
                // exportDone would remove the copy together with the original.
                if (Arrays.asList(((JTree) comp).getSelectionPath().getPath()).contains(data))
                    return false;
                // A clone is inserted, not the dragged node itself, because on a move exportDone
                // removes that original node from its parent afterwards.
                data = data.clone();
            } 
            catch (UnsupportedFlavorException ufe) {
                System.out.println("unsupported flavor for " + storeFlavors[0] + ": " + ufe.getMessage());
                return false;
            }
            catch (IOException ioe) {
                System.out.println("io error: " + ioe.getMessage());
                return false;
            }
            
            JTree tree = (JTree)comp;
            DefaultTreeModel model = (DefaultTreeModel)tree.getModel();
            MutableTreeNode parent = (Filter)tree.getSelectionPath().getLastPathComponent();
            
            if (parent.getAllowsChildren()) {
            	data.setParent(parent);
            	// Index 0 makes the dropped filter the first child.
            	model.insertNodeInto(data, parent,0);
                return true;
            } 
        }
        return false;
    }

    /** Creates the data to be dragged from the selected node */
    @Override
	protected Transferable createTransferable(JComponent c) {
    	JTree tree = (JTree)c;
        MutableTreeNode node = (MutableTreeNode)tree.getLastSelectedPathComponent();
        
        /* If the selected node is currently being edited, stop editing
         * before it is transferred */
        if (tree.isEditing()) {
        	TreePath editPath = tree.getEditingPath();
        	MutableTreeNode editNode = (MutableTreeNode)editPath.getLastPathComponent();
            // Editing is stopped only when the dragged node is the one being edited.
            if (node == editNode)
            	tree.stopEditing();
        }
    	// The selected node serves directly as the transferable, so it must implement
    	// Transferable.
    	return (Transferable)node;
    }

    /** Defines clean up when the export is complete. In this case, we remove all moved nodes. */
    @Override
	protected void exportDone(JComponent source, Transferable data, int action) {
        if (action == MOVE) {
            JTree tree = (JTree)source;
            DefaultTreeModel model = (DefaultTreeModel)tree.getModel();
            // The transferable is the dragged node itself (see createTransferable), so this
            // removes the source node while the target keeps its clone.
            model.removeNodeFromParent((MutableTreeNode)data);
        }
    }

    /** Allows both copy and move gestures */
    @Override
	public int getSourceActions(JComponent c) { return COPY_OR_MOVE; }   
}
