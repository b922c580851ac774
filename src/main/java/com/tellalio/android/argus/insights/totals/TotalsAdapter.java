/*
 * RecyclerView adapter that shows each TotalsItem as one row with its caption and formatted value.
 * It keeps the list it was given, so value changes made to those items show up after
 * notifyDataSetChanged.
 */
package com.tellalio.android.argus.insights.totals;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellalio.android.argus.R;

import java.util.List;

public class TotalsAdapter extends RecyclerView.Adapter<TotalHolder> {
    private List<TotalsItems.TotalsItem> types;

    public TotalsAdapter(List<TotalsItems.TotalsItem> types) {
        this.types = types;
    }

    @Override
    public TotalHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View layout = inflater.inflate(R.layout.fragments_total_element, parent, false);
        return new TotalHolder(layout);
    }

    @Override
    public void onBindViewHolder(TotalHolder holder, int position) {
        TotalsItems.TotalsItem type = types.get(position);
        holder.setCaption(type.caption);
        holder.setValue(type.getFormattedValue());
        // Every row but the last gets a separator: with 2 items, position 0 shows it and position
        // 1 hides it.
        holder.setSeparatorVisibility(position < getItemCount() - 1);
    }

    @Override
    public int getItemCount() {
        return types.size();
    }
}
