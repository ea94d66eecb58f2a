package ir.melderel.shahreasb;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Splash screen that opens MainActivity after 2000 ms and finishes, so back never returns to it.
 */
public class startup extends AppCompatActivity {
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);

        timer=new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer's background thread; starting the activity and finishing go
                // through the activity from there.
                Intent intent=new Intent(startup.this,MainActivity.class);
                startActivity(intent);
                finish();
            }
        },2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash that is recreated or left opens nothing from this timer, and its thread ends;
        // a recreated one schedules its own.
        timer.cancel();
    }
}
