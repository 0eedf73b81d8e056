/*
 * Persisted predicate of a rule, stored as three strings: argument name, operation name and
 * constant. evaluate reads the argument's value from a CheckOutRuleObject and passes it, with the
 * constant, to Operations.eval. validateConstantValue checks the constant ahead of time, which
 * only has an effect for the time argument.
 */
package com.solderia.shadowlm.rules;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
public class Condition<T, C, V> {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    Long pk;

    String argumentName;
    String operationName;
    String constantValue;

    public boolean evaluate(CheckOutRuleObject ruleObject) {
        // Both names are resolved with valueOf on every call, so a stored name that matches no
        // constant throws IllegalArgumentException here.
        Object value = ruleObject.get(CheckOutRuleObject.Argument.valueOf(argumentName));
        return Operations.eval(Operations.valueOf(operationName), value, constantValue);
    }

    public void validateConstantValue() {
        Operations.validateConstantValue(Argument.valueOf(argumentName), Operations.valueOf(operationName), constantValue);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Condition<?, ?, ?> condition = (Condition<?, ?, ?>) o;
        return pk != null ? pk.equals(condition.pk) : condition.pk == null;
    }

    @Override
    public int hashCode() {
        return pk != null ? pk.hashCode() : 0;
    }
}
