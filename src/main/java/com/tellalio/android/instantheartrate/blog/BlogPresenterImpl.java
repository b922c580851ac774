/*
 * Loads up to five articles tagged "Heart Health" from the blog API, caches them, and tells a
 * BlogView what to show, using the stored visibility setting and the user's premium status. The
 * constructor reads the setting at once and subscribes to session changes, and each session change
 * reloads the articles. After the first successful load, later refreshes reuse the cache and pass
 * the current premium flag. onDestroy cancels pending requests, drops the view and context, and
 * removes the session observer.
 */
package com.tellalio.android.instantheartrate.blog;

import android.content.Context;
import android.net.Uri;

import com.tellalio.android.argus.BuildConfig;
import com.tellalio.android.argus.FullScreenWebViewActivity;
import com.tellalio.android.argus.api.ApiFactory;
import com.tellalio.android.argus.api.BlogApi;
import com.tellalio.android.argus.api.model.Article;
import com.tellalio.android.argus.api.model.BlogResponse;
import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.events.FBLogEventsHelper;
import com.tellalio.android.argus.utils.Observer;
import com.tellalio.android.instantheartrate.IhrSharedPreferencesHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class BlogPresenterImpl implements BlogPresenter {
    private BlogView view;
    private boolean isPremium;
    private Context context;
    /**
     * Holds the pending article request so onDestroy can dispose it.
     */
    private CompositeDisposable subscriptions = new CompositeDisposable();
    private final FBLogEventsHelper eventLogger;
    private static final String BLOG_TAG = "Heart Health";
    private static final int ARTICLES_LIMIT = 5;
    /**
     * Null until a request succeeds; getArticles fetches only while it is null.
     */
    private List<Article> cachedArticles;

    private Observer<Session> sessionObserver;
    public BlogPresenterImpl(BlogView view, Context context) {
        this.view = view;
        this.context = context;
        eventLogger = new FBLogEventsHelper(context);
        setupPremiumStatus();
        onMenuVisibilityChanged();
        // Every session change goes through getArticles, which reuses the cache once it is filled.
        sessionObserver = (observable, data) -> getArticles();
        SessionController.addDefaultSessionChangeObserver(sessionObserver);
    }


    private void setupPremiumStatus() {
        isPremium = userIsPremium();
    }

    private void getArticles() {
        if (this.cachedArticles != null) {
            view.showArticles(cachedArticles, isPremium);
        } else {
            DisposableSingleObserver<BlogResponse> subscription = new DisposableSingleObserver<BlogResponse>() {
                @Override
                public void onSuccess(BlogResponse blogResponse) {
                    // The first success fills the cache, so later calls skip the network.
                    cachedArticles = blogResponse.pages;
                    view.showArticles(cachedArticles, isPremium);
                }

                @Override
                public void onError(Throwable e) {
                    // The failure is only printed; the section stays empty and the next call tries
                    // again, since nothing was cached.
                    e.printStackTrace();
                }
            };

            BlogApi api = ApiFactory.getBlogApi();
            // The request runs on a new thread and the result is delivered on the main thread,
            // where the view is updated.
            Disposable add = api.getArticles(BLOG_TAG, ARTICLES_LIMIT)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(subscription);
            subscriptions.add(add);
        }
    }

    @Override
    public void onDestroy() {
        // Clearing disposes the pending request, so its callbacks do not reach the view nulled
        // next.
        subscriptions.clear();
        view = null;
        context = null;
        SessionController.deleteDefaultSessionChangeObserver(sessionObserver);
    }

    @Override
    public void onArticleClicked(Article blogItem, int position) {

        // The first article opens for anyone and is not logged; the others are logged, then opened
        // or gated by the premium status read from UserProfile.
        if (position == 0) {
            showArticleArticle(blogItem);
        } else {
            eventLogger.logBlogArticleOpened(blogItem);
            if (this.userIsPremium()) {
                showArticleArticle(blogItem);
            } else {
                this.view.showPremiumWindow();
            }
        }
    }

    public boolean userIsPremium() {
        return PremiumStatus.isPremium(UserProfile.getPremiumStatus());
    }

    private void showArticleArticle(Article article) {
        // An article with no permalinks does nothing; otherwise only the first link is opened,
        // appended to TELLALIO_HOME.
        if (!article.permalinks.isEmpty()) {
            String articleUrl = article.permalinks.get(0);
            FullScreenWebViewActivity.start(Uri.parse(BuildConfig.TELLALIO_HOME + articleUrl), true);
        }
    }

    @Override
    public void onShowMoreHealthArticles() {
        FullScreenWebViewActivity.start(BuildConfig.BLOG_ADDRESS, true);
    }

    @Override
    public boolean onHideMenu() {
        // The stored setting is written before hiding, so a later onMenuVisibilityChanged keeps
        // the section hidden.
        IhrSharedPreferencesHelper.setBlogSectionVisible(false, context);
        view.hide();
        return true;
    }

    @Override
    public void onMenuVisibilityChanged() {
        // The visible branch may start a network request; the hidden branch only hides the view.
        if (IhrSharedPreferencesHelper.isBlogSectionVisible(context)) {
            getArticles();
        } else {
            view.hide();
        }
    }

    @Override
    public void onPremiumStatusDataChanged(PremiumStatus data) {
        // Refreshes the crowns from the cache without refetching, or fetches if nothing is cached
        // yet.
        isPremium = data.isPremium();
        getArticles();
    }
}
