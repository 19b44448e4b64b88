/*
 * Looks up the package UI's user-facing text in one resource bundle, which is loaded when the
 * class initializes. Each string constant is a bundle key. There is one static accessor per key,
 * and callers can also pass any key to getMessage. Accessors without parameters return the stored
 * text unchanged. Accessors with parameters treat the stored text as a MessageFormat pattern and
 * fill its numbered placeholders with the arguments in order. No state exists beyond the shared
 * bundle, so the calls can be made in any order.
 */
package io.toro.coder.ipackage.ui;

import io.toro.coder.xtend.common.annotations.Messages;

import java.text.MessageFormat;
import java.util.ResourceBundle;

@Messages
public class PackageMessages {

	/**
	 * Looked up with the default locale on first use of the class. If the base name cannot be
	 * found, getBundle throws MissingResourceException, and that reaches callers as an
	 * ExceptionInInitializerError.
	 */
	private static final ResourceBundle resourceBundle =
		ResourceBundle.getBundle("io.toro.coder.ipackage.ui.PackageMessages");

	/**
	 * Every key below must be present in the bundle. A missing key is only detected when its
	 * accessor runs, and then getString throws MissingResourceException.
	 */
	public static final String DEPENENCY_DOES_NOT_EXISTS = "depenency_does_not_exists";

	public static final String MARKETPLACE_ID = "marketplace_id";

	public static final String STATE_ON_STARTUP = "state_on_startup";

	public static final String VERSION_DOES_NOT_MATCH = "version_does_not_match";

	public static final String SELECT_INTEGRATE_PACKAGE = "select_integrate_package";

	public static final String CANNOT_FIND_CONF_RESOURCE = "cannot_find_conf_resource";

	public static final String UNLOAD_PACKAGE = "unload_package";

	public static final String ADD_PACKAGE_DEPENDENCY = "add_package_dependency";

	public static final String LOADING_INTEGRATE_PACKAGE_LOGS = "loading_integrate_package_logs";

	public static final String SAVE_PACKAGE_DEPENDENCIES_CONFIG = "save_package_dependencies_config";

	public static final String SPRING_CONTEXT_FILES = "spring_context_files";

	public static final String JMS_DESTINATIONS = "jms_destinations";

	public static final String SHUTDOWN_SERVICES = "shutdown_services";

	public static final String CONTEXT_PATH = "context_path";

	public static final String DOCUMENTATION_PAGE = "documentation_page";

	public static final String CIRCULAR_DEPEDENCY = "circular_depedency";

	public static final String MARKETPLACE_ID_DOES_NOT_MATCH = "marketplace_id_does_not_match";

	public static final String VERSION = "version";

	public static final String DEPENDENCIES = "dependencies";

	public static final String NO_ERROR_LOGS = "no_error_logs";

	public static final String ERROR_LOGS_TITLE = "error_logs_title";

	public static final String PACKAGE_ALREADY_USED_AS_DEPENDENCY = "package_already_used_as_dependency";

	public static final String EDIT_PACKAGE_DEPENDENCY = "edit_package_dependency";

	public static final String STARTUP_SERVICES = "startup_services";

	public static final String INTEGRATE_PACKAGES_TITLE = "integrate_packages_title";

	public static final String VALIDATING_SERVICES = "validating_services";

	public static final String INVALID_MARKETPLACE_ID = "invalid_marketplace_id";

	/**
	 * Returns the raw entry for any key, including keys that have no constant. Placeholders such
	 * as {0} are left as literal text.
	 */
	public static String getMessage(String key){
		return 	resourceBundle.getString(key);
	}

	/**
	 * Builds a new MessageFormat on each call and fills {0} with arg0. For example, a pattern "x
	 * {0} y" with arg0 "core" yields "x core y". MessageFormat treats single quotes as escapes, so
	 * an apostrophe in the pattern must be written as two.
	 */
	public static String depenencyDoesNotExists(Object arg0){
		final String pattern = resourceBundle.getString(DEPENENCY_DOES_NOT_EXISTS);
		final MessageFormat format = new MessageFormat(pattern);
		return format.format(new Object[]{arg0});
	}

	/**
	 * Accessors like this one skip MessageFormat. Any placeholders or doubled quotes in the entry
	 * are therefore returned exactly as stored.
	 */
	public static String marketplaceId(){
		return resourceBundle.getString(MARKETPLACE_ID);
	}

	public static String stateOnStartup(){
		return resourceBundle.getString(STATE_ON_STARTUP);
	}

	public static String versionDoesNotMatch(Object arg0){
		final String pattern = resourceBundle.getString(VERSION_DOES_NOT_MATCH);
		final MessageFormat format = new MessageFormat(pattern);
		return format.format(new Object[]{arg0});
	}

	public static String selectIntegratePackage(){
		return resourceBundle.getString(SELECT_INTEGRATE_PACKAGE);
	}

	/**
	 * Fills {0}, {1} and {2} from arg0, arg1 and arg2. If the pattern references an index with no
	 * argument, such as {3}, MessageFormat leaves that placeholder in the output as literal text.
	 */
	public static String cannotFindConfResource(Object arg0, Object arg1, Object arg2){
		final String pattern = resourceBundle.getString(CANNOT_FIND_CONF_RESOURCE);
		final MessageFormat format = new MessageFormat(pattern);
		return format.format(new Object[]{arg0, arg1, arg2});
	}

	public static String unloadPackage(){
		return resourceBundle.getString(UNLOAD_PACKAGE);
	}

	public static String addPackageDependency(Object arg0){
		final String pattern = resourceBundle.getString(ADD_PACKAGE_DEPENDENCY);
		final MessageFormat format = new MessageFormat(pattern);
		return format.format(new Object[]{arg0});
	}

	/**
	 * Takes two arguments, for placeholders {0} and {1}. Extra arguments the pattern never
	 * references are ignored.
	 */
	public static String loadingIntegratePackageLogs(Object arg0, Object arg1){
		final String pattern = resourceBundle.getString(LOADING_INTEGRATE_PACKAGE_LOGS);
		final MessageFormat format = new MessageFormat(pattern);
		return format.format(new Object[]{arg0, arg1});
	}

	public static String savePackageDependenciesConfig(){
		return resourceBundle.getString(SAVE_PACKAGE_DEPENDENCIES_CONFIG);
	}

	public static String springContextFiles(){
		return resourceBundle.getString(SPRING_CONTEXT_FILES);
	}

	public static String jmsDestinations(){
		return resourceBundle.getString(JMS_DESTINATIONS);
	}

	public static String shutdownServices(){
		return resourceBundle.getString(SHUTDOWN_SERVICES);
	}

	public static String contextPath(){
		return resourceBundle.getString(CONTEXT_PATH);
	}

	public static String documentationPage(){
		return resourceBundle.getString(DOCUMENTATION_PAGE);
	}

	public static String circularDepedency(){
		return resourceBundle.getString(CIRCULAR_DEPEDENCY);
	}

	/**
	 * Formats the entry with one argument, filling placeholder {0} the same way as
	 * depenencyDoesNotExists.
	 */
	public static String marketplaceIdDoesNotMatch(Object arg0){
		final String pattern = resourceBundle.getString(MARKETPLACE_ID_DOES_NOT_MATCH);
		final MessageFormat format = new MessageFormat(pattern);
		return format.format(new Object[]{arg0});
	}

	public static String version(){
		return resourceBundle.getString(VERSION);
	}

	public static String dependencies(){
		return resourceBundle.getString(DEPENDENCIES);
	}

	public static String noErrorLogs(){
		return resourceBundle.getString(NO_ERROR_LOGS);
	}

	public static String errorLogsTitle(){
		return resourceBundle.getString(ERROR_LOGS_TITLE);
	}

	/**
	 * Also uses a single placeholder, {0}. The pattern is re-parsed on every call, because no
	 * MessageFormat instance is cached.
	 */
	public static String packageAlreadyUsedAsDependency(Object arg0){
		final String pattern = resourceBundle.getString(PACKAGE_ALREADY_USED_AS_DEPENDENCY);
		final MessageFormat format = new MessageFormat(pattern);
		return format.format(new Object[]{arg0});
	}

	public static String editPackageDependency(){
		return resourceBundle.getString(EDIT_PACKAGE_DEPENDENCY);
	}

	public static String startupServices(){
		return resourceBundle.getString(STARTUP_SERVICES);
	}

	public static String integratePackagesTitle(){
		return resourceBundle.getString(INTEGRATE_PACKAGES_TITLE);
	}

	public static String validatingServices(){
		return resourceBundle.getString(VALIDATING_SERVICES);
	}

	public static String invalidMarketplaceId(){
		return resourceBundle.getString(INVALID_MARKETPLACE_ID);
	}

}
