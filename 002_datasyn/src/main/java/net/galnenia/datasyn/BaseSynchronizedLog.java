/*
 * Forwards each info and error call to an optional LightLog and to a base Log. The base Log is
 * either passed in or looked up by a name under net.galnenia.datasyn, and both receive the same
 * arguments in the same order.
 */
package net.galnenia.datasyn;

import net.galnenia.commons.log.LightLog;
import net.galnenia.commons.log.Log;
import net.galnenia.commons.log.LogManager;

public class BaseSynchronizedLog extends SynchronizedLog{
	private LightLog log;
	private Log baseLog;
	
	public BaseSynchronizedLog(LightLog log){
		this(log,(String)null);
	}
	/**
	 * baseLog must not be null, because every method calls it without a check.
	 */
	public BaseSynchronizedLog(LightLog log,Log baseLog){
		this.log = log;
		this.baseLog = baseLog;
	}
	/**
	 * A null name selects net.galnenia.datasyn; otherwise the name is appended, so name a gives
	 * net.galnenia.datasyn.a.
	 */
	public BaseSynchronizedLog(LightLog log,String name){
		this.log = log;
		if(name!=null){
			baseLog = LogManager.getLog("net.galnenia.datasyn."+name);
		}else{
			baseLog = LogManager.getLog("net.galnenia.datasyn");
		}
	}
	@Override
	public void info(String message) {
		// When log is null, only baseLog receives the message.
		if(log!=null)log.info(message);
		baseLog.info(message);
	}

	@Override
	public void error(String message) {
		if(log!=null)log.error(message);
		baseLog.error(message);
	}

	@Override
	public void error(Throwable exception) {
		if(log!=null)log.error(exception);
		baseLog.error(exception);
	}

	@Override
	public void error(String message, Throwable exception) {
		if(log!=null)log.error(message, exception);
		baseLog.error(message, exception);
	}

	@Override
	public void error(String message, StackTraceElement[] stacks) {
		if(log!=null)log.error(message, stacks);
		baseLog.error(message, stacks);
	}

}
