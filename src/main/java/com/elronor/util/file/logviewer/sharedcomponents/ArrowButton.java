/*
 * A basic Swing arrow button whose arrow starts pointing north.
 */
package com.elronor.util.file.logviewer.sharedcomponents;

import javax.swing.plaf.basic.BasicArrowButton;

public class ArrowButton extends BasicArrowButton
{
	public ArrowButton()
	{
		super(BasicArrowButton.NORTH);
	}
}
