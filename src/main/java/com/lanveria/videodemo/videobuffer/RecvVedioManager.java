package com.lanveria.videodemo.videobuffer;

import com.lanveria.videodemo.bean.VedioFrameBean;

/**
 * Shell: compiles only; the video issue completes it.
 */
public class RecvVedioManager {
    private static final RecvVedioManager INSTANCE = new RecvVedioManager();
    private final VedioFrameBean mFrame = new VedioFrameBean();

    public static RecvVedioManager getInstance() {
        return INSTANCE;
    }

    public VedioFrameBean getVedioFrame() {
        return mFrame;
    }
}
