/*
 * Shows curated collections as cards with a name, a description, an image and a count of the
 * titles they hold. A tap is forwarded to the ItemClickCallback with the item and its position.
 * The list is replaced with setItems or extended page by page with addItems, and each change
 * rebinds every row. An optional fixed card width is set at construction.
 */
package com.alvonor.alvonor.offline;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.alvonor.alvonor.R;
import com.alvonor.alvonor.customUi.YeTextView;
import com.alvonor.alvonor.images.ApiUtils;
import com.alvonor.alvonor.interfaces.ItemClickCallback;
import com.alvonor.alvonor.models.api.CuratedItem;

import java.util.List;

import timber.log.Timber;

public final class CuratedItemAdapter extends RecyclerView.Adapter {

    private List<CuratedItem> items;
    private ItemClickCallback<CuratedItem> callback;
    /**
     * Card width in pixels; 0 means match the parent.
     */
    int itemWidth;

    public CuratedItemAdapter(ItemClickCallback<CuratedItem> callback, int width) {
        this.callback = callback;
        itemWidth = width;
    }

    public CuratedItemAdapter(ItemClickCallback<CuratedItem> callback) {
        this.callback = callback;
        itemWidth = 0;
    }

    public final void setItems(List<CuratedItem> items) {
        // Keeps the caller's list by reference, so later addItems calls append into that same
        // object.
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Appends the next page to the items already shown.
     */
    public final void addItems(List<CuratedItem> page) {
        // The first page becomes the backing list itself, so it must be mutable for later addAll
        // calls.
        if (items == null) items = page;
        else items.addAll(page);
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount() {
        if (items == null) return 0;
        return items.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.vh_curated_item, viewGroup, false);
        return new CuratedItemViewHolder(view);
    }

    private void onItemClick(int position, View view) {
        if (callback != null) {
            Timber.d("########Click######");
            // Indexes the list at click time with the position captured at bind time.
            callback.onItemClick(position, 0, items.get(position));
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CuratedItemViewHolder itemViewHolder = (CuratedItemViewHolder)holder;
        CuratedItem item = items.get(position);
        itemViewHolder.title.setText(item.getName());
        itemViewHolder.desc.setText(item.getDescription());

        // Title count = number of comma-separated article ids.
        itemViewHolder.count.setText(item.getArticleIDs().trim().length()<=0 ? "0 Titles" :  (((item.getArticleIDs().length() + 1) - item.getArticleIDs().replace(",", "").length()) + ((item.getArticleIDs().length() + 1 - item.getArticleIDs().replace(",", "").length()) == 1 ? " Title" : " Titles")));

        // fit waits for the view to be measured, then centerCrop fills it without distortion.
        Picasso
                .get()
                .load(ApiUtils.buildUploadUrl(item.getImage()))
                .placeholder(R.drawable.ic_placeholder)
                .fit()
                .centerCrop()
                .into(itemViewHolder.image, null);

        // Re-set on each bind so a recycled holder reports the position of its current row.
        itemViewHolder.itemView.setOnClickListener(v -> onItemClick(position, v));

    }

    final class CuratedItemViewHolder extends RecyclerView.ViewHolder {

        YeTextView title;
        YeTextView desc;
        YeTextView count;
        ImageView image;

        CuratedItemViewHolder(View pV) {
            super(pV);

            // Applied once per holder at creation, using the inflated view's layout params.
            if (itemWidth != 0)
                pV.getLayoutParams().width = itemWidth;
            else
                pV.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

            count = pV.findViewById(R.id.vh_curated_item_count);
            desc = pV.findViewById(R.id.vh_curated_desc);
            title = pV.findViewById(R.id.vh_curated_title);
            image = pV.findViewById(R.id.vh_curated_img);

        }
    }
}
