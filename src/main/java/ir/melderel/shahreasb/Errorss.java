/*
 * Shows the error screen after a page load fails; tryconnect starts a new MainActivity and
 * finishes this one, so pressing back does not return here.
 */
package ir.melderel.shahreasb;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class Errorss extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_errorss);
    }

    /**
     * Takes a View so it can act as a click handler.
     */
    public void tryconnect(View view) {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
