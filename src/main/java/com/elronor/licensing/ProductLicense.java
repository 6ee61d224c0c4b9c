package com.elronor.licensing;

/**
Holds one product tag of a license file: its name, description and value.
*/
public class ProductLicense
{
	private String name;
	private String description;
	private String value;

	public ProductLicense(String name, String description)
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
