/*
 * Reads the first sheet of an .xls or .xlsx upload into a list of objects, using an XML mapping
 * from header text to bean property and Java type. The constructor loads that mapping and the date
 * pattern. init must then open the workbook and load the locale message properties before
 * bindToModelsAndImport runs. Each cell becomes a string in loadCellType, is checked against its
 * configured type, and is set through the bean's write method in loadValue. Messages collect in a
 * shared error buffer, and the configured Spring service method is called with the list only while
 * that buffer stays empty.
 */
package cn.ralsadex.excel.imports;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

/**
 * Excel的导入工具类
 */
public class ExcelImportUtil {
	//日志记录
	private Logger log = Logger.getLogger(getClass());
	

	//标题栏
	private static final int HEADER = 0;
	//开始有效数据
	private static final int START = 1;
	
	/*Excel:POI相关*/
	//POI的Excel表格对象：用于分析Excel
	private Workbook book;
	
	/*Xml解析相关*/
	//字段匹配映射
	private Map<String , Property> associations;
	
	/*自定义错误 内容*/
	private StringBuffer error = new StringBuffer(0);
	
	/*Excel数据分析相关*/
	//标题栏对象：列数与字符串对应联系，就得按Excel模板的一模一样
	private Map<Integer, String> header;	
	
	/*时间格式*/
	private String date_format;
	/**
	 * Shared by parseDate and formateDate, so date cells are written out and read back with the
	 * same pattern; setDate_format replaces this field and date_format together.
	 */
	private SimpleDateFormat format;
	
	/*Xml:配置*/
	//xml的bean对象
	private Import importConfig;
	
	/*International:国际化相关*/
	private Properties props;
	
	/**
	 * 导入工具类，入口方法
	 * @param file Excel文件
	 * @param fileName Excel文件名
	 * @param locale 当前国际化
	 */
	public void init(File file, String fileName, String locale)
	{
        // IO failures are logged and not rethrown, so a failed open leaves book or props unset;
        // the caller only notices when bindToModelsAndImport runs.
        try {
        	FileInputStream in = new FileInputStream(file);
			//如果是xls
			if(fileName.toLowerCase().endsWith("xls"))
			{
				book = new HSSFWorkbook(in);
			}//如果是xlsx
			else if(fileName.toLowerCase().endsWith("xlsx"))
			{
				book = new XSSFWorkbook(in);
			}
			// The workbook constructor has already read the whole stream, so it can be closed
			// here.
			in.close();
			
			//国际化相关
			/**
			 * 读取国际化配置文件
			 */
			String resourceFilePath = new StringBuilder("resource_").append(locale).append(".properties").toString();
			// For locale "zh_CN" the classpath lookup is resource_zh_CN.properties.
			InputStream stream = ExcelImportUtil.class.getClassLoader().getResourceAsStream(resourceFilePath);
			if(stream == null)
			{
				// When no file exists for the locale, the plain resource.properties is used
				// instead.
				resourceFilePath = "resource.properties";
				stream = ExcelImportUtil.class.getClassLoader().getResourceAsStream(resourceFilePath);
			}
			props = new Properties();
			props.load(stream);//读取Properties资源文件
			stream.close();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			log.error(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			log.error(e.getMessage());
		}
        
	}
	
	//xmlPath ：xml配置文件路径
	public ExcelImportUtil(String xmlPath) throws Exception {
		 //读取xml配置文件到Import对象
		importConfig = XmlDomUtil.xmlStrToBean(xmlPath);
		
		//获取已在xml配置好的关联字段
		List<Property> pList = this.importConfig.getMapping().getMapping();
		// Keyed by each Property's column attribute, which must equal the Excel header text; if
		// two entries share a column value, the later one wins.
		associations = new HashMap<String , Property>();
		for (Property p : pList) {
			associations.put(p.getColumn(), p);
		}
		date_format = this.importConfig.getVolidate().getDateFormat();
		// The pattern comes from the volidate element's dateFormat attribute.
		format = new SimpleDateFormat(date_format);
	}

	
	public boolean hasError(){
		// The buffer starts with capacity 0, and every error path appends text plus "<br/>", which
		// grows the capacity; a true result therefore means at least one message was recorded.
		if(error.capacity() > 0){
			return true;
		}
		return false;
	}
	
	public String getError() {
		// Messages are separated by "<br/>" tags, ready for HTML display.
		return error.toString();
	}

	/**
	 * 读取excel标题栏,但我们在使用时规定：一定按模板上传数据；所以我们不验证；按顺序放在map里即可；
	 * <p>
	 * 备注：<br>
	 *     可在这里验证Excel模板是否满足要求
	 * @param sheet
	 */
	private void loadHeader(Sheet sheet)
	{
		//标题栏对象，为了顺应数据对象的属性赋值
		this.header = new HashMap<Integer, String>();
		//获取Excel配置好的标题栏行
		Row row = sheet.getRow(HEADER);
		//总列数
		int columns = row.getLastCellNum();	
				
		//一行一列
		for(int i = 0 ; i < columns ; i++)
		{
			// A missing or blank cell before the last one gives the title error; the header row is
			// stored by zero-based column index.
			Cell cell = row.getCell(i);
			String value = this.loadCellType(cell);
			//不允许有空的标题
			if(value == null)
			{
				// Throwing here stops the bind before any data row is read.
				throw new RuntimeException(getPropertiesValue("import.error.title.null"));
			}
			//将标题栏信息存入Map：以序号为键，标题栏信息为值存入标题栏对象中
			this.header.put(i, value);
		}
		
		log.debug("<<<<<<<<<<<<标题栏加载完毕>>>>>>>>>>>");
	}

	/**
	 * 解析第一个工作簿的数据并绑定到对象，校验通过后执行配置的服务方法
	 * @param clazz 数据对象类型
	 * @throws Exception 
	 */
	public <T> List<T> bindToModelsAndImport(Class clazz) throws Exception
	{
		//返回值
		List<T> result = new ArrayList<T>();
		
		//获取第一个工作簿
		Sheet sheet = this.book.getSheetAt(0);
		// getLastRowNum is zero-based, so a sheet holding only the header returns 0 and the empty
		// list comes back before the header is read.
		int rowNum = sheet.getLastRowNum();
		if(rowNum < START){
			return result;
		}
		//读取模板初始化标题栏
		this.loadHeader(sheet);
		
		
		
		log.debug("<<<<<<<<<<<<开始解析Excel数据并执行验证>>>>>>>>>>>");
		//一行一行遍历sheet，最后一行属于有效数据
		for(int i = START; i <= rowNum; i++)
		{
			//获取第i行
			Row row = sheet.getRow(i);
			//空行跳过
			if(row == null)
			{
				// A missing row adds no instance, so the result can be shorter than the row range.
				continue;
			}
			//获取这一行总列数
			int cellNum = row.getLastCellNum();
			
			//数据值对象实例
			T instance = (T) clazz.newInstance();
			//获取每一列值
			for(int columns = 0; columns < cellNum; columns++) 
			{
				// The header text for this column index picks the Property; the header and the XML
				// mapping must use the same text, and a column with no Property is skipped.
				Cell cell = row.getCell(columns);
				//从header取出关联的字符串
				String headerStr = this.header.get(columns);
				//从配置文件字段关联中取出 Property 组合参数，以待用
				Property p = associations.get(headerStr);
				if(p == null)
				{
					continue;
				}
				
				//得到有效的值
				String value = loadCellType(cell);
				
				//校验
				//1、是否为空的校验
				if(value == null)
				{
					//检查是否为必填项
					if(p.isRequired())
					{
						//错误信息参数
						String[] param = {new StringBuilder().append(i+1).toString(), headerStr};
						//添加错误信息
						String errorStr = getPropertiesValue("import.error.notnull", param);
						// {0} is the one-based Excel row number (loop index 4 reports row 5) and
						// {1} is the header text.
						error.append(errorStr).append("<br/>");
						
						log.debug(errorStr);
					}
				}//非空值
				else
				{
					//即为Property节点的javaType，数据类型
					String javaType = p.getJavaType();
					//验证是不是这个类型的
					//String
					if("java.lang.String".equals(javaType))
					{
						//无特别需求就不验证
						String.valueOf(value);
					}
					//Character
					else if("java.lang.Character".equals(javaType))
					{
						// Only a single character passes this check.
						if(value.toCharArray().length != 1)
						{
							//错误信息参数
							String[] param = {new StringBuilder().append(i+1).toString(), headerStr};
							//添加错误信息
							String errorStr = getPropertiesValue("import.error.notchar", param);
							// continue only moves to the next column; the row's instance is still
							// added to the result, with this property left unset.
							error.append(errorStr).append("<br/>");
							//跳出，不再赋值，避免后续的转换异常
							continue;
						}
					}
					//Byte
					else if("java.lang.Byte".equals(javaType))
					{
						try {
							// The parsed value is only a validity test and is thrown away;
							// loadValue parses again according to the property's own type.
							Byte.parseByte(value);
						} catch (Exception e) {
							//错误信息参数
							String[] param = {new StringBuilder().append(i+1).toString(), headerStr};
							//添加错误信息
							String errorStr = getPropertiesValue("import.error.notbyte", param);
							error.append(errorStr).append("<br/>");
							//跳出，不再赋值，避免后续的转换异常
							continue;
						}
					}
					//Short
					else if("java.lang.Short".equals(javaType))
					{
						try {
							Short.parseShort(value);
						} catch (Exception e) {
							//错误信息参数
							String[] param = {new StringBuilder().append(i+1).toString(), headerStr};
							//添加错误信息
							String errorStr = getPropertiesValue("import.error.notshort", param);
							error.append(errorStr).append("<br/>");
							//跳出，不再赋值，避免后续的转换异常
							continue;
						}
					}
					//Integer
					else if("java.lang.Integer".equals(javaType))
					{
						try {
							// Numeric cells arrive with trailing zeros stripped, so a cell holding
							// 42.0 reads "42" and passes, while 42.5 fails.
							Integer.parseInt(value);
						} catch (Exception e) {
							//错误信息参数
							String[] param = {new StringBuilder().append(i+1).toString(), headerStr};
							//添加错误信息
							String errorStr = getPropertiesValue("import.error.notint", param);
							error.append(errorStr).append("<br/>");
							//跳出，不再赋值，避免后续的转换异常
							continue;
						}
					}
					//Long
					else if("java.lang.Long".equals(javaType))
					{
						try {
							Long.parseLong(value);
						} catch (Exception e) {
							//错误信息参数
							String[] param = {new StringBuilder().append(i+1).toString(), headerStr};
							//添加错误信息
							String errorStr = getPropertiesValue("import.error.notlong", param);
							error.append(errorStr).append("<br/>");
							//跳出，不再赋值，避免后续的转换异常
							continue;
						}
					}
					//Float
					else if("java.lang.Float".equals(javaType))
					{
						try {
							Float.parseFloat(value);
						} catch (Exception e) {
							//错误信息参数
							String[] param = {new StringBuilder().append(i+1).toString(), headerStr};
							//添加错误信息
							String errorStr = getPropertiesValue("import.error.notfloat", param);
							error.append(errorStr).append("<br/>");
							//跳出，不再赋值，避免后续的转换异常
							continue;
						}
					}
					//Double
					else if("java.lang.Double".equals(javaType))
					{
						try {
							Double.parseDouble(value);
						} catch (Exception e) {
							//错误信息参数
							String[] param = {new StringBuilder().append(i+1).toString(), headerStr};
							//添加错误信息
							String errorStr = getPropertiesValue("import.error.notdouble", param);
							error.append(errorStr).append("<br/>");
							//跳出，不再赋值，避免后续的转换异常
							continue;
						}
					}
					//Date
					else if("java.util.Date".equals(javaType))
					{
						try {
							// Date-formatted cells were already rendered with this same pattern,
							// so they parse back; text cells must match it, and the pattern text
							// goes into the message as {2}.
							this.parseDate(value);
						} catch (Exception e) {
							//错误信息参数
							String[] param = {new StringBuilder().append(i+1).toString(), headerStr, this.date_format};
							//添加错误信息
							String errorStr = getPropertiesValue("import.error.notdate", param);
							error.append(errorStr).append("<br/>");
							//跳出，不再赋值，避免后续的转换异常
							continue;
						}
					}
					//未审核的项
					else{
						//错误信息参数
						String[] param = {new StringBuilder().append(i+1).toString(), headerStr};
						//添加错误信息
						String errorStr = getPropertiesValue("import.error.notreview", param);
						// Any javaType outside the eight names above is reported and never
						// assigned; this includes java.lang.Boolean and a missing attribute.
						error.append(errorStr).append("<br/>");
						//跳出，不再赋值，避免后续的转换异常
						continue;
					}
					//到这里就是验证通过，赋值
					this.loadValue(clazz , instance ,p.getPropertyName() , value);
				}
			}
			
			//把实例添加到List<T>
			result.add(instance);
		}
		
		//执行xml中配置的验证方法
		Volidate v = this.importConfig.getVolidate();
		if(v != null)
		{
			String vClass = v.getVolidateClass();
			String vMethod = v.getVolidateMethod();
			// The custom check runs only when both the class and method names are non-empty;
			// otherwise it is skipped without a message.
			if(vClass != null && vMethod != null && !"".equals(vClass) && !"".equals(vMethod))
			{
				//反射执行验证方法，执行结果是返回的是对应的错误信息
				Object o = Class.forName(vClass).newInstance();
				// The class needs a public no-argument constructor and a public method with a
				// single java.util.List parameter that returns a String. It receives every parsed
				// instance, including rows that had cell errors.
				String errorMsg = (String) o.getClass().getMethod(vMethod, List.class).invoke(o, result);
				if(errorMsg != null && !"".equals(errorMsg))
				{
					String errorStr = new StringBuilder(String.valueOf(getPropertiesValue("import.error.notvalidatepass"))).append(errorMsg).toString();
					error.append(errorStr).append("<br/>");
				}
			}
		}
		
		// Errors from cells, formula cells or the custom check block the service call, but the
		// list is still returned so the caller can read getError.
		if(hasError()){
			log.debug(new StringBuilder("<<<<<<<<<<<<数据解析完成，共有对象:")
					.append(result.size()).append("个；")
					.append("有以下错误信息：")
					.append(error.toString())
					.toString());
		}else{
			//读取xml中配置的方法执行
			Service s = this.importConfig.getService();
			if(s != null)
			{
				String sBean = s.getServiceBean();
				String sMethod = s.getServiceMethod();
				if(sBean != null && sMethod != null && !"".equals(sBean) && !"".equals(sMethod))
				{
					// This uses the web application context registered by Spring's ContextLoader,
					// so the service path works only inside such a web deployment.
					WebApplicationContext wac = ContextLoader.getCurrentWebApplicationContext(); 
					Object o = wac.getBean(sBean);
					o.getClass().getMethod(sMethod, List.class).invoke(o, result);
				}else{
					// A service element without both names is recorded as an error after an
					// otherwise clean parse, so hasError becomes true once this returns.
					String errorStr = getPropertiesValue("import.error.configerror");
					error.append(errorStr).append("<br/>");
				}
			}else{
				String errorStr = getPropertiesValue("import.error.notconfig");
				error.append(errorStr).append("<br/>");
			}
		}
		
		return result;
	}
	
	
	/**
	 * Returns null for null, blank, error and formula cells, and callers treat null as empty. A
	 * formula cell in a required column therefore yields both the formula message and the not-null
	 * message.
	 */
	private String loadCellType(Cell cell)
	{
		String value = null;
		if(cell != null)
		{
			switch(cell.getCellType())
			{
			case Cell.CELL_TYPE_NUMERIC :
				//获取日期
				if(HSSFDateUtil.isCellDateFormatted(cell)){
					// Dates are rendered through the shared pattern so that the Date check and
					// loadValue can parse them back.
					value = this.formateDate(cell.getDateCellValue());
				}else{
					// Whole numbers come without ".0" (13800138000), others keep their fraction (3.7).
					value = BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
				}
				break;
			case Cell.CELL_TYPE_STRING : value = cell.getStringCellValue();break;
			// Both indices are zero-based and shifted by one, so a cell at row index 2 and column
			// index 0 is reported as row 3, column 1.
			case Cell.CELL_TYPE_FORMULA : 
					//错误信息参数
					String[] param = {new StringBuilder().append(cell.getRowIndex()+1).toString(), 
							new StringBuilder().append(cell.getColumnIndex()+1).toString()};
					//添加错误信息
					String errorStr = getPropertiesValue("import.error.notfun", param);
					error.append(errorStr).append("<br/>");
					log.debug(errorStr); 
					break;
			case Cell.CELL_TYPE_BLANK :
				//nothing
				break;
			// Booleans become "true" or "false", which loadValue reads back with
			// Boolean.parseBoolean.
			case Cell.CELL_TYPE_BOOLEAN : value = String.valueOf(cell.getBooleanCellValue());break;
			case Cell.CELL_TYPE_ERROR : 
				break;
			//default : nothing
			}
		}
		return value;
	}
	
	/**
	 * 为属性赋值
	 * @param clazz
	 * @param instance
	 * @param pro 属性名
	 * @param value
	 * @throws Exception 
	 */
	private <T> void loadValue(Class clazz,T instance , String pro ,String value) throws SecurityException, NoSuchMethodException, Exception
	{
		/*属性的类型*/
		//从get方法（boolean可用is方法，可继承）中获取属性的类型用于反射实例化 
		PropertyDescriptor descriptor = new PropertyDescriptor(pro, clazz);
		// PropertyDescriptor needs a conventional getter (or "is" method) and setter for pro on
		// clazz. The conversion below follows this declared type, not the XML javaType.
		Class type = descriptor.getPropertyType();

		Method method = descriptor.getWriteMethod();
		//String
		if(type == String.class)
		{
			method.invoke(instance, value);
		}//byte
		else if(type == byte.class || type == Byte.class)
		{
			method.invoke(instance, Byte.parseByte(value));
		}//short
		else if(type == short.class || type == Short.class)
		{
			method.invoke(instance, Short.parseShort(value));
		}//char
		else if(type == char.class || type == Character.class)
		{
			// Only the first character is used; the Character check in the caller already required
			// exactly one.
			method.invoke(instance, value.charAt(0));
		}//int
		else if(type == int.class || type == Integer.class)
		{
			method.invoke(instance, Integer.parseInt(value));
		}//long
		else if(type == long.class || type == Long.class)
		{
			method.invoke(instance, Long.parseLong(value));
		}//float
		else if(type == float.class || type ==Float.class)
		{
			method.invoke(instance, Float.parseFloat(value));
		}//double
		else if(type == double.class || type == Double.class)
		{
			method.invoke(instance, Double.parseDouble(value));
		}//boolean
		else if(type == boolean.class || type == Boolean.class)
		{
			method.invoke(instance, Boolean.parseBoolean(value));
		}//date
		else if(type == java.util.Date.class)
		{
			method.invoke(instance, this.parseDate(value));
		}
	}
	
	private Date parseDate(String value) throws ParseException
	{
		// DateFormat.parse(String) can succeed on a leading match and ignore trailing text.
		return format.parse(value);
	}
	
	private String formateDate(Date date)
	{
		return format.format(date);
	}
	
	/**
	 * 初始化set方法名
	 * @param field 属性
	 * @return
	 */
	public String initSetMethod(String field)
	{
		// "name" becomes "setName"; an empty field makes substring throw.
		return new StringBuilder("set").append(field.substring(0,1).toUpperCase())
				.append(field.substring(1)).toString();
	}
	
	
	/**
	 * 初始化get方法名
	 * @param field 属性
	 * @return
	 */
	public String initGetMethod(String field)
	{
		// "name" becomes "getName", built the same way as initSetMethod.
		return new StringBuilder("get").append(field.substring(0,1).toUpperCase())
				.append(field.substring(1)).toString();
	}
	
	
	public String getDate_format() {
		return date_format;
	}

	public void setDate_format(String date_format) {
		this.date_format = date_format;
		// The pattern and formatter are replaced together, so later checks, parsing and formatting
		// all use the new pattern.
		this.format = new SimpleDateFormat(date_format);
	}
	
	private String getPropertiesValue(String key)
	{
		// Returns null when the key is missing from the loaded properties.
		return props.getProperty(key);
	}
	
	private String getPropertiesValue(String key,String[] param)
	{
		// MessageFormat fills {0}, {1} and so on from param, and treats a single quote as a
		// quoting character, so a literal apostrophe in the properties text must be doubled.
		return MessageFormat.format(props.getProperty(key), param);
	}
	
}
