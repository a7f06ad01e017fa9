/*
 * Example target bean that stores and prints the list it receives.
 */
package cn.ralsadex.excel.imports.example;

import java.util.List;

/**
 * 示例的服务bean：xml的service节点配置的bean（personService）与方法，接收校验通过的数据
 */
public class PersonService {
	
	//最近一次收到的数据
	private List<Person> received;
	
	public void importPersons(List<Person> persons)
	{
		// The reference is kept as given, so tests can compare it with assertSame.
		received = persons;
		for (Person p : persons) {
			System.out.println("personService received: " + p);
		}
	}

	public List<Person> getReceived() {
		return received;
	}
}
