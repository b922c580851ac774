package com.tellalio.android.argus.permissions;

import android.support.annotation.StringRes;

import com.tellalio.android.argus.R;

/**
 * Defines the way that should be used to show a dialog, that describes permission to the user.
 * <p/>
 * This object is immutable.
 */
public final class PermissionRequestBehavior {

    /**
     * The same title resource is used for both the denied and the permanently denied case, and no
     * rationale is set.
     */
    public static PermissionRequestBehavior getDefault() {
        return new PermissionRequestBehavior(
                R.string.permission_denied_default_message,
                R.string.permission_denied_default_title,
                R.string.permission_denied_permanently_default_message,
                R.string.permission_denied_default_title,
                false,
                null,
                null);
    }

    /**
     * Identifier of the message to be shown when the permission was denied.
     */
    @StringRes public final int deniedMessageId;

    /**
     * Each with-method copies every other field unchanged and returns a new instance, keeping this
     * object immutable.
     */
    public PermissionRequestBehavior withDeniedMessage(@StringRes final int deniedMessageId) {
        return new PermissionRequestBehavior(
                deniedMessageId,
                this.deniedTitleId,
                this.permanentlyDeniedMessageId,
                this.permanentlyDeniedTitleId,
                this.showRationale,
                this.rationaleMessageId,
                this.rationaleTitleId);
    }

    /**
     * Identifier of the title to be shown when the permission was denied.
     */
    @StringRes public final int deniedTitleId;

    public PermissionRequestBehavior withDeniedTitle(@StringRes final int deniedTitleId) {
        return new PermissionRequestBehavior(
                this.deniedMessageId,
                deniedTitleId,
                this.permanentlyDeniedMessageId,
                this.permanentlyDeniedTitleId,
                this.showRationale,
                this.rationaleMessageId,
                this.rationaleTitleId);
    }

    /**
     * Identifier of the message to be shown when the permission was permanently denied.
     */
    @StringRes public final int permanentlyDeniedMessageId;

    public PermissionRequestBehavior withPermanentlyDeniedMessage(
            @StringRes final int permanentlyDeniedMessageId) {
        return new PermissionRequestBehavior(
                this.deniedMessageId,
                this.deniedTitleId,
                permanentlyDeniedMessageId,
                this.permanentlyDeniedTitleId,
                this.showRationale,
                this.rationaleMessageId,
                this.rationaleTitleId);
    }

    /**
     * Identifier of the title to be shown when the permission was permanently denied.
     */
    @StringRes public final int permanentlyDeniedTitleId;

    public PermissionRequestBehavior withPermanentlyDeniedTitle(
            @StringRes final int permanentlyDeniedTitleId) {
        return new PermissionRequestBehavior(
                this.deniedMessageId,
                this.deniedTitleId,
                this.permanentlyDeniedMessageId,
                permanentlyDeniedTitleId,
                this.showRationale,
                this.rationaleMessageId,
                this.rationaleTitleId);
    }

    /**
     * Identifier of the rationale message, or null when no rationale is set.
     */
    @StringRes public final Integer rationaleMessageId;

    /**
     * Identifier of the rationale title, or null when no rationale is set.
     */
    @StringRes public final Integer rationaleTitleId;

    /**
     * Setting a rationale is the only way to turn showRationale on; the two ids are given together
     * so neither stays null while the flag is true.
     */
    public PermissionRequestBehavior withRationale(@StringRes final int rationaleMessageId,
                                                   @StringRes final int rationaleTitleId) {
        return new PermissionRequestBehavior(
                this.deniedMessageId,
                this.deniedTitleId,
                this.permanentlyDeniedMessageId,
                this.permanentlyDeniedTitleId,
                true,
                rationaleMessageId,
                rationaleTitleId);
    }

    /**
     * Whether to show rationale.
     */
    public final boolean showRationale;

    /**
     * Private so instances come only from getDefault() and the with-methods; the rationale ids are
     * Integer so they can be null when showRationale is false.
     */
    private PermissionRequestBehavior(@StringRes final int deniedMessageId,
                                      @StringRes final int deniedTitleId,
                                      @StringRes final int permanentlyDeniedMessageId,
                                      @StringRes final int permanentlyDeniedTitleId,
                                      final boolean showRationale,
                                      @StringRes final Integer rationaleMessageId,
                                      @StringRes final Integer rationaleTitleId) {
        this.deniedMessageId = deniedMessageId;
        this.deniedTitleId = deniedTitleId;
        this.permanentlyDeniedMessageId = permanentlyDeniedMessageId;
        this.permanentlyDeniedTitleId = permanentlyDeniedTitleId;
        this.showRationale = showRationale;
        this.rationaleMessageId = rationaleMessageId;
        this.rationaleTitleId = rationaleTitleId;
    }
}
