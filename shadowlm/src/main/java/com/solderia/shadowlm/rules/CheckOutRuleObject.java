/*
 * Snapshot of one check-out request that rule conditions read from. The constructor copies user,
 * workstation and product from a session key, plus the check-out time. Groups, project, version
 * and vendor are filled through setters afterwards. A static registry, built once in the static
 * initializer, maps each Argument to a getter and to the Java type of its value. Conditions then
 * fetch values by argument via get, and callers can list arguments and their types. project is
 * stored and printed but has no registry entry.
 */
package com.solderia.shadowlm.rules;

import com.solderia.shadowlm.session.dto.SessionKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class CheckOutRuleObject {
    /**
     * Holds one getter per argument. LinkedHashMap keeps registration order, so getFunctionNames
     * lists arguments in the order the static block adds them.
     */
    private static final Map<Argument, Function<CheckOutRuleObject, ?>> functions = new LinkedHashMap<>();

    /**
     * Declared value type per argument, which Operations.getOperationsForType uses to choose the
     * offered operations. groups maps to List.class, the same key Operations uses for collection
     * values.
     */
    private static final Map<Argument, Class> types = new LinkedHashMap<>();

    private String user;
    private String workstation;
    private String product;
    private Date checkOutTime;

    /**
     * Starts empty rather than null, because Operations.eval returns false for a null value, which
     * would make even the empty operation fail.
     */
    private List<String> groups = new ArrayList<>();
    private String project;
    private String version;
    private String vendor;

    /**
     * Used by get and the registry. Names given as strings are resolved with valueOf, which throws
     * IllegalArgumentException for an unknown name.
     */
    public enum Argument {
        time,
        application,
        username,
        workstation,
        groups,
        version,
        vendor
    }

    /**
     * Both maps get the same key, which keeps them in step.
     */
    private static void addParameter(Argument name, Function<CheckOutRuleObject, ?> access, Class type) {
        functions.put(name, access);
        types.put(name, type);
    }

    public CheckOutRuleObject(SessionKey sessionKey, Date checkOutTime) {
        this.user = sessionKey.getUser();
        this.workstation = sessionKey.getWorkstation();
        this.product = sessionKey.getProduct();
        this.checkOutTime = checkOutTime;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getWorkstation() {
        return workstation;
    }

    public void setWorkstation(String workstation) {
        this.workstation = workstation;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public Date getCheckOutTime() {
        return checkOutTime;
    }

    public void setCheckOutTime(Date checkOutTime) {
        this.checkOutTime = checkOutTime;
    }

    static {
        // Registers all seven nested Argument constants, so get finds a function for each one.
        addParameter(Argument.time, CheckOutRuleObject::getCheckOutTime, Date.class);
        addParameter(Argument.application, CheckOutRuleObject::getProduct, String.class);
        addParameter(Argument.username, CheckOutRuleObject::getUser, String.class);
        addParameter(Argument.workstation, CheckOutRuleObject::getWorkstation, String.class);
        addParameter(Argument.groups,CheckOutRuleObject::getGroups, List.class);
        addParameter(Argument.version,CheckOutRuleObject::getVersion, String.class);
        addParameter(Argument.vendor,CheckOutRuleObject::getVendor, String.class);
    }

    /**
     * Returns a copy, so callers can change the list without touching the registry.
     */
    public static List<Argument> getFunctionNames() {
        return new ArrayList<>(functions.keySet());
    }

    /**
     * arg must be an exact constant name such as "time"; any other string makes valueOf throw
     * IllegalArgumentException.
     */
    public static Class getTypeOf(String arg) {
        return types.get(Argument.valueOf(arg));
    }

    /**
     * Example: get(Argument.username) runs getUser on this object and returns the user string, or
     * null if it is unset.
     */
    public Object get(Argument argumentName) {
        return functions.get(argumentName).apply(this);
    }

    public List<String> getGroups() {
        return groups;
    }

    public void setGroups(List<String> groups) {
        this.groups = groups;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    @Override
    public String toString() {
        return "CheckOutRuleObject{" +
                "user='" + user + '\'' +
                ", workstation='" + workstation + '\'' +
                ", product='" + product + '\'' +
                ", checkOutTime=" + checkOutTime +
                ", groups=" + groups +
                ", project='" + project + '\'' +
                ", version='" + version + '\'' +
                ", vendor='" + vendor + '\'' +
                '}';
    }
}
