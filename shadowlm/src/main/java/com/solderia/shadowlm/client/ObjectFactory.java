/*
 * A JAXB registry that tells the context how to create each request and response type for the
 * service namespace and how to wrap them as named root elements. The no-argument methods construct
 * empty instances. Each one-argument method carries an XmlElementDecl and wraps its value in a
 * JAXBElement, taking the QName from the matching constant, so the value can be marshalled as a
 * root element of that name. The namespace in each declaration has to match the constant it uses
 * and the package's XmlSchema namespace, or the names used in marshalling and unmarshalling would
 * disagree.
 */
package com.solderia.shadowlm.client;

import com.solderia.shadowlm.service.dto.Configuration;
import com.solderia.shadowlm.unifiedXml.Server;
import com.solderia.shadowlm.unifiedXml.UXFeature;
import com.solderia.shadowlm.unifiedXml.User;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    /**
     * Qualified names for the declared elements. Local parts are matched case-sensitively, so the
     * upper-case SERVER, FEATURE and USER names and the capitalised GetConfigurationResponse are
     * the exact XML element names.
     */
    private final static QName _StatusResponse_QNAME = new QName("http://service.shadowlm.solderia.com/", "statusResponse");
    private final static QName _CheckIn_QNAME = new QName("http://service.shadowlm.solderia.com/", "checkIn");
    private final static QName _SERVER_QNAME = new QName("http://service.shadowlm.solderia.com/", "SERVER");
    private final static QName _CheckInResponse_QNAME = new QName("http://service.shadowlm.solderia.com/", "checkInResponse");
    private final static QName _FEATURE_QNAME = new QName("http://service.shadowlm.solderia.com/", "FEATURE");
    private final static QName _CheckOutResponse_QNAME = new QName("http://service.shadowlm.solderia.com/", "checkOutResponse");
    private final static QName _Status_QNAME = new QName("http://service.shadowlm.solderia.com/", "status");
    private final static QName _USER_QNAME = new QName("http://service.shadowlm.solderia.com/", "USER");
    private final static QName _CheckOut_QNAME = new QName("http://service.shadowlm.solderia.com/", "checkOut");
    private final static QName _ConfigurationResponse_QNAME = new QName("http://service.shadowlm.solderia.com/", "GetConfigurationResponse");

    public StatusResponse createStatusResponse() {
        return new StatusResponse();
    }

    public CheckIn createCheckIn() {
        return new CheckIn();
    }

    public Server createServer() {
        return new Server();
    }

    public CheckInResponse createCheckInResponse() {
        return new CheckInResponse();
    }

    /**
     * Returns a UXFeature, which is the type bound to the FEATURE element declared below.
     */
    public UXFeature createFeature() {
        return new UXFeature();
    }

    public CheckOutResponse createCheckOutResponse() {
        return new CheckOutResponse();
    }

    public User createUser() {
        return new User();
    }


    public CheckOut createCheckOut() {
        return new CheckOut();
    }

    public Status createStatus() {
        return new Status();
    }

    /**
     * Builds a Configuration from the service DTO package, the type declared for the
     * GetConfigurationResponse element.
     */
    public Configuration createGetConfigurationResponse() {
        return new Configuration();
    }

    @XmlElementDecl(namespace = "http://service.shadowlm.solderia.com/", name = "statusResponse")
    public JAXBElement<StatusResponse> createStatusResponse(StatusResponse value) {
        // A null scope, used by every wrapper here, marks a global element declaration rather than
        // one local to a containing type.
        return new JAXBElement<StatusResponse>(_StatusResponse_QNAME, StatusResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.shadowlm.solderia.com/", name = "checkIn")
    public JAXBElement<CheckIn> createCheckIn(CheckIn value) {
        return new JAXBElement<CheckIn>(_CheckIn_QNAME, CheckIn.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.shadowlm.solderia.com/", name = "SERVER")
    public JAXBElement<Server> createSERVER(Server value) {
        // Wraps a Server under the upper-case SERVER name. The same Server type is also the
        // content of the return element in StatusResponse.
        return new JAXBElement<Server>(_SERVER_QNAME, Server.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.shadowlm.solderia.com/", name = "checkInResponse")
    public JAXBElement<CheckInResponse> createCheckInResponse(CheckInResponse value) {
        return new JAXBElement<CheckInResponse>(_CheckInResponse_QNAME, CheckInResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.shadowlm.solderia.com/", name = "FEATURE")
    public JAXBElement<UXFeature> createFEATURE(UXFeature value) {
        // The FEATURE element carries a UXFeature, and createFeature above supplies empty
        // instances of that type.
        return new JAXBElement<UXFeature>(_FEATURE_QNAME, UXFeature.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.shadowlm.solderia.com/", name = "checkOutResponse")
    public JAXBElement<CheckOutResponse> createCheckOutResponse(CheckOutResponse value) {
        return new JAXBElement<CheckOutResponse>(_CheckOutResponse_QNAME, CheckOutResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.shadowlm.solderia.com/", name = "status")
    public JAXBElement<Status> createStatus(Status value) {
        return new JAXBElement<Status>(_Status_QNAME, Status.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.shadowlm.solderia.com/", name = "USER")
    public JAXBElement<User> createUSER(User value) {
        return new JAXBElement<User>(_USER_QNAME, User.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.shadowlm.solderia.com/", name = "checkOut")
    public JAXBElement<CheckOut> createCheckOut(CheckOut value) {
        return new JAXBElement<CheckOut>(_CheckOut_QNAME, CheckOut.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.shadowlm.solderia.com/", name = "GetConfigurationResponse")
    public JAXBElement<Configuration> createGetConfigurationResponse(Configuration value) {
        // The constant used here has the local part GetConfigurationResponse, which matches the
        // name in the declaration on this method.
        return new JAXBElement<Configuration>(_ConfigurationResponse_QNAME, Configuration.class, null, value);
    }

}
