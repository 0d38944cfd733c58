/*
 * Routes each fresh launch through consent. A stored preference decides whether the consent screen
 * opens first. Setup and the home screen follow only when consent is already stored or comes back
 * as RESULT_OK. Any other outcome closes this screen.
 */
package com.garvevel.dvr;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The start: asks for consent once (AgreementActivity), then sets up CCKit and opens home.
 */
public class SplashActivity extends AppCompatActivity {

    public static final int REQUEST_AGREEMENT = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance starts nothing again. A result from a consent screen that is still
        // pending still arrives in onActivityResult.
        if (savedInstanceState != null) {
            return;
        }
        // isAgreement stays true until AgreementActivity stores the user's consent.
        if (getSharedPreferences("myPref", MODE_PRIVATE).getBoolean("isAgreement", true)) {
            startActivityForResult(new Intent(this, AgreementActivity.class), REQUEST_AGREEMENT);
        } else {
            openMain();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_AGREEMENT && resultCode == RESULT_OK) {
            openMain();
        } else {
            // Any other result, such as backing out of the consent screen, closes this screen
            // without setting up CCKit.
            finish();
        }
    }

    private void openMain() {
        ((MyApplication) getApplication()).initCCKit();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
