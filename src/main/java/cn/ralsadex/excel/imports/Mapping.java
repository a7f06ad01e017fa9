/*
 * Pairs a configured bean name with the column-to-property entries; ExcelImportUtil keys those
 * entries by each one's column text.
 */
package cn.ralsadex.excel.imports;

import java.util.List;

/**
 * 字段映射bean
 */
public class Mapping {
	
	/**
	 * 要生产的对象
	 */
	private String bean;
	
	/**
	 * 字段映射关联
	 */
	private List<Property> mapping;

	public String getBean() {
		return bean;
	}

	public void setBean(String bean) {
		this.bean = bean;
	}

	public List<Property> getMapping() {
		return mapping;
	}

	public void setMapping(List<Property> mapping) {
		this.mapping = mapping;
	}
}
