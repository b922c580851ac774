/*
 * Wraps the article list of a blog response. The pages field starts empty rather than null.
 */
package com.tellalio.android.argus.api.model;

import java.util.ArrayList;
import java.util.List;

public class BlogResponse {

    public List<Article> pages = new ArrayList<Article>();

}
