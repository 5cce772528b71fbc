/*
 * Subclass of StandardGSYVideoPlayer that swaps in its own layout resource and disables the
 * double-tap action with an empty touchDoubleUp. Each other override only calls the superclass, so
 * audio focus, the start image and click handling behave as in the base player.
 */
package com.milato.hihz.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.milato.hihz.R;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

/**
 * 自定义社区播放器
 */
public class CustomCommunityGSYPlayer extends StandardGSYVideoPlayer {

    public CustomCommunityGSYPlayer(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    public CustomCommunityGSYPlayer(Context context) {
        super(context);
    }

    public CustomCommunityGSYPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
    }

    @Override
    public void onAudioFocusLoss() {
        super.onAudioFocusLoss();
    }

    @Override
    public void onAudioFocusGain() {
        super.onAudioFocusGain();
    }

    @Override
    public void onAudioFocusLossTransient() {
        super.onAudioFocusLossTransient();
    }

    @Override
    public void onAudioFocusLossTransientCanDuck() {
        super.onAudioFocusLossTransientCanDuck();
    }

    @Override
    public int getLayoutId() {
        // The base player inflates this layout in place of its standard one, so it must contain
        // the view ids the base class looks up.
        return R.layout.custom_community_gsy_player;
    }

    @Override
    protected void updateStartImage() {
        super.updateStartImage();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        v.getId();
    }

    /**
     * Left empty, so double taps trigger nothing in this player.
     */
    @Override
    protected void touchDoubleUp(MotionEvent e) {
    }

}
