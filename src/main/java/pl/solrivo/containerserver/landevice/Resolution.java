/*
 * Parses a resolution string such as "640x480" into integer width and height, ignoring case and
 * surrounding spaces; text without an 'x' or with non-numeric parts throws.
 */
package pl.solrivo.containerserver.landevice;

/**
 * Video resolution given as "WIDTHxHEIGHT".
 */
public class Resolution {

    private int width;
    private int height;

    public Resolution(String resolution) {
        String[] parts = resolution.trim().toLowerCase().split("x");
        this.width = Integer.parseInt(parts[0].trim());
        this.height = Integer.parseInt(parts[1].trim());
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
