/*
 * JPA entity for a license vendor, identified by a database-generated key and a required name of 1
 * to 64 characters, with a flag marking whether its usage is filtered.
 */
package com.solderia.shadowlm.vendor;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

@Entity
public class Vendor {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    Long pk;

    @NotNull(message = "Vendor name is empty")
    @Size(min = 1, max = 64, message = "Invalid vendor name length")
    String name;

    /**
     * A nullable wrapper, so rows with no value read as not filtered through isFilterUsage, while
     * toString shows the raw null.
     */
    Boolean filterUsage;

    public Long getPk() {
        return pk;
    }

    public void setPk(Long pk) {
        this.pk = pk;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isFilterUsage() {
        return filterUsage != null && filterUsage;
    }

    public void setFilterUsage(boolean filterUsage) {
        this.filterUsage = filterUsage;
    }

    @Override
    public String toString() {
        return "Vendor{" +
                "pk=" + pk +
                ", name='" + name + '\'' +
                ", filterUsage=" + filterUsage +
                '}';
    }
}
