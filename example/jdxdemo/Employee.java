package jdxdemo;

import java.io.Serializable;

/**
 An employee of the example and its department (example/demo.jdx).
 */
public class Employee implements Serializable {
	public int empId;
	public String empName;
	public int deptId;
	public double salary;
	public String manager;
	public Dept dept;
}
