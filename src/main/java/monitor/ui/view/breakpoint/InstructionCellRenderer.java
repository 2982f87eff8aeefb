package monitor.ui.view.breakpoint;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import monitor.Globals;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.ui.instruction.BasicLineRendererContext;
import monitor.architecture.generic.ui.instruction.CharacterCountRenderingContext;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;
import monitor.architecture.generic.ui.instruction.LineRenderer;

/**
 * Cell renderer for instruction table cells.
 *
 */
public class InstructionCellRenderer extends JComponent implements TableCellRenderer {
	/* View-dependent information used when rendering instructions. */
	protected Instruction instruction;
	protected JTable table;
	protected boolean isSelected;
	
	public InstructionCellRenderer() {
		setBorder(null);
	}
	
	/**
	 * Measures the instruction first with a counting context, then sizes the component to fit.
	 * Width is the character count times the width of a space; e.g. 20 characters at 7 px gives
	 * 140 px.
	 */
	public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, final int row, int column ) {
		setFont(table.getFont());
		this.table = table;
		this.isSelected = isSelected;
		
		instruction = (Instruction)value;
		
		// Find what cell size we should be.
		CharCountRenderingContext context = new CharCountRenderingContext(getFont());
		// Line renderer 2 must be the one paint uses, or the measured size will not match what is
		// drawn.
		LineRenderer lineRenderer = Globals.gArch.getUserInterface().getInstructionDisplayManager().getLineRenderer(InstructionDisplayManager.LINE_TYPE_INSTRUCTION);
		lineRenderer.render(context, instruction);
		
		int maxChars = context.getPosition();
		Dimension preferredSize = new Dimension(maxChars*context.charWidth, context.charHeight);
		
		// Then set the preferred and actual sizes of this component.
		setPreferredSize(preferredSize);
		setSize(preferredSize);
		
		return this;
	}

	public void paint(Graphics g) {
		RenderingContext rendCon = new RenderingContext(this, g);
		LineRenderer lineRenderer = Globals.gArch.getUserInterface().getInstructionDisplayManager().getLineRenderer(InstructionDisplayManager.LINE_TYPE_INSTRUCTION);
		
		// Paint background first. Automatically set by getTableCellRendererComponent.
		Rectangle bounds = g.getClipBounds();
		// Fills only the clip area with the row's background, because the component does not paint
		// its own background.
		g.setColor(isSelected ? table.getSelectionBackground() : table.getBackground());
		g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);

		// Set selection color if necessary.
		if(isSelected) {
			// Set before rendering; RenderingContext.setColor then ignores the renderer's colors,
			// so selected text keeps this color.
			g.setColor(table.getSelectionForeground());
		}
		
		if(instruction != null) {
			lineRenderer.render(rendCon, instruction);
		}
	}
	
	protected class CharCountRenderingContext extends CharacterCountRenderingContext {
		public final int charWidth, charAscent, charHeight;
		public CharCountRenderingContext(Font font) {
			FontMetrics metrics = InstructionCellRenderer.this.getFontMetrics(font);
			charWidth = metrics.charWidth(' ');
			charAscent = metrics.getMaxAscent();
			charHeight = metrics.getHeight();
		}
		
		/**
		 * This is a no-op, so skipped characters do not add to the measured width.
		 */
		@Override
		public void skipCharacters(int chars) { }
	}
	
	/**
	 * Rendering context used to actually paint the instruction
	 * onto the cell.
	 *
	 */
	protected class RenderingContext extends BasicLineRendererContext {
		public RenderingContext(InstructionCellRenderer canvas, Graphics g) {
			super(canvas, g);
		}
		
		/**
		 * Don't skip over any characters.
		 */
		public void skipCharacters(int chars) { }
		
		/**
		 * Set color should target this component.
		 * We override it to simply set the color,
		 * unless the row is selected, in which case we do not alter
		 * the graphics color
		 * (and therefore keep the default foreground color).
		 */
		public void setColor(Color color) {
			// Only unselected rows take the renderer's syntax colors.
			if(!InstructionCellRenderer.this.isSelected) {
				g.setColor(color);
			}
		}
	}
}
