/*
 * Comparison operations a condition can apply, grouped by the Java type of the value they test.
 * The static initializer fills a type-to-operations map: strings get equals, startsWith and
 * endsWith; dates get after, before and matchesCron; IPv4 addresses get isInRange; lists get
 * include and empty. eval picks the inner map by the value's runtime class and applies the
 * matching function to the value and the constant string. getOperationsForType lists the
 * operations offered for a declared type, and validateConstantValue checks time constants before
 * they are stored.
 */
package com.solderia.shadowlm.rules;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.quartz.CronExpression;
import org.slf4j.LoggerFactory;

public enum Operations {
    equals, startsWith, endsWith, after, before, matchesCron, isInRange, include, empty;

    private static final Map<Class, Map<Operations, ?>> operations;

    /**
     * The constant is ignored; a null list also counts as empty.
     */
    private static Boolean empty(List list, String s) {
        return list == null || list.isEmpty();
    }

    /**
     * True only when the list holds an element equal to the constant; contains uses equals, so
     * case matters for String elements.
     */
    private static Boolean contain(List list, String s) {
        return list != null && list.contains(s);
    }


    static {
        operations = new LinkedHashMap<>();
        {
            Map<Operations, BiFunction<String, String, Boolean>> stringOperations = new LinkedHashMap<>();
            // With the target type BiFunction<String, String, Boolean>, this reference resolves to
            // the private static two-String equals below, not to Enum.equals.
            stringOperations.put(equals, Operations::equals);
            stringOperations.put(startsWith, Operations::startsWith);
            stringOperations.put(endsWith, Operations::endsWith);
            operations.put(String.class, stringOperations);
        }
        {
            Map<Operations, BiFunction<Date, String, Boolean>> dateOperations = new LinkedHashMap<>();
            dateOperations.put(after, Operations::after);
            dateOperations.put(before, Operations::before);
            dateOperations.put(matchesCron, Operations::matchesCron);
            operations.put(Date.class, dateOperations);
        }
        {
            Map<Operations, BiFunction<Inet4Address, String, Boolean>> ipAddressOperations = new LinkedHashMap<>();
            ipAddressOperations.put(isInRange, Operations::isInRange);
            operations.put(Inet4Address.class, ipAddressOperations);
        }
        {
            Map<Operations, BiFunction<List,String,Boolean>> listOperations = new LinkedHashMap<>();
            listOperations.put(include, Operations::contain);
            listOperations.put(empty, Operations::empty);
            operations.put(List.class, listOperations);
        }
    }

    /**
     * A type with no entry, including null, yields an empty list.
     */
    public static List<Operations> getOperationsForType(Class type) {
        Map<Operations, ?> typeOperations = operations.get(type);
        return typeOperations == null ? Collections.emptyList() : new ArrayList<>(typeOperations.keySet());
    }

    public static <T> boolean eval(Operations operation, T param, String constant) {
        // A missing value never satisfies any operation, not even empty.
        if (param == null) {
            return false;
        }
        // Any Collection is looked up under List.class, because getClass on an ArrayList returns
        // ArrayList, which has no entry of its own.
        Class<?> clazz = (param instanceof Collection) ? List.class : param.getClass();
        Map<Operations, ?> typeOperations = Operations.operations.get(clazz);
        // This unchecked cast fits only because the inner map was chosen by the value's own class.
        BiFunction<T, String, Boolean> function = (BiFunction<T, String, Boolean>) typeOperations.get(operation);
        return function.apply(param, constant);
    }

    private static Boolean isInRange(InetAddress address, String s) {
        String[] rangeString = s.split("\\-");
        try {
            long from = toLong(InetAddress.getByName(rangeString[0]));
            long to = toLong(InetAddress.getByName(rangeString[1]));
            long ip = toLong(address);
            return from <= ip && ip <= to;
        } catch (UnknownHostException e) {
            LoggerFactory.getLogger(Operations.class).error(e.getMessage(), e);
            return false;
        }
    }

    private static long toLong(InetAddress ip) {
        byte[] octets = ip.getAddress();
        long result = 0;
        for (byte octet : octets) {
            result <<= Byte.SIZE;
            result |= octet & 0xff;
        }
        return result;
    }

    private static Boolean after(Date date, String s) {
        // Only the time of day in the JVM default zone is compared, with the date dropped. The
        // test is strict, so a check-out at exactly 17:00:00 is not after "17:00".
        return asLocalDT(date).toLocalTime().isAfter(LocalTime.parse(normalizeTime(s)));
    }

    private static Boolean before(Date date, String s) {
        return asLocalDT(date).toLocalTime().isBefore(LocalTime.parse(normalizeTime(s)));
    }


    /**
     * Pads a one-digit hour or minute so LocalTime.parse accepts it: "9:5" becomes "09:5" and then
     * "09:05". Without a colon, indexOf returns -1 and substring throws
     * StringIndexOutOfBoundsException.
     */
    private static String normalizeTime(String time) {
        String normalizedTime = time;
        if(normalizedTime.substring(0, normalizedTime.indexOf(":")).length() == 1){
             normalizedTime = "0".concat(normalizedTime);
        }
        if(normalizedTime.substring(normalizedTime.indexOf(":") + 1, normalizedTime.length()).length() == 1){
            String minutes = normalizedTime.substring(normalizedTime.indexOf(":") + 1, normalizedTime.length());
            normalizedTime = normalizedTime.replace(":".concat(minutes), ":0".concat(minutes));
        }
        return normalizedTime;
    }

    private static Boolean matchesCron(Date date, String s) {
        try {
            // This is a Quartz cron expression with seconds as the first field. An unparseable
            // expression is logged and yields false instead of throwing.
            CronExpression cronExpression = new CronExpression(s);
            return cronExpression.isSatisfiedBy(date);
        } catch (ParseException e) {
            LoggerFactory.getLogger(Operations.class).error(e.getMessage(), e);
            return false;
        }
    }

    private static LocalDateTime asLocalDT(Date date) {
        return LocalDateTime.ofInstant(date.toInstant(),
                ZoneId.systemDefault());
    }

    /**
     * All three string operations trim and ignore case, so " Lab-PC " startsWith "lab" is true.
     */
    private static Boolean endsWith(String s1, String s2) {
        return s1.trim().toLowerCase().endsWith(s2.trim().toLowerCase());
    }

    private static Boolean startsWith(String s1, String s2) {
        return s1.trim().toLowerCase().startsWith(s2.trim().toLowerCase());
    }

    private static Boolean equals(String s1, String s2) {
        return s1.trim().equalsIgnoreCase(s2.trim());
    }

    public static <T> void validateConstantValue(Argument argument, Operations operation, String constantValue){

        // Only time constants are checked; constants for other arguments are accepted as given.
        if(argument.equals(Argument.time)){
            validateTimeConstantValue(operation, constantValue);
        }
    }

    public static <T> void validateTimeConstantValue(Operations operation, String constantValue){

        // Cron constants go through Quartz's own validator, and clock times are normalized and
        // parsed exactly as after and before do, so a value that passes here also parses at
        // evaluation time.
        if(operation.equals(matchesCron)){
            if(!CronExpression.isValidExpression(constantValue)){
                throw new RuntimeException("Compared value is not correctly. Please enter the value in following format * * 15 9 6 ?");
            }
        } else if(operation.equals(after) || operation.equals(before)){
            try{
                LocalTime.parse(normalizeTime(constantValue));
            } catch(Exception ex) {
                throw new RuntimeException("Compared value is not correctly. Please enter the value in the interval 00:00 - 23:59");
            }
        }
    }

}
