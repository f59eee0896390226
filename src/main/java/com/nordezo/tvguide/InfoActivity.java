/*
 * Shows the info screen and lets the user reopen the ad consent form. The theme is picked from the
 * launching intent's "darkTheme" extra before the layout is set. The GDPR button builds the form
 * and loads it in the background, and the form is shown once it has loaded if the activity is
 * still open. Going back returns RESULT_OK with a "Consent changed" flag, but only if the button
 * was tapped during this visit.
 */
package com.nordezo.tvguide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;

import java.net.MalformedURLException;
import java.net.URL;

public class InfoActivity extends AppCompatActivity {

    ConsentForm consentForm;
    boolean consentChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setTheme must run before setContentView, or the layout inflates with the default theme.
        boolean darkTheme =  getIntent().getBooleanExtra("darkTheme", false);
        if (darkTheme) {
            setTheme(R.style.AppThemeDark);
        }

        setContentView(R.layout.activity_info);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void gdprOnClick(View view) {

        // The field is assigned before load() because the loaded callback reads consentForm, not a
        // local variable.
        consentForm = makeConsentForm(this);
        consentForm.load();
        // Set when the form is requested, whatever the user then chooses in it.
        consentChanged = true;
    }

    private ConsentForm makeConsentForm(Context context) {

        URL privacyUrl = null;
        try {
            // The privacy URL is chosen by Utils.appType; a malformed string is only logged, and a
            // null URL then goes to the builder.
            privacyUrl = new URL(Utils.privacyUrlString[Utils.appType]);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        ConsentForm form = new ConsentForm.Builder(context, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Skips showing the form when the activity is already closing by the time
                        // loading finishes.
                        if (!isFinishing())
                            consentForm.show();
                    }

                    @Override
                    public void onConsentFormOpened() {
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree)
                    {

                    }
                    @Override
                    public void onConsentFormError(String errorDescription) {
                        Log.e("consent", errorDescription);
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();
        return form;
    }

    @Override
    public void onBackPressed() {
        // setResult has to come before finish() for the caller to receive it; if the button was
        // never tapped no result is set and the activity default result stands.
        passConsentResults();
        finish();
    }

    private void passConsentResults(){
        if (consentChanged) {
            Intent output = new Intent();
            output.putExtra("Consent changed", true);
            setResult(RESULT_OK, output);
        }
    }
}
