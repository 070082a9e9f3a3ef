package net.galnenia.nest.remote;

import net.galnenia.commons.log.LogManager;

/**
 * Plain stand-in for the maker's remote-call host, which is not rebuilt: running it only says so
 * in the log.
 */
public class RemoteCallInit implements Runnable {

	public void run() {
		LogManager.getLog("net.galnenia.nest").info("remote calls are not served by this stand-in");
	}
}
