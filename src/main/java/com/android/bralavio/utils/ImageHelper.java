package com.android.bralavio.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Utility class for implementation of project-specific logic for generation of
 * image names
 */
public class ImageHelper {
	final static String kIconPrefix = "icon_";
	final static String kGenrePrefix = "genre_";

	/**
	 * Converts a title into a resource name: the part before the first slash,
	 * without parentheses, spaces replaced by underscores, in lower case.
	 * 
	 * @param name title to convert
	 * @return formatted icon name
	 */
	private static String formatedIconNameFromName(String name) {
		// Example: "Rock (Classic)/Metal" becomes "rock_classic", looked up as "icon_rock_classic"
		// or "genre_rock_classic".
		String iconName = name;
		int firstSlash = iconName.indexOf("/");
		if (firstSlash != -1)
			iconName = iconName.substring(0, firstSlash);

		// Both parentheses are stripped, but only their characters; the text between them is kept.
		if (iconName.contains("(")) {
			iconName = iconName.replace("(", "");
			iconName = iconName.replace(")", "");
		}
		iconName = iconName.replaceAll(" ", "_");
		iconName = iconName.toLowerCase();
		return iconName;
	}

	private static Bitmap imageWithPrefix(Context context, String prefix, String name) {
		String iconName = formatedIconNameFromName(name);
		iconName = prefix + iconName;
		// Resources are found by name at runtime, so drawable file names must follow this exact
		// format.
		int resID = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
		// getIdentifier gives 0 for a name that no drawable has.
		if (resID != 0) {
			return BitmapFactory.decodeResource(context.getResources(), resID);
		}
		return null;
	}

	public static Bitmap iconImageFromTitle(Context context, String name) {
		return imageWithPrefix(context, kIconPrefix, name);
	}

	public static Bitmap genreImageFromIconFormat(Context context, String name) {
		return imageWithPrefix(context, kGenrePrefix, name);
	}
}
