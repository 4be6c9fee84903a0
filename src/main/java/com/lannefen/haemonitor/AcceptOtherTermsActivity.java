/*
 * Shows the screen where the user reviews and accepts updated terms: four underlined texts each
 * open a web page in an outside app, and the Done button stores acceptance in shared preferences
 * and closes the screen. CanOne is opened in onStart and closed in onStop, so the logState and
 * logAction calls from onResume and the click handlers happen between that pair. Acceptance is
 * stored whether or not any linked page was opened.
 */
package com.lannefen.haemonitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.torvifen.canone.CanOne;

public class AcceptOtherTermsActivity extends Activity {

    /**
     * Link texts looked up in onCreate, where each also gets a click handler and an underline.
     */
    private TextView txtTerms;
    private TextView txtAuthorization;
    private TextView txtPrivacy;
    private TextView txtInformed;

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the close call in onStop, so CanOne stays open while the activity is
        // visible.
        CanOne.open();
    }

    @Override
    public void onStop() {
        super.onStop();
        CanOne.close();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, including coming back from a linked page, so
        // this page state is logged again each time.
        CanOne.logState("accept_other_terms_page");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accept_other_terms);

        txtTerms = (TextView) findViewById(R.id.registration_i_agree_terms_txt);
        txtAuthorization = (TextView) findViewById(R.id.registration_i_agree_authorization_txt);
        txtPrivacy = (TextView) findViewById(R.id.registration_i_agree_privacy_txt);
        txtInformed = (TextView) findViewById(R.id.registration_i_agree_informed_txt);

        txtTerms.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Each link handler logs its own action name, then the shared other_terms_page
                // state, and then hands the page address to whatever app handles ACTION_VIEW.
                CanOne.logAction("terms_and_conditions_button");
                CanOne.logState("other_terms_page");
                AcceptOtherTermsActivity.this.startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.health-partner.example/patient-terms-and-conditions/")));
            }
        });

        txtAuthorization.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                CanOne.logAction("authorization_button");
                CanOne.logState("other_terms_page");
                AcceptOtherTermsActivity.this.startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("https://my.health-partner.example/authorization")));
            }
        });

        txtPrivacy.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                CanOne.logAction("privacy_notice_button");
                CanOne.logState("other_terms_page");
                AcceptOtherTermsActivity.this.startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("https://my.health-partner.example/privacy-notice")));
            }
        });

        txtInformed.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                CanOne.logAction("informed_consent_button");
                CanOne.logState("other_terms_page");
                AcceptOtherTermsActivity.this.startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("https://my.health-partner.example/informed-consent")));
            }
        });

        // underline the link texts
        txtTerms.setPaintFlags(txtTerms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // OR-ing with the current flags keeps any flags already set and only adds the underline.
        txtAuthorization.setPaintFlags(txtAuthorization.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtPrivacy.setPaintFlags(txtPrivacy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtInformed.setPaintFlags(txtInformed.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        Button btnDone = (Button) findViewById(R.id.btn_done);
        btnDone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager inputManager = (InputMethodManager) getApplicationContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard using the Done button's window token; HIDE_NOT_ALWAYS leaves
                // it up if it was forced open.
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // The file name and key are literals here; the key has the same text as
                // ActivityConstants.PREFS_KEY_NEW_TERMS_ACCEPTED.
                SharedPreferences pref = getSharedPreferences("general_pref", MODE_PRIVATE);
                SharedPreferences.Editor edit = pref.edit();
                edit.putBoolean("NewTermsAccepted", true);
                // commit writes synchronously, so the flag is stored before finish closes the
                // screen.
                edit.commit();

                AcceptOtherTermsActivity.this.finish();
            }
        });
    }
}
