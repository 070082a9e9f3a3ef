/*
 * Starts data synchronization either as a Runnable or from main. run looks up a
 * SynchronizedContainer by name and, if one is configured, starts a SynchronizedExecutor whose
 * listener has no LightLog. main loads init.xml from the working directory, sets the language
 * loader and persistence factory, and opens a LogFrame. It then runs optional remote-call setup
 * and starts an executor on the default container, with a listener writing to the frame as well.
 */
package net.galnenia.datasyn;

import java.io.File;

import net.galnenia.commons.gui.GuiUtils;
import net.galnenia.commons.gui.LogFrame;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.commons.util.language.FileLanguageLoader;
import net.galnenia.commons.util.language.Language;
import net.galnenia.nest.remote.RemoteCallInit;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.connection.DefaultPersistenceManagerFactory;

public class DataSynchronizedStart implements Runnable{
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void run() {
		try {
			SynchronizedContainer syn = (SynchronizedContainer) SystemConfig.getInstance().get(SynchronizedContainer.class,name);
			if(syn!=null){
				new SynchronizedExecutor(name) {
					@Override
					protected SynchronizedListener createListener() {
						
						// The null LightLog means messages go only to the log handed over from the
						// executor.
						return new BaseSynchronizedLog(null,log);
					}
				}.start(syn);
			}
		} catch (Throwable ex) {
			// Any Throwable, including Error, is logged here rather than propagated, since run
			// cannot throw checked exceptions.
			ExceptionUtils.logException(ex);
		}
	}

	public static void main(String[] args) {
		SystemConfig.load(new File("").getAbsolutePath(), "init.xml", null);
		try{
			Language.setLoader(new FileLanguageLoader("resources/"));
			DefaultPersistenceManagerFactory dataSourceFactory = new DefaultPersistenceManagerFactory();
			PersistenceManager.setFactory(dataSourceFactory);

    		LogFrame frame = new LogFrame(GuiUtils.getWord("datasyn.maintitle", "Data Synchronizeder"));
    		frame.setVisible(true);
    		
			RemoteCallInit init = (RemoteCallInit) SystemConfig.getInstance().get(RemoteCallInit.class);
			if(init!=null){
				init.run();
			}

			SynchronizedContainer syn = (SynchronizedContainer) SystemConfig.getInstance().get(SynchronizedContainer.class);
			if(syn!=null){
				new SynchronizedExecutor(null) {
					@Override
					protected SynchronizedListener createListener() {
						
						return new BaseSynchronizedLog(frame,log);
					}
				}.start(syn);
			}
		}catch(Throwable ex){
			// A startup failure exits with status 1 after logging.
			ExceptionUtils.logException(ex);
			System.exit(1);
		}
	}

}
