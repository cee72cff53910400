/*
 * Opens the system dialer with a number filled in, taken either from a JSON object's "tel" field
 * or from a JSON array through a chooser dialog. Only ACTION_DIAL is used, so the user still
 * places the call.
 */
package com.lanveria.extension;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 打电话
 */
public class Telephone {
    /**
     * The last chooser shown; a new one opens only when none is showing, so repeated calls do not
     * stack dialogs.
     */
    static Dialog dialog;
    
    public static void autoDial(Activity activity,String strJson) {
        // A missing "tel" key gives "" from optString, and unparsable JSON leaves tel at "0"; both
        // still reach dial.
        if("".equals(strJson))return;
        String tel = "0";
        try {
            JSONObject json = new JSONObject(strJson);
            tel = json.optString("tel");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dial(activity,tel);
    }
    
    public static void autoSelectDial(final Activity act, String strJson){
        if("".equals(strJson))return;
        try {        
            JSONArray array = new JSONArray(strJson);
            final String[] numList = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                numList[i] = array.getString(i);
            }

            // More than one number opens the chooser, exactly one dials directly, and an empty
            // array does nothing.
            if (numList.length > 1){
                AlertDialog.Builder builder = new AlertDialog.Builder(act);
                builder.setTitle("选择号码");
                builder.setItems(numList, 
                             new DialogInterface.OnClickListener() 
                             {   
                                 @Override   
                                 public void onClick(DialogInterface di, int x) {  
                                     dial(act,numList[x]);
                                     di.dismiss();      
                                }  
                            });
                if(dialog == null || !dialog.isShowing()){
                    dialog = builder.show();       
                }
            }else if (numList.length == 1){
                dial(act,numList[0]);
            }
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    public static void dial(Activity activity,String tel) {
        // Hyphens are removed, so "010-1234" is passed as "tel:0101234".
        Intent dialIntent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:" + tel.replace("-", "")));
        dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);              
        activity.startActivity(dialIntent);
    }
}
