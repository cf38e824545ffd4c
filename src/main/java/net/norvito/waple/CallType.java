package net.norvito.waple;

/**
 * The Wi-Fi dialog a DlgIntent comes from.
 */
public enum CallType {
	KnownOrOpen, NewOrFail
}
