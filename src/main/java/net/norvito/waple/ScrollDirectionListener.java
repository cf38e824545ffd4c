/*
 * Callback for scrolling, with one method per direction.
 */
package net.norvito.waple;

public interface ScrollDirectionListener {

	void onScrollUp();
	void onScrollDown();
}
