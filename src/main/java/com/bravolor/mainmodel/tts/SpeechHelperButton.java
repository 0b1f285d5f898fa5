/*
 * Drives an ImageView speak button through animated drawable states. startInit plays the init
 * animation with clicks disabled, then, after its length, switches to a looping wait animation and
 * enables clicks again. startPlay moves from WAIT to PLAY after 200 ms. completed and forceStop
 * play the stop animation and then settle on the INIT_STOP image with status STOP. status is
 * static, so all instances share one state. All methods except startInit post their work through
 * the Activity's UI thread.
 */
package com.bravolor.mainmodel.tts;

import android.app.Activity;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.bravolor.model.R;

public class SpeechHelperButton {
    private ImageView view;
    private static final int INIT = R.drawable.tts_init_start;
    private static final int WAIT = R.drawable.tts_init_wait_anim;
    private static final int PLAYING = R.drawable.tts_playing;
    private static final int DEFAULT = R.drawable.ic_volume_high_grey600_36dp;
    private static final int STOP = R.drawable.tts_stop;
    private static final int INIT_STOP = R.drawable.tts_init_stop;

    public static enum STATUS {
        INIT, WAIT, STOP, PLAY, PAUSE
    };

    /**
     * Starts as null, which status(STATUS) renders as "none".
     */
    public static STATUS status;

    public SpeechHelperButton(ImageView view) {
        this.view = view;
    }

    public static SpeechHelperButton add(ImageView view){
        return new SpeechHelperButton(view);
    }

    public static STATUS getStatus(){
        return status;
    }

    /**
     * Requires the current drawable to implement Animatable; any other drawable throws
     * ClassCastException.
     */
    public void startAnimDrawable(ImageView imageView){
        Drawable drawable = imageView.getDrawable();
        ((Animatable)drawable).start();
    }

    public void startInit(final OnSpeechButtonListener listener){
        Log.v("anim", "anim : startInit");
        status = STATUS.INIT;
        view.setImageResource(INIT);
        startAnimDrawable(view);
        view.setClickable(false);
        final AnimationDrawable animationDrawable = (AnimationDrawable) view.getDrawable();
        if(animationDrawable != null) {
            // Total length is the frame count times the first frame's duration. For example, 10
            // frames of 40 ms give 400 ms, and the switch runs at 410 ms. If the drawable is null,
            // nothing is scheduled and the view stays unclickable.
            int frames = animationDrawable.getNumberOfFrames();
            final int delay = frames * animationDrawable.getDuration(0);
            Log.v("anim", "anim : startInit : " + delay);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onInitAnimEnd();
                    status = STATUS.WAIT;
                    view.setImageResource(WAIT);
                    startAnimDrawable(view);
                    AnimationDrawable animationDrawable1 = (AnimationDrawable) view.getDrawable();
                    // Makes the wait animation loop until startPlay marks it one-shot.
                    animationDrawable1.setOneShot(false);
                    view.setClickable(true);
                }
            }, delay + 10);
        }
    }

    public void startPlay(Activity activity) {
        Log.v("anim", "anim : startPlay : " + status(status));
        // Acts only in WAIT, so a play request made before the init animation ends is dropped.
        if(status != STATUS.WAIT) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AnimationDrawable animationDrawable = (AnimationDrawable) view.getDrawable();
                final int delay = 200;
                // Lets the wait loop finish its current pass instead of repeating, and 200 ms
                // later the playing animation replaces it.
                animationDrawable.setOneShot(true);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        status = STATUS.PLAY;
                        view.setImageResource(PLAYING);
                        startAnimDrawable(view);
                        animationDrawable.setOneShot(true);
                    }
                }, delay);
            }
        });
    }

    public void setDefault(){
        view.setImageResource(DEFAULT);
    }
    
    public String status(STATUS status){
        if(status == STATUS.INIT){
            return "init";
        } else if(status == STATUS.PAUSE){
            return "pause";
        }  else if(status == STATUS.PLAY){
            return "play";
        }  else if(status == STATUS.STOP){
            return "stop";
        }  else if(status == STATUS.WAIT){
            return "wait";
        } else {
            return "none";
        }
    }

    public void completed(Activity activity) {
        Log.v("anim", "anim : completed : " + status(status));
        // Acts only from PLAY or WAIT, so a completion that arrives after STOP is ignored.
        if(status != STATUS.PLAY && status != STATUS.WAIT) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setImageResource(STOP);
                startAnimDrawable(view);
                AnimationDrawable animationDrawable = (AnimationDrawable) view.getDrawable();
                int duration = animationDrawable.getDuration(0);
                int frames = animationDrawable.getNumberOfFrames();
                // Waits for one full pass of the stop animation, computed the same way as in
                // startInit, before showing INIT_STOP.
                int delay = duration * frames;
                Log.v("anim", "anim : Stop: " + delay);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        status = STATUS.STOP;
                        view.setImageResource(INIT_STOP);
                        startAnimDrawable(view);
                    }
                }, delay);
            }
        });
    }

    /**
     * Unlike completed, it runs the stop sequence from any status.
     */
    public void forceStop(Activity activity) {
        Log.v("anim", "anim : forceStop : " + status(status));
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setImageResource(STOP);
                startAnimDrawable(view);
                AnimationDrawable animationDrawable = (AnimationDrawable) view.getDrawable();
                int duration = animationDrawable.getDuration(0);
                int frames = animationDrawable.getNumberOfFrames();
                int delay = duration * frames;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        status = STATUS.STOP;
                        view.setImageResource(INIT_STOP);
                        startAnimDrawable(view);
                    }
                }, delay);
            }
        });
    }

    public interface OnSpeechButtonListener {
        void onInitAnimEnd();
        void onSpeechInit(int finalResult);
        void onActivityStopped();
        void onCompleted();
        void onForceStop();
        void onPlay();
    }
}
