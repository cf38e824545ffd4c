/*
 * Plain holder with two public fields and no checks; either may be null.
 */
package net.norvito.waple;

import android.content.Intent;

/**
 * What a Wi-Fi dialog hands to its IDialogInteraction on OK: extras DATA (ScanResult), PW, SHARE.
 */
public class DlgIntent {
	public Intent datas;
	public CallType type;
}
