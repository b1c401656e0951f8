/*
 * Launch entry point that records the launch with ActivityTracker and immediately forwards to
 * StartActivity with a custom transition; its pause and resume only report to the tracker.
 */
package com.pelriro.telrerel.ct;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import tracking.ActivityTracker;

public class MainActivity extends Activity {

    private void openStartActivity() {
        Intent intent = new Intent(this, StartActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
        // Finishing right after starting removes this activity, so going back from StartActivity
        // does not return here.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityTracker.onLaunch(this);
        openStartActivity();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityTracker.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityTracker.onResume(this);
    }
}
