package net.galnenia.commons.util;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import net.galnenia.nest.annotation.BeanName;
import net.galnenia.nest.annotation.Injectable;

/**
 * Stand-in for the maker's SystemConfig: the objects of a plain bean file. Each top-level object
 * tag makes an instance and sets its properties; the optional name attribute names it.
 */
public class SystemConfig {
	private static SystemConfig instance = new SystemConfig();
	private final List<Object> objects = new ArrayList<>();
	private final List<String> names = new ArrayList<>();

	/**
	 * Reads file in dir; the third argument is not used by this stand-in. A file that cannot be
	 * read leaves an empty configuration and is logged.
	 */
	public static void load(String dir, String file, Object loader) {
		SystemConfig config = new SystemConfig();
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dir, file)).getDocumentElement();
			for (Element element : children(root, "object")) {
				config.objects.add(create(element));
				config.names.add(element.hasAttribute("name") ? element.getAttribute("name") : null);
			}
		} catch (Exception ex) {
			ExceptionUtils.logException(ex);
		}
		instance = config;
	}

	public static SystemConfig getInstance() {
		return instance;
	}

	/**
	 * The unnamed object of that class, else the first one, else null.
	 */
	public synchronized Object get(Class<?> type) {
		Object first = null;
		for (int i = 0; i < objects.size(); i++) {
			if (type.isInstance(objects.get(i))) {
				if (names.get(i) == null) {
					return objects.get(i);
				}
				if (first == null) {
					first = objects.get(i);
				}
			}
		}
		return first;
	}

	/**
	 * The object of that class with that name; for an Injectable class one is created under that
	 * name when there is none.
	 */
	public synchronized Object get(Class<?> type, String name) throws Exception {
		for (int i = 0; i < objects.size(); i++) {
			if (type.isInstance(objects.get(i)) && java.util.Objects.equals(name, names.get(i))) {
				return objects.get(i);
			}
		}
		if (!type.isAnnotationPresent(Injectable.class)) {
			return null;
		}
		Object object = type.getDeclaredConstructor().newInstance();
		for (Field field : type.getDeclaredFields()) {
			if (field.isAnnotationPresent(BeanName.class)) {
				field.setAccessible(true);
				field.set(object, name);
			}
		}
		objects.add(object);
		names.add(name);
		return object;
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && (tag == null || tag.equals(node.getNodeName()))) {
				list.add((Element) node);
			}
		}
		return list;
	}

	private static Object create(Element element) throws Exception {
		Object object = Class.forName(element.getAttribute("class")).getDeclaredConstructor().newInstance();
		for (Element property : children(element, "property")) {
			Method setter = findSetter(object.getClass(), property.getAttribute("name"));
			Object value;
			if (property.hasAttribute("value")) {
				value = convert(setter.getParameterTypes()[0], property.getAttribute("value"));
			} else {
				value = value(children(property, null).get(0));
			}
			setter.invoke(object, value);
		}
		return object;
	}

	private static Object value(Element element) throws Exception {
		switch (element.getNodeName()) {
		case "list":
			List<Object> list = new ArrayList<>();
			for (Element item : children(element, null)) {
				list.add(value(item));
			}
			return list;
		case "object":
			return create(element);
		default:
			return element.getTextContent().trim();
		}
	}

	private static Method findSetter(Class<?> type, String property) {
		String name = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
		for (Method method : type.getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == 1) {
				return method;
			}
		}
		throw new IllegalArgumentException("no property " + property + " in " + type.getName());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(Class<?> type, String value) {
		if (type.isEnum()) {
			return Enum.valueOf((Class<Enum>) type, value);
		}
		return DataConvert.convertValue(type, value);
	}
}
