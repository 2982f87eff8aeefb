/*
 * Renders a source code line in one colour, expanding each tab to the next multiple of tabSize
 * columns instead of drawing it.
 */
package monitor.architecture.generic.ui.instruction;

import java.awt.Color;
import java.util.StringTokenizer;

public class SourceCodeLineRenderer implements LineRenderer<String>
{

	//
	// Protected instance variables
	//
	protected final Color color;
	protected final int tabSize;


	//
	// Public Static Constants
	//
	public static final Color DEFAULT_SOURCE_CODE_COLOR = new Color(128, 64, 64);
	public static final int DEFAULT_TAB_SIZE = 4;


	public SourceCodeLineRenderer()
	{
		this(DEFAULT_SOURCE_CODE_COLOR, DEFAULT_TAB_SIZE);
	}


	public SourceCodeLineRenderer(Color color, int tabSize)
	{
		super();
		this.color = color;
		this.tabSize = tabSize;
	}


	@Override
	public void render(LineRendererContext c, String line)
	{
		c.setColor(color);
		// The true flag makes the tokenizer return each tab as its own token between text runs.
		StringTokenizer t = new StringTokenizer(line, "\t", true);
		while (t.hasMoreTokens()) {
			String token = t.nextToken();
			if (token.equals("\t")) {
				int pos = c.getPosition();
				// With tabSize 4, a tab at column 6 skips 2 to column 8, and a tab at column 8
				// skips a full 4 to column 12.
				c.skipCharacters(tabSize - pos % tabSize);
			}
			else c.renderText(token);
		}
	}

}
