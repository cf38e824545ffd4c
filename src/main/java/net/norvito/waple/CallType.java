/*
 * Plain enum of two constants, carried in the type field of DlgIntent.
 */
package net.norvito.waple;

/**
 * Which Wi-Fi dialog a DlgIntent comes from.
 */
public enum CallType {
	KnownOrOpen, NewOrFail
}
