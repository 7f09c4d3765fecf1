/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package nz.co.dorbelia.component.databroker;

public class CallOperationImpl extends OperationImpl {
    public CallOperationImpl(String name) {
        super(name);
    }
}
