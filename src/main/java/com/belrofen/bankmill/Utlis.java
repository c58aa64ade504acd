/*
 * Static helpers for a printing app: matching printer names by prefix, filling an HTML print
 * template, drawing a PictureDrawable into a bitmap, keeping printer names in default
 * SharedPreferences, showing a one-button dialog, and appending log text to per-day files. File
 * access runs getFile → getFolder → ensureExternalFolder, which resolves a path under the external
 * storage root and creates the folder. The template filler and both loggers go through this chain.
 * The printer-list methods share the "printerInfo" preference key and write back a copy of the
 * stored set. The class keeps no fields, so all state lives on disk or in preferences.
 */
package com.belrofen.bankmill;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.PictureDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class Utlis {



    /**
     * Case-insensitive prefix test against four fixed prefixes. For example, "rw420" upper-cases
     * to "RW420" and matches, while "xr1" does not, because that prefix needs "XXR". A null name
     * throws NullPointerException.
     */
    public static boolean isZebraPrinter(String name) {
        if(name.toUpperCase().startsWith("ZQ")|| name.toUpperCase().startsWith("RW")||name.toUpperCase().startsWith("XXR")||name.toUpperCase().startsWith("ZEBRA"))
        {
            return  true;
        }
        return false;
    }

    /**
     * Formats the current moment in the default time zone and locale as yyyy-MM-dd HH:mm:ss. The
     * template and log code below rely on this exact layout when they split it or prepend it.
     */
    public static String GetCurrentDateTime()
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentDateTime = sdf.format(new Date());
        return currentDateTime;
    }


    /**
     * Reads the template file as text, then swaps each #TOKEN# placeholder for a value. The issue
     * day, month, year, hour and minute come from the clock, and Make, VRM, Colour and Model come
     * from the arguments. Two tokens get fixed text, and every other listed token is blanked.
     * Substitution builds on formattedhtml step by step, so if a later step throws, the outer
     * catch logs it and the text substituted so far is returned.
     */
    public static String getHtmlTemplate(String Make,String VRM,String Colour,String TemplateType,String LocationName,String Model)
    {
        String formattedhtml ="";
        StringBuffer contents = new StringBuffer("");

        try {
            // A failure to open or read the template is only printed, not rethrown. In that case
            // contents stays empty, every replacement below runs on an empty string, and the
            // result is "".
            try {
                File root = getFile("exampleco/app/printing", "TestPrintTemplate.html");
                FileInputStream fis = new FileInputStream(new File(root.getAbsolutePath()));
                InputStreamReader isr = new InputStreamReader(fis);
                BufferedReader reader = new BufferedReader(isr);
                // readLine strips line terminators and the lines are appended back to back, so the
                // whole template arrives as one long line of text.
                String line = reader.readLine();
                while (line != null) {
                    contents.append(line);
                    line = reader.readLine();
                }
                isr.close();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            formattedhtml = contents.toString();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar calendar = Calendar.getInstance();
            // Round-trips the formatted clock text through the same pattern, so the Calendar holds
            // the current time truncated to whole seconds.
            calendar.setTime(sdf.parse(Utlis.GetCurrentDateTime()));
            String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
            String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
            String year = String.valueOf(calendar.get(Calendar.YEAR));

            String hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
            String mins = String.valueOf(calendar.get(Calendar.MINUTE));

            // Zero-pads single-digit parts to two characters. For example, day 7 becomes "07" and
            // minute 5 becomes "05"; the year is left as is.
            if (day.length() == 1) {
                day = "0" + day;
            }
            if (month.length() == 1) {
                month = "0" + month;
            }
            if (hour.length() == 1) {
                hour = "0" + hour;
            }
            if (mins.length() == 1) {
                mins = "0" + mins;
            }

            // Splitting the yyyy-MM-dd HH:mm:ss text on '-' gives year, month and "dd HH:mm:ss".
            // The substring(0, 2) keeps just the day from that third part.
            String strtCurrentDate = Utlis.GetCurrentDateTime();
            if(strtCurrentDate.length() > 0){
                String[] parts=strtCurrentDate.split("-");
                String year_ticket = parts[0];
                String month_ticket = parts[1];
                String day_ticket = parts[2].substring(0, 2);
                String date1 = day_ticket + "-" + month_ticket + "-" + year_ticket;
                    formattedhtml = formattedhtml.replaceAll("#date#", "");
                    formattedhtml = formattedhtml.replaceAll("#DATE#", "");
            }else{
                formattedhtml = formattedhtml.replaceAll("#date#", "");
                formattedhtml = formattedhtml.replaceAll("#DATE#", "");
            }

            // String.replaceAll treats the first argument as a regular expression and the second
            // as replacement text, where '$' and '\' have special meaning. The tokens used here
            // contain no regex metacharacters, so they match literally.
            formattedhtml = formattedhtml.replaceAll("#ISSUEDAY#", day);
            formattedhtml = formattedhtml.replaceAll("#ISSUEMONTH#", month);
            formattedhtml = formattedhtml.replaceAll("#ISSUEYEAR#", year);
            formattedhtml = formattedhtml.replaceAll("#ISSUEHOUR#", hour);
            formattedhtml = formattedhtml.replaceAll("#ISSUEMINUTE#", mins);

            formattedhtml = formattedhtml.replaceAll("#user#", "");
            formattedhtml = formattedhtml.replaceAll("#USER#", "");
            // Caller values go in as replacement text. A '$' or backslash inside Make, Model, VRM
            // or Colour is read as a group reference or escape, which can throw and end
            // substitution early through the outer catch.
            formattedhtml = formattedhtml.replaceAll("#MAKE#", Make);
            formattedhtml = formattedhtml.replaceAll("#model#", Model);
            formattedhtml = formattedhtml.replaceAll("#MODEL#", Model);
            formattedhtml = formattedhtml.replaceAll("#PCN#", "");
            formattedhtml = formattedhtml.replaceAll("#PCNBARCODE#", "");
            formattedhtml = formattedhtml.replaceAll("#PCNFULLBARCODE#", "");
            formattedhtml = formattedhtml.replaceAll("#VRM#", VRM);
            formattedhtml = formattedhtml.replaceAll("#COLOUR#", Colour);
            formattedhtml = formattedhtml.replaceAll("#LOCATION1#", "");
            formattedhtml = formattedhtml.replaceAll("#LOCATION2#", "");
            formattedhtml = formattedhtml.replaceAll("#LOCATION3#", "");
            formattedhtml = formattedhtml.replaceAll("#PLACE#", "");
            formattedhtml = formattedhtml.replaceAll("#ZONE1#", "");
            formattedhtml = formattedhtml.replaceAll("#ZONE2#", "");
            formattedhtml = formattedhtml.replaceAll("#ZONE3#", "");
            formattedhtml = formattedhtml.replaceAll("#TIME#", "");
            formattedhtml = formattedhtml.replaceAll("#FULLPRICE#", "");
            formattedhtml = formattedhtml.replaceAll("#DISCOUNTPRICE#", "");
            formattedhtml = formattedhtml.replaceAll("#OBSFROM#", "");
            formattedhtml = formattedhtml.replaceAll("#OBSTO#", "");
            formattedhtml = formattedhtml.replaceAll("#OBSFROMPLAIN#", "");
            formattedhtml = formattedhtml.replaceAll("#OBSTOPLAIN#", "");
            formattedhtml = formattedhtml.replaceAll("#INSTANTTIME#", "");
            formattedhtml = formattedhtml.replaceAll("#OFFENCE1#", "");
            formattedhtml = formattedhtml.replaceAll("#OFFENCE2#", "");
            formattedhtml = formattedhtml.replaceAll("#OFFENCE3#", "");
            formattedhtml = formattedhtml.replaceAll("#OFFENCE4#", "");
            formattedhtml = formattedhtml.replaceAll("#OFFENCE5#", "");
            formattedhtml = formattedhtml.replaceAll("#OFFENCE6#", "");
            formattedhtml = formattedhtml.replaceAll("#OFFENCE7#", "");
            formattedhtml = formattedhtml.replaceAll("#OFFENCE8#", "");
            formattedhtml = formattedhtml.replaceAll("#OFFENCE9#", "");
            formattedhtml = formattedhtml.replaceAll("#OFFENCE10#", "");
            formattedhtml = formattedhtml.replaceAll("#OFFENCE11#", "");
            formattedhtml = formattedhtml.replaceAll("#OFFENCECODE#", "");
           // #PA# and #GHHID# are filled from fixed values held in local strings rather than from
           // the arguments.
           String pa = "233444";
            if (pa != null) {
                formattedhtml = formattedhtml.replaceAll("#PA#", pa);
            } else {
                formattedhtml = formattedhtml.replaceAll("#PA#", "");
            }

            formattedhtml = formattedhtml.replaceAll("#TICKETEXPIRY#","");
            formattedhtml = formattedhtml.replaceAll("#TICKETEXPIRYWITHDESC#", "");
            formattedhtml = formattedhtml.replaceAll("#TICKETNUMBER#", "");
            formattedhtml = formattedhtml.replaceAll("#PRINTTIME#", "");
            String handHeldID = "TEST";
            if (handHeldID != null) {
                formattedhtml = formattedhtml.replaceAll("#GHHID#", handHeldID);
            } else {
                formattedhtml = formattedhtml.replaceAll("#GHHID#", "");
            }

            formattedhtml = formattedhtml.replaceAll("#OS/OP#", "");
            formattedhtml = formattedhtml.replaceAll("#PRINTCOUNTER#","");
            formattedhtml = formattedhtml.replaceAll("#FULLREQDBY#", "");
            formattedhtml = formattedhtml.replaceAll("#DISCREQDBY#", "");


            formattedhtml = formattedhtml.replaceAll("#NOISELEVEL#", "");
            formattedhtml = formattedhtml.replaceAll("#WEIGHT#", "");
            formattedhtml = formattedhtml.replaceAll("#LITTER#", "");
            formattedhtml = formattedhtml.replaceAll("#FLYPOSTER#", "");
            formattedhtml = formattedhtml.replaceAll("#DAMAGE#", "");
            formattedhtml = formattedhtml.replaceAll("#DOB#", "");
            formattedhtml = formattedhtml.replaceAll("#OCCUPATION#", "");
            formattedhtml = formattedhtml.replaceAll("#NINUMBER#", "");

            formattedhtml = formattedhtml.replaceAll("#BOOK#", "");
            formattedhtml = formattedhtml.replaceAll("#PAGE#","");
            formattedhtml = formattedhtml.replaceAll("#VEHICLETYPE#", "");
            formattedhtml = formattedhtml.replaceAll("#SUFFEREDABUSE#", "");
            formattedhtml = formattedhtml.replaceAll("#SITEVISITREQUIRED#", "");

            formattedhtml = formattedhtml.replaceAll("#PROPERTY#", "");
            formattedhtml = formattedhtml.replaceAll("#COMPLAINER#", "");
            formattedhtml = formattedhtml.replaceAll("#BUSINESS#", "");
            formattedhtml = formattedhtml.replaceAll("#INDIVIDUAL#", "");
            formattedhtml = formattedhtml.replaceAll("#PAYPOINT#", "");
            formattedhtml = formattedhtml.replaceAll("#PARENTGAURDIAN#", "");
        } catch (Exception ex) {
            // Any failure after the read lands here and is appended to the daily error log through
            // LogError, for example a date parse error or a bad replacement string.
            Utlis.LogError(ex, "PictureDrawable2Bitmap:");
        }
        // Empty when the template could not be read; otherwise the template with whatever
        // substitutions completed.
        return formattedhtml;
    }

    /**
     * Returns null when external storage is not mounted, so callers that dereference the result
     * throw NullPointerException in that case.
     */
    public static	File getFolder(String folderName) {
        File exDir = null;
        exDir = ensureExternalFolder(folderName);
        return exDir;
    }

    /**
     * Joins the folder path and the file name without creating the file. Only the folder is made,
     * by ensureExternalFolder.
     */
    public static File getFile(String folderName,String filename){
        File parent = getFolder(folderName);
        File retFile = new File(parent.getPath()+ File.separator+filename);
        return retFile;
    }

    /**
     * Deletes any existing file of that name and hands back the same path, ready for a fresh
     * write. The path is returned whether or not the delete succeeded.
     */
    public static File getFileAfterRemove(String folderName,String filename){
        File parent = getFile(folderName,filename);
        if(parent.exists())
            parent.delete();
        return parent;
    }

    /**
     * folderName may contain separators, such as "exampleco/app/printing", and mkdirs creates
     * every missing level.
     */
    private static File ensureExternalFolder(String folderName) {
        boolean dirExists = false;
        File retFile = null;
        // Returns null when external storage is not mounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // A failure to create the folder is only logged, and the File is returned anyway. A
            // later open on a path inside it then fails with an IOException rather than here.
            String baseDirectory = Environment.getExternalStorageDirectory().toString();
            retFile = new File(baseDirectory+ File.separator+folderName);
            if (!retFile.exists()){
                if (!retFile.mkdirs()) {
                    Log.d("TAG", "failed to create directory");
                }
            }
        }
        return retFile;
    }

    /**
     * Draws the picture at its intrinsic size onto a new ARGB_8888 bitmap. The result is held only
     * weakly, so the caller must take a strong reference from get() at once; after a garbage
     * collection, get() can return null.
     */
    public static WeakReference<Bitmap> PictureDrawable2Bitmap(PictureDrawable pictureDrawable) {
        WeakReference<Bitmap> returnBitmap=null;
        try {
            // A drawable with no intrinsic size reports -1, which makes createBitmap throw. The
            // catch logs it, and null is returned because returnBitmap has not been set yet.
            Bitmap bitmap = Bitmap.createBitmap(pictureDrawable.getIntrinsicWidth(),pictureDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            returnBitmap = new WeakReference<Bitmap>(bitmap);
            Canvas canvas= new Canvas(bitmap);
            canvas.drawPicture(pictureDrawable.getPicture());
        }catch (Exception Ex){
            LogError(Ex,"PictureDrawable2Bitmap:");
        }
        return returnBitmap;
    }

    /**
     * Adds the name to the stored set. A name already present leaves the set unchanged, since a
     * Set ignores duplicates.
     */
    public static void  addActivePrinterList(String printerName,Context context){
        Set<String> activeprinterset = getPairPrinterList(context);
        if(activeprinterset==null)
            activeprinterset = new HashSet<String>();
        else
            activeprinterset = new HashSet<String>(activeprinterset);
        // The name is added to a fresh HashSet rather than to the set from getStringSet, which
        // must not be modified in place; edits to that set are not reliably saved.
        activeprinterset.add(printerName);
        SaveSharedPreferencesList(activeprinterset,context);
    }
    /**
     * commit writes synchronously on the calling thread, so the caller blocks until the
     * preferences are stored. Putting a null set is equivalent to removing the key.
     */
    public static void SaveSharedPreferencesList(Set<String> activeprinterset,Context cxt) {
        SharedPreferences.Editor mPrefs = PreferenceManager.getDefaultSharedPreferences(cxt).edit();
        mPrefs.putStringSet("printerInfo", activeprinterset);
        mPrefs.commit();
    }

    /**
     * Returns null, not an empty set, when nothing has been saved. The returned set is read-only
     * by contract, which is why the add and remove methods copy it first.
     */
    public static Set<String> getPairPrinterList(Context cxt) {
        SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(cxt);
        return prfs.getStringSet("printerInfo", null);
    }

    /**
     * Drops the whole key, so a later getPairPrinterList returns null.
     */
    public static void clearPrinterList(Context cxt) {
        SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(cxt);
        prfs.edit().remove("printerInfo").commit();
    }

    /**
     * Removing a name that is not in the set leaves the set unchanged.
     */
    public static void removePrinterList(String printerName,Context cxt) {
        Set<String> removeprinterset = getPairPrinterList(cxt);
        if(removeprinterset!=null) {
            removeprinterset = new HashSet<String>(removeprinterset);
            removeprinterset.remove(printerName);
        }
        // When no set was stored, null is saved here, which removes the key and leaves the list
        // empty.
        SaveSharedPreferencesList(removeprinterset,cxt);
    }

    /**
     * Shows a modal message with one OK button; the layout's Cancel/OK pair is hidden.
     */
    public static void ShowDialog(Context context,String strMessage,final String strFinalDecision)
    {
        final Dialog dialog = new Dialog(context);
        // requestWindowFeature must come before setContentView, or Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Because the dialog is not cancelable, back presses and outside touches do not close it.
        // The OK button's dismiss is the only way out.
        dialog.setCancelable(false);
        dialog.setContentView(com.belrofen.bankmill.R.layout.layout_custom_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView txtMessage = (TextView)dialog.findViewById(com.belrofen.bankmill.R.id.txt_message);

        Button Cancel = (Button) dialog.findViewById(com.belrofen.bankmill.R.id.btn_cancel);
        // INVISIBLE rather than GONE keeps the space of the hidden buttons in the layout.
        Cancel.setVisibility(View.INVISIBLE);
        Button Ok = (Button) dialog.findViewById(com.belrofen.bankmill.R.id.btn_ok);
        Ok.setVisibility(View.INVISIBLE);

        //Show single button
        Button buttonOK = (Button) dialog.findViewById(com.belrofen.bankmill.R.id.button_ok);
        buttonOK.setVisibility(View.VISIBLE);
        buttonOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        txtMessage.setText(strMessage);
        dialog.show();
    }
    /**
     * Builds the exception text and its stack frames, plus one level of cause with its frames. It
     * then appends that with a timestamp and a source tag to ddMMyyyy_CatchError.log, so each day
     * gets its own file. Any failure inside, including a null ex or unmounted storage, is only
     * printed, so logging never throws to the caller.
     */
    public static void LogError(Throwable ex, String strSource) {
        try {
            StringBuffer sb = new StringBuffer(ex.toString());
            Throwable cause = null;
            StackTraceElement[] trace = ex.getStackTrace();
            sb.append("-------------------------------\n\n");
            sb.append("--------- Stack trace ---------\n\n");
            if (trace != null) {
                for (int i = 0; i < trace.length; i++) {
                    sb.append("    ");
                    sb.append(trace[i].toString());
                    sb.append("\n");
                }
            }
            sb.append("-------------------------------\n\n");
            // If it's nested inside second level exception, then record that
            // also
            cause = ex.getCause();
            sb.append("--------- Cause ---------\n\n");
            if (cause != null) {
                sb.append(cause.toString());
                sb.append("\n\n");
                // Only the direct cause is recorded; deeper causes in the chain are not walked.
                trace = cause.getStackTrace();
                for (int i = 0; i < trace.length; i++) {
                    sb.append("    ");
                    sb.append(trace[i].toString());
                    sb.append("\n");
                }
            }

            // The entry is prefixed with the full timestamp from GetCurrentDateTime, while the
            // file name uses only ddMMyyyy, so all of a day's entries collect in one file.
            String strErrorMessage = GetCurrentDateTime() + "-->Message: " + strSource+" "+sb.toString();
            File ErrorFile = getFile("TestPrint/app/error/",(new SimpleDateFormat("ddMMyyyy").format(new Date())) + "_CatchError.log");
            // The true flag opens the file in append mode, so entries accumulate instead of
            // overwriting earlier ones.
            FileOutputStream fos = new FileOutputStream(ErrorFile, true);
            strErrorMessage = strErrorMessage + "\n";
            fos.write(strErrorMessage.getBytes());
            fos.close();

        } catch (Exception ex1) {
            ex1.printStackTrace();
        }
    }

    /**
     * Writes to the general daily log by passing an empty type.
     */
    public static void WriteLog(String strMessage) {
        WriteLog("", strMessage);
    }

    /**
     * A type of "service" in any letter case selects ddMMyyyy_ServiceLog.log, and anything else
     * selects ddMMyyyy_Logger.log; both live in the error folder. Only IOException is caught, so a
     * null type or message, or unmounted storage, reaches the caller as a NullPointerException.
     */
    public static void WriteLog(String strType, String strMessage) {
        try {
            File logFile = null;
            String strNewMessage = strMessage.toString();
            SimpleDateFormat stringDateFormat = new SimpleDateFormat("ddMMyyyy");
            if (strType.toLowerCase().equalsIgnoreCase("service"))
                logFile = getFile("TestPrint/app/error/",
                        stringDateFormat.format(new Date()) + "_ServiceLog.log");
            else
                logFile = getFile("TestPrint/app/error/",
                        (new SimpleDateFormat("ddMMyyyy").format(new Date())) + "_Logger.log");
            FileOutputStream stream = null;

            // Append mode, adding one timestamped line per call.
            stream = new FileOutputStream(logFile, true);
            strNewMessage = GetCurrentDateTime() + " " + strNewMessage + "\n";
            stream.write(strNewMessage.getBytes());
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
