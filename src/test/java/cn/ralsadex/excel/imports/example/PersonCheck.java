/*
 * Example check that receives the whole bound list and returns a message, or null when the data
 * passes.
 */
package cn.ralsadex.excel.imports.example;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 示例的自定义验证：xml的volidate节点配置的类与方法
 */
public class PersonCheck {
	
	/**
	 * 同一个文件里姓名不能重复
	 * @param persons 绑定好的数据
	 * @return 错误信息，通过时返回null
	 */
	public String checkUniqueNames(List<Person> persons)
	{
		Set<String> names = new HashSet<String>();
		for (Person p : persons) {
			// Null names are skipped, and add returns false for a repeat, so only the first
			// duplicate found is reported.
			if(p.getName() != null && !names.add(p.getName()))
			{
				return "the name " + p.getName() + " appears more than once.";
			}
		}
		return null;
	}
}
