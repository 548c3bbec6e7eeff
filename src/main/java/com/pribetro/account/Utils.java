/*
 * Static helpers for the account screens: turning server and network error text into localized
 * messages, checking required fields, reading the package name and screen size, getting a device
 * id and querying a storage id. The helpers share no state, and each gets any context it needs
 * from its caller.
 */
package com.pribetro.account;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.pribetro.Client;
import com.pribetro.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class Utils {
  /**
   * Checks run in order and the first match wins; a message matching nothing is returned as it is.
   * Example: a message containing "Connection refused" maps to connection_refused, and "Connection
   * timed out" matches the "Connection time" check. Null or empty text maps to network_error.
   */
  public static String translateMessage(Context context, final String message) {
    String result = null;

    if ((message == null) || (message.length() == 0)) {
      result = context.getString(R.string.network_error);
    } else if (message.equals("The Login and/or Password did not match our records")) {
      result = context.getString(R.string.error_invalid_username_or_password);
    } else if (message.contains("Network unreachable")) {
      result = context.getString(R.string.network_unreachable);
    } else if (message.contains("Host is unresolved")) {
      result = context.getString(R.string.error_host_unresolved);
    } else if (message.contains(context.getString(R.string.app_host))) {
      result = context.getString(R.string.error_host_unresolved);
    } else if (message.contains("Network is unreachable")) {
      result = context.getString(R.string.network_unreachable);
    } else if (message.contains("Connection refused")) {
      result = context.getString(R.string.connection_refused);
    } else if (message.contains("Connection time")) {
      result = context.getString(R.string.connection_timed_out);
    } else if (message.equals("You should specify email as your login.")) {
      result = context.getString(R.string.error_not_email);
    } else if (message.equals("Email is not verified")) {
      result = context.getString(R.string.account_message_not_verified);
    } else {
      result = message;
    }

    return result;
  }

  /**
   * Whitespace counts as content, so a field holding a single space passes.
   */
  public static boolean requiredFieldValid(final TextView view) {
    return (view.getText() != null) && (view.getText().length() > 0);
  }

  /**
   * Reads the package name back through PackageManager; if the lookup fails the empty string is
   * returned.
   */
  public static String getPackageName(final Context context) {
    String name = "";
    try {
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
          context.getPackageName(), 0);
      name = packageInfo.packageName;
    } catch (PackageManager.NameNotFoundException ignore) {
    }
    return name;
  }

  /**
   * Uses the device-wide configuration from Resources.getSystem() rather than this app's
   * resources; normal and small screen sizes fail both tests.
   */
  public static boolean isScreenSizeLarge() {
      return (((Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_LARGE) == Configuration.SCREENLAYOUT_SIZE_LARGE) ||
         ((Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) == Configuration.SCREENLAYOUT_SIZE_XLARGE));
  }

  /**
   * On API 8 and later this is the Secure ANDROID_ID; on older devices it is the telephony device
   * id, falling back to ANDROID_ID when that is null. The result can still be null.
   */
  public static String getDeviceId(Context context) {
    String deviceId;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
      deviceId = Settings.Secure.getString(context.getContentResolver(),
          Settings.Secure.ANDROID_ID);
    } else {
      TelephonyManager tm = (TelephonyManager) context
          .getSystemService(Context.TELEPHONY_SERVICE);
      deviceId = tm != null ? tm.getDeviceId() : null;
      if (deviceId == null) {
        deviceId = Settings.Secure.getString(context.getContentResolver(),
            Settings.Secure.ANDROID_ID);
      }
    }
    return deviceId;
  }

  /**
   * A cause that is an XML parse error or an IOException maps to a fixed localized message; with
   * no cause the exception's own message is used; any other cause gives null.
   */
  public static String getClientExceptionMessage(Context context, Client.ClientException e) {
    String message = null;
    Throwable t = e.getCause();
    if (t != null) {
      if (t instanceof XmlPullParserException) {
        message = context.getString(R.string.incorrect_server_response);
      } else if (t instanceof IOException) {
        message = context.getString(R.string.network_error);
      }
    } else {
      message = e.getMessage();
    }
    return message;
  }

    /**
     * Returns the first column of the first row as an int, or -1 when the query returns no cursor
     * or no rows; the cursor is always closed.
     */
    public static int getCardId(Context context) {
       ContentResolver res = context.getContentResolver();
       Cursor c = res.query(Uri.parse("content://media/external/fs_id"), null, null, null, null);
       int id = -1;

       if (c != null) {
          try {
             if (c.moveToFirst()) {
                id = c.getInt(0);
             }
          } finally {
             c.close();
          }
       }

       return id;
    }

}
