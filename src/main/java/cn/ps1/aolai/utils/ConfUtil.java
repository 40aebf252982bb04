/*
 * Loads three property files from the classpath once, during class initialisation, reading them
 * with Const.CHARSET, and serves lookups from them. A missing file gives an empty Properties, and
 * a read error is printed while whatever was read stays. getConf returns null for an absent key,
 * while getParam and getValid return an empty string.
 */
package cn.ps1.aolai.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

/**
 * 配置文件: config.properties, params.properties, valid.properties (类路径下, UTF-8)
 */
public class ConfUtil {
	private static final Properties CONF = load("config.properties");
	private static final Properties PARAM = load("params.properties");
	private static final Properties VALID = load("valid.properties");

	private static Properties load(String name) {
		Properties prop = new Properties();
		InputStream in = ConfUtil.class.getClassLoader().getResourceAsStream(name);
		if (in == null) return prop;
		try (Reader reader = new InputStreamReader(in, Const.CHARSET)) {
			prop.load(reader);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return prop;
	}

	public static String getConf(String key) {
		return CONF.getProperty(key);
	}

	public static String getParam(String key) {
		return PARAM.getProperty(key, "");
	}

	public static String getValid(String key) {
		return VALID.getProperty(key, "");
	}
}
