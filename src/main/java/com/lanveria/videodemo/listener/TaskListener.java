package com.lanveria.videodemo.listener;

/**
 * 连接任务的回调: 收到一条消息 (去掉长度头的 VideoMessage), 失败, 释放
 */
public interface TaskListener {
    void success(byte[] body);

    void failed(Exception e, int taskType);

    void release(int taskType);
}
