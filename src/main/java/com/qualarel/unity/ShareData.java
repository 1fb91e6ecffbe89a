/*
 * Holds the settings for one share request as public fields, with no behaviour.
 */
package com.qualarel.unity;

import android.content.Context;

class ShareData
{
	public Context context;
	public String title;
	public String[] mimes;
	public String text;
	public String subject;
	public boolean instagramOnly;
	public String[] files;
	public boolean isResourcesFiles;
}
