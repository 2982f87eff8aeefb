/*
 * Renders a label line as the label text in the configured colour followed by a colon.
 */
package monitor.architecture.generic.ui.instruction;

import java.awt.Color;

public class LabelLineRenderer implements LineRenderer<String>
{

	//
	// Protected instance variables
	//
	protected final Color color;


	//
	// Public Static Constants
	//
	public static final Color DEFAULT_LABEL_COLOR = new Color(65, 0, 130);


	public LabelLineRenderer()
	{
		this(DEFAULT_LABEL_COLOR);
	}


	public LabelLineRenderer(Color color)
	{
		super();
		this.color = color;
	}


	@Override
	public void render(LineRendererContext c, String label)
	{
		c.setColor(color);
		c.renderText(label);
		// The colon is always black whatever label colour is used, and the context stays black for
		// anything drawn after it.
		c.setColor(Color.BLACK);
		c.renderText(":");
	}

}
