package com.zaltavo.jdx;

import java.rmi.Remote;
import java.util.Hashtable;
import java.util.List;

/**
 The JDX handle of a session: object queries, updates and deletes over the mapped classes,
 plain SQL, and sequences.
 */
public interface JDXS extends Remote {
	/** The first element of an attribute filter entry: fill just these relationships */
	Integer FOLLOW = Integer.valueOf(1);
	/** The first element of an attribute filter entry: leave these relationships out */
	Integer IGNORE = Integer.valueOf(2);

	/**
	 @param flags 1 shallow, 2 deep, +16 stream the rest to queryFetch
	 @param maxObjects a negative number means all
	 @param attributeFilter a List of [FOLLOW or IGNORE, List of attribute names]
	 */
	List query(String className, String predicate, long maxObjects, long flags, List attributeFilter) throws Exception;

	/** The next objects of the streamed query; an empty List at the end. */
	List queryFetch(long maxObjects, long flags, List attributeFilter) throws Exception;

	/** The objects as XML strings. */
	List xmlize(List objects, int depth, Hashtable objectTable) throws Exception;

	/** @param newValues [attribute name, value, ...] */
	long update2(String className, String predicate, List newValues, long flags) throws Exception;

	long delete2(String className, String predicate, long flags) throws Exception;

	/** Each row as [label, value, label, value, ...]. */
	List SQLQuery(String sql, long maxRows, long flags) throws Exception;

	long SQLStatement(String sql, long flags) throws Exception;

	/** Reserves increment numbers of the sequence and returns the first. */
	long getNextSequence(String sequenceName, long increment) throws Exception;

	String getDBVersion() throws Exception;
}
