package com.lanveria.godsdk.callback;

/**
 * GodSDK 初始化之前的事件监听, GodSDK 只保存第一次设置的监听
 */
public interface BeforeInitEventListener {
}
