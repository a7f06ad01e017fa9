/*
 * Runs ExcelImportUtil end to end. Each test writes an XML mapping and a workbook into a temporary
 * folder, builds the util through open, binds the rows into a bean class, and then checks the
 * bound objects, the collected error text and what the personService bean received. A new root web
 * context is started before every test and closed after it, so the bean's received list starts
 * null each time. Workbooks are written with POI in .xls or .xlsx form, and each cell type is
 * chosen from the Java type of the value passed to sheet.
 */
package cn.ralsadex.excel.imports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.ContextLoader;

import cn.ralsadex.excel.imports.example.ImportExample;
import cn.ralsadex.excel.imports.example.Person;
import cn.ralsadex.excel.imports.example.PersonService;

/**
 * 通过ExcelImportUtil导入POI生成的工作簿，Spring上下文与示例的启动方式相同
 */
public class ExcelImportUtilTest {
	
	/**
	 * Shared mapping: five properties in HEADER order with only Name required, a yyyy-MM-dd date
	 * format, the PersonCheck.checkUniqueNames check, and personService.importPersons as the
	 * target.
	 */
	private static final String EXAMPLE_XML = "src/test/resources/import-person.xml";
	
	/**
	 * The order matters because xmlIsReadIntoImport compares these names index by index against
	 * the parsed mapping list.
	 */
	private static final String[] HEADER = {"Name", "Age", "Salary", "Birthday", "Level"};
	
	/**
	 * Holds the generated XML and workbook files; JUnit deletes the folder after each test, so
	 * file names can repeat across tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	/**
	 * The same instance must be passed to both startContext and closeWebApplicationContext so that
	 * the loader closes the context it registered there.
	 */
	private MockServletContext servletContext = new MockServletContext();
	
	private ContextLoader loader;
	
	@Before
	public void startSpring() {
		// A fresh context per test gives a new PersonService whose received is null; the
		// assertNull checks depend on this.
		loader = ImportExample.startContext(servletContext);
	}
	
	@After
	public void stopSpring() {
		// Shuts the context down after every test, including failing ones, so no bean state
		// carries into the next test.
		loader.closeWebApplicationContext(servletContext);
	}
	
	@Test
	public void xmlIsReadIntoImport() throws Exception {
		Import config = XmlDomUtil.xmlStrToBean(EXAMPLE_XML);
		List<Property> properties = config.getMapping().getMapping();
		assertEquals(HEADER.length, properties.size());
		for (int i = 0; i < HEADER.length; i++) {
			assertEquals(HEADER[i], properties.get(i).getColumn());
			// Only the first column, Name, is marked required in the example XML.
			assertEquals(i == 0, properties.get(i).isRequired());
		}
		assertEquals("age", properties.get(1).getPropertyName());
		assertEquals("java.lang.Integer", properties.get(1).getJavaType());
		assertEquals("yyyy-MM-dd", config.getVolidate().getDateFormat());
		assertEquals("cn.ralsadex.excel.imports.example.PersonCheck", config.getVolidate().getVolidateClass());
		assertEquals("checkUniqueNames", config.getVolidate().getVolidateMethod());
		assertEquals("personService", config.getService().getServiceBean());
		assertEquals("importPersons", config.getService().getServiceMethod());
	}
	
	@Test
	public void cleanXlsAndXlsxAreBoundAndHandedToTheServiceBean() throws Exception {
		// The same rows are written once as HSSF and once as XSSF, so both formats must bind the
		// same way.
		for (String name : new String[] {"people.xls", "people.xlsx"}) {
			// 未配置的Note列、标题之外的单元格与空行都跳过
			ExcelImportUtil util = open(EXAMPLE_XML, sheet(name, new String[] {"Name", "Age", "Salary", "Birthday", "Level", "Note"},
					new Object[] {"Zhang San", 30, 1234.56, date(1990, 1, 2), 3, "first"},
					null,
					new Object[] {"Li Si", "41", "88", "1985-12-31", null, null, "stray"}));
			// Sheet rows: 0 is the header, 1 holds numeric and date cells, 2 is absent, and 3
			// holds text cells that are parsed into numbers and a date. The unmapped Note column
			// and the value past the last header column are ignored.
			List<Person> persons = util.bindToModelsAndImport(Person.class);
			
			// The error text is passed as the assertion message, so a failure shows what the util
			// collected.
			assertFalse(util.getError(), util.hasError());
			// Two objects, not three, because the missing sheet row produces no object.
			assertEquals(2, persons.size());
			Person first = persons.get(0);
			assertEquals("Zhang San", first.getName());
			assertEquals(Integer.valueOf(30), first.getAge());
			assertEquals(Double.valueOf(1234.56), first.getSalary());
			assertEquals(date(1990, 1, 2), first.getBirthday());
			// The numeric cell 3 is stored as the double 3.0 and comes back as Short 3.
			assertEquals(Short.valueOf((short) 3), first.getLevel());
			assertEquals(Integer.valueOf(41), persons.get(1).getAge());
			assertEquals(date(1985, 12, 31), persons.get(1).getBirthday());
			// assertSame shows the bean received the very list that bindToModelsAndImport
			// returned.
			assertSame(persons, service().getReceived());
		}
	}
	
	@Test
	public void cellErrorsAreReportedWithRowNumbersAndTheBeanIsNotCalled() throws Exception {
		String xml = config("<property column=\"Name\" propertyName=\"name\" javaType=\"java.lang.String\" required=\"true\"/>"
				+ "<property column=\"Age\" propertyName=\"age\" javaType=\"java.lang.Integer\"/>"
				+ "<property column=\"Birthday\" propertyName=\"birthday\" javaType=\"java.util.Date\"/>"
				+ "<property column=\"Score\" propertyName=\"score\" javaType=\"java.math.BigDecimal\"/>", "personService");
		// Each data row breaks one rule. Messages use 1-based sheet rows (data row index 1 is Row
		// 2), and the formula in column index 1 of sheet row 4 is reported as Row 5, column 2.
		ExcelImportUtil util = open(xml, sheet("errors.xlsx", new String[] {"Name", "Age", "Birthday", "Score"},
				new Object[] {null, 30},
				new Object[] {"A", "thirty"},
				new Object[] {"B", 30, "1990/01/02"},
				new Object[] {"C", "=1+2"},
				new Object[] {"D", null, null, "9.5"}));
		// Cell errors do not stop binding: one object per data row is still returned, but the
		// service bean is skipped.
		List<Person> persons = util.bindToModelsAndImport(Person.class);
		
		assertTrue(util.hasError());
		assertEquals("Row 2: Name is required.<br/>"
				+ "Row 3: Age must be a whole number.<br/>"
				+ "Row 4: Birthday must be a date in the form yyyy-MM-dd.<br/>"
				+ "Row 5, column 2: formulas are not allowed, enter the value itself.<br/>"
				+ "Row 6: the type of Score is not supported.<br/>", util.getError());
		assertEquals(5, persons.size());
		assertNull(service().getReceived());
	}
	
	@Test
	public void customCheckMessageStopsTheImport() throws Exception {
		// Two rows with the same name and nothing else filled in. PersonCheck's message is
		// prefixed with the check text and ended with <br/>.
		ExcelImportUtil util = open(EXAMPLE_XML, sheet("twice.xlsx", HEADER,
				new Object[] {"Zhang San"}, new Object[] {"Zhang San"}));
		util.bindToModelsAndImport(Person.class);
		
		assertEquals("The data did not pass the check: the name Zhang San appears more than once.<br/>", util.getError());
		assertNull(service().getReceived());
	}
	
	/**
	 * 没有resource_zh_CN.properties，所以这里的信息与上面的一样都来自resource.properties
	 */
	@Test
	public void emptyServiceBeanGivesConfigError() throws Exception {
		String xml = config("<property column=\"Name\" propertyName=\"name\" javaType=\"java.lang.String\"/>", "");
		ExcelImportUtil util = open(xml, sheet("people.xls", new String[] {"Name"}, new Object[] {"Zhang San"}));
		
		// Binding still succeeds and returns one object; only the missing bean name is reported.
		assertEquals(1, util.bindToModelsAndImport(Person.class).size());
		assertEquals("The service element needs both serviceBean and serviceMethod.<br/>", util.getError());
		assertNull(service().getReceived());
	}
	
	@Test
	public void headerOnlySheetGivesEmptyList() throws Exception {
		// A sheet holding only the header gives an empty list, no error and no call to the bean.
		ExcelImportUtil util = open(EXAMPLE_XML, sheet("header.xlsx", HEADER));
		
		assertTrue(util.bindToModelsAndImport(Person.class).isEmpty());
		assertFalse(util.hasError());
		assertNull(service().getReceived());
	}
	
	@Test
	public void valuesAreBoundByType() throws Exception {
		// Active is declared as java.lang.String but bound to the boolean active property; the
		// text "true" sets it.
		String xml = config("<property column=\"Age\" propertyName=\"age\" javaType=\"java.lang.Integer\"/>"
				+ "<property column=\"Salary\" propertyName=\"salary\" javaType=\"java.lang.Double\"/>"
				+ "<property column=\"Level\" propertyName=\"level\" javaType=\"java.lang.Short\"/>"
				+ "<property column=\"Grade\" propertyName=\"grade\" javaType=\"java.lang.Byte\"/>"
				+ "<property column=\"Sex\" propertyName=\"sex\" javaType=\"java.lang.Character\"/>"
				+ "<property column=\"Active\" propertyName=\"active\" javaType=\"java.lang.String\"/>", "personService");
		// Row 2's 3.7 fails the whole-number rule for Age, which is reported as Row 3. Row 3's
		// "MF" fails the single-character rule for Sex, reported as Row 4.
		ExcelImportUtil util = open(xml, sheet("values.xlsx", new String[] {"Age", "Salary", "Level", "Grade", "Sex", "Active"},
				new Object[] {30, 1234.56, 3, 7, "M", "true"},
				new Object[] {3.7},
				new Object[] {null, null, null, null, "MF"}));
		List<Values> values = util.bindToModelsAndImport(Values.class);
		
		Values first = values.get(0);
		assertEquals(Integer.valueOf(30), first.getAge());
		assertEquals(Double.valueOf(1234.56), first.getSalary());
		assertEquals(Short.valueOf((short) 3), first.getLevel());
		assertEquals(Byte.valueOf((byte) 7), first.getGrade());
		assertEquals(Character.valueOf('M'), first.getSex());
		assertTrue(first.isActive());
		assertEquals("Row 3: Age must be a whole number.<br/>Row 4: Sex must be a single character.<br/>", util.getError());
	}
	
	@Test
	public void setDateFormatParsesWithTheNewPattern() throws Exception {
		ExcelImportUtil util = open(EXAMPLE_XML, sheet("dates.xlsx", HEADER,
				new Object[] {"Zhang San", null, null, "02/01/1990"}));
		// Called after init and before binding. It replaces the XML's yyyy-MM-dd, so "02/01/1990"
		// reads as 2 January 1990.
		util.setDate_format("dd/MM/yyyy");
		List<Person> persons = util.bindToModelsAndImport(Person.class);
		
		assertFalse(util.getError(), util.hasError());
		assertEquals(date(1990, 1, 2), persons.get(0).getBirthday());
	}
	
	/**
	 * Looks up the bean in the root context started by startSpring, the same instance the util
	 * hands its list to.
	 */
	private PersonService service() {
		return ContextLoader.getCurrentWebApplicationContext().getBean(PersonService.class);
	}
	
	/**
	 * The config path goes to the constructor. init gets the workbook file, its name and the zh_CN
	 * locale, so the file name carries the .xls or .xlsx ending.
	 */
	private ExcelImportUtil open(String xml, File file) throws Exception {
		ExcelImportUtil util = new ExcelImportUtil(xml);
		util.init(file, file.getName(), "zh_CN");
		return util;
	}
	
	/**
	 * 写一个配置文件：mapping的内容与serviceBean由测试给出，不配置自定义验证
	 */
	private String config(String properties, String serviceBean) throws Exception {
		File xml = tmp.newFile();
		// Only mapping and serviceBean vary. The volidate element sets the date format without a
		// check class, and the service method is always importPersons.
		String text = "<import><mapping>" + properties + "</mapping>"
				+ "<volidate dateFormat=\"yyyy-MM-dd\"/>"
				+ "<service serviceBean=\"" + serviceBean + "\" serviceMethod=\"importPersons\"/></import>";
		Files.write(xml.toPath(), text.getBytes("UTF-8"));
		return xml.getPath();
	}
	
	/**
	 * 用POI写一个工作簿：String为文本，以"="开头为公式，Number为数字，Date为日期格式的数字，null不建单元格或行
	 */
	private File sheet(String name, String[] header, Object[]... rows) throws Exception {
		// The format follows the file name: a name ending in xlsx gets XSSF, any other name gets
		// HSSF.
		Workbook book = name.endsWith("xlsx") ? new XSSFWorkbook() : new HSSFWorkbook();
		// One date-formatted style is shared by every Date cell, so POI stores those values as
		// dates and not as plain numbers.
		CellStyle dateStyle = book.createCellStyle();
		dateStyle.setDataFormat(book.createDataFormat().getFormat("yyyy-mm-dd"));
		Sheet sheet = book.createSheet();
		// r runs from 0 to rows.length inclusive: r 0 writes the header and r k writes rows[k-1],
		// so a null entry leaves a gap. For example, rows {a, null, b} fill sheet rows 1 and 3.
		for (int r = 0; r <= rows.length; r++) {
			Object[] values = r == 0 ? header : rows[r - 1];
			if (values == null) {
				continue;
			}
			Row row = sheet.createRow(r);
			for (int c = 0; c < values.length; c++) {
				Object value = values[c];
				if (value == null) {
					continue;
				}
				Cell cell = row.createCell(c);
				if (value instanceof Number) {
					// Every Number becomes a double cell, so 30 is stored as 30.0.
					cell.setCellValue(((Number) value).doubleValue());
				} else if (value instanceof Date) {
					cell.setCellValue((Date) value);
					cell.setCellStyle(dateStyle);
				} else if (((String) value).startsWith("=")) {
					// The leading "=" is stripped because POI takes the formula text without it.
					cell.setCellFormula(((String) value).substring(1));
				} else {
					cell.setCellValue((String) value);
				}
			}
		}
		File file = new File(tmp.getRoot(), name);
		try (OutputStream out = new FileOutputStream(file)) {
			book.write(out);
		}
		return file;
	}
	
	/**
	 * Calendar months are 0-based, so 1 becomes January; the time is midnight in the local time
	 * zone.
	 */
	private static Date date(int year, int month, int day) {
		return new GregorianCalendar(year, month - 1, day).getTime();
	}
	
	/**
	 * 绑定Byte、Character、boolean等类型用的数据对象，age、salary、level的get/set方法继承自Person
	 */
	public static class Values extends Person {
		private Byte grade;
		private Character sex;
		/**
		 * A primitive, so it stays false when no cell sets it.
		 */
		private boolean active;
		
		public boolean isActive() { return active; }
		public void setActive(boolean active) { this.active = active; }
		public Byte getGrade() { return grade; }
		public void setGrade(Byte grade) { this.grade = grade; }
		public Character getSex() { return sex; }
		public void setSex(Character sex) { this.sex = sex; }
	}
}
