package com.lanveria.videodemo.videobuffer;

import com.lanveria.videodemo.bean.VedioFrameBean;

/**
 * Owns the frame being put together from received video packets (VedioFrameBean); the decoders
 * clear it when they start.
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
