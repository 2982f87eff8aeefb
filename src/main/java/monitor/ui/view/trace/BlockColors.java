/*
 * Builds one fixed palette of HSLColor values when the class loads, by stepping through luminance,
 * saturation and hue. The trace view takes colors from BLOCK_COLORS by index.
 */
package monitor.ui.view.trace;

import java.awt.Color;

import monitor.misc.HSLColor;

public class BlockColors
{
    // HUE - rainbow through the hue cylinder
    private static final float HUE_INCREMENT = 0.08f;
    private static final float HUE_START = 0.0f;
    private static final float HUE_END = 0.88f;
    private static final int HUE_COUNT = 12;

    // SATURATION - go from full saturation to low saturation (grey)
    private static final float SAT_INCREMENT = -0.2f;
    private static final float SAT_START = 1.00f;
    private static final float SAT_END = 0.2f;
    private static final int SAT_COUNT = 5;

    // LUMINANCE - go from white to low-luminance values
    private static final float LUM_INCREMENT = -0.1f;
    private static final float LUM_START = 0.90f;
    private static final float LUM_END = 0.6f;
    private static final int LUM_COUNT = 3;


    /**
     * The array is sized as the product of the three step counts (12 * 5 * 3 = 180). The static
     * loops fill it from index 0, so each count must match the number of steps its start, end and
     * increment produce.
     */
    public static final int NUM_COLORS = HUE_COUNT * SAT_COUNT * LUM_COUNT;
    public static final Color[] BLOCK_COLORS = new Color[NUM_COLORS];

    // Calcuate the block colors
    static
    {
        // Luminance is the outer loop and hue the inner one, so neighbouring entries differ only
        // in hue until a full hue sweep ends.
        int i = 0;
        for (float lum = LUM_START; lum >= LUM_END; lum += LUM_INCREMENT)
        {
            for (float sat = SAT_START; sat >= SAT_END; sat += SAT_INCREMENT)
                for (float hue = HUE_START; hue <= HUE_END; hue += HUE_INCREMENT)
                    BLOCK_COLORS[i++] = new HSLColor(hue, sat, lum);
        }
    }


    /**
     * Holds only static data, so it is never instantiated.
     */
    private BlockColors()
    {
    }
}
