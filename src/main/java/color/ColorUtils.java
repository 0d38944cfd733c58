package color;

import android.graphics.Color;

/**
 * Utilities for color conversion.
 */
public abstract class ColorUtils {
    public static final ThreadLocal<float[]> localValue = new ThreadLocal<float[]>();

    public static int xyzToColor(double fx, double fy, double fz) {
        // linear RGB from XYZ, then sRGB gamma
        double var_R = (fx * (3.2406) + fy * (-1.5372) + fz * (-0.4986)) / 100;
        double var_G = (fx * (-0.9689) + fy * (1.8758) + fz * (0.0415)) / 100;
        double var_B = (fx * (0.0557) + fy * (-0.2040) + fz * (1.0570)) / 100;

        // Below this threshold the sRGB curve is linear; above it the 1/2.4 power applies.
        if (var_R > 0.0031308)
            var_R = (1.055 * Math.pow(var_R, (1 / 2.4))) - 0.055;
        else
            var_R = 12.92 * var_R;
        if (var_G > 0.0031308)
            var_G = (1.055 * Math.pow(var_G, (1 / 2.4))) - 0.055;
        else
            var_G = 12.92 * var_G;
        if (var_B > 0.0031308)
            var_B = (1.055 * Math.pow(var_B, (1 / 2.4))) - 0.055;
        else
            var_B = 12.92 * var_B;

        // Out-of-gamut XYZ gives channels outside 0..1, so the result is clamped after scaling.
        int red = clamp((int) Math.round(var_R * 255), 0, 255);
        int green = clamp((int) Math.round(var_G * 255), 0, 255);
        int blue = clamp((int) Math.round(var_B * 255), 0, 255);

        return Color.rgb(red, green, blue);
    }

    public static int screen(int a, int b) {
        // Combined coverage of two 0..255 values, e.g. 128 and 128 give 255 - 127*127/255 = 192.
        return 255 - (255 - a) * (255 - b) / 255;
    }

    public static int blend(int colorA, int colorB) {
        int aA = Color.alpha(colorA);
        int aB = Color.alpha(colorB);
        // The output alpha is the screen of both alphas.
        int aOut = screen(aA, aB);

        return Color.argb(aOut, blendChannel(Color.red(colorA), aA, Color.red(colorB), aB, aOut),
                blendChannel(Color.green(colorA), aA, Color.green(colorB), aB, aOut),
                blendChannel(Color.blue(colorA), aA, Color.blue(colorB), aB, aOut));
    }

    public static int blendChannel(int chA, int aA, int chB, int aB, int aOut) {
        // Guards the division below; two fully transparent colors give 0 in every channel.
        if (aOut == 0) {
            return 0;
        } else {
            // A is weighted by its alpha and B by its alpha times what A leaves uncovered; with aA
            // = 255 the result is chA.
            return (0xff * aA * chA + (aB * chB) * (0xff - aA)) / (0xff * aOut);
        }
    }

    public static int clamp(int value, int low, int high) {
        if (value < low) {
            return low;
        } else {
            return Math.min(value, high);
        }
    }

    /**
     * Set the alpha value of the specified color.
     * 
     * @param rgb A color to set the alpha value.
     * @param alpha the alpha value to set, between 0 and 255 inclusive.
     * @return the rgb color with alpha set.
     * @throws IllegalArgumentException if the alpha value is outside the range 0..255
     */
    public static int withAlpha(int rgb, int alpha) {
        if (alpha < 0 || alpha > 255) {
            throw new IllegalArgumentException("alpha must be between 0 and 255.");
        }
        // Clears the old alpha byte before shifting the new one into the top eight bits.
        return (rgb & 0xffffff) | (alpha << 24);
    }
}
