package net.norvito.waple;

import android.content.Intent;

/**
 * What a Wi-Fi dialog hands to IDialogInteraction.OnDialogFinish: the result extras and which
 * dialog sent them.
 */
public class DlgIntent {
	public Intent datas;
	public CallType type;
}
