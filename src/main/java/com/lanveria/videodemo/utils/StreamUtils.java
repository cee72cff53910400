/*
 * Turns input streams into byte arrays and reassembles packets that start with a 4-byte length
 * header. The header's value counts the header plus the payload, so a header of 1004 announces
 * 1000 payload bytes. When a chunk of data holds only part of a packet, parseStream2Byte stores
 * those payload bytes, the announced total and a pending flag in the VideoDataBuffer singleton. A
 * later call then appends the rest and returns the whole payload. readAll and skipAll give
 * exact-count reads and skips, and the close helpers report whether closing succeeded.
 */
package com.lanveria.videodemo.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class StreamUtils {

    /**
     * Reads everything up to the end of the stream into one array and closes the stream in the
     * finally block, even when a read throws. A null stream, or one that reports no available
     * bytes, yields null and is not closed.
     */
    public static byte[] parseStream2Array(InputStream inputStreama) throws IOException
    {
        if (inputStreama == null) {
            return null;
        }
        inputStreama.available();
        if(inputStreama.available() <= 0)
        {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The chunk size is whatever available() reports now; for example, 100 available bytes
        // give a 100-byte buffer that is reused until read returns -1.
        byte[] byteTemp = new byte[inputStreama.available()];
        int len = 0;
        try {
            while ((len = inputStreama.read(byteTemp)) != -1) {
                out.write(byteTemp, 0, len);
            }
            LogUtils.e("Parase", "222 Parase Length == " + out.toByteArray().length + " Stream Len== " + 0);
            return out.toByteArray();
        } finally {
            inputStreama.close();
        }
    }

    /**
     * Returns one packet payload, or null when the packet is still incomplete, is invalid, or
     * reading fails; any exception becomes null. Which path runs depends on the pending flag in
     * VideoDataBuffer, so calls must follow the order in which the data arrives.
     */
    public static byte[] parseStream2Byte(InputStream inputStream) throws IOException
    {
        if(inputStream == null)
            return null;
        try {

            inputStream.available();
            // A set flag means an earlier call stashed the first part of a packet. The stored
            // total includes the 4 header bytes but the stash holds payload only, so lefthalfLen
            // minus 4 is the payload still owed.
            if (VideoDataBuffer.getInstance().getDataFin()) {
                //得到未读取的包长
                int lefthalfLen = VideoDataBuffer.getInstance().getDataLength() - VideoDataBuffer.getInstance().getData().length;

                // A stash longer than the announced total can't be completed, so the flag is
                // cleared and the next call starts from a fresh header.
                if (lefthalfLen < 0) {


                    VideoDataBuffer.getInstance().setDataFin(false);
                    return null;
                }
                //未读的包的长度大于缓冲的流
                if (lefthalfLen > inputStream.available() + 4) {

                    // Example: a total of 1000 with 600 stashed gives lefthalfLen 400, so 396
                    // payload bytes are owed. With 300 available, all 300 are appended, the stash
                    // grows to 900 and the flag stays set.
                    LogUtils.e("Parase", "003 Parase Length == " + lefthalfLen + " Stream Len== " + inputStream.available());
                    VideoDataBuffer.getInstance().setDataFin(true);
                    byte[] left = new byte[inputStream.available()];
                    readAll(inputStream, left);
                    byte[] data = ByteUtils.append(VideoDataBuffer.getInstance().getData(), left);
                    VideoDataBuffer.getInstance().setData(data);

                    return null;

                } else if (lefthalfLen == inputStream.available() + 4) {
                    // Continuing the example, lefthalfLen 100 with 96 available returns the 900
                    // stashed bytes plus 96, which is 996, the total minus the header. The stash
                    // is replaced only when the next partial packet is stored.
                    LogUtils.e("Parase", "001 Parase Length == " + lefthalfLen + " Stream Len== " + inputStream.available());
                    VideoDataBuffer.getInstance().setDataFin(false);
                    byte[] left = new byte[inputStream.available()];
                    readAll(inputStream, left);
                    byte[] data = ByteUtils.append(VideoDataBuffer.getInstance().getData(), left);

                    return data;

                } else if (lefthalfLen < inputStream.available() + 4) {
                    // More bytes are available than are owed, so only lefthalfLen minus 4 bytes
                    // are read; with lefthalfLen 100 and 200 available, 96 bytes complete the
                    // packet.
                    LogUtils.e("Parase", "002 Parase Length == " + lefthalfLen + " Stream Len== " + inputStream.available());
                    byte[] left = new byte[lefthalfLen - 4];

                    readAll(inputStream, left);
                    VideoDataBuffer.getInstance().setDataFin(false);
                    // The packets after this one stay in the stream for the next call.
                    return ByteUtils.append(VideoDataBuffer.getInstance().getData(), left);

                }


            } else {
                byte[] lenTemp = new byte[4];
                readAll(inputStream, lenTemp);

                // 包头中的总长度（含4字节长度字段）
                int total_len = ProtoBufParser.bytesToInt(lenTemp, 0);

                inputStream.available();
                int parase_len = total_len - 4;
                // Payloads outside 1 to 10240 bytes are rejected right after the header, which
                // leaves the stream positioned just past those 4 bytes.
                if (parase_len <= 0) {
                    return null;
                } else if  (parase_len > 10240) {
                    LogUtils.e("Parase", "09090909 Parase Length =" + Arrays.toString(lenTemp) + " ");
                    return null;
                }
                if (parase_len == inputStream.available()) {
                    VideoDataBuffer.getInstance().setDataFin(false);
                     LogUtils.e("Parase", "1 Parase Length == " + parase_len + " Stream Len== " + inputStream.available());

                    // The payload is returned only for totals of 5 to 10239; for example, a header
                    // of 1004 with 1000 bytes available returns those 1000 bytes.
                    if((total_len > 4) && (total_len < 10240))
                    {
                        byte[] right = new byte[parase_len];
                        readAll(inputStream, right);
                        return right;
                    }
                    else {
                        LogUtils.e("Parase", "1 无效数据" );
                        return null;
                    }



                } else if (parase_len > inputStream.available()) {
                    LogUtils.e("Parase", "3 Parase Length == " + parase_len + " Stream Len== " + inputStream.available());

                    // The available bytes become the new stash and the total is recorded for the
                    // pending branch above. A header of 1004 with 600 available stashes 600 and
                    // returns null, leaving lefthalfLen 404 for the next call.
                    if((total_len > 4) && (total_len <= 10240))
                    {
                        VideoDataBuffer.getInstance().setDataFin(true);
                        byte[] right = new byte[inputStream.available()];
                        readAll(inputStream, right);
                        VideoDataBuffer.getInstance().setDataLength(total_len);
                        VideoDataBuffer.getInstance().setData(right);

                        return null;
                    }
                    else {
                        VideoDataBuffer.getInstance().setDataFin(false);

                        return null;
                    }


                } else if (parase_len < inputStream.available()) {
                    LogUtils.e("Parase", "2 Parase Length == " + parase_len + " Stream Len== " + inputStream.available());

                    // Totals of 10240 and above skip this block and reach the null at the end
                    // without reading the payload.
                    if((total_len > 4) && (total_len < 10240))
                    {

                        byte[] right = new byte[parase_len];
                        readAll(inputStream, right);

                        // The packets after this one stay in the stream for the next call.
                        return right;

                    }


                }
            }

        } catch (Exception e) {
            return null;
        }

        return null;

    }
    /**
     * Uses the same header logic as the no-pending branch of parseStream2Byte, but calls itself
     * after each complete packet so that every packet in the stream is consumed. A trailing
     * partial packet is stored in VideoDataBuffer. Exceptions are swallowed.
     */
    private static void DealNewData(InputStream inputStream)
    {
        if(inputStream == null)
            return;
        try {


            inputStream.available();
            byte[] lenTemp = new byte[4];
            inputStream.read(lenTemp);
            // 包头中的总长度（含4字节长度字段）
            int total_len = ProtoBufParser.bytesToInt(lenTemp, 0);

            inputStream.available();
            int parase_len = total_len - 4;

            if (parase_len == inputStream.available()) {
                VideoDataBuffer.getInstance().setDataFin(false);
                LogUtils.e("Parase", "111 Parase Length == " + parase_len + " Stream Len== " + inputStream.available());
                if((total_len > 4) && (total_len < 10240))
                {
                    byte[] right = new byte[parase_len];
                    inputStream.read(right);

                }
                else {
                    return;
                }



            } else if (parase_len < inputStream.available()) {
                LogUtils.e("Parase", "222 Parase Length == " + parase_len + " Stream Len== " + inputStream.available());
                if((total_len > 4) && (total_len < 10240))
                {

                    byte[] right = new byte[parase_len];
                    inputStream.read(right);

                    DealNewData(inputStream);

                }


            }


            else if (parase_len > inputStream.available()) {
                LogUtils.e("Parase", "333 " + " Parase Length == " + parase_len + " Stream Len== " + inputStream.available());

                if((total_len > 4) && (total_len <= 10240))
                {
                    VideoDataBuffer.getInstance().setDataFin(true);
                    byte[] right = new byte[inputStream.available()];
                    inputStream.read(right);
                    VideoDataBuffer.getInstance().setDataLength(total_len);
                    VideoDataBuffer.getInstance().setData(right);

                    return ;
                }
                else {
                    VideoDataBuffer.getInstance().setDataFin(false);

                    return;
                }


            }


        }catch (Exception e)
        {

        }


    }
    //尽量读满dst，流结束或出错时提前返回
    public static void readAll(InputStream inputStream,byte[] dst) throws IOException{
        if((inputStream == null) || (dst == null))
            return;
        try {
            int remain = dst.length;
            while (remain > 0) {
                // Each read continues just past the bytes already filled. For a 10-byte dst, a
                // first read of 4 makes the next read start at offset 4 and ask for 6. On end of
                // stream or an exception the method returns quietly and leaves the rest of dst
                // unchanged.
                int len = inputStream.read(dst, dst.length - remain, remain);
                if (len < 0){
                    break;
                }
                remain -= len;
            }
        }
        catch (Exception e)
        {
            return;
        }
    }
    /**
     * Skips exactly count bytes or throws; a count of zero or less does nothing.
     */
    public static void skipAll(InputStream inputStream,int count) throws IOException{
        if (inputStream == null) {
            return;
        }
        while(count > 0){
            long len = inputStream.skip((long)count);

            // skip gives 0 at the end of the stream.
            if (len <= 0){
                throw new IOException("Socket closed.");
            }
            count -= len;
        }
    }
    /**
     * Returns true when the stream is null or closes normally, and false when close throws; the
     * stack trace is printed instead of rethrown.
     */
    public static boolean closeOutputStream(OutputStream os) {
        try {
            if (os != null) {
                os.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Follows the same contract as closeOutputStream, for input streams.
     */
    public static boolean closeInputStream(InputStream is) {
        try {
            if (is != null) {
                is.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

}
