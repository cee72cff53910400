package com.lanveria.app.common;

/**
 * ThreadTask 的任务
 */
public interface OnThreadTask {
    /** 在工作线程上执行 */
    void onThreadRun();

    /** onThreadRun 之后在 UI 线程上执行 */
    void onAfterUIRun();

    /** 等待框显示时玩家按了返回键 */
    void onUIBackPressed();
}
