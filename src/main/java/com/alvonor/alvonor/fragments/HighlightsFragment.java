/*
 * Shows the user's highlights to subscribers, with the same premium-button, list and empty-overlay
 * states as the favourites screen, chosen by the subscription value. onResume calls setFilter with
 * empty text and then refreshes visibility. Tapping a highlight looks up its article in Realm by
 * id and opens the reader with a detached copy; long presses are not handled.
 */
package com.alvonor.alvonor.fragments;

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
import com.alvonor.alvonor.models.Reader.Highlight;
import com.alvonor.alvonor.models.api.Article;
import com.alvonor.alvonor.models.api.User;
import com.alvonor.alvonor.offline.HighlightAdapter;
import com.alvonor.alvonor.payment.PaymentActivity;
import com.alvonor.alvonor.utils.AccountPrefs;
import com.alvonor.alvonor.utils.AppUtils;

import io.realm.Realm;

public final class HighlightsFragment extends BaseFragment implements ItemClickCallback {

    private HighlightAdapter adapter;
    private RecyclerView list;
    private View overlay;
    private YeTextView premiumButton;
    /**
     * Loaded once in createContentView and read by refreshViews for the subscription value.
     */
    private User user;

    @Override
    public final void onItemClick(int section, int position, Object item) {

        Highlight highlight = (Highlight) item;

        // Taps are ignored unless both getContext() and getActivity() are non-null.
        if (getContext() == null || getActivity() == null) {
            return;
        }

        // When no stored article has the highlight's article id, the tap does nothing.
        Article article = Realm.getDefaultInstance()
                .where(Article.class)
                .equalTo("id", highlight.getArticleId())
                .findFirst();

        if (article != null) {
            // Copied out of Realm before it goes into the Bundle, so the extra holds a plain
            // object rather than a managed one.
            article = Realm.getDefaultInstance().copyFromRealm(article);
            Bundle extras = new Bundle();
            extras.putSerializable("article_extra", article);
            AppUtils.launchFragmentActivityForResult(this, getActivity(), ReaderNPlayerActivity.class, extras);
        }

    }

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {

        user = AccountPrefs.getUser(inflater.getContext());

        return inflater.inflate(R.layout.fragment_highlights, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {

        overlay = view.findViewById(R.id.fragment_highlight_overlay);
        list = view.findViewById(R.id.highlights_list);
        list.setLayoutManager(new LinearLayoutManager(view.getContext()));
        adapter = new HighlightAdapter(this);
        list.setAdapter(adapter);
        premiumButton = view.findViewById(R.id.activity_highlights_premium);

        premiumButton.setOnClickListener(this::openPayment);

        refreshViews();
    }

    private void openPayment(View view) {

        startActivity(new Intent(getContext(), PaymentActivity.class));

    }

    private void refreshViews() {

        // Values 0 and 2 count as not subscribed; any other value takes the subscriber path.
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

    @Override
    public final void onResume() {
        super.onResume();
        // Called with empty text on every resume, before refreshViews reads the adapter's item
        // count.
        adapter.setFilter("");
        refreshViews();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returning false leaves long presses unconsumed.
     */
    @Override
    public final boolean onItemLongClick(int section, int position, Object item) {
        return false;
    }
}
