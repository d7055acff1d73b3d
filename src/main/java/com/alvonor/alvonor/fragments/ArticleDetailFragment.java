/*
 * Shows the reader article detail layout, inflated without attaching it to the container, and
 * clears the root view's background to transparent once the view exists so whatever lies behind
 * the fragment shows through.
 */
package com.alvonor.alvonor.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.alvonor.alvonor.R;

public final class ArticleDetailFragment extends Fragment {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reader_article_detail, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after inflation, so it replaces any background the layout itself sets on the root.
        view.setBackgroundColor(Color.TRANSPARENT);
    }
}
