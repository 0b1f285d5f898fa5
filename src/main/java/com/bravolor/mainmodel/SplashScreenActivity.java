/*
 * Splash activity that sets the app language and theme, starts crash reporting and the ads SDK,
 * and hosts a SplashScreenFragment that later asks it to open the home activity. The fragment
 * calls startActivity() through the listener interface. If that happens while the activity is
 * paused, the launch is deferred to onResume, which checks SplashScreenFragment.isHandlerRunned
 * instead. The static splashActivity reference is the instance that gets finished after the
 * launch.
 */
package com.bravolor.mainmodel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.FrameLayout;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.LanguageContextWrapper;
import com.bravolor.mainmodel.helper.LanguageManager;
import com.bravolor.model.R;
import com.google.android.gms.ads.MobileAds;

import io.fabric.sdk.android.Fabric;

public class SplashScreenActivity extends AppCompatActivity implements SplashScreenFragment.ActivityListener{
    static String tag = "robin";
    static boolean paused;
    static Activity splashActivity;
    public  Class homeActivityClass = MainActivity.class;

    @Override
    protected void attachBaseContext(Context newBase) {
        LanguageManager.init(newBase);
        Context context = LanguageContextWrapper.wrap(newBase, LanguageManager.getLanguage(newBase));
        super.attachBaseContext(context);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            Fabric.with(this, new Crashlytics());
        }
        catch (Exception e){
            e.printStackTrace();
        }

        if(Configuration.isNightModeEnabled(getApplicationContext())){
            Configuration.setTheme(true,this);
        }
        else{
            Configuration.setTheme(false,this);
        }
        setContentView(R.layout.activity_splashscreen);
        Log.v("app id",Configuration.getAdAppId(this));
        // The ads SDK is initialised only when an app id is configured.
        if(!Configuration.getAdAppId(this).isEmpty()) {
            MobileAds.initialize(this, Configuration.getAdAppId(this));
        }

        splashActivity = this;

        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.framelayout);
        // After recreation the existing fragment is found by its tag and reused; its listener is
        // set again in both branches because the field is assigned, not restored.
        Fragment splashFragment = getSupportFragmentManager().findFragmentByTag("Sd");
        if(splashFragment == null){
            splashFragment = SplashScreenFragment.newInstance();
            ((SplashScreenFragment)splashFragment).listener = this;
            getSupportFragmentManager().beginTransaction()
                    .add(frameLayout.getId(),splashFragment,"Sd").commit();
        }
        else{
            ((SplashScreenFragment)splashFragment).listener = this;
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {

        super.onResume();
        paused = false;
        // Covers a fragment callback that arrived while the activity was paused, which
        // startActivity() ignored.
        if(SplashScreenFragment.isHandlerRunned){
            Intent intent = new Intent(this, homeActivityClass);
            startActivity(intent);
            splashActivity.finish();
        }
    }
    @Override
    public void startActivity() {
        // A launch requested while paused is skipped here and later handled by onResume.
        if(!paused){
            Intent intent = new Intent(this, homeActivityClass);
            startActivity(intent);
            splashActivity.finish();
        }
    }
}
