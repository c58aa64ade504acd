/*
 * Stand-in for the AEM Scrybe Bluetooth receipt printer SDK (com.aem.api), which no package
 * registry serves; not the real SDK.
 */
package com.aem.api;

import java.util.ArrayList;

/**
 * The callback the app implements.
 */
public interface IAemScrybe {

	void onDiscoveryComplete(ArrayList<String> devices);
}
