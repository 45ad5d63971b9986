package uk.co.quadadex.swingaddons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.EnumSet;

import javax.swing.border.LineBorder;

/**
 * Extension of a {@link LineBorder LineBorder} to allow specified sides of
 * the border drawn with one method call
 * 
 * @see LineBorder
 */
public class SelectableLineBorder extends LineBorder {
	public enum Side {
		LEFT, RIGHT, TOP, BOTTOM;
	}

	private static final long serialVersionUID = -7735274085177253488L;
	private EnumSet<Side> sides;

	/**
	 * Draw a border on one side
	 * @param side
	 * @param color
	 * @see LineBorder#LineBorder(Color)
	 */
	public SelectableLineBorder(Side side, Color color) {
		this(side, color, 1);
	}

	/**
	 * Draw a border on one side
	 * @param side
	 * @param color
	 * @param thickness
	 * @see LineBorder#LineBorder(Color, int)
	 */
	public SelectableLineBorder(Side side, Color color, int thickness) {
		super(color, thickness);
		sides = EnumSet.of(side);
	}

	/**
	 * Draw a border on one or more sides
	 * @param side
	 * @param color
	 * @param thickness
	 * @see LineBorder#LineBorder(Color, int)
	 */
	public SelectableLineBorder(EnumSet<Side> side, Color color, int thickness) {
		super(color, thickness);
		// The given set is stored, not copied, so later changes to it change which sides are
		// painted.
		sides = side;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		// The caller's colour is restored afterwards so the Graphics is left as it was passed in.
		Color oldColor = g.getColor();
		g.setColor(lineColor);
		for (Side side : sides) {
			// Each side is drawn as thickness one-pixel lines stepping inward; thickness 3 on LEFT
			// draws at x, x+1 and x+2.
			for (int i = 0; i < thickness; i++) {
				switch (side) {
				case LEFT:
					g.drawLine(x + i, y, x + i, y + height);
					break;
				case RIGHT:
					// The rightmost pixel inside the area is x+width-1, hence the -1; thickness 2
					// draws x+width-1 and x+width-2.
					g.drawLine(x + width - i - 1, y, x + width - i - 1, y + height);
					break;
				case TOP:
					g.drawLine(x, y + i, x + width, y + i);
					break;
				case BOTTOM:
					g.drawLine(x, y + height - i - 1, x + width, y + height - i - 1);
					break;
				}
			}
		}
		g.setColor(oldColor);
	}

	@Override
	public Insets getBorderInsets(Component c) {
		// Space is reserved only on painted sides. Insets takes top, left, bottom, right in that
		// order.
		return new Insets(sides.contains(Side.TOP) ? thickness : 0,
				sides.contains(Side.LEFT) ? thickness : 0,
				sides.contains(Side.BOTTOM) ? thickness : 0,
				sides.contains(Side.RIGHT) ? thickness : 0);
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		// Fills and returns the supplied object instead of allocating a new one.
		insets.left = sides.contains(Side.LEFT) ? thickness : 0;
		insets.top = sides.contains(Side.TOP) ? thickness : 0;
		insets.right = sides.contains(Side.RIGHT) ? thickness : 0;
		insets.bottom = sides.contains(Side.BOTTOM) ? thickness : 0;
		return insets;
	}

}
