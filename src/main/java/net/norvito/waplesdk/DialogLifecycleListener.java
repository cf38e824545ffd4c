/*
 * Callbacks that receive a DialogBuilder at each stage of showing and dismissing, with separate
 * variants for replacement.
 */
package net.norvito.waplesdk;

public interface DialogLifecycleListener {
	void onShow(DialogBuilder base);
	void onShowByReplace(DialogBuilder base);
	void onShown(DialogBuilder base);
	void onDismiss(DialogBuilder base);
	void onDismissByReplace(DialogBuilder base);
	void onDismissed(DialogBuilder base);
}
