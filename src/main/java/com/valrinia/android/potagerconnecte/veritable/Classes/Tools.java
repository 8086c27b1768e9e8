package com.valrinia.android.potagerconnecte.veritable.Classes;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.valrinia.android.potagerconnecte.veritable.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Static helpers: permissions and services, dialogs, database files, downloads and small
 * conversions.
 */
public class Tools
{
    //----------------------------
    // Permissions et services
    //----------------------------

    /**
     * BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions from API 31 only. Before that
     * the manifest permissions are enough and this returns true.
     */
    public static boolean checkPermissionBLE(Context context)
    {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S)
        {
            return((ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN)==PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)==PackageManager.PERMISSION_GRANTED));
        }
        return(true);
    }

    /**
     * Returns true when the Bluetooth adapter is off. With request true the user is asked to turn
     * it on, and the answer comes back in the activity's onActivityResult under requestCode.
     */
    public static boolean isBluetoothNeedActivation(Activity activity, boolean request, int requestCode)
    {
        BluetoothAdapter    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if(!bluetoothAdapter.isEnabled())
        {
            if(request)
            {
                // Demande d'activation du Bluetooth
                Intent  enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activity.startActivityForResult(enableIntent, requestCode);
            }
            return(true);
        }
        return(false);
    }

    /**
     * Le service de localisation est-il actif ?
     */
    public static boolean accessServiceIsEnabled(Context context)
    {
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P)
        {
            return(locationManager.isLocationEnabled());
        }
        return(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Both permissions are requested together, and the user may grant only the approximate one.
     * Either is enough.
     */
    public static boolean accessLocationIsAllowed(Context context)
    {
        return((ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED)
                || (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED));
    }

    //----------------------------
    // Messages
    //----------------------------

    public static void showMessage(Context context, String title, String message)
    {
        showMessage(context, title, message, null);
    }

    /**
     * A null title shows no title. The dialog cannot be cancelled, so onOk, when given, always
     * runs once the user presses OK.
     */
    public static void showMessage(Context context, String title, String message, final Runnable onOk)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(context.getString(R.string.common_ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if(onOk!=null) onOk.run();
            }
        });
        builder.show();
    }

    public static void showMissingPermission(Context context, String title, String message, Runnable onOk)
    {
        showMessage(context, title, message, onOk);
    }

    /**
     * OK opens the location settings, then runs onOk when given.
     */
    public static void showServiceLocalisationDisabled(final Context context, String title, String message, final Runnable onOk)
    {
        showMessage(context, title, message, new Runnable()
        {
            @Override
            public void run()
            {
                // Ouvre les réglages de localisation
                context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                if(onOk!=null) onOk.run();
            }
        });
    }

    public static void openUrl(Context context, String url)
    {
        Intent  intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent);
    }

    public static void runOnMainThreadWithDelay(long delayMillis, Runnable runnable)
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(runnable, delayMillis);
    }

    //----------------------------
    // Base de données
    //----------------------------

    /**
     * Example: version 34 gives files/database.34.
     */
    public static File getDatabaseDirectory(Context context, int version)
    {
        return(new File(context.getFilesDir(), "database." + version));
    }

    /**
     * Returns null when the name is null or the file is missing from the installed version's
     * folder.
     */
    public static Drawable getImageFromDatabase(Context context, String imageName)
    {
        Bitmap  bitmap = getBitmapFromDatabase(context, imageName);

        if(bitmap==null) return(null);

        return(new BitmapDrawable(context.getResources(), bitmap));
    }

    /**
     * Reads the named file from files/database.<v>, where v is the version recorded by
     * Global.setLocalDatabaseVersion. Returns null when it is missing.
     */
    public static Bitmap getBitmapFromDatabase(Context context, String imageName)
    {
        if(imageName==null) return(null);

        File    file = new File(getDatabaseDirectory(context, Global.getLocalDatabaseVersion(context)), imageName);

        if(!file.exists()) return(null);

        return(BitmapFactory.decodeFile(file.getPath()));
    }

    /**
     * The text in the given language, otherwise any text present in the map (converted stores
     * hold French only), otherwise null.
     */
    public static String getTextFromLanguage(HashMap<String, String> texts, String language)
    {
        String  text = texts.get(language);

        if(text==null && !texts.isEmpty())
        {
            text = texts.values().iterator().next();
        }

        return(text);
    }

    public static void copyFile(InputStream in, OutputStream out) throws IOException
    {
        byte[]  buffer = new byte[8192];
        int     read;

        while((read = in.read(buffer))!=-1)
        {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Extracts every entry of the zip into folder, keeping sub-folders. Returns false on any I/O
     * error.
     */
    public static boolean unpackZip(String zipPath, String folderPath)
    {
        try
        {
            ZipInputStream  zis = new ZipInputStream(new FileInputStream(zipPath));
            ZipEntry        entry;

            while((entry = zis.getNextEntry())!=null)
            {
                File    file = new File(folderPath, entry.getName());

                if(entry.isDirectory())
                {
                    file.mkdirs();
                }
                else
                {
                    file.getParentFile().mkdirs();
                    FileOutputStream    fos = new FileOutputStream(file);
                    copyFile(zis, fos);
                    fos.close();
                }
                zis.closeEntry();
            }
            zis.close();
        }
        catch(IOException e)
        {
            return(false);
        }

        return(true);
    }

    /**
     * Downloads url with Volley and writes the bytes to files/<filename>. onDownloaded runs once
     * the file is written; onError runs on a network error or a failed write. Both run on the main
     * thread.
     */
    public static void downloadFile(final Context context, RequestQueue queue, String url, final String filename, final Runnable onDownloaded, final Runnable onError)
    {
        ByteRequest request = new ByteRequest(url, new Response.Listener<byte[]>()
        {
            @Override
            public void onResponse(byte[] response)
            {
                try
                {
                    FileOutputStream    fos = new FileOutputStream(new File(context.getFilesDir(), filename));
                    fos.write(response);
                    fos.close();
                }
                catch(IOException e)
                {
                    onError.run();
                    return;
                }
                onDownloaded.run();
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                onError.run();
            }
        });

        queue.add(request);
    }

    /**
     * A GET request whose response is the raw body.
     */
    private static class ByteRequest extends Request<byte[]>
    {
        private final Response.Listener<byte[]>   listener;

        public ByteRequest(String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener)
        {
            super(Method.GET, url, errorListener);
            this.listener = listener;
        }

        @Override
        protected Response<byte[]> parseNetworkResponse(NetworkResponse response)
        {
            return(Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response)));
        }

        @Override
        protected void deliverResponse(byte[] response)
        {
            this.listener.onResponse(response);
        }
    }

    //----------------------------
    // Conversions
    //----------------------------

    /**
     * Hex bytes separated by spaces, for the log. Example: 78 05 BC 02.
     */
    public static String byteToString(byte[] bytes)
    {
        StringBuilder   builder = new StringBuilder();

        for(int i=0;i<bytes.length;i++)
        {
            if(i>0) builder.append(' ');
            builder.append(String.format("%02X", bytes[i]));
        }

        return(builder.toString());
    }

    public static int convertDpToPx(Context context, int dp)
    {
        return((int)(dp * context.getResources().getDisplayMetrics().density));
    }

    /**
     * FlowTextView.setTextSize takes pixels: this gives the pixel size of a text of size sp, so it
     * scales like an ordinary TextView's text.
     */
    public static int convertSpToPx(Context context, int sp)
    {
        return((int)(sp * context.getResources().getDisplayMetrics().scaledDensity));
    }

    /**
     * Number of days in month (1-12) of year. February has 29 days in leap years: 2024 and 2000
     * but not 2100.
     */
    public static int dayCountFromMonth(int year, int month)
    {
        switch(month)
        {
            case 2:
                if(((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0)) return(29);
                return(28);
            case 4:
            case 6:
            case 9:
            case 11:
                return(30);
            default:
                return(31);
        }
    }

    public static String getApplicationVersion(Context context)
    {
        try
        {
            return(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        }
        catch(PackageManager.NameNotFoundException e)
        {
            return("");
        }
    }

    /**
     * Same as TimeInterval.duration: the length of the start-end area, across midnight when end is
     * before start.
     */
    public static TimeInterval timeAreaValue(TimeInterval start, TimeInterval end)
    {
        return(TimeInterval.duration(start, end));
    }
}
