/*
 * Shows the oldest check-in's tags as chips in a flow layout and lets that check-in's owner change
 * them through AddTagsDialogFragment. fillData writes color ids and the dialog text id into the
 * arguments bundle, onCreate reads them back, resolves the colors and hands them to a TagPresenter
 * that draws the tags. refresh turns each stored tag string into a TagElement, taken from the
 * predefined list that TagListFactory keeps for the check-in's type or built on the spot when none
 * matches. The dialog's result comes back through updateSelectedTags, which passes a new CheckIn
 * built from the oldest check-in's values to the listener instead of changing the current one.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.check_ins.details.DetailsBackgroundColorResolver;
import com.tellalio.android.argus.check_ins.details.sections.TagPresenter;
import com.tellalio.android.argus.check_ins.details.sections.descriptors.CheckInFragmentsDescriptor;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.view.CenteredCustomFontView;

import java.util.ArrayList;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

public class TagFragment extends CheckinDetailFragment implements AddTagsDialogFragment.ReturnValueFromAddTagsDialogFragment {

  /**
   * Request code given to setTargetFragment in open() when the dialog is shown.
   */
  public static final int DIALOG_FRAGMENT = 123214444;
  public static final String TAG = TagFragment.class.getSimpleName();
  private static final String LOG_TAG = TAG;

  /**
   * Keys shared by fillData, which writes them, and onCreate, which reads them back.
   */
  public static final String OVAL_DRAWABLE_COLOR_ID = "OVAL_DRAWABLE_COLOR_ID";
  public static final String LEFT_ICON_COLOR_ID = "LEFT_ICON_COLOR_ID";
  public static final String DIVIDER_COLOR_ID = "DIVIDER_COLOR_ID";
  public static final String TEXT_ID = "TEXT_ID_KEY";
  public static final String TAG_TEXT_COLOR_ID = "TAG_TEXT_COLOR_ID";

  /**
   * String resource id passed on to AddTagsDialogFragment.newInstance.
   */
  private int textInformationId;

  private int leftIconColorId;
  private int dividerColorId;
  private TagPresenter tagPresenter;

  private TextView addTags;
  private FlowLayout flowLayout;
  private View root;

  /**
   * Points at the list TagListFactory holds for this type, not a copy. It is null when the factory
   * has no entry for the type, and then every stored tag becomes a custom element in refresh.
   */
  @Nullable
  private ArrayList<TagElement> mArrayTagList;

  /**
   * Taps on the root or on the add-tags label open the dialog only when isCurrentUser accepts the
   * oldest check-in; any other tap is ignored.
   */
  View.OnClickListener openDialog = view -> {
    if (CheckInFragmentsDescriptor.isCurrentUser(getOldestCheckIn())) {
      open();
    }
  };


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // When the fragment is recreated the saved state bundle is read; otherwise the arguments
    // filled by fillData are read.
    Bundle args = (savedInstanceState != null) ? savedInstanceState : getArguments();

    // getOldestCheckIn() is used here with no null check, so a check-in must already be present
    // when onCreate runs.
    mArrayTagList = TagListFactory.getInstance().getTagsByType(getOldestCheckIn().getType());
    textInformationId = args.getInt(TEXT_ID);
    // Any key missing from the bundle falls back to R.color.white. The ids are turned into real
    // colors just below, and only the two tag colors go to the presenter.
    leftIconColorId = args.getInt(LEFT_ICON_COLOR_ID, R.color.white);
    dividerColorId = args.getInt(DIVIDER_COLOR_ID, R.color.white);
    int ovalDrawableColorId = args.getInt(OVAL_DRAWABLE_COLOR_ID, R.color.white);
    int tagTextColorId = args.getInt(TAG_TEXT_COLOR_ID, R.color.white);
    int tagOvalAndIconColor = ContextCompat.getColor(getActivity(), ovalDrawableColorId);
    int tagTextColor = ContextCompat.getColor(getActivity(), tagTextColorId);

    tagPresenter = new TagPresenter(getActivity());
    tagPresenter.setTagTextColor(tagTextColor);
    tagPresenter.setTagOvalAndIconColor(tagOvalAndIconColor);
  }

  @Override
  public void refresh(List<ICheckIn> checkIns) {
    // shouldShowFragment always returns true here, so visibility depends only on whether an oldest
    // check-in exists. The add-tags label shows only when that check-in has a null or empty tag
    // list.
    if (shouldShowFragment() && getOldestCheckIn() != null) {
      root.setVisibility(View.VISIBLE);
      if (getOldestCheckIn().getTags() == null || getOldestCheckIn().getTags().isEmpty()) {
        addTags.setVisibility(View.VISIBLE);
      } else {
        addTags.setVisibility(View.GONE);
      }
    } else {
      // root is assigned in onCreateView, so refresh must not run before the view exists.
      // Returning here leaves the chips as they were.
      root.setVisibility(View.GONE);
      return;
    }
    // Keeps the stored order. For example, stored tags ["beforeLunch", "gym"] on a glucose
    // check-in give the predefined glucose entry whose server tag is "beforeLunch", then a new
    // selected element with "gym" as both its first and third argument.
    ArrayList<TagElement> tagList = new ArrayList<>();
    if (getOldestCheckIn().getTags() != null) {
      for (String tag : getOldestCheckIn().getTags()) {
        TagElement element = findInInputListOrNull(tag);
        if (element == null) {
          // Tags not among the predefined ones are shown as user custom tags
          element = new TagElement(tag, "USER_CUSTOM_TAG", tag, true);
          element.setSelected(true);
        }
        tagList.add(element);
      }
    }
    // The presenter receives the whole list and renders it inside flowLayout.
    tagPresenter.updateTagsInViewGroup(flowLayout, tagList);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    root = inflater.inflate(R.layout.fragment_tag, container, false);
    flowLayout = (FlowLayout) root.findViewById(R.id.fragment_tag_gridview);
    addTags = (TextView) root.findViewById(R.id.fragment_tag_add_tags);
    // One left-icon color is used for both the add-tags label and the icon.
    addTags.setTextColor(ContextCompat.getColor(getActivity(), leftIconColorId));
    CenteredCustomFontView icon = (CenteredCustomFontView) root.findViewById(R.id.fragment_tag_icon);
    icon.setTextColor(ContextCompat.getColor(getActivity(), leftIconColorId));

    // The glyph is looked up under "USER_CUSTOM_TAG", the same key that refresh gives to unmatched
    // tags.
    icon.setText(ArgusIconMap.getInstance().get("USER_CUSTOM_TAG"));

    root.setOnClickListener(openDialog);
    addTags.setOnClickListener(openDialog);

    return root;
  }

  @Override
  public int getBackgroundColor() {
    // Starts from the toolbar color and switches to white when colors are inverted or the type is
    // "activity" or "status". With no oldest check-in, the toolbar color is returned and the view
    // is not touched.
    int backgroundColor = DetailsBackgroundColorResolver.getToolbarColor(getActivityDefinition());
    if (getOldestCheckIn() != null) {
      if (DetailsBackgroundColorResolver.shouldColorsBeInverted(getActivityDefinition()) ||
              "activity".equals(getOldestCheckIn().getType()) || "status".equals(getOldestCheckIn().getType())) {
        backgroundColor = Color.WHITE;
      }
      View view = getView();
      if (view != null) {
        view.setBackgroundColor(backgroundColor);
      }
    }
    return backgroundColor;
  }


  @Nullable
  private TagElement findInInputListOrNull(String tag) {
    if (mArrayTagList != null) {
      for (TagElement element : mArrayTagList) {
        // Exact, case-sensitive match on the server tag; the first match in list order wins.
        if (element.getServerTag().equals(tag)) {
          return element;
        }
      }
    }
    return null;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    view.findViewById(R.id.fragment_tag_divider).setBackgroundColor(getResources().getColor(dividerColorId));
    // First fill of the chips, run once the views from onCreateView are bound and the divider is
    // colored.
    refresh(getCheckIns());
  }

  private void open() {
    // Copies the current tags into a new list, which stays empty when the check-in has no tags.
    ArrayList<String> userTags = new ArrayList<>();
    if (getOldestCheckIn() != null && getOldestCheckIn().getTags() != null) {
      userTags.addAll(getOldestCheckIn().getTags());
    }
    AddTagsDialogFragment addTagsDialogFragment = AddTagsDialogFragment.newInstance(userTags, mArrayTagList, textInformationId);
    addTagsDialogFragment.setTargetFragment(this, DIALOG_FRAGMENT);
    addTagsDialogFragment.show(getFragmentManager(), AddTagsDialogFragment.class.getSimpleName());
  }

  @Override
  public void updateSelectedTags(List<String> getNewOutputList) {
    if (getOldestCheckIn() != null) {
      // The new CheckIn gets the oldest check-in's primary and secondary values, its own version
      // plus one, and the dialog's tags. Nothing is sent when there is no oldest check-in or no
      // listener.
      CheckIn newCheckIn = new CheckIn(getOldestCheckIn().getPrimaryValues(), getOldestCheckIn().getSecondaryValues());
      newCheckIn.setVersion(newCheckIn.getVersion() + 1);
      newCheckIn.setTags(getNewOutputList);
      if (mListener != null) {
        mListener.onUpdateCheckIn(newCheckIn);
      }
    }
  }

  @Override
  public String getType() {
    // Returns an empty string instead of null when no check-in is loaded.
    return getOldestCheckIn() != null ? getOldestCheckIn().getType() : "";
  }

  @Override
  public String getSubtype() {
    return getOldestCheckIn() != null ? getOldestCheckIn().getSubtype() : "";
  }

  @Override
  public String getDetailFragmentTag() {
    return TAG;
  }

  @Override
  public boolean shouldShowFragment() {
    return true;
  }

  @Override
  public void fillData(@NonNull Bundle bundle, @NonNull CheckInFragmentsDescriptor detailDescriptor) {
    super.fillData(bundle, detailDescriptor);
    // Each value is stored under the key that onCreate reads, so a key missing here falls back to
    // white there.
    bundle.putInt(OVAL_DRAWABLE_COLOR_ID, detailDescriptor.getOvalAndTagColorId());
    bundle.putInt(LEFT_ICON_COLOR_ID, detailDescriptor.getLeftIconColorId());
    bundle.putInt(DIVIDER_COLOR_ID, detailDescriptor.getDividerColorId());
    bundle.putInt(TEXT_ID, detailDescriptor.getTagDialogTextId());
    bundle.putInt(TAG_TEXT_COLOR_ID, detailDescriptor.getTagTextColorId());
  }

  @Override
  public Editability getEditability() {
    return Editability.INLINE_OR_COMPLETION;
  }
}
