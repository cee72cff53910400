/*
 * Reads the device's phone contacts on a background thread and passes them to a named Lua
 * function. execute stores the function name and starts a thread running run. run calls
 * queryPhoneContacts to fill mJsonData, then callLua posts the result to the Lua thread as
 * {"contract_list": <array text>}, with an empty contract_list on failure.
 */
package com.lanveria.extension;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.app.debug.Log;
import com.lanveria.enginejnqp.vivo.GameActivity;
import com.lanveria.util.JsonUtil;

import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Contacts implements Runnable{
    private final static String TAG_LOG = "Contacts";
    private static final String LOG_TAG = TAG_LOG;

    /**
     * Filled only by queryPhoneContacts and read in run; entries are appended and never cleared.
     */
    private JSONArray mJsonData = new JSONArray();
    private String mStrFuncName;
    private String success = "1";
    private String fail = "0";
    private String strRet = "";
    private void callLua(final String status ,final String strContactsInfo ,final String strFuncName) {
        // Posted to the Lua thread because run executes on the worker thread that execute started.
        GameActivity.mActivity.runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                TreeMap<Object, Object> args = new TreeMap<Object, Object>();
                args.put("contract_list", strContactsInfo);

                JsonUtil js = new JsonUtil(args);
                String resultMsg = js.toString();
                HandlerManager.getHandlerManager().luaCallEvent(strFuncName, resultMsg);
            }
        });
    }

    /**
     * Returns 0 on success and 1 if anything throws, including a null cursor; the cursor is closed
     * in either case.
     */
    private int queryPhoneContacts(){

        Cursor cursor = null;

        int iRet = 0;
        try{
            Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            String[] projection = {
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DATA1,
            };
            // Each phone number is its own row, so a contact with two numbers can appear twice;
            // rows are ordered by SORT_KEY_PRIMARY, and the array keeps that order.
            cursor = GameActivity.mActivity.getContentResolver().query(
                    uri,
                    projection, 
                    null             , 
                    null,
                    ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY);
            if (cursor.moveToFirst()) {
                do{
                    String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
                    // Column 0 is DISPLAY_NAME, as listed first in the projection.
                    String name = cursor.getString(0);
                    // For example, "+8613012345678" loses its prefix, becomes "13012345678" (11
                    // characters, starting with 1) and is kept if it has a name, while
                    // "02012345678" is dropped.
                    if(number.startsWith("+86")){
                        number = number.substring(3, number.length());
                    }
                    if (number.startsWith("1") && number.length() >= 11) {
                        
                        JSONObject jobj = new JSONObject();
                        if(name!=null){
                            jobj.put("phone_number", number);
                            jobj.put("name",name);
                            mJsonData.put(jobj);
                        }
                    }
                }while(cursor.moveToNext());
            }
        }catch(Exception e){
            e.printStackTrace();
            iRet = 1;
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }

        return iRet;
    }

    /**
     * Returns at once; the Lua callback arrives later from the new thread.
     */
    public void execute(String funcName) {
        mStrFuncName = funcName;

        new Thread(this).start();
    }

    @Override
    public void run() {
        int iRet = queryPhoneContacts();
        if (iRet == 0) {
            Log.i(LOG_TAG, "setContactsInfo:" + mJsonData.toString());
            callLua(success,mJsonData.toString(),mStrFuncName);
        }else{
            callLua(fail, "", mStrFuncName);
        }
        Log.i(LOG_TAG, "strRet:" + strRet);
    }
}
