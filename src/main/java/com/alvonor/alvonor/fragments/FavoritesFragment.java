/*
 * Lists the articles marked as favourite in Realm for subscribed users, and shows a premium button
 * instead when the subscription value is 0 or 2. Views are built in onViewCreated and filled in
 * onResume, which queries Realm, hands detached copies to the adapter and refreshes visibility.
 * Tapping an article opens the reader for it; a long press asks to unfavourite it, saves the
 * change in an async Realm transaction and then calls onResume again to reload the list.
 */
package com.alvonor.alvonor.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvonor.alvonor.R;
import com.alvonor.alvonor.activities.ReaderNPlayerActivity;
import com.alvonor.alvonor.customUi.YeTextView;
import com.alvonor.alvonor.interfaces.ItemClickCallback;
import com.alvonor.alvonor.models.api.Article;
import com.alvonor.alvonor.models.api.User;
import com.alvonor.alvonor.offline.CuratedArticleAdapter;
import com.alvonor.alvonor.payment.PaymentActivity;
import com.alvonor.alvonor.utils.AccountPrefs;
import com.alvonor.alvonor.utils.AppUtils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

public final class FavoritesFragment extends BaseFragment implements ItemClickCallback {

    private CuratedArticleAdapter adapter;

    private RecyclerView list;
    private View overlay;
    private YeTextView premiumButton;
    /**
     * Read once in createContentView from AccountPrefs; refreshViews uses its subscription value
     * to choose what to show.
     */
    private User user;

    @Override
    public final void onItemClick(int section, int position, Object item) {

        // Items from CuratedArticleAdapter are cast to Article; another item type would throw
        // ClassCastException.
        Article article = (Article) item;
        Bundle extras = new Bundle();
        extras.putSerializable("article_extra", article);
        AppUtils.launchFragmentActivityForResult(this, getActivity(), ReaderNPlayerActivity.class, extras);
    }

    @Override
    public final boolean onItemLongClick(int section, int position, Object item) {

        Article article = (Article) item;

        if (getContext() == null) {
            return false;
        }

        // Asks for confirmation before clearing the favourite flag. Returns false without showing
        // a dialog when getContext() is null.
        new androidx.appcompat.app.AlertDialog.Builder(getContext())
                .setTitle("UnFavourite Book")
                .setMessage("Are you sure you want to UnFavourite \"" + article.getTitle() + "\" Book?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> confirmUnfavourite(article, dialog, which))
                .setNegativeButton(android.R.string.cancel, FavoritesFragment::dismissDialog)
                .create()
                .show();

        return true;
    }

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {

        user = AccountPrefs.getUser(inflater.getContext());

        return inflater.inflate(R.layout.fragment_favorites, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {

        overlay = view.findViewById(R.id.fragment_favorite_overlay);
        list = view.findViewById(R.id.fav_list);
        list.setLayoutManager(new LinearLayoutManager(view.getContext()));
        adapter = new CuratedArticleAdapter(this);
        list.setAdapter(adapter);
        premiumButton = view.findViewById(R.id.activity_fav_premium);
        premiumButton.setOnClickListener(this::openPayment);


        refreshViews();

    }

    private void openPayment(View view) {

        startActivity(new Intent(getContext(), PaymentActivity.class));
    }

    /**
     * Three states: a subscription value of 0 or 2 shows only the premium button; any other value
     * shows the list when the adapter has items and the empty overlay when it has none. The first
     * call, from onViewCreated, runs before onResume loads data, so it sees an empty adapter.
     */
    private void refreshViews() {

        if (user.getIsSubscribe() == 0 || user.getIsSubscribe() == 2) {

            premiumButton.setVisibility(View.VISIBLE);
            overlay.setVisibility(View.GONE);
            list.setVisibility(View.GONE);

        } else {

            if (adapter.getItemCount() > 0) {
                premiumButton.setVisibility(View.GONE);
                overlay.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
            } else {
                overlay.setVisibility(View.VISIBLE);
                list.setVisibility(View.GONE);
                premiumButton.setVisibility(View.GONE);
            }
        }

    }

    private void confirmUnfavourite(Article article, DialogInterface dialog, int which) {

        dialog.dismiss();
        // onResume() is passed as the follow-up so the list and visibility reload after the flag is
        // cleared.
        Realm.getDefaultInstance()
                .executeTransactionAsync(realm -> markUnfavourite(article, realm), this::onResume);
    }

    /**
     * Runs inside the async transaction. The article is a detached copy from onResume, so the
     * cleared flag is saved by copyToRealmOrUpdate, not by the setter alone.
     */
    private static void markUnfavourite(Article article, Realm realm) {
        article.setFavourite(false);
        realm.copyToRealmOrUpdate(article);
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    public final void onResume() {
        super.onResume();
        RealmResults<Article> results = Realm
                .getDefaultInstance()
                .where(Article.class)
                .equalTo("favourite", Boolean.TRUE)
                .findAll();

        // Detached copies let the adapter's articles be changed later, as markUnfavourite does,
        // without an open Realm transaction.
        List<Article> result = Realm.getDefaultInstance().copyFromRealm(results);
        adapter.setArticles(result);

        refreshViews();
    }
}
