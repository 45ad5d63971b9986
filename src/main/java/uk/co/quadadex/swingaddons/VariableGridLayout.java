package uk.co.quadadex.swingaddons;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.io.Serializable;

/**
 * <p>A GridLayout with variable component sizes. Unlike {@link java.awt.GridLayout GridLayout}, 
 * this Layout sizes each column and row from the preferred sizes of its components
 * instead of giving every cell the same size.</p>
 * 
 * @see java.awt.GridLayout
 */
public class VariableGridLayout implements LayoutManager, Serializable {
	private static final long serialVersionUID = -7804673224730901L;
	/**
	 * The setters check only that rows and cols are not both zero; gaps accept any int.
	 */
	int hgap;
	int vgap;
	int rows;
	int cols;

	/**
	 * Creates a grid layout manager with a single row, so that any
	 * number of columns can be used to fill in the row.
	 */
	public VariableGridLayout() {
		this(1,0,0,0);
	}

	/**
	 * Creates a grid layout manager with the specified number of rows
	 * and columns.
	 * One, but not both, of <code>rows</code> and <code>cols</code> can
	 * be zero, which means that any number of objects can be placed in
	 * a row or column.
	 * @param rows						number of rows in the grid
	 * @param cols						number of columns in the grid
	 * @throws IllegalArgumentException	if <code>rows</code> and <code>cols</code> are both 0
	 */
	public VariableGridLayout(int rows, int cols) {
		this(rows, cols, 0, 0);
	}
	/**
	 * Creates a grid layout manager with the specified number of rows
	 * and columns.
	 * One, but not both, of <code>rows</code> and <code>cols</code> can
	 * be zero, which means that any number of objects can be placed in
	 * a row or column.
	 * @param r							number of rows in the grid
	 * @param c							number of columns in the grid
	 * @param hgp						horizontal gap between columns
	 * @param vgp						vertical gap between rows
	 * @throws IllegalArgumentException	if <code>r</code> and <code>c</code> are both 0
	 */
	public VariableGridLayout(int r, int c, int hgp, int vgp) {
		// With both zero, neither grid dimension could be derived, and the size calculations
		// divide by cols when rows is not positive.
		if ((r == 0) && (c == 0)) {
			throw new IllegalArgumentException("rows and cols cannot both be zero");
		}
		rows = r;
		cols = c;
		hgap = hgp;
		vgap = vgp;
	}

	/**
	 * gets the number of rows in this layout
	 * @return the number of rows
	 */
	public int getRows() {
		return rows;
	}

	/**
	 * Sets the number of rows in this layout 
	 * @param r
	 * @throws IllegalArgumentException if <code>r</code> and <code>cols</code> are both 0
	 */
	public void setRows(int r) {
		if ((r == 0) && (cols == 0)) {
			throw new IllegalArgumentException("rows and cols cannot both be zero");
		}
		rows = r;
	}

	/**
	 * gets the number of columns in this layout
	 * @return the number of columns
	 */
	public int getColumns() {
		return cols;
	}

	/**
	 * Sets the number of columns in this layout 
	 * @param c
	 * @throws IllegalArgumentException if <code>c</code> and <code>rows</code> are both 0
	 */
	public void setColumns(int c) {
		if ((c == 0) && (rows == 0)) {
			throw new IllegalArgumentException("rows and cols cannot both be zero");
		}
		cols = c;
	}

	/**
	 * Gets the horizontal gap between components.
	 * @return the horizontal gap between components
	 */
	public int getHgap() {
		return hgap;
	}

	/**
	 * Sets the horizontal gap between components.
	 * @param hgp the horizontal gap between components
	 */
	public void setHgap(int hgp) {
		hgap = hgp;
	}

	/**
	 * return the vertical gap between components
	 * @return the vertical gap between components
	 */
	public int getVgap() {
		return vgap;
	}

	/**
	 * Sets the vertical gap between components.
	 * @param vgp - the vertical gap between components
	 */
	public void setVgap(int vgp) {
		vgap = vgp;
	}

	/**
	 * No per-component state is kept; every size and layout call reads the container's children
	 * afresh.
	 */
	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
	}

	/**
	 * 
	 * Determines the preferred size of the container argument using 
	 * this grid layout.
	 */
	public Dimension preferredLayoutSize(Container parent) {
		// The tree lock keeps the component count and list consistent while sizes are computed.
		synchronized (parent.getTreeLock()) {

			Insets insets = parent.getInsets();
			int ncomponents = parent.getComponentCount();
			int nrows = rows;
			int ncols = cols;

			// A positive rows value wins and cols is ignored. With rows=2 and 5 components, ncols
			// = (5+1)/2 = 3. With rows=0, cols=3 and 7 components, nrows = 3.
			if (nrows > 0) {
				ncols = (ncomponents + nrows - 1) / nrows;
			} else {
				nrows = (ncomponents + ncols - 1) / ncols;
			}

			int[] colWidths = new int[ncols];
			int[] rowHeights = new int[nrows];

			Component[] comps = parent.getComponents();
			for (int i = 0; i < nrows; i++) {
				for (int j = 0; j < ncols; j++) {
					// Cells fill row by row. The break ends only the current row, and every later
					// row's indices are higher still.
					int idx = j + i * ncols;
					if (idx >= comps.length)
						break;
					Component comp = comps[idx];
					Dimension d = comp.getPreferredSize();
					// A column is as wide as its widest component, and a row as tall as its
					// tallest.
					if (colWidths[j] < d.width) {
						colWidths[j] = d.width;
					}
					if (rowHeights[i] < d.height) {
						rowHeights[i] = d.height;
					}
				}
			}

			int w = 0;
			for (int i = 0; i < ncols; i++) {
				w += colWidths[i];
			}

			int h = 0;
			for (int i= 0; i < nrows; i++) {
				h += rowHeights[i];
			}

			// Gaps lie only between cells, so there are ncols-1 of them. Widths 40 and 60 with
			// hgap 5 and zero insets give 105.
			return new Dimension(insets.left + insets.right + w + (ncols - 1) * hgap, 
					insets.top + insets.bottom + h + (nrows - 1) * vgap);
		}
	}

	/**
	 * 
	 * Determines the minimum size of the container argument using 
	 * this grid layout.
	 */
	public Dimension minimumLayoutSize(Container parent) {
		// Same calculation as preferredLayoutSize, but using each component's minimum size.
		synchronized (parent.getTreeLock()) {

			Insets insets = parent.getInsets();
			int ncomponents = parent.getComponentCount();
			int nrows = rows;
			int ncols = cols;

			if (nrows > 0) {
				ncols = (ncomponents + nrows - 1) / nrows;
			} else {
				nrows = (ncomponents + ncols - 1) / ncols;
			}

			int[] colWidths = new int[ncols];
			int[] rowHeights = new int[nrows];

			Component[] comps = parent.getComponents();
			for (int i = 0; i < nrows; i++) {
				for (int j = 0; j < ncols; j++) {
					int idx = j + i * ncols;
					if (idx >= comps.length)
						break;
					Component comp = comps[idx];
					Dimension d = comp.getMinimumSize();
					if (colWidths[j] < d.width) {
						colWidths[j] = d.width;
					}
					if (rowHeights[i] < d.height) {
						rowHeights[i] = d.height;
					}
				}
			}

			int w = 0;
			for (int i = 0; i < ncols; i++) {
				w += colWidths[i];
			}

			int h = 0;
			for (int i= 0; i < nrows; i++) {
				h += rowHeights[i];
			}

			return new Dimension(insets.left + insets.right + w + (ncols - 1) * hgap, 
					insets.top + insets.bottom + h + (nrows - 1) * vgap);
		}
	}

	/**
	 * Lays out the specified container using this layout.
	 * <p>
	 * Each column and row is given its largest preferred component size,
	 * scaled so that all columns and rows together fill the container's
	 * free space. The container's free space equals the container's
	 * size minus any insets and any specified horizontal or vertical
	 * gap.
	 *
	 * @param      parent   the container in which to do the layout.
	 * @see java.awt.Container
	 * @see java.awt.Container#doLayout
	 */
	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {

			Insets insets = parent.getInsets();
			int ncomponents = parent.getComponentCount();
			int nrows = rows;
			int ncols = cols;
			boolean ltr = parent.getComponentOrientation().isLeftToRight();

			// With no components there is nothing to place, and the preferred totals below would
			// be zero as divisors.
			if (ncomponents == 0) {
				return;
			}
			if (nrows > 0) {
				ncols = (ncomponents + nrows - 1) / nrows;
			} else {
				nrows = (ncomponents + ncols - 1) / ncols;
			}

			// available width and height
			int w = (parent.getWidth() - (insets.left + insets.right)) - (ncols - 1) * hgap;
			int h = (parent.getHeight() - (insets.top + insets.bottom)) - (nrows - 1) * vgap;

			// get the ideal widths and heights
			int[] colWidths = new int[ncols];
			int[] rowHeights = new int[nrows];

			Component[] comps = parent.getComponents();

			for (int i = 0; i < nrows; i++) {
				for (int j = 0; j < ncols; j++) {
					int idx = j + i * ncols;
					if (idx >= comps.length)
						break;
					Component comp = comps[idx];
					Dimension d = comp.getPreferredSize();
					if (colWidths[j] < d.width) {
						colWidths[j] = d.width;
					}
					if (rowHeights[i] < d.height) {
						rowHeights[i] = d.height;
					}
				}
			}

			// get the total ideal widths and heights 
			int prefW = 0;
			for (int i = 0; i < ncols; i++) {
				prefW += colWidths[i];
			}
			int prefH = 0;
			for (int i= 0; i < nrows; i++) {
				prefH += rowHeights[i];
			}

			// the ratio to apply to the ideal sizes
			double ratioW = w / (double)prefW;
			double ratioH = h / (double)prefH;
			if (ltr) {
				// The outer loop walks columns and the inner loop walks rows, but the index is
				// still row-major (r*ncols+c), matching how sizes were gathered.
				for (int c = 0, x = insets.left; c < ncols; c++) {
					for (int r = 0, y = insets.top; r < nrows; r++) {
						int i = r * ncols + c;
						if (i < ncomponents) {
							Component comp = parent.getComponent(i);
							w = (int) (colWidths[c] * ratioW);
							h = (int) (rowHeights[r] * ratioH);
							comp.setBounds(x, y, w, h);
						}
						// Each row advances y by its scaled height plus vgap.
						y += h + vgap;
					}
					// x advances by the width last computed in this column plus hgap.
					x += w + hgap;
				}
			} else {
				for (int c = 0, x = parent.getWidth() - insets.right; c < ncols; c++) {
					for (int r = 0, y = insets.top; r < nrows; r++) {
						int i = r * ncols + c;
						if (i < ncomponents) {
							Component comp = parent.getComponent(i);
							w = (int) (colWidths[c] * ratioW);
							h = (int) (rowHeights[r] * ratioH);
							comp.setBounds(x - w, y, w, h);
						}
						y += h + vgap;
					}
					// Right-to-left places columns moving leftward by each column's scaled width
					// plus hgap.
					x -= w + hgap;
				}
			}
		}
	}

	/**
	 * Returns the string representation of this grid layout's values.
	 * @return  a string representation of this grid layout.
	 */
	public String toString() {
		return getClass().getName() + "[hgap=" + hgap + ",vgap=" + vgap +
				",rows=" + rows + ",cols=" + cols + "]";
	}
}
