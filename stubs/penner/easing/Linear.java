package penner.easing;

/**
 * Stand-in for the outside easing library that no registry serves: Robert Penner's linear
 * equation. t is the time so far, b the start value, c the change and d the duration.
 */
public class Linear {

	public static float easeNone(float t, float b, float c, float d) {
		return c * t / d + b;
	}
}
