/*
 * RecyclerView adapter that shows article categories as cards with an image, a name and a
 * description. A tap on a card is forwarded to the ItemClickCallback with the category and its
 * position. The list can be replaced with setCategories or extended page by page with
 * addCategories; both redraw every row. An optional fixed width given at construction applies to
 * every card; otherwise cards match the parent's width.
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
import com.alvonor.alvonor.models.api.ArticleCategory;

import java.util.List;

import timber.log.Timber;

public final class CategoryAdapter extends RecyclerView.Adapter {

    /**
     * Stays null until data arrives; getItemCount treats null as an empty list.
     */
    private List<ArticleCategory> categories = null;
    ItemClickCallback<ArticleCategory> callback;
    /**
     * Card width in pixels; 0 means match the parent.
     */
    int itemWidth;

    public CategoryAdapter(ItemClickCallback<ArticleCategory> callback, int width) {
        itemWidth = width;
        this.callback = callback;
    }

    public CategoryAdapter(ItemClickCallback<ArticleCategory> callback) {
        this.callback = callback;
        itemWidth = 0;
    }

    public final void setCategories(List<ArticleCategory> categories) {
        // Keeps the caller's list by reference, so later addCategories calls append into that same
        // object.
        this.categories = categories;
        notifyDataSetChanged();
    }

    /**
     * Appends the next page to the categories already shown.
     */
    public final void addCategories(List<ArticleCategory> page) {
        // The first page becomes the backing list itself, so it must be mutable; later pages are
        // added into it with addAll.
        if (categories == null) categories = page;
        else categories.addAll(page);
        // Rebinds every row rather than only the inserted range.
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount() {
        if (categories == null) return 0;
        return categories.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.vh_home_category, viewGroup, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((CategoryViewHolder)holder).bind(categories.get(position), position);
    }

    final class CategoryViewHolder extends RecyclerView.ViewHolder {

        private YeTextView title;

        private YeTextView desc;
        private ImageView image;

        CategoryViewHolder(View pV) {
            super(pV);

            // The width is applied once per holder. This relies on the view being inflated with
            // its parent so that its layout params exist.
            if (itemWidth != 0)
                pV.getLayoutParams().width = itemWidth;
            else
                pV.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

            desc = pV.findViewById(R.id.vh_home_category_desc);
            image = pV.findViewById(R.id.vh_home_category_img);
            image.setVisibility(View.VISIBLE);
            title = pV.findViewById(R.id.vh_home_category_title);

        }

        final void bind(ArticleCategory category, int position) {
            image.setVisibility(View.VISIBLE);
            // The listener is replaced on each bind, so it always carries the category and
            // position of the current row.
            itemView.setOnClickListener(view -> onCategoryClick(position, category, view));

            Picasso
                    .get()
                    .load(ApiUtils.buildUploadUrl(category.getImage()))
                    .placeholder(R.drawable.ic_placeholder)
                    .into(image, null);

            title.setText(category.getName());
            String description = category.getDescription();
            // An empty or null description hides the view so the card closes the gap.
            if (description == null || description.isEmpty())
                desc.setVisibility(View.GONE);
            else {
                // Multiline mode removes every line that holds only spaces or tabs. For example,
                // "A\n\n  \nB" becomes "A\nB".
                description = description.replaceAll("(?m)^[ \\t]*\\r?\\n", "");
                desc.setVisibility(View.VISIBLE);
                desc.setText(description);
            }
        }

        private void onCategoryClick(int position, ArticleCategory category, View view) {
            if (callback != null) {
                Timber.d("########Click######");
                // The view type argument is always 0 here.
                callback.onItemClick(position, 0, category);
            }
        }
    }
}
