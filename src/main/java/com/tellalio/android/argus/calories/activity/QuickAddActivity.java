package com.tellalio.android.argus.calories.activity;

import android.os.Bundle;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.calories.common.BaseFragmentActivity;
import com.tellalio.android.argus.calories.fragment.SearchQuickFragment;

/**
 * Edits a quick-add entry: extra "data" is the entry as JSON, the result (RESULT_OK) carries the
 * edited entry under the same key.
 */
public class QuickAddActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_add);
        findViewById(R.id.close_btn).setOnClickListener(v -> finish());
        // A recreated activity already has its fragments back, so the form is built from the extra
        // only on first start.
        if (savedInstanceState == null) {
            push(SearchQuickFragment.newInstance(getIntent().getStringExtra("data")));
        }
    }
}
