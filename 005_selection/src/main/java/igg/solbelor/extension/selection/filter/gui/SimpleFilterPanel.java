/*
 * Swing panel for editing one SimpleFilter. The feature type combo is filled from a QueryIndex,
 * and the attribute key combo is filled for the chosen type. The user then picks either a
 * comparison (operator plus value) or a regular expression. Each widget listener writes the user's
 * choice into the filter unless setActivated is true, then asks the parent FilterPanel to refresh
 * its tree. refresh() runs the other way, pushing the filter's state into the widgets and filling
 * unset fields from the first combo entries. setQueryIndex must be called before the combos list
 * anything, since the feature and attribute listeners return at once while the index is null.
 */
package igg.solbelor.extension.selection.filter.gui;

import igg.solbelor.extension.selection.QueryIndex;
import igg.solbelor.extension.selection.filter.HouseNumber;
import igg.solbelor.extension.selection.filter.Key;
import igg.solbelor.extension.selection.filter.SimpleFilter;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

public class SimpleFilterPanel extends JPanel {

    /** serialVersionUID. */
    private static final long serialVersionUID = -2242586712015255061L;
    private JComboBox featureTyp;
    private JComboBox attributeName;
    private JComboBox attributeValue;
    private JComboBox compareOption;
    private JPanel compareDefPanel;
    private JPanel attributePanel;
    private JTextField regularExpression;
    private JRadioButton compare;
    private JRadioButton regex;
    private JCheckBox featureTypOnly;
    /**
     * Filter edited by this panel; it is non-null once the constructor finishes, and setFilter and
     * every listener dereference it.
     */
    private SimpleFilter filter;
    /**
     * Source of feature types, attribute keys and attribute values; null until setQueryIndex is
     * called.
     */
    private QueryIndex index;
    /**
     * While true, listeners fired by programmatic selection changes leave the filter untouched but
     * still refresh the parent tree.
     */
    private boolean setActivated = false;
    /**
     * May be null; every listener checks it before calling refreshTree.
     */
    private FilterPanel parent;

    /**
     * instantiates a new SimpleFilterPanel.
     * 
     */
    public SimpleFilterPanel(FilterPanel parent, String title) {
        // The parent is stored before init so the listeners created there can reach it.
        this.parent = parent;
        init(title);
        // The filter field is still null here, so refresh only syncs field visibility with the
        // radio buttons and returns early.
        this.refresh();
        this.filter = new SimpleFilter(null);
    }

    public SimpleFilter setFilter(SimpleFilter filter) {
        // The flag is taken from the filter being replaced. When that filter has a feature name,
        // combo events fired by the refresh below cannot overwrite the incoming filter.
        this.setActivated = this.filter.getFeatureName() != null;
        // A null argument resets the panel to a fresh, empty filter rather than leaving the field
        // null.
        if (filter == null) {
            this.filter = new SimpleFilter(null);
        } else {
            this.filter = filter;

        }
        refresh();
        this.setActivated = false;
        // The caller gets back the filter actually in use, which is a new instance when null was
        // passed.
        return this.filter;
    }

    public void setQueryIndex(QueryIndex indexInUse) {
        // The index is assigned before the combo is rebuilt, so the feature type listener does not
        // return early on a null index. The index itself must not be null, because it is
        // dereferenced on the next line.
        this.index = indexInUse;
        Set<String> fts = index.getFeatureTypes();
        this.featureTyp.removeAllItems();
        if (fts == null || fts.isEmpty()) {
        } else {
            for (String ft : fts) {
                // Adding the first item to the emptied combo makes it the selection, which runs
                // the feature type listener and loads that type's attribute keys.
                this.featureTyp.addItem(ft);
            }
        }
        refresh();
    }

    public void refresh() {
        // Visibility is synced before the null check, so it also happens during construction, when
        // there is no filter yet.
        regularExpression.setVisible(regex.isSelected());
        compareDefPanel.setVisible(compare.isSelected());
        if (this.filter == null) {
            return;
        }
        if (this.filter.getFeatureName() != null) {
            this.featureTyp.setEnabled(true);
            this.featureTyp.setSelectedItem(this.filter.getFeatureName());
        } else {
            // With no feature name set, the first listed type becomes the default and is written
            // straight into the filter, regardless of setActivated.
            if (this.featureTyp.getItemCount() > 0) {
                this.featureTyp.setSelectedIndex(0);
                this.filter.setFeatureName((String) this.featureTyp.getSelectedItem());
            }
            this.featureTyp.setEnabled(this.featureTyp.getItemCount() > 0);
        }
        if (this.filter.getAttributeName() != null) {
            this.attributeName.setEnabled(true);
            // the combo holds the index's keys, so the name is looked up by their text
            for (int i = 0; i < this.attributeName.getItemCount(); i++) {
                // Matching keeps scanning after a hit, so if several keys share the same text, the
                // last one is selected.
                if (this.attributeName.getItemAt(i).toString().equals(this.filter.getAttributeName())) {
                    this.attributeName.setSelectedIndex(i);
                }
            }
        } else {
            if (this.attributeName.getItemCount() > 0) {
                this.attributeName.setSelectedIndex(0);
                this.filter.setAttributeName(this.attributeName.getSelectedItem().toString());
            }
            this.attributeName.setEnabled(this.attributeName.getItemCount() > 0);
        }
        // A null pattern means comparison mode. Radio setSelected fires no action event, so the
        // radio listeners do not run here and only visibility is resynced below.
        if (this.filter.getRegularExpression() == null) {
            this.compare.setSelected(true);
            this.attributeValue.setEditable(true);
            if (this.filter.getComparator() != null) {
                this.attributeValue.setSelectedItem(this.filter.getComparator());
            } else if (this.attributeValue.getItemCount() > 0) {
                this.attributeValue.setSelectedIndex(0);
                this.filter.setComparator((Comparable) this.attributeValue.getSelectedItem());
            }
            if (this.filter.getCompareOption() < 0) {
                // Index 2 in the operator combo built in init is "==". A negative option such as
                // -1 therefore becomes an equality test.
                this.filter.setCompareOption(2);
            }
            this.compareOption.setSelectedIndex(this.filter.getCompareOption());
        } else {
            this.regex.setSelected(true);
            this.regularExpression.setText(this.filter.getRegularExpression().pattern());
        }
        regularExpression.setVisible(regex.isSelected());
        compareDefPanel.setVisible(compare.isSelected());
        // Attribute names were defaulted above whenever the combo had items, so the checkbox ends
        // up checked only when the filter had no attribute name and the combo was empty.
        this.featureTypOnly.setSelected(this.filter.getAttributeName() == null);
        this.attributePanel.setVisible(!this.featureTypOnly.isSelected());
    }

    private void init(String title) {
        setLayout(new BorderLayout());
        if (title != null) {
            this.setBorder(new TitledBorder(title));
        }

        featureTyp = new JComboBox();
        featureTyp.setBorder(new TitledBorder("feature typ"));
        featureTypOnly = new JCheckBox("select by feature type only", false);
        JPanel fPanel = new JPanel(new BorderLayout());
        fPanel.add(featureTyp, BorderLayout.NORTH);
        fPanel.add(featureTypOnly, BorderLayout.CENTER);
        // Checking the box clears the attribute name, so the filter selects by feature type alone.
        // Unchecking restores the name from the current combo selection.
        featureTypOnly.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                attributePanel.setVisible(!featureTypOnly.isSelected());
                if (featureTypOnly.isSelected()) {
                    filter.setAttributeName(null);
                } else {
                    filter.setAttributeName(attributeName.getSelectedItem() == null ? null : attributeName.getSelectedItem().toString());
                }
                if (parent != null) {
                    parent.refreshTree();
                }
            }
        });
        add(fPanel, BorderLayout.NORTH);
        featureTyp.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                if (index == null) {
                    return;
                }
                if (featureTyp.getSelectedItem() == null) {
                    return;
                }
                if (!setActivated) {
                    // When setActivated is true, the selection change came from refresh and the
                    // filter already holds the right name.
                    filter.setFeatureName(featureTyp.getSelectedItem().toString());
                }
                Set<Key> attributeNames = index.getFeatureAttributes(featureTyp.getSelectedItem().toString());
                // The previous key is remembered so it can be reselected when the new feature type
                // has an equal key.
                Object selected = attributeName.getSelectedItem();
                // Emptying the combo fires the attribute listener with a null selection, which
                // only refreshes the parent tree.
                attributeName.removeAllItems();
                // Without attributes only the feature type can be filtered on, so the value,
                // operator and mode widgets are disabled. This early return skips refreshTree.
                if (attributeNames == null || attributeNames.isEmpty()) {
                    // no attributes available
                    attributeValue.setEnabled(false);
                    regularExpression.setEnabled(false);
                    regex.setEnabled(false);
                    compare.setEnabled(false);
                    compareOption.setEnabled(false);
                    return;
                }

                attributeValue.setEnabled(true);
                regularExpression.setEnabled(true);
                regex.setEnabled(true);
                compare.setEnabled(true);
                compareOption.setEnabled(true);
                for (Object item : attributeNames) {
                    attributeName.addItem(item);
                }

                // The key Set decides membership with its own equality, so a key kept from the
                // previous type must be equal, not merely have the same text.
                if (selected == null || !attributeNames.contains(selected)) {
                    attributeName.setSelectedIndex(0);
                } else {
                    attributeName.setSelectedItem(selected);
                }
                if (parent != null) {
                    parent.refreshTree();
                }
            }
        });
        this.attributePanel = new JPanel(new BorderLayout());
        attributePanel.setBorder(new TitledBorder("feature attribute"));
        add(attributePanel, BorderLayout.CENTER);
        attributeName = new JComboBox();
        attributeName.setBorder(new TitledBorder("attribute id"));
        attributeName.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                if (index == null) {
                    return;
                }
                Object fTyp = featureTyp.getSelectedItem();
                Object aName = attributeName.getSelectedItem();
                // Transient null selections, for example while a combo is being emptied, only
                // refresh the tree.
                if (fTyp == null || aName == null) {
                    if (parent != null) {
                        parent.refreshTree();
                    }
                    return;
                }
                Comparable[] attributeValues = index.getFeatureAttributeValues(fTyp.toString(), aName.toString());

                if (!setActivated) {
                    filter.setAttributeName(aName.toString());
                }
                Object selected = attributeValue.getSelectedItem();
                attributeValue.removeAllItems();
                // With no known values, the attribute key combo itself is disabled and the value
                // combo stays empty.
                if (attributeValues == null || attributeValues.length < 1) {
                    attributeName.setEnabled(false);
                    return;
                }
                attributeName.setEnabled(true);
                boolean contains = false;
                for (Object item : attributeValues) {
                    attributeValue.addItem(item);
                    // The prior value is kept only if it is equal to one of the new values.
                    // Otherwise the first value becomes the selection.
                    if (item.equals(selected)) {
                        contains = true;
                    }
                }
                if (selected == null || !contains) {
                    attributeValue.setSelectedIndex(0);

                } else {
                    attributeValue.setSelectedItem(selected);
                }
                if (parent != null) {
                    parent.refreshTree();
                }
            }
        });
        attributePanel.add(attributeName, BorderLayout.NORTH);
        attributeValue = new JComboBox();
        attributeValue.setBorder(new TitledBorder("available attribute values"));
        attributeValue.setEditable(true);
        attributeValue.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                Object item = attributeValue.getSelectedItem();
                if (item == null) {
                    return;
                }
                // Values from the index are stored as they are; typed text is parsed below.
                if (item instanceof Comparable && !(item instanceof String)) {
                    Comparable value = (Comparable) attributeValue.getSelectedItem();
                    if (!setActivated) {
                        filter.setComparator(value);
                    }
                    if (parent != null) {
                        parent.refreshTree();
                    }
                    return;
                }
                // Typed text is stored as the narrowest type it parses to: Integer, then Double,
                // then a house number, else the text.
                String value = item.toString();

                // Example: "42" is stored as Integer 42, and "4.5" or "1e3" as Double 4.5 or
                // 1000.0. " 42" fails Integer parsing because of the space, but Double parsing
                // trims it, giving 42.0.
                try {
                    Integer.parseInt(value);
                    if (!setActivated) {
                        filter.setComparator(Integer.parseInt(value.trim()));
                    }
                } catch (NumberFormatException nfe) {
                    try {
                        Double.parseDouble(value);
                        if (!setActivated) {
                            filter.setComparator(Double.parseDouble(value));
                        }
                    } catch (NumberFormatException e1) {
                        if (!setActivated) {
                            // check if this one is most likely a house number
                            if (HouseNumber.isHausnummer(value)) {
                                filter.setComparator(new HouseNumber(value));
                            } else {
                                filter.setComparator(value);

                            }
                        }
                    }
                }

                if (parent != null) {
                    parent.refreshTree();
                }
            }
        });

        this.compareOption = new JComboBox();
        this.compareOption.addItem("<");
        this.compareOption.addItem("<=");
        this.compareOption.addItem("==");
        this.compareOption.addItem(">=");
        this.compareOption.addItem(">");
        this.compareOption.addItem("!=");
        // The filter keeps the selected position, not the symbol: 0 "<", 1 "<=", 2 "==", 3 ">=", 4
        // ">", 5 "!=". Reordering these items changes the meaning of stored filters.
        this.compareOption.setSelectedIndex(2);
        this.compareOption.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                if (!setActivated) {
                    filter.setCompareOption(compareOption.getSelectedIndex());
                }
                if (parent != null) {
                    parent.refreshTree();
                }
            }
        });
        regularExpression = new JTextField();
        regularExpression.setBorder(new TitledBorder("regular expression to match"));
        regularExpression.setEditable(true);
        // Starts disabled and is enabled only by the radio listeners when regex mode is chosen.
        regularExpression.setEnabled(false);
        regularExpression.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                if (!setActivated) {
                    filter.setRegularExpression(Pattern.compile(regularExpression.getText()));
                }
                if (parent != null) {
                    parent.refreshTree();
                }
            }
        });
        // Recompiling on every caret move keeps the filter in step with typing. Partial input such
        // as "(" makes Pattern.compile throw PatternSyntaxException inside this listener.
        regularExpression.addCaretListener(new CaretListener() {

            public void caretUpdate(CaretEvent e) {
                if (!setActivated) {
                    filter.setRegularExpression(Pattern.compile(regularExpression.getText()));
                }
                if (parent != null) {
                    parent.refreshTree();
                }
            }
        });
        ButtonGroup select = new ButtonGroup();
        compare = new JRadioButton("compare");
        // Switching to comparison clears the pattern and copies the current operator position and
        // value into the filter. A typed string is Comparable, so the cast holds for user input.
        compare.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                regularExpression.setVisible(regex.isSelected());
                compareDefPanel.setVisible(compare.isSelected());
                regularExpression.setEnabled(regex.isSelected());
                regularExpression.setEditable(regex.isSelected());
                attributeValue.setEditable(compare.isSelected());
                attributeValue.setEnabled(compare.isSelected());
                compareOption.setEnabled(compare.isSelected());
                // The pattern is cleared and the operator position copied even when setActivated
                // is true; only the value assignment honours the flag.
                filter.setRegularExpression(null);
                filter.setCompareOption(compareOption.getSelectedIndex());
                Comparable value = (Comparable) attributeValue.getSelectedItem();
                if (!setActivated) {
                    filter.setComparator(value);
                }
                if (parent != null) {
                    parent.refreshTree();
                }
            }
        });
        select.add(compare);
        regex = new JRadioButton("regex filter");
        select.add(regex);
        regex.addActionListener(new ActionListener() {

            // Switching to regex mode also clears any stored pattern. A new pattern arrives only
            // once the text field reports an edit or Enter.
            public void actionPerformed(ActionEvent e) {
                regularExpression.setVisible(regex.isSelected());
                compareDefPanel.setVisible(compare.isSelected());
                regularExpression.setEnabled(regex.isSelected());
                regularExpression.setEditable(regex.isSelected());
                attributeValue.setEditable(compare.isSelected());
                attributeValue.setEnabled(compare.isSelected());
                compareOption.setEnabled(compare.isSelected());
                filter.setRegularExpression(null);
                filter.setCompareOption(compareOption.getSelectedIndex());
                // With no value selected, this returns before refreshTree, so the parent tree is
                // not updated on this path.
                if (attributeValue.getSelectedItem() == null) {
                    return;
                }
                Comparable value = (Comparable) attributeValue.getSelectedItem();
                if (!setActivated) {
                    filter.setComparator(value);
                }
                if (parent != null) {
                    parent.refreshTree();
                }
            }
        });
        // Comparison is the initial mode. This programmatic selection runs no radio listener, and
        // refresh later matches the mode to the filter.
        compare.setSelected(true);

        // The two mode buttons sit side by side, and the button group keeps exactly one of them
        // selected.
        JPanel filterButtonPanel = new JPanel(new GridLayout(1, 2));
        filterButtonPanel.add(compare);
        compareDefPanel = new JPanel(new BorderLayout());
        compareDefPanel.add(compareOption, BorderLayout.WEST);
        compareDefPanel.add(attributeValue, BorderLayout.CENTER);

        filterButtonPanel.add(regex);
        JPanel filterDefPanel = new JPanel(new BorderLayout());
        filterDefPanel.add(filterButtonPanel, BorderLayout.NORTH);

        JPanel help = new JPanel(new BorderLayout());
        // The comparison row is stacked above the regex field. The radio listeners and refresh
        // keep only one of them visible.
        help.add(compareDefPanel, BorderLayout.NORTH);
        JPanel regexhelp = new JPanel(new BorderLayout());
        regexhelp.add(regularExpression, BorderLayout.NORTH);
        help.add(regexhelp, BorderLayout.CENTER);
        filterDefPanel.add(help, BorderLayout.CENTER);

        attributePanel.add(filterDefPanel, BorderLayout.CENTER);

    }

}
