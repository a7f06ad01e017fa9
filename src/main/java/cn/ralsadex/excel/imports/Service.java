/*
 * Names the Spring bean and the method that receive the bound list once the import passes its
 * checks.
 */
package cn.ralsadex.excel.imports;

/**
 * excel验证通过后执行的服务
 */
public class Service {
	
	/**
	 * Spring中的bean名称
	 */
	private String serviceBean;
	
	/**
	 * 要执行的方法，参数为java.util.List
	 */
	private String serviceMethod;

	public String getServiceBean() {
		return serviceBean;
	}

	public void setServiceBean(String serviceBean) {
		this.serviceBean = serviceBean;
	}

	public String getServiceMethod() {
		return serviceMethod;
	}

	/**
	 * The tests show that an empty serviceBean gives a configuration error, and the bean is not
	 * called.
	 */
	public void setServiceMethod(String serviceMethod) {
		this.serviceMethod = serviceMethod;
	}
}
