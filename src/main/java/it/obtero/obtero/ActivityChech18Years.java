/*
 * Asks the user to confirm being of age and stores the answer through AgeVerificationStore, which
 * Splash reads on later launches to choose between this screen and MainActivity. The yes button
 * saves true and then opens MainActivity only when NetworkUtils reports a connection; offline it
 * shows a toast and stays here, so the user can tap again. The no button saves false and closes
 * this screen without opening another.
 */
package it.obtero.obtero;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class ActivityChech18Years extends Activity {

    private String tag = ActivityChech18Years.class.getSimpleName();
    Button yesButton;
    Button noButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_18_years);
        TextView txtMessageView = findViewById(R.id.txtMessage);

        yesButton = findViewById(R.id.button_SI);
        noButton = findViewById(R.id.button_NO);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The value is read back after saving only to log it; commit() in setOfAge has
                // already written it.
                AgeVerificationStore preferenza = new AgeVerificationStore();
                preferenza.setOfAge(getApplicationContext(), AgeVerificationStore.trueValue);
                boolean isOfAge = preferenza.isOfAge(getApplicationContext());
                Log.d(tag ,"è maggiorenne " + isOfAge);


                NetworkUtils networkUtils = new NetworkUtils();
                if (!networkUtils.isOnline(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), "Non sei connesso ad internet", Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(ActivityChech18Years.this, MainActivity.class);
                    // This screen is not finished, so back from MainActivity returns here.
                    startActivity(intent);
                }

            }
        });


        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AgeVerificationStore preferenza = new AgeVerificationStore();
                preferenza.setOfAge(getApplicationContext(), AgeVerificationStore.falseValue);
                boolean isOfAge = preferenza.isOfAge(getApplicationContext());
                Log.d(tag ,"è maggiorenne " + isOfAge);
               finish();
            }
        });

    }

}
