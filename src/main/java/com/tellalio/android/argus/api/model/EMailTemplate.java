/*
 * Holds an email template with a subject and an HTML body, built either by Jackson from the "body"
 * and "subject" JSON keys or from a parcel. Both constructors derive a styled CharSequence from
 * the HTML with Html.fromHtml. Only the two strings travel through JSON and parcels, and the
 * rendered body is rebuilt each time an instance is constructed.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import com.tellalio.android.argus.utils.ParcelHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class EMailTemplate extends AbstractAPIObject
{
    @JsonProperty("body")
    private final String mBodyHtml;

    @JsonIgnore
    private final CharSequence mBody;

    @JsonProperty("subject")
    private final String mSubject;

    @JsonCreator
    public EMailTemplate(@JsonProperty("body") String body, @JsonProperty("subject") String subject) {
        mSubject = subject;
        mBodyHtml = body;
        // A null body leaves the rendered body null instead of passing null to Html.fromHtml.
        mBody = mBodyHtml != null ? Html.fromHtml(mBodyHtml) : null;
    }

    protected EMailTemplate(Parcel in) {
        // Reads the subject, then the body, in the same order writeToParcel writes them; swapping
        // either side would exchange the two strings.
        mSubject = ParcelHelper.readNullableString(in);
        mBodyHtml = ParcelHelper.readNullableString(in);
        mBody = mBodyHtml != null ? Html.fromHtml(mBodyHtml) : null;
    }

    @JsonProperty("body")
    public String getBodyHtml() {
        return mBodyHtml;
    }

    @JsonIgnore()
    public CharSequence getBody() {
        return mBody;
    }

    @JsonProperty("subject")
    public String getSubject() {
        return mSubject;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelHelper.writeNullable(dest, mSubject);
        ParcelHelper.writeNullable(dest, mBodyHtml);
    }

    public static final Parcelable.Creator<EMailTemplate> CREATOR = new Parcelable.Creator<EMailTemplate>() {
        @Override
        public EMailTemplate createFromParcel(Parcel in) {
            return new EMailTemplate(in);
        }

        @Override
        public EMailTemplate[] newArray(int size) {
            return new EMailTemplate[size];
        }
    };
}
