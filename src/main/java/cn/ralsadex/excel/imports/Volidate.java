/*
 * Carries the volidate element's three attributes: the date pattern used for date cells and
 * checks, and the class and method names of an optional validator run over the whole parsed list.
 */
package cn.ralsadex.excel.imports;

/**
 * Excel起草验证
 */
public class Volidate {
	
	/**
	 * excel日期格式
	 */
	private String dateFormat;
	
	/**
	 * 自定义验证实现类
	 */
	private String volidateClass;
	
	/**
	 * 自定义验证方法
	 */
	private String volidateMethod;
	

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public String getVolidateClass() {
		return volidateClass;
	}

	public void setVolidateClass(String volidateClass) {
		this.volidateClass = volidateClass;
	}

	public String getVolidateMethod() {
		return volidateMethod;
	}

	public void setVolidateMethod(String volidateMethod) {
		this.volidateMethod = volidateMethod;
	}
}
