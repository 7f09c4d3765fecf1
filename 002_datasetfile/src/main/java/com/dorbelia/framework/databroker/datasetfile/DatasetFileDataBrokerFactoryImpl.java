/*
 * Builds a dataset-file data broker from a resource directory. It reads definition.xml into a
 * Definition and gathers diagnostics into one ResourceCompilationInfo, then wraps an
 * XMLResourceManager over the same directory and constructs and initializes the broker. initialize
 * must run first, because it stores the Dorbelia and Application given to every broker. A missing
 * or failing definition yields a broken creation record that carries the diagnostics, not an
 * exception.
 */
package com.dorbelia.framework.databroker.datasetfile;

import com.dorbelia.core.Dorbelia;
import com.dorbelia.core.application.Application;
import com.dorbelia.core.databroker.DataBrokerCreationRecord;
import com.dorbelia.core.databroker.DataBrokerFactory;
import com.dorbelia.core.diagnostics.ResourceCompilationInfo;
import com.dorbelia.core.diagnostics.ResourceDiagnostic;
import com.dorbelia.core.diagnostics.SimpleResourceDiagnostic;
import com.dorbelia.core.resource.ResourceDirectory;
import com.dorbelia.core.resource.ResourceFile;
import com.dorbelia.framework.databroker.BrokenDataBrokerCreationRecordImpl;
import com.dorbelia.framework.databroker.DataBrokerCreationRecordImpl;
import com.dorbelia.framework.databroker.datasetfile.definition.Definition;
import com.dorbelia.framework.diagnostics.ResourceCompilationResult;
import com.dorbelia.framework.xml.workflow.XMLResourceManager;

import java.io.IOException;
import java.io.InputStream;

public class DatasetFileDataBrokerFactoryImpl implements DataBrokerFactory {

  /**
   * Set only by initialize and passed unchanged into each broker created.
   */
  private Dorbelia _dorbelia;
  private Application _application;

  public void initialize(Dorbelia dorbelia, Application app) {
    _dorbelia = dorbelia;
    _application = app;
  }

  /**
   * Missing definition.xml gives a broken record with one error diagnostic rather than an
   * exception. The broker uses the dorbelia and application from initialize, so initialize must be
   * called first.
   */
  public DataBrokerCreationRecord createDataBroker(ResourceDirectory resourceDir,
      ClassLoader commandClassLoader) {
    ResourceCompilationInfo compileInfo = new ResourceCompilationInfo();
    String name = resourceDir.getName();
    //pick up definition
    ResourceFile definitionFile = resourceDir.getFile("definition.xml");
    if (!definitionFile.exists()) {
      compileInfo.add(new SimpleResourceDiagnostic(ResourceDiagnostic.ResourceType.DATABROKER, "definition.xml", null, "There is no definition.xml file", true));
      return new BrokenDataBrokerCreationRecordImpl(name, compileInfo);
    }
    InputStream inStream = definitionFile.getInputStream();
    Definition definition;
    try {
      // addTo records the definition's diagnostics into compileInfo and signals errors with
      // ResourceCompilationInfoHasErrors, so the broken record returned below still carries those
      // diagnostics.
      definition = Definition.makeFrom(inStream).addTo(compileInfo);
    }
    catch (ResourceCompilationResult.ResourceCompilationInfoHasErrors e) {
      return new BrokenDataBrokerCreationRecordImpl(name, compileInfo);
    }
    finally {
      // Closing in finally releases the stream on success and on the error return alike; a failure
      // to close is ignored so it cannot replace the result.
      if (null != inStream) {
        try {
          inStream.close();
        }
        catch (IOException e) {

        }
      }
    }
    XMLResourceManager fileManager = new XMLResourceManager(resourceDir);
    DatasetFileDataBrokerImpl broker = new DatasetFileDataBrokerImpl(definition, _dorbelia, _application, commandClassLoader, fileManager);
    // initialize receives the same compileInfo that already holds the definition's diagnostics,
    // and the returned record is built from that shared object.
    broker.initialize(compileInfo);
    return new DataBrokerCreationRecordImpl(name, broker, resourceDir, compileInfo);

  }

}
