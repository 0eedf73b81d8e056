/*
 * JAXB-bound record of one license holder, written as a USER element whose properties appear as
 * XML attributes through the annotated getters. equals and hashCode use only name, workstation and
 * start time. Two records that differ only in license count, linger time or the borrowed flag
 * therefore compare equal and hash alike.
 */
package com.solderia.shadowlm.stat.unifiedXml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "USER")
public class User implements Serializable{
	
	private static final long serialVersionUID = -4671236274290920031L;
	
	String name;
	String workstation;
	long startTimeUtc;
	int numberOfLics;
	int lingerTime;
	boolean borrowed;
	
	
	@XmlAttribute
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	@XmlAttribute
	public String getWorkstation() {
		return workstation;
	}
	public void setWorkstation(String workstation) {
		this.workstation = workstation;
	}
	/**
	 * Mapped to an attribute named with underscores; the raw long is written unchanged.
	 */
	@XmlAttribute(name="start_time_utc")
	public long getStartTimeUtc() {
		return startTimeUtc;
	}
	public void setStartTimeUtc(long startTimeUtc) {
		this.startTimeUtc = startTimeUtc;
	}
	@XmlAttribute(name="number_of_lics")
	public int getNumberOfLics() {
		return numberOfLics;
	}
	public void setNumberOfLics(int numberOfLics) {
		this.numberOfLics = numberOfLics;
	}
	@XmlAttribute(name="linger_time")
	public int getLingerTime() {
		return lingerTime;
	}
	public void setLingerTime(int lingerTime) {
		this.lingerTime = lingerTime;
	}
	@XmlAttribute
	public boolean isBorrowed() {
		return borrowed;
	}
	public void setBorrowed(boolean borrowed) {
		this.borrowed = borrowed;
	}
	@Override
	public String toString() {
		return "User{" +
				"name='" + name + '\'' +
				", workstation='" + workstation + '\'' +
				", startTimeUtc=" + startTimeUtc +
				", numberOfLics=" + numberOfLics +
				", lingerTime=" + lingerTime +
				", borrowed=" + borrowed +
				'}';
	}
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		User user = (User) o;

		// name and workstation are dereferenced directly, so equals and hashCode require both to
		// be non-null or they throw NullPointerException.
		if (startTimeUtc != user.startTimeUtc) return false;
		if (!name.equals(user.name)) return false;
		return workstation.equals(user.workstation);

	}
	@Override
	public int hashCode() {
		int result = name.hashCode();
		result = 31 * result + workstation.hashCode();
		// Folds the long into an int by XORing its high and low 32 bits; for 2^32+5 the high half
		// 1 XOR the low half 5 gives 4.
		result = 31 * result + (int) (startTimeUtc ^ (startTimeUtc >>> 32));
		return result;
	}
}
