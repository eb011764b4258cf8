/*
 * Plain record of an id, a title and paragraph strings, built inside the model package.
 */
package com.meldabex.urbanworld.model;

import java.util.ArrayList;

public class UWDataAboutSection
{
	public int						id;
	public String					title;
	public ArrayList<String>		paragraphs;

	UWDataAboutSection()
	{
	}
}
