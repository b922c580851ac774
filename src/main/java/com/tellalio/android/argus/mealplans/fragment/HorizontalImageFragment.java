/*
 * One pager page that shows meal pictures in one of three modes, chosen by the factory that built
 * it: a row of breakfast, lunch and dinner thumbnails for one day out of a list of day plans; one
 * large meal picture from a single day plan; or one large recipe picture with a favourite toggle.
 * The factories put the index and the data into the argument Bundle, and onCreate reads them back
 * into fields. onCreateView picks the layout from those fields and wires the clicks, and
 * onViewCreated loads the images with Picasso and fills in the texts. A tap sends non-premium
 * users to a premium screen and logs the selection, while premium users open the recipe detail
 * activity.
 */
package com.tellalio.android.argus.mealplans.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.mealplans.activity.MealPlanRecipeDetailActivity;
import com.tellalio.android.argus.mealplans.model.DayPlan;
import com.tellalio.android.argus.mealplans.model.MealPlanRecipe;
import com.tellalio.android.argus.premium.PremiumPurchaseActivity;
import com.tellalio.android.argus.premium.PremiumScreenActivity;
import com.tellalio.android.argus.utils.AZB;
import com.tellalio.android.argus.utils.DeviceUtils;
import com.tellalio.android.argus.utils.picasso.BitmapBorderTransformation;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.facebook.appevents.AppEventsLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HorizontalImageFragment extends Fragment {
  /**
   * Event name and Selection Screen values sent to the AppEventsLogger when a non-premium user
   * taps a page.
   */
  private static final String AA_APPLICATION_PREMIUM_SELECT = "AA_Application Premium Select";
  private static final String SELECTION_SCREEN_VALUE = "Meal Plans Overview - Recipes";
  private static final String SELECTION_SCREEN_VALUE_RECIPE_SELECTION = "Meal Plan Details-Recipes";

  /**
   * Bundle keys. The factories and onCreate use both these constants and the same literal strings,
   * so renaming a key means changing both.
   */
  private static final String ARGUMENT = "index";
  private static final String DAY_PLAN = "DayPlan";
  private static final String SINGLE_DAY_PLAN = "SingleDayPlan";
  private static final String MEAL_PLAN_RECIPES = "MealPlanReceipes";
  private static final String KEY_SELECTION_SCREEN = "Selection Screen";

  @BindView(R.id.breakfast)
  protected ImageView breakfastImage;
  @BindView(R.id.lunch)
  protected ImageView lunchImage;
  @BindView(R.id.dinner)
  protected ImageView dinnerImage;
  @BindView(R.id.mealType)
  protected TextView mealType;
  @BindView(R.id.mealRecipe)
  protected TextView mealRecipe;

  @BindView(R.id.mainView)
  protected LinearLayout mainView;
  @BindView(R.id.mealDetailView)
  protected LinearLayout mealDetailView;
  /**
   * Position of this page. It selects the day in dayPlan, the meal in singleDayPlan (0 breakfast,
   * 1 lunch, 2 dinner), or the recipe in mealPlanRecipe.
   */
  private int indexNumber;
  private ArrayList<DayPlan> dayPlan;
  private DayPlan singleDayPlan;
  private List<MealPlanRecipe> mealPlanRecipe;
  /**
   * Meal type label from the recipe factory. It is shown upper-cased and passed on to the detail
   * activity.
   */
  private String mealLable;
  private CenteredCustomFontView fav;
  /**
   * The listener given to the recipe-list factory; a page that the framework recreates takes its
   * parent fragment, which is the one that gave it.
   */
  private AddRemoveFavouriteItem mAddRemoveFavouriteItem;
  /**
   * Entry point given to the premium screens by single-day and recipe pages; day-list pages pass
   * an empty string.
   */
  private static String MEAL_PLAN_ENTRY_POINT = "MEAL_PLAN";
  private AppEventsLogger mEventsLogger;

  /**
   * Builds a day-list page. The list is stored under the DayPlan key, and the page shows the day
   * at index.
   */
  public static HorizontalImageFragment newInstance(int index, ArrayList<DayPlan> dayPlan) {
    HorizontalImageFragment horizontalPremiumFragment = new HorizontalImageFragment();
    Bundle args = new Bundle();
    args.putInt(ARGUMENT, index);
    args.putSerializable("DayPlan", dayPlan);
    horizontalPremiumFragment.setArguments(args);
    return horizontalPremiumFragment;
  }

  /**
   * Builds a page for one meal of a single day, where index 0, 1 and 2 select breakfast, lunch and
   * dinner.
   */
  public static HorizontalImageFragment newInstance(int index, DayPlan dayPlan) {
    HorizontalImageFragment horizontalPremiumFragment = new HorizontalImageFragment();
    Bundle args = new Bundle();
    args.putInt(ARGUMENT, index);
    args.putSerializable(SINGLE_DAY_PLAN, (Serializable) dayPlan);
    horizontalPremiumFragment.setArguments(args);
    return horizontalPremiumFragment;
  }

  /**
   * Builds a page that carries only its index and none of the three data sets.
   */
  public static HorizontalImageFragment newInstance(int index) {
    HorizontalImageFragment horizontalPremiumFragment = new HorizontalImageFragment();
    Bundle args = new Bundle();
    args.putInt(ARGUMENT, index);
    horizontalPremiumFragment.setArguments(args);
    return horizontalPremiumFragment;
  }

  /**
   * Builds a recipe page. The listener cannot go into the Bundle, so only this instance's field
   * holds it.
   */
  public static HorizontalImageFragment newInstance(int index, String mealType, List<MealPlanRecipe> mealPlanRecipe, AddRemoveFavouriteItem addRemoveFavouriteItem) {
    HorizontalImageFragment horizontalPremiumFragment = new HorizontalImageFragment();
    horizontalPremiumFragment.mAddRemoveFavouriteItem = addRemoveFavouriteItem;
    Bundle args = new Bundle();
    args.putString("MEAL_TYPE", mealType);
    args.putInt(ARGUMENT, index);
    args.putSerializable(MEAL_PLAN_RECIPES, (Serializable) mealPlanRecipe);
    horizontalPremiumFragment.setArguments(args);
    return horizontalPremiumFragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without arguments, the index falls back to 1 and the label to an empty string.
    indexNumber = getArguments() != null ? getArguments().getInt(ARGUMENT) : 1;
    mealLable = getArguments() != null ? getArguments().getString("MEAL_TYPE") : "";
    // Each data set is read only when its key is present, so a page from one of the three data
    // factories has exactly one of dayPlan, singleDayPlan and mealPlanRecipe set.
    if (getArguments().containsKey("DayPlan")) {
      dayPlan = (ArrayList<DayPlan>) getArguments().getSerializable(DAY_PLAN);
    }

    if (getArguments().containsKey("SingleDayPlan")) {
      singleDayPlan = (DayPlan) getArguments().getSerializable(SINGLE_DAY_PLAN);
    }

    if (getArguments().containsKey("MealPlanReceipes")) {
      mealPlanRecipe = (List<MealPlanRecipe>) getArguments().getSerializable(MEAL_PLAN_RECIPES);
    }
    if (mAddRemoveFavouriteItem == null && getParentFragment() instanceof AddRemoveFavouriteItem) {
      mAddRemoveFavouriteItem = (AddRemoveFavouriteItem) getParentFragment();
    }


  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = null;
    // The layout follows the data: the three-thumbnail cell for a day list, and the detailed
    // single-meal cell for a single day or a recipe list.
    if (dayPlan != null) {
      v = inflater.inflate(R.layout.cell_horizontal_meal_images_view, container, false);
    } else if (singleDayPlan != null || mealPlanRecipe != null) {
      v = inflater.inflate(R.layout.cell_detailed_daymeal_view, container, false);

      fav = (CenteredCustomFontView) v.findViewById(R.id.favView);
      // Only recipe pages show the favourite icon, and its first state comes from the recipe's
      // isFavourite flag.
      if (mealPlanRecipe != null) {
        fav.setVisibility(View.VISIBLE);
        if (mealPlanRecipe != null) {
          if (mealPlanRecipe.get(indexNumber).isFavourite) {
            addFavUpdateText();
          } else {
            removeFavUpdateText();
          }
        }
        // The icon is switched before the listener is told, and each tap reads isFavourite from
        // the recipe again. So the toggle alternates only if the listener changes that flag, and
        // mAddRemoveFavouriteItem must be non-null by the time of the tap.
        fav.setOnClickListener(view -> {
          if (mealPlanRecipe.get(indexNumber).isFavourite) {
            removeFavUpdateText();
            mAddRemoveFavouriteItem.onRemoveFav(mealPlanRecipe.get(indexNumber));

          } else {
            addFavUpdateText();
            mAddRemoveFavouriteItem.onAddFav(mealPlanRecipe.get(indexNumber));
          }
        });
      }
    }
    // Binding runs after inflation. It needs all seven ids, including all three meal images, in
    // whichever layout was picked.
    ButterKnife.bind(this, v);


    // Premium status is checked at tap time, so a change in status applies without rebuilding the
    // page.
    v.setOnClickListener(view -> {
      //Check premium status
      if (!PremiumStatus.isPremium(UserProfile.getPremiumStatus())) {
        Bundle parameters = new Bundle();
        // For a non-premium user, each data kind that is set opens the premium screen with its
        // entry point. Recipe pages add no Selection Screen value, so their event carries an empty
        // Bundle.
        if (singleDayPlan != null) {
          parameters.putString(KEY_SELECTION_SCREEN, SELECTION_SCREEN_VALUE_RECIPE_SELECTION);
          openPremiumScreen(MEAL_PLAN_ENTRY_POINT);
        }
        if (dayPlan != null) {
          parameters.putString(KEY_SELECTION_SCREEN, SELECTION_SCREEN_VALUE);
          openPremiumScreen("");

        }
        if (mealPlanRecipe != null) {
          openPremiumScreen(MEAL_PLAN_ENTRY_POINT);
        }

        // mEventsLogger is assigned near the end of onCreateView, before any tap can arrive, so it
        // is set when this runs.
        mEventsLogger.logEvent(AA_APPLICATION_PREMIUM_SELECT, parameters);
      } else {
        if (singleDayPlan != null) {
          // Indexes other than 0, 1 and 2 open nothing.
          switch (indexNumber) {
            case 0:
              MealPlanRecipeDetailActivity.startForResult(getActivity(), singleDayPlan, "breakfast".toUpperCase());
              break;
            case 1:
              MealPlanRecipeDetailActivity.startForResult(getActivity(), singleDayPlan, "lunch".toUpperCase());
              break;
            case 2:
              MealPlanRecipeDetailActivity.startForResult(getActivity(), singleDayPlan, "dinner".toUpperCase());
              break;
          }
        }

        if (mealPlanRecipe != null) {
          // The detail activity gets the recipe at this page's index and the upper-cased meal
          // label; for example, a label of lunch is sent as LUNCH.
          MealPlanRecipeDetailActivity.startForResult(getActivity(), mealPlanRecipe.get(indexNumber), mealLable.toUpperCase());
        }
      }

    });
    mEventsLogger = AppEventsLogger.newLogger(getActivity());
    return v;
  }

  /**
   * Shows the filled favourite glyph from ArgusIconMap in orange. It needs fav to be found and the
   * fragment to be attached to an activity for the colour lookup.
   */
  private void addFavUpdateText() {
    fav.setText(ArgusIconMap.getInstance().get("FB-favON"));
    fav.setTextColor(ContextCompat.getColor(getActivity(), R.color.orange));
  }

  /**
   * Shows the empty favourite glyph in white, under the same preconditions as addFavUpdateText.
   */
  private void removeFavUpdateText() {
    fav.setText(ArgusIconMap.getInstance().get("FB-favOFF"));
    fav.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
  }

  /**
   * If AZB.getCaloriePremiumDetails returns details, the premium screen opens; otherwise the
   * purchase screen opens. Both get the same entry point.
   */
  private void openPremiumScreen(String entryPoint) {
    HashMap<String, Object> premiumDetails = AZB.getCaloriePremiumDetails("calorieapp_premium");
    if (premiumDetails != null) {
      PremiumScreenActivity.startActivityForResult(getActivity(), entryPoint);
    } else {
      PremiumPurchaseActivity.startActivityForResult(getActivity(), entryPoint);

    }
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    if (dayPlan != null) {
      // Thumbnails are 70% of a third of the portrait width, with height 0.7 of the width. For a
      // 1440 px width, 480 * 0.7 gives 336 px wide, and 336 * 0.7 gives 235 px high after the int
      // casts.
      int smallImageWidth = (int) ((DeviceUtils.getDeviceWidthPortait() / 3) * 0.7);
      int smallImageHeight = (int) (smallImageWidth * 0.7);
      // Each meal is loaded only if the day has it, so a missing meal leaves its image view empty.
      if (dayPlan.get(indexNumber).getBreafast() != null) {
        PicassoHttps.getInstance().load(dayPlan.get(indexNumber).getBreafast().pictureUrl)
            .centerCrop().resize(smallImageWidth, smallImageHeight).transform(new BitmapBorderTransformation(10, 0)).into(breakfastImage);
      }
      if (dayPlan.get(indexNumber).getLunch() != null) {
        PicassoHttps.getInstance().load(dayPlan.get(indexNumber).getLunch().pictureUrl)
            .centerCrop().resize(smallImageWidth, smallImageHeight).transform(new BitmapBorderTransformation(10, 0)).into(lunchImage);
      }
      if (dayPlan.get(indexNumber).getDinner() != null) {
        PicassoHttps.getInstance().load(dayPlan.get(indexNumber).getDinner().pictureUrl)
            .resize(smallImageWidth, smallImageHeight).centerCrop().transform(new BitmapBorderTransformation(10, 0)).into(dinnerImage);
      }
    }


    if (singleDayPlan != null) {
      // Large pictures are 70% of the portrait width, with the same 0.7 ratio; for example, 1080
      // px gives 756 by 529 px.
      int bigImageWidth = (int) ((DeviceUtils.getDeviceWidthPortait()) * 0.7);
      int bigImageHeight = (int) (bigImageWidth * 0.7);
      // Only the meal that matches the index is shown. All three meals draw into breakfastImage,
      // and only breakfast gets the egg placeholder while loading.
      if (indexNumber == 0 && singleDayPlan.getBreafast() != null) {
        // As in the day-plan list, a missing meal at this index is skipped.
        PicassoHttps.getInstance().load(singleDayPlan.getBreafast().pictureUrl)
            .placeholder(R.drawable.egg_image).centerCrop().resize(bigImageWidth, bigImageHeight).transform(new BitmapBorderTransformation(10, 0)).into(breakfastImage);
        mealRecipe.setText(singleDayPlan.getBreafast().name);
        mealType.setText("breakfast".toUpperCase());
      }
      if (indexNumber == 1 && singleDayPlan.getLunch() != null) {
        PicassoHttps.getInstance().load(singleDayPlan.getLunch().pictureUrl)
            .centerCrop().resize(bigImageWidth, bigImageHeight).transform(new BitmapBorderTransformation(10, 0)).into(breakfastImage);
        mealRecipe.setText(singleDayPlan.getLunch().name);
        mealType.setText("lunch".toUpperCase());
      }
      if (indexNumber == 2 && singleDayPlan.getDinner() != null) {
        PicassoHttps.getInstance().load(singleDayPlan.getDinner().pictureUrl)
            .centerCrop().resize(bigImageWidth, bigImageHeight).transform(new BitmapBorderTransformation(10, 0)).into(breakfastImage);
        mealRecipe.setText(singleDayPlan.getDinner().name);
        mealType.setText("dinner".toUpperCase());
      }

    }

    // Recipe pages also draw into breakfastImage, and they show the upper-cased meal label as the
    // type.
    if (mealPlanRecipe != null) {
      int bigImageWidth = (int) ((DeviceUtils.getDeviceWidthPortait()) * 0.7);
      int bigImageHeight = (int) (bigImageWidth * 0.7);
      PicassoHttps.getInstance().load(mealPlanRecipe.get(indexNumber).pictureUrl)
          .centerCrop().resize(bigImageWidth, bigImageHeight).transform(new BitmapBorderTransformation(10, 0)).into(breakfastImage);
      mealRecipe.setText(mealPlanRecipe.get(indexNumber).name);
      mealType.setText(mealLable.toUpperCase());
    }

  }
}
