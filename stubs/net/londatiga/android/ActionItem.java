/*
 * Stand-in for the ActionItem of the QuickAction popup library, which no package registry serves:
 * one entry of a QuickAction, written from HomeActivity's calls.
 */
package net.londatiga.android;

import android.graphics.drawable.Drawable;

public class ActionItem {

	final int actionId;
	final String title;
	final Drawable icon;

	/**
	 * An empty title shows the icon alone.
	 */
	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}
}
