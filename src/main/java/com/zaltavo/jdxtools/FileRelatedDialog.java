package com.zaltavo.jdxtools;

/**
 This interface has a single method.  An implementation
 should ask a response from the user.
 Possible responses are:
 <ol>
 <li> 'Y' for Yes to proceed writing the output file.
 <li>'N' for No to terminate the current operation
 <li>'A' for Always to continue overwriting a file if it exists.
 <li>'C' for Cancel to terminate the current operation and also any
         further operations to follow involving other file(s).
</ol>

*/
public interface FileRelatedDialog {
/**
  Ask the user to allow overwriting of the output file.

  @param fileName The name of the file. 

  @return 'true' for yes to proceed with overwriting the output file
           'false' for No to not write anything
 */
	boolean okToWrite(String fileName);
}
