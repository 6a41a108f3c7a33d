/*
 * Styles the cards of a sale grid for articles and families. card() sets each card's visibility,
 * half-gap padding and rounded, stroked background, and adds a faint shadow outline when
 * touch-sale styling is on. article(), articleImage() and family() all go through layout(). On its
 * first use, layout() rewraps the caption TextView into a content row holding a round icon and a
 * text column with a price line, then sizes icon, caption and price to the given width and height.
 * The image variants run layout() again from the callback handed to ArticleImages, first restoring
 * the caption's captured text size.
 */
package controles;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.R;

import functions.Functions;

import java.util.Collections;

import pos.bralato.Globals;
import pos.bralato.images.ArticleImages;

final class GridButtonAppearance {
    private GridButtonAppearance() {
    }

    static int px(Context context, int resource) {
        return context.getResources().getDimensionPixelSize(resource);
    }

    /**
     * Overload that passes border index 0 to the full card().
     */
    static void card(Context context, View button, View parent, ImageView image, boolean family, boolean repicar) {
        card(context, button, parent, image, family, repicar, 0);
    }

    static void card(final Context context, View button, View parent, ImageView image, boolean family, boolean repicar,
            int borderIndex) {
        int inset;

        // A repicar card is INVISIBLE rather than GONE, so it keeps its grid cell while staying
        // hidden and disabled.
        button.setVisibility(repicar ? View.INVISIBLE : View.VISIBLE);
        button.setEnabled(!repicar);
        // Half the gap goes on every side of each card, so two neighbours together leave one full
        // gap; a 12px gap gives 6px per side.
        inset = px(context, R.dimen.ui_grid_card_gap) / 2;
        parent.setPadding(inset, inset, inset, inset);
        // The drawable is cleared on both paths so a reused view never keeps an earlier picture.
        image.setImageDrawable(null);
        if (repicar) {
            image.setBackgroundColor(Color.TRANSPARENT);
            // Elevation is reset only under touch-sale styling, the same condition under which the
            // other path sets it.
            if (TouchSaleAppearance.enabled(context))
                button.setElevation(0);
            return;
        }
        GradientDrawable back = new GradientDrawable();
        back.setColor(context.getResources().getColor(R.color.ui_surface));
        back.setCornerRadius(context.getResources().getDimension(R.dimen.ui_grid_radius));
        // Families and articles get different stroke widths; TouchCatalogAppearance.border then
        // receives the drawable together with borderIndex.
        back.setStroke(px(context, family ? R.dimen.ui_grid_family_border_width : R.dimen.ui_grid_article_border_width),
                context.getResources().getColor(R.color.ui_grid_card_border));
        TouchCatalogAppearance.border(context, back, borderIndex);
        image.setBackground(back);
        if (TouchSaleAppearance.enabled(context)) {
            // The outline is inset by the same amount as the parent padding, so the shadow follows
            // the visible card. Math.max keeps right and bottom at least one pixel past left and
            // top even when the view has no size yet; a width of 0 gives inset + 1.
            button.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(inset, inset, Math.max(inset + 1, view.getWidth() - inset),
                            Math.max(inset + 1, view.getHeight() - inset),
                            context.getResources().getDimension(R.dimen.ui_grid_radius));
                    outline.setAlpha(0.12f);
                }
            });
            // The elevation equals one dp in pixels, for example 2px at density 2.
            button.setElevation(context.getResources().getDisplayMetrics().density);
        }
    }

    static void article(Context context, TextView caption, String pricePlain, boolean placeholder, int width, int height) {
        // The placeholder circle shows only when the caller asks for it and the
        // ui_grid_article_placeholder resource is also true.
        placeholder = placeholder && context.getResources().getBoolean(R.bool.ui_grid_article_placeholder);
        layout(context, caption, pricePlain, placeholder, width, height);
    }

    static void articleImage(final Context context, final TextView caption, final String pricePlain, long articleId,
            final int width, final int height) {
        // The size is captured before layout() shrinks it, so every callback pass fits from the
        // same starting size instead of shrinking an already reduced one.
        final float snapshotCaptionSize = caption.getTextSize();
        layout(context, caption, pricePlain, false, width, height);
        // The icon is found as child 0 of the content row (caption, then text column, then row),
        // which exists only after layout() has run.
        final ImageView image = (ImageView) ((LinearLayout) caption.getParent().getParent()).getChildAt(0);
        ArticleImages.bindOptional(image, articleId, () -> {
            caption.setTextSize(TypedValue.COMPLEX_UNIT_PX, snapshotCaptionSize);
            // The icon is shown only if the image really ended up with a drawable.
            layout(context, caption, pricePlain, image.getDrawable() != null, width, height);
        });
    }

    static void family(Context context, TextView caption, long familyId, int width, int height) {
        layout(context, caption, "", false, width, height);
        final ImageView image = (ImageView) ((LinearLayout) caption.getParent().getParent()).getChildAt(0);
        // Here the size is captured after the first layout(), so it is already the size fitted for
        // a card with no icon.
        final float snapshotCaptionSize = caption.getTextSize();
        Runnable show = () -> {
            caption.setTextSize(TypedValue.COMPLEX_UNIT_PX, snapshotCaptionSize);
            layout(context, caption, "", image.getDrawable() != null, width, height);
        };
        ArticleImages.bindFamily(image, familyId, show);
        // show also runs right away, besides being passed to bindFamily, so the card matches
        // whatever drawable the image holds now.
        show.run();
    }

    private static void layout(Context context, TextView caption, String pricePlain, boolean image, int width, int height) {
        LinearLayout content;
        ImageView icon;
        LinearLayout texts;
        TextView price;
        int padding;
        int available;
        int availableWidth;
        int side;
        boolean stacked;
        LinearLayout.LayoutParams iconParams;
        int textWidth;
        int textHeight;
        int lines;
        int priceHeight;
        int captionHeight;

        // An existing content row is reused when the caption's grandparent is tagged
        // article_card_content. Otherwise the caption must sit directly in a FrameLayout, which
        // the cast requires. The built tree puts the icon at index 0 and the texts at 1 in the
        // row, and the caption at 0 and the price at 1 in the texts column; the getChildAt calls
        // below depend on this order.
        if (caption.getParent() instanceof LinearLayout
                && caption.getParent().getParent() instanceof LinearLayout
                && "article_card_content".equals(((View) caption.getParent().getParent()).getTag())) {
            content = (LinearLayout) caption.getParent().getParent();
        } else {
            FrameLayout oldCaptionParent = (FrameLayout) caption.getParent();
            oldCaptionParent.removeView(caption);
            content = new LinearLayout(context);
            content.setTag("article_card_content");
            content.setGravity(Gravity.CENTER);
            content.setOrientation(LinearLayout.HORIZONTAL);
            oldCaptionParent.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            icon = new ImageView(context);
            icon.setTag("article_placeholder");
            content.addView(icon);
            texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setGravity(Gravity.CENTER_VERTICAL);
            content.addView(texts, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            texts.addView(caption, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            price = new TextView(context);
            price.setTag("article_price");
            texts.addView(price);
        }
        padding = px(context, R.dimen.ui_grid_card_padding);
        content.setPadding(padding, padding, padding, padding);
        icon = (ImageView) content.getChildAt(0);
        // Usable height is the height minus the gap and both paddings; height 200, gap 12 and
        // padding 8 give 172.
        available = Math.max(1, height - px(context, R.dimen.ui_grid_card_gap) - 2 * padding);
        // The side is the smallest of the image size, the usable height and a third of the width;
        // with width 300, image size 96 and height 172, that is min(96, 172, 100) = 96.
        side = Math.min(px(context, R.dimen.ui_grid_image_size),
                Math.min(available, width / 3));
        side = Math.max(1, side);
        availableWidth = Math.max(1, width - 2 * padding - px(context, R.dimen.ui_grid_card_gap));
        texts = (LinearLayout) content.getChildAt(1);
        // With an icon, the card stacks vertically when the width left beside the icon is under
        // twice the image size; 276 − 96 − 8 = 172 < 192, so it stacks. Without an icon it never
        // stacks.
        stacked = image && availableWidth - side - px(context, R.dimen.ui_grid_content_gap) < px(context, R.dimen.ui_grid_image_size) * 2;
        content.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        if (stacked)
            side = Math.max(1, Math.min(side, available / 3));
        iconParams = new LinearLayout.LayoutParams(side, side);
        if (stacked)
            iconParams.bottomMargin = Math.min(px(context, R.dimen.ui_grid_content_gap), available / 12);
        else
            iconParams.rightMargin = px(context, R.dimen.ui_grid_content_gap);
        icon.setLayoutParams(iconParams);
        GradientDrawable placeholder = new GradientDrawable();
        placeholder.setShape(GradientDrawable.OVAL);
        placeholder.setColor(context.getResources().getColor(R.color.ui_grid_image_placeholder));
        icon.setBackground(placeholder);
        icon.setVisibility(image ? View.VISIBLE : View.GONE);
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        icon.setClipToOutline(true);
        // Text gets the full width unless the icon sits beside it; in that case the icon and gap
        // are taken off, so 276 − 8 − 96 = 172. When stacked, the text height loses the icon and
        // its margin.
        textWidth = Math.max(1, availableWidth - (stacked || !image ? 0 : px(context, R.dimen.ui_grid_content_gap) + side));
        textHeight = Math.max(1, available - (stacked ? side + iconParams.bottomMargin : 0));
        caption.setGravity(image && !stacked ? Gravity.START : Gravity.CENTER);
        caption.setPadding(0, 0, 0, 0);
        caption.setBackgroundColor(Color.TRANSPARENT);
        // Without the brand palette the caption keeps its current colour, and the price copies
        // that colour below.
        if (context.getResources().getBoolean(R.bool.uiUseBrandPalette))
            caption.setTextColor(context.getResources().getColor(R.color.ui_text));
        lines = context.getResources().getInteger(R.integer.article_button_name_max_lines);
        caption.setMaxLines(lines);
        price = (TextView) texts.getChildAt(1);
        price.setText(pricePlain);
        price.setTextColor(context.getResources().getBoolean(R.bool.uiUseBrandPalette)
                ? context.getResources().getColor(R.color.ui_grid_price_text) : caption.getCurrentTextColor());
        price.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        price.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.ui_grid_price_text_size));
        price.setIncludeFontPadding(false);
        price.setGravity(image && !stacked ? Gravity.START : Gravity.CENTER);
        price.setPadding(0, px(context, R.dimen.ui_grid_price_gap), 0, 0);
        price.setVisibility(pricePlain.isEmpty() ? View.GONE : View.VISIBLE);
        // The price is fitted to one line within the text width and half the text height. Math.min
        // means it never grows past the configured price size.
        if (!pricePlain.isEmpty()) {
            int priceSize = Functions.calculateUniformTextSizePx(price, Collections.singletonList(pricePlain),
                    Collections.singletonList(textWidth), Math.max(1, textHeight / 2), 1);
            Functions.applyFixedTextSizePx(price, Math.min((int) price.getTextSize(), priceSize), 1);
        }
        // The height reserved for the price is its font spacing rounded up plus the gap, or 0 when
        // there is no price, so the caption can use all of textHeight.
        priceHeight = pricePlain.isEmpty() ? 0
                : (int) Math.ceil(price.getPaint().getFontSpacing()) + px(context, R.dimen.ui_grid_price_gap);
        captionHeight = Math.max(1, textHeight - priceHeight);
        // With more than two lines and a fixed base font size, the caption keeps its size and only
        // its line count shrinks to what fits; for example, 100px at a 30px line height allows at
        // most 3 lines. Otherwise its size is fitted and never grows.
        if (lines > 2 && !Functions.isAutomaticFontSize(Globals.baseFontSize)) {
            caption.setMaxLines(Math.max(1, Math.min(lines, captionHeight / Math.max(1, caption.getLineHeight()))));
            caption.setEllipsize(TextUtils.TruncateAt.END);
        } else {
            int captionSize = Functions.calculateUniformTextSizePx(caption,
                    Collections.singletonList(caption.getText().toString()),
                    Collections.singletonList(textWidth), captionHeight, lines);
            Functions.applyFixedTextSizePx(caption, Math.min((int) caption.getTextSize(), captionSize), lines);
        }
        caption.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // The text column gets exactly the width and height used for the fitting above.
        texts.setLayoutParams(new LinearLayout.LayoutParams(textWidth, textHeight));
    }
}
