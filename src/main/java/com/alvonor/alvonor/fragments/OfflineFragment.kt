/*
 * Shows the saved offline articles to subscribers and a premium upgrade prompt to others, chosen
 * by the stored user's isSubscribe value. createContentView inflates the layout and attaches an
 * OfflineAdapter that starts empty. For subscribers it then observes the article DAO's live list,
 * which switches the empty view, list and overlay and refills the adapter on each emission.
 * Single-article emissions also read and write the static MainActivity flags shouldShowAds and
 * isSessionRefreshing, so what one emission does depends on what earlier ones left behind.
 */
package com.alvonor.alvonor.fragments

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alvonor.alvonor.R
import com.alvonor.alvonor.activities.MainActivity
import com.alvonor.alvonor.customUi.YeAutoFitTextView
import com.alvonor.alvonor.customUi.YeTextView
import com.alvonor.alvonor.database.DatabaseHolder
import com.alvonor.alvonor.offline.OfflineAdapter
import com.alvonor.alvonor.payment.PaymentActivity
import com.alvonor.alvonor.utils.AccountPrefs
import timber.log.Timber

class OfflineFragment : BaseFragment() {
    lateinit var listView: RecyclerView
    lateinit var adapter: OfflineAdapter

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?): View? {

        val currentUser = AccountPrefs.getUser(inflater.context)


        // Inflate the fragment layout first before using it
        val view = inflater.inflate(R.layout.fragment_offline, container, false)


        listView = view.findViewById<RecyclerView>(R.id.offline_list)!!

        // Initialize adapter
        adapter = OfflineAdapter(requireContext(), ArrayList())
        // The adapter starts with an empty list and gets its rows only later, through
        // updateChapters in the observer below.
        listView.adapter = adapter


        listView.layoutManager = LinearLayoutManager(activity)

        // Fetch data based on premium status
        val articleDao = DatabaseHolder.articleDao(requireContext())


        // Only 0 and 2 count as non-premium; any other value, such as 1, takes the else branch and
        // loads the live list.
        if (currentUser.isSubscribe == 0 || currentUser.isSubscribe == 2) {
            val label: YeTextView? = view.findViewById(R.id.activity_highlights_premium)
            label?.visibility = View.VISIBLE
            // Handle non-premium users (e.g., show upgrade message)
            view.findViewById<LinearLayout>(R.id.empty_view_offline)!!.visibility = View.VISIBLE
            view.findViewById<RecyclerView>(R.id.offline_list)!!.visibility = View.GONE
            view.findViewById<YeAutoFitTextView>(R.id.fragment_highlight_overlay)!!.visibility = View.GONE
            // Tapping the premium label opens PaymentActivity.
            label?.setOnClickListener {

                val i = Intent(requireContext(), PaymentActivity::class.java)
                startActivity(i)
            }
        } else {
            val label: YeTextView? = view.findViewById(R.id.activity_highlights_premium)
            label?.visibility = View.GONE


            // The observer follows the lifecycle of the view inflated in this call, which it writes
            // into, and is removed with it. It fires on each change while the fragment is started.
            articleDao.getAllArticlesLive().observe(viewLifecycleOwner, Observer { articles ->

                if (articles != null && articles.isNotEmpty()) {
                    Timber.d("List Size:" + articles.size)

                    view.findViewById<LinearLayout>(R.id.empty_view_offline)!!.visibility = View.GONE
                    listView.visibility = View.VISIBLE
                    view.findViewById<YeAutoFitTextView>(R.id.fragment_highlight_overlay)!!.visibility = View.GONE

                    // Trace for one article: with shouldShowAds true, the list is shown and
                    // isSessionRefreshing becomes true. The next one-article emission then only
                    // posts the "Offline" title, skips the adapter and clears the flag. A third
                    // emission updates the adapter again.
                    if (articles.size <= 1) {


                        Timber.d("Offline: list less than 1")

                        if (MainActivity.shouldShowAds) {
                            adapter.updateChapters(articles)
                            MainActivity.isSessionRefreshing = true
                            MainActivity.shouldShowAds = false
                            Timber.d("Offline: First Time")
                        } else {

                            if (MainActivity.isSessionRefreshing) {
                                // postValue hands the title to LiveData observers asynchronously
                                // on the main thread.
                                MainActivity.pageTitleLive.postValue("Offline")
                                Timber.d("Offline: Requested")
                                MainActivity.isSessionRefreshing = false
                            } else {

                                adapter.updateChapters(articles)
                                Timber.d("Offline: Nothing match")
                            }
                        }
                    } else {
                        // Two or more articles always refresh the adapter and clear shouldShowAds,
                        // and leave isSessionRefreshing as it was.
                        adapter.updateChapters(articles)
                        MainActivity.shouldShowAds = false
                        Timber.d("Offline: Larger than 1")
                    }
                } else {
                    // An empty or null list sets isSessionRefreshing, so the next one-article
                    // emission posts the title instead of updating the adapter, because
                    // shouldShowAds is now false.
                    Timber.d("List Size is empty or null")
                    view.findViewById<LinearLayout>(R.id.empty_view_offline)!!.visibility = View.VISIBLE
                    view.findViewById<RecyclerView>(R.id.offline_list)!!.visibility = View.GONE
                    view.findViewById<YeAutoFitTextView>(R.id.fragment_highlight_overlay)!!.visibility = View.VISIBLE
                    MainActivity.isSessionRefreshing = true
                    MainActivity.shouldShowAds = false
                }
            })
        }

        return view

    }


    override fun onDestroyView() {

        super.onDestroyView()


    }
}
