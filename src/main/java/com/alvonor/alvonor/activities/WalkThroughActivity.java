/*
 * Screen that shows the walkthrough layout inside the snack anchor wrapper built by BaseActivity.
 */
package com.alvonor.alvonor.activities;

import android.os.Bundle;

import com.alvonor.alvonor.R;

public class WalkThroughActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walkthrough);
    }
}
