/*
 * Declares the SOAP contract that client applications call, with JAXB binding the parameter and
 * result types. @XmlSeeAlso adds the types named by ObjectFactory to that binding. Some operations
 * pin their request and response wrapper classes and WS-Addressing action URIs. Those without such
 * annotations get wrapper names and actions derived by JAX-WS from the method name. Operations
 * that declare ShadowLMServiceException expose it as a SOAP fault. The remaining methods either
 * work on licence sessions or read and replace product limits, policies, vendors, rules,
 * conditions and actions.
 */
package com.solderia.shadowlm.service;

import com.solderia.shadowlm.client.ObjectFactory;
import com.solderia.shadowlm.heartbeat.dto.HeartbeatResponse;
import com.solderia.shadowlm.rules.CheckOutAction;
import com.solderia.shadowlm.rules.CheckOutRuleObject;
import com.solderia.shadowlm.rules.Condition;
import com.solderia.shadowlm.rules.Rule;
import com.solderia.shadowlm.rules.dto.CheckOutResultWithSettings;
import com.solderia.shadowlm.service.dto.CheckInPolicies;
import com.solderia.shadowlm.service.dto.CheckOutPolicies;
import com.solderia.shadowlm.service.dto.Configuration;
import com.solderia.shadowlm.service.dto.Limit;
import com.solderia.shadowlm.service.dto.Product;
import com.solderia.shadowlm.session.dto.CheckOutResult;
import com.solderia.shadowlm.session.dto.SessionKey;
import com.solderia.shadowlm.unifiedXml.Server;
import com.solderia.shadowlm.vendor.Vendor;

import java.util.List;
import java.util.Map;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.Action;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * Definition of main web-service for client applications communication
 */
@WebService(targetNamespace = "http://service.shadowlm.solderia.com/", name = "ShadowLMService")
@XmlSeeAlso({ObjectFactory.class})
public interface IShadowLMService {

	/**
	 * Try to check out product for specific user
	 * 
	 * @param user
	 * @param workstation
	 * @param processId
	 * @param product
	 * @param version
	 * @return CheckOutResult
	 */
	@WebMethod
	@WebResult(targetNamespace = "")
	@RequestWrapper(localName = "checkOut", targetNamespace = "http://service.shadowlm.solderia.com/", className = "com.solderia.shadowlm.client.CheckOut")
	@ResponseWrapper(localName = "checkOutResponse", targetNamespace = "http://service.shadowlm.solderia.com/", className = "com.solderia.shadowlm.client.CheckOutResponse")
	@Action(input = "http://service.shadowlm.solderia.com/ShadowLMService/checkOutRequest", output = "http://service.shadowlm.solderia.com/ShadowLMService/checkOutResponse")
	public CheckOutResult checkOut(@WebParam(name = "user", targetNamespace = "") String user, @WebParam(name = "workstation", targetNamespace = "") String workstation,
			@WebParam(name = "processId", targetNamespace = "") String processId,
			@WebParam(name = "product", targetNamespace = "") String product, @WebParam(name = "version", targetNamespace = "") String version);

	// Takes the same five string parameters in the same order as checkOut. It returns
	// CheckOutResultWithSettings, which carries settings, a message and a runAt target besides the
	// code. It has no wrapper or action annotations, so those names are derived from the method
	// name.
	@WebMethod
	@WebResult(targetNamespace="")
	CheckOutResultWithSettings checkOutWithRules(@WebParam(name = "user", targetNamespace = "") String user,
                                                @WebParam(name = "workstation", targetNamespace = "") String workstation,
                                                @WebParam(name = "processId", targetNamespace = "") String processId,
                                                @WebParam(name = "product", targetNamespace = "") String product,
                                                @WebParam(name = "version", targetNamespace = "") String version);

	/**
	 * Check in product
	 * 
	 * @param user
	 * @param workstation
	 * @param processId
	 * @param product
	 * @param version
	 */
	@WebMethod
	@RequestWrapper(localName = "checkIn", targetNamespace = "http://service.shadowlm.solderia.com/", className = "com.solderia.shadowlm.client.CheckIn")
	@ResponseWrapper(localName = "checkInResponse", targetNamespace = "http://service.shadowlm.solderia.com/", className = "com.solderia.shadowlm.client.CheckInResponse")
	@Action(input = "http://service.shadowlm.solderia.com/ShadowLMService/checkInRequest", output = "http://service.shadowlm.solderia.com/ShadowLMService/checkInResponse")
	public void checkIn(@WebParam(name = "user", targetNamespace = "") String user, @WebParam(name = "workstation", targetNamespace = "") String workstation,
			@WebParam(name = "processId", targetNamespace = "") String processId,
			@WebParam(name = "product", targetNamespace = "") String product, @WebParam(name = "version", targetNamespace = "") String version);

	/**
	 * report consumed licenses information
	 * 
	 * @param user
	 * @param workstation
	 * @param consumedLicenses
	 */
	@Deprecated
	@WebMethod
	@RequestWrapper(localName = "reportConsumedLicenses", targetNamespace = "http://service.shadowlm.solderia.com/", className = "com.solderia.shadowlm.client.reportConsumedLicenses")
	@ResponseWrapper(localName = "reportConsumedLicensesResponse", targetNamespace = "http://service.shadowlm.solderia.com/", className = "com.solderia.shadowlm.client.reportConsumedLicensesResponse")
	@Action(input = "http://service.shadowlm.solderia.com/ShadowLMService/reportConsumedLicensesRequest", output = "http://service.shadowlm.solderia.com/ShadowLMService/reportConsumedLicensesResponse")
	public void reportConsumedLicenses(@WebParam(name = "user", targetNamespace = "") String user, @WebParam(name = "workstation", targetNamespace = "") String workstation,
			@WebParam(name = "consumedLicenses", targetNamespace = "") List<String> consumedLicenses);

	// Each SessionKey is sent as a repeated "session" element. Unlike the other report operations,
	// it takes no user or workstation, and it is the only one that returns a value: a
	// heartbeatResponse element.
	@WebMethod
	@WebResult(name = "heartbeatResponse", targetNamespace = "")
	@RequestWrapper(localName = "reportSessions", targetNamespace = "http://service.shadowlm.solderia.com/", className = "com.solderia.shadowlm.client.reportSessions")
	@ResponseWrapper(localName = "reportSessionResponse", targetNamespace = "http://service.shadowlm.solderia.com/", className = "com.solderia.shadowlm.client.reportSessionsResponse")
	@Action(input = "http://service.shadowlm.solderia.com/ShadowLMService/reportSessions", output = "http://service.shadowlm.solderia.com/ShadowLMService/reportSessionsResponse")
	public HeartbeatResponse reportSessions(@WebParam(name = "session", targetNamespace = "") List<SessionKey> sessions);

	// SystemEvent is not imported, so it resolves to this interface's own package. There is no
	// @Oneway, so a caller still waits for the empty response.
	@WebMethod
	@RequestWrapper(localName = "reportSystemEvent", targetNamespace = "http://service.shadowlm.solderia.com/", className = "com.solderia.shadowlm.client.reportSystemEvent")
	@ResponseWrapper(localName = "reportSystemEventResponse", targetNamespace = "http://service.shadowlm.solderia.com/", className = "com.solderia.shadowlm.client.reportSystemEventResponse")
	@Action(input = "http://service.shadowlm.solderia.com/ShadowLMService/reportSystemEventRequest", output = "http://service.shadowlm.solderia.com/ShadowLMService/reportSystemEventResponse")
	public void reportSystemEvent(@WebParam(name = "user", targetNamespace = "") String user, @WebParam(name = "workstation", targetNamespace = "") String workstation,
			@WebParam(name = "systemEvent", targetNamespace = "") SystemEvent systemEvent);

	/**
	 * Pubically available status methods, contains information about server and modules statuses
	 * 
	 * @return Server
	 */
	@WebMethod
	@WebResult(targetNamespace = "")
	@RequestWrapper(localName = "status", targetNamespace = "http://service.shadowlm.solderia.com/", className = "com.solderia.shadowlm.client.Status")
	@ResponseWrapper(localName = "statusResponse", targetNamespace = "http://service.shadowlm.solderia.com/", className = "com.solderia.shadowlm.client.StatusResponse")
	@Action(input = "http://service.shadowlm.solderia.com/ShadowLMService/statusRequest", output = "http://service.shadowlm.solderia.com/ShadowLMService/statusResponse")
	public Server status();

	// The map parameter has no @WebParam, so its element name is the JAX-WS default rather than a
	// chosen one.
	@Deprecated
	@WebMethod
	@RequestWrapper(localName = "registerProducts", targetNamespace = "http://service.shadowlm.solderia.com/", className = "com.solderia.shadowlm.client.registerProducts")
	@ResponseWrapper(localName = "registerProductsResponse", targetNamespace = "http://service.shadowlm.solderia.com/", className = "com.solderia.shadowlm.client.registerProductsResponse")
	@Action(input = "http://service.shadowlm.solderia.com/ShadowLMService/registerProductsRequest", output = "http://service.shadowlm.solderia.com/ShadowLMService/registerProductsResponse")
	public void registerProducts(Map<String, Product> products) throws ShadowLMServiceException;

	// Returns Limit entries, the same type updateProducts accepts, so a list read here can be
	// edited and sent back.
	@WebMethod
	@WebResult(targetNamespace = "")
	public List<Limit> getProducts() throws ShadowLMServiceException;

	// The Limit entries travel under the element name "products".
	@WebMethod
	@WebResult(targetNamespace = "")
	public void updateProducts(@WebParam(name = "products") List<Limit> limits) throws ShadowLMServiceException;

	// Products are removed by feature name strings, not by Limit objects.
	@WebMethod
	@WebResult(targetNamespace = "")
	public void deleteProducts(@WebParam(name = "featureNames") List<String> featureNames) throws ShadowLMServiceException;

	// Takes no input and returns plain names. Explicit wrapper and action annotations fix its wire
	// names.
	@WebMethod
	@WebResult(targetNamespace = "")
	@RequestWrapper(localName = "getBucketNames", targetNamespace = "http://service.shadowlm.solderia.com/", className = "com.solderia.shadowlm.client.getBucketNames")
	@ResponseWrapper(localName = "getBucketNamesResponse", targetNamespace = "http://service.shadowlm.solderia.com/", className = "com.solderia.shadowlm.client.getBucketNamesResponse")
	@Action(input = "http://service.shadowlm.solderia.com/ShadowLMService/getBucketNamesRequest", output = "http://service.shadowlm.solderia.com/ShadowLMService/getBucketNamesResponse")
	public List<String> getBucketNames() throws ShadowLMServiceException;

	// The CheckInPolicies container returned here is the same type updateCheckInPolicies accepts
	// whole.
	@WebMethod
	@WebResult(targetNamespace = "")
	@RequestWrapper(localName = "getCheckInPolicies", targetNamespace = "http://service.shadowlm.solderia.com/", className = "com.solderia.shadowlm.client.getCheckInPolicies")
	@ResponseWrapper(localName = "getCheckInPoliciesResponse", targetNamespace = "http://service.shadowlm.solderia.com/", className = "com.solderia.shadowlm.client.getCheckInPoliciesResponse")
	@Action(input = "http://service.shadowlm.solderia.com/ShadowLMService/getCheckInPoliciesRequest", output = "http://service.shadowlm.solderia.com/ShadowLMService/getCheckInPoliciesResponse")
	public CheckInPolicies getCheckInPolicies() throws ShadowLMServiceException;

	// The CheckOutPolicies container returned here is the same type updateCheckOutPolicies accepts
	// whole.
	@WebMethod
	@WebResult(targetNamespace = "")
	@RequestWrapper(localName = "getCheckOutPolicies", targetNamespace = "http://service.shadowlm.solderia.com/", className = "com.solderia.shadowlm.client.getCheckOutPolicies")
	@ResponseWrapper(localName = "getCheckOutPoliciesResponse", targetNamespace = "http://service.shadowlm.solderia.com/", className = "com.solderia.shadowlm.client.getCheckOutPoliciesResponse")
	@Action(input = "http://service.shadowlm.solderia.com/ShadowLMService/getCheckOutPoliciesRequest", output = "http://service.shadowlm.solderia.com/ShadowLMService/getCheckOutPoliciesResponse")
	public CheckOutPolicies getCheckOutPolicies() throws ShadowLMServiceException;

	// Check-in policies are removed by numeric code, each sent as a repeated "code" element.
	@WebMethod
	@WebResult(targetNamespace = "")
	public void deleteCheckInPolicies(@WebParam(name = "code") List<Long> code) throws ShadowLMServiceException;

	// Check-out policies are removed by numeric code, each sent as a repeated "code" element, just
	// as for check-in policies.
	@WebMethod
	@WebResult(targetNamespace = "")
	public void deleteCheckOutPolicies(@WebParam(name = "code") List<Long> code) throws ShadowLMServiceException;

	// Takes the whole container rather than single entries, under the element name
	// "checkInPolicies".
	@WebMethod
	@WebResult(targetNamespace = "")
	@RequestWrapper(localName = "updateCheckInPolicies", targetNamespace = "http://service.shadowlm.solderia.com/", className = "com.solderia.shadowlm.client.updateCheckInPolicies")
	@ResponseWrapper(localName = "updateCheckInPoliciesResponse", targetNamespace = "http://service.shadowlm.solderia.com/", className = "com.solderia.shadowlm.client.updateCheckInPoliciesResponse")
	@Action(input = "http://service.shadowlm.solderia.com/ShadowLMService/updateCheckInPoliciesRequest", output = "http://service.shadowlm.solderia.com/ShadowLMService/updateCheckInPoliciesResponse")
	public void updateCheckInPolicies(@WebParam(name = "checkInPolicies") CheckInPolicies checkInPolicies) throws ShadowLMServiceException;

	// Takes the whole container, as updateCheckInPolicies does, under the element name
	// "checkOutPolicies".
	@WebMethod
	@WebResult(targetNamespace = "")
	@RequestWrapper(localName = "updateCheckOutPolicies", targetNamespace = "http://service.shadowlm.solderia.com/", className = "com.solderia.shadowlm.client.updateCheckOutPolicies")
	@ResponseWrapper(localName = "updateCheckOutPoliciesResponse", targetNamespace = "http://service.shadowlm.solderia.com/", className = "com.solderia.shadowlm.client.updateCheckOutPoliciesResponse")
	@Action(input = "http://service.shadowlm.solderia.com/ShadowLMService/updateCheckOutPoliciesRequest", output = "http://service.shadowlm.solderia.com/ShadowLMService/updateCheckOutPoliciesResponse")
	public void updateCheckOutPolicies(@WebParam(name = "checkOutPolicies") CheckOutPolicies checkOutPolicies) throws ShadowLMServiceException;

    // Has no @WebResult, so the result element name and namespace follow the JAX-WS defaults.
    @WebMethod  @Deprecated
	public Configuration getConfiguration() throws ShadowLMServiceException;

    // Takes no parameters and returns nothing. A caller learns of failure only through the
    // declared fault.
    @WebMethod
    public void releaseHourly() throws ShadowLMServiceException;
    // Same shape as releaseHourly: no parameters, no result, and failure reported only as a fault.
    @WebMethod
    public void releaseDaily() throws ShadowLMServiceException;

	// Returns a single string. Its wrapper classes and action URIs are pinned explicitly.
	@WebMethod
	@WebResult(targetNamespace = "")
	@RequestWrapper(localName = "getVersion", targetNamespace = "http://service.shadowlm.solderia.com/", className = "com.solderia.shadowlm.client.GetConfiguration")
	@ResponseWrapper(localName = "getVersionResponse", targetNamespace = "http://service.shadowlm.solderia.com/", className = "com.solderia.shadowlm.client.GetConfigurationResponse")
	@Action(input = "http://service.shadowlm.solderia.com/ShadowLMService/getVersionRequest", output = "http://service.shadowlm.solderia.com/ShadowLMService/getVersionResponse")
	public String getVersion() throws ShadowLMServiceException;

	// Each returned entry is a vendor element.
	@WebMethod
	@WebResult(name = "vendor")
	public List<Vendor> getVendors(@WebParam(name = "filtered") boolean filtered) throws ShadowLMServiceException;

	// Sets the flag for one vendor named by a string. The varargs variant below applies one flag
	// to many vendors in a single call.
	@WebMethod
	public void setVendorFiltered(@WebParam(name = "vendor") String vendor, @WebParam(name = "filtered") boolean filtered) throws ShadowLMServiceException;

	/**
	 * Set filterStatus for vendors
	 * @param filtered - filterStatus
	 * @param vendors - list of vendors
	 * @throws ShadowLMServiceException
	 */
	@WebMethod
	public void setVendorsFiltered(@WebParam(name = "filtered") boolean filtered, @WebParam(name = "vendor") String... vendors) throws ShadowLMServiceException;

	// Returns plain strings with no wrapper annotations, so the operation and result names are
	// derived defaults.
	@WebMethod
	List<String> getArguments() throws ShadowLMServiceException;

	// The string is sent under the element name "argument", the same name getHelpMessage uses.
	@WebMethod
	List<String> getOperations(@WebParam(name = "argument")String argument) throws ShadowLMServiceException;

	// The result is named "helpMessage", and the input uses the same "argument" element as
	// getOperations.
	@WebMethod
	@WebResult(name="helpMessage")
    String getHelpMessage(@WebParam(name="argument")String argument) throws ShadowLMServiceException;

    // The conditions are typed over CheckOutRuleObject with two wildcard parameters. This is the
    // same element type updateConditions and deleteConditions accept.
    @WebMethod
	List<Condition<CheckOutRuleObject,?,?>> getConditions() throws ShadowLMServiceException;

	// Returns full Rule objects. updateRules and deleteRules take that same type.
	@WebMethod
	List<Rule> getRules() throws ShadowLMServiceException;

	// Each Rule is sent as a repeated "rule" element.
	@WebMethod
	void updateRules(@WebParam(name = "rule")List<Rule> rules) throws ShadowLMServiceException;

	// Rules are removed by passing whole Rule objects, not numeric codes as the policy deletions
	// do.
	@WebMethod
	void deleteRules(@WebParam(name = "rule")List<Rule> rules) throws ShadowLMServiceException;

	// Each condition is sent as a repeated "condition" element.
	@WebMethod
	void updateConditions(@WebParam(name = "condition")List<Condition<CheckOutRuleObject, ?, ?>> conditions) throws ShadowLMServiceException;

	// Like deleteRules, this takes whole objects, each as a repeated "condition" element.
	@WebMethod
	void deleteConditions(@WebParam(name = "condition")List<Condition<CheckOutRuleObject, ?, ?>> conditions) throws ShadowLMServiceException;

	// Returns CheckOutAction objects, the type updateActions and deleteActions take.
	@WebMethod
	List<CheckOutAction> getActions() throws ShadowLMServiceException;

	// Each CheckOutAction is sent as a repeated "action" element.
	@WebMethod
	void updateActions(@WebParam(name = "action")List<CheckOutAction> actions) throws ShadowLMServiceException;

	// The Java parameter name differs from the wire name. Callers see only "action", as in
	// updateActions.
	@WebMethod
	void deleteActions(@WebParam(name = "action")List<CheckOutAction> checkOutActions) throws ShadowLMServiceException;

	// Unlike most operations here, it declares no checked exception, so no service fault is part
	// of its contract. The boolean result is named "scriptingAllowed".
	@WebMethod
	@WebResult(name = "scriptingAllowed")
	boolean isScriptingAllowed();
}
