/*
 * JAXB registry for the service namespace. It has no-argument factories for the request and
 * response wrappers and the payload types. It also has element declarations that bind each
 * qualified element name to its Java type, so the binding runtime can map incoming and outgoing
 * elements. IShadowLMService pulls this class in through @XmlSeeAlso, which is how these mappings
 * reach the JAXB context used by the client proxy.
 */
package com.solderia.shadowlm.stat.client;

import com.solderia.shadowlm.stat.unifiedXml.Server;
import com.solderia.shadowlm.stat.unifiedXml.UXFeature;
import com.solderia.shadowlm.stat.unifiedXml.User;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    /**
     * Each name pairs the shared service namespace with an element's local name; the matching
     * create method below wraps values under it.
     */
    private final static QName _StatusResponse_QNAME = new QName("http://service.shadowlm.solderia.com/", "statusResponse");
    private final static QName _SERVER_QNAME = new QName("http://service.shadowlm.solderia.com/", "SERVER");
    private final static QName _FEATURE_QNAME = new QName("http://service.shadowlm.solderia.com/", "FEATURE");
    private final static QName _Status_QNAME = new QName("http://service.shadowlm.solderia.com/", "status");
    private final static QName _USER_QNAME = new QName("http://service.shadowlm.solderia.com/", "USER");

    public StatusResponse createStatusResponse() {
        return new StatusResponse();
    }

    public Server createServer() {
        return new Server();
    }

    public UXFeature createFeature() {
        return new UXFeature();
    }

    public User createUser() {
        return new User();
    }

    public Status createStatus() {
        return new Status();
    }

    /**
     * A null scope in the JAXBElement constructor means GlobalScope, so each of these declares a
     * top-level element rather than one local to another type.
     */
    @XmlElementDecl(namespace = "http://service.shadowlm.solderia.com/", name = "statusResponse")
    public JAXBElement<StatusResponse> createStatusResponse(StatusResponse value) {
        return new JAXBElement<StatusResponse>(_StatusResponse_QNAME, StatusResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.shadowlm.solderia.com/", name = "SERVER")
    public JAXBElement<Server> createSERVER(Server value) {
        return new JAXBElement<Server>(_SERVER_QNAME, Server.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.shadowlm.solderia.com/", name = "FEATURE")
    public JAXBElement<UXFeature> createFEATURE(UXFeature value) {
        return new JAXBElement<UXFeature>(_FEATURE_QNAME, UXFeature.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.shadowlm.solderia.com/", name = "status")
    public JAXBElement<Status> createStatus(Status value) {
        return new JAXBElement<Status>(_Status_QNAME, Status.class, null, value);
    }

    @XmlElementDecl(namespace = "http://service.shadowlm.solderia.com/", name = "USER")
    public JAXBElement<User> createUSER(User value) {
        return new JAXBElement<User>(_USER_QNAME, User.class, null, value);
    }

}
