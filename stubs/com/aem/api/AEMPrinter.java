/*
 * Stand-in for the AEM Scrybe Bluetooth receipt printer SDK (com.aem.api), which no package
 * registry serves; not the real SDK.
 */
package com.aem.api;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Nothing is sent to a printer: what would be printed is recorded in PRINTED, one entry per
 * call, so tests can read it.
 */
public class AEMPrinter {

	/**
	 * Every print, in order: the text as given, "[bitmap WxH]" for an image, "\r" for a carriage
	 * return.
	 */
	public static final List<String> PRINTED = new ArrayList<String>();

	AEMPrinter() {
	}

	/**
	 * The font is not recorded.
	 */
	public void setFontType(byte fontType) throws IOException {
	}

	public void print(String text) throws IOException {
		PRINTED.add(text);
	}

	public void printBitImage(Bitmap bitmap, Context context, byte mode) throws IOException {
		PRINTED.add("[bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + "]");
	}

	public void setCarriageReturn() throws IOException {
		PRINTED.add("\r");
	}
}
