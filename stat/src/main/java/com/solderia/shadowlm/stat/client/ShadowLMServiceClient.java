package com.solderia.shadowlm.stat.client;

import com.solderia.shadowlm.stat.service.IShadowLMService;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

/**
 * The wsdlLocation here is only the annotation default. LMStatMain always passes its own URL,
 * built from the configured host and port.
 */
@WebServiceClient(name = "ShadowLMServiceClient", targetNamespace = "http://service.shadowlm.solderia.com/", wsdlLocation = "http://localhost:27080/ShadowLMService?wsdl")
public class ShadowLMServiceClient
    extends Service
{

    /**
     * Must equal the service name declared in the WSDL, or the Service constructor cannot resolve
     * it.
     */
    private final static QName SHADOWLMSERVICESERVICE_QNAME = new QName("http://service.shadowlm.solderia.com/", "ShadowLMServiceService"); 

    public ShadowLMServiceClient(URL wsdlLocation) {
        super(wsdlLocation, SHADOWLMSERVICESERVICE_QNAME);
    }

    /**
     *
     * @return
     *     returns IShadowLMService
     */
    @WebEndpoint(name = "ShadowLMServicePort")
    public IShadowLMService getShadowLMServicePort() {
        // The port QName must match the WSDL port name. The returned proxy implements
        // IShadowLMService.
        return super.getPort(new QName("http://service.shadowlm.solderia.com/", "ShadowLMServicePort"), IShadowLMService.class);
    }

    /**
     *
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns IShadowLMService
     */
    @WebEndpoint(name = "ShadowLMServicePort")
    public IShadowLMService getShadowLMServicePort(WebServiceFeature... features) {
        return super.getPort(new QName("http://service.shadowlm.solderia.com/", "ShadowLMServicePort"), IShadowLMService.class, features);
    }

}
