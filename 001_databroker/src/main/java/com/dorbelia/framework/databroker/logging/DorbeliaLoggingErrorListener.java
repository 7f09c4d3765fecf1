package com.dorbelia.framework.databroker.logging;

import com.dorbelia.core.logging.DorbeliaLogger;
import com.dorbelia.core.logging.LoggingHub;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

/**
 * ErrorListener that logs to the Dorbelia Application Logger all XSLT Transformer error messages.
 */
public class DorbeliaLoggingErrorListener implements ErrorListener, DorbeliaLoggingVisitable
{
    private static final DorbeliaLogger LOG = LoggingHub.getGeneralLogger();
    private final String template;
    /**
     * Only the last 20 messages are kept. toString reports them, and
     * SOAPDatabrokerConfigurationException appends that text to its own message.
     */
    private final BoundedList<String> errors = new BoundedList<String>(20);

    public DorbeliaLoggingErrorListener(final String template)
    {
        this.template = template;
    }

    /**
     * Receive notification of a warning.
     * <p>
     * A transformation processor can use this method to report a situation where processing can continue, but where
     * something appears to be wrong, for example a stylesheet module that can't be found, or a failure to load an
     * optional configuration file.
     * <p>
     * This logs the warning message to the Application Logger and then re-throws the exception.
     * </p>
     * 
     * @param exception The warning information encapsulated in a transformer exception.
     * @throws TransformerException based upon the this object rethrowing the previously received exception.
     */
    public void warning(final TransformerException exception) throws TransformerException
    {
        // The template name is logged first, so each message can be traced to its stylesheet.
        LOG.warn(String.format("%s: %s", this.getClass().getSimpleName(), template));
        LOG.warn(String.format("%s: %s", this.getClass().getSimpleName(), exception.getMessage()));
        errors.add(exception.getMessage());
        // Rethrowing hands the exception back to the transformer. A warning therefore ends
        // processing just like an error, instead of being passed over, and its message is still
        // recorded above.
        throw exception;
    }

    /**
     * Receive notification of a recoverable error.
     * <p>
     * This logs the error message to the Application Logger and then re-throws the exception.
     * </p>
     * 
     * @param exception The error information encapsulated in a transformer exception.
     * @throws TransformerException based upon the this object rethrowing the previously received exception.
     */
    public void error(final TransformerException exception) throws TransformerException
    {
        LOG.error(String.format("%s: %s", this.getClass().getSimpleName(), template));
        LOG.error(String.format("%s: %s", this.getClass().getSimpleName(), exception.getMessage()), exception);
        errors.add(exception.getMessage());
        // Rethrows after recording the message, so the transformation stops at the first
        // recoverable error.
        throw exception;
    }

    /**
     * Receive notification of a non-recoverable error.
     * <p>
     * This logs the error message to the Application Logger and then re-throws the exception.
     * </p>
     * 
     * @param exception The error information encapsulated in a transformer exception.
     * @throws TransformerException based upon the this object rethrowing the previously received exception.
     */
    public void fatalError(final TransformerException exception) throws TransformerException
    {
        LOG.error(String.format("%s: %s", this.getClass().getSimpleName(), template));
        LOG.error(String.format("%s: %s", this.getClass().getSimpleName(), exception.getMessage()), exception);
        errors.add(exception.getMessage());
        throw exception;
    }

    /**
     * Returns the list of errors logged to Dorbelia logger.
     */
    public String toString()
    {
        return errors.toString();
    }

    public void accept(DorbeliaLoggingVisitor v)
    {
        v.visitListener(this);
    }

}
