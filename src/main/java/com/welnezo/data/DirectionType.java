/*
 * Motion directions that get separate G-sensor LED settings, each carrying a display title that
 * getTitle returns.
 */
package com.welnezo.data;

public enum DirectionType {
    ACCELERATING("Accelerating"),
    CONSTANT("Constant Speed"),
    DECELERATING("Decelerating"),
    LEFT("Left"),
    RIGHT("Right");

    private final String title;

    DirectionType(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
