package common.lib.applib.menu;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of the side menu header.
 */
public class MenuHeaderViews {

	public View container;

	public TextView titleView;

	public ImageView iconView;
}
