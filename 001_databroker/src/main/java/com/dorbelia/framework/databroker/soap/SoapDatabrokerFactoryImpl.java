/*
 * Builds a SOAP data broker from a directory's definition.xml and wraps it in a creation record.
 * Each expected failure becomes a broken record that carries a diagnostic, instead of being
 * thrown. References stored by initialize are passed to every broker built afterwards. During a
 * build the thread's context class loader is switched to this class's loader and restored on every
 * exit path.
 */
package com.dorbelia.framework.databroker.soap;

import com.dorbelia.core.Dorbelia;
import com.dorbelia.core.application.Application;
import com.dorbelia.core.databroker.DataBrokerCreationRecord;
import com.dorbelia.core.databroker.DataBrokerException;
import com.dorbelia.core.databroker.DataBrokerFactory;
import com.dorbelia.core.diagnostics.ResourceCompilationInfo;
import com.dorbelia.core.diagnostics.ResourceDiagnostic;
import com.dorbelia.core.diagnostics.SimpleResourceDiagnostic;
import com.dorbelia.core.resource.ResourceDirectory;
import com.dorbelia.core.resource.ResourceFile;
import com.dorbelia.framework.databroker.BrokenDataBrokerCreationRecordImpl;
import com.dorbelia.framework.databroker.DataBrokerCreationRecordImpl;
import com.dorbelia.framework.databroker.exception.SOAPDatabrokerConfigurationException;
import com.dorbelia.framework.databroker.soap.definition.SoapDatabrokerDefinition;
import com.dorbelia.framework.databroker.sql.InvalidBrokerDefinitionException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactoryConfigurationError;

public class SoapDatabrokerFactoryImpl implements DataBrokerFactory {

    private Application _application;
    private Dorbelia _dorbelia;

    @Override
    public DataBrokerCreationRecord createDataBroker(ResourceDirectory resourceDir, ClassLoader commandClassLoader) {

        // The caller's loader is saved here so the finally block can put it back, including after
        // the early returns in the catch blocks.
        ClassLoader prior = Thread.currentThread().getContextClassLoader();
        SoapDatabrokerImpl broker = null;
        DataBrokerCreationRecordImpl dataBrokerCreationRecordImpl;
        try {
            // Lookups that consult the context loader, as JAXP factory discovery does, then
            // resolve against the classes visible to this module.
            Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());

            // The file name is fixed. A directory without this file yields a broken record with a
            // plain message.
            ResourceFile defFile = resourceDir.getFile("definition.xml");
            if (defFile.exists()) {
                try {
                    SoapDatabrokerDefinition brokerDef = SoapDatabrokerDefinition.makeFrom(resourceDir.getName(), defFile);
                    // _dorbelia and _application stay null until initialize has been called.
                    broker = new SoapDatabrokerImpl(resourceDir, brokerDef, _dorbelia, _application, commandClassLoader);
                    // The broker's compilation info goes into the record, so its diagnostics
                    // travel with a working broker.
                    dataBrokerCreationRecordImpl = new DataBrokerCreationRecordImpl(resourceDir.getName(), broker, resourceDir, broker.getCompilationInfo());
                } catch (UnsupportedOperationException ex) {
                    // This branch and the transformer, parser and DataBrokerException branches
                    // each build one diagnostic from the exception's simple class name and
                    // localized message.
                    ResourceCompilationInfo errorInfo = new ResourceCompilationInfo();
                    errorInfo.add(new SimpleResourceDiagnostic(ResourceDiagnostic.ResourceType.DATABROKER, resourceDir.getName(), ex.getClass().getSimpleName(), ex.getLocalizedMessage(), true));
                    return new BrokenDataBrokerCreationRecordImpl(resourceDir.getName(), errorInfo);
                } catch (InvalidBrokerDefinitionException ex) {
                    // An invalid definition already carries its own compilation info, which is
                    // passed on as is.
                    return new BrokenDataBrokerCreationRecordImpl(resourceDir.getName(), ex.getResourceCompilationInfo());
                } catch (TransformerFactoryConfigurationError ex) {
                    ResourceCompilationInfo errorInfo = new ResourceCompilationInfo();
                    errorInfo.add(new SimpleResourceDiagnostic(ResourceDiagnostic.ResourceType.DATABROKER, resourceDir.getName(), ex.getClass().getSimpleName(), ex.getLocalizedMessage(), true));
                    return new BrokenDataBrokerCreationRecordImpl(resourceDir.getName(), errorInfo);
                } catch (ParserConfigurationException ex) {
                    ResourceCompilationInfo errorInfo = new ResourceCompilationInfo();
                    errorInfo.add(new SimpleResourceDiagnostic(ResourceDiagnostic.ResourceType.DATABROKER, resourceDir.getName(), ex.getClass().getSimpleName(), ex.getLocalizedMessage(), true));
                    return new BrokenDataBrokerCreationRecordImpl(resourceDir.getName(), errorInfo);
                } catch (DataBrokerException ex) {
                    ResourceCompilationInfo errorInfo = new ResourceCompilationInfo();
                    errorInfo.add(new SimpleResourceDiagnostic(ResourceDiagnostic.ResourceType.DATABROKER, resourceDir.getName(), ex.getClass().getSimpleName(), ex.getLocalizedMessage(), true));
                    return new BrokenDataBrokerCreationRecordImpl(resourceDir.getName(), errorInfo);
                } catch (SOAPDatabrokerConfigurationException ex) {
                    ResourceCompilationInfo errorInfo = new ResourceCompilationInfo();
                    // This diagnostic names the databrokers-relative file and directory. Its
                    // message also includes any lines collected by the exception's logging
                    // visitable.
                    errorInfo.add(new SimpleResourceDiagnostic(ResourceDiagnostic.ResourceType.DATABROKER, ex.getOffendingFileName(), ex.getOffendingFileDir(), ex.getMessage(), true));
                    return new BrokenDataBrokerCreationRecordImpl(resourceDir.getName(), errorInfo);
                }

            } else {
                return new BrokenDataBrokerCreationRecordImpl(resourceDir.getName(),
                        "There is no definition.xml file");
            }
        } finally {
            // Restoring here also covers a runtime exception that none of the catches above
            // handle.
            Thread.currentThread().setContextClassLoader(prior);
        }
        // Reached only after a successful build, since every failure path returns or throws
        // earlier.
        return dataBrokerCreationRecordImpl;
    }

    @Override
    public void initialize(Dorbelia dorbelia, Application app) {
        // Only stores the references. Brokers already created keep the values they were given.
        _application = app;
        _dorbelia = dorbelia;
    }

}
