package com.skygd.alarmnew.storage.database.greendao;

/**
 * A setting sent by the alarm server: its value, and whether the user may see and change it.
 */
public class Setting
{
	private final String name;
	private final boolean boolValue;
	private final boolean visible;
	private final boolean changeable;

	public Setting( String name, boolean boolValue, boolean visible, boolean changeable )
	{
		this.name = name;
		this.boolValue = boolValue;
		this.visible = visible;
		this.changeable = changeable;
	}

	public String getName()
	{
		return name;
	}

	public boolean getBoolValue()
	{
		return boolValue;
	}

	public boolean getVisible()
	{
		return visible;
	}

	public boolean getChangeable()
	{
		return changeable;
	}
}
