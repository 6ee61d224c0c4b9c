package com.elronor.licensing;

/**
Holds one feature of a license file: its name, description and value.
*/
public class FeatureLicense
{
	private String name;
	private String description;
	private String value;

	public FeatureLicense(String name, String description)
	{
		this.name = name;
		this.description = description;
	}

	public String getName()
	{
		return (name);
	}

	public String getDescription()
	{
		return (description);
	}

	public String getValue()
	{
		return (value);
	}

	public void setValue(String value)
	{
		this.value = value;
	}
}
