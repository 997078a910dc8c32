/*
 * Keeps one login fragment at a time in R.id.container. onCreate hooks both tabs to onClick and
 * opens the SMS-code fragment. Each tab click then builds a fresh fragment and swaps it in through
 * show.
 */
package com.sm.yangyangyp.activity;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.sm.yangyangyp.R;
import com.sm.yangyangyp.fragment.MessLoginFragment;
import com.sm.yangyangyp.fragment.PwsLoginFragment;

/**
 * The launcher: SMS-code login first, and a tab to switch to password login and back.
 */
public class LoginActivity extends FragmentActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        findViewById(R.id.tab_mess).setOnClickListener(this);
        findViewById(R.id.tab_pws).setOnClickListener(this);
        // The SMS fragment is added only on a first start, because after recreation the fragment
        // manager restores the fragment that was showing.
        if (savedInstanceState == null) {
            show(new MessLoginFragment());
        }
    }

    @Override
    public void onClick(View v) {
        show(v.getId() == R.id.tab_pws ? new PwsLoginFragment() : new MessLoginFragment());
    }

    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
