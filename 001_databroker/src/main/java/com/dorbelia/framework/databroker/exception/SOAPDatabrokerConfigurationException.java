package com.dorbelia.framework.databroker.exception;

import com.dorbelia.core.resource.ResourceDirectory;
import com.dorbelia.core.resource.ResourceFile;
import com.dorbelia.framework.databroker.logging.DorbeliaLoggerOutputStream;
import com.dorbelia.framework.databroker.logging.DorbeliaLoggingErrorListener;
import com.dorbelia.framework.databroker.logging.DorbeliaLoggingVisitable;
import com.dorbelia.framework.databroker.logging.DorbeliaLoggingVisitor;

/**
 * Checked Exception thrown when a problem with the SOAP DataBroker configuration is encountered
 */
public class SOAPDatabrokerConfigurationException extends Exception implements DorbeliaLoggingVisitor
{
    /**
     * Path of the failing file relative to the databrokers directory, for example
     * "databrokers/orders/soap/definition.xml".
     */
    private String offendingFileName;
    private String offendingFileDir;
    private DorbeliaLoggingVisitable visitable;
    private String visitableMessages = "";

    /**
     * Construct an instance of the configuration exception class with a cause.
     * 
     * @param resourceFile The resource file that caused the exception.
     * @param e The cause of the exception.
     */
    public SOAPDatabrokerConfigurationException(ResourceFile resourceFile, Throwable e)
    {
        this(resourceFile, null, e);
    }

    /**
     * Construct an instance of the configuration exception class with a cause.
     * 
     * @param resourceFile The resource file that caused the exception.
     * @param visitable The visitable that may have additional information about the exception.
     * @param e The cause of the exception.
     */
    public SOAPDatabrokerConfigurationException(ResourceFile resourceFile, DorbeliaLoggingVisitable visitable,
            Throwable e)
    {
        // The cause must not be null, since its message is read here. getMessage appends any
        // visitable output to this message.
        super(e.getMessage(), e);

        // Builds the directory path by walking up from the file until a directory named
        // "databrokers" (case-insensitive) is reached. The file must sit somewhere below such a
        // directory. For databrokers/orders/soap/definition.xml the loop adds "soap/" and then
        // "orders/", and the last insert adds the root, giving "databrokers/orders/soap/".
        StringBuilder fileDir = new StringBuilder();
        ResourceDirectory parentDir = resourceFile.getParent();
        while (!parentDir.getName().equalsIgnoreCase("databrokers")) {
            fileDir.insert(0, parentDir.getName() + "/");
            parentDir = parentDir.getParent();
        }
        fileDir.insert(0, "databrokers/");
        offendingFileDir = fileDir.toString();
        offendingFileName = offendingFileDir + resourceFile.getName();

        this.visitable = visitable;
    }

    /**
     * Retrieves the name of the offending file.
     * 
     * @return The name of the file
     */
    public String getOffendingFileName()
    {
        return offendingFileName;
    }

    /**
     * Retrieves the directory specific to the offending file.
     * 
     * @return The directory of the file
     */
    public String getOffendingFileDir()
    {
        return offendingFileDir;
    }

    /**
     * Re-reads the visitable on every call, so the message includes the messages collected up to
     * that moment.
     */
    @Override
    public String getMessage()
    {
        if (visitable != null) {
            visitable.accept(this);
        }
        return super.getMessage() + " " + visitableMessages;
    }

    public void visit(DorbeliaLoggingVisitable e)
    {
        e.accept(this);
    }

    public void visitStream(DorbeliaLoggerOutputStream e)
    {
        this.visitableMessages = e.toString();
    }

    public void visitListener(DorbeliaLoggingErrorListener e)
    {
        this.visitableMessages = e.toString();
    }

}
