/*
 * Data access for backup tables: createDao obtains an instance for a given name through DaoProxy,
 * and synchronizeTable applies a TableInfo layout to the database using this object's connection
 * and session dialect.
 */
package net.galnenia.datasyn;

import net.galnenia.thunwind.dao.DaoProxy;
import net.galnenia.thunwind.dao.GeneralDao;
import net.galnenia.thunwind.meta.TableInfo;

public abstract class BackupDao extends GeneralDao {

	/**
	 * 按名称创建备份数据访问对象
	 */
	public static BackupDao createDao(String name)throws Exception{
		return DaoProxy.getProxy(null).createDao(BackupDao.class, name);
	}	
	
	/**
	 * 根据tableInfo同步数据库中的表结构
	 */
	public void synchronizeTable(TableInfo tableInfo)throws Exception{
		tableInfo.synchronize(getConnection(), getSession().getDialect());		
	}

}
