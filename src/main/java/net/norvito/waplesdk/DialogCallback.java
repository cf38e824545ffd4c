package net.norvito.waplesdk;

/**
 * Dialog callback that delivers UI events back to the caller.
 */
public interface DialogCallback {
	/**
	 * Dialog event window event will be recieved from this function.
	 * @param event event id
	 * @param obj dialog object ( dialog, dialog bulider ... )
	 */
	public void OnDialogEvents(int event, Object obj);

	/**
	 * Dialog has been closed.
	 * @param ret result of the dialog.
	 */
	public void OnDialogFinish(Object ret);

}
