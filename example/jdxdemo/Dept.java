package jdxdemo;

import java.io.Serializable;

/**
 A department of the example, with its employees (example/demo.jdx).
 */
public class Dept implements Serializable {
	public int deptId;
	public String name;
	public Employee[] employees;
}
