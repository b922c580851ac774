/*
 * Fetches an e-mail invitation template from the API and hands it to an e-mail app. onCreate shows
 * a blocking progress dialog and posts a FriendRequestPost asynchronously. The success callback
 * turns the response's template into a send intent through getEmailIntent, opens a chooser and
 * finishes. The failure callback passes the error to ExceptionHandlerResolver and finishes. Both
 * callbacks dismiss the dialog first and skip UI work once the activity is finishing.
 */
package com.tellalio.android.argus.deeplink;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.EMailTemplate;
import com.tellalio.android.argus.api.model.FriendRequestResponse;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.FriendRequestPost;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.exceptions.ExceptionHandlerResolver;

public class PrepareEMailFriendActivity extends FragmentActivity {
    private static final String LOG_TAG = PrepareEMailFriendActivity.class.getSimpleName();

    /**
     * Extra key for the HTML body, written as a literal string; it carries the template's HTML
     * next to the plain-text body.
     */
    private static final String INTENT_EXTRA_HTML_TEXT = "android.intent.extra.HTML_TEXT";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	
		// Back and outside touches cannot cancel the dialog, so the user waits until one of the
		// two callbacks dismisses it.
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage(getText(R.string.dialog_friend_request_email_prepare_message));
        progressDialog.show();
		
		final FriendRequestPost friendRequest = new FriendRequestPost(null);
		API.getInstance().asyncCallRequest(
			friendRequest,
			new API.OnAPIAsyncResponse<FriendRequestResponse>()
			{
				@Override
				public void onAPIRequestSuccess(final APIRequest<FriendRequestResponse> request,
				                                final FriendRequestResponse response)
				{
                    // Any exception while dismissing or launching the chooser is caught and
                    // logged, so it does not escape the API callback. When the response or its
                    // template is null, no chooser opens and finish is not called here.
                    try {
                        progressDialog.dismiss();
                        if (! ContextUtils.isGoneOrFinishing(PrepareEMailFriendActivity.this)) {
                            if(response != null && response.getTemplate() != null) {
                                EMailTemplate eMailTemplate = response.getTemplate();
                                Intent intentEmail = getEmailIntent(eMailTemplate);
                                // The chooser lets the user pick the e-mail app, and finish
                                // follows so this activity does not stay behind it.
                                startActivity(Intent.createChooser(intentEmail, getText(R.string.dialog_friend_request_email_title_chooser)));
                                finish();
                            }
                        }
                    } catch (Throwable t) {
                        Log.e(LOG_TAG, "Could not launch email activity!", t);
                    }
				}
				
				@Override
				public void onAPIRequestFailure(final APIRequest<FriendRequestResponse> request,
				                                final APIException exception)
				{
                    Log.w(LOG_TAG, "Error while attempting to send out a friend request to the API", exception);
                    // The error is logged before the try, so it is recorded even if showing it to
                    // the user fails.
                    try {
                        progressDialog.dismiss();
                        if (! isFinishing()) {
                            ExceptionHandlerResolver.resolveApiFailure(PrepareEMailFriendActivity.this, request, exception, null);
                            finish();
                        }
                    } catch (Throwable t) {
                        Log.w(LOG_TAG, "Could not inform user about prepare email activity error!", t);
                    }
				}
			}
		);
	}

    /**
     * Builds a text/html send intent with the template's subject, its plain body as EXTRA_TEXT and
     * its HTML body under the HTML extra, so a receiver can use whichever form it supports.
     */
    private Intent getEmailIntent(EMailTemplate eMailTemplate) {
        Intent intentEmail = new Intent(Intent.ACTION_SEND);
        intentEmail.setType("text/html");
        intentEmail.putExtra(Intent.EXTRA_SUBJECT, eMailTemplate.getSubject());
        intentEmail.putExtra(Intent.EXTRA_TEXT, eMailTemplate.getBody());
        intentEmail.putExtra(INTENT_EXTRA_HTML_TEXT, eMailTemplate.getBodyHtml());
        return intentEmail;
    }
}
