/*
 * Inflates the shared search layout and builds the user list adapter, using the subclass's
 * checkbox visibility. It then wires the search field so that each finished edit hands the full
 * text to the subclass. Subclasses supply the caption, the keyboard choice and the save action.
 * They can report download counts, which reach the host only when it implements
 * UserPointerListFragment.OnDataDownloaded.
 */
package com.tellalio.android.argus.community;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.community.twoline.UserPointerTwoLineListAdapter;
import com.tellalio.android.argus.main_menu.TitledFragment;
import com.tellalio.android.argus.utils.KeyboardUtils;

/**
 * Base of the people pickers hosted by FriendsActivity: a search field over a list of users. Each
 * change of the search text goes to onNewSearch; the host's done action calls onSave.
 */
public abstract class AbstractFriendsFragment extends TitledFragment {

    protected ListView listView;
    protected UserPointerTwoLineListAdapter adapter;
    protected EditText searchEditText;
    private CharSequence pageTitle;

    /**
     * Read once, in onCreateView. If true, the search field takes focus and the soft keyboard
     * opens as soon as the view is built.
     */
    protected abstract boolean showKeyboardOnStart();

    /**
     * Gets the whole current text after each edit, not just the change. Clearing the field passes
     * "".
     */
    protected abstract void onNewSearch(String filterQuery);

    public abstract String getSearchCaption();

    /**
     * Read only when the adapter is built, so a changed answer shows only after the view is
     * created again.
     */
    public abstract int getCheckboxVisibility();

    public abstract void onSave();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_friends_search, container, false);
        listView = (ListView) view.findViewById(R.id.fragment_friends_search_list_view);
        searchEditText = (EditText) view.findViewById(R.id.fragment_friends_search_edit_text);

        // The title and description colours each become a single-colour state list. The second
        // colour slot is passed as null.
        final ColorStateList titleColor = ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.friends_search_title_color));
        final ColorStateList descriptionColor = ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.friends_search_description_color));
        adapter = new UserPointerTwoLineListAdapter(getActivity(), titleColor, null, descriptionColor, getCheckboxVisibility());
        listView.setAdapter(adapter);

        searchEditText.setHint(getSearchCaption());
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only afterTextChanged does anything, so every keystroke starts one search with
                // the complete text.
                onNewSearch(s.toString());
            }
        });
        if (showKeyboardOnStart()) {
            searchEditText.requestFocus();
            KeyboardUtils.showSoftKeyboard(searchEditText);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Views are dropped when the view is destroyed. The adapter field is not cleared, and it
        // is replaced on the next onCreateView.
        listView = null;
        searchEditText = null;
        super.onDestroyView();
    }

    /**
     * Reports a finished download to the host activity when it listens for them.
     */
    protected void onDataDownloadedSuccess(CharSequence title, int count) {
        final Context activity = getActivity();
        // A host that does not implement the callback never hears of the download. The title
        // reaches it as a String, or null.
        if (activity instanceof UserPointerListFragment.OnDataDownloaded) {
            ((UserPointerListFragment.OnDataDownloaded) activity).onDataDownloadedSuccess(
                    title == null ? null : title.toString(), count);
        }
    }

    @Override
    public CharSequence getPageTitle() {
        // Until setPageTitle gives a non-null value, the tab shows the search caption.
        return pageTitle == null ? getSearchCaption() : pageTitle;
    }

    @Override
    public void setPageTitle(CharSequence pageTitle) {
        this.pageTitle = pageTitle;
    }
}
