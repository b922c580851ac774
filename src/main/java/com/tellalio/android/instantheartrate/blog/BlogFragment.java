/*
 * Shows a horizontally scrolling row of blog articles as the view half of a view–presenter pair.
 * It builds BlogPresenterImpl once its views are bound, forwards taps, the menu choice, local
 * broadcasts and premium-status updates to it, and the presenter answers through showArticles,
 * hide or showPremiumWindow. The broadcast receiver is registered in onViewCreated and
 * unregistered in onDestroyView, where the presenter is also torn down. For a non-premium user,
 * every article after the first is marked with a crown.
 */
package com.tellalio.android.instantheartrate.blog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.Article;
import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.deeplink.ParseDeepLinkActivity;
import com.tellalio.android.argus.utils.LooperAwareObservable;
import com.tellalio.android.argus.utils.Observer;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;

import java.util.List;

public class BlogFragment extends Fragment implements BlogView, Observer<PremiumStatus> {

    /**
     * Parsed and handed to ParseDeepLinkActivity when the presenter asks for the premium window.
     */
    private static final String PREMIUM_DEEP_LINK = "com.tellalio.android.argus://asset/purchase";
    private static final String TAG = "BlogFragment";
    @BindView(R.id.fragment_blog_show_more)
    protected View showMoreButton;
    @BindView(R.id.fragment_blog_rv_panel)
    protected RecyclerView recyclerView;
    @BindView(R.id.fragment_blog_setting)
    protected View settings;
    @BindView(R.id.fragment_blog_root)
    protected View root;

    /**
     * Null until onViewCreated runs, which is why the receiver, update and onDestroyView check it
     * first.
     */
    private BlogPresenter presenter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_blog_articles, container, false);
        // Fills the @BindView fields from the inflated layout; onViewCreated relies on
        // showMoreButton and settings being set by this point.
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The presenter's constructor already reads the visibility setting and may call
        // showArticles or hide, so the bound views must exist when it is built here.
        presenter = new BlogPresenterImpl(this, getActivity());
        showMoreButton.setOnClickListener(v -> presenter.onShowMoreHealthArticles());
        settings.setOnClickListener(v -> showMenu());
        // The action string must match exactly, spelling included, the one used by whoever sends
        // the visibility broadcast.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("heartArticlesVisibilty"));
    }

    private void showMenu() {
        PopupMenu popupMenu = new PopupMenu(getActivity(), settings);
        // The clicked item is not inspected, so any entry in blog_menu hides the section;
        // returning the presenter's true marks the click as handled.
        popupMenu.setOnMenuItemClickListener(item ->  presenter.onHideMenu());
        popupMenu.inflate(R.menu.blog_menu);
        popupMenu.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.onDestroy();
        }
        // Pairs with the registration in onViewCreated so the receiver does not outlive the view.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    /**
     * Refreshes the blog section when its visibility setting changes
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Repeats the filter's check, so other actions delivered here are ignored.
            if ("heartArticlesVisibilty".equals(intent.getAction())) {
                if (presenter != null) {
                    presenter.onMenuVisibilityChanged();
                }
            }
        }
    };

    @Override
    public void showArticles(List<Article> articles, boolean isPremium) {
        root.setVisibility(View.VISIBLE);

        // A new layout manager and adapter are set on every call, so each refresh replaces the
        // whole list and the premium flag together.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(new BlogItemAdapter(getActivity(), articles, isPremium));
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setHasFixedSize(true);
        // keeps the parent scroll container from intercepting the horizontal scrolling

        recyclerView.requestDisallowInterceptTouchEvent(true);

    }

    /**
     * Binds each Article to a cell; the article list and the premium flag are fixed for the
     * adapter's lifetime.
     */
    protected class BlogItemAdapter extends RecyclerView.Adapter<BlogItemViewHolder> {

        private final FragmentActivity activity;
        private final List<Article> articles;
        private final boolean isPremium;

        public BlogItemAdapter(FragmentActivity activity, List<Article> articles, boolean isPremium) {
            this.activity = activity;
            this.articles = articles;
            this.isPremium = isPremium;
        }

        @Override
        public BlogItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(this.activity).inflate(R.layout.item_blog_cell, parent, false);
            return new BlogItemViewHolder(v);
        }

        @Override
        public void onBindViewHolder(BlogItemViewHolder holder, int position) {
            // The position captured here is passed to the presenter, which treats index 0 as the
            // free article.
            final Article blogItem = this.articles.get(position);

            holder.articleTitle.setText(blogItem.title);
            holder.root.setOnClickListener(v -> {
                BlogFragment.this.presenter.onArticleClicked(blogItem, position);
            });

            // Example: for a non-premium user, positions 0, 1 and 2 give hidden, shown, shown; for
            // a premium user every crown is hidden.
            holder.premium.setVisibility(showArticleCrown(position) ? View.VISIBLE : View.GONE);
            // The thumbnail is loaded asynchronously into the recycled image view on each bind.
            PicassoHttps.loadBlogImage(blogItem.thumbnailImage, holder.articleImage, BlogFragment.this.getActivity());

        }

        private boolean showArticleCrown(int position) {
            return !isPremium && position != 0;
        }

        @Override
        public int getItemCount() {
            return this.articles.size();
        }
    }

    @Override
    public void showPremiumWindow() {
        ParseDeepLinkActivity.launchDeepLinkActivity(getActivity(), Uri.parse(PREMIUM_DEEP_LINK));
    }

    @Override
    public void hide() {
        this.root.setVisibility(View.GONE);
    }

    /**
     * Arguments are an empty Bundle; the fragment takes no parameters.
     */
    public static BlogFragment newInstance() {
        Bundle args = new Bundle();
        BlogFragment fragment = new BlogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Premium-status updates are ignored until the presenter exists, that is, before
     * onViewCreated.
     */
    @Override
    public void update(LooperAwareObservable<PremiumStatus> observable, PremiumStatus data) {
        if (presenter != null) {
            presenter.onPremiumStatusDataChanged(data);
        }
    }
}
