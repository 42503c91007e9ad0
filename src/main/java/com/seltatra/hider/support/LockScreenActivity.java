/*
 * Builds a password field and an OK button in code. The intent's mode extra picks setup, which
 * stores the password through LockScreenHelper, or lock, which unlocks through LockManager; a
 * missing mode counts as lock.
 */
package com.seltatra.hider.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Password screen: in setup mode it saves the typed password, in lock mode it unlocks with it.
 */
public class LockScreenActivity extends Activity {

    static final String EXTRA_MODE = "lock_mode";
    static final String EXTRA_CANCELABLE = "lock_cancelable";
    static final int MODE_LOCK = 0;
    static final int MODE_SETUP = 1;

    private EditText passwordView;

    static Intent createIntent(Context context, int mode, boolean cancelable) {
        return new Intent(context, LockScreenActivity.class)
                .putExtra(EXTRA_MODE, mode)
                .putExtra(EXTRA_CANCELABLE, cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        passwordView = new EditText(this);
        passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button button = new Button(this);
        button.setText(android.R.string.ok);
        button.setOnClickListener(v -> onConfirm());
        root.addView(passwordView);
        root.addView(button);
        setContentView(root);
    }

    private void onConfirm() {
        String password = passwordView.getText().toString();
        // An empty entry does nothing in either mode.
        if (password.isEmpty()) return;
        if (getIntent().getIntExtra(EXTRA_MODE, MODE_LOCK) == MODE_SETUP) {
            LockScreenHelper.setPassword(password);
            finish();
        } else if (LockManager.getInstance().unlock(password)) {
            finish();
        } else {
            // A wrong password clears the field and keeps the screen open.
            passwordView.setText("");
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves the screen only in setup mode or when the lock was started cancelable; a
        // missing cancelable extra counts as not cancelable, so Back moves the task to the
        // background instead.
        if (getIntent().getIntExtra(EXTRA_MODE, MODE_LOCK) == MODE_LOCK
                && !getIntent().getBooleanExtra(EXTRA_CANCELABLE, false)) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }
}
