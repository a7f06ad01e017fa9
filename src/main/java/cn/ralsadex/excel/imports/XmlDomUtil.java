/*
 * Builds an Import object from an XML file by reading attributes from the root's mapping, volidate
 * and service child elements, creating one Property per child of mapping. A missing attribute is
 * stored as null.
 */
package cn.ralsadex.excel.imports;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * java操作xml帮助类
 */
public class XmlDomUtil 
{
	/**
	 * Xml文件读取转到bean
	 * @param xmlPath xml文件路径
	 * @return
	 * @throws Exception
	 */
	public static Import xmlStrToBean(String xmlPath) throws Exception
	{
		Import i = new Import();
		
		SAXReader reader = new SAXReader();
		//不解析外部实体
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		
		Document doc = reader.read(new File(xmlPath));
		
		Element root = doc.getRootElement();
		
		// All three elements are used without a null check, so each must be present under the
		// root.
		Element mappingEl = root.element("mapping");
		Element volidateEl = root.element("volidate");
		Element serviceEl = root.element("service");

		// elements() returns every child element whatever its tag name, and each one becomes a
		// Property.
		List<Element> propertyElList = mappingEl.elements();
		List<Property> pList = new ArrayList<Property>();
		for (Element propertyEl : propertyElList) {
			Property p = new Property();
			p.setColumn(propertyEl.attributeValue("column"));
			p.setPropertyName(propertyEl.attributeValue("propertyName"));
			// parseBoolean is true only for "true" in any letter case, so a missing required
			// attribute makes the column optional.
			p.setRequired(Boolean.parseBoolean(propertyEl.attributeValue("required")));
			p.setJavaType(propertyEl.attributeValue("javaType"));
			pList.add(p);
		}
		
		Mapping m = new Mapping();
		m.setBean(mappingEl.attributeValue("bean"));
		m.setMapping(pList);
		i.setMapping(m);
		
		Volidate v = new Volidate();
		v.setDateFormat(volidateEl.attributeValue("dateFormat"));
		v.setVolidateClass(volidateEl.attributeValue("volidateClass"));
		v.setVolidateMethod(volidateEl.attributeValue("volidateMethod"));
		i.setVolidate(v);
		
		Service s = new Service();
		s.setServiceBean(serviceEl.attributeValue("serviceBean"));
		s.setServiceMethod(serviceEl.attributeValue("serviceMethod"));
		i.setService(s);
		
		return i;
	}
}
