/*
 * Holds the fixed values of the side menu header: colours, title, icon and text size. The Builder
 * resolves them from the library's colour resources and the given icon and title ids. This happens
 * only when build is called, so they match the context's configuration at that moment.
 */
package common.lib.applib.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import common.lib.applib.R;

/**
 * Content of the side menu header.
 */
public class MenuHeaderData {

	private final int backgroundColor;
	private final String title;
	private final int textColor;
	private final Drawable icon;
	private final float textSize;

	private MenuHeaderData(int backgroundColor, String title, int textColor, Drawable icon,
			float textSize) {
		this.backgroundColor = backgroundColor;
		this.title = title;
		this.textColor = textColor;
		this.icon = icon;
		this.textSize = textSize;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public String getTitle() {
		return title;
	}

	public int getTextColor() {
		return textColor;
	}

	public Drawable getIcon() {
		return icon;
	}

	/**
	 * Title size in pixels; -1 keeps the size of the layout.
	 */
	public float getTextSize() {
		return textSize;
	}

	public static class Builder {

		private final Context context;
		private final int iconRes;
		private final int titleRes;

		/**
		 * Only resource ids are stored here; nothing is looked up before build.
		 */
		public Builder(Context context, int iconRes, int titleRes) {
			this.context = context;
			this.iconRes = iconRes;
			this.titleRes = titleRes;
		}

		public MenuHeaderData build() {
			// The text size is always -1, so the header keeps its layout's size.
			return new MenuHeaderData(
					ContextCompat.getColor(context, R.color.applib_menu_header_background),
					context.getString(titleRes),
					ContextCompat.getColor(context, R.color.applib_menu_header_text),
					ContextCompat.getDrawable(context, iconRes),
					-1);
		}
	}
}
