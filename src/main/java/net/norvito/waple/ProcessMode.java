/*
 * Lists two processing modes, STANDALONE and WEB_ASSOCIATE.
 */
package net.norvito.waple;

public enum ProcessMode
{
	STANDALONE,
	WEB_ASSOCIATE
}
