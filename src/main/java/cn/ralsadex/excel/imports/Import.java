/*
 * Holds the parsed XML configuration in three parts: the column mapping, the date pattern with an
 * optional custom validator, and the service called after a clean import.
 */
package cn.ralsadex.excel.imports;

/**
 * Excel导入映射bean
 */
public class Import {
	
	/**
	 * 字段映射关联
	 */
	private Mapping mapping;
	
	/**
	 * excel起草验证
	 */
	private Volidate volidate;
	
	/**
	 * excel验证通过后执行
	 */
	private Service service;

	public Mapping getMapping() {
		return mapping;
	}

	public void setMapping(Mapping mapping) {
		this.mapping = mapping;
	}

	public Volidate getVolidate() {
		return volidate;
	}

	public void setVolidate(Volidate volidate) {
		this.volidate = volidate;
	}

	public Service getService() {
		return service;
	}

	public void setService(Service service) {
		this.service = service;
	}
}
