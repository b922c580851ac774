/*
 * Holds the views of one totals row and gives setters for its caption, its value and its
 * separator's visibility. TotalsAdapter creates one holder per inflated row and calls these
 * setters on each bind.
 */
package com.tellalio.android.argus.insights.totals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tellalio.android.argus.R;

public class TotalHolder extends RecyclerView.ViewHolder {
    private final TextView caption;
    private final TextView value;
    private final View separator;

    public TotalHolder(View itemView) {
        super(itemView);
        caption = (TextView) itemView.findViewById(R.id.txt_caption);
        value = (TextView) itemView.findViewById(R.id.txt_total_value);
        separator = itemView.findViewById(R.id.separator);
    }

    public void setCaption(String caption) {
        this.caption.setText(caption);
    }

    public void setValue(String value) {
        this.value.setText(value);
    }

    public void setSeparatorVisibility(boolean visibility) {
        // GONE rather than INVISIBLE, so a hidden separator takes up no space in the row.
        separator.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }
}
