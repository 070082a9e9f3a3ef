/*
 * Builds and fills backup tables. initTable derives a backup table layout from a source TableInfo
 * and has the BackupDao synchronize it. backRecord then inserts one row into such a table, merging
 * key and value maps and adding a generated backup id and an optional sync time. Both methods
 * share one dao, created on first use from the bean name, so the name must be set before either is
 * called.
 */
package net.galnenia.datasyn;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.galnenia.commons.util.CommonUtils;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.nest.annotation.BeanName;
import net.galnenia.nest.annotation.Injectable;
import net.galnenia.thunwind.meta.ColumnInfo;
import net.galnenia.thunwind.meta.IndexInfo;
import net.galnenia.thunwind.meta.PrimaryKeyConstraint;
import net.galnenia.thunwind.meta.TableInfo;

@Injectable
public class BackupService {
	
	public static final String BAKIDCOLUMN = "BAKID_";
	public static final String BAKTIMECOLUMN = "BAKTIME_";
	public static final String SYNTIMECOLUMN = "SYNTIME_";
	
	@BeanName
	private String name;
	private BackupDao dao;
	
	public static BackupService getService(String name)throws Exception{
		return (BackupService) SystemConfig.getInstance().get(BackupService.class, name);
	}
	
	private BackupDao getDao()throws Exception{
		if(dao==null){
			dao = BackupDao.createDao(name);
		}
		return dao;
	}

	public void initTable(TableInfo tableInfo)throws Exception{
		String tableName = tableInfo.getTableName();
		// The backup table keeps the source table name, so the constraint and index names below
		// derive from it; for example, table ORDERS gives PK_ORDERS and IX_ORDERS_SYNTIME_.
		TableInfo backupTable = new TableInfo(tableName,false);
		backupTable.addColumn(new ColumnInfo(BAKIDCOLUMN, "char(32)"));
		backupTable.addConstraint(new PrimaryKeyConstraint("PK_"+tableName, new String[]{BAKIDCOLUMN}));
		backupTable.addColumn(new ColumnInfo(BAKTIMECOLUMN, Timestamp.class).setDefaultValue("sysdate()"));
		backupTable.addColumn(new ColumnInfo(SYNTIMECOLUMN, Timestamp.class));
		for(ColumnInfo column:tableInfo.getColumns()){
			backupTable.addColumn(column);
		}
		
		// The source primary key becomes a plain index because BAKID_ is the backup primary key,
		// and each backRecord call adds a new row even for the same keys.
		backupTable.addIndex(new IndexInfo("IX_"+tableName+"_PK", tableInfo.getPrimaryKey().getColumns()));
		backupTable.addIndex(new IndexInfo("IX_"+tableName+"_"+SYNTIMECOLUMN, new String[]{SYNTIMECOLUMN}));
		backupTable.addIndex(new IndexInfo("IX_"+tableName+"_"+BAKTIMECOLUMN, new String[]{BAKTIMECOLUMN}));
		
		getDao().synchronizeTable(backupTable);
	}
	
	public void backRecord(String table,Map<String, Object> keys,Map<String, Object> values,Date sysTime)throws Exception{
		// The values map is copied so the caller's map stays unchanged, and keys are put after
		// values, so a column present in both maps takes the key's value.
		values = new HashMap<String,Object>(values);
		values.putAll(keys);
		if(sysTime!=null)values.put(SYNTIMECOLUMN, sysTime);
		values.put(BAKIDCOLUMN, CommonUtils.uuid());
		getDao().sqlInsert(table, values);
	}
	
}
