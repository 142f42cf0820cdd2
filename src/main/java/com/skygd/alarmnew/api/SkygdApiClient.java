package com.skygd.alarmnew.api;

/**
 * The alarm server's API client; it is built again, with the stored server URL and log level,
 * once marked.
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
