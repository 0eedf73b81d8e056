/*
 * Persistent, XML-serializable rule action. When it is applied to a check-out result, it copies
 * its script into the result's settings and its RunAt value into the result. An action whose name
 * contains "deny" or "denial", in any case, also marks the result DENIED; other names leave the
 * result code as it was. equals and hashCode use only the database key.
 */
package com.solderia.shadowlm.rules;

import com.solderia.shadowlm.rules.dto.CheckOutResultWithSettings;
import com.solderia.shadowlm.session.dto.CheckOutResult;

import java.util.function.Consumer;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@Entity(name = "action")
public class CheckOutAction implements
        Consumer<CheckOutResultWithSettings> {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    Long pk;

    String script;

    @Enumerated(EnumType.STRING)
    RunAt runAt;

    String name;

    @Override
    public void accept(CheckOutResultWithSettings result) {

        // The match is a case-insensitive substring test: "Deny" and "AutoDenial" both deny, while
        // "Allow" leaves the result code untouched. Null or blank names skip the test.
        if (name != null && !name.trim().isEmpty()) { // autodeny by action name
            String n = name.toLowerCase();
            if (n.contains("deny") || n.contains("denial")) {
                result.setResult(CheckOutResult.DENIED);
            }
        }

        // Settings and runAt are overwritten even with null, so when several actions are applied
        // in turn, the last one decides them.
        result.setSettings(script);
        result.setRunAt(runAt);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CheckOutAction action = (CheckOutAction) o;
        // Two actions that both have a null pk are equal, and hashCode returns 0 for them.
        return pk != null ? pk.equals(action.pk) : action.pk == null;
    }

    @Override
    public int hashCode() {
        return pk != null ? pk.hashCode() : 0;
    }
}
