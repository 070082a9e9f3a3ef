package net.galnenia.datasyn;

import java.io.Serializable;

/**
 * A serializable bean naming a sub table and two join columns.
 */
public class SubSynchronizedInfo implements Serializable{
	private static final long serialVersionUID = 3281057203274075283L;
	private String subTableName;
	private String joinColumn;
	private String reverseJoinColumn;
	
	public String getSubTableName() {
		return subTableName;
	}
	public void setSubTableName(String subTableName) {
		this.subTableName = subTableName;
	}
	public String getJoinColumn() {
		return joinColumn;
	}
	public void setJoinColumn(String joinColumn) {
		this.joinColumn = joinColumn;
	}
	public String getReverseJoinColumn() {
		return reverseJoinColumn;
	}
	public void setReverseJoinColumn(String reverseJoinColumn) {
		this.reverseJoinColumn = reverseJoinColumn;
	}
	/**
	 * The copy is a new instance sharing the three strings. Because strings are immutable, later
	 * setter calls on either object do not affect the other.
	 */
	public SubSynchronizedInfo cloneSubSynchronizedInfo(){
		SubSynchronizedInfo c=new SubSynchronizedInfo();
		c.subTableName=subTableName;
		c.joinColumn=joinColumn;
		c.reverseJoinColumn=reverseJoinColumn;
		return c;
	}
}
