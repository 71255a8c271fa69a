/*
 * Lets JAXB write a SwitchingDirectory as a SwitchingDirectoryRef and read it back from the ref's
 * field. Marshal maps null to null.
 */
package com.zenmetor.ubiquitous.config;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

final class SwitchingDirectoryAdapter extends XmlAdapter<SwitchingDirectoryRef, SwitchingDirectory> {

	@Override
	public SwitchingDirectory unmarshal(final SwitchingDirectoryRef value) {
		return value.switchingDirectory;
	}

	@Override
	public SwitchingDirectoryRef marshal(final SwitchingDirectory value) {
		return value == null ? null : new SwitchingDirectoryRef(value);
	}

}
