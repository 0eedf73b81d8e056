package com.solderia.shadowlm.session.filter;

import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A user at a workstation whose use of a vendor's products the SoldeRia Server monitors itself.
 * Equality uses vendor, user and workstation, not pk, so a row loaded from the database equals
 * the same entry loaded from the SoldeRia Server.
 */
@Entity
public class MonitoredByServer {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	Long pk;

	String vendor;

	String user;

	String workstation;

	public MonitoredByServer() {
	}

	public MonitoredByServer(String vendor, String user, String workstation) {
		this.vendor = vendor;
		this.user = user;
		this.workstation = workstation;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		MonitoredByServer that = (MonitoredByServer) o;
		return Objects.equals(vendor, that.vendor) &&
				Objects.equals(user, that.user) &&
				Objects.equals(workstation, that.workstation);
	}

	@Override
	public int hashCode() {
		return Objects.hash(vendor, user, workstation);
	}

	@Override
	public String toString() {
		return "MonitoredByServer{" +
				"pk=" + pk +
				", vendor='" + vendor + '\'' +
				", user='" + user + '\'' +
				", workstation='" + workstation + '\'' +
				'}';
	}
}
