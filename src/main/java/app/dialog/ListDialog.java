package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelriro.telrerel.ct.R;

/**
 * Builder-configured list dialog. Item color, size, alignment, typeface and theme are static, so
 * the newest dialog's settings apply to every ItemAdapter, including those of dialogs already
 * open.
 */
public class ListDialog extends BaseDialog {
    private final Context context;

    private View contentView;
    private TextView titleView;

    final String[] items;
    private final String title;

    private final int titleColor, titleSize;
    private final Alignment titleAlignment;

    private ListView listView;
    private ItemAdapter adapter;

    static int itemColor, itemSize;
    static Alignment itemAlignment;
    static Typeface typeface;
    static Theme theme = Theme.LIGHT;

    private ListDialog(Builder builder) {
        // The theme wrapper must be chosen before super runs, so it reads the builder's flag
        // directly rather than the static theme field set below.
        super(new ContextThemeWrapper(builder.context, builder.dark ? R.style.Dark : R.style.Light));
        context = builder.context;
        // Set before the color fallbacks below, which read it to pick the dark or light palette.
        theme = builder.dark ? Theme.DARK : Theme.LIGHT;
        title = builder.title;
        items = builder.items;
        // A color of 0 means unset and falls back to the palette, so fully transparent black
        // cannot be chosen as a title color.
        titleColor = builder.titleColor != 0
                ? builder.titleColor
                : theme == Theme.DARK
                ? Color.parseColor(DarkPalette.TITLE.colorHex)
                : Color.parseColor(LightPalette.TITLE.colorHex);
        // Static, so building a second dialog changes the item color seen by the first one's
        // adapter.
        itemColor = builder.itemColor != 0
                ? builder.itemColor
                : theme == Theme.DARK
                ? Color.parseColor(DarkPalette.ITEM.colorHex)
                : Color.parseColor(LightPalette.ITEM.colorHex);
        titleAlignment = builder.titleAlignment;
        itemAlignment = builder.itemAlignment;
        this.titleSize = builder.titleSize;
        itemSize = builder.itemSize;
        // With no typeface set, the font is loaded from assets on every construction. This throws
        // if the asset is absent.
        typeface = builder.typeface == null
                ? Typeface.createFromAsset(getContext().getResources()
                .getAssets(), "Roboto-Medium.ttf")
                : builder.typeface;
        // Views must exist before listeners are bound and the title is styled, so these three
        // calls keep this order.
        initViews();
        bindListeners();
        applyTitleStyle();
    }

    private void initViews() {
        // Inflated with the raw context, not the themed one passed to super, so layout attributes
        // do not take the dark or light style.
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_list_custom, null);
        titleView = (TextView) contentView.findViewById(R.id.dialog_list_custom_title);
        listView = (ListView) contentView.findViewById(R.id.dialog_list_custom_list);
        // The adapter receives the builder's array itself, so later changes to that array show up
        // in the list.
        adapter = new ItemAdapter(context, R.layout.item_dialog_list, items);
        listView.setAdapter(adapter);
        // Hands the inflated layout to the base dialog as its body.
        super.setView(contentView);
    }

    private void bindListeners() {
        listView.setOnItemClickListener(new ItemClickDispatcher(this));
    }

    /**
     * The null check covers a layout that lacks the title view; in that case the title is silently
     * not shown.
     */
    private ListDialog applyTitleStyle() {
        if (titleView != null) {
            titleView.setText(title);
            titleView.setTextColor(titleColor);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
            titleView.setTypeface(typeface);
            // Only the horizontal part comes from the alignment; the title is always vertically
            // centered.
            titleView.setGravity(toGravity(titleAlignment) | Gravity.CENTER_VERTICAL);
        }
        return this;
    }

    /**
     * Optional. With no listener set, a click still dismisses the dialog.
     */
    public ListDialog setOnItemClickListener(ItemSelectListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        return this;
    }

    ItemSelectListener itemClickListener;

    @Override
    public ListView getListView() {
        return listView;
    }

    /**
     * The interface On item select listener.
     */
    public interface ItemSelectListener {

        /**
         * On item selected.
         *
         * @param position the position
         * @param items    the items
         * @param item     the item
         */
        void onItemSelected(int position, String[] items, String item);


    }

    /**
     * Builder for ListDialog. Title and items are fixed at construction; every other setting has a
     * default: left alignment, title 22sp, items 18sp, light theme, palette colors.
     */
    public static class Builder {
        private final Context context;
        private Typeface typeface;

        private final String title;

        private final String[] items;

        private Alignment titleAlignment = Alignment.LEFT;
        private Alignment itemAlignment = Alignment.LEFT;
        /**
         * 0 is the "unset" marker resolved in the dialog constructor.
         */
        private int titleColor = 0;
        private int itemColor = 0;
        private int titleSize = 22;
        private int itemSize = 18; // default
        private boolean dark = false;

        /**
         * Instantiates a new Builder.
         *
         * @param context the context
         * @param title   the string resource of the title of list dialog
         * @param items   the string-array resource of the items of list dialog
         */
        public Builder(Context context, int title, int items) {
            this.context = context;
            // Resource ids are resolved immediately, so the context must be usable when the
            // builder is created.
            this.title = this.context.getString(title);
            this.items = this.context.getResources()
                    .getStringArray(items);
        }

        /**
         * Instantiates a new Builder.
         *
         * @param context the context
         * @param title   the title of list dialog
         * @param items   the items of list dialog
         */
        public Builder(Context context, String title, String[] items) {
            this.context = context;
            this.title = title;
            this.items = items;
        }

        /**
         * Sets title color.
         *
         * @param titleColor the title color
         * @return this builder
         */
        public Builder setTitleColor(int titleColor) {
            this.titleColor = titleColor;
            return this;
        }

        /**
         * Sets typeface.
         *
         * @param typeface the typeface
         * @return this builder
         */
        public Builder setTypeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        /**
         * Sets title alignment.
         *
         * @param titleAlignment the title alignment
         * @return this builder
         */
        public Builder setTitleAlignment(Alignment titleAlignment) {
            this.titleAlignment = titleAlignment;
            return this;
        }

        /**
         * Sets title color hex.
         *
         * @param titleColor the title color hex
         * @return this builder
         */
        public Builder setTitleColorHex(String titleColor) {
            // Color.parseColor throws IllegalArgumentException on a malformed string, for example
            // "#12345" or a missing '#'.
            this.titleColor = Color.parseColor(titleColor);
            return this;
        }

        /**
         * Sets dark.
         *
         * @param dark the dark
         * @return this builder
         */
        public Builder setDark(boolean dark) {
            this.dark = dark;
            return this;
        }

        /**
         * Create {@link ListDialog}.
         *
         * @return the {@link ListDialog}
         */
        public ListDialog create() {
            // Each call builds a new dialog and overwrites the shared static item styling.
            return new ListDialog(this);
        }

        /**
         * Sets item color.
         *
         * @param itemColor the item color
         * @return this builder
         */
        public Builder setItemColor(int itemColor) {
            this.itemColor = itemColor;
            return this;
        }

        /**
         * Sets item alignment.
         *
         * @param itemAlignment the item alignment
         * @return this builder
         */
        public Builder setItemAlignment(Alignment itemAlignment) {
            this.itemAlignment = itemAlignment;
            return this;
        }

        /**
         * Sets item color hex.
         *
         * @param itemColor the item color hex
         * @return this builder
         */
        public Builder setItemColorHex(String itemColor) {
            this.itemColor = Color.parseColor(itemColor);
            return this;
        }

        /**
         * Sets Alignment of text in dialog to RIGHT
         * @param rightAligned whether title and items are right aligned
         * @return this builder
         */
        public Builder setRightAligned(boolean rightAligned) {
            // Passing false leaves the earlier alignments untouched; it does not reset them to
            // LEFT.
            if (rightAligned) {
                this.titleAlignment = Alignment.RIGHT;
                this.itemAlignment = Alignment.RIGHT;
            }
            return this;
        }

        /**
         * set title color resource.
         * @param titleColor the color resource of the title
         * @return this builder
         */
        public Builder setTitleColorRes(int titleColor) {
            // Resolved immediately against the builder's context, so any theme applied later does
            // not affect this color.
            this.titleColor =
                    this.context.getResources()
                    .getColor(titleColor);
            return this;
        }

        /**
         * set item color resource.
         * @param itemColor the color resource of the items
         * @return this builder
         */
        public Builder setItemColorRes(int itemColor) {
            this.itemColor =
                    this.context.getResources()
                            .getColor(itemColor);
            return this;
        }

        /**
         * set title text size.
         * @param titleSize the title text size in sp
         * @return this builder
         */
        public Builder setTitleSize(int titleSize) {
            this.titleSize = titleSize;
            return this;
        }

        /**
         * set item text size.
         * @param itemSize the item text size
         * @return this builder
         */
        public Builder setItemSize(int itemSize) {
            // Applied to items through a static field, so it is shared across all open list
            // dialogs.
            this.itemSize = itemSize;
            return this;
        }
    }
}
