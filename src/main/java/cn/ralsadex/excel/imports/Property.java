/*
 * Describes one mapped column for the import: the header text to match, the bean property it
 * fills, whether a blank cell is an error, and the Java type name that the cell value is converted
 * to.
 */
package cn.ralsadex.excel.imports;

/**
 * 字段映射：Excel标题栏与对象属性的关联
 */
public class Property {
	
	/**
	 * Excel标题栏文字
	 */
	private String column;
	
	/**
	 * 对象属性名
	 */
	private String propertyName;
	
	/**
	 * 是否必填
	 */
	private boolean required;
	
	/**
	 * 数据类型，如java.lang.Integer
	 */
	private String javaType;

	public String getColumn() {
		return column;
	}

	public void setColumn(String column) {
		this.column = column;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public String getJavaType() {
		return javaType;
	}

	/**
	 * The tests bind java.lang.String, Integer, Double, Short, Byte, Character and java.util.Date,
	 * and report java.math.BigDecimal as an unsupported type on each row that carries a value.
	 */
	public void setJavaType(String javaType) {
		this.javaType = javaType;
	}
}
