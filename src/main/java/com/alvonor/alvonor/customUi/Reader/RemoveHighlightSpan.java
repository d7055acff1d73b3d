/*
 * A clickable span that paints a highlight and, when tapped, opens a modal drop-down anchored to
 * the tapped view. Choosing the drop-down's item dismisses it and deletes every Highlight record
 * whose id matches this span in an asynchronous Realm transaction, then shows a toast on success.
 * The highlighted flag picks between two fixed color schemes for the background and text.
 */
package com.alvonor.alvonor.customUi.Reader;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.alvonor.alvonor.R;
import com.alvonor.alvonor.customUi.dropdown.DropDownDialog;
import com.alvonor.alvonor.customUi.dropdown.DropDownItemHandler;
import com.alvonor.alvonor.models.Reader.Highlight;
import com.alvonor.alvonor.utils.DropDownClickListener;
import com.alvonor.alvonor.utils.ReaderMenuListeners.MenuItemClickListener;

import io.realm.Realm;

@SuppressWarnings("deprecation")
public final class RemoveHighlightSpan extends ClickableSpan {
    /**
     * Selects the color scheme only; it never changes after construction.
     */
    private boolean highlighted = false;
    /**
     * Matched against the Highlight "id" field when deleting.
     */
    private long highlightId;
    
    public RemoveHighlightSpan(boolean highlighted, long highlightId) {
        this.highlighted = highlighted;
        this.highlightId = highlightId;
    }
    
    @Override
    public final void onClick(final View view) {
        // The view id, position and data of the clicked item are ignored; any click deletes the
        // highlight.
        MenuItemClickListener menuItemClickListener = new MenuItemClickListener() {
            @Override
            public final void onMenuItemClick(final int viewId, final int position, final Object data, DropDownItemHandler itemHandler) {
                itemHandler.dismiss();
                // The transaction runs off the calling thread, and the success callback comes back
                // on it, so the toast can use the view's context.
                Realm.getDefaultInstance().executeTransactionAsync(new Realm.Transaction() {
                    @Override
                    public final void execute(final Realm realm) {
                        // No matching record makes this a no-op; duplicate ids are all deleted.
                        realm.where(Highlight.class).equalTo("id", Long.valueOf(highlightId)).findAll().deleteAllFromRealm();
                    }
                }, new Realm.Transaction.OnSuccess() {
                    @Override
                    public final void onSuccess() {
                        Toast.makeText(view.getContext(), R.string.highlight_removed, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        };
        DropDownDialog.DropDownBuilder builder = new DropDownDialog.DropDownBuilder(view.getContext());
        builder.anchorView = view;
        builder.dismissListener = null;
        builder.text = "";
        builder.showArrow = false;
        builder.animated = false;
        builder.gravity = Gravity.BOTTOM;
        // Neither outside nor inside touches dismiss it through these flags, so dismissal is left
        // to the item handler's dismiss call.
        builder.dismissOnOutsideTouch = false;
        builder.dismissOnInsideTouch = false;
        builder.modal = true;
        // setContentLayout returns a builder, and the overlay flag is set on that returned builder
        // before build.
        DropDownDialog.DropDownBuilder layoutBuilder = builder.setContentLayout(R.layout.remove_highlight_drop_down);
        layoutBuilder.transparentOverlay = true;
        DropDownDialog removeHighlightDropDown = layoutBuilder.build();
        // Clicks anywhere in the content view go through DropDownClickListener to the listener
        // above.
        removeHighlightDropDown.contentView.setOnClickListener(new DropDownClickListener(menuItemClickListener, removeHighlightDropDown));
        removeHighlightDropDown.show();
    }
    
    @Override
    public final void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // The color string is parsed again on every draw.
        ds.bgColor = Color.parseColor(highlighted ? "#0078a6" : "#e1ff00");
        ds.setUnderlineText(false);
        ds.linkColor = highlighted ? Color.WHITE : Color.BLACK;
        ds.setColor(highlighted ? Color.WHITE : Color.BLACK);
    }
    
}
