/*
 * Starts a root Spring web context on a mock servlet context, imports the given workbook into
 * Person objects using the given mapping XML, and prints the bound objects and error state.
 * startContext is also used by the tests to set up the same context.
 */
package cn.ralsadex.excel.imports.example;

import java.io.File;
import java.util.List;

import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

import cn.ralsadex.excel.imports.ExcelImportUtil;

/**
 * 示例：扮演调用本库的Spring Web应用。
 * spring-test的MockServletContext代替servlet容器，Spring自己的ContextLoader在其上启动根WebApplicationContext，
 * 其中只有一个bean：personService；之后像controller一样调用ExcelImportUtil。
 * <p>
 * 用法：ImportExample 配置xml Excel文件 [locale]
 */
public class ImportExample {
	
	public static void main(String[] args) throws Exception
	{
		// Needs at least the config path and the workbook path; otherwise it exits with status 2.
		if(args.length < 2)
		{
			System.err.println("usage: ImportExample <config.xml> <file.xls|file.xlsx> [locale]");
			System.exit(2);
		}
		MockServletContext servletContext = new MockServletContext();
		ContextLoader loader = startContext(servletContext);
		try {
			File file = new File(args[1]);
			ExcelImportUtil util = new ExcelImportUtil(args[0]);
			util.init(file, file.getName(), args.length > 2 ? args[2] : "zh_CN");
			List<Person> persons = util.bindToModelsAndImport(Person.class);
			for (Person p : persons) {
				System.out.println("bound: " + p);
			}
			System.out.println("hasError: " + util.hasError());
			System.out.println("error: " + util.getError());
		} finally {
			// The finally block closes the context even when the import throws.
			loader.closeWebApplicationContext(servletContext);
		}
	}
	
	/**
	 * 像web.xml里的ContextLoaderListener一样启动根WebApplicationContext
	 */
	public static ContextLoader startContext(MockServletContext servletContext)
	{
		servletContext.addInitParameter(ContextLoader.CONTEXT_CLASS_PARAM, AnnotationConfigWebApplicationContext.class.getName());
		// The config location is a class name. The annotation context registers PersonService
		// under the default bean name personService, which is the name the XML's serviceBean
		// refers to.
		servletContext.addInitParameter(ContextLoader.CONFIG_LOCATION_PARAM, PersonService.class.getName());
		ContextLoader loader = new ContextLoader();
		loader.initWebApplicationContext(servletContext);
		return loader;
	}
}
