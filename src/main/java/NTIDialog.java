import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/*****************************************************************************
                               NTIDialog Class

The incredibly complicated and intelligent dialog class
*****************************************************************************/
public abstract class NTIDialog extends JDialog implements ActionListener, DocumentListener, SwingConstants
{	private Container	owner = null;
	boolean	frameSizeAdjusted = false;

	protected boolean	isNew;
	public Object			newObj = null;

	// in-process variables for keeping track of adding
	//  fields and panels
	public int			maxWidth	= 10;
	
	// Some Constants
	public final int		X_SPACING	= 10;// horizontal space btwn fields
	/**
	 * Static, so changing it through setYSpacing affects every dialog created afterwards, but
	 * Y_BORDER in a dialog already built keeps the value it read at construction.
	 */
	public static int		Y_SPACING	= 10;// vertical space btwn fields
	public static int		BTN_WIDTH	= 90;// width of the buttons
	public final int		X_BORDER	= 20;// left/right border indentation
	public final int		Y_BORDER	= 2*Y_SPACING;	// top/bottom border indentation
	public final int		SEP_HEIGHT	= 2;	// separator height
	public final int		LIST_HEIGHT			= 152; // height of a list
	
	/**
	 * Static setter: the new width applies to every NTIDialog laid out after the call, not just
	 * this one.
	 */
	public static void setButtonWidth(int width)
	{	BTN_WIDTH = width;
	}
	
	public static void setYSpacing(int spacing)
	{	Y_SPACING = spacing;
	}
	/**
	* Returns the ok button, so it can have setEnabled() called to make it unavailable
	* to the user.
	*/
	public JButton getOkButton()
	{	return okButton;
	}
	
	// Actual variables used. Adjustable.
	private int			xPos = X_BORDER;
	private int			yPos = Y_BORDER;
	private int			descWidth	= 100;// width of the field description
	private int			itemWidth	= 200;// width of the field
	private int			itemHeight	= 24;	// height of the tallest field/item
	private int			maxItemHeight = 0;
	
	public int getDescWidth()
	{	return descWidth;
	}
	public void setDescWidth(int descWidth)
	{	this.descWidth = descWidth;
	}
	public int getItemWidth()
	{	return itemWidth;
	}
	public void setItemWidth(int itemWidth)
	{	this.itemWidth = itemWidth;
	}
	public int getItemHeight()
	{	return itemHeight;
	}
	public void setItemHeight(int itemHeight)
	{	this.itemHeight = itemHeight;
	}
	public int getFieldWidth()
	{	return descWidth + X_SPACING + itemWidth;
	}
	/**
	 * When true, closing the window runs okAction instead of cancelAction.
	 */
	private boolean			useOne		= false;// true when only one button (not OK/Cancel)
	private boolean			useApply	= false;// true when apply button is wanted (not with okOne)
	// vector for storing separators, which get stretched after the final maxWidth has
	// been calculated
	private Vector<JLabel>			seps		= new Vector<JLabel>();
	// vector of the interactive fields (so they can be added as listeners at
	//  the end)
	private Vector<JComponent>		fields		= new Vector<JComponent>();
	// vector of buttons that is emptied out every time they are written to the screen
	private Vector<JButton>			buttons		= new Vector<JButton>();
	// panel binary tree node, for use in optimally placing panels onto the container
	private static class PanelNode
	{	JPanel		panel;
		/**
		 * true stacks the right child below the left one, false places it beside the left one.
		 */
		boolean		horiz;	// how the nodes are split (meaningful only when node contains no panel)
		int			width, height;
		int			x, y;
		PanelNode	left, right;
		PanelNode	parent;
		
		public PanelNode()
		{	parent = null;
		}
		public PanelNode(PanelNode _parent)
		{	parent = _parent;
		}
		
		// Split either right or below, as specified
		public PanelNode splitNode(boolean _horiz)
		{	left	= new PanelNode(this);
			right	= new PanelNode(this);
			horiz	= _horiz;
			// move existing panel down to left node
			if(panel != null)
			{	left.panel = panel;
				panel = null;
			}
			return left;
		}
		/**
		 * Returns the next leaf in left-to-right order after this node, or null once the whole
		 * tree has been walked. A leaf returns itself through next(node) because it has no
		 * children.
		 */
		public PanelNode next()
		{	if(parent == null)
				return null;
			return parent.next(this);
		}
		/**
		 * The node argument is the child just finished; null means descend into this subtree and
		 * return its first leaf.
		 */
		private PanelNode next(PanelNode node)
		{	if(left == null || right == null)
				return this;
			if(left == node)
				return right.next(null);
			if(right == node)
			{	if(parent == null)
					return null;
				return parent.next(this);
			}
			return left.next(null);
		}
		/**
		 * Spreads extra width over the subtree. Stacked branches each take all of it; side by
		 * side, 7 gives 3 to the left branch and 4 to the right, and the right branch with its
		 * children shifts by 3.
		 */
		public void addWidth(int wid)
		{	if(wid <= 0)
				return;
			width += wid;
			if(left == null || right == null)
				return;
			if(horiz)
			{	left.addWidth(wid);
				right.addWidth(wid);
				return;
			}
			// Integer halves: wid/2 plus (wid+1)/2 always adds back up to wid, so no pixel is lost
			// on odd values.
			left.addWidth(wid/2);	// push half the width towards leaf nodes
			right.addWidth((wid+1)/2);
			right.move(wid/2, 0);	// Right branch's x must be changed now to reflect
										// addition of the left branch's new width
		}
		public void addHeight(int wid)
		{	if(wid <= 0)
				return;
			height += wid;
			if(left == null || right == null)
				return;
			if(!horiz)
			{	left.addHeight(wid);
				right.addHeight(wid);
				return;
			}
			left.addHeight(wid/2);	// push half the height towards leaf nodes
			right.addHeight((wid+1)/2);
			right.move(0, wid/2);	// Right branch's y must be changed now to reflect
										// addition of the left branch's new height
		}
		// Moves this node and all below it
		private void move(int dx, int dy)
		{	x += dx;
			y += dy;
			if(left != null)
				left.move(dx, dy);
			if(right != null)
				right.move(dx, dy);
		}
	}
		
	private PanelNode	rootNode;
	private PanelNode	pNode;

	protected JMenuBar	menuBar = null;
	private JMenu		menu	= null;

	// button group used for radio buttons
	private ButtonGroup rbg	= null;

	// all applicable buttons
	protected JButton	okButton		= new JButton("OK");
	protected JButton	cancelButton	= new JButton("Cancel");
	protected JButton	applyButton		= new JButton("Apply");

	// abstract OK button action method
	public abstract boolean okAction();
	// abstract other action method
	public abstract void otherAction(JComponent field);

	// CONSTRUCTORS
	public NTIDialog()
	{		this((Frame) null, null);
	}
	public NTIDialog(Dialog owner)
	{	this(owner, null);
	}
	public NTIDialog(Dialog owner, Object coor)
	{	super(owner);
		this.owner = owner;
		init(coor);
	}

	public NTIDialog(Frame owner)
	{		this(owner, null);
	}
	
	public NTIDialog(Frame owner, Object coor)
	{		super(owner);
		this.owner = owner;
		init(coor);
	}
		
	/**
	 * A null coor marks the dialog as NEW. Otherwise it is EDIT, and coor is stored in newObj so
	 * showAndDispose returns it unless Cancel clears it.
	 */
	private void init(Object coor)
	{
		if(coor == null)	// no coordinate passed, so NEW
		{			isNew = true;
		}
		else	// EDIT
		{			isNew = false;
			newObj = coor;
		}				
		// Null layout: every component is placed by absolute setBounds from xPos/yPos, so these
		// counters must stay in step with what has been added.
		getContentPane().setLayout(null);
		
		// Closing is handled by the listener below so unsaved changes can be confirmed first.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setResizable(false);
		setModal(true);
		
		addWindowListener(new WindowAdapter()
		{	public void windowClosing(WindowEvent e)
			{						
				// isChanged is true only when an Apply button is in use and enabled, so without
				// Apply no confirmation is shown.
				if(isChanged())
				{
					int del = JOptionPane.showConfirmDialog(
									NTIDialog.this,
									"Close without saving changes?",
									"Close Confirmation",
									JOptionPane.OK_CANCEL_OPTION,
									JOptionPane.QUESTION_MESSAGE);
					// Only an explicit Cancel aborts the close; OK or dismissing the prompt
					// (CLOSED_OPTION) both go on to close.
					if(del == JOptionPane.CANCEL_OPTION)	// don't close!
						return;
				}
				
				if(useOne)
				{// If only one button, equivalent to ok button even if close hit
					okAction();
					setVisible(false);
				}
				else
				{
					cancelAction();
				}
			}
		});
	}

	// LOTS OF ADD FUNCTIONS!
	// add given menu to the menubar
	public JMenu addMenu(String label, char mnemonic)
	{	if(menuBar == null)
			menuBar = new JMenuBar();

		menu = new JMenu(label);

		if(mnemonic != 0)
			menu.setMnemonic(mnemonic);

		menuBar.add(menu);

		return menu;
	}

	// add given item to the current(last added) menu
	public JMenuItem addMenuItem(String label, char mnemonic)
	{	if(menu == null)	// if there is no menu yet, add a default menu
			addMenu(label, (char) 0);

		JMenuItem item = new JMenuItem(label);
		if(mnemonic != 0)
			item.setMnemonic(mnemonic);
		item.addActionListener(this);	// any menu can have a command
		menu.add(item);
		return item;
	}

	/**
	 * Fields go into the current panel when one is open, otherwise straight into the content pane.
	 */
	private void add(JComponent comp)
	{	if(pNode == null || pNode.panel == null)
		{
			getContentPane().add(comp);
		}
		else
		{			pNode.panel.add(comp);
		}
	}

	// add a field with default row height
	public void addField(String name, JComponent field)
	{	addField(name, field, 0, 0);
	}

	public void addField(String name, JComponent field, int width)
	{	addField(name, field, width, 0);
	}
	
	// add a field, but don't put it at the left border or w/ y-spacing
	public void addFieldPlus(String name, JComponent field)
	{	addFieldPlus(name, field, 0, 0);
	}

	public void addFieldPlus(String name, JComponent field, int width)
	{	addFieldPlus(name, field, width, 0);
	}

	/**
	* The all important add-new-field-to-dialog function.
	* Add a JLabel containing the name first followed by the actual field.
	* This component will be added to the global list of interactive fields for later
	*  assignment of action listeners.
	*/
	public void addField(String name, JComponent field, int width, int height)
	{	addFieldPlus(name, field, width, height);
		
		// Compare width of this line with maxWidth so far
		int line_width = xPos - X_BORDER - X_SPACING;
		if(line_width > maxWidth)
			maxWidth = line_width;	
				
		// OK, that's fine. Wrap to next line now.
		yPos += maxItemHeight + Y_SPACING;
		maxItemHeight = 0;
		xPos = X_BORDER;
	}

	/**
	* Does the work for addField() above
	* Note: name and field arguments can be null.
	* A null field can be used to represent a blank
	* (there must be one for spacing).
	*/
	public void addFieldPlus(String name, JComponent field, int width, int height)
	{
		// A split node has no panel yet, so the first field after splitPanel creates one.
		if(pNode != null && pNode.panel == null)
			initPanel();
		
		// A null name takes up no label column; an empty name leaves a blank label column so the
		// field still lines up.
		if(name != null)
		{
			if(!name.equals(""))
			{
				JLabel label = new JLabel(name+":");
							
				add(label);
				label.setBounds(xPos, yPos, descWidth, itemHeight);
				label.setFocusable(false);
				// If the name is bigger than the current item height
				if(itemHeight > maxItemHeight)
					maxItemHeight = itemHeight;
			}
			xPos += descWidth + X_SPACING;
		}
		if(field == null)	// null field line
			return;
		add(field);
		fields.add(field);
		// check if a suggested width or height was passed to fill in here
		int x_size = itemWidth;
		if(width > 0)
			x_size = width;
		else if(field instanceof JButton)
			x_size = BTN_WIDTH;
		else if(field instanceof JLabel)
			x_size = descWidth;
			
		int y_size = itemHeight;
		if(height > 0)
			y_size = height;
		if(y_size > maxItemHeight)
			maxItemHeight = y_size;

		field.setBounds(xPos, yPos, x_size, y_size);

		xPos += x_size + X_SPACING;

		if(field instanceof JLabel)
			field.setFocusable(false);
		else if(field instanceof JRadioButton)
		{			if(rbg == null)
				newRadioGroup();
			rbg.add((JRadioButton) field);
		}
	}
	
	/**
	* Add new panel to the dialog, creating a bordered panel for
	* fields added after it, until one of the next* functions stops it
	*/
	public void initPanel()
	{	initPanel(null);
	}

	/**
	* Initialize the root panel node if it does not yet exist
	*/
	private void initRootPanel()
	{	if(rootNode == null)
			rootNode = new PanelNode();
		if(pNode == null)
			pNode = rootNode;
		// Resetting rbg here stops radio buttons in different panels from sharing one group.
		rbg = null; // close any radio button groups that might be in progress
	}
	
	public void initPanel(String title)
	{
		initRootPanel();
		
		// if there are two _equivalent_ initPanels in a row, simply reinitialize the current
		// panel. If a separator was inserted, it will have appeared in the first panel
		if(pNode.panel != null)
		{
			if(title != null)
			{	pNode.panel.setBorder(new TitledBorder(title));
				// add a little space for the titled panel
				yPos += 10;
			}
			return;
		}
	
		pNode.panel = new JPanel();
		if(title == null)
		{	pNode.panel.setBorder(new EtchedBorder());
		}
		else
		{	pNode.panel.setBorder(new TitledBorder(title));
			// add a little space for the titled panel
			yPos += 10;
		}
		pNode.panel.setLayout(null);
		pNode.panel.setFocusable(false);
	}
	
	/**
	* Basically does what nextPanel() does, but splits the panel either below
	* the currently viewed sibling nodes (mode = 0), or beside (mode=1). This allows
	* for potentially more compact layouts of panels.
	*/
	public void splitPanel(int mode)
	{	initRootPanel();
		// The current node becomes an inner node; its panel, if any, moves to the left child, and
		// layout continues in that left child.
		pNode = pNode.splitNode(mode == 0);
	}
	
	/**
	* This adds a new panel before finishing up processing
	* the current panel. If there are buttons in the current
	* panel, they will be placed before it ends. The panel size
	* is also changed.
	*/
	public void nextPanel()
	{	if(pNode == null)
			return;
		if(buttons.size() > 0)
		{	addSeparator();
			addButtonRow();
		}
		stretchSeps();
		// Records this panel's size, buttons included, from the current layout counters before
		// they are reset for the next panel.
		pNode.width = maxWidth + 2*X_BORDER;
		pNode.height = yPos + Y_SPACING;
		maxWidth = 10;
		xPos = X_BORDER;
		yPos = Y_BORDER;

		// Moves to the next leaf; null ends panel mode, which is what stops the loop in
		// addFinishingTouches.
		pNode = pNode.next();
	}
	
	public void addText(String text)
	{	addText(text, getFieldWidth());
	}
	
	public void addText(String text, int width)
	{
		addText(text, width, itemHeight);
	}
			
	public void addText(String text, int width, int height)
	{	JTextArea ta = new JTextArea(text);
		ta.setEditable(false);
		ta.setWrapStyleWord(true);
		ta.setLineWrap(true);
		ta.setOpaque(false);
		ta.setFont(getFont());
		addField(null, ta, width, height);
	}
	
	// start a new radio button group/object
	public void newRadioGroup()
	{		
		rbg = new ButtonGroup();
	}

	public void addYSpacing()
	{	addYSpacing(Y_SPACING);
	}
	public void addYSpacing(int yIncrement)
	{
		yPos += yIncrement;
	}
	
	public void addXSpacing()
	{	addXSpacing(X_SPACING);
	}
	public void addXSpacing(int xIncrement)
	{
		xPos += xIncrement;
	}
	
	public void resetX()
	{	xPos = X_BORDER;
	}
	
	public void addSeparator()
	{	JLabel sep = new JLabel();
		sep.setBorder(new EtchedBorder());
		add(sep);
		sep.setBounds(X_BORDER, yPos, maxWidth, SEP_HEIGHT);
		sep.setFocusable(false);
		yPos += SEP_HEIGHT + Y_SPACING;
		seps.add(sep);
	}
	
	public void addButton(JButton button, String tip)
	{	if(tip != null)
			button.setToolTipText(tip);
		buttons.add(button);
		button.setFont(new Font("Dialog", Font.PLAIN, 11));
	}
	
	public void addButtonRow()
	{	addButtonRow(0);
	}
	public void addButtonRow(int cent)
	{	if(buttons.size() <= 0)
			return;

		// For example, 3 buttons of 90 with spacing 10 give 3*100-10 = 290.
		int wid = buttons.size()*(BTN_WIDTH + X_SPACING) - X_SPACING;
			
		if(wid > maxWidth)
			maxWidth = wid;
		
		// cent at or below zero centers the row over maxWidth; a positive cent smaller than the
		// row is raised to the row width.
		if(cent < wid)
		{	if(cent <= 0)
				cent = maxWidth;
			else
				cent = wid;
		}
		
		// calculate centered position
		xPos = cent/2 + X_BORDER - wid/2;
		for(int i = 0; i < buttons.size(); i++)
		{	JButton b = buttons.elementAt(i);
			add(b);
			b.setBounds(xPos, yPos, BTN_WIDTH, itemHeight);
			b.addActionListener(this);
			xPos += BTN_WIDTH + X_SPACING;
		}
		yPos += itemHeight + Y_SPACING;
		xPos = X_BORDER;
		// Buttons are placed only once; the vector is cleared for the next row.
		buttons.clear();
	}
	
	public void useOneButton(String text)
	{	okButton.setText(text);
		useOneButton();
	}
	
	public void useOneButton()
	{	useOne = true;
	}
	
	public void useApplyButton()
	{	useApply = true;
	}
	
	/**
	 * Separators are added at the maxWidth known at that moment and are widened here once the
	 * final panel or dialog width is known.
	 */
	private void stretchSeps()
	{	Rectangle bounds;
		JLabel sep;
		int i;
		for(i = 0; i < seps.size(); i++)
		{	sep = seps.elementAt(i);
			bounds = sep.getBounds();
			// update width only if necessary
			if(bounds.width != maxWidth)
			{	bounds.setSize(maxWidth, bounds.height);
				sep.setBounds(bounds);
			}
		}
		seps.clear();
	}
	
	private void addPanel(PanelNode node)
	{	if(node == null)
			return;
		if(node.left != null)
			addPanel(node.left);
		if(node.right != null)
			addPanel(node.right);
		if(node.panel != null)
		{	node.panel.setBounds(node.x, node.y, node.width, node.height);
			getContentPane().add(node.panel);
		}
	}
	
	/**
	* Pre-traversal routine to adjust the size of the panels out
	* bottom-up. This is necessary because sub panels will not know
	* their full sizes when the parent packing is optimized
	*/
	private void adjustPanel(PanelNode node)
	{
		if(node == null)
			return;
			
		// must know the coordinates of the parent
		if(node.parent == null)
		{	node.x = X_BORDER;
			node.y = Y_BORDER;	// get out of title label validation space!
		}
		else
		{
			node.x = node.parent.x;
			node.y = node.parent.y;
			if(node == node.parent.right)
			{	if(node.parent.horiz)
					node.y += node.parent.left.height + Y_SPACING;
				else
					node.x += node.parent.left.width + X_SPACING;
			}
		}
	
		if(node.panel != null)
			return;
		
		// if previous code is correct, then left and right nodes should be defined
		if(node.left == null || node.right == null)
		{	node.width = 0;
			node.height = 0;
			return; // probably shouldn't happen...
		}
		adjustPanel(node.left);
		adjustPanel(node.right);
		
		// Adjust panels based on node [left] sizes and whether this node is
		//   a top-bottom division
		// otherwise, horizontally split nodes
		if(node.horiz)
		{	node.height = node.left.height + node.right.height + Y_SPACING;
			// equalize node widths
			if(node.left.width > node.right.width)
				node.right.addWidth(node.left.width - node.right.width);
			else if(node.left.width < node.right.width)
				node.left.addWidth(node.right.width - node.left.width);
			node.width = node.left.width;
		}
		else
		{	node.width = node.left.width + node.right.width + X_SPACING;
			// equalize node heights
			if(node.left.height > node.right.height)
				node.right.addHeight(node.left.height - node.right.height);
			else if(node.left.height < node.right.height)
				node.left.addHeight(node.right.height - node.left.height);
			node.height = node.left.height;
		}
		
	}
	
	public void addFinishingTouches()
	{	// If there is still a panel in progress, end it
		// nextPanel closes panels until next() returns null.
		while(pNode != null)
			nextPanel();
		if(rootNode != null)
		{	adjustPanel(rootNode);
			addPanel(rootNode);
			// get new maxWidth and yPos values
			maxWidth = rootNode.width;
			// Layout resumes below the whole panel tree.
			yPos = rootNode.height + Y_BORDER + Y_SPACING;
		}
		else
			addSeparator();
		
		// Add the ok/cancel buttons
		int btnWidth;
		// The row width is n*BTN_WIDTH + (n-1)*X_SPACING, for example 190 for OK and Cancel at the
		// default sizes.
		if(useOne)
			btnWidth = 1*(BTN_WIDTH + X_SPACING) - X_SPACING;
		else if(useApply)
			btnWidth = 3*(BTN_WIDTH + X_SPACING) - X_SPACING;
		else	// ok AND cancel
			btnWidth = 2*(BTN_WIDTH + X_SPACING) - X_SPACING;
		if(btnWidth > maxWidth)
			maxWidth = btnWidth;
			
		// Add buttons from the button vector, then a separator after
		if(buttons.size() > 0)
		{
			addButtonRow();
			addSeparator();
		}
		
		// center buttons while actually adding them		
		// make okButton default button for pressing return (if its enabled)
		okButton.addActionListener(this);
		getContentPane().add(okButton);
		getRootPane().setDefaultButton(okButton);

		// center based on button size...
		xPos = (maxWidth - btnWidth)/2 + X_BORDER;
		okButton.setBounds(xPos, yPos, BTN_WIDTH, itemHeight);

		if(!useOne)
		{
			cancelButton.addActionListener(this);
			getContentPane().add(cancelButton);

			xPos += X_SPACING + BTN_WIDTH;
			cancelButton.setBounds(xPos, yPos, BTN_WIDTH, itemHeight);
			if(useApply)
			{
				applyButton.addActionListener(this);
				getContentPane().add(applyButton);
			
				xPos += X_SPACING + BTN_WIDTH;
				applyButton.setBounds(xPos, yPos, BTN_WIDTH, itemHeight);
				// Apply starts disabled until a field changes.
				setChanged(false);
			}
		}
		yPos += itemHeight;

		int i;
		// Listeners are attached only now, so changes made while the dialog is being filled in do
		// not mark it as changed.
		for(i = 0; i < fields.size(); i++)
		{	JComponent obj = fields.elementAt(i);
			if(obj instanceof JComboBox)
			{	((JComboBox) obj).addActionListener(this);
				if(useApply)
				{	Component editor = ((JComboBox) obj).getEditor().getEditorComponent();
					if(editor instanceof JTextField)
						((JTextField) editor).getDocument().addDocumentListener(this);
				}
			}
			else if(obj instanceof JTextField)
			{	((JTextField) obj).addActionListener(this);
				if(useApply)
					((JTextField) obj).getDocument().addDocumentListener(this);
			}
			else if(obj instanceof AbstractButton)
			{	AbstractButton b = (AbstractButton) obj;
				b.addActionListener(this);
				if(b instanceof JButton)
					b.setFont(new Font("Dialog", Font.PLAIN, 11));
							
			}
		}
		stretchSeps();
		
		if(menuBar != null)
		{	setJMenuBar(menuBar);
			// adjust for the menubar while we are at it
			yPos += 16;
		}
		
		// The size here excludes window insets; addNotify adds them when the native peer is
		// created.
		setSize(maxWidth + 2*X_BORDER, yPos + Y_BORDER);
	}
	
	public void setVisible(boolean _visible)
	{	if (_visible)
		{
			// Center the dialog over the application.
			Dimension dlgSize = getSize();
			Point frmPos = new Point(0, 0);
			Dimension frmSize = Toolkit.getDefaultToolkit().getScreenSize();
			if(owner != null)
			{	frmPos = owner.getLocation();
				frmSize = owner.getSize();
			}
			// Centers over the owner, or over the screen when there is no owner; the result can be
			// negative if the dialog is larger.
			setLocation((frmSize.width - dlgSize.width) / 2 + frmPos.x,
				(frmSize.height - dlgSize.height) / 2 + frmPos.y);
		}
		
		super.setVisible(_visible);
	}
	
	/**
	* This function displays the dialog and waits until it hides itself before
	* it disposes itself. This prevents old dialogs from clogging up the
	* ram.
	*
	* The newObj should be returned if a new object, or null if nothing is changed
	*/
	public Object showAndDispose()
	{	// show the dialog (wait for whatever it does)
		// Blocks here because the dialog is modal.
		setVisible(true);
		
		// dispose the dialog
		dispose();
		return newObj;
	}
	
	public void addNotify()
	{	// Record the size of the window prior to calling parents addNotify.
		Dimension d = getSize();

		// getSize is read before the peer exists so the insets are added to the layout size only
		// once.
		super.addNotify();

		if(frameSizeAdjusted)
			return;
		// Guards against inflating the size again when addNotify is called a second time.
		frameSizeAdjusted = true;

		// Adjust size of frame according to the insets of other platforms
		Insets insets = getInsets();
		setSize(insets.left + insets.right + d.width, insets.top + insets.bottom + d.height);
	}

	// Public listener for action events listens to buttons
	public void actionPerformed(ActionEvent e)
	{		
		Object obj = e.getSource();
		if(obj == okButton || obj == applyButton)
		{
			if(okAction())	// data valid and saved
			{	
				// Only a successful okAction clears the change flag; OK also closes, while Apply
				// keeps the dialog open.
				setChanged(false);
		
				if(obj == okButton)
					setVisible(false);
			}
		}
		else if(obj == cancelButton)
		{
			cancelAction();
		}
		else if(obj instanceof JComponent)
		{	if(!(obj instanceof JButton))
				changedUpdate(null);
			otherAction((JComponent) obj);
		}
	}
	
	public void cancelAction()
	{	newObj = null;
		setVisible(false);
	}
	
	// these turn on or off the apply button and returns whether it is on or off respectively
	public void setChanged(boolean yes)
	{	if(useApply)
			applyButton.setEnabled(yes);
	}
	
	public boolean isChanged()
	{	return (useApply && applyButton.isEnabled());
	}
	
	public void changedUpdate(DocumentEvent e)
	{	setChanged(true);
	}
	
	public void insertUpdate(DocumentEvent e)
	{	changedUpdate(e);
	}
	
	public void removeUpdate(DocumentEvent e)
	{	changedUpdate(e);
	}

}
