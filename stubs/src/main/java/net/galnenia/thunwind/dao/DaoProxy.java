package net.galnenia.thunwind.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;

/**
 * Stand-in for the maker's DaoProxy: a runtime subclass of an abstract DAO class (made with
 * byte-buddy), bound to the data source of a name.
 */
public class DaoProxy {
	private static final DaoProxy PROXY = new DaoProxy();
	private final Map<Class<?>, Class<?>> types = new ConcurrentHashMap<>();

	/**
	 * The argument is not used by this stand-in.
	 */
	public static DaoProxy getProxy(Object config) {
		return PROXY;
	}

	public <T extends GeneralDao> T createDao(Class<T> type, String name) throws Exception {
		Class<?> subclass = types.computeIfAbsent(type, t -> new ByteBuddy().subclass(t).make()
				.load(t.getClassLoader(), ClassLoadingStrategy.Default.WRAPPER).getLoaded());
		T dao = type.cast(subclass.getDeclaredConstructor().newInstance());
		dao.setName(name);
		return dao;
	}
}
