package net.galnenia.commons.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

/**
 * Stand-in for the maker's DataConvert: what toString writes, convertValue reads back.
 */
public class DataConvert {

	public static Object convertValue(Class<?> type, Object value) {
		if (value == null || type.isInstance(value)) {
			return value;
		}
		if (value instanceof Date && Timestamp.class.equals(type)) {
			return new Timestamp(((Date) value).getTime());
		}
		String text = toString(value).trim();
		if (String.class.equals(type)) {
			return text;
		}
		if (text.isEmpty()) {
			return null;
		}
		if (Integer.class.equals(type) || int.class.equals(type)) {
			return new BigDecimal(text).intValue();
		}
		if (Long.class.equals(type) || long.class.equals(type)) {
			return new BigDecimal(text).longValue();
		}
		if (Short.class.equals(type) || short.class.equals(type)) {
			return new BigDecimal(text).shortValue();
		}
		if (Byte.class.equals(type) || byte.class.equals(type)) {
			return new BigDecimal(text).byteValue();
		}
		if (Double.class.equals(type) || double.class.equals(type)) {
			return Double.valueOf(text);
		}
		if (Float.class.equals(type) || float.class.equals(type)) {
			return Float.valueOf(text);
		}
		if (Boolean.class.equals(type) || boolean.class.equals(type)) {
			return "1".equals(text) || Boolean.parseBoolean(text);
		}
		if (BigDecimal.class.equals(type)) {
			return new BigDecimal(text);
		}
		if (BigInteger.class.equals(type)) {
			return new BigDecimal(text).toBigInteger();
		}
		if (java.sql.Date.class.equals(type)) {
			return java.sql.Date.valueOf(text);
		}
		if (Time.class.equals(type)) {
			return Time.valueOf(text);
		}
		if (Timestamp.class.equals(type)) {
			return Timestamp.valueOf(text);
		}
		if (Date.class.equals(type)) {
			return new Date(Timestamp.valueOf(text).getTime());
		}
		if (LocalDateTime.class.equals(type)) {
			return LocalDateTime.parse(text);
		}
		if (LocalDate.class.equals(type)) {
			return LocalDate.parse(text);
		}
		throw new IllegalArgumentException("can not convert " + value + " to " + type.getName());
	}

	public static String toString(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Date && !(value instanceof java.sql.Date) && !(value instanceof Time)) {
			return new Timestamp(((Date) value).getTime()).toString();
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		return value.toString();
	}

	/**
	 * 0 for null or blank.
	 */
	public static long toLong(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof Date) {
			return ((Date) value).getTime();
		}
		String text = toString(value);
		return text == null || text.trim().isEmpty() ? 0 : new BigDecimal(text.trim()).longValue();
	}
}
