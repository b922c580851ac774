package com.tellalio.android.argus.common;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's plain screens (referrals, premium, onboarding, reports...).
 */
public class BaseCommonActivity extends AppCompatActivity {
}
