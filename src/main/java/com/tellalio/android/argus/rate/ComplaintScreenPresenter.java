/*
 * Shows the complaint prompt and, when the user answers yes, a support menu anchored to the bottom
 * of the screen. DialogPresenter builds the alert from this presenter's title and labels. The
 * positive listener inflates the support layout into a new Dialog on the screen's activity and
 * wires four rows: knowledge base and suggestion start their activities, report bug hands the same
 * screen to a fresh TechnicalSupportPresenter, and cancel only closes the menu. Every row
 * dismisses the menu after it acts.
 */
package com.tellalio.android.argus.rate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.view.CenteredCustomFontView;

public class ComplaintScreenPresenter extends DialogPresenter {

    @Override
    public String getDialogTitle(Context context) {
        return context.getString(R.string.rater_screen_complaint_title);
    }

    /**
     * The text overloads return the caller's string unchanged, the same as the base class
     * defaults.
     */
    @Override
    public String getDialogNegativeLabel(String azbLeftBtn) {
        return azbLeftBtn;
    }

    @Override
    public String getDialogPositiveLabel(String azbRightBtn) {
        return azbRightBtn;
    }

    @Override
    public String getDialogNegativeLabel(Context context) {
        return context.getString(R.string.complain_dialog_no);
    }

    @Override
    public String getDialogPositiveLabel(Context context) {
        return context.getString(R.string.complain_dialog_yes);
    }

    /**
     * Each call makes a new listener that holds the screen, so the activity is read when the
     * button is clicked rather than when the dialog is built.
     */
    @Override
    public DialogInterface.OnClickListener getPositiveListener(final TechnicalSupportPresenter.Screen screen) {
        return new PositiveButtonOnClickListener(screen);
    }


    private static class PositiveButtonOnClickListener implements DialogInterface.OnClickListener {

        private TechnicalSupportPresenter.Screen mScreen;

        public PositiveButtonOnClickListener(TechnicalSupportPresenter.Screen screen) {
            this.mScreen = screen;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            //Here we are showing bottom sheet dialog
            Activity context = mScreen.getActivity();
            // When ContextUtils reports the activity gone or finishing, no menu is built and only
            // the alert closes.
            if (!ContextUtils.isGoneOrFinishing(context)) {
                // The view is inflated without a parent, and the sheet's size and position are set
                // on the dialog window below.
                View view = mScreen.getActivity().getLayoutInflater().inflate(R.layout.custom_dialog_technical_support, null);
                final Dialog mBottomSheetDialog = new Dialog(mScreen.getActivity(), R.style.MaterialDialogSheet);
                // This has to come before setContentView, because window features cannot be
                // requested once content has been added.
                mBottomSheetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mBottomSheetDialog.setContentView(view);
                mBottomSheetDialog.setCancelable(true);
                // Full width, content height and bottom gravity make this plain Dialog sit like a
                // bottom sheet.
                mBottomSheetDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                mBottomSheetDialog.getWindow().setGravity(Gravity.BOTTOM);
                mBottomSheetDialog.show();

                //Get icons
                CenteredCustomFontView knowledgeBaseIcon = (CenteredCustomFontView) mBottomSheetDialog.findViewById(R.id.knowledgeBaseIcon);
                CenteredCustomFontView suggestionIcon = (CenteredCustomFontView) mBottomSheetDialog.findViewById(R.id.suggestionIcon);
                CenteredCustomFontView reportBugIcon = (CenteredCustomFontView) mBottomSheetDialog.findViewById(R.id.reportBugIcon);
                CenteredCustomFontView cancelIcon = (CenteredCustomFontView) mBottomSheetDialog.findViewById(R.id.cancelIcon);

                // Each icon's text is the value ArgusIconMap holds for its key.
                knowledgeBaseIcon.setText(ArgusIconMap.getInstance().get("knowledge_base"));
                suggestionIcon.setText(ArgusIconMap.getInstance().get("technical_suggestion"));
                reportBugIcon.setText(ArgusIconMap.getInstance().get("report_bug"));
                cancelIcon.setText(ArgusIconMap.getInstance().get("cancel"));

                //Handle bottom sheet buttons clicks
                mBottomSheetDialog.findViewById(R.id.knowledgeBase).setOnClickListener(v -> {
                    Intent intent = new Intent(mScreen.getActivity(), KnowledgeBaseActivity.class);
                    mScreen.getActivity().startActivity(intent);
                    mBottomSheetDialog.dismiss();
                });

                mBottomSheetDialog.findViewById(R.id.giveSuggestion).setOnClickListener(v -> {
                    Intent intent = new Intent(mScreen.getActivity(), SuggestionActivity.class);
                    mScreen.getActivity().startActivity(intent);
                    mBottomSheetDialog.dismiss();
                });

                // Opens technical support on the same screen with a null second argument, then
                // closes the menu.
                mBottomSheetDialog.findViewById(R.id.reportBug).setOnClickListener(v -> {
                    TechnicalSupportPresenter technicalSupportPresenter = new TechnicalSupportPresenter();
                    technicalSupportPresenter.open(mScreen, null);
                    mBottomSheetDialog.dismiss();
                });

                mBottomSheetDialog.findViewById(R.id.dialogButtonCancel).setOnClickListener(v -> {
                    mBottomSheetDialog.dismiss();
                });
            }
        }
    }

}
