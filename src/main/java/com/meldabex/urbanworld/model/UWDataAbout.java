/*
 * Container for a list of UWDataAboutSection entries, built inside the model package.
 */
package com.meldabex.urbanworld.model;

import java.util.ArrayList;

public class UWDataAbout
{
	public ArrayList<UWDataAboutSection>	sections;

	UWDataAbout()
	{
	}
}
