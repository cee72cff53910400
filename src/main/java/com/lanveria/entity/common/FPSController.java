/*
 * Static frame limiter for a render loop. Call onSurfaceCreated first to reset timing, then
 * onDrawFrame once per frame. Each call records how long the frame's work took in a 30-sample ring
 * and, once the ring is full, sleeps the gap between the target frame time and the average. setFPS
 * changes the target, and 60 or more turns sleeping off.
 */
package com.lanveria.entity.common;

import android.os.SystemClock;
import android.util.Log;

public class FPSController {
    private static Mean mean = new Mean(30);
    private static long lastTime = 0;
    private static int fps = 60;
    /**
     * E.g. 60 fps gives 16,666,666.
     */
    private static int nanosPerFrame =1000000000 / fps;
    private static boolean sleep = true;

    public static void onDrawFrame() {
        if(!sleep)
            return;

        long curTime= System.nanoTime();

        // lastTime is taken after the previous sleep, so each sample measures only the frame's own
        // work. At 30 fps, nanosPerFrame is 33,333,333, and a 10,000,000 ns average gives a 23 ms
        // sleep after integer division.
        mean.add(curTime-lastTime);
        long avr = mean.get();
        // get() returns 0 until 30 samples are collected, so the first 30 frames after a reset are
        // never throttled.
        if (avr>0){
            if(nanosPerFrame>avr)
                SystemClock.sleep( (nanosPerFrame - avr)/ 1000000 );
        }
        lastTime=System.nanoTime();
    }
    public static void onSurfaceCreated() {
        mean.clear();
        lastTime=System.nanoTime();
    }
    public static void setFPS(int f){
        // A non-positive value becomes 60, which also disables sleeping.
        if(f<=0)
            f=60;
        if(f>=60)
            sleep=false;
        else
            sleep=true;

        fps=f;
        nanosPerFrame=1000000000 / fps;

        Log.v("fpsdebug", "fps"+fps);
    }
    private static class Mean{
        public Mean(int count){
            this.count=count;
            data=new long[count];
        }
        public void add(long v){
            if(index==data.length)
                index=0;

            data[index] = v;
            index++;
            // full stays true after the index wraps, so every later average covers all 30 slots.
            if( index== data.length)
                full=true;
        }

        public void clear(){
            // Old samples are not zeroed; clearing full hides them until 30 new samples overwrite
            // them.
            index=0;
            full=false;
        }
        public long get(){
            if(full){
                long sum=0;
                for(int i=0;i<count;++i){
                        sum+=data[i];
                }
                return sum/count;
            }
            return 0;
        }
        private boolean full=false;
        private  long[] data;
        private  int index=0;
        private  int count;
    }
}
