/*
 * Generates SQL schema scripts and reverse-engineered mapping files from a DatabaseInfo model.
 * Schema generation first rebuilds each table's column list from the attributes of the classes
 * mapped to it. It then writes CREATE TABLE statements to a .create file, unique and foreign key
 * ALTER TABLE statements to a .alter file, and foreign key drops followed by DROP TABLE statements
 * to a .drop file. Reverse engineering copies a header from an existing mapping file and writes
 * CLASS, COLLECTION_CLASS, STORED_PROC and SEQUENCE statements into a config file, then one Java
 * source file per plain class. The database type number given at construction, together with the
 * optional DDL properties, shapes the SQL dialect of every later call.
 */
package com.zaltavo.jdxtools;

import com.zaltavo.jdx.AttribInfo;
import com.zaltavo.jdx.ClassInfo;
import com.zaltavo.jdx.CollectionClassInfo;
import com.zaltavo.jdx.CollectionReferenceKeyInfo;
import com.zaltavo.jdx.ColumnInfo;
import com.zaltavo.jdx.ComplexAttribInfo;
import com.zaltavo.jdx.DatabaseInfo;
import com.zaltavo.jdx.JDXException;
import com.zaltavo.jdx.JDXUtil;
import com.zaltavo.jdx.JDX_JSONObject;
import com.zaltavo.jdx.JoinCollectionClassInfo;
import com.zaltavo.jdx.JoinCollectionReferenceKeyInfo;
import com.zaltavo.jdx.OCCAttribInfo;
import com.zaltavo.jdx.ReferenceKeyInfo;
import com.zaltavo.jdx.SPInfo;
import com.zaltavo.jdx.SequenceInfo;
import com.zaltavo.jdx.TableInfo;
import com.zaltavo.jx.JXUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Raw Enumeration and Vector types are used throughout, so the rawtypes and unchecked warnings are
 * suppressed for the whole class.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class JDXGen
{

	// Fixed banner texts written into the headers of the generated config file and Java sources.
	static String CLASS_HEADER  = "JDX (version: 05.03) reverse engineered class" ;
	static String VENDOR_LINE = "JDX is a product of Software Tree, LLC." ;
	// Built once when the class is loaded, so every file written in the same run carries the same
	// timestamp text.
	static String DATE_LINE =  "Date: " + (new Date()).toString();
	static String CONFIG_HEADER  = "JDX (version: 05.03) reverse engineered config file" ;


	// Database type number from the constructor; the values 1, 9, 11, 13, 17, 19, 22 and 23 each
	// select a dialect variation in the methods below, and any other value gets the default
	// output.
	int dbType;
	// Threshold handed to JXUtilities.debugMessage; the constructor always replaces this initial
	// value with its argument.
	int debugLevel = JDXToolsUtil.JDXDEFAULT_DEBUG_LEVEL;
	// Source of interactive answers; when it is non-null, a relationship without a target key
	// prompts the user instead of throwing.
	BufferedReader responder;
	// Properties read from the file named by the JDX_DDL_CONFIG system property; passed to
	// getSQLType when column types are derived and read for three settings in the constructor. If
	// it stays null, the dbType defaults stand.
	Properties ddlConfig = null;

	// Text written after the type of a nullable column; configurable through jdx.nullable.
	String nullText = " NULL";           
	
	// Whether the primary key constraint is written as part of the CREATE TABLE statement.
	boolean pkeyWithCreateTable = true;  

	// Maximum length of the generated constraint names; configurable through jdx.max_ddlname_len.
	int maxNameLength = 63;       

	//-----------------------------
	// Constructor
	//-----------------------------
	public JDXGen(int dbType, int debugLevel, BufferedReader responder)
	{
		this.dbType = dbType;
		this.debugLevel = debugLevel;
		this.responder = responder;
		// Database types 1 and 13 get their primary key from the separate ALTER TABLE unique
		// constraints in the .alter file instead of inline in CREATE TABLE.
		if ((this.dbType == 1) || (this.dbType == 13)) {
		    pkeyWithCreateTable = false;
		}
		
		// For types 11, 22 and 23 only a single space follows the type of a nullable column.
		if ((this.dbType == 11) || (this.dbType == 22) || (this.dbType == 23)){
		    nullText = " ";
		}
		
		// Type 9 limits generated constraint names to 30 characters instead of 63.
		if ((this.dbType == 9)){
		    maxNameLength = 30;
		}
		
		// Any failure reading the DDL config ends the whole process with status 1 rather than
		// falling back to the defaults.
		try
		{			
			ddlConfig = JXUtilities.readProperties(System.getProperty("JDX_DDL_CONFIG"));
		}
		catch (Exception e)
		{
			JXUtilities.log("Error reading JDX DDL Config file");
			JXUtilities.printRegularException(e);
			System.exit(1);		
		}
		
		// The config values are applied after the dbType defaults above, so a property overrides
		// them even when it contradicts the database type.
		if (ddlConfig != null) {
		   
		    JXUtilities.debugMessage(1, this.debugLevel, "JDX_DDL_CONFIG has: " + ddlConfig);
			// The dbType default is the fallback; NONE in any case means a bare space, and any
			// other value gets a leading space, so NULL becomes " NULL".
			nullText = ddlConfig.getProperty("jdx.nullable", nullText);
			if (nullText.equalsIgnoreCase("NONE")) {
				nullText = " ";
			} else if (!nullText.startsWith(" ")) {
				nullText = " " + nullText;
			}
			
			// A non-numeric value makes Integer.valueOf throw NumberFormatException out of the
			// constructor.
			maxNameLength = Integer.valueOf(ddlConfig.getProperty("jdx.max_ddlname_len", String.valueOf(maxNameLength)));
			
			// Only NO (any case) turns inline primary keys off; YES or any other value leaves the
			// dbType default, which may already be false.
			String pkeyWithCreateTable_ = ddlConfig.getProperty("jdx.pkey_with_create_table", "YES");
			if (pkeyWithCreateTable_.equalsIgnoreCase("NO")) {
			    pkeyWithCreateTable = false;
			}
		}
		JXUtilities.debugMessage(1, this.debugLevel, "pkeyWithCreateTable_ is " + pkeyWithCreateTable);
	}

	//--------------------------------------------------------------------------
	// public API
	//--------------------------------------------------------------------------

	public void generateSchemaScripts(DatabaseInfo dbInfo, String scriptName) throws Exception
	{
		// Check to see if JDX is licensed
		JDXUtil.check_lic_expired() ;
		
		JXUtilities.debugMessage(1, this.debugLevel, "In generateSchema for file "
				+ scriptName);
		// The class mappings are dumped only when the debug level is 1 or lower.
		if (this.debugLevel <= 1) {
			dbInfo.dumpClassInfo();
		}
		// Fill the columns of each table from the attributes of the classes mapped to it
		setupAllTablesWithAttribInfo(dbInfo);

		
		
		// Writing out the CREATE TABLE statements
		
		BufferedWriter bw = new BufferedWriter(new FileWriter(scriptName + ".create"));
		// Each file is closed before the next one is opened; an exception in any step stops the
		// sequence, so the later files are not written.
		generateAllTableStatements(dbInfo, bw);
		bw.close();
		JXUtilities.debugMessage(5, this.debugLevel, "Generated SQL script file:" + scriptName + ".create");
		
		// Writing out the ALTER TABLE (unique and foreign key constraint) statements
		
		bw = new BufferedWriter(new FileWriter(scriptName + ".alter"));
		// The .alter contents depend on pkeyWithCreateTable: primary keys appear here only when
		// they were not declared inside CREATE TABLE.
		generateAllConstraintStatements(dbInfo, bw);
		bw.close();
		JXUtilities.debugMessage(5, this.debugLevel, "Generated SQL script file:" + scriptName + ".alter");

		// Writing out the DROP TABLE statements
		
		bw = new BufferedWriter(new FileWriter(scriptName + ".drop"));
		// Foreign key drops are written ahead of the table drops in this file, so no table is
		// dropped while a constraint listed here still refers to it.
		generateAllTableDropStatements(dbInfo, bw);
		bw.close();
		JXUtilities.debugMessage(5, this.debugLevel, "Generated SQL script file:" + scriptName + ".drop");
	}

	// Produces the same three script files as generateSchemaScripts for the given model, with an
	// extra debug message.
	public void generateMetaSchemaScripts(DatabaseInfo dbInfo, String scriptName) throws Exception
	{
		JXUtilities.debugMessage(1, this.debugLevel, "In generateMetaSchema");

		generateSchemaScripts(dbInfo, scriptName);

	}

	/*************************************************************************************
	 * Resets the columns of all non-virtual tables and fills them again from the
	 * attributes of the non-virtual, non-collection classes mapped to them.
	 ************************************************************************************/
	public void setupAllTablesWithAttribInfo(DatabaseInfo databaseInfo)
	{
		
		Enumeration tableInfos_ = databaseInfo.getTables();
		while (tableInfos_.hasMoreElements())
		{
			TableInfo tableInfo = (TableInfo) tableInfos_.nextElement();
			if (tableInfo.isVirtual())
				continue;
			
			// All columns are cleared before any class adds to them, so a table shared by several
			// classes collects the columns of all of them, and a second call starts again from
			// empty.
			tableInfo.resetColumns();
		}
		Enumeration classInfo_ = databaseInfo.getClasses();
		while (classInfo_.hasMoreElements())
		{
			ClassInfo clsInfo = (ClassInfo) classInfo_.nextElement();
			// Collection and join collection classes contribute no columns here.
			if (((clsInfo instanceof CollectionClassInfo) || (clsInfo instanceof JoinCollectionClassInfo))|| clsInfo.isVirtual())
				continue;
			setupTableInfoWithAttribInfo(clsInfo);
		}
	}

	// Appends one ColumnInfo per regular, implicit, optimistic locking and embedded complex
	// attribute, in that order, to the table of the class, plus a discriminating column for
	// aggregated classes.
	public void setupTableInfoWithAttribInfo(ClassInfo classInfo)
	{
		TableInfo tableInfo = classInfo.getTableInfo();
		// The class's own database type is used for the SQL types, not this.dbType.
		int dbType = classInfo.getDBType();
	    Enumeration attribInfo_,ecattribInfo_;
		attribInfo_ = classInfo.getAttribs();
		while (attribInfo_.hasMoreElements())
		{
			AttribInfo attribInfo = (AttribInfo) attribInfo_.nextElement();
			 // The SQL type text comes from the attribute, given the database type and the DDL
			 // properties; nullability is copied from the attribute.
			 tableInfo.addColumnInfo(new ColumnInfo(attribInfo.getColumnName(), attribInfo.getSQLType(dbType,ddlConfig), attribInfo.getNullable()));
		}
		
		attribInfo_ = classInfo.getImplicitAttribs();
		while (attribInfo_.hasMoreElements())
		{
			AttribInfo attribInfo = (AttribInfo) attribInfo_.nextElement();
			tableInfo.addColumnInfo(new ColumnInfo(attribInfo.getColumnName(), attribInfo.getSQLType(dbType,ddlConfig), attribInfo.getNullable()));
		}
	   
		attribInfo_ = classInfo.getOCCAttribs();
		while (attribInfo_.hasMoreElements())
		{
			AttribInfo occAttribInfo = (AttribInfo) attribInfo_.nextElement();
			tableInfo.addColumnInfo(new ColumnInfo(occAttribInfo.getColumnName(), occAttribInfo.getSQLType(dbType,ddlConfig), occAttribInfo.getNullable()));
		}

		ecattribInfo_ = classInfo.getEmbeddedComplexAttribs();
		while (ecattribInfo_.hasMoreElements()) {
			ComplexAttribInfo ca = (ComplexAttribInfo) ecattribInfo_.nextElement();
				tableInfo.addColumnInfo(new ColumnInfo(ca.getColumnName(), ca.getSQLType(dbType,ddlConfig), ca.getNullable()));
			}

		// An aggregated class also gets its discriminating column, always as a non-nullable
		// VARCHAR(80).
		if (classInfo.isAggregated())
		{
			String discCol = classInfo.getDiscriminatingColumnName();
			tableInfo.addColumnInfo(new ColumnInfo(discCol, "VARCHAR(80)", false));
		}
	}

	public void generateAllTableStatements(DatabaseInfo databaseInfo, BufferedWriter bw) throws Exception
	{
		// Generate the CREATE TABLE statements for all non-virtual tables

		Enumeration tableInfo_ = databaseInfo.getTables();
		while (tableInfo_.hasMoreElements())
		{
			TableInfo tableInfo = (TableInfo) tableInfo_.nextElement();
			if (tableInfo.isVirtual())
				continue;

			generateTableStatements(tableInfo, bw);
		}
	}

	// Writes one CREATE TABLE statement and a blank line. Example for dbType 0 with columns ID
	// INTEGER (not nullable) and NAME VARCHAR(10) (nullable), primary key ID and inline keys on:
	// CREATE TABLE T(ID INTEGER NOT NULL, NAME VARCHAR(10) NULL, CONSTRAINT <normalized JDX_PK_T>
	// PRIMARY KEY (ID)).
	public void generateTableStatements(TableInfo tableInfo, BufferedWriter bw) throws Exception
{
    
        
        // A table left without columns, for example one no class filled, produces no statement;
        // the drop script skips such tables as well.
        if (tableInfo.getColumnCount() == 0)
           return;

        // Becomes true when a type 23 column already carries an inline PRIMARY KEY or a key
        // attribute is RDBMS generated; it changes output only for type 23, where it suppresses
        // the separate CONSTRAINT clause.
        boolean autoIncrement_ = false;

        bw.write("CREATE TABLE " + tableInfo.getName() + "(");

        int colCount = 0;

        Enumeration columns_ = tableInfo.getColumns();

        while (columns_.hasMoreElements()) {

            // A separator precedes every column except the first.
            if (colCount > 0)
                bw.write(", ");
            colCount++;

            ColumnInfo colInfo = (ColumnInfo) columns_.nextElement();
            	
            bw.write(colInfo.getName() + " " + colInfo.getTypeName());

           
            if (colInfo.getAutoGenerated())
            {
            	
            	// Type 19 marks the column AUTO_INCREMENT, type 23 makes it the inline PRIMARY KEY
            	// AUTOINCREMENT, and any other type writes only two spaces.
            	bw.write(" " + ((dbType == 19 )?  "AUTO_INCREMENT" : (dbType == 23)? "PRIMARY KEY AUTOINCREMENT" : "") + " ") ;
            	// The primary key is already declared inline for this database type
            	if (dbType == 23)
            		autoIncrement_ = true;
				
            }
            
              // Database type 1 gets no nullability clause at all; the others get nullText for
              // nullable columns or NOT NULL.
              if (dbType != 1) {
			   if( colInfo.getIsNullable() )
			   {
					bw.write( nullText) ;
			    }
                else
				bw.write(" NOT NULL") ;
            }
        }

        // Handle the Primary key here. 
        AttribInfo[] pkAttribs = null ;
        // The primary key columns come from the mapped class, so a table without a ClassInfo or
        // without key attributes gets no key clause.
        ClassInfo clsInfo = tableInfo.getClassInfo();
		int pkeyColCount = 0;
		if ((clsInfo != null) && ((pkAttribs = clsInfo.getPrimaryKeyAttribs()) != null)) {
			pkeyColCount = pkAttribs.length ;
			for (int i = 0 ; i < pkeyColCount; i++) {
				// Finding one generated key attribute is enough, so the loop stops there.
				if (pkAttribs[i].isValueRDBMSGenerated()) {
					autoIncrement_ = true;
					break;
		    		}
		}
		}

		// Trace: type 23 with a generated key gives autoIncrement_ true, the condition fails, and
		// the code below the block writes only the closing parenthesis; for any other type the key
		// count alone decides.
		if ((pkeyColCount != 0)                                          &&
		    	(!autoIncrement_ || (dbType != 23)))
		{
		    	// With inline keys off, the primary key comes from the .alter file instead, but
		    	// this branch still closes the statement itself.
		    	if (pkeyWithCreateTable)
		    	{
			    String constName = JDXUtil.getNormalizedDDLName("JDX_PK_" + tableInfo.getName(), maxNameLength);
			    // pkAttribs[0] exists here because pkeyColCount is not zero; the column names are
			    // listed in key order.
			    bw.write(", " + "CONSTRAINT " + constName + " PRIMARY KEY (" + pkAttribs[0].getColumnName());
			    for (int i = 1 ; i < pkeyColCount; i++)
			    {
					bw.write(", " + pkAttribs[i].getColumnName());
			    }
			    bw.write(")") ;
		    	}
		    	// Closes the column list opened after CREATE TABLE; the return below keeps the
		    	// closing lines at the end of the method from being written a second time.
		    	bw.write(")") ;
		    	bw.newLine();
		    	bw.newLine() ;

		    	return;
		} 
		
		bw.write(")");
		bw.newLine();
		bw.newLine();
	}
	
	
	// Covers each plain, non-virtual class; the dummy utility class is skipped by its exact name,
	// as in the drop script.
	public void generateAllConstraintStatements(DatabaseInfo dbInfo, BufferedWriter bw) throws Exception
	{
		Enumeration classInfo_ = dbInfo.getClasses();
		while (classInfo_.hasMoreElements())
		{
			ClassInfo clsInfo = (ClassInfo) classInfo_.nextElement();
			if ((clsInfo instanceof CollectionClassInfo) || (clsInfo instanceof JoinCollectionClassInfo) || clsInfo.isVirtual())
				continue;
	        if (clsInfo.getName().equals("com.zaltavo.jdx.JDXUtilDummy"))
	           continue;

			generateClassConstraintStatements(clsInfo, bw);
		}
	}

	/*************************************************************************************
	 * Writes the unique key constraints and the foreign key constraints of a class.
	 *************************************************************************************/
	public void generateClassConstraintStatements(ClassInfo classInfo, BufferedWriter bw) throws Exception
	{
		String className_ = classInfo.getName();
		JXUtilities.debugMessage(1, this.debugLevel, "Entering generateClassConstraintStatements for class "
				+ className_);

		generateUniqueKeyConstraintStatements(classInfo, bw);

		// false selects the ADD form; the drop script runs the same walk with true.
		boolean dropConstraints = false;
		generateFKeyConstraintStatements(classInfo, dropConstraints, bw);
	}

	
	public void generateUniqueKeyConstraintStatements(ClassInfo classInfo, BufferedWriter bw) throws Exception
	{
	    
	    // Type 23 gets no ALTER TABLE unique constraints at all, not even for a primary key that
	    // was not inlined.
	    if (dbType == 23) {
	        return;
	    }
	    
		String tableName_ = classInfo.getTableName();

		// Each reference key becomes a UNIQUE constraint on the class's table, in the order the
		// class returns the keys.
		Enumeration refKeys_ = classInfo.getReferenceKeys();
		while (refKeys_.hasMoreElements()) {
			ReferenceKeyInfo refKey = (ReferenceKeyInfo) refKeys_.nextElement();

			// The primary key is skipped when it is already part of CREATE TABLE
			if (!pkeyWithCreateTable || !refKey.getKeyName().equalsIgnoreCase("PrimaryKey"))
				generateUniqueKeyConstraintStatement(tableName_, refKey, bw);
		}
	}

	public void generateUniqueKeyConstraintStatement(String tableName_, ReferenceKeyInfo referenceKeyInfo, BufferedWriter bw)
			throws Exception
	{
		AttribInfo[] attribInfos_ = referenceKeyInfo.getSourceAttribs();
		int numAttribs_ = attribInfos_.length;

		// A key without source attributes yields nothing, which also guarantees attribInfos_[0]
		// below exists.
		if (numAttribs_ == 0)
			return;

		// Example: table EMP and key EmpNo give JDX_UK_EMP_EmpNo before normalization against
		// maxNameLength, then ALTER TABLE EMP ADD CONSTRAINT <name> UNIQUE (col1, col2).
		String constName_ = JDXUtil.getNormalizedDDLName("JDX_UK_" + tableName_ + "_" + referenceKeyInfo.getKeyName(), maxNameLength);

		bw.write("ALTER TABLE " + tableName_ + " ADD CONSTRAINT " + constName_ + " UNIQUE (" + attribInfos_[0].getColumnName());
		for (int i = 1; i < numAttribs_; i++)
		{
			bw.write(", " + attribInfos_[i].getColumnName());
		}
		bw.write(")");
		bw.newLine();
		bw.newLine();
	}

	/************************************************************************************
	 * Writes (or drops) a foreign key constraint for each complex attribute of a
	 * concrete, non-virtual, non-collection class, except for primitive arrays,
	 * embedded and inline attributes, reference casts, heterogeneous targets,
	 * reference collections, join collections and inverse targets.
	 ************************************************************************************/
	public void generateFKeyConstraintStatements(ClassInfo classInfo, boolean dropConstraints_, BufferedWriter bw)
			throws Exception
	{
		if ((classInfo instanceof CollectionClassInfo) || (classInfo instanceof JoinCollectionClassInfo)
				|| classInfo.isVirtual()) {
			return;
		}

		// Abstract classes get no constraints, just as abstract targets are skipped further down.
		if (classInfo.isAbstract())
			return;

		Enumeration complexAttribInfos_ = classInfo.getComplexAttribs();
		while (complexAttribInfos_.hasMoreElements()) {
			ComplexAttribInfo complexAttribInfo = (ComplexAttribInfo) complexAttribInfos_.nextElement();

			// Arrays of primitive element types are not relationships, so they have no target
			// table to reference.
			if (complexAttribInfo.isArray() && JXUtilities.isPrimitivePrime(complexAttribInfo.getComponentType())) {
				continue;
			}

			// No constraints for INLINE relationships
			if (complexAttribInfo.getAttribContainment() == 3)
				continue;

			// No constraints for join collections and inverse targets
			if (complexAttribInfo.joinCollection() || complexAttribInfo.isInverseTarget())
				continue;

			// No constraints for EMBEDDED relationships, reference casts,
			// heterogeneous targets and reference collections
			if (complexAttribInfo.getAttribContainment() == 0
					|| complexAttribInfo.referenceCastDone()
					|| complexAttribInfo.heterogeneousTarget()
					|| (complexAttribInfo.getAttribContainment() == 1 && (complexAttribInfo.isCollection())))
				continue;

			// dropConstraints_ is passed through unchanged, so the .alter and .drop files apply
			// the same filtering and produce matching constraint names.
			generateFKeyConstraintStatement(classInfo, complexAttribInfo, dropConstraints_, bw);
		}

		return;
	}

	public void generateFKeyConstraintStatement(ClassInfo classInfo, ComplexAttribInfo complexAttribInfo,
			boolean dropConstraints_, BufferedWriter bw) throws Exception
	{
	    
	    // Type 23 gets neither ADD nor DROP foreign key statements.
	    if (dbType == 23) {
	        return;
	    }
	    
		// The name combines the class name and the attribute's mapped name, for example
		// JDX_FK_Emp_dept, and is then normalized against maxNameLength, so the add and drop forms
		// use the same name.
		String constName_ = JDXUtil.getNormalizedDDLName("JDX_FK_" + classInfo.getName() + "_" + complexAttribInfo.getMappedName(), maxNameLength);

		AttribInfo[] localAttribInfos_ = complexAttribInfo.getSourceAttribs();
		ReferenceKeyInfo referenceKeyInfo_ = complexAttribInfo.getTargetKey();
		// Without a responder a missing target key throws JDXException; with one, the user is
		// asked through checkResponse and, if that returns, this attribute is skipped.
		if (referenceKeyInfo_ == null) {
			if (responder != null) {
				String prompt_ = "WARNING !! No RELATIOSHIP specified for the attribute "
						+ complexAttribInfo.getMappedName() + " of class " + classInfo.getName()
						+ ". Do you want to continue ? <Y/N> ";
				JDXUtil.checkResponse(responder, prompt_, "Y");
				return;
			} else
				throw new JDXException("Target key not found for constraint " + constName_
						+ " for attribute " + complexAttribInfo.getMappedName());
		}

		ClassInfo targetClassInfo_ = referenceKeyInfo_.getClassInfo();
		// An abstract target class gets no constraint pointing at it.
		if (targetClassInfo_.isAbstract()) {
			return;
		}
		AttribInfo[] targetAttribInfos_ = referenceKeyInfo_.getSourceAttribs();

		// Now generate this constraint
		String srcTableName_ = classInfo.getTableName();
		String targetTableName_;

		targetTableName_ = targetClassInfo_.getTableName();

		// A relationship whose source and target map to the same table gets no foreign key.
		if (srcTableName_.equals(targetTableName_)) {
			return;
		}

		// For BYVALUE relationships the constraint goes on the target table
		if (complexAttribInfo.getAttribContainment() == 2) {
			// The target table's key columns point at the source's local columns, reversing the
			// usual direction; e.g. source ORDERS and target LINES give ALTER TABLE LINES ...
			// FOREIGN KEY (target columns) REFERENCES ORDERS(local columns).
			generateForeignKeyConstraintStatement(constName_, targetTableName_, targetAttribInfos_, srcTableName_,
					localAttribInfos_, dropConstraints_, bw);
		} else {
			generateForeignKeyConstraintStatement(constName_, srcTableName_, localAttribInfos_, targetTableName_,
					targetAttribInfos_, dropConstraints_, bw);

		}

		return;
	}

	// Writes either the DROP or the ADD form of one foreign key; for ADD, both column arrays need
	// at least one element, and the columns pair up by position.
	public void generateForeignKeyConstraintStatement(String constraintName_, String sourceTableName_,
			AttribInfo[] sourceAttribInfos_, String targetTableName_, AttribInfo[] targetAttribInfos_,
			boolean dropConstraint_, BufferedWriter bw) throws Exception
	{
		if (dropConstraint_) {
			// Type 19 uses DROP FOREIGN KEY; every other type uses DROP CONSTRAINT.
			if (this.dbType == 19)
				bw.write("ALTER TABLE " + sourceTableName_ + " DROP FOREIGN KEY " + constraintName_);
			else
				bw.write("ALTER TABLE " + sourceTableName_ + " DROP CONSTRAINT " + constraintName_);

			bw.newLine();
			bw.newLine();
			return;
		}

		bw.write("ALTER TABLE " + sourceTableName_ + " ADD CONSTRAINT " + constraintName_);

		// Example with source column DEPT_ID and target column ID: ALTER TABLE EMP ADD CONSTRAINT
		// <name> FOREIGN KEY (DEPT_ID) REFERENCES DEPT(ID).
		bw.write(" FOREIGN KEY (" + sourceAttribInfos_[0].getColumnName());
		int len = sourceAttribInfos_.length;
		for (int i = 1; i < len; i++)
		{
			bw.write(", " + sourceAttribInfos_[i].getColumnName());
		}
		bw.write(")");

		bw.write(" REFERENCES " + targetTableName_ + "(" + targetAttribInfos_[0].getColumnName());
		len = targetAttribInfos_.length;
		for (int i = 1; i < len; i++)
		{
			bw.write(", " + targetAttribInfos_[i].getColumnName());
		}
		bw.write(")");
		bw.newLine();
		bw.newLine();
	}

	public void generateAllTableDropStatements(DatabaseInfo dbInfo, BufferedWriter bw) throws Exception
	{
		// Before we generate the drop statements, lets generate the drop
		// constraint script for all tables
		Enumeration classInfo_ = dbInfo.getClasses();
		while (classInfo_.hasMoreElements())
		{
			ClassInfo clsInfo = (ClassInfo) classInfo_.nextElement();
			if ((clsInfo instanceof CollectionClassInfo) || (clsInfo instanceof JoinCollectionClassInfo) || clsInfo.isVirtual())
				continue;
	          if (clsInfo.getName().equals("com.zaltavo.jdx.JDXUtilDummy"))
	           continue;

			// The drop flag is true except for type 23, for which generateFKeyConstraintStatement
			// writes nothing anyway.
			generateFKeyConstraintStatements(clsInfo, (dbType != 23), bw); // Drop Constraints
		}

		// The tables are then dropped in the order the model lists them, after all constraint
		// drops.
		Enumeration tables_ = dbInfo.getTables();
		while (tables_.hasMoreElements())
		{
			TableInfo tableInfo = (TableInfo) tables_.nextElement();
			if (tableInfo.isVirtual())
				continue;

			generateTableDropStatement(tableInfo, bw);
		}
	}

	public void generateTableDropStatement(TableInfo tableInfo, BufferedWriter bw) throws Exception
	{
	  // Matches the create script: tables without columns were never created, so no drop is
	  // written for them.
	  if (tableInfo.getColumnCount() == 0)
	     return;

		bw.write("DROP TABLE " + tableInfo.getName());
		// Type 17 appends RESTRICT to each DROP TABLE.
		if (this.dbType == 17)
			bw.write("  RESTRICT");
		bw.newLine();
		bw.newLine();
	}

	// Maps collection type codes 1 to 4 to their config keywords; any other code gives UNKNOWN.
	private static String collectionTypeName(int collectionType)
	{
		if (collectionType == 1)
			return "ARRAY";
		else if (collectionType == 2)
			return "VECTOR";
		else if (collectionType == 3)
			return "HASHTABLE";
		else if (collectionType == 4)
			return "JAVACOLLECTION";
		else
			return "UNKNOWN"; 
	}

	// Writes a JDX config file and the class definitions for the classes of dbInfo.
	// The config file header is copied from pOrmFileName up to the first line
	// starting with ';'.
	public void reverseEngg(DatabaseInfo dbInfo, Properties dlgProps, String pOrmFileName, String configFileName, FileRelatedDialog fileRelatedDialog) throws Exception
	{
		// Check to see if JDX is licensed.
		JDXUtil.check_lic_expired() ;

		JXUtilities.debugMessage(1, this.debugLevel, "Entering reverseEngg");
		String packagePrefix;

		// The source file is read with an 8192-character buffer and closed as soon as the header
		// has been copied.
		BufferedReader ormInput_ = new BufferedReader(new FileReader(pOrmFileName), 8192);
		// The header is collected in memory first and later written at the top of the config file,
		// ahead of the class statements.
		StringWriter configHeader_ = new StringWriter();
	    BufferedWriter bw = new BufferedWriter(configHeader_);
		copyHeader(ormInput_, bw);
		ormInput_.close();
		bw.close();

		// A null package gives an empty prefix and any set package a "." prefix for class names in
		// the config; the package value itself goes only to generateClassesDef.
		String objectModelPkg = dlgProps.getProperty("JDX_OBJECT_MODEL_PACKAGE");
		if (objectModelPkg == null)
			packagePrefix = "";
		else
			packagePrefix = ".";

		boolean generateJsonMappings = false;
		// TRUE in any case turns on JSON mappings and overwrites JDX_SUPERCLASS_NAME in the
		// caller's properties, so every generated class extends JDX_JSONObject.
		String jsonAttribs = dlgProps.getProperty("JDX_GENERATE_JSON_MAPPINGS");
		if (jsonAttribs != null && jsonAttribs.equalsIgnoreCase("TRUE"))
		{
			generateJsonMappings = true;
			dlgProps.setProperty("JDX_SUPERCLASS_NAME", JDX_JSONObject.class.getSimpleName());
		}

		// Write out the complete JDX config file
		generateConfigFile(dbInfo, configFileName, packagePrefix, generateJsonMappings, configHeader_.toString(), fileRelatedDialog);

		// The Java sources are written after the config file; both steps consult fileRelatedDialog
		// before creating each file.
		generateClassesDef(dbInfo, objectModelPkg, dlgProps, generateJsonMappings, fileRelatedDialog);
		JXUtilities.debugMessage(1, this.debugLevel, "Exiting reverseEngg");
	}

	public void generateConfigFile(DatabaseInfo dbInfo, String configFileName, String pPackagePrefix, boolean pGenerateJsonMappings, String header, FileRelatedDialog fileRelatedDialog) throws Exception
	{
		JXUtilities.debugMessage(1, this.debugLevel, "Entering generateConfigFile");
		
		// If the dialog refuses the file name, nothing is written and the method returns without
		// an error.
		if (fileRelatedDialog != null && !fileRelatedDialog.okToWrite(configFileName)) return;
			
		BufferedWriter bw = new BufferedWriter(new FileWriter(configFileName));
		// The header already ends with the lines copied from the source file up to its first ';'
		// line.
		bw.write(header);
		Enumeration classInfo_ = dbInfo.getClasses();

		while (classInfo_.hasMoreElements())
		{
			ClassInfo clsInfo = (ClassInfo) classInfo_.nextElement();

			String className_ = clsInfo.getName();

			if (clsInfo.isVirtual())
				continue;

			// The dummy utility class and JDXGenericHashtable are never written into the config.
			if (className_.equals("com.zaltavo.jdx.JDXUtilDummy") || className_.equals("JDXGenericHashtable")) 
				continue;     	
			
			// Every CollectionClassInfo goes to writeCollectionClass, which itself checks for the
			// join collection form.
			if (!(clsInfo instanceof CollectionClassInfo))
			{
				writeClassStatement(pPackagePrefix, pGenerateJsonMappings, clsInfo, bw);
			} else
			{
				writeCollectionClass(pPackagePrefix, pGenerateJsonMappings, (CollectionClassInfo) clsInfo, bw);
			}
		}

		Enumeration spInfo_ = dbInfo.getStoredProcs();
		while (spInfo_.hasMoreElements())
		{
			SPInfo spInfo = (SPInfo) spInfo_.nextElement();
			// deal with one stored proc at a time
			writeStoredProc(spInfo, bw);
		}

		Enumeration seqInfo_ = dbInfo.getSequences();
		while (seqInfo_.hasMoreElements())
		{
			SequenceInfo seqInfo = (SequenceInfo) seqInfo_.nextElement();
			// deal with one sequence at a time
			bw.write("SEQUENCE " + seqInfo.getName() + " MAX_INCREMENT " + seqInfo.getMaxIncrement() + " START_WITH "
					+ seqInfo.getStartingValue());
			bw.newLine();
		}

		bw.close();
		JXUtilities.debugMessage(1, this.debugLevel, "Exiting generateConfigFile");
	}

	// Writes a fixed REM banner, then copies the trimmed, non-empty lines of the source up to and
	// including the first line starting with ';'; without such a line the whole file is copied.
	private static void copyHeader(BufferedReader ormInput, BufferedWriter config) throws Exception
	{
	    config.write("REM") ;
	    config.newLine();
	    config.write("REM " + CONFIG_HEADER) ;
	    config.newLine();
	    config.write("REM " + VENDOR_LINE) ;
	    config.newLine();
	    config.write("REM " + DATE_LINE) ;
	    config.newLine();
	    config.write("REM") ;
	    config.newLine();
	    config.newLine();
	    
		String line ;
		boolean foundSemicolon = false;
		
		// foundSemicolon is tested before readLine, so nothing after the ';' line is read.
		while (!foundSemicolon && (line = ormInput.readLine())  != null)
		{
			// We discard empty lines
			line = line.trim();
			int len = line.length();
			
			// Because of the trim, lines of only blanks are skipped and a ';' after leading blanks
			// still ends the copy.
			if (len == 0) continue;
			config.write(line) ;
			config.newLine();
			if (line.startsWith(";"))
				foundSemicolon = true;
		}
	}

	// Writes out a CLASS statement with its sections:
	//     CLASS clsname TABLE tablename
	//          AGGREGATED_TABLE
	//          VIRTUAL_ATTRIB
	//          CACHE / SECONDARY_CACHE
	//          IGNORE
	//          IMPLICIT_ATTRIB
	//          OPTIMISTIC_LOCKING_VALUE
	//          PRIMARY_KEY
	//          REFERENCE_KEY
	//          RELATIONSHIP
	//          SQLMAP
	//          RDBMS_GENERATED
	//          QUERY_NAME
	//     ;
	private void writeClassStatement(String packagePrefix, boolean pGenerateJsonMappings, ClassInfo clsInfo, BufferedWriter bw) throws Exception
	{
	    bw.write("CLASS " + packagePrefix + clsInfo.getName() + " ") ;
	    bw.write("TABLE " + clsInfo.getTableName()) ;
	    bw.newLine();
	    
		// The discriminating value is written quoted through getQuotedString.
		if (clsInfo.isAggregated())
		{
			bw.write("    AGGREGATED_TABLE DISCRIMINATING_COLUMN_NAME "
					+ clsInfo.getDiscriminatingColumnName() + " DISCRIMINATING_COLUMN_VALUE "
					+ JXUtilities.getQuotedString(clsInfo.getDiscriminatingColumnValue()));
			bw.newLine();
		}

		// In JSON mode every regular attribute is also declared as a VIRTUAL_ATTRIB, matching
		// generateClassDef, which writes no fields for them in that mode.
		if (pGenerateJsonMappings)
		{
			Enumeration virtualAttribs = clsInfo.getAttribs();
			writeVirtualAttribs(virtualAttribs, "", bw);

		}

		// Cache lines appear only when the class has a cache; the secondary cache line is nested
		// under that condition.
		if (clsInfo.getCache() != null)
		{
			bw.write("    CACHE MODE " + JXUtilities.getCacheModeStr(clsInfo.getCacheMode()) + " ");
			String predicate = clsInfo.getCachePopulatePredicate();
			if (predicate != null)
				bw.write("PRE_POPULATE \"" + predicate + "\" ");

			// Cache config 2 adds an LRU size; other configs write only the mode and the optional
			// predicate.
			if (clsInfo.getCacheConfig() == 2)
				bw.write("CONFIG LRU SIZE " + clsInfo.getCacheMaxSize());
			bw.newLine();

			int cacheType = clsInfo.getSecondaryCacheType();
			// -1 means no secondary cache; types 1 and 2 each have a keyword, and any other value
			// aborts the config file with JDXException.
			if (cacheType != -1)
			{
				String cacheName = clsInfo.getSecondaryCacheName();
				bw.write("    SECONDARY_CACHE TYPE ");
				if (cacheType == 1)
					bw.write("COHERENCE ");
				else if (cacheType == 2)
					bw.write("GIGASPACES ");
				else
					throw new JDXException("Unknown secondary cache type " + clsInfo.getSecondaryCacheType());
				bw.write("NAME " + cacheName);
				bw.newLine();
			}
		}

		// A single IGNORE line collects the ignored names of regular, implicit and complex
		// attributes; the first ignored name starts it, and it is ended only if something was
		// written.
		boolean ignoreStartedPrinting = false;
		Enumeration attribInfo_ = clsInfo.getIgnoredAttribs();
		while (attribInfo_.hasMoreElements())
		{
			AttribInfo attribInfo = (AttribInfo) attribInfo_.nextElement();
			if (attribInfo.getIgnore())
			{
				if (!ignoreStartedPrinting)
				{
					bw.write("    IGNORE");
					ignoreStartedPrinting = true;
				}
				bw.write(" " + attribInfo.getMappedName());
			}
		}

		attribInfo_ = clsInfo.getImplicitAttribs();
		while (attribInfo_.hasMoreElements())
		{
			AttribInfo attribInfo = (AttribInfo) attribInfo_.nextElement();
			if (attribInfo.getIgnore())
			{
				if (!ignoreStartedPrinting)
				{
					bw.write("    IGNORE");
					ignoreStartedPrinting = true;
				}
				bw.write(" " + attribInfo.getMappedName());
			}
		}

		Enumeration complexAttribs_ = clsInfo.getComplexAttribs();
		while (complexAttribs_.hasMoreElements())
		{
			AttribInfo attribInfo = (AttribInfo) complexAttribs_.nextElement();
			if (attribInfo.getIgnore())
			{
				if (!ignoreStartedPrinting)
				{
					bw.write("    IGNORE");
					ignoreStartedPrinting = true;
				}
				bw.write(" " + attribInfo.getMappedName());
			}
		}

		if (ignoreStartedPrinting)
			bw.newLine();

		// Implicit attributes that are not ignored become IMPLICIT_ATTRIB lines with their Java
		// type name.
		attribInfo_ = clsInfo.getImplicitAttribs();
		while (attribInfo_.hasMoreElements())
		{
			AttribInfo attribInfo = (AttribInfo) attribInfo_.nextElement();
			if (!attribInfo.getIgnore())
			{
				bw.write("    IMPLICIT_ATTRIB " + attribInfo.getMappedName() + " ATTRIB_TYPE " + attribInfo.getTypeName());
				bw.newLine();
			}
		}

		attribInfo_ = clsInfo.getOCCAttribs();
		while (attribInfo_.hasMoreElements())
		{
			OCCAttribInfo attribInfo = (OCCAttribInfo) attribInfo_.nextElement();
			bw.write("    OPTIMISTIC_LOCKING_VALUE ");
			// OCC attribute type 0 writes LCK_TIMESTAMP, any other type LCK_VERSION.
			if (attribInfo.getOCCAttribType() == 0)
				bw.write("LCK_TIMESTAMP");
			else
				bw.write("LCK_VERSION");
			bw.write(" ATTRIB " + attribInfo.getName());
			if (attribInfo.isValueRDBMSGenerated())
				bw.write(" RDBMS_GENERATED");
			bw.newLine();
		}

		AttribInfo[] attribInfos_ = null;
		int numAttribs_ = 0;
		attribInfos_ = clsInfo.getPrimaryKeyAttribs();

		if (attribInfos_ != null)
			numAttribs_ = attribInfos_.length;

		// Without a primary key, all attributes are used as the primary key
		if (numAttribs_ == 0)
		{
			JXUtilities.debugMessage(1, this.debugLevel, "No Primary key defined for table "
					+ clsInfo.getTableName() + " corresponding to the class " + clsInfo.getName());
			// Example: a class with attributes id and name and no key gets "PRIMARY_KEY id name ";
			// with no attributes either, an empty PRIMARY_KEY line is still written.
			Vector allAttribs_ = JXUtilities.enumToVector(clsInfo.getAttribs());
			numAttribs_ = allAttribs_.size();
			attribInfos_ = new AttribInfo[numAttribs_];
			allAttribs_.copyInto(attribInfos_);
		}

		bw.write("    PRIMARY_KEY ");
		for (int i = 0; i < numAttribs_; i++)
		{
			JXUtilities.debugMessage(1, this.debugLevel, "Primary key attrib[" + i + "] "
					+ attribInfos_[i].getMappedName());
			bw.write(attribInfos_[i].getMappedName() + " ");
		}
		bw.newLine();

		// Reference keys other than the primary key follow the PRIMARY_KEY line.
		writeReferenceKeys(clsInfo, bw);

		// Now write out relationships of the class
		Enumeration complexAttribInfo_ = clsInfo.getComplexAttribs();
		while (complexAttribInfo_.hasMoreElements())
		{
			ComplexAttribInfo complexAttribInfo = (ComplexAttribInfo) complexAttribInfo_.nextElement();
			if (complexAttribInfo.getIgnore())
				continue;

			// Arrays of primitive types are not relationships
			Class type = complexAttribInfo.getType();
			if (type.isArray() && JXUtilities.isPrimitivePrime(type.getComponentType()))
			{
				continue;
			} else
			{
				String referencedPrefix = "";
				// A leading "!" before the target class name marks a reference cast.
				if (complexAttribInfo.referenceCastDone())
					referencedPrefix = "!";

				bw.write("    RELATIONSHIP " + complexAttribInfo.getMappedName());
				bw.write(" REFERENCES " + referencedPrefix + packagePrefix + complexAttribInfo.getTargetClassName());
				if (complexAttribInfo.heterogeneousTarget())
					bw.write(" HETEROGENEOUS ");
				// Containment 0 writes EMBEDDED and 3 writes INLINE; any other value needs a
				// target key and writes the key-based form, with BYVALUE only for 2.
				int attribContainment = complexAttribInfo.getAttribContainment();
				if (attribContainment == 0)
					bw.write(" EMBEDDED ");
				else if (attribContainment == 3)
				{
					bw.write(" INLINE ");
					if (complexAttribInfo.autoInstantiate())
						bw.write(" AUTO_INSTANTIATE ");
				} else
				{
					ReferenceKeyInfo targetKey = complexAttribInfo.getTargetKey();
					// Unlike the foreign key DDL path, a missing target key here always aborts,
					// with no prompt.
					if (targetKey == null) { throw new JDXException(
							"No proper mapping defined for complex attribute "
									+ complexAttribInfo.getMappedName() + " of class " + clsInfo.getName()); }
					ClassInfo targetClsInfo = targetKey.getClassInfo();
					if (attribContainment == 2)
						bw.write(" BYVALUE");
					// The referenced key is named only when it is not the one called PrimaryKey.
					if (!targetKey.getKeyName().equalsIgnoreCase("PrimaryKey"))
					{
						bw.write(" REFERENCED_KEY " + targetKey.getKeyName());
					}
					if (complexAttribInfo.isInverseTarget())
						bw.write(" INVERSE "
								+ complexAttribInfo.getInverseOwningAttributeName());

					// Example: RELATIONSHIP dept REFERENCES Dept WITH deptId, with each source
					// attribute followed by a space.
					bw.write(" WITH ");
					AttribInfo[] sourceAttribs = complexAttribInfo.getSourceAttribs();
					int len = sourceAttribs.length;
					for (int j = 0; j < len; j++)
					{
						bw.write(sourceAttribs[j].getMappedName() + " ");
					}
				}
				bw.newLine();
			}
		}

		// Now write out SQLMAP statements for the regular, implicit,
		// embedded complex and optimistic locking attributes
		Enumeration sqlMapAttribs = clsInfo.getAttribs();
		writeSqlMaps(sqlMapAttribs, "", bw);
		sqlMapAttribs = clsInfo.getImplicitAttribs();
		writeSqlMaps(sqlMapAttribs, "", bw);
		sqlMapAttribs = clsInfo.getEmbeddedComplexAttribs();
		writeSqlMaps(sqlMapAttribs, "", bw);

		sqlMapAttribs = clsInfo.getOCCAttribs();
		writeSqlMaps(sqlMapAttribs, "", bw);

		// Works like the IGNORE line: one RDBMS_GENERATED line, started by the first generated
		// attribute and ended only if one was found.
		boolean rdbmsGeneratedStatementStarted = false;
		Enumeration RDBMSGeneratedAttribInfo_ = clsInfo.getRDBMSGeneratedAttribs();
		while (RDBMSGeneratedAttribInfo_.hasMoreElements())
		{
			AttribInfo attribInfo = (AttribInfo) RDBMSGeneratedAttribInfo_.nextElement();
			if (attribInfo.isValueRDBMSGenerated())
			{
				if (!rdbmsGeneratedStatementStarted)
				{
					bw.write("    RDBMS_GENERATED");
					rdbmsGeneratedStatementStarted = true;
				}
				bw.write(" " + attribInfo.getMappedName());
			}
		}
		if (rdbmsGeneratedStatementStarted)
			bw.newLine();

		// Keys and predicates are read in step, one of each per QUERY_NAME line; the predicate
		// enumeration decides how many lines are written.
		Enumeration namedQryKeys = clsInfo.getNamedQueryKeys();
		Enumeration namedQryPredicates = clsInfo.getNamedQueryPredicates();
		while (namedQryPredicates.hasMoreElements())
		{
			bw.write("    QUERY_NAME " + namedQryKeys.nextElement() + " PREDICATE "
					+ JXUtilities.getQuotedString((String) namedQryPredicates.nextElement()));
			bw.newLine();
		}

		bw.write(";");
		bw.newLine();
	}

	// Ignored attributes are skipped; array attributes are written as the component type name plus
	// [], e.g. int[], and others by getTypeName.
	private static void writeVirtualAttribs(Enumeration attributes_, String prefix, BufferedWriter bw) throws Exception
	{
		while (attributes_.hasMoreElements())
		{
			AttribInfo attributeInfo = (AttribInfo) attributes_.nextElement();
			if (attributeInfo.getIgnore() == true)
				continue;

			String attribName_ = attributeInfo.getMappedName();
			String type_;
			if (attributeInfo.isArray())
				type_ = attributeInfo.getComponentType().getName() + "[]";
			else
				type_ = attributeInfo.getTypeName();

			bw.write(prefix + "    VIRTUAL_ATTRIB " + attribName_ + " ATTRIB_TYPE " + type_);
			bw.newLine();
		}
	}

	// Write ReferenceKeyInfos other than the primary key
	private static void writeReferenceKeys(ClassInfo pClsInfo, BufferedWriter bw) throws Exception
	{
		Enumeration en = pClsInfo.getReferenceKeys();
		while (en.hasMoreElements())
		{
			ReferenceKeyInfo referenceKeyInfo = (ReferenceKeyInfo) en.nextElement();

			// The primary key is already written on the PRIMARY_KEY line.
			if (referenceKeyInfo.isPrimaryKey())
				continue;

			String attribNames = referenceKeyInfo.getSourceAttribNames();
			if ((attribNames == null) || (attribNames.trim().length() == 0))
				continue;

			// Example: REFERENCE_KEY EmpNo emp_no, with the source attribute names written as one
			// string.
			bw.write("    REFERENCE_KEY " + referenceKeyInfo.getKeyName() + " ");
			bw.write(attribNames);
			bw.newLine();
		}
	}

	// An SQLMAP line is written only when the attribute is nullable, its SQL type was set
	// explicitly, or its column name differs from the mapped name (case-sensitive, so NAME and
	// name differ). Example: name mapped to column EMP_NAME and nullable gives SQLMAP FOR name
	// COLUMN_NAME EMP_NAME NULLABLE.
	private static void writeSqlMaps(Enumeration attributes_, String prefix, BufferedWriter bw) throws Exception
	{
		while (attributes_.hasMoreElements())
		{
			AttribInfo attributeInfo = (AttribInfo) attributes_.nextElement();
			if (attributeInfo.getIgnore() == true)
				continue;
			String attribName_ = attributeInfo.getMappedName();
			String attribColName_ = attributeInfo.getColumnName();
			
			boolean matchingColName_ = (attribName_.equals(attribColName_));
			boolean explicitSqlType_ = attributeInfo.isSQLTypeExplicitlySet();
			boolean isNullable_ = attributeInfo.getNullable();
			if (isNullable_ || explicitSqlType_ || !matchingColName_)
			{
				bw.write(prefix + "    SQLMAP FOR " + attributeInfo.getMappedName());
				if (!matchingColName_)
					bw.write(" COLUMN_NAME " + attribColName_);				
				if (explicitSqlType_)
					bw.write(" SQLTYPE " + JXUtilities.getQuotedString(attributeInfo.getSQLType()));
				if( isNullable_ )
				    bw.write(" NULLABLE") ;
				bw.newLine();
			}
		}
	}

	// Writes a COLLECTION_CLASS or JOIN_COLLECTION_CLASS block: a header line, PRIMARY_KEY, the
	// join key lines for join collections, an optional ordering, then ';'.
	private void writeCollectionClass(String packagePrefix, boolean pGenerateJsonMappings, CollectionClassInfo clsInfo, BufferedWriter bw) throws Exception
	{
		boolean jc_ = clsInfo instanceof JoinCollectionClassInfo;
		JoinCollectionClassInfo jClsInfo = null;
		JoinCollectionReferenceKeyInfo jreferenceKeyInfo = null;
		String joinClsName_ = null, origClsName_ = null, jreferenceKeyName_ = null;
		ClassInfo elementViewClsInfo = null;

		// For a join collection, ELEMENT_CLASS is the original element class, JOIN_CLASS is the
		// element class, and ELEMENT_TABLE is the table of the element view class.
		if (jc_)
		{
			jClsInfo = (JoinCollectionClassInfo) clsInfo;
			joinClsName_ = jClsInfo.getElementClassInfo().getName();
			origClsName_ = jClsInfo.getOriginalElementClassName();
			jreferenceKeyInfo = jClsInfo.getJoinCollectionReferenceKeyInfo();
			jreferenceKeyName_ = jreferenceKeyInfo.getjoinReferenceKeyName();
			elementViewClsInfo = jClsInfo.getElementViewClassInfo();
		}

		if (jc_)
			bw.write("JOIN_COLLECTION_CLASS");
		else
			bw.write("COLLECTION_CLASS");
		bw.write(" " + packagePrefix + clsInfo.getName());

		String type_ = collectionTypeName(clsInfo.getCollectionType());
		
		// JSON mode always declares ARRAY, matching the element arrays generateClassDef writes for
		// collection relationships.
		if (pGenerateJsonMappings)
		{
			type_ = collectionTypeName(1);
		}
		bw.write(" COLLECTION_TYPE " + type_);
		bw.write(" ELEMENT_CLASS " + packagePrefix);
		if (jc_)
			bw.write(origClsName_);
		else
			bw.write(clsInfo.getElementClassInfo().getName());

		if (jc_)
			bw.write(" JOIN_CLASS " + joinClsName_);
		bw.write(" ELEMENT_TABLE ");
		if (jc_)
			bw.write(elementViewClsInfo.getTableName());
		else
			bw.write(clsInfo.getTableName());
		bw.newLine();

		AttribInfo[] attribInfos_ = null;
		int numAttribs_ = 0;
		attribInfos_ = clsInfo.getPrimaryKeyAttribs();

		if (attribInfos_ != null)
			numAttribs_ = attribInfos_.length;

		// Without a primary key, all attributes are used as the primary key
		if (numAttribs_ == 0)
		{
			JXUtilities.debugMessage(1, this.debugLevel, "No Primary key defined for table "
					+ clsInfo.getTableName() + " corresponding to the class " + clsInfo.getName());

			Vector allAttribs_ = JXUtilities.enumToVector(clsInfo.getAttribs());
			numAttribs_ = allAttribs_.size();
			attribInfos_ = new AttribInfo[numAttribs_];
			allAttribs_.copyInto(attribInfos_);
		}

		bw.write("    PRIMARY_KEY ");

		for (int i = 0; i < numAttribs_; i++)
		{
			JXUtilities.debugMessage(1, this.debugLevel, "Primary key attrib[" + i + "] "
					+ attribInfos_[i].getMappedName());
			bw.write(attribInfos_[i].getMappedName() + " ");
		}
		bw.newLine();

		if (jc_)
		{
			bw.write("    JOIN_KEY " + jreferenceKeyInfo.getJoinKeySourceAttribNames());
			bw.newLine();
			bw.write("    JOIN_REFERENCE_KEY " + jreferenceKeyName_);
			bw.newLine();
		}

		// Write out the ordering of the collection elements
		CollectionReferenceKeyInfo refKey = null;
		// Ordering comes from the join reference key for join collections, otherwise from the
		// primary key info, which is cast to CollectionReferenceKeyInfo.
		if (jc_)
			refKey = jreferenceKeyInfo;
		else
			refKey = (CollectionReferenceKeyInfo) clsInfo.getPrimaryKeyInfo();

		attribInfos_ = refKey.getOrderByAttribs();

		if ((attribInfos_ != null) && (attribInfos_.length > 0))
		{
			bw.write("    ");
			// Example: ORDERBY_DESC seq, with a space after each attribute name.
			if (refKey.getOrderByDesc())
				bw.write("ORDERBY_DESC");
			else
				bw.write("ORDERBY");
			bw.write(" ");
			int len = attribInfos_.length;
			for (int i = 0; i < len; i++)
			{
				bw.write(attribInfos_[i].getMappedName() + " ");
			}
			bw.newLine();
		}
		bw.write(";");
		bw.newLine();
	}

	private static void writeStoredProc(SPInfo storedProc, BufferedWriter bw) throws Exception
	{
		bw.write("STORED_PROC " + storedProc.getName());
		bw.newLine();
		int rsCount = storedProc.getResultsetCount();
		// Result set classes are numbered from 1 to getResultsetCount inclusive; numbers without a
		// class are skipped.
		for (int i = 1; i <= rsCount; i++)
		{
			ClassInfo rsclassinfo = storedProc.getResultsetClass(i);
			if (rsclassinfo != null)
			{
				bw.write("    SP_CLASS " + rsclassinfo.getName());
				bw.newLine();
				// The nested SQLMAP lines get four extra spaces of indent, and each nested class
				// block ends with an indented ';'.
				writeSqlMaps(rsclassinfo.getAttribs(), "    ", bw);
				bw.write("    ;");
				bw.newLine();
			}
		}

		ClassInfo outclassinfo = storedProc.getOutClass();
		if (outclassinfo != null)
		{
			bw.write("    SPOUT_CLASS " + outclassinfo.getName());
			bw.newLine();
			writeSqlMaps(outclassinfo.getAttribs(), "    ", bw);
			bw.write("    ;");
			bw.newLine();
		}

		bw.write("END_STORED_PROC");
		bw.newLine();
	}

	// Writes a Java source file for each non-virtual, non-collection class of dbInfo
	public void generateClassesDef(DatabaseInfo dbInfo, String packageName, Properties dlgProps, boolean pGenerateJsonMappings, FileRelatedDialog fileRelatedDialog) throws Exception
	{
		// This DBURL and Database text goes into the header comment of every generated Java file.
		String dbInfoStr_ = "DBURL=" + dbInfo.getDBUrl() + ", Database=" + dbInfo.getDBVersion();

		String className;
		String superClassName = dlgProps.getProperty("JDX_SUPERCLASS_NAME");
		String generateAccessors_ = dlgProps.getProperty("JDX_GENERATE_ACCESSOR_METHODS");

		// TRUE in any case makes the fields private and adds a setter and getter for each
		// attribute.
		boolean privateAttribs = false;
		if ((generateAccessors_ != null) && (generateAccessors_.equalsIgnoreCase("TRUE")))
			privateAttribs = true;

		Enumeration classInfo_ = dbInfo.getClasses();
		while (classInfo_.hasMoreElements())
		{
			ClassInfo clsInfo = (ClassInfo) classInfo_.nextElement();
			String className_ = clsInfo.getName();
			if (clsInfo.isVirtual())
				continue;

			if (className_.equals("com.zaltavo.jdx.JDXUtilDummy") || className_.equals("JDXGenericHashtable")) 
				continue;     	
			
			// Collection classes have no Java source of their own; they appear only as field types
			// of other classes.
			if ((clsInfo instanceof CollectionClassInfo))
				continue;

			// When an output directory is set, it is created if needed and joined to the class
			// name with the platform separator; otherwise the path is the bare class name,
			// relative to the working directory.
			String outputDirectoryName = dlgProps.getProperty("JDX_OUTPUT_DIRECTORY");

			className = className_;

			if (!JXUtilities.isNullOrEmpty(outputDirectoryName))
			{ // can be null if not specified
				File dir = new File(outputDirectoryName);
				dir.mkdirs(); // will create a directory if it doesn't exist
				className = outputDirectoryName + System.getProperty("file.separator") + className_;
			}
			generateClassDef(className, packageName, superClassName,
					privateAttribs, pGenerateJsonMappings, clsInfo, dbInfoStr_, fileRelatedDialog);
		}
	}

	// Writes the Java source file of one class
	public void generateClassDef(String className, String packageName, String superClassName, boolean privateAttribs, boolean pGenerateJsonMappings, ClassInfo clsInfo, String dbInfoStr_,
			FileRelatedDialog fileRelatedDialog) throws Exception
	{
		JXUtilities.debugMessage(1, this.debugLevel, "Entering generateClassDef for class "
				+ clsInfo.getName() + ", fileName=" + className);
		
		String clsName = clsInfo.getName();
		// ".java" is appended here, so callers pass the path without an extension, e.g. out/Emp
		// becomes out/Emp.java.
		className = className + ".java";
		
		// A refused file name skips this class silently.
		if (fileRelatedDialog != null && !fileRelatedDialog.okToWrite(className)) return;
		BufferedWriter bw = new BufferedWriter(new FileWriter(className));

		bw.write("// ");
		bw.newLine();
		bw.write("// " + CLASS_HEADER);
		bw.newLine();
		bw.write("// " + VENDOR_LINE);
		bw.newLine();
		bw.write("// ");
		bw.newLine();
		bw.write("// " + dbInfoStr_);
		bw.newLine();
		bw.write("// " + DATE_LINE);
		bw.newLine();
		bw.write("// ");
		bw.newLine();
		
		String indent = "";
		
		// A null package name leaves the generated class in the default package.
		if (packageName != null)
		{
			bw.write(indent + "package " + packageName+";");
			bw.newLine();
			bw.newLine();
		}
		
		// JSON mode imports the two org.json types used by the extra constructor and the
		// JDX_JSONObject base class.
		if (pGenerateJsonMappings) {
			bw.write(indent + "import " + "org.json.JSONException" + ";");
			bw.newLine();
			bw.write(indent + "import " + "org.json.JSONObject" + ";");
			bw.newLine();
			bw.newLine();
			
			bw.write(indent + "import " + JDX_JSONObject.class.getCanonicalName() + ";");
			bw.newLine();
			bw.newLine();
		}
		
		indent = "";
		bw.write(indent + "public class " + clsName);
		if (superClassName != null)
		{
			bw.write(" extends " + superClassName);
		}
		bw.write(" {");
		bw.newLine();

		indent = "    ";
		String prefix = "public ";
		if (privateAttribs) prefix = "private ";
		
		Enumeration attribInfo_;
		
		// In JSON mode no fields are written for regular attributes; the config declares them as
		// VIRTUAL_ATTRIB instead.
		if (!pGenerateJsonMappings)
		{
		    attribInfo_ = clsInfo.getAttribs();
			while (attribInfo_.hasMoreElements())
			{
				AttribInfo attribInfo = (AttribInfo) attribInfo_.nextElement();
				String elemType;
				if (attribInfo.isArray())
					elemType = attribInfo.getComponentType().getName() + "[]";
				else
					elemType = attribInfo.getTypeName();

				String attribName = attribInfo.getMappedName();
				bw.write(indent + prefix + elemType + "  " + attribName + ";");
				bw.newLine();
			}
		}

		Enumeration complexAttribInfo_ = clsInfo.getComplexAttribs();
		while (complexAttribInfo_.hasMoreElements())
		{
			ComplexAttribInfo complexAttribInfo = (ComplexAttribInfo) complexAttribInfo_.nextElement();

			String typeName = complexAttribInfo.getComplexAttribTypeName();
			String complexAttribName = complexAttribInfo.getMappedName();
			
			ReferenceKeyInfo targetKeyInfo = complexAttribInfo.getTargetKey();
			// For a collection relationship, normal mode keeps the collection type and adds a
			// comment naming the element class, while JSON mode declares an array of the element
			// class; the target class is cast to CollectionClassInfo for this.
			if (targetKeyInfo != null && targetKeyInfo instanceof CollectionReferenceKeyInfo) {
				ClassInfo targetClassInfo = targetKeyInfo.getClassInfo();
				ClassInfo elementClassInfo = ((CollectionClassInfo)targetClassInfo).getElementClassInfo();
				String elementClassName = elementClassInfo.getName();

				if (!pGenerateJsonMappings)
				{
					bw.write(indent + prefix + typeName + "  " + complexAttribName + ";");
					bw.write("  // collection of " + elementClassName);	
				} else
				{
					bw.write(indent + prefix + " " + elementClassName + "[]  " + complexAttribName + ";");
				}
			} else
			{
				bw.write(indent + prefix + typeName + "  " + complexAttribName + ";");
			}
			bw.newLine();
		}

		// Accessors are written only with private fields and JSON mode off, one setter/getter pair
		// for each regular and complex attribute.
		if (!pGenerateJsonMappings && privateAttribs)
		{
			bw.newLine();
		    attribInfo_ = clsInfo.getAttribs();
			while (attribInfo_.hasMoreElements())
			{
				AttribInfo attribInfo = (AttribInfo) attribInfo_.nextElement();
				String elemType;
				if (attribInfo.isArray())
					elemType = attribInfo.getComponentType().getName() + "[]";
				else
					elemType = attribInfo.getTypeName();

				String attribName = attribInfo.getMappedName();
				writeAccessors(elemType, attribName, bw);
			}

			complexAttribInfo_ = clsInfo.getComplexAttribs();
			while (complexAttribInfo_.hasMoreElements())
			{
				ComplexAttribInfo ca = (ComplexAttribInfo) complexAttribInfo_.nextElement();
				String typeName = ca.getComplexAttribTypeName();
				String complexAttribName = ca.getMappedName();
				writeAccessors(typeName, complexAttribName, bw);
			}
		}

		bw.newLine();
		bw.write(indent + "public " + clsName + "() {");
		bw.newLine();
		
		// Both constructors call super explicitly only in JSON mode, where reverseEngg has set the
		// superclass to JDX_JSONObject.
		if (pGenerateJsonMappings)
		{
			bw.write(indent + indent + "super();");
			bw.newLine();
		}

		bw.write(indent + "}");
		bw.newLine();
		
		// The JSON constructor passes its JSONObject to the superclass and declares JSONException.
		if (pGenerateJsonMappings)
		{
			bw.newLine();
			bw.write(indent + "public " + clsName + "(JSONObject jsonObject) throws JSONException {");
			bw.newLine();
			bw.write(indent + indent + "super(jsonObject);");
			bw.newLine();
			bw.write(indent + "}");
			bw.newLine();
		}
		
		bw.write("}");
		bw.newLine();

		bw.close();
	}

	// Writes a setter that assigns a parameter named "p_" plus the field name, then a getter
	// returning the field, then a blank line; the method names come from JXUtilities.setterName
	// and getterName.
	private static void writeAccessors(String pTypeName, String paramName, BufferedWriter bw) throws Exception
	{
		String indent = "    ";

		String setterName = JXUtilities.setterName(paramName);
		String localParamName = "p_" + paramName;

		bw.write(indent + "public void " + setterName + " (" + pTypeName + " " + localParamName + ") {");
		bw.newLine();
		bw.write(indent + indent + paramName + " = " + localParamName + ";");
		bw.newLine();
		bw.write(indent + "}");
		bw.newLine();

		String getterName = JXUtilities.getterName(paramName);

		bw.write(indent + "public " + pTypeName + " " + getterName + "() {");
		bw.newLine();
		bw.write(indent + indent + "return " + paramName + ";");
		bw.newLine();
		bw.write(indent + "}");
		bw.newLine();
		bw.newLine();

	}

}
