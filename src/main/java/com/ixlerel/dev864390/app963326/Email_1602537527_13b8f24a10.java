/*
 * Reads an email address, subject and body from the application's string resources and passes
 * them, with the caller's context, to DeviceFeatures.sendEmail.
 */
package com.ixlerel.dev864390.app963326;

import android.content.Context;
import android.content.res.Resources;

public class Email_1602537527_13b8f24a10 {
    public void runIntent(Context context) {
        Context app_context = context.getApplicationContext();
        Resources resources = app_context.getResources();
        DeviceFeatures.sendEmail(context, resources.getString(R.string.Email_1602537527_13b8f24a10_address) 
            , resources.getString(R.string.Email_1602537527_13b8f24a10_subject) 
            , resources.getString(R.string.Email_1602537527_13b8f24a10_text) );
        
    }
}
