/*
 * Looks up voice channel server information over HTTP GET. getRequest rebuilds the static
 * paramsValue map through initData and turns it into a URL-encoded query string. It then picks a
 * directory script by mVersionTag and returns the response body as one string. Every failure,
 * including a non-200 status, yields an empty string, so an empty result is the only failure
 * signal.
 */
package com.lanveria.videodemo.utils;

import android.net.ParseException;

import com.lanveria.videosdk.LanveriaVoice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FetchSDKParams
{
    // 获取参数请求连接
    String urlPath = null;

    /**
     * The directory server's address; a run points it at this machine.
     */
    public static String sDirectoryHost = "http://audio.example";

    // 请求参数
    public static Map<String, String> paramsValue;

    /**
     * 获取语音通道服务器信息
     *
     * @param uid 用户账号
     * @param tid 会话ID
     * @param appId 渠道号
     * @return 返回服务器信息
     */
    public static String getRequest(int tid, int appId, int uid)
    {
        String response = "";

        // 拼接参数
        initData(tid, appId, uid);

        HttpResponse httpResponse = null;
        try
        {
           StringBuilder requestString = new StringBuilder();
            // HashMap iteration order is not defined, so the three pairs may come in any order,
            // for example tid=5&uid=9&appid=7 for tid 5, appId 7, uid 9.
            if (paramsValue != null && paramsValue.size() != 0)
            {
                for (Map.Entry<String, String> entry : paramsValue.entrySet())
                {
                    requestString.append(entry.getKey());
                    requestString.append("=");
                    requestString.append(URLEncoder.encode(entry.getValue(), "utf-8"));
                    requestString.append("&");
                }
                // Removes the '&' appended after the last pair.
                requestString.deleteCharAt(requestString.length() - 1);
            }

            String params = requestString.toString();


            HttpClient client = new DefaultHttpClient();

            String url = null;

            // Tag 1 selects the pre script and 2 the test script; 0 and any other value use the
            // default script.
            switch (LanveriaVoice.mVersionTag)
            {
                case 0:
                {
                    url = sDirectoryHost + "/app/audio_dir.php?" + params;
                }
                break;
                case 1:
                {
                    url = sDirectoryHost + "/app/audio_dir_pre.php?" + params;
                }
                break;
                case 2:
                {
                    url = sDirectoryHost + "/app/audio_dir_test.php?" + params;
                }
                break;
                default:
                {
                    url = sDirectoryHost + "/app/audio_dir.php?" + params;
                }
                break;
            }

            // LogUtils.s logs at debug level even when the isLog switch is off, so the full query,
            // with all three ids, appears in the log.
            LogUtils.s("xuanfu", url);

            HttpGet httpGet = new HttpGet(url);
            httpResponse = client.execute(httpGet);
            // Only a 200 status reads the body; any other status leaves response empty.
            if (httpResponse != null  )
            {
                // 使用getEntity方法获得返回结果
                if(httpResponse.getStatusLine().getStatusCode() == 200)
                {
                	try {
						response = inputStreamToString(httpResponse.getEntity().getContent());
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} 
                }
                
            }
            // Closes the connection, read or not.
            client.getConnectionManager().shutdown();
        } catch (ClientProtocolException e )
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        }catch (Exception e)
        {
        	e.printStackTrace();
        }

        return response;
    }


    /**
     * 初始化发送数据
     *
     * @param uid 用户账号
     * @param tid 会话ID
     * @param appId 渠道号
     */
    public static void initData(int tid, int appId, int uid)
    {
        // Replaces the static map on each call; getRequest reads it right after.
        paramsValue = new HashMap<String, String>();
        paramsValue.put("tid", String.valueOf(tid));
        paramsValue.put("appid", String.valueOf(appId));
        paramsValue.put("uid", String.valueOf(uid));
    }

    /**
     * 返回得到数据
     */
    private static String inputStreamToString(InputStream is)
    {
       // Bytes are decoded with the platform default charset through InputStreamReader.
       String line = "";
       String total = "";

       try
       {
            // 示例流到读者
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));

            // 填充字符串
           while ((line = rd.readLine()) != null)
            {
                // Lines are joined with no separator, so line breaks in the body are lost; on a
                // read error the text read so far is returned.
                total += line;
            }
        } catch (Exception e)
       {
       }
       return total;

   }

}
