/*
 * User actions and lifecycle events that the blog view forwards to its presenter, including
 * premium-status changes.
 */
package com.tellalio.android.instantheartrate.blog;

import com.tellalio.android.argus.api.model.Article;
import com.tellalio.android.argus.api.model.PremiumStatus;

public interface BlogPresenter {

    void onDestroy();

    void onArticleClicked(Article blogItem, int position);

    void onShowMoreHealthArticles();

    boolean onHideMenu();

    void onMenuVisibilityChanged();

    void onPremiumStatusDataChanged(PremiumStatus data);
}
