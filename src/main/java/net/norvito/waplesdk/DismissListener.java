/*
 * Declares one callback, onSwipeToDismiss, for receivers of a dismiss gesture.
 */
package net.norvito.waplesdk;

public interface DismissListener {

	void onSwipeToDismiss();
}
