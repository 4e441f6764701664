/*
 * Loads key/value settings once from norravio.properties, in the directory named by the JVM system
 * property norravio.config.dir. It fails fast with FatalException when that property, the file or
 * any required key is missing. The settings are kept as an immutable map inside an
 * AtomicReference: getters read the current map, and setParam publishes a replacement map.
 */
package norravio.client.common;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.Immutable;

import norravio.client.common.exceptions.FatalException;

@Immutable
public final class ConfigManager {
	public static final String APPSERVER = "appserver";
	public static final String WEBSERVER = "webserver";
	public static final String VERSION = "version";
	public static final String HTTP_SCHEME = "http.scheme";
	public static final String IS_ENTERPRISE = "enterprise";

	public static final String OSX_JAVA_UNIXDOMAIN_PATH = "osx.java.unixdomain.path";
	public static final String OSX_COCOA_UNIXDOMAIN_PATH = "osx.cocoa.unixdomain.path";

	/**
	 * The first instance() call runs the constructor; a FatalException thrown there reaches the
	 * caller wrapped in ExceptionInInitializerError.
	 */
	public static final class Holder {
		private static final ConfigManager instance_ = new ConfigManager();
	}

	public static ConfigManager instance() {
		return Holder.instance_;
	}

	/**
	 * Only these four keys must be present; the getters for other keys return null when the key is
	 * absent.
	 */
	private static final ImmutableSet<String> requiredParameters_ = ImmutableSet
			.of(APPSERVER, WEBSERVER, VERSION, HTTP_SCHEME);

	private final AtomicReference<ImmutableMap<String, String>> pairs_;

	private ConfigManager() {
		this.pairs_ = new AtomicReference<ImmutableMap<String, String>>();

		String dir = System.getProperty("norravio.config.dir");
		if (dir == null) {
			throw new FatalException(
					"you should pass the configure directory by JVM command line");
		}

		ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
		Properties props = new Properties();
		try {
			FileInputStream fis = new FileInputStream(new File(dir,
					"norravio.properties"));
			props.load(fis);
		} catch (IOException e) {
			throw new FatalException(
					"the norravio configuration file can not be read", e);
		}
		// Each loaded property is copied into an immutable map.
		for (Object obj : props.keySet()) {
			String name = (String) obj;
			String value = props.getProperty(name);
			builder.put(name, value);
		}
		ImmutableMap<String, String> map = builder.build();
		for (String para : requiredParameters_) {
			if (!map.containsKey(para)) {
				throw new FatalException(para
						+ "is not set in the configuration file");
			}
		}

		this.pairs_.set(map);
	}

	public String getVersion() {
		return this.pairs_.get().get(VERSION);
	}

	public String getAppServer() {
		return this.pairs_.get().get(APPSERVER);
	}

	public String getWebServer() {
		return this.pairs_.get().get(WEBSERVER);
	}

	public String getHttpScheme() {
		return this.pairs_.get().get(HTTP_SCHEME);
	}

	public boolean isEnterprise() {
		// Boolean.valueOf gives true only for "true" in any case, so a missing or other value
		// means false.
		return Boolean.valueOf(this.pairs_.get().get(IS_ENTERPRISE));
	}

	public String getOsxJavaUnixDomainPath() {
		// Throws IllegalStateException on non-OSX platforms.
		Preconditions.checkState(Platform.isOSX(), "It is not OSX system");
		return this.pairs_.get().get(OSX_JAVA_UNIXDOMAIN_PATH);
	}

	public String getOsxCocoaUnixDomainPath() {
		Preconditions.checkState(Platform.isOSX(), "It is not OSX system");
		return this.pairs_.get().get(OSX_COCOA_UNIXDOMAIN_PATH);
	}

	/**
	 * Builds a new map from the current one plus this pair, then swaps the reference, so readers
	 * see either the old map or the new one as a whole; ImmutableMap rejects null names or values.
	 */
	public void setParam(String paraName, String value) {
		ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
		builder.putAll(this.pairs_.get());
		builder.put(paraName, value);
		this.pairs_.set(builder.build());
	}
}
