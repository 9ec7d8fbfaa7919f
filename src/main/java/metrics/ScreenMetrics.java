/*
 * A value holder whose three final fields are set once by the constructor, with no checks on their
 * ranges.
 */
package metrics;

/**
 * The screen's size in pixels and its density, as ScreenUtils reads them.
 */
public final class ScreenMetrics {
    public final int width;
    public final int height;
    public final float density;

    public ScreenMetrics(int width, int height, float density) {
        this.width = width;
        this.height = height;
        this.density = density;
    }
}
