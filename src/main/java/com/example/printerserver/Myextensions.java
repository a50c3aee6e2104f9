/*
 * Extends the default JasperReports extensions registry so that a functions registry is always
 * available. Resource lookup also reads jasperreports_extension_1.properties from the class path.
 * loadRegistries then appends a functions registry built from properties set in code, so it exists
 * even without that file. PrinterController selects this class through the JasperReports context
 * property before compiling a report.
 */
package com.example.printerserver;

import java.util.List;

import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.util.ClassLoaderResource;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.extensions.DefaultExtensionsRegistry;
import net.sf.jasperreports.extensions.ExtensionsRegistry;

public class Myextensions extends DefaultExtensionsRegistry {
    /**
     * Appends the class path matches for the second file name to those for the standard name;
     * either name may match no resource.
     */
    protected List<ClassLoaderResource> loadExtensionPropertyResources() {
        List<ClassLoaderResource> properties = JRLoader.getClassLoaderResources("jasperreports_extension.properties");
        // FunctionRegistry için jasperreports_extension_1.properties dosyasındaki
        // net.sf.jasperreports.extension.registry.factory.functions=net.sf.jasperreports.functions.FunctionsRegistryFactory
        // özelliği de class path üzerinden okunacak kaynaklara ekleniyor
        properties.addAll(JRLoader.getClassLoaderResources("jasperreports_extension_1.properties"));
        return properties;
    }

    @Override
    protected List<ExtensionsRegistry> loadRegistries() {
        List<ExtensionsRegistry> registries = super.loadRegistries();
        // aynı özellikleri class path e bağlı kalmadan manuel olarak bir JRPropertiesMap e ekliyoruz
        JRPropertiesMap propertiesMap = new JRPropertiesMap();
        propertiesMap.setProperty("net.sf.jasperreports.extension.registry.factory.functions", "net.sf.jasperreports.functions.FunctionsRegistryFactory");
        propertiesMap.setProperty("net.sf.jasperreports.extension.functions.math", "net.sf.jasperreports.functions.standard.LogicalFunctions");
        // Manuel olarak oluşturduğumuz özellikleri kullanarak FunctionRegistry oluşturuyoruz
        ExtensionsRegistry registry = instantiateRegistry(propertiesMap, "functions", "net.sf.jasperreports.functions.FunctionsRegistryFactory");
        // Added after the registries loaded by the parent, so it adds to them and replaces none.
        registries.add(registry);
        return registries;
    }

}
