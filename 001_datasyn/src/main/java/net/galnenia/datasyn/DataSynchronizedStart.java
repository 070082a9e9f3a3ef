/*
 * Starts the synchronization in one of two ways: as a Runnable that resolves a
 * SynchronizedContainer and hands it to a SynchronizedExecutor, or through main as a standalone
 * program with a log window. In both paths the executor is subclassed so that createListener
 * returns a BaseSynchronizedLog built from the executor's log, and only main binds that listener
 * to a window.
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

	public DataSynchronizedStart() {
	}
	private String name;
	
	private SynchronizedContainer container;
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public SynchronizedContainer getContainer() {
		return container;
	}
	
	@Override
	public void run() {
		try{
			SynchronizedContainer container=this.container;
			if (container==null) 
				container=(SynchronizedContainer)SystemConfig.getInstance().get(SynchronizedContainer.class, name);
			if(container!=null){
				SynchronizedExecutor executor=new SynchronizedExecutor(name){
					@Override
					protected SynchronizedListener createListener(){
						return new BaseSynchronizedLog(null,log);
					}
				};
				executor.start(container);
			}
		}catch(Throwable ex){
			ExceptionUtils.logException(ex);
		}
		
	}
	
	public void setContainer(SynchronizedContainer container) {
		this.container = container;
	}
	
	public static void main(String [] args){
		// Configuration comes from init.xml in the current working directory and must be loaded
		// before the configuration lookups below read it. Any startup failure is logged and ends
		// the process with status 1.
		SystemConfig.load(new File("").getAbsolutePath(), "init.xml", null);
		try{
			
			Language.setLoader(new FileLanguageLoader("resources/"));
			DefaultPersistenceManagerFactory factory=new DefaultPersistenceManagerFactory();
			PersistenceManager.setFactory(factory);
			final LogFrame frame=new LogFrame(GuiUtils.getWord("datasyn.maintitle","Data Synchronizeder"));
			frame.setVisible(true);
			// An optional remote-call setup taken from the configuration runs before the executor
			// starts.
			RemoteCallInit remote=(RemoteCallInit)SystemConfig.getInstance().get(RemoteCallInit.class);
			if(remote!=null){
				remote.run();
			}
			
			SynchronizedContainer container=(SynchronizedContainer)SystemConfig.getInstance().get(SynchronizedContainer.class);
			if(container!=null){
				SynchronizedExecutor executor=new SynchronizedExecutor(null){
					@Override
					protected SynchronizedListener createListener(){
						return new BaseSynchronizedLog(frame,log);
					}
				};
				executor.start(container);
			}
		}catch(Throwable ex){
			ExceptionUtils.logException(ex);
			System.exit(1);
		}
	}
}
