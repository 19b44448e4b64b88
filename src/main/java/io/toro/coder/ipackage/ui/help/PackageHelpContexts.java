/*
 * Defines the help context ids for the package UI: wizards, the package configuration editor, and
 * package elements shown in the navigator. Each id is a string that starts with the plugin id
 * given in the HelpContextConstants annotation. The class is abstract and its constructor throws,
 * so it only holds constants.
 */
package io.toro.coder.ipackage.ui.help;

import io.toro.coder.help.HelpContextConstants;

/**
 * Holds context-ids for package ui elements.
 */
@HelpContextConstants(pluginId = "io.toro.coder.package.ui")
abstract public class PackageHelpContexts {

  /**
   * Throws even when called from inside the class or through reflection, so no instance can ever
   * exist.
   */
  private PackageHelpContexts() {
    throw new UnsupportedOperationException();
  }

  /**
   * Ids for the new, import, export and deploy wizards and for the package configuration editor.
   */
  final static public String NEW_MARTINI_PACKAGE_WIZARD = "io.toro.coder.package.ui.new_martini_package_wizard";
  final static public String IMPORT_MARTINI_PACKAGE_WIZARD = "io.toro.coder.package.ui.import_martini_package_wizard";
  final static public String EXPORT_MARTINI_PACKAGE_WIZARD = "io.toro.coder.package.ui.export_martini_package_wizard";
  final static public String DEPLOY_MARTINI_PACKAGE_WIZARD = "io.toro.coder.package.ui.deploy_martini_package_wizard";
  final static public String MARTINI_PACKAGE_CONFIGURATION_EDITOR = "io.toro.coder.package.ui.martini_package_configuration_editor";
  
  // Navigator:
  final static public String NAVIGATOR_MARTINI_PACKAGE = "io.toro.coder.package.ui.navigator_martini_package";
  /**
   * PackageNavigatorHelpContextProvider tests for the core package id before the plain package id.
   */
  final static public String NAVIGATOR_CORE_MARTINI_PACKAGE = "io.toro.coder.package.ui.navigator_core_martini_package";
  final static public String NAVIGATOR_MARTINI_PACKAGE_DIRECTORIES = "io.toro.coder.package.ui.navigator_martini_package_directories";
  final static public String NAVIGATOR_MARTINI_PACKAGE_WEB_DIR = "io.toro.coder.package.ui.navigator_martini_package_web_dir";
  final static public String NAVIGATOR_MARTINI_PACKAGE_CONF_DIR = "io.toro.coder.package.ui.navigator_martini_package_conf_dir";
  final static public String NAVIGATOR_MARTINI_PACKAGE_SOLR_DIR = "io.toro.coder.package.ui.navigator_martini_package_solr_dir";
  /**
   * These file-level ids are chosen from the resource's full path, not from the resource itself.
   */
  final static public String NAVIGATOR_MARTINI_PACKAGE_PROPERTIES_FILE = "io.toro.coder.package.ui.navigator_martini_package_properties_file";
  final static public String NAVIGATOR_MARTINI_PACKAGE_SPRING_CONTEXT_FILE = "io.toro.coder.package.ui.navigator_martini_package_spring_context_file";
  final static public String NAVIGATOR_MARTINI_PACKAGE_CACHES_CONF_FILE = "io.toro.coder.package.ui.navigator_martini_package_caches_conf_file";
  final static public String NAVIGATOR_MARTINI_PACKAGE_XML_FILE = "io.toro.coder.package.ui.navigator_martini_package_xml_file";
}
