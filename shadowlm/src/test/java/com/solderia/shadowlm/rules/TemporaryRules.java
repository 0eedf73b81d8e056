package com.solderia.shadowlm.rules;

import static com.solderia.shadowlm.ServiceTestSupport.service;

import com.solderia.shadowlm.service.ShadowLMServiceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stores actions, conditions and rules through the service's rule operations, as an
 * administration client does, and deletes them again on close.
 */
public final class TemporaryRules implements AutoCloseable {

    private final List<Rule> rules = new ArrayList<>();
    private final List<Condition<CheckOutRuleObject, ?, ?>> conditions = new ArrayList<>();
    private final List<CheckOutAction> actions = new ArrayList<>();

    public CheckOutAction action(String name, String script, RunAt runAt) throws ShadowLMServiceException {
        CheckOutAction action = new CheckOutAction();
        action.name = name;
        action.script = script;
        action.runAt = runAt;
        service().updateActions(Collections.singletonList(action));
        actions.add(action);
        return action;
    }

    public Condition<CheckOutRuleObject, ?, ?> condition(String argument, String operation, String value) throws ShadowLMServiceException {
        Condition<CheckOutRuleObject, ?, ?> condition = new Condition<>();
        condition.argumentName = argument;
        condition.operationName = operation;
        condition.constantValue = value;
        service().updateConditions(Collections.singletonList(condition));
        conditions.add(condition);
        return condition;
    }

    /** A rule of the given conditions that runs the action (none when null). */
    @SafeVarargs
    public final Rule rule(String name, CheckOutAction action, Condition<CheckOutRuleObject, ?, ?>... conditions) throws ShadowLMServiceException {
        Rule rule = new Rule();
        rule.name = name;
        rule.conditions = new ArrayList<>(Arrays.asList(conditions));
        rule.actions = action == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(action));
        service().updateRules(Collections.singletonList(rule));
        rules.add(rule);
        return rule;
    }

    /** The usual base of a test: the product's check-outs are allowed, overriding the rule "Everyone". */
    public Rule allow(String product) throws ShadowLMServiceException {
        return rule(product + "Allowed", action(product + "Allow", null, null), condition("application", "equals", product));
    }

    @Override
    public void close() throws ShadowLMServiceException {
        service().deleteRules(rules);
        service().deleteConditions(conditions);
        service().deleteActions(actions);
    }
}
