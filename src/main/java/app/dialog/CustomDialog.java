package app.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelriro.telrerel.ct.R;

/**
 * 自定义对话框.
 */
@SuppressLint({ "DefaultLocale", "InflateParams" })
@SuppressWarnings("unused")
public class CustomDialog extends BaseDialog {

	/**
	 * 对话框点击事件监听器
	 */
	public interface DialogListener {
		/**
		 * 确认回调
		 */
		void onConfirm();

		/**
		 * 取消回调
		 */
		void onCancel();
	}

	private Context context;

	/**
	 * 对话框根试图
	 */
	private View dialogView;
	/**
	 * 自定义的View， 维一的一个非androidDialog的View
	 */
	private View customView;
	private final boolean stackedButtons;
	DialogListener listener;
	private Typeface typeface;
	Drawable buttonBackground;

	/**
	 * 数组中这些View按位置从上到下排列
	 * <p>
	 * <ul>
	 * <li>0-titleView
	 * <li>1-contentView
	 * <li>2-confirmButton
	 * <li>3-cancelButton
	 */
	private View[] views = new View[4];
	/**
	 * 对应上面每个view的属性, 必须与上面的顺序保持一致
	 * <p>
	 * <ul>
	 * <li>0-title
	 * <li>1-content
	 * <li>2-confirmText
	 * <li>3-cancelText
	 */
	private String[] texts = { "", "", "", "" };

	/**
	 * 2个互斥的按钮布局啊
	 * <ul>
	 * <li>0-alongsideButtons
	 * <li>1-stackedButtons
	 */
	private LinearLayout[] buttonRows = new LinearLayout[2];

	/**
	 * 对应上面每个view的字体大小, 必须与上面的顺序保持一致
	 * <p>
	 * <ul>
	 * <li>0-title
	 * <li>1-content
	 * <li>2-confirmText
	 * <li>3-cancelText
	 */
	private int[] textSizes = new int[4];

	// A value of 0 means unset and falls back to the theme palette, so fully transparent black
	// cannot be chosen.
	private int confirmTextColor, cancelTextColor, titleColor, contentColor;

	private Theme theme = Theme.LIGHT;
	private Alignment titleGravity = Alignment.LEFT;
	private Alignment contentGravity = Alignment.LEFT;
	private Alignment buttonGravity = Alignment.RIGHT;

	// Step order matters. initViews finds the views and applyViews fills text and size.
	// updateButtonLayout may then repoint the button slots to the stacked row. Only after that are
	// clicks and colors bound, so they land on the buttons actually shown.
	private CustomDialog(Builder builder) {
		super(new ContextThemeWrapper(builder.context, builder.dark ? R.style.Dark : R.style.Light));
		context = builder.context;
		theme = builder.dark ? Theme.DARK : Theme.LIGHT;
		texts[0] = builder.title;
		texts[1] = builder.contentText;
		texts[2] = builder.confirmText;
		texts[3] = builder.cancelText;
		confirmTextColor = builder.confirmColor;
		cancelTextColor = builder.cancelColor;
		titleColor = builder.titleColor;
		contentColor = builder.contentColor;
		this.titleGravity = builder.titleGravity;
		this.textSizes[0] = builder.titleSize;
		this.textSizes[1] = builder.contentSize;
		this.textSizes[2] = builder.buttonSize;
		// Cancel uses the same size as confirm.
		this.textSizes[3] = textSizes[2];
		this.contentGravity = builder.contentGravity;
		this.buttonGravity = builder.buttonGravity;
		this.typeface = builder.typeface;
		this.stackedButtons = builder.forceStacked;
		this.buttonBackground = builder.buttonBackground;
		initViews();
		applyViews(views, texts);
		updateButtonLayout(); // update the dialog buttons
		bindClicks(); // 绑定按钮点击监听器
		applyTextColors();
	}

	// 工具函数
	private float dpToPx(float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
	}

	/**
	 * inflate the dialog custom layout, and set the dialog view
	 */
	private void initViews() {
		// Inflated with no parent. The dialog hosts it through setView.
		dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_custom, null);

		// 初始化view
		views[0] = dialogView.findViewById(R.id.dialog_custom_title);
		views[1] = dialogView.findViewById(R.id.dialog_custom_content);
		views[2] = dialogView.findViewById(R.id.dialog_custom_confirm);
		views[3] = dialogView.findViewById(R.id.dialog_custom_cancel);

		// 初始化2个layout
		buttonRows[0] = (LinearLayout) dialogView.findViewById(R.id.dialog_custom_alongside_buttons);
		buttonRows[1] = (LinearLayout) dialogView.findViewById(R.id.dialog_custom_stacked_buttons);

		// Both rows get the same gravity because only one of them is visible at a time.
		buttonRows[0].setGravity(toGravity(buttonGravity) | Gravity.CENTER_VERTICAL);
		buttonRows[1].setGravity(toGravity(buttonGravity) | Gravity.CENTER_VERTICAL);
		
		((TextView) views[0]).setGravity(toGravity(titleGravity) | Gravity.CENTER_VERTICAL);
		((TextView) views[1]).setGravity(toGravity(contentGravity) | Gravity.CENTER_VERTICAL);
		super.setView(dialogView);
	}

	// Repoints slots 2 and 3 to the stacked or alongside pair, then reapplies the texts so the
	// pair now referenced shows them.
	private void setStackedButtons(boolean stacked) {
		// 根据是否stack button来改变2个Button引用
		views[2] = dialogView.findViewById(stacked ? R.id.dialog_custom_confirm_stacked
						: R.id.dialog_custom_confirm);
		views[3] = dialogView.findViewById(stacked ? R.id.dialog_custom_cancel_stacked
						: R.id.dialog_custom_cancel);
		applyViews(views, texts);
	}

	private void applyViews(View[] inViews, String[] inTexts) {
		// Every text must be non-null because equals is called on it. An empty string hides its
		// view. Buttons show upper-cased text, while texts keeps the original.
		for (int i = 0; i < inViews.length; i++) {
			int index = indexOfView(inViews[i]); // 返回对应view的全局索引
			views[index].setVisibility(inTexts[i].equals("") ? View.GONE
					: View.VISIBLE);
			texts[index] = inTexts[i];
			// index / 2 > 0 holds only for 2 and 3, the buttons.
			if (index / 2 > 0) {
				((Button) views[index]).setText(texts[index].toUpperCase()); // button字体改为大写
				((Button) views[index]).setTypeface(typeface);
				((Button) views[index]).setTextSize(TypedValue.COMPLEX_UNIT_SP,
						textSizes[index]); // 设置按钮字体大小
			} else { // 标题和内容
				((TextView) views[index]).setText(texts[index]);
				((TextView) views[index]).setTypeface(typeface);
				((TextView) views[index]).setTextSize(TypedValue.COMPLEX_UNIT_SP,
						textSizes[index]);
			}
		}
		// With forced stacking, confirm becomes the first child of the row that holds cancel, so
		// it comes before cancel.
		if (stackedButtons) { // 把confirm按钮移到所在布局的最前面
			((ViewGroup) views[3].getParent()).removeView(views[2]);
			((ViewGroup) views[3].getParent()).addView(views[2], 0);
		}
	}

	/**
	 * 返回view在数组中的索引, 找不到时返回0
	 * 
	 * @param forView
	 * @return
	 */
	private int indexOfView(View forView) {
		// Compares references. The fallback 0 means an unmatched view would be written into the
		// title slot.
		for (int i = 0; i < views.length; i++) {
			if (views[i] == forView)
				return i;
		}
		return 0;
	}

	/**
	 * Binds the click listeners for the buttons.
	 */
	private void bindClicks() {
		// Must run after updateButtonLayout. Before that call, slots 2 and 3 may still point at
		// the hidden row.
		views[2].setOnClickListener(new ConfirmClickListener(this));
		views[3].setOnClickListener(new CancelClickListener(this));
	}

	/**
	 * 根据按钮文字的宽度切换上下摆放或并列摆放
	 */
	private void updateButtonLayout() {
		// Both texts are measured with the confirm button's paint, after applyViews has set the
		// size and upper case. The limit is 56dp, which at density 2.0 is 112px. A single wider
		// label moves both buttons to the stacked row, and forceStacked always selects it.
		boolean requiresStacked = stackedButtons || ((Button) views[2]).getPaint().measureText(
				((Button) views[2]).getText().toString()) > dpToPx(56f)
				|| ((Button) views[2]).getPaint().measureText(
						((Button) views[3]).getText().toString()) > dpToPx(56f);

		// 如果2个按钮文字宽度都不大于56dp 摆放在一行
		buttonRows[0].setVisibility(requiresStacked ? View.GONE : View.VISIBLE);
		// 否则每个按钮单独摆放一行
		buttonRows[1].setVisibility(requiresStacked ? View.VISIBLE : View.GONE);
		setStackedButtons(requiresStacked);

	}

	private void applyTextColors() {
		((TextView) views[0])
				.setTextColor(titleColor != 0 ? titleColor : (theme == Theme.LIGHT ? Color
						.parseColor(LightPalette.TITLE.colorHex) : Color
						.parseColor(DarkPalette.TITLE.colorHex)));
		((TextView) views[1])
				.setTextColor(contentColor != 0 ? contentColor : (theme == Theme.LIGHT ? Color
						.parseColor(LightPalette.CONTENT.colorHex) : Color
						.parseColor(DarkPalette.CONTENT.colorHex)));
		((Button) views[2])
				.setTextColor(confirmTextColor != 0 ? confirmTextColor : (theme == Theme.LIGHT ? Color
						.parseColor(LightPalette.BUTTON.colorHex) : Color
						.parseColor(DarkPalette.BUTTON.colorHex)));
		((Button) views[3])
				.setTextColor(cancelTextColor != 0 ? cancelTextColor : (theme == Theme.LIGHT ? Color
						.parseColor(LightPalette.BUTTON.colorHex) : Color
						.parseColor(DarkPalette.BUTTON.colorHex)));
		// The background is applied to the confirm button only.
		if (buttonBackground != null)
			views[2].setBackgroundDrawable(buttonBackground);
	}

	/**
	 * Add a custom view below the title of the CustomDialog, replacing a previously set custom view.
	 *
	 * @param inView The inView to set.
	 * @return The CustomDialog instance for chaining.
	 */
	public CustomDialog setCustomView(View inView) {
		// Replaces any earlier custom view. The new one is inserted at child index 2 of the
		// title's parent, so its place follows the child order of dialog_custom.
		if (customView != null)
			((ViewGroup) views[0].getParent()).removeView(customView);
		customView = inView;
		((ViewGroup) views[0].getParent()).addView(customView, 2);
		return this;
	}

	/**
	 * Set the click listeners for the dialog.
	 *
	 * @param inListener The listener to set.
	 * @return The dialog for chaining.
	 */
	public CustomDialog setListener(DialogListener inListener) {
		this.listener = inListener;
		return this;
	}

	// Title and confirm text are fixed at construction. By default cancel and content text are
	// empty and hidden, the theme is light, and sizes are 22, 18 and 14 sp.
	public static class Builder {

		private final Context context;
		private final String title;
		private final String confirmText;
		private String cancelText = "";
		private String contentText = "";
		private int confirmColor = 0, cancelColor = 0, titleColor = 0,
				contentColor = 0;
		private int titleSize = 22, contentSize = 18, buttonSize = 14;
		private boolean dark = false, forceStacked = false;
		Typeface typeface;
		private Alignment titleGravity = Alignment.LEFT;
		private Alignment contentGravity = Alignment.LEFT;
		private Alignment buttonGravity = Alignment.RIGHT;
		private Drawable buttonBackground;

		/**
		 * 构造方法
		 * 
		 * @param context
		 *            上下文
		 * @param title
		 *            标题 resId
		 * @param confirmText
		 *            确定按钮 resId
		 */
		public Builder(Context context, int title,
				int confirmText) {
			// Resource ids are resolved to strings immediately.
			this(context, context.getString(title), context
					.getString(confirmText));
		}

		/**
		 * 构造方法
		 * 
		 * @param context
		 *            上下文
		 * @param title
		 *            标题text
		 * @param confirmText
		 *            确定按钮text
		 */
		public Builder(Context context, String title,
				String confirmText) {
			this.context = context;
			this.title = title;
			this.confirmText = confirmText;
			// The font asset must ship with the app. setTypeface replaces it.
			typeface = Typeface.createFromAsset(context.getResources()
					.getAssets(), "Roboto-Medium.ttf");
		}

		/**
		 * 取消按钮.
		 * 
		 * @param inCancelText
		 *            取消按钮
		 * @return Builder
		 */
		public Builder setCancelTextRes(int inCancelText) {
			cancelText = context.getString(inCancelText);
			return this;
		}

		/**
		 * 取消按钮
		 * 
		 * @param inCancelText
		 * @return The Builder for chaining.
		 */
		public Builder setCancelText(String inCancelText) {
			// A null here makes build fail when texts are applied. Use "" to hide the button.
			cancelText = inCancelText;
			return this;
		}

		/**
		 * 深色主题?
		 * 
		 * @param dark
		 * @return Builder
		 */
		public Builder setDark(boolean dark) {
			this.dark = dark;
			return this;
		}

		/**
		 * 强制按钮竖直排列? 如果为真, 标题, 内容, 按钮对齐依次为right right left
		 * 
		 * @param inStack
		 * @return Builder
		 */
		public Builder setForceStacked(boolean inStack) {
			// Only true overrides the three alignments, and false restores nothing. Alignment
			// setters called afterwards still take effect.
			this.forceStacked = inStack;
			if (inStack) {
				titleGravity = Alignment.RIGHT;
				contentGravity = Alignment.RIGHT;
				buttonGravity = Alignment.LEFT;
			}
			return this;
		}

		/**
		 * 字体风格
		 * 
		 * @param inTypeface
		 * @return
		 */
		public Builder setTypeface(Typeface inTypeface) {
			this.typeface = inTypeface;
			return this;
		}

		/**
		 * 确定按钮背景 (资源id)
		 * @param id
		 */
		public Builder setButtonBackgroundRes(int id) {
			buttonBackground = context.getResources().getDrawable(id);
			return this;
		}
		
		/**
		 * 确定按钮背景
		 * 
		 * @param inBackground
		 * @return Builder
		 */
		public Builder setButtonBackground(Drawable inBackground) {
			buttonBackground = inBackground;
			return this;
		}

		/**
		 * 内容文字
		 * 
		 * @param text
		 * @return Builder
		 */
		public Builder setContentText(String text) {
			contentText = text;
			return this;
		}

		/**
		 * 对齐 标题的内容
		 * 
		 * @param gravity
		 * @return Builder
		 */
		public Builder setTitleGravity(Alignment gravity) {
			titleGravity = gravity;
			return this;
		}

		/**
		 * dialog内容 对齐?
		 * 
		 * @param gravity
		 * @return Builder
		 */
		public Builder setContentGravity(Alignment gravity) {
			contentGravity = gravity;
			return this;
		}

		/**
		 * 按钮内容对齐
		 * 
		 * @param gravity
		 * @return Builder
		 */
		public Builder setButtonGravity(Alignment gravity) {
			buttonGravity = gravity;
			return this;
		}

		/**
		 * 确定按钮 颜色.
		 * 
		 * @param inColor
		 * @return The Builder for chaining.
		 */
		public Builder setConfirmColorRes(int inColor) {
			confirmColor = context.getResources().getColor(inColor);
			return this;
		}

		/**
		 * 取消按钮 颜色
		 * 
		 * @param inColor
		 * @return The Builder for chaining.
		 */

		public Builder setCancelColorRes(int inColor) {
			cancelColor = context.getResources().getColor(inColor);
			return this;
		}

		/**
		 * 标题颜色 色值
		 * 
		 * @param inColor
		 * @return The Builder for chaining.
		 */

		public Builder setTitleColorRes(int inColor) {
			titleColor = context.getResources().getColor(inColor);
			return this;
		}

		/**
		 * 内容颜色
		 * 
		 * @param inColor
		 * @return
		 */
		public Builder setContentColorRes(int inColor) {
			contentColor = context.getResources().getColor(inColor);
			return this;
		}

		/**
		 * 确定按钮
		 * 
		 * @param inColor
		 * @return The Builder for chaining.
		 */

		public Builder setConfirmColor(int inColor) {
			confirmColor = inColor;
			return this;
		}

		/**
		 * 取消 按钮颜色
		 * 
		 * @param inColor
		 * @return The Builder for chaining.
		 */

		public Builder setCancelColor(int inColor) {
			cancelColor = inColor;
			return this;
		}

		/**
		 * 标题色值
		 * 
		 * @param inColor
		 * @return The Builder for chaining.
		 */

		public Builder setTitleColor(int inColor) {
			titleColor = inColor;
			return this;
		}

		/**
		 * 内容色值
		 * 
		 * @param inColor
		 * @return
		 */
		public Builder setContentColor(int inColor) {
			contentColor = inColor;
			return this;
		}

		/**
		 * 确定按钮 十六进制颜色
		 * 
		 * @param inColor
		 * @return The Builder for chaining.
		 */

		public Builder setConfirmColorHex(String inColor) {
			// parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
			// IllegalArgumentException on anything it does not recognize.
			return setConfirmColor(Color.parseColor(inColor));
		}

		/**
		 * 取消按钮 颜色
		 * 
		 * @param inColor
		 * @return
		 */

		public Builder setCancelColorHex(String inColor) {
			return setCancelColor(Color.parseColor(inColor));
		}

		/**
		 * 标题颜色
		 * 
		 * @param inColor
		 * @return The Builder for chaining.
		 */

		public Builder setTitleColorHex(String inColor) {
			return setTitleColor(Color.parseColor(inColor));
		}

		/**
		 * 内容颜色
		 * 
		 * @param inColor
		 * @return
		 */
		public Builder setContentColorHex(String inColor) {
			return setContentColor(Color.parseColor(inColor));
		}

		/**
		 * 标题大小
		 * 
		 * @param size
		 * @return Builder
		 */
		public Builder setTitleSize(int size) {
			this.titleSize = size;
			return this;
		}

		/**
		 * @param size
		 */
		public Builder setContentSize(int size) {
			this.contentSize = size;
			return this;
		}

		/**
		 * @param size
		 * @return The Builder for chaining.
		 */
		public Builder setButtonSize(int size) {
			this.buttonSize = size;
			return this;
		}

		/**
		 * Builds the CustomDialog.
		 *
		 * @return The CustomDialog instance.
		 */
		public CustomDialog build() {
			// Views are built immediately, so later builder changes do not affect this dialog.
			return new CustomDialog(this);
		}
	}
}
