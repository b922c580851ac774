/*
 * Fragment showing one page of a horizontally paged premium list. newInstance stores the page
 * index and the full list of page maps in the arguments bundle, and onCreate reads them back.
 * onCreateView then binds the three text views and fills each one from the page map when its key
 * is present.
 */
package com.tellalio.android.argus.premium;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tellalio.android.argus.R;

import java.util.ArrayList;
import java.util.HashMap;

public class HorizontalPremiumFragment extends Fragment {

    //** Variables

    private int indexNumber;
    private ArrayList<HashMap<String,Object>> premiumPages;
    private static final String ARGUMENT = "index";
    private static final String PREMIUM_PAGES ="PremiumPages";
    private static final String KEY_TITLE = "title";
    private static final String KEY_SUBTITLE = "subtitle";
    private static final String KEY_HEADER = "header";
    /**
     * Static, so each newInstance call overwrites the one value shared by all instances.
     */
    static String premiumBaseUrl;

    @BindView(R.id.title)protected TextView title;
    @BindView(R.id.header)protected TextView header;
    @BindView(R.id.subtitle)protected TextView subtitle;


    //** Fragment Setup

    public static HorizontalPremiumFragment newInstance(String premiumBaseUrl, int position, ArrayList<HashMap<String,Object>> premiumPages) {
        HorizontalPremiumFragment horizontalCell = new HorizontalPremiumFragment();
        Bundle args = new Bundle();
        HorizontalPremiumFragment.premiumBaseUrl = premiumBaseUrl;
        args.putInt(ARGUMENT, position);
        // The list is stored as Serializable, so its maps and their values must be serializable
        // for the bundle to be saved and restored.
        args.putSerializable(PREMIUM_PAGES,premiumPages);
        horizontalCell.setArguments(args);
        return horizontalCell;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to index 1 when no arguments were set.
        indexNumber = getArguments() != null ? getArguments().getInt(ARGUMENT) : 1;
        premiumPages = (ArrayList<HashMap<String,Object>>) getArguments().getSerializable(PREMIUM_PAGES);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View incomingView = inflater.inflate(R.layout.cell_horizontal_view, container, false);
        ButterKnife.bind(this, incomingView);
        if(premiumPages != null){
            // The index selects from the whole list, so it must be within its bounds; for example,
            // position 2 shows the third page.
            HashMap<String,Object> pageMap = premiumPages.get(indexNumber);
            if(pageMap != null){
                if(pageMap.containsKey(KEY_TITLE)){
                    title.setText(pageMap.get(KEY_TITLE).toString());
                }
                if(pageMap.containsKey(KEY_HEADER)){
                    header.setText(pageMap.get(KEY_HEADER).toString());
                }
                if(pageMap.containsKey(KEY_SUBTITLE)){
                    subtitle.setText(pageMap.get(KEY_SUBTITLE).toString());
                }
            }
        }
        return incomingView;
    }



}
