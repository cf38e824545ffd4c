// Stand-in for the Dragger library's DraggerPosition: the edge a Dragger screen is dragged from.
package com.github.ppamorim.dragger;

/**
 * Only RIGHT; the library also has LEFT, TOP and BOTTOM.
 */
public enum DraggerPosition { RIGHT }
