package com.skygd.alarmnew.api;

/**
 * Stand-in: the alarm server and its API client are not part of this code. This only marks that
 * the client must be built again (after the server URL or the log level changed).
 */
public final class SkygdApiClient
{
	private static volatile boolean rebuildNeeded;

	private SkygdApiClient()
	{
	}

	public static void needRebuildApiClient()
	{
		rebuildNeeded = true;
	}
}
