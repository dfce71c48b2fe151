package com.rd;

/**
 * Stand-in for PageIndicatorView's Orientation: dots in a row or in a column.
 */
public enum Orientation {
    HORIZONTAL,
    VERTICAL
}
