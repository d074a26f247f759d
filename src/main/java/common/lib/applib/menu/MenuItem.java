/*
 * Holds one side menu entry: an icon resource id, a title already resolved to text, and whether it
 * starts highlighted. The Builder collects these and creates the item.
 */
package common.lib.applib.menu;

import android.content.Context;

/**
 * An entry of the side menu.
 */
public class MenuItem {

	private final int icon;
	private final String title;
	private final boolean selectedByDefault;

	private MenuItem(int icon, String title, boolean selectedByDefault) {
		this.icon = icon;
		this.title = title;
		this.selectedByDefault = selectedByDefault;
	}

	public int getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}

	public boolean isSelectedByDefault() {
		return selectedByDefault;
	}

	public static class Builder {

		private final int icon;
		private final String title;
		private boolean selectedByDefault;

		public Builder(Context context, int icon, int title) {
			this.icon = icon;
			// The title is resolved here, so it stays in the language current at this point.
			this.title = context.getString(title);
		}

		public Builder setSelectedByDefault(boolean selectedByDefault) {
			this.selectedByDefault = selectedByDefault;
			return this;
		}

		public MenuItem build() {
			return new MenuItem(icon, title, selectedByDefault);
		}
	}
}
