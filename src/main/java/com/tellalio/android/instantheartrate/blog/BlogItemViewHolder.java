/*
 * Holds one article cell's title, thumbnail, clickable root and crown views. ButterKnife binds
 * them in the constructor, so the adapter can use the public fields directly.
 */
package com.tellalio.android.instantheartrate.blog;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tellalio.android.argus.R;

public class BlogItemViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.item_bloc_cell_text)
    public TextView articleTitle;
    @BindView(R.id.item_blog_cell_photo)
    public ImageView articleImage;
    @BindView(R.id.item_blog_cell_root)
    public View root;
    @BindView(R.id.item_blog_cell_premium_crown)
    public View premium;

    public BlogItemViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }
}
