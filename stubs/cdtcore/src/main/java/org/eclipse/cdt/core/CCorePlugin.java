/*
 * Stand-in for CDT core's plug-in singleton. The served CDT core library ships this class without
 * its instance, resource strings and build environment, which its ELF parser calls; this
 * fragment's jar comes first on the library's bundle class path, so this class is loaded instead.
 */
package org.eclipse.cdt.core;

import java.io.File;
import java.util.Map;

import org.eclipse.cdt.core.envvar.IContributedEnvironment;
import org.eclipse.cdt.core.envvar.IEnvironmentVariable;
import org.eclipse.cdt.core.envvar.IEnvironmentVariableManager;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.core.resources.IBuildConfiguration;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The CDT core plug-in: its log, its message keys and the build environment, which is the
 * process environment for every configuration.
 */
public class CCorePlugin {

	public static final String PLUGIN_ID = "org.eclipse.cdt.core"; //$NON-NLS-1$

	private static final CCorePlugin INSTANCE = new CCorePlugin();

	/** @return the plug-in */
	public static CCorePlugin getDefault() {
		return INSTANCE;
	}

	/** @return the build environment: the process environment, whatever the configuration */
	public IEnvironmentVariableManager getBuildEnvironmentManager() {
		return new IEnvironmentVariableManager() {
			@Override
			public IEnvironmentVariable getVariable(String name, ICConfigurationDescription cfg, boolean resolve) {
				return variable(name, System.getenv(name));
			}

			@Override
			public IEnvironmentVariable[] getVariables(ICConfigurationDescription cfg, boolean resolve) {
				return System.getenv().entrySet().stream().map(e -> variable(e.getKey(), e.getValue()))
						.toArray(IEnvironmentVariable[]::new);
			}

			@Override
			public IEnvironmentVariable[] getVariables(IBuildConfiguration config, boolean resolve) {
				return getVariables((ICConfigurationDescription) null, resolve);
			}

			@Override
			public IEnvironmentVariable getVariable(String name, IBuildConfiguration config, boolean resolve) {
				return getVariable(name, (ICConfigurationDescription) null, resolve);
			}

			@Override
			public void setEnvironment(Map<String, String> env, IBuildConfiguration config, boolean append) {
				throw new UnsupportedOperationException();
			}

			@Override
			public String getDefaultDelimiter() {
				return File.pathSeparator;
			}

			@Override
			public IContributedEnvironment getContributedEnvironment() {
				return null;
			}
		};
	}

	private static IEnvironmentVariable variable(String name, String value) {
		return value == null ? null : new IEnvironmentVariable() {
			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getValue() {
				return value;
			}

			@Override
			public int getOperation() {
				return ENVVAR_REPLACE;
			}

			@Override
			public String getDelimiter() {
				return File.pathSeparator;
			}
		};
	}

	/** @return the key itself: no message bundle is shipped */
	public static String getResourceString(String key) {
		return key;
	}

	public static IStatus createStatus(String message) {
		return createStatus(message, null);
	}

	public static IStatus createStatus(String message, Throwable e) {
		return new Status(IStatus.ERROR, PLUGIN_ID, message, e);
	}

	public static void log(String message) {
		log(IStatus.ERROR, message);
	}

	public static void log(int severity, String message) {
		log(new Status(severity, PLUGIN_ID, message));
	}

	public static void log(String message, Throwable e) {
		log(createStatus(message, e));
	}

	public static void log(Throwable e) {
		log(e.getMessage(), e);
	}

	public static void log(IStatus status) {
		ILog.of(CCorePlugin.class).log(status);
	}
}
