/*
 * Evaluates license check-out requests against the stored rules, and manages rules, conditions and
 * actions. checkOut builds a CheckOutRuleObject and lets CheckOutDetailService add details. It
 * then picks the matching rule with actions that has the most conditions, and applies its actions
 * to a CheckOutResultWithSettings. Scripts stay in the result only when a LicenseChecker allows
 * scripting. init seeds "Deny" and "Allow" actions plus a condition-less "Everyone" rule that
 * denies; isDenyToEveryone reports whether that rule still has that seeded form.
 */
package com.solderia.shadowlm.rules;

import com.solderia.shadowlm.licensing.LicenseChecker;
import com.solderia.shadowlm.solderiaServer.CheckOutDetailService;
import com.solderia.shadowlm.rules.dto.CheckOutResultWithSettings;
import com.solderia.shadowlm.scripting.ScriptEncoder;
import com.solderia.shadowlm.session.dto.CheckOutResult;
import com.solderia.shadowlm.session.dto.SessionKey;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class RulesService {

    private static final Logger log = LoggerFactory.getLogger(RulesService.class);

    @Autowired
    RuleRepository ruleRepository;

    @Autowired
    ConditionRepository conditionRepository;

    @Autowired
    ActionRepository actionRepository;

    @Autowired
    CheckOutDetailService checkOutDetailsService;

    @Autowired(required = false)
    LicenseChecker licenseChecker;

    @Transactional
    public void init() {
        // Seeding runs only on empty tables, so a repeated init leaves edited data alone.
        if(actionRepository.count() == 0) {
            CheckOutAction deny = new CheckOutAction();
            deny.name = "Deny";
            deny.runAt = RunAt.Application;
            actionRepository.save(deny);

            CheckOutAction allow = new CheckOutAction();
            allow.name = "Allow";
            allow.runAt = RunAt.Application;
            actionRepository.save(allow);
        }

        if(ruleRepository.count() == 0) {
            List<CheckOutAction> denies = actionRepository.findByName("Deny");
            if(denies != null && !denies.isEmpty()) {
                Rule denyEverybody = new Rule();
                denyEverybody.name = "Everyone";
                // With no conditions this rule matches every request, so any matching rule with at
                // least one condition and an action outranks it.
                denyEverybody.actions = Collections.singletonList(denies.get(0));
                ruleRepository.save(denyEverybody);
            }
        }

    }

    @Transactional(readOnly = true)
    public CheckOutResultWithSettings checkOut(SessionKey sessionKey) {
        return checkOut(sessionKey, new Date());
    }

    @Transactional(readOnly = true)
    public CheckOutResultWithSettings checkOut(SessionKey sessionKey, Date when) {
        CheckOutRuleObject ruleObject = new CheckOutRuleObject(sessionKey, when);

        // Must run before the rules are evaluated: conditions on values the constructor does not
        // set, such as groups, version and vendor, see only what this call fills in.
        checkOutDetailsService.populateDetails(ruleObject);

        log.debug(ruleObject.toString());


        CheckOutResultWithSettings result = new CheckOutResultWithSettings();

        List<Rule> rules = ruleRepository.findAll();

        Rule bestMatch = null;
        for (Rule rule : rules) {
            if (rule.matches(ruleObject)) {
                if (!rule.hasActions()) {
                    log.warn("{} matched the request, but it has no actions.", rule.name);
                    continue;
                }

                // If rule A (1 condition) and rule B (2 conditions) both match, B wins; a later
                // rule that also has 2 conditions does not replace B.
                if (rule.isMoreSpecificThan(bestMatch)) {
                    bestMatch = rule;
                }
            }
        }

        if (bestMatch != null) {
            log.debug("Found matching rule: {}. Applying actions.", bestMatch.name);
            applyActions(bestMatch.actions, ruleObject, result);

            // A message is set only on denial, and it carries the winning rule's name.
            if (CheckOutResult.DENIED.equals(result.getResult())) {
                result.setMessage("denied.by.rule", bestMatch.name);
            }
        } else {
            log.debug("No matching rules for {} at {}", sessionKey, when);
        }

        return result;
    }

    private void applyActions(List<CheckOutAction> actions, CheckOutRuleObject ruleObject, CheckOutResultWithSettings result) {
        for (CheckOutAction action : actions) {
            action.accept(result);
        }

        // If no LicenseChecker bean exists (the injection is optional) or scripting is not
        // allowed, script and runAt are cleared.
        if(licenseChecker == null || !licenseChecker.isScriptingAllowed()) {
            result.setSettings(null);
            result.setRunAt(null);
        } else {
            String script = result.getSettings();
            if(script != null) {
                // Only %USERNAME% is substituted, and before encoding: "map %USERNAME%" becomes
                // "map u1" for user u1.
                String resolved = script.replace("%USERNAME%", ruleObject.getUser());
                String encoded = new ScriptEncoder().encode(resolved);
                result.setSettings(encoded);
            }
        }
    }

    public List<String> getArguments() {
        return CheckOutRuleObject.getFunctionNames().stream().map(Enum::name).collect(Collectors.toList());
    }

    public List<String> getOperations(String argument) {
        Class type = CheckOutRuleObject.getTypeOf(argument);
        List<Operations> operationsForType = Operations.getOperationsForType(type);
        return operationsForType.stream().map(Operations::name).collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public List<Condition<CheckOutRuleObject, ?, ?>> getConditions() {
        return conditionRepository.findAll();
    }

    @Transactional(readOnly = true)
    public List<Rule> getRules() {
        return ruleRepository.findAll();
    }

    @Transactional
    public void updateRules(List<Rule> rules){
        ruleRepository.save(rules);
    }

    @Transactional
    public void deleteRules(List<Rule> rules){ruleRepository.delete(rules);}

    @Transactional
    public void updateConditions(List<Condition<CheckOutRuleObject, ?, ?>> conditions){
        conditionRepository.save(conditions);
    }

    @Transactional
    public void deleteConditions(List<Condition<CheckOutRuleObject, ?, ?>> conditions){
        log.info("Conditions are about to be removed: {}", conditions);

        List<Rule> rules = ruleRepository.findAll();
        for(Rule rule: rules) {
            // Conditions are matched by pk through Condition.equals, which removes the
            // rule_condition rows before the conditions they reference are deleted.
            rule.conditions.removeAll(conditions);
        }

        ruleRepository.save(rules);
        conditionRepository.delete(conditions);
    }

    @Transactional(readOnly = true)
    public List<CheckOutAction> getActions() {
        return actionRepository.findAll();
    }

    @Transactional
    public void updateActions(List<CheckOutAction> actions){

        for(CheckOutAction action : actions) {
            // An action without a target defaults to Application, like the seeded actions.
            if(action.runAt == null) {
                action.runAt = RunAt.Application;
            }
        }

        actionRepository.save(actions);
    }

    @Transactional
    public void deleteActions(List<CheckOutAction> actions) {
        log.info("Actions are about to be removed: {}", actions);

        List<Rule> rules = ruleRepository.findAll();
        for (Rule rule : rules) {
            // Same order as for conditions: rule_action rows go first, then the actions.
            rule.actions.removeAll(actions);
        }

        ruleRepository.save(rules);
        actionRepository.delete(actions);
    }

    public String getHelpMessage(String argument) {
        // Loads help/<argument>.html relative to this class's package; a missing resource or a
        // read error yields null.
        try (InputStream stream = getClass().getResourceAsStream(String.format("help/%s.html", argument))) {
            if (stream == null) return null;
            return IOUtils.toString(stream, "UTF-8");

        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    @Transactional(readOnly = true)
    public boolean isDenyToEveryone() {
        Rule everyone = ruleRepository.findByName("Everyone");
        // True only while "Everyone" still has no conditions and exactly one action named "Deny",
        // the state that init creates.
        return everyone != null && everyone.conditions.isEmpty() && everyone.actions.size() == 1 && "Deny".equals(everyone.actions.get(0).name);
    }

    public Set<String> getMonitoredGroups() {
        // Collects the constants of every groups condition; the Set drops duplicates shared by
        // several conditions.
        return conditionRepository.findByArgumentName(CheckOutRuleObject.Argument.groups.toString()).stream()
                .map(c -> c.constantValue)
                .collect(Collectors.toSet());
    }
}
