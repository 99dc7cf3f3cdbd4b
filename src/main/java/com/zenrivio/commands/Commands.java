/*
 * Lists the known command names and ties each to the ComponentInfo id of the component that
 * handles it. Most commands belong to COMPONENT_WS, while TESTVSM through TESTCOMMAND belong to
 * COMPONENT_VSM. getComponentID returns the id given in the constant's declaration.
 */
package com.zenrivio.commands;

import com.zenrivio.lib.ComponentInfo;

public enum Commands {
	MACTIVATE(ComponentInfo.COMPONENT_WS),
	MTACTIVATE(ComponentInfo.COMPONENT_WS),
    TACTIVATE(ComponentInfo.COMPONENT_WS),
    AUTHSIM(ComponentInfo.COMPONENT_WS),
	UU(ComponentInfo.COMPONENT_WS),
	ULK(ComponentInfo.COMPONENT_WS),
	LK(ComponentInfo.COMPONENT_WS),
	BACKUP(ComponentInfo.COMPONENT_WS),
	DATAPOST( ComponentInfo.COMPONENT_WS ),
	WIPE(ComponentInfo.COMPONENT_WS),
	CLU(ComponentInfo.COMPONENT_WS),
    POLICY(ComponentInfo.COMPONENT_WS),
    RESTORE(ComponentInfo.COMPONENT_WS),
    RESTORECOUNT(ComponentInfo.COMPONENT_WS),
    RESTOREDATASENT(ComponentInfo.COMPONENT_WS),
    ACK(ComponentInfo.COMPONENT_WS),
    L(ComponentInfo.COMPONENT_WS),
    DC(ComponentInfo.COMPONENT_WS),
	SUB(ComponentInfo.COMPONENT_WS),
	SQ(ComponentInfo.COMPONENT_WS),
	BS(ComponentInfo.COMPONENT_WS),
    TUP(ComponentInfo.COMPONENT_WS),
    HB(ComponentInfo.COMPONENT_WS),
    CHECKACCOUNT(ComponentInfo.COMPONENT_WS),
    GETLICENSES(ComponentInfo.COMPONENT_WS),
    CHECKCODE(ComponentInfo.COMPONENT_WS),
    GP(ComponentInfo.COMPONENT_WS),
	UPGRADE(ComponentInfo.COMPONENT_WS),
	RESETPASSWORD(ComponentInfo.COMPONENT_WS),

	/**
	 * The COMPONENT_VSM group starts here, and TESTCOMMAND below, after the blank line, also
	 * belongs to it.
	 */
	TESTVSM(ComponentInfo.COMPONENT_VSM),
	VDETECT(ComponentInfo.COMPONENT_VSM),
	VSCAN(ComponentInfo.COMPONENT_VSM),
	VUPDATE(ComponentInfo.COMPONENT_VSM),
	VSETTINGS(ComponentInfo.COMPONENT_VSM),

	TESTCOMMAND(ComponentInfo.COMPONENT_VSM)
    ;
	/**
	 * Set once by the constructor from the id in the constant's declaration.
	 */
	private int componentID;

	Commands(int componentID) {
		this.componentID = componentID;
	}

	public int getComponentID() {
		return componentID;
	}
}
