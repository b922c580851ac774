/*
 * Plain holder with public fields for one article. The permalinks field starts as an empty list
 * rather than null.
 */
package com.tellalio.android.argus.api.model;

import java.util.ArrayList;
import java.util.List;

public class Article {
    public String subtitle;
    public String category;
    public String title;
    public String authorImage;
    public String id;
    public String thumbnailImage;
    public List<String> permalinks = new ArrayList<String>();
}
