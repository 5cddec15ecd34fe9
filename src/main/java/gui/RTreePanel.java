package gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JPanel;

import spatialindex.rtree.RTree;

public class RTreePanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * tree object
	 */
	private RTree rTree;

	/**
	 * panel parameters
	 */
	static final int PANEL_WIDTH = 600;
	static final int PANEL_HEIGHT = 600;

	/**
	 * constructor
	 * 
	 * @param _rTree
	 *            Tree to display
	 */
	public RTreePanel(RTree _rTree) {
		rTree = _rTree;
	}

	/**
	 * paint method
	 * 
	 * @param g
	 *            Graphics
	 */
	@Override
	public void paint(Graphics g) {
		// Clears only the fixed 600 by 600 area, not the current bounds.
		g.clearRect(0, 0, PANEL_WIDTH, PANEL_HEIGHT);
		final Rectangle r = new Rectangle(getSize());
		// Shrinks the drawing area by 5 pixels on every side so the tree is not drawn against the
		// panel edge.
		r.width -= 10;
		r.height -= 10;
		r.x += 5;
		r.y += 5;
		rTree.drawSelf(g, r);
	}

	/**
	 * updates the panel with a new tree
	 * 
	 * @param _rTree
	 *            RTree to display
	 */
	public void setRTree(RTree _rTree) {
		// Replacing the tree triggers a repaint so the panel shows it at once.
		rTree = _rTree;
		repaint();
	}

	/**
	 * Preferred size of the panel
	 */
	@Override
	public Dimension getPreferredSize() {
		return new Dimension(RTreePanel.PANEL_WIDTH, RTreePanel.PANEL_HEIGHT);
	}

	/**
	 * Minimum size of the panel
	 */
	@Override
	public Dimension getMinimumSize() {
		return new Dimension(RTreePanel.PANEL_WIDTH, RTreePanel.PANEL_HEIGHT);
	}
}
