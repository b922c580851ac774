/*
 * Screen operations the presenter drives: list articles, open the premium offer, hide the section.
 */
package com.tellalio.android.instantheartrate.blog;

import com.tellalio.android.argus.api.model.Article;

import java.util.List;

public interface BlogView {
    void showArticles(List<Article> articles, boolean isPremium);

    void showPremiumWindow();

    void hide();
}
