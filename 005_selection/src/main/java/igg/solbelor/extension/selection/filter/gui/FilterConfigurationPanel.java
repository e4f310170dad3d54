package igg.solbelor.extension.selection.filter.gui;

import solbelor.portrayal.j3d.Portrayal;

import igg.solbelor.extension.selection.QueryIndex;
import igg.solbelor.extension.selection.filter.ComplexFilter;
import igg.solbelor.extension.selection.filter.Filter;
import igg.solbelor.extension.selection.filter.SimpleFilter;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import ogc.gml.GmlFeature;
import ogc.gml.util.sax.core.FeatureWriter;

import org.jdom.Element;

/**
 * Builds a filter as a tree: complex filters (AND or OR of their members, possibly inverted, or
 * colouring their matches) hold simple filters and further complex filters. The selected filter
 * is edited beside the tree; the root is always a complex filter.
 */
public class FilterConfigurationPanel extends FilterPanel {

	private static final long serialVersionUID = -5563104935290946733L;

	private Frame owner;
	private QueryIndex index;
	private SimpleFilterPanel simpleFilterPanel;
	private CardLayout cards = new CardLayout();
	private JPanel editor = new JPanel(cards);
	private JRadioButton and = new JRadioButton("all members match (AND)");
	private JRadioButton or = new JRadioButton("one member matches (OR)");
	private JCheckBox not = new JCheckBox("invert (NOT)");
	private JCheckBox colour = new JCheckBox("colour the matches instead of selecting them");

	public FilterConfigurationPanel(Frame owner) {
		this.owner = owner;
		simpleFilterPanel = new SimpleFilterPanel(this, "simple filter");
		editor.add(simpleFilterPanel, "simple");
		JPanel complexPanel = new JPanel(new GridLayout(0, 1));
		complexPanel.setBorder(new TitledBorder("complex filter"));
		ButtonGroup logic = new ButtonGroup();
		ActionListener complexListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!(getSelectedFilter() instanceof ComplexFilter))
					return;
				ComplexFilter filter = (ComplexFilter) getSelectedFilter();
				filter.setLogicAnd(and.isSelected());
				filter.setInvert(not.isSelected());
				if (e.getSource() == colour) {
					Color c = colour.isSelected() ? JColorChooser.showDialog(FilterConfigurationPanel.this.owner, "colour of the matches", Color.RED) : null;
					filter.setColor(c == null ? null : portrayal(c));
					colour.setSelected(c != null);
				}
				refreshTree();
			}
		};
		for (AbstractButton button : new AbstractButton[] { and, or, not, colour }) {
			complexPanel.add(button);
			button.addActionListener(complexListener);
		}
		logic.add(and);
		logic.add(or);
		JPanel complexHelp = new JPanel(new BorderLayout());
		complexHelp.add(complexPanel, BorderLayout.NORTH);
		editor.add(complexHelp, "complex");
		add(editor, BorderLayout.EAST);

		JPanel buttons = new JPanel(new GridLayout(1, 3));
		JButton addSimple = new JButton("add simple filter");
		JButton addComplex = new JButton("add complex filter");
		JButton remove = new JButton("remove filter");
		buttons.add(addSimple);
		buttons.add(addComplex);
		buttons.add(remove);
		add(buttons, BorderLayout.NORTH);
		ActionListener treeListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Filter selected = getSelectedFilter() == null ? getFilter() : getSelectedFilter();
				if (e.getActionCommand().equals("remove filter")) {
					if (selected == getFilter())
						return;
					Filter parent = (Filter) selected.getParent();
					model.removeNodeFromParent(selected);
					selected = parent;
				} else {
					// a new filter becomes the last member of the selected complex filter or of the
					// selected simple filter's parent
					ComplexFilter parent = (ComplexFilter) (selected instanceof ComplexFilter ? selected : selected.getParent());
					selected = e.getActionCommand().equals("add simple filter") ? new SimpleFilter(parent) : new ComplexFilter(parent);
					model.insertNodeInto(selected, parent, parent.getChildCount());
				}
				tree.setSelectionPath(new TreePath(model.getPathToRoot(selected)));
			}
		};
		addSimple.addActionListener(treeListener);
		addComplex.addActionListener(treeListener);
		remove.addActionListener(treeListener);

		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				showEditor();
			}
		});
		resetFilter();
	}

	/**
	 * Shows the editor of the selected filter.
	 */
	private void showEditor() {
		Filter filter = getSelectedFilter();
		if (filter instanceof SimpleFilter) {
			simpleFilterPanel.setFilter((SimpleFilter) filter);
			refreshTree();
			cards.show(editor, "simple");
		} else if (filter instanceof ComplexFilter) {
			and.setSelected(((ComplexFilter) filter).isLogicAnd());
			or.setSelected(!((ComplexFilter) filter).isLogicAnd());
			not.setSelected(((ComplexFilter) filter).isInvert());
			colour.setSelected(((ComplexFilter) filter).getColor() != null);
			cards.show(editor, "complex");
		}
	}

	private static Portrayal portrayal(Color c) {
		float[] rgb = c.getRGBColorComponents(null);
		Portrayal portrayal = new Portrayal();
		portrayal.setFromXML(new Element("Portrayal").setAttribute("diffuseColor", rgb[0] + " " + rgb[1] + " " + rgb[2]));
		return portrayal;
	}

	/**
	 * Offers the feature types, attributes and values of the index to the simple filters.
	 */
	public void setQueryIndex(QueryIndex index) {
		this.index = index;
		// the lists are filled while the panel edits a filter of its own, so the edited one keeps its values
		simpleFilterPanel.setFilter(null);
		simpleFilterPanel.setQueryIndex(index);
		showEditor();
	}

	/**
	 * Replaces the filter by a new complex filter without members.
	 */
	public void resetFilter() {
		setRootFilter(new ComplexFilter(null));
	}

	/**
	 * Replaces the filter by the one of the XML form (as written by getXMLFilterElement); a simple
	 * filter becomes the member of a new complex filter.
	 */
	public void setFilter(Element filter) {
		ComplexFilter root = new ComplexFilter(null);
		if (Boolean.parseBoolean(filter.getAttributeValue("simple"))) {
			SimpleFilter member = new SimpleFilter(root);
			member.setXMLFilterElement(filter);
			root.addMemberFilter(member);
		} else
			root.setXMLFilterElement(filter);
		setRootFilter(root);
	}

	/**
	 * @return the features of the index's document that match the filter; none without index
	 */
	public LinkedList<GmlFeature> executeFilter() {
		if (index == null)
			return new LinkedList<GmlFeature>();
		return index.executeQuery(getFilter());
	}

	/**
	 * Like executeFilter(), and writes the matching features to the file as GML (nothing if none
	 * match).
	 */
	public LinkedList<GmlFeature> executeFilter(File resultFile) {
		LinkedList<GmlFeature> result = executeFilter();
		if (result.isEmpty()) {
			System.out.println("no features to write");
			return result;
		}
		try {
			FeatureWriter.write(result, resultFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
}
