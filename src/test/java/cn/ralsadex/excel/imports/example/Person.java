/*
 * Plain bean that each Excel row is bound into. Wrapper types let an empty cell leave a property
 * null, and toString prints the birthday as yyyy-MM-dd.
 */
package cn.ralsadex.excel.imports.example;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 示例的数据对象：Excel每一行绑定为一个Person
 */
public class Person {
	
	private String name;
	
	private Integer age;
	
	private Double salary;
	
	private Date birthday;
	
	private Short level;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getAge() {
		return age;
	}

	public void setAge(Integer age) {
		this.age = age;
	}

	public Double getSalary() {
		return salary;
	}

	public void setSalary(Double salary) {
		this.salary = salary;
	}

	public Date getBirthday() {
		return birthday;
	}

	public void setBirthday(Date birthday) {
		this.birthday = birthday;
	}

	public Short getLevel() {
		return level;
	}

	public void setLevel(Short level) {
		this.level = level;
	}

	@Override
	public String toString() {
		return new StringBuilder("Person[name=").append(name).append(", age=").append(age)
				.append(", salary=").append(salary)
				.append(", birthday=").append(birthday == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(birthday))
				.append(", level=").append(level).append("]").toString();
	}
}
