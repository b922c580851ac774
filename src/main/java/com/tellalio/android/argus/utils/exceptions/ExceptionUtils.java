package com.tellalio.android.argus.utils.exceptions;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.APIServerException;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.TextUtils;

import java.net.SocketException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

public class ExceptionUtils {

    /**
     * Argus has a special way for handling exceptions, once the exception occurs it should be prepared to show an error message to the user. In some cases
     * exception has to be handeled by this method.
     * @param context
     *      can be null
     * @return {@link CharSequence} error message.
     */
    public static CharSequence getExceptionMessage(Context context, @Nullable APIException e) {

        // With a null context the application context is used, so a message can still be built
        // outside an activity.
        Context workingContext = context != null? context : ApplicationContextProvider.getApplicationContext();
        Resources res = workingContext.getResources();

        CharSequence errorMessage;
        if (e == null) {
            errorMessage = res.getString(R.string.exception_message_generic);
        } else {
            Throwable cause = e.getCause();
            String localMessage = e.getLocalizedMessage();

            // Causes are checked before the exception type, so a network cause wins even on an
            // APIServerException.
            if (cause instanceof SSLException) {
                errorMessage = res.getText(R.string.exception_message_server_connection_problem);
            } else if (cause instanceof UnknownHostException || cause instanceof SocketException) {
                errorMessage = res.getText(R.string.exception_message_internet_not_available);
            } else if (e instanceof APIServerException) {
                // Server exceptions show the server's own text alone, falling back to the generic
                // message when it is empty.
                if (TextUtils.isEmpty(localMessage)) {
                    errorMessage = res.getString(R.string.exception_message_generic);
                } else {
                    errorMessage = localMessage;
                }
            } else {
                String genericErrorMessage = res.getString(R.string.exception_message_generic);
                // Other exceptions show the generic message followed by the detail in quotes, e.g.
                // generic text, a blank line, then "timeout".
                errorMessage = genericErrorMessage + (TextUtils.isEmpty(localMessage)? "" : "\n\n\"" + localMessage + "\"");
            }
        }

        return errorMessage;
    }
}
