/*
 * Builds an opaque AWT colour from hue, saturation and lightness by the standard HSL-to-RGB
 * formula, packing the three channels into one 0xRRGGBB int.
 */
package monitor.misc;

import java.awt.Color;

public class HSLColor extends Color
{
	public HSLColor(float h, float s, float l)
	{
		super(convert(h, s, l));
	}
	
	public static int convert(float h, float s, float l)
	{
		float r,g,b,q,p;
		
		if(l <= 0.5)
			q = l * (1.f + s);
		else
			q = l + s - l * s;
		
		p = 2.0f * l - q;
		
		r = hueToRGB(p, q, h + 1.f / 3.f);
		g = hueToRGB(p, q, h);
		b = hueToRGB(p, q, h - 1.f / 3.f);
		
		// Each channel is truncated and clamped to 0..255; for h 0, s 1 and l 0.5, q is 1 and p is
		// 0, giving r 1, g 0 and b 0, so 0xFF0000.
		return (Math.min(255, Math.max(0, (int)(r * 255))) << 16) |  //R
				(Math.min(255, Math.max(0, (int)(g * 255))) << 8) |  //G
				 Math.min(255, Math.max(0, (int)(b * 255)));	     //B
	}
	
	private static float hueToRGB(float p, float q, float t) {
		// Wraps t back into 0..1 by one unit, since h plus or minus a third may fall outside it.
		if(t < 0.0f)
			t += 1.0f;
		else if(t > 1.0f)
			t -= 1.0f;

		if(t * 6.0f < 1.0f)
			return p + (q - p) * t * 6.0f;
		else if(t * 2.0f < 1.0f)
			return q;
		else if(t * 3.0f < 2.0f)
			return p + (q - p) * (2.0f / 3.0f - t) * 6.0f;

		return p;
	}
}
