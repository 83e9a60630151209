/*
 * Pairs a role name with a one-byte capability symbol; only same-package code can construct it.
 */
package net.dravitix.marklogic;

public class Permission {

	private String role;
	private byte capabilitySymbol;

	Permission(String role, byte capabilitySymbol) {
		this.role = role;
		this.capabilitySymbol = capabilitySymbol;
	}
	
	public String getRole(){return this.role;}
	public byte getCapabilitySymbol(){return this.capabilitySymbol;}

}
