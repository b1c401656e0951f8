package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;

/**
 * Common base of CustomDialog and ListDialog: an AlertDialog whose body the subclass hands over
 * through setView, plus the shared theme, alignment and palette types.
 */
public class BaseDialog extends AlertDialog {

	public enum Theme {
		LIGHT, DARK
	}

	public enum Alignment {
		LEFT, CENTER, RIGHT
	}

	/**
	 * Default colors of the light theme, as "#RRGGBB".
	 */
	public enum LightPalette {
		TITLE("#212121"), CONTENT("#757575"), BUTTON("#009688"), ITEM("#212121");

		final String colorHex;

		LightPalette(String colorHex) {
			this.colorHex = colorHex;
		}
	}

	/**
	 * Default colors of the dark theme, as "#RRGGBB".
	 */
	public enum DarkPalette {
		TITLE("#FFFFFF"), CONTENT("#BDBDBD"), BUTTON("#80CBC4"), ITEM("#FFFFFF");

		final String colorHex;

		DarkPalette(String colorHex) {
			this.colorHex = colorHex;
		}
	}

	protected BaseDialog(Context context) {
		super(context);
	}

	/**
	 * The horizontal gravity of an alignment; callers add the vertical part.
	 */
	static int toGravity(Alignment alignment) {
		switch (alignment) {
		case CENTER:
			return Gravity.CENTER_HORIZONTAL;
		case RIGHT:
			return Gravity.RIGHT;
		default:
			return Gravity.LEFT;
		}
	}
}
