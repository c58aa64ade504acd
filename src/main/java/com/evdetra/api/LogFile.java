/*
 * Writes log lines to Log.txt in external storage once createFileLog has opened it; before that,
 * addLog does nothing.
 */
package com.evdetra.api;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LogFile 
{
	private static FileOutputStream fout;
	private static StringBuffer strbuf = new StringBuffer();
	private static boolean bEnabled = false;
	
	public static void addLog(String strLog)
	{
		if(bEnabled)
		{
			strbuf.append("\n Log :");
			strbuf.append(strLog);
			try 
			{
				strLog = strLog + "\n";
				fout.write(strLog.getBytes());
				fout.flush();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	public static void createFileLog()
	{
		String fullPath = Environment.getExternalStorageDirectory().toString();
		String strFilename = "Log.txt";
		File myFile = new File(fullPath, strFilename);
		
		try{
		// Opening without append truncates any existing Log.txt each time.
		fout = new FileOutputStream(myFile);
		bEnabled = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
}
