/*
 * Persisted rule that joins a list of conditions to a list of check-out actions through the
 * rule_condition and rule_action tables. Both lists load eagerly with a subselect. RulesService
 * tests each rule with matches, skips rules without actions, and keeps the match with the most
 * conditions via isMoreSpecificThan.
 */
package com.solderia.shadowlm.rules;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
public class Rule {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    Long pk;

    String name;

    @ManyToMany(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @JoinTable(
            name = "rule_condition",
            joinColumns = { @JoinColumn(name = "fk_rule", table = "rule") },
            inverseJoinColumns = { @JoinColumn(name = "fk_condition", table = "condition") }
    )
    List<Condition<CheckOutRuleObject, ?, ?>> conditions;

    @ManyToMany(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @JoinTable(
            name = "rule_action",
            joinColumns = { @JoinColumn(name = "fk_rule", table = "rule") },
            inverseJoinColumns = { @JoinColumn(name = "fk_action", table = "action") }
    )
    List<CheckOutAction> actions;

    /**
     * Every condition must hold (logical AND); a rule with no conditions matches every request,
     * like the seeded "Everyone" rule.
     */
    public boolean matches(CheckOutRuleObject object) {
        if (conditions == null || conditions.isEmpty()) {
            return true;
        }

        for (Condition<CheckOutRuleObject, ?, ?> condition : conditions) {
            if (!condition.evaluate(object)) {
                return false;
            }
        }

        return true;
    }

    public boolean hasActions() {
        return actions != null && !actions.isEmpty();
    }

    public boolean isMoreSpecificThan(Rule rule) {
        // Specificity is the condition count, and it must be strictly greater. Among rules with
        // equal counts, the earliest one in iteration order stays chosen, and a null rival always
        // loses.
        return rule == null || this.conditions.size() > rule.conditions.size();
    }

}
