/*
 * Holds a sequence's name, bounds, step, cache and current value, which
 * OracleSynchronizedDialect.synSequence reads to drop and create the sequence again.
 */
package net.galnenia.datasyn;

import java.math.BigDecimal;

/**
 * A database sequence as the source describes it.
 */
public class Sequence {
	private String name;
	private BigDecimal minValue;
	private BigDecimal maxValue;
	private long incrementBy;
	private long cache;
	/**
	 * In the Oracle test, value 41 becomes start with 41, so it is the value the recreated
	 * sequence starts from; the bounds are BigDecimal, so a maxvalue such as 9999999999 fits.
	 */
	private BigDecimal value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public BigDecimal getMinValue() {
		return minValue;
	}

	public void setMinValue(BigDecimal minValue) {
		this.minValue = minValue;
	}

	public BigDecimal getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(BigDecimal maxValue) {
		this.maxValue = maxValue;
	}

	public long getIncrementBy() {
		return incrementBy;
	}

	public void setIncrementBy(long incrementBy) {
		this.incrementBy = incrementBy;
	}

	public long getCache() {
		return cache;
	}

	public void setCache(long cache) {
		this.cache = cache;
	}

	public BigDecimal getValue() {
		return value;
	}

	public void setValue(BigDecimal value) {
		this.value = value;
	}
}
