/*
 * Receives protobuf VideoMessage packets over UDP, checks the order of each sender's video frames,
 * and hands accepted frames to one of seven decoder ring queues chosen by the sender's user ID.
 * success parses the bytes and posts the message to ParseHandler. handleMessage passes body-name
 * code 2 to getVedioNotify on the handler's Looper thread. getVedioNotify drops frame types 3 and
 * 4, runs the sequence check against the sender's stored index, and drops out-of-order or
 * zero-rate frames. A frame whose resolution, rate or orientation differs from its slot's cached
 * values updates CacheRef and asks LanveriaVoice to switch that decoder, and the frame itself is
 * not queued.
 */
package com.lanveria.videodemo.listener;

import android.os.Handler;
import android.os.Message;

import com.lanveria.videodemo.bean.VedioBean;
import com.lanveria.videodemo.utils.CacheRef;
import com.lanveria.videodemo.utils.Constants;
import com.lanveria.videodemo.utils.LogUtils;
import com.lanveria.videodemo.utils.ProbufTag;
import com.lanveria.videosdk.LanveriaVoice;
import com.example.tutorial.VideoProto;

import h264.com.AVDecoder1Service;
import h264.com.AVDecoder2Service;
import h264.com.AVDecoder3Service;
import h264.com.AVDecoder4Service;
import h264.com.AVDecoder5Service;
import h264.com.AVDecoder6Service;
import h264.com.AVDecoder7Service;

import java.util.HashMap;

public class VideoUdpListener implements TaskListener {

    /**
     * Bound to the Looper of the thread that constructs this listener, which is where
     * getVedioNotify and every CacheRef update below run.
     */
    private ParseHandler mParseHandler = new ParseHandler();
    private final int PARSE_WATH = 0;
    private String TAG = "VideoUdpListener";

    private class ParseHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == PARSE_WATH) {
                VideoProto.VideoMessage videoMessage = (VideoProto.VideoMessage) msg.obj;

                if (videoMessage == null) {
                    return;
                }

                VideoProto.MessageHead head = videoMessage.getMessageHead();
                if (head == null) {
                    return;
                }

                String tag = head.getMessageBodyName();

                // 2 identifies a video notify message
                if (ProbufTag.GetMessageName(tag) == 2) {

                    LogUtils.d("Vedio Recv", tag + " --");
                    getVedioNotify(videoMessage);
                }
            }

        }
    }

    @Override
    public void success(byte[] responseBody) {
        try {
            // A payload that fails to parse is logged here and nothing is posted.
            VideoProto.VideoMessage message = VideoProto.VideoMessage.parseFrom(responseBody);
            Message msg = mParseHandler.obtainMessage(PARSE_WATH);
            msg.arg1 = PARSE_WATH;
            msg.obj = message;
            msg.sendToTarget();
        } catch (Exception e) {
            LogUtils.d(TAG, "parse video proto message err");
        }

    }

    @Override
    public void failed(Exception e, int statusCode) {

    }

    @Override
    public void release(int statusCode) {

    }

    /**
     * Last accepted packet index of the sender being checked, shared by both check methods.
     * getVedioNotify keeps each sender's own in mLastIndexBySender, so interleaved senders don't
     * reset each other's sequence.
     */
    private int iLastIndex = 0;
    /**
     * Maps a sender ID to the last index CheckFrameDataExt left in iLastIndex. It holds -101 after
     * that sender's format changes.
     */
    private final HashMap<Integer, Integer> mLastIndexBySender = new HashMap<Integer, Integer>();

    private int CheckFrameData(VideoProto.FrameType frame_type, int nind_id) {
        if (frame_type == VideoProto.FrameType.FRAME_I) {
            if (nind_id == 7) {
                iLastIndex = 8;
                return 1;
            }

            iLastIndex = -1;
            return -9999000;
        } else if (frame_type == VideoProto.FrameType.FRAME_P) {
            switch (nind_id) {
                case 3: {
                    if (iLastIndex == 2) {
                        iLastIndex = 3;
                        return 4444444;
                    } else {
                        iLastIndex = 0;
                    }
                }
                break;
                case 4: {
                    if (iLastIndex == 3) {
                        iLastIndex = 4;
                        return 5555;
                    } else {
                        iLastIndex = 0;
                    }
                }
                break;
                case 5: {
                    if (iLastIndex == 4) {
                        iLastIndex = 5;
                        return 66;
                    } else {
                        iLastIndex = 0;
                    }
                }
                break;
                case 6: {
                    if (iLastIndex == 5) {
                        iLastIndex = 6;
                        return 777777;
                    } else {
                        iLastIndex = 0;
                    }
                }
                break;
                case 7: {
                    if (iLastIndex == 6) {
                        iLastIndex = 7;
                        return 888888;
                    } else {
                        iLastIndex = 0;
                    }
                }
                break;
                // Even on a mismatch the state becomes 8, so a second consecutive index-8 packet
                // is accepted.
                case 8: {
                    if (iLastIndex == 8) {
                        iLastIndex = 9;
                        return 22;
                    } else {
                        iLastIndex = 8;
                    }
                    break;
                }
                case 9: {
                    if (iLastIndex == 9) {
                        iLastIndex = 0;
                        return 333;
                    } else {
                        iLastIndex = 8;
                    }
                    break;
                }

                default:
                    break;
            }

            // Every rejected P frame, and every index outside 3 to 9, ends here.
            return -3;
        }

        iLastIndex = -1;
        return -99999999;
    }

    private int CheckFrameDataExt(VideoProto.FrameType frame_type, int nind_id) {
        LogUtils.f("CheckFrame", "Sequen ..." + frame_type + "...." + nind_id);

        if (frame_type == VideoProto.FrameType.FRAME_I) {
            iLastIndex = 0;
            return 1;
        } else if (frame_type == VideoProto.FrameType.FRAME_P) {
            if (iLastIndex == nind_id - 1) {
                iLastIndex = nind_id;
                return 1;
            } else {
                iLastIndex = -101;
                return -101;
            }
        }

        iLastIndex = -100;
        return -100;
    }

    public void getVedioNotify(VideoProto.VideoMessage message) {
        try {
            VideoProto.VideoNotify lp_VideoNotify = VideoProto.VideoNotify.parseFrom(message
                    .getMessageBody());

            int send_user_id = lp_VideoNotify.getSendUserId();
            VideoProto.VideoDescript lp_VideoDesp = lp_VideoNotify.getVideoDescript();

            byte[] message1 = lp_VideoNotify.getVideoData().toByteArray();
            LogUtils.d("Vedio Recv", "收到视频消息");
            LogUtils.d("Vedio Recv", "用户ID: " + send_user_id);

            LogUtils.d("Vedio Recv",
                    "视频帧类" + "： " + lp_VideoDesp.getFrameVideoValue());

            LogUtils.d("Vedio Recv",
                    "时间戳:" + lp_VideoDesp.getTimeStamp());

            LogUtils.d("Vedio Recv",
                    "当前帧接收时间： " + Constants.getNowTime());

            // This is the enum's wire number, so the switch below works on plain ints.
            int nFrameType = lp_VideoDesp.getFrameType().getNumber();

            LogUtils.d("Vedio Recv",
                    "帧类型: " + lp_VideoDesp.getFrameType().getNumber());

            // Types 3 and 4 return before the sequence check, so they leave the sender's stored
            // index unchanged. Types 0 to 2 and any other value continue.
            switch (nFrameType) {
                case 0:
                    break;
                case 1:
                    break;
                case 2:
                    break;
                case 3:
                    return;
                case 4:
                    return;
                default:
                    break;
            }

            LogUtils.d("Vedio Recv",
                    "帧分辨率类型: " + lp_VideoDesp.getFrameVideoType());

            int nFrameVideoType = lp_VideoDesp.getFrameVideoType().getNumber();

            LogUtils.d("Vedio Recv",
                    "帧率: " + lp_VideoDesp.getFrameVideoValue());
            // The rate is part of the format key for slot matching. A zero rate stops handling
            // only after the sequence check, so the sender's index has still advanced.
            int value = lp_VideoDesp.getFrameVideoValue();

            LogUtils.d("Vedio Recv",
                    "当前帧方向: " + lp_VideoDesp.getFrameVideoCount());

            // Logged as direction, and compared as orientation only by slots 1 and 2.
            int nFrameDir = lp_VideoDesp.getFrameVideoCount();

            // 帧类型又分 I帧和 P帧，这里 I帧用 FRAME_I 表示; P帧用 FRAME_P表示
            LogUtils.d("Vedio Recv",
                    "帧类型: " + lp_VideoDesp.getFrameType().getNumber()
                            + " 帧分包序： "
                            + lp_VideoDesp.getFrameVideoIndex());

            /**
             * 跳帧处理
             */
            LogUtils.d("IndexTag", "index value" + lp_VideoDesp.getFrameVideoIndex());
            // 保证帧顺序正确，如果顺序是正确的，则返回大于0
            Integer lastIndex = mLastIndexBySender.get(send_user_id);
            iLastIndex = lastIndex == null ? 0 : lastIndex;
            int nCheckResult = CheckFrameDataExt(lp_VideoDesp.getFrameType(),
                    lp_VideoDesp.getFrameVideoIndex());
            // Saved straight after the check so the next packet from this sender continues its own
            // sequence. The slot branches below may overwrite it.
            mLastIndexBySender.put(send_user_id, iLastIndex);

            LogUtils.e("RECV VEDIO", "size:" + AVDecoder1Service.mRingQueue.getSize() + "     errorCode  " + nCheckResult);

            // Out-of-order frames are dropped before a bean is built, so no decoder sees a broken
            // P chain.
            if (nCheckResult < 0) {
                return;
            }

            // Holds the raw frame bytes, the timestamp, the frame type number and the sender ID
            // for the decoder service.
            VedioBean vb = new VedioBean();

            vb.timestamp = lp_VideoDesp.getTimeStamp();
            vb.message = message1;
            vb.vedioType = nFrameType;
            vb.recording_uid = send_user_id;

            // 对视频解码，然后绘制图像，值为零就不需要执行解码
            if (value == 0)
                return;

            // Senders are matched against slots 1 to 7 in order, and the first match wins. A
            // sender matching no slot is dropped. When the format matches the cached one, the
            // frame is queued. Otherwise the cache is updated, the slot's message code is sent to
            // LanveriaVoice, and the frame that carried the change is not queued; the sender's
            // sequence counts as broken, so its P frames wait for the next I frame.
            CacheRef cache = CacheRef.getInstance();
            if (cache.getFUserID() == send_user_id) {
                // Slots 1 and 2 also compare orientation, so rotating either of those streams
                // triggers a decoder change.
                if (cache.mFrameType1 == nFrameVideoType && cache.mFrameValue1 == value && cache.mFrameOri1 == nFrameDir) {
                    AVDecoder1Service.mRingQueue.push_back(vb);
                } else {
                    cache.mFrameType1 = nFrameVideoType;
                    cache.mFrameValue1 = value;
                    cache.mFrameOri1 = nFrameDir;
                    LanveriaVoice.getInstance().mHandler.sendEmptyMessage(Constants.CHANGE_VIDEOSERVICE1);
                    mLastIndexBySender.put(send_user_id, -101);
                }
            } else if (cache.getSUserID() == send_user_id) {
                if (cache.mFrameType2 == nFrameVideoType && cache.mFrameValue2 == value && cache.mFrameOri2 == nFrameDir) {
                    AVDecoder2Service.mRingQueue.push_back(vb);
                } else {
                    cache.mFrameType2 = nFrameVideoType;
                    cache.mFrameValue2 = value;
                    cache.mFrameOri2 = nFrameDir;
                    LanveriaVoice.getInstance().mHandler.sendEmptyMessage(Constants.CHANGE_VIDEOSERVICE2);
                    mLastIndexBySender.put(send_user_id, -101);
                }
            } else if (cache.get3UserID() == send_user_id) {
                // Slots 3 to 7 compare only resolution type and rate, so an orientation change
                // alone keeps queuing frames to the same decoder.
                if (cache.mFrameType3 == nFrameVideoType && cache.mFrameValue3 == value) {
                    AVDecoder3Service.mRingQueue.push_back(vb);
                } else {
                    cache.mFrameType3 = nFrameVideoType;
                    cache.mFrameValue3 = value;
                    LanveriaVoice.getInstance().mHandler.sendEmptyMessage(Constants.CHANGE_VIDEOSERVICE3);
                    mLastIndexBySender.put(send_user_id, -101);
                }
            } else if (cache.get4UserID() == send_user_id) {
                if (cache.mFrameType4 == nFrameVideoType && cache.mFrameValue4 == value) {
                    AVDecoder4Service.mRingQueue.push_back(vb);
                } else {
                    cache.mFrameType4 = nFrameVideoType;
                    cache.mFrameValue4 = value;
                    LanveriaVoice.getInstance().mHandler.sendEmptyMessage(Constants.CHANGE_VIDEOSERVICE4);
                    mLastIndexBySender.put(send_user_id, -101);
                }
            } else if (cache.get5UserID() == send_user_id) {
                if (cache.mFrameType5 == nFrameVideoType && cache.mFrameValue5 == value) {
                    AVDecoder5Service.mRingQueue.push_back(vb);
                } else {
                    cache.mFrameType5 = nFrameVideoType;
                    cache.mFrameValue5 = value;
                    LanveriaVoice.getInstance().mHandler.sendEmptyMessage(Constants.CHANGE_VIDEOSERVICE5);
                    mLastIndexBySender.put(send_user_id, -101);
                }
            } else if (cache.get6UserID() == send_user_id) {
                if (cache.mFrameType6 == nFrameVideoType && cache.mFrameValue6 == value) {
                    AVDecoder6Service.mRingQueue.push_back(vb);
                } else {
                    cache.mFrameType6 = nFrameVideoType;
                    cache.mFrameValue6 = value;
                    LanveriaVoice.getInstance().mHandler.sendEmptyMessage(Constants.CHANGE_VIDEOSERVICE6);
                    mLastIndexBySender.put(send_user_id, -101);
                }
            } else if (cache.get7UserID() == send_user_id) {
                if (cache.mFrameType7 == nFrameVideoType && cache.mFrameValue7 == value) {
                    AVDecoder7Service.mRingQueue.push_back(vb);
                } else {
                    cache.mFrameType7 = nFrameVideoType;
                    cache.mFrameValue7 = value;
                    LanveriaVoice.getInstance().mHandler.sendEmptyMessage(Constants.CHANGE_VIDEOSERVICE7);
                    mLastIndexBySender.put(send_user_id, -101);
                }
            }

        } catch (Exception e) {
        }
    }
}
