/*
 * Declares the remote contract: one argument-free operation, status, returning a Server. The
 * wrapper annotations name Status and StatusResponse as the request and response elements. The
 * JAX-WS proxy therefore sends an empty status element and unwraps StatusResponse's return field
 * into the Server it returns. The empty WebResult namespace leaves that return element
 * unqualified.
 */
package com.solderia.shadowlm.stat.service;

import com.solderia.shadowlm.stat.client.ObjectFactory;
import com.solderia.shadowlm.stat.unifiedXml.Server;

import javax.jws.WebMethod;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.Action;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(name = "ShadowLMService", targetNamespace = "http://service.shadowlm.solderia.com/")
@XmlSeeAlso({
    // Brings ObjectFactory's element declarations into the binding context built for this
    // interface.
    ObjectFactory.class
})
public interface IShadowLMService {


    /**
     *
     * @return
     *     returns com.solderia.shadowlm.stat.unifiedXml.Server
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "status", targetNamespace = "http://service.shadowlm.solderia.com/", className = "com.solderia.shadowlm.stat.client.Status")
    @ResponseWrapper(localName = "statusResponse", targetNamespace = "http://service.shadowlm.solderia.com/", className = "com.solderia.shadowlm.stat.client.StatusResponse")
    @Action(input = "http://service.shadowlm.solderia.com/ShadowLMService/statusRequest", output = "http://service.shadowlm.solderia.com/ShadowLMService/statusResponse")
    public Server status();

}
